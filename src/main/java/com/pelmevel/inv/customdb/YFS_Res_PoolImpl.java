/*
 * Builds per-date, per-slot capacity maps for a resource pool and validates and defaults pool data
 * before it is saved. The main path is getDaySlotMap. It creates one INVResPoolDateCapacity per
 * date and slot, keyed by "start|end|" strings. It then fills capacity either from precomputed
 * availability rows or from standard periods plus overrides, applies recorded consumptions, and
 * pushes consumption up and availability down the slot hierarchy. Pools whose capacity is kept per
 * service resource instead merge maps built by each assigned resource. readXML, insertNoKeyGen and
 * update run the validations and inventory defaults, and several lazily filled instance caches
 * (slot group, availability rows, UOM types, related inventory pools, attribute map) mean that
 * later calls see what was loaded first.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.inv.business.inventory.db.endpoint.capacityavailability.CapacityAvailabilityEndpoints;
import com.pelmevel.inv.business.resourcepool.INVManageResourcePool;
import com.pelmevel.inv.business.resourcepool.INVResPoolDateCapacity;
import com.pelmevel.inv.business.resourcepool.INVResourcePoolLockManager;
import com.pelmevel.shared.dbclasses.YFS_Capacity_Uom_TypeDBHome;
import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_PoolDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Capcty_ConsmptnDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Capcty_OverrideDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Consmptn_DtlsDBHome;
import com.pelmevel.shared.dbclasses.YFS_Service_ResourceDBHome;
import com.pelmevel.shared.dbclasses.YFS_UserDBHome;
import com.pelmevel.shared.dbi.YFS_Calendar;
import com.pelmevel.shared.dbi.YFS_Capacity_Availability;
import com.pelmevel.shared.dbi.YFS_Capacity_Uom_Type;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Person_Info;
import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Attr;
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
import com.pelmevel.shared.inv.INVCapacityAvailability;
import com.pelmevel.shared.inv.INVConstants;
import com.pelmevel.shared.inv.INVErrorCodes;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVLiterals;
import com.pelmevel.shared.inv.YFSResourcePoolAttributeCommon;
import com.pelmevel.shared.omp.promising.YFSPromiseSrvcLineProxy;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.YSCFactory;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.shared.ysc.util.YSCMultiSchemaHelper;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.business.cache.YSCRuleCacheManager;
import com.pelmevel.ycp.uom.UOMHelper;
import com.pelmevel.yfc.core.YFCIterable;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.date.YTimestamp;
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
import com.pelmevel.ysc.util.AbstractWhereClause;
import com.pelmevel.ysc.util.UnifiedStatements;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adds the behaviour layer on top of the generated YFS_Res_Pool record; the implemented interfaces
 * supply error codes, literals and constants such as the inventory slot start and end times.
 */
public class YFS_Res_PoolImpl extends YFS_Res_Pool
  implements INVErrorCodes, INVLiterals, INVConstants
{
  private static YFCLogCategory cat = YFCLogCategory.instance(YFS_Res_PoolImpl.class);
  /**
   * Steps through date ranges: getDate(d, 0) gives the start date and getDate(d, 1) the next day,
   * so every range loop here includes both ends.
   */
  private YFCDateCache dateCache = new YFCDateCache();
  /**
   * Converts requested quantities into the pool's own UOM and resolves a UOM to its UOM type for
   * getCapacityUOMType.
   */
  private UOMHelper oUomHelper = new UOMHelper();
  /**
   * Filled once by getCapacityUOMList, with the primary capacity UOM first and then each secondary
   * UOM; while it is non-empty it is never rebuilt.
   */
  private List colCapacityUomList = new ArrayList();
  private List colResourceConsumptionsList = null;
  /**
   * Null means not loaded yet; setCapacityAvailability lets a caller prefetch rows, and
   * getCapacityAvailability loads them on first use.
   */
  private Collection<INVCapacityAvailability> colCapacityAvailability = null;
  /**
   * Other inventory pools at the same node and capacity organization, queried once by
   * getRelatedResourcePoolsForInventoryResourcePool and reused for the life of this object.
   */
  private List<YFS_Res_Pool> relatedNCResourcePoolList = null;
  /**
   * Caches UOM to UOM type lookups so that repeated calls during map building do not hit UOMHelper
   * again; null results are cached as well.
   */
  private Map mUomTypeMap = new HashMap();

  /**
   * Private accessor for the shared date cache used by the range loops.
   */
  private YFCDateCache getDateCache()
  {
    return this.dateCache;
  }

  /**
   * Extends the generated XML with the ServiceSlotGroup child, a RegionSchemaKey that falls back
   * to a rule lookup, and, for inventory pools, the attribute values the pool covers implicitly.
   */
  public YFCElement getXML(YFCDocument doc, YFCElement template, String elementName)
  {
    YFSContext oEnv = (YFSContext)getDBContext();
    YFCElement eRetElem = super.getXML(doc, template, elementName);

    YFCElement eServSlotGrpTemplate = null;
    YFS_Service_Slot_Group oServSlotGrp = null;
    YFCElement eServSlotGrp = null;

    // With a template, the slot group is written only when the template has a ServiceSlotGroup
    // child, using that child as its template; without a template it is always written in full.
    if (template != null) {
      eServSlotGrpTemplate = template.getChildElement("ServiceSlotGroup");
      if (eServSlotGrpTemplate != null)
      {
        oServSlotGrp = getServiceSlotGroup();
        if (oServSlotGrp != null)
        {
          eServSlotGrp = oServSlotGrp.getXML(doc, eServSlotGrpTemplate);
        }
      }
    }
    else {
      oServSlotGrp = getServiceSlotGroup();
      if (oServSlotGrp != null) {
        eServSlotGrp = oServSlotGrp.getXML(doc, null);
      }
    }
    if (eServSlotGrp != null) {
      eRetElem.appendChild(eServSlotGrp);
    }
      // RegionSchemaKey is written when there is no template or the template asks for it; a void
      // stored key is replaced by the rule for the provider organization, the RESOURCE_POOL type
      // and the item group.
      if ((template == null) || (template.hasAttribute("RegionSchemaKey")))
    {
      String sRegionSchemaKey = getRegion_Schema_Key();

      if (YFCCommon.isVoid(sRegionSchemaKey)) {
        sRegionSchemaKey = 
          YFSRuleManager.getRegionSchemaKey(oEnv, 
          getProvider_Organization_Code(), "RESOURCE_POOL", 
          getItem_Group_Code());
      }

      eRetElem.setAttribute("RegionSchemaKey", sRegionSchemaKey);
    }

    // Loads the attribute map without validation so that the implicit values can be listed; for
    // pools whose purpose is not INVENTORY this returns at once and the lists below stay empty.
    loadResourcePoolMapForAttributes(false);

    for (YFSResourcePoolAttributeCommon.ValidResourcePoolAttribute attr : YFSResourcePoolAttributeCommon.ValidResourcePoolAttribute.values()) {
      String attribute = attr.name();
      List<String> implicitResourcePoolAttributeList = getImplicitResourcePoolAttributeValuesList(attribute);
      // Implicit values are written only when there are any and the template has a
      // ResourcePoolAttributeList; a ResourcePoolAttribute template element with no attributes
      // counts as asking for every attribute.
      if ((YFCDoubleUtils.greaterThan(implicitResourcePoolAttributeList.size(), 0.0D)) && (!YFCCommon.isVoid(template)) && (!YFCCommon.isVoid(template.getChildElement("ResourcePoolAttributeList")))) {
        YFCElement resPoolAttrList = eRetElem.getChildElement("ResourcePoolAttributeList", true);
        YFCElement resPoolAttrTemplate = template.getChildElement("ResourcePoolAttributeList").getChildElement("ResourcePoolAttribute");
        if ((!YFCCommon.isVoid(resPoolAttrTemplate)) && ((resPoolAttrTemplate.getAttributes().size() == 0) || (resPoolAttrTemplate.hasAttribute(attribute)))) {
          for (String dm : implicitResourcePoolAttributeList) {
            // Each implicit value gets its own ResourcePoolAttribute element; for example two
            // implicit values of one attribute yield two sibling elements, each carrying that
            // single attribute.
            YFCElement resPoolAttr = resPoolAttrList.createChild("ResourcePoolAttribute");
            resPoolAttr.setAttribute(attribute, dm);
          }
        }
      }
    }
    return eRetElem;
  }

  /**
   * Returns only the date and slot structure from createDaySlotMap, with no capacity, override or
   * consumption figures; with no slot group the map is empty.
   */
  public Map getDaySlotMapForInfiniteCapacity(YFSContext oEnv, YDate oFromDate, YDate oToDate, boolean bIgnoredPromised)
  {
    YFS_Service_Slot_Group oServSlotGrp = getServiceSlotGroup();
    Map mDaySlotMap = new HashMap();

    if (oServSlotGrp != null) {
      mDaySlotMap = createDaySlotMap(oFromDate, oToDate, oServSlotGrp.getServiceSlotList());
    }

    return mDaySlotMap;
  }

  /**
   * Convenience overload that never uses precomputed capacity availability.
   */
  public Map getDayAppointableSlotMap(YDate oFromDate, YDate oToDate, boolean bConsiderSupplCap, boolean bCheckCapacity, boolean bReadOnlyMode)
  {
    return getDayAppointableSlotMap(oFromDate, oToDate, bConsiderSupplCap, bCheckCapacity, bReadOnlyMode, false);
  }

  /**
   * Builds the full day slot map and then drops, on each date, every entry whose service slot has
   * Can_Use_For_Appt equal to "N".
   */
  public Map getDayAppointableSlotMap(YDate oFromDate, YDate oToDate, boolean bConsiderSupplCap, boolean bCheckCapacity, boolean bReadOnlyMode, boolean bPrecomputeCapacity)
  {
    Map mDaySlotMap = getDaySlotMap(oFromDate, oToDate, bConsiderSupplCap, bCheckCapacity, bReadOnlyMode, bPrecomputeCapacity);

    YDate oTempDate = this.dateCache.getDate(oFromDate, 0);
    while (oTempDate.lte(oToDate)) {
      // Dates with no slot map, such as a resource-level map lacking that date, are skipped rather
      // than created.
      Map mSlotDateCapMap = (Map)mDaySlotMap.get(oTempDate.toString());
      if (!YFCObject.isNull(mSlotDateCapMap)) {
        // Keys are gathered first and removed afterwards, because removing from the map while
        // iterating its key set would throw ConcurrentModificationException.
        Set colSlotsToBeRemoved = new HashSet();
        Iterator iter = mSlotDateCapMap.keySet().iterator();
        while (iter.hasNext()) {
          String sKey = (String)iter.next();

          if (YFCLogUtil.isVerboseEnabled()) {
            cat.verbose("#####sKey is: " + sKey);
          }
          INVResPoolDateCapacity oDateCap = (INVResPoolDateCapacity)mSlotDateCapMap.get(sKey);

          // Entries with no service slot, such as undefined slots added from capacity rows, and
          // slots with any flag other than "N" are kept.
          if ((YFCObject.isVoid(oDateCap.getServiceSlot())) || 
            (!YFCObject.equals(oDateCap.getServiceSlot().getCan_Use_For_Appt(), "N")))
            continue;
          if (YFCLogUtil.isVerboseEnabled()) {
            cat.verbose("The following slot should be removed from the map: " + sKey);
          }

          colSlotsToBeRemoved.add(sKey);
        }

        if (colSlotsToBeRemoved != null) {
          Iterator i = colSlotsToBeRemoved.iterator();
          while (i.hasNext()) {
            String sKey = (String)i.next();
            if (YFCLogUtil.isVerboseEnabled()) {
              cat.verbose("Removing the following slot from map: " + sKey);
            }
            mSlotDateCapMap.remove(sKey);
          }
        }
      }
      oTempDate = this.dateCache.getDate(oTempDate, 1);
    }

    return mDaySlotMap;
  }

  /**
   * For a given service resource, loads its consumptions and details for the range and asks the
   * resource to build its own capacity map for this pool; a void resource falls back to the
   * pool-level map.
   */
  public Map getDaySlotMap(YFS_Service_Resource serviceResource, YDate oFromDate, YDate oToDate, boolean bConsiderSupplCap, boolean bCheckCapacity, boolean bReadOnlyMode)
  {
    cat.beginTimer("getDaySlotMap for a ServiceResource");

    try { if (YFCObject.isVoid(serviceResource)) {
        Map localMap = getDaySlotMap(oFromDate, oToDate, bConsiderSupplCap, bCheckCapacity, bReadOnlyMode);
        return localMap;
      }
      Map mDaySlotMap = new HashMap();
      Map resourceCapacity = null;
      // Returns an empty list when bCheckCapacity is false, so the resource map is then built
      // without any consumption.
      List resourceConsumptionsList = getConsumptionAndDetailsForDateRange(serviceResource, oFromDate, oToDate, bCheckCapacity);
      if (cat.isDebugEnabled()) {
        cat.debug("Consumption size %s", String.valueOf(resourceConsumptionsList.size()));
      }
      // The false flag and this pool are passed to the resource, which produces the per-date slot
      // maps merged below.
      resourceCapacity = serviceResource.getDayCapacityMapForRP(oFromDate, oToDate, resourceConsumptionsList, false, this, bCheckCapacity);
      addToRPMap(mDaySlotMap, resourceCapacity);
      return mDaySlotMap;
    } finally {
      cat.endTimer("getDaySlotMap for a ServiceResource");
    }
  }

  /**
   * Runs one joined query over consumptions and their details, groups the details under their
   * consumption by consumption key, and returns one consumption per key, each carrying its detail
   * list.
   */
  private List getConsumptionAndDetailsForDateRange(YFS_Service_Resource serviceResource, YDate fromDate, YDate toDate, boolean checkCapacity)
  {
    List resourceConsumptionsList = new ArrayList();
    // Without a capacity check no query runs and an empty list is returned.
    if (!checkCapacity) {
      return resourceConsumptionsList;
    }

    YFS_Res_Pool_Capcty_ConsmptnDBHome consmptnDB = 
      YFS_Res_Pool_Capcty_ConsmptnDBHome.getInstance();
    YFS_Res_Pool_Consmptn_DtlsDBHome consmptnDtlsDB = 
      YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance();

    PLTQueryBuilder sSelectClause = getExecuteQuery(serviceResource, fromDate, 
      toDate);
    Map oConsmptnMap = new HashMap();
    Statement Stmnt = null;
    ResultSet oRS = null;
    try {
      Stmnt = YSCExecuteSqlUtil.getConnectionForEntity((YFSContext)getDBContext(), consmptnDB).createStatement();
      cat.sqldebug("Executing sql [" + sSelectClause.getReadableWhereClause() + "]");
      oRS = Stmnt.executeQuery(sSelectClause.getReadableWhereClause(true));
      int rnum = 0;

      // The counter only bounds the loop at Integer.MAX_VALUE rows; in practice the loop ends when
      // the result set is exhausted.
      while ((rnum < 2147483647) && (oRS.next())) {
        rnum++;

        // Both entities are read from the same row, since the SELECT returns the columns of both
        // joined tables.
        YFS_Res_Pool_Capcty_Consmptn oConsmptn = 
          (YFS_Res_Pool_Capcty_Consmptn)consmptnDB.getObjectFromRS(getDBContext(), oRS);

        YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls = 
          (YFS_Res_Pool_Consmptn_Dtls)consmptnDtlsDB.getObjectFromRS(getDBContext(), oRS);

        // The first row for a consumption key starts its detail list and later rows append; for
        // example rows (C1,D1), (C1,D2), (C2,D3) give C1 with [D1,D2] and C2 with [D3].
        if (!oConsmptnMap.containsKey(oConsmptn.getRes_Pool_Capcty_Consmptn_Key())) {
          List aList = new ArrayList();
          aList.add(oConsmptnDtls);
          oConsmptn.setConsumptionDetailList(aList);
          oConsmptnMap.put(oConsmptn.getRes_Pool_Capcty_Consmptn_Key(), 
            oConsmptn);
        } else {
          ((YFS_Res_Pool_Capcty_Consmptn)oConsmptnMap.get(oConsmptn.getRes_Pool_Capcty_Consmptn_Key())).addConsumptionDetail(oConsmptnDtls);
        }
      }
    }
    catch (SQLException sqlex)
    {
      // Any SQL failure is rethrown wrapped in a YFCException.
      YFCException.throwException(new YFCException(sqlex));
    } finally {
      // The result set and statement are closed on every path, including when a row fails to
      // parse.
      try {
        if (oRS != null) {
          oRS.close();
        }
        YFCEntityDBHome.closeStatement(Stmnt);
      } catch (SQLException sqe) {
        YFCException.throwException(new YFCException(sqe));
      }
    }
    // The returned list follows HashMap key order, not consumption date or slot order.
    Iterator itr = oConsmptnMap.keySet().iterator();
    while (itr.hasNext()) {
      resourceConsumptionsList.add((YFS_Res_Pool_Capcty_Consmptn)oConsmptnMap.get(itr.next()));
    }
    return resourceConsumptionsList;
  }

  /**
   * Builds the raw SQL joining consumption and detail tables, limited to this pool, the inclusive
   * date range, non-blank resource ids and resource ids that belong to this pool.
   */
  private PLTQueryBuilder getExecuteQuery(YFS_Service_Resource serviceResource, YDate fromDate, YDate toDate)
  {
    YFS_Res_Pool_Capcty_ConsmptnDBHome consmptnDB = YFS_Res_Pool_Capcty_ConsmptnDBHome.getInstance();
    YFS_Res_Pool_Consmptn_DtlsDBHome consmptnDtlsDB = YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance();
    YFS_Service_ResourceDBHome servResDB = YFS_Service_ResourceDBHome.getInstance();
    YFSContext ctx = (YFSContext)getDBContext();

    PLTQueryBuilder qBldr = new PLTQueryBuilder(false).append(" SELECT ");
    // Selects every column of both tables so that both getObjectFromRS calls can read one row.
    qBldr.append(consmptnDB.getIndexHint()).appendSpace().append(consmptnDB.getTableName() + ".* , " + consmptnDtlsDB.getTableName() + ".* ");
    qBldr.append(" FROM " + consmptnDB.getTableCode() + " " + consmptnDB.getTableName() + " , ");
    qBldr.append(consmptnDtlsDB.getTableCode() + " " + consmptnDtlsDB.getTableName());

    qBldr.setCurrentTable(consmptnDB.getTableName());

    qBldr.appendWHERE().appendString(consmptnDB.getTableName() + ".RESOURCE_POOL_KEY", "=", 
      getResource_Pool_Key());
    qBldr.appendAND().appendYDate(consmptnDB.getTableName() + ".CONSUMPTION_DATE", ">=", fromDate);
    qBldr.appendAND().appendYDate(consmptnDB.getTableName() + ".CONSUMPTION_DATE", "<=", toDate);

    // Unless the pool restricts maximum concurrent appointments, only the given resource's
    // consumptions are read; with the restriction, consumptions of every resource in the pool are
    // returned.
    if (!YFCCommon.equals(getRestrict_Max_Concurrent_Appt(), "Y")) {
      qBldr.appendAND().appendString(consmptnDB.getTableName() + ".SERVICE_RESOURCE_ID", "=", 
        serviceResource.getService_Resource_ID());
    }

    // Rows whose resource id is a single space are excluded.
    qBldr.appendAND().appendString(consmptnDB.getTableName() + ".SERVICE_RESOURCE_ID", "<>", " ");

    // When all three tables share one schema, the pool's resource ids come from a subquery on the
    // service resource table.
    if (YSCMultiSchemaHelper.areEntitiesOnInSameSchema(ctx, new YFCEntityDBHome[] { consmptnDB, consmptnDtlsDB, servResDB }))
    {
      qBldr.append(" AND " + consmptnDB.getTableName() + ".SERVICE_RESOURCE_ID IN ").appendOpenParenthesis();
      qBldr.setCurrentTable(YFS_Service_ResourceDBHome.getInstance().getTableCode());
      qBldr.append("SELECT SERVICE_RESOURCE_ID FROM YFS_SERVICE_RESOURCE ").appendWHERE();
      qBldr.appendString("RESOURCE_POOL_KEY", "=", getResource_Pool_Key()).appendCloseParenthesis();
      qBldr.setCurrentTable(consmptnDB.getTableName()); } else {
      // Service resource table lives in another schema, so resolve the resource ids up front
      List<String> servResIdLst = new ArrayList();
      // Otherwise the ids are read first with a separate listing that fetches only
      // ServiceResourceId, and then placed into an IN list.
      for (YFS_Service_Resource dbobj : servResDB.listWithWhere(getDBContext(), new PLTQueryBuilder()
      {
        {
          appendString(servResDB.getColumnName("ResourcePoolKey"), "=", 
            YFS_Res_PoolImpl.this.getResource_Pool_Key());
        }
      }
      , 2147483647, new HashSet<String>()
      {
        {
          add("ServiceResourceId");
        }
      }
      ))
      {
        servResIdLst.add(dbobj.getService_Resource_ID());
      }

      qBldr.appendAND();
      // With no resources the condition " 1 = 2 " is always false, so the query returns no rows
      // instead of building an empty IN list.
      if (servResIdLst.size() > 0)
        qBldr.appendStringForIN(consmptnDB.getTableName() + "." + consmptnDB.getColumnName("ServiceResourceId"), (String[])servResIdLst.toArray(new String[servResIdLst.size()]));
      else {
        qBldr.append(" 1 = 2 ");
      }
    }

    // The join condition pairs each consumption with its details by consumption key.
    qBldr.appendAND().append(consmptnDB.getTableName() + ".RES_POOL_CAPCTY_CONSMPTN_KEY = " + consmptnDtlsDB.getTableName() + ".RES_POOL_CAPCTY_CONSMPTN_KEY ");

    return qBldr;
  }

  /**
   * Overload that skips the precomputed capacity path.
   */
  public Map getDaySlotMap(YDate oFromDate, YDate oToDate, boolean bConsiderSupplCap, boolean bCheckCapacity, boolean bReadOnlyMode)
  {
    return getDaySlotMap(oFromDate, oToDate, bConsiderSupplCap, bCheckCapacity, bReadOnlyMode, false);
  }

  /**
   * Main builder of the pool's day slot map: the outer key is the date string and the inner key is
   * the slot key, mapped to INVResPoolDateCapacity.
   */
  public Map getDaySlotMap(YDate oFromDate, YDate oToDate, boolean bConsiderSupplCap, boolean bCheckCapacity, boolean bReadOnlyMode, boolean bPrecomputeCapacity)
  {
    cat.beginTimer("getDaySlotMap");
    try {
      Map mDaySlotMap = new HashMap();
      cat.debug("Is capacity maintained at service resource level?>>" + isCapacityMaintainAtResourceLevel());
      YFS_Organization oProviderOrg = YCPFactory.getCache((YFSContext)getDBContext()).
        getOrganization((YFSContext)getDBContext(), getProvider_Organization_Code());
      // Pools that keep capacity per service resource take a separate path that merges maps built
      // by each resource.
      if (!isCapacityMaintainAtResourceLevel()) {
        YFS_Service_Slot_Group oServSlotGrp = getServiceSlotGroup();

        // Without a slot group the pool-level map stays empty.
        if (oServSlotGrp != null) {
          mDaySlotMap = createDaySlotMap(oFromDate, oToDate, oServSlotGrp.getServiceSlotList());

          // Capacity figures are filled only when the pool has capacity information, and either
          // the caller asks for a capacity check or the provider does not keep capacity
          // externally; otherwise the map holds bare slots.
          if ((YFCUtils.equals(getCapacity_Info_Available(), "Y")) && (
            (bCheckCapacity) || (!YFCUtils.equals(oProviderOrg.getCapacity_Kept_Externally(), "Y")))) {
            boolean bPrecomputedCapacityAvailable = false;
            // Precomputed availability is tried first; when it returns false (no rows in range, or
            // the lock result ends it early) the full computation runs over the same map.
            if (bPrecomputeCapacity)
            {
              bPrecomputedCapacityAvailable = 
                processCapacityAvailability(oFromDate, oToDate, mDaySlotMap, 
                bConsiderSupplCap, bReadOnlyMode);
            }
            if ((!bPrecomputeCapacity) || (!bPrecomputedCapacityAvailable)) {
              // Order matters: standard periods set base capacity, overrides replace it,
              // consumptions set allocated amounts, and propagation then uses all three.
              processStdCapctyPerds(oFromDate, oToDate, mDaySlotMap, bConsiderSupplCap, bReadOnlyMode);
              processResPoolCapctyOverrides(oFromDate, oToDate, mDaySlotMap, bConsiderSupplCap, bReadOnlyMode);
              processResPoolCapctyConsmptns(oFromDate, oToDate, mDaySlotMap);
              propagateConsumptionAndAvailability(oFromDate, oToDate, mDaySlotMap, null);
            }
          }
          debugDaySlotMapAtResourcePoolLevel(mDaySlotMap);
        }
      } else {
        mDaySlotMap = getResourceLevelDaySlotMap(oFromDate, oToDate, bCheckCapacity);
      }

      Map localMap1 = mDaySlotMap;
      return localMap1;
    } finally {
      cat.endTimer("getDaySlotMap");
    } }

  /**
   * Fills map entries from precomputed availability rows in the range and returns true; returns
   * false when there are no rows, or when not read-only and the second flag from acquireLock is
   * set.
   */
  private boolean processCapacityAvailability(YDate oFromDate, YDate oToDate, Map<String, Map<String, INVResPoolDateCapacity>> mDaySlotMap, boolean bConsiderSupplCap, boolean bReadOnlyMode)
  {
    cat.beginTimer("processCapacityAvailability");
    Collection<INVCapacityAvailability> listApplicableCapacityAvailability = getCapacityAvailability(oFromDate, oToDate);

    if (listApplicableCapacityAvailability.size() == 0) {
      cat.endTimer("processCapacityAvailability");
      return false;
    }

    for (INVCapacityAvailability oCapAvail : listApplicableCapacityAvailability) {
      YDate oCapDate = oCapAvail.getAvailable_Date();

      // Rows on non-working days are skipped, leaving those entries as createDaySlotMap made them.
      if (!isWorkingDay(oCapDate))
        continue;
      // A lock is requested for each row's slot timestamp; in read-only mode the result does not
      // stop processing.
      Boolean[] locksAcquired = INVResourcePoolLockManager.getInstance().acquireLock((YFSContext)getDBContext(), getResource_Pool_Key(), YTimestamp.newTimestamp(oCapDate, oCapAvail.getStart_Time()));

      if ((!bReadOnlyMode) && (locksAcquired[1]))
        return false;
      Map mSlotDateCapMap = (Map)mDaySlotMap.get(oCapDate.toString());

      // The key uses the same "start|end|" form as createDaySlotMap, so a row for times T1 and T2
      // finds the entry "T1|T2|".
      String sKey = oCapAvail.getStart_Time().getString() + "|" + oCapAvail.getEnd_Time().getString() + "|";
      cat.debug("#####StartTime||EndTime||Date=%s||%s||%s", new Object[] { oCapAvail.getStart_Time(), oCapAvail.getEnd_Time(), oCapAvail.getAvailable_Date() });

      // For inventory pools a date with no slot map is only logged and the row is ignored.
      if ((isPurposeForInventory()) && (YFCCommon.isVoid(mSlotDateCapMap)))
      {
        cat.debug("Invalid configuration in slot deducted for capacity date " + oCapDate.toString());
      }
      else
      {
        // A row whose times match no defined slot first gets an undefined slot added on every date
        // in the range, so the lookup below finds an entry.
        if (!mSlotDateCapMap.containsKey(sKey)) {
          addUndefinedSlotToDaySlotMap(oFromDate, oToDate, mDaySlotMap, oCapAvail.getStart_Time(), oCapAvail.getEnd_Time());
        }

        INVResPoolDateCapacity oDateCap = (INVResPoolDateCapacity)mSlotDateCapMap.get(sKey);

        String sCurrentUom = oCapAvail.getCapacity_Uom();

        oDateCap.setCapacity(oCapAvail.getTotal_Standard_Capacity(), sCurrentUom);
        oDateCap.setSupplCapacity(oCapAvail.getTotal_Supplement_Capacity(), sCurrentUom);
        oDateCap.setConsiderSupplementalCapacity(bConsiderSupplCap);

        // Marks the entry as using precalculated capacity and sets its available quantity directly
        // from the row.
        oDateCap.setPreCalculatedCapacityUsed(true, sCurrentUom);
        oDateCap.setAvailableQty(oCapAvail.getAvailable_Capacity(), sCurrentUom);

        oDateCap.setStdCapacity(oCapAvail.getTotal_Standard_Capacity(), sCurrentUom);
        oDateCap.setStdSupplCapacity(oCapAvail.getTotal_Supplement_Capacity(), sCurrentUom);
        // For inventory pools whose entry is locked, the lock manager receives total capacity and
        // used capacity; for example capacity 10 plus supplemental 2 with availability 5 passes 12
        // and 7.
        if ((oDateCap.isCapacityLockedSuccessfully()) && (isValidForResourcePoolLocking())) {
          double dCapacity = oDateCap.getCapacity(getCapacity_Uom()) + oDateCap.getStdSupplCapacity(getCapacity_Uom());
          INVResourcePoolLockManager.getInstance().setRequiresLockingIntelligently((YFSContext)getDBContext(), getResource_Pool_Key(), oDateCap.getStartTimestamp(), dCapacity, dCapacity - oDateCap.getAvailability(getCapacity_Uom()));
        }
        cat.debug("#####Setting the quantity fields for UOM:%s - Capacity:%s - Suppl Capacity:%s - Availability:%s", new Object[] { sCurrentUom, Double.valueOf(oCapAvail.getTotal_Standard_Capacity()), Double.valueOf(oCapAvail.getTotal_Supplement_Capacity()), Double.valueOf(oCapAvail.getAvailable_Capacity()) });
      }
    }

    cat.endTimer("processCapacityAvailability");

    return true;
  }

  /**
   * Reads every availability row for this node, capacity organization, pool id and item group,
   * with no date filter; getCapacityAvailability narrows the rows to a range in memory.
   */
  private void loadCapacityAvailability()
  {
    AbstractWhereClause query = 
      (AbstractWhereClause)UnifiedStatements.forReadFrom((YFSContext)getDBContext(), 
      YFS_Capacity_Availability.class, true);

    query.whereEquals("NODE_KEY", getNode_Key());
    query.andEquals("CAPACITY_ORGANIZATION_CODE", getCapacity_Organization_Code());
    query.andEquals("RESOURCE_POOL_ID", getResource_Pool_Id());
    query.andEquals("ITEM_GROUP_CODE", getItem_Group_Code());

    this.colCapacityAvailability = new ArrayList(
      CapacityAvailabilityEndpoints.listCapacityAvailability((YFSContext)getDBContext(), query, 
      null));
  }

  /**
   * Lets callers supply prefetched rows; passing null makes the next range request reload them
   * from the database.
   */
  public void setCapacityAvailability(Collection<INVCapacityAvailability> col)
  {
    this.colCapacityAvailability = col;
  }

  public boolean isCapacityAvailabilityLoaded() {
    return null != this.colCapacityAvailability;
  }

  /**
   * Loads rows once, then returns those whose date lies within from and to inclusive; for example
   * a range of the 1st to the 3rd keeps rows dated the 1st, 2nd and 3rd.
   */
  private Collection<INVCapacityAvailability> getCapacityAvailability(YDate from, YDate to) {
    if (!isCapacityAvailabilityLoaded()) {
      loadCapacityAvailability();
    }

    Collection results = new ArrayList();
    for (INVCapacityAvailability avail : this.colCapacityAvailability) {
      if ((YFCDateUtils.GTE(avail.getAvailable_Date(), from, false)) && 
        (YFCDateUtils.LTE(avail.getAvailable_Date(), to, false))) {
        results.add(avail);
      }
    }
    return results;
  }

  /**
   * Builds the map's string only when debug logging is on, since the map can be large.
   */
  private void debugDaySlotMapAtResourcePoolLevel(Map mDaySlotMap)
  {
    if (cat.isDebugEnabled()) {
      String sMap = mDaySlotMap.toString();
      cat.debug("DaySlotMap for resource pool (Key=%s,Id=%s,Node=%s)", new Object[] { getResource_Pool_Key(), getResource_Pool_Id(), getNode_Key() });
      cat.debug(sMap);
    }
  }

  /**
   * Resource-level map: consumptions grouped by service resource key are handed to each assigned
   * resource, whose maps are merged.
   */
  public Map getResourceLevelDaySlotMap(YDate oFromDate, YDate oToDate, boolean bCheckCapacity)
  {
    Map mResourceConsumptionsMap = getConsumptionsForDateRange(oFromDate, oToDate, bCheckCapacity);
    if (cat.isDebugEnabled()) {
      cat.debug("Consumption map size %s", Integer.valueOf(mResourceConsumptionsMap.size()));
    }
    return createDaySlotMapForDefineResourceRP(oFromDate, oToDate, mResourceConsumptionsMap, bCheckCapacity);
  }

  /**
   * Returns null during a copy-node call; otherwise loads the pool calendar, and when none is
   * available falls back to the ship node's shipping calendar for item groups SS, PROD, PS and DS.
   */
  public YFS_Calendar getResourceCalendar()
  {
    String isCopyNode = (String)getAttribute("isCopyNodeCall");
    if (YFCObject.equals("Y", isCopyNode)) return null;

    readResourceCalendar();

    // Falls back both when the calendar was never loaded (no calendar key) and when it loaded as
    // void.
    if ((!isResourceCalendarLoaded() || 
      (YFCCommon.isVoid(super.getResourceCalendar())))) {
      String sItemGrp = getItem_Group_Code();
      YFS_Ship_Node oShipNode = YCPFactory.getCache((YFSContext)getDBContext()).
        getShipNode((YFSContext)getDBContext(), getNode_Key());

      if (((YFCCommon.equals(sItemGrp, "SS")) || (YFCCommon.equals(sItemGrp, "PROD")) || 
        (YFCCommon.equals(sItemGrp, "PS")) || (YFCCommon.equals(sItemGrp, "DS"))) && 
        (oShipNode != null)) {
        return oShipNode.getShippingCalendar();
      }
    }

    return super.getResourceCalendar();
  }

  /**
   * Loads the calendar only once and only when a calendar key is set; the cache returns the
   * calendar for that key.
   */
  private void readResourceCalendar() {
    if ((!isResourceCalendarLoaded()) && (!YFCUtils.isVoid(getCalendar_Key())))
    {
      YFS_Calendar oCalendar = 
        YCPFactory.getCache((YFSContext)getDBContext()).getCalendar((YFSContext)getDBContext(), 
        getCalendar_Key());

      setResourceCalendar(oCalendar);
    }
  }

  /**
   * For each date from oFromDate to oToDate inclusive, creates one entry per service slot keyed
   * "start|end|"; for example 3 days and 4 slots give 12 entries.
   */
  private Map createDaySlotMap(YDate oFromDate, YDate oToDate, List colServiceSlotsList)
  {
    cat.beginTimer("createDaySlotMap");

    try { Map mDaySlotMap = new HashMap();

      for (YDate oTempDate = this.dateCache.getDate(oFromDate, 0); oTempDate.lte(oToDate); oTempDate = this.dateCache.getDate(oTempDate, 1))
      {
        if (!mDaySlotMap.containsKey(oTempDate.toString())) {
          boolean isDayWorking = isWorkingDay(oTempDate);
          // LinkedHashMap keeps the slot group's order within each day; two slots with the same
          // start and end share one key, and the later one wins.
          Map mSlotDateCapMap = new LinkedHashMap();
          Iterator iter = colServiceSlotsList.iterator();
          while (iter.hasNext()) {
            YFS_Service_Slot oServiceSlot = (YFS_Service_Slot)iter.next();

            INVResPoolDateCapacity oDateCap = new INVResPoolDateCapacity(oTempDate);
            // Type 1 marks a working day and 0 a non-working day, as given by the resource
            // calendar.
            if (isDayWorking)
            {
              oDateCap.setType(1);
            }
            else oDateCap.setType(0);

            oDateCap.setStartTime(oServiceSlot.getStart_Time());
            oDateCap.setEndTime(oServiceSlot.getEnd_Time());

            String sKey = oServiceSlot.getStart_Time().getString() + "|" + 
              oServiceSlot.getEnd_Time().getString() + "|";

            oDateCap.setResourcePool(this);
            oDateCap.setServiceSlot(oServiceSlot);
            if (cat.isDebugEnabled() == true) {
              cat.debug("Service Slot StartTime|EndTime:" + oServiceSlot.getStart_Time() + "|" + oServiceSlot.getEnd_Time());
            }
            mSlotDateCapMap.put(sKey, oDateCap);
          }
          mDaySlotMap.put(oTempDate.toString(), mSlotDateCapMap);
        }
      }

      return mDaySlotMap;
    }
    finally
    {
      cat.endTimer("createDaySlotMap");
    }
  }

  /**
   * Adds an entry with the given times, with no service slot attached, on every date in the range,
   * not only on the date that needed it; each date must already have a slot map.
   */
  private void addUndefinedSlotToDaySlotMap(YDate oFromDate, YDate oToDate, Map mDaySlotMap, YTime oStartTime, YTime oEndTime)
  {
    cat.beginTimer("addUndefinedSlotToDaySlotMap");
    try {
      YDate oTempDate = this.dateCache.getDate(oFromDate, 0);

      while (oTempDate.lte(oToDate))
      {
        Map mSlotDateCapMap = (Map)mDaySlotMap.get(oTempDate.toString());
        boolean isDayWorking = isWorkingDay(oTempDate);
        INVResPoolDateCapacity oDateCap = new INVResPoolDateCapacity(oTempDate);
        if (isDayWorking)
        {
          oDateCap.setType(1);
        }
        else oDateCap.setType(0);

        oDateCap.setStartTime(oStartTime);
        oDateCap.setEndTime(oEndTime);
        String sKey = oStartTime.getString() + "|" + oEndTime.getString() + "|";
        // The entry points back to this pool, like entries built by createDaySlotMap.
        oDateCap.setResourcePool(this);

        mSlotDateCapMap.put(sKey, oDateCap);

        oTempDate = this.dateCache.getDate(oTempDate, 1);
      }
    }
    finally {
      cat.endTimer("addUndefinedSlotToDaySlotMap");
    }
  }

  /**
   * Every day counts as working when the pool has no calendar.
   */
  private boolean isWorkingDay(YDate oDate)
  {
    boolean isDayWorking = true;
    if (getResourceCalendar() != null)
      isDayWorking = getResourceCalendar().isDayWorking(oDate);
    return isDayWorking;
  }

  /**
   * For each working date already in the map, applies the per-slot capacities of the first
   * standard period covering that date; dates without a covering period keep zero capacity.
   */
  private void processStdCapctyPerds(YDate oFromDate, YDate oToDate, Map mDaySlotMap, boolean bConsiderSupplCap, boolean bReadOnlyMode)
  {
    cat.beginTimer("processStdCapctyPerds");
    try { Collection colDayList = mDaySlotMap.keySet();

      Iterator iter2 = colDayList.iterator();

      while (iter2.hasNext())
      {
        String sDate = (String)iter2.next();
        YDate oTempDate = this.dateCache.getDate(sDate);
        if (!isWorkingDay(oTempDate)) {
          continue;
        }

        YFS_Res_Pool_Std_Capacity_Period oPeriod = getEffectivePeriodForDate(oTempDate);

        if (oPeriod != null)
          processResPoolDowCapcty(oFromDate, oToDate, oPeriod.getCapacityPerSlotList(), 
            oTempDate, (Map)mDaySlotMap.get(sDate), mDaySlotMap, bConsiderSupplCap, bReadOnlyMode);
      }
    }
    finally
    {
      cat.endTimer("processStdCapctyPerds");
    }
  }

  /**
   * Returns true when any serviced region marks the date's weekday valid, reading getDayOfWeek as
   * 1 for Sunday through 7 for Saturday; with no regions it returns false.
   */
  private boolean isValidForResPoolRegions(YDate oDate)
  {
    List colRegionServicedList = getRegionServicedList();
    int iDayOfWeek = oDate.getDayOfWeek();

    Iterator iter = colRegionServicedList.iterator();
    while (iter.hasNext()) {
      YFS_Res_Pool_Region oResPoolRegion = (YFS_Res_Pool_Region)iter.next();

      if ((YFCCommon.equals(oResPoolRegion.getMonday_Valid(), "Y")) && (iDayOfWeek == 2))
        return true;
      if ((YFCCommon.equals(oResPoolRegion.getTuesday_Valid(), "Y")) && (iDayOfWeek == 3))
        return true;
      if ((YFCCommon.equals(oResPoolRegion.getWednesday_Valid(), "Y")) && (iDayOfWeek == 4))
        return true;
      if ((YFCCommon.equals(oResPoolRegion.getThursday_Valid(), "Y")) && (iDayOfWeek == 5))
        return true;
      if ((YFCCommon.equals(oResPoolRegion.getFriday_Valid(), "Y")) && (iDayOfWeek == 6))
        return true;
      if ((YFCCommon.equals(oResPoolRegion.getSaturday_Valid(), "Y")) && (iDayOfWeek == 7))
        return true;
      if ((YFCCommon.equals(oResPoolRegion.getSunday_Valid(), "Y")) && (iDayOfWeek == 1)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Writes standard and supplemental capacity for one date from each day-of-week slot definition
   * of the effective period.
   */
  private void processResPoolDowCapcty(YDate oFromDate, YDate oToDate, List stdSlotDefn, YDate oTempDate, Map mSlotDateCapMap, Map mDaySlotMap, boolean bConsiderSupplCap, boolean bReadOnlyMode)
  {
    cat.beginTimer("processResPoolDowCapcty");
    try {
      if (cat.isDebugEnabled()) {
        cat.debug("Size of StdSlotDefn through which we iterate is:", stdSlotDefn.size());
      }

      Iterator iter = stdSlotDefn.iterator();
      while (iter.hasNext()) {
        YFS_Res_Pool_Dow_Capcty oResPoolDowCap = (YFS_Res_Pool_Dow_Capcty)iter.next();

        String sCurrentUom = oResPoolDowCap.getUom();
        String sKey = oResPoolDowCap.getStart_Time().getString() + "|" + 
          oResPoolDowCap.getEnd_Time().getString() + "|";

        // Slot definitions that match no slot in the group are added as undefined slots across the
        // range first.
        if (!mSlotDateCapMap.containsKey(sKey)) {
          addUndefinedSlotToDaySlotMap(oFromDate, oToDate, mDaySlotMap, 
            oResPoolDowCap.getStart_Time(), oResPoolDowCap.getEnd_Time());
        }
        if (cat.isDebugEnabled()) {
          cat.debug("#####Setting quantity fields for UOM: " + sCurrentUom);
        }

        INVResPoolDateCapacity oDateCap = (INVResPoolDateCapacity)mSlotDateCapMap.get(sKey);

        double dStdCap = 0.0D;
        double dSupplCap = 0.0D;
        boolean bCapacityLockSuccessful = true;

        // In read-only mode no lock is attempted and the flag stays true; otherwise capacity is
        // read only if the slot lock succeeds, and a failed lock leaves both capacities at zero.
        if ((bReadOnlyMode) || 
          ((bCapacityLockSuccessful = oResPoolDowCap.isLockCapacitySuccessful(oDateCap.getDate())))) {
          dStdCap = oResPoolDowCap.getCapacityForDay(oDateCap.getDate());
          dSupplCap = oResPoolDowCap.getSupplCapacityForDay(oDateCap.getDate());
        }

        oDateCap.setCapacityLockedSuccessfully(bCapacityLockSuccessful);

        // The same values go into the standard fields and the current fields; overrides later
        // change only the current capacity and supplemental capacity, leaving the standard
        // figures.
        oDateCap.setStdCapacity(dStdCap, sCurrentUom);
        oDateCap.setStdSupplCapacity(dSupplCap, sCurrentUom);
        oDateCap.setSupplCapacity(dSupplCap, sCurrentUom);
        oDateCap.setCapacity(dStdCap, sCurrentUom);

        oDateCap.setConsiderSupplementalCapacity(bConsiderSupplCap);
        // Records that a standard period covered this entry.
        oDateCap.setIsEffectiveDateRangeConfigured(true);
      }
    }
    finally
    {
      cat.endTimer("processResPoolDowCapcty");
    }
  }

  /**
   * Applies capacity overrides in the range, taking prefetched overrides when loaded and otherwise
   * querying by pool and date range.
   */
  private void processResPoolCapctyOverrides(YDate oFromDate, YDate oToDate, Map mDaySlotMap, boolean bConsiderSupplCap, boolean bReadOnlyMode)
  {
    cat.beginTimer("processResPoolCapctyOverrides");
    try {
      YFCCommon.formatTimestampForSQL(oFromDate);
      YFCCommon.formatTimestampForSQL(oToDate);
      List colCapOverrideList = null;

      // Prefetched lists are not limited to this range, which is why each override's date is
      // checked below.
      if (isCapacityOverrideListLoaded()) {
        cat.debug("Data already prefetched for pool (ResPoolKey=%s, ResPoolId=%s, NodeKey=%s)", new Object[] { getResource_Pool_Key(), getResource_Pool_Id(), getNode_Key() });

        colCapOverrideList = getCapacityOverrideList();
      } else {
        PLTQueryBuilder sbWhereClause = getResPoolCpctyOverrideListWC(oFromDate, oToDate);
        if (cat.isDebugEnabled()) {
          cat.debug("######## WHERE Clause to get Capacity Override List: " + sbWhereClause.getReadableWhereClause());
        }
        colCapOverrideList = YFS_Res_Pool_Capcty_OverrideDBHome.getInstance().listWithWhere(getDBContext(), sbWhereClause, 2147483647);
      }
      Iterator iter = colCapOverrideList.iterator();
      while (iter.hasNext()) {
        YFS_Res_Pool_Capcty_Override oCapOverride = (YFS_Res_Pool_Capcty_Override)iter.next();
        YDate oCapDate = oCapOverride.getCapacity_Date();
        // Overrides outside the range or on non-working days are skipped.
        if ((YFCDateUtils.LT(oCapDate, oFromDate, false)) || 
          (YFCDateUtils.GT(oCapDate, oToDate, false)) || 
          (!isWorkingDay(oCapDate)))
        {
          continue;
        }

        // Outside read-only mode an override applies only when the pool lock for its slot
        // timestamp is held; otherwise it is logged and skipped.
        if ((bReadOnlyMode) || INVResourcePoolLockManager.getInstance().isRPLockAcquired((YFSContext)getDBContext(), getResource_Pool_Key(), YTimestamp.newTimestamp(oCapDate, oCapOverride.getStart_Time())))
        {
          Map mSlotDateCapMap = (Map)mDaySlotMap.get(oCapDate.toString());

          // For inventory pools a date with no slot map is only logged and the override is
          // ignored.
          if ((isPurposeForInventory()) && (YFCCommon.isVoid(mSlotDateCapMap)))
          {
            cat.debug("Invalid configuration in slot deducted");
          }
          else
          {
            String sKey = oCapOverride.getStart_Time().getString() + "|" + oCapOverride.getEnd_Time().getString() + "|";

            if (cat.isDebugEnabled()) {
              cat.debug("#####StartTime||EndTime||Date" + oCapOverride.getStart_Time() + "||" + oCapOverride.getEnd_Time() + "||" + oCapOverride.getCapacity_Date());
            }
            if (!mSlotDateCapMap.containsKey(sKey)) {
              addUndefinedSlotToDaySlotMap(oFromDate, oToDate, mDaySlotMap, 
                oCapOverride.getStart_Time(), oCapOverride.getEnd_Time());
            }

            INVResPoolDateCapacity oDateCap = (INVResPoolDateCapacity)mSlotDateCapMap.get(sKey);

            String sCurrentUom = oCapOverride.getUom();
            if (cat.isDebugEnabled()) {
              cat.debug("#####Setting the quantity fields for UOM:" + sCurrentUom);
            }
            // Only the current capacity and supplemental capacity are replaced, and the override
            // flag and reason are stored per UOM.
            oDateCap.setCapacity(oCapOverride.getCapacity(), sCurrentUom);
            oDateCap.setSupplCapacity(oCapOverride.getSupplemental_Capacity(), sCurrentUom);
            oDateCap.setConsiderSupplementalCapacity(bConsiderSupplCap);
            oDateCap.setIsCapacityOverridden(true, sCurrentUom);

            oDateCap.setOverrideReason(oCapOverride.getOverride_Reason(), sCurrentUom);
          }
        } else {
          cat.debug("Ignore capacity for " + oCapDate + " at " + oCapOverride.getStart_Time() + " due to not aquiring lock.");
        }
      }
    }
    finally
    {
      cat.endTimer("processResPoolCapctyOverrides");
    }
  }

  /**
   * Where clause for overrides of this pool with capacity dates between the two dates, both
   * inclusive.
   */
  PLTQueryBuilder getResPoolCpctyOverrideListWC(YDate oFromDate, YDate oToDate)
  {
    PLTQueryBuilder sbWhereClause = new PLTQueryBuilder((YFCEntityDBHome)YFS_Res_Pool_Capcty_OverrideDBHome.getInstance());
    sbWhereClause.appendString("RESOURCE_POOL_KEY", "=", getResource_Pool_Key());
    sbWhereClause.appendAND().appendYDate("CAPACITY_DATE", ">=", oFromDate);
    sbWhereClause.appendAND().appendYDate("CAPACITY_DATE", "<=", oToDate);

    return sbWhereClause;
  }

  /**
   * Loads consumptions in the range and, for each UOM the pool tracks, copies its allocated amount
   * into the matching map entry.
   */
  private void processResPoolCapctyConsmptns(YDate oFromDate, YDate oToDate, Map mDaySlotMap)
  {
    cat.beginTimer("processResPoolCapctyConsmptns");
    try {
      YFCCommon.formatTimestampForSQL(oFromDate);
      YFCCommon.formatTimestampForSQL(oToDate);

      PLTQueryBuilder bldr = getResPoolCpcyConsmptnListWC(oFromDate, oToDate);

      if (cat.isDebugEnabled()) {
        cat.debug("#####WHERE clause to get the CapacityConsmptn records:" + bldr.getReadableWhereClause());
      }

      List colCapConsumptionList = YFS_Res_Pool_Capcty_ConsmptnDBHome.getInstance().listWithWhere(getDBContext(), bldr, 2147483647);
      if ((colCapConsumptionList != null) && 
        (cat.isDebugEnabled())) {
        cat.debug("#####Number of CapacityConsumption records returned: " + colCapConsumptionList.size());
      }

      Iterator iter = colCapConsumptionList.iterator();
      while (iter.hasNext()) {
        YFS_Res_Pool_Capcty_Consmptn oCapConsumption = (YFS_Res_Pool_Capcty_Consmptn)iter.next();
        YDate oConsmptnDate = oCapConsumption.getConsumption_Date();

        // The consumption date comes from a query limited to the same range, so it is expected to
        // have a slot map.
        Map mSlotDateCapMap = (Map)mDaySlotMap.get(oConsmptnDate.toString());
        String sKey = oCapConsumption.getStart_Time().getString() + "|" + oCapConsumption.getEnd_Time().getString() + "|";

        if (!mSlotDateCapMap.containsKey(sKey)) {
          addUndefinedSlotToDaySlotMap(oFromDate, oToDate, mDaySlotMap, 
            oCapConsumption.getStart_Time(), oCapConsumption.getEnd_Time());
        }

        INVResPoolDateCapacity oDateCap = (INVResPoolDateCapacity)mSlotDateCapMap.get(sKey);

        if (cat.isDebugEnabled()) {
          cat.debug("#####CapacityUOM List contains:" + getCapacityUOMList().toString());
        }
        Iterator jIter = getCapacityUOMList().iterator();
        while (jIter.hasNext()) {
          String sCurrentUom = (String)jIter.next();
          // The attribute read depends on the UOM: the primary UOM reads
          // AllocatedCapacityConsumed, other UOMs a name derived from the UOM type mapping; void
          // values are skipped.
          if (!YFCObject.isVoid(oCapConsumption.getAttrForXMLName(getCapConsmptnXMLNameForUOM(sCurrentUom)))) {
            double dAllocatedConsumption = ((Double)oCapConsumption.getAttrForXMLName(getCapConsmptnXMLNameForUOM(sCurrentUom))).doubleValue();
            if (cat.isDebugEnabled()) {
              cat.debug("#####UOM|Qty|StartTime|EndTime::" + sCurrentUom + "|" + dAllocatedConsumption + "|" + oDateCap.getStartTime() + "|" + oDateCap.getEndTime());
            }
            oDateCap.setAllocatedConsumption(dAllocatedConsumption, sCurrentUom);
          }
        }
        // For inventory pools with a locked entry, the lock manager receives the slot's capacity
        // and its allocated consumption in the pool UOM.
        if ((oDateCap.isCapacityLockedSuccessfully()) && (isValidForResourcePoolLocking())) {
          INVResourcePoolLockManager.getInstance().setRequiresLockingIntelligently((YFSContext)getDBContext(), getResource_Pool_Key(), oDateCap.getStartTimestamp(), oDateCap.getCapacity(getCapacity_Uom()), oDateCap.getAllocatedConsumption(getCapacity_Uom()));
        }
      }
    }
    finally
    {
      cat.endTimer("processResPoolCapctyConsmptns");
    }
  }

  /**
   * Returns the first period in list order whose inclusive effective start and end dates include
   * the date, or null when none does.
   */
  private YFS_Res_Pool_Std_Capacity_Period getEffectivePeriodForDate(YDate oTempDate)
  {
    List colEffDateRangeList = getEffectiveDateRangeList();
    Iterator iter = colEffDateRangeList.iterator();
    while (iter.hasNext()) {
      YFS_Res_Pool_Std_Capacity_Period oPeriod = (YFS_Res_Pool_Std_Capacity_Period)iter.next();

      if ((oPeriod.getEffective_Start_Date().lte(oTempDate)) && 
        (oPeriod.getEffective_End_Date().gte(oTempDate))) {
        return oPeriod;
      }
    }
    return null;
  }

  /**
   * Reads the input XML into this record and then validates and defaults it in a fixed order,
   * throwing YFCException on the first rule broken.
   */
  public YFS_Res_Pool readXML(YFCElement element)
  {
    cat.verbose("#####Entered readXML of YFS_Res_PoolImpl");

    if (YFCLogUtil.isVerboseEnabled()) {
      cat.verbose("#####Calling readXML of Res_PoolBase with element: " + element.toString());
    }
    // The superclass read runs first so that later checks see the values just read from the
    // element.
    YFS_Res_Pool oldObj = super.readXML(element);

    // Element checks run before defaultPurpose, so for a new record the purpose used by
    // isPurposeForInventory is the one read from the element.
    validateElement(element);

    defaultPurpose();

    validateSupervisor();

    validateItemGrpCode(element);

    defaultProviderOrg();

    defaultProviderContactAddress();

    // Node, item group, provider and capacity organization cannot change on existing records.
    if (!isNewRecord()) {
      validateFixedAttributesNotChanged();
    }

    // A slot group id that resolves to no group raises INV10031 with the organization and group
    // id.
    if ((!YFCCommon.isVoid(getService_Slot_Group_Id())) && (getServiceSlotGroup() == null)) {
      YFCException ex = new YFCException("INV10031");
      ex.setAttribute("OrganizationKey", getCapacity_Organization_Code());
      ex.setAttribute("ServiceSlotGroupId", getService_Slot_Group_Id());
      throw ex;
    }if ((
      ("Y".equalsIgnoreCase(getAll_Regions_Serviced())) && 
      (getRegionServicedList() != null) && 
      (getRegionServicedList().size() > 0))) {
      Iterator i = getRegionServicedList().iterator();
      while (i.hasNext()) {
        YFS_Res_Pool_Region oResPoolRegion = (YFS_Res_Pool_Region)i.next();
        if (!oResPoolRegion.isNewRecord()) {
          oResPoolRegion.delete();
        }
      }
      setRegionServicedList(new ArrayList());
    }

    // When the pool provides all services, stored serviced-item rows are deleted and the list is
    // cleared in the same way.
    if ((
      ("Y".equalsIgnoreCase(getProvides_All_Services())) && 
      (getServicedItemList() != null) && 
      (getServicedItemList().size() > 0))) {
      Iterator i = getServicedItemList().iterator();
      while (i.hasNext()) {
        YFS_Res_Pool_Item oResPoolServicedItem = (YFS_Res_Pool_Item)i.next();
        if (!oResPoolServicedItem.isNewRecord()) {
          oResPoolServicedItem.delete();
        }
      }
      setServicedItemList(new ArrayList());
    }

    // The calendar must belong to the node itself or to the node organization's primary
    // enterprise, otherwise INV10032 is raised.
    YFS_Calendar oCal = getResourceCalendar();
    if (oCal != null) {
      YFS_Organization oOrg = 
        YCPFactory.getInstance().getOrganization((YFSContext)getDBContext(), getNode_Key());
      if ((!YFCCommon.equals(oCal.getOrganization_Code(), getNode_Key())) && 
        (!YFCCommon.equals(oCal.getOrganization_Code(), 
        oOrg.getPrimary_Enterprise_Key()))) {
        YFCException ex = new YFCException("INV10032");
        ex.setAttribute("Node", getNode_Key());
        ex.setAttribute("CalendarKey", oCal.getCalendar_Key());
        throw ex;
      }
    }

    // The resource-level capacity flag is fixed once the pool exists; changing it raises INV71_15.
    if ((!isNewRecord()) && (hasAttributeChanged("", "CapacityMaintainAtResourceLevel")))
    {
      YFCException oEx = new YFCException("INV71_15");
      oEx.setAttribute("CapacityMaintainAtResourceLevel", getCap_Maintain_At_Resource_Level());
      throw oEx;
    }

    // New pools that leave the flag void default to "N".
    if ((isNewRecord()) && (YFCCommon.isVoid(getCap_Maintain_At_Resource_Level()))) {
      setCap_Maintain_At_Resource_Level("N");
    }

    // Resource-level pools have their slot group checked for overlapping slots, with the flag
    // passed as true.
    if (isCapacityMaintainAtResourceLevel()) {
      validateOverlappingSlot();
    }

    // Pools that restrict concurrent appointments must not have overlapping day-of-week capacity
    // slots.
    if (restrictMaxConcurrentAppt()) {
      validateOverlappingDOWCapacity();
    }

    // Inventory defaults are applied before the attribute map is built with validation, which
    // throws on conflicting or missing attribute coverage.
    defaultForInventoryCapacity();
    loadResourcePoolMapForAttributes(true);
    return oldObj;
  }

  /**
   * For new records only: item group SS forces purpose SPLSERVICE; a void purpose becomes SERVICE;
   * DOCK, and any other non-SERVICE purpose at resource level, set Restrict_Max_Concurrent_Appt to
   * "Y".
   */
  private void defaultPurpose() {
    if (isNewRecord()) {
      if (YFCCommon.equals(getItem_Group_Code(), "SS"))
      {
        setPurpose("SPLSERVICE");
      } else if (YFCCommon.isVoid(getPurpose()))
      {
        setPurpose("SERVICE");
      } else if (YFCCommon.equals(getPurpose(), "DOCK"))
      {
        setRestrict_Max_Concurrent_Appt("Y");
      } else if ((!YFCObject.equals(getPurpose(), "SERVICE")) && 
        (isCapacityMaintainAtResourceLevel()))
        setRestrict_Max_Concurrent_Appt("Y");
    }
  }

  /**
   * Without a slot group there is nothing to check.
   */
  private void validateOverlappingSlot()
  {
    YFS_Service_Slot_Group oServSlotGrp = getServiceSlotGroup();
    if (YFCElement.isNull(oServSlotGrp)) {
      return;
    }
    oServSlotGrp.hasOverlappingSlots(true);
  }

  /**
   * Compares every pair of slots within each standard period; a pair passes only when it is the
   * same slot or the second lies wholly before or after the first, so 08-12 and 12-16 pass while
   * 08-12 and 10-14 raise INV75_003.
   */
  private void validateOverlappingDOWCapacity()
  {
    Iterator iter = getEffectiveDateRangeList().iterator();
    while (iter.hasNext()) {
      YFS_Res_Pool_Std_Capacity_Period oPerd = 
        (YFS_Res_Pool_Std_Capacity_Period)iter.next();

      Iterator i = oPerd.getCapacityPerSlotList().iterator();
      while (i.hasNext()) {
        YFS_Res_Pool_Dow_Capcty oDOWCap = (YFS_Res_Pool_Dow_Capcty)i.next();
        YTime oTimeFrom = oDOWCap.getStart_Time();
        YTime oTimeTo = oDOWCap.getEnd_Time();

        Iterator i2 = oPerd.getCapacityPerSlotList().iterator();
        while (i2.hasNext()) {
          YFS_Res_Pool_Dow_Capcty oTemp = 
            (YFS_Res_Pool_Dow_Capcty)i2.next();
          YTime oTimeFrom2 = oTemp.getStart_Time();
          YTime oTimeTo2 = oTemp.getEnd_Time();

          // Two distinct slots with identical times fail both tests and raise the error; slots in
          // different periods are never compared.
          if ((oDOWCap.equals(oTemp)) || (
            ((oTimeFrom2.lt(oTimeFrom)) && (oTimeTo2.lte(oTimeFrom))) || 
            ((oTimeFrom2.gte(oTimeTo)) && (oTimeTo2.gt(oTimeTo)))))
          {
            continue;
          }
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

  /**
   * Returns null when there is no slot group.
   */
  public String getService_Slot_Group_Key()
  {
    YFS_Service_Slot_Group oServSlotGroup = getServiceSlotGroup();
    if (oServSlotGroup == null) {
      return null;
    }
    return oServSlotGroup.getService_Slot_Group_Key();
  }

  /**
   * Cached slot group; the separate loaded flag keeps a null lookup result from being retried on
   * every call.
   */
  private YFS_Service_Slot_Group _SlotGroup = null;
  private boolean _IsSlotGroupLoaded = false;

  /**
   * With no group id a new empty group instance is cached, so getServiceSlotGroup returns
   * non-null; otherwise the group is looked up by capacity organization and id.
   */
  protected void loadServiceSlotGroup()
  {
    if (YFCCommon.isVoid(getService_Slot_Group_Id())) {
      YFS_Service_Slot_Group oSlotGroup = YFS_Service_Slot_Group.newInstance(getDBContext());
      this._SlotGroup = oSlotGroup;
    }
    else {
      YFSContext oEnv = (YFSContext)getDBContext();
      this._SlotGroup = 
        YFSRuleManager.getServiceSlotGroup(oEnv, 
        getCapacity_Organization_Code(), 
        getService_Slot_Group_Id());
    }
    this._IsSlotGroupLoaded = true;
  }

  public YFS_Service_Slot_Group getServiceSlotGroup()
  {
    if (!this._IsSlotGroupLoaded) {
      loadServiceSlotGroup();
    }
    return this._SlotGroup;
  }

  /**
   * New records need a pool id (except inventory pools), capacity organization, node, and a
   * capacity UOM unless the item group is SS, or INV10008 is raised; SS with a UOM raises
   * INV921_004.
   */
  private void validateElement(YFCElement element)
  {
    if ((isNewRecord()) && 
      ((!isPurposeForInventory() && YFCCommon.isVoid(element.getAttribute("ResourcePoolId"))) || 
      (YFCCommon.isVoid(element.getAttribute("CapacityOrganizationCode"))) || 
      (YFCCommon.isVoid(element.getAttribute("Node"))) || (
      (YFCCommon.isVoid(element.getAttribute("CapacityUnitOfMeasure"))) && 
      (!YFCCommon.equals(element.getAttribute("ItemGroupCode"), "SS")))))
    {
      YFCException ye = new YFCException("INV10008");
      ye.setAttribute("ResourcePoolId", element.getAttribute("ResourcePoolId"));
      ye.setAttribute("CapacityOrganizationCode", element.getAttribute("CapacityOrganizationCode"));
      ye.setAttribute("Node", element.getAttribute("Node"));
      ye.setAttribute("CapacityUnitOfMeasure", element.getAttribute("CapacityUnitOfMeasure"));
      throw ye;
    }

    if ((YFCCommon.equals(element.getAttribute("ItemGroupCode"), "SS")) && 
      (!YFCCommon.isVoid(element.getAttribute("CapacityUnitOfMeasure")))) {
      YFCException ye = new YFCException("INV921_004");
      ye.setAttribute("ResourcePoolId", element.getAttribute("ResourcePoolId"));
      ye.setAttribute("CapacityOrganizationCode", element.getAttribute("CapacityOrganizationCode"));
      ye.setAttribute("Node", element.getAttribute("Node"));
      ye.setAttribute("CapacityUnitOfMeasure", element.getAttribute("CapacityUnitOfMeasure"));
      throw ye;
    }

    valdateServiceSkills(element);
  }

  /**
   * Checks skills only in the first ServiceSkills element: each needs an id, and a missing
   * organization code is filled with the catalog organization of the pool's capacity organization.
   */
  private void valdateServiceSkills(YFCElement element)
  {
    YFCIterable lstSkillsNodes = element.getChildren("ServiceSkills");
    if (lstSkillsNodes.hasNext()) {
      YFCElement eSkills = (YFCElement)lstSkillsNodes.next();
      YFCIterable lstSkillNodes = eSkills.getChildren("ServiceSkill");
      while (lstSkillNodes.hasNext()) {
        YFCElement eSkill = (YFCElement)lstSkillNodes.next();

        if (YFCCommon.isVoid(eSkill.getAttribute("ServiceSkillId"))) {
          YFCException ye = new YFCException("INV10008");
          ye.setAttribute("ServiceSkillId", element.getAttribute("ServiceSkillId"));

          throw ye;
        }

        if (YFCCommon.isVoid(eSkill.getAttribute("OrganizationCode"))) {
          String sCapOrgCode = " ";
          // New records take the capacity organization from the element, since it is not yet
          // trusted to be on the record; existing records use the stored value.
          if (isNewRecord()) {
            sCapOrgCode = element.getAttribute("CapacityOrganizationCode");
          }
          else {
            sCapOrgCode = getCapacity_Organization_Code();
          }

          YFS_Organization oOrg = YFS_OrganizationDBHome.getInstance().selectWithPK(getDBContext(), sCapOrgCode);
          if (oOrg != null)
            eSkill.setAttribute("OrganizationCode", oOrg.getCatalog_Organization_Code());
        }
      }
    }
  }

  /**
   * Each of node, item group, provider organization and capacity organization raises its own error
   * code when changed, carrying the new and stored values.
   */
  private void validateFixedAttributesNotChanged()
  {
    if (super.hasAttributeChanged("", "Node"))
    {
      YFCException ye = new YFCException("INV10023");
      ye.setAttribute("Ship Node Passed", getNode_Key());
      ye.setAttribute("Ship Node found in DB", (String)getOldValue("Node"));
      throw ye;
    }

    if (super.hasAttributeChanged("", "ItemGroupCode"))
    {
      YFCException ye = new YFCException("INV10022");
      ye.setAttribute("Iterm Group Code Passed", getItem_Group_Code());
      ye.setAttribute("Iterm Group Code Found In Database", (String)getOldValue("ItemGroupCode"));

      throw ye;
    }
    if (super.hasAttributeChanged("", "ProviderOrganizationCode"))
    {
      YFCException ye = new YFCException("INV10024");
      ye.setAttribute("Provider Organization found in DB", getProvider_Organization_Code());
      ye.setAttribute("Provider Organization Node Passed", (String)getOldValue("ProviderOrganizationCode"));

      throw ye;
    }
    if (super.hasAttributeChanged("", "CapacityOrganizationCode")) {
      YFCException ye = new YFCException("INV10025");
      ye.setAttribute("Capacity Organization found in DB", getCapacity_Organization_Code());
      ye.setAttribute("Capacity Organization Node Passed", (String)getOldValue("CapacityOrganizationCode"));

      throw ye;
    }
  }

  /**
   * For new records, inventory pools accept only PROD when an item group is given (absent is
   * allowed and later defaulted); other pools must give DS, PS or SS.
   */
  private void validateItemGrpCode(YFCElement element) {
    if (isNewRecord())
      if (isPurposeForInventory()) {
        if ((element.hasAttribute("ItemGroupCode")) && 
          (!YFCCommon.equals(element.getAttribute("ItemGroupCode"), "PROD"))) {
          YFCException ex = INVManageResourcePool.createNewExceptionForResourcePool("INV10004", this);
          ex.setAttribute("ResourceType", element.getAttribute("ItemGroupCode"));
          throw ex;
        }
      }
      else if ((!YFCCommon.equals(element.getAttribute("ItemGroupCode"), "DS")) && 
        (!YFCCommon.equals(element.getAttribute("ItemGroupCode"), "PS")) && 
        (!YFCCommon.equals(element.getAttribute("ItemGroupCode"), "SS"))) {
        YFCException ye = new YFCException("INV10004");
        ye.setAttribute("ResourceType", element.getAttribute("ItemGroupCode"));

        throw ye;
      }
  }

  /**
   * A supervisor login, when set, must exist and belong to an organization equal to the pool's
   * node key, otherwise YCP0084 is raised.
   */
  public void validateSupervisor()
  {
    String sSupervisor = getService_Supervisor_Id();
    if (!YFCCommon.isVoid(sSupervisor)) {
      YFS_User oUser = null;
      oUser = 
        YFS_UserDBHome.getInstance().selectWithLoginID((YFSContext)getDBContext(), sSupervisor);

      if ((oUser == null) || (!YFCCommon.equals(oUser.getOrganization_Key(), getNode_Key()))) {
        YFCException ye = new YFCException("YCP0084");
        ye.setAttribute("ServiceSupervisorId", sSupervisor);
        throw ye;
      }
    }
  }

  /**
   * For item groups PS, DS, PROD and SS with no provider organization, the ship node's owner
   * becomes the provider.
   */
  private void defaultProviderOrg()
  {
    if (((YFCCommon.equals(getItem_Group_Code(), "PS")) || 
      (YFCCommon.equals(getItem_Group_Code(), "DS")) || 
      (YFCCommon.equals(getItem_Group_Code(), "PROD")) || 
      (YFCCommon.equals(getItem_Group_Code(), "SS"))) && 
      (YFCCommon.isVoid(getProvider_Organization_Code()))) {
      YFS_Ship_Node oShipNode = 
        YCPFactory.getCache((YFSContext)getDBContext()).getShipNode((YFSContext)getDBContext(), 
        getNode_Key());

      setProvider_Organization_Code(oShipNode.getOwner_Key());
    }
  }

  /**
   * Copies the provider organization's contact person into a person record for this table and
   * stores its key, or a blank key when none comes back.
   */
  private void defaultProviderContactAddress()
  {
    if ((getProviderContactAddress() == null) && (!YFCCommon.isVoid(getProvider_Organization_Code())))
    {
      YFS_Organization oProviderOrg = 
        YCPFactory.getInstance().getOrganization((YFSContext)getDBContext(), 
        getProvider_Organization_Code());

      if (oProviderOrg.getContactPersonInfo() != null) {
        YFS_Person_Info piFromTran = 
          YSCFactory.getInstance().getUpdatedPersonInfo((YFSContext)getDBContext(), 
          oProviderOrg.getContactPersonInfo(), 
          getTableName());

        setProviderContactAddress(piFromTran);

        String sPersonInfoKey = "";

        if (piFromTran != null) {
          sPersonInfoKey = piFromTran.getPerson_Info_Key();
        }
        setProvider_Contact_Address_Key(sPersonInfoKey);
      }
    }
  }

  /**
   * Builds the input document for the external resource pool capacity user exit from the service
   * lines, calls it, and turns its answer into a day slot map; non-inventory pools with no lines
   * get an empty map at once.
   */
  public Map getExternalCapacityAndCreateDaySlotMap(YFSContext oEnv, YDate oFromDate, YDate oToDate, Collection colServiceLines, boolean bConsiderSupplementalCapacity, String sWorkOrderReference, String sMode)
  {
    if ((!isPurposeForInventory()) && ((colServiceLines == null) || (colServiceLines.size() < 1))) {
      return new HashMap();
    }
    YFCDocument oUEInputDoc = YFCDocument.createDocument("ResourcePoolCapacity");
    YFCElement eUEInputElem = oUEInputDoc.getDocumentElement();

    eUEInputElem.setAttribute("StartDate", oFromDate);
    eUEInputElem.setAttribute("EndDate", oToDate);

    eUEInputElem.setAttribute("ResourcePoolKey", getResource_Pool_Key());
    eUEInputElem.setAttribute("ResourcePoolId", getResource_Pool_Id());
    eUEInputElem.setAttribute("Node", getNode_Key());
    eUEInputElem.setAttribute("CapacityOrganizationCode", getCapacity_Organization_Code());
    eUEInputElem.setAttribute("ConsiderSupplementalCapacity", bConsiderSupplementalCapacity);
    eUEInputElem.setAttribute("WorkOrderReference", sWorkOrderReference);
    eUEInputElem.setAttribute("Mode", sMode);

    YFCElement eServiceRequests = eUEInputElem.getOwnerDocument().createElement("ServiceRequests");

    Iterator i = colServiceLines.iterator();
    while (i.hasNext()) {
      YFSPromiseSrvcLineProxy oSrvcLine = (YFSPromiseSrvcLineProxy)i.next();
      YFCElement eServiceRequest = 
        eUEInputElem.getOwnerDocument().createElement("ServiceRequest");
      eServiceRequest.setAttribute("ServiceRequestId", oSrvcLine.getServiceRequestId());

      // Required capacity is the line's total quantity in its primary UOM.
      double requiredCapacity = oSrvcLine.getTotalRequiredQty();

      eServiceRequest.setAttribute("RequiredCapacity", String.valueOf(requiredCapacity));
      eServiceRequest.setAttribute("PreAllocatedCapacity", 
        String.valueOf(oSrvcLine.getPrereservedQty()));
      eServiceRequest.setAttribute("PromisedApptStartDate", 
        oSrvcLine.getDeliveryStartTS());
      eServiceRequest.setAttribute("PromisedApptEndDate", 
        oSrvcLine.getDeliveryEndTS());

      List oAddnlRequestedUOMList = oSrvcLine.getAdditionalCapacityUOMList();
      // Additional limits are written only when the line asks for other UOMs and the pool has
      // secondary UOMs; each UOM the pool is limited by is converted into the pool's UOM of the
      // same type.
      if ((oAddnlRequestedUOMList.size() > 0) && 
        (getSecondaryUomList().size() > 0)) {
        YFCElement addnlCapLimitsElem = 
          eServiceRequest.createChild("AdditionalCapacityLimits");

        Iterator oAddnlUOMIter = oAddnlRequestedUOMList.iterator();
        while (oAddnlUOMIter.hasNext()) {
          String sUOM = (String)oAddnlUOMIter.next();
          if (isLimitedByDimension(sUOM)) {
            String sResPoolAddnlUOM = 
              getAdditionalCapacityUOMForUOM(sUOM).getUom();
            YFCElement addnlCapLimitElem = 
              addnlCapLimitsElem.createChild("AdditionalCapacityLimit");
            addnlCapLimitElem.setAttribute("CapacityUnitOfMeasure", sResPoolAddnlUOM);
            addnlCapLimitElem.setAttribute("RequiredCapacity", 
              String.valueOf(
              this.oUomHelper.convertUOM(sUOM, sResPoolAddnlUOM, 
              oSrvcLine.getTotalRequiredQty(sUOM), oEnv)));
            addnlCapLimitElem.setAttribute("PreAllocatedCapacity", String.valueOf(oSrvcLine.getPrereservedQty(sUOM)));
          }
        }
      }
      // A current allocation is described only when the line already holds a positive prereserved
      // quantity on this same pool.
      if ((YFCDoubleUtils.greaterThan(oSrvcLine.getPrereservedQty(), 0.0D)) && 
        (YFCCommon.equals(getResource_Pool_Key(), oSrvcLine.getReservationResourcePoolKey())))
      {
        YFCElement eCurrentAllocation = 
          eUEInputElem.getOwnerDocument().createElement("CurrentCapacityAllocation");

        eServiceRequest.appendChild(eCurrentAllocation);

        eCurrentAllocation.setAttribute("StartTime", 
          oSrvcLine.getReservationStartDate().getYTime());
        eCurrentAllocation.setAttribute("EndTime", 
          oSrvcLine.getReservationEndDate().getYTime());
        eCurrentAllocation.setAttribute("Date", 
          oSrvcLine.getReservationStartDate().getYDate());
        eCurrentAllocation.setAttribute("Capacity", oSrvcLine.getPrereservedQty());
        eCurrentAllocation.setAttribute("CapacityReference", 
          oSrvcLine.getCapacityReference());
        eCurrentAllocation.setAttribute("Node", oSrvcLine.getShipnode_Key());

        if ((oAddnlRequestedUOMList.size() > 0) && 
          (getSecondaryUomList().size() > 0)) {
          YFCElement addnlCapLimitsElem = 
            eCurrentAllocation.createChild("AdditionalCapacityLimits");

          Iterator oAddnlUOMIter = oAddnlRequestedUOMList.iterator();
          while (oAddnlUOMIter.hasNext()) {
            String sUOM = (String)oAddnlUOMIter.next();
            if (isLimitedByDimension(sUOM)) {
              String sResPoolAddnlUOM = 
                getAdditionalCapacityUOMForUOM(sUOM).getUom();
              YFCElement addnlCapLimitElem = 
                addnlCapLimitsElem.createChild("AdditionalCapacityLimit");
              addnlCapLimitElem.setAttribute("CapacityUnitOfMeasure", sResPoolAddnlUOM);
              addnlCapLimitElem.setAttribute("Capacity", oSrvcLine.getPrereservedQty(sResPoolAddnlUOM));
            }
          }
        }
      }
      if ((oSrvcLine.getSkillSetList() != null) && 
        (oSrvcLine.getSkillSetList().size() > 0)) {
        appendSkillSetsElement(oEnv, eServiceRequest, oSrvcLine);
      }
      YFS_Person_Info oPersonInfo = null;

      // The ship-to address is attached as ServiceAddress, with audit and lock attributes removed
      // first.
      if (oSrvcLine.getShipToPersonInfo() != null) {
        oPersonInfo = oSrvcLine.getShipToPersonInfo();
      }
      if (oPersonInfo != null)
      {
        YFCElement ePersonInfo = 
          (YFCElement)oPersonInfo.getXML(eUEInputElem.getOwnerDocument(), 
          null, "ServiceAddress");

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
      cat.verbose("** Input for GetExternalResourcePoolCapacity :" + eUEInputElem.getString());
    }
    // A null output, including when no user exit is registered, yields an empty map.
    YFCDocument oUEOutputDoc = callGetExternalResourcePoolCapacity(oEnv, oUEInputDoc);
    if (YFCLogUtil.isVerboseEnabled()) {
      if (oUEOutputDoc != null)
        cat.verbose("** Output from GetExternalResourcePoolCapacity : " + oUEOutputDoc.getString());
      else {
        cat.verbose("** No output from GetExternalResourcePoolCapacity ");
      }
    }
    return parseAndCreateDaySlotMap(oEnv, oUEOutputDoc, oFromDate, oToDate);
  }

  /**
   * Writes a ServiceSkills element with one ServiceSkill per skill id on the line.
   */
  private static void appendSkillSetsElement(YFSContext oEnv, YFCElement eServiceRequest, YFSPromiseSrvcLineProxy oSrvcLine)
  {
    YFCElement eSkillSets = eServiceRequest.getOwnerDocument().createElement("ServiceSkills");
    eServiceRequest.appendChild(eSkillSets);

    Iterator i = oSrvcLine.getSkillSetList().iterator();

    while (i.hasNext()) {
      YFS_Service_Skill oSkillSet = (YFS_Service_Skill)i.next();

      YFCElement eSkill = eSkillSets.getOwnerDocument().createElement("ServiceSkill");
      eSkill.setAttribute("ServiceSkillId", oSkillSet.getService_Skill_Id());
      eSkillSets.appendChild(eSkill);
    }
  }

  /**
   * Sets the enterprise code as a user exit parameter before getting the exit; returns null when
   * none is registered, and wraps exit failures into YFCException with the exit name and, when
   * present, its error code and description.
   */
  private YFCDocument callGetExternalResourcePoolCapacity(YFSContext oEnv, YFCDocument oInDoc)
  {
    try {
      YFCDocument oExtDoc = null;

      oEnv.setUEParam("EnterpriseCode", getCapacity_Organization_Code());

      YFSGetExternalResourcePoolCapacityUE oUe = 
        (YFSGetExternalResourcePoolCapacityUE)oEnv.getUserExit("yfs.ue.getExternalResourcePoolCapacity.class");

      if (oUe != null) {
        oExtDoc = YFCDocument.getDocumentFor(oUe
          .getExternalResourcePoolCapacity(oEnv.getEnvironment(), oInDoc
          .getDocument()));
      }

      return oExtDoc;
    } catch (YFSUserExitException e) {
      YFCException ex;
      if (!YFCCommon.isVoid(e.getErrorCode())) {
        ex = new YFCException(e, e.getErrorCode(), e.getErrorDescription());
        ex.setAttribute("UserExit", "yfs.ue.getExternalResourcePoolCapacity.class");
      }
      else {
        ex = new YFCException(e, e.getMessage());
        ex.setAttribute("UserExit", "yfs.ue.getExternalResourcePoolCapacity.class");
      }

      throw ex;
    }
  }

  /**
   * For every date in the range, builds one entry per ServiceSlot element of the exit's output,
   * taking capacity from the Date child matching that date.
   */
  private Map parseAndCreateDaySlotMap(YFSContext oEnv, YFCDocument oInDoc, YDate oFromDate, YDate oToDate)
  {
    Map mDaySlotMap = new HashMap();

    if (oInDoc == null) {
      return mDaySlotMap;
    }
    YFCNodeList oServSlotNdList = oInDoc.getElementsByTagName("ServiceSlot");

    for (YDate oTempDate = this.dateCache.getDate(oFromDate, 0); oTempDate.lte(oToDate); oTempDate = this.dateCache.getDate(oTempDate, 1))
    {
      if (!mDaySlotMap.containsKey(oTempDate.toString())) {
        boolean isDayWorking = isWorkingDay(oTempDate);
        // A plain HashMap is used here, so slot order within a day is not kept.
        Map mSlotDateCapMap = new HashMap();
        for (int i = 0; i < oServSlotNdList.getLength(); i++) {
          YFCElement eSlotElem = (YFCElement)oServSlotNdList.item(i);

          YTime oSlotStartTime = eSlotElem.getTimeAttribute("StartTime");
          YTime oSlotEndTime = eSlotElem.getTimeAttribute("EndTime");

          YFCNodeList oDateNdList = eSlotElem.getElementsByTagName("Date");

          INVResPoolDateCapacity oDateCap = new INVResPoolDateCapacity(oTempDate);
          if (isDayWorking)
          {
            oDateCap.setType(1);
          }
          else oDateCap.setType(0);

          oDateCap.setStartTime(oSlotStartTime);
          oDateCap.setEndTime(oSlotEndTime);
          // The slot comes from the slot group when the times match one, otherwise an unsaved
          // UNDEFINED slot is made.
          oDateCap.setServiceSlot(getServiceSlot(oEnv, oSlotStartTime, oSlotEndTime));
          if (cat.isDebugEnabled() == true) {
            cat.debug("Service Slot StartTime|EndTime:" + oSlotStartTime + "|" + oSlotEndTime);
          }

          oDateCap.setResourcePool(this);
          if (!YFCCommon.isVoid(eSlotElem.getAttribute("CapacityReference"))) {
            oDateCap.setCapacityReference(eSlotElem.getAttribute("CapacityReference"));
          }
          for (int i2 = 0; i2 < oDateNdList.getLength(); i2++) {
            YFCElement eDateElem = (YFCElement)oDateNdList.item(i2);
            if (eDateElem.getYDateAttribute("Date").equals(oTempDate)) {
              // Capacity with no UOM is the primary capacity; each additional limit that names a
              // UOM sets capacity for that UOM.
              oDateCap.setCapacity(eDateElem.getDoubleAttribute("Capacity"));

              if (eDateElem.getChildElement("AdditionalCapacityLimits") != null) {
                for (YFCIterable child = eDateElem.getChildElement("AdditionalCapacityLimits").getChildren(); child.hasNext(); )
                {
                  YFCElement eAddnlCap = (YFCElement)child.next();
                  if (YFCObject.isVoid(eAddnlCap.getAttribute("CapacityUnitOfMeasure")))
                    continue;
                  oDateCap.setCapacity(eAddnlCap.getDoubleAttribute("Capacity"), 
                    eAddnlCap.getAttribute("CapacityUnitOfMeasure"));
                }
              }

            }

            YFCNodeList oServiceRequestList = eDateElem.getElementsByTagName("ServiceRequest");

            if ((oServiceRequestList != null) && 
              (oServiceRequestList.getLength() > 0)) {
              for (int i3 = 0; i3 < oServiceRequestList.getLength(); i3++) {
                YFCElement eServiceReqElement = (YFCElement)oServiceRequestList.item(i3);
                if (oDateCap.getColServiceRequests() == null) {
                  List colServiceRequestIds = new ArrayList();
                  colServiceRequestIds.add(eServiceReqElement.getAttribute("ServiceRequestId"));
                  oDateCap.setColServiceRequestIds(colServiceRequestIds);
                } else {
                  oDateCap.addColServiceRequestIds(eServiceReqElement.getAttribute("ServiceRequestId"));
                }
              }

            }

          }

          // The key adds the trimmed capacity reference, so slots with the same times but
          // different references stay separate entries, for example "T1|T2|R1" and "T1|T2|R2".
          String sKey = oDateCap.getStartTime().getString() + "|" + 
            oDateCap.getEndTime().getString() + "|" + 
            oDateCap.getCapacityReference().trim();

          mSlotDateCapMap.put(sKey, oDateCap);
        }

        mDaySlotMap.put(oTempDate.toString(), mSlotDateCapMap);
      }
    }
    return mDaySlotMap;
  }

  /**
   * Returns the timezone of the ship node's locale.
   */
  public String getTimezone() {
    YFS_Ship_Node node = 
      YCPFactory.getCache((YFSContext)getDBContext()).getShipNode((YFSContext)getDBContext(), getNode_Key());

    YFCLocale locale = YFCLocale.getYFCLocale(node.getLocalecode());
    return locale.getTimezone();
  }

  /**
   * Returns the slot group's slot for the given times, or a new unsaved slot described as
   * UNDEFINED carrying those times.
   */
  public YFS_Service_Slot getServiceSlot(YFSContext oEnv, YTime oStartTime, YTime oEndTime)
  {
    YFS_Service_Slot_Group oSlotGrp = getServiceSlotGroup();
    YFS_Service_Slot oSlot = null;
    if (oSlotGrp != null) {
      oSlot = oSlotGrp.getServiceSlot(oStartTime, oEndTime);
      if (oSlot != null) {
        return oSlot;
      }
    }

    oSlot = YFS_Service_Slot.newInstance(oEnv);
    oSlot.setServiceSlotDesc("UNDEFINED");
    oSlot.setStart_Time(oStartTime);
    oSlot.setEnd_Time(oEndTime);

    return oSlot;
  }

  /**
   * Collects the service skill key of every skill linked to the pool, in list order.
   */
  public List getCollectionOfSkillKeys()
  {
    List colSkills = new ArrayList();

    Iterator i = getServiceSkillList().iterator();
    while (i.hasNext()) {
      YFS_Res_Pool_Service_Skill oSkill = 
        (YFS_Res_Pool_Service_Skill)i.next();

      colSkills.add(oSkill.getService_Skill().getService_Skill_Key());
    }

    return colSkills;
  }

  public boolean isCapacityMaintainAtResourceLevel()
  {
    if (YFCCommon.equals(getCap_Maintain_At_Resource_Level(), "Y")) {
      return true;
    }
    return false;
  }

  /**
   * Groups this pool's consumptions in the range by service resource key, resolving each resource
   * through the cache by pool key and resource id; consumptions with no resolved resource are
   * skipped.
   */
  private Map getConsumptionsForDateRange(YDate oFromDate, YDate oToDate, boolean bCheckCapacity)
  {
    Map mRetMap = new HashMap();
    // Without a capacity check no query runs and the map is empty.
    if (!bCheckCapacity) {
      return mRetMap;
    }
    PLTQueryBuilder bldr = getResPoolCpcyConsmptnListWC(oFromDate, oToDate);
    List colCapConsumptionList = YFS_Res_Pool_Capcty_ConsmptnDBHome.getInstance().listWithWhere(getDBContext(), bldr, 2147483647);

    Iterator iter = colCapConsumptionList.iterator();
    while (iter.hasNext()) {
      YFS_Res_Pool_Capcty_Consmptn oCapCsmpt = (YFS_Res_Pool_Capcty_Consmptn)iter.next();
      YFS_Service_Resource oServRes = null;

      oServRes = INVFactory.getCache((YFSContext)getDBContext()).
        getServiceResource((YFSContext)getDBContext(), oCapCsmpt
        .getResource_Pool_Key(), oCapCsmpt.getService_Resource_ID());

      if (oServRes == null)
        continue;
      List colCmptList = (List)mRetMap.get(oServRes.getService_Resource_Key());
      if (colCmptList != null) {
        colCmptList.add(oCapCsmpt);
      } else {
        colCmptList = new ArrayList();
        colCmptList.add(oCapCsmpt);
        mRetMap.put(oServRes.getService_Resource_Key(), colCmptList);
      }
    }

    return mRetMap;
  }

  /**
   * Where clause for consumptions of this pool dated between the two dates, both inclusive.
   */
  PLTQueryBuilder getResPoolCpcyConsmptnListWC(YDate oFromDate, YDate oToDate)
  {
    PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Res_Pool_Capcty_ConsmptnDBHome.getInstance());
    qBldr.appendString("RESOURCE_POOL_KEY", "=", getResource_Pool_Key());
    qBldr.appendAND().appendYDate("CONSUMPTION_DATE", ">=", oFromDate);
    qBldr.appendAND().appendYDate("CONSUMPTION_DATE", "<=", oToDate);

    return qBldr;
  }

  /**
   * Returns the capacity UOM type mapping record for the pool's item group.
   */
  public YFS_Capacity_Uom_Type getCapacityAndUOMTypeMappingRecord()
  {
    YFSContext oCtx = (YFSContext)getDBContext();
    String sWhere = "WHERE ITEM_GROUP_CODE= '" + getItem_Group_Code() + "'";

    PLTQueryBuilder bldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Capacity_Uom_TypeDBHome.getInstance());
    bldr.appendString("ITEM_GROUP_CODE", "=", getItem_Group_Code());

    return (YFS_Capacity_Uom_Type)YFS_Capacity_Uom_TypeDBHome.getInstance().selectWithWhere(oCtx, bldr);
  }

  /**
   * The primary capacity UOM maps to AllocatedCapacityConsumed on the consumption record; any
   * other UOM maps to a name derived from the UOM type mapping.
   */
  public String getCapConsmptnXMLNameForUOM(String sCapacityUOM)
  {
    if (YFCObject.equals(sCapacityUOM, getCapacity_Uom())) {
      return "AllocatedCapacityConsumed";
    }
    return getConsumptionXMLNameForAdditionalUOM(sCapacityUOM);
  }

  /**
   * Same as above for consumption details, where the primary UOM maps to Capacity.
   */
  public String getConsmptnDtlXMLNameForUOM(String sCapacityUOM)
  {
    if (YFCObject.equals(sCapacityUOM, getCapacity_Uom())) {
      return "Capacity";
    }
    return getConsumptionXMLNameForAdditionalUOM(sCapacityUOM);
  }

  /**
   * Finds the mapping record attribute whose value equals the UOM's type and strips "UOMType" from
   * its name; when no attribute matches, the name stays empty and null is returned.
   */
  private String getConsumptionXMLNameForAdditionalUOM(String sCapacityUOM)
  {
    YFS_Capacity_Uom_Type oCapUomType = getCapacityAndUOMTypeMappingRecord();
    String sUomType = getCapacityUOMType(sCapacityUOM);
    String sAttribute = "";
    Iterator iter = YFS_Capacity_Uom_Type.getXMLAttributeNames().iterator();
    while (iter.hasNext()) {
      String sXMLName = (String)iter.next();
      if (YFCObject.equals((Object)oCapUomType.getAttrForXMLName(sXMLName), (Object)sUomType)) {
        sAttribute = sXMLName;
        break;
      }
    }

    return massageXMLName(sAttribute);
  }

  // Strips the "UOMType" part out of the attribute name
  private String massageXMLName(String sXMLName)
  {
    if (!YFCObject.isVoid(sXMLName)) {
      int iIndex = sXMLName.indexOf("UOMType");
      String sBegin = sXMLName.substring(0, iIndex);
      String sEnd = sXMLName.substring(iIndex + 
        "UOMType".length(), sXMLName.length());
      return sBegin.concat(sEnd);
    }
    return null;
  }

  /**
   * The primary UOM's type maps to Capacity; another type maps to the consumption name of the
   * secondary UOM with that type, or null when the pool has none.
   */
  public String getConsmptnDtlXMLNameForUOMType(String sCapUomType)
  {
    if (YFCObject.equals(sCapUomType, 
      getCapacityUOMType(getCapacity_Uom()))) {
      return "Capacity";
    }
    YFS_Res_Pool_Secondary_Uom oSecUOM = getAdditionalCapacityUOMForUOMType(sCapUomType);
    if (oSecUOM != null) {
      return oSecUOM.getConsmptnXMLNameForUOM();
    }
    return null;
  }

  /**
   * Returns Capacity first, then one derived name per secondary UOM in list order.
   */
  public List getConsmptnDtlCapacityXMLNames()
  {
    List colConsmptnDtlXMLNames = new ArrayList();

    colConsmptnDtlXMLNames.add("Capacity");

    Iterator iter = getSecondaryUomList().iterator();
    while (iter.hasNext()) {
      YFS_Res_Pool_Secondary_Uom oSecondaryUOM = (YFS_Res_Pool_Secondary_Uom)iter.next();

      colConsmptnDtlXMLNames.add(getConsumptionXMLNameForAdditionalUOM(oSecondaryUOM.getUom()));
    }

    return colConsmptnDtlXMLNames;
  }

  /**
   * Returns AllocatedCapacityConsumed first, then one derived name per secondary UOM in list
   * order.
   */
  public List getCapConsmptnCapacityXMLNames()
  {
    List colCapConsmptnXMLNames = new ArrayList();

    colCapConsmptnXMLNames.add("AllocatedCapacityConsumed");

    Iterator iter = getSecondaryUomList().iterator();
    while (iter.hasNext()) {
      YFS_Res_Pool_Secondary_Uom oSecondaryUOM = (YFS_Res_Pool_Secondary_Uom)iter.next();

      colCapConsmptnXMLNames.add(getConsumptionXMLNameForAdditionalUOM(oSecondaryUOM.getUom()));
    }

    return colCapConsmptnXMLNames;
  }

  /**
   * Reverse of the name lookup: Capacity gives the primary UOM, a derived name gives the secondary
   * UOM that produces it, and anything else gives null.
   */
  public String getUOMForConsmptnDtlXMLName(String sConsumptionXMLName)
  {
    if (YFCObject.equals(sConsumptionXMLName, "Capacity")) {
      return getCapacity_Uom();
    }
    Iterator iter = getSecondaryUomList().iterator();
    while (iter.hasNext()) {
      YFS_Res_Pool_Secondary_Uom oSecondaryUOM = (YFS_Res_Pool_Secondary_Uom)iter.next();

      String sUOM = oSecondaryUOM.getUom();

      if (YFCObject.equals(getConsumptionXMLNameForAdditionalUOM(sUOM), sConsumptionXMLName))
        return sUOM;
    }
    return null;
  }

  /**
   * Maps any UOM to the pool's own UOM of the same type, primary first, then secondary; null when
   * the pool tracks no UOM of that type.
   */
  public String getResPoolUOMForUOM(String sUOM)
  {
    String sUOMType = getCapacityUOMType(sUOM);
    if (YFCObject.equals(sUOMType, getCapacityUOMType(getCapacity_Uom()))) {
      return getCapacity_Uom();
    }
    YFS_Res_Pool_Secondary_Uom oSecUOM = getAdditionalCapacityUOMForUOMType(sUOMType);
    if (oSecUOM != null) {
      return oSecUOM.getUom();
    }
    return null;
  }

  /**
   * Finds the secondary UOM whose type matches the given UOM's type.
   */
  private YFS_Res_Pool_Secondary_Uom getAdditionalCapacityUOMForUOM(String sCapacityUOM)
  {
    return getAdditionalCapacityUOMForUOMType(getCapacityUOMType(sCapacityUOM));
  }

  /**
   * Returns the first secondary UOM of the given type, or null.
   */
  private YFS_Res_Pool_Secondary_Uom getAdditionalCapacityUOMForUOMType(String sCapacityUOMType)
  {
    Iterator iter = getSecondaryUomList().iterator();
    while (iter.hasNext()) {
      YFS_Res_Pool_Secondary_Uom oRPSecUom = (YFS_Res_Pool_Secondary_Uom)iter.next();

      if (YFCObject.equals(getCapacityUOMType(oRPSecUom.getUom()), sCapacityUOMType)) {
        return oRPSecUom;
      }
    }
    return null;
  }

  /**
   * A pool is limited by a UOM when the UOM's type matches the primary or any secondary UOM type.
   */
  public boolean isLimitedByDimension(String sCapacityUOM)
  {
    String sUOMType = getCapacityUOMType(sCapacityUOM);
    return isLimitedByUOMType(sUOMType);
  }

  public boolean isLimitedByUOMType(String sUOMType)
  {
    if (YFCObject.equals(sUOMType, getCapacityUOMType(getCapacity_Uom()))) {
      return true;
    }
    Iterator iter = getSecondaryUomList().iterator();
    while (iter.hasNext()) {
      YFS_Res_Pool_Secondary_Uom oRPSecUom = (YFS_Res_Pool_Secondary_Uom)iter.next();

      if (YFCObject.equals(sUOMType, getCapacityUOMType(oRPSecUom.getUom()))) {
        return true;
      }
    }
    return false;
  }

  /**
   * For example primary A with secondaries B and C gives [A, B, C]; secondary UOMs added after the
   * first call are not reflected.
   */
  public List getCapacityUOMList()
  {
    if (this.colCapacityUomList.size() == 0) {
      this.colCapacityUomList.add(getCapacity_Uom());

      Iterator iter = getSecondaryUomList().iterator();
      while (iter.hasNext()) {
        YFS_Res_Pool_Secondary_Uom oResPoolSecUom = (YFS_Res_Pool_Secondary_Uom)iter.next();

        this.colCapacityUomList.add(oResPoolSecUom.getUom());
      }
    }
    return this.colCapacityUomList;
  }

  /**
   * A null UOM returns null without a lookup; otherwise the type is looked up once and cached, so
   * the second call for the same UOM reads the map.
   */
  public String getCapacityUOMType(String sCapacityUOM)
  {
    if (!YFCObject.isNull(sCapacityUOM)) {
      if (this.mUomTypeMap.containsKey(sCapacityUOM))
        return (String)this.mUomTypeMap.get(sCapacityUOM);
      if (cat.isDebugEnabled() == true) {
        cat.debug("Putting new record in mUomTypeMap for Uom:", sCapacityUOM);
      }
      String sUomType = 
        this.oUomHelper.getUOMTypeForUOM((YFSContext)getDBContext(), sCapacityUOM);
      this.mUomTypeMap.put(sCapacityUOM, sUomType);
      return sUomType;
    }
    return null;
  }

  /**
   * Asks each service resource assigned in the range to build its capacity map and merges the
   * results.
   */
  private Map createDaySlotMapForDefineResourceRP(YDate oFromDate, YDate oToDate, Map mResourceConsumptionsMap, boolean bCheckCapacity)
  {
    Map mDaySlotMap = new HashMap();

    Map resourceCapacity = null;
    List consumptions = null;
    // With the concurrent appointment restriction, every resource receives all consumptions of the
    // pool and the flag false; otherwise each gets only its own list (null when it has none) and
    // the flag true.
    if (restrictMaxConcurrentAppt()) {
      consumptions = new ArrayList();

      for (Iterator i = mResourceConsumptionsMap.keySet().iterator(); i.hasNext(); ) {
        String sKey = (String)i.next();
        consumptions.addAll((List)mResourceConsumptionsMap.get(sKey));
      }
    }
    for (Iterator i = getAssignedServiceResourceList(oFromDate, oToDate).iterator(); i.hasNext(); ) {
      YFS_Service_Resource oServRes = (YFS_Service_Resource)i.next();
      if (!restrictMaxConcurrentAppt()) {
        consumptions = (List)mResourceConsumptionsMap.get(
          oServRes.getService_Resource_Key());
        resourceCapacity = oServRes.getDayCapacityMapForRP(oFromDate, oToDate, 
          consumptions, true, this, bCheckCapacity);
      }
      else
      {
        resourceCapacity = oServRes.getDayCapacityMapForRP(oFromDate, oToDate, 
          consumptions, 
          false, this, bCheckCapacity);
      }

      addToRPMap(mDaySlotMap, resourceCapacity);
    }
    return mDaySlotMap;
  }

  /**
   * Merges date by date; a slot key already present for a date is replaced by the later resource's
   * entry.
   */
  private void addToRPMap(Map daySlotMap, Map resourceCapacity)
  {
    Iterator i = resourceCapacity.keySet().iterator();
    while (i.hasNext()) {
      String key = (String)i.next();
      if (!daySlotMap.containsKey(key)) {
        daySlotMap.put(key, new HashMap());
      }
      Map slotMap = (Map)daySlotMap.get(key);
      Map resourceSlotMap = (Map)resourceCapacity.get(key);
      slotMap.putAll(resourceSlotMap);
    }
  }

  /**
   * True when the capacity UOM is set and the rule manager finds it as a TIME UOM for the item
   * group and capacity organization.
   */
  public boolean hasTimeBasedCapacityUom()
  {
    if ((!YFCCommon.isVoid(getCapacity_Uom())) && 
      (YFSRuleManager.getItemUOMMaster((YFSContext)getDBContext(), getCapacity_Uom(), 
      getItem_Group_Code(), "TIME", 
      getCapacity_Organization_Code()) != null)) {
      return true;
    }
    return false;
  }

  public boolean restrictMaxConcurrentAppt()
  {
    if (YFCCommon.equals(getRestrict_Max_Concurrent_Appt(), "Y")) {
      return true;
    }
    return false;
  }

  /**
   * Returns the lowest maximum concurrent count over day-of-week slots overlapping the window,
   * recording that slot's times in the given map; with no overlapping slot with positive capacity
   * it returns Integer.MAX_VALUE.
   */
  public int getMaxNumOfConcurrentAppt(YDate oDate, YTime oStartTime, YTime oEndTime, Map oMaxNumOfConcurrentApptDates)
  {
    int iLowestMaxNumOfConcurrentAppt = 2147483647;

    YFS_Res_Pool_Std_Capacity_Period oPerd = getEffectivePeriodForDate(oDate);

    if (oPerd != null) {
      Iterator i = oPerd.getCapacityPerSlotList().iterator();
      while (i.hasNext()) {
        YFS_Res_Pool_Dow_Capcty oDowCap = (YFS_Res_Pool_Dow_Capcty)i.next();

        // A slot is skipped when it starts at or after the window end or ends at or before the
        // window start; for window 10-12, a 12-14 slot is skipped.
        if ((oDowCap.getStart_Time().gte(oEndTime)) || (oDowCap.getEnd_Time().lte(oStartTime))) {
          continue;
        }
        double dMaxNumOfConcurrentAppt = oDowCap.getCapacityForDay(oDate);
        double dRoundOffVal;
        if (YFCDoubleUtils.greaterThan(dMaxNumOfConcurrentAppt, 0.0D)) {
          // Positive capacity is rounded and raised by one if rounding went down, giving a
          // ceiling; for example 2.3 gives 3 and 3.0 stays 3.
          dRoundOffVal = YFCDoubleUtils.roundOff(dMaxNumOfConcurrentAppt, 0);
          if (YFCDoubleUtils.lessThan(dRoundOffVal, dMaxNumOfConcurrentAppt)) {
            dRoundOffVal += 1.0D;
          }
          if (iLowestMaxNumOfConcurrentAppt > (int)dRoundOffVal) {
            iLowestMaxNumOfConcurrentAppt = (int)dRoundOffVal;

            oMaxNumOfConcurrentApptDates.put("StartTime", oDowCap.getStart_Time());
            oMaxNumOfConcurrentApptDates.put("EndTime", oDowCap.getEnd_Time());
          }
        }
      }
    }
    return iLowestMaxNumOfConcurrentAppt;
  }

  /**
   * Adds each slot's start time to the first set; end times go to the first set normally, or to
   * the second set when the end is before the start, as for a slot running past midnight.
   */
  public void getUniqueDOWCapTimes(Set colDOWCapTimeSet, Set colCrossOverDOWCapEndTimeSet)
  {
    Iterator i = getEffectiveDateRangeList().iterator();
    while (i.hasNext()) {
      YFS_Res_Pool_Std_Capacity_Period oPerd = (YFS_Res_Pool_Std_Capacity_Period)i.next();

      Iterator i2 = oPerd.getCapacityPerSlotList().iterator();
      while (i2.hasNext()) {
        YFS_Res_Pool_Dow_Capcty oDOWCap = (YFS_Res_Pool_Dow_Capcty)i2.next();
        if (!oDOWCap.getEnd_Time().before(oDOWCap.getStart_Time())) {
          colDOWCapTimeSet.add(oDOWCap.getStart_Time());
          colDOWCapTimeSet.add(oDOWCap.getEnd_Time());
        } else {
          colDOWCapTimeSet.add(oDOWCap.getStart_Time());
          colCrossOverDOWCapEndTimeSet.add(oDOWCap.getEnd_Time());
        }
      }
    }
  }

  /**
   * Runs consumption up the slot hierarchy and then availability down it, so parent availability
   * is read after consumption from children has been applied; the capacity reference is empty for
   * the pool or "id|key" for a resource.
   */
  public void propagateConsumptionAndAvailability(YDate oFromDate, YDate oToDate, Map mDaySlotMap, YFS_Service_Resource oResource)
  {
    cat.beginTimer("propagateConsumptionAndAvailability");
    try {
      YFS_Service_Slot_Group oSerSlotGroup = getServiceSlotGroup();
      if (!YFCObject.isVoid(getServiceSlotGroup())) {
        List oLeafLevelSlotList = oSerSlotGroup.getLeafLevelSlotList();
        List oRootLevelSlotList = oSerSlotGroup.getSlotsAtLevel(0);
        String sCapacityRef;
        if (oResource == null)
          sCapacityRef = "";
        else {
          sCapacityRef = oResource.getService_Resource_ID().trim() + "|" + oResource.getService_Resource_Key().trim();
        }
        propagateCapctyConsumptionsUpTheHierarchy(oFromDate, oToDate, oLeafLevelSlotList, mDaySlotMap, sCapacityRef);

        propagateAvailabilityDownTheHierarchy(oFromDate, oToDate, oRootLevelSlotList, mDaySlotMap, sCapacityRef);
      }
    } finally {
      cat.endTimer("propagateConsumptionAndAvailability");
    }
  }

  /**
   * Works one level at a time from the given children to their parents, recursing until only roots
   * remain; per date and UOM, each parent's consumption-from-children grows by the child's
   * allocated consumption plus the child's own consumption from children.
   */
  private void propagateCapctyConsumptionsUpTheHierarchy(YDate oFromDate, YDate oToDate, List oChildSlotList, Map mDaySlotMap, String sCapacityRef)
  {
    cat.beginTimer("propagateCapctyConsumptionsUpTheHierarchy");
    try {
      List oParentSlotList = new ArrayList();

      Iterator iter = oChildSlotList.iterator();
      while (iter.hasNext()) {
        YFS_Service_Slot oChildSlot = (YFS_Service_Slot)iter.next();

        if (oChildSlot.isRoot()) {
          continue;
        }
        YFS_Service_Slot oParentSlot = oChildSlot.getParent_Service_Slot();

        // Parents are collected once each for the next round; for example leaves A (2) and B (3)
        // under P raise P's figure from 0 to 2 to 5.
        if (!oParentSlotList.contains(oParentSlot)) {
          oParentSlotList.add(oParentSlot);
        }

        YDate oTempDate = this.dateCache.getDate(oFromDate, 0);
        while (oTempDate.lte(oToDate)) {
          Map mSlotDateCapMap = (Map)mDaySlotMap.get(oTempDate.toString());
          String sKey = oChildSlot.getStart_Time().getString() + "|" + 
            oChildSlot.getEnd_Time().getString() + "|" + sCapacityRef;
          String sParentKey = oParentSlot.getStart_Time().getString() + "|" + 
            oParentSlot.getEnd_Time().getString() + "|" + sCapacityRef;
          INVResPoolDateCapacity oChildCapacity = (INVResPoolDateCapacity)mSlotDateCapMap.get(sKey);
          INVResPoolDateCapacity oParentCapacity = (INVResPoolDateCapacity)mSlotDateCapMap.get(sParentKey);

          // The parent link is set on first visit only.
          if (oChildCapacity.getParent() == null) {
            oChildCapacity.setParent(oParentCapacity);
          }

          Iterator jIter = getCapacityUOMList().iterator();
          while (jIter.hasNext()) {
            String sCurrentUom = (String)jIter.next();

            double dChildrenCons = oParentCapacity.getConsumptionFromChildren(sCurrentUom) + oChildCapacity
              .getAllocatedConsumption(sCurrentUom) + oChildCapacity
              .getConsumptionFromChildren(sCurrentUom);

            if (YFCLogUtil.isVerboseEnabled()) {
              cat.verbose("Date|CapacityUom|SlotStartTime|EndTime|ConsFromChildren::" + oTempDate.toString() + "|" + sCurrentUom + "|" + oParentCapacity
                .getStartTime() + "|" + oParentCapacity.getEndTime() + "|" + dChildrenCons);
            }

            oParentCapacity.setConsumptionFromChildren(dChildrenCons, sCurrentUom);
          }

          oTempDate = this.dateCache.getDate(oTempDate, 1);
        }
      }
      if (oParentSlotList.size() > 0)
        propagateCapctyConsumptionsUpTheHierarchy(oFromDate, oToDate, oParentSlotList, mDaySlotMap, sCapacityRef);
    } finally {
      cat.endTimer("propagateCapctyConsumptionsUpTheHierarchy");
    }
  }

  /**
   * Works from the roots downward, giving each child, per date and UOM, its parent's availability,
   * then recursing on the collected children; leaf slots are skipped.
   */
  private void propagateAvailabilityDownTheHierarchy(YDate oFromDate, YDate oToDate, List oParentSlotList, Map mDaySlotMap, String sCapacityRef)
  {
    cat.beginTimer("propagateAvailabilityDownTheHierarchy");
    try {
      List oNewChildSlotList = new ArrayList();

      Iterator iter = oParentSlotList.iterator();
      while (iter.hasNext()) {
        YFS_Service_Slot oParentSlot = (YFS_Service_Slot)iter.next();

        YDate oTempDate = this.dateCache.getDate(oFromDate, 0);

        if (oParentSlot.isLeaf()) {
          continue;
        }
        oNewChildSlotList.addAll(oParentSlot.getChildServiceSlotList());
        while (oTempDate.lte(oToDate)) {
          Map mSlotDateCapMap = (Map)mDaySlotMap.get(oTempDate.toString());

          List oChildSlotList = oParentSlot.getChildServiceSlotList();
          Iterator iter2 = oChildSlotList.iterator();
          while (iter2.hasNext()) {
            YFS_Service_Slot oChildSlot = (YFS_Service_Slot)iter2.next();
            String sKey = oChildSlot.getStart_Time().getString() + "|" + 
              oChildSlot.getEnd_Time().getString() + "|" + sCapacityRef;
            String sParentKey = oParentSlot.getStart_Time().getString() + "|" + 
              oParentSlot.getEnd_Time().getString() + "|" + sCapacityRef;
            INVResPoolDateCapacity oChildCapacity = (INVResPoolDateCapacity)mSlotDateCapMap.get(sKey);
            INVResPoolDateCapacity oParentCapacity = (INVResPoolDateCapacity)mSlotDateCapMap.get(sParentKey);

            if (oChildCapacity.getParent() == null) {
              oChildCapacity.setParent(oParentCapacity);
            }

            Iterator jIter = getCapacityUOMList().iterator();
            while (jIter.hasNext()) {
              String sCurrentUom = (String)jIter.next();
              if (YFCLogUtil.isVerboseEnabled()) {
                cat.verbose("Date|CapacityUom|SlotStartTime|EndTime|ParentAvailability::" + oTempDate.toString() + "|" + sCurrentUom + "|" + oParentCapacity
                  .getStartTime() + "|" + oParentCapacity.getEndTime() + "|" + oParentCapacity.getAvailability(sCurrentUom));
              }

              oChildCapacity.setParentSlotAvailability(oParentCapacity.getAvailability(sCurrentUom), sCurrentUom);
            }
          }
          oTempDate = this.dateCache.getDate(oTempDate, 1);
        }
      }

      if (oNewChildSlotList.size() > 0)
        propagateAvailabilityDownTheHierarchy(oFromDate, oToDate, oNewChildSlotList, mDaySlotMap, sCapacityRef);
    } finally {
      cat.endTimer("propagateAvailabilityDownTheHierarchy");
    }
  }

  /**
   * Maps the consumption detail name Capacity to AllocatedCapacityConsumed; every other name is
   * the same on both records.
   */
  public String getCapConsXMLNameForConsDtlXMLName(String sConsDtlXMLName)
  {
    if (YFCObject.equals(sConsDtlXMLName, "Capacity")) {
      return "AllocatedCapacityConsumed";
    }
    return sConsDtlXMLName;
  }

  /**
   * Returns the distinct service resources whose assignment range overlaps the given range, in
   * assignment order.
   */
  public List getAssignedServiceResourceList(YDate oFromDate, YDate oToDate)
  {
    List oResourceList = new ArrayList();

    Iterator oIter = getResourcePoolAssignmentList().iterator();
    while (oIter.hasNext()) {
      YFS_Service_Resource_Assignment oAssignment = 
        (YFS_Service_Resource_Assignment)oIter.next();

      if ((YFCDateUtils.GT(oAssignment.getAssignment_Start_Date(), oToDate, false)) || 
        (YFCDateUtils.LT(oAssignment.getAssignment_End_Date(), oFromDate, false)))
      {
        continue;
      }

      YFS_Service_Resource oResource = oAssignment.getServiceResource();

      if (!oResourceList.contains(oResource)) {
        oResourceList.add(oResource);
      }
    }

    return oResourceList;
  }

  /**
   * Returns assignments overlapping the range, limited to the given resource when one is passed; a
   * null resource returns every overlapping assignment.
   */
  public List getResourceAssignmentList(YFS_Service_Resource oResource, YDate oFromDate, YDate oToDate)
  {
    List oResourceAssignmentList = new ArrayList();

    Iterator oIter = getResourcePoolAssignmentList().iterator();
    while (oIter.hasNext()) {
      YFS_Service_Resource_Assignment oAssignment = 
        (YFS_Service_Resource_Assignment)oIter.next();

      if (((oResource != null) && (!YFCObject.equals(oResource.getService_Resource_Key(), 
        oAssignment.getService_Resource_Key())))) {
        continue;
      }
      if ((YFCDateUtils.GT(oAssignment.getAssignment_Start_Date(), oToDate, false)) || 
        (YFCDateUtils.LT(oAssignment.getAssignment_End_Date(), oFromDate, false)))
      {
        continue;
      }

      oResourceAssignmentList.add(oAssignment);
    }

    return oResourceAssignmentList;
  }

  /**
   * Flag set and read by callers through the two transactInWorkDay overloads.
   */
  private boolean bTransactionInWorkDay = false;

  public void transactInWorkDay(boolean bTransactionInWorkDay) {
    this.bTransactionInWorkDay = bTransactionInWorkDay;
  }

  public boolean transactInWorkDay() {
    return this.bTransactionInWorkDay;
  }

  /**
   * Null until isSlotSpanningAllowed first computes it; the result is cached.
   */
  private Boolean bSlotSpanningAllowed = null;

  /**
   * Inventory pools need a non-hierarchical slot group and the rule set to "Y"; other pools also
   * need resource-level capacity and a time-based capacity UOM.
   */
  public boolean isSlotSpanningAllowed() {
    if (this.bSlotSpanningAllowed == null) {
      if (isPurposeForInventory()) {
        YFCDataBuf oDataBuf = new YFCDataBuf();
        oDataBuf.append("EnterpriseCode", getCapacity_Organization_Code());
        boolean bResult = (getServiceSlotGroup() != null) && 
          (!getServiceSlotGroup().isHierarchalSlotGroup()) && (YFCCommon.equals("Y", YSCRuleCacheManager.getInstance().getRuleValue((YFSContext)getDBContext(), oDataBuf, "INVENTORY", "CAPACITY_SLOT_SPANNING_ALLOWED")));

        this.bSlotSpanningAllowed = new Boolean(bResult);
        if (cat.isDebugEnabled())
          cat.debug("SlotSpanning Allowed (" + this.bSlotSpanningAllowed.booleanValue() + ")for Inventory Resource Pool " + getResource_Pool_Id());
      }
      else {
        YFCDataBuf oDataBuf = new YFCDataBuf();
        oDataBuf.append("EnterpriseCode", getCapacity_Organization_Code());
        boolean bResult = (isCapacityMaintainAtResourceLevel()) && 
          (getServiceSlotGroup() != null) && 
          (!getServiceSlotGroup().isHierarchalSlotGroup()) && 
          (hasTimeBasedCapacityUom()) && (YFCCommon.equals("Y", YSCRuleCacheManager.getInstance().getRuleValue((YFSContext)getDBContext(), oDataBuf, "INVENTORY", "CAPACITY_SLOT_SPANNING_ALLOWED")));

        this.bSlotSpanningAllowed = new Boolean(bResult);
        if (cat.isDebugEnabled()) {
          cat.debug("SlotSpanning Allowed (" + this.bSlotSpanningAllowed.booleanValue() + ")for Resource Pool " + getResource_Pool_Id());
        }
      }
    }
    return this.bSlotSpanningAllowed.booleanValue();
  }

  /**
   * Undoes one consumption detail in a capacity map, starting at its entry and walking the chain
   * of next entries for capacity that spans slots; each detail key is compensated only once per
   * entry.
   */
  public void compensateForConsumptionDetailsInMap(YFS_Res_Pool_Consmptn_Dtls oConsDtls, Map mapCapacity, String sCapRef)
  {
    cat.beginTimer("compensateForConsumptionDetailsInMap");
    try {
      String sDateKey = oConsDtls.getResPoolCapctyConsmptn().getConsumption_Date().toString();
      String sStartTime = oConsDtls.getResPoolCapctyConsmptn().getStart_Time().toString();
      String sEndTime = oConsDtls.getResPoolCapctyConsmptn().getEnd_Time().toString();
      boolean bIsOverridden = oConsDtls.getBooleanIsCapacityOverridden();

      Map mapDateCaps = (Map)mapCapacity.get(sDateKey);

      // Missing date maps or entries end the method without change.
      if (mapDateCaps == null) {
        return;
      }

      String sKey = sStartTime + "|" + sEndTime + "|" + sCapRef.trim();
      INVResPoolDateCapacity oDateCap = (INVResPoolDateCapacity)mapDateCaps
        .get(sKey);

      if (oDateCap == null)
      {
        return;
      }

      String sCapacityUOM = getCapacity_Uom();
      if (oDateCap.getConsumptionDetailKeysCompensatedList().contains(
        oConsDtls.getRes_Pool_Consmptn_Dtls_Key()))
      {
        return;
      }
      oDateCap.getConsumptionDetailKeysCompensatedList().add(
        oConsDtls.getRes_Pool_Consmptn_Dtls_Key());

      double dTotalConsumptionToRemove = 
        oConsDtls.getCapacity();

      Double dNextAmountToRemove = null;

      INVResPoolDateCapacity oCurDateCap = oDateCap;
      while ((oCurDateCap != null) && (YFCDoubleUtils.greaterThan(
        dTotalConsumptionToRemove, 0.0D))) {
        if (dNextAmountToRemove == null) {
          // On the first entry, the amount credited is the change in raw available quantity caused
          // by removing the consumption; later entries credit the smaller of their capacity and
          // what remains.
          double dRawBefore = oCurDateCap.getRawAvailableQty(true);

          oCurDateCap.setAllocatedConsumption(oCurDateCap
            .getAllocatedConsumption(sCapacityUOM) - dTotalConsumptionToRemove, sCapacityUOM);

          // Overridden details leave the non-overridden consumption figure unchanged.
          if (!bIsOverridden)
          {
            oCurDateCap.setAllocatedNonoverriddenConsumption(oCurDateCap
              .getAllocatedNonoverriddenConsumption(sCapacityUOM) - dTotalConsumptionToRemove, sCapacityUOM);
          }

          double dRawAfter = oCurDateCap.getRawAvailableQty(true);

          dNextAmountToRemove = new Double(dRawAfter - dRawBefore);
        } else {
          dNextAmountToRemove = new Double(Math.min(oCurDateCap
            .getCapacity(sCapacityUOM), dTotalConsumptionToRemove));

          oCurDateCap.setAllocatedConsumption(oCurDateCap
            .getAllocatedConsumption(sCapacityUOM) - dTotalConsumptionToRemove, sCapacityUOM);

          if (!bIsOverridden)
          {
            oCurDateCap.setAllocatedNonoverriddenConsumption(oCurDateCap
              .getAllocatedNonoverriddenConsumption(sCapacityUOM) - dTotalConsumptionToRemove, sCapacityUOM);
          }

        }

        oCurDateCap.setResourceAvailableCapacity(oCurDateCap
          .getResourceAvailableCapacity(sCapacityUOM) + dNextAmountToRemove.doubleValue(), sCapacityUOM);

        oCurDateCap = oCurDateCap.getNextDateCap();
        // For example a detail of 5 whose first entry frees 3 leaves 2; a next entry with capacity
        // 4 then credits min(4, 2) = 2 and the loop ends.
        dTotalConsumptionToRemove -= dNextAmountToRemove.doubleValue();
      }
      // When slot spanning is allowed and the consumption has a service resource, adjacent
      // capacities for that date are recalculated.
      if ((oConsDtls.getResPoolCapctyConsmptn().getResourcePool()
        .isSlotSpanningAllowed()) && 
        (oConsDtls.getResPoolCapctyConsmptn().getServiceResource() != null)) {
        YDate oTempDate = oConsDtls.getResPoolCapctyConsmptn().getConsumption_Date();

        oConsDtls.getResPoolCapctyConsmptn()
          .getServiceResource()
          .calculateAdjacentCapacitiesSingleDate(
          (Map)mapCapacity.get(oTempDate.toString()), 
          getCapacity_Uom());
      }
    }
    finally
    {
      cat.endTimer("compensateForConsumptionDetailsInMap");
    }
  }

  /**
   * During a copy-node insert, a provider organization equal to the source node is switched to the
   * target node; inventory defaults run before the superclass insert.
   */
  public void insertNoKeyGen()
  {
    String isCopyNodeCall = (String)getAttribute("isCopyNodeCall");
    if (YFCObject.equals(isCopyNodeCall, "Y")) {
      String sToNode = (String)getAttribute("CopyNodeTo");
      String sFromNode = (String)getAttribute("CopyNodeFrom");
      if (YFCObject.equals(getProvider_Organization_Code(), sFromNode)) {
        setProvider_Organization_Code(sToNode);
      }
    }

    defaultForInventoryCapacity();
    validateForInventoryCapacity();
    super.insertNoKeyGen();
  }

  /**
   * Inventory defaults run again before each update.
   */
  public void update() {
    defaultForInventoryCapacity();
    validateForInventoryCapacity();
    super.update();
  }

  /**
   * Inventory pools get fixed settings: new records default id to the node key and description to
   * the ship node's; item group is always PROD.
   */
  private void defaultForInventoryCapacity()
  {
    if (isPurposeForInventory()) {
      cat.debug("Defaulting inventory capacity resource pool attributes");
      if (isNewRecord()) {
        if (YFCCommon.isVoid(getResource_Pool_Id())) {
          setResource_Pool_Id(getNode_Key());
        }

        if (YFCCommon.isVoid(getResource_Pool_Description())) {
          setResource_Pool_Description(getShipNode().getDescription());
        }

      }

      setItem_Group_Code("PROD");

      // Without a slot group, every loaded day-of-week slot is pinned to the inventory start and
      // end time constants.
      if (YFCCommon.isVoid(getService_Slot_Group_Id())) {
        setService_Slot_Group_Id(null);

        if (isEffectiveDateRangeListLoaded()) {
          for (YFS_Res_Pool_Std_Capacity_Period oPeriod : getEffectiveDateRangeList()) {
            if (!oPeriod.isCapacityPerSlotListLoaded()) {
              continue;
            }
            for (YFS_Res_Pool_Dow_Capcty oDow : oPeriod.getCapacityPerSlotList()) {
              oDow.setStart_Time(INVConstants.INV_INVENTORY_NODE_CAPACITY_START_TIME);
              oDow.setEnd_Time(INVConstants.INV_INVENTORY_NODE_CAPACITY_END_TIME);
            }

          }

        }

      }

      // Inventory pools service all regions and services, always have capacity information, and
      // carry no region schema.
      setAll_Regions_Serviced("Y");
      setProvides_All_Services("Y");
      setCapacity_Info_Available("Y");
      setRegion_Schema_Key(null);
      setAssoc_Region_By_Slot("N");
    }
  }

  private void validateForInventoryCapacity()
  {
    if (isPurposeForInventory()) {}
  }

  /**
   * Only the purpose INVENTORY counts.
   */
  public boolean isPurposeForInventory()
  {
    return YFCCommon.equals(getPurpose(), "INVENTORY");
  }

  private boolean isValidForResourcePoolLocking()
  {
    return isPurposeForInventory();
  }

  /**
   * Lists other inventory pools at the same node and capacity organization, excluding this pool by
   * key, or by id when it has no key yet; the result is a new list with this pool appended last.
   */
  private List<YFS_Res_Pool> getRelatedResourcePoolsForInventoryResourcePool()
  {
    if (this.relatedNCResourcePoolList == null) {
      PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Res_PoolDBHome.getInstance());
      qBldr.appendString("NODE_KEY", "=", getNode_Key());
      qBldr.appendAND();
      qBldr.appendString("CAPACITY_ORGANIZATION_CODE", "=", getCapacity_Organization_Code());
      qBldr.appendAND();
      qBldr.appendString("PURPOSE", "=", "INVENTORY");
      qBldr.appendAND();
      if (!YFCCommon.isVoid(getResource_Pool_Key()))
        qBldr.appendString("RESOURCE_POOL_KEY", "<>", getResource_Pool_Key()); else {
        qBldr.appendString("RESOURCE_POOL_ID", "<>", getResource_Pool_Id());
      }
      this.relatedNCResourcePoolList = getDBHomeInstance().listWithWhere(getDBContext(), qBldr, 2147483647, null);
    }
    List list = new ArrayList();
    list.addAll(this.relatedNCResourcePoolList);
    list.add(this);
    return list;
  }

  /**
   * Two pools are equal when they share a non-void key, or share pool id, capacity organization
   * and node.
   */
  public boolean isEqual(YFS_Res_Pool oPool)
  {
    if (YFCCommon.isVoid(oPool))
      return false;
    if ((!YFCCommon.isVoid(oPool.getResource_Pool_Key())) && 
      (YFCCommon.equals(oPool.getResource_Pool_Key(), getResource_Pool_Key()))) {
      return true;
    }if ((YFCCommon.equals(oPool.getResource_Pool_Id(), getResource_Pool_Id())) && 
      (YFCCommon.equals(oPool.getCapacity_Organization_Code(), getCapacity_Organization_Code())) && 
      (YFCCommon.equals(oPool.getNode_Key(), getNode_Key()))) {
      return true;
    }
    return false;
  }

  /**
   * Returns the values of the rows carrying the given attribute name.
   */
  private List<String> getResourcePoolAttributeValuesList(String attribute, List<YFS_Res_Pool_Attr> list)
  {
    List list2 = new ArrayList();
    for (YFS_Res_Pool_Attr attr : list) {
      if (YFCCommon.equals(attr.getAttribute_Name(), attribute)) {
        list2.add(attr.getAttribute_Value());
      }
    }
    return list2;
  }

  private List<String> getResourcePoolAttributeValuesList(YFS_Res_Pool oPool, String attribute) {
    return getResourcePoolAttributeValuesList(attribute, 
      getResourcePoolAttributeList(oPool, attribute));
  }

  /**
   * Returns the attribute rows of the given pool carrying the given name.
   */
  private List<YFS_Res_Pool_Attr> getResourcePoolAttributeList(YFS_Res_Pool oPool, String attribute)
  {
    List list = new ArrayList();
    for (YFS_Res_Pool_Attr attr : oPool.getResourcePoolAttributeList()) {
      if (YFCCommon.equals(attr.getAttribute_Name(), attribute)) {
        list.add(attr);
      }
    }
    return list;
  }

  /**
   * A pool is implicit for an attribute when it has no rows for it, meaning it covers every valid
   * value not claimed elsewhere.
   */
  private boolean isImplicit(YFS_Res_Pool oPool, String attribute) {
    List list = getResourcePoolAttributeList(oPool, attribute);
    if (YFCDoubleUtils.equals(list.size(), 0.0D)) {
      return true;
    }
    return false;
  }

  /**
   * Attribute name to value to the pool that covers that value.
   */
  private Map<String, Map<String, YFS_Res_Pool>> attributeMap = null;

  /**
   * For inventory pools, assigns each valid attribute value to one pool among the related pools
   * and this one; with validate set, conflicting or missing coverage throws.
   */
  private void loadResourcePoolMapForAttributes(boolean validate)
  {
    if (!isPurposeForInventory())
      return;
    if (this.attributeMap == null) {
      this.attributeMap = new HashMap();
    }

    for (YFSResourcePoolAttributeCommon.ValidResourcePoolAttribute attr : YFSResourcePoolAttributeCommon.ValidResourcePoolAttribute.values())
    {
      String attribute = attr.name();

      Map<String, YFS_Res_Pool> oMap = null;
      if (this.attributeMap.containsKey(attribute)) {
        oMap = this.attributeMap.get(attribute);
      } else {
        oMap = new HashMap();
        this.attributeMap.put(attribute, oMap);
      }

      for (YFS_Res_Pool oPool : getRelatedResourcePoolsForInventoryResourcePool())
      {
        List<String> oList = getResourcePoolAttributeValuesList(oPool, attribute);
        // Explicit values claim their entry and take it over from an implicit holder; two
        // different explicit pools with the same value raise INV93_003 when validating.
        if (YFCDoubleUtils.greaterThan(oList.size(), 0.0D)) {
          for (String value : oList) {
            if (!oMap.containsKey(value)) {
              oMap.put(value, oPool);
            }
            else {
              YFS_Res_Pool ePool = oMap.get(value);
              if (isImplicit(ePool, attribute)) {
                oMap.put(value, oPool);
              } else if ((!oPool.isEqual(ePool)) && (validate)) {
                throwNoSameAttributeForDifferentResourcePools(oPool, ePool, attribute, value);
              }
            }
          }
        } else {
          // Pool without explicit values implicitly covers every valid value
          for (String value : YFSResourcePoolAttributeCommon.getValidResourcePoolAttributeValues(attribute)) {
            // An implicit pool claims every valid value still free; for example P1 with value A
            // and implicit P2 over {A, B} give A to P1 and B to P2 in either order.
            if (!oMap.containsKey(value)) {
              oMap.put(value, oPool);
            } else {
              YFS_Res_Pool ePool = oMap.get(value);
              if ((isImplicit(ePool, attribute)) && (validate))
                throwNoSameAttributeForDifferentResourcePools(oPool, ePool, attribute, value);
            }
          }
        }
      }
      // Every pool must end up covering at least one value, otherwise INV93_004 is raised when
      // validating.
      for (YFS_Res_Pool oPool : getRelatedResourcePoolsForInventoryResourcePool())
        if ((!oMap.containsValue(oPool)) && (validate))
          throwNoAttributeDefinedForResourcePool(oPool, attribute);
    }
  }

  /**
   * For inventory pools with no rows for the attribute, lists the values the attribute map assigns
   * to this pool; expects loadResourcePoolMapForAttributes to have run first.
   */
  private List<String> getImplicitResourcePoolAttributeValuesList(String attribute)
  {
    List<String> list = new ArrayList();
    if (!isPurposeForInventory())
      return list;
    if (isImplicit(this, attribute)) {
      Map<String, YFS_Res_Pool> oMap = this.attributeMap.get(attribute);
      if (!YFCCommon.isVoid(oMap)) {
        for (String value : oMap.keySet()) {
          if (isEqual(oMap.get(value))) {
            list.add(value);
          }
        }
      }
    }
    return list;
  }

  /**
   * Always throws INV93_003 naming both pools and the shared value.
   */
  public static void throwNoSameAttributeForDifferentResourcePools(YFS_Res_Pool rPool, YFS_Res_Pool oPool, String attribute, String value) {
    YFCException ye = new YFCException("INV93_003");
    ye.setAttribute("CapacityOrganizationCode", rPool.getCapacity_Organization_Code());
    ye.setAttribute("Node", rPool.getNode_Key());
    ye.setAttribute("Purpose", rPool.getPurpose());
    ye.setAttribute("ResourcePoolId", rPool.getResource_Pool_Id());
    ye.setAttribute("OtherResourcePool", oPool.getResource_Pool_Id());
    ye.setAttribute(attribute, value);
    throw ye;
  }

  /**
   * Always throws INV93_004 naming the pool and the attribute it leaves uncovered.
   */
  public static void throwNoAttributeDefinedForResourcePool(YFS_Res_Pool rPool, String attribute) {
    YFCException ye = new YFCException("INV93_004");
    ye.setAttribute("CapacityOrganizationCode", rPool.getCapacity_Organization_Code());
    ye.setAttribute("Node", rPool.getNode_Key());
    ye.setAttribute("Purpose", rPool.getPurpose());
    ye.setAttribute("ResourcePoolId", rPool.getResource_Pool_Id());
    ye.setAttribute("Attribute", attribute);
    throw ye;
  }

  /**
   * Returns the pool's explicit values, or when it has none, the implicit ones, building the
   * attribute map without validation on first use.
   */
  public List<String> getResourcePoolAttributeValuesList(String attribute)
  {
    List<String> list = getResourcePoolAttributeValuesList(this, attribute);
    if (list.size() == 0) {
      if (this.attributeMap == null) loadResourcePoolMapForAttributes(false);
      list.addAll(getImplicitResourcePoolAttributeValuesList(attribute));
    }
    return list;
  }

  /**
   * With no values the pool accepts every delivery method; otherwise the method must be one of the
   * values.
   */
  public boolean isValidForDeliveryMethod(String deliveryMethod) {
    List<String> deliveryMethodValues = getResourcePoolAttributeValuesList("DeliveryMethod");
    if ((deliveryMethodValues != null) && (deliveryMethodValues.size() != 0)) {
      for (String attrValue : deliveryMethodValues) {
        if (YFCObject.equals(deliveryMethod, attrValue)) {
          return true;
        }
      }
      return false;
    }
    return true;
  }
}
