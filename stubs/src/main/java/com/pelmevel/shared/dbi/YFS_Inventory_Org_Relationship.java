// Stand-in for the host platform: entity of table YFS_INVENTORY_ORG_RELATIONSHIP.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Inventory_Org_RelationshipDBHome;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import java.util.List;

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

    // The relationships of an inventory organization.
    public List<YFS_Inventory_Org_Relationship> getInventoryOrganizationRelationships(YFCDBContext ctx, String sInventoryOrganization) {
        PLTQueryBuilder qry = new PLTQueryBuilder(false);
        qry.appendString("INVENTORY_ORGANIZATION", "=", sInventoryOrganization);
        return YFS_Inventory_Org_RelationshipDBHome.getInstance().listWithWhere(ctx, qry, Integer.MAX_VALUE);
    }
}
