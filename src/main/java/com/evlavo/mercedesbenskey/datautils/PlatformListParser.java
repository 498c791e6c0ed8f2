/*
 * Reads an XML vehicle list reply with a pull parser and acts on two elements: ReturnCode, handed
 * to parseResultCode, and Veh, handed to parseCarData. parseCarData fills a PlatformData from the
 * Veh children up to the matching end tag, and it sets the coordinates only when both Lat and Lon
 * were read. Along the way, a ProductName equal to TAG_STARLINK_BEACON_SERVICE, ignoring case,
 * sets the isBeaconAvailable flag, which getIfBeaconAvailable reports once parse() has run. Read
 * or XML errors clear mValid.
 */
package com.evlavo.mercedesbenskey.datautils;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PlatformListParser extends BaseParser {

	private static final String TAG_VEHICLE_LIST = "VehList";
	private static final String TAG_VEHICLE = "Veh";
	private static final String TAG_PLATFORM_ID = "PlatformId";
	private static final String TAG_PLATE = "Plate";
	private static final String TAG_LABEL = "Label";
	private static final String TAG_SYMBOL = "Symbol";
	private static final String TAG_LATITUDE = "Lat";
	private static final String TAG_LONGITUDE = "Lon";
	private static final String TAG_SPEED = "Speed";
	private static final String TAG_HADING = "Head";
	private static final String TAG_ADDRESS = "Address";
	private static final String TAG_TIMESTAMP = "Date";
	/**
	 * Matching uses equalsIgnoreCase, so the mixed casing of these tag names does not matter.
	 */
	private static final String TAG_DRIVER_ID = "driverId";
	private static final String TAG_DRIVER_NAME = "driverName";
	private static final String TAG_DRIVER_PHONE = "driverphone";
	private static final String TAG_PRODUCT_NAME = "ProductName";
	
	// String to identify if the product includes starlink
	private static final String TAG_STARLINK_BEACON_SERVICE = "MB KEY SK";
	
	// set when a vehicle's product name matches the beacon service
	private boolean isBeaconAvailable;

	public PlatformListParser( String data ) {
		super( data );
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
					xpp.next();
				}

				// go over all tags and attributes parsing their content
				while( xpp.getEventType() != XmlPullParser.END_DOCUMENT ) {
					String tagName;
					switch( xpp.getEventType() ) {
						case XmlPullParser.START_TAG:
							tagName = xpp.getName();
							// ReturnCode is matched by a literal name. When parseResultCode
							// returns false, parse() returns at once and any later Veh elements
							// stay unread.
							if( "ReturnCode".equalsIgnoreCase( tagName ) ) {
								if(!parseResultCode(xpp)) {
									// we couldn't parse
									return;
								}
							} else if( TAG_VEHICLE.equalsIgnoreCase( tagName ) ) {
								if( !parseCarData( xpp ) ) {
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

	/**
	 * Expects xpp on the Veh start tag and returns with it on the matching Veh end tag, so the
	 * next() in parse() steps past the record.
	 */
	private boolean parseCarData( XmlPullParser xpp ) throws XmlPullParserException, IOException {
		PlatformData pd = new PlatformData();

		// move the parser until it points the beginning of VEH
		while( xpp.getEventType() != XmlPullParser.START_TAG ) {
			xpp.next();
		}

		// temporary coordinates
		double lat = Double.NaN, lng = Double.NaN;

		// read in all present parameters
		while( ( xpp.getEventType() != XmlPullParser.END_TAG ) || ( !TAG_VEHICLE.equalsIgnoreCase( xpp.getName() ) ) ) {
			String tagName;
			switch( xpp.getEventType() ) {
				case XmlPullParser.START_TAG:
					tagName = xpp.getName();
					// Child tags are matched ignoring case, and a tag that repeats overwrites the
					// value read earlier.
					if( TAG_PLATFORM_ID.equalsIgnoreCase( tagName ) ) {
						pd.setPlatforID( getTagText( xpp ) );
					} else if( TAG_PLATE.equalsIgnoreCase( tagName ) ) {
						pd.setLisencePlate( getTagText( xpp ) );
					} else if( TAG_LABEL.equalsIgnoreCase( tagName ) ) {
						pd.setLabel( getTagText( xpp ) );
					} else if( TAG_SYMBOL.equalsIgnoreCase( tagName ) ) {
						pd.setSymbol( getTagText( xpp ) );
					} else if( TAG_LATITUDE.equalsIgnoreCase( tagName ) ) {
						// Lat and Lon are held in locals because setCoordinates takes both at
						// once; NaN marks a value not yet read.
						lat = getTagDouble( xpp );
					} else if( TAG_LONGITUDE.equalsIgnoreCase( tagName ) ) {
						lng = getTagDouble( xpp );
					} else if( TAG_SPEED.equalsIgnoreCase( tagName ) ) {
						// Speed and Head are read as integers, unlike the coordinates, which are
						// read as doubles.
						pd.setSpeed( getTagInteger( xpp ) );
					} else if( TAG_HADING.equalsIgnoreCase( tagName ) ) {
						pd.setHeading( getTagInteger( xpp ) );
					} else if( TAG_ADDRESS.equalsIgnoreCase( tagName ) ) {
						pd.setAddress( getTagText( xpp ) );
					} else if( TAG_TIMESTAMP.equalsIgnoreCase( tagName ) ) {
						pd.setTimestamp( getTagText( xpp ) );
					} else if( TAG_DRIVER_ID.equalsIgnoreCase( tagName ) ) {
						pd.setDriverID( getTagText( xpp ) );
					} else if( TAG_DRIVER_NAME.equalsIgnoreCase( tagName ) ) {
						pd.setDriverName( getTagText( xpp ) );
					}else if( TAG_DRIVER_PHONE.equalsIgnoreCase( tagName ) ) {
						pd.setDriverPhone( getTagText( xpp ) );
					}else if( TAG_PRODUCT_NAME.equalsIgnoreCase( tagName ) ) {						
						// Only a whole-string match, ignoring case, sets the flag. Nothing here
						// clears it, so once any vehicle matches it stays true for this parser.
						if(getTagText( xpp ).compareToIgnoreCase(TAG_STARLINK_BEACON_SERVICE) == 0) {
							isBeaconAvailable = true;
						}
					}
					break;
			}

			xpp.next();
		}

		// set the coordinates only when both were read
		if( !Double.isNaN( lat ) &&
			!Double.isNaN( lng ) ) {
			// For example, a Veh with Lat 32.1 but no Lon leaves lng as NaN, so no coordinates are
			// set.
			pd.setCoordinates( lat, lng );
		}

		return true;

	}

	private boolean carGoodEnough( PlatformData pd ) {
		if( pd.getPlatforID() != null && !pd.getPlatforID().isEmpty() ) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns false if parse() has not run or if no ProductName matched in any Veh read.
	 */
	public boolean getIfBeaconAvailable() {
		return isBeaconAvailable;
	}
}
