// Stand-in for the host platform: whether Cassandra is used, and its keyspace.
package com.ibm.sterling.afc.cassandra;

public final class PLTCassandraUtil {

    private PLTCassandraUtil() {
    }

    public static boolean isEnabled() {
        return PLTCassandraConfiguration.isConfigured();
    }

    public static String getKeyspaceName() {
        return PLTCassandraConfiguration.getDefaultKeyspaceName();
    }
}
