/*
 * Turns a JSON array of description entries into list rows. The ArrayAdapter gets each entry's
 * "name" as its item, and that sets the row count. getView then builds each row from the full
 * entry at the same position through a new ResultDescriptionItem. It also passes along the
 * ResultsData and TypeDescription so the row can add an icon.
 */
package com.cyvitec.Sazan.psychology;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.amazonaws.util.json.JSONArray;
import com.amazonaws.util.json.JSONException;
import com.cyvitec.Sazan.R;
import com.cyvitec.Sazan.psychology.Scales.ScalesUtils;

import java.util.Date;
import java.util.Map;

public class ResultDescriptionAdapter extends ArrayAdapter<String> {
	private FragmentActivity mContext = null;
	JSONArray results;
	ResultsData mResultData = null;
	ResultDescription.TypeDescription mTypeDescription = null;
	
	private static final String TAG = "ResultDescriptionAdapter";
	
	Map<Date, Map<Integer, ScalesUtils.ScaleCounter>> history;

	/**
	 * With this constructor the result data and type stay null, so every row is drawn without an
	 * icon.
	 */
	public ResultDescriptionAdapter(FragmentActivity context,  JSONArray res) {
		super(context, R.layout.fragment_result_description_item, titles(res));
		mContext = context;
		results = res;
	}
	
	public ResultDescriptionAdapter(FragmentActivity context, 
									JSONArray res, 
									ResultsData resultData, 
									ResultDescription.TypeDescription TypeDescription) {
		super(context, R.layout.fragment_result_description_item, titles(res));
		mContext = context;
		results = res;
		mResultData = resultData;
		mTypeDescription = TypeDescription;
	}

	/**
	 * The array has one slot per entry so that positions match results; an entry without "name"
	 * leaves its slot null after a logged warning.
	 */
	static String[] titles(JSONArray res) {
		String[] titles = new String[res.length()];
		for (int i = 0; i != titles.length; ++i) {
			try {
				titles[i] = res.getJSONObject(i).getString("name");
			} catch (JSONException e) {
				Log.w(TAG, "Catch JSON exception: "+ e + " for json: " + res.toString());
				e.printStackTrace();
			}
		}
		return titles;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d(TAG, "create viewHolder");
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.fragment_result_description_item,
				parent, false);
		ResultDescriptionItem viewHolder = new ResultDescriptionItem(mContext,view);
		view.setTag(viewHolder);
		try {
			viewHolder.setData(results.getJSONObject(position), mResultData, mTypeDescription);
		} catch (JSONException e) {
			Log.w(TAG, "Catch JSON exception: "+ e + " for json: " + results.toString());
			e.printStackTrace();
		}
		return view;
	}
}
