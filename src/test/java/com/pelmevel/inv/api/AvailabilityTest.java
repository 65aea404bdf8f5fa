/*
 * Calls the availability, supply detail, inventory listing, demand, snapshot, lot and setup list
 * APIs through the launcher, on one shared H2 database seeded from availability-seed.sql. The
 * helpers build the input XML for adjustments and getATP, and turn output children into maps or
 * lists for comparison. Most expected numbers come from DMDITEM at NODE1: 20 on hand less 3
 * allocated and 4 open order demand leaves 13. Tests that change supply use their own items, or
 * NODE2, or setting absolute quantities, so the DMDITEM figures hold in any order. Error checks
 * compare the code of the last error, or the full chain where errors are wrapped.
 */
package com.pelmevel.inv.api;

import static com.pelmevel.inv.LauncherCalls.api;
import static com.pelmevel.inv.LauncherCalls.errorCode;
import static com.pelmevel.inv.LauncherCalls.useDatabase;
import static com.pelmevel.inv.LauncherCalls.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The availability, inventory listing, snapshot and inventory setup list APIs through the start. The seed
 * (availability-seed.sql) holds DMDITEM with 20 on hand at NODE1 against 3 allocated (order O1) and 4 open order
 * demand, the distribution group DG1 (NODE1), the lot item LOTITEM, NODE2 with SNAPITEM (2 allocated, no supply),
 * and the demand types, considerations and ATP rule the jobs read.
 */
class AvailabilityTest {
    /**
     * The common item attributes. Tests swap DMDITEM for another item with replace().
     */
    private static final String DMD = "ItemID=\"DMDITEM\" OrganizationCode=\"DEFAULT\" ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\"";

    @BeforeAll
    static void database() {
        // The database is named "availability" and is seeded with the examples' seed first, then
        // this class's seed.
        useDatabase("availability", "src/test/resources/availability-seed.sql");
    }

    /**
     * Adds qty to the ONHAND supply of the item at the node as an ADJUSTMENT. The double is
     * written as text, so 6 becomes "6.0".
     */
    private static void adjust(String item, String node, double qty) throws Exception {
        api("adjustInventory", "<Items><Item ItemID=\"" + item + "\" OrganizationCode=\"DEFAULT\" ProductClass=\"GOOD\""
                + " UnitOfMeasure=\"EACH\" ShipNode=\"" + node + "\" SupplyType=\"ONHAND\" Quantity=\"" + qty + "\""
                + " AdjustmentType=\"ADJUSTMENT\"/></Items>");
    }

    /**
     * Unlike the Cassandra test, getATP here does not consider node controls.
     */
    private static double availableToSell(String item, String node) throws Exception {
        return api("getATP", "<GetATP ItemID=\"" + item + "\" OrganizationCode=\"DEFAULT\" ProductClass=\"GOOD\""
                + " UnitOfMeasure=\"EACH\" ShipNode=\"" + node + "\"/>").getChildElement("Item").getDoubleAttribute("AvailableToSell");
    }

    /** Type to quantity over the parent's children of the given name. */
    private static Map<String, Double> byType(YFCElement parent, String child, String typeAttr) {
        // Keyed by the type attribute. A later child of the same type overwrites an earlier one,
        // so each type keeps only its last quantity.
        Map<String, Double> m = new HashMap<>();
        for (YFCElement e : parent.getChildren(child)) {
            m.put(e.getAttribute(typeAttr), e.getDoubleAttribute("Quantity"));
        }
        return m;
    }

    /**
     * Copies the children into a list so that tests can take its size or index into it.
     */
    private static List<YFCElement> kids(YFCElement parent, String child) {
        List<YFCElement> l = new ArrayList<>();
        for (YFCElement e : parent.getChildren(child)) {
            l.add(e);
        }
        return l;
    }

    // ---- checkAvailability

    @Test
    void checkAvailabilityAnswersWhatIsLeftAfterTheExistingDemand() throws Exception {
        // 15 is asked and only 13 is left, so the answer is N with Quantity 13. Asking exactly 13
        // gives Y. Quantity is the smaller of the required and available amounts.
        YFCElement item = api("checkAvailability", "<CheckAvailability " + DMD + " ShipNode=\"NODE1\" RequiredQty=\"15\"/>");
        assertEquals("N", item.getAttribute("Available"));
        assertEquals(13, item.getDoubleAttribute("Quantity"), 0.0001);

        item = api("checkAvailability", "<CheckAvailability " + DMD + " ShipNode=\"NODE1\" RequiredQty=\"13\"/>");
        assertEquals("Y", item.getAttribute("Available"));
        assertEquals(13, item.getDoubleAttribute("Quantity"), 0.0001);
    }

    @Test
    void checkAvailabilityWithoutNodeLooksAtTheNodesOfTheDistributionGroup() throws Exception {
        // DG1 holds NODE1, so 5 of the 13 can be had and Quantity is capped at the 5 asked.
        // Without a group or a node, the answer is N with 0.
        YFCElement item = api("checkAvailability", "<CheckAvailability " + DMD + " DistributionRuleId=\"DG1\" RequiredQty=\"5\"/>");
        assertEquals("Y", item.getAttribute("Available"));
        assertEquals(5, item.getDoubleAttribute("Quantity"), 0.0001);
        // No group and no node: no node the enterprise sources from, nothing available.
        item = api("checkAvailability", "<CheckAvailability " + DMD + " RequiredQty=\"5\"/>");
        assertEquals("N", item.getAttribute("Available"));
        assertEquals(0, item.getDoubleAttribute("Quantity"), 0.0001);
    }

    @Test
    void availabilityInputsNeedTheirOwnRootAndNoConflictingNodeFlags() throws Exception {
        // Each API accepts only its own root element. Even GetSupplyDetails with a capital G is
        // refused, while the lowercase getSupplyDetails root below is accepted.
        assertEquals("YFS10013", errorCode("checkAvailability", "<GetATP " + DMD + " ShipNode=\"NODE1\"/>"));
        assertEquals("YFS10013", errorCode("getATP", "<CheckAvailability " + DMD + " ShipNode=\"NODE1\"/>"));
        assertEquals("YFS10013", errorCode("getSupplyDetails", "<GetSupplyDetails " + DMD + "/>"));
        // ConsiderAllNodes="Y" together with ConsiderUnassignedDemand="N" is refused with its own
        // code.
        assertEquals("YFS10499", errorCode("checkAvailability",
                "<CheckAvailability " + DMD + " ConsiderAllNodes=\"Y\" ConsiderUnassignedDemand=\"N\" RequiredQty=\"1\"/>"));
    }

    // ---- getATP

    @Test
    void getAtpNetsTheDemandOffTheSupply() throws Exception {
        // 20 supply less 3 allocated and 4 open order gives 13. The totals break the 7 of demand
        // down by type.
        YFCElement item = api("getATP", "<GetATP " + DMD + " ShipNode=\"NODE1\"/>").getChildElement("Item");
        assertEquals(13, item.getDoubleAttribute("AvailableToSell"), 0.0001);
        YFCElement totals = item.getChildElement("InventoryTotals");
        assertEquals(20, totals.getChildElement("Supplies").getDoubleAttribute("TotalSupply"), 0.0001);
        YFCElement demands = totals.getChildElement("Demands");
        assertEquals(7, demands.getDoubleAttribute("TotalDemand"), 0.0001);
        assertEquals(Map.of("ALLOCATED", 3.0, "OPEN_ORDER", 4.0), byType(demands, "Demand", "DemandType"));
        // The ship node's extender answers what the template asks of the node.
        YCPTemplateManager.getInstance().registerAPITemplate("getATP", YFCDocument.getDocumentFor(
                "<InventoryInformation><Item><ShipNode HasEffectiveNodeLevelInventoryControls=\"\"/></Item></InventoryInformation>"));
        try {
            assertEquals("N", api("getATP", "<GetATP " + DMD + " ShipNode=\"NODE1\"/>").getChildElement("Item")
                    .getChildElement("ShipNode").getAttribute("HasEffectiveNodeLevelInventoryControls"));
        } finally {
            // Runs in finally so that the template is replaced with null even when the assertion
            // fails.
            YCPTemplateManager.getInstance().registerAPITemplate("getATP", null);
        }
    }

    @Test
    void getAtpCountsTheSupplyOfTheOrganizationConsumed() throws Exception {
        // DEFAULT: 2 + SELLA's 5 less its demand of 4; SELLA: 5 less the 2 of that demand that DEFAULT's own supply leaves.
        assertEquals(3, availableToSell("VMIITEM", "NODE1"), 0.0001);
        // The same item, asked for as SELLA, also gives 3.
        assertEquals(3, api("getATP", "<GetATP ItemID=\"VMIITEM\" OrganizationCode=\"SELLA\" ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\""
                + " ShipNode=\"NODE1\"/>").getChildElement("Item").getDoubleAttribute("AvailableToSell"), 0.0001);
    }

    @Test
    void getAtpPutsFutureSupplyInThePeriodItArrivesAndNotInTodaysAvailability() throws Exception {
        // The PO arrives 5 days from today. EndDate is 10 days out, so the period that starts on
        // the ETA lies inside the window.
        LocalDate eta = LocalDate.now().plusDays(5);
        api("adjustInventory", "<Items><Item ItemID=\"ITEM2\" OrganizationCode=\"DEFAULT\" ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\""
                + " ShipNode=\"NODE1\" SupplyType=\"PO_PLACED\" ETA=\"" + eta + "\" Quantity=\"9\" AdjustmentType=\"ADJUSTMENT\"/></Items>");
        YFCElement item = api("getATP", "<GetATP ItemID=\"ITEM2\" OrganizationCode=\"DEFAULT\" ProductClass=\"GOOD\""
                + " UnitOfMeasure=\"EACH\" ShipNode=\"NODE1\" EndDate=\"" + eta.plusDays(5) + "\"/>").getChildElement("Item");
        // None of the 9 counts toward today's figure. The period keyed by today's date shows 0
        // supply, and the period keyed by the ETA shows 9.
        assertEquals(0, item.getDoubleAttribute("AvailableToSell"), 0.0001);
        Map<String, Double> supplyFrom = new HashMap<>();
        for (YFCElement period : item.getChildren("AvailableToPromiseInventory")) {
            supplyFrom.put(period.getAttribute("FromDate"), period.getDoubleAttribute("Supply"));
        }
        assertEquals(9, supplyFrom.get(eta.toString()), 0.0001);
        assertEquals(0, supplyFrom.get(LocalDate.now().toString()), 0.0001);
    }

    // ---- getSupplyDetails

    @Test
    void supplyDetailsShowTheNodeSupplyAndTheDemandsMatchedToIt() throws Exception {
        // RequiredQty 15 exceeds what is left, so AvailableQty reports the 13 there is, both for
        // the item and for NODE1.
        YFCElement item = api("getSupplyDetails", "<getSupplyDetails " + DMD + " ShipNode=\"NODE1\" RequiredQty=\"15\"/>");
        assertEquals(13, item.getDoubleAttribute("AvailableQty"), 0.0001);
        YFCElement node = item.getChildElement("ShipNodes").getChildElement("ShipNode");
        assertEquals("NODE1", node.getAttribute("ShipNode"));
        assertEquals(13, node.getDoubleAttribute("AvailableQty"), 0.0001);
        YFCElement supply = node.getChildElement("Supplies").getChildElement("Supply");
        assertEquals("ONHAND", supply.getAttribute("SupplyType"));
        assertEquals(20, supply.getDoubleAttribute("TotalQuantity"), 0.0001);
        // Both seeded demands match the ONHAND supply exactly: 3 + 4 = 7.
        YFCElement matched = supply.getChildElement("SupplyDetails").getChildElement("ExactMatchedDemands");
        assertEquals(7, matched.getDoubleAttribute("TotalQuantity"), 0.0001);
        assertEquals(Set.of("ALLOCATED", "OPEN_ORDER"), new HashSet<>(values(matched, "DemandDetails", "DemandType")));
        // Over a distribution group, the nodes in the order of their priority.
        adjust("NUT", "NODE1", 6);
        adjust("NUT", "NODE2", 50);
        YFCElement nodes = api("getSupplyDetails", "<getSupplyDetails " + DMD.replace("DMDITEM", "NUT") + " DistributionRuleId=\"DG2\""
                + " RequiredQty=\"1\"/>").getChildElement("ShipNodes");
        assertEquals(List.of("NODE2", "NODE1"), values(nodes, "ShipNode", "ShipNode"));
        assertEquals(List.of("50.0", "6.0"), values(nodes, "ShipNode", "AvailableQty"));
    }

    // ---- getShipNodeInventory

    @Test
    void shipNodeInventoryBreaksSupplyAndDemandDownByType() throws Exception {
        // With group DG1 the single node is NODE1, an internal node, with 20 supply and 7 demand
        // broken down by type.
        YFCElement item = api("getShipNodeInventory", "<getShipNodeInventory " + DMD + " DistributionRuleId=\"DG1\"/>")
                .getChildElement("Item");
        YFCElement node = item.getChildElement("ShipNodes").getChildElement("ShipNode");
        assertEquals("NODE1", node.getAttribute("ShipNode"));
        assertEquals("N", node.getAttribute("ExternalNode"));
        assertEquals(20, node.getDoubleAttribute("TotalSupply"), 0.0001);
        assertEquals(7, node.getDoubleAttribute("TotalDemand"), 0.0001);
        assertEquals(Map.of("ONHAND", 20.0), byType(node.getChildElement("Supplies"), "InventorySupplyType", "SupplyType"));
        assertEquals(Map.of("ALLOCATED", 3.0, "OPEN_ORDER", 4.0),
                byType(node.getChildElement("Demands"), "InventoryDemandType", "DemandType"));
    }

    @Test
    void shipNodeInventoryShowsOnlyNodesTheEnterpriseSourcesFromUnlessAllNodesAreAsked() throws Exception {
        // Without a group, no node is listed. ConsiderAllNodes="Y" lists NODE1, the only node
        // holding DMDITEM.
        YFCElement item = api("getShipNodeInventory", "<getShipNodeInventory " + DMD + "/>").getChildElement("Item");
        assertEquals(0, kids(item.getChildElement("ShipNodes"), "ShipNode").size());
        item = api("getShipNodeInventory", "<getShipNodeInventory " + DMD + " ConsiderAllNodes=\"Y\"/>").getChildElement("Item");
        assertEquals(List.of("NODE1"), values(item.getChildElement("ShipNodes"), "ShipNode", "ShipNode"));
        assertEquals("YFS10013", errorCode("getShipNodeInventory", "<ShipNodeInventory " + DMD + "/>"));
    }

    // ---- getInventoryItemList

    @Test
    void inventoryItemListListsTheItemsWithTheirItemDetails() throws Exception {
        // Filtering on one item gives one row, marked as the last record set, with its item
        // details nested under Item.
        YFCElement list = api("getInventoryItemList", "<InventoryItem OrganizationCode=\"DEFAULT\" ItemID=\"DMDITEM\"/>");
        assertEquals("Y", list.getAttribute("LastRecordSet"));
        List<YFCElement> items = kids(list, "InventoryItem");
        assertEquals(1, items.size());
        assertEquals("0DMDITEM", items.get(0).getAttribute("InventoryItemKey"));
        assertEquals("Demand item", items.get(0).getChildElement("Item").getAttribute("Description"));
    }

    @Test
    void inventoryItemListPagesOnTheLastKeyWithoutRepeatingOrLosingItems() throws Exception {
        // The unpaged call gives the total. The loop then reads one item per page, passing back
        // the LastInventoryItemKey of the previous page.
        int total = kids(api("getInventoryItemList", "<InventoryItem OrganizationCode=\"DEFAULT\"/>"), "InventoryItem").size();
        assertTrue(total >= 2);
        Set<String> seen = new HashSet<>();
        String last = null;
        // At most total + 1 pages are read, so paging that never sets LastRecordSet to Y still
        // ends. A key seen twice fails the add() check, and a missed key leaves seen smaller than
        // total.
        for (int page = 0; page <= total; page++) {
            YFCElement list = api("getInventoryItemList", "<InventoryItem OrganizationCode=\"DEFAULT\" MaximumRecords=\"1\""
                    + (last == null ? "" : " LastInventoryItemKey=\"" + last + "\"") + "/>");
            List<YFCElement> items = kids(list, "InventoryItem");
            assertEquals(1, items.size());
            assertTrue(seen.add(items.get(0).getAttribute("InventoryItemKey")));
            last = list.getAttribute("LastInventoryItemKey");
            if ("Y".equals(list.getAttribute("LastRecordSet"))) {
                break;
            }
        }
        assertEquals(total, seen.size());
    }

    @Test
    void inventoryItemListOfANodeHoldsTheItemsWithSupplyThere() throws Exception {
        // Asking for NODE1 must include DMDITEM, which has supply there.
        List<String> ids = values(api("getInventoryItemList", "<InventoryItem OrganizationCode=\"DEFAULT\" ShipNode=\"NODE1\"/>"),
                "InventoryItem", "ItemID");
        assertTrue(ids.contains("DMDITEM"), ids.toString());
        // SNAPITEM only has demand (at NODE2), TAGITEM only lots.
        assertFalse(ids.contains("SNAPITEM") || ids.contains("TAGITEM"), ids.toString());
    }

    @Test
    void inventoryItemListNeedsAKnownOrganization() throws Exception {
        // A missing organization, an unknown organization and the wrong root each give a different
        // code.
        assertEquals("YFS10435", errorCode("getInventoryItemList", "<InventoryItem ItemID=\"DMDITEM\"/>"));
        assertEquals("YFS10395", errorCode("getInventoryItemList", "<InventoryItem OrganizationCode=\"NOSUCHORG\"/>"));
        assertEquals("YFS10013", errorCode("getInventoryItemList", "<Item OrganizationCode=\"DEFAULT\"/>"));
    }

    // ---- getDemandSummary

    @Test
    void demandSummarySumsTheDemandPerTypeAndNode() throws Exception {
        // One Demand row comes back per type, both at NODE1, with the seeded 3 and 4.
        YFCElement summary = api("getDemandSummary", "<DemandSummary " + DMD + " ShipNode=\"NODE1\"/>");
        assertEquals(Map.of("ALLOCATED", 3.0, "OPEN_ORDER", 4.0), byType(summary, "Demand", "DemandType"));
        assertEquals(List.of("NODE1", "NODE1"), values(summary, "Demand", "ShipNode"));
    }

    @Test
    void demandSummaryFiltersOnNodesAndShipDates() throws Exception {
        // A ShipNodes list with NODE1 and NODE2 still gives the 2 NODE1 rows. NODE2 alone, or a
        // ship date from far in the future, gives none.
        YFCElement summary = api("getDemandSummary",
                "<DemandSummary " + DMD + "><ShipNodes><ShipNode ShipNode=\"NODE1\"/><ShipNode ShipNode=\"NODE2\"/></ShipNodes></DemandSummary>");
        assertEquals(2, kids(summary, "Demand").size());
        summary = api("getDemandSummary", "<DemandSummary " + DMD + " ShipNode=\"NODE2\"/>");
        assertEquals(0, kids(summary, "Demand").size());
        summary = api("getDemandSummary", "<DemandSummary " + DMD + " ShipNode=\"NODE1\" FromDemandShipDate=\"2099-01-01\"/>");
        assertEquals(0, kids(summary, "Demand").size());
        // The wrong root, a missing organization and a missing item each give their own code.
        assertEquals("YFS10013", errorCode("getDemandSummary", "<Demand " + DMD + "/>"));
        assertEquals("YFS10435", errorCode("getDemandSummary", "<DemandSummary ItemID=\"DMDITEM\"/>"));
        assertEquals("YFS10047", errorCode("getDemandSummary", "<DemandSummary OrganizationCode=\"DEFAULT\"/>"));
    }

    // ---- getDemandDetailsList

    @Test
    void demandDetailsListTheOrderLinesBehindTheDemand() throws Exception {
        // One detail row comes back: the 3 allocated for order O1.
        YFCElement list = api("getDemandDetailsList", "<DemandDetails " + DMD + " ShipNode=\"NODE1\"/>");
        List<YFCElement> details = kids(list, "DemandDetails");
        assertEquals(1, details.size());
        assertEquals("O1", details.get(0).getAttribute("OrderHeaderKey"));
        assertEquals("ALLOCATED", details.get(0).getAttribute("DemandType"));
        assertEquals(3, details.get(0).getDoubleAttribute("Quantity"), 0.0001);
    }

    @Test
    void demandDetailsWithoutNodeTakeTheDistributionGroupsNodes() throws Exception {
        // Without a node, the nodes of DG1 are used. Missing either the item or the organization
        // gives the same code.
        YFCElement list = api("getDemandDetailsList", "<DemandDetails ItemID=\"DMDITEM\" OrganizationCode=\"DEFAULT\" DistributionRuleId=\"DG1\"/>");
        assertEquals(List.of("O1"), values(list, "DemandDetails", "OrderHeaderKey"));
        assertEquals("YFS10460", errorCode("getDemandDetailsList", "<DemandDetails OrganizationCode=\"DEFAULT\"/>"));
        assertEquals("YFS10460", errorCode("getDemandDetailsList", "<DemandDetails ItemID=\"DMDITEM\"/>"));
        assertEquals("YFS10499", errorCode("getDemandDetailsList",
                "<DemandDetails ItemID=\"DMDITEM\" OrganizationCode=\"DEFAULT\" ConsiderAllNodes=\"Y\" ConsiderUnassignedDemand=\"N\"/>"));
    }

    // ---- getInventorySnapShot

    @Test
    void inventorySnapshotListsTheSupplyAndDemandOfEachItemAtTheNode() throws Exception {
        // The loop keeps the last Item whose ItemID is DMDITEM. assertNotNull fails if the node
        // lists no such item.
        YFCElement node = api("getInventorySnapShot", "<GetInventorySnapShot ShipNode=\"NODE1\"/>").getChildElement("ShipNode");
        assertEquals("NODE1", node.getAttribute("ShipNode"));
        YFCElement dmd = null;
        for (YFCElement e : node.getChildren("Item")) {
            if ("DMDITEM".equals(e.getAttribute("ItemID"))) {
                dmd = e;
            }
        }
        assertNotNull(dmd);
        // The 20 on hand and the two seeded demands appear under DMDITEM.
        assertEquals(20, dmd.getChildElement("SupplyDetails").getDoubleAttribute("Quantity"), 0.0001);
        assertEquals(Map.of("ALLOCATED", 3.0, "OPEN_ORDER", 4.0), byType(dmd, "DemandDetails", "DemandType"));
    }

    @Test
    void inventorySnapshotOfAnEnterpriseCoversItsNodesAndNeedsANodeOrAnEnterprise() throws Exception {
        // An enterprise snapshot must include both nodes. SNAPITEM, which has only demand, still
        // has to appear under NODE2.
        YFCElement snap = api("getInventorySnapShot", "<GetInventorySnapShot OrganizationCode=\"DEFAULT\"/>");
        assertTrue(values(snap, "ShipNode", "ShipNode").containsAll(List.of("NODE1", "NODE2")));
        // Each node lists its own items, whatever item keys the node before it listed.
        for (YFCElement node : snap.getChildren("ShipNode")) {
            if ("NODE2".equals(node.getAttribute("ShipNode"))) {
                assertTrue(values(node, "Item", "ItemID").contains("SNAPITEM"));
            }
        }
        // An input naming neither a node nor an enterprise is refused.
        assertEquals("YCM0002", errorCode("getInventorySnapShot", "<GetInventorySnapShot/>"));
    }

    // ---- processAvailabilitySnapShot

    @Test
    void availabilitySnapshotSetsSupplySoThatTheReportedQuantityIsAvailable() throws Exception {
        // run() returns null for blank or "null" output, so assertNull checks that the API answers
        // with no document.
        assertNull(api("processAvailabilitySnapShot", "<AvailabilitySnapShot><ShipNode ShipNode=\"NODE2\">"
                + "<Item ItemID=\"SNAPITEM\" OrganizationCode=\"DEFAULT\" ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\">"
                + "<AvailabilityDetails SupplyType=\"ONHAND\" Quantity=\"5\"/></Item></ShipNode></AvailabilitySnapShot>"));
        // 5 available on top of the 2 allocated.
        assertEquals(5, availableToSell("SNAPITEM", "NODE2"), 0.0001);
        YFCElement totals = api("getATP", "<GetATP ItemID=\"SNAPITEM\" OrganizationCode=\"DEFAULT\" ProductClass=\"GOOD\""
                + " UnitOfMeasure=\"EACH\" ShipNode=\"NODE2\"/>").getChildElement("Item").getChildElement("InventoryTotals");
        // To leave 5 available against the 2 allocated, the snapshot stores 7 of supply.
        assertEquals(7, totals.getChildElement("Supplies").getDoubleAttribute("TotalSupply"), 0.0001);
    }

    @Test
    void completeAvailabilitySnapshotClearsWhatItDoesNotReport() throws Exception {
        // NODE2 gets ITEM1 10 and ITEM2 25. The complete snapshot then reports only ITEM1 at 8.
        adjust("ITEM1", "NODE2", 10);
        adjust("ITEM2", "NODE2", 25);
        api("processAvailabilitySnapShot", "<AvailabilitySnapShot><ShipNode ShipNode=\"NODE2\" CompleteInventoryFlag=\"Y\">"
                + "<Item ItemID=\"ITEM1\" OrganizationCode=\"DEFAULT\" ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\">"
                + "<AvailabilityDetails Quantity=\"8\"/></Item></ShipNode></AvailabilitySnapShot>");
        // ITEM1 shows the reported 8. ITEM2 and SNAPITEM, which the snapshot left out, drop to 0.
        assertEquals(8, availableToSell("ITEM1", "NODE2"), 0.0001);
        assertEquals(0, availableToSell("ITEM2", "NODE2"), 0.0001);
        assertEquals(0, availableToSell("SNAPITEM", "NODE2"), 0.0001);
        // NODE1 is left alone.
        assertEquals(13, availableToSell("DMDITEM", "NODE1"), 0.0001);
    }

    @Test
    void availabilitySnapshotNeedsItsRootAndANode() throws Exception {
        // The snapshot's own error comes wrapped in YFS10266.
        assertEquals(List.of("YFS10266", "YFS10013"), values(api(1, "processAvailabilitySnapShot",
                "<InventorySnapShot><ShipNode ShipNode=\"NODE2\"/></InventorySnapShot>"), "Error", "ErrorCode"));
        // An empty AvailabilitySnapShot is refused with the same pair of codes as a wrong root. A
        // ShipNode without its ShipNode attribute gives a different inner code.
        assertEquals(List.of("YFS10266", "YFS10013"), values(api(1, "processAvailabilitySnapShot", "<AvailabilitySnapShot/>"),
                "Error", "ErrorCode"));
        assertEquals(List.of("YFS10266", "YFS10151"), values(api(1, "processAvailabilitySnapShot",
                "<AvailabilitySnapShot><ShipNode/></AvailabilitySnapShot>"), "Error", "ErrorCode"));
    }

    // ---- getLotList

    @Test
    void lotListListsTheLotsOfTheItemAndFiltersOnLotAttributes() throws Exception {
        // Two lots of LOTITEM are added at NODE1 in one call: 6 in L1 and 3 in L2.
        api("adjustInventory", "<Items>"
                + "<Item ItemID=\"LOTITEM\" OrganizationCode=\"DEFAULT\" ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\" ShipNode=\"NODE1\""
                + " SupplyType=\"ONHAND\" Quantity=\"6\" AdjustmentType=\"ADJUSTMENT\"><Tag TagNumber=\"L1\" LotNumber=\"L1\"/></Item>"
                + "<Item ItemID=\"LOTITEM\" OrganizationCode=\"DEFAULT\" ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\" ShipNode=\"NODE1\""
                + " SupplyType=\"ONHAND\" Quantity=\"3\" AdjustmentType=\"ADJUSTMENT\"><Tag TagNumber=\"L2\" LotNumber=\"L2\"/></Item></Items>");
        String item = "<InventoryItem ItemID=\"LOTITEM\" OrganizationCode=\"DEFAULT\" ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\"/>";
        // The plain call lists both lots and counts them in TotalTagList. LotNumber narrows the
        // list to L2, and MaximumRecords="1" returns a single Tag.
        YFCElement list = api("getLotList", "<Tag>" + item + "</Tag>");
        assertEquals(Set.of("L1", "L2"), new HashSet<>(values(list, "Tag", "LotNumber")));
        assertEquals(2, list.getIntAttribute("TotalTagList"));
        list = api("getLotList", "<Tag LotNumber=\"L2\">" + item + "</Tag>");
        assertEquals(List.of("L2"), values(list, "Tag", "LotNumber"));
        list = api("getLotList", "<Tag MaximumRecords=\"1\">" + item + "</Tag>");
        assertEquals(1, kids(list, "Tag").size());
    }

    @Test
    void availableLotsAreTheLotsWithOnHandSupplyLeftOverTheirDemand() throws Exception {
        String item = "<InventoryItem ItemID=\"TAGITEM\" OrganizationCode=\"DEFAULT\" ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\"/>";
        // The seed holds lots T1 and T2 for TAGITEM. With AvailableTag="Y", only T2 is returned.
        assertEquals(Set.of("T1", "T2"), new HashSet<>(values(api("getLotList", "<Tag>" + item + "</Tag>"), "Tag", "LotNumber")));
        assertEquals(List.of("T2"), values(api("getLotList", "<Tag AvailableTag=\"Y\">" + item + "</Tag>"), "Tag", "LotNumber"));
    }

    @Test
    void aNewLotKeepsItsOnHandTotalAndAZeroDemandSoItIsAvailable() throws Exception {
        // LOTSUM starts with no rows, so this adjustment creates its lot S1 with 4 on hand.
        api("adjustInventory", "<Items><Item ItemID=\"LOTSUM\" OrganizationCode=\"DEFAULT\" ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\""
                + " ShipNode=\"NODE1\" SupplyType=\"ONHAND\" Quantity=\"4\" AdjustmentType=\"ADJUSTMENT\">"
                + "<Tag TagNumber=\"S1\" LotNumber=\"S1\"/></Item></Items>");
        // Only the first Tag is read. Its totals must show 4 on hand and 0 demand.
        YFCElement lot = api("getLotList", "<Tag AvailableTag=\"Y\"><InventoryItem ItemID=\"LOTSUM\" OrganizationCode=\"DEFAULT\""
                + " ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\"/></Tag>").getChildElement("Tag");
        assertEquals("S1", lot.getAttribute("LotNumber"));
        assertEquals(4, lot.getDoubleAttribute("TotalOnhandSupply"), 0.0001);
        assertEquals(0, lot.getDoubleAttribute("TotalDemand"), 0.0001);
    }

    @Test
    void lotListNeedsTagRootAndInventoryItemWithOrganization() throws Exception {
        // The wrong root, a Tag without InventoryItem, and an InventoryItem without an
        // organization each give a different code.
        assertEquals("YFS10013", errorCode("getLotList", "<Lot/>"));
        assertEquals("YFS10434", errorCode("getLotList", "<Tag LotNumber=\"L1\"/>"));
        assertEquals("YFS10435", errorCode("getLotList", "<Tag><InventoryItem ItemID=\"LOTITEM\"/></Tag>"));
    }

    // ---- inventory setup lists

    @Test
    void supplyTypeListListsTheSupplyTypesAndFiltersOnThem() throws Exception {
        // The seed holds exactly ONHAND and PO_PLACED. OnhandSupply="Y" narrows the list to
        // ONHAND.
        YFCElement list = api("getInventorySupplyTypeList", "<InventorySupplyType/>");
        assertEquals(Set.of("ONHAND", "PO_PLACED"), new HashSet<>(values(list, "InventorySupplyType", "SupplyType")));
        list = api("getInventorySupplyTypeList", "<InventorySupplyType OnhandSupply=\"Y\"/>");
        assertEquals(List.of("ONHAND"), values(list, "InventorySupplyType", "SupplyType"));
    }

    @Test
    void demandTypeListListsTheDemandTypesAndFiltersOnThem() throws Exception {
        // The seed holds exactly OPEN_ORDER and ALLOCATED. AllocatedDemand="Y" narrows the list to
        // ALLOCATED.
        YFCElement list = api("getInventoryDemandTypeList", "<InventoryDemandType/>");
        assertEquals(Set.of("OPEN_ORDER", "ALLOCATED"), new HashSet<>(values(list, "InventoryDemandType", "DemandType")));
        list = api("getInventoryDemandTypeList", "<InventoryDemandType AllocatedDemand=\"Y\"/>");
        assertEquals(List.of("ALLOCATED"), values(list, "InventoryDemandType", "DemandType"));
    }

    @Test
    void considerationsListListsWhichSupplyEachDemandTypeConsumes() throws Exception {
        // There are 3 rows in all. OPEN_ORDER consumes two of them, ONHAND and PO_PLACED.
        YFCElement list = api("getInventoryConsiderationsList", "<InventoryConsiderations/>");
        assertEquals(3, kids(list, "InventoryConsiderations").size());
        list = api("getInventoryConsiderationsList", "<InventoryConsiderations DemandType=\"OPEN_ORDER\"/>");
        assertEquals(Set.of("ONHAND", "PO_PLACED"), new HashSet<>(values(list, "InventoryConsiderations", "SupplyType")));
    }

    @Test
    void atpRulesListListsTheRulesOfTheOrganization() throws Exception {
        // DEFAULT has one rule, ATP1, with 30 accumulation days. An unknown organization gives an
        // empty list rather than the error that getInventoryItemList returns for one.
        YFCElement list = api("getATPRulesList", "<AtpRules OrganizationCode=\"DEFAULT\"/>");
        assertEquals(List.of("ATP1"), values(list, "AtpRules", "AtpRuleID"));
        assertEquals(30, list.getChildElement("AtpRules").getIntAttribute("AccumulationDays"));
        assertTrue(kids(api("getATPRulesList", "<AtpRules OrganizationCode=\"NOSUCHORG\"/>"), "AtpRules").isEmpty());
    }
}
