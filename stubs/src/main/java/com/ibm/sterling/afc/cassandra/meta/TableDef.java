// Stand-in for the host platform: definition of a Cassandra table (keyspace, keys, columns).
package com.ibm.sterling.afc.cassandra.meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableDef {

    private final String keyspace;
    private final String tableName;
    private final Attrs attrs;

    public TableDef(String keyspace, String tableName, List<String> partitionKeyColumns, List<String> clusteringColumns,
            List<String> columns, Map<String, String> entityColumns) {
        this.keyspace = keyspace;
        this.tableName = tableName;
        this.attrs = new Attrs(partitionKeyColumns, clusteringColumns, columns, entityColumns);
    }

    public String getKeyspace() {
        return keyspace;
    }

    public String getTableName() {
        return tableName;
    }

    public Attrs getAttrs() {
        return attrs;
    }

    /**
     * The columns of the table, the entity columns they hold (a column holds the entity column of
     * its own name unless the table's map names another: pc holds PRODUCT_CLASS) and their XML
     * names: ITEM_ID is the attribute ItemId (matched without regard to case, so ItemID finds it too).
     */
    public static class Attrs {

        private final List<String> partitionKeyColumns;
        private final List<String> clusteringColumns;
        private final Map<String, String> xmlNameToColumn = new LinkedHashMap<>();
        private final Map<String, String> columnToXmlName = new LinkedHashMap<>();
        private final Map<String, String> entityColToColumn = new LinkedHashMap<>();
        private final Map<String, String> columnToEntityCol = new LinkedHashMap<>();

        Attrs(List<String> partitionKeyColumns, List<String> clusteringColumns, List<String> columns, Map<String, String> entityColumns) {
            this.partitionKeyColumns = Collections.unmodifiableList(new ArrayList<>(partitionKeyColumns));
            this.clusteringColumns = Collections.unmodifiableList(new ArrayList<>(clusteringColumns));
            for (String column : columns) {
                String entityCol = entityColumns.getOrDefault(column, column.toUpperCase());
                String xmlName = toXMLName(entityCol);
                xmlNameToColumn.put(xmlName.toUpperCase(), column);
                columnToXmlName.put(column.toUpperCase(), xmlName);
                entityColToColumn.put(column.toUpperCase(), column);
                entityColToColumn.put(entityCol, column);
                columnToEntityCol.put(column.toUpperCase(), entityCol);
            }
        }

        /** The column holding the entity column (or named so), in any case. */
        public String getColForEntityCol(String name) {
            return entityColToColumn.getOrDefault(name.toUpperCase(), name.toLowerCase());
        }

        public String getEntityColForCol(String column) {
            return columnToEntityCol.get(column.toUpperCase());
        }

        public List<String> getPartitionKeyColumns() {
            return partitionKeyColumns;
        }

        public List<String> getClusteringColumns() {
            return clusteringColumns;
        }

        public List<String> getColumns() {
            return new ArrayList<>(columnToXmlName.keySet());
        }

        public String getColForXMLName(String xmlName) {
            return xmlNameToColumn.get(xmlName.toUpperCase());
        }

        public String getXMLNameForCol(String column) {
            return columnToXmlName.get(column.toUpperCase());
        }

        private static String toXMLName(String column) {
            StringBuilder sb = new StringBuilder();
            for (String part : column.toLowerCase().split("_")) {
                if (!part.isEmpty()) {
                    sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
                }
            }
            return sb.toString();
        }
    }
}
