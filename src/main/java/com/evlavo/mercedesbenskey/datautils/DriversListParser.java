/*
 * Turns an XML drivers reply into a list of DriverData records, each stamped with the plate passed
 * to the constructor. parse() walks the document with a pull parser. A Drivers start tag creates a
 * fresh list, and each MBKdriverDetails element goes to parseDriverData, which reads its child
 * fields up to the matching end tag. A record with an invalid driver id stops parsing at once, and
 * the drivers read before it are kept. Call parse() before hasDrivers() or getDrivers(); until
 * then both report no drivers.
 */
package com.evlavo.mercedesbenskey.datautils;

import android.util.Xml;

import com.evlavo.mercedesbenskey.storageutils.DriverData;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DriversListParser extends BaseParser {

	// Drivers List Parser Related Parameters
	private static final String TAG_DRIVERS_LIST = "Drivers";
	private static final String TAG_DRIVER_DETAILS = "MBKdriverDetails";
	private static final String TAG_DRIVER_ID = "DriverId";
	private static final String TAG_DRIVER_PHONE = "PhoneNumber";
	private static final String TAG_DRIVER_FIRST_NAME = "FirstName";
	private static final String TAG_DRIVER_LAST_NAME = "LastName";

	// parsed drivers and the plate they belong to
	private ArrayList<DriverData> mDrivers;
	private String mPlate;

	/**
	 * The plate is copied into every record parsed later, because the XML itself carries no plate
	 * per driver.
	 */
	public DriversListParser( String data, String plate ) {
		super( data );
		this.mPlate = plate;
	}

	@Override
	public void parse() {
		// verify there is something to parse
		if( mValid ) {

			// init XML Parser
			XmlPullParser xpp = Xml.newPullParser();
			try {
				xpp.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES, false );
				xpp.setInput( new StringReader( mData ) );

				// progress to the first tag
				while( ( xpp.getEventType() != XmlPullParser.START_TAG ) && ( xpp.getEventType() != XmlPullParser.END_DOCUMENT ) ) {
					// Skips START_DOCUMENT and any prolog. An empty document reaches END_DOCUMENT
					// here, so the main loop never runs.
					xpp.next();
				}

				// go over all tags and attributes parsing their content
				while( xpp.getEventType() != XmlPullParser.END_DOCUMENT ) {
					String tagName;
					switch( xpp.getEventType() ) {
						case XmlPullParser.START_TAG:
							tagName = xpp.getName();
							// Tag names are compared ignoring case. A second Drivers tag replaces
							// the list and drops the drivers already collected.
							if( TAG_DRIVERS_LIST.equalsIgnoreCase( tagName ) ) {
								initDriversList();
							} else if( TAG_DRIVER_DETAILS.equalsIgnoreCase( tagName ) ) {
								// parseDriverData returns with the parser on the details end tag,
								// so the next() below moves past that record.
								if( !parseDriverData( xpp ) ) {
									// data is messed up, bail out
									return;
								}
							}
							break;
					}

					xpp.next();
				}
			} catch( IOException | XmlPullParserException e ) {
				// data is un-readable, deem the report as bad
				mValid = false;
			}
		}
	}

	private void initDriversList() {
		mDrivers = new ArrayList<DriverData>();
	}

	private boolean parseDriverData( XmlPullParser xpp ) throws IOException, XmlPullParserException {
		DriverData dd = new DriverData();
		dd.setPlate( mPlate );

		// move the parser until it points the beginning of the driver details
		while( xpp.getEventType() != XmlPullParser.START_TAG ) {
			// Called while already on the details start tag, so this loop normally does not move
			// the parser.
			xpp.next();
		}

		// read in all present parameters
		while( ( xpp.getEventType() != XmlPullParser.END_TAG ) || ( !TAG_DRIVER_DETAILS.equalsIgnoreCase( xpp.getName() ) ) ) {
			String tagName;
			switch( xpp.getEventType() ) {
				case XmlPullParser.START_TAG:
					// Unknown child tags are ignored, and a repeated field overwrites the value
					// read earlier.
					tagName = xpp.getName();
					if( TAG_DRIVER_ID.equalsIgnoreCase( tagName ) ) {
						dd.setDriverId( getTagInteger( xpp ) );
					} else if( TAG_DRIVER_PHONE.equalsIgnoreCase( tagName ) ) {
						dd.setPhone( getTagText( xpp ) );
					} else if( TAG_DRIVER_FIRST_NAME.equalsIgnoreCase( tagName ) ) {
						dd.setFirstName( getTagText( xpp ) );
					} else if( TAG_DRIVER_LAST_NAME.equalsIgnoreCase( tagName ) ) {
						dd.setLastName( getTagText( xpp ) );
					}
					break;
			}

			xpp.next();
		}

		// add the driver to the drivers list
		if( mDrivers == null ) {
			// A details element may come before any Drivers tag, so the list is created on demand.
			initDriversList();
		}

		// A record whose id equals INVALID_DRIVER_ID is dropped, and the false result makes
		// parse() return early.
		if( dd.getDriverId() != DriverData.INVALID_DRIVER_ID ) {
			mDrivers.add( dd );
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Valid means that at least one record was found and that there were no
	 * problems parsing it
	 * 
	 * @return boolean
	 */
	public boolean hasDrivers() {
		return mValid && mDrivers != null && !mDrivers.isEmpty();
	}

	/**
	 * Returns the parser's own list rather than a copy, or null when hasDrivers() is false, so
	 * callers must check for null.
	 */
	public ArrayList<DriverData> getDrivers() {
		if( hasDrivers() ) {
			return mDrivers;
		} else {
			return null;
		}
	}
}
