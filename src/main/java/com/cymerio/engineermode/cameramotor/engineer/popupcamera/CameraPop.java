/*
 * Drives a pop-up camera motor and its two hall sensors by sending text commands through
 * AppFeature.sendMessage, mostly read_policy_file and write_policy_file commands that name sysfs
 * paths. onCreate first picks the hall paths and timing defaults by product model. loadParameters
 * then overrides timings and hall ranges from an XML feature file, and a background thread reads
 * the stored calibration and hands it to onInitCaliDataCallBack. onResume and onPause switch both
 * hall inputs on and off on worker threads. Subclasses use popCamera, pushCamera, stopCamera,
 * getMotorBlockedTime and readHallInput, and compare the readings against HALL_POP_SCOPE and
 * HALL_PUSH_SCOPE.
 */
package com.cymerio.engineermode.cameramotor.engineer.popupcamera;

import android.app.Activity;
import android.os.Bundle;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.utils.FeatureParser;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

public class CameraPop extends Activity {

    private static String TAG = CameraPop.class.getSimpleName();

    /**
     * System property that holds "1" once calibration has succeeded; isCalibrated reads it and the
     * calibration screen sets it.
     */
    protected static final String CCM_HALL_CALIBRATION_FLAG = "persist.sys.camera_pop_cali";
    /**
     * Motor enable file: writing a duration pops the camera, that duration plus 65536 pushes it,
     * and 0 stops it.
     */
    private final String CCM_HALL_MOTOR = "/sys/class/timed_output/motor/enable";
    protected final String CCM_HALL_MOTOR_PERIOD = "/sys/class/timed_output/motor/period";
    /**
     * Stored calibration, read once at start as four comma-separated integers.
     */
    protected final String CCM_HALL_CALIBRATION_RESULT = "/sys/class/timed_output/motor/cali_data";
    /**
     * Hall enable and data paths stay null until onCreate picks them per product model, so
     * MotorSwitchThread and readHallInput need onCreate to have run first.
     */
    private String CCM_HALL_INPUT1_ENABLE;
    protected String CCM_HALL_INPUT1_DATA;
    private String CCM_HALL_INPUT2_ENABLE;
    protected String CCM_HALL_INPUT2_DATA;

    // 电机弹开、收回时间
    protected long mMotorPopTime = 800;
    protected long mMotorPushTime = 800;

    // 电机堵转参数
    protected int mTimeout = 1300;
    /**
     * mInterval and mTimeout are the two arguments of the motor_blocked_time query; mMotorRCPeriod
     * is written to the period file by subclasses.
     */
    protected int mInterval = 15;
    protected long mMotorRCPeriod = 26;

    // hall原始值
    protected int mHall1PopCaliValue = 0;
    /**
     * Filled from stored calibration at start, then overwritten by fresh readings during
     * calibration.
     */
    protected int mHall1PushCaliValue = 0;
    protected int mHall2PopCaliValue = 0;
    protected int mHall2PushCaliValue = 0;

    // 霍尔标定和霍尔弹开收回多久的标准值。
    // 这里直接写死，后续可修改xml文件
    protected int[][] HALL_POP_SCOPE = {{-180, -400}, {-2, -35}};
    /**
     * Row 0 is hall1 and row 1 is hall2, and each pair is {bound nearer zero, bound farther from
     * zero}. Pop expects hall1 far from zero and hall2 near it; push expects the reverse.
     * loadParameters may overwrite each entry in place.
     */
    protected int[][] HALL_PUSH_SCOPE = {{-2, -35}, {-180, -400}};
    /**
     * loadParameters rebuilds this from FluencyTime.
     */
    protected String TIME_STANDARD = " (350, 650)";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate");
        // The two models checked here use the input1/input2 paths with 1200 ms motor times and
        // interval 13. Other models use the up_hall/down_hall paths with a 2200 timeout. These are
        // defaults only.
        if (AppFeature.getProductModel().contains("PD1805") || (AppFeature.getProductModel().contains("PD1806"))) {
            CCM_HALL_INPUT1_ENABLE = "/sys/class/input/input1/enable";
            CCM_HALL_INPUT1_DATA = "/sys/class/input/input1/data";
            CCM_HALL_INPUT2_ENABLE = "/sys/class/input/input2/enable";
            CCM_HALL_INPUT2_DATA = "/sys/class/input/input2/data";
            mMotorPopTime = 1200;
            mMotorPushTime = 1200;
            mInterval = 13;
            mTimeout = 1300;
        } else {
            CCM_HALL_INPUT1_ENABLE = "/sys/class/vivo_hall/up_hall/enable";
            CCM_HALL_INPUT1_DATA = "/sys/class/vivo_hall/up_hall/data";
            CCM_HALL_INPUT2_ENABLE = "/sys/class/vivo_hall/down_hall/enable";
            CCM_HALL_INPUT2_DATA = "/sys/class/vivo_hall/down_hall/data";
            mMotorPopTime = 800;
            mMotorPushTime = 800;
            mTimeout = 2200;
        }

        // Must follow the branch above so values from the XML file win over the per-model
        // defaults.
        loadParameters();
        // Calibration is read off the main thread, so onInitCaliDataCallBack also runs on that
        // worker thread.
        new Thread(mInitCaliDataRunnable).start();
    }

    private Runnable mInitCaliDataRunnable = new Runnable() {
        @Override
        public void run() {

            // The reply must be four comma-separated integers in the order hall1 pop, hall1 push,
            // hall2 pop, hall2 push, e.g. "-250, 5, -10, 260". With any other count the fields
            // stay 0 and the callback is not called.
            String result = AppFeature.sendMessage("read_policy_file " + CCM_HALL_CALIBRATION_RESULT);
            if (result != null && !"error".equals(result)) {
                String[] cali_data = result.split(",");
                if (cali_data != null && 4 == cali_data.length) {
                    LogUtil.d(TAG, "read cali data: " + result);
                    mHall1PopCaliValue = Integer.valueOf(cali_data[0].trim());
                    mHall1PushCaliValue = Integer.valueOf(cali_data[1].trim());
                    mHall2PopCaliValue = Integer.valueOf(cali_data[2].trim());
                    mHall2PushCaliValue = Integer.valueOf(cali_data[3].trim());
                    onInitCaliDataCallBack();
                } else {
                    LogUtil.d(TAG, "read invalid cali data: " + result);
                }
            } else {
                LogUtil.d(TAG, "read cali data failed");
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Turns both hall inputs on while the screen is visible, using a thread so the main thread
        // does not wait on the command replies.
        new MotorSwitchThread(1).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Turns both hall inputs off again when the screen leaves the foreground.
        new MotorSwitchThread(0).start();
    }

    /**
     * Writes mSwitch (1 on, 0 off) to both hall enable files in order; a null reply for input1
     * stops it before input2 is written.
     */
    protected class MotorSwitchThread extends Thread {
        private int mSwitch;

        public MotorSwitchThread(int flag) {
            mSwitch = flag;
        }

        @Override
        public void run() {
            String result = AppFeature.sendMessage("write_policy_file:" + mSwitch + ":" + CCM_HALL_INPUT1_ENABLE);
            if (result == null) {
                LogUtil.d(TAG, "enable hall input1 error");
                return;
            }

            result = AppFeature.sendMessage("write_policy_file:" + mSwitch + ":" + CCM_HALL_INPUT2_ENABLE);
            if (result == null) {
                LogUtil.d(TAG, "enable hall input2 error");
                return;
            }
        }
    }

    /**
     * True only when the property reads exactly "1"; an unset property defaults to "0" and counts
     * as not calibrated.
     */
    public static boolean isCalibrated() {
        String hallCaliFlag = SystemUtil.getSystemProperty(CCM_HALL_CALIBRATION_FLAG, "0");
        if (!"1".equals(hallCaliFlag)) {
            LogUtil.d(TAG, "CCM hall not calibrated, current hallCaliFlag: " + hallCaliFlag);
            return false;
        }

        return true;
    }

    /**
     * Returns false only when sendMessage gives null; any other reply, including an error text,
     * counts as sent.
     */
    public boolean popCamera() {
        String result = AppFeature.sendMessage("write_policy_file:" + mMotorPopTime + ":" + CCM_HALL_MOTOR);
        if (result == null) {
            LogUtil.d(TAG, " popCamera error");
            return false;
        }

        LogUtil.d(TAG, " popCamera result: " + result);
        return true;
    }

    public boolean pushCamera() {
        // Push writes the same enable file as pop but adds 1 << 16 to the duration, e.g. 800
        // becomes 66336; that set bit is all that tells the two commands apart here.
        String result = AppFeature.sendMessage("write_policy_file:" + (mMotorPushTime + (1 << 16)) + ":" + CCM_HALL_MOTOR);
        if (result == null) {
            LogUtil.d(TAG, " pushCamera error");
            return false;
        }

        LogUtil.d(TAG, " pushCamera result: " + result);
        return true;
    }

    public boolean stopCamera() {
        // Writes 0 to the enable file and, like pop and push, fails only on a null reply.
        String result = AppFeature.sendMessage("write_policy_file:0:" + CCM_HALL_MOTOR);
        if (result == null) {
            LogUtil.d(TAG, " pushCamera error");
            return false;
        }

        LogUtil.d(TAG, " pushCamera result: " + result);
        return true;
    }

    /**
     * Queries the motor's blocked time, e.g. mInterval 15 and mTimeout 1300 send
     * "motor_blocked_time 15 1300". It returns -1 for a null reply, for any reply containing
     * "error", or for one that is still not an integer after SystemUtil.replaceSpecialStr;
     * otherwise it returns the parsed value.
     */
    protected int getMotorBlockedTime(int delay_interval, int delay_timeout) {
        int time;

        String result = AppFeature.sendMessage("motor_blocked_time " + delay_interval + " " + delay_timeout);
        if (result == null) {
            LogUtil.d(TAG, " motor_blocked_time null");
            return -1;
        }

        if (result.contains("error")) {
            LogUtil.d(TAG, " motor_blocked_time error");
            return -1;
        }

        try {
            time = Integer.parseInt(SystemUtil.replaceSpecialStr(result));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        }
        return time;
    }

    /**
     * Writes flag to the given enable file and returns the cleaned reply, or "-1" when the reply
     * is null.
     */
    private String setHallInputEnable(String input, int flag) {
        String result = AppFeature.sendMessage("write_policy_file:" + flag + ":" + input);
        if (result == null) {
            LogUtil.d(TAG, "enable hall input1 error");
            return "-1";
        }

        return SystemUtil.replaceSpecialStr(result);
    }

    /**
     * Returns "-1" on a null reply, so readHallInput sees a value other than "1" and tries to
     * enable the input.
     */
    private String getHallInputEnable(String input) {
        String result = AppFeature.sendMessage("read_policy_file " + input);
        if (result == null) {
            LogUtil.d(TAG, "enable hall input1 error");
            return "-1";
        }

        return SystemUtil.replaceSpecialStr(result);
    }

    /**
     * Makes both hall inputs read enabled before sampling inputData: any that does not read "1" is
     * written 1 and read back once. If either is still not "1" it returns "-9999", and a null data
     * read returns "9999". Both are numeric, so callers can parse them, and with the default
     * scopes neither falls in any range, e.g. 9999 exceeds the far bound 400.
     */
    protected String readHallInput(String inputData) {
        String enable1 = getHallInputEnable(CCM_HALL_INPUT1_ENABLE);
        if (!"1".equals(enable1)) {
            setHallInputEnable(CCM_HALL_INPUT1_ENABLE, 1);
            enable1 = getHallInputEnable(CCM_HALL_INPUT1_ENABLE);
        }

        String enable2 = getHallInputEnable(CCM_HALL_INPUT2_ENABLE);
        if (!"1".equals(enable2)) {
            setHallInputEnable(CCM_HALL_INPUT2_ENABLE, 1);
            enable2 = getHallInputEnable(CCM_HALL_INPUT2_ENABLE);
        }

        if (!("1".equals(enable1)) || !("1".equals(enable2))) {
            LogUtil.d(TAG, "enable hall input error");
            return "-9999";
        }

        String data = AppFeature.sendMessage("read_policy_file " + inputData);
        if (data == null) {
            LogUtil.d(TAG, "fail to read input: " + inputData);
            return "9999";
        }

        return SystemUtil.replaceSpecialStr(data);
    }

    /**
     * Hook for subclasses, called on the calibration-reading thread only after all four stored
     * values were parsed; the base only logs.
     */
    protected void onInitCaliDataCallBack() {
        LogUtil.d(TAG, "onInitCaliDataCallBack base");
    }

    /**
     * Reads the motor_parameters entry from /etc/em_features.xml and overwrites the scopes, motor
     * times, TIME_STANDARD and mTimeout in that order. A missing tag or a non-numeric value throws
     * into the catch below. Values set before the failing tag keep their new settings, and later
     * ones keep their defaults.
     */
    private void loadParameters() {
        try {
            String parameters = FeatureParser.getValueFromXml(
                    "/etc/em_features.xml", "motor_parameters");
            if (parameters == null) {
                LogUtil.d(TAG, "read parameters failed");
                return;
            }

            String[] hall1_pop = getTagValue(parameters, "hall1_pop");
            HALL_POP_SCOPE[0][0] = Integer.valueOf(hall1_pop[0].trim());
            HALL_POP_SCOPE[0][1] = Integer.valueOf(hall1_pop[1].trim());

            String[] hall2_pop = getTagValue(parameters, "hall2_pop");
            HALL_POP_SCOPE[1][0] = Integer.valueOf(hall2_pop[0].trim());
            HALL_POP_SCOPE[1][1] = Integer.valueOf(hall2_pop[1].trim());

            String[] hall1_push = getTagValue(parameters, "hall1_push");
            HALL_PUSH_SCOPE[0][0] = Integer.valueOf(hall1_push[0].trim());
            HALL_PUSH_SCOPE[0][1] = Integer.valueOf(hall1_push[1].trim());

            String[] hall2_push = getTagValue(parameters, "hall2_push");
            HALL_PUSH_SCOPE[1][0] = Integer.valueOf(hall2_push[0].trim());
            HALL_PUSH_SCOPE[1][1] = Integer.valueOf(hall2_push[1].trim());


            String[] MotorPopMaxTime = getTagValue(parameters, "MotorPopMaxTime");
            mMotorPopTime = Integer.valueOf(MotorPopMaxTime[0].trim());

            String[] MotorPushMaxTime = getTagValue(parameters, "MotorPushMaxTime");
            mMotorPushTime = Integer.valueOf(MotorPushMaxTime[0].trim());

            String[] FluencyTime = getTagValue(parameters, "FluencyTime");
            // FluencyTime items are used untrimmed, e.g. [350,650] gives " (350,650)".
            TIME_STANDARD = " (" + FluencyTime[0] + "," + FluencyTime[1] + ")";

            String[] RCTime = getTagValue(parameters, "RCTime");
            // RCTime sets mTimeout, the timeout for motor_blocked_time, not mMotorRCPeriod.
            mTimeout = Integer.valueOf(RCTime[0].trim());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Finds "tag[" and splits the text up to the next "]" on commas, e.g. "hall1_pop[-180,-400]"
     * gives {"-180", "-400"}. The items are not trimmed, and an absent tag throws
     * IllegalArgumentException.
     */
    private String[] getTagValue(String parameters, String tag) {
        int start = parameters.indexOf(tag + "[");
        if (start < 0) {
            throw new IllegalArgumentException("tag not found: " + tag);
        }
        String tagStart = parameters.substring(start + 1);

        start = tagStart.indexOf("[");
        int end = tagStart.indexOf("]");
        String value = tagStart.substring(start + 1, end);

        LogUtil.d(TAG, tag + ":" + value);

        return value.split(",");
    }
}
