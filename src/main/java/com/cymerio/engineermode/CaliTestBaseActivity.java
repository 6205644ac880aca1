/*
 * Abstract base for calibration and test screens. onCreate calls initOnCreate once, and onResume
 * keeps the screen on and calls initWidgets on every resume. Subclasses check readings against
 * two-element [min, max] arrays with helpers that log, or colour a TextView, when a value is out
 * of range. They report the outcome by sending MSG_SUCCESS or MSG_FAIL to mBaseHandler, which sets
 * both result flags and then posts MSG_UPDATE_SCREEN so that updateScreen(null) runs.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.TextView;

import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

import java.lang.reflect.Field;

public abstract class CaliTestBaseActivity extends Activity{
    private static final String TAG = "CaliTestBaseActivity";

    /**
     * The codes are negative. The handler ignores any other what value through its default case.
     */
    protected static final int MSG_UPDATE_SCREEN = -1;
    protected static final int MSG_SUCCESS = -2;
    protected static final int MSG_FAIL = -3;
    protected boolean mIsCaliSuccess = false;
    protected boolean mIsTestSuccess = false;
    protected Context mBaseContext = this;

    protected abstract void initWidgets();

    protected abstract void initOnCreate();

    protected abstract void updateScreen(String result);

    protected abstract void startCalibration(String result);

    protected abstract void startTest(String result);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initOnCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initWidgets();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only the exact value "1" counts as calibrated; an unset property falls back to "0".
     */
    protected boolean isCalibrated(String property) {
        boolean isCalibrated = false;
        String CaliFlag = SystemUtil.getSystemProperty(property, "0");
        if(!"1".equals(CaliFlag)) {
            LogUtil.d(TAG, "not calibrated, current CaliFlag: " + CaliFlag);
        } else {
            isCalibrated = true;
        }
        return isCalibrated;
    }

    /**
     * Bounds are inclusive, with RawArray[0] as min and RawArray[1] as max. Because the test is
     * written as a negation, NaN is out of range. Example: 5.0 against {1.0, 4.0} logs and returns
     * false.
     */
    protected boolean isInScope(double RawData, double[] RawArray, String name) {
        if(!(RawData >= RawArray[0] && RawData <= RawArray[1])) {
            LogUtil.d(TAG, name + " isInScope... " + "value=" + RawData+ " : " + "array[0]=" + RawArray[0] + " array[1]=" + RawArray[1]);
            return false;
        }
        return true;
    }

    protected boolean isInScope(int RawData, int[] RawArray, String name) {
        if(RawData < RawArray[0] || RawData > RawArray[1]) {
            LogUtil.d(TAG, name + " isInScope... " + "value=" + RawData+ " : " + "array[0]=" + RawArray[0] + " array[1]=" + RawArray[1]);
            return false;
        }
        return true;
    }

    /**
     * Sets the colour in both cases, so a TextView that was marked failed turns back to
     * normalColor once the value is in range.
     */
    protected boolean isInScopeTextColor(String name, int RawData, int[] RawArray, TextView text, int normalColor, int failColor) {
        if(RawData < RawArray[0] || RawData > RawArray[1]) {
            LogUtil.d(TAG, name + " isInScopeTextColor... " + "value=" + RawData+ " : " + "array[0]=" + RawArray[0] + " array[1]=" + RawArray[1]);
            text.setTextColor(failColor);
            return false;
        }
        text.setTextColor(normalColor);
        return true;
    }

    /**
     * Formats to two decimals, e.g. {1.234, 5.0} gives "[1.23, 5.00]"; String.format uses the
     * default locale, so the decimal separator can vary.
     */
    protected static String formatStrWithMB(double[] strArray){
        return "[" + String.format("%.2f",strArray[0]) + ", " + String.format("%.2f",strArray[1]) + "]";
    }

    protected static String formatStrWithMB(float[] strArray){
        return "[" + String.format("%.2f",strArray[0]) + ", " + String.format("%.2f",strArray[1]) + "]";
    }

    protected static String formatStrWithMB(int[] strArray){
        return "[" + String.valueOf(strArray[0]) + ", " + String.valueOf(strArray[1]) + "]";
    }

    /**
     * Reads a static int constant of android.hardware.Sensor by field name through reflection; if
     * the field does not exist or cannot be read, defaultType is returned.
     */
    protected int getSensorType(String TypeName, int defaultType){
        int typeResult = defaultType;
        try {
            Class sensorClass = Class.forName("android.hardware.Sensor");
            Field field = sensorClass.getDeclaredField(TypeName);
            typeResult = field.getInt(sensorClass);
        } catch (Exception e) {
            LogUtil.d(TAG, "getSensorType: "+ e.getMessage());
        }
        return typeResult;
    }

    /**
     * Inclusive range check: green when currentValue lies within [Array_Scope[0], Array_Scope[1]],
     * red otherwise, including NaN.
     */
    protected void updateTextColofByScope(TextView textview, double currentValue, double[]Array_Scope){
        boolean inScope = true;
        if(!(currentValue >= Array_Scope[0] && currentValue <= Array_Scope[1])) {
            inScope =false;
        }
        if(inScope == true){
            textview.setTextColor(Color.GREEN);
        }else{
            textview.setTextColor(Color.RED);
        }
    }

    protected void updateTextColofByScope(TextView textview, float currentValue, float[]Array_Scope){
        boolean inScope = true;
        if(!(currentValue >= Array_Scope[0] && currentValue <= Array_Scope[1])) {
            inScope =false;
        }
        if(inScope == true){
            textview.setTextColor(Color.GREEN);
        }else{
            textview.setTextColor(Color.RED);
        }
    }

    protected void updateTextColofByScope(TextView textview, int currentValue, int[]Array_Scope){
        boolean inScope = true;
        if(currentValue < Array_Scope[0] || currentValue > Array_Scope[1]) {
            inScope =false;
        }
        if(inScope == true){
            textview.setTextColor(Color.GREEN);
        }else{
            textview.setTextColor(Color.RED);
        }
    }

    /**
     * The no-argument Handler constructor binds to the looper of the thread that builds the
     * activity, so updateScreen runs on that thread.
     */
    protected BaseHandler mBaseHandler = new BaseHandler();
    protected class BaseHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_UPDATE_SCREEN:
                    updateScreen(null);
                    break;
                // Calibration and test flags are always set together, and the screen refresh is
                // posted as a separate message rather than called directly.
                case MSG_SUCCESS:
                    mIsCaliSuccess = true;
                    mIsTestSuccess = true;
                    mBaseHandler.sendEmptyMessage(MSG_UPDATE_SCREEN);
                    break;
                case MSG_FAIL:
                    mIsCaliSuccess = false;
                    mIsTestSuccess = false;
                    mBaseHandler.sendEmptyMessage(MSG_UPDATE_SCREEN);
                    break;
                default:
                    break;
            }
        }
    }

}
