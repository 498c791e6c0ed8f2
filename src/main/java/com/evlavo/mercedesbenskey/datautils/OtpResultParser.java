package com.evlavo.mercedesbenskey.datautils;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * OTP confirmation (MBKSerializationRequest) xml response Parsing class: the result text and the
 * car unit's MAC address and serial number.
 */
public class OtpResultParser extends BaseParser {

	private static final String TAG_STARLINK_MAC = "StarlinkMac";
	private static final String TAG_STARLINK_SERIAL = "StarlinkSerial";

	private String mStarlinkMac;
	private int mStarlinkSerial;

	public OtpResultParser( String data ) {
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
							if( TAG_RESULT_ERROR.equalsIgnoreCase( tagName ) ) {
								if(!parseResultCode(xpp)) {
									// we couldn't parse
									break parseLoop;
								}
							} else if( TAG_STARLINK_MAC.equalsIgnoreCase( tagName ) ) {
								mStarlinkMac = getTagText( xpp );
							} else if( TAG_STARLINK_SERIAL.equalsIgnoreCase( tagName ) ) {
								mStarlinkSerial = getTagInteger( xpp );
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
	 * null when the reply has no MAC, which the activation screen reports as a failed
	 * registration.
	 */
	public String getStarlinkMac() {
		return mStarlinkMac;
	}

	public int getStarlinkSerial() {
		return mStarlinkSerial;
	}
}
