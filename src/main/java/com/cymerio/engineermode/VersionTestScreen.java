/*
 * Shows an Activity listing device build, radio, identity, security and storage details as rows,
 * one CommonItem per detail, in a ListView backed by mItems. onCreate builds every row, picks
 * mSolution from AppFeature.getSolution(), drops rows that do not apply, then fills the quick
 * values on the main thread through getVersions(). BackgroundThread then gathers the slower
 * values, most of them AppFeature.sendMessage replies, and hands each one to updateSummaryItem.
 * That method posts it to mUpdateHandle, which sets the row summary and refreshes the adapter.
 * Rows removed from the background thread go through removeItem.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.icu.text.SimpleDateFormat;
import android.media.MediaDrm;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.cymerio.engineermode.utils.AppVersion;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.StorageManagerHandler;
import com.cymerio.engineermode.utils.SystemUtil;
import com.vivo.phonelock.VivoPhoneLockManager;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;
import java.util.UUID;

public class VersionTestScreen extends Activity {

    private final String TAG = "VersionTestScreen";

    /**
     * These values index SECURE_BOOT_PATH and HARDWARE_ADC_FILE, so each of those arrays needs an
     * entry at 0, 1 and 2. onCreate assigns the matching literals 0, 1 and 2 to mSolution rather
     * than these names.
     */
    private static final int SOLUTION_QCOM = 0;
    private static final int SOLUTION_MTK = 1;
    private static final int SOLUTION_SAMSUNG = 2;
    
    /**
     * Each code is a msg.what value that mUpdateHandle's switch maps to one row. The codes must
     * stay distinct, and a code with no case falls to default and is dropped.
     */
    private final int MSG_UPDATE_APP = 0;
    private final int MSG_UPDATE_PCB_ID = 1;
    private final int MSG_UPDATE_SECUREBOOT = 2;
    private final int MSG_UPDATE_AntiRollbackVersion = 3;
    private final int MSG_UPDATE_EMMC_LEFT = 4;
    private final int MSG_UPDATE_FLASH_FW = 5;
    private final int MSG_UPDATE_ADC = 6;
    private final int MSG_UPDATE_SecurityLevel = 7;
    private final int MSG_UPDATE_IMEI = 8;
    private final int MSG_UPDATE_IMEI1 = 9;
    private final int MSG_UPDATE_IMEI2 = 10;
    private final int MSG_UPDATE_MEID = 11;
    private final int MSG_UPDATE_StorageVendor = 12;
    
    /**
     * Whether UFS_ID_PATH exists chooses between the UFS and eMMC branches of getEmmcLeftTime. The
     * vendor paths are tried UFS first in getStorageVendor.
     */
    public static final String EMMC_ID_PATH = "/sys/block/mmcblk0/device/cid";
    public static final String EMMC_VENDOR_PATH = "/sys/block/mmcblk0/device/name";
    public static final String UFS_ID_PATH = "sys/ufs/ufsid";
    public static final String UFS_VENDOR_PATH = "sys/block/sda/device/vendor";

    /**
     * getEmmcLeftTime reads both eMMC estimates and keeps only the last two characters of each
     * reply as a hex byte.
     */
    private final String EMMC_LEFT_TIME_A = "/sys/class/block/mmcblk0/device/dev_left_time_a";
    private final String EMMC_LEFT_TIME_B = "/sys/class/block/mmcblk0/device/dev_left_time_b";

    /**
     * When UFS_LEFT_TIME_A exists, this pair is read. Otherwise getEmmcLeftTime falls back to the
     * _NEW pair below, without checking that it exists.
     */
    private final String UFS_LEFT_TIME_A = "/sys/ufs/DeviceLifeTimeEstA";
    private final String UFS_LEFT_TIME_B = "/sys/ufs/DeviceLifeTimeEstB";

    private final String UFS_LEFT_TIME_A_NEW = "/sys/ufs/life_time_a";
    private final String UFS_LEFT_TIME_B_NEW = "/sys/ufs/life_time_b";

    /**
     * getFlashFirmwareVersion reads the UFS path when it is found, and the eMMC path in every
     * other case.
     */
    private final String UFS_FIRMWARE_VERSION_PATH = "/sys/block/sda/device/rev";
    private final String EMMC_FIRMWARE_VERSION_PATH = "/sys/block/mmcblk0/device/firmware_version";

    private final String QCOM_CPU_VERSION_INFO_PATH = "/sys/devices/soc0/soc_id";
    private final String QCOM_CPU_REVISION_PATH = "/sys/devices/soc0/revision";

    /**
     * BackgroundThread reads the entry at mSolution. For SOLUTION_SAMSUNG the reply is then
     * replaced inside getSecureBootState by the ro.boot.secureboot_enable property.
     */
    private final String SECURE_BOOT_PATH[] = {
            "/proc/sec_enable", "/proc/sec_en", "/proc/sec_enable"
    };

    private final String TOUCHPANELDEVICES = "/sys/touchscreen/touchpanel_devices";

    private static final String COMERCIAL = "commercial";

    /**
     * The entry at mSolution is checked in onCreate, which removes the ADC row when that file is
     * absent, and read by getHardwareADC in the background.
     */
    private final String[] HARDWARE_ADC_FILE = {
            "/sys/devs_list/mpps_value", "/sys/devs_list/board_version",
            "/sys/devs_list/board_version"
    };

    private final String VIRTUAL_KEY_PATH = "/sys/touchscreen/virtual_key/key_devices";
    private final String VIRTUAL_KEY_FIRMWARE_VERSION = "/sys/touchscreen/virtual_key/key_firmware_version";
    private final String MODEL_VERSION_PATH = "/sys/devs_list/model_version";
    private final String TOUCHSCREEN_FIRMWARE_PATH = "/sys/touchscreen/firmware_version";
    private final String TOUCHSCREEN_FIRMWARE_MODULE_ID = "/sys/touchscreen/firmware_module_id";
    private final String LCM_ID_PATH = "/sys/lcm/lcm_id";
    // used for mediadrm
    private final long MOST_SIG_BITS  = 0xEDEF8BA979D64ACEL;
    private final long LEAST_SIG_BITS = 0xA3C827DCD51D21EDL;

    //0: qcom, 1: mtk, 2: samsung
    private int mSolution = SOLUTION_QCOM;
    /**
     * Assigned at the end of onCreate just before BackgroundThread starts. Thread.start makes the
     * assignment visible to that thread, which uses it for getString.
     */
    private Context mContext = null;
    
    /**
     * Set in getIqooSoftwareVersion before getCustomType and getCustomShortName invoke their
     * reflected methods on it. Those two methods must not run before it is set.
     */
    private static DevicePolicyManager mDevicePolicyManager;

    /**
     * Backs the adapter. Its order is the row order built in initTestItems, and rows are removed
     * by object identity.
     */
    ArrayList<CommonItem> mItems = new ArrayList<CommonItem>();

    /**
     * Static, so the values outlive a single activity instance. Both stay -1 until getQcnVersion
     * parses the modem_version file.
     */
    private static int mQcnVersion = -1;
    private static int mQcnVersionModified = -1;
    private static String mQcnString = "";

    VersionTestScreenAdapter mAdapter;
    ListView listView;

    private CommonItem qualcommSoftwareCommonItem;
    private CommonItem buildTimeCommonItem;
    private CommonItem iqooSoftwareCommonItem;
    private CommonItem cotaSoftwarVersioneCommonItem;
    private CommonItem getBarcodeCommonItem;
    private CommonItem mSNCommonItem;
    private CommonItem lcmIdCommonItem;
    private CommonItem touchScreenIdCommonItem;
    private CommonItem touchPanelFirmwareVersionCommonItem;
    private CommonItem flashFirmwareCommonItem;
    private CommonItem emmcLeftTimeCommonItem;
    private CommonItem storageVendorCommonItem;
    private CommonItem hardwareADCCommonItem;
    private CommonItem versionInfoCommonItem;
    private CommonItem qualcommqQcnCommonItem;
    private CommonItem qualcommqOperatorVersionCommonItem;
    /**
     * Reassigned for every spacer in initTestItems, so this field keeps only the last spacer. The
     * earlier spacers are reachable only through mItems.
     */
    private CommonItem spaceCommonItem;
    private CommonItem secureBootCommonItem;
    private CommonItem widevineSecurityLevel;
    private CommonItem antiRollbackVersionCommonItem;
    private CommonItem appVersionCommonItem;
    private CommonItem radioTypeCommonItem;
    private CommonItem custTypeCommonItem;
    private CommonItem vgcVersionCommonItem;
    private CommonItem tfDataCommonItem;
    private CommonItem touchPanelDevicesCommonItem;
    private CommonItem virtualKeyCommonItem;
    private CommonItem productReleaseNameCommonItem;
    private CommonItem productMarketNameCommonItem;
    private CommonItem imei1CommonItem;
    private CommonItem imei2CommonItem;
    private CommonItem meidCommonItem;
    private CommonItem imeiCommonItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks the window to turn the screen on when this activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON); 
        setContentView(R.layout.version_test_screen_layout);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        mAdapter = new VersionTestScreenAdapter(this, mItems);
        listView = (ListView) findViewById(R.id.version_test_screen_listview);
        listView.setAdapter(mAdapter);
        // Must run before the solution branch and getVersions, since both call methods on the item
        // fields that this creates.
        initTestItems();
        // The solution label only renames the baseband row, while the QCOM default keeps its
        // original label. mSolution must be settled here before getVersions and the ADC check
        // index by it.
        if ("SAMSUNG".equals(AppFeature.getSolution())) {
            mSolution = 2;
            qualcommSoftwareCommonItem.setItemShowName(R.string.version_samsung_software);
        } else if ("MTK".equals(AppFeature.getSolution())) {
            mSolution = 1;
            qualcommSoftwareCommonItem.setItemShowName(R.string.version_mtk_software);
        } else {
            mSolution = 0;
        }
        // The QCN row is kept only on SOLUTION_QCOM, the only solution where getQcnVersion fills
        // it.
        if (mSolution != SOLUTION_QCOM) {
            mItems.remove(qualcommqQcnCommonItem);
        }
        if (AppFeature.getProductModel().endsWith("_EX")) {
            mItems.remove(radioTypeCommonItem);
            mItems.remove(productMarketNameCommonItem);
        }

        // HARDWARE_ADC_FILE[mSolution] relies on mSolution being 0, 1 or 2.
        if (!AppFeature.isFileExist(HARDWARE_ADC_FILE[mSolution])) {
            mItems.remove(hardwareADCCommonItem);
        }
        // Every getter called here either sets a row summary or removes its row. A single
        // notifyDataSetChanged afterwards redraws the list once.
        getVersions();
        mAdapter.notifyDataSetChanged();
        // mContext is set before the thread starts, because BackgroundThread reads it when it
        // resolves the unknown security-level label.
        mContext = this;
        new BackgroundThread().start();
    }

    /**
     * An empty or null serial number removes the row instead of showing a blank summary.
     */
    private void getSnCode() {
        String snCode = AppFeature.getSNCode();
        if (!TextUtils.isEmpty(snCode)) {
            mSNCommonItem.setSummary(snCode);
        } else {
            mItems.remove(mSNCommonItem);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        KeyguardManager mKeyguardManager = (KeyguardManager)
                getSystemService(Context.KEYGUARD_SERVICE);
        // Finishes the activity only when it stops while the keyguard is locked. A stop while
        // unlocked keeps the activity on the back stack.
        if (mKeyguardManager != null && mKeyguardManager.isKeyguardLocked()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs on the main thread from onCreate. getIqooSoftwareVersion sets mDevicePolicyManager for
     * its own reflective calls, and getQcnVersion depends on mSolution already being set.
     */
    private void getVersions() {
        getTfDataVersion();
        getProductReleaseName();
        getProductMarketName();
        getIqooSoftwareVersion();
        getCOtaSoftwareVersion();
        getBuildTime();
        getQualcommSoftwareVersion();
        getLcmId();
        getTouchScreenId();
        getTouchPanelFirmwareVersion();
        getRadioType();
        getCustType();
        getTouchPanelDevices();
        getQcnVersion();
        getCpuVersionInfo();
        getOperatorVersion();
        getVirtualKeyVersion();
        getSnCode();
        getAntiRollbackVersion();
    }

    /**
     * Sizes the buffer from available() and fills it with one read, then decodes it as UTF-8. Any
     * exception is printed and the method returns "", never null.
     */
    public String readFileSdcard(String fileName) {
        String res = "";
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(fileName);
            int length = fin.available();
            byte[] buffer = new byte[length];
            fin.read(buffer);
            res = new String(buffer, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            AppFeature.closeQuietly(fin);
        }
        return res;
    }

    /**
     * Reflectively builds the class named in the string and calls its getString(key, default). A
     * failure at any step is printed and leaves imeiSv null.
     */
    private void getOperatorVersion() {
        String imeiSv = null;
        try {
            Class<?> clz = Class.forName("com.vivo.framework.vgc.VivoVgcManager");
            Constructor<?> constructor = clz.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object obj = constructor.newInstance();
            Method method = clz.getMethod("getString", String.class, String.class);
            imeiSv = (String) method.invoke(obj, "build_config_imei_sv", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null or empty result from reflection falls back to the property, which defaults to
        // "0".
        if (TextUtils.isEmpty(imeiSv)) {
            imeiSv = SystemProperties.get("persist.operator.sv.number", "0");
        }
        qualcommqOperatorVersionCommonItem.setSummary(imeiSv);
    }

    /**
     * Does nothing unless mSolution is SOLUTION_QCOM, so the QCN row, which onCreate removed on
     * other solutions, is never touched there.
     */
    private void getQcnVersion() {
        if (mSolution == SOLUTION_QCOM) {
            String SDPATH = Environment.getExternalStorageDirectory() + "/";
            String modem_version_path = "cache/modem_version";
            String temp_version_all = readFileSdcard(SDPATH + modem_version_path);
            // readFileSdcard returns "" for a missing or unreadable file, so this branch also
            // covers the absent-file case. A missing ",,," or a non-numeric field throws inside
            // the try and shows the fail string instead.
            if (temp_version_all != null && !temp_version_all.equals("")) {
              try {
                int firstSep = temp_version_all.indexOf(",,,");
                int secondSep = temp_version_all.indexOf(",,,", firstSep + 1);
                int thirdSep = temp_version_all.indexOf(",,,", secondSep + 1);
                int fourthSep = temp_version_all.indexOf(",,,", thirdSep + 1);
                int fifthSep = temp_version_all.indexOf(",,,", fourthSep + 1);
                LogUtil.d(TAG, "getQcnVersion   temp1=" + firstSep + "temp2=" + secondSep + "temp3=" +
                      thirdSep + "temp4=" + fourthSep + "temp5=" + fifthSep);
                // The first field sits between the first and second ",,," and the second field
                // between the second and third. For "a,,,12,,,7,,,x" the indices are firstSep=1,
                // secondSep=6 and thirdSep=10. That gives version 12 and modified 7. fourthSep and
                // fifthSep are only logged.
                mQcnVersion = Integer.parseInt(temp_version_all.substring(firstSep + 3, secondSep));
                mQcnVersionModified = Integer.parseInt(temp_version_all.substring(secondSep + 3, thirdSep));
                LogUtil.d(TAG, "getQcnVersion   mQcnVersion=" +
                      mQcnVersion + "mQcnVersionModified=" + mQcnVersionModified);

                // With version 12 and modified 7 the summary reads "12, " followed by the
                // original_qcn_version label and then 7.
                mQcnString = mQcnVersion + ", " + getString(R.string.original_qcn_version) +
                      mQcnVersionModified;
                qualcommqQcnCommonItem.setSummary(mQcnString);
              } catch (Exception e) {
                e.printStackTrace();
                LogUtil.d(TAG, "getQcnVersion file analysis fail");
                qualcommqQcnCommonItem.setSummary(getString(R.string.version_qualcomm_qcn_fail));
              }
                LogUtil.d(TAG, "getQcnVersion==mQcnVersion:" + mQcnVersion);
            } else {
                LogUtil.d(TAG, "getQcnVersion temp_version_all ==null");
                qualcommqQcnCommonItem.setSummary(getString(R.string.version_qualcomm_qcn_fail));
            }
        }
    }

    /**
     * Shows sdcard_unmount and stops when external storage is not mounted. Otherwise it reads
     * .sdcard_version from the internal storage directory.
     */
    private void getTfDataVersion() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            tfDataCommonItem.setSummary(getString(R.string.sdcard_unmount));
            return;
        }

        String version = getString(R.string.miss_version_file);
        try {
            File file = new File(StorageManagerHandler.getInternalStorageDirectory(this), ".sdcard_version");
            FileInputStream fis = new FileInputStream(file);
            Scanner scn = new Scanner(fis);
            // Stops at the first line containing the product model. Otherwise version ends as the
            // last line read. With lines "PD1 v1" and "PD2 v2" and model "PD2", the result is "PD2
            // v2". With model "PD9" the last line "PD2 v2" is still shown. An empty file keeps the
            // miss_version_file text.
            while (scn.hasNext()) {
                version = scn.nextLine();
                LogUtil.d(TAG, "version: " + version);
                if (version.contains(AppFeature.getProductModel())) {
                    break;
                }
            }
            scn.close();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        tfDataCommonItem.setSummary(version);
    }

    /**
     * Reads ro.product.model. For models PD1730C and PD1730D it takes ro.vivo.product.net.model
     * instead.
     */
    private void getProductReleaseName() {
        String productReleaseName = SystemProperties.get("ro.product.model");
        if ("PD1730C".equals(AppFeature.getProductModel()) ||
                "PD1730D".equals(AppFeature.getProductModel())) {
            productReleaseName = SystemProperties.get("ro.vivo.product.net.model");
        }

        // Either the show-device property being "true" or ro.device.demo being "1" appends "
        // (SHOW)", for example "PD1 (SHOW)".
        if("true".equals(SystemProperties.get("persist.sys.vivo.show.device", "false"))
        || "1".equals(SystemProperties.get("ro.device.demo", ""))) {
            productReleaseName = productReleaseName + " (SHOW)";
        }
        productReleaseNameCommonItem.setSummary(productReleaseName);
    }

    /**
     * An empty or unset market name falls back to ro.product.model.
     */
    private void getProductMarketName() {
        String marketName = SystemProperties.get("ro.vivo.market.name", "");
        if ("".equals(marketName)) {
            marketName = SystemProperties.get("ro.product.model" );
        }
        productMarketNameCommonItem.setSummary(marketName);
    }

    /**
     * Stores the device policy service in the static field first, because getCustomType and
     * getCustomShortName invoke their reflected methods on it.
     */
    private void getIqooSoftwareVersion() {
        String iqooSoftwareVersion = AppVersion.getIqooSoftwareVersion();
        mDevicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

        String gnCustom = SystemProperties.get("ro.build.gn.custom", "null");
        String gnSupport = SystemProperties.get("ro.build.gn.support", "null");
        // Only when both gn properties are unset, shown by the "null" default, and the custom type
        // is above 1, the short name is inserted at the first underscore. "PD1_A_1.0" with short
        // name "X" becomes "PD1-X_A_1.0". getCustomType returns -1000 on failure, so the version
        // is then left unchanged.
        if ("null".equals(gnCustom) && "null".equals(gnSupport) && getCustomType() > 1) {
            String mCustomShortName = getCustomShortName();
            iqooSoftwareVersion = iqooSoftwareVersion.replaceFirst("_", "-" + mCustomShortName + "_");
        }
        iqooSoftwareCommonItem.setSummary(iqooSoftwareVersion);
    }

    /**
     * Looks up getCustomType reflectively on DevicePolicyManager. Any failure, including a missing
     * method, is printed and returns -1000.
     */
    private int getCustomType() {
        int mType = -1000;
        try {
            Class<?> classType = Class.forName("android.app.admin.DevicePolicyManager");
            Method getMethod = classType.getDeclaredMethod("getCustomType", new Class[] {});
            mType = (Integer) getMethod.invoke(mDevicePolicyManager, new Object[] {});
            LogUtil.d(TAG, "getCustomType: " + mType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mType;
    }

    /**
     * Same reflective pattern as getCustomType. A failure returns "", which would still insert "-"
     * followed by an underscore into the version string.
     */
    private String getCustomShortName() {
        String customShortName = "";
        try {
            Class<?> classType = Class.forName("android.app.admin.DevicePolicyManager");
            Method getMethod = classType.getDeclaredMethod("getCustomShortName", new Class[] {});
            customShortName = (String) getMethod.invoke(mDevicePolicyManager, new Object[] {});
            LogUtil.d(TAG, "getCustomShortName: " + customShortName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return customShortName;
    }

    /**
     * The row is removed when ro.vgc.config.custverdisplay is "false" or unset, and shown for any
     * other value.
     */
    private void getCOtaSoftwareVersion() {
        String isVersionDisplay = SystemProperties.get("ro.vgc.config.custverdisplay", "false");
        if (!"false".equals(isVersionDisplay)) {
            String DisplayVersion = "";
            String vgcVersion = SystemProperties.get("ro.vgc.product.version", " ");
            // A single space is the "unset" default. The vgc version wins, and the cota version is
            // read only when vgc is unset. When both are unset the summary ends up "".
            if (!" ".equals(vgcVersion)) {
                DisplayVersion  = DisplayVersion + vgcVersion + "\n";
            } else {
                String cotaVersion = SystemProperties.get("ro.cota.product.version", " ");
                if (!" ".equals(cotaVersion)) {
                    DisplayVersion  = DisplayVersion + cotaVersion + "\n";
                }
            }
            if ("".equals(vgcVersion)) {
                LogUtil.d(TAG, "getCOtaSoftwareVersion: No customized version to display");
            }
            // trim() removes the trailing "\n" added after the chosen version.
            cotaSoftwarVersioneCommonItem.setSummary(DisplayVersion.trim());
        } else {
            mItems.remove(cotaSoftwarVersioneCommonItem);
        }
    }

    /**
     * Outside region "ID" the raw ro.build.date string is shown. In region ID, ro.build.date.utc
     * is formatted by formatDate and " WIB" is appended.
     */
    private void getBuildTime() {
        String formatTime;
        if(!SystemUtil.getSystemProperty("ro.product.country.region", "N").equals("ID")){
            formatTime = SystemUtil.getSystemProperty("ro.build.date", "N");
        } else {
            String buildTime = SystemUtil.getSystemProperty("ro.build.date.utc", "N");
            formatTime = formatDate(buildTime) + " WIB";
        }

        buildTimeCommonItem.setSummary(formatTime);
    }
    /**
     * Parses the argument as epoch seconds, subtracts 3600, and formats the result in the
     * formatter's default time zone. "3600" becomes the Date at 0 ms. A non-numeric value such as
     * the default "N" is printed and returned unchanged, giving "N WIB".
     */
    private String formatDate(String date) {
      SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d yyyy HH:mm:ss");
      try {
        return dateFormat.format(new Date((Long.parseLong(date) - 3600) * 1000));
      } catch (Exception e) {
        e.printStackTrace();
      }
      return date;
    }

    /**
     * Keeps the part of gsm.version.baseband before its first comma, so "A,B" becomes "A". A
     * non-empty cdma.version.baseband is then appended on a second line.
     */
    private void getQualcommSoftwareVersion() {
        String QualcommSoftwareVersion = SystemProperties.get("gsm.version.baseband");
        if (QualcommSoftwareVersion != null && QualcommSoftwareVersion.contains(",")) {
            QualcommSoftwareVersion = QualcommSoftwareVersion.split(",")[0];
        }
        String cdmaVersion = SystemProperties.get("cdma.version.baseband");
        if (null != cdmaVersion && !cdmaVersion.isEmpty()) {
            QualcommSoftwareVersion = QualcommSoftwareVersion + "\n" + cdmaVersion;
        }
        qualcommSoftwareCommonItem.setSummary(QualcommSoftwareVersion);
    }

    /**
     * Created when the activity is constructed, so it is bound to the main looper. Every summary
     * change and adapter refresh posted from BackgroundThread runs there, in the order it was
     * sent.
     */
    private Handler mUpdateHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "handleMessage: " + msg.what);
            if (msg.obj == null) {
                LogUtil.d(TAG, "msg.obj is null");
                return;
            }
            // updateSummaryItem turns a null value into "null", so the obj null check above only
            // catches messages sent some other way.
            String text = msg.obj.toString();
            switch (msg.what) {
                case MSG_UPDATE_APP:
                    appVersionCommonItem.setSummary(text);
                    mAdapter.notifyDataSetChanged();
                    break;
                case MSG_UPDATE_PCB_ID:
                    getBarcodeCommonItem.setSummary(text);
                    mAdapter.notifyDataSetChanged();
                    break;
                // Unlike the other cases, this one derives the summary in getSecureBootState,
                // whose getDpLevel call also runs on this thread.
                case MSG_UPDATE_SECUREBOOT:
                    getSecureBootState(text);
                    mAdapter.notifyDataSetChanged();
                    break;
                case MSG_UPDATE_AntiRollbackVersion:
                    antiRollbackVersionCommonItem.setSummary(text);
                    mAdapter.notifyDataSetChanged();
                    break;
                case MSG_UPDATE_EMMC_LEFT:
                    emmcLeftTimeCommonItem.setSummary(text);
                    mAdapter.notifyDataSetChanged();
                    break;
                case MSG_UPDATE_FLASH_FW:
                    flashFirmwareCommonItem.setSummary(text);
                    mAdapter.notifyDataSetChanged();
                    break;
                case MSG_UPDATE_ADC:
                    hardwareADCCommonItem.setSummary(text);
                    mAdapter.notifyDataSetChanged();
                    break;
                case MSG_UPDATE_SecurityLevel:
                    widevineSecurityLevel.setSummary(text);
                    mAdapter.notifyDataSetChanged();
                    break;
                case MSG_UPDATE_IMEI:
                    imeiCommonItem.setSummary(text);
                    mAdapter.notifyDataSetChanged();
                    break;
                case MSG_UPDATE_IMEI1:
                    imei1CommonItem.setSummary(text);
                    mAdapter.notifyDataSetChanged();
                    break;
                case MSG_UPDATE_IMEI2:
                    imei2CommonItem.setSummary(text);
                    mAdapter.notifyDataSetChanged();
                    break;
                case MSG_UPDATE_MEID:
                    meidCommonItem.setSummary(text);
                    mAdapter.notifyDataSetChanged();
                    break;
                case MSG_UPDATE_StorageVendor:
                    storageVendorCommonItem.setSummary(text);
                    mAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    // The list's rows change on the main thread only, ahead of the updates posted after them.
    private void removeItem(CommonItem item) {
        runOnUiThread(() -> mItems.remove(item));
    }

    /**
     * Called from BackgroundThread. A null text is sent as the string "null", so the row shows
     * "null" rather than keeping its earlier summary.
     */
    private void updateSummaryItem(int msg_id, String text) {
        LogUtil.d(TAG, "updateSummaryItem: " + msg_id);
        if (text == null) {
            LogUtil.d(TAG, "msg_id: " + msg_id + " is null");
            text = "null";
        }
        Message msg = new Message();
        msg.what = msg_id;
        msg.obj = text;
        mUpdateHandle.sendMessage(msg);
    }

    /**
     * A missing sysfs file removes the row. A null read keeps the row with its default summary.
     * The touch-screen getters below follow the same rule.
     */
    private void getLcmId() {
        if (!AppFeature.isFileExist(LCM_ID_PATH)) {
            mItems.remove(lcmIdCommonItem);
        } else {
            String LcmId = AppFeature.readFileByLine(LCM_ID_PATH);
            if (LcmId != null) {
                lcmIdCommonItem.setSummary(LcmId);
            }
        }
    }

    private void getTouchScreenId() {
        if (!AppFeature.isFileExist(TOUCHSCREEN_FIRMWARE_MODULE_ID)) {
            mItems.remove(touchScreenIdCommonItem);
        } else {
            String TouchScreenId = AppFeature.readFileByLine(TOUCHSCREEN_FIRMWARE_MODULE_ID);
            if (TouchScreenId != null) {
                touchScreenIdCommonItem.setSummary(TouchScreenId);
            }
        }
    }

    private void getTouchPanelFirmwareVersion() {
        if (!AppFeature.isFileExist(TOUCHSCREEN_FIRMWARE_PATH)) {
            mItems.remove(touchPanelFirmwareVersionCommonItem);
        } else {
            String firmwareVersion = AppFeature.readFileByLine(TOUCHSCREEN_FIRMWARE_PATH);
            if (firmwareVersion != null) {
                touchPanelFirmwareVersionCommonItem.setSummary(firmwareVersion);
            }
        }
    }

    /**
     * UFS is tried first and counts as present if either the local check or the service reply "1"
     * confirms it, and eMMC is tried the same way. If neither is found the string "null" is
     * returned.
     */
    private String getStorageVendor() {
        String mStorageVendor = "null";
        if (AppFeature.isFileExist(UFS_VENDOR_PATH) ||
                "1".equals(AppFeature.sendMessage("read_policy_exist_file:" + UFS_VENDOR_PATH))) {
            mStorageVendor = AppFeature.sendMessage("read_policy_file " + UFS_VENDOR_PATH);
        } else if (AppFeature.isFileExist(EMMC_VENDOR_PATH) ||
                "1".equals(AppFeature.sendMessage("read_policy_exist_file:" + EMMC_VENDOR_PATH))) {
            mStorageVendor = AppFeature.sendMessage("read_policy_file " + EMMC_VENDOR_PATH);
        } else {
            LogUtil.d(TAG, "get Storage Vendor fail");
        }
        return mStorageVendor;
    }

    /**
     * Picks the larger of the A and B life estimates and returns it as "0x000000" followed by that
     * estimate's last two hex characters.
     */
    private String getEmmcLeftTime() {
        String mEmmcLeftTime;
        String leftAStr = null;
        String leftBStr = null;
        int lifeAInt = -1;
        int lifeBInt = -1;
        try {
            // UFS_ID_PATH decides UFS versus eMMC. Inside UFS, the older A path decides which pair
            // of files is queried.
            if (AppFeature.isFileExist(UFS_ID_PATH)) {
                if (AppFeature.isFileExist(UFS_LEFT_TIME_A)) {
                    leftAStr = AppFeature.sendMessage("read_policy_file " + UFS_LEFT_TIME_A);
                    leftBStr = AppFeature.sendMessage("read_policy_file " + UFS_LEFT_TIME_B);
                } else {
                    leftAStr = AppFeature.sendMessage("read_policy_file " + UFS_LEFT_TIME_A_NEW);
                    leftBStr = AppFeature.sendMessage("read_policy_file " + UFS_LEFT_TIME_B_NEW);
                }

                // Only replies longer than two characters are cut and parsed, so "0x0A" gives "0A"
                // and 10. A shorter reply is kept as it is and its value stays -1. Only
                // NumberFormatException is caught, and it leaves the value at -1 with the string
                // already cut.
                if (leftAStr != null && leftAStr.length() > 2) {
                    leftAStr = leftAStr.substring(leftAStr.length() - 2, leftAStr.length());
                    lifeAInt = Integer.parseInt(leftAStr, 16);
                }

                if (leftBStr != null && leftBStr.length() > 2) {
                    leftBStr = leftBStr.substring(leftBStr.length() - 2, leftBStr.length());
                    lifeBInt = Integer.parseInt(leftBStr, 16);
                }

            } else {
                leftAStr = AppFeature.sendMessage("read_policy_file " + EMMC_LEFT_TIME_A);
                if (leftAStr != null && leftAStr.length() > 2) {
                    leftAStr = leftAStr.substring(leftAStr.length() - 2, leftAStr.length());
                    lifeAInt = Integer.parseInt(leftAStr, 16);
                }

                leftBStr = AppFeature.sendMessage("read_policy_file " + EMMC_LEFT_TIME_B);
                if (leftBStr != null && leftBStr.length() > 2) {
                    leftBStr = leftBStr.substring(leftBStr.length() - 2, leftBStr.length());
                    lifeBInt = Integer.parseInt(leftBStr, 16);
                }
            }
        } catch (NumberFormatException e) {
            LogUtil.d(TAG, "getEmmcLeftTime NumberFormatException", e);
        }
        // With A "0x02" and B "0x05" the values are 2 and 5, so the result is "0x00000005". Ties
        // and a missing B favour A. When both replies are null the result is "".
        if (leftAStr == null && leftBStr == null) {
            mEmmcLeftTime = "";
        } else {
            if (lifeAInt >= lifeBInt) {
                mEmmcLeftTime = "0x000000" + leftAStr;
            } else {
                mEmmcLeftTime = "0x000000" + leftBStr;
            }
        }
        return mEmmcLeftTime;
    }


    /**
     * Guards against the row field being unset before any property is read.
     */
    private void getRadioType() {
        if (radioTypeCommonItem == null) {
            return;
        }
        String entry = SystemProperties.get("ro.vivo.op.entry", "NULL");
        String netlock = SystemProperties.get("persist.vivo.netlock", "NULL");
        LogUtil.d(TAG, "entry: " + entry + " netlock: " + netlock);

        String radioType;
        // An entry of "no" uses the abbreviation table in getRadioTypeOld. Otherwise the summary
        // is entry and netlock, for example "abc, 0". The service's optr flag is always appended,
        // as in "abc, 0, 1".
        if (entry.equals("no")) {
            radioType = getRadioTypeOld();
        } else {
            radioType = entry + ", " + netlock;
        }
        String optr_flag= AppFeature.sendMessage("get_optr_flag");
        radioType = radioType + ", " + optr_flag;
        radioTypeCommonItem.setSummary(radioType);
    }

    private String getComercial() {
        return VivoPhoneLockManager.getInstance().getPhoneLockField(COMERCIAL, "-1");
    }

    /**
     * Parses ro.product.upgrade.level as a double. A parse failure keeps 1.0, so that case and the
     * default "0" both take the legacy branch below.
     */
    private void getCustType() {
        if (custTypeCommonItem == null) {
            return;
        }
        Double level = 1.0;
        try {
            String upgradeLevel = SystemProperties.get("ro.product.upgrade.level", "0");
            level = Double.valueOf(upgradeLevel);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Below 1.1 only ro.product.customize.bbk is shown and the vgc row is removed. For example
        // "1.1" and above build the composite summary.
        if (level < 1.1) {
            custTypeCommonItem.setSummary(SystemProperties.get("ro.product.customize.bbk", "N"));
            mItems.remove(vgcVersionCommonItem);
        } else {
            String custCountryRegion = SystemProperties.get("ro.product.country.region",
                    "CN-ZH");

            String custComercial = SystemProperties.get("ro.product.customize.comercial", "NULL");
            String vgcName = SystemProperties.get("ro.vgc.cust.name", "NULL");
            String comercial = getComercial();
            if (!"-1".equals(comercial) && !"".equals(comercial.trim())) {
            custTypeCommonItem.setSummary(custCountryRegion + "," + vgcName
                    + "," + custComercial + "," + comercial);
            } else {
                custTypeCommonItem.setSummary(custCountryRegion + "," + vgcName
                        + "," + custComercial);
            }

            // This local flag reuses two solution constants as a yes/no switch and does not touch
            // mSolution. A vgc name that is unset ("NULL") or starts with "SYS_" removes the vgc
            // row. Any other name shows ro.vgc.software.version.
            int solution = SOLUTION_MTK;
            if (vgcName == null || "NULL".equals(vgcName) || vgcName.startsWith("SYS_")) {
                solution = SOLUTION_SAMSUNG;
            }
            if (solution == SOLUTION_MTK) {
                String vgcVersion = SystemProperties.get("ro.vgc.software.version", "null");
                vgcVersionCommonItem.setSummary(vgcVersion);
            } else if (solution == SOLUTION_SAMSUNG) {
                mItems.remove(vgcVersionCommonItem);
            }
        }
    }

    private void getTouchPanelDevices() {
        if (!AppFeature.isFileExist(TOUCHPANELDEVICES)) {
            mItems.remove(touchPanelDevicesCommonItem);
        } else {
            String touchPanelDevices = AppFeature.readFileByLine(TOUCHPANELDEVICES);
            if (touchPanelDevicesCommonItem != null && touchPanelDevices != null) {
                touchPanelDevicesCommonItem.setSummary(touchPanelDevices);
            }
        }
    }

    /**
     * Reads the ADC file chosen by mSolution through the service, even when onCreate removed the
     * ADC row. In that case the summary lands on a row that is no longer listed.
     */
    private String getHardwareADC() {
        String mHardwareADC = AppFeature.sendMessage("read_policy_file " +
                HARDWARE_ADC_FILE[mSolution]);
        return mHardwareADC;
    }

    /**
     * Unlike getStorageVendor, this requires both the local existence check and a service reply of
     * "1". If either fails the row is removed. A null read shows "null".
     */
    private void getCpuVersionInfo() {
        if (!AppFeature.isFileExist(QCOM_CPU_VERSION_INFO_PATH) ||
                !"1".equals(AppFeature.sendMessage("read_policy_exist_file:"
                        + QCOM_CPU_VERSION_INFO_PATH))) {
            mItems.remove(versionInfoCommonItem);
            return;
        }
        String cpuType = AppFeature.sendMessage("read_policy_file " + QCOM_CPU_VERSION_INFO_PATH);
        if (cpuType != null) {
            versionInfoCommonItem.setSummary(cpuType);
        } else {
            versionInfoCommonItem.setSummary("null");
        }
    }

    /**
     * Returns 0, 1 or 2, which getSecureBootState turns into the suffix "0", "*" or "".
     */
    private int getDpLevel() {
        int level = 0;
        if (AppFeature.getSolution().equals("MTK")) {
            String result = AppFeature.sendMessage("getMtkDpInfo");
            LogUtil.d(TAG, "mtkDp result = " + result);
            // In this branch, any reply other than "1", including an empty or null one, gives
            // level 2.
            if ("1".equals(result)) {
                level = 1;
            } else {
                level = 2;
            }
        } else {
            // A reply shorter than 10 characters or one without the bbk_dp= key keeps level 0.
            try {
                String cmdline = AppFeature.sendMessage("read_policy_file proc/cmdline");
                if (cmdline == null || cmdline.length() < 10) {
                    return level;
                }

                // An index of 0 is treated the same as not found.
                int offset = cmdline.indexOf("bbk_dp=");
                if (offset <= 0) {
                    LogUtil.d(TAG, "not found bbk_dp");
                    return level;
                }

                // Takes the single character after "bbk_dp=", so "... bbk_dp=2 ..." gives 2. A
                // character below '0' gives a negative value that is reset to 0. A key at the very
                // end makes charAt throw, which is caught with level still 0.
                char value = cmdline.charAt(offset + "bbk_dp=".length());
                level = value - '0';
                if (level < 0) {
                    LogUtil.d(TAG, "bbk_dp level error");
                    level = 0;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return level;
    }

    /**
     * Runs on the main thread from mUpdateHandle with the service reply, which is never null from
     * that path. Only the SOLUTION_SAMSUNG property read can reach the null branch.
     */
    private void getSecureBootState(String secureBootState) {
        String summ;

        if (mSolution == SOLUTION_SAMSUNG) {
            secureBootState = SystemProperties.get("ro.boot.secureboot_enable", "0");
        }

        if (secureBootState == null) {
            secureBootCommonItem.setSummary(getString(R.string.secure_boot_null));
            return;
        }

        boolean state = false;
        // SOLUTION_QCOM counts as open only on the exact string shown. The other solutions count
        // any reply starting with "1" as open. A "null" reply is closed on every solution.
        if (mSolution == SOLUTION_QCOM) {
            if (secureBootState.equals("0x00303030")) {
                state = true;
            }
        } else {
            if (secureBootState.startsWith("1")) {
                state = true;
            }
        }

        // Levels outside 0 to 2 keep the "0" suffix. An open state at level 1 reads
        // secure_boot_open followed by "*".
        String dp = "0";
        int level = getDpLevel();
        if (level == 0) {
            dp = "0";
        } else if (level == 1) {
            dp = "*";
        } else if (level == 2) {
            dp = "";
        }

        if (state) {
            summ = getString(R.string.secure_boot_open) + dp;
        } else {
            // A closed state on SOLUTION_QCOM shows the closed label with no level suffix. Other
            // solutions append it.
            if (mSolution == SOLUTION_QCOM) {
                summ = getString(R.string.secure_boot_close);
            } else {
                summ = getString(R.string.secure_boot_close) + dp;
            }
        }
        secureBootCommonItem.setSummary(summ);
    }

    /**
     * UFS is chosen when the local check or the service reply "1" finds it. Otherwise the eMMC
     * path is read without any existence check.
     */
    private String getFlashFirmwareVersion() {
        String mFlashFirmwareVersion;
        if (AppFeature.isFileExist(UFS_FIRMWARE_VERSION_PATH)
                || "1".equals(AppFeature.sendMessage("read_policy_exist_file:" + UFS_FIRMWARE_VERSION_PATH))) {
            mFlashFirmwareVersion = AppFeature.sendMessage("read_policy_file " + UFS_FIRMWARE_VERSION_PATH);
        } else {
          mFlashFirmwareVersion = AppFeature.sendMessage("read_policy_file " + EMMC_FIRMWARE_VERSION_PATH);
        }
        return mFlashFirmwareVersion;
    }

    /**
     * The row is removed when the key device file is absent. It is filled as "ic, firmware" only
     * when both reads are non-null.
     */
    private void getVirtualKeyVersion() {

        if (!AppFeature.isFileExist(VIRTUAL_KEY_PATH)) {
            mItems.remove(virtualKeyCommonItem);
        } else {
            String ic = AppFeature.readFileByLine(VIRTUAL_KEY_PATH);
            String firmware = AppFeature.readFileByLine(VIRTUAL_KEY_FIRMWARE_VERSION);
            if(ic != null && firmware != null) {
                virtualKeyCommonItem.setSummary(ic + ", " + firmware);
            }
        }
    }

    /**
     * Maps the one-letter abbreviation to a network list and then appends a space and the radio
     * mode, so "W" with mode "x" gives "WCDMA+GSM x". Any letter not listed is passed through
     * unchanged.
     */
    private String getRadioTypeOld() {
        String radioType = SystemProperties.get("persist.vivo.radio.type.abbr");
        String modeType = SystemProperties.get("sys.vivo.radio.mode");
        LogUtil.d(TAG, "radioType: " + radioType);
        if (radioType.equals("T")) {
            radioType = "TD+GSM";
        } else if (radioType.equals("W")) {
            radioType = "WCDMA+GSM";
        } else if (radioType.equals("E")) {
            radioType = "EVD0+GSM";
        } else if (radioType.equals("A") || radioType.equals("D")) {
            String custBbk = SystemProperties.get("ro.product.customize.bbk", "N");
            if (custBbk.contains("CN-YD")) {
                radioType = "TDD-LTE+TD+GSM";
            } else {
                radioType = "TDD-LTE+FDD-LTE+WCDMA+TD+GSM";
            }
        } else if (radioType.equals("L")) {
            radioType = "TDD-LTE+TD+GSM";
        } else if (radioType.equals("M")) {
            radioType = "TDD-LTE+TD+WCDMA+GSM";
        } else if (radioType.equals("F")) {
            radioType = "FDD-LTE+WCDMA+GSM";
        } else if (radioType.equals("H")) {
            radioType = "FDD-LTE+TDD-LTE+WCDMA+GSM";
        } else if (radioType.equals("V")) {
            radioType = "FDD-LTE+EVDO+GSM";
        } else if (radioType.equals("U")) {
            radioType = "FDD-LTE+WCDMA+EVDO+GSM";
        }
        return radioType + " " + modeType;
    }

    /**
     * Opens a MediaDrm session for the UUID built from the two constants and reads its
     * "securityLevel" property through reflection. Any exception, such as an unsupported scheme,
     * is logged and the string "null" is returned.
     */
    private String getWidevineSecurityLevel() {
        String mSecurityLevel = "null";
        final UUID WIDEVINE_UUID = new UUID(MOST_SIG_BITS, LEAST_SIG_BITS);
        try {
            MediaDrm drm = new MediaDrm(WIDEVINE_UUID);
            Class drmClass = drm.getClass();
            Method m = drmClass.getMethod("getPropertyString", String.class);
            // close() is reached only when the property read succeeds.
            mSecurityLevel = (String) m.invoke(drm, "securityLevel");
            drm.close();
        } catch (Exception e) {
            LogUtil.d(TAG, "getWidevineSecurityLevelException: " + e);
        }
        return mSecurityLevel;
    }

    /**
     * Finds the key in the kernel command line read through the service and returns the one
     * character after it, so "...avb_anti_ver=3 ..." gives "3". A short reply, a missing key or a
     * key at index 0 returns the string "null".
     */
    private String getAntiRollbackVersion() {
        String mAntiRollbackVersion = "null";
        try {
            String cmdline = AppFeature.sendMessage("read_policy_file proc/cmdline");
            if (cmdline == null || cmdline.length() < 10) {
                LogUtil.d(TAG, "read cmdline wrong");
                return mAntiRollbackVersion;
            }

            String key = "androidboot.anti.avb_anti_ver=";
            int offset = cmdline.indexOf(key);
            if (offset <= 0) {
                LogUtil.d(TAG, "not found antiRollbackVersion");
                return mAntiRollbackVersion;
            }

            // A key at the very end makes charAt throw, and the catch then returns "null".
            char value = cmdline.charAt(offset + key.length());
            mAntiRollbackVersion = String.valueOf(value);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mAntiRollbackVersion;
    }

    /**
     * Performs the slow reads one after another and posts each result as soon as it is ready, so
     * rows fill in progressively. Row removals are queued with removeItem before the updates that
     * follow them.
     */
    private class BackgroundThread extends Thread {
        public void run() {
            String app_version = AppVersion.get();
            updateSummaryItem(MSG_UPDATE_APP, app_version);

            String mStorageVendor = getStorageVendor();
            updateSummaryItem(MSG_UPDATE_StorageVendor, mStorageVendor);

            // The reply is interpreted on the main thread by getSecureBootState, which may replace
            // it depending on mSolution.
            String secureboot = AppFeature.sendMessage("read_policy_file " + SECURE_BOOT_PATH[mSolution]);
            updateSummaryItem(MSG_UPDATE_SECUREBOOT, secureboot);

            // The parsing below expects "error!" or newline-separated "name:value" lines, and it
            // takes the part after the first colon. "IMEI:123\nMEID:ABC" gives IMEI 123 and MEID
            // ABC. On "error!" the IMEI1, IMEI2 and MEID rows show "error" and the single IMEI row
            // keeps its default.
            String serialNumber = new ImeiUtils(VersionTestScreen.this).getImei();
            if ("error!".equals(serialNumber)) {
                updateSummaryItem(MSG_UPDATE_IMEI1, "error");
                updateSummaryItem(MSG_UPDATE_IMEI2, "error");
                updateSummaryItem(MSG_UPDATE_MEID, "error");
            } else if (!serialNumber.contains("IMEI1")) {
                String[] serialNumberSplit = serialNumber.split("\n");
                if (serialNumber.contains("MEID")) {
                    if (SystemUtil.needHideMeid()) {
                        removeItem(imei1CommonItem);
                        removeItem(imei2CommonItem);
                        removeItem(meidCommonItem);
                        String[] imei = serialNumberSplit[0].split(":");
                        updateSummaryItem(MSG_UPDATE_IMEI, imei[1]);
                    } else {
                        removeItem(imei1CommonItem);
                        removeItem(imei2CommonItem);
                        String[] imei = serialNumberSplit[0].split(":");
                        String[] meid = serialNumberSplit[1].split(":");
                        updateSummaryItem(MSG_UPDATE_IMEI, imei[1]);
                        updateSummaryItem(MSG_UPDATE_MEID, meid[1]);
                    }
                } else {
                    removeItem(imei1CommonItem);
                    removeItem(imei2CommonItem);
                    removeItem(meidCommonItem);
                    String[] imei = serialNumberSplit[0].split(":");
                    updateSummaryItem(MSG_UPDATE_IMEI, imei[1]);
                }
            } else {
                // In the dual layout, the first two lines are IMEI1 and IMEI2 and the single IMEI
                // row is removed. A visible MEID is taken from the third line, as in
                // "IMEI1:1\nIMEI2:2\nMEID:3".
                String[] serialNumberSplit = serialNumber.split("\n");
                if (serialNumber.contains("MEID")) {
                    if (SystemUtil.needHideMeid()) {
                        removeItem(imeiCommonItem);
                        removeItem(meidCommonItem);
                        String[] imei1 = serialNumberSplit[0].split(":");
                        String[] imei2 = serialNumberSplit[1].split(":");
                        updateSummaryItem(MSG_UPDATE_IMEI1, imei1[1]);
                        updateSummaryItem(MSG_UPDATE_IMEI2, imei2[1]);
                    } else {
                        removeItem(imeiCommonItem);
                        String[] imei1 = serialNumberSplit[0].split(":");
                        String[] imei2 = serialNumberSplit[1].split(":");
                        String[] meid = serialNumberSplit[2].split(":");
                        updateSummaryItem(MSG_UPDATE_IMEI1, imei1[1]);
                        updateSummaryItem(MSG_UPDATE_IMEI2, imei2[1]);
                        updateSummaryItem(MSG_UPDATE_MEID, meid[1]);
                    }
                } else {
                    removeItem(imeiCommonItem);
                    removeItem(meidCommonItem);
                    String[] imei1 = serialNumberSplit[0].split(":");
                    String[] imei2 = serialNumberSplit[1].split(":");
                    updateSummaryItem(MSG_UPDATE_IMEI1, imei1[1]);
                    updateSummaryItem(MSG_UPDATE_IMEI2, imei2[1]);
                }
            }

            // A "null" PCB id falls back to vendor.gsm.serial on SOLUTION_MTK and to gsm.serial
            // otherwise, and both default to "null".
            String barcode = new PcbUtils().getPcbId();
            if ("null".equals(barcode)) {
                if (mSolution == SOLUTION_MTK) {
                    barcode = SystemProperties.get("vendor.gsm.serial", "null");
                } else {
                    barcode = SystemProperties.get("gsm.serial", "null");
                }
            }
            updateSummaryItem(MSG_UPDATE_PCB_ID, barcode);

            String mEmmcLeftTime = getEmmcLeftTime();
            updateSummaryItem(MSG_UPDATE_EMMC_LEFT, mEmmcLeftTime);

            String mFlashFirmwareVersion = getFlashFirmwareVersion();
            updateSummaryItem(MSG_UPDATE_FLASH_FW, mFlashFirmwareVersion);

            String mHardwareADC = getHardwareADC();
            updateSummaryItem(MSG_UPDATE_ADC, mHardwareADC);

            // A null or empty level shows the unknown label. The string "null" returned on failure
            // is shown as it is.
            String mSecurityLevel = getWidevineSecurityLevel();
            if ((mSecurityLevel == null) || mSecurityLevel.equals("")) {
                mSecurityLevel = mContext.getString(R.string.unknown);
            }
            updateSummaryItem(MSG_UPDATE_SecurityLevel, mSecurityLevel);
            String mAntiRollbackVersion = getAntiRollbackVersion();
            updateSummaryItem(MSG_UPDATE_AntiRollbackVersion, mAntiRollbackVersion);
        }
    }

    /**
     * The order of the adds here is the on-screen row order. Each CommonItem takes a key string
     * and a label resource, and onCreate and the getters later remove rows that do not apply.
     */
    void initTestItems() {
        productReleaseNameCommonItem = new CommonItem("CommonItem_product_release_name_key", R.string.product_release_name);
        mItems.add(productReleaseNameCommonItem);

        productMarketNameCommonItem = new CommonItem("CommonItem_product_market_name_key", R.string.product_market_name);
        mItems.add(productMarketNameCommonItem);

        iqooSoftwareCommonItem = new CommonItem("CommonItem_iqoo_software_version_key", R.string.version_iqoo_software);
        mItems.add(iqooSoftwareCommonItem);

        appVersionCommonItem = new CommonItem("app_version", R.string.app_version_id);
        mItems.add(appVersionCommonItem);

        tfDataCommonItem = new CommonItem("CommonItem_tf_data_version_key", R.string.version_tf_data);
        mItems.add(tfDataCommonItem);

        buildTimeCommonItem = new CommonItem("CommonItem_build_time_key", R.string.version_build_time);
        mItems.add(buildTimeCommonItem);

        getBarcodeCommonItem = new CommonItem("CommonItem_get_barcode_key", R.string.version_barcode);
        mItems.add(getBarcodeCommonItem);

        mSNCommonItem = new CommonItem("CommonItem_get_sn_key", R.string.device_serial_number);
        mItems.add(mSNCommonItem);

        // Spacer rows use an empty key and separate the groups. Each spacer is a new instance, so
        // removing one by identity cannot take out another.
        spaceCommonItem = new CommonItem("", R.string.space);
        mItems.add(spaceCommonItem);

        secureBootCommonItem = new CommonItem("CommonItem_sec_boot_key", R.string.secure_boot_title);
        mItems.add(secureBootCommonItem);

        widevineSecurityLevel = new CommonItem("CommonItem_widevine_security_level_key", R.string.widevine_security_level);
        mItems.add(widevineSecurityLevel);

        antiRollbackVersionCommonItem = new CommonItem("CommonItem_anti_rollback_version_key", R.string.anti_rollback_version);
        mItems.add(antiRollbackVersionCommonItem);

        spaceCommonItem = new CommonItem("", R.string.space);
        mItems.add(spaceCommonItem);

        imeiCommonItem = new CommonItem("CommonItem_imei_key", R.string.imei);
        mItems.add(imeiCommonItem);

        imei1CommonItem = new CommonItem("CommonItem_imei1_key", R.string.imei1);
        mItems.add(imei1CommonItem);

        imei2CommonItem = new CommonItem("CommonItem_imei2_key", R.string.imei2);
        mItems.add(imei2CommonItem);

        meidCommonItem = new CommonItem("CommonItem_meid_key", R.string.meid);
        mItems.add(meidCommonItem);

        qualcommqOperatorVersionCommonItem = new CommonItem("CommonItem_operator_svn_version_key", R.string.operator_svn_version);
        mItems.add(qualcommqOperatorVersionCommonItem);

        spaceCommonItem = new CommonItem("", R.string.space);
        mItems.add(spaceCommonItem);

        radioTypeCommonItem = new CommonItem("CommonItem_radio_type", R.string.radio_type);
        mItems.add(radioTypeCommonItem);

        custTypeCommonItem = new CommonItem("CommonItem_cust_type", R.string.cust_type);
        mItems.add(custTypeCommonItem);

        cotaSoftwarVersioneCommonItem = new CommonItem("CommonItem_cota_software_version_key", R.string.version_custom_software);
        mItems.add(cotaSoftwarVersioneCommonItem);

        vgcVersionCommonItem = new CommonItem("CommonItem_vgc_version", R.string.vgc_version_title);
        mItems.add(vgcVersionCommonItem);

        spaceCommonItem = new CommonItem("", R.string.space);
        mItems.add(spaceCommonItem);

        qualcommSoftwareCommonItem = new CommonItem("CommonItem_qualcomm_software_key", R.string.version_qualcomm_software);
        mItems.add(qualcommSoftwareCommonItem);

        qualcommqQcnCommonItem = new CommonItem("CommonItem_qualcomm_qcn_key", R.string.version_qualcomm_qcn);
        mItems.add(qualcommqQcnCommonItem);

        versionInfoCommonItem = new CommonItem("CommonItem_version_info_key", R.string.version_info);
        mItems.add(versionInfoCommonItem);

        hardwareADCCommonItem = new CommonItem("CommonItem_hardware_adc_key", R.string.hardware_adc);
        mItems.add(hardwareADCCommonItem);

        spaceCommonItem = new CommonItem("", R.string.space);
        mItems.add(spaceCommonItem);

        lcmIdCommonItem = new CommonItem("CommonItem_lcm_id_key", R.string.version_lcm_id);
        mItems.add(lcmIdCommonItem);

        touchPanelFirmwareVersionCommonItem = new CommonItem("touchpanel_firmware_version", R.string.touchpanel_firmware_version);
        mItems.add(touchPanelFirmwareVersionCommonItem);

        touchPanelDevicesCommonItem = new CommonItem("CommonItem_touch_panel_devices", R.string.touchpanel_devices);
        mItems.add(touchPanelDevicesCommonItem);

        touchScreenIdCommonItem = new CommonItem("CommonItem_touch_screen_id_key", R.string.version_touch_screen_id);
        mItems.add(touchScreenIdCommonItem);

        virtualKeyCommonItem = new CommonItem("CommonItem_virtualkey_key", R.string.virtual_key);
        mItems.add(virtualKeyCommonItem);

        spaceCommonItem = new CommonItem("", R.string.space);
        mItems.add(spaceCommonItem);

        flashFirmwareCommonItem = new CommonItem("CommonItem_flash_firmware_version_key", R.string.flash_firmware_version);
        mItems.add(flashFirmwareCommonItem);

        storageVendorCommonItem = new CommonItem("CommonItem_storage_vendor_key", R.string.storage_vendor);
        mItems.add(storageVendorCommonItem);

        emmcLeftTimeCommonItem = new CommonItem("CommonItem_emmc_left_time_key", R.string.emmc_left_time);
        mItems.add(emmcLeftTimeCommonItem);
    }
}
