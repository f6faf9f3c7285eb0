/*
 * Keeps one SQLite database file per user, with one message table per friend inside it, and hands
 * callers a cached ChatDatabase wrapper for each friend. Each wrapper sends its reads and writes
 * to its own table and creates that table on demand before every call, because onCreate builds
 * nothing. Inserts, updates and deletes that touch at least one row notify the user's registered
 * listeners with the user id and the friend id. Closing a wrapper marks it closed and drops it
 * from the cache. Closing the helper closes every wrapper and then the underlying database.
 */
package com.brasavel.capsule.ui.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 语聊数据库的管理者，每一个用户对应一个SqliteHelper
 */
public class ChatDatabaseReal extends SQLiteOpenHelper {

    /**
     * Raising this makes onUpgrade run on existing files. Tables built later by SQL_CREATE already
     * contain every column that the ALTER statements add.
     */
    private final static int DB_VERSION = 2;
    public static final String ALTER_TABLE_TOV1_1 = "ALTER TABLE %s ADD COLUMN longitude REAL";
    public static final String ALTER_TABLE_TOV1_2 = "ALTER TABLE %s ADD COLUMN latitude REAL";
    public static final String ALTER_TABLE_TOV1_3 = "ALTER TABLE %s ADD COLUMN reportTime TEXT";
    public static final String ALTER_TABLE_TOV1_4 = "ALTER TABLE %s ADD COLUMN address TEXT";
    public static final String ALTER_TABLE_TOV1_5 = "ALTER TABLE %s ADD COLUMN title TEXT";
    public static final String ALTER_TABLE_TOV1_6 = "ALTER TABLE %s ADD COLUMN content TEXT";
    public static final String ALTER_TABLE_TOV1_7 = "ALTER TABLE %s ADD COLUMN target INTEGER";
    public static final String ALTER_TABLE_TOV1_8 = "ALTER TABLE %s ADD COLUMN contentUrl TEXT";

    //语言聊天表的格式，每一个好友对应一个表，有：msg_id，time，msg/url内容，type等
    private final static String TABLE_FORMAT = "chat_%s";

    //数据库的命名规则，中间插入用户id
    private final static String DB_NAME = "chat_%s.db";

    /**
     * Keyed by the raw friend id. It only ever holds DbWrapper instances, and the cast in
     * closeWrapper relies on that.
     */
    private ConcurrentHashMap<String, ChatDatabase> mTableMap = new ConcurrentHashMap<>();
    /**
     * Being a set, adding the same listener twice registers it only once.
     */
    private HashSet<ChatDatabase.UpdateListener> mListeners = new HashSet<>();

    private String mUser;

    ChatDatabaseReal(Context context, String userID) {
        super(context, String.format(DB_NAME, ChatDbFactory.processName(userID)), null, DB_VERSION);
        mUser = userID;
    }

    /**
     * 关闭所有的表
     */
    @Override
    public void close() {
        // The keys are copied first because closeWrapper removes entries from the map while this
        // loop runs.
        ArrayList<String> tables = new ArrayList<>(mTableMap.keySet());
        for (String table : tables) {
            closeWrapper(table);
        }
        mTableMap.clear();
        // Every wrapper is already marked closed at this point, so any later call on one throws
        // from checkCondition rather than touching the database.
        super.close();
    }

    /**
     * Double-checked creation: the lock-free get serves the common case, and the second get inside
     * the lock stops two threads from building two wrappers for the same friend. The same wrapper
     * is returned for a friend until it is closed; after that a new one is built.
     */
    public ChatDatabase createDatabaseWarapper(String friendId) {
        ChatDatabase db = mTableMap.get(friendId);
        if (db == null) {
            synchronized (this) {
                db = mTableMap.get(friendId);
                if (db == null) {
                    db = new DbWrapper(friendId, this);
                    mTableMap.put(friendId, db);
                }
            }
        }
        return db;
    }

    private final static String SQL_CREATE = "CREATE TABLE IF NOT EXISTS %s(_id  INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "msg_id TEXT UNIQUE ON CONFLICT REPLACE,"
            + "direction INTEGER,"
            + "url TEXT,"
            + "path TEXT,"
            + "time TEXT,"
            + "state INTEGER,"
            + "msg TEXT,"
            + "type INTEGER,"
            + "longitude REAL,"
            + "latitude REAL,"
            + "reportTime TEXT,"
            + "address TEXT,"
            + "title TEXT,"
            + "content TEXT,"
            + "target INTEGER,"
            + "contentUrl TEXT,"
            + "length INTEGER);";

    /**
     * CREATE TABLE IF NOT EXISTS makes repeated calls do nothing once the table exists. Since
     * onCreate is empty, this is the only place tables are created.
     */
    private static void checkTableExists(SQLiteDatabase db, String table) {
        String create = String.format(SQL_CREATE, table);
        db.execSQL(create);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    /**
     * Lists every table in sqlite_master whose name starts with "chat_" and, for each one, walks
     * every version from oldVersion to newVersion; only step 2 has work to do. Going from 1 to 2,
     * i=1 does nothing and i=2 runs the eight ALTER statements.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtils.e("************************数据库升级**************************");
        Cursor cursor = db.rawQuery("select name from sqlite_master where type='table' order by name", null);
        List<String> tables = new ArrayList<String>();
        while (cursor.moveToNext()) {// 遍历出表名
            String name = cursor.getString(0);
            if (name != null && name.startsWith("chat_")) {
                tables.add(name);
            }

        }
        cursor.close();
        for (String table : tables) {
            for (int i = oldVersion; i <= newVersion; ++i) {
                switch (i) {
                    case 2:
                        // All eight statements share one try block. An exception, for example from
                        // a column that already exists, skips the remaining statements for that
                        // table, is logged, and the loop moves on to the next table.
                        try {
                            db.execSQL(String.format(ALTER_TABLE_TOV1_1, table));
                            db.execSQL(String.format(ALTER_TABLE_TOV1_2, table));
                            db.execSQL(String.format(ALTER_TABLE_TOV1_3, table));
                            db.execSQL(String.format(ALTER_TABLE_TOV1_4, table));
                            db.execSQL(String.format(ALTER_TABLE_TOV1_5, table));
                            db.execSQL(String.format(ALTER_TABLE_TOV1_6, table));
                            db.execSQL(String.format(ALTER_TABLE_TOV1_7, table));
                            db.execSQL(String.format(ALTER_TABLE_TOV1_8, table));
                        } catch (Exception e) {
                            LogUtils.e("升级数据库发送错误:" + e);
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Removes the wrapper from the cache and marks it closed. An unknown friend id does nothing,
     * and the table and its rows stay in the file.
     */
    public void closeWrapper(String friendId) {
        DbWrapper wrap = (DbWrapper)mTableMap.remove(friendId);
        if (wrap != null) {
            wrap.close();
        }
    }

    public void addListener(ChatDatabase.UpdateListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    public void removeListener(ChatDatabase.UpdateListener listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    public void clearListeners() {
        mListeners.clear();
    }

    /**
     * Passes the raw user and friend ids, and runs on whichever thread performed the write.
     */
    private void dispatchUpdateExent(String friendId) {
        for (ChatDatabase.UpdateListener l : mListeners) {
            l.onUpdate(mUser, friendId);
        }
    }

    /**
     * 数据库的表"wrapper"(其实是适配器)，代理模式，
     */
    private static class DbWrapper implements ChatDatabase {

        /**
         * The raw friend id, used as the cache key and in listener callbacks; tableName holds the
         * processed form.
         */
        private String friend;
        private ChatDatabaseReal db;
        private String tableName;
        private boolean isClosed = false;

        /**
         * The table name is chat_ plus the processed friend id, so "f.2" becomes chat_f_2.
         */
        private DbWrapper(String friendId, ChatDatabaseReal open) {
            friend = friendId;
            db = open;
            tableName = String.format(TABLE_FORMAT, ChatDbFactory.processName(friendId));
        }

        /**
         * 数据库的使用之前，要确定当前表是否存在
         */
        private void checkCondition() {
            // Checked first because close() has set the owner reference to null, so this exception
            // is what callers of a closed wrapper get.
            if(isClosed) {throw new UnsupportedOperationException("Can't call query() after closed Dbwrapper");}
            SQLiteDatabase db = this.db.getWritableDatabase();
            checkTableExists(db, tableName);
        }

        /**
         * The map removal repeats the one closeWrapper already did and has no effect when the
         * entry is already gone.
         */
        private void close() {
            isClosed = true;
            if(db != null) {
                db.mTableMap.remove(friend);
            }
            db = null;
        }

        @Override
        public boolean isClosed() {
            return isClosed;
        }

        @Override
        public int delete(String whereClause, String[] whereArgs) {
            checkCondition();
            SQLiteDatabase db = this.db.getWritableDatabase();
            int res = db.delete(tableName, whereClause, whereArgs);
            // Listeners fire only when at least one row was deleted.
            if(res > 0) {
                this.db.dispatchUpdateExent(friend);
            }
            return res;
        }

        @Override
        public long insert(ContentValues values) {
            checkCondition();
            SQLiteDatabase db = this.db.getWritableDatabase();
            // SQLiteDatabase.insert returns the new row id, or -1 on failure, so only a successful
            // insert notifies listeners. Because msg_id is UNIQUE ON CONFLICT REPLACE, inserting
            // an existing msg_id replaces that row instead of failing.
            long res = db.insert(tableName, null, values);
            if(res > 0) {
                this.db.dispatchUpdateExent(friend);
            }
            return res;
        }

        @Override
        public Cursor query(String[] columns, String selection, String[] selectionArgs, String orderBy, String limit) {
            checkCondition();
            SQLiteDatabase db = this.db.getReadableDatabase();
            // No grouping and no having clause are used. The caller owns the returned Cursor and
            // must close it. Queries never notify listeners.
            return db.query(tableName, columns, selection, selectionArgs, null, null, orderBy, limit);
        }

        @Override
        public int update(ContentValues value, String whereClause, String[] whereArgs) {
            checkCondition();
            SQLiteDatabase db = this.db.getWritableDatabase();
            // Returns the number of rows changed; zero, meaning no row matched, sends no
            // notification.
            int res = db.update(tableName, value, whereClause, whereArgs);
            if(res > 0) {
                this.db.dispatchUpdateExent(friend);
            }
            return res;
        }

        @Override
        public void dropTable() {
            checkCondition();
            try{
                SQLiteDatabase db = this.db.getWritableDatabase();
                String sql = "DELETE FROM " + tableName;
                db.execSQL(sql);
            }catch (Exception e) {}
        }

    }
}
