/*
 * Holds one driver's plate, phone and names under an integer id, and stores each driver as its own
 * preference entry whose key is a fixed prefix plus the id. saveToPrefs writes the fields as a
 * JSON object encoded in Base64, and loadFromPrefs reverses that encoding for a given id. The same
 * object also serves as a list item, showing the full name as primary text and the phone as
 * secondary text.
 */
package com.evlavo.mercedesbenskey.storageutils;

import android.content.SharedPreferences;
import android.util.Base64;

import com.evlavo.mercedesbenskey.interfaces.CarsDriversListItem;

import org.json.JSONObject;

public class DriverData implements CarsDriversListItem {

    /**
     * Sentinel id kept by the no-argument constructor until setDriverId assigns a real one.
     */
    public static final int INVALID_DRIVER_ID = -1;

    private static final String PREF_PREFIX = "DRIVER_";
    private static final String JSON_FIELD_PHONE = "phone";
    private static final String JSON_FIELD_FIRST_NAME = "fname";
    private static final String JSON_FIELD_LAST_NAME = "lname";
    private static final String JSON_FIELD_PLATE = "plate";

    private int mDriverId;
    private String mPlate;
    private String mPhone;
    private String mFirstName;
    private String mLastName;

    public DriverData() {
        mDriverId = INVALID_DRIVER_ID;
    }

    public DriverData(int driverId) {
        mDriverId = driverId;
    }

    public int getDriverId() { return mDriverId; }
    public String getPlate() { return mPlate; }
    public String getPhone() { return mPhone; }
    public String getFirstName() { return mFirstName; }
    /**
     * Null becomes an empty string, so the primary string and the saved JSON never carry a null
     * last name.
     */
    public String getLastName() { return (mLastName != null) ? mLastName : ""; }

    public void setDriverId(int driverId) { mDriverId = driverId; }
    public void setPlate(String plate) { mPlate = plate; }
    public void setPhone(String phone) { mPhone = phone; }
    public void setFirstName(String fname) { mFirstName = fname; }
    public void setLastName(String lname) { mLastName = lname; }

    public static DriverData loadFromPrefs(int driverId, SharedPreferences prefs) {
        DriverData data = null;
        try {
            // Any exception ends the method quietly. A missing key makes value null, and isEmpty
            // then throws, so the result is null. Because data is created before the fields are
            // read, a missing plate or phone instead returns an object holding only the id.
            String value = prefs.getString(PREF_PREFIX + Integer.toString(driverId), null);
            if (value.isEmpty()) {
                return null;
            }
            byte[] jsonBytes = Base64.decode(value, Base64.DEFAULT);
            String json = new String(jsonBytes, "UTF-8");
            JSONObject jsonObj = new JSONObject(json);
            data = new DriverData(driverId);
            data.setPlate(jsonObj.getString(JSON_FIELD_PLATE));
            data.setPhone(jsonObj.getString(JSON_FIELD_PHONE));
            // Names are optional: optString gives an empty string for an absent field, whereas
            // getString above throws for a missing plate or phone.
            data.setFirstName(jsonObj.optString(JSON_FIELD_FIRST_NAME));
            data.setLastName(jsonObj.optString(JSON_FIELD_LAST_NAME));
        } catch (Exception e) {}
        return data;
    }

    /**
     * Writes with commit. A null plate or phone is left out of the JSON by put, and any failure is
     * swallowed without a write.
     */
    public void saveToPrefs(SharedPreferences prefs) {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put(JSON_FIELD_PLATE, getPlate());
            jsonObj.put(JSON_FIELD_PHONE, getPhone());
            jsonObj.put(JSON_FIELD_FIRST_NAME, getFirstName());
            jsonObj.put(JSON_FIELD_LAST_NAME, getLastName());
            String json = jsonObj.toString();
            byte[] jsonBytes = json.getBytes("UTF-8");
            String base64 = Base64.encodeToString(jsonBytes, Base64.NO_WRAP);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREF_PREFIX + Integer.toString(getDriverId()), base64);
            editor.commit();
        } catch (Exception e) {}
    }

    /**
     * Builds the same key that load and save use, e.g. id 7 gives DRIVER_7, so callers can remove
     * the entry.
     */
    public static String getPrefForId(int driverId) {
        return PREF_PREFIX + Integer.toString(driverId);
    }

    @Override
    public int getId() {
        return getDriverId();
    }

    @Override
    public String getPrimaryString() {
        return getFirstName() + " " + getLastName();
    }

    @Override
    public String getSecondaryString() {
        return getPhone();
    }

    @Override
    public int getType() {
        return TYPE_DRIVER;
    }
}
