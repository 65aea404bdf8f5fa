/*
 * Answers whether any inventory item stocked at a given ship node needs tag control. A subquery
 * keeps only inventory items whose key appears in a supply row for that node. All matching items
 * are loaded with no practical row cap, and each item's details are read until one is found to be
 * always or sometimes tag controlled.
 */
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

import java.util.Iterator;
import java.util.List;

public class YFS_Inventory_ItemCustomDBHomeImpl implements
		YFS_Inventory_ItemCustomDBHome {

	public boolean isTagControlledItemExistsInShipNode(YFSContext oEnv,
			String sShipNode) {

		boolean bretValue = false;
		PLTQueryBuilder bldr = getInventoryItemListWC(sShipNode);
		List invItemList = YFS_Inventory_ItemDBHome.getInstance().listWithWhere(
				oEnv, bldr, Integer.MAX_VALUE);

		Iterator i = invItemList.iterator();

		while (i.hasNext()) {

			YFS_Inventory_Item inItem = (YFS_Inventory_Item) i.next();

			YFS_Item item = YCMFactory
					.getInstance()
					.getItemFactory()
					.getItemDetails(oEnv, inItem.getOrganization_Code(),
							inItem.getItem_Id(), inItem.getProduct_Class(),
							inItem.getUom());
			// Items whose details cannot be found are skipped and leave the result false. With no
			// matching inventory items the loop never runs and false is returned.
			if(!YFCObject.isNull(item)) {
			bretValue = item.isItemAlwaysTagControlled()
			|| item.isItemSometimesTagControlled();
			}
			if (bretValue)
				break;

		} // end of while

		return bretValue;
	}

	PLTQueryBuilder getInventoryItemListWC(String sShipNode) {

		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_ItemDBHome
				.getInstance());

		qBldr.append(YFS_Inventory_ItemDBHome.getInstance().getColumnName(
				"InventoryItemKey"));

		// Builds InventoryItemKey IN ( SELECT InventoryItemKey FROM <supply table> WHERE ShipNode
		// = <node> ), using each home's own column names.
		qBldr.append(" IN ").append("( ").append("SELECT ").append(
				YFS_Inventory_SupplyDBHome.getInstance().getColumnName(
						"InventoryItemKey")).append(
				" FROM ").append(YFS_Inventory_Supply.getTableCode()).append(
				" WHERE ");

		// The supply table is made current while the ship node condition is appended, and the item
		// table is restored before the builder is returned.
		qBldr.setCurrentTable(YFS_Inventory_Supply.getTableCode());

		qBldr.appendString(YFS_Inventory_SupplyDBHome.getInstance()
				.getColumnName("ShipNode"), "=", sShipNode);

		qBldr.append(")");

		qBldr.setCurrentTable(YFS_Inventory_Item.getTableCode());

		return qBldr;
	}

}
