/*
 * Adapts a list of CommonItem to two row layouts. An item whose display-name string resource
 * resolves to an empty string becomes a title row; every other item becomes a parameter row with
 * its name, a four-space spacer and its summary. Reporting two view types lets the list recycle
 * rows by type, so each recycled view already carries the matching holder in its tag. Outside the
 * zh-CN locale, a newly inflated parameter row also gives its name column a layout weight of 1.0.
 */
package com.cymerio.engineermode;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class VersionTestScreenAdapter extends BaseAdapter {

    private final String TAG = "VersionTestScreenAdapt";

    public static final int TYPE_TITLE = 0;
    public static final int TYPE_PARAMETER = 1;

    private Context mContext;
    /**
     * Held by reference, not copied, so later changes to the list affect what the adapter shows.
     */
    private ArrayList<CommonItem> mItems;

    public VersionTestScreenAdapter(Context context, ArrayList<CommonItem> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {

        // The name resource is resolved on every call, and only an empty result selects the title
        // layout.
        String forTitle = mContext.getString(mItems.get(position).itemShowName);
        if ("".equals(forTitle)) {
            return TYPE_TITLE;
        } else {
            return TYPE_PARAMETER;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two type constants 0 and 1, which must stay below this count.
        return 2;
    }
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);

        switch (type) {

            case TYPE_TITLE:
                TitleViewHolder titleViewHolder;

                // Because the list recycles views by type, a non-null convertView here came from a
                // title row, which makes the tag cast valid.
                if (convertView == null) {

                    convertView = LayoutInflater.from(mContext).inflate(R.layout.version_test_screen_title, null);

                    titleViewHolder = new TitleViewHolder();
                    titleViewHolder.title = (TextView) convertView.findViewById(R.id.title);

                    convertView.setTag(titleViewHolder);
                } else {

                    titleViewHolder = (TitleViewHolder) convertView.getTag();
                }

                titleViewHolder.title.setText(mContext.getString(mItems.get(position).itemShowName));
            break;

            case TYPE_PARAMETER:
                ParameterViewHolder parameterViewHolder;

                // The locale only affects rows inflated from now on; recycled rows keep the layout
                // they were created with. For example zh-CN keeps the XML's own parameters, while
                // en-US sets the name weight to 1.0.
                Locale locale = mContext.getResources().getConfiguration().locale;
                String language = locale.getLanguage();
                String country = locale.getCountry();
                if (language.equals("zh") && country.equals("CN")) {
                    if (convertView == null) {

                        convertView = LayoutInflater.from(mContext).inflate(R.layout.version_test_screen_parameter, null);

                        parameterViewHolder = new ParameterViewHolder();
                        parameterViewHolder.parameterName = (TextView) convertView.findViewById(R.id.parameterName);
                        parameterViewHolder.blank = (TextView) convertView.findViewById(R.id.blank);
                        parameterViewHolder.parameter = (TextView) convertView.findViewById(R.id.parameter);

                        convertView.setTag(parameterViewHolder);
                    } else {
                        parameterViewHolder = (ParameterViewHolder) convertView.getTag();
                    }

                } else {
                    if (convertView == null) {

                        convertView = LayoutInflater.from(mContext).inflate(R.layout.version_test_screen_parameter, null);

                        parameterViewHolder = new ParameterViewHolder();
                        parameterViewHolder.parameterName = (TextView) convertView.findViewById(R.id.parameterName);
                        parameterViewHolder.blank = (TextView) convertView.findViewById(R.id.blank);
                        parameterViewHolder.parameter = (TextView) convertView.findViewById(R.id.parameter);
                        // The cast assumes the name TextView sits directly inside a LinearLayout
                        // in the parameter layout.
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) parameterViewHolder.parameterName.getLayoutParams();
                        params.weight = 1.0f;
                        parameterViewHolder.parameterName.setLayoutParams(params);

                        convertView.setTag(parameterViewHolder);
                    } else {
                        parameterViewHolder = (ParameterViewHolder) convertView.getTag();
                    }

                }

                parameterViewHolder.parameterName.setText(mContext.getString(mItems.get(position).itemShowName));
                parameterViewHolder.blank.setText("    ");
                // The value column shows the item's summary, while the name comes from its string
                // resource.
                parameterViewHolder.parameter.setText(mItems.get(position).getSummary());

                break;

            default:

                break;
        }
        return convertView;
    }

    /**
     * Holders are stored in each row's tag so later binds skip the findViewById lookups.
     */
    class TitleViewHolder {
        public TextView title;
    }

    class ParameterViewHolder {
        public TextView parameterName;
        public TextView blank;
        public TextView parameter;
    }
}
