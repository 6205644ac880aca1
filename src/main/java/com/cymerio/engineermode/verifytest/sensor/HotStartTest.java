/*
 * Shows a menu of two hot-start tests and opens the matching test screen when a row is tapped. At
 * creation it sends one vendor sensor test command on a background thread. It also blocks input
 * with a non-cancelable progress dialog that a timer dismisses after four seconds. onDestroy
 * cancels that timer and closes the dialog if the screen goes away first. The rows come from two
 * parallel arrays that are turned into ItemInfo objects and drawn by a small ArrayAdapter.
 */
package com.cymerio.engineermode.verifytest.sensor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.quaveria.EngineerSensorTestResult;
import com.quaveria.EngineerVivoSensorTest;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HotStartTest extends Activity {
    private static final String TAG = "HotStartTest";
    private ListView mListView;
    private ListItemAdapter mListItemAdapter;
    private static final int TEST_RESULT_DEFAULT = 0;
    private static final int ALSPS_TRIGGER_SCP = 0x220;
    private ProgressDialog mProgressDialog = null;
    private Timer mDismissTimer = null;

    private EngineerVivoSensorTest mEngineerVivoSensorTest = null;

    /**
     * Keys checked by the click handler; each index must line up with mItemName, since initData
     * pairs the two by position and loops over this array's length.
     */
    private String[] mItemString = {
        "infrared_hot_start",
        "light_sensor_hot_start",
    };

    private int[] mItemName = {
        R.string.hot_start_infrared_test,
        R.string.hot_start_light_sensor_test,
    };

    private List<ItemInfo> mListData = new ArrayList<ItemInfo>();
    /**
     * Empty argument array and result holder, passed to the single command that
     * mRestartSensorThread sends.
     */
    private int[] arg = new int[]{};
    private EngineerSensorTestResult result = new EngineerSensorTestResult();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hot_start);

        mListView = (ListView) findViewById(R.id.hot_start_list_view);

        initData();
        mListItemAdapter = new ListItemAdapter(this, R.layout.list_item, mListData);

        mListView.setAdapter(mListItemAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);

        // The command runs off the main thread; mRestartSensorThread only serves as the Runnable
        // of a new Thread and is never started itself.
        new Thread(mRestartSensorThread).start();

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getResources().getString(R.string.hot_start_test_dialog_msg));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        // The local copy lets the task cancel its own timer, and the field lets onDestroy cancel
        // it early; the task runs on the timer's thread 4000 ms after scheduling.
        final Timer t = new Timer();
        mDismissTimer = t;
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                LogUtil.d(TAG, "TimerTask");
                mProgressDialog.dismiss();
                t.cancel();
            }
        }, 4000);
    }

    @Override
    protected void onDestroy() {
        if (mDismissTimer != null) {
            mDismissTimer.cancel();
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Builds one row per key and resolves its display name from the string resource at the same
     * index.
     */
    private void initData() {
        for (int i = 0; i < mItemString.length; i++) {
            ItemInfo itemInfo = new ItemInfo();
            itemInfo.mItemString = mItemString[i];
            itemInfo.mItemName = getResources().getString(mItemName[i]);
            itemInfo.mTestResult = TEST_RESULT_DEFAULT;
            mListData.add(itemInfo);
        }
    }

    private Thread mRestartSensorThread = new Thread() {
        @Override
        public void run() {
            LogUtil.d(TAG, "mRestartSensorThread");
            mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
            mEngineerVivoSensorTest.engineerVivoSensorTest(
                ALSPS_TRIGGER_SCP, result, arg, 0);
        }
    };

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Intent intent = new Intent();
            String selectedItemString = mListData.get(position).mItemString;
            LogUtil.d(TAG, "selectedItemString: " + selectedItemString);

            // The key, not the row position, picks the screen, so reordering the arrays does not
            // change which screen a row opens.
            if ("infrared_hot_start".equals(selectedItemString)) {
                intent.setClass(HotStartTest.this, InfraredHotStartTest.class);
            } else if ("light_sensor_hot_start".equals(selectedItemString)) {
                intent.setClass(HotStartTest.this, LightSensorHotStartTest.class);
            }
            startActivity(intent);
        }
    };

    private class ViewHolder {
        public TextView mText;
        public ImageView mIcon;
    }

    private class ItemInfo {
        public String mItemString;
        public String mItemName;
        public int mTestResult;
    }

    private class ListItemAdapter extends ArrayAdapter<ItemInfo> {
        private LayoutInflater mInflater;
        private int mResource;
        private Context mContext = null;

        public ListItemAdapter(Context context, int textViewResourceId, List<ItemInfo> objects) {
            super(context, textViewResourceId, objects);
            mContext = context;
            mResource = textViewResourceId;
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Recycles rows: a new row is inflated and its views cached in a ViewHolder tag only when
         * convertView is null, and only the name text is filled in.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder = null;
            ItemInfo mItemInfo = (ItemInfo) getItem(position);
            if (convertView == null) {
                convertView = mInflater.inflate(mResource, null);
                mViewHolder = new ViewHolder();
                mViewHolder.mText = (TextView) convertView.findViewById(R.id.item_name);
                mViewHolder.mIcon = (ImageView) convertView.findViewById(R.id.item_icon);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }

            if (mItemInfo != null) {
                mViewHolder.mText.setText(mItemInfo.mItemName);
            }

            return convertView;
        }
    }

}
