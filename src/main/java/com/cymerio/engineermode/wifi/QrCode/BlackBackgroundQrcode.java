/*
 * Shows a full-screen black activity that keeps the display on, and closes itself unless its
 * launching intent carries an "action" extra. onCreate builds the black content first, then runs
 * the same extra check that later intents get in onNewIntent.
 */
package com.cymerio.engineermode.wifi.QrCode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cymerio.engineermode.utils.LogUtil;

public class BlackBackgroundQrcode extends Activity {
    private static final String TAG = "BlackBackgroundQrcode";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		LogUtil.d(TAG, "onCreate");
		initScreen();
		// onNewIntent is called directly here, so the launching intent goes through the same
		// "action" extra check as any later intent.
		onNewIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
		LogUtil.d(TAG, "onNewIntent");
        if (intent == null || !intent.hasExtra("action")) {
            LogUtil.d(TAG, "goto finish");
			finish();
        }
    }

	 public void initScreen(){

			// The immersive flags are ORed into the current visibility bits, so any bits already
			// set on the decor view are kept.
			int rIbstate = getWindow().getDecorView().getSystemUiVisibility();

	        int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | 
	                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | 
	                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | 
	                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | 
	                    View.SYSTEM_UI_FLAG_FULLSCREEN | 
	                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	         rIbstate |= flags;

            getWindow().getDecorView().setSystemUiVisibility(rIbstate);
			
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // The content is one black LinearLayout that fills the window, with no children.
            LinearLayout rILayout = new LinearLayout(this);
			ViewGroup.LayoutParams rIrLayoutParams = new ViewGroup.LayoutParams(
										ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            rILayout.setLayoutParams(rIrLayoutParams);
            rILayout.setBackgroundColor(Color.BLACK);
			
			 setContentView(rILayout);
 	 }
     
	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.d(TAG, "onDestroy()");
	}

}
