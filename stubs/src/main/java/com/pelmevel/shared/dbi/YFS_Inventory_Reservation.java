// Stand-in for the host platform: entity of table YFS_INVENTORY_RESERVATION.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Inventory_ReservationDBHome;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dom.YFCDocument;

public class YFS_Inventory_Reservation extends YFCEntity<YFS_Inventory_Reservation> {

    private boolean bLocked;

    public static String getTableCode() {
        return "YFS_INVENTORY_RESERVATION";
    }

    public static YFS_Inventory_Reservation newInstance(YFCDBContext ctx) {
        YFS_Inventory_Reservation e = (YFS_Inventory_Reservation) YFS_Inventory_ReservationDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public YTimestamp getCreatets() {
        return getTimestampValue("CREATETS");
    }

    public void setCreatets(YTimestamp value) {
        setValue("CREATETS", value);
    }

    public String getDelivery_Method() {
        return getStringValue("DELIVERY_METHOD");
    }

    public void setDelivery_Method(String value) {
        setValue("DELIVERY_METHOD", value);
    }

    public String getDemand_Type() {
        return getStringValue("DEMAND_TYPE");
    }

    public void setDemand_Type(String value) {
        setValue("DEMAND_TYPE", value);
    }

    public YTimestamp getExpiration_Date() {
        return getTimestampValue("EXPIRATION_DATE");
    }

    public void setExpiration_Date(YTimestamp value) {
        setValue("EXPIRATION_DATE", value);
    }

    public String getInventory_Item_Key() {
        return getStringValue("INVENTORY_ITEM_KEY");
    }

    public void setInventory_Item_Key(String value) {
        setValue("INVENTORY_ITEM_KEY", value);
    }

    public String getInventory_Reservation_Key() {
        return getStringValue("INVENTORY_RESERVATION_KEY");
    }

    public void setInventory_Reservation_Key(String value) {
        setValue("INVENTORY_RESERVATION_KEY", value);
    }

    public String getInventory_Tag_Key() {
        return getStringValue("INVENTORY_TAG_KEY");
    }

    public void setInventory_Tag_Key(String value) {
        setValue("INVENTORY_TAG_KEY", value);
    }

    public boolean isLocked() {
        return bLocked;
    }

    public void setLocked(boolean value) {
        bLocked = value;
    }

    public YDate getMin_Ship_By_Date() {
        return getDateValue("MIN_SHIP_BY_DATE");
    }

    public void setMin_Ship_By_Date(YDate value) {
        setValue("MIN_SHIP_BY_DATE", value);
    }

    public String getOwner_Key() {
        return getStringValue("OWNER_KEY");
    }

    public void setOwner_Key(String value) {
        setValue("OWNER_KEY", value);
    }

    public YDate getProduct_Availability_Date() {
        return getDateValue("PRODUCT_AVAILABILITY_DATE");
    }

    public void setProduct_Availability_Date(YDate value) {
        setValue("PRODUCT_AVAILABILITY_DATE", value);
    }

    public double getQuantity() {
        return getDoubleValue("QUANTITY");
    }

    public void setQuantity(double value) {
        setValue("QUANTITY", value);
    }

    public String getReservation_Id() {
        return getStringValue("RESERVATION_ID");
    }

    public void setReservation_Id(String value) {
        setValue("RESERVATION_ID", value);
    }

    public YDate getReservation_Time_Stamp() {
        return getDateValue("RESERVATION_TIME_STAMP");
    }

    public void setReservation_Time_Stamp(YDate value) {
        setValue("RESERVATION_TIME_STAMP", value);
    }

    public String getSegment() {
        return getStringValue("SEGMENT");
    }

    public void setSegment(String value) {
        setValue("SEGMENT", value);
    }

    public String getSegment_Type() {
        return getStringValue("SEGMENT_TYPE");
    }

    public void setSegment_Type(String value) {
        setValue("SEGMENT_TYPE", value);
    }

    public YDate getShip_Date() {
        return getDateValue("SHIP_DATE");
    }

    public void setShip_Date(YDate value) {
        setValue("SHIP_DATE", value);
    }

    public String getShipnode_Key() {
        return getStringValue("SHIPNODE_KEY");
    }

    public void setShipnode_Key(String value) {
        setValue("SHIPNODE_KEY", value);
    }

    // Implemented by the project's YFS_Inventory_ReservationImpl, which the home creates for every row.
    public void generateInputXML(YFSContext ctx, YFCDocument doc) {
        throw new UnsupportedOperationException("YFS_Inventory_ReservationImpl provides generateInputXML");
    }
}
