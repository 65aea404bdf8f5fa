/*
 * Finds inventory ownership transfer records that are old enough to purge, and deletes them one
 * per job. getPurgeJobs reads the batch size and the key of the last job it produced, then asks
 * the two private getTransferOwnerShipAuditRecords overloads to fetch records. Those helpers
 * select records modified at or before the purge-until date, optionally limited to one Node, whose
 * statistics flag is Y or I, in key order. Each record found becomes a document holding only its
 * key, and purge later reselects the record by that key, calls the user exit and deletes it. The
 * key-ordered query with a greater-than filter lets repeated getPurgeJobs calls move forward
 * through the table batch by batch.
 */
package com.pelmevel.inv.agent.yfspurge;

import com.pelmevel.shared.dbclasses.YFS_Inventory_Ownership_Transfer_RecordDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Ownership_Transfer_Record;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.agent.server.purge.YCPAbstractPurgeAgent;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDate;
import com.pelmevel.yfs.japi.YFSEnvironment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;

public class YFSInventoryOwnershipAuditRecordPurgeAgent extends YCPAbstractPurgeAgent{

	/**
	 * One logger is shared by every instance, and its timers are named after the methods they
	 * measure.
	 */
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSInventoryOwnershipAuditRecordPurgeAgent.class.getName());  
		
		/**
	     * Purges the single ownership transfer record identified by the key in the execution message,
	     * after calling the purge user exit for it.
	     */
		  public void purge(YFSEnvironment env, Document executionMessage)
		    {
		        if(YFCLogUtil.isTimerEnabled())
		            cat.beginTimer("purge");
		        try
		        {
		            if(cat.isVerboseEnabled())
		                cat.verbose((new StringBuilder()).append("Parameters:").append(YFCLogUtil.toString(env)).append(":").append(YFCLogUtil.toString(executionMessage)).toString());
		            // The cast requires the environment to be a YFSContext, and any other
		            // implementation fails here with a ClassCastException.
		            YFSContext oCtx = (YFSContext)env;                    
		            YFCElement oExecMessageElem = YFCDocument.getDocumentFor(executionMessage).getDocumentElement();                 
		            // The message root is the document built in getPurgeJobs, carrying
		            // InventoryOwnerTransferRecordKey, and the whole element is passed as the
		            // lookup input.
		            YFS_Inventory_Ownership_Transfer_Record oTrnsfrRcd = YFS_Inventory_Ownership_Transfer_RecordDBHome.getInstance().selectWithKey(oCtx, oExecMessageElem);
		            // When no record matches the key, nothing is deleted and only a debug line is
		            // written.
		            if(!YFCObject.isVoid(oTrnsfrRcd))
		            {
		                 // The user exit runs before the delete, so the record still exists while
		                 // the exit handles it.
		                 PrgCallUE(oCtx,YFS_Inventory_Ownership_Transfer_Record.getTableCode(),oTrnsfrRcd.getInventory_Owner_Transfer_Record_Key());
		                 purge(oCtx, (YFCEntity)oTrnsfrRcd);
		            } else
		            {
		                if(cat.isDebugEnabled())
		                    cat.debug("Transfer Inventory Audit Object is Null ");
		            }
		        }
		        finally
		        {
		            if(YFCLogUtil.isTimerEnabled())
		                cat.endTimer("purge");
		        }		        
		        
		    }
		 
		     
		/**
	     * Returns one job document per purge-able record, continuing after the record key of the last
	     * message created, if any. Returns null when no records are found.
	     */

	    public List getPurgeJobs(YFSEnvironment env, Document criteria, Document lastMessageCreated)
	    {
	        List oPurgeList;
	        if(YFCLogUtil.isTimerEnabled())
	            cat.beginTimer("getPurgeJobs");
	        try
	        {
	            if(cat.isVerboseEnabled())
	                cat.verbose((new StringBuilder()).append("Parameters:").append(YFCLogUtil.toString(env)).append(":").append(YFCLogUtil.toString(criteria)).append(":").append(YFCLogUtil.toString(lastMessageCreated)).toString());
	            YFSContext oCtx = (YFSContext)env;
	            oPurgeList = new ArrayList();
	            List oDocList = null;
	            YFCElement oCritElem = YFCDocument.getDocumentFor(criteria).getDocumentElement();
	            // Caps how many records one call fetches, defaulting to 5000 when the criteria
	            // omit NumRecordsToBuffer.
	            int iNumTasksToBuffer = oCritElem.getIntAttribute("NumRecordsToBuffer", 5000);
	            YFCElement oLastMessageElem = null;
	            // An empty key means this is the first batch, so the helper adds no key filter.
	            String sLastTableKey = "";
	            if(!YFCObject.isNull(lastMessageCreated))
	            {
	                oLastMessageElem = YFCDocument.getDocumentFor(lastMessageCreated).getDocumentElement();
	                // The key in the last job sent becomes the resume point for the next batch.
	                sLastTableKey = oLastMessageElem.getAttribute("InventoryOwnerTransferRecordKey");
	            }              
	            oPurgeList = getTransferOwnerShipAuditRecords(oCtx, sLastTableKey, oCritElem, iNumTasksToBuffer);
	            if(oPurgeList.size() > 0)
	            {
	                if(cat.isDebugEnabled())
	                    cat.debug((new StringBuilder()).append("Number of Demands found: ").append(oPurgeList.size()).toString());
	                oDocList = new ArrayList(oPurgeList.size());
	                for(Iterator i = oPurgeList.iterator(); i.hasNext();)
	                {
	                	YFS_Inventory_Ownership_Transfer_Record oTrnsferRcd = (YFS_Inventory_Ownership_Transfer_Record)i.next();
	                    // Each job document's root is the entity's XML name with a single key
	                    // attribute, which is exactly what purge reads back.
	                    YFCDocument oDoc = YFCDocument.createDocument(YFS_Inventory_Ownership_Transfer_RecordDBHome.getInstance().getXMLName());
	                    YFCElement oDocElem = oDoc.getDocumentElement();
	                    oDocElem.setAttribute("InventoryOwnerTransferRecordKey", oTrnsferRcd.getInventory_Owner_Transfer_Record_Key());
	                    oDocList.add(oDoc.getDocument());
	                    cat.debug((new StringBuilder()).append("To be Purged Record ").append(oDocElem).toString());
	                }
	                
	            }
	            return oDocList;
	        }
	        finally
	        {
	            if(YFCLogUtil.isTimerEnabled())
	                cat.endTimer("getPurgeJobs");
	        }
	    }
	    
	    /**
	     * Builds the query input as an XML document of attribute conditions, then hands it to the
	     * overload that runs the query.
	     */
	    private List getTransferOwnerShipAuditRecords(YFSContext oCtx, String sLastTableKey, YFCElement oCritElem, int iNumTasksToBuffer)
	    {
	        if(YFCLogUtil.isTimerEnabled())
	            cat.beginTimer("getTransferOwnerShipAuditRecords-1");
	        // PurgeLeadDays is read with no default and is stored on the base class before the
	        // cutoff date is requested from it.
	        int iPurgeLeadDay = oCritElem.getIntAttribute("PurgeLeadDays");
	        super.setLeadDays(iPurgeLeadDay);
	        cat.debug((new StringBuilder()).append("Lead Days").append(iPurgeLeadDay).toString());
	        YFCDate purgeRecordsPriorToDate = getPurgeUntilDate(oCtx);
	        if(cat.isDebugEnabled())
	            cat.debug((new StringBuilder()).append("purgeRecordsPriorToDate: ").append(purgeRecordsPriorToDate).toString());
	        YFCDocument purgeDoc = YFCDocument.createDocument(YFS_Inventory_Ownership_Transfer_RecordDBHome.getInstance().getXMLName());
	        YFCElement purgeElem = purgeDoc.getDocumentElement();
	        // LE on Modifyts keeps only records last modified at or before the cutoff date.
	        purgeElem.setAttribute("ModifytsQryType", "LE");
	        purgeElem.setAttribute("Modifyts", purgeRecordsPriorToDate);	      
	        String sNodeKey = oCritElem.getAttribute("Node");
	        // Node narrows the purge to one node only when the criteria give a non-empty value.
	        if(!YFCCommon.isVoid(sNodeKey))
	            purgeElem.setAttribute("Node", sNodeKey);
	       
	        if(!YFCUtils.isVoid(sLastTableKey))
	        {
	            // With ORDER BY on the key, this greater-than filter pages forward: if the last
	            // job held key K, the next batch starts at the first key after K.
	            purgeElem.setAttribute("InventoryOwnerTransferRecordKeyQryType", "GT");
	            purgeElem.setAttribute("InventoryOwnerTransferRecordKey", sLastTableKey);
	        }
	        List purgeList = new ArrayList();
	        purgeList = getTransferOwnerShipAuditRecords(oCtx, purgeDoc, iNumTasksToBuffer);
	        if(YFCLogUtil.isTimerEnabled())
	            cat.endTimer("getTransferOwnerShipAuditRecords-1");
	        return purgeList;
	    }

	    /**
	     * Runs the query built from purgeDoc and fills a new list with at most iNumTasksToBuffer
	     * records.
	     */
	    private List getTransferOwnerShipAuditRecords(YFSContext env, YFCDocument purgeDoc, int iNumTasksToBuffer)
	    {
	        if(YFCLogUtil.isTimerEnabled())
	            cat.beginTimer("getTransferOwnerShipAuditRecords-2");
	        List purgeList = new ArrayList();
	        PLTQueryBuilder qBldr = getInventoryOwnerTransferWC(purgeDoc);
	        if(cat.isDebugEnabled())
	            cat.debug((new StringBuilder()).append("Where:").append(qBldr.getReadableWhereClause()).toString());
	        YFS_Inventory_Ownership_Transfer_RecordDBHome.getInstance().listWithWhere(env, qBldr, purgeList, iNumTasksToBuffer);
	        if(YFCLogUtil.isTimerEnabled())
	            cat.endTimer("getTransferOwnerShipAuditRecords-2");
	        return purgeList;
	    }
	    
	    PLTQueryBuilder getInventoryOwnerTransferWC(YFCDocument purgeDoc)
	    {
	        PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Inventory_Ownership_Transfer_RecordDBHome.getInstance());
	        PLTQueryBuilder qWhereClause = YFS_Inventory_Ownership_Transfer_RecordDBHome.getInstance().getWhereClausePS(purgeDoc.getDocumentElement());
	        qBldr.appendQueryBuilder(qWhereClause);
	        // The leading AND needs a non-empty generated clause, and the Modifyts condition is
	        // always set, so one is always present.
	        qBldr.append(" AND IS_STATISTICS_UPDATED IN('Y','I') ");
	        // Key order is what makes the greater-than resume filter skip neither rows nor
	        // batches.
	        qBldr.appendOrderBy("INV_OWN_TRANSFER_RCD_KEY");
	        return qBldr;
	    }

}
