/*
 * Compares an availability snapshot XML for one ship node against stored inventory and returns the
 * mismatch result as a string, produced by the inherited getInventoryMismatch. The protected
 * overrides here replace superclass steps: finding the ShipNode element, building the
 * stored-supply query and deciding when two supplies match. getInSupplyCollection turns each Item
 * element's children into supply records, then adds communicated demand from the database back
 * onto them. Inventory items are gathered into a caller-supplied list as they are seen, and that
 * list drives the per-item demand lookup when the snapshot is not complete.
 */
package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.dbclasses.YFS_Inventory_Demand_TypeDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_TagDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand_Type;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.core.YCPContext;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNode;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.w3c.dom.Node;

/**
 * This class accepts an Availability Snapshot xml which contains supplies for a shipnode and returns the mismatches.
 * 
 */

public class YFSProcessAvailabilitySnapshot extends YFSInventoryMismatch
    implements YFSConsts, YFSAPILiterals, YFSErrors, YFSTransactionEvents, YFSRulesDefn
{
	/**
	 * The logger is registered under the YFSInventoryMismatch category, so this class's debug
	 * output appears under the superclass's category.
	 */
	private static YFCLogCategory cat =  YFCLogCategory.instance(YFSInventoryMismatch.class);
	
	/**
	 * Manual driver that parses a fixed local file, runs the snapshot, prints the result and
	 * commits the context.
	 */
	public static void main(String[] args) throws Exception{
		YFSContext oEnv = null;
		oEnv = new YCPContext("test", "test");
		YFCDocument doc = null;
		File x = new File("c:/Danube/XMLs/processAvailabilitySnapshot.xml");
		FileReader xml = new FileReader(x);
		doc = YFCDocument.parse(xml);

		doc.getDocumentElement();
		
		String outXML = new YFSProcessAvailabilitySnapshot().processAvailabilitySnapShot(oEnv,doc.getString());
		System.out.println(outXML);
		oEnv.commit();
	}
	
	/**
	 * Always passes true as the completeness flag, so getInSupplyCollection (if reached with it)
	 * reads demand for the whole node in one query; the result is logged at debug level before
	 * returning.
	 */
	public String processAvailabilitySnapShot(YFSContext oEnv, String inXMLBuf) {
		String oRet =  getInventoryMismatch(oEnv,inXMLBuf, 0, true);
		cat.debug(oRet);
		return oRet;
	}

	/* 
	 * This will take the supply values from the xml and put it in a Java collection
	 */

	public List getInSupplyCollection(YFSContext oEnv, YFCElement shipNode, String sItemOrganization, List colInvItemCollection, boolean bComplete) {
		new YFCDataBuf();
		List colInSupply = new ArrayList();
		String sShipNode = shipNode.getAttribute("ShipNode");
		
		for (YFCNode childNode = shipNode.getFirstChild(); childNode != null; childNode = childNode.getNextSibling()){
			if(childNode.getNodeType()==Node.ELEMENT_NODE){
				String childName = childNode.getNodeName();
				if(YFCUtils.equals("Item",childName)){
					YFCElement eleChild = (YFCElement) childNode;
					// Resolves the item element against the node and organization; when no
					// inventory item row exists, one is inserted from the org-item cross-reference
					// so every supply record has an item key.
					YFS_INVENTORY_MAIN_STRUCT oInv = YFSInventoryUpdateImpl.getInstance().getInvStruct(oEnv, shipNode.getAttribute("ShipNode"), sItemOrganization, eleChild);
					if(oInv.oInventoryItem == null) {
						oInv.oInventoryItem = YFSInventoryUpdateImpl.getInstance().insertInventoryItem(oEnv,oInv.oInventoryOrgItemXref.sOrganizationCode,oInv.oInventoryOrgItemXref.sItemId,oInv.oInventoryOrgItemXref.sUOM,oInv.oInventoryOrgItemXref.sProductClass);
					}
					// Keeps each item once; the list later decides which items' demand is read
					// when bComplete is false.
					if(!colInvItemCollection.contains(oInv.oInventoryItem)) colInvItemCollection.add(oInv.oInventoryItem);
					for (YFCNode supplyNode = childNode.getFirstChild(); supplyNode != null; supplyNode = supplyNode.getNextSibling()){
						if(supplyNode.getNodeType()==Node.ELEMENT_NODE){
							// Every element child of Item becomes a supply record, but only
							// AvailabilityDetails fills in its details; any other element name
							// adds a record carrying just the item and node.
							YFS_Inventory_Supply_Mismatch oSupply = new YFS_Inventory_Supply_Mismatch(oEnv);
							oSupply.oInv = oInv;
							oSupply.setInventory_Item_Key(oInv.oInventoryItem.getInventory_Item_Key());
							oSupply.setShipnode_Key(sShipNode);
							oSupply.setInvItem(oInv.oInventoryItem);
							String supplyName = supplyNode.getNodeName();
							if(YFCUtils.equals("AvailabilityDetails",supplyName)){
								populateSupplyDetails(oEnv, (YFCElement) supplyNode, oSupply);
							}
							colInSupply.add(oSupply);
						}

					}
				}
			}
		}
		// Sorting uses the supply record's natural ordering and happens before demand is applied,
		// so records added later for unmatched demand stay appended at the end.
		Collections.sort(colInSupply);
		adjustInSupplyByConsideringDemand(oEnv, sShipNode, sItemOrganization, colInvItemCollection, bComplete, colInSupply);
		return colInSupply;
	}

	/**
	 * Adds communicated demand back onto snapshot supply. Example: the snapshot reports 10 ONHAND
	 * for item K with no tag, and stored demand of 3 exists for K with the same segment and tag,
	 * so the supply becomes 13; demand with no matching supply instead creates a new ONHAND record
	 * of 3.
	 */
	private void adjustInSupplyByConsideringDemand(YFSContext oEnv,String sShipNode, String sItemOrganization,List colInvItemCollection, boolean bComplete, List colInSupply) {
		List colDBDemand = new ArrayList();
		Iterator iter;
		YFS_Inventory_Demand oDemand;
		YFS_Inventory_Supply_Mismatch oMatchedSupply,oSupply;
		// A partial snapshot reads demand item by item for the items seen; a complete one reads
		// all demand at the node, and the " " key is ignored because bUseItemID is false.
		if(!bComplete) {
			for(int i=0; i < colInvItemCollection.size();i++) {
				List colTempDemand = getDBDemandCollection(oEnv, sShipNode, ((YFS_Inventory_Item)colInvItemCollection.get(i)).getInventory_Item_Key(),true);
				colDBDemand.addAll(colTempDemand);
			}
		}
		else	
			colDBDemand = getDBDemandCollection(oEnv,sShipNode," ",false);
		iter = colDBDemand.iterator();
		while(iter.hasNext()) {
			oDemand = (YFS_Inventory_Demand)iter.next();
			oMatchedSupply = null;
			
			// Linear scan where the first matching supply wins, so any later duplicates never
			// receive demand.
			for(Iterator i = colInSupply.iterator(); i.hasNext();){
				oSupply = (YFS_Inventory_Supply_Mismatch)i.next();
				if(sameSupplyAsDemand(oEnv, oSupply, oDemand)) {
					oMatchedSupply = oSupply;
					break;
				}
			}

			if(oMatchedSupply != null)
				oMatchedSupply.setQuantity(oMatchedSupply.getQuantity() + oDemand.getQuantity());
			else {
				// Builds the inventory struct from the stored item row; the demand's owner key
				// becomes the organization, and the item organization falls back to it when the
				// argument is void.
				YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();
				YFS_Inventory_Item oInvItem = YFS_Inventory_ItemDBHome.getInstance().selectWithPK(oEnv,oDemand.getInventory_Item_Key());
				oInv.oInventoryItem=oInvItem; //Setting oInventoryItem for oInv
				oInv.sItemId=oInvItem.getItem_Id();
				oInv.sProductClass=oInvItem.getProduct_Class();
				oInv.sUOM=oInvItem.getUom();
				oInv.sShipNode=sShipNode;
				oInv.sItemOrganizationCode = sItemOrganization;
				oInv.sOrganizationCode=oDemand.getOwner_Key();
				if(YFCUtils.isVoid(oInv.sItemOrganizationCode))
					oInv.sItemOrganizationCode = oInv.sOrganizationCode;
				oInv.sInventoryItemKey= oDemand.getInventory_Item_Key();

				// Items known only through demand are added too, so the shared list grows beyond
				// the XML's items.
				if(!colInvItemCollection.contains(oInv.oInventoryItem)) colInvItemCollection.add(oInv.oInventoryItem);

				oSupply = new YFS_Inventory_Supply_Mismatch(oEnv);
				oSupply.oInv = oInv;
				oSupply.setInventory_Item_Key(oDemand.getInventory_Item_Key());
				oSupply.setShipnode_Key(sShipNode);
				oSupply.setInvItem(oInv.oInventoryItem);
				oSupply.setInventory_Tag_Key(oDemand.getInventory_Tag_Key());
				if (!YFCUtils.isVoid(oDemand.getInventory_Tag_Key())){
					YFS_Inventory_Tag oInvTag = YFS_Inventory_TagDBHome.getInstance().selectWithPK(oEnv, oDemand.getInventory_Tag_Key());
					oSupply.setTag(oInvTag);
				}
				// Synthesized supply is always ONHAND with the demand's quantity, segment and tag,
				// and a ship-by date of the current database time.
				oSupply.setSupply_Type("ONHAND");
				oSupply.setQuantity(oDemand.getQuantity());
				oSupply.setSegment(oDemand.getSegment());
				oSupply.setSegment_Type(oDemand.getSegment_Type());
				oSupply.setShip_By_Date(YDate.newDate(oEnv.getDBDate().getTime()));
				colInSupply.add(oSupply);
			}
		}
	}

	/**
	 * A match needs ONHAND supply type plus equal item key, segment type, segment and tag key; any
	 * difference keeps the demand separate.
	 */
	private boolean sameSupplyAsDemand(YFSContext oEnv, YFS_Inventory_Supply_Mismatch o1 , YFS_Inventory_Demand o2) {
		if(!YFCUtils.equals(o1.getSupply_Type(),"ONHAND") || !YFCUtils.equals(o1.getInventory_Item_Key(), o2.getInventory_Item_Key()))
			return false;
		if(!YFCUtils.equals(o1.getSegment_Type(), o2.getSegment_Type()) || !YFCUtils.equals(o1.getSegment(), o2.getSegment()) 
				|| !YFCUtils.equals(o1.getInventory_Tag_Key(), o2.getInventory_Tag_Key())) {
			return false;
		}
		return true;
	}
	
	/* This will get the communicated demand for this shipnode, optionally restricted to one item */
	public List getDBDemandCollection(YFSContext oEnv, String sShipNode,String sItemKey,boolean bUseItemID ) {
		// Base filter: this node, nonzero quantity, and optionally one item key.
		PLTQueryBuilder whereBldr =  new PLTQueryBuilder() ;
		whereBldr.appendString("SHIPNODE_KEY", "=", sShipNode);
		whereBldr.append( " AND QUANTITY <> 0");
		if(bUseItemID)
			whereBldr.appendAND().appendString("INVENTORY_ITEM_KEY", "=", sItemKey);
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_Demand_TypeDBHome.getInstance());
		qBldr.append( " COMMUNICATED_DEMAND='Y'");
		// Collects the demand types flagged COMMUNICATED_DEMAND='Y'; if there are none, no
		// DEMAND_TYPE filter is added and every demand type at the node qualifies.
		List colDemandTypes = YFS_Inventory_Demand_TypeDBHome.getInstance().listWithWhere(oEnv,qBldr,Integer.MAX_VALUE);
		if(colDemandTypes.size() > 0) {
			List lDemandType = new ArrayList();
			ListIterator iter = colDemandTypes.listIterator();
			while(iter.hasNext()) {
				YFS_Inventory_Demand_Type oDemandType = (YFS_Inventory_Demand_Type) iter.next();
				lDemandType.add(oDemandType.getDemand_Type());
			}
			whereBldr.appendAND();
			whereBldr.appendStringForIN("DEMAND_TYPE", 
				(String[])lDemandType.toArray(new String[lDemandType.size()]));
		}

        List colDemand = new ArrayList();
        String sDemandWhereClause = whereBldr.getReadableWhereClause();
        // The second clause repeats the same filter with a GROUP BY over the listed columns; both
        // clauses go to the availability manager, ordered by item key and with no quantity
        // condition.
        String sDemandAddnlWhereClause = whereBldr.getReadableWhereClause() + " GROUP BY "
            + "INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, DEMAND_TYPE, OWNER_KEY, SHIPNODE_KEY, SEGMENT, SEGMENT_TYPE, "
            + "DEMAND_SHIP_DATE, DEMAND_CANCEL_DATE, DEMAND_REFERENCE_TYPE, DEMAND_REFERENCE, MIN_SHIP_BY_DATE";

        String sOrderByClause = " ORDER BY INVENTORY_ITEM_KEY";
        String sQtyConditionInSupplyWhereClause = null;
        colDemand =
            YFSAvailabilityManagerImpl.readDemandUnionSummarizedDemandAddnl(
                oEnv, sDemandWhereClause, sDemandAddnlWhereClause, sOrderByClause, sQtyConditionInSupplyWhereClause);
        return colDemand;
	}

	/* Method overriden from the superclass */

	protected YFCNode getShipNodeFromXML(YFCNode rootNode) {
		YFCNode shipNode = null;
		// Returns the first ShipNode child element, or null when the root has none; any other root
		// name throws YFS10013 carrying the expected and received names.
		if((rootNode.getNodeType()==Node.ELEMENT_NODE) && (YFCUtils.equals("AvailabilitySnapShot",rootNode.getNodeName()))) {
			for (shipNode = rootNode.getFirstChild(); shipNode != null; shipNode = shipNode.getNextSibling()) {
				if((shipNode.getNodeType()==Node.ELEMENT_NODE) && (YFCUtils.equals("ShipNode",shipNode.getNodeName())))
					break;
			}
		}
		else {
			YFCException ex = new YFCException("YFS10013");
			ex.setAttribute("Expected Root Node ", "AvailabilitySnapShot");
			ex.setAttribute("Actually received Node ", rootNode.getNodeName());
			throw ex;
		}
		return shipNode;
	}

	/* Method overriden from the superclass */

	protected PLTQueryBuilder getDBSupplySql(YFSContext oEnv, String sShipNode, String sItemKey, boolean bUseItemID) {
		// Supply is filtered only by node and optional item, with no nonzero-quantity condition as
		// the demand query has.
		PLTQueryBuilder sWhere = new PLTQueryBuilder(YFS_Inventory_SupplyDBHome.getInstance(),true);
		sWhere.appendString("SHIPNODE_KEY", "=", sShipNode);
		if(bUseItemID)
			sWhere.appendAND().appendString("INVENTORY_ITEM_KEY", "=", sItemKey);
		return sWhere;
	}

	/* Method overriden from the superclass */
	protected boolean sameSupply(YFSContext oEnv, YFS_Inventory_Supply_Mismatch o1 , YFS_Inventory_Supply_Mismatch o2) {
		// On top of the superclass match, supply types whose definition has Onhand_Supply "N" also
		// need equal, non-null ETAs; two null ETAs count as different supplies.
		boolean bRetVal = super.sameSupply(oEnv,o1, o2);
		if(bRetVal) {
			if(YFCCommon.equals(o1.getSupplyTypeDefn(oEnv,false).getOnhand_Supply(),"N")) {
				if(((o1.getEta()!= null)&& (o2.getEta() != null)) && (o1.getEta().equals(o2.getEta())))
					return true;
				else
					return false;
			}
			else
				return true;
		}
		else
			return false;
	}
}
