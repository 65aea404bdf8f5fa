package com.pelmevel.inv.agent;

import com.pelmevel.inv.business.YFSInventoryMonitor;
import com.pelmevel.shared.dbclasses.YFS_Item_Status_RulesDBHome;
import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbi.YFS_Item_Status_Rules;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.agent.server.YCPAbstractAgent;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfs.japi.YFSEnvironment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Document;

/**
 * External Access APIs for Agent.
 * This class provide the agent access API for getting work from database and delegating it to the real 
 * agent business logic. 
 */
public class YFSInventoryMonitorAgent extends YCPAbstractAgent {
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSInventoryMonitorAgent.class);
	/**
	 * Executes one task. The input message carries the RuleKey of the item status rule
	 * whose inventory actions are taken.
	 */
	public void executeJob(YFSEnvironment env, Document executionMessage) {
		cat.beginTimer("executeJob");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(env) + ":"
					+ YFCLogUtil.toString(executionMessage));
		}

		YFCElement oExecMessageElem = YFCDocument.getDocumentFor(
				executionMessage).getDocumentElement();
		String sTableKey = oExecMessageElem.getAttribute("RuleKey");

		YFS_Item_Status_Rules oItemStatusRules = YFS_Item_Status_RulesDBHome
				.getInstance().selectWithPK((YFSContext) env, sTableKey);

		YFSInventoryMonitor oMonitor = new YFSInventoryMonitor();
		oMonitor.takeInventoryActions((YFSContext) env, oItemStatusRules, false);
		
		cat.endTimer("executeJob");
	}

	/**
	 * Returns the list of tasks to be executed: one message per inventory organization,
	 * or, when the criteria name an inventory organization, one message per item status rule.
	 */
	public List getJobs(YFSEnvironment env, Document criteria,
			Document lastMessageCreated) {
		cat.beginTimer("getJobs");
		try {
			if (YFCLogManager.verboseEnabled) {
				cat.verbose("Parameters:" + YFCLogUtil.toString(env) + ":"
						+ YFCLogUtil.toString(criteria) + ":"
						+ YFCLogUtil.toString(lastMessageCreated));
			}

			List oDocList = null;

			YFCDocument oCritDoc = YFCDocument.getDocumentFor(criteria);
			YFCElement oCritElem = oCritDoc.getDocumentElement();
			YFCElement oLastMessageElem = null;
			/*
			 * The logic does not use the last created message. If it is not
			 * null, simply return null without doing any work.
			 */
			if (lastMessageCreated != null) {
				// A non-null last message means the full list was already handed out in one batch,
				// so null here ends the paging loop.
				return null;
			}
			// With an inventory organization named, work is split per rule; without one, the first
			// pass fans out one message per organization, and each of those comes back through
			// this method carrying the code.
			if (oCritElem.hasAttribute("InventoryOrgCode")) {
				oDocList = createMonitorMessages((YFSContext) env, oCritElem);
			} else if (lastMessageCreated == null) {
				oDocList = createInventoryOrgMessages((YFSContext) env,
						oCritElem);
			}
			return oDocList;
		} finally {
			cat.endTimer("getJobs");
		}
	}

	/**
	 * return the lock parameter to be used for acquiring a lock: the inherited
	 * parameters followed by the inventory organization code of the message.
	 */
	@Override
	protected String getLockParameters(Document inMessage) {
		StringBuffer sLockParams = new StringBuffer();

		// The organization code is appended so that messages for different inventory organizations
		// take different locks and can run in parallel.
		sLockParams.append(super.getLockParameters(inMessage));
		
		if (inMessage != null) {
			YFCElement root = YFCDocument.getDocumentFor(inMessage)
					.getDocumentElement();
			if (root != null) {
				// Missing attribute yields an empty suffix, leaving the inherited lock parameters
				// unchanged.
				sLockParams.append(root.getAttribute("InventoryOrgCode", ""));
			}
		}
		return sLockParams.toString();
	}

	/**
	 * Creates a copy of the criteria for each inventory organization, carrying its code.
	 */
	private List createInventoryOrgMessages(YFSContext oEnv,
			YFCElement oCritElem) {
		cat.beginTimer("createInventoryOrgMessages");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":"
					+ YFCLogUtil.toString(oCritElem));
		}
		PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_OrganizationDBHome
				.getInstance());
		// Only organizations that are their own inventory organization are selected.
		bldr.append(" ORGANIZATION_CODE = INVENTORY_ORGANIZATION_CODE ");

		List l = YFS_OrganizationDBHome.getInstance().listWithWhere(oEnv, bldr,
				Integer.MAX_VALUE);

		List oDocList = new ArrayList(l.size());

		Iterator i = l.iterator();
		while (i.hasNext()) {
			YFS_Organization oOrg = (YFS_Organization) i.next();
			YFCDocument oDoc = YFCDocument.createDocument();
			// Each message is a deep copy of the criteria, so ShipNodes and any other criteria
			// reach the second pass unchanged.
			YFCElement oElem = oDoc.importNode(oCritElem, true);
			oDoc.appendChild(oElem);
			oElem
					.setAttribute("InventoryOrgCode", oOrg
							.getOrganization_Code());
			oDocList.add(oDoc.getDocument());
		}
		cat.endTimer("createInventoryOrgMessages");
		return oDocList;
	}

	/**
	 * Creates one message per matching item status rule; returns null when none match.
	 */
	private List createMonitorMessages(YFSContext oEnv, YFCElement oCritElem) {
		cat.beginTimer("createMonitorMessages");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":"
					+ YFCLogUtil.toString(oCritElem));
		}

		List oDocList = null;
		String sInventoryOrgCode = oCritElem.getAttribute("InventoryOrgCode");
		PLTQueryBuilder qBldr = getItemStatusRulesWC(oCritElem,
				sInventoryOrgCode);

		List colItemStatusRules = YFS_Item_Status_RulesDBHome.getInstance()
				.listWithWhere(oEnv, qBldr, Integer.MAX_VALUE);

		// An empty result leaves the list null rather than empty.
		if (colItemStatusRules.size() > 0) {
			oDocList = new ArrayList(colItemStatusRules.size());

			Iterator i = colItemStatusRules.iterator();
			while (i.hasNext()) {
				YFS_Item_Status_Rules oItemStatusRules = (YFS_Item_Status_Rules) i
						.next();
				YFCDocument oDoc = YFCDocument
						.createDocument("InventoryMonitor");
				YFCElement root = oDoc.getDocumentElement();
				// Only the rule key is carried; executeJob reloads the rule by primary key.
				root.setAttribute("RuleKey", oItemStatusRules.getRule_Key());
				oDocList.add(oDoc.getDocument());
			}
		}
		cat.endTimer("createMonitorMessages");
		return oDocList;
	}

	PLTQueryBuilder getItemStatusRulesWC(YFCElement oCritElem,
			String sInventoryOrgCode) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Item_Status_RulesDBHome.getInstance());
		// Rules are owned by the inventory organization, so its code is matched against OWNER_KEY.
		qBldr.appendString("OWNER_KEY", "=", sInventoryOrgCode);
		getShipNodesClause(qBldr, oCritElem.getAttribute("ShipNodes"));
		return qBldr;
	}

	/**
	 * Appends an OR-ed SHIPNODE_KEY condition for each non-blank node in the comma separated list.
	 */
	private void getShipNodesClause(PLTQueryBuilder qBldr, String sNodes) {
		// A void node list adds no condition, so every rule of the organization matches.
		if (!YFCObject.isVoid(sNodes)) {
			StringTokenizer token = new StringTokenizer(sNodes, ",");
			boolean isFirst = true;

			while (token.hasMoreTokens()) {
				String sNode = token.nextToken().trim();
				// Blank entries such as in "N1,,N2" or "N1, " are skipped; a non-blank token is
				// trimmed, so " N2" is compared as "N2".
				if (!YFCObject.isVoid(sNode)
						&& !YFCObject.isVoid(sNode.trim())) {
					if (isFirst) {
						isFirst = false;
						// The group is opened only on the first usable node, giving AND
						// (SHIPNODE_KEY = 'N1' OR SHIPNODE_KEY = 'N2').
						qBldr.appendAND().appendOpenParenthesis().appendString("SHIPNODE_KEY", "=", sNode);
					} else {
						qBldr.appendOR().appendString("SHIPNODE_KEY", "=", sNode);
					}
				}
			}
			// Closes the parenthesis only if one was opened; a list of only blanks adds nothing.
			if (!isFirst) {			
				qBldr.appendCloseParenthesis();
			}

		}

	}
}
