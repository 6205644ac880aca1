/*
 * Offers two buttons that each send one fixed charge-limit command string through
 * AppFeature.sendMessage, one carrying 40 and the other 100 for the keep_chg_soc node, and then
 * show a toast for the reply. Only a reply exactly equal to "ok" counts as success; anything else
 * shows the failure text. No state is kept between taps.
 */
package com.cymerio.engineermode.verifytest;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;

/**
 * 电池电量限制
 */
public class BatteryCapacityLimitation extends Activity {

    /**
     * Both buttons come from the limitation_capacity_battery layout and are bound once in
     * onCreate.
     */
    Button limitation40Bt;
    Button limitation100Bt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.limitation_capacity_battery);

        limitation40Bt = (Button) findViewById(R.id.limitation_to_40);
        limitation100Bt = (Button) findViewById(R.id.limitation_to_100);

        limitation40Bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String result = "";
                result = AppFeature.sendMessage("executeCmd echo 40 > /sys/class/power_supply/battery/keep_chg_soc");
                // Putting the literal first keeps a null reply from throwing; a null reply falls
                // into the failure toast.
                if ("ok".equals(result)) {
                    Toast.makeText(BatteryCapacityLimitation.this, getString(R.string.nfc_set_ok), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(BatteryCapacityLimitation.this, getString(R.string.nfc_set_fail), Toast.LENGTH_SHORT).show();
                }
            }
        });

        limitation100Bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String result = "";
                result = AppFeature.sendMessage("executeCmd echo 100 > /sys/class/power_supply/battery/keep_chg_soc");
                if ("ok".equals(result)) {
                    Toast.makeText(BatteryCapacityLimitation.this, getString(R.string.nfc_set_ok), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(BatteryCapacityLimitation.this, getString(R.string.nfc_set_fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
