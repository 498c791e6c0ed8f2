/*
 * Checks what a change-code result push does to the plates waiting for one, using the push helper
 * shared with PushMessageTest. A success message keeps the code it carries for the newest waiting
 * plate, empties the whole wait list and starts a compose-mail activity. A failure message empties
 * the list and keeps no code. pending seeds the wait list through the same preference-backed map
 * that CodeUtils reads. The success test then fires notification 114's content intent, runs the
 * NotificationActionService it starts, and expects the pad to open and the notification to be
 * gone.
 */
package com.evlavo.mercedesbenskey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.collection.ArrayMap;

import com.evlavo.mercedesbenskey.codeUtils.CodeUtils;
import com.evlavo.mercedesbenskey.deviceutils.DeviceUtils;
import com.evlavo.mercedesbenskey.uiutils.NotificationActionService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The change-code result push: kept PIN, e-mail with the OTA id, and the tapped notification. */
public class ChangeCodePushTest extends AppTestBase {

    private static final String PLATE = "12-345-67";
    /**
     * The notification manager of the app under test; its shadow is read to find notification 114.
     */
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** What the pad records when it sends a change request for the plate. */
    static void pending(String plate, long since) {
        Context context = RuntimeEnvironment.getApplication();
        // Reads the whole map, adds one entry and writes the map back, so plates already waiting
        // stay. The value is the send time in epoch milliseconds as a decimal string; for example,
        // since = 1000 is stored as "1000".
        ArrayMap<String, String> waiting = CodeUtils.getWaitForChangePushAsArray(context);
        waiting.put(plate, Long.toString(since));
        CodeUtils.saveWaitForChangePushAsString(context, waiting);
    }

    /**
     * Registers an activity that answers ACTION_SENDTO with the mailto scheme, so the mail intent
     * resolves to a component and is recorded as started.
     */
    private void installMailApp() {
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        // The activity entry has to exist before an intent filter can be attached to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
    }

    @Test
    public void successKeepsTheNewCodeMailsTheOtaIdAndTheNotificationOpensThePad() throws Exception {
        installMailApp();
        long now = System.currentTimeMillis();
        // The older plate has waited 31 minutes and PLATE only 1 minute. Only PLATE receives 4321,
        // yet both entries leave the wait list.
        pending("11-111-11", now - 31 * 60000);
        pending(PLATE, now - 60000);
        PushMessageTest.push("קוד הנטרול שונה, מעתה ניתן לנטרל עם הקוד 4321", null);

        assertEquals("4321", CodeUtils.getMBKeyCodeFromPrefs(app, PLATE));
        assertEquals("", CodeUtils.getMBKeyCodeFromPrefs(app, "11-111-11"));
        assertTrue(CodeUtils.getWaitForChangePushAsArray(app).isEmpty());
        // getNextStartedActivity removes the intent it returns, so the mail has to be the first
        // activity started by the push.
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        assertEquals("codes@mail.example", mail.getData().getSchemeSpecificPart());
        // The push is handled in a service, and starting an activity from a context that is not an
        // activity needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((mail.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The first argument prints the body in the failure message if either the plate or the
        // device UUID is missing.
        assertTrue(body, body.contains(PLATE) && body.contains(DeviceUtils.getDeviceUUID(app)));

        // Sending the PendingIntent only records a service start. The test builds and runs
        // NotificationActionService from that intent itself, then waits because the pad is started
        // asynchronously.
        shadowOf(notifications).getNotification(114).contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedService();
        Robolectric.buildService(NotificationActionService.class, tap).create().startCommand(0, 1);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(CodePadActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(notifications).getNotification(114));
    }

    @Test
    public void failureClosesThePendingRequestWithoutACode() {
        // With a mail app present, the absent activity start shows that failure sends no mail,
        // rather than that no mail app could be found.
        installMailApp();
        pending(PLATE, System.currentTimeMillis());
        PushMessageTest.push("Main_MBK_SetCodeError", null);
        assertEquals("", CodeUtils.getMBKeyCodeFromPrefs(app, PLATE));
        assertTrue(CodeUtils.getWaitForChangePushAsArray(app).isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutAMailAppTheNewCodeIsStillKept() {
        // With checkActivities(true), startActivity throws when nothing resolves the intent, so
        // the code must survive that and still keep 9876.
        shadowOf(app).checkActivities(true);
        pending(PLATE, System.currentTimeMillis());
        // The second success form: the marker, then a space, then the new code.
        PushMessageTest.push("Main_MBK_SetCodeSuccess 9876", null);
        assertEquals("9876", CodeUtils.getMBKeyCodeFromPrefs(app, PLATE));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
