/*
 * Runs a front camera light-leak check by starting the camera app with an engineer-mode action,
 * then grading the float it hands back. The first onResume launches the camera. onActivityResult
 * stores the returned value and sets mHasResult. The next onResume closes the screen, and onPause
 * grades the stored value against min and max. Android delivers onActivityResult before onResume,
 * so the value is already stored when finish() is called.
 */
package com.cymerio.engineermode.camera.frontcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

public class FrontCamLightLeakTest extends Activity {

    private static final String TAG = FrontCamLightLeakTest.class.getSimpleName();

    private final static int FRONT_CAMERA_LIGHT_LEAK = 1;

    private float mBrightnessVal = 0;
    private boolean mHasResult = false;
    private boolean mCameraStarted = false;
    /**
     * The bounds are inclusive and wide, so any ordinary value gets 1. Only NaN or an infinite
     * value fails both comparisons and gets 2.
     */
    private float max = 99999;
    private float min = -99999;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.front_camera_light_leak_test);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The camera is started once. On the return from it the screen closes, and onPause
        // reports the value it returned.
        if (mCameraStarted) {
            finish();
            return;
        }
        mCameraStarted = true;
        startTest();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passes (1) when the value is inside [min, max], inclusive. Nothing is reported until
        // the camera activity has returned a value.
        if (!mHasResult) {
            return;
        }
        if (min <= mBrightnessVal && max >= mBrightnessVal) {
            EngineerTestBase.returnResult(this, true, 1);
        } else {
            EngineerTestBase.returnResult(this, true, 2);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void startTest() {
        Intent intent = new Intent();
        SystemUtil.enterEnginCamForAction(intent);
        intent.setAction("vivo.intent.action.camera.ENGINEER_MODE");
        intent.putExtra("eng_test_index", 82);
        // Request code 1 ties the reply to this launch. onActivityResult ignores a reply with any
        // other code.
        this.startActivityForResult(intent, FRONT_CAMERA_LIGHT_LEAK, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.d(TAG, "onActivityResult()");
        if (data != null && data.getExtras() != null
                && requestCode == FRONT_CAMERA_LIGHT_LEAK) {
            // If the reply has extras but lacks this one, the value is 0. That still sets
            // mHasResult and is graded like any other value.
            mBrightnessVal = data.getFloatExtra("eng_test_result", 0);
            mHasResult = true;
            LogUtil.d(TAG, "mBrightnessVal = " + mBrightnessVal);
        }
    }
}
