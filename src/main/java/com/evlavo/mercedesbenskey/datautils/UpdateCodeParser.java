/*
 * Parses the PIN-change reply and answers two questions: whether the change went through, and
 * whether a wrong current PIN made it fail.
 */
package com.evlavo.mercedesbenskey.datautils;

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
		parseTags( TAG_RESULT_ERROR );
	}

	public boolean isPassed() {
		// Needs both a valid parse and an OK result; a reply that parsed but reported any error
		// gives false.
		return mValid && getResult() == ParserResults.RESULT_OK;
	}

	/**
	 * false only when the server rejected the current PIN.
	 */
	public boolean isValidCredential() {
		return getResult() != ParserResults.RESULT_BAD_CREDENTIALS;
	}
}
