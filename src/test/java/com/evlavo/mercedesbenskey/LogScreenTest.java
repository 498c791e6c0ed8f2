package com.evlavo.mercedesbenskey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.evlavo.mercedesbenskey.storageutils.CarData;
import com.evlavo.mercedesbenskey.storageutils.LocalStorage;
import com.evlavo.mercedesbenskey.networkutils.ServiceUrlManager;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import standin.Backend;

/**
 * Five quick taps on the pad's logo open the log screen, which lists, exports and deletes the
 * app's log lines.
 */
public class LogScreenTest extends AppTestBase {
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
    public void fiveTapsOnTheLogoOpenTheLogsWhichExportAndDelete() throws Exception {
        CarData car = new CarData("1234567");
        car.setUserType(CarData.USER_TYPE_OWNER);
        car.setStarlinkMac("AA:BB:CC:DD:EE:01");
        car.setStarlinkSerial(170001);
        LocalStorage.getInstace(app).saveCar(car, true);
        LocalStorage.getInstace(app).setState(LocalStorage.STATE_READY);
        ServiceUrlManager.getInstance(app).initialize(null);  // as activation left it
        waitFor(() -> ServiceUrlManager.getInstance(app).isInitialized());
        CodePadActivity pad = Robolectric.buildActivity(CodePadActivity.class).setup().get();
        ArrayList<View> logo = new ArrayList<>();
        pad.findViewById(R.id.top_bar_codepad_element).findViewsWithText(logo,
                app.getString(R.string.app_name), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

        for (int i = 0; i < 4; i++) logo.get(0).performClick();
        assertNull(shadowOf(pad).getNextStartedActivity());
        logo.get(0).performClick();
        Intent open = shadowOf(pad).getNextStartedActivity();
        assertEquals(LogActivity.class.getName(), open.getComponent().getClassName());

        MyApp.addLog("test", "say \"hi\"");
        int lines = MyApp.logList.size();
        LogActivity logs = Robolectric.buildActivity(LogActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = logs.findViewById(R.id.listLogs);
        assertEquals(lines, list.getAdapter().getItemCount());
        assertEquals(MyApp.logList.get(0),
                ((TextView) list.getLayoutManager().findViewByPosition(0)).getText().toString());

        button(logs, R.string.logs_export).performClick();
        Intent send = shadowOf(logs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("sgerot4.provider", file.getAuthority());
        // the provider serves the app's cache folder under "cache" (xml/file_paths)
        assertEquals("cache", file.getPathSegments().get(0));
        String csv = new String(Files.readAllBytes(
                new File(app.getCacheDir(), file.getLastPathSegment()).toPath()), StandardCharsets.UTF_8);
        assertEquals(lines + 1, csv.split("\n").length);
        assertTrue(csv, csv.endsWith(",\"say \"\"hi\"\"\"\n"));

        button(logs, R.string.logs_delete).performClick();
        assertEquals(0, ((RecyclerView) logs.findViewById(R.id.listLogs)).getAdapter().getItemCount());
    }

    private static View button(LogActivity logs, int text) {
        ArrayList<View> found = new ArrayList<>();
        logs.getWindow().getDecorView().findViewsWithText(found, logs.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }
}
