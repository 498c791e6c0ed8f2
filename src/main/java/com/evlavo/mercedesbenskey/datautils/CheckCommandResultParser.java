/*
 * Parses the command-check reply for its result text alone, read under TAG_RESULT_CODE; no other
 * tag is kept.
 */
package com.evlavo.mercedesbenskey.datautils;

/**
 * Command result check (CheckCommandResult) xml response Parsing class: the result text only.
 */
public class CheckCommandResultParser extends BaseParser {

	public CheckCommandResultParser( String data ) {
		super( data );
	}

	@Override
	public void parse() {
		parseTags( TAG_RESULT_CODE );
	}
}
