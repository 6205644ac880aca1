package com.cymerio.engineermode.socketcommand;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Handler;
import android.os.Message;

import com.cymerio.engineermode.fingerprint.FingerPrintUtil;
import com.cymerio.engineermode.fingerprint.FingerprintConstants;
import com.cymerio.engineermode.fingerprint.FingerprintManagerHolder;
import com.cymerio.engineermode.fingerprint.FingerprintTestCallback;
import com.cymerio.engineermode.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs a factory test of the fingerprint sensor: "check_board" the SPI self test (whether the
 * sensor's board answers, as the BTB check does), the "fingerprint_" commands the tests of their
 * names. FingerprintTestCallback reports the result; the reply is "ok:" or "error:" with its text,
 * "timeout" when none comes within 5 s, "error" when the sensor is not detected or refuses the
 * test, and "not support" on a phone without fingerprint.
 */
public class FingerPrintTest {
    private static final String TAG = "FingerPrintTest";
    private static final Map<String, Integer> TESTS = new HashMap<String, Integer>() {
        {
            put("check_board", FingerprintConstants.CMD_TEST_SELFTEST_SPI);
            put("fingerprint_capture_image", FingerprintConstants.CMD_TEST_CAPTURE_IMAGE);
            put("fingerprint_pixel_detection", FingerprintConstants.CMD_TEST_PIXEL_DETECTION);
            put("fingerprint_coverage", FingerprintConstants.CMD_TEST_COVERAGE);
            put("fingerprint_selftest_spi_capacity", FingerprintConstants.CMD_TEST_SELFTEST_SPI_CAPACITY);
        }
    };

    private Context mContext;
    private final Object mLock = new Object();
    private String mResult;

    public FingerPrintTest(Context context) {
        mContext = context;
    }

    public String command(String msg) {
        Integer require = TESTS.get(msg.split(",")[0].trim());
        if (require == null) {
            return "error command!";
        }
        if (!FingerPrintUtil.isSupportFingerPrint(mContext)) {
            return "not support";
        }
        FingerprintManager manager = (FingerprintManager) mContext.getSystemService(Context.FINGERPRINT_SERVICE);
        if (manager == null || !manager.isHardwareDetected()) {
            LogUtil.d(TAG, "fingerprint sensor not detected");
            return SocketDispatcher.ERROR;
        }
        // The callback's handler runs on the main thread; this thread waits for it.
        Handler handler = new Handler(mContext.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                synchronized (mLock) {
                    mResult = (message.what == 0 ? SocketDispatcher.OK : SocketDispatcher.ERROR)
                            + ":" + message.obj;
                    mLock.notifyAll();
                }
            }
        };
        FingerprintManagerHolder.setFactoryTestCallback(manager, new FingerprintTestCallback(mContext, handler));
        synchronized (mLock) {
            mResult = "timeout";
            int ret = FingerprintManagerHolder.sendFactoryTestRequire(manager, require, 0);
            LogUtil.d(TAG, "require " + require + ": " + ret);
            if (ret < 0) {
                return SocketDispatcher.ERROR;
            }
            try {
                mLock.wait(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return mResult;
        }
    }
}
