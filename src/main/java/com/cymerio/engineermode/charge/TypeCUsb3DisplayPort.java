/*
 * Runs a Type-C test with three parts, USB 2, USB 3 and DisplayPort, and reports a pass only when
 * all three succeed. A background thread polls DPCD registers by asking AppFeature.sendMessage to
 * write a read or write command for a debugfs file. For reads, it then reads the reply byte back
 * from that file. It also scans the USB device list for the attached device type and link speed.
 * Results go to the main-thread handler as messages, and the handler updates the status text,
 * marks each part passed and launches the video activity. onResume switches OTG on, and onDestroy
 * ends the polling thread by clearing mThread.
 */
package com.cymerio.engineermode.charge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.socketcommand.OtgUtils;
import com.cymerio.engineermode.utils.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;

public class TypeCUsb3DisplayPort extends Activity{
    public static final String TAG = "TypeCUsb3DisplayPort";
    /**
     * Pass flags; only the handler sets them, so they change only on the main thread.
     */
    private Boolean mUsb2Pass = false;
    private Boolean mUsb3Pass = false;
    private Boolean mDpPass = false;
    private Thread mThread = null;
    private TextView mTextViewState = null;
    private ProgressBar mProgressBarUsb2 = null;
    private ProgressBar mProgressBarUsb3 = null;
    private ProgressBar mProgressBarDp = null;
    private ImageView mImageViewUsb2 = null;
    private ImageView mImageViewUsb3 = null;
    private ImageView mImageViewDp = null;

    private final int MSG_UPDATE_TEXT = 0;
    private final int MSG_APPEND_TEXT = 1;
    private final int MSG_USB2_TEST_PASS = 2;
    private final int MSG_USB3_TEST_PASS = 3;
    private final int MSG_DP_TEST_PASS = 4;
    private final int MSG_DP_START_PLAY_VIDEO = 5;
    private final int MSG_DP_STOP_PLAY_VIDEO = 6;

    /**
     * Created with the activity on the main thread, so every branch below touches views safely
     * from worker messages.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_UPDATE_TEXT){
                mTextViewState.setText(""+msg.obj);
            } else if (msg.what == MSG_APPEND_TEXT){
                mTextViewState.append("\n"+msg.obj);
            } else if (msg.what == MSG_USB2_TEST_PASS){
                mUsb2Pass = true;
                // Each pass message sets its own flag and then checks all three, so the order in
                // which the parts pass does not matter.
                UpdateTestState();
                mImageViewUsb2.setVisibility(View.VISIBLE);
                mProgressBarUsb2.setVisibility(View.GONE);
            } else if (msg.what == MSG_USB3_TEST_PASS){
                mUsb3Pass = true;
                UpdateTestState();
                mImageViewUsb3.setVisibility(View.VISIBLE);
                mProgressBarUsb3.setVisibility(View.GONE);
            } else if (msg.what == MSG_DP_TEST_PASS){
                mDpPass = true;
                UpdateTestState();
                // A DisplayPort pass also sends the stop intent to the video activity before
                // showing its tick.
                stopPlayVideo();
                mImageViewDp.setVisibility(View.VISIBLE);
                mProgressBarDp.setVisibility(View.GONE);
            } else if (msg.what == MSG_DP_START_PLAY_VIDEO){
                startPlayVideo();
            }
        }
    };
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.typec_display_port_activity);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LogUtil.v(TAG, "onCreate");

        mProgressBarUsb2 = (ProgressBar) findViewById(R.id.dp_usb2_pb);
        mProgressBarUsb3 = (ProgressBar) findViewById(R.id.dp_usb3_pb);
        mProgressBarDp = (ProgressBar) findViewById(R.id.dp_state_pb);
        mImageViewUsb2 = (ImageView) findViewById(R.id.dp_usb2_img);
        mImageViewUsb3 = (ImageView) findViewById(R.id.dp_usb3_img);
        mImageViewDp = (ImageView) findViewById(R.id.dp_state_img);
        mTextViewState = (TextView) findViewById(R.id.dp_test_state);

        if(mThread == null){
            mThread = new DisplayPortThread();
            mThread.start();
        }

        // Reports a failure up front, so leaving before all three parts pass returns a fail.
        EngineerTestBase.returnResult(TypeCUsb3DisplayPort.this, false, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.v(TAG, "onResume");
        // Checked on every resume, so OTG is switched back on if it was turned off while the
        // screen was in the background.
        boolean mOtgState = OtgUtils.getOtgState();
        if (!mOtgState) {
            OtgUtils.setOtgState(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LogUtil.d(TAG, "onDestroy()");
        // The poll loop runs only while mThread is this thread, so clearing it ends the loop. The
        // interrupt cuts short a pending sleep; the loop catches that, checks the condition again
        // and exits.
        if(mThread != null){
            mThread.interrupt();
            mThread = null;
        }
    }

    private void UpdateTestState(){
        if(mUsb2Pass && mUsb3Pass && mDpPass){
            EngineerTestBase.returnResult(TypeCUsb3DisplayPort.this, false, true);
        }
    }

    private void stopPlayVideo() {
        try {
            LogUtil.d(TAG, "stopPlayVideo()");
            Intent intent = new Intent();
            // Launches the same activity as startPlayVideo, with NEW_TASK and the extra "stop" set
            // to "1".
            intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.charge.TypecDisplayPortAcitivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("stop","1");
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void startPlayVideo() {
        try {
            LogUtil.d(TAG, "startPlayVideo()");
            Intent intent = new Intent();
            intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.charge.TypecDisplayPortAcitivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Each pass reads 0x413 and then 0x411, about 100 ms apart, and acts on their values. The loop
     * ends once onDestroy clears mThread.
     */
    private class DisplayPortThread extends Thread {
        /**
         * Counts consecutive polls that see a matching 0x413/0x411 pair. The first two sightings
         * only wait 200 ms, and the third acts: 0→1 waits, 1→2 waits, 2→3 acts. The counter is
         * reset only by a non-matching poll, so after the first action later matches act on the
         * first sighting.
         */
        private int startSignalReady = 0;
        public void run(){
            LogUtil.v(TAG, "DisplayPortThread");
            
            // Remembers that 313 was set to 1, so it is written once while 0x413 reads "01" and
            // written back to 0 when it stops.
            boolean startTest413 = false;
            // getDpcdValue returns "" on error; neither "" nor "00" equals "01", so both count as
            // not ready.
            String dpcd0x413 = "00", dpcd0x411 = "00";
            AppFeature.sendMessage("executeCmd chmod 777 /sys/kernel/debug/drm_dp/dpcd");
            // Identity check against the field, so the thread stops once onDestroy clears mThread
            // or another thread replaces it.
            while(mThread == this){
                try {
                    dpcd0x413 = getDpcdValue("413");
                    Thread.sleep(100);
                    dpcd0x411 = getDpcdValue("411");
                    Thread.sleep(100);
                    int otg_type = getOtgType();

                    LogUtil.d(TAG, "DisplayPortThread,otg_type="+otg_type+",dpcd0x413:"+dpcd0x413+", dpcd0x411="+dpcd0x411);

                    Message msg = mHandler.obtainMessage(MSG_UPDATE_TEXT);
                    msg.obj = "otg_type="+otg_type+",dpcd0x413:"+dpcd0x413+", dpcd0x411="+dpcd0x411;
                    mHandler.sendMessage(msg);
                    if("01".equals(dpcd0x413)){
                        if(!startTest413){
                            LogUtil.d(TAG, "DisplayPortThread,0x313 Write 1");
                            WriteDpcdValue("313", "1");
                            startTest413 = true;
                        }
                        if("01".equals(dpcd0x413) && "01".equals(dpcd0x411)){
                            // The continue also skips the USB speed check below for this poll.
                            if (startSignalReady++ < 2) {
                                Thread.sleep(200);
                                continue;
                            }
                            LogUtil.d(TAG, "DisplayPortThread,0x311 Write 1");
                            // Sets 311 to 1, starts the video, queues a delayed stop message for
                            // 20 s, then writes 0 back to 411.
                            WriteDpcdValue("311", "1");
                            mHandler.obtainMessage(MSG_DP_START_PLAY_VIDEO).sendToTarget();
                            mHandler.sendEmptyMessageDelayed(MSG_DP_STOP_PLAY_VIDEO,20000);
                            WriteDpcdValue("411", "0");
                        }
                        else if("01".equals(dpcd0x413) && "02".equals(dpcd0x411)){
                            if (startSignalReady++ < 2) {
                                Thread.sleep(200);
                                continue;
                            }
                            // Pass sequence: stop the video, clear 311, wait 200 ms, mark
                            // DisplayPort passed, then clear 313 and 411.
                            mHandler.obtainMessage(MSG_DP_STOP_PLAY_VIDEO).sendToTarget();
                            LogUtil.d(TAG, "DisplayPortThread,0x311 Write 0");
                            WriteDpcdValue("311", "0");
                            sleep(200);
                            mHandler.obtainMessage(MSG_DP_TEST_PASS).sendToTarget();
                            LogUtil.d(TAG, "DisplayPortThread,0x313 Write 0");
                            WriteDpcdValue("313", "0");
                            WriteDpcdValue("411", "0");
                        }
                        else{
                            // Any other 0x411 value resets the counter and waits one second before
                            // the USB check.
                            startSignalReady = 0;
                            Thread.sleep(1000);
                        }
                        // The USB check runs in the same poll after the DisplayPort branch, only
                        // while 0x413 is "01" and a storage device is listed.
                        if("01".equals(dpcd0x413) && otg_type == USB_DEVICE_STROGE){
                            int spd = getUsbSpd();
                            LogUtil.d(TAG, "DisplayPortThread,spd:"+spd);
                            Message msgSpd = mHandler.obtainMessage(MSG_APPEND_TEXT);
                            msgSpd.obj = "spd = "+spd;
                            mHandler.sendMessage(msgSpd);
                            // USB_SPD_20 writes 5 to 310 and passes USB 2, and USB_SPD_30 writes 9
                            // and passes USB 3. An unknown speed writes 6 and then 10, 200 ms
                            // apart, and passes neither.
                            if (spd == USB_SPD_20) {
                                WriteDpcdValue("310", "5");
                                mHandler.obtainMessage(MSG_USB2_TEST_PASS).sendToTarget();
                            } else if (spd == USB_SPD_30) {
                                WriteDpcdValue("310", "9");
                                mHandler.obtainMessage(MSG_USB3_TEST_PASS).sendToTarget();
                            } else {
                                WriteDpcdValue("310", "6");
                                Thread.sleep(200);
                                WriteDpcdValue("310", "10");
                            }
                            Thread.sleep(200);
                        }
                    }
                    else{
                        // 0x413 is not "01": reset the counter and undo the 313 write if one was
                        // made.
                        startSignalReady = 0;
                        if(startTest413){
                            WriteDpcdValue("313", "0");
                            startTest413 = false;
                        }
                        Thread.sleep(1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
		}
    }

    /**
     * Sends a read request for one byte of the register, then reads that byte back from the file
     * as two lowercase hex digits: byte 1 gives "01" and byte -1 gives "ff". If the read gets no
     * data, the buffer stays zero and gives "00"; any exception gives "".
     */
    public static String getDpcdValue(String register){
        String string="";
        byte[] buffer = new byte[2];
        FileInputStream in = null;
        try {
            AppFeature.sendMessage("write_policy_file:r "+register+" 1:/sys/kernel/debug/drm_dp/dpcd");
            in = new FileInputStream(new File("/sys/kernel/debug/drm_dp/dpcd"));
            in.read(buffer,0,1);
            string = String.format("%02x",buffer[0]);
        } catch (Exception e) {
            LogUtil.d(TAG, "getDpcdValue error:"+e.getMessage());
        }finally{
            AppFeature.closeQuietly(in);
        }

        return string;
    }

    /**
     * Succeeds only when the reply is exactly "ok"; any other reply, null included, is logged and
     * returns false.
     */
    private boolean WriteDpcdValue(String register, String value) {
        String ret = AppFeature.sendMessage("write_policy_file:w "+register+" "+value+":/sys/kernel/debug/drm_dp/dpcd");
        if ("ok".equals(ret)) {
            return true;
        } else {
            LogUtil.e(TAG, "WriteDpcdValue echo w "+register+" "+value+":"+ret);
            return false;
        }
    }

    private final int USB_DEVICE_NONE = -1;
	private final int USB_DEVICE_STROGE = 0;
	private final int USB_DEVICE_MOUSE = 1;

    /**
     * The first line in file order that names usb-storage or usbhid decides the result. Other
     * driver lines are only logged, and having neither or a read error returns USB_DEVICE_NONE.
     */
    private int getOtgType(){
		BufferedReader br = null;
        FileReader iFileReader = null;
		File file = null;
		try {
			file = new File("/sys/kernel/debug/usb/devices");
			iFileReader = new FileReader(file);
			br = new BufferedReader(iFileReader);
			String line = "";
			while ((line = br.readLine()) != null) {
				if (line.contains("Driver=usb-storage")) {
					LogUtil.d(TAG, "storage:"+line);
					return USB_DEVICE_STROGE;
				} else if (line.contains("Driver=usbhid")){
                    LogUtil.d(TAG, "mouse:"+line);
                    return USB_DEVICE_MOUSE;
                } else if (line.contains("Driver=")){
                    LogUtil.d(TAG, "devices:"+line);
                }
		    }
        } catch (Exception ex) {
			ex.printStackTrace();
        } finally{
            AppFeature.closeQuietly(br);
            AppFeature.closeQuietly(iFileReader);
        }
        LogUtil.d(TAG, "not found storage or mouse");
		return USB_DEVICE_NONE;
	}

    private final int USB_SPD_20 = 0;
	private final int USB_SPD_30 = 1;
    private final int USB_SPD_xx = -1;

    /**
     * Looks only at lines containing "Lev=01". A Spd of 5000 or 10000 returns USB_SPD_30 at once,
     * and any other Spd value sets USB_SPD_20. Example: "Lev=01 … Spd=480" followed by "Lev=01 …
     * Spd=5000" gives USB_SPD_30, and no Lev=01 line leaves USB_SPD_xx.
     */
    private int getUsbSpd(){
		BufferedReader br = null;
        FileReader iFileReader = null;
		File file = null;
		int usbSpd = USB_SPD_xx;
		try {
			file = new File("/sys/kernel/debug/usb/devices");
			iFileReader = new FileReader(file);
			br = new BufferedReader(iFileReader);
			String line = "";
			// Keep scanning: a later SuperSpeed entry overrides a full/high-speed one
			while ((line = br.readLine()) != null) {
				if(line.contains("Lev=01")){
					if (line.contains("Spd=12")) {
                        LogUtil.d(TAG, "Spd:"+line);
                        usbSpd = USB_SPD_20;
					}
					if (line.contains("Spd=5000") || line.contains("Spd=10000")) {
                        LogUtil.d(TAG, "Spd:"+line);
                        return USB_SPD_30;
					} else if (line.contains("Spd=")){
                        LogUtil.d(TAG, "Spd:"+line);
                        usbSpd = USB_SPD_20;
                    }
				}
		    }
			return usbSpd;
        } catch (Exception ex) {
			ex.printStackTrace();
        } finally{
            AppFeature.closeQuietly(br);
            AppFeature.closeQuietly(iFileReader);
        }
        LogUtil.d(TAG, "not found storage or mouse");
		// Reached only after an exception, and returns whatever speed was found before it.
		return usbSpd;
	}


}
