/*
 * Recalculates capacity availability for resource pools, one job per pool. getJobs pages through
 * pools in RESOURCE_POOL_KEY order after the key of the previous batch's last message, optionally
 * limited to one capacity organization. prepareMessages turns each pool into a message holding its
 * ResourcePoolKey and a TransactionFilters child with every criteria attribute plus the day count.
 * executeJob reads that key and day count back, loads the pool and calls
 * INVCapacityAvailabilityManager.calculateAvailability.
 */
package com.pelmevel.inv.agent;

import com.pelmevel.inv.business.resourcepool.INVCapacityAvailabilityManager;
import com.pelmevel.shared.dbclasses.YFS_Res_PoolDBHome;
import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.agent.server.YCPAbstractAgent;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfs.japi.YFSEnvironment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Gets a list of Resource Pools Based on the Get Jobs input And Calls CalculateAvailability for each of them.
 */
public class YFSResourcePoolCapacityAvailabilityAgent extends YCPAbstractAgent {
    private static YFCLogCategory cat = YFCLogCategory.instance(YFSResourcePoolCapacityAvailabilityAgent.class);

    /**
     * Neither flag is reassigned in this class, so executeJob always passes true for both of them.
     */
    private boolean bPublishCapacityAvailability = true;

    private boolean bCleanAvailabilityForPastDays = true;

    public void executeJob(YFSEnvironment env, Document executionMessage) {
        cat.beginTimer("executeJob");
        if (cat.isVerboseEnabled()) {
            cat.verbose("Parameters:" + YFCLogUtil.toString(env) + ":" + YFCLogUtil.toString(executionMessage));
        }

        YFCElement oExecMessageElem = YFCDocument.getDocumentFor(executionMessage).getDocumentElement();
        String sResPoolKey = oExecMessageElem.getAttribute("ResourcePoolKey");
        YFCElement oTransactionFilter;
        oTransactionFilter = oExecMessageElem.getChildElement("TransactionFilters");
        // The day count is read from the TransactionFilters child written by prepareMessages,
        // under NumDaysForCapacityAvailabilityCalculation. This differs from the criteria
        // attribute NumberDaysForAvailabilityCalculation that getJobs parsed it from.
        int iNumDaysForCapacityAvailabilityCalculation = oTransactionFilter.getIntAttribute("NumDaysForCapacityAvailabilityCalculation");
        cat.debug("NumDaysForCapacityAvailabilityCalculation " + iNumDaysForCapacityAvailabilityCalculation); 
        
        YFS_Res_Pool oResPool = YFS_Res_PoolDBHome.getInstance().selectWithPK((YFSContext) env, sResPoolKey);

        INVCapacityAvailabilityManager.getInstance().calculateAvailability((YFSContext) env, oResPool, bPublishCapacityAvailability,
                bCleanAvailabilityForPastDays, true, iNumDaysForCapacityAvailabilityCalculation);

        cat.endTimer("executeJob");
    }

    public List<Document> getJobs(YFSEnvironment env, Document criteria, Document lastMessageCreated) {

        cat.beginTimer("getJobs");
        try {
            YFCElement rootCriteria = YFCDocument.getDocumentFor(criteria).getDocumentElement();
            // this method first looks at the lastMessageCreated/executionMessage document
            // and properly initializes the different filter parameters
            YFCElement rootLastMessageElement = null;
            String sLastResPoolKey = null;
            Map mapTransactionFilters = null;

            // With no previous message the cursor stays null, and
            // getResPoolsForCapacityCalculation turns it into a single space.
            if (lastMessageCreated != null) {
                rootLastMessageElement = YFCDocument.getDocumentFor(lastMessageCreated).getDocumentElement();
                sLastResPoolKey = rootLastMessageElement.getAttribute("ResourcePoolKey");
            }
            cat.debug("sLastResPoolKey=" + sLastResPoolKey);

            String sCapacityOrganizationCode = rootCriteria.getAttribute("CapacityOrganizationCode"); // default is  "";
            cat.debug("CapacityOrganizationCode=" + sCapacityOrganizationCode);

            String sNumDaysForCapacityAvailabilityCalculation = rootCriteria.getAttribute("NumberDaysForAvailabilityCalculation");
            int iNumDaysForCapacityAvailabilityCalculation = 0;
            // A void value gives 0 days. A non-numeric value makes Integer.parseInt throw
            // NumberFormatException out of getJobs.
            if (!YFCUtils.isVoid(sNumDaysForCapacityAvailabilityCalculation)) {
                iNumDaysForCapacityAvailabilityCalculation = Integer.parseInt(sNumDaysForCapacityAvailabilityCalculation);
            }
            cat.debug("NumDaysForCapacityAvailabilityCalculation=" + iNumDaysForCapacityAvailabilityCalculation);

            int iNumTasksToBuffer = rootCriteria.getIntAttribute("NumRecordsToBuffer");
            // A value of 0 becomes 5000; any other value, such as 200, is kept as it is.
            iNumTasksToBuffer = iNumTasksToBuffer == 0 ? 5000 : iNumTasksToBuffer;
            // The whole criteria attribute map is kept so that prepareMessages can copy it into
            // each message.
            mapTransactionFilters = rootCriteria.getAttributes();

            cat.debug("Number of Tasks to buffer =" + iNumTasksToBuffer);

            List<YFS_Res_Pool> l = getResPoolsForCapacityCalculation((YFSContext) env, sCapacityOrganizationCode, sLastResPoolKey,
                    iNumTasksToBuffer);
            List<Document> messages = prepareMessages(l, mapTransactionFilters, iNumDaysForCapacityAvailabilityCalculation);

            return messages;
        } finally {
            cat.endTimer("getJobs");
        }
    }

    private List<YFS_Res_Pool> getResPoolsForCapacityCalculation(YFSContext env, String sCapacityOrganizationCode,
            String sLastResPoolKey, int iNumTasksToBuffer) {

        List<YFS_Res_Pool> colResPool = new ArrayList<YFS_Res_Pool>();
        cat.beginTimer("getResPoolsForCapacityCalculation");

        try {
            // A null cursor becomes a single space so the key comparison always has a value. A
            // real key is trimmed before it goes into the query.
            sLastResPoolKey = null == sLastResPoolKey ? " " : sLastResPoolKey.trim();
            PLTQueryBuilder bldr = getResPoolWC(sCapacityOrganizationCode, sLastResPoolKey);
            colResPool = YFS_Res_PoolDBHome.getInstance().listWithWhere(env, bldr, iNumTasksToBuffer);
            return colResPool;
        } finally {
            cat.endTimer("getResPoolsForCapacityCalculation");
        }
    }

    private PLTQueryBuilder getResPoolWC(String sCapacityOrganizationCode, String sLastResPoolKey) {

        PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome) YFS_Res_PoolDBHome.getInstance());
        // Pools are selected strictly after the cursor key and sorted by it, so consecutive
        // batches move forward through the keys without repeating a pool.
        qBldr.appendString("YFS_RES_POOL.RESOURCE_POOL_KEY", ">", sLastResPoolKey);
        // Without a CapacityOrganizationCode, pools of every capacity organization are included.
        if (!YFCUtils.isVoid(sCapacityOrganizationCode)) {
            qBldr.appendAND().appendString("YFS_RES_POOL.CAPACITY_ORGANIZATION_CODE", "=", sCapacityOrganizationCode);

        }

        qBldr.appendOrderBy("YFS_RES_POOL.RESOURCE_POOL_KEY");

        return qBldr;
    }

    private List<Document> prepareMessages(List<YFS_Res_Pool> col, Map mapTransactionFilters,
            int iNumDaysForCapacityAvailabilityCalculation) {

        cat.beginTimer("prepareMessages");

        try {
            List<Document> d = null;
            // An empty pool list yields null, not an empty list.
            if (0 == col.size()) {
                return d;
            }

            d = new ArrayList<Document>(col.size());
            // no action being set. Just create a template for the resource pool.
            YFCDocument docTemplate = YFCDocument.createDocument("ResourcePool");
            YFCElement elemTemplate = docTemplate.getDocumentElement();
            // The template names ResourcePoolKey as the attribute requested from each pool's
            // getXML, and executeJob reads it back from the message root.
            elemTemplate.setAttribute("ResourcePoolKey", "");

            // create one message per resource pool
            Iterator<YFS_Res_Pool> i = col.iterator();
            while (i.hasNext()) {
                YFS_Res_Pool oResPool = i.next();
                YFCDocument docMessage = YFCDocument.createDocument();
                YFCElement elemMessageRoot = oResPool.getXML(docMessage, elemTemplate);
                docMessage.appendChild(elemMessageRoot);
                YFCElement elemTransactionFilters = elemMessageRoot.createChild("TransactionFilters");

                // All criteria attributes are copied first and the parsed day count is set
                // afterwards. If the criteria also held NumDaysForCapacityAvailabilityCalculation,
                // the parsed value replaces it.
                elemTransactionFilters.setAttributes(mapTransactionFilters);
                elemTransactionFilters.setAttribute("NumDaysForCapacityAvailabilityCalculation", iNumDaysForCapacityAvailabilityCalculation);

                d.add(docMessage.getDocument());
            }
            return d;
        } finally {
            cat.endTimer("prepareMessages");
        }
    }

}
