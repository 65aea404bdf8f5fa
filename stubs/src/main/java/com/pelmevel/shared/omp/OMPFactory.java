// Stand-in for the host platform: the order management module's factory.
package com.pelmevel.shared.omp;

import com.pelmevel.shared.dbclasses.YFS_Order_HeaderDBHome;
import com.pelmevel.shared.dbi.YFS_Order_Header;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;

public class OMPFactory {
    private static final OMPFactory INSTANCE = new OMPFactory();
    private static final String CACHE_KEY = "OMPFactory.TransactionCache";

    private final OMPCassandraManager cassandraManager = new OMPCassandraManager();
    private final OMPIBATriggerManager ibaTriggerManager = new OMPIBATriggerManager();
    private final OMPTransitTimeAndDateCalculator transitCalculator = new OMPTransitTimeAndDateCalculator();

    public static OMPFactory getInstance() {
        return INSTANCE;
    }

    public static OMPTransactionCache getCache(YFSContext ctx) {
        OMPTransactionCache c = (OMPTransactionCache) ctx.getTxnObject(CACHE_KEY);
        if (c == null) {
            c = new OMPTransactionCache();
            ctx.setTxnObject(CACHE_KEY, c);
        }
        return c;
    }

    /**
     * The order with the key (null when there is none). The lock option "NO_WAIT" reads it for update
     * without waiting; null reads it plainly.
     */
    public YFS_Order_Header getOrderHeader(YFSContext ctx, String orderHeaderKey, String documentType,
            String enterpriseCode, String orderNo, String lockOption) {
        PLTQueryBuilder q = new PLTQueryBuilder();
        if (orderHeaderKey != null && orderHeaderKey.trim().length() > 0) {
            q.appendString("ORDER_HEADER_KEY", "=", orderHeaderKey);
        } else if (orderNo != null && orderNo.trim().length() > 0) {
            q.appendString("ORDER_NO", "=", orderNo);
            if (enterpriseCode != null && enterpriseCode.trim().length() > 0) {
                q.appendAND().appendString("ENTERPRISE_KEY", "=", enterpriseCode);
            }
            if (documentType != null && documentType.trim().length() > 0) {
                q.appendAND().appendString("DOCUMENT_TYPE", "=", documentType);
            }
        } else {
            return null;
        }
        boolean forUpdate = lockOption != null && lockOption.trim().length() > 0;
        return YFS_Order_HeaderDBHome.getInstance().selectWithWhere(ctx, q, forUpdate, false);
    }

    public OMPCassandraManager getCassandraManager() {
        return cassandraManager;
    }

    public OMPIBATriggerManager getIBATriggerManager() {
        return ibaTriggerManager;
    }

    public OMPTransitTimeAndDateCalculator getTransitTimeAndDateCalculator() {
        return transitCalculator;
    }
}
