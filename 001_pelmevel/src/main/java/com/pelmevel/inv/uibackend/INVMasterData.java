/*
 * Empty subclass of YCPGenericMasterData, used as the base of the inventory UI backends.
 */
package com.pelmevel.inv.uibackend;

import com.pelmevel.ycp.ui.backend.YCPGenericMasterData;

public class INVMasterData extends YCPGenericMasterData {

}
