// Stand-in for the host platform: the order management module's per-transaction cache.
package com.pelmevel.shared.omp;

import com.pelmevel.shared.dbi.YFS_Order_Header;
import com.pelmevel.shared.ycp.YFSContext;

import java.util.HashMap;
import java.util.Map;

public class OMPTransactionCache {
    private final Map<String, YFS_Order_Header> orders = new HashMap<String, YFS_Order_Header>();
    private OMPInventoryAlertTransactionCache alertCache;

    /** The order with the key, read once per transaction. */
    public YFS_Order_Header getOrderHeader(YFSContext ctx, String orderHeaderKey, String documentType,
            String enterpriseCode, String orderNo, String lockOption) {
        String key = orderHeaderKey + "|" + orderNo + "|" + enterpriseCode + "|" + documentType;
        YFS_Order_Header o = orders.get(key);
        if (o == null) {
            o = OMPFactory.getInstance().getOrderHeader(ctx, orderHeaderKey, documentType, enterpriseCode, orderNo,
                    lockOption);
            if (o != null) {
                orders.put(key, o);
            }
        }
        return o;
    }

    public OMPInventoryAlertTransactionCache getInventoryAlertTransactionCache(YFSContext ctx) {
        if (alertCache == null) {
            alertCache = new OMPInventoryAlertTransactionCache(ctx);
        }
        return alertCache;
    }
}
