/*
 * Runs a multi-step activation flow on one screen. The user enters a plate and phone number and
 * accepts a EULA, then confirms a one-time code, then enters a PIN, after which the car is stored
 * and the activity finishes. Each step is an included layout, and nextStep shows one at a time.
 * mCurrentStep is the shared index read by back handling, error handling, touch handling and
 * onDestroy. Requests sent as NetworkCommTask return through onServerCommResult, which passes each
 * handled request code to a handler that parses the reply. For the first car, progress is written
 * to LocalStorage states so onCreate can resume at the code or PIN step.
 */
package com.evlavo.mercedesbenskey;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evlavo.mercedesbenskey.Fragments.AddDriverFragment;
import com.evlavo.mercedesbenskey.codeUtils.CodeUtils;
import com.evlavo.mercedesbenskey.datautils.AddSecondaryDriverParser;
import com.evlavo.mercedesbenskey.datautils.OtpResultParser;
import com.evlavo.mercedesbenskey.datautils.OwnerActivationParser;
import com.evlavo.mercedesbenskey.datautils.ParserResults;
import com.evlavo.mercedesbenskey.datautils.PlatformListParser;
import com.evlavo.mercedesbenskey.datautils.RegistrationCheckParser;
import com.evlavo.mercedesbenskey.deviceutils.DeviceUtils;
import com.evlavo.mercedesbenskey.handlers.PermissionsHandler;
import com.evlavo.mercedesbenskey.handlers.PreferencesHandler;
import com.evlavo.mercedesbenskey.interfaces.ServerCommResultCallback;
import com.evlavo.mercedesbenskey.networkutils.NetworkCommTask;
import com.evlavo.mercedesbenskey.networkutils.NetworkRequestCodes;
import com.evlavo.mercedesbenskey.networkutils.NetworkRequestMaker;
import com.evlavo.mercedesbenskey.networkutils.ServiceUrlManager;
import com.evlavo.mercedesbenskey.storageutils.ActivationData;
import com.evlavo.mercedesbenskey.storageutils.CarData;
import com.evlavo.mercedesbenskey.storageutils.LocalStorage;
import com.evlavo.mercedesbenskey.uiutils.DialogHelper;
import com.evlavo.mercedesbenskey.uiutils.EmptyEntryWatcher;
import com.evlavo.mercedesbenskey.uiutils.Utils;

import java.security.InvalidParameterException;

import ly.count.android.sdk.Countly;

import org.json.JSONObject;

/**
 * Each NetworkCommTask here is built with this activity as its callback, so replies and failures
 * come back through onServerCommResult. The STATUS_ and REQUEST_ names used there resolve through
 * the implemented interface and the NetworkRequestCodes enum.
 */
public class ActivationActivity extends AppCompatActivity implements ServerCommResultCallback {

    private static final String TAG = "ActivationActivity";

    /**
     * Step values are indexes into mActivationSteps and STEP_LAYOUT_IDS. Indexes 1 and 4 have no
     * constant, and nextStep and onCreate only ever receive these three values, so only three of
     * the five includes are shown by this class.
     */
    private static final int ACTIVATION_STEP_EULA = 0;
    private static final int ACTIVATION_STEP_OTP = 2;
    private static final int ACTIVATION_STEP_CODE = 3;
    private static final int ACTIVATION_STEP_COUNT = 5;

    /**
     * Set to true in the default shared preferences just before a successful activation finishes
     * the activity.
     */
    public static final String FROM_ACTIVATION_SCREEN = "from_activation_screen";
    /**
     * Read once in onCreate and defaults to true. When false, no LocalStorage state is written, so
     * an activation started for a further car is never resumed after a restart.
     */
    public static final String EXTRA_FIRST_CAR = "first_car";
    /**
     * onResume opens the add-driver page only when this extra and the next two are all present.
     * Only this plate value is read afterwards, as the fragment argument and the plate named in
     * the new driver's SMS.
     */
    public static final String EXTRA_CAR_PLATE = "101";
    public static final String EXTRA_DRIVER_ID = "102";
    public static final String EXTRA_DRIVER_PHONE = "103";
    /**
     * Argument key under which showAddDriverFragment passes the chosen plate to AddDriverFragment.
     */
    public static final String EXTRA_ADD_DRIVER_SELECTED_PLATE = "add_driver_selected_plate";

    /**
     * Position i holds the include for step i, so the step constants can index this array and
     * mActivationSteps interchangeably.
     */
    private static final int[] STEP_LAYOUT_IDS = new int[]{
            R.id.activation_step_1_include,
            R.id.activation_step_2_include,
            R.id.activation_step_3_include,
            R.id.activation_step_4_include,
            R.id.activation_step_5_include,
    };

    /**
     * Gates every setState call, the back button on the first step and the CodePadActivity launch
     * after success.
     */
    private boolean mFirstCar;
    /**
     * Index of the visible step. saveActivationDataAndFinish sets it to -1 so that onDestroy,
     * onBackPressed and handleCommunicationError match none of their cases.
     */
    private int mCurrentStep;
    /**
     * Filled in getUiElelments from STEP_LAYOUT_IDS; nextStep toggles entries by index.
     */
    private View[] mActivationSteps = new View[ACTIVATION_STEP_COUNT];
    private Toolbar mToolbar;
    private ImageButton mBackBtn;
    private ImageButton mCallBtn;
    private ImageView mCarLogo;
    /**
     * Start margin of the call button as set by the layout. It is captured once so
     * rollbackTopbarCallBtnPosition can restore it after the code and PIN steps zero it.
     */
    private int defualtMarginStartCallBtn;

    private LocalStorage mStorage;
    /**
     * Plate, phone, user type, platform id and device identifiers gathered across the steps. It is
     * saved to storage after owner activation and copied into a CarData at the end.
     */
    private ActivationData mUserData;
    /**
     * Starts null for a non-first car. openEulaPopup builds one without a plate and
     * proceedWithRegistration replaces it with one for the entered plate. The code step and
     * handleAddDriverResult still rely on it.
     */
    private NetworkRequestMaker mRequestMaker;

    //Form elements - step1
    private EditText mLisencePlateEntry;
    private EditText mRegistrantPhoneEntry;
    private Button mConfirmEulaBtn;
    private ProgressBar mEluaStepProgress;

    //EULA
    private CheckBox mEulaApproveCheckbox;
    private TextView mOpenEulaPopupTextView;
    private PopupWindow mEulaPopupWindow;
    /**
     * Kept so the checkbox and popup handlers can re-run the step-1 watcher when only the checkbox
     * changed.
     */
    private TextWatcher mStep1TextWatcher;

    //Form elements - step3
    private EditText mOtpCodeField;
    private Button mSendOtpCodeBtn;
    private ProgressBar mOtpFormProgress;
    private TextView mSendAgainOtpTextView;

    //Form elements - step4
    private EditText mRegistrantCodeEntry;
    private Button mSendPinCodeBtn;
    private ProgressBar mCodeFormProgress;
    private TextView mSendAgainPinTextView;

    /**
     * Call intent held while the phone permission is requested; onRequestPermissionsResult starts
     * it if the permission is granted.
     */
    Intent lastIntent;

    /**
     * One Toast reused by handleCommunicationError, whose text is replaced for each network error.
     */
    private Toast errToast;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created with empty text here; handleCommunicationError sets the text before each show.
        errToast = Toast.makeText(this,"",Toast.LENGTH_LONG);

        // getBooleanExtra already returns the default true when the extra is absent. The catch
        // covers a null intent in the same way.
        try {
            mFirstCar = getIntent().getBooleanExtra(EXTRA_FIRST_CAR, true);
        } catch (NullPointerException e) {
            mFirstCar = true;
        }

        // Loaded before the state switch below, which reads the saved flow state from it.
        mStorage = LocalStorage.getInstace(getBaseContext());

        //Initial Setup
        setContentView(R.layout.activity_activation);

        Utils.fixViewEdgesInScreen(findViewById(R.id.activation_activity_layout));

        // Order matters: views must be found before listeners are attached to them, and the call
        // button must exist before its default margin is read.
        getUiElelments();
        setupListners();
        getBtnsDefaultMarginStartValue();

        //Determine initial state based on cached data
        if (mFirstCar) {
            // Resumes a first-car flow. NO_DATA starts at the EULA step, while NEED_OTP and
            // NEED_CODE reload the saved user data and reopen the matching step.
            switch (mStorage.getState()) {
                case LocalStorage.STATE_NO_DATA:
                    mCurrentStep = ACTIVATION_STEP_EULA;
                    mActivationSteps[ACTIVATION_STEP_EULA].setVisibility(View.VISIBLE);
                    // No plate is known yet, so the request maker is built without one.
                    mRequestMaker = new NetworkRequestMaker(this);
                    break;
                case LocalStorage.STATE_NEED_OTP:
                    mCurrentStep = ACTIVATION_STEP_OTP;
                    mActivationSteps[ACTIVATION_STEP_OTP].setVisibility(View.VISIBLE);
                    mUserData = mStorage.loadUserData();
                    try {
                        // The request maker for a saved plate throws InvalidParameterException
                        // when the plate is missing. The catch then hides the resumed step and
                        // falls back to the first step.
                        mRequestMaker = new NetworkRequestMaker(mUserData.getCurrentPlate(), this);
                    } catch (InvalidParameterException e) {
                        //There is no lisence plate number
                        mCurrentStep = ACTIVATION_STEP_EULA;
                        mActivationSteps[ACTIVATION_STEP_EULA].setVisibility(View.VISIBLE);
                        mActivationSteps[ACTIVATION_STEP_OTP].setVisibility(View.GONE);
                    }
                    break;
                case LocalStorage.STATE_NEED_CODE:
                    mCurrentStep = ACTIVATION_STEP_CODE;
                    mActivationSteps[ACTIVATION_STEP_CODE].setVisibility(View.VISIBLE);
                    mUserData = mStorage.loadUserData();
                    try {
                        mRequestMaker = new NetworkRequestMaker(mUserData.getCurrentPlate(), this);
                    } catch (InvalidParameterException e) {
                        //There is no lisence plate number
                        mCurrentStep = ACTIVATION_STEP_EULA;
                        mActivationSteps[ACTIVATION_STEP_EULA].setVisibility(View.VISIBLE);
                        mActivationSteps[ACTIVATION_STEP_CODE].setVisibility(View.GONE);
                    }
                    break;
            }
        } else {
            // A further car always starts at the first step with mRequestMaker still null.
            mCurrentStep = ACTIVATION_STEP_EULA;
            mActivationSteps[ACTIVATION_STEP_EULA].setVisibility(View.VISIBLE);
        }

        // Countly is started here through the application object, before onStart reports this
        // activity to it.
        MyApp app = (MyApp) getApplication();
        app.startCountly();

        // Runs after the step is chosen, because the toolbar setup reads mCurrentStep to set the
        // back button and call button margin.
        initToolbar();

    }

    /**
     * Saves the layout's start margin, which the code and PIN steps later overwrite with 0.
     */
    private void getBtnsDefaultMarginStartValue() {
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) mCallBtn.getLayoutParams();
         defualtMarginStartCallBtn = lp.getMarginStart();
    }

    @Override
    protected void onResume(){
        super.onResume();

        Intent intent = this.getIntent();

        // All three extras must be present. The fragment is replaced on every resume for as long
        // as the intent carries them.
        if (intent.hasExtra(EXTRA_CAR_PLATE) && intent.hasExtra(EXTRA_DRIVER_ID) && intent.hasExtra(EXTRA_DRIVER_PHONE)) {
            showAddDriverFragment(true, intent.getStringExtra(EXTRA_CAR_PLATE));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // register
        Countly.sharedInstance().onStart(this);
    }

    @Override
    protected void onStop() {
        // Countly is told of the stop before the framework stop runs, mirroring the order in
        // onStart.
        Countly.sharedInstance().onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Leaving while on the PIN step discards the in-progress activation and, for a first car,
        // resets the stored state. A completed activation sets mCurrentStep to -1 first and so
        // skips this.
        if(mCurrentStep == ACTIVATION_STEP_CODE) {
            if (mFirstCar) {
                mStorage.setState(LocalStorage.STATE_NO_DATA);
            }
            resetRegistration();
        }
    }

    /**
     * Does nothing when the layout has no toolbar, so the back button listener is not set in that
     * case.
     */
    private void initToolbar(){
        if(mToolbar != null) {
            setSupportActionBar(mToolbar);
            updateToolbarAndFocusInput();
        }
    }

    /**
     * On the first step the back button shows only for a further car, and the call button gets its
     * default margin back. On the code and PIN steps the back button is hidden and the call
     * button's start margin is zeroed. The click listener is set again on every call.
     */
    private void updateToolbarAndFocusInput(){
        if(mCurrentStep == ACTIVATION_STEP_EULA) {
            if (mFirstCar) {
                mBackBtn.setVisibility(View.GONE);
                rollbackTopbarCallBtnPosition();
            } else {
                mBackBtn.setVisibility(View.VISIBLE);
                rollbackTopbarCallBtnPosition();
            }
        } else if( (mCurrentStep == ACTIVATION_STEP_OTP) || (mCurrentStep == ACTIVATION_STEP_CODE) ) {
            mBackBtn.setVisibility(View.GONE);
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) mCallBtn.getLayoutParams();
            lp.setMarginStart(0);
            mCallBtn.setLayoutParams(lp );
        }

        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // handle back btn on tool bar.
                onBackPressed();
            }
        });

    }

    /**
     * Restores the margin captured by getBtnsDefaultMarginStartValue. If that method had not run
     * yet, the margin would be set to 0.
     */
    private void rollbackTopbarCallBtnPosition() {
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) mCallBtn.getLayoutParams();
        lp.setMarginStart(defualtMarginStartCallBtn);
        mCallBtn.setLayoutParams(lp );
    }

    /**
     * mActivationSteps[i] gets the view for STEP_LAYOUT_IDS[i], so it keeps the step order.
     */
    private void getUiElelments(){
        //Get steps
        for (int i = 0; i < STEP_LAYOUT_IDS.length; i++) {
            mActivationSteps[i] = findViewById(STEP_LAYOUT_IDS[i]);
        }

        //Get step 1
        mLisencePlateEntry = findViewById(R.id.licence_plate_entry_field);
        mRegistrantPhoneEntry = findViewById(R.id.registrant_phone_entry_field);
        mConfirmEulaBtn = findViewById(R.id.confirm_eula_button);
        mEluaStepProgress = findViewById(R.id.eula_step_progress_bar);
        mEulaApproveCheckbox = findViewById(R.id.eulaApproveCheckbox);
        mOpenEulaPopupTextView = findViewById(R.id.openEulaPopupTextView);
        //Get step 3
        mOtpCodeField = findViewById(R.id.activation_otp_entry_field);
        mSendOtpCodeBtn = findViewById(R.id.send_otp_code_button);
        mOtpFormProgress = findViewById(R.id.otp_form_progress_bar);
        mSendAgainOtpTextView = findViewById(R.id.sendAgainOtpTextView);
        //Get step 4;
        mRegistrantCodeEntry = findViewById(R.id.registrant_pin_code_entry_field);
        mSendPinCodeBtn = findViewById(R.id.send_pin_code_button);
        mCodeFormProgress = findViewById(R.id.code_form_progress_bar);
        mSendAgainPinTextView = findViewById(R.id.sendAgainPinTextView);
        //top bar:
        mToolbar = findViewById(R.id.top_bar_element);
        mBackBtn = findViewById(R.id.back_btn_activation);
        mCallBtn = findViewById(R.id.call_btn_topbar);
        mCarLogo = findViewById(R.id.car_logo_theme);

    }

    /**
     * With show true, reveals the add-driver container, hides the call button and puts a new
     * AddDriverFragment carrying the plate into the container. Replace leaves only one fragment
     * there even after repeated calls. With show false the container is hidden but the fragment
     * stays attached.
     */
    public void showAddDriverFragment(boolean show, String plate){
        View newDriverPageLayout = findViewById(R.id.new_driver_layout);

        if(show){
            newDriverPageLayout.setVisibility(View.VISIBLE);
            mCallBtn.setVisibility(View.GONE);

            Fragment newFragment = new AddDriverFragment();

            Bundle args = new Bundle();
            args.putString(EXTRA_ADD_DRIVER_SELECTED_PLATE, plate);

            newFragment.setArguments(args);
            FragmentManager mFragmentManager = getSupportFragmentManager();
            FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();

            mFragmentTransaction.replace(R.id.new_driver_layout, newFragment);
            mFragmentTransaction.commit();
        } else {
            newDriverPageLayout.setVisibility(View.GONE);
        }
    }

    private void setupListners(){
        // One watcher observes both step-1 fields and also gets the confirm button and the EULA
        // checkbox.
        EmptyEntryWatcher step1FormWatcher = new EmptyEntryWatcher(mConfirmEulaBtn, mEulaApproveCheckbox, mLisencePlateEntry, mRegistrantPhoneEntry);
        mLisencePlateEntry.addTextChangedListener(step1FormWatcher);
        mRegistrantPhoneEntry.addTextChangedListener(step1FormWatcher);
        mStep1TextWatcher = step1FormWatcher;
        // The code and PIN steps pass null for the checkbox because they have no EULA check.
        EmptyEntryWatcher step3FormWatcher = new EmptyEntryWatcher(mSendOtpCodeBtn, null, mOtpCodeField);
        mOtpCodeField.addTextChangedListener(step3FormWatcher);
        mOtpCodeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocus) {

                // Gaining focus hides the resend link at once. Losing focus shows it again after a
                // 200 ms delay.
                if(isFocus){
                    mSendAgainOtpTextView.setVisibility(View.GONE);
                }
                else {
                    Handler handler=new Handler();
                    Runnable runnable=new Runnable(){
                        @Override
                        public void run() {
                            mSendAgainOtpTextView.setVisibility(View.VISIBLE);
                        }
                    };
                    handler.postDelayed(runnable,200);

                }
            }
        });
        EmptyEntryWatcher step4FormWatcher = new EmptyEntryWatcher(mSendPinCodeBtn, null, mRegistrantCodeEntry);
        mRegistrantCodeEntry.addTextChangedListener(step4FormWatcher);
        mRegistrantCodeEntry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocus) {

                if(isFocus){
                    mSendAgainPinTextView.setVisibility(View.GONE);
                }
                else {
                    Handler handler=new Handler();
                    Runnable runnable=new Runnable(){
                        @Override
                        public void run() {
                            mSendAgainPinTextView.setVisibility(View.VISIBLE);
                        }
                    };
                    handler.postDelayed(runnable,200);

                }
            }
        });

        mRegistrantCodeEntry.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Any Enter key event, down or up, hides the keyboard. setFocusable(false) drops
                // focus from the field, and setFocusableInTouchMode(true) also makes it focusable
                // again, so a later tap can reopen it. Returning false lets the key event continue
                // to other handlers.
                if(keyCode == KeyEvent.KEYCODE_ENTER) {
                    // close keyboard if open:
                    InputMethodManager imm = (InputMethodManager)    getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mRegistrantCodeEntry.getWindowToken(), 0);

                    mRegistrantCodeEntry.setFocusable(false);
                    mRegistrantCodeEntry.setFocusableInTouchMode(true);
                }
                return false;
            }
        });
        // Same Enter handling as the PIN field, for the one-time code field.
        mOtpCodeField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if(keyCode == KeyEvent.KEYCODE_ENTER) {
                    // close keyboard if open:
                    InputMethodManager imm = (InputMethodManager)    getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mOtpCodeField.getWindowToken(), 0);

                    mOtpCodeField.setFocusable(false);
                    mOtpCodeField.setFocusableInTouchMode(true);
                }
                return false;
            }
        });
        // Same Enter handling for the phone field on the first step.
        mRegistrantPhoneEntry.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if(keyCode == KeyEvent.KEYCODE_ENTER) {
                    // close keyboard if open:
                    InputMethodManager imm = (InputMethodManager)    getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mRegistrantPhoneEntry.getWindowToken(), 0);

                    mRegistrantPhoneEntry.setFocusable(false);
                    mRegistrantPhoneEntry.setFocusableInTouchMode(true);
                }
                return false;
            }
        });
    }

    /**
     * Ticking the checkbox changes no text, so the watcher is run directly with a null Editable to
     * re-check the confirm button's state.
     */
    public void onEulaCheckboxClicked(View view) {
        if(mStep1TextWatcher != null) {
            mStep1TextWatcher.afterTextChanged(null);
        }
    }

    /**
     * The step-1 progress bar is visible while a registration or environment fetch is running, and
     * no EULA request starts then. The text view is disabled until the reply is handled, so taps
     * cannot stack requests.
     */
    public void openEulaPopup(View view) {
        if (mEluaStepProgress.getVisibility() == View.VISIBLE ) {
            return; //  Ensure that only one Eula request can be made at a time to avoid duplicate connections
        }
        // Replaces any existing request maker with one that has no plate. proceedWithRegistration
        // builds its own later, so this does not affect registration.
        mRequestMaker = new NetworkRequestMaker(this);
        // Stays disabled until the popup is closed or approved, or the request or its reply fails.
        mOpenEulaPopupTextView.setEnabled(false);
        NetworkCommTask lastEulaTask = new NetworkCommTask(mRequestMaker.makeGetLastEulaRequest(), this);
        lastEulaTask.execute();
    }

    /**
     * Expects a JSON object whose status equals ok in any letter case and whose text holds the
     * EULA. Any other status shows a server-error toast. Any exception, such as a missing key or
     * malformed JSON, is logged and the link is re-enabled. The popup is not focusable, and it
     * stays open until one of the popup's own buttons dismisses it.
     */
    private void handleEulaDataResult(String result) {
        try {
            // Parse JSON response
            JSONObject resultJson = new JSONObject(result);
            Object jsonStatus = resultJson.get("status");
            String status = jsonStatus.toString();
            if (!status.equalsIgnoreCase("ok")){
                Toast.makeText(this,getString(R.string.network_error_server_error),Toast.LENGTH_LONG).show();
                mOpenEulaPopupTextView.setEnabled(true);
                return;
            }
            String eulaText = resultJson.get("text").toString();

            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View popupView = inflater.inflate(R.layout.eula_popup, null);

            TextView textView = popupView.findViewById(R.id.eula_text_view);
            textView.setTextColor(Color.BLACK);
            textView.setText(eulaText);

            // Width is the full display width minus 180 pixels; on a 1080-pixel-wide display that
            // gives a 900-pixel popup.
            int pvwidth = Resources.getSystem().getDisplayMetrics().widthPixels - 180;
            mEulaPopupWindow = new PopupWindow(
                    popupView,
                    pvwidth,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    false // isFocusable
            );

            // Show popup window at the center of the screen
            mEulaPopupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);

        } catch (Throwable t) {
            // The whole raw reply is logged to help tell a malformed body from a missing field.
            Log.e(TAG, "Could not parse result JSON: \"" + result + "\"");
            mOpenEulaPopupTextView.setEnabled(true);
        }
    }

    /**
     * Called from the popup layout, so mEulaPopupWindow is already set when this runs.
     */
    public void onEulaPopupCloseClicked(View view) {
        mEulaPopupWindow.dismiss();
        mOpenEulaPopupTextView.setEnabled(true);
    }

    /**
     * Approving ticks the checkbox in code, which does not fire onEulaCheckboxClicked, so the
     * watcher is run here instead.
     */
    public void onEulaPopupApprovedClicked(View view){
        mEulaApproveCheckbox.setChecked(true);
        mEulaPopupWindow.dismiss();
        mOpenEulaPopupTextView.setEnabled(true);

        if (mStep1TextWatcher != null) {
            mStep1TextWatcher.afterTextChanged(null);
        }
    }

    public void onEulaConfirmedClicked(View view) {

        // Length counts characters as typed, from 9 to 13 inclusive. For example, 10 characters
        // pass, while 8 or 14 only show the illegal-number toast.
        if((mRegistrantPhoneEntry.getText().length() < 9) || (mRegistrantPhoneEntry.getText().length() > 13))
        {
            Toast.makeText(this, R.string.phone_number_illegal, Toast.LENGTH_SHORT).show();
        }
        else if (mLisencePlateEntry.getText().toString().equals("8055552") && mRegistrantPhoneEntry.getText().toString().equals("0548055552")) {
            MyApp.addLog(TAG, "Switching to QA environment");
            ServiceUrlManager urlManager = ServiceUrlManager.getInstance(this);
            urlManager.setEnvironment("qa");
            fetchServiceMapForEnvironment(false, () -> {
                mLisencePlateEntry.setText("apolloqa");
                mRegistrantPhoneEntry.setText("");
            });
            return;
        }
        else if (mLisencePlateEntry.getText().toString().equals("8055554") && mRegistrantPhoneEntry.getText().toString().equals("0548055554")) {
            MyApp.addLog(TAG, "Switching to Production environment");
            ServiceUrlManager urlManager = ServiceUrlManager.getInstance(this);
            urlManager.setEnvironment("production");
            fetchServiceMapForEnvironment(true, () -> {
                mLisencePlateEntry.setText("production");
                mRegistrantPhoneEntry.setText("");
            });
            return;
        }
        else {
            // A plate already stored on this device shows a toast and stops. Otherwise the
            // registration check is sent.
            if (isPlateAlreadyExists(mLisencePlateEntry.getText().toString())) {
                Toast.makeText(this, "מספר לוחית הרישוי שהוזן כבר קיים באפליקציה.", Toast.LENGTH_SHORT).show();
            }
            else{
                proceedWithRegistration();
            }
        }
    }

    /**
     * Fetch service map for the specified environment
     * @param useProduction true for production, false for QA
     * @param onSuccess callback to run on successful fetch
     */
    private void fetchServiceMapForEnvironment(boolean useProduction, Runnable onSuccess) {
        // Waiting mode locks the step-1 fields and button during the fetch. Both the success and
        // error paths turn it off again.
        setEulaStepWaitingMode(true);
        ServiceUrlManager urlManager = ServiceUrlManager.getInstance(this);
        urlManager.fetchServiceMapFromEnvironment(useProduction, new ServiceUrlManager.ServiceUrlCallback() {
            @Override
            public void onSuccess() {
                setEulaStepWaitingMode(false);
                // The success path runs the caller's runnable directly on the thread the callback
                // is invoked on.
                MyApp.addLog(TAG, "Service map fetched successfully from " + 
                        (useProduction ? "production" : "QA"));
                if (onSuccess != null) {
                    onSuccess.run();
                }
            }

            @Override
            public void onError(String errorMessage) {
                MyApp.addLog(TAG, "Failed to fetch service map: " + errorMessage);
                // The error callback is moved to the UI thread, and the toast is skipped if the
                // activity is already finishing or destroyed.
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        setEulaStepWaitingMode(false);
                        Toast.makeText(ActivationActivity.this,
                                "Failed to fetch service configuration: " + errorMessage,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    private void proceedWithRegistration() {
        // Starts a new ActivationData from the two fields and a request maker for the entered
        // plate. Waiting mode stays on through the chained activation request until
        // handleOwnerActivation or an error turns it off.
        setEulaStepWaitingMode(true);
        mUserData = new ActivationData();
        mUserData.setUserPhone(mRegistrantPhoneEntry.getText().toString());
        mUserData.setCurrentPlate(mLisencePlateEntry.getText().toString());
        mRequestMaker = new NetworkRequestMaker(mUserData.getCurrentPlate(), this);
        NetworkCommTask checkTask = new NetworkCommTask(mRequestMaker.makeCheckRegistrationRequest(mUserData.getUserPhone()), this);
        checkTask.execute();
    }

    /**
     * The entered text must equal a whole stored plate. A null car array counts as no match.
     */
    private boolean isPlateAlreadyExists(String plateNumber){
        // Loads storage here if it is still null, so the check can run before or without
        // onCreate's assignment.
        if(mStorage == null){
            mStorage = LocalStorage.getInstace(getBaseContext());
        }
        CarData[] carsDataArr = mStorage.loadAllCars();
        boolean ifAlreadyExist = false;

        if(carsDataArr != null){
            for (CarData carData: carsDataArr) {
                // Compares with equals, so the match is exact and case-sensitive. A stored 1234567
                // does not match an entry typed as 12-345-67.
                if(carData.getPlate().equals(plateNumber)){
                    ifAlreadyExist = true;
                    break;
                }
            }
        }
        return ifAlreadyExist;
    }

    /**
     * Uses the request maker and user data set during the first step, or those restored in
     * onCreate for the NEED_OTP state.
     */
    public void onSendOtpCodeClicked(View view) {
        setOtpWaitingMode(true);
        NetworkCommTask otpTask = new NetworkCommTask(mRequestMaker.makeSendOtpCodeRequest(mUserData.getUserPhone(), mOtpCodeField.getText().toString()), this);
        otpTask.execute();
    }

    /**
     * The platform id saved after owner activation becomes text, for example 42 becomes "42".
     * Passing false to makeUserCarsRequest is the only variant this class uses.
     */
    public void onSendPinCodeClicked(View view) {
        setCodeWaitingMode(true);
        // This local request maker is built from the platform id and the entered PIN and is used
        // only for this request; the field is left unchanged.
        NetworkRequestMaker pinRequestMaker = new NetworkRequestMaker(Integer.toString(mUserData.getCurrentPlatformId()), mRegistrantCodeEntry.getText().toString(), this);
        NetworkCommTask pinTask = new NetworkCommTask(pinRequestMaker.makeUserCarsRequest(false), this);
        pinTask.execute();
    }

    /**
     * The dialog cannot be dismissed by tapping outside it, so the user must choose OK or Cancel.
     */
    public void onResetRegistrationClicked(View view) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.reset_register_title);
        alertDialogBuilder.setMessage(getString(R.string.reset_register_body));
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetRegistration();
                    }
                });
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // display alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Clears the stored user data first, then starts a new ActivationData, returns to the first
     * step, unlocks its fields, empties all four inputs and, for a first car, resets the stored
     * state. Called from the reset dialog, from back on the code or PIN step, and from onDestroy
     * on the PIN step.
     */
    private void resetRegistration() {
        //Wipe all data acquired up until this point
        mStorage.clearUserData();
        //Reset all
        mUserData = new ActivationData();
        nextStep(ACTIVATION_STEP_EULA);
        setEulaStepWaitingMode(false);
        clearAllEditTexts();
        if (mFirstCar) {
            mStorage.setState(LocalStorage.STATE_NO_DATA);
        }
    }

    private void clearAllEditTexts(){
        mLisencePlateEntry.setText("");
        mRegistrantPhoneEntry.setText("");
        mOtpCodeField.setText("");
        mRegistrantCodeEntry.setText("");
    }

    /**
     * Disabling a field also hides the keyboard for its window. Enabling a field makes it
     * focusable again but does not open the keyboard.
     */
    private void toggleEdits(boolean enable, EditText... edits) {
        for (EditText edit : edits) {
            edit.setFocusable(enable);
            edit.setFocusableInTouchMode(enable);
            if(!enable){
                InputMethodManager imm = (InputMethodManager)    getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The framework back handling runs first. The switch then finishes on the first step or,
        // on the code and PIN steps, resets the registration. With mCurrentStep at -1 no case
        // matches.
        super.onBackPressed();

        switch(mCurrentStep)
        {
            case ACTIVATION_STEP_EULA:
                finish();
                break;
            case ACTIVATION_STEP_OTP:
            case ACTIVATION_STEP_CODE:
                resetRegistration();
                break;
        }
    }

    @Override
    public void onServerCommResult(int commStatus, NetworkRequestCodes requestCode, String result) {
        // Successful replies go to the handler for their request code, and any other code, such as
        // the SMS send, is ignored. Every failed status, whatever the request, goes to
        // handleCommunicationError.
        if (commStatus == STATUS_SUCCESS) {
            switch (requestCode) {
                case REQUEST_CHECK_REGISTRATION:
                    handleRegistrationCheckReply(result);
                    break;
                case REQUEST_ACTIVATE_OWNER:
                    handleOwnerActivation(result);
                    break;
                case REQUEST_CONFIRM_OTP:
                    handleOtpResult(result);
                    break;
                case REQUEST_GET_USER_CARS:
                    handleUserPlatformsResult(result);
                    break;
                case REQUEST_ADD_DRIVER:
                    handleAddDriverResult(result);
                    break;
                case REQUEST_EULA_DATA:
                    handleEulaDataResult(result);
                    break;
            }
        } else {
            handleCommunicationError(commStatus);
        }
    }

    /**
     * After a successful add, an SMS naming the car the add-driver page was opened for
     * (EXTRA_CAR_PLATE) is sent to the new driver. The static name and phone fields are then
     * cleared, so a later add does not reuse them.
     */
    private void handleAddDriverResult(String result) {
        // The parser decides success. On failure its error text is compared with exact string
        // resources to choose the message shown.
        AddSecondaryDriverParser parser = new AddSecondaryDriverParser(result);
        parser.parse();

        String toastMessage;
        String errorString = parser.getErrorStr();

        if (parser.isPassed()) {
            toastMessage = getString(R.string.add_driver_success);

            String driverPlate = getIntent().getStringExtra(EXTRA_CAR_PLATE);
            if (driverPlate != null){
                // The format receives, in order, the new driver's first name, last name and the
                // plate.
                String smsText = String.format(getString(R.string.sms_txt_added_driver), AddDriverFragment.newSecDriverName, AddDriverFragment.newSecDriverLastName, driverPlate);

                // A request maker is created from that plate only if none exists and the plate is
                // not empty.
                if ((mRequestMaker == null) && (!driverPlate.isEmpty())) {
                    // On a non-first-car start mRequestMaker may still be null, so one is built
                    // from the plate. If the plate is empty, no maker is built and no SMS is sent.
                    mRequestMaker = new NetworkRequestMaker(driverPlate, this);
                }

                if (mRequestMaker != null) {
                    NetworkCommTask smsTask = new NetworkCommTask(mRequestMaker.makeSendSMSRequest(AddDriverFragment.newSecDriverPhone, smsText), this);
                    smsTask.execute();
                }

                AddDriverFragment.newSecDriverName = "";
                AddDriverFragment.newSecDriverLastName = "";
                AddDriverFragment.newSecDriverPhone = "";
            }
        } else {
            // Known server error texts map to friendlier messages; anything else gets the generic
            // add-driver error.
            if (errorString.equals(getString(R.string.add_driver_exist))){
                toastMessage = getString(R.string.add_driver_exist_answer);
            } else if (errorString.equals(getString(R.string.add_driver_unauthorized))){
                toastMessage = getString(R.string.add_driver_unauthorized_answer);
            }else {
                toastMessage = getString(R.string.add_driver_error_answer);
            }
        }

        // The full name selects the project's own Toast helper over the imported
        // android.widget.Toast.
        com.evlavo.mercedesbenskey.uiutils.Toast.get(this).show(toastMessage);
        // Closes the page through back handling, whose result depends on mCurrentStep. On the
        // first step it finishes the activity.
        onBackPressed();
    }

    public void onCallMercedesOnlineClick(View view) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("tel");
        // The support number string is set as the opaque part, giving a tel: URI built without any
        // escaping.
        uriBuilder.opaquePart(this.getString(R.string.support_phone_number));
        intent.setData(uriBuilder.build());

        // ACTION_CALL needs CALL_PHONE. Without it, the permission is requested and the intent is
        // kept for onRequestPermissionsResult.
        boolean phoneAccepted = ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
        if( !phoneAccepted ) {
            PermissionsHandler.askPhonePerm(this);
            lastIntent = intent;
            return;
        }
        startActivity(intent);
    }

    /**
     * Starts the kept call only for the phone permission request code, and only when the first
     * result is a grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // check if granted now, if so then start intent

        if (requestCode == PermissionsHandler.PHONE_PERMISSION_REQUEST
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            startActivity(lastIntent);
        }
    }

    /**
     * On OK, the user type is set from the reply and the owner activation request is chained at
     * once with the device UUID. Waiting mode stays on, and the return skips the toast below.
     */
    private void handleRegistrationCheckReply(String result) {
        RegistrationCheckParser parser = new RegistrationCheckParser(result);
        parser.parse();

        String errorString;

        if(parser.getResult() == ParserResults.RESULT_OK) {
            // Unknown and registered drivers both become drivers. Any other user type value leaves
            // the type unchanged.
            switch (parser.getUserType()) {
                case RegistrationCheckParser.USER_UNKNOWN_DRIVER:
                    mUserData.setUserType(CarData.USER_TYPE_DRIVER);
                    break;
                case RegistrationCheckParser.USER_CAR_OWNER:
                    mUserData.setUserType(CarData.USER_TYPE_OWNER);
                    break;
                case RegistrationCheckParser.USER_REGISTERED_DRIVER:
                    mUserData.setUserType(CarData.USER_TYPE_DRIVER);
                    break;
            }
            NetworkCommTask activationTask = new NetworkCommTask(mRequestMaker.makeActivateOwnerRequest(mUserData.getUserPhone(), DeviceUtils.getDeviceUUID(this)), this);
            activationTask.execute();
            return;
        } else {
            // RESULT_BAD_PLATE means the plate is not served, RESULT_ERROR is shown as a server
            // error, and any other result gets the unknown-error text.
            switch (parser.getResult()) {
                case RESULT_BAD_PLATE:
                    errorString = getString(R.string.error_plate_not_in_service);
                    break;
                case RESULT_ERROR:
                    errorString = getString(R.string.network_error_server_error);
                    break;
                default:
                    errorString = getString(R.string.network_error_unknow);
                    break;
            }
        }
        Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
        // Only failures reach this line, so only they unlock the step-1 fields.
        setEulaStepWaitingMode(false);
    }

    private void handleOwnerActivation(String result) {
        OwnerActivationParser parser = new OwnerActivationParser(result);
        parser.parse();

        if(parser.getResult() == ParserResults.RESULT_OK) {
            // The platform id stored here is what onSendPinCodeClicked later sends with the PIN.
            mUserData.setCurrentPlatformId(parser.getPlatformId());
            if (mFirstCar) {
                // NEED_OTP is set and the user data saved, so a restart of a first-car flow
                // reopens the code step with this plate and platform id.
                mStorage.setState(LocalStorage.STATE_NEED_OTP);
            }
            mStorage.saveUserData(mUserData);

            nextStep(ACTIVATION_STEP_OTP);
        } else if(parser.getResult() == ParserResults.RESULT_UNRECORDED_DRIVER) {
            Toast.makeText(this, R.string.status_phone_unauthorized, Toast.LENGTH_LONG).show();
            nextStep(ACTIVATION_STEP_EULA);
            setEulaStepWaitingMode(false);
        }  else {
            Toast.makeText(this, R.string.network_error_unknow, Toast.LENGTH_LONG).show();
            nextStep(ACTIVATION_STEP_EULA);
            setEulaStepWaitingMode(false);
        }
    }

    private void handleOtpResult(String result) {
        OtpResultParser parser = new OtpResultParser(result);
        parser.parse();

        // The code step's waiting mode ends before the result is checked, so every outcome unlocks
        // the field again.
        setOtpWaitingMode(false);

        // A wrong code and a server error both show the wrong-code message and leave the user on
        // the code step.
        if((parser.getResult() == ParserResults.RESULT_BAD_OTP) || (parser.getResult() == ParserResults.RESULT_ERROR)) {
            Toast.makeText(this, R.string.error_wrong_otp_code, Toast.LENGTH_LONG).show();
        } else if(parser.getStarlinkMac() == null || parser.getStarlinkMac().isEmpty()) // OTP passed but no mac
        {
            // show Alert to user to close registration and start again.
            DialogHelper dlgHelper = DialogHelper.get(this);
            // The code was accepted but no MAC came back. A dialog is shown and the flow stays on
            // the code step.
            dlgHelper.show(R.string.no_mac_after_register_error_ttl, R.string.no_mac_after_register_error_body, R.string.close);
        } else {
            // MAC and serial are kept only in mUserData, which is not saved again here. For a
            // first car the stored state goes back to NO_DATA, so a restart from the PIN step
            // begins at the first step.
            mUserData.setStarlinkMac(parser.getStarlinkMac());
            mUserData.setStarlinkSerial(parser.getStarlinkSerial());
            if (mFirstCar) {
                mStorage.setState(LocalStorage.STATE_NO_DATA);
            }
            nextStep(ACTIVATION_STEP_CODE);
        }
    }

    /**
     * Logs the whole reply before parsing. Waiting mode ends before the result is checked, so the
     * PIN field is unlocked for every outcome.
     */
    private void handleUserPlatformsResult(String result) {
        Log.d(TAG, "handleUserPlatformsResult: " + result);
        setCodeWaitingMode(false);

        PlatformListParser parser = new PlatformListParser(result);
        parser.parse();
        ParserResults res = parser.getResult();

        // Bad credentials means a wrong PIN, and the user stays on the PIN step to retry.
        if(res == ParserResults.RESULT_BAD_CREDENTIALS)
        {
            Log.d(TAG, "handleUserPlatformsResult: RESULT_BAD_CREDENTIALS");
            Toast.makeText(this, R.string.error_wrong_pin_code, Toast.LENGTH_LONG).show();
        }
        else if(res == ParserResults.RESULT_OK) // Result OK as expected
        {
            Log.d(TAG, "handleUserPlatformsResult: RESULT_OK");
            // The PIN is saved under the current plate before the car record is written, and the
            // beacon flag from the reply is added to the user data.
            CodeUtils.saveMBKeyCodeToPrefs(this, mRegistrantCodeEntry.getText().toString(), mUserData.getCurrentPlate());
            mUserData.setBeaconAvailable(parser.getIfBeaconAvailable());
            saveActivationDataAndFinish();
        }
        else //UNKNOWN
        {
            Log.d(TAG, "handleUserPlatformsResult: UNKNOWN");
            Toast.makeText(this, R.string.network_error_server_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the phone under the fixed key "666" in the settings returned by PreferencesHandler.
     */
    private void saveDevicePhoneNumber(String devicePhoneNumber) {
        SharedPreferences prefs = PreferencesHandler.getSettings(this);

        prefs.edit().putString("666", devicePhoneNumber).apply();
    }

    /**
     * Builds a CarData for the plate from everything gathered in mUserData and saves it. Then it
     * clears the stored user data and, for a first car, marks storage ready. The phone and plate
     * are read from mUserData again after the storage clear.
     */
    private void saveActivationDataAndFinish() {
        CarData carData = new CarData(mUserData.getCurrentPlate());
        carData.setUserType(mUserData.getUserType());
        carData.setPlatformId(mUserData.getCurrentPlatformId());
        carData.setStarlinkMac(mUserData.getStarlinkMac());
        carData.setStarlinkSerial(mUserData.getStarlinkSerial());
        carData.setIfBeaconStarlinkAvailable(mUserData.getIfBeaconAvailable());

        mStorage.saveCar(carData, true);
        mStorage.clearUserData();
        if (mFirstCar) {
            mStorage.setState(LocalStorage.STATE_READY);
        }
        Toast.makeText(this, R.string.activation_successful, Toast.LENGTH_LONG).show();
        saveDevicePhoneNumber(mUserData.getUserPhone());

        // Only the first car opens CodePadActivity. The call does not return early, so the car is
        // still approved and the activity still finishes afterwards.
        if(mFirstCar) {
            Intent intent = new Intent(this, CodePadActivity.class);
            startActivity(intent);
        }

        // Auto approve the newly activated car
        CarData autoFirstCar = mStorage.loadCar(mUserData.getCurrentPlate());
        // The car is loaded back by plate, marked approved and saved again. If the load returns
        // null, this step is skipped.
        if (autoFirstCar != null)
        {
            autoFirstCar.setApproved(true);
            mStorage.saveCar(autoFirstCar, mFirstCar);
        }
        // -1 matches no step constant, so the onDestroy triggered by finish() does not reset the
        // data just saved.
        mCurrentStep = -1;

        // The flag lets other screens see that the app came from a completed activation.
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
        edit.putBoolean(FROM_ACTIVATION_SCREEN, true);
        edit.apply();

        finish();
    }

    /**
     * Chooses the toast text from the status, with no network and server error getting their own
     * messages. It then ends the waiting mode of the current step. On the first step the EULA link
     * is re-enabled too, since a failed EULA request also arrives here.
     */
    private void handleCommunicationError(int commStatus) {
        switch (commStatus) {
            case STATUS_NO_NETWORK:
                errToast.setText(getString(R.string.network_error_no_network));
                break;
            case STATUS_SERVER_ERROR:
                errToast.setText(getString(R.string.network_error_server_error));
                break;
            default:
                errToast.setText(getString(R.string.network_error_unknow));
        }
        errToast.show();

        switch(mCurrentStep) {
            case ACTIVATION_STEP_EULA:
                setEulaStepWaitingMode(false);
                mOpenEulaPopupTextView.setEnabled(true);
                break;
            case ACTIVATION_STEP_OTP:
                setOtpWaitingMode(false);
                break;
            case ACTIVATION_STEP_CODE:
                setCodeWaitingMode(false);
                break;
        }
    }

    /**
     * Locks or unlocks the plate and phone fields and the confirm button. The progress bar becomes
     * INVISIBLE rather than GONE, so it keeps its space in the layout, and openEulaPopup reads its
     * visibility as the busy flag.
     */
    private void setEulaStepWaitingMode(boolean isWaiting) {
        toggleEdits(!isWaiting, mLisencePlateEntry, mRegistrantPhoneEntry);
        mConfirmEulaBtn.setEnabled(!isWaiting);
        mEluaStepProgress.setVisibility(isWaiting ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Same pattern for the one-time code field, its send button and its progress bar.
     */
    private void setOtpWaitingMode(boolean isWaiting) {
        toggleEdits(!isWaiting, mOtpCodeField);
        mSendOtpCodeBtn.setEnabled(!isWaiting);
        mOtpFormProgress.setVisibility(isWaiting ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Same pattern for the PIN field, its send button and its progress bar.
     */
    private void setCodeWaitingMode(boolean isWaiting) {
        toggleEdits(!isWaiting, mRegistrantCodeEntry);
        mSendPinCodeBtn.setEnabled(!isWaiting);
        mCodeFormProgress.setVisibility(isWaiting ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * mCurrentStep must be a valid index when this is called, because the old step is hidden
     * before the new index is stored. Calling it with the current step just shows that step again.
     * The toolbar is then updated for the new step.
     */
    private void nextStep(int step) {
        mActivationSteps[mCurrentStep].setVisibility(View.GONE);
        mCurrentStep = step;
        mActivationSteps[mCurrentStep].setVisibility(View.VISIBLE);
        updateToolbarAndFocusInput();
    }

    /**
     * Hides the keyboard when the user touches outside the focused text field. Touches inside the
     * step's scroll area, or inside the add-driver scroller when that layout is present, keep the
     * keyboard open. The touch is always passed on to the normal dispatch at the end.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        Rect myViewRect;

        // On the first step the allowed area is the EULA scroller, and on the code step it is the
        // code scroller. On the PIN step there is no area, so only the field itself counts.
        if(mCurrentStep == ACTIVATION_STEP_EULA) {
            NestedScrollView view = findViewById(R.id.eulaScroller);

           if(view != null)
           {
               myViewRect = new Rect();
               view.getGlobalVisibleRect(myViewRect);
           }
           else
               myViewRect = null;
        } else if(mCurrentStep == ACTIVATION_STEP_OTP){
            ScrollView view = findViewById(R.id.otpScroller);

            if(view != null)
            {
                myViewRect = new Rect();
                view.getGlobalVisibleRect(myViewRect);
            }
            else
                myViewRect = null;

        } else
            myViewRect = null;

        // When the add-driver layout exists, its scroller replaces whatever area was chosen above.
        View addDriverLayout = findViewById(R.id.addDriverLayout);
        if(addDriverLayout != null) {
            ScrollView scrollView = addDriverLayout.findViewById(R.id.addDriverScroller);

            myViewRect = new Rect();
            scrollView.getGlobalVisibleRect(myViewRect);
        }

        // Only the initial finger-down is checked, so drags and lifts never hide the keyboard.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if( v instanceof EditText)
            {

                Rect chckRect = new Rect();

                v.getGlobalVisibleRect(chckRect);

                // With no allowed area, the field's own bounds are used, so the test reduces to
                // whether the touch is outside the field.
                if(myViewRect == null)
                {
                    myViewRect = chckRect;
                }

                // Raw screen coordinates are tested against both rectangles. For example, with the
                // field at (0,400)-(1080,520) and the scroller at (0,300)-(1080,1500), a touch at
                // (500,1800) is outside both, so focus is cleared and the keyboard hidden.
                if (!chckRect.contains((int)ev.getRawX(), (int)ev.getRawY()) && !myViewRect.contains((int)ev.getRawX(), (int)ev.getRawY()) ) {
                    v.clearFocus();

                    InputMethodManager imm = (InputMethodManager)    getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        // Passing the event to super even after clearing focus lets the touched view still receive
        // it.
        return super.dispatchTouchEvent( ev );
    }
}
