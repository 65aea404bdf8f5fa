// Stand-in for the host platform: custom home logic of YFS_Global_Serial_Num.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.ycp.YFSContext;

public interface YFS_Global_Serial_NumCustomDBHome {
    YFS_Global_Serial_Num getSerialRecordForInventoryItemAndSerial(YFSContext ctx, String sSerialNo, String sItemId, String sUOM,
            String sInventoryOrg, String sProductClass);
}
