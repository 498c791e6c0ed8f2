/*
 * Parses the activation reply for its result and the car's platform id, which parseTag reads as an
 * int from the PlatformId tag.
 */
package com.evlavo.mercedesbenskey.datautils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Owner activation (MBKactivation) xml response Parsing class: the result text and the platform id
 * of the car. On success the server sends the OTP code by SMS to the given phone.
 */
public class OwnerActivationParser extends BaseParser {

	private static final String TAG_PLATFORM_ID = "PlatformId";

	private int mPlatformId;

	public OwnerActivationParser( String data ) {
		super( data );
	}

	@Override
	public void parse() {
		// The result is read under TAG_RESULT_ERROR, as in the other registration parsers.
		parseTags( TAG_RESULT_ERROR );
	}

	@Override
	protected void parseTag( String tagName, XmlPullParser xpp ) throws IOException, XmlPullParserException {
		// Matched ignoring case; every other tag is skipped.
		if( TAG_PLATFORM_ID.equalsIgnoreCase( tagName ) ) {
			mPlatformId = getTagInteger( xpp );
		}
	}

	/**
	 * 0 when the reply has no PlatformId.
	 */
	public int getPlatformId() {
		return mPlatformId;
	}
}
