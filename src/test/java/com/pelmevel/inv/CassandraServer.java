package com.pelmevel.inv;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.cassandra.service.CassandraDaemon;

/** A Cassandra server in this JVM for the Cassandra path: loopback only, storage under target/cassandra, JMX off. */
public final class CassandraServer {
    private static CassandraDaemon daemon;

    private CassandraServer() {
    }

    /** Starts the server on the port (0: a free one) and returns the port once it serves CQL. */
    public static int start(int port) throws IOException {
        // Binding a socket to port 0 reveals a free port, and closing it leaves the port for
        // Cassandra.
        if (port == 0) {
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
        }
        Path dir = Paths.get("target/cassandra").toAbsolutePath();
        Files.createDirectories(dir);
        Path yaml = dir.resolve("cassandra.yaml");
        // One node with one token, on loopback. Storage takes the CQL port plus one, e.g. 9043 for
        // 9042.
        Files.writeString(yaml, "cluster_name: inventory\nnum_tokens: 1\nlisten_address: 127.0.0.1\nrpc_address: 127.0.0.1\n"
                + "native_transport_port: " + port + "\nstorage_port: " + (port + 1) + "\n"
                + "seed_provider: [{class_name: org.apache.cassandra.locator.SimpleSeedProvider, parameters: [{seeds: \"127.0.0.1\"}]}]\n"
                + "commitlog_sync: periodic\ncommitlog_sync_period: 10s\npartitioner: org.apache.cassandra.dht.Murmur3Partitioner\n"
                + "endpoint_snitch: SimpleSnitch\nstorage_compatibility_mode: NONE\n");
        System.setProperty("cassandra.config", yaml.toUri().toString());
        System.setProperty("cassandra-foreground", "true");
        System.setProperty("cassandra.storagedir", dir.toString());
        // A single node has no peers, so startup does not wait for gossip.
        System.setProperty("cassandra.skip_wait_for_gossip_to_settle", "0");
        daemon = new CassandraDaemon(true);
        daemon.activate();
        return port;
    }

    public static void stop() {
        daemon.deactivate();
    }

    /** Serves on yfs.cassandra.port (default 9042) until the JVM is stopped. */
    public static void main(String[] args) throws IOException {
        // Starts on 9042 unless yfs.cassandra.port names another port.
        System.out.println("Cassandra serves on 127.0.0.1:" + start(Integer.getInteger("yfs.cassandra.port", 9042)));
    }
}
