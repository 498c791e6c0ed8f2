/*
 * Opens LogActivity the way a user does, with five taps on the app name in the pad's top bar. It
 * then checks that the screen lists MyApp.logList line for line, exports the lines as a CSV file
 * shared through a file provider, and deletes them. The first test stops work that would add
 * lines, so the count taken before the screen opens still holds. The second test toggles analytics
 * through the button with id btnFakePush and checks Countly's initialized state and the button
 * label.
 */
package com.evlavo.mercedesbenskey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ly.count.android.sdk.Countly;

/**
 * Five quick taps on the pad's logo open the log screen, which lists, exports and deletes the
 * app's log lines, and turns the analytics off and on.
 */
public class LogScreenTest extends CarsTestBase {

    @Test
    public void fiveTapsOnTheLogoOpenTheLogsWhichExportAndDelete() throws Exception {
        keepCar("1234567", 1, true, null);
        CodePadActivity pad = startPad().get();
        stopApprovalChecks(); // its answer would add log lines meanwhile
        // Waiting for this line keeps it from arriving after the lines are counted.
        waitFor(() -> MyApp.logList.stream().anyMatch(l -> l.contains("Service map refreshed"))); // and the pad's refresh
        View logo = viewWithText(pad.findViewById(R.id.top_bar_codepad_element), R.string.app_name);

        // Four taps start nothing; only the fifth opens the log screen.
        for (int i = 0; i < 4; i++) logo.performClick();
        assertNull(shadowOf(pad).getNextStartedActivity());
        logo.performClick();
        Intent open = shadowOf(pad).getNextStartedActivity();
        assertEquals(LogActivity.class.getName(), open.getComponent().getClassName());

        MyApp.addLog("test", "say \"hi\"");
        // The count includes the line just added, which is the last one in the log.
        int lines = MyApp.logList.size();
        LogActivity logs = Robolectric.buildActivity(LogActivity.class, open).setup().get();
        idle(0);
        RecyclerView list = logs.findViewById(R.id.listLogs);
        assertEquals(lines, list.getAdapter().getItemCount());
        assertEquals(MyApp.logList.get(0),
                ((TextView) list.getLayoutManager().findViewByPosition(0)).getText().toString());

        viewWithText(logs.getWindow().getDecorView(), R.string.logs_export).performClick();
        // Export starts a chooser, and the send intent sits in its EXTRA_INTENT.
        Intent send = shadowOf(logs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("sgerot4.provider", file.getAuthority());
        // the provider serves the app's cache folder under "cache" (xml/file_paths)
        assertEquals("cache", file.getPathSegments().get(0));
        // The file name is the URI's last segment, and the file is read back from the app's cache
        // folder.
        String csv = new String(Files.readAllBytes(
                new File(app.getCacheDir(), file.getLastPathSegment()).toPath()), StandardCharsets.UTF_8);
        // The file has one line more than the log holds.
        assertEquals(lines + 1, csv.split("\n").length);
        // The quotes inside the message are doubled and the field is wrapped in quotes: say "hi"
        // becomes "say ""hi""", written last and followed by a newline.
        assertTrue(csv, csv.endsWith(",\"say \"\"hi\"\"\"\n"));

        viewWithText(logs.getWindow().getDecorView(), R.string.logs_delete).performClick();
        assertEquals(0, ((RecyclerView) logs.findViewById(R.id.listLogs)).getAdapter().getItemCount());
    }

    @Test
    public void theThirdButtonTurnsTheAnalyticsOffAndOnAgain() {
        keepCar("1234567", 1, true, null);
        startPad();
        LogActivity logs = Robolectric.buildActivity(LogActivity.class).setup().get();
        Button toggle = logs.findViewById(R.id.btnFakePush);
        assertEquals("Turn off", toggle.getText().toString());
        toggle.performClick();
        assertFalse(Countly.sharedInstance().isInitialized());
        assertEquals("Turn on", toggle.getText().toString());
        toggle.performClick();
        assertTrue(Countly.sharedInstance().isInitialized());
        assertEquals("Turn off", toggle.getText().toString());
    }
}
