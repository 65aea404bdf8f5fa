// Stand-in for the host platform: entity of table YFS_STATUS_AUDIT.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Status_AuditDBHome;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Status_Audit extends YFCEntity<YFS_Status_Audit> {

    public static String getTableCode() {
        return "YFS_STATUS_AUDIT";
    }

    public static YFS_Status_Audit newInstance(YFCDBContext ctx) {
        YFS_Status_Audit e = (YFS_Status_Audit) YFS_Status_AuditDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public double getAge_No() {
        return getDoubleValue("AGE_NO");
    }

    public void setAge_No(double value) {
        setValue("AGE_NO", value);
    }

    public String getTran_Key() {
        return getStringValue("TRAN_KEY");
    }

    public void setTran_Key(String value) {
        setValue("TRAN_KEY", value);
    }

    public String getTran_Type() {
        return getStringValue("TRAN_TYPE");
    }

    public void setTran_Type(String value) {
        setValue("TRAN_TYPE", value);
    }
}
