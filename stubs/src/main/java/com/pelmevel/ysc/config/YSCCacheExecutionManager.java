// Stand-in for the host platform: how JVM caches run.
package com.pelmevel.ysc.config;

import com.pelmevel.shared.ycp.util.YCPUtils;

public class YSCCacheExecutionManager {
    private YSCCacheExecutionManager() {
    }

    /** In test mode caches work synchronously (same setting as the platform's test mode). */
    public static boolean isTestMode() {
        return YCPUtils.isTestMode();
    }
}
