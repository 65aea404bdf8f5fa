package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_ItemCustomDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

import java.util.Iterator;
import java.util.List;

/**
 * Custom Database home logic for YFS_Inventory_ItemCustomDBHome.
 */
public class YFS_Inventory_ItemCustomDBHomeImpl implements YFS_Inventory_ItemCustomDBHome
{

	/**
	 * Checks the existance of atleast one tag controlled item in the given ship-node.
	 * Iterate through all items in this ship-node and find if any item is tag-controlled.
	 * @param oEnv
	 * @param sShipNode
	 */
	public boolean isTagControlledItemExistsInShipNode(YFSContext oEnv, String sShipNode) {
		boolean bretValue = false;

		// Matches inventory items that have at least one supply row at this ship node, so items
		// with no supply there are never checked.
		PLTQueryBuilder bldr = getInventoryItemListWC(sShipNode);
		// Integer.MAX_VALUE removes the row limit; every matching item is loaded before the loop
		// starts.
		List invItemList = YFS_Inventory_ItemDBHome.getInstance().listWithWhere(oEnv, bldr, Integer.MAX_VALUE);

		// Since invItemList is for the same ship-node, check if any item is tag controlled.
		for(Iterator i = invItemList.iterator(); i.hasNext();) {
			YFS_Inventory_Item inItem = (YFS_Inventory_Item) i.next();

			// Check if this is a tag controlled item.
			YFS_Item item = YCMFactory.getInstance().getItemFactory().getItemDetails(oEnv,
					inItem.getOrganization_Code(), inItem.getItem_Id(), inItem.getProduct_Class(), inItem.getUom());

			if(!YFCObject.isNull(item)) {
				// Assigned rather than OR-ed, but the loop breaks as soon as it is true, so a
				// later item can never reset it.
				bretValue = item.isItemAlwaysTagControlled() || item.isItemSometimesTagControlled();
			}

			// If we found a tag controlled item break the loop.
			if(bretValue) {
				break;
			}
		}

		// False when the node has no matching items or none of their item details were found.
		return bretValue;
	}

	/**
	 * builds the where clause to find out if atleast one inentory item exists in the given ship-node.
	 * Uses inv_inventory_supply's inventory_item_key to relate this ship-node to inv_inventory_item's inventory_item_key.
	 *
	 * @param sShipNode
	 * @return
	 */
	PLTQueryBuilder getInventoryItemListWC(String sShipNode) {

		PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome) YFS_Inventory_ItemDBHome.getInstance());

		qBldr.append(YFS_Inventory_ItemDBHome.getInstance().getColumnName("InventoryItemKey"));
            // The subquery ties supply rows to items through the shared inventory item key.
            qBldr.append(" IN ( SELECT ").append(YFS_Inventory_SupplyDBHome.getInstance().getColumnName("InventoryItemKey"));
            qBldr.append(" FROM ").append(YFS_Inventory_Supply.getTableCode()).append(" WHERE ");
		// Set to the supply table so the ship node column is bound against that table inside the
		// subquery.
		qBldr.setCurrentTable(YFS_Inventory_Supply.getTableCode());
        qBldr.appendString(YFS_Inventory_SupplyDBHome.getInstance().getColumnName("ShipNode"), "=", sShipNode);

	qBldr.append(")");

	// Reset to the item table once the subquery closes, so any condition added later refers to the
	// item table.
	qBldr.setCurrentTable(YFS_Inventory_Item.getTableCode());
	return qBldr;
        
	}
}
