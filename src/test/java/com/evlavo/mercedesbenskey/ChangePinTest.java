/*
 * Drives the pad's change-PIN screen key by key: the old PIN, then the new PIN, then the new PIN
 * again. The request then goes to the backend, and the plate joins the change-push wait list. Keys
 * are found by their digit tag inside change_code_fragment_container. type presses only enabled
 * keys, so a key the pad has disabled fails the test at once instead of being skipped. The cases
 * are a successful change, the trivial-code key lock, a mismatch restart, an old PIN rejected by
 * the backend, and a user who is not the owner.
 */
package com.evlavo.mercedesbenskey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.evlavo.mercedesbenskey.codeUtils.CodeUtils;

import org.junit.Test;

public class ChangePinTest extends CarsTestBase {

    private static final String PLATE = "1234567";

    @Test
    public void ownerChangesPinAndThePlateWaitsForThePush() {
        // The third argument is true here and false in driverIsNotAllowed, and that flag decides
        // whether the user may change the PIN.
        keepCar(PLATE, 101, true, PIN);
        Activity pad = openChangePin();
        // Twelve key presses: the kept PIN, then 2413 twice. Each press is followed by idle(250)
        // so the pad can move between steps.
        type(pad, PIN + "2413" + "2413");
        idle(1000);
        waitFor(() -> dialogIs(R.string.change_pin_code_send_success_ttl, R.string.change_pin_code_send_success_body));
        assertEquals("2413", backend.car(PLATE).pin);
        assertTrue(CodeUtils.getWaitForChangePushAsArray(app).containsKey(PLATE));
        // After success the change screen closes.
        assertEquals(View.GONE, pad.findViewById(R.id.change_code_fragment_container).getVisibility());
    }

    @Test
    public void afterThreeDigitsTheKeyFinishingATrivialCodeIsDisabled() {
        keepCar(PLATE, 101, true, PIN);
        Activity pad = openChangePin();
        // The first four digits are the old code, and none of its keys is disabled, even for a run
        // like 3333.
        type(pad, "333");
        assertEquals("", disabledKeys(pad)); // the old code is not checked
        // The fourth digit completes the old code, so the rows below type the new code.
        type(pad, "3");
        // Each row holds three digits of the new code and the keys then disabled. 333 disables 3,
        // since 3333 repeats. 234 disables 5, since 2345 ascends. 432 disables 1, since 4321
        // descends. 345 and 321 disable nothing, because 6 and 0 are not keys, and 241 is no run.
        String[][] cases = {{"333", "3"}, {"234", "5"}, {"432", "1"}, {"345", ""}, {"321", ""}, {"241", ""}};
        for (String[] c : cases) {
            type(pad, c[0]);
            assertEquals(c[0], c[1], disabledKeys(pad));
            // The clear key empties the entry, so each row starts from zero digits, and the next
            // assertion shows every key enabled again.
            key(pad, null).performClick();
            assertEquals("", disabledKeys(pad));
        }
    }

    @Test
    public void mismatchShowsItsDialogAndStartsOver() {
        keepCar(PLATE, 101, true, PIN);
        Activity pad = openChangePin();
        // The repeat 2415 differs from 2413. The pad shows the mismatch dialog and goes back to
        // asking for the old PIN, and the next four digits move it on to the new PIN.
        type(pad, PIN + "2413" + "2415");
        assertTrue(dialogIs(R.string.change_pin_code_ttl, R.string.change_pin_code_not_match));
        assertEquals(pad.getString(R.string.old_pin_code), instructions(pad));
        type(pad, PIN);
        assertEquals(pad.getString(R.string.new_pin_code), instructions(pad));
    }

    @Test
    public void wrongOldPinGetsWrongCredentials() {
        keepCar(PLATE, 101, true, PIN);
        Activity pad = openChangePin();
        // 5555 is not the kept PIN. The pad sends it anyway, and the backend's refusal leaves the
        // stored PIN unchanged.
        type(pad, "5555" + "2413" + "2413");
        idle(1000);
        waitFor(() -> dialogIs(R.string.wrong_pin_code_credential_ttl, R.string.wrong_pin_code_credential_body));
        assertEquals(PIN, backend.car(PLATE).pin);
    }

    @Test
    public void driverIsNotAllowed() {
        keepCar(PLATE, 101, false, PIN);
        // The user is refused before the change screen opens, so its container stays hidden.
        Activity pad = startPad().get();
        tapMenu(pad, R.id.menu_item_change_pin_code);
        assertTrue(dialogIs(R.string.attention_title, R.string.change_code_not_allowed_body));
        assertEquals(View.GONE, pad.findViewById(R.id.change_code_fragment_container).getVisibility());
    }

    /**
     * Opens the change-PIN screen from the menu and checks that it first asks for the old PIN.
     */
    private static Activity openChangePin() {
        Activity pad = startPad().get();
        tapMenu(pad, R.id.menu_item_change_pin_code);
        assertEquals(pad.getString(R.string.old_pin_code), instructions(pad));
        return pad;
    }

    /** The key of the change-PIN pad with this digit, null: the clear key. */
    private static View key(Activity pad, String digit) {
        View container = pad.findViewById(R.id.change_code_fragment_container);
        return digit != null ? container.findViewWithTag(digit) : container.findViewById(R.id.code_digit_asterisk_btn_new);
    }

    /** Presses the keys as a user can: only enabled ones. */
    private static void type(Activity pad, String digits) {
        for (char c : digits.toCharArray()) {
            View key = key(pad, String.valueOf(c));
            assertTrue("key " + c + " disabled", key.isEnabled());
            key.performClick();
            idle(250);
        }
    }

    /**
     * Lists the disabled keys among 1 to 5 in ascending order. For example, it gives "5" when only
     * 5 is off and "" when all are enabled.
     */
    private static String disabledKeys(Activity pad) {
        StringBuilder disabled = new StringBuilder();
        for (char c = '1'; c <= '5'; c++) {
            if (!key(pad, String.valueOf(c)).isEnabled()) disabled.append(c);
        }
        return disabled.toString();
    }

    private static String instructions(Activity pad) {
        return ((TextView) pad.findViewById(R.id.change_code_ins_text)).getText().toString();
    }

    /**
     * Joins the title and message with "|" to match the form that latestDialogText returns.
     */
    private boolean dialogIs(int title, int message) {
        return (app.getString(title) + "|" + app.getString(message)).equals(latestDialogText());
    }
}
