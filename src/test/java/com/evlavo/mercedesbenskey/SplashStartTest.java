/*
 * Starts SplashScreenActivity, which fetches the service map from the backend and then starts
 * CodePadActivity. On a fresh install (STATE_NO_DATA) the pad goes on to ActivationActivity; once
 * a car is kept and the state is STATE_READY, it stays and shows the plate. One test has the
 * backend offer only some services and checks that the pad still opens and the push URL is still
 * found. Another makes the backend unreachable with no cached map and steps the clock to count
 * three fetch attempts, see a dialog that cannot be cancelled, and close it to finish the splash.
 */
package com.evlavo.mercedesbenskey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.evlavo.mercedesbenskey.networkutils.ServiceUrlManager;
import com.evlavo.mercedesbenskey.storageutils.LocalStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start job: the launcher screen fetches the service map, then opens the next screen. */
public class SplashStartTest extends CarsTestBase {

    @Test
    public void splashOpensActivationOnAFreshInstallAndThePadOnceActivated() throws Exception {
        storage.setState(LocalStorage.STATE_NO_DATA);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The splash opens the pad even with no data; the pad then decides to send the user to
        // activation.
        Intent next = nextScreenOfSplash();
        assertEquals(CodePadActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        CodePadActivity pad = Robolectric.buildActivity(CodePadActivity.class, next).setup().get();
        assertEquals(ActivationActivity.class.getName(),
                shadowOf(pad).getNextStartedActivity().getComponent().getClassName());

        keepCar("12345678", 501, true, PIN);
        storage.setState(LocalStorage.STATE_READY);
        // A second start, now with a car kept and the state ready.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        pad = Robolectric.buildActivity(CodePadActivity.class, nextScreenOfSplash()).setup().get();
        idle(100);
        // The pad starts no further screen and shows the kept plate.
        assertNull(shadowOf(pad).getNextStartedActivity());
        assertEquals("12345678", ((TextView) pad.findViewById(R.id.code_pad_plate_text)).getText().toString());
    }

    /** A later start whose service map lacks a service keeps the complete map of the first. */
    @Test
    public void aServiceMapMissingAServiceLeavesTheKeptMapAndThePadOpens() throws Exception {
        keepCar("12345678", 501, true, PIN);
        backend.setServices("cms", "mobileservice");
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent next = nextScreenOfSplash();
        assertNotNull("the splash opened no screen", next);
        assertEquals(CodePadActivity.class.getName(), next.getComponent().getClassName());
        // The push URL is still there although this map did not offer that service.
        assertNotNull(ServiceUrlManager.getInstance(app).getServiceUrl(ServiceUrlManager.SERVICE_PUSH, ""));
    }

    @Test
    public void withNoBackendTheSplashShowsItsErrorAfterThreeTriesAndCloseFinishesIt() throws Exception {
        // a fresh install: no service map kept from an earlier start
        ServiceUrlManager.getInstance(app).clearCache();
        backend.setReachable(false);
        // Clearing the log makes the attempt count below start from zero.
        MyApp.deleteLogs();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Ninety 100 ms steps advance 9 s of looper time, and the short real sleeps let fetches on
        // other threads finish between steps.
        for (int ms = 0; ms < 9_000; ms += 100) {
            Thread.sleep(5);
            idle(100);
        }
        assertNull("two 5 s waits come before the third try fails", ShadowAlertDialog.getLatestAlertDialog());
        assertNull(nextScreenOfSplash());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(3, MyApp.logList.stream().filter(l -> l.contains("Fetching service map, attempt")).count());
        // The dialog cannot be cancelled, so only its neutral button closes it, and that button
        // finishes the splash.
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(splash.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(100);
        assertTrue(splash.isFinishing());
    }
}
