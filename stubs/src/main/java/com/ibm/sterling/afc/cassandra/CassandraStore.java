// Stand-in for the host platform: entry to the Cassandra tables, and the statements tied to a commit.
package com.ibm.sterling.afc.cassandra;

import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.ResultSetFuture;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.Statement;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCDBContextListener;
import com.pelmevel.yfc.dblayer.YFCPostCommitListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CassandraStore {

    private static final String COMMIT_LISTENER = "CASSANDRA_COMMIT_LISTENER";

    private static final Map<Class<?>, TableAccessor<?>> ACCESSORS = new ConcurrentHashMap<>();

    private CassandraStore() {
    }

    /** The accessor of the Cassandra table of the entity class. */
    @SuppressWarnings("unchecked")
    public static <T> TableAccessor<T> access(Class<T> entityClass) {
        return (TableAccessor<T>) ACCESSORS.computeIfAbsent(entityClass, c -> new TableAccessor<T>(entityClass));
    }

    /** The statements waiting for the commit of ctx (created, and registered with ctx, on first use). */
    public static CommitListener getCommitListener(YFCDBContext ctx) {
        CommitListener listener = (CommitListener) ctx.getTxnObject(COMMIT_LISTENER);
        if (listener == null) {
            listener = new CommitListener();
            ctx.setTxnObject(COMMIT_LISTENER, listener);
            ctx.addListener(listener);
            ctx.addPostCommitListener(listener);
        }
        return listener;
    }

    /** Runs its statements just before the commit, or after a successful one; returns when they are done. */
    public static class CommitListener implements YFCDBContextListener, YFCPostCommitListener {

        private final List<Statement> beforeCommit = new ArrayList<>();
        private final List<Object[]> afterCommit = new ArrayList<>();

        public void doBeforeCommit(Statement stmt) {
            beforeCommit.add(stmt);
        }

        public void doAfterCommitAsync(Session session, Statement stmt, FutureCallback<ResultSet> callback) {
            afterCommit.add(new Object[] { session, stmt, callback });
        }

        public void beforeCommit(YFCDBContext ctx) {
            Session session = beforeCommit.isEmpty() ? null : CassandraSessionManager.getSession();
            for (Statement stmt : beforeCommit) {
                session.execute(stmt);
            }
            beforeCommit.clear();
        }

        @SuppressWarnings("unchecked")
        public void afterCommit(YFCDBContext ctx, boolean success) {
            ctx.removeTxnObject(COMMIT_LISTENER);
            if (success) {
                for (Object[] entry : afterCommit) {
                    ResultSetFuture future = ((Session) entry[0]).executeAsync((Statement) entry[1]);
                    if (entry[2] != null) {
                        Futures.addCallback(future, (FutureCallback<ResultSet>) entry[2], MoreExecutors.directExecutor());
                    }
                    future.getUninterruptibly();
                }
            }
            afterCommit.clear();
        }
    }
}
