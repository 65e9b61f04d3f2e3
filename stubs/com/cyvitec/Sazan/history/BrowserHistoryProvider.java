// Stand-in for a browser's history content provider on the device (the platform browser's
// content://browser/bookmarks: one row per visit with title, url and date in milliseconds), which
// BrowserProcessing reads. It holds a short history of its own for the runs and takes inserts.
// Register it under Robolectric: Robolectric.buildContentProvider(BrowserHistoryProvider.class).create(AUTHORITY).
package com.cyvitec.Sazan.history;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class BrowserHistoryProvider extends ContentProvider {
    public static final String AUTHORITY = "browser";
    static final String TABLE = "bookmarks";

    /** The history it starts with: three visits to sport pages and one to a music page, 2025-03-01 10:00 to 2025-03-02 20:00 UTC. */
    public static final Object[][] HISTORY = {
            {"Sport news: the cup final", "https://news.example.com/sport/cup-final", 1740823200000L},
            {"Music charts of the week", "https://radio.example.com/charts", 1740852000000L},
            {"Sport results", "https://news.example.com/sport/results", 1740906000000L},
            {"Sport results", "https://news.example.com/sport/results", 1740945600000L},
    };

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE " + TABLE
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT, date INTEGER)");
        for (Object[] visit : HISTORY) {
            ContentValues values = new ContentValues();
            values.put("title", (String) visit[0]);
            values.put("url", (String) visit[1]);
            values.put("date", (Long) visit[2]);
            mDb.insert(TABLE, null, values);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, Long.toString(mDb.insert(TABLE, null, values)));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
