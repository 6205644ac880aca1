/*
 * Shows a full-screen identity sheet for the handset: IMEI numbers, MEID, barcode, model, software
 * version, RAM and ROM size, storage chip ID and serial number, with QR images for the IMEI, the
 * storage ID and the serial. onCreate labels the text views and fills the values that come
 * straight from system properties. It then leaves three jobs to worker threads: ImeiThread parses
 * the ImeiUtils text into mImei, mImei2 and mMeid and signals mHandler; BackgroundThread hands the
 * PCB ID to mUpdateHandle through updateView; getStorageSize posts its sizes back with
 * runOnUiThread. The window is held at full brightness while open, and fifteen minutes after each
 * resume mHandler calls ScreenManagerUtil.goToSleep unless onPause cancels it first.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymerio.engineermode.utils.FileUtil;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;
import com.cymerio.engineermode.utils.SystemUtil;
import com.zxing.encoding.EncodingHandler;

public class ImageImeiInfo extends Activity {
    private final String TAG = "ImageImeiInfo";
    Context mContext;

    private TextView mImeiText;
    private TextView mMeidText;
    private TextView mImei2Text;
    private TextView mProductNameText;
    private TextView mImeiBarcodeTitle;
    private TextView mSoftWareText;
    private TextView mRamSizeText;
    private TextView mRomSizeText;
    private TextView mEmmcIdText;

    private int mRamSize;
    private int mRomSize;

    private TextView mBarcodeText;
    private TextView mSnCodeText;

    private String mImei = null;
    private String mImei2 = null;
    private String mMeid = null;
    /**
     * Holds the text last shown on the barcode line; mUpdateHandle writes it from the PCB ID, and
     * getBarcode writes it from a serial property.
     */
    private String mBarcode = null;

    /**
     * getEmmcId reads the UFS path when that path exists and this one otherwise, asking
     * AppFeature.sendMessage for the file content.
     */
    private final String EMMC_ID_PATH = "/sys/block/mmcblk0/device/cid";
    private final String UFS_ID_PATH = "sys/ufs/ufsid";

    private TelephonyManager mTelephonyManager;

    /**
     * Stays -1 until onCreate reads the display; each QR image is 2/5 of this width, e.g. 1080 px
     * gives 1080*2/5 = 432 px.
     */
    private int mWidth = -1;
    private int mHeight = -1;
    WindowManager mWindowManager;

    private ImageView mImeiBarcode = null;
    private Bitmap mImeiBitmap = null;
    private ImageView mEmmcidBarcode = null;
    private Bitmap mEmmcidBitmap = null;
    private Bitmap mSnCodeBitmap = null;
    private ImageView mSnBarcode = null;

    /**
     * 1000 * 60 * 15 = 900000 ms, i.e. 15 minutes; used as the delay of message 0 on mHandler.
     */
    private static final int screenOffTime = 1000 * 60 * 15; // millisecond

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the max brightness when on this activity
        setWindowBrightness(this, 1f);

        // Window features must be requested before setContentView adds content; the platform
        // throws if the order is reversed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.imei_image);

        // Only under this flag does the window keep the screen on, turn it on and show above the
        // lock screen.
        if (AppFeature.BBK_ENGINEER_AFTER_SALE_RUNNING) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mContext = this;
        mImeiBarcode = (ImageView) findViewById(R.id.imei_barcode);
        mEmmcidBarcode = (ImageView) findViewById(R.id.emmcid_barcode);
        mSnBarcode = (ImageView) findViewById(R.id.sn_barcode);
        mImeiBarcodeTitle = (TextView) findViewById(R.id.imei_barcode_title);
        mImeiBarcodeTitle.setText("IMEI1:");

        mImeiText = (TextView) findViewById(R.id.imei_text);
        mImeiText.setText("IMEI1:");
        mImei2Text = (TextView) findViewById(R.id.imei2_text);
        mImei2Text.setText("IMEI2:");
        mMeidText = (TextView) findViewById(R.id.meid_text);
        mMeidText.setText("MEID:");
        mBarcodeText = (TextView) findViewById(R.id.barcode_text);
        mBarcodeText.setText("BARCODE:");
        mProductNameText = (TextView) findViewById(R.id.product_name_text);
        mProductNameText.setText(getText(R.string.product_release_name) + ":");
        mSoftWareText = (TextView) findViewById(R.id.software_version_text);
        mSoftWareText.setText(getText(R.string.version_iqoo_software) + ":");

        TextView vgcTypeText = (TextView) findViewById(R.id.vgc_type_text);
        TextView vgcVersionText = (TextView) findViewById(R.id.vgc_version_text);
        // An unset property returns the default "NULL", which the check below treats like a
        // missing name; an unset version shows as "null".
        String custVersion = SystemProperties.get("ro.vgc.cust.name", "NULL");
        String extendedVersion = SystemProperties.get("ro.vgc.software.version", "null");
        // 1 shows both the type and version lines, 2 shows only the type line; e.g. a name "SYS_X"
        // or "NULL" gives 2.
        int solution = 1;
        // No customer name, or a system one: hide the version line
        if (custVersion == null || "NULL".equals(custVersion) || custVersion.startsWith("SYS_")) {
            solution = 2;
        }

        if (solution == 1) {
            vgcTypeText.setText(getText(R.string.vgc_type_title) + ": " + custVersion);
            vgcVersionText
                    .setText(getText(R.string.vgc_version_title) + ": " + extendedVersion);
        } else if (solution == 2) {
            vgcTypeText.setText(getText(R.string.vgc_type_title) + ": " + custVersion);
            vgcVersionText.setVisibility(View.GONE);
        }

        mRamSizeText = (TextView) findViewById(R.id.ram_size_text);
        mRamSizeText.setText(getText(R.string.ram_size) + ":");
        mRomSizeText = (TextView) findViewById(R.id.rom_size_text);
        mRomSizeText.setText(getText(R.string.rom_size) + ":");
        mEmmcIdText = (TextView) findViewById(R.id.emmcid_text);
        mEmmcIdText.setText("EMMCID:");

        mSnCodeText = (TextView) findViewById(R.id.sn_text);
        mSnCodeText.setText("SN:");

        // The display size is read once, here; later it is used only to size the QR images.
        mWindowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        mWidth = mWindowManager.getDefaultDisplay().getWidth();
        mHeight = mWindowManager.getDefaultDisplay().getHeight();

        // Started before the views get their values, so the IMEI lines show bare labels until
        // mHandler receives message 1.
        new ImeiThread().start();

        // These run on the main thread, including the QR encoding in getEmmcId and setSnCode; only
        // getStorageSize moves its work to another thread.
        getProductReleaseName();
        getIqooSoftwareVersion();
        getStorageSize();
        getEmmcId();
        setSnCode();
        new BackgroundThread().start();
    }

    /**
     * Shows the serial and a square QR of 2/5 screen width when AppFeature returns a non-empty
     * code, and hides the SN line when it returns null or empty. If encoding throws, the stack
     * trace is printed and the text already set stays.
     */
    private void setSnCode() {
        String snCode = AppFeature.getSNCode();
        if(null != snCode && snCode.length() > 0){
            try {
                mSnCodeText.setText("SN: "+snCode);
                int wt = mWidth*2/5;
                mSnCodeBitmap = EncodingHandler.createQRImage(snCode, wt);
                mSnBarcode.setBackground(new BitmapDrawable(mContext.getResources(), mSnCodeBitmap));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            mSnCodeText.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the PCB ID off the main thread and hands it over with updateView, so the view itself
     * is changed only on mUpdateHandle's thread.
     */
    private class BackgroundThread extends Thread {
        @Override
        public void run() {
            PcbUtils mPcbUtils = new PcbUtils();
            String text = mPcbUtils.getPcbId();
            updateView(MSG_UPDATE_PCB_ID, text);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume");
        // Queues message 0 to fire after 15 minutes; onPause removes it, so each resume starts a
        // fresh countdown.
        mHandler.sendEmptyMessageDelayed(0,screenOffTime);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause");
        // Drops the pending message 0 so the screen is not sent to sleep while the activity is not
        // in the foreground.
        mHandler.removeMessages(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Restore the previous brightness constraint for the screen
        setWindowBrightness(this, -1f);
        // Recycling frees the bitmap pixels; the views must not draw these bitmaps after this. All
        // three share one try, so an exception skips the ones after it.
        try {
            if (mImeiBitmap != null) {
                mImeiBitmap.recycle();
                mImeiBitmap = null;
            }
            if (mEmmcidBitmap != null) {
                mEmmcidBitmap.recycle();
            }
            if (mSnCodeBitmap != null) {
                mSnCodeBitmap.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends " (SHOW)" only when the show-device property equals "true" exactly; e.g. model "X1"
     * with the flag set gives "X1 (SHOW)".
     */
    private void getProductReleaseName() {
        final String PROP_MODEL = "ro.product.model";
        String model = SystemProperties.get(PROP_MODEL);
        final String SHOW_FLAG = "true";
        final String DEVICE_FLAG = SystemProperties.get("persist.sys.vivo.show.device", "false");
        if (SHOW_FLAG.equals(DEVICE_FLAG)) {
            model += " (SHOW)";
        }
        mProductNameText.setText(getText(R.string.product_release_name) + ": " + model);
    }

    /**
     * When the read returns null or empty, the line keeps the bare "EMMCID:" label and no image is
     * drawn.
     */
    private void getEmmcId() {
        String emmcid = "";
        if (AppFeature.isFileExist(UFS_ID_PATH)) {
            // The request is the command word followed by the file path; the reply is used as the
            // ID text.
            emmcid = AppFeature.sendMessage("no_log_read_policy_file " + UFS_ID_PATH);
        } else {
            emmcid = AppFeature.sendMessage("no_log_read_policy_file " + EMMC_ID_PATH);
        }
        if(null != emmcid && emmcid.length() > 0){
            try {
                mEmmcIdText.setText("EMMCID: "+emmcid);
                int wt = mWidth*2/5;

                mEmmcidBitmap = EncodingHandler.createQRImage(emmcid, wt);
                mEmmcidBarcode.setBackground(new BitmapDrawable(mContext.getResources(), mEmmcidBitmap));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Inserts an operator tag before the first underscore of the build version. "YD-A" and "YD-B"
     * are tested before bare "YD" because "YD" is a substring of both; e.g. version "AB_1.2" with
     * "YD-B" gives "AB-YD-B_1.2". The default "N" matches no branch and leaves the version
     * unchanged, as does a version with no underscore.
     */
    private void getIqooSoftwareVersion() {
        final String KEY_BBK_FING_IQOO_ID = "ro.build.version.bbk";
        String iqooId = SystemProperties.get(KEY_BBK_FING_IQOO_ID);

        final String KEY_BBK_CUST_VERSION = "ro.product.customize.bbk";
        String bbkOptr = SystemProperties.get(KEY_BBK_CUST_VERSION, "N");
        if (bbkOptr.indexOf("YD-A") != -1) {
            iqooId = iqooId.replaceFirst("_", "-YD-A_");
        } else if (bbkOptr.indexOf("YD-B") != -1) {
            iqooId = iqooId.replaceFirst("_", "-YD-B_");
        } else if (bbkOptr.indexOf("YD") != -1) {
            iqooId = iqooId.replaceFirst("_", "-YD_");
        } else if (bbkOptr.indexOf("DX") != -1) {
            iqooId = iqooId.replaceFirst("_", "-DX_");
        }

        mSoftWareText.setText(getText(R.string.version_iqoo_software) + ": " + iqooId);
    }

    /**
     * Both sizes are read on a new thread, stored in the fields, then formatted on the UI thread
     * as "<label>: <n>GB", because views may only be changed there.
     */
    private void getStorageSize() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mRamSize = FileUtil.getRamTotalSize();
                mRomSize = FileUtil.getRomTotalSize(Environment.getExternalStorageDirectory().getPath());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mRamSizeText.setText(String.format("%s: %dGB", getString(R.string.ram_size), mRamSize));
                        mRomSizeText.setText(String.format("%s: %dGB", getString(R.string.rom_size), mRomSize));
                    }
                });
            }
        }).start();
    }

    /**
     * Takes the serial from "vendor.gsm.serial" when AppFeature reports "MTK", else from
     * "gsm.serial"; an unset property shows as "null".
     */
    private void getBarcode() {
        String solution = AppFeature.getSolution();
        if ("MTK".equals(solution)) {
            mBarcode = android.os.SystemProperties.get("vendor.gsm.serial", "null");
        } else {
            mBarcode = android.os.SystemProperties.get("gsm.serial", "null");
        }
        mBarcodeText.setText("BARCODE: " + mBarcode);
    }

    /**
     * Parses the "KEY: value" lines from ImeiUtils.getImei into the IMEI and MEID fields, then
     * builds the IMEI QR image off the main thread.
     */
    class ImeiThread extends Thread {
        public void run() {
            try {
                ImeiUtils imeimUtils = new ImeiUtils(mContext);
                String msg = imeimUtils.getImei();
                boolean is_factory_mode = SystemUtil.is_factory_mode_func();
                // Text holding "IMEI1" is the multi-SIM form; the single "IMEI" form is parsed
                // only when the device is not multi-SIM, matching how ImeiUtils chose the keys.
                if (msg != null && !msg.isEmpty() && msg.contains("IMEI1")) {
                    String[] element = msg.split("\n");
                    for (String ele : element) {
                        if (is_factory_mode) {
                            LogUtil.d(TAG, "ele:" + ele);
                        }
                        // E.g. "IMEI1: 1234" splits into "IMEI1" and " 1234", and the trim gives
                        // "1234"; lines without a colon give one piece and are skipped.
                        String[] sp = ele.split(":");
                        if (sp == null || sp.length < 2) {
                            continue;
                        }
                        if ("IMEI1".equals(sp[0])) {
                            mImei = sp[1].trim();
                        } else if ("IMEI2".equals(sp[0])) {
                            mImei2 = sp[1].trim();
                        } else if ("MEID".equals(sp[0])) {
                            mMeid = sp[1].trim();
                        }
                    }
                } else if (msg != null && msg.contains("IMEI") && !mTelephonyManager.isMultiSimEnabled()) {
                    String[] element = msg.split("\n");

                    for (String ele : element) {
                        if (is_factory_mode) {
                            LogUtil.d(TAG, "ele:" + ele);
                        }
                        String[] sp = ele.split(":");
                        if (sp == null || sp.length < 2) {
                            continue;
                        }
                        if ("IMEI".equals(sp[0])) {
                            mImei = sp[1].trim();
                        } else if ("MEID".equals(sp[0])) {
                            mMeid = sp[1].trim();
                        }
                    }
                }
                // Without an IMEI, mImeiBitmap stays null and mHandler leaves the image view
                // empty.
                if (null != mImei && mImei.length() > 0) {
                    int wt = mWidth*2/5;
                    mImeiBitmap = EncodingHandler.createQRImage(mImei, wt);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Sent outside the try, so the text lines are filled even when reading or encoding
            // throws; fields never set print as "null".
            mHandler.obtainMessage(1).sendToTarget();
        }
    }

    /**
     * Built while the activity is constructed on the main thread, so its messages run there. What
     * 0 sends the screen to sleep; what 1 shows the results of ImeiThread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                ScreenManagerUtil.goToSleep(mContext);
            } else if (msg.what == 1) {
                // show final result
                if (null != mImeiBitmap) {
                    mImeiBarcode.setBackground(new BitmapDrawable(mContext.getResources(), mImeiBitmap));
                }

                // Multi-SIM shows three lines; otherwise the title becomes "IMEI:" and the second
                // IMEI line is hidden.
                if (mTelephonyManager.isMultiSimEnabled()) {
                    mImeiText.setText("IMEI1: " + mImei);
                    mImei2Text.setText("IMEI2: " + mImei2);
                    mMeidText.setText("MEID: " + mMeid);
                } else {
                    mImeiBarcodeTitle.setText("IMEI:");
                    mImeiText.setText("IMEI: " + mImei);
                    mMeidText.setText("MEID: " + mMeid);
                    mImei2Text.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Stores each message's text in mBarcode; only MSG_UPDATE_PCB_ID also writes it to the barcode
     * line.
     */
    private Handler mUpdateHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "handleMessage: " + msg.what);

            // updateView turns null text into "null", so a message from it always has a non-null
            // obj.
            if (null == msg.obj) {
                LogUtil.d(TAG, "msg.obj is null");
                return;
            }
            String text = msg.obj.toString();
            mBarcode = text;
            switch (msg.what) {
                case MSG_UPDATE_PCB_ID:
                    mBarcodeText.setText("BARCODE: " + mBarcode);
                default:
                    break;
            }
        }
    };

    /**
     * What code that BackgroundThread sends through updateView to put the PCB ID on the barcode
     * line.
     */
    private final int MSG_UPDATE_PCB_ID = 101;

    /**
     * Set current brightness to the activity
     */
    private void setWindowBrightness(Activity activity, float brightness) {
        // 1f asks for full brightness; -1f, used in onDestroy, means no override, so the user's
        // brightness setting applies again.
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = brightness;
        window.setAttributes(lp);
    }

    private void updateView(int msg_id, String text) {
        LogUtil.d(TAG, "updateSummaryItem: " + msg_id);

        // A missing PCB ID is passed on as the text "null", so the barcode line reads "BARCODE:
        // null" rather than staying unchanged.
        if (null == text) {
            LogUtil.d(TAG, "msg_id: " + msg_id + " is null");
            text = "null";
        }

        Message msg = new Message();
        msg.what = msg_id;
        msg.obj = text;
        mUpdateHandle.sendMessage(msg);
    }
}
