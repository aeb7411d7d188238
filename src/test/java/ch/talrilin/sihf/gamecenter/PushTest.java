package ch.talrilin.sihf.gamecenter;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Map;

import ch.talrilin.sihf.gamecenter.messaging.MessagingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf(app.getSystemService(NotificationManager.class));
    private ActivityController<MainActivity> controller;

    @After
    public void pauseActivity() {
        if (controller != null && controller.get().isResumed()) controller.pause();
    }

    /** Starts MainActivity on the page at path, or from the launcher where path is null. */
    private WebView start(String path) {
        pauseActivity();
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("path", path)).setup();
        return controller.get().findViewById(R.id.webView);
    }

    private static String loadedAfterFinished(WebView webView, String url) {
        MainActivityTest.finishLoading(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    private String loadedAfterHomeFinished() {
        return loadedAfterFinished(start(null), Constants.WEBAPP_URL);
    }

    private String tokenCall(String deviceId) {
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        return "javascript:setAndroidDeviceToken('" + token + "', " + deviceId + ")";
    }

    private void receive(Map<String, String> data, RemoteMessage.Notification notification) {
        Robolectric.setupService(MessagingService.class).onMessageReceived(new RemoteMessage(data, notification));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void webAppPageGetsPushTokenAndDeviceId() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
        assertEquals(tokenCall("'android-id'"), loadedAfterHomeFinished());
    }

    @Test
    public void deviceIdIsImeiWhereGrantedElseAndroidIdElseNull() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals(tokenCall("null"), loadedAfterHomeFinished());

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei("490154203237518");
        assertEquals(tokenCall("'android-id'"), loadedAfterHomeFinished());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(tokenCall("'490154203237518'"), loadedAfterHomeFinished());
    }

    @Test
    public void noTokenOutsideTheWebAppOrOffline() {
        WebView webView = start(null);
        assertEquals(Constants.WEBAPP_URL, loadedAfterFinished(webView, "https://other.example/"));

        MainActivityTest.goOffline(app);
        assertEquals(Constants.WEBAPP_URL, loadedAfterFinished(webView, Constants.WEBAPP_URL));
    }

    @Test
    public void messageWhileResumedPostsNotificationThatOpensItsPath() {
        assertEquals(MessagingService.class.getName(), app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0)
                .serviceInfo.name);
        start(null);
        receive(Map.of("title", "Goal", "body", "1:0", "path", MainActivityTest.GAME), null);

        NotificationChannel channel = notifications.getNotificationChannels().get(0);
        assertEquals("sihf", channel.getId());
        assertEquals(app.getString(R.string.channel_name), channel.getName());
        assertEquals(app.getString(R.string.channel_description), channel.getDescription());

        Notification notification = notifications.getNotification(1);
        assertEquals("sihf", notification.getChannelId());
        assertEquals("Goal", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1:0", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        WebView webView = controller.get().findViewById(R.id.webView);
        assertEquals(MainActivityTest.GAME, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void notificationPayloadWinsOverData() {
        start(null);
        receive(Map.of("title", "data title", "body", "data body"),
                new RemoteMessage.Notification("Final", "3:2"));
        Notification notification = notifications.getNotification(1);
        assertEquals("Final", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("3:2", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void nothingPostedWithoutTitleAndBodyOrWhenPageShowsThePath() {
        start(MainActivityTest.GAME + "/live");
        receive(Map.of("path", Constants.WEBAPP_URL), null);
        assertEquals(0, notifications.size());

        receive(Map.of("title", "Goal", "path", MainActivityTest.GAME), null);
        assertEquals(0, notifications.size());

        receive(Map.of("title", "Goal", "path", Constants.WEBAPP_URL + "standings"), null);
        assertEquals(1, notifications.size());
    }
}
