/*
 * Backs the Eysenck questionnaire list with one row per question, and writes each answer to the
 * database as soon as a radio button is chosen. flush loads every question and its stored answer
 * from the provider into the questionnaire array. getView binds a row holder to that array.
 * OnClickRadioListener updates both the array entry and the eysenck_questionnaire row matched by
 * question text. The row count comes from the questionnaire string array given to ArrayAdapter,
 * while the shown text and answers come from the database.
 */
package com.cyvitec.Sazan.psychology;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

import com.cyvitec.Sazan.R;
import com.cyvitec.Sazan.db_provider.RWContentProvider;

public class EysenkQuestionnaireAdapter extends ArrayAdapter<String> {
    private final Context mContext;
    private static final String TAG = "EysenkQuestionnaireAdapter";

    class Questionnaire {
        Questionnaire(String question, int answer) {
            this.question = question;
            this.answer = answer;
        }
        String question;
        int answer;
    }

    /**
     * Slot i holds the row with _id i + 1. It stays null when the query returns no cursor or no
     * rows.
     */
    Questionnaire[] questionnaire;

    public EysenkQuestionnaireAdapter(Context context) {
        super(context, R.layout.eysenk_test_item, context.getResources().getStringArray(R.array.questionnaire));
        mContext = context;
        flush();
    }

    public void flush() {
        Cursor c = mContext.getContentResolver()
                .query(RWContentProvider.makeUri("COLLECTION"),
                        new String[] {
                                "eysenck_questionnaire._id",
                                "eysenck_questionnaire.name",
                                "eysenck_questionnaire.answer"}, null, null, null);
        if(c != null) {
            if(c.moveToFirst()) {
                // Sized by the row count, so _id values are expected to run from 1 to that count;
                // each row lands at index _id - 1.
                questionnaire= new Questionnaire[c.getCount()];
                do { // Read all DB
                    questionnaire[c.getInt(0) - 1] = new Questionnaire(c.getString(1), c.getInt(2));
                } while(c.moveToNext()) ;
            }
            c.close();
        }

        // Redraws the rows so that reloaded answers replace what the radio buttons showed.
        notifyDataSetChanged();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EysenckTestItem viewHolder;
        Log.d(TAG, "getView for position: " + position);

        // Rows are recycled: a holder is created once per inflated view and fetched from its tag
        // afterwards.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.eysenk_test_item, parent, false);
            viewHolder = new EysenckTestItem(mContext, convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (EysenckTestItem) convertView.getTag();
        }

        // A position with no loaded question is returned without binding.
        if(questionnaire[position] != null) {
            // A new listener carries this position, because a recycled holder may have served
            // another row before.
            viewHolder.bind(new OnClickRadioListener(position));
            viewHolder.setQuestion(questionnaire[position].question);
            viewHolder.setAnswer(questionnaire[position].answer);
        }

        return convertView;
    }

    class OnClickRadioListener implements View.OnClickListener {
        int itemId;

        public OnClickRadioListener(int itemId) {
            this.itemId = itemId;
        }

        @Override
        public void onClick(View v) {
            RadioButton rb = (RadioButton) v;

            // Only a click that leaves the button checked writes anything.
            if(rb.isChecked()) {
                ContentValues value = new ContentValues();
                switch (rb.getId()) {
                    case R.id.eysenk_yes:
                        // Answer 1 means yes and 2 means no. Clicking the answer already chosen
                        // returns before any database write.
                        if(questionnaire[itemId].answer != 1) {
                            value.put("answer", 1);
                            questionnaire[itemId].answer = 1;
                        } else {
                            return; // prevent clieck on selected item
                        }
                        break;
                    case R.id.eysenk_not:
                        if(questionnaire[itemId].answer != 2) {
                            value.put("answer", 2);
                            questionnaire[itemId].answer = 2;
                        } else {
                            return; // prevent clieck on selected item
                        }

                        break;
                    default:
                        break;
                }
                // The database row is found by its question text, then notifyDataSetChanged
                // redraws the list with the new answer.
                mContext.getContentResolver().update(
                        RWContentProvider.makeUri("eysenck_questionnaire"),
                        value,
                        "name ==? ",
                        new String[]{questionnaire[itemId].question});
                notifyDataSetChanged();
            }
        }
    }
}
