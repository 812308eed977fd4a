/*
 * Posts and cancels the single call-in-progress notification; tapping it reopens InCallView with
 * isDTMF set to false. showNotification stores the NotificationManager in a static field, so
 * cancelNotif does nothing until a notification has been shown at least once.
 */
package com.raldavia.voipcall.model.utility;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.raldavia.voipcall.R;
import com.raldavia.voipcall.ui.call.InCallView;

public class NotifManager {

    /**
     * Posting and cancelling use the same ID, so each new notification replaces the previous one.
     */
    public static int NOTIFICATION_ID = 101;
    public static String CHANNEL_ID = "com.raldavia.voipcall";
    public static NotificationManager mNotificationManager;

    public static void showNotification(Context mContext) {
        CharSequence name = mContext.getResources().getString(R.string.app_name);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        Intent i = new Intent(mContext, InCallView.class);
        i.putExtra("isDTMF", false);
        // CLEAR_TOP together with SINGLE_TOP brings an existing InCallView to the front instead of
        // stacking another copy on top.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 0 and refreshes its extras
        // on each call.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
                i, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(
                        mContext.getResources().getString(R.string.app_name))
                .setContentText("Call is in progress").setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent).setAutoCancel(true);

        mNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on, where a notification without a channel is not
        // shown; creating the channel again with the same ID does not duplicate it.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mNotificationManager.createNotificationChannel(mChannel);
        }
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());

    }

    public static void cancelNotif() {
        if (mNotificationManager != null) {
            mNotificationManager.cancel(NOTIFICATION_ID);
        }
    }

}
