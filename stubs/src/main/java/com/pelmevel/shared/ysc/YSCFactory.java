// Stand-in for the host platform: the platform services' factory (organizations, nodes, person info, resource planning).
package com.pelmevel.shared.ysc;

import com.pelmevel.shared.dbclasses.YFS_Person_InfoDBHome;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Person_Info;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YCPLookup;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ysc.business.resourceplanning.YSCResourcePlanningCommon;

public class YSCFactory {
    private static final YSCFactory INSTANCE = new YSCFactory();
    private static final String CACHE_KEY = "YSCFactory.TransactionCache";

    private final YSCResourcePlanningCommon resourcePlanning = new YSCResourcePlanningCommon();

    public static YSCFactory getInstance() {
        return INSTANCE;
    }

    public static YSCTransactionCache getCache(YFSContext ctx) {
        YSCTransactionCache c = (YSCTransactionCache) ctx.getTxnObject(CACHE_KEY);
        if (c == null) {
            c = new YSCTransactionCache();
            ctx.setTxnObject(CACHE_KEY, c);
        }
        return c;
    }

    public YFS_Organization getOrganization(YFSContext ctx, String orgCode) {
        return YCPFactory.getInstance().getOrganization(ctx, orgCode);
    }

    public YFS_Organization getOrganization(YFSContext ctx, String orgCode, boolean bThrowIfNotFound) {
        return YCPFactory.getInstance().getOrganization(ctx, orgCode, bThrowIfNotFound);
    }

    public YFS_Ship_Node getShipNode(YFSContext ctx, String shipNode) {
        return YCPFactory.getInstance().getShipNode(ctx, shipNode);
    }

    /**
     * The person info as stored: the row with its key when it has one in the database, else the given
     * person info inserted as a new row (with a new key).
     */
    public YFS_Person_Info getUpdatedPersonInfo(YFSContext ctx, YFS_Person_Info personInfo, String tableName) {
        if (personInfo == null) {
            return null;
        }
        Object key = personInfo.getValue("PERSON_INFO_KEY");
        if (key != null && String.valueOf(key).trim().length() > 0) {
            Object stored = YCPLookup.first(ctx, YFS_Person_InfoDBHome.getInstance(), "PERSON_INFO_KEY",
                    String.valueOf(key).trim());
            if (stored != null) {
                return (YFS_Person_Info) stored;
            }
        }
        YFS_Person_InfoDBHome.getInstance().insert(ctx, personInfo);
        return personInfo;
    }

    public YSCResourcePlanningCommon getYSCResourcePlanningInterface(YFSContext ctx) {
        return resourcePlanning;
    }
}
