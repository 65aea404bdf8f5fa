// Stand-in for the host platform: the one session to the Cassandra cluster.
package com.ibm.sterling.afc.cassandra;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public final class CassandraSessionManager {

    private static Session session;

    private CassandraSessionManager() {
    }

    /**
     * Connects on first use, creating the keyspace (replication factor 1) and the tables of the
     * classpath resource /cassandra.cql when missing; fails when Cassandra is not configured.
     */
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
            String keyspace = PLTCassandraConfiguration.getDefaultKeyspaceName();
            session.execute("CREATE KEYSPACE IF NOT EXISTS " + keyspace
                    + " WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
            session.execute("USE " + keyspace);
            try (InputStream in = CassandraSessionManager.class.getResourceAsStream("/cassandra.cql")) {
                for (String cql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                    if (!cql.isBlank()) {
                        session.execute(cql);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return session;
    }
}
