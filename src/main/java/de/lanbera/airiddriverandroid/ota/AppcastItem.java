/*
 * Reads an appcast XML feed from a stream and keeps the download URL, byte length, version and
 * signature from its enclosure element. parse walks every pull-parser event and fills a fresh
 * item, which Updater uses to decide whether to download and to verify the archive.
 */
package de.lanbera.airiddriverandroid.ota;

import android.util.Xml;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

class AppcastItem {
    String url = null;
    Integer length = null;
    Version version = null;
    String edSignature = null;

    public String getUrl() {
        return url;
    }

    public Integer getLength() {
        return length;
    }

    public Version getVersion() {
        return version;
    }

    public static AppcastItem parse(InputStream stream) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // Namespace processing is off, so prefixed attributes such as sparkle:version are looked
        // up by their literal qualified name.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(stream, null);
        final AppcastItem item = new AppcastItem();
        String tag = null;
        for (int eventType = parser.getEventType();
             eventType != XmlPullParser.END_DOCUMENT;
             eventType = parser.next()) {
            tag = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Each enclosure overwrites the earlier fields, so the last one wins. A
                    // missing length or version attribute makes parseInt or the Version
                    // constructor throw, and the exception leaves parse.
                    if (tag.equalsIgnoreCase("enclosure")) {
                        item.url = parser.getAttributeValue(null, "url");
                        item.length = Integer.parseInt(parser.getAttributeValue(null, "length"));
                        item.version = new Version(parser.getAttributeValue(null, "sparkle:version"));
                        item.edSignature = parser.getAttributeValue(null, "sparkle:edSignature");
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (tag.equalsIgnoreCase("sparkle:releaseNotesLink")) {

                    }
                    break;
                case XmlPullParser.TEXT:
                    String s = parser.getText();

                    break;
            }
        }
        // If no enclosure was seen, every field is still null.
        return item;
    }
}
