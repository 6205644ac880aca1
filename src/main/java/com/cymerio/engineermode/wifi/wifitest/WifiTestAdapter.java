/*
 * Shows the test channels as rows of two checkboxes, one column for antenna "1" channels and one
 * for all others, and colors each by its test state. getData builds the rows once, in the
 * constructor, from the same WifiTestChannel objects that the activity and its test thread use.
 * Toggling a checkbox therefore writes enable straight into shared objects. isDataUpdate reports
 * whether any toggle happened, which the activity checks before saving.
 */
package com.cymerio.engineermode.wifi.wifitest;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WifiTestAdapter extends BaseAdapter {
    private static final String TAG = "WifiTestAdapter";
    private static final String WIFI_CHANNEL_0 = "wifi0";
    private static final String WIFI_CHANNEL_1 = "wifi1";
    private LayoutInflater mInflater;
    /**
     * Each map holds up to two entries, keyed "wifi0" and "wifi1". A missing key means that column
     * is empty in the row.
     */
    private List<Map<String, WifiTestChannel>> mWifiList;
    /**
     * Set on the first checkbox change and never reset, so it stays true for the rest of the
     * adapter's life.
     */
    private boolean mIsDataUpdate = false;

    public WifiTestAdapter(Context context, List<WifiTestChannel> wifiTestChannelList) {
        mInflater = LayoutInflater.from(context);
        mWifiList = getData(wifiTestChannelList);
    }

    @Override
    public int getCount() {
        return mWifiList == null ? 0 : mWifiList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the row map.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        WifiTestAdapter.ViewHolder holder = null;
        if (convertView == null) {
            holder = new WifiTestAdapter.ViewHolder();
            convertView = mInflater.inflate(R.layout.wifi_coupling_test_item, null);
            holder.cbWifi0 = (CheckBox) convertView.findViewById(R.id.wifi_channel_0_name);
            holder.cbWifi1 = (CheckBox) convertView.findViewById(R.id.wifi_channel_1_name);
            convertView.setTag(holder);
        } else {
            holder = (WifiTestAdapter.ViewHolder) convertView.getTag();
        }

        final Map<String, WifiTestChannel> wifiMap = mWifiList.get(position);
        WifiTestChannel wifiTestChannel_0 = wifiMap.get(WIFI_CHANNEL_0);
        // The listener is removed before setChecked, so binding a recycled view does not fire the
        // previous row's listener and change another channel's enable flag.
        holder.cbWifi0.setOnCheckedChangeListener(null);
        if (wifiTestChannel_0 != null) {
            holder.cbWifi0.setText(wifiTestChannel_0.name);
            holder.cbWifi0.setChecked(wifiTestChannel_0.enable);
            if (wifiTestChannel_0.state == -2) {// init
                holder.cbWifi0.setTextColor(Color.BLUE);
            } else if (wifiTestChannel_0.state == -1) {// fail
                holder.cbWifi0.setTextColor(Color.RED);
            } else {// success
                holder.cbWifi0.setTextColor(Color.GREEN);
            }
        }
        // Visibility depends on the key, not the value, so a row without a second channel hides
        // that checkbox.
        if (wifiMap.containsKey(WIFI_CHANNEL_0)) {
            holder.cbWifi0.setVisibility(View.VISIBLE);
        } else {
            holder.cbWifi0.setVisibility(View.GONE);
        }

        WifiTestChannel wifiTestChannel_1 = wifiMap.get(WIFI_CHANNEL_1);
        holder.cbWifi1.setOnCheckedChangeListener(null);
        if (wifiTestChannel_1 != null) {
            holder.cbWifi1.setText(wifiTestChannel_1.name);
            holder.cbWifi1.setChecked(wifiTestChannel_1.enable);
            if (wifiTestChannel_1.state == -2) {// init
                holder.cbWifi1.setTextColor(Color.BLUE);
            } else if (wifiTestChannel_1.state == -1) {// fail
                holder.cbWifi1.setTextColor(Color.RED);
            } else {// success
                holder.cbWifi1.setTextColor(Color.GREEN);
            }
        }
        if (wifiMap.containsKey(WIFI_CHANNEL_1)) {
            holder.cbWifi1.setVisibility(View.VISIBLE);
        } else {
            holder.cbWifi1.setVisibility(View.GONE);
        }

        // New listeners are attached after binding and capture this row's map, so a click updates
        // the channel shown in that row.
        holder.cbWifi0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogUtil.d(TAG, "checked0" + isChecked);
                wifiMap.get(WIFI_CHANNEL_0).enable = isChecked;
                mIsDataUpdate = true;
            }
        });
        holder.cbWifi1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogUtil.d(TAG, "checked1" + isChecked);
                wifiMap.get(WIFI_CHANNEL_1).enable = isChecked;
                mIsDataUpdate = true;
            }
        });
        return convertView;
    }

    public boolean isDataUpdate() {
        return mIsDataUpdate;
    }

    /**
     * Splits channels by antenna: "1" goes to column wifi0, and any other value, including null,
     * goes to wifi1. The two columns are then paired by index. Example: three antenna-1 channels
     * and two others give three rows, the last holding only wifi0. If either column is empty, the
     * result is an empty list and no rows appear, although the activity still tests every channel.
     */
    private List<Map<String, WifiTestChannel>> getData(List<WifiTestChannel> mWifiTestChannelList) {
        // A null input gives a null list, which getCount treats as zero rows.
        if (mWifiTestChannelList == null)
            return null;

        List<Map<String, WifiTestChannel>> list = new ArrayList<>();
        Map<String, WifiTestChannel> map = null;
        List<WifiTestChannel> wifiTestChannelList0 = new ArrayList<>();
        List<WifiTestChannel> wifiTestChannelList1 = new ArrayList<>();

        for (int i = 0; i < mWifiTestChannelList.size(); i++) {
            if ("1".equals(mWifiTestChannelList.get(i).antenna)) {
                wifiTestChannelList0.add(mWifiTestChannelList.get(i));
            } else {
                wifiTestChannelList1.add(mWifiTestChannelList.get(i));
            }
        }

        if (wifiTestChannelList0.size() == 0 || wifiTestChannelList1.size() == 0) {
            return list;
        }

        int maxItemSize = wifiTestChannelList0.size();
        if (wifiTestChannelList0.size() < wifiTestChannelList1.size()) {
            maxItemSize = wifiTestChannelList1.size();
        }

        for (int i = 0; i < maxItemSize; i++) {
            map = new HashMap<String, WifiTestChannel>();
            if (i < wifiTestChannelList0.size()) {
                map.put(WIFI_CHANNEL_0, wifiTestChannelList0.get(i));
            }
            if (i < wifiTestChannelList1.size()) {
                map.put(WIFI_CHANNEL_1, wifiTestChannelList1.get(i));
            }
            list.add(map);
        }
        return list;
    }

    static class ViewHolder {
        public CheckBox cbWifi0;
        public CheckBox cbWifi1;
    }
}
