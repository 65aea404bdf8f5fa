// Stand-in for the host platform: entity of table YFS_ATP_RULES.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Atp_RulesDBHome;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class YFS_Atp_Rules extends YFCEntity<YFS_Atp_Rules> {

    public static String getTableCode() {
        return "YFS_ATP_RULES";
    }

    public static YFS_Atp_Rules newInstance(YFCDBContext ctx) {
        YFS_Atp_Rules e = (YFS_Atp_Rules) YFS_Atp_RulesDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public int getAccumulation_Days() {
        return getIntValue("ACCUMULATION_DAYS");
    }

    public void setAccumulation_Days(int value) {
        setValue("ACCUMULATION_DAYS", value);
    }

    public int getAdvance_Notification_Time() {
        return getIntValue("ADVANCE_NOTIFICATION_TIME");
    }

    public void setAdvance_Notification_Time(int value) {
        setValue("ADVANCE_NOTIFICATION_TIME", value);
    }

    public String getAtp_Rule_Name() {
        return getStringValue("ATP_RULE_NAME");
    }

    public void setAtp_Rule_Name(String value) {
        setValue("ATP_RULE_NAME", value);
    }

    public int getBackward_Consumption_Days() {
        return getIntValue("BACKWARD_CONSUMPTION_DAYS");
    }

    public void setBackward_Consumption_Days(int value) {
        setValue("BACKWARD_CONSUMPTION_DAYS", value);
    }

    public String getConsider_Po_For_Alloc() {
        return getStringValue("CONSIDER_PO_FOR_ALLOC");
    }

    public void setConsider_Po_For_Alloc(String value) {
        setValue("CONSIDER_PO_FOR_ALLOC", value);
    }

    public int getForward_Consumption_Days() {
        return getIntValue("FORWARD_CONSUMPTION_DAYS");
    }

    public void setForward_Consumption_Days(int value) {
        setValue("FORWARD_CONSUMPTION_DAYS", value);
    }

    public int getPast_Due_Demand_Days() {
        return getIntValue("PAST_DUE_DEMAND_DAYS");
    }

    public void setPast_Due_Demand_Days(int value) {
        setValue("PAST_DUE_DEMAND_DAYS", value);
    }

    public int getPast_Due_Supply_Days() {
        return getIntValue("PAST_DUE_SUPPLY_DAYS");
    }

    public void setPast_Due_Supply_Days(int value) {
        setValue("PAST_DUE_SUPPLY_DAYS", value);
    }

    public int getProcessing_Time() {
        return getIntValue("PROCESSING_TIME");
    }

    public void setProcessing_Time(int value) {
        setValue("PROCESSING_TIME", value);
    }

    // The XML names of the attributes whose values differ between the two rules.
    public List equals(YFS_Atp_Rules o) {
        List<String> diff = new ArrayList<String>();
        Set<String> cols = new HashSet<String>(getValues().keySet());
        cols.addAll(o.getValues().keySet());
        for (String c : cols) {
            if (isHouseKeepingField(c)) continue;
            Object a = getValue(c);
            Object b = o.getValue(c);
            if (a == null ? b != null : !a.equals(b)) diff.add(toXMLName(c));
        }
        return diff;
    }

    // Implemented by the project's YFS_Atp_RulesImpl, which the home creates for every row.
    public YDate getATPDate(String shipNodeKey, YDate date, String sUseCalenderForProcessingTimeRule) {
        throw new UnsupportedOperationException("YFS_Atp_RulesImpl provides getATPDate");
    }
}
