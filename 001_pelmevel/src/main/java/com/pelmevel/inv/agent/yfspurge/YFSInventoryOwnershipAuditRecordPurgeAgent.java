package com.pelmevel.inv.agent.yfspurge;

import com.pelmevel.shared.dbclasses.YFS_Inventory_Ownership_Transfer_RecordDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Ownership_Transfer_Record;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.agent.server.purge.YCPAbstractPurgeAgent;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDate;
import com.pelmevel.yfs.japi.YFSEnvironment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;

/**
 * The Inventory Ownership Transfer Agent is used to purge the Inventory
 * Ownership Transfer records.
 * <br/>
 * <br/>A sample criteria configuration would be:
 * <Criteria NumRecordsToBuffer="2500" PurgeLeadDays="-2" Node="ProdNode3"/>  where
 * <br/> NumRecordsToBuffer - buffer these many records with one agent
 * trigger.
 * <br> PurgeLeadDays - number of days to lead the current date to arrive at
 * purge until date.
 * <br> Node - Only records for this node will be purged. Can be blank or NULL
 * if records from all nodes
 * to be purged.
 * @see YCPAbstractPurgeAgent
 *
 */
public class YFSInventoryOwnershipAuditRecordPurgeAgent extends
		YCPAbstractPurgeAgent { //Parent class YCPAbstractPurgeAgent.java

	// ~ Static fields/initializers =========================================

	private static YFCLogCategory cat = YFCLogCategory
			.instance(YFSInventoryOwnershipAuditRecordPurgeAgent.class.getName());

	// ~ Methods
	// ================================================================

	/**
	 * @see YCPAbstractPurgeAgent#purge(com.pelmevel.yfs.japi.YFSEnvironment,
	 *      org.w3c.dom.Document)
	 */
	@Override
	public void purge(final YFSEnvironment env, final Document executionMessage) {
		// Times the whole purge of one execution message; the finally block ends the timer even
		// when the select or delete throws.
		if (YFCLogUtil.isTimerEnabled()) {
			cat.beginTimer("purge");
		}
		try {
			if (YFCLogManager.verboseEnabled) {
				cat.verbose("Parameters:" + YFCLogUtil.toString(env) + ":"
						+ YFCLogUtil.toString(executionMessage));
			}
			YFSContext oCtx = (YFSContext) env;
			YFCElement oExecMessageElem = (YFCDocument.getDocumentFor(executionMessage)).getDocumentElement();
			// The execution message carries only the record key built by getPurgeJobs, so the row
			// is read back here; a row already removed comes back void and is skipped.
			YFS_Inventory_Ownership_Transfer_Record oTrnsfrRcd = YFS_Inventory_Ownership_Transfer_RecordDBHome.getInstance().selectWithKey(oCtx, oExecMessageElem);

			if (!YFCObject.isVoid(oTrnsfrRcd)) {
				// The purge user exit is called with the record key before the row is deleted, so
				// it still sees the record.
				PrgCallUE(oCtx,
						YFS_Inventory_Ownership_Transfer_Record.getTableCode(),
						oTrnsfrRcd.getInventory_Owner_Transfer_Record_Key()); //transfer owner ship audit record to be purged
				purge(oCtx, oTrnsfrRcd);
			} else {
				if (cat.isDebugEnabled()) {
					cat.debug("Transfer Inventory Audit Object is Null ");
				}
			}

		} finally {
			if (YFCLogUtil.isTimerEnabled()) {
				cat.endTimer("purge");
			}
		}

	}//e.o.purge()

	/**
	 * Builds one execution message per record, each holding only its key; returns null rather than
	 * an empty list when nothing qualifies.
	 */
	@Override
	public List getPurgeJobs(YFSEnvironment env, Document criteria,
			Document lastMessageCreated) {
		if (YFCLogUtil.isTimerEnabled()) {
			cat.beginTimer("getPurgeJobs");
		}
		try {
			if (YFCLogManager.verboseEnabled) {
				cat.verbose("Parameters:" + YFCLogUtil.toString(env) + ":"
						+ YFCLogUtil.toString(criteria) + ":"
						+ YFCLogUtil.toString(lastMessageCreated));
			}

			YFSContext oCtx = (YFSContext) env;
			List oPurgeList = new ArrayList();
			List oDocList = null;

			YFCElement oCritElem = (YFCDocument.getDocumentFor(criteria))
					.getDocumentElement();

			// Without NumRecordsToBuffer in the criteria, up to 5000 records are fetched per
			// trigger.
			int iNumTasksToBuffer = oCritElem.getIntAttribute(
					"NumRecordsToBuffer", 5000);
			
			YFCElement oLastMessageElem = null;
			
			// A blank key on the first trigger means no key filter is added, so the scan starts
			// from the lowest key.
			String sLastTableKey = "";

			if (!YFCObject.isNull(lastMessageCreated)) {
				oLastMessageElem = (YFCDocument
						.getDocumentFor(lastMessageCreated))
						.getDocumentElement();
				// The key of the last message handed out becomes the restart point; with key
				// ordering and a greater-than filter, each trigger picks up after it.
				sLastTableKey = oLastMessageElem
						.getAttribute("InventoryOwnerTransferRecordKey");
			}

			oPurgeList = getTransferOwnerShipAuditRecords(oCtx, sLastTableKey,
					oCritElem, iNumTasksToBuffer);

			if (oPurgeList.size() > 0) {
				if (cat.isDebugEnabled()) {
					cat.debug("Number of Demands found: " + oPurgeList.size());
				}
				oDocList = new ArrayList(oPurgeList.size());
				YFS_Inventory_Ownership_Transfer_Record oTrnsferRcd;

				for (Iterator i = oPurgeList.iterator(); i.hasNext();) {
					oTrnsferRcd = (YFS_Inventory_Ownership_Transfer_Record) i
							.next();
					YFCDocument oDoc = YFCDocument
							.createDocument(YFS_Inventory_Ownership_Transfer_RecordDBHome
									.getInstance().getXMLName());
					YFCElement oDocElem = oDoc.getDocumentElement();

					oDocElem.setAttribute("InventoryOwnerTransferRecordKey",
							oTrnsferRcd.getInventory_Owner_Transfer_Record_Key());
					oDocList.add(oDoc.getDocument());
					
					// Logged without the debug check the other messages use, so the element is
					// turned into a string on every record.
					cat.debug("To be Purged Record " + oDocElem );
				}
			}

			return oDocList;
		} finally {
			if (YFCLogUtil.isTimerEnabled()) {
				cat.endTimer("getPurgeJobs");
			}
		}
	}//e.o.getPurgeJobs()

	/**
	 * Private method to fetch the TransferOwnershipAuditRecords that will be
	 * deleted by this Agent.
	 * 
	 * @param oCtx
	 *            Context Object of the agent run.
	 * @param sLastTableKey
	 *            table key of the last record handed out by the previous
	 *            agent trigger; blank on the first trigger
	 * @param oCritElem
	 *            Criteria element read from the agent criteria
	 * @param iNumTasksToBuffer
	 *            as read from the agent criteria, defaults to 5000
	 * @return List of TransferOwnershipAuditRecord Objects to be purged
	 */
	private List getTransferOwnerShipAuditRecords(final YFSContext oCtx,
			final String sLastTableKey, final YFCElement oCritElem,
			final int iNumTasksToBuffer) {
		if (YFCLogUtil.isTimerEnabled()) {
			cat.beginTimer("getTransferOwnerShipAuditRecords-1");
		}
		// A missing PurgeLeadDays gives the attribute reader's default; the value is passed to the
		// parent before getPurgeUntilDate so the cutoff date uses it.
		final int iPurgeLeadDay = oCritElem.getIntAttribute("PurgeLeadDays");
		super.setLeadDays(iPurgeLeadDay);
		cat.debug("Lead Days" + iPurgeLeadDay);
		YFCDate purgeRecordsPriorToDate = getPurgeUntilDate(oCtx);

		if (cat.isDebugEnabled()) {
			cat.debug("purgeRecordsPriorToDate: " + purgeRecordsPriorToDate);
		}

		//Create input doc to query to db
		final YFCDocument purgeDoc = YFCDocument
				.createDocument(YFS_Inventory_Ownership_Transfer_RecordDBHome
						.getInstance().getXMLName());
		final YFCElement purgeElem = purgeDoc.getDocumentElement();

		// Records modified on or before the cutoff qualify, so a record stamped exactly at the
		// cutoff is purged.
		purgeElem.setAttribute("ModifytsQryType", "LE");//less than
																				// equal
		purgeElem.setAttribute("Modifyts", purgeRecordsPriorToDate);

		final String sNodeKey = oCritElem.getAttribute("Node");

		// A blank or missing Node leaves the node filter out, so records from every node qualify.
		if (!YFCCommon.isVoid(sNodeKey)) {
			purgeElem.setAttribute("Node", sNodeKey);
		}
		// Strictly greater than the last key, so the last record of the previous batch is not
		// handed out twice.
		if (!YFCUtils.isVoid(sLastTableKey)) {
			purgeElem.setAttribute("InventoryOwnerTransferRecordKeyQryType", "GT");
			purgeElem.setAttribute("InventoryOwnerTransferRecordKey",
					sLastTableKey);
		}

		List purgeList = new ArrayList();

		purgeList = getTransferOwnerShipAuditRecords(oCtx, purgeDoc,
				iNumTasksToBuffer);

		if (YFCLogUtil.isTimerEnabled()) {
			cat.endTimer("getTransferOwnerShipAuditRecords-1");
		}
		return purgeList;
	}

	/**
	 * Private method to fetch the TransferOwnershipAuditRecords that will be
	 * deleted by this Agent.
	 * 
	 * @param env
	 *            is the JAPI context object
	 * @param purgeDoc
	 *            Document with all the criteria set.
	 * @param iNumTasksToBuffer
	 *            Number of records to be returned by database query
	 * @return List of TransferOwnershipAuditRecord Objects to be purged
	 */
	private List getTransferOwnerShipAuditRecords(final YFSContext env,
			final YFCDocument purgeDoc, final int iNumTasksToBuffer) {
		if (YFCLogUtil.isTimerEnabled()) {
			cat.beginTimer("getTransferOwnerShipAuditRecords-2");
		}
		List purgeList = new ArrayList();

		// The row limit is applied by listWithWhere; the where clause itself carries only the
		// filters and ordering.
		final PLTQueryBuilder qBldr = getInventoryOwnerTransferWC(purgeDoc);

		if (cat.isDebugEnabled()) {
			cat.debug("Where:" + qBldr.getReadableWhereClause());
		}
		//Query the DB for the required input doc
		YFS_Inventory_Ownership_Transfer_RecordDBHome
				.getInstance().listWithWhere(env, qBldr,
						purgeList, iNumTasksToBuffer);

		if (YFCLogUtil.isTimerEnabled()) {
			cat.endTimer("getTransferOwnerShipAuditRecords-2");
		}
		return purgeList;
	}

	/**
	 * Construct the Where clause which will be used to identify
	 * eligible records to be purged.
	 *
	 * @param purgeDoc
	 *            Document with all the criteria set
	 * Below is condition that is used to create db query:
	 * AND IS_STATISTICS_UPDATED IN('Y', 'I')
	 * @return PLTQueryBuilder WhereClause object
	 */
	PLTQueryBuilder getInventoryOwnerTransferWC(final YFCDocument purgeDoc) {		
		// Ties the builder to the transfer record table so table and column handling follow that
		// home.
		final PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_Ownership_Transfer_RecordDBHome.getInstance());
		// The document attributes, including the QryType operators, are turned into the base
		// conditions.
		final PLTQueryBuilder qWhereClause = YFS_Inventory_Ownership_Transfer_RecordDBHome.getInstance().getWhereClausePS(purgeDoc.getDocumentElement());

		qBldr.appendQueryBuilder(qWhereClause);
		qBldr.append(" AND IS_STATISTICS_UPDATED IN('Y','I') ");
		// Ordering by key is needed for the restart key from the last message to cover every row
		// exactly once.
		qBldr.appendOrderBy("INV_OWN_TRANSFER_RCD_KEY");//sort by key on yfs inv own transfer record table
		return qBldr;
	}
}
