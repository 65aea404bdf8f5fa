/*
 * Adds a computed HasEffectiveNodeLevelInventoryControls flag to ship node XML output. It sets the
 * flag to Y when the node has any effective node-level inventory control records and to N when it
 * has none. validate and beforeReadXML add no behaviour.
 */
package com.pelmevel.inv.core.initializer;

import com.pelmevel.inv.business.inventory.INVInventoryNodeControlManagerImpl;
import com.pelmevel.shared.dbi.YFS_Inventory_Node_Control;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.customdb.YFS_Ship_NodeImpl;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;

import java.util.List;

public class INVShipNodeExtender implements YFS_Ship_NodeImpl.ShipNodeExtender{
	@Override
	public void validate(YFS_Ship_Node oldEntity, YFS_Ship_Node thisEntity) {
		
	}

	@Override
	public YFCElement afterGetXML(YFS_Ship_Node node, YFCDocument doc,
			YFCElement root, YFCElement template) {
		// The attribute is computed only when the output template asks for it, so other calls skip
		// the inventory control lookup.
		if(template != null && template.hasAttribute("HasEffectiveNodeLevelInventoryControls")){
			if(hasEffectiveNodeLevelInventoryControls(node)){
				root.setAttribute("HasEffectiveNodeLevelInventoryControls", "Y");
			}else{
				root.setAttribute("HasEffectiveNodeLevelInventoryControls", "N");
			}
		}
		return root;
	}

	@Override
	public YFCElement beforeReadXML(YFS_Ship_Node node, YFCElement rootEl) {
		
		return null;
	}

	private boolean hasEffectiveNodeLevelInventoryControls(YFS_Ship_Node node){
		// Any non-empty result counts as having controls, and an empty list gives false.
		List<YFS_Inventory_Node_Control> inventoryControlNodes = new INVInventoryNodeControlManagerImpl().getEffectiveNodeLevelInventoryControlList(getContext(node.getDBContext()), node.getShip_Node());
		if(inventoryControlNodes.size()>0){
			return true;
		}
		return false;
	}
	
	private YFSContext getContext(YFCDBContext context){
		// Any other context type makes this throw a RuntimeException with no message, which stops
		// the XML output for that node.
		if (context instanceof YFSContext)
			return (YFSContext) context;
		else
			throw new RuntimeException();
	}
}
