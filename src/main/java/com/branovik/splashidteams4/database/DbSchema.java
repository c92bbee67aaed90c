/*
 * Holds the table names and the SQL text for the local database. It has CREATE TABLE IF NOT EXISTS
 * statements, ALTER TABLE statements that each add one column to templatestable, and DELETE
 * statements that empty one table. Each statement is built by string concatenation when the class
 * initializes, so it keeps the table name as it was then. Assigning a new value to one of the
 * public name fields later does not change a statement already built. DatabaseHelper runs the
 * CREATE and ALTER statements and also queries sqlite_master by templatesTable.
 */
package com.branovik.splashidteams4.database;

public class DbSchema {

    /**
     * Static fields initialize in the order they are written, so these names must stay above the
     * statements that concatenate them.
     */
    public static String templatesTable = "templatestable";
    public static String userTable = "usertable";
    public static String userDetailsTable = "userdetailstable";
    public static String orgTable = "orgtable";
    public static String recListTable = "rec_list_table";
    public static String recDetailTable = "rec_detail_table";
    public static String orgRecTable = "org_rec_table";
    public static String userRecTable = "user_rec_table";
    public static String recTeamTable = "rec_team_table";
    public static String userNameTable = "user_name_table";
    public static String teamNameTable = "team_name_table";

    /**
     * This table and orgtable have a single json BLOB column and no key, so nothing stops several
     * rows. DELETE_USER_DETAILS_ROWS and DELETE_ORG_ROWS empty them.
     */
    public static final String CREATE_USER_DETAILS_TABLE = "CREATE TABLE IF NOT EXISTS " + userDetailsTable + " (" +
            "json BLOB);";

    public static final String CREATE_ORG_TABLE = "CREATE TABLE IF NOT EXISTS " + orgTable + " (" +
            "json BLOB);";

    /**
     * A DELETE with no WHERE clause removes every row but keeps the table and its columns, so
     * later inserts need no CREATE.
     */
    public static final String DELETE_ORG_ROWS = "DELETE FROM " + orgTable + ";";
    public static final String DELETE_REC_LIST_ROWS = "DELETE FROM " + recListTable + ";";
    public static final String DELETE_REC_DETAIL_ROWS = "DELETE FROM " + recDetailTable + ";";
    public static final String DELETE_USER_DETAILS_ROWS = "DELETE FROM " + userDetailsTable + ";";

    /**
     * rec_id is the primary key, so the table holds at most one row per record id. The same holds
     * for user_rec_table below.
     */
    public static final String CREATE_ORG_REC_TABLE = "CREATE TABLE IF NOT EXISTS " + orgRecTable + " (" +
            "rec_id TEXT PRIMARY KEY, json BLOB);";

    public static final String CREATE_USER_REC_TABLE = "CREATE TABLE IF NOT EXISTS " + userRecTable + " (" +
            "rec_id TEXT PRIMARY KEY, json BLOB);";

    /**
     * The key is the pair: (r1, t1) and (r1, t2) may both exist, linking one record to several
     * teams, but a second (r1, t1) may not.
     */
    public static final String CREATE_REC_TEAM_TABLE = "CREATE TABLE IF NOT EXISTS " + recTeamTable + " (" +
            "rec_id TEXT, team_id TEXT, PRIMARY KEY(rec_id, team_id));";

    /**
     * One name per user_id. team_name_table below does the same for team_id.
     */
    public static final String CREATE_USER_NAME_TABLE = "CREATE TABLE IF NOT EXISTS " + userNameTable + " (" +
            "user_id TEXT PRIMARY KEY, user_name TEXT);";

    public static final String CREATE_TEAM_NAME_TABLE = "CREATE TABLE IF NOT EXISTS " + teamNameTable + " (" +
            "team_id TEXT PRIMARY KEY, team_name TEXT);";

    /**
     * user_id, org_id and is_shared are already in the templatestable that createTables builds.
     * SQLite rejects ADD COLUMN for a column that is already there, so these three only succeed on
     * a table that lacks that column.
     */
    public static final String ADD_USER_ID_COLUMN = "ALTER TABLE " + DbSchema.templatesTable + " ADD COLUMN user_id TEXT ;";
    public static final String ADD_ORG_ID_COLUMN = "ALTER TABLE " + DbSchema.templatesTable + " ADD COLUMN org_id TEXT ;";
    public static final String ADD_IS_SHARED_COLUMN = "ALTER TABLE " + DbSchema.templatesTable + " ADD COLUMN is_shared INT ;";
    /**
     * DatabaseHelper.onUpgrade runs all twenty of these in order, field11 to field30, when the
     * stored templatestable SQL lacks field11. Each adds a nullable TEXT column, which reads as
     * null in rows that existed before.
     */
    public static final String ADD_FIELD11_COLUMN = "ALTER TABLE " + DbSchema.templatesTable + " ADD COLUMN field11 TEXT;";
    public static final String ADD_FIELD12_COLUMN = "ALTER TABLE " + DbSchema.templatesTable + " ADD COLUMN field12 TEXT;";
    public static final String ADD_FIELD13_COLUMN = "ALTER TABLE " + DbSchema.templatesTable + " ADD COLUMN field13 TEXT;";
    public static final String ADD_FIELD14_COLUMN = "ALTER TABLE " + DbSchema.templatesTable + " ADD COLUMN field14 TEXT;";
    public static final String ADD_FIELD15_COLUMN = "ALTER TABLE " + DbSchema.templatesTable + " ADD COLUMN field15 TEXT;";
    public static final String ADD_FIELD16_COLUMN = "ALTER TABLE " + DbSchema.templatesTable + " ADD COLUMN field16 TEXT;";
    public static final String ADD_FIELD17_COLUMN = "ALTER TABLE " + DbSchema.templatesTable + " ADD COLUMN field17 TEXT;";
    public static final String ADD_FIELD18_COLUMN = "ALTER TABLE " + DbSchema.templatesTable + " ADD COLUMN field18 TEXT;";
    public static final String ADD_FIELD19_COLUMN = "ALTER TABLE " + DbSchema.templatesTable + " ADD COLUMN field19 TEXT;";
    public static final String ADD_FIELD20_COLUMN = "ALTER TABLE " + DbSchema.templatesTable + " ADD COLUMN field20 TEXT;";
    public static final String ADD_FIELD21_COLUMN = "ALTER TABLE " + DbSchema.templatesTable + " ADD COLUMN field21 TEXT;";
    public static final String ADD_FIELD22_COLUMN = "ALTER TABLE " + DbSchema.templatesTable + " ADD COLUMN field22 TEXT;";
    public static final String ADD_FIELD23_COLUMN = "ALTER TABLE " + DbSchema.templatesTable + " ADD COLUMN field23 TEXT;";
    public static final String ADD_FIELD24_COLUMN = "ALTER TABLE " + DbSchema.templatesTable + " ADD COLUMN field24 TEXT;";
    public static final String ADD_FIELD25_COLUMN = "ALTER TABLE " + DbSchema.templatesTable + " ADD COLUMN field25 TEXT;";
    public static final String ADD_FIELD26_COLUMN = "ALTER TABLE " + DbSchema.templatesTable + " ADD COLUMN field26 TEXT;";
    public static final String ADD_FIELD27_COLUMN = "ALTER TABLE " + DbSchema.templatesTable + " ADD COLUMN field27 TEXT;";
    public static final String ADD_FIELD28_COLUMN = "ALTER TABLE " + DbSchema.templatesTable + " ADD COLUMN field28 TEXT;";
    public static final String ADD_FIELD29_COLUMN = "ALTER TABLE " + DbSchema.templatesTable + " ADD COLUMN field29 TEXT;";
    public static final String ADD_FIELD30_COLUMN = "ALTER TABLE " + DbSchema.templatesTable + " ADD COLUMN field30 TEXT;";

    /**
     * Like the DELETE statements above, each of these empties one table and keeps its structure.
     */
    public static final String DELETE_ORG_REC_ROWS = "DELETE FROM " + orgRecTable + ";";
    public static final String DELETE_USER_REC_ROWS = "DELETE FROM " + userRecTable + ";";
    public static final String DELETE_REC_TEAM_ROWS = "DELETE FROM " + recTeamTable + ";";
    public static final String DELETE_USER_NAME_ROWS = "DELETE FROM " + userNameTable + ";";
    public static final String DELETE_TEAM_NAME_ROWS = "DELETE FROM " + teamNameTable + ";";

}
