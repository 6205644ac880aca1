/*
 * Shows a QR code or barcode built from a launch-intent string, places it on screen, and powers
 * the device off either after a commanded countdown or after the light and proximity sensors stay
 * covered. onCreate hands its launching intent to onNewIntent, which turns extras into handler
 * messages or a countdown; only the handler calls showPn and movePnPoint, and it also runs both
 * once-a-second countdowns. Sensor listeners and a polling thread, started in onResume and stopped
 * in onPause, feed mLightSensorValue, mProximityrValue and TestVal, which sensorTrigger reads on
 * each poll tick. Both countdowns end the same way: a ClearSdcardTask runs and
 * ProcessCommonCmd.callShutdown is called.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymerio.engineermode.socketcommand.ProcessCommonCmd;
import com.cymerio.engineermode.utils.ClearSdcardTask;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.PropertiesUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;
import com.quaveria.EngineerSensorTestResult;
import com.quaveria.EngineerVivoSensorTest;
import com.zxing.encoding.EncodingHandler;

public class PnActivity extends Activity {
    private final String TAG = "PnActivity";

    Context mContext;
    private Bitmap mPnBitmap = null;
    private TextView mTextView;
    private TextView mTextView1;
    private TextView mTextView2;
    private TextView mTextView3;
    private TextView mTextView4;
    /**
     * Seconds left on the commanded power-off countdown; it stays 0 until startShutdown sets it,
     * and onStop reads it to decide whether to relaunch.
     */
    private int mShutDownAtTime = 0;
    private int mShutDownSensorTime = 0; // sec
    private int mLightSensorValue = 10;
    /**
     * Starts at 10 rather than 0, so sensorTrigger cannot count a tick until the proximity
     * listener has reported 0.
     */
    private int mProximityrValue = 10;
    private int mTriggerTime = 0;// check time * 0.5 sec
    /**
     * True while the sensor countdown and the looping sound are running.
     */
    private boolean mTrigger = false;

    private static final int MESSAGE_SENSOR_SHUTDOWN_TIME = 0;
    private static final int MESSAGE_AT_SHUTDOWN_TIME = 1;
    private static final int MESSAGE_SENSOE_TRIGGER = 2;
    private static final int MESSAGE_SHOW_BITMAP = 3;
    private static final int MESSAGE_MOVE_BITMAP = 4;

    private static final int SENSOR_SHUTDOWN_TIME = 30;
    /**
     * Overwritten from properties on every registerSensor, and read by both the light listener and
     * sensorTrigger.
     */
    private static int LIGHT_TRIGGER_VALUE = 20;

    private MediaPlayer mSpeakerPlayer = null;
    private SensorManager mSensorManager = null;
    /**
     * Lock held for the whole of sensorTrigger.
     */
    private Object mObjetc = new Object();
    /**
     * Set in registerSensor; the proximity listener only accepts events whose sensor type equals
     * this value.
     */
    private int TYPE_PROXIMITY;
    /**
     * Registered only by startShutdown and unregistered in releaseResource, so these properties
     * are written only when the system shuts down while a countdown is armed.
     */
    final BroadcastReceiver usBroadcastReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equals(Intent.ACTION_SHUTDOWN)) {
                LogUtil.d(TAG, "set usb.config charging");
                SystemProperties.set("persist.sys.usb.config", "charging");
                SystemProperties.set("persist.sys.bbkem", "0");
            }
        }
    };

    private ImageView mPnImageView;
    private EngineerVivoSensorTest mEngineerVivoSensorTest = null;
    private EngineerSensorTestResult result = new EngineerSensorTestResult();
    /**
     * result and arg are shared with ProximityTask for each raw-data read.
     */
    private int[] arg = new int[1];
    private static final int PS_RAWDATA_TEST = 33;
    /**
     * Filled by getAllTestResult; TestVal[0] is the value shown as the proximity text.
     */
    private float TestVal[] = new float[3];
    private float DefBase[] = new float[3];
    private float MinBase[] = new float[3];
    private float MaxBase[] = new float[3];
    /**
     * Loop condition of ProximityTask; cleared in unresisterSensor.
     */
    private boolean mPsRunning = true;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pn_activity);

        // ORs fixed visibility bits into the decor view's current flags, so bits already set are
        // kept.
        int flag = getWindow().getDecorView().getSystemUiVisibility();
        flag |= 0x00001000;
        flag |= 2;
        flag |= 4;
        flag |= 256;
        flag |= 512;
        flag |= 1024;
        flag |= 4096;
        getWindow().getDecorView().setSystemUiVisibility(flag);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SECURE | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Brightness override for this window only, as a fraction of full brightness.
        lp.screenBrightness = 0.3f;
        getWindow().setAttributes(lp);
        mContext = this;

        ScreenManagerUtil.wakeup(this);
        mPnImageView = (ImageView) findViewById(R.id.pn_barcode_view);
        mTextView = (TextView) findViewById(R.id.pn_textview0);
        mTextView1 = (TextView) findViewById(R.id.pn_textview1);
        mTextView2 = (TextView) findViewById(R.id.pn_textview2);
        mTextView3 = (TextView) findViewById(R.id.pn_textview3);
        mTextView4 = (TextView) findViewById(R.id.pn_textview4);
        LogUtil.d(TAG, " onCreate()");
        // If the launching intent has none of the recognised extras, onNewIntent finishes the
        // activity right after creation.
        onNewIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        LogUtil.d(TAG, "onNewIntent:" + intent);
        if (intent != null) {
            // Extras are checked in the order pn, point, time, restart, and only the first one
            // present is acted on; a null intent or one with none of them finishes the activity.
            if (intent.hasExtra("pn")) {
                Message msg = mHandler.obtainMessage();
                msg.what = MESSAGE_SHOW_BITMAP;
                msg.obj = intent.getStringExtra("pn");
                mHandler.sendMessage(msg);
                return;
            } else if (intent.hasExtra("point")) {
                Message msg = mHandler.obtainMessage();
                msg.what = MESSAGE_MOVE_BITMAP;
                msg.obj = intent.getStringExtra("point");
                // The delay gives the bitmap shown by an earlier pn message time to be laid out
                // before it is moved.
                mHandler.sendMessageDelayed(msg, 400);
                return;
            } else if (intent.hasExtra("time")) {
                // 120 is used only when a time extra exists but is not stored as an int.
                startShutdown(intent.getIntExtra("time", 120));
                return;
            } else if (intent.hasExtra("restart")) {
                // The relaunch from onStop carries this extra, so it just wakes the screen and
                // keeps the current state.
                ScreenManagerUtil.wakeup(this);
                return;
            }
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerSensor();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unresisterSensor();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.d(TAG, "stop");
        // Runs on a new thread and relaunches this activity with the restart extra whenever it
        // stops with 10 or more seconds left on the countdown. With no countdown mShutDownAtTime
        // is 0, so nothing is relaunched; with 45 seconds left it is.
        new Thread() {
                public void run() {
                  if (mShutDownAtTime < 10) {//10sec before poweroff, do not restart
                     return;
                  }
                  LogUtil.d(TAG, "Don't exit. restart");
                  Intent i = new Intent(Intent.ACTION_MAIN);
                  i.putExtra("restart", "1");
                  i.setClass(PnActivity.this, PnActivity.class);
                  i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  startActivity(i);
                }
            }
        .start();
    }

    /**
     * Scans row by row and returns the index of the first row holding an exact Color.BLACK pixel,
     * which is the height of the blank top margin. Returns 0 for null, for an image with no black
     * pixel, and for black on row 0.
     */
    private int getBimapSpaceHeight(Bitmap bm) {
        if (bm == null) {
            return 0;
        }
        int w = bm.getWidth();
        int h = bm.getHeight();
        
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) { /* Read each cell*/
                if (Color.BLACK == bm.getPixel(x, y)) {
                    return y;
                }    
            }
        }
        return 0; 
    }

    /**
     * Same scan done column by column, giving the width of the blank left margin.
     */
    private int getBimapSpaceWidth(Bitmap bm) {
        if (bm == null) {
            return 0;
        }
        int w = bm.getWidth();
        int h = bm.getHeight();
       
        for (int x = 0; x < w; x++) { /* Read each cell*/
            for (int y = 0; y < h; y++) {
                if (Color.BLACK == bm.getPixel(x, y)) {
                    return x;
                }    
            }
        }
        return 0; 
    }
    /**
     * Expects "x,y" as two integers and moves pn_barcode_layout relative to the real display size;
     * any other shape returns, and parse errors are caught and printed.
     */
    private void movePnPoint(String point){
        LogUtil.d(TAG, " movePnPoint(" + point + ")");
        try {
            if (point == null) {
                LogUtil.d(TAG, "point is null");
                return;
            }
            String[] pns = point.split(",");
            if (pns == null || pns.length != 2 || mPnImageView == null || mPnBitmap == null) {
                LogUtil.d(TAG, "pns is null");
                return;
            }
            int x = Integer.parseInt(pns[0]);
            int y = Integer.parseInt(pns[1]);
            DisplayMetrics metric = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(metric);
            LogUtil.d(TAG, "width: " + metric.widthPixels + ", height: " + metric.heightPixels);
            LogUtil.d(TAG, "mPnBitmap.w(): " + mPnBitmap.getWidth() + ", mPnBitmap.h(): " + mPnBitmap.getHeight());
            int offsetY = getBimapSpaceHeight(mPnBitmap);
            int offsetX = getBimapSpaceWidth(mPnBitmap);
            LogUtil.d(TAG, "offsetX: " + offsetX + ", offsetY: " + offsetY);
            // Offsets are 30 minus the blank margin, so the visible code starts 30 px in. A margin
            // of 12 gives 18, and a margin of 0 gives 30.
            offsetY = (offsetY > 0) ? (30 - offsetY) : 30;
            offsetX = (offsetX > 0) ? (30 - offsetX) : 30;
            LogUtil.d(TAG, "offsetX: " + offsetX + ", offsetY: " + offsetY);
            boolean barcode = false;
            // Equal top and left offsets select the right-anchored placement below; unequal ones
            // centre the layout horizontally.
            if (offsetY == offsetX) {
                barcode = true; 
            }

            View louyt = findViewById(R.id.pn_barcode_layout);
            if (barcode) {
                // For example, a 1080 px display, x = 0, a 293 px bitmap and an offset of 18 give
                // 1080 - 0 - 293 - 18 = 769.
                louyt.setX(metric.widthPixels - x - mPnBitmap.getWidth() - offsetX);
            }else{
                // For example, (1080 - 600) / 2 = 240 for a 600 px bitmap.
                louyt.setX((metric.widthPixels - mPnBitmap.getWidth()) / 2);
            }
            louyt.setY(y + offsetY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts "text", "text,width" or "text,width,height"; any other field count keeps the
     * defaults and uses only the first field as text. Parse errors are caught after the old bitmap
     * has already been released.
     */
    private void showPn(String pn){
        LogUtil.d(TAG, " showPn(" + pn + ")");
        try {
            if (pn == null) {
                LogUtil.d(TAG, "pn is null");
                return;
            }
            // The background is cleared before recycle so the view never draws a recycled bitmap.
            if (mPnBitmap != null) {
                mPnImageView.setBackground(null);
                mPnBitmap.recycle();
                mPnBitmap = null;
            }
            int wd = 180;
            int hg = 200;
            boolean barcode = false;
            // Splitting on commas means the encoded text itself cannot contain a comma.
            if (pn.contains(",")) {
                String[] pns = pn.split(",");
                if (pns != null) {
                    pn = pns[0];
                    if (pns.length == 2) {
                        wd = Integer.parseInt(pns[1]);
                    } else if (pns.length == 3) {
                        wd = Integer.parseInt(pns[1]);
                        hg = Integer.parseInt(pns[2]);
                        // Only the three-field form makes a barcode of wd by hg; every other form
                        // makes a QR image.
                        barcode = true;
                    }
                }
            }
            // Quotes are stripped after splitting, so they can wrap the text.
            pn = pn.replace("\"", "");
            if (barcode) {
                mPnBitmap = EncodingHandler.createBarcode(pn, wd, hg, false);
            } else {
                DisplayMetrics metric = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getRealMetrics(metric);
                // xdpi is pixels per inch, so wd is read as tenths of a millimetre (254 per inch).
                // With xdpi 400 and wd 180, 400 * 180 / 254 = 283.46, which truncates to 283 and
                // becomes 293 after the 10 px added below.
                int pixWidth = (int)(metric.xdpi * wd / 254.0f);
                pixWidth += 10;
                LogUtil.d(TAG, "Width:" + wd + ",pix:" + pixWidth);
                mPnBitmap = EncodingHandler.createQRImageHints(pn, pixWidth);
            }
            mPnImageView.setBackground(new BitmapDrawable(mContext.getResources(), mPnBitmap));
            mTextView.setText(pn);
            // Positioning at "0,0" right away recomputes placement from the new bitmap's margins.
            Message msg = mHandler.obtainMessage();
            msg.what = MESSAGE_MOVE_BITMAP;
            msg.obj = "0,0";
            mHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startShutdown(int time){
        LogUtil.d(TAG, " startShutdown(" + time + ")");
        // While a countdown tick is pending, a new time is ignored, so later time extras neither
        // shorten nor extend it.
        if (mHandler.hasMessages(MESSAGE_AT_SHUTDOWN_TIME)) {
            LogUtil.d(TAG, " runing(" + mShutDownAtTime + ")");
            return;
        }
        mShutDownAtTime = time;
        mTextView1.setText(getString(R.string.pn_at_shutdown_timeout) + mShutDownAtTime);

        IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        registerReceiver(usBroadcastReceiver, filter);

        // The first tick runs at once and decrements immediately. With a time of 120 the display
        // shows 119 straight away, and shutdown happens on the 120th tick, about 119 s later.
        mHandler.sendEmptyMessage(MESSAGE_AT_SHUTDOWN_TIME);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, " onDestroy()");
        // Pending ticks are removed so neither countdown fires after the activity is destroyed.
        mHandler.removeMessages(MESSAGE_SENSOR_SHUTDOWN_TIME);
        mHandler.removeMessages(MESSAGE_AT_SHUTDOWN_TIME);
        stopMusic();
        releaseResource();
    }

    private void releaseResource() {
        try {
            if (mPnBitmap != null) {
                mPnBitmap.recycle();
                mPnBitmap = null;
            }
            // unregisterReceiver throws when startShutdown never registered the receiver; the
            // catch absorbs it after the bitmap has already been recycled.
            unregisterReceiver(usBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.d(TAG, "onKeyDown keyCode=" + keyCode);
        // Returning true without calling super skips the default Activity key handling for every
        // key delivered here, including the back key finishing the activity.
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogUtil.d(TAG, "ignore keyCode=" + keyCode);
        return true;
    }

    void registerSensor() {
        mTextView2.setVisibility(View.VISIBLE);
        mTextView3.setVisibility(View.VISIBLE);
        mTextView4.setVisibility(View.VISIBLE);
        mSensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        mSensorManager.registerListener(lightSensorLister, mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), SensorManager.SENSOR_DELAY_NORMAL);
        TYPE_PROXIMITY = Sensor.TYPE_PROXIMITY;
        // Either AppFeature flag replaces the standard proximity type with the fixed type 66552.
        if (AppFeature.BBK_DOUBLE_LCM) {
           TYPE_PROXIMITY = 66552;
        }
        if (AppFeature.BBK_UNDER_INFRARED) {
           TYPE_PROXIMITY = 66552;
        }
        LogUtil.d(TAG, "TYPE_PROXIMITY:" + TYPE_PROXIMITY);
        mSensorManager.registerListener(proximityLister, mSensorManager.getDefaultSensor(TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
        LogUtil.d(TAG, "registerSensor()");
        arg[0] = 1;
        mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
        // Set before the new ProximityTask starts; each resume starts a fresh thread that runs
        // until the next unresisterSensor.
        mPsRunning = true;
        try {
            // A non-numeric value is caught and keeps the previous threshold, which starts at 20.
            String val = PropertiesUtil.getLastInstance().readString("SHT_TIME_LIGHT", "20");
            LIGHT_TRIGGER_VALUE =  Integer.valueOf(val);
        } catch (Exception e) { 
            e.printStackTrace();
        }
        (new ProximityTask()).start();
    }

    void unresisterSensor() {
        try {
            // The flag is cleared first so the poll thread exits after its current pass, within
            // about one 500 ms sleep.
            mPsRunning = false;
            if (mSensorManager != null) {
                mSensorManager.unregisterListener(lightSensorLister);
                mSensorManager.unregisterListener(proximityLister);
                mSensorManager=null;
            }
            // Local result and arg shadow the fields, so the close call does not share the objects
            // the poll thread may still be using. Any exception here is swallowed.
            EngineerSensorTestResult result = new EngineerSensorTestResult();
            int[] arg = new int[1];
            arg[0] = 1;
            mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.PS_CLOSE_DEVICE,result,arg,1);
        
            // ret is only logged.
            int ret = result.getAllTestResult(TestVal,DefBase,MinBase,MaxBase);
            LogUtil.d(TAG, "ret: " + ret);
        } catch (Exception e) {
        }
    }

    private class ProximityTask extends Thread {
        public void run() {
            while (mPsRunning) {
                try {
                    // TestVal[0] is reset to 10 before every read.
                    TestVal[0] = 10.0f;
                    mEngineerVivoSensorTest.engineerVivoSensorTest(PS_RAWDATA_TEST, result, arg, 1);
                    result.getAllTestResult(TestVal,DefBase,MinBase,MaxBase);
                    //SENSOE_TRIGGER
                    Message msg = mHandler.obtainMessage();
                    // Posting to the handler makes sensorTrigger run on the main thread, once per
                    // pass.
                    msg.what = MESSAGE_SENSOE_TRIGGER;
                    msg.arg1 = (int)TestVal[0];
                    mHandler.sendMessage(msg);
                    // This 500 ms period is the unit of mTriggerTime. Exceptions, including an
                    // interrupt, are printed and the loop continues while mPsRunning is true.
                    sleep(500); 
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } 
        }
    }

    /**
     * Called once per poll tick. When the covered condition holds for 10 ticks in a row, it starts
     * the 30-second sensor countdown and the looping sound; losing the condition while armed
     * cancels both.
     */
    void sensorTrigger() {
        synchronized (mObjetc){
            // Needs light at or below the threshold and proximity exactly 0. mTriggerTime counts
            // the qualifying ticks in a row: a tick that does not qualify starts it again.
            if (mLightSensorValue <= LIGHT_TRIGGER_VALUE && mProximityrValue == 0) {
                if (mTrigger) { //1. buzzing
                    return; 
                } else { //2. trigger complete.
                    // For example, ten consecutive qualifying ticks at 500 ms each take about 5 s.
                    mTriggerTime++;
                    if (mTriggerTime < 10) return; // Trigger Time >= 5 sec
                    mTrigger = true;    
                    // The countdown shows 29 at once, because the first tick decrements
                    // immediately.
                    mShutDownSensorTime = SENSOR_SHUTDOWN_TIME;
                    mHandler.sendEmptyMessage(MESSAGE_SENSOR_SHUTDOWN_TIME);
                    startMusic();
                }
            }else { 
                if (mTrigger) {// 3.Need reset trigger and stop sound
                    mTrigger = false;
                    mTriggerTime = 0;
                    mShutDownSensorTime = SENSOR_SHUTDOWN_TIME;
                    // Removing the pending tick is what stops the sensor countdown.
                    mHandler.removeMessages(MESSAGE_SENSOR_SHUTDOWN_TIME);
                    mTextView4.setText("");
                    stopMusic();
                } else { //4. Not held: count again
                    mTriggerTime = 0;
                    return;
                }
            }
        }
    }
    /**
     * Plays the shutdown sound on the music stream at full volume, looping until stopMusic.
     */
    private void startMusic(){
        mSpeakerPlayer = MediaPlayer.create(this, R.raw.shutdown);
        mSpeakerPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mSpeakerPlayer.setVolume(1, 1);
        mSpeakerPlayer.setLooping(true);
        mSpeakerPlayer.start();
    }
    private void stopMusic(){
        // Does nothing when no player exists, so onDestroy and the reset branch in sensorTrigger
        // can both call it.
        if (mSpeakerPlayer != null) {
            mSpeakerPlayer.stop();
            mSpeakerPlayer.release();
            mSpeakerPlayer = null;
        }
    }

    final SensorEventListener lightSensorLister = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
                // Lux is truncated to an int; the green colour uses the same at-or-below test as
                // sensorTrigger.
                mLightSensorValue = (int) event.values[0];
                mTextView2.setText("Light: " + mLightSensorValue);
                //SENSOE_TRIGGER
                if (mLightSensorValue <= LIGHT_TRIGGER_VALUE) {
                    mTextView2.setTextColor(Color.GREEN);
                } else {
                    mTextView2.setTextColor(Color.BLACK);
                }
			}
		}
	};

    final SensorEventListener proximityLister = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == TYPE_PROXIMITY) {
                // Truncation turns any reading below 1, such as 0.5, into 0, which counts as
                // covered.
                mProximityrValue = (int) event.values[0];
                LogUtil.d(TAG, "TYPE_PROXIMITY:" + event.values[0]);
                if (mProximityrValue == 0) {
                    mTextView3.setTextColor(Color.GREEN);
                }else {
                    mTextView3.setTextColor(Color.BLACK);
                }
            }
        }
    };

    /**
     * Created on the main thread, so the countdowns, UI updates and sensorTrigger all run there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_AT_SHUTDOWN_TIME) {
                // Decrements before the check, so the tick that reaches 0 shuts down without
                // rescheduling.
                mShutDownAtTime--;
                LogUtil.d(TAG, "mShutDownAtTime:" + mShutDownAtTime);
                mTextView1.setText(getString(R.string.pn_at_shutdown_timeout) + mShutDownAtTime);
                if (mShutDownAtTime <= 0) {
                    ClearSdcardTask clearTask = new ClearSdcardTask(mContext);
                    clearTask.setFlag(true, false);
                    clearTask.execute();
                    ProcessCommonCmd.callShutdown();
                    return;
                }
                mHandler.sendEmptyMessageDelayed(MESSAGE_AT_SHUTDOWN_TIME, 1000);
            } else if (msg.what == MESSAGE_SENSOR_SHUTDOWN_TIME) {
                mShutDownSensorTime--;
                LogUtil.d(TAG, "mShutDownSensorTime:" + mShutDownSensorTime);
                mTextView4.setText(getString(R.string.pn_sensor_shutdown_timeout) + mShutDownSensorTime);
                if (mShutDownSensorTime <= 0) {
                    ClearSdcardTask clearTask = new ClearSdcardTask(mContext);
                    clearTask.setFlag(true, false);
                    clearTask.execute();
                    ProcessCommonCmd.callShutdown();
                    return;
                }
                mHandler.sendEmptyMessageDelayed(MESSAGE_SENSOR_SHUTDOWN_TIME, 1000);
            } else if (msg.what == MESSAGE_SENSOE_TRIGGER) {
                // The text shows the polled raw value, while sensorTrigger uses the values stored
                // by the listeners.
                mTextView3.setText("Proximity: " + TestVal[0]);
                sensorTrigger();
            } else if (msg.what == MESSAGE_SHOW_BITMAP) {
                showPn((String)msg.obj);
            } else if (msg.what == MESSAGE_MOVE_BITMAP) {
                movePnPoint((String)msg.obj);
            }
        }
    };

}
