// Stand-in for the host platform: home of table YFS_INVENTORY_ORG_RELATIONSHIP.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Inventory_Org_Relationship;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Inventory_Org_RelationshipDBHome extends YFCEntityDBHome<YFS_Inventory_Org_Relationship, YFS_Inventory_Org_Relationship> {

    private static final YFS_Inventory_Org_RelationshipDBHome instance = new YFS_Inventory_Org_RelationshipDBHome();

    public static YFS_Inventory_Org_RelationshipDBHome getInstance() {
        return instance;
    }

    protected YFS_Inventory_Org_RelationshipDBHome() {
        super("YFS_INVENTORY_ORG_RELATIONSHIP", new String[] { "INVENTORY_ORG_RELATIONSHIP_KEY" }, YFS_Inventory_Org_Relationship.class);
    }
}
