/*
 * Device facts the app reports: a per-install random id kept in the app's settings, whether the
 * phone has a secure lock screen, and the maker and model read from the build constants.
 */
package com.evlavo.mercedesbenskey.deviceutils;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.evlavo.mercedesbenskey.handlers.PreferencesHandler;

import java.security.SecureRandom;
import java.util.Locale;

public class DeviceUtils {

    private static final String DEVICE_UUID_KEY = "device_uuid";

    private DeviceUtils() {

    }

    /**
     * 16 hex digits (8 bytes), made once from a secure random and kept in the settings, so the
     * same install always sends the same id to the server and to the car's unit.
     */
    public static synchronized String getDeviceUUID(Context context) {
        SharedPreferences prefs = PreferencesHandler.getSettings(context);
        // A missing key reads as the empty string, and that is what starts the one-time generation
        // below.
        String uuid = prefs.getString(DEVICE_UUID_KEY, "");
        if (uuid.isEmpty()) {
            // %016X pads to 16 upper-case digits and prints a negative long as its unsigned
            // two's-complement form, so -1 gives FFFFFFFFFFFFFFFF.
            uuid = String.format(Locale.US, "%016X", new SecureRandom().nextLong());
            // apply writes to disk in the background, but the in-memory settings already hold the
            // id, so the next call returns it; synchronized keeps two first calls from making two
            // different ids.
            prefs.edit().putString(DEVICE_UUID_KEY, uuid).apply();
        }
        return uuid;
    }

    /**
     * True when the device is protected by a PIN, pattern, password or SIM lock.
     */
    public static boolean isDeviceScreenLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager != null && keyguardManager.isDeviceSecure();
    }

    /**
     * The maker and model, e.g. "samsung SM-G991B".
     */
    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
