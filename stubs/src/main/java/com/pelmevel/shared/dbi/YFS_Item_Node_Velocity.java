// Stand-in for the host platform: entity of table YFS_ITEM_NODE_VELOCITY.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Item_Node_VelocityBase;

public class YFS_Item_Node_Velocity extends YFS_Item_Node_VelocityBase {
}
