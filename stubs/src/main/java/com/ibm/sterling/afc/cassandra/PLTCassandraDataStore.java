// Stand-in for the host platform: runs CQL on the Cassandra session.
package com.ibm.sterling.afc.cassandra;

import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.ResultSetFuture;
import com.datastax.driver.core.querybuilder.Insert;
import com.datastax.driver.core.querybuilder.QueryBuilder;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Every member fails with "Cassandra is not configured" when it is not. */
public class PLTCassandraDataStore {

    private static final PLTCassandraDataStore INSTANCE = new PLTCassandraDataStore();

    public static PLTCassandraDataStore getInstance() {
        return INSTANCE;
    }

    /** Runs the query built (its values written inline) and returns its rows. */
    public static ResultSet execute(PLTQueryBuilder cql) {
        return CassandraSessionManager.getSession().execute(cql.getReadableWhereClause(true));
    }

    /**
     * Runs the queries in parallel and hands each result (or failure) to the handler; returns when
     * all are handled.
     */
    public static void executeAsync(List<PLTQueryBuilder> cqls, IPLTCassandraResultSetHandler handler) {
        List<ResultSetFuture> futures = new ArrayList<>();
        try {
            for (PLTQueryBuilder cql : cqls) {
                futures.add(CassandraSessionManager.getSession().executeAsync(cql.getReadableWhereClause(true)));
            }
            for (ResultSetFuture future : futures) {
                handler.handleResultSet(future.getUninterruptibly());
            }
        } catch (Exception e) {
            handler.handleException(e);
        }
    }

    public Object query(String cql) {
        return CassandraSessionManager.getSession().execute(cql);
    }

    public ResultSet execute(String cql) {
        return CassandraSessionManager.getSession().execute(cql);
    }

    /** Starts the statement and does not wait for it. */
    public void executeAsync(String cql) {
        CassandraSessionManager.getSession().executeAsync(cql);
    }

    /** Inserts one row: column name to value (dates as timestamps). */
    public void insert(String tableName, Map<String, Object> values) {
        Insert insert = QueryBuilder.insertInto(PLTCassandraConfiguration.getDefaultKeyspaceName(), tableName);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            insert.value(e.getKey(), toCassandraValue(e.getValue()));
        }
        CassandraSessionManager.getSession().execute(insert);
    }

    /** The value as the driver stores it: a YDate becomes a java.util.Date. */
    public static Object toCassandraValue(Object value) {
        return value instanceof YDate ? ((YDate) value).toDate() : value;
    }
}
