// Stand-in for the host platform: where the Cassandra cluster is (not configured unless its contact points are set).
package com.ibm.sterling.afc.cassandra;

import com.sterlingcommerce.woodstock.util.frame.Manager;

/**
 * Read from the properties yfs.cassandra.contactPoints (comma separated hosts), yfs.cassandra.port
 * and yfs.cassandra.keyspace (system properties, or yfs.properties). Without contact points,
 * Cassandra is not configured and the project keeps to the relational database.
 */
public final class PLTCassandraConfiguration {

    private PLTCassandraConfiguration() {
    }

    public static boolean isConfigured() {
        return !getContactPoints().isEmpty();
    }

    public static String getContactPoints() {
        return Manager.getProperty("yfs", "yfs.cassandra.contactPoints", "");
    }

    public static int getPort() {
        return Manager.getIntProperty("yfs", "yfs.cassandra.port", 9042);
    }

    public static String getDefaultKeyspaceName() {
        return Manager.getProperty("yfs", "yfs.cassandra.keyspace", "inventory");
    }
}
