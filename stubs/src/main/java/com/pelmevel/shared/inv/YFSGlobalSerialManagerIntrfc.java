// Stand-in for the host platform: the global serial number manager interface.
package com.pelmevel.shared.inv;

import com.pelmevel.shared.dbi.YFS_Global_Serial_Num;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCElement;

public interface YFSGlobalSerialManagerIntrfc {
    YFS_Global_Serial_Num getSerialNum(YFSContext oEnv, YFCElement serialElement);
    YFS_Global_Serial_Num getSerialNum(YFSContext oEnv, YFCElement serialElement, boolean bCreate);
}
