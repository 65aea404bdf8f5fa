// Stand-in for the host platform: the value-added services module's factory.
package com.pelmevel.shared.vas;

import com.pelmevel.shared.ycp.YFSContext;

public class VASFactory {
    private static final VASFactory INSTANCE = new VASFactory();
    private static final String CACHE_KEY = "VASFactory.TransactionCache";

    public static VASFactory getInstance() {
        return INSTANCE;
    }

    public VASTransactionCache getCache(YFSContext ctx) {
        VASTransactionCache c = (VASTransactionCache) ctx.getTxnObject(CACHE_KEY);
        if (c == null) {
            c = new VASTransactionCache();
            ctx.setTxnObject(CACHE_KEY, c);
        }
        return c;
    }
}
