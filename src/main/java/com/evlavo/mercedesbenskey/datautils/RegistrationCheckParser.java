/*
 * Reads the RegistryStatus number from an XML registration reply and exposes it through
 * getUserType() as one of the USER_ constants. parse() walks the document and passes any
 * ReturnError element to parseResultCode, stopping the walk when that returns false. After the
 * walk, a status outside -1 to 2 is reset to USER_INVALID and mValid is cleared.
 */
package com.evlavo.mercedesbenskey.datautils;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RegistrationCheckParser extends BaseParser {

	private static final String TAG_REGISTRY_STATUS = "RegistryStatus";

	// User types
	public static final int USER_INVALID = -1;
	public static final int USER_UNKNOWN_DRIVER = 0;
	public static final int USER_CAR_OWNER = 1;
	public static final int USER_REGISTERED_DRIVER = 2;

	/**
	 * Stays USER_INVALID when the reply has no RegistryStatus tag.
	 */
	private int mUserType = USER_INVALID;

	public RegistrationCheckParser( String data ) {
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
				parseLoop:
				while( xpp.getEventType() != XmlPullParser.END_DOCUMENT ) {					
					String tagName;
					switch( xpp.getEventType() ) {
						case XmlPullParser.START_TAG:
							tagName = xpp.getName();
							if( "ReturnError".equalsIgnoreCase( tagName ) ) {
								// break parseLoop leaves only the while loop, so the range check
								// below still runs.
								if(!parseResultCode(xpp)) {
									// we couldn't parse
									break parseLoop;
								}									
							} else if( TAG_REGISTRY_STATUS.equalsIgnoreCase( tagName ) ) {
								// A later RegistryStatus overwrites an earlier one.
								mUserType = getTagInteger( xpp );
							}
							break;
					}

					xpp.next();
				}
			} catch( IOException | XmlPullParserException e ) {
				// data is un-readable, deem the report as bad
				mValid = false;
			}

			// if the user type is out of range, the data is wrong
			if( mUserType < USER_INVALID || mUserType > USER_REGISTERED_DRIVER ) {
				// For example, a status of 5 becomes USER_INVALID with mValid false. A status of
				// -1 passes the check but still means invalid.
				mUserType = USER_INVALID;
				mValid = false;
			}
		}
	}

	public int getUserType() {
		return mUserType;
	}
}
