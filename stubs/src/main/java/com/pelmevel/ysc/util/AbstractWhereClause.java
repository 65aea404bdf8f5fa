// Stand-in for the host platform: where clause over one entity, for whichever data store holds it.
package com.pelmevel.ysc.util;

import java.util.ArrayList;
import java.util.List;

/** Conditions are joined with AND; the where... and and... forms are the same. */
public abstract class AbstractWhereClause<T> {
    /** The data store a statement goes to. */
    public enum DBType {
        RELATIONAL, CASSANDRA, CASSANDRA_AND_RELATIONAL
    }

    /** One condition: column, SQL operator, value. */
    protected static final class Condition {
        final String column;
        final String op;
        final Object value;

        Condition(String column, String op, Object value) {
            this.column = column;
            this.op = op;
            this.value = value;
        }
    }

    protected final Class<T> entityClass;
    protected final List<Condition> conditions = new ArrayList<Condition>();

    protected AbstractWhereClause(Class<T> entityClass) {
        this.entityClass = entityClass;
    }

    public Class<T> getEntityClass() {
        return entityClass;
    }

    protected AbstractWhereClause<T> add(String column, String op, Object value) {
        conditions.add(new Condition(column, op, value));
        return this;
    }

    public AbstractWhereClause<T> whereEquals(String column, Object value) {
        return add(column, "=", value);
    }

    public AbstractWhereClause<T> andEquals(String column, Object value) {
        return add(column, "=", value);
    }

    public AbstractWhereClause<T> andNotEqualTo(String column, Object value) {
        return add(column, "<>", value);
    }

    public AbstractWhereClause<T> whereGreaterThan(String column, Object value) {
        return add(column, ">", value);
    }

    public AbstractWhereClause<T> andGreaterThanEqual(String column, Object value) {
        return add(column, ">=", value);
    }

    public AbstractWhereClause<T> andLessThan(String column, Object value) {
        return add(column, "<", value);
    }

    /** The conditions as a where clause on the relational database. */
    public RelationalWhereClause<T> getRelationalWhereClause() {
        if (this instanceof RelationalWhereClause) return (RelationalWhereClause<T>) this;
        RelationalWhereClause<T> r = new RelationalWhereClause<T>(entityClass);
        r.conditions.addAll(conditions);
        return r;
    }

    /** The conditions as a query on the entity's Cassandra table. */
    public CassandraWhereClause<T> getCassandraWhereClause() {
        CassandraWhereClause<T> c = new CassandraWhereClause<T>(entityClass);
        for (Condition k : conditions) {
            if ("=".equals(k.op)) c.andEquals(k.column, k.value);
            else if ("<>".equals(k.op)) c.andNotEqualTo(k.column, k.value);
            else if (">=".equals(k.op)) c.andGreaterThanEqual(k.column, k.value);
            else if ("<".equals(k.op)) c.andLessThan(k.column, k.value);
            else throw new UnsupportedOperationException("Operator " + k.op + " on " + k.column + " is not supported on Cassandra");
        }
        return c;
    }
}
