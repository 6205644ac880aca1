/*
 * Loads rotary camera motor test limits from the engineering-mode feature XML into public static
 * fields that other code reads directly. The constructor reads four sections of
 * /etc/em_features.xml in turn: rotary scope, pop scope, fluency parameters and motor timing. Each
 * value comes from a tag written as name[a,b] inside the section text and is parsed by
 * getTagValue. Because the fields are static, each new instance overwrites the values for every
 * reader, and fields whose section is never reached keep their defaults.
 */
package com.cymerio.engineermode.cameramotor.engineer.rotarycamera;

import com.cymerio.engineermode.utils.FeatureParser;
import com.cymerio.engineermode.utils.LogUtil;

public class RotaryCameraUtil{
	private static final String TAG = "RotaryCameraUtil";
	
	public static final String CCM_HALL_CALIBRATION_RESULT = "/sys/class/timed_output/motor/cali_data";
    
    /**
     * Keys of Android persist.* system properties, whose values survive a reboot, unlike the sys.*
     * keys below.
     */
    public static final String CAMERA_POP_CALI_FLAG = "persist.sys.camera_pop_cali";
    public static final String ROTARY_CAMERA_ROTARY_CALI_FLAG = "persist.sys.rotary_camera_rotary_cali";

    //property system value
    public static final String HALL_POP_CALI_DATA = "sys.rotary_camera.pop_hall_cali_data";
    public static final String HALL_HALF_POP_CALI_DATA = "sys.rotary_camera.half_pop_hall_cali_data";
    public static final String HALL_RETRACT_CALI_DATA = "sys.rotary_camera.retract_hall_cali_data";

    public static final String ROTARY_CAMERA_CALI_DEG0 = "sys.rotary_camera.cali_deg0";
    public static final String ROTARY_CAMERA_CALI_DEG180 = "sys.rotary_camera.cali_deg180";
    public static final String ROTAAY_CAMERA_BORDER_ANGLE = "sys.rotary_camera.border_angle";
    public static final String ROTARY_CAMERA_UNREACHED_ANGLE = "sys.rotary_camera.unreached_angle";
    /**
     * Timing defaults in milliseconds. They stay in effect when rotary_motor_parameters is absent
     * or parsing stops before it; otherwise popTime, pushTime, popInterval, popTimeOut,
     * rotaryInterval and rotaryTimeOut replace them.
     */
    public static int mMotorPopTime = 1500; //ms
    public static int mMotorRetractTime = 1500;  //ms
    public static int mRotarySampleInterval = 2;  // ms
    public static int mPopSampleInterval = 30;  // ms
    public static int mPopTimeOut = 2000;  // ms
    public static int mRotaryTimeOut = 6000;  // ms
    public static double mAnglePrecision = 0.3;

    /**
     * Each scope has two rows of two ints. Row 0 comes from the pop_half_up, pop_up or retract_up
     * tag and row 1 from the matching _down tag, in written order; for example pop_up[120,300]
     * gives SCOPE_POP[0] = {120,300}.
     */
    public static int[][] SCOPE_HALF_POP = {{0,0},{0,0}};
    public static int[][] SCOPE_POP  = {{0,0},{0,0}};
    public static int[][] SCOPE_RETRACT  = {{0,0},{0,0}};
    /**
     * Both bounds come from max_rotary_angle in the rotary scope section and are parsed as
     * doubles.
     */
    public static double[] MAX_ROTARY_ANGLE = {0,0};

    /**
     * Rows 0, 1 and 2 come from the _x, _y and _z tags for the 0 and 180 degree positions. The
     * angle arrays take the two doubles from angle_0 and angle_180.
     */
    public static int[][] AXIS_SCOPE_DEG_0  =  {{0,0},{0,0},{0,0}};
    public static int[][] AXIS_SCOPE_DEG_180  =  {{0,0},{0,0},{0,0}};
    public static double[] ANGLE_SCOPE_DEG_0  =  {0,0};
    public static double[] ANGLE_SCOPE_DEG_180  =  {0,0};
    
    public static int[] SCOPE_FLUENCY_POP  = {0,0};
    public static int[] SCOPE_FLUENCY_RETRACT  = {0,0};

    /**
     * Sysfs nodes for hall readings, motor enable and period, and the down-hall interrupt enable;
     * nothing in this class reads or writes them.
     */
    public static final String HALL_UP_DATA = "/sys/class/vivo_hall/up_hall/single_data";
    public static final String HALL_DOWN_DATA = "/sys/class/vivo_hall/down_hall/single_data";
    public static final String HALL_AXIS_DATA_ENABLE = "/sys/class/vivo_hall/ak09970/enable";
    public static final String HALL_AXIS_DATA = "/sys/class/vivo_hall/ak09970/data";
    public static final String MOTOR_POP_ENABLE = "/sys/class/timed_output/motor/enable";
    public static final String MOTOR_PREIOD_POP = "/sys/class/timed_output/motor/period";
    public static final String MOTOR_PREIOD_ROTARY = "/sys/class/timed_output/motor5/period";
    public static final String MOTOR_ROTARY_ENABLE = "/sys/class/timed_output/motor5/enable";
    public static final String CAMERA_WATCH_DOG = "/sys/class/vivo_hall/down_hall/irq_en";

	/**
	 * Parsing runs on every construction, so an instance must be created before the static scopes
	 * hold values from the file.
	 */
	public RotaryCameraUtil(){
        loadParameters();
	}

    /**
     * Sections are read in a fixed order, and a missing section returns early. For example, a
     * missing rotary_motor_pop_scope leaves the pop, fluency and timing fields at their defaults
     * while keeping the rotary scope already read. Any exception (missing tag, fewer than two
     * values, non-numeric text) jumps to the catch, so fields assigned before it are updated and
     * later ones are not.
     */
    private void loadParameters(){
        try{
            String parameter = FeatureParser.getValueFromXml("/etc/em_features.xml", "rotary_motor_rotary_scope");
            if(parameter == null){
                LogUtil.d(TAG,"read rotary_motor_rotary_scope failed");
                return;
            }
            String[] axesTemmDeg0X = getTagValue(parameter,"deg_0_x");
            // trim() allows spaces after commas, as in deg_0_x[10, 20]. A decimal here makes
            // Integer.valueOf throw NumberFormatException, which the catch absorbs.
            AXIS_SCOPE_DEG_0[0][0] = Integer.valueOf(axesTemmDeg0X[0].trim());
            AXIS_SCOPE_DEG_0[0][1] = Integer.valueOf(axesTemmDeg0X[1].trim());
            String[] axesTemmDeg0Y = getTagValue(parameter,"deg_0_y");
            AXIS_SCOPE_DEG_0[1][0] = Integer.valueOf(axesTemmDeg0Y[0].trim());
            AXIS_SCOPE_DEG_0[1][1] = Integer.valueOf(axesTemmDeg0Y[1].trim());
            String[] axesTemmDeg0Z = getTagValue(parameter,"deg_0_z");
            AXIS_SCOPE_DEG_0[2][0] = Integer.valueOf(axesTemmDeg0Z[0].trim());
            AXIS_SCOPE_DEG_0[2][1] = Integer.valueOf(axesTemmDeg0Z[1].trim());

            String[] angleTemmDeg0 = getTagValue(parameter,"angle_0");
            ANGLE_SCOPE_DEG_0[0] = Double.valueOf(angleTemmDeg0[0].trim());
            ANGLE_SCOPE_DEG_0[1] = Double.valueOf(angleTemmDeg0[1].trim());

            String[] axesTemmDeg180X = getTagValue(parameter,"deg_180_x");
            AXIS_SCOPE_DEG_180[0][0] = Integer.valueOf(axesTemmDeg180X[0].trim());
            AXIS_SCOPE_DEG_180[0][1] = Integer.valueOf(axesTemmDeg180X[1].trim());
            String[] axesTemmDeg180Y = getTagValue(parameter,"deg_180_y");
            AXIS_SCOPE_DEG_180[1][0] = Integer.valueOf(axesTemmDeg180Y[0].trim());
            AXIS_SCOPE_DEG_180[1][1] = Integer.valueOf(axesTemmDeg180Y[1].trim());
            String[] axesTemmDeg180Z = getTagValue(parameter,"deg_180_z");
            AXIS_SCOPE_DEG_180[2][0] = Integer.valueOf(axesTemmDeg180Z[0].trim());
            AXIS_SCOPE_DEG_180[2][1] = Integer.valueOf(axesTemmDeg180Z[1].trim());

            String[] angleTemmDeg180 = getTagValue(parameter,"angle_180");
            ANGLE_SCOPE_DEG_180[0] = Double.valueOf(angleTemmDeg180[0].trim());
            ANGLE_SCOPE_DEG_180[1] = Double.valueOf(angleTemmDeg180[1].trim());

            String[] maxRotaryAngle = getTagValue(parameter,"max_rotary_angle");
            MAX_ROTARY_ANGLE[0] = Double.valueOf(maxRotaryAngle[0].trim());
            MAX_ROTARY_ANGLE[1] = Double.valueOf(maxRotaryAngle[1].trim());



            parameter = FeatureParser.getValueFromXml("/etc/em_features.xml", "rotary_motor_pop_scope");
            if(parameter == null){
                LogUtil.d(TAG,"read rotary_motor_pop_scope failed");
                return;
            }
            String[] halfPopUp = getTagValue(parameter,"pop_half_up");
            SCOPE_HALF_POP[0][0] = Integer.valueOf(halfPopUp[0].trim());
            SCOPE_HALF_POP[0][1] = Integer.valueOf(halfPopUp[1].trim());
            String[] halfPopDown = getTagValue(parameter,"pop_half_down");
            SCOPE_HALF_POP[1][0] = Integer.valueOf(halfPopDown[0].trim());
            SCOPE_HALF_POP[1][1] = Integer.valueOf(halfPopDown[1].trim());

            String[] popUp = getTagValue(parameter,"pop_up");
            SCOPE_POP[0][0] = Integer.valueOf(popUp[0].trim());
            SCOPE_POP[0][1] = Integer.valueOf(popUp[1].trim());
            String[] popDown = getTagValue(parameter,"pop_down");
            SCOPE_POP[1][0] = Integer.valueOf(popDown[0].trim());
            SCOPE_POP[1][1] = Integer.valueOf(popDown[1].trim());

            String[] retractUp = getTagValue(parameter,"retract_up");
            SCOPE_RETRACT[0][0] = Integer.valueOf(retractUp[0].trim());
            SCOPE_RETRACT[0][1] = Integer.valueOf(retractUp[1].trim());
            String[] retractDown = getTagValue(parameter,"retract_down");
            SCOPE_RETRACT[1][0] = Integer.valueOf(retractDown[0].trim());
            SCOPE_RETRACT[1][1] = Integer.valueOf(retractDown[1].trim());



            parameter = FeatureParser.getValueFromXml("/etc/em_features.xml", "rotary_motor_fluency_parameters");
            if(parameter == null){
                LogUtil.d(TAG,"read fluency_parameter failed");
                return;
            }

            String[] fluencyPop = getTagValue(parameter,"fluency_pop");
            SCOPE_FLUENCY_POP[0] = Integer.valueOf(fluencyPop[0].trim());
            SCOPE_FLUENCY_POP[1] = Integer.valueOf(fluencyPop[1].trim());

            String[] fluencyRetract = getTagValue(parameter,"fluency_retract");
            SCOPE_FLUENCY_RETRACT[0] = Integer.valueOf(fluencyRetract[0].trim());
            SCOPE_FLUENCY_RETRACT[1] = Integer.valueOf(fluencyRetract[1].trim());
            
            parameter = FeatureParser.getValueFromXml("/etc/em_features.xml", "rotary_motor_parameters");
            if(parameter == null){
                LogUtil.d(TAG,"read rotary_motor_parameters failed");
                return;
            }
            // Only index 0 is read, so popTime[1500,9] sets 1500 and ignores 9.
            String[] popTime = getTagValue(parameter,"popTime");
            mMotorPopTime = Integer.valueOf(popTime[0].trim());

            String[] pushTime = getTagValue(parameter,"pushTime");
            mMotorRetractTime =  Integer.valueOf(pushTime[0].trim());

            String[] popInterval = getTagValue(parameter,"popInterval");
            mPopSampleInterval = Integer.valueOf(popInterval[0].trim());

            String[] popTimeOut = getTagValue(parameter,"popTimeOut");
            mPopTimeOut = Integer.valueOf(popTimeOut[0].trim());

            String[] rotaryInterval = getTagValue(parameter,"rotaryInterval");
            mRotarySampleInterval = Integer.valueOf(rotaryInterval[0].trim());

            String[] rotaryTimeOut = getTagValue(parameter,"rotaryTimeOut");
            mRotaryTimeOut =  Integer.valueOf(rotaryTimeOut[0].trim());

            String[] anglePrecision = getTagValue(parameter,"anglePrecision");
            mAnglePrecision =  Double.valueOf(anglePrecision[0].trim());

           
        }catch (Exception e) {
            // The failure is only printed; the caller gets no signal, and the fields may hold a
            // mix of parsed and default values.
            e.printStackTrace();
        }
    }

    /**
     * Returns the text between the '[' after the first occurrence of tag and the next ']', split
     * on commas. For example, tag pushTime in "popTime[1500] pushTime[1400]" gives {"1400"}.
     * Skipping one character past the match still leaves the tag's own '[' as the next bracket,
     * and the parts are not trimmed. Empty brackets give {""}, which then fails to parse in the
     * caller.
     */
    private String[] getTagValue(String parameter,String tag){
        int start = parameter.indexOf(tag + "[");
        if (start < 0) {
            throw new IllegalArgumentException("tag not found: " + tag);
        }
        parameter = parameter.substring(start + 1);
        int index1 = parameter.indexOf("[");
        int index2 = parameter.indexOf("]");
        // If no ']' follows, index2 is -1 and substring throws, which also ends loadParameters at
        // its catch.
        String tagStr = parameter.substring(index1+1,index2);
        LogUtil.d(TAG,tag + ":" + tagStr);
        return tagStr.split(",");
    }

}
