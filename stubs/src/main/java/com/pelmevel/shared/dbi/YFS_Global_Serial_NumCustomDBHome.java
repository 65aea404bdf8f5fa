// Stand-in for the host platform: custom home logic of YFS_Global_Serial_Num.
package com.pelmevel.shared.dbi;

public interface YFS_Global_Serial_NumCustomDBHome {
}
