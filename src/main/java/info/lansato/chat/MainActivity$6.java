package info.lansato.chat;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class MainActivity$6 implements Runnable {
    private String xmlData;
    private MainActivity activity;

    MainActivity$6(MainActivity activity, String xmlData) {
        this.activity = activity;
        this.xmlData = xmlData;
    }

    public final void run() {
        // The argument is transformed before parsing; an empty result leaves dialogConfig
        // unchanged.
        String dataXml = com.adjust.sdk.a_2.e(xmlData);
        //XML解析
        if (dataXml.length() > 0) {
            XmlPullParser xpp = Xml.newPullParser();
            try {
                xpp.setInput(new StringReader(dataXml));
                int event = xpp.getEventType();
                String currentKey = null;
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            currentKey = xpp.getName();
                            break;
                        case XmlPullParser.TEXT:
                            // Whitespace-only text between tags is skipped, so each element's text
                            // is stored under its tag name; a repeated tag overwrites the earlier
                            // value, and parse errors keep whatever was stored before them.
                            if (xpp.getText().trim().length() > 0) {
                                activity.dialogConfig.put(currentKey, xpp.getText());
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                    }
                    event = xpp.next();
                }
            } catch (XmlPullParserException e) {
            } catch (IOException e) {
            }
        }
    }
}
