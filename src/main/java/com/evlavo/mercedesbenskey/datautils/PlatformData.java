/*
 * Plain holder for one vehicle. The parser calls a setter for each tag it meets, and only the
 * platform id can be read back through a getter. The setters store values as given, without
 * checks.
 */
package com.evlavo.mercedesbenskey.datautils;

/**
 * One vehicle (Veh) of a user platforms reply, filled by PlatformListParser. Fields for tags the
 * reply omits keep Java defaults: 0, NaN coordinates or null.
 */
public class PlatformData {

	private String mPlatformId;
	private String mLisencePlate;
	private String mLabel;
	private String mSymbol;
	private int mSpeed;
	private int mHeading;
	private String mAddress;
	private String mTimestamp;
	private String mDriverId;
	private String mDriverName;
	private String mDriverPhone;
	/**
	 * NaN rather than 0 keeps "no position" apart from a real 0,0 coordinate. Test it with
	 * Double.isNaN, because NaN never equals itself.
	 */
	private double mLatitude = Double.NaN;
	private double mLongitude = Double.NaN;

	public void setPlatforID( String platformId ) {
		mPlatformId = platformId;
	}

	public void setLisencePlate( String plate ) {
		mLisencePlate = plate;
	}

	public void setLabel( String label ) {
		mLabel = label;
	}

	public void setSymbol( String symbol ) {
		mSymbol = symbol;
	}

	public void setSpeed( int speed ) {
		mSpeed = speed;
	}

	public void setHeading( int heading ) {
		mHeading = heading;
	}

	public void setAddress( String address ) {
		mAddress = address;
	}

	public void setTimestamp( String timestamp ) {
		mTimestamp = timestamp;
	}

	public void setDriverID( String driverId ) {
		mDriverId = driverId;
	}

	public void setDriverName( String driverName ) {
		mDriverName = driverName;
	}

	public void setDriverPhone( String driverPhone ) {
		mDriverPhone = driverPhone;
	}

	/**
	 * Both values are set in one call, so latitude and longitude stay a pair from the same reply.
	 */
	public void setCoordinates( double latitude, double longitude ) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public String getPlatforID() {
		return mPlatformId;
	}
}
