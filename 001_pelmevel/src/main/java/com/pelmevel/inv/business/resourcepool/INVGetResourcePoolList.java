package com.pelmevel.inv.business.resourcepool;

import com.pelmevel.shared.dbclasses.YFS_Person_InfoDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_PoolDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_RegionDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Service_SkillDBHome;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Person_Info;
import com.pelmevel.shared.dbi.YFS_Region;
import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Item;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Region;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.INVResourcePoolQueryStruct;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.YSCFactory;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.business.region.YCPRegionManager;
import com.pelmevel.ycp.core.YCPContext;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.core.YFCIterable;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.common.YFSRuleManager;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The class to retrieve the list of resource pools that satisfy the input
 * criteria.
 */
public class INVGetResourcePoolList
{
    public static void main(String args[]) throws Exception
    {
        YFSContext oEnv = null;
        oEnv = new YCPContext("aa", "aa");

        YFCDocument doc = null;
        File inputFile = new File("c:/Orion/Inventory/XMLs/INV_getResourcePoolList_Input.xml");
        FileReader xml = new FileReader(inputFile);
        doc = YFCDocument.parse(xml);

        INVGetResourcePoolList instance = new INVGetResourcePoolList();
        YFCDocument outDoc = instance.getResourcePoolList(oEnv, doc);
        System.out.println("outDoc is " + outDoc.getString());
    }
    private static YFCLogCategory cat = YFCLogCategory.instance(INVGetResourcePoolList.class);

    /**
     * This method provides the api functionality of the getResourcePoolList
     * API.
     * 
     * @param oEnv
     * @param inDoc
     * @return YFCDocument of getResourcePoolList XMLs
     */
    public YFCDocument getResourcePoolList(YFSContext oEnv, YFCDocument inDoc) throws YFCException
    {
        cat.beginTimer("getResourcePoolList");
        if(YFCLogManager.verboseEnabled)
            cat.verbose("Parameters :" + YFCLogUtil.toString(inDoc));
        YFCDocument outDoc = null;
        YFCElement rootNode = null;
        try
        {
            rootNode = inDoc.getDocumentElement();
            validateInputXMLForGetResourcePoolList(rootNode);

            INVResourcePoolQueryStruct queryStruct = getQueryStruct(oEnv, rootNode);

            List resourcePoolList = getResourcePoolList(oEnv, queryStruct, getWhereClauseBuilder(rootNode));

            outDoc = YFCDocument.createDocument();
            getResourcePoolListXML(oEnv, resourcePoolList, outDoc);
        } finally
        {
            cat.endTimer("getResourcePoolList");
        }
        return outDoc;
    }

    /**
     * THis method does the same as getResourcePoolList, except the return type
     * and the additional validation of the capacity attributes.
     * 
     * @param oEnv
     * @param rootNode
     * @return List of resource pools objects
     */
    public List getResourcePoolListFromElement(YFSContext oEnv, YFCElement rootNode) throws YFCException
    {
        cat.beginTimer("getResourcePoolList-returning List Mode");

        validateInputXMLForGetResourcePoolCapacity(rootNode);

        INVResourcePoolQueryStruct queryStruct = getQueryStruct(oEnv, rootNode);

        List resourcePoolList = getResourcePoolList(oEnv, queryStruct, getWhereClauseBuilder(rootNode));

        cat.endTimer("getResourcePoolList-returning List Mode");

        return resourcePoolList;
    }

    /**
     * This method is same as getResourcePoolList, except that it accepts the QueryStruct parameter.
     * This prevents re -building of the queryStruct again.
     * 
     * @param oEnv
     * @param queryStruct
     * @return List of resource pool objects
     */
    public List getResourcePoolList(YFSContext oEnv, INVResourcePoolQueryStruct queryStruct)
    {
        return getResourcePoolList(oEnv, queryStruct, null);
    }

    private List getResourcePoolList(YFSContext oEnv, INVResourcePoolQueryStruct queryStruct,
            PLTQueryBuilder baseBldr)
    {

        // Order matters: the capacity org code filled in here is read later by the skill clause,
        // and the region map set by the next call drives both the region check and the region
        // clause.
        populateCapacityOrg(oEnv, queryStruct);

        populateRegionListFromAddress(oEnv, queryStruct);

        // A ship-to address with a country that resolves to no region at all means no region-based
        // pool can match. The empty list is returned here without querying; an address without a
        // country skips this check.
        if ((queryStruct.getShipToPersonInfo() != null && !YFCUtils.isVoid(queryStruct.getShipToPersonInfo().getCountry()))
                && !isAnyRegionSelected(oEnv, queryStruct))
        {
            cat.debug(" No regions found for the query. Check the query");
            // no regions found for region based items
            // return empty list immediately
            return new ArrayList();
        }

        List resourcePoolList = performQuery(oEnv, queryStruct, baseBldr);
        return resourcePoolList;
    }

    /**
     * This function validates the input xml.
     * 1. It is having a ResoucePool as the root node and
     * 2. Node is provided if ResourcePoolKey is not, and a ServicedItem element carries an ItemID.
     * 
     * @param rootNode
     *            The root node of the input xml.
     * @throws YFCException
     *             INV10008 if ResourcePoolKey is void, but either Node or the ItemID of ServicedItem is not provided.
     *             INV10003 if the root element is not ResourcePool.
     */
    private static void validateInputXMLForGetResourcePoolList(YFCElement rootNode)
    {
        if (!YFCUtils.equals(rootNode.getNodeName(), "ResourcePool"))
        {
            YFCException ye = new YFCException("INV10003", rootNode.getString());
            throw ye;
        }

        // When a ResourcePoolKey is given, the Node and ServicedItem checks are skipped.
        if (!YFCCommon.isVoid(rootNode.getAttribute("ResourcePoolKey")))
            return;

        if (YFCCommon.isVoid(rootNode.getAttribute("Node")))
        {
            YFCException ye = new YFCException("INV10008");
            ye.setAttribute("Node", rootNode.getAttribute("Node"));
            throw ye;
        }

        // Service Item Check for Service Execution
        YFCElement oItemElem = rootNode.getChildElement("ServicedItem");
        // A ServicedItem element is optional, but when present it must carry an ItemID.
        if (oItemElem != null && YFCCommon.isVoid(oItemElem.getAttribute("ItemID")))
        {
            YFCException ye = new YFCException("INV10008");
            ye.setAttribute("ItemID", rootNode.getAttribute("ItemID"));
            throw ye;
        }
    }

    /**
     * This function validates the additional Attributes Added for Getting the Capacity List.
     * Besides the checks of validateInputXMLForGetResourcePoolList, ProviderOrganizationCode,
     * CapacityOrganizationCode and ItemGroupCode are required.
     * 
     * @param rootNode
     *            The root node of the input xml.
     * @throws YFCException
     *             INV10008 if one of the required attributes is not provided.
     */
    private static void validateInputXMLForGetResourcePoolCapacity(YFCElement rootNode)
    {
        validateInputXMLForGetResourcePoolList(rootNode);
        // Both ProviderOrganizationCode and CapacityOrganizationCode are required together, and
        // ItemGroupCode is then required as well. If either org code is missing, INV10008 names
        // both.
        if (!YFCCommon.isVoid(rootNode.getAttribute("ProviderOrganizationCode"))
                && !YFCCommon.isVoid(rootNode.getAttribute("CapacityOrganizationCode")))
        {
            if (YFCCommon.isVoid(rootNode.getAttribute("ItemGroupCode")))
            {
                YFCException ye = new YFCException("INV10008");
                ye.setAttribute("ItemGroupCode", rootNode.getAttribute("ItemGroupCode"));
                throw ye;
            }
            return;
        }
        YFCException ye = new YFCException("INV10008");
        ye.setAttribute("ProviderOrganizationCode", rootNode.getAttribute("ProviderOrganizationCode"));
        ye.setAttribute("CapacityOrganizationCode", rootNode.getAttribute("CapacityOrganizationCode"));
        throw ye;
    }

    /**
     * This method returns a queryStruct object containing all the data necessary for the query.
     * 
     * @param oEnv
     * @param rootNode
     * @return INVResourcePoolQueryStruct object
     */
    private static INVResourcePoolQueryStruct getQueryStruct(YFSContext oEnv, YFCElement rootNode)
    {
        INVResourcePoolQueryStruct queryStruct = new INVResourcePoolQueryStruct();

        queryStruct.setCapacityOrgCode(rootNode.getAttribute("CapacityOrganizationCode"));

        // Use the Calling Org code if it is set.
        if (!YFCCommon.isVoid(rootNode.getAttribute("CallingOrganizationCode")))
        {
            queryStruct.setCallingOrgCode(rootNode.getAttribute("CallingOrganizationCode"));
        } else
        {
            queryStruct.setCallingOrgCode(rootNode.getAttribute("OrganizationCode"));
        }

        YFS_Person_Info oPI = null;
        if (rootNode != null)
        {
            // A PersonInfo child turns on region lookup by ship-to address. Without it the struct
            // holds null and no region filtering happens.
            YFCElement ePersonInfo = rootNode.getChildElement(YFS_Person_InfoDBHome.getInstance().getXMLName());
            if (ePersonInfo != null)
            {
                oPI = YFS_Person_Info.newInstance();
                oPI.readXML(ePersonInfo);
            }
        }
        queryStruct.setShipToPersonInfo(oPI);
        queryStruct.setItemGroupCode(rootNode.getAttribute("ItemGroupCode"));

        if (!YFCUtils.isVoid(rootNode.getAttribute("Node")))
        {
            queryStruct.getNodeKeys().add(rootNode.getAttribute("Node"));
        }
        if (!YFCUtils.isVoid(rootNode.getAttribute("ProviderOrganizationCode")))
        {
            queryStruct.getProviderOrgKeys().add(rootNode.getAttribute("ProviderOrganizationCode"));
        }

        int iMaxRecords = rootNode.getIntAttribute("MaximumRecords");
        // A missing or zero MaximumRecords caps the query at 500 rows. Any other value, including
        // a negative one, is passed on as given.
        if (iMaxRecords == 0)
        {
            iMaxRecords = 500;
        }
        queryStruct.setMaxRecords(iMaxRecords);

        // Service item for Service Execution
        YFCElement oItemElem = rootNode.getChildElement("ServicedItem");
        if (oItemElem != null && oItemElem.hasAttribute("ItemID"))
        {
            queryStruct.setServiceItemId(oItemElem.getAttribute("ItemID"));
            if (oItemElem.hasAttribute("ItemIDQryType"))
                queryStruct.setServiceItemIdQryType(oItemElem.getAttribute("ItemIDQryType"));
        }

        // Service skills the resource pool has to support
        YFCElement oServicedSkillsElem = rootNode.getChildElement("ServiceSkills");
        cat.debug("***************** " + oServicedSkillsElem);
        Set serviceSkills = new HashSet();
        if (oServicedSkillsElem != null)
        {
            YFCIterable children = oServicedSkillsElem.getChildren();
            while (((Iterator) children).hasNext())
            {
                YFCElement oServicedSkillElem = (YFCElement) ((Iterator) children).next();
                // Children with a blank ServiceSkillId are skipped. Repeated IDs collapse in the
                // set, which keeps the count in the skill clause exact.
                String serviceSkillId = oServicedSkillElem.getAttribute("ServiceSkillId");
                if (!YFCCommon.isVoid(serviceSkillId))
                    serviceSkills.add(serviceSkillId);
                cat.debug("***************** " + serviceSkillId);
            }
            queryStruct.addServiceSkills(serviceSkills);
            cat.debug("***************** " + queryStruct.getServiceSkills());
        }

        return queryStruct;
    }

    /**
     * This method builds the base where clause from the input through the getWhereClausePS method of
     * YFS_Res_PoolDBHome.
     * 
     * @param oEnv
     * @param rootNode
     * @return Readable version of the whereClause
     */
    private static String getWhereClause(YFSContext oEnv, YFCElement rootNode)
    {
        PLTQueryBuilder bldr = getWhereClauseBuilder(rootNode);
        cat.debug("whereClause = " + bldr.getReadableWhereClause());
        return bldr.getReadableWhereClause();
    }

    private static PLTQueryBuilder getWhereClauseBuilder(YFCElement rootNode)
    {
        PLTQueryBuilder bldr = YFS_Res_PoolDBHome.getInstance().getWhereClausePS(rootNode);
        cat.debug("whereClause = " + bldr.getReadableWhereClause());
        return bldr;
    }

    /**
     * This creates the resulting xml from the list.
     * 
     * @param oEnv
     * @param resourcePoolList
     * @param outDoc
     */
    private void getResourcePoolListXML(YFSContext oEnv, List resourcePoolList, YFCDocument outDoc)
    {
        YFCDocument apiTemplate = getAPITemplate(oEnv, "getResourcePoolList");
        YFCElement templateRootNode = apiTemplate.getDocumentElement();
        YFCElement templateResourcePool = null;
        if (templateRootNode != null)
        {
            templateResourcePool = templateRootNode.getChildElement("ResourcePool");
        }

        YFCElement eResourcePoolList = outDoc.createElement("ResourcePools");
        outDoc.appendChild(eResourcePoolList);
        // Without a ResourcePool element in the API template, the output is an empty ResourcePools
        // root, whatever the query returned.
        if (templateResourcePool == null)
            return;

        Iterator i = resourcePoolList.iterator();
        while (i.hasNext())
        {
            YFS_Res_Pool obj = (YFS_Res_Pool) i.next();
            YFCElement eResourcePool = obj.getXML(outDoc, templateResourcePool, "ResourcePool");
            eResourcePoolList.appendChild(eResourcePool);
        }
    }

    /**
     * This returns the API template document for the given API.
     * 
     * @param oEnv
     * @param sAPIName
     * @return APITemplate document
     */
    private YFCDocument getAPITemplate(YFSContext oEnv, String sAPIName)
    {
        YFCDocument template = null;

        // A missing template is an error (YFS10379), not an empty result.
        template = YCPTemplateManager.getInstance().getAPITemplate(oEnv, sAPIName, null, null);

        if (template == null)
        {
            throw new YFCException("YFS10379", sAPIName);
        }

        return template;
    }

    /**
     * Returns the region schema key of the resource pool; if the pool has none, the key configured
     * for the owner of its node is used.
     * 
     * @param oEnv
     * @param obj
     * @return RegionSchemaKey string
     */
    public static String getSchemaKeyForResourcePool(YFSContext oEnv, YFS_Res_Pool obj)
    {
        String sRegionSchemaKey = obj.getRegion_Schema_Key();
        // A pool with no schema key of its own falls back to the schema key configured for its
        // node's owner, for RESOURCE_POOL and the pool's item group.
        if (YFCCommon.isVoid(sRegionSchemaKey))
        {
            String nodeKey = obj.getNode_Key();
            YFS_Ship_Node node = YCPFactory.getInstance().getShipNode(oEnv, nodeKey);

            sRegionSchemaKey = YFSRuleManager.getRegionSchemaKey(oEnv, node.getOwner_Key(), "RESOURCE_POOL",
                    obj.getItem_Group_Code());
        }
        return sRegionSchemaKey;
    }

    /**
     * Returns true if at least one region was found for the ship-to address.
     */
    private static boolean isAnyRegionSelected(YFSContext oEnv, INVResourcePoolQueryStruct queryStruct)
    {
        Iterator i = queryStruct.getRegionObjMap().keySet().iterator();
        while (i.hasNext())
        {
            String key = (String) i.next();
            // Null entries and empty collections both count as no region for that schema key. One
            // non-empty collection is enough to return true.
            if (queryStruct.getRegionObjMap().get(key) != null)
            {
                Collection regions = (Collection) queryStruct.getRegionObjMap().get(key);
                if (regions.size() > 0)
                    return true;
            }
        }

        return false;
    }

    /**
     * The method performQuery passes the where clause along with the query to retrieve the data from the DB.
     */
    private static List performQuery(YFSContext oEnv, INVResourcePoolQueryStruct queryStruct)
    {
        return performQuery(oEnv, queryStruct, null);
    }

    private static List performQuery(YFSContext oEnv, INVResourcePoolQueryStruct queryStruct,
            PLTQueryBuilder baseBldr)
    {
        PLTQueryBuilder qBldr = getResPoolListWC(queryStruct); // Get the where clause for the main table

        // The clause built from the input attributes is ANDed in only when it holds a predicate.
        // The overload without a builder passes null and skips it.
        if (baseBldr != null && baseBldr.hasQueryAdded())
        {
            qBldr.appendAND().appendQueryBuilder(baseBldr);
        }

        PLTQueryBuilder serviceSkillsClauseBldr = getWhereClauseForServiceSkills(oEnv, queryStruct);
        if (serviceSkillsClauseBldr.hasQueryAdded())
        {
            qBldr.appendAND().appendQueryBuilder(serviceSkillsClauseBldr);
        }
        List resourcePoolList = YFS_Res_PoolDBHome.getInstance().listWithWhere(oEnv, qBldr, queryStruct.getMaxRecords());
        return resourcePoolList;
    }

    /**
     * This method returns the where clause for the main table.
     * 
     * @param queryStruct
     * @return
     */
    static PLTQueryBuilder getResPoolListWC(INVResourcePoolQueryStruct queryStruct)
    {
        PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Res_PoolDBHome.getInstance());

        if (!YFCCommon.isVoid(queryStruct.getCapacityOrgCode()))
        {
            qBldr.appendString("CAPACITY_ORGANIZATION_CODE", "=", queryStruct.getCapacityOrgCode());
        } else
        {
            // Always-true predicate so the following clauses can start with AND.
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

        PLTQueryBuilder serviceItemClauseBldr = getWhereClauseForServiceItem(queryStruct);
        if (serviceItemClauseBldr.hasQueryAdded())
        {
            qBldr.appendAND().appendQueryBuilder(serviceItemClauseBldr);
        }

        if (!YFCCommon.isVoid(queryStruct.getItemGroupCode()))
        {
            qBldr.appendAND().appendString("ITEM_GROUP_CODE", "=", queryStruct.getItemGroupCode());
        }

        if (!YFCCommon.isVoid(queryStruct.getCapacityUom()))
        {
            qBldr.appendAND().appendString("CAPACITY_UOM", "=", queryStruct.getCapacityUom());
        }

        if (!YFCCommon.isVoid(queryStruct.getSupervisorId()))
        {
            qBldr.appendAND().appendOpenParenthesis().appendString("SERVICE_SUPERVISOR_ID", "=",
                    queryStruct.getSupervisorId());
            if (queryStruct.getConsiderNonSupervisedRes())
            {
                // With non-supervised resources included, pools whose supervisor ID is a single
                // blank also match. The parenthesis opened above is closed in either branch.
                qBldr.append("OR SERVICE_SUPERVISOR_ID =' ') ");
            } else
            {
                qBldr.append(") ");
            }
        }

        return qBldr;
    }

    private static void populateCapacityOrg(YFSContext oEnv, INVResourcePoolQueryStruct queryStruct)
    {
        // A capacity org is derived only when none is given and a calling org is known. It becomes
        // the calling organization's own capacity organization code.
        if (YFCUtils.isVoid(queryStruct.getCapacityOrgCode()))
        {
            if (!YFCCommon.isVoid(queryStruct.getCallingOrgCode()))
            {
                YFS_Organization org = YCPFactory.getInstance().getOrganization(oEnv, queryStruct.getCallingOrgCode());
                queryStruct.setCapacityOrgCode(org.getCapacity_Organization_Code());
            }
        }
    }

    private static PLTQueryBuilder getWhereClauseForListOfRegions(INVResourcePoolQueryStruct queryStruct)
    {
        // Pools serving one of the found regions, or serving all regions
        PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Res_Pool_RegionDBHome.getInstance(), false);

        // With no map or an empty map, no region filter is applied, so the pool list is not
        // narrowed by region. That is the case when no PersonInfo is passed.
        if ((queryStruct.getRegionObjMap() == null) || (queryStruct.getRegionObjMap().size() == 0))
        {
            return qBldr;
        }
        qBldr.append("( " + YFS_Res_Pool.getTableCode() + ".RESOURCE_POOL_KEY IN ("); // main table
        qBldr.append("SELECT RESOURCE_POOL_KEY FROM  YFS_RES_POOL_REGION WHERE ");

        List lRegionKeys = new ArrayList();
        // Placeholder key keeps the IN list non-empty
        lRegionKeys.add("JUNK");
        // Map for Regions
        Iterator i = queryStruct.getRegionObjMap().keySet().iterator();
        while (i.hasNext())
        {
            String key = (String) i.next();
            if (queryStruct.getRegionObjMap().get(key) != null)
            {
                Collection regions = (Collection) queryStruct.getRegionObjMap().get(key);
                Iterator j = regions.iterator();
                while (j.hasNext())
                {
                    YFS_Region oYr = (YFS_Region) j.next();
                    lRegionKeys.add(oYr.getRegion_Key());
                }
            }
        }

        qBldr.appendStringForIN(YFS_Res_Pool_Region.getTableCode() + ".REGION_KEY",
                (String[]) lRegionKeys.toArray(new String[lRegionKeys.size()]));
        qBldr.append(" ) OR " + YFS_Res_Pool.getTableCode() + ".ALL_REGIONS_SERVICED = 'Y' )"); // Main Table

        return qBldr;
    }

    private static PLTQueryBuilder getWhereClauseForNodeProviderOrgs(INVResourcePoolQueryStruct queryStruct)
    {
        // Pools of one of the given nodes or of one of the given provider organizations
        PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Res_PoolDBHome.getInstance(), false);
        boolean bHasNodeKeys = false, bHasProviderOrgKeys = false;

        if (queryStruct.getNodeKeys() != null && queryStruct.getNodeKeys().size() > 0)
            bHasNodeKeys = true;
        if (queryStruct.getProviderOrgKeys().size() > 0)
            bHasProviderOrgKeys = true;

        // If there are no Node Keys or Provider Org Keys.. return without any predicate
        if (!bHasNodeKeys && !bHasProviderOrgKeys)
            return qBldr;

        qBldr.appendOpenParenthesis();

        if (queryStruct.getNodeKeys() != null && queryStruct.getNodeKeys().size() > 0)
        {
            qBldr.appendOpenParenthesis();
            qBldr.appendStringForIN(YFS_Res_Pool.getTableCode() + ".NODE_KEY", (String[]) queryStruct.getNodeKeys()
                    .toArray(new String[queryStruct.getNodeKeys().size()]));
            qBldr.appendCloseParenthesis();
        }

        // OR joins the node and provider lists only when both are present. A pool then qualifies
        // by either its node or its provider organization, not both.
        if (bHasNodeKeys && bHasProviderOrgKeys)
            qBldr.appendOR();

        if (queryStruct.getProviderOrgKeys() != null && queryStruct.getProviderOrgKeys().size() > 0)
        {
            qBldr.appendOpenParenthesis();
            qBldr.appendStringForIN(YFS_Res_Pool.getTableCode() + ".PROVIDER_ORGANIZATION_CODE", (String[]) queryStruct
                    .getProviderOrgKeys().toArray(new String[queryStruct.getProviderOrgKeys().size()]));
            qBldr.appendCloseParenthesis();
        }

        qBldr.appendCloseParenthesis();
        return qBldr;
    }

    private static PLTQueryBuilder getWhereClauseForServiceItem(INVResourcePoolQueryStruct queryStruct)
    {
        String Item_IdValue = queryStruct.getServiceItemId();
        PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Res_Pool_ItemDBHome.getInstance(), false);

        if (YFCUtils.isVoid(Item_IdValue))
            return qBldr;

        // Pools that provide all services, or whose item list matches the service item
        qBldr.append(" ( YFS_RES_POOL.PROVIDES_ALL_SERVICES = 'Y' ");
        qBldr.append(" OR (" + YFS_Res_Pool.getTableCode() + ".RESOURCE_POOL_KEY IN (");
        qBldr.append(" SELECT RESOURCE_POOL_KEY FROM " + YFS_Res_Pool_Item.getTableCode() + " WHERE ");

        String Item_IdOP = queryStruct.getServiceItemIdQryType();
        if (YFCUtils.isVoid(Item_IdOP))
        {
            // With no ItemIDQryType, the item ID is matched exactly.
            Item_IdOP = "EQ";
        }
        YFCEntityDBHome.addCondition(qBldr, Item_IdValue, null, Item_IdOP, "ITEM_ID", "String", false, false, false,
                null);
        qBldr.append(" )) ) ");

        return qBldr;
    }

    private static PLTQueryBuilder getWhereClauseForServiceSkills(YFSContext oEnv,
            INVResourcePoolQueryStruct queryStruct)
    {
        // A pool qualifies when the number of its skills among the requested ones
        // equals the number of requested skills.
        cat.debug("############## " + queryStruct.getServiceSkills());
        cat.debug("############## " + queryStruct.getServiceSkills().size());
        PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Res_Pool_Service_SkillDBHome.getInstance(), false);

        if (queryStruct.getServiceSkills() == null || queryStruct.getServiceSkills().size() == 0)
            return qBldr;

        // Skill rows are matched by the catalog organization of the capacity organization, so a
        // capacity organization code is required once any skill is requested. If it is blank or
        // unknown, INV10013 is thrown.
        YFS_Organization oCapacityOrg = YCPFactory.getInstance().getOrganization(oEnv,
                queryStruct.getCapacityOrgCode());
        if (oCapacityOrg == null)
        {
            YFCException ye = new YFCException("INV10013");
            ye.setAttribute("CapacityOrganizationCode", queryStruct.getCapacityOrgCode());
            throw ye;
        }

        qBldr
                .append(" ( SELECT COUNT(RESOURCE_POOL_KEY) FROM YFS_RES_POOL_SERVICE_SKILL YFS_RES_POOL_SERVICE_SKILL ");
        qBldr.append(" WHERE YFS_RES_POOL_SERVICE_SKILL.RESOURCE_POOL_KEY = YFS_RES_POOL.RESOURCE_POOL_KEY ");
        qBldr.appendAND().appendString("YFS_RES_POOL_SERVICE_SKILL.ORGANIZATION_CODE", "=",
                oCapacityOrg.getCatalog_Organization_Code());
        qBldr.appendAND();
        qBldr.appendStringForIN("YFS_RES_POOL_SERVICE_SKILL.SERVICE_SKILL_ID", (String[]) queryStruct.getServiceSkills()
                .toArray(new String[queryStruct.getServiceSkills().size()]));
        qBldr.append(" ) ");
        // The subquery counts only the pool's skills that are among the requested ones, so the
        // count equals the requested total only when the pool has every requested skill. The set
        // has no duplicates, so two requested skills make the predicate "= 2".
        int noOfSkillIDsPassed = queryStruct.getServiceSkills().size();

        PLTQueryBuilder qFinalBldr = new PLTQueryBuilder(YFS_Res_Pool_Service_SkillDBHome.getInstance(), false);
        qFinalBldr.appendQueryBuilder(qBldr);
        qFinalBldr.append(" = " + noOfSkillIDsPassed);

        return qFinalBldr;
    }

    /**
     * Collects the region schema keys of the nodes (for item group PS) and of the provider organizations,
     * then sets in the queryStruct the map of regions that apply to the ShipToAddress. The map could be
     * empty.
     * 
     * @param oEnv
     * @param queryStruct
     */
    private static void populateRegionListFromAddress(YFSContext oEnv, INVResourcePoolQueryStruct queryStruct)
    {
        if (queryStruct.getShipToPersonInfo() == null)
        {
            cat.debug("Returning without finding regions as <PersonInfo> not passed");
            return;
        }

        // Node owners add schema keys only for item group PS. Provider organizations always add
        // theirs. A null key is logged and skipped, not added.
        if (YFCUtils.equals(queryStruct.getItemGroupCode(), "PS"))
        {
            Iterator i = queryStruct.getNodeKeys().iterator();
            while (i.hasNext())
            {
                YFS_Ship_Node node = YCPFactory.getInstance().getShipNode(oEnv, (String) i.next());
                String sRegionSchemaKey = YFSRuleManager.getRegionSchemaKey(oEnv, node.getOwner_Key(),
                        "RESOURCE_POOL", queryStruct.getItemGroupCode());
                if (sRegionSchemaKey != null)
                    queryStruct.addSchemaKey(sRegionSchemaKey);
                else
                    cat.debug(" Could not find schema key associated with node " + node);
            }
        }

        Iterator i = queryStruct.getProviderOrgKeys().iterator();
        while (i.hasNext())
        {
            String provider = (String) i.next();
            String sRegionSchemaKey = YFSRuleManager.getRegionSchemaKey(oEnv, provider, "RESOURCE_POOL",
                    queryStruct.getItemGroupCode());
            if (sRegionSchemaKey != null)
                queryStruct.addSchemaKey(sRegionSchemaKey);
            else
                cat.debug(" Could not find schema key associated with Orgaization " + provider);
        }

        new YCPRegionManager();

        // The region map is keyed as the cache returns it. Each value is read as a collection of
        // YFS_Region, and the map may be empty.
        Map mRegionMap = YSCFactory.getCache(oEnv).getRegionMap(oEnv, queryStruct.getShipToPersonInfo(),
                new ArrayList(queryStruct.getSchemaSet()), true);
        queryStruct.setRegionObjMap(mRegionMap);
    }
}
