/*
 * Opens the local SQLite database "teamsid" at schema version 16 through one shared helper. A
 * first open creates every table. An upgrade creates any missing tables and widens an older
 * templatestable with columns field11 to field30. Both onCreate and onUpgrade end in createTables,
 * whose statements all use CREATE TABLE IF NOT EXISTS, so running it on a database that already
 * has the tables leaves them and their rows alone. Callers get the helper through getInstance
 * rather than the public constructor.
 */
package com.branovik.splashidteams4.database;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    final static String DATABASE_NAME = "teamsid";

    /**
     * Built on the first getInstance call and returned by every later one.
     */
    private static DatabaseHelper instance;

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Only the first call decides the name and version. Later calls return the same helper
     * whatever ctx they pass. Using the application context keeps the helper from holding a
     * reference to the caller's own Context.
     */
    public static DatabaseHelper getInstance(Context ctx) {

        if (instance == null) {
            // SQLiteOpenHelper compares this version with the one stored in the file: a new file
            // runs onCreate, and a lower stored version runs onUpgrade. Raising the number makes
            // existing installs go through onUpgrade on their next open.
            instance = new DatabaseHelper(ctx.getApplicationContext(), DATABASE_NAME, null, 16);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // These creations skip templatestable, so the check below can still tell whether that
        // table existed before this upgrade. Each statement does nothing where its table already
        // exists.
        db.execSQL("CREATE TABLE IF NOT EXISTS usertable (email_address TEXT, pwd BLOB, token BLOB, key BLOB);");
        db.execSQL(DbSchema.CREATE_USER_DETAILS_TABLE);
        db.execSQL(DbSchema.CREATE_ORG_TABLE);
        db.execSQL(DbSchema.CREATE_ORG_REC_TABLE);
        db.execSQL(DbSchema.CREATE_USER_REC_TABLE);
        db.execSQL(DbSchema.CREATE_REC_TEAM_TABLE);
        db.execSQL(DbSchema.CREATE_USER_NAME_TABLE);
        db.execSQL(DbSchema.CREATE_TEAM_NAME_TABLE);

        // The columns are added only to a templatestable that exists without field11, because
        // SQLite rejects adding a column that is already there. A database without the table
        // gets it whole from createTables below.
        if(newVersion > oldVersion && DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM sqlite_master WHERE name = ? AND sql NOT LIKE ?", new String[]{DbSchema.templatesTable, "%field11%"}) > 0) {
            // Example: a templatestable first made with field1 to field10 and is_shared stores SQL
            // without "field11", so the count is 1 and all twenty ALTERs run. A table made by
            // createTables contains "field11", so the count is 0 and the ALTERs are skipped.
            db.execSQL(DbSchema.ADD_FIELD11_COLUMN);
            db.execSQL(DbSchema.ADD_FIELD12_COLUMN);
            db.execSQL(DbSchema.ADD_FIELD13_COLUMN);
            db.execSQL(DbSchema.ADD_FIELD14_COLUMN);
            db.execSQL(DbSchema.ADD_FIELD15_COLUMN);
            db.execSQL(DbSchema.ADD_FIELD16_COLUMN);
            db.execSQL(DbSchema.ADD_FIELD17_COLUMN);
            db.execSQL(DbSchema.ADD_FIELD18_COLUMN);
            db.execSQL(DbSchema.ADD_FIELD19_COLUMN);
            db.execSQL(DbSchema.ADD_FIELD20_COLUMN);
            db.execSQL(DbSchema.ADD_FIELD21_COLUMN);
            db.execSQL(DbSchema.ADD_FIELD22_COLUMN);
            db.execSQL(DbSchema.ADD_FIELD23_COLUMN);
            db.execSQL(DbSchema.ADD_FIELD24_COLUMN);
            db.execSQL(DbSchema.ADD_FIELD25_COLUMN);
            db.execSQL(DbSchema.ADD_FIELD26_COLUMN);
            db.execSQL(DbSchema.ADD_FIELD27_COLUMN);
            db.execSQL(DbSchema.ADD_FIELD28_COLUMN);
            db.execSQL(DbSchema.ADD_FIELD29_COLUMN);
            db.execSQL(DbSchema.ADD_FIELD30_COLUMN);
        }
        // Creates templatestable with all 30 fields when the database had none. The other tables
        // created here already exist by this point.
        createTables(db);
    }

    /**
     * Shared by onCreate and onUpgrade. templatestable gets 36 columns at once: t_id, name, field1
     * to field10, DATESTAMP, user_id, org_id, is_shared and field11 to field30.
     */
    void createTables(SQLiteDatabase db) {

        // A new database, or an upgraded one that lacked templatestable, gets field11 to field30
        // here directly.
        db.execSQL("CREATE TABLE IF NOT EXISTS templatestable (t_id TEXT PRIMARY KEY, name TEXT, field1 TEXT, field2 TEXT, field3 TEXT, field4 TEXT, field5 TEXT, field6 TEXT, field7 TEXT, field8 TEXT, field9 TEXT, field10 TEXT, DATESTAMP LONG, user_id TEXT, org_id TEXT, is_shared INT, field11 TEXT, field12 TEXT, field13 TEXT, field14 TEXT, field15 TEXT, field16 TEXT, field17 TEXT, field18 TEXT, field19 TEXT,field20 TEXT, field21 TEXT, field22 TEXT, field23 TEXT, field24 TEXT, field25 TEXT, field26 TEXT, field27 TEXT, field28 TEXT, field29 TEXT, field30 TEXT );");
        // The usertable statement is written inline, not taken from DbSchema. The copy in
        // onUpgrade has to be changed along with this one.
        db.execSQL("CREATE TABLE IF NOT EXISTS usertable (email_address TEXT, pwd BLOB, token BLOB, key BLOB);");
        db.execSQL(DbSchema.CREATE_USER_DETAILS_TABLE);
        db.execSQL(DbSchema.CREATE_ORG_TABLE);
        db.execSQL(DbSchema.CREATE_ORG_REC_TABLE);
        db.execSQL(DbSchema.CREATE_USER_REC_TABLE);
        db.execSQL(DbSchema.CREATE_REC_TEAM_TABLE);
        db.execSQL(DbSchema.CREATE_USER_NAME_TABLE);
        db.execSQL(DbSchema.CREATE_TEAM_NAME_TABLE);
    }
}
