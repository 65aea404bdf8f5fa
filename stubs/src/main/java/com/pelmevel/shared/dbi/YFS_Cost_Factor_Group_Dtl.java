// Stand-in for the host platform: entity of table YFS_COST_FACTOR_GROUP_DTL.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Cost_Factor_Group_Dtl extends YFCEntity<YFS_Cost_Factor_Group_Dtl> {

    public static String getTableCode() {
        return "YFS_COST_FACTOR_GROUP_DTL";
    }

    public String getCost_Application_Method() {
        return getStringValue("COST_APPLICATION_METHOD");
    }

    public void setCost_Application_Method(String value) {
        setValue("COST_APPLICATION_METHOD", value);
    }

    public String getCost_Calculation_Method() {
        return getStringValue("COST_CALCULATION_METHOD");
    }

    public void setCost_Calculation_Method(String value) {
        setValue("COST_CALCULATION_METHOD", value);
    }

    public String getCost_Factor_Uom() {
        return getStringValue("COST_FACTOR_UOM");
    }

    public void setCost_Factor_Uom(String value) {
        setValue("COST_FACTOR_UOM", value);
    }

    public double getCost_Factor_Value() {
        return getDoubleValue("COST_FACTOR_VALUE");
    }

    public void setCost_Factor_Value(double value) {
        setValue("COST_FACTOR_VALUE", value);
    }
}
