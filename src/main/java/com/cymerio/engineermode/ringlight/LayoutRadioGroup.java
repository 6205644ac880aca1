package com.cymerio.engineermode.ringlight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;

/**
 * A radio group whose buttons may sit in nested layouts (rows of buttons). Checking one of the
 * RadioButtons below it unchecks the others and tells the listener the id of the checked one.
 */
public class LayoutRadioGroup extends LinearLayout {
    private ArrayList<RadioButton> mRadioButtons = new ArrayList<RadioButton>();
    private OnCheckedChangeListener mOnCheckedChangeListener;

    public interface OnCheckedChangeListener {
        void onCheckedChanged(LayoutRadioGroup group, int checkedId);
    }

    public LayoutRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findRadioButtons(this);
    }

    private void findRadioButtons(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof RadioButton) {
                mRadioButtons.add((RadioButton) child);
                ((RadioButton) child).setOnCheckedChangeListener(mButtonListener);
            } else if (child instanceof ViewGroup) {
                findRadioButtons((ViewGroup) child);
            }
        }
    }

    private CompoundButton.OnCheckedChangeListener mButtonListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!isChecked) {
                return;
            }
            for (RadioButton button : mRadioButtons) {
                if (button != buttonView) {
                    button.setChecked(false);
                }
            }
            if (mOnCheckedChangeListener != null) {
                mOnCheckedChangeListener.onCheckedChanged(LayoutRadioGroup.this, buttonView.getId());
            }
        }
    };
}
