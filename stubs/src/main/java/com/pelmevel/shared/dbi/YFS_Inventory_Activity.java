// Stand-in for the host platform: entity of table YFS_INVENTORY_ACTIVITY.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Inventory_ActivityDBHome;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Inventory_Activity extends YFCEntity<YFS_Inventory_Activity> {

    public static String getTableCode() {
        return "YFS_INVENTORY_ACTIVITY";
    }

    public static YFS_Inventory_Activity newInstance(YFCDBContext ctx) {
        YFS_Inventory_Activity e = (YFS_Inventory_Activity) YFS_Inventory_ActivityDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public YTimestamp getCreatets() {
        return getTimestampValue("CREATETS");
    }

    public void setCreatets(YTimestamp value) {
        setValue("CREATETS", value);
    }

    public String getInventory_Activity_Key() {
        return getStringValue("INVENTORY_ACTIVITY_KEY");
    }

    public void setInventory_Activity_Key(String value) {
        setValue("INVENTORY_ACTIVITY_KEY", value);
    }

    public String getInventory_Item_Key() {
        return getStringValue("INVENTORY_ITEM_KEY");
    }

    public void setInventory_Item_Key(String value) {
        setValue("INVENTORY_ITEM_KEY", value);
    }

    public YTimestamp getNext_Processing_Ts() {
        return getTimestampValue("NEXT_PROCESSING_TS");
    }

    public void setNext_Processing_Ts(YTimestamp value) {
        setValue("NEXT_PROCESSING_TS", value);
    }

    public String getNode_Key() {
        return getStringValue("NODE_KEY");
    }

    public void setNode_Key(String value) {
        setValue("NODE_KEY", value);
    }

    public String getProcessed_Flag() {
        return getStringValue("PROCESSED_FLAG");
    }

    public void setProcessed_Flag(String value) {
        setValue("PROCESSED_FLAG", value);
    }
}
