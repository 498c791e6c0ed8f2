package com.evlavo.mercedesbenskey.datautils;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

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
							} else if( TAG_PLATFORM_ID.equalsIgnoreCase( tagName ) ) {
								mPlatformId = getTagInteger( xpp );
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
	 * 0 when the reply has no PlatformId.
	 */
	public int getPlatformId() {
		return mPlatformId;
	}
}
