/*
 * Lets the user delete stored test runs or toggle whether they are masked. onCreateView loads
 * every result, masked or not, through EysenckTestResults.readResultsHistory. It builds
 * mapDate2Ids, which maps each run's minute-formatted date to the comma-separated database ids of
 * its scale rows, and gives both maps to EysenckResultManageAdapter. The two buttons read the
 * adapter's checked flags and turn each checked date back into its id list. Each then issues one
 * provider delete or update per run, with an _id IN (...) selection. The list position is saved
 * and restored through preferences, as on the results screen.
 */
package com.cyvitec.Sazan.psychology;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.cyvitec.Sazan.MyFragmentExtends;
import com.cyvitec.Sazan.R;
import com.cyvitec.Sazan.db_provider.RWContentProvider;
import com.cyvitec.Sazan.psychology.Scales.ScalesUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class EysenckTestResultsManage extends MyFragmentExtends {
    /**
     * Separate from the results screen's key, so each list keeps its own position.
     */
    private final String SCROLL_Y = "SCROLL_Y_EysenckTestResultsManage";
    private static final String TAG = "EysenckTestResults";
    public static final int EYSENCK_TESTING = 1;
    public static final int lie_id = 3;
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm"); // ISO 8601 is YYYY-MM-DDTHH:MM:SS
    /**
     * Maps a formatted date to its id list and is filled by makeIndex. Lookups must format the
     * date with the same dateFormat.
     */
    Map<String, String> mapDate2Ids = new HashMap<String, String>();
    Map<Date, ResultsData> resultsHistory = new TreeMap<Date, ResultsData>();

    View mRootView;
    private OnFragmentInteractionListener mListener;


    public EysenckTestResultsManage() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_eysenck_test_results_manage, container, false);

        // A null filter selects every row, so masked runs also appear here and can be unmasked.
        Map<Date, ResultsData> history = EysenckTestResults.readResultsHistory(getActivity(),null);
        if(history != null) {
            // The same map object is passed to the adapter and read by the mask handler below.
            resultsHistory = history;
            mapDate2Ids = makeIndex(resultsHistory);
        }

        ListView listView = (ListView) mRootView.findViewById(R.id.eysenk_results);
        final EysenckResultManageAdapter adapter = new EysenckResultManageAdapter(getActivity(),
                resultsHistory, mapDate2Ids, mRootView);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final int scrolPosition = sp.getInt(SCROLL_Y, 0);
        Log.d(TAG, "scroll to position:" + scrolPosition);
        listView.setAdapter(adapter);
        Log.d(TAG, "scroll to position:" + scrolPosition);
        listView.setSelection(scrolPosition);

        // Delete results
        Button btnDelete = (Button) mRootView.findViewById(R.id.eysenk_test_delte_results);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A copy is walked, since adapter.delete removes from the adapter's map.
                for(Map.Entry<Date, Boolean[]> flag : new HashMap<Date, Boolean[]>(adapter.checked()).entrySet()) {
                    // Index 0 of each flag array holds the checked state.
                    if(flag.getValue()[0] == true) {
                        String itemDate = dateFormat.format(flag.getKey());
                        Log.d(TAG, "Mark to delete:" + itemDate);
                        // Example: a run whose scale rows have ids 12, 13 and 14 maps to "12, 13,
                        // 14". The selection becomes _id IN (12, 13, 14), which removes every
                        // scale row of that run at once.
                        String delete = mapDate2Ids.get(itemDate);
                        getActivity().getContentResolver().delete(
                                RWContentProvider.makeUri("eysenck_test_results"),
                                "eysenck_test_results._id IN (" + delete + ")", null);
                        // The copied map shares the same Boolean arrays, so clearing the flag here
                        // also clears it in the adapter's map.
                        flag.getValue()[0] = false;
                        adapter.delete(flag.getKey());
                    }
                }
                // A single refresh after all deletions redraws the list without the removed runs.
                adapter.notifyDataSetChanged();
            }
        });

        // Make actived resuls maked
        Button btnMask = (Button) mRootView.findViewById(R.id.eysenk_test_mask_result);
        btnMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Iterates the adapter's map directly; unlike delete, nothing is removed during
                // this loop.
                for(Map.Entry<Date, Boolean[]> flag : adapter.checked().entrySet()) {
                    if(flag.getValue()[0] == true) {
                        String itemDate = dateFormat.format(flag.getKey());
                        String fileter = mapDate2Ids.get(itemDate);
                        Log.d(TAG, "Mark to mask:" + itemDate);
                        ContentValues value = new ContentValues();
                        // The in-memory flag is flipped first and its new value is written, so
                        // each press toggles a masked run to unmasked and the reverse, with the
                        // stored mask set to 1 or 0 to match.
                        resultsHistory.get(flag.getKey()).masked = !resultsHistory.get(flag.getKey()).masked;
                        value.put("mask", resultsHistory.get(flag.getKey()).masked ? 1 : 0);
                        // Every scale row of the run gets the same mask value, and the results
                        // screen's mask == 0 filter reads it.
                        getActivity().getContentResolver().update(
                                RWContentProvider.makeUri("eysenck_test_results"),
                                value, "eysenck_test_results._id IN (" + fileter + ")", null);
                        // Unchecking the run means a second press only affects runs that are
                        // checked again.
                        flag.getValue()[0] = false;
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });

        return mRootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor ed = sp.edit();
        ListView listView = (ListView) mRootView.findViewById(R.id.eysenk_results);
        // Saves the first visible row for the next onCreateView.
        final int scrolPosition = listView.getFirstVisiblePosition();
        ed.putInt(SCROLL_Y, scrolPosition);
        ed.commit();
    }

    // Every result item cantains list of tests ids below
    public static Map<String, String> makeIndex(Map<Date, ResultsData> history) {
        // Keys are dates formatted to the minute by dateFormat, which matches the lookups in the
        // button handlers.
        Map<String, String> res = new HashMap<String, String>();
        for(Map.Entry<Date, ResultsData> e : history.entrySet()) {
            res.put(dateFormat.format(e.getKey()), makeScaleFilters(e.getValue().scales));
        }
        return  res;
    }

    // Return comma separated list of test ids
    static String makeScaleFilters(Map<ScalesUtils.ScalesType, ResultsData.ResultScaleData> scales) {
        // An empty scale map yields an empty string.
        String ids = "";
        for(ResultsData.ResultScaleData scale : scales.values()) {
            // The separator goes before every id except the first, so ids 5 and 7 give "5, 7".
            if(ids.isEmpty() == false) {
                ids += ", ";
            }
            ids += scale.id;
        }
        return ids;
    }

    @Override
    protected String name() {
        return TAG;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
