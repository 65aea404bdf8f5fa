// Stand-in for the host platform: settings of the retry on deadlock.
package com.pelmevel.yfc.dblayer;

public class YFCDeadLockConfig {
    /** System property yfs.deadlock.retryCustomCode (default false). */
    public static boolean isRetryCustomCodeEnabled() {
        return Boolean.getBoolean("yfs.deadlock.retryCustomCode");
    }
}
