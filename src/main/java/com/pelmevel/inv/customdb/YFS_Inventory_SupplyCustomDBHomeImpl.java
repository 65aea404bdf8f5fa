package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_SupplyCustomDBHome;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

import java.util.List;

public class YFS_Inventory_SupplyCustomDBHomeImpl implements YFS_Inventory_SupplyCustomDBHome {

	/**
	 * Performs a query to check if any inventory record for given node is tagged or not. Returns true if tagged else returns false
	 * @param oEnv
	 * @param sShipNode
	 * @return boolean
	 */
	@Override
	public boolean isTaggedInventoryExistsInShipNode(YFSContext oEnv,
			String sShipNode) {
		// At most one row is fetched, because only existence matters.
		PLTQueryBuilder qBldr = getInventorySupplyListWC(sShipNode);

		List resultList = YFS_Inventory_SupplyDBHome.getInstance().listWithWhere(oEnv,qBldr, 1);
		if (resultList.size() > 0) {
			return true;
		} else {
			return false;
		}

	}
	
	/**
	 * Selects supply rows at the node whose tag key sorts above a single space, which leaves out
	 * rows where the tag key is blank.
	 */
	PLTQueryBuilder getInventorySupplyListWC(String sShipNode){
		
		PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome) YFS_Inventory_SupplyDBHome.getInstance());
		qBldr.appendString(YFS_Inventory_SupplyDBHome.getInstance().getColumnName("ShipNode"), "=", sShipNode);
		qBldr.append(" AND ");
		qBldr.append(YFS_Inventory_SupplyDBHome.getInstance().getColumnName("InventoryTagKey"));
		qBldr.append(" > ' '");
		
		return qBldr;
	}

}
