/*
 * Parses the disarm reply: the result is read under TAG_RESULT_CODE, and parseTag keeps the GUID
 * tag's text for the later result check.
 */
package com.evlavo.mercedesbenskey.datautils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Disarm command (MbkDisarm) xml response Parsing class: the result text and the GUID that
 * identifies the command when its result is checked.
 */
public class DisarmCommandParser extends BaseParser {

	private static final String TAG_GUID = "GUID";

	private String mGuid;

	public DisarmCommandParser( String data ) {
		super( data );
	}

	@Override
	public void parse() {
		parseTags( TAG_RESULT_CODE );
	}

	@Override
	protected void parseTag( String tagName, XmlPullParser xpp ) throws IOException, XmlPullParserException {
		// The tag name is matched ignoring case, and every other tag is left alone.
		if( TAG_GUID.equalsIgnoreCase( tagName ) ) {
			mGuid = getTagText( xpp );
		}
	}

	public String getGuid() {
		return mGuid;
	}
}
