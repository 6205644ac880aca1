/*
 * Lets a tester switch a camera system property on or off with two buttons. Each button sends a
 * prop_set command through AppFeature.sendMessage, with value 1 or 0, and shows a short toast only
 * when the reply is exactly "ok".
 */
package com.cymerio.engineermode.camera.others;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;

public class CameraOptimize extends Activity{

    private static final String TAG = CameraOptimize.class.getSimpleName();

    private Button btStartSet = null;
    private Button btResetSet = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_optimize);

        btStartSet = (Button)findViewById(R.id.id_bt_start_set);
        btResetSet = (Button)findViewById(R.id.id_bt_reset_set);

        btStartSet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startSet();
            }
        });

        btResetSet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resetSet();
            }
        });

    }

    private void startSet() {
        // Any other reply, including null, ends silently, so a failed set looks the same on screen
        // as a button that was never pressed.
        String ret = AppFeature.sendMessage("prop_set:persist.camera.enable.shbn:1");
        if (ret != null && ret.equals("ok")) {
            Toast.makeText(this, "set finish", Toast.LENGTH_SHORT).show();
        }
    }

    private void resetSet() {
        // Writes 0 to the same property that startSet sets to 1.
        String ret = AppFeature.sendMessage("prop_set:persist.camera.enable.shbn:0");
        if (ret != null && ret.equals("ok")) {
            Toast.makeText(this, "reset finish", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
