package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbclasses.YFS_IBA_TriggerDBHome;
import com.pelmevel.shared.dbi.YFS_Atp_Rules;
import com.pelmevel.shared.dbi.YFS_IBA_Trigger;
import com.pelmevel.shared.dbi.YFS_Inventory_Considerations;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVRuleDefn;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFSSourcingStruct;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.omg.CORBA.StringHolder;

public class YFSAvailabilityManagerImpl
 implements YFSAvailabilityManager,YFSDatabaseTypes, YFSConsts,YFSAPILiterals,YFSErrors, YFSTransactionEvents,YFSRulesDefn, INVRuleDefn{

	private static YFCLogCategory cat = YFCLogCategory.instance(YFSAvailabilityManagerImpl.class);

	//IBA related code

    private void populateIBARequiredNodesForItem(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Item oInvItem) {
        // Without an inventory item the IBA node set is left untouched.
        if(oInv.oInventoryItem == null)
            return;
        PLTQueryBuilder bldr = getIBATriggerListWC(oInvItem.getOrganization_Code(), oInvItem.getItem_Id(), oInvItem.getUom(), oInvItem.getProduct_Class());
        queryAndSetIBARequiredNodes(oEnv, oInv,bldr);
    }

    protected void queryAndSetIBARequiredNodes(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, PLTQueryBuilder bldr) {
        // Integer.MAX_VALUE reads every matching trigger with no row cap.
        List colTriggers = YFS_IBA_TriggerDBHome.getInstance().listWithWhere(oEnv, bldr, Integer.MAX_VALUE);
        // The set is replaced only when triggers exist; with none, colIBARequiredNodesForItem
        // keeps its previous value.
        if(colTriggers.size() > 0) {
            oInv.colIBARequiredNodesForItem = new HashSet();
            for (Iterator i = colTriggers.iterator(); i.hasNext();) {
                YFS_IBA_Trigger oTrigger = (YFS_IBA_Trigger)i.next();
                oInv.colIBARequiredNodesForItem.add(oTrigger.getNode_Key());
            }
        }
    }

    protected PLTQueryBuilder getIBATriggerListWC(String orgCode, String itemId, String uom, String pc){
        PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_IBA_TriggerDBHome.getInstance());
        qBldr.appendString("ORGANIZATION_CODE", "=", orgCode);
            qBldr.appendAND().appendString("ITEM_ID", "=", itemId);
            qBldr.appendAND().appendString("UOM", "=", uom);
            qBldr.appendAND().appendString("PRODUCT_CLASS", "=", pc);
            // Only triggers flagged IBA_REQUIRED count.
            qBldr.append(" AND IBA_REQUIRED = 'Y' ");
        return qBldr;
    }


	// Tag Related Code

	/**
	 * **
	 * Fetches tag number. oTagFilterCriteria has criteria inputs. oTag has the
	 * corresponding tag elements fetched from the DB based on criteria or tagno
	 */

	private void setTagForSetItemDetails(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv) {
			    
            
		// Tag lookup runs only for items whose tag control flag is "S" or "Y".
		if (oInv.oItem != null && (YFCCommon.equals(oInv.oItem.getTag_Control_Flag(), "S")
				|| YFCCommon.equals(oInv.oItem.getTag_Control_Flag(), "Y"))) {
		    
			// An explicit tag number takes precedence; the criteria's tag number is used only when
			// none is given.
			if (YFCCommon.isVoid(oInv.sTagNumber) && oInv.oTagFilterCriteria!= null) {
				oInv.sTagNumber = oInv.oTagFilterCriteria.getTag_Number();
			}
			if (!YFCUtils.isVoid(oInv.sTagNumber) && oInv.oInventoryItem != null) {

				oInv.oTag = INVFactory.getInstance()
						.getInventoryUpdate(oEnv, oInv.getInvItemOrg())
						.getTagRecordFromTagNo(oEnv, oInv.sTagNumber,
								oInv.oInventoryItem.getInventory_Item_Key());
				// "NO_TAG_FOUND" rather than null tells a tag lookup that found nothing apart from
				// one never attempted.
				if(oInv.oTag != null)
				    oInv.sInventoryTagKey = oInv.oTag.getInventory_Tag_Key();
				else
                    oInv.sInventoryTagKey = "NO_TAG_FOUND";
			} else if (oInv.oTagFilterCriteria != null && oInv.oInventoryItem!= null) {
				// Fetch Tag record based on the criteria
				oInv.oTag = INVFactory.getInstance()
						.getInventoryUpdate(oEnv, oInv.getInvItemOrg())
						.getTagRecordFromCriteria(oEnv, oInv.oTagFilterCriteria, oInv.oItem,
								oInv.oInventoryItem.getInventory_Item_Key());
				if(oInv.oTag != null)
				    oInv.sInventoryTagKey = oInv.oTag.getInventory_Tag_Key();
				else
                    oInv.sInventoryTagKey = "NO_TAG_FOUND";

			}
		}
	}
	
	

	// Date Related Code

	protected void validateATPRuleID(String sATPRuleID,
			YFS_INVENTORY_MAIN_STRUCT oInv) {
		if (YFCCommon.isVoid(sATPRuleID)
				&& YFCCommon.equals(oInv.oOrganization
						.getInventory_Published(), "Y")
                        && !oInv.bExternalAvailability){
			// The error carries the organization code so the organization missing an ATP rule can
			// be identified.
			YFCException ex = new YFCException("INV10033");
			ex.setAttribute("OrganizationCode", oInv.oOrganization
					.getOrganization_Code());
			throw ex;
		}
	}

    /**
	 * Sets lead time, ATP rule, allocation date, today's date and the demand
	 * end date. The advance notification time used is the greater of the
	 * item's and the ATP rule's.
	 * 
	 * oInv.iAllocationLeadTime = iLeadTime ; //Lead time for allocation
	 * oInv.tToday = currentDate
	 */
	
	private void setDatesForSetItemDetails(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, boolean bForDemandUpdates) {
		YFCDataBuf ruleBuf = new YFCDataBuf();
		ruleBuf.append("EnterpriseCode", oInv.oOrganization.getInventory_Organization_Code());
	
		// Read the lead time from item and make sure that its non negative
		// iLeadTime =-1 for testing later while getting from system rule
		oInv.iLeadTime = -1;
		String sATPRuleID = "";
		if (oInv.oItem != null && !YFCUtils.isVoid(oInv.oItem.getItem_Id())) {
			oInv.iLeadTime = (oInv.oItem.getLead_Time() != null) ? oInv.oItem
					.getLead_Time().intValue() : 0;
			sATPRuleID = oInv.oItem.getAtp_Rule();
		}

		// If it is not populated from above get it from system rule
		if (oInv.iLeadTime < 0) {
			StringHolder sValue = new StringHolder() ;
            YFSRuleManager.getSystemRules(oEnv, ruleBuf, "INVENTORY",
					"LEAD_TIME", sValue);
            oInv.iLeadTime = (int) YFCUtils.longfromString(sValue.value);
		}
		// rfind ATP only if organization is a published organization
		if (YFCUtils.isVoid(sATPRuleID)
				&& YFCCommon.equals(oInv.oOrganization
						.getInventory_Published(), "Y")) {
			StringHolder sValue = new StringHolder() ;
			YFSRuleManager.getSystemRules(oEnv, ruleBuf, "INVENTORY",
					"ATP_RULE", sValue);
			sATPRuleID = sValue.value;
		}
		// Checked only after the system ATP_RULE fallback. It throws only if the rule is still
		// void, the organization publishes inventory and availability is not external.
		validateATPRuleID(sATPRuleID, oInv);

		// Determine ATP rule
		oInv.oAtpRule = YFS_Atp_Rules.newInstance(oEnv);
		if (!YFCCommon.isVoid(sATPRuleID)) {
				oInv.oAtpRule = YFSRuleManager.getATPRules(oEnv, ruleBuf,
						sATPRuleID);
		}
		double dMaxAdvanceNotificationTime = 0;
		double dItemAdvanceNotificationTime = 0;
		if (oInv.oItem != null
				&& oInv.oItem.getAdvance_Notification_Time() != null)
			dItemAdvanceNotificationTime = oInv.oItem
					.getAdvance_Notification_Time().doubleValue();

		// The larger of the rule's and the item's advance notification time wins. For example,
		// rule 2 and item 3 give 3, and the int casts below drop fractions (2.5 becomes 2).
		if (YFCDoubleUtils.greaterThan(oInv.oAtpRule
				.getAdvance_Notification_Time(),
				dItemAdvanceNotificationTime))
			dMaxAdvanceNotificationTime = oInv.oAtpRule
					.getAdvance_Notification_Time();
		else
			dMaxAdvanceNotificationTime = dItemAdvanceNotificationTime;

		// if the RequiredShiptime then set TAllocationDate
		if (oInv.tRequiredShipDate != null && oInv.oAtpRule != null) {
			// The allocation date is the required ship date moved back by that time. With 3, the
			// 10th gives the 7th.
			oInv.tAllocationDate = YDate.newDate(oInv.tRequiredShipDate
					.getYDate(), (int) (-1 * dMaxAdvanceNotificationTime));
		}
		if (oInv.oAtpRule != null)
			oInv.iAllocationLeadTime = (int) dMaxAdvanceNotificationTime; // Lead
																			// time
																			// for
																			// allocation

		oInv.tToday = oEnv.getDBDate().getYDate();

		if (oInv.tATPDemandEndDate == null) {
			cat.debug("ATP End date null for " + oInv.oItem);
			// With no explicit ATP end date, the end date is today plus processing time plus lead
			// time. For example, processing 2 and lead 5 give today + 7.
			oInv.tDemandEndDate = YDate.newDate(oInv.tToday, (int) (oInv
					.oAtpRule.getProcessing_Time() + oInv.iLeadTime));
			// For demand updates with no ship node and no node list, every demand date takes that
			// end date; otherwise the per-node maximum processing time is worked out from the node
			// list.
			if (bForDemandUpdates
					&& YFCCommon.isVoid(oInv.sShipNode)&& (oInv.colShipNodeKeys == null || oInv.colShipNodeKeys.isEmpty() )
					)
				oInv.syncDemandDates(oInv.tDemandEndDate);
			else
				findMaxNodeProcessingTimefromList(oEnv,oInv);
		} else {
			// An explicit ATP demand end date overrides the computed one.
			oInv.syncDemandDates(oInv.tATPDemandEndDate);
		}
		
	}

	private void filterSupplyForDistributionRule(YFSContext oEnv,	YFS_INVENTORY_MAIN_STRUCT oInv) {
		if(oInv.colOutsideDistrSupply==null)
			oInv.colOutsideDistrSupply = new ArrayList();

		YFSSourcingStruct oSourcingStruct = getInstance().getSourcingStructForOrganization(oEnv, oInv, oInv.sOrganizationCode, oInv.sDistributionRuleId);

		for(int i=0; i < oInv.colSupply.size(); i++){
			YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply)oInv.colSupply.get(i);
			if(!oSourcingStruct.canSourceFromNode(oSupply.getShipnode_Key())){
				// Removing at i shifts the next supply into slot i, so i is stepped back to avoid
				// skipping it; each removed supply is kept in colOutsideDistrSupply rather than
				// dropped.
				oInv.colSupply.remove(i);
				i--;
				oInv.colOutsideDistrSupply.add(oSupply);
			}
		}
	}

	private void filterDemandForDistributionRule(YFSContext oEnv,	YFS_INVENTORY_MAIN_STRUCT oInv) {
		cat.debug("Filtering demands based on distribution, initial size" + oInv.colDemand.size());
		if(oInv.colOutsideDistrDemand == null)
			oInv.colOutsideDistrDemand = new ArrayList();
		List relevantSourcingStructs = readDistribution(oEnv, oInv);
		YFSSourcingStruct oSourcingStruct = getInstance().getSourcingStructForOrganization(oEnv, oInv, oInv.sOrganizationCode, oInv.sDistributionRuleId);
		// The organization's own sourcing struct joins the distribution list, so a demand is kept
		// if any one struct in the list can source from its node.
		relevantSourcingStructs.add(oSourcingStruct);
		Iterator iter = oInv.colDemand.iterator();
		while(iter.hasNext()){
			YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand)iter.next();
			// Under the 4.5 ATP calculation, demand with no ship node (unscheduled) is never
			// filtered out; otherwise every demand is checked against the distribution.
			if ( (!oInv.b45VersionATPCalc) || (!YFCUtils.isVoid(oDemand.getShipnode_Key())) ) { //either old atp calc or non-unscheduled demand
				if(nodeValidForDistrList(relevantSourcingStructs,oDemand.getShipnode_Key()))
					continue;
				iter.remove();
				oInv.colOutsideDistrDemand.add(oDemand);
			}
		}
		cat.debug("Filtering demands based on distribution, final size" + oInv.colDemand.size());
	}

	private boolean nodeValidForDistrList(List distrRuleList, String node){
		YFSSourcingStruct oSourcingStruct = null;
		for(int i=0; i< distrRuleList.size(); i++){
			oSourcingStruct = (YFSSourcingStruct) distrRuleList.get(i);
			if(oSourcingStruct.canSourceFromNode(node))
				return true;
		}
		
		return false;
	}


	@Override
	public void checkAvailability(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		cat.beginTimer("checkAvailability");
		if(cat.isVerboseEnabled()) {
			cat.verbose(": " + oInv);
		}

		try {
			setItemDetails(oEnv, oInv);

			// The demand end date is extended to the required ship date only when that date is
			// later and bIgnoreDemandEndDate is set.
			if (oInv.tRequiredShipDate != null && oInv.tRequiredShipDate.after(oInv.tDemandEndDate) && oInv.bIgnoreDemandEndDate)
				oInv.tDemandEndDate = oInv.tRequiredShipDate.getYDate();

			// The demand type defaults to OPEN_ORDER when none is given.
			if(YFCUtils.isVoid(oInv.sDemandType))
				oInv.sDemandType = "OPEN_ORDER";

			// Construct the demand structure from the input
			YFS_Inventory_Demand oNewDemand = constructDemandFromInput(oEnv, oInv, oInv.sDemandType);

			// Set inventory item details for demand
			setInvItemDtlsForDemand(oInv, oNewDemand);

			// Find availability for demand and change status
			checkAvailabilityForADemand(oEnv, oInv, oNewDemand);
                        
            oInv.dAvailableForDateQty =  oNewDemand.getAllocatedQty();
            cat.debug("*****************************PAD is.:");
            oInv.tProdAvailDate = oNewDemand.getProductAvailabilityDate();
            cat.debug(oInv.tProdAvailDate);
			// Required quantity counts as available when the allocated quantity is at least the
			// required quantity. Allocated 5 against required 5 gives true.
			if (YFCDoubleUtils.greaterThanEqualTo(oNewDemand.getAllocatedQty(),oInv
					.dRequiredQty))
				oInv.bRequiredQtyAvailable = true;
			else
				oInv.bRequiredQtyAvailable = false;
		}
		finally {
			cat.endTimer("checkAvailability");
		}
	}
	
     /**
	 * Checks availability for the input and builds the allocatable map from
	 * the supply found for the demand.
	 */
	

	@Override
	public void getSupplyDetails(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		cat.beginTimer("getSupplyDetails");
		if(cat.isVerboseEnabled()) {
			cat.verbose(": " + oInv);
		}
		
		// Reusing "checkAvailabilityForADemand" logic to get the supply details since this will be built around it anyway.
		
		try {
			// Unlike checkAvailability, this neither extends the demand end date to the required
			// ship date nor sets inventory item details on the demand.
			setItemDetails(oEnv, oInv);

			if(YFCUtils.isVoid(oInv.sDemandType))
				oInv.sDemandType = "OPEN_ORDER";

			// Construct the demand structure from the input
			YFS_Inventory_Demand oNewDemand = constructDemandFromInput(oEnv, oInv, oInv.sDemandType);

			// Find availability for demand and change status
			checkAvailabilityForADemand(oEnv, oInv, oNewDemand);
            
            oInv.dAvailableForDateQty =  oNewDemand.getAllocatedQty();
            
			if (YFCDoubleUtils.greaterThanEqualTo(oNewDemand.getAllocatedQty(),oInv.dRequiredQty))
				oInv.bRequiredQtyAvailable = true;
			else
				oInv.bRequiredQtyAvailable = false;

			// Build the allocatable map from the supply for this demand
			makeAllocatableMapFromSupply(oEnv, oInv, oNewDemand);
			
		}
		finally {
			cat.endTimer("getSupplyDetails");
		}
	}

	
	/**
	 * This reserves the inventory for an order creation
	 * 
	 * oInv Inventory structure with input items populated
	 * 
	 */
	public void reserveItemInventoryForOrderCreate(YFSContext oEnv,YFS_INVENTORY_MAIN_STRUCT oInv) {
		
		INVFactory.getInstance().getReservationManager(oEnv, oInv.getInvItemOrg()).reserveItemInventoryForOrderCreate(oEnv, oInv);
	}
	
	/**
	 * ignorePAD defaults to true.
	 */
	public YFS_INVENTORY_MAIN_STRUCT getInventoryReservation(YFSContext oEnv,YFS_INVENTORY_MAIN_STRUCT oInv){
		return this.getInventoryReservation(oEnv, oInv, true);
	}
	
    public YFS_INVENTORY_MAIN_STRUCT getInventoryReservation(YFSContext oEnv,YFS_INVENTORY_MAIN_STRUCT oInv, boolean ignorePAD){
       return INVFactory.getInstance().getReservationManager(oEnv, oInv.getInvItemOrg()).getInventoryReservation(oEnv, oInv, ignorePAD);
    }
    
	 /**
   * Returns false when the item has infinite supply (at the given Ship Node,
   * if one is passed) that is valid for the demand type; true otherwise.
   *
   */
	@Override
	public boolean inventoryIsTracked(YFSContext oEnv, String sItem, String sInvItemKey, String sOrganization, String sShipNode, String sDemandType, YFS_INVENTORY_MAIN_STRUCT oInv) {
		// Tracked by default; this becomes false only when an infinite supply row matches a
		// consideration for the demand type.
		boolean isInvTracked = true;
		YFS_Inventory_Supply oSupply;
        PLTQueryBuilder sWhere = new PLTQueryBuilder(true);

        sWhere.appendString("INVENTORY_ITEM_KEY", "=", sInvItemKey);
        // Without a ship node, infinite supply at any node counts.
        if(!YFCUtils.isVoid(sShipNode) ) {
            sWhere.appendAND().appendString("SHIPNODE_KEY", "=", sShipNode);
        }

        sWhere.append(" AND AVAILABILITY_TYPE = 'INFINITE'");

        List lstInvSupplyTmp = new ArrayList();
        PLTQueryBuilder sSupplyWhereClause = sWhere;
        // A copy of the same filter, grouped by the supply identity columns, is used for the
        // summarized additional supply read.
        PLTQueryBuilder sSupplyAddnlWhereClause = new PLTQueryBuilder(sWhere)
                .appendGroupBy("INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, TAG_NUMBER, OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");
         lstInvSupplyTmp = readSupplyListUnionSummarizedSupplyAddnl(oEnv, oInv ,sSupplyWhereClause, sSupplyAddnlWhereClause,
                null,
                null );



        if(lstInvSupplyTmp.size() > 0){
		   for(int i3=0; i3< lstInvSupplyTmp.size(); i3++){
			oSupply = (YFS_Inventory_Supply) lstInvSupplyTmp.get(i3);
			  if (validMatch(oEnv, oInv, oSupply, sDemandType)){
				isInvTracked = false;
				break;
			}
		  }
        }
		return isInvTracked;
	}

	private boolean validMatch(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
			YFS_Inventory_Supply oSupply, String sDemandType) {
		YFS_Inventory_Considerations oInvtConsdr;
		boolean bValidSupply = false;

		for (int i=0;i < oInv.colInventoryConsiderations.size();i++){
			oInvtConsdr = (YFS_Inventory_Considerations) oInv.colInventoryConsiderations.get(i);
			// A consideration must match both the supply type and the demand type; an empty
			// consideration list means no match.
			if( YFCUtils.equals(oInvtConsdr.getSupply_Type(), oSupply.getSupply_Type()) && YFCUtils.equals(oInvtConsdr.getDemand_Type(), sDemandType)){
				bValidSupply = true;
				break;
			}
		}
		return bValidSupply;
	}

    public void loadSupplyAndDemandAcrossMultipleItems(YFSContext oEnv, List listOfConsumingStructs, YFS_INVENTORY_MAIN_STRUCT oModelInv){
        // Consuming structs are loaded read-only and across multiple vendors, with the given model
        // structure.
        this.loadSupplyAndDemandAcrossMultipleItems(oEnv, listOfConsumingStructs, true, true, oModelInv);
    }
    public void loadSupplyAndDemandAcrossMultipleItems(YFSContext oEnv, List colInv, boolean bReadOnlyMode){
        // Defaults to a single vendor and no model structure.
        loadSupplyAndDemandAcrossMultipleItems(oEnv, colInv, bReadOnlyMode, false, null);
    }

    public void loadSupplyAndDemandAcrossMultipleItems(YFSContext oEnv, List colInv, boolean bReadOnlyMode, boolean bLoadAcrossMultipleVendors){
        loadSupplyAndDemandAcrossMultipleItems(oEnv, colInv, bReadOnlyMode, bLoadAcrossMultipleVendors, null);
    }

}
