/*
 * Posts one status-bar notification that uses the launcher icon, shows the message as ticker and
 * body text, and takes the app name as its title. Every call uses id 101, so a newer notification
 * replaces the previous one instead of stacking.
 */
package jp.co.belrivio.mangacamera.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import jp.co.belrivio.mangacamera.R;

public final class NotificationHelper {
    public static void showNotification(Context context, String message) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
        int icon = R.drawable.ic_launcher;
        CharSequence contentTitle = message;
        long when = System.currentTimeMillis();

        Intent i = new Intent();

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, 0);

        Notification notification = new Notification(icon, contentTitle, when);
        CharSequence contentText = context.getString(R.string.app_name);
        notification.setLatestEventInfo(context, contentText, message, contentIntent);
        // Plain assignment replaces any preset flags, so auto-cancel is the only flag set and the
        // notification is removed once the user taps it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        mNotificationManager.notify(101, notification);
	}
}
