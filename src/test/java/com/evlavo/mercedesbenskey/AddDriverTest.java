/*
 * Checks the add-driver path from the cars list: a kept PIN is needed before the form opens, and
 * the form sends the new driver to the backend. The backend's answer shows as a toast, while its
 * driver and SMS records show what was stored and sent. Each test keeps cars with keepCar, opens
 * the activation activity with the list's extras, fills the three fields and taps send.
 */
package com.evlavo.mercedesbenskey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;

public class AddDriverTest extends CarsTestBase {

    private static final String PLATE = "1234567";

    @Test
    public void ownerAddsADriverToACarNotOnThePadWhoGetsAnSmsNamingIt() {
        // PLATE is kept with PIN but is not the car current on the pad, so the row tapped is not
        // the pad's car.
        CarsDriversListActivity list = tapAddDriver(PIN);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(ActivationActivity.class.getName(), intent.getComponent().getClassName());

        Activity form = openForm(intent);
        send(form, "0503333333", "Noa", "Cohen");
        // One SMS at the backend marks the request as handled.
        waitFor(() -> backend.smsMessages().size() == 1);
        assertEquals(app.getString(R.string.add_driver_success), ShadowToast.getTextOfLatestToast());
        Backend.Driver added = backend.drivers(PLATE).get(0);
        assertEquals("0503333333 Noa Cohen", added.phone + " " + added.firstName + " " + added.lastName);
        Backend.Sms sms = backend.smsMessages().get(0);
        assertEquals("0503333333", sms.phone);
        // The SMS is the resource text filled in with the first name, the last name and the plate.
        assertEquals(app.getString(R.string.sms_txt_added_driver, "Noa", "Cohen", PLATE), sms.text);
    }

    @Test
    public void addingADriverNeedsAKeptPin() {
        // Kept with a null PIN: the list starts nothing and asks for an unlock first.
        CarsDriversListActivity list = tapAddDriver(null);
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals(app.getString(R.string.unlock_first_to_add_driver), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shortPhoneExistingDriverAndNonOwnerAreRefused() {
        keepCar(PLATE, 101, true, PIN);
        backend.addDriver(PLATE, "0503333333", "Noa", "Cohen");
        Activity form = openForm(formIntent(PLATE));
        // Eight digits, refused by the form with a fixed message text before any request is made.
        send(form, "05033333", "Avi", "Levi");
        assertEquals("נא הזן מספר טלפון חוקי.", ShadowToast.getTextOfLatestToast());
        // A valid phone that is already a driver of PLATE; this refusal also closes the form.
        send(form, "0503333333", "Avi", "Levi");
        waitFor(form::isFinishing);
        assertEquals(app.getString(R.string.add_driver_exist_answer), ShadowToast.getTextOfLatestToast());

        // Kept with false as the third argument; this is the car the backend refuses as
        // unauthorized.
        keepCar("7654321", 202, false, PIN);
        send(openForm(formIntent("7654321")), "0504444444", "Avi", "Levi");
        waitFor(() -> app.getString(R.string.add_driver_unauthorized_answer).equals(ShadowToast.getTextOfLatestToast()));
        // One driver for each car and no SMS afterwards, so none of the refusals added anyone.
        assertEquals(1, backend.drivers(PLATE).size());
        assertEquals(1, backend.drivers("7654321").size());
        assertTrue(backend.smsMessages().isEmpty());
    }

    @Test
    public void theFormOpenedWithoutAPlateSendsNothing() {
        keepCar(PLATE, 101, true, PIN);
        // An empty plate extra gets the error answer, and PLATE gains no driver.
        Activity form = openForm(formIntent(""));
        send(form, "0503333333", "Noa", "Cohen");
        assertEquals(app.getString(R.string.add_driver_error_answer), ShadowToast.getTextOfLatestToast());
        assertTrue(backend.drivers(PLATE).isEmpty());
    }

    /**
     * The owner's car kept with keptPin, and another of his cars made current on the pad; "add
     * driver" tapped on the first car's row of the cars list.
     */
    private CarsDriversListActivity tapAddDriver(String keptPin) {
        keepCar(PLATE, 101, true, keptPin);
        keepCar("7654321", 202, true, PIN);
        CarsDriversListActivity list = Robolectric.buildActivity(CarsDriversListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.cars_drivers_list_view);
        // Waits until both kept cars are listed.
        waitFor(() -> rows.getAdapter().getCount() == 2);
        // The row is found by its plate's position in the list's names, not assumed from the
        // order.
        CarsDriversListTest.tap(rows, CarsDriversListTest.names(rows).indexOf(PLATE), R.id.cars_drivers_list_item_add_driver);
        return list;
    }

    /** What the cars list starts for "add driver". */
    private Intent formIntent(String plate) {
        // Extras 101 to 103 as the list sets them; only the first one carries the plate here.
        return new Intent(app, ActivationActivity.class).putExtra("101", plate).putExtra("102", "").putExtra("103", "");
    }

    private static Activity openForm(Intent intent) {
        Activity form = Robolectric.buildActivity(ActivationActivity.class, intent).setup().get();
        // Waits until the form's send button exists before filling the form.
        waitFor(() -> form.findViewById(R.id.send_driver_form_button_new) != null);
        return form;
    }

    private static void send(Activity form, String phone, String first, String last) {
        ((EditText) form.findViewById(R.id.driver_first_name_entry_field_new)).setText(first);
        ((EditText) form.findViewById(R.id.driver_last_name_entry_field_new)).setText(last);
        ((EditText) form.findViewById(R.id.driver_phone_fixed_field_new)).setText(phone);
        // Send must be enabled once all three fields are filled.
        assertTrue(form.findViewById(R.id.send_driver_form_button_new).isEnabled());
        form.findViewById(R.id.send_driver_form_button_new).performClick();
        // Work posted by the click gets time to run, since callers check the toast right after.
        idle(500);
    }
}
