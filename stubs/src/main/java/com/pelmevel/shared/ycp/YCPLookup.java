// Stand-in for the host platform: small helper the platform's managers use to read rows by column values.
package com.pelmevel.shared.ycp;

import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBException;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class YCPLookup {
    private static final Map<String, YFCEntityDBHome> HOMES = new HashMap<String, YFCEntityDBHome>();

    private YCPLookup() {
    }

    /** A home for a platform table the project has no home class for (one per table). */
    public static synchronized YFCEntityDBHome home(String table, String keyColumn, Class entityClass) {
        YFCEntityDBHome h = HOMES.get(table);
        if (h == null) {
            h = new YFCEntityDBHome(table, new String[] { keyColumn }, entityClass) {
            };
            HOMES.put(table, h);
        }
        return h;
    }

    /**
     * Rows of the home whose columns equal the values (column, value, column, value ...); null values
     * are skipped. A filter on a column the table lacks, or a table the database lacks, matches no row.
     */
    public static List list(YFSContext ctx, YFCEntityDBHome home, String... colsAndValues) {
        try {
            home.getColumns(ctx);
        } catch (YFCDBException e) {
            return new ArrayList();
        }
        for (int i = 0; i + 1 < colsAndValues.length; i += 2) {
            if (colsAndValues[i + 1] != null && !home.hasColumn(ctx, colsAndValues[i])) {
                return new ArrayList();
            }
        }
        PLTQueryBuilder qb = new PLTQueryBuilder();
        boolean first = true;
        for (int i = 0; i + 1 < colsAndValues.length; i += 2) {
            String v = colsAndValues[i + 1];
            if (v == null) {
                continue;
            }
            if (!first) {
                qb.appendAND();
            }
            qb.appendString(colsAndValues[i], "=", v);
            first = false;
        }
        List l = home.listWithWhere(ctx, qb, Integer.MAX_VALUE);
        return l == null ? new ArrayList() : l;
    }

    public static Object first(YFSContext ctx, YFCEntityDBHome home, String... colsAndValues) {
        List l = list(ctx, home, colsAndValues);
        return l.isEmpty() ? null : l.get(0);
    }

    /** The object cached in the context's transaction objects under the key. */
    public static Object cached(YFSContext ctx, String key) {
        return ctx.getTxnObject(key);
    }

    public static void cache(YFSContext ctx, String key, Object value) {
        ctx.setTxnObject(key, value);
    }
}
