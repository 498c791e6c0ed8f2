/*
 * Gives every caller the one private settings file under a fixed name.
 */
package com.evlavo.mercedesbenskey.handlers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings file: saved PIN codes, the pending change-code sessions, the push token,
 * the cached service URLs and the device UUID.
 */
public class PreferencesHandler {

    private static final String SETTINGS_FILE_NAME = "mbk_settings";

    private PreferencesHandler() {

    }

    /**
     * Always the same private file, read through the application context.
     */
    public static SharedPreferences getSettings(Context context) {
        // Callers may pass any context, whether an activity or a service, and Android returns the
        // same cached instance for the same name.
        return context.getApplicationContext().getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
    }
}
