/*
 * Runs the main code-pad screen. It loads the stored cars, shows the selected car's plate and lock
 * state, and sends disarm (unlock) and arm (lock) commands to the car's unit over BLE through
 * BLEManager, using either the typed code or the saved four-digit code. BLE callbacks
 * (onRandomReceived, onCommandResult, onConnectionError) and server callbacks (onServerCommResult)
 * come back into the activity and update shared fields such as mBleAvailabe, mCode, mCurCarIndex
 * and Constants.Settings.IS_CODE_SAVED. onCreate sends the user to activation unless storage is in
 * STATE_READY. onResume rebuilds the car state, registers receivers and starts the BLE connection,
 * and onPause and onStop tear these down again. Side paths handle PIN change requests, push token
 * registration, owner approval checks on a background thread, beacon monitoring, home-screen
 * widgets and runtime permissions.
 */
package com.evlavo.mercedesbenskey;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.core.app.ActivityCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.evlavo.mercedesbenskey.BleTalkToStarlink.BLEManager;
import com.evlavo.mercedesbenskey.BleTalkToStarlink.BleCommCallback;
import com.evlavo.mercedesbenskey.BleTalkToStarlink.DeviceInfo;
import com.evlavo.mercedesbenskey.Fragments.ChangePinCodeFragment;
import com.evlavo.mercedesbenskey.beaconUtils.BeaconDetector;
import com.evlavo.mercedesbenskey.bleutils.BleCommunicationManager;
import com.evlavo.mercedesbenskey.codeUtils.CodeUtils;
import com.evlavo.mercedesbenskey.constants.Constants;
import com.evlavo.mercedesbenskey.datautils.CheckCommandResultParser;
import com.evlavo.mercedesbenskey.datautils.CommandData;
import com.evlavo.mercedesbenskey.datautils.CommandListParser;
import com.evlavo.mercedesbenskey.datautils.DisarmCommandParser;
import com.evlavo.mercedesbenskey.datautils.ParserResults;
import com.evlavo.mercedesbenskey.datautils.UpdateCodeParser;
import com.evlavo.mercedesbenskey.deviceutils.DeviceUtils;
import com.evlavo.mercedesbenskey.handlers.PermissionsHandler;
import com.evlavo.mercedesbenskey.handlers.PreferencesHandler;
import com.evlavo.mercedesbenskey.interfaces.CarApprovalCallback;
import com.evlavo.mercedesbenskey.interfaces.DeviceConnectionCallback;
import com.evlavo.mercedesbenskey.interfaces.LongPressLockCallback;
import com.evlavo.mercedesbenskey.interfaces.ServerCommResultCallback;
import com.evlavo.mercedesbenskey.networkutils.CarApprovalCheckThread;
import com.evlavo.mercedesbenskey.networkutils.NetworkCommTask;
import com.evlavo.mercedesbenskey.networkutils.NetworkRequestCodes;
import com.evlavo.mercedesbenskey.networkutils.NetworkRequestMaker;
import com.evlavo.mercedesbenskey.networkutils.ServiceUrlManager;
import com.evlavo.mercedesbenskey.storageutils.CarData;
import com.evlavo.mercedesbenskey.storageutils.LocalStorage;
import com.evlavo.mercedesbenskey.uiutils.DialogHelper;
import com.evlavo.mercedesbenskey.uiutils.NotificationHelper;
import com.evlavo.mercedesbenskey.uiutils.Toast;
import com.evlavo.mercedesbenskey.uiutils.Utils;
import com.evlavo.mercedesbenskey.widget.MbkWidgetProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import ly.count.android.sdk.Countly;

/**
 * Implements the server, BLE, car-approval and long-press callback interfaces, so every
 * asynchronous result is delivered to this activity's fields. Several of these callbacks hop to
 * the UI thread with runOnUiThread before they touch views.
 */
public class CodePadActivity extends AppCompatActivity implements ServerCommResultCallback, BleCommCallback,
        CarApprovalCallback, LongPressLockCallback {
    private static final String TAG = "CodePad";

    /**
     * Static flag that other code can read. onResume sets it to true and onDestroy sets it back to
     * false, so it stays true while the activity is paused or stopped but not yet destroyed.
     */
    public static boolean isActivityOn = false;
    /**
     * Two minutes in milliseconds (120000 = 2 × 60 × 1000). checkUnlockTimeout treats a stored
     * unlock time older than this as locked.
     */
    public static final long AUTOLOCK_TIMEOUT = 120000;
    private static final long AUTOLOCK_TIMER_RATE = 10000;
    /**
     * Compared with the push-registration reply in handleRegisterToPushResult through
     * String.matches. The pattern has only letters, so the reply must equal this text exactly.
     */
    public static final String REGISTER_PUSH_SUCCESS = "OKOK";
    /**
     * Broadcast action that mFirebaseTokenReceiver listens for. It is registered in onResume and
     * unregistered in onPause.
     */
    public static final String FIREBASE_TOKEN_CHANGED = "firebase_token_changed";
    /**
     * Key in PreferencesHandler settings that holds the last token the push server accepted. It is
     * written only after a successful registration reply.
     */
    public static final String FIREBASE_TOKEN = "firebase_token_mbk";

    /**
     * Extra of the token-changed broadcast that carries the new token, which
     * mFirebaseTokenReceiver passes to registerToPushNotifications.
     */
    public static final String EXTRA_REFRESHED_TOKEN = "refreshed_token";

    /**
     * Five seconds. It is the length of the CountDownTimer in startUnlockCarRepetition and also
     * the value of TIME_PER_CHECK.
     */
    private static final int BLE_CMD_TIMEOUT = 5000;
    /**
     * Key in the default shared preferences for the guid of a pending server disarm command.
     * handleRequestDisarmResult stores it, the retry polls read it, and a final outcome in
     * handleCommandResult removes it.
     */
    private static final String CHECK_CMD_GUID = "checkCmdGuid";
    /**
     * Delay before the first disarm-status check after the server accepts a disarm request.
     */
    private static final int MILLIS_CHECK_CMD_RESULT = 4000;
    /**
     * Delay between later status checks while the server still reports no result.
     */
    private static final int MILLIS_CHECK_CMD_RESULT_AGAIN = 2000;
    /**
     * Upper bound on those later checks. With the 4000 ms first delay this gives up after about 4
     * + 5 × 2 = 14 seconds.
     */
    private static final int MAX_RETRY_FOR_RESULT = 5;

    /**
     * Public action name for entering a beacon region, for use by other components.
     */
    public static final String ACTION_ENTER_BEACON_REGION = "com.evlavo.mercedesbenskey.ACTION_ENTER_BEACON_REGION";


    /**
     * Stays null until attemptBleConnection runs while the activity is visible, so the close calls
     * check it for null first.
     */
    private BLEManager mBleManager;
    /**
     * True when BLE hardware is available and, on Android 12 and later, both BLE permissions are
     * granted. A granted Bluetooth permission request re-evaluates it.
     */
    private boolean mBleSupported;
    /**
     * True only from onRandomReceived until a disconnect, error, stop or car switch clears it. It
     * gates enableCmdButtons, unlockCar and lockCar.
     */
    private boolean mBleAvailabe;
    /**
     * Target of every BLE call. It is rebuilt from the selected car's MAC, serial, this device's
     * UUID and the plate each time the selected car changes.
     */
    private DeviceInfo mCurDeviceInfo;
    private ImageButton mBleIcon;
    private ProgressBar mNetworkCmdProgress;
    private TextView mPlateText;
    private ImageButton mDropdownArrowRight;
    private ImageButton mDropdownArrowLeft;
    /**
     * One listener shared by the plate text and both arrows, so a swipe on any of them cycles
     * through the cars.
     */
    private OnSwipeTouchListener MyOnSwipeTouchListener;

    /**
     * Menu of the popup created in initOptionMenu, not the action bar menu. onPrepareOptionsMenu
     * adds or removes the beacon item in it.
     */
    private Menu mMenu;

    private View mCodePad;
    private TextView mStatusText;
    private Button mDigitButtons[];
    private ImageView mAsteriskFirst;
    private ImageView mAsteriskSecond;
    private ImageView mAsteriskThird;
    private ImageView mAsteriskFourth;
    private ImageView mSuccessGlow;

    private View mTwoBtnPad;

    private Button mCallSupportBtn;

    private ImageView mLockImgView;
    private Button mSimpleLockBtn;
    private ImageView mSimpleUnlockBtn;
    private Animation asteriskAnimation;
    private Toolbar mToolbar;

    private AtomicBoolean mRetryBleConnect = new AtomicBoolean();

    /**
     * Holds the digits typed on the pad or the saved code loaded for an automatic or two-button
     * unlock. Its contents are sent as the PIN in disarm calls and to the web request maker.
     */
    private StringBuilder mCode = new StringBuilder(CODE_LENGTH);
    private LocalStorage mStorage;

    /**
     * Snapshot of storage. Many paths reload it, and it is null or empty when no car remains.
     */
    private CarData[] mCars;
    /**
     * Index into mCars. It is -1 before onResume picks a car and again after the last car is
     * cleared. Most methods index mCars with it without a bounds check, so it must be valid
     * whenever mCars is non-null.
     */
    private int mCurCarIndex = -1;
    /**
     * Last known unlocked state. It is set from BLE results and the server result and reset when a
     * car is locked, switched or deleted.
     */
    private boolean mCarUnlocked = false;
    /**
     * True while the change-PIN fragment is shown. It changes what the back button does and how
     * server failures are reported.
     */
    public boolean changePassScreen = false;

    /**
     * Non-null only while a repetition cycle started by startUnlockCarRepetition is counting down.
     * stopUnlockCarRepetition uses that to decide whether to reset.
     */
    CountDownTimer unlockCarTimer;
    /**
     * Set when the app is opened from a beacon notification or a widget and a code is saved. Any
     * manual press and every BLE command result clears it again.
     */
    private boolean isAutoUnlockLogic = false;
    private boolean isAutoLockLogic = false;
    /**
     * Set when an unlock succeeds while the code pad is visible. This makes showUnlockSuccess play
     * the asterisk animation, and the end of the animation clears the flag.
     */
    private boolean firstTimeUnlocked;

    private boolean isInUnlockWebProcess;
    // set once onResume has registered the receivers: a resume that leaves for activation registers none
    private boolean mReceiversRegistered;

    /**
     * Character for each button index. Index 4 is the clear button, which onDigitClicked handles
     * before its lookup loop, so '#' is never appended to mCode.
     */
    private static final char[] DIGITS = new char[]{'1', '2', '3', '4', '#'};
    private static final int DIGIT_BUTTON_COUNT = 5;
    private static final int ASTERISK_BUTTON_INDEX = 4;
    /**
     * Typing the fourth digit triggers unlockCar, and the next press clears the buffer before
     * adding to it.
     */
    public static final int CODE_LENGTH = 4;
    /**
     * The asterisk fade repeats 5 times in reverse mode after its first pass, so 6 passes of 500
     * ms run for 3 seconds in total.
     */
    private static final int ANIMATION_REPEAT = 5;

    private Timer mEnableCodePadTimer;

    private Toast mToast;

    /**
     * Static so that the static PlayTask can reach it. onCreate creates a new pool and onDestroy
     * releases it.
     */
    private static SoundPool mSounds;
    /**
     * Pool sample ids indexed by SOUND_CLICK, SOUND_SUCCESS and SOUND_FAILURE, and filled in
     * onCreate.
     */
    private static int[] mSoundIDs = new int[3];
    private static final int NUM_OF_SOUNDS = 3;

    private static final int SOUND_CLICK = 0;
    private static final int SOUND_SUCCESS = 1;
    private static final int SOUND_FAILURE = 2;

    /**
     * Passed to handleError for unexpected parser results. It matches no named case and falls to
     * the default branch.
     */
    private static final int UNKNOWN_ERROR = -1;

    private static final int CHANGE_PIN_MENU_ITEM_LOCATION = 3;
    /**
     * Used as the order value when onPrepareOptionsMenu adds the beacon configuration item back to
     * the popup menu.
     */
    private static final int CONFIG_BEACON_MENU_ITEM_LOCATION = 4;

    /**
     * Shared between the PIN change and push registration paths. Each path replaces it before
     * sending, so a request uses whichever maker was built last.
     */
    NetworkRequestMaker requestMaker;

    /**
     * Set by saveNewPinCodeData and read by sendNewPinCode. Closing the change screen clears both
     * codes.
     */
    private String oldCode;
    private String newCode;

    /**
     * Token waiting for the push server to confirm it. saveTempNewFirebaseToken stores it and
     * empties it after an exact success reply.
     */
    private String tempNewFirebaseToken;

    private Timer mLockTimeoutTimer;
    /**
     * Created lazily from the car's platform id and the contents of mCode at that moment, then
     * reused by the later disarm checks and command requests.
     */
    private NetworkRequestMaker mWebRequestMaker;

    /**
     * Together with isBluetoothEnabled and isNotificationsEnabled, this must be true before
     * initBeaconMonitorAfterActivation can start beacon monitoring.
     */
    private boolean isLocationEnabled = false;
    private boolean isBluetoothEnabled = false;
    private boolean isNotificationsEnabled = false;
    private boolean isActivityVisible = false;
    /**
     * On the first missing location permission a disclosure is shown. Later checks request the
     * permission directly.
     */
    private boolean alreadyAskedForLocation = false;
    /**
     * Non-null while the notification dialog is showing, which keeps showNeedEnabledNotifications
     * from stacking a second dialog. Either dialog button clears it.
     */
    private AlertDialog.Builder notificationsPermissionAlertBuilder;

    /**
     * Background thread that checks each stored plate with the server. checkApprovals replaces it,
     * and results arrive in onCarApprovalResult.
     */
    private CarApprovalCheckThread mOwnerApprovalThread;
    private final int MAX_CHECKS = 3;
    private final int TIME_PER_CHECK = BLE_CMD_TIMEOUT;
    /**
     * Non-zero while a repetition cycle is counting. showUnlockSuccess returns early in that
     * state, so callers stop the repetition first.
     */
    private int checksCount = 0;
    /**
     * Number of follow-up disarm-status polls made so far. The first check after a disarm sets it
     * to 0, and each retry adds one.
     */
    private int retryCounter = 0;


    /**
     * Decides between activation and the code pad. When storage is not in STATE_READY,
     * startActivation finishes the activity and none of the views or the sound pool are set up.
     * Otherwise it inflates the layout, wires the views, loads the sounds and starts the approval
     * thread. The analytics start call at the end runs on both paths.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyApp.addLog(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);
        // create a toast to be used for the entire class
        mToast = Toast.makeText(this, "", Toast.LENGTH_LONG);
        // check if the activation process is not finished
        mStorage = LocalStorage.getInstace(getBaseContext());
        // Any state other than STATE_READY means activation is unfinished. The rest of the setup is
        // then skipped, and the layout is never inflated.
        if (mStorage.getState() != LocalStorage.STATE_READY) {
            // kick the user out of here to the activation activity if his device didn't pass the activation
            startActivation();
        } else {
            // Service URLs are loaded from cache only, with no network call. Success needs no
            // action, and a failure is just logged; onResume refreshes the map later.
            ServiceUrlManager.getInstance(this).initializeFromCacheOnly(new ServiceUrlManager.ServiceUrlCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(String errorMessage) {
                    MyApp.addLog(TAG, "Failed to initialize service URLs from cache: " + errorMessage);
                }
            });

            // make sure the ble service is supported
            mBleSupported = BleCommunicationManager.isBleAvailable(this) && checkIfBluetoothEnabled();
            // all is good, continue to view the code pad
            setContentView(R.layout.activity_code_pad);
            // The layout is inflated at this point, so every findViewById call must come after it.
            Utils.fixViewEdgesInScreen(findViewById(R.id.main_layout));
            Constants.Settings.loadSettingsFromPreferences(this);
            // map digit buttons
            findDigitButtons();

            // When the device has no screen lock, the user is asked to set one, because the
            // two-button pad and automatic unlocks need one.
            if (!DeviceUtils.isDeviceScreenLocked(this)) {
                askToSetDeviceAuthListening();
            }

            // Passes this activity as the LongPressLockCallback for the clear button.
            // onLongPressLockResult then calls lockCar.
            new LockLongPressCatcher(this, mDigitButtons[ASTERISK_BUTTON_INDEX]);
            // init password changer
            if (mStorage.loadStringDataWithKey("waitForChangePush") == null) {
                // Seeds an empty map when none is stored, so sendNewPinCode has an existing map to
                // read and extend.
                CodeUtils.saveWaitForChangePushAsString(this, new ArrayMap<>());
            }

            // Starts with BLE not ready. Only onRandomReceived makes it true after a connection
            // handshake.
            isInUnlockWebProcess = false;
            // set initial ble
            mBleAvailabe = false;
            // Must run before findAllViews, which attaches MyOnSwipeTouchListener to the plate and
            // arrows. In the other order the views would get a null listener.
            setupSwipeGesture(); // swipe gesture. left/right
            findAllViews();
            // Setup sound pool
            mSounds = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
            // The pool allows one stream at a time, so a new click or result sound can cut off the
            // previous one. The samples load asynchronously, and their ids are stored by sound
            // index.
            mSoundIDs[SOUND_CLICK] = mSounds.load(this, R.raw.digit_click, 1);
            mSoundIDs[SOUND_SUCCESS] = mSounds.load(this, R.raw.unlock_success, 1);
            mSoundIDs[SOUND_FAILURE] = mSounds.load(this, R.raw.unlock_fail, 1);
            // init
            initOptionMenu(findViewById(R.id.code_pad_menu_button));

            // Builds the fade animation once. playAsteriskAnimation reuses it for all four
            // indicators.
            initAsteriskAnimation();
            initToolbar();

            // Starts the approval check thread for all stored plates.
            checkApprovals();
            // Offers the vendor auto-start settings screen once, guarded by a stored flag.
            openAutoStartSettings();
        }
        ((MyApp) getApplication()).startCountly();
    }



    /**
     * Rebuilds the screen for the selected car every time the activity comes to the front. An
     * empty car list sends the user to activation and returns before any receiver is registered.
     * Otherwise it resolves the car index, closing the old BLE link if the car changed, refreshes
     * the plate, lock icon, arrows and saved-code flag, registers the token and Bluetooth
     * receivers, handles beacon and widget launch extras, starts the BLE connection, and runs the
     * permission and notification checks.
     */
    @Override
    protected void onResume() {
        MyApp.addLog(TAG, "onResume: ");
        super.onResume();
        // refresh the endpoint server URLs in background
        ServiceUrlManager.getInstance(this).refreshServiceMap(null);
        // Clears every notification the app has posted, including the beacon alert that may have
        // opened this screen.
        cancelBeaconNotification();
        // grab the entire list of cars
        mCars = mStorage.loadAllCars();
        // check if we have any car
        if (mCars == null || mCars.length == 0) {
            // kick the user out of here to the activation activity if his device didn't pass the activation
            mStorage.setState(LocalStorage.STATE_NO_DATA);
            // Storage is set to STATE_NO_DATA just before this, so the activation screen starts
            // from scratch.
            startActivation();
            return;
        }
        // Reads the saved current plate and falls back to index 0 when it is missing or unmatched.
        int defaultCarIndex = getDefaultCarIndex();
        // if there was another car before and we got back from the drivers list switch the content
        if (mCurCarIndex >= 0 && mCurCarIndex != defaultCarIndex) {
            // car were changed, disconnect the previous one and connect the relevant one.
            mBleIcon.setImageResource(R.drawable.bt_off_icon);
            mBleAvailabe = false;
            if (mBleManager != null) {
                mBleManager.closeConnection();
            }
        }
        // Example: on first resume mCurCarIndex is -1, so the comparison above is skipped and the
        // stored car index is adopted directly.
        mCurCarIndex = defaultCarIndex;

        // set default car
        mPlateText.setText(mCars[mCurCarIndex].toString());

        // Target built from the selected car. attemptBleConnection further down connects to
        // exactly this unit.
        mCurDeviceInfo = new DeviceInfo(mCars[mCurCarIndex].getStarlinkMac(),
                String.valueOf(mCars[mCurCarIndex].getStarlinkSerial()),
                DeviceUtils.getDeviceUUID(this),
                mCars[mCurCarIndex].getPlate());

        // The icon follows the stored flag. showLockIcon also clears the car's last unlock time
        // and marks mCarUnlocked false.
        if(mStorage.getIsVehicleLocked()){
            showLockIcon();
        } else {
            showUnlockIcon();
        }

        MyApp.addLog(TAG, "BT Available = " + mBleAvailabe);

        // onStop clears mBleAvailabe, so after a return from the background this usually shows the
        // off icon until onRandomReceived.
        if (mBleAvailabe) {
            enableCmdButtons();
            mBleIcon.setImageResource(R.drawable.bt_on_icon);
        } else {
            mBleIcon.setImageResource(R.drawable.bt_off_icon);
        }

        // The arrows appear only when there is more than one car to swipe between.
        if (mCars.length > 1) {
            mDropdownArrowRight.setVisibility(View.VISIBLE);
            mDropdownArrowLeft.setVisibility(View.VISIBLE);
        } else {
            mDropdownArrowRight.setVisibility(View.INVISIBLE);
            mDropdownArrowLeft.setVisibility(View.INVISIBLE);
        }

        // check if code is saved
        if (CodeUtils.getMBKeyCodeFromPrefs(this, mCars[mCurCarIndex].getPlate()).isEmpty()) {
            // An empty stored code for this plate means no PIN is saved. This flag selects the
            // code pad over the two-button pad and enables the automatic unlock paths.
            Constants.Settings.IS_CODE_SAVED = false;
        } else {
            Constants.Settings.IS_CODE_SAVED = true;
        }

        IntentFilter intentFilter = new IntentFilter(FIREBASE_TOKEN_CHANGED);
        // Registered as not exported, so only broadcasts from inside the app reach this receiver.
        registerReceiver(mFirebaseTokenReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        // Fetches the current push token and registers it with the server. The reply is handled in
        // handleRegisterToPushResult.
        updatePushTokenIfChanged();

        isActivityOn = true;
        // Chooses the two-button pad or the code pad from the screen lock state and IS_CODE_SAVED.
        updateViewAccordingToAuthLogic();
        // make sure the options menu can be modified/updated as needed, depending car and user type
        invalidateOptionsMenu();
        // make sure things like ble connectivity will be available after activation and return to this activity
        mRetryBleConnect.set(true);
        // before the first connection attempt, so a switch to the beacon's car connects to its unit
        handleBeaconNotificationStartup();
        // Runs after handleBeaconNotificationStartup, so a switch to the beacon's car has already
        // set mCurDeviceInfo and the connection targets that unit.
        if (mBleSupported) {
            attemptBleConnection();
        }

        // Tracks Bluetooth on and off so the connection can be dropped or retried.
        registerReceiver(mBluetoothChangesReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // Set only after both receivers are registered. The early return above leaves it false, so
        // onPause skips unregistering.
        mReceiversRegistered = true;
        // BLE is normally not ready yet at this point. The widget flag then waits, and
        // onRandomReceived runs the automatic unlock once the link is up.
        handleWidgetStartup();
        // Location permission feeds the beacon monitor setup through isLocationEnabled.
        checkIfLocationEnabled();
        checkIfNotificationsEnabled();
    }

    /**
     * Sets isActivityVisible before onResume runs, because attemptBleConnection refuses to connect
     * while this flag is false.
     */
    @Override
    protected void onStart() {
        super.onStart();
        MyApp.addLog(TAG, "--- Application moved to foreground! ---");
        // update flag
        isActivityVisible = true;
        Countly.sharedInstance().onStart(this);
    }

    /**
     * Drops the BLE session whenever the activity is hidden and marks BLE not ready. The command
     * buttons stay unusable until the next onRandomReceived.
     */
    @Override
    protected void onStop() {
        // update flag if needed
        isActivityVisible = false;
        mBleAvailabe = false;
        Countly.sharedInstance().onStop();
        if (mBleManager != null) {
            mBleManager.closeConnection();
        }
        super.onStop();
    }

    /**
     * Unregisters only what onResume registered. mReceiversRegistered prevents an unregister of
     * receivers that were never registered, which would throw IllegalArgumentException.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mFirebaseTokenReceiver != null && mReceiversRegistered) {
            unregisterReceiver(mFirebaseTokenReceiver);
        }
        if (mBluetoothChangesReceiver != null && mReceiversRegistered) {
            unregisterReceiver(mBluetoothChangesReceiver);
        }
        mReceiversRegistered = false;
    }

    /**
     * Releases the static sound pool. A sound played after this needs the new pool that a later
     * onCreate creates.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActivityOn = false;
        //Release Sound pool
        if (mSounds != null) {
            mSounds.release();
        }
    }

    /**
     * Replaces the stored intent, so the next onResume reads the beacon and widget extras from the
     * latest launch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Dialog that cannot be dismissed by tapping outside. Settings opens this app's details page,
     * and Close does nothing.
     */
    private void askToSetDeviceAuthListening() {
        // show dialog with a button that opens the app settings
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(getString(R.string.attention_title))
                .setMessage(R.string.need_enable_device_auth)
                .setPositiveButton(R.string.settings, (dialog, which) -> {
                    openDeviceAuthenticationMenu();
                }).setNeutralButton(R.string.close, (dialog, which) -> {
                }).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).show();
    }

    /**
     * Opens the system app-details page for this package. The new-task flag is added to the
     * intent.
     */
    private void openDeviceAuthenticationMenu() {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Removes all notifications this app has posted. A missing NotificationManager throws an
     * AssertionError.
     */
    private void cancelBeaconNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            throw new AssertionError("NotificationManager obj cannot be null");
        }
        notificationManager.cancelAll();
    }

    /**
     * setup the swipe gesture, left/right
     */
    private void setupSwipeGesture() {
        // Each swipe moves the selection one car and wraps around the ends. Example with 3 cars: a
        // right swipe at index 2 goes to 0, and a left swipe at index 0 goes to 2.
        // switchCarToNewIndex then reconnects BLE to that car's unit.
        MyOnSwipeTouchListener = new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
                MyApp.addLog(TAG, "onSwipeRight: ");
                int carCount = mCars.length;
                if (carCount > 0) {
                    int newCarIndex = mCurCarIndex + 1;
                    if (newCarIndex >= carCount) {
                        newCarIndex = 0;
                    }
                    switchCarToNewIndex(newCarIndex, false);
                }
            }

            @Override
            public void onSwipeLeft() {
                MyApp.addLog(TAG, "onSwipeLeft: ");
                int carCount = mCars.length;
                if (carCount > 0) {
                    int newCarIndex = mCurCarIndex - 1;
                    if (newCarIndex < 0) {
                        newCarIndex = carCount - 1;
                    }
                    switchCarToNewIndex(newCarIndex, false);
                }
            }
        };
    }

    /**
     * find and store reference to all views used in the code pad activity
     */
    private void findAllViews() {
        // Looks up every view the screen uses and attaches the shared swipe listener to the plate
        // and both arrows.
        mBleIcon = (ImageButton) findViewById(R.id.code_pad_ble_status_icon);
        mNetworkCmdProgress = (ProgressBar) findViewById(R.id.code_pad_network_command_progress);
        mPlateText = (TextView) findViewById(R.id.code_pad_plate_text);
        mDropdownArrowRight = (ImageButton) findViewById(R.id.dropdownArrowRight);
        mDropdownArrowLeft = (ImageButton) findViewById(R.id.dropdownArrowLeft);
        mToolbar = findViewById(R.id.top_bar_codepad_element);
        mPlateText.setOnTouchListener(MyOnSwipeTouchListener);
        mDropdownArrowRight.setOnTouchListener(MyOnSwipeTouchListener);
        mDropdownArrowLeft.setOnTouchListener(MyOnSwipeTouchListener);

        mCodePad = findViewById(R.id.code_pad_dgitis_scroller);
        mAsteriskFirst = findViewById(R.id.asterisk_first);
        mAsteriskSecond = findViewById(R.id.asterisk_second);
        mAsteriskThird = findViewById(R.id.asterisk_third);
        mAsteriskFourth = findViewById(R.id.asterisk_fourth);

        mSuccessGlow = findViewById(R.id.successGlow);
        mStatusText = findViewById(R.id.statusText);

        mCallSupportBtn = findViewById(R.id.call_mercedes_online_btn);

        mTwoBtnPad = findViewById(R.id.two_btn_pad_scroller);
        mLockImgView = findViewById(R.id.lock_img_view);
        mSimpleLockBtn = findViewById(R.id.simple_lock_btn);
        mSimpleUnlockBtn = findViewById(R.id.simple_unlock_btn);
    }

    /**
     * Uses the layout toolbar as the action bar when the layout has one.
     */
    private void initToolbar() {
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
        }
    }

    /**
     * Shows the two-button pad only when the device has a screen lock and a PIN is saved for the
     * current car. All other cases show the four-digit pad.
     */
    private void updateViewAccordingToAuthLogic() {
        if (DeviceUtils.isDeviceScreenLocked(this)) {
            if (Constants.Settings.IS_CODE_SAVED) {
                switchToTwoBtnPad();
            } else {
                switchToCodepadView();
            }
        } else {
            // show 4 digit numpad view as default
            switchToCodepadView();
        }
    }

    private void switchToCodepadView() {
        mCodePad.setVisibility(View.VISIBLE);
        mTwoBtnPad.setVisibility(View.INVISIBLE);
        mLockImgView.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the four indicators as well, because the two-button pad does not use them.
     */
    private void switchToTwoBtnPad() {
        mCodePad.setVisibility(View.INVISIBLE);
        mTwoBtnPad.setVisibility(View.VISIBLE);
        mLockImgView.setVisibility(View.VISIBLE);
        mAsteriskFirst.setVisibility(View.GONE);
        mAsteriskSecond.setVisibility(View.GONE);
        mAsteriskThird.setVisibility(View.GONE);
        mAsteriskFourth.setVisibility(View.GONE);
    }

    /**
     * Marks the current car as locked. It clears the car's last unlock time, stores the locked
     * flag, resets mCarUnlocked and asks the widgets to refresh. It relies on mCurCarIndex being
     * valid when mCars is set.
     */
    private void showLockIcon() {
        if (mCars != null) {
            CarData car = mCars[mCurCarIndex];
            if (car != null) {
                mStorage.clearLastUnlockTime(car.getPlate());
            }
        }
        mLockImgView.setImageResource(R.drawable.close_icon);
        mStorage.setVehicleLocked(true);
        mCarUnlocked = false;
        updateWidgetData();
    }

    /**
     * Marks the car as unlocked. An unlock time is stored only when none is recorded (0), so
     * repeated calls keep the first time, which checkUnlockTimeout compares with AUTOLOCK_TIMEOUT.
     * It does not change mCarUnlocked.
     */
    private void showUnlockIcon() {
        if (mCars != null) {
            CarData car = mCars[mCurCarIndex];
            if (car != null) {
                long lastUnlockTime = mStorage.getLastUnlockTime(car.getPlate());
                if (lastUnlockTime == 0) {
                    mStorage.setLastUnlockTime(System.currentTimeMillis(), mCars[mCurCarIndex].getPlate());
                }
            }
        }
        mLockImgView.setImageResource(R.drawable.open_icon);
        mStorage.setVehicleLocked(false);
        updateWidgetData();
    }

    /**
     * Sends an explicit update broadcast to the widget provider with the ids of all its placed
     * widgets, so each one redraws from the stored lock state.
     */
    private void updateWidgetData() {
        Intent intent = new Intent(this, MbkWidgetProvider.class);
        //set action for appWidget
        intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
        //set widget ids
        intent.putExtra("appWidgetIds",
                AppWidgetManager.getInstance(getApplication())
                        .getAppWidgetIds(
                                new ComponentName(getApplication(), MbkWidgetProvider.class)));

        sendBroadcast(intent);
    }

    /**
     * True when at least one widget of this provider is on the home screen.
     */
    private boolean isWidgetOn() {
        AppWidgetManager mgr = AppWidgetManager.getInstance(this);
        ComponentName cn = new ComponentName(this, MbkWidgetProvider.class);

        int widgetIds[] = mgr.getAppWidgetIds(cn);
        return widgetIds.length > 0;
    }

    /**
     * Handles a launch from the beacon notification. It clears the extra in the stored intent so a
     * later resume does not repeat the launch, and it switches to the car whose serial the beacon
     * is tied to. With a saved PIN it sets isAutoUnlockLogic, then unlocks after 200 ms if BLE is
     * already ready; otherwise the flag waits for onRandomReceived.
     */
    private void handleBeaconNotificationStartup() {
        Intent intent = getIntent();
        MyApp.addLog(TAG, "handleBeaconNotificationStartup BEACON_NOTIFICATION_ENTER_REGION = " + intent.getBooleanExtra("beaconNotificationEnterRegion", false));

        if (intent != null && intent.hasExtra("beaconNotificationEnterRegion") &&
                intent.getBooleanExtra("beaconNotificationEnterRegion", false)) {
            // reset in case we are coming back from it by clicking on the application icon
            intent.putExtra("beaconNotificationEnterRegion", false);
            MyApp.addLog(TAG, "Application opened from Beacon Notification");
            // Stays 0 when storage is missing, and then the lookup is skipped.
            int serialToSwitch = 0;
            if (mStorage != null) {
                serialToSwitch = mStorage.getBeaconRelevantSerial();
                // If the lookup yields -1, switchCarToNewIndex returns without changing anything.
                int beaconCarIndex = mStorage.getCarIndexInListWithSerial(serialToSwitch);
                if (beaconCarIndex != mCurCarIndex) {
                    switchCarToNewIndex(beaconCarIndex, false);
                }

            }
            if (Constants.Settings.IS_CODE_SAVED) {
                MyApp.addLog(TAG, "isAutoUnlockLogic = true");
                isAutoUnlockLogic = true;
                if (mBleManager != null && mBleAvailabe) {
                    // The 200 ms delay lets the current UI work finish before runAutoUnlockLogic
                    // checks BLE and loads the code.
                    new Handler().postDelayed(this::runAutoUnlockLogic, 200);
                } else
                    MyApp.addLog(TAG, "handleBeaconNotificationStartup: not calling 'runAutoUnlockLogic' since mBleManager = null or/and mBleAvailabe = false");
            } else {
                MyApp.addLog(TAG, "handleBeaconNotificationStartup: ERROR no saved pin code!");
            }
        }
    }

    /**
     * Same pattern as the beacon launch, for a widget launch but without a car switch. The extra
     * is cleared, and with a saved PIN the automatic unlock either runs now or waits for
     * onRandomReceived.
     */
    private void handleWidgetStartup() {
        Intent intent = getIntent();
        MyApp.addLog(TAG, "handleWidgetStartup WIDGET_STARTUP = " + intent.getBooleanExtra("widgetStartup", false));
        if (intent != null && intent.hasExtra("widgetStartup") &&
                intent.getBooleanExtra("widgetStartup", false)) {
            // reset in case we are coming back from it by clicking on the application icon
            intent.putExtra("widgetStartup", false);
            if (Constants.Settings.IS_CODE_SAVED) {
                isAutoUnlockLogic = true;
                if (mBleManager != null && mBleAvailabe)
                    new Handler().postDelayed(this::runAutoUnlockLogic, 200);
                else
                    MyApp.addLog(TAG, "handleWidgetStartup: Unlock ERROR");
            }
        }
    }

    /**
     * The array order must match DIGITS, because onDigitClicked maps a pressed button to its
     * character by array index.
     */
    private void findDigitButtons() {
        mDigitButtons = new Button[DIGIT_BUTTON_COUNT];
        mDigitButtons[0] = (Button) findViewById(R.id.code_digit_1_btn);
        mDigitButtons[1] = (Button) findViewById(R.id.code_digit_2_btn);
        mDigitButtons[2] = (Button) findViewById(R.id.code_digit_3_btn);
        mDigitButtons[3] = (Button) findViewById(R.id.code_digit_4_btn);
        mDigitButtons[ASTERISK_BUTTON_INDEX] = (Button) findViewById(R.id.code_digit_asterisk_btn);
    }

    /**
     * Fades the indicators from fully visible to invisible over 500 ms, in reverse with 5 repeats,
     * for 3 seconds in total. When it ends, the indicators are hidden and the view choice is
     * applied again. After a first successful unlock with a screen lock, that choice switches to
     * the two-button pad, and firstTimeUnlocked is cleared.
     */
    private void initAsteriskAnimation() {
        asteriskAnimation = new AlphaAnimation(1.0f, 0.0f);
        asteriskAnimation.setDuration(500);
        asteriskAnimation.setInterpolator(new LinearInterpolator());
        asteriskAnimation.setRepeatCount(ANIMATION_REPEAT);
        asteriskAnimation.setRepeatMode(Animation.REVERSE);
        asteriskAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                asterisksManager(0);
                updateViewAccordingToAuthLogic();
                firstTimeUnlocked = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Runs only while the code pad is visible. The same Animation instance starts on all four
     * indicators, so they blink together and a single end callback follows.
     */
    private void playAsteriskAnimation() {
        if (asteriskAnimation != null && mCodePad.getVisibility() == View.VISIBLE) {
            mAsteriskFirst.startAnimation(asteriskAnimation);
            mAsteriskSecond.startAnimation(asteriskAnimation);
            mAsteriskThird.startAnimation(asteriskAnimation);
            mAsteriskFourth.startAnimation(asteriskAnimation);
        }
    }

    /**
     * Enable/disable the 5 digit buttons in the code pad
     */
    private void enableDigitButtons(boolean enable) {
        // Covers all five buttons, including the clear button.
        for (Button b : mDigitButtons) {
            b.setEnabled(enable);
        }
    }

    /**
     * While the change-PIN screen is open, Back closes it, unless ChangePinCodeFragment.isLoading
     * is set, in which case Back is ignored. Otherwise the default behaviour runs.
     */
    @Override
    public void onBackPressed() {
        if (changePassScreen) {
            if(!ChangePinCodeFragment.isLoading)
                showPinCodeChangeScreen(false);
        } else
            super.onBackPressed();
    }


    // tap counter for opening the log screen
    int pressed = 0;
    /**
     * lastPressed holds the time of the last tap on the log trigger, and pressed counts the quick
     * taps before it, for Logger.
     */
    long lastPressed = 0;

    /**
     * Handles each pad tap. A tap first cancels any pending automatic lock or unlock, and a full
     * buffer is emptied before the new press counts. Example: tapping 1, 2, 3, 4 builds "1234",
     * shows four indicators and the glow, and calls unlockCar. A fifth tap starts a new code. The
     * clear button empties the buffer.
     */
    public void onDigitClicked(View v) {
        isAutoUnlockLogic = false;
        isAutoLockLogic = false;
        if (mCode.length() >= CODE_LENGTH) {
            mSuccessGlow.setVisibility(View.GONE);
            mCode.delete(0, mCode.length());
        }
        // The click sound plays on a pool thread so the UI thread does not wait for SoundPool.
        new PlayTask(SOUND_CLICK).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        int vId = v.getId();
        if (mDigitButtons[ASTERISK_BUTTON_INDEX].getId() == vId) { //if pressed asterisk button (clear button)
            mCode.delete(0, mCode.length());
            asterisksManager(mCode.length());
        } else { //if pressed digit
            for (int i = 0; i < mDigitButtons.length; i++) {
                if (mDigitButtons[i].getId() == vId) {
                    mCode.append(DIGITS[i]);
                    asterisksManager(mCode.length());
                    break;
                }
            }
        }
        // The unlock starts only on an exact length of 4. The reset above keeps the buffer from
        // growing past that.
        if (mCode.length() == CODE_LENGTH) {
            MyApp.addLog(TAG, "Try to unlock car from codepad");
            mSuccessGlow.setVisibility(View.VISIBLE);
            unlockCar();
        }
    }

    /**
     * Shows one indicator for each entered digit. Example: status 2 shows the first two and hides
     * the last two. Values outside 0 to 4 hide the first indicator and leave the rest as they
     * were.
     */
    private void asterisksManager(int status) {
        mAsteriskFirst.setVisibility(View.GONE);
        switch (status) {
            case 0:
                mAsteriskFirst.setVisibility(View.GONE);
                mAsteriskSecond.setVisibility(View.GONE);
                mAsteriskThird.setVisibility(View.GONE);
                mAsteriskFourth.setVisibility(View.GONE);
                break;
            case 1:
                mAsteriskFirst.setVisibility(View.VISIBLE);
                mAsteriskSecond.setVisibility(View.GONE);
                mAsteriskThird.setVisibility(View.GONE);
                mAsteriskFourth.setVisibility(View.GONE);
                break;
            case 2:
                mAsteriskFirst.setVisibility(View.VISIBLE);
                mAsteriskSecond.setVisibility(View.VISIBLE);
                mAsteriskThird.setVisibility(View.GONE);
                mAsteriskFourth.setVisibility(View.GONE);
                break;
            case 3:
                mAsteriskFirst.setVisibility(View.VISIBLE);
                mAsteriskSecond.setVisibility(View.VISIBLE);
                mAsteriskThird.setVisibility(View.VISIBLE);
                mAsteriskFourth.setVisibility(View.GONE);
                break;
            case 4:
                mAsteriskFirst.setVisibility(View.VISIBLE);
                mAsteriskSecond.setVisibility(View.VISIBLE);
                mAsteriskThird.setVisibility(View.VISIBLE);
                mAsteriskFourth.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Hides the glow and shows the status text with the success or error string, each in its own
     * fixed color.
     */
    private void handleResultOnAsterisksColor(boolean isSuccess) {
        mSuccessGlow.setVisibility(View.GONE);
        if (isSuccess) {
            mStatusText.setText(getBaseContext().getText(R.string.code_pad_success));
            mStatusText.setTextColor(Color.parseColor("#2fb9f7"));
            mStatusText.setVisibility(View.VISIBLE);
        } else {
            mStatusText.setText(getBaseContext().getText(R.string.code_pad_error));
            mStatusText.setTextColor(Color.parseColor("#e8048b"));
            mStatusText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Calls the service number from resources. Without CALL_PHONE permission it requests the
     * permission instead, and a grant in onRequestPermissionsResult calls back here with a null
     * view.
     */
    public void onCallMercedesOnlineClick(View v) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + getString(R.string.service_phone_number)));
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // kickoff permission handling
            PermissionsHandler.askPhonePerm(this);
        } else {
            startActivity(intent);
        }
    }

    /**
     * Returns null when no cars are loaded. Otherwise mCurCarIndex must be a valid index.
     */
    public CarData getCurrentCar() {
        if (mCars == null) {
            return null;
        }

        return mCars[mCurCarIndex];
    }


    /**
     * Server replies land here. The progress bar is hidden first, and a successful reply goes to
     * parseResult. A failure of a disarm request or a disarm check is reported through
     * handleError. While the change-PIN screen is open, any failure other than push registration
     * clears the loading flag, closes the screen and shows a server error dialog.
     */
    @Override
    public void onServerCommResult(int resultCode, NetworkRequestCodes commCode, String data) {
        // default -> disable activity progress indicator
        mNetworkCmdProgress.setVisibility(View.GONE);
        if (resultCode == STATUS_SUCCESS) {
            parseResult(commCode, data);
        } else {
            if (commCode == NetworkRequestCodes.REQUEST_DISARM || commCode == NetworkRequestCodes.REQUEST_CHECK_DISARM_COMMAND) {
                handleError(resultCode);
            }
            if (changePassScreen) {
                if (commCode != NetworkRequestCodes.REGISTER_PUSH) {
                    // Cleared before onBackPressed, because onBackPressed keeps the change screen
                    // open while the fragment is loading.
                    ChangePinCodeFragment.isLoading = false;
                    onBackPressed();
                    DialogHelper.get(this).show(R.string.network_error_server_error_ttl,
                            R.string.network_error_server_error_body, R.string.close);
                }
            }
        }
    }

    /**
     * Sends each successful reply to its handler by request type. Request types not listed here
     * are ignored.
     */
    private void parseResult(NetworkRequestCodes commCode, String data) {
        switch (commCode) {
            case REQUEST_DISARM:
                handleRequestDisarmResult(data);
                break;
            case REQUEST_SEND_CAR_COMMAND:
                handleCommandResult(data);
                break;
            case REQUEST_CHECK_DISARM_COMMAND:
                handleCommandResult(data);
                break;
            case REQUEST_GET_CAR_COMMANDS:
                handleCarCommandsResult(data);
                break;
            case REQUEST_CHANGE_PIN_CODE:
                handlePinCodeChangeResult(data);
                break;
            case REGISTER_PUSH:
                handleRegisterToPushResult(data);
                break;
        }
    }

    /**
     * Handles the server's reply to a PIN change. The loading flag is cleared before the screen
     * closes. The parser then selects one of three dialogs: request accepted, wrong current PIN
     * (isValidCredential false), or a generic server error.
     */
    private void handlePinCodeChangeResult(String data) {
        UpdateCodeParser updateCodeParser = new UpdateCodeParser(data);
        updateCodeParser.parse();
        ChangePinCodeFragment.isLoading = false;
        onBackPressed();
        // The fragment's progress view is hidden only if the fragment layout can still be found.
        View codePassLayout = findViewById(R.id.change_code_fragment_layout);
        if (codePassLayout != null) {
            codePassLayout.findViewById(R.id.change_code_progress_view).setVisibility(View.GONE);
        }
        if (updateCodeParser.isPassed()) {
            MyApp.addLog(TAG, "Server received the change code request successfully.");
            saveOldCode();
            DialogHelper.get(this).show(R.string.change_pin_code_send_success_ttl, R.string.change_pin_code_send_success_body, R.string.close);
        } else if (!updateCodeParser.isValidCredential()){
            MyApp.addLog(TAG, "Wrong pin code error from change-code service server.");
            DialogHelper.get(this).show(R.string.wrong_pin_code_credential_ttl, R.string.wrong_pin_code_credential_body, R.string.close);
        } else{
            MyApp.addLog(TAG, "Error from change-code service server.");
            DialogHelper.get(this).show(R.string.network_error_server_error_ttl, R.string.network_error_server_error_body, R.string.close);
        }
    }

    /**
     * Handles a reply about a disarm command sent through the server. A blacklisted result deletes
     * the current car and shows an alert. OK clears the stored guid, posts the disarm notification
     * and shows success. A still-pending result polls again after 2 s, up to 5 times, and then
     * gives up with a server error. Any other result, or an invalid reply, is reported as a server
     * error.
     */
    private void handleCommandResult(String data) {
        // enable UI, will be used in several response points
        enableCmdButtons();
        isInUnlockWebProcess = false;
        CheckCommandResultParser checkCommandResultParser = new CheckCommandResultParser(data);
        checkCommandResultParser.parse();
        if (checkCommandResultParser.isValid()) {
            // The current car is removed from storage here. deleteDaCar then re-checks what cars
            // remain and may send the user to activation.
            if (checkCommandResultParser.getResult() == ParserResults.RESULT_BLACKLISTED) {
                deleteDaCar(mCars[mCurCarIndex].getPlate(), true);
                showNotAuthorizedAlert();
            } else if (checkCommandResultParser.getResult() == ParserResults.RESULT_OK) {
                MyApp.addLog(TAG, "Web unlock success");
                // The stored guid is removed before success is shown, so no later poll reuses it.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().remove(CHECK_CMD_GUID).apply();
                mCarUnlocked = true;
                NotificationHelper.get(this).createNotification(NotificationHelper.REMOTE_DISARM, "", "", "");
                stopUnlockCarRepetition();
                showUnlockSuccess(mCarUnlocked);
            } else if (checkCommandResultParser.getResult() == ParserResults.RESULT_STILL_WAIT_CMD_RESULT) {
                // The server has not decided yet. The status is polled again after
                // MILLIS_CHECK_CMD_RESULT_AGAIN (2000 ms), at most MAX_RETRY_FOR_RESULT (5)
                // times.
                MyApp.addLog(TAG, "Web unlock received still unknown");
                //if not successful keep trying to get the status- max x times.
                if (retryCounter < MAX_RETRY_FOR_RESULT) {
                    // The guid is read back from preferences because the first check in
                    // handleRequestDisarmResult stored it. Each retry adds one to retryCounter, so
                    // the counter grows from 0 to 5 across the retries.
                    new Handler().postDelayed(() -> {
                        MyApp.addLog(TAG, "Web unlock try number " + retryCounter);
                        String guid = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(CHECK_CMD_GUID, "");
                        retryCounter += 1;

                        // Created here only if no earlier step built it. It takes mCode as it is
                        // now.
                        if( mWebRequestMaker == null) {
                            mWebRequestMaker = new NetworkRequestMaker(Integer.toString(mCars[mCurCarIndex].getPlatformId()), mCode.toString(), this);
                        }
                        new NetworkCommTask(mWebRequestMaker.makeDisarmCheckRequest(guid), this).execute();
                    }, MILLIS_CHECK_CMD_RESULT_AGAIN);
                } else {
                    MyApp.addLog(TAG, "Web unlock failed to get command status from server after "+ MAX_RETRY_FOR_RESULT +" requests");
                    // After the fifth unanswered retry the guid is removed and the failure is
                    // reported as a server error.
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().remove(CHECK_CMD_GUID).apply();
                    handleError(STATUS_SERVER_ERROR);
                }
            } else {
                MyApp.addLog(TAG, "Web unlock error");
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().remove(CHECK_CMD_GUID).apply();
                handleError(STATUS_SERVER_ERROR);
            }

            return;
        } else {
            MyApp.addLog(TAG, "Web unlock error");
            handleError(STATUS_SERVER_ERROR);
        }

    }

    /**
     * Reads a stored string from the PreferencesHandler settings under a fixed key. It returns an
     * empty string when nothing is stored, and the result is passed to the approval thread.
     */
    private String getPhoneNumberFromPrefs() {
        // grab the assigned pref name
        final String prefsMbkName = "666";
        // get the offloaded user number from prefs
        final SharedPreferences prefs = PreferencesHandler.getSettings(this);

        return prefs.getString(prefsMbkName, "");
    }

    /**
     * Handles the server's reply to a disarm request. On OK, after 4 s it resets the retry
     * counter, sends the first status check with the reply's guid and stores that guid for the
     * later polls in handleCommandResult. Error, bad credentials and unknown results go to
     * handleError with the matching code.
     */
    private void handleRequestDisarmResult(String data) {
        DisarmCommandParser disarmParser = new DisarmCommandParser(data);
        disarmParser.parse();
        if (disarmParser.isValid()) {
            switch (disarmParser.getResult()) {
                case RESULT_OK:
                    final Handler handler = new Handler();
                    // The progress bar stays on while the 4 s wait and the follow-up checks run.
                    // onServerCommResult hides it when each reply arrives.
                    mNetworkCmdProgress.setVisibility(View.VISIBLE);
                    // after a few seconds check if the service got the command
                    handler.postDelayed(() -> {
                        retryCounter = 0;
                        if( mWebRequestMaker == null) {
                            mWebRequestMaker = new NetworkRequestMaker(Integer.toString(mCars[mCurCarIndex].getPlatformId()), mCode.toString(), this);
                        }
                        // check if the service received the disarm command request from us
                        new NetworkCommTask(mWebRequestMaker.makeDisarmCheckRequest(disarmParser.getGuid()), this).execute();
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                        editor.putString(CHECK_CMD_GUID, disarmParser.getGuid());
                        editor.apply();
                    }, MILLIS_CHECK_CMD_RESULT);
                    break;
                case RESULT_ERROR:
                    handleError(STATUS_SERVER_ERROR);
                    break;
                case RESULT_BAD_CREDENTIALS:
                    handleError(STATUS_BAD_CREDENTIALS);
                    break;
                default:
                    handleError(UNKNOWN_ERROR);
                    break;
            }
        } else {
            handleError(STATUS_SERVER_ERROR);

        }
    }

    /**
     * Handles the server's list of car commands. It looks for the unlock command in the list;
     * without one it shows the not-supported feedback. With one, it sends that command with its
     * method id and its parameters parsed as an integer. Integer.parseInt throws
     * NumberFormatException when the parameters are not a plain number.
     */
    private void handleCarCommandsResult(String data) {
        CommandListParser parser = new CommandListParser(data);
        parser.parse();
        if (parser.isValid()) {
            switch (parser.getResult()) {
                case RESULT_OK:
                    // check if we have unlock command id
                    CommandData unlockCmd = parser.getUnlockCommand();
                    if (unlockCmd == null) {
                        // car does not support unlock command at all
                        showUnlockNotSupported();
                        return;
                    }
                    if(mWebRequestMaker == null){
                        mNetworkCmdProgress.setVisibility(View.VISIBLE);
                        mWebRequestMaker = new NetworkRequestMaker(Integer.toString(mCars[mCurCarIndex].getPlatformId()), mCode.toString(), this);
                    }
                    mNetworkCmdProgress.setVisibility(View.VISIBLE);
                    new NetworkCommTask(mWebRequestMaker.makeMbkCommandRequest(mCars[mCurCarIndex].getPlate(),
                            DeviceUtils.getDeviceUUID(this), unlockCmd.getMethodID(),
                            Integer.parseInt(unlockCmd.getParameters())), this).execute();
                    break;
                case RESULT_ERROR:
                    handleError(STATUS_SERVER_ERROR);
                    break;
                case RESULT_BAD_CREDENTIALS:
                    handleError(STATUS_BAD_CREDENTIALS);
                    break;
                default:
                    handleError(UNKNOWN_ERROR);
                    break;
            }
        } else {
            handleError(STATUS_SERVER_ERROR);
        }
    }

    /**
     * Shows the result of an unlock. It does nothing while a repetition cycle is counting
     * (checksCount non-zero). On success it saves mCode as this plate's PIN, marks the code as
     * saved and shows the unlocked icon. On failure it removes the saved PIN and returns to the
     * code pad. The status text, sound, toast and, when needed, the asterisk animation follow.
     */
    private void showUnlockSuccess(boolean success) {
        if (checksCount != 0) {
            return;
        }
        enableCmdButtons();
        mNetworkCmdProgress.setVisibility(View.GONE);

        int stringResID = R.string.unlock_successful;
        boolean showBadPin = false;

        if (success) {
            CodeUtils.saveMBKeyCodeToPrefs(this, mCode.toString(), mCars[mCurCarIndex].getPlate());
            Constants.Settings.IS_CODE_SAVED = true;
            stopUnlockCarRepetition();
            showUnlockIcon();
            // Only an unlock made from the visible code pad marks the first unlock. When the
            // animation ends, the view logic can then switch to the two-button pad.
            if (mCodePad.getVisibility() == View.VISIBLE) {
                firstTimeUnlocked = true;
            }
        } else {
            CodeUtils.removeMBKeyCodeFromPrefs(this, mCars[mCurCarIndex].getPlate());
            switchToCodepadView();
            Constants.Settings.IS_CODE_SAVED = false;
            stringResID = R.string.status_wrong_pin;
            showBadPin = true;
        }

        handleResultOnAsterisksColor(success);

        if (firstTimeUnlocked || showBadPin) {
            playAsteriskAnimation();
        }
        playResultSound(success);
        mToast.show(stringResID);
    }

    /**
     * Shows the result of a lock with the same status text, sound and toast as an unlock. A
     * successful lock also sets the locked icon and state. It does not save or remove the PIN.
     */
    private void showLockSuccess(boolean success) {
        int stringResID = R.string.lock_successful;

        if (success) {
            showLockIcon();
        } else {
            stringResID = R.string.lock_faild;
        }

        handleResultOnAsterisksColor(success);

        if (mCodePad.getVisibility() == View.VISIBLE) {
            playAsteriskAnimation();
        }

        playResultSound(success);
        mToast.show(stringResID);
    }

    /**
     * Maps a numeric unit status to a toast text. Status 1 also stops the unlock repetition. When
     * firstTime is set, a success or failure sound (success only for 1) and the asterisk animation
     * play as well.
     */
    private void showStatusUpdate(int status, boolean firstTime) {
        int statusStrId = R.string.status_unknown;
        // status can be one the following:
        // unlocked (1), locked (2), unauthorized (3), starlink error (4), wrong pin code (5)
        switch (status) {
            case 1:
                statusStrId = R.string.unlock_successful;
                // unlock succeeded, stop the unlock repetition timer
                stopUnlockCarRepetition();
                break;
            case 2:
                statusStrId = R.string.status_car_locked;
                break;
            case 3:
                statusStrId = R.string.status_phone_unauthorized;
                break;
            case 4:
                statusStrId = R.string.status_starlink_error;
                break;
            case 5:
                statusStrId = R.string.status_wrong_pin;
                break;
            default:
                break;
        }
        if (firstTime) {
            // here we consider 1 as OK and anything else as error
            playResultSound(status == 1);
            playAsteriskAnimation();
        }
        mToast.show(statusStrId);
    }

    /**
     * Feedback when the car has no unlock command. It clears the indicators, blinks them and plays
     * the failure sound.
     */
    private void showUnlockNotSupported() {
        asterisksManager(0);
        playAsteriskAnimation();
        playResultSound(false);
    }

    /**
     * Maps a network or server error code to a toast string. Bad credentials also run the
     * failed-unlock path, which removes the saved PIN and returns to the code pad. Every code
     * except no-network and server error stops the unlock repetition.
     */
    private void handleError(int errorCode) {
        int strId = R.string.network_arror_bad_param;
        switch (errorCode) {
            case STATUS_NO_NETWORK: // no network
                strId = R.string.network_error_no_network;
                break;
            case STATUS_SERVER_ERROR: // server error
                strId = R.string.network_error_server_error;
                break;
            case STATUS_BAD_CREDENTIALS: // wrong password
                // show a wrong phone PIN code error
                stopUnlockCarRepetition();
                strId = R.string.status_wrong_pin;
                showUnlockSuccess(false);
                break;
            case STATUS_PARAM_ERROR: // bad parameter
                strId = R.string.network_arror_bad_param;
                stopUnlockCarRepetition();
                break;
            default:
                stopUnlockCarRepetition();
                strId = R.string.network_error_unknow;
                break;
        }

        mToast.show(strId);
    }

    /**
     * TimerTask runs on a timer thread. enableCmdButtons moves the button changes to the UI thread
     * with runOnUiThread.
     */
    private class EnableNumPadTask extends TimerTask {

        @Override
        public void run() {
            enableCmdButtons();
        }
    }

    /**
     * Starts one round of a bounded retry. Each call adds one to checksCount, and calls 1 to 3
     * each start a 5 s countdown that calls unlockCar again when it finishes. A fourth call resets
     * the count to 0 and starts nothing, which ends the cycle.
     */
    private void startUnlockCarRepetition() {
        checksCount++;

        if (checksCount > MAX_CHECKS) {
            checksCount = 0;
        } else {
            mNetworkCmdProgress.setVisibility(View.VISIBLE);
            // The tick interval of 4999 ms is just under the 5000 ms total, so onTick does no work
            // and only onFinish matters.
            unlockCarTimer = new CountDownTimer(BLE_CMD_TIMEOUT, 4999) {


                public void onTick(long millisUntilFinished) {
                }

                // Runs on the thread that created the timer, which is the UI thread when this is
                // started from the activity.
                public void onFinish() {
                    unlockCar();
                }

            };
            unlockCarTimer.start();
        }
    }

    /**
     * Acts only while a countdown exists. It cancels the countdown, hides the progress bar,
     * re-enables the buttons and resets checksCount, so showUnlockSuccess can report again.
     */
    private void stopUnlockCarRepetition() {
        if(unlockCarTimer != null) {
            mNetworkCmdProgress.setVisibility(View.GONE);
            enableCmdButtons();
            unlockCarTimer.cancel();
            unlockCarTimer = null;
            checksCount = 0;
        }
    }

    /**
     * Plays one sample from the static pool on a background executor. The arguments are full left
     * and right volume, priority 0, no looping and normal speed. It needs mSounds to have been
     * created in onCreate.
     */
    public static class PlayTask extends AsyncTask<Void, Void, Void> {

        private int mIndex;

        public PlayTask(int index) {
            mIndex = index;
        }

        @Override
        protected Void doInBackground(Void... params) {
            mSounds.play(mSoundIDs[mIndex], 1, 1, 0, 0, 1);
            return null;
        }
    }

    /**
     * Selects the success or failure sample and plays it off the UI thread.
     */
    private void playResultSound(boolean isSuccess) {
        int soundIndex = isSuccess ? SOUND_SUCCESS : SOUND_FAILURE;
        new PlayTask(soundIndex).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Result of the owner approval check for one plate. That plate leaves the approval list in
     * either case. An approval stores the car as approved with the user type from the server. A
     * rejection deletes the car (closing BLE when it is the current car) and tells the user. mCars
     * is reloaded at the end so the array matches storage.
     */
    @Override
    public void onCarApprovalResult(boolean success, String plate, int approved, int userType) {
        MyApp.addLog(TAG, "onCarApprovalResult: " + plate + " approved = " + Boolean.toString(success));
        //no need to continue approval checks for this car.
        mStorage.removeFromApprovalList(plate);
        if (success) { // if the result is positive we update the car accordingly.
            CarData cd = mStorage.loadCar(plate);
            if (cd != null) {
                cd.setApproved(true);
                cd.setUserType(userType);
                mStorage.saveCar(cd, false);
            }
        } else { //if the result is negative we remove the car from local storage.
            // deleteDaCar takes care of cleaning internal references to removed car as well
            deleteDaCar(plate, (mCars[mCurCarIndex].getPlate().equals(plate)));

            showCarRemovedByOwnerAlert(plate);
        }

        // update the local reference to cars as well
        mCars = mStorage.loadAllCars();
    }

    /**
     * Linear search over the loaded cars. It returns an empty string when no car has the given
     * serial or no cars are loaded.
     */
    private String getPlateBySerial(int serial) {
        if (mCars == null || mCars.length <= 0) {
            return "";
        }
        for (CarData cd : mCars) {
            if (cd.getStarlinkSerial() == serial) {
                return cd.getPlate();
            }
        }
        return "";
    }

    /**
     * Re-checks the car list after a deletion, on the UI thread. With no cars left, storage goes
     * to STATE_NO_DATA and a dialog appears; its OK button clears the user data and BLE state and
     * starts activation. Otherwise it selects the stored default car, rebuilds the BLE target and
     * the plate, refreshes the saved-code flag and menu, reconnects BLE, restarts the approval
     * checks and clears the indicators.
     */
    private void checkVehiclesStatusOnDevice() {
        runOnUiThread(() -> {
            // Read car list after deletion.
            mCars = mStorage.loadAllCars();
            // check if we have any car
            if (mCars == null || mCars.length == 0) {
                // kick the user out of here to the activation activity if his device didn't pass the activation
                mStorage.setState(LocalStorage.STATE_NO_DATA);
                // Storage is wiped and activation starts only after the user presses OK. The state
                // is already STATE_NO_DATA before the dialog is shown.
                AlertDialog d = new AlertDialog.Builder(CodePadActivity.this).setTitle(R.string.error_ttl).setMessage(R.string.no_more_vehicles_in_memory).setNeutralButton(R.string.ok, (dialog, which) -> {
                    // clear all user data
                    mStorage.clearUserData();
                    // Set again after clearUserData, so the state left in storage is
                    // STATE_NO_DATA.
                    mStorage.setState(LocalStorage.STATE_NO_DATA);
                    mCars = null;
                    mCurCarIndex = -1;

                    mBleIcon.setImageResource(R.drawable.bt_off_icon);
                    mBleAvailabe = false;
                    if (mBleManager != null) {
                        mBleManager.closeConnection();
                    }
                    startActivation();
                }).create();
                d.show();
                return;
            }
            // set default car
            mCurCarIndex = getDefaultCarIndex();
            mPlateText.setText(mCars[mCurCarIndex].toString());
            mCurDeviceInfo = new DeviceInfo(mCars[mCurCarIndex].getStarlinkMac(),
                    String.valueOf(mCars[mCurCarIndex].getStarlinkSerial()),
                    DeviceUtils.getDeviceUUID(getApplicationContext()),
                    mCars[mCurCarIndex].getPlate());

            // With one car left there is nothing to swipe to, so the arrows are hidden.
            if (mCars.length == 1) {
                mDropdownArrowRight.setVisibility(View.INVISIBLE);
                mDropdownArrowLeft.setVisibility(View.INVISIBLE);
            }

            // The chosen plate is stored as current, so the next onResume selects the same car.
            mStorage.setCurrentCarPlate(mCars[mCurCarIndex].getPlate());

            // check if code is saved
            if (CodeUtils.getMBKeyCodeFromPrefs(this, mCars[mCurCarIndex].getPlate()).isEmpty()) {
                Constants.Settings.IS_CODE_SAVED = false;
            } else {
                Constants.Settings.IS_CODE_SAVED = true;
            }

            invalidateOptionsMenu();

            if (mBleSupported) {
                attemptBleConnection();
            }

            checkApprovals();
            asterisksManager(0);
        });
    }


    /**
     * Automatic unlock for the beacon and widget launches. It needs BLE ready and a saved PIN, and
     * it sends only while the flag is set and the device has a screen lock. The saved PIN replaces
     * mCode, and unlockCar runs after 200 ms.
     */
    private void runAutoUnlockLogic() {
        MyApp.addLog(TAG, "Run Auto Unlock Logic");
        if (!(mBleAvailabe && Constants.Settings.IS_CODE_SAVED)) {
            MyApp.addLog(TAG, "Unable to send automatic unlock command since BLE or pin code are not available");
            return;
        }
        if (isAutoUnlockLogic && DeviceUtils.isDeviceScreenLocked(this)) {
            mSuccessGlow.setVisibility(View.VISIBLE);
            MyApp.addLog(TAG, "Send automatic unlock command");
            mCode.setLength(0);
            mCode.append(CodeUtils.getMBKeyCodeFromPrefs(this, mCars[mCurCarIndex].getPlate()));
            new Handler().postDelayed(this::unlockCar, 200);
        }
    }

    /**
     * Automatic lock with the same BLE, saved-PIN, flag and screen-lock conditions as the
     * automatic unlock. lockCar runs after 200 ms.
     */
    private void runAutoLockLogic() {
        MyApp.addLog(TAG, "Run Auto Lock Logic");
        if (!(mBleAvailabe && Constants.Settings.IS_CODE_SAVED)) {
            MyApp.addLog(TAG, "Unable to send automatic lock command since BLE or pin code are not available");
            return;
        }
        if (isAutoLockLogic && DeviceUtils.isDeviceScreenLocked(this)) {
            MyApp.addLog(TAG, "Send automatic lock command");
            new Handler().postDelayed(this::lockCar, 200);
        }
    }

    /**
     * Changes only the icon and the ready flag. The BLE connection itself stays open.
     */
    private void stopBleConnection() {
        mBleIcon.setImageResource(R.drawable.bt_off_icon);
        mBleAvailabe = false;
    }

    /**
     * Opened for a result, so onActivityResult can detect that the drivers list removed the last
     * car.
     */
    private void goToCarsDriversList() {
        Intent intent = new Intent(this, CarsDriversListActivity.class);
        startActivityForResult(intent, CarsDriversListActivity.ACTIVITY_CODE);
    }

    public void goToConfigBeacon() {
        Intent intent = new Intent(this, ConfigBeaconActivity.class);
        startActivityForResult(intent, ConfigBeaconActivity.ACTIVITY_CODE);
    }

    /**
     * Index of the car whose plate matches the stored current plate, or 0 when nothing matches or
     * no cars are loaded.
     */
    private int getDefaultCarIndex() {
        String currentCarPlate = mStorage.getCurrentCarPlate();
        if (mCars != null) {
            for (int i = 0; i < mCars.length; i++) {
                if (mCars[i].getPlate().equals(currentCarPlate)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Connects only while the activity is visible, so the retries in onConnectionError stop once
     * the screen is hidden. It uses the shared BLEManager instance with this activity as callback
     * and returns true in every case.
     */
    private boolean attemptBleConnection() {
        MyApp.addLog(TAG, "Attempting to connect BLE...");
        if (isActivityVisible) {
            mBleManager = BLEManager.getInstance(getBaseContext());
            mBleManager.connect(mCurDeviceInfo, this);
        } else {
            MyApp.addLog(TAG, "Activity NOT Visible, cancelling BLE connection attempt");
        }
        return true;
    }

    /**
     * Simple Lock button onClick method
     */
    public void onSimpleLockBtnClicked(View view) {
        // A manual lock first cancels any pending automatic lock or unlock.
        MyApp.addLog(TAG, "Lock button clicked");
        isAutoUnlockLogic = false;
        isAutoLockLogic = false;
        lockCar();
    }

    /**
     * Simple Unlock button onClick method
     */
    public void onSimpleUnlockBtnClicked(View view) {
        // Loads the saved PIN for the current car into mCode and sends the unlock. When no PIN is
        // stored, it shows an error dialog and returns to the code pad for manual entry.
        MyApp.addLog(TAG, "Unlock button clicked");
        mSuccessGlow.setVisibility(View.VISIBLE);
        isAutoUnlockLogic = false;
        isAutoLockLogic = false;
        mCode.setLength(0);
        mCode.append(CodeUtils.getMBKeyCodeFromPrefs(this, mCars[mCurCarIndex].getPlate()));
        if (mCode != null && !mCode.toString().isEmpty()) {
            unlockCar();
        } else {
            DialogHelper.get(this).show(R.string.attention_title, R.string.saved_code_unavailable_internal_error, R.string.close);
            // could not get the saved code, fallback to code pad view
            switchToCodepadView();
        }
    }

    /**
     * Unlocks only over BLE. Without a ready link, a manual attempt shows the "only with
     * Bluetooth" dialog. An automatic attempt (isAutoUnlockLogic) gives up silently so the user
     * gets no dialog they did not trigger.
     */
    private void unlockCar() {
        MyApp.addLog(TAG, "Try to unlock car");
        if (mBleSupported && mBleAvailabe) {
            MyApp.addLog(TAG, "Try unlock BLE");
            MyApp.addLog(TAG, "unlockCar: mBleSupported && mBleAvailabe are true, calling unlockCarBT()");
            unlockCarBT();
        } else if (!(isAutoUnlockLogic)) {
            MyApp.addLog(TAG, "Try unlock WEB - Not available for users");
            showDisarmUnavailableWithoutBT();
            enableCmdButtons();
        }
    }

    /**
     * Non-cancelable notice that unlocking needs Bluetooth. The glow is hidden first because no
     * command will follow.
     */
    private void showDisarmUnavailableWithoutBT() {
        mSuccessGlow.setVisibility(View.GONE);
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(getString(R.string.attention_title))
                .setMessage(R.string.disarm_only_with_ble)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .show();
    }

    /**
     * Non-cancelable notice that locking needs Bluetooth.
     */
    private void showArmUnavailableWithoutBT() {
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(getString(R.string.attention_title))
                .setMessage(R.string.arm_only_with_ble)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .show();
    }




    /**
     * Sends the disarm with mCode to the current unit. mBleManager is non-null here because
     * mBleAvailabe becomes true only after attemptBleConnection has set it. The progress bar is
     * hidden again by onCommandResult or onCommandError, and the boolean result is only logged.
     */
    private void unlockCarBT() {
        MyApp.addLog(TAG, "unlockCarBT");
        isAutoUnlockLogic = false;
        isAutoLockLogic = false;
        mNetworkCmdProgress.setVisibility(View.VISIBLE);
        if (mBleManager.disarm(mCurDeviceInfo, mCode.toString(), this)) {
            MyApp.addLog(TAG, "unlockCarBT: Success send command");
        } else {
            MyApp.addLog(TAG, "unlockCarBT: Failed send command");
        }
    }


    /**
     * Sends the arm command over a ready BLE link, or tells the user that locking needs Bluetooth.
     * The outcome arrives in onCommandResult with command 2.
     */
    private void lockCar() {

        if (mBleSupported && mBleAvailabe) {
            MyApp.addLog(TAG, "Try to lock BLE");
            isAutoUnlockLogic = false;
            isAutoLockLogic = false;
            mNetworkCmdProgress.setVisibility(View.VISIBLE);
            boolean result = mBleManager.arm(mCurDeviceInfo, this);
            if (result) {
                MyApp.addLog(TAG, "lockCar: Success send command");
            } else {
                MyApp.addLog(TAG, "lockCar: Failed send command");
            }
        } else {
            MyApp.addLog(TAG, "Try lock WEB - Not available for users");
            showArmUnavailableWithoutBT();
        }
    }

    /**
     * Makes another car current. Negative indexes are ignored, and the index must be below
     * mCars.length. It closes the old BLE session, reconnects to the new unit, stores the plate as
     * current, refreshes the saved-code flag, menu and view, and finally shows the new car as
     * locked, which also clears its last unlock time.
     */
    private void switchCarToNewIndex(int newIndex, boolean showWrongCodeMsg) {
        if (newIndex <= -1) {
            return;
        }

        mCarUnlocked = false;
        mCurCarIndex = newIndex;

        mPlateText.setText(mCars[newIndex].toString());
        mCurDeviceInfo = new DeviceInfo(mCars[mCurCarIndex].getStarlinkMac(),
                String.valueOf(mCars[mCurCarIndex].getStarlinkSerial()),
                DeviceUtils.getDeviceUUID(this),
                mCars[mCurCarIndex].getPlate());
        mBleIcon.setImageResource(R.drawable.bt_off_icon);
        mBleAvailabe = false;
        if (mBleManager != null) {
            mBleManager.closeConnection();
        }
        if (mBleSupported) {
            attemptBleConnection();
        }
        // set this car as default
        mStorage.setCurrentCarPlate(mCars[mCurCarIndex].getPlate());
        // check if code is saved
        if (CodeUtils.getMBKeyCodeFromPrefs(this, mCars[mCurCarIndex].getPlate()).isEmpty()) {
            Constants.Settings.IS_CODE_SAVED = false;
        } else {
            Constants.Settings.IS_CODE_SAVED = true;
        }

        // make sure the options menu updates the change password item appropriately
        invalidateOptionsMenu();
        updateViewAccordingToAuthLogic();

        // show the lock icon for the newly selected car
        showLockIcon();
    }

    /**
     * Long press on the clear button goes straight to the lock path.
     */
    @Override
    public void onLongPressLockResult() {
        lockCar();
    }

    /**
     * Lists every car except the current one; the current car is skipped by object identity. A
     * chosen row is mapped back to its index in mCars. Example with 3 cars and current index 1:
     * rows are cars 0 and 2, so row 0 maps to 0 and row 1 (≥ 1) maps to 2.
     */
    public void onPlateClicked() {
        if (mCars.length > 1) {
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
            for (CarData car : mCars) {
                if (car != mCars[mCurCarIndex]) {
                    arrayAdapter.add(car.toString());
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int newCarIndex = (which >= mCurCarIndex) ? which + 1 : which;
                    switchCarToNewIndex(newCarIndex, false);
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * When the drivers list returns OK and storage is now in STATE_NO_DATA, the last car was
     * removed there. BLE is then dropped and the activity leaves for activation.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // STATE_NO_DATA after the drivers-list request means the last car was removed there, so
        // the activity leaves for activation.
        if (requestCode == CarsDriversListActivity.ACTIVITY_CODE) {
            // check if we came back from the drive list with an empty list of cars
            if ((resultCode == RESULT_OK) && (mStorage.getState() == LocalStorage.STATE_NO_DATA)) {
                mBleIcon.setImageResource(R.drawable.bt_off_icon);
                mBleAvailabe = false;
                if (mBleManager != null) {
                    mBleManager.closeConnection();
                }
                startActivation();
            }
        }
    }

    /**
     * Builds a themed popup menu anchored to the menu button. A tap on the button sets the item
     * handler and shows the popup. Changing the PIN is allowed only for owner-type users; other
     * users get an explanation dialog.
     */
    private void initOptionMenu(View v) {
        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(this, R.style.menuStyle);
        final PopupMenu menu = new PopupMenu(themeWrapper, v);
        mMenu = menu.getMenu();
        menu.getMenuInflater().inflate(R.menu.user_options, mMenu);

        v.setOnClickListener(v1 -> {
            menu.setOnMenuItemClickListener(item -> {
                int id = item.getItemId();
                if (id == R.id.menu_item_driver_management) {
                    goToCarsDriversList();
                } else if (id == R.id.menu_item_change_pin_code) {
                    if (mCars[mCurCarIndex].getUserType() != CarData.USER_TYPE_OWNER) {
                        DialogHelper.get(CodePadActivity.this).show(R.string.attention_title, R.string.change_code_not_allowed_body, R.string.close);
                    } else {
                        showPinCodeChangeScreen(true);
                    }
                } else if (id == R.id.menu_item_fingerprint_toggle) {
                    openDeviceAuthenticationMenu();
                } else if (id == R.id.menu_item_beacon_config) {
                    goToConfigBeacon();
                }
                return true;
            });
            menu.show();
        });
    }

    /**
     * Updates the popup's menu, not the action bar menu that is passed in. The beacon item is
     * present only when BLE is supported and the current car's unit reports beacon support. It is
     * added back at CONFIG_BEACON_MENU_ITEM_LOCATION when missing. invalidateOptionsMenu triggers
     * this method.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (mMenu != null) {
            if (mBleSupported) {
                if (mCars[mCurCarIndex].getIfBeaconStarlinkAvailable()) {
                    if (mMenu.findItem(R.id.menu_item_beacon_config) == null) {
                        mMenu.add(Menu.NONE, R.id.menu_item_beacon_config, CONFIG_BEACON_MENU_ITEM_LOCATION, getString(R.string.beacon_management));
                    }
                } else
                    mMenu.removeItem(R.id.menu_item_beacon_config);
            } else {
                mMenu.removeItem(R.id.menu_item_beacon_config);
            }
        }
        return true;
    }

    /**
     * Opens or closes the change-PIN screen. Opening stops any unlock repetition, shows a new
     * fragment and disables the plate selector and the support button. Closing restores them and
     * clears the pending old and new codes. The container visibility and changePassScreen follow
     * the argument.
     */
    private void showPinCodeChangeScreen(boolean activated) {
        if (activated) {
            stopUnlockCarRepetition();
            getSupportFragmentManager().beginTransaction().replace(R.id.change_code_fragment_container, new ChangePinCodeFragment()).commit();
            mCallSupportBtn.setVisibility(View.INVISIBLE);
            mPlateText.setEnabled(false);

        } else {
            mCallSupportBtn.setVisibility(View.VISIBLE);
            mPlateText.setEnabled(true);
            oldCode = null;
            newCode = null;
        }
        findViewById(R.id.change_code_fragment_container).setVisibility(activated ? View.VISIBLE : View.GONE);
        changePassScreen = activated;
    }


    /**
     * Enables the pad and both simple buttons only while BLE is ready, and does nothing otherwise.
     * The changes are posted to the UI thread, so BLE callbacks and timer tasks can call it.
     */
    private void enableCmdButtons() {
        if (mBleAvailabe) {
            runOnUiThread(() -> {
                enableDigitButtons(true);
                mSimpleUnlockBtn.setEnabled(true);
                mSimpleLockBtn.setEnabled(true);
            });
        }
    }

    /**
     * Clears the plate text, opens activation with the first_car extra and finishes this activity,
     * so Back does not return to an empty pad.
     */
    private void startActivation() {
        //clear rubbish values
        if (mPlateText != null) {
            mPlateText.setText("");
        }
        Intent intent = new Intent(this, ActivationActivity.class);
        intent.putExtra("first_car", true);
        startActivity(intent);
        finish();
    }

    /**
     * Collects all stored plates and starts a new approval thread for them with the stored value
     * from getPhoneNumberFromPrefs. A null car list makes clone throw, and the catch logs it and
     * starts nothing. A thread that is still running is told to quit before it is replaced.
     */
    private void checkApprovals() {
        //get cars and start thread for server-communication.
        List<String> tempList = new ArrayList<>();
        try {
            CarData[] cars = mStorage.loadAllCars().clone();
            for (int i = 0; i < cars.length; i++) {
                tempList.add(cars[i].getPlate());
            }
        } catch (Exception e) {
            MyApp.addLog(TAG, "Couldn't load cars from local storage");
            return;
        }
        String carsStringArray[] = tempList.toArray(new String[tempList.size()]);
        if (mOwnerApprovalThread != null && mOwnerApprovalThread.isAlive()) {
            stopApprovalsCheck();
        }
        mOwnerApprovalThread = new CarApprovalCheckThread(this, carsStringArray, getPhoneNumberFromPrefs(), this);
        mOwnerApprovalThread.start();
    }

    /**
     * Asks the approval thread to stop and drops the reference, so a finished check cannot be
     * stopped twice.
     */
    private void stopApprovalsCheck() {
        if (mOwnerApprovalThread != null) {
            mOwnerApprovalThread.quitRunning();
            mOwnerApprovalThread = null;
        }
    }

    /**
     * Removes one car. It clears the car's unlock time and sends the stop broadcast to beacon
     * monitoring when this car's serial is the beacon one, then deletes the car from storage. With
     * showEmptyCars it also drops the BLE session and stops beacon monitoring.
     * checkVehiclesStatusOnDevice then selects a remaining car or starts activation.
     */
    private void deleteDaCar(String plate, boolean showEmptyCars) {
        mCarUnlocked = false;
        mStorage.clearLastUnlockTime(plate);
        // check if the plate we are deleting is the one that should be relevant for beacon monitoring
        if (plate.equals(getPlateBySerial(mStorage != null ? mStorage.getBeaconRelevantSerial() : 0))) {
            // The beacon service is told to stop by broadcast when the beacon serial is the
            // deleted car's serial.
            Intent intent = new Intent("action_stop_beacon_service");// set relevant action
            getApplicationContext().sendBroadcast(intent); // send broadcast
        }
        mStorage.deleteCar(plate);
        if (showEmptyCars) {
            mBleIcon.setImageResource(R.drawable.bt_off_icon);
            mBleAvailabe = false;
            if (mBleManager != null) {
                mBleManager.closeConnection();
            }
            stopBeaconService();
        }
        checkVehiclesStatusOnDevice();
    }

    /**
     * Posted to the UI thread because the blacklist path can be reached from a network callback.
     */
    private void showNotAuthorizedAlert() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog d = new AlertDialog.Builder(CodePadActivity.this)
                        .setTitle(R.string.blacklisted_dialog_title)
                        .setMessage(R.string.blacklisted_dialog_message)
                        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //no need to do anything else.
                            }
                        }).create();
                d.show();
            }
        });

    }

    /**
     * The message is the removed plate followed by the localized explanation. It is posted to the
     * UI thread so the approval callback can call it.
     */
    private void showCarRemovedByOwnerAlert(String plate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String carTobeRemoved = plate + " " + getString(R.string.driver_was_removed_from_owner_body);
                AlertDialog d = new AlertDialog.Builder(CodePadActivity.this)
                        .setTitle(R.string.attention_title)
                        .setMessage(carTobeRemoved)
                        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //no need to do anything else.
                            }
                        }).create();
                d.show();
            }
        });
    }

    /**
     * Shows a BLE command error on the UI thread, because BLE results may arrive on another
     * thread.
     */
    private void showBleCommAlert(String errorTxt) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog d = new AlertDialog.Builder(CodePadActivity.this).setTitle(R.string.error_ttl).setMessage(errorTxt).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // nothing todo here, we dont care about that
                    }
                }).create();

                d.show();
            }
        });
    }

    /**
     * Estimates the lock state from the stored unlock time, and only while no BLE manager exists.
     * Example with an unlock stored at time T: at T + 90 s (under 120 s) the car shows unlocked;
     * at T + 130 s the time is cleared and the car shows locked. With no stored time it shows
     * locked.
     */
    private void checkUnlockTimeout() {
        MyApp.addLog(TAG, "Checking Unlock Timeout");
        if (mBleManager == null) {
            long lastUnlockTime = mStorage.getLastUnlockTime(mCars[mCurCarIndex].getPlate());
            if (lastUnlockTime != 0) {
                long curTime = System.currentTimeMillis();
                if (curTime - lastUnlockTime >= AUTOLOCK_TIMEOUT) {
                    mStorage.clearLastUnlockTime(mCars[mCurCarIndex].getPlate());
                    showLockIcon();
                } else {
                    mCarUnlocked = true;
                    showUnlockIcon();
                }
            } else {
                showLockIcon();
            }
        }
    }

    /**
     * Stores the old and new PIN and builds a request maker for the current plate. It must run
     * before sendNewPinCode, which returns without sending while either code is null.
     */
    public void saveNewPinCodeData(String oldPinCode, String newPinCode) {
        oldCode = oldPinCode;
        newCode = newPinCode;
        requestMaker = new NetworkRequestMaker(mCars[mCurCarIndex].getPlate(), this);
    }

    /**
     * Records the current plate with the current time in milliseconds in the stored
     * wait-for-change map, then sends the change request. The reply arrives in onServerCommResult
     * as REQUEST_CHANGE_PIN_CODE.
     */
    public void sendNewPinCode() {
        if (oldCode == null || newCode == null) {
            return;
        }
        String timeStamp = Long.valueOf(System.currentTimeMillis()).toString();
        ArrayMap<String, String> pinChangeArray = CodeUtils.getWaitForChangePushAsArray(this);
        pinChangeArray.put(mCars[mCurCarIndex].getPlate(), timeStamp);
        CodeUtils.saveWaitForChangePushAsString(this, pinChangeArray);
        mNetworkCmdProgress.setVisibility(View.VISIBLE);
        new NetworkCommTask(requestMaker.makeChangePinCodeRequest(mCars[mCurCarIndex].getId(),
                oldCode, newCode, DeviceUtils.getDeviceUUID(this)), this).execute();
    }

    /**
     * Stores the pending old PIN. When oldCode has already been cleared, nothing is written.
     */
    private void saveOldCode() {
        if (oldCode == null) {
            return;
        }
        CodeUtils.saveOldCodeToPrefs(this, oldCode);
    }

    /**
     * Whether or not a token is already stored, this fetches the current token and, when it is
     * non-empty, keeps it as pending and registers it. The stored value changes only after the
     * server confirms.
     */
    private void updatePushTokenIfChanged() {
        if (PreferencesHandler.getSettings(this).getString(FIREBASE_TOKEN, "").isEmpty()) {
            String fireBaseToken = FirebaseInstanceId.getInstance().getToken();
            if (fireBaseToken != null && !fireBaseToken.isEmpty()) {
                MyApp.addLog(TAG, "Firebase Token: " + fireBaseToken);
                tempNewFirebaseToken = fireBaseToken;
                registerToPushNotifications(fireBaseToken);
            }
        } else {
            String fireBaseToken = FirebaseInstanceId.getInstance().getToken();
            if (fireBaseToken != null && !fireBaseToken.isEmpty()) {
                MyApp.addLog(TAG, "Firebase Token: " + fireBaseToken);
                tempNewFirebaseToken = fireBaseToken;
                registerToPushNotifications(fireBaseToken);
            }
        }
    }

    /**
     * Sends this device's UUID, the current plate, app version, device model and OS version with
     * the token. mCars is reloaded first, and mCurCarIndex must still be valid for the new array.
     */
    public void registerToPushNotifications(String fireBaseToken) {
        requestMaker = new NetworkRequestMaker(this);
        String deviceUUID = DeviceUtils.getDeviceUUID(this);
        mCars = mStorage.loadAllCars();
        String carPlate = mCars[mCurCarIndex].getPlate();
        String deviceModel = DeviceUtils.getDeviceModel();
        String appVersion = Utils.getAppVersion(this);
        String AndroidVersion = Utils.getOSVersion();
        new NetworkCommTask(requestMaker.makeRegisterToPushRequest(fireBaseToken, deviceUUID, carPlate, appVersion, deviceModel, AndroidVersion), this).execute();
    }

    /**
     * Hidden gesture that opens the log screen. A tap within 500 ms of the previous one adds to
     * the count, and a slower tap resets it. Example: five quick taps give counts 0, 1, 2, 3, 4,
     * and the fifth tap opens LogActivity and resets the count.
     */
    public void Logger(View view) {
        if (System.currentTimeMillis() - lastPressed < 500) {
            pressed++;
        } else {
            pressed = 0;
        }
        lastPressed = System.currentTimeMillis();

        if (pressed == 4) {
            pressed = 0;
            Intent intent = new Intent(this, LogActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Only an exact success reply stores the pending token. Any other reply is logged and leaves
     * the stored token unchanged, so the next resume registers again.
     */
    private void handleRegisterToPushResult(String data) {
        if (data.matches(REGISTER_PUSH_SUCCESS)) {
            saveTempNewFirebaseToken();
        } else {
            MyApp.addLog(TAG, "Registration to Push server failed with error: " + data);
        }
    }

    /**
     * Stores the pending token as the accepted one and empties the pending value, so a duplicate
     * success reply writes nothing.
     */
    private void saveTempNewFirebaseToken() {
        if (!tempNewFirebaseToken.isEmpty()) {
            PreferencesHandler.getSettings(this).edit().putString(FIREBASE_TOKEN, tempNewFirebaseToken).apply();
            tempNewFirebaseToken = "";
        }
    }

    /**
     * Runs once: the flag is stored after the first attempt whether or not a screen opened. For a
     * few known manufacturers the intent targets their auto-start settings screen. The intent
     * starts only when the package manager resolves it, and any exception is logged. commit writes
     * the flag synchronously.
     */
    private void openAutoStartSettings() {
        boolean isAutoStartEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("autoStartEnabled", false);
        if (!isAutoStartEnabled) {
            try {
                Intent intent = new Intent();
                String manufacturer = Build.MANUFACTURER;
                if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                    intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                } else if ("oppo".equalsIgnoreCase(manufacturer)) {
                    intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
                } else if ("vivo".equalsIgnoreCase(manufacturer)) {
                    intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
                } else if ("Letv".equalsIgnoreCase(manufacturer)) {
                    intent.setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));
                } else if ("Honor".equalsIgnoreCase(manufacturer)) {
                    intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
                }
                List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (list.size() > 0) {
                    startActivity(intent);
                }
            } catch (Exception e) {
                Log.e("exc", String.valueOf(e));
            }
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("autoStartEnabled", true).commit();
        }
    }

    /**
     * Without fine location, the first check shows the disclosure and later checks request the
     * permission directly. With it, the check moves on to background location.
     */
    private void checkIfLocationEnabled() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            if (alreadyAskedForLocation) {
                PermissionsHandler.askLocationPerm(this);
            } else {
                alreadyAskedForLocation = true;
                PermissionsHandler.showLocationPermissionDisclosure(this);
            }
        } else {
            checkIfBackgroundLocationEnabled();
        }
    }

    /**
     * On Android 10 and later, background location is needed as well, and only then is
     * isLocationEnabled set here. Below Android 10 the flag is not changed by this method.
     */
    private void checkIfBackgroundLocationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                PermissionsHandler.askBackgroundLocationPerm(this);
            } else {
                isLocationEnabled = true;
            }
        }
    }

    /**
     * On Android 12 and later, both BLUETOOTH_CONNECT and BLUETOOTH_SCAN must be granted, and the
     * disclosure is shown otherwise. Older versions need no runtime Bluetooth permission, so the
     * result is true.
     */
    private boolean checkIfBluetoothEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                isBluetoothEnabled = true;
            } else {
                PermissionsHandler.showBluetoothPermissionDisclosure(this);
                isBluetoothEnabled = false;
            }
            return isBluetoothEnabled;
        } else {
            isBluetoothEnabled = true;
            return true;
        }
    }

    /**
     * Handles runtime permission replies. A phone grant retries the call. A Bluetooth grant
     * re-evaluates BLE support, and a location grant sets its flag; both then try the beacon
     * setup. A denied Bluetooth or location request is asked again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PermissionsHandler.PHONE_PERMISSION_REQUEST: // phone call permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onCallMercedesOnlineClick(null);
                }
                break;
            case PermissionsHandler.BLUETOOTH_PERMISSION_REQUEST: // bluetooth permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mBleSupported = BleCommunicationManager.isBleAvailable(this);
                    isBluetoothEnabled = true;
                    initBeaconMonitorAfterActivation();
                } else {
                    PermissionsHandler.askBluetoothPerm(this);
                }
                break;
            case PermissionsHandler.LOCATION_PERMISSION_REQUEST: // location permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    isLocationEnabled = true;
                    initBeaconMonitorAfterActivation();
                } else {
                    PermissionsHandler.askLocationPerm(this);
                }
                break;
            // The background location request is handled like the location request: on denial,
            // location permission is requested again.
            case PermissionsHandler.BACKGROUND_LOCATION_PERMISSION_REQUEST:
                // Checks only the first result, like the other cases, and a denial requests
                // foreground location again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initBeaconMonitorAfterActivation();
                } else {
                    PermissionsHandler.askLocationPerm(this);
                }
                break;
        }
    }

    /**
     * Notifications count as enabled only when the app's notifications are on and the beacon
     * monitor channel exists with an importance above none. A missing channel is created. Disabled
     * notifications also create the channel and ask the user, using the channel screen or the app
     * screen as fits. Only the fully enabled case continues to the beacon setup.
     */
    private void checkIfNotificationsEnabled() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            throw new AssertionError("NotificationManager obj cannot be null");
        }
        if (notificationManager.areNotificationsEnabled()) {
            NotificationChannel channel = notificationManager.getNotificationChannel("beacon_monitor_channel");
            if (channel != null) {
                if (channel.getImportance() != NotificationManager.IMPORTANCE_NONE) {
                    isNotificationsEnabled = true;
                    initBeaconMonitorAfterActivation();
                } else {
                    isNotificationsEnabled = false;
                    showNeedEnabledNotifications(getString(R.string.notify_chnl_disabled), true);
                }
            } else {
                Log.e(TAG, "ERROR! Couldn't find the specific notification channel!");
                isNotificationsEnabled = false;
                ConfigBeaconActivity.createNotificationChannel(this);
            }
        } else { // if notifications are disabled, create our channel and ask the user to enable notifications
            isNotificationsEnabled = false;
            ConfigBeaconActivity.createNotificationChannel(this);
            showNeedEnabledNotifications(getString(R.string.notify_application_disabled), false);
        }
    }

    /**
     * Open relevant screen to enable the notifications channel
     *
     * @param message    message for the dialog
     * @param isChannels whether to open the channel settings instead of the app notification settings
     */
    private void showNeedEnabledNotifications(String message, boolean isChannels) {
        // Builds and shows the dialog only when no notification dialog is open. Either button
        // clears the builder so a later check can show it again. Settings opens the channel page
        // or the app notification page for this package.
        if (notificationsPermissionAlertBuilder == null) {
            notificationsPermissionAlertBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
            notificationsPermissionAlertBuilder
                    .setTitle(getString(R.string.attention_title))
                    .setMessage(message)
                    .setNegativeButton(R.string.settings, (dialog, which) -> {
                        notificationsPermissionAlertBuilder = null;
                        Intent intent = isChannels ? new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS) : new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        if (isChannels)
                            intent.putExtra(Settings.EXTRA_CHANNEL_ID, "beacon_monitor_channel");
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                        startActivity(intent);
                    })
                    .setPositiveButton(R.string.close, (dialog, which) -> {
                        notificationsPermissionAlertBuilder = null;
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Starts beacon monitoring once after activation. It needs the stored from_activation_screen
     * flag plus location, Bluetooth and notification readiness. The flag is cleared before
     * continuing, so the grant callbacks that call this again do nothing.
     */
    private void initBeaconMonitorAfterActivation() {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("from_activation_screen", false) &&
                isLocationEnabled && isBluetoothEnabled && isNotificationsEnabled) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean("from_activation_screen", false);
            editor.apply();
            checkAutoBeaconEnableLogic();
        }
    }

    /**
     * Automatic beacon setup applies only with exactly one stored car, whose serial, MAC and plate
     * are used.
     */
    private void checkAutoBeaconEnableLogic() {
        mCars = mStorage.loadAllCars();
        if (mCars != null && mCars.length == 1) {
            startDefaultBeaconService(Integer.toString(mCars[0].getStarlinkSerial()),
                    BeaconDetector.getBeaconUUID(mCars[0].getStarlinkMac(), mCars[0].getStarlinkSerial()),
                    mCars[0].getStarlinkMac(), mCars[0].getPlate());
        }
    }

    /**
     * Takes a refreshed token from the in-app broadcast, keeps it as pending and registers it with
     * the push server.
     */
    private final BroadcastReceiver mFirebaseTokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String newToken = intent.getStringExtra(EXTRA_REFRESHED_TOKEN);
            tempNewFirebaseToken = newToken;
            registerToPushNotifications(newToken);
        }
    };

    /**
     * Does nothing when monitoring already runs. Otherwise it starts the detector for the given
     * unit, stores the beacon MAC and serial in default preferences and records the first car's
     * serial as the beacon one, which the caller guarantees is the only car.
     */
    private void startDefaultBeaconService(String carSerial, String beaconUUID, String deviceMacAddress, String carPlate) {
        MyApp.addLog(TAG, "Starting beacon monitoring");
        if (!BeaconDetector.isBeaconMonitoringOn(getApplicationContext())) {
            BeaconDetector.getInstance().initBeaconDetector(getApplicationContext(), carSerial, deviceMacAddress, beaconUUID, carPlate);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString("serviceBeaconMac", deviceMacAddress);
            editor.putString("serviceBeaconSerial", carSerial);
            editor.apply();
            if (mStorage != null)
                mStorage.setBeaconRelevantSerial(mCars[0].getStarlinkSerial());
        } else
            MyApp.addLog(TAG, "Beacon monitoring already ON");
    }

    /**
     * Stops monitoring through the shared detector instance.
     */
    private void stopBeaconService() {
        BeaconDetector.getInstance().stopBeaconMonitoring();
    }

    /**
     * When Bluetooth turns off, BLE is marked not ready and the session closes. When it turns back
     * on, a new connection attempt starts if BLE is supported. The transitional states are
     * ignored.
     */
    private final BroadcastReceiver mBluetoothChangesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        mBleIcon.setImageResource(R.drawable.bt_off_icon);
                        mBleAvailabe = false;
                        if (mBleManager != null) {
                            mBleManager.closeConnection();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                    case BluetoothAdapter.STATE_ON:
                        if (mBleSupported) {
                            attemptBleConnection();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                }
            }
        }
    };

    /**
     * A lost link marks BLE as not ready and switches the icon to off on the UI thread. A
     * successful connection changes nothing here, because readiness waits for onRandomReceived.
     */
    @Override
    public void onConnectionEvent(boolean wasConnected) {
        MyApp.addLog(TAG, "BLE onConnectionEvent: " + wasConnected);
        if (!wasConnected) {
            mBleAvailabe = false;
            runOnUiThread(() -> mBleIcon.setImageResource(R.drawable.bt_off_icon));
        }
    }

    /**
     * Handles a failed BLE connection. Bluetooth being off is only logged. A missing Bluetooth
     * permission marks BLE unavailable and shows an alert. Every other error logs the status code
     * and tries to connect again, and attemptBleConnection stops those retries while the activity
     * is hidden.
     */
    @Override
    public void onConnectionError(int errorId, int statusCode) {
        MyApp.addLog(TAG, "BLE onConnectionError: error ID = " + errorId + ", ble status code = " + statusCode);
        enableCmdButtons();
        switch (errorId) {
            case 1: //ERROR_BT_OFF:
                MyApp.addLog(TAG, "onConnectionError: BT is OFF");
                break;
            case 13: // ERROR_BLUETOOTH_PERMISSION_NOT_GRANTED:
                mBleAvailabe = false;
                runOnUiThread(() -> mBleIcon.setImageResource(R.drawable.bt_off_icon));
                AlertDialog d1 = new AlertDialog.Builder(this)
                        .setTitle(R.string.attention_title)
                        .setMessage(R.string.bluetooth_off)
                        .setNeutralButton(R.string.ok, (dialog, which) -> {
                        })
                        .create();
                d1.show();
                break;
            default: {
                switch (statusCode) {
                    case DeviceConnectionCallback.ERROR_TOO_MANY_GATT_CONNECTIONS:
                        MyApp.addLog(TAG, "onConnectionError: ERROR_TOO_MANY_GATT_CONNECTIONS");
                        break;
                    case DeviceConnectionCallback.ERROR_TIMEOUT_LMP:
                        MyApp.addLog(TAG, "onConnectionError: ERROR_TIMEOUT_LMP");

                        break;
                    case DeviceConnectionCallback.ERROR_TIMEOUT:
                        MyApp.addLog(TAG, "onConnectionError: ERROR_TIMEOUT");

                        break;

                    case DeviceConnectionCallback.ERROR_DEVICE_NOT_REACHABLE:
                        MyApp.addLog(TAG, "onConnectionError: ERROR_DEVICE_NOT_REACHABLE");

                        break;
                    default:
                        MyApp.addLog(TAG, "onConnectionError: " + statusCode);
                }
                // retry the connection
                attemptBleConnection();
            }
        }
    }

    /**
     * The link is ready once the unit's random value arrives, so BLE is marked available. On the
     * UI thread the buttons and icon update, then a pending automatic lock runs first, else a
     * pending automatic unlock, else the car status is requested after 200 ms.
     */
    @Override
    public void onRandomReceived() {
        MyApp.addLog(TAG, "Random Number Received");
        mBleAvailabe = true;
        runOnUiThread(() -> {
            // connection is ready: enable the buttons, then run the auto logic or request the car status
            enableCmdButtons();
            mBleIcon.setImageResource(R.drawable.bt_on_icon);
            MyApp.addLog(TAG, "onRandomReceived: isAutoLockLogic = " + isAutoLockLogic + ", isAutoUnlockLogic = " + isAutoUnlockLogic);
            if (isAutoLockLogic) {
                runAutoLockLogic();
            } else if (isAutoUnlockLogic) {
                runAutoUnlockLogic();
            } else {
                new Handler().postDelayed(this::getStatusFromBle, 200);
            }
        });
    }

    /**
     * Requests the car status over BLE with this activity as callback. The reply updates the lock
     * icon in onCommandResult.
     */
    private void getStatusFromBle() {
        if (mBleManager != null) {
            mNetworkCmdProgress.setVisibility(View.VISIBLE);
            mBleManager.getStatus(mCurDeviceInfo, this);
        }
    }

    /**
     * Interprets a BLE reply, where command 1 is disarm and command 2 is arm. Any result clears
     * the automatic flags, hides progress and re-enables the buttons. Unlocked reports success for
     * a disarm and an arm failure for an arm, and the reverse holds for locked. Unauthorized
     * deletes the current car. Status 5 on a disarm runs the failed-unlock path, which removes the
     * saved PIN. Already unlocked counts as a successful disarm.
     */
    @Override
    public void onCommandResult(int command, int status) {
        isAutoUnlockLogic = false;
        isAutoLockLogic = false;
        runOnUiThread(() -> {
            mNetworkCmdProgress.setVisibility(View.GONE);
            enableCmdButtons();
        });
        MyApp.addLog(TAG, "onCommandResult: command = " + command + ", result = " + status);
        switch (status) {
            case 1: //BleStatusCodeNameType::UNLOCKED:
                MyApp.addLog(TAG, "BLE UNLOCK cmd result = UNLOCKED");
                mCarUnlocked = true;
                if (command == 1) {
                    // we got unlock notification, check the response
                    runOnUiThread(() -> {
                        // The repetition is stopped first because showUnlockSuccess returns early
                        // while checksCount is non-zero.
                        stopUnlockCarRepetition();
                        showUnlockSuccess(mCarUnlocked);
                    });
                } else if (command == 2) {
                    showBleCommAlert(getString(R.string.arm_command_failed));
                }
                showUnlockIcon();
                break;
            case 2: //BleStatusCodeNameType::LOCKED:
                MyApp.addLog(TAG, "BLE UNLOCK cmd result = LOCKED");
                mCarUnlocked = false;
                if (command == 1) {
                    // an error occurred, disarm didnt work
                    showBleCommAlert(getString(R.string.disarm_command_failed));
                } else if (command == 2) {
                    runOnUiThread(() -> {
                        showLockSuccess(!mCarUnlocked);
                    });
                }
                showLockIcon();
                break;
            case 3: // BleStatusCodeNameType::UNAUTORISED:
                MyApp.addLog(TAG, "BLE command result = UNAUTHORIZED");
                runOnUiThread(() -> {
                    deleteDaCar(mCars[mCurCarIndex].getPlate(), true);
                    showNotAuthorizedAlert();
                });
                break;
            case 4: //BleStatusCodeNameType::COMMAND_ERROR:
                switch (command) {
                    case 1:
                        showBleCommAlert(getString(R.string.disarm_command_error));
                        break;
                    case 2:
                        showBleCommAlert(getString(R.string.arm_command_error));
                        break;
                    case 3:
                        showBleCommAlert(getString(R.string.status_command_error));
                        break;
                }
                break;
            case 5:
                // unlock was rejected, report the failure
                if (command == 1) {
                    mCarUnlocked = false;
                    runOnUiThread(() -> {
                        stopUnlockCarRepetition();
                        showUnlockSuccess(mCarUnlocked);
                    });
                }
                break;
            case 6: //BleStatusCodeNameType::BLOCKED:
                showBleCommAlert(getString(R.string.unit_is_blocked));
                break;
            case 7: //BleStatusCodeNameType::ALREADY_UNLOCKED:
                MyApp.addLog(TAG, "BLE UNLOCK cmd result = ALREADY_UNLOCKED");
                mCarUnlocked = true;
                if (command == 1) {
                    runOnUiThread(() -> {
                        stopUnlockCarRepetition();
                        showUnlockSuccess(mCarUnlocked);
                    });
                }
                showUnlockIcon();
                break;
            default:
                break;
        }
    }

    /**
     * A command could not be sent or answered. Progress is hidden and the buttons are re-enabled.
     * Only error 10 shows an alert, which includes the command number.
     */
    @Override
    public void onCommandError(int command, int error) {
        MyApp.addLog(TAG, "BLE onCommandError: error ID = " + error);
        mNetworkCmdProgress.setVisibility(View.GONE);
        enableCmdButtons();
        switch (error) {
            case 10:
                showBleCommAlert(getString(R.string.send_command_error) + ", (" + command + ")");
                break;
            default:
                break;
        }
    }
}
