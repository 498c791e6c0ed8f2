/*
 * Holds one value per outcome, and callers compare with ==. RESULT_OK is the only value the
 * parsers here treat as success.
 */
package com.evlavo.mercedesbenskey.datautils;

/**
 * Result of a server reply, read by BaseParser from its result text. RESULT_NOT_PARSED until a
 * result tag with text is read.
 */
public enum ParserResults {

	RESULT_NOT_PARSED,
	RESULT_OK,
	RESULT_ERROR,
	RESULT_WAITING_APPROVAL,
	RESULT_BAD_CREDENTIALS,
	RESULT_BAD_PLATE,
	RESULT_BLACKLISTED,
	RESULT_BAD_OTP,
	RESULT_UNRECORDED_DRIVER,
	RESULT_STILL_WAIT_CMD_RESULT
}
