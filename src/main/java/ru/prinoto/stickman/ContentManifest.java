/*
 * Loads the scene ids from the bundled content_manifest.xml asset when the object is built by
 * injection, keeping them in document order in mScenes.
 */
package ru.prinoto.stickman;

import android.content.Context;
import android.util.Xml;

import com.google.inject.Inject;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class ContentManifest {

    class SceneRepres {
        String longId;
    }

    private List<SceneRepres> mScenes;

    @Inject
    ContentManifest(Context context) {
        mScenes = new LinkedList<>();
        try {
            parse(context.getAssets().open("content_manifest.xml"));
        } catch (Exception e) {
            e.printStackTrace();
            // A missing or malformed manifest makes construction fail rather than leaving an empty
            // list.
            throw new RuntimeException(e);
        }
    }

    private void parse(InputStream in) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT){
            switch (eventType){
                case XmlPullParser.START_TAG:
                    // Tag names match case-insensitively, so <Scene> counts too; a scene with no
                    // id attribute gets a null longId.
                    if (parser.getName().equalsIgnoreCase("scene")) {
                        SceneRepres sr = new SceneRepres();
                        sr.longId = parser.getAttributeValue("", "id");
                        mScenes.add(sr);
                    }
                    break;
            }
            eventType = parser.next();
        }
    }

}
