/*
 * Answers whether a ship node holds any tagged supply by building a where clause on ship node and
 * tag key and running a list query over the inventory supply table.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_SupplyCustomDBHome;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;

import java.util.List;

/**
 *
 * This class implements some custom DB related methods for YFS_Inventory_Supply.
 */
public class YFS_Inventory_SupplyCustomDBHomeImpl implements YFS_Inventory_SupplyCustomDBHome
{

	public boolean isTaggedInventoryExistsInShipNode(YFSContext oEnv, String sShipNode)
	{
		PLTQueryBuilder qBldr = getInventorySupplyListWC(sShipNode);
		
		// A row limit of 1 fetches at most one row, which is enough to decide existence; a
		// non-empty list means tagged supply exists.
		List resultList = YFS_Inventory_SupplyDBHome.getInstance().listWithWhere(oEnv, qBldr, 1);
		return resultList.size() > 0;
	}	
	PLTQueryBuilder getInventorySupplyListWC(String sShipNode)
	{
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_SupplyDBHome.getInstance());
		qBldr.appendString( YFS_Inventory_SupplyDBHome.getInstance().getColumnName("ShipNode"), "=", sShipNode);
        qBldr.append(" AND ").append( YFS_Inventory_SupplyDBHome.getInstance().getColumnName("InventoryTagKey") );
        // Requiring the tag key to be greater than a single space selects rows that carry a tag
        // key and leaves out blank ones.
        qBldr.append(" > ' '");
		return qBldr;
	}

}
