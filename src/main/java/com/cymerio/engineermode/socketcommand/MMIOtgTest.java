/*
 * Runs an OTG detection test for socket commands. "otg_test 1 <seconds>" turns OTG on, stores
 * "error" as the pending result and, if no thread is running, starts one. That thread polls a USB
 * mode file every 200 ms until a host or attached sink is seen, which stores "ok", or until the
 * time runs out. "otg_test 0" returns the stored result. After polling, the thread turns OTG off
 * again unless AppFeature.getSolution() equals the value it checks.
 */
package com.cymerio.engineermode.socketcommand;

import android.content.Context;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.utils.LogUtil;

public class MMIOtgTest {
    private static final String TAG = "MMIOtgTest";
    private Context mContext;
    /**
     * Remaining wait in milliseconds once scaled. It is shared with the polling thread, which
     * subtracts 200 each round.
     */
    private static int mSeconds = -1;

    public MMIOtgTest(Context context) {
        mContext = context;
    }

    public String command(String msg) {
        String ret = "ok";

        // Uses contains rather than equals and takes the seconds from the third space-separated
        // token. For example, "otg_test 1 10" gives 10000 ms, which is about 50 polls.
        if (msg.contains("otg_test 1")) {
            String[] str = msg.split(" ");
            if (str.length < 3 || str[2] == null) {
                LogUtil.d(TAG, "parameters error!");
                return "error";
            }

            try {
                LogUtil.d(TAG, "str[2]: " + str[2]);
                mSeconds = Integer.parseInt(str[2]);
            } catch (NumberFormatException nfe) {
                LogUtil.d(TAG, "invalid number");
                return "error";
            }
            mSeconds *= 1000;

            if (!OtgUtils.getOtgState()) {
                OtgUtils.setOtgState(true);
            }

            // A running thread is left alone, but mSeconds has already been replaced, so a
            // repeated start changes the current thread's remaining time.
            if (null == mThread) {
                // The result is preset to "error", so a timeout leaves that answer for "otg_test
                // 0".
                SocketDispatcher.putMMICmdTestString(mContext, "otg_test",
                        "error");
                mThread = new Thread(mRunnable);
                mThread.start();
            }
        } else if (msg.equals("otg_test 0")) {
            ret = SocketDispatcher.getMMICmdTestString(mContext, "otg_test");
        } else if (msg.equals("otg_test enable")) {
            if (!OtgUtils.getOtgState()) {
                OtgUtils.setOtgState(true);
            }
        } else {
            ret = "error command!";
        }

        return ret;
    }

    private Thread mThread = null;
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Decides once per run which file to poll. In Type-C mode it reads the typec_mode file
            // and looks for "Sink attached". Otherwise it reads the OTG path with host_mode
            // replaced by otg_mode and looks for "host".
            boolean mIsTypecMode = OtgUtils.isTypeCMode();

            while (true) {
                String otgMode = null;
                if (mIsTypecMode) {
                    otgMode = AppFeature.readFileByLine("/sys/class/power_supply/usb/typec_mode");
                    if (null != otgMode) {
                        if (otgMode.contains("Sink attached")) {
                            detectedOTG();
                            break;
                        }
                    }
                } else {
                    String realOtgMode = OtgUtils.getOtgPath();
                    otgMode = AppFeature
                            .readFileByLine(realOtgMode.replace("host_mode", "otg_mode"));
                    LogUtil.d(TAG, "Mode=" + otgMode);
                    if (null != otgMode) {
                        if (otgMode.contains("host")) {
                            detectedOTG();
                            break;
                        }
                    }
                }
                LogUtil.d(TAG, "mSeconds=" + mSeconds);

                // Each round without a detection subtracts 200 ms. Once the time is zero or below,
                // the thread clears mThread and stops, so a new start can spawn another thread.
                if (mSeconds > 0) {
                    try {
                        Thread.sleep(200);
                        mSeconds -= 200;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    LogUtil.d(TAG, "timeout");
                    mThread = null;
                    break;
                }
            }
            // wait 1.5s, then turn OTG off (not on MTK).
            try {
                // Runs after both a detection and a timeout, since both leave the loop with break.
                if (!"MTK".equals(AppFeature.getSolution())) {
                    Thread.sleep(1500);
                    OtgUtils.setOtgState(false);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Records success for "otg_test 0" and clears mThread so a later start can create a new
     * thread.
     */
    private void detectedOTG() {
        SocketDispatcher.putMMICmdTestString(mContext, "otg_test", "ok");
        mThread = null;
        LogUtil.d(TAG, "success");
    }
}
