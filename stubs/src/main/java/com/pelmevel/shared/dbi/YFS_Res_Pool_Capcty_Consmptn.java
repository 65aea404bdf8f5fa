// Stand-in for the host platform: entity of table YFS_RES_POOL_CAPCTY_CONSMPTN.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Res_PoolDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Capcty_ConsmptnDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Consmptn_DtlsDBHome;
import com.pelmevel.shared.dbclasses.YFS_Service_ResourceDBHome;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import java.util.List;

public class YFS_Res_Pool_Capcty_Consmptn extends YFCEntity<YFS_Res_Pool_Capcty_Consmptn> {

    private boolean bFlags;
    private YFS_Res_Pool oResourcePool;
    private YFS_Service_Resource oServiceResource;

    public static String getTableCode() {
        return "YFS_RES_POOL_CAPCTY_CONSMPTN";
    }

    public static YFS_Res_Pool_Capcty_Consmptn newInstance(YFCDBContext ctx) {
        YFS_Res_Pool_Capcty_Consmptn e = (YFS_Res_Pool_Capcty_Consmptn) YFS_Res_Pool_Capcty_ConsmptnDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public double getAllocated_Capacity_Consumed() {
        return getDoubleValue("ALLOCATED_CAPACITY_CONSUMED");
    }

    public void setAllocated_Capacity_Consumed(double value) {
        setValue("ALLOCATED_CAPACITY_CONSUMED", value);
    }

    public YDate getConsumption_Date() {
        return getDateValue("CONSUMPTION_DATE");
    }

    public void setConsumption_Date(YDate value) {
        setValue("CONSUMPTION_DATE", value);
    }

    public YTime getEnd_Time() {
        String s = getStringValue("END_TIME");
        return s == null ? null : YTime.getYTime(s);
    }

    public void setEnd_Time(YTime value) {
        setValue("END_TIME", value == null ? null : value.getString());
    }

    public boolean isFlags() {
        return bFlags;
    }

    public void setFlags(boolean value) {
        bFlags = value;
    }

    public String getRes_Pool_Capcty_Consmptn_Key() {
        return getStringValue("RES_POOL_CAPCTY_CONSMPTN_KEY");
    }

    public void setRes_Pool_Capcty_Consmptn_Key(String value) {
        setValue("RES_POOL_CAPCTY_CONSMPTN_KEY", value);
    }

    public String getResource_Pool_Key() {
        return getStringValue("RESOURCE_POOL_KEY");
    }

    public void setResource_Pool_Key(String value) {
        setValue("RESOURCE_POOL_KEY", value);
    }

    public String getService_Resource_ID() {
        return getStringValue("SERVICE_RESOURCE_ID");
    }

    public void setService_Resource_ID(String value) {
        setValue("SERVICE_RESOURCE_ID", value);
    }

    public String getService_Resource_Key() {
        return getStringValue("SERVICE_RESOURCE_KEY");
    }

    public void setService_Resource_Key(String value) {
        setValue("SERVICE_RESOURCE_KEY", value);
    }

    public YTime getStart_Time() {
        String s = getStringValue("START_TIME");
        return s == null ? null : YTime.getYTime(s);
    }

    public void setStart_Time(YTime value) {
        setValue("START_TIME", value == null ? null : value.getString());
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

    public YFS_Service_Resource getServiceResource() {
        if (oServiceResource == null && getStringValue("SERVICE_RESOURCE_KEY") != null) {
            oServiceResource = YFS_Service_ResourceDBHome.getInstance().selectWithPK(getDBContext(), getStringValue("SERVICE_RESOURCE_KEY"));
        }
        return oServiceResource;
    }

    public void setServiceResource(YFS_Service_Resource value) {
        oServiceResource = value;
    }

    public boolean isServiceResourceLoaded() {
        return oServiceResource != null;
    }

    private List<YFS_Res_Pool_Consmptn_Dtls> lConsumptionDetailList;

    public List<YFS_Res_Pool_Consmptn_Dtls> getConsumptionDetailList() {
        if (lConsumptionDetailList == null) loadConsumptionDetailList();
        return lConsumptionDetailList;
    }

    public void setConsumptionDetailList(List<YFS_Res_Pool_Consmptn_Dtls> list) {
        lConsumptionDetailList = list;
    }

    public boolean isConsumptionDetailListLoaded() {
        return lConsumptionDetailList != null;
    }

    // The list as loaded, without loading it.
    protected List<YFS_Res_Pool_Consmptn_Dtls> getConsumptionDetailList_internalBasic() {
        return lConsumptionDetailList;
    }

    protected void loadConsumptionDetailList() {
        PLTQueryBuilder qry = new PLTQueryBuilder(false);
        qry.appendString("RES_POOL_CAPCTY_CONSMPTN_KEY", "=", getRes_Pool_Capcty_Consmptn_Key());
        lConsumptionDetailList = YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance().listWithWhere(getDBContext(), qry, Integer.MAX_VALUE);
    }

    public void addConsumptionDetail(YFS_Res_Pool_Consmptn_Dtls oDetail) {
        getConsumptionDetailList().add(oDetail);
    }

    // Implemented by the project's YFS_Res_Pool_Capcty_ConsmptnImpl, which the home creates for every row.
    public YTimestamp getEndTimestamp() {
        throw new UnsupportedOperationException("YFS_Res_Pool_Capcty_ConsmptnImpl provides getEndTimestamp");
    }

    public YTimestamp getEndTimestampInRPTimeZone() {
        throw new UnsupportedOperationException("YFS_Res_Pool_Capcty_ConsmptnImpl provides getEndTimestampInRPTimeZone");
    }

    public YTimestamp getStartTimestamp() {
        throw new UnsupportedOperationException("YFS_Res_Pool_Capcty_ConsmptnImpl provides getStartTimestamp");
    }

    public YTimestamp getStartTimestampInRPTimeZone() {
        throw new UnsupportedOperationException("YFS_Res_Pool_Capcty_ConsmptnImpl provides getStartTimestampInRPTimeZone");
    }

    public boolean isCrossOver() {
        throw new UnsupportedOperationException("YFS_Res_Pool_Capcty_ConsmptnImpl provides isCrossOver");
    }
}
