/*
 * Holds the views of one question row, a question text and three radio buttons, and converts
 * between their checked state and the stored answer code: 1 for yes, 2 for no and 0 for neither.
 */
package com.cyvitec.Sazan.psychology;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cyvitec.Sazan.R;

public class EysenckTestItem {
	Context mContext;
	View mRoteView;
	TextView mQuestion;
	RadioButton mRadioButtonNot, mRadioButtonYes, mRadioButtonDefault;
	
	EysenckTestItem(Context context, View roteViwe){
		mContext = context;
		mRoteView = roteViwe;
		mQuestion = (TextView)mRoteView.findViewById(R.id.eysenk_question);
		mRadioButtonNot  = (RadioButton)mRoteView.findViewById(R.id.eysenk_not);
		mRadioButtonYes   = (RadioButton)mRoteView.findViewById(R.id.eysenk_yes);
		mRadioButtonDefault = (RadioButton)mRoteView.findViewById(R.id.eysenck_default);
	}
	/**
	 * Only the yes and no buttons receive the listener, so clicking the default button reports
	 * nothing to the caller.
	 */
	public void bind(View.OnClickListener radioListener){
		setOnClickListener(radioListener);
	}
	
	public TextView getQuestion() {
		return mQuestion;
	}

	public RadioButton getRadioButtonYes() {
		return mRadioButtonYes;
	}

	public RadioButton getRadioButtonNot() {
		return mRadioButtonNot;
	}

	public void setQuestion(String mQuestion) {
		this.mQuestion.setText(mQuestion);
	}
	
	public int answer(){
		int answer;
		// Yes is checked first. When neither yes nor no is checked, the result is 0, the
		// unanswered code.
		if(mRadioButtonYes.isChecked()){
			answer = 1;
		}else if(mRadioButtonNot.isChecked()){
			answer = 2;
		}else{
			answer = 0;
		}
		
		return answer;
	}
	
	/**
	 * Any code other than 1 or 2, 0 included, checks the default button.
	 */
	public void setAnswer(int answer){
		switch (answer) {
		case 1:
			mRadioButtonYes.setChecked(true);
			break;
		case 2:
			mRadioButtonNot.setChecked(true);
			break;

		default:
			mRadioButtonDefault.setChecked(true);
			break;
		}
	}

	public View getRoteView() {
		return mRoteView;
	}

	private void setOnClickListener(View.OnClickListener onClickListener) {
		mRadioButtonYes.setOnClickListener(onClickListener);
		mRadioButtonNot.setOnClickListener(onClickListener);
	}
	

}
