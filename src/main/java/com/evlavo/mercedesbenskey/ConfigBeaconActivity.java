/*
 * Lets the user switch background beacon monitoring on or off for the shown car, and keeps the
 * switch in line with the monitor's state. onResume first checks that app notifications and the
 * beacon_monitor_channel channel are enabled, and stops monitoring if they are not. setupViewData
 * then reloads the current car and checks the switch only when monitoring is on for that same
 * car's serial. Turning the switch on runs onCheckedChanged, which needs enabled notifications and
 * a saved code. It then starts monitoring through enableBeacon, or restarts it for a different car
 * through updateBeaconDetector. In custom-distance mode with no stored distance, two dialogs and a
 * 10-second countdown end in an ACTION_SET_CUSTOM_DISTANCE broadcast.
 */
package com.evlavo.mercedesbenskey;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.evlavo.mercedesbenskey.beaconUtils.BeaconDetector;
import com.evlavo.mercedesbenskey.bleutils.BleCommunicationManager;
import com.evlavo.mercedesbenskey.codeUtils.CodeUtils;
import com.evlavo.mercedesbenskey.constants.Constants;
import com.evlavo.mercedesbenskey.generalUtils.Utilities;
import com.evlavo.mercedesbenskey.handlers.PermissionsHandler;
import com.evlavo.mercedesbenskey.storageutils.CarData;
import com.evlavo.mercedesbenskey.storageutils.LocalStorage;
import com.evlavo.mercedesbenskey.uiutils.Utils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class ConfigBeaconActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "ConfigBeaconActivity";
    private Toolbar mToolbar;
    private TextView mPlateTextBeacon;
    private ImageButton mBackBtn;
    /**
     * Distance mode saved to storage when monitoring starts; initRadioButtons replaces it with the
     * last stored pick, and only BEACON_DISTANCE_CUSTOM changes behaviour in this class.
     */
    private float mWantedDistance = Constants.BEACON_DISTANCE_HIGH;
    /**
     * Set by checkIfCodeSavedCurrentCar on each resume; the switch can only be turned on while
     * this is true.
     */
    private boolean isCodeSaved;
    /**
     * Result of the last checkIfNotificationsEnabled run; it starts false, so the switch is
     * refused until onResume has run the check.
     */
    private boolean isNotificationsEnabled = false;
    /**
     * Index into mCars of the shown car; setupViewData derives it again from the stored plate on
     * each resume.
     */
    private int mCurCarIndex;
    private LocalStorage mStorage;
    private CarData[] mCars;
    private Switch mToggleBtnBeacon;
    /**
     * True when monitoring is on and the stored monitored serial maps to the shown car; it decides
     * between leaving the monitor alone and restarting it for this car.
     */
    private boolean samePlateAsServiceListen;


    public static final String ACTION_STOP_BEACON_SERVICE = "action_stop_beacon_service";
    /**
     * Broadcast action sent when the custom-distance countdown runs out while its dialog is still
     * showing.
     */
    public static final String ACTION_SET_CUSTOM_DISTANCE = "action_set_custom_distance";
    public static final int ACTIVITY_CODE = 1002;
    /**
     * Static flag, true from onResume until onDestroy; nothing clears it in onPause, so it stays
     * true while the screen is paused.
     */
    public static boolean isActivityOn;
    /**
     * Holds the current custom-distance dialog; startCustomDistanceCountdown replaces the prompt
     * with the countdown dialog, whose isShowing state onFinish checks.
     */
    private AlertDialog customDistanceDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_beacon);
        Utils.fixViewEdgesInScreen(findViewById(R.id.config_beacon_layout));

        initViews();
        initToolbar();

        mStorage = LocalStorage.getInstace(getBaseContext());
        mCars = mStorage.loadAllCars();
        mCurCarIndex = 0;
        // With no stored cars, the state is reset to no data and the screen closes with RESULT_OK;
        // later code indexes mCars directly.
        if (mCars == null) { //No cars loaded, close the screen
            mStorage.setState(LocalStorage.STATE_NO_DATA);
            setResult(RESULT_OK);
            finish();
        }
        initRadioButtons();

        //Create notification channel
        createNotificationChannel(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs before setupViewData, so isNotificationsEnabled is current before the switch state
        // is set and the user can touch it.
        checkIfNotificationsEnabled();
        setupViewData();
        isActivityOn = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActivityOn = false;
    }

    private void setupViewData() {
        // Uses mCurCarIndex from the previous run (0 on the first resume), before it is derived
        // again from the stored plate below.
        checkIfCodeSavedCurrentCar();
        boolean isServiceOn = BeaconDetector.isBeaconMonitoringOn(getApplicationContext());
        samePlateAsServiceListen = false;
        String currentCarPlate = mStorage.getCurrentCarPlate();
        mCurCarIndex = Utilities.getCarIndexByPlate(currentCarPlate, mCars);
        mPlateTextBeacon.setText(mCars[mCurCarIndex].toString());
        // The stored serial is read only while monitoring is on; a serial of 0 or below means no
        // car is recorded as monitored.
        if (isServiceOn && mStorage != null) {
            int currentBeaconSerial = mStorage.getBeaconRelevantSerial();
            if (currentBeaconSerial > 0)
            {
                String currentServiceCarPlate = mCars[Utilities.getCarIndexBySerial(currentBeaconSerial, mCars)].toString();
                // Case-insensitive match of the stored plate against the monitored car's
                // toString(), e.g. "ab12" matches "AB12".
                if(currentCarPlate.compareToIgnoreCase(currentServiceCarPlate) == 0) {
                    samePlateAsServiceListen = true;
                }
            }
        }

        // Changing the checked state here also runs onCheckedChanged; with monitoring on for this
        // car and a saved code, its on branch leaves the monitor as it is.
        runOnUiThread(()-> {
            if (mToggleBtnBeacon != null) {
                mToggleBtnBeacon.setChecked(samePlateAsServiceListen && isServiceOn);
            }
        });
        // With monitoring off, the stored monitored serial goes back to 0 so no stale car can
        // match on a later resume.
        if (!isServiceOn) {
            if (mStorage != null) {
                mStorage.setBeaconRelevantSerial(0);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PermissionsHandler.PHONE_PERMISSION_REQUEST: //Call phone permission request
                // When the call permission is granted, the call is tried again with a null view,
                // which the handler does not use.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onCallMercedesOnlineClick(null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Check if the app notifications and the beacon notification channel are enabled.
     * Otherwise stops the beacon service and asks the user to enable them.
     */
    private void checkIfNotificationsEnabled() {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // A missing NotificationManager is treated as a programming error and crashes the
        // activity.
        if (notificationManager == null) {
            throw new AssertionError("NotificationManager obj cannot be null");
        }
        if (notificationManager.areNotificationsEnabled()) {
            // Looks up the channel by the same id that createNotificationChannel registers.
            NotificationChannel ntfChannel = notificationManager.getNotificationChannel("beacon_monitor_channel");
            if (ntfChannel != null) {
                // A channel the user set to IMPORTANCE_NONE counts as disabled: monitoring stops
                // and the dialog links to that channel's own settings.
                if (ntfChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    isNotificationsEnabled = false;
                    stopBeaconService();
                    showNeedEnabledNotifications(getString(R.string.notify_chnl_disabled), true);
                } else { //Everything is set and ok
                    isNotificationsEnabled = true;
                }
            } else { //Couldn't find the specific channel
                // Only logged here; no dialog is shown for a missing channel.
                Log.e(TAG, "ERROR! Couldn't find the specific notification channel!");
                isNotificationsEnabled = false;
                stopBeaconService();
            }
        } else { //App is disabled, Ntf not allow to post
            isNotificationsEnabled = false;
            stopBeaconService();
            showNeedEnabledNotifications(getString(R.string.notify_application_disabled), false);
        }
    }

    private void showNeedEnabledNotifications(String msg, boolean isSpecificChannel) {
        // Not cancelable; Close only dismisses it, and the check runs again on the next onResume
        // or switch-on, showing the dialog again while notifications stay disabled.
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(getString(R.string.attention_title))
                .setMessage(msg)
                .setNegativeButton(R.string.settings, (dialog, which) -> {
                    Intent intent;
                    if (isSpecificChannel) { //For entire specific channel
                        intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_CHANNEL_ID, "beacon_monitor_channel");
                    } else { //For entire application disabled
                        intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    }
                    // The package extra is added for both the channel and the app settings screen
                    // so that either screen opens for this app.
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivity(intent);
                })
                .setPositiveButton(R.string.close,(dialog, which) -> {
                    //Note: we expect that this popup will appear again when user will press again
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .show();
    }

    private void initViews() {
        mToolbar = findViewById(R.id.top_bar_element);
        mBackBtn = findViewById(R.id.back_btn);
        mPlateTextBeacon = findViewById(R.id.config_beacon_plate_text);
        mToggleBtnBeacon = findViewById(R.id.toggleButtonBeacon);
        // The activity itself receives switch changes in onCheckedChanged.
        mToggleBtnBeacon.setOnCheckedChangeListener(this);
    }

    private void initToolbar() {
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            // The back button is wired only when the toolbar was found.
            mBackBtn.setVisibility(View.VISIBLE);
            mBackBtn.setOnClickListener(view -> {
                onBackPressed();
            });
        }
    }

    private void initRadioButtons() {
        if (mStorage != null) {
            mWantedDistance = mStorage.getLastBeaconDistancePick();
            // A stored pick of 0 is read as no pick yet; it falls back to BEACON_DISTANCE_HIGH and
            // saves that, so later reads get a real value.
            if (mWantedDistance == 0) {
                mWantedDistance = Constants.BEACON_DISTANCE_HIGH;
                mStorage.setLastBeaconDistancePick(mWantedDistance);
            }
        }
    }

    /**
     * Needs a car with a Starlink MAC and a positive serial. Otherwise an error is shown, and its
     * OK button unchecks the switch, which calls stopBeaconService. The Timer started in
     * updateBeaconDetector runs this on the UI thread too.
     */
    private void enableBeacon() {
        CarData car = mCars[mCurCarIndex];
        if (car == null || car.getStarlinkMac() == null || car.getStarlinkSerial() <= 0){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error_ttl);
            builder.setMessage(getString(R.string.error_enable_beacons));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mToggleBtnBeacon.setChecked(false);
                }
            });
            AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        } else{
            // Passes the serial as a decimal string and a UUID that BeaconDetector derives from
            // the car's MAC and serial.
            startBeaconMonitor(Integer.toString(car.getStarlinkSerial()),BeaconDetector.getBeaconUUID(car.getStarlinkMac(), car.getStarlinkSerial()),car.getStarlinkMac(),car.getPlate());
            if(mStorage!=null) {
                // Records which car is monitored; setupViewData matches this serial against the
                // shown car on resume.
                mStorage.setBeaconRelevantSerial(car.getStarlinkSerial());
                mStorage.setCurrentCarPlate(car.getPlate());
                mStorage.setLastBeaconDistancePick(mWantedDistance);
            }

            //Set custom distance dialog if current beacon is on custom distance mode
            if (mWantedDistance == Constants.BEACON_DISTANCE_CUSTOM) {
                SharedPreferences pref =  PreferenceManager.getDefaultSharedPreferences(this);
                // Custom distances are stored per plate under "serviceBeaconCustomDistance" plus
                // the plate; the default of -1 means none is stored yet, which leads to the
                // prompt.
                float customDistance = pref.getFloat("serviceBeaconCustomDistance" + mCars[mCurCarIndex].getPlate(), -1);
                if (customDistance == -1) {
                    //Custom distance requires BT turned on for measuring RSSI.
                    if (BleCommunicationManager.isBleEnabled(this)) { //BT is ON
                        // Posts its dialog to the UI thread itself.
                        promptUserToSetCustomDistance();
                    } else { //BT is OFF - stop beacon service
                        // Monitoring was already started above, so it is stopped again.
                        stopBeaconService();
                        Toast.makeText(ConfigBeaconActivity.this, getString(R.string.need_bt_for_custom_distance), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

    }

    public static void createNotificationChannel(Context context) {
        // Same channel id that checkIfNotificationsEnabled and the settings intent look up;
        // running this on each onCreate does not reset an importance the user has changed, since
        // Android keeps user settings for an existing channel.
        NotificationChannel notificationChannel = new NotificationChannel("beacon_monitor_channel", context.getString(R.string.notify_chnl_name),
                NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE); //Hides sensitive content on a secure Lockscreen.
        notificationChannel.setDescription(context.getString(R.string.notify_chnl_description));
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    private void startBeaconMonitor(String serial, String beaconUUID, String normalizeMac, String plate) {
        Context ctx = getApplicationContext();
        MyApp.addLog(TAG, "Starting beacon monitoring");
        // Start is skipped while monitoring reads as on, which is why updateBeaconDetector stops
        // the monitor and waits before enabling it again.
        if(!BeaconDetector.isBeaconMonitoringOn(ctx)){
            BeaconDetector.getInstance().initBeaconDetector(getApplicationContext(),serial,normalizeMac,beaconUUID,plate);
            SharedPreferences pref =  PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor e = pref.edit();
            // The MAC and serial are also kept in default SharedPreferences under serviceBeaconMac
            // and serviceBeaconSerial.
            e.putString("serviceBeaconMac", normalizeMac);
            e.putString("serviceBeaconSerial", serial);
            e.apply();
            if(mStorage != null) {
                mStorage.setBeaconRelevantSerial(mCars[0].getStarlinkSerial());//Save to local storage current beacon serial
            }
        } else { //Beacon monitoring was already enabled
            MyApp.addLog(TAG, "Beacon monitoring already ON");
        }
    }

    private void stopBeaconService() {
        BeaconDetector.getInstance().stopBeaconMonitoring();
    }

    /**
     * Stops the current monitor and re-enables it for the selected car after 1000 ms, because
     * startBeaconMonitor skips the start while monitoring still reads as on. The task runs on a
     * Timer background thread, which hands enableBeacon to the UI thread and then ends.
     */
    private void updateBeaconDetector() {
        stopBeaconService();

        Timer timer = new Timer();
        TimerTask startBeaconTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> enableBeacon());
                timer.cancel();
            }
        };
        timer.schedule(startBeaconTask, 1000L);
    }


    private void promptUserToSetCustomDistance() {
        //Must run on UI thread!
        runOnUiThread(() -> {
            // Cancel stops the monitor that enableBeacon has just started, and Set moves on to the
            // countdown; back and outside taps are blocked, so one of the two must be picked.
            customDistanceDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.set_custom_distance_ttl)
                    .setMessage(R.string.set_custom_distance_body)
                    .setCancelable(false)
                    .setNegativeButton(R.string.cancel, (dialog, which) -> {
                        stopBeaconService();
                    })
                    .setPositiveButton(R.string.set, (dialog, which) -> {
                        startCustomDistanceCountdown();
                    })
                    .create();
            customDistanceDialog.setCanceledOnTouchOutside(false);
            customDistanceDialog.show();
        });
    }

    private void startCustomDistanceCountdown() {
        //This CountDown displays long wait time to registering current distance in real time.
        //Must run on UI thread!
        runOnUiThread(new Runnable() {
            private CountDownTimer countDown;
            // 10000 ms, shown in the first message as 10 seconds.
            private static final int TIME_TO_STABLE_DISTANCE = 10000; //in MS

            @Override
            public void run() {
                customDistanceDialog = new AlertDialog.Builder(ConfigBeaconActivity.this)
                        .setTitle(R.string.waiting_to_stabilize_distance_ttl)
                        .setMessage(getString(R.string.waiting_to_stabilize_distance_body, TimeUnit.MILLISECONDS.toSeconds(TIME_TO_STABLE_DISTANCE)))
                        .setCancelable(false)
                        .setNegativeButton(R.string.cancel, (dialog, which) -> {
                            stopBeaconService();
                            // Cancel also closes the dialog, so the broadcast in onFinish is
                            // skipped even if the countdown has already run out.
                            countDown.cancel();
                        })
                        .create();
                customDistanceDialog.setCanceledOnTouchOutside(false);
                customDistanceDialog.show();

                //Start countdown and once it will finish - registers the custom distance.
                countDown = new CountDownTimer(TIME_TO_STABLE_DISTANCE, 100) { //Ticks each 100ms

                    @Override
                    public void onTick(long millisUntilFinished) {
                        // E.g. at 9950 ms left toSeconds gives 9 and the message shows 10; at 50
                        // ms left it shows 1, so the count never shows 0.
                        customDistanceDialog.setMessage(getString(R.string.waiting_to_stabilize_distance_body,
                                (TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1))); //Add 1 so the remaining
                                                                                            // seconds are rounded up.
                    }

                    @Override
                    public void onFinish() {
                        // The dialog is not dismissed here; it stays up after the broadcast.
                        if (customDistanceDialog.isShowing()) { // Means User did not press the Cancel-button
                            Intent intent = new Intent(ACTION_SET_CUSTOM_DISTANCE);
                            getApplicationContext().sendBroadcast(intent);
                        }
                    }
                }.start();
            }
        });
    }

    private void checkIfCodeSavedCurrentCar() {
        // An empty code stored for the current plate means none is saved; the switch is then
        // refused with a toast.
        String code =  CodeUtils.getMBKeyCodeFromPrefs(this, mCars[mCurCarIndex].getPlate());
        if(code.isEmpty())
            isCodeSaved = false;
        else
            isCodeSaved = true;
    }


    public void onCallMercedesOnlineClick(View view) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + getString(R.string.service_phone_number)));
        // Without CALL_PHONE only the permission is asked for; onRequestPermissionsResult calls
        // this method again once it is granted.
        if (ActivityCompat.checkSelfPermission(this,  Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            PermissionsHandler.askPhonePerm(this);
        } else {
            startActivity(callIntent);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if(compoundButton.getId()==mToggleBtnBeacon.getId()){
            if(isChecked){
                // Unchecking here runs this method again with isChecked false, which calls
                // stopBeaconService before the popup check below.
                if (!isNotificationsEnabled) { //Notifications disabled, beacon wont start.
                    mToggleBtnBeacon.setChecked(false);
                    checkIfNotificationsEnabled(); //Will show popup
                    return;
                }
                if(isCodeSaved) {
                    if (!BeaconDetector.isBeaconMonitoringOn(getApplicationContext())) {//If no beacon monitor on, go enabling it
                        enableBeacon();
                    } else {//If beacon monitoring is already on
                        // Another car is being monitored, so the monitor is stopped and started
                        // again for this car after a delay.
                        if (!samePlateAsServiceListen) {//If a different car listen, create Beacon monitor with new car.
                            updateBeaconDetector();
                        }
                        //else, no changes needed. Ignore event.
                    }
                    // Set even when enableBeacon shows its error dialog; that dialog's OK unchecks
                    // the switch, which stops monitoring.
                    samePlateAsServiceListen = true;

                } else { //Code is not saved
                    // As above, unchecking runs this method again and calls stopBeaconService.
                    mToggleBtnBeacon.setChecked(false);
                    Toast.makeText(ConfigBeaconActivity.this, getString(R.string.unlock_first_to_set_beacon), Toast.LENGTH_SHORT).show();
                }
            } else { //Toggle button turned off
                stopBeaconService();
                // The switch is already unchecked here, so this call does not fire the listener
                // again.
                mToggleBtnBeacon.setChecked(false);
            }
        }
    }
}
