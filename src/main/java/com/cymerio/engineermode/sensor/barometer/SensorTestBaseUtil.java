/*
 * Bundles the state a pressure sensor test needs: a shared EngineerVivoSensorTest instance, a
 * result holder, request codes, and fixed three-slot arrays. Callers pass a request code and these
 * objects into the test call, then read the values back out of the public arrays.
 */
package com.cymerio.engineermode.sensor.barometer;

import com.quaveria.EngineerSensorTestResult;
import com.quaveria.EngineerVivoSensorTest;

public class SensorTestBaseUtil {

    public static final String PSYS_SNS_BAR_TARGET_VAL = "persist.sys.vivo.pressure_target_val";

    private static final String TAG = SensorTestBaseUtil.class.getSimpleName();

    //气压校准
    public static final int PRESSURE_CALI_TEST = 1072;
    public static final int PRESSURE_RAWDATA = 1073;

    public static final int PRESSURE_SELF_TEST = 67;

    //气压测试
    public static final int PRESSURE_DATA_TEST = 1077;
    public EngineerVivoSensorTest mEngineerVivoSensorTest = null;
    public EngineerSensorTestResult mVivoSensorResult = null;

    /**
     * Each array holds three slots, so a result reader must not write past index 2.
     */
    public float[] TestVal = new float[3];
    public float[] DefBase = new float[3];
    public float[] MinBase = new float[3];
    public float[] MaxBase = new float[3];
    public int[] arg = new int[3];

    public SensorTestBaseUtil() {

        mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
        mVivoSensorResult = new EngineerSensorTestResult();
        // arg[0] starts at 1 before any caller touches the arrays.
        arg[0] = 1;
    }


}
