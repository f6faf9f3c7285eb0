// Stands in for xUtils 2 (com.lidroid.xutils), which no registry serves: only the members the app uses.
package com.lidroid.xutils.db.sqlite;

import com.lidroid.xutils.db.table.TableUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A WHERE condition of terms "column op value" joined by AND. Values are bound as parameters; a null
 * value compared with "=" or "!=" becomes IS NULL / IS NOT NULL.
 */
public class WhereBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> args = new ArrayList<Object>();

    private WhereBuilder() {
    }

    public static WhereBuilder b(String columnName, String op, Object value) {
        return new WhereBuilder().append(null, columnName, op, value);
    }

    public WhereBuilder and(String columnName, String op, Object value) {
        return append("AND", columnName, op, value);
    }

    private WhereBuilder append(String join, String columnName, String op, Object value) {
        if (join != null && sql.length() > 0) {
            sql.append(' ').append(join).append(' ');
        }
        sql.append(columnName).append(' ');
        if (value == null && ("=".equals(op.trim()) || "==".equals(op.trim()))) {
            sql.append("IS NULL");
        } else if (value == null && ("!=".equals(op.trim()) || "<>".equals(op.trim()))) {
            sql.append("IS NOT NULL");
        } else {
            // Each value is bound to a ? here, while xUtils 2 writes it into the SQL text as a
            // literal, quoting text, and expands a collection or array for IN and BETWEEN.
            sql.append(op).append(" ?");
            args.add(TableUtils.toDbValue(value));
        }
        return this;
    }

    /** The condition with a ? for each value (no "WHERE"). */
    public String toSql() {
        return sql.toString();
    }

    /** The values for the condition's ?s, in order. */
    public List<Object> getArgs() {
        return Collections.unmodifiableList(args);
    }
}
