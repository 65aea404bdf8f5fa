// Stand-in for the host platform: the shared executor that runs background tasks.
package com.ibm.sterling.afc.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class PLTExecutors {

    private static final AtomicInteger THREADS = new AtomicInteger();

    private static final ExecutorService DEFAULT = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "PLTExecutor-" + THREADS.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });

    private PLTExecutors() {
    }

    public static ExecutorService getDefaultExecutor() {
        return DEFAULT;
    }
}
