/*
 * Integer request codes passed to the engineering sensor test interface, with one set for SAR
 * sensor A and one for sensor B. SarReduceTest uses only the raw-data and near/far codes.
 */
package com.cymerio.engineermode.sensor.sar;

public class SarSensorUtil {
    public static final int SAR_A_RAWDATA =                     1024;//读取当前的Diff
    public static final int SAR_A_NEAR_FAR_TEST =               1028;//读取当前的A近远距离
    public static final int SAR_A_COMPENSATION_CALI =           1030;//A启动搬砖校准
    public static final int SAR_A_COMPENSATION_CALI_RESULT =    1031;//A校准结果
    public static final int SAR_B_RAWDATA =                     1033;//读取当前的B Diff
    public static final int SAR_B_NEAR_FAR_TEST =               1037;//读取当前的B近远距离
    public static final int SAR_B_COMPENSATION_CALI =           1039;//B启动搬砖校准
    public static final int SAR_B_COMPENSATION_CALI_RESULT =    1041;//B校准结果
}
