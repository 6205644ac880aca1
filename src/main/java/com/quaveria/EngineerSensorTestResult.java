/*
 * Subclass of SensorTestResult that adds only a private log tag.
 */
package com.quaveria;

import com.vivo.sensor.sensoroperate.SensorTestResult;

public class EngineerSensorTestResult extends SensorTestResult {
    private static final String TAG = "SensorTestResult";
}
