/*
 * Matches inventory shipments against inventory receipts for costing, recording a match row for
 * each pairing and raising or lowering posted quantities on both sides. getJobs works in two
 * phases: criteria without InventoryOrgCode fan out into one copy per inventory organization, and
 * criteria with it become one InventoryMatch message per distinct item and ship node that still
 * has unposted shipment quantity. executeJob takes one such message, loads that pair's pending
 * shipments by transaction date and open receipts by receipt date, then posts or reverses quantity
 * shipment by shipment under row locks. getPendingJobCount runs a similar count query.
 */
package com.pelmevel.inv.agent;

import com.pelmevel.shared.dbclasses.YFS_Inventory_ReceiptDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ShipmentDBHome;
import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Match;
import com.pelmevel.shared.dbi.YFS_Inventory_Receipt;
import com.pelmevel.shared.dbi.YFS_Inventory_Shipment;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.agent.server.YCPAbstractAgent;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDatabaseTypes;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.statistics.YFCStatisticsContext;
import com.pelmevel.yfc.statistics.YFCStatisticsContextFactory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSEntityDBHome;
import com.pelmevel.yfs.japi.YFSEnvironment;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Inventory Match Agent
 */
public class YFSInventoryMatchAgent extends YCPAbstractAgent implements YFCDatabaseTypes{
	
	/**
	 * Logger shared by the agent for the where-clause debug output and the timer around
	 * getPendingJobCount.
	 */
	private static YFCLogCategory cat = YFCLogCategory.instance(
			YFSInventoryMatchAgent.class.getName());

	/**
	 * getJobs
	 * API Description: Returns the jobs that will be executed
	 */
	public List getJobs(YFSEnvironment env, Document criteria,
			Document lastMessageCreated) {
		List oDocList = null;
		YFCDocument oCritDoc = YFCDocument.getDocumentFor(criteria);	    
	    YFCElement oCritElem = oCritDoc.getDocumentElement();
	    // Any call made after a batch already exists returns null, so each run of getJobs yields a
	    // single batch of messages.
	    if (lastMessageCreated != null)
	    {
	    	return null;
	    }

	    // The attribute tells the phases apart: its presence means the criteria are one of the
	    // per-organization copies built by createInventoryOrgMessages.
	    if(oCritElem.hasAttribute("InventoryOrgCode"))
	    {
		    oDocList = createMatchInventoryMessages((YFSContext)env, oCritElem);
	    }
	    else if (lastMessageCreated == null)
	    {
	    	oDocList = createInventoryOrgMessages((YFSContext)env, oCritElem);
	    }
	    return oDocList;
	}
	
	@Override
	protected String getLockParameters(Document inMessage) {
		
            StringBuffer sLockParams = new StringBuffer();
            
            // The lock key is the inherited parameters followed by the message's InventoryOrgCode,
            // or nothing extra when the attribute is missing.
            sLockParams.append(super.getLockParameters(inMessage));
            
            if(inMessage != null)
            {
                YFCElement root = YFCDocument.getDocumentFor(inMessage).getDocumentElement();
               
                if ( root != null ) {
                    sLockParams.append(root.getAttribute("InventoryOrgCode", ""));
                }
            }
    
            return sLockParams.toString();
	}

	private List createInventoryOrgMessages(YFSContext oEnv, YFCElement oCritElem) {
		PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_OrganizationDBHome.getInstance());
	    // Selects only organizations that are their own inventory organization.
	    bldr.append(" ORGANIZATION_CODE = INVENTORY_ORGANIZATION_CODE ");
	    List l = YFS_OrganizationDBHome.getInstance().listWithWhere(oEnv, bldr, Integer.MAX_VALUE);
	    List oDocList = new ArrayList(l.size());
	    
	    
	    for (Iterator i = l.iterator();i.hasNext();)
	    {
	    	YFS_Organization oOrg = (YFS_Organization)i.next();
		    YFCDocument oDoc = YFCDocument.createDocument();
		    
		    // Deep copy of the criteria, so attributes such as CutOffDate travel into every
		    // per-organization message.
		    YFCElement oElem = oDoc.importNode(oCritElem, true);
 		    oDoc.appendChild(oElem);
		    oElem.setAttribute("InventoryOrgCode", oOrg.getOrganization_Code());
		    oDocList.add(oDoc.getDocument());
	    }
		return oDocList;
	}

	private List createMatchInventoryMessages(YFSContext oEnv,
			YFCElement oCritElem) {
		List oDocList = new ArrayList();
		String sInventoryOrgCode = oCritElem.getAttribute("InventoryOrgCode");
		// Null when the criteria carry no CutOffDate, in which case the query gets no date limit.
		YDate oCutOffDate = oCritElem.getYDateAttribute("CutOffDate");
		PLTQueryBuilder qBldr = createInventoryMatchWC(sInventoryOrgCode,
				oCutOffDate);
		try
		{
			Statement oStmnt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv,YFS_Inventory_ShipmentDBHome.getInstance())
					.createStatement();
			// Runs the full SELECT text held by the builder; column 1 is the item key and column 2
			// the ship node key, as ordered in createInventoryMatchWC.
			ResultSet oRS = oStmnt.executeQuery(qBldr.getReadableWhereClause(true));
			while(oRS.next())
			{
				YFCDocument oDoc = YFCDocument.createDocument("InventoryMatch");
				YFCElement oElem  = oDoc.getDocumentElement();
				// Trimmed because the key values are copied straight from the result set into
				// message attributes.
				oElem.setAttribute("InventoryItemKey",oRS.getString(1).trim());
				oElem.setAttribute("ShipNodeKey",oRS.getString(2).trim());
				// The date is passed on only when the criteria had it, so matchInventory applies
				// the same cutoff as this query.
				if(oCritElem.hasAttribute("CutOffDate"))
					oElem.setAttribute("CutOffDate", oCutOffDate);
				oDocList.add(oDoc.getDocument());
			}
			oRS.close();
			oStmnt.close();
		}
		catch (SQLException ex)
		{
			throw new YFCException(ex);
		}
		
		return oDocList;
	}

	PLTQueryBuilder createInventoryMatchWC(String sInventoryOrgCode, YDate oCutOffDate) {
		
	    PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_ShipmentDBHome.getInstance(), false);
	    // Returns distinct item and node pairs with shipment quantity not yet fully posted,
	    // excluding costing method '02', for items of the given organization.
	    qBldr.append("SELECT " + YFSEntityDBHome.YANTRA_IDENTIFIER + " DISTINCT YIS.INVENTORY_ITEM_KEY, YIS.SHIPNODE_KEY ");
	    qBldr.append("FROM YFS_INVENTORY_SHIPMENT YIS ");
		qBldr.append(", YFS_INVENTORY_ITEM YII ");
		qBldr.append("WHERE QUANTITY <> POSTED_QUANTITY ");
		if(oCutOffDate != null)
		{
		    // The transaction date limit is inserted only when a cutoff is given; the joins and
		    // filters follow either way.
		    qBldr.appendAND();
		    qBldr.appendYDate("YFS_INVENTORY_SHIPMENT.TRAN_DATE" , "<=", oCutOffDate);
		}    
	    qBldr.append("AND YFS_INVENTORY_SHIPMENT.INVENTORY_ITEM_KEY = YFS_INVENTORY_ITEM.INVENTORY_ITEM_KEY ");
	    qBldr.append("AND YFS_INVENTORY_SHIPMENT.COSTING_METHOD != '02' ");
	    qBldr.appendAND().appendString("YFS_INVENTORY_ITEM.ORGANIZATION_CODE" , "=", sInventoryOrgCode);

		return qBldr;
	}

	/**
	 * executeJob
	 * API Description: executes the jobs
	 */
	public void executeJob(YFSEnvironment env, Document executionMessage) {
	    YFCElement oExecElem = YFCDocument.getDocumentFor(executionMessage).getDocumentElement();
	    matchInventory((YFSContext) env, oExecElem);
	}

	/**
	 * Pending shipments drive the work; receipts are read only when at least one shipment is
	 * pending, and the receipt list is updated in place as matches post.
	 */
	private void matchInventory(YFSContext oEnv, YFCElement oExecElem) {
		String sInventoryItemKey = oExecElem.getAttribute("InventoryItemKey");
		String sShipNodeKey = oExecElem.getAttribute("ShipNodeKey");
		YDate oCutOffDate = oExecElem.getYDateAttribute("CutOffDate");
		
	    List colPendingShipment = getPendingShipments(oEnv, sShipNodeKey, sInventoryItemKey, oCutOffDate);
	    if (colPendingShipment.size()<=0) {

	    	return;
	    }
	    // Open receipts in DATE_RECEIVED order, so index 0 is the oldest receipt that still has
	    // unposted quantity.
	    List colInventoryReceipt = getInventoryReceipts(oEnv, sShipNodeKey, sInventoryItemKey);

	    YFCStatisticsContext oCtx = YFCStatisticsContextFactory.getContext();
	    
	    if(oCtx != null)
	    {
	    	oCtx.addToStatistic("NumInventoryShipmentsProcessed",colPendingShipment
					.size());    	
	    }
	    
		for (int i = 0; i < colPendingShipment.size(); i++) {
		    
			// The listed row is only a snapshot; each shipment is read again with a lock before
			// its quantities change.
			YFS_Inventory_Shipment temp =
		    	(YFS_Inventory_Shipment) colPendingShipment.get(i);
			// Selected for Update
		    YFS_Inventory_Shipment oShipment =
		    	YFS_Inventory_ShipmentDBHome.getInstance().selectWithPKForUpd(
		    			oEnv, temp.getInventory_Shipment_Key());
			// SHIPMENT and NEGATIVE consume open receipts with match types 01 and 02; other
			// transaction types skip this branch.
			String sMatchType = oShipment.getTran_Type();
			double dUnMatchedQty = 0;
			if (YFCUtils.equals(sMatchType,"SHIPMENT")) {
				
				dUnMatchedQty = postShipment(oEnv, oShipment, colInventoryReceipt, "01");
			} else if (YFCUtils.equals(sMatchType,"NEGATIVE")) {
				dUnMatchedQty = postShipment(oEnv, oShipment, colInventoryReceipt, "02");
			} 
			// RETURN first reverses against the open receipts, newest first, through postReturn.
			if (YFCUtils.equals(sMatchType,"RETURN")) {
			    // Attempt to post return
			    dUnMatchedQty = postReturn(oEnv, oShipment, colInventoryReceipt);
			    // If shipment returned before the oldest outstanding receipt
			    if ( dUnMatchedQty > 0 ) {
				// Return quantity left over means the open receipts had too little posted quantity
				// to reverse.
				YTimestamp tDate = null;
				if (colInventoryReceipt != null
						&& colInventoryReceipt.size() > 0 ) {
				    // get date of oldest outstanding receipt
				    tDate = ((YFS_Inventory_Receipt) colInventoryReceipt.get(0)).getDate_Received();
				}
				

				// Loads receipts received up to the oldest open receipt's date, posted or not, or
				// every receipt when none are open, and retries the reversal against them.
				List colTempReceipt = getPostedInventoryReceipts(oEnv, sShipNodeKey, sInventoryItemKey, tDate);
				// Attempt to post return
				dUnMatchedQty = postReturn(oEnv, oShipment, colTempReceipt);
				// The older receipts go ahead of the open ones, so later shipments in this loop
				// see both sets in date order with the updated rows.
				colTempReceipt.addAll(colInventoryReceipt);
				colInventoryReceipt = colTempReceipt;

			    }
			}
			// Keeps the locked, updated shipment in the list in place of the snapshot.
			colPendingShipment.set(i,oShipment);
		}
	}

	private List getPendingShipments(YFSContext oEnv, String sShipNodeKey, String sInventoryItemKey, YDate oCutOffDate) {
	    PLTQueryBuilder bldr = getInventoryShipmentWC(sShipNodeKey, sInventoryItemKey, oCutOffDate);
	    cat.debug("********************sWhere in YFS_Inventory_ShipmentDBHome: "+bldr.getReadableWhereClause());
	    List colPendingShipment = YFS_Inventory_ShipmentDBHome.getInstance().listWithWhere(oEnv, bldr, Integer.MAX_VALUE);
	    return colPendingShipment;
		
	}

	/**
	 * Same pending filter as createInventoryMatchWC for one item and node; ordering by TRAN_DATE
	 * makes older shipments match first.
	 */
	PLTQueryBuilder getInventoryShipmentWC(String sShipNodeKey, String sInventoryItemKey, YDate oCutOffDate) {
	    PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_ShipmentDBHome.getInstance());
		qBldr.append(" QUANTITY <> POSTED_QUANTITY ");

		qBldr.appendAND().appendString("INVENTORY_ITEM_KEY" , "=", sInventoryItemKey);
		qBldr.appendAND().appendString("SHIPNODE_KEY" , "=", sShipNodeKey);
	    qBldr.append(" AND COSTING_METHOD != '02' ");
		if(oCutOffDate != null)
			qBldr.appendAND().appendYDate("TRAN_DATE" , "<=", oCutOffDate);
		qBldr.appendOrderBy("TRAN_DATE");
	    return qBldr;

	}
	
	private List getInventoryReceipts(YFSContext oEnv, String sShipNode, String sItem) {

	    PLTQueryBuilder bldr = getInventoryReceiptWC(sShipNode, sItem);
	    List colReceipts = YFS_Inventory_ReceiptDBHome.getInstance()
		    .listWithWhere(oEnv, bldr, Integer.MAX_VALUE);
		    
	    return colReceipts;
	    
	}

	/**
	 * Open receipts only: QUANTITY above POSTED_QUANTITY, oldest first.
	 */
	PLTQueryBuilder getInventoryReceiptWC( String sShipNode, String sItem) {
	    PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_ReceiptDBHome.getInstance());
 		qBldr.appendString("INVENTORY_ITEM_KEY" , "=", sItem);
 		qBldr.appendAND().appendString("SHIPNODE_KEY" , "=", sShipNode);
		qBldr.append(" AND QUANTITY > POSTED_QUANTITY ");
	    qBldr.append("AND COSTING_METHOD != '02' ");
	    qBldr.appendOrderBy("DATE_RECEIVED");
	    return qBldr;
	}

   private List getPostedInventoryReceipts(YFSContext oEnv, String sShipNode, String sItem,YTimestamp tDateReceived) {

	    PLTQueryBuilder bldr = getInventoryReceiptWC(sShipNode, sItem, tDateReceived);
	    List colReceipts = YFS_Inventory_ReceiptDBHome.getInstance()
		    .listWithWhere(oEnv, bldr, Integer.MAX_VALUE);
		    
	    return colReceipts;
	    
	}

	/**
	 * No quantity condition, so fully posted receipts are included; a null date means no upper
	 * date limit.
	 */
	PLTQueryBuilder getInventoryReceiptWC(String sShipNode, String sItem,YTimestamp tDateReceived) {
	    PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_ReceiptDBHome.getInstance());
		qBldr.appendString("INVENTORY_ITEM_KEY" , "=", sItem);
	    qBldr.appendAND().append(" COSTING_METHOD != '02' ");
		qBldr.appendAND().appendString("SHIPNODE_KEY" , "=", sShipNode);
		if(tDateReceived != null)
			qBldr.appendAND().appendYTimestamp("DATE_RECEIVED" , "<=", tDateReceived);
		qBldr.appendOrderBy("DATE_RECEIVED");
	    return qBldr;
	}


	 /**
	  * Consumes open receipt quantity oldest first and returns the shipment quantity still
	  * unmatched. Example: shipment 10, posted 0, open receipts of 4 and 8 give a match of 4,
	  * leaving 6, then a match of 6 capped from 8, leaving 0, which ends the loop.
	  */
	 private double postShipment(YFSContext oEnv, YFS_Inventory_Shipment oShipment, List colInventoryReceipt, String sMatchType) {

	     double dRemainingQty = oShipment.getQuantity() - oShipment.getPosted_Quantity();
		// Walk the receipts oldest first while there is quantity left to match
		for (int j = 0;
		j < colInventoryReceipt.size() && dRemainingQty > 0; j++) {
		    YFS_Inventory_Receipt temp = (YFS_Inventory_Receipt) colInventoryReceipt.get(j);	
		    // The cached row only screens receipts; the locked re-read below is checked again
		    // because its quantities may differ.
		    if( temp.getQuantity() - temp.getPosted_Quantity() > 0 ) {
			// Re-read the receipt with a lock before updating it
			YFS_Inventory_Receipt oReceipt =
			    YFS_Inventory_ReceiptDBHome.getInstance().selectWithPKForUpd(oEnv,temp.getInventory_Receipt_Key());
			if(oReceipt != null) {
			    double dAvailableQty =
				oReceipt.getQuantity() -
				oReceipt.getPosted_Quantity();
			    if (dAvailableQty > 0) {
				// Caps the match at what the shipment still needs.
				if(dAvailableQty > dRemainingQty) {
				    dAvailableQty = dRemainingQty;
				}
				dRemainingQty -= dAvailableQty;
				updateInventoryMatch(oEnv, dAvailableQty,oReceipt, oShipment, sMatchType);
				// Replaces the cached receipt so later shipments in the same job see its new
				// posted quantity.
				colInventoryReceipt.set(j,oReceipt);
			    }
			}
		    }
		}
		return dRemainingQty;
	}

	/**
	 * Reverses posted receipt quantity, newest receipt first, and returns the return quantity it
	 * could not place. Example: return 5 against receipts posted 3 (older) and 4 (newer) gives a
	 * match of 4, then 1 from the older receipt, returning 0.
	 */
	private double postReturn(YFSContext oEnv, YFS_Inventory_Shipment oShipment, List colInventoryReceipt) {

	    double dRemainingQty = oShipment.getQuantity() - oShipment.getPosted_Quantity();
		// Walk the receipts newest first while there is quantity left to reverse
		for (int j = colInventoryReceipt.size() - 1;
		j >= 0 && dRemainingQty > 0; j--) {
		    YFS_Inventory_Receipt temp = (YFS_Inventory_Receipt) colInventoryReceipt.get(j);	
		    // If there is anything to reverse in this receipt
		    if( temp.getPosted_Quantity() > 0) {
			// Re-read the receipt with a lock before updating it
			YFS_Inventory_Receipt oReceipt = YFS_Inventory_ReceiptDBHome.getInstance().selectWithPKForUpd(oEnv,temp.getInventory_Receipt_Key());
			// Only posted quantity can be reversed, so it bounds each match here.
			double dAvailableQty = oReceipt.getPosted_Quantity();
			if (dAvailableQty > 0) {
			    if(dAvailableQty > dRemainingQty) {
				dAvailableQty = dRemainingQty;
			    }
			    dRemainingQty -= dAvailableQty;	
			    updateInventoryMatch(oEnv, dAvailableQty, oReceipt, oShipment, "03");
			    colInventoryReceipt.set(j, oReceipt);
			}
		    }
		}
		return dRemainingQty;
	}

	/**
	 * Writes one match row priced at the receipt's currency and unit cost with status 01, then
	 * moves posted quantity on both rows.
	 */
	private void updateInventoryMatch(YFSContext oEnv, double dAvailableQty,
			YFS_Inventory_Receipt oReceipt, YFS_Inventory_Shipment oShipment, String sMatchType) {
		
		YFS_Inventory_Match oMatch = YFS_Inventory_Match.newInstance(oEnv);
		// Match types: 01 - shipment, 02 - negative, 03 - return
			
		oMatch.setInventory_Shipment_Key(oShipment.getInventory_Shipment_Key());
		oMatch.setInventory_Receipt_Key(oReceipt.getInventory_Receipt_Key());
		oMatch.setQuantity(dAvailableQty);
		oMatch.setCurrency(oReceipt.getCurrency());		
		oMatch.setUnit_Cost(oReceipt.getUnit_Cost());
		oMatch.setStatus("01");
		oMatch.setMatch_Type(sMatchType);
		oMatch.insert();
		
		YFCStatisticsContext oCtx = YFCStatisticsContextFactory.getContext();
		
		if(oCtx != null)
		{
		    oCtx.addToStatistic("NumInventoryMatchesInserted", 1.0);    
		}
		
		double temp = oShipment.getPosted_Quantity();
		// The shipment's posted quantity always grows, returns included, because it counts how
		// much of the shipment has been matched.
		oShipment.setPosted_Quantity(temp + dAvailableQty);
		oShipment.update();
					
		temp = oReceipt.getPosted_Quantity();
		// Types 01 and 02 consume receipt quantity and 03 gives it back; any other type leaves the
		// receipt's posted quantity unchanged but still updates the row.
		if (YFCUtils.equals(sMatchType,"01") || YFCUtils.equals(sMatchType, "02"))
		oReceipt.setPosted_Quantity(temp + dAvailableQty);
		else if (YFCUtils.equals(sMatchType, "03"))
		oReceipt.setPosted_Quantity(temp - dAvailableQty);

		oReceipt.update();
	}

	/**
	 * Counts distinct items with unposted shipment quantity, within the cutoff and organization
	 * when given; returns 0 if the query yields no row.
	 */
	public long getPendingJobCount( YFSContext oEnv,YFCElement oCritElem) {

		cat.beginTimer("getPendingJobCount");
		long lRetVal = 0;
		
		String sInventoryOrgCode = oCritElem.getAttribute("InventoryOrgCode");
		YDate oCutOffDate = oCritElem.getYDateAttribute("CutOffDate");
		PLTQueryBuilder qBldr = getPendingJobCountClause(sInventoryOrgCode, oCutOffDate);

		try
		{
			Statement oStmnt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv, YFS_Inventory_ShipmentDBHome.getInstance())
					.createStatement();
			ResultSet oRS = oStmnt.executeQuery(qBldr.getReadableWhereClause(true));
			// A COUNT query returns one row; if several came back, the last row's CNT would be
			// kept.
			while(oRS.next())
			{
				lRetVal = oRS.getLong("CNT");
			}
			oRS.close();
			oStmnt.close();
		}
		catch (SQLException ex)
		{
			throw new YFCException(ex);
		}
		
		finally
		{
		    // The timer is ended in finally, so it closes even when the SQL error is rethrown.
		    cat.endTimer("getPendingJobCount");
		}
        
        return lRetVal;
	}
	
	private PLTQueryBuilder getPendingJobCountClause(String sInventoryOrgCode, YDate oCutOffDate) {
		
		// Built without an entity home because the text is a complete SELECT.
		PLTQueryBuilder qBldr = new PLTQueryBuilder(false);
		qBldr.append("SELECT " + YFSEntityDBHome.YANTRA_IDENTIFIER + " COUNT(DISTINCT YIS.INVENTORY_ITEM_KEY) AS CNT ");
	    qBldr.append("FROM YFS_INVENTORY_SHIPMENT YIS ") ;
	    qBldr.append(", YFS_INVENTORY_ITEM YII ") ;
	    qBldr.append("WHERE QUANTITY <> POSTED_QUANTITY ") ;
	    if(oCutOffDate != null) {
	        qBldr.appendAND().appendYDate("YFS_INVENTORY_SHIPMENT.TRAN_DATE" , "<=", oCutOffDate);
	    }
	    qBldr.append("AND YFS_INVENTORY_SHIPMENT.INVENTORY_ITEM_KEY = YFS_INVENTORY_ITEM.INVENTORY_ITEM_KEY ");
	    qBldr.append("AND YFS_INVENTORY_SHIPMENT.COSTING_METHOD != '02' ");
	    
	    // The organization filter is optional here, so a blank code counts items across all
	    // organizations, unlike createInventoryMatchWC, which always adds it.
	    if(!YFCCommon.isVoid(sInventoryOrgCode)) {
	    	qBldr.appendAND().appendString("YFS_INVENTORY_ITEM.ORGANIZATION_CODE" , "=", sInventoryOrgCode);
	    }
	    return qBldr;
	}
	
}
