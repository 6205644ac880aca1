/*
 * Puts the inherited VivoSensorTest entry points behind one shared instance and defines the
 * integer codes callers pass as the command argument. Comments group the codes by sensor kind;
 * most are literals, and two groups are offsets from a base value. The engineerVivoSensorTest
 * overloads and VivoSensorOprate add no logic of their own: they pass every argument straight to
 * the parent class and return its int unchanged. Callers normally get the object through
 * getInstance.
 */
package com.quaveria;

import com.vivo.sensor.sensoroperate.SensorTestResult;
import com.vivo.sensor.sensoroperate.VivoSensorTest;

public class EngineerVivoSensorTest extends VivoSensorTest {
    public static final String TAG = "VivoSensorTest";
    public static final int RESERVED_TEST = 0;
    public static final int INT_ARRAY_TEST = 1;
    public static final int FLOAT_ARRAY_TEST = 2;
    public static final int BYTE_ARRAY_TEST = 3;
    public static final int STRING_ARRAY_TEST = 4;

    //Gsensor Exclusive command
    public static final int GS_CALI_TEST = 48;
    //Gsensor Exclusive command
    public static final int GS_DATA_TEST = 49;
    //Gsensor Exclusive command
    public static final int GS_DATATOMG_TEST = 50;
    //Gsensor Exclusive command
    public static final int GS_SELFTEST = 51;

    //Gsensor Exclusive command
    public static final int GS_EVENT=57;

    /**
     * The GS_EVENT values 16 to 21 are the same numbers as ALS_CALI_TEST through ALS_GET_PARA
     * below, so a code value is unique only within its own group.
     */
    public static final int GS_EVENT_ENABLE_POCKET = 16;

    public static final int GS_EVENT_DISABLE_POCKET = 17;

    public static final int GS_EVENT_GET_FIFO_RESULT = 18;

    public static final int GS_EVENT_ENABLE_INT = 19;

    public static final int GS_EVENT_DISABLE_INT = 20;

    public static final int GS_EVENT_GET_DATA = 21;

    //Gyro Exclusive command
    public static final int GYRO_CALI_TEST = 80;
    public static final int GYRO_DATA_TEST = 81;
    public static final int GYRO_DATATODPS_TEST = 82;
    public static final int GYRO_SELFTEST = 83;

    //Gyro ois exclusive command
    public static final int GYRO_OIS_DATA_TEST = 103;
    public static final int GYRO_OIS_START_SELFTEST = 104;
    public static final int GYRO_OIS_GET_SELFTEST = 105;
    public static final int GYRO_OIS_GET_CALIDATA_TEST = 106;
    public static final int GYRO_OIS_DATA_TRAFFIC_TEST = 107;
    public static final int GYRO_OIS_CALI_TEST = 108;

    //Mag Exclusive command
    public static final int MAG_CALI_TEST = 64;
    public static final int MAG_DATA_TEST = 65;
    public static final int MAG_SELFTEST_TEST = 66;
    public static final int MAG_SELFTEST_2_TEST = 1079;
    public static final int MAG_OPEN_TEST = 67;
    public static final int MAG_CLOSE_TEST = 68;


    //als exclusive command
    public static final int CCT_CALI_TEST = 87;
    public static final int CCT_RAWDATA_TEST = 88;

    public static final int ALS_CALI_TEST = 16;
    public static final int ALS_RAWDATA_TEST = 17;
    public static final int ALS_CLOSE_DEVICE = 18;
    public static final int ALS_ENABLE_DEVICE = 19;
    public static final int ALS_SET_PARA_INDEX = 20;
    public static final int ALS_GET_PARA = 21;
    public static final int ALS_BRIGHT_SCREEN_CALI_TEST = 23;
    public static final int ALS_SECONDARY_CALI_TEST = 23;
    public static final int ALS_GET_ANGLE_LIGHT_PARA=9;
    /**
     * ALS_B codes are derived from ALS_B_BASE: ALS_B_CALI_TEST is 912 + 1 = 913 and
     * ALS_B_GET_RAWDATA is 912 + 10 = 922, so changing the base moves all ten codes together.
     */
    public static final int ALS_B_BASE = 912;
    public static final int ALS_B_CALI_TEST = ALS_B_BASE + 1;
    public static final int ALS_B_RAWDATA_TEST = ALS_B_BASE + 2;
    public static final int ALS_B_CLOSE_DEVICE = ALS_B_BASE + 3;
    public static final int ALS_B_ENABLE_DEVICE = ALS_B_BASE + 4;
    public static final int ALS_B_SET_PARA_INDEX = ALS_B_BASE + 5;
    public static final int ALS_B_GET_PARA = ALS_B_BASE + 6;
    public static final int ALS_B_DATA_SHAKE = ALS_B_BASE + 7;
    public static final int ALS_B_BRIGHT_SCREEN_CALI_TEST = ALS_B_BASE + 8;
    public static final int ALS_B_CHECK_UNDERDISPLAY_CALIBRATION = ALS_B_BASE + 9;
    public static final int ALS_B_GET_RAWDATA = ALS_B_BASE + 10;


    //ps exclusive command
    public static final int PS_CALI_TEST = 32;
    public static final int PS_RAWDATA_TEST = 33;
    public static final int PS_SET_CALDATA = 34;
    public static final int PS_IS_CONFIGURED_TOLERANCE = 513;
    public static final int PS_CHECK_INT = 514;
    public static final int PS_DATA_SHAKE = 515;
    public static final int PS_GET_SERVICE_STATUS = 516;
    public static final int PS_START_SERVICE = 517;
    public static final int PS_STOP_SERVICE = 518;
    public static final int PS_TEM_CALI_TEST = 36;
    public static final int PS_GET_NEAR_AWAY = 37;
    public static final int PS_CLOSE_DEVICE = 38;
    public static final int PS_ENABLE_DEVICE = 39;
    public static final int PS_WRITE_REG = 40;
    public static final int PS_READ_REG = 41;
    public static final int GESTURE_CALI_TEST = 42;
    public static final int GESTURE_CALI_STATUS = 43;
    public static final int PS_SET_PARA_MODE = 44;
    public static final int PS_SET_PARA_INDEX = 45;
    public static final int PS_GET_PARA = 46;
    public static final int PS_GET_TEMP_PARA = 47;
    public static final int PS_POLL_STATUS = 519;
    public static final int PS_SET_ENG_CALI_DATA = 520;
    public static final int PS_CHECK_CALIBRATION_OFFSET = 521;
    public static final int PS_GET_CALI_OFFSET_DATA = 522;
    public static final int PS_CHECK_COVER = 523;
    public static final int PS_SET_INTEGRATION_TIME = 528;


    //alsps_B exclusive command
    public static final int ALSPS_CLOSE_DEVICE = 35;

    /**
     * PROX_B codes are PROX_B_BASE plus an offset written out for each constant. PROX_B_CALI_TEST
     * is 816 + 1 = 817 and PROX_B_THRES_NOTIFY_EVENT is 816 + 24 = 840, so a new code takes the
     * next free offset, 25.
     */
    public static final int PROX_B_BASE = 816;
    public static final int PROX_B_CALI_TEST = PROX_B_BASE + 1;
    public static final int PROX_B_RAWDATA_TEST = PROX_B_BASE + 2;
    public static final int PROX_B_SET_CALDATA = PROX_B_BASE + 3;
    public static final int PROX_B_CLOSE_DEVICE = PROX_B_BASE + 4;
    public static final int PROX_B_TEM_CALI_TEST = PROX_B_BASE + 5;
    public static final int PROX_B_GET_NEAR_AWAY = PROX_B_BASE + 6;
    public static final int PROX_B_ENABLE_DEVICE = PROX_B_BASE + 7;
    public static final int PROX_B_WRITE_REG = PROX_B_BASE + 8;
    public static final int PROX_B_READ_REG = PROX_B_BASE + 9;
    public static final int PROX_B_SET_PARA_MODE = PROX_B_BASE + 10;
    public static final int PROX_B_SET_PARA_INDEX = PROX_B_BASE + 11;
    public static final int PROX_B_GET_PARA = PROX_B_BASE + 12;
    public static final int PROX_B_GET_TEMP_PARA = PROX_B_BASE + 13;
    public static final int PROX_B_IS_CONFIGURED_TOLERANCE = PROX_B_BASE + 14;
    public static final int PROX_B_CHECK_INT = PROX_B_BASE + 15;
    public static final int PROX_B_DATA_SHAKE = PROX_B_BASE + 16;
    public static final int PROX_B_GET_SERVICE_STATUS = PROX_B_BASE + 17;
    public static final int PROX_B_SET_ENG_CALI_DATA = PROX_B_BASE + 18;
    public static final int PROX_B_CHECK_CALIBRATION_OFFSET = PROX_B_BASE + 19;
    public static final int PROX_B_GET_CALI_OFFSET_DATA = PROX_B_BASE + 20;
    public static final int PROX_B_SET_CALI_OFFSET_DATA = PROX_B_BASE + 21;
    public static final int PROX_B_SET_RESERVED_PARA = PROX_B_BASE + 22;
    public static final int PROX_B_DRIVER_TEMP_CALI = PROX_B_BASE + 23;
    public static final int PROX_B_THRES_NOTIFY_EVENT = PROX_B_BASE + 24;

    /**
     * Created eagerly when the class loads and returned by getInstance. The field is public and
     * not final, so assigning it changes what every later getInstance call returns. The default
     * public constructor still lets other code create separate instances.
     */
    public static EngineerVivoSensorTest mEngineerVivoSensorTest = new EngineerVivoSensorTest();
    private static int isNativeInt = 0;


    /**
     * Only forwards to the parent with the same four arguments, so the parent's behavior and
     * result are kept unchanged.
     */
    @Override
    public int VivoSensorOprate(int command, float[] gyroData, int[] xyz, int gyroMode) {
        return super.VivoSensorOprate(command, gyroData, xyz, gyroMode);
    };


    /**
     * Forwards to the inherited vivoSensorTest overload with the same payload type. The overload
     * is picked at compile time from the static type of p_data, so a bare null argument is
     * ambiguous across the four versions and needs a cast such as (int[]) null.
     */
    public int engineerVivoSensorTest(int command, SensorTestResult reslt, int[] p_data, int mode){
        return vivoSensorTest(command, reslt, p_data, mode);
    }

    /**
     * Same forwarding as the int[] version. The parent, not this class, decides which command
     * codes accept a float payload.
     */
    public int engineerVivoSensorTest(int command, SensorTestResult reslt, float[] p_data, int mode){
        return vivoSensorTest(command, reslt, p_data, mode);
    }

    /**
     * byte[] variant; command, result holder and mode pass through unchanged.
     */
    public int engineerVivoSensorTest(int command, SensorTestResult reslt, byte[] p_data, int mode){
        return vivoSensorTest(command, reslt, p_data, mode);
    }

    /**
     * String variant; the parent's return value is handed back as is.
     */
    public int engineerVivoSensorTest(int command, SensorTestResult reslt, String p_data, int mode){
        return vivoSensorTest(command, reslt, p_data, mode);
    }

    /**
     * Returns the shared mEngineerVivoSensorTest instead of a new object, so all callers use one
     * instance unless the field is reassigned.
     */
    public static EngineerVivoSensorTest getInstance(){
        return mEngineerVivoSensorTest;
    }

}
