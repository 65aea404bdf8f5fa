// Stand-in for the host platform: home of table INV_ALERT_DTL_RELATIONSHIP.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.INV_Inventory_Alert_Detail_Relationship;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class INV_Inventory_Alert_Detail_RelationshipDBHome extends YFCEntityDBHome<INV_Inventory_Alert_Detail_Relationship, INV_Inventory_Alert_Detail_Relationship> {

    private static final INV_Inventory_Alert_Detail_RelationshipDBHome instance = new INV_Inventory_Alert_Detail_RelationshipDBHome();

    public static INV_Inventory_Alert_Detail_RelationshipDBHome getInstance() {
        return instance;
    }

    protected INV_Inventory_Alert_Detail_RelationshipDBHome() {
        super("INV_ALERT_DTL_RELATIONSHIP", new String[] { "INVENTORY_ALERT_DETAIL_RELATIONSHIP_KEY" }, INV_Inventory_Alert_Detail_Relationship.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.INV_Inventory_Alert_Detail_RelationshipImpl"));
    }
}
