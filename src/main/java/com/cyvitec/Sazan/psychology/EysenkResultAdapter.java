/*
 * Shows one list row per test run, built from the ResultsData array in the given order. Each row's
 * EysenckResultItem is created the first time its position is requested and kept in mValues. Later
 * getView calls return that same view, and convertView is never used.
 */
package com.cyvitec.Sazan.psychology;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.cyvitec.Sazan.R;
import com.cyvitec.Sazan.psychology.Scales.ScalesUtils;

import java.util.Date;
import java.util.Map;

public class EysenkResultAdapter extends ArrayAdapter<ResultsData> {
    private FragmentActivity mContext = null;
    private EysenckResultItem[] mValues = null;
    ResultsData[] results = null;
    Map<Date, Map<Integer, ScalesUtils.ScaleCounter>> history;

    public EysenkResultAdapter(FragmentActivity context, ResultsData[] res) {
        super(context, R.layout.eysenk_result_item, res);
        mContext = context;
        results = res;
        // One slot per result, so the cache covers exactly the positions of the array the adapter
        // was built with.
        mValues = new EysenckResultItem[results.length];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Built once per position. The row gets a filter on the run's exact timestamp, the result
        // text with the comment on a second line, the date formatted to the minute, and an icon.
        if(mValues[position] == null) {
            View rowView = inflater.inflate(R.layout.eysenk_result_item, parent, false);
            mValues[position] = new EysenckResultItem(mContext, rowView,
                    "eysenck_test_results.timestamp == " + results[position].date.getTime());
            mValues[position].setResult(results[position].result2string(mContext) + "\n" + results[position].comment);
            mValues[position].setResultDate(EysenckTestResults.dateFormat.format(results[position].date));
            mValues[position].setDrawable(ResultDescriptionItem.getIcon(getContext(), results[position]));
        }

        return mValues[position].getRoteView();
    }

    public EysenckResultItem[] values() {
        return mValues;
    }

    public EysenckResultItem item(int position) {
        return mValues[position];
    }
}
