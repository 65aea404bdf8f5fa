// Stand-in for the host platform: row of the interface table YFS_INFC_DNLD_TAB_1.
package com.pelmevel.yfs.dblaypgm;

import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Infc_Dnld_Tab_1 extends YFCEntity<YFS_Infc_Dnld_Tab_1> {
    public static String getTableCode() {
        return "YFS_INFC_DNLD_TAB_1";
    }

    public String getWhse() {
        return getStringValue("WHSE");
    }

    public void setWhse(String v) {
        setValue("WHSE", v);
    }

    public String getInterface_Type() {
        return getStringValue("INTERFACE_TYPE");
    }

    public void setInterface_Type(String v) {
        setValue("INTERFACE_TYPE", v);
    }

    public YTimestamp getTran_Time_Stamp() {
        return getTimestampValue("TRAN_TIME_STAMP");
    }

    public void setTran_Time_Stamp(YTimestamp v) {
        setValue("TRAN_TIME_STAMP", v);
    }

    public long getSeq_No() {
        return getLongValue("SEQ_NO");
    }

    public void setSeq_No(long v) {
        setValue("SEQ_NO", Long.valueOf(v));
    }

    public String getInterface_Data() {
        return getStringValue("INTERFACE_DATA");
    }

    public void setInterface_Data(String v) {
        setValue("INTERFACE_DATA", v);
    }

    public String getProcessed_Flag() {
        return getStringValue("PROCESSED_FLAG");
    }

    public void setProcessed_Flag(String v) {
        setValue("PROCESSED_FLAG", v);
    }

    public String getError_Reason() {
        return getStringValue("ERROR_REASON");
    }

    public void setError_Reason(String v) {
        setValue("ERROR_REASON", v);
    }

    public String getRemote_Host_Id() {
        return getStringValue("REMOTE_HOST_ID");
    }

    public void setRemote_Host_Id(String v) {
        setValue("REMOTE_HOST_ID", v);
    }

    public YTimestamp getCreate_Time_Stamp() {
        return getTimestampValue("CREATE_TIME_STAMP");
    }

    public void setCreate_Time_Stamp(YTimestamp v) {
        setValue("CREATE_TIME_STAMP", v);
    }

    public YTimestamp getModify_Time_Stamp() {
        return getTimestampValue("MODIFY_TIME_STAMP");
    }

    public void setModify_Time_Stamp(YTimestamp v) {
        setValue("MODIFY_TIME_STAMP", v);
    }

    public String getUserid() {
        return getStringValue("USERID");
    }

    public void setUserid(String v) {
        setValue("USERID", v);
    }

    public String getMod_Program_Id() {
        return getStringValue("MOD_PROGRAM_ID");
    }

    public void setMod_Program_Id(String v) {
        setValue("MOD_PROGRAM_ID", v);
    }
}
