/*
 * Loads the package names listed in the third_package_list.xml asset. parse walks the XML with a
 * pull parser and collects the first attribute of every Package element, and getList adds the
 * assistant package when AppFeature.BBK_AI_KEY is set.
 */
package com.cymerio.engineermode.socketcommand;

import android.content.Context;
import android.util.Xml;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.utils.LogUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the list of internal third-party app packages from the assets.
 */
public class InternalThirdPartyAppList {
    private final String TAG = InternalThirdPartyAppList.class.getName();

    public List<String> getList(Context context) {
        try {
            InputStream is = context.getAssets().open("third_package_list.xml");
            List<String> appList = parse(is);
            if (AppFeature.BBK_AI_KEY) {
                appList.add("com.google.android.apps.googleassistant");
            }
            return appList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private List<String> parse(InputStream is) throws Exception {
        List<String> mList = null;
        XmlPullParser xpp = Xml.newPullParser();
        xpp.setInput(is, "UTF-8");
        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.START_DOCUMENT:
                // The list is created at START_DOCUMENT, which the parser reports first, so later
                // Package tags always have a list to add to.
                mList = new ArrayList<String>();
                break;
            case XmlPullParser.START_TAG:
                if (xpp.getName().equals("Package")) {
                    // The name is taken by position, so it must be the first attribute of each
                    // Package element.
                    LogUtil.i(TAG, "add:" + xpp.getAttributeValue(0));
                    mList.add(xpp.getAttributeValue(0));
                }
                break;
            default:
                break;
            }
            eventType = xpp.next();
        }
        return mList;
    }
}
