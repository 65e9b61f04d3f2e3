/*
 * Runs a questionnaire read from a JSON asset as a scrolling list of choice questions, restores
 * earlier answers from a per-test table, and scores and stores the answers on request. onCreate
 * takes the asset's string resource id from the arguments. onCreateView then calls init to parse
 * the asset into mJson and mTestName, and only after that does makeQuestionnaire build the
 * Question array from them. The list adapter, the clear button and the scoring handler all share
 * the questionnaire array and mJson. Scoring feeds each answer into four scale counters, logs
 * every answer as JSON, saves each scale's weight under one shared timestamp, and opens the
 * description found by that timestamp.
 */
package com.cyvitec.Sazan.psychology;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.util.json.JSONArray;
import com.amazonaws.util.json.JSONException;
import com.amazonaws.util.json.JSONObject;
import com.cyvitec.Sazan.MyFragmentExtends;
import com.cyvitec.Sazan.NavigationDrawerFragment;
import com.cyvitec.Sazan.R;
import com.cyvitec.Sazan.UserProfile;
import com.cyvitec.Sazan.db_provider.RWContentProvider;
import com.cyvitec.Sazan.psychology.Scales.ScalesUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class FullTest extends MyFragmentExtends {

	private static final String TAG = "FullTest";

	/**
	 * Argument key under which newInstance stores the string resource id of the asset name.
	 */
	private static final String ARG_PARAM1 = "questionnaire";

	/**
	 * Set by the scoring handler from the first question's answer and passed to every counter.
	 */
	private boolean isMan = true;
	private JSONObject mJson = new JSONObject();

	/**
	 * Starts empty, so questionList below has length 0 until makeQuestionnaire replaces both with
	 * arrays sized to the JSON array.
	 */
	Question[] questionnaire = {};
	String[] questionList = new String[questionnaire.length];

	String mTestName;

	/**
	 * String resource id whose text is the asset file name; stays 0 when the fragment has no
	 * arguments.
	 */
	int fileNameId;

	private OnFragmentInteractionListener mListener;

	Context mContext = null;

	View mRootView;

	ListView listView;
	TextView resulutView = null;

	@Override
	protected String name() {
		return TAG;
	}

	/**
	 * The int is a string resource id, not a file name; init resolves it to the asset name.
	 */
	public static FullTest newInstance(int questionnaire) {
		FullTest fragment = new FullTest();
		Bundle args = new Bundle();
		args.putInt(ARG_PARAM1, questionnaire);
		fragment.setArguments(args);
		return fragment;
	}

	public FullTest() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			fileNameId = getArguments().getInt(ARG_PARAM1);
		}
		mContext = getContext();
	}

	/**
	 * Only "MBTI" maps to a table; any other name, including one never read from the JSON, yields
	 * null, and no table is then read or cleared.
	 */
	static String getTableName(String name) {
		String table = null;
		if (name == null) {
			return table;
		}
		switch (name) {
			case "MBTI":
				table = "mbti_test_results";
				break;
		}
		return table;
	}

	/**
	 * Reads the whole asset into one string with line breaks dropped. On an IO error the builder
	 * stays partial or empty, JSON parsing then fails, mJson stays as it was (empty at first) and
	 * mTestName stays unset.
	 */
	void init() {
		String fileName = getContext().getString(fileNameId);

		BufferedReader reader = null;
		StringBuilder text = new StringBuilder();
		Log.d(TAG, "reading test from:" + fileName);
		try {
			reader = new BufferedReader(new InputStreamReader(getContext().getAssets().open(fileName)));

			String mLine;
			while ((mLine = reader.readLine()) != null) {
				text.append(mLine);
			}
		} catch (IOException e) {
			Log.d(TAG, "catch: " + e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// ignored.
				}
			}
		}
		try {
			mJson = new JSONObject(text.toString());
			mTestName = mJson.getString("name");
		} catch (JSONException e) {
			Log.w(TAG, "couldn't read json with test expression: " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds questionnaire and questionList from mJson, then copies stored answers onto the new
	 * array. In each question object, "id" and "query" become the Question id and text, and every
	 * other key becomes a variant. Variants are kept in a TreeMap, so they follow sorted key
	 * order, which Question.getAnswer counts along. For example
	 * {"id":3,"query":"Q","b":"No","a":"Yes"} gives a->Yes, b->No, so answer position 0 means key
	 * "a". If parsing fails partway, the later slots stay null.
	 */
	void makeQuestionnaire(Context context) {
		try {
			JSONArray questionnaireJSON = mJson.getJSONArray("questionnaire");
			int size = questionnaireJSON.length();
			Log.d(TAG, "questionaire size: " + size);
			questionnaire = new Question[size];
			questionList = new String[questionnaire.length];
			for (int i = 0; i != size; i++) {
				JSONObject queryJSON = questionnaireJSON.getJSONObject(i);
				// A question object without "id" keeps -1 here.
				int qId = -1;
				String question = "";
				JSONArray names = queryJSON.names();
				Map<String, String> variants = new TreeMap<>();

				for (int ni = 0; ni < names.length(); ni++) {
					String name = names.getString(ni);
					if (name.equals("id")) {
						qId = queryJSON.getInt("id");
					} else if (name.equals("query")) {
						question = queryJSON.getString("query");
						// Without a "query" key, the slot in questionList stays null and the
						// question text stays empty.
						questionList[i] = question;
					} else {
						variants.put(name, queryJSON.getString(name));
					}
				}
				questionnaire[i] = new Question(qId, question, variants);
			}
		} catch (JSONException e) {
			Log.d(TAG, "makeQuestionnaire start: cathc exception: " + e);
			e.printStackTrace();
		}
		// A missing name gives a null table, whose earlier answers are not read.
		String table = getTableName(mTestName);
		Cursor c = table == null ? null : context.getContentResolver()
				.query(
						RWContentProvider.makeUri(table),
						new String[]{"_id", "answer"},
						null,
						null,
						null);
		if (c != null) {
			Log.d(TAG, "get cursor to prev data.");
			if (c.moveToNext()) {
				do {
					int qid = c.getInt(0);
					int answerId = c.getInt(1);
					// A row's _id is taken as the array position, not the Question id. Rows
					// outside the array, or pointing at an unfilled slot, are skipped. For example
					// _id 2 with answer 1 marks the second variant of the third question.
					if (qid >= 0 && qid < questionnaire.length && questionnaire[qid] != null) {
						Log.d(TAG, "remeber query: " + qid + " was answered as: " + answerId);
						questionnaire[qid].answer_id = answerId;
					}
				} while (c.moveToNext());
			}
			c.close();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mRootView = inflater.inflate(R.layout.fragment_full_test, container, false);

		// Must run before makeQuestionnaire, which reads the mJson and mTestName set here.
		init();

		makeQuestionnaire(getContext());

		int scrolPosition = 0;

		// Assigned before the adapter is made, since Question.setAnswer_id hides this view.
		resulutView = (TextView) mRootView.findViewById(R.id.result);

		listView = (ListView) mRootView.findViewById(R.id.questionnaire);

		FullQuestionnaireAdapter adapter = new FullQuestionnaireAdapter(getActivity(), questionnaire, questionList);

		Log.d(TAG, "scroll to position:" + scrolPosition);
		listView.setAdapter(adapter);

		Log.d(TAG, "scroll to position:" + scrolPosition);

		listView.setSelection(scrolPosition);

		Button test = (Button) mRootView.findViewById(R.id.test_processing);
		test.setOnClickListener(new TastResult());

		Button clear = (Button) mRootView.findViewById(R.id.test_clear);
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletes every stored answer for this test, then rebuilds the questions from the
				// already parsed mJson, so each answer_id is back to -1; the asset is not read
				// again.
				flush(getContext(), mTestName);
				makeQuestionnaire(getContext());

				FullQuestionnaireAdapter adapter = new FullQuestionnaireAdapter(getActivity(), questionnaire, questionList);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				listView.setSelection(0);
			}
		});

		return mRootView;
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

	/**
	 * Clears the MBTI table without needing a fragment instance.
	 */
	public static void flush(Context context) {
		flush(context, "MBTI");
	}

	public static void flush(Context context, String name) {
		String table = getTableName(name);
		if (table != null) {
			context.getContentResolver()
					.delete(RWContentProvider.makeUri(table), null, null);
		}
	}

	/**
	 * One question. answer_id is the position of the chosen variant in the key order of the
	 * variants map, and -1 means unanswered.
	 */
	public class Question {
		int id;
		int answer_id = -1;
		String question;
		Map<String, String> variants;

		public Question(int id, String question, Map<String, String> variants) {
			this.id = id;
			this.question = question;
			this.variants = variants;
			Log.d(TAG, "Create question: " + id + " " + question + variants);
		}

		public int getId() {
			return id;
		}

		public String getQuestion() {
			return question;
		}

		public Map<String, String> getVariants() {
			return variants;
		}

		/**
		 * Walks the keys in order and returns the key at position answer_id; with keys a, b, c and
		 * answer_id 1 it returns "b". Returns "" when unanswered or when answer_id is past the
		 * last key.
		 */
		public String getAnswer() {
			if (answer_id != -1) {
				int count = 0;
				for (String s : variants.keySet()) {
					if (count == answer_id)
						return s;
					count++;
				}
				return "";
			}
			return "";
		}

		public int getAnswer_id() {
			return answer_id;
		}

		/**
		 * Each change hides the result view; resulutView must already have been set by
		 * onCreateView.
		 */
		public void setAnswer_id(int answer_id) {
			resulutView.setVisibility(View.INVISIBLE);
			this.answer_id = answer_id;
		}
	}

	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}

	/**
	 * Looks up the scale's row id by its database name through the COLLECTION uri. When no row
	 * matches, it inserts a scales row with name and type ordinal and takes the id from the last
	 * path segment of the returned uri. It then stores the scale's weight with that id and the
	 * given timestamp. If the query gives a null cursor, nothing is stored.
	 */
	void saveResult(ScalesUtils.ScaleCounter scale, long timestamp) {
		int scale_id = -1;
		Cursor cursor = getActivity().getContentResolver().query(
				RWContentProvider.makeUri("COLLECTION"),
				new String[]{"scales._id"},
				"scales.name == ?",
				new String[]{scale.getKeys().getScaleDbName()},
				null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				scale_id = cursor.getInt(0);
			} else {
				ContentValues values = new ContentValues();
				values.put("name", scale.getKeys().getScaleDbName());
				values.put("type", scale.getKeys().getScaleType().ordinal());
				scale_id = Integer.parseInt(
						getActivity().getContentResolver().insert(
								RWContentProvider.makeUri("scales"), values).getLastPathSegment());
			}
			cursor.close();
			if (scale_id != -1) {
				ContentValues value = new ContentValues();
				value.put("weight", scale.weight());
				value.put("fk_scale_id", scale_id);
				value.put("timestamp", timestamp);
				getActivity().getContentResolver().insert(
						RWContentProvider.makeUri("eysenck_test_results"), value);
			}
		}
	}

	/**
	 * Scores the current answers when the test button is clicked.
	 */
	class TastResult implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Maps each scale name to its key array as JSON text, the form makeCounter takes; a
			// missing "keys", "key" or "scale" stops scoring here.
			HashMap<String, String> jsons = new HashMap<>();
			try {
				JSONArray keysJSON = mJson.getJSONArray("keys");
				for (int i = 0; i != keysJSON.length(); i++) {
					JSONObject scalesJSON = keysJSON.getJSONObject(i);
					String keys = scalesJSON.getJSONArray("key").toString();
					Log.d(TAG, String.format("scale %s has keys: %s ", scalesJSON.getString("scale"), keys));
					jsons.put(scalesJSON.getString("scale"), keys);
				}
			} catch (JSONException e) {
				Log.w(TAG, "catch: " + e);
				e.printStackTrace();
				return;
			}
			// True only when the first question has id 65536 and its first variant is chosen, so
			// an unanswered first question gives false.
			isMan = (questionnaire[0].id == 65536 && questionnaire[0].answer_id == 0);
			Log.d(TAG, String.format("questionnaire[0].id = %d, questionnaire[0].answer_id = %d, isMan = %s", questionnaire[0].id, questionnaire[0].answer_id, isMan));
			ScalesUtils util = new ScalesUtils(getActivity());
			ScalesUtils.ScaleCounter extraversionCount = util.makeCounter(ScalesUtils.ScalesType.MBTI_EXTRAVERSIN, jsons, isMan);
			ScalesUtils.ScaleCounter sensingCount = util.makeCounter(ScalesUtils.ScalesType.MBTI_SENSING, jsons, isMan);
			ScalesUtils.ScaleCounter thinkingCount = util.makeCounter(ScalesUtils.ScalesType.MBTI_THINKING, jsons, isMan);
			ScalesUtils.ScaleCounter jadgingCount = util.makeCounter(ScalesUtils.ScalesType.MBTI_JADGING, jsons, isMan);

			org.json.JSONArray answers = new org.json.JSONArray();
			// Each question feeds all four counters with its id and its chosen variant key.
			for (Question q : questionnaire) {
				int id = q.getId();
				String value = q.getAnswer();
				extraversionCount.increase(id, value);
				sensingCount.increase(id, value);
				thinkingCount.increase(id, value);
				jadgingCount.increase(id, value);
				Log.d(TAG, String.format("question: %d \"%s\" answer: \"%s\" get E: %d S: %d T: %d J: %d",
						id, q.getQuestion(), q.getAnswer(),
						extraversionCount.getKeys().value(id, value),
						sensingCount.getKeys().value(id, value),
						thinkingCount.getKeys().value(id, value),
						jadgingCount.getKeys().value(id, value)));
				JSONObject valueJSON = new JSONObject();
				try {
					JSONObject answer = new JSONObject();
					// The log entry pairs the chosen variant key with its text, looked up in the
					// question's variants.
					answer.put("id:", q.getAnswer());
					answer.put("answer", q.getVariants().get(q.getAnswer()));
					valueJSON.put("id", id);
					valueJSON.put("question", q.getQuestion());
					valueJSON.put("answer", answer);
				} catch (JSONException e) {
					Log.w(TAG, "catch: " + e);
					e.printStackTrace();
				}
				answers.put(valueJSON);
			}
			Log.d(TAG, "answers: " + answers);
			org.json.JSONObject resutJson = new org.json.JSONObject();
			// One timestamp is shared by the log row and all four weight rows; the description
			// lookup below finds the rows by it.
			long timestamp = Calendar.getInstance().getTimeInMillis();
			try {
				resutJson.put("language", UserProfile.getLanguage(getActivity()));
				resutJson.put("test_name", mTestName);
				resutJson.put("answers", answers);
				ContentValues values = new ContentValues();
				values.put("timestamp", timestamp);
				values.put("questionnaire_result", resutJson.toString());
				getActivity().getContentResolver().insert(RWContentProvider.makeUri("eysenck_questionnaire_log"), values);
			} catch (org.json.JSONException e) {
				e.printStackTrace();
			}


			String results = getActivity().getResources().getString(R.string.results);

			// Concatenates the name each counter gives for its count, in the order extraversion,
			// sensing, thinking, judging; the formatted text is only logged.
			String resId = extraversionCount.getKeys().resName(extraversionCount.getCount()) +
					sensingCount.getKeys().resName(sensingCount.getCount()) +
					thinkingCount.getKeys().resName(thinkingCount.getCount()) +
					jadgingCount.getKeys().resName(jadgingCount.getCount());

			String res = String.format(results, resId);

			Log.d(TAG, "test result: " + res);

			saveResult(extraversionCount, timestamp);
			saveResult(sensingCount, timestamp);
			saveResult(thinkingCount, timestamp);
			saveResult(jadgingCount, timestamp);
			// Scrolls the list back to its first question.
			listView.setSelection(0);

			ResultsData result = null;
			try {
				// Reads back the results stored with this timestamp and shows their description in
				// a new fragment.
				result = ResultDescription.getResult(
						getContext(),
						"eysenck_test_results.timestamp == " + timestamp);
				MyFragmentExtends desc = ResultDescription.newInstance(ResultDescription.resultFilter2Description(getContext(), result));
				NavigationDrawerFragment.showFragment(getActivity(), desc, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
