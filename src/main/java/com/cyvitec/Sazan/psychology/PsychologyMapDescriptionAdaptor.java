/*
 * Turns one JSON description into a four-group expandable list of clickable labels. initFromJSON
 * reads the scale ids, optional auto-collected points and optional test results, builds an
 * aggregate of them, and fills the child label lists of each group. resultsDatas is filled in step
 * with the result rows, and recId2resId maps recommendation rows back into it. getChildView binds
 * each row; a click builds a ResultDescription fragment from the matching data and opens it with
 * NavigationDrawerFragment.showFragment. The group order comes from a string resource and must
 * match the DescriptionsFilds enum.
 */
package com.cyvitec.Sazan.psychology;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.amazonaws.util.json.JSONArray;
import com.amazonaws.util.json.JSONException;
import com.amazonaws.util.json.JSONObject;
import com.cyvitec.Sazan.MyFragmentExtends;
import com.cyvitec.Sazan.NavigationDrawerFragment;
import com.cyvitec.Sazan.R;
import com.cyvitec.Sazan.psychology.ResultsData.ResultType;
import com.cyvitec.Sazan.psychology.Scales.ScalesUtils;
import com.cyvitec.Sazan.psychology.Scales.ScalesUtils.ScalesType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PsychologyMapDescriptionAdaptor extends BaseExpandableListAdapter {
	private static final String TAG = "PsychologyMapDescriptionAdaptor";
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/**
	 * Selected scales in JSON order; the SELECTED_SCALES rows and the aggregate both follow this
	 * order.
	 */
	ScalesType [] m_Scales = null;
	/**
	 * Auto-collected points; stays null when the JSON has no auto_collected_data key, as
	 * m_OriginPoints does without test_data.
	 */
	List<ScalesUtils.Scales> m_Points = null;
	/**
	 * Built by createAgrregate from all points and results; backs the aggregated row and every
	 * scale description.
	 */
	ScalesUtils.Scales m_AggregatePoints = null;
	List<ResultsData> m_OriginPoints = null;
	/**
	 * One entry per SELECTED_RESULTS row, appended together with that row, so a result row's
	 * position is also its index here.
	 */
	private List<ResultsData> resultsDatas = new ArrayList<ResultsData>();
	// recommendation row -> index in resultsDatas
	private Map<Integer, Integer> recId2resId =new HashMap<Integer, Integer>();
	
	private String[] mGroups;
	/**
	 * Child labels keyed by group label, so groups with equal labels would share one list.
	 */
	private Map<String, ArrayList<String>> mChilds = new HashMap<String, ArrayList<String>>();
	/**
	 * Positions of the auto-data and aggregated rows within SELECTED_RESULTS; -1 while that row is
	 * absent.
	 */
	int mAutoCollectTypeID = -1;
	int mAgrregatedTypeID = -1;
	private final FragmentActivity mContext;
	public PsychologyMapDescriptionAdaptor(FragmentActivity context, JSONObject data2description)
	{	
		mContext = context;
		initFromJSON(data2description);
	}

	void initFromJSON(JSONObject data){
		try {
			JSONArray jscales = data.getJSONArray("scales");
			// Each scale is an int mapped by ordinal into ScalesType, so stored values depend on
			// the enum order; a value outside its range throws ArrayIndexOutOfBoundsException,
			// which the JSONException catch below does not handle.
			m_Scales = new ScalesType[jscales.length()];
			for(int i = 0; i != jscales.length(); ++i)
				m_Scales[i] = ScalesType.values()[jscales.getInt(i)];
			
			if(data.has("auto_collected_data")){
				JSONArray jdata = data.getJSONArray("auto_collected_data");
				m_Points = new ArrayList<ScalesUtils.Scales>();
				for(int i = 0; i != jdata.length();++i)
					m_Points.add(new ScalesUtils.Scales(jdata.getJSONObject(i), m_Scales));
			}
			if(data.has("test_data")){
				JSONArray jdata = data.getJSONArray("test_data");
				m_OriginPoints = new ArrayList<ResultsData>();
				for(int i = 0; i != jdata.length();++i)
					m_OriginPoints.add(new ResultsData(mContext, jdata.getJSONObject(i)));
			}
		} catch (JSONException e) {
			Log.w(TAG, "catch: "+e.toString());
			e.printStackTrace();
		}
		// Groups are looked up by DescriptionsFilds ordinal here and mapped back by position in
		// getChildView, so this resource array must list them in enum order.
		mGroups = mContext.getResources().getStringArray(R.array.descriptions);
		for(String g : mGroups){
			mChilds.put(g, new ArrayList<String>());
		}
		// test results part
		List<String> test_child = mChilds.get(mGroups[DescriptionsFilds.SELECTED_RESULTS.ordinal()]);
		List<String> resomendation_child = mChilds.get(mGroups[DescriptionsFilds.RECOMENDATION.ordinal()]); 
		if(m_OriginPoints != null)
			for(ResultsData s: m_OriginPoints) {
				test_child.add(String.format("%s", s.result2string(mContext)));
				// EYSENC results get no recommendation row. Example: results MBTI, EYSENC, MBTI
				// fill result rows 0 to 2 and resultsDatas 0 to 2, but recommendation rows only 0
				// and 1, mapped to 0 and 2.
				if(!s.type().equals(ResultType.EYSENC)) {
					recId2resId.put(resomendation_child.size(), resultsDatas.size());
					resomendation_child.add(String.format("%s", s.result2string(mContext)));
				}
				resultsDatas.add(s);
				
			}
		// The aggregate must exist before the aggregated row below wraps it.
		createAgrregate();
		// The type of the whole scale set decides whether the auto and aggregated rows also get a
		// recommendation row.
		ResultType scaleSetType = getResTypt();
		
		if(m_Points != null && !m_Points.isEmpty()){
			mAutoCollectTypeID = test_child.size();
			test_child.add(mContext.getString(R.string.autoData));
			if(!scaleSetType.equals(ResultType.EYSENC)) {
				recId2resId.put(resomendation_child.size(), resultsDatas.size());
				resomendation_child.add(mContext.getString(R.string.autoData));
			}
			// Only the first auto-collected point backs this row; the others reach the user only
			// through the aggregate.
			ResultsData res = new ResultsData(mContext, m_Points.get(0), Color.GREEN, Calendar.getInstance().getTime());
			resultsDatas.add(res); 
		}
		// An aggregated row appears only with two or more rows above, for example one test result
		// plus the auto-data row, or two test results.
		if(test_child.size() > 1){
			mAgrregatedTypeID = test_child.size();
			test_child.add(mContext.getString(R.string.aggregated_type));
			if(!scaleSetType.equals(ResultType.EYSENC)) {
				recId2resId.put(resomendation_child.size(), resultsDatas.size());
				resomendation_child.add(mContext.getString(R.string.aggregated_type));
			}
			
			ResultsData res = new ResultsData(mContext, m_AggregatePoints, Color.GREEN, Calendar.getInstance().getTime());
			resultsDatas.add(res);
		}
	
		// One row per scale in m_Scales order, which lets chaildScaleSet index m_Scales by child
		// position.
		List<String> scales_child = mChilds.get(mGroups[DescriptionsFilds.SELECTED_SCALES.ordinal()]);
		for(ScalesType s: m_Scales)
			scales_child.add(ScalesUtils.toString(s, mContext, true));
	}
	
	void filteringData(){
		
	}
	
	/**
	 * Adds every auto point and every test result, converted to Scales, into m_AggregatePoints,
	 * while sum gains 1.0 for each auto point and an increase_if_not with 0.0 for each test
	 * result; norm then applies sum to the totals.
	 */
	void createAgrregate(){
		// add scale type for agregated values
		m_AggregatePoints = new ScalesUtils.Scales(m_Scales);
		ScalesUtils.Scales sum = new ScalesUtils.Scales(m_Scales);
		Map<String, Double> own = new HashMap<String, Double>();
		
		if(m_Points != null)
			for(ScalesUtils.Scales data: m_Points){
				m_AggregatePoints.increase(data);
				sum.increase(1.0);
		}
		
		if(m_OriginPoints != null)
			for(ResultsData d: m_OriginPoints){
				ScalesUtils.Scales ts = new ScalesUtils.Scales(d);
				m_AggregatePoints.increase(ts);
				sum.increase_if_not(ts, 0.0);
			}
		m_AggregatePoints.norm(sum);
	}
	
	@Override
	public int getGroupCount() {
		Log.d(TAG, "Group size: "+ mGroups.length);
		return mGroups.length;
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		Log.d(TAG, String.format("child size: %d of %d group", mChilds.get(mGroups[groupPosition]).size(), groupPosition));
		return mChilds.get(mGroups[groupPosition]).size();
	}
	
	@Override
	public Object getGroup(int groupPosition) {
		Log.d(TAG, String.format("%d group is \"%s\"", groupPosition, mGroups[groupPosition]));
		return mGroups[groupPosition];
	}
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Log.d(TAG, String.format("child %d of %d group is \"%s\"",  mChilds.get(mGroups[groupPosition]).size(), groupPosition, mChilds.get(mGroups[groupPosition])));
		return mChilds.get(mGroups[groupPosition]).get(childPosition);
	}
	
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	
	/**
	 * Ids are child positions only, so they repeat across groups.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inf = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inf.inflate(R.layout.drawer_list_item, null);
		}
		
			TextView textGroup = (TextView) convertView.findViewById(R.id.textView1);
			textGroup.setText(mGroups[groupPosition]);
			textGroup.setTextColor(Color.BLACK);
		return convertView;
	}

	enum DescriptionsFilds{
		SELECTED_RESULTS, SELECTED_SCALES, RECOMENDATION, EXTERNAL_SIGNS  
	};
	/**
	 * Turns the row blue and makes a click open the recommendations for the result behind this
	 * row.
	 */
	void chaildTestRecomendationSet(final int childPosition, TextView textChild)
	{
		textChild.setTextColor(Color.BLUE);
		final String title = mGroups[DescriptionsFilds.RECOMENDATION.ordinal()];
		textChild.setOnClickListener(new  OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// childPosition counts recommendation rows, which skip EYSENC results, so
					// recId2resId is needed to reach the right resultsDatas entry.
					MyFragmentExtends desc = ResultDescription.newInstance(ResultDescription.recomendations(mContext, resultsDatas.get(recId2resId.get(childPosition)), title));
					Log.d(TAG, "show description fragment: ");
					NavigationDrawerFragment.showFragment(mContext, desc, true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Result rows and resultsDatas share positions, so childPosition indexes resultsDatas
	 * directly; the entry is read when the row is bound, not on click.
	 */
	void chaildTestResultSet(int childPosition, TextView textChild){
		
		textChild.setTextColor(Color.BLUE);
			final ResultsData _result = resultsDatas.get(childPosition);
			final String title = mGroups[DescriptionsFilds.SELECTED_RESULTS.ordinal()];
			textChild.setOnClickListener(new  OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						MyFragmentExtends desc = ResultDescription.newInstance(
								ResultDescription.autoAggrigatedData2Description(mContext, _result, title));
						Log.d(TAG, "show description fragment: ");
						NavigationDrawerFragment.showFragment(mContext, desc, true);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
	}
	
	/**
	 * Classifies the scale set: up to four scales give EYSENC if any is PSYCHOLOTISM, NEUROTICISM
	 * or LIE, else MBTI; five or more give MIX. Example: three scales including LIE give EYSENC.
	 */
	ResultType getResTypt(){
		if(m_Scales.length <= 4){
			for(ScalesType st: m_Scales)
				if(st.equals(ScalesType.PSYCHOLOTISM) || st.equals(ScalesType.NEUROTICISM) || st.equals(ScalesType.LIE))
					return ResultType.EYSENC;
			return ResultType.MBTI;
		}
		return ResultType.MIX;
	}
	
	void chaildScaleSet(final int childPosition, TextView textChild){
		
		textChild.setTextColor(Color.BLUE);
			textChild.setOnClickListener(new  OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					try {
						// The description gets the clicked scale, the set type worked out at click
						// time, and that scale's value from the aggregate.
						MyFragmentExtends desc = ResultDescription.newInstance(
								ResultDescription.scaleDescription(mContext, 
										m_Scales[childPosition], getResTypt(), m_AggregatePoints.get(m_Scales[childPosition]) ) );
						
						Log.d(TAG, "show description fragment: " + desc.toString());
						NavigationDrawerFragment.showFragment(mContext, desc, true);	
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		
	}
	
	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inf = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inf.inflate(R.layout.drawer_list_item, null);
		}
		
			TextView textChild = (TextView) convertView.findViewById(R.id.textView1);
			textChild.setText(mChilds.get(mGroups[groupPosition]).get(childPosition));
			// Black is set first because views are recycled; the handlers below turn clickable
			// rows blue.
			textChild.setTextColor(Color.BLACK);
			// The group position is mapped back to DescriptionsFilds by ordinal; EXTERNAL_SIGNS
			// rows get no handler here and stay black.
			switch(DescriptionsFilds.values()[groupPosition]){
			case SELECTED_RESULTS:
				chaildTestResultSet(childPosition, textChild);
				break;
			case SELECTED_SCALES:
				chaildScaleSet(childPosition, textChild);
				break;
			case RECOMENDATION:
				chaildTestRecomendationSet(childPosition, textChild);
				break;
			default:
				break;
			}
				
		return convertView;
	}

	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
}
