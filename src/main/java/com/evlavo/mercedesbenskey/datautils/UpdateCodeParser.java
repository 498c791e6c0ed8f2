package com.evlavo.mercedesbenskey.datautils;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * PIN code change (MBKUpdateKeyboardPassword) xml response Parsing class. Passed when the server
 * accepted the request; a wrong current PIN is a bad credential.
 */
public class UpdateCodeParser extends BaseParser {

	public UpdateCodeParser( String data ) {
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

	public boolean isPassed() {
		return mValid && getResult() == ParserResults.RESULT_OK;
	}

	/**
	 * false only when the server rejected the current PIN.
	 */
	public boolean isValidCredential() {
		return getResult() != ParserResults.RESULT_BAD_CREDENTIALS;
	}
}
