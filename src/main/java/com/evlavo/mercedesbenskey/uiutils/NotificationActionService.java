/*
 * Handles taps on notifications built by NotificationHelper. The intent's action is the
 * notification type as a decimal string. For each of the four known types, the service cancels the
 * notification with that same id and brings up CodePadActivity. For example, action "112" cancels
 * notification 112 and opens the code pad.
 */
package com.evlavo.mercedesbenskey.uiutils;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.util.Log;

import com.evlavo.mercedesbenskey.CodePadActivity;

public class NotificationActionService extends IntentService {

    public NotificationActionService() {
        super("NotificationActionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String action = intent.getAction();
        Log.i(this.getClass().getSimpleName(), "Received notification action: " + action);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);


        switch (Integer.parseInt(action)) {
            case NotificationHelper.CHANGE_CODE_SUCCEEDED:
            case NotificationHelper.CHANGE_CODE_FAILED:
            case NotificationHelper.SHOW_ORIGINAL_MSG:
            case NotificationHelper.REMOTE_DISARM: // open app
                notificationManager.cancel(Integer.parseInt(action));
                Intent openCodePadIntent = new Intent(this, CodePadActivity.class);
                // NEW_TASK is required to start an activity from a service, and SINGLE_TOP reuses
                // the code pad if it is already on top.
                openCodePadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(openCodePadIntent);
                break;
        }
    }
}
