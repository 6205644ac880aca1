/*
 * Keeps a TextView showing how many numbered test items have passed, as "passed/total". The
 * constructor builds the item list, registers listeners on the TestResult preferences and on a
 * CalibrateTestRecovery, and draws the first count. Each change notification posts the same
 * refresh runnable to a Handler made in the constructor. release undoes the registrations and
 * drops pending refreshes.
 */
package com.cymerio.engineermode;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.cymerio.engineermode.utils.CalibrateTestRecovery;
import com.cymerio.engineermode.utils.LogUtil;

import java.util.List;
import java.util.Map;

public class FloatingServiceNotify {

    static final String TAG = "FloatingServiceNotify";
    SharedPreferences mTestResultFile = null;
    /**
     * Item keys to count; a null list makes the constructor return early, leaving the other fields
     * null.
     */
    List<String> mNumItemList = null;
    CalibrateTestRecovery mClibarateTest = null;
    TextView mNotifyView = null;

    private Context mContext = null;
    private Handler mHandler = null;
    Runnable mRunnableNotify = new Runnable() {
        @Override
        public void run() {
            updateView();
        }
    };

    public FloatingServiceNotify(Context context, View view) {
        LogUtil.i(TAG, "FloatingServiceNotify create");

        try{

            if (mNumItemList == null) {
                mNumItemList = EngineerTestList.getNumList();
            }

            // This early return leaves both listeners unregistered, so no refresh ever runs for
            // this instance.
            if (mNumItemList == null) {
                return;
            }

            LogUtil.i(TAG, "mNumItemList:" + mNumItemList);

            mContext = context;
            // Created without a looper argument, so it binds to the constructing thread's looper,
            // and every refresh runs there.
            mHandler = new Handler();

            if (mTestResultFile == null) {
                mTestResultFile = mContext.getSharedPreferences("TestResult",
                        Context.MODE_PRIVATE);
                mTestResultFile
                        .registerOnSharedPreferenceChangeListener(mChangeListener);
            }

            if (mClibarateTest == null) {
                mClibarateTest = new CalibrateTestRecovery();
                mClibarateTest.registerChangeListener(mCalibrateTestListener);
            }

            if (mNotifyView == null) {
                mNotifyView = (TextView) view.findViewById(R.id.floating_text);
                mNotifyView.setVisibility(View.VISIBLE);
            }

            updateView();

            LogUtil.i(TAG, "FloatingServiceNotify success");
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void updateView() {

        try{
            int mPassItem = 0;
            Map<String, ?> mHashMap = mTestResultFile.getAll();
            for (String item : mNumItemList) {
                // The default of 2 counts as not passed. A value from CalibrateTestRecovery takes
                // precedence over the stored preference, and only 1 counts. Example: three items,
                // one with a calibrate value of 1, one with a preference of 1 and one absent, give
                // "2/3".
                int state = 2;
                if (mClibarateTest.exist(item)) {
                    state = mClibarateTest.getValue(item);
                } else if (mHashMap.containsKey(item)) {
                    // A stored value that isn't an Integer throws here, and the catch leaves the
                    // text as it was.
                    state = (Integer) mHashMap.get(item);
                }

                if (state == 1) {
                    mPassItem++;
                }
            }

            mNotifyView.setText(mPassItem + "/" + mNumItemList.size());
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public void release() {
        try{

            if (mHandler != null) {
                // Removes refreshes still queued so that none runs after release.
                mHandler.removeCallbacks(mRunnableNotify);
            }

            if (mTestResultFile != null) {
                mTestResultFile
                        .unregisterOnSharedPreferenceChangeListener(mChangeListener);
                mTestResultFile = null;
            }

            if (mClibarateTest != null) {
                mClibarateTest.unregisterChangeListener(mCalibrateTestListener);
                mClibarateTest = null;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private final SharedPreferences.OnSharedPreferenceChangeListener mChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            LogUtil.i(TAG, "onSharedPreferenceChanged:" + key);
            // Posting instead of calling updateView directly runs the refresh on the handler's
            // thread, whichever thread reports the change.
            mHandler.post(mRunnableNotify);
        }
    };

    private final CalibrateTestRecovery.OnModifyListener mCalibrateTestListener = new CalibrateTestRecovery.OnModifyListener() {
        @Override
        public void modify(String item, int stat) {
            LogUtil.i(TAG, "modify:" + item);
            mHandler.post(mRunnableNotify);
        }
    };
}
