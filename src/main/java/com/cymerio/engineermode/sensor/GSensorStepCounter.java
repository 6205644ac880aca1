/*
 * Shows two step readings side by side: the platform step-counter sensor, counted from a baseline
 * the user can reset, and a raw value read from a sysfs file five times a second. The sensor
 * listener takes the first nonzero reading as its baseline and then shows the difference; the zero
 * button re-arms the baseline. A background Runnable posts an update message every 200 ms to a
 * main-thread handler, which reads the file and shows its value. onDestroy unregisters the
 * listener and clears runFlag to end that loop.
 */
package com.cymerio.engineermode.sensor;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;

public class GSensorStepCounter extends Activity {

    private static final String TAG = "GSensorStepCounter";
    private static final int UPDATEIDENTIFIER = 0x101;
    /**
     * Sysfs path read by readRegister; GSensorTestTab also checks that it exists to decide whether
     * this screen gets a tab.
     */
    public static final String STEP_COUNTER = "/sys/bus/platform/drivers/gsensor/sc_raw_data";

    Handler myHandler;
    private TextView text_step;
    private TextView text_register;
    private Button button_zero;
    private SensorManager sensorManager = null;
    private Sensor stepCounterSensor = null;
    /**
     * Baseline counter value, -1 until the first nonzero reading arrives.
     */
    private int step_temp = -1;
    /**
     * True until a baseline is taken; the zero button sets it again.
     */
    private boolean firstTime = true;
    private boolean runFlag = true;

    private View.OnClickListener zeroClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shows 0 at once; the next sensor event replaces the baseline.
            firstTime = true;
            text_step.setText(getString(R.string.step) + "0");
        }
    };

    SensorEventListener mySensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // TYPE_STEP_COUNTER reports a running total, so the shown steps are current total
            // minus baseline; for example, a baseline of 1200 and a later event of 1215 shows 15.
            if (firstTime) {
                step_temp = (int) event.values[0];
                // A zero reading is not taken as the baseline; firstTime stays true, so the next
                // event is tried again.
                if(step_temp ==0) {
                    return;
                }
                LogUtil.d(TAG, "step_temp = " + step_temp);
                text_step.setText(getString(R.string.step) + "0");
                firstTime = false;
            } else {
                int step = (int) event.values[0];
                LogUtil.d(TAG, "step = " + step);
                text_step.setText(getString(R.string.step)
                        + (step - step_temp));
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * Sizes the buffer with available(), reads once, drops the last character read and parses the
     * rest as an int. Any exception, including a parse failure, is printed and -1 is returned;
     * empty text after trimming also returns -1.
     */
    private int readRegister() {
        int result = -1;
        try {
            File fd = new File(STEP_COUNTER);
            FileInputStream mFile = new FileInputStream(fd);
            int len = mFile.available();
            byte buf[] = new byte[len];
            len = mFile.read(buf);
            String res = new String(buf, "UTF-8");
            // len is the byte count actually read, so text such as "37\n" becomes "37" and parses
            // as 37.
            res = res.substring(0, len-1);
            LogUtil.d(TAG, "res = " + res);
            if (!res.equals("")) {
                result = Integer.parseInt(res);
            }
            mFile.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    class myThread implements Runnable {
        @Override
        public void run() {
            // Loops until onDestroy clears runFlag or the thread is interrupted; re-setting the
            // interrupt flag in the catch makes the loop condition see it.
            while (!(Thread.currentThread().isInterrupted()) && runFlag) {
                Message message = new Message();
                message.what = UPDATEIDENTIFIER;
                myHandler.sendMessage(message);
                try {
                    Thread.sleep(200); // 休眠200毫秒
                } catch (InterruptedException e) {
                     Thread.currentThread().interrupt();
                }
            }
        }
    }

    protected void onCreate(Bundle icicle) {
        LogUtil.d(TAG, "onCreate");
        super.onCreate(icicle);
        setTitle(R.string.self_check);
        setContentView(R.layout.gsensor_stepcounter_screen);
        text_step = (TextView) findViewById(R.id.text_step);
        text_register = (TextView) findViewById(R.id.text_register);
        button_zero = (Button) findViewById(R.id.button_zero);

        button_zero.setOnClickListener(zeroClickListener);

        sensorManager = (SensorManager) this
                .getSystemService(Context.SENSOR_SERVICE);
        stepCounterSensor = sensorManager
                .getDefaultSensor(Sensor.TYPE_STEP_COUNTER);

        if (stepCounterSensor != null) {
            LogUtil.d(TAG, "stepCounterSensor is not null");
            sensorManager.registerListener(mySensorListener,
                    stepCounterSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // Created before the thread starts, because the thread posts to it right away; each file
        // read therefore runs on the main thread.
        myHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case UPDATEIDENTIFIER:
                    int register_value = readRegister();
                    LogUtil.d(TAG, "register value is " + register_value);
                    text_register.setText(getString(R.string.register)
                            + register_value);
                    break;
                }
                super.handleMessage(msg);
            }
        };
        Thread myThread = new Thread(new myThread());// 创建子线程
        myThread.start();// 子线程开始运行

    }

    @Override
    protected void onDestroy() {
        LogUtil.d(TAG, "onDestory()");
        if (stepCounterSensor != null) {
            sensorManager.unregisterListener(mySensorListener);
        }
        // Ends the polling loop after its current sleep; the thread is neither joined nor
        // interrupted.
        runFlag = false;
        super.onDestroy();
    }

}
