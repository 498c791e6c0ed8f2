package com.evlavo.mercedesbenskey.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.collection.ArrayMap;

import com.evlavo.mercedesbenskey.R;
import com.evlavo.mercedesbenskey.codeUtils.CodeUtils;
import com.evlavo.mercedesbenskey.deviceutils.DeviceUtils;
import com.evlavo.mercedesbenskey.emailTask.EmailTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Matches a change-code result broadcast to the oldest pending OTA session still within the
 * timeout. Expired sessions it passes on the way are dropped.
 */
public class ChangeCodePushReceiver extends BroadcastReceiver {
    private static final String TEST_EMAIL_CHANGED_CODE = "codes-test@mail.example";
    private static final String PRODUCTION_EMAIL_CHANGED_CODE = "codes@mail.example";
    /**
     * 30 minutes in milliseconds: 30 * 60000 = 1,800,000.
     */
    private static final int CHANGE_CODE_PUSH_TIMEOUT = 30 * 60000;

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean success = intent.getBooleanExtra("changeCodePushStatus", false);
        ArrayMap<String, String> waitPush;
        Long actualTimeMillis = System.currentTimeMillis();
        Long receivedTime;
        String key;
        String otaSessionId;

        //retrieve preference of pending ota sessions waiting for the change code push
        waitPush = CodeUtils.getWaitForChangePushAsArray(context);

        //sort the pending transactions by their time so the oldest one comes first
        List<String> list = new ArrayList<String>(waitPush.values());// oldest transaction is list.get(0)

        // The values are timestamp strings. String order equals numeric order only while all of
        // them have the same number of digits.
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return a.compareTo(b);
            }
        });

        for(int i=0; i< list.size(); i++){
            receivedTime = Long.parseLong(list.get(i));
            key=CodeUtils.getKeyOfValue(waitPush, list.get(i));
            if(key.isEmpty()){continue;}
            if(!waitPush.containsKey(key)){continue;}//if a transaction was deleted during iteration of the loop
            // Only the first session inside the window is consumed. The break leaves any younger
            // sessions pending for later pushes.
            if ((actualTimeMillis - receivedTime) <= CHANGE_CODE_PUSH_TIMEOUT) {
                //in case the transaction is not older then 30 minutes
                //remove the pending transaction
                otaSessionId = key;
                if (success) {
                    //SUCCESS: locally save the new code
                    String oldCode = CodeUtils.getOldCodeFromPrefs(context);
                    String newCode = intent.getStringExtra("newChangedCode");
                    if (oldCode.isEmpty()) {
                    } else {
                    }
                    if (newCode.isEmpty()) {
                        // An empty code from the push is stored as this placeholder rather than as
                        // an empty string.
                        newCode = "xxxx";
                    }
                    CodeUtils.saveMBKeyCodeToPrefs(context, newCode, otaSessionId);
                    //send email with the ota-id
                    String body = context.getString(R.string.email_body_success_change_code, otaSessionId);
                    new EmailTask(context, true, otaSessionId, DeviceUtils.getDeviceUUID(context), PRODUCTION_EMAIL_CHANGED_CODE, "מרצדס - בקשה לשינוי קוד נטרול", body).execute();
                }
                // The session is closed on a failure push as well as on success.
                waitPush.remove(otaSessionId);//since it was validated as not old
                break;
            }
            waitPush.remove(key);//the transaction is older than the timeout
        }

        // The pruned map is saved even when nothing matched, so removed sessions are not read back
        // next time.
        CodeUtils.saveWaitForChangePushAsString(context, waitPush);
    }
}
