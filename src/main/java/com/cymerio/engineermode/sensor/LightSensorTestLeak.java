package com.cymerio.engineermode.sensor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.cymerio.engineermode.keycode.CameraModeTest;
import com.cymerio.engineermode.utils.LogUtil;
import com.quaveria.EngineerSensorTestResult;
import com.quaveria.EngineerVivoSensorTest;

/**
 * Light sensor leak test of the camera mode sequence: with the screen at full brightness, black
 * or (with "is_white_screen") white, five ambient-light readings are taken on a worker thread.
 * Their mean must lie in the leak range; the outcome goes back to the caller in the
 * "light_sensor_result" extra.
 */
public class LightSensorTestLeak extends Activity {
    private static final String TAG = "LightSensorTestLeak";
    private static final int MINIMUM_LEAK_VALUE = 0;
    private static final int MAXIMUM_LEAK_VALUE = 20;
    private static final int READ_COUNT = 5;
    private LinearLayout layout;
    private Handler mHandler;
    private EngineerVivoSensorTest mEngineerVivoSensorTest = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        layout = new LinearLayout(this);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(layout);
        boolean isWhiteScreen = getIntent().getBooleanExtra("is_white_screen", false);
        layout.setBackgroundColor(isWhiteScreen ? Color.WHITE : Color.BLACK);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = 1.0f;
        getWindow().setAttributes(lp);

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Intent intent = new Intent(LightSensorTestLeak.this, CameraModeTest.class);
                intent.putExtra("light_sensor_result", msg.what == 1);
                setResult(RESULT_OK, intent);
                finish();
            }
        };
        mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
        new Thread(mALSLeakTest).start();
    }

    private Runnable mALSLeakTest = new Runnable() {
        public void run() {
            float sum = 0;
            float[] lightTestVal = new float[3];
            float[] lightDefBase = new float[3];
            float[] lightMinBase = new float[3];
            float[] lightMaxBase = new float[3];
            int[] alsTestItem = new int[] {1};
            boolean pass = true;
            for (int i = 0; i < READ_COUNT && pass; i++) {
                EngineerSensorTestResult alsResult = new EngineerSensorTestResult();
                mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.ALS_RAWDATA_TEST,
                        alsResult, alsTestItem, alsTestItem.length);
                pass = alsResult.getAllTestResult(lightTestVal, lightDefBase, lightMinBase, lightMaxBase) == 1;
                sum += lightTestVal[0];
            }
            mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.ALS_CLOSE_DEVICE,
                    new EngineerSensorTestResult(), alsTestItem, alsTestItem.length);
            float mean = sum / READ_COUNT;
            LogUtil.d(TAG, "read ok = " + pass + ", mean = " + mean);
            pass = pass && mean >= MINIMUM_LEAK_VALUE && mean <= MAXIMUM_LEAK_VALUE;
            mHandler.sendEmptyMessage(pass ? 1 : 0);
        }
    };
}
