package com.example.tangela.m006_android_project.numberpi;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The platform number picker with this package's own Formatter type.
 */
public class NumberPicker extends android.widget.NumberPicker {

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFormatter(final Formatter formatter) {
        super.setFormatter(new android.widget.NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return formatter.format(value);
            }
        });
    }

    /**
     * Turns a picker value into the text shown for it.
     */
    public interface Formatter {
        String format(int value);
    }
}
