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
}
