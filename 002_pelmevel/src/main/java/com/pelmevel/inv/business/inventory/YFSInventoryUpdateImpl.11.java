package com.pelmevel.inv.business.inventory;
import com.pelmevel.inv.business.inventory.hotsku.YFSAvailHotSkuManager;
import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Ownership_Transfer_Record;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Addnl;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Type;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Item_Tag;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.inv.INVRuleDefn;
import com.pelmevel.shared.inv.YFSInventoryUpdate;
import com.pelmevel.shared.inv.YFS_INVENTORY_TRANSFER_STRUCT;
import com.pelmevel.shared.inv.YFS_INVENTORY_UPDATE_STRUCT;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ycp.sim.YCPSIMApiManager;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.core.YFSEntityDBHome;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class YFSInventoryUpdateImpl implements
		YFSInventoryUpdate, YFSDatabaseTypes, YFSConsts, YFSAPILiterals, YFSErrors, YFSTransactionEvents, YFSRulesDefn, INVRuleDefn 
{
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSInventoryUpdateImpl.class);
	
	
	/**
	 * This method will return an instance of YFS_Item for the ConsumableInventoryOrganization.
	 * The item is looked up in the inventory organization; if it has a global item id, the
	 * matching item of the consumable inventory organization is used, otherwise the inventory
	 * item itself is used when the catalogs are shared or items are not validated.
	 * 	 
	 * @param oEnv
	 * @param consumableInvOrg
	 * @param inventoryOrg
	 * @param itemId
	 * @param productClass
	 * @param UOM
	 * 
	 */
	private YFS_Item getItemForConsumableInventoryOrganization(YFSContext oEnv,String consumableInvOrg,String inventoryOrg,String itemId,String productClass,String UOM) 
	{
		YFS_Item oItem= YCMFactory.getInstance().getItemFactory().getItemDetails(oEnv, inventoryOrg, itemId, productClass, UOM);
		if (!YFCObject.isNull(oItem))
		{
			String globalItemId = oItem.getGlobal_Item_Id();
			cat.debug("globalItemId :" +globalItemId);
			YFS_Item oConsumableItem = null;
			// A void global item id means no cross-catalog reference exists, so the item can only
			// be reused when both organizations share a catalog or item validation is off for the
			// consumable organization.
			if (YFCObject.isVoid(globalItemId))
			{
				/*Global item Id could be void when the item being queried belongs to the 
				 catalog of this organization*/
				if (doesInventoryOrgsShareCatalog(oEnv,oItem.getOrganization_Code(), consumableInvOrg)) 
				{
					oConsumableItem = oItem;
				}
				else
				{
					if (validateItem(oEnv,consumableInvOrg)) 
					{
						YFCException ex = new YFCException("INV80_046");
						ex.setAttribute("GlobalItemID", globalItemId );
						ex.setAttribute("OrganizationCode", consumableInvOrg );
						throw ex;
					}
					else
					{
						oConsumableItem = oItem;
						// When validation is off, the inventory item is reused but re-homed to the
						// consumable organization's catalog organization; this changes the
						// organization code on the fetched item object.
						oConsumableItem.setOrganization_Code(YCPFactory.getInstance().getOrganization(oEnv, consumableInvOrg).getCatalog_Organization_Code());
					}
				}
			}
			else // Inventory item exists, get Consumable Item reference, if it exists 
			{
				oConsumableItem = YCMFactory.getInstance().getItemFactory().getItemDetails(oEnv, consumableInvOrg, "", "", "", "", globalItemId, "", "");
			}
			if (!YFCObject.isNull(oConsumableItem)) 
			{
				return oConsumableItem;
			}
			else
			{
				if (validateItem(oEnv,consumableInvOrg)) 
				{// Distributed Item is not setup in the catalog of Consumable Inventory org and it doesn't reference this item in the ItemID, UOM combination 
					YFCException ex = new YFCException("INV80_035");
					ex.setAttribute("GlobalItemID", globalItemId );
					ex.setAttribute("OrganizationCode", consumableInvOrg );
					throw ex;
				}
				else
				{
					oConsumableItem = oItem;
					oConsumableItem.setOrganization_Code(YCPFactory.getInstance().getOrganization(oEnv, consumableInvOrg).getCatalog_Organization_Code());
					return oConsumableItem;
				}
			}
		}
		else
		{
			// No item exists in the inventory organization: validation there fails immediately; if
			// neither organization validates, a bare item with only id and UOM is returned.
			if (validateItem(oEnv, inventoryOrg)) 
			{				
				YFCException ex = new YFCException("INV80_035");
				ex.setAttribute("ItemID", itemId);
				ex.setAttribute("UnitOfMeasure", UOM );
				ex.setAttribute("OrganizationCode", inventoryOrg );
				throw ex;				
			}
			else if (!validateItem(oEnv,consumableInvOrg)){
				YFS_Item oNewItem = YFS_Item.newInstance(oEnv);
				oNewItem.setItem_Id(itemId);
				oNewItem.setUom(UOM);
				return oNewItem;
			} else {
				YFCException ex = new YFCException("INV80_035");
				ex.setAttribute("ItemID", itemId );
				ex.setAttribute("UnitOfMeasure", UOM );
				ex.setAttribute("OrganizationCode", consumableInvOrg );
				throw ex;
			}
		}
	}

	/**
	 * True when the given catalog organization equals the catalog organization of the target
	 * inventory organization; the target organization must resolve, or the lookup of its catalog
	 * fails.
	 */
	private boolean doesInventoryOrgsShareCatalog(YFSContext oEnv,String catalogOrg, String toInvOrgCode) 
	{
		YFS_Organization toOrg= YCPFactory.getInstance().getOrganization(oEnv, toInvOrgCode);
		String toCatOrgCode = toOrg.getCatalog_Organization_Code();
		if (YFCObject.equals(catalogOrg, toCatOrgCode))
		{
			return true;
		}
		return false;
	}

	private void logTransferAuditRecord(YFSContext oEnv, YFS_INVENTORY_TRANSFER_STRUCT oTransferStruct) 
	{
		YFS_INVENTORY_UPDATE_STRUCT stFromUpd = oTransferStruct.stUpdFrom;
		YFS_INVENTORY_UPDATE_STRUCT stToUpd = oTransferStruct.stUpdTo;
		YFS_Inventory_Ownership_Transfer_Record auditRec = YFS_Inventory_Ownership_Transfer_Record.newInstance(oEnv);

		//Fill attributes of the audit record
		fillAuditRecordFromStructs(auditRec, stFromUpd, stToUpd);
		// The audit row is inserted before the ownership-change event so the event follows a
		// persisted record.
		auditRec.insert();
		raiseInvOwnershipChangeEventIfRequired(oEnv, oTransferStruct);
	}

	/**
	 * Method to fill the Audit Transfer Ownership record from the inventory
	 * update structs. This method expects both the FROM and TO structs to be
	 * present and valid.
	 * 
	 * @param auditRec
	 *            Audit Record object to be filled
	 * @param stFromUpd
	 *            FROM Inventory Update Struct with details about the FROM side
	 *            of the transfer
	 * @param stToUpd
	 *            TO Inventory Update Struct with details about the TO side of
	 *            the transfer
	 */
	private void fillAuditRecordFromStructs(
			YFS_Inventory_Ownership_Transfer_Record auditRec,
			YFS_INVENTORY_UPDATE_STRUCT stFromUpd,
			YFS_INVENTORY_UPDATE_STRUCT stToUpd) {
		auditRec.setFrom_Item_ID(stFromUpd.oInv.sItemId);
		auditRec.setFrom_Organization_Code(stFromUpd.oInv.sOrganizationCode);
		auditRec.setProduct_Class(stFromUpd.oInv.sProductClass);
		auditRec.setFrom_Uom(stFromUpd.oInv.sUOM);

		auditRec.setNode_Key(stFromUpd.sShipNode);
		auditRec.setBatch_No(stFromUpd.oInventoryAudit.getBatch_No());
		auditRec.setQuantity(stFromUpd.dQuantity);
		// Transfers logged through this path are always recorded as manual.
		auditRec.setTransfer_Type("Manual");
		auditRec.setReference_1(stFromUpd.sAuditReference1);
		auditRec.setReference_2(stFromUpd.sAuditReference2);
		auditRec.setReference_3(stFromUpd.sAuditReference3);
		auditRec.setReference_4(stFromUpd.sAuditReference4);
		auditRec.setReference_5(stFromUpd.sAuditReference5);
		auditRec.setReason_Code(stFromUpd.sReasonCode);
		auditRec.setReason_Text(stFromUpd.sReasonText);
		auditRec.setLot_Number(stFromUpd.oInventoryAudit.getLot_Number());
		auditRec.setRevision_No(stFromUpd.oInventoryAudit.getRevision_No());
		auditRec.setTag_Number(stFromUpd.oInventoryAudit.getTag_Number());		
		auditRec.setShip_By_Date(stFromUpd.oInventoryAudit.getShip_By_Date());
		auditRec.setSupply_Type(stFromUpd.oInventoryAudit.getSupply_Type());
		auditRec.setSegment(stFromUpd.oInventoryAudit.getSegment());
		auditRec.setSegment_Type(stFromUpd.oInventoryAudit.getSegment_Type());
		
		auditRec.setSequence_No(stFromUpd.oInventoryAudit.getSequence_No());

		auditRec.setTo_Item_ID(stToUpd.oInv.sItemId);
		auditRec.setTo_Organization_Code(stToUpd.oInv.sOrganizationCode);
		auditRec.setTo_Uom(stToUpd.oInv.sUOM);

    	//If tag attributes passed, populate them onto the audit record
		if(!YFCObject.isVoid(stFromUpd.oPassedFromTagInfo)){
			populateTagAttributesOnAuditTransferOwnership(auditRec, stFromUpd.oPassedFromTagInfo, stFromUpd); 
		}
	}

	private void populateTagAttributesOnAuditTransferOwnership(YFS_Inventory_Ownership_Transfer_Record auditRec, YFS_Inventory_Tag oTag, YFS_INVENTORY_UPDATE_STRUCT stUpd) 
	{
		auditRec.setTag_Number(oTag.getTag_Number());
		auditRec.setLot_Number(oTag.getLot_Number());
		auditRec.setRevision_No(oTag.getRevision_No());
		auditRec.setBatch_No(oTag.getBatch_No());
		Set colAuditExtnAttrNames = 
			YFS_Inventory_Ownership_Transfer_Record.getXMLExtendedAttributeNames();
		if(stUpd.oInv.oItem != null){
			YFS_Item_Tag oItemTag = stUpd.oInv.oItem.getInventoryTagAttributes();
			Set colItemTagExtnAttrNames = YFS_Item_Tag.getXMLExtendedAttributeNames();
			if(colItemTagExtnAttrNames != null && colItemTagExtnAttrNames.size() > 0){
				Iterator i = colItemTagExtnAttrNames.iterator();
				while(i.hasNext()){
					String sName = (String)i.next();
					String sValue = (String)oItemTag.getAttrForXMLName("Extn_" + sName);
					// Only item tag extended attributes flagged "01" or "02" are copied, and only
					// when the audit record defines the same extended attribute and the tag holds
					// a non-null value.
					if((YFCCommon.equals(sValue, "01") || YFCCommon.equals(sValue, "02"))){
						if(colAuditExtnAttrNames != null && colAuditExtnAttrNames.contains(sName)){
							if(oTag.getAttrForXMLName("Extn_" + sName) != null)
								auditRec.setAttrForXMLName("Extn_" + sName, oTag.getAttrForXMLName("Extn_" + sName));
						}
					}
				}
			}
		}
	}

	public YFS_Inventory_Supply  updateSupplyForAbsQty(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd)
	{
		// Returns the supply that was updated or inserted, or null when nothing was written
		// (including the hot-SKU flow with a zero difference).
		if (!stUpd.oInv.bExternalAvailability && stUpd.oPassedToSupply!=null)
		{
			double dAbsQty = stUpd.dQuantity;
			double dTotalExistingQty = 0.0;

			INVMassAdjustInventoryDriver massInvDriver = 
				INVMassAdjustInventoryDriver.getInstance(oEnv);

			YFS_Inventory_Supply oAdjSupply = null;
			YFS_Inventory_Supply oUpdateSupply = null;
			List colAddnlSupplies = new ArrayList();

			YFS_Inventory_Supply oTempSupply = checkExistingSupply(oEnv,stUpd.oPassedToSupply);

			//HOTSKU flow
			if(! stUpd.oInv.bLock && YFSAvailHotSkuManager.bLockInventoryItemDuringInventoryAdjustments) {

				//The existing supply is not updated here; the difference to the summed up quantities is inserted as a new supply
				double dQtyToAdjust = dAbsQty;

				if(oTempSupply != null) {
					oAdjSupply = oTempSupply;
					dQtyToAdjust -= oTempSupply.getQuantity();
					dTotalExistingQty += oTempSupply.getTotalQty();
				} else {
					oAdjSupply = stUpd.oPassedToSupply;
				}

				colAddnlSupplies.addAll(getAddnlSupplyForCriteria(oEnv, oAdjSupply, true));

				// Only the first additional supply is offset in this flow; any others in the list
				// do not reduce the inserted quantity.
				if(colAddnlSupplies.size() > 0) {
					YFS_Inventory_Supply oAddnlSupply = (YFS_Inventory_Supply)colAddnlSupplies.get(0);
					dQtyToAdjust -= oAddnlSupply.getQuantity();
					dTotalExistingQty += oAddnlSupply.getQuantity();
				}

				//insert new supply
				if(!YFCDoubleUtils.equal(dQtyToAdjust, 0.0)) {
					oUpdateSupply = insertSupply(oEnv, oAdjSupply,oUpdateSupply, stUpd.oInv.bLock, dQtyToAdjust);
				}
			}
			else { //existing flow
				if(oTempSupply != null)
				{
					if(YFSAvailHotSkuManager.bLockInventoryItemDuringInventoryAdjustments) {
						String sKey = oTempSupply.getInventory_Supply_Key();
						oUpdateSupply  = YFS_Inventory_SupplyDBHome.getInstance().selectWithPKForUpdWait(oEnv,sKey);
					} else {
						oUpdateSupply = oTempSupply;
					}

					if(oUpdateSupply != null)
					{
						dTotalExistingQty += oTempSupply.getTotalQty();
						// copyFrom re-applies the values of the supply found by the lookup onto
						// the row just locked, so the row fetched with the update lock is what
						// gets written.
						oUpdateSupply.copyFrom(oTempSupply);

						// Pick up the availability type out of the structure
						oUpdateSupply.setAvailability_Type (stUpd.oPassedToSupply.getAvailability_Type());
						// An INFINITE supply carries no count, so both the struct quantity and the
						// absolute quantity are forced to zero before being written.
						if (YFCCommon.equals (oUpdateSupply.getAvailability_Type(), "INFINITE")) {
							stUpd.dQuantity = 0;
							dAbsQty = 0.0;
						}			
	
						oUpdateSupply.setQuantity(dAbsQty);
						oUpdateSupply.setTotalQty(dAbsQty);
	
						if(massInvDriver.isEnabled()){
							massInvDriver.updateInventorySupply(oEnv, oUpdateSupply);
						}
						else{
							oUpdateSupply.update();
						}
					}
	
					oAdjSupply = oUpdateSupply;
	
					// After the matching supply is set to the absolute quantity, other supplies
					// under the same criteria are removed so the absolute value is not counted
					// twice.
					deleteSuppliesPostAbsAdjustment(oEnv, oTempSupply);
				}
				else
				{	
					// With no existing supply, a zero absolute quantity inserts nothing and the
					// passed supply is only used as criteria for the additional-supply cleanup.
					if(!YFCDoubleUtils.equal(dAbsQty, 0.0)){
						oUpdateSupply = insertSupply(oEnv, stUpd.oPassedToSupply,oUpdateSupply, stUpd.oInv.bLock, dAbsQty);
						oUpdateSupply.setTotalQty(dAbsQty);
						oAdjSupply = oUpdateSupply;
					}
					else{
						oAdjSupply = stUpd.oPassedToSupply;
					}
				}
	
				// Additional supplies are removed in this flow, and their quantities are added to
				// the existing total so the computed change reflects their removal.
				colAddnlSupplies.addAll(getAddnlSupplyForCriteria(oEnv, oAdjSupply, false));
				Iterator i = colAddnlSupplies.iterator();
				while(i.hasNext())
				{
					YFS_Inventory_Supply_Addnl oAddnl = (YFS_Inventory_Supply_Addnl)i.next();
					dTotalExistingQty += oAddnl.getQuantity();
	
					if(massInvDriver.isEnabled()){
						massInvDriver.deleteInventorySupplyAddnl(oEnv, oAddnl);
					}
					else{
						oAddnl.delete();
					}
				}
			}

			// The net change is the requested absolute quantity minus everything that existed
			// before (main supply total plus any additional supplies removed or offset). Example:
			// absolute 10, existing supply total 7 and an additional supply of 2 gives a change of
			// 1. This delta replaces stUpd.dQuantity, so callers see a relative change from here
			// on.
			double dChangeQty = dAbsQty - dTotalExistingQty;
			stUpd.dQuantity = dChangeQty;

			if(!YFCDoubleUtils.equals(dChangeQty, 0.0))
			{
				//If the tag being passed is valid, fill out change qty also onto
				//the same
				if(!YFCUtils.isVoid(stUpd.oPassedToSupply.getInventory_Tag_Key())){
					updateSupplyTag(oEnv, stUpd.oPassedToSupply, dChangeQty, stUpd.oInv);
				}
				if(oUpdateSupply != null && stUpd.oInv.bLock) {
					oUpdateSupply.setAdjustedQty(dChangeQty);
				}
				// Node control is dropped on a positive change when requested, or on any call when
				// the always flag is set; the else branch keeps the always case for a zero change.
				if((YFCDoubleUtils.greaterThan(dChangeQty, 0.0) && stUpd.bRemoveInventoryNodeControl) || stUpd.bRemoveInventoryNodeControlAlways )
				{
					deleteNodeControlForSupply(oEnv, stUpd.oPassedToSupply);
				}
				
				insertInventoryActivityAndIBATrigger(oEnv, stUpd.oPassedToSupply, stUpd.oInv,stUpd.oPassedToSupply, dChangeQty);
			}
			else 
			{
				if(stUpd.bRemoveInventoryNodeControlAlways)
				{
					deleteNodeControlForSupply(oEnv, stUpd.oPassedToSupply);
				}
			}
			return oUpdateSupply;
		}
		else {
			// With external availability or no target supply nothing is adjusted, and the struct
			// quantity is zeroed so callers record no change.
			stUpd.dQuantity = 0;
			return null;
		}
	}

	public void deleteSuppliesPostAbsAdjustment(YFSContext oEnv, YFS_Inventory_Supply oSupply) 
	{
		INVMassAdjustInventoryDriver massInvDriver =
			INVMassAdjustInventoryDriver.getInstance(oEnv);

		PLTQueryBuilder qry = new PLTQueryBuilder((YFCEntityDBHome) YFS_Inventory_SupplyDBHome.getInstance(), false);
		qry.append("SELECT " + YFSEntityDBHome.YANTRA_IDENTIFIER+ " YFS_INVENTORY_SUPPLY.* ");
		qry.append(" FROM YFS_INVENTORY_SUPPLY");

		PLTQueryBuilder sWhere = getWhereClauseForSupply(oEnv, oSupply, false);
		qry.append(" " + sWhere.getReadableWhereClause(true));

		// Integer.MAX_VALUE removes any row limit so every matching supply is considered.
		List<YFS_Inventory_Supply> supplyList = YFS_Inventory_SupplyDBHome.getInstance().listWithWhere(oEnv, sWhere,Integer.MAX_VALUE);

		for(YFS_Inventory_Supply oNewSuppply : supplyList){
			//Skip the supply that was just adjusted
			if(!oSupply.getInventory_Supply_Key().equalsIgnoreCase(oNewSuppply.getInventory_Supply_Key())){
				//Checking for Infinite Supplies
				if(massInvDriver.isEnabled()
						&& !YFCUtils.equals(oSupply.getAvailability_Type(), "INFINITE")){
					massInvDriver.deleteInventorySupply(oEnv, oNewSuppply);
				}
				else{
					//Lock the supply record before deleting it
					YFS_Inventory_Supply removeSuppply = 
						YFS_Inventory_SupplyDBHome.getInstance().selectWithPKForUpdWait(oEnv,oNewSuppply.getInventory_Supply_Key());
					removeSuppply.delete();
				}
			}
		}
	}

	/**
	 * No-op hook for subclasses that set the adjustment type on the update struct.
	 * 
	 * @param oEnv - YFS Environment
	 * @param stUpd - Inventory update struct object
	 */
	protected void setAdjustmentTypeIntoUpdateStruct(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd){
		cat.debug("No-op. YFSInventoryUpdateImpl.setAdjustmentTypeIntoUpdateStruct() called");
	}

	/**
	 * Checks if supply stays on-hand for the combinations of SIM enabled node & Supply type to be considered on-hand
	 *
	 * @param oEnv YFS Environment
	 * @param oAdjustSupply YFS Supply record to check On-hand
	 * @return returns true, if on-hand supply updates need to be disabled, else returns false
	 */
	protected static boolean disableOnhandSupplyUpdateForSIM(YFSContext oEnv, YFS_Inventory_Supply oAdjustSupply){
		cat.beginTimer("disableOnhandSupplyUpdateForSIM");
		try{
			//Check if supply record is on-hand
			YFS_Inventory_Supply_Type oType = INVInventoryConfigHolder.getInstance(oEnv).getSupplyDefinition(oEnv, oAdjustSupply.getSupply_Type());
			// Only supply types defined as on-hand can be disabled; any other type returns false
			// without checking the node.
			boolean bOnhandSupply = YFCCommon.equals(oType.getOnhand_Supply(), "Y");
			cat.debug("supply type is on hand? : " + bOnhandSupply);
			if(!bOnhandSupply){
				return false;
			}

			//Check if the node is SIM enabled
			boolean disableOnhandSupplyUpdate = YCPSIMApiManager.getInstance().isSIMEnabled(oEnv, oAdjustSupply.getShipNode(), oAdjustSupply.getShipnode_Key());
			cat.debug("Onhand supply. disableOnhandSupplyUpdate evalutes to " + disableOnhandSupplyUpdate);
			return disableOnhandSupplyUpdate;
		} finally{
			cat.endTimer("disableOnhandSupplyUpdateForSIM");
		}
	}
}
