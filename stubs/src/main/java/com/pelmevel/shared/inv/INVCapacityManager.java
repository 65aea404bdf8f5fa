// Stand-in for the host platform: the capacity manager interface.
package com.pelmevel.shared.inv;

import com.pelmevel.shared.ycp.YFSContext;
import java.util.List;

public interface INVCapacityManager {
    List getResourcePoolList(YFSContext oEnv, INVResourcePoolQueryStruct queryStruct);
    boolean handleCapacityAllocation(YFSContext oEnv, INVNodeCapacityAdjustmentStruct struct);
}
