package com.cyvitec.Sazan.psychology;

import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazonaws.util.json.JSONException;
import com.cyvitec.Sazan.MyFragmentExtends;
import com.cyvitec.Sazan.NavigationDrawerFragment;
import com.cyvitec.Sazan.R;

/**
 * Holds the views of one result row; a tap on the row shows the description of the result that
 * the filter selects.
 */
public class EysenckResultItem {
    FragmentActivity mContext;
    View mRoteView;
    TextView mResult, mDate;
    ImageView mColor;
    String mFilter;

    EysenckResultItem(FragmentActivity context, View roteViwe, String filter) {
        mContext = context;
        mRoteView = roteViwe;
        mFilter = filter;
        mResult = (TextView) mRoteView.findViewById(R.id.eysenk_test_result);
        mDate = (TextView) mRoteView.findViewById(R.id.eysenk_test_result_date);
        mColor = (ImageView) mRoteView.findViewById(R.id.color);
        mRoteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ResultsData result = ResultDescription.getResult(mContext, mFilter);
                    MyFragmentExtends desc = ResultDescription.newInstance(
                            ResultDescription.resultFilter2Description(mContext, result));
                    NavigationDrawerFragment.showFragment(mContext, desc, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void setResult(String result) {
        this.mResult.setText(result);
    }

    public void setResultDate(String date) {
        this.mDate.setText(date);
    }

    public void setDrawable(Drawable d) {
        this.mColor.setImageDrawable(d);
    }

    public View getRoteView() {
        return mRoteView;
    }
}
