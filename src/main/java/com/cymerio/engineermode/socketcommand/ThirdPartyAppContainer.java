/*
 * Builds a set of package names from the launcher preconfiguration XML, keeping each favorite
 * entry whose container attribute parses to a non-negative integer. loadLauncherApp must run
 * before isAppContainer; until then, or for a null name, lookups return false. Each load starts a
 * fresh map, and a failure partway through leaves whatever was parsed before it.
 */
package com.cymerio.engineermode.socketcommand;

import android.util.Xml;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.utils.LogUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class ThirdPartyAppContainer {
    private final String TAG = ThirdPartyAppContainer.class.getName();

    private HashMap<String, Integer> mMap = null;

    public boolean isAppContainer(String apkName) {
        if (mMap == null || apkName == null) {
            return false;
        }

        if (mMap.containsKey(apkName)) {
            return true;
        } else {
            return false;
        }
    }

    public void loadLauncherApp() {
        InputStream is = null;
        try {
            mMap = new HashMap<String, Integer>();
            LogUtil.d(TAG, "parse /oem/etc/launcher/preconfig.xml");
            is = new FileInputStream("/oem/etc/launcher/preconfig.xml");
            parseFile(is);
            if (AppFeature.BBK_AI_KEY) {
                //remove google assistant from the parsed launcher apps
                if (mMap.containsKey("com.google.android.apps.googleassistant")) {
                    // Under the AI key feature flag, one preset package is dropped so it is never
                    // reported as a launcher container.
                    mMap.remove("com.google.android.apps.googleassistant");
                }
            }
        } catch (Exception ex) {
            // A missing file or malformed XML is printed and swallowed, so callers cannot tell an
            // empty map from a failed load.
            ex.printStackTrace();
        } finally {
            AppFeature.closeQuietly(is);
        }
    }

    private void parseFile(InputStream is) throws Exception {
        XmlPullParser xpp = Xml.newPullParser();
        xpp.setInput(is, "UTF-8");
        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                if (xpp.getName().equals("favorite")) {
                    String container = xpp.getAttributeValue(null, "container");
                    String apkName = xpp.getAttributeValue(null, "packageName");
                    addToList(apkName, container);
                }
            }

            eventType = xpp.next();
        }
    }

    private void addToList(String apkName, String container) {
        if (apkName == null || container == null) {
            return;
        }

        try {
            // Example: container "1" stores index 1, "-100" is skipped below, and a non-number
            // such as "x" throws here and is only printed; a repeated package keeps its last
            // index.
            int ind = Integer.parseInt(container);
            if (ind < 0) {
                return;
            }
            mMap.put(apkName, ind);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
