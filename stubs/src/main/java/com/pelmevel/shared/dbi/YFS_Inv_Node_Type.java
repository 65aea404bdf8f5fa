// Stand-in for the host platform: entity of table YFS_INV_NODE_TYPE.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Inv_Node_Type extends YFCEntity<YFS_Inv_Node_Type> {

    public static String getTableCode() {
        return "YFS_INV_NODE_TYPE";
    }

    public String getApply_Future_Safety_Factor() {
        return getStringValue("APPLY_FUTURE_SAFETY_FACTOR");
    }

    public void setApply_Future_Safety_Factor(String value) {
        setValue("APPLY_FUTURE_SAFETY_FACTOR", value);
    }

    public String getApply_Onhand_Safety_Factor() {
        return getStringValue("APPLY_ONHAND_SAFETY_FACTOR");
    }

    public void setApply_Onhand_Safety_Factor(String value) {
        setValue("APPLY_ONHAND_SAFETY_FACTOR", value);
    }
}
