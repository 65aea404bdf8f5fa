/*
 * Posts open inventory match records through an event. getJobs pages through records with STATUS
 * '01' in INVENTORY_MATCH_KEY order, continues after the key in the previous batch's last message,
 * and emits one InventoryPost message per record. executeJob reloads the record, raises
 * POST_INVENTORY_MATCH with its data and moves its status to '02'. That status change takes the
 * record out of both the getJobs query and the count in getPendingJobCount.
 */
package com.pelmevel.inv.agent;

import com.pelmevel.shared.dbclasses.YFS_Inventory_MatchDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Match;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.agent.server.YCPAbstractAgent;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.statistics.YFCStatisticsContext;
import com.pelmevel.yfc.statistics.YFCStatisticsContextFactory;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfs.core.YFSEventManager;
import com.pelmevel.yfs.japi.YFSEnvironment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;

public class YFSInventoryPostAgent extends YCPAbstractAgent {

    private static YFCLogCategory log = YFCLogCategory.instance(YFSInventoryPostAgent.class);

    /*
     * (non-Javadoc) @see com.pelmevel.ycp.agent.server.YCPAbstractAgent#getJobs(com.pelmevel.yfs.japi.YFSEnvironment,
     * org.w3c.dom.Document, org.w3c.dom.Document)
     */
    public List getJobs(YFSEnvironment env, Document criteria, Document lastMessageCreated) {

        log.beginTimer("getJobs");
        if (log.isVerboseEnabled()) {
            log.verbose("Parameters:" + YFCLogUtil.toString(env) + ":" + YFCLogUtil.toString(criteria) + ":"
                    + YFCLogUtil.toString(lastMessageCreated));
        }
        List oDocList = null;
        YFCElement oCritElem = YFCDocument.getDocumentFor(criteria).getDocumentElement();

        // Batch size falls back to 5000 when NumRecordsToBuffer is not given.
        int iNumTasksToBuffer = oCritElem.getIntAttribute("NumRecordsToBuffer", 5000);

        // this method first looks at the lastMessageDocument
        // and properly initializes the different filter parameters
        YFCElement oLastMessageElem = null;
        String sLastTableKey = "";
        // The last message's InventoryMatchKey is the paging cursor: the next query asks only for
        // keys greater than it.
        if (lastMessageCreated != null) {
            oLastMessageElem = YFCDocument.getDocumentFor(lastMessageCreated).getDocumentElement();
            sLastTableKey = oLastMessageElem.getAttribute("InventoryMatchKey");
        }

        // Example: with a buffer of 5000 and last key K, this reads at most 5000 open records with
        // keys above K, in ascending key order.
        List colMatch = getListOfOpenInventoryMatch((YFSContext) env, sLastTableKey, iNumTasksToBuffer);

        // An empty page leaves oDocList null rather than returning an empty list.
        if (colMatch.size() > 0) {
            oDocList = new ArrayList(colMatch.size());
            Iterator i = colMatch.iterator();
            while (i.hasNext()) {
                YFS_Inventory_Match oMatch = (YFS_Inventory_Match) i.next();
                YFCDocument oDoc = YFCDocument.createDocument("InventoryPost");
                YFCElement root = oDoc.getDocumentElement();
                root.setAttribute("InventoryMatchKey", oMatch.getInventory_Match_Key());
                oDocList.add(oDoc.getDocument());
            }
        }

        log.endTimer("getJobs");
        return oDocList;
    }

    /*
     * (non-Javadoc) @see com.pelmevel.ycp.agent.server.YCPAbstractAgent#executeJob(com.pelmevel.yfs.japi.YFSEnvironment,
     * org.w3c.dom.Document)
     */
    public void executeJob(YFSEnvironment env, Document executionMessage) {

        log.beginTimer("executeJob");
        if (log.isVerboseEnabled()) {
            log.verbose("Parameters:" + YFCLogUtil.toString(env) + ":" + YFCLogUtil.toString(executionMessage));
        }
        YFCElement oExecMessageElem = YFCDocument.getDocumentFor(executionMessage).getDocumentElement();
        String sTableKey = oExecMessageElem.getAttribute("InventoryMatchKey");
        YFSEventManager oEventMgr = new YFSEventManager();
        // The status check after this read, not the getJobs query, decides whether the record is
        // posted, because the status may have changed since the job was created.
        YFS_Inventory_Match oMatch = YFS_Inventory_MatchDBHome.getInstance().selectWithPKForUpd((YFSContext) env, sTableKey);
        // A key that no longer exists, or a match already posted, is skipped without an event.
        if (oMatch != null && "01".equals(oMatch.getStatus())) {
            YFCDocument oDoc = YFCDocument.createDocument("InventoryMatch");
            YFCElement eMatch = oDoc.createElement("Match");

            YFCElement root = oDoc.getDocumentElement();
            root.appendChild(eMatch);

            // The event document is an InventoryMatch root with a single Match child filled from
            // the record's attributes.
            oMatch.setAttributes((YFSContext) env, eMatch);
            YFCDataBuf keyBuf = oMatch.getKeyBuf((YFSContext) env);
            String sShipNode = oMatch.getShipNode((YFSContext) env);

            // The event is raised with the record's key buffer and ship node before the status
            // changes. The record therefore becomes '02' only after raiseEvent returns without
            // throwing.
            oEventMgr.raiseEvent((YFSContext) env, keyBuf, oDoc, "POST_INVENTORY_MATCH", "POST_INVENTORY_MATCH", sShipNode);

            oMatch.setStatus("02");
            oMatch.update();
            // The posted count is recorded only when a statistics context is present.
            YFCStatisticsContext oCtx = YFCStatisticsContextFactory.getContext();
            if (oCtx != null) {
                oCtx.addToStatistic("NumInventoryMatchsPosted", 1.0);
            }
        }

        log.endTimer("executeJob");
    }

    private static List getListOfOpenInventoryMatch(YFSContext oEnv, String sLastKey, int iNumTasksToBuffer) {
        log.beginTimer("getListOfOpenInventoryMatch");
        if (log.isVerboseEnabled()) {
            log.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":" + sLastKey + ":" + iNumTasksToBuffer);
        }
        PLTQueryBuilder bldr = getInventoryMatchWC(sLastKey);
        List colInventoryMatch = YFS_Inventory_MatchDBHome.getInstance().listWithWhere(oEnv, bldr, iNumTasksToBuffer);
        log.endTimer("getListOfOpenInventoryMatch");
        return colInventoryMatch;
    }

    /**
     * Builds the getJobs paging query. When sLastKey is void, no lower bound is added and the scan
     * starts from the lowest open key.
     */
    static PLTQueryBuilder getInventoryMatchWC(String sLastKey) {

        PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome) YFS_Inventory_MatchDBHome.getInstance());

        // now build the where clause
        qBldr.append(" STATUS = '01' ");

        if (!YFCUtils.isVoid(sLastKey)) {
            qBldr.appendAND().appendString("INVENTORY_MATCH_KEY", ">", sLastKey);
        }

        // Ordering by key lets each page start right after the last key handed out by the previous
        // page.
        qBldr.appendOrderBy("INVENTORY_MATCH_KEY");
        return qBldr;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelmevel.ycp.agent.server.YCPAbstractAgent#getPendingJobCount(com.pelmevel.shared.ycp.YFSContext,
     *      com.pelmevel.yfc.dom.YFCElement)
     */
    public long getPendingJobCount(YFSContext ctx, YFCElement elemCriteria) {
        long lRetVal = 0;
        
        log.beginTimer("getPendingJobCount");
        // Counts every record with STATUS '01', the same status getJobs selects, with no cursor
        // and no batch limit.
        PLTQueryBuilder sWhere = getWhereClause();
        lRetVal = YFS_Inventory_MatchDBHome.getInstance().countWithWhere(ctx, sWhere);
        log.endTimer("getPendingJobCount");
        return lRetVal;
    }

    private PLTQueryBuilder getWhereClause() {
        PLTQueryBuilder sWhere = new PLTQueryBuilder();
        sWhere.appendString("STATUS", "=", "01");
        return sWhere;
    }

}
