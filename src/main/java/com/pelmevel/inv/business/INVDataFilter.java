/*
 * Narrows API input with data-security conditions, and only for getResourcePoolCapacity. addFilter
 * returns the input unchanged unless the context needs both data filtering and an organization
 * filter. addResourcePoolFilter then skips filtering when the login organization equals the
 * input's Node or that node's owner organization. Otherwise it writes an Or of allowed
 * ProviderOrganizationCode and CapacityOrganizationCode values under an And in the input's
 * data-security element, chosen by whether a user record exists and whether that user is a node
 * user.
 */
package com.pelmevel.inv.business;

import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.dbi.YFS_User;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.YSCFactory;
import com.pelmevel.ycp.business.common.YCPUserAccesibleShipNodesFilter;
import com.pelmevel.ycp.core.YCPDataFilter;
import com.pelmevel.ycp.sm.server.YCPDataSecurityManager;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCCommon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Adds data security filters to API inputs.
 *
 */
public class INVDataFilter {

	private static YFCLogCategory cat = YFCLogCategory.instance(INVDataFilter.class);

	/**
	 * Adds the data security filter required for the given API to the input.
	 * @return returns the input element, with the filter added where needed
	 */
	public static YFCElement addFilter(YFSContext ctx, YFCElement input, String apiName) {
		cat.debug("Adding filter for " + apiName);

		//If no filtering is required, return the element unchanged.
		if (!YCPDataFilter.filterRequired(ctx)) {
			cat.debug("DataFilter is not required");
			return input;
		}
		
		// Any other API name falls through and the input comes back with no filter added.
		if (YFCCommon.equals("getResourcePoolCapacity", apiName)) {
			if(YCPDataFilter.requiresOrganizationFilter(ctx)) {
				addResourcePoolFilter(ctx, input);
			}
		}
		return input;
	}

	/**
	 * Resolves the owner organization of the input's Node attribute so that callers acting as the
	 * node, or as its owner, are not restricted.
	 */
	private static void addResourcePoolFilter(YFSContext ctx, YFCElement retVal) {
		String sOrganization = YCPDataFilter.getFilterOrganizationCode(ctx);

		// Determine if Organization matches the Node or its Owner, if it does, then no need to add DataSec
		String sNode = retVal.getAttribute("Node");
		String sNodeOrg = YCPDataFilter.getNodeOwnerOrg(ctx, sNode);

		// Example: login org ACME passes through for Node ACME, or for Node DC1 owned by ACME; a
		// void owner organization never matches, so then only the Node comparison can skip the
		// filter.
		if (YFCCommon.equals(sOrganization, sNode) || (
				!YFCCommon.isVoid(sNodeOrg)
				&&
				YFCCommon.equals(sOrganization, sNodeOrg))) {
			cat.debug("Login Organization matches Node or Node's Owner.  No need to add DataSecurity");
			return;
		} else {
			cat.debug("Adding ResourcePool filter...");
			addResourcePoolFilter(ctx, retVal, sOrganization);
		}
	}

	/**
	 * Adds conditions to the Or element under the And element of the data-security element, so any
	 * one allowed code satisfies the filter.
	 */
	private static void addResourcePoolFilter(YFSContext ctx, YFCElement retVal, String sOrganization) {
		List<String> shipNodes;
		YFCElement dataSecElm = YCPDataFilter.getDataSecurityElement(retVal);
		//Form data security filters for the APIs that operate on Resource Pool.
		YFS_User oUser = YSCFactory.getCache(ctx).getUser(ctx, ctx.getUserID(), false);
		YFCElement andElem = dataSecElm.getChildElement("And", true);
		YFCElement oOrElem = andElem.getChildElement("Or", true);
		// With no cached user record, only rows whose provider or capacity organization is the
		// login organization pass.
		if (YFCCommon.isVoid(oUser)) {
			YCPDataFilter.createExpressionNode(oOrElem, "ProviderOrganizationCode", sOrganization);
			YCPDataFilter.createExpressionNode(oOrElem, "CapacityOrganizationCode", sOrganization);
		} else {
			List<String> orgs = YCPDataSecurityManager.getInstance().getDataSecurityEnterprises(ctx, ctx.getUserId());
			// An empty or void enterprise list falls back to the login organization alone, so orgs
			// has at least one entry below.
			if (YFCCommon.isVoid(orgs) || orgs.size() == 0) {
				orgs = new ArrayList<String>();
				orgs.add(sOrganization);
			}
			// Non-node users are limited to their data-security enterprises on both columns.
			if (!oUser.isNodeUser()) {
				if (orgs != null) {
					YCPDataFilter.addEnterpriseElements("ProviderOrganizationCode", oOrElem, orgs);
					YCPDataFilter.addEnterpriseElements("CapacityOrganizationCode", oOrElem, orgs);
				}
			} else {
				// Node users are limited by enterprise on the capacity column, and on the provider
				// column by the login org plus every accessible ship node key. For example, login
				// ACME with nodes DC1 and DC2 yields ACME, DC1, DC2.
				List<YFS_Ship_Node> nodes = YCPUserAccesibleShipNodesFilter.getInstance().getDataSecShipNodeList(ctx, oUser);
				shipNodes = new ArrayList<String>();
				shipNodes.add(sOrganization);
				if (YFCCommon.isVoid(nodes)) {
					nodes = new ArrayList();
				}
				Iterator i = nodes.iterator();
				while (i.hasNext()) {
					YFS_Ship_Node oNode = (YFS_Ship_Node) i.next();
					shipNodes.add(oNode.getShipnode_Key());
				}
				if (orgs != null) {
					YCPDataFilter.addEnterpriseElements("CapacityOrganizationCode", oOrElem, orgs);
				}
				if (shipNodes.size() > 0) {
					YCPDataFilter.addEnterpriseElements("ProviderOrganizationCode", oOrElem, shipNodes);
				}
			}
		}

		if (YFCLogUtil.isVerboseEnabled()) {
			cat.verbose("Resource Pool Data Security element is " + dataSecElm.getString());
		}
	}

}
