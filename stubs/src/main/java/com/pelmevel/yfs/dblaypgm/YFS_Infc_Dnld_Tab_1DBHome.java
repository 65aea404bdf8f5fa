// Stand-in for the host platform: home of the interface table YFS_INFC_DNLD_TAB_1 (rows keyed by warehouse, type, time and sequence).
package com.pelmevel.yfs.dblaypgm;

import com.pelmevel.yfc.dblayer.YFCDBContext;

import java.util.List;

public class YFS_Infc_Dnld_Tab_1DBHome extends YFSDBHome<YFS_Infc_Dnld_Tab_1, YFS_Infc_Dnld_Tab_1> {
    private static final YFS_Infc_Dnld_Tab_1DBHome instance = new YFS_Infc_Dnld_Tab_1DBHome();

    public static YFS_Infc_Dnld_Tab_1DBHome getInstance() {
        return instance;
    }

    protected YFS_Infc_Dnld_Tab_1DBHome() {
        super("YFS_INFC_DNLD_TAB_1", new String[] { "WHSE", "INTERFACE_TYPE", "TRAN_TIME_STAMP", "SEQ_NO" }, YFS_Infc_Dnld_Tab_1.class);
    }

    /** The key values; a fifth value names the ship node whose database holds the row (one database here). */
    private Object[] keys(Object[] k) {
        if (k.length == primaryKeyColumns.length + 1) {
            Object[] r = new Object[primaryKeyColumns.length];
            System.arraycopy(k, 0, r, 0, r.length);
            return r;
        }
        return k;
    }

    public YFS_Infc_Dnld_Tab_1 selectWithPK(YFCDBContext ctx, Object... k) {
        return super.selectWithPK(ctx, keys(k));
    }

    public YFS_Infc_Dnld_Tab_1 selectWithPKForUpd(YFCDBContext ctx, Object... k) {
        return super.selectWithPKForUpd(ctx, keys(k));
    }

    public void insert(YFCDBContext ctx, YFS_Infc_Dnld_Tab_1 row, String shipNode) {
        insertNoKeyGen(ctx, row);
    }

    public void update(YFCDBContext ctx, YFS_Infc_Dnld_Tab_1 row, String shipNode) {
        update(ctx, row);
    }

    public List<YFS_Infc_Dnld_Tab_1> listWithWhere(YFCDBContext ctx, String where, String shipNode, int maxRows) {
        return listWithWhere(ctx, where, maxRows);
    }
}
