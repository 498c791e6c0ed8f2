package com.evlavo.mercedesbenskey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlavo.mercedesbenskey.codeUtils.CodeUtils;
import com.evlavo.mercedesbenskey.deviceutils.DeviceUtils;
import com.evlavo.mercedesbenskey.storageutils.CarData;
import com.evlavo.mercedesbenskey.storageutils.LocalStorage;
import com.evlavo.mercedesbenskey.widget.MbkWidgetProvider;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;

import standin.CarUnit;

/**
 * The home-screen widget: the current car and its lock state, and a tap that unlocks it.
 */
public class WidgetTest extends AppTestBase {

    @Test
    public void widgetShowsTheCarAndItsTapUnlocksIt() {
        Application app = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(app); // what FirebaseInitProvider does on a device
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        CarData car = new CarData("1234567");
        car.setUserType(CarData.USER_TYPE_OWNER);
        car.setStarlinkMac("AA:BB:CC:DD:EE:08");
        car.setStarlinkSerial(170008);
        car.setApproved(true);
        LocalStorage.getInstace(app).saveCar(car, true);
        LocalStorage.getInstace(app).setState(LocalStorage.STATE_READY);
        CodeUtils.saveMBKeyCodeToPrefs(app, "1234", "1234567");
        CarUnit unit = new CarUnit("AA:BB:CC:DD:EE:08", 170008, "1234", DeviceUtils.getDeviceUUID(app));

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(MbkWidgetProvider.class, R.layout.mbk_widget);
        View widget = widgets.getViewFor(id);
        assertEquals("1234567", ((TextView) widget.findViewById(R.id.widget_plate_text)).getText().toString());
        assertEquals(R.drawable.close_icon, lockIcon(widgets.getViewFor(id)));

        widget.findViewById(R.id.widget_root).performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(CodePadActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("widgetStartup", false));
        Robolectric.buildActivity(CodePadActivity.class, tap).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertFalse(unit.isLocked());
        // the pad's APPWIDGET_UPDATE redrew the widget
        assertEquals(R.drawable.open_icon, lockIcon(widgets.getViewFor(id)));
    }

    @After
    public void clearFirebase() {
        FirebaseApp.clearInstancesForTest();
    }

    private static int lockIcon(View widget) {
        return shadowOf(((ImageView) widget.findViewById(R.id.widget_lock_icon)).getDrawable()).getCreatedFromResId();
    }
}
