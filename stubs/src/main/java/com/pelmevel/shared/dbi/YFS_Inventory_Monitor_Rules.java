// Stand-in for the host platform: entity of table YFS_INVENTORY_MONITOR_RULES.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.INV_Inventory_Monitor_Rule_Fulfillment_TypeDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Monitor_RulesDBHome;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import java.util.List;

public class YFS_Inventory_Monitor_Rules extends YFCEntity<YFS_Inventory_Monitor_Rules> {

    private List<INV_Inventory_Monitor_Rule_Fulfillment_Type> lProcurementFulfillmentTypeList;

    public static String getTableCode() {
        return "YFS_INVENTORY_MONITOR_RULES";
    }

    public static YFS_Inventory_Monitor_Rules newInstance(YFCDBContext ctx) {
        YFS_Inventory_Monitor_Rules e = (YFS_Inventory_Monitor_Rules) YFS_Inventory_Monitor_RulesDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public String getAlways_Raise_Beyond_Level() {
        return getStringValue("ALWAYS_RAISE_BEYOND_LEVEL");
    }

    public void setAlways_Raise_Beyond_Level(String value) {
        setValue("ALWAYS_RAISE_BEYOND_LEVEL", value);
    }

    public String getBeyond_Lead_Time_Level1_Action() {
        return getStringValue("BEYOND_LEAD_TIME_LEVEL1_ACTION");
    }

    public void setBeyond_Lead_Time_Level1_Action(String value) {
        setValue("BEYOND_LEAD_TIME_LEVEL1_ACTION", value);
    }

    public double getBeyond_Lead_Time_Level1_Qty() {
        return getDoubleValue("BEYOND_LEAD_TIME_LEVEL1_QTY");
    }

    public void setBeyond_Lead_Time_Level1_Qty(double value) {
        setValue("BEYOND_LEAD_TIME_LEVEL1_QTY", value);
    }

    public String getBeyond_Lead_Time_Level2_Action() {
        return getStringValue("BEYOND_LEAD_TIME_LEVEL2_ACTION");
    }

    public void setBeyond_Lead_Time_Level2_Action(String value) {
        setValue("BEYOND_LEAD_TIME_LEVEL2_ACTION", value);
    }

    public double getBeyond_Lead_Time_Level2_Qty() {
        return getDoubleValue("BEYOND_LEAD_TIME_LEVEL2_QTY");
    }

    public void setBeyond_Lead_Time_Level2_Qty(double value) {
        setValue("BEYOND_LEAD_TIME_LEVEL2_QTY", value);
    }

    public String getBeyond_Lead_Time_Level3_Action() {
        return getStringValue("BEYOND_LEAD_TIME_LEVEL3_ACTION");
    }

    public void setBeyond_Lead_Time_Level3_Action(String value) {
        setValue("BEYOND_LEAD_TIME_LEVEL3_ACTION", value);
    }

    public double getBeyond_Lead_Time_Level3_Qty() {
        return getDoubleValue("BEYOND_LEAD_TIME_LEVEL3_QTY");
    }

    public void setBeyond_Lead_Time_Level3_Qty(double value) {
        setValue("BEYOND_LEAD_TIME_LEVEL3_QTY", value);
    }

    public String getConsider_Procurement_At_Level() {
        return getStringValue("CONSIDER_PROCUREMENT_AT_LEVEL");
    }

    public void setConsider_Procurement_At_Level(String value) {
        setValue("CONSIDER_PROCUREMENT_AT_LEVEL", value);
    }

    public String getDisable_Flag() {
        return getStringValue("DISABLE_FLAG");
    }

    public void setDisable_Flag(String value) {
        setValue("DISABLE_FLAG", value);
    }

    public String getInventory_Monitor_Rule_Type() {
        return getStringValue("INVENTORY_MONITOR_RULE_TYPE");
    }

    public void setInventory_Monitor_Rule_Type(String value) {
        setValue("INVENTORY_MONITOR_RULE_TYPE", value);
    }

    public String getLead_Time_Level1_Action() {
        return getStringValue("LEAD_TIME_LEVEL1_ACTION");
    }

    public void setLead_Time_Level1_Action(String value) {
        setValue("LEAD_TIME_LEVEL1_ACTION", value);
    }

    public double getLead_Time_Level1_Qty() {
        return getDoubleValue("LEAD_TIME_LEVEL1_QTY");
    }

    public void setLead_Time_Level1_Qty(double value) {
        setValue("LEAD_TIME_LEVEL1_QTY", value);
    }

    public String getLead_Time_Level2_Action() {
        return getStringValue("LEAD_TIME_LEVEL2_ACTION");
    }

    public void setLead_Time_Level2_Action(String value) {
        setValue("LEAD_TIME_LEVEL2_ACTION", value);
    }

    public double getLead_Time_Level2_Qty() {
        return getDoubleValue("LEAD_TIME_LEVEL2_QTY");
    }

    public void setLead_Time_Level2_Qty(double value) {
        setValue("LEAD_TIME_LEVEL2_QTY", value);
    }

    public String getLead_Time_Level3_Action() {
        return getStringValue("LEAD_TIME_LEVEL3_ACTION");
    }

    public void setLead_Time_Level3_Action(String value) {
        setValue("LEAD_TIME_LEVEL3_ACTION", value);
    }

    public double getLead_Time_Level3_Qty() {
        return getDoubleValue("LEAD_TIME_LEVEL3_QTY");
    }

    public void setLead_Time_Level3_Qty(double value) {
        setValue("LEAD_TIME_LEVEL3_QTY", value);
    }

    public int getMax_Monitor_Days() {
        return getIntValue("MAX_MONITOR_DAYS");
    }

    public void setMax_Monitor_Days(int value) {
        setValue("MAX_MONITOR_DAYS", value);
    }

    public String getOrganization_Code() {
        return getStringValue("ORGANIZATION_CODE");
    }

    public void setOrganization_Code(String value) {
        setValue("ORGANIZATION_CODE", value);
    }

    public List<INV_Inventory_Monitor_Rule_Fulfillment_Type> getProcurementFulfillmentTypeList() {
        if (lProcurementFulfillmentTypeList == null) {
            PLTQueryBuilder qry = new PLTQueryBuilder(false);
            qry.appendString("INVENTORY_MONITOR_RULES_KEY", "=", getStringValue("INVENTORY_MONITOR_RULES_KEY"));
            lProcurementFulfillmentTypeList = INV_Inventory_Monitor_Rule_Fulfillment_TypeDBHome.getInstance().listWithWhere(getDBContext(), qry, Integer.MAX_VALUE);
        }
        return lProcurementFulfillmentTypeList;
    }

    public void setProcurementFulfillmentTypeList(List<INV_Inventory_Monitor_Rule_Fulfillment_Type> value) {
        lProcurementFulfillmentTypeList = value;
    }

    public boolean isProcurementFulfillmentTypeListLoaded() {
        return lProcurementFulfillmentTypeList != null;
    }
}
