// Stand-in for the host platform: entity of table YFS_CAPACITY_AVAILABILITY.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Capacity_AvailabilityDBHome;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Capacity_Availability extends YFCEntity<YFS_Capacity_Availability> {

    public static String getTableCode() {
        return "YFS_CAPACITY_AVAILABILITY";
    }

    public static YFS_Capacity_Availability newInstance(YFCDBContext ctx) {
        YFS_Capacity_Availability e = (YFS_Capacity_Availability) YFS_Capacity_AvailabilityDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public double getAdditional_Standard_Capacity1() {
        return getDoubleValue("ADDITIONAL_STANDARD_CAPACITY1");
    }

    public void setAdditional_Standard_Capacity1(double value) {
        setValue("ADDITIONAL_STANDARD_CAPACITY1", value);
    }

    public double getAdditional_Standard_Capacity2() {
        return getDoubleValue("ADDITIONAL_STANDARD_CAPACITY2");
    }

    public void setAdditional_Standard_Capacity2(double value) {
        setValue("ADDITIONAL_STANDARD_CAPACITY2", value);
    }

    public double getAdditional_Supplement_Capacity1() {
        return getDoubleValue("ADDITIONAL_SUPPLEMENT_CAPACITY1");
    }

    public void setAdditional_Supplement_Capacity1(double value) {
        setValue("ADDITIONAL_SUPPLEMENT_CAPACITY1", value);
    }

    public double getAdditional_Supplement_Capacity2() {
        return getDoubleValue("ADDITIONAL_SUPPLEMENT_CAPACITY2");
    }

    public void setAdditional_Supplement_Capacity2(double value) {
        setValue("ADDITIONAL_SUPPLEMENT_CAPACITY2", value);
    }

    public double getAvailable_Capacity() {
        return getDoubleValue("AVAILABLE_CAPACITY");
    }

    public void setAvailable_Capacity(double value) {
        setValue("AVAILABLE_CAPACITY", value);
    }

    public YDate getAvailable_Date() {
        return getDateValue("AVAILABLE_DATE");
    }

    public void setAvailable_Date(YDate value) {
        setValue("AVAILABLE_DATE", value);
    }

    public String getCapacity_Availability_Key() {
        return getStringValue("CAPACITY_AVAILABILITY_KEY");
    }

    public void setCapacity_Availability_Key(String value) {
        setValue("CAPACITY_AVAILABILITY_KEY", value);
    }

    public String getCapacity_Organization_Code() {
        return getStringValue("CAPACITY_ORGANIZATION_CODE");
    }

    public void setCapacity_Organization_Code(String value) {
        setValue("CAPACITY_ORGANIZATION_CODE", value);
    }

    public String getCapacity_Uom() {
        return getStringValue("CAPACITY_UOM");
    }

    public void setCapacity_Uom(String value) {
        setValue("CAPACITY_UOM", value);
    }

    public String getDelivery_Method() {
        return getStringValue("DELIVERY_METHOD");
    }

    public void setDelivery_Method(String value) {
        setValue("DELIVERY_METHOD", value);
    }

    public YTime getEnd_Time() {
        String s = getStringValue("END_TIME");
        return s == null ? null : YTime.getYTime(s);
    }

    public void setEnd_Time(YTime value) {
        setValue("END_TIME", value == null ? null : value.getString());
    }

    public String getItem_Group_Code() {
        return getStringValue("ITEM_GROUP_CODE");
    }

    public void setItem_Group_Code(String value) {
        setValue("ITEM_GROUP_CODE", value);
    }

    public YTimestamp getModifyts() {
        return getTimestampValue("MODIFYTS");
    }

    public void setModifyts(YTimestamp value) {
        setValue("MODIFYTS", value);
    }

    public String getNode_Key() {
        return getStringValue("NODE_KEY");
    }

    public void setNode_Key(String value) {
        setValue("NODE_KEY", value);
    }

    public String getPurpose() {
        return getStringValue("PURPOSE");
    }

    public void setPurpose(String value) {
        setValue("PURPOSE", value);
    }

    public String getResource_Pool_Id() {
        return getStringValue("RESOURCE_POOL_ID");
    }

    public void setResource_Pool_Id(String value) {
        setValue("RESOURCE_POOL_ID", value);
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

    public double getTotal_Standard_Capacity() {
        return getDoubleValue("TOTAL_STANDARD_CAPACITY");
    }

    public void setTotal_Standard_Capacity(double value) {
        setValue("TOTAL_STANDARD_CAPACITY", value);
    }

    public double getTotal_Supplement_Capacity() {
        return getDoubleValue("TOTAL_SUPPLEMENT_CAPACITY");
    }

    public void setTotal_Supplement_Capacity(double value) {
        setValue("TOTAL_SUPPLEMENT_CAPACITY", value);
    }

    // Implemented by the project's YFS_Capacity_AvailabilityImpl, which the home creates for every row.
    public YTimestamp getEndTimestamp() {
        throw new UnsupportedOperationException("YFS_Capacity_AvailabilityImpl provides getEndTimestamp");
    }

    public YTimestamp getStartTimestamp() {
        throw new UnsupportedOperationException("YFS_Capacity_AvailabilityImpl provides getStartTimestamp");
    }

    public void setEndTimestamp(YTimestamp endTime) {
        throw new UnsupportedOperationException("YFS_Capacity_AvailabilityImpl provides setEndTimestamp");
    }

    public void setStartTimestamp(YTimestamp startTime) {
        throw new UnsupportedOperationException("YFS_Capacity_AvailabilityImpl provides setStartTimestamp");
    }
}
