// Stand-in for the host platform: receives the results of queries run asynchronously.
package com.ibm.sterling.afc.cassandra;

import com.datastax.driver.core.ResultSet;

public interface IPLTCassandraResultSetHandler {

    void handleResultSet(ResultSet rs) throws Exception;

    void handleException(Throwable t);

    boolean hasExceptionOccured();

    Exception getException();
}
