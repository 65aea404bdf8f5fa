/*
 * Reconciles the inventory demand stored in the database with the demand listed in an input XML,
 * for a given set of ship nodes and demand types. syncInventoryDemand checks the ShipNodes and
 * DemandTypes lists, turns each input Demand into a mismatch record, reads the grouped database
 * demand for the same inventory items in batches, and pairs each input record with one unprocessed
 * database record that has the same key fields. Input records with no partner become new entries.
 * Records with a nonzero difference go to adjustDemand and are echoed in an Items output document.
 * The set of inventory items is filled while the input is read and then limits the database read,
 * and computeMismatch sets the quantities that applyMismatch and createOutXML use, so the order of
 * steps in syncInventoryDemand is required.
 */
package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.dbclasses.YFS_Inventory_DemandDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Demand_TypeDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_TagDBHome;
import com.pelmevel.shared.dbclasses.YFS_Ship_NodeDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand_Type;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.core.YCPContext;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Holds no instance fields, so the single shared instance keeps nothing between calls and each
 * sync works only on its own local lists.
 */
public class YFSSyncInventoryDemand {

	private static YFCLogCategory cat = YFCLogCategory.instance(YFSSyncInventoryDemand.class);
	
	/**
	 * Created eagerly when the class loads and handed out by getInstance.
	 */
	private static YFSSyncInventoryDemand _instance = new YFSSyncInventoryDemand();
	
	public static YFSSyncInventoryDemand getInstance() {
		return _instance;
	}
	
	/**
	 * Command-line entry that builds a context for a fixed user, runs one sync on an input
	 * document, prints the result and commits the context.
	 */
	public static void main(String[] args) throws Exception {
		YFSContext oEnv = null;
		
		oEnv = new YCPContext("testuser", "testuser");
		YFCDocument doc = null;
		
		File x = new File("C:/Yantra/demandSync.xml");
		FileReader fx = new FileReader(x);
		YFCElement root = doc.getDocumentElement();
		
		YFCDocument outXML = YFSSyncInventoryDemand.getInstance().syncInventoryDemand(oEnv, root);
		
		System.out.println(outXML.toString());
		oEnv.commit();
	}

	
	/**
	 * Expects a ShipNodes element whose children carry ShipNode, a DemandTypes element whose
	 * children carry DemandType, and an optional Items element. A missing or empty ShipNodes or
	 * DemandTypes list throws YFCException with the matching code before any database work.
	 * Without Items, both collections stay empty, so the result is a bare Items root and nothing
	 * is adjusted.
	 */
	public YFCDocument syncInventoryDemand(YFSContext oEnv, YFCElement inpXML) {
		cat.beginTimer("*************syncInventoryDemand************");
	
		YFCDocument outXML = null;
		
		YFCElement oShipNodes = inpXML.getChildElement("ShipNodes");
		if(oShipNodes == null)
			throw new YFCException("INV80_003");
		
		List oShipNodeList = getShipNodeList(oShipNodes);
		
		if(oShipNodeList.size() == 0)
			throw new YFCException("INV80_003");
		
		YFCElement oDemandTypes = inpXML.getChildElement("DemandTypes");
		
		if(oDemandTypes == null)
			throw new YFCException("INV80_004");
		
		List oDemandTypeList = getDemandTypeList(oDemandTypes);
		
		if(oDemandTypeList.size() == 0)
			throw new YFCException("INV80_004");	
		
		// Demand types are checked against the database before ship nodes, and the first unknown
		// value throws.
		validateDemandTypeExistOrNot(oEnv, oDemandTypeList);
		validateShipNodeExistInSystemOrNot(oEnv, oShipNodeList);
		
		YFCElement oItems = inpXML.getChildElement("Items");
		
		// getInDemandCollection fills this set with every inventory item the request touches, and
		// getDBDemandCollection reads database demand only for those items.
		Set colInvItemCollection = new HashSet();
		
		List colInDemand = getInDemandCollection(oEnv, oItems, colInvItemCollection, oShipNodeList, oDemandTypeList);
						
		List colDBDemand = getDBDemandCollection(oEnv, oShipNodeList, oDemandTypeList, colInvItemCollection);
				
		// Unmatched input records are appended to colDBDemand here, so from this point on that
		// list holds every record to apply and report.
		computeMismatch(oEnv, colInDemand, colDBDemand);
		
		applyMismatch(oEnv, colDBDemand);
		
		outXML = createOutXML(oEnv, colDBDemand); 
		
		cat.endTimer("*************syncInventoryDemand************");
		return outXML;
	}


	/**
	 * Looks up each listed ship node through YCPFactory in list order and throws YFS10048,
	 * carrying the ShipNode value, at the first node that is not found.
	 */
	private void validateShipNodeExistInSystemOrNot(YFSContext oEnv, List shipNodeList) {
		String sShipNode = null;
		StringBuffer sql = null;
		YFS_Ship_Node oShipNode = null;
		Iterator iter = shipNodeList.iterator();
		while (iter.hasNext()) {
			sql = new StringBuffer("WHERE SHIP_NODE='");
			sShipNode = (String)iter.next();
			sql = sql.append(YFS_Ship_NodeDBHome.fixDBString(sShipNode));
			sql = sql.append("'");
			oShipNode = YCPFactory.getInstance().getShipNode(oEnv, sShipNode);
			if(oShipNode == null) {
				YFCException e = new YFCException("YFS10048");
				e.setAttribute("ShipNode", sShipNode);
				throw e;
			}
		}
		
	}


	/**
	 * Selects a demand type row for each listed value through a DEMAND_TYPE equality query and
	 * throws INV80_008 naming the first value with no row.
	 */
	private void validateDemandTypeExistOrNot(YFSContext env,List demandTypeList) {
		String sDemandType = null;
		YFS_Inventory_Demand_Type oInvDemandType = null;
		Iterator iter = demandTypeList.iterator();
		while(iter.hasNext()) {
			sDemandType = (String)iter.next();
			PLTQueryBuilder bldr = getInventoryDemandTypeWC(sDemandType);
			oInvDemandType = YFS_Inventory_Demand_TypeDBHome.getInstance().selectWithWhere(env, bldr);
			if(oInvDemandType == null){
				YFCException e = new YFCException("INV80_008");
				e.setAttribute("DemandType", sDemandType);
				throw e;
			}
		}	
		
	}
	
	/**
	 * Builds a query with a single DEMAND_TYPE = value condition against the demand type table.
	 */
	PLTQueryBuilder getInventoryDemandTypeWC(String sDemandType){
		PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Inventory_Demand_TypeDBHome.getInstance());
		bldr.appendString("DEMAND_TYPE", "=", sDemandType);
		return bldr;
	}


	/**
	 * Writes one Item element, each with one Demand child, for every record whose difference is
	 * nonzero. For example, a database quantity of 10 and an input quantity of 7 give
	 * ExpectedQuantity 7 and ActualQuantity 10. A new record reports ActualQuantity 0.0 because no
	 * database demand backed it.
	 */
	private YFCDocument createOutXML(YFSContext oEnv, List colDBDemand) {
		YFCDocument doc = YFCDocument.createDocument();
		YFCElement root = doc.createElement("Items");
		doc.appendChild(root);
		
		YFCElement item = null;
		YFCElement demand = null;
		YFCElement tag = null;
		
		Iterator iter = colDBDemand.iterator();
		while (iter.hasNext()) {
			YFS_Inventory_Demand_Mismatch oDemand = (YFS_Inventory_Demand_Mismatch)iter.next();
			
			// Records whose quantities already agree are left out, so a request that is fully in
			// sync yields an empty Items element.
			if(oDemand.dDiffQty != 0) {
				item = doc.createElement("Item");
				root.appendChild(item);
				item.setAttribute("InventoryOrganizationCode", oDemand.getInvItem().getOrganization_Code());
				item.setAttribute("ItemID", oDemand.getInvItem().getItem_Id());
				item.setAttribute("ProductClass", oDemand.getInvItem().getProduct_Class()); 
				item.setAttribute("UnitOfMeasure", oDemand.getInvItem().getUom()); 
				
				demand = doc.createElement("Demand");
				item.appendChild(demand);
				demand.setAttribute("DemandType", oDemand.getDemand_Type());
				demand.setAttribute("OrganizationCode", oDemand.getOwner_Key());
				demand.setAttribute("ShipNode", oDemand.getShipnode_Key());
				demand.setAttribute("Segment", oDemand.getSegment());
				demand.setAttribute("SegmentType", oDemand.getSegment_Type());
				// Date attributes are written only when set, so an absent date does not appear in
				// the output at all.
				if(oDemand.getDemand_Ship_Date() != null)
					demand.setAttribute("DemandShipDate", oDemand.getDemand_Ship_Date().toString());
				if(oDemand.getDemand_Cancel_Date() != null)
					demand.setAttribute("DemandCancelDate", oDemand.getDemand_Cancel_Date().toString());
				if(oDemand.getMin_Ship_By_Date() != null)
		 			demand.setAttribute("MinShipByDate", oDemand.getMin_Ship_By_Date().toString());
				demand.setAttribute("DemandReference", oDemand.getDemand_Reference());
				demand.setAttribute("DemandReferenceType", oDemand.getDemand_Reference_Type());
				demand.setAttribute("ExpectedQuantity", oDemand.dExpectedQty);
				if (oDemand.bNew) {
					demand.setAttribute("ActualQuantity", "0.0");	
				} else {
					demand.setAttribute("ActualQuantity", oDemand.getQuantity());	
				}
				
				// A Tag child appears only when the record carries a tag, whether that tag came
				// from the input criteria or from a stored tag row.
				if (oDemand.getTag() != null ) {
					tag = doc.createElement("Tag");
					demand.appendChild(tag);
					tag.setAttribute("BatchNo", oDemand.getTag().getBatch_No());
					tag.setAttribute("LotAttribute1", oDemand.getTag().getLot_Attribute1());	
					tag.setAttribute("LotAttribute2", oDemand.getTag().getLot_Attribute2());	
					tag.setAttribute("LotAttribute3", oDemand.getTag().getLot_Attribute3());	
					tag.setAttribute("LotKeyReference", oDemand.getTag().getLot_Key_Reference());	
					tag.setAttribute("LotNumber", oDemand.getTag().getLot_Number());	
					tag.setAttribute("ManufacturingDate", oDemand.getTag().getLot_Manufacture_Date());	
					tag.setAttribute("RevisionNo", oDemand.getTag().getRevision_No());	
					tag.setAttribute("TagNumber", oDemand.getTag().getTag_Number());				
				}
			}		
		}		
		return doc;
	}


	/**
	 * Passes every record with a nonzero difference to YFSInventoryUpdateImpl.adjustDemand,
	 * together with its inventory struct and that difference. A database record left unmatched
	 * still holds the negative of its own quantity, so it is adjusted by that amount.
	 */
	private void applyMismatch(YFSContext oEnv, List colDBDemand) {
		cat.beginTimer("*************applyMismatch************");
		
		Iterator iter = colDBDemand.iterator();
		while (iter.hasNext()) {
			YFS_Inventory_Demand_Mismatch oDemand = (YFS_Inventory_Demand_Mismatch)iter.next();
			
			if(oDemand.dDiffQty == 0)
				continue;
			
			// A record whose key equals the literal marker DEMAND_ADDNL_KEY gets an empty key
			// before the adjustment call.
			if (YFCCommon.equals(oDemand.getInventory_Demand_Key(), "DEMAND_ADDNL_KEY")) 
				oDemand.setInventory_Demand_Key("");
			YFSInventoryUpdateImpl.getInstance().adjustDemand(oEnv, oDemand.oInv, oDemand, oDemand.dDiffQty);		
		}		
		cat.endTimer("*************applyMismatch************");
	}


	/**
	 * Handles input records in list order, and each one claims at most one database record.
	 */
	private void computeMismatch(YFSContext oEnv, List colInDemand, List colDBDemand) {
		Iterator iter = colInDemand.iterator();
		while (iter.hasNext()) {
			YFS_Inventory_Demand_Mismatch oInDemand = (YFS_Inventory_Demand_Mismatch)iter.next();
			processDemand(oEnv, oInDemand, colDBDemand);
		}
		
	}


	/**
	 * Scans the database records in order and skips those already claimed. The first one that
	 * sameDemand accepts is claimed and gets the difference input minus database. For example, an
	 * input of 12 against a database of 8 gives dDiffQty 4 and dExpectedQty 12.
	 */
	private void processDemand(YFSContext oEnv, YFS_Inventory_Demand_Mismatch oInDemand, List colDBDemand) {
		boolean bFound = false;
		Iterator iter = colDBDemand.iterator();
		while (iter.hasNext()) {
			YFS_Inventory_Demand_Mismatch oDBDemand = (YFS_Inventory_Demand_Mismatch)iter.next();
			
			if(oDBDemand.bProcessed == true)
				continue;
			
			if(sameDemand(oEnv, oInDemand, oDBDemand)) {
				bFound = true;
				oDBDemand.bProcessed = true;
				oDBDemand.bChanged = true;
				oDBDemand.dDiffQty = oInDemand.getQuantity() - oDBDemand.getQuantity();
				oDBDemand.dExpectedQty = oInDemand.getQuantity();
				break;
			}
			
		}
		
		// With no partner, the input record becomes a new entry whose difference is its whole
		// quantity. Because it is marked processed, a later identical input record cannot match it
		// and becomes a second new entry. The add happens after the scan has finished with its
		// iterator.
		if (bFound == false) {
			oInDemand.bNew = true;
			oInDemand.bProcessed = true;
			oInDemand.dDiffQty = oInDemand.getQuantity();
			oInDemand.dExpectedQty = oInDemand.getQuantity();
			colDBDemand.add(oInDemand);
		}
	}


	/**
	 * Two records match only when they share the item key, ship node, segment type, segment,
	 * demand type, reference type and reference, and their three dates. The dates are compared as
	 * strings formatted with APP_FORMAT, so equality holds at that format's precision, and two
	 * null dates count as equal as far as YFCUtils.equals treats them so.
	 */
	private boolean sameDemand(YFSContext oEnv, YFS_Inventory_Demand_Mismatch inDemand, YFS_Inventory_Demand_Mismatch demand) {
		if (YFCUtils.equals(inDemand.getInventory_Item_Key(), demand.getInventory_Item_Key())
				&& YFCUtils.equals(inDemand.getShipnode_Key(), demand.getShipnode_Key())
				&& YFCUtils.equals(inDemand.getSegment_Type(), demand.getSegment_Type())
				&& YFCUtils.equals(inDemand.getSegment(), demand.getSegment()) 
				&& YFCUtils.equals(inDemand.getDemand_Type(), demand.getDemand_Type())
				&& YFCUtils.equals(YFCUtils.getFormattedTimeStamp(YFCUtils.APP_FORMAT, inDemand.getDemand_Ship_Date()), YFCUtils.getFormattedTimeStamp(YFCUtils.APP_FORMAT, demand.getDemand_Ship_Date())) 
				&& YFCUtils.equals(YFCUtils.getFormattedTimeStamp(YFCUtils.APP_FORMAT, inDemand.getDemand_Cancel_Date()), YFCUtils.getFormattedTimeStamp(YFCUtils.APP_FORMAT, demand.getDemand_Cancel_Date())) 
				&& YFCUtils.equals(inDemand.getDemand_Reference_Type(), demand.getDemand_Reference_Type()) 
				&& YFCUtils.equals(inDemand.getDemand_Reference(), demand.getDemand_Reference()) 
				&& YFCUtils.equals(YFCUtils.getFormattedTimeStamp(YFCUtils.APP_FORMAT, inDemand.getMin_Ship_By_Date()), YFCUtils.getFormattedTimeStamp(YFCUtils.APP_FORMAT, demand.getMin_Ship_By_Date()))) {
			
			// If the item cannot be found, the tag checks below are skipped and the key-field
			// match stands.
			YFS_Item oItem = YCMFactory.getInstance().getItemFactory().getItemDetails(oEnv, inDemand.getInvItem().getOrganization_Code(),
														inDemand.getInvItem().getItem_Id(),
														inDemand.getInvItem().getProduct_Class(),
														inDemand.getInvItem().getUom());
			
			if (oItem != null) {
				// When the item exists, the tag keys must also be equal.
				if (!YFCUtils.equals(inDemand.getInventory_Tag_Key(), demand.getInventory_Tag_Key()))
					return false;
				
				// With both tag keys empty, an input that still carries tag attributes for an item
				// whose Tag_Control_Flag is S is not a match, so it ends up as a new entry.
				if (YFCUtils.isVoid(inDemand.getInventory_Tag_Key()) && 
						YFCUtils.isVoid(demand.getInventory_Tag_Key()) )	{
					if (inDemand.oInv.oItem != null) {
						if (inDemand.getTag() != null && !inDemand.getTag().areAllAttributesEmpty()) {
							if (YFCCommon.equals(inDemand.oInv.oItem.getTag_Control_Flag(), "S")) {
								return false;
							}
						}
					}
				}
			}
			return true;
		}
		return false;
	}

	
	/**
	 * For each ship node, reads the grouped database demand for the collected inventory items,
	 * with their keys split into IN lists of at most 500. Each row becomes a mismatch record whose
	 * difference starts at the negative of its quantity, so any row left unmatched stays set to be
	 * reduced by its full amount.
	 */
	private List getDBDemandCollection(YFSContext oEnv, List ShipNodeList, List demandType, Set colInvItemCollection){
		
		cat.beginTimer("*************getDBDemandCollection************");
		try {
			PLTQueryBuilder sDemandWhereClauseBldr = null;
			String sDemandAddnlWhereClause = null;
			String sOrderByClause = null;
			String sQtyConditionInDemandWhereClause = null;
			List oDBCollection = new ArrayList();
			List tempDemandList = new ArrayList();
			YFS_Inventory_Item InvItem = null;
			
			String sShipNode = null;
			// Returns early on an empty set, because the batch loop below calls next on the
			// iterator without checking it first.
			if(colInvItemCollection.size() == 0)
				return oDBCollection;			
						
			Iterator sIter = ShipNodeList.iterator(); 
			while (sIter.hasNext()) {
				sShipNode = (String)sIter.next();
				// The counter and the iterator restart for each ship node, so every node reads all
				// of the items again.
				int i = 0;
			    InvItem = null;
				String sInventoryKey = null;
				Iterator iter = colInvItemCollection.iterator();
				// Read the demand for specific InventoryItemKeys in batches of 500
				while(true) {
					sDemandWhereClauseBldr = getDBInitialSql(sShipNode, demandType);					
					// Only the first batch fetches its starting item here. Later batches start
					// with the key the inner loop already fetched, so no item is skipped. For
					// example, 1200 items give batches of 500, 500 and 200, and after the 1200th
					// key sInventoryKey becomes null and the loop ends.
					if (YFCCommon.isVoid(sInventoryKey)) {
						InvItem = (YFS_Inventory_Item)iter.next();
					}
					sInventoryKey = InvItem.getInventory_Item_Key();
					List lInventoryKey = new ArrayList();
					while (true) {
						lInventoryKey.add(sInventoryKey);
						i++;
						if (i < colInvItemCollection.size()) {
							InvItem = (YFS_Inventory_Item)iter.next();
							sInventoryKey = InvItem.getInventory_Item_Key();
						} else {
							sInventoryKey = null;
						}
						
						if (integerIsMultiple(i) || sInventoryKey == null)
							break;
					}
					// The IN list is added to a builder that getDBInitialSql created fresh for
					// this batch, so item keys from earlier batches do not build up.
					sDemandWhereClauseBldr.appendAND().appendStringForIN("INVENTORY_ITEM_KEY", (String[])lInventoryKey.toArray(new String[lInventoryKey.size()]));
					
					// The grouped clause repeats the plain where clause and groups by every key
					// column that sameDemand compares, plus INVENTORY_TAG_KEY and OWNER_KEY. Rows
					// are ordered by item key, and no quantity condition is passed.
					sDemandAddnlWhereClause = sDemandWhereClauseBldr.getReadableWhereClause()  
							   + " GROUP BY "
							   + "INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, DEMAND_TYPE, OWNER_KEY, SHIPNODE_KEY, SEGMENT, SEGMENT_TYPE, DEMAND_SHIP_DATE, DEMAND_CANCEL_DATE, DEMAND_REFERENCE_TYPE, DEMAND_REFERENCE, MIN_SHIP_BY_DATE";
							   
					sOrderByClause  = "ORDER BY INVENTORY_ITEM_KEY";
					sQtyConditionInDemandWhereClause =null;
					tempDemandList = YFSAvailabilityManagerImpl.getInstance().readDemandUnionSummarizedDemandAddnl(oEnv, sDemandWhereClauseBldr.getReadableWhereClause(), sDemandAddnlWhereClause, sOrderByClause, sQtyConditionInDemandWhereClause);
					Iterator iDemand = tempDemandList.iterator();
					while (iDemand.hasNext()) {
						YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand)iDemand.next();
						YFS_Inventory_Demand_Mismatch oDemandMismatch = new YFS_Inventory_Demand_Mismatch(oEnv);
						oDemandMismatch.copyFrom(oDemand);
						oDemandMismatch.dDiffQty = - oDemand.getQuantity();
						// The inventory item and the per-node inventory struct are filled in only
						// when the item key resolves to a row.
						if(!YFCUtils.isVoid(oDemandMismatch.getInventory_Item_Key())) {
							YFS_Inventory_Item oInvItem = YFSAvailabilityManagerImpl.getInstance().getInventoryItem(oEnv, oDemandMismatch.getInventory_Item_Key());
							if (oInvItem != null) {
								oDemandMismatch.setInvItem(oInvItem);
								oDemandMismatch.oInv = getInvStruct(oEnv,sShipNode,oInvItem);
							}
						}
						// For rows that carry a tag key, the tag row is loaded and its number, the
						// tag itself and its key are copied onto the inventory struct that
						// adjustDemand later receives.
						if(!YFCCommon.isVoid(oDemand.getInventory_Tag_Key())) {
							YFS_Inventory_Tag oTag = YFS_Inventory_TagDBHome.getInstance().selectWithPK(oEnv, oDemand.getInventory_Tag_Key());
							oDemandMismatch.oInv.sTagNumber = oTag.getTag_Number();
							oDemandMismatch.oInv.oTag = oTag;
							oDemandMismatch.oInv.sInventoryTagKey = oDemand.getInventory_Tag_Key();
						}
						oDBCollection.add(oDemandMismatch);
					}
					if (sInventoryKey == null) {
						break;
					}
			    }
			}					
		    return oDBCollection;
		} finally {
			cat.endTimer("*************getDBDemandCollection************");
		}		
	}


	/**
	 * Limits demand rows to one ship node and to the listed demand types, and the caller adds the
	 * item-key IN list afterwards.
	 */
	private PLTQueryBuilder getDBInitialSql(String sShipNode, List colDemandType) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_DemandDBHome.getInstance());
		
		qBldr.appendString("SHIPNODE_KEY", "=", sShipNode);
		qBldr.appendAND().appendStringForIN("DEMAND_TYPE", (String[])colDemandType.toArray(new String[colDemandType.size()]));
		return qBldr;
	}
	
	/**
	 * Builds the inventory struct for one inventory item at one node. The item organization comes
	 * from the ship node's owner and falls back to the item's own organization when that is empty.
	 * For example, an empty node owner with an item organization X sets both organization fields
	 * to X.
	 */
	private YFS_INVENTORY_MAIN_STRUCT getInvStruct(YFSContext oEnv, String sShipNode, YFS_Inventory_Item oInvItem){ 
		YFS_INVENTORY_MAIN_STRUCT oInv;
		oInv = new YFS_INVENTORY_MAIN_STRUCT();
		oInv.sItemId = oInvItem.getItem_Id();
		oInv.sProductClass = oInvItem.getProduct_Class();
		oInv.sUOM = oInvItem.getUom();
		oInv.sShipNode = sShipNode;
		YFS_Ship_Node oShipNode = YFSAvailabilityManagerImpl.getInstance().getShipNode(oEnv, oInv, sShipNode);
		oInv.sOrganizationCode = oInvItem.getOrganization_Code();
		oInv.sItemOrganizationCode = oShipNode.getOwner_Key();
		if(YFCUtils.isVoid(oInv.sItemOrganizationCode))
			oInv.sItemOrganizationCode = oInv.sOrganizationCode;
		oInv.oInventoryItem = oInvItem;
		if(oInv.oInventoryItem != null)
			oInv.sInventoryItemKey = oInv.oInventoryItem.getInventory_Item_Key();
		else
			oInv.sInventoryItemKey = "";
		return oInv;
	}

	/**
	 * The caller invokes this only after incrementing, so i is at least 1 and true marks each full
	 * batch of 500 keys.
	 */
	private boolean integerIsMultiple(int i) {
		return (i % 500 == 0);
	}


	/**
	 * Walks the Item children of Items in order and builds one mismatch record for each Demand
	 * child. Every item needs ItemID and InventoryOrganizationCode, or INV80_005 is thrown.
	 */
	private List getInDemandCollection(YFSContext oEnv, YFCElement eItems, Set colInvItemCollection, List oShipNodeList, List demandTypeList) {
		cat.beginTimer("*************getInDemandCollection************");
		
		try {
			List colInDemand = new ArrayList();
			
			YFCElement demandElem = null;
			
			if(eItems == null)
				return colInDemand;
			
			YFCElement eItem = eItems.getFirstChildElement();
			while(eItem != null) {
				String sItemId = eItem.getAttribute("ItemID");
				String sInvOrg = eItem.getAttribute("InventoryOrganizationCode");
				
				if(YFCUtils.isVoid(sInvOrg) || YFCUtils.isVoid(sItemId)) {
					YFCException e = new YFCException("INV80_005");
					e.setAttribute("ItemID", sItemId);
					e.setAttribute("InventoryOrganizationCode",sInvOrg );
					throw e;
				}
				
				demandElem = eItem.getFirstChildElement();
				
				// An item with no Demand children still adds its existing inventory item, without
				// a node, so its database demand is read and, lacking a partner, is reduced. A
				// missing inventory item is not created on this path.
				if(demandElem == null){
					YFS_INVENTORY_MAIN_STRUCT oInv = YFSInventoryUpdateImpl.getInstance().getInvStruct(oEnv, null, null, eItem);
					if(oInv.oInventoryItem != null)
						colInvItemCollection.add(oInv.oInventoryItem);
					
				}
				
				while(demandElem != null) {
					// Each demand's ship node and demand type must appear among the lists given in
					// the request, not just in the database.
					validateShipNode(oShipNodeList, demandElem.getAttribute("ShipNode"));
					validateDemandTypes(demandTypeList, demandElem.getAttribute("DemandType"));
					
					YFS_INVENTORY_MAIN_STRUCT oInv = YFSInventoryUpdateImpl.getInstance().getInvStruct(oEnv, demandElem.getAttribute("ShipNode"), null, eItem);
					// A missing inventory item is inserted from the organization-item
					// cross-reference fields, so the demand has an item key to attach to and to
					// match against.
					if(oInv.oInventoryItem == null){
						//create the missing InventoryItem
						oInv.oInventoryItem = YFSInventoryUpdateImpl.getInstance().insertInventoryItem(oEnv, oInv.oInventoryOrgItemXref.sOrganizationCode, oInv.oInventoryOrgItemXref.sItemId, oInv.oInventoryOrgItemXref.sUOM, oInv.oInventoryOrgItemXref.sProductClass);
					}
					colInvItemCollection.add(oInv.oInventoryItem);
					YFS_Inventory_Demand_Mismatch oDemand = new YFS_Inventory_Demand_Mismatch(oEnv);
					oDemand.oInv = oInv;
					oDemand.setInventory_Item_Key(oInv.oInventoryItem.getInventory_Item_Key());
					oDemand.setInvItem(oInv.oInventoryItem);
					// DemandShipDate is required here, while the other date attributes are
					// optional.
					if(YFCUtils.isVoid(demandElem.getAttribute("DemandShipDate"))) {
						YFCException e = new YFCException("INV80_005");
						e.setAttribute("DemandShipDate", demandElem.getAttribute("DemandShipDate"));
						throw e;
					}
					populateDemandDetails(oEnv, demandElem, oDemand);
					colInDemand.add(oDemand);
					demandElem = demandElem.getNextSiblingElement();
				}
				eItem = eItem.getNextSiblingElement();
			}
			return colInDemand;		
		} finally {
			cat.endTimer("*************getInDemandCollection************");
		}
	}


	/**
	 * Scans the whole request list for an exact match and throws INV80_007, carrying the value,
	 * when none is found.
	 */
	private void validateDemandTypes(List demandTypeList, String attribute) {
		String sDemandType = null;
		boolean bFound = false;
		Iterator iter = demandTypeList.iterator();
		while (iter.hasNext()) {
			sDemandType = (String)iter.next();
			if(YFCUtils.equals(sDemandType, attribute)) {
				bFound = true;
			}
		}
		
		if(bFound == true)
			return;
		
		YFCException e = new YFCException("INV80_007");
		e.setAttribute("DemandType", attribute);
		throw e;
	}


	/**
	 * Stops at the first match in the request list and otherwise throws INV80_006 carrying the
	 * value.
	 */
	private void validateShipNode(List shipNodeList, String sShipNode) {
		boolean bFound = false;
		
		Iterator iter = shipNodeList.iterator();
		
		while (iter.hasNext()) {
			String shipNode = (String)iter.next();
			
			if (YFCUtils.equals(shipNode, sShipNode)) {
				bFound = true;
				break;
			}
		}
		
		if(bFound == true)
			return;
		
		YFCException e = new YFCException("INV80_006");
		e.setAttribute("ShipNode", sShipNode);
		throw e;
		
	}


	/**
	 * Copies one Demand element onto the record in this order: the required ship node, a check
	 * that the owning organization exists (YFS10395 if not), tag resolution, and then the
	 * remaining key fields and quantity. The tag work must come before the key fields, since it
	 * sets the tag key that sameDemand compares.
	 */
	private void populateDemandDetails(YFSContext oEnv, YFCElement demandElem, YFS_Inventory_Demand_Mismatch oDemand) {
		YFS_Inventory_Tag oInvTagCriteria = YFS_Inventory_Tag.newInstance(oEnv);
		
		oDemand.setShipnode_Key(demandElem.getAttribute("ShipNode"));
		
		if(YFCUtils.isVoid(oDemand.getShipnode_Key())) {
			YFCException e = new YFCException("INV80_005");
			e.setAttribute("ShipNode", oDemand.getShipnode_Key());
			throw e;
		}
		YFS_Organization oOrganization = YCPFactory.getInstance().getOrganization(oEnv, demandElem.getAttribute("OrganizationCode"));
		if(oOrganization == null){
			YFCException ex = new YFCException("YFS10395");
			ex.setAttribute("OrganizationCode",demandElem.getAttribute("OrganizationCode"));
			throw ex;	
		}
		
		YFCElement tagElement = demandElem.getChildElement("Tag");
		if(tagElement != null){
			oInvTagCriteria.setAttributes(tagElement);
		}
	
		oDemand.oInv.oItem = YCMFactory.getInstance().getItemFactory().getItemDetails(oEnv, oDemand.oInv.oInventoryOrgItemXref.sOrganizationCode, oDemand.oInv.oInventoryOrgItemXref.sItemId, oDemand.oInv.oInventoryOrgItemXref.sProductClass, oDemand.oInv.oInventoryOrgItemXref.sUOM);
		
		YFS_Inventory_Tag oInvTag = null;
		
		// An item that needs tag capture at this node under rule 7 and has Tag_Control_Flag Y is
		// rejected with INV79_002 when the input gives no tag attributes.
		if ((oDemand.oInv.oItem != null) && (oInvTagCriteria != null) &&
				(oDemand.oInv.oItem.isTagCaptureRequired(7, oDemand.getShipnode_Key(), "")) &&
				oInvTagCriteria.areAllAttributesEmpty() && YFCCommon.equals(oDemand.oInv.oItem.getTag_Control_Flag(), "Y")) {
			
			YFCException ex = new YFCException("INV79_002");
			throw ex;			
		}

		if (!oInvTagCriteria.areAllAttributesEmpty()) {
			// Only items flagged Y or S look up an existing tag record from the criteria. When
			// capture is required, the tag number comes from the criteria or is derived by
			// getTagNoFromCriteria and written back into the criteria.
			if ((oDemand.oInv.oItem != null) && !oInvTagCriteria.areAllAttributesEmpty() && 
		 		(YFCCommon.equals(oDemand.oInv.oItem.getTag_Control_Flag(), "Y") ||
				 YFCCommon.equals(oDemand.oInv.oItem.getTag_Control_Flag(), "S"))) {
				oInvTag = YFSInventoryUpdateImpl.getInstance().getTagRecordFromCriteria(oEnv, oInvTagCriteria, oDemand.oInv.oItem, oDemand.getInventory_Item_Key());
				if (oDemand.oInv.oItem.isTagCaptureRequired(7, oDemand.getShipnode_Key(), "")) { 
					if(YFCCommon.isVoid(oInvTagCriteria.getTag_Number())) {
						oDemand.oInv.sTagNumber = YFSInventoryUpdateImpl.getInstance().getTagNoFromCriteria(oEnv, oInvTagCriteria, oDemand.oInv.oItem);
						oInvTagCriteria.setTag_Number(oDemand.oInv.sTagNumber);
					} else {
						oDemand.oInv.sTagNumber = oInvTagCriteria.getTag_Number();
					}
				}
			}
			// With no stored tag, the criteria object itself becomes the record's tag and no tag
			// key is set. Otherwise the stored tag is refreshed from the input element and
			// updated, and its key and number go onto the record.
			if(oInvTag == null) {
				oDemand.setTag(oInvTagCriteria);
				oDemand.oInv.oTag = oInvTagCriteria;
			} else {
				oInvTag.readXML(tagElement);
				oInvTag = YFSInventoryUpdateImpl.getInstance().getAndUpdateTagDetails(oEnv, oInvTag, oDemand.oInv.oItem, oDemand.oInv.bLock);
				oDemand.setTag(oInvTag);
				oDemand.setInventory_Tag_Key(oInvTag.getInventory_Tag_Key());
				oDemand.oInv.sTagNumber = oInvTag.getTag_Number();
			}
		}
		
		oDemand.setSegment_Type(demandElem.getAttribute("SegmentType"));
		oDemand.setSegment(demandElem.getAttribute("Segment"));
		oDemand.setDemand_Type(demandElem.getAttribute("DemandType"));
		oDemand.setOwner_Key(demandElem.getAttribute("OrganizationCode"));
		oDemand.setShipnode_Key(demandElem.getAttribute("ShipNode"));
		oDemand.setDemand_Ship_Date(demandElem.getYDateAttribute("DemandShipDate"));
		oDemand.setDemand_Reference(demandElem.getAttribute("DemandReference"));
		oDemand.setDemand_Reference_Type(demandElem.getAttribute("DemandReferenceType"));
		oDemand.setMin_Ship_By_Date(demandElem.getYDateAttribute("MinShipByDate"));
		// A missing or empty cancel date is stored as YDate.HIGH_DATE, so such input is matched
		// against database rows carrying that value.
		YDate dCancelDate = demandElem.getYDateAttribute("DemandCancelDate");
		if(dCancelDate != null && !YFCUtils.isVoid(dCancelDate.toString()))
			oDemand.setDemand_Cancel_Date(demandElem.getYDateAttribute("DemandCancelDate"));
		else
			oDemand.setDemand_Cancel_Date(YDate.HIGH_DATE);
		// The quantity is set before validation so the error can report the parsed value alongside
		// the owner and demand type.
		oDemand.setQuantity(demandElem.getDoubleAttribute("Quantity"));
		
		if(YFCUtils.isVoid(demandElem.getAttribute("Quantity")) || 
			YFCUtils.isVoid(oDemand.getOwner_Key()) ||
			YFCUtils.isVoid(oDemand.getDemand_Type())) {
			YFCException e = new YFCException("INV80_005");
			e.setAttribute("OrganizationCode", oDemand.getOwner_Key());
			e.setAttribute("DemandType", oDemand.getDemand_Type());
			e.setAttribute("Quantity", new Double(oDemand.getQuantity()).toString());			
			throw e;
		}
	}


	/**
	 * Collects the DemandType attribute of each child in document order, keeping duplicates and
	 * empty values as they are.
	 */
	private List getDemandTypeList(YFCElement demandTypes) {
		List oDemandTypeList = new ArrayList();
		
		YFCElement oDemandType = null;
		
		String DemandType = null;

		oDemandType = demandTypes.getFirstChildElement();
		while (oDemandType != null) {
			DemandType = oDemandType.getAttribute("DemandType");
			oDemandTypeList.add(DemandType);
			oDemandType = oDemandType.getNextSiblingElement();
		}

		return oDemandTypeList;
	}


	/**
	 * Collects the ShipNode attribute of each child in document order, keeping duplicates and
	 * empty values, which validateShipNodeExistInSystemOrNot then checks one by one.
	 */
	private List getShipNodeList(YFCElement shipNodes) {
		List oShipNodeList = new ArrayList();
		YFCElement oShipNode = null;
		String ShipNode = null;

		oShipNode = shipNodes.getFirstChildElement();
		while (oShipNode != null) {
			ShipNode = oShipNode.getAttribute("ShipNode");
			oShipNodeList.add(ShipNode);
			oShipNode = oShipNode.getNextSiblingElement();
		}
		return oShipNodeList;

	}
	
	/**
	 * Strips the create, modify and lock audit attributes from a tag element, and removes each one
	 * only if it is present.
	 */
	private void removeHouseKeepingFieldsFromTagElem(YFCElement eTagElem)
	{
		if( eTagElem.hasAttribute("Createprogid")  ) {
			eTagElem.removeAttribute("Createprogid");
		}
		if( eTagElem.hasAttribute("Modifyprogid")  ) {
			eTagElem.removeAttribute("Modifyprogid");
		}
		if( eTagElem.hasAttribute("Modifyts")  ) {
			eTagElem.removeAttribute("Modifyts");
		}
		if( eTagElem.hasAttribute("Createts")  ) {
			eTagElem.removeAttribute("Createts");
		}
		if( eTagElem.hasAttribute("Lockid")  ) {
			eTagElem.removeAttribute("Lockid");
		}
		if( eTagElem.hasAttribute("Createuserid")  ) {
			eTagElem.removeAttribute("Createuserid");
		}
		if( eTagElem.hasAttribute("Modifyuserid")  ) {
			eTagElem.removeAttribute("Modifyuserid");
		}
		
	}
}
