/*
 * Posts the app's notifications on a single channel. A lazily created singleton keeps the first
 * context it was given and that context's notification manager, and registers the channel once, on
 * the first get. createNotification picks the title and body by type and uses the type as the
 * notification id. It also attaches a PendingIntent that hands the type to
 * NotificationActionService when the notification is tapped.
 */
package com.evlavo.mercedesbenskey.uiutils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;

import com.evlavo.mercedesbenskey.R;

public class NotificationHelper {

    /**
     * These values serve both as notification ids and as the action strings that
     * NotificationActionService parses, so they must stay distinct.
     */
    public static final int REMOTE_DISARM = 101;
    public static final int CHANGE_CODE_SUCCEEDED = 112;
    public static final int CHANGE_CODE_FAILED = 113;
    public static final int SHOW_ORIGINAL_MSG = 114;

    private static final String mNotificationChannel = "push_id";
    private static NotificationHelper mInstance;
    private NotificationManager mNotificationManager;
    private Context mContext;

    /**
     * Only the first call's context is stored; later calls ignore their argument.
     */
    public static NotificationHelper get(Context context) {
        if (mInstance == null) {
            mInstance = new NotificationHelper();
            mInstance.mContext = context;
            mInstance.mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // createChannel reads mInstance, so it has to run after the instance and its manager
            // are set.
            createChannel();
        }

        return mInstance;
    }

    private static void createChannel() {
        NotificationChannel notificationChannel = new NotificationChannel(mNotificationChannel, "Evlavo Push Channel", NotificationManager.IMPORTANCE_DEFAULT);
        // Configure the notification channel.
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.RED);
        notificationChannel.enableVibration(true);
        // The array alternates off and on durations in milliseconds, starting with a delay.
        notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});


        mInstance.mNotificationManager.createNotificationChannel(notificationChannel);
    }

    private NotificationHelper() {
    }

    /**
     * newCode is used only for CHANGE_CODE_SUCCEEDED, and the title and msg arguments are kept
     * only for SHOW_ORIGINAL_MSG; the other types replace them.
     */
    public void createNotification(int msgType, String newCode, String title, String msg) {

        switch (msgType) {
            case REMOTE_DISARM:
                title = mContext.getString(R.string.notification_disamed_ttl);
                msg = mContext.getString(R.string.notification_disamed_body);
                break;
            case CHANGE_CODE_SUCCEEDED:
                title = mContext.getString(R.string.change_pin_code_ttl);
                msg = mContext.getString(R.string.new_code_message, newCode);
                break;
            case CHANGE_CODE_FAILED:
                title = mContext.getString(R.string.change_pin_code_ttl);
                // The failure body joins two error strings with a comma and a line break.
                msg = mContext.getString(R.string.network_error_server_error_ttl) + "," + "\n" + mContext.getString(R.string.network_error_server_error_body);
                break;
            case SHOW_ORIGINAL_MSG:
                // the given title and message are shown as they are
                break;
            default:
                title = "title";
                msg = "body";
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, mNotificationChannel)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(title)
                .setContentText(msg)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg));

        Intent actionIntent = new Intent(mContext, NotificationActionService.class);
        // Using the type as the action keeps each type's PendingIntent distinct, even though all
        // of them share request code 0.
        actionIntent.setAction(Integer.toString(msgType));
        notificationBuilder.setContentIntent(
                PendingIntent.getService(mContext, 0, actionIntent, PendingIntent.FLAG_IMMUTABLE));

        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with the type as the id replaces any earlier notification of the same type.
        manager.notify(msgType, notificationBuilder.build());
    }

}
