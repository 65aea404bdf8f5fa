// Stand-in for the host platform: starts the modules by running their initializers (once per JVM).
package com.pelmevel.yfs.japi.util;

import com.pelmevel.yfc.mdm.YFCModuleInitializer;

public class YFSInitializer {
    /** The module initializers, in the order the platform runs them. */
    public static final String[] INITIALIZERS = {
        "com.pelmevel.inv.core.initializer.INVEntityInitializer",
        "com.pelmevel.inv.core.initializer.INVExtensionPointInitializer",
        "com.pelmevel.inv.core.initializer.INVHotSKUInitializer" };

    private static boolean initialized;

    private YFSInitializer() {
    }

    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        for (String cls : INITIALIZERS) {
            try {
                Object o = Class.forName(cls).getDeclaredConstructor().newInstance();
                ((YFCModuleInitializer) o).initialize();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot run module initializer " + cls, e);
            }
        }
        initialized = true;
    }
}
