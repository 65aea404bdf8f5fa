// Stand-in for the host platform: entity of table YFS_INVENTORY_DEMAND_DTLS.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Inventory_Demand_DtlsDBHome;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Inventory_Demand_Dtls extends YFCEntity<YFS_Inventory_Demand_Dtls> {

    public static String getTableCode() {
        return "YFS_INVENTORY_DEMAND_DTLS";
    }

    public static YFS_Inventory_Demand_Dtls newInstance(YFCDBContext ctx) {
        YFS_Inventory_Demand_Dtls e = (YFS_Inventory_Demand_Dtls) YFS_Inventory_Demand_DtlsDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public String getInventory_Demand_Key() {
        return getStringValue("INVENTORY_DEMAND_KEY");
    }

    public void setInventory_Demand_Key(String value) {
        setValue("INVENTORY_DEMAND_KEY", value);
    }

    public String getOrder_Line_Key() {
        return getStringValue("ORDER_LINE_KEY");
    }

    public void setOrder_Line_Key(String value) {
        setValue("ORDER_LINE_KEY", value);
    }

    public double getQuantity() {
        return getDoubleValue("QUANTITY");
    }

    public void setQuantity(double value) {
        setValue("QUANTITY", value);
    }
}
