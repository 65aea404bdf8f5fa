/*
 * Calls adjustInventory, getInventorySupply and deleteItem through the launcher on an H2 database
 * named "adjust", seeded with the examples' seed. Every test shares this database and nothing
 * resets it between tests. Each test therefore reads the supply before it acts, or first sets an
 * absolute quantity, rather than assuming a starting value. Where the API must refuse a call, the
 * test checks the last error code and then checks that the stored rows are unchanged.
 */
package com.pelmevel.inv.api;

import static com.pelmevel.inv.LauncherCalls.api;
import static com.pelmevel.inv.LauncherCalls.count;
import static com.pelmevel.inv.LauncherCalls.errorCode;
import static com.pelmevel.inv.LauncherCalls.run;
import static com.pelmevel.inv.LauncherCalls.sql;
import static com.pelmevel.inv.LauncherCalls.useDatabase;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelmevel.inv.business.inventory.hotsku.YFSAvailHotSkuManager;
import com.pelmevel.inv.core.initializer.INVHotSKUInitializer;
import com.pelmevel.yfc.dom.YFCElement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** adjustInventory and getInventorySupply through the start, on the examples' seed. */
class AdjustInventoryTest {
    /**
     * The attributes follow an ItemID. They carry SupplyType ONHAND, so adjustments and supply
     * queries both address the on-hand supply of NODE1.
     */
    private static final String ITEM = " OrganizationCode=\"DEFAULT\" ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\""
            + " ShipNode=\"NODE1\" SupplyType=\"ONHAND\"";

    @BeforeAll
    static void database() {
        useDatabase("adjust", "");
    }

    /**
     * Adds up the Quantity of every InventorySupply returned under Supplies, so an item with
     * several supply rows at the node gives one total.
     */
    private static double supplyOf(String item) throws Exception {
        YFCElement eItem = api("getInventorySupply", "<InventorySupply ItemID=\"" + item + "\"" + ITEM + "/>");
        double total = 0;
        for (YFCElement e : eItem.getChildElement("Supplies").getChildren("InventorySupply")) {
            total += e.getDoubleAttribute("Quantity");
        }
        return total;
    }

    @Test
    void adjustmentsShowInEachItemsSupply() throws Exception {
        // Because of earlier tests, the starting totals are read rather than assumed. The example
        // file is expected to add 10 to ITEM1 and 25 to ITEM2.
        double before1 = supplyOf("ITEM1");
        double before2 = supplyOf("ITEM2");
        run(0, "api", "adjustInventory", "examples/adjustInventory.xml");
        assertEquals(before1 + 10, supplyOf("ITEM1"), 0.0001);
        assertEquals(before2 + 25, supplyOf("ITEM2"), 0.0001);
    }

    @Test
    void absoluteAdjustmentSetsTheQuantityWhateverItWas() throws Exception {
        // An absolute adjustment to 7 must leave 7 both times. The second time follows the example
        // file's +25, so the quantity goes from 32 back to 7.
        String absolute = "<Items><Item ItemID=\"ITEM2\"" + ITEM + " Quantity=\"7\" AdjustmentType=\"ABSOLUTE\"/></Items>";
        api("adjustInventory", absolute);
        assertEquals(7, supplyOf("ITEM2"), 0.0001);
        run(0, "api", "adjustInventory", "examples/adjustInventory.xml");
        api("adjustInventory", absolute);
        assertEquals(7, supplyOf("ITEM2"), 0.0001);
    }

    @Test
    void absoluteHotSkuAdjustmentWithoutItemLockIsAudited() throws Exception {
        // The quantity is left for each call to append.
        String absolute = "<Items><Item ItemID=\"ITEM1\"" + ITEM + " AdjustmentType=\"ABSOLUTE\" UseHotSKUFeature=\"Y\" Quantity=";
        // 112 is set while the item is locked in the usual way. 125 is then set with the hot SKU
        // feature on and item locking off.
        api("adjustInventory", absolute + "\"112\"/></Items>");
        System.setProperty("yfs.hotsku.useHotSKUFeature", "Y");
        System.setProperty("yfs.hotsku.lockItemOnInventoryChanges", "N");
        try {
            // initialize() is run after the properties are set so that it picks them up. The
            // finally block clears the properties and puts the two static flags back to hot SKU
            // off and locking on, so the remaining tests run with the usual behaviour.
            new INVHotSKUInitializer().initialize();
            api("adjustInventory", absolute + "\"125\"/></Items>");
        } finally {
            System.clearProperty("yfs.hotsku.useHotSKUFeature");
            System.clearProperty("yfs.hotsku.lockItemOnInventoryChanges");
            YFSAvailHotSkuManager.bUseHotSKUFeature = false;
            YFSAvailHotSkuManager.bLockInventoryItemDuringInventoryAdjustments = true;
        }
        assertEquals(125, supplyOf("ITEM1"), 0.0001);
        // The audit must record the difference rather than the new quantity: 125 - 112 = 13.
        assertEquals(1, count("SELECT COUNT(*) FROM YFS_INVENTORY_AUDIT WHERE TRANSACTION_TYPE = 'ABSOLUTE' AND QUANTITY = 13"));
    }

    @Test
    void adjustmentWithoutAdjustmentTypeIsRejectedAndChangesNothing() throws Exception {
        double before = supplyOf("ITEM1");
        // The item has no AdjustmentType, so the call must fail with the expected code, and the
        // supply read before must still be there.
        assertEquals("YFS10385", errorCode("adjustInventory", "<Items><Item ItemID=\"ITEM1\"" + ITEM + " Quantity=\"5\"/></Items>"));
        assertEquals(before, supplyOf("ITEM1"), 0.0001);
    }

    @Test
    void anItemIsDeletedOnlyWithoutSupply() throws Exception {
        String delete = "<Item ItemID=\"DELITEM\" OrganizationCode=\"DEFAULT\" UnitOfMeasure=\"EACH\"/>";
        // DELITEM does not exist yet, so the first delete fails with a different code from the
        // later refusal.
        assertEquals("YFS10001", errorCode("deleteItem", delete));
        // The item, its inventory item and one ONHAND supply of 3 are inserted directly with SQL.
        sql("INSERT INTO YFS_ITEM (ITEM_KEY, ITEM_ID, ORGANIZATION_CODE, UOM) VALUES ('DELITEM', 'DELITEM', 'DEFAULT', 'EACH')",
            "INSERT INTO YFS_INVENTORY_ITEM (INVENTORY_ITEM_KEY, ITEM_ID, ORGANIZATION_CODE, PRODUCT_CLASS, UOM)"
            + " VALUES ('DELINV', 'DELITEM', 'DEFAULT', 'GOOD', 'EACH')",
            "INSERT INTO YFS_INVENTORY_SUPPLY (INVENTORY_SUPPLY_KEY, INVENTORY_ITEM_KEY, SHIPNODE_KEY, SUPPLY_TYPE, QUANTITY)"
            + " VALUES ('DELSUP', 'DELINV', 'NODE1', 'ONHAND', 3)");
        // With 3 in supply, deleteItem is refused. Once the quantity is set to 0, the same call
        // succeeds and removes the item row.
        assertEquals("INV80_041", errorCode("deleteItem", delete));
        sql("UPDATE YFS_INVENTORY_SUPPLY SET QUANTITY = 0 WHERE INVENTORY_SUPPLY_KEY = 'DELSUP'");
        api("deleteItem", delete);
        assertEquals(0, count("SELECT COUNT(*) FROM YFS_ITEM WHERE ITEM_ID = 'DELITEM'"));
    }

    @Test
    void anItemWithSupplyIsKeptThoughAnotherOfItsSuppliesIsZero() throws Exception {
        String delete = "<Item ItemID=\"DELITEM2\" OrganizationCode=\"DEFAULT\" UnitOfMeasure=\"EACH\"/>";
        // One supply row is 0 and another is 4. The refusal checks the item's supply as a whole,
        // so a single zero row does not allow the delete, and the item row stays.
        sql("INSERT INTO YFS_ITEM (ITEM_KEY, ITEM_ID, ORGANIZATION_CODE, UOM) VALUES ('DELITEM2', 'DELITEM2', 'DEFAULT', 'EACH')",
            "INSERT INTO YFS_INVENTORY_ITEM (INVENTORY_ITEM_KEY, ITEM_ID, ORGANIZATION_CODE, PRODUCT_CLASS, UOM)"
            + " VALUES ('DELINV2', 'DELITEM2', 'DEFAULT', 'GOOD', 'EACH')",
            "INSERT INTO YFS_INVENTORY_SUPPLY (INVENTORY_SUPPLY_KEY, INVENTORY_ITEM_KEY, SHIPNODE_KEY, SUPPLY_TYPE, QUANTITY)"
            + " VALUES ('DELSUP2A', 'DELINV2', 'NODE1', 'ONHAND', 0)",
            "INSERT INTO YFS_INVENTORY_SUPPLY (INVENTORY_SUPPLY_KEY, INVENTORY_ITEM_KEY, SHIPNODE_KEY, SUPPLY_TYPE, QUANTITY)"
            + " VALUES ('DELSUP2B', 'DELINV2', 'NODE1', 'PO_PLACED', 4)");
        assertEquals("INV80_041", errorCode("deleteItem", delete));
        assertEquals(1, count("SELECT COUNT(*) FROM YFS_ITEM WHERE ITEM_ID = 'DELITEM2'"));
    }
}
