/*
 * Wraps the app's default shared preferences as one shared instance and keeps the persisted app
 * state there: the activation state, the current car plate, cars, drivers, user activation data,
 * plates awaiting approval, per-plate unlock times and several flags. Cars and drivers are stored
 * as one entry each, plus an index entry listing their plates or ids as a Base64-encoded JSON
 * array, and only saveIndexArray and loadIndexArray read and write those index entries. Save and
 * delete methods update both the entry and its index, while load-all methods walk the index to
 * fetch each entry in order. Each editor opened here is finished with commit, so its write
 * completes before the method returns.
 */
package com.evlavo.mercedesbenskey.storageutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;

public final class LocalStorage {
    private static LocalStorage mInstace;
    private SharedPreferences mPrefs;

    public static final int STATE_NO_DATA = -1;
    public static final int STATE_NEED_OTP = 0;
    public static final int STATE_OWNER_APPROVAL = 1;
    public static final int STATE_NEED_CODE = 2;
    public static final int STATE_READY = 3;

    private static final String PREF_STATE = "state";
    private static final String PREF_CURRENT_CAR = "cur_car";
    private static final String PREF_CAR_INDEX = "known_plates";
    private static final String PREF_CARS_WAITING_APPROVAL = "cars_approval";
    private static final String PREF_LAST_UNLOCK_TIME = "last_unlock_";
    private static final String PREF_ASKED_ENABLE_NOTIF_LISTENER = "asked_enable_notif_listener";
    private static final String PREF_ASKED_ENABLE_DEVICE_AUTH = "asked_enable_device_auth";
    private static final String PREF_VEHICLE_IS_LOCKED = "vehicle_is_locked";

    private static final String PREF_BEACON_DISTANCE_PICK = "beacon_distance_pick";
    private static final String PREF_BEACON_VEHICLE_SERIAL = "beacon_vehicle_serial";

    private static final String PREF_DRIVER_INDEX = "drivers";

    private LocalStorage(Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The first call creates the instance from the application context, so no activity is held.
     * Later calls return that instance and ignore their context argument.
     */
    public static LocalStorage getInstace(Context context) {
        if (mInstace == null)
            mInstace = new LocalStorage(context.getApplicationContext());
        return mInstace;
    }

    public int getState() {
        // The default is STATE_NO_DATA, so a fresh install reads as having no data.
        return mPrefs.getInt(PREF_STATE, STATE_NO_DATA);
    }

    public void setState(int state) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(PREF_STATE, state);
        editor.commit();
    }

    public String getCurrentCarPlate() {
        return mPrefs.getString(PREF_CURRENT_CAR, null);
    }

    public void setCurrentCarPlate(String plate) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(PREF_CURRENT_CAR, plate);
        editor.commit();
    }

    public CarData loadCar(String plate) {
        return CarData.loadFromPrefs(plate, mPrefs);
    }

    /**
     * A null or empty plate is skipped entirely. The plate joins the car index only once, so
     * saving the same car again just overwrites its entry; makeCurrent also records it as the
     * current car.
     */
    public void saveCar(CarData car, boolean makeCurrent) {
        final String plate = car.getPlate();
        if ((plate == null) || plate.isEmpty()) return;

        JSONArray index = loadIndexArray(PREF_CAR_INDEX);
        if (!isInArray(plate, index))
            index.put(plate);
        saveIndexArray(PREF_CAR_INDEX, index);
        car.saveToPrefs(mPrefs);
        if (makeCurrent) {
            setCurrentCarPlate(plate);
        }
    }

    /**
     * Removes the car entry, then rebuilds the index without it. If it was the current car, the
     * first remaining plate takes over, e.g. deleting A from [A, B, C] makes B current. An empty
     * index leaves the current plate as an empty string.
     */
    public void deleteCar(String plate) {
        if ((plate == null) || plate.isEmpty()) return;

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.remove(CarData.getPrefForPlate(plate));
        editor.commit();

        JSONArray index = loadIndexArray(PREF_CAR_INDEX);
        JSONArray newIndex = new JSONArray();
        try {
            for (int i = 0; i < index.length(); ++i) {
                String p = index.getString(i);
                if (!plate.equals(p))
                    newIndex.put(p);
            }
            saveIndexArray(PREF_CAR_INDEX, newIndex);
            if (plate.equals(getCurrentCarPlate())) {
                if (newIndex.length() != 0) {
                    setCurrentCarPlate(newIndex.getString(0));
                } else {
                    setCurrentCarPlate("");
                }
            }
        } catch (Exception ignore) {}
    }

    /**
     * Returns null when no cars are indexed or an index entry cannot be read as a string.
     * Otherwise the array follows index order, and each slot holds whatever loadCar returns for
     * that plate.
     */
    public CarData[] loadAllCars() {
        JSONArray index = loadIndexArray(PREF_CAR_INDEX);
        if ((index == null) || (index.length() <= 0)) {
            return null;
        }
        CarData[] carsList = new CarData[index.length()];
        try {
            for (int i = 0; i < index.length(); ++i) {
                carsList[i] = loadCar(index.getString(i));
            }
            return carsList;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The driver entry is written before the index. Ids are stored as numbers, but isInArray
     * compares their string form, so id 5 matches an existing entry read back as "5" and is not
     * added twice.
     */
    public void saveDriver(DriverData driver) {
        driver.saveToPrefs(mPrefs);
        JSONArray index = loadIndexArray(PREF_DRIVER_INDEX);
        if (!isInArray(Integer.toString(driver.getDriverId()), index))
            index.put(driver.getDriverId());
        saveIndexArray(PREF_DRIVER_INDEX, index);
    }

    public DriverData loadDriver(int driverId) {
        return DriverData.loadFromPrefs(driverId, mPrefs);
    }

    public DriverData[] loadAllDrivers() {
        JSONArray index = loadIndexArray(PREF_DRIVER_INDEX);
        if ((index == null) || (index.length() <= 0)) {
            return null;
        }
        DriverData[] driversList = new DriverData[index.length()];
        for (int i = 0; i < index.length(); ++i) {
            try {
                // A slot whose index entry is not an integer stays null while the other slots
                // still load.
                driversList[i] = loadDriver(index.getInt(i));
            } catch (JSONException e) {}
        }
        return driversList;
    }

    public void deleteDriver(int driverId) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.remove(DriverData.getPrefForId(driverId));
        editor.commit();

        JSONArray index = loadIndexArray(PREF_DRIVER_INDEX);
        JSONArray newIndex = new JSONArray();
        // If any index entry is not an integer, the loop throws and the index stays as it was,
        // although the driver entry has already been removed.
        try {
            for (int i = 0; i < index.length(); ++i) {
                int id = index.getInt(i);
                if (driverId != id)
                    newIndex.put(id);
            }
            saveIndexArray(PREF_DRIVER_INDEX, newIndex);
        } catch (Exception ignore) {}
    }

    public ActivationData loadUserData() {
        return ActivationData.loadFromPrefs(mPrefs);
    }

    public void saveUserData(ActivationData data) {
        data.saveToPrefs(mPrefs);
    }

    public void clearUserData() {
        ActivationData.clearUserData(mPrefs);
    }

    /**
     * Returns null when the list is empty. If reading an entry fails, the loop stops and the
     * remaining slots stay null.
     */
    public String[] getCarsWaitingApproval() {
        JSONArray index = loadIndexArray(PREF_CARS_WAITING_APPROVAL);
        int n = index.length();
        if (n > 0) {
            String[] array = new String[n];
            for (int i = 0; i < n; ++i) {
                try {
                    array[i] = index.getString(i);
                } catch (Exception ignore) {
                    break;
                }
            }
            return array;
        } else
            return null;
    }

    public void addToApprovalList(String plate) {
        // There is no duplicate check: adding a plate twice stores it twice, and
        // removeFromApprovalList then drops every copy.
        JSONArray index = loadIndexArray(PREF_CARS_WAITING_APPROVAL);
        index.put(plate);
        saveIndexArray(PREF_CARS_WAITING_APPROVAL, index);
    }

    public void removeFromApprovalList(String plate) {
        JSONArray index = loadIndexArray(PREF_CARS_WAITING_APPROVAL);
        JSONArray newIndex = new JSONArray();
        try {
            for (int i = 0; i < index.length(); ++i) {
                String p = index.getString(i);
                if (!plate.equals(p))
                    newIndex.put(p);
            }
            saveIndexArray(PREF_CARS_WAITING_APPROVAL, newIndex);
        } catch (Exception ignore) {}
    }

    public long getLastUnlockTime(String plate) {
        if ((plate == null) || plate.isEmpty()) {return 0;}
        // Each plate has its own key, e.g. last_unlock_ABC123. A result of 0 means no plate was
        // given or no time is stored.
        return mPrefs.getLong(PREF_LAST_UNLOCK_TIME + plate, 0);
    }

    public void setLastUnlockTime(long seconds, String plate) {
        if ((plate == null) || plate.isEmpty()) {return;}
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putLong(PREF_LAST_UNLOCK_TIME + plate, seconds);
        editor.commit();
    }

    public void clearLastUnlockTime(String plate) {
        if ((plate == null) || plate.isEmpty()) {return;}
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.remove(PREF_LAST_UNLOCK_TIME + plate);
        editor.commit();
    }

    /**
     * Stores the array as Base64 of its UTF-8 JSON text without line breaks. Failures are
     * swallowed, and the previous value is left in place.
     */
    private void saveIndexArray(String indexPrefKey, JSONArray index) {
        try {
            String indexString = index.toString();
            byte[] bytes = indexString.getBytes("UTF-8");
            String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString(indexPrefKey, base64);
            editor.commit();
        } catch (Exception ignore) {}
    }

    /**
     * Never returns null: a missing, empty or undecodable entry yields a new empty array, so
     * callers can read and extend the result directly.
     */
    private JSONArray loadIndexArray(String indexPrefKey) {
        JSONArray index = null;
        try {
            String indexBase64 = mPrefs.getString(indexPrefKey, null);
            if (indexBase64 == null || indexBase64.isEmpty()) {
                return new JSONArray();
            }
            byte[] bytes = Base64.decode(indexBase64, Base64.DEFAULT);
            String indexJson = new String(bytes, "UTF-8");
            index = new JSONArray(indexJson);
        } catch (Exception ignore) {}
        return (index != null) ? index : new JSONArray();
    }

    /**
     * Compares by string form, so numeric entries match their decimal text. Entries that cannot be
     * read are skipped.
     */
    private boolean isInArray(String value, JSONArray array) {
        for (int i = 0; i < array.length(); ++i) {
            try {
                String curString = array.getString(i);
                if (value.equals(curString))
                    return true;
            } catch (Exception ignore) {}
        }
        return false;
    }

    /**
     * The following methods save/load general purpose data in the local preferences
     */

    public void saveStringDataWithKey(String key, String data) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(key, data);
        editor.commit();
    }

    public String loadStringDataWithKey(String key) {
        // Returns null for a key that was never saved.
        return mPrefs.getString(key, null);
    }

    /**
     * Keep the last beacon's distance (approx.) to a vehicle.
     * Negative values are not valid.
     */
    public float getLastBeaconDistancePick() {
        // Returns 0 until a distance has been saved.
        return mPrefs.getFloat(PREF_BEACON_DISTANCE_PICK, 0);
    }

    /**
     * Keep the last beacon's distance (approx.) to a vehicle.
     * Negative values are not valid and are ignored.
     */
    public void setLastBeaconDistancePick(float lastDistancePick) {
        if (lastDistancePick < 0) { return; }

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putFloat(PREF_BEACON_DISTANCE_PICK, lastDistancePick);
        editor.commit();
    }

    /**
     * Keep the serial of the vehicle relevant to the beacon.
     * Negative values are not valid.
     */
    public int getBeaconRelevantSerial() {
        // Returns 0 until a serial has been saved.
        return mPrefs.getInt(PREF_BEACON_VEHICLE_SERIAL, 0);
    }

    /**
     * Keep the serial of the vehicle relevant to the beacon.
     * Negative values are not valid and are ignored.
     */
    public void setBeaconRelevantSerial(int beaconRelevantSerial) {
        if (beaconRelevantSerial < 0) { return; }

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(PREF_BEACON_VEHICLE_SERIAL, beaconRelevantSerial);
        editor.commit();
    }

    /**
     * This method finds a car with a starlink serial and returns its index in the car list
     */
    public int getCarIndexInListWithSerial(int starlinkSerial) {

        // Valid starlink serial is greater than 0.
        if (starlinkSerial <= 0) { return -1; }

        // Get all the cars in storage and cycle through them.
        CarData[] listOfCars = loadAllCars();
        if (listOfCars == null) { return -1; }
        // The returned position follows the car index order used by loadAllCars, so it matches a
        // slot in that array.
        for (int i = 0; i < listOfCars.length; i++) {
            // If found serial, return its index.
            if ((listOfCars[i].getStarlinkSerial()) == starlinkSerial) {
                return i;
            }
        }
        // If it wasn't found, return -1;
        return -1;
    }

    /**
     * This method manages if we showed alert for enabling device authentication yet.
     * This method returns whether we already asked to enable authentication, and marks it as asked.
     * @return true if we already asked the user to enable device authentication.
     */
    public boolean didAskToSetDeviceAuthentication() {
        // Test-and-set: the first call returns false and records the flag, so each later call
        // returns true until resetEnableDeviceAuthFlag clears it.
        boolean didAsk = mPrefs.getBoolean(PREF_ASKED_ENABLE_DEVICE_AUTH, false);
        if (didAsk == false) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean(PREF_ASKED_ENABLE_DEVICE_AUTH, true);
            editor.commit();
        }
        return didAsk;
    }

    public void resetEnableDeviceAuthFlag() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(PREF_ASKED_ENABLE_DEVICE_AUTH, false);
        editor.commit();
    }

    /**
     * This method manages if we showed alert for enabling notification listening yet.
     * This method returns whether we already asked to enable listening, and marks it as asked.
     * @return true if we already asked the user to enable notification listening.
     */
    public boolean didAskForEnableNotificationListening() {
        // Same test-and-set as above, cleared by resetNotifEnableFlag.
        boolean didAsk = mPrefs.getBoolean(PREF_ASKED_ENABLE_NOTIF_LISTENER, false);
        if (didAsk == false) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean(PREF_ASKED_ENABLE_NOTIF_LISTENER, true);
            editor.commit();
        }
        return didAsk;
    }

    public void resetNotifEnableFlag() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(PREF_ASKED_ENABLE_NOTIF_LISTENER, false);
        editor.commit();
    }


    /**
     * This method sets whether the current vehicle is locked or not.
     * @param isLocked Save true if isLocked
     */
    public void setVehicleLocked(boolean isLocked) {
        SharedPreferences.Editor editor = mPrefs.edit();
        // One lock state is kept for the whole app, not one per plate.
        editor.putBoolean(PREF_VEHICLE_IS_LOCKED, isLocked);
        editor.commit();
    }

    public boolean getIsVehicleLocked() {

        // Default value to return is that the car is still locked
        boolean lockState = mPrefs.getBoolean(PREF_VEHICLE_IS_LOCKED, true);
        return lockState;
    }
}
