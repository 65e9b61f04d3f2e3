// Stand-in for Yahoo's RangeSeekBar view: a plain bar with two thumbs over a range of numbers. Dragging
// a thumb moves it; the listener hears the selected values when the thumb is let go.
package com.yahoo.mobile.client.android.util.rangeseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeSeekBar<T extends Number> extends View {
    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private T mAbsoluteMin;
    private T mAbsoluteMax;
    private double mSelectedMin = 0;
    private double mSelectedMax = 1;
    private boolean mDraggingMin;
    private OnRangeSeekBarChangeListener<T> mListener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mRadius = 12 * context.getResources().getDisplayMetrics().density;
    }

    public void setRangeValues(T minValue, T maxValue) {
        mAbsoluteMin = minValue;
        mAbsoluteMax = maxValue;
        mSelectedMin = 0;
        mSelectedMax = 1;
        invalidate();
    }

    public void setSelectedMinValue(T value) {
        mSelectedMin = Math.max(0, Math.min(normalized(value), mSelectedMax));
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        mSelectedMax = Math.min(1, Math.max(normalized(value), mSelectedMin));
        invalidate();
    }

    public T getSelectedMinValue() {
        return value(mSelectedMin);
    }

    public T getSelectedMaxValue() {
        return value(mSelectedMax);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        mListener = listener;
    }

    private double normalized(T value) {
        double min = mAbsoluteMin.doubleValue();
        double max = mAbsoluteMax.doubleValue();
        return max == min ? 0 : (value.doubleValue() - min) / (max - min);
    }

    @SuppressWarnings("unchecked")
    private T value(double normalized) {
        double v = mAbsoluteMin.doubleValue() + normalized * (mAbsoluteMax.doubleValue() - mAbsoluteMin.doubleValue());
        if (mAbsoluteMin instanceof Long) {
            return (T) Long.valueOf(Math.round(v));
        }
        if (mAbsoluteMin instanceof Integer) {
            return (T) Integer.valueOf((int) Math.round(v));
        }
        return (T) Double.valueOf(v);
    }

    private float x(double normalized) {
        return (float) (mRadius + normalized * (getWidth() - 2 * mRadius));
    }

    private double normalized(float x) {
        double width = getWidth() - 2 * mRadius;
        return width <= 0 ? 0 : Math.max(0, Math.min(1, (x - mRadius) / width));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) (mRadius * 16), widthMeasureSpec),
                resolveSize((int) (mRadius * 3), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        mPaint.setColor(Color.GRAY);
        mPaint.setStrokeWidth(mRadius / 3);
        canvas.drawLine(mRadius, y, getWidth() - mRadius, y, mPaint);
        mPaint.setColor(Color.BLUE);
        canvas.drawLine(x(mSelectedMin), y, x(mSelectedMax), y, mPaint);
        canvas.drawCircle(x(mSelectedMin), y, mRadius, mPaint);
        canvas.drawCircle(x(mSelectedMax), y, mRadius, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mAbsoluteMin == null) {
            return false;
        }
        double position = normalized(event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Here the thumb nearer the touch is taken and jumps to the finger; Yahoo's bar
                // moves a thumb only when the touch lands on it.
                mDraggingMin = Math.abs(position - mSelectedMin) <= Math.abs(position - mSelectedMax);
                // fall through: the touched thumb goes to the finger
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (mDraggingMin) {
                    mSelectedMin = Math.min(position, mSelectedMax);
                } else {
                    mSelectedMax = Math.max(position, mSelectedMin);
                }
                invalidate();
                // The listener hears only the release here; Yahoo's bar also reports while
                // dragging when setNotifyWhileDragging(true) is set.
                if (event.getAction() == MotionEvent.ACTION_UP && mListener != null) {
                    mListener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                }
                return true;
        }
        return false;
    }
}
