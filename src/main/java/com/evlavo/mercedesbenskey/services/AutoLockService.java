/*
 * Runs a foreground countdown that, when it ends, marks the vehicle locked in local storage, asks
 * the home-screen widget to redraw, and stops the service. Each start command first sets up the
 * notification channel and the foreground notification, then replaces any running countdown on the
 * shared static timer with a new one. The delay comes from the intent extra, or is two minutes by
 * default. The countdown task runs on the timer's own background thread, and it sends the widget
 * refresh only after the locked flag is stored.
 */
package com.evlavo.mercedesbenskey.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evlavo.mercedesbenskey.R;
import com.evlavo.mercedesbenskey.storageutils.LocalStorage;
import com.evlavo.mercedesbenskey.widget.MbkWidgetProvider;

import java.util.Timer;
import java.util.TimerTask;

public class AutoLockService extends Service {

    /**
     * Channel id passed to createNotificationChannel on every start.
     */
    public static final String NOTIFICATION_CHANNEL_ID_AUTO_LOCK = "com.evlavo.mercedesbenskey.autolock.channel";
    /**
     * Intent extra key holding the countdown delay in milliseconds, which is used directly as the
     * timer delay.
     */
    public static final String REMAINING_TIME_FOR_AUTO_LOCK = "remainingTimeForAutoLock";
    /**
     * Foreground notification id; every start reuses it, so the one notification is replaced
     * rather than stacked.
     */
    private static final int SERVICE_KEEPALIVE_ID_AUTO_LOCK = 421;
    /**
     * Static, so every start command reaches the same timer. A second start cancels an earlier
     * countdown and schedules its own on a new timer.
     */
    private static Timer timer = new Timer();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // use this to start and trigger a service

        String notificationChannelId = createNotificationChannel(NOTIFICATION_CHANNEL_ID_AUTO_LOCK);

        Notification.Builder builder = new Notification.Builder(this, notificationChannelId)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.service_auto_lock_text))
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_launcher_clear);
        Notification notification = builder.build();
        // The channel must exist before this notification is posted on API 26 and up, so
        // createNotificationChannel runs first.
        startForeground(SERVICE_KEEPALIVE_ID_AUTO_LOCK, notification);

        // This 2 * 60000 = 120000 ms default also covers a null intent, which is what a sticky
        // restart delivers.
        long remainingTimeToInstant = 2 * 60000;    // auto lock in 2 minute
        // The 0 fallback is never reached because hasExtra is checked first; an extra of 30000,
        // for example, gives a 30-second countdown.
        if (intent != null && intent.hasExtra(REMAINING_TIME_FOR_AUTO_LOCK))
            remainingTimeToInstant = intent.getLongExtra(REMAINING_TIME_FOR_AUTO_LOCK, 0);

        Log.d("AutoLockService", "STARTING AUTO LOCK SERVICE FOR " + remainingTimeToInstant / 1000 + " seconds");
        // A cancelled Timer cannot take new tasks, so a fresh one is created after cancelling the
        // earlier countdown.
        timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Storage is updated before the widget broadcast, and the service stops only after
                // both.
                LocalStorage.getInstace(getBaseContext()).setVehicleLocked(true);
                updateWidgetData();
                AutoLockService.this.stopSelf();
            }
        }, remainingTimeToInstant);

        // START_STICKY lets the system restart the service after it is killed; the restart arrives
        // with a null intent and so falls back to the default delay.
        return Service.START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sends an explicit APPWIDGET_UPDATE broadcast to MbkWidgetProvider carrying every placed
     * widget id, so all of them redraw.
     */
    private void updateWidgetData() {
        Intent intent = new Intent(this, MbkWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), MbkWidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
    }

    // Api - 26 and up, call it before starting foreground service
    @NonNull
    private String createNotificationChannel(String channelId) {
        // A missing NotificationManager is treated as unrecoverable rather than starting
        // foreground without a channel.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            throw new AssertionError("createNotificationChannel : NotificationManager obj cannot be null");
        }

        CharSequence channelName =
                getString(R.string.notify_chnl_name_auto_lock);
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setLightColor(Color.BLUE);

        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationChannel.setDescription(getString(R.string.notify_chnl_description_auto_lock));
        // With a null sound, notifications on this channel are silent.
        notificationChannel.setSound(null, null);
        notificationManager.createNotificationChannel(notificationChannel);
        return channelId;
    }
}
