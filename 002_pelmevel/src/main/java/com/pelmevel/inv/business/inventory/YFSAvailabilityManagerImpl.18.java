package com.pelmevel.inv.business.inventory;
import com.pelmevel.inv.business.YFS_INVENTORY_CALCULATOR;
import com.pelmevel.shared.dbclasses.YFS_Inventory_TagDBHome;
import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVRuleDefn;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFSInventoryMatchStruct;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.omp.OMPFactory;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class YFSAvailabilityManagerImpl implements YFSAvailabilityManager,
		YFSDatabaseTypes, YFSConsts, YFSAPILiterals, YFSErrors,
		YFSTransactionEvents, YFSRulesDefn, INVRuleDefn {
	private static YFCLogCategory cat = YFCLogCategory
			.instance(YFSAvailabilityManagerImpl.class);


	/**
	 * Builds a test demand for the period end and adds matching in-period supply, available qty
	 * and, if requested, projected on-hand qty to the ATP period.
	 */
	private void populateFromSupply(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, YFS_ATP oATP) {

		if (YFCUtils.isVoid(oInv.sDemandType))
			oInv.sDemandType = "OPEN_ORDER";
		//Construct Demand
		oInv.oNewDemand = constructDemandFromInput(oEnv, oInv, oInv.sDemandType);
		setInvItemDtlsForDemand(oInv, oInv.oNewDemand);
		oInv.oNewDemand.setDemand_Ship_Date(oATP.tEndDate);
		
		//Fill demand with available data
		fillDemandData(oEnv, oInv, oInv.oNewDemand);
		
		for (int iSupply = 0; iSupply < oInv.colSupply.size(); iSupply++) {
			YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply)oInv.colSupply.get(iSupply);
			
			// Stops at the first supply whose adjusted ETA is past the period end, so no later
			// entry is looked at. All in-period supplies are covered only if colSupply is ordered
			// by adjusted ETA.
			if(oSupply.getAdjustedETADate().after(oATP.tEndDate))
				break;
			//Process only supply with correct eta date
			if (validOwnerMatch(oEnv, oInv, oSupply, oInv.oNewDemand)
					&& oSupply.getAdjustedETADate().gte(oATP.tStartDate)
                    && oSupply.getAdjustedETADate().lte(oATP.tEndDate)){
					// Set only for supplies that passed the owner and date checks, and before
					// validAttributeMatch, which runs with this value.
					oInv.bMatchUnsegmentedSupply = oInv.bUseEnhancedSegmentBasedAllocation;
					if(validAttributeMatch(oEnv,oInv,oSupply, oInv.oNewDemand) 
							&& validShipByDateBasedOnMinShipByDate(oEnv, oSupply, oInv.oNewDemand)) {
                        oATP.addSupply(oEnv,oSupply,oInv.getInvItemOrg());
					}
            }

			// This match is not limited to the ATP window. Every supply reached before the break
			// counts toward available, including ones whose ETA is before tStartDate.
			if (validSupplyDemandMatch(oEnv, oInv, oSupply, oInv.oNewDemand)) {
					oATP.addAvailable(oEnv,oSupply,oInv.relationMappingListOfStructs.isEmpty());
			        if(YFCCommon.equals(oInv.sCalculateProjectedOnhandQty, "Y")){
			        	//Entire supply qty is required upto oATP.tEndDate
			        	oATP.addProjectedOnhandQty(oEnv, oSupply.getAvailableQtyBasedOnEndDate(oATP.tEndDate));
			        }
					
			}
		}
		
	}
	
	/**
	 * Adds shortage and demand for each demand shipping within the period, filtered by owner and
	 * ship node.
	 */
	private void populateFromDemand(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, YFS_ATP oATP, int iAtpIndex) {
		
		/**
		 *  Iterating demands in each ATP Structure
		 */
		for (YFS_Inventory_Demand oDemand : oInv.colDemand ) {
			
			// Only demands shipping within the ATP period are considered
			if (oDemand.getDemand_Ship_Date().before(oATP.tStartDate) || oDemand.getDemand_Ship_Date().after(oATP.tEndDate))
				continue;
			// The owner filter applies only when b45VersionATPCalc is on. Otherwise demands of
			// every owner count against this period.
			if(!YFCUtils.equals(oInv.sOrganizationCode, oDemand.getOwner_Key())
					&& oInv.b45VersionATPCalc)
				continue;
			if(!YFCUtils.isVoid(oInv.sShipNode) 
					&& !YFCUtils.equals(oDemand.getShipnode_Key(), oInv.sShipNode))
				continue;
            // The shortage is recorded before the demand itself is added to the period.
            oATP.addShortage(oEnv, oDemand,oInv.getInvItemOrg(),oInv.relationMappingListOfStructs.isEmpty());
			//Add Demand until this date
			oATP.addDemand(oEnv, oDemand, oInv.getInvItemOrg());
            if(YFCCommon.equals(oInv.sCalculateProjectedOnhandQty, "Y"))
    		{
            	processFutureSupplyQtyForDemand(oEnv,oDemand,oInv,iAtpIndex);
    		}

		}
		
	}
	
	/**
	 * This method iterates over the supplies matched to the demand that ship later than the
	 * end date of the current ATP Breakup object and adds the matched qty to the
	 * dFutureSupplyQty of the subsequent ATP Breakup objects ending before that ship date.
	 * @param oEnv
	 * @param oDemand
	 * @param oInv
	 * @param iAtpIndex
	 */
	private void processFutureSupplyQtyForDemand(YFSContext oEnv,YFS_Inventory_Demand oDemand,YFS_INVENTORY_MAIN_STRUCT oInv, int iAtpIndex)
	{
		for(Iterator itr = oDemand.getColMatchedSupply().iterator();itr.hasNext();)
		{
			YFSInventoryMatchStruct oMatch = (YFSInventoryMatchStruct)itr.next();
			YFS_ATP oATP = (YFS_ATP)oInv.colATP.get(iAtpIndex);

			if(oMatch.oMatchedSupply.getFirstShipDate().after(oATP.tEndDate))
			{
				// Starts at the current period, which always qualifies because the ship date is
				// already past its end. With periods ending on the 7th, 14th and 21st and a supply
				// shipping on the 16th, the matched qty is added to the first two periods only.
				for(int m=iAtpIndex; m < oInv.colATP.size(); m++)
				{
					YFS_ATP oATPTemp = (YFS_ATP)oInv.colATP.get(m);
					if(oATPTemp.tEndDate.before(oMatch.oMatchedSupply.getFirstShipDate()))
						//adding supply qty of demand in future
						oATPTemp.dFutureSupplyQty += oMatch.dQuantity;
				}
			}
		}
	}
	
	public void reserveItemInventory(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, Map rsrvPublishData) {
		// Inventory node control passed in the input is not considered by default.
		reserveItemInventory(oEnv, oInv, rsrvPublishData, false);
	}

		public void reserveItemInventory(YFSContext oEnv,
				YFS_INVENTORY_MAIN_STRUCT oInv, Map rsrvPublishData,
				boolean bConsiderInvNodeCtrlPassedInInxml) {

			INVFactory.getInstance().getReservationManager(oEnv, oInv.getInvItemOrg()).reserveItemInventory(
	                 oEnv, oInv, rsrvPublishData, bConsiderInvNodeCtrlPassedInInxml);
		}

		public void cancelReservation(YFSContext oEnv,YFS_INVENTORY_MAIN_STRUCT oInv) {

			INVFactory.getInstance().getReservationManager(oEnv, oInv.getInvItemOrg()).cancelReservation(
	                 oEnv, oInv);
		}
		
	/**
	 * Triggers a requests to run IBA.
	 */
	@Override
	public void triggerIBARunRequiredIfNeeded(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, String sNode) {
		if (oInv.bUseIBARule
				&& isIBAAllowed(oEnv, oInv.oItem, sNode))
			OMPFactory.getInstance().getIBATriggerManager().triggerIBARunRequired(oEnv,
					oInv.oInventoryItem.getOrganization_Code(),
					oInv.oInventoryItem.getItem_Id(),
					oInv.oInventoryItem.getUom(),
					oInv.oInventoryItem.getProduct_Class(),
					sNode);
	}

	protected boolean isIBAAllowed(YFSContext oEnv, YFS_Item oItem,
			String sNodeKey) {
		// A null item skips the item check and goes straight to the node check. A void node key
		// always disallows IBA.
		if (oItem != null && !YFCCommon.equals(oItem.getIs_IBA_Allowed(), "Y")) {
			cat.debug("Item is not allowed for IBA. ItemID:"
					+ oItem.getItem_Id() + " UOM:" + oItem.getUom());
			return false;
		}
		else if(YFCUtils.isVoid(sNodeKey))
			return false;
		else {
			YFS_Ship_Node oNode = YCPFactory.getInstance().getShipNode(oEnv,sNodeKey);
			if (!YFCCommon.equals(oNode.getIs_IBA_Allowed(), "Y")) {
				cat.debug("Node " + sNodeKey
						+ " is not allowed for IBA.");
				return false;
			}
		}
		return true;
	}
	@Override
	public YFS_Inventory_Demand constructDemandFromInput(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, String sDemandType) {
		// Capacity is considered by default.
		return constructDemandFromInput(oEnv, oInv, sDemandType, true);
	}

	private YFS_Inventory_Demand constructDemandFromInput(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, String sDemandType,
			boolean bConsiderCapacity) {
		YFS_Inventory_Demand oNewDemand = YFS_Inventory_Demand.newInstance(oEnv);
		oNewDemand.setDemand_Type(sDemandType);
		oNewDemand.setDistributionRuleId(oInv.sDistributionRuleId);
		
		if(oInv.colShipNodeKeys!=null)
			oNewDemand.addShipNodeKeys(oInv.colShipNodeKeys);
		
		if(oInv.colTagFilterCriteria != null)
			oNewDemand.addTagFilterCriteria(oInv.colTagFilterCriteria);
		cat.debug("oNewDemand.addTagFilterCriteria = "+oInv.colTagFilterCriteria);
		cat.debug(" oInv.tRequiredShipDate = "+oInv.tRequiredShipDate);
		// With no required ship date, the demand ships on the current database date. With no
		// cancel date, it never cancels.
		if (oInv.tRequiredShipDate == null)
			oNewDemand.setDemand_Ship_Date(oEnv.getDBDate().getYDate());
		else
			oNewDemand.setDemand_Ship_Date(oInv.tRequiredShipDate);

		if (oInv.tRequiredCancelDate == null)
			oNewDemand.setDemand_Cancel_Date(
				YDate.getHighDate());
		else
			oNewDemand.setDemand_Cancel_Date(oInv.tRequiredCancelDate);

		oNewDemand.setMin_Ship_By_Date(oInv.tMinShipByDate);
		oNewDemand.setOwner_Key(oInv.sOrganizationCode);

		oNewDemand.setShipnode_Key(oInv.sShipNode);
		if(!YFCCommon.isVoid(oInv.mSegmentMap)){
			oNewDemand.addSegmentToMap(oInv.mSegmentMap);
		}
		oNewDemand.setSegment(oInv.sSegment);
		oNewDemand.setSegment_Type(oInv.sSegmentType);

		oNewDemand.setConsiderAllSegments(oInv.bConsiderAllSegments);

		oNewDemand.setQuantity(oInv.dRequiredQty);
		
		oNewDemand.setInventory_Item_Key(oInv.sInventoryItemKey);

		oNewDemand.setInventory_Tag_Key(oInv.sInventoryTagKey);
		
		// Marked as a test run, so this demand only measures availability.
		oNewDemand.setTestRun(true);

		// Side effect: fills oInv.tToday when the caller left it unset.
		if (oInv.tToday == null)
			oInv.tToday = oEnv.getDBDate().getYDate();

		//Set the demand statuses
		List colDemandType = getDemandTypeList(oEnv, oInv);
		oNewDemand.setDemandTypeDefn(colDemandType);

		// If the demand has ship node and we are at least promized
		// then there should be capacity setup
		if ((!YFCCommon.isVoid(oNewDemand.getShipnode_Key()))
				&& (oNewDemand.PromisedDemand(oEnv) || oNewDemand
						.Allocated(oEnv)) && bConsiderCapacity) {
			// Capacity consumption is requested only when the demand has a ship node, is promised
			// or allocated, and capacity is being considered.
			oNewDemand.setInvResPoolConsmptnRequired(true);
		}

		if (cat.isDebugEnabled())
			cat.debug("New Demand: " + oNewDemand.toString());
		return oNewDemand;
	}

	/**
	 * Hook for subclasses. It does nothing here.
	 */
	protected void setInvItemDtlsForDemand(YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oNewDemand) {
		// do nothing by default
	}
	
	@Override
	public YFS_Inventory_Item getInventoryItem(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv) {
		// Lets check to see if we are working on an organization or item
		// which should not be maintained internally
		setXrefAttributes(oEnv, oInv);
		return readInventoryItem(oEnv, oInv.oInventoryOrgItemXref.sOrganizationCode,
				oInv.oInventoryOrgItemXref.sItemId,
				oInv.oInventoryOrgItemXref.sUOM,
				oInv.oInventoryOrgItemXref.sProductClass);
	}
	
	public void setXrefAttributes(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		// With no item organization given, the item is looked up under the requesting
		// organization.
		if(YFCUtils.isVoid(oInv.sItemOrganizationCode))
			oInv.sItemOrganizationCode = oInv.sOrganizationCode;
		oInv.oOrganization = getOrganization(oEnv, oInv, oInv.sOrganizationCode);
		// Depends on oOrganization already being read above.
		oInv.oInventoryOrganization = getOrganization(oEnv, oInv, oInv.oOrganization.getInventory_Organization_Code());
		oInv.oInventoryOrgItemXref =YFSItemXrefManager.getItemXref(oEnv, oInv.sItemOrganizationCode, 
				oInv.sItemId, oInv.sUOM, oInv.sProductClass,
				oInv.oOrganization.getInventory_Organization_Code(),
				oInv.oInventoryOrganization);
	}
	
	@Override
	public boolean isAvailabilityExternallyMaintained(YFSContext oEnv,
			String EnterpriseCode) {
		YFS_Organization oOrg = YCPFactory.getInstance().getOrganization(oEnv,EnterpriseCode);
		// The enterprise-level rule is checked first. The organization's own flag can still make
		// availability external when that rule is not "Y".
		if (YFCCommon.equals(YFSRuleManager.isAvailabilityMaintainedExternally(oEnv,
				oOrg.getPrimary_Enterprise_Key()), "Y"))
			return true;

		String sExternalAvailabilityRule = oOrg.getIs_Supply_Demand_Kept_Externally();
		if (YFCUtils.equals(sExternalAvailabilityRule, "Y"))
			return true;
		return false;
	}
	//Reads from cache
	@Override
	public YFS_Inventory_Item readInventoryItem(YFSContext oEnv,
			String sOrganizationCode, String sItemId, String sUOM,
			String sProductClass) {
		YFS_Inventory_Item oInvItem = null;

		// Returns null when availability is kept externally, so callers get no inventory item.
		if(isAvailabilityExternallyMaintained(oEnv, sOrganizationCode))
			return oInvItem;

		oInvItem = INVFactory.getCache(oEnv).getInventoryItem(oEnv, sItemId, sUOM, sProductClass, sOrganizationCode);
		return oInvItem;
	}

	/**
	 * This method reads from cache the inventory item which satisfies the
	 * primary key of Inentory_Item_DB Table.
	 * 
	 * @param oEnv
	 * @param sInventoryItemKey
	 * @return
	 */
	@Override
	public YFS_Inventory_Item getInventoryItem(YFSContext oEnv,	String sInventoryItemKey) {
		YFS_Inventory_Item oInvItem = null;
		oInvItem = INVFactory.getCache(oEnv).getInventoryItem(oEnv, sInventoryItemKey);
		return oInvItem;
	}

	@Override
	public YFS_Inventory_Tag getInventoryTag(YFSContext oEnv, String sInventoryTagKey) {
		YFS_Inventory_Tag oInvTag = null;
		oInvTag = YFS_Inventory_TagDBHome.getInstance().selectWithPK(oEnv, sInventoryTagKey);
		return oInvTag;
	}

	protected void getRequiredQtyList(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		cat.beginTimer("getRequiredQtyList");
		try {
			double dTotalRemaining = oInv.dRequiredQty;
			oInv.colInventoryCalc = new ArrayList();
			if(YFCUtils.isVoid(oInv.sDemandType))
				oInv.sDemandType = "OPEN_ORDER";
			// Each period asks only for what is still unallocated. If 10 is required and the first
			// period allocates 4, the next period's demand is for 6. Periods that allocate nothing
			// add no calculator entry, and the loop ends once nothing remains.
			for (int i = 0; i < oInv.colATP.size() && YFCDoubleUtils.greaterThan(dTotalRemaining,0.0); i++) {
				YFS_ATP oATP = (YFS_ATP)oInv.colATP.get(i);
				oInv.oNewDemand = constructDemandFromInput(oEnv, oInv, oInv.sDemandType);
				setInvItemDtlsForDemand(oInv, oInv.oNewDemand);
				// The test demand is dated at the period start, so each period is asked what can
				// be allocated from that date on.
				oInv.oNewDemand.setDemand_Ship_Date(oATP.tStartDate);
				oInv.oNewDemand.setQuantity(dTotalRemaining);

				fillDemandData(oEnv, oInv, oInv.oNewDemand);
				processSpecificDemand(oEnv, oInv, oInv.oNewDemand,1);
				if(YFCDoubleUtils.greaterThan(oInv.oNewDemand.getAllocatedQty(),0.0))
				{
				   YFS_INVENTORY_CALCULATOR tempCalc = new YFS_INVENTORY_CALCULATOR();
				   tempCalc.dQty = oInv.oNewDemand.getAllocatedQty();
				   tempCalc.sDate = oATP.sStartDate;
				   oInv.colInventoryCalc.add(tempCalc);
				   dTotalRemaining = dTotalRemaining -oInv.oNewDemand.getAllocatedQty();
				}
			}
		} finally {
			cat.endTimer("getRequiredQtyList");
		}
	}
	
	
	private void getQueryForAllSellers(YFSContext oEnv,PLTQueryBuilder bldr, String sSeller){
		YFS_Organization oOrganization = YCPFactory.getInstance().getOrganization(oEnv,sSeller);
		if(oOrganization != null){
		List colOrganization = new ArrayList();
		if(!YFCCommon.isVoid(oOrganization.getInventory_Organization_Code())){
		PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_OrganizationDBHome.getInstance());
		if (YFCCommon.isVoid(oOrganization.getInventory_Organization_Code()))
			qBldr.append(" INVENTORY_ORGANIZATION_CODE = ' ' ");
		else
			qBldr.appendString("INVENTORY_ORGANIZATION_CODE", "=", oOrganization.getInventory_Organization_Code());
		qBldr.appendAND().append(" IS_SELLER = 'Y'");
		colOrganization = YFS_OrganizationDBHome.getInstance().listWithWhere(oEnv,qBldr, Integer.MAX_VALUE);
		// The seller itself is added even when it is not flagged as a seller, so its own supply is
		// always included.
		if(!colOrganization.contains(oOrganization))
			colOrganization.add(oOrganization);
		if(colOrganization.size()>0){
			bldr.appendAND();
		createOrganizationListInClause(colOrganization, "OWNER_KEY", bldr);
		}else
		bldr.appendAND().appendString("OWNER_KEY", "=", sSeller);
		}else bldr.appendAND().appendString("OWNER_KEY", "=", sSeller);
		}else bldr.appendAND().appendString("OWNER_KEY", "=", sSeller);
	}
	
	/**
	 * Builds an IN clause of organization codes. An empty list appends nothing.
	 */
	private void createOrganizationListInClause(List aSet, String colName, PLTQueryBuilder bldr) {

        String key = null;
        if (aSet.size() > 0){
              List lOrgCode = new ArrayList();
              int numElementsInInClause = 0;
              for (Iterator iter = aSet.iterator(); iter.hasNext();) 
    	      {
                  key = ((YFS_Organization) iter.next()).getOrganization_Code();
                  lOrgCode.add(key);
    	      }
              bldr.appendStringForIN(colName, (String[]) lOrgCode.toArray(new String[lOrgCode.size()]));
        }
	}
	
	private void checkKitAvailabilityForADemand(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oParentInv,
			YFS_Inventory_Demand oParentDemand) {
		cat.beginTimer("checkKitAvailabilityForADemand");
		if (cat.isVerboseEnabled())
			cat.verbose(": " + oParentInv);
		try {

			//copies the parent component demands to child components
			//We will also copy over the ship node keys that are specified
			for (int i = 0; i < oParentInv.colChildInv.size(); i++) {
				YFS_INVENTORY_MAIN_STRUCT oChildInv = (YFS_INVENTORY_MAIN_STRUCT) oParentInv.colChildInv
						.get(i);
					oChildInv.oNewDemand =
						constructDemandFromInput(
							oEnv,
							oChildInv,
							oParentDemand.getDemand_Type());
					oChildInv.oNewDemand.setDistributionRuleId(
						oParentDemand.getDistributionRuleId());
					oChildInv.oNewDemand.addShipNodeKeys(oParentDemand.getShipNodeKeys());
					oChildInv.oNewDemand.addTagFilterCriteria(oParentDemand.getTagFilterCriteria());
					//If the child demand ship date is beyond the demand end date
					//set the child inv is beyond tATPEndDate
					if(oChildInv.oNewDemand.getDemand_Ship_Date().after(oChildInv.tDemandEndDate)) {
						oChildInv.bInfiniteAvailable = true;
						oChildInv.bBeyondATPHorizon = true;
                        oChildInv.colSupply = new ArrayList();
					}

				processExistingDemands(oEnv, oChildInv, true);
			
                    // Demands from other organizations are added only when the parent appears in
                    // its own consumable inventory list.
                    if (oParentInv.consumableInventoryStructList.size() > 0 &&
                         oParentInv.consumableInventoryStructList.contains(oParentInv))
                    {
                          getInstance().addDemandsFromOtherOrganizations(oChildInv);
                    }
			}

			String sShipNode = "";
			sShipNode = getNextShipNode(oEnv, oParentInv, sShipNode);
			// Walks the ship nodes one by one. The walk ends when the parent has no remaining qty
			// or when getNextShipNode returns a void node.
			while (YFCDoubleUtils.greaterThan(oParentDemand.getRemainingQty(),0.0	) )	{
				if(YFCUtils.isVoid(sShipNode))
					break;

				// findParentQtyForAShipNode is called twice per node. The first call sizes the qty
				// at that node. The children's test runs are then reset for that node, and only
				// the second call's result, made with the found qty, is added to the parent's
				// allocated qty.
				double dFoundQty = findParentQtyForAShipNode(oEnv, oParentInv, oParentDemand, sShipNode, oParentDemand.getRemainingQty());
				for (int i = 0; i < oParentInv.colChildInv.size(); i++) {
					YFS_INVENTORY_MAIN_STRUCT oChildInv = (YFS_INVENTORY_MAIN_STRUCT) oParentInv.colChildInv
							.get(i);

					resetTestRun(oEnv, oChildInv, sShipNode);
				}
				oParentDemand.setAllocatedQty(oParentDemand.getAllocatedQty() + findParentQtyForAShipNode(
						oEnv, oParentInv, oParentDemand, sShipNode, dFoundQty));
				sShipNode = getNextShipNode(oEnv, oParentInv, sShipNode);

			}
		} finally {
			cat.endTimer("checkKitAvailabilityForADemand");
		}
	}
}
