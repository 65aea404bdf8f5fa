/*
 * Looks up resource pools, either from an XML request or from a prepared query structure, and for
 * the XML entry point renders them through the API output template. A request is validated and
 * copied into an INVResourcePoolQueryStruct. The structure then gets the capacity organization and
 * the regions that match a ship-to address, and becomes one where clause over the pool table with
 * optional region, node, provider and service skill subclauses. Query results are narrowed to
 * pools that service a requested item. Capacity data (cached availability, standard periods,
 * day-of-week slots, date overrides) is then read in bulk and attached to each pool, using static
 * flags and index column sets shared by every call in the JVM.
 */
package com.pelmevel.inv.business.resourcepool;

import com.pelmevel.inv.core.INVCapacityAvailabilityCacheManagerImpl;
import com.pelmevel.shared.dbclasses.YFS_Person_InfoDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_PoolDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Capcty_OverrideDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Dow_CapctyDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_RegionDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Service_SkillDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Std_Capacity_PeriodDBHome;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Person_Info;
import com.pelmevel.shared.dbi.YFS_Region;
import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Capcty_Override;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Dow_Capcty;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Item;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Region;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Std_Capacity_Period;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.INVCapacityAvailability;
import com.pelmevel.shared.inv.INVResourcePoolQueryStruct;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.YSCFactory;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.business.region.YCPRegionManager;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class INVGetResourcePoolList
{
  private static YFCLogCategory cat = YFCLogCategory.instance(INVGetResourcePoolList.class);
  
  /**
   * Set to false for the whole JVM the first time an indexed list read throws
   * UnsupportedOperationException; once false, prefetchResourcePoolData does nothing on any later
   * call.
   */
  private static boolean bIndexedListWithWhereSupported = true;
  /**
   * Set to false the same way when only the day-of-week slot read is unsupported; later calls then
   * skip just that table and still prefetch periods and overrides.
   */
  private static Boolean bResPoolDowCapctyIndexedListWithWhereSupported = Boolean.valueOf(true);
  /**
   * XML column names that the prefetched lists are indexed on, so rows can be fetched with getList
   * per pool key or per period key instead of one query per pool.
   */
  private static Set<String> setXMLNamesOfColumnsToIndexForResPoolPeriods = new HashSet();
  private static Set<String> setXMLNamesOfColumnsToIndexForResPoolDow = new HashSet();
  private static Set<String> setXMLNamesOfColumnsToIndexForResPoolOverrides = new HashSet();
  private static Set<String> setXMLNamesOfColumnsToIndexForCapacityAvailabilityCache = new HashSet();
  
  static
  {
    setXMLNamesOfColumnsToIndexForResPoolPeriods.add("ResourcePoolKey");
    
    setXMLNamesOfColumnsToIndexForResPoolDow.add("ResPoolStdCapacityPeriodKey");
    
    setXMLNamesOfColumnsToIndexForResPoolOverrides.add("ResourcePoolKey");
    
    setXMLNamesOfColumnsToIndexForCapacityAvailabilityCache.add("Node");
    setXMLNamesOfColumnsToIndexForCapacityAvailabilityCache.add("ResourcePoolId");
  }
  





  /**
   * Entry point for the XML API: checks the root element, builds the query structure, runs the
   * query and writes a ResourcePools document; the timer is closed in finally, so a validation or
   * lookup error still ends it.
   */
  public YFCDocument getResourcePoolList(YFSContext oEnv, YFCDocument inDoc)
    throws YFCException
  {
    cat.beginTimer("getResourcePoolList");
    if (cat.isVerboseEnabled()) cat.verbose("Parameters :" + YFCLogUtil.toString(inDoc));
    YFCDocument outDoc = null;
    YFCElement rootNode = null;
    try {
      rootNode = inDoc.getDocumentElement();
      
      validateInputXMLForGetResourcePoolList(rootNode);
      
      INVResourcePoolQueryStruct queryStruct = getQueryStruct(oEnv, rootNode);
      
      List resourcePoolList = getResourcePoolList(oEnv, queryStruct);
      
      outDoc = YFCDocument.createDocument();
      getResourcePoolListXML(oEnv, resourcePoolList, outDoc);
    }
    finally {
      cat.endTimer("getResourcePoolList");
    }
    return outDoc;
  }
  


  /**
   * Same lookup as the XML entry point, but returns the raw YFS_Res_Pool list and uses the
   * stricter capacity validation, which also demands organization and item group data when no pool
   * key is given.
   */
  public List getResourcePoolListFromElement(YFSContext oEnv, YFCElement rootNode)
    throws YFCException
  {
    cat.beginTimer("getResourcePoolList-returning List Mode");
    
    validateInputXMLForGetResourcePoolCapacity(rootNode);
    
    INVResourcePoolQueryStruct queryStruct = getQueryStruct(oEnv, rootNode);
    
    List resourcePoolList = getResourcePoolList(oEnv, queryStruct);
    cat.endTimer("getResourcePoolList-returning List Mode");
    return resourcePoolList;
  }
  


  /**
   * Fills the capacity organization and the address regions into the structure before querying,
   * because both feed the where clause built in performQuery.
   */
  public List getResourcePoolList(YFSContext oEnv, INVResourcePoolQueryStruct queryStruct)
  {
    populateCapacityOrg(oEnv, queryStruct);
    
    populateRegionListFromAddress(oEnv, queryStruct);
    
    // When the item group is not PROD, a ship-to country is given and no region matched the
    // address, an empty list is returned without touching the database. The person info check
    // comes first, so the region map read here has been assigned by populateRegionListFromAddress.
    if ((!YFCCommon.equals(queryStruct.getItemGroupCode(), "PROD")) && 
      (queryStruct.getShipToPersonInfo() != null) && 
      (!YFCUtils.isVoid(queryStruct.getShipToPersonInfo().getCountry())) && 
      (!isAnyRegionSelected(oEnv, queryStruct)))
    {
      cat.debug(" No regions found for the query. Check the query");
      return new ArrayList();
    }
    



    List resourcePoolList = performQuery(oEnv, queryStruct);
    
    return resourcePoolList;
  }
  




  /**
   * Rejects a root other than ResourcePool. A non-empty ResourcePoolKey skips every other check;
   * otherwise Node is required, and a ServicedItem child, when present, must carry an ItemID. Each
   * failure throws YFCException with the offending attribute set.
   */
  private static void validateInputXMLForGetResourcePoolList(YFCElement rootNode)
  {
    if (!YFCUtils.equals(rootNode.getNodeName(), "ResourcePool"))
    {
      YFCException ye = new YFCException("INV10003", rootNode.getString());
      throw ye;
    }
    


    if (!YFCCommon.isVoid(rootNode.getAttribute("ResourcePoolKey")))
      return;
    if (YFCCommon.isVoid(rootNode.getAttribute("Node"))) {
      YFCException ye = new YFCException("INV10008");
      ye.setAttribute("Node", rootNode.getAttribute("Node"));
      throw ye;
    }
    
    YFCElement oItemElem = rootNode.getChildElement("ServicedItem");
    if ((oItemElem != null) && 
      (YFCCommon.isVoid(oItemElem.getAttribute("ItemID")))) {
      YFCException ye = new YFCException("INV10008");
      ye.setAttribute("ItemID", rootNode.getAttribute("ItemID"));
      throw ye;
    }
  }
  



  /**
   * Runs the list checks first. Then, only for requests with neither a pool key nor
   * CallingOrganizationCode, it requires both ProviderOrganizationCode and
   * CapacityOrganizationCode, and after that ItemGroupCode; a request with a calling organization
   * passes, since populateCapacityOrg can derive its capacity organization.
   */
  private static void validateInputXMLForGetResourcePoolCapacity(YFCElement rootNode)
  {
    validateInputXMLForGetResourcePoolList(rootNode);
    if (YFCCommon.isVoid(rootNode.getAttribute("ResourcePoolKey")))
    {
      if (YFCCommon.isVoid(rootNode.getAttribute("CallingOrganizationCode")))
      {
        if ((YFCCommon.isVoid(rootNode.getAttribute("ProviderOrganizationCode"))) || (YFCCommon.isVoid(rootNode.getAttribute("CapacityOrganizationCode"))))
        {
          YFCException ye = new YFCException("INV10008");
          ye.setAttribute("ProviderOrganizationCode", rootNode.getAttribute("ProviderOrganizationCode"));
          ye.setAttribute("CapacityOrganizationCode", rootNode.getAttribute("CapacityOrganizationCode"));
          throw ye;
        }
        if (YFCCommon.isVoid(rootNode.getAttribute("ItemGroupCode")))
        {
          YFCException ye = new YFCException("INV10008");
          ye.setAttribute("ItemGroupCode", rootNode.getAttribute("ItemGroupCode"));
          throw ye;
        }
      }
    }
  }
  



  /**
   * Copies request attributes into a fresh query structure; the only derived value is the where
   * clause text that getWhereClause builds from the root element.
   */
  private static INVResourcePoolQueryStruct getQueryStruct(YFSContext oEnv, YFCElement rootNode)
  {
    INVResourcePoolQueryStruct queryStruct = new INVResourcePoolQueryStruct();
    
    queryStruct.setCapacityOrgCode(rootNode.getAttribute("CapacityOrganizationCode"));
    // CallingOrganizationCode wins and OrganizationCode is only the fallback; either one later
    // drives the capacity organization lookup and the inventory organization used during prefetch.
    if (!YFCCommon.isVoid(rootNode.getAttribute("CallingOrganizationCode")))
    {
      queryStruct.setCallingOrgCode(rootNode.getAttribute("CallingOrganizationCode"));
    }
    else
    {
      queryStruct.setCallingOrgCode(rootNode.getAttribute("OrganizationCode"));
    }
    

    YFS_Person_Info oPI = null;
    if (rootNode != null) {
      // The optional ship-to address child is parsed into a person info entity; leaving it null
      // later disables both the region lookup and the no-region short circuit.
      YFCElement ePersonInfo = rootNode.getChildElement(YFS_Person_InfoDBHome.getInstance().getXMLName());
      if (ePersonInfo != null) {
        oPI = YFS_Person_Info.newInstance();
	oPI.readXML(ePersonInfo);
      }
    }
    queryStruct.setShipToPersonInfo(oPI);
    
    queryStruct.setItemGroupCode(rootNode.getAttribute("ItemGroupCode"));
    
    // Node and provider are single attributes here, but they go into key collections that the
    // where clause turns into IN lists.
    if (!YFCUtils.isVoid(rootNode.getAttribute("Node")))
      queryStruct.getNodeKeys().add(rootNode.getAttribute("Node"));
    if (!YFCUtils.isVoid(rootNode.getAttribute("ProviderOrganizationCode")))
      queryStruct.getProviderOrgKeys().add(rootNode.getAttribute("ProviderOrganizationCode"));
    int iMaxRecords = rootNode.getIntAttribute("MaximumRecords");
    // A MaximumRecords of 0 becomes 500, so zero never means unlimited; MaximumRecords="20" keeps
    // 20.
    if (iMaxRecords == 0) iMaxRecords = 500;
    queryStruct.setMaxRecords(iMaxRecords);
    

    // The generic attribute filter is stored as readable SQL text and is later appended verbatim
    // after the capacity organization condition.
    queryStruct.setBaseWhereClause(getWhereClause(oEnv, rootNode));
    
    YFCElement oItemElem = rootNode.getChildElement("ServicedItem");
    // The item filter is set only when the ItemID attribute exists; the query type, when given,
    // picks the comparison used in filterResourcePoolForItem, which defaults it to EQ.
    if ((oItemElem != null) && (oItemElem.hasAttribute("ItemID")))
    {
      queryStruct.setServiceItemId(oItemElem.getAttribute("ItemID"));
      if (oItemElem.hasAttribute("ItemIDQryType")) {
        queryStruct.setServiceItemIdQryType(oItemElem.getAttribute("ItemIDQryType"));
      }
    }
    
    YFCElement oServicedSkillsElem = rootNode.getChildElement("ServiceSkills");
    cat.debug("***************** " + oServicedSkillsElem);
    // The HashSet drops blank and repeated skill ids, so A, A, B yields two ids. The skill
    // subquery compares its match count with the size of the structure's skill collection, so
    // duplicates here would distort that comparison.
    Set serviceSkillIds = new HashSet();
    if (oServicedSkillsElem != null)
    {
      for (java.util.Iterator i = (java.util.Iterator)oServicedSkillsElem.getChildren(); i.hasNext();)
      {
        YFCElement oServicedSkillElem = (YFCElement)i.next();
        String x = oServicedSkillElem.getAttribute("ServiceSkillId");
        if (!YFCCommon.isVoid(x))
          serviceSkillIds.add(x);
        cat.debug("***************** " + x);
      }
      queryStruct.addServiceSkills(serviceSkillIds);
      cat.debug("***************** " + queryStruct.getServiceSkills());
    }
    

    return queryStruct;
  }
  




  /**
   * Lets the pool DB home translate the root element's attributes into a where clause; the builder
   * is dropped and only its readable text is kept.
   */
  private static String getWhereClause(YFSContext oEnv, YFCElement rootNode)
  {
    PLTQueryBuilder bldr = YFS_Res_PoolDBHome.getInstance().getWhereClausePS(rootNode);
    
    cat.debug("whereClause = " + bldr.getReadableWhereClause());
    
    return bldr.getReadableWhereClause();
  }
  




  /**
   * Always appends an empty ResourcePools root first, so a template without a ResourcePool child
   * yields that empty root rather than an error; otherwise each pool is serialized through the
   * template's ResourcePool element in query order.
   */
  private void getResourcePoolListXML(YFSContext oEnv, List resourcePoolList, YFCDocument outDoc)
  {
    YFCDocument apiTemplate = getAPITemplate(oEnv, "getResourcePoolList");
    






    YFCElement templateRootNode = apiTemplate.getDocumentElement();
    YFCElement templateResourcePool = null;
    if (templateRootNode != null) {
      templateResourcePool = templateRootNode.getChildElement("ResourcePool");
    }
    
    YFCElement eResourcePoolList = outDoc.createElement("ResourcePools");
    outDoc.appendChild(eResourcePoolList);
    
    if (templateResourcePool == null) {
      return;
    }
    
    for (java.util.Iterator i = resourcePoolList.iterator(); i.hasNext();)
    {
      YFS_Res_Pool obj = (YFS_Res_Pool)i.next();
      YFCElement eResourcePool = obj.getXML(outDoc, templateResourcePool, "ResourcePool");
      eResourcePoolList.appendChild(eResourcePool);
    }
  }
  




  /**
   * Looks up the configured output template by API name with no further qualifiers; a missing
   * template throws YFS10379 with the API name instead of producing output.
   */
  private YFCDocument getAPITemplate(YFSContext oEnv, String sAPIName)
  {
    YFCDocument template = null;
    template = YCPTemplateManager.getInstance().getAPITemplate(oEnv, sAPIName, null, null);
    
    if (template == null) {
      throw new YFCException("YFS10379", sAPIName);
    }
    return template;
  }
  
  /**
   * Returns the pool's own region schema key when set; otherwise it resolves the RESOURCE_POOL
   * rule for the owner of the pool's ship node and the pool's item group.
   */
  public static String getSchemaKeyForResourcePool(YFSContext oEnv, YFS_Res_Pool obj) {
    String sRegionSchemaKey = obj.getRegion_Schema_Key();
    

    if (YFCCommon.isVoid(sRegionSchemaKey)) {
      String nodeKey = obj.getNode_Key();
      YFS_Ship_Node node = YCPFactory.getInstance().getShipNode(oEnv, nodeKey);
      sRegionSchemaKey = com.pelmevel.yfs.common.YFSRuleManager.getRegionSchemaKey(oEnv, node.getOwner_Key(), "RESOURCE_POOL", obj.getItem_Group_Code());
    }
    

    return sRegionSchemaKey;
  }
  


  /**
   * Returns true as soon as any schema key in the region map has a non-null, non-empty region
   * collection; an empty map, or one holding only empty collections, gives false.
   */
  private static boolean isAnyRegionSelected(YFSContext oEnv, INVResourcePoolQueryStruct queryStruct)
  {
    for (java.util.Iterator i = queryStruct.getRegionObjMap().keySet().iterator(); i.hasNext();) {
      String key = (String)i.next();
      if (queryStruct.getRegionObjMap().get(key) != null) {
        Collection regions = (Collection)queryStruct.getRegionObjMap().get(key);
        if (regions.size() > 0) {
          return true;
        }
      }
    }
    
    return false;
  }
  



  /**
   * Builds the full where clause, adding the skill count subquery only when skills were requested,
   * and reads at most MaximumRecords pools. The row limit applies before the item filter, so with
   * an item requested the result can hold fewer pools than the limit. The filtered list is then
   * prefetched.
   */
  private static List performQuery(YFSContext oEnv, INVResourcePoolQueryStruct queryStruct)
  {
    PLTQueryBuilder qBldr = getResPoolListWC(queryStruct);
    PLTQueryBuilder serviceSkillsClauseBldr = getWhereClauseForServiceSkills(oEnv, queryStruct);
    if (serviceSkillsClauseBldr.hasQueryAdded())
    {
      qBldr.appendAND().appendQueryBuilder(serviceSkillsClauseBldr);
    }
    
    List resourcePoolList = YFS_Res_PoolDBHome.getInstance().listWithWhere(oEnv, qBldr, queryStruct.getMaxRecords());
    
    List filteredList = filterResourcePoolForItem(oEnv, queryStruct, resourcePoolList);
    
    prefetchResourcePoolData(oEnv, queryStruct, filteredList);
    return filteredList;
  }
  





  /**
   * Reads capacity data in bulk for the returned pools. It runs only while indexed reads are
   * supported, a prefetch day count is set, the list is non-empty and a calling organization is
   * known.
   */
  private static void prefetchResourcePoolData(YFSContext oEnv, INVResourcePoolQueryStruct structQuery, List<YFS_Res_Pool> listPools)
  {
    if ((bIndexedListWithWhereSupported) && (structQuery.getPrefetchDataDaysAllowed() != null) && (listPools.size() > 0) && (!YFCCommon.isVoid(structQuery.getCallingOrgCode())))
    {
      cat.beginTimer("prefetchResourcePoolData");
      if (cat.isDebugEnabled()) {
        cat.debug("Prefetching data for the resource pool up to %s days worth.", structQuery.getPrefetchDataDaysAllowed().intValue());
      }
      
      String sInventoryOrg = YSCFactory.getCache(oEnv).getOrganization(oEnv, structQuery.getCallingOrgCode(), true).getInventory_Organization_Code();
      // The IN list threshold is read per inventory organization: the property name is that
      // organization's code, a dot and yfs.shipnodeinclause.threshold, with 999 when unset.
      int iThreshhold = com.pelmevel.yfc.util.YFCConfigurator.getInstance().getIntProperty(new StringBuilder().append(sInventoryOrg).append(".").append("yfs.shipnodeinclause.threshold").toString(), 999);
      

      // Period and override builders start without a key filter; the branch below adds pool key IN
      // lists when the pool count allows, and overrides always get the date window afterwards.
      PLTQueryBuilder queryPeriods = new PLTQueryBuilder((YFCEntityDBHome)YFS_Res_Pool_Std_Capacity_PeriodDBHome.getInstance(), false);
      PLTQueryBuilder queryDow = null;
      
      PLTQueryBuilder queryCapOverride = new PLTQueryBuilder((YFCEntityDBHome)YFS_Res_Pool_Capcty_OverrideDBHome.getInstance(), true);
      


      // Restrict the prefetch to the listed pools only while their count stays within the IN clause threshold
      if (listPools.size() <= iThreshhold) {
        if (cat.isDebugEnabled()) {
          cat.debug("Number of resource pools being fetched is below %s.%s value (%s).", new Object[] { sInventoryOrg, "yfs.shipnodeinclause.threshold", Integer.valueOf(iThreshhold) });
        }
        // At or under the threshold, for example 12 pools with a threshold of 999, period and
        // override reads are limited to these pool keys, and queryDow stays null, so slot rows are
        // not prefetched on this path.
        String[] arrKeys = new String[listPools.size()];
        Collection<String> colIds = new HashSet(listPools.size());
        Collection<String> colNodes = new HashSet(listPools.size());
        
        for (int i = 0; i < listPools.size(); i++)
        {
          YFS_Res_Pool oResPool = (YFS_Res_Pool)listPools.get(i);
          arrKeys[i] = oResPool.getResource_Pool_Key();
          colIds.add(oResPool.getResource_Pool_Id());
          colNodes.add(oResPool.getNode_Key());
        }
        

        queryPeriods.appendWHERE().appendStringForIN("RESOURCE_POOL_KEY", arrKeys);
        
        // The trailing AND joins this IN list to the date conditions appended below.
        queryCapOverride.appendStringForIN("RESOURCE_POOL_KEY", arrKeys).appendAND();


      }
      else if (bResPoolDowCapctyIndexedListWithWhereSupported.booleanValue())
      {
        // Over the threshold no key list is built, so every period row and every override row
        // within the date window is read; slots are read in full only while that table still
        // supports indexed reads.
        queryDow = new PLTQueryBuilder((YFCEntityDBHome)YFS_Res_Pool_Dow_CapctyDBHome.getInstance(), false);
      }
      

      // The override window is centred on the database date: with 7 prefetch days it runs from 7
      // days before to 7 days after, inclusive at both ends.
      YDate dateStart = YDate.newDate(oEnv.getDBDate().getYDate(), -structQuery.getPrefetchDataDaysAllowed().intValue());
      YDate dateEnd = YDate.newDate(oEnv.getDBDate().getYDate(), structQuery.getPrefetchDataDaysAllowed().intValue());
      
      queryCapOverride.appendYDate("CAPACITY_DATE", ">=", dateStart).appendAND().appendYDate("CAPACITY_DATE", "<=", dateEnd);
      

      Map<YFS_Res_Pool, Collection<INVCapacityAvailability>> mapPoolToCapacity = new HashMap();
      
      // The JVM availability cache is used when enabled (default on), except in update mode when
      // ignoreCacheForUpdateMode is set.
      if ((com.pelmevel.yfc.util.YFCConfigurator.getInstance().getBooleanProperty("yfs.capacityAvailablity.jvmcache.enable", true)) && ((!com.pelmevel.yfc.util.YFCConfigurator.getInstance().getBooleanProperty("yfs.capacityAvailablity.ignoreCacheForUpdateMode", false)) || (!structQuery.isUpdateMode())))
      {
        mapPoolToCapacity = INVCapacityAvailabilityCacheManagerImpl.getInstance().getCapacityAvailabilityResourcePools(oEnv, listPools);
      }
      


      com.pelmevel.yfc.dblayer.SCIndexedEntityList<YFS_Res_Pool_Std_Capacity_Period> listPeriods = null;
      
      com.pelmevel.yfc.dblayer.SCIndexedEntityList<YFS_Res_Pool_Capcty_Override> listOverride = null;
      
      com.pelmevel.yfc.dblayer.SCIndexedEntityList<YFS_Res_Pool_Dow_Capcty> listDow = null;
      // The database prefetch runs only when the cache gave no entries; with cached availability
      // the three lists stay null, and the loop below leaves periods, slots and overrides
      // untouched on the pools.
      if (mapPoolToCapacity.size() == 0) {
        try
        {
          listPeriods = YFS_Res_Pool_Std_Capacity_PeriodDBHome.getInstance().indexedListWithWhere(oEnv, queryPeriods, Integer.MAX_VALUE, null, setXMLNamesOfColumnsToIndexForResPoolPeriods);
          

          if (queryDow != null) {
            // A missing indexed read for slots clears only its own flag and lets periods and
            // overrides continue; the outer catch instead disables all prefetching and returns
            // before any pool is updated.
            try {
              cat.debug(" Getting all YFS_RES_POOL_DOW_CAPCTY records");
              listDow = YFS_Res_Pool_Dow_CapctyDBHome.getInstance().indexedListWithWhere(oEnv, queryDow, Integer.MAX_VALUE, null, setXMLNamesOfColumnsToIndexForResPoolDow);



            }
            catch (UnsupportedOperationException e)
            {

              cat.warn("Prefetching YFS_RES_POOL_DOW_CAPCTY data not supported as DBHome doesn't support indexedListWithWhere.");
              bResPoolDowCapctyIndexedListWithWhereSupported = Boolean.valueOf(false);
            }
          }
          


          // Overrides, like periods and slots, are read without a row limit.
          listOverride = YFS_Res_Pool_Capcty_OverrideDBHome.getInstance().indexedListWithWhere(oEnv, queryCapOverride, Integer.MAX_VALUE, null, setXMLNamesOfColumnsToIndexForResPoolOverrides);




        }
        catch (UnsupportedOperationException e)
        {


          cat.warn("Prefetching Resource Pool data not supported as DBHome doesn't support indexedListWithWhere.");
          bIndexedListWithWhereSupported = false;
          // Returning here leaves every pool without attached capacity data for this call.
          return;
        }
      }
      




      cat.beginTimer("pushResults");
      
      // Each pool that keeps capacity at pool level gets its cached availability, its periods,
      // their slots and its overrides from the indexed lists; pools with resource level capacity
      // are skipped entirely.
      for (YFS_Res_Pool oResPool : listPools)
      {

        if (!oResPool.isCapacityMaintainAtResourceLevel())
        {
          Collection<INVCapacityAvailability> colApplicableCapacityAvailablity = (Collection)mapPoolToCapacity.get(oResPool);
          // A pool absent from the cache map still gets an empty, non-null collection.
          if (colApplicableCapacityAvailablity == null) {
            colApplicableCapacityAvailablity = new ArrayList();
          }
          

          // When yfs.nodecapacity.ignoreCacheForLowAvailability is on (default) and the threshold
          // check reports a low-capacity day, the cached entries are cleared, so the pool is given
          // an empty availability collection.
          if ((com.pelmevel.yfc.util.YFCConfigurator.getInstance().getBooleanProperty("yfs.nodecapacity.ignoreCacheForLowAvailability", true)) && (!isCapacityAvailabilityCacheDropReqForRP(colApplicableCapacityAvailablity)))
          {
            colApplicableCapacityAvailablity.clear();
            if (cat.isDebugEnabled()) {
              cat.debug("Capacity Availability Above Threashold For ResourcePool is false :: oResPool:: " + oResPool.getResource_Pool_Id());
            }
          }
          


          oResPool.setCapacityAvailability(colApplicableCapacityAvailablity);
          if (cat.isDebugEnabled()) {
            cat.debug("Capacity Availability for Resource Pool(%s) is size %s.", new Object[] { oResPool.getResource_Pool_Key(), Integer.valueOf(colApplicableCapacityAvailablity.size()) });
          }
          




          // Periods already loaded on the pool are kept; otherwise the pool's rows are taken from
          // the list indexed on ResourcePoolKey, which yields this pool's subset of the bulk read.
          if ((null != listPeriods) && (!oResPool.isEffectiveDateRangeListLoaded())) {
            oResPool.setEffectiveDateRangeList(listPeriods.getList("ResourcePoolKey", oResPool.getResource_Pool_Key()));



          }
          else if (cat.isDebugEnabled()) {
            cat.debug("Resource pool had capacity period already loaded. Skipping for ResPoolKey=%s,ResPoolId=%s,Node=%s.", new Object[] { oResPool.getResource_Pool_Key(), oResPool.getResource_Pool_Id(), oResPool.getNode_Key() });
          }
          










          if (listDow == null)
          {
            if (cat.isDebugEnabled()) {
              cat.debug("YFS_RES_POOL_DOW_CAPCTY will not be prefetched as number of pools exceeds the threshold or indexedListWithWhere not supported.");
            }
          }
          else
          {
            // Slots are attached per period through its key, again only where not already loaded.
            for (YFS_Res_Pool_Std_Capacity_Period oPeriod : oResPool.getEffectiveDateRangeList())
            {
              if (!oPeriod.isCapacityPerSlotListLoaded())
              {
                oPeriod.setCapacityPerSlotList(listDow.getList("ResPoolStdCapacityPeriodKey", oPeriod.getRes_Pool_Std_Capacity_Period_Key()));



              }
              else if (cat.isDebugEnabled()) {
                cat.debug("Resource pool capacity period has slots already loaded. Skipping for ResPoolKey=%s,ResPoolId=%s,Node=%s,PeriodKey=%s.", new Object[] { oResPool.getResource_Pool_Key(), oResPool.getResource_Pool_Id(), oResPool.getNode_Key(), oPeriod.getRes_Pool_Std_Capacity_Period_Key() });
              }
            }
          }
          








          // Overrides follow the same rule, looked up by ResourcePoolKey.
          if ((null != listOverride) && (!oResPool.isCapacityOverrideListLoaded())) {
            oResPool.setCapacityOverrideList(listOverride.getList("ResourcePoolKey", oResPool.getResource_Pool_Key()));
          } else if (cat.isDebugEnabled()) {
            cat.debug("Resource pool had capacity overrides already loaded. Skipping for ResPoolKey=%s,ResPoolId=%s,Node=%s.", new Object[] { oResPool.getResource_Pool_Key(), oResPool.getResource_Pool_Id(), oResPool.getNode_Key() });
          }
          
        }
        else if (cat.isDebugEnabled()) {
          cat.debug("Resource pool has capacity maintained at resource level. Skipping for ResPoolKey=%s,ResPoolId=%s,Node=%s.", new Object[] { oResPool.getResource_Pool_Key(), oResPool.getResource_Pool_Id(), oResPool.getNode_Key() });
        }
      }
      

      cat.endTimer("pushResults");
      
      cat.endTimer("prefetchResourcePoolData");
    }
  }
  








  /**
   * Decides whether cached availability may stay attached. It returns true, keeping the cache,
   * when the nodecapacity.lock property is off, when nodecapacity.threshold is zero or below, or
   * when the collection is empty. Otherwise it returns false on the first entry whose rounded
   * available percentage is below the threshold; entries with no total or no available capacity
   * are not tested.
   */
  private static boolean isCapacityAvailabilityCacheDropReqForRP(Collection<INVCapacityAvailability> colApplicableCapacityAvailablity)
  {
    double dThreshold = com.sterlingcommerce.woodstock.util.frame.Manager.getDoubleProperty("yfs", "nodecapacity.threshold", 0.0D);
    if (!com.sterlingcommerce.woodstock.util.frame.Manager.getBooleanProperty("yfs", "nodecapacity.lock", false))
    {
      return true;
    }
    
    if (YFCDoubleUtils.lessThanEqualTo(dThreshold, 0.0D))
    {
      return true;
    }
    
    for (INVCapacityAvailability data : colApplicableCapacityAvailablity)
    {
      if ((data.getTotal_Standard_Capacity() + data.getTotal_Supplement_Capacity() > 0.0D) && (data.getAvailable_Capacity() > 0.0D))
      {
        // Available capacity as a whole-number percentage of standard plus supplement: standard
        // 80, supplement 20 and available 15 give 15, which is below a threshold of 20, so false
        // is returned.
        double dPercentAvailable = YFCDoubleUtils.roundOff(100.0D * data.getAvailable_Capacity() / (data.getTotal_Standard_Capacity() + data.getTotal_Supplement_Capacity()), 0);
        if (YFCDoubleUtils.lessThan(dPercentAvailable, dThreshold))
        {

          if (cat.isDebugEnabled()) {
            cat.debug("Capacity available for resource pool " + data.getResource_Pool_Id() + " on date " + data.getAvailable_Date() + " does not exceed Threshold " + dThreshold + "; not caching Resource pool");
          }
          
          return false;
        }
      }
    }
    
    return true;
  }
  
  /**
   * Builds the main pool query as a chain of AND terms. It opens with the capacity organization
   * condition, or 1 = 1 when none is known, so every later appendAND has a left operand; capacity
   * org C with item group PS gives CAPACITY_ORGANIZATION_CODE = C AND ITEM_GROUP_CODE = PS.
   */
  static PLTQueryBuilder getResPoolListWC(INVResourcePoolQueryStruct queryStruct)
  {
    PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Res_PoolDBHome.getInstance());
    
    if (!YFCCommon.isVoid(queryStruct.getCapacityOrgCode()))
    {
      qBldr.appendString("CAPACITY_ORGANIZATION_CODE", "=", queryStruct.getCapacityOrgCode());
    }
    else
    {
      qBldr.append("1 = 1");
    }
    if (!YFCUtils.isVoid(queryStruct.getBaseWhereClause()))
    {
      qBldr.appendAND().append(queryStruct.getBaseWhereClause());
    }
    
    PLTQueryBuilder nodeProviderClauseBldr = getWhereClauseForNodeProviderOrgs(queryStruct);
    if (nodeProviderClauseBldr.hasQueryAdded())
    {
      qBldr.appendAND().appendQueryBuilder(nodeProviderClauseBldr);
    }
    
    PLTQueryBuilder regionListClauseBldr = getWhereClauseForListOfRegions(queryStruct);
    if (regionListClauseBldr.hasQueryAdded())
    {
      qBldr.appendAND().appendQueryBuilder(regionListClauseBldr);
    }
    if (!YFCCommon.isVoid(queryStruct.getItemGroupCode()))
    {
      qBldr.appendAND().appendString("ITEM_GROUP_CODE", "=", queryStruct.getItemGroupCode());
    }
    if (!YFCCommon.isVoid(queryStruct.getCapacityUom()))
    {
      qBldr.appendAND().appendString("CAPACITY_UOM", "=", queryStruct.getCapacityUom());
    }
    // The supervisor term is parenthesized, so that when non-supervised resources are included the
    // OR for a blank supervisor id stays inside the AND chain.
    if (!YFCCommon.isVoid(queryStruct.getSupervisorId()))
    {
      qBldr.appendAND().appendOpenParenthesis().appendString("SERVICE_SUPERVISOR_ID", "=", queryStruct.getSupervisorId());
      if (queryStruct.getConsiderNonSupervisedRes())
      {
        qBldr.append("OR SERVICE_SUPERVISOR_ID =' ') ");
      }
      else
      {
        qBldr.append(") ");
      }
    }
    
    return qBldr;
  }
  








  /**
   * Keeps pools that provide all services or are linked to the requested item, with all-services
   * pools first, followed by item-linked pools in query order; an empty item id returns the input
   * list unchanged.
   */
  private static List filterResourcePoolForItem(YFSContext oEnv, INVResourcePoolQueryStruct queryStruct, List<YFS_Res_Pool> resPoolList)
  {
    cat.debug(" Inside filterResourcePoolForServiceItem ");
    String Item_IdValue = queryStruct.getServiceItemId();
    
    if (YFCUtils.isVoid(Item_IdValue)) {
      return resPoolList;
    }
    
    List<YFS_Res_Pool> filteredList = new ArrayList();
    
    // Pools providing all services match any item; they are kept without the item lookup
    java.util.Iterator iterPools = resPoolList.iterator();
    while (iterPools.hasNext())
    {
      YFS_Res_Pool obj = (YFS_Res_Pool)iterPools.next();
      
      if (YFCCommon.equals("Y", obj.getProvides_All_Services()))
      {

        filteredList.add(obj);
        // Removing from the caller's list leaves only pools that still need the item lookup; the
        // list passed in is changed by this call.
        iterPools.remove();
      }
    }
    
    if (resPoolList.size() > 0)
    {
      // Item links are read by item id alone, without the remaining pool keys and without a row
      // cap; the comparison defaults to EQ.
      PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Res_Pool_ItemDBHome.getInstance());
      
      String Item_IdOP = queryStruct.getServiceItemIdQryType();
      if (YFCUtils.isVoid(Item_IdOP)) Item_IdOP = "EQ";
      YFCEntityDBHome.addCondition(qBldr, Item_IdValue, null, Item_IdOP, "ITEM_ID", "String", false, false, false, null);
      




      List<YFS_Res_Pool_Item> dbList = YFS_Res_Pool_ItemDBHome.getInstance().listWithWhere(oEnv, qBldr, Integer.MAX_VALUE);
      ArrayList<String> rpKeys = new ArrayList();
      
      // When no link row matches the item, only the all-services pools remain.
      if (dbList.size() > 0)
      {
        for (YFS_Res_Pool_Item obj : dbList) {
          rpKeys.add(obj.getResource_Pool_Key());
        }
        for (YFS_Res_Pool obj : resPoolList)
        {
          if (rpKeys.contains(obj.getResource_Pool_Key())) {
            filteredList.add(obj);
          }
        }
      }
      
    }
    

    return filteredList;
  }
  







  /**
   * Derives the capacity organization from the calling organization's record only when none was
   * given and a calling organization exists; the value feeds the main query and the skill
   * subquery.
   */
  private static void populateCapacityOrg(YFSContext oEnv, INVResourcePoolQueryStruct queryStruct)
  {
    if ((YFCUtils.isVoid(queryStruct.getCapacityOrgCode())) && (!YFCCommon.isVoid(queryStruct.getCallingOrgCode())))
    {
      YFS_Organization org = YCPFactory.getInstance().getOrganization(oEnv, queryStruct.getCallingOrgCode());
      
      queryStruct.setCapacityOrgCode(org.getCapacity_Organization_Code()); }
  }
  



  /**
   * Returns an empty builder when the region map is null or empty, so no region term is added.
   * Otherwise a pool matches when it is linked to any found region or serves all regions; region
   * keys R1 and R2 give a REGION_KEY IN list of the placeholder, R1 and R2.
   */
  private static PLTQueryBuilder getWhereClauseForListOfRegions(INVResourcePoolQueryStruct queryStruct)
  {
    PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Res_Pool_RegionDBHome.getInstance(), false);
    

    if ((queryStruct.getRegionObjMap() != null) && (queryStruct.getRegionObjMap().size() != 0))
    {
      qBldr.append("( " + YFS_Res_Pool.getTableCode() + ".RESOURCE_POOL_KEY IN (");
      
      qBldr.append("SELECT RESOURCE_POOL_KEY FROM  YFS_RES_POOL_REGION WHERE ");
      
      // Placeholder key keeps the IN list non-empty when no regions were found
      List lRegionKeys = new ArrayList();
      lRegionKeys.add("JUNK");
      for (java.util.Iterator i = queryStruct.getRegionObjMap().keySet().iterator(); i.hasNext();)
      {
        String key = (String)i.next();
        if (queryStruct.getRegionObjMap().get(key) != null)
        {
          Collection regions = (Collection)queryStruct.getRegionObjMap().get(key);
          for (java.util.Iterator j = regions.iterator(); j.hasNext();)
          {
            YFS_Region oYr = (YFS_Region)j.next();
            lRegionKeys.add(oYr.getRegion_Key());
          }
        }
      }
      qBldr.appendStringForIN(YFS_Res_Pool_Region.getTableCode() + ".REGION_KEY", 
      


        (String[])lRegionKeys.toArray(new String[lRegionKeys.size()]));
      // The subquery is closed and ALL_REGIONS_SERVICED = 'Y' is ORed inside the outer
      // parenthesis, so pools serving every region match whatever the address yielded.
      qBldr.append(" ) OR " + YFS_Res_Pool.getTableCode() + ".ALL_REGIONS_SERVICED = 'Y' )");
    }
    return qBldr;
  }
  








  /**
   * Produces an empty builder when there are neither node nor provider keys; otherwise it wraps
   * the present IN lists in one outer parenthesis, so node N1 and provider P1 give ((NODE_KEY IN
   * N1) AND (PROVIDER_ORGANIZATION_CODE IN P1)), each column prefixed with the pool table code.
   */
  private static PLTQueryBuilder getWhereClauseForNodeProviderOrgs(INVResourcePoolQueryStruct queryStruct)
  {
    PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Res_PoolDBHome.getInstance(), false);
    
    boolean bHasNodeKeys = false;
    boolean bHasProviderOrgKeys = false;
    if ((queryStruct.getNodeKeys() != null) && (queryStruct.getNodeKeys().size() > 0))
    {
      bHasNodeKeys = true;
    }
    if (queryStruct.getProviderOrgKeys().size() > 0)
    {
      bHasProviderOrgKeys = true;
    }
    
    if ((bHasNodeKeys) || (bHasProviderOrgKeys))
    {
      qBldr.appendOpenParenthesis();
    }
    if ((queryStruct.getNodeKeys() != null) && (queryStruct.getNodeKeys().size() > 0))
    {
      qBldr.appendOpenParenthesis();
      qBldr.appendStringForIN(YFS_Res_Pool.getTableCode() + "." + "NODE_KEY", 
      


        (String[])queryStruct.getNodeKeys().toArray(new String[queryStruct.getNodeKeys().size()]));
      qBldr.appendCloseParenthesis();
    }
    // AND is written only when both lists are present, so a single list needs no connector.
    if ((bHasNodeKeys) && (bHasProviderOrgKeys))
    {
      qBldr.appendAND();
    }
    if ((queryStruct.getProviderOrgKeys() != null) && (queryStruct.getProviderOrgKeys().size() > 0))
    {
      qBldr.appendOpenParenthesis();
      qBldr.appendStringForIN(YFS_Res_Pool.getTableCode() + "." + "PROVIDER_ORGANIZATION_CODE", 
      


        (String[])queryStruct.getProviderOrgKeys().toArray(new String[queryStruct.getProviderOrgKeys().size()]));
      qBldr.appendCloseParenthesis();
    }
    if ((bHasNodeKeys) || (bHasProviderOrgKeys))
    {
      qBldr.appendCloseParenthesis();
    }
    
    return qBldr;
  }
  


  /**
   * Returns an empty builder when no skills were requested, so performQuery adds nothing.
   * Otherwise the capacity organization must exist, or INV10013 is thrown with its code.
   */
  private static PLTQueryBuilder getWhereClauseForServiceSkills(YFSContext oEnv, INVResourcePoolQueryStruct queryStruct)
  {
    cat.debug("############## " + queryStruct.getServiceSkills());
    cat.debug("############## " + queryStruct.getServiceSkills().size());
    PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Res_Pool_Service_SkillDBHome.getInstance(), false);
    

    if ((queryStruct.getServiceSkills() == null) || (queryStruct.getServiceSkills().size() == 0))
    {
      return qBldr; }
    YFS_Organization oCapacityOrg = YCPFactory.getInstance().getOrganization(oEnv, queryStruct.getCapacityOrgCode());
    
    if (oCapacityOrg == null) {
      YFCException ye = new YFCException("INV10013");
      ye.setAttribute("CapacityOrganizationCode", queryStruct.getCapacityOrgCode());
      throw ye;
    }
    
    // A pool qualifies only if it has every requested skill: the count of matching skills must equal the number passed
    qBldr.append(" ( SELECT COUNT(RESOURCE_POOL_KEY) FROM YFS_RES_POOL_SERVICE_SKILL YFS_RES_POOL_SERVICE_SKILL ");
    qBldr.append(" WHERE YFS_RES_POOL_SERVICE_SKILL.RESOURCE_POOL_KEY = YFS_RES_POOL.RESOURCE_POOL_KEY ");
    // Skill rows are matched under the capacity organization's catalog organization code, not the
    // capacity organization code itself.
    qBldr.appendAND().appendString("YFS_RES_POOL_SERVICE_SKILL.ORGANIZATION_CODE", "=", oCapacityOrg.getCatalog_Organization_Code());
    
    qBldr.appendAND();
    qBldr.appendStringForIN("YFS_RES_POOL_SERVICE_SKILL.SERVICE_SKILL_ID", 
    



      (String[])queryStruct.getServiceSkills().toArray(new String[queryStruct.getServiceSkills().size()]));
    
    qBldr.append(" ) ");
    
    // Skills A and B require a count of 2: a pool with only A counts 1 and is excluded, while a
    // pool with A, B and C still counts 2 and is kept.
    int noOfSkillIDsPassed = queryStruct.getServiceSkills().size();
    
    PLTQueryBuilder qFinalBldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Res_Pool_Service_SkillDBHome.getInstance(), false);
    
    // The subquery text is wrapped into a new builder and compared with the skill count; its
    // correlation names YFS_RES_POOL directly, so it binds only inside an outer query that exposes
    // that name.
    qFinalBldr.append(qBldr.getReadableWhereClause() + " = " + noOfSkillIDsPassed);
    
    return qFinalBldr;
  }
  

  /**
   * Without a ship-to address nothing is set, and the region map stays as it was. Schema keys are
   * gathered from each node's owner (only for item group PS) and from each provider organization,
   * and keys that cannot be found are logged and skipped. The cache then maps the address to
   * regions under every gathered schema, and that map feeds both the no-region check and the
   * region where clause.
   */
  private static void populateRegionListFromAddress(YFSContext oEnv, INVResourcePoolQueryStruct queryStruct)
  {
    if (queryStruct.getShipToPersonInfo() == null) {
      cat.debug("Returning without finding regions as <PersonInfo> not passed");
      return;
    }
    
    if (YFCUtils.equals(queryStruct.getItemGroupCode(), "PS"))
    {
      for (java.util.Iterator i = queryStruct.getNodeKeys().iterator(); i.hasNext();)
      {
        YFS_Ship_Node node = YCPFactory.getInstance().getShipNode(oEnv, (String)i.next());
        String sRegionSchemaKey = com.pelmevel.yfs.common.YFSRuleManager.getRegionSchemaKey(oEnv, node.getOwner_Key(), "RESOURCE_POOL", queryStruct.getItemGroupCode());
        
        if (sRegionSchemaKey != null) {
          queryStruct.addSchemaKey(sRegionSchemaKey);
        } else {
          cat.debug(" Could not find schema key associated with node " + node);
        }
      }
    }
    
    for (java.util.Iterator i = queryStruct.getProviderOrgKeys().iterator(); i.hasNext();)
    {
      String provider = (String)i.next();
      String sRegionSchemaKey = com.pelmevel.yfs.common.YFSRuleManager.getRegionSchemaKey(oEnv, provider, "RESOURCE_POOL", queryStruct.getItemGroupCode());
      
      if (sRegionSchemaKey != null) {
        queryStruct.addSchemaKey(sRegionSchemaKey);
      } else {
        cat.debug(" Could not find schema key associated with Orgaization " + provider);
      }
    }
    
    new YCPRegionManager();
    
    Map mRegionMap = YSCFactory.getCache(oEnv).getRegionMap(oEnv, queryStruct.getShipToPersonInfo(), new ArrayList(queryStruct.getSchemaSet()), true);
    


    queryStruct.setRegionObjMap(mRegionMap);
  }
}
