package com.cyvitec.Sazan.psychology;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.cyvitec.Sazan.db_provider.RWContentProvider;
import com.cyvitec.Sazan.db_provider.SazanDBDataName;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads, off the main thread, the visits that the browsers' history providers hold and that are not
 * processed yet, and stores them with the categories of their pages. The browsers, providers, paths,
 * columns and paths2provider tables say where the history is; usage_data says which column gives
 * the page title ("title") and which the visit time in milliseconds ("access_timestamp").
 */
public class BrowserProcessing extends Service implements SazanDBDataName {
    private static final String TAG = "BrowserProcessing";

    public static final String ACTION = "ACTION";
    public static final String START_ACTION = "START_ACTION";

    /**
     * The browser read when the tables name none: the platform browser's history, its provider,
     * path, and the columns for each usage.
     */
    static final String DEFAULT_BROWSER = "Browser";
    static final String DEFAULT_PROVIDER = "content://browser";
    static final String DEFAULT_PATH = "bookmarks";
    static final String[][] DEFAULT_COLUMNS = {{"title", "title"}, {"access_timestamp", "date"}};

    Thread mProcessing = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while a run is going on is left to that run, so no visit is stored twice.
        if (intent != null && START_ACTION.equals(intent.getStringExtra(ACTION))
                && (mProcessing == null || !mProcessing.isAlive())) {
            mProcessing = new Thread(new Runnable() {
                @Override
                public void run() {
                    process();
                    stopSelf();
                }
            });
            mProcessing.start();
        }
        return START_NOT_STICKY;
    }

    /**
     * First processed visit in seconds, -1 when there is none.
     */
    public static long firstProcessedDataTimestamp(Context context) {
        return timestamp(context, "MIN(access_timestamp)");
    }

    /**
     * Last processed visit in seconds, -1 when there is none.
     */
    public static long lastProcessedDataTimestamp(Context context) {
        return timestamp(context, "MAX(access_timestamp)");
    }

    private static long timestamp(Context context, String aggregate) {
        long res = -1;
        Cursor c = context.getContentResolver().query(RWContentProvider.makeUri(browser_time.name()),
                new String[]{aggregate}, null, null, null);
        if (c != null) {
            if (c.moveToFirst() && !c.isNull(0)) {
                res = c.getLong(0);
            }
            c.close();
        }
        return res;
    }

    /**
     * One history to read: the browser, the provider's uri with its path and the columns by usage.
     */
    static class Source {
        long browser;
        Uri uri;
        Map<String, String> columns = new LinkedHashMap<>();
    }

    void process() {
        Log.d(TAG, "process");
        ContentResolver cr = getContentResolver();
        Cursor c = cr.query(RWContentProvider.makeUri(browsers.name()), new String[]{"_id"}, null, null, null);
        if (c != null) {
            if (c.getCount() == 0) {
                addDefaultBrowser();
            }
            c.close();
        }

        Map<String, Source> sources = new LinkedHashMap<>();
        c = cr.query(RWContentProvider.makeUri("COLLECTION"),
                new String[]{"browsers._id", "providers.name", "paths.name", "usage_data.name", "columns.name"},
                null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                String key = c.getLong(0) + " " + c.getString(1) + "/" + c.getString(2);
                Source source = sources.get(key);
                if (source == null) {
                    source = new Source();
                    source.browser = c.getLong(0);
                    source.uri = Uri.parse(c.getString(1) + "/" + c.getString(2));
                    sources.put(key, source);
                }
                source.columns.put(c.getString(3), c.getString(4));
            }
            c.close();
        }

        InterestsList interests = InterestsList.instance(getApplicationContext());
        try {
            // the category names are read once the category data is loaded
            interests.intializer.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        for (Source source : sources.values()) {
            processHistory(source, interests);
        }
        Log.d(TAG, "processed");
    }

    /**
     * Stores the visits newer than the browser's last processed one: the page (browser_data, once
     * per title), the visit (browser_time) and, for a new page, its categories.
     */
    void processHistory(Source source, InterestsList interests) {
        String titleColumn = source.columns.get("title");
        String timeColumn = source.columns.get("access_timestamp");
        if (titleColumn == null || timeColumn == null) {
            Log.e(TAG, "no title or time column for " + source.uri);
            return;
        }
        long last = -1;
        Cursor c = getContentResolver().query(RWContentProvider.makeUri("COLLECTION"),
                new String[]{"MAX(browser_time.access_timestamp)", "browser_data.fk_browser_id"},
                "browser_data.fk_browser_id = CAST(? AS INTEGER)", new String[]{Long.toString(source.browser)}, null);
        if (c != null) {
            if (c.moveToFirst() && !c.isNull(0)) {
                last = c.getLong(0);
            }
            c.close();
        }

        Cursor history = getContentResolver().query(source.uri, new String[]{titleColumn, timeColumn},
                timeColumn + " >= ?", new String[]{Long.toString((last + 1) * 1000)}, timeColumn);
        if (history == null) {
            Log.e(TAG, "no history at " + source.uri);
            return;
        }
        while (history.moveToNext()) {
            String title = history.isNull(0) ? "" : history.getString(0);
            long time = history.getLong(1) / 1000;

            long page = id(browser_data.name(), "title = ? AND fk_browser_id = CAST(? AS INTEGER)",
                    new String[]{title, Long.toString(source.browser)});
            if (page == -1) {
                ContentValues values = new ContentValues();
                values.put("title", title);
                values.put("fk_browser_id", source.browser);
                page = insert(browser_data.name(), values);
                addCategories(page, title, interests);
            }

            ContentValues values = new ContentValues();
            values.put("access_timestamp", time);
            values.put("fk_browser_data_id", page);
            insert(browser_time.name(), values);
        }
        history.close();
    }

    /**
     * A page belongs to the categories whose name its title holds; each gets an equal part of the
     * page's weight 1.
     */
    void addCategories(long page, String title, InterestsList interests) {
        String lowerTitle = title.toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (String name : interests.getNodes()) {
            if (lowerTitle.contains(name.toLowerCase(Locale.ROOT))) {
                names.add(name);
            }
        }
        for (String name : names) {
            ContentValues values = new ContentValues();
            values.put("weight", 1.0 / names.size());
            values.put("fk_category_id", category(name));
            values.put("fk_browser_data_id", page);
            insert(web_user_intersts.name(), values);
        }
    }

    /**
     * The category's id, stored with its English name when it is new.
     */
    long category(String name) {
        long id = id(categories.name(), "name = ?", new String[]{name});
        if (id == -1) {
            ContentValues values = new ContentValues();
            values.put("name", name);
            id = insert(categories.name(), values);
            values.put("fk_category_id", id);
            insert(categories_en.name(), values);
        }
        return id;
    }

    /**
     * The _id of the table's first row that the selection picks, -1 when none.
     */
    long id(String table, String selection, String[] selectionArgs) {
        long id = -1;
        Cursor c = getContentResolver().query(RWContentProvider.makeUri(table), new String[]{"_id"},
                selection, selectionArgs, null);
        if (c != null) {
            if (c.moveToFirst()) {
                id = c.getLong(0);
            }
            c.close();
        }
        return id;
    }

    void addDefaultBrowser() {
        ContentValues values = new ContentValues();
        values.put("name", DEFAULT_BROWSER);
        long browser = insert(browsers.name(), values);

        values = new ContentValues();
        values.put("name", DEFAULT_PROVIDER);
        values.put("fk_browser_id", browser);
        long provider = insert(providers.name(), values);

        values = new ContentValues();
        values.put("name", DEFAULT_PATH);
        long path = insert(paths.name(), values);

        for (String[] usage : DEFAULT_COLUMNS) {
            values = new ContentValues();
            values.put("name", usage[1]);
            long column = insert(columns.name(), values);

            values = new ContentValues();
            values.put("fk_path_id", path);
            values.put("fk_provider_id", provider);
            values.put("fk_column_id", column);
            insert(paths2provider.name(), values);

            values = new ContentValues();
            values.put("name", usage[0]);
            values.put("fk_column_id", column);
            insert(usage_data.name(), values);
        }
    }

    long insert(String table, ContentValues values) {
        Uri uri = getContentResolver().insert(RWContentProvider.makeUri(table), values);
        return Long.parseLong(uri.getLastPathSegment());
    }
}
