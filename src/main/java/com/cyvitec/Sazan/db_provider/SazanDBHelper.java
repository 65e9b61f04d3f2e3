/*
 * Opens the app's SQLite database under a fixed file name and version, and declares its whole
 * schema as static DBSchema tables built from shared column fragments, foreign-key references and
 * index lists. On first install onCreate builds every table in m_schema and then its indexes. On
 * upgrade, onUpgrade hands the old version to a chain of Migration steps: each step holds the step
 * below it and calls it first while the old version is below its own start level, so the steps run
 * oldest first. The static helpers in Migration run each table's SQL one statement at a time,
 * logging an SQLException and going on with the next statement.
 */
package com.cyvitec.Sazan.db_provider;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.util.Log;

import java.util.Collection;
import java.util.Set;

public class SazanDBHelper extends SQLiteOpenHelper implements SazanDBDataName
{
    /**
     * Base of the upgrade chain. The static methods run schema SQL taken from DBSchema.Table
     * objects. The instance methods are building blocks for the numbered subclasses. The migration
     * body here is empty, so a plain Migration changes nothing.
     */
    static class Migration
    {

        /**
         * For each table, runs every statement returned by indexCreators(). A null array means the
         * table has no index statements, and it is skipped. Each statement has its own try, so one
         * failure is only logged and the remaining statements still run.
         */
        public static void createIndexes(SQLiteDatabase db, Collection<DBSchema.Table> tables)
        {
            final String createQuery = "create query: ";
            StringBuilder sb = new StringBuilder();
            String[] indexCreationQueries;
            for (DBSchema.Table table : tables)
            {
                sb.delete(0, sb.length());
                indexCreationQueries = table.indexCreators();
                if (indexCreationQueries != null)
                    for (String indexCreationQuery : indexCreationQueries)
                    {
                        Log.d(TAG, sb.append(createQuery).append(indexCreationQuery).toString());
                        try
                        {
                            db.execSQL(indexCreationQuery);
                        }
                        catch (SQLException e)
                        {
                            Log.d("LanguageDetection", e.getMessage());
                        }
                    }
            }
        }

        /**
         * Array form of the method above, with the same behaviour. The migrations use it when they
         * pass a literal array of tables.
         */
        public static void createIndexes(SQLiteDatabase db, DBSchema.Table[] tables)
        {
            final String createQuery = "create query: ";
            StringBuilder sb = new StringBuilder();
            String[] indexCreationQueries;
            for (DBSchema.Table table : tables)
            {
                sb.delete(0, sb.length());
                indexCreationQueries = table.indexCreators();
                if (indexCreationQueries != null)
                    for (String indexCreationQuery : indexCreationQueries)
                    {
                        Log.d(TAG, sb.append(createQuery).append(indexCreationQuery).toString());
                        try
                        {
                            db.execSQL(indexCreationQuery);
                        }
                        catch (SQLException e)
                        {
                            Log.d("LanguageDetection", e.getMessage());
                        }
                    }
            }
        }

        /**
         * Drops, by name, every index in each table's indexes() set. For an index named ix the
         * statement is "DROP INDEX IF EXISTS ix;", so an index that is not in the database is no
         * error. The builder is cleared before each name so the statements do not run together.
         */
        public static void dropIndexes(SQLiteDatabase db, Collection<DBSchema.Table> tables)
        {
            StringBuilder sb = new StringBuilder();
            Set<String> indexes;
            for (DBSchema.Table table : tables)
            {
                indexes = table.indexes();
                if (indexes != null)
                    for (String index : indexes)
                    {
                        sb.delete(0, sb.length());
                        sb.append("DROP INDEX IF EXISTS ").append(index).append(";");
                        try
                        {
                            db.execSQL(sb.toString());
                        }
                        catch (SQLException e)
                        {
                            Log.d("LanguageDetection", e.getMessage());
                        }
                    }
            }
        }

        /**
         * Runs each table's creator() statement and logs it, then calls createIndexes over the
         * same tables. Indexes are therefore made only after every table in the batch has been
         * attempted. A failing CREATE is logged and does not stop the loop.
         */
        public static void createTables(SQLiteDatabase db, Collection<DBSchema.Table> tables)
        {
            final String createQuery = "create query: ";
            StringBuilder sb = new StringBuilder();
            for (DBSchema.Table table : tables)
            {
                sb.delete(0, sb.length());
                String tableCreationQuery = table.creator();
                Log.d(TAG, sb.append(createQuery).append(tableCreationQuery).toString());
                try
                {
                    db.execSQL(tableCreationQuery);
                }
                catch (SQLException e)
                {
                    Log.d("LanguageDetection", e.getMessage());
                }
            }
            // Index creation comes after the loop so that each index targets a table this call has
            // just tried to create.
            createIndexes(db, tables);
        }

        /**
         * Array form of createTables, used by migrations that rebuild only a few named tables.
         */
        public static void createTables(SQLiteDatabase db, DBSchema.Table[] tables)
        {
            final String createQuery = "create query: ";
            StringBuilder sb = new StringBuilder();
            for (DBSchema.Table table : tables)
            {
                sb.delete(0, sb.length());
                String tableCreationQuery = table.creator();
                Log.d(TAG, sb.append(createQuery).append(tableCreationQuery).toString());
                try
                {
                    db.execSQL(tableCreationQuery);
                }
                catch (SQLException e)
                {
                    Log.d("LanguageDetection", e.getMessage());
                }
            }
            createIndexes(db, tables);
        }

        /**
         * Drops and re-creates each table, which loses its rows, and makes no indexes. The DROP is
         * outside the try, so an error there leaves the loop, while a failing CREATE is only
         * logged.
         */
        protected void recreate(SQLiteDatabase db, Collection<DBSchema.Table> tables)
        {
            String tableCreationQuery;
            for (DBSchema.Table table : tables)
            {
                db.execSQL("DROP TABLE IF EXISTS " + table.name() + ";");
                tableCreationQuery = table.creator();
                try
                {
                    db.execSQL(tableCreationQuery);
                }
                catch (SQLException e)
                {
                    Log.d("LanguageDetection", e.getMessage());
                }
            }
        }

        /**
         * Drops prefix + name for each entry, so the name "x" with prefix "old_" drops "old_x".
         * The migrations pass "" to drop by plain name. Nothing is caught here, so an SQLException
         * goes up through migration() to onUpgrade.
         */
        protected void dropTables(SQLiteDatabase db, String[] TableNames, String prefix)
        {
            for (String tablename : TableNames)
            {
                db.execSQL("DROP TABLE IF EXISTS " + prefix + tablename + ";");
            }
        }

        /**
         * Deletes every row but keeps the table, because the where clause is null. Errors are not
         * caught and reach the caller.
         */
        protected void clearTables(SQLiteDatabase db, String[] TableNames)
        {
            for (String tablename : TableNames)
            {
                db.delete(tablename, null, null);
            }
        }

        /**
         * Renames each table to prefix + name. If the ALTER fails, a table with one untyped column
         * is created under the prefixed name, so that name exists either way.
         */
        protected void renameTables(SQLiteDatabase db, String[] OldTableNames, String prefix)
        {
            String renameQuery;
            for (String oldTablename : OldTableNames)
            {
                renameQuery = "ALTER TABLE " + oldTablename + " RENAME TO " + prefix + oldTablename + ";";
                Log.d(TAG, "Rename query: " + renameQuery);
                try
                {
                    db.execSQL(renameQuery);
                }
                catch (SQLException e)
                {
                    db.execSQL("CREATE TABLE " + prefix + oldTablename + "(dummi);");
                }
            }
        }

        /**
         * Joins the column names with commas, with no comma after the last. For columns {a, b, c}
         * the loop appends "a," and "b,", stops at index length - 1, and then adds "c". It needs
         * at least one column.
         */
        protected String columns2string(DBSchema.Table table)
        {
            StringBuilder columnInsert = new StringBuilder();
            String[] columns = table.columns();
            for (int i = 0; i != columns.length - 1; i++)
            {
                columnInsert.append(columns[i]).append(",");
            }
            columnInsert.append(columns[columns.length - 1]);
            return columnInsert.toString();
        }

        /**
         * Returns only the head of an INSERT. For a table t with columns a and b it gives "INSERT
         * INTO t (a,b)", and the caller must append a VALUES list or a SELECT.
         */
        protected String makeInsert(DBSchema.Table table)
        {
            String columnInsert = "INSERT INTO " + table.name() + " (";
            columnInsert += this.columns2string(table) + ")";
            return columnInsert;
        }

        /**
         * Left empty on purpose in the base class. Each numbered step overrides it and receives
         * the database's old version as level.
         */
        public void migration(SQLiteDatabase db, int level)
        {

        }
    }

    /**
     * Top of the chain, held by the helper's migrator field and called by onUpgrade with
     * oldVersion. Its body rebuilds the web interests table and refreshes every index.
     */
    class Migration_20_21 extends Migration
    {
        /**
         * Creating this step creates each earlier step in turn, through the migrator fields, down
         * to Migration_13_14, which holds none.
         */
        Migration migrator = new Migration_19_20();

        @Override
        public void migration(SQLiteDatabase db, int level)
        {
            // Runs the earlier steps first when the database is older than 20. From version 18:
            // this step calls Migration_19_20 (18 < 19), which calls Migration_18_19. That step
            // does not go further (18 < 18 is false) and runs its body, then the 19_20 body runs,
            // then the statements below.
            if (level < 20)
                this.migrator.migration(db, level);
            db.execSQL("PRAGMA foreign_keys = ON;");
            // The table is removed here and built again from WEB_USER_INTERSTS_TABLE a few lines
            // down, so its old rows are lost.
            this.dropTables(db, new String[]{web_user_intersts.name()}, "");
            // Only the rows of query_to_scale are removed; the table itself stays.
            this.clearTables(db, new String[]{query_to_scale.name()});
            db.execSQL("PRAGMA foreign_keys = OFF;");
            // Every index named by the schema is dropped, so that the final createIndexes builds
            // all of them from the current definitions. createTables has already made the web
            // table's indexes, and any failure when they are made again is only logged.
            this.dropIndexes(db, m_schema.tables());
            this.createTables(db, new DBSchema.Table[]{WEB_USER_INTERSTS_TABLE});
            this.createIndexes(db, m_schema.tables());
        }
    }

    class Migration_19_20 extends Migration
    {
        /**
         * The step below this one, reached only for databases older than 19.
         */
        Migration migrator = new Migration_18_19();

        @Override
        public void migration(SQLiteDatabase db, int level)
        {
            // Older databases go through the 18-to-19 step and those below it before this body
            // runs.
            if (level < 19)
                this.migrator.migration(db, level);
            db.execSQL("PRAGMA foreign_keys = ON;");
            // query_to_scale is dropped and then re-created from QUERY_TO_SCALE_TABLE, together
            // with every schema index.
            this.dropTables(db, new String[]{query_to_scale.name()}, "");
            db.execSQL("PRAGMA foreign_keys = OF;");

            this.dropIndexes(db, m_schema.tables());
            this.createTables(db, new DBSchema.Table[]{QUERY_TO_SCALE_TABLE});
            this.createIndexes(db, m_schema.tables());
        }
    }

    class Migration_18_19 extends Migration
    {
        /**
         * The step below this one, reached only for databases older than 18.
         */
        Migration migrator = new Migration_17_18();

        @Override
        public void migration(SQLiteDatabase db, int level)
        {
            // Older databases first run the 17-to-18 step and any below it.
            if (level < 18)
                this.migrator.migration(db, level);
            db.execSQL("PRAGMA foreign_keys = ON;");
            // Both tables reference scales through fk_scale_id, so their rows are emptied before
            // scales is dropped and rebuilt. No row is left pointing at a scale that no longer
            // exists.
            this.clearTables(db,
                    new String[]{
                            query_to_scale.name(),
                            eysenck_test_results.name(),
                    });
            db.execSQL("PRAGMA foreign_keys = OF;");

            // Indexes go first. The scales table is then dropped and re-created with its own
            // indexes, and the last call restores the indexes of every schema table.
            this.dropIndexes(db, m_schema.tables());
            this.dropTables(db, new String[]{
                    scales.name(),
            }, "");
            this.createTables(db, new DBSchema.Table[]{
                    SCALES_TABLE,
            });
            this.createIndexes(db, m_schema.tables());
        }
    }

    /**
     * Adds the MBTI table. The creator says IF NOT EXISTS, so a table the rebuild below level 13
     * already made is kept.
     */
    class Migration_17_18 extends Migration
    {
        /**
         * The step below this one, reached only for databases older than 17.
         */
        Migration migrator = new Migration_16_17();

        @Override
        public void migration(SQLiteDatabase db, int level)
        {
            if (level < 17)
                this.migrator.migration(db, level);
            Log.d(TAG, "create table: " + MBTI_TEST_QUESTIONNAIRE_TABLE.name());
            // The creator runs outside any try, so an SQLException here leaves onUpgrade. The
            // table declares no indexes, so none are made.
            db.execSQL(MBTI_TEST_QUESTIONNAIRE_TABLE.creator());
        }
    }

    /**
     * Adds the plugins table, the same way as the step above.
     */
    class Migration_16_17 extends Migration
    {
        /**
         * The step below this one, reached only for databases older than 16.
         */
        Migration migrator = new Migration_15_16();

        @Override
        public void migration(SQLiteDatabase db, int level)
        {
            if (level < 16)
                this.migrator.migration(db, level);
            // Only the table is made here. Its name and url indexes come from the createIndexes
            // over all schema tables that Migration_18_19, Migration_19_20 and Migration_20_21 run
            // later in every upgrade that reaches this step.
            db.execSQL(PLUGINS_TABLE.creator());
        }
    }

    class Migration_15_16 extends Migration
    {
        /**
         * The step below this one, reached only for databases older than 15.
         */
        Migration migrator = new Migration_14_15();

        @Override
        public void migration(SQLiteDatabase db, int level)
        {
            if (level < 15)
                this.migrator.migration(db, level);
            // The log table is created without its timestamp index. The later steps' full index
            // rebuild adds it.
            db.execSQL(EYSENCK_QUESTIONNAIRE_LOG_TABLE.creator());
        }
    }

    class Migration_14_15 extends Migration
    {
        /**
         * The step below this one, reached only for databases older than 14.
         */
        Migration migrator = new Migration_13_14();

        @Override
        public void migration(SQLiteDatabase db, int level)
        {
            // This step has no changes of its own and only passes older databases down to the
            // 13-to-14 step.
            if (level < 14)
                this.migrator.migration(db, level);
        }
    }

    class Migration_13_14 extends Migration
    {
        /**
         * A table name written as a literal rather than taken from a schema table. It is used in
         * both the clear and the drop below.
         */
        public static final String COLUMNS2DATA = "columns2data";

        @Override
        public void migration(SQLiteDatabase db, int level)
        {
            // The chain reaches this step only for a level below 14. Level 13 gets an in-place
            // update, and any lower level takes the full wipe-and-rebuild branch.
            if (level == 13)
            {
                db.execSQL("PRAGMA foreign_keys = ON;");
                // Rows of these nine tables are emptied before three of them are dropped and
                // rebuilt.
                this.clearTables(db,
                        new String[]{
                                browsers.name(),
                                paths.name(),
                                columns.name(),
                                paths2provider.name(),
                                COLUMNS2DATA,
                                browser_data.name(),
                                browser_time.name(),
                                query_to_scale.name(),
                                web_user_intersts.name(),
                        });
                db.execSQL("PRAGMA foreign_keys = OF;");

                // All schema indexes are dropped here. Only the three rebuilt tables get theirs
                // back in this step, and the rest return through the full index rebuild in the
                // later steps.
                this.dropIndexes(db, m_schema.tables());
                this.dropTables(db, new String[]{
                        paths2provider.name(),
                        columns.name(),
                        COLUMNS2DATA,
                }, "");
                this.createTables(db, new DBSchema.Table[]{
                        PATHS2PROVIDER_TABLE,
                        COLUMNS_TABLE,
                        USAGE_DATA_TABLE
                });
            }
            else
            {
                // Older versions: drop every user table and rebuild the whole schema
                Cursor c = db.rawQuery("select 'drop table ' || name || ';' from sqlite_master\n" +
                        "    where type = 'table';", null);
                // Each row of the cursor is a ready statement such as "drop table t;", built by
                // the query from a table name in sqlite_master.
                if (c != null)
                {
                    c.moveToFirst();
                    String tablename;
                    do
                    {
                        tablename = c.getString(0);
                        // Skips the two tables that cannot be dropped this way. The row "drop
                        // table android_metadata;" contains "android_metadata;". sqlite_sequence
                        // is the table that SQLite keeps for AUTOINCREMENT columns such as _id.
                        if (!tablename.contains("android_metadata;") && !tablename.contains("sqlite_sequence"))
                        {
                            Log.d(TAG, "droped table: " + tablename);
                            db.execSQL(tablename);
                        }
                    } while (c.moveToNext());
                    // The cursor is closed after the last row is read.
                    c.close();
                }
                // After the wipe, every schema table and index is built from scratch, so all
                // earlier data is gone.
                this.createTables(db, m_schema.tables());
            }
        }
    }

    /**
     * SQLiteOpenHelper opens the database lazily. When it is first opened, onCreate runs for a new
     * file, or onUpgrade runs when the stored version is below DATABASE_VERSION. A null factory
     * selects the default cursor type.
     */
    public SazanDBHelper(final Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
        Log.d(TAG, "GraphineDBHelper constructor");
    }

    /**
     * Closes the cursor only when one was returned, so callers can pass a query result without a
     * null check of their own.
     */
    public static void CloseCursorIfNotNull(final Cursor cursor)
    {
        if (cursor != null)
            cursor.close();
    }


    /**
     * Type-and-constraint fragments passed as the second argument of DBSchema.Column.
     */
    private final static String BLOB_DEFAULTL = " BLOB DEFAULT NULL";
    private final static String REAL_DEFAULT = " REAL DEFAULT 0.0";
    private final static String REAL_NOTNULL = " REAL NOT NULL";
    private final static String TEXT_DEFAULT = "TEXT DEFAULT \"\"";
    private final static String TEXT_NOTEMPTY = "TEXT NOT NULL";
    /**
     * SQLite accepts an expression as a DEFAULT only inside parentheses. The local date and time
     * is filled in on each insert that leaves the column out.
     */
    private final static String TEXT_DEFAULT_NOW = "TEXT DEFAULT (DATETIME('now', 'localtime'))";
    private final static String INTEGER_DEFAULT = "INTEGER DEFAULT 0";
    private final static String INTEGER_NOTNULL = "INTEGER NOT NULL";
    /**
     * Color.RED is the int -65536, so this becomes "INTEGER DEFAULT -65536".
     */
    private final static String COLOR_DEFAULT = "INTEGER DEFAULT " + Color.RED;

    /**
     * Log tag for schema creation, renames and upgrade messages.
     */
    private static final String TAG = "DBHelper";

    /**
     * Public name of the database file, the same one passed to SQLiteOpenHelper.
     */
    public static final String DATABASE_NAME = "Sazan.db";

    /**
     * Version stored in the database file. The top of the migration chain, Migration_20_21, ends
     * at this number.
     */
    private static final int DATABASE_VERSION = 21;

    /**
     * Built while the helper is constructed, which creates all of the step objects in the chain at
     * once.
     */
    Migration migrator = new Migration_20_21();

    private final Context mContext;

    private static final String[][] languages = new String[][]{{"en", "UTF-16"}, {"ko", "UTF-16"}, {"other", "na"}};

    /**
     * Shared id column. AUTOINCREMENT makes SQLite keep the sqlite_sequence table that the full
     * wipe skips.
     */
    private static final DBSchema.Column C_id = new DBSchema.Column("_id", "INTEGER" + " PRIMARY KEY  AUTOINCREMENT  NOT NULL");
    private static final DBSchema.Column Ccounter = new DBSchema.Column("counter", INTEGER_DEFAULT);
    private static final DBSchema.Column Ccolor = new DBSchema.Column("color", COLOR_DEFAULT);
    private static final DBSchema.Column Canswer = new DBSchema.Column("answer", INTEGER_DEFAULT);
    private static final DBSchema.Column Cname = new DBSchema.Column("name", TEXT_NOTEMPTY);
    private static final DBSchema.Column Cmask = new DBSchema.Column("mask", INTEGER_DEFAULT);
    /**
     * Declared NOT NULL with no default, so each insert into a table with this column must supply
     * a value.
     */
    private static final DBSchema.Column Ctimestamp = new DBSchema.Column("timestamp", "INTEGER NOT NULL");
    private static final DBSchema.Column Caccess_timestamp = new DBSchema.Column("access_timestamp", "INTEGER NOT NULL");
    private static final DBSchema.Column Ccategory = new DBSchema.Column("category", TEXT_DEFAULT);
    private static final DBSchema.Column Cquestionnaire_result = new DBSchema.Column("questionnaire_result", TEXT_DEFAULT);
    private static final DBSchema.Column Ctitle = new DBSchema.Column("title", TEXT_DEFAULT);
    private static final DBSchema.Column Ccomment = new DBSchema.Column("comment", TEXT_DEFAULT);
    private static final DBSchema.Column Curl = new DBSchema.Column("url", TEXT_NOTEMPTY);
    private static final DBSchema.Column Ctype = new DBSchema.Column("type", INTEGER_DEFAULT);
    private static final DBSchema.Column Cweight = new DBSchema.Column("weight", REAL_DEFAULT);
    private static final DBSchema.Column Cis_bookmarks_access = new DBSchema.Column("is_bookmarks_access", INTEGER_DEFAULT);
    private static final DBSchema.Column Cis_search_access = new DBSchema.Column("is_search_access", INTEGER_DEFAULT);
    private static final DBSchema.Column Cis_hidden = new DBSchema.Column("is_hidden", INTEGER_DEFAULT);

    /**
     * Table arguments are the name, the columns, the references (null means none) and an index
     * list. Tables with a fifth argument pass a second index list over several columns.
     */
    private static final DBSchema.Table BROWSERS_TABLE = new DBSchema.Table(browsers.name(),
            new DBSchema.Column[]{C_id, Cname, Cis_hidden},
            null,
            new DBSchema.Index[]{
                    new DBSchema.Index(new String[]{Cname.name}),
            }
    );

    private static final DBSchema.Table PLUGINS_TABLE = new DBSchema.Table(plugins.name(),
            new DBSchema.Column[]{C_id, Cname, Ctype, Curl},
            null,
            new DBSchema.Index[]{
                    new DBSchema.Index(new String[]{Cname.name}),
                    new DBSchema.Index(new String[]{Curl.name}),
            }
    );

    /**
     * Foreign-key columns are given an empty type string. The Reference beside each one ties it to
     * another table's _id with the CASCADE action.
     */
    private static final DBSchema.Column Cfk_browser_id = new DBSchema.Column("fk_browser_id", "");
    /**
     * Each Reference names a table declared earlier in the class, because static fields are
     * initialized in text order.
     */
    private static final DBSchema.Reference Rfk_browser_id = new DBSchema.Reference("fk_browser_id", "_id", BROWSERS_TABLE, DBSchema.Reference.Action.CASCADE);
    private static final DBSchema.Table PATHS_TABLE = new DBSchema.Table(paths.name(),
            new DBSchema.Column[]{C_id, Cname},
            null,
            new DBSchema.Index[]{
                    new DBSchema.Index(new String[]{Cname.name}),
            });

    private static final DBSchema.Column Cfk_path_id = new DBSchema.Column("fk_path_id", "");
    private static final DBSchema.Reference Rfk_path_id = new DBSchema.Reference("fk_path_id", "_id", PATHS_TABLE, DBSchema.Reference.Action.CASCADE);

    private static final DBSchema.Table COLUMNS_TABLE = new DBSchema.Table(columns.name(),
            new DBSchema.Column[]{C_id, Cname},
            null,
            new DBSchema.Index[]{
                    new DBSchema.Index(new String[]{Cname.name}),
            }
    );

    private static final DBSchema.Column Cfk_column_id = new DBSchema.Column("fk_column_id", "");
    private static final DBSchema.Reference Rfk_column_id = new DBSchema.Reference("fk_column_id", "_id", COLUMNS_TABLE, DBSchema.Reference.Action.CASCADE);

    /**
     * Holds names tied to a row of COLUMNS_TABLE through fk_column_id.
     */
    private static final DBSchema.Table USAGE_DATA_TABLE = new DBSchema.Table(usage_data.name(),
            new DBSchema.Column[]{C_id, Cname, Cfk_column_id},
            new DBSchema.Reference[]{
                    Rfk_column_id
            },
            new DBSchema.Index[]{
                    new DBSchema.Index(new String[]{Cname.name}),
                    new DBSchema.Index(new String[]{Cfk_column_id.name})
            },
            new DBSchema.Index[]{
                    new DBSchema.Index(new String[]{Cname.name, Cfk_column_id.name}),
            });

    private static final DBSchema.Table PROVIDERS_TABLE= new DBSchema.Table(providers.name(),
            new DBSchema.Column[]{C_id, Cname, Cfk_browser_id},
            new DBSchema.Reference[]{Rfk_browser_id},
            new DBSchema.Index[]{
                    new DBSchema.Index(new String[]{Cname.name}),
            }
    );

    private static final DBSchema.Column Cfk_provider_id = new DBSchema.Column("fk_provider_id", "");
    private static final DBSchema.Reference Rfk_provider_id = new DBSchema.Reference("fk_provider_id", "_id", PROVIDERS_TABLE, DBSchema.Reference.Action.CASCADE);

    /**
     * Links one path, one provider and one column through three foreign keys. Each key has its own
     * index, and the second index list covers all three together.
     */
    private static final DBSchema.Table PATHS2PROVIDER_TABLE= new DBSchema.Table(paths2provider.name(),
            new DBSchema.Column[]{C_id, Cfk_path_id, Cfk_provider_id, Cfk_column_id},
            new DBSchema.Reference[]{
                    Rfk_provider_id,
                    Rfk_path_id,
                    Rfk_column_id
            },
            new DBSchema.Index[]{
                    new DBSchema.Index(new String[]{Cfk_path_id.name}),
                    new DBSchema.Index(new String[]{Cfk_provider_id.name}),
                    new DBSchema.Index(new String[]{Cfk_column_id.name}),
            },
            new DBSchema.Index[]{
                    new DBSchema.Index(new String[]{Cfk_path_id.name, Cfk_provider_id.name, Cfk_column_id.name}),
            }
    );

    private static final DBSchema.Table CATEGORIES_TABLE= new DBSchema.Table(categories.name(),
            new DBSchema.Column[]{C_id, Cname},
            null,
            new DBSchema.Index[]{
                    new DBSchema.Index(new String[]{Cname.name}),
            }
    );

    private static final DBSchema.Column Cfk_category_id = new DBSchema.Column("fk_category_id", "");
    private static final DBSchema.Reference Rfk_category_id = new DBSchema.Reference("fk_category_id", "_id", CATEGORIES_TABLE, DBSchema.Reference.Action.CASCADE);

    /**
     * Holds names tied to a row of CATEGORIES_TABLE through fk_category_id.
     */
    private static final DBSchema.Table CATEGORIES_EN_TABLE = new DBSchema.Table(categories_en.name(),
            new DBSchema.Column[]{C_id, Cname, Cfk_category_id},
            new DBSchema.Reference[]{
                    Rfk_category_id
            },
            new DBSchema.Index[]{
                    new DBSchema.Index(new String[]{Cname.name}),
                    new DBSchema.Index(new String[]{Cfk_category_id.name})
            }
    );

    private static final DBSchema.Table BROWSER_DATA_TABLE= new DBSchema.Table(browser_data.name(),
            new DBSchema.Column[]{C_id, Ctitle, Cfk_browser_id},
            new DBSchema.Reference[]{Rfk_browser_id
            },
            new DBSchema.Index[]{
                    new DBSchema.Index(new String[]{Ctitle.name})
            }
    );

    private static final DBSchema.Column Cfk_browser_data_id = new DBSchema.Column("fk_browser_data_id", "");
    private static final DBSchema.Reference Rfk_browser_data_id = new DBSchema.Reference("fk_browser_data_id", "_id", BROWSER_DATA_TABLE, DBSchema.Reference.Action.CASCADE);

    /**
     * Access times for a browser_data row, linked through fk_browser_data_id and indexed on the
     * timestamp.
     */
    private static final DBSchema.Table BROWSER_TIME_TABLE= new DBSchema.Table(browser_time.name(),
            new DBSchema.Column[]{C_id, Caccess_timestamp, Cfk_browser_data_id},
            new DBSchema.Reference[]{
                    Rfk_browser_data_id
            },
            new DBSchema.Index[]{
                    new DBSchema.Index(new String[]{Caccess_timestamp.name}),
                    new DBSchema.Index(new String[]{Cfk_browser_data_id.name})
            }
    );

    /**
     * Weighted links between a category and a browser_data row. Migration_20_21 drops and rebuilds
     * this table.
     */
    private static final DBSchema.Table WEB_USER_INTERSTS_TABLE= new DBSchema.Table(web_user_intersts.name(),
            new DBSchema.Column[]{C_id, Cweight, Cfk_category_id, Cfk_browser_data_id},
            new DBSchema.Reference[]{
                    Rfk_category_id,
                    Rfk_browser_data_id
            },
            new DBSchema.Index[]{
                    new DBSchema.Index(new String[]{Cweight.name}),
                    new DBSchema.Index(new String[]{Cfk_category_id.name}),
                    new DBSchema.Index(new String[]{Cfk_browser_data_id.name})
            });

    private static final DBSchema.Table EYSENCK_QUESTIONNAIRE_LOG_TABLE= new DBSchema.Table(eysenck_questionnaire_log.name(),
            new DBSchema.Column[]{C_id, Ctimestamp, Cquestionnaire_result},
            null,
            new DBSchema.Index[]{
                    new DBSchema.Index(new String[]{Ctimestamp.name}),
            });


    private static final DBSchema.Table EYSENCK_QUESTIONNAIRE_TABLE= new DBSchema.Table(eysenck_questionnaire.name(),
            new DBSchema.Column[]{C_id, Cname, Canswer},
            null,
            new DBSchema.Index[]{
                    new DBSchema.Index(new String[]{Cname.name}),
            });

    private static final DBSchema.Table SCALES_TABLE= new DBSchema.Table(scales.name(),
            new DBSchema.Column[]{C_id, Cname, Ctype},
            null,
            new DBSchema.Index[]{
                    new DBSchema.Index(new String[]{Cname.name}),
            });

    private static final DBSchema.Column Cfk_scale_id = new DBSchema.Column("fk_scale_id", "");
    private static final DBSchema.Reference Rfk_scale_id = new DBSchema.Reference("fk_scale_id", "_id", SCALES_TABLE, DBSchema.Reference.Action.CASCADE);

    /**
     * Result rows tied to a scale. No index list is passed, so createIndexes has nothing to run
     * for this table.
     */
    private static final DBSchema.Table EYSENCK_TEST_RESULTS_TABLE= new DBSchema.Table(eysenck_test_results.name(),
            new DBSchema.Column[]{C_id, Cweight, Cfk_scale_id, Ctimestamp, Ccolor, Cmask, Ccomment},
            new DBSchema.Reference[]{Rfk_scale_id},
            null);

    private static final DBSchema.Table MBTI_TEST_QUESTIONNAIRE_TABLE= new DBSchema.Table(mbti_test_results.name(),
            new DBSchema.Column[]{C_id, Canswer},
            null,
            null);

    /**
     * Weighted links between a browser_data row and a scale. Migration_19_20 drops and rebuilds
     * this table.
     */
    private static final DBSchema.Table QUERY_TO_SCALE_TABLE= new DBSchema.Table(query_to_scale.name(),
            new DBSchema.Column[]{C_id, Cweight, Cfk_browser_data_id, Cfk_scale_id},
            new DBSchema.Reference[]{
                    Rfk_browser_data_id, Rfk_scale_id},
            new DBSchema.Index[]{
                    new DBSchema.Index(new String[]{Cfk_browser_data_id.name}),
                    new DBSchema.Index(new String[]{Cfk_scale_id.name}),
            });

    /**
     * The single table list used by onCreate, by the full index rebuilds and by the
     * wipe-and-rebuild below level 13. In this order, each table whose Reference points at another
     * table comes after that table; for example, SCALES_TABLE precedes QUERY_TO_SCALE_TABLE and
     * EYSENCK_TEST_RESULTS_TABLE.
     */
    private static DBSchema m_schema = new DBSchema(new DBSchema.Table[]{
            BROWSERS_TABLE,
            PROVIDERS_TABLE,
            PATHS_TABLE,
            COLUMNS_TABLE,
            PATHS2PROVIDER_TABLE,
            USAGE_DATA_TABLE,
            CATEGORIES_TABLE,
            BROWSER_DATA_TABLE,
            BROWSER_TIME_TABLE,
            SCALES_TABLE,
            QUERY_TO_SCALE_TABLE,
            WEB_USER_INTERSTS_TABLE,
            EYSENCK_QUESTIONNAIRE_LOG_TABLE,
            EYSENCK_QUESTIONNAIRE_TABLE,
            EYSENCK_TEST_RESULTS_TABLE,
            MBTI_TEST_QUESTIONNAIRE_TABLE,
            CATEGORIES_EN_TABLE,
            PLUGINS_TABLE,
    });

    /**
     * Returns the shared static schema object itself, so other code reads the same table
     * definitions this helper builds.
     */
    public static DBSchema schema()
    {
        return m_schema;
    }

    @Override
    public void onCreate(final SQLiteDatabase db)
    {
        Log.d(TAG, "Create " + DATABASE_NAME);
        // A new database skips the migration chain and gets the full current schema directly.
        Migration.createTables(db, m_schema.tables());
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
    {
        Log.d(TAG, "Upgrade " + DATABASE_NAME);
        // Only oldVersion is passed on, and the chain always ends at the version 21 layout. From
        // version 16 the calls go down to Migration_16_17 (16 < 16 is false), and then the bodies
        // run in order: plugins, MBTI, scales, query_to_scale, web interests.
        migrator.migration(db, oldVersion);
    }
}
