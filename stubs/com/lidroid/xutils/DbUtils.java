// Stands in for xUtils 2 (com.lidroid.xutils), which no registry serves: only the members the app uses.
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.TableUtils;
import com.lidroid.xutils.db.table.TableUtils.ColumnInfo;
import com.lidroid.xutils.db.table.TableUtils.Table;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores beans in an SQLite database of the app through Android's SQLiteDatabase, one table per bean
 * class (see TableUtils for the mapping). A table is created when a bean of its class is first saved;
 * reading a table that does not exist gives null (findAll, findFirst) or 0 (count), and updating or
 * deleting in it does nothing. All values are bound as parameters. One instance serves each database
 * file.
 */
public class DbUtils {

    private static final Map<String, DbUtils> INSTANCES = new HashMap<String, DbUtils>();

    private final SQLiteDatabase database;

    private DbUtils(SQLiteDatabase database) {
        this.database = database;
    }

    public static DbUtils create(Context context) {
        return create(context, "xUtils.db");
    }

    public static synchronized DbUtils create(Context context, String dbName) {
        String path = context.getDatabasePath(dbName).getAbsolutePath();
        DbUtils db = INSTANCES.get(path);
        if (db == null || !db.database.isOpen()) {
            db = new DbUtils(context.getApplicationContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
            INSTANCES.put(path, db);
        }
        return db;
    }

    // ---- tables

    public void createTableIfNotExist(Class<?> entityType) throws DbException {
        try {
            database.execSQL(TableUtils.getTable(entityType).createSql());
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    public void dropTable(Class<?> entityType) throws DbException {
        execNonQuery("DROP TABLE IF EXISTS \"" + TableUtils.getTableName(entityType) + "\"");
    }

    public void execNonQuery(String sql) throws DbException {
        try {
            database.execSQL(sql);
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    private boolean tableIsExist(Class<?> entityType) throws DbException {
        try {
            SQLiteStatement statement = database.compileStatement(
                    "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?");
            try {
                statement.bindString(1, TableUtils.getTableName(entityType));
                return statement.simpleQueryForLong() > 0;
            } finally {
                statement.close();
            }
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    // ---- writing

    /** Inserts the bean; a generated key is not written back into it. */
    public void save(Object entity) throws DbException {
        createTableIfNotExist(entity.getClass());
        insert(entity);
    }

    /** Inserts the bean and writes a generated key back into it; true when a row was inserted. */
    public boolean saveBindingId(Object entity) throws DbException {
        createTableIfNotExist(entity.getClass());
        Table table = TableUtils.getTable(entity.getClass());
        long rowId = insert(entity);
        if (rowId == -1) {
            return false;
        }
        if (table.isAutoIncrement()) {
            table.setIdValue(entity, rowId);
        }
        return true;
    }

    public void saveAll(List<?> entities) throws DbException {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        createTableIfNotExist(entities.get(0).getClass());
        database.beginTransaction();
        try {
            for (Object entity : entities) {
                insert(entity);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * A bean whose generated key is still 0 is inserted (and gets its key); otherwise the row with its
     * key is replaced by the bean, or inserted when there is none.
     */
    public void saveOrUpdate(Object entity) throws DbException {
        createTableIfNotExist(entity.getClass());
        saveOrUpdateRow(entity);
    }

    public void saveOrUpdateAll(List<?> entities) throws DbException {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        createTableIfNotExist(entities.get(0).getClass());
        database.beginTransaction();
        try {
            for (Object entity : entities) {
                saveOrUpdateRow(entity);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    private void saveOrUpdateRow(Object entity) throws DbException {
        Table table = TableUtils.getTable(entity.getClass());
        Object id = table.getIdValue(entity);
        if (id == null) {
            long rowId = insert(entity);
            if (rowId != -1 && table.isAutoIncrement()) {
                table.setIdValue(entity, rowId);
            }
            return;
        }
        List<Object> args = new ArrayList<Object>();
        StringBuilder names = new StringBuilder("\"").append(table.id.name).append('"');
        StringBuilder marks = new StringBuilder("?");
        args.add(id);
        for (ColumnInfo c : table.columns) {
            names.append(", \"").append(c.name).append('"');
            marks.append(", ?");
            args.add(c.getDbValue(entity));
        }
        exec("INSERT OR REPLACE INTO \"" + table.name + "\" (" + names + ") VALUES (" + marks + ")", args);
    }

    /** Inserts every column but a generated key; returns the new row id, or -1. */
    private long insert(Object entity) throws DbException {
        Table table = TableUtils.getTable(entity.getClass());
        List<Object> args = new ArrayList<Object>();
        List<ColumnInfo> cols = new ArrayList<ColumnInfo>(table.columns);
        Object id = table.getIdValue(entity);
        if (id != null || !table.isAutoIncrement()) {
            cols.add(0, table.id);
        }
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (ColumnInfo c : cols) {
            names.append(names.length() > 0 ? ", " : "").append('"').append(c.name).append('"');
            marks.append(marks.length() > 0 ? ", ?" : "?");
            args.add(c.getDbValue(entity));
        }
        String sql = cols.isEmpty() ? "INSERT INTO \"" + table.name + "\" DEFAULT VALUES"
                : "INSERT INTO \"" + table.name + "\" (" + names + ") VALUES (" + marks + ")";
        try {
            SQLiteStatement statement = database.compileStatement(sql);
            try {
                bind(statement, args);
                return statement.executeInsert();
            } finally {
                statement.close();
            }
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    /**
     * Writes the named columns (all but the key when none are named) of the bean into every row where
     * the condition holds.
     */
    public void update(Object entity, WhereBuilder whereBuilder, String... updateColumnNames) throws DbException {
        Table table = TableUtils.getTable(entity.getClass());
        if (!tableIsExist(entity.getClass())) {
            return;
        }
        List<ColumnInfo> cols = new ArrayList<ColumnInfo>();
        if (updateColumnNames == null || updateColumnNames.length == 0) {
            cols.addAll(table.columns);
        } else {
            for (String name : updateColumnNames) {
                ColumnInfo c = table.find(name);
                if (c == null) {
                    // An unknown column name throws here, unlike xUtils, which updates only the
                    // bean's columns whose names are listed and skips other names.
                    throw new DbException("no column " + name + " in " + table.name + " (" + Arrays.toString(updateColumnNames) + ")");
                }
                cols.add(c);
            }
        }
        List<Object> args = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder("UPDATE \"").append(table.name).append("\" SET ");
        for (int i = 0; i < cols.size(); i++) {
            sql.append(i > 0 ? ", " : "").append('"').append(cols.get(i).name).append("\" = ?");
            args.add(cols.get(i).getDbValue(entity));
        }
        if (whereBuilder != null) {
            sql.append(" WHERE ").append(whereBuilder.toSql());
            args.addAll(whereBuilder.getArgs());
        }
        exec(sql.toString(), args);
    }

    public void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
        if (!tableIsExist(entityType)) {
            return;
        }
        List<Object> args = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder("DELETE FROM \"").append(TableUtils.getTableName(entityType)).append('"');
        if (whereBuilder != null) {
            sql.append(" WHERE ").append(whereBuilder.toSql());
            args.addAll(whereBuilder.getArgs());
        }
        exec(sql.toString(), args);
    }

    private void exec(String sql, List<Object> args) throws DbException {
        try {
            database.execSQL(sql, args.toArray());
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    // ---- reading

    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        return findAll(Selector.from(entityType));
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> findAll(Selector selector) throws DbException {
        if (!tableIsExist(selector.getEntityType())) {
            return null;
        }
        return (List<T>) query(selector, 0);
    }

    public <T> T findFirst(Class<T> entityType) throws DbException {
        return findFirst(Selector.from(entityType));
    }

    @SuppressWarnings("unchecked")
    public <T> T findFirst(Selector selector) throws DbException {
        if (!tableIsExist(selector.getEntityType())) {
            return null;
        }
        List<Object> rows = query(selector, 1);
        return rows.isEmpty() ? null : (T) rows.get(0);
    }

    public long count(Selector selector) throws DbException {
        if (!tableIsExist(selector.getEntityType())) {
            return 0;
        }
        try {
            SQLiteStatement statement = database.compileStatement(selector.toSql("COUNT(*)", 0));
            try {
                bind(statement, whereArgs(selector));
                return statement.simpleQueryForLong();
            } finally {
                statement.close();
            }
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    private List<Object> query(Selector selector, int maxRows) throws DbException {
        Table table = TableUtils.getTable(selector.getEntityType());
        final List<Object> args = whereArgs(selector);
        List<Object> result = new ArrayList<Object>();
        Cursor cursor = null;
        try {
            cursor = database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
                @Override
                public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                    bind(query, args);
                    return new SQLiteCursor(driver, editTable, query);
                }
            }, selector.toSql("*", maxRows), null, null);
            while (cursor.moveToNext()) {
                result.add(table.read(cursor));
            }
        } catch (RuntimeException e) {
            throw new DbException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    private static List<Object> whereArgs(Selector selector) {
        WhereBuilder where = selector.getWhere();
        return where == null ? new ArrayList<Object>() : where.getArgs();
    }

    private static void bind(SQLiteProgram program, List<Object> args) {
        for (int i = 0; i < args.size(); i++) {
            Object value = args.get(i);
            int index = i + 1;
            if (value == null) {
                program.bindNull(index);
            } else if (value instanceof Long) {
                program.bindLong(index, (Long) value);
            } else if (value instanceof Double) {
                program.bindDouble(index, (Double) value);
            } else if (value instanceof byte[]) {
                program.bindBlob(index, (byte[]) value);
            } else {
                program.bindString(index, value.toString());
            }
        }
    }
}
