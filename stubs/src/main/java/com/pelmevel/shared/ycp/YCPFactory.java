// Stand-in for the host platform: the platform's organization and ship node manager.
package com.pelmevel.shared.ycp;

import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbclasses.YFS_Ship_NodeDBHome;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.yfc.util.YFCException;

public class YCPFactory {
    private static final YCPFactory INSTANCE = new YCPFactory();

    private static final String CACHE_KEY = "YCPFactory.TransactionCache";

    public static YCPFactory getInstance() {
        return INSTANCE;
    }

    /** The platform's cache of this context's transaction. */
    public static YCPTransactionCache getCache(YFSContext ctx) {
        YCPTransactionCache c = (YCPTransactionCache) ctx.getTxnObject(CACHE_KEY);
        if (c == null) {
            c = new YCPTransactionCache();
            ctx.setTxnObject(CACHE_KEY, c);
        }
        return c;
    }

    /** The organization with the code (or key); null when there is none (callers raise their own errors). */
    public YFS_Organization getOrganization(YFSContext ctx, String orgCode) {
        return getOrganization(ctx, orgCode, false);
    }

    public YFS_Organization getOrganization(YFSContext ctx, String orgCode, boolean bThrowIfNotFound) {
        if (orgCode == null || orgCode.trim().length() == 0) {
            return null;
        }
        String key = "YCPFactory.Organization." + orgCode;
        YFS_Organization org = (YFS_Organization) YCPLookup.cached(ctx, key);
        if (org == null) {
            org = (YFS_Organization) YCPLookup.first(ctx, YFS_OrganizationDBHome.getInstance(), "ORGANIZATION_CODE", orgCode);
            if (org == null) {
                org = (YFS_Organization) YCPLookup.first(ctx, YFS_OrganizationDBHome.getInstance(), "ORGANIZATION_KEY", orgCode);
            }
            if (org != null) {
                YCPLookup.cache(ctx, key, org);
            }
        }
        if (org == null && bThrowIfNotFound) {
            YFCException ex = new YFCException("YFS10003");
            ex.setAttribute("OrganizationCode", orgCode);
            throw ex;
        }
        return org;
    }

    /** The ship node with the code (or key); null when there is none. */
    public YFS_Ship_Node getShipNode(YFSContext ctx, String shipNode) {
        if (shipNode == null || shipNode.trim().length() == 0) {
            return null;
        }
        String key = "YCPFactory.ShipNode." + shipNode;
        YFS_Ship_Node node = (YFS_Ship_Node) YCPLookup.cached(ctx, key);
        if (node == null) {
            node = (YFS_Ship_Node) YCPLookup.first(ctx, YFS_Ship_NodeDBHome.getInstance(), "SHIP_NODE", shipNode);
            if (node == null) {
                node = (YFS_Ship_Node) YCPLookup.first(ctx, YFS_Ship_NodeDBHome.getInstance(), "SHIPNODE_KEY", shipNode);
            }
            if (node != null) {
                YCPLookup.cache(ctx, key, node);
            }
        }
        return node;
    }
}
