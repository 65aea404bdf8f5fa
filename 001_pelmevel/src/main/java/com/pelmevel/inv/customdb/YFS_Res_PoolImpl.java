/*
 * Computes capacity for a resource pool entity and checks it on save, on top of the inherited
 * YFS_Res_Pool. Its main output is a day slot map: a map from a date string to a map from a slot
 * key to an INVResPoolDateCapacity. That map is built from the pool's slot group, from each
 * assigned service resource, or from the output of the external capacity user exit. For pool-level
 * capacity, getDaySlotMap fills the map in a fixed order: slot skeleton, standard day-of-week
 * capacity, dated overrides, recorded consumptions, then propagation up and down the slot
 * hierarchy. readXML runs a chain of validations and defaults when the pool is read from input. A
 * few per-instance caches (capacity UOM list, UOM types, slot spanning flag) are filled on first
 * use and are not cleared by this class.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.inv.business.resourcepool.INVResPoolDateCapacity;
import com.pelmevel.shared.dbclasses.YFS_Capacity_Uom_TypeDBHome;
import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Capcty_ConsmptnDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Capcty_OverrideDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Consmptn_DtlsDBHome;
import com.pelmevel.shared.dbclasses.YFS_Service_ResourceDBHome;
import com.pelmevel.shared.dbclasses.YFS_UserDBHome;
import com.pelmevel.shared.dbi.YFS_Calendar;
import com.pelmevel.shared.dbi.YFS_Capacity_Uom_Type;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Person_Info;
import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Capcty_Consmptn;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Capcty_Override;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Consmptn_Dtls;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Dow_Capcty;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Item;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Region;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Secondary_Uom;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Service_Skill;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Std_Capacity_Period;
import com.pelmevel.shared.dbi.YFS_Service_Resource;
import com.pelmevel.shared.dbi.YFS_Service_Resource_Assignment;
import com.pelmevel.shared.dbi.YFS_Service_Skill;
import com.pelmevel.shared.dbi.YFS_Service_Slot;
import com.pelmevel.shared.dbi.YFS_Service_Slot_Group;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.dbi.YFS_User;
import com.pelmevel.shared.inv.INVConstants;
import com.pelmevel.shared.inv.INVErrorCodes;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVLiterals;
import com.pelmevel.shared.omp.promising.YFSPromiseSrvcLineProxy;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.YSCFactory;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.uom.UOMHelper;
import com.pelmevel.yfc.core.YFCIterable;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNodeList;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDateCache;
import com.pelmevel.yfc.util.YFCDateUtils;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfc.util.YFCLocale;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.yfs.japi.YFSUserExitException;
import com.pelmevel.yfs.japi.ue.YFSGetExternalResourcePoolCapacityUE;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class YFS_Res_PoolImpl extends
		YFS_Res_Pool implements
		INVErrorCodes, INVLiterals,
		INVConstants {

	private static YFCLogCategory cat = YFCLogCategory
			.instance(YFS_Res_PoolImpl.class);

	/**
	 * Per-instance date cache used by every loop that walks a date range; each step asks it for
	 * the date one day after the current one, starting from getDate(fromDate, 0) and stopping
	 * after toDate.
	 */
	private YFCDateCache dateCache = new YFCDateCache();

	/**
	 * Helper used to look up a UOM's type and to convert required quantities between UOMs when the
	 * user exit input is built.
	 */
	private UOMHelper oUomHelper = new UOMHelper();

	/**
	 * Filled lazily by getCapacityUOMList with the primary capacity UOM followed by each secondary
	 * UOM. Once it is non-empty it is returned as is for the life of this object, so UOM changes
	 * made later on this pool are not reflected.
	 */
	private List colCapacityUomList = new ArrayList();

	/**
	 * Cache from UOM to UOM type, filled by getCapacityUOMType. A UOM whose lookup returned null
	 * is stored as well, so containsKey is true for it and it is not looked up again.
	 */
	private Map mUomTypeMap = new HashMap();

	private YFCDateCache getDateCache() {
		return dateCache;
	}

	/**
	 * Adds the service slot group and RegionSchemaKey to the inherited XML. With no template both
	 * are always added. With a template, the slot group is added only if the template has a
	 * ServiceSlotGroup child, and that child is then used as the group's own template;
	 * RegionSchemaKey is added only if the template names that attribute.
	 */
	public com.pelmevel.yfc.dom.YFCElement getXML(
    		com.pelmevel.yfc.dom.YFCDocument doc,
    		com.pelmevel.yfc.dom.YFCElement template, 
    		String elementName ) {
    	
    	YFSContext oEnv = (YFSContext) getDBContext();

    	YFCElement eRetElem = super.getXML(doc, template, elementName);
    	
    	YFCElement eServSlotGrpTemplate = null;
    	YFCElement eServSlotGrp = null;
    	
    	if( template != null ){
    		eServSlotGrpTemplate = template.getChildElement("ServiceSlotGroup");
    
    		if( eServSlotGrpTemplate != null ){
    			YFS_Service_Slot_Group oServSlotGrp = getServiceSlotGroup();
    		
	    		if( oServSlotGrp != null ){
	    			eServSlotGrp = oServSlotGrp.getXML(doc, eServSlotGrpTemplate);
	    		}
    		}    		
    	}
    	else{
    		YFS_Service_Slot_Group oServSlotGrp = getServiceSlotGroup();
			if( oServSlotGrp != null ){
    			eServSlotGrp = oServSlotGrp.getXML(doc, null);
    		}    		
    	}
    	
    	if( eServSlotGrp != null ){
    		eRetElem.appendChild(eServSlotGrp);
    	}
    	
		if (template == null || template.hasAttribute("RegionSchemaKey")) {
			String sRegionSchemaKey = getRegion_Schema_Key();
			// A pool with no region schema key of its own falls back to the rule configured for
			// the provider organization, the RESOURCE_POOL type and the pool's item group.
			if (YFCCommon.isVoid(sRegionSchemaKey)) {
				sRegionSchemaKey = YFSRuleManager.getRegionSchemaKey(oEnv,
						getProvider_Organization_Code(),
						"RESOURCE_POOL",
						getItem_Group_Code());
			}
			eRetElem.setAttribute("RegionSchemaKey", sRegionSchemaKey);
		}

		return eRetElem;
	}	

	/**
	 * Returns only the slot skeleton for every date in the range, with no standard capacity,
	 * overrides or consumption applied; with no slot group the map is empty.
	 */
	public Map getDaySlotMapForInfiniteCapacity( YFSContext oEnv, YDate oFromDate,
			YDate oToDate, boolean bIgnoredPromised ) {

		YFS_Service_Slot_Group oServSlotGrp = getServiceSlotGroup();
		
		Map mDaySlotMap = new HashMap();
		if( oServSlotGrp != null ){
			mDaySlotMap = createDaySlotMap( oFromDate, oToDate, oServSlotGrp.getServiceSlotList() );
		}

		return mDaySlotMap;
	}
	
	/**
	 * Builds the regular day slot map and then drops, on each date, the slots whose service slot
	 * has Can_Use_For_Appt set to N, leaving only slots that can take appointments.
	 */
	public Map getDayAppointableSlotMap(YDate oFromDate, YDate oToDate,
			boolean bConsiderSupplCap, boolean bCheckCapacity) {

		Map mDaySlotMap = getDaySlotMap(oFromDate, oToDate,
				bConsiderSupplCap, bCheckCapacity);

		for (YDate oTempDate = getDateCache().getDate(oFromDate, 0); oTempDate
				.lte(oToDate); oTempDate = getDateCache().getDate(oTempDate, 1)) {
			Map mSlotDateCapMap = (Map) mDaySlotMap.get(oTempDate.toString());
			if (!YFCObject.isNull(mSlotDateCapMap)) {
				// Keys are gathered here and removed only after the walk, because removing from
				// the map while iterating its key set would break the iterator.
				Set colSlotsToBeRemoved = new HashSet();
				Iterator iter = mSlotDateCapMap.keySet().iterator();
				while (iter.hasNext()) {
					String sKey = (String) iter.next();
					if (YFCLogUtil.isVerboseEnabled()) {
						cat.verbose("#####sKey is: " + sKey);
					}
					INVResPoolDateCapacity oDateCap = (INVResPoolDateCapacity) mSlotDateCapMap.get(sKey);
					// Entries with no service slot, such as undefined slots added for capacity
					// records whose times match no slot in the group, are always kept.
					if (!YFCObject.isVoid(oDateCap.getServiceSlot())
							&& YFCObject.equals(oDateCap.getServiceSlot()
									.getCan_Use_For_Appt(), "N")) {
						if (YFCLogUtil.isVerboseEnabled()) {
							cat.verbose("The following slot should be removed from the map: "
									+ sKey);
						}
						colSlotsToBeRemoved.add(sKey);
					}
				}
				if (colSlotsToBeRemoved != null) {
					Iterator j = colSlotsToBeRemoved.iterator();
					while (j.hasNext()) {
						String sKey = (String) j.next();
						if (YFCLogUtil.isVerboseEnabled()) {
							cat.verbose("Removing the following slot from map: "
									+ sKey);
						}
						mSlotDateCapMap.remove(sKey);
					}
				}
			}
		}

		return mDaySlotMap;
	}

	/**
	 * Resource-level variant. It loads this resource's consumptions together with their details,
	 * lets the resource build its own capacity map against this pool, and copies that map into a
	 * fresh one through addToRPMap. A void resource falls back to the pool-level getDaySlotMap.
	 */
	public Map getDaySlotMap(YFS_Service_Resource serviceResource,
			YDate oFromDate, YDate oToDate, boolean bConsiderSupplCap,
			boolean bCheckCapacity) {
		cat.beginTimer("getDaySlotMap for a ServiceResource");
		try {

			// If the input resource is null then get resource level slotmap
			if (YFCObject.isVoid(serviceResource)) {
				return getDaySlotMap(oFromDate, oToDate, bConsiderSupplCap,
						bCheckCapacity);
			}

			// Do all the processing for a single resource pool and insert it
			// into the main one
			Map mDaySlotMap = new HashMap();

			// Retrieve required capacity consumption information
			List resourceConsumptionsList = getConsumptionAndDetailsForDateRange(
					serviceResource, oFromDate, oToDate, bCheckCapacity);

			if (cat.isDebugEnabled()) {
				cat.debug("Consumption size %s", String.valueOf(resourceConsumptionsList.size()));
			}

			// Get capacity information
			Map resourceCapacity = serviceResource.getDayCapacityMapForRP( 
					oFromDate,
					oToDate,
					resourceConsumptionsList,
					false,
					this,
					bCheckCapacity);

			// Add to RP map
			addToRPMap(mDaySlotMap, resourceCapacity);

			return mDaySlotMap;
		} finally {
			cat.endTimer("getDaySlotMap for a ServiceResource");
		}
	}

	/**
	 * Returns the pool's consumption records for the range, each carrying the list of its detail
	 * records. When checkCapacity is false nothing is queried and an empty list comes back.
	 */
	private List getConsumptionAndDetailsForDateRange(
			YFS_Service_Resource serviceResource, YDate fromDate, YDate toDate,
			boolean checkCapacity) {
		List resourceConsumptionsList = new ArrayList();
		if (!checkCapacity) {
			return resourceConsumptionsList;
		}
		// Do the search here
		YFS_Res_Pool_Capcty_ConsmptnDBHome consmptnDB = (YFS_Res_Pool_Capcty_ConsmptnDBHome) YFS_Res_Pool_Capcty_ConsmptnDBHome
				.getInstance();
		YFS_Res_Pool_Consmptn_DtlsDBHome consmptnDtlsDB = (YFS_Res_Pool_Consmptn_DtlsDBHome) YFS_Res_Pool_Consmptn_DtlsDBHome
				.getInstance();

		PLTQueryBuilder sSelectClause = getExecuteQuery(serviceResource,
				fromDate, toDate);
		// The query returns one row per detail joined to its consumption, so a consumption with
		// three details appears in three rows; this map, keyed by consumption key, folds those
		// rows back into one consumption object.
		Map<String, YFS_Res_Pool_Capcty_Consmptn> oConsmptnMap =
			new HashMap<String, YFS_Res_Pool_Capcty_Consmptn>();

		int rnum = 0;
		Statement Stmnt = null;
		ResultSet oRS = null;
		try {
			Stmnt = YSCExecuteSqlUtil.getConnectionForEntity(
					(YFSContext) getDBContext(), consmptnDB).createStatement();

			cat.sqldebug("Executing sql [" + sSelectClause.getReadableWhereClause() + "]");

			oRS = Stmnt.executeQuery(sSelectClause.getReadableWhereClause(true));
			// rnum only counts the rows read; the Integer.MAX_VALUE check caps the walk at that
			// count.
			while (rnum < Integer.MAX_VALUE && oRS.next()) {
				rnum++;
				// Both objects are read from the same row, because the select lists every column
				// of both tables.
				YFS_Res_Pool_Capcty_Consmptn oConsmptn = (YFS_Res_Pool_Capcty_Consmptn) consmptnDB
						.getObjectFromRS(getDBContext(), oRS);
				YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls = (YFS_Res_Pool_Consmptn_Dtls) consmptnDtlsDB
						.getObjectFromRS(getDBContext(), oRS);

				// The first row for a key starts the consumption's detail list. Later rows with
				// the same key add their detail to the object already stored, and the consumption
				// object read from those later rows is not kept.
				if (!oConsmptnMap.containsKey(oConsmptn
						.getRes_Pool_Capcty_Consmptn_Key())) {

					List aList = new ArrayList();
					aList.add(oConsmptnDtls);
					oConsmptn.setConsumptionDetailList(aList);

					oConsmptnMap.put(oConsmptn
							.getRes_Pool_Capcty_Consmptn_Key(), oConsmptn);
				} else {
					oConsmptnMap.get(oConsmptn.getRes_Pool_Capcty_Consmptn_Key()).
						addConsumptionDetail(oConsmptnDtls);
				}
			}
		} catch (SQLException sqlex) {
			// SQL failures are rethrown wrapped in YFCException; the finally block still closes
			// the result set and the statement.
			YFCException.throwException(new YFCException(sqlex));
		} finally {
			try {
				if (oRS != null)
					oRS.close();
				YFCEntityDBHome.closeStatement(Stmnt);
			} catch (SQLException sqe) {
				YFCException.throwException(new YFCException(sqe));
			}
		}

		// The result follows the HashMap's iteration order, so the consumptions come back in no
		// particular order.
		Iterator itr = oConsmptnMap.keySet().iterator();
		while (itr.hasNext()) {
			resourceConsumptionsList.add(oConsmptnMap.get(itr.next()));
		}
		return resourceConsumptionsList;
	}

	/**
	 * Builds the raw join query used above. It keeps rows of this pool within the inclusive
	 * consumption date range, with a non-blank resource id that belongs to a resource of this
	 * pool, and joins the two tables on the consumption key.
	 */
	private PLTQueryBuilder getExecuteQuery(YFS_Service_Resource serviceResource, YDate fromDate, YDate toDate) {
		
		YFS_Res_Pool_Capcty_ConsmptnDBHome consmptnDB = (YFS_Res_Pool_Capcty_ConsmptnDBHome)
		YFS_Res_Pool_Capcty_ConsmptnDBHome.getInstance();
		YFS_Res_Pool_Consmptn_DtlsDBHome consmptnDtlsDB = (YFS_Res_Pool_Consmptn_DtlsDBHome)
		YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance();

		PLTQueryBuilder qBldr = new PLTQueryBuilder(false).append(" SELECT ");
		qBldr.append(consmptnDB.getIndexHint()).appendSpace()
			.append(consmptnDB.getTableName()
					+ ".* , "
					+ consmptnDtlsDB.getTableName()
					+ ".* ");
		qBldr.append(" FROM " + consmptnDB.getTableCode() 
				+ " " + consmptnDB.getTableName() + " , ");
		qBldr.append(consmptnDtlsDB.getTableCode() + " " 
				+ consmptnDtlsDB.getTableName());
		
		qBldr.setCurrentTable(consmptnDB.getTableName());
		qBldr.appendWHERE().appendString(consmptnDB.getTableName() + ".RESOURCE_POOL_KEY",
				"=", getResource_Pool_Key());
		qBldr.appendAND().appendYDate(
				consmptnDB.getTableName()
						+ ".CONSUMPTION_DATE", ">=", fromDate);
		qBldr.appendAND().appendYDate(
				consmptnDB.getTableName()
						+ ".CONSUMPTION_DATE", "<=", toDate);
		// When the pool restricts concurrent appointments, the resource id filter is left out, so
		// the consumptions of every resource in the pool are loaded; otherwise only the given
		// resource's rows are.
		if (!YFCCommon
				.equals(getRestrict_Max_Concurrent_Appt(), "Y")) {
			qBldr.appendAND().appendString(
					consmptnDB.getTableName()
							+ ".SERVICE_RESOURCE_ID", "=",
					serviceResource.getService_Resource_ID());
		}
		qBldr.appendAND()
				.appendString(
						consmptnDB.getTableName()
								+ ".SERVICE_RESOURCE_ID", "<>", " ");
		qBldr.append(" AND " + consmptnDB.getTableName()
						+ ".SERVICE_RESOURCE_ID IN ")
				.appendOpenParenthesis();
		// The current table is switched to the resource table only while the sub-select of this
		// pool's resource ids is appended, and is switched back before the join condition.
		qBldr.setCurrentTable(YFS_Service_ResourceDBHome.getInstance()
				.getTableCode());
		qBldr
				.append(
						"SELECT SERVICE_RESOURCE_ID FROM YFS_SERVICE_RESOURCE ")
				.appendWHERE().appendString("RESOURCE_POOL_KEY",
						"=", getResource_Pool_Key())
				.appendCloseParenthesis();
		
		qBldr.setCurrentTable(consmptnDB.getTableName());			
		qBldr.appendAND().append(consmptnDB.getTableName() 
				+ ".RES_POOL_CAPCTY_CONSMPTN_KEY = " 
				+ consmptnDtlsDB.getTableName()
				+ ".RES_POOL_CAPCTY_CONSMPTN_KEY ");
		return qBldr;
	}
	
	/**
	 * Pool-level entry point. When capacity is kept per service resource, the map comes from the
	 * assigned resources. Otherwise it starts from the pool's slot group and, if capacity info
	 * applies, is filled in the order standard capacity, overrides, consumptions, propagation.
	 * Overrides replace the current capacity set by the standard periods, so swapping those two
	 * steps would let standard capacity win.
	 */
	public Map getDaySlotMap(YDate oFromDate, YDate oToDate,
			boolean bConsiderSupplCap, boolean bCheckCapacity) {

		cat.beginTimer("getDaySlotMap");
		try {

			Map mDaySlotMap = new HashMap();

			if (cat.isDebugEnabled()) {
				cat.debug("Is capacity maintained at service resource level?>>"
						+ isCapacityMaintainAtResourceLevel());
			}

			// The provider organization is read before the branch but is used only to see whether
			// capacity is kept externally.
			YFS_Organization oProviderOrg = (YFS_Organization) YCPFactory
					.getCache((YFSContext) getDBContext()).getOrganization(
							(YFSContext) getDBContext(),
							getProvider_Organization_Code());
			if (!isCapacityMaintainAtResourceLevel()) {

				YFS_Service_Slot_Group oServSlotGrp = getServiceSlotGroup();

				if (oServSlotGrp != null) {
					mDaySlotMap = createDaySlotMap(oFromDate, oToDate,
							oServSlotGrp.getServiceSlotList());

					// Quantities are filled only when the pool has capacity info set to Y and
					// either the caller asks for a capacity check or the provider does not keep
					// capacity externally; otherwise the slots come back with no quantities. With
					// no slot group the map stays empty.
					if (YFCUtils.equals(getCapacity_Info_Available(), "Y")
							&& (bCheckCapacity || !YFCUtils
									.equals(oProviderOrg
											.getCapacity_Kept_Externally(),
											"Y"))) {

						processStdCapctyPerds(oFromDate, oToDate, mDaySlotMap,
								bConsiderSupplCap);
						processResPoolCapctyOverrides(oFromDate, oToDate,
								mDaySlotMap, bConsiderSupplCap);
						processResPoolCapctyConsmptns(oFromDate, oToDate,
								mDaySlotMap);
						// A null resource makes propagation use an empty capacity reference, which
						// matches the start|end| keys that createDaySlotMap builds.
						propagateConsumptionAndAvailability(oFromDate, oToDate,
								mDaySlotMap, null );
					}
				}
			} else {
				mDaySlotMap = getResourceLevelDaySlotMap(oFromDate, oToDate,
						bCheckCapacity);
			}
			return mDaySlotMap;

		} finally {
			cat.endTimer("getDaySlotMap");
		}
	}

	/**
	 * Loads the pool's consumptions grouped by service resource key and passes them on, so that
	 * each assigned resource builds its own capacity map before the maps are merged.
	 */
	public Map getResourceLevelDaySlotMap(YDate oFromDate, YDate oToDate,
			boolean bCheckCapacity) {
		// Retrieve required capacity consumption information
		Map mResourceConsumptionsMap = getConsumptionsForDateRange(oFromDate,
				oToDate, bCheckCapacity);

		if (cat.isDebugEnabled()) {
			cat.debug("Consumption map size %s", String.valueOf(mResourceConsumptionsMap.size()));
		}

		return createDaySlotMapForDefineResourceRP(oFromDate, oToDate,
				mResourceConsumptionsMap, bCheckCapacity);
	}

	/**
	 * During a copy-node call no calendar is returned, so isWorkingDay treats every day as
	 * working. Otherwise the pool's own calendar is loaded from cache if it has a calendar key; if
	 * none is loaded and the item group is PS or DS, the ship node's shipping calendar is used,
	 * and failing that the inherited calendar.
	 */
	public YFS_Calendar getResourceCalendar() {

		String isCopyNode = (String) getAttribute("isCopyNodeCall");
		if (YFCObject.equals("Y", isCopyNode)) {
			return null;
		}

		readResourceCalendar();
		if (!isResourceCalendarLoaded()) {
			String sItemGrp = getItem_Group_Code();

			YFS_Ship_Node oShipNode = (YFS_Ship_Node) YCPFactory.getCache(
					(YFSContext) getDBContext()).getShipNode(
					(YFSContext) getDBContext(), getNode_Key());

			if ((YFCCommon.equals(sItemGrp,
					"PS")
					|| YFCCommon.equals(sItemGrp,
							"DS"))
					&& oShipNode != null) {
				return oShipNode.getShippingCalendar();
			}
		}
		return super.getResourceCalendar();

	}

	/**
	 * Loads at most once: a calendar already set, or a void calendar key, leaves the pool
	 * unchanged.
	 */
	private void readResourceCalendar() {
		if (!isResourceCalendarLoaded()
				&& !YFCUtils.isVoid(getCalendar_Key())) {
			YFS_Calendar oCalendar = (YFS_Calendar) YCPFactory.getCache(
					(YFSContext) getDBContext()).getCalendar(
					(YFSContext) getDBContext(), getCalendar_Key());
			setResourceCalendar(oCalendar);
		}
	}

	/**
	 * Creates one INVResPoolDateCapacity per service slot per date, keyed as start text, a pipe,
	 * end text and a trailing pipe (S|E| for start S and end E). Type is 1 on working days and 0
	 * on others. No quantities are set here; later steps fill them in.
	 */
	private Map createDaySlotMap(YDate oFromDate, YDate oToDate,
			List colServiceSlotsList) {

		cat.beginTimer("createDaySlotMap");
		try {

			Map mDaySlotMap = new HashMap();

			for (YDate oTempDate = getDateCache().getDate(oFromDate, 0); oTempDate
					.lte(oToDate); oTempDate = getDateCache().getDate(oTempDate,
					1)) {

				// Each date is visited once by the loop, so this check only guards against a date
				// string appearing twice.
				if (!mDaySlotMap.containsKey(oTempDate.toString())) {

					boolean isDayWorking = isWorkingDay(oTempDate);

					Map mSlotDateCapMap = new HashMap();

					for (Iterator iter = colServiceSlotsList.iterator(); iter
							.hasNext();) {

						YFS_Service_Slot oServiceSlot = (YFS_Service_Slot) iter
								.next();

						INVResPoolDateCapacity oDateCap = new INVResPoolDateCapacity(
								oTempDate);
						if (isDayWorking) {
							oDateCap.setType(1);
						} else {
							oDateCap.setType(0);
						}
						oDateCap.setStartTime(oServiceSlot.getStart_Time());
						oDateCap.setEndTime(oServiceSlot.getEnd_Time());
						String sKey = oServiceSlot.getStart_Time().getString()
								+ "|" + oServiceSlot.getEnd_Time().getString()
								+ "|";
						oDateCap.setResourcePool(this);
						oDateCap.setServiceSlot(oServiceSlot);

						if (cat.isDebugEnabled()) {
							cat.debug("Service Slot StartTime|EndTime:" + oServiceSlot.getStart_Time() + "|" + oServiceSlot.getEnd_Time());
						}

						mSlotDateCapMap.put(sKey, oDateCap);
					}

					mDaySlotMap.put(oTempDate.toString(), mSlotDateCapMap);
				}
			}
			return mDaySlotMap;
		} finally {
			cat.endTimer("createDaySlotMap");
		}

	}

	/**
	 * Adds a slot with the given times to every date in the range, for capacity records whose
	 * times match no slot in the group. Every date from oFromDate to oToDate must already have an
	 * inner map, as createDaySlotMap provides. The new entries carry no service slot, and because
	 * the key goes in under every date at once, later records with the same times on other dates
	 * find it already present.
	 */
	private void addUndefinedSlotToDaySlotMap(YDate oFromDate, YDate oToDate,
			Map mDaySlotMap, YTime oStartTime, YTime oEndTime) {

		cat.beginTimer("addUndefinedSlotToDaySlotMap");
		try {
			for (YDate oTempDate = getDateCache().getDate(oFromDate, 0); oTempDate
					.lte(oToDate); oTempDate = getDateCache().getDate(oTempDate,
					1)) {

				Map mSlotDateCapMap = (Map) mDaySlotMap.get(oTempDate
						.toString());

				boolean isDayWorking = isWorkingDay(oTempDate);

				INVResPoolDateCapacity oDateCap = new INVResPoolDateCapacity(
						oTempDate);
				if (isDayWorking) {
					oDateCap.setType(1);
				} else {
					oDateCap.setType(0);
				}

				oDateCap.setStartTime(oStartTime);
				oDateCap.setEndTime(oEndTime);
				String sKey = oStartTime.getString() + "|"
						+ oEndTime.getString() + "|";
				oDateCap.setResourcePool(this);

				mSlotDateCapMap.put(sKey, oDateCap);
			}
		} finally {
			cat.endTimer("addUndefinedSlotToDaySlotMap");
		}
	}

	/**
	 * Without a calendar every day counts as working.
	 */
	private boolean isWorkingDay(YDate oDate) {

		boolean isDayWorking = true;

		if (getResourceCalendar() != null) {
			isDayWorking = getResourceCalendar().isDayWorking(oDate);
		}

		return isDayWorking;

	}

	/**
	 * Applies standard capacity to each working date in the map, using the first standard capacity
	 * period whose effective dates contain that date; dates with no such period get no standard
	 * capacity.
	 */
	private void processStdCapctyPerds(YDate oFromDate, YDate oToDate,
			Map mDaySlotMap, boolean bConsiderSupplCap) {

		cat.beginTimer("processStdCapctyPerds");
		try {

			// Iterating the outer key set is safe here: the steps below add slots only inside a
			// date's inner map and never add new dates.
			Collection colDayList = mDaySlotMap.keySet();

			for (Iterator iter2 = colDayList.iterator(); iter2.hasNext();) {
				String sDate =  (String) iter2.next();
				YDate oTempDate = getDateCache().getDate(sDate);

				// If the day is not a working day, skip processing
				if (!isWorkingDay(oTempDate)) {
					continue;
				}

				YFS_Res_Pool_Std_Capacity_Period oPeriod = getEffectivePeriodForDate(oTempDate);

				if (oPeriod != null) {

					processResPoolDowCapcty(oFromDate, oToDate,
							oPeriod.getCapacityPerSlotList(), oTempDate,
							(Map) mDaySlotMap.get(sDate), mDaySlotMap,
							bConsiderSupplCap);

				}
			}
		} finally {
			cat.endTimer("processStdCapctyPerds");
		}
	}

	/**
	 * For validating the promising region
	 * 
	 * @param oDate
	 * @return boolean : If the date is a valid date as per the Resource Pool's
	 *         schedule
	 */
	private boolean isValidForResPoolRegions(final YDate oDate) {
		final List colRegionServicedList = getRegionServicedList();

		/*
		 * get the day of week for the passed in date
		 */
		final int iDayOfWeek = oDate.getDayOfWeek();
		for (final Iterator iter = colRegionServicedList.iterator(); iter
				.hasNext();) {
			final YFS_Res_Pool_Region oResPoolRegion = (YFS_Res_Pool_Region) iter
					.next();

			if ((YFCCommon.equals(oResPoolRegion.getMonday_Valid(), "Y") && iDayOfWeek == 2)
					|| (YFCCommon.equals(oResPoolRegion.getTuesday_Valid(),
							"Y") && iDayOfWeek == 3)
					|| (YFCCommon.equals(oResPoolRegion.getWednesday_Valid(),
							"Y") && iDayOfWeek == 4)
					|| (YFCCommon.equals(oResPoolRegion.getThursday_Valid(),
							"Y") && iDayOfWeek == 5)
					|| (YFCCommon.equals(oResPoolRegion.getFriday_Valid(),
							"Y") && iDayOfWeek == 6)
					|| (YFCCommon.equals(oResPoolRegion.getSaturday_Valid(),
							"Y") && iDayOfWeek == 7)
					|| (YFCCommon.equals(oResPoolRegion.getSunday_Valid(),
							"Y") && iDayOfWeek == 1)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets standard and supplemental capacity from each day-of-week slot definition on the given
	 * date, per that definition's UOM. The std values and the current values are set to the same
	 * numbers; a later override replaces only the current ones, so the std ones stay as the
	 * baseline.
	 */
	private void processResPoolDowCapcty(YDate oFromDate, YDate oToDate, 
			List stdSlotDefn, YDate oTempDate, Map mSlotDateCapMap, Map mDaySlotMap, 
			boolean bConsiderSupplCap) {

		cat.beginTimer("processResPoolDowCapcty");
		try {

			if (cat.isDebugEnabled()) {
				cat.debug("Size of StdSlotDefn through which we iterate is:",
						stdSlotDefn.size());
			}

			for (Iterator iter = stdSlotDefn.iterator(); iter.hasNext();) {
				YFS_Res_Pool_Dow_Capcty oResPoolDowCap = (YFS_Res_Pool_Dow_Capcty) iter
						.next();

				// For supporting multi-UOM
				String sCurrentUom = oResPoolDowCap
						.getUom();
				String sKey = oResPoolDowCap.getStart_Time().getString()
						+ "|" + oResPoolDowCap.getEnd_Time().getString() + "|";

				// A definition whose times match no slot on that date first gets an undefined slot
				// across the whole range. mSlotDateCapMap is the same inner map that call fills,
				// so the lookup right after finds the new entry.
				if (!mSlotDateCapMap.containsKey(sKey)) {
					addUndefinedSlotToDaySlotMap(oFromDate, oToDate, mDaySlotMap,
							oResPoolDowCap.getStart_Time(),
							oResPoolDowCap.getEnd_Time());
				}

				if (cat.isDebugEnabled()) {
					cat.debug("#####Setting quantity fields for UOM: " + sCurrentUom);
				}

				INVResPoolDateCapacity oDateCap = (INVResPoolDateCapacity) mSlotDateCapMap
						.get(sKey);

				double dStdCap = oResPoolDowCap.getCapacityForDay(oDateCap
						.getDate());
				double dSupplCap = oResPoolDowCap
						.getSupplCapacityForDay(oDateCap.getDate());

				oDateCap.setStdCapacity(dStdCap, sCurrentUom);
				oDateCap.setStdSupplCapacity(dSupplCap, sCurrentUom);

				oDateCap.setSupplCapacity(dSupplCap, sCurrentUom);
				oDateCap.setCapacity(dStdCap, sCurrentUom);

				oDateCap.setConsiderSupplementalCapacity(bConsiderSupplCap);
			}
		} finally {
			cat.endTimer("processResPoolDowCapcty");
		}
	}

	/**
	 * Reads the pool's capacity overrides for the inclusive range and applies each one to its date
	 * and slot: current and supplemental capacity for the override's UOM are replaced, and the
	 * entry is flagged as overridden with the reason. Overrides on non-working days are ignored.
	 */
	private void processResPoolCapctyOverrides(YDate oFromDate, YDate oToDate,
			Map mDaySlotMap, boolean bConsiderSupplCap) {

		cat.beginTimer("processResPoolCapctyOverrides");
		try {

			YFCCommon.formatTimestampForSQL(oFromDate);
			YFCCommon.formatTimestampForSQL(oToDate);
		
			PLTQueryBuilder sbWhereClause = getResPoolCpctyOverrideListWC(oFromDate, oToDate);

			if (cat.isDebugEnabled()) {
				cat.debug("######## WHERE Clause to get Capacity Override "
						+ "List: " + sbWhereClause.getReadableWhereClause());
			}

			List colCapOverrideList = YFS_Res_Pool_Capcty_OverrideDBHome
					.getInstance().listWithWhere(getDBContext(), sbWhereClause,
							Integer.MAX_VALUE);

			for (Iterator iter = colCapOverrideList.iterator(); iter.hasNext();) {

				YFS_Res_Pool_Capcty_Override oCapOverride = (YFS_Res_Pool_Capcty_Override) iter
						.next();

				YDate oCapDate = oCapOverride.getCapacity_Date();

				// If the day is not a working day, skip processing
				if (!isWorkingDay(oCapDate)) {
					continue;
				}
				
				// The override date lies inside the queried range, so the map built for that range
				// already has an inner map for it.
				Map mSlotDateCapMap = (Map) mDaySlotMap.get(oCapDate.toString());

				String sKey = oCapOverride.getStart_Time().getString() + "|"
						+ oCapOverride.getEnd_Time().getString() + "|";

				if (cat.isDebugEnabled()) {
					cat.debug("#####StartTime||EndTime||Date"
									+ oCapOverride.getStart_Time()
									+ "||" + oCapOverride.getEnd_Time() + "||"
									+ oCapOverride.getCapacity_Date());
				}

				if (!mSlotDateCapMap.containsKey(sKey)) {
					addUndefinedSlotToDaySlotMap(oFromDate, oToDate, mDaySlotMap,
							oCapOverride.getStart_Time(), oCapOverride
									.getEnd_Time());
				}

				INVResPoolDateCapacity oDateCap = (INVResPoolDateCapacity) mSlotDateCapMap
						.get(sKey);
				// For supporting multi-UOM
				String sCurrentUom = oCapOverride
						.getUom();
				if (cat.isDebugEnabled()) {
					cat.debug("#####Setting the quantity fields for UOM:"
									+ sCurrentUom);
				}
				oDateCap.setCapacity(oCapOverride
						.getCapacity(), sCurrentUom);
				oDateCap.setSupplCapacity(oCapOverride
						.getSupplemental_Capacity(), sCurrentUom);
				oDateCap.setConsiderSupplementalCapacity(bConsiderSupplCap);

				oDateCap.setIsCapacityOverridden(true, sCurrentUom);

				oDateCap.setOverrideReason(oCapOverride.getOverride_Reason(), 
						sCurrentUom);
			}
		} finally {
			cat.endTimer("processResPoolCapctyOverrides");
		}
	}

	/**
	 * Where clause for overrides: this pool's key and CAPACITY_DATE between the two dates,
	 * inclusive at both ends.
	 */
	PLTQueryBuilder getResPoolCpctyOverrideListWC(YDate oFromDate, YDate oToDate) {

		PLTQueryBuilder sbWhereClause = new PLTQueryBuilder(YFS_Res_Pool_Capcty_OverrideDBHome.getInstance());

		sbWhereClause.appendString("RESOURCE_POOL_KEY", "=",
				getResource_Pool_Key());

		sbWhereClause.appendAND().appendYDate("CAPACITY_DATE", ">=", oFromDate);

		sbWhereClause.appendAND().appendYDate("CAPACITY_DATE", "<=", oToDate);

		return sbWhereClause;
	}

	/**
	 * Reads this pool's consumption records for the range and stores the allocated consumption of
	 * each record on its date and slot, per capacity UOM. Unlike overrides, consumptions on
	 * non-working days are applied as well.
	 */
	private void processResPoolCapctyConsmptns(YDate oFromDate, YDate oToDate,
			Map mDaySlotMap) {

		cat.beginTimer("processResPoolCapctyConsmptns");
		try {

			YFCCommon.formatTimestampForSQL(oFromDate);
			YFCCommon.formatTimestampForSQL(oToDate);

			PLTQueryBuilder bldr = getResPoolCpcyConsmptnListWC(oFromDate, oToDate);

			if (cat.isDebugEnabled()) {
				cat.debug("#####WHERE clause to get the CapacityConsmptn records:"
								+ bldr.getReadableWhereClause());
			}

			List colCapConsumptionList = YFS_Res_Pool_Capcty_ConsmptnDBHome
					.getInstance().listWithWhere(getDBContext(), bldr,
							Integer.MAX_VALUE);

			if (colCapConsumptionList != null && cat.isDebugEnabled()) {
				cat.debug("#####Number of CapacityConsumption records returned: "
								+ colCapConsumptionList.size());
			}
			for (Iterator iter = colCapConsumptionList.iterator(); iter
					.hasNext();) {

				YFS_Res_Pool_Capcty_Consmptn oCapConsumption = (YFS_Res_Pool_Capcty_Consmptn) iter
						.next();

				YDate oConsmptnDate = oCapConsumption.getConsumption_Date();
				Map mSlotDateCapMap = (Map) mDaySlotMap.get(oConsmptnDate
						.toString());
				String sKey = oCapConsumption.getStart_Time().getString()
						+ "|" + oCapConsumption.getEnd_Time().getString() + "|";

				if (!mSlotDateCapMap.containsKey(sKey)) {
					addUndefinedSlotToDaySlotMap(oFromDate, oToDate, mDaySlotMap,
							oCapConsumption.getStart_Time(), oCapConsumption
									.getEnd_Time());
				}

				INVResPoolDateCapacity oDateCap = (INVResPoolDateCapacity) mSlotDateCapMap
						.get(sKey); // For multi-UOM

				if (cat.isDebugEnabled()) {
					cat.debug("#####CapacityUOM List contains:"
							+ getCapacityUOMList().toString());
				}
				
				// For each UOM of the pool, the record's value is read through the attribute name
				// for that UOM (AllocatedCapacityConsumed for the primary UOM); a void value
				// leaves that UOM's consumption unset.
				for (Iterator jIter = getCapacityUOMList().iterator(); jIter.hasNext();) {
					
					String sCurrentUom = (String) jIter.next();
					if (!YFCObject.isVoid(oCapConsumption.getAttrForXMLName(
							getCapConsmptnXMLNameForUOM(sCurrentUom)))) {
						
						double dAllocatedConsumption = ((Double) 
								oCapConsumption.getAttrForXMLName(
										getCapConsmptnXMLNameForUOM(sCurrentUom)))
							.doubleValue();

						if (cat.isDebugEnabled()) {
							cat.debug("#####UOM|Qty|StartTime|EndTime::" +
									sCurrentUom + "|" +
									dAllocatedConsumption + "|" +
									oDateCap.getStartTime() + "|" +
								oDateCap.getEndTime());
						}

						oDateCap.setAllocatedConsumption(
							dAllocatedConsumption,
							sCurrentUom
						);
					}
				}
			}
		} finally {
			cat.endTimer("processResPoolCapctyConsmptns");
		}
	}

	/**
	 * Returns the first standard capacity period whose effective start and end dates include the
	 * date, inclusive at both ends, or null when none does; when periods overlap, list order
	 * decides.
	 */
	private YFS_Res_Pool_Std_Capacity_Period getEffectivePeriodForDate(
			YDate oTempDate) {
		List colEffDateRangeList = getEffectiveDateRangeList();
		for (Iterator iter = colEffDateRangeList.iterator(); iter.hasNext();) {
			YFS_Res_Pool_Std_Capacity_Period oPeriod = (YFS_Res_Pool_Std_Capacity_Period) iter
					.next();
			if (oPeriod.getEffective_Start_Date().lte(oTempDate)
					&& oPeriod.getEffective_End_Date().gte(oTempDate)) {
				return oPeriod;
			}
		}

		return null;
	}

	/*
	 * @overrides com.pelmevel.shared.dbi.YFS_Res_Pool#readXML()
	 */
	public YFS_Res_Pool readXML(YFCElement element) {
		// Runs when the pool is read from input. The element is checked before the inherited
		// readXML copies its values, the defaults come after it, and checks that compare with
		// stored values run only for existing records. Each failed check throws a YFCException
		// with its own code; otherwise the inherited readXML's result is returned.
		cat.verbose("#####Entered readXML of YFS_Res_PoolImpl");
		validateElement(element);

		YFS_Res_Pool oldObj = null;

		if (YFCLogUtil.isVerboseEnabled()) {
			cat.verbose("#####Calling readXML of Res_PoolBase with element: "
							+ element.toString());
		}

		oldObj = super.readXML(element);
		// defaultPurpose runs before CapMaintainAtResourceLevel is defaulted further down; a void
		// value already counts as not resource-level there.
		defaultPurpose();
		validateSupervisor();

		validateItemGrpCode(element);
		defaultProviderOrg();
		defaultProviderContactAddress();
		if (!isNewRecord()) {
			validateFixedAttributesNotChanged();
		}

		// A slot group id that resolves to no group for the capacity organization fails with
		// INV10031.
		if (!YFCCommon.isVoid(getService_Slot_Group_Id())
				&& getServiceSlotGroup() == null) {
			// Exception in case an invalid slot grp is provided;
			YFCException ex = new YFCException("INV10031");
			ex.setAttribute("OrganizationKey", getCapacity_Organization_Code());
			ex.setAttribute("ServiceSlotGroupId", getService_Slot_Group_Id());
			throw ex;
		}

		// If All_Regions_Serviced=Y then clear all Res_Pool_Region children
		if ("Y".equalsIgnoreCase(getAll_Regions_Serviced())) {
			// Only stored region rows are deleted; unsaved ones have nothing stored, and replacing
			// the list with an empty one drops both kinds from the object.
			if (getRegionServicedList() != null
					&& getRegionServicedList().size() > 0) {
				Iterator i = getRegionServicedList().iterator();
				while (i.hasNext()) {
					YFS_Res_Pool_Region oResPoolRegion = (YFS_Res_Pool_Region) i
							.next();
					if (!oResPoolRegion.isNewRecord()) {
						oResPoolRegion.delete();
					}
				}
				setRegionServicedList(new ArrayList());
			}
		}

		// If Provides_All_Services=Y then clear all Res_Pool_Item children
		if ("Y".equalsIgnoreCase(getProvides_All_Services())) {
			if (getServicedItemList() != null
					&& getServicedItemList().size() > 0) {
				// Same clearing as for regions: stored item rows are deleted and the list is
				// replaced with an empty one.
				Iterator i = getServicedItemList().iterator();
				while (i.hasNext()) {
					YFS_Res_Pool_Item oResPoolServicedItem = (YFS_Res_Pool_Item) i
							.next();
					if (!oResPoolServicedItem.isNewRecord()) {
						oResPoolServicedItem.delete();
					}
				}
				setServicedItemList(new ArrayList());
			}
		}

		/*
		 * Calendar associated with this Resource Pool's Ship Node
		 * should be either applicable for the Enterprise or node
		 */
		YFS_Calendar oCal = getResourceCalendar();
		// The calendar must belong either to the node itself or to the primary enterprise of the
		// node's organization; anything else fails with INV10032.
		if (oCal != null) {
			YFS_Organization oOrg = (YFS_Organization) YCPFactory.getInstance()
					.getOrganization((YFSContext) getDBContext(),
							getNode_Key());
			if (!YFCCommon
					.equals(oCal.getOrganization_Code(), getNode_Key())
					&& !YFCCommon.equals(oCal.getOrganization_Code(), oOrg
							.getPrimary_Enterprise_Key())) {
				YFCException ex = new YFCException("INV10032");
				ex.setAttribute("Node", getNode_Key());
				ex.setAttribute("CalendarKey", oCal.getCalendar_Key());
				throw ex;
			}
		}
		
		// CapacityMaintainAtResourceLevel cannot change once the pool exists; any change to it
		// fails with INV71_15.
		if(!isNewRecord() && hasAttributeChanged("", "CapacityMaintainAtResourceLevel")){
			YFCException oEx = new YFCException("INV71_15");
			oEx.setAttribute("CapacityMaintainAtResourceLevel", getCap_Maintain_At_Resource_Level());
			throw oEx;			
		}
		
		// New pools with no value get N here, before the overlap checks below read the flag.
		if(isNewRecord() && YFCCommon.isVoid(getCap_Maintain_At_Resource_Level()))
			setCap_Maintain_At_Resource_Level("N");
		// Resource-level pools must have no overlapping slots in their group; pools that restrict
		// concurrent appointments must have no overlapping day-of-week slot definitions.
		if(isCapacityMaintainAtResourceLevel())
			validateOverlappingSlot();
		
		if( restrictMaxConcurrentAppt() )
			validateOverlappingDOWCapacity();
		
		return oldObj;
	}

	/**
	 * Default the Purpose
	 *
	 */
	private void defaultPurpose() {
		// Only new records are defaulted. A void purpose becomes SERVICE; DOCK always restricts
		// concurrent appointments; any other purpose besides SERVICE restricts them when capacity
		// is kept per resource. Existing records keep their stored values.
		if (isNewRecord()) {
			if (YFCCommon.isVoid(getPurpose())) {
				setPurpose("SERVICE");
			} else if (YFCCommon.equals(getPurpose(),
					"DOCK")) {
				setRestrict_Max_Concurrent_Appt("Y");
			} else if (!YFCObject.equals(getPurpose(),
					"SERVICE")
					&& isCapacityMaintainAtResourceLevel()) {
				setRestrict_Max_Concurrent_Appt("Y");
			}
		}
	}

	/**
	 * Hands the overlap check to the slot group; with no group there is nothing to check and it
	 * returns at once.
	 */
	private void validateOverlappingSlot() {
		YFS_Service_Slot_Group oServSlotGrp = getServiceSlotGroup();
		if(YFCElement.isNull(oServSlotGrp))
			return;
		
		oServSlotGrp.hasOverlappingSlots(true);
	}
	
	/**
	 * Within each standard capacity period, every slot definition is compared with every other. A
	 * pair passes only if the second lies wholly before the first (starts earlier and ends at or
	 * before its start) or wholly after it (starts at or after its end and ends later). Example:
	 * 09:00-12:00 and 12:00-15:00 pass; 09:00-12:00 and 11:00-13:00 throw INV75_003 with both sets
	 * of times. Definitions in different periods are not compared.
	 */
	private void validateOverlappingDOWCapacity(){
		Iterator iter = getEffectiveDateRangeList().iterator();

		while (iter.hasNext()) {
			YFS_Res_Pool_Std_Capacity_Period oPerd = (YFS_Res_Pool_Std_Capacity_Period) iter
					.next();
			
			Iterator i = oPerd.getCapacityPerSlotList().iterator();
			while(i.hasNext()){
				YFS_Res_Pool_Dow_Capcty oDOWCap = (YFS_Res_Pool_Dow_Capcty)i.next();
				
				YTime oTimeFrom = oDOWCap.getStart_Time();
				YTime oTimeTo = oDOWCap.getEnd_Time();
				
				Iterator i2 = oPerd.getCapacityPerSlotList().iterator();
				
				while(i2.hasNext()){
					YFS_Res_Pool_Dow_Capcty oTemp = (YFS_Res_Pool_Dow_Capcty)i2.next();
					YTime oTimeFrom2 = oTemp.getStart_Time();
					YTime oTimeTo2 = oTemp.getEnd_Time();

					// A definition is skipped only against itself, by equals, so each pair is
					// checked in both orders.
					if(!(oDOWCap.equals(oTemp)) && 
					   (!((oTimeFrom2.lt(oTimeFrom) && oTimeTo2.lte(oTimeFrom)) ||
						  (oTimeFrom2.gte(oTimeTo) && oTimeTo2.gt(oTimeTo)))))
					{
						YFCException ye = new YFCException("INV75_003");
						ye.setAttribute("Purpose", getPurpose());
						ye.setAttribute("StartTime", oTimeFrom.getString());
						ye.setAttribute("EndTime", oTimeTo.getString());
						ye.setAttribute("StartTime2", oTimeFrom2.getString());
						ye.setAttribute("EndTime2", oTimeTo2.getString());
						throw ye;
					}
				}
				
			}
		}
	}

	/**
	 * Key of the slot group resolved from the capacity organization and slot group id, or null
	 * when none resolves.
	 */
	public String getService_Slot_Group_Key() {
		YFS_Service_Slot_Group oServSlotGroup = getServiceSlotGroup();
		if (oServSlotGroup == null)
			return null;
		return oServSlotGroup.getService_Slot_Group_Key();
	}

	/**
	 * Get the Service Slot Group
	 */

	public YFS_Service_Slot_Group getServiceSlotGroup() {
		// Resolved through the rule manager on every call from the capacity organization and the
		// slot group id; the pool itself keeps no copy.
		YFSContext oEnv = (YFSContext) getDBContext();

		return YFSRuleManager.getServiceSlotGroup(oEnv,
				getCapacity_Organization_Code(), getService_Slot_Group_Id());
	}

	/**
	 * Validates the Element passed as input
	 * 
	 * @param element
	 */

	private void validateElement(YFCElement element) {

		// Validate the input only if its a new record
		if (isNewRecord() && (
				YFCCommon.isVoid(element.getAttribute("ResourcePoolId")) 
				|| YFCCommon.isVoid(element.getAttribute("CapacityOrganizationCode")) 
				|| YFCCommon.isVoid(element.getAttribute("Node"))
				|| YFCCommon.isVoid(element.getAttribute("CapacityUnitOfMeasure"))
		)) {

			// A new pool lacking any of ResourcePoolId, CapacityOrganizationCode, Node or
			// CapacityUnitOfMeasure fails with INV10008, carrying all four input values. Existing
			// pools skip this check but still go through the skill checks.
			YFCException ye = new YFCException("INV10008");
			ye.setAttribute("ResourcePoolId",
					element.getAttribute("ResourcePoolId"));
			ye.setAttribute("CapacityOrganizationCode",
					element.getAttribute("CapacityOrganizationCode"));
			ye.setAttribute("Node", element.getAttribute("Node"));
			ye.setAttribute("CapacityUnitOfMeasure", element.getAttribute("CapacityUnitOfMeasure"));
			throw ye;
		}
	
		valdateServiceSkills(element);
	}

	/**
	 * Only the first ServiceSkills element is read. Each ServiceSkill needs a ServiceSkillId, else
	 * INV10008. A missing OrganizationCode is filled with the catalog organization of the capacity
	 * organization, which is taken from the input for new pools and from the stored value
	 * otherwise.
	 */
	private void valdateServiceSkills(YFCElement element) {
		YFCNodeList lstSkillsNodes = element
				.getElementsByTagName("ServiceSkills");
		if (lstSkillsNodes.getLength() > 0) {

			YFCElement eSkills = (YFCElement) lstSkillsNodes.item(0);
			YFCNodeList lstSkillNodes = eSkills
					.getElementsByTagName("ServiceSkill");

			for (int i = 0; i < lstSkillNodes.getLength(); i++) {
				YFCElement eSkill = (YFCElement) lstSkillNodes.item(i);

				// validate Service Skill ID
				if (YFCCommon.isVoid(eSkill
						.getAttribute("ServiceSkillId"))) {
					YFCException ye = new YFCException("INV10008");
					ye.setAttribute("ServiceSkillId", element
							.getAttribute("ServiceSkillId"));

					throw ye;
				}

				// default Org Code
				if (YFCCommon.isVoid(eSkill.getAttribute("OrganizationCode"))) {
					String sCapOrgCode = " ";

					if (isNewRecord()) {
						sCapOrgCode = element
								.getAttribute("CapacityOrganizationCode");
					} else {
						sCapOrgCode = getCapacity_Organization_Code();
					}

					YFS_Organization oOrg = YFS_OrganizationDBHome.getInstance()
							.selectWithPK(getDBContext(), sCapOrgCode);

					// If that organization is not found, the skill's OrganizationCode is left
					// empty.
					if (oOrg != null) {
						eSkill.setAttribute("OrganizationCode", oOrg
								.getCatalog_Organization_Code());
					}
				}
			}
		}
	}

	/**
	 * Validates that certain attributes are not changed when a Resource Pool is
	 * being updated
	 */
	private void validateFixedAttributesNotChanged() {

		// Node, item group, provider organization and capacity organization cannot change after
		// creation; changing one fails with INV10023, INV10022, INV10024 or INV10025 respectively,
		// carrying the new and stored values.
		if (super.hasAttributeChanged("", "Node")) {
			YFCException ye = new YFCException("INV10023");
			ye.setAttribute("Ship Node Passed", getNode_Key());
			ye.setAttribute("Ship Node found in DB", (String) getOldValue("Node"));
			throw ye;
		}

		if (super.hasAttributeChanged("", "ItemGroupCode")) {

			YFCException ye = new YFCException("INV10022");
			ye.setAttribute("Iterm Group Code Passed", getItem_Group_Code());
			ye.setAttribute("Iterm Group Code Found In Database",
					(String) getOldValue("ItemGroupCode"));
			throw ye;
		}

		if (super.hasAttributeChanged("", "ProviderOrganizationCode")) {
			YFCException ye = new YFCException("INV10024");
			ye.setAttribute("Provider Organization found in DB",
					getProvider_Organization_Code());
			ye.setAttribute("Provider Organization Node Passed",
					(String) getOldValue("ProviderOrganizationCode"));
			throw ye;
		}

		if (super.hasAttributeChanged("", "CapacityOrganizationCode")) {
			YFCException ye = new YFCException("INV10025");
			ye.setAttribute("Capacity Organization found in DB",
					getCapacity_Organization_Code());
			ye.setAttribute("Capacity Organization Node Passed",
					(String) getOldValue("CapacityOrganizationCode"));
			throw ye;
		}
	}

	/**
	 * Validates the Item Group Code
	 * 
	 * @param element
	 */
	private void validateItemGrpCode(YFCElement element) {
		// Checked only for new pools: the input item group must be DS or PS, else INV10004.
		// Existing pools keep their stored code through validateFixedAttributesNotChanged.
		if (isNewRecord()) {
			// Validate Resource Type only for New Records
			if (!YFCCommon.equals(element.getAttribute("ItemGroupCode"),
					"DS")
					&& !YFCCommon.equals(element.getAttribute("ItemGroupCode"),
							"PS")) {

				YFCException ye = new YFCException("INV10004");
				ye.setAttribute("ResourceType", element
						.getAttribute("ItemGroupCode"));
				throw ye;
			}
		}
	}

	/**
	 * Validates the service supervisor id
	 */

	public void validateSupervisor() {

		// A void supervisor is allowed. Otherwise the login id must match a user whose
		// organization is the pool's node, else YCP0084.
		String sSupervisor = getService_Supervisor_Id();

		if (!YFCCommon.isVoid(sSupervisor)) {

			YFS_User oUser = YFS_UserDBHome.getInstance().selectWithLoginID(
					(YFSContext) getDBContext(), sSupervisor);

			if (oUser == null
					|| !YFCCommon.equals(oUser.getOrganization_Key(),
							getNode_Key())) {
				YFCException ex = new YFCException("YCP0084");
				ex
						.setAttribute("ServiceSupervisorId",
								sSupervisor);
				throw ex;
			}
		}

	}

	// Defaults the provider org; to be called after all the validations
	// Must be called after validation to Item Group Code and Capacity Org Code

	private void defaultProviderOrg() {
		// Only for PS or DS pools with no provider: the provider becomes the owner of the pool's
		// ship node, read from cache. readXML calls this after the item group check so the group
		// is known to be valid.
		if ((YFCCommon.equals(getItem_Group_Code(),
				"PS") || YFCCommon
				.equals(getItem_Group_Code(),
						"DS"))
				&& YFCCommon.isVoid(getProvider_Organization_Code())) {

			YFS_Ship_Node oShipNode = (YFS_Ship_Node) YCPFactory.getCache(
					(YFSContext) getDBContext()).getShipNode(
					(YFSContext) getDBContext(), getNode_Key());
			setProvider_Organization_Code(oShipNode
					.getOwner_Key());
		}
	}

	private void defaultProviderContactAddress() {
		YFS_Organization oProviderOrg;
		
		// Runs only when no contact address is set and a provider is known. The provider's contact
		// person info is passed to getUpdatedPersonInfo with this table name, and the result and
		// its key are stored on the pool; a null result leaves the key empty, and a provider with
		// no contact info changes nothing.
		if (getProviderContactAddress() == null
				&& !YFCCommon.isVoid(getProvider_Organization_Code())) {
			oProviderOrg = (YFS_Organization) YCPFactory.getInstance()
			.getOrganization((YFSContext) getDBContext(),
					getProvider_Organization_Code());

			if( oProviderOrg.getContactPersonInfo() != null ){

				YFS_Person_Info piFromTran = (YFS_Person_Info) YSCFactory
					.getInstance().getUpdatedPersonInfo(
						(YFSContext) getDBContext(),
						oProviderOrg.getContactPersonInfo(), getTableName());
				setProviderContactAddress(piFromTran);
				String sPersonInfoKey = "";
				if (piFromTran != null) {
					sPersonInfoKey = piFromTran.getPerson_Info_Key();
				}
				setProvider_Contact_Address_Key((sPersonInfoKey));
			}
		}
	}

	/*
	 * Builds the input for the external capacity user exit from the given
	 * service lines, calls the user exit with the capacity org as enterprise
	 * and creates the day slot map from its output.
	 */

	public Map getExternalCapacityAndCreateDaySlotMap( final YFSContext oEnv,
			final YDate oFromDate,
			final YDate oToDate,
			final Collection colServiceLines,
			final boolean bConsiderSupplementalCapacity,
			final String sWorkOrderReference,
			final String sMode ) {

		// First check if the input is valid
		if (colServiceLines == null || colServiceLines.size() < 1) {
			// A null or empty line collection returns an empty map without calling the user exit.
			return new HashMap();
		}

		// Create a input xml
		YFCDocument oUEInputDoc = YFCDocument.createDocument("ResourcePoolCapacity");
		YFCElement eUEInputElem = oUEInputDoc.getDocumentElement();
		eUEInputElem.setAttribute("StartDate", oFromDate );
		eUEInputElem.setAttribute("EndDate", oToDate);
		eUEInputElem.setAttribute("ResourcePoolKey",
				getResource_Pool_Key());
		eUEInputElem
				.setAttribute("ResourcePoolId", getResource_Pool_Id());
		eUEInputElem.setAttribute("Node", getNode_Key());
		eUEInputElem.setAttribute("CapacityOrganizationCode",
				getCapacity_Organization_Code());
		eUEInputElem.setAttribute("ConsiderSupplementalCapacity",
				bConsiderSupplementalCapacity);
		eUEInputElem.setAttribute("WorkOrderReference",
				sWorkOrderReference);
		eUEInputElem.setAttribute("Mode", sMode);

		YFCElement eServiceRequests = eUEInputElem.getOwnerDocument()
				.createElement("ServiceRequests");

		for (Iterator i = colServiceLines.iterator(); i.hasNext();) {

			YFSPromiseSrvcLineProxy oSrvcLine = (YFSPromiseSrvcLineProxy) i
					.next();

			YFCElement eServiceRequest = eUEInputElem.getOwnerDocument()
					.createElement("ServiceRequest");
			eServiceRequest.setAttribute("ServiceRequestId", oSrvcLine
					.getServiceRequestId());

			// Quantities are written as the decimal text of the double, so two units become 2.0.
			double requiredCapacity = oSrvcLine.getTotalRequiredQty();

			eServiceRequest.setAttribute("RequiredCapacity", String.valueOf(
					requiredCapacity));
			eServiceRequest.setAttribute("PreAllocatedCapacity",
					String.valueOf(oSrvcLine.getPrereservedQty()));
			eServiceRequest.setAttribute("PromisedApptStartDate",
					oSrvcLine.getDeliveryStartTS());
			eServiceRequest.setAttribute("PromisedApptEndDate",
					oSrvcLine.getDeliveryEndTS());
			
			// Call Multi-UOM Code below
			final List oAddnlRequestedUOMList = oSrvcLine
					.getAdditionalCapacityUOMList();
			// Additional limits are sent only when the line asks for extra UOMs and the pool has
			// secondary UOMs, and only for UOMs whose type the pool is limited by. The required
			// quantity is converted into the pool's UOM of the same type, so the user exit sees
			// these amounts in the pool's UOMs.
			if (oAddnlRequestedUOMList.size() > 0 && getSecondaryUomList()
					.size() > 0) {
				
				YFCElement addnlCapLimitsElem = eServiceRequest
				.createChild("AdditionalCapacityLimits");
				final Iterator oAddnlUOMIter = oAddnlRequestedUOMList
						.iterator();
				
				while (oAddnlUOMIter.hasNext()) {
					final String sUOM = (String) oAddnlUOMIter.next();
					
					if (isLimitedByDimension(sUOM)) {
						
						final String sResPoolAddnlUOM = 
							getAdditionalCapacityUOMForUOM(sUOM).getUom();
						
						final YFCElement addnlCapLimitElem = 
							addnlCapLimitsElem.createChild("AdditionalCapacityLimit");
						
						addnlCapLimitElem.setAttribute("CapacityUnitOfMeasure", 
								sResPoolAddnlUOM);
						addnlCapLimitElem.setAttribute("RequiredCapacity",
								String.valueOf(
										oUomHelper.convertUOM(
												sUOM, 
												sResPoolAddnlUOM, 
												oSrvcLine.getTotalRequiredQty(
														sUOM),
												oEnv)
										)
						);//end String.value
						
						addnlCapLimitElem.setAttribute("PreAllocatedCapacity", 
								String.valueOf(
										oSrvcLine.getPrereservedQty(sUOM)));
					}
				}				
			}
			// Multi-UOM code ends here
			
			if (YFCDoubleUtils.greaterThan(oSrvcLine.getPrereservedQty(), 0.0)
					&& YFCCommon.equals(getResource_Pool_Key(), oSrvcLine
							.getReservationResourcePoolKey())) {
				// Built only for a line with prereserved capacity whose reservation is on this
				// same pool; it gives the reserved date, start and end times, quantity, capacity
				// reference and node.
				YFCElement eCurrentAllocation = eUEInputElem
						.getOwnerDocument().createElement(
								"CurrentCapacityAllocation");
				eServiceRequest.appendChild(eCurrentAllocation);
				eCurrentAllocation.setAttribute("StartTime", oSrvcLine
						.getReservationStartDate().getYTime());
				eCurrentAllocation.setAttribute("EndTime", oSrvcLine
						.getReservationEndDate().getYTime());
				eCurrentAllocation.setAttribute("Date", oSrvcLine
						.getReservationStartDate().getYDate());
				eCurrentAllocation.setAttribute("Capacity", oSrvcLine
						.getPrereservedQty());
				eCurrentAllocation.setAttribute("CapacityReference",
						oSrvcLine.getCapacityReference());
				eCurrentAllocation.setAttribute("Node",
						oSrvcLine.getShipnode_Key());
				
				//populate additional capacity if required
				if (oAddnlRequestedUOMList.size() > 0 && getSecondaryUomList()
						.size() > 0) {
					YFCElement addnlCapLimitsElem = eCurrentAllocation
					.createChild("AdditionalCapacityLimits");
					final Iterator oAddnlUOMIter = oAddnlRequestedUOMList
							.iterator();
					
					while (oAddnlUOMIter.hasNext()) {
						final String sUOM = (String) oAddnlUOMIter.next();
						
						if (isLimitedByDimension(sUOM)) {
							
							final String sResPoolAddnlUOM = 
								getAdditionalCapacityUOMForUOM(sUOM).getUom();
							
							final YFCElement addnlCapLimitElem = 
								addnlCapLimitsElem
									.createChild("AdditionalCapacityLimit");
							
							addnlCapLimitElem.setAttribute(
									"CapacityUnitOfMeasure", sResPoolAddnlUOM);
							addnlCapLimitElem.setAttribute("Capacity",
									oSrvcLine
										.getPrereservedQty(sResPoolAddnlUOM));
						}
					}				
				} 
				// End of Copying the Prereserved Multi-UOMs
			}
			// Skills are sent only for lines that have at least one skill.
			if( oSrvcLine.getSkillSetList() != null && oSrvcLine.getSkillSetList().size() > 0) {
				appendSkillSetsElement(oEnv, eServiceRequest, oSrvcLine);
			}

			// The ship-to PersonInfo is passed in the request as the
			// address receiving the service

			YFS_Person_Info oPersonInfo = null;
			if (oSrvcLine.getShipToPersonInfo() != null) {
				oPersonInfo = oSrvcLine.getShipToPersonInfo();
			}

			if (oPersonInfo != null) {
				YFCElement ePersonInfo = oPersonInfo.getXML(eUEInputElem
						.getOwnerDocument(), null, "ServiceAddress");
				// Audit, lock and history attributes are removed so that only address data is
				// passed to the user exit as the ServiceAddress of the request.
				ePersonInfo.removeAttribute("Modifyprogid");
				ePersonInfo.removeAttribute("Createprogid");
				ePersonInfo.removeAttribute("Modifyuserid");
				ePersonInfo.removeAttribute("Createuserid");
				ePersonInfo.removeAttribute("isHisory");
				ePersonInfo.removeAttribute("Createts");
				ePersonInfo.removeAttribute("Modifyts");
				ePersonInfo.removeAttribute("Lockid");
				ePersonInfo.removeAttribute("isHistory");
				ePersonInfo.removeAttribute("ErrorTxt");
				eServiceRequest.importNode(ePersonInfo);
			}
			eServiceRequests.appendChild(eServiceRequest);

		}
		eUEInputElem.appendChild(eServiceRequests);

		if (YFCLogUtil.isVerboseEnabled()) {
			cat
					.verbose("** Input for GetExternalResourcePoolCapacity :"
							+ eUEInputElem.getString());
		}
		// Call Capacity Service using UE
		YFCDocument oUEOutputDoc = callGetExternalResourcePoolCapacity(oEnv,
				oUEInputDoc);

		if (YFCLogUtil.isVerboseEnabled()) {
			if(oUEOutputDoc != null)	
				cat.verbose("** Output from GetExternalResourcePoolCapacity : "
							+ oUEOutputDoc.getString());
            else
            	cat.verbose("** No output from GetExternalResourcePoolCapacity ");
		}
		// parse oUEOutputDoc and create DaySlotMap
		return parseAndCreateDaySlotMap(oEnv, oUEOutputDoc, oFromDate, oToDate);
	}

	/**
	 * Adds one ServiceSkill element with its id per skill of the line, all under a single
	 * ServiceSkills element.
	 */
	private static void appendSkillSetsElement(YFSContext oEnv, YFCElement eServiceRequest, YFSPromiseSrvcLineProxy oSrvcLine) {
		YFCElement eSkillSets = eServiceRequest.getOwnerDocument().createElement("ServiceSkills");
		eServiceRequest.appendChild(eSkillSets);

		for( Iterator i = oSrvcLine.getSkillSetList().iterator(); i.hasNext() ;) {
			YFS_Service_Skill oSkillSet = (YFS_Service_Skill) i.next();
			
			YFCElement eSkill = eSkillSets.getOwnerDocument().createElement("ServiceSkill");
			eSkill.setAttribute("ServiceSkillId", oSkillSet.getService_Skill_Id() );

			eSkillSets.appendChild(eSkill);
		}
	}

	/**
	 * Calls the UE for retrieving external capacity info
	 * 
	 * @param oEnv
	 * @param oInDoc
	 * @return
	 */
	private YFCDocument callGetExternalResourcePoolCapacity(YFSContext oEnv, YFCDocument oInDoc) {

		// The enterprise code parameter is set before the user exit is fetched. With no user exit
		// configured the result is null, which parseAndCreateDaySlotMap turns into an empty map.
		try {
			YFCDocument oExtDoc = null;
			// set enterprisecode as the argument for UE call
			oEnv.setUEParam("EnterpriseCode", getCapacity_Organization_Code());
			// call the UE
			YFSGetExternalResourcePoolCapacityUE oUe = (YFSGetExternalResourcePoolCapacityUE) oEnv
					.getUserExit("yfs.ue.getExternalResourcePoolCapacity.class");
			if (oUe != null) {
				oExtDoc = YFCDocument.getDocumentFor(oUe
						.getExternalResourcePoolCapacity(oEnv
						.getEnvironment(), oInDoc
						.getDocument()));
			}
			return oExtDoc;
		} catch (YFSUserExitException e) {

			// A user exit error that has an error code keeps that code and description; otherwise
			// its message is used. Both cases name the user exit on the thrown exception.
			if (!YFCCommon.isVoid(e.getErrorCode())) {
				YFCException ex = new YFCException(e, e.getErrorCode(), e.getErrorDescription());
				ex.setAttribute("UserExit", "yfs.ue.getExternalResourcePoolCapacity.class");
				throw ex;
			}

			YFCException ex = new YFCException(e, e.getMessage());
			ex.setAttribute("UserExit", "yfs.ue.getExternalResourcePoolCapacity.class");
			throw ex;
		}
	}

	/**
	 * Builds the day slot map from the user exit output. For each date in the range, each
	 * ServiceSlot element becomes one capacity entry whose slot comes from getServiceSlot, so
	 * times unknown to the group get an UNDEFINED slot. Capacity is taken from the Date child
	 * whose Date equals the current date; a slot with no such child gets no capacity for that
	 * date.
	 */
	private Map parseAndCreateDaySlotMap(YFSContext oEnv, YFCDocument oInDoc,
			YDate oFromDate, YDate oToDate) {
		Map mDaySlotMap = new HashMap();

		if (oInDoc == null) {
			return mDaySlotMap;
		}
		YFCNodeList oServSlotNdList = oInDoc
				.getElementsByTagName("ServiceSlot");
		for (YDate oTempDate = getDateCache().getDate(oFromDate, 0); oTempDate
				.lte(oToDate); oTempDate = getDateCache().getDate(oTempDate, 1)) {
			if (!mDaySlotMap.containsKey(oTempDate.toString())) {
				boolean isDayWorking = isWorkingDay(oTempDate);
				Map mSlotDateCapMap = new HashMap();
				for (int i = 0; i < oServSlotNdList.getLength(); i++) {
					YFCElement eSlotElem = (YFCElement) oServSlotNdList
							.item(i);
					YTime oSlotStartTime = eSlotElem.getTimeAttribute("StartTime");
					YTime oSlotEndTime = eSlotElem.getTimeAttribute("EndTime");
					YFCNodeList oDateNdList = eSlotElem
							.getElementsByTagName("Date");

					// Construct the INVResPoolDateCapacity obj
					INVResPoolDateCapacity oDateCap = new INVResPoolDateCapacity(
							oTempDate);
					if (isDayWorking) {
						oDateCap.setType(1);
					} else {
						oDateCap.setType(0);
					}

					oDateCap.setStartTime(oSlotStartTime);
					oDateCap.setEndTime(oSlotEndTime);
					oDateCap.setServiceSlot(getServiceSlot(oEnv,
							oSlotStartTime, oSlotEndTime));

					if (cat.isDebugEnabled()) {
						cat.debug("Service Slot StartTime|EndTime:" + oSlotStartTime + "|" + oSlotEndTime);
					}

					oDateCap.setResourcePool(this);
					if (!YFCCommon.isVoid(eSlotElem
							.getAttribute("CapacityReference"))) {
						oDateCap.setCapacityReference(eSlotElem
								.getAttribute("CapacityReference"));
					}

					// Service request ids are gathered from every Date child of the slot,
					// including children for other dates, since that part sits outside the date
					// check.
					for (int i2 = 0; i2 < oDateNdList.getLength(); i2++) {
						YFCElement eDateElem = (YFCElement) oDateNdList.item(i2);
						if (eDateElem.getYDateAttribute("Date").equals(
								oTempDate)) {
							/* For supporting Additional capacities */
							oDateCap.setCapacity(eDateElem.getDoubleAttribute("Capacity"));
							if (eDateElem.getChildElement("AdditionalCapacityLimits") != null) {
								for(YFCIterable children = eDateElem.getChildElement("AdditionalCapacityLimits").getChildren(); ((Iterator) children).hasNext();) {
									YFCElement eAddnlCap = (YFCElement) ((Iterator) children).next();
									
									// setting each of the additional capacities against the corresponding UOM
									if (!YFCObject.isVoid(eAddnlCap.getAttribute("CapacityUnitOfMeasure"))) {
										oDateCap.setCapacity(eAddnlCap.getDoubleAttribute("Capacity"), 
												eAddnlCap.getAttribute("CapacityUnitOfMeasure"));
									} 								
								}
							}
						}

						YFCNodeList oServiceRequestList = eDateElem
								.getElementsByTagName("ServiceRequest");

						if (oServiceRequestList != null
								&& oServiceRequestList.getLength() > 0) {
							for (int i3 = 0; i3 < oServiceRequestList
									.getLength(); i3++) {
								YFCElement eServiceReqElement = (YFCElement) oServiceRequestList
										.item(i3);
								// The first id creates the list and later ids are appended to it.
								if (oDateCap.getColServiceRequests() == null) {
									List colServiceRequestIds = new ArrayList();
									colServiceRequestIds
											.add(eServiceReqElement
													.getAttribute("ServiceRequestId"));
									oDateCap
											.setColServiceRequestIds(colServiceRequestIds);
								} else {
									oDateCap
											.addColServiceRequestIds(eServiceReqElement
													.getAttribute("ServiceRequestId"));
								}
							}
						}
					}
					
					// Unlike maps built from the slot group, this key ends with the trimmed
					// capacity reference, so two ServiceSlot elements with the same times but
					// different references stay apart, while the same times and reference leave
					// only the later one.
					String sKey = oDateCap.getStartTime().getString() + "|"
							+ oDateCap.getEndTime().getString() + "|"
							+ oDateCap.getCapacityReference().trim();
					mSlotDateCapMap.put(sKey, oDateCap);
				}
				mDaySlotMap.put(oTempDate.toString(), mSlotDateCapMap);
			}
		}
		return mDaySlotMap;
	}

	/**
	 * Time zone of the locale of the pool's ship node, read from cache.
	 */
	public String getTimezone() {
		YFS_Ship_Node node = (YFS_Ship_Node) YCPFactory.getCache((YFSContext) getDBContext()).getShipNode(
				(YFSContext) getDBContext(), getNode_Key());
		YFCLocale locale = YFCLocale.getYFCLocale(node.getLocalecode());
		return locale.getTimezone();
	}

	/**
	 * Returns the group's slot with exactly these times if there is one; otherwise a new slot
	 * object described as UNDEFINED with the given times, which is also what a pool with no slot
	 * group gets.
	 */
	public YFS_Service_Slot getServiceSlot(YFSContext oEnv, YTime oStartTime,
			YTime oEndTime) {
		YFS_Service_Slot_Group oSlotGrp = getServiceSlotGroup();
		YFS_Service_Slot oSlot = null;
		if (oSlotGrp != null) {
			oSlot = oSlotGrp.getServiceSlot(oStartTime, oEndTime);
			if (oSlot != null)
				return oSlot;
		}

		// No matching slot in the group; create an undefined one
		oSlot = YFS_Service_Slot.newInstance(oEnv);
		oSlot.setServiceSlotDesc("UNDEFINED");
		oSlot.setStart_Time(oStartTime);
		oSlot.setEnd_Time(oEndTime);

		return oSlot;
	}

	/**
	 * Collects the skill key of each service skill linked to the pool, in list order.
	 */
	public List getCollectionOfSkillKeys() {
		List colSkills = new ArrayList();
		for (Iterator i = getServiceSkillList().iterator(); i.hasNext();) {
			YFS_Res_Pool_Service_Skill oSkill = (YFS_Res_Pool_Service_Skill) i
					.next();
			colSkills.add(oSkill.getService_Skill().getService_Skill_Key());
		}
		return colSkills;
	}

	/**
	 * Only an exact Y counts; a void or any other value means capacity is kept at pool level.
	 */
	public boolean isCapacityMaintainAtResourceLevel() {
		if (YFCCommon.equals(getCap_Maintain_At_Resource_Level(),
				"Y")) {
			return true;
		} else
			return false;
	}

	/**
	 * Groups this pool's consumptions in the range by service resource key. The resource is found
	 * through the cache by the consumption's pool key and resource id, and consumptions whose
	 * resource is not found are dropped. Without a capacity check the map is empty.
	 */
	private Map getConsumptionsForDateRange(YDate oFromDate, YDate oToDate,
			boolean bCheckCapacity) {

		Map mRetMap = new HashMap();

		if (!bCheckCapacity)
			return mRetMap;

		YFCCommon.formatTimestampForSQL(oFromDate);
		YFCCommon.formatTimestampForSQL(oToDate);

		PLTQueryBuilder bldr = getResPoolCpcyConsmptnListWC(oFromDate, oToDate);

		List colCapConsumptionList = YFS_Res_Pool_Capcty_ConsmptnDBHome
				.getInstance().listWithWhere(getDBContext(), bldr,
						Integer.MAX_VALUE);

		for (Iterator iter = colCapConsumptionList.iterator(); iter.hasNext();) {

			YFS_Res_Pool_Capcty_Consmptn oCapCsmpt = (YFS_Res_Pool_Capcty_Consmptn) iter
					.next();

			YFS_Service_Resource oServRes = null;

			oServRes = (YFS_Service_Resource) INVFactory.getCache(
					(YFSContext) getDBContext()).getServiceResource(
					(YFSContext) getDBContext(),
					oCapCsmpt.getResource_Pool_Key(), oCapCsmpt
							.getService_Resource_ID());

			if (oServRes == null)
				continue;

			List colCmptList = (List) mRetMap.get(oServRes
					.getService_Resource_Key());
			if (colCmptList != null)
				colCmptList.add(oCapCsmpt);
			else {
				colCmptList = new ArrayList();
				colCmptList.add(oCapCsmpt);
				mRetMap.put(oServRes.getService_Resource_Key(), colCmptList);
			}
		}

		return mRetMap;
	}

	/**
	 * Get a where clause which retrieves Capacity Consumptions based on
	 * Capacity Date range.
	 * 
	 * @param oFromDate
	 * @param oToDate
	 * @return
	 */
	PLTQueryBuilder getResPoolCpcyConsmptnListWC(YDate oFromDate, YDate oToDate) {

		// Where clause for consumptions: this pool and CONSUMPTION_DATE within the range,
		// inclusive at both ends.
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Res_Pool_Capcty_ConsmptnDBHome.getInstance());

		qBldr.appendString("RESOURCE_POOL_KEY", "=",
				getResource_Pool_Key());

		qBldr.appendAND().appendYDate("CONSUMPTION_DATE", ">=", oFromDate);

		qBldr.appendAND().appendYDate("CONSUMPTION_DATE", "<=", oToDate);

		return qBldr;
	}
	
	/**
	 * The following method obtains the UOMType Mapping Record based on 
	 * the item group of this resource pool.
	 * @return the YFS_Capacity_Uom_Type object relevant to this resource pool.
	 */
	public YFS_Capacity_Uom_Type getCapacityAndUOMTypeMappingRecord() {
		  // Selects the UOM type mapping record for the pool's item group through the query
		  // builder.
		  YFSContext oCtx = (YFSContext)getDBContext();
		  final String sWhere = "WHERE ITEM_GROUP_CODE= '" + 
			getItem_Group_Code() +
			"'";
		  final PLTQueryBuilder bldr = new PLTQueryBuilder(
		  	YFS_Capacity_Uom_TypeDBHome.getInstance());
		  bldr.appendString("ITEM_GROUP_CODE", "=", getItem_Group_Code());
		  return YFS_Capacity_Uom_TypeDBHome.getInstance()
		  	.selectWithWhere(oCtx, bldr);
	} //end getCapacityAndUOMTypeMappingRecord

	/**
	 * This method performs the lookup for a 
	 * certain Capacity UOM, and obtains
	 * the applicable XML Tag Name to use
	 * for Consumption Processing
	 * 
	 * @param sCapacityUOM
	 *            The applicable UOM
	 * @return The Applicable XML Tag Name
	 */
	public String getCapConsmptnXMLNameForUOM(String sCapacityUOM) {		
		// The primary capacity UOM maps to AllocatedCapacityConsumed; any other UOM goes through
		// the type mapping record, which gives null when its type matches no attribute.
		if (YFCObject.equals(sCapacityUOM, getCapacity_Uom())) { 
			return "AllocatedCapacityConsumed";
		} else {
			return getConsumptionXMLNameForAdditionalUOM(sCapacityUOM);
		}
		
	}
	
	/**
	 * This method performs the lookup for a 
	 * certain Capacity UOM, and obtains
	 * the applicable XML Tag Name to use
	 * for Consumption Processing
	 * 
	 * @param sCapacityUOM
	 *            The applicable UOM
	 * @return The Applicable XML Tag Name
	 */
	public String getConsmptnDtlXMLNameForUOM(String sCapacityUOM) {		
		// Same lookup for detail records, where the primary UOM's attribute is Capacity.
		if (YFCObject.equals(sCapacityUOM, getCapacity_Uom())) { 
			return "Capacity";
		} else {
			return getConsumptionXMLNameForAdditionalUOM(sCapacityUOM);
		}
		
	}    	
    
	/**
	 * This method returns the Tag Name to be used based on the
	 * UOM passed in.
	 * 
	 * @param sCapacityUOM The UOM for which we wish to perform the lookup
	 * @return  The applicable Tag Name.
	 */    	
private String getConsumptionXMLNameForAdditionalUOM(String sCapacityUOM) {
    	// Finds which attribute of the item group's UOM type mapping record holds this UOM's type,
    	// then strips UOMType from that attribute's name. The first match in getXMLAttributeNames
    	// order wins; with no match the name stays empty and the result is null.
    	final YFS_Capacity_Uom_Type oCapUomType = 
    					getCapacityAndUOMTypeMappingRecord();
    	final String sUomType = getCapacityUOMType(sCapacityUOM);
    	String sAttribute = "";
		
		for (Iterator iter = YFS_Capacity_Uom_Type.getXMLAttributeNames().iterator(); iter
			.hasNext();) {
				
            String sXMLName = (String) iter.next();
            if (
			YFCObject.equals((Object) oCapUomType.getAttrForXMLName(sXMLName), (Object) sUomType)) {
                sAttribute = sXMLName;
                break;
            }
        }
    	
    	return massageXMLName(sAttribute);
    }

/**
 * This method takes every UOMType XML Name and chops off
 * the term UOMType in the name. 
 * E.g. TimeUOMType becomes Time
 *  
 * @param sXMLName The name of an XML field in Yantra Format
 * @return The Converted XML Name which can be passed into the Java/Yantra
 * API
 */
private String massageXMLName(String sXMLName) {
    String sBegin;
    String sEnd;
    if( !YFCObject.isVoid(sXMLName)){
	    // The name must contain UOMType: for a non-empty name without it, indexOf gives -1 and
	    // substring throws. The text before and after the first occurrence is joined, so only that
	    // occurrence is removed.
	    int iIndex = sXMLName.indexOf("UOMType");
	    sBegin = sXMLName.substring(0, iIndex);
	    sEnd = sXMLName.substring(iIndex + "UOMType".length(), sXMLName.length());
	    return sBegin.concat(sEnd);
    }
    return null;
}

/**
 * This method returns the tag name of the field
 * in the Resource Pool object that corresponds
 * to the UOM Type passed in.
 * 
 * @param sCapUomType The UOM Type for which we need the tag name 
 * @return Capacity if sCapUomType corresponds to the
 * Resource Pool Capacity UOM. Otherwise, works out the appropriate
 * XML Name for the UOM in the Resource Pool object, that
 * corresponds to this UOMType.
 */

public String getConsmptnDtlXMLNameForUOMType(String sCapUomType) {
	
	// The primary UOM's type maps to Capacity; any other type uses the secondary UOM of that type,
	// and the result is null when the pool has none.
	if (YFCObject.equals(sCapUomType, getCapacityUOMType(getCapacity_Uom()))) {
		return "Capacity";
	} else {
		final YFS_Res_Pool_Secondary_Uom oSecUOM = 
						getAdditionalCapacityUOMForUOMType(sCapUomType);
		
		if (oSecUOM != null) {
			return oSecUOM.getConsmptnXMLNameForUOM();
		}
	}
	return null;
}

/**
 * This method obtains a List object consisting of the XML Names
 * of ConsumptionDetail entity records.
 * @return A list of XMLNames for 
 * YFS_Res_Pool_Consmptn_Dtls that correspond to the
 * Capacity UOM Fields in the Resource Pool Object.
 */
public List getConsmptnDtlCapacityXMLNames() {
	// Puts the primary UOM's entry first, then one per secondary UOM in list order, the same order
	// getCapacityUOMList uses.
	List colConsmptnDtlXMLNames = new ArrayList();
	colConsmptnDtlXMLNames.add("Capacity");

	for (Iterator iter = getSecondaryUomList().iterator(); iter.hasNext();) {
	    YFS_Res_Pool_Secondary_Uom oSecondaryUOM = (YFS_Res_Pool_Secondary_Uom) iter
                    .next();
            		
		colConsmptnDtlXMLNames.add(getConsumptionXMLNameForAdditionalUOM(
				oSecondaryUOM.getUom()));
	    
	}
	return colConsmptnDtlXMLNames;
}

/**
 * This method obtains a List object consisting of the XML Names
 * of Allocated Capacity records of ConsumptionDetail entity records.
 * @return A list of XMLNames for 
 * YFS_Res_Pool_Capcty_Consmptn that correspond to the
 * Capacity UOM Fields in the Resource Pool Object.
 */
public List getCapConsmptnCapacityXMLNames() {
	// Same as the detail names, except that the primary entry is AllocatedCapacityConsumed;
	// secondary names come from the same lookup, so they match in both lists.
	List colCapConsmptnXMLNames = new ArrayList();
	colCapConsmptnXMLNames.add("AllocatedCapacityConsumed");

	for (Iterator iter = getSecondaryUomList().iterator(); iter.hasNext();) {
	    YFS_Res_Pool_Secondary_Uom oSecondaryUOM = (YFS_Res_Pool_Secondary_Uom) iter
                    .next();
            		
		colCapConsmptnXMLNames.add(getConsumptionXMLNameForAdditionalUOM(
				oSecondaryUOM.getUom()));
	    
	}
	return colCapConsmptnXMLNames;
}
/**
 * Reverse of the name lookups: Capacity gives the primary UOM; otherwise the first secondary UOM
 * whose computed name equals the input is returned, and an unknown name gives null.
 */
public String getUOMForConsmptnDtlXMLName(String sConsumptionXMLName) {
	 if (YFCObject.equals(sConsumptionXMLName, "Capacity")) {
	        return getCapacity_Uom();
	    }

	    for (Iterator iter 
	    	= getSecondaryUomList().iterator(); iter.hasNext();) {
	        final YFS_Res_Pool_Secondary_Uom oSecondaryUOM = (YFS_Res_Pool_Secondary_Uom) 
	        	iter.next();
	        final String sUOM = oSecondaryUOM.getUom();
	        
	        if (YFCObject.equals(
	        			getConsumptionXMLNameForAdditionalUOM(sUOM), 
	        			sConsumptionXMLName)) {
	            return sUOM;
	        }
	    }
	    return null;

}
/**
 * Retrieves the Resource Pool's Capacity UOM that has the same UOM type
 * as the UOM passed in.
 * @param sUOM A valid UOM
 * @return The Capacity UOM or the Secondary UOM of the same UOM type,
 * null if none is defined.
 */
public String getResPoolUOMForUOM(String sUOM) {
	// Maps any UOM to the pool's UOM of the same type: the primary UOM if the types match, else
	// the matching secondary UOM, else null.
	final String sUOMType = getCapacityUOMType(sUOM);
	if (YFCObject.equals(sUOMType, getCapacityUOMType(getCapacity_Uom()))) {
		return getCapacity_Uom();
	} else {
		final YFS_Res_Pool_Secondary_Uom oSecUOM = 
			getAdditionalCapacityUOMForUOMType(sUOMType);
		
		if (oSecUOM != null) {
			return oSecUOM.getUom();
		}
	}
	return null;
}
    
/**
 * Gets the corresponding additional capacity UOM defined
 * for the value of sCapacityUOM.
 * @param sCapacityUOM The applicable UOM
 * @return The YFS_Res_Pool_Secondary_Uom object associated with 
 * this UOM Type. Null if none is defined.
 */
private YFS_Res_Pool_Secondary_Uom getAdditionalCapacityUOMForUOM(
        String sCapacityUOM) {
    // The type comes from the cached getCapacityUOMType, so repeated calls do not repeat the
    // lookup.
    return getAdditionalCapacityUOMForUOMType(getCapacityUOMType(
    		sCapacityUOM));
}

/**
 * Gets the corresponding additional capacity UOM defined
 * for the value of sCapacityUOMType.
 * @param sCapacityUOMType The applicable UOM Type
 * @return The YFS_Res_Pool_Secondary_Uom object associated with
 * this UOM Type. Null if none is defined.
 */
private YFS_Res_Pool_Secondary_Uom getAdditionalCapacityUOMForUOMType(
	String sCapacityUOMType) {
    // When several secondary UOMs share a type, the first in list order wins.
    for (Iterator iter = getSecondaryUomList().iterator(); iter.hasNext();) {
	    YFS_Res_Pool_Secondary_Uom oRPSecUom = (YFS_Res_Pool_Secondary_Uom) iter.next();
	    if (YFCObject.equals(getCapacityUOMType(
	    			oRPSecUom.getUom()), sCapacityUOMType)) {
	            return oRPSecUom;
	    }
	}
    return null;
}
    
/**
 * Checks if the Capacity UOM is limited by the dimension
 * that is passed in.
 * @param sCapacityUOM The UOM that we want to check for.
 * @return True if the Resource Pool uses a Capacity UOM that is part of
 * the UOM to check.
 */
public boolean isLimitedByDimension(String sCapacityUOM){
	final String sUOMType = getCapacityUOMType(sCapacityUOM);
	return isLimitedByUOMType(sUOMType);
}

/**
 * Checks if the Capacity UOM is limited by the dimension
 * that is passed in.
 * @param sResourceType The UOMType that we want to check for.
 * @return True if the Resource Pool uses a Capacity UOM that is part of
 * the dimension the UOM belongs to.
 */
public boolean isLimitedByUOMType(String sResourceType){
    // Check the whole Capacity List to decide
	if (YFCObject.equals(sResourceType, getCapacityUOMType(getCapacity_Uom()))) {
		return true;
	}

	// True when the type equals the primary UOM's type or the type of any secondary UOM; otherwise
	// false.
	for (Iterator iter = getSecondaryUomList().iterator(); iter.hasNext();) {
	    final YFS_Res_Pool_Secondary_Uom oRPSecUom = (YFS_Res_Pool_Secondary_Uom) iter.next();
	    if (YFCObject.equals(sResourceType, getCapacityUOMType(
	    			oRPSecUom.getUom()))) {
	            return true;
	    }
    }

    return false;
}

/**
 * This method obtains a List containing all UOMs
 * defined at the Resource Pool level.
 * @return A List that contains the Capacity UOM and all the
 * Secondary UOMs
 */
public List getCapacityUOMList() {
    // The list is filled only while empty, so the first call settles its contents for this object;
    // callers get this same list object, not a copy.
    if (colCapacityUomList.size() == 0) {
		colCapacityUomList.add(getCapacity_Uom());
		for (Iterator iter = getSecondaryUomList().iterator(); iter.hasNext();) {
		    YFS_Res_Pool_Secondary_Uom oResPoolSecUom = (YFS_Res_Pool_Secondary_Uom) iter
	                    .next();
		    colCapacityUomList.add(oResPoolSecUom.getUom());	
		}
    }
    return colCapacityUomList;
}

/**
 * This method looks up the UOMType for the UOM passed in
 * @param sCapacityUOM The UOM supposedly belonging to the Resource Pool
 * @return The UOMType for the UOM, null if the UOM passed is null
 */
public String getCapacityUOMType(String sCapacityUOM) {
	// Null input returns null and leaves the cache alone. Otherwise the type comes from
	// mUomTypeMap, or is looked up once and stored, including a null result.
	if (!YFCObject.isNull(sCapacityUOM)) {
		if (mUomTypeMap.containsKey(sCapacityUOM)) {
			return (String)(String) mUomTypeMap.get(sCapacityUOM);
		} else {
			if (cat.isDebugEnabled()) 
				cat.debug("Putting new record in mUomTypeMap for Uom:", 
						sCapacityUOM);
			
			final String sUomType = 
				oUomHelper.getUOMTypeForUOM((YFSContext) getDBContext(), sCapacityUOM);			
			mUomTypeMap.put(sCapacityUOM, sUomType);
			return sUomType;
		}
	}
    return null;
}

/**
 * Creates a Day Slotted Map given the earliest and latest dates,
 * along with the relevant Capacity Consumption information.
 * @param oFromDate Starting date for which we will need to obtain
 * a capacity map
 * @param oToDate Ending date for which we will need to obtain a
 * capacity map.
 * @param mResourceConsumptionsMap The map of Consumption records pertaining
 * to the dates. It should be organized in a way that queries the map
 * by using the applicable Service Resource Key, after which it can retrieve
 * the list of YFS_Res_Pool_Capcty_Consmptn records.
 * @return A hash map containing Date-Keyed Capacity Information of the
 * form <date,  capacity map>, for every date in the schedule.
 */
private Map createDaySlotMapForDefineResourceRP(YDate oFromDate, 
		YDate oToDate, 
		Map mResourceConsumptionsMap, 
		boolean bCheckCapacity) {
	
	// When concurrent appointments are restricted, every resource's consumptions go into one list
	// and each resource is given the whole pool's consumption with false. Otherwise each resource
	// is given only its own list, which is null if it has none, with true.
	Map mDaySlotMap = new HashMap();
	Map resourceCapacity = null; 
	List consumptions = null;
	
	if(restrictMaxConcurrentAppt() ){
		consumptions = new ArrayList();
		for( Iterator i = mResourceConsumptionsMap.keySet().iterator(); i.hasNext(); ){
			String sKey = (String) i.next();
			consumptions.addAll( (List) mResourceConsumptionsMap.get(sKey) );
		}
	}
	
	// Only resources with an assignment that overlaps the range take part; each resource's map is
	// merged into the pool map date by date.
	for( Iterator i = getAssignedServiceResourceList(oFromDate, oToDate).iterator(); i.hasNext(); ){
		YFS_Service_Resource oServRes = (YFS_Service_Resource) i.next();
		
		if( !restrictMaxConcurrentAppt() ){
			consumptions = (List) mResourceConsumptionsMap.get(oServRes.getService_Resource_Key());
			resourceCapacity = oServRes.getDayCapacityMapForRP( oFromDate, oToDate, consumptions, true, this, bCheckCapacity );
		}else{
			resourceCapacity = oServRes.getDayCapacityMapForRP( oFromDate, oToDate, consumptions, false, this, bCheckCapacity );
		}
		
		addToRPMap( mDaySlotMap, resourceCapacity );
	}
	return mDaySlotMap;
}

/**
 * Merges per date: dates new to the pool map get an empty inner map, and slot entries are copied
 * with putAll, so an entry whose key already exists is replaced by the resource's entry.
 */
private void addToRPMap( Map daySlotMap, Map resourceCapacity ){
	for( Iterator i = resourceCapacity.keySet().iterator(); i.hasNext(); ){
		String key = (String) i.next();
		if( !daySlotMap.containsKey(key) ){
			daySlotMap.put(key, new HashMap());
		}
		Map slotMap = (Map) daySlotMap.get(key);
		Map resourceSlotMap = (Map) resourceCapacity.get(key);
		slotMap.putAll(resourceSlotMap);
	}
}

/**
 * True only when the capacity UOM is set and a TIME-type item UOM master exists for it within this
 * item group and capacity organization.
 */
public boolean hasTimeBasedCapacityUom() {
	if( YFCCommon.isVoid(getCapacity_Uom()) ) {
		return false;
	}
	
	if( YFSRuleManager.getItemUOMMaster( (YFSContext) getDBContext(), getCapacity_Uom(), getItem_Group_Code()
													, "TIME", getCapacity_Organization_Code() ) != null ) {
		return true;
	}
	return false;
}

/**
 * Only an exact Y restricts concurrent appointments.
 */
public boolean restrictMaxConcurrentAppt() {
	if ( YFCCommon.equals( getRestrict_Max_Concurrent_Appt(), "Y" ) ) {
		return true;
	}
	return false;
}

/**
 * Returns the smallest whole number of concurrent appointments allowed by any day-of-week slot of
 * the date's period that overlaps the given times, and records that slot's times under StartTime
 * and EndTime in oMaxNumOfConcurrentApptDates. With no period, no overlapping slot or no positive
 * capacity, the result is Integer.MAX_VALUE and the map is untouched.
 */
public int getMaxNumOfConcurrentAppt( YDate oDate, YTime oStartTime, YTime oEndTime, Map oMaxNumOfConcurrentApptDates ) {
	int iLowestMaxNumOfConcurrentAppt = Integer.MAX_VALUE;
	
	YFS_Res_Pool_Std_Capacity_Period oPerd = getEffectivePeriodForDate(oDate);
	
	if ( oPerd == null )
		return iLowestMaxNumOfConcurrentAppt;

	for(Iterator i = oPerd.getCapacityPerSlotList().iterator() ; i.hasNext(); ){
		YFS_Res_Pool_Dow_Capcty oDowCap = (YFS_Res_Pool_Dow_Capcty) i.next();
		
		// Overlap is strict: a slot from 10:00 to 12:00 overlaps a request of 11:00-13:00, but a
		// slot from 13:00 to 14:00 does not, since it starts at the requested end.
		if( !oDowCap.getStart_Time().gte(oEndTime) && !oDowCap.getEnd_Time().lte(oStartTime) ) {
			double dMaxNumOfConcurrentAppt = oDowCap.getCapacityForDay(oDate);

			if(YFCDoubleUtils.greaterThan (dMaxNumOfConcurrentAppt, 0.00)) {
				// Fractional capacity ends up rounded up: 2.3 and 2.6 both give 3, because a
				// rounded value below the original is raised by one.
				double dRoundOffVal = YFCDoubleUtils.roundOff( dMaxNumOfConcurrentAppt, 0 );

				if(YFCDoubleUtils.lessThan(dRoundOffVal,dMaxNumOfConcurrentAppt))
					dRoundOffVal++;
				
				// On a tie the first slot found is kept, since only a strictly lower value
				// replaces the recorded times.
				if( iLowestMaxNumOfConcurrentAppt > (int) dRoundOffVal ) {
					iLowestMaxNumOfConcurrentAppt = (int) dRoundOffVal;
					
					oMaxNumOfConcurrentApptDates.put("StartTime", oDowCap.getStart_Time());
					oMaxNumOfConcurrentApptDates.put("EndTime", oDowCap.getEnd_Time());
				}
			}
		}
	}
	
	return iLowestMaxNumOfConcurrentAppt;
}

/**
 * Collects the start and end times of every day-of-week slot in every period. A slot whose end is
 * before its start, such as 22:00 to 02:00, crosses midnight, so its end time goes to the
 * crossover set instead; equal start and end count as not crossing.
 */
public void getUniqueDOWCapTimes( Set colDOWCapTimeSet, Set colCrossOverDOWCapEndTimeSet ){
	for( Iterator i = getEffectiveDateRangeList().iterator(); i.hasNext(); ){
		YFS_Res_Pool_Std_Capacity_Period oPerd = (YFS_Res_Pool_Std_Capacity_Period) i.next();
		
		for( Iterator i2 = oPerd.getCapacityPerSlotList().iterator(); i2.hasNext(); ){
			YFS_Res_Pool_Dow_Capcty oDOWCap = (YFS_Res_Pool_Dow_Capcty) i2.next();
			
			if( !oDOWCap.getEnd_Time().before(oDOWCap.getStart_Time()) ) {
				colDOWCapTimeSet.add(oDOWCap.getStart_Time());
				colDOWCapTimeSet.add(oDOWCap.getEnd_Time());
			} else {
				colDOWCapTimeSet.add(oDOWCap.getStart_Time());
				colCrossOverDOWCapEndTimeSet.add(oDOWCap.getEnd_Time());
			}
		} // getCapacityPerSlotList()
	} // getEffectiveDateRangeList()
} // getUniqueDOWCapTimes()

/**
 * Applies only to pools with a slot group: for every date in the range, consumption is pushed up
 * the slot hierarchy first and availability is pushed down after it. Child entries are linked to
 * their parent entries on the way.
 */
public void propagateConsumptionAndAvailability( 
		YDate oFromDate, 
		YDate oToDate, 
		Map mDaySlotMap, 
		YFS_Service_Resource oResource) {
	cat.beginTimer("propagateConsumptionAndAvailability");
	try {
		
		YFS_Service_Slot_Group oSerSlotGroup = getServiceSlotGroup();
		
		// If no attached service slot group, then return the map as it is. 
		if( !YFCObject.isVoid(getServiceSlotGroup()) ) {
		
			// The up pass starts at the leaf slots, the down pass at the level 0 roots.
			List oLeafLevelSlotList = oSerSlotGroup.getLeafLevelSlotList();   //get the lowest level slots
			List oRootLevelSlotList = oSerSlotGroup.getSlotsAtLevel(0);  //get the root level slots
			// The reference must match the key suffix used when the map was built: empty for the
			// pool-level map (keys S|E|), or the trimmed resource id and key joined by a pipe for
			// a resource.
			String sCapacityRef = oResource == null ? "" : oResource.getService_Resource_ID().trim() + 
					"|" + oResource.getService_Resource_Key().trim();
			
			// trigger consumption up the hierarchy 
			// consumption at each level should include availability of all its child slots
			// as it is being availed by the children when needed.
		
			propagateCapctyConsumptionsUpTheHierarchy( oFromDate, 
					oToDate,
					oLeafLevelSlotList, 
					mDaySlotMap, sCapacityRef );
		
			// trigger availability down the hierarchy. 
			// including availabilities of all its parents
			// as a parent slot's capacity can be availed by the child slot
			// if sufficient capacity is avaible in the child slot.
		
			propagateAvailabilityDownTheHierarchy( oFromDate,
					oToDate,
					oRootLevelSlotList,
					mDaySlotMap, sCapacityRef );
		}
	} finally {
		cat.endTimer("propagateConsumptionAndAvailability");
	}	
}

/**
 * Walks upward one level at a time from the given slots. For each non-root slot and each date, the
 * parent's consumption from children grows by the child's own allocated consumption plus what the
 * child already got from its children, per UOM. Example: children with 2 and 3 under a parent
 * starting at 0 give it 5; that parent's own parent then gets its allocation plus 5.
 */
private void propagateCapctyConsumptionsUpTheHierarchy( 
		YDate oFromDate, 
		YDate oToDate, 
		List oChildSlotList, 
		Map mDaySlotMap,
		String sCapacityRef) {
	
	cat.beginTimer("propagateCapctyConsumptionsUpTheHierarchy");
	try {
		List oParentSlotList = new ArrayList();
		for( Iterator iter = oChildSlotList.iterator(); iter.hasNext(); ){
			YFS_Service_Slot oChildSlot = (YFS_Service_Slot) iter.next();

			// No parent for a root level slot. 
			// No consumption and transfer list from them
			// Only children from them
			if( oChildSlot.isRoot() ) {
				continue;
			}

			YFS_Service_Slot oParentSlot = oChildSlot.getParent_Service_Slot();
			if( !oParentSlotList.contains(oParentSlot) ) {
				oParentSlotList.add(oParentSlot);
			}

			for (YDate oTempDate = getDateCache().getDate(oFromDate, 0); oTempDate
					.lte(oToDate); oTempDate = getDateCache().getDate(oTempDate, 
							1)) {
				// Both the child and the parent entry must exist for every date in the range; the
				// map built from the slot group provides them.
				Map mSlotDateCapMap = (Map) mDaySlotMap.get(oTempDate.toString());
				String sKey = oChildSlot.getStart_Time().getString() +
						"|" + oChildSlot.getEnd_Time().getString() + 
						"|" + sCapacityRef	;
				String sParentKey = oParentSlot.getStart_Time().getString() +
						"|" + oParentSlot.getEnd_Time().getString() + 
						"|" + sCapacityRef;
				
				INVResPoolDateCapacity oChildCapacity = (INVResPoolDateCapacity) mSlotDateCapMap.get(sKey);
				INVResPoolDateCapacity oParentCapacity = (INVResPoolDateCapacity) mSlotDateCapMap.get(sParentKey);
					
				// The parent link is set only once, so the first pass that reaches a child decides
				// it.
				if( oChildCapacity.getParent() == null ) {
					oChildCapacity.setParent( oParentCapacity );
				}
					
				for (Iterator jIter = getCapacityUOMList().iterator(); jIter.hasNext();) {
					String sCurrentUom = (String) jIter.next();
					
					double dChildrenCons = oParentCapacity.getConsumptionFromChildren(sCurrentUom)
						+ oChildCapacity.getAllocatedConsumption(sCurrentUom)
						+ oChildCapacity.getConsumptionFromChildren(sCurrentUom);
					
					if (YFCLogUtil.isVerboseEnabled()) {
						cat.verbose("Date|CapacityUom|SlotStartTime|EndTime|ConsFromChildren::" +
								oTempDate.toString() + "|" + sCurrentUom
								+ "|" + oParentCapacity.getStartTime() + "|" +
								oParentCapacity.getEndTime() + "|"
								+ dChildrenCons);
					}
					oParentCapacity.setConsumptionFromChildren(dChildrenCons,
							sCurrentUom);
				}
			}
		}

		// The distinct parents of this level become the next level; recursion stops once a level
		// holds only roots, since no parents are collected then.
		if( oParentSlotList.size() > 0 ) {
			propagateCapctyConsumptionsUpTheHierarchy(oFromDate, oToDate, oParentSlotList, mDaySlotMap, sCapacityRef);
		}
	} finally {
		cat.endTimer("propagateCapctyConsumptionsUpTheHierarchy");
	}
}

/**
 * Walks down from the root slots one level at a time. For each non-leaf parent and each date,
 * every child records the parent's current availability per UOM as its parent slot availability.
 * All children of this level then form the next level, so a parent is always handled before its
 * children.
 */
private void propagateAvailabilityDownTheHierarchy(
		YDate oFromDate, 
		YDate oToDate, 
		List oParentSlotList, 
		Map mDaySlotMap, 
		String sCapacityRef) {
	
	cat.beginTimer("propagateAvailabilityDownTheHierarchy");
	try {
		List oNewChildSlotList = new ArrayList();
		for( Iterator iter = oParentSlotList.iterator(); iter.hasNext(); ){
			YFS_Service_Slot oParentSlot = (YFS_Service_Slot) iter.next();

			YDate oTempDate = getDateCache().getDate(oFromDate, 0);

			// Leaves have no children, so they add nothing to the next level.
			if( oParentSlot.isLeaf() )
				continue;

			oNewChildSlotList.addAll( oParentSlot.getChildServiceSlotList() );

			for(; oTempDate.lte(oToDate); oTempDate = getDateCache().getDate(oTempDate, 1)) {
				Map mSlotDateCapMap = (Map) mDaySlotMap.get(oTempDate.toString());
				List oChildSlotList = oParentSlot.getChildServiceSlotList();

				for( Iterator iter2 = oChildSlotList.iterator(); iter2.hasNext(); ){
					YFS_Service_Slot oChildSlot = (YFS_Service_Slot) iter2.next();

					String sKey = oChildSlot.getStart_Time().getString() + 
							"|" + oChildSlot.getEnd_Time().getString() + 
							"|" + sCapacityRef;
					String sParentKey = oParentSlot.getStart_Time().getString() + 
							"|" + oParentSlot.getEnd_Time().getString() + 
							"|" + sCapacityRef;

					INVResPoolDateCapacity oChildCapacity = (INVResPoolDateCapacity) mSlotDateCapMap.get(sKey);
					INVResPoolDateCapacity oParentCapacity = (INVResPoolDateCapacity) mSlotDateCapMap.get(sParentKey);
					if( oChildCapacity.getParent() == null ) {
						oChildCapacity.setParent(oParentCapacity);
					}

					for (Iterator jIter = getCapacityUOMList().iterator(); jIter.hasNext();) {
					    String sCurrentUom = (String) jIter.next();
					    
						if (YFCLogUtil.isVerboseEnabled()) {
							cat.verbose("Date|CapacityUom|SlotStartTime|EndTime|ParentAvailability::" + 
									oTempDate.toString() + "|" + sCurrentUom	+ "|" + 
									oParentCapacity.getStartTime() + "|" + oParentCapacity.getEndTime() + "|" +
									oParentCapacity.getAvailability(sCurrentUom)); 
						}
						oChildCapacity.setParentSlotAvailability(oParentCapacity.getAvailability(sCurrentUom), 
								sCurrentUom);
					}
				}				
			}
		}

		// Recursion ends when a level has no non-leaf slots.
		if( oNewChildSlotList.size() > 0 ) {
			propagateAvailabilityDownTheHierarchy(oFromDate, oToDate, oNewChildSlotList, mDaySlotMap, sCapacityRef);
		}
	} finally {
		cat.endTimer("propagateAvailabilityDownTheHierarchy");
	}	
}

/**
 * Translates a detail attribute name to the consumption attribute name: only Capacity changes, to
 * AllocatedCapacityConsumed; secondary UOM names are the same for both, because both come from the
 * same lookup.
 */
public String getCapConsXMLNameForConsDtlXMLName(String sConsDtlXMLName) {
	if (YFCObject.equals( sConsDtlXMLName, "Capacity" )) {
		return "AllocatedCapacityConsumed";
	}
	return sConsDtlXMLName;
}

/**
 * Returns each distinct resource with an assignment that overlaps the range, in assignment order.
 * An assignment counts unless it starts after oToDate or ends before oFromDate; a resource
 * assigned more than once is listed once.
 */
public List getAssignedServiceResourceList(YDate oFromDate, YDate oToDate){
	List oResourceList = new ArrayList();
	
	for(Iterator oIter = getResourcePoolAssignmentList().iterator(); oIter.hasNext(); ){
		YFS_Service_Resource_Assignment oAssignment = (YFS_Service_Resource_Assignment) oIter.next();
		
		if(!YFCDateUtils.GT(oAssignment.getAssignment_Start_Date(), oToDate, false) &&
			!YFCDateUtils.LT(oAssignment.getAssignment_End_Date(), oFromDate, false))
		{		
			YFS_Service_Resource oResource = oAssignment.getServiceResource();
		
			if( !oResourceList.contains(oResource) ){
				oResourceList.add(oResource);
			}
		}
	}
	
	return oResourceList;
}

/**
 * Same overlap test, but returns the assignments themselves, for one resource or, with a null
 * resource, for all resources.
 */
public List getResourceAssignmentList(YFS_Service_Resource oResource, YDate oFromDate, YDate oToDate){
	List oResourceAssignmentList = new ArrayList();

	for(Iterator oIter = getResourcePoolAssignmentList().iterator(); oIter.hasNext(); ){
		YFS_Service_Resource_Assignment oAssignment = (YFS_Service_Resource_Assignment) oIter.next();

		if((oResource == null) || (YFCObject.equals(oResource.getService_Resource_Key(), oAssignment.getService_Resource_Key()))){
			if(!YFCDateUtils.GT(oAssignment.getAssignment_Start_Date(), oToDate, false) &&
					!YFCDateUtils.LT(oAssignment.getAssignment_End_Date(), oFromDate, false))
			{		
				oResourceAssignmentList.add(oAssignment);

			}
		}
	}
	
	return oResourceAssignmentList;
}

/**
 * Set and read only through the two transactInWorkDay methods below.
 */
private boolean bTransactionInWorkDay = false;

public void transactInWorkDay( boolean bTransactionInWorkDay ){
	this.bTransactionInWorkDay = bTransactionInWorkDay;
}

public boolean transactInWorkDay(){
	return bTransactionInWorkDay;
}

/**
 * Memo for isSlotSpanningAllowed; null means not yet computed, and once set it is not recomputed
 * for this object.
 */
private Boolean bSlotSpanningAllowed = null;

public boolean isSlotSpanningAllowed() {
	if( bSlotSpanningAllowed == null ) {
		YFCDataBuf oDataBuf = new YFCDataBuf();
		oDataBuf.append("EnterpriseCode", getCapacity_Organization_Code());

		// Spanning needs all of: capacity kept per resource, a slot group that is not
		// hierarchical, a time-based capacity UOM, and the CAPACITY_SLOT_SPANNING_ALLOWED
		// inventory rule set to Y for the capacity organization. The && chain stops at the first
		// false, so later lookups are skipped.
		boolean bResult = isCapacityMaintainAtResourceLevel() && getServiceSlotGroup() != null &&
				!getServiceSlotGroup().isHierarchalSlotGroup() && hasTimeBasedCapacityUom() &&
				YFCCommon.equals("Y", YFSRuleManager.getSystemRules( (YFSContext) getDBContext(), oDataBuf, 
				"INVENTORY", "CAPACITY_SLOT_SPANNING_ALLOWED") );

		bSlotSpanningAllowed = new Boolean( bResult );
		if(cat.isDebugEnabled()) {
			cat.debug( "SlotSpanning Allowed (" + bSlotSpanningAllowed.booleanValue() + ")for Resource Pool " + 
					getResource_Pool_Id() );
		}
	}

	return bSlotSpanningAllowed;
}

/**
 * Gives back to a capacity map the quantity one consumption detail took from it, in the primary
 * capacity UOM, starting at the detail's date and slot and moving along the chain of next date
 * capacities.
 */
public void compensateForConsumptionDetailsInMap(
		YFS_Res_Pool_Consmptn_Dtls oConsDtls, Map mapCapacity, String sCapRef) {
	
	cat.beginTimer("compensateForConsumptionDetailsInMap");
	try {
		
		String sDateKey = oConsDtls.getResPoolCapctyConsmptn().getConsumption_Date().toString();
		String sStartTime = oConsDtls.getResPoolCapctyConsmptn().getStart_Time().toString();
		String sEndTime = oConsDtls.getResPoolCapctyConsmptn().getEnd_Time().toString();
		boolean bIsOverridden = oConsDtls.getBooleanIsCapacityOverridden();
		Map mapDateCaps = (Map) mapCapacity.get(sDateKey);
		// Nothing happens when the date or the slot key is absent from the map.
		if( mapDateCaps == null ) { return;	}		
		String sKey = sStartTime + "|" + sEndTime + "|" + sCapRef.trim();
	
		INVResPoolDateCapacity oDateCap = (INVResPoolDateCapacity)	mapDateCaps.get(sKey);
		if( oDateCap == null )		return;
	
		final String sCapacityUOM = 
			getCapacity_Uom();
		
		// A detail is compensated at most once per slot entry: its key is recorded before any
		// change, so a second call with the same detail returns here.
		if(oDateCap.getConsumptionDetailKeysCompensatedList().contains(oConsDtls.getRes_Pool_Consmptn_Dtls_Key()) ) {
			return;
		}
	
		oDateCap.getConsumptionDetailKeysCompensatedList().add(oConsDtls.getRes_Pool_Consmptn_Dtls_Key());
	
		double dTotalConsumptionToRemove = oConsDtls.getCapacity();

		// Null marks the first pass; afterwards this holds the amount given back at the current
		// entry, which the loop step subtracts from the remaining total.
		Double dNextAmountToRemove = null; 
		// On the first entry, consumption drops by the whole detail quantity and the amount given
		// back is the rise in raw available quantity. Later entries give back the smaller of their
		// capacity and what is left. Example: a detail of 5 whose first slot rises from 1 to 4
		// gives back 3, leaving 2; a next slot with capacity 4 gives back min(4, 2) = 2, leaving
		// 0, so the loop stops.
		for( INVResPoolDateCapacity oCurDateCap = oDateCap;
			 	( oCurDateCap != null && YFCDoubleUtils.greaterThan(dTotalConsumptionToRemove, 0.0) ) ; 
				oCurDateCap = oCurDateCap.getNextDateCap(), dTotalConsumptionToRemove -= dNextAmountToRemove.doubleValue() ){
	
			if( dNextAmountToRemove == null ) {
				double dRawBefore = oCurDateCap.getRawAvailableQty(true); // value before
			
				oCurDateCap.setAllocatedConsumption(oCurDateCap.getAllocatedConsumption(sCapacityUOM) - 
						dTotalConsumptionToRemove, sCapacityUOM);
				
				// Non-overridden consumption is reduced only for details that were not made while
				// capacity was overridden.
				if(!bIsOverridden) {
					oCurDateCap.setAllocatedNonoverriddenConsumption(oCurDateCap.
							getAllocatedNonoverriddenConsumption(sCapacityUOM) -	dTotalConsumptionToRemove,
							sCapacityUOM);
				}

				double dRawAfter = oCurDateCap.getRawAvailableQty(true);  //value after

				dNextAmountToRemove = new Double( dRawAfter - dRawBefore );
			}
		
			else {
				dNextAmountToRemove = new Double( Math.min(oCurDateCap.getCapacity(sCapacityUOM), dTotalConsumptionToRemove ) );
			
				// Later entries still reduce allocated consumption by the whole remaining amount,
				// not just by the amount given back there.
				oCurDateCap.setAllocatedConsumption(
						oCurDateCap.getAllocatedConsumption(sCapacityUOM) - 
						dTotalConsumptionToRemove, sCapacityUOM );

				if(!bIsOverridden) {
					oCurDateCap.setAllocatedNonoverriddenConsumption(
							oCurDateCap.getAllocatedNonoverriddenConsumption(sCapacityUOM) - 
							dTotalConsumptionToRemove, sCapacityUOM);
				}
			}
		
			// Each entry's resource available capacity grows by exactly the amount given back at
			// that entry.
			oCurDateCap.setResourceAvailableCapacity(
					oCurDateCap.getResourceAvailableCapacity(sCapacityUOM) + 
					dNextAmountToRemove.doubleValue(), sCapacityUOM);
		} //end of for loop
		
		// Slot Spanning
		if( oConsDtls.getResPoolCapctyConsmptn().getResourcePool().isSlotSpanningAllowed() &&
				oConsDtls.getResPoolCapctyConsmptn().getServiceResource() != null ) {
			// Reached only when slot spanning is allowed on the consumption's pool and the
			// consumption has a resource; that resource then recomputes adjacent capacities across
			// the whole slot map of this date.
			YDate oTempDate = oConsDtls.getResPoolCapctyConsmptn().getConsumption_Date();
			oConsDtls.getResPoolCapctyConsmptn().getServiceResource()
				.calculateAdjacentCapacitiesSingleDate( (Map) mapCapacity.get(oTempDate.toString()), getCapacity_Uom() );
		}
	} finally {
		cat.endTimer("compensateForConsumptionDetailsInMap");
	}
}

/**
 * On a copy-node insert, a provider equal to the source node is switched to the target node before
 * the row is inserted; other providers are kept as they are.
 */
public void insertNoKeyGen ( )  {
	String isCopyNodeCall = (String)getAttribute("isCopyNodeCall");
	
	if (YFCObject.equals(isCopyNodeCall, "Y")) {
		String sToNode = (String) getAttribute("CopyNodeTo");
		String sFromNode = (String) getAttribute("CopyNodeFrom");
		
		if(YFCObject.equals(getProvider_Organization_Code(), sFromNode)) {
			setProvider_Organization_Code(sToNode);
		} 
	} 	

	super.insertNoKeyGen();
}

}
