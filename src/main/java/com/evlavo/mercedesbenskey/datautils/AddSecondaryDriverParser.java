/*
 * Parses the reply to adding a secondary driver, reading only two elements, the error text and the
 * driver id. It walks the pull-parser events itself rather than using BaseParser.parseTags, so
 * getResult stays RESULT_NOT_PARSED and the outcome is exposed through isPassed, getErrorStr and
 * getDriverId.
 */
package com.evlavo.mercedesbenskey.datautils;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Add secondary driver xml response Parsing class
 *
 */
public class AddSecondaryDriverParser extends BaseParser {

    // XML tags
    private final String ERROR = "ReturnError";
    /**
     * Tag names are matched case-insensitively, so "driverid" also matches.
     */
    private final String DRIVER_ID = "DriverId";
    
    /**
     * True only when the ReturnError text equals "ok", ignoring case.
     */
    private boolean passed;
    private String driverId;
    private String errorStr;
    private boolean isConfirmed;

    public AddSecondaryDriverParser(String xmlData) {
        super(xmlData);
        // Both flags start false; isConfirmed is not set anywhere else in this class.
        passed = false;
        isConfirmed = false;
    }
    
    @Override
    public void parse() {

        XmlPullParser parser = Xml.newPullParser();
        String tagName;

        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(mData));
            // Skips the prolog and anything before the first element; empty input jumps straight
            // to the end.
            while (parser.getEventType() != XmlPullParser.START_TAG && (parser.getEventType() != XmlPullParser.END_DOCUMENT)) {
                parser.next();
            }

            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (parser.getEventType()) {

                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:

                        tagName = parser.getName();
                        // getTagText steps off the start tag, returning the element's text or null
                        // for an empty element.
                        String tagText = getTagText(parser);

                        if (ERROR.equalsIgnoreCase(tagName)) {
                            passed = "ok".equalsIgnoreCase(tagText);
                            // While isConfirmed is false, reaching ReturnError keeps its text and
                            // ends parsing, so tags after it are never read; a DriverId must come
                            // first to be captured.
                            if (!isConfirmed) {
                                errorStr = tagText;
                                return;
                            }
                        } else if (DRIVER_ID.equalsIgnoreCase(tagName)) {
                            driverId = tagText;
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
            // Unreadable XML marks the parser invalid; values read before the failure are kept.
            mValid = false;
        }

    }

    public boolean isPassed() {
        return passed;
    }

    public String getErrorStr() {
        return errorStr == null ? "" : errorStr;
    }

    public String getDriverId() {
        // Gives "0" when no DriverId element was read.
        return driverId == null ? "0" : driverId;
    }

}
