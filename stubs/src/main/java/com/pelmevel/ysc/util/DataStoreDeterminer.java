// Stand-in for the host platform: tells which data store holds a table.
package com.pelmevel.ysc.util;

import com.pelmevel.yfc.dblayer.YFCDBContext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class DataStoreDeterminer {
    /** Tables moved to Cassandra: system property yfs.datastore.cassandra.tables (comma separated); none by default. */
    static Set<String> cassandraTables() {
        String p = System.getProperty("yfs.datastore.cassandra.tables", "");
        Set<String> s = new HashSet<String>();
        for (String t : Arrays.asList(p.split(","))) {
            if (t.trim().length() > 0) s.add(t.trim().toUpperCase());
        }
        return s;
    }

    /** True when the table's move to Cassandra is confirmed. */
    public static boolean isConfirmed(YFCDBContext ctx, String tableName) {
        return tableName != null && cassandraTables().contains(tableName.toUpperCase());
    }

    public static boolean hasMigrationComplete(YFCDBContext ctx, String tableName) {
        return isConfirmed(ctx, tableName);
    }
}
