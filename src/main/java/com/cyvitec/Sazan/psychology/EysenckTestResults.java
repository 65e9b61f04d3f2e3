/*
 * Shows the saved history of Eysenck test results as a list, and provides the database reader that
 * other screens use for those results. readResultsHistory queries the provider's COLLECTION view
 * and groups rows that share a timestamp into one ResultsData per test run. It returns them in a
 * TreeMap ordered by date, and description2Results and the manage screen reuse it. onCreateView
 * keeps only unmasked, non-MIX results and hands them to EysenkResultAdapter. onPause stores the
 * first visible row under SCROLL_Y, so the next onCreateView can scroll back to it.
 */
package com.cyvitec.Sazan.psychology;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cyvitec.Sazan.MyFragmentExtends;
import com.cyvitec.Sazan.R;
import com.cyvitec.Sazan.db_provider.RWContentProvider;
import com.cyvitec.Sazan.psychology.Scales.ScalesUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Eyzenk personal questionnaires
 */
public class EysenckTestResults extends MyFragmentExtends {
    /**
     * Preference key for the saved list position. The manage screen uses its own key, so the two
     * lists keep separate positions.
     */
    private final String SCROLL_Y = "SCROLL_Y_EysenckTestResults";
    private static final String TAG = "EysenckTestResults";
    public static final int EYSENCK_TESTING = 1;
    public static final int lie_id = 3;
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm"); // ISO 8601 is YYYY-MM-DDTHH:MM:SS
    /**
     * Keyed by test date, so the TreeMap keeps results in ascending date order and the list shows
     * the oldest run first.
     */
    Map<Date, ResultsData> resultsHistory = new TreeMap<Date, ResultsData>();

    View mRootView;
    private OnFragmentInteractionListener mListener;


    // Creates the fragment for the given menu item id
    public static MyFragmentExtends makeTest(int id) {
        MyFragmentExtends mfe;
        // Ids 0 to 4 select the results list, the management screen, the Eysenck test and the two
        // FullTest variants. Any other id falls back to this results list.
        switch (id) {
            case 0:
                mfe = new EysenckTestResults();
                break;
            case 1:
                mfe = new EysenckTestResultsManage();
                break;
            case 2:
                mfe = new EysenckTest();
                break;
            case 3:
                mfe = FullTest.newInstance(R.string.mbti_main);
                break;
            case 4:
                mfe = FullTest.newInstance(R.string.mbti_keirsey);
                break;
            default:
                mfe = new EysenckTestResults();
                break;
        }
        return mfe;
    }

    public EysenckTestResults() {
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
        mRootView = inflater.inflate(R.layout.fragment_eysenck_test_results, container, false);

        // The filter passes only rows with mask 0, so runs masked on the manage screen never reach
        // this list. A null history (no context, no cursor or no rows) leaves the list empty.
        Map<Date, ResultsData> history = readResultsHistory(getActivity(), "eysenck_test_results.mask == 0");
        if(history != null) {
            // Cleared before refilling because the field belongs to the fragment and onCreateView
            // can run more than once on the same instance.
            resultsHistory.clear();
            // Only pure results allowed
            for(Map.Entry<Date, ResultsData> h : history.entrySet()) {
                if (h.getValue().type() != ResultsData.ResultType.MIX) {
                    resultsHistory.put(h.getKey(), h.getValue());
                }
            }
        }

        ListView listView = (ListView) mRootView.findViewById(R.id.eysenk_results);
        // The array is a new snapshot of the map's values in date order, so later changes to
        // resultsHistory do not reach the adapter.
        EysenkResultAdapter adapter = new EysenkResultAdapter(getActivity(),
                resultsHistory.values().toArray(new ResultsData[resultsHistory.size()]));


        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final int scrolPosition = sp.getInt(SCROLL_Y, 0);
        Log.d(TAG, "scroll to position:" + scrolPosition);
        listView.setAdapter(adapter);
        Log.d(TAG, "scroll to position:" + scrolPosition);
        // The selection is applied after setAdapter because the saved position refers to rows of
        // the adapter just set.
        listView.setSelection(scrolPosition);

        return mRootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor ed = sp.edit();
        ListView listView = (ListView) mRootView.findViewById(R.id.eysenk_results);
        // Only the index of the first visible row is kept, not its pixel offset, so a partly
        // scrolled row returns aligned to its top.
        final int scrolPosition = listView.getFirstVisiblePosition();
        ed.putInt(SCROLL_Y, scrolPosition);
        // commit writes synchronously, so the position is stored before onPause returns.
        ed.commit();
    }

    @Override
    protected String name() {
        return TAG;
    }

    public static List<ResultsData> description2Results(Context context, String description) {
        Map<Date, ResultsData> history = readResultsHistory(context, description);
        // Returns null rather than an empty list when readResultsHistory finds nothing, so callers
        // must check for null.
        return history == null ? null : new ArrayList<ResultsData>(history.values());
    }

    /**
     * Each row of the joined COLLECTION view carries one scale value, and rows with the same
     * timestamp belong to one test run. The filter is passed unchanged as the SQL selection. The
     * result is null when context is null, the query returns no cursor or the cursor has no rows;
     * it is never an empty map.
     */
    public static Map<Date, ResultsData> readResultsHistory(Context context, String filter/* like "eysenck_test_results.mask == 0"*/) {
        if(context == null)
            return null;

        Map<Date, ResultsData> map = null;
        Cursor c = context.getContentResolver()
                .query(RWContentProvider.makeUri("COLLECTION"),
                        new String[] {
                                "scales.type",
                                "eysenck_test_results.weight" ,
                                "eysenck_test_results.timestamp",
                                "eysenck_test_results._id",
                                "eysenck_test_results.color",
                                "eysenck_test_results.comment",
                                "eysenck_test_results.mask"},
                        filter,
                        null, null);

        if(c != null) {
            if(c.moveToFirst()) {
                map = new TreeMap<Date, ResultsData>();
                ScalesUtils utils = new ScalesUtils(context);
                do { // Read all DB rows
                    // Column 0 is used as an ordinal into ScalesType.values(), so stored types
                    // must follow the enum order. Rows whose type gets a null description are
                    // skipped.
                    ScalesUtils.ScalseDescription analiser = utils.makeScaleDescription(ScalesUtils.ScalesType.values()[c.getInt(0)]);
                    if(analiser != null) {
                        Date testDate = new Date(c.getLong(2));
                        // Example: rows (type 0, T), (type 1, T) and (type 3, T2) yield two
                        // entries: T with two scales and T2 with one.
                        if(!map.containsKey(testDate)) {
                            map.put(testDate, new ResultsData());
                        }
                        ResultsData testResult = map.get(testDate);
                        // Scales are keyed by type, so a second row of the same type and timestamp
                        // replaces the first.
                        testResult.scales.put(
                                analiser.getScaleType(),
                                new ResultsData.ResultScaleData(c.getInt(3), c.getDouble(1), analiser));
                        testResult.date = testDate;
                        // Color, comment and mask are stored on every row of a run, and the last
                        // row read for a timestamp sets them.
                        testResult.color = c.getInt(4);
                        testResult.comment = c.getString(5);
                        // Only the value 1 counts as masked.
                        testResult.masked = c.getInt(6) == 1;
                    }
                } while(c.moveToNext());
            }
            // The cursor is closed on both the empty and the non-empty path.
            c.close();
        }

        return map;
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
