/*
 * Turns the local broadcasts sent by MessagingService into system notifications while a
 * MainActivity is resumed. It reads the channel id, title, body and optional path from the
 * broadcast extras. It posts nothing when the web view already shows a page whose address starts
 * with that path. Otherwise it posts the notification, and tapping it reopens MainActivity at the
 * path.
 */
package ch.talrilin.sihf.gamecenter.messaging;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import ch.talrilin.sihf.gamecenter.MainActivity;
import ch.talrilin.sihf.gamecenter.R;

public class NotificationReceiver extends BroadcastReceiver {
    public static final String CURRENT_ACTIVITY_ACTION = "current.activity.action";
    /**
     * MainActivity registers with this filter, and its single action is the one MessagingService
     * broadcasts.
     */
    public static final IntentFilter CURRENT_ACTIVITY_RECEIVER_FILTER = new IntentFilter(CURRENT_ACTIVITY_ACTION);

    /**
     * The activity that registered this receiver. Its web view address is read here, and it serves
     * as the context for the tap intent.
     */
    private Activity receivingActivity;

    public NotificationReceiver(Activity activity) {
        receivingActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String channelId = intent.getStringExtra("CHANNEL_ID");
        String body = intent.getStringExtra("body");
        String title = intent.getStringExtra("title");
        String push_path = intent.getStringExtra("path");

        if (receivingActivity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) receivingActivity;
            String activityPath = mainActivity.webViewHelper.getUrl();
            // This is a prefix test: with push path P and a current page of P + "?tab=1", nothing
            // is posted. A null path or an unloaded page never suppresses the notification.
            if (push_path != null && activityPath != null && activityPath.startsWith(push_path)) {
                return;
            }
        }
        NotificationCompat.Builder baseBuilder = new NotificationCompat.Builder(context, channelId)
                .setContentText(body)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.ic_notification)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setAutoCancel(true);

        // Without a path, the notification opens nothing when tapped; auto-cancel still dismisses
        // it.
        if (push_path != null && !push_path.isEmpty()) {
            baseBuilder.setContentIntent(buildIntent(context, push_path));
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // The fixed id 1 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(1, baseBuilder.build());
    }

    /**
     * Builds a VIEW intent for MainActivity that carries the path both as data and as the "path"
     * extra. handleIntent reads the data for VIEW actions. CLEAR_TOP | SINGLE_TOP delivers it to
     * an existing instance's onNewIntent.
     */
    private PendingIntent buildIntent(Context context, String path) {
        Intent intent = new Intent(receivingActivity, MainActivity.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setData(Uri.parse(path));
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("path", path);
        // Because the path is the intent data, each distinct path gets its own PendingIntent
        // despite request code 0. FLAG_IMMUTABLE stops other apps from filling in or changing the
        // intent.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
