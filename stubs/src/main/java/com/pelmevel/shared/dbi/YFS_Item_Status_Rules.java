// Stand-in for the host platform: entity of table YFS_ITEM_STATUS_RULES.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Item_Status_Rules extends YFCEntity<YFS_Item_Status_Rules> {

    public static String getTableCode() {
        return "YFS_ITEM_STATUS_RULES";
    }

    public String getItem_Id() {
        return getStringValue("ITEM_ID");
    }

    public void setItem_Id(String value) {
        setValue("ITEM_ID", value);
    }

    public String getMax_Action_1() {
        return getStringValue("MAX_ACTION_1");
    }

    public void setMax_Action_1(String value) {
        setValue("MAX_ACTION_1", value);
    }

    public String getMax_Action_2() {
        return getStringValue("MAX_ACTION_2");
    }

    public void setMax_Action_2(String value) {
        setValue("MAX_ACTION_2", value);
    }

    public String getMax_Action_3() {
        return getStringValue("MAX_ACTION_3");
    }

    public void setMax_Action_3(String value) {
        setValue("MAX_ACTION_3", value);
    }

    public double getMaximum_Qty_1() {
        return getDoubleValue("MAXIMUM_QTY_1");
    }

    public void setMaximum_Qty_1(double value) {
        setValue("MAXIMUM_QTY_1", value);
    }

    public double getMaximum_Qty_2() {
        return getDoubleValue("MAXIMUM_QTY_2");
    }

    public void setMaximum_Qty_2(double value) {
        setValue("MAXIMUM_QTY_2", value);
    }

    public double getMaximum_Qty_3() {
        return getDoubleValue("MAXIMUM_QTY_3");
    }

    public void setMaximum_Qty_3(double value) {
        setValue("MAXIMUM_QTY_3", value);
    }

    public String getMin_Action_1() {
        return getStringValue("MIN_ACTION_1");
    }

    public void setMin_Action_1(String value) {
        setValue("MIN_ACTION_1", value);
    }

    public String getMin_Action_2() {
        return getStringValue("MIN_ACTION_2");
    }

    public void setMin_Action_2(String value) {
        setValue("MIN_ACTION_2", value);
    }

    public String getMin_Action_3() {
        return getStringValue("MIN_ACTION_3");
    }

    public void setMin_Action_3(String value) {
        setValue("MIN_ACTION_3", value);
    }

    public double getMinimum_Qty_1() {
        return getDoubleValue("MINIMUM_QTY_1");
    }

    public void setMinimum_Qty_1(double value) {
        setValue("MINIMUM_QTY_1", value);
    }

    public double getMinimum_Qty_2() {
        return getDoubleValue("MINIMUM_QTY_2");
    }

    public void setMinimum_Qty_2(double value) {
        setValue("MINIMUM_QTY_2", value);
    }

    public double getMinimum_Qty_3() {
        return getDoubleValue("MINIMUM_QTY_3");
    }

    public void setMinimum_Qty_3(double value) {
        setValue("MINIMUM_QTY_3", value);
    }

    public String getOwner_Key() {
        return getStringValue("OWNER_KEY");
    }

    public void setOwner_Key(String value) {
        setValue("OWNER_KEY", value);
    }

    public String getRule_Key() {
        return getStringValue("RULE_KEY");
    }

    public void setRule_Key(String value) {
        setValue("RULE_KEY", value);
    }

    public String getShipnode_Key() {
        return getStringValue("SHIPNODE_KEY");
    }

    public void setShipnode_Key(String value) {
        setValue("SHIPNODE_KEY", value);
    }
}
