// Stand-in for the host platform: a service line that needs resource pool capacity.
package com.pelmevel.shared.omp.promising;

import com.pelmevel.shared.dbi.YFS_Person_Info;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;

import java.util.List;

public interface YFSPromiseSrvcLineProxy {
    String getServiceRequestId();

    String getShipnode_Key();

    String getCapacityReference();

    String getReservationResourcePoolKey();

    YTimestamp getDeliveryStartTS();

    YTimestamp getDeliveryEndTS();

    YDate getReservationStartDate();

    YDate getReservationEndDate();

    double getTotalRequiredQty();

    double getTotalRequiredQty(String uom);

    double getPrereservedQty();

    double getPrereservedQty(String uom);

    List getAdditionalCapacityUOMList();

    List getSkillSetList();

    YFS_Person_Info getShipToPersonInfo();
}
