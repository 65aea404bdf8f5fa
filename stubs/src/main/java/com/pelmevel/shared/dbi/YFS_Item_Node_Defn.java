// Stand-in for the host platform: entity of table YFS_ITEM_NODE_DEFN.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;
import java.util.List;

public class YFS_Item_Node_Defn extends YFCEntity<YFS_Item_Node_Defn> {

    public static String getTableCode() {
        return "YFS_ITEM_NODE_DEFN";
    }

    public Double getFuture_Safety_Factor_Pct() {
        return getValue("FUTURE_SAFETY_FACTOR_PCT") == null ? null : getDoubleValue("FUTURE_SAFETY_FACTOR_PCT");
    }

    public void setFuture_Safety_Factor_Pct(Double value) {
        setValue("FUTURE_SAFETY_FACTOR_PCT", value);
    }

    public String getItem_Key() {
        return getStringValue("ITEM_KEY");
    }

    public void setItem_Key(String value) {
        setValue("ITEM_KEY", value);
    }

    public String getNode() {
        return getStringValue("NODE");
    }

    public void setNode(String value) {
        setValue("NODE", value);
    }

    public Double getOnhand_Safety_Factor_Pct() {
        return getValue("ONHAND_SAFETY_FACTOR_PCT") == null ? null : getDoubleValue("ONHAND_SAFETY_FACTOR_PCT");
    }

    public void setOnhand_Safety_Factor_Pct(Double value) {
        setValue("ONHAND_SAFETY_FACTOR_PCT", value);
    }

    public Double getOnhand_Safety_Factor_Qty() {
        return getValue("ONHAND_SAFETY_FACTOR_QTY") == null ? null : getDoubleValue("ONHAND_SAFETY_FACTOR_QTY");
    }

    public void setOnhand_Safety_Factor_Qty(Double value) {
        setValue("ONHAND_SAFETY_FACTOR_QTY", value);
    }

    // The node's safety factors; the delivery method filter is not kept per node here.
    public Double getOnhand_Safety_Factor_Qty(String sAttribute, List colValues) {
        return getOnhand_Safety_Factor_Qty();
    }

    public Double getOnhand_Safety_Factor_Pct(String sAttribute, List colValues) {
        return getOnhand_Safety_Factor_Pct();
    }

    public Double getFuture_Safety_Factor_Pct(String sAttribute, List colValues) {
        return getFuture_Safety_Factor_Pct();
    }
}
