/*
 * Exercises the reservation, demand-sync, future-supply, mismatch, loaded-inventory,
 * ownership-transfer, audit and pending-adjustment APIs through the launcher's api helper. Every
 * test works on one database loaded once before all tests, so each uses its own item ids so that
 * quantities don't leak between tests. Helpers build the XML input fragments and flatten answers
 * into "key=value" strings, sorted where order isn't fixed, so assertions compare whole lists.
 * Templates registered on the shared YCPTemplateManager singleton are reset to null in a finally
 * block. The hot-SKU test alone starts the launcher in child JVMs on an H2 file database of its
 * own and reads its lock table over JDBC.
 */
package com.pelmevel.inv.api;

import static com.pelmevel.inv.LauncherCalls.api;
import static com.pelmevel.inv.LauncherCalls.input;
import static com.pelmevel.inv.LauncherCalls.query;
import static com.pelmevel.inv.LauncherCalls.sql;
import static com.pelmevel.inv.LauncherCalls.useDatabase;
import static com.pelmevel.inv.LauncherCalls.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Reservations, demand, mismatches, ownership transfers, audits and pending cost adjustments through the start,
 * on the examples' seed and src/test/resources/reservation-seed.sql. Each test works on its own items.
 */
class ReservationDemandTest {
    /**
     * Runs once for the class, so every test below shares this database and the rows earlier tests
     * wrote.
     */
    @BeforeAll
    static void database() {
        useDatabase("reservation", "src/test/resources/reservation-seed.sql");
    }

    /**
     * Has no ShipNode; callers append one where the API needs it. The leading space lets it follow
     * an element name directly.
     */
    private static String item(String item) {
        return " ItemID=\"" + item + "\" OrganizationCode=\"DEFAULT\" ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\"";
    }

    /**
     * The quantity is a double, so it reaches the XML as for example "10.0". The fixed UnitCost of
     * 2 is what the pending-adjustment test reads back.
     */
    private static void adjust(String item, String node, String supplyType, double qty) throws Exception {
        api(0, "adjustInventory", "<Items><Item" + item(item) + " ShipNode=\"" + node + "\" SupplyType=\"" + supplyType
                + "\" Quantity=\"" + qty + "\" AdjustmentType=\"ADJUSTMENT\" UnitCost=\"2\"/></Items>");
    }

    /** The item's supply of the type at NODE1, per ETA (yyyy-MM-dd): "eta=qty" entries. */
    private static List<String> supply(String item, String supplyType) throws Exception {
        // The answer is filtered again by SupplyType, so only entries of the requested type are
        // returned, each as eta=quantity.
        YFCElement e = api(0, "getInventorySupply", "<InventorySupply" + item(item) + " ShipNode=\"NODE1\" SupplyType=\""
                + supplyType + "\"/>");
        List<String> out = new ArrayList<String>();
        for (YFCElement s : e.getChildElement("Supplies").getChildren("InventorySupply")) {
            if (supplyType.equals(s.getAttribute("SupplyType"))) {
                out.add(s.getAttribute("Eta") + "=" + s.getDoubleAttribute("Quantity"));
            }
        }
        return out;
    }

    /**
     * Sums the quantity after the first '=' of each ONHAND entry. For entries "x=4.0" and "y=6.0"
     * the result is 10.0; an item with no supply gives 0.
     */
    private static double onHand(String item) throws Exception {
        double total = 0;
        for (String s : supply(item, "ONHAND")) {
            total += Double.parseDouble(s.substring(s.indexOf('=') + 1));
        }
        return total;
    }

    /**
     * Always reserves at NODE1. The double quantity appears as for example "7.0".
     */
    private static String reserve(String item, String id, double qty) {
        return "<ReserveItemInventory" + item(item) + " ShipNode=\"NODE1\" ReservationID=\"" + id
                + "\" QtyToBeReserved=\"" + qty + "\"/>";
    }

    /** Reserved quantity per reservation id of the item ("id=qty"). */
    private static List<String> reservations(String item) throws Exception {
        // Sorted in natural string order so the result does not depend on the order the API lists
        // reservations: "R1=7.0" comes before "R2=3.0".
        YFCElement e = api(0, "getReservation", "<getReservation" + item(item) + "/>");
        List<String> out = new ArrayList<String>();
        for (YFCElement r : e.getChildElement("ItemReservations").getChildren("ItemReservation")) {
            out.add(r.getAttribute("ReservationID") + "=" + r.getDoubleAttribute("ReservationQuantity"));
        }
        out.sort(null);
        return out;
    }

    @Test
    void reservationsTakeFromTheAvailableSupplyAndNoMoreThanIsLeft() throws Exception {
        // With 10 on hand, R1 takes 7 and leaves 3. A plain request for 4 is then expected to fail
        // with YFS10265.
        adjust("ITEM3", "NODE1", "ONHAND", 10);
        YFCElement out = api(0, "reserveItemInventory", reserve("ITEM3", "R1", 7));
        assertEquals(7, out.getDoubleAttribute("ReservedQty"), 0.0001);
        YFCElement errors = api(1, "reserveItemInventory", reserve("ITEM3", "R2", 4));
        assertEquals("YFS10265", errors.getChildElement("Error").getAttribute("ErrorCode"));
        // asked to reserve what it can, it reserves what is left
        out = api(0, "reserveItemInventory", reserve("ITEM3", "R2", 4).replace("/>", " ReserveIfPartial=\"Y\"/>"));
        // Only the 3 left are reserved. Reservations don't reduce on-hand supply, so on-hand stays
        // at 10 below.
        assertEquals(3, out.getDoubleAttribute("ReservedQty"), 0.0001);
        assertEquals(List.of("R1=7.0", "R2=3.0"), reservations("ITEM3"));
        assertEquals(10, onHand("ITEM3"), 0.0001);
    }

    @Test
    void hotSkuReservationWritesItsItemLockThroughTheLockManager() throws Exception {
        // The hot-SKU settings are read once a JVM: the start runs in a JVM of its own for each call, as a user runs it.
        String url = "jdbc:h2:file:" + Files.createTempDirectory("hotsku") + "/inventory;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH";
        String item = item("ITEM2") + " ShipNode=\"NODE1\"";
        for (String[] call : new String[][] {{"adjustInventory", "<Items><Item" + item + " SupplyType=\"ONHAND\" Quantity=\"20\""
                + " AdjustmentType=\"ADJUSTMENT\"/></Items>"}, {"reserveItemInventory", "<ReserveItemInventory" + item
                + " ReservationID=\"HOT1\" QtyToBeReserved=\"4\"/>"}}) {
            // Each call starts its own launcher process with the seeds and hot-SKU settings as
            // system properties. Merging stderr into stdout puts all output in one stream.
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                    System.getProperty("java.class.path"), "-Dyfs.db.url=" + url, "-Dyfs.seed=examples/seed.sql,"
                    + "src/test/resources/reservation-seed.sql", "-Dyfs.hotsku.useHotSKUFeature=Y",
                    "-Dyfs.hotsku.lockOnlyOnLowAvailability=Y", "com.pelmevel.platform.Launcher", "api", call[0], input(call[1]))
                    .redirectErrorStream(true).start();
            // The output is read fully before waitFor, so the child cannot block on a full pipe.
            // It then becomes the assertion message if the exit status isn't 0.
            String out = new String(p.getInputStream().readAllBytes());
            assertEquals(0, p.waitFor(), out);
        }
        // Opened only after both processes have ended. The reservation must leave exactly one lock
        // row, with demand type RESERVED, written by InventoryItemLock.
        try (Connection c = DriverManager.getConnection(url, "sa", "");
             ResultSet rs = c.createStatement().executeQuery("SELECT DEMAND_TYPE || ' ' || CREATEPROGID FROM INV_INVENTORY_ITEM_LOCK")) {
            List<String> locks = new ArrayList<String>();
            while (rs.next()) {
                locks.add(rs.getString(1));
            }
            assertEquals(List.of("RESERVED InventoryItemLock"), locks);
        }
    }

    @Test
    void reservationIsMadeWhenTheChangeEventsTemplateAsksForNoReservation() throws Exception {
        adjust("ITEM14", "NODE1", "ONHAND", 5);
        // The template names only Item/@ItemID and no reservation element. The finally block
        // clears it, because the template manager is a singleton every later test uses.
        YCPTemplateManager.getInstance().registerEventTemplate("INVENTORY_CHANGE", "RESERVATION_CHANGE",
                YFCDocument.getDocumentFor("<Items><Item ItemID=\"\"/></Items>"));
        try {
            assertEquals(3, api(0, "reserveItemInventory", reserve("ITEM14", "E1", 3)).getDoubleAttribute("ReservedQty"), 0.0001);
        } finally {
            YCPTemplateManager.getInstance().registerEventTemplate("INVENTORY_CHANGE", "RESERVATION_CHANGE", null);
        }
        assertEquals(List.of("E1=3.0"), reservations("ITEM14"));
    }

    @Test
    void reservationWithoutShipNodeOrQuantityIsRejected() throws Exception {
        // Without ShipNode the call is expected to fail with YFS10049; the second call has
        // ShipNode but no QtyToBeReserved and is expected to fail with YFS10416.
        YFCElement errors = api(1, "reserveItemInventory", "<ReserveItemInventory" + item("ITEM3")
                + " ReservationID=\"R9\" QtyToBeReserved=\"1\"/>");
        assertEquals("YFS10049", errors.getChildElement("Error").getAttribute("ErrorCode"));
        errors = api(1, "reserveItemInventory", "<ReserveItemInventory" + item("ITEM3")
                + " ShipNode=\"NODE1\" ReservationID=\"R9\"/>");
        assertEquals("YFS10416", errors.getChildElement("Error").getAttribute("ErrorCode"));
    }

    @Test
    void reservationListReservesEachItemAndIsListedByReservationID() throws Exception {
        adjust("ITEM4", "NODE1", "ONHAND", 5);
        adjust("ITEM5", "NODE1", "ONHAND", 5);
        // Both items share ReservationID L1. The answer has one ReserveItemInventory per input
        // item, in input order.
        YFCElement out = api(0, "reserveItemInventoryList", "<ReserveItemInventoryList>"
                + reserve("ITEM4", "L1", 2) + reserve("ITEM5", "L1", 5) + "</ReserveItemInventoryList>");
        List<String> reserved = new ArrayList<String>();
        for (YFCElement r : out.getChildren("ReserveItemInventory")) {
            reserved.add(r.getAttribute("ItemID") + "=" + r.getDoubleAttribute("ReservedQty"));
        }
        assertEquals(List.of("ITEM4=2.0", "ITEM5=5.0"), reserved);

        // Listing by the shared id sums 2 + 5 = 7 across both items. Narrowed to NODE2, where
        // nothing was reserved, the answer has no child element.
        YFCElement list = api(0, "getInventoryReservationList", "<InventoryReservation ReservationID=\"L1\"/>");
        double total = 0;
        for (YFCElement r : list.getChildren("InventoryReservation")) {
            total += r.getDoubleAttribute("Quantity");
        }
        assertEquals(7, total, 0.0001);
        assertNull(api(0, "getInventoryReservationList", "<InventoryReservation ReservationID=\"L1\" ShipNode=\"NODE2\"/>")
                .getFirstChildElement());
    }

    @Test
    void cancellingPartOfAReservationLeavesTheRest() throws Exception {
        adjust("ITEM6", "NODE1", "ONHAND", 10);
        api(0, "reserveItemInventory", reserve("ITEM6", "C1", 6));
        // 10 on hand less 6 reserved leaves 4 free. Cancelling 4 of C1 frees 8, so the 8 asked for
        // by C2 below fits only if the cancel released them.
        YFCElement out = api(0, "cancelReservation", "<CancelReservation" + item("ITEM6")
                + " ShipNode=\"NODE1\" ReservationID=\"C1\" QtyToBeCancelled=\"4\"/>");
        assertEquals(4, out.getDoubleAttribute("CancelledQty"), 0.0001);
        assertEquals(List.of("C1=2.0"), reservations("ITEM6"));
        // what was cancelled can be reserved again
        api(0, "reserveItemInventory", reserve("ITEM6", "C2", 8));
    }

    /**
     * One OPEN_ORDER demand for ITEM2 at NODE1. The ShipNodes and DemandTypes lists set the scope
     * the sync replaces.
     */
    private static String syncDemand(double qty) {
        return "<SyncInventoryDemand><ShipNodes><ShipNode ShipNode=\"NODE1\"/></ShipNodes><DemandTypes><DemandType"
                + " DemandType=\"OPEN_ORDER\"/></DemandTypes><Items><Item ItemID=\"ITEM2\" InventoryOrganizationCode=\"DEFAULT\""
                + " ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\"><Demand ShipNode=\"NODE1\" DemandType=\"OPEN_ORDER\""
                + " OrganizationCode=\"DEFAULT\" DemandShipDate=\"2026-12-20\" Quantity=\"" + qty + "\"/></Item></Items>"
                + "</SyncInventoryDemand>";
    }

    @Test
    void demandIsSyncedToTheQuantitySent() throws Exception {
        // The first sync moves demand from 0 to 4 and reports both figures.
        YFCElement first = api(0, "syncInventoryDemand", syncDemand(4)).getChildElement("Item").getChildElement("Demand");
        assertEquals(0, first.getDoubleAttribute("ActualQuantity"), 0.0001);
        assertEquals(4, first.getDoubleAttribute("ExpectedQuantity"), 0.0001);
        // The second sync replaces 4 with 1 rather than adding to it.
        YFCElement second = api(0, "syncInventoryDemand", syncDemand(1)).getChildElement("Item").getChildElement("Demand");
        assertEquals(4, second.getDoubleAttribute("ActualQuantity"), 0.0001);
        assertEquals(1, second.getDoubleAttribute("ExpectedQuantity"), 0.0001);
        // Sending the same 1 again changes nothing, so no Item element comes back.
        YFCElement third = api(0, "syncInventoryDemand", syncDemand(1)).getChildElement("Item");
        assertNull(third);
    }

    @Test
    void demandOfATypeNotListedOrUnknownIsRejected() throws Exception {
        // Only the DemandTypes entry is changed, so the Demand's OPEN_ORDER lies outside the
        // listed types and INV80_007 is expected.
        YFCElement errors = api(1, "syncInventoryDemand", syncDemand(2).replace("<DemandType DemandType=\"OPEN_ORDER\"/>",
                "<DemandType DemandType=\"RESERVED\"/>"));
        assertEquals("INV80_007", errors.getChildElement("Error").getAttribute("ErrorCode"));
        // String.replace changes every occurrence, so the type is unknown in both places and
        // INV80_008 is expected.
        errors = api(1, "syncInventoryDemand", syncDemand(2).replace("OPEN_ORDER", "NO_SUCH_TYPE"));
        assertEquals("INV80_008", errors.getChildElement("Error").getAttribute("ErrorCode"));
    }

    @Test
    void futureSupplyIsAugmentedAtItsEtaAndRemoved() throws Exception {
        String node = "<ShipNode ShipNode=\"NODE1\" OrganizationCode=\"DEFAULT\"><Item ItemID=\"ITEM7\" ProductClass=\"GOOD\""
                + " UnitOfMeasure=\"EACH\">";
        // Augment adds 6 PO_PLACED units at the given ETA; the Remove below, naming only the
        // supply type, clears them.
        api(0, "updateFutureInventory", node + "<Augment><SupplyDetails SupplyType=\"PO_PLACED\" Quantity=\"6\""
                + " ETA=\"2027-01-15\" ShipByDate=\"2500-01-01\"/></Augment></Item></ShipNode>");
        assertEquals(List.of("2027-01-15=6.0"), supply("ITEM7", "PO_PLACED"));
        api(0, "updateFutureInventory", node + "<Remove><SupplyDetails SupplyType=\"PO_PLACED\"/></Remove></Item></ShipNode>");
        assertEquals(List.of(), supply("ITEM7", "PO_PLACED"));
    }

    @Test
    void mismatchIsReportedAndAppliedOnlyWhenAsked() throws Exception {
        adjust("ITEM8", "NODE1", "ONHAND", 10);
        String snapshot = "<InventorySnapShot ApplyDifferences=\"%s\"><ShipNode ShipNode=\"NODE1\"><Item ItemID=\"ITEM8\""
                + " InventoryOrganizationCode=\"DEFAULT\" ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\"><SupplyDetails"
                + " SupplyType=\"ONHAND\" Quantity=\"14\"/></Item></ShipNode></InventorySnapShot>";
        // With ApplyDifferences N, the snapshot's 14 against the 10 on hand is reported as Actual
        // 10, Expected 14 and a difference of 4, and supply stays at 10.
        YFCElement diff = api(0, "getInventoryMismatch", String.format(snapshot, "N")).getChildElement("Item");
        assertEquals(10, diff.getDoubleAttribute("ActualQuantity"), 0.0001);
        assertEquals(14, diff.getDoubleAttribute("ExpectedQuantity"), 0.0001);
        assertEquals(4, diff.getDoubleAttribute("Quantity"), 0.0001);
        assertEquals(10, onHand("ITEM8"), 0.0001);
        // With Y the difference is applied, so on-hand becomes 14 and a further N check reports no
        // Item.
        api(0, "getInventoryMismatch", String.format(snapshot, "Y"));
        assertEquals(14, onHand("ITEM8"), 0.0001);
        assertNull(api(0, "getInventoryMismatch", String.format(snapshot, "N")).getChildElement("Item"));
    }

    @Test
    void loadedInventoryIsSyncedIntoTheSupply() throws Exception {
        adjust("ITEM9", "NODE1", "ONHAND", 10);
        // Loading only stages 20 under message group G9; on-hand stays at 10 until
        // syncLoadedInventory applies that group.
        YFCElement loaded = api(0, "loadInventoryMismatch", "<Items ShipNode=\"NODE1\" YantraMessageGroupID=\"G9\""
                + " BatchSize=\"100\"><Item ItemID=\"ITEM9\" InventoryOrganizationCode=\"DEFAULT\" ProductClass=\"GOOD\""
                + " UnitOfMeasure=\"EACH\"><Supplies><Supply SupplyType=\"ONHAND\" Quantity=\"20\"/></Supplies></Item></Items>");
        YFCElement supply = loaded.getChildElement("Item").getChildElement("Supplies").getChildElement("Supply");
        assertEquals(20, supply.getDoubleAttribute("Quantity"), 0.0001);
        assertEquals(10, onHand("ITEM9"), 0.0001);
        api(0, "syncLoadedInventory", "<Items ShipNode=\"NODE1\" YantraMessageGroupID=\"G9\" ApplyDifferences=\"Y\""
                + " CompleteInventoryFlag=\"N\"/>");
        assertEquals(20, onHand("ITEM9"), 0.0001);
    }

    @Test
    void syncLoadedInventoryTouchesOnlyItsGroupAndListsWhatItLeavesUnprocessed() throws Exception {
        api(0, "loadInventoryMismatch", "<Items ShipNode=\"NODE1\" YantraMessageGroupID=\"G9N\" BatchSize=\"100\"><Item"
                + " ItemID=\"ITEM9\" InventoryOrganizationCode=\"DEFAULT\" ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\"><Supplies>"
                + "<Supply SupplyType=\"ONHAND\" Quantity=\"50\"/></Supplies></Item></Items>");
        // Staged rows of two other message groups for items without an inventory item yet (their key still blank).
        String staged = "INSERT INTO YFS_INVENTORY_SUPPLY_TEMP (INVENTORY_SUPPLY_TEMP_KEY, INVENTORY_ITEM_KEY, ITEM_ID,"
                + " ORGANIZATION_CODE, PRODUCT_CLASS, UOM, SHIPNODE_KEY, SUPPLY_TYPE, YANTRA_MESSAGE_GROUP_ID, QUANTITY)"
                + " VALUES ('%s', ' ', '%s', 'DEFAULT', 'GOOD', 'EACH', 'NODE1', 'ONHAND', '%s', 2)";
        // Both raw rows have a blank INVENTORY_ITEM_KEY. Only group GB is synced below, so GA's
        // row must keep its blank key.
        sql(String.format(staged, "STAGED_GA", "NEWITEMA", "GA"), String.format(staged, "STAGED_GB", "NEWITEMB", "GB"));
        api(0, "syncLoadedInventory", "<Items ShipNode=\"NODE1\" YantraMessageGroupID=\"GB\" InsertInventoryItem=\"Y\""
                + " InventoryItemKeysStartingWith=\"ZZ\" CompleteInventoryFlag=\"N\"/>");
        assertEquals(List.of(" "), query("SELECT INVENTORY_ITEM_KEY FROM YFS_INVENTORY_SUPPLY_TEMP WHERE INVENTORY_SUPPLY_TEMP_KEY = 'STAGED_GA'"));
        // Mismatches left unprocessed are listed by item.
        YCPTemplateManager.getInstance().registerAPITemplate("syncLoadedInventory",
                YFCDocument.getDocumentFor("<Inventory><UnprocessedItems><InventoryItem ItemID=\"\"/></UnprocessedItems></Inventory>"));
        try {
            // With DoNotProcessMismatches Y, ITEM9 staged at 50 under G9N is listed instead of
            // applied.
            YFCElement out = api(0, "syncLoadedInventory", "<Items ShipNode=\"NODE1\" YantraMessageGroupID=\"G9N\""
                    + " DoNotProcessMismatches=\"Y\" CompleteInventoryFlag=\"N\"/>");
            assertEquals(List.of("ITEM9"), values(out.getChildElement("UnprocessedItems"), "InventoryItem", "ItemID"));
        } finally {
            YCPTemplateManager.getInstance().registerAPITemplate("syncLoadedInventory", null);
        }
    }

    @Test
    void ownershipTransferMovesStockAndIsRecorded() throws Exception {
        adjust("ITEM10", "NODE1", "OWNED", 8);
        String transfer = "<Items><Item ItemID=\"ITEM10\" FromOrganizationCode=\"DEFAULT\" ToOrganizationCode=\"%s\""
                + " ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\" ShipNode=\"NODE1\" SupplyType=\"OWNED\" Quantity=\"3\"/></Items>";
        // Moving 3 of the 8 OWNED units to SELLER2 leaves 5 under DEFAULT.
        api(0, "transferInventoryOwnership", String.format(transfer, "SELLER2"));
        assertEquals(List.of("1900-01-01=5.0"), supply("ITEM10", "OWNED"));

        YFCElement records = api(0, "getInventoryOwnershipTransferRecordList",
                "<InventoryOwnershipTransferRecord FromItemID=\"ITEM10\"/>");
        YFCElement record = records.getChildElement("InventoryOwnershipTransferRecord");
        assertEquals("DEFAULT", record.getAttribute("FromOrganizationCode"));
        assertEquals("SELLER2", record.getAttribute("ToOrganizationCode"));
        assertEquals(3, record.getDoubleAttribute("Quantity"), 0.0001);

        // A transfer from DEFAULT to DEFAULT is expected to fail with INV80_049 and leave the 5
        // untouched.
        YFCElement errors = api(1, "transferInventoryOwnership", String.format(transfer, "DEFAULT"));
        assertEquals("INV80_049", errors.getChildElement("Error").getAttribute("ErrorCode"));
        assertEquals(List.of("1900-01-01=5.0"), supply("ITEM10", "OWNED"));
    }

    @Test
    void auditsListEachChangeAndSumItByTransactionType() throws Exception {
        adjust("ITEM11", "NODE1", "ONHAND", 4);
        // +4 then −1 gives two audit rows.
        adjust("ITEM11", "NODE1", "ONHAND", -1);
        YFCElement audits = api(0, "getInventoryAudit", "<InventoryAudit" + item("ITEM11") + " ShipNode=\"NODE1\"/>");
        List<String> changes = new ArrayList<String>();
        for (YFCElement a : audits.getChildren("InventoryAudit")) {
            changes.add(a.getAttribute("TransactionType") + "=" + a.getDoubleAttribute("Quantity"));
            assertEquals("ITEM11", a.getChildElement("Item").getAttribute("ItemID"));
        }
        // After sorting, "-1.0" comes first because '-' sorts before '4'.
        changes.sort(null);
        assertEquals(List.of("ADJUSTMENT=-1.0", "ADJUSTMENT=4.0"), changes);

        // The summary adds the two changes into one ADJUSTMENT row: 4 − 1 = 3.
        YFCElement summary = api(0, "getInventoryAuditSummary", "<InventoryAuditSummary" + item("ITEM11") + " ShipNode=\"NODE1\"/>");
        List<String> sums = new ArrayList<String>();
        for (YFCElement s : summary.getChildren("InventoryAuditSummary")) {
            sums.add(s.getAttribute("ItemID") + ":" + s.getAttribute("TransactionType") + "=" + s.getDoubleAttribute("Quantity"));
        }
        assertEquals(List.of("ITEM11:ADJUSTMENT=3.0"), sums);
    }

    @Test
    void adjustmentAtACostedNodeWaitsUntilPosted() throws Exception {
        // At NODE2 this adjustment is held as pending, with the UnitCost of 2 that adjust always
        // sends.
        adjust("ITEM12", "NODE2", "OWNED", 8);
        String query = "<InventoryItem" + item("ITEM12") + " ShipNode=\"NODE2\"/>";
        YFCElement pending = api(0, "getPendingAdjustments", query);
        assertEquals(1, pending.getIntAttribute("TotalNumberOfRecords"));
        YFCElement adj = pending.getChildElement("ShipNode").getChildElement("Item").getChildElement("Adjustment");
        assertEquals(8, adj.getDoubleAttribute("Quantity"), 0.0001);
        assertEquals(2, adj.getDoubleAttribute("UnitCost"), 0.0001);

        // Posting by the pending row's AdjustmentKey clears it, so the count drops from 1 to 0.
        api(0, "postPendingAdjustments", "<Adjustments><ShipNode ShipNode=\"NODE2\"><Item" + item("ITEM12")
                + " PostType=\"01\"><Adjustment AdjustmentKey=\"" + adj.getAttribute("AdjustmentKey")
                + "\" Quantity=\"8\" UnitCost=\"2\"/></Item></ShipNode></Adjustments>");
        assertEquals(0, api(0, "getPendingAdjustments", query).getIntAttribute("TotalNumberOfRecords"));
    }

    @Test
    void aPendingAdjustmentIsDatedTheDayItWasMadeAndFoundByDate() throws Exception {
        adjust("ITEM13", "NODE2", "OWNED", 4);
        String today = LocalDate.now().toString();
        // A FromDate–ToDate window of today finds the adjustment made today, dated today.
        YFCElement pending = api(0, "getPendingAdjustments", "<InventoryItem" + item("ITEM13") + " ShipNode=\"NODE2\" FromDate=\""
                + today + "\" ToDate=\"" + today + "\"/>");
        assertEquals(today, pending.getChildElement("ShipNode").getChildElement("Item").getChildElement("Adjustment")
                .getAttribute("Date"));
        // A window ending yesterday excludes it and counts 0 records.
        assertEquals(0, api(0, "getPendingAdjustments", "<InventoryItem" + item("ITEM13") + " ShipNode=\"NODE2\" ToDate=\""
                + LocalDate.now().minusDays(1) + "\"/>").getIntAttribute("TotalNumberOfRecords"));
    }
}
