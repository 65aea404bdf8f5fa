// Stand-in for the host platform: entity of table YFS_NODE_COST.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Node_Cost extends YFCEntity<YFS_Node_Cost> {

    public static String getTableCode() {
        return "YFS_NODE_COST";
    }

    public double getCalculated_Cost() {
        return getDoubleValue("CALCULATED_COST");
    }

    public void setCalculated_Cost(double value) {
        setValue("CALCULATED_COST", value);
    }

    public String getCost_Currency() {
        return getStringValue("COST_CURRENCY");
    }

    public void setCost_Currency(String value) {
        setValue("COST_CURRENCY", value);
    }

    public YDate getEffective_End_Date() {
        return getDateValue("EFFECTIVE_END_DATE");
    }

    public void setEffective_End_Date(YDate value) {
        setValue("EFFECTIVE_END_DATE", value);
    }

    public YDate getEffective_Start_Date() {
        return getDateValue("EFFECTIVE_START_DATE");
    }

    public void setEffective_Start_Date(YDate value) {
        setValue("EFFECTIVE_START_DATE", value);
    }

    public String getNode() {
        return getStringValue("NODE");
    }

    public void setNode(String value) {
        setValue("NODE", value);
    }

    public String getOrganization_Code() {
        return getStringValue("ORGANIZATION_CODE");
    }

    public void setOrganization_Code(String value) {
        setValue("ORGANIZATION_CODE", value);
    }
}
