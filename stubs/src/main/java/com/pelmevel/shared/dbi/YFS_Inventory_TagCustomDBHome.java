// Stand-in for the host platform: custom home logic of YFS_Inventory_Tag.
package com.pelmevel.shared.dbi;

public interface YFS_Inventory_TagCustomDBHome {
}
