// Stand-in for the host platform: home of table YFS_RES_POOL_CONSMPTN_DTLS.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Res_Pool_Consmptn_Dtls;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Res_Pool_Consmptn_DtlsDBHome extends YFCEntityDBHome<YFS_Res_Pool_Consmptn_Dtls, YFS_Res_Pool_Consmptn_Dtls> {

    private static final YFS_Res_Pool_Consmptn_DtlsDBHome instance = new YFS_Res_Pool_Consmptn_DtlsDBHome();

    public static YFS_Res_Pool_Consmptn_DtlsDBHome getInstance() {
        return instance;
    }

    protected YFS_Res_Pool_Consmptn_DtlsDBHome() {
        super("YFS_RES_POOL_CONSMPTN_DTLS", new String[] { "RES_POOL_CONSMPTN_DTLS_KEY" }, YFS_Res_Pool_Consmptn_Dtls.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Res_Pool_Consmptn_DtlsImpl"));
    }

    /**
     * As the base; a CapacityConsumption child (the details' consumption, RES_POOL_CAPCTY_CONSMPTN_KEY) selects the
     * details of the consumptions that match it, its own children (ServiceResource, ResourcePool) included.
     */
    public com.pelmevel.yfc.dblayer.YFCQueryBuilder.EntityNode getWhereClauseNodePS(com.pelmevel.yfc.dblayer.YFCDBContext ctx,
            com.pelmevel.yfc.dom.YFCElement element) {
        com.pelmevel.yfc.dblayer.YFCQueryBuilder.EntityNode node = super.getWhereClauseNodePS(ctx, element);
        com.pelmevel.yfc.dom.YFCElement eCons = element == null ? null : element.getChildElement("CapacityConsumption");
        if (eCons == null) {
            return node;
        }
        YFS_Res_Pool_Capcty_ConsmptnDBHome rel = YFS_Res_Pool_Capcty_ConsmptnDBHome.getInstance();
        StringBuilder keys = new StringBuilder();
        for (Object r : rel.listWithWhere(ctx, new com.pelmevel.yfc.dblayer.YFCQueryBuilder().getWhereClausePS(rel.getWhereClauseNodePS(ctx, eCons)),
                Integer.MAX_VALUE)) {
            keys.append(keys.length() == 0 ? "" : ",").append(((com.pelmevel.shared.dbi.YFS_Res_Pool_Capcty_Consmptn) r).getValue("RES_POOL_CAPCTY_CONSMPTN_KEY"));
        }
        node.addCondition("RES_POOL_CAPCTY_CONSMPTN_KEY", "IN", keys.toString());
        return node;
    }
}
