/*
 * Fragment that lists the user's interest categories with their percentage shares over a time
 * range chosen on a date range bar. onCreate starts the BrowserProcessing service. onCreateView
 * either shows an agreement prompt linking to UserProfile, or sets the bar to the span of
 * processed data and restores the last selection from shared preferences. Each selection runs an
 * Updater AsyncTask: update and getCategories query the content provider off the UI thread, and
 * onPostExecute puts the resulting adapter on the list. Moving the bar cancels a running Updater,
 * starts a new one and saves the new bounds.
 */
package com.cyvitec.Sazan.psychology;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvitec.Sazan.DateSeekBar;
import com.cyvitec.Sazan.MyFragmentExtends;
import com.cyvitec.Sazan.NavigationDrawerFragment;
import com.cyvitec.Sazan.R;
import com.cyvitec.Sazan.UserProfile;
import com.cyvitec.Sazan.db_provider.RWContentProvider;
import com.yahoo.mobile.client.android.util.rangeseekbar.RangeSeekBar;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TreeMap;

public class UserInterests extends MyFragmentExtends {

    private static final String TAG = "UserInterests";

    private static final String SCROLL_Y = "SCROLL_Y_" + TAG;
    private static final String START_ANALYSE_INTERVAL =  "START_ANALYSE_INTERVAL_" + TAG;
    private static final String FINISH_ANALYSE_INTERVAL = "FINISH_ANALYSE_INTERVAL_" + TAG;
    private static final String STATUS = "STATUS_INT";

    /**
     * One hour in milliseconds, used to turn a selected range into days and hours.
     */
    final int HOUR = 60 * 60 * 1000;
    /**
     * Used only to format the range bounds for the debug log.
     */
    final SimpleDateFormat DataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    UserInterestsAdapter adapter;
    ListView listView;
    ProgressBar progressBar;
    TextView textView;
    Context mContext;


    private OnFragmentInteractionListener mListener;
    View mRootView;

    public UserInterests() {
        // Required empty public constructor
    }

    /**
     * The task currently loading, replaced on each selection; only this latest one can be
     * cancelled.
     */
    Updater updater = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity is kept as the context because the adapter inflates rows through mContext
        // after view creation, and the background update reads through it after a detach.
        mContext = getActivity();

        Intent intent = new Intent(getActivity(), BrowserProcessing.class);
        intent.putExtra("ACTION", "START_ACTION");
        getActivity().startService(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_user_interests, container, false);

        progressBar = (ProgressBar)mRootView.findViewById(R.id.progressBar);
        listView = (ListView)mRootView.findViewById(R.id.user_interests);

        DateSeekBar rangeSeekBar = (DateSeekBar)mRootView.findViewById(R.id.scale_time_range);
        textView = (TextView)mRootView.findViewById(R.id.analyse_interval_size);


        if (!UserProfile.EulaIsAgreed(getContext())) {
            progressBar.setVisibility(ProgressBar.INVISIBLE);
            rangeSeekBar.setVisibility(DateSeekBar.INVISIBLE);
            textView.setText(getContext().getString(R.string.ask_eula));
            textView.setTextColor(Color.BLUE);
            textView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final MyFragmentExtends fragment = new UserProfile();
                    NavigationDrawerFragment.showFragment(getActivity(), fragment, true);
                }
            });
            return mRootView;
        } else {
            rangeSeekBar.setVisibility(DateSeekBar.VISIBLE);
            textView.setText(getContext().getString(R.string.choose_collect_interval));
            textView.setTextColor(Color.BLACK);
            textView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {}
            });

            progressBar.setVisibility(ProgressBar.GONE);

            long firstDate = BrowserProcessing.firstProcessedDataTimestamp(getActivity());
            long lastDate = BrowserProcessing.lastProcessedDataTimestamp(getActivity());

            // Both timestamps equal to −1 is taken as no processed data yet, so the service is
            // asked again to process. The bar then gets a range of −1000 to −1000.
            if (firstDate == -1 && lastDate == -1) {
                Intent intent = new Intent(getActivity(), BrowserProcessing.class);
                intent.putExtra("ACTION", "START_ACTION");
                getActivity().startService(intent);
            }

            // The stored timestamps are in seconds, but the bar and the saved selection use
            // milliseconds.
            firstDate *= 1000;
            lastDate *= 1000;

            rangeSeekBar.setRangeValues(firstDate, lastDate);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // Without a saved selection, the bounds start one millisecond inside the data range.
            long start = sp.getLong(START_ANALYSE_INTERVAL, firstDate+1);
            long finish = sp.getLong(FINISH_ANALYSE_INTERVAL, lastDate -1);

            rangeSeekBar.setSelectedMaxValue(finish);
            rangeSeekBar.setSelectedMinValue(start);
            // The interval is read back from the bar, not taken from start and finish. For
            // example, 53 hours shows as 2 days and 5 hours.
            long hours = (rangeSeekBar.getSelectedMaxValue() - rangeSeekBar.getSelectedMinValue()) / HOUR;
            textView.setText(String.format(getString(R.string.choose_collect_interval), hours / 24, hours % 24));

            Log.d(TAG, "set range from " + DataFormat.format(firstDate) + " to " + DataFormat.format(lastDate));

            rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Long>() {

                @Override
                public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Long minValue, Long maxValue) {

                    Long range = (maxValue - minValue);
                    int h = (int)(range / HOUR);
                    int d = h / 24;
                    h = h % 24;
                    String choose_collect_interval = getResources().getString(R.string.choose_collect_interval);
                    textView.setText(String.format(choose_collect_interval, d, h));

                    // A task cancelled this way goes to onCancelled instead of onPostExecute, so
                    // its result never reaches the list.
                    if (updater != null && updater.getStatus().equals(AsyncTask.Status.RUNNING)) {
                        updater.cancel(true);
                    }

                    updater = new Updater();
                    updater.execute(minValue, maxValue);

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putLong(START_ANALYSE_INTERVAL, minValue);
                    ed.putLong(FINISH_ANALYSE_INTERVAL, maxValue);
                    // commit writes synchronously, so the saved bounds are already on disk when
                    // the listener returns.
                    ed.commit();
                }
            });

            updater = new Updater();

            // From Honeycomb on, plain execute runs tasks one at a time, so the first load is put
            // on the thread pool explicitly. Later loads from the listener use execute.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                Log.d(TAG, "start via pool");
                updater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,start,finish);
            } else {
                Log.d(TAG, "start old version because API is: " + Build.VERSION.SDK_INT);
                updater.execute(start,finish);
            }
            return mRootView;
        }
    }

    @Override
    protected String name() {
        return TAG;
    }

    /**
     * One row per category string, in the order given, which update builds with the largest share
     * first.
     */
    public class UserInterestsAdapter extends ArrayAdapter<String> {
        String[] results = null;

        public UserInterestsAdapter(String[] res) {
            super(mContext, R.layout.user_interests_item, res);
            results = res;
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {

            ViewHolder viewHolder;

            // A recycled row keeps its ViewHolder in the tag, so a row view is looked up once and
            // then reused.
            if(itemView == null){
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = inflater.inflate(R.layout.user_interests_item, parent, false);
                viewHolder = new ViewHolder(itemView);
                itemView.setTag(viewHolder);
            } else{
                viewHolder = (ViewHolder)itemView.getTag();
            }

            viewHolder.name.setText(results[position]);
            Log.d(TAG, "set text: \"" + results[position] + "\" for position: " + position);

            return itemView;
        }

        String[] getResults() {
            return results;
        }

        class ViewHolder {
            TextView name;

            public ViewHolder(View roteViwe)
            {
                name = (TextView)roteViwe.findViewById(R.id.browser_name);
            }
        }

    }

    private class Updater extends AsyncTask<Long, Void, UserInterestsAdapter> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "onPreExecute");
            progressBar.setVisibility(ProgressBar.VISIBLE);
        }

        @Override
        protected void onPostExecute(UserInterestsAdapter result) {
            super.onPostExecute(result);
            Log.d(TAG, "onPostExecute");
            adapter = result;
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(ProgressBar.GONE);
        }

        @Override
        protected UserInterestsAdapter doInBackground(Long... parameter) {
            Log.d(TAG, "doInBackground");
            long minTime = parameter[0];
            long maxTime = parameter[1];

            return update(minTime, maxTime);
        }

    }


    /**
     * Returns category shares in the range (0, 1] for accesses between minTime and maxTime (ms),
     * keyed by share and sorted ascending. A category whose share is already a key takes the next
     * lower double as its key, so categories with the same share are all kept.
     */
    public static Map<Double, String> getCategories(Context context, long minTime, long maxTime) {
        String categoryName = "categories.name";
        {
            // Any language except "ru" reads category names from the English table.
            if(!UserProfile.getLanguage(context).equals("ru")) {
                categoryName = "categories_en.name";
            }
        }
        Map<Double, String> resData = new TreeMap<Double, String>();
        // A zero-length range skips the query and returns an empty map.
        if (maxTime != minTime) {
            // the filter closes the bracket opened by the provider, the GROUP BY opens the one it closes
            String filter = "browser_time.access_timestamp BETWEEN "+(minTime/1000) +" AND "+(maxTime/1000)+")";
            Cursor c =  context.getContentResolver().query(
                    RWContentProvider.makeUri("COLLECTION"),
                    new String[]{categoryName,
                            "SUM(web_user_intersts.weight) AS c",
                            "categories._id",
                            "browser_data._id",
                            "browser_time.access_timestamp"},
                    filter + " GROUP BY (categories.name",
                    null,
                    "c DESC");
            if (c != null) {
                // No rows: the cursor is closed and the empty map is returned.
                if (!c.moveToFirst()) {
                    c.close();
                } else {
                    String[] data = new String[c.getCount()];
                    double[] counters = new double[c.getCount()];
                    int count = 0;
                    double sum = 0;
                    do {
                        data[count] = c.getString(0);
                        counters[count] = c.getDouble(1);
                        sum += counters[count];
                        count++;
                    } while (c.moveToNext());
                    c.close();
                    // Shares are each sum divided by the total. For sums 6, 3 and 1, the shares
                    // are 0.6, 0.3 and 0.1. A zero total returns an empty map, and zero shares are
                    // dropped.
                    if (sum != 0) {
                        for (int i = 0; i != data.length; ++i) {
                            double weigth = (counters[i] / sum);
                            if (weigth != 0) {
                                // For two categories each at 0.5, the second is stored at the
                                // double just below 0.5. The step moves towards zero, so repeated
                                // ties keep going lower.
                                while (resData.containsKey(weigth)) {
                                    weigth = Math.nextAfter(weigth, 0);
                                }
                                resData.put(weigth, data[i]);
                            }
                        }
                    }
                }
            }
        }
        return resData;
    } // END getCategories


    /**
     * Called from Updater on a worker thread; it builds row strings and does not touch views.
     */
    public UserInterestsAdapter update(long minTime, long maxTime) {

        Map<Double, String> categs = getCategories(mContext, minTime, maxTime);

        String[] resData = new String[categs.size()];
        // The map iterates in ascending share order, so the array is filled from its last slot
        // back. For shares 0.25 and 0.75, slot 0 gets the 75% line and slot 1 the 25% line.
        int id = categs.size() - 1;
        for(Map.Entry<Double, String> cat : categs.entrySet()) {
            // Rounds the percentage up to two decimals, for example 0.123456 becomes 12.35; the share's
            // decimal form is scaled, so 0.07 gives 7.0 and not the 7.01 of 0.07 * 100.
            double weight = BigDecimal.valueOf(cat.getKey()).movePointRight(2).setScale(2, RoundingMode.UP).doubleValue();
            resData[id] = cat.getValue() + ": " + weight + "%";
            --id;
        }

        return new UserInterestsAdapter(resData);
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Forwards the uri to the listener only while one is set; onDetach clears it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Callback for interaction events of this fragment.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    } // END interface OnFragmentInteractionListener

}
