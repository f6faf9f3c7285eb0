/*
 * Stores settings as key/value rows in a private SQLite table, with an optional encryption step
 * for string values. The constructor opens a writable database through DatabaseHelper, which
 * creates the table on first use. Each setter upserts: it tries an UPDATE and falls back to an
 * INSERT. Each getter runs a SELECT on the key and converts the single value column to the wanted
 * type. Failures are printed and swallowed, so setters report false and getters return a per-type
 * default instead of throwing. Strings written with encryption on must be read with decryption on.
 */
package com.brasavel.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PrefsWrapper {
    public static final double ZERO_VALUE = 0.00000000001;

    private static final String DATABASE_NAME = "com.brasavel.capsule.preferences.db";
    private static final String TABLE_NAME = "profile";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which does nothing, so the table keeps
     * its current layout.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * This is null until open succeeds and again after close. Every read and write uses it inside
     * a try, so a null handle yields the default or false rather than an exception.
     */
    private SQLiteDatabase db = null;
    DatabaseHelper databaseHelper;
    /**
     * This is set only after getWritableDatabase returns. isOpen reports this flag, not the
     * database's own state.
     */
    private boolean opened = false;
    private Context context;
    /**
     * Created on demand by initAES from the stored context, and only when a string is encrypted or
     * decrypted.
     */
    private AES aes;

    /**
     * With a null context nothing is set up. The instance stays closed, reads return their
     * defaults and writes return false.
     */
    public PrefsWrapper(Context context) {
        if (context == null) {
            return;
        }

        this.context = context;
        databaseHelper = new DatabaseHelper(context);
        open();
    }

    private void open() {
        try {
            // The call is skipped when a handle is already open. On the first run,
            // getWritableDatabase creates the file and runs DatabaseHelper.onCreate. A
            // SQLException is printed and leaves opened false.
            if (db == null || opened == false) {
                if (databaseHelper != null) {
                    db = databaseHelper.getWritableDatabase();
                    opened = true;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * open is private and only called by the constructor, so after close this instance stays
     * closed and a new PrefsWrapper is needed. This also needs a non-null context at construction,
     * since databaseHelper is otherwise null here.
     */
    public void close() {
        databaseHelper.close();
        db = null;
        opened = false;
    }

    public boolean isOpen() {
        return opened;
    }

    private void initAES() {
        if (aes == null) {
            aes = new AES(context);
        }
    }

    public static final String KEY_USERNAME = "username";
    public static final String KEY_PASSWORD = "password";

    public static final String KEY_CALL_NUMBER = "call_number";
    public static final String KEY_CALL_TIME = "call_time";
    public static final String KEY_CALLBACK_NUMBER = "callback_number";
    public static final String KEY_HOLDERDATA = "ijkd79";
    public static final String KEY_USERDATA = "jiod23";

    public boolean contains(String key) {
        boolean result = false;
        try {
            // The key is bound to the ? placeholder rather than pasted into the SQL.
            // String.valueOf turns a null key into the text "null", which is then looked up like
            // any other key.
            String where = "`key`" + "=" + "?";
            Cursor cursor = db.rawQuery("SELECT " + "`value`" + " FROM " + TABLE_NAME +
                    " WHERE " + where, new String[]{String.valueOf(key)});
            // A row whose value is SQL NULL still counts as present.
            if (cursor.moveToFirst()) {
                result = true;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean delete(String key) {
        boolean result = false;
        try {
            String where = "`key`" + "=" + "?";
            // This is true only when a row was removed, so deleting a missing key gives false.
            if (db.delete(TABLE_NAME, where, new String[]{String.valueOf(key)}) > 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean setValue(String key, String value, boolean encrypt) {
        boolean result = false;
        try {
            // Only the string setter can encrypt. The same key must later be read with
            // getString(key, true) to get the plain text back.
            if (encrypt) {
                initAES();
                value = aes.encrypt(value);
            }
            ContentValues values = new ContentValues();
            values.put("value", value);
            values.put("key", key);
            String where = "`key`" + "=" + "?";
            // This is an upsert. The first call for a key updates 0 rows and falls through to the
            // insert, and later calls update the one existing row. Because key is the primary key,
            // a second insert for it would fail.
            int count = db.update(TABLE_NAME, values, where, new String[]{String.valueOf(key)});
            if (count > 0) {
                result = true;
            } else {
                result = false;
            }
            if (!result) {
                // SQLiteDatabase.insert returns -1 on failure and the new row id otherwise.
                if (db.insert(TABLE_NAME, null, values) > -1)
                    result = true;
                else
                    result = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean setValue(String key, boolean value) {
        boolean result = false;
        try {
            ContentValues values = new ContentValues();
            // The boolean is bound as the integer 1 or 0. The TEXT column stores it as the text
            // "1" or "0", which getBoolean reads back as an int.
            values.put("value", value);
            values.put("key", key);

            String where = "`key`" + "=" + "?";
            int count = db.update(TABLE_NAME, values, where, new String[]{String.valueOf(key)});
            if (count > 0)
                result = true;
            else
                result = false;
            if (!result) {
                if (db.insert(TABLE_NAME, null, values) > -1)
                    result = true;
                else
                    result = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean setValue(String key, Double value) {
        boolean result = false;
        try {
            ContentValues values = new ContentValues();
            // A null Double puts SQL NULL in the row.
            values.put("value", value);
            values.put("key", key);

            String where = "`key`" + "=" + "?";
            int count = db.update(TABLE_NAME, values, where, new String[]{String.valueOf(key)});
            if (count > 0)
                result = true;
            else
                result = false;
            if (!result) {
                if (db.insert(TABLE_NAME, null, values) > -1)
                    result = true;
                else
                    result = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean setValue(String key, float value) {
        boolean result = false;
        try {
            ContentValues values = new ContentValues();
            values.put("value", value);
            values.put("key", key);

            String where = "`key`" + "=" + "?";
            int count = db.update(TABLE_NAME, values, where, new String[]{String.valueOf(key)});
            if (count > 0)
                result = true;
            else
                result = false;
            if (!result) {
                if (db.insert(TABLE_NAME, null, values) > -1)
                    result = true;
                else
                    result = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean setValue(String key, int value) {
        boolean result = false;
        try {
            ContentValues values = new ContentValues();
            // Like every numeric setter, this keeps the number as text, because the value column
            // has TEXT affinity. The typed getters convert it back, so 42 is stored as "42" and
            // getInt returns 42.
            values.put("value", value);
            values.put("key", key);

            String where = "`key`" + "=" + "?";
            int count = db.update(TABLE_NAME, values, where, new String[]{String.valueOf(key)});
            if (count > 0)
                result = true;
            else
                result = false;
            if (!result) {
                if (db.insert(TABLE_NAME, null, values) > -1)
                    result = true;
                else
                    result = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean setValue(String key, long value) {
        boolean result = false;
        try {
            ContentValues values = new ContentValues();
            values.put("value", value);
            values.put("key", key);

            String where = "`key`" + "=" + "?";
            int count = db.update(TABLE_NAME, values, where, new String[]{String.valueOf(key)});
            if (count > 0)
                result = true;
            else
                result = false;

            if (!result) {
                if (db.insert(TABLE_NAME, null, values) > -1)
                    result = true;
                else
                    result = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getString(String key, boolean decrypt) {
        String result = "";
        try {
            String where = "`key`" + "=" + "?";
            Cursor cursor = db.rawQuery("SELECT " + "`value`" + " FROM " + TABLE_NAME +
                    " WHERE " + where, new String[]{String.valueOf(key)});
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
                if (decrypt) {
                    initAES();
                    // If decryption throws, result still holds the raw stored text, and that is
                    // what gets returned.
                    result = aes.decrypt(result);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }

    public Boolean getBoolean(String key) {
        Boolean result = false;
        try {
            String where = "`key`" + "=" + "?";
            Cursor cursor = db.rawQuery("SELECT " + "`value`" + " FROM " + TABLE_NAME +
                    " WHERE " + where, new String[]{String.valueOf(key)});
            if (cursor.moveToFirst()) {
                // Only a stored value equal to 1 counts as true. A stored "0", a stored "true" or
                // a missing key all give false.
                result = cursor.getInt(0) == 1 ? true : false;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }

    public Float getFloat(String key) {
        // NaN marks a missing key or a failure. getInt, getLong and getDouble default to 0
        // instead, which can't be told apart from a stored 0.
        Float result = Float.NaN;
        try {
            String where = "`key`" + "=" + "?";
            Cursor cursor = db.rawQuery("SELECT " + "`value`" + " FROM " + TABLE_NAME +
                    " WHERE " + where, new String[]{String.valueOf(key)});
            if (cursor.moveToFirst()) {
                result = (float) cursor.getDouble(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }

    public Integer getInt(String key) {
        // A missing key gives 0. Call contains to tell that apart from a stored 0.
        Integer result = 0;
        try {
            String where = "`key`" + "=" + "?";
            Cursor cursor = db.rawQuery("SELECT " + "`value`" + " FROM " + TABLE_NAME +
                    " WHERE " + where, new String[]{String.valueOf(key)});
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public Long getLong(String key) {
        Long result = 0L;
        try {
            String where = "`key`" + "=" + "?";
            Cursor cursor = db.rawQuery("SELECT " + "`value`" + " FROM " + TABLE_NAME +
                    " WHERE " + where, new String[]{String.valueOf(key)});
            if (cursor.moveToFirst()) {
                result = cursor.getLong(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public Double getDouble(String key) {
        Double result = 0.0;
        try {
            String where = "`key`" + "=" + "?";
            Cursor cursor = db.rawQuery("SELECT " + "`value`" + " FROM " + TABLE_NAME +
                    " WHERE " + where, new String[]{String.valueOf(key)});
            if (cursor.moveToFirst()) {
                result = cursor.getDouble(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }

    /**
     * Deletes every row, and returns false when the table was already empty.
     */
    public boolean resetAllDefaultValues() {
        boolean result = false;
        try {
            if (db.delete(TABLE_NAME, null, null) > 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null,
                    DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // key is the primary key, so each key has at most one row. value has TEXT affinity, so
            // numbers written by the setters are stored as text.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                    "`key`" + " TEXT PRIMARY KEY," +
                    "`value`" + " TEXT" +
                    ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

}
