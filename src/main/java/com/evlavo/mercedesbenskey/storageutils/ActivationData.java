/*
 * Holds the active user's profile for the selected car and moves part of it to and from
 * SharedPreferences under fixed keys. The profile covers the user type, plate, platform id, names
 * and phones, plus Starlink and beacon fields. loadFromPrefs reads the type first and fills the
 * other saved fields only when that type is not none. saveToPrefs writes nothing for the none type
 * and skips null fields, and clearUserData removes the same seven keys. The Starlink MAC, Starlink
 * serial and beacon flag are kept in memory only and are never saved or loaded here.
 */
package com.evlavo.mercedesbenskey.storageutils;

import android.content.SharedPreferences;

public class ActivationData {
    private int mType;

    private String mPlate;
    private int mPlatform;
    private String mFirstName;
    private String mLastName;
    private String mPhone;
    private String mOwnerPhone;
    private boolean mBeaconAvailable;
    private String mStarlinkMac;
    /**
     * Starts at INVALID_SERIAL (-1) until a serial is set.
     */
    private int mStarlinkSerial=CarData.INVALID_SERIAL;

    private static final String PREF_USER_TYPE = "user_type";
    private static final String PREF_CURRENT_PLATE = "activation_plate";
    private static final String PREF_CURRENT_PLATFORM = "activation_platform";
    private static final String PREF_USER_PHONE = "user_phone";
    private static final String PREF_USER_FIRST_NAME = "user_fname";
    private static final String PREF_USER_LAST_NAME = "user_lname";
    private static final String PREF_OWNER_PHONE = "owner_phone";

    /**
     * USER_TYPE_NONE is the state that loadFromPrefs and saveToPrefs treat as having no car
     * selected.
     */
    public ActivationData() {mType = CarData.USER_TYPE_NONE;}
    public ActivationData(int type) {mType = type;}

    public int getUserType() {return mType;}
    public String getCurrentPlate() {return mPlate;}
    public int getCurrentPlatformId() {return mPlatform;}
    public String getUserPhone() {return mPhone;}
    public String getUserFirstName() {return mFirstName;}
    public String getUserLastName() {return mLastName;}
    public String getOwnerPhone() {return mOwnerPhone;}
    public boolean getIfBeaconAvailable() {return mBeaconAvailable;}
    public String getStarlinkMac() { return mStarlinkMac; }
    public int getStarlinkSerial() { return mStarlinkSerial; }

    public void setUserType(int newType) {mType = newType;}
    public void setCurrentPlate(String newPlate) {mPlate = newPlate;}
    public void setCurrentPlatformId(int newPlatform) {mPlatform = newPlatform;}
    public void setUserPhone(String newPhone) {mPhone = newPhone;}
    public void setUserFisrtName(String name) {mFirstName = name;}
    public void setUserLastName(String name) {mLastName = name;}
    public void setOwnerPhone(String phone) {mOwnerPhone = phone;}
    /**
     * A null MAC is stored as is, and a joined 12-digit uppercase hex string such as A1B2C3D4E5F6
     * is stored as A1:B2:C3:D4:E5:F6. Any other text is ignored, and the previous MAC is kept.
     */
    public void setStarlinkMac(String mac) {
        if (mac != null) {
            if (!mac.matches(CarData.MAC_PATTERN_DOTS)) { // the mac is not in the correct format (aa:bb:cc:....)
                if (mac.matches(CarData.MAC_PATTERN_JOINED))
                    mac = CarData.addDots(mac);
                else
                    return;
            }
        }

        mStarlinkMac = mac;
    }
    public void setStarlinkSerial(int serial) {mStarlinkSerial = serial;}
    public void setBeaconAvailable(boolean available) {mBeaconAvailable = available;}

    public static ActivationData loadFromPrefs(SharedPreferences prefs) {
        // A missing type key yields USER_TYPE_NONE. In that case the returned object keeps null
        // strings and a platform of 0, not INVALID_PLATFORM_ID.
        int type = prefs.getInt(PREF_USER_TYPE, CarData.USER_TYPE_NONE);
        ActivationData data = new ActivationData(type);

        if (type != CarData.USER_TYPE_NONE) {   // only load the rest if a car is selected
            data.setCurrentPlate(prefs.getString(PREF_CURRENT_PLATE, null));
            data.setUserPhone(prefs.getString(PREF_USER_PHONE, null));
            data.setUserFisrtName(prefs.getString(PREF_USER_FIRST_NAME, null));
            data.setUserLastName(prefs.getString(PREF_USER_LAST_NAME, null));
            data.setOwnerPhone(prefs.getString(PREF_OWNER_PHONE, null));
            // A missing platform key gives INVALID_PLATFORM_ID (-1).
            data.setCurrentPlatformId(prefs.getInt(PREF_CURRENT_PLATFORM, CarData.INVALID_PLATFORM_ID));
        }

        return data;
    }

    public void saveToPrefs(SharedPreferences prefs) {
        // Returning here leaves earlier stored keys in place, so setting the none type in memory
        // does not erase them; clearUserData is what removes them.
        if (getUserType() == CarData.USER_TYPE_NONE)     // state for setup/deactivated
            return;

        SharedPreferences.Editor edit = prefs.edit();

        edit.putInt(PREF_USER_TYPE, getUserType());

        // Null fields are skipped instead of removed, so a value saved earlier under that key
        // survives this save.
        if (getCurrentPlate() != null)
            edit.putString(PREF_CURRENT_PLATE, getCurrentPlate());
        if (getUserPhone() != null)
            edit.putString(PREF_USER_PHONE, getUserPhone());
        if (getUserFirstName() != null)
            edit.putString(PREF_USER_FIRST_NAME, getUserFirstName());
        if (getUserLastName() != null)
            edit.putString(PREF_USER_LAST_NAME, getUserLastName());
        if (getOwnerPhone() != null)
            edit.putString(PREF_OWNER_PHONE, getOwnerPhone());
        // Only -1 is treated as unset; a platform of 0 is still written.
        if (getCurrentPlatformId() != CarData.INVALID_PLATFORM_ID)
            edit.putInt(PREF_CURRENT_PLATFORM, mPlatform);

        // commit writes synchronously on the calling thread before returning.
        edit.commit();
    }

    /**
     * After this, loadFromPrefs finds no type and returns a USER_TYPE_NONE object.
     */
    public static void clearUserData(SharedPreferences prefs) {
        SharedPreferences.Editor edit = prefs.edit();

        edit.remove(PREF_USER_TYPE);
        edit.remove(PREF_CURRENT_PLATE);
        edit.remove(PREF_USER_PHONE);
        edit.remove(PREF_USER_FIRST_NAME);
        edit.remove(PREF_USER_LAST_NAME);
        edit.remove(PREF_OWNER_PHONE);
        edit.remove(PREF_CURRENT_PLATFORM);

        edit.commit();
    }
}
