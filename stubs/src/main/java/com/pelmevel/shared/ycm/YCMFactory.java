// Stand-in for the host platform: the catalog module's factory.
package com.pelmevel.shared.ycm;

import com.pelmevel.shared.ycp.YFSContext;

public class YCMFactory {
    private static final YCMFactory INSTANCE = new YCMFactory();
    private static final String CACHE_KEY = "YCMFactory.TransactionCache";

    private final YCMItemFactory itemFactory = new YCMItemFactory();

    public static YCMFactory getInstance() {
        return INSTANCE;
    }

    public YCMItemFactory getItemFactory() {
        return itemFactory;
    }

    /** The catalog cache of this context (one per context). */
    public YCMTransactionCache getCache(YFSContext ctx) {
        YCMTransactionCache cache = (YCMTransactionCache) ctx.getTxnObject(CACHE_KEY);
        if (cache == null) {
            cache = new YCMTransactionCache();
            ctx.setTxnObject(CACHE_KEY, cache);
        }
        return cache;
    }
}
