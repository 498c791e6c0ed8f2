/*
 * Keeps one car and starts the pad, then passes a new token to
 * MyFirebaseMessagingService.onNewToken. It waits until the backend has a registration and the
 * token is saved in settings under CodePadActivity.FIREBASE_TOKEN. The first registration must
 * carry the token, this device's UUID, and the plate as the username.
 */
package com.evlavo.mercedesbenskey;

import static org.junit.Assert.assertEquals;

import com.evlavo.mercedesbenskey.deviceutils.DeviceUtils;
import com.evlavo.mercedesbenskey.handlers.PreferencesHandler;
import com.evlavo.mercedesbenskey.services.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

/** A new FCM token reaches the open code pad, which registers it with the push service. */
public class PushRegistrationTest extends CarsTestBase {
    private static final String PLATE = "12-345-67";

    @Test
    public void newTokenIsRegisteredAndKept() {
        keepCar(PLATE, 101, true, null);
        startPad();

        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("fcm-token-1");
        // Both conditions are polled together because the registration and the saved token may
        // land in either order.
        waitFor(() -> !backend.registrations().isEmpty()
                && "fcm-token-1".equals(PreferencesHandler.getSettings(app).getString(CodePadActivity.FIREBASE_TOKEN, "")));
        Map<String, String> registration = backend.registrations().get(0);
        assertEquals("fcm-token-1", registration.get("token"));
        assertEquals(DeviceUtils.getDeviceUUID(app), registration.get("uuid"));
        assertEquals(PLATE, registration.get("username"));
    }
}
