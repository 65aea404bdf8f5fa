// Stand-in for the host platform: hands out statistics contexts and collects the finished ones.
package com.pelmevel.yfc.statistics;

import java.util.ArrayList;
import java.util.List;

import com.pelmevel.yfc.log.YFCLogCategory;

public class YFCStatisticsContextFactory {
    private static final YFCStatisticsContextFactory INSTANCE = new YFCStatisticsContextFactory();
    private static final ThreadLocal<YFCStatisticsContext> CONTEXT = ThreadLocal.withInitial(YFCStatisticsContext::new);
    private static final int KEEP = 1000;
    private static final List<YFCStatisticsContext> COLLECTED = new ArrayList<YFCStatisticsContext>();
    private static final YFCLogCategory cat = YFCLogCategory.instance(YFCStatisticsContextFactory.class);

    public static YFCStatisticsContextFactory getInstance() {
        return INSTANCE;
    }

    /** The statistics context of the current thread. */
    public static YFCStatisticsContext getContext() {
        return CONTEXT.get();
    }

    /** A new context for the named unit (for example a user exit). */
    public static YFCStatisticsContext getContext(String name) {
        return new YFCStatisticsContext(name);
    }

    static void collect(YFCStatisticsContext ctx) {
        synchronized (COLLECTED) {
            COLLECTED.add(ctx);
            if (COLLECTED.size() > KEEP) {
                COLLECTED.remove(0);
            }
        }
        if (cat.isDebugEnabled()) {
            cat.debug(ctx.toString());
        }
    }

    /** The contexts collected so far (the most recent ones). */
    public static List<YFCStatisticsContext> getCollected() {
        synchronized (COLLECTED) {
            return new ArrayList<YFCStatisticsContext>(COLLECTED);
        }
    }
}
