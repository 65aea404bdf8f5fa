// Stand-in for the host platform: entity of table YFS_INVENTORY_ALERT_DETAIL.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Inventory_Alert_DetailDBHome;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Inventory_Alert_Detail extends YFCEntity<YFS_Inventory_Alert_Detail> {

    public static String getTableCode() {
        return "YFS_INVENTORY_ALERT_DETAIL";
    }

    public static YFS_Inventory_Alert_Detail newInstance(YFCDBContext ctx) {
        YFS_Inventory_Alert_Detail e = (YFS_Inventory_Alert_Detail) YFS_Inventory_Alert_DetailDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public double getAvailable_Quantity() {
        return getDoubleValue("AVAILABLE_QUANTITY");
    }

    public void setAvailable_Quantity(double value) {
        setValue("AVAILABLE_QUANTITY", value);
    }

    public String getInventory_Alert_Key() {
        return getStringValue("INVENTORY_ALERT_KEY");
    }

    public void setInventory_Alert_Key(String value) {
        setValue("INVENTORY_ALERT_KEY", value);
    }

    public Double getProcured_Qty() {
        return getValue("PROCURED_QTY") == null ? null : getDoubleValue("PROCURED_QTY");
    }

    public void setProcured_Qty(Double value) {
        setValue("PROCURED_QTY", value);
    }
}
