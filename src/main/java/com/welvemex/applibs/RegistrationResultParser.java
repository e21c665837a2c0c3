/*
 * Parses the backend's XML reply into a flat map from element name to trimmed text. It exposes the
 * result, is_app_valid and register_interval fields. parse must run before any getter, since it
 * creates the map.
 */
package com.welvemex.applibs;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class RegistrationResultParser {
	protected HashMap<String, String> resultsMap;
	protected boolean isParseFinished;
	/**
	 * Converts seconds to milliseconds: "3600" gives 3,600,000. Without the element it returns one
	 * day. A non-numeric value throws NumberFormatException.
	 */
	protected long getRegisterInterval() {
		if (resultsMap.containsKey("register_interval")) {
			return Long.parseLong(resultsMap.get("register_interval")) * 1000;
		} else {
			return 24 * 60 * 60 * 1000;
		}
	}

	protected boolean getResult() {
		return (resultsMap.containsKey("result") && resultsMap.get("result").equals("succeeded"));
	}

	protected Map<String, String> getResultsMap() {
		return resultsMap;
	}

	protected boolean isAppValid() {
		return (resultsMap.containsKey("is_app_valid") && resultsMap.get("is_app_valid").equals("true"));
	}

	protected boolean isParseFinished() {
		return isParseFinished;
	}

	protected void parse(String string) {
		resultsMap = new HashMap<>();
		isParseFinished = false;
		String currentElementName = null;
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(string));
			int eventType = parser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT) {
				switch(eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					currentElementName = parser.getName();
					break;
				case XmlPullParser.END_TAG:
					// Text belongs to the innermost open element; after any end tag it is ignored
					// until the next start tag. A repeated name keeps its last text.
					currentElementName = null;
					break;
				case XmlPullParser.TEXT:
					String text = trim(parser.getText());
					if (text.length() > 0) {
						if (currentElementName != null) {
							resultsMap.put(currentElementName, text);
						}
					}
					break;
				case XmlPullParser.END_DOCUMENT:
					break;
				}
				eventType = parser.next();
			}
			// Set only when the document ended without a parse or read exception; otherwise the
			// map may be partial.
			isParseFinished = true;
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Also strips the full-width space character at both ends, which String.trim and \s leave
	 * alone.
	 */
	protected String trim(String str) {
		return str.trim()
				.replaceAll("^[\\s　]+", "")
				.replaceAll("[\\s　]+$", "");
	}
}
