// Stand-in for the host platform: entity of table YFS_INVENTORY_ALERTS.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Inventory_Alert_Detail;
import com.pelmevel.shared.dbi.YFS_Inventory_Alerts;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCDBValues;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dom.YFCElement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class YFS_Inventory_AlertsBase extends YFCEntity<YFS_Inventory_Alerts> {

    private boolean bFlags;
    private List<YFS_Inventory_Alert_Detail> lInventory_Alert_DetailList;

    private static final Map<String, Class> ATTRIBUTE_TYPES = new LinkedHashMap<String, Class>();

    static {
        ATTRIBUTE_TYPES.put("AlertAction", String.class);
        ATTRIBUTE_TYPES.put("AlertLevel", String.class);
        ATTRIBUTE_TYPES.put("AlertPeriodEnd", YDate.class);
        ATTRIBUTE_TYPES.put("AlertPeriodStart", YDate.class);
        ATTRIBUTE_TYPES.put("AlertQuantity", Double.class);
        ATTRIBUTE_TYPES.put("AlertRaisedOn", YTimestamp.class);
        ATTRIBUTE_TYPES.put("AlertType", String.class);
        ATTRIBUTE_TYPES.put("AvailabilityInfo", String.class);
        ATTRIBUTE_TYPES.put("DeliveryMethod", String.class);
        ATTRIBUTE_TYPES.put("DistributionRuleId", String.class);
        ATTRIBUTE_TYPES.put("EstimatedCost", Double.class);
        ATTRIBUTE_TYPES.put("FirstFutureAvailableDate", YDate.class);
        ATTRIBUTE_TYPES.put("FutureAvailableDate", YDate.class);
        ATTRIBUTE_TYPES.put("FutureAvailableQuantity", Double.class);
        ATTRIBUTE_TYPES.put("InventoryAlertKey", String.class);
        ATTRIBUTE_TYPES.put("InventoryItemKey", String.class);
        ATTRIBUTE_TYPES.put("ItemIdentifier", String.class);
        ATTRIBUTE_TYPES.put("Latitude", Double.class);
        ATTRIBUTE_TYPES.put("Longitude", Double.class);
        ATTRIBUTE_TYPES.put("Modifyprogid", String.class);
        ATTRIBUTE_TYPES.put("Modifyts", YTimestamp.class);
        ATTRIBUTE_TYPES.put("Modifyuserid", String.class);
        ATTRIBUTE_TYPES.put("OnhandAvailableDate", YDate.class);
        ATTRIBUTE_TYPES.put("OnhandAvailableQuantity", Double.class);
        ATTRIBUTE_TYPES.put("OrganizationCode", String.class);
        ATTRIBUTE_TYPES.put("ProcuredQty", Double.class);
        ATTRIBUTE_TYPES.put("ShipNode", String.class);
        ATTRIBUTE_TYPES.put("UnassignedFutureQuantity", Double.class);
        ATTRIBUTE_TYPES.put("UnassignedOnhandQuantity", Double.class);
    }

    public static String getTableCode() {
        return "YFS_INVENTORY_ALERTS";
    }

    public static Set<String> getXMLAttributeNames() {
        return Collections.unmodifiableSet(ATTRIBUTE_TYPES.keySet());
    }

    public static Class getAttributeType(String xmlName) {
        return ATTRIBUTE_TYPES.get(xmlName);
    }

    public static YFS_Inventory_Alerts newInstance(YFCDBContext ctx) {
        YFS_Inventory_Alerts e = (YFS_Inventory_Alerts) YFS_Inventory_AlertsDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public String getAlert_Action() {
        return getStringValue("ALERT_ACTION");
    }

    public void setAlert_Action(String value) {
        setValue("ALERT_ACTION", value);
    }

    public YDate getAlert_Period_End() {
        return getDateValue("ALERT_PERIOD_END");
    }

    public void setAlert_Period_End(YDate value) {
        setValue("ALERT_PERIOD_END", value);
    }

    public YDate getAlert_Period_Start() {
        return getDateValue("ALERT_PERIOD_START");
    }

    public void setAlert_Period_Start(YDate value) {
        setValue("ALERT_PERIOD_START", value);
    }

    public String getDelivery_Method() {
        return getStringValue("DELIVERY_METHOD");
    }

    public void setDelivery_Method(String value) {
        setValue("DELIVERY_METHOD", value);
    }

    public boolean isFlags() {
        return bFlags;
    }

    public void setFlags(boolean value) {
        bFlags = value;
    }

    public String getModifyprogid() {
        return getStringValue("MODIFYPROGID");
    }

    public void setModifyprogid(String value) {
        setValue("MODIFYPROGID", value);
    }

    public YTimestamp getModifyts() {
        return getTimestampValue("MODIFYTS");
    }

    public void setModifyts(YTimestamp value) {
        setValue("MODIFYTS", value);
    }

    public String getModifyuserid() {
        return getStringValue("MODIFYUSERID");
    }

    public void setModifyuserid(String value) {
        setValue("MODIFYUSERID", value);
    }

    public Double getProcured_Qty() {
        return getValue("PROCURED_QTY") == null ? null : getDoubleValue("PROCURED_QTY");
    }

    public void setProcured_Qty(Double value) {
        setValue("PROCURED_QTY", value);
    }

    public Double getUnassigned_Future_Quantity() {
        return getValue("UNASSIGNED_FUTURE_QUANTITY") == null ? null : getDoubleValue("UNASSIGNED_FUTURE_QUANTITY");
    }

    public void setUnassigned_Future_Quantity(Double value) {
        setValue("UNASSIGNED_FUTURE_QUANTITY", value);
    }

    public Double getUnassigned_Onhand_Quantity() {
        return getValue("UNASSIGNED_ONHAND_QUANTITY") == null ? null : getDoubleValue("UNASSIGNED_ONHAND_QUANTITY");
    }

    public void setUnassigned_Onhand_Quantity(Double value) {
        setValue("UNASSIGNED_ONHAND_QUANTITY", value);
    }

    public List<YFS_Inventory_Alert_Detail> getInventory_Alert_DetailList() {
        if (lInventory_Alert_DetailList == null) {
            PLTQueryBuilder qry = new PLTQueryBuilder(false);
            qry.appendString("INVENTORY_ALERT_KEY", "=", getStringValue("INVENTORY_ALERT_KEY"));
            lInventory_Alert_DetailList = YFS_Inventory_Alert_DetailDBHome.getInstance().listWithWhere(getDBContext(), qry, Integer.MAX_VALUE);
        }
        return lInventory_Alert_DetailList;
    }

    public void setInventory_Alert_DetailList(List<YFS_Inventory_Alert_Detail> value) {
        lInventory_Alert_DetailList = value;
    }

    public boolean isInventory_Alert_DetailListLoaded() {
        return lInventory_Alert_DetailList != null;
    }

    protected String alert_Level;
    protected double alert_Quantity;
    protected YTimestamp alert_Raised_On;
    protected String alert_Type;
    protected String availability_Info;
    protected String distribution_Rule_Id;
    protected Double estimated_Cost;
    protected YDate first_Future_Available_Date;
    protected YDate future_Available_Date;
    protected double future_Available_Quantity;
    protected String inventory_Alert_Key;
    protected String inventory_Item_Key;
    protected String item_Identifier;
    protected Double latitude;
    protected Double longitude;
    protected YDate onhand_Available_Date;
    protected double onhand_Available_Quantity;
    protected String organization_Code;
    protected String ship_Node;

    public String getAlert_Level() {
        return alert_Level;
    }

    public void setAlert_Level(String value) {
        setValue("ALERT_LEVEL", value);
    }

    public double getAlert_Quantity() {
        return alert_Quantity;
    }

    public void setAlert_Quantity(double value) {
        setValue("ALERT_QUANTITY", value);
    }

    public YTimestamp getAlert_Raised_On() {
        return alert_Raised_On;
    }

    public void setAlert_Raised_On(YTimestamp value) {
        setValue("ALERT_RAISED_ON", value);
    }

    public String getAlert_Type() {
        return alert_Type;
    }

    public void setAlert_Type(String value) {
        setValue("ALERT_TYPE", value);
    }

    public String getAvailability_Info() {
        return availability_Info;
    }

    public void setAvailability_Info(String value) {
        setValue("AVAILABILITY_INFO", value);
    }

    public String getDistribution_Rule_Id() {
        return distribution_Rule_Id;
    }

    public void setDistribution_Rule_Id(String value) {
        setValue("DISTRIBUTION_RULE_ID", value);
    }

    public Double getEstimated_Cost() {
        return estimated_Cost;
    }

    public void setEstimated_Cost(Double value) {
        setValue("ESTIMATED_COST", value);
    }

    public YDate getFirst_Future_Available_Date() {
        return first_Future_Available_Date;
    }

    public void setFirst_Future_Available_Date(YDate value) {
        setValue("FIRST_FUTURE_AVAILABLE_DATE", value);
    }

    public YDate getFuture_Available_Date() {
        return future_Available_Date;
    }

    public void setFuture_Available_Date(YDate value) {
        setValue("FUTURE_AVAILABLE_DATE", value);
    }

    public double getFuture_Available_Quantity() {
        return future_Available_Quantity;
    }

    public void setFuture_Available_Quantity(double value) {
        setValue("FUTURE_AVAILABLE_QUANTITY", value);
    }

    public String getInventory_Alert_Key() {
        return inventory_Alert_Key;
    }

    public void setInventory_Alert_Key(String value) {
        setValue("INVENTORY_ALERT_KEY", value);
    }

    public String getInventory_Item_Key() {
        return inventory_Item_Key;
    }

    public void setInventory_Item_Key(String value) {
        setValue("INVENTORY_ITEM_KEY", value);
    }

    public String getItem_Identifier() {
        return item_Identifier;
    }

    public void setItem_Identifier(String value) {
        setValue("ITEM_IDENTIFIER", value);
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double value) {
        setValue("LATITUDE", value);
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double value) {
        setValue("LONGITUDE", value);
    }

    public YDate getOnhand_Available_Date() {
        return onhand_Available_Date;
    }

    public void setOnhand_Available_Date(YDate value) {
        setValue("ONHAND_AVAILABLE_DATE", value);
    }

    public double getOnhand_Available_Quantity() {
        return onhand_Available_Quantity;
    }

    public void setOnhand_Available_Quantity(double value) {
        setValue("ONHAND_AVAILABLE_QUANTITY", value);
    }

    public String getOrganization_Code() {
        return organization_Code;
    }

    public void setOrganization_Code(String value) {
        setValue("ORGANIZATION_CODE", value);
    }

    public String getShip_Node() {
        return ship_Node;
    }

    public void setShip_Node(String value) {
        setValue("SHIP_NODE", value);
    }

    // The columns above are kept in fields as well, so code that fills the fields directly is seen by the generic members.
    public Object getValue(String column) {
        switch (column.toUpperCase()) {
        case "ALERT_LEVEL":
            return alert_Level;
        case "ALERT_QUANTITY":
            return alert_Quantity;
        case "ALERT_RAISED_ON":
            return alert_Raised_On;
        case "ALERT_TYPE":
            return alert_Type;
        case "AVAILABILITY_INFO":
            return availability_Info;
        case "DISTRIBUTION_RULE_ID":
            return distribution_Rule_Id;
        case "ESTIMATED_COST":
            return estimated_Cost;
        case "FIRST_FUTURE_AVAILABLE_DATE":
            return first_Future_Available_Date;
        case "FUTURE_AVAILABLE_DATE":
            return future_Available_Date;
        case "FUTURE_AVAILABLE_QUANTITY":
            return future_Available_Quantity;
        case "INVENTORY_ALERT_KEY":
            return inventory_Alert_Key;
        case "INVENTORY_ITEM_KEY":
            return inventory_Item_Key;
        case "ITEM_IDENTIFIER":
            return item_Identifier;
        case "LATITUDE":
            return latitude;
        case "LONGITUDE":
            return longitude;
        case "ONHAND_AVAILABLE_DATE":
            return onhand_Available_Date;
        case "ONHAND_AVAILABLE_QUANTITY":
            return onhand_Available_Quantity;
        case "ORGANIZATION_CODE":
            return organization_Code;
        case "SHIP_NODE":
            return ship_Node;
        default:
            return super.getValue(column);
        }
    }

    public void setValue(String column, Object value) {
        super.setValue(column, value);
        switch (column.toUpperCase()) {
        case "ALERT_LEVEL":
            alert_Level = value == null ? null : String.valueOf(value);
            break;
        case "ALERT_QUANTITY":
            alert_Quantity = toDouble(value);
            break;
        case "ALERT_RAISED_ON":
            alert_Raised_On = (YTimestamp) YFCDBValues.toYDate(value, true);
            break;
        case "ALERT_TYPE":
            alert_Type = value == null ? null : String.valueOf(value);
            break;
        case "AVAILABILITY_INFO":
            availability_Info = value == null ? null : String.valueOf(value);
            break;
        case "DISTRIBUTION_RULE_ID":
            distribution_Rule_Id = value == null ? null : String.valueOf(value);
            break;
        case "ESTIMATED_COST":
            estimated_Cost = value == null ? null : Double.valueOf(toDouble(value));
            break;
        case "FIRST_FUTURE_AVAILABLE_DATE":
            first_Future_Available_Date = YFCDBValues.toYDate(value, false);
            break;
        case "FUTURE_AVAILABLE_DATE":
            future_Available_Date = YFCDBValues.toYDate(value, false);
            break;
        case "FUTURE_AVAILABLE_QUANTITY":
            future_Available_Quantity = toDouble(value);
            break;
        case "INVENTORY_ALERT_KEY":
            inventory_Alert_Key = value == null ? null : String.valueOf(value);
            break;
        case "INVENTORY_ITEM_KEY":
            inventory_Item_Key = value == null ? null : String.valueOf(value);
            break;
        case "ITEM_IDENTIFIER":
            item_Identifier = value == null ? null : String.valueOf(value);
            break;
        case "LATITUDE":
            latitude = value == null ? null : Double.valueOf(toDouble(value));
            break;
        case "LONGITUDE":
            longitude = value == null ? null : Double.valueOf(toDouble(value));
            break;
        case "ONHAND_AVAILABLE_DATE":
            onhand_Available_Date = YFCDBValues.toYDate(value, false);
            break;
        case "ONHAND_AVAILABLE_QUANTITY":
            onhand_Available_Quantity = toDouble(value);
            break;
        case "ORGANIZATION_CODE":
            organization_Code = value == null ? null : String.valueOf(value);
            break;
        case "SHIP_NODE":
            ship_Node = value == null ? null : String.valueOf(value);
            break;
        default:
            break;
        }
    }

    private static double toDouble(Object value) {
        if (value == null) return 0;
        if (value instanceof Number) return ((Number) value).doubleValue();
        String s = String.valueOf(value).trim();
        return s.length() == 0 ? 0 : Double.parseDouble(s);
    }

    private List<YFS_Inventory_Alert_Detail> lDeletedInventory_Alert_DetailList = new ArrayList<YFS_Inventory_Alert_Detail>();

    public List<YFS_Inventory_Alert_Detail> getDeletedInventory_Alert_DetailList() {
        return lDeletedInventory_Alert_DetailList;
    }

    public void setDeletedInventory_Alert_DetailList(List<YFS_Inventory_Alert_Detail> list) {
        lDeletedInventory_Alert_DetailList = list;
    }

    // Reads the AvailabilityInformation child into the alert's detail rows; with Reset=Y the rows
    // read replace the current ones, which are kept as deleted.
    protected void readAvailabilityInformationXML(YFCElement element, YFS_Inventory_AlertsBase retVal, boolean recursiveBasic) {
        YFCElement info = element.getChildElement("AvailabilityInformation");
        if (info == null) return;
        List<YFS_Inventory_Alert_Detail> list = retVal.getInventory_Alert_DetailList();
        if ("Y".equals(info.getAttribute("Reset"))) {
            retVal.getDeletedInventory_Alert_DetailList().addAll(list);
            list.clear();
        }
        for (YFCElement child : info.getChildren()) {
            YFS_Inventory_Alert_Detail oDetail = YFS_Inventory_Alert_Detail.newInstance(getDBContext());
            oDetail.readXML(child);
            oDetail.setInventory_Alert_Key(retVal.getInventory_Alert_Key());
            list.add(oDetail);
        }
    }

    // Implemented by the project's YFS_Inventory_AlertsImpl, which the home creates for every row.
    public double getAvailableQuantity() {
        throw new UnsupportedOperationException("YFS_Inventory_AlertsImpl provides getAvailableQuantity");
    }
}
