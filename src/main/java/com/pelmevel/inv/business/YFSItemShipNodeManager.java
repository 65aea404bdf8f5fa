/*
 * Builds a YFSSourcingStruct that says where an item can be sourced from for an organization. Item
 * ship node rows are read from the database, or built from the ship nodes an organization owns,
 * and handed to appendShipNodes. appendShipNodes resets the struct's maps, drops rows that are
 * inactive or out of date, and files each remaining row as internal, external,
 * external-for-priority or whole-organization. addToMap keeps one row per key and lets an item
 * specific row displace an "ALL" row. inventoryIsTracked reuses the same row query to look for an
 * INFINITE inventory type.
 */
package com.pelmevel.inv.business;

import com.pelmevel.inv.business.inventory.YFSItemXrefManager;
import com.pelmevel.shared.dbclasses.YFS_Item_Ship_NodeDBHome;
import com.pelmevel.shared.dbclasses.YFS_Ship_NodeDBHome;
import com.pelmevel.shared.dbi.YFS_Item_Ship_Node;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.YFSSourcingStruct;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.common.YCPConfigurationManager;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class determines which collection of ItemShipNodes should be returned to
 * determine sourcing for an item.
 */
public class YFSItemShipNodeManager implements YFSConsts, YFSErrors
{
    private static YFCLogCategory cat = YFCLogCategory
            .instance(YFSItemShipNodeManager.class);
    /**
     * Wildcard item id: the row query matches it alongside the real item id, synthetic rows from
     * getShipNodesForOrg carry it as item id and item type, and addToMap lets a row for a real
     * item replace one carrying it.
     */
    private static final String ALL_ITEM_ID = "ALL";
    public YFSItemShipNodeManager()
    {
        cat.debug("YFSItemShipNodeManager");
    }

    public static final String getALLItemId()
    {
        return ALL_ITEM_ID;
    }

    /**
     * Callers pass a non-null list whose rows all have start and end dates, since each is
     * dereferenced before any check. Rows are placed into the struct's maps in list order, and
     * that order matters for the external split below.
     */
    private static void appendShipNodes(YFSContext oEnv,
            YFSSourcingStruct oSourcingStruct, List colItemShipNodeTmp)
    {

        cat.beginTimer("appendShipNodes");

        try
        {

            YFS_Organization oOrganization = null;
            // Only the internal map is always created here. The other maps are just emptied if
            // present and are created lazily inside the loop when a row first needs them.
            if (oSourcingStruct.mapShipNodeInternal != null)
            {
                oSourcingStruct.mapShipNodeInternal.clear();
            }
            else
            {
                oSourcingStruct.mapShipNodeInternal = new HashMap();
            }

            if (oSourcingStruct.mapShipNodeExternal != null)
            {
                oSourcingStruct.mapShipNodeExternal.clear();
            }

            if (oSourcingStruct.mapShipNodeExternalForPriority != null)
            {
                oSourcingStruct.mapShipNodeExternalForPriority.clear();
            }

            if (oSourcingStruct.mapOrganization != null)
            {
                oSourcingStruct.mapOrganization.clear();
            }

            YFS_Ship_Node oNode = null;
            YFS_Item_Ship_Node IterItemShipNodeTmp;
            // ====================================================================
            // * Segregate NODES into Internal and External.
            // ====================================================================
            for (Iterator i = colItemShipNodeTmp.iterator(); i.hasNext();)
            {
                IterItemShipNodeTmp = (YFS_Item_Ship_Node) i.next();

                // A row is kept only when start <= today <= end and the active flag is not "N".
                // Because after and before are strict, a row starting or ending exactly on the
                // database date still counts. Example: start tomorrow is skipped, and start today
                // is kept.
                YDate oToday = YDate
                        .newDate(oEnv.getDBDate().getTime());
                if (IterItemShipNodeTmp.getEffective_Start_Date().after(oToday)
                        || IterItemShipNodeTmp.getEffective_End_Date().before(
                                oToday)
                        || "N".equals(IterItemShipNodeTmp.getActive_Flag()))
                {
                    continue;
                }

                // A row with no ship node key stands for a whole organization. It is keyed by its
                // source-from organization, so later rows for that organization can detect it.
                if (YFCUtils.isVoid(IterItemShipNodeTmp.getShipnode_Key()))
                {
                    // No ship node: sourced from an organization as a whole
                    oOrganization = YCPFactory.getInstance().getOrganization(
                            oEnv,
                            IterItemShipNodeTmp.getSource_From_Organization());
                    if (oSourcingStruct.mapOrganization == null)
                    {
                        oSourcingStruct.mapOrganization = new HashMap();
                    }
                    addToMap(oSourcingStruct.mapOrganization,
                            IterItemShipNodeTmp.getSource_From_Organization(),
                            IterItemShipNodeTmp);
                    continue;
                }

                // The organization that decides internal or external is the ship node's owner when
                // the row names no source organization. Otherwise it is the named source
                // organization, and oNode stays null so the node check below is skipped.
                if (YFCUtils.isVoid(IterItemShipNodeTmp
                        .getSource_From_Organization()))
                {

                    oNode = YCPFactory.getInstance().getShipNode(oEnv,
                            IterItemShipNodeTmp.getShipnode_Key());
                    oOrganization = YCPFactory.getInstance().getOrganization(
                            oEnv, oNode.getOwner_Key());
                }
                else
                {
                    oNode = null;
                    oOrganization = YCPFactory.getInstance().getOrganization(
                            oEnv,
                            IterItemShipNodeTmp.getSource_From_Organization());
                }
                // The row is external if the chosen organization keeps inventory externally, or if
                // the node's own organization does. Everything else is internal and keyed by ship
                // node key.
                if (YFCUtils.equals("Y", oOrganization
                        .getInventory_Kept_Externally())
                        || (oNode != null && YFCUtils.equals("Y", oNode
                                .getOrganization()
                                .getInventory_Kept_Externally())))
                {
                    if (oSourcingStruct.mapOrganization == null)
                    {
                        oSourcingStruct.mapOrganization = new HashMap();
                    }

                    // The outcome depends on earlier rows. Take an organization-level row for X,
                    // followed by an external node N1 sourced from X: N1 lands in
                    // mapShipNodeExternalForPriority. If N1 comes first, X is not yet in
                    // mapOrganization, so N1 goes to mapShipNodeExternal.
                    if (!oSourcingStruct.mapOrganization
                            .containsKey(IterItemShipNodeTmp
                                    .getSource_From_Organization()))
                    {
                        if (oSourcingStruct.mapShipNodeExternal == null)
                        {
                            oSourcingStruct.mapShipNodeExternal = new HashMap();
                        }
                        addToMap(oSourcingStruct.mapShipNodeExternal,
                                IterItemShipNodeTmp.getShipnode_Key(),
                                IterItemShipNodeTmp);
                    }
                    else
                    {

                        if (oSourcingStruct.mapShipNodeExternalForPriority == null)
                        {
                            oSourcingStruct.mapShipNodeExternalForPriority = new HashMap();
                        }
                        addToMap(
                                oSourcingStruct.mapShipNodeExternalForPriority,
                                IterItemShipNodeTmp.getShipnode_Key(),
                                IterItemShipNodeTmp);
                    }

                }
                else
                {
                    if (oSourcingStruct.mapShipNodeInternal == null)
                    {
                        oSourcingStruct.mapShipNodeInternal = new HashMap();
                    }
                    addToMap(oSourcingStruct.mapShipNodeInternal,
                            IterItemShipNodeTmp.getShipnode_Key(),
                            IterItemShipNodeTmp);
                }

            }
            // colItemShipNode is replaced, not appended to, so the struct exposes only what
            // getInternalSourcedShipNodeCollection reports after this pass.
            oSourcingStruct.colItemShipNode = new ArrayList();
            oSourcingStruct.colItemShipNode.addAll(oSourcingStruct
                    .getInternalSourcedShipNodeCollection());
        }
        finally
        {
            cat.endTimer("appendShipNodes");
        }

    }

    /**
     * Keeps one row per key. A new key is always stored. An existing key changes only when the
     * stored row has item id "ALL" and the new one does not. Example: stored ALL, new SKU1 gives
     * SKU1; stored SKU1, new ALL keeps SKU1; stored SKU1, new SKU2 keeps SKU1.
     */
    private static void addToMap(Map mapInput, String Key,
            YFS_Item_Ship_Node oNew)
    {
        if (mapInput.containsKey(Key))
        {
            // An item specific entry replaces an existing "ALL" entry
            if (!YFCUtils.equals(oNew.getItem_Id(), getALLItemId()))
            {
                YFS_Item_Ship_Node oOriginal = (YFS_Item_Ship_Node) mapInput
                        .get(Key);
                if (YFCUtils.equals(oOriginal.getItem_Id(), getALLItemId()))
                {
                    mapInput.put(Key, oNew);
                }
            }
        }
        else
        {
            mapInput.put(Key, oNew);
        }

    }

    /**
     * Resolves the ship node's owner and loads the item's rows under that owner's configuration
     * with a blank distribution rule. It returns false as soon as any row has inventory type
     * INFINITE, and true otherwise, including when no rows match. Rows for every matching ship
     * node are checked, not just sShipNode.
     */
    public boolean inventoryIsTracked(YFSContext oEnv, String sItem,
            String sShipNode)
    {
        List lstItemShipNodes = new ArrayList();
        lstItemShipNodes = YFSItemShipNodeManager.getShipNodesForItem(oEnv,
                sItem, YCPFactory.getInstance().getShipNode(oEnv, sShipNode).getOwner_Key(), null);
        for (int i = 0; i < lstItemShipNodes.size(); i++)
        {
            YFS_Item_Ship_Node oItemShipNode = (YFS_Item_Ship_Node) lstItemShipNodes
                    .get(i);
            if (YFCUtils
                    .equals("INFINITE", oItemShipNode
                            .getInventorytype()))
                return false;
        }
        return true;
    }

    private static List getShipNodesForItem(YFSContext oEnv, String ItemId,
            String sOrganization, String sDistributionRuleId)
    {

        cat.beginTimer("getShipNodesForItem");

        if (cat.isVerboseEnabled())
        {
            cat.verbose("Parameters :" + ItemId + " : " + sOrganization
                    + sDistributionRuleId);
        }
        try
        {
            // A null or blank rule becomes a single space, so the equality filter in
            // getItemShipNodeListWC always compares against a concrete value.
            if (YFCUtils.isVoid(sDistributionRuleId))
                sDistributionRuleId = " ";

            // Configuration where clause for the organization, obtained from
            // YCPConfigurationManager against the item ship node table. getItemShipNodeListWC adds
            // it only when it actually contains conditions.
            PLTQueryBuilder sConfigMrgWhereClause = YCPConfigurationManager.getInstance().getWhereClauseForConfigTablesPS(
                    oEnv, sOrganization, null, null, null,
                    YFS_Item_Ship_NodeDBHome.getInstance());
            PLTQueryBuilder sWhereClause = getItemShipNodeListWC(ItemId,
                    sDistributionRuleId, sConfigMrgWhereClause);
            List colItemShipNodeTmp = YFS_Item_Ship_NodeDBHome.getInstance()
                    .listWithWhere(oEnv, sWhereClause, 9999);
            return colItemShipNodeTmp;
        }
        finally
        {
            cat.endTimer("getShipNodesForItem");
        }
    }

    /**
     * Produces (ITEM_ID = item OR ITEM_ID = 'ALL') [AND config clause] AND DISTRIBUTION_RULE_ID =
     * rule, ordered by SHIPNODE_KEY. The parentheses keep the OR from binding with the following
     * ANDs. The ordering fixes the sequence appendShipNodes sees.
     */
    static PLTQueryBuilder getItemShipNodeListWC(final String ItemId,
            final String sDistributionRuleId,
            PLTQueryBuilder sConfigMrgWhereClause)
    {
        PLTQueryBuilder qBldr = new PLTQueryBuilder(
                YFS_Item_Ship_NodeDBHome.getInstance());
        qBldr.appendOpenParenthesis().appendString("ITEM_ID", "=", ItemId);
        qBldr.appendOR().appendString("ITEM_ID", "=", ALL_ITEM_ID);
        qBldr.appendCloseParenthesis();
        if (sConfigMrgWhereClause.hasQueryAdded())
        {
            qBldr.appendAND();
            qBldr.appendQueryBuilder(sConfigMrgWhereClause);
        }
        qBldr.appendAND().appendString("DISTRIBUTION_RULE_ID", "=",
                sDistributionRuleId);
        qBldr.appendOrderBy("SHIPNODE_KEY");

        return qBldr;
    }

    /**
     * Makes one synthetic row per ship node owned by sOrganization. Each row uses the ALL
     * wildcard, priority 0 and the low-to-high date range, and is active, so appendShipNodes never
     * filters it out. With no source organization set, appendShipNodes classifies it by the node
     * owner's external inventory flag.
     */
    private static List getShipNodesForOrg(YFSContext oEnv,
            String sOrganization)
    {

        cat.beginTimer("getShipNodesForOrg");

        if (cat.isVerboseEnabled())
        {
            cat.verbose("Parameters : " + sOrganization);
        }
        try
        {

            PLTQueryBuilder sWhereClause = getShipNodeListWC(sOrganization);
            List colShipNode = YFS_Ship_NodeDBHome.getInstance().listWithWhere(
                    oEnv, sWhereClause, 9999);
            List colItemShipNode = new ArrayList();
            for (int i = 0; i < colShipNode.size(); i++)
            {
                YFS_Ship_Node oShipNode = (YFS_Ship_Node) colShipNode.get(i);

                YFS_Item_Ship_Node oItemShipNode = YFS_Item_Ship_Node
                        .newInstance(oEnv);

                oItemShipNode.setItem_Id(getALLItemId());
                oItemShipNode.setItem_Type(getALLItemId());
                oItemShipNode.setShipnode_Key(oShipNode.getShipnode_Key());
                oItemShipNode.setPriority(0.0);
                oItemShipNode.setOwner_Key(sOrganization);
                oItemShipNode.setEffective_Start_Date(YDate.getLowDate());
                oItemShipNode.setEffective_End_Date(YDate.getHighDate());
                oItemShipNode.setActive_Flag("Y");
                colItemShipNode.add(oItemShipNode);

            }
            return colItemShipNode;
        }
        finally
        {
            cat.endTimer("getShipNodesForOrg");
        }

    }

    /**
     * Where clause selecting ship nodes by owner, ordered by SHIPNODE_KEY so the synthetic rows
     * follow node key order.
     */
    static PLTQueryBuilder getShipNodeListWC(final String sOrganization)
    {
        PLTQueryBuilder qBldr = new PLTQueryBuilder(
                YFS_Ship_NodeDBHome.getInstance());

        qBldr.appendString("OWNER_KEY", "=", sOrganization);
        qBldr.appendOrderBy("SHIPNODE_KEY");
        return qBldr;
    }

    /**
     * Picks one of three row sources. If the organization keeps sourcing ("Y") or a distribution
     * rule is given, it queries the item ship node table. Otherwise an organization that keeps
     * inventory externally gets a single whole-organization entry, and any other organization gets
     * synthetic rows from its ship nodes.
     */
    public static YFSSourcingStruct getSourcingStructForOrganization(
            YFSContext oEnv, final String sOrganization,
            String sDistributionRuleId, final String sItemId, final String sUOM,
            final String sProductClass, final String sItemOrganization)
    {
        cat.beginTimer("getSourcingStructForOrganization");

        YFS_Organization oOrganization = YCPFactory.getInstance()
                .getOrganization(oEnv, sOrganization);
        YFSSourcingStruct oSourcingStruct = new YFSSourcingStruct();
        oSourcingStruct.sOrganizationCode = sOrganization;
        // The item cross reference supplies the item id and organization code used for every
        // lookup below, so the raw sItemId and sItemOrganization only feed this resolution.
        oSourcingStruct.oItemXref = YFSItemXrefManager.getItemXref(oEnv,
                sItemOrganization, sItemId, sUOM, sProductClass, sOrganization,
                oOrganization);

        if (cat.isDebugEnabled())
        {
            cat.debug("sOrganization: " + sOrganization);
            cat.debug("sDistributionRuleId: " + sDistributionRuleId);
            cat.debug("sItemId: " + sItemId);
            cat.debug("sUOM: " + sUOM);
            cat.debug("sProductClass: " + sProductClass);
            cat.debug("sItemOrganization: " + sItemOrganization);
            cat.debug("SourcingStruct.oItemXref.sItemId: "
                    + oSourcingStruct.oItemXref.sItemId);
            cat.debug("oSourcingStruct.oItemXref.sOrganizationCode: "
                    + oSourcingStruct.oItemXref.sOrganizationCode);
        }

        // Organization keeps no sourcing and no distribution rule is given
        if (!YFCUtils.equals(oOrganization.getIs_Sourcing_Kept(), "Y")
                && YFCCommon.isVoid(sDistributionRuleId))
        {
            // This branch never calls appendShipNodes. The struct's maps are not reset and
            // colItemShipNode is not rebuilt, so the struct carries only this one mapOrganization
            // entry, with only its source organization set.
            if (YFCUtils.equals(oOrganization.getInventory_Kept_Externally(),
                    "Y"))
            {
                YFS_Item_Ship_Node o = YFS_Item_Ship_Node.newInstance(oEnv);
                o.setSource_From_Organization(oOrganization
                        .getOrganization_Code());
                if (oSourcingStruct.mapOrganization == null)
                {
                    oSourcingStruct.mapOrganization = new HashMap();
                }
                addToMap(oSourcingStruct.mapOrganization, o
                        .getSource_From_Organization(), o);
            }
            else
            {
                // The ship nodes come from the cross-referenced organization code, which can
                // differ from sOrganization. The synthetic rows also take that code as their owner
                // key.
                List colItemShipNodeTmp = getShipNodesForOrg(oEnv,
                        oSourcingStruct.oItemXref.sOrganizationCode);
                appendShipNodes(oEnv, oSourcingStruct, colItemShipNodeTmp);
            }
        }
        else
        {

            // Get the item ship nodes for the item and its organization
            List colItemShipNodeTmp = getShipNodesForItem(oEnv,
                    oSourcingStruct.oItemXref.sItemId,
                    oSourcingStruct.oItemXref.sOrganizationCode,
                    sDistributionRuleId);
            // Call appendShipNodes method
            appendShipNodes(oEnv, oSourcingStruct, colItemShipNodeTmp);
        }
        cat.endTimer("getSourcingStructForOrganization");
        return oSourcingStruct;
    }

    /**
     * Unlike getSourcingStructForOrganization, this ignores the organization's sourcing and
     * external inventory flags and always queries the item ship node table. A blank rule is turned
     * into a single space by getShipNodesForItem.
     */
    public static YFSSourcingStruct getSourcingStructForDistributionRule(
            YFSContext oEnv, final String sOrganization,
            String sDistributionRuleId, final String sItemId, final String sUOM,
            final String sProductClass, final String sItemOrganization)
    {

        cat.beginTimer("getSourcingStructForDistributionRule");

        YFS_Organization oOrganization = YCPFactory.getInstance()
                .getOrganization(oEnv, sOrganization);
        YFSSourcingStruct oSourcingStruct = new YFSSourcingStruct();
        oSourcingStruct.sOrganizationCode = sOrganization;
        // The same cross reference resolution as the organization path, so both entry points look
        // up rows by the resolved item id and organization code.
        oSourcingStruct.oItemXref = YFSItemXrefManager.getItemXref(oEnv,
                sItemOrganization, sItemId, sUOM, sProductClass, sOrganization,
                oOrganization);

        if (cat.isDebugEnabled())
        {
            cat.debug("sOrganization: " + sOrganization);
            cat.debug("sDistributionRuleId: " + sDistributionRuleId);
            cat.debug("sItemId: " + sItemId);
            cat.debug("sUOM: " + sUOM);
            cat.debug("sProductClass: " + sProductClass);
            cat.debug("sItemOrganization: " + sItemOrganization);
            cat.debug("SourcingStruct.oItemXref.sItemId: "
                    + oSourcingStruct.oItemXref.sItemId);
            cat.debug("oSourcingStruct.oItemXref.sOrganizationCode: "
                    + oSourcingStruct.oItemXref.sOrganizationCode);
        }

        // Get the item ship nodes for the item and its organization
        List colItemShipNodeTmp = getShipNodesForItem(oEnv,
                oSourcingStruct.oItemXref.sItemId,
                oSourcingStruct.oItemXref.sOrganizationCode,
                sDistributionRuleId);
        // Call appendShipNodes method
        appendShipNodes(oEnv, oSourcingStruct, colItemShipNodeTmp);
        // The timer ends only on normal return. An exception from the lookups above propagates
        // without reaching this line.
        cat.endTimer("getSourcingStructForDistributionRule");
        return oSourcingStruct;
    }

}
