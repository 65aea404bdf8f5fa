/*
 * Records inventory cost rows for receipts, shipments and adjustments, and serves the lists,
 * postings and cost changes built on them. recordCostAdjustment first lets a user exit override
 * currency, unit cost and account number when a supply record is given. It then routes by a
 * one-letter cost type to a receipt insert, a shipment insert or daily roll-up, or a pending
 * adjustment insert. Pending adjustments are listed by getPendingAdjustments and posted by
 * postPendingAdjustments, which turns each one, or their sum per item, into a receipt or shipment
 * row through recordCostAdjustment and then marks the pending rows with status "02" and the posted
 * key and table. modifyReceiptCost rewrites the unit cost of matching receipt rows and, for each
 * one, first inserts match rows carrying the cost difference.
 */
package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_MatchDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Pending_AdjDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ReceiptDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ShipmentDBHome;
import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbclasses.YFS_Ship_NodeDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Match;
import com.pelmevel.shared.dbi.YFS_Inventory_Pending_Adj;
import com.pelmevel.shared.dbi.YFS_Inventory_Receipt;
import com.pelmevel.shared.dbi.YFS_Inventory_Shipment;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.inv.YFS_INVENTORY_UPDATE_STRUCT;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.core.YFCIterable;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfc.util.YFCLocale;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.yfs.japi.YFSUserExitException;
import com.pelmevel.yfs.japi.ue.YFSGetAdjustmentDetailsUE;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.omg.CORBA.StringHolder;

/**
 * Holds no instance fields, so the instance methods keep no state between calls and work only from
 * their arguments, the context and the database.
 */
public class YFSInventoryCost implements YFSConsts, YFSAPILiterals,YFSErrors, YFSTransactionEvents, YFSRulesDefn
{
	/**
	 * Cost type codes that recordCostAdjustment routes on; any other code makes it insert nothing
	 * and return an empty key.
	 */
	public static final String YFS_INVENTORY_COST_TYPE_RECEIPT = "R";
	public static final String YFS_INVENTORY_COST_TYPE_ADJUSTMENT = "A"; 
	/**
	 * A return is written either as a reversed shipment or as a pending adjustment, depending on
	 * whether the product class changed.
	 */
	public static final String YFS_INVENTORY_COST_TYPE_RETURN = "T"; 
	public static final String YFS_INVENTORY_COST_TYPE_SHIPMENT = "S"; 
	
	/**
	 * @param iQtyMultiplyFactor is a multiplication factor applied to the quantity in the
	 * UPDATE structure, since callers pass quantities with different signs.
	*/
	public static String recordCostAdjustment(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, String sCostType, YFS_Inventory_Supply oSupply, int iQtyMultiplyFactor) throws YFCException
	{
		// Stays empty when sCostType matches none of the four codes, so callers then get "" rather
		// than null.
		String sKey = "";
		// The user exit runs before the branch so that the currency, unit cost and account number
		// it writes back into stUpd reach the inserted row; postAdjustments passes null here, so
		// postings skip the exit.
		if ( oSupply != null ){
			getAdjustmentDetails(oEnv, stUpd, sCostType, oSupply);
		}
		
		if ( YFCUtils.equals(sCostType, YFS_INVENTORY_COST_TYPE_RECEIPT) ){
			sKey = recordReceiptCost(oEnv, stUpd, iQtyMultiplyFactor);
		}
		else if ( YFCUtils.equals(sCostType, YFS_INVENTORY_COST_TYPE_SHIPMENT) ){
			// recordShipmentCost flips the sign itself, so an outgoing quantity of 4 with factor 1
			// is stored as -4.
			sKey = recordShipmentCost(oEnv, stUpd, iQtyMultiplyFactor);
		}
		else if ( YFCUtils.equals(sCostType, YFS_INVENTORY_COST_TYPE_ADJUSTMENT) ){
			sKey = recordAdjustmentCost(oEnv, stUpd, iQtyMultiplyFactor);
		}
		else if ( YFCUtils.equals(sCostType, YFS_INVENTORY_COST_TYPE_RETURN) ){ 
			/*
			If the product class is unchanged, the return is recorded in the shipment table.
			If the product class has changed, an adjustment is created out of the return quantity.
			*/
			if( YFCUtils.equals(stUpd.sOriginalProductClass , stUpd.oInv.sProductClass) ){
				/*
				In case of returns, the quantity has to be reversed before it is
				recorded in the shipment table, so the factor is multiplied with -1.
				*/	
				sKey = recordShipmentCost(oEnv, stUpd, -1 * iQtyMultiplyFactor);
			}
			else {
				// When the product class changed, the factor is passed through unreversed, so the
				// pending row keeps the sign of dQuantity times the factor.
				sKey = recordAdjustmentCost(oEnv, stUpd, iQtyMultiplyFactor);
			}
		} 
		return sKey;
	}
	
	/**
	 * Inserts one receipt row per call and never merges rows; the stored quantity is dQuantity
	 * times the factor, so dQuantity 5 with factor -1 stores -5.
	 */
	private static String recordReceiptCost(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, int iQtyMultiplyFactor) throws YFCException
	{
		YFS_Inventory_Receipt oObj = YFS_Inventory_Receipt.newInstance(oEnv);
		oObj.setInventory_Item_Key(stUpd.oInv.oInventoryItem.getInventory_Item_Key());
		oObj.setShipnode_Key(stUpd.sShipNode);
		oObj.setSupply_Reference_Type(stUpd.sSupplyReferenceType);
		oObj.setSupply_Reference(stUpd.sSupplyReference);
		oObj.setReference_1(stUpd.sAuditReference1);
		oObj.setReference_2(stUpd.sAuditReference2);
		oObj.setQuantity(stUpd.dQuantity * iQtyMultiplyFactor);
		oObj.setCurrency(stUpd.sCurrency);
		// A negative unit cost is treated as not supplied: the setter is skipped, so no negative
		// cost is written from here.
		if(stUpd.dUnitCost >= 0)
		{
			oObj.setUnit_Cost(stUpd.dUnitCost);
		}
		// The received date comes from the context's database date rather than the application
		// server's clock.
		oObj.setDate_Received(YDate.newDate(oEnv.getDBDate().getTime()));
		oObj.setOrder_Header_Key(stUpd.sOrderHeaderKey);
		oObj.setOrder_Line_Key(stUpd.sOrderLineKey);
		
		/*
		 * The cost currency is taken from the locale of the inventory organization.
		 */
		oObj.setCost_Currency(YFCLocale.getYFCLocale(stUpd.oInv.oInventoryOrganization.getLocale_Code()).getCurrency());
		
		// The costing method is fixed at "01" for every receipt row written here.
		oObj.setCosting_Method("01");
		
		// The adjustment type of stUpd becomes the transaction type; postings reach this method
		// only with "POSITIVE".
		oObj.setTran_Type(stUpd.sAdjustmentType);
		
		
		// The key is read after insert, and postAdjustments stores it as the posted key of the
		// pending rows.
		oObj.insert();
		return oObj.getInventory_Receipt_Key();
	}
	/**
	 * Stores the negation of dQuantity times the factor: a posted negative adjustment of -3 with
	 * factor 1 is stored as 3, and a return with dQuantity 2, passed factor -1, stores 2. The
	 * sales cost level decides whether each call inserts its own row or adds to one row per day,
	 * item, node and transaction type.
	 */
	public static String recordShipmentCost(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, int iQtyMultiplyFactor) throws YFCException
	{
		YFS_Inventory_Shipment oObj = YFS_Inventory_Shipment.newInstance(oEnv);
		oObj.setInventory_Item_Key(stUpd.oInv.sInventoryItemKey);
		oObj.setShipnode_Key(stUpd.sShipNode);
		oObj.setReference_1(stUpd.sAuditReference1);
		oObj.setReference_2(stUpd.sAuditReference2);
		oObj.setQuantity(stUpd.dQuantity * -1* iQtyMultiplyFactor);
		oObj.setAccount_No(stUpd.sAccountNo);
		oObj.setTran_Type(stUpd.sAdjustmentType);
		oObj.setTran_Date(YDate.newDate(oEnv.getDBDate().getTime()));
		oObj.setAccount_No(stUpd.sAccountNo);
		
		
		/*
		 * 1) If the sales cost level is "02", insert a row for the transaction.
		 * 2) Otherwise check whether an entry exists for the item, node and tran type
		 * for the day and then increment it or insert an entry.
		 */
		if ( YFCUtils.equals(getInventoryCostLevelForShipment(oEnv, stUpd),"02") )
		{
			// Only at this level does each row keep the transaction key and the order keys,
			// because rows are never merged here.
			oObj.setTran_Key(stUpd.sTranKey);
			oObj.setTran_Key(stUpd.sTranKey);
			oObj.setOrder_Header_Key(stUpd.sOrderHeaderKey);
			oObj.setOrder_Line_Key(stUpd.sOrderLineKey);
			oObj.insert();
		}
		else{
			// The aggregated row blanks order keys and references so one daily row can stand for
			// many orders without carrying any single order's values.
			oObj.setOrder_Header_Key("");
			oObj.setOrder_Line_Key("");
			oObj.setReference_1("");
			oObj.setReference_2("");
			
			/*
			 * Check if an entry is there in the table with same item, node, tran type and tran date
			 */
			PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_ShipmentDBHome.getInstance());
			// Matches rows whose TRAN_DATE equals the database's current date literal, plus item,
			// node and transaction type; at most one row is fetched because only one daily row is
			// expected.
			qBldr.append(" TRAN_DATE = " + oEnv.getSysdateLiteral());
			qBldr.appendAND();
			qBldr.appendString("INVENTORY_ITEM_KEY","=",stUpd.oInv.sInventoryItemKey);
			qBldr.appendAND();
			qBldr.appendString("SHIPNode_KEY","=",stUpd.sShipNode);
			qBldr.appendAND();
			qBldr.appendString("TRAN_TYPE","=",stUpd.sAdjustmentType);
			List retVal = YFS_Inventory_ShipmentDBHome.getInstance().listWithWhere(oEnv, qBldr, 1);
			// A null result and an empty list both lead to a fresh insert of the blanked row.
			if(retVal == null)
			{
				oObj.insert();
			}
			else if ( retVal.size() != 0 )
			{
				/*
				 * If an entry is there, then get the row for update
				 * & then update the old value with the new quantity sold for the day.
				 */
				YFS_Inventory_Shipment oDB = (YFS_Inventory_Shipment)retVal.get(0);
				// Re-reads the matched row by primary key through the for-update select before
				// changing its quantity, so the addition is based on the row as read under that
				// select rather than on the listed copy.
				YFS_Inventory_Shipment oTmp = YFS_Inventory_ShipmentDBHome.getInstance().selectWithPKForUpdWait( oEnv, oDB.getInventory_Shipment_Key());
				// The quantity added takes the same sign as a new row, so a return with factor -1
				// reverses a shipment. For example, an existing -10 with dQuantity 3 becomes -13.
				oTmp.setQuantity( oTmp.getQuantity() + stUpd.dQuantity * -1* iQtyMultiplyFactor);
				oTmp.update();
				// Returns the existing row's key, so every transaction merged into the same day's
				// row gets the same key back.
				return oTmp.getInventory_Shipment_Key();
			}
			else
			{
				oObj.insert();
			}
		}
		// Key of the row inserted in either branch above.
		return oObj.getInventory_Shipment_Key();
	}
	
	/**
	 * Inserts a pending adjustment with status "01", the status that doPendingAdjustmentsExist and
	 * the pending list query select, so the row counts as pending until updatePendingAdjustments
	 * sets "02". Unlike recordShipmentCost, the quantity keeps the sign of dQuantity times the
	 * factor.
	 */
	public static String recordAdjustmentCost(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, int iQtyMultiplyFactor) throws YFCException
	{
		YFS_Inventory_Pending_Adj oObj = YFS_Inventory_Pending_Adj.newInstance(oEnv);
		
		oObj.setInventory_Item_Key(stUpd.oInv.sInventoryItemKey);
		oObj.setShipnode_Key(stUpd.sShipNode);
		oObj.setSupply_Reference_Type(stUpd.sSupplyReferenceType);
		oObj.setSupply_Reference(stUpd.sSupplyReference);
		oObj.setReference_2(stUpd.sAuditReference2);
		oObj.setReference_1(stUpd.sAuditReference1);
		oObj.setReference_2(stUpd.sAuditReference2);
		oObj.setQuantity(stUpd.dQuantity * iQtyMultiplyFactor);
		oObj.setCurrency(stUpd.sCurrency);
		// As for receipts, a negative unit cost leaves the cost unset rather than storing it.
		if(stUpd.dUnitCost >= 0)
		{
			oObj.setUnit_Cost(stUpd.dUnitCost);
		}
		oObj.setAccount_No(stUpd.sAccountNo);
		oObj.setAdjustment_Type(stUpd.sAdjustmentType);
		
		oObj.setStatus("01");
		
		oObj.insert();
		return oObj.getInventory_Pending_Adj_Key();
	}
	
	/**
	 * Reads the INVENTORY / SALES_COST_LEVEL system rule for the enterprise given by the item's
	 * inventory organization code. If the lookup throws YFCException the level falls back to "02",
	 * which makes recordShipmentCost insert a row per transaction; if it returns without setting a
	 * value, null comes back and the daily roll-up path is taken.
	 */
	public static String getInventoryCostLevelForShipment( YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd) throws YFCException {
		StringHolder sValue = new StringHolder();
		try {
			YFCDataBuf oBuf = new YFCDataBuf();
			oBuf.append("EnterpriseCode", stUpd.oInv.oOrganization.getInventory_Organization_Code());
			YFSRuleManager.getSystemRules(oEnv, oBuf, "INVENTORY", "SALES_COST_LEVEL", sValue);
		}
		catch ( YFCException e ){
			
			sValue.value = "02";
		}
		return sValue.value;
	}
	
	/**
	 * Builds a Supply document from the update struct and the supply record, passes it to the
	 * getAdjustmentDetails user exit when one is configured, and copies Currency, UnitCost and
	 * AccountNo from the returned root back into stUpd. Each of the three is overwritten with
	 * whatever the returned root holds, even when the exit leaves one out. oSupply must not be
	 * null, since its supply type and ship-by date are read unconditionally.
	 */
	public static void getAdjustmentDetails( YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, String sCostType, YFS_Inventory_Supply oSupply) throws YFCException{
	
		YFCDocument inDoc = YFCDocument.createDocument( "Supply" );
		YFCElement root = inDoc.getDocumentElement();
		root.setAttribute("ItemID", stUpd.oInv.sItemId);
		root.setAttribute("ProductClass", stUpd.oInv.sProductClass);
		root.setAttribute("UnitOfMeasure", stUpd.oInv.sUOM);
		root.setAttribute("OrganizationCode", stUpd.oInv.sOrganizationCode);
		root.setAttribute("ShipNode", stUpd.sShipNode);
		root.setAttribute("UnitCost", stUpd.dUnitCost);
		root.setAttribute("Currency", stUpd.sCurrency);
	    root.setAttribute("Reference_1", stUpd.sAuditReference1);
	    root.setAttribute("Reference_2", stUpd.sAuditReference2);
	    root.setAttribute("Reference_3", stUpd.sAuditReference3);
	    root.setAttribute("Reference_4", stUpd.sAuditReference4);
	    root.setAttribute("Reference_5", stUpd.sAuditReference5);
	    root.setAttribute("ReasonCode", stUpd.sReasonCode);
	    root.setAttribute("ReasonText", stUpd.sReasonText);
	    root.setAttribute("AccountNo", stUpd.sAccountNo);
		root.setAttribute("AdjustmentType", stUpd.sAdjustmentType);
		root.setAttribute("SupplyType", oSupply.getSupply_Type());
		root.setAttribute("SupplyReference", stUpd.sSupplyReference);
		root.setAttribute("SupplyReferenceType", stUpd.sSupplyReferenceType);
		root.setAttribute("Quantity", stUpd.dQuantity);
		root.setAttribute("ShipByDate", oSupply.getShip_By_Date());
	    // Lot attributes and a Tag child element are added only when the supply carries a tag; a
	    // document with an empty Tag root is built to serve as the template for getXML.
	    if (oSupply.getTag() != null )
	    {
    		root.setAttribute("LotNumber", oSupply.getTag().getLot_Number());
    		root.setAttribute("LotAttribute1", oSupply.getTag().getLot_Attribute1());
    		root.setAttribute("LotAttribute2", oSupply.getTag().getLot_Attribute2());
    		root.setAttribute("LotAttribute3", oSupply.getTag().getLot_Attribute3());
    		root.setAttribute("ManufacturingDate", oSupply.getTag().getLot_Manufacture_Date());

    		YFCDocument outTemplateDoc = YFCDocument.createDocument();
			YFCElement templateRoot = outTemplateDoc.createElement("Tag");
			outTemplateDoc.appendChild(templateRoot);
			
			YFCElement tagElm = oSupply.getTag().getXML( root.getOwnerDocument(), templateRoot, "Tag");
			root.appendChild(tagElm);
	    }    		
	    
		YFCDocument outDoc = null;
	    /*
	     * get the user exit for adjustment details
	     */
		try {

			// The enterprise code is set as a user exit parameter before the exit is looked up, so
			// it is available to the exit during the call.
			oEnv.setUEParam("EnterpriseCode", stUpd.oInv.sEnterpriseCode);
			YFSGetAdjustmentDetailsUE ue = (YFSGetAdjustmentDetailsUE)oEnv.getUserExit("yfs.ue.getAdjustmentDetails.class");
			// Without a configured exit, stUpd keeps the caller's currency, cost and account
			// number.
			if ( ue != null ){
				//call userExit
				outDoc = YFCDocument.getDocumentFor(ue.getAdjustmentDetails(oEnv.getEnvironment(), inDoc.getDocument()));
				// A null result document or a missing root also leaves stUpd unchanged.
				if (outDoc != null) 
				{
					YFCElement temp = outDoc.getDocumentElement();
					if( temp != null) 
					{
						stUpd.sCurrency = temp.getAttribute("Currency");
						stUpd.dUnitCost = temp.getDoubleAttribute("UnitCost");
						stUpd.sAccountNo = temp.getAttribute("AccountNo");
						
					}
				}
			}
		} catch (YFSUserExitException e) {
			// The exit's failure is rethrown as a YFCException tagged with the exit name, so
			// callers only have to handle the platform exception type.
			YFCException ex = new YFCException(e, e.getMessage());
        	ex.setAttribute("UserExit", "yfs.ue.getAdjustmentDetails.class");
        	throw ex;
		}
	}
	
	/**
	 * Returns true when at least one status "01" pending row exists for the item and node named in
	 * inXML; only one row is fetched because only presence matters.
	 */
	public static boolean doPendingAdjustmentsExist(YFSContext oEnv, YFCDocument inXML) throws YFCException
	{
		YFS_INVENTORY_UPDATE_STRUCT stUpd = new YFS_INVENTORY_UPDATE_STRUCT();
    	
    	YFCElement root = inXML.getDocumentElement();
    	stUpd.sShipNode =  root.getAttribute("ShipNode");
    	YFS_INVENTORY_MAIN_STRUCT oInv = YFSInventoryUpdateImpl.getInstance().getInvStruct(oEnv, stUpd.sShipNode, root.getAttribute("OrganizationCode"), root);
    	stUpd.oInv = oInv ;
    	
    	// A blank ShipNode is rejected with YFS10151 before any pending adjustment query runs.
    	if ( YFCUtils.isVoid(stUpd.sShipNode) )
    	{
    		throw new YFCException("YFS10151", stUpd.sShipNode);
    	}
    	// Querying the DB to check if pending adjustments exist.
    	PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_Pending_AdjDBHome.getInstance());
		qBldr.appendString("INVENTORY_ITEM_KEY","=",oInv.sInventoryItemKey);
		qBldr.appendAND().appendString("SHIPNODE_KEY", "=", stUpd.sShipNode);
		qBldr.appendAND().appendString("STATUS", "=", "01");	
		List retVal = YFS_Inventory_Pending_AdjDBHome.getInstance().listWithWhere(oEnv, qBldr, 1);
		// A null result is treated the same as an empty list.
		if(retVal == null || retVal.size() == 0)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Resolves node and organization from whichever of the two are given, lists up to
	 * MaximumRecords pending rows ordered by node then item, counts all matching rows without that
	 * cap for TotalNumberOfRecords, and returns them nested under ShipNode and Item elements. A
	 * missing ItemID fails with YFS10047.
	 */
	public YFCDocument getPendingAdjustments(YFSContext oEnv, YFCDocument inXML) throws YFCException{
		
		YFS_INVENTORY_UPDATE_STRUCT stUpd = new YFS_INVENTORY_UPDATE_STRUCT();
		
		YFCElement root = inXML.getDocumentElement();
		String sItemId = root.getAttribute("ItemID") ;
		if ( YFCUtils.isVoid(sItemId) ){
			YFCException ex = new YFCException("YFS10047");
			throw ex;
		}
		stUpd.sShipNode = root.getAttribute("ShipNode");
		String sShipNode = stUpd.sShipNode;
		YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();
		
		// Both given: use them directly. Only organization: use its first listed node, or a blank
		// node if it has none. Only node: the node's owner key serves as the organization.
		// Neither: fail with YFS10048.
		if(!YFCUtils.isVoid(sShipNode) && !YFCUtils.isVoid(root.getAttribute("OrganizationCode")))
		{
			oInv = YFSInventoryUpdateImpl.getInstance().getInvStruct(oEnv, sShipNode, root.getAttribute("OrganizationCode"), root);
		}
		else if(YFCUtils.isVoid(sShipNode) && !YFCUtils.isVoid(root.getAttribute("OrganizationCode")))
		{
			// An organization code that matches no organization fails with YFS10395 carrying the
			// code.
			YFS_Organization org = YFS_OrganizationDBHome.getInstance().selectWithPK(oEnv, root.getAttribute("OrganizationCode"));
			if ( org == null ){
				YFCException ex = new YFCException("YFS10395");
	        	ex.setAttribute("Organization", root.getAttribute("OrganizationCode")); 
	        	throw ex;
			}
			else
			{
				List colShipNode = org.getShipNodeList();
				if(colShipNode != null && colShipNode.size() > 0)
				{
					YFS_Ship_Node s = (YFS_Ship_Node)colShipNode.get(0);
					// Only the local sShipNode changes here; stUpd.sShipNode stays blank, so the
					// later query lists the item's pending rows at every node.
					sShipNode = s.getShip_Node();
				}
				oInv = YFSInventoryUpdateImpl.getInstance().getInvStruct(oEnv, sShipNode, root.getAttribute("OrganizationCode"), root);
			}
		}
		else if(!YFCUtils.isVoid(sShipNode) && YFCUtils.isVoid(root.getAttribute("OrganizationCode")))
		{
			// An unknown node fails with YFS10048 carrying the node key.
			YFS_Ship_Node oNode = YFS_Ship_NodeDBHome.getInstance().selectWithPK(oEnv, sShipNode);
			if(oNode == null)
			{
				YFCException ex = new YFCException("YFS10048");
	        	ex.setAttribute("ShipNode", sShipNode);
				throw ex;
			}
			oInv = YFSInventoryUpdateImpl.getInstance().getInvStruct(oEnv, sShipNode, oNode.getOwner_Key(), root);
		}
		else{
			YFCException ex = new YFCException("YFS10048","Ship node or organization is mandatory.");
			throw ex;
		}
		// An item with no inventory item key yields an empty Adjustments document with a zero
		// total instead of an error.
		if(YFCUtils.isVoid(oInv.sInventoryItemKey))
		{
			//itemkey not found return blank record
			YFCDocument outDoc = YFCDocument.createDocument("Adjustments"); 
			outDoc.setLocale(oEnv.getYFCLocale());
			YFCElement outRoot = outDoc.getDocumentElement();
			outRoot.setAttribute("TotalNumberOfRecords", 0L);	
			return outDoc;
		}
		stUpd.oInv = oInv;
		
		YDate tFromDate = null;
		// A FromDate or ToDate that cannot be parsed fails with YFS10243 carrying the raw value;
		// absent dates leave that end of the range open.
		try {
    		if ( ! YFCUtils.isVoid(root.getAttribute("FromDate")) )
    			tFromDate = root.getYDateAttribute("FromDate");
    	}
    	catch(Exception ex){
    		YFCException yex = new YFCException(ex, "YFS10243");
    		yex.setAttribute("FromDate", root.getAttribute("FromDate"));
    		throw yex;
    	}
    	
    	YDate tToDate = null;
		try {
    		if ( ! YFCUtils.isVoid(root.getAttribute("ToDate")) )
    			tToDate = root.getYDateAttribute("ToDate");
    	}
    	catch(Exception ex){
    		YFCException yex = new YFCException(ex, "YFS10243");
    		yex.setAttribute("ToDate", root.getAttribute("ToDate"));
    		throw yex;
    	}
		// A MaximumRecords of 0 is replaced by 500.
		int iMaxRecords = root.getIntAttribute("MaximumRecords");
    	if ( iMaxRecords == 0 )
    		iMaxRecords = 500 ;

    	// The same filters are built twice, once with ORDER BY for the capped list and once
    	// without for the count, so TotalNumberOfRecords can exceed the number of Adjustment
    	// elements returned.
    	PLTQueryBuilder qBldr = formQryForPendingAdjustments( oEnv, stUpd, root.getAttribute("OrganizationCode"), tFromDate, tToDate, true);
    	List retVal = YFS_Inventory_Pending_AdjDBHome.getInstance().listWithWhere(oEnv, qBldr, iMaxRecords);

    	qBldr = formQryForPendingAdjustments(oEnv, stUpd, root.getAttribute("OrganizationCode"), tFromDate, tToDate, false);
    	int iMaximumNumberOfRecords = YFS_Inventory_Pending_AdjDBHome.getInstance().countWithWhere(oEnv, qBldr);
    	// Item details are loaded only when getInvStruct left oItem unset, so the output can carry
    	// descriptions.
    	if ( ( oInv != null && oInv.oItem == null )){
			YFSAvailabilityManagerImpl.getInstance().setItemDetails( oEnv, oInv );
		}

		YFCDocument outDoc = formOutDocumentForPendingAdjustments(oEnv, retVal, oInv, iMaximumNumberOfRecords  );
		
    	return outDoc; 
	}
	
	/**
	 * Starts the clause with an explicit WHERE and STATUS = '01', then adds item, date range and
	 * node filters only for values that are present; both date bounds are inclusive, and ordering
	 * by node then item is added only for the listing, not for the count.
	 */
	PLTQueryBuilder formQryForPendingAdjustments( YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, String sOrganization, YDate tFromDate, YDate tToDate, boolean bAppendOrderBy ){
		
		 PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_Pending_AdjDBHome.getInstance(), false);
	       qBldr.append(" WHERE STATUS = '");
		       qBldr.append("01");
		       qBldr.append("'");
		   
			if ( ! YFCUtils.isVoid(stUpd.oInv.sInventoryItemKey)){
				qBldr.appendAND();
				qBldr.appendString("INVENTORY_ITEM_KEY", "=", stUpd.oInv.sInventoryItemKey);
			}
			if ( tFromDate != null )
			{
				qBldr.appendAND();
				qBldr.appendYDate("ADJUSTMENT_DATE", ">=", tFromDate);
			}
			if (tToDate != null )
			{
				qBldr.appendAND();
				qBldr.appendYDate("ADJUSTMENT_DATE", "<=", tToDate);
			}
			if(!YFCUtils.isVoid(stUpd.sShipNode)){
				qBldr.appendAND();
				qBldr.appendString("SHIPNODE_KEY", "=", stUpd.sShipNode);
			}
			if ( bAppendOrderBy ){
				qBldr.appendOrderBy("SHIPNODE_KEY,INVENTORY_ITEM_KEY");
			}
		return qBldr;
	}
	
	/**
	 * Relies on rows arriving ordered by node then item: whenever a row's node key differs from
	 * the previous row's, a new ShipNode element with one Item element is opened, and each row
	 * then becomes an Adjustment under the current Item. The first row always opens a node, since
	 * the last node starts as "".
	 */
	private YFCDocument formOutDocumentForPendingAdjustments( YFSContext oEnv, List colPendingAdj, YFS_INVENTORY_MAIN_STRUCT oInv, int iMaximumNumberOfRecords ) throws YFCException{
		
		YFCDocument outDoc = YFCDocument.createDocument("Adjustments"); 
		outDoc.setLocale(oEnv.getYFCLocale());
		YFCElement root = outDoc.getDocumentElement();
		root.setAttribute("TotalNumberOfRecords", iMaximumNumberOfRecords);
		
		String sLastShipNode = "", sLastItem = "";
		YFCElement eShipNode = null, eItem = null, eDetails = null;
		YFS_Inventory_Item oItem = null;
		
		for (Iterator itr = colPendingAdj.iterator(); itr.hasNext(); ) {
			YFS_Inventory_Pending_Adj oAdj = (YFS_Inventory_Pending_Adj) itr.next();
			
			if ( ! YFCUtils.equals(sLastShipNode, oAdj.getShipnode_Key()) ){
				
				eShipNode = outDoc.createElement("ShipNode");
				root.appendChild(eShipNode);
				eShipNode.setAttribute("ShipNode", oAdj.getShipnode_Key());
				
				sLastShipNode = oAdj.getShipnode_Key() ;
				
				eItem = outDoc.createElement("Item");
				eShipNode.appendChild(eItem);
				eItem.setAttribute("InventoryItemKey", oAdj.getInventory_Item_Key());
				
				// Item identity attributes are read from the inventory item table using the row's
				// own item key.
				oItem = YFS_Inventory_ItemDBHome.getInstance().selectWithPK(oEnv, oAdj.getInventory_Item_Key());
				eItem.setAttribute("ItemID", oItem.getItem_Id());
				eItem.setAttribute("ProductClass", oItem.getProduct_Class());
				eItem.setAttribute("UnitOfMeasure", oItem.getUom());
				eItem.setAttribute("OrganizationCode", oItem.getOrganization_Code());

				if ( oInv != null & oInv.oItem != null ){
					// Descriptions and language nodes come from the item resolved by the caller,
					// not from the row's item.
					eItem.setAttribute("Description", oInv.oItem.getDescription());
					eItem.setAttribute("ShortDescription", oInv.oItem.getShort_Description());
					eItem.setAttribute("ExtendedDescription", oInv.oItem.getExtended_Description());
					YCMFactory.getInstance().getItemFactory().addLanguageDescNodes(oEnv, eItem, oInv.oItem);
				}
				
				sLastItem = oAdj.getInventory_Item_Key() ;
				
			}
			
			eDetails = outDoc.createElement("Adjustment");
			eItem.appendChild(eDetails);
			eDetails.setAttribute("AdjustmentKey", oAdj.getInventory_Pending_Adj_Key());
			eDetails.setAttribute("Date", oAdj.getAdjustment_Date());
			eDetails.setAttribute("AccountNo", oAdj.getAccount_No());
			eDetails.setAttribute("Quantity", oAdj.getQuantity());
			eDetails.setAttribute("UnitCost", oAdj.getUnit_Cost());
			eDetails.setAttribute("Currency", oAdj.getCurrency());
			eDetails.setAttribute("Reference_1", oAdj.getReference_1());
			eDetails.setAttribute("Reference_2", oAdj.getReference_2());
			eDetails.setAttribute("SupplyReference", oAdj.getSupply_Reference());
			eDetails.setAttribute("SupplyReferenceType", oAdj.getSupply_Reference_Type());
		}
		
		return outDoc;
	}
	
	public void postPendingAdjustments(YFSContext oEnv, YFCDocument inXML) throws YFCException {
		
		/*
		 * 1) A posting_type will come for each item.
		 * 2) If the posting_type is 02 - the adjustments of the item are summed 
		 * and one adjustment is posted for the whole quantity.
		 * 3) Otherwise, for each adjustment a row is added in the respective table. 
		 */
		
		YFCElement root = inXML.getDocumentElement();
		
		// Only ShipNode children of the root are processed, and under them only Item children;
		// other elements are skipped.
		for ( YFCIterable i = root.getChildren(); i.hasNext();)
		{
			YFCElement eShipNode = (YFCElement)i.next();
			
			String name = eShipNode.getNodeName();
			if( YFCUtils.equals(name, "ShipNode"))
			{
				String sShipNodeValue = eShipNode.getAttribute("ShipNode");
				
				for ( YFCIterable itemChildren = eShipNode.getChildren(); itemChildren.hasNext();)
				{
					YFCElement eItem = (YFCElement)itemChildren.next();
					if ( eItem != null && YFCUtils.equals(eItem.getNodeName(), "Item") )
					{
						// PostType is read per Item, so summed and individual posting can be mixed
						// within one request.
						String sPostType = eItem.getAttribute("PostType");
						/*
						 * get the complete list of pending adjustments for an item.
						 */
						List colPostAdjust = getListOfAdjustmentsForItem( oEnv, eItem, sShipNodeValue,  sPostType);
						
						if ( colPostAdjust.size() > 0 && colPostAdjust != null )
						{
							// Posting must run before updatePendingAdjustments, because
							// postAdjustments fills in the posted key and table that the update
							// writes.
							postAdjustments( oEnv, colPostAdjust, sPostType);
							
							updatePendingAdjustments(oEnv, colPostAdjust);
						}
					} 	
				}
			}
		}
	}
	
	/**
	 * Method to identify all the adjustments for the given adjustment_type of an item.
	 */
	private List getListOfAdjustmentsForItem( YFSContext oEnv, YFCElement eItem, String sShipNode, String sPostType )
	{
		List colPostAdjust = new ArrayList();

		// Resolves the inventory item from the Item element with a blank organization; each
		// Adjustment child must belong to this item.
		YFS_INVENTORY_MAIN_STRUCT oInv = YFSInventoryUpdateImpl.getInstance().getInvStruct(oEnv, sShipNode, "", eItem);
		
		
		for ( YFCIterable itemChildren = eItem.getChildren(); itemChildren.hasNext();)
		{
			YFCElement eAdjust = (YFCElement)itemChildren.next();
		
			YFS_INVENTORY_UPDATE_STRUCT stUpd = new YFS_INVENTORY_UPDATE_STRUCT();
			stUpd.sShipNode = sShipNode;
			stUpd.oInv = oInv;
			stUpd.sAdjustmentKey = eAdjust.getAttribute("AdjustmentKey");

			// Each referenced pending row is read through the for-update wait select and checked:
			// a missing row fails with YFS10001, a row of another item with YFS10505. Children
			// without an AdjustmentKey are kept in the list and rejected later by postAdjustments.
			if( !YFCUtils.isVoid(stUpd.sAdjustmentKey))
			{
				YFS_Inventory_Pending_Adj obj =  YFS_Inventory_Pending_AdjDBHome.getInstance().selectWithPKForUpdWait(oEnv, stUpd.sAdjustmentKey);
				if ( obj == null )
				{
					YFCException ex = new YFCException("YFS10001");
			        ex.setAttribute("AdjustmentKey", stUpd.sAdjustmentKey);
			        ex.setAttribute("TABLE_NAME", "YFS_INVENTORY_PENDING_ADJ");
			        throw ex;
				}
				if ( ! YFCUtils.equals(obj.getInventory_Item_Key(), oInv.oInventoryItem.getInventory_Item_Key()))
				{
					YFCException ex = new YFCException("YFS10505");
			        ex.setAttribute("AdjustmentKey", stUpd.sAdjustmentKey);
			        ex.setAttribute("AdjustmentKey.InventoryItemKey", obj.getInventory_Item_Key());
			        ex.setAttribute("InventoryItemKey", oInv.oInventoryItem.getInventory_Item_Key());
			        throw ex;
				}
			}
			/*
			 * Logic: 
			 * 1) If posting_type is 02 -> fill the STUPD with item values. Ignore the attributes at the adjustment level.
			 * 2) Otherwise (individual adjustment): read the values from the adjustment. 
			 */
			if( YFCUtils.equals(sPostType,"02") )
			{
				// With summed posting every struct takes the Item element's attributes, so the
				// single posted row uses item-level references, account and cost.
				fillInventoryUpdateStruct( stUpd, eItem);
			}
			else{
				fillInventoryUpdateStruct( stUpd, eAdjust);
			}
			colPostAdjust.add(stUpd);
		}
		return colPostAdjust;
	}

	/**
	 * Copies references, account, cost and quantity from the element into stUpd; the quantity set
	 * here is later replaced by postAdjustments with the stored row's quantity, and the date is
	 * set only when present.
	 */
	private void fillInventoryUpdateStruct( YFS_INVENTORY_UPDATE_STRUCT stUpd, YFCElement eAdjust)
	{
		stUpd.sSupplyReference = eAdjust.getAttribute("SupplyReference");
		stUpd.sSupplyReferenceType = eAdjust.getAttribute("SupplyReferenceType");
		stUpd.sAccountNo = eAdjust.getAttribute("AccountNo");
		stUpd.sAuditReference1 = eAdjust.getAttribute("Reference_1");
		stUpd.sAuditReference2 = eAdjust.getAttribute("Reference_2");
		if ( ! YFCUtils.isVoid(eAdjust.getAttribute( "Date" ) ))
			stUpd.tTranDate = eAdjust.getYDateAttribute("Date");
		stUpd.dUnitCost = eAdjust.getDoubleAttribute("UnitCost");
		stUpd.sCurrency = eAdjust.getAttribute("Currency");
		stUpd.dQuantity = eAdjust.getDoubleAttribute("Quantity");
	}
	
	/**
	 * For each struct, re-reads the pending row, rejects a blank key or missing row with YFS10001
	 * and an already posted row with YFS10401, and takes its stored quantity. A positive quantity
	 * posts as a POSITIVE receipt; zero or negative posts as a NEGATIVE shipment. With summed
	 * posting of rows holding 5 and -8, the total -3 is posted once as a NEGATIVE shipment through
	 * the first struct.
	 */
	private void postAdjustments( YFSContext oEnv, List colPostAdjust, String sPostType ) throws YFCException
	{
		double dSummedQty = 0.0;
		String sCostType = "";
		for ( Iterator itr = colPostAdjust.iterator() ; itr.hasNext() ; )
		{
			YFS_INVENTORY_UPDATE_STRUCT stUpd = (YFS_INVENTORY_UPDATE_STRUCT) itr.next();
			if( YFCUtils.isVoid(stUpd.sAdjustmentKey) )
			{
				YFCException ex = new YFCException("YFS10001");
		        ex.setAttribute("AdjustmentKey", stUpd.sAdjustmentKey);
		        ex.setAttribute("TABLE_NAME", "YFS_INVENTORY_PENDING_ADJ");
		        throw ex;
			}
			YFS_Inventory_Pending_Adj obj =  YFS_Inventory_Pending_AdjDBHome.getInstance().selectWithPKForUpdWait(oEnv, stUpd.sAdjustmentKey);
			if ( obj == null )
			{
				YFCException ex = new YFCException("YFS10001");
		        ex.setAttribute("AdjustmentKey", stUpd.sAdjustmentKey);
		        ex.setAttribute("TABLE_NAME", "YFS_INVENTORY_PENDING_ADJ");
		        throw ex;
			}
			if ( YFCUtils.equals(obj.getStatus(), "02") )
			{
				YFCException ex = new YFCException("YFS10401");
				ex.setAttribute("AdjustmentKey", stUpd.sAdjustmentKey);
				ex.setAttribute("Status", obj.getStatus());
				throw ex;
			}
			// The request's quantity is discarded in favour of the stored one, so the posted
			// amount always matches the pending row.
			stUpd.dQuantity = obj.getQuantity();
			if( stUpd.dQuantity > 0)
			{
				stUpd.sAdjustmentType = "POSITIVE";
				stUpd.sPostTable = "YFS_INVENTORY_RECEIPT";
				sCostType = "R";
			}
			else{
				stUpd.sAdjustmentType = "NEGATIVE";
				stUpd.sPostTable = "YFS_INVENTORY_SHIPMENT";
				sCostType = "S";
			}
			
			if ( ! YFCUtils.equals(sPostType,"02") )	/*for individual request for an item */
			{
				// Factor 1 and a null supply: no user exit runs and the quantity is posted as
				// stored.
				String sKey = recordCostAdjustment(oEnv, stUpd, sCostType, null, 1);
				stUpd.sPostKey = sKey;
			}
			else
			{
				dSummedQty += stUpd.dQuantity;
			}
		}
		if ( YFCUtils.equals(sPostType,"02") && colPostAdjust.size() > 0 ) /*When a summed adjustment is being posted. */
		{
			// The first struct carries the total, so its node, references and cost describe the
			// single posted row.
			YFS_INVENTORY_UPDATE_STRUCT stUpd = (YFS_INVENTORY_UPDATE_STRUCT)colPostAdjust.get(0);
			stUpd.dQuantity = dSummedQty;
			if( stUpd.dQuantity > 0)
			{
				stUpd.sAdjustmentType = "POSITIVE";
				stUpd.sPostTable = "YFS_INVENTORY_RECEIPT";
				sCostType = "R";
			}
			else{
				stUpd.sAdjustmentType = "NEGATIVE";
				stUpd.sPostTable = "YFS_INVENTORY_SHIPMENT";
				sCostType = "S";
			}
			
			String sKey = recordCostAdjustment(oEnv, stUpd, sCostType, null, 1);
			stUpd.sPostKey = sKey;

			// Every struct takes the first one's posted key and table, so all summed pending rows
			// point at the same posted row.
			for ( Iterator itrUpd = colPostAdjust.iterator() ; itrUpd.hasNext() ; )
			{
				YFS_INVENTORY_UPDATE_STRUCT stUpdTemp = (YFS_INVENTORY_UPDATE_STRUCT) itrUpd.next();
				YFS_INVENTORY_UPDATE_STRUCT stFirst = (YFS_INVENTORY_UPDATE_STRUCT) colPostAdjust.get(0);
				stUpdTemp.sPostKey = stFirst.sPostKey;
				stUpdTemp.sPostTable = stFirst.sPostTable ;
			}
		}
	}
	
	/**
	 * Marks each referenced pending row with status "02" and the posted key and table, which drops
	 * it out of the pending queries and makes later postings of it fail with YFS10401.
	 */
	private void updatePendingAdjustments(YFSContext oEnv, List colPostAdjust) throws YFCException
	{
		for ( Iterator itr = colPostAdjust.iterator() ; itr.hasNext() ; )
		{
			YFS_INVENTORY_UPDATE_STRUCT stUpd = (YFS_INVENTORY_UPDATE_STRUCT) itr.next();
			if ( ! YFCUtils.isVoid(stUpd.sAdjustmentKey) )
			{
				YFS_Inventory_Pending_Adj obj =  YFS_Inventory_Pending_AdjDBHome.getInstance().selectWithPK(oEnv, stUpd.sAdjustmentKey);
				obj.setStatus("02");
				obj.setPosted_Key(stUpd.sPostKey);
				obj.setPosted_Table_Name(stUpd.sPostTable);
				obj.update();
			}
		}
		
	}
	/**
	 * Finds receipt rows for the item, narrowed by received date, node and supply reference when
	 * given, fails with YFS10001 when none match, and for each row records the cost change in the
	 * match table before writing the new UnitCost and Currency.
	 */
	public void modifyReceiptCost(YFSContext oEnv, YFCDocument inXML) throws YFCException
	{
		YFS_INVENTORY_UPDATE_STRUCT stUpd = new YFS_INVENTORY_UPDATE_STRUCT();
    	
    	YFCElement root = inXML.getDocumentElement();

    	stUpd.sShipNode =  root.getAttribute("ShipNode");
    	YFS_INVENTORY_MAIN_STRUCT oInv = YFSInventoryUpdateImpl.getInstance().getInvStruct(oEnv, stUpd.sShipNode, root.getAttribute("OrganizationCode"), root);
    	stUpd.oInv = oInv ;
 		
    	stUpd.sSupplyReference = root.getAttribute("SupplyReference");
    	stUpd.sSupplyReferenceType = root.getAttribute("SupplyReferenceType");

		YDate tDate = null;
		try {
    		if ( ! YFCUtils.isVoid(root.getAttribute("DateReceived")) )
    			tDate = root.getYDateAttribute("DateReceived");
    	}
    	catch(Exception ex){
    		// An unparsable DateReceived fails with YFS10243 carrying the raw value; an absent one
    		// leaves the date unfiltered.
    		YFCException yex = new YFCException(ex, "YFS10243");
    		yex.setAttribute("DateReceived", root.getAttribute("DateReceived"));
    		throw yex;
    	}
    	PLTQueryBuilder qBldr = formQryForModifyReceiptCost(oEnv, stUpd, tDate);
		List retVal = YFS_Inventory_ReceiptDBHome.getInstance().listWithWhere(oEnv, qBldr, Integer.MAX_VALUE);
		if ( retVal .size() <= 0 )
		{
			YFCException ex = new YFCException("YFS10001");
	        throw ex;
		}
		
		for ( int i = 0; i < retVal.size() ; i++ )
		{
			YFS_Inventory_Receipt temp = (YFS_Inventory_Receipt)retVal.get(i);
			// Each row is read again through the for-update select; a row no longer found is
			// skipped.
			YFS_Inventory_Receipt oReceipt = YFS_Inventory_ReceiptDBHome.getInstance().selectWithPKForUpd(oEnv, temp.getInventory_Receipt_Key());
			if ( oReceipt != null )
			{
				// The previous cost must be captured before setUnit_Cost so that the match rows
				// get the difference rather than zero.
				double dPrevCost = oReceipt.getUnit_Cost();

				oReceipt.setUnit_Cost(root.getDoubleAttribute("UnitCost"));
				oReceipt.setCurrency(root.getAttribute("Currency"));
				
				updateMatchTable(oEnv, dPrevCost, oReceipt);

				oReceipt.update(); 
			}
		}
	}
	/**
	 * The item key is always a filter; the received date is matched by equality, and node and
	 * supply reference filters apply only when present.
	 */
	PLTQueryBuilder formQryForModifyReceiptCost(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, YDate tDateReceived){
		PLTQueryBuilder qBldr = new PLTQueryBuilder( YFS_Inventory_ReceiptDBHome.getInstance());
		qBldr.appendString("INVENTORY_ITEM_KEY", "=", stUpd.oInv.sInventoryItemKey);

		if ( tDateReceived != null )
		{
			qBldr.appendAND();
			qBldr.appendYDate("DATE_RECEIVED", "=", tDateReceived);
		}
		if(!YFCUtils.isVoid(stUpd.sShipNode)){
			qBldr.appendAND();
			qBldr.appendString("SHIPNODE_KEY", "=", stUpd.sShipNode);
		}
		if(!YFCUtils.isVoid(stUpd.sSupplyReferenceType))
		{
			qBldr.appendAND();
			qBldr.appendString("SUPPLY_REFERENCE_TYPE", "=", stUpd.sSupplyReferenceType);
		}
		if(!YFCUtils.isVoid(stUpd.sSupplyReference))
		{
			qBldr.appendAND();
			qBldr.appendString("SUPPLY_REFERENCE", "=", stUpd.sSupplyReference);
		}
		qBldr.appendOrderBy("SHIPNODE_KEY,INVENTORY_ITEM_KEY");

		return qBldr;
	}
	
	/**
	 * For each match row of type 01, 02 or 03 on this receipt, inserts a clone with its key
	 * cleared, type "04", status "01", the receipt's new currency, and unit cost equal to new
	 * minus previous cost; a cost change from 10 to 12 gives rows with unit cost 2. Existing match
	 * rows are left as they were.
	 */
	void updateMatchTable(YFSContext oEnv, double prevCost, YFS_Inventory_Receipt oReceipt)
	{
		
		PLTQueryBuilder qBldr = getInventoryMatchListWC(oReceipt);
		List retVal = YFS_Inventory_MatchDBHome.getInstance().listWithWhere(oEnv, qBldr, Integer.MAX_VALUE);
		for ( int i = 0; i < retVal.size() ; i++ )
		{
			YFS_Inventory_Match temp = (YFS_Inventory_Match)retVal.get(i);
			YFS_Inventory_Match oMatch = (YFS_Inventory_Match)temp.clone();
			
			oMatch.setInventory_Match_Key(null);
			oMatch.setUnit_Cost( oReceipt.getUnit_Cost() - prevCost);
			oMatch.setCurrency( oReceipt.getCurrency());
			oMatch.setMatch_Type("04");
			oMatch.setStatus("01");
			oMatch.insert();
		}
	}
	
	/**
	 * The three match types are ORed inside parentheses so that the receipt key condition applies
	 * to all of them.
	 */
	PLTQueryBuilder getInventoryMatchListWC(YFS_Inventory_Receipt oReceipt)
	{
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_MatchDBHome.getInstance());
		qBldr.appendString("INVENTORY_RECEIPT_KEY", "=", oReceipt.getInventory_Receipt_Key());
		qBldr.append(" AND ( MATCH_TYPE = '");
		qBldr.append("01");
		qBldr.append("' OR ");
		qBldr.append(" MATCH_TYPE = '");
		qBldr.append("02");
		qBldr.append("' OR ");
		qBldr.append(" MATCH_TYPE = '");
		qBldr.append("03");
		qBldr.append("' )");
		
		return qBldr;
	}
}
