/*
 * Polls the SAR sensors in a background loop and shows their diff, offset and near/far readings.
 * Each pass asks the engineering sensor test interface for sensor A raw data and its near/far
 * result, and does the same for sensor B when the B feature flag is on. It copies the results into
 * int fields and signals mBaseHandler with message -1 so the screen can be redrawn from those
 * fields. initWidgets starts the loop through startTest, and onPause ends it by setting stop and
 * interrupting the thread. A DSI button opens a dialog that writes or clears a fixed-DSI system
 * property, with the input checked in setFixedDsi.
 */
package com.cymerio.engineermode.sensor.sar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.sensor.barometer.SensorTestBaseUtil;
import com.cymerio.engineermode.CaliTestBaseActivity;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

public class SarReduceTest extends CaliTestBaseActivity {

    private static final String TAG = SarReduceTest.class.getSimpleName();
    /**
     * Key of the system property that the DSI dialog shows as its starting text and that the reset
     * and confirm buttons write.
     */
    private static final String PROP_DSI_FIXED = "persist.sys.vivo.fixeddsi";

    /**
     * Supplies the test interface and the result arrays TestVal, DefBase, MinBase and MaxBase.
     * Every request overwrites these arrays, so the loop copies what it needs before it issues the
     * next request.
     */
    private SensorTestBaseUtil mSensorUtil = null;
    private SarSensorUtil mSarUtil = null;

    /**
     * Labels for sensor A diff, one per CS channel. CS3 and CS4 are only rewritten once five
     * channels are reported.
     */
    private TextView mTxtSarADiffCs0;
    private TextView mTxtSarADiffCs1;
    private TextView mTxtSarADiffCs2;
    private TextView mTxtSarADiffCs3;
    private TextView mTxtSarADiffCs4;

    private TextView mTxtSarAOffsetCs0;
    private TextView mTxtSarAOffsetCs1;
    private TextView mTxtSarAOffsetCs2;
    private TextView mTxtSarAOffsetCs3;
    private TextView mTxtSarAOffsetCs4;

    private TextView mTxtSarBDiffCs0;
    private TextView mTxtSarBDiffCs1;
    private TextView mTxtSarBDiffCs2;
    private TextView mTxtSarBDiffCs3;
    private TextView mTxtSarBDiffCs4;

    private TextView mTxtSarBOffsetCs0;
    private TextView mTxtSarBOffsetCs1;
    private TextView mTxtSarBOffsetCs2;
    private TextView mTxtSarBOffsetCs3;
    private TextView mTxtSarBOffsetCs4;

    private TextView mTxtSarState;
    private TextView mTxtSarNVState;

    private LinearLayout mSarBOffsetLayout;
    private LinearLayout mSarBDiffLayout;

    /**
     * Written by the polling thread and read by updateScreen. The CS3 and CS4 fields are only set
     * when the driver reports channel code 4, so otherwise they stay 0.
     */
    private int mSarADiffCs0Val;
    private int mSarADiffCs1Val;
    private int mSarADiffCs2Val;
    private int mSarADiffCs3Val;
    private int mSarADiffCs4Val;

    private int mSarAOffsetCs0Val;
    private int mSarAOffsetCs1Val;
    private int mSarAOffsetCs2Val;
    private int mSarAOffsetCs3Val;
    private int mSarAOffsetCs4Val;

    private int mSarBDiffCs0Val;
    private int mSarBDiffCs1Val;
    private int mSarBDiffCs2Val;
    private int mSarBDiffCs3Val;
    private int mSarBDiffCs4Val;

    private int mSarBOffsetCs0Val;
    private int mSarBOffsetCs1Val;
    private int mSarBOffsetCs2Val;
    private int mSarBOffsetCs3Val;
    private int mSarBOffsetCs4Val;

    /**
     * Starts at 3 and becomes 5 the first time either sensor reports channel code 4. Nothing sets
     * it back, so it stays 5 after that.
     */
    private int mChannelNumber = 3;
    private int mSarState = 0; // 0:失效 1：有效
    private int mSarAState = 0; // 0:失效 1：有效
    private int mSarBState = 0; // 0:失效 1：有效

    /**
     * startTest clears stop and onPause sets it, and the loop checks it once at the top of each
     * pass.
     */
    private Thread testThread = null;
    private boolean stop = false;

    @Override
    protected void initOnCreate() {
        setContentView(R.layout.sar_reduce_test);

        mSensorUtil = new SensorTestBaseUtil();
        mSarUtil = new SarSensorUtil();
    }

    @Override
    protected void initWidgets() {
        mTxtSarADiffCs0 = (TextView) findViewById(R.id.id_txt_sar_a_diff_cs0);
        mTxtSarADiffCs1 = (TextView) findViewById(R.id.id_txt_sar_a_diff_cs1);
        mTxtSarADiffCs2 = (TextView) findViewById(R.id.id_txt_sar_a_diff_cs2);
        mTxtSarADiffCs3 = (TextView) findViewById(R.id.id_txt_sar_a_diff_cs3);
        mTxtSarADiffCs4 = (TextView) findViewById(R.id.id_txt_sar_a_diff_cs4);

        mTxtSarAOffsetCs0 = (TextView) findViewById(R.id.id_txt_sar_a_offset_cs0);
        mTxtSarAOffsetCs1 = (TextView) findViewById(R.id.id_txt_sar_a_offset_cs1);
        mTxtSarAOffsetCs2 = (TextView) findViewById(R.id.id_txt_sar_a_offset_cs2);
        mTxtSarAOffsetCs3 = (TextView) findViewById(R.id.id_txt_sar_a_offset_cs3);
        mTxtSarAOffsetCs4 = (TextView) findViewById(R.id.id_txt_sar_a_offset_cs4);

        mTxtSarBDiffCs0 = (TextView) findViewById(R.id.id_txt_sar_b_diff_cs0);
        mTxtSarBDiffCs1 = (TextView) findViewById(R.id.id_txt_sar_b_diff_cs1);
        mTxtSarBDiffCs2 = (TextView) findViewById(R.id.id_txt_sar_b_diff_cs2);
        mTxtSarBDiffCs3 = (TextView) findViewById(R.id.id_txt_sar_b_diff_cs3);
        mTxtSarBDiffCs4 = (TextView) findViewById(R.id.id_txt_sar_b_diff_cs4);

        mTxtSarBOffsetCs0 = (TextView) findViewById(R.id.id_txt_sar_b_offset_cs0);
        mTxtSarBOffsetCs1 = (TextView) findViewById(R.id.id_txt_sar_b_offset_cs1);
        mTxtSarBOffsetCs2 = (TextView) findViewById(R.id.id_txt_sar_b_offset_cs2);
        mTxtSarBOffsetCs3 = (TextView) findViewById(R.id.id_txt_sar_b_offset_cs3);
        mTxtSarBOffsetCs4 = (TextView) findViewById(R.id.id_txt_sar_b_offset_cs4);

        mTxtSarState = (TextView) findViewById(R.id.id_txt_sar_state);
        mTxtSarNVState = (TextView) findViewById(R.id.id_txt_sar_nv_state);

        mSarBOffsetLayout = (LinearLayout) findViewById(R.id.id_layout_sar_b_offset);
        mSarBDiffLayout = (LinearLayout) findViewById(R.id.id_layout_sar_b_diff);

        // CS3 and CS4 get a fixed zero text here because updateScreen leaves these labels
        // untouched while mChannelNumber is 3.
        mTxtSarADiffCs3.setText("CS3: 0");
        mTxtSarADiffCs4.setText("CS4: 0");

        mTxtSarAOffsetCs3.setText("CS3: 0");
        mTxtSarAOffsetCs4.setText("CS4: 0");

        mTxtSarBDiffCs3.setText("CS3: 0");
        mTxtSarBDiffCs4.setText("CS4: 0");

        mTxtSarBOffsetCs3.setText("CS3: 0");
        mTxtSarBOffsetCs4.setText("CS4: 0");

        // Without B support the B rows are hidden and the loop never queries B, so every B field
        // stays 0.
        if (!AppFeature.BBK_SAR_B_SUPPORT) {
            mSarBOffsetLayout.setVisibility(View.GONE);
            mSarBDiffLayout.setVisibility(View.GONE);
        }

        // Polling starts only after every label that updateScreen writes has been bound.
        startTest(null);
    }

    /**
     * The info argument is not used. The method renders whatever the polling thread last stored in
     * the fields.
     */
    @Override
    protected void updateScreen(String info) {
        // 获取Diff
        mTxtSarADiffCs0.setText("CS0: " + mSarADiffCs0Val);
        mTxtSarADiffCs1.setText("CS1: " + mSarADiffCs1Val);
        mTxtSarADiffCs2.setText("CS2: " + mSarADiffCs2Val);
        if (mChannelNumber == 5) {
            mTxtSarADiffCs3.setText("CS3: " + mSarADiffCs3Val);
            mTxtSarADiffCs4.setText("CS4: " + mSarADiffCs4Val);
        }

        mTxtSarAOffsetCs0.setText("CS0: " + mSarAOffsetCs0Val);
        mTxtSarAOffsetCs1.setText("CS1: " + mSarAOffsetCs1Val);
        mTxtSarAOffsetCs2.setText("CS2: " + mSarAOffsetCs2Val);
        if (mChannelNumber == 5) {
            mTxtSarAOffsetCs3.setText("CS3: " + mSarAOffsetCs3Val);
            mTxtSarAOffsetCs4.setText("CS4: " + mSarAOffsetCs4Val);
        }

        mTxtSarBDiffCs0.setText("CS0: " + mSarBDiffCs0Val);
        mTxtSarBDiffCs1.setText("CS1: " + mSarBDiffCs1Val);
        mTxtSarBDiffCs2.setText("CS2: " + mSarBDiffCs2Val);
        if (mChannelNumber == 5) {
            mTxtSarBDiffCs3.setText("CS3: " + mSarBDiffCs3Val);
            mTxtSarBDiffCs4.setText("CS4: " + mSarBDiffCs4Val);
        }

        mTxtSarBOffsetCs0.setText("CS0: " + mSarBOffsetCs0Val);
        mTxtSarBOffsetCs1.setText("CS1: " + mSarBOffsetCs1Val);
        mTxtSarBOffsetCs2.setText("CS2: " + mSarBOffsetCs2Val);
        if (mChannelNumber == 5) {
            mTxtSarBOffsetCs3.setText("CS3: " + mSarBOffsetCs3Val);
            mTxtSarBOffsetCs4.setText("CS4: " + mSarBOffsetCs4Val);
        }

        if (mSarState == 1) {
            mTxtSarState.setText(R.string.sar_state_enable);
        } else {
            mTxtSarState.setText(R.string.sar_state_disable);
        }
        // Maps the two near/far flags to one of four strings: both valid gives all, only A gives
        // up, only B gives down, and neither gives none. Without B support mSarBState stays 0, so
        // only up or none can appear.
        if (mSarAState == 1 && mSarBState == 1) {
            mTxtSarNVState.setText(R.string.sar_nv_all);
        } else if (mSarAState == 1 && mSarBState == 0) {
            mTxtSarNVState.setText(R.string.sar_nv_up);
        } else if (mSarAState == 0 && mSarBState == 1) {
            mTxtSarNVState.setText(R.string.sar_nv_down);
        } else {
            mTxtSarNVState.setText(R.string.sar_nv_none);
        }
    }

    // 实时数据检测线程
    private Runnable mSarUpdateRunnable = new Runnable() {

        @Override
        public void run() {
            // ret is only logged, and the fields are filled from the result arrays whatever its
            // value.
            int ret = 0;

            // Each pass runs A raw data, then A near/far, and then B raw data and B near/far when
            // B is supported. It then signals the handler and sleeps 500 ms.
            while (!stop) {
                // 启动A RawData检测
                mSensorUtil.mEngineerVivoSensorTest.engineerVivoSensorTest(mSarUtil.SAR_A_RAWDATA, mSensorUtil.mVivoSensorResult, mSensorUtil.arg, 1);
                ret = mSensorUtil.mVivoSensorResult.getAllTestResult(mSensorUtil.TestVal, mSensorUtil.DefBase, mSensorUtil.MinBase, mSensorUtil.MaxBase);
                LogUtil.d(TAG, "SAR_A_RAWDATA : ret = " + ret);
                mSensorUtil.mVivoSensorResult.showTestResult();

                // 更新Diff
                mSarADiffCs0Val = (int) mSensorUtil.DefBase[0];
                mSarADiffCs1Val = (int) mSensorUtil.DefBase[1];
                mSarADiffCs2Val = (int) mSensorUtil.DefBase[2];

                // 更新A Offset
                mSarAOffsetCs0Val = (int) mSensorUtil.TestVal[0];
                mSarAOffsetCs1Val = (int) mSensorUtil.TestVal[1];
                mSarAOffsetCs2Val = (int) mSensorUtil.TestVal[2];

                // 判断CS的个数，因为上层根据驱动的返回值判断,驱动串口返回情况是高16位是通道的个数，低16位为DSI0还是DSI1
                int channel = ((int) (mSensorUtil.MinBase[1])) & 0x000F0000;
                channel = channel >> 16;
                LogUtil.d(TAG, "MinBase[1] : " + (int) mSensorUtil.MinBase[1] + ", channel = " + channel);

                // Only code 4 changes the channel count, and any other code is ignored.
                switch (channel) {
                    case 4: {
                        mChannelNumber = 5;
                    }
                    break;
                }

                if (channel == 4) {
                    // In the five-channel case the extra readings come from other array slots:
                    // diff CS3 from MinBase[2], diff CS4 from MaxBase[1], offset CS3 from
                    // MaxBase[0] and offset CS4 from MaxBase[2].
                    mSarADiffCs3Val = (int) mSensorUtil.MinBase[2];
                    mSarADiffCs4Val = (int) mSensorUtil.MaxBase[1];

                    mSarAOffsetCs3Val = (int) mSensorUtil.MaxBase[0];
                    mSarAOffsetCs4Val = (int) mSensorUtil.MaxBase[2];
                }

                // 检测A近远距离
                mSensorUtil.mEngineerVivoSensorTest.engineerVivoSensorTest(
                        mSarUtil.SAR_A_NEAR_FAR_TEST, mSensorUtil.mVivoSensorResult,
                        mSensorUtil.arg, 1);
                // The near/far request refills the same arrays, which is why the A raw values had
                // to be copied out before this call.
                ret = mSensorUtil.mVivoSensorResult
                        .getAllTestResult(mSensorUtil.TestVal,
                                mSensorUtil.DefBase,
                                mSensorUtil.MinBase,
                                mSensorUtil.MaxBase);
                LogUtil.d(TAG, "SAR_A_NEAR_FAR_TEST : ret = " + ret);
                // A DefBase[0] of 0 or 1 counts as valid. Any other value, for example 2 or -1,
                // marks sensor A as invalid.
                if (mSensorUtil.DefBase[0] == 0 || mSensorUtil.DefBase[0] == 1) {
                    mSarAState = 1;
                } else {
                    mSarAState = 0;
                }

                // The B block mirrors A with its own request codes, the same array layout and the
                // same channel decode.
                if (AppFeature.BBK_SAR_B_SUPPORT) {
                    // 启动B RawData检测
                    mSensorUtil.mEngineerVivoSensorTest.engineerVivoSensorTest(mSarUtil.SAR_B_RAWDATA, mSensorUtil.mVivoSensorResult, mSensorUtil.arg, 1);
                    ret = mSensorUtil.mVivoSensorResult.getAllTestResult(mSensorUtil.TestVal, mSensorUtil.DefBase, mSensorUtil.MinBase, mSensorUtil.MaxBase);
                    LogUtil.d(TAG, "SAR_B_RAWDATA : ret = " + ret);
                    mSensorUtil.mVivoSensorResult.showTestResult();

                    // 更新B Diff
                    mSarBDiffCs0Val = (int) mSensorUtil.DefBase[0];
                    mSarBDiffCs1Val = (int) mSensorUtil.DefBase[1];
                    mSarBDiffCs2Val = (int) mSensorUtil.DefBase[2];

                    // 更新B Offset
                    mSarBOffsetCs0Val = (int) mSensorUtil.TestVal[0];
                    mSarBOffsetCs1Val = (int) mSensorUtil.TestVal[1];
                    mSarBOffsetCs2Val = (int) mSensorUtil.TestVal[2];

                    // 判断CS的个数，因为上层根据驱动的返回值判断,驱动串口返回情况是高16位是通道的个数，低16位为DSI0还是DSI1
                    channel = ((int) (mSensorUtil.MinBase[1])) & 0x000F0000;
                    channel = channel >> 16;
                    LogUtil.d(TAG, "MinBase[1] : " + (int) mSensorUtil.MinBase[1] + ", channelB = " + channel);

                    switch (channel) {
                        case 4: {
                            mChannelNumber = 5;
                        }
                        break;
                    }

                    if (channel == 4) {
                        mSarBDiffCs3Val = (int) mSensorUtil.MinBase[2];
                        mSarBDiffCs4Val = (int) mSensorUtil.MaxBase[1];

                        mSarBOffsetCs3Val = (int) mSensorUtil.MaxBase[0];
                        mSarBOffsetCs4Val = (int) mSensorUtil.MaxBase[2];
                    }

                    // 检测B近远距离
                    mSensorUtil.mEngineerVivoSensorTest.engineerVivoSensorTest(
                            mSarUtil.SAR_B_NEAR_FAR_TEST, mSensorUtil.mVivoSensorResult,
                            mSensorUtil.arg, 1);
                    ret = mSensorUtil.mVivoSensorResult
                            .getAllTestResult(mSensorUtil.TestVal,
                                    mSensorUtil.DefBase,
                                    mSensorUtil.MinBase,
                                    mSensorUtil.MaxBase);
                    LogUtil.d(TAG, "SAR_B_NEAR_FAR_TEST : ret = " + ret);
                    // Uses the same validity rule as A: a DefBase[0] of 0 or 1 means valid.
                    if (mSensorUtil.DefBase[0] == 0 || mSensorUtil.DefBase[0] == 1) {
                        mSarBState = 1;
                    } else {
                        mSarBState = 0;
                    }
                }

                // 更新SAR状态
                if (mSarAState == 1 || mSarBState == 1) {
                    mSarState = 1;
                } else {
                    mSarState = 0;
                }


                // Signals the base activity's handler with message -1 so the display can be
                // refreshed from the fields set above.
                mBaseHandler.sendEmptyMessage(-1);
                try {
                    // This sleep sets the polling rate. An interrupt from onPause cuts it short,
                    // the exception is printed, and the loop then sees stop and exits.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Left empty: this screen has no calibration step.
     */
    @Override
    protected void startCalibration(String arg0) {
    }

    @Override
    protected void startTest(String arg0) {
        // stop must be cleared before the thread starts, or a loop started after onPause would
        // exit on its first check.
        stop = false;
        testThread = new Thread(mSarUpdateRunnable);
        testThread.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause, stop test");
        // stop is set before the interrupt so the woken thread leaves the loop instead of starting
        // another pass.
        stop = true;

        if (testThread != null) {
            testThread.interrupt();
        }
        // Drops pending refresh messages so the screen is not redrawn after pausing.
        if (mBaseHandler != null) {
            mBaseHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 点击事件回调
     */
    public void buttonClick(View v) {
        // Only the DSI button is handled, and other views are ignored.
        switch (v.getId()) {
            case R.id.id_btn_dsi_set:
                showDsiSettingsDialog();
                break;

            default:
                break;
        }
    }

    /**
     * The number field is prefilled with the property's current value, or empty if it has none.
     * The positive button, labelled cancel, only closes the dialog. The negative button, labelled
     * reset, writes an empty value. The neutral button, labelled confirm, passes the text to
     * setFixedDsi.
     */
    private void showDsiSettingsDialog() {
        EditText dsiEditText = new EditText(this);
        dsiEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

        LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        dsiEditText.setLayoutParams(layoutParams);
        dsiEditText.setText(SystemUtil.getSystemProperty(PROP_DSI_FIXED, ""));
        layout.addView(dsiEditText);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setView(layout)
                .setTitle(R.string.sar_dsi_set);

        builder.setPositiveButton(R.string.sar_dsi_cancel, null);
        builder.setNegativeButton(R.string.sar_dsi_reset,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // 恢复为初始状态
                        SystemUtil.setSystemProperty(PROP_DSI_FIXED, "");
                    }
                });
        builder.setNeutralButton(R.string.sar_dsi_confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String dsiInput = dsiEditText.getText().toString();
                        setFixedDsi(dsiInput);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Empty input only shows a toast. Non-empty input must parse as an int: "2" is written as it
     * stands, while "99999999999" overflows int and shows the invalid-input toast without writing
     * anything.
     */
    private void setFixedDsi(String dsiInput) {
        LogUtil.d(TAG, "setFixedDsi = " + dsiInput);
        if (TextUtils.isEmpty(dsiInput)) {
            Toast.makeText(SarReduceTest.this, R.string.sar_dsi_tips_empty_input, Toast.LENGTH_SHORT).show();
        } else {
            try {
                // The parsed number is discarded. The call only validates the input, and the
                // original string is what gets stored.
                Integer.parseInt(dsiInput);
                SystemUtil.setSystemProperty(PROP_DSI_FIXED, dsiInput);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(SarReduceTest.this, R.string.sar_dsi_tips_invalid_input, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
