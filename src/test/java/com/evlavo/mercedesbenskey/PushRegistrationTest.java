package com.evlavo.mercedesbenskey;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.evlavo.mercedesbenskey.deviceutils.DeviceUtils;
import com.evlavo.mercedesbenskey.handlers.PreferencesHandler;
import com.evlavo.mercedesbenskey.networkutils.ServiceUrlManager;
import com.evlavo.mercedesbenskey.services.MyFirebaseMessagingService;
import com.evlavo.mercedesbenskey.storageutils.CarData;
import com.evlavo.mercedesbenskey.storageutils.LocalStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import standin.Backend;

/** A new FCM token reaches the open code pad, which registers it with the push service. */
public class PushRegistrationTest extends AppTestBase {
    private static final String PLATE = "12-345-67";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Backend backend = new Backend();

    @Before
    public void startBackend() throws Exception {
        backend.start();
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
    }

    @Test
    public void newTokenIsRegisteredAndKept() {
        CarData car = new CarData(PLATE);
        car.setUserType(CarData.USER_TYPE_OWNER);
        car.setStarlinkMac("A1:B2:C3:D4:E5:F6");
        car.setStarlinkSerial(70123);
        car.setApproved(true);
        LocalStorage.getInstace(app).saveCar(car, true);
        LocalStorage.getInstace(app).setState(LocalStorage.STATE_READY);
        ServiceUrlManager.getInstance(app).initialize(null);  // as activation left it
        waitFor(() -> ServiceUrlManager.getInstance(app).isInitialized());
        Robolectric.buildActivity(CodePadActivity.class).setup();

        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("fcm-token-1");
        waitFor(() -> !backend.registrations().isEmpty()
                && "fcm-token-1".equals(PreferencesHandler.getSettings(app).getString(CodePadActivity.FIREBASE_TOKEN, "")));
        Map<String, String> registration = backend.registrations().get(0);
        assertEquals("fcm-token-1", registration.get("token"));
        assertEquals(DeviceUtils.getDeviceUUID(app), registration.get("uuid"));
        assertEquals(PLATE, registration.get("username"));
    }
}
