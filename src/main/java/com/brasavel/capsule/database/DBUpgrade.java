/*
 * Holds the schema steps that DBHelper.onUpgrade calls while walking from the stored version up to
 * DATABASE_VERSION. Loop index 2 runs the version 3 step, 3 runs the version 4 step, and 12 runs
 * the version 13 step. A failing statement throws out of its step and skips that step's remaining
 * statements; onUpgrade logs the error and moves on to the next index. For example, from version 2
 * all three steps run, while from version 5 only upgradeToVersion13 runs.
 */
package com.brasavel.capsule.database;

import static com.brasavel.capsule.database.DBConstants.ALTER_TABLE_CAPSULE_TOV13_1;
import static com.brasavel.capsule.database.DBConstants.ALTER_TABLE_CAPSULE_TOV3_1;
import static com.brasavel.capsule.database.DBConstants.ALTER_TABLE_CAPSULE_TOV3_10;
import static com.brasavel.capsule.database.DBConstants.ALTER_TABLE_CAPSULE_TOV3_11;
import static com.brasavel.capsule.database.DBConstants.ALTER_TABLE_CAPSULE_TOV3_2;
import static com.brasavel.capsule.database.DBConstants.ALTER_TABLE_CAPSULE_TOV3_3;
import static com.brasavel.capsule.database.DBConstants.ALTER_TABLE_CAPSULE_TOV3_4;
import static com.brasavel.capsule.database.DBConstants.ALTER_TABLE_CAPSULE_TOV3_5;
import static com.brasavel.capsule.database.DBConstants.ALTER_TABLE_CAPSULE_TOV3_6;
import static com.brasavel.capsule.database.DBConstants.ALTER_TABLE_CAPSULE_TOV3_7;
import static com.brasavel.capsule.database.DBConstants.ALTER_TABLE_CAPSULE_TOV3_8;
import static com.brasavel.capsule.database.DBConstants.ALTER_TABLE_CAPSULE_TOV3_9;
import static com.brasavel.capsule.database.DBConstants.ALTER_TABLE_CAPSULE_TOV4_1;
import static com.brasavel.capsule.database.DBConstants.TABLE_ALL_MESSAGE_CREATE;
import static com.brasavel.capsule.database.DBConstants.TABLE_APPSET_CREATE;

import android.database.sqlite.SQLiteDatabase;

public class DBUpgrade {

    /**
     * Drops and recreates app_set and message_list, discarding their rows, then adds the eleven
     * capsule columns. If one ALTER fails, for example because its column already exists, the
     * columns after it are not added.
     */
    public static void upgradeToVersion3(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS app_set");
        db.execSQL(TABLE_APPSET_CREATE);
        db.execSQL("DROP TABLE IF EXISTS message_list");
        db.execSQL(TABLE_ALL_MESSAGE_CREATE);
        db.execSQL(ALTER_TABLE_CAPSULE_TOV3_1);
        db.execSQL(ALTER_TABLE_CAPSULE_TOV3_2);
        db.execSQL(ALTER_TABLE_CAPSULE_TOV3_3);
        db.execSQL(ALTER_TABLE_CAPSULE_TOV3_4);
        db.execSQL(ALTER_TABLE_CAPSULE_TOV3_5);
        db.execSQL(ALTER_TABLE_CAPSULE_TOV3_6);
        db.execSQL(ALTER_TABLE_CAPSULE_TOV3_7);
        db.execSQL(ALTER_TABLE_CAPSULE_TOV3_8);
        db.execSQL(ALTER_TABLE_CAPSULE_TOV3_9);
        db.execSQL(ALTER_TABLE_CAPSULE_TOV3_10);
        db.execSQL(ALTER_TABLE_CAPSULE_TOV3_11);
    }

    /**
     * Adds the deviceType column to capsule.
     */
    public static void upgradeToVersion4(SQLiteDatabase db) {
        db.execSQL(ALTER_TABLE_CAPSULE_TOV4_1);
    }

    /**
     * Adds the remark column to message_list.
     */
    public static void upgradeToVersion13(SQLiteDatabase db) {
        db.execSQL(ALTER_TABLE_CAPSULE_TOV13_1);
    }
}
