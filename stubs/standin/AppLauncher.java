/*
 * The README's start command (not part of the app): plays the host's part of starting the app
 * under Robolectric, with the backend stand-in running. It launches the launcher activity
 * (SplashScreenActivity), starts each screen the app asks for as Android would, and prints the
 * screen it reached and its visible texts. Run: mvn -q test -Dtest=AppLauncher
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlavo.mercedesbenskey.SplashScreenActivity;
import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Backend backend = new Backend().start();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric runs no manifest provider: FirebaseInitProvider's part
        FirebaseApp.initializeApp(app);
        Activity screen = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // 30 s of the app's time: long enough for the splash's three tries
        for (int ms = 0; ms < 30_000; ms += 100) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // Only intents that name a component are started, one per 100 ms step. Android
                // would also resolve implicit intents and honour launch flags. Here the previous
                // screen is not paused, stopped or finished when the next one is built, whereas
                // Android moves it through pause and stop.
                screen = Robolectric.buildActivity(cls, next).setup().get();
            }
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (finishing)" : ""));
        printTexts(screen.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        backend.stop();
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0) text = ((TextView) view).getHint();
            if (text != null && text.length() > 0) System.out.println("  " + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
