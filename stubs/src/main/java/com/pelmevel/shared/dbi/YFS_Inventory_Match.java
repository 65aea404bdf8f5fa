// Stand-in for the host platform: entity of table YFS_INVENTORY_MATCH.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Inventory_MatchDBHome;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.util.YFCDataBuf;

public class YFS_Inventory_Match extends YFCEntity<YFS_Inventory_Match> {

    public static String getTableCode() {
        return "YFS_INVENTORY_MATCH";
    }

    public static YFS_Inventory_Match newInstance(YFCDBContext ctx) {
        YFS_Inventory_Match e = (YFS_Inventory_Match) YFS_Inventory_MatchDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public String getCurrency() {
        return getStringValue("CURRENCY");
    }

    public void setCurrency(String value) {
        setValue("CURRENCY", value);
    }

    public String getInventory_Match_Key() {
        return getStringValue("INVENTORY_MATCH_KEY");
    }

    public void setInventory_Match_Key(String value) {
        setValue("INVENTORY_MATCH_KEY", value);
    }

    public String getInventory_Receipt_Key() {
        return getStringValue("INVENTORY_RECEIPT_KEY");
    }

    public void setInventory_Receipt_Key(String value) {
        setValue("INVENTORY_RECEIPT_KEY", value);
    }

    public String getInventory_Shipment_Key() {
        return getStringValue("INVENTORY_SHIPMENT_KEY");
    }

    public void setInventory_Shipment_Key(String value) {
        setValue("INVENTORY_SHIPMENT_KEY", value);
    }

    public String getMatch_Type() {
        return getStringValue("MATCH_TYPE");
    }

    public void setMatch_Type(String value) {
        setValue("MATCH_TYPE", value);
    }

    public double getQuantity() {
        return getDoubleValue("QUANTITY");
    }

    public void setQuantity(double value) {
        setValue("QUANTITY", value);
    }

    public String getStatus() {
        return getStringValue("STATUS");
    }

    public void setStatus(String value) {
        setValue("STATUS", value);
    }

    public double getUnit_Cost() {
        return getDoubleValue("UNIT_COST");
    }

    public void setUnit_Cost(double value) {
        setValue("UNIT_COST", value);
    }

    // Implemented by the project's YFS_Inventory_MatchImpl, which the home creates for every row.
    public YFCDataBuf getKeyBuf(YFSContext oEnv) {
        throw new UnsupportedOperationException("YFS_Inventory_MatchImpl provides getKeyBuf");
    }

    public String getShipNode(YFSContext oEnv) {
        throw new UnsupportedOperationException("YFS_Inventory_MatchImpl provides getShipNode");
    }
}
