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
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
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

/**
 * Purges inventory reservations of the agent's enterprise that have expired
 * or have no quantity left, and releases the reserved demand they still hold.
 */

public class YFSInventoryReservationPurgeAgent extends
		com.pelmevel.ycp.agent.server.purge.YCPAbstractPurgeAgent {

	private static YFCLogCategory cat = YFCLogCategory.instance(YFSInventoryReservationPurgeAgent.class);
	
	
	/**
	 * @see com.pelmevel.ycp.agent.server.purge.YCPAbstractPurgeAgent#getPurgeJobs(com.pelmevel.yfs.japi.YFSEnvironment, org.w3c.dom.Document, org.w3c.dom.Document)
	 */
	public List getPurgeJobs(YFSEnvironment env, Document criteria,	Document lastMessageCreated) {
		// The timer is ended in the finally block, so it stops even on the early null return.
		cat.beginTimer("getPurgeJobs");

		try {
			if (YFCLogManager.verboseEnabled) {
				cat.verbose("Parameters:" + YFCLogUtil.toString(env) + ":" + 
						YFCLogUtil.toString(criteria) + ":" + 
						YFCLogUtil.toString(lastMessageCreated));
			}
			List oDocList=null;
			
			YFCElement oCritElem = YFCDocument.getDocumentFor(criteria).getDocumentElement();
			
			int iNumTasksToBuffer = oCritElem.getIntAttribute("NumRecordsToBuffer", 5000);

			YFCElement oLastMessageElem = null;
			
			// The organization check runs only on the first trigger; later triggers go straight
			// on, because a batch was already produced for this enterprise.
			if (lastMessageCreated == null) {
				// Check if this is the inventory organization code
				if ((isInventoryOrg((YFSContext)env, getEnterpriseCode()))) {
				} else {
					// An enterprise that is not its own inventory organization gets no jobs.
					return null;
				}
			}

			if (lastMessageCreated != null) {
				oLastMessageElem = YFCDocument.getDocumentFor(lastMessageCreated).getDocumentElement();
			}

			List colPurge = getInventoryReservations((YFSContext)env, oLastMessageElem, iNumTasksToBuffer);

			// the last item is used as a restart key
			if (colPurge.size() > 0) {
				oDocList = new ArrayList(colPurge.size());
				for (Iterator i = colPurge.iterator(); i.hasNext(); ) {
					YFS_Inventory_Reservation oObj = (YFS_Inventory_Reservation) i.next();
					// Each message carries only the reservation key; purge re-reads and locks the
					// row.
					YFCDocument oDoc = YFCDocument.createDocument("Inventory");
					YFCElement root = oDoc.getDocumentElement();
					root.setAttribute("InventoryReservationKey", oObj.getInventory_Reservation_Key());
					oDocList.add(oDoc.getDocument());
				}
			}

			return oDocList;
		} finally {
			cat.endTimer("getPurgeJobs");
		}
	}
	
	private static boolean isInventoryOrg(YFSContext oEnv, String sOrgCode) {
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":" + 
					sOrgCode);
		}
		
		YFS_Organization oOrg = YCPFactory.getInstance().getOrganization(oEnv, sOrgCode);
		// True only when the organization names itself as its inventory organization.
		if (YFCUtils.equals(sOrgCode, oOrg.getInventory_Organization_Code())) {
			return true;
		}
		return false;
	}
	
	private List getInventoryReservations(YFSContext oEnv, YFCElement oLastMessageElem, int iNumTasksToBuffer) {
		cat.beginTimer("getInventoryReservations");

		try {
			if (YFCLogManager.verboseEnabled) {
				cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":" + 
						YFCLogUtil.toString(oLastMessageElem) + ":" + 
						iNumTasksToBuffer);
			}
	
			// A null key on the first trigger leaves the restart filter out.
			String sTableKey = null;
	
			if (oLastMessageElem != null) {
				sTableKey = oLastMessageElem.getAttribute("InventoryReservationKey");
			}
	
			PLTQueryBuilder bldr = getInventoryReservationWC(oEnv, sTableKey);
	
			
			// At most iNumTasksToBuffer rows are returned per trigger.
			return YFS_Inventory_ReservationDBHome.getInstance().listWithWhere(oEnv, bldr, iNumTasksToBuffer);
		} finally {
			cat.endTimer("getInventoryReservations");
			
		}
	}

	PLTQueryBuilder getInventoryReservationWC(YFSContext oEnv, String sTableKey) {
		// This string is built but never passed on; only qBldr below goes into the query.
		StringBuffer sWhereClause = new StringBuffer();
		
		
		// The reservation rows to purge are filtered
		// on expiration_date and quantity values.
		sWhereClause.append( " WHERE (YFS_INVENTORY_RESERVATION.EXPIRATION_DATE < " + YFCCommon.formatTimestampForSQL(oEnv.getDBDate()));
		sWhereClause.append( " OR YFS_INVENTORY_RESERVATION.QUANTITY <= 0)");
		
	
		if (!YFCUtils.isVoid(sTableKey)) {
			// continue after the last row handed out by the previous trigger
			sWhereClause.append( " AND INVENTORY_RESERVATION_KEY > '" + sTableKey + "'");
		}

		// only need to process records for the agent's enterprise code.
		sWhereClause.append(" AND EXISTS (SELECT INVENTORY_ITEM_KEY FROM YFS_INVENTORY_ITEM B WHERE ORGANIZATION_CODE = '");
		sWhereClause.append(getEnterpriseCode() + "' AND YFS_INVENTORY_RESERVATION.INVENTORY_ITEM_KEY = B.INVENTORY_ITEM_KEY)");
		
		sWhereClause.append(" ORDER BY INVENTORY_RESERVATION_KEY ");

		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_ReservationDBHome.getInstance());
		// A reservation qualifies if it expired before the database date or has no quantity left,
		// for example quantity 0 or -2.
		qBldr.appendOpenParenthesis().appendYDate("YFS_INVENTORY_RESERVATION.EXPIRATION_DATE", "<", oEnv.getDBDate());
		qBldr.append(" OR YFS_INVENTORY_RESERVATION.QUANTITY <= 0)");

		if (!YFCUtils.isVoid(sTableKey)) {
			// continue after the last row handed out by the previous trigger
			qBldr.appendAND().appendString("INVENTORY_RESERVATION_KEY", ">", sTableKey);
		}

		// only need to process records for the agent's enterprise code.
		qBldr.append(" AND EXISTS (SELECT INVENTORY_ITEM_KEY FROM YFS_INVENTORY_ITEM B WHERE ");
		// The table code is switched so the organization column binds to the inventory item table
		// inside the subquery, then switched back for the join.
		qBldr.setCurrentTable(YFS_Inventory_Item.getTableCode());
		qBldr.appendString("ORGANIZATION_CODE", "=", getEnterpriseCode());
		qBldr.setCurrentTable(YFS_Inventory_Reservation.getTableCode());
		qBldr.appendAND().append(" YFS_INVENTORY_RESERVATION.INVENTORY_ITEM_KEY = B.INVENTORY_ITEM_KEY)");

		qBldr.appendOrderBy("INVENTORY_RESERVATION_KEY");
		return qBldr;
	}


	/**
	 * @see com.pelmevel.ycp.agent.server.purge.YCPAbstractPurgeAgent#purge(com.pelmevel.yfs.japi.YFSEnvironment, org.w3c.dom.Document)
	 *
	 * The reservation row is deleted and the reserved demand it held is released.
	 */
	public void purge(YFSEnvironment env, Document executionMessage) {
		cat.beginTimer("purge");
	
		try {
			if (YFCLogManager.verboseEnabled) {
				cat.verbose("Parameters:" + YFCLogUtil.toString(env) + ":" + 
														YFCLogUtil.toString(executionMessage));
			}
			YFCStatisticsContext oCtx = YFCStatisticsContextFactory.getContext();
			YFCElement oExecMessageElem = (YFCDocument.getDocumentFor(executionMessage)).getDocumentElement();
			String sTableKey = oExecMessageElem.getAttribute("InventoryReservationKey");
	
			// The row is locked for update with wait, so two agents cannot purge and release the
			// same reservation's demand.
			YFS_Inventory_Reservation oDbBase = YFS_Inventory_ReservationDBHome.getInstance().selectWithPKForUpdWait((YFSContext)env, sTableKey);

			// the row may already have been deleted
			if (oDbBase == null) {
				return;
			}

			// The user exit sees the reservation before it is deleted.
			PrgCallUE((YFSContext)env, YFS_Inventory_Reservation.getTableCode(), sTableKey);

			
			if (oCtx != null) {
				oCtx.addToStatistic("NumInventoryReservationsPurged", 1.0);
			}
			purge((YFSContext)env, oDbBase);

			// Demand is released from the in-memory copy read before the delete, so its quantity
			// and keys are still at hand.
			updateReservedDemand((YFSContext)env, oDbBase);
		} finally {
			cat.endTimer("purge");
		}
	}

	private void updateReservedDemand(YFSContext oEnv, YFS_Inventory_Reservation oInvRes) {
	
		YFSEventManager oEventManager = new YFSEventManager();
		
		boolean bIsRCEventReqd = oEventManager.isRaiseEventReqd(oEnv, "INVENTORY_CHANGE","RESERVATION_CHANGE");
		
		// The demand is updated only for a positive quantity; a zero or negative quantity gets no
		// adjustment, but still goes through the event step when the reservation change event is
		// on.
		if( YFCDoubleUtils.greaterThan(oInvRes.getQuantity(), 0.0) || bIsRCEventReqd){
			//If the quantity is greater than 0 then the reserved demand needs to be updated. Additionally if 
			//the reservation change event is turned on then the event needs to be raised
			//for the purged reservation.

			YFSAvailabilityManager oAvailMgr = INVFactory.getInstance().getAvailabilityManager();
		
			YFSInventoryUpdate oUpd = INVFactory.getInstance().getInventoryUpdate();
		
			// we need to obtain the item id, uom, product class
			YFS_Inventory_Item oInvItem = YFS_Inventory_ItemDBHome.getInstance().selectWithPK(oEnv, oInvRes.getInventory_Item_Key());

			// the item row may no longer exist
			if (oInvItem == null) {
				// Without the item row the item id, unit and product class are not known, so
				// neither the demand update nor the event is done.
				return;
			}
		
			YFS_INVENTORY_MAIN_STRUCT oInv = oAvailMgr.getInvMainStruct(oEnv, oInvItem.getItem_Id(), 
				oInvItem.getUom(), oInvItem.getProduct_Class(), 
				oInvRes.getSegment(), null, // Segment Type 
				oInvRes.getShipnode_Key(), oInvRes.getShip_Date(), 
				oInvRes.getOwner_Key(), null, 
				oInvRes.getOwner_Key(), null);

			oInv.sDemandType = oInvRes.getDemand_Type();

			if (YFCCommon.isVoid(oInv.sDemandType)) {
				// A reservation with no demand type is treated as RESERVED demand.
				oInv.sDemandType = "RESERVED";
			}

			oInv.sInventoryItemKey = oInvRes.getInventory_Item_Key();
			oInv.sInventoryTagKey = oInvRes.getInventory_Tag_Key();

			oInv.tRequiredShipDate = oInvRes.getShip_Date();

			// Kept before the quantity is set to 0 below; both the event delta and the demand
			// adjustment use this saved value.
			oInv.dRequiredQty = oInvRes.getQuantity();

			if ( bIsRCEventReqd ){
				//If Event is required raise the RESERVATION_CHANGE event for this cleaned up reservation.
				//Get the tag object to be passed along with the event data.
				if(!YFCCommon.isVoid(oInvRes.getInventory_Tag_Key())){
					oInv.oTag = YFS_Inventory_TagDBHome.getInstance().selectWithPK(oEnv, oInvRes.getInventory_Tag_Key());
				}
				//The reservation purged here is passed on with a quantity of 0.
				oInvRes.setQuantity( 0.00 );

				oInv.oOrganization = oAvailMgr.getOrganization(oEnv, oInv, oInvRes.getOwner_Key());

				YFSAvailabilityManagerImpl.getInstance().putRsrvDataToMapOrRaiseEvent(oEnv, oInv,oInvRes,(-1 * oInv.dRequiredQty),null);

			}   
			if(YFCDoubleUtils.greaterThan(oInv.dRequiredQty, 0.0)){
				oInv.oNewDemand = oAvailMgr.constructDemandFromInput(oEnv,oInv, oInv.sDemandType);
			
				// The demand falls by the full reserved quantity, for example 5 reserved gives an
				// adjustment of -5.
				oUpd.adjustDemand(oEnv, oInv, oInv.oNewDemand, (-1 * oInv.dRequiredQty));
			
			}
		}
	}

	/*
	 * @see com.pelmevel.ycp.agent.server.purge.YCPAbstractPurgeAgent#getPendingJobCount(com.pelmevel.shared.ycp.YFSContext, com.pelmevel.yfc.dom.YFCElement)
	 *
	 * The agent provides an indication of the pending rows to be processed.
	 */
	public long getPendingJobCount(YFSContext ctx, YFCElement elemCriteria) {
		// Only expired reservations are counted, not zero-quantity ones or the enterprise filter,
		// so the count can differ from what getPurgeJobs would return.
		cat.beginTimer("getPendingJobCount");
		
		long lRetVal = 0;

		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_ReservationDBHome.getInstance());
		qBldr.appendYDate("YFS_INVENTORY_RESERVATION.EXPIRATION_DATE", "<", ctx.getDBDate());
	
		lRetVal += YFS_Inventory_ReservationDBHome.getInstance().countWithWhere(ctx, 
									qBldr);
	
		cat.endTimer("getPendingJobCount");
		return lRetVal;
	}

}
