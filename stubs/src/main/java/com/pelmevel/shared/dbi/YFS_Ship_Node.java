// Stand-in for the host platform: entity of table YFS_SHIP_NODE.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_CalendarDBHome;
import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Ship_Node extends YFCEntity<YFS_Ship_Node> {

    private YFS_Organization oOrganization;
    private YFS_Calendar oReceivingCalendar;
    private YFS_Calendar oShippingCalendar;

    public static String getTableCode() {
        return "YFS_SHIP_NODE";
    }

    public String getDcm_Integration_Real_Time() {
        return getStringValue("DCM_INTEGRATION_REAL_TIME");
    }

    public void setDcm_Integration_Real_Time(String value) {
        setValue("DCM_INTEGRATION_REAL_TIME", value);
    }

    public String getDescription() {
        return getStringValue("DESCRIPTION");
    }

    public void setDescription(String value) {
        setValue("DESCRIPTION", value);
    }

    public String getInterface_Type() {
        return getStringValue("INTERFACE_TYPE");
    }

    public void setInterface_Type(String value) {
        setValue("INTERFACE_TYPE", value);
    }

    public String getInventory_Tracked() {
        return getStringValue("INVENTORY_TRACKED");
    }

    public void setInventory_Tracked(String value) {
        setValue("INVENTORY_TRACKED", value);
    }

    public String getInventorytype() {
        return getStringValue("INVENTORYTYPE");
    }

    public void setInventorytype(String value) {
        setValue("INVENTORYTYPE", value);
    }

    public String getIs_IBA_Allowed() {
        return getStringValue("IS_IBA_ALLOWED");
    }

    public void setIs_IBA_Allowed(String value) {
        setValue("IS_IBA_ALLOWED", value);
    }

    public String getLocalecode() {
        return getStringValue("LOCALECODE");
    }

    public void setLocalecode(String value) {
        setValue("LOCALECODE", value);
    }

    public String getMaintain_Inventory_Cost() {
        return getStringValue("MAINTAIN_INVENTORY_COST");
    }

    public void setMaintain_Inventory_Cost(String value) {
        setValue("MAINTAIN_INVENTORY_COST", value);
    }

    public String getNode_Org_Code() {
        return getStringValue("NODE_ORG_CODE");
    }

    public void setNode_Org_Code(String value) {
        setValue("NODE_ORG_CODE", value);
    }

    public String getNode_Type() {
        return getStringValue("NODE_TYPE");
    }

    public void setNode_Type(String value) {
        setValue("NODE_TYPE", value);
    }

    public YFS_Organization getOrganization() {
        if (oOrganization == null && getStringValue("SHIPNODE_KEY") != null) {
            oOrganization = YFS_OrganizationDBHome.getInstance().selectWithPK(getDBContext(), getStringValue("SHIPNODE_KEY"));
        }
        return oOrganization;
    }

    public void setOrganization(YFS_Organization value) {
        oOrganization = value;
    }

    public boolean isOrganizationLoaded() {
        return oOrganization != null;
    }

    public String getOwner_Key() {
        return getStringValue("OWNER_KEY");
    }

    public void setOwner_Key(String value) {
        setValue("OWNER_KEY", value);
    }

    public long getReceipt_Processing_Time_For_Future_Inventory() {
        return getLongValue("RECEIPT_PROCESSING_TIME_FOR_FUTURE_INVENTORY");
    }

    public void setReceipt_Processing_Time_For_Future_Inventory(long value) {
        setValue("RECEIPT_PROCESSING_TIME_FOR_FUTURE_INVENTORY", value);
    }

    public String getShip_Node() {
        return getStringValue("SHIP_NODE");
    }

    public void setShip_Node(String value) {
        setValue("SHIP_NODE", value);
    }

    public String getShipnode_Key() {
        return getStringValue("SHIPNODE_KEY");
    }

    public void setShipnode_Key(String value) {
        setValue("SHIPNODE_KEY", value);
    }

    public YFS_Calendar getReceivingCalendar() {
        if (oReceivingCalendar == null && getStringValue("RECEIVING_CALENDAR_KEY") != null) {
            oReceivingCalendar = YFS_CalendarDBHome.getInstance().selectWithPK(getDBContext(), getStringValue("RECEIVING_CALENDAR_KEY"));
        }
        return oReceivingCalendar;
    }

    public void setReceivingCalendar(YFS_Calendar value) {
        oReceivingCalendar = value;
    }

    public boolean isReceivingCalendarLoaded() {
        return oReceivingCalendar != null;
    }

    public YFS_Calendar getShippingCalendar() {
        if (oShippingCalendar == null && getStringValue("SHIPPING_CALENDAR_KEY") != null) {
            oShippingCalendar = YFS_CalendarDBHome.getInstance().selectWithPK(getDBContext(), getStringValue("SHIPPING_CALENDAR_KEY"));
        }
        return oShippingCalendar;
    }

    public void setShippingCalendar(YFS_Calendar value) {
        oShippingCalendar = value;
    }

    public boolean isShippingCalendarLoaded() {
        return oShippingCalendar != null;
    }
}
