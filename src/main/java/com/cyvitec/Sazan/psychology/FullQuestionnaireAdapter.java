/*
 * Backs the question list of a FullTest and stores each chosen answer in the mbti_test_results
 * table. The caller passes the Question array and a parallel string list that sets the row count.
 * getView builds a new FullTestItem row on every call and binds a RadioListener to the question at
 * that position. The listener maps the clicked radio button id to an answer id through the
 * holder's button map, sets it on the Question and writes it to the database.
 */
package com.cyvitec.Sazan.psychology;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

import com.cyvitec.Sazan.R;
import com.cyvitec.Sazan.db_provider.RWContentProvider;

import java.util.HashMap;
import java.util.Map;

public class FullQuestionnaireAdapter extends ArrayAdapter<String> {
    private final Context mContext;
    private static final String TAG = "FullQuestionnaireAdapter";

    FullTest.Question[] questionnaire;

    public FullQuestionnaireAdapter(Context context, FullTest.Question[] questionnaire, String[] questionList) {
        super(context, R.layout.full_test_item, questionList);
        Log.d(TAG, "FullQuestionnaireAdapter list size: " + questionnaire.length);
        this.questionnaire = questionnaire;
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FullTestItem viewHolder;
        Log.d(TAG, "getView for position: " + position);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not reused, so each row starts
        // with a fresh holder and listener.
        convertView = inflater.inflate(R.layout.full_test_item, parent, false);
        Log.d(TAG, "create viewHolder");
        viewHolder = new FullTestItem(mContext, convertView);
        convertView.setTag(viewHolder);

        if(questionnaire[position] != null) {
            // The listener shares the holder's button-to-answer map and buttons, so it can look up
            // the answer for whichever button is clicked.
            viewHolder.bind(new RadioListener(position, viewHolder.getmRButton2Answer(), viewHolder.mRadioButton));
            Log.d(TAG, String.format(
                    " for position %d create question \"%s\" with answer %d - %s",
                    position,
                    questionnaire[position].question,
                    questionnaire[position].getAnswer_id(),
                    questionnaire[position].getAnswer()));
            viewHolder.setQuestion(questionnaire[position].question);
            viewHolder.setAnswer(questionnaire[position].getAnswer(), questionnaire[position].getVariants());
        }

        return convertView;
    }

    /**
     * Mapping radio list answer to database
     */
    class RadioListener implements View.OnClickListener {
        int itemId;
        Map<Integer, Integer> mRButton2Answer = new HashMap<Integer, Integer>();
        RadioButton[] mRadioButton = null;

        public RadioListener(int itemId, Map<Integer, Integer> rButton2Answer, RadioButton[] mRadioButton) {
            this.itemId = itemId;
            this.mRButton2Answer = rButton2Answer;
            this.mRadioButton = mRadioButton;
        }

        public int getItemId() {
            return itemId;
        }

        @Override
        public void onClick(View v) {
            Log.d(TAG, "onClick:");
            RadioButton rb = (RadioButton) v;
            // A button id that is not in the map gives a null answerId.
            Integer answerId = mRButton2Answer.get(rb.getId());
            Log.d(TAG, "clieked query:" + itemId +" answer: " + answerId);
            // The Question is updated before the write, so getView shows the new answer after
            // notifyDataSetChanged.
            questionnaire[itemId].setAnswer_id(answerId);
            ContentValues value = new ContentValues();
            value.put("answer", answerId);
            // The list position is stored as _id, alongside the answer.
            value.put("_id", itemId);
            // An update matched by question text is tried first. If the provider throws
            // SQLException, the same values are inserted as a new row instead.
            try {
                mContext.getContentResolver().update(
                        RWContentProvider.makeUri("mbti_test_results"),
                        value,
                        "name ==? ",
                        new String[] {questionnaire[itemId].question });
            } catch(SQLException sqle) {
                mContext.getContentResolver().insert(
                        RWContentProvider.makeUri("mbti_test_results"),
                        value);
            }
            notifyDataSetChanged();
        }
    }
}
