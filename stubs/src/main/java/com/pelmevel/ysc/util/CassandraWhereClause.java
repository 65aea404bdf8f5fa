// Stand-in for the host platform: conditions of a query on an entity's Cassandra table.
package com.pelmevel.ysc.util;

import com.ibm.sterling.afc.cassandra.CassandraStore;
import com.ibm.sterling.afc.cassandra.TableAccessor;
import com.ibm.sterling.afc.cassandra.WhereClause;


/** Conditions are joined with AND; the where... and and... forms are the same. */
public class CassandraWhereClause<T> {

    private final TableAccessor<T> accessor;
    private final WhereClause<T> whereClause;

    public CassandraWhereClause(Class<T> entityClass) {
        this.accessor = CassandraStore.access(entityClass);
        this.whereClause = new WhereClause<T>(accessor);
    }

    public TableAccessor<T> getTableAccessor() {
        return accessor;
    }

    public WhereClause<T> getWhereClause() {
        return whereClause;
    }

    public CassandraWhereClause<T> whereEquals(String column, Object value) {
        return andEquals(column, value);
    }

    public CassandraWhereClause<T> andEquals(String column, Object value) {
        whereClause.andEquals(column, value);
        return this;
    }

    public CassandraWhereClause<T> andNotEqualTo(String column, Object value) {
        whereClause.andNotEqualTo(column, value);
        return this;
    }

    public CassandraWhereClause<T> andGreaterThanEqual(String column, Object value) {
        whereClause.andGreaterThanEqual(column, value);
        return this;
    }

    public CassandraWhereClause<T> andLessThan(String column, Object value) {
        whereClause.andLessThan(column, value);
        return this;
    }

}
