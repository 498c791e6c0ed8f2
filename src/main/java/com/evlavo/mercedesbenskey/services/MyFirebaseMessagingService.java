package com.evlavo.mercedesbenskey.services;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evlavo.mercedesbenskey.CodePadActivity;
import com.evlavo.mercedesbenskey.storageutils.LocalStorage;
import com.evlavo.mercedesbenskey.uiutils.NotificationHelper;
import com.evlavo.mercedesbenskey.widget.MbkWidgetProvider;

import java.util.Map;

/**
 * Handles FCM data messages. It updates the lock state from fixed message text, forwards a
 * change-code status broadcast to the app, and shows a notification.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * The trailing space is part of the text being matched.
     */
    public static final String PUSH_CHANGE_CODE_SUCCESS = "Main_MBK_SetCodeSuccess ";
    public static final String PUSH_CHANGE_CODE_SUCCESS_NEW = "מעתה ניתן לנטרל";
    public static final String PUSH_CHANGE_CODE_SUCCESS_HEB = "בהצלחה";
    public static final String PUSH_CHANGE_CODE_FAIL = "Main_MBK_SetCodeError";
    private static final String TAG = "FirebaseSVC";

    public MyFirebaseMessagingService() {

    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Map<String, String> data = message.getData();
        message.getFrom();

        String silent = data.get("silent");
        String title = data.get("title");
        String content = data.get("message");
        String smsAlt = data.get("sgerot");
        boolean sendSMSAlt = (smsAlt != null && smsAlt.equalsIgnoreCase("true") ? true : false);

        // Only the value "true", in any case, silences a message. A missing or different value
        // shows it.
        boolean createNotification = (silent != null && silent.equalsIgnoreCase("true") ? false : true);

        if (content == null || createNotification == false)		//Not presenting notification in case if recieved push is silent
            return;

        Context localContext = getApplicationContext();
        String newCode = "";
        //In order to broadcast, an action is needed
        Intent broadcastPush = new Intent("evlavo.mbk.change.code.push");
        // Restricting the broadcast to this package makes it explicit, so it reaches the app's own
        // manifest receivers.
        broadcastPush.setPackage(localContext.getPackageName());

        // The lock state is set from fixed phrases: the first unlocks, the second locks. These are
        // no change-code results (the second holds the Hebrew success marker), so they skip that
        // check and leave a pending change request alone.
        if(content.contains("\u05e0\u05e1\u05d9\u05e2\u05d4 \u05d8\u05d5\u05d1\u05d4 \u05d5\u05d1\u05d8\u05d5\u05d7\u05d4")){
            LocalStorage.getInstace(getBaseContext()).setVehicleLocked(false);
            updateWidgetData();
        }else if(content.contains("\u05de\u05e2\u05e8\u05db\u05ea \u05d4\u05de\u05d9\u05d2\u05d5\u05df \u05e0\u05d3\u05e8\u05db\u05d4 \u05d1\u05d4\u05e6\u05dc\u05d7\u05d4")){
            LocalStorage.getInstace(getBaseContext()).setVehicleLocked(true);
            updateWidgetData();
        // Any other message matching none of the three markers is reported as a change-code failure.
        } else if (content.contains(PUSH_CHANGE_CODE_SUCCESS_NEW) || content.contains(PUSH_CHANGE_CODE_SUCCESS) || content.contains(PUSH_CHANGE_CODE_SUCCESS_HEB)) { //since event was received it was managed to change the mdkey successfully
            Log.d(TAG, "Received change code push message success");
            // The new code is the last four characters, e.g. "...1234" gives "1234". Every marker
            // is longer than four characters, so the index is always in range.
            newCode = content.substring(content.length() - 4);
            broadcastPush.putExtra("changeCodePushStatus", true);
            broadcastPush.putExtra("newChangedCode", newCode);
            localContext.sendBroadcast(broadcastPush);
        } else {
            Log.d(TAG, "Received change code push message error");
            broadcastPush.putExtra("changeCodePushStatus", false);
            localContext.sendBroadcast(broadcastPush);
        }

        showNotification(title, content);
    }

    private void showNotification(String title, String content){
        //Broadcast received, give the user a notification for this
        NotificationHelper helper = NotificationHelper.get(this);
        helper.createNotification(NotificationHelper.SHOW_ORIGINAL_MSG,"",title,content);
    }

    private void updateWidgetData() {
        Intent intent = new Intent(this, MbkWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), MbkWidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
    }

    /**
     * FCM gives a new token here. The code pad, when open, registers it with the push service and
     * keeps it once registered.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Intent intent = new Intent(CodePadActivity.FIREBASE_TOKEN_CHANGED);
        // The pad's receiver is not exported, so the broadcast is kept to this package.
        intent.setPackage(getPackageName());
        intent.putExtra(CodePadActivity.EXTRA_REFRESHED_TOKEN, token);
        sendBroadcast(intent);
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }
}
