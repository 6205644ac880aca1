/*
 * Shows which gesture a device gesture sensor reports, counting events and showing the time of the
 * latest one. onCreate looks up the gesture sensor type by reflection on Sensor, then registers
 * the anonymous listener. Its boolean result is kept in mGestureEnabled. onPause unregisters the
 * listener and onResume registers it again, with the same flag tracking the registration. Each
 * sensor event turns its first value into an integer code, which the switch maps to a label, a log
 * line and a drawable.
 */
package com.cymerio.engineermode.sensor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InfraredGesture extends Activity {

    private static String TAG = "InfraredGesture";
    private SensorManager mSensorManager;
    /**
     * Resolved once in onCreate from sensortype and reused by onResume for each re-registration.
     */
    private Sensor mGestureSensor = null;
    private ImageView mImageView = null;
    private TextView mTextView = null;
    private TextView mTimeTextView = null;
    /**
     * Holds the result of the latest registerListener call and is cleared in onPause; the listener
     * also reads it to drop events while it is false.
     */
    private boolean mGestureEnabled = false;
    /**
     * Counts every nonzero gesture code received, including codes the switch does not know; the
     * shown code never resets it, so it carries across pause and resume.
     */
    private int mEventCounts = 0;
    /**
     * Stays -1 unless the reflective lookup of the Sensor field succeeds and yields a value of
     * zero or more.
     */
    private int sensortype  = -1;
    /**
     * Name of the public static field on android.hardware.Sensor whose int value gives the gesture
     * sensor type.
     */
    public static final String TYPE_GESTURE = "TYPE_GESTURE";

    /**
     * Receives gesture events; the GESTURE_* codes it matches on are declared inside this
     * anonymous class, after its two callbacks.
     */
    private SensorEventListener mGestureListener = new SensorEventListener() {
        // Runs for each event from the registered sensor: it checks the enable flag, updates the
        // counter and timestamp for nonzero codes, then updates the label and image through the
        // switch.
        @Override

        public void onSensorChanged(SensorEvent event) {
                // The float is narrowed by truncation toward zero, so a reported 17.0 becomes 17
                // and matches GESTURE_BOTTOM_SPEED_MID.
                int gesture = (int) event.values[0];
                // Events that arrive while the flag is false are only logged, so neither the
                // counter nor the views change.
                if (!mGestureEnabled) {
                    LogUtil.d(TAG, "mGestureEnabled=FALSE,won't handle this action=" + gesture);
                    return;
                }

                // Counting and time stamping come before the switch, so a nonzero code that hits
                // the default branch still bumps the count and refreshes the time line.
                if (gesture != GESTURE_NONE) {
                    mEventCounts++;

                    long mtime = System.currentTimeMillis();
                    Date date = new Date(mtime);
                    // The localized prefix is placed in front of the date pattern; SSS adds
                    // milliseconds, so closely spaced events can still be told apart.
                    SimpleDateFormat f = new SimpleDateFormat(getResources().getString(R.string.test_time) +": yyyy/MM/dd HH:mm:ss.SSS");
                    String mStrTime = f.format(date);
                    // Alternating colours make each new event visible even when the text barely
                    // changes: count 1 is red, count 2 blue, count 3 red again.
                    mTimeTextView.setTextColor((mEventCounts % 2 == 1) ? Color.RED : Color.BLUE);
                    mTimeTextView.setText(getResources().getString(R.string.test_times) +":" + mEventCounts + " " + mStrTime);
                    LogUtil.d(TAG, "Count:" + mEventCounts + " " + mStrTime + " gesture=" + gesture);
                }
                // Each known code sets the label to its constant name, logs it and shows an image;
                // GESTURE_NONE only logs, so the last label and image stay on screen.
                switch (gesture) {
                    case GESTURE_NONE:
                        LogUtil.d(TAG, "gesture value=\"" + gesture + "\" GESTURE_NONE");
                        break;
                    case GESTURE_BOTTOM:
                        mTextView.setText("GESTURE_BOTTOM");
                        LogUtil.d(TAG, "gesture value=\"" + gesture + "\" GESTURE_BOTTOM");
                        mImageView.setImageResource(R.drawable.bottom);
                        break;
                    case GESTURE_TOP:
                        mTextView.setText("GESTURE_TOP");
                        LogUtil.d(TAG, "gesture value=\"" + gesture + "\" GESTURE_TOP");
                        mImageView.setImageResource(R.drawable.top);
                        break;
                    case GESTURE_LEFT:
                        mTextView.setText("GESTURE_LEFT");
                        LogUtil.d(TAG, "gesture value=\"" + gesture + "\" GESTURE_LEFT");
                        mImageView.setImageResource(R.drawable.left);
                        break;
                    case GESTURE_RIGHT:
                        mTextView.setText("GESTURE_RIGHT");
                        LogUtil.d(TAG, "gesture value=\"" + gesture + "\" GESTURE_RIGHT");
                        mImageView.setImageResource(R.drawable.right);
                        break;
                    case GESTURE_LB:
                        mTextView.setText("GESTURE_LB");
                        LogUtil.d(TAG, "gesture value=\"" + gesture + "\" GESTURE_LB");
                        mImageView.setImageResource(R.drawable.lb);
                        break;
                    case GESTURE_LT:
                        mTextView.setText("GESTURE_LT");
                        LogUtil.d(TAG, "gesture value=\"" + gesture + "\" GESTURE_LT");
                        mImageView.setImageResource(R.drawable.lt);
                        break;
                    case GESTURE_RT:
                        mTextView.setText("GESTURE_RT");
                        LogUtil.d(TAG, "gesture value=\"" + gesture + "\" GESTURE_RT");
                        mImageView.setImageResource(R.drawable.rt);
                        break;
                    case GESTURE_RB:
                        mTextView.setText("GESTURE_RB");
                        LogUtil.d(TAG, "gesture value=\"" + gesture + "\" GESTURE_RB");
                        mImageView.setImageResource(R.drawable.rb);
                        break;
                    // Mid-speed codes reuse the plain direction drawables, so only the label tells
                    // them apart from the slow gestures.
                    case GESTURE_BOTTOM_SPEED_MID:
                        mTextView.setText("GESTURE_BOTTOM_SPEED_MID");
                        LogUtil.d(TAG, "gesture value=\"" + gesture + "\" GESTURE_BOTTOM_SPEED_MID");
                        mImageView.setImageResource(R.drawable.bottom);
                        break;
                    case GESTURE_TOP_SPEED_MID:
                        mTextView.setText("GESTURE_TOP_SPEED_MID");
                        LogUtil.d(TAG, "gesture value=\"" + gesture + "\" GESTURE_TOP_SPEED_MID");
                        mImageView.setImageResource(R.drawable.top);
                        break;
                    case GESTURE_LEFT_SPEED_MID:
                        mTextView.setText("GESTURE_LEFT_SPEED_MID");
                        LogUtil.d(TAG, "gesture value=\"" + gesture + "\" GESTURE_LEFT_SPEED_MID");
                        mImageView.setImageResource(R.drawable.left);
                        break;
                    case GESTURE_RIGHT_SPEED_MID:
                        mTextView.setText("GESTURE_RIGHT_SPEED_MID");
                        LogUtil.d(TAG, "gesture value=\"" + gesture + "\" GESTURE_RIGHT_SPEED_MID");
                        mImageView.setImageResource(R.drawable.right);
                        break;
                    case GESTURE_LB_SPEED_MID:
                        mTextView.setText("GESTURE_LB_SPEED_MID");
                        LogUtil.d(TAG, "gesture value=\"" + gesture + "\" GESTURE_LB_SPEED_MID");
                        mImageView.setImageResource(R.drawable.lb);
                        break;
                    case GESTURE_LT_SPEED_MID:
                        mTextView.setText("GESTURE_LT_SPEED_MID");
                        LogUtil.d(TAG, "gesture value=\"" + gesture + "\" GESTURE_LT_SPEED_MID");
                        mImageView.setImageResource(R.drawable.lt);
                        break;
                    case GESTURE_RT_SPEED_MID:
                        mTextView.setText("GESTURE_RT_SPEED_MID");
                        LogUtil.d(TAG, "gesture value=\"" + gesture + "\" GESTURE_RT_SPEED_MID");
                        mImageView.setImageResource(R.drawable.rt);
                        break;
                    case GESTURE_RB_SPEED_MID:
                        mTextView.setText("GESTURE_RB_SPEED_MID");
                        LogUtil.d(TAG, "gesture value=\"" + gesture + "\" GESTURE_RB_SPEED_MID");
                        mImageView.setImageResource(R.drawable.rb);
                        break;
                    // High-speed codes likewise share the direction drawables and differ only in
                    // their label.
                    case GESTURE_BOTTOM_SPEED_HIGH:
                        mTextView.setText("GESTURE_BOTTOM_SPEED_HIGH");
                        LogUtil.d(TAG, "gesture value=\"" + gesture + "\" GESTURE_BOTTOM_SPEED_HIGH");
                        mImageView.setImageResource(R.drawable.bottom);
                        break;
                    case GESTURE_TOP_SPEED_HIGH:
                        mTextView.setText("GESTURE_TOP_SPEED_HIGH");
                        LogUtil.d(TAG, "gesture value=\"" + gesture + "\" GESTURE_TOP_SPEED_HIGH");
                        mImageView.setImageResource(R.drawable.top);
                        break;
                    case GESTURE_LEFT_SPEED_HIGH:
                        mTextView.setText("GESTURE_LEFT_SPEED_HIGH");
                        LogUtil.d(TAG, "gesture value=\"" + gesture + "\" GESTURE_LEFT_SPEED_HIGH");
                        mImageView.setImageResource(R.drawable.left);
                        break;
                    case GESTURE_RIGHT_SPEED_HIGH:
                        mTextView.setText("GESTURE_RIGHT_SPEED_HIGH");
                        LogUtil.d(TAG, "gesture value=\"" + gesture + "\" GESTURE_RIGHT_SPEED_HIGH");
                        mImageView.setImageResource(R.drawable.right);
                        break;
                    case GESTURE_LB_SPEED_HIGH:
                        mTextView.setText("GESTURE_LB_SPEED_HIGH");
                        LogUtil.d(TAG, "gesture value=\"" + gesture + "\" GESTURE_LB_SPEED_HIGH");
                        mImageView.setImageResource(R.drawable.lb);
                        break;
                    case GESTURE_LT_SPEED_HIGH:
                        mTextView.setText("GESTURE_LT_SPEED_HIGH");
                        LogUtil.d(TAG, "gesture value=\"" + gesture + "\" GESTURE_LT_SPEED_HIGH");
                        mImageView.setImageResource(R.drawable.lt);
                        break;
                    case GESTURE_RT_SPEED_HIGH:
                        mTextView.setText("GESTURE_RT_SPEED_HIGH");
                        LogUtil.d(TAG, "gesture value=\"" + gesture + "\" GESTURE_RT_SPEED_HIGH");
                        mImageView.setImageResource(R.drawable.rt);
                        break;
                    case GESTURE_RB_SPEED_HIGH:
                        mTextView.setText("GESTURE_RB_SPEED_HIGH");
                        LogUtil.d(TAG, "gesture value=\"" + gesture + "\" GESTURE_RB_SPEED_HIGH");
                        mImageView.setImageResource(R.drawable.rb);
                        break;
                    // Each zoom level has its own drawable, level1 through level5.
                    case GESTURE_ZOOM_LEVEL1:
                        mTextView.setText("GESTURE_ZOOM_LEVEL1");
                        LogUtil.d(TAG, "gesture value=\"" + gesture + "\" GESTURE_ZOOM_LEVEL1");
                        mImageView.setImageResource(R.drawable.level1);
                        break;
                    case GESTURE_ZOOM_LEVEL2:
                        mTextView.setText("GESTURE_ZOOM_LEVEL2");
                        LogUtil.d(TAG, "gesture value=\"" + gesture + "\" GESTURE_ZOOM_LEVEL2");
                        mImageView.setImageResource(R.drawable.level2);
                        break;
                    case GESTURE_ZOOM_LEVEL3:
                        mTextView.setText("GESTURE_ZOOM_LEVEL3");
                        LogUtil.d(TAG, "gesture value=\"" + gesture + "\" GESTURE_ZOOM_LEVEL3");
                        mImageView.setImageResource(R.drawable.level3);
                        break;
                    case GESTURE_ZOOM_LEVEL4:
                        mTextView.setText("GESTURE_ZOOM_LEVEL4");
                        LogUtil.d(TAG, "gesture value=\"" + gesture + "\" GESTURE_ZOOM_LEVEL4");
                        mImageView.setImageResource(R.drawable.level4);
                        break;
                    case GESTURE_ZOOM_LEVEL5:
                        mTextView.setText("GESTURE_ZOOM_LEVEL5");
                        LogUtil.d(TAG, "gesture value=\"" + gesture + "\" GESTURE_ZOOM_LEVEL5");
                        mImageView.setImageResource(R.drawable.level5);
                        break;
                    // An unknown code leaves the label and image unchanged; the count and time
                    // above were already updated for it.
                    default:
                        return;
                }
        }

        // Accuracy changes are ignored; only gesture values matter here.
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        // The codes follow a bit layout: the low four bits hold the direction (bottom 1, top 2,
        // left 4, right 8).
        public static final int GESTURE_NONE = 0;
        public static final int GESTURE_BOTTOM = 1;
        public static final int GESTURE_TOP = 2;
        public static final int GESTURE_LEFT = 4;
        public static final int GESTURE_RIGHT = 8;
        // A diagonal is two direction bits ORed together: LB is LEFT 4 | BOTTOM 1 = 5, LT is 4 | 2
        // = 6, RB is 8 | 1 = 9, RT is 8 | 2 = 10.
        public static final int GESTURE_LB = 5;//left bottom
        public static final int GESTURE_LT = 6;
        public static final int GESTURE_RT = 10;
        public static final int GESTURE_RB = 9;
        // A mid-speed code adds 16 to the direction code, for example BOTTOM 1 + 16 = 17 and RT 10
        // + 16 = 26.
        public static final int GESTURE_BOTTOM_SPEED_MID = 17;
        public static final int GESTURE_TOP_SPEED_MID = 18;
        public static final int GESTURE_LEFT_SPEED_MID = 20;
        public static final int GESTURE_RIGHT_SPEED_MID = 24;
        public static final int GESTURE_LB_SPEED_MID = 21;
        public static final int GESTURE_LT_SPEED_MID = 22;
        public static final int GESTURE_RT_SPEED_MID = 26;
        public static final int GESTURE_RB_SPEED_MID = 25;
        // A high-speed code adds 32 instead, for example LEFT 4 + 32 = 36 and RB 9 + 32 = 41.
        public static final int GESTURE_BOTTOM_SPEED_HIGH = 33;
        public static final int GESTURE_TOP_SPEED_HIGH = 34;
        public static final int GESTURE_LEFT_SPEED_HIGH = 36;
        public static final int GESTURE_RIGHT_SPEED_HIGH = 40;
        public static final int GESTURE_LB_SPEED_HIGH = 37;
        public static final int GESTURE_LT_SPEED_HIGH = 38;
        public static final int GESTURE_RT_SPEED_HIGH = 42;
        public static final int GESTURE_RB_SPEED_HIGH = 41;
        // Zoom codes place the level number above the low eight bits: level 1 is 1 << 8 = 0x100,
        // up to level 5 at 0x500.
        public static final int GESTURE_ZOOM_LEVEL1 = 0x100;
        public static final int GESTURE_ZOOM_LEVEL2 = 0x200;
        public static final int GESTURE_ZOOM_LEVEL3 = 0x300;
        public static final int GESTURE_ZOOM_LEVEL4 = 0x400;
        public static final int GESTURE_ZOOM_LEVEL5 = 0x500;

        // These parts line up with the codes above: SPEED_MID << 4 is 16 and SPEED_HIGH << 4 is
        // 32, each added to a DIR_* value, and a ZOOM_LEVEL shifted left by 8 gives its
        // GESTURE_ZOOM code.
        private static final int SPEED_MID = 1;
        private static final int SPEED_HIGH = 2;
        private static final int DIR_BOTTOM = 1;
        private static final int DIR_TOP = 2;
        private static final int DIR_LEFT = 4;
        private static final int DIR_RIGHT = 8;
        private static final int DIR_LB = 5;
        private static final int DIR_LT = 6;
        private static final int DIR_RT = 10;
        private static final int DIR_RB = 9;
        private static final int ZOOM_LEVEL1 = 1;
        private static final int ZOOM_LEVEL2 = 2;
        private static final int ZOOM_LEVEL3 = 3;
        private static final int ZOOM_LEVEL4 = 4;
        private static final int ZOOM_LEVEL5 = 5;
        private static final int ZOOM_LEVEL_DEF = ZOOM_LEVEL3;
    };

    /**
     * Binds the three views, resolves the sensor type and registers the listener; the views must
     * be bound before registration, because events write to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.infrared_gesture);
        mImageView = (ImageView)findViewById(R.id.imageViewGesture);
        mTextView = (TextView)findViewById(R.id.textView);
        mTimeTextView = (TextView)findViewById(R.id.textViewTime);

        // Keeps the display on while this screen is shown, so a long gesture test is not broken by
        // screen timeout.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // The gesture sensor type is only reachable by reflection on Sensor.TYPE_GESTURE
        if (sensortype < 0) {
			// Any exception in the lookup, such as a missing field on the running platform, is
			// caught and leaves sensortype at -1.
			try {
				Class<?> sensorClass = Class.forName("android.hardware.Sensor");
				// For a static field, Field.get ignores its argument, so passing the Class object
				// just reads Sensor.TYPE_GESTURE.
				sensortype = (int) sensorClass.getField(TYPE_GESTURE).get(sensorClass);
				if (sensortype < 0) {
					LogUtil.d(TAG, "gesture not be surpported: sensortype is " + sensortype);
				} else {
					LogUtil.d(TAG, "sensortype = " + sensortype);
				}
			} catch (Exception e) {
				LogUtil.d(TAG, "get Sensor.TYPE_GESTURE failed, so gesture not be surpported :" + e.toString());
			}
		}
        // Asks for the default sensor of whatever type the lookup produced, including -1 if the
        // lookup failed.
        mGestureSensor = mSensorManager.getDefaultSensor(sensortype);
        // If registration fails the flag stays false, so incoming events are dropped and onResume
        // tries registering again.
        mGestureEnabled = mSensorManager.registerListener(mGestureListener, mGestureSensor, SensorManager.SENSOR_DELAY_NORMAL);
        // Both texts start black; events then switch the time line to red or blue.
        mTextView.setTextColor(Color.BLACK);
        mTimeTextView.setTextColor(Color.BLACK);

    }

    /**
     * Right after a successful onCreate the flag is already true, so this only registers again
     * after onPause has unregistered, or when an earlier attempt failed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!mGestureEnabled) {
            mGestureEnabled = mSensorManager.registerListener(mGestureListener, mGestureSensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Unregisters before calling super and clears the flag, so the next onResume registers again
     * and any late event is ignored.
     */
    @Override
    public void onPause() {
        if (mGestureEnabled) {
            mSensorManager.unregisterListener(mGestureListener);
            mGestureEnabled = false;
        }
        super.onPause();
    }
}
