/*
 * Holds QR-code test settings in static fields shared by every instance, and keeps a qrcode_enable
 * flag in a properties-style file under /cache/recovery. initParms first needs a non-empty
 * QrCodeParameters value from an XML config, taking the password from it. It then reads the file
 * line by line, strips double quotes, and hands each line to all eight abstract init hooks so a
 * subclass can parse the keys it knows into the static fields. createQrcodeView builds a floating
 * view from those fields. destoryQrcodeView tears the view down and restores defaults, while
 * closeQrcodeView only clears connection state and notifies the view. isOpen, Open and close read
 * or rewrite the flag through Properties and keep the file's other keys.
 */
package com.cymerio.engineermode.wifi.QrCode;

import android.content.Context;
import android.os.SystemProperties;

import com.cymerio.engineermode.utils.FeatureParser;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public abstract class QrCodeParameters {
    private static final String TAG = "QrCodeParameters";
    /**
     * Static, so all instances and subclasses share one set of values. restoreData resets every
     * field below except mQrCodeEnable, mQrCodeConnected and mQrcodeList to the initial values
     * declared here.
     */
    public static boolean mQrCodeEnable = false;
    public static boolean mQrCodeConnected = false;
    public static String mQrCodeSSID = "VIVO-TESTLINE";
    public static String mQrCodePassWord = "";
    public static String mQrCodeBSSID = null;
    public static String mQrCodeIp = "0.0.0.0";
    public static int mQrCodeWifiLevelMin = -80;
    public static int mQrCodeWifiLevelMax = 0;
    public static int mQrCodeWifiSignal = 0;
    public static int mQrCodeWifiChannel = 0;
    public static String mQrCodeWificapabilities = "none";
    public static int mQrCodeGsensorXMin = -400;
    public static int mQrCodeGsensorXMax = 400;
    public static int mQrCodeGsensorYMin = -400;
    public static int mQrCodeGsensorYMax = 400;
    public static int mQrCodeGsensorZMin = -2000;
    public static int mQrCodeGsensorZMax = 2000;
    /**
     * Milliseconds: the config gives seconds, which WatQrCodeParameters multiplies by 1000, so the
     * default 1200000 is 1200 s.
     */
    public static int mQrCodeGsensorTimeout = 1200000;
    /**
     * Height and offsets are in tenths of a millimetre because the parser multiplies millimetre
     * values by 10, so the default 180 is 18 mm.
     */
    public static int mQrCodeHeight = 180;
    public static int mQrCodeOffsetX = 0;
    public static int mQrCodeOffsetY = 0;
    public static int mQrCodeBacklightLevel = 50;
    /**
     * Created lazily and emptied by initParms before each parse, then filled with one item per
     * qrcode_view line. It stays null until initParms gets past the XML config check.
     */
    public static List<QrcodeItem> mQrcodeList = null;
    /**
     * Per instance, unlike the static fields: created by createQrcodeView and released and nulled
     * by destoryQrcodeView.
     */
    public QrCodeFloatingView mQrCodeFloatingView = null;

    protected final static String SOKCET_FILE = "/cache/recovery/last_at_socket";

    /**
     * Every hook receives every line of the file, so each must ignore lines without its key;
     * loadParameters returns null for those.
     */
    protected abstract void initState(String str);
    protected abstract void initSSID(String str);
    protected abstract void initBSSID(String str);
    protected abstract void initWifiLevel(String str);
    protected abstract void initGsensorXYZ(String str);
    protected abstract void initQrCodeHeight(String str);
    protected abstract void initQrCodeOffset(String str);
    protected abstract void initQrCodeView(String str);

    /**
     * Returns true only if some line starts with exactly qrcode_enable=1. A missing file, a read
     * error, or spaces around the '=' all give false. It reads the file only and leaves
     * mQrCodeEnable unchanged.
     */
    public static boolean isOpen() {
        BufferedReader mReader = null;
        File file;
        boolean enable_qrcode = false;
        try {
            file = new File(SOKCET_FILE);
            if (file.exists()) {
                mReader = new BufferedReader(new FileReader(file));
                String line = null;
                while ((line = mReader.readLine()) != null) {
                    if (line.startsWith("qrcode_enable=1")) {
                        enable_qrcode = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != mReader) {
                try {
                    mReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return enable_qrcode;
    }

    /**
     * Returns at once when mQrCodeEnable is already set. Otherwise it creates the file if absent,
     * loads the existing keys, sets qrcode_enable to 1 and stores them all back, so the file is
     * rewritten in Properties format with a comment header.
     */
    public static void Open() {
        if (mQrCodeEnable) {
            return;
        }
        FileInputStream mFileInput = null;
        OutputStream mOut = null;
        File file;
        try {
            file = new File(SOKCET_FILE);
            if (!file.exists()) {
                // Throws when the parent directory is missing; the catch then leaves mQrCodeEnable
                // false.
                file.createNewFile();
            }
            mFileInput = new FileInputStream(file);
            Properties mProp = new Properties();
            mProp.load(mFileInput);
            String qrcode_enable = "qrcode_enable";
            LogUtil.d(TAG, "set " + qrcode_enable + "=1");
            mProp.setProperty(qrcode_enable, "1");
            // The input must be fully loaded before this stream truncates the same file, otherwise
            // the existing keys would be lost.
            mOut = new FileOutputStream(file);
            mProp.store(mOut, "");
            // Set only after the store succeeded; any exception above skips it.
            mQrCodeEnable = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != mFileInput) {
                try {
                    mFileInput.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (null != mOut) {
                try {
                    mOut.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Unlike Open, it has no early return on the field and never creates the file. When the file
     * is absent nothing is written and mQrCodeEnable keeps its value.
     */
    public static void close() {
        FileInputStream mFileInput = null;
        OutputStream mOut = null;
        File file;
        try {
            file = new File(SOKCET_FILE);
            if (file.exists()) {
                mFileInput = new FileInputStream(file);
                Properties mProp = new Properties();
                mProp.load(mFileInput);
                String qrcode_enable = "qrcode_enable";
                LogUtil.d(TAG, "set " + qrcode_enable + "=0");
                mProp.setProperty(qrcode_enable, "0");
                mOut = new FileOutputStream(file);
                mProp.store(mOut, "");
                mQrCodeEnable = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both closes share one try, so an exception while closing the input skips closing the
            // output.
            try {
                if (null != mFileInput) {
                    mFileInput.close();
                }
                if (null != mOut) {
                    mOut.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the text after the prefix, matched literally by startsWith rather than as a regular
     * expression. For example ("qrcode_size=50,18", "qrcode_size=") gives "50,18". It returns null
     * for a null line or a line without the prefix, and an empty string when the line is exactly
     * the prefix.
     */
    protected String loadParameters(String str,String regex) {
        String value = null;
        LogUtil.d(TAG, "str:" + str + "regex:" + regex);
        if (str == null) {
            return null;
        }
        if (!str.startsWith(regex)) {
            return null;
        }
        try {
            value = str.substring(regex.length());
            LogUtil.d(TAG, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Builds the view only once. Later calls, or a null context, return the current view (possibly
     * null) without touching any state. On creation it clears connection, channel and capabilities
     * and tells the view whether a BSSID is set. When a BSSID is set, it also sets a system
     * property to 1 unless the property already reads 1.
     */
    public QrCodeFloatingView createQrcodeView(Context context) {
        if (mQrCodeFloatingView == null && context != null) {
            mQrCodeConnected = false;
            mQrCodeWifiChannel = 0;
            mQrCodeWificapabilities = "none";
            mQrCodeFloatingView = new QrCodeFloatingView(context);
            mQrCodeFloatingView.init(mQrCodeBSSID != null);
            if (mQrCodeBSSID != null) {
                String p_value = SystemProperties.get("vendor.vivo.factory.bssid", "null");
                if (!"1".equals(p_value)) {
                    SystemProperties.set("vendor.vivo.factory.bssid", "1");
                }
            }
            return mQrCodeFloatingView;
        }
        return mQrCodeFloatingView;
    }

    /**
     * Does nothing when no view exists, so defaults are restored only together with releasing a
     * view.
     */
    public void destoryQrcodeView() {
        if (this.mQrCodeFloatingView != null) {
            mQrCodeFloatingView.deInit();
            this.mQrCodeFloatingView = null;
            restoreData();
        }
    }

    private void restoreData() {
        mQrCodeSSID = "VIVO-TESTLINE";
        mQrCodePassWord = "";
        mQrCodeBSSID = null;
        mQrCodeIp = "0.0.0.0";
        mQrCodeWifiLevelMin = -80;
        mQrCodeWifiLevelMax = 0;
        mQrCodeWifiSignal = 0;
        mQrCodeWifiChannel = 0;
        mQrCodeWificapabilities = "none";
        mQrCodeGsensorXMin = -400;
        mQrCodeGsensorXMax = 400;
        mQrCodeGsensorYMin = -400;
        mQrCodeGsensorYMax = 400;
        mQrCodeGsensorZMin = -2000;
        mQrCodeGsensorZMax = 2000;
        mQrCodeGsensorTimeout = 1200000;
        mQrCodeHeight = 180;
        mQrCodeOffsetX = 0;
        mQrCodeOffsetY = 0;
        mQrCodeBacklightLevel = 50;
    }

    /**
     * Clears the connection state and BSSID but keeps the view and all other parameters, then
     * passes message 1002 with "1" to the view.
     */
    public void closeQrcodeView() {
        mQrCodeConnected = false;
        mQrCodeBSSID = null;
        mQrCodeWifiChannel = 0;
        mQrCodeWificapabilities = "none";
        if (this.mQrCodeFloatingView != null) {
            this.mQrCodeFloatingView.handleMessage(1002, "1");
        }
    }

    /**
     * Logs the Wi-Fi level range, the G-sensor ranges, and the height, backlight and offsets, only
     * while mQrCodeEnable is set.
     */
    protected void dupmparameters() {
        if (!mQrCodeEnable) {
            return;
        }
        LogUtil.d(TAG, "WIFI:[" + mQrCodeWifiLevelMin + "," + mQrCodeWifiLevelMax + "]");
        LogUtil.d(TAG, "Gsensor[" + mQrCodeGsensorXMin + "," + mQrCodeGsensorXMax + "][" + mQrCodeGsensorYMin + "," + mQrCodeGsensorYMax + "][" + mQrCodeGsensorZMin + "," + mQrCodeGsensorZMax + "]");
        LogUtil.d(TAG, "QrCode:" + mQrCodeHeight + "," + mQrCodeBacklightLevel + "[" + mQrCodeOffsetX + "," + mQrCodeOffsetY + "]");
    }

    /**
     * Returns early, leaving all fields unchanged and skipping dupmparameters, when the XML value
     * is null or empty. Otherwise it takes the password from the mQrCodePassWord tag, which a
     * later qrcode_ssid line overrides. Any exception ends the parse with the fields set so far,
     * and dupmparameters then still runs.
     */
    public void initParms() {
        BufferedReader mReader = null;
        try {
            String all_config = FeatureParser.getValueFromXml("/etc/engineer_mode_config.xml", "QrCodeParameters");
            if (SystemUtil.is_factory_mode_func()) {
                LogUtil.d(TAG, "WatQrCodeParameters config = " + all_config);
            }
            if (all_config == null || all_config.equals("")) {
                return;
            } else {
                String[] str = FeatureParser.getTagValue(all_config, "mQrCodePassWord");
                mQrCodePassWord = str[0];
                if(mQrcodeList == null) {
                    mQrcodeList = new ArrayList<>();
                }
                mQrcodeList.clear();
                File file = new File(SOKCET_FILE);
                // A missing file throws here, after the list has already been emptied.
                mReader = new BufferedReader(new FileReader(file));
                String line = null;
                while ((line = mReader.readLine()) != null) {
                    // Quotes are removed first, so qrcode_ssid="Lab","pw" becomes
                    // qrcode_ssid=Lab,pw before parsing.
                    line = line.replace("\"", "");
                    initState(line);
                    initSSID(line);
                    initBSSID(line);
                    initWifiLevel(line);
                    initGsensorXYZ(line);
                    initQrCodeHeight(line);
                    initQrCodeOffset(line);
                    initQrCodeView(line);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != mReader) {
                try {
                    mReader.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        dupmparameters();
    }

    /**
     * Maps a frequency in MHz, with both ranges exclusive. For example, 2412 gives 2.4G and 5180
     * gives 5G, while 2400, 4900 and 5900 give unknow.
     */
    public static String getGHzWifi(int frequency) {
        if (frequency > 2400 && frequency < 2500) {
            return "2.4G";
        }
        if (frequency <= 4900 || frequency >= 5900) {
            return "unknow";
        }
        return "5G";
    }

    /**
     * Non-static inner class, so each instance needs an enclosing QrCodeParameters. It holds one
     * extra QR code's height and offsets in tenths of a millimetre, parsed from a qrcode_view
     * line.
     */
    public class QrcodeItem {
        public int mHeight = 0;
        public int mOffsetX = 0;
        public int mOffsetY = 0;

        /**
         * Takes height first, although qrcode_view lines list the two offsets before the height.
         */
        public QrcodeItem(int Height, int OffsetX, int OffsetY) {
            this.mHeight = Height;
            this.mOffsetX = OffsetX;
            this.mOffsetY = OffsetY;
        }
    }
}
