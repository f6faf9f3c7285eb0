// Stands in for xUtils 2 (com.lidroid.xutils), which no registry serves: only the members the app uses.
package com.lidroid.xutils.db.table;

import android.database.Cursor;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * How a bean class maps to a table. The table is named after the class's full name with '.' turned
 * into '_'. Every non-static field of the class and its superclasses whose type can be stored
 * (primitives and their boxes, String, Date, byte[]) is a column named after the field or after its
 * @Column; the key is the @Id field, else a field named "id" or "_id". An int or long key is
 * AUTOINCREMENT, and 0 means "not stored yet". Booleans are stored as 1/0 and dates as milliseconds.
 */
public class TableUtils {

    private static final Map<Class<?>, Table> TABLES = new HashMap<Class<?>, Table>();

    private TableUtils() {
    }

    public static String getTableName(Class<?> entityType) {
        return entityType.getName().replace('.', '_');
    }

    public static synchronized Table getTable(Class<?> entityType) {
        Table table = TABLES.get(entityType);
        if (table == null) {
            table = new Table(entityType);
            TABLES.put(entityType, table);
        }
        return table;
    }

    /** The value a bound SQL parameter takes for a Java value (also for values in where clauses). */
    public static Object toDbValue(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        }
        if (value instanceof java.util.Date) {
            return ((java.util.Date) value).getTime();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null || value instanceof String || value instanceof byte[]) {
            return value;
        }
        return value.toString();
    }

    public static final class Table {
        public final String name;
        public final ColumnInfo id;
        /** Every column but the key. */
        public final List<ColumnInfo> columns;
        private final Class<?> type;

        Table(Class<?> type) {
            this.type = type;
            this.name = getTableName(type);
            List<ColumnInfo> cols = new ArrayList<ColumnInfo>();
            Set<String> seen = new HashSet<String>();
            ColumnInfo idColumn = null;
            ColumnInfo namedId = null;
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    // Fields marked @Transient still become columns here, unlike xUtils, which
                    // leaves them out of the table.
                    if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic() || sqlType(f.getType()) == null
                            || !seen.add(f.getName())) {
                        continue;
                    }
                    f.setAccessible(true);
                    Id idAnnotation = f.getAnnotation(Id.class);
                    if (idAnnotation != null && idColumn == null) {
                        String name = idAnnotation.column().length() > 0 ? idAnnotation.column() : f.getName();
                        idColumn = new ColumnInfo(f, name, null);
                        continue;
                    }
                    Column column = f.getAnnotation(Column.class);
                    String name = column != null && column.column().length() > 0 ? column.column() : f.getName();
                    String defaultValue = column != null && column.defaultValue().length() > 0 ? column.defaultValue() : null;
                    ColumnInfo info = new ColumnInfo(f, name, defaultValue);
                    if (namedId == null && ("id".equals(f.getName()) || "_id".equals(f.getName()))) {
                        namedId = info;
                    }
                    cols.add(info);
                }
            }
            if (idColumn == null && namedId != null) {
                idColumn = namedId;
                cols.remove(namedId);
            }
            if (idColumn == null) {
                throw new IllegalArgumentException(type.getName() + " has no id field (@Id, id or _id)");
            }
            this.id = idColumn;
            this.columns = Collections.unmodifiableList(cols);
        }

        public boolean isAutoIncrement() {
            Class<?> t = id.field.getType();
            return t == int.class || t == Integer.class || t == long.class || t == Long.class;
        }

        /** The key's value, or null while an AUTOINCREMENT key is still 0 (not stored yet). */
        public Object getIdValue(Object entity) {
            Object value = id.getDbValue(entity);
            if (isAutoIncrement() && (value == null || ((Number) value).longValue() == 0)) {
                return null;
            }
            return value;
        }

        public void setIdValue(Object entity, long rowId) {
            try {
                Class<?> t = id.field.getType();
                if (t == int.class || t == Integer.class) {
                    id.field.set(entity, (int) rowId);
                } else {
                    id.field.set(entity, rowId);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        public ColumnInfo find(String columnName) {
            if (id.name.equals(columnName)) {
                return id;
            }
            for (ColumnInfo c : columns) {
                if (c.name.equals(columnName)) {
                    return c;
                }
            }
            return null;
        }

        public String createSql() {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(name).append("\" (\"")
                    .append(id.name).append("\" ");
            sql.append(isAutoIncrement() ? "INTEGER PRIMARY KEY AUTOINCREMENT" : id.sqlType + " PRIMARY KEY");
            // Only each column's type and DEFAULT are written, while xUtils also adds UNIQUE, NOT
            // NULL and CHECK from @Unique, @NotNull and @Check.
            for (ColumnInfo c : columns) {
                sql.append(", \"").append(c.name).append("\" ").append(c.sqlType);
                if (c.defaultValue != null) {
                    sql.append(" DEFAULT ").append(c.defaultLiteral());
                }
            }
            return sql.append(")").toString();
        }

        /** A new bean filled from the cursor's current row; columns the bean lacks are skipped. */
        public Object read(Cursor cursor) {
            Object entity;
            try {
                java.lang.reflect.Constructor<?> ctor = type.getDeclaredConstructor();
                ctor.setAccessible(true);
                entity = ctor.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("cannot create " + type.getName(), e);
            }
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                ColumnInfo c = find(cursor.getColumnName(i));
                if (c != null) {
                    c.set(entity, cursor, i);
                }
            }
            return entity;
        }
    }

    public static final class ColumnInfo {
        public final String name;
        public final Field field;
        final String sqlType;
        final String defaultValue;

        ColumnInfo(Field field, String name, String defaultValue) {
            this.field = field;
            this.name = name;
            this.sqlType = sqlType(field.getType());
            this.defaultValue = defaultValue;
        }

        public Object getDbValue(Object entity) {
            try {
                return toDbValue(field.get(entity));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        String defaultLiteral() {
            if (!"TEXT".equals(sqlType) && defaultValue.matches("-?\\d+(\\.\\d+)?")) {
                return defaultValue;
            }
            return quote(defaultValue);
        }

        private static String quote(String s) {
            return "'" + s.replace("'", "''") + "'";
        }

        void set(Object entity, Cursor cursor, int i) {
            Class<?> t = field.getType();
            try {
                if (cursor.isNull(i)) {
                    if (!t.isPrimitive()) {
                        field.set(entity, null);
                    }
                } else if (t == String.class) {
                    field.set(entity, cursor.getString(i));
                } else if (t == int.class || t == Integer.class) {
                    field.set(entity, cursor.getInt(i));
                } else if (t == long.class || t == Long.class) {
                    field.set(entity, cursor.getLong(i));
                } else if (t == boolean.class || t == Boolean.class) {
                    field.set(entity, cursor.getInt(i) == 1);
                } else if (t == double.class || t == Double.class) {
                    field.set(entity, cursor.getDouble(i));
                } else if (t == float.class || t == Float.class) {
                    field.set(entity, cursor.getFloat(i));
                } else if (t == short.class || t == Short.class) {
                    field.set(entity, cursor.getShort(i));
                } else if (t == byte.class || t == Byte.class) {
                    field.set(entity, (byte) cursor.getInt(i));
                } else if (t == char.class || t == Character.class) {
                    String s = cursor.getString(i);
                    if (s.length() > 0) {
                        field.set(entity, s.charAt(0));
                    }
                } else if (t == java.sql.Date.class) {
                    field.set(entity, new java.sql.Date(cursor.getLong(i)));
                } else if (t == java.util.Date.class) {
                    field.set(entity, new java.util.Date(cursor.getLong(i)));
                } else if (t == byte[].class) {
                    field.set(entity, cursor.getBlob(i));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static String sqlType(Class<?> t) {
        if (t == String.class || t == char.class || t == Character.class) {
            return "TEXT";
        }
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
                || t == Short.class || t == byte.class || t == Byte.class || t == boolean.class || t == Boolean.class
                || java.util.Date.class.isAssignableFrom(t)) {
            return "INTEGER";
        }
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
            return "REAL";
        }
        if (t == byte[].class) {
            return "BLOB";
        }
        return null;
    }
}
