/*
 * Stores and reads small pieces of app state for other code: secret codes kept encrypted in shared
 * preferences, a string-to-string map kept as JSON in local storage, and a check of whether this
 * process is shown to the user. Codes pass through CryptographyClass.encrypt on save and decrypt
 * on read, so values must be written by these methods to read back. The map round-trips through
 * getWaitForChangePushAsArray and saveWaitForChangePushAsString under the same storage key. Saving
 * a car code also flips the in-memory Constants.Settings.IS_CODE_SAVED flag.
 */
package com.evlavo.mercedesbenskey.codeUtils;

import android.app.ActivityManager;
import android.content.Context;

import androidx.collection.ArrayMap;

import com.evlavo.mercedesbenskey.constants.Constants;
import com.evlavo.mercedesbenskey.deviceutils.CryptographyClass;
import com.evlavo.mercedesbenskey.handlers.PreferencesHandler;
import com.evlavo.mercedesbenskey.storageutils.LocalStorage;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CodeUtils {

    public static String SAVED_OLD_CODE = "saved_old_code";

    private static LocalStorage myLocalStorage(Context context){
        return LocalStorage.getInstace(context);
    }

    /**
     * Writes with apply(), so the preference is committed in the background. IS_CODE_SAVED becomes
     * true for whichever mbKey was given, not only the current car.
     */
    public static void saveMBKeyCodeToPrefs(Context context, String code, String mbKey) {
        String codeToSave = CryptographyClass.encrypt(code);
        PreferencesHandler.getSettings(context).edit()
                .putString("102" + mbKey, codeToSave).apply();
        Constants.Settings.IS_CODE_SAVED = true;
    }

    public static String getMBKeyCodeFromPrefs(Context context, String mbKey) {
        // A missing key yields the empty default, which is still passed through decrypt.
        String encryptedCode = PreferencesHandler.getSettings(context)
                .getString("102" + mbKey, "");
        String code = "";
        try {
            // The decrypted text is trimmed; if decrypt throws UnsupportedEncodingException the
            // method returns an empty string instead of failing.
            code = CryptographyClass.decrypt(encryptedCode).trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return code;
    }

    public static void removeMBKeyCodeFromPrefs(Context context, String mbKey) {
        PreferencesHandler.getSettings(context).edit()
                .remove("102" + mbKey).apply();
    }

    public static ArrayMap<String, String> getWaitForChangePushAsArray(Context context){
        ArrayMap<String,String> waitForChangePush = new ArrayMap<>();
        // When nothing is stored the result is an empty map; when the stored text is not valid
        // JSON the result is null, so callers must handle both.
        String json = myLocalStorage(context).loadStringDataWithKey(Constants.WAIT_FOR_CHANGE_PUSH);
        if (json!=null){
            try {
                JSONObject jsonObject = new JSONObject(json);
                Iterator<?> keys = jsonObject.keys();

                while( keys.hasNext() ){
                    String key = (String)keys.next();
                    // Each value is cast to String, so a stored number or nested object throws
                    // ClassCastException, which this catch does not cover.
                    String value = (String) jsonObject.get(key);
                    waitForChangePush.put(key,value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return waitForChangePush;
    }

    public static void saveWaitForChangePushAsString(Context context, ArrayMap<String,String> waitForChangePush) {
        // Builds the JSON from the map's entries, giving the same text shape that
        // getWaitForChangePushAsArray parses back.
        String json = (new JSONObject(waitForChangePush)).toString();
        myLocalStorage(context).saveStringDataWithKey(Constants.WAIT_FOR_CHANGE_PUSH, json);
    }

    public static String getKeyOfValue(ArrayMap<String, String> waitForChangePush, String search) {

        // Returns the key of the first entry, in the map's iteration order, whose value equals
        // search; duplicates after it are ignored, an empty string means no match, and a null
        // value in the map throws.
        for (Map.Entry<String, String> entry : waitForChangePush.entrySet()) {
            if (entry.getValue().equals(search)){
                return entry.getKey();
            }
        }
        return "";
    }

    public static void saveOldCodeToPrefs(Context context, String code) {
        // Uses the fixed key SAVED_OLD_CODE, so only one old code is kept and each save replaces
        // the last.
        String codeToSave = CryptographyClass.encrypt(code);
        PreferencesHandler.getSettings(context).edit()
                .putString(SAVED_OLD_CODE, codeToSave).apply();
    }

    public static String getOldCodeFromPrefs(Context context) {
        String encryptedCode = PreferencesHandler.getSettings(context)
                .getString(SAVED_OLD_CODE, "");
        String code = "";
        try {
            code = CryptographyClass.decrypt(encryptedCode).trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return code;
    }

    public static boolean isAppOnForeground() {
        // getMyMemoryState fills the info for the calling process; both foreground and visible
        // importance count as true.
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcessInfo);
        return (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
    }
}
