/*
 * Application class that keeps a static handle to itself, a static in-memory list of timestamped
 * log lines, and a flag for the Countly analytics module. startCountly starts the module once
 * while countlyStarted stays true; LogActivity clears the flag after halting the module.
 */
package com.evlavo.mercedesbenskey;

import android.app.Application;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import ly.count.android.sdk.Countly;
import ly.count.android.sdk.CountlyConfig;

public class MyApp extends Application {

    public static ArrayList<String> logList;
    boolean countlyStarted = false;

    private static MyApp instance;

    public static MyApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public void startCountly(){
        // Repeated calls do nothing while the flag is true; the flag is set before init runs.
        if (countlyStarted){
            return;
        }
        countlyStarted = true;

        /* Init the SDK */
        final CountlyConfig config = new CountlyConfig(this, getString(R.string.countly_api), "https://analytics.example");

        config.setLoggingEnabled(true);
        config.setViewTracking(true);
        config.enableCrashReporting();

        Countly.sharedInstance().init(config);
    }

    public static void addLog( String tag, String msg ) {
        Log.d(tag, msg);
        if(logList == null)
            logList = new ArrayList<>();
        // Timestamp in the device locale to the millisecond, put in front of the message with " -
        // ".
        String currentDateTimeString = (new SimpleDateFormat("dd/MM/yy HH:mm:ss.SSS", Locale.getDefault())).format(Calendar.getInstance().getTime());
        logList.add(currentDateTimeString + " - " + msg);
    }

    public static void deleteLogs() {
        // Replaces the list instead of clearing it, so any holder of the old reference keeps the
        // old lines.
        logList = new ArrayList<>();
    }

    public boolean debugActive() {
        return false;
    }
}
