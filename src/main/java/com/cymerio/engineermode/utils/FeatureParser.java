/*
 * Reads typed values from resource-style XML and from bracketed parameter strings.
 * getMapFromFeatureXml maps each element's name attribute to its text, converted according to the
 * tag (string, boolean, int, long, float, double). getValueFromXml returns the raw text of the
 * first element whose name matches. getTagValue pulls a comma-separated list out of a tag[...]
 * segment of a plain string.
 */
package com.cymerio.engineermode.utils;

import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class FeatureParser {
    private static final String TAG = "FeatureParser";
    private static boolean DEBUG = false;

    public final static HashMap<String, Object> getMapFromFeatureXml(InputStream in)
            throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        return getMapFromFeatureXmlInternal(parser);
    }

    /**
     * Creates the map at START_DOCUMENT, so the parser must be at the document start. A START_TAG
     * records the name attribute and steps to the next event, and if that event is text it is
     * converted according to the tag name, e.g. <int name="max">5</int> gives Integer 5. The
     * following END_TAG, unless it closes resources, stores the pair and resets both holders, so
     * an unknown tag stores its name with a null value.
     */
    public final static HashMap<String, Object> getMapFromFeatureXmlInternal(XmlPullParser parser)
            throws Exception {
        HashMap<String, Object> mMap = null;

        String featureName = null;
        Object featureValue = null;

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    mMap = new HashMap<String, Object>();
                    break;
                case XmlPullParser.START_TAG:
                    String tagName = parser.getName();
                    featureName = parser.getAttributeValue(null, "name");
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        if (tagName.equals("string")) {
                            String string = parser.getText();
                            // Strips one leading and one trailing double quote, so a value written
                            // with surrounding quotes is stored without them; unquoted text is
                            // kept as is.
                            if (string.indexOf("\"") == 0) {
                                string = string.substring(1, string.length());
                            }
                            if (string.lastIndexOf("\"") == string.length() - 1) {
                                string = string.substring(0, string.length() - 1);
                            }
                            featureValue = string;
                        } else if (tagName.equals("boolean")) {
                            featureValue = Boolean.valueOf(parser.getText());
                        } else if (tagName.equals("int")) {
                            featureValue = Integer.parseInt(parser.getText());
                        } else if (tagName.equals("long")) {
                            featureValue = Long.valueOf(parser.getText());
                        } else if (tagName.equals("float")) {
                            featureValue = new Float(parser.getText());
                        } else if (tagName.equals("double")) {
                            featureValue = new Double(parser.getText());
                        }
                    }
                    if (DEBUG) {
                        LogUtil.d(TAG, "name=" + featureName + "      value=" + featureValue);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (!parser.getName().equals("resources")) {
                        mMap.put(featureName, featureValue);
                        featureName = null;
                        featureValue = null;
                    }
                    break;
            }
            eventType = parser.next();
        }
        return mMap;
    }

    /**
     * Scans for the first element whose name attribute equals tag and returns the text of the
     * event after it. Returns null for a null argument, a missing file, no match, or a parse
     * error, which is printed. The stream is closed on both the early return and the normal path.
     */
    public static final String getValueFromXml(String path, String tag) throws Exception {
        String tagValue = null;

        if (tag == null || path == null) {
            return tagValue;
        }

        InputStream is = null;
        try {
            File iFile = new File(path);
            if (!iFile.exists()) {
                return null;
            }

            is = new FileInputStream(iFile);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String featureName = parser.getAttributeValue(null, "name");
                        if (tag.equals(featureName)) {
                            eventType = parser.next();
                            tagValue = parser.getText();
                            LogUtil.i(TAG, "Found:" + tagValue);
                            FileUtil.closeQuietly(is);
                            return tagValue;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventType = parser.next();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        FileUtil.closeQuietly(is);
        return tagValue;
    }

    /**
     * Finds tag followed by "[" and returns the comma-split text up to the next "]", or null when
     * the tag is absent or malformed. An occurrence preceded by a letter, digit or underscore is
     * skipped. For "max_tag[1,2] tag[3,4]" with tag "tag", the search moves past max_tag and
     * returns {"3","4"}.
     */
    public static String[] getTagValue(String parameters, String tag) {
        String[] value = null;

        if (parameters != null && tag != null) {
            try {
                int startIndex = parameters.indexOf(tag + "[");
                // A match at index 0 has no preceding character and is accepted directly; a result
                // of -1 from indexOf also ends the loop.
                while (startIndex > 0 && (Character.isLetterOrDigit(parameters.charAt(startIndex - 1))
                        || parameters.charAt(startIndex - 1) == '_')) {
                    startIndex = parameters.indexOf(tag + "[", startIndex + 1);
                }

                if (startIndex >= 0 && startIndex <= parameters.length()) {
                    // Dropping the first character is harmless because start and end are found by
                    // the bracket characters. For "tag[3,4]", start is 2, end is 6 and the value
                    // text is 3,4.
                    String tagStart = parameters.substring(startIndex + 1);
                    int start = tagStart.indexOf("[");
                    int end = tagStart.indexOf("]");
                    if (start >= 0 && start <= tagStart.length()) {
                        if (end >= 0 && end <= tagStart.length()) {
                            if (start >= end) {
                                LogUtil.d(TAG, "value error:" + start + ">=" + end);
                            } else {
                                String valueText = tagStart.substring(start + 1, end);
                                LogUtil.d(TAG, tag + ":" + valueText);
                                value = valueText.split(",");
                            }
                        } else {
                            LogUtil.d(TAG, "end error:" + end);
                        }
                    } else {
                        LogUtil.d(TAG, "start error:" + start);
                    }
                } else {
                    LogUtil.d(TAG, "tag not found:" + tag + " in " + parameters);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            LogUtil.d(TAG, "parameters is null");
        }
        return value;
    }
}
