/*
 * Binds a list of CommonItem entries to RecyclerView rows, each inflated from one list-item layout
 * and showing a label, an optional checkbox and an optional summary. Subclasses decide what a row
 * tap does through onClickCallBack, and may override onPreferenceChangeListener to react to
 * checkbox toggles. The constructor keeps the caller's list by reference, so the caller's later
 * changes appear once it notifies the adapter. Rows are recycled, so every bind resets the
 * checkbox listener and the clickable look.
 */
package com.cymerio.engineermode;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cymerio.engineermode.verifytest.MyCheckBox;

import java.util.ArrayList;

public abstract class CommonAdapter extends RecyclerView.Adapter<CommonAdapter.ViewHolder>{

    private final String TAG = "CommonAdapter";
    Context mContext;
    ArrayList<CommonItem> mItems;
    public CommonItem curItem;

    public CommonAdapter(Context context, ArrayList<CommonItem> list) {
        this.mContext = context;
        mItems = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.verify_list_item, parent, false);
        final ViewHolder viewHolder = new ViewHolder(view);
        // The listener reads viewHolder.commonItem when the tap happens, not when the view is
        // created, so a recycled row reports the item it was last bound to.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCallBack(viewHolder.commonItem);
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.commonItem = mItems.get(position);
        TextView name = (TextView) holder.itemView.findViewById(R.id.verify_item_name);
        // itemShowName must be a valid string resource id, because getString throws for an id that
        // does not resolve.
        name.setText(mContext.getString(holder.commonItem.itemShowName));
        if (holder.commonItem.needCheckBox) {
            MyCheckBox checkBox = (MyCheckBox) holder.itemView.findViewById(R.id.verify_checkbox);
            checkBox.setVisibility(View.VISIBLE);
            // Clearing the listener first stops setChecked below from firing the change callback
            // with another item's state when this view is reused.
            checkBox.setOnCheckedChangeListener(null);
            // checkBoxString carries the item's key, so onPreferenceChangeListener can tell which
            // item the toggled box belongs to.
            checkBox.checkBoxString = holder.commonItem.itemString;
            if (holder.commonItem.isChecked == true) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            checkBox.setOnCheckedChangeListener(checkedChangeListener);
        } else {
            holder.itemView.findViewById(R.id.verify_checkbox).setVisibility(View.GONE);
        }
        if (holder.commonItem.summary != null) {
            TextView summaryText = (TextView) holder.itemView.findViewById(R.id.verify_item_summary);
            summaryText.setVisibility(View.VISIBLE);
            summaryText.setText(holder.commonItem.getSummary());
        }
        if (holder.commonItem.viewUnClickable) {
            holder.itemView.setClickable(false);
            // Unclickable rows are painted solid grey. The else branch puts back the background
            // captured in the ViewHolder, which undoes the grey when the view is reused for a
            // clickable item.
            holder.itemView.setBackgroundColor(0xFF888888);
        } else {
            holder.itemView.setClickable(true);
            holder.itemView.setBackgroundDrawable(holder.defaultBackground);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * To override to do something after clicking
     * @param commonItem
     */
    public abstract void onClickCallBack(CommonItem commonItem);

    /**
     * One instance is shared by all rows, and it only forwards the toggled box and its new state
     * to the overridable hook.
     */
    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            onPreferenceChangeListener((MyCheckBox) buttonView, isChecked);
        }
    };

    /**
     * To override to do something after changed checkbox
     * @param checkBox
     * @param ischecked
     */
    public void onPreferenceChangeListener(MyCheckBox checkBox, boolean ischecked) {

    }

    /**
     * defaultBackground is read once, when the view is first created and before any bind can grey
     * it, so it always holds the layout's own background.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        CommonItem commonItem;
        Drawable defaultBackground;

        public ViewHolder(View itemView) {
            super(itemView);
            defaultBackground = itemView.getBackground();

        }
    }


}
