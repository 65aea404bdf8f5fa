// Stand-in for the host platform: adds the item identifier condition to inventory queries.
package com.pelmevel.shared.omp;

import com.ibm.sterling.afc.cassandra.PLTCassandraQueryBuilder;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;

import java.util.ArrayList;
import java.util.Collection;

public class OMPCassandraManager {
    /**
     * Adds "item identifier OP value" (or IN values): on a Cassandra query as its partition column,
     * else as the INVENTORY_ITEM_KEY condition of the relational query.
     */
    public void appendVirtualItemIdentifier(YFSContext ctx, PLTQueryBuilder query, Object identifier, String op) {
        if (query instanceof PLTCassandraQueryBuilder) {
            Object v = identifier;
            if ("IN".equals(op) && !(identifier instanceof Collection)) {
                Collection<String> c = new ArrayList<String>();
                c.add(String.valueOf(identifier));
                v = c;
            }
            ((PLTCassandraQueryBuilder) query).appendVirtualColumn(PLTCassandraQueryBuilder.PARTITION_COLUMN, op, v);
            return;
        }
        if (query.hasQueryAdded()) {
            query.appendAND();
        }
        if (identifier instanceof Collection) {
            Collection<String> c = new ArrayList<String>();
            for (Object o : (Collection) identifier) {
                c.add(String.valueOf(o));
            }
            query.appendStringForIN("INVENTORY_ITEM_KEY", c);
        } else {
            query.appendString("INVENTORY_ITEM_KEY", op, String.valueOf(identifier));
        }
    }
}
