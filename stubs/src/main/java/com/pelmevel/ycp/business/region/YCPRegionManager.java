// Stand-in for the host platform: the region manager (regions are read through the platform services' cache).
package com.pelmevel.ycp.business.region;

import com.pelmevel.shared.dbi.YFS_Person_Info;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.YSCFactory;

import java.util.List;
import java.util.Map;

public class YCPRegionManager {
    public YCPRegionManager() {
    }

    /** For each region schema: the regions the address lies in. */
    public Map getRegions(YFSContext ctx, YFS_Person_Info address, List schemaKeys) {
        return YSCFactory.getCache(ctx).getRegionMap(ctx, address, schemaKeys, true);
    }
}
