/*
 * Schedules and runs inventory monitoring in two rounds of job creation. When the criteria lack
 * InventoryOrgCode, getJobs returns one copy of the criteria per organization whose code equals
 * its inventory organization code, and stamps each copy with that code. Criteria that carry
 * InventoryOrgCode instead yield one InventoryMonitor message per item status rule owned by that
 * organization, optionally narrowed to listed ship nodes. executeJob loads the rule named by a
 * message's RuleKey and hands it to YFSInventoryMonitor.takeInventoryActions. getLockParameters
 * appends the organization code, so messages for different organizations produce different lock
 * strings.
 */
package com.pelmevel.inv.agent;

import com.ibm.icu.util.StringTokenizer;
import com.pelmevel.inv.business.YFSInventoryMonitor;
import com.pelmevel.shared.dbclasses.YFS_Item_Status_RulesDBHome;
import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbi.YFS_Item_Status_Rules;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.agent.server.YCPAbstractAgent;
import com.pelmevel.yfc.core.YFCObject;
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

import org.w3c.dom.Document;

public class YFSInventoryMonitorAgent extends YCPAbstractAgent {

    private static YFCLogCategory cat = YFCLogCategory.instance(YFSInventoryMonitorAgent.class);

    public void executeJob(YFSEnvironment env, Document executionMessage) {

        cat.beginTimer("executeJob");
        if (cat.isVerboseEnabled()) {
            cat.verbose("Parameters:" + YFCLogUtil.toString(env) + ":" + YFCLogUtil.toString(executionMessage));
        }
        YFCElement oExecMessageElem = YFCDocument.getDocumentFor(executionMessage).getDocumentElement();
        String sTableKey = oExecMessageElem.getAttribute("RuleKey");

        // The rule is looked up by primary key from the RuleKey that createMonitorMessages wrote
        // on the message root.
        YFS_Item_Status_Rules oItemStatusRules = YFS_Item_Status_RulesDBHome.getInstance().selectWithPK((YFSContext) env, sTableKey);
        YFSInventoryMonitor oMonitor = new YFSInventoryMonitor();
        oMonitor.takeInventoryActions((YFSContext) env, oItemStatusRules, false);
        cat.endTimer("executeJob");

    }

    /**
     * Builds every job message for a criteria document in one call. Returning null whenever a
     * previous message exists means a second call for the same criteria produces nothing.
     */
    public List getJobs(YFSEnvironment env, Document criteria, Document lastMessageCreated) {

        cat.beginTimer("getJobs");
        try {
            if (cat.isVerboseEnabled()) {
                cat.verbose("Parameters:" + YFCLogUtil.toString(env) + ":" + YFCLogUtil.toString(criteria) + ":"
                        + YFCLogUtil.toString(lastMessageCreated));
            }
            List oDocList = null;
            YFCDocument oCritDoc = YFCDocument.getDocumentFor(criteria);
            YFCElement oCritElem = oCritDoc.getDocumentElement();

            YFCElement oLastMessageElem = null;
            if (lastMessageCreated != null) {
                // all messages are created in a single pass, so there is nothing more to fetch
                return null;
            }

            // Criteria copied by createInventoryOrgMessages always carry InventoryOrgCode, so they
            // land here. Raw criteria without it take the organization branch instead.
            if (oCritElem.hasAttribute("InventoryOrgCode")) {
                // already got list of organizations, now agent just needs to create actual messages
                oDocList = createMonitorMessages((YFSContext) env, oCritElem);
            } else if (lastMessageCreated == null) {
                oDocList = createInventoryOrgMessages((YFSContext) env, oCritElem);
            }

            return oDocList;
        } finally {
            cat.endTimer("getJobs");
        }
    }

    /**
     * Appends the inventory organization code to the lock parameters.
     */
    @Override
    protected String getLockParameters(Document inMessage) {

        // Example: if the base class returns X and the message has InventoryOrgCode ORG1, the
        // result is XORG1. A null message or a missing attribute adds nothing to the base value.
        StringBuffer sLockParams = new StringBuffer();
        sLockParams.append(super.getLockParameters(inMessage));
        // append inventory organization code as well
        if (inMessage != null) {
            YFCElement root = YFCDocument.getDocumentFor(inMessage).getDocumentElement();
            if (root != null) {
                sLockParams.append(root.getAttribute("InventoryOrgCode", ""));
            }
        }
        return sLockParams.toString();
    }

    private List createInventoryOrgMessages(YFSContext oEnv, YFCElement oCritElem) {

        cat.beginTimer("createInventoryOrgMessages");
        if (cat.isVerboseEnabled()) {
            cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":" + YFCLogUtil.toString(oCritElem));
        }
        PLTQueryBuilder bldr = new PLTQueryBuilder((YFCEntityDBHome) YFS_OrganizationDBHome.getInstance());
        // Selects only organizations that are their own inventory organization. The
        // Integer.MAX_VALUE limit below reads all of them in one query.
        bldr.append(" ORGANIZATION_CODE = INVENTORY_ORGANIZATION_CODE ");

        List l = YFS_OrganizationDBHome.getInstance().listWithWhere(oEnv, bldr, Integer.MAX_VALUE);

        List oDocList = new ArrayList(l.size());

        Iterator i = l.iterator();
        while (i.hasNext()) {
            YFS_Organization oOrg = (YFS_Organization) i.next();
            YFCDocument oDoc = YFCDocument.createDocument();
            // Each message is a deep copy of the whole criteria element, so every original
            // criteria attribute, such as ShipNodes, travels with it into createMonitorMessages.
            YFCElement oElem = oDoc.importNode(oCritElem, true);
            oDoc.appendChild(oElem);
            oElem.setAttribute("InventoryOrgCode", oOrg.getOrganization_Code());

            oDocList.add(oDoc.getDocument());
        }

        cat.endTimer("createInventoryOrgMessages");
        return oDocList;
    }

    /**
     * create messages with list of row keys
     * 
     * @param oEnv
     * @param oCritElem
     * 
     * @return List of documents containing RuleKey attribute
     */
    private List createMonitorMessages(YFSContext oEnv, YFCElement oCritElem) {

        cat.beginTimer("createMonitorMessages");
        if (cat.isVerboseEnabled()) {
            cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":" + YFCLogUtil.toString(oCritElem));
        }
        List oDocList = null; // null is returned when there are no rules to process
        String sInventoryOrgCode = oCritElem.getAttribute("InventoryOrgCode");
        PLTQueryBuilder qBldr = getItemStatusRulesWC(oCritElem, sInventoryOrgCode);

        // All matching rules are read at once with no practical row limit, and one message is
        // built per rule.
        List colItemStatusRules = YFS_Item_Status_RulesDBHome.getInstance().listWithWhere(oEnv, qBldr, Integer.MAX_VALUE);
        if (colItemStatusRules.size() > 0) {
            oDocList = new ArrayList(colItemStatusRules.size());
            Iterator i = colItemStatusRules.iterator();
            while (i.hasNext()) {
                YFS_Item_Status_Rules oItemStatusRules = (YFS_Item_Status_Rules) i.next();
                // Only RuleKey is written; executeJob reloads the full rule from that key.
                YFCDocument oDoc = YFCDocument.createDocument("InventoryMonitor");
                YFCElement root = oDoc.getDocumentElement();
                root.setAttribute("RuleKey", oItemStatusRules.getRule_Key());
                oDocList.add(oDoc.getDocument());
            }
        }

        cat.endTimer("createMonitorMessages");
        return oDocList;

    }

    PLTQueryBuilder getItemStatusRulesWC(YFCElement oCritElem, String sInventoryOrgCode) {
        // the item rule records that belong to the organization that is passed from the client
        // are the only ones that are considered for action
        PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome) YFS_Item_Status_RulesDBHome.getInstance());
        qBldr.appendString("OWNER_KEY", "=", sInventoryOrgCode);

        // ShipNodes is optional; a void value leaves the clause matching on OWNER_KEY only.
        getShipNodesClause(qBldr, oCritElem.getAttribute("ShipNodes"));
        return qBldr;
    }

    private void getShipNodesClause(PLTQueryBuilder qBldr, String sNodes) {
        if (YFCObject.isVoid(sNodes)) {
            return;
        }
        // AND (SHIPNODE_KEY = 'ST01' OR SHIPNODE_KEY = 'ST02')
        StringTokenizer token = new StringTokenizer(sNodes, ",");
        String sNode = null;
        boolean isFirst = true;
        // Example: ShipNodes "ST01, ,ST02" gives the tokens ST01, a blank that is skipped, and
        // ST02, producing AND (SHIPNODE_KEY = 'ST01' OR SHIPNODE_KEY = 'ST02'). The parentheses
        // stop the OR from loosening the OWNER_KEY condition.
        while (token.hasMoreTokens()) {
            sNode = token.nextToken().trim();
            // skip blank node codes
            if (YFCObject.isVoid(sNode) || YFCObject.isVoid(sNode.trim())) {
                continue;
            }
            // Only the first non-blank node opens the group with AND. A list made only of blanks
            // and commas therefore adds nothing and needs no closing parenthesis.
            if (isFirst) {
                isFirst = false;
                qBldr.appendAND().appendOpenParenthesis().appendString("SHIPNODE_KEY", "=", sNode);
            } else {
                qBldr.appendOR().appendString("SHIPNODE_KEY", "=", sNode);
            }
        }
        if (!isFirst) {
            // this was not an empty string. close the parenthesis
            qBldr.appendCloseParenthesis();
        }
    }
}
