/*
 * Activity with two buttons that write one of two string values to a persistent system property
 * and show which value is in effect. Each click writes the value, logs what reads back, shows a
 * toast and re-reads the property to refresh the state label.
 */
package com.cymerio.engineermode.verifytest;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemProperties;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

public class ReduceSarSwitch extends Activity {

    public static final String TAG = "ReduceSarSwitch";

    private Button openSarReduction;
    private Button closeSarReduction;
    private TextView hintText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reduce_sar_switch);

        openSarReduction = (Button)findViewById(R.id.open_reduce_sar);
        closeSarReduction = (Button)findViewById(R.id.close_reduce_sar);
        hintText = (TextView)findViewById(R.id.reduce_sar_hint_text);
        hintText.setText(getText(R.string.reduce_sar_tip));

        // Shows the stored value as soon as the screen opens, before any button is pressed.
        updateSarState();

        openSarReduction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SystemProperties.set("persist.vivo.phone.sarpower","Have_sarpower");
                // Reads back with default "0", so the log shows "0" if the property is still unset
                // after the write.
                LogUtil.d(TAG,"persist.vivo.phone.sarpower: "+SystemProperties.get("persist.vivo.phone.sarpower", "0"));
                Toast.makeText(ReduceSarSwitch.this, getString(R.string.open_reduce_sar), Toast.LENGTH_SHORT).show();
                updateSarState();
            }
        });

        closeSarReduction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SystemProperties.set("persist.vivo.phone.sarpower","No_sarpower");
                LogUtil.d(TAG,"persist.vivo.phone.sarpower: "+SystemProperties.get("persist.vivo.phone.sarpower", "0"));
                Toast.makeText(ReduceSarSwitch.this, getString(R.string.close_reduce_sar), Toast.LENGTH_SHORT).show();
                updateSarState();
            }
        });
    }

    /**
     * Only the exact value Have_sarpower counts as on; No_sarpower, an unset property (default
     * "0") or any other string is shown as off.
     */
    private void updateSarState() {
        String sarState = SystemProperties.get("persist.vivo.phone.sarpower","0");
        TextView mSarStateText = (TextView) findViewById(R.id.reduce_sar_state_text);
        if ("Have_sarpower".equals(sarState)) {
            mSarStateText.setText(getText(R.string.reduce_sar_open));
        } else {
            mSarStateText.setText(getText(R.string.reduce_sar_close));
        }
    }
}
