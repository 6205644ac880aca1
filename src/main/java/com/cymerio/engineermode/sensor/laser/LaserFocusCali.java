/*
 * Runs one laser ranging sensor calibration, chosen by the "sensor_type" and "cali_type" intent
 * extras, and shows its outcome. initOnCreate reads the extras that initWidgets depends on.
 * initWidgets accepts only three pairs (VL53L3 offset, VL53L3 crosstalk, TMF8801 crosstalk),
 * checks prerequisite calibrations through system properties, and schedules calibrateRunnable
 * three seconds later. startCalibration sends one cali_ command through AppFeature.sendMessage,
 * keeps the raw reply in mCaliVal and the pass flag in mIsCaliSuccess, then signals the base
 * handler so updateScreen can render them. onPause cancels a still-pending calibration and reports
 * mIsCaliSuccess through EngineerTestBase.returnResult.
 */
package com.cymerio.engineermode.sensor.laser;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.CaliTestBaseActivity;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

public class LaserFocusCali extends CaliTestBaseActivity{
    private static final String TAG = LaserFocusCali.class.getSimpleName();

    /**
     * Property keys also read by LaserFocusTest, which requires each of them to equal "1" before
     * it will test; this class itself reads only the VL53L3 crosstalk key and the TMF8801 clock
     * key.
     */
    public static final String PSIS_VL53L3_OFFSET = "persist.sys.cali.VL53L3.offset";
    public static final String PSIS_VL53L3_CROSSTALK = "persist.sys.cali.VL53L3.corsstalk";
    public static final String PSIS_TMF8801_CROSSTALK = "persist.sys.cali.TMF8801.crosstalk";
    public static final String PSIS_TMF8801_CLOCK = "persist.sys.cali.TMF8801.clock";

    private LinearLayout mLayout_1;
    private TextView mTxtTitle_1;
    private TextView mTxtCaliVal_1;
    private LinearLayout mLayout_2;
    private TextView mTxtTitle_2;
    private TextView mTxtCaliVal_2;
    private TextView mTxtCaliResult;
    /**
     * Raw reply of the last calibration command; updateScreen parses tags out of it, so it starts
     * as an empty string rather than null.
     */
    private String mCaliVal = "";

    private String mSensorType = null;
    private String mCaliType = null;
    private boolean isCaliOver = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initOnCreate() {
        setContentView(R.layout.laser_focus_cali);

        // Either extra may be null here; initWidgets rejects that case and finishes before using
        // them.
        mSensorType = getIntent().getStringExtra("sensor_type");
        mCaliType = getIntent().getStringExtra("cali_type");

        LogUtil.d(TAG, "mCaliType : " + mCaliType + " sensor_type : " + mSensorType);
    }

    @Override
    protected void initWidgets() {
        LogUtil.d(TAG, "initWidgets()");
        //开始读数据显示界面

        mTxtCaliResult = (TextView) findViewById(R.id.id_txt_cali_result);

        mLayout_1 = (LinearLayout) findViewById(R.id.id_layout_value_1);
        mTxtTitle_1 = (TextView) findViewById(R.id.id_txt_cali_title_1);
        mTxtCaliVal_1 = (TextView) findViewById(R.id.id_txt_cali_val_1);

        mLayout_2 = (LinearLayout) findViewById(R.id.id_layout_value_2);
        mTxtTitle_2 = (TextView) findViewById(R.id.id_txt_cali_title_2);
        mTxtCaliVal_2 = (TextView) findViewById(R.id.id_txt_cali_val_2);


        // Missing extras end the activity before any command is sent, and the return keeps the
        // branches below from calling equals on null.
        if (mSensorType == null || mCaliType == null) {
            Toast.makeText(this, "intent extra error!!", Toast.LENGTH_SHORT).show();
            LogUtil.d(TAG, "intent extra error 1!!");
            finish();
            return;
        }

        // The single-value cases hide the second row, while TMF8801 crosstalk keeps both rows, one
        // for crosstalk and one for bin.
        if (mSensorType.equals("VL53L3") && mCaliType.equals("offset")) {
            mTxtTitle_1.setText("Offset:");
            mLayout_2.setVisibility(View.GONE);
            setTitle(R.string.laser_focus_offset_cali_VL53L3);
        } else if (mSensorType.equals("VL53L3") && mCaliType.equals("crosstalk")) {
            mLayout_2.setVisibility(View.GONE);
            mTxtTitle_1.setText("Crosstalk:");
            setTitle(R.string.laser_focus_crosstalk_cali_VL53L3);
        } else if (mSensorType.equals("TMF8801") && mCaliType.equals("crosstalk")) {
            // TMF8801 crosstalk needs a prior clock calibration; without it, code 3 is reported
            // and no calibration is scheduled.
            if (!isCLockCalibrated(this)) {
                EngineerTestBase.returnResult(this, true, 3);
                return;
            }
            mTxtTitle_1.setText("Crosstalk:");
            mTxtTitle_2.setText("Bin:");
            setTitle(R.string.laser_focus_crosstalk_cali_TMF8801);
        } else {
            Toast.makeText(this, "intent extra error!!", Toast.LENGTH_SHORT).show();
            LogUtil.d(TAG, "intent extra error 2!!");
            finish();
            return;
        }

        // VL53L3 offset needs the crosstalk property to hold any non-empty value; this check runs
        // after the titles are set, so the screen is configured even when it aborts.
        if (mSensorType.equals("VL53L3") && mCaliType.equals("offset") &&
                "".equals(SystemUtil.getSystemProperty(PSIS_VL53L3_CROSSTALK, ""))) {
            Toast.makeText(this, "calibrate crosstalk first!!", Toast.LENGTH_SHORT).show();
            LogUtil.d(TAG, "calibrate crosstalk first!!");
            EngineerTestBase.returnResult(this, true, 3);
            return;
        }

        Toast.makeText(this, "begin calibration after 3s!!", Toast.LENGTH_SHORT).show();
        // onPause removes this callback, so leaving within three seconds means no command is ever
        // sent and the report carries whatever mIsCaliSuccess already held.
        mBaseHandler.postDelayed(new calibrateRunnable(), 3000);
    }

    private class calibrateRunnable implements Runnable {
        @Override
        public void run() {
            startCalibration("");
        }
    }

    @Override
    protected void onPause() {
        LogUtil.d(TAG, "onPause()");
        super.onPause();

        if (mBaseHandler != null){
            mBaseHandler.removeCallbacksAndMessages(null);
        }

        // The result is reported on every pause, whether or not a calibration has run.
        EngineerTestBase.returnResult(this, true, mIsCaliSuccess);
    }

    @Override
    protected void updateScreen(String msg) {
        // For VL53L3 offset success, the shown value is the sum of the inner and outer tags; for
        // example, the reply "inner[12] outer[34]" displays 46, and if either tag yields "" the
        // row is left unchanged. Other VL53L3 cases show the raw reply, and TMF8801 splits
        // photon_num and bin_value across the two rows.
        if (mSensorType.equals("VL53L3")) {
            if (mCaliType.equals("offset")) {
                if (mIsCaliSuccess) {
                    String inner_value = getTagValue(mCaliVal, "inner");
                    String outer_value = getTagValue(mCaliVal, "outer");
                    if (!inner_value.isEmpty() && !outer_value.isEmpty()) {
                        int sum_value = Integer.valueOf(inner_value) + Integer.valueOf(outer_value);
                        mTxtCaliVal_1.setText(String.valueOf(sum_value));
                    }
                } else {
                    mTxtCaliVal_1.setText(mCaliVal);
                }
            } else {
                mTxtCaliVal_1.setText(mCaliVal);
            }
        } else {
            String photon_num = getTagValue(mCaliVal, "photon_num");
            String bin_value = getTagValue(mCaliVal, "bin_value");
            mTxtCaliVal_1.setText(photon_num);
            mTxtCaliVal_2.setText(bin_value);
        }

        if (mIsCaliSuccess) {
            mTxtCaliResult.setText("  Success!!");
            mTxtCaliResult.setTextColor(Color.WHITE);
        } else {
            mTxtCaliResult.setText("  Fail!!");
            mTxtCaliResult.setTextColor(Color.RED);
        }
    }

    @Override
    protected void startCalibration(String msg) {
        LogUtil.d(TAG, "startCalibration: msg = " + msg);

        // Stays empty for an unknown sensor, but initWidgets rejects those before any calibration
        // is scheduled.
        String msgFlag = "";
        if (mSensorType.equals("VL53L3")) {
            msgFlag = "operate_laser_VL53L3 ";
        } else if (mSensorType.equals("TMF8801")) {
            msgFlag = "operate_laser_TMF8801 ";
        }

        // Builds, for example, "operate_laser_VL53L3 cali_offset" from the sensor prefix and
        // cali_type; a reply of "error" or "" marks failure, and anything else counts as success.
        String rsp = AppFeature.sendMessage(msgFlag + "cali_" + mCaliType);
        LogUtil.d(TAG, "rsp = " + rsp);

        if (rsp.equals("error") || rsp.equals("")) {
            mIsCaliSuccess = false;
        } else {
            mIsCaliSuccess = true;
        }

        mCaliVal = rsp;

        // Signalled only after mCaliVal and mIsCaliSuccess are both set, so whatever the handler
        // triggers sees a matching pair.
        mBaseHandler.sendEmptyMessage(-1);
    }

    @Override
    protected void startTest(String msg) {
    }

    // Extracts the value in the brackets following the tag, as in "tag[value]"
    private String getTagValue(String parameters, String tag) {
        // Worked example for tag "outer" in "inner[12] outer[34]": indexOf gives 10, and the +1
        // skips the tag's first letter, so tagStart is "uter[34]"; start 4 and end 7 then give
        // "34". If the tag is absent, indexOf is -1, tagStart is the whole string, and the first
        // bracketed value is returned.
        String tagStart = parameters.substring(parameters.indexOf(tag + "[") + 1);
        String value = "";

        // A reply with no brackets gives "", which the offset branch of updateScreen tests for
        // before parsing.
        if (parameters.contains("[") &&
                parameters.contains("]")) {
            int start = tagStart.indexOf("[");
            int endpos = tagStart.indexOf("]");
            value = tagStart.substring(start + 1,endpos);
            LogUtil.d(TAG, "getTagValue() : " + tag + ":" +value);
        }

        return value;
    }

    private boolean isCLockCalibrated(Context context){
        String cali = "1";
        // Defaults to "0", so an unset property counts as uncalibrated; only the exact string "1"
        // passes, and a failure shows a toast on the given context.
        String val = SystemUtil.getSystemProperty(PSIS_TMF8801_CLOCK, "0");
        if (!cali.equals(val)){
            Toast.makeText(context, "clock cali first!!", Toast.LENGTH_SHORT).show();
            LogUtil.d(TAG, "error::clock cali first!!");
            return false;
        }

        return true;
    }
}
