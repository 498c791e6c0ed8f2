package com.evlavo.mercedesbenskey.datautils;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base class for parsers of xml received from the server
 */
public abstract class BaseParser {

    // XML tags
    protected static final String TAG_RESULT_CODE = "ReturnCode";
    protected static final String TAG_RESULT_ERROR = "ReturnError";
    protected static final String TAG_ERROR = "Error";

    private static final String RESULT_TEXT_OK = "OK";
    private static final String RESULT_TEXT_BAD_CREDENTIALS = "Bad UserName-Password";
    private static final String RESULT_TEXT_BAD_CREDENTIALS_2 = "Bad UserName-Password - 2";
    private static final String RESULT_TEXT_BAD_CREDENTIALS_3 = "Invalid username-password. error=Bad UserName-Password";
    private static final String RESULT_UNRECORDED_DRIVER = "User was not found";
    private static final String RESULT_UNRECORDED_DRIVER_OPTION2 = "No driver for the given plate has the given phonenumber";
    private static final String RESULT_TEXT_BAD_OTP = "OTP code invalid";
    private static final String RESULT_TEXT_BAD_PLATE = "Didn't find PlatformId";
    private static final String RESULT_TEXT_WAITING_FOR_APPROVAL = "Waiting for approval.";
    private static final String RESULT_TEXT_BLACKLISTED = "This user cannot send command to this vehicle";
    private static final String DRIVER_WAS_REJECTED = "There is now row for this mbkey and platform";
    private static final String RESULT_STILL_WAIT_CMD_RESULT = "Command identifier was not found or an answer has not yet been received. Please try again later.";

    protected  boolean mValid;
    protected String mData;
    private ParserResults mResultCode;
    private String mResultText;

    /**
     * Null or empty input marks the parser invalid from the start. mResultCode stays
     * RESULT_NOT_PARSED until a ReturnCode element with text is read.
     */
    public BaseParser(String xmlData) {
        mValid = true;
        mResultCode = ParserResults.RESULT_NOT_PARSED;
        mData = xmlData;

        if (xmlData == null || xmlData.isEmpty()) {
            mValid = false;
        }
    }

    public abstract void parse();

    /**
     * The loop of the parsers that read one flat reply: goes over every start tag of the data,
     * reads the result from the element named resultTag and hands each other tag to parseTag.
     * An empty result element stops the loop; unreadable data marks the parser invalid.
     */
    protected void parseTags(String resultTag) {
        // verify there is something to parse
        if (!mValid) {
            return;
        }
        XmlPullParser xpp = Xml.newPullParser();
        try {
            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xpp.setInput(new StringReader(mData));

            while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (xpp.getEventType() == XmlPullParser.START_TAG) {
                    if (resultTag.equalsIgnoreCase(xpp.getName())) {
                        if (!parseResultCode(xpp)) {
                            // we couldn't parse
                            break;
                        }
                    } else {
                        parseTag(xpp.getName(), xpp);
                    }
                }
                xpp.next();
            }
        } catch (IOException | XmlPullParserException e) {
            // data is un-readable, deem the report as bad
            mValid = false;
        }
    }

    /**
     * Reads one tag other than the result for parseTags; the parser stands on its start tag.
     */
    protected void parseTag(String tagName, XmlPullParser xpp) throws IOException, XmlPullParserException {
    }

    public boolean isValid() {
        return mValid;
    }

    public ParserResults getResult() {
        return mResultCode;
    }

    /**
     * Call this with the parser on the ReturnCode start tag; it advances one event. It returns
     * false for an empty element and leaves the result unchanged. Matching ignores case but is
     * otherwise exact, so text with surrounding whitespace falls through to RESULT_ERROR.
     */
    protected boolean parseResultCode(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.next();

        if (parser.getEventType() == XmlPullParser.TEXT) {

            mResultText  = parser.getText();

            if (RESULT_TEXT_OK.equalsIgnoreCase(mResultText)) {
                mResultCode = ParserResults.RESULT_OK;
            } else if (RESULT_TEXT_WAITING_FOR_APPROVAL.equalsIgnoreCase(mResultText)) {
                mResultCode = ParserResults.RESULT_WAITING_APPROVAL;
            } else if (RESULT_TEXT_BAD_CREDENTIALS.equalsIgnoreCase(mResultText) ||
                    RESULT_TEXT_BAD_CREDENTIALS_2.equalsIgnoreCase(mResultText) ||
                    RESULT_TEXT_BAD_CREDENTIALS_3.equalsIgnoreCase(mResultText)) {
                mResultCode = ParserResults.RESULT_BAD_CREDENTIALS;
            } else if (RESULT_TEXT_BAD_PLATE.equalsIgnoreCase(mResultText)) {
                mResultCode = ParserResults.RESULT_BAD_PLATE;
            } else if (RESULT_TEXT_BLACKLISTED.equalsIgnoreCase(mResultText)) {
                mResultCode = ParserResults.RESULT_BLACKLISTED;
            } else if (DRIVER_WAS_REJECTED.equalsIgnoreCase(mResultText)) {
                mResultCode = ParserResults.RESULT_UNRECORDED_DRIVER;
            } else if (RESULT_TEXT_BAD_OTP.equalsIgnoreCase(mResultText)) {
                mResultCode = ParserResults.RESULT_BAD_OTP;
            } else if (RESULT_UNRECORDED_DRIVER.equalsIgnoreCase(mResultText)
                    || RESULT_UNRECORDED_DRIVER_OPTION2.equalsIgnoreCase(mResultText)) {
                mResultCode = ParserResults.RESULT_UNRECORDED_DRIVER;
            } else if (RESULT_STILL_WAIT_CMD_RESULT.equalsIgnoreCase(mResultText)) {
                mResultCode = ParserResults.RESULT_STILL_WAIT_CMD_RESULT;
            } else {
                mResultCode = ParserResults.RESULT_ERROR;
            }

            return true;
        }
        return false;
    }

    /**
     * Moves past the start tag and returns its text, or null when the element is empty. The parser
     * is left on the TEXT or END_TAG event, so the caller's next() carries on after it. The
     * element is expected to hold only text.
     */
    protected static String getTagText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String text = null;

        parser.next();

        do {
            if (parser.getEventType() == XmlPullParser.TEXT) {
                text = parser.getText();
                break;
            } else if (parser.getEventType() == XmlPullParser.END_TAG) { // Empty tag
                break;
            }
        } while (true);
        return text;
    }

    /**
     * Get tag text as double value
     * @param parser Parser object
     * @return Double value, 'NaN' if failed
     * @throws IOException Thrown if parsing failed
     * @throws XmlPullParserException Thrown if parsing failed
     */
    protected static double getTagDouble(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        // Missing or non-numeric text yields NaN, so test the result with Double.isNaN rather than
        // ==.
        double result = Double.NaN;
        String text = getTagText(parser);

        try {
            result = Double.valueOf(text);
        } catch (NullPointerException | NumberFormatException e) {
        }

        return result;
    }

    /**
     * Get tag text as integer value
     * @param parser Parser object
     * @return Integer value, '0' if failed
     * @throws IOException Thrown if parsing failed
     * @throws XmlPullParserException Thrown if parsing failed
     */
    protected static int getTagInteger(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        // For example, "42" gives 42, while "4.2", "" or a missing value give 0.
        int result = 0;
        String text = getTagText(parser);

        try {
            result = Integer.valueOf(text);
        } catch (NullPointerException | NumberFormatException e) {
        }

        return result;
    }

    /**
     * Get tag text as boolean value
     * @param parser Parser object
     * @return Boolean value, 'false' if failed
     * @throws IOException Thrown if parsing failed
     * @throws XmlPullParserException Thrown if parsing failed
     */
    protected static boolean getTagBoolean(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        boolean result = false;
        String text = getTagText(parser);

        // Only "true", in any case, gives true. Null, "1" or "yes" all give false.
        result = Boolean.valueOf(text);

        return result;
    }
}
