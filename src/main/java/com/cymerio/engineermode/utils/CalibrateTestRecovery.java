/*
 * Keeps a per-item calibration state table and a separate dark-flag table in static maps shared by
 * every instance, each mirrored to a plain "key value" text file under /cache/recovery. The first
 * constructor to run seeds both maps with every CALIBRATE_LIST name at 0. It then writes the file
 * if it is absent, or overlays the values read from it. setValue, reset and command change a map,
 * rewrite that map's file in full and then notify the registered listeners. command can also drop
 * entries from the TestResult preferences, which needs an instance built with a Context.
 */
package com.cymerio.engineermode.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemProperties;

import com.cymerio.engineermode.AppFeature;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalibrateTestRecovery {
    private final String TAG = "CalibrateTestRecovery";

    private final String recoveryCaliResultFile = "/cache/recovery/last_test_cali_result.xml";
    private final String recoveryCaliDarkFile = "/cache/recovery/last_test_cali_bg_dark.xml";
    private Context mContext = null;
    /**
     * Names seeded into both maps. A name listed more than once still yields one map key, and list
     * order plays no part because the maps are hash maps.
     */
    private static final String[] CALIBRATE_LIST = {
            "b_double_camera_calibration", //0
            "cam_r_main_tele_virt_cali",
            "f_double_camera_calibration",
            "gyroscope_calibration",
            "gyroscope_ois_calibration",
            "smart_speaker_amplifier_cali",
            "smart_speaker_amplifier2_cali",
            "flash_light_cali",
            "front_flash_light_cali",
            "light_sensor_cali",
            "dark_light_sensor_cali",
            "bright_light_sensor_cali",
            "top_light_sensor_cali",
            "infrared_calibration",
            "under_infrared_cali",
            "under_infrared_low_cali",
            "gsensor_calibration",
            "udfp_calibration",
            "camera_pop_calibration",
            "lcm_color_temp_cali",
            "lcm_color_temp_cali_back",
            "light_sensor_cali_back",
            "infrared_calibration_back",
            "ring_light_cali",
            "tof_linear_cali",
            "tof_linear_20cm_cali",
            "tof_planarity_cali",
            "tof_planarity_20cm_cali",
            "tof_rgbd_cali",
            "sidekey_cali_right",
            "double_under_infrared_high_cali",
            "double_under_infrared_low_cali",
            "teles_cmera_cool_light_cali",
            "cct_cali",
            "laser_focus_offset_cali_VL53L3",
            "laser_focus_crosstalk_cali_VL53L3",
            "laser_focus_clock_cali_TMF8801",
            "laser_focus_crosstalk_cali_TMF8801",
            "sidekey_cali_right",
            "double_under_infrared_high_cali",
            "double_under_infrared_low_cali",
            "teles_cmera_cool_light_cali",
            "linear_motor_cali",
            "linear_motor_2_cali",
            "cam_r_tele_peri_fuse_cali",
            "cam_r_wide_tele_cali",
            "cam_r_main_wide_virt_cali",
            "cam_r_main_rtb_virt_cali",
            "rotary_camera_pop_cali",
            "rotary_camera_rotary_cali",
            "cam_f_main_wide_virt_cali",
            "cam_r_tele_toz_virt_cali",
            "cam_f_main_awb_write_3100k_cali",
            "cam_f_main_awb_write_5100k_cali",
            "cam_f_main_lcs_write_5100k_cali",
            "senor_barometer_cali"
    };

    /**
     * Calibration state per item, 0 by default, persisted to recoveryCaliResultFile. Being static,
     * it is built once per process and seen by every instance.
     */
    private static Map<String, Integer> mClibrateMap = null;
    /**
     * Dark flag per item, persisted to recoveryCaliDarkFile; isDark treats 1 as set.
     */
    private static Map<String, Integer> mDarkMap = null;
    /**
     * Listener list created on first registration and shared by all instances.
     */
    private static List<OnModifyListener> mChangeListener = null;
    /**
     * Builds each shared map only while it is still null, so later instances reuse the loaded
     * state; this constructor never sets mContext.
     */
    public CalibrateTestRecovery() {
        if (null == mClibrateMap) {
            LogUtil.d(TAG, "build CalibrateTestRecovery()");
            mClibrateMap = new HashMap<String, Integer>();
            for (String item : CALIBRATE_LIST) {
                mClibrateMap.put(item, 0);
            }
            File caliResultFile = new File(recoveryCaliResultFile);
            if(!caliResultFile.exists()) {
                initFile(mClibrateMap, caliResultFile.getParentFile(), caliResultFile);
            } else {
                parseFile(mClibrateMap, caliResultFile);
            }
        }


        if(null == mDarkMap) {
            LogUtil.d(TAG, "build mDarkMap");
            mDarkMap = new HashMap<String, Integer>();
            for(String item : CALIBRATE_LIST) {
                // Only this constructor pre-marks udfp_calibration as dark (1). A value in an
                // existing file still overrides it, because parseFile runs after seeding.
                if (item.equals("udfp_calibration")) {
                    mDarkMap.put(item,1);
                    continue;
                }
                mDarkMap.put(item, 0);
            }

            File caliDarkFile = new File(recoveryCaliDarkFile);
            if(!caliDarkFile.exists()) {
                initFile(mDarkMap, caliDarkFile.getParentFile(), caliDarkFile);
            } else {
                parseFile(mDarkMap, caliDarkFile);
            }
        }
    }

    /**
     * Loads the maps the same way as the no-argument constructor, minus the udfp_calibration
     * default. It always stores the context, even when the maps were already built, and
     * clearTestResult and clearDoubleCameraState read through that context.
     */
    public CalibrateTestRecovery(Context context) {
        if (null == mClibrateMap) {
            LogUtil.d(TAG, "build CalibrateTestRecovery(context)");
            mClibrateMap = new HashMap<String,Integer>();
            for (String item : CALIBRATE_LIST) {
                mClibrateMap.put(item, 0);
            }
            File caliResultFile = new File(recoveryCaliResultFile);
            if(!caliResultFile.exists()) {
                initFile(mClibrateMap, caliResultFile.getParentFile(), caliResultFile);
            } else {
                parseFile(mClibrateMap, caliResultFile);
            }
        }

        if(null == mDarkMap) {
            LogUtil.d(TAG, "build mDarkMap(context)");
            mDarkMap = new HashMap<String, Integer>();
            for(String item : CALIBRATE_LIST) {
                mDarkMap.put(item, 0);
            }
            File caliDarkFile = new File(recoveryCaliDarkFile);
            if(!caliDarkFile.exists()) {
                initFile(mDarkMap, caliDarkFile.getParentFile(), caliDarkFile);
            } else {
                parseFile(mDarkMap, caliDarkFile);
            }
        }

        mContext = context;
    }

    /**
     * Calibration is permitted when the after-sale flag is on, or else when persist.sys.cali.allow
     * reads exactly "1". A missing property falls back to "0" and returns false.
     */
    public boolean allow() {
        if (AppFeature.BBK_ENGINEER_AFTER_SALE_RUNNING) {
            LogUtil.d(TAG, "Always allow calibration aftersale");
            return true;
        }
        String allw = SystemProperties.get("persist.sys.cali.allow", "0");
        return "1".equals(allw);
    }

    public boolean isDark(String item) {
        // The containsKey check guards the unboxing of get, so an unknown item reports false
        // instead of throwing.
        return mDarkMap.containsKey(item) && 1 == mDarkMap.get(item);
    }

    /**
     * Accepts any key, including ones outside CALIBRATE_LIST. The whole map is rewritten to disk
     * before listeners hear of the change.
     */
    public void setValue(String key, int value) {
        mClibrateMap.put(key, value);
        File caliResultFile = new File(recoveryCaliResultFile);
        initFile(mClibrateMap, caliResultFile.getParentFile(), caliResultFile);
        notifyChange();
    }

    /**
     * Unknown keys read as 0, the same as a seeded item that was never changed.
     */
    public int getValue(String key) {
        if (mClibrateMap.containsKey(key)) {
            return mClibrateMap.get(key);
        } else {
            return 0;
        }
    }

    public boolean exist(String key) {
        return mClibrateMap.containsKey(key);
    }

    /**
     * Only entries at 2 go back to 0; every other value keeps its state. Example: {a=2, b=1}
     * becomes {a=0, b=1}.
     */
    public void reset() {
        for (String key : mClibrateMap.keySet()) {
            if (mClibrateMap.get(key) == 2) {
                mClibrateMap.put(key, 0);
            }
        }
        File caliResultFile = new File(recoveryCaliResultFile);
        initFile(mClibrateMap, caliResultFile.getParentFile(), caliResultFile);
        notifyChange();
    }

    /**
     * Creates the directory and file when needed, then overwrites the file with one "key value"
     * line per map entry in hash-map order, a format parseFile reads back. Returns false on any
     * exception; the callers shown ignore the result.
     */
    private boolean initFile(Map<String, Integer> localMap, File dir, File file) {
        FileOutputStream fos = null;
        try {
            if(!dir.exists()) {
                LogUtil.d(TAG, "create dir " + dir.getPath() + ":" + dir.mkdirs());
            }
            if(!file.exists()) {
                LogUtil.d(TAG, "create file " + file.getPath() + ":" + file.createNewFile());
            }

            String content = "";
            for(String key : localMap.keySet()) {
                content += key + " " + String.valueOf(localMap.get(key)) + "\n";
            }

            // Opening without append truncates the file, so a stale line from an earlier write
            // cannot remain.
            fos = new FileOutputStream(file);
            fos.write(content.getBytes("UTF-8"));

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            AppFeature.closeQuietly(fos);
        }
        return true;
    }

    /**
     * Overlays values from the file onto the map, which also adds any key that CALIBRATE_LIST does
     * not name.
     */
    private void parseFile(Map<String, Integer> localMap, File file) {
        FileReader reader = null;
        BufferedReader br = null;
        try {
            reader = new FileReader(file);
            br = new BufferedReader(reader);
            for (String line; (line = br.readLine()) != null; ) {
                // Lines of three characters or fewer are skipped. Other lines split on whitespace
                // into a name and an integer, so "gsensor_calibration 2" sets that key to 2.
                if (line.length() > 3) {
                    String[] item = line.split("\\s+");
                    localMap.put(item[0], Integer.valueOf(item[1].trim()));
                }
            }
        } catch (Exception e) {
            // A malformed line, such as one with no value or non-numeric text, ends the read here;
            // entries parsed before it stay in the map.
            e.printStackTrace();
        } finally {
            AppFeature.closeQuietly(br);
            AppFeature.closeQuietly(reader);
        }
    }

    /**
     * Handles text commands and answers "ok" or "error". An unrecognised message, a null message
     * or any exception, such as missing tokens, yields "error".
     */
    public String command(String msg) {
        try {
            // Exact matches are tested before the prefix matches below, because
            // "BKEGMCDK_clear_all" also starts with "BKEGMCDK_clear" and "BKEGMCDK_dark_all" with
            // "BKEGMCDK_dark".
            if("BKEGMCDK_clear_all".equals(msg)) {
                for (String item : CALIBRATE_LIST) {
                    mClibrateMap.put(item, 0);
                }
                File caliResultFile = new File(recoveryCaliResultFile);
                initFile(mClibrateMap, caliResultFile.getParentFile(), caliResultFile);
                // Reads preferences through mContext, so this branch completes only on instances
                // built with a Context.
                clearTestResult("all");

                for (String item : CALIBRATE_LIST) {
                    mDarkMap.put(item, 0);
                }
                File caliDarkFile = new File(recoveryCaliDarkFile);
                initFile(mDarkMap, caliDarkFile.getParentFile(), caliDarkFile);
                notifyChange();
                return "ok";
            } else if("BKEGMCDK_dark_all".equals(msg)) {
                // Does not reset the dark table: it reloads the stored flags over the current map,
                // or writes the map out when the file is missing.
                File caliDarkFile = new File(recoveryCaliDarkFile);
                if(!caliDarkFile.exists()) {
                    initFile(mDarkMap, caliDarkFile.getParentFile(), caliDarkFile);
                } else {
                    parseFile(mDarkMap, caliDarkFile);
                }
                notifyChange();
                return "ok";
            } else if(msg.startsWith("BKEGMCDK_clear")) {
                // Format "BKEGMCDK_clear <item> <value>". For example, "BKEGMCDK_clear
                // gsensor_calibration 0" stores 0, removes the gsensor test result and writes the
                // same 0 into the dark table. A value of 1 keeps the stored test result.
                String[] item = msg.split("\\s+");
                mClibrateMap.put(item[1].trim(), Integer.valueOf(item[2].trim()));
                if(Integer.valueOf(item[2].trim()) != 1) {
                    clearTestResult(item[1].trim());
                }
                File caliResultFile = new File(recoveryCaliResultFile);
                initFile(mClibrateMap, caliResultFile.getParentFile(), caliResultFile);

                mDarkMap.put(item[1].trim(), Integer.valueOf(item[2].trim()));
                File caliDarkFile = new File(recoveryCaliDarkFile);
                initFile(mDarkMap, caliDarkFile.getParentFile(), caliDarkFile);
                notifyChange();
                return "ok";
            } else if(msg.startsWith("BKEGMCDK_dark")) {
                // Format "BKEGMCDK_dark <item> <value>"; only the dark table and its file change.
                String[] item = msg.split("\\s+");
                mDarkMap.put(item[1].trim(), Integer.valueOf(item[2].trim()));
                File caliDarkFile = new File(recoveryCaliDarkFile);
                initFile(mDarkMap, caliDarkFile.getParentFile(), caliDarkFile);
                notifyChange();
                return "ok";
            } else if(msg.startsWith("BKEGMCDK_double_camera_clear")) {
                // Argument 0 clears b_double_camera and 1 clears f_double_camera. Any other
                // argument changes nothing but still notifies and returns "ok".
                String[] item = msg.split("\\s+");
                if("0".equals(item[1].trim())) {
                    clearDoubleCameraState("b_double_camera");
                } else if("1".equals(item[1].trim())){
                    clearDoubleCameraState("f_double_camera");
                }
                notifyChange();
                return "ok";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "error";
    }

    /**
     * Removes stored results from the TestResult preferences for one calibration item, or the four
     * general ones for "all". An unmatched item returns without applying anything.
     */
    private void clearTestResult(String item) {
        SharedPreferences testResultFile = mContext.getSharedPreferences("TestResult", Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = testResultFile.edit();
        if("all".equals(item)) {
            mEditor.remove("light_sensor");
            mEditor.remove("gsensor");
            mEditor.remove("infrared");
            mEditor.remove("gyroscope");
        } else if("light_sensor_cali".contains(item)) {
            mEditor.remove("light_sensor");
        } else if("gsensor_calibration".contains(item)) {
            mEditor.remove("gsensor");
        } else if("infrared_calibration".contains(item)) {
            mEditor.remove("infrared");
        } else if("gyroscope_calibration".equals(item)) {
            mEditor.remove("gyroscope");
        } else if("gyroscope_ois_calibration".equals(item)) {
            mEditor.remove("gyroscope2");
        } else if("dark_light_sensor_cali".equals(item)){
            mEditor.remove("dark_light_sensor");
        } else if("bright_light_sensor_cali".equals(item)) {
            mEditor.remove("bright_light_sensor");
        } else if("camera_pop_calibration".equals(item)) {
            mEditor.remove("camera_pop_calibration");
        } else if("sidekey_cali_right".equals(item)) {
            mEditor.remove("sidekey_test_right");
        } else {
            return;
        }
        mEditor.apply();
    }

    /**
     * Receives change notices; notifyChange always passes key "all" and mode 0.
     */
    public interface OnModifyListener {
        void modify(String key, int mode);
    }

    /**
     * Called only after the changed map has been written to disk.
     */
    private void notifyChange() {
        if(null != mChangeListener) {
            for (OnModifyListener lis : mChangeListener) {
                lis.modify("all", 0);
            }
        }
    }

    /**
     * Creates the list lazily and does not add a listener that is already present.
     */
    public void registerChangeListener(OnModifyListener lister) {
        if(null == mChangeListener) {
            mChangeListener = new ArrayList<OnModifyListener>();
        }
        if(!mChangeListener.contains(lister)) {
            mChangeListener.add(lister);
        }
    }

    public void unregisterChangeListener(OnModifyListener lister) {
        if(null == mChangeListener) {
            return;
        }
        if(mChangeListener.contains(lister)) {
            mChangeListener.remove(lister);
        }
    }

    /**
     * Stores 0 under the given camera key in TestResult and commits synchronously; does nothing
     * when the instance has no Context.
     */
    private void clearDoubleCameraState(String mCameraType) {
        if (mContext != null) {
            SharedPreferences doubleCameraResult = mContext.getSharedPreferences("TestResult", mContext.MODE_PRIVATE);
            SharedPreferences.Editor doubleCameraResultEditor = doubleCameraResult.edit();
            doubleCameraResultEditor.putInt(mCameraType, 0);
            doubleCameraResultEditor.commit();
        }
    }
}
