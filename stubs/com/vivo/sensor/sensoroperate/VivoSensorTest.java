/*
 * Stand-in for the phone's sensor-test driver interface (vendor framework), a device. The values
 * the sensors would give come from a table, a file named by the Java system property
 * "engineermode.sensortest.values": one line a command, its fields separated by tabs: the command
 * number, then the test values, the default bases, the lower bounds and the upper bounds, each a
 * comma-separated list of numbers (a missing list is all zeros). vivoSensorTest fills the result
 * for the command and judges it: mSuccess is 1 when each test value lies within the bounds given
 * for its index, else 0. A command that is not in the table leaves the result at mSuccess -1 and
 * returns -1; a command that is returns 0. The file is read at each call.
 */
package com.vivo.sensor.sensoroperate;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class VivoSensorTest {
    public static final String VALUES_PROPERTY = "engineermode.sensortest.values";

    public int VivoSensorOprate(int command, float[] data, int[] xyz, int mode) {
        return -1;
    }

    public int vivoSensorTest(int command, SensorTestResult result, int[] data, int mode) {
        return test(command, result);
    }

    public int vivoSensorTest(int command, SensorTestResult result, float[] data, int mode) {
        return test(command, result);
    }

    public int vivoSensorTest(int command, SensorTestResult result, byte[] data, int mode) {
        return test(command, result);
    }

    public int vivoSensorTest(int command, SensorTestResult result, String data, int mode) {
        return test(command, result);
    }

    private static int test(int command, SensorTestResult result) {
        String[] fields = lookup(command);
        if (fields == null) {
            result.mSuccess = -1;
            result.mInfo = "command " + command + ": no data";
            return -1;
        }
        result.mTestVal = values(fields, 1);
        result.mDefBase = values(fields, 2);
        result.mMinBase = values(fields, 3);
        result.mMaxBase = values(fields, 4);
        result.mSuccess = 1;
        for (int i = 0; i < result.mTestVal.length; i++) {
            float value = result.mTestVal[i];
            if ((given(fields, 3, i) && value < result.mMinBase[i])
                    || (given(fields, 4, i) && value > result.mMaxBase[i])) {
                result.mSuccess = 0;
            }
        }
        result.mInfo = "command " + command + (result.mSuccess == 1 ? ": pass" : ": fail");
        return 0;
    }

    private static String[] lookup(int command) {
        String table = System.getProperty(VALUES_PROPERTY);
        if (table == null) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(table))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t", -1);
                if (fields[0].trim().equals(String.valueOf(command))) {
                    return fields;
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    private static String[] list(String[] fields, int column) {
        if (column >= fields.length || fields[column].trim().isEmpty()) {
            return new String[0];
        }
        return fields[column].split(",");
    }

    private static boolean given(String[] fields, int column, int index) {
        return index < list(fields, column).length;
    }

    private static float[] values(String[] fields, int column) {
        String[] items = list(fields, column);
        float[] values = new float[Math.max(3, items.length)];
        for (int i = 0; i < items.length; i++) {
            values[i] = Float.parseFloat(items[i].trim());
        }
        return values;
    }
}
