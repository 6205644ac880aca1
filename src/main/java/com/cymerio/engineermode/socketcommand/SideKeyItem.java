/*
 * Reads per-channel side key results from three XML files into lists of small value objects: test,
 * calibration and self-check results. Each reader opens its own file, walks it with an Android
 * pull parser and turns every element named channel into one record built from that element's
 * attributes. All other elements and text are skipped. The readers share no state and can be
 * called in any order, and each opens and closes its own stream. success interprets a record's
 * result string, and the toString forms give compact per-channel summaries.
 */
package com.cymerio.engineermode.socketcommand;

import android.util.Xml;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.utils.LogUtil;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class SideKeyItem {
    private static final String TAG = "SideKeyItem";

    /**
     * Fixed input paths, one per reader. readCheckResult uses CHECK_RESULT_FILE_2049 instead of
     * CHECK_RESULT_FILE when the product model is PD2049.
     */
    private static final String TEST_RESULT_FILE = "/sdcard/sidkey_test_result.xml";
    private static final String CALI_RESULT_FILE = "/sdcard/sidkey_cali_result.xml";
    private static final String CHECK_RESULT_FILE = "/sdcard/sidkey_checkself_result.xml";
    private static final String CHECK_RESULT_FILE_2049 = "/data/vendor/ndt_at/lcmforce_checkself_result.xml";

    /**
     * Holds one channel element of the test file. Any attribute absent from the element is held as
     * null, because getAttributeValue returns null for it.
     */
    public final static class TestResult {
        String result;
        String channel;
        String pressure;
        String deviation;

        public TestResult(String result, String channel, String pressure, String deviation) {
            super();
            this.result = result;
            this.channel = channel;
            this.pressure = pressure;
            this.deviation = deviation;
        }

        @Override
        public String toString() {
            // Prints only channel and pressure, leaving out result and deviation. For example,
            // channel "2" with pressure "150" prints as C2:150.
            return "C" + this.channel + ":" + this.pressure;
        }
    }

    public final static class CalibrateResult {
        String result;
        String channel;
        String signal1;
        String signal2;
        String deviation;
        String coef;

        public CalibrateResult(String result, String channel, String signal1, String signal2,
                String deviation, String coef) {
            super();
            this.result = result;
            this.channel = channel;
            this.signal1 = signal1;
            this.signal2 = signal2;
            this.deviation = deviation;
            this.coef = coef;
        }

        @Override
        public String toString() {
            // Lists every field except result, in declaration order. For example, channel 1 with
            // 10, 20, 3 and 0.5 prints as C1:10,20,3,0.5.
            return "C" + this.channel + ":" + this.signal1 + "," + this.signal2 + ","
                    + this.deviation + "," + this.coef;
        }
    }

    public final static class CheckResult {
        String result;
        String channel;
        String offset;
        String noisePeakCh;
        String noiseStdCh;
        String checkInt;

        public CheckResult(String result, String channel, String offset, String noisePeakCh,
                String noiseStdCh, String checkInt) {
            super();
            this.result = result;
            this.channel = channel;
            this.offset = offset;
            this.noisePeakCh = noisePeakCh;
            this.noiseStdCh = noiseStdCh;
            this.checkInt = checkInt;
        }

        @Override
        public String toString() {
            // Unlike the other two summaries, this one includes result and ends with a semicolon,
            // for example C0:1,5,2,1,0;.
            return "C" + this.channel + ":" + this.result + "," + this.offset + ","
                    + this.noisePeakCh + "," + this.noiseStdCh + "," + this.checkInt
                    + ";";
        }
    }

    /**
     * True only for the exact string "1"; null, "0", " 1" and any other text count as failure.
     * Calling equals on the literal keeps a null result from throwing.
     */
    public static final boolean success(String result) {
        if ("1".equals(result)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null rather than an empty list when the file cannot be opened, because the list is
     * only created once the parser reports START_DOCUMENT. If an exception occurs after that, the
     * records read so far are kept.
     */
    public static List<TestResult> readTestResult() {
        FileInputStream is = null;
        List<TestResult> mList = null;
        try {
            is = new FileInputStream(TEST_RESULT_FILE);
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(is, "UTF-8");

            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        // getEventType reports START_DOCUMENT first, so this normally creates the
                        // list before any channel element is seen.
                        mList = new ArrayList<TestResult>();
                        break;
                    case XmlPullParser.START_TAG:
                        // Tag names are compared case-sensitively. Channel elements at any depth
                        // count, and each adds one record in document order.
                        if (xpp.getName().equals("channel")) {
                            String result = xpp.getAttributeValue(null, "result");
                            String channel = xpp.getAttributeValue(null, "id");
                            String pressure = xpp.getAttributeValue(null, "pressure");
                            String deviation = xpp.getAttributeValue(null, "deviation");
                            TestResult tr = new TestResult(result, channel, pressure, deviation);
                            // Covers the case where START_DOCUMENT was never reported, so add
                            // never meets a null list.
                            if (mList == null) {
                                mList = new ArrayList<TestResult>();
                            }
                            mList.add(tr);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                // next also advances past text and other events. The loop ends at END_DOCUMENT, or
                // when a parse error throws into the catch below.
                eventType = xpp.next();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Closing comes after the catch, so the stream is released whether parsing finished or
        // failed. A failure to close is only printed.
        if (is != null) {
            try {
                is.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return mList;
    }

    /**
     * The list starts empty, so a missing or unreadable file yields an empty list rather than
     * null, unlike readTestResult.
     */
    public static List<CalibrateResult> readCalibrateResult() {
        List<CalibrateResult> mList = new ArrayList<CalibrateResult>();
        FileInputStream is = null;
        try {
            is = new FileInputStream(CALI_RESULT_FILE);
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(is, "UTF-8");

            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (xpp.getName().equals("channel")) {
                            String result = xpp.getAttributeValue(null, "result");
                            String channel = xpp.getAttributeValue(null, "id");
                            String signal1 = xpp.getAttributeValue(null, "signal1");
                            String signal2 = xpp.getAttributeValue(null, "signal2");
                            String deviation = xpp.getAttributeValue(null, "deviation");
                            String coef = xpp.getAttributeValue(null, "coef");
                            CalibrateResult calibrateResult = new CalibrateResult(result, channel, signal1, signal2, deviation, coef);
                            // Logs every parsed channel at info level before storing it.
                            LogUtil.i(TAG, "result: " + calibrateResult.result + ", channel: " + calibrateResult.channel + ", signal1: "
                                    + calibrateResult.signal1 + ", signal2: " + calibrateResult.signal2 + ", deviation: " + calibrateResult.deviation + ", coef: " + calibrateResult.coef);
                            mList.add(calibrateResult);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (is != null) {
            try {
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mList;
    }

    public static List<CheckResult> readCheckResult() {
        FileInputStream is = null;
        List<CheckResult> mList = new ArrayList<CheckResult>();
        try {
            String resultPath;
            // The path depends on the model string: on PD2049 the results come from the vendor
            // data directory instead of shared storage.
            if (AppFeature.getProductModel().equals("PD2049")) {
                resultPath = CHECK_RESULT_FILE_2049;
            } else {
                resultPath = CHECK_RESULT_FILE;
            }
            is = new FileInputStream(resultPath);
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(is, "UTF-8");

            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (xpp.getName().equals("channel")) {
                            String result = xpp.getAttributeValue(null, "result");
                            String channel = xpp.getAttributeValue(null, "id");
                            String offset = xpp.getAttributeValue(null, "offset");
                            String noisePeakCh = xpp.getAttributeValue(null, "noisePeakCh");
                            String noiseStdCh = xpp.getAttributeValue(null, "noiseStdCh");
                            String checkInt = xpp.getAttributeValue(null, "checkInt");
                            // Logs the raw attribute values before the record is built; absent
                            // attributes print as null.
                            LogUtil.d(TAG, result + "," + channel + "," + offset + ","
                                    + noisePeakCh + "," + noiseStdCh + "," + checkInt);
                            CheckResult tr = new CheckResult(result, channel, offset, noisePeakCh, noiseStdCh, checkInt);
                            mList.add(tr);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (is != null) {
            try {
                is.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return mList;
    }
}
