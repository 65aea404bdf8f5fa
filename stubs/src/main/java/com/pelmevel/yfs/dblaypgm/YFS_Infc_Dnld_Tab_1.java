// Stand-in for the host platform: row of the interface table YFS_INFC_DNLD_TAB_1.
package com.pelmevel.yfs.dblaypgm;

import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Infc_Dnld_Tab_1 extends YFCEntity<YFS_Infc_Dnld_Tab_1> {
    public static String getTableCode() {
        return "YFS_INFC_DNLD_TAB_1";
    }

    public void setWhse(String v) {
        setValue("WHSE", v);
    }

    public void setInterface_Type(String v) {
        setValue("INTERFACE_TYPE", v);
    }

    public void setTran_Time_Stamp(YTimestamp v) {
        setValue("TRAN_TIME_STAMP", v);
    }

    public void setSeq_No(long v) {
        setValue("SEQ_NO", Long.valueOf(v));
    }

    public void setInterface_Data(String v) {
        setValue("INTERFACE_DATA", v);
    }

    public void setProcessed_Flag(String v) {
        setValue("PROCESSED_FLAG", v);
    }

    public void setError_Reason(String v) {
        setValue("ERROR_REASON", v);
    }

    public void setRemote_Host_Id(String v) {
        setValue("REMOTE_HOST_ID", v);
    }

    public void setCreate_Time_Stamp(YTimestamp v) {
        setValue("CREATE_TIME_STAMP", v);
    }

    public void setModify_Time_Stamp(YTimestamp v) {
        setValue("MODIFY_TIME_STAMP", v);
    }

    public void setUserid(String v) {
        setValue("USERID", v);
    }

    public void setMod_Program_Id(String v) {
        setValue("MOD_PROGRAM_ID", v);
    }
}
