/*
 * Hands RemoteMessages to MyFirebaseMessagingService.onMessageReceived as FCM would and checks the
 * effects. The armed and disarmed phrases set LocalStorage's lock flag, broadcast an
 * APPWIDGET_UPDATE to MbkWidgetProvider and post notification 114 with the message's title. A
 * message carrying the silent key changes nothing and posts nothing. The static push helper is
 * shared with ChangeCodePushTest.
 */
package com.evlavo.mercedesbenskey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Looper;

import com.evlavo.mercedesbenskey.codeUtils.CodeUtils;
import com.evlavo.mercedesbenskey.constants.Constants;
import com.evlavo.mercedesbenskey.services.MyFirebaseMessagingService;
import com.evlavo.mercedesbenskey.storageutils.LocalStorage;
import com.evlavo.mercedesbenskey.widget.MbkWidgetProvider;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Lock-state push messages, handed to the messaging service as FCM would. */
public class PushMessageTest extends AppTestBase {

    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Builds a message with the title "Mercedes" and the given text, adding the silent key only
     * when it is not null. A new service instance handles each call, and idling the main looper
     * makes posted work finish before push returns.
     */
    static void push(String message, String silent) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("push@fcm.googleapis.com")
                .addData("title", "Mercedes").addData("message", message);
        if (silent != null) builder.addData("silent", silent);
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(builder.build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long widgetUpdates() {
        // Counts only update broadcasts aimed at MbkWidgetProvider. Broadcasts build up over a
        // test, so the second push brings the count to 2.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())
                        && MbkWidgetProvider.class.getName().equals(i.getComponent().getClassName()))
                .count();
    }

    @Test
    public void lockStateMessagesSetTheLockAndRefreshTheWidget() {
        LocalStorage storage = LocalStorage.getInstace(app);
        // The disarm phrase follows other text, so a message that merely contains it still
        // unlocks.
        push("הרכב נוטרל. " + Constants.SYSTEM_IS_DISARM_PUSH, null);
        assertFalse(storage.getIsVehicleLocked());
        assertEquals(1, widgetUpdates());
        assertEquals("Mercedes", shadowOf(shadowOf(notifications).getNotification(114)).getContentTitle());

        push(Constants.SYSTEM_IS_ARM_PUSH, null);
        assertTrue(storage.getIsVehicleLocked());
        assertEquals(2, widgetUpdates());
    }

    @Test
    public void silentMessageChangesAndShowsNothing() {
        LocalStorage.getInstace(app).setVehicleLocked(true);
        // With the vehicle locked, the silent disarm leaves it locked, posts no notification and
        // sends no broadcast.
        push(Constants.SYSTEM_IS_DISARM_PUSH, "TRUE");
        assertTrue(LocalStorage.getInstace(app).getIsVehicleLocked());
        assertEquals(0, notifications.getActiveNotifications().length);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    /** The armed phrase holds the Hebrew change-code success marker; it must not become a PIN. */
    @Test
    public void lockStateMessageLeavesPendingCodeChangeAlone() {
        // Both the kept code 1234 and the single pending entry must come through both lock-state
        // pushes unchanged.
        CodeUtils.saveMBKeyCodeToPrefs(app, "1234", "12-345-67");
        ChangeCodePushTest.pending("12-345-67", System.currentTimeMillis());
        push(Constants.SYSTEM_IS_ARM_PUSH, null);
        push(Constants.SYSTEM_IS_DISARM_PUSH, null);
        assertEquals("1234", CodeUtils.getMBKeyCodeFromPrefs(app, "12-345-67"));
        assertEquals(1, CodeUtils.getWaitForChangePushAsArray(app).size());
    }
}
