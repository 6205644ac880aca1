/*
 * Hosts one verify-test category selected by the "from" intent extra. onCreate reads the extra,
 * and setFragment maps it to a title and a category fragment, which replaces whatever is in
 * skip_container.
 */
package com.cymerio.engineermode.verifytest;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Window;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

public class EngineerVerifySkipActivity extends FragmentActivity {
	private static final String TAG = "EngineerVerifySkip";
	FragmentManager mFragmentManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.d(TAG, "onCreate");
		// Window features must be requested before setContentView adds content, so this order is
		// required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.skip_verify_layout);
		mFragmentManager = getSupportFragmentManager();
		String skip = getIntent().getStringExtra("from");
		setFragment(skip);
	}

	private void setFragment(String skip) {
		// Starts as a plain Fragment, so a value matching no case commits that empty fragment and
		// leaves the title unchanged.
		Fragment fragment = new Fragment();
		switch (skip) {
		case "lcm":
			setTitle(R.string.lcm_tests);
			fragment = new LcmCategoryTests();
			break;
		case "tp":
			setTitle(R.string.tp_tests);
			fragment = new TPCategoryTests();
			break;
		case "camera":
			setTitle(R.string.camera_tests);
			fragment = new CameraCategoryTests();
			break;
		case "sensor_running":
			setTitle(R.string.sensor_runintest);
			fragment = new SensorRunningCategoryTests();
			break;
		case "sensor":
			setTitle(R.string.sensor_tests);
			fragment = new SensorCategoryTests();
			break;
		case "interference":
			setTitle(R.string.band_interference);
			fragment = new InterferenceCategoryTests();
			break;
		case "slide":
			setTitle(R.string.touch_screen_slide);
			fragment = new TpSlideCategoryTests();
			break;
		}

		// replace removes any fragment already in the container before adding the new one.
		mFragmentManager.beginTransaction().replace(R.id.skip_container, fragment).commit();

	}

}
