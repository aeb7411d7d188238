/*
 * Receives Firebase Cloud Messaging pushes and forwards them as a local broadcast instead of
 * posting a notification directly. On creation it registers the notification channel, and every
 * broadcast carries that channel's id. The NotificationReceiver registered by a resumed
 * MainActivity turns the broadcast into a visible notification. Only receivers registered through
 * LocalBroadcastManager in this process see it.
 */
package ch.talrilin.sihf.gamecenter.messaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.talrilin.sihf.gamecenter.R;
import ch.talrilin.sihf.gamecenter.webview.SystemServiceHelper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MessagingService extends FirebaseMessagingService {

    /**
     * The same id names the channel created below and is sent with each broadcast, so
     * notifications built from the broadcast are posted to this channel.
     */
    private final String CHANNEL_ID = "sihf";

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        sendNotification(remoteMessage);
    }

    /**
     * Title and body are read from the data map first and then overwritten by the notification
     * payload when one is present. A push that yields neither text, for instance one with only a
     * "path" entry, is not forwarded.
     */
    private void sendNotification(RemoteMessage message) {

        String body = null, title = null;

        if (message.getData().size() > 0) {
            body = message.getData().get("body");
            title = message.getData().get("title");
        }
        // The notification payload replaces both values even when its fields are null. For
        // example, data {title: "A"} plus a notification with body "B" and no title gives title
        // null and body "B".
        if (message.getNotification() != null) {
            body = message.getNotification().getBody();
            title = message.getNotification().getTitle();
        }

        if (body != null || title != null) {
            Intent pushNotificationIntent = new Intent(NotificationReceiver.CURRENT_ACTIVITY_ACTION)
                    .putExtra("CHANNEL_ID", CHANNEL_ID)
                    .putExtra("body", body)
                    .putExtra("title", title);
            // The path comes only from the data map. NotificationReceiver uses it both to skip the
            // alert when that page is already open and as the target when the notification is
            // tapped.
            if (message.getData().containsKey("path")) {
                pushNotificationIntent.putExtra("path", message.getData().get("path"));
            }

            LocalBroadcastManager.getInstance(getApplication())
                    .sendBroadcast(pushNotificationIntent);
        }
    }

    /**
     * Channels exist only from API 26. This runs on every service creation, and creating a channel
     * whose id already exists only updates its name and description.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channelName = getString(R.string.channel_name);
            String channelDescription = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, importance);
            channel.setDescription(channelDescription);
            // SystemServiceHelper returns a plain Object, hence the cast.
            NotificationManager notificationManager = (NotificationManager) SystemServiceHelper.getService(this, NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
