/*
 * Base activity for rotary-camera engineering tests, giving subclasses helpers that drive a pop-up
 * motor and a rotary motor and read hall sensors to work out where the camera is. Motors are run
 * by writing durations and periods to device nodes through SystemUtil, and longer operations are
 * sent as text commands through AppFeature.sendMessage. The rotary angle comes from atan2 of the x
 * and y axis readings, and it is compared with calibration angles kept in system properties.
 * onCreate fills the static mBaseContext and mRotaryCameraUtil, which later helpers read without
 * null checks, so it must run before them. onResume and onStop switch the watchdog interrupt and
 * the axis sensor in opposite directions while the screen is visible.
 */
package com.cymerio.engineermode.cameramotor.engineer.rotarycamera;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.CaliTestBaseActivity;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

import java.io.File;

public abstract class RotaryCameraBaseActivity extends CaliTestBaseActivity {
    private final static String TAG = RotaryCameraBaseActivity.class.getSimpleName();
    /**
     * Static, so it is shared by every subclass instance and replaced on each onCreate; it
     * supplies the sample intervals, timeouts and angle precision used in the pop and rotate
     * commands.
     */
    protected static RotaryCameraUtil mRotaryCameraUtil = null;
    /**
     * Static context used for the toasts in isAllFileExist and isAllCalibrated; it is set in
     * onCreate before isAllFileExist runs so those toasts have a context.
     */
    protected static Context mBaseContext = null;

    /**
     * Rotary position labels returned by getCurCameraRotaryState; the unknown label is its default
     * and its result when calibration is missing or no stored angle matches.
     */
    private static final String POS_ROTARY_BACK = "back camera";
    private static final String POS_ROTARY_FRONT = "front camera";
    private static final String POS_ROTARY_UNKNOW = "rotate ot unknown position";
    /**
     * Pop position labels returned by getCurCameraPopState; the unknown label is returned whenever
     * calibration data is missing or no stored hall pair matches.
     */
    private static final String POS_POP_ALL = "all pop";
    private static final String POS_POP_RETRACT = "all retract";
    private static final String POS_POP_HALF = "half pop";
    private static final String POS_POP_UNKONWN = "pop to unknown position";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate()");
        // Must be assigned before isAllFileExist, whose toasts use mBaseContext.
        mBaseContext = this;
        if (!isAllFileExist()) {
            // When any node is missing, the result is reported through returnResult with true and
            // 3, but onCreate still goes on to create mRotaryCameraUtil.
            EngineerTestBase.returnResult(mBaseContext, true, 3);
        }
        mRotaryCameraUtil = new RotaryCameraUtil();
    }

    @Override
    protected void onResume() {
        LogUtil.d(TAG, "onResume...");
        super.onResume();
        // While the activity is visible, the down-hall interrupt is written 0 and the axis sensor
        // enabled, so angle reads in getCurAxisData return live data; onStop writes the opposite
        // values.
        enableCameraWatchDog(false);
        enableHallAxisData(true);
    }

    @Override
    protected void onStop() {
        LogUtil.d(TAG, "onStop...");
        super.onStop();
        enableCameraWatchDog(true);
        enableHallAxisData(false);
    }

    @Override
    protected void onDestroy() {
        LogUtil.d(TAG, "onDestroy...");
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy()");
    }

    /**
     * Sends a read_policy_file command for the given node and strips the reply with
     * replaceSpecialStr so it can be parsed as a number; a null reply gives the sentinel "9999"
     * instead of null.
     */
    public String readHallDataFormat(String dataDev) {
        String data = AppFeature.sendMessage("read_policy_file " + dataDev);
        if (data == null) {
            LogUtil.d(TAG, "readHallDataFormat():fail to read input dataDev: " + dataDev);
            return "9999";
        }
        return SystemUtil.replaceSpecialStr(data);
    }

    /**
     * Same command as readHallDataFormat but returns the reply unchanged; a null reply also gives
     * "9999".
     */
    public String readHallDataOrigin(String dataDev) {
        String data = AppFeature.sendMessage("read_policy_file " + dataDev);
        if (data == null) {
            LogUtil.d(TAG, "readHallDataOrigin():fail to read input dataDev: " + dataDev);
            return "9999";
        }
        return data;
    }

    /**
     * Asks the helper for how long the target hall node stays blocked, sampling at interval up to
     * timeout. A null or non-numeric reply makes Integer.valueOf throw NumberFormatException,
     * which maps to -1, and a reply of 0 or below also gives -1, so only positive values pass
     * through.
     */
    public int getTarHallBlockTime(String filePath, int interval, int timeout) {
        String msg = "get_target_hall_blocked_time "+ filePath + " " +interval + " "+ timeout;
        String res = AppFeature.sendMessage(msg);
        LogUtil.d(TAG, "getTarHallBlockTime() : res= "+ res +"    msg="+msg);
        int time;
        try {
            time = Integer.valueOf(res);
        } catch (NumberFormatException e) {
            return -1;
        }
        if (time > 0) {
            return time;
        }
        return -1;
    }

    /**
     * Joins every path with a trailing space, so for two paths the command reads
     * "get_all_hall_blocked_time 2 a b  interval timeout" with a double space before interval. The
     * count sent is filePath.length. A null, empty or "error" reply gives -1; any other reply is
     * parsed directly.
     */
    public int getAllHallBlockTime(String []filePath,int filenum, int interval, int timeout) {
        synchronized(this) {
            String allfile = "";
            for (int i = 0; i < filePath.length; i++) {
                allfile += filePath[i];
                allfile += " ";
            }
            String msg = "get_all_hall_blocked_time "+ filePath.length + " "
                    + allfile + " " +interval + " "+ timeout;
            String res = AppFeature.sendMessage(msg);
            LogUtil.d(TAG, "getAllHallBlockTime() : res= "+ res+"    msg="+msg);
            if (res != null && !res.equals("") && !res.equals("error")) {
                int time = Integer.valueOf(res);
                return time;
            } else {
                LogUtil.d(TAG, "getAllHallBlockTime error!!");
            }
            return -1;
        }
    }

    /**
     * Runs the blocked-time query on the up and down hall nodes together, using the pop sample
     * interval and timeout from mRotaryCameraUtil, then waits 100 ms before returning the result,
     * which is -1 on failure.
     */
    public int getThreeBlockTime() {
        synchronized(this) {
            String []file = {"/sys/class/vivo_hall/up_hall/single_data",
                    "/sys/class/vivo_hall/down_hall/single_data"};
            int time =  getAllHallBlockTime(file, file.length,
                    mRotaryCameraUtil.mPopSampleInterval, mRotaryCameraUtil.mPopTimeOut);
            SystemUtil.sleepMs(100);
            LogUtil.d(TAG, "getThreeBlockTime() : time = "+ time);
            return time;
        }
    }

    /**
     * Writes the run time to the pop motor enable node, then blocks the calling thread for
     * RunningTime plus 100 ms so the motor finishes before the method returns. For example, 500
     * means a 600 ms wait. It returns false without waiting when the write fails.
     */
    public  boolean popCameraByTime(long RunningTime) {
        LogUtil.d(TAG, "popCameraByTime() : RunningTime = "+ RunningTime);
        if (SystemUtil.writePolicyFile("/sys/class/timed_output/motor/enable",
            String.valueOf(RunningTime))) {
            SystemUtil.sleepMs(100 + RunningTime);
            return true;
        }
        LogUtil.d(TAG, "popCameraByTime(): error : RunningTime="+RunningTime);
        return false;
    }

    /**
     * Same as popCameraByTime, except the value written is 65536 plus the run time; for example,
     * 500 writes "66036" and still waits 600 ms.
     */
    public  boolean retractCameraByTime(long RunningTime) {
        LogUtil.d(TAG, "retractCameraByTime(): RunningTime = "+ RunningTime);
        if (SystemUtil.writePolicyFile("/sys/class/timed_output/motor/enable",
            String.valueOf(65536 + RunningTime))) {
            SystemUtil.sleepMs(100 + RunningTime);
            return true;
        }
        LogUtil.d(TAG, "retractCameraByTime(): error : RunningTime="+RunningTime);
        return false;
    }

    /**
     * Success needs both the write and a read-back that parses to the same number, so a node that
     * accepts the write but keeps another value still gives false.
     */
    public  boolean setPopPeriod(int periodTime) {
        LogUtil.d(TAG, "setPopPeriod(): periodTime = "+ periodTime);
        if (SystemUtil.writePolicyFile("/sys/class/timed_output/motor/period",
            String.valueOf(periodTime))) {
            String result = SystemUtil.readPolicyFileFormat("/sys/class/timed_output/motor/period");
            if (result != null && (Integer.valueOf(result) == periodTime)) {
                return true;
            }
        }
        LogUtil.d(TAG, "setPopPeriod(): error : periodTime="+periodTime);
        return false;
    }

    /**
     * Returns the pop motor period as formatted by readPolicyFileFormat; the local string is only
     * used in the log line.
     */
    public  String getPopPeriod() {
        String periodTime = "";
        LogUtil.d(TAG, "getPopPeriod(): periodTime = "+ periodTime);
        return SystemUtil.readPolicyFileFormat("/sys/class/timed_output/motor/period");
    }

    /**
     * Drives the rotary motor (motor5) with 65536 plus the run time, and rotateCameraNegByTime
     * writes the raw time. Both wait RunningTime plus 100 ms before returning true.
     */
    public  boolean rotateCameraPosByTime(long RunningTime) {
        LogUtil.d(TAG, "rotateCameraPosByTime(): RunningTime = " + RunningTime);
        if (SystemUtil.writePolicyFile("/sys/class/timed_output/motor5/enable",
                String.valueOf(65536 + RunningTime))) {
            SystemUtil.sleepMs(100 + RunningTime);
            return true;
        }
        LogUtil.d(TAG, "rotateCameraPosByTime(): error : RunningTime=" + RunningTime);
        return false;
    }

    public  boolean rotateCameraNegByTime(long RunningTime) {
        LogUtil.d(TAG, "rotateCameraNegByTime(): RunningTime = " + RunningTime);
        if (SystemUtil.writePolicyFile("/sys/class/timed_output/motor5/enable",
                String.valueOf(RunningTime))) {
            SystemUtil.sleepMs(100 + RunningTime);
            return true;
        }
        LogUtil.d(TAG, "rotateCameraNegByTime(): error : RunningTime=" + RunningTime);
        return false;
    }

    /**
     * A null or empty period node gives the default 80 instead of a parsed value.
     */
    public int getRotaryPeriod() {
        String period = SystemUtil.readPolicyFileFormat("/sys/class/timed_output/motor5/period");
        if (period != null && !period.equals("")) {
            int result = Integer.valueOf(period);
            LogUtil.d(TAG, "getRotaryPeriod(): periodTime="+result);
            return result;
        }
        return 80;
    }

    /**
     * Same write-then-verify pattern as setPopPeriod, applied to the rotary motor period node.
     */
    public  boolean setRotaryPeriod(int periodTime) {
        LogUtil.d(TAG, "setRotaryPeriod(): periodTime = "+ periodTime);
        if (SystemUtil.writePolicyFile("/sys/class/timed_output/motor5/period",
            String.valueOf(periodTime))) {
            String result = SystemUtil.readPolicyFileFormat("/sys/class/timed_output/motor5/period");
            if (result != null && (Integer.valueOf(result) == periodTime)) {
                return true;
            }
        }
        LogUtil.d(TAG, "setRotaryPeriod(): error : periodTime="+periodTime);
        return false;
    }
    // angles/s
    public boolean setRotateSpeed(int angleSpeed) {
        // Integer division at each step; for example, angleSpeed 100 gives 18000000/100 = 180000,
        // /32 = 5625, /66 = 85 (fraction dropped), so 85 is written as the period.
        int period = (18000000 / angleSpeed) / 32 / 66;
        LogUtil.d(TAG, "setRotateSpeed():angleSpeed="+ angleSpeed+" period="+period);
        return setRotaryPeriod(period);
    }

    // time in ms needed to rotate the given angles at the current period
    public int getRotaryTimeNeed(double angles) {
        int timeNeed = 0;
        String curPeriod = SystemUtil.readPolicyFileOrigin("/sys/class/timed_output/motor5/period");
        if (curPeriod != null) {
            // Inverse of the setRotateSpeed formula applied to the current period; for example,
            // period 85 and 90 degrees gives 85*90*32*66 = 16156800, /18 = 897600, /1000 = 897 ms
            // after truncation. When the node reads null the result stays 0.
            timeNeed= (int) (((Integer.valueOf(curPeriod) * angles * 32 * 66) / 18) / 1000);
        }
        LogUtil.d(TAG, "getRotaryTimeNeed(): angles = "+ angles + " timeNeed="+ timeNeed);
        return timeNeed;
    }

    /**
     * Direction true counts the arc from start going down to end, and false counts the arc going
     * up, wrapping through 360 when needed. For example, start 10 and end 50 gives 320 for true
     * and 40 for false; start 50 and end 10 gives 40 for true and 320 for false. Equal angles give
     * 0 for true and 360 for false.
     */
    public double calRotatedAngle(double startAngle, double endAngle, boolean direction) {
        double rotatedAngle;
        if (endAngle > startAngle) {
            if (direction) {
                rotatedAngle = 360 - Math.abs(endAngle - startAngle);
            } else {
                rotatedAngle = Math.abs(endAngle - startAngle);
            }
        } else {
            if (direction) {
                rotatedAngle =  Math.abs(endAngle - startAngle);
            } else {
                rotatedAngle = 360 - Math.abs(endAngle - startAngle);
            }
        }

        LogUtil.d(TAG, "calRotatedAngle(): starAngle="+startAngle+" endAngle="+endAngle+
            " rotatedAngle=" + String.format("%.2f", rotatedAngle));
        return rotatedAngle;
    }

    public int rotateByAbsoluteAngle(double angles) {
        synchronized (this) {
            // The valid range is [0, 360] inclusive. Out-of-range input returns -1 without sending
            // anything. A reply that is not an integer also returns -1.
            if (angles > 360 || (angles < 0)) {
                LogUtil.d(TAG, "rotateByAbsoluteAngle(): parameter error: angles="+ angles);
            } else {
                // The target is sent with two decimals, followed by the rotary sample interval,
                // timeout and angle precision from mRotaryCameraUtil.
                String msg = "rotate_by_angles " + String.format("%.2f", angles) + " " +
                              mRotaryCameraUtil.mRotarySampleInterval + " " +
                              mRotaryCameraUtil.mRotaryTimeOut + " " +
                              mRotaryCameraUtil.mAnglePrecision;
                String res = AppFeature.sendMessage(msg);
                LogUtil.d(TAG, "rotateByAbsoluteAngle() : res ="+ res+"  msg="+msg);
                int time;
                try {
                    time = Integer.valueOf(res);
                } catch (NumberFormatException e) {
                    return -1;
                }
                // Unlike getTarHallBlockTime, a reply of 0 is accepted here; only negative replies
                // fall through to -1.
                if (time >= 0) {
                    return time;
                }
            }
            return -1;
        }
    }

    public  int rotateByRelativeAngle(double angles) {
        double curAngles = 0;
        // Five reads, each weighted 0.2, give the mean current angle. This plain average is taken
        // before the relative offset is added.
        for (int i = 0; i <= 4; i++) {
            curAngles += getCurAbsoluteAngle() * 0.2;
        }
        LogUtil.d(TAG, "rotateByRelativeAngle(): angles="+ String.format("%.2f", angles) +
            " curAngles="+String.format("%.2f", curAngles));
        // A positive offset is added and wrapped, for example 30 from 350 gives 380 % 360 = 20. A
        // zero or negative offset is first reduced with %, which keeps its sign, then shifted by
        // 360; for example -400 from 10 gives -40 + 360 + 10 = 330, and 0 leaves the current angle
        // unchanged.
        if (angles > 0) {
            return rotateByAbsoluteAngle((angles + curAngles) % 360);
        } else {
            return rotateByAbsoluteAngle(((angles % 360) + 360 + curAngles) % 360);
        }
    }

    /**
     * Same wrap arithmetic as rotateByRelativeAngle, but the base angle is supplied by the caller
     * instead of read from the sensor.
     */
    public  int rotateToRelativeAngle(double angles, double src_angles) {
        LogUtil.d(TAG, "rotateToRelativeAngle(): dest_angles="+ String.format("%.2f", angles) +
            " src_angles="+String.format("%.2f", src_angles));
         if (angles > 0) {
             return rotateByAbsoluteAngle((angles + src_angles) % 360);
         } else {
             return rotateByAbsoluteAngle(((angles % 360) + 360 + src_angles) % 360);
         }
    }

    public  int rotateToFrontCamera() {
        double frontCameraAngle;
        int time;
        // A rotary calibration flag of "0", including when the property is unset, ends the method
        // with -1 before any motor command.
        if ("0".equals(SystemUtil.getSystemProperty(
            "persist.sys.rotary_camera_rotary_cali", "0"))) {
            LogUtil.d(TAG, "rotateToFrontCamera():need calibration first");
            return -1;
        }

        // Calibration properties hold four space-separated fields, and only the fourth, the angle,
        // is used. When the 180-degree value exists it is the absolute target; otherwise the front
        // position is reached by turning 180 degrees from the 0-degree calibration angle.
        String []array_180 = SystemUtil.getSystemProperty(
            "sys.rotary_camera.cali_deg180", "").split(" ");
        if (array_180.length != 4 || array_180[3].equals("") || array_180[3] == null) {
            LogUtil.d(TAG, "rotateToFrontCamera(): 180 degree' angle not cali: "+
                "try to rotate through 0 degree' cali angle");
            String []array_0 = SystemUtil.getSystemProperty(
                "sys.rotary_camera.cali_deg0", "").split(" ");
            if (array_0.length != 4 || array_0[3].equals("") || array_0[3] == null) {
                LogUtil.d(TAG, "rotateToFrontCamera(): rotate failed!! both 0 "+
                    "and 180 degree angle are not calibrated yet!!");
                return -1;
            } else {
                synchronized (this) {
                    double backCameraAngle = Double.valueOf(SystemUtil.replaceSpecialStr(array_0[3]));
                    time = rotateToRelativeAngle(180, backCameraAngle);
                    // Sleeps for the time returned by the rotate command, under the same lock, so
                    // the method returns only after the motion time has passed.
                    SystemUtil.sleepMs(time);
                }
            }
        } else {
            synchronized (this) {
               frontCameraAngle = Double.valueOf(SystemUtil.replaceSpecialStr(array_180[3]));
               time = rotateByAbsoluteAngle(frontCameraAngle);
               SystemUtil.sleepMs(time);
            }
        }
        LogUtil.d(TAG, "rotateToFrontCamera() finished: time="+time);
        return time;
    }

    public  int rotateToBackCamera() {
        double backCameraAngle;
        String deg0CaliData;
        int time = 0;

        // Mirrors rotateToFrontCamera, but a missing calibration flag only logs, so the method
        // returns the initial 0 instead of -1.
        if ("0".equals(SystemUtil.getSystemProperty(
            "persist.sys.rotary_camera_rotary_cali", "0"))) {
            LogUtil.d(TAG, "rotateToFrontCamera():need calibration first");
        } else {
            deg0CaliData = SystemUtil.getSystemProperty("sys.rotary_camera.cali_deg0", "");
            String []array_0 = deg0CaliData.split(" ");
            // Falls back to the 180-degree calibration angle and turns by -180 from it, which the
            // relative-angle wrap turns into 180 + angle modulo 360.
            if (array_0.length != 4 || array_0[3].equals("") || array_0[3] == null) {
                LogUtil.d(TAG, "rotateToBackCamera(): 0 degree' angle not cali: "+
                    "try to rotate through 180 degree' cali angle");
                deg0CaliData = SystemUtil.getSystemProperty(
                    "sys.rotary_camera.cali_deg180", "");
                String []array_180 = deg0CaliData.split(" ");
                if (array_180.length != 4 || array_180[3].equals("") || array_180[3] == null) {
                    LogUtil.d(TAG, " rotate failed!! both 0 and 180 degree angle"
                        + " are not calibrated yet!!");
                    return -1;
                } else {
                    synchronized(this) {
                        double frontCameraAngle = Double.valueOf(
                            SystemUtil.replaceSpecialStr(array_180[3]));
                        time = rotateToRelativeAngle(-180, frontCameraAngle);
                        SystemUtil.sleepMs(time);
                    }
                }
            } else {
                synchronized(this) {
                    backCameraAngle = Double.valueOf(SystemUtil.replaceSpecialStr(array_0[3]));
                    time = rotateByAbsoluteAngle(backCameraAngle);
                    SystemUtil.sleepMs(time);
                }
            }
        }
        LogUtil.d(TAG, "rotateToBackCamera() finished: time="+time);
        return time;
    }


    // input axis is taken the value of: "x", "y", "z"
    public String getCurAxisData(String axis) {
        // The node is read as "x y z" separated by spaces; an axis other than x, y or z returns
        // the whole line, and a null read returns "-99999".
        String axisData = SystemUtil.readPolicyFileOrigin("/sys/class/vivo_hall/ak09970/data");

        LogUtil.d(TAG, "getCurAxisData(): required axis is:"
            + axis+ "  cur axis data(x y z) is:" + axisData);
        if (axisData != null) {
            String []array = axisData.split(" ");
            if (axis.equals("x")) {
                return array[0];
            } else if (axis.equals("y")) {
                return array[1];
            } else if (axis.equals("z")) {
                return array[2];
            }
            return axisData;
        } else {
            LogUtil.d(TAG, "getCurAxisData(): error:data is null");
        }
        return "-99999";
    }

    public  double getCurAbsoluteAngle() {
        int xPos, yPos;
        double angle;

        xPos = Integer.valueOf(getCurAxisData("x"));
        yPos = Integer.valueOf(getCurAxisData("y"));
        // atan2 returns degrees in (-180, 180], and negative results are shifted into [0, 360);
        // for example x = 0 and y = -5 gives -90, stored as 270.
        angle = Math.atan2(yPos, xPos) * 180 / Math.PI;
        if (angle < 0) {
            angle += 360;
        }
        LogUtil.d(TAG, "getCurAbsoluteAngle():angle=" + String.format("%.2f", angle));
        return angle;
    }

    public  double getCurAbsoluteAngleAvr() {
        double angle = 0;
        // Four reads weighted 0.25 each give their mean angle.
        for (int i = 0; i <= 3; i++) {
            angle += getCurAbsoluteAngle() * 0.25;
        }
        LogUtil.d(TAG, "getCurAbsoluteAngleAvr():angle=" + String.format("%.2f", angle));
        return angle;
    }

    // msg is not used now
    public String getCurCameraPopState(String msg) {
        int[] curHall = new int[2];
        int[] popCaliHall = new int[2];
        int[] halfPopCaliHall = new int[2];
        int[] retractCaliHall = new int[3];
        int precision = 2;
        String state = POS_POP_UNKONWN;

        // A pop calibration flag of "0" returns the unknown label without reading any hall data.
        if ("0".equals(SystemUtil.getSystemProperty(
            "persist.sys.camera_pop_cali", "0"))) {
            LogUtil.d(TAG, "rotateToFrontCamera():need calibration first");
            LogUtil.d(TAG, "getCurCameraRotaryState() = "+state);
            return state;
        }

        // Current up and down hall values are parsed from the cleaned read; the "9999" fallback
        // parses like a normal reading.
        curHall[0] = Integer.valueOf(
            readHallDataFormat("/sys/class/vivo_hall/up_hall/single_data")); // up hall
        curHall[1] = Integer.valueOf(
            readHallDataFormat("/sys/class/vivo_hall/down_hall/single_data")); // down hall

        // Each pop calibration property must split into exactly two non-empty fields, up hall then
        // down hall; if any of the three fails, the state stays unknown.
        String[] popCaliArray = SystemUtil.getSystemProperty(
            "sys.rotary_camera.pop_hall_cali_data", "").split(" ");
        String hallPopCaliData = SystemUtil.getSystemProperty(
            "sys.rotary_camera.half_pop_hall_cali_data", "");
        String[] halfPopCaliArray = hallPopCaliData.split(" ");

        hallPopCaliData = SystemUtil.getSystemProperty(
            "sys.rotary_camera.retract_hall_cali_data", "");
        String[] retractCaliArray = hallPopCaliData.split(" ");

        if (popCaliArray.length != 2 || popCaliArray[1] == null || popCaliArray[1].equals("")
            || halfPopCaliArray.length != 2 || halfPopCaliArray[1] == null
            || halfPopCaliArray[1].equals("")
            || retractCaliArray.length != 2 || retractCaliArray[1] == null
            || retractCaliArray[1].equals("")) {

            LogUtil.d(TAG, "getCurCameraPopState():get pop hall cali data error");
        } else {
            popCaliHall[0] = Integer.valueOf(popCaliArray[0]);  // up hall
            popCaliHall[1] = Integer.valueOf(popCaliArray[1]);  // down hall

            halfPopCaliHall[0] = Integer.valueOf(halfPopCaliArray[0]);  // up hall
            halfPopCaliHall[1] = Integer.valueOf(halfPopCaliArray[1]);  // down hall

            retractCaliHall[0] = Integer.valueOf(retractCaliArray[0]);  // up hall
            retractCaliHall[1] = Integer.valueOf(retractCaliArray[1]);  // down hall

            // Checks run in order full pop, half pop, retract, so when readings are near more than
            // one stored pair the earlier state wins.
            if (SystemUtil.isNearTarget(curHall, popCaliHall, precision)) {
                state = POS_POP_ALL;
            } else if (SystemUtil.isNearTarget(curHall, halfPopCaliHall, precision)) {
                state = POS_POP_HALF;
            } else if (SystemUtil.isNearTarget(curHall, retractCaliHall, precision)) {
                state = POS_POP_RETRACT;
            }
        }
        LogUtil.d(TAG, "getCurCameraRotaryState() = "+state);
        return state;
    }

    // msg is not used now
    public String getCurCameraRotaryState(String msg) {
        String state = POS_ROTARY_UNKNOW;
        double precision = 0.5;
        double curAngle = 0;
        String []deg0CaliArray;
        String []deg180CaliArray;
        String deg0CaliData;

        // Needs the rotary calibration flag. After it, the current angle is the mean of five
        // reads, then compared with the fourth field of the 0- and 180-degree calibration
        // properties.
        if ("0".equals(SystemUtil.getSystemProperty(
            "persist.sys.rotary_camera_rotary_cali", "0"))) {
            LogUtil.d(TAG, "rotateToFrontCamera():need calibration first");
            LogUtil.d(TAG, "getCurCameraRotaryState() = "+state);
            return state;
        }

        for (int i = 0; i <= 4; i++) {
            curAngle += getCurAbsoluteAngle() * 0.2;
        }

        deg0CaliData = SystemUtil.getSystemProperty("sys.rotary_camera.cali_deg0", "");
        deg0CaliArray = deg0CaliData.split(" ");

        deg0CaliData = SystemUtil.getSystemProperty("sys.rotary_camera.cali_deg180", "");
        deg180CaliArray = deg0CaliData.split(" ");
        if ((deg0CaliArray.length != 4 || deg0CaliArray[3] == null || deg0CaliArray[3].equals(""))
            || (deg180CaliArray.length != 4 || deg180CaliArray[3] == null || deg180CaliArray[3].equals(""))) {

            LogUtil.d(TAG, "getCurCameraRotaryState():get cali angle error");
        } else {
            // A match needs a difference under 0.5 degrees; the 0-degree (back) check runs first,
            // so it wins if both match.
            if (Math.abs(curAngle - Double.valueOf(deg0CaliArray[3])) < precision) {
                state = POS_ROTARY_BACK;
            } else if (Math.abs(curAngle - Double.valueOf(deg180CaliArray[3])) < precision) {
                state = POS_ROTARY_FRONT;
            }
        }
        LogUtil.d(TAG, "getCurCameraRotaryState() = "+state);
        return state;
    }

    /**
     * Both bounds are inclusive: with array {3, 5}, values 3 and 5 pass and 6 fails. Only the
     * first two elements are read.
     */
    protected boolean isInScope(int value, int[] array) {
        if (value < array[0] || value > array[1]) {
            LogUtil.d(TAG, "value="+ value + " : array[0]="+ array[0] + " array[1]="+ array[1]);
            return false;
        }
        return true;
    }

    /**
     * Double version of the same inclusive range test.
     */
    protected boolean isInScope(double value, double[] array) {
        if (value < array[0] || value > array[1]) {
            LogUtil.d(TAG, "out iof scope : value="+ value + " : array[0]="+
                array[0] + " array[1]="+ array[1]);
            return false;
        }
        return true;
    }

    protected boolean isAllCalibrated() {
        // Both the pop and the rotary calibration flags must be exactly "1"; any other value,
        // including an unset property, shows the calibration toast and returns false.
        if ("1".equals(SystemUtil.getSystemProperty("persist.sys.camera_pop_cali",
            "0")) && "1".equals(SystemUtil.getSystemProperty(
                "persist.sys.rotary_camera_rotary_cali", "0"))) {
            return true;
        }
        Toast.makeText(mBaseContext, R.string.calibration_first, Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Writes "1" or "0" to the down-hall interrupt enable node through a colon-separated
     * write_policy_file command. The reads above use spaces instead.
     */
    protected void enableCameraWatchDog(boolean enable) {
        LogUtil.d(TAG, "enableCameraWatchDog... enable = " + enable);
        String msg = "";
        if (enable) {
            msg = "write_policy_file" + ":" + "1"
                + ":" + "/sys/class/vivo_hall/down_hall/irq_en";
        } else {
            msg = "write_policy_file" + ":" + "0"
                + ":" + "/sys/class/vivo_hall/down_hall/irq_en";
        }
        AppFeature.sendMessage(msg);
    }

    /**
     * Same colon-separated write, targeting the axis sensor enable node that getCurAxisData
     * depends on for data.
     */
    protected void enableHallAxisData(boolean enable) {
        LogUtil.d(TAG, "enableHallAxisData... enable = " + enable);
        String msg = "";
        if (enable) {
            msg = "write_policy_file" + ":" + "1"
                + ":" + "/sys/class/vivo_hall/ak09970/enable";
        } else {
            msg = "write_policy_file" + ":" + "0"
                + ":" + "/sys/class/vivo_hall/ak09970/enable";
        }
        AppFeature.sendMessage(msg);
    }

    /**
     * Checks ten nodes in a fixed order and stops at the first one missing, showing a toast for
     * that node only. The toast texts tie motor to the pop mechanism and motor5 to rotation.
     */
    protected boolean isAllFileExist() {
        if (!isFileExist("/sys/class/vivo_hall/up_hall/single_data")) {
            Toast.makeText(mBaseContext, "up hall not exist!!",
                Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!isFileExist("/sys/class/vivo_hall/down_hall/single_data")) {
            Toast.makeText(mBaseContext, "down hall not exist!!",
                Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!isFileExist("/sys/class/vivo_hall/ak09970/data")) {
            Toast.makeText(mBaseContext, "rotary hall not exist!!",
                Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!isFileExist("/sys/class/vivo_hall/ak09970/enable")) {
            Toast.makeText(mBaseContext, "rotary hall enable dev not exist!!",
                Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!isFileExist("/sys/class/timed_output/motor/period")) {
            Toast.makeText(mBaseContext, "pop hall period dev not exist!!",
                Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!isFileExist("/sys/class/timed_output/motor5/period")) {
            Toast.makeText(mBaseContext, "rotary hall period dev not exist!!",
                Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!isFileExist("/sys/class/timed_output/motor/enable")) {
            Toast.makeText(mBaseContext, "pop enable dev not exist!!",
                Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!isFileExist("/sys/class/timed_output/motor5/enable")) {
            Toast.makeText(mBaseContext, "rotary enable dev not exist!!",
                Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!isFileExist("/sys/class/timed_output/motor/cali_data")) {
            Toast.makeText(mBaseContext, "calibration result dev not exist!!",
                Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!isFileExist("/sys/class/vivo_hall/down_hall/irq_en")) {
            Toast.makeText(mBaseContext, "camera watch dog dev not exist!!",
                Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Plain File.exists check on the given path, logged for each call.
     */
    protected boolean isFileExist(String path) {
        File file = new File(path);
        boolean isExist = file.exists();
        LogUtil.d(TAG, "file:" + path + "  isExist = " + isExist);
        return isExist;
   }
}
