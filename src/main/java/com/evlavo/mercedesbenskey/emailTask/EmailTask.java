/*
 * Builds one mailto intent from the fields fixed at construction and starts it only when some
 * activity can take it, so each call of execute opens a fresh draft with the same content.
 */
package com.evlavo.mercedesbenskey.emailTask;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evlavo.mercedesbenskey.MyApp;

/**
 * Hands an e-mail to the phone's mail app: the user sees it filled in and sends it from there.
 * The body gets the OTA session id and the device UUID appended, so the receiver can match the
 * message to the change request.
 */
public class EmailTask {

    private static final String TAG = "EmailTask";

    private final Context mContext;
    private final boolean mNewTask;
    private final String mOtaSessionId;
    private final String mDeviceUuid;
    private final String mTo;
    private final String mSubject;
    private final String mBody;

    /**
     * newTask: start the mail app in a task of its own, as needed when context is not an activity
     * (e.g. a broadcast receiver's).
     */
    public EmailTask(Context context, boolean newTask, String otaSessionId, String deviceUuid,
                     String to, String subject, String body) {
        mContext = context;
        mNewTask = newTask;
        mOtaSessionId = otaSessionId;
        mDeviceUuid = deviceUuid;
        mTo = to;
        mSubject = subject;
        mBody = body;
    }

    /**
     * Does nothing but log when no app on the phone takes mailto: addresses.
     */
    public void execute() {
        // SENDTO with a mailto URI narrows the choice to apps that handle mail addresses.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mTo, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mTo});
        intent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
        // E.g. body "Hi", session "S1" and uuid "U1" give "Hi\n\nOTA ID: S1\nUUID: U1"; a null
        // part is printed as "null".
        intent.putExtra(Intent.EXTRA_TEXT, mBody + "\n\nOTA ID: " + mOtaSessionId + "\nUUID: " + mDeviceUuid);
        if (mNewTask) {
            // Without this flag, starting an activity from a context that is not an activity
            // throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Checking first avoids the ActivityNotFoundException that startActivity throws when
        // nothing resolves the intent.
        if (intent.resolveActivity(mContext.getPackageManager()) != null) {
            mContext.startActivity(intent);
        } else {
            MyApp.addLog(TAG, "No mail app to send the change-code e-mail of " + mOtaSessionId);
        }
    }
}
