/*
 * Folds rows collected in the additional supply and demand tables into the main inventory supply,
 * demand and demand-detail records, one inventory item per job. getJobs finds item keys that have
 * additional rows and emits two messages per item. executeJob handles each message in one of two
 * ways. The plain message consolidates: it locks the item, sums supply addnl rows into supply
 * updates and sums demand addnl rows into demand updates, then zeroes and deletes the consumed
 * demand addnl rows. The message flagged ProcessDemandDtls instead moves the demand-detail rows of
 * zeroed demand addnl rows onto the matching existing demand. Both paths only touch rows whose
 * MODIFYTS is at or before a cutoff derived from ConsolidateLeadTimeInMin.
 */
package com.pelmevel.inv.agent;

import com.pelmevel.inv.business.inventory.YFSAdditionalSupplyDemandManager;
import com.pelmevel.shared.dbclasses.YFS_Inventory_DemandDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Demand_AddnlDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Demand_DtlsDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_AddnlDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand_Addnl;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand_Dtls;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.ycp.agent.server.YCPAbstractAgent;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBException;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.statistics.YFCStatisticsContext;
import com.pelmevel.yfc.statistics.YFCStatisticsContextFactory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSEntityDBHome;
import com.pelmevel.yfs.dblaypgm.YFSDBHome;
import com.pelmevel.yfs.japi.YFSEnvironment;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Background agent for consolidating additional supply/demand for inventory
 * 
 */
public class YFSConsolidateAdditionalInventoryAgent extends
		YCPAbstractAgent {

    /** Log category for debugging */
    private static YFCLogCategory cat = YFCLogCategory.instance(YFSConsolidateAdditionalInventoryAgent.class);
	
	/**
	 * This method is implemented with the logic to check if the agent has jobs
	 * to be executed.
	 * 
	 * The agent looks up the list of all possible items in the system that are
	 * affected by additional inventory, and returns two messages for
	 * each item found: one to consolidate the additional supply and demand,
	 * and one flagged with ProcessDemandDtls to process the demand details.
	 * 
	 * @param env
	 * @param criteria
	 *            XML doc containing following xml tags
	 * 
	 * <pre>
	 * &lt;!--    
	 *     The following attributes of the root element of 
	 *     criteria Document are used:
	 * 
	 *     NumRecordsToBuffer
	 *           denotes the maximum number of items to look up at a time.
	 *
	 *     ConsolidateLeadTimeInMin
	 *           only records last modified at least this many minutes ago
	 *           are consolidated.
	 * -->
	 * 
	 * &lt;AgentCriteria 
	 *     NumRecordsToBuffer=""
	 *     ConsolidateLeadTimeInMin ""
	 * &gt;
	 * 
	 * &lt;/AgentCriteria&gt;
	 * 
	 * </pre>
	 * 
	 * @param lastMessageCreated
	 *            format is same as that of the criteria document
	 * @return List of Documents where each Document contains an inventory
	 *         item key with rows in YFS_Inventory_Demand_Addnl or
	 *         YFS_Inventory_Supply_Addnl which need to be consolidated
	 */
	public List getJobs(YFSEnvironment env, Document criteria,
			Document lastMessageCreated) {
		    cat.beginTimer("getJobs");
			if (YFCLogManager.verboseEnabled) {
	        	cat.verbose("Parameters:" + YFCLogUtil.toString(env) + ":" + YFCLogUtil.toString(criteria) + ":" + YFCLogUtil.toString(lastMessageCreated));	
	        }

        // Stays null when no item key is found, so the caller receives null rather than an empty
        // list.
        List oDocList = null;
        YFCElement oCritElem = YFCDocument.getDocumentFor(criteria)
                .getDocumentElement();
        // Defaults to 5000. It caps how many item keys one getJobs call reads, and it is copied
        // into every message, where it also limits the demand addnl rows read by the detail
        // branch.
        int iNumTasksToBuffer = oCritElem.getIntAttribute(
                "NumRecordsToBuffer", 5000);
        // Defaults to 5 minutes. It is copied into each message so that executeJob can compute its
        // own cutoff from the database clock.
        int iLeadTimeInMin = oCritElem.getIntAttribute(
                "ConsolidateLeadTimeInMin", 5);
        
        // Get a list of ItemKeys that need to be aggregated
        List colInvItemKeys = YFSConsolidateAdditionalInventoryAgent
            .getListOfDistinctItemKey((YFSContext) env, iNumTasksToBuffer, null);

        // Each key yields two documents, so three keys produce six messages; getPendingJobCount
        // doubles its key count to match.
        if (colInvItemKeys.size() > 0) {
            oDocList = new ArrayList(colInvItemKeys.size());
            Iterator i = colInvItemKeys.iterator();
            while (i.hasNext()) {
                String sInvItemKey = (String) i.next();
                // This first message carries no ProcessDemandDtls attribute, so executeJob takes
                // the consolidation branch for it.
                YFCDocument oDoc = YFCDocument
                        .createDocument("InventoryItem");
                YFCElement root = oDoc.getDocumentElement();
                root.setAttribute("InventoryItemKey",
                    sInvItemKey);
                root.setAttribute("NumRecordsToBuffer",
                    iNumTasksToBuffer);
                root.setAttribute("ConsolidateLeadTimeInMin",
                    iLeadTimeInMin);

                // This second message repeats the same attributes and adds ProcessDemandDtls=true,
                // which sends executeJob into the demand-detail branch for the same item.
                YFCDocument oDoc2 = YFCDocument
                        .createDocument("InventoryItem");
                YFCElement root2 = oDoc2.getDocumentElement();
                root2.setAttribute("InventoryItemKey",
                    sInvItemKey);
                root2.setAttribute("NumRecordsToBuffer",
                    iNumTasksToBuffer);
                root2.setAttribute("ConsolidateLeadTimeInMin",
                    iLeadTimeInMin);
                root2
                        .setAttribute("ProcessDemandDtls", true);

                // The consolidation message for an item is added to the list just before its
                // detail message.
                oDocList.add(oDoc.getDocument());
                oDocList.add(oDoc2.getDocument());
            }
        }
        cat.endTimer("getJobs");
        return oDocList;
	}
	
    /**
     * This method is implemented with the logic to execute a task for this
     * agent.
     * 
     * @param env
     * @param executionMessage
     *            XML doc containing following xml tags
     * 
     * <pre>
     * &lt;!--
     * 	inputDoc
     *      contains the inventory item whose rows in
     *      YFS_Inventory_Demand_Addnl or YFS_Inventory_Supply_Addnl
     *      need to be consolidated
     * --&gt;
     *
     * &lt;InventoryItem 
     *     InventoryItemKey=""
     *     NumRecordsToBuffer
     *     ConsolidateLeadTimeInMin
     * &gt;
     * &lt;!-- Additional flag indicating the demand and supply dtls records need to be consolidated --&gt;
     * &lt;/InventoryItem&gt;
     * </pre>
     */
	public void executeJob(YFSEnvironment env, Document executionMessage) {
        cat.beginTimer("executeJob");
			if (YFCLogManager.verboseEnabled) {
				cat.verbose("Parameters:" + YFCLogUtil.toString(env) + ":" + YFCLogUtil.toString(executionMessage));
	        }

        YFCElement oExecMessageElem = YFCDocument.getDocumentFor(
        	executionMessage).getDocumentElement();
        String sItemKey = oExecMessageElem
            .getAttribute("InventoryItemKey");
        // Read without a default, because both messages built by getJobs always carry
        // NumRecordsToBuffer and ConsolidateLeadTimeInMin.
        int iNumTasksToBuffer = oExecMessageElem
            .getIntAttribute("NumRecordsToBuffer");
        int iLeadTimeInMin = oExecMessageElem
                .getIntAttribute("ConsolidateLeadTimeInMin");
        // The consolidation message from getJobs has no ProcessDemandDtls attribute; only the
        // second message of each pair sets it to true.
        boolean bProcessDemandDtls = false;
        // If true, also process the demand dtls records.
        bProcessDemandDtls = oExecMessageElem
                .getBooleanAttribute("ProcessDemandDtls");

        YFSContext oEnv = (YFSContext) env;

        // The cutoff is the database time minus the lead time converted to seconds. With a lead of
        // 5 the offset is -300, so a database time of 10:00:00 gives 09:55:00. Every query below
        // keeps only rows with MODIFYTS at or before this value, so recently written addnl rows
        // wait for a later run.
        YTimestamp deleteAllBeforeThisDateTime = YTimestamp.newTimestamp(
                oEnv.getDBDate().getYTimestamp(), -1 * iLeadTimeInMin * 60);
        
        // Consolidation branch. The item row is read with the for-update-wait select before any
        // supply or demand work, so this transaction holds that row while it consolidates the
        // item.
        if (!bProcessDemandDtls) {
            // Get for update lock on item
            YFS_Inventory_ItemDBHome.getInstance().selectWithPKForUpdWait(oEnv,
                    sItemKey);
            
            // Aggregate all the entries in Inventory Supply Addnl
            processConsolidateSupplyAddnl(oEnv, sItemKey,
                    deleteAllBeforeThisDateTime, null);
            
            // Update property on demands based on demand addnl
            List colDemandList = getListOfDemandAddnl(oEnv, sItemKey, deleteAllBeforeThisDateTime);
            // The order of the next steps matters. Demands are updated first, from the sums read
            // by getListOfDemandAddnl. Only then is QUANTITY zeroed on the same rows; zeroing
            // first would push zero quantities. The zeroed rows with no detail rows are deleted
            // last. Zeroed rows that still have detail rows are kept, because the detail branch
            // selects exactly those.
            updateDemands(oEnv, colDemandList);
             
            // Set addnl .Quantity to 0 
            setDemandAddnlQtyToZero(oEnv, sItemKey, deleteAllBeforeThisDateTime);
            
            // Delete rows from YFS_Inventory_Demand_Addnl
            deleteDemandAddnl(oEnv, sItemKey, deleteAllBeforeThisDateTime);                
        } else {
            // Detail branch. It reads up to NumRecordsToBuffer demand addnl rows that were already
            // zeroed and still own demand detail rows. No item lock is taken here; each matching
            // demand is locked later, in updateDemandsDtls.
            List colDemandAddnlList = getListOfUpdatedDemandAddnl(oEnv, sItemKey,
                    deleteAllBeforeThisDateTime, iNumTasksToBuffer);
            
            // Update the demand dtls record
            updateDemandsDtls(oEnv, colDemandAddnlList);
         }
        cat.endTimer("executeJob");

	}
	
    /**
     * This method aggregates the additional supply for Items/nodes 
     * 
     */
    public static void processConsolidateSupplyAddnl(final YFSContext oEnv,
            final String sItemKey,
            final YTimestamp deleteAllBeforeThisDateTime, final String sNodeKey) {
        // getListOfSupplyAddnl and deleteSupplyAddnl use the same item, cutoff and optional node
        // filters, so the rows whose sums are applied are the rows then deleted. The timer is
        // closed in finally even when either step throws.
        cat.beginTimer("processConsolidateSupplyAddnl");
        try {
            List colSupplyList = getListOfSupplyAddnl(oEnv, sItemKey,
                    deleteAllBeforeThisDateTime, sNodeKey);
            // Update supply records
            updateSupplies(oEnv, colSupplyList);

            // Delete rows from YFS_Inventory_Supply_Addnl
            deleteSupplyAddnl(oEnv, sItemKey, deleteAllBeforeThisDateTime,
                    true, sNodeKey);
        } finally {
            cat.endTimer("processConsolidateSupplyAddnl");
        }
    }
    
    /**
     * This method returns the list of distinct item keys that have additional
     * supply for the given node, or additional supply or demand when no node
     * is given
     *
     */
    public static List getListOfDistinctItemKey(YFSContext oEnv, int iNumTasksToBuffer, String sNodeKey) {
        // Runs the query from getExecuteQuery and returns the item keys in key order, each trimmed
        // of surrounding whitespace. setMaxRows and the loop bound both cap the result at
        // iNumTasksToBuffer. getPendingJobCount passes Integer.MAX_VALUE to read every key. Any
        // failure is rethrown wrapped in a YFCException, and the statement is closed in finally.
        cat.beginTimer("getListOfDistinctItemKey");
        if (YFCLogManager.verboseEnabled) {
        	cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":" + iNumTasksToBuffer);
        }

        List colRetList = new ArrayList();
        // getReadableWhereClause(true) returns the full SELECT text built by getExecuteQuery,
        // which is executed directly on a plain Statement.
        String select = YFSConsolidateAdditionalInventoryAgent.getExecuteQuery(sNodeKey).getReadableWhereClause(true);
        Statement stmt = null;
        try {
        	stmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv,
                    YFS_Inventory_Supply_AddnlDBHome.getInstance()).createStatement();
            stmt.setMaxRows(iNumTasksToBuffer);
            cat.sqldebug("Executing SQL: " + select.toString());
            ResultSet rs = stmt.executeQuery(select.toString());
            // Stops at the end of the result set or after iNumTasksToBuffer keys, whichever comes
            // first.
            for (int rnum = 0; rnum < iNumTasksToBuffer; rnum++) {
                if (!rs.next()) {
                    break;
                }
                colRetList.add(rs
                        .getString("INVENTORY_ITEM_KEY")
                        .trim());
            }
            rs.close();
        } catch (Exception ex) {
            throw new YFCException(ex);
        } finally {
        	cat.endTimer("getListOfDistinctItemKey");
            YFSDBHome.closeStatement(stmt);
        }
        return colRetList;
    }

    /**
     * Query to get the list of distinct item key
     *
     */
    private static PLTQueryBuilder getExecuteQuery(String sNodeKey) {
        // With a node key, lists the distinct item keys in the supply addnl table for that node
        // only. Without one, it also unions the demand addnl table. UNION removes duplicates, so
        // an item that has both kinds of rows appears once. There is no MODIFYTS filter here, so
        // an item whose rows are all newer than the cutoff still yields jobs, which then find
        // nothing to process.
        PLTQueryBuilder selectBldr = new PLTQueryBuilder(
                YFS_Inventory_Supply_AddnlDBHome.getInstance(),false);
        selectBldr
                .append("SELECT "
                        + YFSEntityDBHome.YANTRA_IDENTIFIER
                        + " DISTINCT(INVENTORY_ITEM_KEY) FROM YFS_INVENTORY_SUPPLY_ADDNL ");
        if(!YFCCommon.isVoid(sNodeKey)){
            selectBldr.appendWHERE().appendString("SHIPNODE_KEY",
                    "=", sNodeKey);
        } else {
            selectBldr.append(" UNION");
            selectBldr
                    .append(" SELECT "
                            + YFSEntityDBHome.YANTRA_IDENTIFIER
                            + " DISTINCT(INVENTORY_ITEM_KEY) FROM YFS_INVENTORY_DEMAND_ADDNL ");
        }
        // The ORDER BY applies to the whole result, including the union, so keys come back sorted.
        selectBldr.appendOrderBy(" ORDER BY INVENTORY_ITEM_KEY");
        
        return selectBldr;
    }

    /**
     * This method returns the list of distinct supply combinations
     *
     */
    private static List getListOfSupplyAddnl(YFSContext oEnv, String sItemKey,
            YTimestamp deleteAllBeforeThisDateTime, String sNodeKey) {
        // Groups the supply addnl rows of the item by every column that identifies a supply and
        // sums QUANTITY per group. For example, rows of +10 and -4 for the same node, type, tag
        // and dates become one supply object with quantity 6. Each result row is mapped through
        // the supply DB home, so the aliases must match supply column names; the SUM is aliased
        // QUANTITY so it lands in the supply quantity.
        cat.beginTimer("getListOfSupplyAddnl");
        if (YFCLogManager.verboseEnabled) {
        	cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":" + sItemKey + ":" + sNodeKey);
        }

        List colRetList = new ArrayList();
        PLTQueryBuilder selectBldr = new PLTQueryBuilder(false);
        selectBldr.append(new StringBuilder().append("SELECT ").append(
                YFSEntityDBHome.YANTRA_IDENTIFIER).append(
                " SUM(QUANTITY) QUANTITY, ").append(
                "INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, TAG_NUMBER, OWNER_KEY, "
                        + "SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, "
                        + "ETA, SHIP_BY_DATE, "
                        + "SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE").toString());
        selectBldr.append(" FROM YFS_INVENTORY_SUPPLY_ADDNL");
        selectBldr.appendWHERE().appendString("INVENTORY_ITEM_KEY",
                "=", sItemKey);
        selectBldr.appendAND().appendYTimestamp("MODIFYTS", "<=",
                deleteAllBeforeThisDateTime);
        // The node filter is optional. getListOfDistinctItemKey and deleteSupplyAddnl apply it the
        // same way, so a node-scoped run only reads and deletes rows of that node.
        if (!YFCCommon.isVoid(sNodeKey)) {
            selectBldr.appendAND().appendString("SHIPNODE_KEY", "=",
                    sNodeKey);
        }
        
        selectBldr.appendGroupBy("GROUP BY INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, TAG_NUMBER, OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE,"
                + " ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");
        
        Statement stmt = null;
        try {
            stmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv,
                    YFS_Inventory_Supply_AddnlDBHome.getInstance()).createStatement();
            cat.sqldebug("Executing SQL: " + selectBldr.getReadableWhereClause());
            ResultSet rs = stmt.executeQuery(selectBldr.getReadableWhereClause(true));
            while (rs.next()) {
                YFS_Inventory_Supply oNewSuppply = YFS_Inventory_Supply.newInstance(oEnv);
                YFS_Inventory_SupplyDBHome.getInstance().getObjectFromRS(oEnv,rs,oNewSuppply);
                colRetList.add(oNewSuppply);
            }
            rs.close();
        } catch (Exception ex) {
            throw new YFCException(ex);
        } finally {
        	cat.endTimer("getListOfSupplyAddnl");
            YFSDBHome.closeStatement(stmt);
        }
        return colRetList;
     }

    /**
     * This method updates the supply records in the system (used to reduce the
     * additional supply and set property on supply)
     * 
     */
    private static void updateSupplies(YFSContext oEnv, List colSupplyList) {
        // One shared struct is reused for every supply. Its bFromConsolidateAddnlInv flag is set
        // once before the loop and tells the update call that the change comes from this
        // consolidation. For each grouped supply, the inventory item and its item details are
        // resolved, and updateSupply is called with the summed quantity.
        cat.beginTimer("updateSupplies");
        YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();
        oInv.bFromConsolidateAddnlInv = true;
        Iterator i = colSupplyList.iterator();
        while (i.hasNext()) {
            
            YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) i.next();

            // Getting inventory item reference and item document
            oInv.oInventoryItem = oSupply.getInvItem();
            // Falls back to loading the inventory item by key when the supply object does not
            // already reference one.
            if (oInv.oInventoryItem == null) {
                oInv.oInventoryItem = YFS_Inventory_ItemDBHome.getInstance()
                        .selectWithPK(oEnv,oSupply.getInventory_Item_Key());
            }
            if (oInv.oInventoryItem != null) {
                oInv.sInventoryItemKey = oInv.oInventoryItem
                        .getInventory_Item_Key();
            } else {
                oInv.sInventoryItemKey = "";
            }
            
            oInv.oItem = YCMFactory.getInstance().getItemFactory()
                .getItemDetails(oEnv, oInv.oInventoryItem.getOrganization_Code(),
                oInv.oInventoryItem.getItem_Id(),
                oInv.oInventoryItem.getProduct_Class(),
                oInv.oInventoryItem.getUom());

           // The node's inventory type is passed to updateSupply. When the node cannot be read,
           // "TRACK" is used instead.
           YFS_Ship_Node oNode = oSupply.getShipNode(oEnv,false);
           String sNodeInvType = null;
           if (oNode != null) {
               sNodeInvType = oNode.getInventorytype();
           } else {
               sNodeInvType = "TRACK";
           }
            
            // Update inventory supply record
            INVFactory.getInstance().getInventoryUpdate().updateSupply(oEnv,
                    oSupply, oSupply.getQuantity(), sNodeInvType, true,
                    oInv, true);
        }
        cat.endTimer("updateSupplies");
    }

    /**
     * This method returns the list of distinct demands in the system 
     * This list contains the sum quantity for all rows
     * 
     */
    private static List getListOfDemandAddnl(YFSContext oEnv, String sItemKey,
            YTimestamp deleteAllBeforeThisDateTime) {
        // Groups the demand addnl rows of the item by every demand-identifying column and sums
        // QUANTITY into one demand object per group. For example, rows of 3 and 2 with identical
        // columns become one demand of 5. Unlike supply, there is no node filter. The row filters
        // match setDemandAddnlQtyToZero, which later zeroes the same rows.
        cat.beginTimer("getListOfDemandAddnl");
        if (YFCLogManager.verboseEnabled) {
        	cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":" + sItemKey);
        }

        List colRetList = new ArrayList();
        PLTQueryBuilder selectBldr = new PLTQueryBuilder(false);
        selectBldr.append(new StringBuilder().append("SELECT ").append(
                YFSEntityDBHome.YANTRA_IDENTIFIER).append(
                " SUM(QUANTITY) QUANTITY, ").append(
                "INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, DEMAND_TYPE, OWNER_KEY, SHIPNODE_KEY, SEGMENT, SEGMENT_TYPE, DEMAND_SHIP_DATE, DEMAND_CANCEL_DATE, "
                        + "DEMAND_REFERENCE_TYPE, DEMAND_REFERENCE, MIN_SHIP_BY_DATE").toString());
        selectBldr.append(" FROM YFS_INVENTORY_DEMAND_ADDNL");
        selectBldr.appendWHERE().appendString("INVENTORY_ITEM_KEY",
                "=", sItemKey);
        selectBldr.appendAND().appendYTimestamp("MODIFYTS", "<=",
                deleteAllBeforeThisDateTime);
        selectBldr.appendGroupBy("GROUP BY INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, DEMAND_TYPE, OWNER_KEY, SHIPNODE_KEY, SEGMENT, SEGMENT_TYPE, DEMAND_SHIP_DATE, DEMAND_CANCEL_DATE, "
                + "DEMAND_REFERENCE_TYPE, DEMAND_REFERENCE, MIN_SHIP_BY_DATE");
        
        selectBldr.appendOrderBy("ORDER BY INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, DEMAND_TYPE, OWNER_KEY, SHIPNODE_KEY, SEGMENT, SEGMENT_TYPE, DEMAND_SHIP_DATE, DEMAND_CANCEL_DATE, "
                + "DEMAND_REFERENCE_TYPE, DEMAND_REFERENCE, MIN_SHIP_BY_DATE");
        
        Statement stmt = null;
        try {
            stmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv,
            YFS_Inventory_Demand_AddnlDBHome.getInstance()).createStatement();
            cat.sqldebug("Executing SQL: " + selectBldr.getReadableWhereClause());
            ResultSet rs = stmt.executeQuery(selectBldr.getReadableWhereClause(true));
            while (rs.next()) {
                YFS_Inventory_Demand oNewDemand = YFS_Inventory_Demand.newInstance(oEnv);
                YFS_Inventory_DemandDBHome.getInstance().getObjectFromRS(oEnv,rs,oNewDemand);
                colRetList.add(oNewDemand);
            }
            rs.close();
        } catch (Exception ex) {
            throw new YFCException(ex);
        } finally {
        	cat.endTimer("getListOfDemandAddnl");
            YFSDBHome.closeStatement(stmt);
        }
        return colRetList;
    }
    
    /**
     * This method updates the demand records in the system with the
     * consolidated additional demand quantity
     * 
     */
    private static void updateDemands(YFSContext oEnv, List colDemandList) {
        // The inventory item is loaded only on the first demand and reused afterwards. That holds
        // because every demand from getListOfDemandAddnl has the same item key. Item details are
        // recomputed on each pass. Each summed quantity goes to updateDemand; groups made only of
        // rows zeroed by an earlier run contribute 0.
        cat.beginTimer("updateDemands");
        YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();
        Iterator i = colDemandList.iterator();
        while (i.hasNext()) {
            
            YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) i.next();
            if (oInv.oInventoryItem == null) {
                oInv.oInventoryItem = YFS_Inventory_ItemDBHome.getInstance()
                        .selectWithPK(oEnv,oDemand.getInventory_Item_Key());
            }
            if (oInv.oInventoryItem != null) {
                oInv.sInventoryItemKey = oInv.oInventoryItem
                        .getInventory_Item_Key();
            } else {
                oInv.sInventoryItemKey = "";
            }
            oInv.oItem = YCMFactory.getInstance().getItemFactory()
                .getItemDetails(oEnv, oInv.oInventoryItem.getOrganization_Code(),
                oInv.oInventoryItem.getItem_Id(),
                oInv.oInventoryItem.getProduct_Class(),
                oInv.oInventoryItem.getUom());

            INVFactory.getInstance().getInventoryUpdate().updateDemand(oEnv, oInv, oDemand, 
                oDemand.getQuantity());
        }
        cat.endTimer("updateDemands");
    }
    
    /**
     * Sets the additional quantity to 0 in the inventory demand addnl table
     *
     */
    private static void setDemandAddnlQtyToZero(final YFSContext oEnv,
            final String sItemKey, final YTimestamp deleteAllBeforeThisDateTime) {
        // Uses the same item and cutoff filters as getListOfDemandAddnl, so the rows whose sums
        // were just applied are set to zero rather than deleted. The zero quantity marks them as
        // consumed. It also lets getInventoryDemandAddnlWC pick those that still own detail rows,
        // and lets deleteDemandAddnl remove the rest.
        cat.beginTimer("setDemandAddnlQtyToZero");
        if (YFCLogManager.verboseEnabled) {
        	cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":" + sItemKey);
        }

        // Zero the quantity of the demand addnl rows already consolidated
        PLTQueryBuilder updclauseBldr = new PLTQueryBuilder(false);
        updclauseBldr.append("UPDATE " + YFSEntityDBHome.YANTRA_IDENTIFIER
                + " YFS_INVENTORY_DEMAND_ADDNL");
        updclauseBldr.append(" SET QUANTITY = 0");
        updclauseBldr.appendWHERE().appendString("INVENTORY_ITEM_KEY", "=",
                sItemKey);
        updclauseBldr.appendAND().appendYTimestamp("MODIFYTS", "<=",
                deleteAllBeforeThisDateTime);

        Statement stmt = null;
        try {
            stmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv,
                    YFS_Inventory_Demand_AddnlDBHome.getInstance()).createStatement();
            cat.debug("Executing update sql: "
                            + updclauseBldr.getReadableWhereClause());
            // executeUpdate returns the number of rows zeroed. That count is added to
            // NumInventoryDemandAddnlsProcessed when a statistics context is present.
            int iRetVal = stmt.executeUpdate(updclauseBldr.getReadableWhereClause(true));
            YFCStatisticsContext oCtx = YFCStatisticsContextFactory.getContext();
            if (oCtx != null) {
                oCtx.addToStatistic("NumInventoryDemandAddnlsProcessed",iRetVal);
                 
            }
       } catch (Exception ex) {
            throw new YFCException(ex);
        } finally {
        	cat.endTimer("setDemandAddnlQtyToZero");
            YFSDBHome.closeStatement(stmt);
        }

    }

    /**
     * Lists at most iNumTasksToBuffer demand addnl entities that match getInventoryDemandAddnlWC,
     * which are the rows the detail branch still has to move.
     */
    private static List getListOfUpdatedDemandAddnl(YFSContext oEnv,
            String sItemKey, YTimestamp deleteAllBeforeThisDateTime,
            int iNumTasksToBuffer) {
        cat.beginTimer("getListOfUpdatedDemandAddnl");
        if (YFCLogManager.verboseEnabled) {
        	cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":" + sItemKey + ":" + iNumTasksToBuffer);
        }

        PLTQueryBuilder bldr = getInventoryDemandAddnlWC(oEnv, sItemKey,
                deleteAllBeforeThisDateTime);
        List colRetList = YFS_Inventory_Demand_AddnlDBHome.getInstance()
                .listWithWhere(oEnv, bldr, iNumTasksToBuffer);
        cat.endTimer("getListOfUpdatedDemandAddnl");
        return colRetList;
    }
    
    /**
     * Gets the query to list the inventory demand addnls
     *  
     */
    static PLTQueryBuilder getInventoryDemandAddnlWC(final YFSContext oEnv,
            final String sItemKey,
            final YTimestamp deleteAllBeforeThisDateTime) {
        // Selects rows of the item that were already zeroed by consolidation and have MODIFYTS at
        // or before the cutoff. They must also have at least one detail row whose
        // INVENTORY_DEMAND_KEY holds the addnl row's own key. This is the complement of the NOT
        // EXISTS test in deleteDemandAddnl, so after zeroing, each row is either deleted or later
        // picked up here.
        PLTQueryBuilder qBldr = new PLTQueryBuilder(
                YFS_Inventory_Demand_AddnlDBHome.getInstance());
        qBldr.appendString("INVENTORY_ITEM_KEY", "=", sItemKey);
        qBldr.append(" AND QUANTITY = 0");
        qBldr.appendAND().appendYTimestamp("MODIFYTS", "<=",
                deleteAllBeforeThisDateTime);
        qBldr.append(" AND EXISTS ( SELECT 'CONST' FROM YFS_INVENTORY_DEMAND_DTLS");
        qBldr.append(" WHERE YFS_INVENTORY_DEMAND_DTLS.INVENTORY_DEMAND_KEY = YFS_INVENTORY_DEMAND_ADDNL.INVENTORY_DEMAND_ADDNL_KEY )");
        // Orders rows by the same columns that getListOfDemandAddnl groups and orders by.
        qBldr
                .appendOrderBy("INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, DEMAND_TYPE, OWNER_KEY, SHIPNODE_KEY, SEGMENT, SEGMENT_TYPE, DEMAND_SHIP_DATE, DEMAND_CANCEL_DATE, "
                        + "DEMAND_REFERENCE_TYPE, DEMAND_REFERENCE, MIN_SHIP_BY_DATE");
        return qBldr;
    }

    /**
     * This method updates the demand dtls records in the system (which have not
     * been consolidated)
     * 
     */
    private static void updateDemandsDtls(YFSContext oEnv,
            List colDemandAddnlList) {
        // For each zeroed addnl row, builds the equivalent demand with createDemand and asks
        // checkExistingDemand for a matching demand. Only when one exists is it locked and given
        // the row's detail. Rows with no matching demand are left untouched and still match the
        // selection on later runs. The statistics context is looked up once and shared by all
        // rows.
        cat.beginTimer("updateDemandsDtls");
        YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();
        YFCStatisticsContext oCtx = YFCStatisticsContextFactory.getContext();
        
        Iterator i = colDemandAddnlList.iterator();
        while (i.hasNext()) {
            YFS_Inventory_Demand_Addnl oDemandAddnl = (YFS_Inventory_Demand_Addnl) i
                    .next();
            YFS_Inventory_Demand oDemand = YFSAdditionalSupplyDemandManager
                    .createDemand(oDemandAddnl);

            YFS_Inventory_Demand oExistingDemand = INVFactory.getInstance()
                .getInventoryUpdate()
                .checkExistingDemand(oEnv, oDemand);
            // The existing demand is re-read with the for-update-wait select before its details
            // are changed.
            if (oExistingDemand != null) {
                oExistingDemand = YFS_Inventory_DemandDBHome.getInstance()
                        .selectWithPKForUpdWait(oEnv,oExistingDemand.getInventory_Demand_Key());
                updateDemandDetailsForDemandAddnl(oEnv, oExistingDemand
                        .getInventory_Demand_Key(), oDemandAddnl, oCtx);
            }
        } 
        cat.endTimer("updateDemandsDtls");
    }

    /**
     * This method update the demand details record based on the demand addnl
     * record
     * 
     */
    private static void updateDemandDetailsForDemandAddnl(YFSContext oEnv,
            String sExistingDemandKey,
            YFS_Inventory_Demand_Addnl oDemandAddnl, YFCStatisticsContext oCtx) {
        // Reads a detail row attached to the addnl row and adds its quantity to the detail of the
        // same order line under the existing demand. The addnl detail row is deleted and counted
        // only when that update succeeds. When the update throws YFCDBException, the row is kept
        // so a later run can retry; other exceptions propagate.
        cat.beginTimer("updateDemandDetailsForDemandAddnl");
        
        // Find demand details for demand addnl
        PLTQueryBuilder bldr = getInventoryDemandDtlClause(oDemandAddnl);
        
        YFS_Inventory_Demand_Dtls oDemandDtls = YFS_Inventory_Demand_DtlsDBHome
            .getInstance().selectWithWhere(oEnv, bldr);
        if (oDemandDtls != null) {
            boolean bDelete = true;
            try {
                updateDemandDetails(oEnv,
                        oDemandDtls.getOrder_Line_Key(), sExistingDemandKey,
                        oDemandDtls.getQuantity());
            } catch (YFCDBException e) {
                // update failed, do not delete the demand dtls record
                bDelete = false;
            }
            // Once its detail rows are gone, a zeroed addnl row no longer passes the EXISTS test.
            // The next consolidation run's deleteDemandAddnl then removes it.
            if(bDelete) {
                oDemandDtls.delete();
                if (oCtx != null) {
                    oCtx.addToStatistic(
                            "NumInventoryDemandDtlsProcessed",
                            1.0);
                }
            }
        }
        cat.endTimer("updateDemandDetailsForDemandAddnl");
    }

    /**
     * Returns the clause for listing inventory demand dtl
     *  
     */
    static PLTQueryBuilder getInventoryDemandDtlClause(
            YFS_Inventory_Demand_Addnl oDemandAddnl) { 
        String sSqlStmt = " WHERE INVENTORY_DEMAND_KEY = '"
                + oDemandAddnl.getInventory_Demand_Addnl_Key()
                + "'";
        PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Inventory_Demand_DtlsDBHome.getInstance());
        // Detail rows attached to an addnl row store the addnl key in INVENTORY_DEMAND_KEY, so
        // this bound condition finds them.
        bldr.appendString("INVENTORY_DEMAND_KEY", "=", oDemandAddnl.getInventory_Demand_Addnl_Key());
        return bldr;
    }

    /**
     * Updates the demand details with additional quantity
     *
     */
    private static void updateDemandDetails(YFSContext oEnv,
            String sOrderLineKey, String sDemandKey, double dQty) {

        // Finds the detail for this demand and order line and adds dQty to it. A result of zero,
        // within YFCDoubleUtils tolerance, deletes the row; anything else updates it. If no detail
        // exists, a new one is inserted with dQty. For example, existing 5 plus -5 gives 0 and the
        // row is deleted; existing 5 plus 3 gives 8 and the row is updated; with no existing row
        // and 3, a row of 3 is inserted.
        PLTQueryBuilder bldr = getDemandDtlWhereClause(sOrderLineKey, sDemandKey);

        YFS_Inventory_Demand_Dtls oNewDemandDetails = 
            YFS_Inventory_Demand_DtlsDBHome.getInstance().selectWithWhere(oEnv,
                bldr, true, true); // pick up rows locked by this tran
        if (oNewDemandDetails != null) {
            oNewDemandDetails.setQuantity(oNewDemandDetails.getQuantity()
                    + dQty);
            
            if(YFCDoubleUtils.equals(oNewDemandDetails.getQuantity(), 0.0)) {
                YFS_Inventory_Demand_DtlsDBHome.getInstance().delete(oEnv,
                        oNewDemandDetails);
            } else {
                YFS_Inventory_Demand_DtlsDBHome.getInstance().update(oEnv,
                        oNewDemandDetails);
            }
        } else {
            oNewDemandDetails = YFS_Inventory_Demand_Dtls.newInstance(oEnv);
            oNewDemandDetails.setInventory_Demand_Key(sDemandKey);
            oNewDemandDetails.setOrder_Line_Key(sOrderLineKey);
            oNewDemandDetails.setQuantity(dQty);
            YFS_Inventory_Demand_DtlsDBHome.getInstance().insert(oEnv,
                    oNewDemandDetails);
        }
        
    }
    
    /**
     * Returns the query clause to get demand dtl
     *  
     */
    static PLTQueryBuilder getDemandDtlWhereClause(String sOrderLineKey,
            String sDemandKey) {
        String sSqlStmt;
        sSqlStmt = " WHERE INVENTORY_DEMAND_KEY = '" + sDemandKey + "' AND ";
        sSqlStmt += " ORDER_LINE_KEY = '" + sOrderLineKey
                + "' ";
        // Built without an entity home and starting with an explicit WHERE; both keys are bound
        // through appendString.
        PLTQueryBuilder bldr = new PLTQueryBuilder();
        bldr.appendWHERE().appendString("INVENTORY_DEMAND_KEY", "=",sDemandKey);
        bldr.appendAND();
        bldr.appendString("ORDER_LINE_KEY", "=", sOrderLineKey);
        return bldr;
    }  
    
   /**
     * This method deletes the rows in YFS_INVENTORY_SUPPLY_ADDNL that had been
     * aggregated in YFS_INVENTORY_SUPPLY
     * 
     */
    private static void deleteSupplyAddnl(final YFSContext oEnv,
            final String sItemKey,
            final YTimestamp deleteAllBeforeThisDateTime, final boolean bLogStat,
            final String sNodeKey) {
        // Deletes exactly the rows that getListOfSupplyAddnl summed, using the same item, cutoff
        // and optional node filters. bLogStat decides whether the deleted-row count goes to
        // NumInventorySupplyAddnlsProcessed; processConsolidateSupplyAddnl passes true. Only
        // SQLException is wrapped in YFCException.
        cat.beginTimer("deleteSupplyAddnl");
        if (YFCLogManager.verboseEnabled) {
        	cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":" + sItemKey);
        }

        // delete YFS_INVENTORY_SUPPLY_ADDNL rows modified at or before the specified time
        PLTQueryBuilder sqlStmntBldr = new PLTQueryBuilder(false);
        sqlStmntBldr.append("DELETE FROM YFS_INVENTORY_SUPPLY_ADDNL");
        sqlStmntBldr.appendWHERE().appendString("INVENTORY_ITEM_KEY",
                "=", sItemKey);
        sqlStmntBldr.appendAND().appendYTimestamp("MODIFYTS",
                "<=", deleteAllBeforeThisDateTime);
        if(!YFCCommon.isVoid(sNodeKey)) {
            sqlStmntBldr.appendAND().appendString("SHIPNODE_KEY", "=",
                sNodeKey);
        }
        Statement stmt = null;
        try {
            stmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv,
                    YFS_Inventory_Supply_AddnlDBHome.getInstance()).createStatement();
            cat.sqldebug("Executing SQL: " + sqlStmntBldr.getReadableWhereClause());
            int iRetVal = stmt.executeUpdate(sqlStmntBldr.getReadableWhereClause(true));
            if(bLogStat) {
                YFCStatisticsContext oCtx = YFCStatisticsContextFactory.getContext();
                if(oCtx != null) {
                    oCtx.addToStatistic("NumInventorySupplyAddnlsProcessed",iRetVal);
                } 
             }
        } catch (SQLException ex) {
            throw new YFCException(ex);
        } finally {
            YFSDBHome.closeStatement(stmt);
            cat.endTimer("deleteSupplyAddnl");
        }
    }

    /**
     * This method deletes the rows in YFS_INVENTORY_DEMAND_ADDNL that have 0
     * quantity
     * 
     */
    private static void deleteDemandAddnl(final YFSContext oEnv,
            final String sItemKey,
            final YTimestamp deleteAllBeforeThisDateTime) {
        // Deletes the item's rows that were zeroed by setDemandAddnlQtyToZero, are at or before
        // the cutoff and own no detail rows. Zeroed rows that still have details remain for the
        // detail branch. The number of deleted rows is not recorded.
        cat.beginTimer("deleteDemandAddnl");
        if (YFCLogManager.verboseEnabled) {
        	cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":" + sItemKey);
        }

        // delete YFS_INVENTORY_DEMAND_ADDNL rows with zero qty that have no details rows
        PLTQueryBuilder sqlStmnt = new PLTQueryBuilder(false);
        sqlStmnt.append("DELETE FROM YFS_INVENTORY_DEMAND_ADDNL");
        sqlStmnt.appendWHERE().appendString("INVENTORY_ITEM_KEY",
                "=", sItemKey);

        sqlStmnt.append(" AND QUANTITY = 0");
        sqlStmnt.appendAND().appendYTimestamp("MODIFYTS",
                "<=", deleteAllBeforeThisDateTime);
        // The correlated subquery keys detail rows by the addnl row's own key, as
        // getInventoryDemandAddnlWC does.
        sqlStmnt.append(" AND NOT EXISTS ( SELECT 'CONST' FROM YFS_INVENTORY_DEMAND_DTLS");
        sqlStmnt.append(" WHERE YFS_INVENTORY_DEMAND_DTLS.INVENTORY_DEMAND_KEY = YFS_INVENTORY_DEMAND_ADDNL.INVENTORY_DEMAND_ADDNL_KEY )");

        Statement stmt = null;
        try {
            stmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv,
                    YFS_Inventory_Demand_AddnlDBHome.getInstance()).createStatement();
            cat.sqldebug("Executing SQL: " + sqlStmnt.getReadableWhereClause());
            stmt.executeUpdate(sqlStmnt.getReadableWhereClause(true));
         } catch (SQLException ex) {
            throw new YFCException(ex);
        } finally {
            YFSDBHome.closeStatement(stmt);
            cat.endTimer("deleteDemandAddnl");
        }
    }
   
	/**
	 * This method is responsible for implementing the logic to return the 
	 * number of pending messages/jobs that are pending for this specific agent. 
	 * This API is to be used for performance statistics gathering
	 * @param oCtx
	 * @param oCritElem
	 *            An YFCElement with following attributes
	 * 
	 * <pre>
	 * &lt;AgentCriteria 
	 *     NumRecordsToBuffer=""
	 *     ConsolidateLeadTimeInMin ""
	 * &gt;
	 * 
	 * &lt;/AgentCriteria&gt;
	 * </pre>
	 * 
	 * @return pending message count 
	 * @see com.pelmevel.ycp.agent.server.YCPAbstractAgent#getPendingJobCount(
	 *  com.pelmevel.shared.ycp.YFSContext, com.pelmevel.yfc.dom.YFCElement)
	 */	
    public long getPendingJobCount(YFSContext oCtx, YFCElement oCritElem) {
        // Counts every distinct item key with no row cap and doubles it, matching the two messages
        // getJobs emits per key. oCritElem is not read, so NumRecordsToBuffer does not bound the
        // count. For example, 7000 keys report 14000, while one getJobs call with the default 5000
        // returns at most 10000 messages.
        cat.beginTimer("getPendingJobCount");
        try {
            // Get a list of ItemKeys that need to be aggregated
            List colInvItemKeys = YFSConsolidateAdditionalInventoryAgent
                    .getListOfDistinctItemKey(oCtx, Integer.MAX_VALUE, null);
            long lRetVal = colInvItemKeys.size();
            lRetVal = lRetVal * 2;
            return lRetVal;
        } finally {
            cat.endTimer("getPendingJobCount");
        }

    }
}
