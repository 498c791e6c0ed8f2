/*
 * Holds the string keys, distance thresholds and message texts that other classes share, plus one
 * runtime flag. Settings.IS_CODE_SAVED is the only mutable value; it is rebuilt from preferences
 * by loadSettingsFromPreferences and set by CodeUtils.saveMBKeyCodeToPrefs.
 */
package com.evlavo.mercedesbenskey.constants;

import android.content.Context;

import com.evlavo.mercedesbenskey.handlers.PreferencesHandler;
import com.evlavo.mercedesbenskey.storageutils.LocalStorage;

/**
 * Constants shared across project
 */
public final class Constants {

    public static final String SERVICE_BEACON_MAC = "serviceBeaconMac";
    public static final String SERVICE_BEACON_SERIAL = "serviceBeaconSerial";
    public static final String SERVICE_BEACON_PLATE = "serviceBeaconPlate";
    public static final String SERVICE_BEACON_DISTANCE = "serviceBeaconDistance";
    public static final String SERVICE_BEACON_CUSTOM_DISTANCE = "serviceBeaconCustomDistance";

    public static final String CHANGED_CODE_PUSH_STATUS = "changeCodePushStatus";
    public static final String NEW_CHANGED_CODE = "newChangedCode";

    /**
     * The four distance thresholds rise in order, from 7 to 10000.
     */
    public static final float BEACON_DISTANCE_LOW = 7f;
    public static final float BEACON_DISTANCE_MEDIUM = 13f;
    public static final float BEACON_DISTANCE_HIGH = 1000f;
    public static final float BEACON_DISTANCE_CUSTOM = 10000f;

    /**
     * An int step here, while the gone-distance step below is a double, so arithmetic with each
     * keeps its own type.
     */
    public static final int ADD_FOR_CUSTOM_DISTANCE = 5;
    public static final double ADD_FOR_GONE_DISTANCE = 5.0;

    public static final String AUTO_START_ENABLED = "autoStartEnabled";

    public static final String WAIT_FOR_CHANGE_PUSH = "waitForChangePush";

    public static final String SYSTEM_IS_DISARM_PUSH = "נסיעה טובה ובטוחה";
    public static final String SYSTEM_IS_ARM_PUSH = "מערכת המיגון נדרכה בהצלחה";

    public static final String ACTION_CHANGE_CODE_PUSH_EVENT = "evlavo.mbk.change.code.push";


    /**
     * A private constructor, so the class holds only static members and is never instantiated.
     */
    private Constants() {

    }

    /**
     * IS_CODE_SAVED lives only in memory. loadSettingsFromPreferences sets it from whether a
     * string is stored under "102" + the current car's plate, the key saveMBKeyCodeToPrefs writes,
     * and saveMBKeyCodeToPrefs sets it true without reading preferences.
     */
    public static class Settings {
        /**
         * A boxed Boolean that starts false until preferences are loaded or a code is saved.
         */
        public static Boolean IS_CODE_SAVED = false;

        /**
         * The null default is what marks a key as absent, so even an empty stored string counts as
         * saved; the current plate must already be available from LocalStorage.
         */
        public static void loadSettingsFromPreferences(Context context) {
            IS_CODE_SAVED = (PreferencesHandler.getSettings(context)
                    .getString("102" + LocalStorage.getInstace(context).getCurrentCarPlate(), null) != null);
        }
    }

}
