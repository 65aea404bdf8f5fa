// Stand-in for the host platform: entity of table YFS_PROCESS_TYPE.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Process_Type extends YFCEntity<YFS_Process_Type> {

    public static String getTableCode() {
        return "YFS_PROCESS_TYPE";
    }

    public String getDocument_Type() {
        return getStringValue("DOCUMENT_TYPE");
    }

    public void setDocument_Type(String value) {
        setValue("DOCUMENT_TYPE", value);
    }

    public String getProcess_Type() {
        return getStringValue("PROCESS_TYPE");
    }

    public void setProcess_Type(String value) {
        setValue("PROCESS_TYPE", value);
    }

    public String getProcess_Type_Key() {
        return getStringValue("PROCESS_TYPE_KEY");
    }

    public void setProcess_Type_Key(String value) {
        setValue("PROCESS_TYPE_KEY", value);
    }
}
