/*
 * Describes one car the user can access and stores it in SharedPreferences as a Base64-encoded
 * JSON object, under the key CAR_ followed by the plate. The plate lives only in that key, not in
 * the JSON. saveToPrefs builds the JSON from the getters, and loadFromPrefs parses it back through
 * the setters, so the Starlink MAC passes the same format check on the way in. The class also
 * serves as a cars-and-drivers list item that shows the friendly name or the plate. It supplies
 * the MAC regex patterns and the dot-inserting helper that ActivationData also uses.
 */
package com.evlavo.mercedesbenskey.storageutils;

import android.content.SharedPreferences;
import android.util.Base64;

import com.evlavo.mercedesbenskey.interfaces.CarsDriversListItem;

import org.json.JSONObject;

public class CarData implements CarsDriversListItem {
    private int mUserType = USER_TYPE_NONE;
    private String mPlate;
    private String mFriendlyName;
    private int mPlatformId =INVALID_PLATFORM_ID;
    private String mStarlinkMac;
    private int mStarlinkSerial=INVALID_SERIAL;
    private boolean mApproved=false;
    private boolean mBeaconAvailable;

    private static final String PREF_FREFIX = "CAR_";

    private static final String JSON_FIELD_USER_TYPE = "user_type";
    private static final String JSON_FIELD_FREINDLY_NAME = "fname";
    private static final String JSON_FIELD_PLATFORM_ID="platID";
    private static final String JSON_FIELD_STARLINK_MAC="mac";
    private static final String JSON_FIELD_STARLINK_SERIAL="serial";
    private static final String JSON_FIELD_APPROVED="approved";
    private static final String JSON_FIELD_BEACON_AVAILABLE="beacon_avail";

    final public static int USER_TYPE_NONE = 0;
    final public static int USER_TYPE_OWNER = 1;
    final public static int USER_TYPE_DRIVER = 2;

    final public static int INVALID_PLATFORM_ID= -1;
    final public static int INVALID_SERIAL=-1;


    private static final int MAC_BYTE_CHARS=2;
    private static final int MAC_BYTE_COUNT=6;
    private static final char MAC_SEPARATOR=':';
    /**
     * Builds ^([0-9A-F]{2}[:]){5}([0-9A-F]{2})$, which means six uppercase hex pairs joined by
     * colons; lowercase digits do not match.
     */
    public static final String MAC_PATTERN_DOTS="^([0-9A-F]{" + MAC_BYTE_CHARS + "}[" + MAC_SEPARATOR + "]){" + (MAC_BYTE_COUNT-1) + "}"+"([0-9A-F]{" + MAC_BYTE_CHARS + "})$";
    /**
     * Builds ^[0-9A-F]{12}$, which means twelve uppercase hex digits with no separators.
     */
    public static final String MAC_PATTERN_JOINED="^[0-9A-F]{" + (MAC_BYTE_CHARS*MAC_BYTE_COUNT) + "}$";

    public CarData(String plate) {
        mPlate=plate;
    }

    public void setUserType(int type) {mUserType = type;}
    public void setPlate(String plate) {mPlate = plate;}
    public void setFriendlyName(String name) {mFriendlyName = name;}
    public void setPlatformId(int pid) {mPlatformId = pid;}
    /**
     * A null MAC is stored, and a joined form such as A1B2C3D4E5F6 becomes A1:B2:C3:D4:E5:F6. Any
     * other string, including an empty one, leaves the current value unchanged.
     */
    public void setStarlinkMac(String mac) {
        if (mac != null) {
            if (!mac.matches(MAC_PATTERN_DOTS)) { // the mac is not in the correct format (aa:bb:cc:....)
                if (mac.matches(MAC_PATTERN_JOINED))
                    mac = addDots(mac);
                else
                    return;
            }
        }

        mStarlinkMac = mac;
    }
    public void setStarlinkSerial(int serial) {mStarlinkSerial = serial;}
    public void setApproved(boolean approved) {mApproved = approved;}
    public void setIfBeaconStarlinkAvailable(boolean available) {mBeaconAvailable = available;}

    public int getUserType() {return mUserType;}
    public String getPlate() {return mPlate;}
    public String getFriendlyName() {return mFriendlyName;}
    public int getPlatformId() {return mPlatformId;}
    public String getStarlinkMac() {return mStarlinkMac;}
    public int getStarlinkSerial() {return mStarlinkSerial;}
    /**
     * Owners count as approved whatever mApproved holds.
     */
    public boolean isApproved() {if(getUserType() == USER_TYPE_OWNER) return true; else return mApproved;}
    public boolean getIfBeaconStarlinkAvailable() {return mBeaconAvailable;}

    /**
     * Returns null for a null or empty plate. It also returns null when no string is stored for
     * the key: getString gives null, the isEmpty call throws, and the catch below swallows it.
     */
    public static CarData loadFromPrefs(String plate, SharedPreferences prefs) {
        CarData car = null;

        if (plate != null && !plate.isEmpty()) {
            try {
                String key = PREF_FREFIX + plate;
                String encoded = prefs.getString(key, null);

                if (encoded.isEmpty())
                    return car;

                // The car exists before decoding starts, so a Base64 or JSON failure after this
                // point returns a car with only the plate and whatever fields were already set.
                car = new CarData(plate);
                // DEFAULT decoding also accepts the NO_WRAP output written by saveToPrefs.
                byte[] data = Base64.decode(encoded, Base64.DEFAULT);
                String jsonString = new String(data, "UTF-8");
                JSONObject jsonData = new JSONObject(jsonString);

                // Missing fields fall back to the constructor defaults. optString returns an empty
                // string for a missing name or MAC, and an empty MAC matches neither pattern, so
                // the MAC stays null.
                car.setUserType(jsonData.optInt(JSON_FIELD_USER_TYPE, USER_TYPE_NONE));
                car.setFriendlyName(jsonData.optString(JSON_FIELD_FREINDLY_NAME));
                car.setPlatformId(jsonData.optInt(JSON_FIELD_PLATFORM_ID, INVALID_PLATFORM_ID));
                car.setStarlinkMac(jsonData.optString(JSON_FIELD_STARLINK_MAC));
                car.setStarlinkSerial(jsonData.optInt(JSON_FIELD_STARLINK_SERIAL, INVALID_SERIAL));
                car.setApproved(jsonData.optBoolean(JSON_FIELD_APPROVED, false));
                car.setIfBeaconStarlinkAvailable(jsonData.optBoolean(JSON_FIELD_BEACON_AVAILABLE,false));
            } catch (Exception e) {
            }
        }

        return car;
    }

    public void saveToPrefs(SharedPreferences prefs) {
        // Without a plate there is no key to store under, so nothing is written.
        if (mPlate == null || mPlate.isEmpty()) {
            return;
        }

        try {
            JSONObject jsonData = new JSONObject();

            jsonData.put(JSON_FIELD_USER_TYPE, mUserType);
            // JSONObject.put with a null value removes the name, so a null friendly name or MAC is
            // left out of the JSON. It loads back as an empty name, and toString then falls back
            // to the plate.
            jsonData.put(JSON_FIELD_FREINDLY_NAME, getFriendlyName());
            jsonData.put(JSON_FIELD_PLATFORM_ID, getPlatformId());
            jsonData.put(JSON_FIELD_STARLINK_MAC, getStarlinkMac());
            jsonData.put(JSON_FIELD_STARLINK_SERIAL, getStarlinkSerial());
            // Writes the computed isApproved(), so an owner is saved with approved set to true.
            jsonData.put(JSON_FIELD_APPROVED, isApproved());
            jsonData.put(JSON_FIELD_BEACON_AVAILABLE,getIfBeaconStarlinkAvailable());

            byte[] data = jsonData.toString().getBytes("UTF-8");
            // NO_WRAP keeps the stored value on a single line with no trailing newline.
            String encoded = Base64.encodeToString(data, Base64.NO_WRAP);
            SharedPreferences.Editor edit = prefs.edit();

            edit.putString(getPrefForPlate(mPlate), encoded);

            edit.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Produces the same CAR_ key that loadFromPrefs builds inline.
     */
    public static String getPrefForPlate(String plate) {return PREF_FREFIX + plate;}

    @Override
    public int getType() {
        return TYPE_CAR;
    }

    @Override
    public int getId() {
        // The platform id serves as the list item id and is -1 when it is unknown.
        return getPlatformId();
    }

    @Override
    public String getPrimaryString() {
        return toString();
    }

    @Override
    public String getSecondaryString() {
        return getPlate();
    }

    @Override
    public String toString() {
        // A null or empty friendly name falls back to the plate.
        if (mFriendlyName == null || mFriendlyName.isEmpty())
            return mPlate;

        return mFriendlyName;
    }

    /**
     * Expects at least 12 characters, which callers ensure by matching MAC_PATTERN_JOINED first.
     * It copies the 2-character slices at offsets 0, 2, ..., 10 and adds a colon after each one
     * but the last; shorter input would throw StringIndexOutOfBoundsException.
     */
    static public String addDots(String joinedMac) {
        StringBuilder sb=new StringBuilder();

        for (int i=0;i<MAC_BYTE_COUNT;++i) {
            sb.append(joinedMac.substring(i*MAC_BYTE_CHARS,i*MAC_BYTE_CHARS+MAC_BYTE_CHARS));

            if (i!=MAC_BYTE_COUNT-1) {
                sb.append(MAC_SEPARATOR);
            }
        }

        return sb.toString();
    }
}
