/*
 * Lists the user's stored cars and, for each car the user owns, the drivers the server reports for
 * it. It lets the user rename or delete cars, delete drivers, add a driver or a car, and phone the
 * service line. Every onResume rebuilds the list: cars loaded from LocalStorage are stacked and
 * taken one at a time, and an owner car waits for its driver download before the next car is
 * taken, so at most one download is awaited and mCurrentCar names its car. Replies to the driver
 * download and to a driver deletion both end in onServerCommResult, which either continues that
 * chain or removes the deleted row. The result set on leaving tells the caller whether anything
 * changed.
 */
package com.evlavo.mercedesbenskey;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.evlavo.mercedesbenskey.codeUtils.CodeUtils;
import com.evlavo.mercedesbenskey.datautils.DriversListParser;
import com.evlavo.mercedesbenskey.datautils.GenericResponseParser;
import com.evlavo.mercedesbenskey.deviceutils.CryptographyClass;
import com.evlavo.mercedesbenskey.deviceutils.DeviceUtils;
import com.evlavo.mercedesbenskey.handlers.PermissionsHandler;
import com.evlavo.mercedesbenskey.handlers.PreferencesHandler;
import com.evlavo.mercedesbenskey.interfaces.CarsDriversListItem;
import com.evlavo.mercedesbenskey.interfaces.ServerCommResultCallback;
import com.evlavo.mercedesbenskey.networkutils.NetworkCommTask;
import com.evlavo.mercedesbenskey.networkutils.NetworkRequest;
import com.evlavo.mercedesbenskey.networkutils.NetworkRequestCodes;
import com.evlavo.mercedesbenskey.networkutils.NetworkRequestMaker;
import com.evlavo.mercedesbenskey.storageutils.CarData;
import com.evlavo.mercedesbenskey.storageutils.DriverData;
import com.evlavo.mercedesbenskey.storageutils.LocalStorage;
import com.evlavo.mercedesbenskey.uiutils.CarsDriversListAdapter;
import com.evlavo.mercedesbenskey.uiutils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.Stack;

/**
 * Acts as click listener for the row buttons, since the adapter is given this, and as the callback
 * for driver-deletion requests; driver downloads reach onServerCommResult through a wrapper
 * callback built in startDriverDownload.
 */
public class CarsDriversListActivity extends AppCompatActivity implements View.OnClickListener, ServerCommResultCallback {

    public static final int ACTIVITY_CODE = 1001;

    private LocalStorage mStorage;
    private CarData[] mCars;
    private ListView mList;
    private View mProgress;
    /**
     * True from onCreate until onDestroy; while it is false, onServerCommResult drops every reply,
     * so a reply arriving after the screen is gone touches no views.
     */
    private boolean mShowDrivers;
    /**
     * Set by a rename or a car deletion and read by onBackPressed to pick RESULT_OK or
     * RESULT_CANCELED; deleting a driver does not set it.
     */
    private boolean mChanged;
    private CarsDriversListAdapter mAdapter;
    /**
     * Cars still waiting to be listed, popped last in first out, so cars loaded as A, B, C are
     * handed to the adapter as C, B, A.
     */
    private Stack<CarData> mCarsToProcess = new Stack<CarData>();
    /**
     * The owner car whose driver download is being awaited, or null when there is none; the
     * download callback compares its own car against this field to tell a current reply from a
     * stale one.
     */
    private CarData mCurrentCar;
    private Toolbar mToolbar;
    private ImageButton mBackBtn;
    private TextView mVersionLabel;
    /**
     * Adapter position of the driver row whose deletion request is in flight, or NO_DRIVER_INDEX;
     * only one position is held, so a second deletion before the first reply overwrites it.
     */
    private int mDriverToBeDeleted;

    private static final int NO_DRIVER_INDEX = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cars_drivers_list);

        View cars_list_layout = findViewById(R.id.cars_list_layout);

        Utils.fixViewEdgesInScreen(cars_list_layout);

        mChanged = false;
        mShowDrivers = true;

        mProgress = findViewById(R.id.cars_drivers_load_progress);
        mList = (ListView) findViewById(R.id.cars_drivers_list_view);
        mToolbar = (Toolbar) findViewById(R.id.top_bar_element);
        mBackBtn = (ImageButton) findViewById(R.id.back_btn);
        mVersionLabel = (TextView) findViewById(R.id.version_label);
        mDriverToBeDeleted = NO_DRIVER_INDEX;

        setVersionLabel();
        initToolbar();

    }

    /**
     * Shows the installed package's versionName; if the package lookup fails, the label keeps the
     * text the layout gave it.
     */
    private void setVersionLabel() {
        // get application version name
        PackageInfo pInfo = null;
        try {
            pInfo = getBaseContext().getPackageManager().getPackageInfo (getPackageName(), 0);
            mVersionLabel.setText(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void initToolbar() {
        if (mToolbar != null) {
            // The back button is wired only when the layout has a toolbar.
            setSupportActionBar(mToolbar);
            mBackBtn.setVisibility(View.VISIBLE);
            mBackBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Routed through onBackPressed so the toolbar button sets the same activity
                    // result as the system back key.
                    onBackPressed();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume, so cars added or renamed on another screen show up on return.
        populateList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mShowDrivers = false;
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK tells the caller that cars were renamed or deleted and its own data may be out
        // of date.
        int result = mChanged ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        setResult(result);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Row buttons carry their adapter position in the view tag; getIndexFromView turns a
        // missing or non-integer tag into -1.
        int id = v.getId();
        int index = NO_DRIVER_INDEX;

        if (id == R.id.cars_drivers_list_item_edit_button) {
            index = getIndexFromView(v);
            editCarName(index);
        }
        else if (id == R.id.cars_drivers_list_item_delete_button) {
            index = getIndexFromView(v);
            CarsDriversListItem item = (CarsDriversListItem)mAdapter.getItem(index);
            int type = item.getType();

            // 0 - car item, 1 - driver item
            if (type == CarsDriversListItem.TYPE_CAR) {
                deleteCar(index);
            }
            else if (type == CarsDriversListItem.TYPE_DRIVER) {
                deleteDriver(index);
            }
        }
        else if (id == R.id.cars_drivers_list_item_add_driver) {
            index = getIndexFromView(v);
            addDriver(index);
        }
    }

    /**
     * Opens activation for another car, with "first_car" set to false, reports RESULT_OK and
     * closes, so this list is shown again only when it is reopened.
     */
    public void onAddCarClicked(View v) {
        Intent intent = new Intent(this, ActivationActivity.class);
        intent.putExtra("first_car", false);
        startActivity(intent);
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Replaces the adapter with a new, empty one and lists the cars again from the start; if
     * loadAllCars returns null, the list stays empty.
     */
    private void populateList() {
        mStorage = LocalStorage.getInstace(this);
        mCars = mStorage.loadAllCars();
        // A rebuild starts the queue anew; a download still pending belongs to the old list.
        mCarsToProcess.clear();
        mCurrentCar = null;

        if (mCars != null) {
            for (CarData car : mCars) {
                mCarsToProcess.push(car);
            }
        }

        mAdapter = new CarsDriversListAdapter(getBaseContext(), this);
        mList.setAdapter(mAdapter);

        // Starts the chain: each listed car leads to the next, either straight away or from the
        // reply to its driver download.
        addCarToList();
    }

    /**
     * Lists one car per call and ends the chain when the stack is empty. Non-owner cars are added
     * without drivers and the method recurses at once, so a run of such cars is listed in a single
     * pass.
     */
    private void addCarToList() {
        if (!mCarsToProcess.isEmpty()) {
            CarData car = mCarsToProcess.pop();
            // drivers of this car are downloaded from the server before it is listed
            if (car.getUserType() == CarData.USER_TYPE_OWNER) {
                // The chain pauses here; onServerCommResult adds this car and calls addCarToList
                // again.
                startDriverDownload(car);
            } else {
                mAdapter.addCar(car, null);
                addCarToList();
            }
        }
    }

    /**
     * Adding a driver needs a stored key code for the car's plate; without one, the user is only
     * told to unlock first.
     */
    private void addDriver(final int index){

        CarData car = this.getCarFromIndex(index);
        String mbKeyCode = this.getMBKeyCodeFromPrefs(car.getPlate());

        // Both tests reject the same case, an empty code.
        if(!mbKeyCode.isEmpty() && !mbKeyCode.matches("")){

            Intent intent = new Intent(this, ActivationActivity.class);
            // The activation screen gets the plate under "101" and empty strings under "102" and
            // "103".
            intent.putExtra("102", "");
            intent.putExtra("103", "");
            intent.putExtra("101", car != null ? car.getPlate() : "");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);

        }

        else {

            Toast.makeText(this,
                    getString(R.string.unlock_first_to_add_driver),
                    Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Edits the friendly name shown for a car; an index of -1 or a driver row, for which
     * getCarFromIndex returns null, opens no dialog.
     */
    private void editCarName(final int index) {
        if (index < 0) {
            return;
        }

        final CarData car = getCarFromIndex(index);
        if (car == null) {
            return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.name_car_dialog_title);
        dialog.setMessage(getString(R.string.name_car_dialog_message, car.getPlate()));
        View view = getLayoutInflater().inflate(R.layout.dialog_car_name, null, false);
        dialog.setView(view);
        final EditText edit = (EditText) view.findViewById(R.id.input_dialog_edit_text);
        if (car.getFriendlyName() != null) {
            edit.setText(car.getFriendlyName());
        }
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String carFriendlyName = edit.getText().toString();
                // Clearing the text stores null rather than an empty name, which removes the
                // friendly name.
                car.setFriendlyName(carFriendlyName.isEmpty()?null:carFriendlyName);
                mStorage.saveCar(car, false);
                mAdapter.notifyDataSetChanged();
                mChanged = true;
                dialog.dismiss();
            }
        });

        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dlg = dialog.create();
        // Only the two buttons close the dialog; a touch outside it does not.
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();

    }

    /**
     * Deletes a car on the device only: its key code, its stored record and its row. No server
     * request is made.
     */
    private void deleteCar(final int index) {
        if (index < 0) {
            return;
        }

        final CarData car = getCarFromIndex(index);
        if (car == null) {
            return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.delete_car_dialog_title);
        dialog.setMessage(getString(R.string.delete_car_dialog_message, car.toString()));
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int beaconRelevantSerial;

                // if we've deleted the car with active beacon, stop the beacon service
                if (mStorage != null) {
                    beaconRelevantSerial = mStorage.getBeaconRelevantSerial();
                } else {
                    // Without storage the comparison uses 0, so the beacon is then stopped only
                    // for a car whose serial is 0.
                    beaconRelevantSerial = 0;
                }

                if (beaconRelevantSerial == car.getStarlinkSerial()) {
                    // Sent when the deleted car is the one the beacon serial belongs to, asking
                    // for the beacon service to stop.
                    Intent beaconIntent = new Intent("action_stop_beacon_service");
                    getApplicationContext().sendBroadcast(beaconIntent);
                }
                // Removes the key code for this plate, so addDriver finds none for it afterwards.
                CodeUtils.removeMBKeyCodeFromPrefs(CarsDriversListActivity.this, car.getPlate());
                mStorage.deleteCar(car.getPlate());
                mAdapter.deleteItem(index);
                mChanged = true;
                // mCars is still the array loaded before this deletion, so a length of 1 means the
                // last car was just removed: the storage state goes back to no data and the screen
                // closes with RESULT_OK.
                if (mCars.length == 1){
                    mStorage.setState(LocalStorage.STATE_NO_DATA);
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                // The list is rebuilt from storage, which renumbers the rows and starts the driver
                // downloads again.
                populateList();
                dialog.dismiss();
            }
        });

        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dlg = dialog.create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    /**
     * Unlike a car, a driver is deleted on the server; its row is removed only when
     * onServerCommResult gets a valid reply.
     */
    private void deleteDriver(final int index) {

        if (index < 0) {
            return;
        }

        final DriverData driver = getDriverFromIndex(index);

        if (driver == null) {
            return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.delete_driver_dialog_title);
        dialog.setMessage(getString(R.string.delete_driver_dialog_message, driver.getPrimaryString()));

        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                NetworkRequestMaker reqMaker = new NetworkRequestMaker(driver.getPlate(), CarsDriversListActivity.this);

                NetworkRequest deleteDriverRequestURL = reqMaker.makeDeleteDriverRequest(driver.getDriverId(),
                        DeviceUtils.getDeviceUUID(CarsDriversListActivity.this));

                // This activity is the callback, so the reply reaches onServerCommResult directly,
                // without the stale-reply check that driver downloads get.
                NetworkCommTask delDrvTask = new NetworkCommTask(deleteDriverRequestURL, CarsDriversListActivity.this);
                delDrvTask.execute();

                // Remembered so that the reply handler knows which row to remove.
                mDriverToBeDeleted = index;
                mProgress.setVisibility(View.VISIBLE);

                dialog.dismiss();
            }
        });

        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dlg = dialog.create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    /**
     * Returns null when the row at index is not a car, because the cast fails for a driver row.
     */
    private CarData getCarFromIndex(int index) {
        try {
            return (CarData) mAdapter.getItem(index);
        } catch (ClassCastException err){
            return null;
        }
    }

    /**
     * Returns null when the row at index is not a driver, because the cast fails for a car row.
     */
    private DriverData getDriverFromIndex(int index) {
        try {
            return (DriverData) mAdapter.getItem(index);
        } catch (ClassCastException err){
            return null;
        }
    }

    /**
     * The tag is unboxed from an Integer: a missing tag throws NullPointerException and a tag of
     * another type throws ClassCastException, and both give -1.
     */
    private int getIndexFromView(View v){

        try {
            return (int)v.getTag();
        }

        catch (ClassCastException err){
            return -1;
        }

        catch (NullPointerException err) {
            return -1;
        }

    }

    @Override
    public void onServerCommResult(int resultCode, NetworkRequestCodes requestCode, String serverResponse) {
        if (!mShowDrivers) {
            return;
        }
        //handle the successful result from server
        if (resultCode == STATUS_SUCCESS) {
            if (requestCode == NetworkRequestCodes.REQUEST_GET_KNOWN_DRIVERS) {
                // The wrapper callback in startDriverDownload passes on only the reply for
                // mCurrentCar, so this plate is the car the drivers belong to.
                DriversListParser parser = new DriversListParser(serverResponse, mCurrentCar.getPlate());
                parser.parse();
                if (parser.hasDrivers()) {
                    mAdapter.addCar(mCurrentCar, parser.getDrivers());
                } else {
                    mAdapter.addCar(mCurrentCar, null);
                }
                mCurrentCar = null;
                // Moves on to the next car in the stack.
                addCarToList();

            } else if (requestCode == NetworkRequestCodes.REQUEST_DELETE_DRIVER) {

                GenericResponseParser genericParser = new GenericResponseParser(serverResponse);
                genericParser.parse();

                if (genericParser.isValid()) {

                    // A row is removed only while a deletion is pending, and the index is then
                    // cleared so that a repeated reply removes nothing more. An invalid reply
                    // leaves the row in place and shows no message.
                    if (mDriverToBeDeleted != NO_DRIVER_INDEX) {
                        mAdapter.deleteItem(mDriverToBeDeleted);
                        mDriverToBeDeleted = NO_DRIVER_INDEX;
                    }

                }

            }
        }else{
            //handle Error
            showServerError(resultCode);
            // a car whose drivers could not be downloaded is listed without them
            if (requestCode == NetworkRequestCodes.REQUEST_GET_KNOWN_DRIVERS) {
                // The chain goes on, so one failed download does not keep the remaining cars from
                // being listed.
                mAdapter.addCar(mCurrentCar, null);
                mCurrentCar = null;
                addCarToList();
            }
        }

        mProgress.setVisibility(View.INVISIBLE);
    }

    /**
     * resultCode is not used; every failure shows the same message.
     */
    private void showServerError(int resultCode){
        Toast.makeText(this, getString(R.string.network_error_server_error), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only a granted phone-permission request places the call again; the null view is fine
        // because onCallMercedesOnlineClick does not read it.
        if (requestCode == PermissionsHandler.PHONE_PERMISSION_REQUEST &&
                (grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            onCallMercedesOnlineClick(null);
        }

    }

    /**
     * Shows progress and marks the car as awaited before the request is sent for its plate and
     * this device's UUID.
     */
    private void startDriverDownload(final CarData car) {
        mProgress.setVisibility(View.VISIBLE);
        mCurrentCar = car;
        NetworkRequestMaker reqMaker = new NetworkRequestMaker(car.getPlate(), this);

        NetworkRequest mdRequestURL = reqMaker.makeGetKnownDriversRequest(DeviceUtils.getDeviceUUID(this));

        // The wrapper keeps the car it was started for, which lets it recognise replies that a
        // later populateList has replaced.
        NetworkCommTask mdTask = new NetworkCommTask(mdRequestURL, new ServerCommResultCallback() {
            @Override
            public void onServerCommResult(int resultCode, NetworkRequestCodes requestCode, String serverResponse) {
                // The reply counts only while its car is still the one awaited: populateList
                // drops a download it has replaced.
                if (car == mCurrentCar) {
                    CarsDriversListActivity.this.onServerCommResult(resultCode, requestCode, serverResponse);
                }
            }
        });
        mdTask.execute();
    }

    /**
     * Places a call to the service_phone_number string. ACTION_CALL needs CALL_PHONE, so without
     * that permission only the permission request is made, and onRequestPermissionsResult calls
     * this method again once it is granted.
     */
    public void onCallMercedesOnlineClick(View v) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("tel").opaquePart(getString(R.string.service_phone_number));
        callIntent.setData(builder.build());

            if (ActivityCompat.checkSelfPermission(CarsDriversListActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
                PermissionsHandler.askPhonePerm(CarsDriversListActivity.this);
            }else{
                startActivity(callIntent);
            }

    }

    /**
     * Reads the encrypted key code stored under "102" plus the plate, decrypts it and trims the
     * whitespace. An UnsupportedEncodingException gives "", which addDriver treats as having no
     * code.
     */
    private String getMBKeyCodeFromPrefs(String plate){

        SharedPreferences prefs = PreferencesHandler.getSettings(this);
        String mbKeyCode = prefs.getString("102" + plate, "");

        try {
            return CryptographyClass.decrypt(mbKeyCode).trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

}
