/*
 * Builds the pass/fail ranges for calibrating a five-channel (C, R, G, B, W) color-temperature
 * light sensor. A caller constructs the object, calls initPara once, and then reads the public
 * fields. initPara first loads per-channel calibration factors from system properties. It then
 * asks the sensor test interface for channel targets and scale factors, and derives the
 * uncalibrated, factor and calibrated ranges from them. Every range is a two-element array holding
 * the lower bound at index 0 and the upper bound at index 1.
 */
package com.cymerio.engineermode.sensor.cct;

import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;
import com.quaveria.EngineerSensorTestResult;
import com.quaveria.EngineerVivoSensorTest;

import java.util.Locale;

public class CctUtil {

    private static final String TAG = "CctUtil";

    /**
     * Command codes passed as the first argument of engineerVivoSensorTest; initPara sends
     * LIGHT_CCT_GET_PARA and then LIGHT_CCT_GET_FACTOR_PARA.
     */
    public static final int LIGHT_CCT_GET_PARA = 112;
    public static final int LIGHT_CCT_CALI_TEST = 113;
    public static final int LIGHT_CCT_RAWDATA_TEST = 114;
    public static final int LIGHT_CCT_GET_FACTOR_PARA = 115;
    public static final int LIGHT_CCT_SET_CALI_FLAG = 118;


    /**
     * System property keys for the calibration flag and final color-temperature value; the five
     * keys below hold per-channel calibration factors read by initPara.
     */
    public static final String CCT_CALI_FLAG = "persist.sys.cct_cali_flag";
    public static final String CCT_FINAL_VALUE = "persist.sys.cct_final_value";

    public static final String PSYS_CCT_SENSOR_CALI_FACTOR_C = "persist.sys.cali.factor_c";
    public static final String PSYS_CCT_SENSOR_CALI_FACTOR_R = "persist.sys.cali.factor_r";
    public static final String PSYS_CCT_SENSOR_CALI_FACTOR_G = "persist.sys.cali.factor_g";
    public static final String PSYS_CCT_SENSOR_CALI_FACTOR_B = "persist.sys.cali.factor_b";
    public static final String PSYS_CCT_SENSOR_CALI_FACTOR_W = "persist.sys.cali.factor_w";

    public int TYPE_LIGHT_CCT = 66557;
    public String StrTypeLightCct = "android.sensor.light_cct";

    public double mDefaultCctVal = 0;


    public EngineerVivoSensorTest mEngineerVivoSensorTest = null;
    public EngineerSensorTestResult mVivoSensorResult = null;
    /**
     * Output buffers filled by getAllTestResult on each call; the second call overwrites the first
     * call's values, so initPara copies them into fields before issuing it.
     */
    public float[] TestVal = new float[3];
    public float[] DefBase = new float[3];
    public float[] MinBase = new float[3];
    public float[] MaxBase = new float[3];
    /**
     * Single-element argument array for the sensor test call; initPara sets it to 1 and reuses it
     * for both commands.
     */
    public int[] arg = new int[1];

    //存放从传感器测试接口读取到的各通道目标值
    public double mValTarget_C = 0;
    public double mValTarget_R = 0;
    public double mValTarget_G = 0;
    public double mValTarget_B = 0;
    public double mValTarget_W = 0;
    public double mValTarget_Cct = 0;
    //存放读取到的规格系数
    public double mScopeFactorOrig_max = 1.0;
    public double mScopeFactorOrig_min = 0;
    public double mScopeFactorCalied_max = 1.0;
    public double mScopeFactorCalied_min = 0;
    //存放计算后的矫正前各通道规格线
    public double mScopeOriginal_C[] = {0, 99999};
    public double mScopeOriginal_R[] = {0, 99999};
    public double mScopeOriginal_G[] = {0, 99999};
    public double mScopeOriginal_B[] = {0, 99999};
    public double mScopeOriginal_W[] = {0, 99999};
    //存放从系统属性读取到的矫正系数
    public double mValCaliFactor_C = 1.0;
    public double mValCaliFactor_R = 1.0;
    public double mValCaliFactor_G = 1.0;
    public double mValCaliFactor_B = 1.0;
    public double mValCaliFactor_W = 1.0;
    //存放生成的系数规格线
    public double mScopeCaliFactor_C[] = {0.85, 1.15};
    public double mScopeCaliFactor_R[] = {0.85, 1.15};
    public double mScopeCaliFactor_G[] = {0.85, 1.15};
    public double mScopeCaliFactor_B[] = {0.85, 1.15};
    public double mScopeCaliFactor_W[] = {0.85, 1.15};
    //存放矫正后的各通道规格线
    public double mScopeCalied_C[] = {0, 99999};
    public double mScopeCalied_R[] = {0, 99999};
    public double mScopeCalied_G[] = {0, 99999};
    public double mScopeCalied_B[] = {0, 99999};
    public double mScopeCalied_W[] = {0, 99999};
    //存放色温规格线
    public double mScopeCalied_CCT[] = {0, 99999};


    /**
     * Takes the shared sensor-test instance and allocates one result object, which both commands
     * in initPara reuse.
     */
    public CctUtil() {

        mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
        mVivoSensorResult = new EngineerSensorTestResult();
    }


    /**
     * Returns true only if both sensor commands report 1. On a false return, fields set before the
     * failing step keep their new values and the rest keep their old ones.
     */
    public boolean initPara() {
        try {
            // An unset property yields "-1", so the factor becomes -1.0. If any value fails to
            // parse, the catch stops the sequence, and that factor and all later ones keep their
            // previous values.
            mValCaliFactor_C = Double.valueOf(SystemUtil.getSystemProperty(PSYS_CCT_SENSOR_CALI_FACTOR_C, "-1"));
            mValCaliFactor_R = Double.valueOf(SystemUtil.getSystemProperty(PSYS_CCT_SENSOR_CALI_FACTOR_R, "-1"));
            mValCaliFactor_G = Double.valueOf(SystemUtil.getSystemProperty(PSYS_CCT_SENSOR_CALI_FACTOR_G, "-1"));
            mValCaliFactor_B = Double.valueOf(SystemUtil.getSystemProperty(PSYS_CCT_SENSOR_CALI_FACTOR_B, "-1"));
            mValCaliFactor_W = Double.valueOf(SystemUtil.getSystemProperty(PSYS_CCT_SENSOR_CALI_FACTOR_W, "-1"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            LogUtil.d(TAG, "mCctCaliFactor_C = " + mValCaliFactor_C + "; mCctCaliFactor_R = " + mValCaliFactor_R + "; mCctCaliFactor_G = " + mValCaliFactor_G + "; mCctCaliFactor_B = " + mValCaliFactor_B + "; mCctCaliFactor_W = " + mValCaliFactor_W);
        }

        arg[0] = 1;
        mEngineerVivoSensorTest.engineerVivoSensorTest(LIGHT_CCT_GET_PARA, mVivoSensorResult, arg, 0);
        int ret = mVivoSensorResult.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);
        LogUtil.d(TAG, "LIGHT_CCT_GET_PARA... sensor test ret  = " + ret);
        // A failure here returns before any target field is written.
        if (ret != 1) {
            return false;
        }

        // 使用Test的值赋值c,r,g
        mValTarget_C = TestVal[0];
        mValTarget_R = TestVal[1];
        mValTarget_G = TestVal[2];

        // 使用Base赋值b, w
        mValTarget_B = DefBase[0];
        mValTarget_W = DefBase[1];

        LogUtil.d(TAG, "mValTarget_C = " + String.format(Locale.ENGLISH, "%.2f", mValTarget_C) + "; mValTarget_R = " + String.format(Locale.ENGLISH, "%.2f", mValTarget_R) + "; mValTarget_G = " + String.format(Locale.ENGLISH, "%.2f", mValTarget_G) + "; mValTarget_B = " + String.format(Locale.ENGLISH, "%.2f", mValTarget_B) + "; mValTarget_W = " + String.format(Locale.ENGLISH, "%.2f", mValTarget_W));


        mEngineerVivoSensorTest.engineerVivoSensorTest(LIGHT_CCT_GET_FACTOR_PARA, mVivoSensorResult, arg, 0);
        ret = mVivoSensorResult.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);
        LogUtil.d(TAG, "LIGHT_CCT_GET_FACTOR_PARA... sensor test ret  = " + ret);
        if (ret != 1) {
            return false;
        }

        // 使用test赋值矫正前系数上下限和矫正后系数下限
        mScopeFactorOrig_min = TestVal[0];
        mScopeFactorOrig_max = TestVal[1];
        mScopeFactorCalied_min = TestVal[2];
        // base赋值矫正后系数上限和目标色温
        mScopeFactorCalied_max = DefBase[0];
        mValTarget_Cct = DefBase[1];

        LogUtil.d(TAG, "; mScopeFactorOrig_max = " + String.format(Locale.ENGLISH, "%.2f", mScopeFactorOrig_max) + "; mScopeFactorOrig_min = " + String.format(Locale.ENGLISH, "%.2f", mScopeFactorOrig_min) + "; mScopeFactorCalied_max = " + String.format(Locale.ENGLISH, "%.2f", mScopeFactorCalied_max) + "; mScopeFactorCalied_min = " + String.format(Locale.ENGLISH, "%.2f", mScopeFactorCalied_min) + "; mValTarget_Cct = " + String.format(Locale.ENGLISH, "%.2f", mValTarget_Cct));

        // 生成环境光5通道未矫正的规格参数
        mScopeOriginal_C[0] = mValTarget_C * mScopeFactorOrig_min;
        mScopeOriginal_R[0] = mValTarget_R * mScopeFactorOrig_min;
        mScopeOriginal_G[0] = mValTarget_G * mScopeFactorOrig_min;
        mScopeOriginal_B[0] = mValTarget_B * mScopeFactorOrig_min;
        mScopeOriginal_W[0] = mValTarget_W * mScopeFactorOrig_min;

        mScopeOriginal_C[1] = mValTarget_C * mScopeFactorOrig_max;
        mScopeOriginal_R[1] = mValTarget_R * mScopeFactorOrig_max;
        mScopeOriginal_G[1] = mValTarget_G * mScopeFactorOrig_max;
        mScopeOriginal_B[1] = mValTarget_B * mScopeFactorOrig_max;
        mScopeOriginal_W[1] = mValTarget_W * mScopeFactorOrig_max;

        // A zero factor is replaced by 1.0 only after the original ranges above are computed, so
        // those ranges still use the raw zero. The replacement keeps the reciprocals below finite.
        mScopeFactorOrig_max = (0 == mScopeFactorOrig_max) ? 1.0 : mScopeFactorOrig_max;
        mScopeFactorOrig_min = (0 == mScopeFactorOrig_min) ? 1.0 : mScopeFactorOrig_min;

        // 生成矫正系数的规格参数
        mScopeCaliFactor_C[0] = 1 / mScopeFactorOrig_max;
        mScopeCaliFactor_R[0] = 1 / mScopeFactorOrig_max;
        mScopeCaliFactor_G[0] = 1 / mScopeFactorOrig_max;
        mScopeCaliFactor_B[0] = 1 / mScopeFactorOrig_max;
        mScopeCaliFactor_W[0] = 1 / mScopeFactorOrig_max;

        mScopeCaliFactor_C[1] = 1 / mScopeFactorOrig_min;
        mScopeCaliFactor_R[1] = 1 / mScopeFactorOrig_min;
        mScopeCaliFactor_G[1] = 1 / mScopeFactorOrig_min;
        mScopeCaliFactor_B[1] = 1 / mScopeFactorOrig_min;
        mScopeCaliFactor_W[1] = 1 / mScopeFactorOrig_min;

        // 生成矫正完成后5通道的规格参数
        mScopeCalied_C[0] = mValTarget_C * mScopeFactorCalied_min;
        mScopeCalied_R[0] = mValTarget_R * mScopeFactorCalied_min;
        mScopeCalied_G[0] = mValTarget_G * mScopeFactorCalied_min;
        mScopeCalied_B[0] = mValTarget_B * mScopeFactorCalied_min;
        mScopeCalied_W[0] = mValTarget_W * mScopeFactorCalied_min;

        mScopeCalied_C[1] = mValTarget_C * mScopeFactorCalied_max;
        mScopeCalied_R[1] = mValTarget_R * mScopeFactorCalied_max;
        mScopeCalied_G[1] = mValTarget_G * mScopeFactorCalied_max;
        mScopeCalied_B[1] = mValTarget_B * mScopeFactorCalied_max;
        mScopeCalied_W[1] = mValTarget_W * mScopeFactorCalied_max;

        // The color-temperature window depends on the product model string, and a null model falls
        // through to the default branch.
        String model = SystemUtil.getProductModel();
        if (model != null && model.contains("PD2011")) {
            // Example: a target of 5000 gives 4600–5400 on this branch, versus 4950–5050 on the
            // default branch.
            mScopeCalied_CCT[0] = mValTarget_Cct - 400;
            mScopeCalied_CCT[1] = mValTarget_Cct + 400;
        } else if (model != null && model.contains("PD2056")) {
            // This branch uses a fixed window and ignores mValTarget_Cct.
            mScopeCalied_CCT[0] = 4500;
            mScopeCalied_CCT[1] = 5500;
        } else {
            mScopeCalied_CCT[0] = mValTarget_Cct - 50;
            mScopeCalied_CCT[1] = mValTarget_Cct + 50;
        }

        return true;
    }
}
