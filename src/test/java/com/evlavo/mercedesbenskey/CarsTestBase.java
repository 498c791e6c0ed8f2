/*
 * Shared fixture for the car tests. Before each test it starts a Backend, registers this device's
 * UUID with PHONE, waits until ServiceUrlManager reports success, sets the ready state and stores
 * the phone number; after each test it ends approval threads and stops the backend. Subclasses add
 * cars with keepCar, which writes the same car to the backend and to LocalStorage. The static
 * helpers move Robolectric's main looper forward: idle by a given time, settle by 500 ms, and
 * startPad and tapMenu by 100 ms after they act.
 */
package com.evlavo.mercedesbenskey;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.evlavo.mercedesbenskey.codeUtils.CodeUtils;
import com.evlavo.mercedesbenskey.deviceutils.DeviceUtils;
import com.evlavo.mercedesbenskey.handlers.PreferencesHandler;
import com.evlavo.mercedesbenskey.networkutils.CarApprovalCheckThread;
import com.evlavo.mercedesbenskey.networkutils.ServiceUrlManager;
import com.evlavo.mercedesbenskey.storageutils.CarData;
import com.evlavo.mercedesbenskey.storageutils.LocalStorage;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.Backend;

/**
 * A phone activated for its cars the way ActivationActivity leaves it (state 3, the car kept, its
 * PIN, the phone number, the service map fetched), with the backend stand-in serving those cars.
 */
public abstract class CarsTestBase extends AppTestBase {

    /**
     * PHONE is this device's number, OTHER_OWNER owns the cars PHONE drives, and PIN is every
     * car's PIN on the backend.
     */
    static final String PHONE = "0541234567";
    static final String OTHER_OWNER = "0529876543";
    static final String PIN = "1234";

    LocalStorage storage;
    Backend backend;

    @Before
    public void activatePhone() throws Exception {
        // Started before ServiceUrlManager initialises, whose success the next lines wait for.
        backend = new Backend().start();
        backend.addDevice(DeviceUtils.getDeviceUUID(app), PHONE);
        // Only onSuccess sets the flag; an error leaves it false.
        AtomicBoolean ready = new AtomicBoolean();
        ServiceUrlManager.getInstance(app).initialize(new ServiceUrlManager.ServiceUrlCallback() {
            @Override public void onSuccess() { ready.set(true); }
            @Override public void onError(String error) { }
        });
        waitFor(ready::get);
        storage = LocalStorage.getInstace(app);
        storage.setState(LocalStorage.STATE_READY);
        // commit, not apply, so the number is written synchronously before the test goes on.
        PreferencesHandler.getSettings(app).edit().putString("666", PHONE).commit();
    }

    @After
    public void stopBackend() throws Exception {
        // Approval threads are ended before the backend stops, so none is left running.
        stopApprovalChecks();
        backend.stop();
    }

    /** The pad's approval threads outlive it, as in a process; this ends them, once answered. */
    static void stopApprovalChecks() throws InterruptedException {
        // Every live thread is scanned, since the tests hold no reference to these threads.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof CarApprovalCheckThread) {
                ((CarApprovalCheckThread) t).quitRunning();
                t.interrupt();
                t.join();
            }
        }
    }

    /**
     * A car the phone owns, or drives for OTHER_OWNER, in the stand-in (car PIN is PIN) and kept
     * as activation keeps it, made current; keptPin null: no PIN kept on the phone.
     */
    CarData keepCar(String plate, int platformId, boolean owner, String keptPin) {
        // The MAC's last byte is platformId modulo 256 in two hex digits, so 202 gives
        // AA:BB:CC:DD:EE:CA and a serial of 170202; ids 256 apart share a MAC.
        String mac = String.format("AA:BB:CC:DD:EE:%02X", platformId % 256);
        backend.addCar(plate, platformId, owner ? PHONE : OTHER_OWNER, PIN, mac, 170000 + platformId, Backend.PRODUCT_PLAIN);
        // A driven car lists PHONE as its driver.
        if (!owner) backend.addDriver(plate, PHONE, "Dana", "Mor");
        CarData car = new CarData(plate);
        car.setUserType(owner ? CarData.USER_TYPE_OWNER : CarData.USER_TYPE_DRIVER);
        car.setPlatformId(platformId);
        car.setStarlinkMac(mac);
        car.setStarlinkSerial(170000 + platformId);
        // Saved approved, so a test that needs an unapproved car must change the flag and save
        // again.
        car.setApproved(true);
        storage.saveCar(car, true);
        if (keptPin != null) CodeUtils.saveMBKeyCodeToPrefs(app, keptPin, plate);
        return car;
    }

    /** Bluetooth LE on and allowed, with these further permissions granted. */
    void bluetoothOn(String... morePermissions) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app).grantPermissions(morePermissions);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    static ActivityController<CodePadActivity> startPad() {
        ActivityController<CodePadActivity> pad = Robolectric.buildActivity(CodePadActivity.class).setup();
        // setup runs create, start and resume, and 100 ms of main-looper time lets posted startup
        // work run.
        idle(100);
        return pad;
    }

    /** Opens the pad's menu and taps the item. */
    static void tapMenu(Activity pad, int itemId) {
        pad.findViewById(R.id.code_pad_menu_button).performClick();
        // The item is invoked directly on the popup's menu, found through its shadow.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(itemId, 0);
        idle(100);
    }

    static void idle(long millis) {
        // Moves the main looper's clock forward, running the tasks due within that time; other
        // threads are not waited for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void settle() {
        idle(500);
    }

    /** The first view under root whose text or content description holds the string. */
    static View viewWithText(View root, int text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, root.getContext().getString(text),
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Throws IndexOutOfBoundsException if no view matches.
        return found.get(0);
    }

    /** The alert dialog showing this message, null if none does. */
    AlertDialog shownDialog(int message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // isShowing leaves out dialogs that have since been dismissed.
            if (d.isShowing() && d instanceof AlertDialog
                    && app.getString(message).equals(shadowOf((AlertDialog) d).getMessage().toString())) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    static String latestDialogText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Title and message joined by |; a missing title prints as null.
        return d == null ? null : shadowOf(d).getTitle() + "|" + shadowOf(d).getMessage();
    }
}
