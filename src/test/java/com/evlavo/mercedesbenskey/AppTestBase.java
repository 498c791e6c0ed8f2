/*
 * Before each test the default Firebase app is set up on the Robolectric application. After each
 * test the Firebase instances are cleared and the static fields of the app's singleton classes are
 * nulled by reflection, so the next test builds them again. Two waits run the main looper while
 * background threads deliver: one on a virtual clock for the splash, and one on real time for any
 * condition.
 */
package com.evlavo.mercedesbenskey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Shared by the Robolectric tests: the app keeps process-wide singletons that a real process
 * would lose between runs, so each test starts from a fresh process state; and network answers
 * arrive from a background pool, so tests wait for them while the main looper runs. Robolectric
 * runs no manifest provider, so the host's FirebaseInitProvider part is played here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Class names under the app's package, without the prefix that resetProcessState adds.
     */
    private static final String[] SINGLETONS = {
            "storageutils.LocalStorage", "networkutils.ServiceUrlManager",
            "BleTalkToStarlink.BLEManager", "bleutils.BleCommunicationManager",
            "bleutils.BleRequestMaker", "uiutils.NotificationHelper", "uiutils.Toast",
            "beaconUtils.BeaconDetector", "MyApp",
    };

    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void initFirebase() {
        FirebaseApp.initializeApp(app);
    }

    @After
    public void resetProcessState() throws Exception {
        FirebaseApp.clearInstancesForTest();
        for (String name : SINGLETONS) {
            for (Field f : Class.forName("com.evlavo.mercedesbenskey." + name).getDeclaredFields()) {
                int m = f.getModifiers();
                // Only static reference fields that can be set: finals can't be assigned and
                // primitives can't hold null, so those keep their values.
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // A static flag of another class, reset by hand because the loop above doesn't cover it.
        com.evlavo.mercedesbenskey.constants.Constants.Settings.IS_CODE_SAVED = false;
    }

    /**
     * Runs the app's clock (20 s at most) until the splash has started a screen, and gives its
     * intent; null if it started none.
     */
    Intent nextScreenOfSplash() throws InterruptedException {
        Intent next = null;
        // 200 steps of 100 ms make up the 20 s of app time; the short real sleep gives the
        // background pool time to answer.
        for (int ms = 0; next == null && ms < 20_000; ms += 100) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Taking the intent also removes it, so a later call sees only newer starts.
            next = shadowOf(app).getNextStartedActivity();
        }
        return next;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // Uses real time, not the looper's clock, because the answers come from real threads.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idles first, so a condition already met after queued work passes without a sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
