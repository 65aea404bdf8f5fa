// Stand-in for the host platform: entity of table YFS_RES_POOL_DOW_CAPCTY.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Dow_CapctyDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Std_Capacity_PeriodDBHome;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class YFS_Res_Pool_Dow_Capcty extends YFCEntity<YFS_Res_Pool_Dow_Capcty> {

    private YFS_Res_Pool_Std_Capacity_Period oCapacityPerSlot;

    private static final Map<String, Class> ATTRIBUTE_TYPES = new LinkedHashMap<String, Class>();

    static {
        ATTRIBUTE_TYPES.put("EndTime", YTime.class);
        ATTRIBUTE_TYPES.put("FridayCapacity", Double.class);
        ATTRIBUTE_TYPES.put("FridaySupplCapacity", Double.class);
        ATTRIBUTE_TYPES.put("MondayCapacity", Double.class);
        ATTRIBUTE_TYPES.put("MondaySupplCapacity", Double.class);
        ATTRIBUTE_TYPES.put("ResPoolStdCapacityPeriodKey", String.class);
        ATTRIBUTE_TYPES.put("SaturdayCapacity", Double.class);
        ATTRIBUTE_TYPES.put("SaturdaySupplCapacity", Double.class);
        ATTRIBUTE_TYPES.put("StartTime", YTime.class);
        ATTRIBUTE_TYPES.put("SundayCapacity", Double.class);
        ATTRIBUTE_TYPES.put("SundaySupplCapacity", Double.class);
        ATTRIBUTE_TYPES.put("ThursdayCapacity", Double.class);
        ATTRIBUTE_TYPES.put("ThursdaySupplCapacity", Double.class);
        ATTRIBUTE_TYPES.put("TuesdayCapacity", Double.class);
        ATTRIBUTE_TYPES.put("TuesdaySupplCapacity", Double.class);
        ATTRIBUTE_TYPES.put("Uom", String.class);
        ATTRIBUTE_TYPES.put("WednesdayCapacity", Double.class);
        ATTRIBUTE_TYPES.put("WednesdaySupplCapacity", Double.class);
    }

    public static String getTableCode() {
        return "YFS_RES_POOL_DOW_CAPCTY";
    }

    public static Set<String> getXMLAttributeNames() {
        return Collections.unmodifiableSet(ATTRIBUTE_TYPES.keySet());
    }

    public static Class getAttributeType(String xmlName) {
        return ATTRIBUTE_TYPES.get(xmlName);
    }

    public static YFS_Res_Pool_Dow_Capcty newInstance(YFCDBContext ctx) {
        YFS_Res_Pool_Dow_Capcty e = (YFS_Res_Pool_Dow_Capcty) YFS_Res_Pool_Dow_CapctyDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public YTime getEnd_Time() {
        String s = getStringValue("END_TIME");
        return s == null ? null : YTime.getYTime(s);
    }

    public void setEnd_Time(YTime value) {
        setValue("END_TIME", value == null ? null : value.getString());
    }

    public double getFriday_Capacity() {
        return getDoubleValue("FRIDAY_CAPACITY");
    }

    public void setFriday_Capacity(double value) {
        setValue("FRIDAY_CAPACITY", value);
    }

    public double getFriday_Suppl_Capacity() {
        return getDoubleValue("FRIDAY_SUPPL_CAPACITY");
    }

    public void setFriday_Suppl_Capacity(double value) {
        setValue("FRIDAY_SUPPL_CAPACITY", value);
    }

    public double getMonday_Capacity() {
        return getDoubleValue("MONDAY_CAPACITY");
    }

    public void setMonday_Capacity(double value) {
        setValue("MONDAY_CAPACITY", value);
    }

    public double getMonday_Suppl_Capacity() {
        return getDoubleValue("MONDAY_SUPPL_CAPACITY");
    }

    public void setMonday_Suppl_Capacity(double value) {
        setValue("MONDAY_SUPPL_CAPACITY", value);
    }

    public String getRes_Pool_Std_Capacity_Period_Key() {
        return getStringValue("RES_POOL_STD_CAPCTY_PERD_KEY");
    }

    public void setRes_Pool_Std_Capacity_Period_Key(String value) {
        setValue("RES_POOL_STD_CAPCTY_PERD_KEY", value);
    }

    public double getSaturday_Capacity() {
        return getDoubleValue("SATURDAY_CAPACITY");
    }

    public void setSaturday_Capacity(double value) {
        setValue("SATURDAY_CAPACITY", value);
    }

    public double getSaturday_Suppl_Capacity() {
        return getDoubleValue("SATURDAY_SUPPL_CAPACITY");
    }

    public void setSaturday_Suppl_Capacity(double value) {
        setValue("SATURDAY_SUPPL_CAPACITY", value);
    }

    public YTime getStart_Time() {
        String s = getStringValue("START_TIME");
        return s == null ? null : YTime.getYTime(s);
    }

    public void setStart_Time(YTime value) {
        setValue("START_TIME", value == null ? null : value.getString());
    }

    public double getSunday_Capacity() {
        return getDoubleValue("SUNDAY_CAPACITY");
    }

    public void setSunday_Capacity(double value) {
        setValue("SUNDAY_CAPACITY", value);
    }

    public double getSunday_Suppl_Capacity() {
        return getDoubleValue("SUNDAY_SUPPL_CAPACITY");
    }

    public void setSunday_Suppl_Capacity(double value) {
        setValue("SUNDAY_SUPPL_CAPACITY", value);
    }

    public double getThursday_Capacity() {
        return getDoubleValue("THURSDAY_CAPACITY");
    }

    public void setThursday_Capacity(double value) {
        setValue("THURSDAY_CAPACITY", value);
    }

    public double getThursday_Suppl_Capacity() {
        return getDoubleValue("THURSDAY_SUPPL_CAPACITY");
    }

    public void setThursday_Suppl_Capacity(double value) {
        setValue("THURSDAY_SUPPL_CAPACITY", value);
    }

    public double getTuesday_Capacity() {
        return getDoubleValue("TUESDAY_CAPACITY");
    }

    public void setTuesday_Capacity(double value) {
        setValue("TUESDAY_CAPACITY", value);
    }

    public double getTuesday_Suppl_Capacity() {
        return getDoubleValue("TUESDAY_SUPPL_CAPACITY");
    }

    public void setTuesday_Suppl_Capacity(double value) {
        setValue("TUESDAY_SUPPL_CAPACITY", value);
    }

    public String getUom() {
        return getStringValue("UOM");
    }

    public void setUom(String value) {
        setValue("UOM", value);
    }

    public double getWednesday_Capacity() {
        return getDoubleValue("WEDNESDAY_CAPACITY");
    }

    public void setWednesday_Capacity(double value) {
        setValue("WEDNESDAY_CAPACITY", value);
    }

    public double getWednesday_Suppl_Capacity() {
        return getDoubleValue("WEDNESDAY_SUPPL_CAPACITY");
    }

    public void setWednesday_Suppl_Capacity(double value) {
        setValue("WEDNESDAY_SUPPL_CAPACITY", value);
    }

    public YFS_Res_Pool_Std_Capacity_Period getCapacityPerSlot() {
        if (oCapacityPerSlot == null && getStringValue("RES_POOL_STD_CAPCTY_PERD_KEY") != null) {
            oCapacityPerSlot = YFS_Res_Pool_Std_Capacity_PeriodDBHome.getInstance().selectWithPK(getDBContext(), getStringValue("RES_POOL_STD_CAPCTY_PERD_KEY"));
        }
        return oCapacityPerSlot;
    }

    public void setCapacityPerSlot(YFS_Res_Pool_Std_Capacity_Period value) {
        oCapacityPerSlot = value;
    }

    public boolean isCapacityPerSlotLoaded() {
        return oCapacityPerSlot != null;
    }

    public void setUndefinedSlot(String sValue) {
        setValue("UNDEFINED_SLOT", sValue);
    }

    // Locks this capacity row for the day's update; fails when the row is gone.
    public boolean isLockCapacitySuccessful(YDate oDate) {
        return YFS_Res_Pool_Dow_CapctyDBHome.getInstance().selectWithPKForUpd(getDBContext(), getStringValue("RES_POOL_DOW_CAPCTY_KEY")) != null;
    }

    // Implemented by the project's YFS_Res_Pool_Dow_CapctyImpl, which the home creates for every row.
    public double getCapacityForDay(YDate oDate) {
        throw new UnsupportedOperationException("YFS_Res_Pool_Dow_CapctyImpl provides getCapacityForDay");
    }

    public double getSupplCapacityForDay(YDate oDate) {
        throw new UnsupportedOperationException("YFS_Res_Pool_Dow_CapctyImpl provides getSupplCapacityForDay");
    }
}
