/*
 * Runs the questionnaire as a fragment. The questions and their answers live in the
 * eysenck_questionnaire table, and a status flag in shared preferences marks a pass as in progress
 * (1) or finished (0). Opening the view calls initial, which fills the table on first use, clears
 * old answers after a finished pass, or restores the saved scroll position; it then marks the pass
 * as in progress. The processing button reads every answer and stops at the first unanswered one.
 * Otherwise it feeds four scale counters, logs the raw answers as JSON, saves one weight row per
 * scale under a shared timestamp, resets the questionnaire and opens that result's description.
 */
package com.cyvitec.Sazan.psychology;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvitec.Sazan.MyFragmentExtends;
import com.cyvitec.Sazan.NavigationDrawerFragment;
import com.cyvitec.Sazan.R;
import com.cyvitec.Sazan.UserProfile;
import com.cyvitec.Sazan.db_provider.RWContentProvider;
import com.cyvitec.Sazan.psychology.Scales.ScalesUtils;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EysenckTest extends MyFragmentExtends {
    private final static String TAG = "EysenckTest";
    private final static String SCROLL_Y = "SCROLL_Y";
    private OnFragmentInteractionListener mListener;
    View mRootView;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) { }
	}

	/**
	 * Test Eysenck procedure.<br>
	 * 1. Initial:<br>
	 *  If DB is not Empty ( eysenck_questionnaire was filled)<br>
	 *  then check computation status: <br>
	 *  if status == 1 then computation was not end then scroll to the position<br>
	 *  else reset "answer" as "unknown"<br>
	 *  else (eysenck_questionnaire is empty) fill this DB info value<br>
	 *  and return position of scroll = 0<br>
	 * 2. scroll to the target position<br>
	 * 3. Processing action: count the scales, log the answers,<br>
	 *  save the results and show their description<br>
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_eysenck_test, container, false);
		int scrolPosition = EysenckTest.initial(getActivity());
        // Must come after initial, because initial reads the previous status to choose between
        // clearing answers and restoring the scroll.
        EysenckTest.setStatus(1, getActivity());
		final ListView listView = (ListView) mRootView.findViewById(R.id.eysenk_questionnaire);
		final EysenkQuestionnaireAdapter adapter = new EysenkQuestionnaireAdapter(getActivity());
        resulutView = (TextView)mRootView.findViewById(R.id.result);


		Log.d(TAG, "scroll to position:" + scrolPosition);
		listView.setAdapter(adapter);
		Log.d(TAG, "scroll to position:" + scrolPosition);
		listView.setSelection(scrolPosition);

		final Button test = (Button)mRootView.findViewById(R.id.eysenk_test_processing);
		test.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// scale counter create

				ScalesUtils util = new ScalesUtils(getActivity());
				ScalesUtils.ScaleCounter extraversionCount = util.makeCounter(ScalesUtils.ScalesType.EXTRAVERSIN);
				ScalesUtils.ScaleCounter neuroticismCount = util.makeCounter(ScalesUtils.ScalesType.NEUROTICISM);
				ScalesUtils.ScaleCounter psychoticismCount = util.makeCounter(ScalesUtils.ScalesType.PSYCHOLOTISM);
				ScalesUtils.ScaleCounter lieCount = util.makeCounter(ScalesUtils.ScalesType.LIE);

				// read DB: on an unanswered question scroll to it and ask to continue,
				// else increase scale counter

				Cursor c = getActivity().getContentResolver().query(RWContentProvider.makeUri("COLLECTION"), new String[]{"eysenck_questionnaire._id", "eysenck_questionnaire.answer"},
						null, null, null);

				// Raw answers in cursor order, stored in the log row.
				JSONArray answers = new JSONArray();

				if (c != null) {
					if (c.moveToFirst()) {
						do {
							int questionId = c.getInt(0);
							// Answer codes are 0 unanswered, 1 yes and 2 no. The first 0 aborts
							// the whole run, and ids start at 1, so question 5 is scrolled to list
							// position 4.
							if (c.getInt(1) == 0) {
								c.close();
								listView.setSelection(questionId - 1);
								resulutView.setText(getActivity().getResources().getString(R.string.ask_continue));
								resulutView.setVisibility(View.VISIBLE);
								resulutView.setTextColor(Color.RED);
								return;
							} else {

								String value;
								// Yes becomes "a" and any other nonzero code becomes "b". Each of
								// the four counters receives every answered question.
								if(c.getInt(1) == 1){
									value = "a";
								}else{
									value = "b";
								}
								// The log stores true for yes and false otherwise.
								answers.put(c.getInt(1) == 1);
								extraversionCount.increase(questionId, value);
								neuroticismCount.increase(questionId, value);
								psychoticismCount.increase(questionId, value);
								lieCount.increase(questionId, value);
							}
						} while (c.moveToNext());
						c.close();
					}
				}


				// get results; set status as calculation is done, save in DB
				JSONObject resutJson = new JSONObject();

				// One timestamp for the log row and all four result rows, so the result can be
				// read back by it below.
				long timestamp = Calendar.getInstance().getTimeInMillis();

				// A JSON failure skips only the log row; the scale results below are still saved.
				try {
					resutJson.put("language", UserProfile.getLanguage(getActivity()));
					resutJson.put("answers", answers);

					ContentValues values = new ContentValues();
					values.put("timestamp", timestamp);
					values.put("questionnaire_result", resutJson.toString());
					getActivity().getContentResolver().insert(RWContentProvider.makeUri("eysenck_questionnaire_log"), values);

				} catch (JSONException e) {
					e.printStackTrace();
				}

				saveResult(extraversionCount, timestamp);
				saveResult(neuroticismCount, timestamp);
				saveResult(psychoticismCount, timestamp);
				saveResult(lieCount, timestamp);

				listView.setSelection(0);
				// Setting status 0 and then calling initial clears every answer, so the next pass
				// starts empty at the top.
				EysenckTest.setStatus(0, getActivity());
				EysenckTest.initial(getActivity());
				adapter.flush();

				try {
					// Reads back the rows saved under this timestamp to build the description
					// screen.
					ResultsData result = ResultDescription.getResult(getContext(), "eysenck_test_results.timestamp == " + timestamp);

					MyFragmentExtends desc = ResultDescription.newInstance(
							ResultDescription.resultFilter2Description(getContext(), result)
					);
                    NavigationDrawerFragment.showFragment(getActivity(), desc, true);

				} catch (com.amazonaws.util.json.JSONException e) {
					e.printStackTrace();
				}
			}
		});




		return mRootView;
	}

    TextView resulutView = null;

    @Override
    public void onPause() {
        super.onPause();
        //save current scrol position
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor ed = sp.edit();
        ListView listView = (ListView) mRootView.findViewById(R.id.eysenk_questionnaire);
        // Saved so initial can restore it while the status is still 1.
        int	scrolPosition = listView.getFirstVisiblePosition();
        ed.putInt(SCROLL_Y, scrolPosition);
        ed.commit();
    }

    /**
     * Finds the scale's row by its database name. If the row is absent, it inserts one and takes
     * the new id from the last segment of the returned Uri. It then stores the counter's weight
     * linked to that id and the timestamp. If the query returns null, nothing is saved.
     */
    void saveResult(ScalesUtils.ScaleCounter scale, long timestamp){

        Cursor cursor = getActivity().getContentResolver().query(RWContentProvider.makeUri("COLLECTION"),
                new String[]{"scales._id"},
                "scales.name == ?",
                new String[]{scale.getKeys().getScaleDbName()},
                null
        );
        int scale_id = -1;

        if(cursor != null){
            if (cursor.moveToFirst()) {
                scale_id = cursor.getInt(0);
            }else{
                ContentValues values = new ContentValues();
                values.put("name", scale.getKeys().getScaleDbName());
                values.put("type", scale.getKeys().getScaleType().ordinal());
                scale_id = Integer.parseInt(getActivity().getContentResolver().insert(RWContentProvider.makeUri("scales"), values).getLastPathSegment());
            }
            cursor.close();

            if(scale_id != -1){

                ContentValues value = new ContentValues();
                value.put("weight", scale.weight());
                value.put("fk_scale_id", scale_id);
                value.put("timestamp", timestamp);
                getActivity().getContentResolver().insert(RWContentProvider.makeUri("eysenck_test_results"), value);
            }
        }
    }

    private static final String STATUS = "STATUS_INT";

 	public static void setStatus(int status, Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt(STATUS, status);
		ed.commit();
	}
	
	public static int getStatus(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to 0, so with no stored status a pass counts as finished.
		return  prefs.getInt(STATUS, 0);
	}

	/**
	 * Returns the list position to scroll to. With rows present and status not 1, it resets every
	 * answer to 0 and returns 0. With no rows, it inserts the question strings with _id 1, 2, 3
	 * and so on, and returns 0. With rows present and status 1, it returns the saved SCROLL_Y, or
	 * 0 if none is saved.
	 */
	public static int initial(Context context){
		Cursor c=context.getContentResolver().query(RWContentProvider.makeUri("COLLECTION"), new String[]{"count(eysenck_questionnaire.name)"}, null, null, null);
		int rowCount =0;
		if(c != null)	{
			if(c.moveToFirst()){
				rowCount = c.getInt(0);       // a number of rows
				
				if(rowCount > 0 && getStatus(context) != 1){
					// questionnaire was fallen before -> clean answer
					ContentValues value = new ContentValues();
					value.put("answer", 0);// = UNKNOWN
					context.getContentResolver().update(RWContentProvider.makeUri("eysenck_questionnaire"), value, null, null);
					// Closed here because this branch returns early.
					c.close();
					Log.d(TAG,"questionnaire was fallen before.");
					return 0;
				}
			}

			c.close();
		}
		int scrollPosition=0;
		if(rowCount == 0){
			Log.d(TAG, "fill questionnaire into DB...");
			String[] questionnaire = context.getResources().getStringArray(R.array.questionnaire);
			int count = 0;
			for (String q  : questionnaire) {
				ContentValues value = new ContentValues();
				// Ids start at 1, which is why the processing code scrolls to id minus 1.
				value.put("_id", ++count);
				value.put("name", q);
				context.getContentResolver().insert(RWContentProvider.makeUri("eysenck_questionnaire"), value);
			}
		}else if(getStatus(context) == 1){
			//do nothing - return scroll position
			Log.d(TAG, "do nothing and return scroll position");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			scrollPosition =prefs.getInt(SCROLL_Y, 0);
		}
		
		return scrollPosition;
	}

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

	@Override
	protected String name() {
		return EysenckTest.TAG;
	}

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }
}
