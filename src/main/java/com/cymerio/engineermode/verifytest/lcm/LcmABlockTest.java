/*
 * Shows two buttons, and each sends a fixed three-command sequence to the display driver through
 * AppFeature.sendMessage and then shows a toast. The on and off sequences share the same first and
 * last commands and differ only in the middle register write. The lifecycle methods only log.
 */
package com.cymerio.engineermode.verifytest.lcm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

public class LcmABlockTest extends Activity {
    private final String TAG = "LcmABlock";

    private Button mABlockOnBtn;
    private Button mABlockOffBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate");
        // The layout must contain both button ids, because the results of findViewById are used
        // without null checks.
        setContentView(R.layout.activity_lcm_ablock_test);

        mABlockOnBtn = (Button) findViewById(R.id.lcm_ablock_on);
        mABlockOffBtn = (Button) findViewById(R.id.lcm_ablock_off);

        mABlockOnBtn.setOnClickListener(mABlockOnBtnClickListener);
        mABlockOffBtn.setOnClickListener(mABlockOffBtnClickListener);
    }
    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume");
    }
    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause");
    }
    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.d(TAG, "onStop");
    }

  // Each button sends a sequence of raw panel register writes to the display driver
  private View.OnClickListener mABlockOnBtnClickListener = new View.OnClickListener() {
      public void onClick(View v) {
         LogUtil.d(TAG, "Button ON detect");
         // The first and last writes bracket the middle one, and all three are sent in this order
         // on every click.
         AppFeature.sendMessage("executeCmd echo 0xF0 5A 5A 00 > /sys/devices/platform/161c0000.dsim/ddi_write");
         AppFeature.sendMessage("executeCmd echo 0xD9 04 00 80 > /sys/devices/platform/161c0000.dsim/ddi_write");
         AppFeature.sendMessage("executeCmd echo 0xF0 A5 A5 00 > /sys/devices/platform/161c0000.dsim/ddi_write");
         // The toast is shown right after sending, whatever sendMessage did with the commands.
         Toast.makeText(LcmABlockTest.this, "set block on success", Toast.LENGTH_SHORT).show();
      }
  };

  private View.OnClickListener mABlockOffBtnClickListener = new View.OnClickListener() {
      public void onClick(View v) {
         LogUtil.d(TAG, "Button OFF detect");
         AppFeature.sendMessage("executeCmd echo 0xF0 5A 5A 00 > /sys/devices/platform/161c0000.dsim/ddi_write");
         // Same register as the on button, with different values; the surrounding two writes are
         // identical to the on sequence.
         AppFeature.sendMessage("executeCmd echo 0xD9 14 00 00 > /sys/devices/platform/161c0000.dsim/ddi_write");
         AppFeature.sendMessage("executeCmd echo 0xF0 A5 A5 00 > /sys/devices/platform/161c0000.dsim/ddi_write");
         Toast.makeText(LcmABlockTest.this, "set block off success", Toast.LENGTH_SHORT).show();
      }
  };
}
