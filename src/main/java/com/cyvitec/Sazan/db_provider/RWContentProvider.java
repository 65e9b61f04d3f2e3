/*
 * Serves the app's local SQLite database to ContentResolver callers. Every Uri carries a "type"
 * query parameter: "sql_query" addresses a table, and "sql_view" with a "name" parameter creates
 * or drops a database view that is also recorded in the shared schema. Queries are delegated to a
 * new QueryBase for each call, and updates go straight to the table named by the last path
 * segment. Writes notify the content resolver so that observers can refresh.
 */
package com.cyvitec.Sazan.db_provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import java.util.Set;

/**
 *   Content provider for local database
 *
 *   insert/delete/update - operation (selection/updating/insertion) with DB Data according to customized query string
 *      for values/selectionArgs we should use ContentValues with fields indexes
 *      for insert, delete, update request to local database - use ContentResolver
 *      as Uri we should use string such as: "content://AUTHORITY/table?type=sql_query"
 *      or "content://AUTHORITY/schema.name?type=sql_view&name=viewName" for views
 */

public class RWContentProvider extends ContentProvider implements SazanDBDataName {
    private static final String TAG = "RWContentProvider";
    public static final String AUTHORITY = "com.cyvitec.Sazan.rw_db_provider";
    public static final String BASE_NAME = "content://" + AUTHORITY + "/";
    /**
     * ContentValues key whose value is the WHERE text of a view being created; every other key is
     * taken as a column name.
     */
    public static final String SELECT = "select";
    SazanDBHelper m_db = null;
    Context m_context = null;

    /**
     * Make the SqlQuery
     * representation Uri of a string
     * formatted request to local database.
     *
     *   format
     *   "content://AUTHORITY/table?type=sql_query"
     *
     */
    public static Uri makeUri(String path) {
        return Uri.parse( RWContentProvider.BASE_NAME + path + "?type=sql_query");
    }

    /**
     * Make the SqlView
     * representation Uri of a string
     * formatted request to local database.
     *
     *   format
     *   "content://AUTHORITY/schema.name?type=sql_view&name=viewName"
     *
     */
    public static Uri makeViewUri(String path,String viewName) {
        // Example: makeViewUri("schema.name", "v1") gives
        // ...rw_db_provider/schema.name?type=sql_view&name=v1.
        return Uri.parse( RWContentProvider.BASE_NAME + path + "?type=sql_view&name="+viewName);
    }

    @Override
    public boolean onCreate() {
        Log.d(TAG,"create Provider");
        m_context = getContext();
        // The helper is created here but opened only when a database handle is first requested.
        m_db = new SazanDBHelper(m_context);

        Log.d(TAG, "create Provider returns TRUE");
        return true;
    }


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // 16<<12 is 65536; this value is returned when the type parameter is missing or the view
        // branch throws.
        int result=16<<12;
        String _Type =  uri.getQueryParameter("type");
        Log.d(TAG,"delete for uri: "+ uri + " where type is: " + _Type);

        try {
            // A missing type parameter makes _Type null, so the equals call throws
            // NullPointerException, which the catch below turns into the initial result.
            if(_Type.equals("sql_view")&&uri.getQueryParameter("name")!=null){

                String ViewName = uri.getQueryParameter("name");
                deleteView(ViewName);
                // 2<<14 is 32768, returned after a view is dropped instead of a row count.
                result =  2<<14;

                return result;
            }
        } catch (UnsupportedOperationException  | NullPointerException e) {
            return result;
        }

        if (_Type.equals("sql_query")) {


            String table = uri.getLastPathSegment();
            Log.d(TAG,"delete" +table+" selection: " +selection);
            // Foreign keys are switched on only for this delete, so that the schema's foreign-key
            // rules apply to the removed rows, and are switched off again afterwards.
            m_db.getWritableDatabase().execSQL("PRAGMA foreign_keys = ON;");
            result = m_db.getWritableDatabase().delete(table, selection, selectionArgs);
            m_db.getWritableDatabase().execSQL("PRAGMA foreign_keys = OFF;");
            getContext().getContentResolver().notifyChange(uri, null);

        }else{
            // Any other type value returns (2<<16)-2, which is 131070, without touching the
            // database.
            result = (2<<16) -2;
        }
        return result;
    }

    @Override
    public Uri insert( Uri uri,  ContentValues values) {
        Uri result = null;
        String _Type =  uri.getQueryParameter("type");
        Log.d(TAG,"insert for uri: "+ uri + " where type is: " + _Type);

        try {
            // View creation: a null type or null values ends in the NullPointerException handler,
            // and schema join errors reach the UnsupportedOperationException handler; both return
            // null.
            if(_Type.equals("sql_view")&&uri.getQueryParameter("name")!=null){

                String ViewName = uri.getQueryParameter("name");
                Log.d(TAG,"try create view: " + ViewName);
                String[] projection;
                String selection = values.getAsString(SELECT);
                values.remove(SELECT);
                Set<String> KeySet = values.keySet();
                // Example: values {select:"a>1", colA:x, colB:y} gives selection "a>1" and
                // projection [colA, colB]; column order follows the key set's iteration order, and
                // the values themselves are ignored.
                projection = new String[KeySet.size()];
                int count = 0;
                for (String k:KeySet
                     ) {
                    projection[count++] = k;
                }
                insertView(ViewName,projection,selection);
                return makeUri(ViewName +"/added");
            }
        } catch (UnsupportedOperationException  e) {
            Log.e(TAG,"Fall insert VIEW with UnsupportedOperationException");
            return result;
        } catch (NullPointerException e) {
            Log.e(TAG,"Fall insert VIEW with NullPointerException");
            return result;
        }
        if (_Type.equals("sql_query")) {




        Log.d(TAG, "insert " + uri.toString() + " values: " + values.toString());
        String table = uri.getLastPathSegment();
        Log.d(TAG, "insert into" + table + " values: " + values.toString());
        long _Id = 0;
        try {
            // If a plain insert throws SQLException, for example on a constraint conflict, the row
            // is written with replace instead.
            _Id = m_db.getWritableDatabase().insertOrThrow(table, null, values);
        } catch (SQLException e) {
            _Id = m_db.getWritableDatabase().replace(table, null, values);
        }
        if (_Id < 0)
            Log.e(TAG, "Fall Insert into " + table + " Data: " + values);

        // The returned Uri is built from whatever id came back, including a negative one after a
        // failed replace.
        result = makeUri(table + "/" + _Id);
        getContext().getContentResolver().notifyChange(result, null);
         }
        return result;
    }

    /**
     * Queries the local database through {@link QueryBase}.
     *
     * @param uri
     * @param projection
     * @param selection
     * @param selectionArgs
     * @param sortOrder
     * @return Cursor
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.d(TAG, "query for " + uri.toString() + " size = " + uri.getPathSegments().size());


        // Each call builds its own QueryBase around the shared helper.
        QueryBase q = new QueryBase(getContext(),m_db);
        return q.query( uri,  projection,  selection,  selectionArgs,  sortOrder );
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        // The type parameter is not checked here; the last path segment is used as the table name.
        String table = uri.getLastPathSegment();
        Log.d(TAG, "update " + table + " values: " + values.toString());
        int count= m_db.getWritableDatabase().update(table, values, selection, selectionArgs);
        Log.d(TAG, "updated rows: "+count+ " from: " + table + " with values: "+ values);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // The same MIME type is reported for every Uri.
        return "application/json";
    }


    /**
     * Builds a SELECT over the joined collections, creates a view from it and registers the view
     * in the schema; schema errors become UnsupportedOperationException for insert to catch.
     */
    private void insertView(String viewName, String[] projection, String selection){

        SQLiteQueryBuilder _QB = new SQLiteQueryBuilder();
        try {
            _QB.setTables(SazanDBHelper.schema().from(projection));
        } catch (DBSchema.UnLinkedCollections unLinkedCollections) {
            unLinkedCollections.printStackTrace();
            Log.e(TAG, "couldn't join asked data: " + unLinkedCollections.getMessage());
            throw new UnsupportedOperationException(unLinkedCollections.getMessage());
        } catch (DBSchema.UnknownCollections unknownCollections) {
            unknownCollections.printStackTrace();
            throw new UnsupportedOperationException(unknownCollections.getMessage());
        }

        String query = _QB.buildQuery(
                projection,
                selection,
                null,
                null,
                null,
                null,
                null);
        Log.d(TAG, "CREATE VIEW " + viewName+" AS " +query+";");
        Cursor res=null;

            DBSchema.View veiw = new DBSchema.View(viewName,projection,query);
            // IF NOT EXISTS means an existing view of the same name is kept and its definition is
            // left unchanged.
            res = m_db.getWritableDatabase().rawQuery("CREATE VIEW IF NOT EXISTS " + viewName+" AS " +query+";",null);
        if (res!=null){
            // rawQuery only prepares the statement; moving the cursor makes it execute, and
            // closing it releases it.
            res.moveToFirst();
            res.close();
        }
        // The view is registered only after the CREATE statement has run without throwing.
        SazanDBHelper.schema().regView(veiw);

    }
    private void deleteView(String viewName){

        Log.d(TAG, "DROP VIEW " + viewName);
        Cursor res=null;

            // The view is removed from the schema record before it is dropped from the database.
            SazanDBHelper.schema().dropView(viewName);
            res = m_db.getWritableDatabase().rawQuery("DROP VIEW IF EXISTS " + viewName+";",null);
        if (res!=null){
            res.moveToFirst();
            res.close();
        }

    }
}
