/*
 * Executes read, insert and update operations for the content provider against an
 * SQLiteOpenHelper. Query chooses its strategy from the Uri's path: a join over schema
 * collections, a raw SQL statement, or a plain single-table query. Insert and update use the last
 * path segment as the table name and notify the content resolver after writing.
 */
package com.cyvitec.Sazan.db_provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

public class QueryBase{

    public static final String TAG = "QueryBase";
    /**
     * Helper supplying both readable and writable database handles for every operation.
     */
    public SQLiteOpenHelper m_db = null;
    Context m_context = null;

    public QueryBase(Context context, SQLiteOpenHelper mDb) {
        m_context = context;
        m_db = mDb;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.d(TAG, "query for " + uri.toString() + " size = " + uri.getPathSegments().size());

        Cursor _Result = null;
        if (uri.getLastPathSegment().equals("COLLECTION")) {
            SQLiteQueryBuilder _QB = new SQLiteQueryBuilder();
            try {
                // The schema builds the joined table expression for the requested columns; if they
                // cannot be joined or are unknown, null is returned.
                _QB.setTables(SazanDBHelper.schema().from(projection));
            } catch (DBSchema.UnLinkedCollections unLinkedCollections) {
                unLinkedCollections.printStackTrace();
                Log.e(TAG, "couldn't join asked data: " + unLinkedCollections.getMessage());
                return null;
            } catch (DBSchema.UnknownCollections unknownCollections) {
                unknownCollections.printStackTrace();
                return null;
            }

            Log.d(TAG, "queri: " + _QB.buildQuery(projection, selection, selectionArgs, null, null, sortOrder, null));

            _Result = _QB.query(m_db.getReadableDatabase(), projection, selection,
                    selectionArgs, null, null, sortOrder);

        } else
        if (uri.getLastPathSegment().equals("Dashboard_API")) {

            // In this branch the selection argument holds a complete SQL statement, and
            // selectionArgs is ignored.
            _Result = m_db.getReadableDatabase().rawQuery(selection, null);

        } else
        if (uri.getPathSegments().size() == 1) {
            Log.d(TAG, "asc a table rows");
            _Result = m_db.getReadableDatabase().query(uri.getLastPathSegment(),
                    projection, selection,
                    selectionArgs, null, null, sortOrder);
        } else if (uri.getPathSegments().size() > 2) {
            // Three or more segments are rejected here, and exactly two segments reach the branch
            // that is not implemented.
            throw new UnsupportedOperationException("incorrect uri");
        } else {
            throw new UnsupportedOperationException("Not yet implemented");
        }
        return _Result;
    }

    public Uri insert(Uri uri, ContentValues values) {
        Log.d(TAG, "insert " + uri.toString() +" values: " + values.toString());
        String table = uri.getLastPathSegment();
        Log.d(TAG, "insert into" +table+" values: " +values.toString());
        // A negative id from insert means the row was not stored, and null is returned without any
        // notification.
        long _Id = m_db.getWritableDatabase().insert(table, null, values);
        if (_Id < 0) {
            Log.e(TAG, "Fall Insert into " + table + " Data: " + values);
            return null;
        }

        Uri result = RWContentProvider.makeUri(table+"/"+_Id);
        m_context.getContentResolver().notifyChange(result, null);

        return result;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        String table = uri.getLastPathSegment();
        Log.d(TAG, "update " + table + " values: " + values.toString());
        int count= m_db.getWritableDatabase().update(table, values, selection, selectionArgs);
        Log.d(TAG, "updated rows: "+count+ " from: " + table + " with values: "+ values);
        // Observers are notified even when no row matched.
        m_context.getContentResolver().notifyChange(uri, null);
        return count;
    }
}
