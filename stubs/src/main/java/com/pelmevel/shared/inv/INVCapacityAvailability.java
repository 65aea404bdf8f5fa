// Stand-in for the host platform: a resource pool's capacity availability on a date and slot.
package com.pelmevel.shared.inv;

import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTime;

public interface INVCapacityAvailability {
    String getCapacity_Organization_Code();
    String getNode_Key();
    String getResource_Pool_Id();
    String getCapacity_Uom();
    String getItem_Group_Code();
    String getPurpose();
    String getDelivery_Method();
    YDate getAvailable_Date();
    YTime getStart_Time();
    YTime getEnd_Time();
    double getAvailable_Capacity();
    double getTotal_Standard_Capacity();
    double getTotal_Supplement_Capacity();
}
