package com.evlavo.mercedesbenskey;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupMenu;

import com.evlavo.mercedesbenskey.storageutils.CarData;
import com.evlavo.mercedesbenskey.storageutils.LocalStorage;
import com.evlavo.mercedesbenskey.networkutils.ServiceUrlManager;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.Backend;

/**
 * On a phone without a secure screen lock the pad asks for one, and both its Settings button and
 * the menu's device-authentication item open the app's settings page.
 */
public class DeviceSecurityTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Backend backend = new Backend();

    @Before
    public void firebaseAndBackend() throws Exception {
        FirebaseApp.initializeApp(app); // what FirebaseInitProvider does on a device
        backend.start();
    }

    @After
    public void stop() throws Exception {
        backend.stop();
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void withoutScreenLockThePadSendsTheUserToTheSettingsPage() {
        CarData car = new CarData("1234567");
        car.setUserType(CarData.USER_TYPE_OWNER);
        car.setStarlinkMac("AA:BB:CC:DD:EE:01");
        car.setStarlinkSerial(170001);
        LocalStorage.getInstace(app).saveCar(car, true);
        LocalStorage.getInstace(app).setState(LocalStorage.STATE_READY);
        ServiceUrlManager.getInstance(app).initialize(null);  // as activation left it
        waitFor(() -> ServiceUrlManager.getInstance(app).isInitialized());
        CodePadActivity pad = Robolectric.buildActivity(CodePadActivity.class).setup().get();
        shadowOf(pad).clearNextStartedActivities();

        AlertDialog ask = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && app.getString(R.string.need_enable_device_auth)
                    .equals(shadowOf((AlertDialog) d).getMessage().toString())) ask = (AlertDialog) d;
        }
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSettingsPage(shadowOf(pad).getNextStartedActivity());

        pad.findViewById(R.id.code_pad_menu_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener()
                .onMenuItemClick(menu.getMenu().findItem(R.id.menu_item_fingerprint_toggle));
        assertSettingsPage(shadowOf(pad).getNextStartedActivity());
    }

    private void assertSettingsPage(Intent intent) {
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.getAction());
        assertEquals("package:" + app.getPackageName(), intent.getData().toString());
    }
}
