// Stand-in for the host platform: tells whether this JVM runs the configuration tools (no background work there).
package com.pelmevel.ycp.core;

public class YCPToolsSingleton {
    private YCPToolsSingleton() {
    }

    /** Set by the property yfs.tools.jvm=true. */
    public static boolean getIsToolsJVM() {
        return Boolean.parseBoolean(System.getProperty("yfs.tools.jvm", "false"));
    }
}
