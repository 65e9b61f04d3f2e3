/*
 * Holds the views of one result row and lets the adapter fill them. bind attaches the comment
 * click handler and a checkbox listener that copies the box state into element 0 of the caller's
 * array, which is how ticks reach the adapter's selection map. setMasked turns the result, date
 * and comment texts gray or black together. A nested listener-factory interface pairs an enum of
 * three color channels with a method that makes a seek bar listener for a given channel.
 */
package com.cyvitec.Sazan.psychology;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvitec.Sazan.R;

public class EysenckResultManageItem {
    Context mContext;
    View mRoteView;
    TextView mResult, mDate;
    CheckBox mCheck;
    TextView mComment;
    ImageView mColor;

    EysenckResultManageItem(Context context, View roteViwe) {
        mContext = context;
        mRoteView = roteViwe;
        mResult = (TextView) mRoteView.findViewById(R.id.eysenk_test_result);
        mDate = (TextView) mRoteView.findViewById(R.id.eysenk_test_result_date);
        mCheck = (CheckBox) mRoteView.findViewById(R.id.eysenk_result_checkBox);
        mComment = (TextView) mRoteView.findViewById(R.id.comment);
        mColor = (ImageView) mRoteView.findViewById(R.id.color);
    }

    /**
     * data must have at least one element. The listener keeps that array and writes to it on every
     * later click until bind is called again.
     */
    public void bind(final Boolean[] data, View.OnClickListener textViewListener) {
        mComment.setOnClickListener(textViewListener);
        mCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                data[0] = ((CheckBox)v).isChecked();
            }
        });
    }

    public TextView getResult() {
        return mResult;
    }

    public void setResult(String result) {
        this.mResult.setText(result);
    }

    public void setResultDate(String date) {
        this.mDate.setText(date);
    }

    public boolean isChecked() {
        return mCheck.isChecked();
    }

    public View getRoteView() {
        return mRoteView;
    }

    void setMasked(boolean mask){
        // Masked rows gray all three texts; the adapter may recolor the comment afterwards.
        if(mask){
            mResult.setTextColor(Color.GRAY);
            mDate.setTextColor(Color.GRAY);
            mComment.setTextColor(Color.GRAY);
        }else {
            mResult.setTextColor(Color.BLACK);
            mDate.setTextColor(Color.BLACK);
            mComment.setTextColor(Color.BLACK);

        }
    }

    public void setCheck(boolean checked) {
        this.mCheck.setChecked(checked);
    }

    public void setDrawable(Drawable d) {
        this.mColor.setImageDrawable(d);
    }


    public void setComment(String comment) {
        this.mComment.setText(comment);
    }

    /**
     * String.valueOf turns the view's CharSequence text into a String.
     */
    public String getComment() {
        return String.valueOf(this.mComment.getText());
    }

    /*
   * Color change listener
   */
    public interface MakeColorChangeListener {
        enum Color{
            RED,
            GREEN,
            BLUE;

            /**
             * RED gives 16 and GREEN gives 8. BLUE has no case and keeps the initial 0.
             */
            int shift(){
                int s=0;
                switch (this) {
                    case RED:   s= 16;  break;
                    case GREEN: s= 8;   break;
                }
                return s;
            }
        }
        /**
         * Called with a channel to get a seek bar listener for that channel.
         */
        SeekBar.OnSeekBarChangeListener make(final Color color);
    }


}
