/*
 * Turns the side key calibration and test result XML files under /data/vendor/ndt_at into AT-style
 * reply text. Each public read method parses the file with a pull parser twice: once for the
 * Sidekey element that gives the overall result and temperature, and once for the point elements.
 * It then joins a "+Result" line with one "+No" line per point. Calibration points carry
 * coefficients c1 to c4 and test points carry force values f1 to f4, chosen by a 0 or 1 tag passed
 * through the readers. The isStart methods only check whether a result file exists, and the finish
 * tag readers pull one attribute from the Finish element.
 */
package com.cymerio.engineermode.socketcommand;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class LcmForceItem {
    private static final String CALI_RESULT_FILE = "/data/vendor/ndt_at/sidekey_cali_result.xml";
    private static final String TEST_RESULT_FILE = "/data/vendor/ndt_at/sidekey_test_result.xml";
    private static final String TAG = "LcmForceItem";



    /**
     * True once the test result file exists, regardless of its content.
     */
    public static boolean isStartTest(){
        return isFileExists(TEST_RESULT_FILE);
    }

    public static boolean isStartCali(){
        return isFileExists(CALI_RESULT_FILE);
    }

    private static boolean isFileExists(String path){
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        return true;
    }

    /**
     * The private readers below return null, an empty string or a list instead of throwing, so the
     * public methods check for those.
     */
    private static ResultObject readTestResultObject(){
        return readResultObjectFromXml(TEST_RESULT_FILE);
    }

    private static ResultObject readCaliResultObject(){
        return readResultObjectFromXml(CALI_RESULT_FILE);
    }

    /**
     * Returns the values of the last Sidekey element in the file, or null if the file cannot be
     * opened or has no such element; an empty or missing attribute leaves that field null.
     */
    private static ResultObject readResultObjectFromXml(String resultPath){
        FileInputStream is = null;
        ResultObject resultObject = null;
        try {
            is = new FileInputStream(resultPath);
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(is, "UTF-8");
            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT;
                 eventType = xpp.next()) {
                if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("Sidekey")) {
                    resultObject = new ResultObject();
                    String result = xpp.getAttributeValue(null, "result");
                    String temperature = xpp.getAttributeValue(null, "temperature");
                    if(!TextUtils.isEmpty(result)){
                        resultObject.setResult(result);
                    }
                    if(!TextUtils.isEmpty(temperature)){
                        resultObject.setTemperature(temperature);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Closed after the catch, so the stream is closed whether parsing succeeded or threw.
        if(is != null){
            try {
                is.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return resultObject;
    }

    public static String readTestFinishTag(){
        return readFinishTag(TEST_RESULT_FILE, 1);
    }

    public static String readCaliFinishTag(){
        return readFinishTag(CALI_RESULT_FILE,0);
    }

    /**
     * test 0 reads calibrate_para and test 1 reads test_para from the last Finish element. Any
     * other value, a missing file or no Finish element leaves the empty string, while a Finish
     * element lacking the attribute gives null.
     */
    private static String readFinishTag(String resultPath,int test){
        FileInputStream is = null;
        String finishTag = "";
        try {
            is = new FileInputStream(resultPath);
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(is, "UTF-8");
            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT;
                 eventType = xpp.next()) {
                if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("Finish")) {
                    if(test == 0){
                        finishTag = xpp.getAttributeValue(null, "calibrate_para");
                    }else if(test == 1){
                        finishTag = xpp.getAttributeValue(null, "test_para");
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if(is != null){
            try {
                is.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return finishTag;
    }

    /**
     * Calibration points are read with tag 0, so they carry coefficients and no force values.
     */
    private static List<PointObject> readCaliPointObject(){
        return readPoitObjectFromXml(CALI_RESULT_FILE,0);
    }

    private static List<PointObject> readTestPointObject(){
        return readPoitObjectFromXml(TEST_RESULT_FILE,1);
    }

    /**
     * Builds one PointObject per point element, in file order; testTag 0 adds coefficients and 1
     * adds force values. The list is never null: on error it holds the points read so far, and
     * absent attributes stay null.
     */
    private static List<PointObject> readPoitObjectFromXml(String resultPath,int testTag){
        List<PointObject> mList = new ArrayList<PointObject>();
        FileInputStream is = null;
        try {
            is = new FileInputStream(resultPath);
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(is, "UTF-8");
            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT;
                 eventType = xpp.next()) {
                if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("point")) {
                    PointObject pointObject = new PointObject();
                    String point = xpp.getAttributeValue(null, "no");
                    String x = xpp.getAttributeValue(null,"x");
                    String y = xpp.getAttributeValue(null,"y");
                    String signal1 = xpp.getAttributeValue(null, "s1");
                    String signal2 = xpp.getAttributeValue(null, "s2");
                    String signal3 = xpp.getAttributeValue(null, "s3");
                    String signal4 = xpp.getAttributeValue(null, "s4");
                    if(testTag == 0){
                        String coef1 = xpp.getAttributeValue(null, "c1");
                        String coef2 = xpp.getAttributeValue(null, "c2");
                        String coef3 = xpp.getAttributeValue(null, "c3");
                        String coef4 = xpp.getAttributeValue(null, "c4");
                        Coefficient coef = new Coefficient(coef1, coef2, coef3, coef4);
                        pointObject.setCoef(coef);
                    }else if(testTag == 1){
                        String f1 = xpp.getAttributeValue(null,"f1");
                        String f2 = xpp.getAttributeValue(null,"f2");
                        String f3 = xpp.getAttributeValue(null,"f3");
                        String f4 = xpp.getAttributeValue(null,"f4");
                        ForceValue forceValue = new ForceValue(f1,f2,f3,f4);
                        pointObject.setForceValue(forceValue);
                    }
                    Signal signal = new Signal(signal1, signal2, signal3, signal4);
                    pointObject.setPointId(point);
                    pointObject.setCoordinate(x,y);
                    pointObject.setSignal(signal);
                    mList.add(pointObject);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if(is != null){
            try {
                is.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return mList;
    }

    /**
     * Returns an empty string unless both the Sidekey element and at least one point were found.
     * Example: result 1, temperature 25 and one point no 1 at x 10, y 20 with s1..s4 = 11..14 and
     * c1..c4 = 21..24 give +Result:"1,25" followed by +No1:"10,20,11,21,12,22,13,23,14,24", each
     * ending in a newline.
     */
    public static String readCalibrateResult() {
        ResultObject resultObject = readCaliResultObject();
        List<PointObject> list = new ArrayList<PointObject>();
        list = readCaliPointObject();
        if(resultObject ==null || list == null || (list != null && list.size() == 0)){
            return "";
        }
        String pointResult = "";
        for(PointObject iResult : list){
            pointResult += iResult.getCaliResultFormat();
        }
        pointResult = resultObject.toString() + pointResult;
        return pointResult;
    }

    /**
     * True only when the Sidekey result attribute is exactly "1"; a missing file, element or
     * attribute, or any other value, gives false.
     */
    public static boolean isCalibrateSucess(){
        ResultObject resultObject = readCaliResultObject();
        if(resultObject == null){
            return false;
        }
        String result = resultObject.getResult();
        if(!TextUtils.isEmpty(result) && "1".equals(result)){
            return true;
        }
        return false;
    }

    /**
     * Same as readCalibrateResult but for the test file, pairing each signal with its force value
     * instead of a coefficient.
     */
    public static String readTestResult() {
        ResultObject resultObject = readTestResultObject();
        List<PointObject> list = new ArrayList<PointObject>();
        list = readTestPointObject();
        if(resultObject ==null || list == null || ( list != null && list.size() == 0)){
            return "";
        }
        String pointResult = "";
        for(PointObject iResult : list){
            pointResult += iResult.getTestResultFormat();
        }
        pointResult = resultObject.toString() + pointResult;
        return pointResult;
    }

    /**
     * Holds the Sidekey result and temperature; toString renders them as one "+Result" line, and
     * an unset field prints as the text null through string concatenation.
     */
    private static class ResultObject{
        private String result;
        private String temperature;

        public ResultObject(){

        }

        public void setResult(String result) {
            this.result = result;
        }

        public void setTemperature(String temperature) {
            this.temperature = temperature;
        }

        public String getResult() {
            return result;
        }

        @Override
        public String toString(){
            return "+Result:\"" + result + "," + temperature + "\"\n";
        }
    }

    /**
     * One point element: its number, coordinates and four signals, plus either coefficients for
     * calibration or force values for test.
     */
    private static class PointObject{
        private String point;
        private String coordinateX;
        private String coordinateY;
        private Signal signal;
        private Coefficient coef;
        private ForceValue forceValue;

        public PointObject(){

        }

        public void setPointId(String point){
            this.point = point;
        }

        public void setCoordinate(String x,String y){
            this.coordinateX = x;
            this.coordinateY = y;
        }

        public void setSignal(Signal signal){
            this.signal = signal;
        }

        public void setCoef(Coefficient coef){
            this.coef = coef;
        }

        public void setForceValue(ForceValue forceValue){
            this.forceValue = forceValue;
        }

        /**
         * Interleaves each signal with the matching force value after the coordinates. Returns an
         * empty string when the point has no signal or no force value, as calibration points do.
         */
        public String getTestResultFormat(){
            String beginStr = "+No" + point + ":\"" + coordinateX + "," + coordinateY + ",";
            if(signal == null || forceValue == null){
                return "";
            }
            String s1 = beginStr + signal.getSignal1() + "," + forceValue.getForceValue1() + "," +
                    signal.getSignal2() + "," + forceValue.getForceValue2() + "," +
                    signal.getSignal3() + "," + forceValue.getForceValue3() + "," +
                    signal.getSignal4() + "," + forceValue.getForceValue4() + "\"\n";
            return s1;
        }

        /**
         * Same layout as getTestResultFormat with coefficients in place of force values; empty for
         * points without coefficients.
         */
        public String getCaliResultFormat(){
            String beginStr = "+No" + point + ":\"" + coordinateX + "," + coordinateY + ",";
            if(signal == null || coef == null){
                return "";
            }
            String s1 = beginStr + signal.getSignal1() + "," + coef.getCoef1() + "," + signal.getSignal2() + ","
                        + coef.getCoef2() + "," + signal.getSignal3() + "," + coef.getCoef3() + ","
                        + signal.getSignal4() + "," + coef.getCoef4() + "\"\n";
            return s1;
        }

        /**
         * Lists all signals, then the coefficients and force values back to back with no separator
         * between those two groups; the readers only ever set one of the two.
         */
        @Override
        public String toString(){
            return  "+No" + point + ":\"" + coordinateX + "," + coordinateY + ","
                    + (signal != null ? signal.toString() : "") + "," + (coef != null ? coef.toString() : "")
                    + (forceValue != null ? forceValue.toString() : "") + "\"\n";
        }
    }

    /**
     * Four signal values read from attributes s1 to s4, kept as unparsed strings.
     */
    private static class Signal {
        private String signal1;
        private String signal2;
        private String signal3;
        private String signal4;

        public Signal(String signal1,String signal2,String signal3,String signal4) {
            this.signal1 = signal1;
            this.signal2 = signal2;
            this.signal3 = signal3;
            this.signal4 = signal4;
        }

        public String getSignal1() {
            return signal1;
        }
        public String getSignal2() {
            return signal2;
        }
        public String getSignal3() {
            return signal3;
        }
        public String getSignal4() {
            return signal4;
        }

        @Override
        public String toString(){
            return signal1 + "," + signal2 + "," + signal3 + "," + signal4;
        }
    }

    private static class Coefficient {
        private String coef1;
        private String coef2;
        private String coef3;
        private String coef4;

        public Coefficient(String coef1,String coef2,String coef3,String coef4) {
            this.coef1 = coef1;
            this.coef2 = coef2;
            this.coef3 = coef3;
            this.coef4 = coef4;
        }

        public String getCoef1() {
            return coef1;
        }
        public String getCoef2() {
            return coef2;
        }
        public String getCoef3() {
            return coef3;
        }
        public String getCoef4() {
            return coef4;
        }

        /**
         * Prints nothing unless coef1 is non-empty; the other three are not checked, so a null
         * among them prints as null.
         */
        @Override
        public String toString(){
            if(!TextUtils.isEmpty(coef1)){
                return coef1 + "," + coef2 + "," + coef3 + "," + coef4;
            }
            return "";

        }
    }

    private static class ForceValue {
        private String forceValue1;
        private String forceValue2;
        private String forceValue3;
        private String forceValue4;

        public ForceValue(String forceValue1,String forceValue2,String forceValue3,String forceValue4) {
            this.forceValue1 = forceValue1;
            this.forceValue2 = forceValue2;
            this.forceValue3 = forceValue3;
            this.forceValue4 = forceValue4;
        }

        public String getForceValue1() {
            return forceValue1;
        }
        public String getForceValue2() {
            return forceValue2;
        }
        public String getForceValue3() {
            return forceValue3;
        }
        public String getForceValue4() {
            return forceValue4;
        }

        /**
         * Same rule as Coefficient: empty unless the first force value is non-empty.
         */
        @Override
        public String toString(){
            if(!TextUtils.isEmpty(forceValue1)){
                return forceValue1 + "," + forceValue2 + "," + forceValue3 + "," + forceValue4;
            }
            return "";

        }
    }
}
