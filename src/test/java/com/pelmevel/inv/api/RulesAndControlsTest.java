package com.pelmevel.inv.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.pelmevel.platform.Launcher;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Distributions, distribution rules, node controls, monitor and item status rules, alerts, inventory activities,
 * velocities and serials through the start, on the examples' seed and src/test/resources/rules-seed.sql.
 */
class RulesAndControlsTest {
    private static final String DB = "jdbc:h2:mem:rules;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1";

    @TempDir
    static Path dir;

    private static int inputs;

    @BeforeAll
    static void database() {
        System.setProperty("yfs.db.url", DB);
        System.setProperty("yfs.seed", "examples/seed.sql,src/test/resources/rules-seed.sql");
    }

    /** Runs the API on the input and returns its output's root element (null for none); the exit code must be the one expected. */
    private static YFCElement run(int expectedExit, String api, String xml) throws Exception {
        Path in = dir.resolve("in" + (++inputs) + ".xml");
        Files.writeString(in, xml);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int exit = Launcher.run(new String[] { "api", api, in.toString() }, new PrintStream(out, true, StandardCharsets.UTF_8));
        String text = out.toString(StandardCharsets.UTF_8);
        assertEquals(expectedExit, exit, api + ": " + text);
        return text.isBlank() ? null : YFCDocument.getDocumentFor(text).getDocumentElement();
    }

    private static YFCElement ok(String api, String xml) throws Exception {
        return run(0, api, xml);
    }

    /** The code of the last error of the output (an error may come with details of its own). */
    private static String error(String api, String xml) throws Exception {
        List<String> codes = values(run(1, api, xml), "Error", "ErrorCode");
        return codes.get(codes.size() - 1);
    }

    /** The attribute of each child element of the given name, in order. */
    private static List<String> values(YFCElement parent, String child, String attr) {
        List<String> l = new ArrayList<String>();
        for (YFCElement e : parent.getChildren(child)) {
            l.add(e.getAttribute(attr));
        }
        return l;
    }

    private static int count(String sql, String... binds) throws Exception {
        try (Connection c = DriverManager.getConnection(DB, "sa", ""); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < binds.length; i++) {
                ps.setString(i + 1, binds[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    private static YFCElement distributions(String rule) throws Exception {
        return ok("getDistributionList", "<ItemShipNode OwnerKey=\"DEFAULT\" DistributionRuleId=\"" + rule + "\"/>");
    }

    private static String distribute(String item, String rule, int priority) throws Exception {
        ok("createDistribution", "<ItemShipNode ItemId=\"" + item + "\" ShipnodeKey=\"NODE1\" OwnerKey=\"DEFAULT\" DistributionRuleId=\""
                + rule + "\" Priority=\"" + priority + "\" ActiveFlag=\"Y\"/>");
        return distributions(rule).getChildElement("ItemShipNode").getAttribute("ItemShipNodeKey");
    }

    // Distributions (item ship nodes).

    @Test
    void createDistributionAddsTheNodeToTheRuleWithDefaultDates() throws Exception {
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
        YFCElement node = ok("getDistribution", "<ItemShipNode ItemShipNodeKey=\"" + key + "\"/>");
        assertEquals("ITEM2", node.getAttribute("ItemId"));
        assertEquals(4, node.getDoubleAttribute("Priority"), 0.0001);
    }

    @Test
    void modifyDistributionChangesThePriority() throws Exception {
        String key = distribute("ITEM1", "DRM", 1);
        assertNull(ok("modifyDistribution", "<ItemShipNode ItemShipNodeKey=\"" + key + "\" ItemId=\"ITEM1\" ShipnodeKey=\"NODE1\" Priority=\"5\"/>"));
        YFCElement node = ok("getDistribution", "<ItemShipNode ItemShipNodeKey=\"" + key + "\"/>");
        assertEquals(5, node.getDoubleAttribute("Priority"), 0.0001);
        assertEquals("NODE1", node.getAttribute("ShipnodeKey"));
    }

    @Test
    void deleteDistributionRemovesTheRow() throws Exception {
        String key = distribute("ITEM1", "DRD", 1);
        ok("deleteDistribution", "<ItemShipNode ItemShipNodeKey=\"" + key + "\"/>");
        assertEquals(0, values(distributions("DRD"), "ItemShipNode", "ItemShipNodeKey").size());
    }

    @Test
    void aDistributionNeedsAKnownShipNodeOrASourceOrganizationButNotBoth() throws Exception {
        assertEquals("YFS10460", error("createDistribution", "<ItemShipNode ItemId=\"ITEM1\" OwnerKey=\"DEFAULT\" DistributionRuleId=\"DRX\"/>"));
        assertEquals("YFS10145", error("createDistribution",
                "<ItemShipNode ItemId=\"ITEM1\" ShipnodeKey=\"NOPE\" OwnerKey=\"DEFAULT\" DistributionRuleId=\"DRX\"/>"));
        assertEquals("YCP0059", error("createDistribution", "<ItemShipNode ItemId=\"ITEM1\" ShipnodeKey=\"NODE1\""
                + " SourceFromOrganization=\"DEFAULT\" OwnerKey=\"DEFAULT\" DistributionRuleId=\"DRX\"/>"));
        assertEquals(0, values(distributions("DRX"), "ItemShipNode", "ItemShipNodeKey").size());
    }

    @Test
    void distributionSetupListsTheNodesOfTheRuleWithTheirPriority() throws Exception {
        distribute("ITEM1", "DRS", 2);
        String in = "<getDistributionSetup ItemID=\"ITEM1\" OrganizationCode=\"DEFAULT\" ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\"";
        YFCElement nodes = ok("getDistributionSetup", in + " DistributionRuleId=\"DRS\"/>").getChildElement("ShipNodes");
        assertEquals(List.of("NODE1"), values(nodes, "ShipNode", "ShipNode"));
        assertEquals(2, nodes.getChildElement("ShipNode").getDoubleAttribute("Priority"), 0.0001);
        assertEquals(0, values(ok("getDistributionSetup", in + " DistributionRuleId=\"NONE\"/>").getChildElement("ShipNodes"),
                "ShipNode", "ShipNode").size());
        assertEquals("YFS10013", error("getDistributionSetup", "<Setup ItemID=\"ITEM1\" OrganizationCode=\"DEFAULT\"/>"));
    }

    // Distribution rules.

    private static final String RULE = "<DistributionRule OwnerKey=\"DEFAULT\" Purpose=\"SOURCING\" ItemGroupCode=\"PROD\" ";

    @Test
    void manageDistributionRuleCreatesThenChangesTheSameRule() throws Exception {
        ok("manageDistributionRule", RULE + "DistributionRuleId=\"DR_A\" Description=\"one\"/>");
        ok("manageDistributionRule", RULE + "DistributionRuleId=\"DR_A\" Description=\"two\"/>");
        YFCElement list = ok("getDistributionRuleList", "<DistributionRule OwnerKey=\"DEFAULT\" DistributionRuleId=\"DR_A\"/>");
        assertEquals(List.of("DR_A"), values(list, "DistributionRule", "DistributionRuleId"));
        assertEquals(List.of("two"), values(list, "DistributionRule", "Description"));
    }

    @Test
    void aRuleIsDeletedUnlessASourcingRuleUsesIt() throws Exception {
        ok("manageDistributionRule", RULE + "DistributionRuleId=\"DR_B\"/>");
        assertNull(ok("manageDistributionRule", RULE + "DistributionRuleId=\"DR_B\" Operation=\"Delete\"/>"));
        assertEquals(0, count("SELECT COUNT(*) FROM YFS_DISTRIBUTION_RULE WHERE DISTRIBUTION_RULE_ID = ?", "DR_B"));
        assertEquals("INV10035", error("manageDistributionRule", RULE + "DistributionRuleId=\"DR_USED\" Operation=\"Delete\"/>"));
        assertEquals(1, count("SELECT COUNT(*) FROM YFS_DISTRIBUTION_RULE WHERE DISTRIBUTION_RULE_ID = ?", "DR_USED"));
    }

    @Test
    void aRuleNeedsAKnownOwnerAndValidPurposeGroupAndFlag() throws Exception {
        assertEquals("YFS10190", error("manageDistributionRule", RULE + "DistributionRuleId=\"DR_X\" DefaultFlag=\"Q\"/>"));
        assertEquals("YFS10190", error("manageDistributionRule",
                "<DistributionRule OwnerKey=\"DEFAULT\" Purpose=\"SELLING\" ItemGroupCode=\"PROD\" DistributionRuleId=\"DR_X\"/>"));
        assertEquals("YFS10190", error("manageDistributionRule",
                "<DistributionRule OwnerKey=\"DEFAULT\" Purpose=\"SOURCING\" ItemGroupCode=\"ZZ\" DistributionRuleId=\"DR_X\"/>"));
        assertEquals("YFS10395", error("manageDistributionRule",
                "<DistributionRule OwnerKey=\"NOPE\" Purpose=\"SOURCING\" ItemGroupCode=\"PROD\" DistributionRuleId=\"DR_X\"/>"));
        assertEquals("INV10003", error("manageDistributionRule", "<Rule OwnerKey=\"DEFAULT\" DistributionRuleId=\"DR_X\"/>"));
        assertEquals(0, count("SELECT COUNT(*) FROM YFS_DISTRIBUTION_RULE WHERE DISTRIBUTION_RULE_ID = ?", "DR_X"));
        assertEquals("INV80_036", error("getDistributionRuleList", "<DistributionRule OwnerKey=\"NOPE\"/>"));
    }

    // Inventory node controls.

    private static final String CONTROL = "<InventoryNodeControl OrganizationCode=\"DEFAULT\" Node=\"NODE1\" ItemID=\"ITEM2\""
            + " UnitOfMeasure=\"EACH\" ProductClass=\"GOOD\" ";

    private static YFCElement controls() throws Exception {
        return ok("getInventoryNodeControlList", "<InventoryNodeControl OrganizationCode=\"DEFAULT\" Node=\"NODE1\" ItemID=\"ITEM2\"/>");
    }

    @Test
    void aNodeControlHoldsTheItemUntilItsPictureIsCorrect() throws Exception {
        ok("manageInventoryNodeControl", CONTROL + "StartDate=\"2020-01-01T00:00:00\" InvPictureIncorrectTillDate=\"2099-01-01T00:00:00\"/>");
        ok("manageInventoryNodeControl", CONTROL + "StartDate=\"2020-01-01T00:00:00\" InvPictureIncorrectTillDate=\"2098-06-30T00:00:00\"/>");
        YFCElement list = controls();
        assertEquals(List.of("ON_HOLD"), values(list, "InventoryNodeControl", "NodeControlType"));
        assertEquals("2098-06-30T00:00:00", list.getChildElement("InventoryNodeControl").getAttribute("InvPictureIncorrectTillDate"));
        assertEquals("Y", list.getChildElement("InventoryNodeControl").getAttribute("InvPictureIncorrectNow"));
        ok("manageInventoryNodeControl", CONTROL + "InventoryPictureCorrect=\"Y\"/>");
        assertEquals(0, values(controls(), "InventoryNodeControl", "Node").size());
    }

    @Test
    void aCorrectPictureForAllItemsAtTheNodeLiftsEveryItemsHold() throws Exception {
        for (String item : List.of("ITEM1", "PRODITEM")) {
            ok("manageInventoryNodeControl", "<InventoryNodeControl OrganizationCode=\"DEFAULT\" Node=\"NODE1\" ItemID=\"" + item
                    + "\" UnitOfMeasure=\"EACH\" ProductClass=\"GOOD\" StartDate=\"2020-01-01T00:00:00\""
                    + " InvPictureIncorrectTillDate=\"2099-01-01T00:00:00\"/>");
        }
        String list = "<InventoryNodeControl OrganizationCode=\"DEFAULT\" Node=\"NODE1\" ItemID=\"%s\"/>";
        assertEquals(1, values(ok("getInventoryNodeControlList", String.format(list, "PRODITEM")), "InventoryNodeControl", "Node").size());
        ok("manageInventoryNodeControl", "<InventoryNodeControl OrganizationCode=\"DEFAULT\" Node=\"NODE1\""
                + " InventoryPictureCorrectForAllItemsAtNode=\"Y\"/>");
        for (String item : List.of("ITEM1", "PRODITEM")) {
            assertEquals(0, values(ok("getInventoryNodeControlList", String.format(list, item)), "InventoryNodeControl", "Node").size());
        }
    }

    @Test
    void aNodeControlNeedsANodeATillDateAndAKnownType() throws Exception {
        assertEquals("INV10008", error("manageInventoryNodeControl", CONTROL + "StartDate=\"2020-01-01T00:00:00\"/>"));
        assertEquals("INV77_001", error("manageInventoryNodeControl", CONTROL + "NodeControlType=\"BAD\" StartDate=\"2020-01-01T00:00:00\""
                + " InvPictureIncorrectTillDate=\"2099-01-01T00:00:00\"/>"));
        assertEquals("INV10008", error("manageInventoryNodeControl", "<InventoryNodeControl OrganizationCode=\"DEFAULT\" ItemID=\"ITEM2\""
                + " InvPictureIncorrectTillDate=\"2099-01-01T00:00:00\"/>"));
        assertEquals(0, values(controls(), "InventoryNodeControl", "Node").size());
    }

    // Inventory monitor rules.

    private static List<String> monitorRules(String attr) throws Exception {
        return values(ok("getInventoryMonitorRulesList", "<InventoryMonitorRules OrganizationCode=\"DEFAULT\"/>"), "InventoryMonitorRules", attr);
    }

    private static final String MONITOR = "<InventoryMonitorRules OrganizationCode=\"DEFAULT\" ";

    @Test
    void manageInventoryMonitorRuleCreatesThenChangesTheRule() throws Exception {
        YFCElement rule = ok("manageInventoryMonitorRule", MONITOR + "InventoryMonitorRule=\"MR1\" LeadTimeLevel1Qty=\"30\""
                + " LeadTimeLevel2Qty=\"20\" LeadTimeLevel3Qty=\"10\"/>");
        assertEquals("ACTION", rule.getAttribute("InventoryMonitorRuleType"));
        ok("manageInventoryMonitorRule", MONITOR + "InventoryMonitorRule=\"MR1\" LeadTimeLevel1Qty=\"40\"/>");
        assertEquals(List.of("MR1"), monitorRules("InventoryMonitorRule"));
        assertEquals(List.of("40.0"), monitorRules("LeadTimeLevel1Qty"));
        assertEquals(List.of("20.0"), monitorRules("LeadTimeLevel2Qty"));
        ok("deleteInventoryMonitorRule", MONITOR + "InventoryMonitorRule=\"MR1\"/>");
        assertEquals(List.of(), monitorRules("InventoryMonitorRule"));
    }

    @Test
    void aMonitorRuleNeedsItsNameDescendingLevelsAndAKnownProcurementLevel() throws Exception {
        assertEquals("YFS10364", error("manageInventoryMonitorRule", MONITOR + "LeadTimeLevel1Qty=\"30\"/>"));
        assertEquals("INV71_14", error("manageInventoryMonitorRule", MONITOR + "InventoryMonitorRule=\"MR2\" LeadTimeLevel1Qty=\"30\""
                + " LeadTimeLevel2Qty=\"40\"/>"));
        assertEquals("INV71_14", error("manageInventoryMonitorRule", MONITOR + "InventoryMonitorRule=\"MR2\" BeyondLeadTimeLevel2Qty=\"5\""
                + " BeyondLeadTimeLevel3Qty=\"6\"/>"));
        assertEquals("INV95_001", error("manageInventoryMonitorRule", MONITOR + "InventoryMonitorRule=\"MR2\" ConsiderProcurementAtLevel=\"4\"/>"));
        assertFalse(monitorRules("InventoryMonitorRule").contains("MR2"));
    }

    // Inventory alerts.

    private static final String ALERTS = "<InventoryAlerts OrganizationCode=\"DEFAULT\"";

    @Test
    void getInventoryAlertsListGroupsTheAlertsByItem() throws Exception {
        YFCElement list = ok("getInventoryAlertsList", ALERTS + "/>");
        assertEquals(1, list.getIntAttribute("TotalInventoryItemList"));
        YFCElement item = list.getChildElement("InventoryItem");
        assertEquals("PRODITEM", item.getAttribute("ItemID"));
        List<String> keys = values(item.getChildElement("InventoryAlertsList"), "InventoryAlerts", "InventoryAlertKey");
        assertEquals(2, keys.size());
        assertEquals(true, keys.containsAll(List.of("ALERT_NODE1", "ALERT_DR2")));
    }

    private static List<String> alertKeys(String xml) throws Exception {
        YFCElement item = ok("getInventoryAlertsList", xml).getChildElement("InventoryItem");
        return item == null ? List.of() : values(item.getChildElement("InventoryAlertsList"), "InventoryAlerts", "InventoryAlertKey");
    }

    @Test
    void alertsAreFilteredByNodeOrDistributionRuleAndByItems() throws Exception {
        assertEquals(List.of("ALERT_NODE1"), alertKeys(ALERTS + " Node=\"NODE1\"/>"));
        assertEquals(List.of("ALERT_DR2"), alertKeys(ALERTS + " DistributionRuleId=\"DR2\"/>"));
        String items = "><InventoryItems><InventoryItem ItemID=\"%s\" UnitOfMeasure=\"EACH\" ProductClass=\"GOOD\"/></InventoryItems></InventoryAlerts>";
        assertEquals(2, alertKeys(ALERTS + String.format(items, "PRODITEM")).size());
        assertEquals(List.of(), alertKeys(ALERTS + String.format(items, "ITEM2")));
        assertEquals("YFS10435", error("getInventoryAlertsList", "<InventoryAlerts Node=\"NODE1\"/>"));
    }

    // Inventory activities.

    private static int activities(String itemId, String flag) throws Exception {
        return count("SELECT COUNT(*) FROM YFS_INVENTORY_ACTIVITY A, YFS_INVENTORY_ITEM I WHERE A.INVENTORY_ITEM_KEY = I.INVENTORY_ITEM_KEY"
                + " AND I.ITEM_ID = ? AND A.PROCESSED_FLAG = ? AND A.NODE_KEY = 'NODE1'", itemId, flag);
    }

    private static final String ACTIVITY = "<InventoryActivity OrganizationCode=\"DEFAULT\" ItemID=\"PRODITEM\" UnitOfMeasure=\"EACH\""
            + " ProductClass=\"GOOD\" ";

    @Test
    void createInventoryActivityRecordsAnUnprocessedActivityAtTheNode() throws Exception {
        int before = activities("PRODITEM", "N");
        YFCElement act = ok("createInventoryActivity", ACTIVITY + "Node=\"NODE1\"/>").getChildElement("InventoryActivity");
        assertEquals("NODE1", act.getAttribute("Node"));
        assertEquals("N", act.getAttribute("ProcessedFlag"));
        assertEquals("PRODITEM", act.getAttribute("ItemID"));
        assertEquals(before + 1, activities("PRODITEM", "N"));
    }

    @Test
    void anActivityForADistributionRuleIsRecordedAtEachOfItsNodes() throws Exception {
        distribute("PRODITEM", "DRACT", 1);
        YFCElement list = ok("createInventoryActivity", ACTIVITY + "DistributionRuleId=\"DRACT\"/>");
        assertEquals(List.of("NODE1"), values(list, "InventoryActivity", "Node"));
    }

    @Test
    void activitiesForAllItemsAtANodeCoverTheItemsWithSupplyThere() throws Exception {
        ok("adjustInventory", Files.readString(Path.of("examples/adjustInventory.xml")));
        ok("createInventoryActivity", "<InventoryActivity OrganizationCode=\"DEFAULT\" Node=\"NODE1\" CreateForInvItemsAtNode=\"Y\""
                + " ProcessedFlag=\"F\"/>");
        assertEquals(1, activities("ITEM1", "F"));
        assertEquals(1, activities("ITEM2", "F"));
        assertEquals(0, activities("PRODITEM", "F"));
    }

    @Test
    void anActivityNeedsAnInventoryItem() throws Exception {
        assertEquals("YFS10437", error("createInventoryActivity", "<InventoryActivity OrganizationCode=\"DEFAULT\" ItemID=\"NOPE\""
                + " UnitOfMeasure=\"EACH\" ProductClass=\"GOOD\" Node=\"NODE1\"/>"));
        assertEquals("YFS10364", error("createInventoryActivity", "<InventoryActivity OrganizationCode=\"DEFAULT\" Node=\"NODE1\"/>"));
    }

    // Item status rules.

    private static final String STATUS = "<ItemStatusRules OwnerKey=\"DEFAULT\" ShipnodeKey=\"NODE1\" ItemId=\"PRODITEM\" ";

    private static YFCElement statusRules() throws Exception {
        return ok("getItemStatusRulesList", "<ItemStatusRules OwnerKey=\"DEFAULT\" ItemId=\"PRODITEM\"/>");
    }

    @Test
    void manageItemStatusRulesCreatesThenChangesTheItemsRuleAtTheNode() throws Exception {
        String key = ok("manageItemStatusRules", STATUS + "MaximumQty1=\"100\" MinimumQty1=\"5\" MinAction1=\"REORDER\"/>")
                .getAttribute("RuleKey");
        ok("manageItemStatusRules", STATUS + "MaximumQty1=\"90\"/>");
        YFCElement rule = statusRules().getChildElement("ItemStatusRules");
        assertEquals(key, rule.getAttribute("RuleKey"));
        assertEquals(90, rule.getDoubleAttribute("MaximumQty1"), 0.0001);
        assertEquals("REORDER", rule.getAttribute("MinAction1"));
        assertNull(ok("manageItemStatusRules", STATUS + "Operation=\"Delete\"/>"));
        assertEquals(0, values(statusRules(), "ItemStatusRules", "RuleKey").size());
    }

    @Test
    void anItemStatusRuleNeedsAnInventoryOwnerAKnownNodeAProductItemAndKnownActions() throws Exception {
        assertEquals("YFS10395", error("manageItemStatusRules", "<ItemStatusRules OwnerKey=\"NODE1\" ShipnodeKey=\"NODE1\" ItemId=\"PRODITEM\"/>"));
        assertEquals("YFS10048", error("manageItemStatusRules", "<ItemStatusRules OwnerKey=\"DEFAULT\" ShipnodeKey=\"NOPE\" ItemId=\"PRODITEM\"/>"));
        assertEquals("YFS10345", error("manageItemStatusRules", "<ItemStatusRules OwnerKey=\"DEFAULT\" ShipnodeKey=\"NODE1\" ItemId=\"ITEM1\"/>"));
        assertEquals("YFS10423", error("manageItemStatusRules", STATUS + "MaxAction2=\"NOPE\"/>"));
        assertEquals("YFS10190", error("manageItemStatusRules", STATUS + "MinimumQty2=\"-1\"/>"));
        assertEquals(0, values(statusRules(), "ItemStatusRules", "RuleKey").size());
    }

    // Item node velocities.

    @Test
    void getItemNodeVelocityListFindsTheItemsVelocityAtTheNode() throws Exception {
        String in = "<ItemNodeVelocity ShipNode=\"NODE1\"><InventoryItem ItemID=\"%s\" InventoryOrganizationCode=\"DEFAULT\""
                + " UnitOfMeasure=\"EACH\" ProductClass=\"GOOD\"/></ItemNodeVelocity>";
        YFCElement list = ok("getItemNodeVelocityList", String.format(in, "PRODITEM"));
        assertEquals(List.of("12.0"), values(list, "ItemNodeVelocity", "QuantityInMaxWindow"));
        assertEquals(List.of(), values(ok("getItemNodeVelocityList", String.format(in, "ITEM2")), "ItemNodeVelocity", "ShipNode"));
        assertEquals("YFS10364", error("getItemNodeVelocityList", "<ItemNodeVelocity><InventoryItem ItemID=\"PRODITEM\"/></ItemNodeVelocity>"));
    }

    @Test
    void manageItemNodeVelocityCreatesThenDeletesTheVelocityOfADate() throws Exception {
        String in = "<ItemNodeVelocities><ItemNodeVelocity ShipNode=\"NODE1\" VelocityDate=\"2026-02-01\" %s>"
                + "<InventoryItem ItemID=\"PRODITEM\" InventoryOrganizationCode=\"DEFAULT\" UnitOfMeasure=\"EACH\""
                + " ProductClass=\"GOOD\"/></ItemNodeVelocity></ItemNodeVelocities>";
        ok("manageItemNodeVelocity", String.format(in, "QuantityInMaxWindow=\"4\""));
        assertEquals(1, count("SELECT COUNT(*) FROM YFS_ITEM_NODE_VELOCITY WHERE QUANTITY_IN_MAX_WINDOW = 4"));
        ok("manageItemNodeVelocity", String.format(in, "Operation=\"Delete\""));
        assertEquals(0, count("SELECT COUNT(*) FROM YFS_ITEM_NODE_VELOCITY WHERE QUANTITY_IN_MAX_WINDOW = 4"));
    }

    // Serials.

    @Test
    void getSerialListListsTheSerialsAtTheNode() throws Exception {
        YFCElement all = ok("getSerialList", "<Serial ShipNode=\"NODE1\" AtNode=\"Y\"/>");
        assertEquals(List.of("0100", "0101", "0102", "100"), values(all, "Serial", "SerialNo"));
        assertEquals(List.of("SER0101"), values(ok("getSerialList", "<Serial SerialNo=\"0101\"/>"), "Serial", "GlobalSerialKey"));
        String ofItem = "<Serial AtNode=\"Y\"><InventoryItem ItemID=\"%s\" OrganizationCode=\"DEFAULT\"/></Serial>";
        assertEquals(4, values(ok("getSerialList", String.format(ofItem, "PRODITEM")), "Serial", "SerialNo").size());
        assertEquals(List.of(), values(ok("getSerialList", String.format(ofItem, "ITEM2")), "Serial", "SerialNo"));
    }

    @Test
    void getSerialNumbersReturnsTheSerialsOfTheRangeAtTheNodeOfItsLength() throws Exception {
        YFCElement list = ok("getSerialNumbers", "<Serial OrganizationCode=\"DEFAULT\" ItemID=\"PRODITEM\" UnitOfMeasure=\"EACH\""
                + " ProductClass=\"GOOD\" ShipNodeKey=\"NODE1\"><SerialElem FromSerialNo=\"0100\" ToSerialNo=\"0103\"/></Serial>");
        assertEquals(List.of("0100", "0101", "0102"), values(list, "Serial", "SerialNo"));
        assertEquals(3, list.getIntAttribute("TotalNumberOfRecords"));
    }

    private static String serials(String from, String to) {
        return "<Serial OrganizationCode=\"DEFAULT\" ItemID=\"ITEM1\" UnitOfMeasure=\"EACH\"><SerialElem FromSerialNo=\"" + from
                + "\" ToSerialNo=\"" + to + "\"/></Serial>";
    }

    @Test
    void generateSerialNumbersGivesTheZeroPaddedSequence() throws Exception {
        YFCElement list = ok("generateSerialNumbers", serials("0098", "0102"));
        assertEquals(List.of("0098", "0099", "0100", "0101", "0102"), values(list, "SerialNo", "SerialNo"));
        assertEquals(5, list.getIntAttribute("TotalNumberOfRecords"));
    }

    @Test
    void generatedSerialsNeedANumericIncreasingRangeOfOneLength() throws Exception {
        assertEquals("INV80_040", error("generateSerialNumbers", serials("0102", "0098")));
        assertEquals("INV80_045", error("generateSerialNumbers", serials("098", "0102")));
        assertEquals("INV80_038", error("generateSerialNumbers", serials("00A1", "00A9")));
        assertEquals("INV80_043", error("generateSerialNumbers", serials("", "0102")));
        assertEquals("INV80_036", error("generateSerialNumbers", "<Serial OrganizationCode=\"NOPE\" ItemID=\"ITEM1\"><SerialElem"
                + " FromSerialNo=\"1\" ToSerialNo=\"2\"/></Serial>"));
    }
}
