/*
 * Loads a map from string ids to translated text for one scene, using the device language and
 * falling back to English when no file exists for that language. The XML comes either from the app
 * assets under "scenes/<id>" or from an external pack path. Parsing records the text inside each
 * <string name="..."> element, and translate answers from that map. Read or parse errors are
 * printed and leave the map empty or partly filled.
 */
package ru.prinoto.stickman.units;

import android.content.Context;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.StickmanApp;

public class SuperManifestTranslator {

	/**
	 * Reads the application instance at construction time, so it must already be set.
	 */
	private Context mCtx = StickmanApp.sInstance;
	private Map<String, String> mTranslate = new HashMap<String, String>();

	SuperManifestTranslator (String sceneId, boolean fromFile) {
        if (fromFile) {
            initFromFile(sceneId);
        } else {
            initFromAssets(sceneId);
        }
	}

    private void initFromAssets(String sceneId) {
        String translationFolder = "scenes/" + sceneId;

        String lang = mCtx.getResources().getConfiguration().locale.getLanguage();
        try {
            String[] assetsList = mCtx.getAssets().list(translationFolder);

            // Picks translate_<lang>.xml only if it is listed in the scene folder; otherwise it
            // opens translate_en.xml.
            String translationFile = Arrays.asList(assetsList).contains("translate_" + lang + ".xml") ?
                    "translate_" + lang + ".xml" : "translate_" + "en" + ".xml";
            parse(mCtx.getAssets().open(translationFolder + "/" + translationFile));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initFromFile(String schemeName) {
        String lang = mCtx.getResources().getConfiguration().locale.getLanguage();
        File fTranslate = new File(ExternalPack.getTranslationPath(schemeName, lang));

        if (fTranslate.exists()) {
            try {
                parse(new FileInputStream(fTranslate));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // English is tried only when the language file is missing. If neither exists, the map
            // stays empty.
            fTranslate = new File(ExternalPack.getTranslationPath(schemeName, "en"));
            if (fTranslate.exists()) {
                try {
                    parse(new FileInputStream(fTranslate));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

	private void parse(InputStream is) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, null);
		
		String curID = null;
		
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// Only text directly inside a string element is kept. Any other start tag
					// clears the id, so text after a nested tag is dropped, and a repeated name
					// overwrites the earlier value.
					if (parser.getName().equalsIgnoreCase("string")) {
						curID = parser.getAttributeValue("", "name");
					} else {
						curID = null;
					}
					break;
				case XmlPullParser.TEXT:
					if (curID != null) {
						String text = parser.getText();
						mTranslate.put(curID, text);
					}
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equalsIgnoreCase("string")) {
						curID = null;
					}
			}
		
			eventType = parser.next();
		}
	}
	
	/**
	 * may return null!
	 */
	String translate(String id) {
		// Returns null for any id the file did not define, including every id when loading failed.
		return mTranslate.containsKey(id) ? mTranslate.get(id) : null;
	}
	
}
