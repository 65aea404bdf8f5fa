// Stand-in for the host platform: starts Cassandra queries on the table of an entity class.
package com.pelmevel.ysc.util;

public final class CassandraStatements {

    private CassandraStatements() {
    }

    /** An empty where clause on the Cassandra table of the entity class. */
    public static <T> CassandraWhereClause<T> on(Class<T> entityClass) {
        return new CassandraWhereClause<T>(entityClass);
    }
}
