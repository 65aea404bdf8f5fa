// Stand-in for the host platform: the Cassandra tables, read from the cluster's metadata.
package com.ibm.sterling.afc.cassandra.meta;

import com.datastax.driver.core.ColumnMetadata;
import com.datastax.driver.core.KeyspaceMetadata;
import com.datastax.driver.core.TableMetadata;
import com.ibm.sterling.afc.cassandra.CassandraSessionManager;
import com.ibm.sterling.afc.cassandra.PLTCassandraConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Schema {

    private static final Schema INSTANCE = new Schema();

    private final Map<String, TableDef> tables = new ConcurrentHashMap<>();

    public static Schema getInstance() {
        return INSTANCE;
    }

    /**
     * The table of the default keyspace with that name (any case); fails when Cassandra is not configured.
     * The table's comment maps entity columns to the columns holding them ("PRODUCT_CLASS=pc SHIP_NODE=node").
     */
    public TableDef getTableDefForName(String tableName) {
        return tables.computeIfAbsent(tableName.toUpperCase(), this::readTableDef);
    }

    private TableDef readTableDef(String tableName) {
        String keyspace = PLTCassandraConfiguration.getDefaultKeyspaceName();
        KeyspaceMetadata ksm = CassandraSessionManager.getSession().getCluster().getMetadata().getKeyspace(keyspace);
        TableMetadata tm = ksm == null ? null : ksm.getTable(tableName.toLowerCase());
        if (tm == null) {
            throw new IllegalArgumentException("No Cassandra table " + keyspace + "." + tableName);
        }
        Map<String, String> entityColumns = new HashMap<>();
        for (String m : tm.getOptions().getComment().split(" ")) {
            String[] entityAndColumn = m.split("=");
            if (entityAndColumn.length == 2) {
                entityColumns.put(entityAndColumn[1], entityAndColumn[0]);
            }
        }
        return new TableDef(keyspace, tm.getName(), names(tm.getPartitionKey()), names(tm.getClusteringColumns()),
                names(tm.getColumns()), entityColumns);
    }

    private static List<String> names(List<ColumnMetadata> columns) {
        List<String> names = new ArrayList<>();
        for (ColumnMetadata c : columns) {
            names.add(c.getName());
        }
        return names;
    }
}
