package com.cymerio.engineermode.coollight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

/**
 * A radio group whose buttons may sit in nested layouts (rows of buttons). Checking one of the
 * RadioButtons below it unchecks the others and tells the listener the id of the checked one.
 */
public class MyRadioGroup extends RadioGroup {
    private ArrayList<RadioButton> mRadioButtons = new ArrayList<RadioButton>();
    private OnCheckedChangeListener mOnCheckedChangeListener;

    public MyRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    @Override
    public void check(int id) {
        for (RadioButton button : mRadioButtons) {
            if (button.getId() == id) {
                button.setChecked(true);
            }
        }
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
                mOnCheckedChangeListener.onCheckedChanged(MyRadioGroup.this, buttonView.getId());
            }
        }
    };
}
