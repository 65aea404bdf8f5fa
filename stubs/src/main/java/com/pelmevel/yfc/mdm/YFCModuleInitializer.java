// Stand-in for the host platform: a module's start-up hook, run once when the platform loads the module.
package com.pelmevel.yfc.mdm;

public interface YFCModuleInitializer {
    void initialize();
}
