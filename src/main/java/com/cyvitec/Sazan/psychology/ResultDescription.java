/*
 * Shows one psychology result as a titled list of description entries, and builds the JSON objects
 * that feed that list. A caller builds a result object with one of the static builders. The
 * builders take texts from GenerateDescription and put the entries under "description" and the
 * title under "name"; for full results they also store a TypeDescription ordinal under "type" and
 * the serialized ResultsData under "psy_result". newInstance stores that object's text in the
 * fragment arguments, onCreate parses it back into fields, and onCreateView hands the entries, the
 * ResultsData and the type to ResultDescriptionAdapter, which makes one row per entry.
 * scaleDescription picks the MBTI or Eysenck builder for a single scale and weight.
 */
package com.cyvitec.Sazan.psychology;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.util.json.JSONArray;
import com.amazonaws.util.json.JSONException;
import com.amazonaws.util.json.JSONObject;
import com.cyvitec.Sazan.MyFragmentExtends;
import com.cyvitec.Sazan.R;
import com.cyvitec.Sazan.psychology.Scales.ScalesUtils;

import java.io.IOException;
import java.io.InputStream;

public class ResultDescription extends MyFragmentExtends {

	private OnFragmentInteractionListener mListener;

	/**
	 * Argument key under which newInstance stores the serialized result object and onCreate reads
	 * it back.
	 */
	private static final String DESCRIPTION_ID = "descriptioId";
	private static final String TAG = "ResultDescription";

	private String mDescriptioId;

	public static final String DESCRIPTION = "description";
	public static final String TYPE = "type";
	public static final String PSYRESULT = "psy_result";
	public static final String MAIN = "main";
	public static final String NAME = "name";
	public static final String LINK = "link";

	JSONObject mResult;
	/**
	 * These fields keep their defaults when there are no arguments or when onCreate stops at a
	 * missing key. For example, an object from recomendations has no "type", so its title and
	 * entries load, but the type stays PsychologyResult and mResultData stays null.
	 */
	JSONArray mDescription = null;
	String mTitle = "Doesn't have a description for the data.";
	TypeDescription mTypeDescription = TypeDescription.PsychologyResult;
	ResultsData mResultData = null;

	/**
	 * The builders store the ordinals of these constants under "type", so reordering the constants
	 * changes how stored objects are read back.
	 */
	public enum TypeDescription {
		PsychologyResult, Scale, Recommendation
	}

	View mRootView;

	/**
	 * The object travels as its JSON text in the arguments bundle, so onCreate rebuilds an
	 * independent object from that text.
	 */
	public static ResultDescription newInstance(JSONObject result) {
		ResultDescription fragment = new ResultDescription();
		Bundle args = new Bundle();
		args.putString(DESCRIPTION_ID, result.toString());
		fragment.setArguments(args);
		return fragment;
	}

	public ResultDescription() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			String resultJson = getArguments().getString(DESCRIPTION_ID);
			Log.d(TAG, "creating description for:" + resultJson);
			try {
				// Keys are read in this order, and the first missing key ends parsing, which
				// leaves every later field at its default.
				mResult = new JSONObject(resultJson);
				mDescription = mResult.getJSONArray(DESCRIPTION);
				mTitle = mResult.getString(NAME);
				// The stored number must be a valid TypeDescription ordinal; a value outside 0 to
				// 2 throws an index exception, and the JSONException handler does not catch that.
				mTypeDescription = TypeDescription.values()[mResult
						.getInt(TYPE)];
				// Only full psychology results carry "psy_result"; the ResultsData built here is
				// what lets the rows draw an icon.
				if (mTypeDescription.equals(TypeDescription.PsychologyResult)) {
					mResultData = new ResultsData(getContext(),
							mResult.getJSONObject(PSYRESULT));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Runs after onCreate, so the title and entries shown are whatever parsing produced,
		// including the default title.
		mRootView = inflater.inflate(R.layout.fragment_result_description,
				container, false);
		TextView titleView = (TextView) mRootView.findViewById(R.id.title);
		titleView.setText(mTitle);

		ListView lv = (ListView) mRootView.findViewById(R.id.description);
		ResultDescriptionAdapter adapter = new ResultDescriptionAdapter(
				getActivity(), mDescription, mResultData, mTypeDescription);
		lv.setAdapter(adapter);

		return mRootView;
	}

	/**
	 * Opens the asset named after the result text of res plus ".png", so a result text X opens
	 * X.png; a missing asset is logged and null is returned.
	 */
	public static Drawable loadIconFromFile(Context context, ResultsData res) {
		Drawable drawable = null;
		// try load MBTI data
		try {
			Log.d(TAG, "open image: " + res.result(context) + ".png");
			InputStream icon = context.getAssets().open(res.result(context) + ".png");
			drawable = BitmapDrawable.createFromStream(icon, null);
			icon.close();
			Log.d(TAG, String.format("open image %d X %d",
					drawable.getMinimumWidth(), drawable.getMinimumHeight()));
		} catch (IOException e) {
			Log.d(TAG, "catch " + e);
			e.printStackTrace();
		}
		return drawable;
	}

	/**
	 * Converts a description string through EysenckTestResults and keeps only the first
	 * ResultsData it yields.
	 */
	public static ResultsData getResult(Context context, String description) {
		return EysenckTestResults.description2Results(
				context, description).get(0);
	}

	/**
	 * Builds a full result object: the type description for the result's text, titled with that
	 * text, tagged PsychologyResult, and carrying the serialized result.
	 */
	public static JSONObject resultFilter2Description(Context context,
			ResultsData result) throws JSONException {
		// Rebuilding the object from its text gives res its own copy, so the puts below do not
		// change the object GenerateDescription returned.
		JSONObject res = new JSONObject(GenerateDescription.instance(context)
				.getTypeDescription(result.result(context)).toString());
		JSONArray descriptions = new JSONArray();
		// The single entry is the type description exactly as returned, not the copy.
		descriptions.put(GenerateDescription.instance(context)
				.getTypeDescription(result.result(context)));
		res.put(DESCRIPTION, descriptions);
		res.put(NAME, result.result(context));
		res.put(TYPE, TypeDescription.PsychologyResult.ordinal());
		res.put(PSYRESULT, result.toJson());

		return res;
	}

	/**
	 * Builds one entry per key of the result's JSON, under the given title; each key names a test
	 * type, and its value is the lookup key for that test's type description.
	 */
	public static JSONObject autoAggrigatedData2Description(Context context,
			ResultsData result, String title) throws JSONException {
		JSONObject jres = result.jsonresult(context);
		JSONArray names = jres.names();
		JSONObject res = new JSONObject();
		JSONArray descriptions = new JSONArray();
		// names() of an empty JSON object is null, which gives no entries.
		for (int i = 0; names != null && i != names.length(); ++i) {
			// get test result type
			String key = jres.getString(names.getString(i));
			try {
				// A value with no type description throws here and is skipped, so the entry list
				// can be shorter than the key count, or empty.
				JSONObject desc = GenerateDescription.instance(context)
						.getTypeDescription(key);
				// The test-type ordinal lets each row draw the icon for its own test instead of
				// for the result's overall type.
				desc.put(ResultDescriptionItem.TEST_TYPE,
						ResultsData.String2Type(names.getString(i)).ordinal());
				descriptions.put(desc);
			} catch (JSONException e) {
				continue;
			}
		}
		res.put(DESCRIPTION, descriptions);
		res.put(NAME, title);
		res.put(TYPE, TypeDescription.PsychologyResult.ordinal());
		res.put(PSYRESULT, result.toJson());
		return res;
	}

	/**
	 * Builds a recommendations object for the letters stored under "MBTY" in the result: one
	 * general entry, one entry per letter and one for the pair of second and third letters. The
	 * object has no "type" or "psy_result" key.
	 */
	public static JSONObject recomendations(Context context,
			ResultsData result, String Title) throws JSONException {
		// get type of MBTI data
		String MBTIresult = result.jsonresult(context).getString("MBTY");
		JSONObject res = new JSONObject();
		JSONArray descriptions = new JSONArray();
		// get base description and values for MBTI
		JSONObject recomendation = GenerateDescription.instance(context)
				.getTypeDescription("MBTI").getJSONObject("recomendations");
		JSONObject val = recomendation.getJSONObject("values");
		// get names and general description for MBTI result
		res.put(NAME, String.format("%s (%s)", Title, MBTIresult));
		JSONObject desc = new JSONObject();
		desc.put("name", recomendation.getString(ResultDescription.NAME));
		// The general text goes under "main", so this row shows it in the main view and leaves the
		// description view with an empty string.
		desc.put("main", recomendation.getString(ResultDescription.DESCRIPTION));
		descriptions.put(desc);
		// get description for letter's
		for (char n : MBTIresult.toCharArray()) {
			JSONObject ds = val.getJSONObject(String.valueOf(n));
			JSONObject desc1 = new JSONObject();
			desc1.put(ResultDescription.NAME,
					String.format("%s (%s)", ds.getString(ResultDescription.NAME), n));
			desc1.put(ResultDescription.DESCRIPTION,
					String.format("%s \n %s",
							ds.getString(ResultDescription.DESCRIPTION),
							ds.getString("recomendations")));
			descriptions.put(desc1);
		}
		// get description for letter's pair
		String n = MBTIresult.substring(1, 3);
		JSONObject ds = val.getJSONObject(n);
		JSONObject desc1 = new JSONObject();
		StringBuilder creator = new StringBuilder();
		desc1.put(ResultDescription.NAME,
				String.format("%s (%s)", ds.getString(ResultDescription.NAME), n));
		JSONArray descr = ds.getJSONArray("description");
		// Each part of the pair description becomes one "name: text" line.
		for (int i = 0; i != descr.length(); ++i) {
			JSONObject d = descr.getJSONObject(i);
			creator.append(d.getString(ResultDescription.NAME)).append(": ")
					.append(d.getString(ResultDescription.DESCRIPTION))
					.append("\n");
		}
		desc1.put(ResultDescription.DESCRIPTION, creator.toString());
		descriptions.put(desc1);
		res.put(DESCRIPTION, descriptions);
		return res;
	}

	/**
	 * Builds a one-entry object for an MBTI scale. Weights at or above 0.5 use the Positive texts
	 * and weights below it use the Negative ones. d is the distance from 0.5, doubled, so 0.75
	 * gives 0.5 and 0.2 gives 0.6.
	 */
	public static JSONObject mbtiScaleDescription(Context context,
			ScalesUtils.ScalesType ScaleType, double weight)
			throws JSONException {
		String partDesKey = "Negative description";
		String partNameKey = "Negative name";
		String partFeaturesKey = "Negative features";
		double d;
		if (weight >= 0.5) {
			d = 2 * weight - 1;
			partDesKey = "Positive description";
			partNameKey = "Positive name";
			partFeaturesKey = "Positive features";
		} else {
			d = (0.5 - weight) * 2;
		}
		// Scale texts are looked up by the scale enum's string form under MBTI, then SCALES.
		JSONObject jScale = GenerateDescription.instance(context)
				.getDescriptionsBase().getJSONObject("MBTI")
				.getJSONObject("SCALES").getJSONObject(ScaleType.toString());
		JSONArray descriptions = new JSONArray();

		StringBuilder decBuilder = new StringBuilder();
		JSONObject des = new JSONObject();

		// %f prints six decimals, so a distance of 0.5 shows as 0.500000.
		des.put(ResultDescription.MAIN,
				String.format("Dаш вес по данной шкале: %f", d));
		des.put(ResultDescription.LINK, GenerateDescription.instance(context)
				.getDescriptionsBase().getJSONObject("MBTI")
				.getString(ResultDescription.LINK));

		// The entry text is the general scale text, then the chosen side's text, then each feature
		// on its own line.
		decBuilder.append(jScale.getString(ResultDescription.DESCRIPTION))
				.append("\n");
		decBuilder.append(jScale.getString(partDesKey)).append("\n");

		JSONArray features = jScale.getJSONArray(partFeaturesKey);
		for (int i = 0; i != features.length(); ++i) {
			decBuilder.append(features.getString(i)).append("\n");
		}
		des.put(ResultDescription.DESCRIPTION, decBuilder.toString());
		des.put(ResultDescription.NAME, jScale.getString(partNameKey));

		descriptions.put(des);

		JSONObject res = new JSONObject();
		// The outer title always uses the scale's positive name, while the entry title follows the
		// side of the weight.
		res.put(ResultDescription.NAME,
				ScalesUtils.toString(ScaleType, context, true));
		res.put(ResultDescription.DESCRIPTION, descriptions);

		return res;
	}

	/**
	 * Builds a one-entry Eysenck scale object with the same weight distance as
	 * mbtiScaleDescription, but with one scale text for both sides; only the entry title switches
	 * to the negative name below 0.5.
	 */
	public static JSONObject EysenckScaleDescription(Context context,
			ScalesUtils.ScalesType ScaleType, double weight)
			throws JSONException {
		String scaleDescription = GenerateDescription.instance(context)
				.getDescriptionsBase().getJSONObject("Eysenck")
				.getJSONObject("description").getString(ScaleType.toString());

		JSONArray descriptions = new JSONArray();
		JSONObject des = new JSONObject();
		double d;
		boolean positive = true;
		if (weight >= 0.5) {
			d = 2 * weight - 1;
		} else {
			positive = false;
			d = (0.5 - weight) * 2;
		}	
		des.put(ResultDescription.MAIN,
				String.format("Dаш вес по данной шкале: %f", d));
		des.put(ResultDescription.LINK, GenerateDescription.instance(context)
				.getDescriptionsBase().getJSONObject("Eysenck")
				.getString(ResultDescription.LINK));
		des.put(ResultDescription.DESCRIPTION, scaleDescription);
		des.put(ResultDescription.NAME,
				ScalesUtils.toString(ScaleType, context, positive));

		descriptions.put(des);

		JSONObject res = new JSONObject();
		res.put(ResultDescription.NAME,
				ScalesUtils.toString(ScaleType, context, true));
		res.put(ResultDescription.DESCRIPTION, descriptions);
		return res;
	}

	/**
	 * Chooses a builder by result type; a result type not listed gives an empty object with no
	 * "name" or "description".
	 */
	public static JSONObject scaleDescription(Context context,
			ScalesUtils.ScalesType type, ResultsData.ResultType resType,
			double weight) throws JSONException {
		JSONObject object = null;
		switch (resType) {
		case MBTI:
			// In MBTI results, plain EXTRAVERSIN is looked up as MBTI_EXTRAVERSIN.
			if (!type.equals(ScalesUtils.ScalesType.EXTRAVERSIN)) {
				object = mbtiScaleDescription(context, type, weight);
			} else {
				object = mbtiScaleDescription(context, ScalesUtils.ScalesType.MBTI_EXTRAVERSIN,
						weight);
			}
			break;
		case EYSENC:
			object = EysenckScaleDescription(context, type, weight);
			break;
		// Mixed results send the four MBTI_ scales and EXTRAVERSIN to the MBTI builder, and every
		// other scale to the Eysenck builder.
		case MIX:
			if (!type.equals(ScalesUtils.ScalesType.EXTRAVERSIN)) {
				if (type.equals(ScalesUtils.ScalesType.MBTI_EXTRAVERSIN)
						|| type.equals(ScalesUtils.ScalesType.MBTI_JADGING)
						|| type.equals(ScalesUtils.ScalesType.MBTI_SENSING)
						|| type.equals(ScalesUtils.ScalesType.MBTI_THINKING)) {
					object = mbtiScaleDescription(context, type, weight);
				} else {
					object = EysenckScaleDescription(context, type, weight);
				}
			} else {
				object = mbtiScaleDescription(context, ScalesUtils.ScalesType.MBTI_EXTRAVERSIN,
						weight);
			}
			break;
		default:
			object = new JSONObject();
			break;
		}
		return object;
	}

	/**
	 * Forwards the URI only while a listener is set; onDetach clears the listener.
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

	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}

	/**
	 * Supplies TAG as this fragment's name to MyFragmentExtends.
	 */
	@Override
	protected String name() {
		return TAG;
	}
}
