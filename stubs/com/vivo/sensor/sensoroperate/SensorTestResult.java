/*
 * Stand-in for the phone's sensor-test result class (vendor framework). The sensor part (P07)
 * owns this file and gives it its working form.
 */
package com.vivo.sensor.sensoroperate;

public class SensorTestResult {
    public float[] mTestVal = new float[3];
    public float[] mDefBase = new float[3];
    public float[] mMinBase = new float[3];
    public float[] mMaxBase = new float[3];
    public int mSuccess;
    public String mInfo = "";

    public int getAllTestResult(float[] testVal, float[] defBase, float[] minBase, float[] maxBase) {
        return mSuccess;
    }

    public void showTestResult() {
    }
}
