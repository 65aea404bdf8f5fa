// Stand-in for the host platform: the conditions of a CQL query on one table, with bound values.
package com.ibm.sterling.afc.cassandra;

import java.util.ArrayList;
import java.util.List;

public class WhereClause<T> {

    private final TableAccessor<T> accessor;
    private final List<String> conditions = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();
    private final List<String> nullColumns = new ArrayList<>();

    public WhereClause(TableAccessor<T> accessor) {
        this.accessor = accessor;
    }

    public TableAccessor<T> getTableAccessor() {
        return accessor;
    }

    public WhereClause<T> andEquals(String column, Object value) {
        return and(column, "=", value);
    }

    public WhereClause<T> andGreaterThanEqual(String column, Object value) {
        return and(column, ">=", value);
    }

    public WhereClause<T> andLessThan(String column, Object value) {
        return and(column, "<", value);
    }

    public WhereClause<T> andNotEqualTo(String column, Object value) {
        return and(column, "!=", value);
    }

    /** "column = null" matches the rows that have no value there (CQL has no such condition: a read checks the rows). */
    private WhereClause<T> and(String column, String op, Object value) {
        if (value == null && "=".equals(op)) {
            nullColumns.add(accessor.getTableDef().getAttrs().getColForEntityCol(column));
            return this;
        }
        conditions.add(accessor.getTableDef().getAttrs().getColForEntityCol(column) + " " + op + " ?");
        values.add(PLTCassandraDataStore.toCassandraValue(value));
        return this;
    }

    /** " WHERE a = ? AND b >= ?", or "" without conditions. */
    public String getCql() {
        return conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
    }

    public List<Object> getValues() {
        return values;
    }

    public List<String> getNullColumns() {
        return nullColumns;
    }
}
