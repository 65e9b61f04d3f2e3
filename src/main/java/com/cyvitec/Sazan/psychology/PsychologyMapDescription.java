/*
 * Shows a description of psychology results in a fragment holding an expandable list. newInstance
 * packs the chosen scales, automatically collected points and test results into one JSON string
 * stored in the fragment arguments. onCreate parses that string back and builds the list adapter
 * from it, and onCreateView attaches the adapter to the inflated list view.
 */
package com.cyvitec.Sazan.psychology;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.amazonaws.util.json.JSONArray;
import com.amazonaws.util.json.JSONException;
import com.amazonaws.util.json.JSONObject;
import com.cyvitec.Sazan.MyFragmentExtends;
import com.cyvitec.Sazan.R;
import com.cyvitec.Sazan.psychology.Scales.ScalesUtils;

import java.util.Collection;
import java.util.List;

public class PsychologyMapDescription extends MyFragmentExtends {
    private static final String DESCRIPTION_ID = "descriptioId";
    View mRootView;
    private static final String TAG = "PsychologyMapDescription";
    public static final String TEST_DATA = "test_data";
    public static final String AUTO_COLLECTED_DATA = "auto_collected_data";
    /* scales:[int] */
    public static final String SCALES = "scales";
    PsychologyMapDescriptionAdaptor mAdapter;
    private OnFragmentInteractionListener mListener;
    /**
     * Creates the fragment with its inputs packed into one JSON string argument; scales must not
     * be null, while points and originPoints may be null or empty.
     */
    public static PsychologyMapDescription newInstance(
            ScalesUtils.ScalesType[] scales, List<ScalesUtils.Scales> points,
            Collection<ResultsData> originPoints) {
        PsychologyMapDescription fragment = new PsychologyMapDescription();
        Bundle args = new Bundle();
        args.putString(DESCRIPTION_ID, ResultData2JSON(scales, points, originPoints));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds {"scales":[...], "auto_collected_data":[...], "test_data":[...]}, where each list key
     * is present only when its input is non-null and non-empty; on a JSONException the string
     * built so far is returned.
     */
    static String ResultData2JSON(
            ScalesUtils.ScalesType[] scales, List<ScalesUtils.Scales> points,
            Collection<ResultsData> originPoints) {
        JSONObject result = new JSONObject();
        try {
            JSONArray data = new JSONArray();
            for ( ScalesUtils.ScalesType s : scales )
                data.put(s.ordinal());

            result.put(SCALES, data);

            // The do-while(false) acts as a block that break can leave, so the key is skipped
            // entirely rather than written as an empty array.
            do {
                if (points == null || points.isEmpty())
                    break;

                data = new JSONArray();
                for (ScalesUtils.Scales s : points)
                    data.put( s.toJson() );
                result.put(AUTO_COLLECTED_DATA, data);

            }while (false);

            do {
                if (originPoints == null || originPoints.isEmpty())
                    break;

                data = new JSONArray();
                for (ResultsData rd : originPoints)
                    data.put(rd.toJson());

                result.put(TEST_DATA, data);

            }while (false);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "data to descript: " + result.toString());
        return result.toString();
    }

    public PsychologyMapDescription() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            try {
                JSONObject jsonData = new JSONObject(getArguments().getString(DESCRIPTION_ID));
                Log.d(TAG, "get data to descript: " + jsonData.toString());

                mAdapter = new PsychologyMapDescriptionAdaptor(getActivity(), jsonData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_psychology_map_description, container, false);

        ExpandableListView listView = (ExpandableListView) mRootView.findViewById(R.id.exListView);
        // mAdapter is null here when onCreate found no arguments or could not parse them, which
        // leaves the list empty.
        listView.setAdapter(mAdapter);

        return mRootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the listener reference when the fragment leaves its activity.
        mListener = null;
    }

    @Override
    protected String name() {
        // Supplies the log tag as this fragment's name() for the MyFragmentExtends base.
        return TAG;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
