/*
 * Reads the reply to a log registration into an ActionLogResData, taking request_id, error_code
 * and error_msg from wherever those elements occur in the document. A null input, a parser setup
 * failure or any error while walking the events yields null.
 */
package jp.co.ralsanor.mypocket.tablet.lib.actionlog;

import android.util.Log;
import android.util.Xml;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ログ登録結果をXMLからパースする.
 * 
 */
public class ActionLogXmlParser {

	public static final String TAG_REQUEST_ID = "request_id";

	public static final String TAG_ERROR_CODE = "error_code";
	public static final String TAG_ERROR_MSG = "error_msg";

	/**
	 * ログ登録結果をXMLからパースする.
	 * 
	 * @param xmlString
	 *            パース対象xml文字列
	 */
	public ActionLogResData parseXml(String xmlString) {

		if (xmlString == null) {
			return null;
		}

		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(xmlString));
		} catch (XmlPullParserException e) {
			Log.d("XmlPullParserSample", "Error");

			return null;
		}

		ActionLogResData data = new ActionLogResData();

		try {

			int eventType = parser.getEventType();
			// Only start tags are acted on; nextText reads an element's text, and if an element
			// repeats, the later value overwrites the earlier one.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if (TAG_REQUEST_ID.equals(name)) {
						data.setRequestId(parser.nextText());
					} else if (TAG_ERROR_CODE.equals(name)) {
						// A non-numeric error_code throws NumberFormatException, which is caught
						// below, so the whole result becomes null.
						data.setErrorCode(Integer.parseInt(parser.nextText()));
					} else if (TAG_ERROR_MSG.equals(name)) {
						data.setErrorMsg(parser.nextText());
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			Log.d("XmlPullParserSample", "Error");

			data = null;
		}

		return data;
	}
}
