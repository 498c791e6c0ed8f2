/*
 * Reads only the result of a command reply: it skips to the first ReturnCode element, maps its
 * text through parseResultCode, and stops. Other elements are ignored, and a reply with no
 * ReturnCode stays RESULT_NOT_PARSED while remaining valid.
 */
package com.evlavo.mercedesbenskey.datautils;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Command result xml response Parsing class
 *
 */
public class CommandResultParser extends BaseParser {

	public CommandResultParser(String xmlData) {
		super(xmlData);
	}

	@Override
	public void parse() {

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

						if (TAG_RESULT_CODE.equalsIgnoreCase(tagName)) {
							parseResultCode(parser);
							// Parsing ends here either way; an empty ReturnCode leaves the result
							// at RESULT_NOT_PARSED.
							return;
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
			// Unreadable XML marks the parser invalid, and the result stays as it was.
			mValid = false;
		}
	}
}
