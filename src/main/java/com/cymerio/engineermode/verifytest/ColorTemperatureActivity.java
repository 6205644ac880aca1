/*
 * Shows and toggles a two-state color temperature. onCreate reads /sys/lcm/color_temperature once
 * to seed flag and the label. Each button tap then sends a command writing the opposite value,
 * relabels, and flips flag. flag is the only shared state: 1 means the D65 label and 0 the D78
 * label.
 */
package com.cymerio.engineermode.verifytest;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

public class ColorTemperatureActivity extends Activity {
    public static final String TAG = "ColorTemperature";
    Button button;
    TextView textView;
    /**
     * Mirrors the last value read or sent; the click handler decides what to send from it alone
     * and does not reread the file.
     */
    int flag = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_temperature);
        button = (Button) findViewById(R.id.color_temperature_button);
        textView = (TextView) findViewById(R.id.color_temperature_text);

        String color_temperature_value_string = AppFeature.readFileByLine("/sys/lcm/color_temperature");
        // A missing read is treated as "0", so the screen starts on D78.
        if (color_temperature_value_string == null) {
            color_temperature_value_string = "0";
        }
        // Trimming lets a read such as "1\n" match the checks below; "01" and "1" both select D65,
        // and every other value selects D78.
        color_temperature_value_string = color_temperature_value_string.trim();
        LogUtil.d(TAG, "color temperature value: " + color_temperature_value_string);

        if (color_temperature_value_string.equals("01") || color_temperature_value_string.equals("1")) {
            flag = 1;
            textView.setText(getString(R.string.color_temperature_value) + ": D65");
        } else {
            flag = 0;
            textView.setText(getString(R.string.color_temperature_value) + ": D78");
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flag == 0) {
                    AppFeature.sendMessage("executeCmd echo 1 > /sys/lcm/color_temperature");
                    textView.setText(getString(R.string.color_temperature_value) + ": D65");
                    flag = 1;
                } else {
                    AppFeature.sendMessage("executeCmd echo 0 > /sys/lcm/color_temperature");
                    textView.setText(getString(R.string.color_temperature_value) + ": D78");
                    flag = 0;
                }
            }
        });
    }
}
