// Stand-in for the host platform: home of table YFS_OWNERSHIP_TRANSFER_SUMMARY.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Ownership_Transfer_Summary;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Ownership_Transfer_SummaryDBHome extends YFCEntityDBHome<YFS_Ownership_Transfer_Summary, YFS_Ownership_Transfer_Summary> {

    private static final YFS_Ownership_Transfer_SummaryDBHome instance = new YFS_Ownership_Transfer_SummaryDBHome();

    public static YFS_Ownership_Transfer_SummaryDBHome getInstance() {
        return instance;
    }

    protected YFS_Ownership_Transfer_SummaryDBHome() {
        super("YFS_OWNERSHIP_TRANSFER_SUMMARY", new String[] { "OWNERSHIP_TRANSFER_SUMMARY_KEY" }, YFS_Ownership_Transfer_Summary.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Ownership_Transfer_SummaryImpl"));
    }
}
