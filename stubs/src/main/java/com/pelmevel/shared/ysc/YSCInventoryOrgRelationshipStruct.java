// Stand-in for the host platform: one consumable inventory relationship (the consuming inventory organization and
// the organizations it may consume from).
package com.pelmevel.shared.ysc;

import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;

import java.util.ArrayList;
import java.util.List;

public class YSCInventoryOrgRelationshipStruct {
    public String sConsumingInventoryOrg;
    public List consumableOrgList = new ArrayList();
    public YFS_INVENTORY_MAIN_STRUCT oInv;

    public YSCInventoryOrgRelationshipStruct(String consumingInventoryOrg, List consumableOrgs) {
        this.sConsumingInventoryOrg = consumingInventoryOrg;
        if (consumableOrgs != null) {
            this.consumableOrgList = consumableOrgs;
        }
    }
}
