// Stand-in for the host platform: entity of table YFS_INVENTORY_ORG_RELATIONSHIP.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Inventory_Org_RelationshipDBHome;
import com.pelmevel.shared.ysc.YSCInventoryOrgRelationshipStruct;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class YFS_Inventory_Org_Relationship extends YFCEntity<YFS_Inventory_Org_Relationship> {

    public static String getTableCode() {
        return "YFS_INVENTORY_ORG_RELATIONSHIP";
    }

    public static YFS_Inventory_Org_Relationship newInstance() {
        return (YFS_Inventory_Org_Relationship) YFS_Inventory_Org_RelationshipDBHome.getInstance().newEntity();
    }

    public String getConsumable_Inventory_Org() {
        return getStringValue("CONSUMABLE_INVENTORY_ORG");
    }

    public void setConsumable_Inventory_Org(String value) {
        setValue("CONSUMABLE_INVENTORY_ORG", value);
    }

    public String getInventory_Organization() {
        return getStringValue("INVENTORY_ORGANIZATION");
    }

    public void setInventory_Organization(String value) {
        setValue("INVENTORY_ORGANIZATION", value);
    }

    // The relationships the inventory organization takes part in, as consuming or consumable organization: one struct
    // per consuming organization, with all the organizations it consumes.
    public List<YSCInventoryOrgRelationshipStruct> getInventoryOrganizationRelationships(YFCDBContext ctx, String sInventoryOrganization) {
        Map<String, YSCInventoryOrgRelationshipStruct> structs = new LinkedHashMap<String, YSCInventoryOrgRelationshipStruct>();
        for (YFS_Inventory_Org_Relationship rel : YFS_Inventory_Org_RelationshipDBHome.getInstance().listWithWhere(ctx,
                new PLTQueryBuilder(false), Integer.MAX_VALUE)) {
            structs.computeIfAbsent(rel.getInventory_Organization(), org -> new YSCInventoryOrgRelationshipStruct(org, null))
                .consumableOrgList.add(rel.getConsumable_Inventory_Org());
        }
        structs.values().removeIf(s -> !s.sConsumingInventoryOrg.equals(sInventoryOrganization)
            && !s.consumableOrgList.contains(sInventoryOrganization));
        return new ArrayList<YSCInventoryOrgRelationshipStruct>(structs.values());
    }
}
