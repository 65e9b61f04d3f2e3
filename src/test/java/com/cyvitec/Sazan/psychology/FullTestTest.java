package com.cyvitec.Sazan.psychology;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.cyvitec.Sazan.Host;
import com.cyvitec.Sazan.MainActivity;
import com.cyvitec.Sazan.NavigationDrawerFragment;
import com.cyvitec.Sazan.R;
import com.cyvitec.Sazan.db_provider.RWContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FullTestTest {
    /**
     * Variant 0 is answer a and variant 1 is answer b.
     */
    private static final int[] VARIANTS = {R.id._0, R.id._1};
    private final Application application = RuntimeEnvironment.getApplication();

    private MainActivity open(int child) {
        return Host.open(1, child);
    }

    private static ListView questionnaire(MainActivity activity) {
        return (ListView) activity.getSupportFragmentManager().findFragmentByTag("FullTest").getView()
                .findViewById(R.id.questionnaire);
    }

    private static RadioButton variant(ListView list, int position, int variant) {
        return (RadioButton) list.getAdapter().getView(position, null, list).findViewById(VARIANTS[variant]);
    }

    private static void process(MainActivity activity) {
        activity.getSupportFragmentManager().findFragmentByTag("FullTest").getView()
                .findViewById(R.id.test_processing).performClick();
        // Lets the processing and the fragment it shows run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The title and the first icon of the description shown. */
    private static Object[] description(MainActivity activity) {
        ResultDescription description = (ResultDescription) activity.getSupportFragmentManager()
                .findFragmentByTag("ResultDescription");
        ListView list = (ListView) description.getView().findViewById(R.id.description);
        ImageView icon = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.icon);
        return new Object[]{((TextView) description.getView().findViewById(R.id.title)).getText().toString(),
                icon.getDrawable()};
    }

    /** Each row's columns, numbers to three places. */
    private List<String> rows(String table, String[] projection) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = application.getContentResolver().query(RWContentProvider.makeUri(table), projection,
                null, null, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < projection.length; i++)
                    row.append(i == 0 ? "" : " ").append(c.getType(i) == Cursor.FIELD_TYPE_FLOAT
                            ? String.format(Locale.ROOT, "%.3f", c.getDouble(i)) : c.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Test
    public void mbtiTestAnsweredAndProcessedStoresTheScalesAndShowsTheTypeDescription() {
        MainActivity activity = open(5);
        ListView list = questionnaire(activity);
        // One row for the sex question, then three questions for each of the four scales.
        assertEquals(13, list.getAdapter().getCount());
        // A woman (b), then three questions a scale: a is the first pole, b the second.
        int[] answers = {1, 0, 0, 1, 0, 1, 1, 0, 1, 0, 1, 1, 0};
        for (int position = 0; position < answers.length; position++)
            variant(list, position, answers[position]).performClick();

        process(activity);

        // One processing writes one log row.
        assertEquals(1, rows("eysenck_questionnaire_log", new String[]{"questionnaire_result"}).size());
        // Each scale two to one: E, N, T (question 8 weighs 1 for women), P.
        assertEquals(List.of("MBTI_EXTRAVERSIN 0.333", "MBTI_SENSING -0.333", "MBTI_THINKING 0.333",
                        "MBTI_JADGING -0.333"),
                rows("COLLECTION", new String[]{"scales.name", "eysenck_test_results.weight"}));
        Object[] shown = description(activity);
        assertEquals("ENTP", shown[0]);
        assertNotNull(shown[1]);
    }

    @Test
    public void aChosenVariantShowsOnReopeningAndClearEmptiesTheAnswers() {
        // The choice is stored at once: a second open of the same test shows it.
        variant(questionnaire(open(5)), 3, 1).performClick();

        MainActivity activity = open(5);
        ListView list = questionnaire(activity);
        assertTrue(variant(list, 3, 1).isChecked());
        assertFalse(variant(list, 3, 0).isChecked());

        activity.getSupportFragmentManager().findFragmentByTag("FullTest").getView()
                .findViewById(R.id.test_clear).performClick();
        // Clear unchecks the current view, and the following open shows the answers are gone from
        // storage too.
        assertFalse(variant(questionnaire(activity), 3, 1).isChecked());
        assertFalse(variant(questionnaire(open(5)), 3, 1).isChecked());
    }

    @Test
    public void aQuestionnaireWithoutANameOrWithoutItsFileOpensEmptyAndItsButtonsDoNothing() {
        MainActivity activity = open(5);
        // a JSON asset with no name, then a file that is not there
        for (int asset : new int[]{R.string.tests_result_descriptions, R.string.app_name}) {
            NavigationDrawerFragment.showFragment(activity, FullTest.newInstance(asset), false);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, questionnaire(activity).getAdapter().getCount());
            activity.getSupportFragmentManager().findFragmentByTag("FullTest").getView()
                    .findViewById(R.id.test_clear).performClick();
            // With no questions, Clear and processing must return without showing anything or
            // throwing.
            process(activity);
        }
    }

    @Test
    public void keirseyTestUnansweredFallsToTheSecondPoleOfEveryScale() {
        MainActivity activity = open(6);
        // The Keirsey test has nine rows.
        assertEquals(9, questionnaire(activity).getAdapter().getCount());

        // With nothing answered, every scale is zero and each falls to its second pole, which
        // gives INFP.
        process(activity);

        assertEquals("INFP", description(activity)[0]);
    }
}
