/*
 * Drives beacon monitoring through ConfigBeaconActivity, CodePadActivity and
 * CarsDriversListActivity against a CarUnit whose advertised RSSI stands for the phone's distance.
 * Before each test, carWithBeaconUnit turns Bluetooth on and keeps a beacon-capable car, plus a
 * unit built from that car's MAC, serial, PIN and this device's UUID. monitor then saves the PIN,
 * keeps a distance choice and flips the switch. Monitoring counts as on only when BeaconDetector
 * reports it and the shadow LE scanner holds an active scan. Notifications are read from the
 * shadow NotificationManager once settle has run the main looper.
 */
package com.evlavo.mercedesbenskey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Switch;

import com.evlavo.mercedesbenskey.beaconUtils.BeaconDetector;
import com.evlavo.mercedesbenskey.codeUtils.CodeUtils;
import com.evlavo.mercedesbenskey.constants.Constants;
import com.evlavo.mercedesbenskey.deviceutils.DeviceUtils;
import com.evlavo.mercedesbenskey.storageutils.CarData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.CarUnit;

/**
 * Beacon monitoring: the switch of the beacon screen, the car unit's iBeacon seen near or far,
 * the custom distance, and the pad's own start after activation.
 */
public class BeaconTest extends CarsTestBase {
    /**
     * Plate of the car set up before each test; monitor keys the PIN by it, and the notification
     * tap must make it current again.
     */
    private static final String PLATE = "1234567";
    /**
     * Built from the kept car's own MAC and serial, so its beacon matches the car being monitored;
     * tests also read its lock state.
     */
    private CarUnit unit;

    @Before
    public void carWithBeaconUnit() {
        // POST_NOTIFICATIONS is granted along with the Bluetooth permissions so the near-car
        // notification can be posted.
        bluetoothOn(Manifest.permission.POST_NOTIFICATIONS);
        CarData car = keepCar(PLATE, 7, true, null);
        // keepCar has already saved the car, so it is saved again once the beacon flag is set.
        car.setIfBeaconStarlinkAvailable(true);
        storage.saveCar(car, false);
        unit = new CarUnit(car.getStarlinkMac(), car.getStarlinkSerial(), PIN, DeviceUtils.getDeviceUUID(app));
    }

    private ActivityController<ConfigBeaconActivity> openScreen() {
        // setup runs create, start and resume, and settle lets posted work finish before the
        // switch is read.
        ActivityController<ConfigBeaconActivity> screen = Robolectric.buildActivity(ConfigBeaconActivity.class).setup();
        settle();
        return screen;
    }

    private static Switch toggle(ActivityController<ConfigBeaconActivity> screen) {
        return screen.get().findViewById(R.id.toggleButtonBeacon);
    }

    private static void tap(ActivityController<ConfigBeaconActivity> screen) {
        toggle(screen).performClick();
        settle();
    }

    /** The PIN kept for the car, the distance picked, and the switch turned on for it. */
    private void monitor(float distancePick) {
        CodeUtils.saveMBKeyCodeToPrefs(app, PIN, PLATE);
        // Kept before the tap, so the switch turns monitoring on with this distance choice.
        storage.setLastBeaconDistancePick(distancePick);
        tap(openScreen());
    }

    private boolean scanning() {
        // Both halves must hold: the app's monitoring flag alone would pass even if no LE scan had
        // been started.
        return BeaconDetector.isBeaconMonitoringOn(app)
                && !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty();
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private void seen(int rssi) {
        unit.advertiseBeacon(rssi);
        // Lets the scan result and any notification it triggers run on the main looper before the
        // caller asserts.
        settle();
    }

    @Test
    public void theSwitchStartsAndStopsMonitoringForTheCurrentCar() {
        // With no PIN kept, the switch refuses: it stays off, a toast asks to unlock first, and no
        // scan starts.
        ActivityController<ConfigBeaconActivity> screen = openScreen();
        tap(screen);
        assertFalse(toggle(screen).isChecked());
        assertEquals(app.getString(R.string.unlock_first_to_set_beacon), ShadowToast.getTextOfLatestToast());
        assertFalse(scanning());
        screen.pause().stop().destroy();

        // Once the PIN is kept, the same tap turns monitoring on and starts a scan.
        CodeUtils.saveMBKeyCodeToPrefs(app, PIN, PLATE);
        screen = openScreen();
        tap(screen);
        assertTrue(toggle(screen).isChecked());
        assertTrue(scanning());
        screen.pause().stop().destroy();

        // A fresh screen shows the saved on state, and tapping it again stops the scan.
        screen = openScreen();
        assertTrue(toggle(screen).isChecked());
        tap(screen);
        assertFalse(scanning());
        screen.pause().stop().destroy();

        // With app notifications disabled, the screen warns on opening and the switch cannot turn
        // on.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        screen = openScreen();
        assertEquals(app.getString(R.string.notify_application_disabled),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        tap(screen);
        assertFalse(toggle(screen).isChecked());
        assertFalse(scanning());
    }

    @Test
    public void theCarNearNotifiesAndTheTapUnlocksItFromAnotherCarsPad() {
        // The device is reported as secured by a lock screen while the tap is handled.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        monitor(Constants.BEACON_DISTANCE_LOW);
        // the pad now shows another car, with its own unit and kept PIN
        CarData other = keepCar("7654321", 8, true, PIN);
        CarUnit otherUnit = new CarUnit(other.getStarlinkMac(), other.getStarlinkSerial(), PIN, DeviceUtils.getDeviceUUID(app));

        seen(-90); // about 35 m
        // Far beyond the low threshold, nothing is posted.
        assertTrue(notifications().isEmpty());
        seen(-60); // about 1 m
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("beacon_monitor_channel", notification.getChannelId());

        // The notification's PendingIntent is unwrapped to the intent it would start, which must
        // carry the enter-region flag.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra("beaconNotificationEnterRegion", false));
        // Opening the pad with that intent must unlock the notified car rather than the current
        // other car, and make PLATE current again.
        Robolectric.buildActivity(CodePadActivity.class, tap).setup();
        settle();
        assertFalse(unit.isLocked());
        assertTrue(otherUnit.isLocked());
        assertEquals(PLATE, storage.getCurrentCarPlate());
    }

    @Test
    public void itNotifiesAgainOnlyAfterThePhoneWentBeyondTheThresholdPlusFive() {
        monitor(Constants.BEACON_DISTANCE_LOW);
        NotificationManager manager = app.getSystemService(NotificationManager.class);

        seen(-60);
        // The first approach has notified; clearing it makes the next count start from zero.
        manager.cancelAll();
        seen(-79); // 10 m: beyond 7, within 7 + 5
        seen(-60);
        // Going out only to within threshold plus five does not re-arm the notification, so coming
        // back near posts nothing.
        assertTrue(notifications().isEmpty());
        seen(-83); // about 16 m
        seen(-60);
        // After the phone has gone past threshold plus five, the next approach notifies again.
        assertEquals(1, notifications().size());
    }

    @Test
    public void theCustomDistanceIsMeasuredForThePlate() {
        monitor(Constants.BEACON_DISTANCE_CUSTOM);
        // Choosing the custom distance first asks the user to measure it.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.set_custom_distance_body), shadowOf(ask).getMessage().toString());
        // Confirming starts the measurement; its waiting dialog is formatted with 10, matching the
        // idle(10_000) below.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(app.getString(R.string.waiting_to_stabilize_distance_body, 10),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        seen(-65); // about 2 m: no notification while no custom distance is kept
        assertTrue(notifications().isEmpty());
        // Runs the main looper 10 000 ms ahead so the measurement can finish and keep its result.
        idle(10_000);

        // Kept per plate under SERVICE_BEACON_CUSTOM_DISTANCE plus the plate; the -1 default makes
        // a missing value fail the check.
        float custom = PreferenceManager.getDefaultSharedPreferences(app)
                .getFloat(Constants.SERVICE_BEACON_CUSTOM_DISTANCE + PLATE, -1);
        // The roughly 2 m measured from RSSI -65, plus ADD_FOR_CUSTOM_DISTANCE, within 0.01.
        assertEquals(2.0 + Constants.ADD_FOR_CUSTOM_DISTANCE, custom, 0.01);
        // The same signal now lies inside the kept distance and notifies.
        seen(-65);
        assertEquals(1, notifications().size());
    }

    @Test
    public void afterActivationThePadStartsMonitoringAndDeletingTheCarStopsIt() {
        // This flag is what makes the pad start monitoring by itself.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("from_activation_screen", true).apply();
        ActivityController<CodePadActivity> pad = startPad();
        settle();
        // Location is not yet granted, so the first resume starts no scan.
        assertFalse(scanning());
        // the first resume asked for location; the user allows it and comes back
        pad.pause();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        pad.resume();
        settle();
        assertTrue(scanning());

        // Deleting the only car from the list must also stop the scan.
        CarsDriversListActivity list = Robolectric.buildActivity(CarsDriversListActivity.class).setup().get();
        ListView cars = list.findViewById(R.id.cars_drivers_list_view);
        // The list fills asynchronously, so the test waits for its one row before tapping that
        // row's delete button.
        waitFor(() -> cars.getAdapter().getCount() == 1);
        CarsDriversListTest.tap(cars, 0, R.id.cars_drivers_list_item_delete_button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(scanning());
    }

    @Test
    public void monitoringSwitchedToACarWithoutItsUnitsAddressShowsTheError() {
        monitor(Constants.BEACON_DISTANCE_LOW);
        CarData other = keepCar("7654321", 8, true, PIN);
        // The other car, now current, has no unit MAC, so turning monitoring on for it must bring
        // up the enable-beacons error.
        other.setStarlinkMac(null);
        storage.saveCar(other, true);
        tap(openScreen());
        waitFor(() -> shownDialog(R.string.error_enable_beacons) != null);
    }

    @Test
    public void monitoringSwitchedToACarWithACustomDistanceSaysItNeedsBluetooth() {
        monitor(Constants.BEACON_DISTANCE_LOW);
        keepCar("7654321", 8, true, PIN);
        // A custom distance needs a Bluetooth measurement, so with the adapter off the switch is
        // refused with a toast and monitoring stays off.
        storage.setLastBeaconDistancePick(Constants.BEACON_DISTANCE_CUSTOM);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        tap(openScreen());
        waitFor(() -> app.getString(R.string.need_bt_for_custom_distance).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(BeaconDetector.isBeaconMonitoringOn(app));
    }

    @Test
    public void theOwnerRemovingAnotherCarLeavesTheCurrentCarMonitored() {
        monitor(Constants.BEACON_DISTANCE_LOW);
        // A driven car whose driver the owner removes; PLATE is made current again before the pad
        // starts.
        keepCar("7654321", 8, false, PIN);
        backend.removeDriver("7654321", PHONE);
        storage.setCurrentCarPlate(PLATE);
        startPad();
        // The pad's approval check deletes the removed car, and scanning for PLATE must survive
        // that.
        waitFor(() -> storage.loadCar("7654321") == null);
        settle();
        assertTrue(scanning());
    }
}
