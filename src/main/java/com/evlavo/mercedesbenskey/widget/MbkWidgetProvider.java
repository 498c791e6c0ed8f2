/*
 * Redraws every widget id it is given from the same stored plate and lock flag; all of them share
 * one tap action that opens the code pad.
 */
package com.evlavo.mercedesbenskey.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.evlavo.mercedesbenskey.CodePadActivity;
import com.evlavo.mercedesbenskey.R;
import com.evlavo.mercedesbenskey.storageutils.LocalStorage;

/**
 * Home-screen widget with the current car's plate and its lock state. The app redraws it by
 * sending APPWIDGET_UPDATE with the widget ids whenever the lock state changes; a tap opens the
 * code pad with "widgetStartup", which unlocks by itself when a PIN is kept.
 */
public class MbkWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        LocalStorage storage = LocalStorage.getInstace(context);
        Intent intent = new Intent(context, CodePadActivity.class);
        intent.putExtra("widgetStartup", true);
        // NEW_TASK is needed because the start comes from the launcher, not from an activity;
        // CLEAR_TOP brings an existing pad to the front instead of stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with UPDATE_CURRENT makes every widget reuse one pending intent holding
        // the latest extras; IMMUTABLE is required from S on.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Each id gets its own RemoteViews but the same content, since there is one state per app.
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.mbk_widget);
            views.setTextViewText(R.id.widget_plate_text, storage.getCurrentCarPlate());
            views.setImageViewResource(R.id.widget_lock_icon,
                    storage.getIsVehicleLocked() ? R.drawable.close_icon : R.drawable.open_icon);
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
