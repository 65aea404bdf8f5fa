/*
 * Drives API version converters and UI back-end methods through the launcher and checks their
 * answers and the rows they leave in the database. Each call goes through run: convert hands it
 * the word convert, a converter class and the input XML, while ui hands it the word ui, a back-end
 * class, a method name and the input. Setup and cross-checks go straight to the APIs through api
 * and to the tables through query, count and sql. Calls meant to fail pass 1 as the expected exit
 * and read the ErrorCode of the Error element in the answer. The helpers adjust and supplies add
 * and read on-hand supply at NODE1.
 */
package com.pelmevel.inv.ui;

import static com.pelmevel.inv.LauncherCalls.api;
import static com.pelmevel.inv.LauncherCalls.count;
import static com.pelmevel.inv.LauncherCalls.input;
import static com.pelmevel.inv.LauncherCalls.query;
import static com.pelmevel.inv.LauncherCalls.run;
import static com.pelmevel.inv.LauncherCalls.sql;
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
import java.util.List;
import java.util.Set;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The API version converters and the UI back-ends through the start, on the examples' seed and ui-seed.sql. */
class UiBackEndsAndConvertersTest {
    /**
     * Package prefixes for the 5.0, 5.5 and 7.3 converters; a test appends a converter's simple
     * class name to one of them to form the fully qualified name that convert passes on.
     */
    private static final String V50 = "com.pelmevel.inv.compatibility.ver50.api.";
    private static final String V55 = "com.pelmevel.inv.compatibility.ver55.api.";
    private static final String V73 = "com.pelmevel.inv.compatibility.ver73.api.";
    /**
     * Fully qualified names of the back-end classes that ui passes to run, each followed by the
     * name of the method to call.
     */
    private static final String RES_POOL = "com.pelmevel.inv.uibackend.INVResPoolAPI";
    private static final String MASTER_DATA = "com.pelmevel.inv.uibackend.INVMasterData";
    private static final String DIST_RULE = "com.pelmevel.ycp.pm.ui.backend.YCPDistributionRuleAPI";
    private static final String INV_CONS = "com.pelmevel.ycp.pm.ui.backend.YCPInventoryConsiderationsAPI";
    /**
     * Shared item attributes. The fragment starts with a space so it can follow a closing quote
     * directly: ItemID="ITEM1" followed by ITEM yields ItemID="ITEM1" OrganizationCode="DEFAULT"
     * and the rest.
     */
    private static final String ITEM = " OrganizationCode=\"DEFAULT\" ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\"";

    @BeforeAll
    static void database() {
        useDatabase("ui", "src/test/resources/ui-seed.sql");
    }

    private static YFCElement convert(int expectedExit, String converter, String xml) throws Exception {
        return run(expectedExit, "convert", converter, input(xml));
    }

    private static YFCElement convert(String converter, String xml) throws Exception {
        return convert(0, converter, xml);
    }

    /**
     * The same as convert, but in ui mode with a back-end method name before the input. The
     * overload below passes 0 as the expected exit.
     */
    private static YFCElement ui(int expectedExit, String backEnd, String method, String xml) throws Exception {
        return run(expectedExit, "ui", backEnd, method, input(xml));
    }

    private static YFCElement ui(String backEnd, String method, String xml) throws Exception {
        return ui(0, backEnd, method, xml);
    }

    /** Adds on-hand supply of the item at NODE1 (in the lot when one is named). */
    private static void adjust(String item, double qty, String lot) throws Exception {
        // qty is concatenated as a double, so 6 goes out as Quantity="6.0". When a lot is given,
        // one Tag element carries it as both TagNumber and LotNumber. When lot is null, no Tag
        // element is written at all.
        api("adjustInventory", "<Items><Item ItemID=\"" + item + "\"" + ITEM + " ShipNode=\"NODE1\" SupplyType=\"ONHAND\""
                + " Quantity=\"" + qty + "\" AdjustmentType=\"ADJUSTMENT\">"
                + (lot == null ? "" : "<Tag TagNumber=\"" + lot + "\" LotNumber=\"" + lot + "\"/>") + "</Item></Items>");
    }

    private static List<YFCElement> supplies(String item) throws Exception {
        // Asks getInventorySupply for the item's ONHAND supply at NODE1 and returns the
        // InventorySupply children of Supplies in document order. A lot-controlled item can give
        // several rows, told apart by TagNumber.
        return kids(api("getInventorySupply", "<InventorySupply ItemID=\"" + item + "\"" + ITEM + " ShipNode=\"NODE1\""
                + " SupplyType=\"ONHAND\"/>").getChildElement("Supplies"), "InventorySupply");
    }

    /**
     * Copies the named children into a list so callers can use size() and get(i) on them. When
     * there are no such children, the list is empty.
     */
    private static List<YFCElement> kids(YFCElement parent, String name) {
        List<YFCElement> l = new ArrayList<>();
        for (YFCElement e : parent.getChildren(name)) {
            l.add(e);
        }
        return l;
    }

    // ---- API version converters

    @Test
    void adjustInventoryThroughThe50And55ConvertersAdjustsTheSupply() throws Exception {
        String adjust = "<Items><Item ItemID=\"ITEM1\"" + ITEM + " ShipNode=\"NODE1\" SupplyType=\"ONHAND\" Quantity=\"%s\""
                + " AdjustmentType=\"ADJUSTMENT\"/></Items>";
        // Each converter takes input in its own version's shape and acts as adjustInventory. The
        // row read back with get(0) holds the sum of both calls: 10 + 5 = 15.
        convert(V50 + "INVAdjustInventory50sp2To70sp3", String.format(adjust, "10"));
        convert(V55 + "INVAdjustInventory55sp2To70sp3", String.format(adjust, "5"));
        assertEquals(15, supplies("ITEM1").get(0).getDoubleAttribute("Quantity"), 0.0001);
        // The audit columns name the API the converters stand for.
        assertEquals(List.of("adjustInventory"), query("SELECT DISTINCT S.MODIFYPROGID FROM YFS_INVENTORY_SUPPLY S,"
                + " YFS_INVENTORY_ITEM I WHERE S.INVENTORY_ITEM_KEY = I.INVENTORY_ITEM_KEY AND I.ITEM_ID = 'ITEM1'"));
    }

    @Test
    void getATP50AddsLotControlBesideTagControl() throws Exception {
        // The same GetATP input goes to both converters. Only the 5.0 answer adds LotControl
        // beside TagControl, and the 5.5 answer keeps TagControl alone.
        String in = "<GetATP ItemID=\"UILOT\"" + ITEM + " ShipNode=\"NODE1\"/>";
        YFCElement item50 = convert(V50 + "INVGetATP50To70", in).getChildElement("Item");
        assertEquals("Y", item50.getAttribute("TagControl"));
        assertEquals("Y", item50.getAttribute("LotControl"));
        YFCElement item55 = convert(V55 + "INVGetATP55To70", in).getChildElement("Item");
        assertEquals("Y", item55.getAttribute("TagControl"));
        assertFalse(item55.hasAttribute("LotControl"));
    }

    @Test
    void getInventoryItemList50AnswersUnderTheOldRootName() throws Exception {
        // Adds one unit so ITEM2 has an inventory item to list. The two converters differ only in
        // the root of the answer: InventoryItemList for 5.0 and InventoryList for 5.5.
        adjust("ITEM2", 1, null);
        String in = "<InventoryItem OrganizationCode=\"DEFAULT\" ItemID=\"ITEM2\"/>";
        YFCElement list50 = convert(V50 + "INVGetInventoryItemList50To70", in);
        assertEquals("InventoryItemList", list50.getTagName());
        assertEquals(List.of("ITEM2"), values(list50, "InventoryItem", "ItemID"));
        YFCElement list55 = convert(V55 + "INVGetInventoryItemList55To70", in);
        assertEquals("InventoryList", list55.getTagName());
        assertEquals(List.of("ITEM2"), values(list55, "InventoryItem", "ItemID"));
    }

    @Test
    void getInventoryMismatch50TakesAndAnswersLotsWhere55UsesTags() throws Exception {
        adjust("UILOT2", 6, "M1");
        // %1$s fills the element name under SupplyDetails: Lot for the 5.0 converter and Tag for
        // the 5.5 one. The snapshot claims 14 on hand in lot M1, against the 6 just adjusted.
        String snapshot = "<InventorySnapShot ApplyDifferences=\"N\"><ShipNode ShipNode=\"NODE1\"><Item ItemID=\"UILOT2\""
                + " InventoryOrganizationCode=\"DEFAULT\" ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\"><SupplyDetails"
                + " SupplyType=\"ONHAND\" Quantity=\"14\"><%1$s TagNumber=\"M1\" LotNumber=\"M1\"/></SupplyDetails></Item>"
                + "</ShipNode></InventorySnapShot>";
        YFCElement item50 = convert(V50 + "INVGetInventoryMismatch50sp2To70sp3", String.format(snapshot, "Lot"))
                .getChildElement("Item");
        // Worked case: the snapshot's 14 minus the 6 actually held gives a mismatch Quantity of 8,
        // and ActualQuantity reports the 6.
        assertEquals(6, item50.getDoubleAttribute("ActualQuantity"), 0.0001);
        assertEquals(8, item50.getDoubleAttribute("Quantity"), 0.0001);
        // The 5.0 answer turns the tag into a Lot element whose InventoryLotKey equals its
        // InventoryTagKey, and it leaves no Tag element behind.
        YFCElement lot = item50.getChildElement("Lot");
        assertEquals("M1", lot.getAttribute("LotNumber"));
        assertEquals(lot.getAttribute("InventoryTagKey"), lot.getAttribute("InventoryLotKey"));
        assertNull(item50.getChildElement("Tag"));
        // The 5.5 converter takes the Tag form of the same snapshot and answers the same mismatch
        // of 8, keeping the Tag element.
        YFCElement item55 = convert(V55 + "INVGetInventoryMismatch55sp2To70sp3", String.format(snapshot, "Tag"))
                .getChildElement("Item");
        assertEquals(8, item55.getDoubleAttribute("Quantity"), 0.0001);
        assertEquals("M1", item55.getChildElement("Tag").getAttribute("LotNumber"));
    }

    @Test
    void getInventorySnapShotThroughThe50And55ConvertersListsTheNodesSupply() throws Exception {
        adjust("ITEM2", 1, null);
        // Both converters must answer with ShipNode NODE1 listing ITEM2. The check uses contains
        // because NODE1 may hold other items too. The converter name is the assertion message, so
        // a failure names the converter.
        for (String converter : List.of(V50 + "INVGetInventorySnapShot50sp2To70sp3", V55 + "INVGetInventorySnapShot55sp2To70sp3")) {
            YFCElement node = convert(converter, "<GetInventorySnapShot ShipNode=\"NODE1\"/>").getChildElement("ShipNode");
            assertEquals("NODE1", node.getAttribute("ShipNode"));
            assertTrue(values(node, "Item", "ItemID").contains("ITEM2"), converter);
        }
    }

    @Test
    void getInventorySupply50AddsTheLotKeyBesideTheTagKey() throws Exception {
        // The tag number read back is lot L1. The 5.0 check first requires a non-empty
        // InventoryTagKey, so the equality with InventoryLotKey cannot pass on two empty strings.
        adjust("UILOT", 6, "L1");
        String in = "<InventorySupply ItemID=\"UILOT\"" + ITEM + " ShipNode=\"NODE1\" SupplyType=\"ONHAND\"/>";
        YFCElement supply50 = convert(V50 + "INVGetInventorySupply50sp2To70sp3", in).getChildElement("Supplies")
                .getChildElement("InventorySupply");
        assertEquals("L1", supply50.getAttribute("TagNumber"));
        assertFalse(supply50.getAttribute("InventoryTagKey").isEmpty());
        assertEquals(supply50.getAttribute("InventoryTagKey"), supply50.getAttribute("InventoryLotKey"));
        YFCElement supply55 = convert(V55 + "INVGetInventorySupply55sp2To70sp3", in).getChildElement("Supplies")
                .getChildElement("InventorySupply");
        // The 5.5 answer has the same tag key as the 5.0 answer but no lot key.
        assertEquals(supply50.getAttribute("InventoryTagKey"), supply55.getAttribute("InventoryTagKey"));
        assertFalse(supply55.hasAttribute("InventoryLotKey"));
    }

    @Test
    void getLotList50TakesALotAndAnswersALotListWhere55UsesTags() throws Exception {
        adjust("UILOT", 1, "L9");
        String item = "<InventoryItem ItemID=\"UILOT\"" + ITEM + "/>";
        // The 5.0 input names the lot by a Lot root with the item inside. The answer root is
        // LotList, with the tag key copied into InventoryLotKey.
        YFCElement list50 = convert(V50 + "INVGetLotList50sp2To70sp3", "<Lot LotNumber=\"L9\">" + item + "</Lot>");
        assertEquals("LotList", list50.getTagName());
        YFCElement lot = list50.getChildElement("Lot");
        assertEquals(List.of("L9"), values(list50, "Lot", "LotNumber"));
        assertEquals(lot.getAttribute("InventoryTagKey"), lot.getAttribute("InventoryLotKey"));
        // A 5.0 template: the API runs with it converted.
        YCPTemplateManager.getInstance().registerAPITemplate("getLotList", YFCDocument.getDocumentFor("<LotList><Lot/></LotList>"));
        // The template is registered on the YCPTemplateManager singleton. The finally block
        // registers null for getLotList whether or not the assertion passes, so the 5.0 template
        // registered above does not stay in place for later calls.
        try {
            assertEquals(List.of("L9"), values(convert(V50 + "INVGetLotList50sp2To70sp3", "<Lot LotNumber=\"L9\">" + item + "</Lot>"),
                    "Lot", "LotNumber"));
        } finally {
            YCPTemplateManager.getInstance().registerAPITemplate("getLotList", null);
        }
        // For 5.5 the same query uses a Tag root and the answer root is TagList. Sending a Lot
        // root to this converter fails with YFS10013, with exit 1 expected.
        YFCElement list55 = convert(V55 + "INVGetLotList55sp2To70sp3", "<Tag LotNumber=\"L9\">" + item + "</Tag>");
        assertEquals("TagList", list55.getTagName());
        assertEquals(List.of("L9"), values(list55, "Tag", "LotNumber"));
        // 5.5 input is the 7.0 input: a Lot root is not one.
        assertEquals("YFS10013", convert(1, V55 + "INVGetLotList55sp2To70sp3", "<Lot>" + item + "</Lot>")
                .getChildElement("Error").getAttribute("ErrorCode"));
    }

    @Test
    void getReservation50AddsTheLotKeyOfEachReservation() throws Exception {
        // Ten on hand and a reservation UIR1 of 2 give each converter one ItemReservation to read.
        adjust("ITEM2", 10, null);
        api("reserveItemInventory", "<ReserveItemInventory ItemID=\"ITEM2\"" + ITEM + " ShipNode=\"NODE1\" ReservationID=\"UIR1\""
                + " QtyToBeReserved=\"2\"/>");
        String in = "<getReservation ItemID=\"ITEM2\"" + ITEM + "/>";
        // In the 5.0 answer only the presence of LotKey is checked, not its value. The 5.5 answer
        // leaves LotKey out.
        YFCElement res50 = convert(V50 + "INVGetReservation50sp2To70sp3", in).getChildElement("ItemReservations")
                .getChildElement("ItemReservation");
        assertEquals("UIR1", res50.getAttribute("ReservationID"));
        assertEquals(2, res50.getDoubleAttribute("ReservationQuantity"), 0.0001);
        assertTrue(res50.hasAttribute("LotKey"));
        YFCElement res55 = convert(V55 + "INVGetReservation55sp2To70sp3", in).getChildElement("ItemReservations")
                .getChildElement("ItemReservation");
        assertEquals("UIR1", res55.getAttribute("ReservationID"));
        assertFalse(res55.hasAttribute("LotKey"));
    }

    @Test
    void getSupplyDetailsThroughThe50And55ConvertersDetailsTheNodesSupply() throws Exception {
        adjust("ITEM2", 3, null);
        // RequiredQty 1 is asked against at least the 3 just added. Each converter must answer
        // NODE1 with a Supplies/Supply/SupplyDetails chain, and a missing link fails on null.
        String in = "<getSupplyDetails ItemID=\"ITEM2\"" + ITEM + " ShipNode=\"NODE1\" RequiredQty=\"1\"/>";
        for (String converter : List.of(V50 + "INVGetSupplyDetails50sp2To70sp3", V55 + "INVGetSupplyDetails55sp2To70sp3")) {
            YFCElement node = convert(converter, in).getChildElement("ShipNodes").getChildElement("ShipNode");
            assertEquals("NODE1", node.getAttribute("ShipNode"), converter);
            assertNotNull(node.getChildElement("Supplies").getChildElement("Supply").getChildElement("SupplyDetails"), converter);
        }
    }

    @Test
    void updateFutureInventory50TakesLotsWhere55TakesTags() throws Exception {
        // The positional %s fill the quantity, the element name and the tag number, and %3$s
        // repeats the tag number as LotNumber. ETA and ShipByDate are fixed strings, with
        // ShipByDate far after ETA.
        String update = "<ShipNode ShipNode=\"NODE1\" OrganizationCode=\"DEFAULT\"><Item ItemID=\"UILOT3\" ProductClass=\"GOOD\""
                + " UnitOfMeasure=\"EACH\"><Augment><SupplyDetails SupplyType=\"ONHAND\" Quantity=\"%s\" ETA=\"2027-01-15\""
                + " ShipByDate=\"2500-01-01\"><%s TagNumber=\"%s\" LotNumber=\"%3$s\"/></SupplyDetails></Augment></Item></ShipNode>";
        // 6 go into F1 through 5.0's Lot element, and 4 go into F2 through 5.5's Tag element.
        convert(V50 + "INVUpdateFutureInventory50sp2To70sp3", String.format(update, "6", "Lot", "F1"));
        convert(V55 + "INVUpdateFutureInventory55sp2To70sp3", String.format(update, "4", "Tag", "F2"));
        Set<String> lots = new HashSet<>();
        for (YFCElement s : supplies("UILOT3")) {
            // Each supply becomes TagNumber=Quantity. The double prints with a decimal, so 6 reads
            // as F1=6.0. A set is used so the order of the rows does not matter.
            lots.add(s.getAttribute("TagNumber") + "=" + s.getDoubleAttribute("Quantity"));
        }
        assertEquals(Set.of("F1=6.0", "F2=4.0"), lots);
    }

    @Test
    void resourcePoolConverters73AnswerThePools() throws Exception {
        // Today's ISO date serves as both StartDate and EndDate, so capacity is asked for a single
        // day.
        String day = LocalDate.now().toString();
        YFCElement node = convert(V73 + "INVGetResourcePoolCapacity73", "<ResourcePool Node=\"NODE1\" ResourcePoolKey=\"POOL1\""
                + " CapacityOrganizationCode=\"DEFAULT\" ProviderOrganizationCode=\"DEFAULT\" ItemGroupCode=\"PROD\" StartDate=\""
                + day + "\" EndDate=\"" + day + "\" ServicedCountryCode=\"US\" ServicedZipCode=\"10001\"/>");
        // The capacity answer nests pools under ResourcePools, and POOL1 must be the only one.
        assertEquals(List.of("POOL1"), values(node.getChildElement("ResourcePools"), "ResourcePool", "ResourcePoolKey"));
        String list = "<ResourcePool Node=\"NODE1\" CapacityOrganizationCode=\"DEFAULT\"%s/>";
        // With no filter beyond the node and the capacity organization, POOL1 is the only pool
        // listed.
        assertEquals(List.of("POOL1"), values(convert(V73 + "INVGetResourcePoolList73", String.format(list, "")),
                "ResourcePool", "ResourcePoolKey"));
        // The serviced country becomes the ship-to address, which (outside item group PROD) must lie in a region.
        assertEquals(List.of(), values(convert(V73 + "INVGetResourcePoolList73", String.format(list,
                " ServicedCountryCode=\"US\"")), "ResourcePool", "ResourcePoolKey"));
        // A pool that serves the region of the serviced zip code.
        assertEquals(List.of("ZIPPOOL"), values(convert(V73 + "INVGetResourcePoolList73", "<ResourcePool Node=\"UINODE4\""
                + " CapacityOrganizationCode=\"DEFAULT\" ProviderOrganizationCode=\"DEFAULT\" ServicedZipCode=\"10001\""
                + " ServicedCountryCode=\"US\"/>"), "ResourcePool", "ResourcePoolKey"));
    }

    // ---- INVMasterData: monitor rule distribution groups (common codes)

    @Test
    void distributionGroupsAreKeptAsCommonCodesListedAndDeleted() throws Exception {
        // Group rules are stored under code type DIST_GRP_LVL_MTR and node rules under
        // NODE_LVL_MTR, as common codes of the calling organization. The key becomes CODE_VALUE,
        // the id becomes the short description and Description becomes the long one. The node
        // entry carries no Action but is stored all the same.
        YFCElement out = ui(MASTER_DATA, "manageMonitorRuleDistributionGroups", "<MonitorDistributionGroup"
                + " CallingOrganizationCode=\"DEFAULT\"><GroupDistributionRuleList><CommonCode DistributionRuleKey=\"GK1\""
                + " DistributionRuleId=\"G1\" Description=\"Group 1\" Action=\"Create\"/></GroupDistributionRuleList>"
                + "<NodeDistributionRuleList><CommonCode DistributionRuleKey=\"NK1\" DistributionRuleId=\"N1\""
                + " Description=\"Node 1\"/></NodeDistributionRuleList></MonitorDistributionGroup>");
        YFCElement group = out.getChildElement("GroupDistributionRuleList").getChildElement("CommonCode");
        assertEquals("GK1", group.getAttribute("DistributionRuleKey"));
        assertEquals("G1", group.getAttribute("DistributionRuleId"));
        assertEquals("DEFAULT", group.getAttribute("OwnerKey"));
        // ORDER BY CODE_TYPE puts DIST_GRP_LVL_MTR before NODE_LVL_MTR, so DEFAULT must hold
        // exactly these two codes, in this order.
        assertEquals(List.of("DIST_GRP_LVL_MTR|GK1|G1|Group 1", "NODE_LVL_MTR|NK1|N1|Node 1"), query("SELECT CODE_TYPE || '|'"
                + " || CODE_VALUE || '|' || CODE_SHORT_DESCRIPTION || '|' || CODE_LONG_DESCRIPTION FROM YFS_COMMON_CODE"
                + " WHERE ORGANIZATION_CODE = 'DEFAULT' ORDER BY CODE_TYPE"));

        // For DEFAULT the list holds NK1 as the only node code. For ACME it still has a
        // NodeDistributionRuleList element, since the chained getChildElement would fail on a
        // missing one, but that element is empty.
        YFCElement list = ui(MASTER_DATA, "getMonitorRuleDistributionGroupList",
                "<MonitorDistributionGroup CallingOrganizationCode=\"DEFAULT\"/>");
        assertEquals(List.of("NK1"), values(list.getChildElement("NodeDistributionRuleList"), "CommonCode", "DistributionRuleKey"));
        list = ui(MASTER_DATA, "getMonitorRuleDistributionGroupList", "<MonitorDistributionGroup CallingOrganizationCode=\"ACME\"/>");
        assertNull(list.getChildElement("NodeDistributionRuleList").getChildElement("CommonCode"));

        // A subscription flagged DeletedCommonCode is deleted; the others stay.
        out = ui(MASTER_DATA, "manageMonitorRuleDistributionGroups", "<MonitorDistributionGroup CallingOrganizationCode=\"DEFAULT\">"
                + "<MasterData><GroupDistributionRules><SubscriptionFullList><DistributionRule DistributionRuleKey=\"GK1\""
                + " DistributionRuleId=\"G1\" DeletedCommonCode=\"Y\"/></SubscriptionFullList></GroupDistributionRules>"
                + "<NodeDistributionRules><SubscriptionFullList><DistributionRule DistributionRuleKey=\"NK1\""
                + " DistributionRuleId=\"N1\"/></SubscriptionFullList></NodeDistributionRules></MasterData></MonitorDistributionGroup>");
        // The delete arrives through MasterData/SubscriptionFullList, yet the answer reports what
        // is left under the List elements: no group code remains, and NK1 stays.
        assertNull(out.getChildElement("GroupDistributionRuleList").getChildElement("CommonCode"));
        assertEquals(List.of("NK1"), values(out.getChildElement("NodeDistributionRuleList"), "CommonCode", "DistributionRuleKey"));

        // A CommonCode that carries its code value and descriptions, and no distribution rule attributes, is kept as it is.
        out = ui(MASTER_DATA, "manageMonitorRuleDistributionGroups", "<MonitorDistributionGroup CallingOrganizationCode=\"DEFAULT\">"
                + "<GroupDistributionRuleList><CommonCode CodeValue=\"GK2\" CodeShortDescription=\"G2\" CodeLongDescription=\"Group 2\"/>"
                + "</GroupDistributionRuleList></MonitorDistributionGroup>");
        // CodeValue comes back as DistributionRuleKey, and the row stores G2 and Group 2 as its
        // descriptions. Because GK1 was deleted above, GK2 is now DEFAULT's only group code.
        assertEquals(List.of("GK2"), values(out.getChildElement("GroupDistributionRuleList"), "CommonCode", "DistributionRuleKey"));
        assertEquals(List.of("DIST_GRP_LVL_MTR|GK2|G2|Group 2"), query("SELECT CODE_TYPE || '|' || CODE_VALUE || '|'"
                + " || CODE_SHORT_DESCRIPTION || '|' || CODE_LONG_DESCRIPTION FROM YFS_COMMON_CODE"
                + " WHERE ORGANIZATION_CODE = 'DEFAULT' AND CODE_TYPE = 'DIST_GRP_LVL_MTR'"));
    }

    // ---- YCPDistributionRuleAPI

    @Test
    void distributionRuleIsCreatedAndDeletedUnlessAnOrganizationsDefault() throws Exception {
        // %s fills the rule id. Every rule here is owned by DEFAULT, with purpose SOURCING and
        // item group PROD.
        String rule = "<DistributionRule DistributionRuleId=\"%s\" OwnerKey=\"DEFAULT\" Purpose=\"SOURCING\" ItemGroupCode=\"PROD\""
                + " Description=\"Rule\"/>";
        // The answer echoes the rule id and carries a non-empty generated key.
        YFCElement created = ui(DIST_RULE, "createDistributionRule", String.format(rule, "UIDR1"));
        assertEquals("UIDR1", created.getAttribute("DistributionRuleId"));
        assertFalse(created.getAttribute("DistributionRuleKey").isEmpty());
        ui(DIST_RULE, "createDistributionRule", String.format(rule, "UIDR2"));

        // This makes UIDR2 the default rule of DEFAULT, so deleting UIDR2 is refused with YCP0082
        // while deleting UIDR1 goes through. The finally block sets the column back to NULL
        // whether or not a check fails.
        sql("UPDATE YFS_ORGANIZATION SET DEFAULT_DISTRIBUTION_RULE_ID = 'UIDR2' WHERE ORGANIZATION_CODE = 'DEFAULT'");
        try {
            assertEquals("YCP0082", ui(1, DIST_RULE, "delete", String.format(rule, "UIDR2")).getChildElement("Error")
                    .getAttribute("ErrorCode"));
            ui(DIST_RULE, "delete", String.format(rule, "UIDR1"));
        } finally {
            sql("UPDATE YFS_ORGANIZATION SET DEFAULT_DISTRIBUTION_RULE_ID = NULL WHERE ORGANIZATION_CODE = 'DEFAULT'");
        }
        // LIKE 'UIDR%' covers both rules, and only UIDR2 is left.
        assertEquals(List.of("UIDR2"), query("SELECT DISTRIBUTION_RULE_ID FROM YFS_DISTRIBUTION_RULE WHERE DISTRIBUTION_RULE_ID"
                + " LIKE 'UIDR%'"));
    }

    @Test
    void aRuleCopiedFromAnotherGetsAKeyOfItsOwnAndTheOldRulesValues() throws Exception {
        YFCElement old = ui(DIST_RULE, "createDistributionRule", "<DistributionRule DistributionRuleId=\"UICP1\" OwnerKey=\"DEFAULT\""
                + " Purpose=\"SOURCING\" ItemGroupCode=\"PROD\" Description=\"Copied text\"/>");
        // UICP2 names UICP1 in FromDistributionRuleId and gives no Description of its own. The
        // copy takes UICP1's text under a different key, and both rows exist, so the count is 2.
        YFCElement copy = ui(DIST_RULE, "createDistributionRule", "<DistributionRule DistributionRuleId=\"UICP2\""
                + " FromDistributionRuleId=\"UICP1\" OwnerKey=\"DEFAULT\" Purpose=\"SOURCING\" ItemGroupCode=\"PROD\"/>");
        assertEquals("Copied text", copy.getAttribute("Description"));
        assertFalse(copy.getAttribute("DistributionRuleKey").equals(old.getAttribute("DistributionRuleKey")));
        assertEquals(2, count("SELECT COUNT(*) FROM YFS_DISTRIBUTION_RULE WHERE DISTRIBUTION_RULE_ID LIKE 'UICP%'"));
    }

    @Test
    void distributionRuleNeedsItsItemGroup() throws Exception {
        // Without ItemGroupCode the create fails with YFS10190, and no rule is returned.
        assertEquals("YFS10190", ui(1, DIST_RULE, "createDistributionRule", "<DistributionRule DistributionRuleId=\"UIDR9\""
                + " OwnerKey=\"DEFAULT\" Purpose=\"SOURCING\"/>").getChildElement("Error").getAttribute("ErrorCode"));
    }

    // ---- YCPInventoryConsiderationsAPI

    @Test
    void considerationsModelPairsEverySupplyWithEveryDemandAndModifyCreatesAndDeletesPairs() throws Exception {
        // AllInvSupDem values are supply|demand pairs. All four pairs formed from ONHAND and
        // PO_PLACED with OPEN_ORDER and ALLOCATED must be present, and more may be. The message
        // prints the whole set on failure.
        YFCElement model = ui(INV_CONS, "getInventoryConsiderationsModelDocument", "<InventoryConsiderations/>");
        Set<String> all = new HashSet<>(values(model.getChildElement("AllInvSupDemList"), "AllInvSupDem", "SupplyDemandValue"));
        assertTrue(all.containsAll(Set.of("ONHAND|OPEN_ORDER", "ONHAND|ALLOCATED", "PO_PLACED|OPEN_ORDER", "PO_PLACED|ALLOCATED")), all.toString());
        YFCElement exist = model.getChildElement("ExistInvSupDemList");
        assertTrue(values(exist, "ExistInvSupDem", "SupplyDemandValue").containsAll(List.of("ONHAND|OPEN_ORDER", "PO_PLACED|ALLOCATED")));
        // The description of an existing pair joins the two types' descriptions with the same bar:
        // ONHAND|OPEN_ORDER reads On hand|Open order.
        for (YFCElement e : exist.getChildren("ExistInvSupDem")) {
            if ("ONHAND|OPEN_ORDER".equals(e.getAttribute("SupplyDemandValue"))) {
                assertEquals("On hand|Open order", e.getAttribute("SupplyDemandDesc"));
            }
        }

        // UIDEL is marked for delete. PO_PLACED|OPEN_ORDER arrives without a key, so it is
        // created. The answer keeps a single row, the new one, carrying its generated key.
        YFCElement out = ui(INV_CONS, "modifyInventoryConsiderations", "<InventoryConsiderations><ExistInvSupDemList>"
                + "<ExistInvSupDem InventoryConsiderationsKey=\"UIDEL\" SupplyDemandValue=\"PO_PLACED|ALLOCATED\""
                + " MarkedForDelete=\"Y\"/><ExistInvSupDem SupplyDemandValue=\"PO_PLACED|OPEN_ORDER\"/></ExistInvSupDemList>"
                + "</InventoryConsiderations>");
        List<YFCElement> rows = kids(out.getChildElement("ExistInvSupDemList"), "ExistInvSupDem");
        assertEquals(1, rows.size());
        String newKey = rows.get(0).getAttribute("InventoryConsiderationsKey");
        // The new key's row, read as SUPPLY_TYPE|DEMAND_TYPE, gives back the pair that was sent.
        assertEquals(List.of("PO_PLACED|OPEN_ORDER"), query("SELECT SUPPLY_TYPE || '|' || DEMAND_TYPE FROM"
                + " YFS_INVENTORY_CONSIDERATIONS WHERE INVENTORY_CONSIDERATIONS_KEY = ?", newKey));
        assertEquals(0, count("SELECT COUNT(*) FROM YFS_INVENTORY_CONSIDERATIONS WHERE INVENTORY_CONSIDERATIONS_KEY = 'UIDEL'"));
    }

    @Test
    void removeInvConsiderationsDeletesOnlyTheMarkedRows() throws Exception {
        // sql takes several statements. These two insert rows directly, both with PO_PLACED
        // supply, one with ALLOCATED demand and one with RESERVED.
        sql("INSERT INTO YFS_INVENTORY_CONSIDERATIONS (INVENTORY_CONSIDERATIONS_KEY, DEMAND_TYPE, SUPPLY_TYPE)"
                + " VALUES ('UIRM1', 'ALLOCATED', 'PO_PLACED')",
            "INSERT INTO YFS_INVENTORY_CONSIDERATIONS (INVENTORY_CONSIDERATIONS_KEY, DEMAND_TYPE, SUPPLY_TYPE)"
                + " VALUES ('UIRM2', 'RESERVED', 'PO_PLACED')");
        // removeInvConsiderations answers null. UIRM1 carries MarkedForDelete="N" and is still
        // removed, while UIRM2 has no flag and stays.
        assertNull(ui(INV_CONS, "removeInvConsiderations", "<InventoryConsiderations><ExistInvSupDemList>"
                + "<ExistInvSupDem InventoryConsiderationsKey=\"UIRM1\" MarkedForDelete=\"N\"/>"
                + "<ExistInvSupDem InventoryConsiderationsKey=\"UIRM2\"/></ExistInvSupDemList></InventoryConsiderations>"));
        // Any MarkedForDelete counts, whatever its value.
        assertEquals(List.of("UIRM2"), query("SELECT INVENTORY_CONSIDERATIONS_KEY FROM YFS_INVENTORY_CONSIDERATIONS"
                + " WHERE INVENTORY_CONSIDERATIONS_KEY LIKE 'UIRM%'"));
    }

    /**
     * Scans the InventoryDemandType rows and returns the CommittedLevel of the first one whose
     * DemandType matches. It returns null when none matches, so a missing type fails the equality
     * checks rather than throwing.
     */
    private static String committedLevel(YFCElement list, String demandType) {
        for (YFCElement e : list.getChildren("InventoryDemandType")) {
            if (demandType.equals(e.getAttribute("DemandType"))) {
                return e.getAttribute("CommittedLevel");
            }
        }
        return null;
    }

    @Test
    void demandTypesShowTheirCommittedLevelFromTheirFlags() throws Exception {
        // Committed levels follow the stored flags: OPEN_ORDER is Promised, ALLOCATED is Released
        // and RESERVED is Non_Committed.
        YFCElement list = ui(INV_CONS, "getDemandTypeList", "<InventoryDemandType/>");
        assertEquals("Promised", committedLevel(list, "OPEN_ORDER"));
        assertEquals("Released", committedLevel(list, "ALLOCATED"));
        assertEquals("Non_Committed", committedLevel(list, "RESERVED"));
        // Here the key ALLOCATED finds the demand type ALLOCATED, and its details carry the same
        // Released level as in the list.
        YFCElement one = ui(INV_CONS, "getDemandTypeDetails", "<InventoryDemandType InventoryDemandTypeKey=\"ALLOCATED\"/>");
        assertEquals("ALLOCATED", one.getAttribute("DemandType"));
        assertEquals("Released", one.getAttribute("CommittedLevel"));
        // An unknown demand type echoes the input.
        YFCElement none = ui(INV_CONS, "getDemandTypeDetails", "<InventoryDemandType InventoryDemandTypeKey=\"NOPE\" DemandType=\"NOPE\"/>");
        // For an unknown key the input comes back as it was sent, so no CommittedLevel is added.
        assertEquals("NOPE", none.getAttribute("DemandType"));
        assertFalse(none.hasAttribute("CommittedLevel"));
    }

    @Test
    void committedLevelSetsTheDemandTypesFlagsAndPriorityOnCreateAndModify() throws Exception {
        // Promised is stored as PROMISED_DEMAND Y, ALLOCATED_DEMAND N and PRIORITY 2, which the
        // concatenated query reads as Y|N|2.
        YFCElement created = ui(INV_CONS, "createDemandTypeDetails", "<InventoryDemandType DemandType=\"UIBACK\""
                + " Description=\"Back order\" CommittedLevel=\"Promised\"/>");
        assertEquals("Promised", created.getAttribute("CommittedLevel"));
        String key = created.getAttribute("InventoryDemandTypeKey");
        assertEquals(List.of("Y|N|2"), query("SELECT PROMISED_DEMAND || '|' || ALLOCATED_DEMAND || '|' || PRIORITY"
                + " FROM YFS_INVENTORY_DEMAND_TYPE WHERE INVENTORY_DEMAND_TYPE_KEY = ?", key));
        // Modifying the level by key to Non_Committed clears both flags and sets priority 3, read
        // as N|N|3. The answer reports the new level.
        YFCElement modified = ui(INV_CONS, "modifyDemandTypeDetails", "<InventoryDemandType InventoryDemandTypeKey=\"" + key
                + "\" CommittedLevel=\"Non_Committed\"/>");
        assertEquals("Non_Committed", modified.getAttribute("CommittedLevel"));
        assertEquals(List.of("N|N|3"), query("SELECT PROMISED_DEMAND || '|' || ALLOCATED_DEMAND || '|' || PRIORITY"
                + " FROM YFS_INVENTORY_DEMAND_TYPE WHERE INVENTORY_DEMAND_TYPE_KEY = ?", key));
    }

    @Test
    void atpRuleIsDeletedUnlessARuleSettingUsesIt() throws Exception {
        // ATPUSED is used by a rule setting, so its delete fails with YCP0081. ATPFREE is not used
        // and is deleted. The query over both keys returns ATPUSED alone.
        assertEquals("YCP0081", ui(1, INV_CONS, "deleteATPRule", "<AtpRules AtpRulesKey=\"ATPUSED\" AtpRule=\"ATPUSED\""
                + " OrganizationCode=\"DEFAULT\"/>").getChildElement("Error").getAttribute("ErrorCode"));
        ui(INV_CONS, "deleteATPRule", "<AtpRules AtpRulesKey=\"ATPFREE\" AtpRule=\"ATPFREE\" OrganizationCode=\"DEFAULT\"/>");
        assertEquals(List.of("ATPUSED"), query("SELECT ATP_RULES_KEY FROM YFS_ATP_RULES WHERE ATP_RULES_KEY IN ('ATPUSED', 'ATPFREE')"));
    }

    @Test
    void ibaSequencesAreManagedPerSequenceNoAndTheLastDetailTakesItsHeader() throws Exception {
        // Three details: C1 and C2 under SequenceNo 1, and C3 under SequenceNo 2. Details with the
        // same SequenceNo share one header row, so header1 holds both C1 and C2.
        YFCElement list = ui(INV_CONS, "updateIBASequenceDetailList", "<IBASequenceDetailList CallingOrganizationCode=\"DEFAULT\">"
                + "<IBASequenceDetail><IBASequenceHeader SequenceNo=\"1\"/><Condition ConditionID=\"C1\"/></IBASequenceDetail>"
                + "<IBASequenceDetail><IBASequenceHeader SequenceNo=\"1\"/><Condition ConditionID=\"C2\"/></IBASequenceDetail>"
                + "<IBASequenceDetail><IBASequenceHeader SequenceNo=\"2\"/><Condition ConditionID=\"C3\"/></IBASequenceDetail>"
                + "</IBASequenceDetailList>");
        // Every condition comes back as ConditionKey. A set is used because the order is not
        // checked.
        assertEquals(Set.of("C1", "C2", "C3"), new HashSet<>(values(list, "IBASequenceDetail", "ConditionKey")));
        String header1 = query("SELECT IBA_SEQUENCE_HEADER_KEY FROM YFS_IBA_SEQUENCE_HEADER WHERE SEQUENCE_NO = 1"
                + " AND ORGANIZATION_CODE = 'DEFAULT'").get(0);
        // Sequence 2's header is read without the organization filter that the sequence 1 query
        // applies.
        String header2 = query("SELECT IBA_SEQUENCE_HEADER_KEY FROM YFS_IBA_SEQUENCE_HEADER WHERE SEQUENCE_NO = 2").get(0);
        assertEquals(List.of("C1", "C2"), query("SELECT CONDITION_KEY FROM YFS_IBA_SEQUENCE_DETAIL WHERE IBA_SEQUENCE_HEADER_KEY = ?"
                + " ORDER BY CONDITION_KEY", header1));

        // Each delete names the detail key and its header key, both read back by SQL.
        String detail = "<IBASequenceDetail IBASequenceDetailKey=\"%s\"><IBASequenceHeader IBASequenceHeaderKey=\"%s\"/></IBASequenceDetail>";
        // Sequence 1 keeps its other detail; sequence 2 loses its only detail and goes with it.
        ui(INV_CONS, "deleteIBASequenceDetail", String.format(detail, query("SELECT IBA_SEQUENCE_DETAIL_KEY FROM"
                + " YFS_IBA_SEQUENCE_DETAIL WHERE CONDITION_KEY = 'C1'").get(0), header1));
        ui(INV_CONS, "deleteIBASequenceDetail", String.format(detail, query("SELECT IBA_SEQUENCE_DETAIL_KEY FROM"
                + " YFS_IBA_SEQUENCE_DETAIL WHERE CONDITION_KEY = 'C3'").get(0), header2));
        // After C1 and C3 are deleted, only C2 is left. Only header1 remains, because header2 went
        // when it lost its last detail.
        assertEquals(List.of("C2"), query("SELECT CONDITION_KEY FROM YFS_IBA_SEQUENCE_DETAIL ORDER BY CONDITION_KEY"));
        assertEquals(List.of(header1), query("SELECT IBA_SEQUENCE_HEADER_KEY FROM YFS_IBA_SEQUENCE_HEADER"));
    }

    @Test
    void listWithMasterDataResetsTheTotalToTheInitialCount() throws Exception {
        // The answer's TotalNumberOfRecords is replaced by InitialTotalNumberOfRecords, so 2
        // becomes 5.
        YFCElement out = ui(INV_CONS, "getListWithMasterData", "<List InitialTotalNumberOfRecords=\"5\" TotalNumberOfRecords=\"2\"/>");
        assertEquals("5", out.getAttribute("TotalNumberOfRecords"));
    }

    // ---- INVResPoolAPI

    @Test
    void serviceResourceIsCreatedInThePoolAndDeleted() throws Exception {
        // ServiceResourceId UIRES becomes the USER_ID of a YFS_SERVICE_RESOURCE_USER row. The
        // resource row holds pool POOL1 and the notes n, all under the generated key.
        YFCElement created = ui(RES_POOL, "createServiceResource", "<ServiceResource ServiceResourceId=\"UIRES\" Node=\"NODE1\""
                + " Notes=\"n\" ResourcePoolKey=\"POOL1\"/>");
        String key = created.getAttribute("ServiceResourceKey");
        assertEquals(List.of("POOL1"), query("SELECT RESOURCE_POOL_KEY FROM YFS_SERVICE_RESOURCE WHERE SERVICE_RESOURCE_KEY = ?", key));
        assertEquals(List.of("UIRES"), query("SELECT USER_ID FROM YFS_SERVICE_RESOURCE_USER WHERE SERVICE_RESOURCE_KEY = ?", key));
        assertEquals(List.of("n"), query("SELECT NOTES FROM YFS_SERVICE_RESOURCE WHERE SERVICE_RESOURCE_KEY = ?", key));
        // The delete answers null and removes both the resource row and its user row.
        assertNull(ui(RES_POOL, "deleteServiceResource", "<ServiceResource ServiceResourceKey=\"" + key + "\" ResourcePoolKey=\"POOL1\""
                + " ServiceResourceId=\"UIRES\"/>"));
        assertEquals(0, count("SELECT COUNT(*) FROM YFS_SERVICE_RESOURCE WHERE SERVICE_RESOURCE_KEY = ?", key));
        assertEquals(0, count("SELECT COUNT(*) FROM YFS_SERVICE_RESOURCE_USER WHERE SERVICE_RESOURCE_KEY = ?", key));
    }

    @Test
    void modifyResourcePoolSavesItsServicedItemsSkillsAndRegionsAndTheirScreensListThem() throws Exception {
        // Input for the three list screens, which look the pool up by its key alone.
        String pool = "<ResourcePool ResourcePoolKey=\"UIPOOL2\"/>";
        // A single call saves a serviced item, a skill and a priority-1 region on UIPOOL2.
        ui(RES_POOL, "modifyResourcePool", "<ResourcePool ResourcePoolKey=\"UIPOOL2\"><ServicedItems><ServicedItem ItemID=\"UISVC\"/>"
                + "</ServicedItems><ServiceSkills><ServiceSkill ServiceSkillId=\"SKILL1\" OrganizationCode=\"DEFAULT\"/></ServiceSkills>"
                + "<RegionsServiced><RegionServiced RegionKey=\"REG1\" Priority=\"1\"/></RegionsServiced></ResourcePool>");
        YFCElement items = ui(RES_POOL, "getResourcePoolServicedItems", pool);
        // One item is counted. Its ShortDescription, Service, does not come from the input, which
        // gives none. The region saved with priority 1 is listed with IsPrimary Y.
        assertEquals("1", items.getAttribute("TotalNumberOfRecords"));
        assertEquals(List.of("Service"), values(items, "ServicedItem", "ShortDescription"));
        assertEquals(List.of("SKILL1"), values(ui(RES_POOL, "getResourcePoolServiceSkills", pool), "ServiceSkill", "ServiceSkillId"));
        assertEquals(List.of("Y"), values(ui(RES_POOL, "getResourcePoolRegionsServiced", pool), "RegionServiced", "IsPrimary"));
        // A row marked for deletion goes; the others stay as they are.
        ui(RES_POOL, "modifyResourcePool", "<ResourcePool ResourcePoolKey=\"UIPOOL2\"><ServicedItems><ServicedItem ItemID=\"UISVC\""
                + " Operation=\"Delete\"/></ServicedItems></ResourcePool>");
        // After Operation Delete the item list has no children at all. REG1, which that call did
        // not name, is still stored.
        assertNull(ui(RES_POOL, "getResourcePoolServicedItems", pool).getFirstChildElement());
        assertEquals(List.of("REG1"), query("SELECT REGION_KEY FROM YFS_RES_POOL_REGION WHERE RESOURCE_POOL_KEY = 'UIPOOL2'"));
    }

    @Test
    void deletingAPoolDeletesItsItemsSkillsRegionsAndRanges() throws Exception {
        // Five counts in a fixed order: the items, skills, regions and standard capacity periods
        // of UIPOOL3, then the day-of-week capacities of its period UIP3PERD. UNION ALL keeps
        // equal counts as separate rows, so query returns five strings.
        String children = "SELECT COUNT(*) FROM YFS_RES_POOL_ITEM WHERE RESOURCE_POOL_KEY = 'UIPOOL3' UNION ALL SELECT COUNT(*)"
                + " FROM YFS_RES_POOL_SERVICE_SKILL WHERE RESOURCE_POOL_KEY = 'UIPOOL3' UNION ALL SELECT COUNT(*) FROM"
                + " YFS_RES_POOL_REGION WHERE RESOURCE_POOL_KEY = 'UIPOOL3' UNION ALL SELECT COUNT(*) FROM"
                + " YFS_RES_POOL_STD_CAPACITY_PERIOD WHERE RESOURCE_POOL_KEY = 'UIPOOL3' UNION ALL SELECT COUNT(*) FROM"
                + " YFS_RES_POOL_DOW_CAPCTY WHERE RES_POOL_STD_CAPCTY_PERD_KEY = 'UIP3PERD'";
        String delete = "<ResourcePool ResourcePoolKey=\"UIPOOL3\" Operation=\"Delete\"/>";
        // The screen's back-end reads the pool again after the change: a deleted pool is not found, and nothing is deleted.
        assertEquals("INV10014", ui(1, RES_POOL, "modifyResourcePool", delete).getChildElement("Error").getAttribute("ErrorCode"));
        // After the refused call every child still exists, one of each.
        assertEquals(List.of("1", "1", "1", "1", "1"), query(children));
        // The changeResourcePool API given the same Delete answers null. It removes the pool and
        // every child counted above.
        assertNull(api("changeResourcePool", delete));
        assertEquals(0, count("SELECT COUNT(*) FROM YFS_RES_POOL WHERE RESOURCE_POOL_KEY = 'UIPOOL3'"));
        assertEquals(List.of("0", "0", "0", "0", "0"), query(children));
    }

    @Test
    void aNewRangeIsSavedWithItsSlotCapacities() throws Exception {
        // A new date range with one 08:00 to 12:00 slot and a Monday capacity of 4. The count
        // joins through the period, so the slot row must hang from a period of UIPOOL2.
        ui(RES_POOL, "modifyResourcePool", "<ResourcePool ResourcePoolKey=\"UIPOOL2\"><EffectiveDateRanges><EffectiveDateRange"
                + " EffectiveStartDate=\"2026-01-01\" EffectiveEndDate=\"2026-12-31\"><CapacitiesPerSlot><CapacityPerSlot"
                + " StartTime=\"08:00:00\" EndTime=\"12:00:00\" MondayCapacity=\"4\"/></CapacitiesPerSlot></EffectiveDateRange>"
                + "</EffectiveDateRanges></ResourcePool>");
        assertEquals(1, count("SELECT COUNT(*) FROM YFS_RES_POOL_DOW_CAPCTY D, YFS_RES_POOL_STD_CAPACITY_PERIOD P WHERE"
                + " D.RES_POOL_STD_CAPCTY_PERD_KEY = P.RES_POOL_STD_CAPCTY_PERD_KEY AND P.RESOURCE_POOL_KEY = 'UIPOOL2'"
                + " AND D.MONDAY_CAPACITY = 4"));
    }

    @Test
    void modifyResourcePoolSavesAndAnswersThePool() throws Exception {
        // The answer echoes the key and the new description, and the column holds the new
        // description too.
        YFCElement out = ui(RES_POOL, "modifyResourcePool", "<ResourcePool ResourcePoolKey=\"POOL1\" ResourcePoolDescription=\"Changed\"/>");
        assertEquals("POOL1", out.getAttribute("ResourcePoolKey"));
        assertEquals("Changed", out.getAttribute("ResourcePoolDescription"));
        assertEquals(List.of("Changed"), query("SELECT RESOURCE_POOL_DESCRIPTION FROM YFS_RES_POOL WHERE RESOURCE_POOL_KEY = 'POOL1'"));
        // The pool named by its node, capacity organization and id.
        api("changeResourcePool", "<ResourcePool Node=\"NODE1\" CapacityOrganizationCode=\"DEFAULT\" ResourcePoolId=\"POOL1\""
                + " ResourcePoolDescription=\"By id\"/>");
        // The pool found by node, capacity organization and ResourcePoolId is POOL1, so its row
        // carries the new description.
        assertEquals(List.of("By id"), query("SELECT RESOURCE_POOL_DESCRIPTION FROM YFS_RES_POOL WHERE RESOURCE_POOL_KEY = 'POOL1'"));
    }

    @Test
    void regionsAndSlotsServicedCarryTheSlotsOfTheSlotGroup() throws Exception {
        // The answer root is RegionsServiced with a count of 0 regions. Under MasterData it lists
        // the slots of group SSG1, which is just SLOT1.
        YFCElement out = ui(RES_POOL, "getResourcePoolRegionsAndSlotsServiced", "<ResourcePool ResourcePoolKey=\"POOL1\""
                + " CallingOrganizationCode=\"DEFAULT\" ServiceSlotGroupId=\"SSG1\"/>");
        assertEquals("RegionsServiced", out.getTagName());
        assertEquals("0", out.getAttribute("TotalNumberOfRecords"));
        assertEquals(List.of("SLOT1"), values(out.getChildElement("MasterData").getChildElement("ServiceSlotList"), "ServiceSlot",
                "ServiceSlotKey"));
        // Asked by region and slot while the pool is not associated by slot: no regions, no count.
        YFCElement refused = ui(RES_POOL, "getResourcePoolRegionsServiced", "<ResourcePool ResourcePoolKey=\"POOL1\""
                + " ByRegionAndSlot=\"Y\"/>");
        // When asked by region and slot, the answer carries no TotalNumberOfRecords attribute at
        // all.
        assertFalse(refused.hasAttribute("TotalNumberOfRecords"));
    }

    @Test
    void poolListDropsAnEmptyAddressAndDetailsCarryTheScreensMasterData() throws Exception {
        // A PersonInfo with an empty Country does not narrow the list, so POOL1 stays the only
        // pool.
        YFCElement list = ui(RES_POOL, "getResourcePoolList", "<ResourcePool Node=\"NODE1\" CapacityOrganizationCode=\"DEFAULT\">"
                + "<PersonInfo Country=\"\"/></ResourcePool>");
        assertEquals(List.of("POOL1"), values(list, "ResourcePool", "ResourcePoolKey"));
        // POOL1's details give its node, its capacity unit HOURS and a MasterData element for the
        // screen, but no ServicedItems element.
        YFCElement pool = ui(RES_POOL, "getResourcePoolDetails", "<ResourcePool ResourcePoolKey=\"POOL1\"/>");
        assertEquals("NODE1", pool.getAttribute("Node"));
        assertEquals("HOURS", pool.getAttribute("CapacityUnitOfMeasure"));
        assertNotNull(pool.getChildElement("MasterData"));
        assertNull(pool.getChildElement("ServicedItems"));
    }

    @Test
    void servicedItemsAndSkillsOfAPoolWithNoneAreEmpty() throws Exception {
        // POOL1 has no serviced items and no skills, so both answers have no child element at all.
        assertNull(ui(RES_POOL, "getResourcePoolServicedItems", "<ResourcePool ResourcePoolKey=\"POOL1\"/>").getFirstChildElement());
        assertNull(ui(RES_POOL, "getResourcePoolServiceSkills", "<ResourcePool ResourcePoolKey=\"POOL1\"/>").getFirstChildElement());
    }
}
