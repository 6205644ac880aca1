/*
 * Turns factory test results from the fingerprint framework into PASS or FAIL text for a screen's
 * handler. The callback proxy set up by FingerprintManagerHolder calls onTestResult, which
 * switches on the command code, builds a text and sends it with what 0 for pass or 1 for fail. The
 * cancel case and unknown codes are only logged. A pixel detection result also clears mCheck,
 * which the owning screen reads and sets through the accessors.
 */
package com.cymerio.engineermode.fingerprint;

import android.content.Context;
import android.os.Handler;
import android.os.SystemProperties;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

public class FingerprintTestCallback extends FingerprintManagerHolder.FactoryTestCallbackHolder {

    private final String TAG="FingerprintTestCallback";
    private Context mContext;
    private Handler mHandler;
    private boolean mCheck;
    public FingerprintTestCallback(Context context, Handler handler) {
        super();
        this.mContext = context;
        this.mHandler = handler;
    }
    public boolean ismCheck() {
        return mCheck;
    }
    public void setmCheck(boolean m) {
        this.mCheck = m;
    }

    @Override
    public void onTestResult(int testType, int subTestItem, int status, String result) {
        // The log labels don't match the parameters: subTestItem carries the value tested below,
        // and status is overwritten in two cases.
        LogUtil.d(TAG, "require:" + testType + ",result:" + subTestItem + ",extras:" + status + ", bundle:"+ result);
        String val;
        switch (testType) {
            case FingerprintConstants.CMD_TEST_CAPTURE_IMAGE:
                // 结果值的高 16 位
                status = subTestItem >> 16;
                LogUtil.d(TAG, "CMD_TEST_CAPTURE_IMAGE: " + status);
                // With the arithmetic shift, subTestItem 0x002A0050 gives 42, which reaches 30 and
                // passes. A value with the top bit set gives a negative result and fails.
                if (status >= 30) {
                    val = status + "  PASS";
                    mHandler.obtainMessage(0, val).sendToTarget();
                } else {
                    val = status + "  FAIL";
                    mHandler.obtainMessage(1, val).sendToTarget();
                }
                break;
            case FingerprintConstants.CMD_TEST_PIXEL_DETECTION:
                LogUtil.d(TAG, "CMD_TEST_PIXEL_DETECTION: " + subTestItem);
                setmCheck(false);
                // Only 0 passes; any other code shows the fixed ERROR! text rather than the code
                // itself.
                if (subTestItem == 0) {
                    val = mContext.getString(R.string.fingerprint_selfcheck_ok);
                    mHandler.obtainMessage(0, val).sendToTarget();
                } else {
                    val = "ERROR!";
                    mHandler.obtainMessage(1, val).sendToTarget();
                }
                break;
            // No message is sent to the handler for a cancel.
            case FingerprintConstants.CMD_TEST_CANCEL_IDENTIFY:
                LogUtil.d(TAG, "FingerPrintTest cancel test result:" + subTestItem);
                break;
            case FingerprintConstants.CMD_TEST_COVERAGE:
                // 结果值的低 16 位
                status = subTestItem & 0xFFFF;
                LogUtil.d(TAG, "CMD_TEST_COVERAGE: " + status);
                // The same 0x002A0050 gives 0x50 = 80 here, which clears the 70 bar. The mask
                // keeps the result within 0 to 65535, so it is never negative.
                if (status >= 70) {
                    val = status + "  PASS";
                    mHandler.obtainMessage(0, val).sendToTarget();
                } else {
                    val = status + "  FAIL";
                    mHandler.obtainMessage(1, val).sendToTarget();
                }
                break;
            case FingerprintConstants.CMD_TEST_SELFTEST_SPI:
                // Maps the numeric type to a label. Any other value, including the default "0"
                // when the property is unset, is shown as it is, for example "0: SPI".
                String mType = SystemProperties.get("persist.sys.fptype", "0");
                if (mType.equals("1")) {
                    val = "FPC" + ": SPI";
                } else if (mType.equals("2")) {
                    val = "GOODIX" + ": SPI";
                } else if (mType.equals("3")){
                    val = "SYNAPTICS" + ": SPI";
                } else {
                    val = mType + ": SPI";
                }
                LogUtil.d(TAG, "CMD_TEST_SELFTEST_SPI: " + subTestItem+" val:"+val);
                if((subTestItem==0)){
                    val += "  PASS";
                    mHandler.obtainMessage(0,val).sendToTarget();
                }else{
                    val += "  ERROR";
                    mHandler.obtainMessage(1,val).sendToTarget();
                }
                break;
            case FingerprintConstants.CMD_TEST_SELFTEST_SPI_CAPACITY:
                String fptype = SystemProperties.get("persist.sys.fptype", "front,back");
                // Without a comma no message is sent at all. The default "front,back" yields
                // "back: SPI".
                if (fptype.contains(",")) {
                    String[] temp = fptype.split(",");
                    // split drops trailing empty strings, so "a," gives one part and "unknown:
                    // SPI"; "a,b,c" gives three parts and the same label.
                    if (temp != null && 2 == temp.length) {
                        val = temp[1] + ": SPI";
                    } else {
                        val = "unknown: SPI";
                    }
                    LogUtil.d(TAG, "CMD_TEST_SELFTEST_SPI_CAPACITY: " + subTestItem + " val:" + val);
                    if((subTestItem==0)){
                        val += "  PASS";
                        mHandler.obtainMessage(0,val).sendToTarget();
                    }else{
                        val += "  ERROR";
                        mHandler.obtainMessage(1,val).sendToTarget();
                    }
                }
                break;
            default:
                // Codes such as calibration, screen chart or SN land here and are only logged.
                LogUtil.d(TAG, "FingerPrintTest AGINGTEST unknown require = " + testType);
                break;
        }
    }
}
