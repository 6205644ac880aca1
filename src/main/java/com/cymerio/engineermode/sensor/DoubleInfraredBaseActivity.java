/*
 * Base activity for dual infrared calibration screens; subclasses use its constants, fields and
 * helpers. It holds test command codes and the system property keys for calibration flags and
 * values. It also holds the message codes for UI updates and state fields that start at zero or
 * null. onCreate gets the SensorManager, and the two helpers read the calibration flags from
 * system properties.
 */
package com.cymerio.engineermode.sensor;

import android.app.Activity;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.SystemProperties;

import com.quaveria.EngineerSensorTestResult;
import com.quaveria.EngineerVivoSensorTest;

public class DoubleInfraredBaseActivity extends Activity{

    /**
     * Test command identifiers shared with subclasses; their values are fixed here.
     */
    protected static final int PS_CALI_TEST = 32;
    protected static final int PS_RAWDATA_TEST = 33;
    protected static final int PS_CHECK_UNDERDISPLAY_DUAL = 532;
    protected static final int PS_CLOSE_DEVICE = 38;
    /**
     * Status and flag ints start at 0 and are left for subclasses to update.
     */
    protected int isCaliSuccess = 0;
    protected int isWritingInSuccess = 0;
    protected int caliFlag = 0;
    protected EngineerVivoSensorTest mEngineerVivoSensorTest = null;
    protected EngineerSensorTestResult mEngineerSensorTestResult = null;

    // The low infrared cali status
    protected static final String DBL_IR_CALI_LOW_FLAG = "persist.sys.ps_cali_flag_low";
    // The high infrared left cali status
    protected static final String DBL_IR_CALI_HIGH_FLAG = "persist.sys.ps_cali_flag";
    // The high infrared right cali status
    protected static final String DBL_IR_CALI_HIGH_FLAG_B = "persist.sys.ps_cali_flag_b";

    // The low infrared cali value
    protected static final String DBL_IR_CALI_LOW_VALE = "persist.sys.base_threshold_prox_low";
    // The high infrared left cali value
    protected static final String DBL_IR_CALI_HIGH_VALE_LEFT = "persist.sys.ps_cali_data_short";
    // The high infrared right cali value
    protected static final String DBL_IR_CALI_HIGH_VALE_RIGHT = "persist.sys.base_threshold_prox";

    // The low infrared shortdata
    protected static final String DBL_IR_CALI_LOW_VALE_SHORT = "persist.sys.ps_cali_data_short_low";

    /**
     * Each array has three float slots, all 0 until a subclass fills them.
     */
    protected float[] TestVal = new float[3];
    protected float[] DefBase = new float[3];
    protected float[] MinBase = new float[3];
    protected float[] MaxBase = new float[3];

    protected SensorManager mSensorManager = null;

    // 执行校准 失败返回-1，成功则返回0
    protected static final int CALI_SUCCESSS = 0;
    /**
     * The message codes below run from 1 to 6 and do not overlap, so one handler switch can tell
     * them apart.
     */
    protected static final int CALI_FAIL = -1;
    protected static final int UPDATE_CALI_VALUE = 1;
    protected static final int UPDATE_REAL_TIME_VALUE = 2;
    protected static final int UPDATE_CALI_SCOPE = 3;
    // 更新写nv结果
    protected static final int WRITE_RESULT = 4;
    // 写入nv结果为失败
    protected static final int SAVE_NV_ERROR = 5;
    // 更新校准结束异常失败
    protected static final int UPDATE_SCREEN_OUT_OF_CALI_SCOPE = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSensorManager =
                (SensorManager) getSystemService(SENSOR_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * An unset property reads as the default "0". Only the exact string "1" counts as calibrated,
     * so "2" or "true" return false. Only the left high flag is read, not the right one.
     */
    protected boolean isCalibratedHigh() {
        String result = SystemProperties.get(DBL_IR_CALI_HIGH_FLAG, "0");
        if ("1".equals(result)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same check for the low flag: true only when the property is exactly "1".
     */
    protected boolean isCalibratedLow() {
        String result = SystemProperties.get(DBL_IR_CALI_LOW_FLAG, "0");
        if ("1".equals(result)) {
            return true;
        } else {
            return false;
        }
    }
}
