// Stand-in for the host platform: data security filters added to API inputs.
package com.pelmevel.ycp.core;

import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.dbi.YFS_User;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.YSCFactory;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfs.core.YFSSystem;

import java.util.List;

public class YCPDataFilter {
    private YCPDataFilter() {
    }

    /** Filtering applies when data security is on (property yfs.datasecurity.enabled=Y) and the context does not skip it. */
    public static boolean filterRequired(YFSContext ctx) {
        return "Y".equals(YFSSystem.getProperty("yfs.datasecurity.enabled")) && !ctx.isDataSecurityExtensionDisabled();
    }

    /** The login organization of the context's user (its ORGANIZATION_KEY); null when the user is unknown. */
    public static String getFilterOrganizationCode(YFSContext ctx) {
        YFS_User u = YSCFactory.getCache(ctx).getUser(ctx, ctx.getUserId(), false);
        Object org = u == null ? null : u.getValue("ORGANIZATION_KEY");
        return org == null ? null : String.valueOf(org).trim();
    }

    /** An organization filter applies to users of any organization but the hub (DEFAULT). */
    public static boolean requiresOrganizationFilter(YFSContext ctx) {
        String org = getFilterOrganizationCode(ctx);
        return org != null && !"DEFAULT".equals(org);
    }

    /** The owner organization of the ship node; null when the node is unknown. */
    public static String getNodeOwnerOrg(YFSContext ctx, String shipNode) {
        YFS_Ship_Node node = YCPFactory.getInstance().getShipNode(ctx, shipNode);
        Object owner = node == null ? null : node.getValue("OWNER_KEY");
        return owner == null ? null : String.valueOf(owner).trim();
    }

    /** The DataSecurity child of the input (created when missing). */
    public static YFCElement getDataSecurityElement(YFCElement input) {
        return input.getChildElement("DataSecurity", true);
    }

    /** Adds an equality expression Name=attribute, Value=value under the parent. */
    public static YFCElement createExpressionNode(YFCElement parent, String attributeName, String value) {
        YFCElement exp = parent.createChild("Exp");
        exp.setAttribute("Name", attributeName);
        exp.setAttribute("Value", value);
        exp.setAttribute("QryType", "EQ");
        return exp;
    }

    public static void addEnterpriseElements(String attributeName, YFCElement parent, List<String> values) {
        for (String v : values) {
            createExpressionNode(parent, attributeName, v);
        }
    }
}
