/*
 * Parses the approval-check reply. parseTag pulls the registry status and the platform id as ints,
 * and the getters expose them once parse has run.
 */
package com.evlavo.mercedesbenskey.datautils;

import java.io.IOException;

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

	/**
	 * Starts at -1 rather than 0 because 0 is a real status, so a missing tag can still be told
	 * apart.
	 */
	private int mStatus = -1;
	/**
	 * Stays 0 when no PlatformId tag arrives.
	 */
	private int mPlatformId;

	public OwnerApprovalParser( String data ) {
		super( data );
	}

	@Override
	public void parse() {
		parseTags( TAG_RESULT_ERROR );
	}

	@Override
	protected void parseTag( String tagName, XmlPullParser xpp ) throws IOException, XmlPullParserException {
		if( TAG_REGISTRY_STATUS.equalsIgnoreCase( tagName ) ) {
			mStatus = getTagInteger( xpp );
		} else if( TAG_PLATFORM_ID.equalsIgnoreCase( tagName ) ) {
			mPlatformId = getTagInteger( xpp );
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
