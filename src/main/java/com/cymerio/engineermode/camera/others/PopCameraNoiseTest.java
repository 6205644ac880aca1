/*
 * Reuses the audio player screen for a pop-up camera noise test and changes only how files are
 * found. scanAudio scans the engineermode folder on shared storage on a new background thread.
 * prepareList is overridden with only a log call, so the base class's version of it does not run
 * here.
 */
package com.cymerio.engineermode.camera.others;

import com.cymerio.engineermode.audio.AudioPlayerActivity;
import com.cymerio.engineermode.utils.LogUtil;

import java.io.File;

public class PopCameraNoiseTest extends AudioPlayerActivity {
    private static final String TAG = PopCameraNoiseTest.class.getSimpleName();

    @Override
    protected void scanAudio() {
        LogUtil.d(TAG, "scanAudio son");
        Runnable runScanFile = new scanPopCamNoiseRunnable();
        mThreadScanFile = new Thread(runScanFile);
        mThreadScanFile.start();
    }

    @Override
    protected void prepareList() {
        LogUtil.d(TAG, "prepareList son");
    }

    protected class scanPopCamNoiseRunnable implements Runnable {
        @Override
        public void run() {
            LogUtil.d(TAG, "start Scan Audio File ");
            String filePath = "/sdcard/engineermode";
            startScanAudioFile(new File(filePath));
            LogUtil.d(TAG, "Scan Audio File end: filePath = " + filePath);
        }
    }
}
