/*
 * Runs a vibrator endurance test through the play_roll node. The start button keeps the screen on
 * and writes the entered count to the node, while the stop button and onDestroy write 0. A shared
 * Timer polls the node once a second and shows its current value. Each tick goes from the timer
 * thread to RefreshTask, then to mplayTimesRunnable posted 100 ms later on mHandler, then to
 * message 0, whose handler reads the node and sets the text. onDestroy breaks this chain by
 * clearing mHandler first and then cancelling the timer.
 */
package com.cymerio.engineermode.motor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.verifytest.KeepScreenOnService;

import java.util.Timer;
import java.util.TimerTask;

public class LinearMotorLifeTest extends Activity {
    private static final String TAG = "LinearMotorLifeTest";
    private Button bt_start, bt_stop;
    private Context mContent;
    private TextView circle_times_TextView, play_times_TextView, play_times_data_TextView;
    private EditText circle_times_data_EditText;
    private HandlerThread mHT;
    private Handler mHandler;
    /**
     * Because the timer is static, one timer serves every instance: onCreate schedules one only
     * when none exists, and onDestroy cancels and clears it.
     */
    static private Timer mTimer = null;
    private final static String CIRCLE_TIMES_PATH = "/sys/class/leds/vibrator/play_roll";
    private final static String STOP_TEST_PATH = "/sys/class/leds/vibrator/play_roll";
    private String maxValue;
    private int VMAX_MIN = 1800, VMAX_MAX = 3600, testCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.linearmotor_life_test);
        setTitle(R.string.linear_motor_life_test);
        circle_times_TextView = (TextView) findViewById(R.id.circle_times);
        circle_times_data_EditText = (EditText) findViewById(R.id.circle_times_data);
        play_times_TextView = (TextView) findViewById(R.id.play_times);
        play_times_data_TextView = (TextView) findViewById(R.id.play_times_data);
        bt_stop = (Button) findViewById(R.id.bt_stop);
        bt_start = (Button) findViewById(R.id.bt_start);
        bt_start.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(LinearMotorLifeTest.this, KeepScreenOnService.class);
                startService(intent);

                String circle_times = circle_times_data_EditText.getText().toString();
                // An empty field writes nothing, though the keep-screen-on service has already
                // been started.
                if (circle_times != null && !"".equals(circle_times)) {
                    // Writes use the form "write_policy_file:value:path" with colons, while reads
                    // use "read_policy_file path" with a space.
                    AppFeature.sendMessage("write_policy_file:" + circle_times + ":" + CIRCLE_TIMES_PATH);
                }
            }
        });
        bt_stop.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                AppFeature.sendMessage("write_policy_file:" + 0 + ":" + STOP_TEST_PATH);
            }
        });
        mHT = new HandlerThread("LinearMotor");
        mHT.start();
        // The handler is built with the no-argument constructor on the thread running onCreate, so
        // handleMessage runs there and can set the TextView directly.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        String cur_circle_times = AppFeature.sendMessage("read_policy_file " + CIRCLE_TIMES_PATH);
                        play_times_data_TextView.setText(cur_circle_times);
                        LogUtil.d(TAG, "play times " + cur_circle_times);
                        break;
                    default:
                        break;
                }
            }
        };
        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.schedule(new RefreshTask(), 0, 1000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clearing mHandler makes later timer ticks post nothing, even before the timer itself is
        // cancelled.
        if (mHandler != null) {
            mHandler.removeCallbacks(mplayTimesRunnable);
            mHandler = null;
        }
        if (mHT != null) {
            mHT.quitSafely();
            mHT = null;
        }
        if (null != mTimer) {
            mTimer.cancel();
            mTimer = null;
        }
        // Writing 0 ends the motor run when the activity is destroyed, the same as pressing the
        // stop button.
        AppFeature.sendMessage("write_policy_file:" + 0 + ":" + STOP_TEST_PATH);
        super.onDestroy();
    }

    class RefreshTask extends TimerTask {
        public void run() {
            LogUtil.d(TAG, "RefreshTask start");
            // mHandler is copied to a local because onDestroy can null the field from another
            // thread between the check and the post.
            Handler handler = mHandler;
            if (handler != null) {
                handler.postDelayed(mplayTimesRunnable, 100);
            }
        }
    }

    Runnable mplayTimesRunnable = new Runnable() {
        public void run() {
            Message msg = new Message();
            msg.what = 0;
            Handler handler = mHandler;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        }
    };
}
