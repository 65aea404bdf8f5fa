package com.pelmevel.inv.api;

import static com.pelmevel.inv.LauncherCalls.api;
import static com.pelmevel.inv.LauncherCalls.count;
import static com.pelmevel.inv.LauncherCalls.errorCode;
import static com.pelmevel.inv.LauncherCalls.run;
import static com.pelmevel.inv.LauncherCalls.useDatabase;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelmevel.inv.business.inventory.hotsku.YFSAvailHotSkuManager;
import com.pelmevel.inv.core.initializer.INVHotSKUInitializer;
import com.pelmevel.yfc.dom.YFCElement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** adjustInventory and getInventorySupply through the start, on the examples' seed. */
class AdjustInventoryTest {
    private static final String ITEM = " OrganizationCode=\"DEFAULT\" ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\""
            + " ShipNode=\"NODE1\" SupplyType=\"ONHAND\"";

    @BeforeAll
    static void database() {
        useDatabase("adjust", "");
    }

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
        double before1 = supplyOf("ITEM1");
        double before2 = supplyOf("ITEM2");
        run(0, "api", "adjustInventory", "examples/adjustInventory.xml");
        assertEquals(before1 + 10, supplyOf("ITEM1"), 0.0001);
        assertEquals(before2 + 25, supplyOf("ITEM2"), 0.0001);
    }

    @Test
    void absoluteAdjustmentSetsTheQuantityWhateverItWas() throws Exception {
        String absolute = "<Items><Item ItemID=\"ITEM2\"" + ITEM + " Quantity=\"7\" AdjustmentType=\"ABSOLUTE\"/></Items>";
        api("adjustInventory", absolute);
        assertEquals(7, supplyOf("ITEM2"), 0.0001);
        run(0, "api", "adjustInventory", "examples/adjustInventory.xml");
        api("adjustInventory", absolute);
        assertEquals(7, supplyOf("ITEM2"), 0.0001);
    }

    @Test
    void absoluteHotSkuAdjustmentWithoutItemLockIsAudited() throws Exception {
        String absolute = "<Items><Item ItemID=\"ITEM1\"" + ITEM + " AdjustmentType=\"ABSOLUTE\" UseHotSKUFeature=\"Y\" Quantity=";
        api("adjustInventory", absolute + "\"112\"/></Items>");
        System.setProperty("yfs.hotsku.useHotSKUFeature", "Y");
        System.setProperty("yfs.hotsku.lockItemOnInventoryChanges", "N");
        try {
            new INVHotSKUInitializer().initialize();
            api("adjustInventory", absolute + "\"125\"/></Items>");
        } finally {
            System.clearProperty("yfs.hotsku.useHotSKUFeature");
            System.clearProperty("yfs.hotsku.lockItemOnInventoryChanges");
            YFSAvailHotSkuManager.bUseHotSKUFeature = false;
            YFSAvailHotSkuManager.bLockInventoryItemDuringInventoryAdjustments = true;
        }
        assertEquals(125, supplyOf("ITEM1"), 0.0001);
        assertEquals(1, count("SELECT COUNT(*) FROM YFS_INVENTORY_AUDIT WHERE TRANSACTION_TYPE = 'ABSOLUTE' AND QUANTITY = 13"));
    }

    @Test
    void adjustmentWithoutAdjustmentTypeIsRejectedAndChangesNothing() throws Exception {
        double before = supplyOf("ITEM1");
        assertEquals("YFS10385", errorCode("adjustInventory", "<Items><Item ItemID=\"ITEM1\"" + ITEM + " Quantity=\"5\"/></Items>"));
        assertEquals(before, supplyOf("ITEM1"), 0.0001);
    }
}
