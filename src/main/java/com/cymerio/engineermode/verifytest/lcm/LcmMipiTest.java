/*
 * Runs a background loop that keeps sending platform-specific display commands, and shows the last
 * command and an elapsed-time counter. onCreate probes three device nodes in order (MTK, then
 * Qualcomm, then Samsung), sets one platform flag, and only then starts TestThread. On MTK and
 * Qualcomm each pass of the thread sends an "on" and then an "off" command through
 * AppFeature.sendMessage. On Samsung it instead sends one of two commands on a 15-pass cycle.
 * Every pass posts two messages to the main-thread handler, which updates the report text and
 * ticks the timer, and onDestroy ends the loop through stopThread plus an interrupt.
 */
package com.cymerio.engineermode.verifytest.lcm;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LcmMipiTest extends Activity {

    private static final String TAG = "LcmMipitest";
    private final static String NODE_MTK_PLATFORM = "/d/mtkfb";
    private final static String NODE_QUALCOMM_PLATFORM =
        "/sys/devices/platform/soc/soc:qcom,dsi-display-primary/rf_clk_switch";
    private final static String NODE_SAMSUNG_PLATFORM = "d/decon/request_mk";
    private TextView text, report;
    private long recLen = 0;
    /**
     * Written by onDestroy on the main thread and polled by TestThread each pass; volatile makes
     * that write visible to the loop.
     */
    volatile boolean stopThread = false;
    /**
     * Message codes: 1 is posted after the first half of a pass and 2 after the second, and only 2
     * advances the elapsed-time display.
     */
    public static final int UPDATE_TEXT_MSG_1 = 1;
    public static final int UPDATE_TEXT_MSG_2 = 2;
    private boolean is_MTK_PLATFORM = false;
    private boolean is_QCOM_PLATFORM = false;
    private boolean is_SAMSUNG_PLATFORM = false;
    private TestThread iTestThread = null;

    /**
     * Samsung cycle in loop passes of about one second each: the 173 command goes out at countTime
     * 10, and the 171 command goes out at 10 + 5 = 15, where countTime restarts.
     */
    int openTuneDelay = 10;
    int closeTuneDelay = 5;
    int countTime = 0;
    /**
     * Written only by TestThread and copied into each Message, so the handler shows the value as
     * it was when posted.
     */
    String currentCommand = "unknow comand";


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lcm_mipi_test);

        text = (TextView) findViewById(R.id.timerView);
        report = (TextView) findViewById(R.id.report);

        // The checks run in this order, so a device exposing more than one node is treated as the
        // first match.
        if (AppFeature.isFileExist(NODE_MTK_PLATFORM)) {
            is_MTK_PLATFORM = true;
            report.setText("MTK Device:" + NODE_MTK_PLATFORM);
        } else if (AppFeature.isFileExist(NODE_QUALCOMM_PLATFORM)) {
            is_QCOM_PLATFORM = true;
            report.setText("QUALCOMM_PLATFORM Device:" + NODE_QUALCOMM_PLATFORM);
        } else if (AppFeature.isFileExist(NODE_SAMSUNG_PLATFORM)) {
            is_SAMSUNG_PLATFORM = true;
            report.setText("SAMSUNG_PLATFORM Device:" + NODE_SAMSUNG_PLATFORM);
        } else {
            // With no known node the method returns before the timer text is set and before the
            // thread starts, so iTestThread stays null.
            report.setText("Unknow Device!!!!!");
            return;
        }

        text.setText("" + convertSecToTimeString(countTime));

        iTestThread= new TestThread();
        iTestThread.start();
    }

    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume");
    }

    protected void onStart() {
        super.onStart();
        LogUtil.d(TAG, "onStart");
    }

    protected void onPause() {
        if (is_SAMSUNG_PLATFORM) {
            // On Samsung, leaving the screen sends the same command the loop sends at countTime 0
            // and 15.
            AppFeature.sendMessage("write_policy_file:171 25206:" + NODE_SAMSUNG_PLATFORM);
        }
        super.onPause();
        LogUtil.d(TAG, "onPause");
    }

    protected void onStop() {
        super.onStop();
        LogUtil.d(TAG, "onStop");
    }

    protected void onDestroy() {
        // The flag ends the loop at its next check, and interrupt wakes a sleeping thread, whose
        // InterruptedException reaches run's catch and ends it.
        stopThread = true;
        if(iTestThread != null){
            iTestThread.interrupt();
            iTestThread = null;
        }
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
    }

    /**
     * lSec actually holds minutes and lMin holds seconds, and the format arguments are ordered to
     * match; e.g. 3725 gives lHour 1, remainder 125, lSec 2, lMin 5, shown as 01, 02, 05 with the
     * localized unit words.
     */
    private String convertSecToTimeString(long lSeconds) {
        StringBuilder timeBuilder = new StringBuilder();
        long lHour = lSeconds / 3600;
        long lMin = (lSeconds % 3600) % 60;
        long lSec = (lSeconds % 3600) / 60;
        timeBuilder.append(String.format("%02d " + getResources().getString(R.string.hour)
            + " %02d " + getResources().getString(R.string.minute)
            + " %02d " + getResources().getString(R.string.second), lHour, lSec, lMin));
        return timeBuilder.toString();
    }

    class TestThread extends Thread {
        @Override
        public void run() {

            try {
                // Each pass sleeps twice for 500 ms, so one pass, and one timer tick, takes about
                // a second plus the time spent sending and logging.
                while (!stopThread) {
                    // Trace: the first pass sends 171 at countTime 0; end-of-pass increments reach
                    // 10, which sends 173, then 15, which sends 171 and resets to 0 (1 after this
                    // pass), so 171 repeats every 15 passes.
                    if (is_SAMSUNG_PLATFORM) {
                        if (openTuneDelay == countTime) {
                            AppFeature.sendMessage("write_policy_file:173 60495:"
                                    + NODE_SAMSUNG_PLATFORM);
                            currentCommand =
                                "echo 173 60495 >d/decon/request_mk";
                        }
                        if (openTuneDelay + closeTuneDelay == countTime
                            || countTime == 0) {
                            AppFeature.sendMessage("write_policy_file:171 25206:"
                                    + NODE_SAMSUNG_PLATFORM);
                            currentCommand =
                                "echo 171 25206 >d/decon/request_mk";
                            countTime = 0;
                        }
                    }
                    sleep(500);
                    // On Samsung neither half-step sends anything, so currentCommand keeps the
                    // last cycle command and the handler shows it twice per pass.
                    if (is_MTK_PLATFORM) {
                        AppFeature.sendMessage("executeCmd echo MIPI_CLK:on > " + NODE_MTK_PLATFORM);
                        currentCommand = "echo MIPI_CLK:on:>" + NODE_MTK_PLATFORM;
                    } else if (is_QCOM_PLATFORM) {
                        AppFeature.sendMessage(
                            "write_policy_file:1:" + NODE_QUALCOMM_PLATFORM);
                        currentCommand =
                            "echo 1:>" + NODE_QUALCOMM_PLATFORM;
                    }

                    LogUtil.d(TAG, getTime() + "   run: " + currentCommand);
                    // A fresh Message is needed for each send because a queued Message cannot be
                    // sent again.
                    Message message = new Message();
                    message.what = UPDATE_TEXT_MSG_1;
                    message.obj = currentCommand;
                    handler.sendMessage(message);

                    LogUtil.d(TAG, getTime() + "   run:  sendMessage UPDATE_TEXT_MSG_1 "
                        + currentCommand);
                    sleep(500);

                    LogUtil.d(TAG, "countTime:" + countTime);

                    if (is_MTK_PLATFORM) {
                        AppFeature.sendMessage("executeCmd echo MIPI_CLK:off > " + NODE_MTK_PLATFORM);
                        currentCommand = "echo MIPI_CLK:off:>" + NODE_MTK_PLATFORM;
                    } else if (is_QCOM_PLATFORM) {
                        AppFeature.sendMessage(
                            "write_policy_file:2:" + NODE_QUALCOMM_PLATFORM);
                        currentCommand =
                            "echo 2:>" + NODE_QUALCOMM_PLATFORM;
                    }
                    LogUtil.d(TAG, getTime() + "  run: " + currentCommand);
                    Message message2 = new Message();
                    message2.what = UPDATE_TEXT_MSG_2;
                    message2.obj = currentCommand;
                    handler.sendMessage(message2);

                    LogUtil.d(TAG, getTime() + "   run:  sendMessage UPDATE_TEXT_MSG_2 "
                        + currentCommand);

                    if (is_SAMSUNG_PLATFORM) {
                        // Only Samsung counts passes; elsewhere countTime stays 0.
                        countTime++;
                    }
                }
            } catch (Exception e) {
                // Any exception, including the interrupt from onDestroy, ends run here; the loop
                // is not restarted.
                e.printStackTrace();
            }
        }
    }

    /**
     * Created during construction on the main thread, so it is bound to that looper and may update
     * the views on behalf of TestThread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_TEXT_MSG_1:
                    report.setText("" + msg.obj);
                    break;
                case UPDATE_TEXT_MSG_2:
                    // recLen counts completed passes, so the display shows roughly elapsed
                    // seconds.
                    recLen++;
                    String changeSecondTo = convertSecToTimeString(recLen);
                    text.setText(changeSecondTo + "");
                    report.setText("" + msg.obj);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    private String getTime() {

        // Called from TestThread; a new formatter per call means no instance is shared between
        // threads.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis()); //获取当前时间
        String str = formatter.format(curDate);
        return str;
    }

}
