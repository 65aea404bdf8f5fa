// Stand-in for the host platform: the inventory node control manager interface.
package com.pelmevel.shared.inv;

import com.pelmevel.shared.dbi.YFS_Inventory_Node_Control;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.util.YFCException;

public interface INVInventoryNodeControlManager {
    void manageInventoryNodeControl(YFSContext oEnv, YFCDocument inDoc) throws YFCException;
    void manageInventoryNodeControl(YFSContext oEnv, YFS_Inventory_Node_Control oInvNodeCtrl) throws YFCException;
    YFS_Inventory_Node_Control getInventoryNodeControl(YFSContext oEnv, String sInvOrgCode, String sNode, String sItemID, String sUOM, String sPC);
    YFS_Inventory_Node_Control getInventoryNodeControl(YFSContext oEnv, String sInvOrgCode, String sNode, String sItemID, String sUOM, String sPC, String sType);
}
