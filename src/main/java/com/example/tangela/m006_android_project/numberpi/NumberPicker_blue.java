package com.example.tangela.m006_android_project.numberpi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Number picker with blue numbers.
 */
public class NumberPicker_blue extends NumberPicker {

    public NumberPicker_blue(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The platform picker paints its wheel in the colour of its inner EditText, which is added
     * while the picker is being built, so colouring it here colours every number.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (child instanceof EditText) {
            ((EditText) child).setTextColor(0xff2e8ae6);
        }
    }
}
