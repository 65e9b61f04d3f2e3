package com.cyvitec.Sazan;

import android.content.Context;
import android.util.AttributeSet;

import com.yahoo.mobile.client.android.util.rangeseekbar.RangeSeekBar;

/**
 * Range bar over time in milliseconds; the layouts inflate it by name.
 */
public class DateSeekBar extends RangeSeekBar<Long> {

    public DateSeekBar(Context context) {
        super(context);
    }

    public DateSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DateSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
