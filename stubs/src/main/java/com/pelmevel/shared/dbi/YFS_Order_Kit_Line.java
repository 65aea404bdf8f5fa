// Stand-in for the host platform: entity of table YFS_ORDER_KIT_LINE.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Order_Kit_Line extends YFCEntity<YFS_Order_Kit_Line> {

    public static String getTableCode() {
        return "YFS_ORDER_KIT_LINE";
    }

    public String getItem_Id() {
        return getStringValue("ITEM_ID");
    }

    public void setItem_Id(String value) {
        setValue("ITEM_ID", value);
    }

    public double getKit_Qty() {
        return getDoubleValue("KIT_QTY");
    }

    public void setKit_Qty(double value) {
        setValue("KIT_QTY", value);
    }

    public String getProduct_Class() {
        return getStringValue("PRODUCT_CLASS");
    }

    public void setProduct_Class(String value) {
        setValue("PRODUCT_CLASS", value);
    }

    public double getUnit_Cost() {
        return getDoubleValue("UNIT_COST");
    }

    public void setUnit_Cost(double value) {
        setValue("UNIT_COST", value);
    }

    public String getUom() {
        return getStringValue("UOM");
    }

    public void setUom(String value) {
        setValue("UOM", value);
    }
}
