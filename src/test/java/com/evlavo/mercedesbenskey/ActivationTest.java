/*
 * Drives ActivationActivity through its real screens under Robolectric. A test backend is started
 * with one registered car, the app is launched from the splash, and helpers type into fields and
 * tap buttons, then run the main looper until the backend's answer shows as a toast, a visible
 * step or a finished activity. The tests check the stored car, the kept PIN and the storage state
 * afterwards, and they count the backend's requests to prove that refusals made on the phone never
 * reach it.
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
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evlavo.mercedesbenskey.codeUtils.CodeUtils;
import com.evlavo.mercedesbenskey.storageutils.CarData;
import com.evlavo.mercedesbenskey.storageutils.LocalStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;

/**
 * Activation as a new user runs it, from the app's start, against the backend stand-in.
 */
public class ActivationTest extends AppTestBase {
    /**
     * PHONE is the registered owner's number; PLATE, PIN, MAC, PLATFORM_ID and SERIAL are what the
     * saved car must carry afterwards.
     */
    private static final String PLATE = "1234567", PHONE = "0541234567", PIN = "4321";
    private static final String MAC = "A1:B2:C3:D4:E5:F6";
    private static final int PLATFORM_ID = 5501, SERIAL = 70123;

    /**
     * JUnit makes a new test instance for each test, so every test has its own backend.
     */
    private final Backend backend = new Backend();
    private ActivationActivity activity;

    @Before
    public void backendWithOneCar() throws Exception {
        // The car is a beacon product, which the first test expects to see as beacon availability
        // in the saved car.
        backend.start().addCar(PLATE, PLATFORM_ID, PHONE, PIN, MAC, SERIAL, Backend.PRODUCT_BEACON);
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
    }

    @Test
    public void firstActivationSavesTheCarAndOpensThePad() throws Exception {
        launchApp();
        activate(PLATE, PIN);

        CarData car = LocalStorage.getInstace(app).loadCar(PLATE);
        assertEquals(PLATFORM_ID, car.getPlatformId());
        assertEquals(MAC, car.getStarlinkMac());
        assertEquals(SERIAL, car.getStarlinkSerial());
        assertTrue(car.getIfBeaconStarlinkAvailable());
        assertEquals(PIN, CodeUtils.getMBKeyCodeFromPrefs(app, PLATE));
        assertEquals(LocalStorage.STATE_READY, LocalStorage.getInstace(app).getState());
        // launchApp already took the starts of the pad and of activation, so the next recorded
        // start is the pad opened when activation ends.
        assertEquals(CodePadActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void stepOneRefusesBadPhoneStoredPlateUnknownPlateAndStrangers() throws Exception {
        // A car already kept under another plate; step one must refuse that plate before asking
        // the backend anything.
        LocalStorage.getInstace(app).saveCar(new CarData("7654321"), false);
        launchApp();
        // The requests seen so far, so the test can show that the two refusals below add none.
        int before = backend.requests().size();
        // Eight digits, which the form refuses with phone_number_illegal.
        typeStepOne(PLATE, "05412345");
        tap(R.id.confirm_eula_button);
        assertToast(R.string.phone_number_illegal);
        // The stored plate with a valid phone, refused without a request.
        typeStepOne("7654321", PHONE);
        tap(R.id.confirm_eula_button);
        assertEquals("a refused form asks nothing", before, backend.requests().size());

        // These two do reach the backend: an unknown plate, and a phone that is not registered for
        // PLATE.
        stepOneAnswered("9999999", PHONE, R.string.error_plate_not_in_service);
        stepOneAnswered(PLATE, "0549999999", R.string.status_phone_unauthorized);
    }

    @Test
    public void wrongSmsCodeAndWrongPinKeepTheirStep() throws Exception {
        launchApp();
        toOtpStep(PLATE);
        // A leading x keeps the real code in the text but makes it wrong.
        type(R.id.activation_otp_entry_field, "x" + backend.lastSmsCode(PHONE));
        tap(R.id.send_otp_code_button);
        // The send button stays disabled while the request runs, so re-enabled means the answer
        // was handled.
        waitFor(() -> view(R.id.send_otp_code_button).isEnabled());
        assertToast(R.string.error_wrong_otp_code);
        assertTrue(isShown(R.id.activation_step_3_include));

        type(R.id.activation_otp_entry_field, backend.lastSmsCode(PHONE));
        tap(R.id.send_otp_code_button);
        waitFor(() -> isShown(R.id.activation_step_4_include));
        type(R.id.registrant_pin_code_entry_field, "0000");
        tap(R.id.send_pin_code_button);
        waitFor(() -> view(R.id.send_pin_code_button).isEnabled());
        assertToast(R.string.error_wrong_pin_code);
        assertTrue(isShown(R.id.activation_step_4_include));
        // A wrong PIN saves no car, and loadAllCars gives null when none are kept.
        assertNull(LocalStorage.getInstace(app).loadAllCars());
    }

    @Test
    public void noNetworkTellsSoAndUnlocksTheForm() throws Exception {
        launchApp();
        // The backend is cut after launch, so the service map has already loaded and only step
        // one's request fails.
        backend.setReachable(false);
        stepOneAnswered(PLATE, PHONE, R.string.network_error_no_network);
    }

    @Test
    public void eulaLinkShowsTheEulaAndApproveTicksTheBox() throws Exception {
        // Set before launch, so the popup can be checked against this exact text.
        backend.setEula("The phone key terms, version 7.");
        launchApp();
        tap(R.id.openEulaPopupTextView);
        waitFor(() -> popup() != null && popup().isShowing());
        View content = popup().getContentView();
        assertEquals("The phone key terms, version 7.", ((TextView) content.findViewById(R.id.eula_text_view)).getText().toString());

        button(content, R.string.eula_agree).performClick();
        assertTrue(((CheckBox) view(R.id.eulaApproveCheckbox)).isChecked());
        assertFalse(popup().isShowing());
    }

    @Test
    public void servicePairsSwitchEnvironment() throws Exception {
        launchApp();
        // This plate and phone pair is answered by loading the service map from the dev host; the
        // test knows it is done when the plate field reads apolloqa.
        type(R.id.licence_plate_entry_field, "8055552");
        type(R.id.registrant_phone_entry_field, "0548055552");
        tap(R.id.confirm_eula_button);
        waitFor(() -> "apolloqa".equals(text(R.id.licence_plate_entry_field)));
        assertTrue(backend.requests().contains("ccdev.service.example/servicemap/v1/list"));

        toOtpStep(PLATE);
        assertTrue("QA requests carry the QA map's prefix", backend.requests().contains("/qa/ituranmobileservice/mobileservice.asmx/MBKactivation"));

        activity.onBackPressed(); // back to step 1
        // Production map requests are counted before the second pair, which must add exactly one.
        int prodMaps = count("cms.service.example/servicemap/v1/list");
        type(R.id.licence_plate_entry_field, "8055554");
        type(R.id.registrant_phone_entry_field, "0548055554");
        tap(R.id.confirm_eula_button);
        waitFor(() -> "production".equals(text(R.id.licence_plate_entry_field)));
        assertEquals(prodMaps + 1, count("cms.service.example/servicemap/v1/list"));
    }

    @Test
    public void resetFromOtpStepAndRelaunchResumingThere() throws Exception {
        launchApp();
        toOtpStep(PLATE);

        // the app is closed and opened again: it resumes at the OTP step
        activity = Robolectric.buildActivity(ActivationActivity.class, new Intent().putExtra("first_car", true)).setup().get();
        // The rebuilt screen opens on the OTP step, so the step reached survives the activity
        // being created again.
        assertTrue(isShown(R.id.activation_step_3_include));
        assertFalse(isShown(R.id.activation_step_1_include));

        // The send-again link asks for confirmation, and confirming it resets activation.
        tap(R.id.sendAgainOtpTextView);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(isShown(R.id.activation_step_1_include));
        assertFalse(isShown(R.id.activation_step_3_include));
        assertEquals("", text(R.id.licence_plate_entry_field));
        assertEquals(LocalStorage.STATE_NO_DATA, LocalStorage.getInstace(app).getState());
    }

    @Test
    public void secondCarFromTheCarsListIsSavedWithoutRestartingThePad() throws Exception {
        // A plain product whose MAC is given without separators; the saved car must hold it with
        // colons.
        backend.addCar("2223334", 5502, PHONE, "9876", "0A1B2C3D4E5F", 70124, Backend.PRODUCT_PLAIN);
        CarData first = new CarData(PLATE);
        first.setPlatformId(PLATFORM_ID);
        // The first car is saved and the state set to ready by hand, so the app starts as already
        // activated.
        LocalStorage.getInstace(app).saveCar(first, true);
        LocalStorage.getInstace(app).setState(LocalStorage.STATE_READY);
        startAppUntilMapIsLoaded();

        CarsDriversListActivity list = Robolectric.buildActivity(CarsDriversListActivity.class).setup().get();
        // The add-car button is found by its label among the list's touchable views.
        button(list.getWindow().getDecorView(), R.string.add_car).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        // Defaulting to true makes this check fail if the extra is missing.
        assertFalse(intent.getBooleanExtra("first_car", true));
        assertTrue(list.isFinishing());
        // Activation is opened from the list's intent, not from the pad.
        activity = Robolectric.buildActivity(ActivationActivity.class, intent).setup().get();
        activate("2223334", "9876");

        CarData second = LocalStorage.getInstace(app).loadCar("2223334");
        assertEquals("0A:1B:2C:3D:4E:5F", second.getStarlinkMac());
        // PRODUCT_PLAIN gives no beacon availability, unlike the first car.
        assertFalse(second.getIfBeaconStarlinkAvailable());
        assertEquals(2, LocalStorage.getInstace(app).loadAllCars().length);
        assertEquals(LocalStorage.STATE_READY, LocalStorage.getInstace(app).getState());
        // When the car is not the first, finishing activation starts no pad.
        assertNull("the pad is not started again", shadowOf(activity).getNextStartedActivity());
    }

    /** The splash screen loads the service map from the backend and then opens the pad. */
    private Intent startAppUntilMapIsLoaded() throws InterruptedException {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // The splash runs on the virtual clock until it starts its next screen.
        Intent pad = nextScreenOfSplash();
        assertNotNull(pad);
        return pad;
    }

    /** From the app's start: splash, the pad (nothing activated yet), activation. */
    private void launchApp() throws InterruptedException {
        Intent pad = startAppUntilMapIsLoaded();
        assertEquals(CodePadActivity.class.getName(), pad.getComponent().getClassName());
        // The pad is only created: with nothing activated it starts activation from onCreate, and
        // that intent is read from the app.
        Robolectric.buildActivity(CodePadActivity.class, pad).create();
        Intent activation = shadowOf(app).getNextStartedActivity();
        activity = Robolectric.buildActivity(ActivationActivity.class, activation).setup().get();
        assertTrue(isShown(R.id.activation_step_1_include));
    }

    /** Step one sent; once the form unlocks, it says the message and stays at step one. */
    private void stepOneAnswered(String plate, String phone, int message) {
        typeStepOne(plate, phone);
        tap(R.id.confirm_eula_button);
        // A re-enabled confirm button means the answer arrived.
        waitFor(() -> view(R.id.confirm_eula_button).isEnabled());
        assertToast(message);
        assertTrue(isShown(R.id.activation_step_1_include));
    }

    /** Step one sent for the plate and PHONE, up to the SMS code step. */
    private void toOtpStep(String plate) {
        typeStepOne(plate, PHONE);
        // The filled fields and the ticked box must enable confirm before it is tapped.
        assertTrue(view(R.id.confirm_eula_button).isEnabled());
        tap(R.id.confirm_eula_button);
        waitFor(() -> isShown(R.id.activation_step_3_include));
    }

    /** All steps with the SMS code the backend sent, until activation closes. */
    private void activate(String plate, String pin) {
        toOtpStep(plate);
        // The SMS code is read from the backend for PHONE, so this flow always uses the registered
        // phone.
        type(R.id.activation_otp_entry_field, backend.lastSmsCode(PHONE));
        tap(R.id.send_otp_code_button);
        waitFor(() -> isShown(R.id.activation_step_4_include));
        type(R.id.registrant_pin_code_entry_field, pin);
        tap(R.id.send_pin_code_button);
        // Activation finishes its activity on success, and that is what ends the wait.
        waitFor(activity::isFinishing);
    }

    private void typeStepOne(String plate, String phone) {
        type(R.id.licence_plate_entry_field, plate);
        type(R.id.registrant_phone_entry_field, phone);
        CheckBox eula = (CheckBox) view(R.id.eulaApproveCheckbox);
        // A click toggles the box, so it is only clicked when unchecked; calling this twice still
        // leaves it ticked.
        if (!eula.isChecked()) eula.performClick();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private void tap(int id) {
        // performClick returns false when no click listener ran, and that fails the test.
        assertTrue(view(id).performClick());
        // Runs the work the click queued on the main looper before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean isShown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private int count(String request) {
        return (int) backend.requests().stream().filter(request::equals).count();
    }

    private Button button(View root, int label) {
        for (View v : root.getTouchables()) {
            if (v instanceof Button && ((Button) v).getText().toString().equals(app.getString(label))) return (Button) v;
        }
        throw new AssertionError("no button " + app.getString(label));
    }

    private PopupWindow popup() {
        return shadowOf(app).getLatestPopupWindow();
    }

    private void assertToast(int message) {
        // Only the latest toast is compared, so earlier toasts go unchecked.
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
    }
}
