// Stand-in for the host platform: the inventory visibility integration's factory.
package com.pelmevel.shared.siv;

import com.pelmevel.shared.ycp.YFSContext;

public class SIVFactory {
    private static final SIVFactory INSTANCE = new SIVFactory();
    private static final String CACHE_KEY = "SIVFactory.TransactionCache";

    private final SIVIntegrationManager integrationManager = new SIVIntegrationManager();

    public static SIVFactory getInstance() {
        return INSTANCE;
    }

    public SIVIntegrationManager getIntegrationManager() {
        return integrationManager;
    }

    public static SIVTransactionCache getCache(YFSContext ctx) {
        SIVTransactionCache c = (SIVTransactionCache) ctx.getTxnObject(CACHE_KEY);
        if (c == null) {
            c = new SIVTransactionCache();
            ctx.setTxnObject(CACHE_KEY, c);
        }
        return c;
    }
}
