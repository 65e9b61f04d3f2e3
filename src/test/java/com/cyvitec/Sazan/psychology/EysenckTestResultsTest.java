package com.cyvitec.Sazan.psychology;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.cyvitec.Sazan.Host;
import com.cyvitec.Sazan.MainActivity;
import com.cyvitec.Sazan.R;
import com.cyvitec.Sazan.db_provider.RWContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EysenckTestResultsTest {
    /**
     * A fixed time in milliseconds, so the stored and shown timestamps are known.
     */
    private static final long T0 = 1700000000000L;
    private static final long MINUTES = 60 * 1000;
    private final Application application = RuntimeEnvironment.getApplication();

    /** Stores an MBTI result of the type as the four scale rows the test makes. */
    private void store(long timestamp, String type, int mask, String comment) {
        // One result is four rows, one per MBTI scale. Each row points to a scale row inserted
        // just for it, with types 5 to 8.
        for (int i = 0; i < 4; i++) {
            ContentValues scale = new ContentValues();
            scale.put("name", "MBTI_" + new String[]{"EXTRAVERSIN", "SENSING", "THINKING", "JADGING"}[i]);
            scale.put("type", 5 + i);
            String id = application.getContentResolver().insert(RWContentProvider.makeUri("scales"), scale)
                    .getLastPathSegment();
            ContentValues row = new ContentValues();
            // A letter equal to ESTJ's at that position weighs +0.5, the other pole −0.5, so ENTP
            // gives 0.5, −0.5, 0.5, −0.5.
            row.put("weight", type.charAt(i) == "ESTJ".charAt(i) ? 0.5 : -0.5);
            row.put("fk_scale_id", id);
            row.put("timestamp", timestamp);
            // Mask 1 keeps a result out of the results list but not out of the manage view.
            row.put("mask", mask);
            row.put("comment", comment);
            application.getContentResolver().insert(RWContentProvider.makeUri("eysenck_test_results"), row);
        }
    }

    /** The stored rows as "timestamp mask comment". */
    private List<String> stored() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = application.getContentResolver().query(RWContentProvider.makeUri("eysenck_test_results"),
                new String[]{"timestamp", "mask", "comment"}, null, null, null)) {
            while (c.moveToNext())
                rows.add(c.getLong(0) + " " + c.getInt(1) + " " + c.getString(2));
        }
        return rows;
    }

    private MainActivity open(int child) {
        // Group 1 is the psychology group. Here child 2 opens the results list and child 3 the
        // manage view.
        return Host.open(1, child);
    }

    private static View root(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("EysenckTestResults").getView();
    }

    private static View row(View root, int position) {
        ListView list = (ListView) root.findViewById(R.id.eysenk_results);
        // A fresh view from the adapter reflects the current data rather than a recycled row.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void resultsListShowsTheUnmaskedResultsAndATapShowsTheDescription() {
        store(T0, "ENTP", 0, "first");
        store(T0 + 2 * MINUTES, "ISFJ", 1, "");
        store(T0 + 4 * MINUTES, "ESTJ", 0, "");
        MainActivity activity = open(2);
        View root = root(activity);
        // Three results stored and one masked leaves two rows.
        assertEquals(2, ((ListView) root.findViewById(R.id.eysenk_results)).getAdapter().getCount());

        // Rows run oldest first with the masked one skipped, so row 0 is ENTP and row 1 is ESTJ.
        View first = row(root, 0);
        assertTrue(text(first, R.id.eysenk_test_result), text(first, R.id.eysenk_test_result).startsWith("ENTP"));
        // The comment follows the result after a newline.
        assertTrue(text(first, R.id.eysenk_test_result).endsWith("\nfirst"));
        assertEquals(EysenckTestResults.dateFormat.format(new Date(T0)), text(first, R.id.eysenk_test_result_date));
        assertNotNull(((ImageView) first.findViewById(R.id.color)).getDrawable());

        row(root, 1).performClick();
        // Runs the fragment transaction started by the click before the description is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View description = activity.getSupportFragmentManager().findFragmentByTag("ResultDescription").getView();
        assertEquals("ESTJ", text(description, R.id.title));
    }

    @Test
    public void manageDeletesTwoCheckedResultsAtOnceMasksAndCommentsOne() {
        store(T0, "ENTP", 0, "");
        store(T0 + 2 * MINUTES, "ISFJ", 0, "");
        store(T0 + 4 * MINUTES, "ESTJ", 0, "");
        View root = root(open(3));

        row(root, 0).findViewById(R.id.eysenk_result_checkBox).performClick();
        root.findViewById(R.id.eysenk_test_mask_result).performClick();
        // A masked result stays in the manage list, drawn grey.
        assertEquals(Color.GRAY, ((TextView) row(root, 0).findViewById(R.id.eysenk_test_result)).getCurrentTextColor());

        row(root, 1).findViewById(R.id.eysenk_result_checkBox).performClick();
        row(root, 2).findViewById(R.id.eysenk_result_checkBox).performClick();
        // Deleting two checked rows at once removes all four scale rows of each result.
        root.findViewById(R.id.eysenk_test_delte_results).performClick();
        assertEquals(1, ((ListView) root.findViewById(R.id.eysenk_results)).getAdapter().getCount());
        // Only ENTP's four rows are left, all masked. An empty comment shows as the trailing
        // space.
        assertEquals(List.of(T0 + " 1 ", T0 + " 1 ", T0 + " 1 ", T0 + " 1 "), stored());

        row(root, 0).findViewById(R.id.comment).performClick();
        EditText comment = (EditText) root.findViewById(R.id.comment);
        assertEquals(View.VISIBLE, comment.getVisibility());
        comment.setText("calm");
        // Done commits the comment to every row of the result.
        comment.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(List.of(T0 + " 1 calm", T0 + " 1 calm", T0 + " 1 calm", T0 + " 1 calm"), stored());

        // Unmasked again, the one result left shows in the results list with its comment.
        row(root, 0).findViewById(R.id.eysenk_result_checkBox).performClick();
        root.findViewById(R.id.eysenk_test_mask_result).performClick();
        // Reopening the results list shows the unmask was stored, not only drawn.
        View left = row(root(open(2)), 0);
        assertTrue(text(left, R.id.eysenk_test_result).startsWith("ENTP"));
        assertTrue(text(left, R.id.eysenk_test_result).endsWith("\ncalm"));
    }
}
