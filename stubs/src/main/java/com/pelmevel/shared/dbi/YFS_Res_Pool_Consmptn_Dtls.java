// Stand-in for the host platform: entity of table YFS_RES_POOL_CONSMPTN_DTLS.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Capcty_ConsmptnDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Consmptn_DtlsDBHome;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import java.util.Map;

public class YFS_Res_Pool_Consmptn_Dtls extends YFCEntity<YFS_Res_Pool_Consmptn_Dtls> {

    private YFS_Res_Pool_Capcty_Consmptn oResPoolCapctyConsmptn;

    public static String getTableCode() {
        return "YFS_RES_POOL_CONSMPTN_DTLS";
    }

    public static YFS_Res_Pool_Consmptn_Dtls newInstance(YFCDBContext ctx) {
        YFS_Res_Pool_Consmptn_Dtls e = (YFS_Res_Pool_Consmptn_Dtls) YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public long getAppt_Seq() {
        return getLongValue("APPT_SEQ");
    }

    public void setAppt_Seq(long value) {
        setValue("APPT_SEQ", value);
    }

    public double getCapacity() {
        return getDoubleValue("CAPACITY");
    }

    public void setCapacity(double value) {
        setValue("CAPACITY", value);
    }

    public String getCapacity_Overridden() {
        return getStringValue("CAPACITY_OVERRIDDEN");
    }

    public void setCapacity_Overridden(String value) {
        setValue("CAPACITY_OVERRIDDEN", value);
    }

    public String getIs_Slot_Based() {
        return getStringValue("IS_SLOT_BASED");
    }

    public void setIs_Slot_Based(String value) {
        setValue("IS_SLOT_BASED", value);
    }

    public String getManually_Created_Reservation() {
        return getStringValue("MANUALLY_CREATED_RESERVATION");
    }

    public void setManually_Created_Reservation(String value) {
        setValue("MANUALLY_CREATED_RESERVATION", value);
    }

    public String getOrder_Header_Key() {
        return getStringValue("ORDER_HEADER_KEY");
    }

    public void setOrder_Header_Key(String value) {
        setValue("ORDER_HEADER_KEY", value);
    }

    public String getOrder_Line_Key() {
        return getStringValue("ORDER_LINE_KEY");
    }

    public void setOrder_Line_Key(String value) {
        setValue("ORDER_LINE_KEY", value);
    }

    public String getOrder_Release_Key() {
        return getStringValue("ORDER_RELEASE_KEY");
    }

    public void setOrder_Release_Key(String value) {
        setValue("ORDER_RELEASE_KEY", value);
    }

    public String getRes_Pool_Capcty_Consmptn_Key() {
        return getStringValue("RES_POOL_CAPCTY_CONSMPTN_KEY");
    }

    public void setRes_Pool_Capcty_Consmptn_Key(String value) {
        setValue("RES_POOL_CAPCTY_CONSMPTN_KEY", value);
    }

    public String getRes_Pool_Consmptn_Dtls_Key() {
        return getStringValue("RES_POOL_CONSMPTN_DTLS_KEY");
    }

    public void setRes_Pool_Consmptn_Dtls_Key(String value) {
        setValue("RES_POOL_CONSMPTN_DTLS_KEY", value);
    }

    public YDate getReservation_Expiration_Date() {
        return getDateValue("RESERVATION_EXPIRATION_DATE");
    }

    public void setReservation_Expiration_Date(YDate value) {
        setValue("RESERVATION_EXPIRATION_DATE", value);
    }

    public String getReservation_ID() {
        return getStringValue("RESERVATION_ID");
    }

    public void setReservation_ID(String value) {
        setValue("RESERVATION_ID", value);
    }

    public String getWork_Order_Appt_Key() {
        return getStringValue("WORK_ORDER_APPT_KEY");
    }

    public void setWork_Order_Appt_Key(String value) {
        setValue("WORK_ORDER_APPT_KEY", value);
    }

    public String getWork_Order_Key() {
        return getStringValue("WORK_ORDER_KEY");
    }

    public void setWork_Order_Key(String value) {
        setValue("WORK_ORDER_KEY", value);
    }

    public YFS_Res_Pool_Capcty_Consmptn getResPoolCapctyConsmptn() {
        if (oResPoolCapctyConsmptn == null && getStringValue("RES_POOL_CAPCTY_CONSMPTN_KEY") != null) {
            oResPoolCapctyConsmptn = YFS_Res_Pool_Capcty_ConsmptnDBHome.getInstance().selectWithPK(getDBContext(), getStringValue("RES_POOL_CAPCTY_CONSMPTN_KEY"));
        }
        return oResPoolCapctyConsmptn;
    }

    /** Reads the element's attributes, and its CapacityConsumption child into the consumption it belongs to. */
    public YFS_Res_Pool_Consmptn_Dtls readXML(com.pelmevel.yfc.dom.YFCElement element) {
        YFS_Res_Pool_Consmptn_Dtls before = super.readXML(element);
        com.pelmevel.yfc.dom.YFCElement eCons = element == null ? null : element.getChildElement("CapacityConsumption");
        if (eCons != null) {
            if (getResPoolCapctyConsmptn() == null) {
                setResPoolCapctyConsmptn(YFS_Res_Pool_Capcty_Consmptn.newInstance(getDBContext()));
            }
            getResPoolCapctyConsmptn().readXML(eCons);
        }
        return before;
    }

    public void setResPoolCapctyConsmptn(YFS_Res_Pool_Capcty_Consmptn value) {
        oResPoolCapctyConsmptn = value;
    }

    public boolean isResPoolCapctyConsmptnLoaded() {
        return oResPoolCapctyConsmptn != null;
    }

    public boolean bIsUpdated;

    public void createCheckPoint(String sName) {
        setCheckpoint(sName);
    }

    // Implemented by the project's YFS_Res_Pool_Consmptn_DtlsImpl, which the home creates for every row.
    public double getAdjustCapacity(String sUom) {
        throw new UnsupportedOperationException("YFS_Res_Pool_Consmptn_DtlsImpl provides getAdjustCapacity");
    }

    public boolean getBooleanIsCapacityOverridden() {
        throw new UnsupportedOperationException("YFS_Res_Pool_Consmptn_DtlsImpl provides getBooleanIsCapacityOverridden");
    }

    public double getCurrentCapacity() {
        throw new UnsupportedOperationException("YFS_Res_Pool_Consmptn_DtlsImpl provides getCurrentCapacity");
    }

    public double getCurrentCapacity(String sUOM) {
        throw new UnsupportedOperationException("YFS_Res_Pool_Consmptn_DtlsImpl provides getCurrentCapacity");
    }

    public YTimestamp getEndTimestamp() {
        throw new UnsupportedOperationException("YFS_Res_Pool_Consmptn_DtlsImpl provides getEndTimestamp");
    }

    public YTimestamp getEndTimestampInRPTimeZone() {
        throw new UnsupportedOperationException("YFS_Res_Pool_Consmptn_DtlsImpl provides getEndTimestampInRPTimeZone");
    }

    public YTimestamp getStartTimestamp() {
        throw new UnsupportedOperationException("YFS_Res_Pool_Consmptn_DtlsImpl provides getStartTimestamp");
    }

    public YTimestamp getStartTimestampInRPTimeZone() {
        throw new UnsupportedOperationException("YFS_Res_Pool_Consmptn_DtlsImpl provides getStartTimestampInRPTimeZone");
    }

    public boolean isConsideredSupplementalCapacity() {
        throw new UnsupportedOperationException("YFS_Res_Pool_Consmptn_DtlsImpl provides isConsideredSupplementalCapacity");
    }

    public void setAdjustCapacity(double adjustCapacity, String sUom) {
        throw new UnsupportedOperationException("YFS_Res_Pool_Consmptn_DtlsImpl provides setAdjustCapacity");
    }

    public void setAdjustCapacityMap(Map oMap) {
        throw new UnsupportedOperationException("YFS_Res_Pool_Consmptn_DtlsImpl provides setAdjustCapacityMap");
    }
}
