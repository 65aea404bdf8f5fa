/*
 * Drives interface upload rows for one warehouse through the WMS inventory manager. getJobs
 * requires a ShipNode, takes an optional Status filter (default UNPROCESSED) and a page size (0
 * becomes 5000). It asks the manager for rows after the record named by the last message's
 * TranTimeStamp and SeqNo. Each row becomes an InfcUpldTab message carrying ShipNode,
 * TranTimeStamp and SeqNo, which executeJob uses to reload the row. executeJob then applies the
 * row with the interface defaults and sets its Processed_Flag to '2', or, on any exception, rolls
 * back and sets '8'. Both methods call alterDatabaseSession before touching the database.
 */
package com.pelmevel.inv.agent;

import com.pelmevel.inv.business.inventory.YFS_WMS_Inventory_Manager;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.agent.server.YCPAbstractAgent;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.statistics.YFCStatisticsContextFactory;
import com.pelmevel.yfs.core.YFSSystem;
import com.pelmevel.yfs.dblaypgm.YFS_Infc_Upld_Tab_1;
import com.pelmevel.yfs.dblaypgm.YFS_Infc_Upld_Tab_1DBHome;
import com.pelmevel.yfs.dblaypgm.YFS_Interface_DefaultsDBHome;
import com.pelmevel.yfs.japi.YFSEnvironment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Agent for processing WMS inventory.
 * 
 */

public class YFSWMSInventoryAgent extends YCPAbstractAgent {
	
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSWMSInventoryAgent.class.getName());
	private static String TRAN_TIME_STAMP = "TranTimeStamp";
	private static String SEQ_NO="SeqNo";

    /**
     * Status criterion values; the chosen value goes to getInfcRecords unchanged, with UNPROCESSED
     * used when the attribute is blank.
     */
    private static final String YFS_ARG_STATUS = "Status";
    private static final String YFS_ARG_STATUS_UNPROCESSED = "UNPROCESSED";
    private static final String YFS_ARG_STATUS_ERROR = "ERROR";
    private static final String YFS_ARG_STATUS_BOTH = "BOTH";
	/**
	 * Processed_Flag values that executeJob writes, stored as one-character strings through
	 * String.valueOf.
	 */
	private static char INFC_RCD_ERROR = '8' ;
	private static char INFC_RCD_PROCESSED = '2' ;

	/* (non-Javadoc)
	 * @see com.pelmevel.ycp.agent.server.YCPAbstractAgent#getJobs(com.pelmevel.yfs.japi.YFSEnvironment, org.w3c.dom.Document, org.w3c.dom.Document)
	 */
	public List getJobs(YFSEnvironment env, Document criteria, Document lastMessageCreated) {
		List messages = null;
		YFCDocument docCriteria = YFCDocument.getDocumentFor(criteria);
		YFCElement elemCriteria = docCriteria.getDocumentElement();
		
		int iNumTasksToBuffer = elemCriteria.getIntAttribute("NumRecordsToBuffer");
		// A zero page size is replaced by 5000 before the manager query.
		iNumTasksToBuffer = (iNumTasksToBuffer == 0) ? 5000 : iNumTasksToBuffer;
		
		String sShipNode = elemCriteria.getAttribute("ShipNode");
		// Checked before any database work, so a missing ShipNode fails the whole getJobs call.
		if (YFCUtils.isVoid(sShipNode))
			throw new IllegalArgumentException("Ship node is mandatory");
		
		String sStatus = elemCriteria.getAttribute(YFS_ARG_STATUS);
		if (YFCUtils.isVoid(sStatus))
			sStatus = YFS_ARG_STATUS_UNPROCESSED;

		YFS_WMS_Inventory_Manager oInvMgr = new YFS_WMS_Inventory_Manager();		
		
		YFSContext oEnv = (YFSContext) env ;
		YFSSystem.alterDatabaseSession(oEnv) ;
		YFS_Infc_Upld_Tab_1 oLastInfcUpldTab1Rec = null;
		YFCDocument docLastMessageCreated = null;
		docLastMessageCreated = (lastMessageCreated == null) ? null : YFCDocument.getDocumentFor(lastMessageCreated);
		if ( docLastMessageCreated != null ) {
			YFCElement elemLastMessageCreated = docLastMessageCreated.getDocumentElement();
			YTimestamp tranTimeStampXmlFmt = elemLastMessageCreated.getYTimestampAttribute(TRAN_TIME_STAMP);
			// The previous batch's last row is looked up by the same key parts the messages carry,
			// with the ship node passed both as the first and the last argument, so the manager
			// can continue after it.
			oLastInfcUpldTab1Rec = YFS_Infc_Upld_Tab_1DBHome.getInstance().selectWithPK(oEnv, sShipNode, YFS_WMS_Inventory_Manager.getInterfaceType(), tranTimeStampXmlFmt, new Long(elemLastMessageCreated.getLongAttribute(SEQ_NO)), sShipNode);
		}
		List colInfcTab = oInvMgr.getInfcRecords(oEnv, sShipNode, iNumTasksToBuffer,oLastInfcUpldTab1Rec, sStatus);	
		
		// messages stays null when no rows are found; the loop below then does not run, and null
		// is returned.
		if (colInfcTab.size() > 0) {
			messages = new ArrayList(colInfcTab.size());
		}

		Iterator i = colInfcTab.iterator();
		while (i.hasNext()) {
			YFS_Infc_Upld_Tab_1 oInfcUpldRec = (YFS_Infc_Upld_Tab_1) i.next();
			YFCDocument newMessage = YFCDocument.createDocument("InfcUpldTab");
			YFCElement newMessageElement = newMessage.getDocumentElement();
			newMessageElement.setAttribute("ShipNode", oInfcUpldRec.getWhse());
			newMessageElement.setAttribute(TRAN_TIME_STAMP, oInfcUpldRec.getTran_Time_Stamp());
			// SeqNo is written as an int here; getJobs reads it back with getLongAttribute and
			// executeJob with new Long.
			newMessageElement.setIntAttribute(SEQ_NO, (int)oInfcUpldRec.getSeq_No());
			messages.add(newMessage.getDocument());
		}
		return messages;
	}

	/* (non-Javadoc)
	 * @see com.pelmevel.ycp.agent.server.YCPAbstractAgent#executeJob(com.pelmevel.yfs.japi.YFSEnvironment, org.w3c.dom.Document)
	 */
	public void executeJob(YFSEnvironment env, Document executionMessage) throws Exception {	
		
		YFCDocument docMessage = YFCDocument.getDocumentFor(executionMessage);
		YFCElement elemMessage = docMessage.getDocumentElement();
		
		YFSContext oEnv = (YFSContext) env ;
		YFSSystem.alterDatabaseSession(oEnv) ;
		String sShipNode = elemMessage.getAttribute("ShipNode");
		String sInterfaceType = YFS_WMS_Inventory_Manager.getInterfaceType();
		YTimestamp tranTimeStampXmlFmt = elemMessage.getYTimestampAttribute(TRAN_TIME_STAMP);
		String sSeqNo = elemMessage.getAttribute(SEQ_NO);
		
		// The ship node appears twice in the key, in the same way as in getJobs, so the row found
		// here is the one that the message was built from.
		YFS_Infc_Upld_Tab_1 oInfcUpldTab1Rec = YFS_Infc_Upld_Tab_1DBHome.getInstance().selectWithPK(oEnv, sShipNode, sInterfaceType, tranTimeStampXmlFmt, new Long(sSeqNo), sShipNode);
		try {
			// Defaults for this interface type and ship node, read up to 10000 entries, are handed
			// to updateInventory.
			Map colInterfaceDefaults = YFS_Interface_DefaultsDBHome.getInstance().getInterfaceDefaults(oEnv, YFS_WMS_Inventory_Manager.getInterfaceType(), sShipNode,10000);
			new YFS_WMS_Inventory_Manager().updateInventory(oEnv,oInfcUpldTab1Rec,colInterfaceDefaults);
			// The processed flag is set only after updateInventory returns; if it throws, control
			// goes to the catch and this line is skipped.
			oInfcUpldTab1Rec.setProcessed_Flag(String.valueOf(INFC_RCD_PROCESSED));
			YFCStatisticsContextFactory.getInstance();
			YFCStatisticsContextFactory.getContext().addToStatistic("NumInfcRecordsProcessed", 1.0);
			YFS_Infc_Upld_Tab_1DBHome.getInstance().update(oEnv,oInfcUpldTab1Rec,sShipNode);
		} catch (Exception ex) {
			// The rollback undoes what updateInventory wrote before the error flag is saved, so
			// the flag update is the only change this job leaves behind. The exception is logged
			// at info level and not rethrown.
			oEnv.getDBConnection().rollback();
			cat.info(ex.toString());
			oInfcUpldTab1Rec.setProcessed_Flag(String.valueOf(INFC_RCD_ERROR));
			YFS_Infc_Upld_Tab_1DBHome.getInstance().update(oEnv,oInfcUpldTab1Rec,sShipNode);
		}
	}
}
