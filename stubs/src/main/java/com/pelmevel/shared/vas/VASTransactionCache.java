// Stand-in for the host platform: the value-added services module's per-transaction cache (work orders).
package com.pelmevel.shared.vas;

import com.pelmevel.shared.dbi.YFS_Work_Order;
import com.pelmevel.shared.ycp.YCPLookup;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.util.YFCException;

import java.util.HashMap;
import java.util.Map;

public class VASTransactionCache {
    private final Map<String, YFS_Work_Order> workOrders = new HashMap<String, YFS_Work_Order>();

    /** The work order with the key, read once per transaction; null (or an error when asked) when there is none. */
    public YFS_Work_Order getWorkOrder(YFSContext ctx, String workOrderKey, String lockOption, boolean bThrowIfNotFound) {
        YFS_Work_Order wo = workOrders.get(workOrderKey);
        if (wo == null && workOrderKey != null) {
            wo = (YFS_Work_Order) YCPLookup.first(ctx,
                    YCPLookup.home("YFS_WORK_ORDER", "WORK_ORDER_KEY", YFS_Work_Order.class), "WORK_ORDER_KEY",
                    workOrderKey.trim());
            if (wo != null) {
                workOrders.put(workOrderKey, wo);
            }
        }
        if (wo == null && bThrowIfNotFound) {
            YFCException ex = new YFCException("VAS0001");
            ex.setAttribute("WorkOrderKey", workOrderKey);
            throw ex;
        }
        return wo;
    }
}
