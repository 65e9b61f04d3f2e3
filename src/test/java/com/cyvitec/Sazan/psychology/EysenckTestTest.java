package com.cyvitec.Sazan.psychology;

import android.app.Application;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.cyvitec.Sazan.Host;
import com.cyvitec.Sazan.MainActivity;
import com.cyvitec.Sazan.R;
import com.cyvitec.Sazan.db_provider.RWContentProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EysenckTestTest {
    private final Application application = RuntimeEnvironment.getApplication();

    /** The Eysenck test's drawer row: psychology group, child 4. */
    private MainActivity openTest() {
        return Host.open(1, 4);
    }

    /** Clicks Yes (y) or No (n) in each question's row, skipping '-'; then processes the test. */
    private void answerAndProcess(MainActivity activity, String answers) {
        ListView list = activity.findViewById(R.id.eysenk_questionnaire);
        for (int i = 0; i < answers.length(); i++) {
            // '-' leaves that question unanswered.
            if (answers.charAt(i) == '-')
                continue;
            View row = list.getAdapter().getView(i, null, list);
            row.findViewById(answers.charAt(i) == 'y' ? R.id.eysenk_yes : R.id.eysenk_not).performClick();
        }
        activity.findViewById(R.id.eysenk_test_processing).performClick();
        // Lets the processing and the fragment it shows run to completion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> rows(String[] projection, String selection) {
        List<String> rows = new ArrayList<>();
        // Columns are named by table, so this one uri serves queries over the scales, results,
        // questionnaire and log tables.
        try (Cursor c = application.getContentResolver().query(RWContentProvider.makeUri("COLLECTION"),
                projection, selection, null, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder(c.getString(0));
                for (int i = 1; i < c.getColumnCount(); i++)
                    row.append(' ').append(c.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Test
    public void answeredTestIsStoredAndShowsTheTemperamentWithItsTextAndFace() throws Exception {
        MainActivity activity = openTest();
        ListView list = activity.findViewById(R.id.eysenk_questionnaire);
        String[] questions = application.getResources().getStringArray(R.array.questionnaire);
        assertEquals(questions.length, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals(questions[0], ((TextView) first.findViewById(R.id.eysenk_question)).getText().toString());

        // Yes to the odd question ids, no to the even ones.
        answerAndProcess(activity, "ynynynynynynynynynyn");

        JSONArray answers = new JSONObject(rows(new String[]{"eysenck_questionnaire_log.questionnaire_result"},
                null).get(0)).getJSONArray("answers");
        assertEquals(questions.length, answers.length());
        // Answers are logged in question order, one per question.
        assertTrue(answers.getBoolean(0));
        assertTrue(!answers.getBoolean(1));
        List<String> weights = rows(new String[]{"scales.name", "eysenck_test_results.weight"}, null);
        // Provider row order is not fixed, so the list is sorted before comparing.
        Collections.sort(weights);
        assertEquals(List.of("EXTRAVERSIN 0.2", "LIE 1", "NEUROTICISM 0.8", "PSYCHOLOTISM 1"), weights);
        // After processing, every question's stored answer is back to 0.
        assertEquals(List.of("0"), rows(new String[]{"count(eysenck_questionnaire.name)"},
                "eysenck_questionnaire.answer != 0"));

        ResultDescription description = (ResultDescription) activity.getSupportFragmentManager()
                .findFragmentByTag("ResultDescription");
        // Extraversion 0.2 is low and neuroticism 0.8 high, which is the Melancholic quadrant.
        assertEquals("Melancholic", ((TextView) description.getView().findViewById(R.id.title)).getText().toString());
        ListView descriptions = description.getView().findViewById(R.id.description);
        View row = descriptions.getAdapter().getView(0, null, descriptions);
        assertEquals("Melancholic", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.description)).getText().toString().startsWith("Thoughtful"));
        ImageView face = row.findViewById(R.id.icon);
        assertEquals(440, ((BitmapDrawable) face.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void processingWithAQuestionUnansweredAsksToContinueAndScrollsToIt() {
        MainActivity activity = openTest();
        // Only question 13 is left unanswered.
        answerAndProcess(activity, "yyyyyyyyyyyy-yyyyyyy");

        TextView result = activity.findViewById(R.id.result);
        assertEquals(View.VISIBLE, result.getVisibility());
        assertEquals(application.getString(R.string.ask_continue), result.getText().toString());
        // Question 13 is the list's row 12.
        assertEquals(12, ((ListView) activity.findViewById(R.id.eysenk_questionnaire)).getSelectedItemPosition());
        // When processing stops to ask, no result is stored and no description is shown.
        assertEquals(List.of("0"), rows(new String[]{"count(eysenck_test_results.weight)"}, null));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ResultDescription"));
    }
}
