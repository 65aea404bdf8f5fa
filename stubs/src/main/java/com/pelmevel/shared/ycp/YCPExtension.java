// Stand-in for the host platform: an extension contributed at a named extension point.
package com.pelmevel.shared.ycp;

public interface YCPExtension {
    /** Called at the extension point with the context object the point hands out. */
    void contribute(YFSContext oEnv, String extensionPoint, Object context);
}
