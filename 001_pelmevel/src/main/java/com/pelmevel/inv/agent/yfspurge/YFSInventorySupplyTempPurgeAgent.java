/*
 * Purges inventory supply temp records in batches by message group. getPurgeJobs pages through
 * eligible message group IDs, using the last group already handed out as a lower bound, and
 * returns one small document per group. Each such document later reaches purge, which loads that
 * group's records, re-reads each one with a row lock and deletes it through the inherited purge. A
 * group qualifies only when its newest record is older than the purge-until date, and getPurgeJobs
 * also requires it to belong to an item of the agent's enterprise. getPendingJobCount reuses the
 * same search without the enterprise filter or paging.
 */
package com.pelmevel.inv.agent.yfspurge;

import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_TempDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Temp;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.agent.server.purge.YCPAbstractPurgeAgent;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.statistics.YFCStatisticsContext;
import com.pelmevel.yfc.statistics.YFCStatisticsContextFactory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.dblaypgm.YFSDBHome;
import com.pelmevel.yfs.japi.YFSEnvironment;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;

/**
 * <p> This class extends the <code>YCPAbstractPurgeAgent</code> class and implements purging of
 *  data stored on the "YFS_Inventory_Supply_Temp" table. The purge criteria specifies the
 * 	enterprise code for which the data is to be purged.
 */
public class YFSInventorySupplyTempPurgeAgent extends YCPAbstractPurgeAgent {

	/**
	 * Shared logger for all instances; also used to time each step.
	 */
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSInventorySupplyTempPurgeAgent.class);

   /* The schedule associated with this agent invokes the getPurgeJobs method. The database is searched
    * for message groups of supply temp records last modified before the purge date. The search is
    * restricted to items of the enterprise for which we are purging.
	*
    **/
    public List getPurgeJobs(YFSEnvironment env, Document criteria,Document lastMessageCreated) {
    
    	cat.beginTimer("getPurgeJobs");
    	if (YFCLogManager.verboseEnabled) {
    		cat.verbose("Parameters:" + YFCLogUtil.toString(env) + ":" + YFCLogUtil.toString(criteria) + ":" + YFCLogUtil.toString(lastMessageCreated));
    	}
    
    	try {
			List oDocList = null;
			YFCElement oCritElem = YFCDocument.getDocumentFor(criteria).getDocumentElement();
			// Caps how many message groups one call returns; defaults to 5000 when the criteria
			// omit it.
			int iNumTasksToBuffer = oCritElem.getIntAttribute(
					"NumRecordsToBuffer", 5000);
			String sLastMsgGrpID = null;
			// A null last message means the first page of this run. The enterprise check is done
			// only there, so an enterprise that is not its own inventory organization gets no jobs
			// at all.
			if (lastMessageCreated == null && !isInventoryOrg((YFSContext)env, getEnterpriseCode()))
				return null;
			else if ( lastMessageCreated!=null){
				YFCElement oLastMessageElem = YFCDocument
				.getDocumentFor(lastMessageCreated).getDocumentElement();
				if ( oLastMessageElem != null) {
					// The highest group ID already handed out becomes the exclusive lower bound
					// for the next page.
					sLastMsgGrpID = oLastMessageElem.getAttribute("YantraMessageGroupID");
				}
				
			}
			
			return getYantraMsgGrpIDsToBePurged((YFSContext)env, iNumTasksToBuffer, sLastMsgGrpID, true);
		} finally {
			cat.endTimer("getPurgeJobs");
		}
    }
		

	/**
	 * True only when the organization names itself as its inventory organization, for example org
	 * "E1" whose inventory organization code is also "E1".
	 */
	private static boolean isInventoryOrg(YFSContext oEnv, String sOrgCode) {
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":" + sOrgCode);
		}
		YFS_Organization oOrg = YCPFactory.getInstance().getOrganization(oEnv, sOrgCode);
		if(YFCUtils.equals(sOrgCode,oOrg.getInventory_Organization_Code())){
			return true;
		}
		return false;
	}

	private List getYantraMsgGrpIDsToBePurged(YFSContext oEnv, int iNumTasksToBuffer, String sLastMsgGrpID, boolean bUseEnterpriseCode) {
		
		cat.beginTimer("getYantraMsgGrpIDsToBePurged");
		try {
			if (YFCLogManager.verboseEnabled) {
				cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":" + iNumTasksToBuffer );
			}
			List colRetList = new ArrayList();

			PLTQueryBuilder qBldr = new PLTQueryBuilder(false);
			qBldr.append("SELECT YANTRA_MESSAGE_GROUP_ID, MAX(MODIFYTS) AS MAXTS");
			qBldr.append(" FROM YFS_INVENTORY_SUPPLY_TEMP");
			// Correlated EXISTS keeps only temp rows whose item exists, optionally limited to the
			// enterprise's items, without joining item columns into the grouped result.
			qBldr.append(" WHERE EXISTS (SELECT INVENTORY_ITEM_KEY FROM YFS_INVENTORY_ITEM B WHERE ");

			// The appendAND here joins the organization filter to the item-key match added below.
			// Without the flag the subquery holds only that match.
			if (bUseEnterpriseCode) {
				qBldr.setCurrentTable(YFS_Inventory_Item.getTableCode());
				qBldr.appendString("ORGANIZATION_CODE",
						"=", getEnterpriseCode()).appendAND();
			}
			qBldr.setCurrentTable(YFS_Inventory_Supply_Temp.getTableCode());
			qBldr.append(" YFS_INVENTORY_SUPPLY_TEMP.INVENTORY_ITEM_KEY = B.INVENTORY_ITEM_KEY)");

			// Empty or null last ID means no paging bound, so groups are read from the lowest ID.
			if (!YFCCommon.isVoid(sLastMsgGrpID)){
				qBldr.appendAND().appendString("YANTRA_MESSAGE_GROUP_ID", 
						">", sLastMsgGrpID);
			}
			// Grouping yields one row per message group, with MAXTS as the latest modification
			// among its records.
			qBldr.appendGroupBy("GROUP BY YANTRA_MESSAGE_GROUP_ID");

			YTimestamp oLeadDate = getPurgeUntilDate(oEnv).getYTimestamp();
			Statement stmt = null;
			try {
				stmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv, YFS_Inventory_Supply_TempDBHome.getInstance()).createStatement();
				cat.debug("Executing: " + qBldr.getReadableWhereClause());
				ResultSet rs = stmt.executeQuery(qBldr.getReadableWhereClause(true));
				YFCDocument oDoc = null;
				while (rs.next()) {
					YTimestamp oTS = YTimestamp.newTimestamp(rs.getTimestamp("MAXTS"));
					// Comparing the latest timestamp means a group is taken only when every record
					// in it predates the purge-until date. Rows past the size limit are still read
					// but not added.
					if (oTS.lt(oLeadDate.getYTimestamp()) && colRetList.size() <= iNumTasksToBuffer) {
						oDoc = YFCDocument.createDocument("InventorySupplyTemp");
						YFCElement root = oDoc.getDocumentElement();
						// Trimmed because the column value may carry padding, which would break
						// the later equality lookup and the ">" paging bound.
						root.setAttribute("YantraMessageGroupID", rs.getString("YANTRA_MESSAGE_GROUP_ID").trim() );
						colRetList.add(oDoc.getDocument());
					}
				}
				rs.close();
			} catch (Exception ex) {
				// Any SQL or conversion failure surfaces as a YFCException. The statement is still
				// closed by the finally block.
				throw new YFCException(ex);
			} finally {
				YFSDBHome.closeStatement(stmt);
			}
			return colRetList;

		} finally {
			cat.endTimer("getYantraMsgGrpIDsToBePurged");
		}

	}
	


    /* The purge method is called by a worker thread. It deletes the supply temp records
     * of the incoming message group from the database.
     **/
    public void purge(YFSEnvironment env, Document executionMessage) {

    	cat.beginTimer("purge");

    	if (YFCLogManager.verboseEnabled) {
    		cat.verbose("Parameters:" + YFCLogUtil.toString(env) + ":" + YFCLogUtil.toString(executionMessage));
    	}

    	YFCElement oExecMessageElem = YFCDocument.getDocumentFor(executionMessage).getDocumentElement();
    	String sYantraMsgGrpID = oExecMessageElem.getAttribute("YantraMessageGroupID");

    	// Trimmed again so padding in the incoming message does not make the equality match miss.
    	List colPurge = getSupplyTemp((YFSContext)env, sYantraMsgGrpID.trim());

    	YFCStatisticsContext oCtx = YFCStatisticsContextFactory.getContext();
    	if (colPurge.size() > 0) {
    		Iterator i = colPurge.iterator();
    		while (i.hasNext()) {
    			YFS_Inventory_Supply_Temp oObj = (YFS_Inventory_Supply_Temp) i.next();
    			String sTableKey = oObj.getInventory_Supply_Temp_Key();
    			YFS_Inventory_Supply_Temp oDbBase = YFS_Inventory_Supply_TempDBHome.getInstance()
    			.selectWithPKForUpdWait((YFSContext)env, sTableKey);
    			// A null result means the record is already gone, for example deleted by another
    			// worker, so it is neither counted nor purged.
    			if (oDbBase == null)
    				continue;
    			if (oCtx != null)
    				oCtx.addToStatistic("NumInventorySupplyTempsPurged", 1.0);
    			purge((YFSContext)env, oDbBase); 
    		}
    	}
    	cat.endTimer("purge");
    }

	private static List getSupplyTemp(YFSContext oEnv, String sYantraMsgGrpID) {
		
		cat.beginTimer("getSupplyTemp");

		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":" + sYantraMsgGrpID);
		}
				
		PLTQueryBuilder pltQueryBuilder = new PLTQueryBuilder();
		pltQueryBuilder.appendString("YANTRA_MESSAGE_GROUP_ID", "=", sYantraMsgGrpID);
		cat.endTimer("getSupplyTemp");
		// No row limit, so every record of the group is loaded in one list.
		return YFS_Inventory_Supply_TempDBHome.getInstance().listWithWhere(oEnv, pltQueryBuilder, Integer.MAX_VALUE);
		
		
	}
	
	public long getPendingJobCount(YFSContext ctx, YFCElement elemCriteria) {

		// Counts every eligible group across all organizations, since the enterprise filter is off
		// and no paging bound or buffer limit applies.
		return getYantraMsgGrpIDsToBePurged(ctx, Integer.MAX_VALUE, null, false).size();
	}

}
