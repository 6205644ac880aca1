/*
 * Turns the flashlight on for a test and keeps it on until the user presses back or 60 seconds
 * pass. Then the activity finishes, and onDestroy turns the light off. On the "MTK" solution the
 * light is driven through CameraManager torch mode on the first camera ID. On any other solution a
 * background thread sends text commands through AppFeature. Failures post MSG_ERROR, which shows a
 * toast; MSG_FINISH ends the activity.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.cymerio.engineermode.utils.LogUtil;

public class ElectricTorchTestActivity extends Activity {
    private static final String TAG = "ElectricTorchTestActivity";
    private final int MSG_FINISH = 0;
    private final int MSG_ERROR = 1;
    /**
     * Created as a field on the main thread, so FlashHandler runs finish() and the toast on the UI
     * thread even when MSG_ERROR comes from a worker.
     */
    private Handler mHandler = new FlashHandler();
    private Context mContext = null;
    private Button mBackBtn = null;
    private CameraManager mCameraManager2 = null;
    private String mCameraId2 = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.electric_torch_test);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mContext = this;

        mBackBtn = (Button) findViewById(R.id.btn_ett_back);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LogUtil.d(TAG, "mBackBtn");

                // The pending 60 s finish is removed first so only the immediate one below is
                // queued.
                mHandler.removeMessages(MSG_FINISH);
                // do finish right now
                mHandler.obtainMessage(MSG_FINISH).sendToTarget();
            }
        });

        // to close flash after 60s if still open
        Message msg = mHandler.obtainMessage(MSG_FINISH);
        // 60000 ms = 60 s; the back button or onDestroy removes this message if it has not fired
        // yet.
        mHandler.sendMessageDelayed(msg, 60000);

        LogUtil.d(TAG, "openFlashlight");
        openFlashlight();
    }

    private void openFlashlight() {
        if ("MTK".equals(AppFeature.getSolution())) {
            try {
                mCameraManager2 = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                if (null == mCameraManager2) {
                    LogUtil.d(TAG, "mCameraManager2 is null");
                    mHandler.sendEmptyMessage(MSG_ERROR);
                    return;
                }
                String[] mCameraList = mCameraManager2.getCameraIdList();
                // An empty ID list means no torch can be set, so the error toast is shown.
                if (null == mCameraList || mCameraList.length <= 0) {
                    LogUtil.d(TAG, "getCameraIdList is null");
                    mHandler.sendEmptyMessage(MSG_ERROR);
                } else {
                    // mCameraId2 is set only here, and closeFlashlight uses it to tell whether the
                    // torch was turned on.
                    mCameraId2 = mCameraList[0];
                    LogUtil.d(TAG, "setTorchMode(" + mCameraId2 + ",true)");
                    mCameraManager2.setTorchMode(mCameraId2, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Thread light1Task = new Thread() {
                public void run() {
                    try {
                        String message = "flashlight_test only1";
                        String replyMessage = AppFeature.sendMessage(message);
                        // Only an "ok" reply returns quietly; any other reply, null, or exception
                        // falls through to MSG_ERROR.
                        if ("ok".equals(replyMessage)) {
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mHandler.sendEmptyMessage(MSG_ERROR);
                }
            };
            light1Task.start();
        }
    }

    private void closeFlashlight() {
        if ("MTK".equals(AppFeature.getSolution())) {
            try {
                // Both fields are null if openFlashlight never reached setTorchMode, and then only
                // a log line is written.
                if (null != mCameraId2 && null != mCameraManager2) {
                    LogUtil.d(TAG, "setTorchMode(" + mCameraId2 + ",false)");
                    mCameraManager2.setTorchMode(mCameraId2, false);
                    mCameraManager2.unregisterTorchCallback(null);
                } else {
                    LogUtil.d(TAG, "mCameraManager2 is null");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The close reply is ignored, so a failed close gives no feedback.
            Thread light1Task = new Thread() {
                public void run() {
                    String message = "flashlight_test close";
                    AppFeature.sendMessage(message);
                }
            };
            light1Task.start();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "exit");
        // Queued messages are removed first, so neither a delayed finish nor a late error toast is
        // handled after destroy.
        mHandler.removeCallbacksAndMessages(null);
        closeFlashlight();
    }

    private class FlashHandler extends Handler {
        public void handleMessage(Message msg) {
            if (msg.what == MSG_FINISH) {
                LogUtil.d(TAG, "MSG_FINISH");
                finish();
            } else if (msg.what == MSG_ERROR) {
                Toast.makeText(mContext, R.string.save_nv_error, Toast.LENGTH_LONG).show();
            }
        }
    }
}
