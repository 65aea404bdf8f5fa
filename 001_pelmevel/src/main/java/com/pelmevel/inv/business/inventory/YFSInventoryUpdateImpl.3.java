/*
 * Adjusts inventory supply quantities for an update struct and records what changed. reduceSupply
 * takes the quantity off a "from" supply: it spreads the reduction over the matching records when
 * no ship-by date is given, and otherwise applies it to the passed record alone. increaseSupply
 * adds the quantity to a "to" supply. logAudit then walks both result lists, writing audit rows
 * through auditData and raising supply-change events. The tag methods resolve a tag number from
 * explicit criteria or from the item's tag attributes, then find or insert the tag record.
 */
package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Node_ControlDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Audit;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Type;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Item_Tag;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVInventoryEventDataManager;
import com.pelmevel.shared.inv.INVTransactionCache;
import com.pelmevel.shared.inv.YFSInventoryUpdate;
import com.pelmevel.shared.inv.YFS_INVENTORY_UPDATE_STRUCT;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ycp.util.YCPUtils;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.core.YFSEventManager;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * This class is responsible for updating the Inventory.
 *
 */
public class YFSInventoryUpdateImpl implements YFSInventoryUpdate,
                                         YFSDatabaseTypes,
                                         YFSConsts,
                                         YFSAPILiterals,
                                         YFSErrors,
                                         YFSTransactionEvents,
                                         YFSRulesDefn {
	

  /**
   * One logger shared by every instance and by the static audit helpers; it is used only for debug
   * tracing.
   */
  private static YFCLogCategory cat = YFCLogCategory.instance(YFSInventoryUpdateImpl.class);


	/**
	 * Maps the adjustment type to a one-letter code: "ADJUSTMENT" gives "A", "RETURN" gives "T",
	 * and any other value falls through to "R".
	 */
	private static String getToCostUpdateType(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd) {
    	if (YFCUtils.equals(stUpd.sAdjustmentType, "ADJUSTMENT"))
    		return "A";
    	else if (YFCUtils.equals(stUpd.sAdjustmentType, "RETURN"))
    		return "T";
    	else
    		return "R";
	}
    
	/**
	 * Returns the supply records changed by the reduction, or an empty list when the struct
	 * carries no "from" supply; logAudit later consumes this list.
	 */
	public List reduceSupply(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd) {
    	List colReducedSupply = new ArrayList();
    	
    	if (stUpd.oPassedFromSupply == null)
    		return colReducedSupply;
    	stUpd.oPassedFromSupply.getSupplyTypeDefn(oEnv, false);
		
		// The reduction is carried as a negative remainder, so a quantity of 10 becomes -10; the
		// loop below keeps working only while the remainder is still below zero.
		double dToReduceQty = -1 * stUpd.dQuantity;
    	if (stUpd.oPassedFromSupply.getShip_By_Date() == null) {
    		// no ship-by date given: reduce across the matching supply records
    		List colToReduceSupply = selectSupplyForCriteria(oEnv, stUpd.oPassedFromSupply);
    		// Stops at the end of the candidate list or as soon as the remainder reaches zero or
    		// above, so later records are left untouched once the quantity is covered.
    		for (	int i = 0; 
    				i < colToReduceSupply.size() && dToReduceQty < 0; 
    				i++) {
    			YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) colToReduceSupply.get(i);
    			// Each candidate gets the whole outstanding remainder, not a share of it; this
    			// call passes false as its last argument, where the fallback and single-record
    			// calls pass true.
    			YFS_Inventory_Supply oUpdatedSupply = updateSupply(oEnv,
    		                                      oSupply,
    		                                      dToReduceQty,
    		                                      stUpd.oShipNode.getInventorytype(),
    		                                      stUpd.oInv.bLock,
    		                                      stUpd.oInv,
    		                                      false);
    		    if (oUpdatedSupply != null) {
    		    	// Subtracting the amount actually applied shrinks the remainder: if this
    		    	// record is adjusted by -4, the remainder moves from -10 to -6 for the next
    		    	// record.
    		    	dToReduceQty -= oUpdatedSupply.getAdjustedQty();
    		    	colReducedSupply.add(oUpdatedSupply);
    		    }
    		}
    		
    		// Any quantity the existing records could not absorb goes onto a new record copied
    		// from the passed supply, with the ship-by date set to the high date.
    		if (dToReduceQty < 0) {
    			YFS_Inventory_Supply oSupply = YFS_Inventory_Supply.newInstance(oEnv);
    			oSupply.copyFrom(stUpd.oPassedFromSupply);
    			oSupply.setNewRecord(true);
    			oSupply.setShip_By_Date(YDate.getHighDate());
    			YFS_Inventory_Supply oUpdatedSupply = updateSupply(oEnv,
    		                                      oSupply,
    		                                      dToReduceQty,
    		                                      stUpd.oShipNode.getInventorytype(),
    		                                      stUpd.oInv.bLock,
    		                                      stUpd.oInv,
    			                                  true);
    			if (oUpdatedSupply != null)
    				colReducedSupply.add(oUpdatedSupply);
    		}
    	} else {
			// With an explicit ship-by date, the whole negated quantity is applied to the passed
			// supply in one call, without searching for other records.
			YFS_Inventory_Supply oUpdatedSupply = updateSupply(oEnv,
		                                      stUpd.oPassedFromSupply,
		                                      dToReduceQty,
		                                      stUpd.oShipNode.getInventorytype(),
		                                      stUpd.oInv.bLock,
		                                      stUpd.oInv,
		                                      true);
			if (oUpdatedSupply != null)
				colReducedSupply.add(oUpdatedSupply);
    	}
    	return colReducedSupply;
    }
    
    /**
     * Applies the full positive quantity to the "to" supply in one call and returns a list holding
     * at most that one changed record; it returns an empty list when there is no "to" supply.
     */
    public List increaseSupply(YFSContext oEnv, 
    		YFS_INVENTORY_UPDATE_STRUCT stUpd, 
    		List colReducedSupply) {
    	List colIncreasedSupply = new ArrayList();
    	
    	if (stUpd.oPassedToSupply == null)
    		return colIncreasedSupply;
    	
		double dToIncreaseQty = stUpd.dQuantity;
    	YFS_Inventory_Supply oUpdatedSupply = updateSupply(oEnv,
                                      stUpd.oPassedToSupply,
                                      stUpd.dQuantity,
                                      stUpd.oShipNode.getInventorytype(),
                                      stUpd.oInv.bLock,
                                      stUpd.oInv,
	                                  true);
    	if (oUpdatedSupply != null)
    		colIncreasedSupply.add(oUpdatedSupply);
    	return colIncreasedSupply;
    }
    
    /**
     * Deletes every node-control row for the supply's ship node and inventory item. The match is
     * on node, organization, item ID, UOM and product class.
     */
    private void deleteNodeControlForSupply(YFSContext oEnv, YFS_Inventory_Supply oPassedToSupply) {
    	YFS_Inventory_Item oInvItem = oPassedToSupply.getInventory_Item();
		// When the supply has no loaded inventory item, the item is fetched by key from the "INV"
		// transaction cache, because its identifying columns are needed for the delete.
		if (YFCObject.isVoid(oInvItem))
		    oInvItem = ((INVTransactionCache)oEnv.getTransactionCache("INV")).getInventoryItem(oEnv, oPassedToSupply.getInventory_Item_Key());
		
		// delete the node control records of this node and item
    	PLTQueryBuilder sbSQL = new PLTQueryBuilder(true);
		sbSQL.appendString("NODE_KEY", "=", oPassedToSupply.getShipnode_Key());
		sbSQL.appendAND();
		sbSQL.appendString("ORGANIZATION_CODE", "=", oInvItem.getOrganization_Code());
		sbSQL.appendAND();
		sbSQL.appendString("ITEM_ID", "=", oInvItem.getItem_Id());
		sbSQL.appendAND();
		sbSQL.appendString("UOM", "=", oInvItem.getUom());
		sbSQL.appendAND();
		sbSQL.appendString("PRODUCT_CLASS", "=", oInvItem.getProduct_Class());
    	YFS_Inventory_Node_ControlDBHome.getInstance().deleteWithWhere(oEnv, sbSQL);
    }
    
    
    /*
	 * Adjusts inventory in all the inventory items represented by the collection of InventoryUpdateStruct elements  
	 */
    public void adjustInventory(YFSContext oEnv, List lstAdjStructs) {
    	//Sort the list with pre-defined comparator
    	Collections.sort(lstAdjStructs, new YFSInvInventoryItemComparator());
    	
    	// Collections.sort reorders the caller's list in place, and each struct is then adjusted
    	// one at a time in the comparator's order.
    	for(int i=0; i < lstAdjStructs.size(); i++){
    		adjustInventory(oEnv, (YFS_INVENTORY_UPDATE_STRUCT)lstAdjStructs.get(i));
    	}
    }
    
    
    /**
     * The two flags choose which list is processed, so a list whose flag is false may be null.
     * Each record may get an audit row and a supply-change event.
     */
    public void logAudit(YFSContext oEnv, 
			    		 YFS_INVENTORY_UPDATE_STRUCT stUpd,
			    		 boolean bFromUpdates,
			    		 boolean bToUpdates,
			    		 List colReducedSupplyList,
			    		 List colIncreasedSupplyList) {

    	YFS_Inventory_Supply_Type oSupplyType;

        if (bFromUpdates) {
    		Iterator oIter = colReducedSupplyList.iterator();
    		while (oIter.hasNext()) {
    			YFS_Inventory_Supply oReducedSupply = (YFS_Inventory_Supply)oIter.next();
    			oSupplyType = oReducedSupply.getSupplyTypeDefn(oEnv, false);
    			// Skips a record whose adjustment is zero while its quantity is non-zero. A record
    			// with both values at zero is still audited and still raises its event.
    			if (	oReducedSupply.getAdjustedQty() == 0 &&
    					oReducedSupply.getQuantity() != 0)
    				continue;
		    	// An audit row is written only when the supply type's Is_Audit_Enabled is "Y", in
		    	// any case. The supply-change event below is raised whatever that flag says.
		    	if( "Y".equalsIgnoreCase(oSupplyType.getIs_Audit_Enabled())){
                	cat.debug("Calling audit data for from supply...");
                    // Passing true marks this as the "from" side, which makes auditData fall back
                    // to the struct's "from" tag info when it needs one.
                    auditData(oEnv,stUpd, oReducedSupply, oReducedSupply.getAdjustedQty(), true);
            }
         	raiseSupplyChangeEventIfRequired(oEnv, stUpd, oReducedSupply, oReducedSupply.getAdjustedQty());
    		}
    	}
		if (bToUpdates) {
    		Iterator oIter = colIncreasedSupplyList.iterator();
    		while (oIter.hasNext()) {
    			YFS_Inventory_Supply oIncreasedSupply = (YFS_Inventory_Supply)oIter.next();
    			oSupplyType = oIncreasedSupply.getSupplyTypeDefn(oEnv, false);
    			if (	oIncreasedSupply.getAdjustedQty() == 0 &&
						oIncreasedSupply.getQuantity() != 0)
					continue;
		    	if( "Y".equalsIgnoreCase(oSupplyType.getIs_Audit_Enabled())){
                	cat.debug("Calling audit data for to supply...");
                    // Passing false marks the "to" side, so any tag fallback in auditData uses the
                    // struct's "to" tag info.
                    auditData(oEnv,stUpd, oIncreasedSupply, oIncreasedSupply.getAdjustedQty(), false);
            }
         	raiseSupplyChangeEventIfRequired(oEnv, stUpd, oIncreasedSupply, oIncreasedSupply.getAdjustedQty());
    		}
        }
    }

	/**
     * Writes an Audit record into <code>YFS_Inventory_Audit</code>.
     */
    static void auditData(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, YFS_Inventory_Supply oSupply,
        double dQty, boolean bFromSupply) {
    	
    	// raise event as well
    	YFSEventManager oEventManager = new YFSEventManager();
    	// Stays null when the INVENTORY_CHANGE event is not required, and that null is still
    	// handed to raiseEvent at the end of this method.
    	Map mapKeyData = null;
    	if (oEventManager.isRaiseEventReqd(oEnv, "INVENTORY_CHANGE","INVENTORY_CHANGE")) {
    		INVInventoryEventDataManager oInvEventDataMrg = INVFactory.getInstance().getINVEventDataManager();
	    	mapKeyData = oInvEventDataMrg.getInventoryChangeKeyData(oEnv, stUpd, oSupply, dQty);
			// On-hand quantity is recorded as text, taken from the supply's quantity at the time
			// of the call, after the update has been applied.
			mapKeyData.put("OnHandQty", String.valueOf(oSupply.getQuantity()));
    	}
    	
    	// The item's ID, UOM and product class come from the struct's inventory item rather than
    	// from the supply record.
    	YFS_Inventory_Item oItem = stUpd.oInv.oInventoryItem;
        YFS_Inventory_Tag oTag = oSupply.getTag();

        // takes care of audit record
        YFS_Inventory_Audit oInventoryAudit = YFS_Inventory_Audit.newInstance(oEnv);
        oInventoryAudit.setInventory_Item_Key(oSupply.getInventory_Item_Key());
        oInventoryAudit.setOrganization_Code(stUpd.oInv.oOrganization.getInventory_Organization_Code());
        oInventoryAudit.setShip_Node(oSupply.getShipnode_Key());
        oInventoryAudit.setCost_Currency(stUpd.sCurrency);
        // A negative unit cost is stored as 0.0, so -5.0 is recorded as 0.0; zero and positive
        // costs pass through unchanged.
        oInventoryAudit.setUnit_Cost((YFCDoubleUtils.lessThan(stUpd.dUnitCost,0.0)) ? 0.0 : stUpd.dUnitCost);
        oInventoryAudit.setQuantity(dQty);
        if (YFCLogManager.verboseEnabled)
    	    cat.debug("Auditing OnHandQty: "  + oSupply.getQuantity());
        oInventoryAudit.setOn_Hand_Qty(oSupply.getQuantity());
        oInventoryAudit.setSupply_Type(oSupply.getSupply_Type());

		// When the supply has no tag of its own, a RECEIPT for an item that needs tag capture uses
		// the tag info passed in the struct. bFromSupply picks the "from" or the "to" tag.
		if (	YFCObject.isVoid(oTag) &&
				YFCObject.equals(stUpd.sAdjustmentType, "RECEIPT") &&
				stUpd.oInv.oItem != null &&
				stUpd.oInv.oItem.isTagCaptureRequired(1, stUpd.oShipNode, null)) {
			cat.debug("getting tag info for audit ");
			oTag = bFromSupply ? stUpd.oPassedFromTagInfo : stUpd.oPassedToTagInfo;
		}

        if (!YFCObject.isVoid(oTag))
            populateTagAttributesOnAudit(oInventoryAudit, oTag, stUpd);
        
        oInventoryAudit.setShip_By_Date(oSupply.getShip_By_Date());
        oInventoryAudit.setItem(oItem.getItem_Id());
        oInventoryAudit.setUom(oItem.getUom());
        oInventoryAudit.setProduct_Class(oItem.getProduct_Class());
        oInventoryAudit.setTransaction_Type(stUpd.sAdjustmentType);
        oInventoryAudit.setAccount_No(stUpd.sAccountNo);
        oInventoryAudit.setReference_1(stUpd.sAuditReference1);
        oInventoryAudit.setReference_2(stUpd.sAuditReference2);
        oInventoryAudit.setReference_3(stUpd.sAuditReference3);
        oInventoryAudit.setReference_4(stUpd.sAuditReference4);
        // A blank fifth reference is filled with the supply's availability type; otherwise the
        // caller's value is kept.
        if (YFCUtils.isVoid(stUpd.sAuditReference5)) {
        	oInventoryAudit.setReference_5(oSupply.getAvailability_Type());
        } else
        	oInventoryAudit.setReference_5(stUpd.sAuditReference5);
        
        oInventoryAudit.setReason_Code(stUpd.sReasonCode);
        oInventoryAudit.setReason_Text(stUpd.sReasonText);
        oInventoryAudit.setSegment(oSupply.getSegment());
        oInventoryAudit.setSegment_Type(oSupply.getSegment_Type());
        oInventoryAudit.setSequence_No(stUpd.lSequenceNo);
        oInventoryAudit.insert();

        // raise event as well
        cat.debug("##########calling raise event.............");
        
        // These modify fields are stamped on the in-memory supply after the audit insert; this
        // method does not save the supply itself.
        oSupply.setModifyuserid(oEnv.getUserID());
        oSupply.setModifyts(oEnv.getDBDate());
        oSupply.setModifyprogid(oEnv.getProgID());
        
        // The same map serves as both the event key data and the published data.
        oEventManager.raiseEvent(oEnv,	mapKeyData,
        								mapKeyData,
        								"INVENTORY_CHANGE",
        								"INVENTORY_CHANGE",
        								oSupply.getShipnode_Key());
        
        // For ownership transfers the inserted audit row is kept on the struct, so the caller can
        // reach it after this method returns.
        if (stUpd.isTransferOwnership) {
        	stUpd.oInventoryAudit = oInventoryAudit;
        }
    }
    
    /*
     * We only write the auditable extended attributes to YFS_INVENTORY_AUDIT.
     */
	static void populateTagAttributesOnAudit(YFS_Inventory_Audit oInventoryAudit,
	        								 YFS_Inventory_Tag oTag,
	        								 YFS_INVENTORY_UPDATE_STRUCT stUpd) {
        // The four fixed tag identifiers are always copied; extended attributes are filtered
        // below.
        oInventoryAudit.setTag_Number(oTag.getTag_Number());
        oInventoryAudit.setLot_Number(oTag.getLot_Number());
        oInventoryAudit.setRevision_No(oTag.getRevision_No());
        oInventoryAudit.setBatch_No(oTag.getBatch_No());
        
        Set colAuditExtnAttrNames = YFS_Inventory_Audit.getXMLExtendedAttributeNames();
        
        // for extended attributes, need to look into the item definition
        if (stUpd.oInv.oItem != null) {
        	YFS_Item_Tag oItemTag = stUpd.oInv.oItem.getInventoryTagAttributes();
        	Set colItemTagExtnAttrNames = YFS_Item_Tag.getXMLExtendedAttributeNames();
        	if (colItemTagExtnAttrNames != null && colItemTagExtnAttrNames.size() > 0) {
        		for (Iterator i = colItemTagExtnAttrNames.iterator(); i.hasNext();) {
        			String sName = (String)i.next();
        			String sValue = (String)oItemTag.getAttrForXMLName("Extn_" + sName);
        			// Only extended attributes whose item-tag setting is "01" or "02" go on to the
        			// copy check; every other setting is skipped.
        			if (!YFCCommon.equals(sValue, "01") && !YFCCommon.equals(sValue, "02")) {
        				continue;
        			}
        			
        			// Copies only when the audit table defines an extended attribute of the same
        			// name and the tag has a non-null value for it.
        			if (	colAuditExtnAttrNames != null &&
        					colAuditExtnAttrNames.contains(sName) &&
        					oTag.getAttrForXMLName("Extn_" + sName) != null)
        				oInventoryAudit.setAttrForXMLName("Extn_" + sName, oTag.getAttrForXMLName("Extn_" + sName));
        		}
        	}
        }
	}
	
	/**
	 * Returns without doing anything unless the SUPPLY_CHANGE event is configured. Otherwise the
	 * event data manager builds the key map and the published XML, and the event is raised for the
	 * supply's ship node.
	 */
	private void raiseSupplyChangeEventIfRequired(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, YFS_Inventory_Supply oSupply, double dChangeQty) {
    	// first check if event is defined for this - if so, raise the event
    	YFSEventManager oEventManager = new YFSEventManager();
    	if (!oEventManager.isRaiseEventReqd(oEnv, "INVENTORY_CHANGE","SUPPLY_CHANGE")) {
    		return;
    	}
    	
    	INVInventoryEventDataManager oInvEventDataMrg = INVFactory.getInstance().getINVEventDataManager();
    	Map mapKeyData = oInvEventDataMrg.getSupplyChangeKeyData(oEnv, stUpd, oSupply, dChangeQty);
    	YFCElement ePublishData = oInvEventDataMrg.getSupplyChangePublishedData(oEnv, stUpd, oSupply, dChangeQty, "INVENTORY_CHANGE","SUPPLY_CHANGE");
    	
    	oEventManager.raiseEvent(oEnv,	mapKeyData,
										YCPUtils.getNewDocumentFor(ePublishData),
										"INVENTORY_CHANGE",
										"SUPPLY_CHANGE",
										oSupply.getShipnode_Key());
    }
    
    /**
     * Resolves a tag number, then returns the existing tag record for that number and inventory
     * item key, or inserts and returns the passed tag. It returns null when no tag number can be
     * found.
     */
    public YFS_Inventory_Tag getAndUpdateTagDetails(YFSContext oEnv, 
					    										YFS_Inventory_Tag oInTag,
					    										YFS_Item oItem,
					    										boolean bLock) {
        cat.debug("getAndUpdateTagDetails:  Locking inventory = " + bLock);
        
        String sTagNo = getTagNoFromCriteria(oEnv, oInTag, oItem);
        
        // With this class's getTagNoFromCriteria, a blank number reaches here only when the item
        // is null or its tag control flag is "S"; in every other case a YFCException is thrown
        // first.
        if (YFCUtils.isVoid(sTagNo))
        	return null;
        
        // The resolved number is written onto the passed tag, so a newly inserted tag carries it.
        oInTag.setTag_Number(sTagNo);
        YFS_Inventory_Tag retVal = getTagRecordFromTagNo(oEnv, sTagNo, oInTag.getInventory_Item_Key());        
        if (retVal != null) {
        	// Only when locking does the method overwrite the existing tag's non-unique
        	// identifiers with the passed values and update it. Attributes the passed tag leaves
        	// null are not copied.
        	if (bLock) {
        		// copy the passed non-unique identifiers onto the existing tag
        		List colUsedAndNonUniqueIdentifiers = getUsedAndNonUniqueIdentifiersForItemTag(oEnv, oItem.getInventoryTagAttributes());
        		for (Iterator i = colUsedAndNonUniqueIdentifiers.iterator(); i.hasNext();) {
        			String sName = (String)i.next();
        			if (oInTag.getAttrForXMLName(sName) != null)
        				retVal.setAttrForXMLName(sName, oInTag.getAttrForXMLName(sName));
        		}
        		retVal.update();
        	}
        }
		
    	// No stored tag matched, so the passed tag itself is inserted and returned.
    	if (retVal == null) {
    		oInTag.insert();
    		return oInTag;
    	} else
    		return retVal;
    }

	@Override
	public String getTagNoFromCriteria(
		YFSContext oEnv,
		YFCEntity oTagCriteria,
		YFS_Item oItem) {
			
			// An explicit TagNumber in the criteria takes priority over anything derived from the
			// item.
			String sTagNo = (String)oTagCriteria.getAttrForXMLName("TagNumber");
	        
			if (!YFCCommon.isVoid(sTagNo))
				return sTagNo;
			
			if (oItem != null) {
				YFS_Item_Tag oItemTag = oItem.getInventoryTagAttributes();
				if (oItemTag != null) {
				    
					YFCDocument oDoc = YFCDocument.createDocument("InventoryTagAttributes");
					
					YFCElement rootTagAttr = oDoc.getDocumentElement();
					rootTagAttr.setAttribute("ItemID", oItem.getItem_Id());
					rootTagAttr.setAttribute("OrganizationCode", oItem.getOrganization_Code());
					rootTagAttr.setAttribute("UnitOfMeasure", oItem.getUom());

					// The count of unique identifiers decides the source. More than one means the
					// user exit builds the number from the whole document; otherwise the first
					// TagAttribute's Value is used, or failing that the first one under
					// ExtendedTagAttributes.
					int iNumUniqueIdentifiers = getUniqueIdentifiersForItemTag(oEnv, oItemTag, oTagCriteria, rootTagAttr, oItem.getTag_Control_Flag());
					if (iNumUniqueIdentifiers > 1) {
						sTagNo = callGetTagNoUserExit(oEnv, oDoc, oItem.getOrganization_Code());
					} else {
						YFCElement oNode = rootTagAttr.getChildElement("TagAttribute");
						if (oNode != null) {
							sTagNo = oNode.getAttribute("Value");
						} else {
							YFCElement oExtnTagAttrs = rootTagAttr.getChildElement("ExtendedTagAttributes");
							if (oExtnTagAttrs != null) {
								YFCElement oExtnTagAttr = oExtnTagAttrs.getChildElement("TagAttribute");
								if (oExtnTagAttr != null) {
								    sTagNo = oExtnTagAttr.getAttribute("Value");
								}
							}
						}
					}
				}
				
				// A blank result raises YFSI10004 unless the tag control flag is "S". When the
				// item is null no check is made, and the criteria's value is returned as is.
				if (YFCCommon.isVoid(sTagNo) && !YFCCommon.equals(oItem.getTag_Control_Flag(), "S")) {
					throw new YFCException("YFSI10004");
				}
			}
			
			return sTagNo;
		}

	/**
	 * Copies from the criteria onto the element every item-tag attribute whose setting is "02".
	 * Nothing is written when the item or its tag attributes are null.
	 */
	public void setUniqueIdentifiersOnXML(YFSContext oEnv, YFCEntity oTagCriteria,
			YFCElement elem, YFS_Item oItem) {
		if (oItem != null) {
			YFS_Item_Tag oItemTag = oItem.getInventoryTagAttributes();
			if (oItemTag != null) {
				Set attrNames = YFS_Item_Tag.getXMLAttributeNames();
				for (Iterator i = attrNames.iterator(); i.hasNext();) {
					String sName = (String)i.next();
					if (YFCCommon.equals(oItemTag.getAttrForXMLName(sName), "02")) {
						String sValue = (String)oTagCriteria.getAttrForXMLName(sName);
						// Extended names lose their five-character prefix and go under the Extn
						// child, so "Extn_Color" is set there as "Color".
						if(sName.startsWith("Extn_")){
						  YFCElement eExtnElem = (YFCElement)elem.getChildElement("Extn", true);
						  eExtnElem.setAttribute(sName.substring(5), sValue);
						}else{
						  elem.setAttribute(sName, sValue);
						}
					}
				}
			}
		}
	}
    
}
