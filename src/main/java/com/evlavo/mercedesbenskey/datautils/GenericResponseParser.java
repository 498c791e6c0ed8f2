/*
 * Parses a reply that holds only a result, and counts it as valid only when that result confirms
 * the request.
 */
package com.evlavo.mercedesbenskey.datautils;

/**
 * Xml response Parsing class for requests that answer with only a result text (e.g. MBKdeleteDriver).
 * Valid means the server confirmed the request.
 */
public class GenericResponseParser extends BaseParser {

	public GenericResponseParser( String data ) {
		super( data );
	}

	@Override
	public void parse() {
		parseTags( TAG_RESULT_ERROR );

		// anything but an OK result is not a confirmation
		if( getResult() != ParserResults.RESULT_OK ) {
			// For an OK result mValid stays as BaseParser set it, so a well-formed reply that
			// carries an error result still reads as not valid.
			mValid = false;
		}
	}
}
