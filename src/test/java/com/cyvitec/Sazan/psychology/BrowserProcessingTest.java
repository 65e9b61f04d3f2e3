package com.cyvitec.Sazan.psychology;

import static com.cyvitec.Sazan.psychology.BrowsingRuns.FIRST;
import static com.cyvitec.Sazan.psychology.BrowsingRuns.LAST;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.cyvitec.Sazan.db_provider.RWContentProvider;
import com.cyvitec.Sazan.history.BrowserHistoryProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class BrowserProcessingTest {
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        BrowsingRuns.registerHistory();
    }

    private List<String> rows(String table, String column, String order) {
        List<String> res = new ArrayList<>();
        try (Cursor c = mContext.getContentResolver().query(RWContentProvider.makeUri(table),
                new String[]{column}, null, null, order)) {
            while (c.moveToNext()) {
                res.add(c.getString(0));
            }
        }
        return res;
    }

    private void visit(String title, long seconds) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("date", seconds * 1000);
        mContext.getContentResolver().insert(Uri.parse("content://" + BrowserHistoryProvider.AUTHORITY + "/bookmarks"), values);
    }

    @Test
    public void visitsAreStoredWithTheirPagesAndCategories() throws Exception {
        assertEquals(-1, BrowserProcessing.firstProcessedDataTimestamp(mContext));
        assertEquals(-1, BrowserProcessing.lastProcessedDataTimestamp(mContext));

        BrowsingRuns.process(BrowsingRuns.startIntent());

        assertEquals(Arrays.asList("Sport news: the cup final", "Music charts of the week", "Sport results"),
                rows("browser_data", "title", "_id"));
        assertEquals(Arrays.asList("" + FIRST, "1740852000", "1740906000", "" + LAST),
                rows("browser_time", "access_timestamp", "_id"));
        assertEquals(Arrays.asList("sport", "music"), rows("categories", "name", "_id"));
        assertEquals(Arrays.asList("sport", "music"), rows("categories_en", "name", "_id"));
        assertEquals(FIRST, BrowserProcessing.firstProcessedDataTimestamp(mContext));
        assertEquals(LAST, BrowserProcessing.lastProcessedDataTimestamp(mContext));

        Map<Double, String> shares = new TreeMap<>();
        shares.put(0.25, "music");
        shares.put(0.75, "sport");
        assertEquals(shares, UserInterests.getCategories(mContext, FIRST * 1000, LAST * 1000));
    }

    @Test
    public void aLaterRunAddsOnlyTheNewVisits() throws Exception {
        BrowsingRuns.process(BrowsingRuns.startIntent());
        BrowsingRuns.process(BrowsingRuns.startIntent());
        assertEquals(4, rows("browser_time", "_id", null).size());

        visit("Music and sport festival", LAST + 3600);
        visit("Weather", LAST + 7200);
        BrowsingRuns.process(BrowsingRuns.startIntent());

        assertEquals(6, rows("browser_time", "_id", null).size());
        assertEquals(5, rows("browser_data", "_id", null).size());
        assertEquals(LAST + 7200, BrowserProcessing.lastProcessedDataTimestamp(mContext));
        // one page in two categories shares its weight; a page in none has no interest
        List<Double> weights = new ArrayList<>();
        try (Cursor c = mContext.getContentResolver().query(RWContentProvider.makeUri("web_user_intersts"),
                new String[]{"weight"}, null, null, "_id")) {
            while (c.moveToNext()) {
                weights.add(c.getDouble(0));
            }
        }
        assertEquals(Arrays.asList(1.0, 1.0, 1.0, 0.5, 0.5), weights);
    }
}
