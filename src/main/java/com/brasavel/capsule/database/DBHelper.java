package com.brasavel.capsule.database;

import static com.brasavel.capsule.database.DBConstants.DATABASE_NAME;
import static com.brasavel.capsule.database.DBConstants.DATABASE_VERSION;
import static com.brasavel.capsule.database.DBConstants.TABLE_ALL_MESSAGE_CREATE;
import static com.brasavel.capsule.database.DBConstants.TABLE_APPSET_CREATE;
import static com.brasavel.capsule.database.DBConstants.TABLE_CAPSULE_CREATE;
import static com.brasavel.capsule.database.DBConstants.TABLE_MESSAGE_CREATE;
import static com.brasavel.capsule.database.DBConstants.TABLE_POSITION_CREATE;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brasavel.utils.FileLogger;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Package-private, so instances are created only within this package.
     */
    DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All tables are created in one try. If one statement throws, the tables after it are not
        // created, and the error is only logged.
        try {
            db.execSQL(TABLE_CAPSULE_CREATE);
            db.execSQL(TABLE_POSITION_CREATE);
            db.execSQL(TABLE_MESSAGE_CREATE);
            db.execSQL(TABLE_APPSET_CREATE);
            db.execSQL(TABLE_ALL_MESSAGE_CREATE);
        } catch (Exception e) {
            FileLogger.e("DB", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // apply each step from the old version up to the new one
        for (int i = oldVersion; i < newVersion; i++) {
            try {
                switch (i) {
                    case 2:
                        DBUpgrade.upgradeToVersion3(db);
                        break;
                    case 3: {
                        DBUpgrade.upgradeToVersion4(db);
                        break;
                    }
                    case 12: {
                        DBUpgrade.upgradeToVersion13(db);
                        break;
                    }
                }
            } catch (Exception e) {
                FileLogger.e("DB", e);
                // A failed step is logged and the later steps still run, so one failing step (for
                // example a column that already exists) does not keep the later columns out.
            }
        }
    }
}
