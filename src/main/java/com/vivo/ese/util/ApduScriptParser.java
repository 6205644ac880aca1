/*
 * Reads an XML script of APDU commands from a file path and returns the commands chosen for a
 * given chip identifier. parseFromAsset opens the file and passes the reader to
 * parseFromInputStream. That method pulls through the XML and collects each apdu element's cmd
 * attribute in document order, without duplicates. A chip element whose regext pattern matches the
 * whole identifier limits collection to its own apdus, and parsing stops at its closing tag. Apdus
 * listed before the first chip are kept only if the script has no chip elements.
 */
package com.vivo.ese.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ApduScriptParser {

    /**
     * Returns null when the path does not exist or opening it fails; otherwise
     * parseFromInputStream closes the reader.
     */
    public static List<String> parseFromAsset(Context context, String assetFile, String cplc) {
        File file = new File(assetFile);
        if (file.exists()) {
            try {
                FileReader filr = new FileReader(file);
                return parseFromInputStream(filr, cplc);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            LogUtil.loge("ApduScriptParser", "can not find file :" + assetFile);
            return null;
        }
    }

    /**
     * Returns null only for a null reader or null chip info; a parse or read error returns
     * whatever was collected up to that point.
     */
    private static List<String> parseFromInputStream(final InputStreamReader inputStream, String chipInfo) {
        if (inputStream == null || chipInfo == null) {
            return null;
        }
        boolean hasChip = false;
        // True while the most recently read chip's regext matched; a chip with no regext attribute
        // keeps the previous value.
        boolean needResetChildList = false;
        List<String> apduList = new ArrayList<>();
        try {
            XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = pullFactory.newPullParser();
            xmlPullParser.setInput(inputStream);
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            String curApduCmd = null;
            while (true) {
                int eventType = xmlPullParser.next();
                final String eleName = xmlPullParser.getName();
                // 文档结束
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                // 元素开始
                if (eventType == XmlPullParser.START_TAG && "chip".equals(eleName)) {
                    // The first chip discards apdus gathered outside any chip, so top-level
                    // commands survive only when the script has no chip at all.
                    if (!hasChip) {
                        apduList.clear();
                        hasChip = true;
                    }
                    for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                        if ("regext".equals(xmlPullParser.getAttributeName(i))) {
                            String chipRegext = xmlPullParser.getAttributeValue(i);
                            // Pattern.matches needs the whole identifier to match: regext A1.*
                            // matches A1B2, but regext A1 does not.
                            needResetChildList = Pattern.matches(chipRegext, chipInfo);
                            break;
                        }
                    }
                }
                // 元素结束
                if (eventType == XmlPullParser.END_TAG && "chip".equals(eleName) && needResetChildList) {
                    break;
                }
                // Apdus are taken only before any chip or inside a matching chip, so apdus in
                // non-matching chips are skipped.
                if (!hasChip || (hasChip && needResetChildList)) {
                    if (eventType == XmlPullParser.START_TAG && "apdu".equals(eleName)) {
                        for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                            if ("cmd".equals(xmlPullParser.getAttributeName(i))) {
                                curApduCmd = xmlPullParser.getAttributeValue(i);
                                break;
                            }
                        }
                        if (TextUtils.isEmpty(curApduCmd)) {
                            continue;
                        }
                    } else if (eventType == XmlPullParser.END_TAG && "apdu".equals(eleName)) {
                        // Adding at the closing tag keeps the order of first appearance and drops
                        // repeated commands.
                        if (!TextUtils.isEmpty(curApduCmd) && !apduList.contains(curApduCmd)) {
                            apduList.add(curApduCmd);
                        }
                    } else if (eventType == XmlPullParser.END_DOCUMENT) {
                        break;
                    }
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return apduList;
    }

}
