/*
 * Activity with one button that asks a helper through AppFeature.sendMessage to write a value to a
 * reset node under /sys/class/power_supply, then shows OK in green or Fail in red.
 */
package com.cymerio.engineermode.charge;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

public class ChargerIcReset extends Activity {
    private static final String TAG = "ChargerIcReset";

    Button mButtonReset = null;
    TextView mTextViewReset = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.charger_ic_reset);

        mButtonReset = (Button) findViewById(R.id.btn_ic_reset);
        mTextViewReset = (TextView) findViewById(R.id.tv_ic_reset);

        // Register listener
        mButtonReset.setOnClickListener(mResetClickListener);
    }

    private View.OnClickListener mResetClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            boolean ret = IcResetTrigger();
            if (ret) {
                mTextViewReset.setText("OK");
                mTextViewReset.setTextColor(Color.GREEN);
            } else {
                mTextViewReset.setText("Fail");
                mTextViewReset.setTextColor(Color.RED);
            }

            // Disabled after the first press whatever the outcome, so the reset is tried once per
            // activity instance.
            mButtonReset.setEnabled(false);
        }
    };

    /**
     * Returns true only when the reply is exactly "ok"; any other reply, a null reply or an
     * exception gives false.
     */
    private boolean IcResetTrigger() {
        try {
            LogUtil.d(TAG, "echo 1324 > /sys/class/power_supply/bq_bms/fg_reset");
            // The request string joins the operation name, the value to write and the target path
            // with colons.
            String rsp = AppFeature
                    .sendMessage("write_policy_file:1324:/sys/class/power_supply/bq_bms/fg_reset");

            if ("ok".equals(rsp)) {
                return true;
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "setBatteryChargeLimit Exception:" + e.getMessage());
        }
        return false;
    }
}
