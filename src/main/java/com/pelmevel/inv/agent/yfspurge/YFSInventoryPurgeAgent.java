/*
 * Purges inventory records that no longer hold stock or have aged past a cutoff, as an agent built
 * on YCPAbstractPurgeAgent. getPurgeJobs walks a fixed chain of record kinds: supply, reservation,
 * demand, tag, node control, IBA trigger, velocity dump, velocity and inventory item. It fills one
 * shared list up to the buffer size and turns each found record into a small document holding a
 * single key attribute. The attribute name in the last document decides which stages a later call
 * resumes from, and its value is the key after which that stage's paged query continues. purge
 * takes one such document, re-reads the record, calls PrgCallUE and hands the record to the
 * inherited purge, while IBA trigger, velocity and inventory item documents go through bulk
 * deletes. Inventory items are deleted only after a check against the static table list finds no
 * related rows.
 */
package com.pelmevel.inv.agent.yfspurge;

import com.pelmevel.inv.business.inventory.YFSAvailabilityManagerImpl;
import com.pelmevel.shared.dbclasses.INV_Inventory_Alert_Detail_RelationshipDBHome;
import com.pelmevel.shared.dbclasses.INV_Inventory_Item_LockDBHome;
import com.pelmevel.shared.dbclasses.YFS_Global_Serial_NumDBHome;
import com.pelmevel.shared.dbclasses.YFS_IBA_TriggerDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ActivityDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Alert_DetailDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_AlertsDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_AuditDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_DemandDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Demand_AddnlDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Item_Node_CostDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_MatchDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Node_ControlDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Ownership_Transfer_RecordDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Pending_AdjDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ReceiptDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ReservationDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ShipmentDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_AddnlDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_TempDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_TagDBHome;
import com.pelmevel.shared.dbclasses.YFS_Item_Node_VelocityDBHome;
import com.pelmevel.shared.dbclasses.YFS_Item_Node_Velocity_DumpDBHome;
import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Node_Control;
import com.pelmevel.shared.dbi.YFS_Inventory_Reservation;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item_Node_Velocity;
import com.pelmevel.shared.dbi.YFS_Item_Node_Velocity_Dump;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFSInventoryUpdate;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.agent.server.purge.YCPAbstractPurgeAgent;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.statistics.YFCStatisticsContext;
import com.pelmevel.yfc.statistics.YFCStatisticsContextFactory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSEventManager;
import com.pelmevel.yfs.dblaypgm.YFSDBHome;
import com.pelmevel.yfs.japi.YFSEnvironment;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.omg.CORBA.StringHolder;
import org.w3c.dom.Document;

public class YFSInventoryPurgeAgent extends YCPAbstractPurgeAgent {

	/**
	 * Logger shared by the static and instance methods; most methods also time themselves with a
	 * beginTimer and endTimer pair under their own name.
	 */
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSInventoryPurgeAgent.class);
	
	/**
	 * Tables that isInvItemEligibleForPurge checks, in list order, before an inventory item may be
	 * deleted; the first table holding a related row stops the check. The list is static, filled
	 * once when the class loads and shared by every agent instance, and the condition used for
	 * each table comes from getWhereClauseForSelect, chosen by table name.
	 */
	private static List<YFCEntityDBHome> colEntitiesToCheckForInvItemPurge = new ArrayList<YFCEntityDBHome>();
	
    static {
    	// Eighteen homes are registered; changing their order changes only which table is queried
    	// first, not the outcome, since any single hit blocks the purge.
    	colEntitiesToCheckForInvItemPurge.add(YFS_Inventory_SupplyDBHome.getInstance());
    	colEntitiesToCheckForInvItemPurge.add(YFS_Inventory_Supply_AddnlDBHome.getInstance());
    	colEntitiesToCheckForInvItemPurge.add(YFS_Inventory_Supply_TempDBHome.getInstance());
    	colEntitiesToCheckForInvItemPurge.add(YFS_Inventory_DemandDBHome.getInstance());
    	colEntitiesToCheckForInvItemPurge.add(YFS_Inventory_Demand_AddnlDBHome.getInstance());
    	colEntitiesToCheckForInvItemPurge.add(YFS_Inventory_ReservationDBHome.getInstance());
    	colEntitiesToCheckForInvItemPurge.add(YFS_Inventory_TagDBHome.getInstance());
    	colEntitiesToCheckForInvItemPurge.add(YFS_Inventory_Node_ControlDBHome.getInstance());
    	colEntitiesToCheckForInvItemPurge.add(YFS_Global_Serial_NumDBHome.getInstance());
    	colEntitiesToCheckForInvItemPurge.add(YFS_Inventory_Ownership_Transfer_RecordDBHome.getInstance());
    	colEntitiesToCheckForInvItemPurge.add(YFS_Item_Node_VelocityDBHome.getInstance());
    	colEntitiesToCheckForInvItemPurge.add(YFS_Item_Node_Velocity_DumpDBHome.getInstance());
    	colEntitiesToCheckForInvItemPurge.add(YFS_IBA_TriggerDBHome.getInstance());
    	colEntitiesToCheckForInvItemPurge.add(YFS_Inventory_Pending_AdjDBHome.getInstance());
    	colEntitiesToCheckForInvItemPurge.add(YFS_Inventory_ShipmentDBHome.getInstance());
    	colEntitiesToCheckForInvItemPurge.add(YFS_Inventory_ReceiptDBHome.getInstance());
    	colEntitiesToCheckForInvItemPurge.add(YFS_Inventory_MatchDBHome.getInstance());
    	colEntitiesToCheckForInvItemPurge.add(YFS_Inventory_AuditDBHome.getInstance());
    }

    /**
     * Adds to oList up to iNumTasksToBuffer zero-quantity supplies that come after the last
     * buffered supply key. The raw batch is read into a separate list and passed through
     * applyFilterForShipNodeInventoryType, which keeps only supplies whose ship node inventory
     * type matches and reads further rows to make up for the ones it drops. oCritElem is only
     * logged.
     */
    private void createInventorySupplyMessages(YFSContext oEnv,
        YFCElement oCritElem, YFCElement oLastMessageElem,
        int iNumTasksToBuffer, List oList) {

        cat.beginTimer("createInventorySupplyMessages");

        if (cat.isVerboseEnabled()) {
            cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":"
                + YFCLogUtil.toString(oCritElem) + ":"
                + YFCLogUtil.toString(oLastMessageElem) + ":"
                + iNumTasksToBuffer + ":" + YFCLogUtil.toString(oList));
        }

        try {
            // Guards against an empty or negative budget; no query is issued and oList is left
            // unchanged.
            if (iNumTasksToBuffer <= 0) {

                // Do not buffer more.
                return;
            }

            // The last message supplies the key after which this page starts.
            PLTQueryBuilder qBldr = getInventorySupplyListWC(oLastMessageElem);

            // The read is capped at the budget, so a budget of 500 returns at most 500 rows before
            // filtering.
            List aInventorySupplyList = YFS_Inventory_SupplyDBHome
                .getInstance().listWithWhere(oEnv, qBldr, iNumTasksToBuffer);
            
            applyFilterForShipNodeInventoryType(oEnv, aInventorySupplyList, oList);
        } finally {
            cat.endTimer("createInventorySupplyMessages");
        }

    }

    /**
     * Builds the paging query for supply purge candidates: quantity zero, supply type other than
     * INFO, and an inventory item of the agent's enterprise when one is set. Rows are ordered by
     * INVENTORY_SUPPLY_KEY so that a key-greater-than filter continues exactly after the last row
     * seen. applyFilterForShipNodeInventoryType reuses it to read replacement rows.
     */
    PLTQueryBuilder getInventorySupplyListWC(YFCElement oLastMessageElem) {
        String sTableKey = null;

        // Make sure this is not the first buffering.
        if (oLastMessageElem != null) {
            // The last message's supply key becomes the lower bound; with a null element the key
            // stays unset and the scan starts at the lowest key.
            sTableKey = oLastMessageElem.getAttribute("InventorySupplyKey");
        }

        PLTQueryBuilder qBldr = new PLTQueryBuilder();

        qBldr.append(" QUANTITY = 0 ");

        if (YFCUtils.isVoid(sTableKey) == false) {
            // Strict greater-than keeps the last buffered key from being read twice; a last
            // message with InventorySupplyKey K7 gives INVENTORY_SUPPLY_KEY > K7.
            qBldr.appendAND().appendString("INVENTORY_SUPPLY_KEY", ">", sTableKey);
        }

        qBldr
            .append(" AND YFS_INVENTORY_SUPPLY.SUPPLY_TYPE <> 'INFO' ");

        // The EXISTS subquery stays open across the following appends and is closed by the
        // parenthesis added after the optional organization condition.
        qBldr
            .append(" AND EXISTS (SELECT INVENTORY_ITEM_KEY FROM YFS_INVENTORY_ITEM B WHERE ");

        qBldr
            .append(" YFS_INVENTORY_SUPPLY.INVENTORY_ITEM_KEY = B.INVENTORY_ITEM_KEY");

        // Without an enterprise code the subquery only requires the inventory item row to exist,
        // so supplies of any organization qualify.
        if (YFCObject.isVoid(getEnterpriseCode()) == false) {
            qBldr.appendAND().appendString("ORGANIZATION_CODE", "=", getEnterpriseCode());
        }

        qBldr.append(") ");

        // Ordering by the same key used in the greater-than filter is what makes consecutive pages
        // contiguous and free of overlap.
        qBldr.appendOrderBy("ORDER BY INVENTORY_SUPPLY_KEY");

        return qBldr;
    }
    
    /*
     * Keeps only supplies whose ship node inventory type matches the supply's
     * availability type. Filtered-out records are replaced by reading further
     * records after the last processed key.
     */
    private void applyFilterForShipNodeInventoryType(YFSContext env, List inventorySupplyList, List list) {
    	if (inventorySupplyList != null && inventorySupplyList.size() > 0) {
			// filteredCount records how many rows were rejected so the same number can be read
			// again; sLastSupplyKey ends as the key of the last row in the batch, accepted or not,
			// which is where the refill read starts.
			int filteredCount = 0;
			String sLastSupplyKey = "";
			YFS_Ship_Node aShipNode = null;
			for (Iterator iter = inventorySupplyList.iterator(); iter.hasNext();) {
				YFS_Inventory_Supply oInventorySupply = (YFS_Inventory_Supply) iter.next();
				sLastSupplyKey = oInventorySupply.getInventory_Supply_Key();
				if (!YFCObject.isVoid(oInventorySupply.getShipnode_Key())) {
					// The ship node is looked up once per supply through YCPFactory.
					aShipNode = YCPFactory.getInstance().getShipNode(env, oInventorySupply.getShipnode_Key());
					// A supply is kept only when its ship node is found and the node's inventory
					// type equals the supply's availability type.
					if (aShipNode != null && YFCObject.equals(aShipNode.getInventorytype(), oInventorySupply.getAvailability_Type())) {
						list.add(oInventorySupply);
					} else {
						filteredCount++;
					}
				}
			}
			// Refill step. Example: 100 rows read and 3 rejected, so 97 are added and 3 more rows
			// are read after the last key; if one of those is rejected, one more is read, and so
			// on. Recursion ends when a batch rejects nothing or the query returns no rows, and
			// each round starts past the previous last key.
			if (filteredCount > 0) {
				cat.debug("Number of records filtered in this iteration: " + filteredCount + ", with sLastSupplyKey: " + sLastSupplyKey);
				// A throwaway message holding only InventorySupplyKey lets
				// getInventorySupplyListWC build the continuation query unchanged.
				YFCDocument oDoc = YFCDocument.createDocument("Inventory");
				YFCElement tempLastMessage = oDoc.getDocumentElement();
				tempLastMessage.setAttribute("InventorySupplyKey", sLastSupplyKey);
				PLTQueryBuilder qBldr = getInventorySupplyListWC(tempLastMessage);
				// Reads exactly filteredCount rows, the number of slots the rejected rows left
				// free in the budget.
				List aInventorySupplyList = YFS_Inventory_SupplyDBHome.getInstance().listWithWhere(env, qBldr, filteredCount);
				applyFilterForShipNodeInventoryType(env, aInventorySupplyList, list);
			}
		}
    }

    /**
     *
     * @param oEnv
     *            Context object.
     * @param oCritElem
     *            Criteria.
     * @param oLastMessageElem
     *            Last Message buffered.
     * @param iNumTasksToBuffer
     *            Number of tasks to buffer.
     * @param oList
     *            List to which the records to purge are added.
     */
    private void createInventoryDemandMessages(YFSContext oEnv,
        YFCElement oCritElem, YFCElement oLastMessageElem,
        int iNumTasksToBuffer, List oList) {

        // oCritElem is only logged; the query depends on the last message alone.
        cat.beginTimer("createInventoryDemandMessages");

        if (cat.isVerboseEnabled()) {
            cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":"
                + YFCLogUtil.toString(oCritElem) + ":"
                + YFCLogUtil.toString(oLastMessageElem) + ":"
                + iNumTasksToBuffer + ":" + YFCLogUtil.toString(oList));
        }

        try {
            if (iNumTasksToBuffer <= 0) {

                // Do not buffer more.
                return;
            }

            // getInventoryDemandListWC reads InventoryDemandKey from the last message as the
            // page's lower bound.
            PLTQueryBuilder bldr = getInventoryDemandListWC(oLastMessageElem);

            // This listWithWhere overload fills oList directly, up to the budget, with no
            // filtering step in Java.
            YFS_Inventory_DemandDBHome.getInstance().listWithWhere(oEnv, bldr,
                oList, iNumTasksToBuffer);
        } finally {
            cat.endTimer("createInventoryDemandMessages");
        }
    }

    /**
     * Selects demands whose quantity is zero or negative, after the last buffered demand key,
     * belonging to an inventory item of the agent's enterprise, ordered by demand key for paging.
     * The trailing NOT EXISTS leaves out demands whose details still have a matching additional
     * demand.
     */
    PLTQueryBuilder getInventoryDemandListWC(YFCElement oLastMessageElem) {
    	PLTQueryBuilder qBldr = new PLTQueryBuilder(((YFCEntityDBHome) YFS_Inventory_DemandDBHome
        .getInstance()));

        String sTableKey = null;

        if (oLastMessageElem != null) {
            sTableKey = oLastMessageElem.getAttribute("InventoryDemandKey");
        }

		// Negative quantities qualify here as well as zero.
		qBldr.append(" QUANTITY <= 0 ");

		if (!YFCUtils.isVoid(sTableKey)) {
			qBldr.appendAND().appendString("INVENTORY_DEMAND_KEY", ">", sTableKey);
		}

		// Opens an EXISTS on the item table; its organization condition, its correlation to the
		// demand row and its closing parenthesis come from qBldrSub.
		qBldr.appendAND().append(" EXISTS (select inventory_item_key from yfs_inventory_item B ");

		// Sets the item table as current before the organization condition is merged in from the
		// sub-builder.
		qBldr.setCurrentTable(YFS_Inventory_Item.getTableCode());

		PLTQueryBuilder qBldrSub = new PLTQueryBuilder();

		// qBldrSub holds the organization filter and the correlation on inventory_item_key, and
		// appendQueryBuilder then merges it into the main builder.
		qBldrSub.appendString("organization_code", "=", getEnterpriseCode());
		qBldrSub.append(" and YFS_INVENTORY_DEMAND.inventory_item_key = B.inventory_item_key)");
		qBldr.appendQueryBuilder(qBldrSub);
		// Skip demands that still have details with a matching additional demand.
		qBldr.append(" AND NOT EXISTS (SELECT INVENTORY_DEMAND_KEY FROM YFS_INVENTORY_DEMAND_DTLS DTLS");
		// The details subquery correlates on the demand key; the inner EXISTS compares the outer
		// demand with an additional demand on eleven columns: item, tag, demand type, ship date,
		// cancel date, reference, reference type, ship node, segment, owner and segment type.
		qBldr.append(" WHERE YFS_INVENTORY_DEMAND.INVENTORY_DEMAND_KEY = DTLS.INVENTORY_DEMAND_KEY");
		qBldr.append(" AND EXISTS (SELECT 1 FROM YFS_INVENTORY_DEMAND_ADDNL ADDNL");
		qBldr.append(" WHERE YFS_INVENTORY_DEMAND.INVENTORY_ITEM_KEY = ADDNL.INVENTORY_ITEM_KEY ");
		qBldr.append(" AND YFS_INVENTORY_DEMAND.INVENTORY_TAG_KEY = ADDNL.INVENTORY_TAG_KEY ");
		qBldr.append(" AND YFS_INVENTORY_DEMAND.DEMAND_TYPE = ADDNL.DEMAND_TYPE ");
		qBldr.append(" AND YFS_INVENTORY_DEMAND.DEMAND_SHIP_DATE = ADDNL.DEMAND_SHIP_DATE ");
		qBldr.append(" AND YFS_INVENTORY_DEMAND.DEMAND_CANCEL_DATE = ADDNL.DEMAND_CANCEL_DATE ");
		qBldr.append(" AND YFS_INVENTORY_DEMAND.DEMAND_REFERENCE = ADDNL.DEMAND_REFERENCE ");
		qBldr.append(" AND YFS_INVENTORY_DEMAND.DEMAND_REFERENCE_TYPE = ADDNL.DEMAND_REFERENCE_TYPE ");
		qBldr.append(" AND YFS_INVENTORY_DEMAND.SHIPNODE_KEY = ADDNL.SHIPNODE_KEY ");
		qBldr.append(" AND YFS_INVENTORY_DEMAND.SEGMENT = ADDNL.SEGMENT ");
		qBldr.append(" AND YFS_INVENTORY_DEMAND.OWNER_KEY = ADDNL.OWNER_KEY ");
		// The two closing parentheses end the inner EXISTS and then the NOT EXISTS.
		qBldr.append(" AND YFS_INVENTORY_DEMAND.SEGMENT_TYPE = ADDNL.SEGMENT_TYPE))");
		qBldr.appendOrderBy("INVENTORY_DEMAND_KEY");
		return qBldr;
	}

    /**
     *
     * @param oEnv
     *            Context object.
     * @param oCritElem
     *            Criteria.
     * @param oLastMessageElem
     *            Last Message buffered.
     * @param iNumTasksToBuffer
     *            Number of tasks to buffer.
     * @param oList
     *            List to which the records to purge are added.
     */
    private void createInventoryTagMessages(YFSContext oEnv,
        YFCElement oCritElem, YFCElement oLastMessageElem,
        int iNumTasksToBuffer, List oList) {

        // oCritElem is only logged here too.
        cat.beginTimer("createInventoryTagMessages");

        if (cat.isVerboseEnabled()) {
            cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":"
                + YFCLogUtil.toString(oCritElem) + ":"
                + YFCLogUtil.toString(oLastMessageElem) + ":"
                + iNumTasksToBuffer + ":" + YFCLogUtil.toString(oList));
        }

        try {
            if (iNumTasksToBuffer <= 0) {

                // Do not buffer more.
                return;
            }

            // Here the last key is taken out of the message and passed to getInventoryTagListWC as
            // a plain string.
            String sTableKey = null;

            if (oLastMessageElem != null) {
                sTableKey = oLastMessageElem.getAttribute("InventoryTagKey");
            }

            PLTQueryBuilder bldr = getInventoryTagListWC(sTableKey);

            // Rows are appended to oList up to the remaining budget.
            YFS_Inventory_TagDBHome.getInstance().listWithWhere(oEnv, bldr,
                oList, iNumTasksToBuffer);
        } finally {
            cat.endTimer("createInventoryTagMessages");
        }
    }

    /**
     * Selects tags that no supply and no demand refer to by tag key, after the given key, whose
     * inventory item belongs to the agent's enterprise, ordered by tag key.
     */
    PLTQueryBuilder getInventoryTagListWC(String sTableKey) {
        PLTQueryBuilder qBldr = new PLTQueryBuilder(((YFCEntityDBHome) YFS_Inventory_TagDBHome
            .getInstance()));

        // The trailing AND joins the two NOT EXISTS conditions; the optional key filter and the
        // item EXISTS that follow bring their own AND.
        qBldr
            .append(" NOT EXISTS (SELECT INVENTORY_TAG_KEY FROM YFS_INVENTORY_SUPPLY  WHERE YFS_INVENTORY_SUPPLY.INVENTORY_TAG_KEY = YFS_INVENTORY_TAG.INVENTORY_TAG_KEY) AND");
        qBldr
            .append(" NOT EXISTS (SELECT INVENTORY_TAG_KEY FROM YFS_INVENTORY_DEMAND WHERE YFS_INVENTORY_DEMAND.INVENTORY_TAG_KEY = YFS_INVENTORY_TAG.INVENTORY_TAG_KEY ) ");

        if (YFCUtils.isVoid(sTableKey) == false) {
            qBldr.appendAND().appendString("INVENTORY_TAG_KEY", ">",
                sTableKey);
        }

        qBldr.append(" AND EXISTS (select inventory_item_key from yfs_inventory_item B where ");

        // The current table is switched to the item table for the organization condition and back
        // to the tag table right after, before the correlation is appended.
        qBldr.setCurrentTable(YFS_Inventory_Item.getTableCode());

        qBldr.appendString("organization_code", "=", getEnterpriseCode());

        qBldr.setCurrentTable(YFS_Inventory_Tag.getTableCode());

        // Closes the EXISTS opened above with the correlation to the outer tag row.
        qBldr
            .append(" and YFS_INVENTORY_TAG.inventory_item_key = B.inventory_item_key)");

        qBldr.appendOrderBy("INVENTORY_TAG_KEY");
        return qBldr;
    }

    /**
     *
     * @param oEnv
     *            Context object.
     * @param oCritElem
     *            Criteria.
     * @param oLastMessageElem
     *            Last Message buffered.
     * @param iNumTasksToBuffer
     *            Number of tasks to buffer.
     * @param oList
     *            List to which the records to purge are added.
     */
    private void createInventoryReservationMessages(YFSContext oEnv,
        YFCElement oCritElem, YFCElement oLastMessageElem,
        int iNumTasksToBuffer, List oList) {

        cat.beginTimer("createInventoryReservationMessages");

        try {
            if (cat.isVerboseEnabled()) {
                cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":"
                    + YFCLogUtil.toString(oCritElem) + ":"
                    + YFCLogUtil.toString(oLastMessageElem) + ":"
                    + iNumTasksToBuffer + ":" + YFCLogUtil.toString(oList));
            }

            if (iNumTasksToBuffer <= 0) {

                // Do not buffer more.
                return;
            }

            String sTableKey = null;

            if (oLastMessageElem != null) {
                sTableKey = oLastMessageElem
                    .getAttribute("InventoryReservationKey");
            }
            // The lead date is the database date moved back by getLeadDays() days; with 5 lead
            // days a reservation qualifies once its ship date is earlier than the date five days
            // before the database date.
            YDate oLeadDate = YDate.newDate(oEnv.getDBDate().getYDate(),
                -1 * getLeadDays());

            // The query is built from the last message's reservation key and this lead date.
            PLTQueryBuilder bldr = getInventoryReservationListWC(sTableKey,
                oLeadDate);

            YFS_Inventory_ReservationDBHome.getInstance().listWithWhere(oEnv,
                bldr, oList, iNumTasksToBuffer);
        } finally {
            cat.endTimer("createInventoryReservationMessages");
        }
    }

    /**
     * QUANTITY = 0 is ORed with the ship-date test inside parentheses, so the key paging and
     * EXISTS conditions that follow apply to both sides.
     */
    PLTQueryBuilder getInventoryReservationListWC(String sTableKey,
        YDate oLeadDate) {
    	PLTQueryBuilder qBldr = new PLTQueryBuilder(((YFCEntityDBHome)YFS_Inventory_ReservationDBHome
            .getInstance()));

        // Either a zero quantity or a ship date before the lead date makes the reservation a
        // candidate.
        qBldr.append(" ( QUANTITY = 0 ");

        qBldr.appendOR().appendYDate("YFS_INVENTORY_RESERVATION.SHIP_DATE",
                "<", oLeadDate);
        qBldr.append(" ) ");

        if (YFCUtils.isVoid(sTableKey) == false) {
            qBldr.appendAND().appendString("INVENTORY_RESERVATION_KEY", ">",
                sTableKey);
        }

        qBldr
            .append(" AND EXISTS (SELECT INVENTORY_ITEM_KEY  from YFS_INVENTORY_ITEM B where ");

        qBldr.setCurrentTable(YFS_Inventory_Item.getTableCode());

        // The organization condition is built with the item table as current table, then the
        // reservation table is restored for the correlation.
        qBldr.appendString("ORGANIZATION_CODE", "=", getEnterpriseCode());

        qBldr.setCurrentTable(YFS_Inventory_Reservation.getTableCode());

        qBldr
            .append(" and YFS_INVENTORY_RESERVATION.INVENTORY_ITEM_KEY = B.INVENTORY_ITEM_KEY)");
        // Ordering by the reservation key matches the greater-than filter used for paging.
        qBldr.appendOrderBy("INVENTORY_RESERVATION_KEY");
        return qBldr;
    }

    /**
     *
     * @param oEnv
     *            Context object.
     * @param oCritElem
     *            Criteria.
     * @param oLastMessageElem
     *            Last Message buffered.
     * @param iNumTasksToBuffer
     *            Number of tasks to buffer.
     * @param oList
     *            List to which the records to purge are added.
     */
    private void createInventoryNodeControlMessages(YFSContext oEnv,
        YFCElement oCritElem, YFCElement oLastMessageElem,
        int iNumTasksToBuffer, List oList) {

        cat.beginTimer("createInventoryNodeControlMessages");

        try {
            if (cat.isVerboseEnabled()) {
                cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":"
                    + YFCLogUtil.toString(oCritElem) + ":"
                    + YFCLogUtil.toString(oLastMessageElem) + ":"
                    + iNumTasksToBuffer + ":" + YFCLogUtil.toString(oList));
            }

            if (iNumTasksToBuffer <= 0) {

                // Do not buffer more.
                return;
            }

            // The last message's node control key bounds the next page.
            String sTableKey = null;

            if (oLastMessageElem != null) {
                sTableKey = oLastMessageElem
                    .getAttribute("InventoryNodeControlKey");
            }

            PLTQueryBuilder qBldr = getInventoryNodeControlListWC(oEnv,
                sTableKey);
            YFS_Inventory_Node_ControlDBHome.getInstance().listWithWhere(oEnv,
                qBldr, oList, iNumTasksToBuffer);

        } finally {
            cat.endTimer("createInventoryNodeControlMessages");
        }
    }

    /**
     * Delegates with the node control key as the ORDER BY column, which paging needs;
     * getPendingJobCount calls the shared builder with no key and no ordering.
     */
    PLTQueryBuilder getInventoryNodeControlListWC(YFSContext oEnv,
        String sTableKey) {
        return formNodeControlPurgeWhereClause(oEnv, sTableKey,
            "INVENTORY_NODE_CONTROL_KEY");
    }

    /**
     * Builds the node control condition shared by listing and counting:
     * INV_PIC_INCORRECT_TILL_DATE earlier than the purge-until timestamp, the key above
     * sLastTableKey when given, and the organization equal to the enterprise code. A void
     * sOrderByClause leaves the query unordered, which is all a count needs.
     */
    private PLTQueryBuilder formNodeControlPurgeWhereClause(YFSContext oEnv,
        String sLastTableKey, String sOrderByClause) {
        PLTQueryBuilder qBldr = new PLTQueryBuilder(((YFCEntityDBHome)YFS_Inventory_Node_ControlDBHome
            .getInstance()));

        // getPurgeUntilDate(oEnv) is inherited from the base agent; its timestamp is the cutoff.
        qBldr.appendYTimestamp("INV_PIC_INCORRECT_TILL_DATE", "<",
            getPurgeUntilDate(oEnv).getYTimestamp());

        if (YFCUtils.isVoid(sLastTableKey) == false) {
            qBldr.appendAND().appendString("INVENTORY_NODE_CONTROL_KEY", ">",
                sLastTableKey);
        }

        qBldr.appendAND().appendString("ORGANIZATION_CODE", "=",
            getEnterpriseCode());

        if (YFCUtils.isVoid(sOrderByClause) == false) {
            qBldr.appendOrderBy(sOrderByClause);
        }

        return qBldr;
    }

    /**
     *
     * @param oEnv
     *            Context object.
     * @param oCritElem
     *            Criteria.
     * @param oLastMessageElem
     *            Last Message buffered.
     * @param iNumTasksToBuffer
     *            Number of tasks to buffer.
     * @param oList
     *            List to which the records to purge are added.
     */
    private void createItemNodeVelocityDumpMessages(YFSContext oEnv,
        YFCElement oCritElem, YFCElement oLastMessageElem,
        int iNumTasksToBuffer, List oList) {

        cat.beginTimer("createItemNodeVelocityDumpMessages");

        try {
            if (cat.isVerboseEnabled()) {
                cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":"
                    + YFCLogUtil.toString(oCritElem) + ":"
                    + YFCLogUtil.toString(oLastMessageElem) + ":"
                    + iNumTasksToBuffer + ":" + YFCLogUtil.toString(oList));
            }

            if (iNumTasksToBuffer <= 0) {

                // Do not buffer more.
                return;
            }

            // The last message's ItemNodeVelocityDumpKey bounds the next page.
            String sTableKey = null;

            if (oLastMessageElem != null) {
                sTableKey = oLastMessageElem
                    .getAttribute("ItemNodeVelocityDumpKey");
            }

            PLTQueryBuilder qBldr = getItemNodeVelocityDumpListWC(oEnv,
                sTableKey);
            YFS_Item_Node_Velocity_DumpDBHome.getInstance().listWithWhere(oEnv,
                qBldr, oList, iNumTasksToBuffer);

        } finally {
            cat.endTimer("createItemNodeVelocityDumpMessages");
        }
    }

    /**
     * Delegates with the dump key as ORDER BY column so pages follow the key order.
     */
    PLTQueryBuilder getItemNodeVelocityDumpListWC(YFSContext oEnv,
        String sTableKey) {
        return formItemNodeVelocityDumpPurgeWhereClause(oEnv, sTableKey,
            "ITEM_NODE_VELOCITY_DUMP_KEY");
    }

    /**
     * Builds the dump condition: WINDOW_END on or before the purge-until timestamp and the key
     * above sLastTableKey when given. No organization condition is added, so dumps of every
     * organization qualify.
     */
    private PLTQueryBuilder formItemNodeVelocityDumpPurgeWhereClause(
        YFSContext oEnv, String sLastTableKey, String sOrderByClause) {
        PLTQueryBuilder qBldr = new PLTQueryBuilder(((YFCEntityDBHome)YFS_Item_Node_Velocity_DumpDBHome
            .getInstance()));

        qBldr.appendYTimestamp("WINDOW_END", "<=",
            getPurgeUntilDate(oEnv).getYTimestamp());

        if (YFCUtils.isVoid(sLastTableKey) == false) {
            qBldr.appendAND().appendString("ITEM_NODE_VELOCITY_DUMP_KEY", ">",
                sLastTableKey);
        }

        if (YFCUtils.isVoid(sOrderByClause) == false) {
            qBldr.appendOrderBy(sOrderByClause);
        }

        return qBldr;
    }

    /**
     * Purges the record identified by the execution message. The record is
     * read with a lock, the purge user exit is called and the record is
     * deleted. IBA trigger, velocity and inventory item messages are purged
     * through their dedicated methods.
     */
    public void purge(YFSEnvironment env, Document executionMessage) {
        cat.beginTimer("purge");

        try {

            if (cat.isVerboseEnabled()) {
                cat.verbose("Parameters:" + YFCLogUtil.toString(env) + ":"
                    + YFCLogUtil.toString(executionMessage));
            }

            // The statistics context can be null, which is why every counter update below is
            // guarded.
            YFCStatisticsContext oCtx = YFCStatisticsContextFactory
                .getContext();
            // The attribute names checked below are the ones getPurgeJobs writes, one per
            // document.
            YFCElement oExecMessageElem = YFCDocument.getDocumentFor(
                executionMessage).getDocumentElement();
            // oDbBase stays null for IBA trigger, velocity date and inventory item documents,
            // which match none of the key branches and are handled by the bulk methods further
            // down.
            YFCEntity oDbBase = null;
            String sTableKey = null;
            PLTQueryBuilder bldr = new PLTQueryBuilder();

            if (oExecMessageElem.hasAttribute("InventorySupplyKey")) {
                sTableKey = oExecMessageElem.getAttribute("InventorySupplyKey");
                // The select re-applies this supply's purge condition, QUANTITY = 0, so a supply
                // that gained quantity after it was buffered comes back null and is left alone.
                getInventorySupplyWhereClause(oExecMessageElem, bldr);

                oDbBase = (YFCEntity) YFS_Inventory_SupplyDBHome.getInstance()
                    .selectWithWhere((YFSContext) env, bldr, true, true);

                // Null means the row is gone or no longer qualifies; nothing is purged and no
                // statistic is counted.
                if (oDbBase == null) {
                    return;
                }

                // PrgCallUE is inherited from the base agent and gets the table code and the key
                // of the record read above.
                PrgCallUE((YFSContext) env, YFS_Inventory_Supply.getTableCode(),
                    sTableKey);

            } else if (oExecMessageElem.hasAttribute("InventoryReservationKey")) {
                sTableKey = oExecMessageElem
                    .getAttribute("InventoryReservationKey");
                // Rebuilds the zero-quantity-or-past-lead condition for this key, with the lead
                // date taken from the current database date rather than the one used when
                // buffering.
                getInventoryReservationWhereClause(env, oExecMessageElem, bldr);

                oDbBase = (YFCEntity) YFS_Inventory_ReservationDBHome
                    .getInstance().selectWithWhere((YFSContext) env, bldr, true,
                        true);

                if (oDbBase == null) {
                    return;
                }

                PrgCallUE((YFSContext) env,
                    YFS_Inventory_Reservation.getTableCode(), sTableKey);

                if (oCtx != null) {
                    oCtx.addToStatistic("NumInventoryReservationsPurged", 1.0);
                }
            } else if (oExecMessageElem.hasAttribute("InventoryDemandKey")) {
                sTableKey = oExecMessageElem.getAttribute("InventoryDemandKey");
                // Re-checks the demand key with QUANTITY = 0.
                getInventoryDemandWhereClause(bldr, oExecMessageElem);

                oDbBase = (YFCEntity) YFS_Inventory_DemandDBHome.getInstance()
                    .selectWithWhere((YFSContext) env, bldr, true, true);

                if (oDbBase == null) {
                    return;
                }

                PrgCallUE((YFSContext) env, YFS_Inventory_Demand.getTableCode(),
                    sTableKey);

                if (oCtx != null) {
                    oCtx.addToStatistic("NumInventoryDemandsPurged", 1.0);
                }
            } else if (oExecMessageElem.hasAttribute("InventoryTagKey")) {
                sTableKey = oExecMessageElem.getAttribute("InventoryTagKey");
                // Re-checks that no supply or demand row refers to the tag any longer.
                getInventoryTagWhereClause(bldr, oExecMessageElem);

                oDbBase = (YFCEntity) YFS_Inventory_TagDBHome.getInstance()
                    .selectWithWhere((YFSContext) env, bldr, true, true);

                if (oDbBase == null) {
                    return;
                }

                PrgCallUE((YFSContext) env, YFS_Inventory_Tag.getTableCode(),
                    sTableKey);

                if (oCtx != null) {
                    oCtx.addToStatistic("NumInventoryTagsPurged", 1.0);
                }
            } else if (oExecMessageElem.hasAttribute("InventoryNodeControlKey")) {
                sTableKey = oExecMessageElem
                    .getAttribute("InventoryNodeControlKey");

                // Node control, velocity dump and velocity rows are read by primary key alone
                // through selectWithPKForUpdWait; their age condition is not applied again here.
                oDbBase = (YFCEntity) YFS_Inventory_Node_ControlDBHome
                    .getInstance().selectWithPKForUpdWait((YFSContext) env,
                        sTableKey);

                if (oDbBase == null) {
                    return;
                }

                PrgCallUE((YFSContext) env,
                    YFS_Inventory_Node_Control.getTableCode(), sTableKey);

                if (oCtx != null) {
                    oCtx.addToStatistic("NumInventoryNodeControlsPurged", 1.0);
                }
            } else if (oExecMessageElem
                .hasAttribute("ItemNodeVelocityDumpKey")) {
                sTableKey = oExecMessageElem
                    .getAttribute("ItemNodeVelocityDumpKey");
                oDbBase = (YFCEntity) YFS_Item_Node_Velocity_DumpDBHome
                    .getInstance().selectWithPKForUpdWait((YFSContext) env,
                        sTableKey);

                if (oDbBase == null) {
                    return;
                }

                PrgCallUE((YFSContext) env,
                    YFS_Item_Node_Velocity_Dump.getTableCode(), sTableKey);

                if (oCtx != null) {
                    oCtx.addToStatistic("NumItemNodeVelocityDumpsPurged", 1.0);
                }
            } else if (oExecMessageElem.hasAttribute("ItemNodeVelocityKey")) {
                sTableKey = oExecMessageElem.getAttribute("ItemNodeVelocityKey");
                oDbBase = (YFCEntity) YFS_Item_Node_VelocityDBHome.getInstance()
                    .selectWithPKForUpdWait((YFSContext) env, sTableKey);

                if (oDbBase == null) {
                    return;
                }

                PrgCallUE((YFSContext) env,
                    YFS_Item_Node_Velocity.getTableCode(), sTableKey);

                if (oCtx != null) {
                    oCtx.addToStatistic("NumItemNodeVelocitiesPurged", 1.0);
                }
            }

            // Second dispatch: exactly one of the three bulk paths or the single-record path runs.
            // IBA trigger and velocity documents carry only a timestamp, and every qualifying row
            // up to it is deleted in one statement.
            if (oExecMessageElem.hasAttribute("LastIBAProcessedTimestamp")) {
                purgeIBATrigger((YFSContext) env, oExecMessageElem
                    .getYTimestampAttribute("LastIBAProcessedTimestamp"));
            } else if (oExecMessageElem.hasAttribute("VelocityDate")) {
                purgeItemNodeVelocity((YFSContext) env, oExecMessageElem
                    .getYTimestampAttribute("VelocityDate"));
            } else if (oExecMessageElem.hasAttribute("InventoryItemKey")) {
                purgeInventoryItem((YFSContext) env,
                  oExecMessageElem.getAttribute("InventoryItemKey"));
            } else {
                // Single-record path; this purge is the inherited overload that takes the entity
                // read above.
                purge((YFSContext) env, oDbBase);
                // For reservations, updateReservedDemand then takes the reserved quantity off the
                // matching demand.
                if (oDbBase instanceof YFS_Inventory_Reservation) {
                    updateReservedDemand((YFSContext) env,(YFS_Inventory_Reservation) oDbBase);
                }

                // raiseReservationEvent sets the reservation's quantity to 0 in memory, so it has
                // to run after updateReservedDemand, which reads that quantity.
                if (oExecMessageElem.hasAttribute("InventoryReservationKey")) {
                    raiseReservationEvent((YFSContext) env, (YFS_Inventory_Reservation) oDbBase);
                }
            }

        } finally {
            cat.endTimer("purge");
        }
    }

    /**
     * Subtracts a purged reservation's quantity from the demand it stands for. It loads the
     * inventory item for item id, UOM and product class, builds an inventory main struct for the
     * reservation's node, segment, ship date and owner, and calls adjustDemand with the negated
     * quantity. Zero-quantity reservations and reservations whose item no longer exists change
     * nothing.
     */
    private void updateReservedDemand(YFSContext oEnv,
        YFS_Inventory_Reservation oInvRes) {

        if (YFCDoubleUtils.greaterThan(oInvRes.getQuantity(), 0.0)) {
            // The availability manager and the inventory update are both looked up for the
            // reservation's owner key.
            YFSAvailabilityManager oAvailMgr = INVFactory.getInstance()
                .getAvailabilityManager(oEnv, oInvRes.getOwner_Key());
            YFSInventoryUpdate oUpd = INVFactory.getInstance()
                .getInventoryUpdate(oEnv, oInvRes.getOwner_Key());
            YFS_Inventory_Item oInvItem = YFS_Inventory_ItemDBHome
                .getInstance().selectWithPK(oEnv,
                    oInvRes.getInventory_Item_Key());

            if (oInvItem == null) {
                return;
            }

            YFS_INVENTORY_MAIN_STRUCT oInv = oAvailMgr.getInvMainStruct(oEnv,
                oInvItem.getItem_Id(), oInvItem.getUom(), oInvItem
                    .getProduct_Class(), oInvRes.getSegment(), null, oInvRes
                    .getShipnode_Key(), oInvRes.getShip_Date(), oInvRes
                    .getOwner_Key(), null, oInvRes.getOwner_Key(), null);
            // A reservation without a demand type is treated as RESERVED demand.
            oInv.sDemandType = oInvRes.getDemand_Type();

            if (YFCCommon.isVoid(oInv.sDemandType)) {
                oInv.sDemandType = "RESERVED";
            }

            // Item key, tag key, ship date and quantity are copied from the reservation so the
            // demand built next matches it.
            oInv.sInventoryItemKey = oInvRes.getInventory_Item_Key();
            oInv.sInventoryTagKey = oInvRes.getInventory_Tag_Key();
            oInv.tRequiredShipDate = oInvRes.getShip_Date().getYTimestamp();
            oInv.dRequiredQty = oInvRes.getQuantity();

            // Segment and segment type are copied only when present; otherwise whatever
            // getInvMainStruct placed there stays.
            if (YFCCommon.isVoid(oInvRes.getSegment()) == false) {
                oInv.sSegment = oInvRes.getSegment();
            }

            if (YFCCommon.isVoid(oInvRes.getSegment_Type()) == false) {
                oInv.sSegmentType = oInvRes.getSegment_Type();
            }

            // The positive-quantity check is repeated on the copied value before the demand is
            // built.
            if (YFCDoubleUtils.greaterThan(oInv.dRequiredQty, 0.0D)) {
                // constructDemandFromInput builds the demand record for the struct; with a
                // reserved quantity of 12, the adjustDemand call below receives -12.0.
                oInv.oNewDemand = oAvailMgr.constructDemandFromInput(oEnv,
                    oInv, oInv.sDemandType);

                // Reduce the demand by the reserved quantity.
                oUpd.adjustDemand(oEnv, oInv, oInv.oNewDemand, -1.0D
                    * oInv.dRequiredQty);
            }
        }
    }

    /**
     * Rebuilds, for one reservation key, the zero-quantity-or-past-lead condition used when
     * buffering, so purge reads the row only if it still qualifies. bldr is cleared first, filled
     * and returned.
     */
    PLTQueryBuilder getInventoryReservationWhereClause(YFSEnvironment env,
        YFCElement oExecMessageElem, PLTQueryBuilder bldr) {
        StringHolder sWhereClause = new StringHolder();
        sWhereClause.value = " WHERE INVENTORY_RESERVATION_KEY = '"
            + oExecMessageElem.getAttribute("InventoryReservationKey") + "'";
        // The lead date is recomputed here from the database date and getLeadDays().
        YDate oLeadDate = YDate.newDate(((YFSContext) env).getDBDate()
            .getYDate(), -1 * getLeadDays());
        sWhereClause.value += " AND (QUANTITY = 0 OR YFS_INVENTORY_RESERVATION.SHIP_DATE < "
            + YFCCommon.formatTimestampForSQL(oLeadDate) + " )";
        bldr.clear();
        bldr.appendString("INVENTORY_RESERVATION_KEY", "=", oExecMessageElem
            .getAttribute("InventoryReservationKey"));
        // The parentheses keep the OR inside, so the key condition applies to both alternatives;
        // without them, a reservation of any key with an old ship date could match.
        bldr.appendAND().appendOpenParenthesis();
        bldr.appendInteger("QUANTITY", "=", 0);
        // The table prefix is appended as text right before the SHIP_DATE column.
        bldr.appendOR().append(" YFS_INVENTORY_RESERVATION.").appendYDate(
            "SHIP_DATE", "<", oLeadDate);
        bldr.appendCloseParenthesis();
        return bldr;
    }

    /**
     * Re-check condition for a single supply: its key and QUANTITY = 0. bldr is cleared first and
     * returned.
     */
    PLTQueryBuilder getInventorySupplyWhereClause(
        YFCElement oExecMessageElem, PLTQueryBuilder bldr) {
        StringHolder sWhereClause = new StringHolder();
        sWhereClause.value = " WHERE INVENTORY_SUPPLY_KEY = '"
            + oExecMessageElem.getAttribute("InventorySupplyKey")
            + "' AND QUANTITY = 0";
        bldr.clear();
        bldr.appendString("INVENTORY_SUPPLY_KEY", "=", oExecMessageElem
            .getAttribute("InventorySupplyKey"));
        bldr.appendAND();
        bldr.appendInteger("QUANTITY", "=", 0);
        return bldr;
    }

    /**
     * Re-check condition for a single tag: its key, and that key absent from a NOT IN over the
     * union of supply and demand tag keys, both restricted to the same key.
     */
    PLTQueryBuilder getInventoryTagWhereClause(PLTQueryBuilder bldr,
        YFCElement oExecMessageElem) {
        bldr.clear();
        bldr.appendString("INVENTORY_TAG_KEY", "=", oExecMessageElem
            .getAttribute("InventoryTagKey"));
        bldr
            .appendAND()
            .append(
                " INVENTORY_TAG_KEY NOT IN( SELECT INVENTORY_TAG_KEY FROM YFS_INVENTORY_SUPPLY WHERE ");
        bldr.appendString("INVENTORY_TAG_KEY", "=",
            oExecMessageElem.getAttribute("InventoryTagKey"));
        bldr.append(" UNION ");
        bldr.append(" SELECT INVENTORY_TAG_KEY FROM YFS_INVENTORY_DEMAND WHERE ");
        bldr.appendString("INVENTORY_TAG_KEY", "=",
            oExecMessageElem.getAttribute("InventoryTagKey"));
        // Closes the NOT IN list opened above.
        bldr.append(" ) ");
        return bldr;
    }

    /**
     * Re-check condition for a single demand: its key and QUANTITY = 0. bldr is cleared first.
     */
    PLTQueryBuilder getInventoryDemandWhereClause(PLTQueryBuilder bldr,
        YFCElement oExecMessageElem) {
        bldr.clear();
        bldr.appendString("INVENTORY_DEMAND_KEY", "=", oExecMessageElem
            .getAttribute("InventoryDemandKey"));
        bldr.appendAND().appendInteger("QUANTITY", "=", 0);

        return bldr;
    }

    /**
     * Method to purge IBA Trigger records that are not required
     *
     * @param oEnv
     *            Context object.
     * @param oLastIBAProcessedTS
     *            timestamp used for deleting IBA records
     */
    private static void purgeIBATrigger(YFSContext oEnv,
        YTimestamp oLastIBAProcessedTS) {
        cat.beginTimer("purgeIBATrigger");

        if (cat.isVerboseEnabled()) {
            cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":"
                + oLastIBAProcessedTS.getString());
        }

        // Delete the records that satisfy the where clause.
        PLTQueryBuilder pltQueryBuilder = new PLTQueryBuilder();

        // Deletes every trigger with both IBA flags N whose last processed timestamp is at or
        // before the message's timestamp; that timestamp is the maximum found by
        // createIBATriggerMessage, so one document clears the whole range it summarised.
        pltQueryBuilder.appendString("IBA_REQUIRED", "=", "N");
        pltQueryBuilder.appendAND();
        pltQueryBuilder.appendString("IBA_RUN_REQUIRED", "=", "N");
        pltQueryBuilder.appendAND();
        pltQueryBuilder.appendYTimestamp("LAST_IBA_PROCESSED_TS", "<=",
            oLastIBAProcessedTS);

        if (cat.isDebugEnabled()) {
            cat.debug("Query fired :"
                + pltQueryBuilder.getReadableWhereClause());
        }

        // deleteWithWhere returns the number of deleted rows, which feeds both the debug log and
        // the statistic.
        int iRetVal = YFS_IBA_TriggerDBHome.getInstance().deleteWithWhere(oEnv,
            pltQueryBuilder);
        cat.debug("Number of IBA Triggers deleted: " + iRetVal);
        YFCStatisticsContext oCtx = YFCStatisticsContextFactory.getContext();

        if (oCtx != null) {
            oCtx
                .addToStatistic("NumItemBasedAllocationTriggersPurged", iRetVal);
        }

        cat.endTimer("purgeIBATrigger");
    }

    /**
     * Method to purge Velocity records that are not required
     *
     * @param oEnv
     *            Context object.
     * @param oLastVelocityTS
     *            timestamp used for deleting Velocity records
     */
    private static void purgeItemNodeVelocity(YFSContext oEnv,
        YTimestamp oLastVelocityTS) {
        cat.beginTimer("purgeItemNodeVelocity");

        if (cat.isVerboseEnabled()) {
            cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":"
                + oLastVelocityTS.getString());
        }

        // Delete the records that satisfy the where clause.
        PLTQueryBuilder pltQueryBuilder = new PLTQueryBuilder();

        // Deletes all velocity rows dated on or before the message's VelocityDate, which
        // createItemNodeVelocityMessage set to the latest qualifying date.
        pltQueryBuilder.appendYTimestamp("VELOCITY_DATE", "<=",
            oLastVelocityTS);

        if (cat.isDebugEnabled()) {
            cat.debug("Query fired :"
                + pltQueryBuilder.getReadableWhereClause());
        }

        // The count of deleted rows is logged and added to the statistic.
        int iRetVal = YFS_Item_Node_VelocityDBHome.getInstance()
            .deleteWithWhere(oEnv, pltQueryBuilder);
        cat.debug("Number of Velocities deleted: " + iRetVal);
        YFCStatisticsContext oCtx = YFCStatisticsContextFactory.getContext();

        if (oCtx != null) {
            oCtx.addToStatistic("NumItemNodeVelocitiesPurged", iRetVal);
        }

        cat.endTimer("purgeItemNodeVelocity");
    }

    /**
     * Returns a list of Documents, each identifying records to be purged.
     * Returns null when there is nothing to purge or when the enterprise is
     * not an inventory organization.
     */
    public List getPurgeJobs(YFSEnvironment env, Document criteria,
        Document lastMessageCreated) {

        cat.beginTimer("getPurgeJobs");

        try {
            if (cat.isVerboseEnabled()) {
                cat.verbose("Parameters:" + YFCLogUtil.toString(env) + ":"
                    + YFCLogUtil.toString(criteria) + ":"
                    + YFCLogUtil.toString(lastMessageCreated));
            }

            // colPurge collects the entities of all stages; its size is the running count checked
            // against the budget before every stage.
            List colPurge = new ArrayList();

            YFCDocument oIBATriggerDoc = null;
            YFCDocument oVelocityTriggerDoc = null;
            List oDocList = null;
            YFCElement oCritElem = YFCDocument.getDocumentFor(
                criteria).getDocumentElement();
            // Budget for this call, read from NumRecordsToBuffer, 5000 when the attribute is
            // absent.
            int iNumTasksToBuffer = oCritElem.getIntAttribute("NumRecordsToBuffer", 5000);
            YFCElement oLastMessageElem = null;
            // On the first call there is no last message, so every stage runs and each paged query
            // starts at its lowest key; only then is the inventory organization check made.
            if (lastMessageCreated == null) {
                // This allows agent configuration on any org and checks that the
                // agent is configured on an inventory org only.
                if(isInventoryOrg((YFSContext) env,
                        getEnterpriseCode()) == false) {
                    return null;
                }
            } else {
                oLastMessageElem = YFCDocument.getDocumentFor(
                    lastMessageCreated).getDocumentElement();
            }
            // Stages run in a fixed order, and each condition lists the attribute of its own stage
            // and of every earlier stage. A last message with InventoryDemandKey therefore skips
            // the supply and reservation stages, resumes demand paging after that key, and starts
            // each later stage at its first page, since the message holds no key for it.
            if (colPurge.size() < iNumTasksToBuffer
                && (lastMessageCreated == null || oLastMessageElem
                    .hasAttribute("InventorySupplyKey"))) {
                // Each stage gets only what is left: with 5000 to buffer and 3000 supplies found,
                // the reservation stage asks for at most 2000.
                createInventorySupplyMessages((YFSContext) env, oCritElem,
                    oLastMessageElem, (iNumTasksToBuffer - colPurge.size()),
                    colPurge);
            }

            if (colPurge.size() < iNumTasksToBuffer
                && (lastMessageCreated == null
                    || oLastMessageElem.hasAttribute("InventorySupplyKey") || oLastMessageElem
                    .hasAttribute("InventoryReservationKey"))) {
                createInventoryReservationMessages((YFSContext) env, oCritElem,
                    oLastMessageElem, (iNumTasksToBuffer - colPurge.size()),
                    colPurge);
            }

            if (colPurge.size() < iNumTasksToBuffer
                && (lastMessageCreated == null
                    || oLastMessageElem.hasAttribute("InventorySupplyKey")
                    || oLastMessageElem.hasAttribute("InventoryReservationKey") || oLastMessageElem
                    .hasAttribute("InventoryDemandKey"))) {
                createInventoryDemandMessages((YFSContext) env, oCritElem,
                    oLastMessageElem, (iNumTasksToBuffer - colPurge.size()),
                    colPurge);
            }

            if (colPurge.size() < iNumTasksToBuffer
                && (lastMessageCreated == null
                    || oLastMessageElem.hasAttribute("InventorySupplyKey")
                    || oLastMessageElem.hasAttribute("InventoryReservationKey")
                    || oLastMessageElem.hasAttribute("InventoryDemandKey") || oLastMessageElem
                    .hasAttribute("InventoryTagKey"))) {
                createInventoryTagMessages((YFSContext) env, oCritElem,
                    oLastMessageElem, (iNumTasksToBuffer - colPurge.size()),
                    colPurge);
            }

            if (colPurge.size() < iNumTasksToBuffer
                && (lastMessageCreated == null
                    || oLastMessageElem.hasAttribute("InventorySupplyKey")
                    || oLastMessageElem.hasAttribute("InventoryReservationKey")
                    || oLastMessageElem.hasAttribute("InventoryDemandKey")
                    || oLastMessageElem.hasAttribute("InventoryTagKey") || oLastMessageElem
                    .hasAttribute("InventoryNodeControlKey"))) {
                createInventoryNodeControlMessages((YFSContext) env, oCritElem,
                    oLastMessageElem, (iNumTasksToBuffer - colPurge.size()),
                    colPurge);
            }

            if (colPurge.size() < iNumTasksToBuffer
                && (lastMessageCreated == null
                    || oLastMessageElem.hasAttribute("InventorySupplyKey")
                    || oLastMessageElem.hasAttribute("InventoryReservationKey")
                    || oLastMessageElem.hasAttribute("InventoryDemandKey")
                    || oLastMessageElem.hasAttribute("InventoryTagKey")
                    || oLastMessageElem.hasAttribute("InventoryNodeControlKey") || oLastMessageElem
                    .hasAttribute("LastIBAProcessedTimestamp"))) {
                // The IBA trigger stage yields at most one summary document, kept apart from
                // colPurge.
                oIBATriggerDoc = createIBATriggerMessage((YFSContext) env,
                    oLastMessageElem, (iNumTasksToBuffer - colPurge.size()));
            }

            if (colPurge.size() < iNumTasksToBuffer
                && (lastMessageCreated == null
                    || oLastMessageElem.hasAttribute("InventorySupplyKey")
                    || oLastMessageElem.hasAttribute("InventoryReservationKey")
                    || oLastMessageElem.hasAttribute("InventoryDemandKey")
                    || oLastMessageElem.hasAttribute("InventoryTagKey")
                    || oLastMessageElem.hasAttribute("InventoryNodeControlKey")
                    || oLastMessageElem
                        .hasAttribute("LastIBAProcessedTimestamp") || oLastMessageElem
                    .hasAttribute("ItemNodeVelocityDumpKey"))) {
                // One slot is held back for the IBA document when there is one. Example: budget
                // 5000, 4200 records buffered and an IBA document present, so the dump stage may
                // add 799.
                int count = (iNumTasksToBuffer - colPurge.size())
                    - (oIBATriggerDoc == null ? 0 : 1);
                createItemNodeVelocityDumpMessages((YFSContext) env, oCritElem,
                    oLastMessageElem, count, colPurge);
            }

            if (colPurge.size() < iNumTasksToBuffer
                && (lastMessageCreated == null
                    || oLastMessageElem.hasAttribute("InventorySupplyKey")
                    || oLastMessageElem.hasAttribute("InventoryReservationKey")
                    || oLastMessageElem.hasAttribute("InventoryDemandKey")
                    || oLastMessageElem.hasAttribute("InventoryTagKey")
                    || oLastMessageElem.hasAttribute("InventoryNodeControlKey")
                    || oLastMessageElem
                        .hasAttribute("LastIBAProcessedTimestamp")
                    || oLastMessageElem
                        .hasAttribute("ItemNodeVelocityDumpKey") || oLastMessageElem
                    .hasAttribute("ItemNodeVelocityKey"))) {
                int count = (iNumTasksToBuffer - colPurge.size())
                    - (oIBATriggerDoc == null ? 0 : 1);
                // The velocity summary gets the same reduced budget and only needs it to be at
                // least 1 to produce its single document.
                oVelocityTriggerDoc = createItemNodeVelocityMessage(
                    (YFSContext) env, oLastMessageElem, iNumTasksToBuffer
                        - colPurge.size() - (oIBATriggerDoc == null ? 0 : 1));
            }
            
            if (colPurge.size() < iNumTasksToBuffer
                && (lastMessageCreated == null
                    || oLastMessageElem.hasAttribute("InventorySupplyKey")
                    || oLastMessageElem.hasAttribute("InventoryReservationKey")
                    || oLastMessageElem.hasAttribute("InventoryDemandKey")
                    || oLastMessageElem.hasAttribute("InventoryTagKey")
                    || oLastMessageElem.hasAttribute("InventoryNodeControlKey")
                    || oLastMessageElem.hasAttribute("LastIBAProcessedTimestamp")
                    || oLastMessageElem.hasAttribute("ItemNodeVelocityDumpKey") 
                    || oLastMessageElem.hasAttribute("ItemNodeVelocityKey") 
                    || oLastMessageElem.hasAttribute("InventoryItemKey")
                  )
                ) {
            	// Inventory items come last and hold back a slot for each summary document
            	// present, keeping the returned count within the budget.
            	int count = (iNumTasksToBuffer - colPurge.size())
                    - (oIBATriggerDoc == null ? 0 : 1) - (oVelocityTriggerDoc == null ? 0 : 1);
                createInventoryItemMessages((YFSContext) env, oLastMessageElem,
                    count, colPurge);
            }

            // Each buffered entity becomes an Inventory document with a single key attribute; that
            // attribute later picks the branch in purge and, as the last message, the resume point
            // here.
            if (colPurge.size() > 0) {

                // Convert the purge list to documents.
                oDocList = new ArrayList(colPurge.size());

            	Iterator i = colPurge.iterator();

                while (i.hasNext()) {
                    YFCDocument oDoc = YFCDocument.createDocument("Inventory");
                    YFCElement root = oDoc.getDocumentElement();
                    Object oObj = i.next();

                    // The instance checks map entity type to attribute name; an entity of any
                    // other type would yield an Inventory element with no attribute.
                    if (YFS_Inventory_Supply.class.isInstance(oObj)) {
                        root.setAttribute("InventorySupplyKey",
                            ((YFS_Inventory_Supply) oObj)
                                .getInventory_Supply_Key());
                    } else if (YFS_Inventory_Reservation.class.isInstance(oObj)) {
                        root.setAttribute("InventoryReservationKey",
                            ((YFS_Inventory_Reservation) oObj)
                                .getInventory_Reservation_Key());
                    } else if (YFS_Inventory_Demand.class.isInstance(oObj)) {
                        root.setAttribute("InventoryDemandKey",
                            ((YFS_Inventory_Demand) oObj)
                                .getInventory_Demand_Key());
                    } else if (YFS_Inventory_Tag.class.isInstance(oObj)) {
                        root.setAttribute("InventoryTagKey",
                            ((YFS_Inventory_Tag) oObj).getInventory_Tag_Key());
                    } else if (YFS_Inventory_Node_Control.class
                        .isInstance(oObj)) {
                        root.setAttribute("InventoryNodeControlKey",
                            ((YFS_Inventory_Node_Control) oObj)
                                .getInventory_Node_Control_Key());
                    } else if (YFS_Item_Node_Velocity_Dump.class
                            .isInstance(oObj)) {
                            root.setAttribute("ItemNodeVelocityDumpKey",
                                ((YFS_Item_Node_Velocity_Dump) oObj)
                                    .getItem_Node_Velocity_Dump_Key());
                    } else if (YFS_Item_Node_Velocity.class
                        .isInstance(oObj)) {
                        root.setAttribute("ItemNodeVelocityKey",
                            ((YFS_Item_Node_Velocity) oObj).getItem_Node_Velocity_Key());
                    } else if (YFS_Inventory_Item.class
                            .isInstance(oObj)) {
                        root.setAttribute("InventoryItemKey",
                            ((YFS_Inventory_Item) oObj).getInventory_Item_Key());
                    }

                    oDocList.add(oDoc.getDocument());
                }
            }

            // Summary documents are placed after all entity documents, the IBA one first, then the
            // velocity one.
            if (oIBATriggerDoc != null) {
                if (oDocList == null) {
                    oDocList = new ArrayList(1);
                }

                oDocList.add(oIBATriggerDoc.getDocument());
            }

            if (oVelocityTriggerDoc != null) {
                if (oDocList == null) {
                    oDocList = new ArrayList(1);
                }

                oDocList.add(oVelocityTriggerDoc.getDocument());
            }

            // Returns null, not an empty list, when no stage found anything.
            return oDocList;
        } finally {
            cat.endTimer("getPurgeJobs");
        }
    }

    /**
     * Finds, with one aggregate query, the latest LAST_IBA_PROCESSED_TS among triggers with both
     * flags N that are older than the purge-until date, limited to the enterprise when one is set
     * and to timestamps after the one in the last message. A non-null maximum becomes a single
     * IBATrigger document that purgeIBATrigger later uses as upper bound; when no trigger
     * qualifies, null is returned.
     */
    private YFCDocument createIBATriggerMessage(YFSContext oEnv,
        YFCElement oLastMessageElem, int iNumTasksToBuffer) {
        cat.beginTimer("createIBATriggerMessage");

        try {
            YFCDocument oDoc = null;

            if (cat.isVerboseEnabled()) {
                cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":"
                    + iNumTasksToBuffer);
            }

            // Make sure this is not the first buffering.
            YTimestamp oLastMsgLastIBAProcessedTS = null;

            if (oLastMessageElem != null) {
                oLastMsgLastIBAProcessedTS = oLastMessageElem
                    .getYTimestampAttribute("LastIBAProcessedTimestamp");
            }

            // This builder holds a complete SELECT statement rather than only a where clause, and
            // its text is executed directly on a JDBC Statement below.
            PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_IBA_TriggerDBHome
                .getInstance(), false);

            qBldr.append("SELECT MAX(LAST_IBA_PROCESSED_TS) AS MAX_LAST_PROCESSED_TS");
            qBldr.append(" FROM YFS_IBA_TRIGGER");
            qBldr
                .append(" WHERE IBA_REQUIRED = 'N' AND YFS_IBA_TRIGGER.IBA_RUN_REQUIRED = 'N' ");
            qBldr.appendAND().appendYTimestamp(
                "YFS_IBA_TRIGGER.LAST_IBA_PROCESSED_TS", "<",
                getPurgeUntilDate(oEnv).getYTimestamp());

            if (YFCCommon.isVoid(getEnterpriseCode()) == false) {
                qBldr.appendAND().appendString("ORGANIZATION_CODE", "=",
                    getEnterpriseCode());
            }

            // The lower bound from the previous summary keeps a later run from reporting the same
            // range again: once no newer trigger exists, MAX returns null and no document is
            // produced.
            if (YFCCommon.isVoid(oLastMsgLastIBAProcessedTS) == false) {
                qBldr.appendAND().appendYTimestamp("LAST_IBA_PROCESSED_TS",
                    ">", oLastMsgLastIBAProcessedTS);
            }

            Statement stmt = null;

            try {
                stmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv,
                    (YFCEntityDBHome)YFS_IBA_TriggerDBHome.getInstance())
                    .createStatement();

                cat.sqldebug("Executing: "
                    + qBldr.getReadableWhereClause());

                // The statement's connection comes from YSCExecuteSqlUtil for the trigger entity.
                ResultSet rs = stmt.executeQuery(qBldr
                    .getReadableWhereClause(true));

                // An aggregate without GROUP BY returns a single row, so the loop body runs once;
                // the budget check only needs room for one document.
                while (rs.next()) {
                    if (iNumTasksToBuffer >= 1) {
                        YTimestamp oTS = YTimestamp.newTimestamp(rs
                            .getTimestamp("MAX_LAST_PROCESSED_TS"));

                        // A null maximum means no trigger qualified, and oDoc stays null.
                        if (oTS != null) {
                            oDoc = YFCDocument.createDocument("IBATrigger");
                            YFCElement root = oDoc.getDocumentElement();
                            root.setAttribute("LastIBAProcessedTimestamp", oTS
                                .getString());
                        }
                    }
                }

                rs.close();
            } catch (Exception ex) {
                // Any failure, SQLException included, is rethrown as YFCException; the finally
                // block closes the statement either way.
                throw new YFCException(ex);
            } finally {
                YFSDBHome.closeStatement(stmt);
            }

            return oDoc;
        } finally {
            cat.endTimer("createIBATriggerMessage");
        }
    }

    /**
     * Same pattern as createIBATriggerMessage for velocity rows: the latest VELOCITY_DATE before
     * the purge-until date and after the last message's VelocityDate becomes a single
     * ItemNodeVelocity document, or null when none qualifies. No organization condition is added.
     */
    private YFCDocument createItemNodeVelocityMessage(YFSContext oEnv,
        YFCElement oLastMessageElem, int iNumTasksToBuffer) {
        cat.beginTimer("createItemNodeVelocityMessage");

        try {
            YFCDocument oDoc = null;

            if (cat.isVerboseEnabled()) {
                cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":"
                    + iNumTasksToBuffer);
            }

            // Make sure this is not the first buffering.
            YTimestamp oLastVelocityProcessed = null;

            if (oLastMessageElem != null) {
                oLastVelocityProcessed = oLastMessageElem
                    .getYTimestampAttribute("VelocityDate");
            }

            PLTQueryBuilder qBldr = new PLTQueryBuilder((
                (YFCEntityDBHome)YFS_Item_Node_VelocityDBHome.getInstance()), false);

            qBldr.append("SELECT MAX(VELOCITY_DATE) AS MAX_VELOCITY_DATE");
            qBldr.append(" FROM YFS_ITEM_NODE_VELOCITY");
            // appendWHERE starts the condition because this builder writes its own SELECT text.
            qBldr.appendWHERE().appendYDate(
                "YFS_ITEM_NODE_VELOCITY.VELOCITY_DATE", "<",
                getPurgeUntilDate(oEnv).getYTimestamp());

            if (YFCCommon.isVoid(oLastVelocityProcessed) == false) {
                qBldr.appendAND().appendYTimestamp("VELOCITY_DATE", ">",
                    oLastVelocityProcessed);
            }

            Statement stmt = null;

            try {
                stmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv,
                    (YFCEntityDBHome)YFS_Item_Node_VelocityDBHome.getInstance())
                    .createStatement();

                cat.sqldebug("Executing: "
                    + qBldr.getReadableWhereClause());

                ResultSet rs = stmt.executeQuery(qBldr
                    .getReadableWhereClause(true));

                while (rs.next()) {
                    if (iNumTasksToBuffer >= 1) {
                        YTimestamp oTS = YTimestamp.newTimestamp(rs
                            .getTimestamp("MAX_VELOCITY_DATE"));

                        // Only a non-null maximum produces a document carrying VelocityDate.
                        if (oTS != null) {
                            oDoc = YFCDocument
                                .createDocument("ItemNodeVelocity");
                            YFCElement root = oDoc.getDocumentElement();
                            root.setAttribute("VelocityDate", oTS.getString());
                        }
                    }
                }

                rs.close();
            } catch (Exception ex) {
                // Failures are rethrown as YFCException and the statement is closed in finally.
                throw new YFCException(ex);
            } finally {
                YFSDBHome.closeStatement(stmt);
            }

            return oDoc;
        } finally {
            cat.endTimer("createItemNodeVelocityMessage");
        }
    }

    /**
     * Checks if the given organization is an inventory organization.
     *
     * @param oEnv
     *            Context object.
     * @param sOrgCode
     *            Organization code
     * @return <code>true</code> if the given organization is an inventory
     *            organization; <code>false</code> otherwise.
     */
    private static boolean isInventoryOrg(YFSContext oEnv, String sOrgCode) {

        cat.beginTimer("isInventoryOrg");

        if (cat.isVerboseEnabled()) {
            cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":"
                + sOrgCode);
        }

        try {
            // The organization is read by its code as primary key.
            YFS_Organization oOrg = YFS_OrganizationDBHome.getInstance()
                .selectWithPK(oEnv, sOrgCode);

            // The organization counts as an inventory organization only when its inventory
            // organization code equals its own code.
            if (YFCUtils.equals(sOrgCode, oOrg
                .getInventory_Organization_Code()) == false) {

                return false;
            }

            return true;
        } finally {
            cat.endTimer("isInventoryOrg");
        }
    }

    /**
     * Returns the number of jobs that are yet to be processed.
     *
     * @param ctx
     *            Context object.
     * @param elemCriteria
     *            elemCriteria
     * @return Number of pending purge records
     */
    public long getPendingJobCount(YFSContext ctx, YFCElement elemCriteria) {
        cat.beginTimer("getPendingJobCount");

        // The result sums six counts: filtered supplies, demands, tags, reservations, node
        // controls and IBA triggers.
        long lRetVal = 0;

        // Check for pending inventory supply records that qualify for purge.
        PLTQueryBuilder qBldr = getInventorySupplyWC();

        // Supplies are listed in full, with Integer.MAX_VALUE as limit, rather than counted,
        // because the ship node inventory type filter runs in Java; the filter's refill read then
        // finds nothing past the last key, since the first read had no limit.
        List aInventorySupplyList = YFS_Inventory_SupplyDBHome.getInstance()
            .listWithWhere(ctx, qBldr, Integer.MAX_VALUE);
        
        List aList = new ArrayList();
        applyFilterForShipNodeInventoryType(ctx, aInventorySupplyList, aList);
        lRetVal += aList.size();

        qBldr.clear();

        // Check for pending inventory demand records that qualify for purge.
        qBldr = getInventoryDemandCountWC();
        // Demands are counted with a plain count query, without paging.
        lRetVal += YFS_Inventory_DemandDBHome.getInstance().countWithWhere(ctx,
            qBldr);

        qBldr.clear();

        // Check for pending inventory tag records that qualify for purge.
        qBldr = getInventoryTagCountWC();
        lRetVal += YFS_Inventory_TagDBHome.getInstance().countWithWhere(ctx,
            qBldr);

        // Check for pending inventory reservation records that qualify for
        // purge.
        YDate oLeadDate = YDate.newDate(ctx.getDBDate().getYDate(),
            -1 * getLeadDays());
        qBldr.clear();
        qBldr = getInventoryReservationCountWC(oLeadDate);
        lRetVal += YFS_Inventory_ReservationDBHome.getInstance().countWithWhere(
            ctx, qBldr);

        // Check for pending inventory node control records that qualify for
        // purge.
        qBldr.clear();
        // A null key and a null order give the unpaged, unordered node control condition.
        qBldr = formNodeControlPurgeWhereClause(ctx, null, null);
        lRetVal += YFS_Inventory_Node_ControlDBHome.getInstance()
            .countWithWhere(ctx, qBldr);

        // Check for pending IBA Trigger records that qualify for
        // purge.
        qBldr.clear();
        qBldr = getIBATriggerCountWC(oLeadDate);
        lRetVal += YFS_IBA_TriggerDBHome.getInstance().countWithWhere(ctx,
            qBldr);

        cat.endTimer("getPendingJobCount");

        return lRetVal;
    }

    /**
     * Count condition for IBA triggers with both flags N and a last processed timestamp before the
     * given date.
     */
    PLTQueryBuilder getIBATriggerCountWC(YDate oLeadDate) {
    	PLTQueryBuilder qBldr = new PLTQueryBuilder(((YFCEntityDBHome)YFS_IBA_TriggerDBHome
            .getInstance()));

        qBldr
            .append(" YFS_IBA_TRIGGER.IBA_REQUIRED = 'N' AND YFS_IBA_TRIGGER.IBA_RUN_REQUIRED = 'N' ");
        qBldr.appendAND().appendYTimestamp(
            "YFS_IBA_TRIGGER.LAST_IBA_PROCESSED_TS", "<", oLeadDate
                .getYTimestamp());

        return qBldr;
    }

    /**
     * Count condition for reservations: zero quantity, OR a ship date before the lead date,
     * followed by text for an EXISTS on the inventory item.
     */
    PLTQueryBuilder getInventoryReservationCountWC(YDate oLeadDate) {
   	    PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Inventory_ReservationDBHome
            .getInstance());

        qBldr.append(" QUANTITY = 0 ");
        qBldr.appendOR().appendYDate(
            "YFS_INVENTORY_RESERVATION.SHIP_DATE", "<",
            oLeadDate);

        qBldr
            .append(" AND EXISTS (select inventory_item_key from yfs_inventory_item B where ");

        qBldr
            .append(" YFS_INVENTORY_RESERVATION.inventory_item_key = B.inventory_item_key)");
        return qBldr;
    }

    /**
     * Count condition for tags whose inventory item has no supply row and no demand row,
     * correlated on item key, and whose item row exists.
     */
    PLTQueryBuilder getInventoryTagCountWC() {
        PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Inventory_TagDBHome
            .getInstance());

        qBldr
            .append(" NOT EXISTS (SELECT INVENTORY_TAG_KEY FROM YFS_INVENTORY_SUPPLY  WHERE YFS_INVENTORY_SUPPLY.INVENTORY_ITEM_KEY = YFS_INVENTORY_TAG.INVENTORY_ITEM_KEY) AND ");
        qBldr
            .append(" NOT EXISTS (SELECT INVENTORY_TAG_KEY FROM YFS_INVENTORY_DEMAND WHERE YFS_INVENTORY_DEMAND.INVENTORY_ITEM_KEY = YFS_INVENTORY_TAG.INVENTORY_ITEM_KEY ) ");
        qBldr
            .append(" AND EXISTS (select inventory_item_key from yfs_inventory_item B where ");
        qBldr
            .append(" YFS_INVENTORY_TAG.inventory_item_key = B.inventory_item_key)");
        return qBldr;
    }

    /**
     * Count condition for zero-quantity demands whose inventory item row exists; no organization
     * or key condition.
     */
    PLTQueryBuilder getInventoryDemandCountWC() {
    	PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Inventory_DemandDBHome
            .getInstance());

        qBldr.append(" QUANTITY = 0 ");
        qBldr
            .append(" AND EXISTS (select inventory_item_key from yfs_inventory_item B where");
        qBldr
            .append(" YFS_INVENTORY_DEMAND.inventory_item_key = B.inventory_item_key)");
        return qBldr;
    }

    /**
     * Count condition for zero-quantity supplies whose item row exists and whose type is not INFO;
     * no organization or key condition.
     */
    PLTQueryBuilder getInventorySupplyWC() {
        PLTQueryBuilder qBldr = new PLTQueryBuilder(((YFCEntityDBHome)YFS_Inventory_SupplyDBHome
            .getInstance()));

        qBldr.append(" QUANTITY = 0 ");
        qBldr
            .append(" AND EXISTS (select inventory_item_key from yfs_inventory_item B where");
        qBldr
            .append(" YFS_INVENTORY_SUPPLY.inventory_item_key = B.inventory_item_key)");
        qBldr.append(" AND SUPPLY_TYPE <> 'INFO' ");
        return qBldr;
    }

    /**
     * This method raises a reservation change event if it is needed.
     *
     * @param oEnv
     *            oEnv
     * @param oInvRes
     *            oInvRes
     */
    private void raiseReservationEvent(YFSContext oEnv,
        YFS_Inventory_Reservation oInvRes) {
        // A new event manager is created for each call.
        YFSEventManager oEventManager = new YFSEventManager();

        // Nothing is done unless the RESERVATION_CHANGE event of INVENTORY_CHANGE has to be
        // raised.
        if (oEventManager.isRaiseEventReqd(oEnv, "INVENTORY_CHANGE",
            "RESERVATION_CHANGE")) {

            YFSAvailabilityManager oAvailMgr = INVFactory.getInstance()
                .getAvailabilityManager(oEnv, oInvRes.getOwner_Key());

            // Without the inventory item no struct can be built, so the event is skipped.
            YFS_Inventory_Item oInvItem = YFS_Inventory_ItemDBHome
                .getInstance().selectWithPK(oEnv,
                    oInvRes.getInventory_Item_Key());

            if (oInvItem == null) {
                return;
            }

            YFS_INVENTORY_MAIN_STRUCT oInv = oAvailMgr.getInvMainStruct(oEnv,
                oInvItem.getItem_Id(), oInvItem.getUom(), oInvItem
                    .getProduct_Class(), oInvRes.getSegment(), null, oInvRes
                    .getShipnode_Key(), oInvRes.getShip_Date(), oInvRes
                    .getOwner_Key(), null, oInvRes.getOwner_Key(), null);
            oInv.sDemandType = oInvRes.getDemand_Type();

            if (YFCCommon.isVoid(oInv.sDemandType)) {
                oInv.sDemandType = "RESERVED";
            }

            oInv.sInventoryItemKey = oInvRes.getInventory_Item_Key();
            oInv.sInventoryTagKey = oInvRes.getInventory_Tag_Key();

            // The tag entity is loaded only when the reservation carries a tag key.
            if (YFCCommon.isVoid(oInvRes.getInventory_Tag_Key()) == false) {
                oInv.oTag = YFS_Inventory_TagDBHome.getInstance().selectWithPK(
                    oEnv, oInvRes.getInventory_Tag_Key());
            }

            oInv.tRequiredShipDate = (oInvRes.getShip_Date()).getYTimestamp();
            oInv.dRequiredQty = oInvRes.getQuantity();

            // The reservation's quantity is set to 0 in memory while the struct keeps the
            // original, so the reservation passed along carries quantity 0 and the change passed
            // is the negated original, -8 for a quantity of 8.
            oInvRes.setQuantity(0D);
            // The owning organization is resolved through the availability manager before the
            // event data is handed over.
            oInv.oOrganization = oAvailMgr.getOrganization(oEnv, oInv,
                oInvRes.getOwner_Key());
            YFSAvailabilityManagerImpl.getInstance()
                .putRsrvDataToMapOrRaiseEvent(oEnv, oInv, oInvRes,
                    -1D * oInv.dRequiredQty, null);
        }
    }
    
    /**
     * Pages inventory items not modified since the purge-until date, after the last buffered
     * InventoryItemKey. Eligibility is not checked here but per item in purgeInventoryItem, which
     * moves MODIFYTS forward on items still in use so they drop out of later pages until they age
     * again.
     */
    private void createInventoryItemMessages(YFSContext oEnv, YFCElement oLastMessageElem, int iNumTasksToBuffer,
			List oList) {
		cat.beginTimer("createInventoryItemMessages");

        if (cat.isVerboseEnabled()) {
            cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":"
                + YFCLogUtil.toString(oLastMessageElem) + ":"
                + iNumTasksToBuffer + ":" + YFCLogUtil.toString(oList));
        }

        try {
            // A budget of zero or less, possible once summary documents have taken their slots,
            // skips the query.
            if (iNumTasksToBuffer <= 0) {

                // Do not buffer more.
                return;
            }

            String sTableKey = null;

            if (oLastMessageElem != null) {
                sTableKey = oLastMessageElem.getAttribute("InventoryItemKey");
            }

            // The key from the last message bounds the page.
            PLTQueryBuilder qBldr = getInventoryItemListWC(oEnv, sTableKey);

            YFS_Inventory_ItemDBHome.getInstance().listWithWhere(oEnv, qBldr,
                oList, iNumTasksToBuffer);
        } finally {
            cat.endTimer("createInventoryItemMessages");
        }
		
	}
    
   /**
    * Condition for item candidates: MODIFYTS before the purge-until timestamp, key above sTableKey
    * when given, and the enterprise's organization when one is set, ordered by item key.
    */
   private PLTQueryBuilder getInventoryItemListWC(YFSContext oEnv, String sTableKey) {
        PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Inventory_ItemDBHome
            .getInstance());

        qBldr.appendYTimestamp("MODIFYTS", "<", getPurgeUntilDate(oEnv).getYTimestamp());

        if (YFCUtils.isVoid(sTableKey) == false) {
            qBldr.appendAND().appendString("INVENTORY_ITEM_KEY", ">",
                sTableKey);
        }

        if (YFCObject.isVoid(getEnterpriseCode()) == false) {
            qBldr.appendAND().appendString("ORGANIZATION_CODE", "=", getEnterpriseCode());
        }

        qBldr.appendOrderBy("INVENTORY_ITEM_KEY");

        return qBldr;
    }
   
   /**
    * Locks the item through the inventory cache, then either deletes it together with its related
    * rows in ten tables, or, when isInvItemEligibleForPurge finds a blocking row, only updates
    * MODIFYTS.
    */
   private void purgeInventoryItem(YFSContext oEnv,  String sInvItemKey) {
	   cat.beginTimer("purgeInventoryItem");

       if (cat.isVerboseEnabled()) {
           cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":" + sInvItemKey);
       } 
       
       // The third argument asks getInventoryItemWithLock for the locked read; a null result means
       // the item no longer exists and nothing happens.
       YFS_Inventory_Item oInvItem = INVFactory.getCache(oEnv).getInventoryItemWithLock(oEnv, sInvItemKey, true);
       
       if (oInvItem != null) {
    	   
    	   if (isInvItemEligibleForPurge(oEnv, oInvItem)) {
    		   //Raise purge event
        	   PrgCallUE(oEnv,  YFS_Inventory_Item.getTableCode(), sInvItemKey);
    
    	       YFCStatisticsContext oCtx = YFCStatisticsContextFactory.getContext();
    	      // One builder is reused for every delete; getWhereClauseForDelete clears it and sets
    	      // the target home each time.
    	      PLTQueryBuilder pltQueryBuilder = new PLTQueryBuilder(true);
              YFCEntityDBHome oDBHome =  (YFCEntityDBHome)YFS_Inventory_ActivityDBHome.getInstance();
              getWhereClauseForDelete(sInvItemKey, pltQueryBuilder, oDBHome);
              // Each delete returns its row count, which is logged and added to a per-table
              // statistic.
              int iRetVal = ((YFS_Inventory_ActivityDBHome)oDBHome).deleteWithWhere(oEnv, pltQueryBuilder);
              cat.debug("Number of records deleted in YFS_Inventory_Activity : " + iRetVal);
              if (oCtx != null) { 
            	  oCtx.addToStatistic("NumInventoryActivitiesPurged", iRetVal);
              }
              
              oDBHome =  (YFCEntityDBHome)YFS_Inventory_AlertsDBHome.getInstance();
              getWhereClauseForDelete(sInvItemKey, pltQueryBuilder, oDBHome);
              iRetVal = ((YFS_Inventory_AlertsDBHome)oDBHome).deleteWithWhere(oEnv, pltQueryBuilder);
              cat.debug("Number of records deleted in YFS_Inventory_Alerts : " + iRetVal);
              if (oCtx != null) { 
            	  oCtx.addToStatistic("NumInventoryAlertsPurged", iRetVal);
              }
              
              oDBHome =  (YFCEntityDBHome)YFS_Inventory_Alert_DetailDBHome.getInstance();
              getWhereClauseForDelete(sInvItemKey, pltQueryBuilder, oDBHome);
              iRetVal = ((YFS_Inventory_Alert_DetailDBHome)oDBHome).deleteWithWhere(oEnv, pltQueryBuilder);
              cat.debug("Number of records deleted in YFS_Inventory_Alert_Detail : " + iRetVal);
              if (oCtx != null) { 
            	  oCtx.addToStatistic("NumInventoryAlertDetailsPurged", iRetVal);
    		  }
    		  
    		  oDBHome =  (YFCEntityDBHome)INV_Inventory_Alert_Detail_RelationshipDBHome.getInstance();
              getWhereClauseForDelete(sInvItemKey, pltQueryBuilder, oDBHome);
              iRetVal = ((INV_Inventory_Alert_Detail_RelationshipDBHome)oDBHome).deleteWithWhere(oEnv, pltQueryBuilder);
              cat.debug("Number of records deleted in INV_Inventory_Alert_Detail_Relationship : " + iRetVal);
              if (oCtx != null) { 
            	  oCtx.addToStatistic("NumInventoryAlertDtlRelationsPurged", iRetVal);
             } 
              
    		  oDBHome =  (YFCEntityDBHome)INV_Inventory_Item_LockDBHome.getInstance();
              getWhereClauseForDelete(sInvItemKey, pltQueryBuilder, oDBHome);
              iRetVal = ((INV_Inventory_Item_LockDBHome)oDBHome).deleteWithWhere(oEnv, pltQueryBuilder);
              cat.debug("Number of records deleted in INV_Inventory_Item_Lock : " + iRetVal);
              if (oCtx != null) { 
            	  oCtx.addToStatistic("NumInventoryItemLocksPurged", iRetVal);
    		  }
              
              oDBHome =  (YFCEntityDBHome)YFS_Inventory_Pending_AdjDBHome.getInstance();
              getWhereClauseForDelete(sInvItemKey, pltQueryBuilder, oDBHome);
              iRetVal = ((YFS_Inventory_Pending_AdjDBHome)oDBHome).deleteWithWhere(oEnv, pltQueryBuilder);
              cat.debug("Number of records deleted in YFS_Inventory_Pending_Adj : " + iRetVal);
              if (oCtx != null) { 
            	  oCtx.addToStatistic("NumInventoryPendingAdjustmentsPurged", iRetVal);
              } 
              
              oDBHome =  (YFCEntityDBHome)YFS_Inventory_Item_Node_CostDBHome.getInstance();
              getWhereClauseForDelete(sInvItemKey, pltQueryBuilder, oDBHome);
              iRetVal = ((YFS_Inventory_Item_Node_CostDBHome)oDBHome).deleteWithWhere(oEnv, pltQueryBuilder);
              cat.debug("Number of records deleted in YFS_Inventory_Item_Node_Cost : " + iRetVal);
              if (oCtx != null) { 
            	  oCtx.addToStatistic("NumInventoryItemNodeCostsPurged", iRetVal);
              }
              
              // Matches are deleted before shipments and receipts because their condition is a
              // pair of subqueries over this item's shipment and receipt rows; deleting those
              // first would empty the subqueries and leave the matches in place.
              oDBHome =  (YFCEntityDBHome)YFS_Inventory_MatchDBHome.getInstance();
              getWhereClauseForDelete(sInvItemKey, pltQueryBuilder, oDBHome);
              iRetVal = ((YFS_Inventory_MatchDBHome)oDBHome).deleteWithWhere(oEnv, pltQueryBuilder);
              cat.debug("Number of records deleted in YFS_Inventory_Match : " + iRetVal);
              if (oCtx != null) { 
            	  oCtx.addToStatistic("NumInventoryMatchesPurged", iRetVal);
              }
              
              // Shipments and receipts are deleted regardless of posted quantity; the eligibility
              // check already required that none of them is still partly unposted.
              oDBHome =  (YFCEntityDBHome)YFS_Inventory_ShipmentDBHome.getInstance();
              getWhereClauseForDelete(sInvItemKey, pltQueryBuilder, oDBHome);
              iRetVal = ((YFS_Inventory_ShipmentDBHome)oDBHome).deleteWithWhere(oEnv, pltQueryBuilder);
              cat.debug("Number of records deleted in YFS_Inventory_Shipment : " + iRetVal);
              if (oCtx != null) { 
            	  oCtx.addToStatistic("NumInventoryShipmentsPurged", iRetVal);
              }
              
              oDBHome =  (YFCEntityDBHome)YFS_Inventory_ReceiptDBHome.getInstance();
              getWhereClauseForDelete(sInvItemKey, pltQueryBuilder, oDBHome);
              iRetVal = ((YFS_Inventory_ReceiptDBHome)oDBHome).deleteWithWhere(oEnv, pltQueryBuilder);
              cat.debug("Number of records deleted in YFS_Inventory_Receipt : " + iRetVal);
              if (oCtx != null) { 
            	  oCtx.addToStatistic("NumInventoryReceiptsPurged", iRetVal);
              }
              
    		  // The item itself is counted and then purged last through the inherited purge, after
    		  // its related rows are gone.
    		  if (oCtx != null) { 
    	    	  oCtx.addToStatistic("NumInventoryItemsPurged", 1.0);
    	      }
    		  
    		  purge(oEnv, (YFCEntity)oInvItem);
    	   } else {
    		   // Not eligible yet: refresh MODIFYTS so the item is re-evaluated in a later run.
    		   oInvItem.setModifyts(oEnv.getDBDate());
    		   oInvItem.update();
    	   }
    	  
       }
 	  
       cat.endTimer("purgeInventoryItem");
	   
   }
   
  
   /**
    * Returns false at the first table in colEntitiesToCheckForInvItemPurge that holds a related
    * row, and true when none does. One builder is rebuilt per table by getWhereClauseForSelect.
    */
   private static boolean isInvItemEligibleForPurge(YFSContext oEnv, YFS_Inventory_Item oInvItem) {
	   cat.beginTimer("isInvItemEligibleForPurge");
 	   PLTQueryBuilder qBldr = new PLTQueryBuilder(true);
 	   
       for (Iterator<YFCEntityDBHome> iter = colEntitiesToCheckForInvItemPurge.iterator(); iter.hasNext();) {
    	   
        	YFCEntityDBHome oDBHome = (YFCEntityDBHome)iter.next();
        	
        	getWhereClauseForSelect(oInvItem, qBldr, oDBHome);
        	
        	// Only existence matters: any returned entity blocks the purge, and the timer is ended
        	// on both return paths.
        	if ( oDBHome.selectEntityWithWhereClause(oEnv, qBldr, false, false, null) != null ) {
        		if (cat.isDebugEnabled()) {
        			cat.debug("Inventory item related record exists in " + oDBHome.getTableName());
        		}
        		cat.endTimer("isInvItemEligibleForPurge");
        		return false;
        	}
 
       }
       cat.endTimer("isInvItemEligibleForPurge");
       return true;
   }
   
   /**
    * Writes into qBldr the condition under which a row of oDBHome's table still ties the item to
    * live data, chosen by table name. Most tables match on INVENTORY_ITEM_KEY; node control and
    * IBA triggers match item id, UOM, product class and organization; ownership transfers match
    * either side; pending adjustments, shipments, receipts and matches add a status or quantity
    * test.
    */
   public static void  getWhereClauseForSelect(
           YFS_Inventory_Item oInvItem,
		   PLTQueryBuilder qBldr,
		   YFCEntityDBHome oDBHome) {
	   
	   //Clear the QB and set the DBHome against which the QB is to be applied for the where clause method
	   qBldr.clear();
	   // The home is set before the switch so the appended conditions are built for that table.
	   qBldr.setCurrentDBHome(oDBHome);
	   
	   switch (oDBHome.getTableName()) {
	   //Match on inventory item key
	   case "YFS_INVENTORY_SUPPLY":
	   case "YFS_INVENTORY_SUPPLY_ADDNL":
	   case "YFS_INVENTORY_SUPPLY_TEMP":	   
	   case "YFS_INVENTORY_DEMAND":
	   case "YFS_INVENTORY_DEMAND_ADDNL":
	   case "YFS_INVENTORY_RESERVATION":
	   case "YFS_INVENTORY_TAG":
	   case "YFS_GLOBAL_SERIAL_NUM":
       case "YFS_ITEM_NODE_VELOCITY_DUMP":
       case "YFS_ITEM_NODE_VELOCITY":		 
	   	   qBldr.appendString("INVENTORY_ITEM_KEY", "=", oInvItem.getInventory_Item_Key());
	   	   break;
	   //Match on item, UOM, product class and organization
	   case "YFS_INVENTORY_NODE_CONTROL":
	   case "YFS_IBA_TRIGGER":	   
		   // These tables carry item attributes rather than an inventory item key, so all four
		   // attributes are compared.
		   qBldr.appendString("ITEM_ID", "=", oInvItem.getItem_Id());
		   qBldr.appendAND().appendString("UOM", "=", oInvItem.getUom());
		   qBldr.appendAND().appendString("PRODUCT_CLASS", "=", oInvItem.getProduct_Class());
		   qBldr.appendAND().appendString("ORGANIZATION_CODE", "=", oInvItem.getOrganization_Code());
		   break;
	   //ItemID, UOM and PC for to's and froms
	   case "YFS_INV_OWN_TRANSFER_RCD":
		   qBldr.appendString("PRODUCT_CLASS", "=", oInvItem.getProduct_Class());
		   qBldr.appendAND().appendOpenParenthesis();
		   // The from and to sides are each grouped and ORed inside an outer parenthesis, so the
		   // product class condition applies to both.
		   qBldr.appendOpenParenthesis().appendString("FROM_ITEM_ID", "=", oInvItem.getItem_Id());
		   qBldr.appendAND().appendString("FROM_UOM", "=", oInvItem.getUom());
		   qBldr.appendAND().appendString("FROM_ORGANIZATION_CODE", "=", oInvItem.getOrganization_Code());
		   qBldr.appendCloseParenthesis().appendOR();
		   qBldr.appendOpenParenthesis().appendString("TO_ITEM_ID", "=", oInvItem.getItem_Id());
		   qBldr.appendAND().appendString("TO_UOM", "=", oInvItem.getUom());
		   qBldr.appendAND().appendString("TO_ORGANIZATION_CODE", "=", oInvItem.getOrganization_Code());
		   qBldr.appendCloseParenthesis();
		   qBldr.appendCloseParenthesis();
		   break;
      //Inv item key and Status check		   
	   case "YFS_INVENTORY_PENDING_ADJ":	   
	   	   qBldr.appendString("INVENTORY_ITEM_KEY", "=", oInvItem.getInventory_Item_Key());
	   	   // Pending adjustments with STATUS '02' do not block the purge.
	   	   qBldr.appendAND().appendString("STATUS", "<>", "02");
	   	   break;
	   //Inv item key and posted quantity check
	   case "YFS_INVENTORY_SHIPMENT":
	   case "YFS_INVENTORY_RECEIPT":
		   qBldr.appendString("INVENTORY_ITEM_KEY", "=", oInvItem.getInventory_Item_Key());
		   // Only rows not yet fully posted block the purge: quantity 10 with 10 posted does not,
		   // while 6 posted does. Fully posted rows are removed later through
		   // getWhereClauseForDelete.
		   qBldr.appendAND().append(" POSTED_QUANTITY < QUANTITY ");
		   break;
	   case "YFS_INVENTORY_MATCH":
		   // A match blocks the purge when its status is not '02' and both its shipment and its
		   // receipt belong to this item; the two subqueries list this item's shipment and receipt
		   // keys.
		   qBldr.appendString("STATUS", "<>", "02").appendAND();
		   PLTQueryBuilder shpInnerQry = new PLTQueryBuilder((YFCEntityDBHome)YFS_Inventory_ShipmentDBHome.getInstance(), false);
		   shpInnerQry.append(" SELECT INVENTORY_SHIPMENT_KEY FROM YFS_INVENTORY_SHIPMENT WHERE ");
		   shpInnerQry.appendString("INVENTORY_ITEM_KEY", "=", oInvItem.getInventory_Item_Key());   
		   qBldr.append("INVENTORY_SHIPMENT_KEY IN ").appendOpenParenthesis().appendQueryBuilder(shpInnerQry).appendCloseParenthesis(); 
		   qBldr.appendAND();
		   PLTQueryBuilder rcptInnerQry = new PLTQueryBuilder((YFCEntityDBHome)YFS_Inventory_ReceiptDBHome.getInstance(), false);
		   rcptInnerQry.append(" SELECT INVENTORY_RECEIPT_KEY FROM YFS_INVENTORY_RECEIPT WHERE ");
		   rcptInnerQry.appendString("INVENTORY_ITEM_KEY", "=", oInvItem.getInventory_Item_Key());   
		   qBldr.append(" INVENTORY_RECEIPT_KEY IN ").appendOpenParenthesis().appendQueryBuilder(rcptInnerQry).appendCloseParenthesis();	
		   break;
	   //Match on inventory item key
	   case "YFS_INVENTORY_AUDIT":
		   qBldr.appendString("INVENTORY_ITEM_KEY", "=", oInvItem.getInventory_Item_Key());
		   break;
	   //Other tables need not be checked
	   default:
		   break;
	   }
   }
   
   
   /**
    * Builds the delete condition for one related table of the item being purged. Nine tables are
    * matched by INVENTORY_ITEM_KEY alone; matches are found through the item's shipment and
    * receipt keys, both of which must belong to the item.
    */
   public static void  getWhereClauseForDelete(String sInvItemKey, PLTQueryBuilder qBldr, YFCEntityDBHome oDBHome) {
	   
	   //Clear the QB and set the DBHome against which the QB is to be applied for the where clause method
	   qBldr.clear();
	   // Clearing first lets purgeInventoryItem pass the same builder for every table.
	   qBldr.setCurrentDBHome(oDBHome);
	   
	   switch (oDBHome.getTableName()) {
	   //Delete all records of the inventory item
	   case "YFS_INVENTORY_ACTIVITY":
	   case "YFS_INVENTORY_ALERTS":
	   case "YFS_INVENTORY_ALERT_DETAIL":	   
	   case "INV_ALERT_DTL_RELATIONSHIP":
	   case "INV_INVENTORY_ITEM_LOCK":
	   case "YFS_INVENTORY_PENDING_ADJ":
	   case "YFS_INVENTORY_SHIPMENT":
	   case "YFS_INVENTORY_RECEIPT":
	   case "YFS_INVENTORY_ITEM_NOD_COST":	   	   
	   	   qBldr.appendString("INVENTORY_ITEM_KEY", "=", sInvItemKey);
	   	   break;
 	   case "YFS_INVENTORY_MATCH":
		   // Same subquery pair as in getWhereClauseForSelect but without the status test, so
		   // every match tied to both a shipment and a receipt of this item is deleted.
		   PLTQueryBuilder shpInnerQry = new PLTQueryBuilder((YFCEntityDBHome)YFS_Inventory_ShipmentDBHome.getInstance(), false);
		   shpInnerQry.append(" SELECT INVENTORY_SHIPMENT_KEY FROM YFS_INVENTORY_SHIPMENT WHERE ");
		   shpInnerQry.appendString("INVENTORY_ITEM_KEY", "=", sInvItemKey);   
		   qBldr.append("INVENTORY_SHIPMENT_KEY IN ").appendOpenParenthesis().appendQueryBuilder(shpInnerQry).appendCloseParenthesis(); 
		   qBldr.appendAND();
		   PLTQueryBuilder rcptInnerQry = new PLTQueryBuilder((YFCEntityDBHome)YFS_Inventory_ReceiptDBHome.getInstance(), false);
		   rcptInnerQry.append(" SELECT INVENTORY_RECEIPT_KEY FROM YFS_INVENTORY_RECEIPT WHERE ");
		   rcptInnerQry.appendString("INVENTORY_ITEM_KEY", "=", sInvItemKey);   
		   qBldr.append(" INVENTORY_RECEIPT_KEY IN ").appendOpenParenthesis().appendQueryBuilder(rcptInnerQry).appendCloseParenthesis();	
		   break;
	   default:
		   break;
	   }
   }
}
