// Stand-in for the host platform: entity of table YFS_OWNERSHIP_TRANSFER_SUMMARY.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Ownership_Transfer_SummaryDBHome;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Ownership_Transfer_Summary extends YFCEntity<YFS_Ownership_Transfer_Summary> {

    public static String getTableCode() {
        return "YFS_OWNERSHIP_TRANSFER_SUMMARY";
    }

    public static YFS_Ownership_Transfer_Summary newInstance(YFCDBContext ctx) {
        YFS_Ownership_Transfer_Summary e = (YFS_Ownership_Transfer_Summary) YFS_Ownership_Transfer_SummaryDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public String getConsumed_Inventory_Org() {
        return getStringValue("CONSUMED_INVENTORY_ORG");
    }

    public void setConsumed_Inventory_Org(String value) {
        setValue("CONSUMED_INVENTORY_ORG", value);
    }

    public String getInventory_Organization() {
        return getStringValue("INVENTORY_ORGANIZATION");
    }

    public void setInventory_Organization(String value) {
        setValue("INVENTORY_ORGANIZATION", value);
    }

    public String getItem_ID() {
        return getStringValue("ITEM_ID");
    }

    public void setItem_ID(String value) {
        setValue("ITEM_ID", value);
    }

    public YTimestamp getModifyts() {
        return getTimestampValue("MODIFYTS");
    }

    public void setModifyts(YTimestamp value) {
        setValue("MODIFYTS", value);
    }

    public double getNo_Of_Units() {
        return getDoubleValue("NO_OF_UNITS");
    }

    public void setNo_Of_Units(double value) {
        setValue("NO_OF_UNITS", value);
    }

    public String getNode() {
        return getStringValue("NODE");
    }

    public void setNode(String value) {
        setValue("NODE", value);
    }

    public String getUom() {
        return getStringValue("UOM");
    }

    public void setUom(String value) {
        setValue("UOM", value);
    }
}
