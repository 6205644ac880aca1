/*
 * Finds the sysfs nodes of the linear vibration motors and starts or stops them. The support
 * checks read a property or a file once and cache the answer in static fields, where -1 means not
 * yet checked, 0 means no and 1 means yes. getLinearMotorPath uses both checks to choose a base
 * directory, appends the node for a DEV_TYPE_* selector, and returns "" when the result does not
 * exist. getMotorType and activateMotor build on that path to read the type text and to ask
 * AppFeature to write 0 or 1 to the activate node.
 */
package com.cymerio.engineermode.motor;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.utils.FileUtil;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.StringUtil;
import com.cymerio.engineermode.utils.SystemUtil;

public class MotorUtil {
    public static final String TAG = MotorUtil.class.getCanonicalName();

    public static String MOTOR_1_BASE_PATH = "/sys/class/leds/vibrator";
    public static String MOTOR_2_BASE_PATH = "/sys/class/qcom-haptics";
    public static final String DEV_MOTOR_NUM = "/sys/class/qcom-haptics/the_num_of_vibrator";
    public static final String PSYS_MOTOR_TYPE = "persist.vivo.support.lra";
    /**
     * Selectors for getLinearMotorPath; each one maps to a single node name under the motor's base
     * directory.
     */
    public static final int DEV_TYPE_CALI = 0;
    public static final int DEV_TYPE_IS_NEED_CALI = 1;
    public static final int DEV_TYPE_TEST = 2;
    public static final int DEV_TYPE_FO_OFFSET_10 = 3;
    public static final int DEV_TYPE_CIRCLE_TIMES = 4;
    public static final int DEV_TYPE_DURATION = 5;
    public static final int DEV_TYPE_ACTIVATE = 6;

    /**
     * Cached answers of the two support checks; setting a field back to -1 forces a re-read on the
     * next call.
     */
    public static int sIsSupportLinearMotor2 = -1;
    public static int sIsSupportLinearMotor = -1;

    /**
     * Whether the device has more than one linear motor (result is cached).
     */
    public static boolean isSupportLinearMotor2() {
        if (sIsSupportLinearMotor2 == -1) {
            String motorNums = AppFeature.readFileByLine(DEV_MOTOR_NUM);
            LogUtil.d(TAG, "isSupportLinearMotor2...motorNums:" + motorNums);
            // Only an exact "1" or an unreadable file (null) counts as one motor; any other text,
            // such as "2", is taken as more than one.
            if (motorNums != null && !"1".equals(motorNums)) {
                sIsSupportLinearMotor2 = 1;
            } else {
                sIsSupportLinearMotor2 = 0;
            }
        }
        LogUtil.d(TAG, "sIsSupportLinearMotor2 = " + sIsSupportLinearMotor2);
        return (1 == sIsSupportLinearMotor2);
    }

    /**
     * Whether the device has a linear motor (result is cached).
     */
    public static boolean isSupportLinearMotor() {
        if (sIsSupportLinearMotor == -1) {
            String motor_type = SystemUtil.getSystemProperty(PSYS_MOTOR_TYPE, "0");
            LogUtil.d(TAG, "isSupportLinearMotor...motor_type:" + motor_type);
            // The property defaults to "0" when unset, so only an explicitly different value such
            // as "1" marks a linear motor.
            if (!"0".equals(motor_type)) {
                sIsSupportLinearMotor = 1;
            } else {
                sIsSupportLinearMotor = 0;
            }
        }
        LogUtil.d(TAG, "sIsSupportLinearMotor = " + sIsSupportLinearMotor);
        return (1 == sIsSupportLinearMotor);
    }

    /**
     * Returns the sysfs node of the given type for the given motor, or "" if it does not exist.
     */
    public static String getLinearMotorPath(int motorNum, int devType) {
        String path = "";
        // With no linear motor the base stays empty, so only the bare suffix, for example
        // "/activate", reaches the existence check below.
        if (!isSupportLinearMotor()) {
            LogUtil.d(TAG, "not support linearMotor");
        } else if (MotorUtil.isSupportLinearMotor2()) {
            // With two motors the number picks the base; any number other than 1 or 2 leaves the
            // base empty.
            switch (motorNum) {
                case 1:
                    path = MOTOR_1_BASE_PATH;
                    break;
                case 2:
                    path = MOTOR_2_BASE_PATH;
                    break;
            }
        } else {
            // With one motor, the first base is used when it exists; otherwise the second base is
            // used without being checked.
            if (FileUtil.isFileExist(MOTOR_1_BASE_PATH)) {
                path = MOTOR_1_BASE_PATH;
            } else {
                path = MOTOR_2_BASE_PATH;
            }
        }
        // Example: one motor, first base present, DEV_TYPE_ACTIVATE gives
        // "/sys/class/leds/vibrator/activate". An unknown selector appends nothing, so the base
        // directory itself is checked.
        switch (devType) {
            case DEV_TYPE_CALI:
                path += "/cali_f0_resis";
                break;
            case DEV_TYPE_IS_NEED_CALI:
                path += "/is_need_cali";
                break;
            case DEV_TYPE_TEST:
                path += "/resis_f0";
                break;
            case DEV_TYPE_FO_OFFSET_10:
                path += "/f0_offset_10";
                break;
            case DEV_TYPE_CIRCLE_TIMES:
                path += "/play_roll";
                break;
            case DEV_TYPE_DURATION:
                path += "/duration";
                break;
            case DEV_TYPE_ACTIVATE:
                path += "/activate";
                break;
        }
        // Callers get "" instead of a path that is missing on this device.
        if (FileUtil.isFileExist(path)) {
            LogUtil.d(TAG, "getLinearMotorPath : " + path);
        } else {
            LogUtil.d(TAG, "linearMotor path:" + path + ":not exist!!");
            path = "";
        }
        return path;
    }

    public static String getMotorType(int motorNum) {
        String type = "";
        try {
            // The type text is read from the is_need_cali node. If that node is missing the path
            // is "", and any exception while reading or parsing leaves type as "".
            String path = MotorUtil.getLinearMotorPath(motorNum, DEV_TYPE_IS_NEED_CALI);
            String info = AppFeature.readFileByLine(path);
            type = StringUtil.subStringNoAppendModify(info, "+Type:\"", "\"");
            LogUtil.d(TAG, "getMotorType... type = " + type);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return type;
    }

    /**
     * Starts or stops the motor by writing its activate node.
     *
     * @param isMotorOn true to start, false to stop
     * @param motorType motor number
     */
    public static void activateMotor(boolean isMotorOn, int motorType) {
        // The motorType argument is used as the motor number. The request is write_policy_file,
        // then 1 or 0, then the activate path, joined by colons; when the node is missing the path
        // part is empty. Exceptions are printed and swallowed, so callers get no failure signal.
        try {
            if (!isMotorOn) {
                AppFeature.sendMessage("write_policy_file:0:"
                        + MotorUtil.getLinearMotorPath(motorType, DEV_TYPE_ACTIVATE));
            } else {
                AppFeature.sendMessage("write_policy_file:1:"
                        + MotorUtil.getLinearMotorPath(motorType, DEV_TYPE_ACTIVATE));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
