// Stands in for xUtils 2 (com.lidroid.xutils), which no registry serves: only the members the app uses.
package com.lidroid.xutils.db.sqlite;

import com.lidroid.xutils.db.table.TableUtils;

import java.util.ArrayList;
import java.util.List;

/** A query on a bean's table: where/and conditions, ordering and a row limit. */
public class Selector {

    private final Class<?> entityType;
    private WhereBuilder where;
    private final List<String> orderBy = new ArrayList<String>();
    private int limit;

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    public Selector where(String columnName, String op, Object value) {
        where = WhereBuilder.b(columnName, op, value);
        return this;
    }

    public Selector and(String columnName, String op, Object value) {
        // If where() was not called first, and() starts the condition here, whereas xUtils 2 calls
        // and() on a null WhereBuilder and throws a NullPointerException.
        if (where == null) {
            where = WhereBuilder.b(columnName, op, value);
        } else {
            where.and(columnName, op, value);
        }
        return this;
    }

    public Selector orderBy(String columnName) {
        orderBy.add(columnName);
        return this;
    }

    public Selector orderBy(String columnName, boolean desc) {
        orderBy.add(columnName + (desc ? " DESC" : ""));
        return this;
    }

    public Selector limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    /** The WHERE condition, or null when there is none. */
    public WhereBuilder getWhere() {
        return where;
    }

    /** SELECT over the bean's table; a maxRows above 0 overrides the selector's own limit. */
    public String toSql(String columns, int maxRows) {
        StringBuilder sql = new StringBuilder("SELECT ").append(columns).append(" FROM \"")
                .append(TableUtils.getTableName(entityType)).append('"');
        if (where != null) {
            sql.append(" WHERE ").append(where.toSql());
        }
        if (!orderBy.isEmpty()) {
            sql.append(" ORDER BY ");
            for (int i = 0; i < orderBy.size(); i++) {
                sql.append(i > 0 ? ", " : "").append(orderBy.get(i));
            }
        }
        int rows = maxRows > 0 ? maxRows : limit;
        if (rows > 0) {
            sql.append(" LIMIT ").append(rows);
        }
        return sql.toString();
    }
}
