/*
 * Loads the test result descriptions asset once into a JSON object and looks up a description
 * object by type name. instance creates the single shared object on first use with the first
 * context given, and later contexts are ignored.
 */
package com.cyvitec.Sazan.psychology;

import android.content.Context;
import android.util.Log;

import com.amazonaws.util.json.JSONException;
import com.amazonaws.util.json.JSONObject;
import com.cyvitec.Sazan.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class GenerateDescription {
	private static final String TAG = "GenerateDescription";

	static GenerateDescription mInstance = null;
	Context mContext;
	JSONObject descriptionsBase;

	public static GenerateDescription instance(Context mContext) throws JSONException {
		if (mInstance == null)
			mInstance = new GenerateDescription(mContext, mContext.getString(R.string.tests_result_descriptions));
		return mInstance;
	}

	public JSONObject getDescriptionsBase() {
		return descriptionsBase;
	}

	private GenerateDescription(Context mContext, String filename) throws JSONException {
		this.mContext = mContext;
		BufferedReader reader = null;
		StringBuilder descriptions = new StringBuilder();
		try {
			reader = new BufferedReader(new InputStreamReader(mContext.getAssets().open(mContext.getString(R.string.tests_result_descriptions))));

			String mLine;
			while ((mLine = reader.readLine()) != null) {
				descriptions.append(mLine);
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
		// When parsing throws, the constructor fails, mInstance stays null, and the next instance
		// call reads the asset again.
		descriptionsBase = new JSONObject(descriptions.toString());
	}

	/**
	 * Throws JSONException when psyType has no entry in the descriptions.
	 */
	public JSONObject getTypeDescription(String psyType) throws JSONException {
		return descriptionsBase.getJSONObject(psyType);
	}
}
