/*
 * Runs a process-wide singleton that scans for one iBeacon whose UUID comes from the unit's serial
 * and MAC. initBeaconDetector saves the car settings, builds an 18-byte match prefix, registers a
 * receiver for the stop and custom-distance broadcasts, and starts a filtered scan. Each result
 * goes to onBeaconSeen, which turns RSSI into metres, saves the value and flips mInsideRegion,
 * using separate enter and leave limits. The threshold is read fresh on every reading. A non-null
 * mScanCallback is the one "running" flag that every method checks.
 */
package com.evlavo.mercedesbenskey.beaconUtils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.evlavo.mercedesbenskey.CodePadActivity;
import com.evlavo.mercedesbenskey.ConfigBeaconActivity;
import com.evlavo.mercedesbenskey.MyApp;
import com.evlavo.mercedesbenskey.R;
import com.evlavo.mercedesbenskey.constants.Constants;
import com.evlavo.mercedesbenskey.storageutils.LocalStorage;

import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

/**
 * Watches the car unit's iBeacon with the platform's BLE scanner. When the estimated distance
 * falls within the picked threshold it posts one notification on "beacon_monitor_channel"; tapping
 * it opens the code pad, which unlocks by itself. It notifies again only after the phone was seen
 * beyond the threshold plus Constants.ADD_FOR_GONE_DISTANCE.
 */
public class BeaconDetector {
    private static final String TAG = "BeaconDetector";
    private static final String NOTIFICATION_CHANNEL = "beacon_monitor_channel";
    private static final int BEACON_NOTIFICATION_ID = 120;

    // iBeacon layout inside Apple's manufacturer data: 0x02 0x15, UUID(16), major(2), minor(2), tx(1)
    private static final int IBEACON_COMPANY_ID = 0x004C;
    /**
     * 2 header bytes, 16 for the UUID, 2 for major, 2 for minor and 1 for tx make 23, so index 22
     * is the last byte.
     */
    private static final int IBEACON_DATA_LENGTH = 23;
    private static final int IBEACON_TX_POWER_INDEX = 22;
    // path-loss exponent of the RSSI distance estimate (2 = free space)
    private static final double PATH_LOSS_EXPONENT = 2.0;

    /**
     * Created lazily by getInstance and never cleared, so the settings and the last distance last
     * for the life of the process.
     */
    private static BeaconDetector mInstance;

    private Context mContext;
    private BluetoothLeScanner mScanner;
    private ScanCallback mScanCallback;
    private byte[] mBeaconPrefix;
    private String mPlate;
    /**
     * -1 means no reading yet; a real estimate from the power formula is always above zero.
     */
    private double mLastDistance = -1;
    private boolean mInsideRegion;

    /**
     * Runs on the main thread, and both actions call synchronized methods, so they cannot race
     * scan results.
     */
    private final BroadcastReceiver mCommandsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConfigBeaconActivity.ACTION_STOP_BEACON_SERVICE.equals(intent.getAction())) {
                stopBeaconMonitoring();
            } else if (ConfigBeaconActivity.ACTION_SET_CUSTOM_DISTANCE.equals(intent.getAction())) {
                setCustomDistance();
            }
        }
    };

    private BeaconDetector() {
    }

    public static synchronized BeaconDetector getInstance() {
        if (mInstance == null)
            mInstance = new BeaconDetector();
        return mInstance;
    }

    /**
     * Monitoring lives in this process: it is on from a successful initBeaconDetector until
     * stopBeaconMonitoring or the stop broadcast.
     */
    public static boolean isBeaconMonitoringOn(Context context) {
        return mInstance != null && mInstance.mScanCallback != null;
    }

    /**
     * The unit's proximity UUID: its serial as 8 hex digits, then the 6 MAC bytes split as
     * 4-4-4 digits, then the MAC again, e.g. 00003039-AABB-CCDD-EEFF-AABBCCDDEEFF.
     */
    public static String getBeaconUUID(String mac, int serial) {
        if (mac == null) return null;
        // The MAC must hold 12 hex digits once the colons are removed, or substring throws; a
        // negative serial prints as its 8-digit two's complement.
        String m = mac.replace(":", "").toUpperCase(Locale.US);
        return String.format(Locale.US, "%08X-%s-%s-%s-%s", serial, m.substring(0, 4), m.substring(4, 8), m.substring(8, 12), m);
    }

    public synchronized void initBeaconDetector(Context context, String serial, String mac, String beaconUUID, String plate) {
        // Stopping first keeps to one scan and one receiver registration at a time. The settings
        // below are saved even when monitoring then fails to start.
        stopBeaconMonitoring();
        mContext = context.getApplicationContext();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putString(Constants.SERVICE_BEACON_MAC, mac);
        editor.putString(Constants.SERVICE_BEACON_SERIAL, serial);
        editor.putString(Constants.SERVICE_BEACON_PLATE, plate);
        editor.apply();
        if (beaconUUID == null) {
            MyApp.addLog(TAG, "initBeaconDetector: no beacon UUID for " + plate);
            return;
        }
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        mScanner = (adapter != null && adapter.isEnabled()) ? adapter.getBluetoothLeScanner() : null;
        // A null scanner returns before mScanCallback is set, so monitoring still reports as off.
        if (mScanner == null) {
            MyApp.addLog(TAG, "initBeaconDetector: Bluetooth is off, monitoring not started");
            return;
        }
        mPlate = plate;
        // These are reset on each start, so a reading or region state left from an earlier car
        // cannot block or trigger the first notification.
        mLastDistance = -1;
        mInsideRegion = false;
        mBeaconPrefix = beaconPrefix(UUID.fromString(beaconUUID));
        // a filtered scan keeps running while the screen is off
        ScanFilter filter = new ScanFilter.Builder().setManufacturerData(IBEACON_COMPANY_ID, mBeaconPrefix).build();
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                onBeaconSeen(result);
            }

            @Override
            public void onScanFailed(int errorCode) {
                MyApp.addLog(TAG, "Beacon scan failed: " + errorCode);
                // stopBeaconMonitoring also unregisters the receiver, so a failed scan leaves
                // nothing running.
                stopBeaconMonitoring();
            }
        };
        IntentFilter commands = new IntentFilter(ConfigBeaconActivity.ACTION_STOP_BEACON_SERVICE);
        commands.addAction(ConfigBeaconActivity.ACTION_SET_CUSTOM_DISTANCE);
        // Registered before startScan. If the scan then throws, the stop call in the catch
        // unregisters it, which works because mScanCallback is already set.
        mContext.registerReceiver(mCommandsReceiver, commands, Context.RECEIVER_NOT_EXPORTED);
        try {
            mScanner.startScan(Collections.singletonList(filter), settings, mScanCallback);
            MyApp.addLog(TAG, "Beacon monitoring started for " + plate + " " + beaconUUID);
        } catch (SecurityException e) {
            MyApp.addLog(TAG, "initBeaconDetector: no Bluetooth scan permission");
            stopBeaconMonitoring();
        }
    }

    public synchronized void stopBeaconMonitoring() {
        // Returning when nothing is running avoids unregistering a receiver that was never
        // registered, which would throw.
        if (mScanCallback == null) return;
        try {
            mScanner.stopScan(mScanCallback);
        } catch (SecurityException | IllegalStateException e) {
            MyApp.addLog(TAG, "stopBeaconMonitoring: " + e.getMessage());
        }
        mContext.unregisterReceiver(mCommandsReceiver);
        // Clearing the callback marks monitoring off and makes onBeaconSeen drop results that are
        // still arriving.
        mScanCallback = null;
        MyApp.addLog(TAG, "Beacon monitoring stopped");
    }

    private static byte[] beaconPrefix(UUID uuid) {
        // The header bytes come first, then the UUID in big-endian order with the most significant
        // half first, so 00003039-… starts 00 00 30 39.
        byte[] prefix = new byte[18];
        prefix[0] = 0x02;
        prefix[1] = 0x15;
        for (int i = 0; i < 8; i++) {
            prefix[2 + i] = (byte) (uuid.getMostSignificantBits() >>> (56 - 8 * i));
            prefix[10 + i] = (byte) (uuid.getLeastSignificantBits() >>> (56 - 8 * i));
        }
        return prefix;
    }

    private synchronized void onBeaconSeen(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] data = record != null ? record.getManufacturerSpecificData(IBEACON_COMPANY_ID) : null;
        // Results that arrive after a stop, lack Apple data or are too short to hold the tx byte
        // are dropped; the loop then requires the whole prefix to match.
        if (mScanCallback == null || data == null || data.length < IBEACON_DATA_LENGTH) return;
        for (int i = 0; i < mBeaconPrefix.length; i++) {
            if (data[i] != mBeaconPrefix[i]) return;
        }
        // tx power is the calibrated RSSI at 1 m
        int txPower = data[IBEACON_TX_POWER_INDEX];
        // This is the log-distance model 10^((tx − rssi) / 20). With tx −59 and RSSI −69 it gives
        // 10^0.5 ≈ 3.16 m, and an RSSI equal to tx gives 1 m. The byte stays signed because tx
        // power is negative.
        mLastDistance = Math.pow(10, (txPower - result.getRssi()) / (10 * PATH_LOSS_EXPONENT));
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putFloat(Constants.SERVICE_BEACON_DISTANCE, (float) mLastDistance).apply();

        double threshold = getThreshold();
        // Entering and leaving use different limits, so readings that jitter around the threshold
        // notify only once.
        if (!mInsideRegion && mLastDistance <= threshold) {
            mInsideRegion = true;
            MyApp.addLog(TAG, "Beacon in range: " + mLastDistance + "m (threshold " + threshold + "m)");
            showEnterRegionNotification();
        } else if (mInsideRegion && mLastDistance > threshold + Constants.ADD_FOR_GONE_DISTANCE) {
            mInsideRegion = false;
            MyApp.addLog(TAG, "Beacon gone: " + mLastDistance + "m");
        }
    }

    /**
     * The picked distance; 0 (nothing picked yet) reads as BEACON_DISTANCE_HIGH, and
     * BEACON_DISTANCE_CUSTOM as the plate's custom distance (-1 until it is set).
     */
    private double getThreshold() {
        float pick = LocalStorage.getInstace(mContext).getLastBeaconDistancePick();
        if (pick == 0) return Constants.BEACON_DISTANCE_HIGH;
        if (pick == Constants.BEACON_DISTANCE_CUSTOM) {
            // When no custom distance is saved this returns -1, and since estimates are always
            // positive the region is never entered until one is set.
            return PreferenceManager.getDefaultSharedPreferences(mContext)
                    .getFloat(Constants.SERVICE_BEACON_CUSTOM_DISTANCE + mPlate, -1);
        }
        return pick;
    }

    private synchronized void setCustomDistance() {
        // A custom distance is built from a real reading, so nothing is saved until one exists.
        if (mLastDistance < 0) {
            MyApp.addLog(TAG, "setCustomDistance: the beacon was not seen yet");
            return;
        }
        // A last reading of 1.5 m saves 1.5 plus ADD_FOR_CUSTOM_DISTANCE under a key ending in the
        // plate, so each car keeps its own value.
        float customDistance = (float) mLastDistance + Constants.ADD_FOR_CUSTOM_DISTANCE;
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putFloat(Constants.SERVICE_BEACON_CUSTOM_DISTANCE + mPlate, customDistance).apply();
        MyApp.addLog(TAG, "Custom distance for " + mPlate + ": " + customDistance + "m");
    }

    private void showEnterRegionNotification() {
        Intent intent = new Intent(mContext, CodePadActivity.class);
        intent.putExtra("beaconNotificationEnterRegion", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras; from Android 12 a mutability flag is required.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, BEACON_NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on first use when it does not exist yet, because a notification
        // on a missing channel is not shown.
        if (manager.getNotificationChannel(NOTIFICATION_CHANNEL) == null) {
            ConfigBeaconActivity.createNotificationChannel(mContext);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(mContext.getString(R.string.beacon_notification_ttl))
                .setContentText(mContext.getString(R.string.beacon_notification_body, mPlate))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // The fixed id replaces an earlier beacon notification instead of adding another.
        manager.notify(BEACON_NOTIFICATION_ID, builder.build());
    }
}
