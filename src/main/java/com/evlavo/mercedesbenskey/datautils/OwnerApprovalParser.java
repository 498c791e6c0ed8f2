package com.evlavo.mercedesbenskey.datautils;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Owner approval check (MBKcheckIfRegistered, asked again for a stored car) xml response Parsing
 * class: the result text, the registry status of the phone for the plate (0 unknown, 1 owner, 2
 * driver) and the platform id of the car.
 */
public class OwnerApprovalParser extends BaseParser {

	private static final String TAG_REGISTRY_STATUS = "RegistryStatus";
	private static final String TAG_PLATFORM_ID = "PlatformId";

	private int mStatus = -1;
	private int mPlatformId;

	public OwnerApprovalParser( String data ) {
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
							} else if( TAG_REGISTRY_STATUS.equalsIgnoreCase( tagName ) ) {
								mStatus = getTagInteger( xpp );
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
	 * -1 when the reply has no RegistryStatus.
	 */
	public int getStatus() {
		return mStatus;
	}

	public int getPlatformId() {
		return mPlatformId;
	}
}
