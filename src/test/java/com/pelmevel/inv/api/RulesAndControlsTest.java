/*
 * Exercises the inventory API's distribution, distribution-rule, node-control, monitor-rule,
 * alert, activity, item-status-rule, velocity and serial calls end to end. Each test either sends
 * an XML request through api and checks the returned element, or sends a bad request through
 * errorCode and checks the error code it gets back. Some tests also count rows directly with SQL
 * through count. All tests share one database, opened once by database(), so rows written by one
 * test stay visible to the others; the distribution tests each use their own rule id for that
 * reason. Small helpers build the requests and queries that repeat, and several validation tests
 * end by checking that the refused calls left no row.
 */
package com.pelmevel.inv.api;

import static com.pelmevel.inv.LauncherCalls.api;
import static com.pelmevel.inv.LauncherCalls.count;
import static com.pelmevel.inv.LauncherCalls.errorCode;
import static com.pelmevel.inv.LauncherCalls.useDatabase;
import static com.pelmevel.inv.LauncherCalls.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.pelmevel.yfc.dom.YFCElement;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Distributions, distribution rules, node controls, monitor and item status rules, alerts, inventory activities,
 * velocities and serials through the start, on the examples' seed and src/test/resources/rules-seed.sql.
 */
class RulesAndControlsTest {
    /**
     * Runs once before any test, passing the name "rules" and the seed script, so every test works
     * on the same seeded data and on whatever earlier tests wrote.
     */
    @BeforeAll
    static void database() {
        useDatabase("rules", "src/test/resources/rules-seed.sql");
    }

    /**
     * Lists the distribution rows of one rule under owner DEFAULT; callers read the ItemShipNode
     * children of the returned element.
     */
    private static YFCElement distributions(String rule) throws Exception {
        return api("getDistributionList", "<ItemShipNode OwnerKey=\"DEFAULT\" DistributionRuleId=\"" + rule + "\"/>");
    }

    /**
     * Creates an active distribution of the item at NODE1 in the rule, then returns the key of the
     * first ItemShipNode listed for that rule. That is the new row's key only while the rule has
     * no other row, so a test must call this before adding any further node to the same rule, as
     * the setup test does.
     */
    private static String distribute(String item, String rule, int priority) throws Exception {
        api("createDistribution", "<ItemShipNode ItemId=\"" + item + "\" ShipnodeKey=\"NODE1\" OwnerKey=\"DEFAULT\" DistributionRuleId=\""
                + rule + "\" Priority=\"" + priority + "\" ActiveFlag=\"Y\"/>");
        return distributions(rule).getChildElement("ItemShipNode").getAttribute("ItemShipNodeKey");
    }

    // Distributions (item ship nodes).

    @Test
    void createDistributionAddsTheNodeToTheRuleWithDefaultDates() throws Exception {
        // The request sends no dates, yet both dates read back are non-blank, so
        // createDistribution fills them in itself.
        distribute("ITEM1", "DRC", 1);
        YFCElement node = distributions("DRC").getChildElement("ItemShipNode");
        assertEquals("NODE1", node.getAttribute("ShipnodeKey"));
        assertEquals("ITEM1", node.getAttribute("ItemId"));
        assertFalse(node.getAttribute("EffectiveStartDate").isBlank());
        assertFalse(node.getAttribute("EffectiveEndDate").isBlank());
    }

    @Test
    void getDistributionReturnsTheRowOfItsKey() throws Exception {
        String key = distribute("ITEM2", "DRG", 4);
        YFCElement node = api("getDistribution", "<ItemShipNode ItemShipNodeKey=\"" + key + "\"/>");
        assertEquals("ITEM2", node.getAttribute("ItemId"));
        // The priority of 4 is read back as a double, hence the small tolerance.
        assertEquals(4, node.getDoubleAttribute("Priority"), 0.0001);
    }

    @Test
    void modifyDistributionChangesThePriority() throws Exception {
        String key = distribute("ITEM1", "DRM", 1);
        // modifyDistribution returns no element; the read that follows shows Priority going from 1
        // to 5 while ShipnodeKey stays NODE1.
        assertNull(api("modifyDistribution", "<ItemShipNode ItemShipNodeKey=\"" + key + "\" ItemId=\"ITEM1\" ShipnodeKey=\"NODE1\" Priority=\"5\"/>"));
        YFCElement node = api("getDistribution", "<ItemShipNode ItemShipNodeKey=\"" + key + "\"/>");
        assertEquals(5, node.getDoubleAttribute("Priority"), 0.0001);
        assertEquals("NODE1", node.getAttribute("ShipnodeKey"));
    }

    @Test
    void deleteDistributionRemovesTheRow() throws Exception {
        String key = distribute("ITEM1", "DRD", 1);
        api("deleteDistribution", "<ItemShipNode ItemShipNodeKey=\"" + key + "\"/>");
        // DRD is used only here, so an empty list means the one row created above is gone.
        assertEquals(0, values(distributions("DRD"), "ItemShipNode", "ItemShipNodeKey").size());
    }

    @Test
    void aDistributionNeedsAKnownShipNodeOrASourceOrganizationButNotBoth() throws Exception {
        // Three refused cases: neither a ship node nor SourceFromOrganization, an unknown node
        // NOPE, and both a node and a source organization at once.
        assertEquals("YFS10460", errorCode("createDistribution", "<ItemShipNode ItemId=\"ITEM1\" OwnerKey=\"DEFAULT\" DistributionRuleId=\"DRX\"/>"));
        assertEquals("YFS10145", errorCode("createDistribution",
                "<ItemShipNode ItemId=\"ITEM1\" ShipnodeKey=\"NOPE\" OwnerKey=\"DEFAULT\" DistributionRuleId=\"DRX\"/>"));
        assertEquals("YCP0059", errorCode("createDistribution", "<ItemShipNode ItemId=\"ITEM1\" ShipnodeKey=\"NODE1\""
                + " SourceFromOrganization=\"DEFAULT\" OwnerKey=\"DEFAULT\" DistributionRuleId=\"DRX\"/>"));
        // None of the three refused calls left a row in DRX.
        assertEquals(0, values(distributions("DRX"), "ItemShipNode", "ItemShipNodeKey").size());
    }

    @Test
    void distributionSetupListsTheNodesOfTheRuleWithTheirPriority() throws Exception {
        distribute("ITEM1", "DRS", 2);
        api("createDistribution", "<ItemShipNode ItemId=\"ITEM1\" ShipnodeKey=\"NODE2\" OwnerKey=\"DEFAULT\" DistributionRuleId=\"DRS\""
                + " Priority=\"1\" ActiveFlag=\"Y\"/>");
        // The open request is finished at each use with a rule id and the closing of the tag.
        String in = "<getDistributionSetup ItemID=\"ITEM1\" OrganizationCode=\"DEFAULT\" ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\"";
        YFCElement nodes = api("getDistributionSetup", in + " DistributionRuleId=\"DRS\"/>").getChildElement("ShipNodes");
        // NODE2, with priority 1, is listed before NODE1, with priority 2, although it was created
        // later, so nodes come in ascending priority; priorities come back as decimal strings.
        assertEquals(List.of("NODE2", "NODE1"), values(nodes, "ShipNode", "ShipNode"));
        assertEquals(List.of("1.0", "2.0"), values(nodes, "ShipNode", "Priority"));
        // A rule id with no distributions yields no ShipNode entries rather than an error.
        assertEquals(0, values(api("getDistributionSetup", in + " DistributionRuleId=\"NONE\"/>").getChildElement("ShipNodes"),
                "ShipNode", "ShipNode").size());
        // A request with a different root and without DistributionRuleId, ProductClass or
        // UnitOfMeasure is refused with YFS10013.
        assertEquals("YFS10013", errorCode("getDistributionSetup", "<Setup ItemID=\"ITEM1\" OrganizationCode=\"DEFAULT\"/>"));
    }

    @Test
    void aNodeWithStockKeepsThePriorityOfTheDistribution() throws Exception {
        distribute("STOCKITEM", "DRSTOCK", 3);
        String item = " ItemID=\"STOCKITEM\" OrganizationCode=\"DEFAULT\" ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\"";
        // Puts 7 units of ONHAND supply for STOCKITEM at NODE1 before the setup is read.
        api("adjustInventory", "<Items><Item" + item + " ShipNode=\"NODE1\" SupplyType=\"ONHAND\" Quantity=\"7\""
                + " AdjustmentType=\"ADJUSTMENT\"/></Items>");
        YFCElement node = api("getDistributionSetup", "<getDistributionSetup" + item + " DistributionRuleId=\"DRSTOCK\"/>")
                .getChildElement("ShipNodes").getChildElement("ShipNode");
        // Setup reports the 7 units as available and still the priority 3 of the distribution, so
        // stock at a node does not change its priority.
        assertEquals(7, node.getDoubleAttribute("AvailableQty"), 0.0001);
        assertEquals(3, node.getDoubleAttribute("Priority"), 0.0001);
    }

    // Distribution rules.

    private static final String RULE = "<DistributionRule OwnerKey=\"DEFAULT\" Purpose=\"SOURCING\" ItemGroupCode=\"PROD\" ";

    @Test
    void manageDistributionRuleCreatesThenChangesTheSameRule() throws Exception {
        // The second call with the same id changes the rule instead of adding one: the list holds
        // a single DR_A whose description is the later "two".
        api("manageDistributionRule", RULE + "DistributionRuleId=\"DR_A\" Description=\"one\"/>");
        api("manageDistributionRule", RULE + "DistributionRuleId=\"DR_A\" Description=\"two\"/>");
        YFCElement list = api("getDistributionRuleList", "<DistributionRule OwnerKey=\"DEFAULT\" DistributionRuleId=\"DR_A\"/>");
        assertEquals(List.of("DR_A"), values(list, "DistributionRule", "DistributionRuleId"));
        assertEquals(List.of("two"), values(list, "DistributionRule", "Description"));
    }

    @Test
    void aRuleIsDeletedUnlessASourcingRuleUsesIt() throws Exception {
        api("manageDistributionRule", RULE + "DistributionRuleId=\"DR_B\"/>");
        // A delete returns no element and removes the row, which the direct count confirms.
        assertNull(api("manageDistributionRule", RULE + "DistributionRuleId=\"DR_B\" Operation=\"Delete\"/>"));
        assertEquals(0, count("SELECT COUNT(*) FROM YFS_DISTRIBUTION_RULE WHERE DISTRIBUTION_RULE_ID = ?", "DR_B"));
        // DR_USED comes from the seed; its delete is refused with INV10035 and its one row is
        // still there afterwards.
        assertEquals("INV10035", errorCode("manageDistributionRule", RULE + "DistributionRuleId=\"DR_USED\" Operation=\"Delete\"/>"));
        assertEquals(1, count("SELECT COUNT(*) FROM YFS_DISTRIBUTION_RULE WHERE DISTRIBUTION_RULE_ID = ?", "DR_USED"));
    }

    @Test
    void aRuleNeedsAKnownOwnerAndValidPurposeGroupAndFlag() throws Exception {
        // An unknown DefaultFlag Q, Purpose SELLING and ItemGroupCode ZZ are each refused with the
        // same code YFS10190, while an unknown owner has its own code.
        assertEquals("YFS10190", errorCode("manageDistributionRule", RULE + "DistributionRuleId=\"DR_X\" DefaultFlag=\"Q\"/>"));
        assertEquals("YFS10190", errorCode("manageDistributionRule",
                "<DistributionRule OwnerKey=\"DEFAULT\" Purpose=\"SELLING\" ItemGroupCode=\"PROD\" DistributionRuleId=\"DR_X\"/>"));
        assertEquals("YFS10190", errorCode("manageDistributionRule",
                "<DistributionRule OwnerKey=\"DEFAULT\" Purpose=\"SOURCING\" ItemGroupCode=\"ZZ\" DistributionRuleId=\"DR_X\"/>"));
        assertEquals("YFS10395", errorCode("manageDistributionRule",
                "<DistributionRule OwnerKey=\"NOPE\" Purpose=\"SOURCING\" ItemGroupCode=\"PROD\" DistributionRuleId=\"DR_X\"/>"));
        // A root other than DistributionRule, with no purpose or group, is refused with INV10003.
        assertEquals("INV10003", errorCode("manageDistributionRule", "<Rule OwnerKey=\"DEFAULT\" DistributionRuleId=\"DR_X\"/>"));
        // None of the DR_X attempts wrote a row.
        assertEquals(0, count("SELECT COUNT(*) FROM YFS_DISTRIBUTION_RULE WHERE DISTRIBUTION_RULE_ID = ?", "DR_X"));
        // Listing rules for an unknown owner is refused rather than answered with an empty list;
        // generateSerialNumbers expects the same code for an unknown organization.
        assertEquals("INV80_036", errorCode("getDistributionRuleList", "<DistributionRule OwnerKey=\"NOPE\"/>"));
    }

    // Inventory node controls.

    private static final String CONTROL = "<InventoryNodeControl OrganizationCode=\"DEFAULT\" Node=\"NODE1\" ItemID=\"ITEM2\""
            + " UnitOfMeasure=\"EACH\" ProductClass=\"GOOD\" ";

    /**
     * Lists the controls of ITEM2 at NODE1 for DEFAULT, the same item and node the CONTROL prefix
     * writes.
     */
    private static YFCElement controls() throws Exception {
        return api("getInventoryNodeControlList", "<InventoryNodeControl OrganizationCode=\"DEFAULT\" Node=\"NODE1\" ItemID=\"ITEM2\"/>");
    }

    @Test
    void aNodeControlHoldsTheItemUntilItsPictureIsCorrect() throws Exception {
        // Two calls for the same item and node: the second, with an earlier till date, replaces
        // the first, so the list holds one row carrying the later call's date.
        api("manageInventoryNodeControl", CONTROL + "StartDate=\"2020-01-01T00:00:00\" InvPictureIncorrectTillDate=\"2099-01-01T00:00:00\"/>");
        api("manageInventoryNodeControl", CONTROL + "StartDate=\"2020-01-01T00:00:00\" InvPictureIncorrectTillDate=\"2098-06-30T00:00:00\"/>");
        YFCElement list = controls();
        // No NodeControlType was sent, yet the control is listed as ON_HOLD;
        // InvPictureIncorrectNow is Y because the start date lies in the past and the till date in
        // the future.
        assertEquals(List.of("ON_HOLD"), values(list, "InventoryNodeControl", "NodeControlType"));
        assertEquals("2098-06-30T00:00:00", list.getChildElement("InventoryNodeControl").getAttribute("InvPictureIncorrectTillDate"));
        assertEquals("Y", list.getChildElement("InventoryNodeControl").getAttribute("InvPictureIncorrectNow"));
        // InventoryPictureCorrect="Y" removes the control entirely, leaving an empty list.
        api("manageInventoryNodeControl", CONTROL + "InventoryPictureCorrect=\"Y\"/>");
        assertEquals(0, values(controls(), "InventoryNodeControl", "Node").size());
    }

    @Test
    void aCorrectPictureForAllItemsAtTheNodeLiftsEveryItemsHold() throws Exception {
        for (String item : List.of("ITEM1", "PRODITEM")) {
            api("manageInventoryNodeControl", "<InventoryNodeControl OrganizationCode=\"DEFAULT\" Node=\"NODE1\" ItemID=\"" + item
                    + "\" UnitOfMeasure=\"EACH\" ProductClass=\"GOOD\" StartDate=\"2020-01-01T00:00:00\""
                    + " InvPictureIncorrectTillDate=\"2099-01-01T00:00:00\"/>");
        }
        String list = "<InventoryNodeControl OrganizationCode=\"DEFAULT\" Node=\"NODE1\" ItemID=\"%s\"/>";
        // Confirms the PRODITEM hold exists before lifting, so the later empty list proves a
        // removal.
        assertEquals(1, values(api("getInventoryNodeControlList", String.format(list, "PRODITEM")), "InventoryNodeControl", "Node").size());
        // This request names no item, and it lifts the hold of every item at NODE1, not just one.
        api("manageInventoryNodeControl", "<InventoryNodeControl OrganizationCode=\"DEFAULT\" Node=\"NODE1\""
                + " InventoryPictureCorrectForAllItemsAtNode=\"Y\"/>");
        for (String item : List.of("ITEM1", "PRODITEM")) {
            assertEquals(0, values(api("getInventoryNodeControlList", String.format(list, item)), "InventoryNodeControl", "Node").size());
        }
    }

    @Test
    void aNodeControlNeedsANodeATillDateAndAKnownType() throws Exception {
        // A missing till date is refused with INV10008; a missing Node below gets the same code.
        assertEquals("INV10008", errorCode("manageInventoryNodeControl", CONTROL + "StartDate=\"2020-01-01T00:00:00\"/>"));
        // An unknown NodeControlType is refused even when the dates are valid.
        assertEquals("INV77_001", errorCode("manageInventoryNodeControl", CONTROL + "NodeControlType=\"BAD\" StartDate=\"2020-01-01T00:00:00\""
                + " InvPictureIncorrectTillDate=\"2099-01-01T00:00:00\"/>"));
        assertEquals("INV10008", errorCode("manageInventoryNodeControl", "<InventoryNodeControl OrganizationCode=\"DEFAULT\" ItemID=\"ITEM2\""
                + " InvPictureIncorrectTillDate=\"2099-01-01T00:00:00\"/>"));
        // None of the refused calls left a control for ITEM2.
        assertEquals(0, values(controls(), "InventoryNodeControl", "Node").size());
    }

    // Inventory monitor rules.

    private static List<String> monitorRules(String attr) throws Exception {
        // Returns one attribute of every DEFAULT monitor rule in list order; the whole-list
        // assertions expect MR1 to be DEFAULT's only rule at those points.
        return values(api("getInventoryMonitorRulesList", "<InventoryMonitorRules OrganizationCode=\"DEFAULT\"/>"), "InventoryMonitorRules", attr);
    }

    private static final String MONITOR = "<InventoryMonitorRules OrganizationCode=\"DEFAULT\" ";

    @Test
    void manageInventoryMonitorRuleCreatesThenChangesTheRule() throws Exception {
        // The created rule comes back with type ACTION although no type was sent.
        YFCElement rule = api("manageInventoryMonitorRule", MONITOR + "InventoryMonitorRule=\"MR1\" LeadTimeLevel1Qty=\"30\""
                + " LeadTimeLevel2Qty=\"20\" LeadTimeLevel3Qty=\"10\"/>");
        assertEquals("ACTION", rule.getAttribute("InventoryMonitorRuleType"));
        // Only level 1 is sent: it becomes 40.0 while level 2 keeps 20.0, so attributes left out
        // keep their stored values.
        api("manageInventoryMonitorRule", MONITOR + "InventoryMonitorRule=\"MR1\" LeadTimeLevel1Qty=\"40\"/>");
        assertEquals(List.of("MR1"), monitorRules("InventoryMonitorRule"));
        assertEquals(List.of("40.0"), monitorRules("LeadTimeLevel1Qty"));
        assertEquals(List.of("20.0"), monitorRules("LeadTimeLevel2Qty"));
        // After the delete, DEFAULT has no monitor rule left.
        api("deleteInventoryMonitorRule", MONITOR + "InventoryMonitorRule=\"MR1\"/>");
        assertEquals(List.of(), monitorRules("InventoryMonitorRule"));
    }

    @Test
    void aMonitorRuleNeedsItsNameDescendingLevelsAndAKnownProcurementLevel() throws Exception {
        // A rule without its InventoryMonitorRule name is refused with YFS10364.
        assertEquals("YFS10364", errorCode("manageInventoryMonitorRule", MONITOR + "LeadTimeLevel1Qty=\"30\"/>"));
        // Level 2 at 40 above level 1 at 30 breaks the descending order and is refused.
        assertEquals("INV71_14", errorCode("manageInventoryMonitorRule", MONITOR + "InventoryMonitorRule=\"MR2\" LeadTimeLevel1Qty=\"30\""
                + " LeadTimeLevel2Qty=\"40\"/>"));
        // Beyond-lead-time levels rising from 5 to 6 are refused with the same code as rising
        // lead-time levels.
        assertEquals("INV71_14", errorCode("manageInventoryMonitorRule", MONITOR + "InventoryMonitorRule=\"MR2\" BeyondLeadTimeLevel2Qty=\"5\""
                + " BeyondLeadTimeLevel3Qty=\"6\"/>"));
        // ConsiderProcurementAtLevel 4 is refused with INV95_001.
        assertEquals("INV95_001", errorCode("manageInventoryMonitorRule", MONITOR + "InventoryMonitorRule=\"MR2\" ConsiderProcurementAtLevel=\"4\"/>"));
        // MR2 was never created by any of the refused calls.
        assertFalse(monitorRules("InventoryMonitorRule").contains("MR2"));
    }

    // Inventory alerts.

    private static final String ALERTS = "<InventoryAlerts OrganizationCode=\"DEFAULT\"";

    @Test
    void getInventoryAlertsListGroupsTheAlertsByItem() throws Exception {
        YFCElement list = api("getInventoryAlertsList", ALERTS + "/>");
        // Only DEFAULT's alerts are listed, not those of another organization's item (rules-seed.sql).
        assertEquals(1, list.getIntAttribute("TotalInventoryItemList"));
        // Alerts are grouped under one InventoryItem per item, each holding an
        // InventoryAlertsList.
        YFCElement item = list.getChildElement("InventoryItem");
        assertEquals("PRODITEM", item.getAttribute("ItemID"));
        List<String> keys = values(item.getChildElement("InventoryAlertsList"), "InventoryAlerts", "InventoryAlertKey");
        assertEquals(2, keys.size());
        // Both keys must be present, in whichever order the list returns them.
        assertEquals(true, keys.containsAll(List.of("ALERT_NODE1", "ALERT_DR2")));
    }

    /**
     * Returns the alert keys of the first item group only, or an empty list when no item group
     * matches the filter.
     */
    private static List<String> alertKeys(String xml) throws Exception {
        YFCElement item = api("getInventoryAlertsList", xml).getChildElement("InventoryItem");
        return item == null ? List.of() : values(item.getChildElement("InventoryAlertsList"), "InventoryAlerts", "InventoryAlertKey");
    }

    @Test
    void alertsAreFilteredByNodeOrDistributionRuleAndByItems() throws Exception {
        // A node filter keeps only ALERT_NODE1 and a rule filter only ALERT_DR2, so neither filter
        // lets the other kind of alert through.
        assertEquals(List.of("ALERT_NODE1"), alertKeys(ALERTS + " Node=\"NODE1\"/>"));
        assertEquals(List.of("ALERT_DR2"), alertKeys(ALERTS + " DistributionRuleId=\"DR2\"/>"));
        // The leading ">" closes the open ALERTS tag, then the body adds one item filter and the
        // closing tag.
        String items = "><InventoryItems><InventoryItem ItemID=\"%s\" UnitOfMeasure=\"EACH\" ProductClass=\"GOOD\"/></InventoryItems></InventoryAlerts>";
        assertEquals(2, alertKeys(ALERTS + String.format(items, "PRODITEM")).size());
        // ITEM2 has no alerts, so no item group comes back.
        assertEquals(List.of(), alertKeys(ALERTS + String.format(items, "ITEM2")));
        // A request without OrganizationCode is refused with YFS10435.
        assertEquals("YFS10435", errorCode("getInventoryAlertsList", "<InventoryAlerts Node=\"NODE1\"/>"));
    }

    // Inventory activities.

    private static int activities(String itemId, String flag) throws Exception {
        // Counts activity rows joined to their inventory item by key, so it can filter by item id;
        // the node is fixed to NODE1.
        return count("SELECT COUNT(*) FROM YFS_INVENTORY_ACTIVITY A, YFS_INVENTORY_ITEM I WHERE A.INVENTORY_ITEM_KEY = I.INVENTORY_ITEM_KEY"
                + " AND I.ITEM_ID = ? AND A.PROCESSED_FLAG = ? AND A.NODE_KEY = 'NODE1'", itemId, flag);
    }

    private static final String ACTIVITY = "<InventoryActivity OrganizationCode=\"DEFAULT\" ItemID=\"PRODITEM\" UnitOfMeasure=\"EACH\""
            + " ProductClass=\"GOOD\" ";

    @Test
    void createInventoryActivityRecordsAnUnprocessedActivityAtTheNode() throws Exception {
        // The count is taken relative to a before value because another test also records PRODITEM
        // activities at NODE1 without a ProcessedFlag, and those rows come back with "N".
        int before = activities("PRODITEM", "N");
        YFCElement act = api("createInventoryActivity", ACTIVITY + "Node=\"NODE1\"/>").getChildElement("InventoryActivity");
        assertEquals("NODE1", act.getAttribute("Node"));
        assertEquals("N", act.getAttribute("ProcessedFlag"));
        assertEquals("PRODITEM", act.getAttribute("ItemID"));
        assertEquals(before + 1, activities("PRODITEM", "N"));
    }

    @Test
    void anActivityForADistributionRuleIsRecordedAtEachOfItsNodes() throws Exception {
        distribute("PRODITEM", "DRACT", 1);
        // Rule DRACT has only NODE1, so exactly one activity comes back, one per node of the rule.
        YFCElement list = api("createInventoryActivity", ACTIVITY + "DistributionRuleId=\"DRACT\"/>");
        assertEquals(List.of("NODE1"), values(list, "InventoryActivity", "Node"));
    }

    @Test
    void activitiesForAllItemsAtANodeCoverTheItemsWithSupplyThere() throws Exception {
        // Reads the example adjustment, with the path resolved from the working directory, to put
        // supply at NODE1 first.
        api("adjustInventory", Files.readString(Path.of("examples/adjustInventory.xml")));
        // Flag F keeps these rows apart from the "N" rows other tests write, so the counts below
        // see only this call.
        api("createInventoryActivity", "<InventoryActivity OrganizationCode=\"DEFAULT\" Node=\"NODE1\" CreateForInvItemsAtNode=\"Y\""
                + " ProcessedFlag=\"F\"/>");
        // ITEM1 and ITEM2 get one activity each, and PRODITEM gets none.
        assertEquals(1, activities("ITEM1", "F"));
        assertEquals(1, activities("ITEM2", "F"));
        assertEquals(0, activities("PRODITEM", "F"));
    }

    @Test
    void anActivityNeedsAnInventoryItem() throws Exception {
        // An unknown item is refused with YFS10437; a request naming no item and not asking for
        // all items at the node gets YFS10364.
        assertEquals("YFS10437", errorCode("createInventoryActivity", "<InventoryActivity OrganizationCode=\"DEFAULT\" ItemID=\"NOPE\""
                + " UnitOfMeasure=\"EACH\" ProductClass=\"GOOD\" Node=\"NODE1\"/>"));
        assertEquals("YFS10364", errorCode("createInventoryActivity", "<InventoryActivity OrganizationCode=\"DEFAULT\" Node=\"NODE1\"/>"));
    }

    // Item status rules.

    private static final String STATUS = "<ItemStatusRules OwnerKey=\"DEFAULT\" ShipnodeKey=\"NODE1\" ItemId=\"PRODITEM\" ";

    /**
     * Lists DEFAULT's PRODITEM status rules across all nodes.
     */
    private static YFCElement statusRules() throws Exception {
        return api("getItemStatusRulesList", "<ItemStatusRules OwnerKey=\"DEFAULT\" ItemId=\"PRODITEM\"/>");
    }

    @Test
    void manageItemStatusRulesCreatesThenChangesTheItemsRuleAtTheNode() throws Exception {
        // The create returns the rule with its RuleKey, kept to check that the update below reuses
        // it.
        String key = api("manageItemStatusRules", STATUS + "MaximumQty1=\"100\" MinimumQty1=\"5\" MinAction1=\"REORDER\"/>")
                .getAttribute("RuleKey");
        // Same owner, node and item: the same key stays, MaximumQty1 becomes 90, and the unsent
        // MinAction1 keeps REORDER.
        api("manageItemStatusRules", STATUS + "MaximumQty1=\"90\"/>");
        YFCElement rule = statusRules().getChildElement("ItemStatusRules");
        assertEquals(key, rule.getAttribute("RuleKey"));
        assertEquals(90, rule.getDoubleAttribute("MaximumQty1"), 0.0001);
        assertEquals("REORDER", rule.getAttribute("MinAction1"));
        // The delete is addressed by owner, node and item, not by key, and returns no element.
        assertNull(api("manageItemStatusRules", STATUS + "Operation=\"Delete\"/>"));
        assertEquals(0, values(statusRules(), "ItemStatusRules", "RuleKey").size());
    }

    @Test
    void anItemStatusRuleNeedsAnInventoryOwnerAKnownNodeAProductItemAndKnownActions() throws Exception {
        // OwnerKey NODE1 is refused with the same code the rule test expects for an unknown owner.
        assertEquals("YFS10395", errorCode("manageItemStatusRules", "<ItemStatusRules OwnerKey=\"NODE1\" ShipnodeKey=\"NODE1\" ItemId=\"PRODITEM\"/>"));
        assertEquals("YFS10048", errorCode("manageItemStatusRules", "<ItemStatusRules OwnerKey=\"DEFAULT\" ShipnodeKey=\"NOPE\" ItemId=\"PRODITEM\"/>"));
        // ITEM1 is refused with YFS10345 where PRODITEM is accepted.
        assertEquals("YFS10345", errorCode("manageItemStatusRules", "<ItemStatusRules OwnerKey=\"DEFAULT\" ShipnodeKey=\"NODE1\" ItemId=\"ITEM1\"/>"));
        assertEquals("YFS10423", errorCode("manageItemStatusRules", STATUS + "MaxAction2=\"NOPE\"/>"));
        // A negative minimum quantity is refused with YFS10190.
        assertEquals("YFS10190", errorCode("manageItemStatusRules", STATUS + "MinimumQty2=\"-1\"/>"));
        // None of the refused calls wrote a rule.
        assertEquals(0, values(statusRules(), "ItemStatusRules", "RuleKey").size());
    }

    // Item node velocities.

    @Test
    void getItemNodeVelocityListFindsTheItemsVelocityAtTheNode() throws Exception {
        String in = "<ItemNodeVelocity ShipNode=\"NODE1\"><InventoryItem ItemID=\"%s\" InventoryOrganizationCode=\"DEFAULT\""
                + " UnitOfMeasure=\"EACH\" ProductClass=\"GOOD\"/></ItemNodeVelocity>";
        YFCElement list = api("getItemNodeVelocityList", String.format(in, "PRODITEM"));
        // The seed gives PRODITEM a velocity of 12 at NODE1; ITEM2 has none there.
        assertEquals(List.of("12.0"), values(list, "ItemNodeVelocity", "QuantityInMaxWindow"));
        assertEquals(List.of(), values(api("getItemNodeVelocityList", String.format(in, "ITEM2")), "ItemNodeVelocity", "ShipNode"));
        // A request with no ShipNode and no organization is refused with YFS10364.
        assertEquals("YFS10364", errorCode("getItemNodeVelocityList", "<ItemNodeVelocity><InventoryItem ItemID=\"PRODITEM\"/></ItemNodeVelocity>"));
    }

    @Test
    void manageItemNodeVelocityCreatesThenDeletesTheVelocityOfADate() throws Exception {
        // The slot takes either a quantity or Operation; node, date and item are fixed, so every
        // call targets the same velocity.
        String in = "<ItemNodeVelocities><ItemNodeVelocity ShipNode=\"NODE1\" VelocityDate=\"2026-02-01\" %s>"
                + "<InventoryItem ItemID=\"PRODITEM\" InventoryOrganizationCode=\"DEFAULT\" UnitOfMeasure=\"EACH\""
                + " ProductClass=\"GOOD\"/></ItemNodeVelocity></ItemNodeVelocities>";
        api("manageItemNodeVelocity", String.format(in, "QuantityInMaxWindow=\"4\""));
        assertEquals(1, count("SELECT COUNT(*) FROM YFS_ITEM_NODE_VELOCITY WHERE QUANTITY_IN_MAX_WINDOW = 4"));
        // The same item, node and date again changes that velocity.
        api("manageItemNodeVelocity", String.format(in, "QuantityInMaxWindow=\"9\""));
        String day = "SELECT COUNT(*) FROM YFS_ITEM_NODE_VELOCITY WHERE VELOCITY_DATE = DATE '2026-02-01'";
        assertEquals(1, count(day + " AND QUANTITY_IN_MAX_WINDOW = 9"));
        // The date still has exactly one row after the second call, so it updated rather than
        // inserted.
        assertEquals(1, count(day));
        api("manageItemNodeVelocity", String.format(in, "Operation=\"Delete\""));
        // The delete leaves no row for that date.
        assertEquals(0, count(day));
    }

    // Serials.

    @Test
    void getSerialListListsTheSerialsAtTheNode() throws Exception {
        YFCElement all = api("getSerialList", "<Serial ShipNode=\"NODE1\" AtNode=\"Y\"/>");
        // Serials come in string order, so "100" follows "0102" because the character '0' sorts
        // before '1'.
        assertEquals(List.of("0100", "0101", "0102", "100"), values(all, "Serial", "SerialNo"));
        // A serial number alone, with no node, finds the global key SER0101.
        assertEquals(List.of("SER0101"), values(api("getSerialList", "<Serial SerialNo=\"0101\"/>"), "Serial", "GlobalSerialKey"));
        String ofItem = "<Serial AtNode=\"Y\"><InventoryItem ItemID=\"%s\" OrganizationCode=\"DEFAULT\"/></Serial>";
        // PRODITEM has four serials at a node, the same four listed at NODE1.
        assertEquals(4, values(api("getSerialList", String.format(ofItem, "PRODITEM")), "Serial", "SerialNo").size());
        assertEquals(List.of(), values(api("getSerialList", String.format(ofItem, "ITEM2")), "Serial", "SerialNo"));
    }

    @Test
    void getSerialNumbersReturnsTheSerialsOfTheRangeAtTheNodeOfItsLength() throws Exception {
        YFCElement list = api("getSerialNumbers", "<Serial OrganizationCode=\"DEFAULT\" ItemID=\"PRODITEM\" UnitOfMeasure=\"EACH\""
                + " ProductClass=\"GOOD\" ShipNodeKey=\"NODE1\"><SerialElem FromSerialNo=\"0100\" ToSerialNo=\"0103\"/></Serial>");
        // 0103 has no serial at the node, and "100" is left out since it has three characters
        // where the range bounds have four, leaving three records.
        assertEquals(List.of("0100", "0101", "0102"), values(list, "Serial", "SerialNo"));
        assertEquals(3, list.getIntAttribute("TotalNumberOfRecords"));
    }

    private static String serials(String from, String to) {
        // Builds a generateSerialNumbers request for ITEM1 under DEFAULT with one SerialElem range
        // and no ProductClass.
        return "<Serial OrganizationCode=\"DEFAULT\" ItemID=\"ITEM1\" UnitOfMeasure=\"EACH\"><SerialElem FromSerialNo=\"" + from
                + "\" ToSerialNo=\"" + to + "\"/></Serial>";
    }

    @Test
    void generateSerialNumbersGivesTheZeroPaddedSequence() throws Exception {
        YFCElement list = api("generateSerialNumbers", serials("0098", "0102"));
        // 0098 to 0102 gives five numbers, keeping the width of four across the carry from 0099 to
        // 0100.
        assertEquals(List.of("0098", "0099", "0100", "0101", "0102"), values(list, "SerialNo", "SerialNo"));
        assertEquals(5, list.getIntAttribute("TotalNumberOfRecords"));
    }

    @Test
    void generatedSerialsNeedANumericIncreasingRangeOfOneLength() throws Exception {
        // A range running downward is refused with INV80_040.
        assertEquals("INV80_040", errorCode("generateSerialNumbers", serials("0102", "0098")));
        // Bounds of three and four characters are refused even though 98 is below 102.
        assertEquals("INV80_045", errorCode("generateSerialNumbers", serials("098", "0102")));
        // Non-digit bounds are refused with INV80_038, and an empty start below with INV80_043.
        assertEquals("INV80_038", errorCode("generateSerialNumbers", serials("00A1", "00A9")));
        assertEquals("INV80_043", errorCode("generateSerialNumbers", serials("", "0102")));
        // An unknown organization is refused with the same code as an unknown owner in
        // getDistributionRuleList.
        assertEquals("INV80_036", errorCode("generateSerialNumbers", "<Serial OrganizationCode=\"NOPE\" ItemID=\"ITEM1\"><SerialElem"
                + " FromSerialNo=\"1\" ToSerialNo=\"2\"/></Serial>"));
    }
}
