/*
 * Inventory match record that lazily loads and caches the receipt, shipment, inventory item and
 * order header it points to, and flattens them into XML attributes or a key buffer. The inventory
 * item is found through the receipt and the order header through the shipment, so those reads pull
 * in their parent first. Each read loads only when asked to refresh or when nothing is cached, and
 * throws YFS10001 naming the table and keys when the row is missing.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ReceiptDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ShipmentDBHome;
import com.pelmevel.shared.dbclasses.YFS_Order_HeaderDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Match;
import com.pelmevel.shared.dbi.YFS_Inventory_Receipt;
import com.pelmevel.shared.dbi.YFS_Inventory_Shipment;
import com.pelmevel.shared.dbi.YFS_Order_Header;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;

public class YFS_Inventory_MatchImpl extends YFS_Inventory_Match implements YFSAPILiterals, YFSConsts, YFSErrors
{
	/**
	 * Cached related rows, null until first read. The read methods fill them, and the get methods
	 * return them after reading.
	 */
	YFS_Inventory_Item		oInvItem			= null;
	YFS_Inventory_Receipt	oReceipt			= null;
	YFS_Inventory_Shipment	oShipment			= null;
	public YFS_Order_Header 		oOrderHeader 		= null;
	
	
	public void readReceipt(YFSContext oEnv, boolean bRefresh)
		throws YFCException
	{
		// A refresh always reloads, and otherwise the cached receipt is reused. The missing-row
		// check runs after either path.
		if (bRefresh || oReceipt == null)
			oReceipt = YFS_Inventory_ReceiptDBHome.getInstance().selectWithPK(oEnv, this.getInventory_Receipt_Key());	
	
		if (oReceipt == null) {
			YFCException ex = new YFCException("YFS10001");
			ex.setAttribute("TableName",YFS_Inventory_Receipt.getTableCode());
			ex.setAttribute("Inventory_Receipt_Key",this.getInventory_Receipt_Key());
			ex.setAttribute("Inventory_Match_Key",this.getInventory_Match_Key());
			throw ex;
		}
	}
	
	public YFS_Inventory_Receipt getReceipt(YFSContext oEnv, boolean bRefresh)
		throws YFCException
	{
		// Because readReceipt throws when no receipt is found, the returned receipt is never null.
		readReceipt(oEnv, bRefresh);
		return oReceipt;
	}
	
	public void readShipment(YFSContext oEnv, boolean bRefresh)
		throws YFCException
	{
		if (bRefresh || oShipment == null)
			oShipment = YFS_Inventory_ShipmentDBHome.getInstance().selectWithPK(oEnv, this.getInventory_Shipment_Key());	
	
		if (oShipment == null) {
			YFCException ex = new YFCException("YFS10001");
			ex.setAttribute("TableName",YFS_Inventory_Shipment.getTableCode());
			ex.setAttribute("Inventory_Shipment_Key",this.getInventory_Shipment_Key());
			ex.setAttribute("Inventory_Match_Key",this.getInventory_Match_Key());
			throw ex;
		}
	}
	
	public YFS_Inventory_Shipment getShipment(YFSContext oEnv, boolean bRefresh)
		throws YFCException
	{
		readShipment(oEnv, bRefresh);
		return oShipment;
	}

	
	
	public void readInvItem(YFSContext oEnv, boolean bRefresh)
		throws YFCException
	{
		// Refreshing the item reloads only the item: the receipt is read with refresh false, so a
		// cached receipt's item key is reused.
		if (bRefresh || oInvItem == null) {
			readReceipt(oEnv, false);
			oInvItem = YFS_Inventory_ItemDBHome.getInstance().selectWithPK(oEnv, oReceipt.getInventory_Item_Key());
			if (oInvItem == null) {
				YFCException ex = new YFCException("YFS10001");
				ex.setAttribute("TableName",YFS_Inventory_Item.getTableCode());
				ex.setAttribute("Inventory_Item_Key",oReceipt.getInventory_Item_Key());
				ex.setAttribute("Inventory_Match_Key",this.getInventory_Match_Key());
				throw ex;
			}
		}
	}
	
	
	public YFS_Inventory_Item getInvItem(YFSContext oEnv, boolean bRefresh)
		throws YFCException
	{
		readInvItem(oEnv, bRefresh);
		return oInvItem;
	}


	public void readHeader(YFSContext oEnv, boolean bRefresh)
		throws YFCException
	{
		// Likewise, the order header comes from the cached shipment's order header key, and only
		// the header itself is reloaded on refresh.
		if (bRefresh || oOrderHeader == null) {
			readShipment(oEnv, false);
			oOrderHeader = YFS_Order_HeaderDBHome.getInstance()
				.selectWithPK(oEnv, oShipment.getOrder_Header_Key());
			if (oOrderHeader == null) {
				YFCException ex = new YFCException("YFS10001");
				ex.setAttribute("TableName",YFS_Order_Header.getTableCode());
				ex.setAttribute("Order_Header_Key",oShipment.getOrder_Header_Key());
				ex.setAttribute("Inventory_Match_Key",this.getInventory_Match_Key());
				throw ex;
			}
		}
	}
	
	
	public YFS_Order_Header getHeader(YFSContext oEnv, boolean bRefresh)
		throws YFCException
	{
		readHeader(oEnv, bRefresh);
		return oOrderHeader;
	}

	/**
	 * Loads receipt, shipment and item if not cached, then copies ship node, item identity,
	 * receipt details, shipment date and account, quantity, unit cost and currency onto the
	 * element.
	 */
	public void setAttributes(YFSContext oEnv, YFCElement ele) {
			
		readReceipt(oEnv, false);
		readShipment(oEnv, false);
		readInvItem(oEnv, false);

		
		ele.setAttribute("ShipNode",oReceipt.getShipnode_Key());
								
		ele.setAttribute("ItemID",oInvItem.getItem_Id());
		ele.setAttribute("ProductClass", oInvItem.getProduct_Class());
		ele.setAttribute("UnitOfMeasure", oInvItem.getUom());
		ele.setAttribute("InventoryOrganizationCode", oInvItem.getOrganization_Code());
								
								
		ele.setAttribute("DateReceived", oReceipt.getDate_Received());
		ele.setAttribute("SupplyReferenceType", oReceipt.getSupply_Reference_Type());
		ele.setAttribute("SupplyReference", oReceipt.getSupply_Reference());
									
		// The order header is read only when the shipment has an order header key, so matches
		// without an order get no EnterpriseCode or OrderNo.
		if (!YFCUtils.isVoid(oShipment.getOrder_Header_Key())) {
			readHeader(oEnv, false);							
			ele.setAttribute("EnterpriseCode", oOrderHeader.getEnterprise_Key());
			ele.setAttribute("OrderNo", oOrderHeader.getOrder_No());
		}
		
		ele.setAttribute("TransactionDate", oShipment.getTran_Date());
		ele.setAttribute("AccountNo", oShipment.getAccount_No());		
		
		
		// Match type "03" writes the quantity negated, so a match of 5 is written as -5. Every
		// other type writes it as stored.
		if (YFCUtils.equals(this.getMatch_Type(), "03")) {
			ele.setQtyAttribute("Quantity", -1.0*getQuantity());
		}
		else {
			ele.setQtyAttribute("Quantity", getQuantity());
		}

		ele.setAttribute("UnitCost", getUnit_Cost());
		ele.setAttribute("Currency", getCurrency());
	}

	/********************************************************************
	 *
	 *	BASE CLASS OVERRIDE
	 *
	 ********************************************************************/
	
	
	public YFCDataBuf getKeyBuf(YFSContext oEnv)
	{
		// The key buffer holds the item ID, the item's organization code under EnterpriseCode, and
		// the receipt's ship node.
		readInvItem(oEnv, false);
		readReceipt(oEnv, false);

		YFCDataBuf keyBuf = new YFCDataBuf();
		keyBuf.append("ItemID",oInvItem.getItem_Id());
		keyBuf.append("EnterpriseCode",oInvItem.getOrganization_Code());
		keyBuf.append("ShipNode",oReceipt.getShipnode_Key());
		return keyBuf;
	}
	
	
	/**
	 * The ship node comes from the receipt, not the shipment.
	 */
	public String 
		getShipNode(YFSContext oEnv)
	{
		readReceipt(oEnv, false);
		return oReceipt.getShipnode_Key();
	}


}
