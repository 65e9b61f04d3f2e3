/*
 * Holds the views of one questionnaire row: the question text and a group of six radio buttons
 * that show a question's variants. The constructor records each button's view id against its index
 * 0 to 5. setAnswer fills the first buttons from a variants map in that map's order and records
 * index to key in mReAnswer, so a clicked button's view id leads to an index and the index to a
 * variant key. bind attaches one click listener to all six buttons.
 */
package com.cyvitec.Sazan.psychology;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyvitec.Sazan.R;

import java.util.HashMap;
import java.util.Map;

public class FullTestItem {
	static private final String TAG = "FullTestItem";

	static private int RADIO_BUTTON_TOTAL = 6;

	View mRoteView;
	Context mContext;

	TextView mQuestion;
	RadioGroup mRadioGroup;
	Map<String, String> mAnswer;
	Map<Integer, String> mReAnswer = new HashMap<>();
	Map<Integer, Integer> mRButton2Answer = new HashMap<>();
	RadioButton[] mRadioButton = new RadioButton[RADIO_BUTTON_TOTAL];

	FullTestItem(Context context, View roteViwe) {
		mContext = context;
		mRoteView = roteViwe;

		mQuestion = (TextView) mRoteView.findViewById(R.id.question);

		mRadioGroup = (RadioGroup) mRoteView.findViewById(R.id.variants);
		// Removes any change listener, so only the click listeners set by bind react to the
		// buttons.
		mRadioGroup.setOnCheckedChangeListener(null);

		mRadioButton[0] = (RadioButton) mRoteView.findViewById(R.id._0);
		mRadioButton[1] = (RadioButton) mRoteView.findViewById(R.id._1);
		mRadioButton[2] = (RadioButton) mRoteView.findViewById(R.id._2);
		mRadioButton[3] = (RadioButton) mRoteView.findViewById(R.id._3);
		mRadioButton[4] = (RadioButton) mRoteView.findViewById(R.id._4);
		mRadioButton[5] = (RadioButton) mRoteView.findViewById(R.id._5);
		for (int i = 0; i != mRadioButton.length; i++) {
			mRButton2Answer.put(mRadioButton[i].getId(), i);
			Log.d(TAG,"bind rb: "+mRadioButton[i].getId()+" -> "+i);
		}
	}
	public void bind(View.OnClickListener radioListener) {
		for (RadioButton r:  mRadioButton) {
			r.setOnClickListener(radioListener);
		}
	}

	public TextView getQuestion() {
		return mQuestion;
	}

	public void setQuestion(String question) {
		this.mQuestion.setText(question);

	}

	/**
	 * Hides and unchecks every button first so a reused row shows no leftover variants, then
	 * checks the button whose key equals currentAnsver.
	 */
	public void setAnswer(String currentAnsver, Map<String, String> answer) {
		mAnswer = answer;
		for (RadioButton r : mRadioButton) {
			r.setVisibility(View.INVISIBLE);
			r.setChecked(false);
			r.setText(null);
		}
		int i = 0;
		for (Map.Entry<String, String>q : mAnswer.entrySet()) {
			// Index i follows the map's iteration order; for a TreeMap of variants this is the
			// order Question.getAnswer counts, so i matches the answer position.
			mReAnswer.put(i, q.getKey());
			mRadioButton[i].setVisibility(View.VISIBLE);
			mRadioButton[i].setText(q.getValue());
			if (q.getKey().equals(currentAnsver)) {
				Log.d(TAG, String.format("set answer[%d] %s ", i, q.getValue()));
				mRadioButton[i].setChecked(true);
			}
			i++;
		}
	}

	public View getRoteView() {
		return mRoteView;
	}

	public Map<Integer, Integer> getmRButton2Answer() { return  mRButton2Answer; }
}
