/*
 * Exercises CarsDriversListActivity, opened from the pad's menu or on its own, against the
 * backend's driver lists. The rows are the kept cars, each owned car followed by its drivers; cars
 * can be renamed and deleted, and drivers deleted. Helpers read the ListView through its adapter,
 * building each row with getView, so nothing depends on layout. backToPad hands the list's result
 * code to the pad by hand. Waits poll the adapter count or the progress view because downloads
 * finish off the main thread, and tap is shared with BeaconTest.
 */
package com.evlavo.mercedesbenskey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evlavo.mercedesbenskey.codeUtils.CodeUtils;
import com.evlavo.mercedesbenskey.storageutils.CarData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class CarsDriversListTest extends CarsTestBase {

    /**
     * One car owned by PHONE and one driven for OTHER_OWNER.
     */
    private static final String OWNED = "1234567";
    private static final String DRIVEN = "7654321";

    @Test
    public void listsOwnersCarWithItsDriversRenamesAndDeletesADriver() {
        keepCar(OWNED, 101, true, PIN);
        // Two drivers of the owned car; keepCar adds no driver for an owned car.
        backend.addDriver(OWNED, "0501111111", "Noa", "Cohen");
        backend.addDriver(OWNED, "0502222222", "Avi", "Levi");
        keepCar(DRIVEN, 202, false, PIN);
        storage.setCurrentCarPlate(OWNED);
        ActivityController<CodePadActivity> pad = startPad();
        CarsDriversListActivity list = openList(pad);
        ListView rows = list.findViewById(R.id.cars_drivers_list_view);
        waitFor(() -> rows.getAdapter().getCount() == 4);
        // The driven car comes first, then the owned car followed by its drivers in the order they
        // were added.
        assertEquals(List.of(DRIVEN, OWNED, "Noa Cohen", "Avi Levi"), names(rows));

        // Row 1 is the owned car; the text typed here becomes its shown name.
        tap(rows, 1, R.id.cars_drivers_list_item_edit_button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.input_dialog_edit_text)).setText("Family car");
        confirm(dialog);
        backend.removeDriver(OWNED, "0502222222"); // meanwhile gone: the stand-in confirms no delete
        // Row 3 is Avi Levi, already gone on the backend, so after the progress view hides all
        // four rows must remain.
        tap(rows, 3, R.id.cars_drivers_list_item_delete_button);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        View progress = list.findViewById(R.id.cars_drivers_load_progress);
        waitFor(() -> progress.getVisibility() == View.INVISIBLE);
        assertEquals(4, rows.getAdapter().getCount());
        // Row 2 is Noa Cohen; this delete succeeds, leaving the car no drivers on the backend.
        tap(rows, 2, R.id.cars_drivers_list_item_delete_button);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        waitFor(() -> rows.getAdapter().getCount() == 3);
        assertEquals(List.of(DRIVEN, "Family car", "Avi Levi"), names(rows));
        assertTrue(backend.drivers(OWNED).isEmpty());

        // Going back carries the rename to the pad, whose plate text now shows the friendly name.
        list.onBackPressed();
        backToPad(pad, list);
        assertEquals("Family car", ((TextView) pad.get().findViewById(R.id.code_pad_plate_text)).getText().toString());
    }

    @Test
    public void deletingCarsDropsTheirPinsAndTheLastSendsThePadToActivation() {
        keepCar(OWNED, 101, true, PIN);
        keepCar(DRIVEN, 202, false, PIN);
        ActivityController<CodePadActivity> pad = startPad();
        CarsDriversListActivity list = openList(pad);
        ListView rows = list.findViewById(R.id.cars_drivers_list_view);
        waitFor(() -> rows.getAdapter().getCount() == 2);

        // Row 0 is the driven car: it and its PIN go at once, while the list stays open with the
        // owned car.
        tap(rows, 0, R.id.cars_drivers_list_item_delete_button);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(storage.loadCar(DRIVEN));
        assertTrue(CodeUtils.getMBKeyCodeFromPrefs(app, DRIVEN).isEmpty());
        assertFalse(list.isFinishing());
        waitFor(() -> rows.getAdapter().getCount() == 1);

        // Deleting the last car drops its PIN and sets the state to -1. Given the list's result,
        // the pad then starts activation flagged first_car and finishes.
        tap(rows, 0, R.id.cars_drivers_list_item_delete_button);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(CodeUtils.getMBKeyCodeFromPrefs(app, OWNED).isEmpty());
        assertEquals(-1, storage.getState());
        backToPad(pad, list);
        Intent next = shadowOf(pad.get()).getNextStartedActivity();
        assertEquals(ActivationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("first_car", false));
        assertTrue(pad.get().isFinishing());
    }

    @Test
    public void aFailedDriversDownloadShowsTheServerError() throws Exception {
        keepCar(OWNED, 101, true, PIN);
        // The backend is unreachable, so the drivers download fails; the progress view must still
        // hide, and a server-error toast shows.
        backend.setReachable(false);
        CarsDriversListActivity list = Robolectric.buildActivity(CarsDriversListActivity.class).setup().get();
        View progress = list.findViewById(R.id.cars_drivers_load_progress);
        waitFor(() -> progress.getVisibility() == View.INVISIBLE);
        assertEquals(app.getString(R.string.network_error_server_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownersCarsAreListedAlsoWhenTheirDriversDownloadFails() throws Exception {
        keepCar(OWNED, 101, true, PIN);
        // Both cars are owned, so each needs a drivers download, and with every download failing
        // the cars must still be listed.
        keepCar("7654321", 202, true, PIN);
        backend.setReachable(false);
        CarsDriversListActivity list = Robolectric.buildActivity(CarsDriversListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.cars_drivers_list_view);
        waitFor(() -> rows.getAdapter().getCount() == 2);
        assertEquals(List.of("7654321", OWNED), names(rows));
    }

    @Test
    public void theListResumedWhileADriversDownloadIsPendingShowsEachCarOnce() {
        keepCar(OWNED, 101, true, PIN);
        backend.addDriver(OWNED, "0501111111", "Noa", "Cohen");
        keepCar("7654321", 202, true, PIN);
        backend.addDriver("7654321", "0502222222", "Avi", "Levi");
        // The pause and the second resume happen before any drivers arrive; reloading on resume
        // must not add any car twice.
        ActivityController<CarsDriversListActivity> controller = Robolectric.buildActivity(CarsDriversListActivity.class);
        controller.create().start().resume().pause().resume(); // before the first car's drivers have come
        ListView rows = controller.get().findViewById(R.id.cars_drivers_list_view);
        waitFor(() -> names(rows).contains("Noa Cohen"));
        // Each owned car is followed only by its own driver, and nothing appears twice.
        assertEquals(List.of("7654321", "Avi Levi", OWNED, "Noa Cohen"), names(rows));
    }

    @Test
    public void aRowReusedForARenamedCarShowsItsNumber() {
        keepCar(OWNED, 101, true, PIN);
        CarData named = keepCar(DRIVEN, 202, false, PIN);
        // Only the driven car has a friendly name.
        named.setFriendlyName("Work van");
        storage.saveCar(named, false);
        CarsDriversListActivity list = Robolectric.buildActivity(CarsDriversListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.cars_drivers_list_view);
        waitFor(() -> rows.getAdapter().getCount() == 2);
        // The owned car's row shows its plate as the name, so the number line is hidden.
        View row = rows.getAdapter().getView(names(rows).indexOf(OWNED), null, rows);
        assertEquals(View.GONE, row.findViewById(R.id.cars_drivers_list_item_number_line).getVisibility());
        // Passing that row as convertView makes the adapter reuse it for the renamed car, which
        // must show the number line again with its plate.
        row = rows.getAdapter().getView(names(rows).indexOf("Work van"), row, rows);
        TextView number = row.findViewById(R.id.cars_drivers_list_item_number_line);
        assertEquals(View.VISIBLE, number.getVisibility());
        assertEquals(DRIVEN, number.getText().toString());
    }

    /** The pad's menu item "driver management", and the screen it starts. */
    static CarsDriversListActivity openList(ActivityController<CodePadActivity> pad) {
        tapMenu(pad.get(), R.id.menu_item_driver_management);
        // The pad starts the list for a result; that same intent is used to build the list.
        Intent intent = shadowOf(pad.get()).getNextStartedActivityForResult().intent;
        // The pad is paused as it would be while the list is in front.
        pad.pause();
        return Robolectric.buildActivity(CarsDriversListActivity.class, intent).setup().get();
    }

    /** The list has finished: its result reaches the pad, which comes back to the front. */
    private static void backToPad(ActivityController<CodePadActivity> pad, Activity list) {
        assertTrue(list.isFinishing());
        // Hands the list's result code to the pad; the pad is resumed only if handling that result
        // did not make it finish.
        shadowOf(pad.get()).receiveResult(new Intent(pad.get(), CarsDriversListActivity.class),
                shadowOf(list).getResultCode(), null);
        if (!pad.get().isFinishing()) pad.resume();
    }

    /** Taps OK; the dialog hands the tap on through the main looper. */
    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
    }

    /** Taps a button of the row the list shows at this position. */
    static void tap(ListView rows, int position, int buttonId) {
        // Builds a fresh row for the position and clicks its button, which runs the adapter's own
        // handler.
        rows.getAdapter().getView(position, null, rows).findViewById(buttonId).performClick();
    }

    static List<String> names(ListView rows) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, and the names come out in adapter order.
            View row = rows.getAdapter().getView(i, null, rows);
            names.add(((TextView) row.findViewById(R.id.cars_drivers_list_item_name_line)).getText().toString());
        }
        return names;
    }
}
