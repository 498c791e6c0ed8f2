/*
 * Parses a reply listing commands into CommandData objects and picks out one by method name. parse
 * walks the events in order: ReturnCode sets the result through parseResultCode, commandList
 * starts a fresh list, and each Command element is read fully by parseCommandData before the main
 * loop moves on. getUnlockCommand then searches the collected list. Tags are matched
 * case-insensitively throughout.
 */
package com.evlavo.mercedesbenskey.datautils;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Command list xml response Parsing class
 *
 */
public class CommandListParser extends BaseParser {

	/**
	 * The method name that getUnlockCommand searches for, compared ignoring case.
	 */
	private static final String COMMAND_UNLOCK = "Disarm CIA";

	// XML tags
	private static final String TAG_COMMAND_LIST = "commandList";
	private static final String TAG_COMMAND = "Command";
	private static final String TAG_METHOD_ID = "MethodId";
	private static final String TAG_METHOD_NAME = "MethodName";
	private static final String TAG_METHOD_LABEL = "MethodLabel";
	private static final String TAG_FIELD_ORDER = "field_order";
	private static final String TAG_PROMPT = "Prompt";
	private static final String TAG_ALLOW_FREE_VAL = "AllowFreeValue";
	private static final String TAG_NUM_SELECTION_VALS = "number_of_selection_values";
	private static final String TAG_START = "Start";
	private static final String TAG_LENGTH = "Length";
	private static final String TAG_VALUE = "Value";
	private static final String TAG_CHAR_CLASS = "CharacterClass";
	private static final String TAG_QUANTIFIER = "Quantifier";
	private static final String TAG_NAME = "Name";
	private static final String TAG_LABEL = "Label";
	private static final String TAG_MESSAGE_TYPE = "MessageType";

	/**
	 * Null until a commandList or Command element is seen, so getCommnads can return null.
	 */
	private ArrayList<CommandData> mCommands;

	public CommandListParser(String xmlData) {
		super(xmlData);
	}

	/**
	 * Get list of parsed commands
	 * 
	 * @return List of commands
	 */
	public ArrayList<CommandData> getCommnads() {
		return mCommands;
	}

	@Override
	public void parse() {

		// Null or empty input was marked invalid by the base constructor, so nothing is parsed.
		if (!mValid) {
			return;
		}

		XmlPullParser parser = Xml.newPullParser();
		String tagName;

		try {
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(mData));
			while (parser.getEventType() != XmlPullParser.START_TAG && (parser.getEventType() != XmlPullParser.END_DOCUMENT)) {
				parser.next();
			}

			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				switch (parser.getEventType()) {

					case XmlPullParser.START_DOCUMENT:
						break;

					case XmlPullParser.START_TAG:

						tagName = parser.getName();

						// An empty ReturnCode element gives no text, so parsing stops there and
						// keeps only commands already collected.
						if (TAG_RESULT_CODE.equalsIgnoreCase(tagName)) {
							if (!parseResultCode(parser)) {
								return; // Error
							}
						} else if (TAG_COMMAND_LIST.equalsIgnoreCase(tagName)) {
							// Creating the list here drops any Command read before the commandList
							// tag, and a second commandList element clears the first one's
							// commands.
							initCommandList();
						} else if (TAG_COMMAND.equalsIgnoreCase(tagName)) {
							// parseCommandData leaves the parser on the closing Command tag, so
							// the next() below steps past the whole command.
							if (!parseCommandData(parser)) {
								return;
							}
						}
						break;
					case XmlPullParser.TEXT:
					case XmlPullParser.END_TAG:
					default:
						break;
				}

				parser.next();
			}
		} catch (IOException | XmlPullParserException e) {
			// Malformed XML marks the parser invalid, which also makes getUnlockCommand return
			// null.
			mValid = false;
		}
	}

	private void initCommandList() {
		mCommands = new ArrayList<CommandData>();
	}

	private boolean parseCommandData(XmlPullParser parser) throws XmlPullParserException, IOException {

		boolean isMethodExist = false;
		String tagName = "";

		CommandData command = new CommandData();

		// The parser already stands on the Command start tag when called, so this loop normally
		// does not move.
		while (parser.getEventType() != XmlPullParser.START_TAG) {
			parser.next();
		}

		// Parse command data
		while (!(parser.getEventType() == XmlPullParser.END_TAG && TAG_COMMAND
				.equalsIgnoreCase(parser.getName()))) {

			if (parser.getEventType() == XmlPullParser.START_TAG) {
				tagName = parser.getName();

				if (TAG_METHOD_ID.equalsIgnoreCase(tagName)) {
					// A MethodId that is not a number still counts as present and stores 0.
					command.setMethodID(getTagInteger(parser));
					isMethodExist = true;
				} else if (TAG_METHOD_NAME.equalsIgnoreCase(tagName)) {
					command.setMethodName(getTagText(parser));
				} else if (TAG_METHOD_LABEL.equalsIgnoreCase(tagName)) {
					command.setMethodLabel(getTagText(parser));
				} else if (TAG_FIELD_ORDER.equalsIgnoreCase(tagName)) {
					command.setFieldOrder(getTagInteger(parser));
				} else if (TAG_PROMPT.equalsIgnoreCase(tagName)) {
					command.setPrompt(getTagText(parser));
				} else if (TAG_ALLOW_FREE_VAL.equalsIgnoreCase(tagName)) {
					command.setAllowFreeValue(getTagBoolean(parser));
				} else if (TAG_NUM_SELECTION_VALS.equalsIgnoreCase(tagName)) {
					command.setNumberSelectionValues(getTagInteger(parser));
				} else if (TAG_START.equalsIgnoreCase(tagName)) {
					command.setStart(getTagText(parser));
				} else if (TAG_LENGTH.equalsIgnoreCase(tagName)) {
					command.setLength(getTagText(parser));
				} else if (TAG_VALUE.equalsIgnoreCase(tagName)) {
					command.setParameters(getTagText(parser));
				} else if (TAG_CHAR_CLASS.equalsIgnoreCase(tagName)) {
					command.setCharacterClass(getTagText(parser));
				} else if (TAG_QUANTIFIER.equalsIgnoreCase(tagName)) {
					command.setQuantifier(getTagText(parser));
				} else if (TAG_NAME.equalsIgnoreCase(tagName)) {
					command.setName(getTagText(parser));
				} else if (TAG_LABEL.equalsIgnoreCase(tagName)) {
					command.setLabel(getTagText(parser));
				} else if (TAG_MESSAGE_TYPE.equalsIgnoreCase(tagName)) {
					command.setMessageType(getTagInteger(parser));
				}
			}
			parser.next();
		}

		// Lets commands be collected even when no commandList element preceded them.
		if (mCommands == null) {
			mCommands = new ArrayList<CommandData>();
		}

		// A Command with no MethodId child is read but discarded.
		if (isMethodExist) {
			mCommands.add(command);
		}

		return true; // Parsing completed successfully
	}

	/**
	 * Get the unlock command (if any)
	 * 
	 * @return CommandData object with unlock data or null of no command
	 */
	public CommandData getUnlockCommand() {

		CommandData command = null;

		// Returns the first command whose method name matches; null when parsing failed, no list
		// exists or no command matches.
		if (mValid && mCommands != null && !mCommands.isEmpty()) {
			for (CommandData comandData : mCommands) {
				if (COMMAND_UNLOCK.equalsIgnoreCase(comandData.getMethodName())) {
					command = comandData; // Unlock command found
					break;
				}
			}
		}

		return command;
	}
}
