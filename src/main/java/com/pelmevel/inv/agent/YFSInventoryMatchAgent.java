/*
 * Matches pending inventory shipments against inventory receipts as a scheduled agent, in two
 * rounds of job creation. When the criteria carries no InventoryOrgCode, getJobs emits one copy of
 * the criteria per organization that is its own inventory organization. When it does carry one,
 * getJobs emits one InventoryMatch message per distinct item and ship node with unposted shipment
 * quantity. executeJob then locks each pending shipment in transaction-date order. Shipments draw
 * on receipts oldest first, returns give quantity back to receipts newest first, and each match
 * inserts a match row and updates the posted quantity on both rows.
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
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.statistics.YFCStatisticsContext;
import com.pelmevel.yfc.statistics.YFCStatisticsContextFactory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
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
 * File details:
 * This Agent creates additional  instances for itself for each InventorItems for which
 * it has to perform match activate.
 * It updates the InventoryShipment and InventoryReceipt entities and the POSTED_QUANTITY
 * The job execution is done using database locks which allows only one thread
 * to update InventoryReceipt/InventoryShipment POSTED_QUANTITY at one time.
 */
public class YFSInventoryMatchAgent extends YCPAbstractAgent implements YFCDatabaseTypes {

    /**
     * Shared logger, used for the shipment where-clause debug line and the timer around
     * getPendingJobCount.
     */
    private static YFCLogCategory cat = YFCLogCategory.instance(YFSInventoryMatchAgent.class.getName());

    public YFSInventoryMatchAgent() {
    }

    /**
     * @param oEnv - call details
     * @param oCriteria - call parameters
     * @return Array of messages for jobs to be created.
     */
    public List getJobs(YFSEnvironment oEnv, Document oCriteria, Document oLastMessage) {

        // Stays null when a last message is passed, so every job for a criteria is built in a
        // single call and no further batch follows.
        List l = null;
        // The criteria is wrapped as a YFCElement so attributes, including the CutOffDate as a
        // YDate, can be read directly.
        YFCDocument oCritDoc = YFCDocument.getDocumentFor(oCriteria);
        YFCElement oCritElem = oCritDoc.getDocumentElement();

        //if this invocation is from previous invocation then return
        if ( oLastMessage != null)
            return null;
            
        //if InventoryOrgCode is sent, then create scheduled agent messages of
        //type InventoryMatch
        if (oCritElem.hasAttribute("InventoryOrgCode")) {
            // The environment is cast to YFSContext, so any other YFSEnvironment implementation
            // fails here with a ClassCastException.
            l = this.createMatchInventoryMessages((YFSContext)oEnv, oCritElem);
        } else if (oLastMessage == null){
            //for scheduled agent messages of type InventoryOrg
            l = this.createInventoryOrgMessages((YFSContext)oEnv, oCritElem);
        }
            
        return l;
    }
    
    /**
     * Append InventoryOrgCode to each trigger job to avoid multiple trigger
     * jobs running at the same time
     */
    protected String getLockParameters(Document inMessage) {
        // The lock key starts with the base class parameters and appends the organization code, so
        // two trigger jobs for the same organization share a key. For example, base text P and
        // InventoryOrgCode ORG1 give PORG1.
        StringBuffer sLockParams = new StringBuffer();
        sLockParams.append(super.getLockParameters(inMessage));
        
        if ( inMessage != null) {
            YFCElement root = 
                YFCDocument.getDocumentFor(inMessage).getDocumentElement();
                
            // A missing attribute appends an empty string, leaving the key equal to the base
            // parameters.
            if (root != null)
                sLockParams.append( root.getAttribute("InventoryOrgCode", "") );
        }

        return sLockParams.toString();
    }
    
    //Create an Array of documents with the input template modified
    private List createInventoryOrgMessages(YFSContext oEnv, YFCElement oCritElem) {
        // Keeps only organizations whose own code equals their inventory organization code, that
        // is, the inventory-owning organizations.
        PLTQueryBuilder bldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_OrganizationDBHome.getInstance());
        bldr.append (" ORGANIZATION_CODE = INVENTORY_ORGANIZATION_CODE ");

        // Integer.MAX_VALUE removes any practical row limit, so every such organization becomes
        // one message.
        List l =   
            YFS_OrganizationDBHome.getInstance()
            .listWithWhere(oEnv, bldr, Integer.MAX_VALUE);    
            
        List oDocList = new ArrayList(l.size());
        Iterator i = l.iterator();
        while (i.hasNext()) {
            YFS_Organization oOrg = (YFS_Organization)i.next();
            YFCDocument oDoc = YFCDocument.createDocument();
            // A deep copy of the criteria is imported per organization, so each message keeps all
            // original attributes and setting the code on one copy never alters another.
            YFCElement oElem = oDoc.importNode(oCritElem, true);
            oDoc.appendChild(oElem);
            // This attribute is what sends the next getJobs call into createMatchInventoryMessages
            // instead of this method.
            oElem.setAttribute("InventoryOrgCode", oOrg.getOrganization_Code());
            oDocList.add(oDoc.getDocument());
        }
        
        return oDocList;
    }

    //Create an InventoryMatch document for each item and ship node pending match
    private List createMatchInventoryMessages(YFSContext oEnv, YFCElement oCritElem) {
        List oDocList = new ArrayList();
        String sInventoryOrgCode = oCritElem.getAttribute("InventoryOrgCode");
        
        // Yields null when CutOffDate is absent, and the query builder then adds no date bound.
        YDate oCutOffDate = oCritElem.getYDateAttribute("CutOffDate");
        PLTQueryBuilder qBldr = 
            createInventoryMatchWC(sInventoryOrgCode, oCutOffDate);

        try {
            // A raw JDBC statement is used on the shipment entity's connection because the builder
            // holds a complete SELECT with a join, not just a where clause that listWithWhere
            // could wrap.
            Statement oStmnt = YSCExecuteSqlUtil.getConnectionForEntity(
                oEnv, (YFCEntityDBHome)YFS_Inventory_ShipmentDBHome.getInstance()).createStatement();

            ResultSet oRS = oStmnt.executeQuery(qBldr.getReadableWhereClause(true));

            while (oRS.next()) {
                YFCDocument oDoc = YFCDocument.createDocument("InventoryMatch");
                YFCElement oElem = oDoc.getDocumentElement();
                // Column 1 is the item key and column 2 the ship node key, in the order of the
                // SELECT list. Both are trimmed of surrounding spaces before going into the
                // message, which later feeds equality filters.
                oElem.setAttribute("InventoryItemKey", 
                    oRS.getString(1).trim());
                oElem.setAttribute("ShipNodeKey", 
                    oRS.getString(2).trim());
                // The cut-off is passed on only when the criteria had one, so executeJob applies
                // the same date bound used to pick the pair.
                if ( oCritElem.hasAttribute("CutOffDate") )
                    oElem.setAttribute("CutOffDate", oCutOffDate);

                oDocList.add(oDoc.getDocument());
            }
            
            oRS.close();
            oStmnt.close();
        }catch (SQLException ex) {
            // SQL failures are rethrown unchecked as YFCException, which ends job creation for
            // this organization.
            throw new YFCException(ex);
        }
        
        return oDocList;
    }

    /**
     * Build the where clause
     */
    PLTQueryBuilder createInventoryMatchWC(String sInventoryOrgCode, YDate oCutOffDate) {
        PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Inventory_ShipmentDBHome.getInstance(), false);

        // DISTINCT collapses many pending shipments of one item at one node into a single job, so
        // each item and node pair is matched by exactly one job.
        qBldr.append("SELECT " + YFSEntityDBHome.YANTRA_IDENTIFIER + " DISTINCT YFS_INVENTORY_SHIPMENT.INVENTORY_ITEM_KEY, YFS_INVENTORY_SHIPMENT.SHIPNODE_KEY ");
        qBldr.append ("FROM YFS_INVENTORY_SHIPMENT ");
        qBldr.append (", YFS_INVENTORY_ITEM ");
        // Rows whose quantity differs from posted quantity are the ones not yet fully matched.
        qBldr.append ("WHERE QUANTITY <> POSTED_QUANTITY ");
        if (oCutOffDate != null) {
            qBldr.appendAND();
            // The cut-off is inclusive: shipments dated on the cut-off are still picked.
            qBldr.appendYDate("YFS_INVENTORY_SHIPMENT.TRAN_DATE", "<=", oCutOffDate);            
        }
        // The join to YFS_INVENTORY_ITEM exists only to filter by the item's organization below.
        qBldr.append ("AND YFS_INVENTORY_SHIPMENT.INVENTORY_ITEM_KEY = YFS_INVENTORY_ITEM.INVENTORY_ITEM_KEY ");
        // Costing method '02' rows are left out, and every shipment and receipt query in this
        // class applies the same exclusion.
        qBldr.append ("AND YFS_INVENTORY_SHIPMENT.COSTING_METHOD != '02' ");
        
        qBldr.appendAND().appendString("YFS_INVENTORY_ITEM.ORGANIZATION_CODE", "=", sInventoryOrgCode);    

        return qBldr;
    }

    /**
     * @param : oEnv - Environment call details
     * @param : oExecutionMessage - The job triggering data.
     */
    public void executeJob(YFSEnvironment oEnv, Document oExecutionMessage) {
        // Each job message carries one InventoryItemKey and ShipNodeKey pair, as built by
        // createMatchInventoryMessages.
        YFCElement oExecElem = 
            YFCDocument.getDocumentFor(oExecutionMessage).getDocumentElement();
            
        this.matchInventory((YFSContext)oEnv, oExecElem);    
    }

    //The main logic
    private void matchInventory(YFSContext oEnv, YFCElement oExecElem) {

        String sInventoryItemKey = oExecElem.getAttribute("InventoryItemKey");
        String sShipNodeKey = oExecElem.getAttribute("ShipNodeKey");
        YDate oCutOffDate = oExecElem.getYDateAttribute("CutOffDate");

        //List of pending shipments for this item
        List colPendingShipment = this.getPendingShipments(
            oEnv, sShipNodeKey, sInventoryItemKey, oCutOffDate);
        // With nothing pending the job returns before any receipt query or statistics update.
        if (colPendingShipment.size() <= 0)
            return;

        //List of receipts for this item.
        List colInventoryReceipt = 
            this.getInventoryReceipts(oEnv, sShipNodeKey, sInventoryItemKey);

        // Update the statistics context
        YFCStatisticsContext oCtx = YFCStatisticsContextFactory.getContext();
        // The statistics context may be null, in which case counting is skipped.
        if(oCtx != null) {
            oCtx.addToStatistic("NumInventoryShipmentsProcessed", colPendingShipment.size());
        }

        //loop thru each pending shipments
        for (int i = 0; i < colPendingShipment.size(); i++) {
            // These rows were read without a lock, so each is re-read by primary key with an
            // update lock and only that locked copy is matched.
            YFS_Inventory_Shipment temp = 
                (YFS_Inventory_Shipment) colPendingShipment.get(i);

            //re-read with update lock
            YFS_Inventory_Shipment oShipment = 
                YFS_Inventory_ShipmentDBHome.getInstance()
                .selectWithPKForUpd(oEnv, temp.getInventory_Shipment_Key());
           
            // Only SHIPMENT, NEGATIVE and RETURN are handled. Any other transaction type leaves
            // the shipment untouched, and it stays pending for later runs.
            String sMatchType = oShipment.getTran_Type();
            double dUnMatchedQty = 0.0;
            
            //type is SHIPMENT or NEGATIVE - update to match_type '01' or '02'
            if ( YFCUtils.equals(sMatchType, "SHIPMENT") ) {
                // Shipments are recorded with match type '01' and negatives with '02'. Both
                // consume receipt quantity in the same way.
                dUnMatchedQty = this.postShipment(
                    oEnv, oShipment, colInventoryReceipt, "01");
            } else if (YFCUtils.equals(sMatchType, "NEGATIVE")) {
                dUnMatchedQty = this.postShipment(
                    oEnv, oShipment, colInventoryReceipt, "02");
            }
            
            //type is RETURN
            if ( YFCUtils.equals(sMatchType, "RETURN")) {
                // A return first gives quantity back to receipts in the open-receipt list, which
                // holds only receipts with quantity above posted quantity.
                dUnMatchedQty = this.postReturn(
                    oEnv, oShipment, colInventoryReceipt);
                // Leftover return quantity means the open receipts held too little posted
                // quantity. The fully posted receipts, which that list excludes, are fetched next.
                if ( dUnMatchedQty > 0.0) {
                    //unmatched return; get additional receipts that have matched
                    //for previously processed shipments
                    YTimestamp tDate = null;
                    // The receipt list is ordered by DATE_RECEIVED, so element 0 is the earliest
                    // open receipt. With an empty list tDate stays null and no date bound is
                    // applied.
                    if (colInventoryReceipt != null && colInventoryReceipt.size() > 0 ) {
                           tDate = ((YFS_Inventory_Receipt)colInventoryReceipt.get(0)).getDate_Received();
                    }
                        
                    // This fetch ignores quantities and returns every receipt for the pair
                    // received on or before tDate, oldest first.
                    List colTempReceipt = this.getPostedInventoryReceipts(
                       oEnv, sShipNodeKey, sInventoryItemKey, tDate);
                            
                    // The second pass overwrites dUnMatchedQty with the quantity still unmatched
                    // after these older receipts.
                    dUnMatchedQty = this.postReturn(
                        oEnv, oShipment, colTempReceipt );

                    //merge lists of receipts
                    colTempReceipt.addAll(colInventoryReceipt);
                    // Older receipts come first and the open ones follow, keeping date order for
                    // later shipments in this same job.
                    colInventoryReceipt = colTempReceipt;
                }
            }

            // The locked, updated shipment replaces the unlocked copy in the list.
            colPendingShipment.set(i, oShipment);
        }        
    }

    //Return List of pending shipments for sInventoryItemKey
    /**
     * Select from inventory shipment where
     * INVENTORY_ITEM_KEY=<itemkey>
     * AND SHIPNODE_KEY=<shipnode>
     * AND QUANTITY <> POSTED_QUANTITY
     * AND TRAN_DATE <= <cutoffdate>
     * ORDER BY TRAN_DATE
     */
    private List getPendingShipments(YFSContext oEnv, String sShipNodeKey, String sInventoryItemKey, YDate oCutOffDate) {
        PLTQueryBuilder bldr = this.getInventoryShipmentWC(sShipNodeKey, sInventoryItemKey, oCutOffDate);
       
        // Logs the readable where clause at debug level before querying.
        cat.debug("********************sWhere in YFS_Inventory_ShipmentDBHome: "+bldr.getReadableWhereClause()); //debug
               
        List colPendingShipment =   
            YFS_Inventory_ShipmentDBHome.getInstance()
            .listWithWhere(oEnv, bldr, Integer.MAX_VALUE);
                      
            return colPendingShipment;
    }
    
    /**
     *  Build the where clause
     */
    PLTQueryBuilder getInventoryShipmentWC(String sShipNodeKey, String sInventoryItemKey, YDate oCutOffDate) {

        PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Inventory_ShipmentDBHome.getInstance());
        qBldr.append(" QUANTITY <> POSTED_QUANTITY ");
        qBldr.appendAND().appendString("INVENTORY_ITEM_KEY", "=", sInventoryItemKey);
        qBldr.appendAND().appendString("SHIPNODE_KEY", "=", sShipNodeKey);
        // Literal filter shared with the job query, so the shipments selected here match those
        // that created the job.
        qBldr.append(" AND COSTING_METHOD != '02' ");

        if ( oCutOffDate != null)
            qBldr.appendAND().appendYDate("TRAN_DATE", "<=", oCutOffDate);

        // Ascending TRAN_DATE makes earlier transactions consume receipts first.
        qBldr.appendOrderBy("TRAN_DATE");
        
        return qBldr;
    }

    //Return List of receipts for sItem
    /**
     * Select from inventory receipt where
     * INVENTORY_ITEM_KEY = <itemkey>
     * AND SHIPNODE_KEY = <shipnode>
     * AND QUANTITY > POSTED_QUANTITY
     * AND COSTING_METHOD != '02'
     * ORDER BY DATE_RECEIVED
     */
    private List getInventoryReceipts(YFSContext oEnv, String sShipNode, String sItem) {
        PLTQueryBuilder bldr = this.getInventoryReceiptWC(sShipNode, sItem);
        
        List colReceipts =   
            YFS_Inventory_ReceiptDBHome.getInstance()
            .listWithWhere(oEnv, bldr, Integer.MAX_VALUE);

        return colReceipts;
    }

    /**
     * Build the where clause
     */
    PLTQueryBuilder getInventoryReceiptWC(String sShipNode, String sItem) {
        PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Inventory_ReceiptDBHome.getInstance());

        qBldr.appendString("INVENTORY_ITEM_KEY", "=", sItem);
        qBldr.appendAND().appendString("SHIPNODE_KEY", "=", sShipNode);
        // Only receipts with quantity left to post are returned. Ordering by DATE_RECEIVED below
        // gives first-in, first-out consumption in postShipment.
        qBldr.append(" AND QUANTITY > POSTED_QUANTITY ");
        qBldr.append("AND COSTING_METHOD != '02' ");
        qBldr.appendOrderBy("DATE_RECEIVED");

        return qBldr;
    }


    //Return List of Matched receipts for sItem
    /**
     * Select from inventory receipt where
     * INVENTORY_ITEM_KEY = <itemkey>
     * AND COSTING_METHOD != '02'
     * AND SHIPNODE_KEY = <shipnode>
     * AND DATE_RECEIVED <= tDateReceived
     * ORDER BY DATE_RECEIVED
     */
    private List getPostedInventoryReceipts(YFSContext oEnv, String sShipNode, String sItem, YTimestamp tDateReceived) {
        PLTQueryBuilder bldr = this.getInventoryReceiptWC(sShipNode, sItem, tDateReceived);

        List colReceipts =   
            YFS_Inventory_ReceiptDBHome.getInstance()
            .listWithWhere(oEnv, bldr, Integer.MAX_VALUE);

        return colReceipts;
    }

    /**
     * Build the where clause
     */
    PLTQueryBuilder getInventoryReceiptWC(String sShipNode, String sItem, YTimestamp tDateReceived) {
        // Unlike the two-argument overload, this clause has no quantity filter, so fully posted
        // receipts are included. A null tDateReceived removes the date bound.
        PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Inventory_ReceiptDBHome.getInstance());

        qBldr.appendString("INVENTORY_ITEM_KEY", "=", sItem);
        qBldr.appendAND().append(" COSTING_METHOD != '02' ");
        qBldr.appendAND().appendString("SHIPNODE_KEY", "=", sShipNode);
        if (tDateReceived != null)
            qBldr.appendAND().appendYTimestamp("DATE_RECEIVED", "<=", tDateReceived);
        // Ascending order matters because postReturn walks the list from its end, reaching the
        // newest receipts first.
        qBldr.appendOrderBy("DATE_RECEIVED");

        return qBldr;
    }

    //Match shipments with receipts
    private double postShipment(YFSContext oEnv, YFS_Inventory_Shipment oShipment,
                              List colInventoryReceipt, String sMatchType) {
        
        // Quantity still to match on this shipment. The loop stops once it is no longer greater
        // than zero or the receipts run out. For example, quantity 10, posted 0, with receipts
        // free 4 and 8: the first match takes 4 leaving 6, and the second is capped to 6 leaving
        // 0.
        double dRemainingQty = 
            oShipment.getQuantity() - oShipment.getPosted_Quantity();
        
        //loop thru each receipts
        for (int j = 0; j < colInventoryReceipt.size() &&
            YFCDoubleUtils.greaterThan(dRemainingQty, 0.0); j++) {
                // The cached quantities are checked first so exhausted receipts are never locked.
                YFS_Inventory_Receipt temp = 
                    (YFS_Inventory_Receipt) colInventoryReceipt.get(j);

                //read for update
                if ((temp.getQuantity() - temp.getPosted_Quantity()) > 0.0){
                    
                    // The receipt is re-read with an update lock, and its quantities are
                    // recomputed from that copy rather than the cached one.
                    YFS_Inventory_Receipt oReceipt = 
                        YFS_Inventory_ReceiptDBHome.getInstance()
                        .selectWithPKForUpd(oEnv, temp.getInventory_Receipt_Key());

                    // A receipt no longer found by its key is skipped.
                    if (oReceipt != null) {
                        //update posted quantity
                        double dAvailableQty = 
                            oReceipt.getQuantity() - oReceipt.getPosted_Quantity();
                        if (dAvailableQty > 0.0){
                            //can't match more than the required quantity
                            if (dAvailableQty > dRemainingQty)
                                dAvailableQty = dRemainingQty;
                            
                            // Capping to dRemainingQty stops a shipment from being matched beyond
                            // its own outstanding quantity.
                            dRemainingQty = dRemainingQty - dAvailableQty;
                            
                            // Writes the match row and both posted quantities before the next
                            // receipt is examined.
                            this.updateInventoryMatch(
                                oEnv, dAvailableQty, oReceipt, oShipment, sMatchType);

                            //keep the re-read receipt in colInventoryReceipt
                            colInventoryReceipt.set(j, oReceipt);
                        }
                    }

                 }
              }

          // Returns what could not be matched. executeJob stores it but does not act on it for
          // shipments.
          return dRemainingQty;
    }

    /**
     * Gives back a return's quantity from receipt posted quantities, walking from the list end, so
     * newest receipts are reduced first. For example, return 5 against posted quantities of 3
     * (newest) and 4: the newest yields 3, the next yields 2, and 0 is returned.
     */
    private double postReturn(YFSContext oEnv, YFS_Inventory_Shipment oShipment, List colInventoryReceipt) {

        double dRemainingQty = 
            oShipment.getQuantity() - oShipment.getPosted_Quantity();

        //loop thru each receipts
        for (int j = colInventoryReceipt.size() - 1; j >= 0 &&
            YFCDoubleUtils.greaterThan(dRemainingQty, 0.0); j--) {
                
            YFS_Inventory_Receipt temp = 
                (YFS_Inventory_Receipt) colInventoryReceipt.get(j);

            //read for update
            if (temp.getPosted_Quantity() > 0.0){
                YFS_Inventory_Receipt oReceipt = 
                    YFS_Inventory_ReceiptDBHome.getInstance()
                    .selectWithPKForUpd(oEnv, temp.getInventory_Receipt_Key());

                //compute available qty
                double dAvailableQty = oReceipt.getPosted_Quantity();
                // The give-back per receipt is bounded by its locked posted quantity and by the
                // return's remaining quantity.
                if (dAvailableQty > 0.0){
                    if (dAvailableQty > dRemainingQty)
                        dAvailableQty = dRemainingQty;

                    dRemainingQty = dRemainingQty - dAvailableQty;
                    
                    // Returns are always recorded with match type '03', which makes
                    // updateInventoryMatch lower the receipt's posted quantity.
                    this.updateInventoryMatch(
                        oEnv, dAvailableQty, oReceipt, oShipment, "03");

                    //keep the re-read receipt in colInventoryReceipt
                    colInventoryReceipt.set(j, oReceipt);
                }
             }
          }

          return dRemainingQty;
    }


    /**
     * Records one match between a receipt and a shipment, then updates the posted quantity on both
     * rows. Callers pass locked copies, and the same objects stay in their lists so later
     * iterations see the new values.
     */
    private void updateInventoryMatch (YFSContext oEnv, double dAvailableQty, YFS_Inventory_Receipt oReceipt,
                        YFS_Inventory_Shipment oShipment, String sMatchType) 
    {
        YFS_Inventory_Match oMatch = YFS_Inventory_Match.newInstance(oEnv);

        oMatch.setInventory_Shipment_Key(oShipment.getInventory_Shipment_Key());
        oMatch.setInventory_Receipt_Key(oReceipt.getInventory_Receipt_Key());

        oMatch.setQuantity(dAvailableQty);
        // Currency and unit cost come from the receipt, so the match carries the receipt's cost.
        oMatch.setCurrency(oReceipt.getCurrency());
        oMatch.setUnit_Cost(oReceipt.getUnit_Cost());
        // New matches are always inserted with status '01'.
        oMatch.setStatus("01");

        oMatch.setMatch_Type(sMatchType);
               
        oMatch.insert();
        
        // Update the statistics context
        YFCStatisticsContext oCtx = YFCStatisticsContextFactory.getContext();
        if(oCtx != null) {
            // Counts one inserted match per call when a statistics context exists.
            oCtx.addToStatistic("NumInventoryMatchesInserted", 1.0);
        }

        //update posted quantity of shipment
        double temp = oShipment.getPosted_Quantity();
        // The shipment's posted quantity grows for every match type, including returns. A shipment
        // therefore leaves the pending set once posted equals quantity.
        oShipment.setPosted_Quantity(temp + dAvailableQty);
        
        oShipment.update();
        
        //update posted quantity of receipt
        temp = oReceipt.getPosted_Quantity();

        // Types '01' and '02' add to the receipt's posted quantity and '03' subtracts from it. Any
        // other type leaves the value unchanged, though the receipt is still updated.
        if ( YFCUtils.equals(sMatchType, "01") ||
             YFCUtils.equals(sMatchType, "02")) {
            oReceipt.setPosted_Quantity(temp + dAvailableQty);
        } else if ( YFCUtils.equals(sMatchType, "03")) {
            oReceipt.setPosted_Quantity(temp - dAvailableQty);
            }

        oReceipt.update();
    }

    
    /**
     * @param oEnv
     * @param oCritElem
     * @return Pending Job Count
     */
    public long getPendingJobCount(YFSContext oEnv, YFCElement oCritElem) {
        // The timer is closed in the finally block, so it ends even when the query throws.
        cat.beginTimer("getPendingJobCount");
        long lRetVal = 0l;
        String sInventoryOrgCode = oCritElem.getAttribute("InventoryOrgCode");
        YDate oCutOffDate = oCritElem.getYDateAttribute("CutOffDate");
        PLTQueryBuilder qBldr = getPendingJobCountClause(sInventoryOrgCode, oCutOffDate);

        try {
            Statement oStmnt = YSCExecuteSqlUtil.getConnectionForEntity(
                oEnv, (YFCEntityDBHome)YFS_Inventory_ShipmentDBHome.getInstance()).createStatement();

            ResultSet oRS = oStmnt.executeQuery(qBldr.getReadableWhereClause(true));

            // The count query yields one row. The loop keeps the last value read, and it stays 0
            // if no row comes back.
            while (oRS.next()) {
                lRetVal = oRS.getLong("CNT");
            }
            oRS.close();
            oStmnt.close();
        }catch (SQLException ex) {
            throw new YFCException(ex);
        }finally {
            cat.endTimer("getPendingJobCount");
        }
        return lRetVal;
    }

    private PLTQueryBuilder getPendingJobCountClause(String sInventoryOrgCode, YDate oCutOffDate) {
        // This builder is created without an entity home, since the statement names its own tables
        // and aliases.
        PLTQueryBuilder qBldr = new PLTQueryBuilder(false);

        // Counts distinct item keys only, not item and node pairs, among shipments still pending.
        qBldr.append("SELECT " + YFSEntityDBHome.YANTRA_IDENTIFIER + " COUNT(DISTINCT YIS.INVENTORY_ITEM_KEY) AS CNT ");
        qBldr.append ("FROM YFS_INVENTORY_SHIPMENT YIS ");
        qBldr.append (", YFS_INVENTORY_ITEM YII ");
        qBldr.append ("WHERE QUANTITY <> POSTED_QUANTITY ");
        if (oCutOffDate != null) {
            qBldr.appendAND();
            qBldr.appendYDate("YIS.TRAN_DATE", "<=", oCutOffDate);            
        }
        qBldr.append ("AND YIS.INVENTORY_ITEM_KEY = YII.INVENTORY_ITEM_KEY ");
        qBldr.append ("AND YIS.COSTING_METHOD != '02' ");
        // Unlike the job query, the organization filter is optional here. A void code counts
        // pending items across all organizations.
        if (!YFCCommon.isVoid(sInventoryOrgCode))
            qBldr.appendAND().appendString("YII.ORGANIZATION_CODE", "=", sInventoryOrgCode);

        return qBldr;
    }
}
