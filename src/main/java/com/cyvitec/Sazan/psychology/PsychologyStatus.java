/*
 * Shows a user's psychological scale diagram for a chosen time window and lets them share it.
 * onCreateView reads the saved window and point count from SharedPreferences and clamps the window
 * to the span of processed browsing data. The range bar, seek bar and spinner update mRange,
 * mPointCount and mScaleSet, then call pointDiagram. pointDiagram runs an Updater that builds
 * interest-derived scale points and test history in the background, then draws them into
 * mPreBitmap. That one bitmap is what the image view, the Facebook share content and the VK photo
 * all use.
 */
package com.cyvitec.Sazan.psychology;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.widget.ShareButton;
import com.cyvitec.Sazan.DateSeekBar;
import com.cyvitec.Sazan.MainActivity;
import com.cyvitec.Sazan.MyFragmentExtends;
import com.cyvitec.Sazan.NavigationDrawerFragment;
import com.cyvitec.Sazan.R;
import com.cyvitec.Sazan.UserProfile;
import com.cyvitec.Sazan.psychology.Scales.MultyScalesDiagrams;
import com.cyvitec.Sazan.psychology.Scales.ScalesUtils;
import com.cyvitec.Sazan.psychology.SocialNetworkUtils.BaseSocialNetworInteface;
import com.cyvitec.Sazan.psychology.SocialNetworkUtils.SetingFaceBookshareButton;
import com.cyvitec.Sazan.psychology.SocialNetworkUtils.VKPhotoRegester;
import com.yahoo.mobile.client.android.util.rangeseekbar.RangeSeekBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PsychologyStatus extends MyFragmentExtends {
    /**
     * Cached single instance returned by newInstance, so every call after the first gets the same
     * fragment and its state.
     */
    static PsychologyStatus fragment = null;
    private static final String TAG = "PsychologyStatus";
    /**
     * Keys for the analysis window and point count. The window is stored as millisecond timestamps
     * and restored on the next onCreateView.
     */
    private static final String START_ANALYSE_INTERVAL = "START_ANALYSE_INTERVAL";
    private static final String FINISH_ANALYSE_INTERVAL = "FINISH_ANALYSE_INTERVAL";
    private static final String POINTS_COUNT = "POINTS_COUNT_INT";
    Bitmap mPreBitmap = null;
    /**
     * Canvas size handed to MultyScalesDiagrams each time a new diagram builder is made.
     */
    final int canvasSize = 2048;
    /**
     * One hour in milliseconds, used to turn time ranges into day and hour text.
     */
    final int HOUR = 60 * 60 * 1000;
    /**
     * Maximum of the point-count seek bar. Its progress p maps to POINTS_TOTAL - p + 1 points, so
     * progress 0..25 gives 26..1 points.
     */
    final int POINTS_TOTAL = 25;
    /**
     * Latest background job. It stays null until pointDiagram first runs, which the licence screen
     * path never reaches.
     */
    Updater updater = null;
    final SimpleDateFormat DataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public enum ScalesSet {
        ALL,
        MBTI,
        EYSENCK
    }

    public static PsychologyStatus newInstance() {
        if (fragment == null) {
            fragment = new PsychologyStatus();

            Bundle args = new Bundle();
            fragment.setArguments(args);
        }
        return fragment;
    }

    ShareButton shareExtravertismButton;
    View mRootView;
    ImageView imageView;
    private MultyScalesDiagrams mEysenckScales;
    SeekBar seekBar;
    ProgressBar progressBar;
    /**
     * Synchronized because Updater.setDataSet writes to it from its background thread.
     */
    Map<Date, String> mDataSet = Collections.synchronizedMap(new HashMap<Date, String>());
    Button dataSet;
    DialogFragment dlgDataSet;
    /**
     * Length of the selected window in milliseconds, divided by mPointCount to get the interval
     * each diagram point covers.
     */
    long mRange;
    int mPointCount;
    ScalesSet mScaleSet = ScalesSet.ALL;
    Spinner scaleSet;
    String[] sclaesSetName;
    /**
     * Spinner position of the scale set now in use. It starts at 0, matching the initial ALL
     * value, so the spinner's first selection does no redraw.
     */
    int ScaleSetId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(getActivity(), BrowserProcessing.class);
        intent.putExtra("ACTION", "START_ACTION");
        getActivity().startService(intent);

        dlgDataSet = new TestResults();
        mEysenckScales = new MultyScalesDiagrams(getContext(), canvasSize, PsychologyStatus.scales(mScaleSet));
    }

    @Override
    protected String name() {
        return TAG;
    }

    /**
     * Maps a scale set to the scale types drawn for it. MBTI gives four types and EYSENCK three;
     * ALL falls through to the default branch, which gives all six. Extraversion is in every set.
     */
    public static ScalesUtils.ScalesType[] scales(ScalesSet scaleSet) {
        ScalesUtils.ScalesType[] res;
        switch (scaleSet) {
            case MBTI:
                res = new ScalesUtils.ScalesType[]{
                        ScalesUtils.ScalesType.EXTRAVERSIN,
                        ScalesUtils.ScalesType.MBTI_JADGING,
                        ScalesUtils.ScalesType.MBTI_SENSING,
                        ScalesUtils.ScalesType.MBTI_THINKING};
                break;
            case EYSENCK:
                res = new ScalesUtils.ScalesType[]{
                        ScalesUtils.ScalesType.EXTRAVERSIN,
                        ScalesUtils.ScalesType.NEUROTICISM,
                        ScalesUtils.ScalesType.PSYCHOLOTISM};
                break;
            default:
                res = new ScalesUtils.ScalesType[]{
                        ScalesUtils.ScalesType.EXTRAVERSIN,
                        ScalesUtils.ScalesType.NEUROTICISM,
                        ScalesUtils.ScalesType.PSYCHOLOTISM,
                        ScalesUtils.ScalesType.MBTI_JADGING,
                        ScalesUtils.ScalesType.MBTI_SENSING,
                        ScalesUtils.ScalesType.MBTI_THINKING};
                break;
        }

        return res;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_psychology_status, container, false);
        scaleSet = (Spinner) mRootView.findViewById(R.id.scale_set);
        // The spinner labels come from a string array. Because the listener indexes
        // ScalesSet.values() by position, the array order must match ALL, MBTI, EYSENCK.
        sclaesSetName = mRootView.getResources().getStringArray(R.array.scaleSet);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item,
                sclaesSetName);
        scaleSet.setAdapter(spinnerArrayAdapter);
        scaleSet.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // A new scale set needs a new MultyScalesDiagrams, since the scale types are fixed
                // when the builder is created. The texts are refreshed and a fresh redraw is
                // started.
                if (ScaleSetId != position) {
                    mScaleSet = ScalesSet.values()[position];
                    mEysenckScales = new MultyScalesDiagrams(getContext(), canvasSize, PsychologyStatus.scales(mScaleSet));
                    showResult();
                    pointDiagram();
                    ScaleSetId = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        dataSet = (Button) mRootView.findViewById(R.id.data_set);
        dataSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlgDataSet.show(getActivity().getSupportFragmentManager(), "dialog");
            }
        });

        imageView = (ImageView) mRootView.findViewById(R.id.eysenck_scales);
        progressBar = (ProgressBar) mRootView.findViewById(R.id.progressBar);
        seekBar = (SeekBar) mRootView.findViewById(R.id.scale_aggregate_size);
        TextView howSize = (TextView) mRootView.findViewById(R.id.analyse_interval_size);
        TextView convertToPointInterval = (TextView) mRootView.findViewById(R.id.test_aggregate_size);
        DateSeekBar dsb = (DateSeekBar) mRootView.findViewById(R.id.scale_time_range);
        Button startDescription = (Button) mRootView.findViewById(R.id.startDescription);
        startDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "show description fragment: ");
                MyFragmentExtends pmd;
                // updater is created by pointDiagram, which is skipped until the licence is
                // accepted; its history is there once its background work has run.
                if (updater == null || updater.getResultsHistory() == null) {
                    return;
                }
                // With auto data on, the interest-derived points are passed along with the test
                // history. Otherwise only the test history reaches the description screen.
                if (autoData) {
                    pmd = PsychologyMapDescription.newInstance(scales(mScaleSet), updater.getPoints(), updater.getResultsHistory().values());
                } else {
                    pmd = PsychologyMapDescription.newInstance(scales(mScaleSet), null, updater.getResultsHistory().values());
                }
                NavigationDrawerFragment.showFragment(getActivity(), pmd, true);
            }
        });

        Button shareExtraversion = (Button) mRootView.findViewById(R.id.result_extroversion_scale);
        shareExtravertismButton = (ShareButton) mRootView.findViewById(R.id.fb_share_extroversion_button);


        // Without the licence the view is returned before any updater, range or listener is set
        // up. The interval label turns into a blue link that opens UserProfile.
        if (!UserProfile.EulaIsAgreed(getContext())) {
            progressBar.setVisibility(View.INVISIBLE);
            seekBar.setVisibility(View.INVISIBLE);
            convertToPointInterval.setVisibility(View.INVISIBLE);
            dsb.setVisibility(View.INVISIBLE);
            shareExtraversion.setVisibility(View.INVISIBLE);
            shareExtravertismButton.setVisibility(View.INVISIBLE);
            startDescription.setVisibility(View.INVISIBLE);
            howSize.setText(getContext().getString(R.string.ask_eula));
            howSize.setTextColor(Color.BLUE);
            howSize.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MyFragmentExtends fragment = new UserProfile();
                    NavigationDrawerFragment.showFragment(getActivity(), fragment, true);
                }
            });
            return mRootView;
        }

        convertToPointInterval.setVisibility(View.VISIBLE);
        dsb.setVisibility(View.VISIBLE);
        shareExtraversion.setVisibility(View.VISIBLE);
        shareExtravertismButton.setVisibility(View.VISIBLE);
        startDescription.setVisibility(View.VISIBLE);

        howSize.setText(getContext().getString(R.string.choose_collect_interval));
        howSize.setTextColor(Color.BLACK);
        howSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        seekBar.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);


        // The first and last processed data timestamps are multiplied by 1000 below, so they are
        // read here in seconds.
        long minDate = BrowserProcessing.firstProcessedDataTimestamp(getActivity());
        long maxDate = BrowserProcessing.lastProcessedDataTimestamp(getActivity());
        // When both timestamps are -1, the processing service is started again.
        if (minDate == -1 && maxDate == -1) {
            Intent intent = new Intent(getActivity(), BrowserProcessing.class);
            intent.putExtra("ACTION", "START_ACTION");
            getActivity().startService(intent);
        }
        minDate *= 1000L;
        maxDate *= 1000L;
        dsb.setRangeValues(minDate,
                maxDate);

        // last read size strored in SharedPreferences
        {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Defaults to 1 point. The seek bar position is set from this value further down.
            mPointCount = sp.getInt(POINTS_COUNT, 1);
            // Defaults sit 1 ms inside the data span. Any saved value outside [minDate, maxDate]
            // is replaced by that edge. For example, a saved start older than the first processed
            // data becomes minDate.
            long startAnalyseTime = sp.getLong(START_ANALYSE_INTERVAL,
                    1 + minDate);
            long finishAnalyseTime = sp.getLong(FINISH_ANALYSE_INTERVAL,
                    maxDate - 1L);
            if (startAnalyseTime < minDate || maxDate < startAnalyseTime) {
                startAnalyseTime = minDate;
            }
            if (finishAnalyseTime < minDate || maxDate < finishAnalyseTime) {
                finishAnalyseTime = maxDate;
            }
            Log.d(TAG, "set range from " + DataFormat.format(minDate) + " to " + DataFormat.format(maxDate));
            dsb.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Long>() {
                @Override
                public void onRangeSeekBarValuesChanged(RangeSeekBar<?> rangeSeekBar, Long minValue, Long maxValue) {
                    // Every move is saved. Only a change in the window's length updates mRange and
                    // redraws, so sliding both ends by the same amount starts no new background
                    // work.
                    saveAnaliseRange(minValue, maxValue);
                    Long range = maxValue - minValue;
                    if (range != mRange) {
                        int allHours = (int) (range / HOUR);
                        int days = allHours / 24;
                        int hours = allHours % 24;
                        mRange = range;
                        showResult();
                        pointDiagram();
                    }
                }
            });
            seekBar.setMax(POINTS_TOTAL);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    showResult();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    showResult();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The point count is committed only when the drag ends, so one redraw runs per
                    // gesture rather than one per progress step.
                    int count = getPointsCount();
                    if (count != mPointCount) {
                        setPointCount(count);
                        showResult();
                        pointDiagram();
                    }
                }

                int getPointsCount() {
                    SeekBar sBar = (SeekBar) mRootView.findViewById(R.id.scale_aggregate_size);
                    // Progress is inverted so the bar's left end means the most points. For
                    // example, progress 5 gives 25 - 5 + 1 = 21 points.
                    return (POINTS_TOTAL - sBar.getProgress()) + 1;
                }
            });

            // The max is set before the min, and both are set after the change listener is
            // attached.
            dsb.setSelectedMaxValue(finishAnalyseTime);
            dsb.setSelectedMinValue(startAnalyseTime);
            mRange = finishAnalyseTime - startAnalyseTime;
            // Inverse of getPointsCount: a stored count of 21 sets progress 26 - 21 = 5.
            seekBar.setProgress(POINTS_TOTAL + 1 - mPointCount);
            showResult();
        }
        if (mPreBitmap == null) {
            pointDiagram();
        } else {
            if (mPreBitmap == null) {
                mPreBitmap = mEysenckScales.drawBase(512);
            }
        }
        recycling(imageView);
        imageView.setImageBitmap(mPreBitmap);

        // Both share paths read the current mPreBitmap and makeDescription through this adapter,
        // so they share whatever the last Updater drew.
        BaseSocialNetworInteface baseSocialNetworInteface = new ImplementBaseSocialNetworInteface(
                (MainActivity) getActivity());

        shareExtraversion.setOnClickListener(new VKExtravercionPhotoRegester(baseSocialNetworInteface));
        new FacebookExtraverPhotoRegester(baseSocialNetworInteface).setShareButton(shareExtravertismButton);
        pointDiagram();

        return mRootView;
    }


    /**
     * Builds a Facebook Open Graph share from mPreBitmap, with the description used as both title
     * and description and the store link as URL. onPostExecute calls it after each redraw so the
     * share button holds the new bitmap.
     */
    private ShareContent getExtraverPhotoContent() {
        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(mPreBitmap)
                .setUserGenerated(true)
                .build();
        ShareOpenGraphObject object = new ShareOpenGraphObject.Builder()
                .putString("og:type", "object")
                .putString("og:title", makeDescription())
                .putString("og:url", linkToSazan())
                .putString("og:description", makeDescription())
                .build();
        ShareOpenGraphAction action = new ShareOpenGraphAction.Builder()
                .setActionType("og.likes")
                .putObject("object", object)
                .putPhoto("image", photo)
                .build();
        return new ShareOpenGraphContent.Builder()
                .setPreviewPropertyName("object")
                .setAction(action)
                .build();
    }

    /**
     * Formats the selected window's start and end with DataFormat, plus the per-point interval
     * text that showResult last wrote. The format string resource takes these three values in that
     * order.
     */
    String makeDescription() {
        Log.d(TAG, "makeDescription start: ");
        TextView convertToPointInterval = (TextView) mRootView.findViewById(R.id.test_aggregate_size);
        DateSeekBar dsb = (DateSeekBar) mRootView.findViewById(R.id.scale_time_range);
        Long maxDate = dsb.getSelectedMaxValue();
        Long minDate = dsb.getSelectedMinValue();
        String formatmessage = getResources().getString(R.string.psychology_description_format);
        String message = String.format(formatmessage,
                DataFormat.format(minDate),
                DataFormat.format(maxDate),
                convertToPointInterval.getText());
        Log.d(TAG, "makeDescription: " + message);

        return message;
    }

    String linkToSazan() {
        return "https://play.google.com/store/apps/details?id=com.cyvitec.Sazan";
    }


    /**
     * Frees the bitmap behind the image view's current drawable, if any, then clears the drawable
     * before a new bitmap is set.
     */
    void recycling(ImageView mImage) {
        Drawable toRecycle = mImage.getDrawable();
        if (toRecycle != null && toRecycle instanceof BitmapDrawable) {
            if (((BitmapDrawable) mImage.getDrawable()).getBitmap() != null) {
                ((BitmapDrawable) mImage.getDrawable()).getBitmap().recycle();
            }
        }
        mImage.setImageDrawable(null);
    }

    /**
     * commit writes synchronously, so the saved window is already stored if the view is rebuilt
     * right after.
     */
    void saveAnaliseRange(long startInterval, long finishInterval) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor ed = sp.edit();
        ed.putLong(START_ANALYSE_INTERVAL, startInterval);
        ed.putLong(FINISH_ANALYSE_INTERVAL, finishInterval);
        ed.commit();
    }

    /**
     * Updates the field and persists it together, so showResult and lastProfile see the same count
     * that the next onCreateView restores.
     */
    void setPointCount(int newPointsCount) {
        mPointCount = newPointsCount;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt(POINTS_COUNT, mPointCount);
        ed.commit();
    }

    /**
     * Writes two labels: the time each point covers (mRange / mPointCount) and the whole window
     * length. For example, 10 days over 5 points reads as 2 days 0 hours per point.
     */
    void showResult() {
        long milisecRange = mRange / mPointCount;
        TextView convertToPointInterval = (TextView) mRootView.findViewById(R.id.test_aggregate_size);
        String format = getActivity().getString(R.string.aggregate_interval);
        setTextOfDaysAndHours(milisecRange, convertToPointInterval, format);

        final String choose_collect_interval = getResources().getString(R.string.choose_collect_interval);
        TextView howSize = (TextView) mRootView.findViewById(R.id.analyse_interval_size);
        setTextOfDaysAndHours(mRange, howSize, choose_collect_interval);
    }

    void setTextOfDaysAndHours(long milisecRange, TextView v, String format_common) {
        // Adding 0.5 before truncation rounds to the nearest hour. For example, 50.6 hours becomes
        // 51, shown as 2 days 3 hours.
        int hours = (int) ((milisecRange / (double) HOUR) + 0.5); // round of milisec
        int days = hours / 24;
        hours = hours % 24;
        v.setText(String.format(format_common, days, hours));
    }

    /**
     * Cancels a still-running updater with interruption and starts a new one, so the latest
     * settings win. AsyncTask skips onPostExecute for a cancelled task.
     */
    private void pointDiagram() {
        //cancel before
        if (updater != null && updater.getStatus().equals(AsyncTask.Status.RUNNING)) {
            Log.d(TAG, "udapter statu was: " + updater.getStatus());
            updater.cancel(true);
        }
        //start new
        updater = new Updater();
        // On API levels from HONEYCOMB on, the task runs on the thread pool. On older levels,
        // execute is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Log.d(TAG, "start via pool");
            updater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Log.d(TAG, "start old version because API is: " + Build.VERSION.SDK_INT);
            updater.execute();
        }
    }

    /**
     * Collects the scale points and the filtered test history off the UI thread, then replaces
     * mPreBitmap and the image on the UI thread.
     */
    private class Updater extends AsyncTask<Void, Void, Void> {
        // Taken on the UI thread: the fragment may be detached while the background work runs.
        final Context context = getActivity();
        List<ScalesUtils.Scales> points;
        Map<Date, ResultsData> resultsHistory;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "Updater.onPreExecute");
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.d(TAG, "Updater.onPostExecute");
            // The previous diagram is recycled before the new one replaces it.
            if (mPreBitmap != null) {
                mPreBitmap.recycle();
                mPreBitmap = null;
            }
            // autoData decides whether the interest-derived points are drawn. With it off, an
            // empty list is passed so only the test history shows.
            if (autoData) {
                mPreBitmap = mEysenckScales.MultyScalesDiagrams(points, resultsHistory.values());
            } else {
                mPreBitmap = mEysenckScales.MultyScalesDiagrams(new ArrayList<ScalesUtils.Scales>(), resultsHistory.values());
            }
            shareExtravertismButton.setShareContent(getExtraverPhotoContent());
            recycling(imageView);
            imageView.setImageBitmap(mPreBitmap);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected Void doInBackground(Void... parameter) {
            Log.d(TAG, "Updater.doInBackground");
            // This calls Updater's own pointDiagram, which loads data, not the fragment's method
            // that starts a new task.
            pointDiagram();
            setDataSet();
            return null;
        }

        public List<ScalesUtils.Scales> getPoints() {
            return points;
        }

        public Map<Date, ResultsData> getResultsHistory() {
            return resultsHistory;
        }

        /**
         * Reads points for the current window and the test history selected by filter. A null
         * history becomes an empty map so later code can call values() on it.
         */
        private void pointDiagram() {
            points = lastProfile(context);
            resultsHistory = EysenckTestResults.readResultsHistory(context, filter);
            if (resultsHistory == null) {
                resultsHistory = new HashMap<>();
            }
        }

        void setDataSet() {
            // auto set
            if (points != null) {
                // The auto entry is added only when points were built. Each history entry is keyed
                // by its date, so a repeated date overwrites the earlier text.
                mDataSet.put(new Date(mRange / mPointCount),
                        context.getResources().getString(R.string.autoData));
            }
            for (ResultsData rd : resultsHistory.values()) {
                mDataSet.put(rd.date, String.format(
                        "%s %s",
                        rd.date,
                        rd.result(context)));
            }
        }
    }

    /**
     * Walks back from the window's end in steps of mRange / mPointCount and turns the interest
     * categories of each step into one Scales value. Steps with no result are skipped, so the list
     * is newest first. For example, a 10-day window with 5 points steps by 2 days: the loop stops
     * once i is below min + 2 days, so it covers exactly 5 windows.
     */
    private List<ScalesUtils.Scales> lastProfile(Context context) {
        List<ScalesUtils.Scales> res = new ArrayList<>();
        DateSeekBar dsb = (DateSeekBar) mRootView.findViewById(R.id.scale_time_range);
        Long startTime, stopTime;
        startTime = dsb.getSelectedMaxValue();
        long AggrTime = mRange / mPointCount;
        stopTime = dsb.getSelectedMinValue() + AggrTime;
        // A zero step would never move i, so the loop is skipped when AggrTime is 0, and also when
        // the window is shorter than one step.
        if (startTime >= stopTime && 0 != AggrTime) {
            for (Long i = startTime; i >= stopTime; ) {
                Long nextTime = i - AggrTime;
                Map<Double, String> catMap = UserInterests.getCategories(context, nextTime, i);
                ScalesUtils.Scales sc = EchelonAnalyser.categories2Scales(context, catMap);
                if (sc != null) {
                    res.add(sc);
                }
                i = nextTime;
            }
            Log.d(TAG, "lastProfile size: " + res.size());
        } else {
            Log.d(TAG, "" + startTime + " < " + stopTime + " || 0 == " + AggrTime);
            Log.d(TAG, "lastProfile size: " + res.size());
        }
        return res;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelling the updater on detach means its onPostExecute, which touches views and the
        // bitmap, does not run.
        if (updater != null) {
            updater.cancel(true);
        }
    }


    class VKExtravercionPhotoRegester extends BaseVKPhotoRegester {

        public VKExtravercionPhotoRegester(BaseSocialNetworInteface socialInterface) {
            super(socialInterface);
        }

        /**
         * Hands the VK share the bitmap as it is when called, so it shares the last completed
         * diagram.
         */
        @Override
        public Bitmap getPhoto() {
            return mPreBitmap;
        }
    }

    /**
     * Gives the social-network helpers the hosting MainActivity and the same description text used
     * for the Facebook share.
     */
    class ImplementBaseSocialNetworInteface implements BaseSocialNetworInteface {
        MainActivity activity;

        public ImplementBaseSocialNetworInteface(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public MainActivity getActivity() {
            return activity;
        }

        @Override
        public String getDescription() {
            return makeDescription();
        }
    }

    abstract class BaseVKPhotoRegester extends VKPhotoRegester {

        public BaseVKPhotoRegester(BaseSocialNetworInteface socialInterface) {
            super(socialInterface);
        }
    }

    class FacebookExtraverPhotoRegester extends SetingFaceBookshareButton {

        public FacebookExtraverPhotoRegester(BaseSocialNetworInteface socialInterface) {
            super(socialInterface);
        }

        /**
         * Rebuilt on each request, so the share reflects the current mPreBitmap and selected
         * window.
         */
        @Override
        public ShareContent getPhotoContent() {
            return getExtraverPhotoContent();
        }
    }

    /**
     * Selection condition passed to readResultsHistory. onActivityResult replaces it with the one
     * the results dialog returns.
     */
    String filter = "eysenck_test_results.mask == 0";
    /**
     * Default on. When the dialog result omits the extra, it reads as false.
     */
    boolean autoData = true;

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, String.format("onActivityResult (%d, %d, %s) ", requestCode, resultCode, data.toString()));
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                filter = data.getStringExtra("TestResults_FILTER");
                autoData = data.getBooleanExtra("TestResults_AUTO_DATA", false);
                Log.d(TAG, "onActivityResult get filter: " + filter);
                if (mRootView != null) {
                    pointDiagram();
                }
            }
        }
    }
}
