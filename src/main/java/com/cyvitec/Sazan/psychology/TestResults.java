/*
 * Shows stored test results in a selectable list inside a dialog and, on OK, passes the chosen
 * ones on as a database filter. onCreateDialog loads the history, indexes each result by its
 * minute-precision date string to the comma-joined ids of its scales, and adds an extra entry
 * dated now that stands for automatically collected data. setIntent walks the adapter's checked
 * flags, turning indexed entries into an IN clause and the extra entry into the AUTO_DATA flag.
 * The list's first visible row is saved to default shared preferences on pause and restored when
 * the dialog is built.
 */
package com.cyvitec.Sazan.psychology;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;

import com.cyvitec.Sazan.MyFragmentExtends;
import com.cyvitec.Sazan.R;
import com.cyvitec.Sazan.psychology.Scales.ScalesUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class TestResults extends DialogFragment implements DialogInterface.OnClickListener{

    public static final int REQUEST_CODE = 1;
    public static final String FILTER = "TestResults_FILTER";
    public static final String AUTO_DATA = "TestResults_AUTO_DATA";
    private static final String TAG = "TestResults";

    /**
     * Preferences key for the saved first visible list row.
     */
    private final String SCROLL_Y = "SCROLL_Y_EysenckTestResultsManage";

    View mRootView;
    EysenckResultManageAdapter adapter = null;
    /**
     * Maps a minute-precision date string to scale ids, built by makeIndex; the automatic entry is
     * never in it.
     */
    Map<String, String> mapDate2Ids = new HashMap<>();
    public static final int lie_id = 3;

    /**
     * Because the format stops at minutes, two results in the same minute share one index key.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    Map<Date, ResultsData> resultsHistory = new TreeMap<>();
    /**
     * Holds the date and object of the automatic entry, which setIntent uses to recognise it; it
     * stays null when no history was read.
     */
    Pair<Date, ResultsData> autoCollectedData;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        mRootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_test_results, null);

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
                .setView(mRootView)
                .setTitle(getResources().getString(R.string.chouse_data_set))
                .setPositiveButton(R.string.btn_ok, this)
                .setNegativeButton(R.string.btn_cancel, null);

        Map<Date, ResultsData> history = EysenckTestResults.readResultsHistory(getActivity(), null);

        if (history != null) {

            resultsHistory = history;
            // The index is built before the automatic entry is added, so that entry has no ids,
            // and setIntent can tell it apart.
            mapDate2Ids = makeIndex(resultsHistory);

            // add entry for automatically collected data
            Date current = Calendar.getInstance().getTime();
            // The automatic entry is an empty ResultsData keyed by the current time, so it appears
            // in the list alongside the stored results.
            ResultsData autoData = new ResultsData();
            autoData.date = current;
            resultsHistory.put(current, autoData);

            autoCollectedData = new Pair<>(current, autoData);
        }

        ListView listView = (ListView) mRootView.findViewById(R.id.eysenk_results);
        adapter = new EysenckResultManageAdapter(getActivity(), resultsHistory, mapDate2Ids, mRootView, true);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Reads the row saved by onPause; setSelection is applied after setAdapter so the list has
        // rows to scroll to.
        int scrolPosition = sp.getInt(SCROLL_Y, 0);
        Log.d(TAG, "scroll to position:" + scrolPosition);

        listView.setAdapter(adapter);

        Log.d(TAG, "scroll to position:" + scrolPosition);
        listView.setSelection(scrolPosition);

        return adb.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Stays null unless the positive button was pressed. The negative button has no listener,
        // so this method is reached through OK.
        Intent result = null;

        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                result = setIntent();
                Log.d(TAG, "click ok and get result:" + result);
                break;

            default:
                break;
        }

        // The result goes to a freshly obtained PsychologyStatus instance, not to a target
        // fragment; RESULT_OK is passed as the result code.
        MyFragmentExtends fragment = PsychologyStatus.newInstance();
        if(fragment !=null)
            fragment. onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
        else {
            Log.d(TAG, "couldn't find target fragment");
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.d(TAG, "Dialog 2: onDismiss");
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Log.d(TAG, "Dialog 2: onCancel");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
        }
    }

    private Intent setIntent() {

        StringBuilder builder = null;
        Intent intent = new Intent();
        // Only entries whose first flag is set are used. For indexed entries the flag is reset
        // once their ids are taken, while the automatic entry keeps its flag.
        for (Map.Entry<Date, Boolean[]> flag : adapter.checked().entrySet()) {

            if(!flag.getValue()[0])
                continue;

            String itemDate = dateFormat.format(flag.getKey());
            Log.d(TAG, "Mark to delete:" + itemDate);

            String ids = mapDate2Ids.get(itemDate);
            // No ids means the entry is not in the index; if it is the automatic entry, only
            // AUTO_DATA is set.
            if (ids == null) {

                if(autoCollectedData.first.equals(flag.getKey())) {
                    intent.putExtra(AUTO_DATA, true);
                }
                continue;
            }

            // For example, checked entries with ids "4, 5" and "9" give eysenck_test_results._id
            // IN (4, 5,9).
            if (builder == null) {
                builder = new StringBuilder("eysenck_test_results._id" + " IN (" + ids);
            } else {
                builder.append(",").append(ids);
            }

            flag.getValue()[0] = false;
        }

        // With no indexed entry checked, the filter is an empty list: eysenck_test_results._id IN
        // ().
        if (builder == null) {
            builder = new StringBuilder("eysenck_test_results._id" + " IN (");
        }

        builder.append(")");
        intent.putExtra(FILTER, builder.toString());

        return intent;
    }

    private void cancel(View v) {

    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor ed = sp.edit();

        // Saves the first visible row; commit writes synchronously before the fragment finishes
        // pausing.
        int scrolPosition = ((ListView)mRootView.findViewById(R.id.eysenk_results)).getFirstVisiblePosition();
        ed.putInt(SCROLL_Y, scrolPosition);
        ed.commit();
    }


    /**
     * Keys each result by its formatted date. Results that format to the same minute overwrite one
     * another, and the one iterated last wins.
     */
    public static Map<String, String> makeIndex(Map<Date, ResultsData> history) {

        Map<String, String> res = new HashMap<>();

        for (Map.Entry<Date, ResultsData> e : history.entrySet()) {
            res.put(dateFormat.format(e.getKey()), makeScaleFilters(e.getValue().scales));
        }

        return res;
    }


    /**
     * Joins the scale ids with ", " in the map's order; for example, ids 12 and 13 give "12, 13".
     * Scales without a database row contribute -1, and an empty map gives an empty string.
     */
    static String makeScaleFilters(Map<ScalesUtils.ScalesType, ResultsData.ResultScaleData> scales) {

        String ids = "";

        for (ResultsData.ResultScaleData scale : scales.values()) {
            if(!ids.isEmpty())
                ids += ", ";

            ids += scale.id;
        }

        return ids;
    }
}
