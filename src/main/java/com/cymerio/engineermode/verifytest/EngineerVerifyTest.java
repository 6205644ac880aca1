/*
 * Shows three tabs over one container. Each tab view's click goes through onClick to
 * setCurrentItem, which swaps in EngineerVerifyTest1, 2 or 3 and restyles the tabs so only the
 * chosen one is focusable, gray-backed and in pref_color text. The activity opens on tab 0. The
 * fragment manager is the shared state, and each switch first empties its back stack before
 * replacing the container.
 */
package com.cymerio.engineermode.verifytest;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

public class EngineerVerifyTest extends FragmentActivity implements View.OnClickListener {
	private static final String TAG = "EngineerVerifyTest";
	private TextView verifyView1, verifyView2, verifyView3;
	/**
	 * Obtained in onCreate before the first setCurrentItem call, which needs it.
	 */
	FragmentManager mFragmentManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.d(TAG, "onCreate");
		// Called before setContentView, because window features must be requested before content
		// is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.verify_test_container);
		verifyView1 = (TextView) findViewById(R.id.verify_view_1);
		verifyView2 = (TextView) findViewById(R.id.verify_view_2);
		verifyView3 = (TextView) findViewById(R.id.verify_view_3);
		verifyView1.setOnClickListener(this);
		verifyView2.setOnClickListener(this);
		verifyView3.setOnClickListener(this);
		mFragmentManager = getSupportFragmentManager();
		// Selects the first tab at startup so a fragment is in the container before any tap.
		setCurrentItem(0);
	}

	@Override
	public void onClick(View v) {
		LogUtil.d(TAG, "onClick " + v.getId());
		// Each tab id maps to its position; a click from any other view matches no case and
		// changes nothing.
		switch (v.getId()) {
		case R.id.verify_view_1:
			setCurrentItem(0);
			break;
		case R.id.verify_view_2:
			setCurrentItem(1);
			break;
		case R.id.verify_view_3:
			setCurrentItem(2);
			break;
		}
	}

	/**
	 * Each case builds a new fragment and replaces the container's current one, then sets all
	 * three tabs explicitly so no styling from the previous tab remains. A position other than 0,
	 * 1 or 2 only clears the back stack.
	 */
	private void setCurrentItem(int position) {
		LogUtil.d(TAG, "setCurrentItem " + position);
		Bundle args = new Bundle();
		args.putInt("tabPage", position);
		// 出栈，以保证栈顶是最新的fragment
		while (mFragmentManager.getBackStackEntryCount() > 0) {
			mFragmentManager.popBackStack();
		}
		Fragment tabFragment;
		switch (position) {
		case 0:
			tabFragment = new EngineerVerifyTest1();
			mFragmentManager.beginTransaction().replace(R.id.container, tabFragment).commit();

			// The selected tab gets focusable, a gray background and pref_color text; the other
			// two get pref_dark_color backgrounds and gray text.
			verifyView1.setFocusable(true);
			verifyView1.setFocusableInTouchMode(true);

			verifyView2.setFocusable(false);
			verifyView2.setFocusableInTouchMode(false);

			verifyView3.setFocusable(false);
			verifyView3.setFocusableInTouchMode(false);

			verifyView1.setBackgroundColor(Color.GRAY);
			verifyView2.setBackgroundColor(getColor(R.color.pref_dark_color));
			verifyView3.setBackgroundColor(getColor(R.color.pref_dark_color));

			verifyView1.setTextColor(getColor(R.color.pref_color));
			verifyView2.setTextColor(getColor(R.color.gray));
			verifyView3.setTextColor(getColor(R.color.gray));
			break;
		case 1:
			tabFragment = new EngineerVerifyTest2();
			mFragmentManager.beginTransaction().replace(R.id.container, tabFragment).commit();

			verifyView1.setFocusable(false);
			verifyView1.setFocusableInTouchMode(false);

			verifyView2.setFocusable(true);
			verifyView2.setFocusableInTouchMode(true);

			verifyView3.setFocusable(false);
			verifyView3.setFocusableInTouchMode(false);

			verifyView1.setBackgroundColor(getColor(R.color.pref_dark_color));
			verifyView2.setBackgroundColor(Color.GRAY);
			verifyView3.setBackgroundColor(getColor(R.color.pref_dark_color));

			verifyView1.setTextColor(getColor(R.color.gray));
			verifyView2.setTextColor(getColor(R.color.pref_color));
			verifyView3.setTextColor(getColor(R.color.gray));
			break;
		case 2:
			tabFragment = new EngineerVerifyTest3();
			mFragmentManager.beginTransaction().replace(R.id.container, tabFragment).commit();

			verifyView1.setFocusable(false);
			verifyView1.setFocusableInTouchMode(false);

			verifyView2.setFocusable(false);
			verifyView2.setFocusableInTouchMode(false);

			verifyView3.setFocusable(true);
			verifyView3.setFocusableInTouchMode(true);

			verifyView1.setBackgroundColor(getColor(R.color.pref_dark_color));
			verifyView2.setBackgroundColor(getColor(R.color.pref_dark_color));
			verifyView3.setBackgroundColor(Color.GRAY);

			verifyView1.setTextColor(getColor(R.color.gray));
			verifyView2.setTextColor(getColor(R.color.gray));
			verifyView3.setTextColor(getColor(R.color.pref_color));
			break;
		}
	}
}
