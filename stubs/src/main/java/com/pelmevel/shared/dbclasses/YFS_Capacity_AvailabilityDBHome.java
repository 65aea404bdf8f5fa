// Stand-in for the host platform: home of table YFS_CAPACITY_AVAILABILITY.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Capacity_Availability;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Capacity_AvailabilityDBHome extends YFCEntityDBHome<YFS_Capacity_Availability, YFS_Capacity_Availability> {

    private static final YFS_Capacity_AvailabilityDBHome instance = new YFS_Capacity_AvailabilityDBHome();

    public static YFS_Capacity_AvailabilityDBHome getInstance() {
        return instance;
    }

    protected YFS_Capacity_AvailabilityDBHome() {
        super("YFS_CAPACITY_AVAILABILITY", new String[] { "CAPACITY_AVAILABILITY_KEY" }, YFS_Capacity_Availability.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Capacity_AvailabilityImpl"));
    }
}
