/*
 * Answers a lot (Tag) list request: getLotList checks that the input root is a Tag element and
 * loads the API output template, then processGetLotList reads the record cap and requires an
 * InventoryItem child. Matching inventory tags are fetched with a hand-built SQL where clause that
 * limits tags to inventory items matching the item element, and optionally to those with positive
 * supply minus demand. If nothing is found for the given organization, the item is resolved for
 * each inventory organization and the same query is repeated per organization, appending to one
 * list. The tags are then rendered through the template into a TagList element carrying total and
 * returned counts.
 */
package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_TagDBHome;
import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNode;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSStatusDefns;
import com.pelmevel.yfs.util.YFSTransactionEvents;

import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Holds no instance state; every call works on its own documents and lists, and the only field is
 * the static logger used for timing and verbose tracing.
 */
public class YFSGetLotList
    implements YFSAPILiterals,
               YFSConsts,
               YFSErrors,
               YFSTransactionEvents,
               YFSRulesDefn,
               YFSStatusDefns, 
               YFSDatabaseTypes 
{
    private static YFCLogCategory cat = YFCLogCategory.instance(YFSGetLotList.class);
    
    /**
     * Returns a document whose root is TagList. Any YFCException raised below, including the
     * validation errors thrown here, is tagged with the API name under YFS10000 and rethrown, and
     * the timer is closed in finally whether or not the call fails.
     */
    public YFCDocument getLotList(YFSContext oEnv, YFCDocument inDoc)
    {
        cat.beginTimer("getLotList");
        if (cat.isVerboseEnabled())
            cat.verbose(YFCLogUtil.toString(inDoc));

        YFCElement rootNode = null;
        YFCDocument outDoc = null;
        try 
        {
            //validates root node. Note that input XML is assumed to have
            //one and only root node, which is <Tag>.
            rootNode = inDoc.getDocumentElement();

            // Anything but a Tag element is rejected, with the expected and received names
            // recorded on YFS10013.
            if (rootNode.getNodeType() != Node.ELEMENT_NODE
                || !YFCUtils.equals(rootNode.getNodeName(), "Tag"))
            {
                YFCException ex = new YFCException("YFS10013");
                ex.setAttribute("Expected Root YFCNode", "Tag"); 
                ex.setAttribute("Actually received YFCNode", rootNode.getNodeName()); 
                throw ex;
            }

            YFCElement templateRootNode = null;
            String sAPIName = "getLotList";
            Map bufParams =new HashMap();
            YFCDocument sInTemplateXML = YCPTemplateManager.getInstance().getAPITemplate(oEnv, sAPIName, rootNode.getOwnerDocument(), bufParams);
            
            // Without a template there is no shape for the output, so YFS10379 is thrown naming
            // the API.
            if (sInTemplateXML == null)
            {
                throw new YFCException("YFS10379", sAPIName);
            } else {
                templateRootNode = sInTemplateXML.getDocumentElement();
            }//end else
            
            outDoc = processGetLotList(oEnv,rootNode,templateRootNode);
            if (cat.isVerboseEnabled())
                cat.verbose(outDoc.getString());
        } catch(YFCException ex) {
            ex.setAttribute("YFS10000","getLotList") ;
            throw ex;
        } finally {
            cat.endTimer("getLotList");
        }
        return outDoc;
    }

    private YFCDocument processGetLotList(YFSContext oEnv,
                                            YFCElement rootNode,
                                            YFCElement templateRootNode)
    {
        YFCDocument outDoc = YFCDocument.createDocument();
        outDoc.setLocale(oEnv.getYFCLocale());

        //get the MaxRecords attribute
        int iMaxRecords = rootNode.getIntAttribute("MaximumRecords");
        //if not provided, set the value to a large number.
        if (iMaxRecords == 0)
        {
            // Zero means no cap; MAX_VALUE is passed both to the database read and to the output
            // loop, so neither truncates.
            iMaxRecords = Integer.MAX_VALUE;
        }

        YFCElement itemNode = rootNode.getChildElement("InventoryItem");
        // InventoryItem is mandatory because the where clause is built from its organization and
        // item attributes; without it YFS10434 is thrown before any query runs.
        if (itemNode == null) {
            YFCException ex = new YFCException("YFS10434");
            throw ex;
        }
        List<YFS_Inventory_Tag> lotList = getInventoryLotList(oEnv, rootNode, iMaxRecords);

        createLotItemOutXML(oEnv, outDoc, lotList, templateRootNode, iMaxRecords);

        return outDoc;
    }
    
    /**
     * Tries the organization given on the input first, and only when that returns no tags falls
     * back to the per-inventory-organization search; a non-empty first result is returned as is.
     */
    private List<YFS_Inventory_Tag> getInventoryLotList(YFSContext oEnv, YFCElement rootNode, int iMaxRecords) {
        List<YFS_Inventory_Tag> aLotList = getInventoryLotListForAnOrganization(oEnv, rootNode, iMaxRecords);
        
        if (aLotList.size() == 0) {
            YFCElement itemNode = rootNode.getChildElement("InventoryItem");

            // InventoryOrganizationCode is read from the input item element, where
            // getInventoryItemWhereClause wrote it during the first query, so this call must come
            // after that query.
            Map<String, YFS_Item> oInvOrgItemMap  = YCMFactory.getInstance().getItemFactory().getItemsForInventoryOrganizations(oEnv, 
                    itemNode.getAttribute("InventoryOrganizationCode"),  
                    itemNode.getAttribute("ItemID"), 
                    itemNode.getAttribute("UnitOfMeasure") );
            
            processVMIForLot(oEnv, rootNode, oInvOrgItemMap, aLotList);
        }

        return aLotList;
    }    

    /**
     * Builds the where clause in pieces, each ending in AND or a bare WHERE so the item subquery
     * can be appended last. Example: AvailableTag Y with no tag conditions gives WHERE (
     * TOTAL_ONHAND_SUPPLY - TOTAL_DEMAND ) > 0 AND YFS_INVENTORY_TAG.INVENTORY_ITEM_KEY IN (SELECT
     * ... WHERE <item clause>). Any other AvailableTag value, including none, skips the
     * availability test.
     */
    private List<YFS_Inventory_Tag> getInventoryLotListForAnOrganization(YFSContext oEnv, YFCElement rootNode, int iMaxRecords) {
        String sWhereClause = ""; 
        String sLotClause = "";
        
        
        String sAvailableLot = rootNode.getAttribute("AvailableTag");
        // Tag-level conditions come from the Tag element's own attributes, and this clause may be
        // empty.
        sLotClause = (YFS_Inventory_TagDBHome.getInstance().getWhereClausePS(rootNode)).getReadableWhereClause();

        if ("Y".equalsIgnoreCase(sAvailableLot)) {

            sWhereClause += " WHERE ( TOTAL_ONHAND_SUPPLY - TOTAL_DEMAND ) > 0 AND";
            if (!YFCUtils.isVoid(sLotClause)) {
                sWhereClause += " " + sLotClause + " AND";
            } 
            // if both the clause is void, an additional where clause is not required
            
        } else {
            if (!YFCUtils.isVoid(sLotClause)) {
                sWhereClause += " WHERE " + sLotClause + " AND";
            } else {
                sWhereClause += " WHERE ";
            }            
        }
        

        YFCElement itemNode = rootNode.getChildElement("InventoryItem");
        // Restricts tags to inventory items matched by the InventoryItem element through a
        // subquery, whose parenthesis is closed after the item clause is added.
        sWhereClause += " YFS_INVENTORY_TAG.INVENTORY_ITEM_KEY IN (" + "SELECT INVENTORY_ITEM_KEY FROM YFS_INVENTORY_ITEM " + "YFS_INVENTORY_ITEM ";
        String sItemClause = getInventoryItemWhereClause(oEnv, itemNode);
        sWhereClause += sItemClause + ")";
        
        List<YFS_Inventory_Tag> aLotList = new ArrayList<YFS_Inventory_Tag>();
        PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Inventory_TagDBHome.getInstance(), false);
        qBldr.append(sWhereClause);
        
        // Reads at most iMaxRecords rows into the fresh list.
        YFS_Inventory_TagDBHome.getInstance().listWithWhere(oEnv, qBldr, aLotList, iMaxRecords);
        
        return aLotList;
    }    

    
    /**
     * Runs the organization query once per map entry and appends each result to aLotList, which
     * the caller passes in empty. Because each organization is capped separately, the combined
     * list can exceed the request's MaximumRecords; createLotItemOutXML enforces that cap on
     * output.
     */
    private void processVMIForLot(YFSContext oEnv, YFCElement rootNode, Map<String, YFS_Item> oInvOrgItemMap, List aLotList)
    {
        Iterator<Entry<String, YFS_Item>> i = oInvOrgItemMap.entrySet().iterator();
        while (i.hasNext() ) {
            Map.Entry<String, YFS_Item> me = i.next();
            String sInvOrg = me.getKey();
            YFS_Item consumableItem = me.getValue();
            // Clone the rootNode and change the Item details in the clone.
            YFCElement copyRootNode = (YFCElement)rootNode.cloneNode(true);
            YFCElement copyItemNode = copyRootNode.getChildElement("InventoryItem");
            // Each clone starts from the untouched input, so values set for one organization,
            // including the InventoryOrganizationCode written during its query, never carry into
            // the next.
            copyItemNode.setAttribute("OrganizationCode", sInvOrg);
            copyItemNode.setAttribute("ItemID", consumableItem.getItem_Id());
            copyItemNode.setAttribute("UnitOfMeasure", consumableItem.getUom());

            // each inventory organization is read with a fixed cap of 1000 tags
            aLotList.addAll(getInventoryLotListForAnOrganization(oEnv, copyRootNode, 1000));
        }
    }
    
    /**
     * Requires OrganizationCode (YFS10435) and an existing organization row (YFS10395). As a side
     * effect it stores the organization's inventory organization code on itemNode before the item
     * clause is generated from that node, which getInventoryLotList later relies on.
     */
    private String getInventoryItemWhereClause(YFSContext oEnv, YFCElement itemNode) {
        String orgCode = itemNode.getAttribute("OrganizationCode");
        if(YFCUtils.isVoid(orgCode)) {
            YFCException ex = new YFCException("YFS10435");
            throw ex;
        }

        YFS_Organization oOrg = YFS_OrganizationDBHome.getInstance().selectWithPK(oEnv, orgCode);
        if (oOrg != null) {
            itemNode.setAttribute("InventoryOrganizationCode",
                                  oOrg.getInventory_Organization_Code());
        } else {
            YFCException ex = new YFCException("YFS10395");
            ex.setAttribute("OrganizationCode", orgCode);
            throw ex;
        }        
        
        String sItemClause = " WHERE " + (YFS_Inventory_ItemDBHome.getInstance().getWhereClausePS(itemNode)).getReadableWhereClause();

        return sItemClause;
    }
    
    /**
     * Collects the distinct inventory item keys of the given tags and loads those items in one
     * query; a null or empty list returns an empty list without touching the database.
     */
    private List getInventoryItemList(YFSContext oEnv, List lotList)
    {
        List itemList = new ArrayList();
        Set inventoryItemList  = new HashSet();
        
        if (lotList != null && lotList.size() > 0) {
            for (int i=0;i<lotList.size();i++) {
                YFS_Inventory_Tag oLot = (YFS_Inventory_Tag)lotList.get(i);
                String sInventoryItemKey = oLot.getInventory_Item_Key();
                
                if (!inventoryItemList.contains(sInventoryItemKey)) {
                    inventoryItemList.add(sInventoryItemKey);
                }
            }
        }

        if (inventoryItemList.size() > 0)
        {
            PLTQueryBuilder bldr = getInventoryItemListWC(inventoryItemList);
            itemList = YFS_Inventory_ItemDBHome.getInstance().listWithWhere(oEnv, bldr, Integer.MAX_VALUE);
        }
        return itemList;
    }

    /**
     * Selects the items whose key is in the set, ordered by item ID, unit of measure and product
     * class.
     */
    PLTQueryBuilder getInventoryItemListWC(Set inventoryItemList)
    {
        PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Inventory_ItemDBHome.getInstance());
        qBldr.appendStringForIN("INVENTORY_ITEM_KEY", (String[])inventoryItemList.toArray(new String[inventoryItemList.size()]));
        qBldr.appendOrderBy(" ITEM_ID, UOM, PRODUCT_CLASS "); 
        return qBldr;
    }
    /**
     * This method will create the bubbled up data for lot with item details,
     */
    private void createLotItemOutXML(YFSContext oEnv,
                                      YFCDocument outDoc,
                                      List<YFS_Inventory_Tag> lotList,
                                      YFCElement templateRootNode,
                                      int iMaxRecords)
    {
        // totalCount counts every tag read while countInserted stops at iMaxRecords. Example: a
        // cap of 50 and two inventory organizations returning 30 tags each give totalCount 60 and
        // countInserted 50, with only the first 50 tags in list order rendered.
        YFCElement lotListElement = outDoc.createElement("TagList");
        int countInserted = 0;
        int totalCount= 0;
        YFCElement templateLotNode = null;
        YFCElement itemNode =null;
        
        if (templateRootNode != null)
        {
            templateLotNode = templateRootNode.getChildElement("Tag");
            // there is no point looking for the InventoryItem as it will have been included
            // in the Tag  
        }
       
        Iterator<YFS_Inventory_Tag> iter = lotList.iterator();
        while(iter.hasNext())
        {
            totalCount ++;
            YFS_Inventory_Tag oLot = iter.next();
            
            // countInserted advances even when the template has no Tag node, so TotalTagList
            // reports how many tags fell within the cap rather than how many elements were
            // written.
            if ( countInserted < iMaxRecords)
            {
                if(templateLotNode != null)
                {
                    // The template Tag node decides which tag attributes and children appear in
                    // each output element.
                    YFCElement lotNode = oLot.getXML(outDoc, templateLotNode, "Tag");
                    
                    if (itemNode != null)
                    {
                        YFCNode copyItemNode = itemNode.cloneNode(true);
                        lotNode.appendChild( (YFCElement)copyItemNode );
                    }
                    
                    lotListElement.appendChild(lotNode);
                }
                countInserted++;
            }
        }
        
        modifyLotListElement(lotListElement, templateRootNode,totalCount, countInserted);
        outDoc.appendChild(lotListElement);
    }

    /**
     * This method will set the attributes ( TotalTagList and TotalNumberOfRecords), if requested,
     * at the lotListElement.
     */
    private void modifyLotListElement(YFCElement lotListElement, YFCElement templateRootNode, int totalCount, int countInserted)
    {
        // A null template sets both counts; otherwise each count is set only if the template root
        // declares that attribute.
        if(templateRootNode == null || templateRootNode.hasAttribute("TotalNumberOfRecords")) {
            lotListElement.setAttribute("TotalNumberOfRecords", totalCount);
        }

        if(templateRootNode == null || templateRootNode.hasAttribute("TotalTagList")) {
            lotListElement.setAttribute("TotalTagList", countInserted);
        }
    }
}
