/*
 * Adds no behaviour to AppCompatSeekBar. The context constructor serves code, and the
 * context-plus-attributes constructor serves layout inflation.
 */
package com.sytazo.staerzsx_app;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;

/**
 * The speed slider of the loco tab.
 */
public class SpeedSetter extends AppCompatSeekBar {

    public SpeedSetter(Context context) {
        super(context);
    }

    public SpeedSetter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
