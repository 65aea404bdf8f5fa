/*
 * Creates, changes or deletes a resource pool from a ResourcePool XML document. Both public entry
 * points check the root element and turn the ResourceCalendar and RegionSchema child elements into
 * key attributes on the root. They then pass a pool entity to processResourcePool; change first
 * loads the stored pool and can wipe its regions, items or date ranges when that list element has
 * Reset set. processResourcePool fills defaults into the input XML, applies it to the entity with
 * readXML, validates the entity, may raise a capacity-adjustment event, saves it recursively and
 * builds the output from the API template. The order matters: defaults must be in the XML before
 * readXML, and every validation runs after readXML but before updateRecursive, throwing
 * YFCException on the first failure.
 */
package com.pelmevel.inv.business.resourcepool;

import com.pelmevel.shared.dbclasses.YFS_CalendarDBHome;
import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbclasses.YFS_Region_SchemaDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_PoolDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Dow_CapctyDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_RegionDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Std_Capacity_PeriodDBHome;
import com.pelmevel.shared.dbi.YFS_Calendar;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Region;
import com.pelmevel.shared.dbi.YFS_Region_Schema;
import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Dow_Capcty;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Item;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Region;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Secondary_Uom;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Service_Skill;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Std_Capacity_Period;
import com.pelmevel.shared.dbi.YFS_Service_Skill;
import com.pelmevel.shared.inv.INVConstants;
import com.pelmevel.shared.inv.INVErrorCodes;
import com.pelmevel.shared.inv.INVLiterals;
import com.pelmevel.shared.ycm.YCMErrorCodes;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycm.YCMItemFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ycp.util.YCPUtils;
import com.pelmevel.util.YFCUOMUtils;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.ycp.uom.UOMHelper;
import com.pelmevel.yfc.core.YFCIterable;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.yfs.core.YFSEventManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class INVManageResourcePool implements INVErrorCodes, INVLiterals, INVConstants, YCMErrorCodes {
	/**
	 * Shared logger, used both for debug and verbose messages and for the begin and end timers
	 * around the longer steps.
	 */
	private static YFCLogCategory cat = YFCLogCategory.instance(INVManageResourcePool.class);
	/**
	 * Static helper shared by all calls; it maps a UOM to its UOM type in
	 * validateAdditionalCapacityLimits.
	 */
	private static UOMHelper oUomHelper = new UOMHelper();

	/**
	 * UOMs accepted for slot capacity of inventory-purpose pools in validateDOWCapacityUOM; the
	 * set is filled once by the static block below and is only read after that.
	 */
	private static Set<String> setValidInventoryUOMs = new HashSet<String>();
	
	static {
		setValidInventoryUOMs.add("RELEASE");
		setValidInventoryUOMs.add("UNIT");
	}

    public INVManageResourcePool() {
    	cat.debug("YFSCreateResourcePool()");
    }

    public YFCDocument create(YFSContext oEnv, YFCDocument inDoc)
        throws YFCException
    {
        // Used both as the name for the output template lookup and as the message argument of the
        // not-found error.
        String apiName = "createResourcePool";
        YFCElement rootNode = inDoc.getDocumentElement();
        // Rejects a root element other than ResourcePool. Also rejects ItemGroupCode PS combined
        // with a ProviderOrganizationCode; that second check runs only on create.
        validateInputXML(oEnv, rootNode);
        // The calendar and region schema steps change rootNode itself (they remove child elements
        // and add key attributes), so they must run before processResourcePool reads the element.
        validateCalendar(oEnv, rootNode);
		validateRegionSchema(oEnv, rootNode);
        // A fresh entity; readXML inside processResourcePool fills it from the input.
        YFS_Res_Pool oResPool = YFS_Res_Pool.newInstance(oEnv);
        return (processResourcePool(oEnv, oResPool, apiName, rootNode));
    }

    public YFCDocument change(YFSContext oEnv, YFCDocument inDoc)
        throws YFCException
    {
        String apiName = "changeResourcePool";
        YFCElement rootNode = inDoc.getDocumentElement();
        // Only the root name is checked here, so the PS/provider-organization rule of
        // validateInputXML does not apply to changes.
        validateRootNodeOfInputXML(oEnv, rootNode);
        validateCalendar(oEnv, rootNode);
		validateRegionSchema(oEnv, rootNode);

        // The stored pool is looked up from the key on the root element; the entity returned is
        // what the input is later applied to.
        YFS_Res_Pool oResPool = (YFS_Res_Pool)YFS_Res_PoolDBHome.getInstance().selectWithKey(oEnv, rootNode);

        if (oResPool == null) {
            throw new YFCException("INV10014",apiName);
        }
		
		// The Reset deletions run before processResourcePool, so the stored child rows are removed
		// first and the lists in the input then act as the full new content rather than being
		// merged.
		if (regionsServicedResetAll(rootNode)) {
			deleteRegionServiced(oEnv, oResPool);
		}
		if (servicedItemsResetAll(rootNode)) {
			deleteServicedItems(oEnv, oResPool);
		}
		if (effectiveDateRangesResetAll(rootNode)) {
			deleteEffectiveDateRanges(oEnv, oResPool);
		}
        return (processResourcePool(oEnv, oResPool, apiName, rootNode));
    }

	/**
	 * Removes every standard capacity period of the pool. Integer.MAX_VALUE as the row limit means
	 * no period is left out by a cap. For each period, its day-of-week capacity rows are deleted
	 * before the period row, so no slot row is left pointing at a removed period.
	 */
	private void deleteEffectiveDateRanges(YFSContext oEnv, YFS_Res_Pool oResPool) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Res_Pool_Std_Capacity_PeriodDBHome.getInstance());
		qBldr.appendString("RESOURCE_POOL_KEY", "=", oResPool.getResource_Pool_Key());
		List lResPoolStdCap = (List)YFS_Res_Pool_Std_Capacity_PeriodDBHome.getInstance().listWithWhere(oEnv, qBldr, Integer.MAX_VALUE);
		cat.debug("deleteEffectiveDateRanges:whereClause:" + qBldr.getReadableWhereClause() );
		cat.debug("lResPoolItem.size:" + lResPoolStdCap.size());
		
		for (Iterator i = lResPoolStdCap.iterator(); i.hasNext(); ) { 
			YFS_Res_Pool_Std_Capacity_Period oResPoolStdCap = (YFS_Res_Pool_Std_Capacity_Period)i.next();
			deleteResPoolDowCapacity(oEnv,oResPoolStdCap);
			oResPoolStdCap.delete();
		}
	}

	/**
	 * Lists and deletes all day-of-week capacity rows whose period key matches the given period;
	 * an empty list deletes nothing.
	 */
	private void deleteResPoolDowCapacity(YFSContext oEnv, YFS_Res_Pool_Std_Capacity_Period oResPoolStdCap) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Res_Pool_Dow_CapctyDBHome.getInstance());
		qBldr.appendString("RES_POOL_STD_CAPCTY_PERD_KEY", "=", oResPoolStdCap.getRes_Pool_Std_Capacity_Period_Key());
		cat.debug("deleteResPoolDowCapacity:whereClause:" + qBldr.getReadableWhereClause() );
		List lResPoolDowCap = (List)YFS_Res_Pool_Dow_CapctyDBHome.getInstance().listWithWhere(oEnv, qBldr, Integer.MAX_VALUE);
		cat.debug("lResPoolDowCap.size:" + lResPoolDowCap.size());
		for (Iterator i = lResPoolDowCap.iterator(); i.hasNext(); ) {
			YFS_Res_Pool_Dow_Capcty oResPoolDowCap = (YFS_Res_Pool_Dow_Capcty)i.next();
			oResPoolDowCap.delete();
		}
	}


	/**
	 * Deletes every serviced-item row of the pool, found by RESOURCE_POOL_KEY with no row limit.
	 */
	private void deleteServicedItems(YFSContext oEnv, YFS_Res_Pool oResPool) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Res_Pool_ItemDBHome.getInstance() );
		qBldr.appendString("RESOURCE_POOL_KEY", "=", oResPool.getResource_Pool_Key());
		
		List lResPoolItem = (List)YFS_Res_Pool_ItemDBHome.getInstance().listWithWhere(oEnv, qBldr, Integer.MAX_VALUE);
		cat.debug("lResPoolItem.size:" + lResPoolItem.size());
		
		for (Iterator i = lResPoolItem.iterator(); i.hasNext(); ) { 
			YFS_Res_Pool_Item oResPoolItem = (YFS_Res_Pool_Item)i.next();
			cat.debug("deleteServicedItems:whereClause:" + qBldr.getReadableWhereClause() );
			oResPoolItem.delete();
		}
	}

	/**
	 * Deletes every region-serviced row of the pool, found by RESOURCE_POOL_KEY with no row limit.
	 */
	private void deleteRegionServiced(YFSContext oEnv, YFS_Res_Pool oResPool) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Res_Pool_RegionDBHome.getInstance() );
		qBldr.appendString("RESOURCE_POOL_KEY", "=", oResPool.getResource_Pool_Key());
		
		List lResPoolRegion = (List)YFS_Res_Pool_RegionDBHome.getInstance().listWithWhere(oEnv, qBldr, Integer.MAX_VALUE);
		for (Iterator i = lResPoolRegion.iterator(); i.hasNext(); ) { 
			YFS_Res_Pool_Region oResPoolRegion = (YFS_Res_Pool_Region)i.next();
			cat.debug("deleteRegionServiced:whereClause:" + qBldr.getReadableWhereClause() );
			oResPoolRegion.delete();
		}
	}

    /**
     * Returns the output document, or null when the pool ends up marked for delete. The first
     * DBAction check uses the entity state from before the input is read, while the second uses
     * the state after readXML. An input that asks for a delete still gets its UOM and time
     * defaults filled, then stops at the second check.
     */
    public YFCDocument processResourcePool(YFSContext oEnv, YFS_Res_Pool oResPool,
								String apiName, YFCElement rootNode) 
    {
		cat.beginTimer("processResourcePool");
		try {
	        if (!YFCCommon.equals(oResPool.getDBAction(), "Delete"))
	        {
				//populate DOW capacity uom using the inputs UOM.
				populateDOWCapacityUnitOfMeasure(oEnv, oResPool, rootNode);
				populateDOWCapacityStartAndEndTimes(oEnv, oResPool, rootNode);
	        }
	
			// The flag is set before readXML and cleared only after the output is built, so it
			// stays in effect across validation and the recursive save.
			oResPool.transactInWorkDay(rootNode.getBooleanAttribute("TransactInWorkDay"));
			
			//Copy of the pool before the input is applied, used to validate additional capacity limits.
			YFS_Res_Pool oResPoolBeforeReadXML = oResPool.readXML(rootNode);
       
        	if (YFCCommon.equals(oResPool.getDBAction(), "Delete")) {
				// A delete removes the pool with its children and skips validation, the event and
				// output building.
				oResPool.deleteRecursive();
	            return null;
        	}
       
	        // The entity checks run first. The additional-limit check then needs both the pre-read
	        // copy and the raw root element. The slot UOM check runs last, against the merged slot
	        // rows.
	        validateResourcePool(oEnv, oResPool );
	        validateAdditionalCapacityLimits(oEnv, oResPool, oResPoolBeforeReadXML, rootNode);
			validateDOWCapacityUOM(oEnv, oResPool);

			YFSEventManager oEventManager = new YFSEventManager();
			// The capacity scan runs only when the CAPACITY_CHANGE transaction has the
			// ON_CAPACITY_ADJUSTMENT event configured as required.
			if (oEventManager.isRaiseEventReqd(oEnv, "CAPACITY_CHANGE", "ON_CAPACITY_ADJUSTMENT")) {
				boolean capacityChanged = false;
				if (oResPool.getEffectiveDateRangeList() != null) {
					Iterator i = oResPool.getEffectiveDateRangeList().iterator();
					while (i.hasNext()) {
						YFS_Res_Pool_Std_Capacity_Period oPeriod = (YFS_Res_Pool_Std_Capacity_Period)i.next();
						if (oPeriod.getCapacityPerSlotList() != null) {
							Iterator i2 = oPeriod.getCapacityPerSlotList().iterator();
							while (i2.hasNext()) {
								YFS_Res_Pool_Dow_Capcty oDowCapcty = (YFS_Res_Pool_Dow_Capcty)i2.next();
								// Fourteen attributes are compared: regular and supplemental
								// capacity for each of the seven days. The first slot with any
								// changed value raises the event once and breaks out of both
								// loops. For example, if only the Monday supplemental capacity of
								// one slot changes, exactly one event is raised.
								if (oDowCapcty.hasAttributeChanged("", "SundayCapacity") ||
									oDowCapcty.hasAttributeChanged("", "SaturdayCapacity") ||
									oDowCapcty.hasAttributeChanged("", "MondayCapacity") ||
									oDowCapcty.hasAttributeChanged("", "TuesdayCapacity") ||
									oDowCapcty.hasAttributeChanged("", "WednesdayCapacity") ||
									oDowCapcty.hasAttributeChanged("", "ThursdayCapacity") ||
									oDowCapcty.hasAttributeChanged("", "FridayCapacity") ||
									oDowCapcty.hasAttributeChanged("", "SundaySupplementalCapacity") ||
									oDowCapcty.hasAttributeChanged("", "SaturdaySupplementalCapacity") ||
									oDowCapcty.hasAttributeChanged("", "MondaySupplementalCapacity") ||
									oDowCapcty.hasAttributeChanged("", "TuesdaySupplementalCapacity") ||
									oDowCapcty.hasAttributeChanged("", "WednesdaySupplementalCapacity") ||
									oDowCapcty.hasAttributeChanged("", "ThursdaySupplementalCapacity") ||
									oDowCapcty.hasAttributeChanged("", "FridaySupplementalCapacity")) {
										// The key buffer drawn from the pool is used both to pick
										// the event template and to raise the event.
										YFCDataBuf oKeyDataBuf = INVResourceUtils.getResPoolKeyDataBuf(oEnv,oResPool);
										raiseOnCapacityAdjustment(oEnv, oKeyDataBuf, rootNode, oResPool);
										capacityChanged=true;
										break;
								}
							}
							// Stops the outer period loop once the inner loop has raised the
							// event, so there is at most one event per call.
							if (capacityChanged)
								break; 
						}
					}
				}
				
			}
	
	        cat.verbose("#####Recursively updating YFS_RES_POOL");
	        // The save comes after validation and after any event raise, so a validation failure
	        // leaves the database untouched by this call.
	        oResPool.updateRecursive();
	        YFCDocument outDoc = YFCDocument.createDocument();
        	YFCElement oTemplate = null;
        	
			// Throws YFS10379 when no template is configured for the API name.
			oTemplate = getAPITemplate(oEnv, apiName);

			YFCElement oRPElement = (YFCElement)oResPool.getXML(outDoc, oTemplate);
			outDoc.appendChild(oRPElement);
			// The attribute is written only as Y; when the flag is off, the output has no
			// TransactInWorkDay attribute from this step.
			if (oResPool.transactInWorkDay()) {
				 oRPElement.setAttribute("TransactInWorkDay", "Y");
			}
			// Resets the flag so the entity does not keep it after this call.
			oResPool.transactInWorkDay(false);
			
			return (outDoc);
		}
		finally {
			cat.endTimer("processResourcePool");
		}
    }

    /**
     * Works on the input XML before readXML, and only for inventory-purpose pools. For each
     * CapacityPerSlot under EffectiveDateRanges, a blank StartTime or EndTime is set to the
     * inventory node capacity constants, while times that are present are kept. Ranges without
     * CapacitiesPerSlot are skipped, and an input without EffectiveDateRanges is left as it is.
     */
    private void populateDOWCapacityStartAndEndTimes(YFSContext oEnv, YFS_Res_Pool oResPool, YFCElement rootNode) {
		cat.beginTimer("populateDOWCapacityStartAndEndTimes");
		try {
			//Default start and end times are only set for inventory resource pools.
			if (!oResPool.isPurposeForInventory()) {
				return;
			}
			YFCElement eEffectiveDateRangesElem = rootNode.getChildElement("EffectiveDateRanges");
			if (eEffectiveDateRangesElem != null) {
				YFCIterable children = eEffectiveDateRangesElem.getChildren();
				while (children.hasNext()) {
					YFCElement eEffectiveDateRangeElem = (YFCElement)children.next();
					YFCElement eCapacitiesPerSlotElem = eEffectiveDateRangeElem.getChildElement("CapacitiesPerSlot");
					if (eCapacitiesPerSlotElem == null) {
						continue;
					}
					YFCIterable children1 = eCapacitiesPerSlotElem.getChildren();
					while (children1.hasNext()) {
						YFCElement eCapacityPerSlotElem = (YFCElement)children1.next();
						if (YFCCommon.isVoid(eCapacityPerSlotElem.getAttribute("StartTime"))) 
							eCapacityPerSlotElem.setAttribute("StartTime", INV_INVENTORY_NODE_CAPACITY_START_TIME);
						if (YFCCommon.isVoid(eCapacityPerSlotElem.getAttribute("EndTime"))) 
							eCapacityPerSlotElem.setAttribute("EndTime", INV_INVENTORY_NODE_CAPACITY_END_TIME);
					}
				}
				return;
			}
		}
		finally {
			cat.endTimer("populateDOWCapacityStartAndEndTimes");
		}
	}

	/**
	 * Walks only the period and slot lists that are loaded on the entity, so unloaded lists are
	 * not checked. For inventory pools a slot UOM must be RELEASE or UNIT; for other pools it need
	 * only be a valid UOM. Either failure throws YFS10397. For example, an inventory slot in a
	 * valid UOM such as HOUR still fails. Every slot UOM must also pass isLimitedByDimension, or
	 * INV80_013 is thrown with the slot's times and UOM.
	 */
	private void validateDOWCapacityUOM(YFSContext oEnv, YFS_Res_Pool oResPool) {
		YFCUOMUtils oUOMUtils = new YFCUOMUtils();
		if (oResPool.isEffectiveDateRangeListLoaded() && oResPool.getEffectiveDateRangeList()!= null) {
			for (Iterator i = oResPool.getEffectiveDateRangeList().iterator(); i.hasNext(); ) {
				YFS_Res_Pool_Std_Capacity_Period oPeriod = (YFS_Res_Pool_Std_Capacity_Period)i.next();
				if (oPeriod.isCapacityPerSlotListLoaded() && oPeriod.getCapacityPerSlotList() != null) {
					for (Iterator i2 = oPeriod.getCapacityPerSlotList().iterator(); i2.hasNext();) {
						YFS_Res_Pool_Dow_Capcty oDowCapcty = (YFS_Res_Pool_Dow_Capcty)i2.next();

						if (oResPool.isPurposeForInventory()) {
							if (!setValidInventoryUOMs.contains(oDowCapcty.getUom())) {
								throw createNewExceptionForResourcePool("YFS10397", oResPool, oDowCapcty);
							}
						}
						else {
							if (!oUOMUtils.isValidUOM(oEnv, oDowCapcty.getUom())) {
								throw createNewExceptionForResourcePool("YFS10397", oResPool, oDowCapcty);
							}							
						}
						
						if (!oResPool.isLimitedByDimension(oDowCapcty.getUom())) {
							throw createNewExceptionForResourcePool("INV80_013", oResPool, oDowCapcty);
						}
					}
				}
			}
		}	
	}
	
	/**
	 * Returns true only when RegionsServiced is present and its Reset attribute reads as true; a
	 * missing element means no reset.
	 */
	private boolean regionsServicedResetAll(YFCElement rootNode) {
		if (rootNode.getChildElement("RegionsServiced") == null) 
			return false;
		return rootNode.getChildElement("RegionsServiced").getBooleanAttribute("Reset");
	}

	/**
	 * Same rule as above, for EffectiveDateRanges.
	 */
	private boolean effectiveDateRangesResetAll(YFCElement rootNode) {
		if (rootNode.getChildElement("EffectiveDateRanges") == null) 
			return false;
		return rootNode.getChildElement("EffectiveDateRanges").getBooleanAttribute("Reset");
	}
	/**
	 * Same rule as above, for ServicedItems.
	 */
	private boolean servicedItemsResetAll(YFCElement rootNode) {

		if (rootNode.getChildElement("ServicedItems") == null )
			return false;
		return rootNode.getChildElement("ServicedItems").getBooleanAttribute("Reset");
	}


	/**
	 * Looks up the output template by API name only, passing null for the other two lookup
	 * arguments, and fails with YFS10379 if none exists.
	 */
	private YFCElement getAPITemplate(YFSContext oEnv, String sAPIName ) {
		YFCDocument template = null;
		template = YCPTemplateManager.getInstance().getAPITemplate(oEnv, sAPIName,  null, null);
		
		if (template == null) {
			throw new YFCException("YFS10379", sAPIName);
		}
            
		return (template.getDocumentElement());
	}

	/**
	 * Runs the entity checks in a fixed order, and the first failing check throws; the timer is
	 * closed in finally either way.
	 */
	private void validateResourcePool(YFSContext oEnv, YFS_Res_Pool oResPool) throws YFCException {
		cat.beginTimer("validateResourcePool");
		try {
			validateCapacityOrg(oEnv, oResPool);
			validateEffectiveDate(oEnv, oResPool);
			validateRegion(oEnv, oResPool);
			validateServiceSkills(oEnv, oResPool);
			validateServicedItems(oEnv, oResPool);
			//see if the capacity uom is a valid time uom.
			validateCapacityUom(oEnv, oResPool);
			
			//if Associate region with slot is on, need to validate all regions.
			validateServicedRegionBySlot(oEnv, oResPool);

		}
		finally {
			cat.endTimer("validateResourcePool");
		}

		return;
	}
	/**
	 * The capacity organization must exist by primary key, otherwise INV10013 is thrown with the
	 * code.
	 */
	private void validateCapacityOrg(YFSContext oEnv, YFS_Res_Pool oResPool) throws YFCException{
		YFS_Organization oOrg;
		String sCapOrgCode = oResPool.getCapacity_Organization_Code();

		oOrg = (YFS_Organization)YFS_OrganizationDBHome.getInstance().selectWithPK(oEnv, sCapOrgCode);
    	
    	if (oOrg == null) {
			YFCException ye = new YFCException("INV10013", sCapOrgCode);
			throw ye;
    	}
	}

	/**
	 * For a SERVICE pool whose capacity is kept at resource level, any effective date range is
	 * refused with INV71_2. Each range needs both dates, and start must be strictly before end.
	 * gte rejects equal dates, so a range that starts and ends on the same day throws INV10010.
	 * Pools whose purpose is not INVENTORY also get their slots checked for times.
	 */
	private void validateEffectiveDate(YFSContext oEnv, YFS_Res_Pool oResPool) throws YFCException
	{
		List lEffectivedateRange = oResPool.getEffectiveDateRangeList();

		if (oResPool.isCapacityMaintainAtResourceLevel() && lEffectivedateRange.size() > 0 && YFCCommon.equals(oResPool.getPurpose(), "SERVICE")) {
			YFCException oEx = new YFCException("INV71_2");
			oEx.setAttribute("CapacityMaintainAtResourceLevel", oResPool.getCap_Maintain_At_Resource_Level());
			throw oEx;
		}
		
		for (Iterator i = lEffectivedateRange.iterator() ; i.hasNext(); ) {
			YFS_Res_Pool_Std_Capacity_Period oRpsc = (YFS_Res_Pool_Std_Capacity_Period)i.next();
			YDate dEsd = oRpsc.getEffective_Start_Date();
			YDate dEed = oRpsc.getEffective_End_Date();

			if ( YFCCommon.isVoid(dEsd) || YFCCommon.isVoid(dEed) || dEsd.gte(dEed)) {
				YFCException ye = new YFCException("INV10010");
				ye.setAttribute("EffectiveStartDate", dEsd != null ? dEsd.getString() : "");
				ye.setAttribute("EffectiveEndDate", dEed != null ? dEed.getString() : "");
				throw ye;
			}
			
			if (!YFCCommon.equals(oResPool.getPurpose(), "INVENTORY")) {
				validateShifts(oEnv, oRpsc);
			}				
		}
	}
	/**
	 * Only new slot rows are checked: each needs both a start and an end time, otherwise INV10011
	 * is thrown. Stored rows are not rechecked.
	 */
	private void validateShifts(YFSContext oEnv, YFS_Res_Pool_Std_Capacity_Period oRpsc) throws YFCException {
		List lEffectivedateRange = oRpsc.getCapacityPerSlotList();
		for (Iterator i = lEffectivedateRange.iterator() ; i.hasNext(); ) {
			YFS_Res_Pool_Dow_Capcty oRpdc = (YFS_Res_Pool_Dow_Capcty)i.next();
			if (oRpdc.isNewRecord()) {
				YTime oSst = oRpdc.getStart_Time();
				YTime oSet = oRpdc.getEnd_Time();
	
				if (oSst == null || oSet == null) {
					YFCException ye = new YFCException("INV10011");
					ye.setAttribute("StartTime", oSst != null ? oSst.getString() : "");
					ye.setAttribute("EndTime", oSet != null ? oSet.getString() : "");
					throw ye;
				}
			}
		}
	}
	
	/**
	 * basic skill check, every skill needs a skill id and has to be a valid skill.
	 * @param oEnv
	 * @param oResPool
	 * @throws YFCException
	 */
	private void validateServiceSkills(YFSContext oEnv, YFS_Res_Pool oResPool) throws YFCException {
		List lServiceSkills = oResPool.getServiceSkillList();
		YFS_Res_Pool_Service_Skill oResPoolSkill = null;
		for (Iterator i = lServiceSkills.iterator() ; i.hasNext(); ) {
			oResPoolSkill = (YFS_Res_Pool_Service_Skill)i.next();
			
			if (YFCCommon.isVoid(oResPoolSkill.getService_Skill_Id())) {
				YFCException ex = new YFCException("INV10008");
				ex.setAttribute("ServiceSkillId", oResPoolSkill.getService_Skill_Id());
				throw ex;
			}
			// A blank id fails first with INV10008; a skill that getService_Skill returns as null
			// fails with YCM0062_55SP2, carrying the id and the organization code.
			YFS_Service_Skill oSkill = oResPoolSkill.getService_Skill();
			
			
			if (oSkill == null) {
				YFCException ex = new YFCException("YCM0062_55SP2");
				ex.setAttribute("ServiceSkillId", oResPoolSkill.getService_Skill_Id());
				ex.setAttribute("OrganizationCode", oResPoolSkill.getOrganization_Code());
				throw ex;
			}
		}
	}
	/**
	 * Each serviced region must resolve, otherwise INV10002 is thrown with the pool's identifying
	 * attributes. All regions must also share the region schema of the first region in the list.
	 * For example, with region A in schema S1 and region B in S2, B throws INV10015. The check
	 * compares the regions with each other only, not with the pool's own schema key.
	 */
	private void validateRegion(YFSContext oEnv, YFS_Res_Pool oResPool) throws YFCException {
		boolean bFirstTime = true;
		String sRegionSchemaKey = null;
		List lRegionsServiced = oResPool.getRegionServicedList();
		for (Iterator i = lRegionsServiced.iterator() ; i.hasNext(); ) {
			YFS_Res_Pool_Region oResPoolRegion = (YFS_Res_Pool_Region)i.next();
			YFS_Region oRegion = oResPoolRegion.getRegion();
			if (oRegion == null) {
				YFCException ye = new YFCException("INV10002", "RegionKey");
				ye.setAttribute("RegionKey", oResPoolRegion.getRegion_Key());
				ye.setAttribute("RegionSchemaKey", oResPool.getRegion_Schema_Key());
				ye.setAttribute("ResourcePoolKey", oResPool.getResource_Pool_Key());
				ye.setAttribute("CapacityOrganizationCode", oResPool.getCapacity_Organization_Code());
				ye.setAttribute("ResourcePoolId",oResPool.getResource_Pool_Id());
				ye.setAttribute("Node",oResPool.getNode_Key());
				throw ye;
			}
			if (bFirstTime) {
				bFirstTime = false;
				sRegionSchemaKey = oRegion.getRegion_Schema_Key();
				
			}
			else {
				if (!YFCUtils.equals(sRegionSchemaKey, oRegion.getRegion_Schema_Key())) {
					cat.debug(sRegionSchemaKey + "!=" + oRegion.getRegion_Schema_Key());
					YFCException ye = new YFCException("INV10015");
					ye.setAttribute("SchemaKay", sRegionSchemaKey );
					ye.setAttribute("SchemaKey2", oRegion.getRegion_Schema_Key() );
					throw ye;
				}
			}
			//in case we added the regions by name.
			oResPoolRegion.setRegion(oRegion);
		}
	}
	
	/**
	 * Looks up the capacity organization again to get its catalog organization. Only new item rows
	 * are checked: each item id must resolve in that catalog with the pool's capacity UOM,
	 * otherwise INV10007 is thrown. Stored items are not rechecked.
	 */
	private void validateServicedItems(YFSContext oEnv, YFS_Res_Pool oResPool) throws YFCException {
		YFS_Organization oOrg;
		String sCapOrgCode = oResPool.getCapacity_Organization_Code();

		oOrg = (YFS_Organization)YFS_OrganizationDBHome.getInstance().selectWithPK(oEnv, sCapOrgCode);
    	
    	if (oOrg == null) {
			YFCException ye = new YFCException("INV10013", sCapOrgCode);
			throw ye;
			
    	}
		String sCatOrgCode = oOrg.getCatalog_Organization_Code();
		String sUOM = oResPool.getCapacity_Uom();
		//also validate item id vs Cat Organization
		YCMItemFactory oItemMgr = YCMFactory.getInstance().getItemFactory();
		List lServicedItems = oResPool.getServicedItemList();
		cat.debug("lServicedItems.size()" + lServicedItems.size());
		for (Iterator i = lServicedItems.iterator() ; i.hasNext(); ) {
			YFS_Res_Pool_Item oResPoolItem = (YFS_Res_Pool_Item)i.next();
			if (oResPoolItem.isNewRecord()) {
				String sItemId = oResPoolItem.getItem_Id();
				
				YFS_Item oItem = oItemMgr.getItemDetails(oEnv, sCatOrgCode, sItemId, "", sUOM);
				
				if (oItem == null) {
					YFCException ye = new YFCException("INV10007");
					ye.setAttribute("CatalogOrganizationCode", sCatOrgCode);
					ye.setAttribute("CapacityOrganizationCode", sCapOrgCode);
					ye.setAttribute("ItemID", sItemId);
					ye.setAttribute("CapacityUnitOfMeasure", sUOM);
					throw ye;
				}
			}
		}
		
	}


	/**
	 * Applies only when capacity is kept at resource level. A blank capacity UOM fails straight
	 * away without calling the rule. Otherwise the UOM must be found as a TIME-type UOM for the
	 * pool's item group and capacity organization, or INV71_4 is thrown.
	 */
	private void validateCapacityUom(YFSContext oEnv, YFS_Res_Pool oResPool) {
		//call the rule only if capacity maintain at resource level is true.
		if (oResPool.isCapacityMaintainAtResourceLevel() && (YFCCommon.isVoid(oResPool.getCapacity_Uom()) || YFSRuleManager.getItemUOMMaster(oEnv, oResPool.getCapacity_Uom(), oResPool.getItem_Group_Code(), "TIME", oResPool.getCapacity_Organization_Code()) == null)) {
			YFCException oEx = new YFCException("INV71_4");
			oEx.setAttribute("CapacityMaintainAtResourceLevel", oResPool.getCap_Maintain_At_Resource_Level());
			oEx.setAttribute("CapacityUnitOfMeasure", oResPool.getCapacity_Uom());
			
			oEx.setAttribute("ResourcePoolKey", oResPool.getResource_Pool_Key());
			oEx.setAttribute("CapacityOrganizationCode", oResPool.getCapacity_Organization_Code());
			oEx.setAttribute("ResourcePoolId",oResPool.getResource_Pool_Id());
			oEx.setAttribute("Node",oResPool.getNode_Key());

			throw oEx;
		}
	}

    //Populate the UOM values of the CapacityPerSlot elements that have none with the capacity UOM
    //   of the resource pool, or else the CapacityUnitOfMeasure of the ResourcePool element.
    private void populateDOWCapacityUnitOfMeasure(YFSContext oCtx, YFS_Res_Pool oResPool, YFCElement rootElem) {

		// The timer label differs from the method name, which matters when searching the logs.
		cat.beginTimer("populateCapacityUnitOfMeasure");
		try {
	        // This runs before readXML, so the pool's UOM here is the stored value. For example,
	        // on change with a stored HOUR and an input CapacityUnitOfMeasure of DAY, slots
	        // without a UOM get HOUR. On create the entity's value is used if set, otherwise the
	        // root attribute.
	        String sCapacityUom = oResPool.getCapacity_Uom();
	        if (YFCObject.isVoid(sCapacityUom)) {
				//Use the UOM from Root element, if any.
				sCapacityUom = rootElem.getAttribute("CapacityUnitOfMeasure");
	        }
	        if (YFCObject.isVoid(sCapacityUom)) {
	            return;
	        }

	        YFCElement eEffectiveDateRangesElem = rootElem.getChildElement("EffectiveDateRanges");
	        if (eEffectiveDateRangesElem == null) {
	        	return;
	        }
	
    		for (YFCIterable children = eEffectiveDateRangesElem.getChildren(); children.hasNext(); ) {
				YFCElement eEffectiveDateRangeElem = (YFCElement)children.next();
				YFCElement eCapacitiesPerSlotElem = eEffectiveDateRangeElem.getChildElement("CapacitiesPerSlot");
				
				if (eCapacitiesPerSlotElem == null) {
					continue;
				}
	
				for (YFCIterable children1 = eCapacitiesPerSlotElem.getChildren(); children1.hasNext(); ) {
			    	YFCElement eCapacityPerSlotElem = (YFCElement)children1.next();
			    	// A slot keeps its own UOM when it already has a non-blank one; only missing
			    	// or blank values are filled.
			    	if (eCapacityPerSlotElem.hasAttribute("CapacityUnitOfMeasure") && !YFCObject.isVoid(eCapacityPerSlotElem.getAttribute("CapacityUnitOfMeasure"))) {
			    		continue;
			    	}
			    	eCapacityPerSlotElem.setAttribute("CapacityUnitOfMeasure", sCapacityUom);
			    	cat.verbose("#####eCapacityPerSlotElem after setting: " + eCapacityPerSlotElem.toString());
    			}
	        }
        }
		finally {
			cat.endTimer("populateCapacityUnitOfMeasure");
		}
    }

	/**
	 * Ensure
	 * - no additional capacity limits are given when capacity is maintained at resource level.
	 * - every additional capacity limit has a valid UOM of type Weight or Volume.
	 * - on change, the UOM of an existing limit is not replaced by a different UOM.
	 * - no two secondary UOMs of the pool share the same UOM type.
	 * @param oCtx
	 * @param oResPool
	 * @param oOldResPool
	 * @param rootElem
	 */
	private void validateAdditionalCapacityLimits(YFSContext oCtx, YFS_Res_Pool oResPool, YFS_Res_Pool oOldResPool, YFCElement rootElem) {
		cat.beginTimer("validateAdditionalCapacityLimits");
		try {
			cat.verbose("rootElem: " + rootElem.toString());
			cat.verbose("#####IsCapMaintainedAtResourceLevel?>" + oResPool.isCapacityMaintainAtResourceLevel());

			// This looks at the raw input element, not the entity, so any
			// AdditionalCapacityLimitList element in the input fails here, even an empty one,
			// unless YFCObject.isVoid treats it as void.
			if (oResPool.isCapacityMaintainAtResourceLevel() && !YFCObject.isVoid(rootElem.getChildElement("AdditionalCapacityLimitList"))) {
				YFCException oEx = new YFCException("INV80_009");
				oEx.setAttribute("CapacityMaintainAtResourceLevel", oResPool.getCap_Maintain_At_Resource_Level());
				oEx.setAttribute("CapacityUnitOfMeasure", oResPool.getCapacity_Uom());
				
				oEx.setAttribute("CapacityOrganizationCode", oResPool.getCapacity_Organization_Code());
				oEx.setAttribute("ResourcePoolId", oResPool.getResource_Pool_Id());
				oEx.setAttribute("ResourcePoolDescription", oResPool.getResource_Pool_Description());
				throw oEx;
			}
			
			YFCElement eAddnlCapLimits = rootElem.getChildElement("AdditionalCapacityLimitList");
			if (eAddnlCapLimits != null) {
				for (YFCIterable children = eAddnlCapLimits.getChildren(); children.hasNext(); ) {
					YFCElement eAddnlCapLimit = (YFCElement)children.next();
					// Each limit element is checked in input order, and the first failure throws:
					// a blank UOM gives INV80_010, a UOM that isValidUOM rejects gives YFS10397,
					// and a type other than WEIGHT or VOLUME gives INV80_011.
					String sCapacityUom = eAddnlCapLimit.getAttribute("CapacityUnitOfMeasure");
					if (YFCObject.isVoid(sCapacityUom)) {
						YFCException oEx = new YFCException("INV80_010");
						//Copy data to exception
						oEx.setAttribute("ResourcePoolId", oResPool.getResource_Pool_Id());
						oEx.setAttribute("ResourcePoolDescription", oResPool.getResource_Pool_Description());
						oEx.setAttribute("CapacityOrganizationCode", oResPool.getCapacity_Organization_Code());
						throw oEx;
					}

					if (!new YFCUOMUtils().isValidUOM(oCtx, sCapacityUom)) {
						YFCException oEx = new YFCException("YFS10397");
						oEx.setAttribute("CapacityUnitOfMeasure", sCapacityUom);
						//Copy data to exception
						oEx.setAttribute("ResourcePoolId", oResPool.getResource_Pool_Id());
						oEx.setAttribute("ResourcePoolDescription", oResPool.getResource_Pool_Description());
						oEx.setAttribute("CapacityOrganizationCode", oResPool.getCapacity_Organization_Code());
						throw oEx;
					}				
					
					String sUomType = oUomHelper.getUOMTypeForUOM(oCtx, sCapacityUom);
					cat.verbose("sUomType: " + sUomType);
					if (!( YFCObject.equals(sUomType,"WEIGHT") || ( YFCObject.equals(sUomType,"VOLUME")) ) ) {
						YFCException oEx = new YFCException("INV80_011");
						oEx.setAttribute("UomType",sUomType);
						oEx.setAttribute("CapacityUnitOfMeasure", sCapacityUom);
						//Copy data to exception
						oEx.setAttribute("ResourcePoolId", oResPool.getResource_Pool_Id());
						oEx.setAttribute("ResourcePoolDescription", oResPool.getResource_Pool_Description());
						oEx.setAttribute("CapacityOrganizationCode", oResPool.getCapacity_Organization_Code());
		
						throw oEx;
					}

					//On change, an existing limit's UOM may not be replaced by a different UOM.
					if (!oResPool.isNewRecord()) {
						// The comparison uses the pre-read copy, so it reflects the stored limits.
						// A blank answer passes, and only a non-blank value that differs from the
						// input UOM throws INV80_026.
						String sResPoolUom = oOldResPool.getResPoolUOMForUOM(sCapacityUom);
						cat.verbose("sResPoolUom|sCapacityUom:" + sResPoolUom + "|" + sCapacityUom);
						if (!YFCObject.isVoid(sResPoolUom) && !YFCObject.equals(sResPoolUom, sCapacityUom)) {
							YFCException oEx = new YFCException("INV80_026");
							oEx.setAttribute("CapacityUnitOfMeasure", sCapacityUom);
							oEx.setAttribute("UomType",oUomHelper.getUOMTypeForUOM(oCtx, sCapacityUom));
							//Copy data to exception
							oEx.setAttribute("ResourcePoolId", oResPool.getResource_Pool_Id());
							oEx.setAttribute("ResourcePoolDescription", oResPool.getResource_Pool_Description());
							oEx.setAttribute("CapacityOrganizationCode", oResPool.getCapacity_Organization_Code());
							
							throw oEx;							
						}
					}
					

				}
			}

			// Runs over the entity's secondary UOM list after readXML, so stored and newly read
			// limits are both checked. Set.add returns false on a type already seen, so two UOMs
			// with the same type, such as two of type WEIGHT, throw INV80_012 at the second. Two
			// UOMs whose type lookup gives null also collide.
			Set colUomTypes = new HashSet();
			cat.verbose("#####SecUomList has: " + oResPool.getSecondaryUomList().toString());
			for (Iterator iter = oResPool.getSecondaryUomList().iterator(); iter.hasNext(); ) {
				YFS_Res_Pool_Secondary_Uom oSecUom = (YFS_Res_Pool_Secondary_Uom)iter.next();
				String sCapacityUom = oSecUom.getUom();
				
				cat.verbose("#####HashSet contains: " + colUomTypes.toString());
				cat.verbose("####CapacityUom||UomType are: " + sCapacityUom + "||" + oUomHelper.getUOMTypeForUOM(oCtx, sCapacityUom));
				
				if (!colUomTypes.add(oUomHelper.getUOMTypeForUOM(oCtx, sCapacityUom))) {
					YFCException oEx = new YFCException("INV80_012");
					oEx.setAttribute("CapacityUnitOfMeasure", sCapacityUom);
					oEx.setAttribute("UomType",oUomHelper.getUOMTypeForUOM(oCtx, sCapacityUom));

					//Copy data to exception
					oEx.setAttribute("ResourcePoolId", oResPool.getResource_Pool_Id());
					oEx.setAttribute("ResourcePoolDescription", oResPool.getResource_Pool_Description());
					oEx.setAttribute("CapacityOrganizationCode", oResPool.getCapacity_Organization_Code());

					throw oEx;
				}
			}
			
		}
		finally {
			cat.endTimer("validateAdditionalCapacityLimits");
		}
	}
	
	/**
	 * If AssociateRegionBySlot='Y' every region serviced needs a start and end time, a region
	 * whose slot is being deleted may not be kept, and all slots of the same region must have
	 * the same priority. Otherwise no region serviced may have a start or end time.
	 * @param oEnv
	 * @param oResPool
	 */
	private void validateServicedRegionBySlot(YFSContext oEnv, YFS_Res_Pool oResPool) {
		// Regions deleted from the pool that had a time slot; a kept row for one of these regions
		// is refused below.
		Set colDeletedRegionsSet = getUniqueRegionsSetFromDeletedList(oEnv, oResPool);
		// Maps a region key to the priority of its first slot row seen, stored as a string and
		// parsed back for comparison.
		Map mPriorityMap = new HashMap();
		
		List lRegionsServiced = oResPool.getRegionServicedList();
		for (Iterator i = lRegionsServiced.iterator() ; i.hasNext(); ) {
			YFS_Res_Pool_Region oResPoolRegion = (YFS_Res_Pool_Region)i.next();
			// The pool's AssociateRegionBySlot value decides the rule set for every region row in
			// the list.
			if (YFCCommon.equals(oResPool.getAssoc_Region_By_Slot(), "Y")) {
				if (!YFCCommon.isVoid(oResPoolRegion.getStart_Time()) && !YFCCommon.isVoid(oResPoolRegion.getEnd_Time())) {
					// A kept row of a region whose timed slot is being deleted fails. For example,
					// if region R's 08:00–12:00 row is deleted while its 12:00–16:00 row is kept,
					// the kept row throws INV73_005.
					if (!YFCCommon.equals(oResPoolRegion.getDBAction(), "Delete") &&
					     colDeletedRegionsSet.contains(oResPoolRegion.getRegion_Key())) {
						YFCException oEx = new YFCException("INV73_005");
						oEx.setAttribute("ResourcePoolId",oResPool.getResource_Pool_Id());
						oEx.setAttribute("Node",oResPool.getNode_Key());
						oEx.setAttribute("CapacityOrganizationCode",oResPool.getCapacity_Organization_Code());
						oEx.setAttribute("AssociateRegionBySlot",oResPool.getAssoc_Region_By_Slot());
						oEx.setAttribute("RegionKey",oResPoolRegion.getRegion_Key());
						
						throw oEx;
					}
					else if (mPriorityMap.containsKey(oResPoolRegion.getRegion_Key())) {
						//Error if regions are not having same priority. 
						long lMapPriority = Long.parseLong((String)mPriorityMap.get(oResPoolRegion.getRegion_Key()));
						if (lMapPriority != oResPoolRegion.getPriority()) {
							YFCException oEx = new YFCException("INV73_006");
							oEx.setAttribute("ResourcePoolId",oResPool.getResource_Pool_Id());
							oEx.setAttribute("Node",oResPool.getNode_Key());
							oEx.setAttribute("CapacityOrganizationCode",oResPool.getCapacity_Organization_Code());
							oEx.setAttribute("AssociateRegionBySlot",oResPool.getAssoc_Region_By_Slot());
							oEx.setAttribute("RegionKey",oResPoolRegion.getRegion_Key());
							
							throw oEx;
							
						}
					}
					else {//no error 
						mPriorityMap.put(oResPoolRegion.getRegion_Key(), Long.toString(oResPoolRegion.getPriority()));

					}
				}
				else {
					// With slot association on, a row missing either time throws INV73_001.
					YFCException oEx = new YFCException("INV73_001");
					oEx.setAttribute("ResourcePoolId",oResPool.getResource_Pool_Id());
					oEx.setAttribute("Node",oResPool.getNode_Key());
					oEx.setAttribute("CapacityOrganizationCode",oResPool.getCapacity_Organization_Code());
					oEx.setAttribute("AssociateRegionBySlot",oResPool.getAssoc_Region_By_Slot());
					oEx.setAttribute("RegionKey",oResPoolRegion.getRegion_Key());

					oEx.setAttribute("StartTime", oResPoolRegion.getStart_Time() != null ? oResPoolRegion.getStart_Time().getString() : "");
					oEx.setAttribute("EndTime", oResPoolRegion.getEnd_Time() != null ? oResPoolRegion.getEnd_Time().getString() : "");
					throw oEx;
				}
			}
			else {
				// With slot association off, a row with either time set throws INV73_002.
				if (!YFCCommon.isVoid(oResPoolRegion.getStart_Time()) || !YFCCommon.isVoid(oResPoolRegion.getEnd_Time())) {
					YFCException oEx = new YFCException("INV73_002");
					oEx.setAttribute("ResourcePoolId",oResPool.getResource_Pool_Id());
					oEx.setAttribute("Node",oResPool.getNode_Key());
					oEx.setAttribute("CapacityOrganizationCode",oResPool.getCapacity_Organization_Code());
					oEx.setAttribute("AssociateRegionBySlot",oResPool.getAssoc_Region_By_Slot());
					oEx.setAttribute("RegionKey",oResPoolRegion.getRegion_Key());

					oEx.setAttribute("StartTime", oResPoolRegion.getStart_Time() != null ? oResPoolRegion.getStart_Time().getString() : "");
					oEx.setAttribute("EndTime", oResPoolRegion.getEnd_Time() != null ? oResPoolRegion.getEnd_Time().getString() : "");
					throw oEx;
				}
			}
		}
	}
	
	/**
	 * Collects region keys from the deleted-regions list, but only for rows marked Delete that
	 * have both a start and an end time.
	 */
	private Set getUniqueRegionsSetFromDeletedList(YFSContext oEnv, YFS_Res_Pool oResPool) {
		Set colDeletedRegionSet = new HashSet();

		for (Iterator i = oResPool.getDeletedRegionServicedList().iterator(); i.hasNext(); ) {
			YFS_Res_Pool_Region oResPoolRegion = (YFS_Res_Pool_Region)i.next();
			//colDeletedRegionSet will contain only the deleted regions that had a time slot.
			if (YFCCommon.equals("Delete", oResPoolRegion.getDBAction()) &&
			    !YFCCommon.isVoid(oResPoolRegion.getStart_Time()) && 
			    !YFCCommon.isVoid(oResPoolRegion.getEnd_Time())) { 
				colDeletedRegionSet.add(oResPoolRegion.getRegion_Key());
			}
		}
		
		return colDeletedRegionSet;
		
	}
	/**
	 * Create-only input check, run before the calendar and region schema steps.
	 */
	private void validateInputXML(YFSContext oEnv, YFCElement rootNode) throws YFCException{
		validateRootNodeOfInputXML(oEnv, rootNode);

		if (YFCCommon.equals(rootNode.getAttribute("ItemGroupCode"), "PS") &&
				!YFCCommon.isVoid(rootNode.getAttribute("ProviderOrganizationCode"))) {
			YFCException ex = new YFCException("INV10030");
			ex.setAttribute("ProviderOrganizationCode", rootNode.getAttribute("ProviderOrganizationCode"));
			throw ex;
		}
	}

	/**
	 * The root element must be named ResourcePool, otherwise INV10003 is thrown with the actual
	 * name.
	 */
	private void validateRootNodeOfInputXML(YFSContext oEnv, YFCElement rootNode) throws YFCException {
		String rootElementName;
		rootElementName = rootNode.getNodeName();
		if (!YFCUtils.equals(rootElementName,"ResourcePool")) {
			YFCException ye = new YFCException("INV10003", rootElementName);
			throw ye;
		}
	}


	/**
	 * An absent ResourceCalendar element is allowed and leaves the root unchanged. Otherwise the
	 * calendar is looked up from the element; if it is not found, INV10001 is thrown with the
	 * element text. If found, the element is replaced by a CalendarKey attribute so that readXML
	 * sees only the key.
	 */
	private void validateCalendar(YFSContext oEnv, YFCElement rootNode) throws YFCException{
		YFCElement eCalendar = rootNode.getChildElement("ResourceCalendar");
		if (YFCElement.isVoid(eCalendar) ) {
			cat.debug("Calender element is blank");
			return;
		}

		YFS_Calendar yc = (YFS_Calendar)YFS_CalendarDBHome.getInstance().selectWithKey(oEnv, eCalendar);
		
		if (yc == null) {
			YFCException ye = new YFCException("INV10001");
			ye.setAttribute("ResourceCalendar", eCalendar.toString());
			throw ye;
		}
		rootNode.removeChild(eCalendar);
		rootNode.setAttribute("CalendarKey", yc.getCalendar_Key());
	}
	
	/**
	 * An absent RegionSchema element leaves the root unchanged. A RegionSchemaKey wins over a name
	 * and must exist, otherwise INV10015 is thrown. Without a key, the name is resolved through
	 * the rule manager for the capacity organization, or for DEFAULT when that code is blank, and
	 * INV80_050 is thrown if the name does not resolve. If neither key nor name is set, the blank
	 * key read from the element is what gets written.
	 */
	private void validateRegionSchema(YFSContext oEnv, YFCElement rootNode) throws YFCException{
		YFCElement eRegionSchema = rootNode.getChildElement("RegionSchema");
		if (YFCElement.isVoid(eRegionSchema) ) {
			return;
		}

		String sRegionSchemaKey;
		sRegionSchemaKey = eRegionSchema.getAttribute("RegionSchemaKey");
		if (!YFCCommon.isVoid(sRegionSchemaKey)) {
			YFS_Region_Schema oObj = (YFS_Region_Schema)YFS_Region_SchemaDBHome.getInstance().selectWithPK(oEnv, sRegionSchemaKey);
			if (oObj == null) {
				YFCException ye = new YFCException("INV10015");
				ye.setAttribute("RegionSchemaKey", sRegionSchemaKey);
				throw ye;
			}
		}
		else {
			String sRegionSchemaName = eRegionSchema.getAttribute("RegionSchemaName");
			if (!YFCCommon.isVoid(sRegionSchemaName)) {
				String sOrgCode = rootNode.getAttribute("CapacityOrganizationCode");
				if (YFCCommon.isVoid(sOrgCode)) {
					sOrgCode = "DEFAULT";
				}
				
				sRegionSchemaKey = YFSRuleManager.getRegionSchemaKey(oEnv, sOrgCode, sRegionSchemaName);
				if (YFCCommon.isVoid(sRegionSchemaKey)) {
					YFCException ex = new YFCException("INV80_050");
					ex.setAttribute("RegionSchemaName", sRegionSchemaName);
					throw ex;
				}
			}
		}
		
		rootNode.removeChild(eRegionSchema);
		rootNode.setAttribute("RegionSchemaKey", sRegionSchemaKey);
	
	}


	/**
	 * Gets the event template from getTemplateXml, which throws YFS10429 when none exists. It then
	 * renders the pool through that template into a document carrying the context locale, copies
	 * the result into a new document and raises ON_CAPACITY_ADJUSTMENT with the pool's key buffer.
	 */
	private void raiseOnCapacityAdjustment(YFSContext oEnv, YFCDataBuf oKeyDataBuf, 
											YFCElement rootNode, YFS_Res_Pool oResPool) {
		YFSEventManager oEventManager = new YFSEventManager();
		YFCElement templateXml = getTemplateXml(oEnv,"CAPACITY_CHANGE", oKeyDataBuf,"ON_CAPACITY_ADJUSTMENT");
		
		cat.debug("########## Raising ON_CAPACITY_ADJUSTMENT Event.............");
		
		YFCDocument inXMLDoc = YFCDocument.createDocument();
		inXMLDoc.setLocale(oEnv.getYFCLocale());
		YFCElement outDoc = oResPool.getXML(inXMLDoc, templateXml);
		
		oEventManager.raiseEvent(oEnv, oKeyDataBuf,  YCPUtils.getNewDocumentFor(outDoc), "CAPACITY_CHANGE", "ON_CAPACITY_ADJUSTMENT", null);
	}

	private YFCElement getTemplateXml(YFSContext oEnv, String sTrans, YFCDataBuf oKeyDataBuf, String sEventName) {
		YFCDocument sInTemplateXML  = YCPTemplateManager.getInstance().getEventTemplate(oEnv, sTrans,sEventName,oKeyDataBuf);
	
		if(sInTemplateXML == null) {
			YFCException ex = new YFCException("YFS10429");
			ex.setAttribute("EventName", sEventName);
			ex.setAttribute("TransactionId", sTrans);
			throw ex;
		}
		YFCElement templateRootNode = sInTemplateXML.getDocumentElement();
		return templateRootNode;
		
	}

	/**
	 * Builds an unthrown exception carrying the pool's key, id, node, capacity organization, item
	 * group and purpose; the caller decides whether to throw it.
	 */
	public static YFCException createNewExceptionForResourcePool(String sErrorCode, YFS_Res_Pool oResPool) {
		YFCException ex = new YFCException(sErrorCode);
		ex.setAttribute("ResourcePoolKey", oResPool.getResource_Pool_Key());
		ex.setAttribute("ResourcePoolId",oResPool.getResource_Pool_Id());
		ex.setAttribute("Node",oResPool.getNode_Key());
		ex.setAttribute("CapacityOrganizationCode",oResPool.getCapacity_Organization_Code());
		ex.setAttribute("ItemGroupCode",oResPool.getItem_Group_Code());
		ex.setAttribute("Purpose", oResPool.getPurpose());
		return ex;
	}

	/**
	 * Adds the slot's start time, end time and UOM to the pool attributes. A null slot or null
	 * time gives blank strings, and the times use toString rather than getString.
	 */
	public static YFCException createNewExceptionForResourcePool(String sErrorCode, YFS_Res_Pool oResPool, YFS_Res_Pool_Dow_Capcty oDowCapcty) {
    	YFCException ex = createNewExceptionForResourcePool(sErrorCode, oResPool);
    	ex.setAttribute("StartTime", oDowCapcty != null && oDowCapcty.getStart_Time() != null ? oDowCapcty.getStart_Time().toString() : "");
		ex.setAttribute("EndTime", oDowCapcty != null && oDowCapcty.getEnd_Time() != null ? oDowCapcty.getEnd_Time().toString() : "");
    	ex.setAttribute("CapacityUnitOfMeasure", oDowCapcty != null ? oDowCapcty.getUom() : "");
		return ex;
	}
}
