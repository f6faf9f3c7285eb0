/*
 * Holds the SQLite database name, version and table names. It also holds the CREATE TABLE
 * statements DBHelper runs on a fresh install and the ALTER TABLE statements DBUpgrade applies to
 * older databases. A column added to a CREATE statement reaches new installs only; upgraded
 * databases get it only if an upgrade step applies a matching ALTER.
 */
package com.brasavel.capsule.database;

public class DBConstants {
    public final static String DATABASE_NAME = "com.brasavel.capsule.db";
    // 数据库版本号，升级时递增
    public final static int DATABASE_VERSION = 16;

    // holder table
    public final static String CAPSULE_TABLE_NAME = "capsule";
    public final static String POSITION_TABLE_NAME = "position";
    public final static String MESSAGE_TABLE_NAME = "system_msg";
    public final static String APPSET_TABLE_NAME = "app_set";
    public final static String ALL_MESSAGE_TABLE_NAME = "message_list";

    /**
     * _id autoincrements. Every other column is TEXT except frequency, choose and admin, which are
     * INTEGER. The columns from sex through channelSms are the eleven that the TOV3 ALTERs add to
     * older databases, and deviceType is the one TOV4_1 adds.
     */
    public final static String TABLE_CAPSULE_CREATE = "CREATE TABLE IF NOT EXISTS capsule " +
            "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "holderId TEXT," +
            "frequency INTEGER," +
            "holderName TEXT," +
            "avatar TEXT," +
            "monitorId TEXT," +
            "choose INTEGER," +
            "sim TEXT," +
            "admin INTEGER," +
            "imei TEXT," +
            "deviceType TEXT," +
            "sex TEXT," +
            "relation TEXT," +
            "height TEXT," +
            "weight TEXT," +
            "grade TEXT," +
            "birthday TEXT," +
            "isMoveRemind TEXT," +
            "staticopen TEXT," +
            "starthours TEXT," +
            "endhours TEXT," +
            "channelSms TEXT);";

    /**
     * _id here is plain TEXT with no PRIMARY KEY, so the table itself does not keep _id values
     * unique.
     */
    public final static String TABLE_POSITION_CREATE = "CREATE TABLE IF NOT EXISTS position " +
            "(_id TEXT," +
            "holderId TEXT," +
            "longitude TEXT," +
            "latitude TEXT," +
            "date TEXT," +
            "station TEXT," +
            "electric INTEGER," +
            "outrange INTEGER," +
            "address TEXT," +
            "locationMode TEXT," +
            "nearPositionCount INTEGER," +
            "quantum TEXT);";

    /**
     * _id is INTEGER PRIMARY KEY without AUTOINCREMENT. SQLite assigns a value when none is given,
     * and may reuse the id of a deleted highest row.
     */
    public final static String TABLE_MESSAGE_CREATE = "CREATE TABLE IF NOT EXISTS system_msg " +
            "(_id INTEGER PRIMARY KEY," +
            "type INTEGER," +
            "remark TEXT," +
            "address TEXT," +
            "longitude TEXT," +
            "latitude TEXT," +
            "radius TEXT," +
            "barrierId TEXT," +
            "memberId TEXT," +
            "date TEXT," +
            "state INTEGER," +
            "imei TEXT," +
            "messageId TEXT," +
            "adminId TEXT," +
            "adminMobile TEXT," +
            "memberMobile TEXT);";

    /**
     * Has the same columns as the first four AppSetDB keys but no line-flag column.
     * upgradeToVersion3 drops and recreates this table, so its rows are lost.
     */
    public final static String TABLE_APPSET_CREATE = "CREATE TABLE IF NOT EXISTS app_set " +
            "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "app_isdisturb TEXT," +
            "app_disturb_time TEXT," +
            "forced_ring TEXT," +
            "remark TEXT);";

    /**
     * upgradeToVersion3 also drops and recreates this table from this statement, which already
     * contains remark. On an upgrade from version 2, the later ALTER that adds remark therefore
     * fails, and DBHelper logs the error and continues.
     */
    public final static String TABLE_ALL_MESSAGE_CREATE = "CREATE TABLE IF NOT EXISTS message_list" +
            " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "holderId TEXT," +
            "sim TEXT," +
            "name TEXT," +
            "longitude TEXT," +
            "latitude TEXT," +
            "date TEXT," +
            "timelong TEXT," +
            "flag TEXT," +
            "isRead INTEGER," +
            "address TEXT," +
            "ispush TEXT," +
            "url TEXT," +
            "type TEXT," +
            "messageId TEXT," +
            "remark TEXT);";


    /**
     * Alters message_list, not capsule. upgradeToVersion13 runs it for databases older than
     * version 13.
     */
    public final static String ALTER_TABLE_CAPSULE_TOV13_1 = "ALTER TABLE message_list ADD " +
            "COLUMN remark text";
    /**
     * upgradeToVersion3 runs these in order. Each adds one nullable text column to capsule, so
     * existing rows read NULL for it.
     */
    public final static String ALTER_TABLE_CAPSULE_TOV3_1 = "ALTER TABLE capsule ADD COLUMN sex text";
    public final static String ALTER_TABLE_CAPSULE_TOV3_2 = "ALTER TABLE capsule ADD " +
            "COLUMN relation text";
    public final static String ALTER_TABLE_CAPSULE_TOV3_3 = "ALTER TABLE capsule ADD " +
            "COLUMN height text";
    public final static String ALTER_TABLE_CAPSULE_TOV3_4 = "ALTER TABLE capsule ADD " +
            "COLUMN weight text";
    public final static String ALTER_TABLE_CAPSULE_TOV3_5 = "ALTER TABLE capsule ADD " +
            "COLUMN grade text";
    public final static String ALTER_TABLE_CAPSULE_TOV3_6 = "ALTER TABLE capsule ADD " +
            "COLUMN birthday text";
    public final static String ALTER_TABLE_CAPSULE_TOV3_7 = "ALTER TABLE capsule ADD " +
            "COLUMN isMoveRemind text";
    public final static String ALTER_TABLE_CAPSULE_TOV3_8 = "ALTER TABLE capsule ADD " +
            "COLUMN staticopen text";
    public final static String ALTER_TABLE_CAPSULE_TOV3_9 = "ALTER TABLE capsule ADD " +
            "COLUMN starthours text";
    public final static String ALTER_TABLE_CAPSULE_TOV3_10 = "ALTER TABLE capsule ADD " +
            "COLUMN endhours text";
    public final static String ALTER_TABLE_CAPSULE_TOV3_11 = "ALTER TABLE capsule ADD " +
            "COLUMN channelSms text";


    /**
     * upgradeToVersion4 runs this to add deviceType to capsule; existing rows read NULL.
     */
    public final static String ALTER_TABLE_CAPSULE_TOV4_1 = "ALTER TABLE capsule ADD " +
            "COLUMN deviceType text";
}
