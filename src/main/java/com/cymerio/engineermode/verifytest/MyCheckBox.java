package com.cymerio.engineermode.verifytest;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * A check box that carries the key of the list row it belongs to, so that one listener can tell
 * the rows apart.
 */
public class MyCheckBox extends CheckBox {
    public String checkBoxString;

    public MyCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
