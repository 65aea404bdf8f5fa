// Stand-in for the host platform: entity of table YFS_RES_POOL_CAPCTY_OVERRIDE.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Res_PoolDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Capcty_OverrideDBHome;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class YFS_Res_Pool_Capcty_Override extends YFCEntity<YFS_Res_Pool_Capcty_Override> {

    private YFS_Res_Pool oResourcePool;

    private static final Map<String, Class> ATTRIBUTE_TYPES = new LinkedHashMap<String, Class>();

    static {
        ATTRIBUTE_TYPES.put("Capacity", Double.class);
        ATTRIBUTE_TYPES.put("Date", YDate.class);
        ATTRIBUTE_TYPES.put("EndTime", YTime.class);
        ATTRIBUTE_TYPES.put("OverrideReason", String.class);
        ATTRIBUTE_TYPES.put("ResPoolCapctyOverrideKey", String.class);
        ATTRIBUTE_TYPES.put("ResourcePoolKey", String.class);
        ATTRIBUTE_TYPES.put("StartTime", YTime.class);
        ATTRIBUTE_TYPES.put("SupplementalCapacity", Double.class);
        ATTRIBUTE_TYPES.put("Uom", String.class);
    }

    public static String getTableCode() {
        return "YFS_RES_POOL_CAPCTY_OVERRIDE";
    }

    public static Set<String> getXMLAttributeNames() {
        return Collections.unmodifiableSet(ATTRIBUTE_TYPES.keySet());
    }

    public static Class getAttributeType(String xmlName) {
        return ATTRIBUTE_TYPES.get(xmlName);
    }

    public static YFS_Res_Pool_Capcty_Override newInstance(YFCDBContext ctx) {
        YFS_Res_Pool_Capcty_Override e = (YFS_Res_Pool_Capcty_Override) YFS_Res_Pool_Capcty_OverrideDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public double getCapacity() {
        return getDoubleValue("CAPACITY");
    }

    public void setCapacity(double value) {
        setValue("CAPACITY", value);
    }

    public YDate getCapacity_Date() {
        return getDateValue("CAPACITY_DATE");
    }

    public void setCapacity_Date(YDate value) {
        setValue("CAPACITY_DATE", value);
    }

    public YTime getEnd_Time() {
        String s = getStringValue("END_TIME");
        return s == null ? null : YTime.getYTime(s);
    }

    public void setEnd_Time(YTime value) {
        setValue("END_TIME", value == null ? null : value.getString());
    }

    public String getOverride_Reason() {
        return getStringValue("OVERRIDE_REASON");
    }

    public void setOverride_Reason(String value) {
        setValue("OVERRIDE_REASON", value);
    }

    public String getRes_Pool_Capcty_Override_Key() {
        return getStringValue("RES_POOL_CAPCTY_OVERRIDE_KEY");
    }

    public void setRes_Pool_Capcty_Override_Key(String value) {
        setValue("RES_POOL_CAPCTY_OVERRIDE_KEY", value);
    }

    public String getResource_Pool_Key() {
        return getStringValue("RESOURCE_POOL_KEY");
    }

    public void setResource_Pool_Key(String value) {
        setValue("RESOURCE_POOL_KEY", value);
    }

    public YTime getStart_Time() {
        String s = getStringValue("START_TIME");
        return s == null ? null : YTime.getYTime(s);
    }

    public void setStart_Time(YTime value) {
        setValue("START_TIME", value == null ? null : value.getString());
    }

    public double getSupplemental_Capacity() {
        return getDoubleValue("SUPPLEMENTAL_CAPACITY");
    }

    public void setSupplemental_Capacity(double value) {
        setValue("SUPPLEMENTAL_CAPACITY", value);
    }

    public String getUom() {
        return getStringValue("UOM");
    }

    public void setUom(String value) {
        setValue("UOM", value);
    }

    public YFS_Res_Pool getResourcePool() {
        if (oResourcePool == null && getStringValue("RESOURCE_POOL_KEY") != null) {
            oResourcePool = YFS_Res_PoolDBHome.getInstance().selectWithPK(getDBContext(), getStringValue("RESOURCE_POOL_KEY"));
        }
        return oResourcePool;
    }

    public void setResourcePool(YFS_Res_Pool value) {
        oResourcePool = value;
    }

    public boolean isResourcePoolLoaded() {
        return oResourcePool != null;
    }
}
