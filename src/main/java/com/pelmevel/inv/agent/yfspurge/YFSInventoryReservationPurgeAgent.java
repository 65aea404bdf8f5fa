/*
 * Purges inventory reservations that have expired or whose quantity is zero or less, for items
 * owned by the agent's enterprise, and reverses their demand. getPurgeJobs runs only when, on the
 * first call, the enterprise is its own inventory organization. It then pages through qualifying
 * reservations in key order, one document per reservation key. purge locks and deletes each
 * reservation after the user exit and a statistic update. updateReservedDemand then lowers
 * reserved demand by the reservation's quantity, may raise a reservation-change event, and cached
 * reservation pool consumption details are persisted. getPendingJobCount counts reservations past
 * their expiration date.
 */
package com.pelmevel.inv.agent.yfspurge;

import com.pelmevel.inv.business.inventory.YFSAvailabilityManagerImpl;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ReservationDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_TagDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Reservation;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFSInventoryUpdate;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.agent.server.purge.YCPAbstractPurgeAgent;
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
import com.pelmevel.yfs.core.YFSEventManager;
import com.pelmevel.yfs.japi.YFSEnvironment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;

public class YFSInventoryReservationPurgeAgent extends YCPAbstractPurgeAgent
{
    private static YFCLogCategory cat = YFCLogCategory.instance(YFSInventoryReservationPurgeAgent.class);
    /**
     * Returns null either when the enterprise check fails or when no reservations qualify;
     * otherwise it returns one job document per reservation found, up to NumRecordsToBuffer
     * (default 5000).
     */
    public List getPurgeJobs(YFSEnvironment env, Document criteria, Document lastMessageCreated)
    {
        List oDocList;
        cat.beginTimer("getPurgeJobs");
        try
        {
            if(cat.isVerboseEnabled())
                cat.verbose((new StringBuilder()).append("Parameters:").append(YFCLogUtil.toString(env)).append(":").append(YFCLogUtil.toString(criteria)).append(":").append(YFCLogUtil.toString(lastMessageCreated)).toString());
            oDocList = null;
            YFCElement oCritElem = YFCDocument.getDocumentFor(criteria).getDocumentElement();
            int iNumTasksToBuffer = oCritElem.getIntAttribute("NumRecordsToBuffer", 5000);
            YFCElement oLastMessageElem = null;
            // The organization check runs only on the first call, when no last message exists;
            // later calls in the same run skip it and only continue paging.
            if(lastMessageCreated == null && !isInventoryOrg((YFSContext)env, getEnterpriseCode()))
                return null;
            if(lastMessageCreated != null)
                oLastMessageElem = YFCDocument.getDocumentFor(lastMessageCreated).getDocumentElement();
            List colPurge = getInventoryReservations((YFSContext)env, oLastMessageElem, iNumTasksToBuffer);
            if(colPurge.size() > 0)
            {
                oDocList = new ArrayList(colPurge.size());
                for(Iterator i = colPurge.iterator(); i.hasNext();)
                {
                    YFS_Inventory_Reservation oObj = (YFS_Inventory_Reservation)i.next();
                    // The job root is named Inventory and carries InventoryReservationKey, the
                    // attribute purge reads.
                    YFCDocument oDoc = YFCDocument.createDocument("Inventory");
                    YFCElement root = oDoc.getDocumentElement();
                    root.setAttribute("InventoryReservationKey", oObj.getInventory_Reservation_Key());
                    oDocList.add(oDoc.getDocument());
                }

            }
        }
        finally
        {
            cat.endTimer("getPurgeJobs");
        }
        return oDocList;
    }

    /**
     * True only when the organization's inventory organization code equals its own code, meaning
     * it keeps its own inventory.
     */
    private static boolean isInventoryOrg(YFSContext oEnv, String sOrgCode)
    {
        if(cat.isVerboseEnabled())
            cat.verbose((new StringBuilder()).append("Parameters:").append(YFCLogUtil.toString(oEnv)).append(":").append(sOrgCode).toString());
        YFS_Organization oOrg = YCPFactory.getInstance().getOrganization(oEnv, sOrgCode);
        if(YFCUtils.equals(sOrgCode, oOrg.getInventory_Organization_Code()))
            return true;
        else
            return false;
    }

    private List getInventoryReservations(YFSContext oEnv, YFCElement oLastMessageElem, int iNumTasksToBuffer)
    {
        cat.beginTimer("getInventoryReservations");
        try
        {
            if(cat.isVerboseEnabled())
                cat.verbose((new StringBuilder()).append("Parameters:").append(YFCLogUtil.toString(oEnv)).append(":").append(YFCLogUtil.toString(oLastMessageElem)).append(":").append(iNumTasksToBuffer).toString());
            String sTableKey = null;
            // On the first batch the key stays null, so the query gets no resume filter.
            if(oLastMessageElem != null)
                sTableKey = oLastMessageElem.getAttribute("InventoryReservationKey");
            PLTQueryBuilder bldr = getInventoryReservationWC(oEnv, sTableKey);
            return YFS_Inventory_ReservationDBHome.getInstance().listWithWhere(oEnv, bldr, iNumTasksToBuffer);
        }
        finally
        {
            cat.endTimer("getInventoryReservations");
        }
    }

    PLTQueryBuilder getInventoryReservationWC(YFSContext oEnv, String sTableKey)
    {
        StringBuffer sWhereClause = new StringBuffer();
        sWhereClause.append(" WHERE (YFS_INVENTORY_RESERVATION.EXPIRATION_DATE < " + YFCCommon.formatTimestampForSQL(oEnv.getDBDate()));
        sWhereClause.append(" OR YFS_INVENTORY_RESERVATION.QUANTITY <= 0)");
        if(!YFCUtils.isVoid(sTableKey))
            sWhereClause.append(" AND INVENTORY_RESERVATION_KEY > '" + sTableKey + "'");
        sWhereClause.append(" AND EXISTS (SELECT INVENTORY_ITEM_KEY FROM YFS_INVENTORY_ITEM B WHERE ORGANIZATION_CODE = '");
        sWhereClause.append(getEnterpriseCode() + "' AND YFS_INVENTORY_RESERVATION.INVENTORY_ITEM_KEY = B.INVENTORY_ITEM_KEY)");
        sWhereClause.append(" ORDER BY INVENTORY_RESERVATION_KEY ");
        // The conditions built are: expiration date before the database date OR quantity at most
        // zero; key after the last key when one is given; and an EXISTS subquery tying the
        // reservation's item to the enterprise.
        PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Inventory_ReservationDBHome.getInstance());
        // The parenthesis opened here is closed by the next appended text, which groups the OR;
        // without it, the later AND filters would bind only to the quantity test.
        qBldr.appendOpenParenthesis().appendYDate("YFS_INVENTORY_RESERVATION.EXPIRATION_DATE", "<", oEnv.getDBDate());
        qBldr.append(" OR YFS_INVENTORY_RESERVATION.QUANTITY <= 0)");
        if(!YFCUtils.isVoid(sTableKey))
            qBldr.appendAND().appendString("INVENTORY_RESERVATION_KEY", ">", sTableKey);
        qBldr.append(" AND EXISTS (SELECT INVENTORY_ITEM_KEY FROM YFS_INVENTORY_ITEM B WHERE ");
        // Column conditions between the two setCurrentTable calls are built against the item table
        // inside the subquery, and the reservation table is restored before the join condition.
        qBldr.setCurrentTable(YFS_Inventory_Item.getTableCode());
        qBldr.appendString("ORGANIZATION_CODE", "=", getEnterpriseCode());
        qBldr.setCurrentTable(YFS_Inventory_Reservation.getTableCode());
        qBldr.appendAND().append(" YFS_INVENTORY_RESERVATION.INVENTORY_ITEM_KEY = B.INVENTORY_ITEM_KEY)");
        // Key order matches the greater-than resume filter used by the next getPurgeJobs call.
        qBldr.appendOrderBy("INVENTORY_RESERVATION_KEY");
        return qBldr;
    }

    public void purge(YFSEnvironment env, Document executionMessage)
    {
        cat.beginTimer("purge");
        try
        {
            if(cat.isVerboseEnabled())
                cat.verbose((new StringBuilder()).append("Parameters:").append(YFCLogUtil.toString(env)).append(":").append(YFCLogUtil.toString(executionMessage)).toString());
            YFCStatisticsContext oCtx = YFCStatisticsContextFactory.getContext();
            YFCElement oExecMessageElem = YFCDocument.getDocumentFor(executionMessage).getDocumentElement();
            String sTableKey = oExecMessageElem.getAttribute("InventoryReservationKey");
            // If the row no longer exists, the job ends without calling the exit, counting or
            // touching demand.
            YFS_Inventory_Reservation oDbBase = YFS_Inventory_ReservationDBHome.getInstance().selectWithPKForUpdWait((YFSContext)env, sTableKey);
            if(oDbBase == null)
                return;
            PrgCallUE((YFSContext)env, YFS_Inventory_Reservation.getTableCode(), sTableKey);
            // The statistics context can be null, and then no counter is kept; otherwise each
            // purged reservation adds 1.
            if(oCtx != null)
                oCtx.addToStatistic("NumInventoryReservationsPurged", 1.0D);
            // The row is deleted first, while updateReservedDemand works from the in-memory
            // oDbBase, so the original quantity is still available.
            purge((YFSContext)env, (YFCEntity)oDbBase);
            updateReservedDemand((YFSContext)env, oDbBase);
            INVFactory.getCache((YFSContext)env).persistCachedResPoolConsmptnDtls((YFSContext)env);
        }
        finally
        {
            cat.endTimer("purge");
        }
    }

    /**
     * Does nothing unless the quantity is above zero or the INVENTORY_CHANGE/RESERVATION_CHANGE
     * event is configured. For example, an expired reservation of 10 has its demand lowered by 10,
     * while a zero-quantity one with the event configured raises the event with a change of 0 and
     * leaves demand alone.
     */
    private void updateReservedDemand(YFSContext oEnv, YFS_Inventory_Reservation oInvRes)
    {
        YFSEventManager oEventManager = new YFSEventManager();
        boolean bIsRCEventReqd = oEventManager.isRaiseEventReqd(oEnv, "INVENTORY_CHANGE", "RESERVATION_CHANGE");
        if(YFCDoubleUtils.greaterThan(oInvRes.getQuantity(), 0.0D) || bIsRCEventReqd)
        {
            YFSAvailabilityManager oAvailMgr = INVFactory.getInstance().getAvailabilityManager(oEnv, oInvRes.getOwner_Key());
            YFSInventoryUpdate oUpd = INVFactory.getInstance().getInventoryUpdate(oEnv, oInvRes.getOwner_Key());
            YFS_Inventory_Item oInvItem = YFS_Inventory_ItemDBHome.getInstance().selectWithPK(oEnv, oInvRes.getInventory_Item_Key());
            // A reservation whose inventory item is gone is skipped, with no event and no demand
            // change.
            if(oInvItem == null)
                return;
            YFS_INVENTORY_MAIN_STRUCT oInv = oAvailMgr.getInvMainStruct(oEnv, oInvItem.getItem_Id(), oInvItem.getUom(), oInvItem.getProduct_Class(), oInvRes.getSegment(), null, oInvRes.getShipnode_Key(), oInvRes.getShip_Date(), oInvRes.getOwner_Key(), null, oInvRes.getOwner_Key(), null);
            oInv.sDemandType = oInvRes.getDemand_Type();
            // A reservation without a demand type is treated as RESERVED demand.
            if(YFCCommon.isVoid(oInv.sDemandType))
                oInv.sDemandType = "RESERVED";
            oInv.sInventoryItemKey = oInvRes.getInventory_Item_Key();
            oInv.sInventoryTagKey = oInvRes.getInventory_Tag_Key();
            oInv.tRequiredShipDate = oInvRes.getShip_Date().getYTimestamp();
            // The quantity is copied here, before the event branch sets the reservation's quantity
            // to zero, so both the event and the demand change use the original value.
            oInv.dRequiredQty = oInvRes.getQuantity();
            oInv.sReservationId = oInvRes.getReservation_Id();
            if(!YFCCommon.isVoid(oInvRes.getDelivery_Method()))
                oInv.colDeliveryMethod.add(oInvRes.getDelivery_Method());
            if(!YFCCommon.isVoid(oInvRes.getInventory_Tag_Key()))
            {
                oInv.oTag = YFS_Inventory_TagDBHome.getInstance().selectWithPK(oEnv, oInvRes.getInventory_Tag_Key());
                oInv.sTagNumber = oInv.oTag.getTag_Number();
            }
            if(!YFCCommon.isVoid(oInvRes.getSegment()))
                oInv.sSegment = oInvRes.getSegment();
            if(!YFCCommon.isVoid(oInvRes.getSegment_Type()))
                oInv.sSegmentType = oInvRes.getSegment_Type();
            // With the event configured and a quantity of 7, the reservation is zeroed and the
            // event is given a change of -7.
            if(bIsRCEventReqd)
            {
                oInvRes.setQuantity(0.0D);
                oInv.oOrganization = oAvailMgr.getOrganization(oEnv, oInv, oInvRes.getOwner_Key());
                YFSAvailabilityManagerImpl.getInstance().putRsrvDataToMapOrRaiseEvent(oEnv, oInv, oInvRes, -1D * oInv.dRequiredQty, null);
            }
            // Demand is lowered only for a positive quantity, by the negated amount, and the cache
            // is persisted right after that change.
            if(YFCDoubleUtils.greaterThan(oInv.dRequiredQty, 0.0D))
            {
                oInv.oNewDemand = oAvailMgr.constructDemandFromInput(oEnv, oInv, oInv.sDemandType);
                oUpd.adjustDemand(oEnv, oInv, oInv.oNewDemand, -1D * oInv.dRequiredQty);
                INVFactory.getCache(oEnv).persistCachedResPoolConsmptnDtls(oEnv);
            }
        }
    }

    /**
     * Counts reservations whose expiration date is earlier than the database date, using one count
     * query.
     */
    public long getPendingJobCount(YFSContext ctx, YFCElement elemCriteria)
    {
        cat.beginTimer("getPendingJobCount");
        long lRetVal = 0L;
        PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)com.pelmevel.shared.dbclasses.YFS_Inventory_ReservationDBHome.getInstance());
        qBldr.appendYDate("YFS_INVENTORY_RESERVATION.EXPIRATION_DATE", "<", ctx.getDBDate());
        lRetVal += com.pelmevel.shared.dbclasses.YFS_Inventory_ReservationDBHome.getInstance().countWithWhere(ctx, qBldr);
        cat.endTimer("getPendingJobCount");
        return lRetVal;
    }
}
