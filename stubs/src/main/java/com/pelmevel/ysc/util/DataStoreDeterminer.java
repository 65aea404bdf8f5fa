// Stand-in for the host platform: tells which data store holds a table.
package com.pelmevel.ysc.util;

import com.pelmevel.yfc.dblayer.YFCDBContext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class DataStoreDeterminer {
    /** Tables named in the system property (comma separated); none by default. */
    static Set<String> tables(String property) {
        String p = System.getProperty(property, "");
        Set<String> s = new HashSet<String>();
        for (String t : Arrays.asList(p.split(","))) {
            if (t.trim().length() > 0) s.add(t.trim().toUpperCase());
        }
        return s;
    }

    /** True when the table's move to Cassandra is confirmed: yfs.datastore.cassandra.tables. */
    public static boolean isConfirmed(YFCDBContext ctx, String tableName) {
        return tableName != null && tables("yfs.datastore.cassandra.tables").contains(tableName.toUpperCase());
    }

    public static boolean hasMigrationComplete(YFCDBContext ctx, String tableName) {
        return isConfirmed(ctx, tableName);
    }

    /**
     * Cassandra for a confirmed table; for a table moving there (yfs.datastore.cassandraAndRelational.tables)
     * writes go to both stores and reads to the relational one; else the relational store.
     */
    public static AbstractWhereClause.DBType getDBType(YFCDBContext ctx, String tableName, boolean write) {
        if (isConfirmed(ctx, tableName)) return AbstractWhereClause.DBType.CASSANDRA;
        return write && tableName != null && tables("yfs.datastore.cassandraAndRelational.tables").contains(tableName.toUpperCase())
            ? AbstractWhereClause.DBType.CASSANDRA_AND_RELATIONAL : AbstractWhereClause.DBType.RELATIONAL;
    }
}
