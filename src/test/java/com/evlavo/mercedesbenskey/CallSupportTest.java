/*
 * Runs one call-support flow on four screens through callFrom. ActivationActivity, with no data
 * stored, dials the support number; the pad, the cars list and the beacon screen, once a car is
 * kept and the state is ready, dial the service number. callFrom denies CALL_PHONE before building
 * each screen, so every screen starts from the permission request. It then grants the permission
 * and passes a granted result to onRequestPermissionsResult itself.
 */
package com.evlavo.mercedesbenskey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.evlavo.mercedesbenskey.storageutils.LocalStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * The call button of the pad, activation, cars list and beacon screens: without CALL_PHONE it
 * asks for it (request 101) and calls once it is granted.
 */
public class CallSupportTest extends CarsTestBase {

    @Test
    public void callButtonsAskForThePhonePermissionThenCall() {
        // Activation needs the no-data state, so that state is set before the first screen, and a
        // car plus the ready state before the rest.
        storage.setState(LocalStorage.STATE_NO_DATA);
        callFrom(ActivationActivity.class, R.string.support_phone_number);
        keepCar("1234567", 1, true, null);
        storage.setState(LocalStorage.STATE_READY);
        callFrom(CodePadActivity.class, R.string.service_phone_number);
        callFrom(CarsDriversListActivity.class, R.string.service_phone_number);
        callFrom(ConfigBeaconActivity.class, R.string.service_phone_number);
    }

    private void callFrom(Class<? extends Activity> screen, int number) {
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // Drops activities started during setup, so later checks see only what the tap caused.
        shadow.clearNextStartedActivities();

        viewWithText(activity.getWindow().getDecorView(), R.string.call_service).performClick();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // The screen's name is the assertion message, telling which of the four screens failed.
        assertEquals(screen.getSimpleName(), 101, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, request.requestedPermissions);
        // No call may start before the permission is granted.
        assertEquals(0, callsStarted(shadow));

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.onRequestPermissionsResult(101, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(screen.getSimpleName(), "tel:" + app.getString(number), call.getData().toString());
    }

    private static int callsStarted(ShadowActivity shadow) {
        int calls = 0;
        // Drains the queue of started activities, counting only ACTION_CALL intents and skipping
        // the rest.
        for (Intent started; (started = shadow.getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CALL.equals(started.getAction())) calls++;
        }
        return calls;
    }
}
