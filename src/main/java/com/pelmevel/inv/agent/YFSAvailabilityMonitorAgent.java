/*
 * Pages through inventory item records in key order, turns each record into a job message, and
 * later processes each message by checking the item's availability against its monitoring rule.
 * getJobs reads the InventoryItemKey of the message passed as lastMessageCreated. It then asks
 * getItemsForMonitoring for the next batch of keys greater than that key, optionally limited to
 * one organization, and prepareMessages wraps each record in an InventoryItem document. Every
 * document carries a TransactionFilters child copied from the criteria attributes. executeJob
 * reads ConsiderUnassignedDemand and MonitorOption from that child, loads the inventory item and
 * its item, and passes them with the rule to YFSAvailabilityMonitor.monitorATP.
 */
package com.pelmevel.inv.agent;

import com.pelmevel.inv.business.inventory.YFSAvailabilityMonitor;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Monitor_Rules;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.agent.server.YCPAbstractAgent;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.statistics.YFCStatisticsContextFactory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.japi.YFSEnvironment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

/**
 *
 * YFSAvailabilityMonitorAgent agent used to monitor the ATP of inventory items.
 * For each inventory item it looks up the item's monitoring rule and,
 * if the rule is enabled, monitors the ATP against it.
 *
 */
public class YFSAvailabilityMonitorAgent extends YCPAbstractAgent {

    /**
     * Processes one message built by prepareMessages; the inventory item is selected using the
     * attributes of the message root, so the root must still carry the inventory item key.
     */
    public void executeJob(YFSEnvironment env, Document executionMessage) {
        YFSContext oEnv = (YFSContext) env;
        YFCStatisticsContextFactory.getContext();
        YFCDocument docInMessage = YFCDocument.getDocumentFor(executionMessage);
        YFCElement elemInMessageRoot = docInMessage.getDocumentElement();

        //We get the transaction filters from the input
        YFCElement elemTransactionFilters = elemInMessageRoot.getChildElement("TransactionFilters");
        // The TransactionFilters element is required because the next line reads an attribute from
        // it without a null check.
        cat.assertLog(elemTransactionFilters != null, "Child element \"TransactionFilters\" Missing");
        boolean bConsUnassDemand = elemTransactionFilters.getBooleanAttribute("ConsiderUnassignedDemand");
        cat.debug("ConsiderUnassignedDemand = " + bConsUnassDemand);

        int iMonitorOption;
        try {
            // A MonitorOption that fails to parse as an integer is treated as 0.
            iMonitorOption = elemTransactionFilters.getIntAttribute("MonitorOption");
        } catch (NumberFormatException ex) {
            iMonitorOption = 0;
        }
        // Any value other than 1 becomes 0, so 2 or -1 both give 0; the result is passed on as the
        // string "1" or "0".
        iMonitorOption = iMonitorOption == 1 ? 1 : 0;

        //We create a inventory item object for the item in message
        YFS_Inventory_Item oInvItem = YFS_Inventory_ItemDBHome.getInstance().selectWithKey(oEnv, elemInMessageRoot);

        //we get the yfs item
        YFS_Item oItem = YCMFactory.getInstance().getItemFactory().getItemDetails(oEnv, oInvItem.getOrganization_Code(),
                        oInvItem.getItem_Id(), oInvItem.getProduct_Class(), oInvItem.getUom());
        //Only items that exist and have a monitoring rule set are monitored
        if (needsMonitoring(oItem)) {

            //We get the monitoring rule
            YFS_Inventory_Monitor_Rules oInvMonitorRule = YFSAvailabilityMonitor.getMonitoringRule(oEnv, oItem);
            // The item names a monitoring rule, since needsMonitoring passed, but no rule record
            // was found. The error carries the organization and item ID from the item, and the
            // product class and UOM from the inventory item.
            if (oInvMonitorRule == null) {
                YFCException e = new YFCException("YFS10405");

                e.setAttribute("OrganizationCode", oItem.getOrganization_Code());
                e.setAttribute("ItemID", oItem.getItem_Id());
                e.setAttribute("ProductClass", oInvItem.getProduct_Class());
                e.setAttribute("UOM", oInvItem.getUom());
                throw e;

            }
            // Only a Disable_Flag of exactly "N" triggers monitoring; any other value, including
            // null, skips the item without an error.
            if (YFCCommon.equals(oInvMonitorRule.getDisable_Flag(), "N")) {
                YFSAvailabilityMonitor.monitorATP(oEnv, oInvItem, oInvMonitorRule, oItem, Integer.toString(iMonitorOption), bConsUnassDemand);
            }
        }

    }

    /**
     * Returns false when the item was not found or has no monitoring rule name, so executeJob
     * silently skips such inventory items.
     */
    private boolean needsMonitoring(YFS_Item oItem) {
        if (oItem == null) {
            return false;
        }
        if (YFCUtils.isVoid(oItem.getInventory_Monitor_Rule())) {
            return false;
        }
        return true;
    }

    public List getJobs(YFSEnvironment env, Document criteria, Document lastMessageCreated) {
        cat.beginTimer("getJobs");
        try {
            /**
             * First we get the details from the input XML
             */
            YFCElement rootCriteria = YFCDocument.getDocumentFor(criteria).getDocumentElement();
            YFCElement rootLastMessageElement = null;
            String sLastInventoryItemKey = null;
            Map mapTransactionFilters = null;

            // With no previous message the key stays null, and getItemsForMonitoring turns it into
            // a single space before querying.
            if (lastMessageCreated != null) {
                rootLastMessageElement = YFCDocument.getDocumentFor(lastMessageCreated).getDocumentElement();
                sLastInventoryItemKey = rootLastMessageElement.getAttribute("InventoryItemKey");
            }

            cat.debug("sLastInventoryItemKey=" + sLastInventoryItemKey);
            String sInventoryOrganizationCode = rootCriteria.getAttribute("InventoryOrganizationCode");
            cat.debug("InventoryOrganizationCode=" + sInventoryOrganizationCode);
            int iNumTasksToBuffer = rootCriteria.getIntAttribute("NumRecordsToBuffer");
            // A buffer size of 0 falls back to 5000 records per batch.
            iNumTasksToBuffer = iNumTasksToBuffer == 0 ? 5000 : iNumTasksToBuffer;
            // All criteria attributes, including InventoryOrganizationCode and NumRecordsToBuffer,
            // are copied into every message's TransactionFilters, so executeJob can read
            // ConsiderUnassignedDemand and MonitorOption from there.
            mapTransactionFilters = rootCriteria.getAttributes();
            cat.debug("Number of Tasks to buffer =" + iNumTasksToBuffer);
            /**
             * We get the next batch of inventory items from the inventory item table,
             * after the last one already processed
             */
            List l = getItemsForMonitoring((YFSContext) env, sInventoryOrganizationCode, sLastInventoryItemKey,
                            iNumTasksToBuffer);
            // Returns null rather than an empty list when the query found no records.
            List messages = prepareMessages(l, mapTransactionFilters);
            return messages;
        } finally {
            cat.endTimer("getJobs");
        }

    }
    private static YFCLogCategory cat = YFCLogCategory.instance(YFSAvailabilityMonitorAgent.class.getName());


    private static List getItemsForMonitoring(YFSContext oEnv, String sInventoryOrgCode, String sLastItemKey, int iTotalRecs) {
        List colItem = new ArrayList();
        cat.beginTimer("getItemsForMonitoring");
        try {
            // A null key becomes a single space and any other key is trimmed before it is used in
            // the greater-than condition.
            sLastItemKey = null == sLastItemKey ? " " : sLastItemKey.trim();
            PLTQueryBuilder bldr = getInventoryItemWC(sInventoryOrgCode, sLastItemKey);
            // iTotalRecs caps how many rows this batch returns.
            colItem = YFS_Inventory_ItemDBHome.getInstance().listWithWhere(oEnv, bldr, iTotalRecs);
            return colItem;
        } finally {
            cat.endTimer("getItemsForMonitoring");
        }
    }

    /**
     * The condition is INVENTORY_ITEM_KEY greater than sLastItemKey, with an equality on
     * ORGANIZATION_CODE added only when an organization is given. Rows are ordered by the same key
     * column, so the last key of one batch is the starting point of the next.
     */
    static PLTQueryBuilder getInventoryItemWC(String sInventoryOrgCode, String sLastItemKey) {
        PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_ItemDBHome.getInstance());
        qBldr.appendString("YFS_INVENTORY_ITEM.INVENTORY_ITEM_KEY", ">", sLastItemKey);
        if (!YFCUtils.isVoid(sInventoryOrgCode)) {
            qBldr.appendAND().appendString("YFS_INVENTORY_ITEM.ORGANIZATION_CODE", "=",
                            sInventoryOrgCode);
        }

        qBldr.appendOrderBy("YFS_INVENTORY_ITEM.INVENTORY_ITEM_KEY");
        return qBldr;
    }

    /**
     * @param l A list of yfs_inventory_items
     * Converts the list to one message document per inventory item,
     * each carrying the transaction filters
     */
    private List prepareMessages(List l, Map mapTransactionFilters) {
        cat.beginTimer("prepareMessages");
        try {
            List d = null;

            // An empty batch yields null, which getJobs returns unchanged.
            if (0 == l.size()) {
                return d;
            }
            d = new ArrayList(l.size());
            YFCDocument docTemplate = YFCDocument.createDocument("InventoryItem");

            YFCElement elemTemplate = docTemplate.getDocumentElement();
            // The template root has an InventoryItemKey attribute and is shared by every record in
            // the loop.
            elemTemplate.setAttribute("InventoryItemKey", "");
            for (Iterator i = l.iterator(); i.hasNext();) {
                YFS_Inventory_Item oInvItem = (YFS_Inventory_Item) i.next();
                // Each record gets its own document, so every job message stands alone.
                YFCDocument docMessage = YFCDocument.createDocument();

                YFCElement elemMessageRoot = oInvItem.getXML(docMessage, elemTemplate);

                docMessage.appendChild(elemMessageRoot);
                //We add some transaction filters
                YFCElement elemTransactionFilters = elemMessageRoot.createChild("TransactionFilters");
                // The same filter map is applied to every message in the batch.
                elemTransactionFilters.setAttributes(mapTransactionFilters);

                d.add(docMessage.getDocument());

            }
            return d;
        } finally {
            cat.endTimer("prepareMessages");
        }
    }
}
