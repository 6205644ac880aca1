/*
 * Stand-in for the phone's sensor-test driver interface (vendor framework). The sensor part (P07)
 * owns this file and gives it its working form.
 */
package com.vivo.sensor.sensoroperate;

public class VivoSensorTest {
    public int VivoSensorOprate(int command, float[] data, int[] xyz, int mode) {
        return -1;
    }

    public int vivoSensorTest(int command, SensorTestResult result, int[] data, int mode) {
        return -1;
    }

    public int vivoSensorTest(int command, SensorTestResult result, float[] data, int mode) {
        return -1;
    }

    public int vivoSensorTest(int command, SensorTestResult result, byte[] data, int mode) {
        return -1;
    }

    public int vivoSensorTest(int command, SensorTestResult result, String data, int mode) {
        return -1;
    }
}
