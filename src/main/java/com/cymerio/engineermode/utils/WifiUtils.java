/*
 * Drives Wi-Fi transmit power tests by sending text commands through AppFeature.sendMessage and
 * treating an "ok" reply as success. The constructor reads the platform once; platforms in
 * mPlatforms get the special emit commands, and all others get the standard ones. Init, stop and
 * exit failures are only logged, while emitPower reports failure to the caller.
 */
package com.cymerio.engineermode.utils;

import com.cymerio.engineermode.AppFeature;

import java.util.Arrays;

public class WifiUtils {
    private static final String TAG = "WifiUtils";
    public static final int BAND_2_4G = 0;
    public static final int BAND_5G = 1;
    private final String EMIT_POWER_2_4G = "emit 1 11B_LONG_1_MBPS def normal";
    private final String EMIT_POWER_2_4G_SPECIAL = "emit myftm -M 1 -a 3 -r 1 -c 0 -p 18 -f 2412 -t 3";//used on the platforms listed in mPlatforms
    private final String EMIT_POWER_5G = "emit 157 11A_6_MBPS DEF normal";
    private final String EMIT_POWER_5G_SPECIAL = "emit myftm -M 0 -a 3 -r 4 -c 0 -p 18 -f 5785 -t 3";
    private final String EXIT_EMIT_POWER = "exit_wifi_test";
    private final String INIT_EMIT_POWER = "wifi_init";
    private final String STOP_EMIT_POWER = "emit_stop";

    private final String mPlatform;
    /**
     * Platforms that need the special emit commands; matched exactly against the platform string.
     */
    private String[] mPlatforms;

    public class WifiException extends Exception {
        public WifiException(Exception e) {
            super(e);
        }

        public WifiException(String msg) {
            super(msg);
        }
        public WifiException(String message, Throwable cause) {
            super(message, cause);
        }
    }


    public WifiUtils(){
        mPlatform = SystemUtil.getPlatform();
        mPlatforms = new String[]{"QCOM8996","SDM660"};
    }

    private boolean runWifiCmd(String cmd){
        // Any reply other than "ok", ignoring case, counts as failure, including null.
        return "ok".equalsIgnoreCase(AppFeature.sendMessage(cmd));
    }

    public boolean emitPower(String band){
        String cmd;
        LogUtil.d(TAG,"Emit power, band : " + band);
        // Only the exact band string "2.4 G WiFi", ignoring case, selects 2.4 GHz; any other
        // value, including null, selects the 5 GHz command.
        if(Arrays.asList(mPlatforms).contains(mPlatform)){
            if("2.4 G WiFi".equalsIgnoreCase(band))
                cmd = EMIT_POWER_2_4G_SPECIAL;
            else
                cmd = EMIT_POWER_5G_SPECIAL;

        }else{
            if("2.4 G WiFi".equalsIgnoreCase(band))
                cmd = EMIT_POWER_2_4G;
            else
                cmd = EMIT_POWER_5G;
        }
        if(!runWifiCmd(cmd)){
            LogUtil.d(TAG,"Emit power failed");
            return false;
        }
        return true;
    }

    public void exitEmitPower(){
        LogUtil.d(TAG,"Exit emit power");
        if(!runWifiCmd(EXIT_EMIT_POWER)){
            LogUtil.d(TAG,"Exit emit power failed");
        }
    }

    public void initEmitPower(){
        LogUtil.d(TAG,"Init emit power");
        if(!runWifiCmd(INIT_EMIT_POWER)){
            LogUtil.d(TAG,"Init emit power failed");
        }
    }


    public void stopEmitPower(){
        LogUtil.d(TAG,"Stop emit power");
        if(!runWifiCmd(STOP_EMIT_POWER)){
            LogUtil.d(TAG,"Stop emit power failed");
        }
    }

}
