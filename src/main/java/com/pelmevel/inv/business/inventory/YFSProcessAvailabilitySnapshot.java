/*
 * Handles an availability snapshot XML through the inherited getInventoryMismatch; the methods
 * here supply the snapshot-specific parts of that work. getInSupplyCollection takes the Item
 * elements under a ShipNode element and sorts them. It creates any missing inventory items in a
 * separate, committed context, then builds one supply mismatch record per element child of each
 * item. Communicated demand is then folded into those records: matching ONHAND supply grows by the
 * demand quantity, and unmatched demand becomes a new ONHAND supply. The remaining helpers
 * validate the root node, build the demand and supply queries, and tighten supply matching by ETA.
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
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.util.YSCMultiSchemaHelper;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.core.YCPContext;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBException;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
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

public class YFSProcessAvailabilitySnapshot extends YFSInventoryMismatch implements YFSConsts,YFSAPILiterals,YFSErrors,YFSTransactionEvents,YFSRulesDefn {
	
	/**
	 * Runs the snapshot once with a test context on a local XML file, prints the result and
	 * commits.
	 */
	public static void main(String args[]) throws Exception{
		YFSContext oEnv = null;
			
		oEnv =	new YCPContext("test", "test");
		YFCDocument doc = null;		
		File x = new File("c:/Danube/XMLs/processAvailabilitySnapshot.xml");
		FileReader xml = new FileReader(x);						
		doc = YFCDocument.parse(xml);
		doc.getDocumentElement();	
		String outXML = new com.pelmevel.inv.business.inventory.YFSProcessAvailabilitySnapshot().processAvailabilitySnapShot(oEnv, doc.getString());
		System.out.println(outXML);
		oEnv.commit();
	}			

	/**
	 * Registered under YFSInventoryMismatch, so debug output from this class appears in that
	 * category.
	 */
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSInventoryMismatch.class);
	
	    public String processAvailabilitySnapShot (YFSContext oEnv, String inXMLBuf) {
			// The result string is logged at debug level and returned unchanged.
			String oRet = getInventoryMismatch(oEnv,inXMLBuf,0,true);
			cat.debug(oRet);	
			return oRet;			
		}
  	
    
    @Override
    public List getInSupplyCollection(YFSContext oEnv, YFCElement shipNode,String sItemOrganization,List colInvItemCollection,boolean bComplete) {
    		new YFCDataBuf();
    		List colInSupply = new ArrayList();
    		String sShipNode = shipNode.getAttribute("ShipNode");
    		List<YFCElement> listItemNode = new ArrayList<YFCElement>();
    		
    		// element nodes have node type 1
    		for ( YFCNode childNode=shipNode.getFirstChild(); childNode != null ; childNode=childNode.getNextSibling()){
    			if (childNode.getNodeType() == 1) {
					String childName = childNode.getNodeName();
					
					// Only children named Item are kept; other element children of the ship node
					// are ignored.
					if (YFCUtils.equals("Item",childName)) {
						YFCElement eleChild = (YFCElement) childNode;
						listItemNode.add(eleChild);
					}
    			}
    		}
    		
    		// Sort the items and create the missing inventory items before reading them
    		Collections.sort(listItemNode, new YFSProcessAvailabilityInventoryItemComparator());
    		// Runs before the loop below, which uses oInv.oInventoryItem for every element, so
    		// each item must already have a row.
    		insertNewInventoryItems(oEnv, listItemNode, shipNode, sItemOrganization);
    		
    		for (YFCElement oItem : listItemNode) {
    			// Resolved again through oEnv; rows committed by insertNewInventoryItems in the
    			// other context are read here.
    			YFS_INVENTORY_MAIN_STRUCT oInv = INVFactory.getInstance().getInventoryUpdate(oEnv, sItemOrganization)
    					.getInvStruct(oEnv, shipNode.getAttribute("ShipNode"), sItemOrganization, oItem);
    			
    			// The contains check stops several Item elements that resolve to the same
    			// inventory item from being listed twice.
    			if (!colInvItemCollection.contains(oInv.oInventoryItem))
    				colInvItemCollection.add(oInv.oInventoryItem);
    			
    			for(YFCNode supplyNode=oItem.getFirstChild();supplyNode != null;supplyNode=supplyNode.getNextSibling()){
    				// Every element child becomes a supply record, but only AvailabilityDetails
    				// children get details filled in; others keep just item and ship node.
    				if (supplyNode.getNodeType() == 1) {
    					YFS_Inventory_Supply_Mismatch oSupply = new YFS_Inventory_Supply_Mismatch(oEnv);
    					oSupply.oInv = oInv;
    					oSupply.setInventory_Item_Key(oInv.oInventoryItem.getInventory_Item_Key());
    					oSupply.setShipnode_Key(sShipNode);
    					
    					oSupply.setInvItem(oInv.oInventoryItem);
    					
    					String supplyName = supplyNode.getNodeName();
    					
    					if (YFCUtils.equals("AvailabilityDetails",supplyName)) {
    						populateSupplyDetails(oEnv,(YFCElement)supplyNode,oSupply);
    					}
    					
    					colInSupply.add(oSupply);
    				}
    			}
    		}
    		
    		// Sorted before the demand adjustment, so virtual supplies appended by that step stay
    		// after the sorted ones.
    		Collections.sort(colInSupply);
    		// Example: a reported ONHAND supply of 10 with matching demand of 3 leaves a record of
    		// 13.
    		adjustInSupplyByConsideringDemand(oEnv, sShipNode, sItemOrganization, colInvItemCollection,bComplete, colInSupply);
			return colInSupply;
    	}
    
    	/**
    	 * Gets a fresh context from ConnectionHelper and, for each Item element with no inventory
    	 * item, inserts one through it. Any exception is wrapped in YFCException. The finally
    	 * block releases the partition and closes the new context.
    	 */
    	private void insertNewInventoryItems(YFSContext oEnv, List<YFCElement> listItemNode, YFCElement shipNode,
    			String sItemOrganization) {
    		cat.beginTimer("insertNewInventoryItems");
    		YFSContext newCtx = null;
    		Object[] pair = null;
    		String classMethodName = "INVManageInventoryMismatch.executeSQLAndCommit";
    		try {
    			// Inventory items are created and committed in a separate context
    			pair = YSCMultiSchemaHelper.ConnectionHelper.getNewContext(oEnv, classMethodName);
    			newCtx = (YFSContext) pair[0];
    			for (YFCElement oItem : listItemNode) {
    				YFS_INVENTORY_MAIN_STRUCT oInv = INVFactory.getInstance().getInventoryUpdate(oEnv, sItemOrganization)
    						.getInvStruct(newCtx, shipNode.getAttribute("ShipNode"), sItemOrganization, oItem);
    				// The new item is stored only in this local struct; getInSupplyCollection
    				// reads it again afterwards.
    				if (oInv.oInventoryItem == null) {
    					oInv.oInventoryItem = insertInventoryItemWithoutLocking(oEnv, newCtx,
    							oInv.oInventoryOrgItemXref.sOrganizationCode, oInv.oInventoryOrgItemXref.sItemId,
    							oInv.oInventoryOrgItemXref.sUOM, oInv.oInventoryOrgItemXref.sProductClass);
    				}
    			}
    			cat.endTimer("insertNewInventoryItems");
    		} catch (Exception ex) {
    			throw new YFCException(ex);
    		} finally {
    			YSCMultiSchemaHelper.ConnectionHelper.removePartitionFromContext(pair, classMethodName);
    			try {
    				// Closing is skipped when the helper handed back oEnv itself, so the caller's
    				// context stays open.
    				if (newCtx != oEnv) {
    					newCtx.close();
    					if (cat.isDebugEnabled()) {
    						cat.debug("Closed the new Environment");
    					}
    				}
    			} catch (Exception e) {
    				throw new YFCException(e);
    			}
    		}
    	}
    
    	/**
    	 * The item is built and committed through newCtx.
    	 */
    	private YFS_Inventory_Item insertInventoryItemWithoutLocking(YFSContext oEnv, YFSContext newCtx,
    			String sOrganizationCode, String sItemId, String sUOM, String sProductClass) {
    		YFS_Inventory_Item oInventoryItem = YFS_Inventory_Item.newInstance(newCtx);
    		oInventoryItem.setOrganization_Code(sOrganizationCode);
    		oInventoryItem.setItem_Id(sItemId);
    		oInventoryItem.setProduct_Class(sProductClass);
    		oInventoryItem.setUom(sUOM);
    		boolean bInserted = true;
    		try {
    			// The insert runs through newCtx, not the caller's context.
    			oInventoryItem.insert();
    		} catch (YFCDBException e) {
    			// The item may already exist; read it instead
    			bInserted = false;
    			// The fallback reads the item through oEnv and reloads it by primary key; if
    			// neither step finds it, the original database exception is rethrown.
    			oInventoryItem = INVFactory.getInstance().getAvailabilityManager(oEnv, sOrganizationCode)
    					.readInventoryItem(oEnv, sOrganizationCode, sItemId, sUOM, sProductClass);
    			if (oInventoryItem != null) {
    				oInventoryItem = YFS_Inventory_ItemDBHome.getInstance().selectWithPK(oEnv, oInventoryItem.getInventory_Item_Key());
    			}
    			if (oInventoryItem == null) {
    				throw e;
    			}
    		}
    		// Commits only after a real insert; an existing row that was found needs no commit.
    		if (bInserted) {
    			try {
    				newCtx.commit();
    			} catch (Exception ex) {
    				throw new YFCException(ex);
    			}
    		}
    		return oInventoryItem;
    	}
    
    	/**
    	 * Matches each communicated demand row against the reported supplies. A match gets the
    	 * demand quantity added; with no match, a virtual ONHAND supply for that quantity is
    	 * appended and its item joins colInvItemCollection.
    	 */
    	private void adjustInSupplyByConsideringDemand(
			YFSContext oEnv, String sShipNode, String sItemOrganization, List colInvItemCollection, boolean bComplete, List colInSupply) {
		// Get the existing demand, and check it against the reported supply
		List colDBDemand = new ArrayList();
		
		// When bComplete is false, demand is read per inventory item collected so far. When it is
		// true, demand is read for the whole ship node, and the " " item key is ignored because
		// bUseItemID is false.
		if (!bComplete) {
			for ( int i = 0 ; i < colInvItemCollection.size() ; i++) {
				List colTempDemand = getDBDemandCollection(oEnv, sShipNode, ((YFS_Inventory_Item) colInvItemCollection.get(i)).getInventory_Item_Key(), true);
				colDBDemand.addAll (colTempDemand);						
			}
		} else {
			colDBDemand = getDBDemandCollection(oEnv, sShipNode, " ", false);
		}
		
		for (Iterator iter = colDBDemand.iterator(); iter.hasNext(); ) {
			YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) iter.next();

			// Is there an ONHAND supply matching the demand ?
			
			YFS_Inventory_Supply_Mismatch oMatchedSupply = null;
			
			// The first matching supply wins; the break keeps one demand from being added to two
			// supplies.
			for (Iterator i = colInSupply.iterator(); i.hasNext();) {
				YFS_Inventory_Supply_Mismatch oSupply = (YFS_Inventory_Supply_Mismatch) i.next();
				if (sameSupplyAsDemand(oEnv, oSupply, oDemand)) {
					oMatchedSupply = oSupply;						
					break;
				}
			}
			
			if (oMatchedSupply != null) {
				// Found a matching supply
				oMatchedSupply.setQuantity(oMatchedSupply.getQuantity() + oDemand.getQuantity());
			} else {
				// create a virtual supply to post the adjustment
				YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();
				
	    		YFS_Inventory_Item oInvItem = YFS_Inventory_ItemDBHome.getInstance().selectWithPK(oEnv, oDemand.getInventory_Item_Key());
				
				oInv.oInventoryItem = oInvItem;   	 					
				oInv.sItemId = oInvItem.getItem_Id();
	 			oInv.sProductClass = oInvItem.getProduct_Class();
	 			oInv.sUOM = oInvItem.getUom();
	 			oInv.sShipNode = sShipNode;
	 			oInv.sItemOrganizationCode = sItemOrganization;
	 			// The demand owner becomes the organization code, and it also serves as the item
	 			// organization when sItemOrganization is void.
	 			oInv.sOrganizationCode = oDemand.getOwner_Key();
				if (YFCUtils.isVoid(oInv.sItemOrganizationCode)) 
					oInv.sItemOrganizationCode = oInv.sOrganizationCode;
				oInv.sInventoryItemKey = oDemand.getInventory_Item_Key();
				
				// Items that had demand but no reported supply also end up in the caller's
				// collection.
				if (!colInvItemCollection.contains(oInv.oInventoryItem))
					colInvItemCollection.add(oInv.oInventoryItem);

				// Create the virtual supply
				
				YFS_Inventory_Supply_Mismatch oSupply = new YFS_Inventory_Supply_Mismatch(oEnv);
				oSupply.oInv = oInv;
				oSupply.setInventory_Item_Key(oDemand.getInventory_Item_Key());
				oSupply.setShipnode_Key(sShipNode);
				
				oSupply.setInvItem(oInv.oInventoryItem);
				
				oSupply.setInventory_Tag_Key(oDemand.getInventory_Tag_Key());
				// The tag is loaded only when the demand has a tag key; otherwise the supply
				// carries no tag object.
				if (!YFCUtils.isVoid(oDemand.getInventory_Tag_Key())) {
					YFS_Inventory_Tag oInvTag = YFS_Inventory_TagDBHome.getInstance().selectWithPK(oEnv, oDemand.getInventory_Tag_Key());
					oSupply.setTag(oInvTag);
				}

				oSupply.setSupply_Type("ONHAND");
				oSupply.setQuantity(oDemand.getQuantity());
				oSupply.setSegment(oDemand.getSegment());
				oSupply.setSegment_Type(oDemand.getSegment_Type());
				// The ship-by date is the database's current time, not a date from the demand.
				oSupply.setShip_By_Date(YDate.newDate(oEnv.getDBDate().getTime()));
				
												
				colInSupply.add(oSupply);
			}
												
		}
		
	}

    
	/**
	 * True only for an ONHAND supply with the demand's item key and equal segment type, segment
	 * and tag key. Example: supply segment "S1" against demand segment null gives false, so a
	 * virtual supply is created.
	 */
	private boolean sameSupplyAsDemand(YFSContext oEnv, YFS_Inventory_Supply_Mismatch o1, YFS_Inventory_Demand o2) {
		if ( (YFCUtils.equals(o1.getSupply_Type(), "ONHAND")) && 
			YFCUtils.equals(o1.getInventory_Item_Key(), o2.getInventory_Item_Key()) ) {

			if ( (!YFCUtils.equals(o1.getSegment_Type(), o2.getSegment_Type())) ||
				(!YFCUtils.equals(o1.getSegment(), o2.getSegment())) ||
				(!YFCUtils.equals(o1.getInventory_Tag_Key(), o2.getInventory_Tag_Key())) )
				return false;
			return true;
		} 
		return false;
	}
	
    /**
     * Reads demand rows at the ship node with non-zero quantity, limited to sItemKey when
     * bUseItemID is set. Rows are further limited to demand types flagged COMMUNICATED_DEMAND='Y',
     * and results are ordered by inventory item key.
     */
    public List getDBDemandCollection(
		YFSContext oEnv, 
		String sShipNode, 
		String sItemKey,
		boolean bUseItemID) {

		List colDemand = null;
		
		PLTQueryBuilder whereBldr = new PLTQueryBuilder(true);
		whereBldr.appendString("SHIPNODE_KEY", "=", sShipNode);
		whereBldr.append(" AND QUANTITY <> 0");
		if (bUseItemID)
			whereBldr.appendAND().appendString("INVENTORY_ITEM_KEY", "=", sItemKey);
		
		// Restrict to the demand types that are communicated
		PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome) YFS_Inventory_Demand_TypeDBHome.getInstance());
		qBldr.append(" COMMUNICATED_DEMAND='Y'");
		List colDemandTypes = YFS_Inventory_Demand_TypeDBHome.getInstance().listWithWhere(oEnv, qBldr, Integer.MAX_VALUE);
		// When no demand type is flagged, no type filter is added, so demand of every type is
		// read.
		if (colDemandTypes.size() > 0) {
			List lDemandType = new ArrayList();
			ListIterator iter = colDemandTypes.listIterator();
			while (iter.hasNext()) {
				YFS_Inventory_Demand_Type oDemandType = (YFS_Inventory_Demand_Type) iter.next();
				lDemandType.add(oDemandType.getDemand_Type());
			}
			whereBldr.appendAND();
			whereBldr.appendStringForIN("DEMAND_TYPE", (String[]) lDemandType.toArray(new String[lDemandType.size()]));
		}
		
		whereBldr.getReadableWhereClause();
		String sGroupBy = "INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, DEMAND_TYPE, OWNER_KEY, SHIPNODE_KEY, SEGMENT, SEGMENT_TYPE, DEMAND_SHIP_DATE, DEMAND_CANCEL_DATE, DEMAND_REFERENCE_TYPE, DEMAND_REFERENCE, MIN_SHIP_BY_DATE";
		// A grouped copy of the filter drives the summarized-demand part of the union read;
		// whereBldr itself is passed ungrouped.
		PLTQueryBuilder demandAddnlWhereClause = new PLTQueryBuilder(whereBldr).appendGroupBy(sGroupBy);
		String sReadableClause = whereBldr.getReadableWhereClause() + " GROUP BY " + sGroupBy;
			
    	String sQtyConditionInSupplyWhereClause = null;
    	
    	String sOrderByClause = "INVENTORY_ITEM_KEY";
    	
    	colDemand = YFSAvailabilityManagerImpl.getInstance().readDemandUnionSummarizedDemandAddnl(oEnv,whereBldr,demandAddnlWhereClause,sOrderByClause,sQtyConditionInSupplyWhereClause);

    	return colDemand;
    }
    
    /**
     * Throws YFS10013 unless the root is an AvailabilitySnapShot element, naming the expected and
     * received nodes. It returns the first ShipNode element child, or null when none exists,
     * because the loop then runs off the end.
     */
    protected YFCNode getShipNodeFromXML(YFCNode rootNode) {
    	YFCNode shipNode = null;
    	
		if  	(!((rootNode.getNodeType() == 1) &&
	              (YFCUtils.equals("AvailabilitySnapShot",rootNode.getNodeName()))))
	         {
	              YFCException ex = new YFCException("YFS10013");
	              ex.setAttribute("Expected Root Node ", "AvailabilitySnapShot");
	              ex.setAttribute("Actually received Node ", rootNode.getNodeName());
	              throw ex;
	         }
		
    	for(shipNode=rootNode.getFirstChild();
			shipNode  != null ;
			shipNode =shipNode.getNextSibling()) {

			if ((shipNode.getNodeType() == 1) &&
				(YFCUtils.equals("ShipNode",shipNode.getNodeName()))){
				break;
		    }
    	}
    	return shipNode;
    	
    }

	/**
	 * Builds the supply filter: ship node always, inventory item key only when bUseItemID is set.
	 */
	protected PLTQueryBuilder getDBSupplySql(
			YFSContext oEnv, String sShipNode,
			String sItemKey, boolean bUseItemID) {

		PLTQueryBuilder sWhere = new PLTQueryBuilder((YFCEntityDBHome) YFS_Inventory_SupplyDBHome.getInstance(),true);
		sWhere.appendString("SHIPNODE_KEY", "=", sShipNode);					
		if(bUseItemID)
			sWhere.appendAND().appendString("INVENTORY_ITEM_KEY", "=", sItemKey);
		
		return sWhere;
	}
	

    	/**
    	 * Adds to the inherited match for supply types whose definition has Onhand_Supply "N":
    	 * both ETAs must be present and equal. Example: equal items with one null ETA are not the
    	 * same supply. ONHAND types ignore ETA.
    	 */
    	protected boolean sameSupply(YFSContext oEnv, YFS_Inventory_Supply_Mismatch o1, YFS_Inventory_Supply_Mismatch o2) {
    		boolean bRetVal = super.sameSupply(oEnv, o1, o2);
    		if (bRetVal) {
    			if (YFCCommon.equals(o1.getSupplyTypeDefn(oEnv,false).getOnhand_Supply(),"N")) { 
    				// Non ONHAND supplies must also have the same ETA
    				if ( (o1.getEta() != null) && (o2.getEta() != null) && o1.getEta().equals(o2.getEta()) )
    					return true;
    				return false;
    			}
    			// For all ONHAND supplies ETA does not matter
    			return true;
    		}
    		return false;
    	}
    	
    	
}
