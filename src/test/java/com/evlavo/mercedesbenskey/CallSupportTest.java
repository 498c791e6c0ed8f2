package com.evlavo.mercedesbenskey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.evlavo.mercedesbenskey.storageutils.CarData;
import com.evlavo.mercedesbenskey.storageutils.LocalStorage;
import com.evlavo.mercedesbenskey.networkutils.ServiceUrlManager;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

import standin.Backend;

/**
 * The call button of the pad, activation, cars list and beacon screens: without CALL_PHONE it
 * asks for it (request 101) and calls once it is granted.
 */
public class CallSupportTest extends AppTestBase {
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
    public void callButtonsAskForThePhonePermissionThenCall() {
        callFrom(ActivationActivity.class, R.string.support_phone_number);
        CarData car = new CarData("1234567");
        car.setUserType(CarData.USER_TYPE_OWNER);
        car.setStarlinkMac("AA:BB:CC:DD:EE:01");
        car.setStarlinkSerial(170001);
        LocalStorage.getInstace(app).saveCar(car, true);
        LocalStorage.getInstace(app).setState(LocalStorage.STATE_READY);
        ServiceUrlManager.getInstance(app).initialize(null);  // as activation left it
        waitFor(() -> ServiceUrlManager.getInstance(app).isInitialized());
        callFrom(CodePadActivity.class, R.string.service_phone_number);
        callFrom(CarsDriversListActivity.class, R.string.service_phone_number);
        callFrom(ConfigBeaconActivity.class, R.string.service_phone_number);
    }

    private void callFrom(Class<? extends Activity> screen, int number) {
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        shadow.clearNextStartedActivities();
        ArrayList<View> buttons = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(buttons, app.getString(R.string.call_service),
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

        buttons.get(0).performClick();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(screen.getSimpleName(), 101, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, request.requestedPermissions);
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
        for (Intent started; (started = shadow.getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CALL.equals(started.getAction())) calls++;
        }
        return calls;
    }
}
