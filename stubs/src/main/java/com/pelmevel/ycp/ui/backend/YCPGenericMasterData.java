// Stand-in for the host platform: YCPGenericMasterData.
package com.pelmevel.ycp.ui.backend;

public abstract class YCPGenericMasterData {
}
