/*
 * Starts the system permission requests for phone calls, Bluetooth and location, and shows an
 * explanation dialog before the Bluetooth and location requests. The ask methods only start a
 * request; the grant or refusal arrives later, carrying the request code. The disclosure methods
 * wrap an ask method in a Runnable and hand it to one shared dialog builder, so the system prompt
 * only appears after OK.
 */
package com.evlavo.mercedesbenskey.handlers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.evlavo.mercedesbenskey.R;

/**
 * Asks for the runtime permissions. The request codes are the ones the activities'
 * onRequestPermissionsResult switch on.
 */
public class PermissionsHandler {

    /**
     * The four values are distinct, so one activity can tell the four results apart.
     */
    public static final int PHONE_PERMISSION_REQUEST = 101;
    public static final int BLUETOOTH_PERMISSION_REQUEST = 51;
    public static final int LOCATION_PERMISSION_REQUEST = 69;
    public static final int BACKGROUND_LOCATION_PERMISSION_REQUEST = 42;

    private PermissionsHandler() {

    }

    public static void askPhonePerm(Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.CALL_PHONE}, PHONE_PERMISSION_REQUEST);
    }

    /**
     * From S on, connecting to the car's unit and scanning for it are runtime permissions. Before
     * S the Bluetooth permissions are granted at install, but scanning needs location.
     */
    public static void askBluetoothPerm(Activity activity) {
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
        } else {
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        }
        // Both S permissions go in one request, so a single result arrives for the pair.
        ActivityCompat.requestPermissions(activity, permissions, BLUETOOTH_PERMISSION_REQUEST);
    }

    public static void askLocationPerm(Activity activity) {
        // Fine and coarse are asked for together; from S on the user may grant coarse only, so the
        // result can be partial.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                LOCATION_PERMISSION_REQUEST);
    }

    /**
     * Background location exists from Q on. Before Q the foreground location grant covers it, so
     * that one is asked for under this request code.
     */
    public static void askBackgroundLocationPerm(Activity activity) {
        String permission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permission = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
        } else {
            permission = Manifest.permission.ACCESS_FINE_LOCATION;
        }
        // Background location goes in a request of its own, since from R on the system ignores it
        // when it is asked for together with foreground location.
        ActivityCompat.requestPermissions(activity, new String[]{permission},
                BACKGROUND_LOCATION_PERMISSION_REQUEST);
    }

    /**
     * Tells the user why location is collected before the system asks for it. The request follows
     * when the dialog is confirmed.
     */
    public static void showLocationPermissionDisclosure(final Activity activity) {
        // The lambda captures activity, so the request runs against the same activity that showed
        // the dialog.
        showDisclosure(activity, R.string.location_disclosure_body, () -> askLocationPerm(activity));
    }

    /**
     * Tells the user why Bluetooth is used before the system asks for it. The request follows
     * when the dialog is confirmed.
     */
    public static void showBluetoothPermissionDisclosure(final Activity activity) {
        showDisclosure(activity, R.string.bluetooth_disclosure_body, () -> askBluetoothPerm(activity));
    }

    /**
     * A dialog that can't be cancelled; its OK button closes it and runs the request.
     */
    private static void showDisclosure(Activity activity, int message, Runnable request) {
        // Not cancellable, so the back key or a tap outside can't close the dialog without the
        // request being made.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.attention_title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // The dialog is closed first, so it is gone before the system prompt appears.
                    dialog.dismiss();
                    request.run();
                })
                .show();
    }
}
