// Stand-in for the host platform: system properties and localized strings.
package com.pelmevel.yfs.core;

import com.pelmevel.yfc.util.YFCConfigurator;

public class YFSSystem {
    private YFSSystem() {
    }

    /** A property from the system properties or the configured properties file; null when unset. */
    public static String getProperty(String name) {
        String v = System.getProperty(name);
        if (v == null) {
            v = YFCConfigurator.getInstance().getProperty(name);
        }
        return v;
    }

    public static String getProperty(String name, String defaultValue) {
        String v = getProperty(name);
        return v == null ? defaultValue : v;
    }

    /** The localized text of a message key; the stand-in has no bundles, so the key reads as text. */
    public static String getString(Object locale, String key) {
        if (key == null) {
            return null;
        }
        return key.replace('_', ' ');
    }

    /** Session settings for the database; the stand-in database needs none. */
    public static void alterDatabaseSession(Object ctx) {
    }
}
