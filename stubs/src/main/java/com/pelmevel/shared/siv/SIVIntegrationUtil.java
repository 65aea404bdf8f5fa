// Stand-in for the host platform: settings of the inventory visibility integration.
package com.pelmevel.shared.siv;

import com.pelmevel.yfs.core.YFSSystem;

public class SIVIntegrationUtil {
    private SIVIntegrationUtil() {
    }

    /**
     * The integration property: per organization ("siv.ORG.name") when an organization is given,
     * else "siv.name", else the default.
     */
    public static String fetchProp(Object organization, String name, String defaultValue) {
        String v = null;
        if (organization != null) {
            v = YFSSystem.getProperty("siv." + organization + "." + name);
        }
        if (v == null) {
            v = YFSSystem.getProperty("siv." + name);
        }
        return v == null ? defaultValue : v;
    }
}
