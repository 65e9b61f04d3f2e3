package com.cyvitec.Sazan.db_provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class RWContentProviderTest
{
    private ContentResolver mResolver;

    @Before
    public void setUp()
    {
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private static ContentValues values(Object... pairs)
    {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2)
            v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return v;
    }

    private long insert(String table, Object... pairs)
    {
        Uri added = mResolver.insert(RWContentProvider.makeUri(table), values(pairs));
        assertEquals(table, added.getPathSegments().get(0));
        return Long.parseLong(added.getLastPathSegment());
    }

    private List<String> column(Uri uri, String[] projection, String selection, int index)
    {
        List<String> result = new ArrayList<>();
        try (Cursor c = mResolver.query(uri, projection, selection, null, null))
        {
            while (c.moveToNext())
                result.add(c.getString(index));
        }
        return result;
    }

    private List<String> rows(String sql)
    {
        return column(RWContentProvider.makeUri("Dashboard_API"), null, sql, 0);
    }

    /**
     * Every table of the schema with its version-21 columns, and its indexes.
     */
    private void assertVersion21Tables()
    {
        Set<String> expected = new HashSet<>();
        for (SazanDBDataName.DataName name : SazanDBDataName.DataName.values())
            expected.add(name.name());
        assertEquals(expected, new HashSet<>(rows("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT IN ('android_metadata', 'sqlite_sequence')")));
        Set<String> indexes = new HashSet<>();
        for (DBSchema.Table table : SazanDBHelper.schema().tables())
        {
            assertEquals(table.name(), Arrays.asList(table.columns()),
                    column(RWContentProvider.makeUri("Dashboard_API"), null, "PRAGMA table_info(" + table.name() + ")", 1));
            indexes.addAll(table.indexes());
        }
        assertEquals(indexes, new HashSet<>(rows("SELECT name FROM sqlite_master WHERE type = 'index'"
                + " AND name NOT LIKE 'sqlite_%'")));
        assertEquals(Arrays.asList("21"), rows("PRAGMA user_version"));
    }

    @Test
    public void insertQueryUpdateDelete()
    {
        assertVersion21Tables();
        long id = insert("scales", "name", "Lie", "type", 3);
        Uri scales = RWContentProvider.makeUri("scales");
        String[] projection = {"name", "type"};
        assertEquals(Arrays.asList("3"), column(scales, projection, "_id = " + id, 1));

        assertEquals(1, mResolver.update(scales, values("type", 1), "name == ?", new String[]{"Lie"}));
        assertEquals(Arrays.asList("1"), column(scales, projection, "_id = " + id, 1));

        assertEquals(1, mResolver.delete(scales, "_id = ?", new String[]{String.valueOf(id)}));
        assertTrue(column(scales, projection, null, 0).isEmpty());
    }

    @Test
    public void collectionJoinsTablesOnThePath()
    {
        long sport = insert("categories", "name", "спорт");
        insert("categories_en", "name", "sport", "fk_category_id", sport);
        long[] times = {100, 200, 900};
        for (long time : times)
        {
            long page = insert("browser_data", "title", "page " + time);
            insert("browser_time", "access_timestamp", time, "fk_browser_data_id", page);
            insert("web_user_intersts", "weight", 1.5, "fk_category_id", sport, "fk_browser_data_id", page);
        }
        // The projection names neither categories nor browser_data; the selection takes the form
        // the interests chart uses.
        try (Cursor c = mResolver.query(RWContentProvider.makeUri("COLLECTION"),
                new String[]{"categories_en.name", "SUM(web_user_intersts.weight) AS c", "browser_time.access_timestamp"},
                "browser_time.access_timestamp BETWEEN 50 AND 500) GROUP BY (categories.name", null, "c DESC"))
        {
            assertTrue(c.moveToFirst());
            assertEquals("sport", c.getString(0));
            assertEquals(3.0, c.getDouble(1), 0);
            assertFalse(c.moveToNext());
        }
    }

    @Test
    public void viewIsCreatedReadAndDropped()
    {
        long lie = insert("scales", "name", "Lie", "type", 3);
        insert("eysenck_test_results", "weight", 0.25, "fk_scale_id", lie, "timestamp", 7, "mask", 0);
        insert("eysenck_test_results", "weight", 0.75, "fk_scale_id", lie, "timestamp", 8, "mask", 1);
        Uri view = RWContentProvider.makeViewUri("COLLECTION", "unmasked");

        Uri added = mResolver.insert(view, values("scales.name", "", "eysenck_test_results.weight", "",
                RWContentProvider.SELECT, "eysenck_test_results.mask == 0"));
        assertEquals(Arrays.asList("unmasked", "added"), added.getPathSegments());
        assertEquals(Arrays.asList("0.25"),
                column(RWContentProvider.makeUri("unmasked"), new String[]{"name", "weight"}, "name = 'Lie'", 1));

        assertEquals(2 << 14, mResolver.delete(view, null, null));
        assertTrue(rows("SELECT name FROM sqlite_master WHERE type = 'view'").isEmpty());
    }

    /**
     * Writes an old-version database file under the helper's name, as an earlier install left it.
     */
    private void oldDatabase(int version, String... statements)
    {
        File file = RuntimeEnvironment.getApplication().getDatabasePath(SazanDBHelper.DATABASE_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String statement : statements)
            db.execSQL(statement);
        db.setVersion(version);
        db.close();
    }

    private static final String OLD_INTERESTS = "CREATE TABLE web_user_intersts (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
            + " counter INTEGER DEFAULT 0, fk_category_id, fk_browser_data_id)";

    @Test
    public void upgradeFrom20()
    {
        List<String> statements = new ArrayList<>();
        for (DBSchema.Table table : SazanDBHelper.schema().tables())
            if (!table.name().equals("web_user_intersts"))
                statements.add(table.creator());
        statements.add(OLD_INTERESTS);
        statements.add("INSERT INTO scales (name, type) VALUES ('Lie', 3)");
        oldDatabase(20, statements.toArray(new String[0]));

        assertVersion21Tables();
        assertEquals(Arrays.asList("Lie"), column(RWContentProvider.makeUri("scales"), new String[]{"name"}, null, 0));
    }

    @Test
    public void upgradeFrom13()
    {
        List<String> statements = new ArrayList<>();
        List<String> kept = Arrays.asList("browsers", "providers", "paths", "categories", "categories_en",
                "browser_data", "browser_time", "eysenck_questionnaire", "eysenck_test_results");
        for (DBSchema.Table table : SazanDBHelper.schema().tables())
            if (kept.contains(table.name()))
                statements.add(table.creator());
        statements.addAll(Arrays.asList(OLD_INTERESTS,
                "CREATE TABLE columns (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT)",
                "CREATE TABLE paths2provider (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, fk_path_id, fk_provider_id)",
                "CREATE TABLE columns2data (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, fk_column_id, data TEXT)",
                "CREATE TABLE scales (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT)",
                "CREATE TABLE query_to_scale (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, fk_browser_data_id, fk_scale_id)",
                "INSERT INTO categories (name) VALUES ('sport')"));
        oldDatabase(13, statements.toArray(new String[0]));

        assertVersion21Tables();
        assertEquals(Arrays.asList("sport"), column(RWContentProvider.makeUri("categories"), new String[]{"name"}, null, 0));
    }

    /**
     * Below 13 every table is dropped and the schema rebuilt; the later steps create tables that
     * then exist already.
     */
    @Test
    public void upgradeFromBelow13()
    {
        oldDatabase(12, "CREATE TABLE browsers (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)",
                "CREATE TABLE history (url TEXT)",
                "INSERT INTO browsers (name) VALUES ('old')");

        assertVersion21Tables();
        assertTrue(column(RWContentProvider.makeUri("browsers"), new String[]{"name"}, null, 0).isEmpty());
    }

    @Test
    public void collectionOfUnknownOrUnlinkedTables()
    {
        assertThrows(DBSchema.UnknownCollections.class,
                () -> SazanDBHelper.schema().from(new String[]{"count(nosuch.name)"}));
        assertThrows(DBSchema.UnLinkedCollections.class,
                () -> SazanDBHelper.schema().from(new String[]{"plugins.name", "scales.name"}));
        // The provider logs the failed join and gives no cursor.
        assertNull(mResolver.query(RWContentProvider.makeUri("COLLECTION"),
                new String[]{"plugins.name", "scales.name"}, null, null, null));
    }

    @Test
    public void assetsFolderIsListed()
    {
        assertTrue(Arrays.asList(FileCopier.getListOfFoldersInAssetsFolder(RuntimeEnvironment.getApplication(), ""))
                .contains("mbti_main.json"));
    }
}
