// Stand-in for the host platform: the one session to the Cassandra cluster.
package com.ibm.sterling.afc.cassandra;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;

public final class CassandraSessionManager {

    private static Session session;

    private CassandraSessionManager() {
    }

    /** Connects on first use; fails when Cassandra is not configured. */
    public static synchronized Session getSession() {
        if (session == null) {
            if (!PLTCassandraConfiguration.isConfigured()) {
                throw new IllegalStateException("Cassandra is not configured (yfs.cassandra.contactPoints is not set)");
            }
            Cluster cluster = Cluster.builder()
                    .addContactPoints(PLTCassandraConfiguration.getContactPoints().split("\\s*,\\s*"))
                    .withPort(PLTCassandraConfiguration.getPort())
                    .build();
            session = cluster.connect();
        }
        return session;
    }
}
