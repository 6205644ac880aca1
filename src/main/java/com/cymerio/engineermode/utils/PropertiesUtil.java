/*
 * Keeps named int, long, boolean and string values in a Java Properties file, one file per path
 * and name pair. Two pairs are fixed, under /cache/recovery and /data/vendor/engineermode, and a
 * third is chosen by the caller. Each getter builds a fresh instance and loads the file, creating
 * the directory and an empty file when they are absent. Every read reloads the whole file before
 * looking up the key, while every write or delete changes the in-memory copy and then rewrites the
 * whole file from it.
 */
package com.cymerio.engineermode.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class PropertiesUtil {
    
    private static final String TAG = "PropertiesUtil";
    public static final String LAST_PROPERTY_PATH = "/cache/recovery";
    public static final String LAST_PROPERTY_FILE = "last_test_info";

    public static final String DATA_PROPERTY_PATH = "/data/vendor/engineermode";
    public static final String DATA_PROPERTY_FILE = "engineermode_test_info";

    public static final String KEY_BSPTEST_VOLUME = "bsptest_volume";

    public static final String KEY_BTB_VIBRATE_TIME_X = "btb_vibrate_timeX";
    public static final String KEY_BTB_FALL_TIME_Z = "btb_fall_timeZ";
    public static final String KEY_BTB_VBR_FREQUENCY_Y1 = "btb_vibrate_frequency_Y1";
    public static final String KEY_BTB_FALL_INTERVAL_ERROR_Y1 = "btb_fall_interval_error_Y1";
    public static final String KEY_BTB_VBR_AMPLITUDE_Y2 = "btb_vibrate_amplitude_Y2";
    public static final String KEY_BTB_FALL_AGRAVITY_ERROR_Y2 = "btb_fall_agravity_error_Y2";
    public static final String KEY_BTB_VBR_DETECT_MIN_TIME_Y3 = "btb_vibrate_detect_min_time_Y3";

    /**
     * Status codes that match the values getBSPTestState returns.
     */
    public static final int NOT_TEST = -1;
    public static final int TEST_SUCCESS = 1;
    public static final int TEST_FAIL = 0;

    /**
     * Holds only the most recent instance; getInstance overwrites it on every call.
     */
    private static PropertiesUtil mPropUtil = null;

    private Properties mProp;
    private String mPath;
    private String mFile;

    private PropertiesUtil(String path, String file) {
        mPath = path;
        mFile = file;
    }

    public static PropertiesUtil getLastInstance() {
        return getInstance(LAST_PROPERTY_PATH, LAST_PROPERTY_FILE);
    }

    public static PropertiesUtil getDataInstance() {
        return getInstance(DATA_PROPERTY_PATH, DATA_PROPERTY_FILE);
    }

    public static PropertiesUtil getCommonInstance(String path, String file) {
        return getInstance(path, file);
    }

    /**
     * Returns a new instance on every call, even for the same path and file, so callers never
     * share in-memory state. If a failure comes before loading starts, mProp stays null: writes
     * then return at once, while reads still try to open the file.
     */
    private static synchronized PropertiesUtil getInstance(String path, String file) {
        mPropUtil = new PropertiesUtil(path, file);
        InputStream in = null;
        try {
            File mFilePath = new File(path);
            if (!mFilePath.exists()) {
                mFilePath.mkdirs();
            }
            File propertyFile = new File(mFilePath, file);
            if (!propertyFile.exists()) {
                propertyFile.createNewFile();
            }
            in = new FileInputStream(propertyFile);
            mPropUtil.mProp = new Properties();
            mPropUtil.mProp.load(in);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return mPropUtil;
    }

    /**
     * Rewrites the file from scratch with every key held in this instance's memory, so keys
     * another instance stored since this one last loaded are replaced. Failures are only logged.
     */
    private void commit(String file) {
        OutputStream out = null;
        try {
            File f = new File(file);
            out = new FileOutputStream(f);
            mProp.store(out, "");
            out.close();
        } catch (Exception e) {
            LogUtil.d(TAG, "commit Exception", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void clear(Properties prop) {
        if (prop != null) {
            prop.clear();
        }
    }

    /**
     * Clears the old map before reloading. If the file cannot be opened, mProp keeps the cleared,
     * now empty object (or stays null), so the lookup that follows returns the caller's default.
     */
    private void open(String file) {
        clear(mProp);
        InputStream in = null;
        try {
            File f = new File(file);
            in = new FileInputStream(f);
            mProp = new Properties();
            mProp.load(in);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The value is stored as decimal text. Writes are skipped silently when mProp is null.
     */
    public void writeInt(String name, int value) {
        LogUtil.d(TAG, String.format("writeInt:(%s, %s)", name, String
                .valueOf(value)));
        if (mProp == null) {
            return;
        }
        mProp.setProperty(name, "" + value);
        commit(mPath + "/" + mFile);
    }

    /**
     * Reloads the file, and when the key is absent parses the default's string form: readInt("x",
     * -1) on an empty file parses "-1" and returns -1. A stored value that is not a number makes
     * Integer.parseInt throw.
     */
    public int readInt(String name, int defaultValue) {
        open(mPath + "/" + mFile);
        if (mProp == null) {
            return defaultValue;
        }
        int result = Integer.parseInt(mProp.getProperty(name, ""
                + defaultValue));
        LogUtil.d(TAG, String
                .format("readInt:(%s, %s)", name, String.valueOf(result)));
        return result;
    }

    public void writeLong(String name, long value) {
        LogUtil.d(TAG, String.format("writeInt:(%s, %s)", name, String
                .valueOf(value)));
        if (mProp == null) {
            return;
        }
        mProp.setProperty(name, "" + value);
        commit(mPath + "/" + mFile);
    }

    /**
     * Works like readInt but uses Long.parseLong, so stored values outside the int range can be
     * read here.
     */
    public long readLong(String name, long defaultValue) {
        open(mPath + "/" + mFile);
        if (mProp == null) {
            return defaultValue;
        }
        long result = Long.parseLong(mProp.getProperty(name, ""
                + defaultValue));
        LogUtil.d(TAG, String
                .format("readInt:(%s, %s)", name, String.valueOf(result)));
        return result;
    }

    public void writeBoolean(String name, boolean value) {
        LogUtil.d(TAG, String.format("writeBoolean:(%s, %s)", name, String
                .valueOf(value)));
        if (mProp == null) {
            return;
        }
        mProp.setProperty(name, "" + value);
        commit(mPath + "/" + mFile);
    }

    /**
     * Boolean.parseBoolean returns true only for "true", ignoring case; any other stored text
     * reads as false, not as the default.
     */
    public boolean readBoolean(String name, boolean defaultValue) {
        open(mPath + "/" + mFile);
        if (mProp == null) {
            return defaultValue;
        }
        boolean result = Boolean.parseBoolean(mProp.getProperty(name, ""
                + defaultValue));
        LogUtil.d(TAG, String.format("readBoolean:(%s, %s)", name, String
                .valueOf(result)));
        return result;
    }

    /**
     * A null value makes setProperty throw, since Properties rejects null values.
     */
    public void writeString(String name, String value) {
        LogUtil.d(TAG, String.format("writeString:(%s, %s)", name, value));
        if (mProp == null) {
            return;
        }
        mProp.setProperty(name, value);
        commit(mPath + "/" + mFile);
    }

    public String readString(String name, String defaultValue) {
        open(mPath + "/" + mFile);
        if (mProp == null) {
            return defaultValue;
        }
        String value = mProp.getProperty(name, defaultValue);
        LogUtil.d(TAG, String.format("readString:(%s, %s)", name, value));
        return value;
    }

    /**
     * Does not reload first, so the rewrite uses whatever this instance last loaded or wrote.
     */
    public void deleteString(String name) {
        if (mProp == null) {
            return;
        }
        mProp.remove(name);
        commit(mPath + "/" + mFile);
    }
    
    // 0 is fail, 1 is success, -1 is not test
    public static int getBSPTestState() {
        int agingTestState = PropertiesUtil.getLastInstance().readInt("bsptest_aging_state", -1);
        int stressTestState = PropertiesUtil.getLastInstance().readInt("bsptest_stress_state", -1);
        LogUtil.i(TAG, ", agingTestState = " + agingTestState
                + ", stressTestState = " + stressTestState);
        // Both results missing gives -1. Otherwise a single failure decides the result, so aging 1
        // with stress 0 gives 0, while aging 1 with stress -1 gives 1. Each readInt goes through a
        // new instance that reloads /cache/recovery/last_test_info.
        if (agingTestState == -1 && stressTestState == -1) {
            return -1;
        } else if (agingTestState == 0 || stressTestState == 0) {
            return 0;
        }
        return 1;
    }
}
