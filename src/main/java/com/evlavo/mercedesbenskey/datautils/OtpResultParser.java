/*
 * Parses the OTP confirmation reply, keeping the unit's MAC as text and its serial as an int.
 */
package com.evlavo.mercedesbenskey.datautils;

import java.io.IOException;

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
		parseTags( TAG_RESULT_ERROR );
	}

	@Override
	protected void parseTag( String tagName, XmlPullParser xpp ) throws IOException, XmlPullParserException {
		// Names are matched ignoring case, and tags other than these two are skipped.
		if( TAG_STARLINK_MAC.equalsIgnoreCase( tagName ) ) {
			mStarlinkMac = getTagText( xpp );
		} else if( TAG_STARLINK_SERIAL.equalsIgnoreCase( tagName ) ) {
			mStarlinkSerial = getTagInteger( xpp );
		}
	}

	/**
	 * null when the reply has no MAC, which the activation screen reports as a failed
	 * registration.
	 */
	public String getStarlinkMac() {
		return mStarlinkMac;
	}

	/**
	 * 0 when the reply has no serial tag, because the field is never set otherwise.
	 */
	public int getStarlinkSerial() {
		return mStarlinkSerial;
	}
}
