/*
 * Runs the code pad against CarUnit objects that answer as a car's Bluetooth LE unit. Each unit is
 * built from the MAC and serial kept for the car, the PIN, and the phone UUIDs it accepts. Setup
 * turns Bluetooth on with both location permissions granted. Each test keeps one or two cars,
 * opens the pad and drives it with taps, raw touch events or clock advances, settling after each
 * step so the BLE exchange ends before the unit's lock state, its connection counts, the toast,
 * the lock icon and the kept PIN are checked. The cases cover right and wrong PINs, the two-button
 * pad, a long press to lock, swiping between cars, a retried connection, Bluetooth off, and a unit
 * that does not list this phone.
 */
package com.evlavo.mercedesbenskey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlavo.mercedesbenskey.codeUtils.CodeUtils;
import com.evlavo.mercedesbenskey.deviceutils.DeviceUtils;
import com.evlavo.mercedesbenskey.storageutils.CarData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.CarUnit;

/**
 * Locking and unlocking from the code pad over Bluetooth LE, against the car unit stand-in.
 */
public class CodePadBleTest extends CarsTestBase {
    /**
     * This device's UUID; a unit accepts only phones whose UUID it was given.
     */
    private String phone;

    @Before
    public void bluetoothOnAndAllowed() {
        bluetoothOn(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        phone = DeviceUtils.getDeviceUUID(app);
    }

    /** an activated car, kept as activation keeps it, and its unit */
    private CarUnit car(String plate, int platformId, boolean unitLocked, String... phones) {
        // The car is kept with a null PIN, so the pad holds no PIN until one is typed or saved.
        // The unit alone knows PIN.
        CarData car = keepCar(plate, platformId, true, null);
        // Giving the unit the kept car's MAC and serial is what makes the pad's connection reach
        // this unit.
        CarUnit unit = new CarUnit(car.getStarlinkMac(), car.getStarlinkSerial(), PIN, phones);
        unit.setLocked(unitLocked);
        return unit;
    }

    private static CodePadActivity openPad() {
        CodePadActivity pad = startPad().get();
        settle();
        return pad;
    }

    /**
     * The enabled check turns a disabled control into a failure instead of a silent no-op, and
     * settle lets any BLE round trip finish.
     */
    private static void tap(CodePadActivity pad, int id) {
        View v = pad.findViewById(id);
        assertTrue("enabled " + v, v.isEnabled());
        v.performClick();
        settle();
    }

    private static void type(CodePadActivity pad, String code) {
        // Digit c maps to keys[c - '1']; for example, '3' gives keys[2]. The codes used here
        // contain only the digits 1 to 4.
        int[] keys = {R.id.code_digit_1_btn, R.id.code_digit_2_btn, R.id.code_digit_3_btn, R.id.code_digit_4_btn};
        for (char c : code.toCharArray()) {
            tap(pad, keys[c - '1']);
        }
    }

    private static int icon(CodePadActivity pad, int id) {
        // Compares icons by the drawable resource id the ImageView was set from.
        return shadowOf(((ImageView) pad.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    /**
     * Sends down, a move to the midpoint, then up 80 ms later; 20 to 400 passes through 210. The y
     * value drifts slightly so the move is a real move.
     */
    private void swipe(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 22, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, toX, 24, 0));
        settle();
    }

    @Test
    public void connectsOnResumeAndShowsTheUnitsState() {
        CarUnit unit = car("1234567", 1, false, phone);

        CodePadActivity pad = openPad();

        assertTrue(unit.isConnected());
        assertEquals(R.drawable.bt_on_icon, icon(pad, R.id.code_pad_ble_status_icon));
        assertTrue(pad.findViewById(R.id.code_digit_1_btn).isEnabled());
        assertTrue(pad.findViewById(R.id.code_digit_asterisk_btn).isEnabled());
        // the pad's stored state said locked; the unit's answer to the status request wins
        assertEquals(R.drawable.open_icon, icon(pad, R.id.lock_img_view));
    }

    @Test
    public void rightPinUnlocksAndIsKept() {
        // The unit starts locked, so the unlock has a visible effect on both the unit and the
        // icon.
        CarUnit unit = car("1234567", 1, true, phone);
        CodePadActivity pad = openPad();

        type(pad, PIN);

        assertFalse(unit.isLocked());
        assertEquals(app.getString(R.string.unlock_successful), toast());
        // A PIN the unit accepted is kept for the plate.
        assertEquals(PIN, CodeUtils.getMBKeyCodeFromPrefs(app, "1234567"));
        assertEquals(R.drawable.open_icon, icon(pad, R.id.lock_img_view));
    }

    @Test
    public void wrongPinIsRefusedAndTheKeptPinRemoved() {
        CarUnit unit = car("1234567", 1, true, phone);
        // A PIN saved beforehand is removed once the unit refuses 4321, and reading it back then
        // gives "".
        CodeUtils.saveMBKeyCodeToPrefs(app, PIN, "1234567");
        CodePadActivity pad = openPad();

        type(pad, "4321");

        assertTrue(unit.isLocked());
        assertEquals(app.getString(R.string.status_wrong_pin), toast());
        assertEquals("", CodeUtils.getMBKeyCodeFromPrefs(app, "1234567"));
        assertEquals(R.drawable.close_icon, icon(pad, R.id.lock_img_view));
    }

    @Test
    public void twoButtonPadUnlocksWithTheKeptPinAndLocks() {
        // The two-button pad is shown only on a secure device, and it unlocks with the saved PIN
        // without any typing.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        CarUnit unit = car("1234567", 1, true, phone);
        CodeUtils.saveMBKeyCodeToPrefs(app, PIN, "1234567");
        CodePadActivity pad = openPad();
        assertEquals(View.VISIBLE, pad.findViewById(R.id.two_btn_pad_scroller).getVisibility());

        tap(pad, R.id.simple_unlock_btn);
        assertFalse(unit.isLocked());
        assertEquals(R.drawable.open_icon, icon(pad, R.id.lock_img_view));

        tap(pad, R.id.simple_lock_btn);
        assertTrue(unit.isLocked());
        assertEquals(R.drawable.close_icon, icon(pad, R.id.lock_img_view));
    }

    @Test
    public void holdingTheAsteriskThreeSecondsLocks() {
        CarUnit unit = car("1234567", 1, false, phone);
        CodePadActivity pad = openPad();
        View asterisk = pad.findViewById(R.id.code_digit_asterisk_btn);

        long t = SystemClock.uptimeMillis();
        // Down, then a one-pixel move. After 2800 ms the unit is still unlocked, and settle
        // carries the press past the lock threshold.
        asterisk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        asterisk.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 6, 5, 0));
        idle(2800);
        assertFalse(unit.isLocked());
        settle();

        assertTrue(unit.isLocked());
        assertEquals(app.getString(R.string.lock_successful), toast());
        assertEquals(R.drawable.close_icon, icon(pad, R.id.lock_img_view));
    }

    @Test
    public void swipeOnThePlateGoesToTheNextCarAndItsUnit() {
        // With two cars kept, the pad opens on the later one, 2222222, and connects to that car's
        // unit.
        CarUnit first = car("1111111", 1, true, phone);
        CarUnit last = car("2222222", 2, true, phone);
        CodePadActivity pad = openPad();
        assertTrue(last.isConnected());

        swipe(pad.findViewById(R.id.code_pad_plate_text), 20, 400);

        // from the last car it wraps to the first
        assertEquals("1111111", ((TextView) pad.findViewById(R.id.code_pad_plate_text)).getText().toString());
        // Switching cars drops the old unit's connection, and the typed PIN then unlocks only the
        // first car.
        assertFalse(last.isConnected());
        assertTrue(first.isConnected());
        assertEquals(R.drawable.bt_on_icon, icon(pad, R.id.code_pad_ble_status_icon));
        type(pad, PIN);
        assertFalse(first.isLocked());
        assertTrue(last.isLocked());
    }

    @Test
    public void aFailedFirstConnectionIsClosedAndTheRetryConnects() {
        CarUnit unit = car("1234567", 1, true, phone);
        // The first connection attempt finds the unit out of reach; the unit is back in reach
        // before the retry.
        unit.setInReach(false);
        CodePadActivity pad = openPad();
        unit.setInReach(true);

        // Thirty seconds of clock time covers the retry delay.
        idle(30_000);
        settle();

        assertTrue(unit.isConnected());
        // Two attempts and one open connection show that the failed attempt was closed, not left
        // open.
        assertEquals(2, unit.getConnectionCount());
        assertEquals(1, unit.getOpenConnectionCount());
        type(pad, PIN);
        assertFalse(unit.isLocked());
    }

    @Test
    public void withoutBluetoothUnlockSaysItNeedsBluetooth() {
        // With Bluetooth off, no connection is made and typing the PIN shows the Bluetooth-only
        // dialog instead of unlocking.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        CarUnit unit = car("1234567", 1, true, phone);
        CodePadActivity pad = openPad();

        type(pad, PIN);

        assertFalse(unit.isConnected());
        assertTrue(unit.isLocked());
        assertNotNull(shownDialog(R.string.disarm_only_with_ble));
    }

    @Test
    public void aUnitThatDoesNotKnowThePhoneGetsItsCarRemoved() {
        car("1111111", 1, true, phone);
        // The second unit lists no phones, so it rejects this device. The pad removes that car,
        // shows the blacklist dialog and keeps only the first car.
        car("2222222", 2, true);

        openPad();

        assertNull(storage.loadCar("2222222"));
        assertEquals(1, storage.loadAllCars().length);
        assertNotNull(shownDialog(R.string.blacklisted_dialog_message));
    }
}
