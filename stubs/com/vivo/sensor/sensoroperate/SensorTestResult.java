/*
 * Stand-in for the phone's sensor-test result class (vendor framework). The sensor-test driver
 * stand-in (VivoSensorTest) fills its arrays for a command: test values, default bases, lower and
 * upper bounds. getAllTestResult hands them to the caller's arrays and returns mSuccess: 1 when
 * every test value lies within its bounds, 0 when one does not, -1 when the driver had no data
 * for the command.
 */
package com.vivo.sensor.sensoroperate;

import android.util.Log;

import java.util.Arrays;

public class SensorTestResult {
    private static final String TAG = "SensorTestResult";

    public float[] mTestVal = new float[3];
    public float[] mDefBase = new float[3];
    public float[] mMinBase = new float[3];
    public float[] mMaxBase = new float[3];
    public int mSuccess;
    public String mInfo = "";

    public int getAllTestResult(float[] testVal, float[] defBase, float[] minBase, float[] maxBase) {
        copy(mTestVal, testVal);
        copy(mDefBase, defBase);
        copy(mMinBase, minBase);
        copy(mMaxBase, maxBase);
        return mSuccess;
    }

    public void showTestResult() {
        Log.d(TAG, "mSuccess=" + mSuccess + " mInfo=" + mInfo + " TestVal=" + Arrays.toString(mTestVal)
                + " DefBase=" + Arrays.toString(mDefBase) + " MinBase=" + Arrays.toString(mMinBase)
                + " MaxBase=" + Arrays.toString(mMaxBase));
    }

    private static void copy(float[] from, float[] to) {
        if (from != null && to != null) {
            System.arraycopy(from, 0, to, 0, Math.min(from.length, to.length));
        }
    }
}
