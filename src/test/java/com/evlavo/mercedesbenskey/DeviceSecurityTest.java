/*
 * Checks that on a phone without a secure lock screen (the test never calls
 * setIsDeviceSecure(true)) the pad shows the need_enable_device_auth dialog. Both its positive
 * button and the fingerprint-toggle menu item must start the system app-details settings intent
 * for this package.
 */
package com.evlavo.mercedesbenskey;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;

/**
 * On a phone without a secure screen lock the pad asks for one, and both its Settings button and
 * the menu's device-authentication item open the app's settings page.
 */
public class DeviceSecurityTest extends CarsTestBase {

    @Test
    public void withoutScreenLockThePadSendsTheUserToTheSettingsPage() {
        keepCar("1234567", 1, true, null);
        Activity pad = startPad().get();
        // Clears anything the pad started while opening, so the next read returns the settings
        // intent.
        shadowOf(pad).clearNextStartedActivities();

        shownDialog(R.string.need_enable_device_auth).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work the click posted, so the activity start is recorded.
        idle(0);
        assertSettingsPage(shadowOf(pad).getNextStartedActivity());

        tapMenu(pad, R.id.menu_item_fingerprint_toggle);
        assertSettingsPage(shadowOf(pad).getNextStartedActivity());
    }

    private void assertSettingsPage(Intent intent) {
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.getAction());
        assertEquals("package:" + app.getPackageName(), intent.getData().toString());
    }
}
