/*
 * Drives the inventory agents and purge agents end to end against one test database named agents,
 * calling them through the LauncherCalls helpers and checking the rows they leave behind. The
 * database is loaded once from agents-seed.sql before any test, and all tests share it: rows a
 * test inserts stay for whichever tests run after it, so each check selects only keys that the
 * seed or that test owns, mostly keys starting with AG. A typical test writes its input rows with
 * sql or an API call such as adjustInventory, runs an agent class with an XML criteria string, and
 * then compares query results, which come back as strings such as "5.0". The private helpers wrap
 * these steps: agent returns the executed job count, number reads one numeric cell, and onHand and
 * addnlOf total an item's supply.
 */
package com.pelmevel.inv.agent;

import static com.pelmevel.inv.LauncherCalls.count;
import static com.pelmevel.inv.LauncherCalls.input;
import static com.pelmevel.inv.LauncherCalls.query;
import static com.pelmevel.inv.LauncherCalls.run;
import static com.pelmevel.inv.LauncherCalls.sql;
import static com.pelmevel.inv.LauncherCalls.useDatabase;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelmevel.inv.agent.yfspurge.INVCapacityPurgeAgent;
import com.pelmevel.ycp.core.YCPContext;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The agents through the start's agent loop, on the examples' seed and agents-seed.sql. */
class AgentsTest {
    /**
     * Package prefix that the agent class names passed to agent are built on; PURGE is the same
     * prefix plus the yfspurge subpackage, where the purge agents live.
     */
    private static final String AGENT = "com.pelmevel.inv.agent.";
    private static final String PURGE = "com.pelmevel.inv.agent.yfspurge.";

    @BeforeAll
    static void database() throws Exception {
        useDatabase("agents", "src/test/resources/agents-seed.sql");
        // Loads the schema and the seed.
        run(0, "agent", AGENT + "YFSInventoryPostAgent", input("<Criteria/>"));
    }

    /**
     * Runs the named agent class with the criteria XML and reads JobsExecuted from the element it
     * returns; tests that assert ">= 1" on it only need to know that the agent did some work.
     */
    private static int agent(String agentClass, String criteria) throws Exception {
        return run(0, "agent", agentClass, input(criteria)).getIntAttribute("JobsExecuted");
    }

    /**
     * Reads the first column of the first row as a double; a SUM over no rows yields null, which
     * becomes 0, so an item with no rows compares equal to 0 and not to an error.
     */
    private static double number(String select) throws Exception {
        String v = query(select).get(0);
        return v == null ? 0 : Double.parseDouble(v);
    }

    /** ITEM's quantity at NODE1 in supply and additional supply. */
    private static double onHand(String item) throws Exception {
        // The item ID is spliced into the SQL text as it is, so it must be a plain literal without
        // quotes, as every caller here passes.
        String items = "(SELECT INVENTORY_ITEM_KEY FROM YFS_INVENTORY_ITEM WHERE ITEM_ID = '" + item + "')";
        // Adds NODE1's supply and additional supply, so a quantity moved from one table to the
        // other leaves the total unchanged; for example 10 in additional supply and 0 in supply
        // reads 10 both before and after consolidation.
        return number("SELECT SUM(QUANTITY) FROM YFS_INVENTORY_SUPPLY WHERE SHIPNODE_KEY = 'NODE1' AND INVENTORY_ITEM_KEY IN " + items)
            + number("SELECT SUM(QUANTITY) FROM YFS_INVENTORY_SUPPLY_ADDNL WHERE SHIPNODE_KEY = 'NODE1' AND INVENTORY_ITEM_KEY IN " + items);
    }

    /**
     * Posts one ONHAND ADJUSTMENT of the given signed quantity for a DEFAULT, GOOD, EACH item at
     * NODE1 through the adjustInventory API.
     */
    private static void adjust(String item, int quantity) throws Exception {
        run(0, "api", "adjustInventory", input("<Items><Item ItemID=\"" + item + "\" OrganizationCode=\"DEFAULT\""
            + " ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\" ShipNode=\"NODE1\" SupplyType=\"ONHAND\" Quantity=\"" + quantity
            + "\" AdjustmentType=\"ADJUSTMENT\"/></Items>"));
    }

    /**
     * Unlike onHand, this sums additional supply at every node, with no SHIPNODE_KEY filter.
     */
    private static String addnlOf(String item) {
        return "SELECT SUM(QUANTITY) FROM YFS_INVENTORY_SUPPLY_ADDNL WHERE INVENTORY_ITEM_KEY IN"
            + " (SELECT INVENTORY_ITEM_KEY FROM YFS_INVENTORY_ITEM WHERE ITEM_ID = '" + item + "')";
    }

    // ------------------------------------------------------------------ consolidation

    @Test
    void consolidationMovesANewItemsAdditionalSupplyIntoItsSupply() throws Exception {
        adjust("ITEM4", 10);
        // Right after the adjustment, all 10 units sit in additional supply, which is the state
        // the consolidation agent works on.
        assertEquals(10, number(addnlOf("ITEM4")), 0.0001);
        // ConsolidateLeadTimeInMin 0 lets rows written a moment ago qualify; with the default
        // criteria the same kind of fresh row stays put, as the ITEM5 test shows.
        assertTrue(agent(AGENT + "YFSConsolidateAdditionalInventoryAgent", "<Criteria ConsolidateLeadTimeInMin=\"0\"/>") >= 1);
        assertEquals(0, number(addnlOf("ITEM4")), 0.0001);
        // Additional supply drops to 0 while onHand stays at 10, so the units were moved and not
        // added twice.
        assertEquals(10, onHand("ITEM4"), 0.0001);
    }

    @Test
    void consolidationSumsAdditionalDemandsIntoOneDemand() throws Exception {
        String insert = "INSERT INTO YFS_INVENTORY_DEMAND_ADDNL (INVENTORY_DEMAND_ADDNL_KEY, INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY,"
            + " OWNER_KEY, SHIPNODE_KEY, DEMAND_TYPE, QUANTITY, SEGMENT, SEGMENT_TYPE, DEMAND_REFERENCE, DEMAND_REFERENCE_TYPE,"
            + " DEMAND_SHIP_DATE, DEMAND_CANCEL_DATE, MIN_SHIP_BY_DATE, CREATETS, MODIFYTS) VALUES ";
        String rest = ", 'AGII1', ' ', 'DEFAULT', 'NODE1', 'AGDEMAND', %d, ' ', ' ', ' ', ' ', DATE '2026-12-20', DATE '2500-01-01',"
            + " DATE '1900-01-01', TIMESTAMP '2000-01-01 00:00:00', TIMESTAMP '2000-01-01 00:00:00')";
        sql(insert + "('AGDADD1'" + String.format(rest, 2), insert + "('AGDADD2'" + String.format(rest, 3));
        agent(AGENT + "YFSConsolidateAdditionalInventoryAgent", "<Criteria ConsolidateLeadTimeInMin=\"0\"/>");
        // Rows of 2 and 3 for the same item, node and demand type must end up as exactly one
        // demand of 2 + 3 = 5.
        assertEquals(List.of("5.0"), query("SELECT QUANTITY FROM YFS_INVENTORY_DEMAND WHERE INVENTORY_ITEM_KEY = 'AGII1' AND DEMAND_TYPE = 'AGDEMAND'"));
        assertEquals(List.of(), query("SELECT INVENTORY_DEMAND_ADDNL_KEY FROM YFS_INVENTORY_DEMAND_ADDNL WHERE DEMAND_TYPE = 'AGDEMAND'"));
    }

    @Test
    void consolidationAppliesAnAdditionalDemandLeftForALaterRunOnce() throws Exception {
        // Two additional demands with a detail each; one run moves the details of one only (NumRecordsToBuffer 1).
        String insert = "INSERT INTO YFS_INVENTORY_DEMAND_ADDNL (INVENTORY_DEMAND_ADDNL_KEY, INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY,"
            + " OWNER_KEY, SHIPNODE_KEY, DEMAND_TYPE, QUANTITY, SEGMENT, SEGMENT_TYPE, DEMAND_REFERENCE, DEMAND_REFERENCE_TYPE,"
            + " DEMAND_SHIP_DATE, DEMAND_CANCEL_DATE, MIN_SHIP_BY_DATE, CREATETS, MODIFYTS) VALUES ('%s', 'AGII1', ' ', 'DEFAULT', 'NODE1',"
            + " '%s', %d, ' ', ' ', ' ', ' ', DATE '2026-12-20', DATE '2500-01-01', DATE '1900-01-01', TIMESTAMP '2000-01-01 00:00:00',"
            + " TIMESTAMP '2000-01-01 00:00:00')";
        // Each detail's INVENTORY_DEMAND_KEY holds the key of an additional demand row (AGDLEFT1
        // or AGDLEFT2), tying the detail to that row.
        String dtl = "INSERT INTO YFS_INVENTORY_DEMAND_DTLS (INVENTORY_DEMAND_DTLS_KEY, INVENTORY_DEMAND_KEY, ORDER_LINE_KEY, QUANTITY)"
            + " VALUES ('%s', '%s', '%s', %d)";
        sql(String.format(insert, "AGDLEFT1", "AGDEMLEFT1", 2), String.format(insert, "AGDLEFT2", "AGDEMLEFT2", 3),
            String.format(dtl, "AGDTLLEFT1", "AGDLEFT1", "AGOL1", 2), String.format(dtl, "AGDTLLEFT2", "AGDLEFT2", "AGOL2", 3));
        // The first run takes one of the two rows, and the second picks up the one left over; had
        // the second run also re-applied the first row, AGDEMLEFT1 would read 4.0 instead of 2.0.
        for (int run = 0; run < 2; run++) {
            agent(AGENT + "YFSConsolidateAdditionalInventoryAgent", "<Criteria NumRecordsToBuffer=\"1\"/>");
        }
        assertEquals(List.of("2.0", "3.0"), query("SELECT QUANTITY FROM YFS_INVENTORY_DEMAND WHERE INVENTORY_ITEM_KEY = 'AGII1'"
            + " AND DEMAND_TYPE IN ('AGDEMLEFT1', 'AGDEMLEFT2') ORDER BY DEMAND_TYPE"));
        assertEquals(List.of(), query("SELECT INVENTORY_DEMAND_ADDNL_KEY FROM YFS_INVENTORY_DEMAND_ADDNL WHERE DEMAND_TYPE LIKE 'AGDEMLEFT%'"));
    }

    @Test
    void consolidationLeavesAdditionalSupplyYoungerThanTheLeadTime() throws Exception {
        adjust("ITEM5", 3);
        // With no ConsolidateLeadTimeInMin, the 3 units just written by adjust are left alone, so
        // additional supply still reads 3.
        agent(AGENT + "YFSConsolidateAdditionalInventoryAgent", "<Criteria/>");
        assertEquals(3, number(addnlOf("ITEM5")), 0.0001);
    }

    // ------------------------------------------------------------------ match and post

    @Test
    void matchPostsTheShipmentAgainstTheOldestReceiptsFirst() throws Exception {
        // Receipts of 5 at 2 and 3 at 3, then a shipment of 8, through adjustInventory at the FIFO-costed node.
        String costed = "<Items><Item ItemID=\"AGFIFO\" OrganizationCode=\"DEFAULT\" ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\""
            + " ShipNode=\"AGCOSTNODE\" SupplyType=\"COSTED\" TranCode=\"PRMS\" AdjustmentType=\"%s\" Quantity=\"%s\" UnitCost=\"%s\"/></Items>";
        // Each triple fills AdjustmentType, Quantity and UnitCost in that order; the Object[] cast
        // hands the three strings to format as its separate arguments.
        for (String[] a : new String[][] { { "RECEIPT", "5", "2" }, { "RECEIPT", "3", "3" }, { "SHIPMENT", "-8", "0" } }) {
            run(0, "api", "adjustInventory", input(String.format(costed, (Object[]) a)));
        }
        agent(AGENT + "YFSInventoryMatchAgent", "<Criteria/>");
        // The shipment of 8 is split 5 at cost 2 from the older receipt and 3 at cost 3 from the
        // newer one, which is the FIFO order.
        assertEquals(List.of("5.0 2.0", "3.0 3.0"), query("SELECT QUANTITY || ' ' || UNIT_COST FROM YFS_INVENTORY_MATCH WHERE INVENTORY_SHIPMENT_KEY"
            + " IN (SELECT INVENTORY_SHIPMENT_KEY FROM YFS_INVENTORY_SHIPMENT WHERE SHIPNODE_KEY = 'AGCOSTNODE') ORDER BY UNIT_COST"));
        // The seed's own shipment AGSHIP1 is matched the same way, against the seeded receipts
        // AGRCPT1 and AGRCPT2.
        assertEquals(List.of("AGRCPT1 5.0 2.0", "AGRCPT2 3.0 3.0"), query("SELECT INVENTORY_RECEIPT_KEY || ' ' || QUANTITY || ' ' || UNIT_COST"
            + " FROM YFS_INVENTORY_MATCH WHERE INVENTORY_SHIPMENT_KEY = 'AGSHIP1' ORDER BY INVENTORY_RECEIPT_KEY"));
        // Posted quantity on the shipment is 5 + 3 = 8, and each receipt posts exactly what was
        // matched from it.
        assertEquals(8, number("SELECT POSTED_QUANTITY FROM YFS_INVENTORY_SHIPMENT WHERE INVENTORY_SHIPMENT_KEY = 'AGSHIP1'"), 0.0001);
        assertEquals(List.of("5.0", "3.0"), query("SELECT POSTED_QUANTITY FROM YFS_INVENTORY_RECEIPT"
            + " WHERE INVENTORY_RECEIPT_KEY IN ('AGRCPT1', 'AGRCPT2') ORDER BY INVENTORY_RECEIPT_KEY"));
    }

    @Test
    void postClosesOpenMatches() throws Exception {
        // Adds a match in STATUS '01' against the seed's receipt and shipment; after one post run
        // its status must read '02'.
        sql("INSERT INTO YFS_INVENTORY_MATCH (INVENTORY_MATCH_KEY, INVENTORY_RECEIPT_KEY, INVENTORY_SHIPMENT_KEY, MATCH_TYPE,"
            + " QUANTITY, STATUS, UNIT_COST, CURRENCY) VALUES ('AGMATCHOPEN', 'AGRCPT2', 'AGSHIP1', '01', 1, '01', 3, 'USD')");
        assertTrue(agent(AGENT + "YFSInventoryPostAgent", "<Criteria/>") >= 1);
        assertEquals(List.of("02"), query("SELECT STATUS FROM YFS_INVENTORY_MATCH WHERE INVENTORY_MATCH_KEY = 'AGMATCHOPEN'"));
    }

    // ------------------------------------------------------------------ monitors

    @Test
    void inventoryMonitorRaisesALevelOnceWithinTheRelogHours() throws Exception {
        // The agent runs twice within the relog window, and only one audit row (AGE_NO 1) may
        // exist for the seeded rule AGMONRULE1.
        agent(AGENT + "YFSInventoryMonitorAgent", "<Criteria/>");
        agent(AGENT + "YFSInventoryMonitorAgent", "<Criteria/>");
        assertEquals(List.of("1.0"), query("SELECT AGE_NO FROM YFS_STATUS_AUDIT WHERE TRAN_KEY = 'AGMONRULE1'"));
    }

    @Test
    void availabilityMonitorRaisesTheLevelTheAvailableQuantityIsIn() throws Exception {
        // MonitorOption 1 makes the agent write one alert row for AGII3, expected at level 1, type
        // ONHAND, action AGALERT1 and quantity 10.
        agent(AGENT + "YFSAvailabilityMonitorAgent", "<Criteria MonitorOption=\"1\"/>");
        assertEquals(List.of("1 ONHAND AGALERT1 10.0"), query("SELECT ALERT_LEVEL || ' ' || ALERT_TYPE || ' ' || ALERT_ACTION || ' ' || ALERT_QUANTITY"
            + " FROM YFS_INVENTORY_ALERTS WHERE INVENTORY_ITEM_KEY = 'AGII3'"));
    }

    // ------------------------------------------------------------------ velocity, snapshot, ownership, capacity, WMS

    @Test
    void velocityKeepsTheLastHoursPeaks() throws Exception {
        // Offsets are taken from the start of the current hour, so the dump windows land a fixed
        // number of minutes before it regardless of when the test runs.
        String hour = "DATE_TRUNC('HOUR', CURRENT_TIMESTAMP)";
        // Format arguments: the key suffix, the quantity change, and how many minutes before the
        // hour the window starts and ends.
        String dump = "INSERT INTO YFS_ITEM_NODE_VELOCITY_DUMP (ITEM_NODE_VELOCITY_DUMP_KEY, INVENTORY_ITEM_KEY, SHIP_NODE, QUANTITY_CHANGE,"
            + " MIN_WINDOW_PEAK, WINDOW_START, WINDOW_END) VALUES ('AGVD%s', 'AGII1', 'NODE1', %s, 0, " + hour + " - INTERVAL '%s' MINUTE, "
            + hour + " - INTERVAL '%s' MINUTE)";
        String peaks = "SELECT QUANTITY_IN_MAX_WINDOW || ' ' || QUANTITY_IN_MIN_WINDOW FROM YFS_ITEM_NODE_VELOCITY"
            + " WHERE INVENTORY_ITEM_KEY = 'AGII1' AND SHIP_NODE = 'NODE1'";
        // Dumps of 6 (60 to 50 minutes before) and 4 (50 to 40) plus an unprocessed activity row
        // that points the agent at AGII1 at NODE1.
        sql(String.format(dump, 1, 6, 60, 50), String.format(dump, 2, 4, 50, 40),
            "INSERT INTO YFS_INVENTORY_ACTIVITY (INVENTORY_ACTIVITY_KEY, INVENTORY_ITEM_KEY, NODE_KEY, PROCESSED_FLAG, NEXT_PROCESSING_TS,"
            + " CREATETS) VALUES ('AGACT1', 'AGII1', 'NODE1', 'N', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)");
        agent(AGENT + "YFSCalculateInventoryVelocityAgent", "<Criteria Mode=\"01\"/>");
        // Expected peaks: 6 + 4 = 10 in the max window and 6 in the min window.
        assertEquals(List.of("10.0 6.0"), query(peaks));
        // A second run on a new dump raises the day's one velocity row.
        sql(String.format(dump, 3, 20, 30, 20));
        agent(AGENT + "YFSCalculateInventoryVelocityAgent", "<Criteria Mode=\"01\"/>");
        // After the dump of 20 (30 to 20 minutes before), the same single row reads 6 + 4 + 20 =
        // 30 and 20.
        assertEquals(List.of("30.0 20.0"), query(peaks));
        // Tracked demand becomes dumps at the end of each run; in hot mode a window over its peak is hot.
        sql("INSERT INTO YFS_RULES (RULES_KEY, ORGANIZATION_CODE, RULE_SET_FIELD_NAME, RULE_SET_VALUE) VALUES ('AGRULEVEL', 'DEFAULT',"
            + " 'CALCULATE_INV_VELOCITY', 'Y')");
        adjust("ITEM2", 10);
        for (int qty : new int[] {4, 6}) {
            run(0, "api", "reserveItemInventory", input("<ReserveItemInventory ItemID=\"ITEM2\" OrganizationCode=\"DEFAULT\""
                + " ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\" ShipNode=\"NODE1\" ReservationID=\"AGVEL" + qty + "\""
                + " ExpirationDate=\"2099-01-01\" QtyToBeReserved=\"" + qty + "\"/>"));
        }
        // Moves every dump's window start to the current hour, then adds the sourcing config that
        // the Mode 02 run reads.
        sql("DELETE FROM YFS_RULES WHERE RULES_KEY = 'AGRULEVEL'", "UPDATE YFS_ITEM_NODE_VELOCITY_DUMP SET WINDOW_START = " + hour,
            "INSERT INTO YFS_SOURCING_CONFIG (ORGANIZATION_KEY, HOURS_OF_SUPPLY_COST_FACTOR, IS_SMART_SOURCING_ALLOWED, USE_LANDED_COST)"
            + " VALUES ('DEFAULT', 1, 'Y', 'Y')");
        // The reservations of 4 and 6 on ITEM2 show up as non-AGVD dumps under AGII1 totalling 10.
        assertEquals(10, number("SELECT SUM(QUANTITY_CHANGE) FROM YFS_ITEM_NODE_VELOCITY_DUMP WHERE INVENTORY_ITEM_KEY = 'AGII1'"
            + " AND ITEM_NODE_VELOCITY_DUMP_KEY NOT LIKE 'AGVD%'"), 0.0001);
        // The finally block removes the sourcing config even if the agent throws, so no later test
        // sees it.
        try {
            agent(AGENT + "YFSCalculateInventoryVelocityAgent", "<Criteria Mode=\"02\"/>");
        } finally {
            sql("DELETE FROM YFS_SOURCING_CONFIG WHERE ORGANIZATION_KEY = 'DEFAULT'");
        }
        // After all three runs, AGII1 at NODE1 still has exactly one activity row.
        assertEquals(1, count("SELECT COUNT(*) FROM YFS_INVENTORY_ACTIVITY WHERE INVENTORY_ITEM_KEY = 'AGII1' AND NODE_KEY = 'NODE1'"));
    }

    @Test
    void snapshotRaisesASyncEventWithEverySupply() throws Exception {
        List<String> events = new ArrayList<String>();
        // Collects every log record whose message names the supply sync event; flush and close
        // have nothing to release.
        Handler h = new Handler() {
            @Override
            public void publish(LogRecord r) {
                if (r.getMessage() != null && r.getMessage().contains("INV_SNAPSHOT.SUPPLY_SYNC")) {
                    events.add(r.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Events are observed by listening on the YFSEventManager logger; the handler is removed
        // in finally so it does not keep collecting during later tests.
        Logger log = Logger.getLogger("com.pelmevel.yfs.core.YFSEventManager");
        log.addHandler(h);
        try {
            adjust("ITEM2", 1);
            // Keys are read after the adjustment, so they match the supply rows that exist when
            // the agent runs.
            List<String> keys = query("SELECT INVENTORY_SUPPLY_KEY FROM YFS_INVENTORY_SUPPLY");
            int jobs = agent(AGENT + "YFSInventorySnapshotAgent", "<Criteria Object=\"Supply\" NumberOfObjectsPerJob=\"1\"/>");
            // With NumberOfObjectsPerJob 1, one job per supply row is expected.
            assertEquals(keys.size(), jobs);
            String all = String.join("\n", events);
            for (String key : keys) {
                // Each supply key must appear as an InventorySupplyKey attribute somewhere in the
                // joined event text; the message also prints the text on failure.
                assertTrue(all.contains("InventorySupplyKey=\"" + key + "\""), key + " in " + all);
            }
        } finally {
            log.removeHandler(h);
        }
    }

    @Test
    void ownershipTransfersAreSummedBetweenRelatedOrganizationsOnly() throws Exception {
        agent(AGENT + "YFSPopulateOwnershipTransferSummaryAgent", "<Criteria/>");
        // The seed's new transfer record is flagged 'I', and the summary for consumer SELLA totals
        // -4 units.
        assertEquals(List.of("I"), query("SELECT IS_STATISTICS_UPDATED FROM YFS_INV_OWN_TRANSFER_RCD WHERE INV_OWN_TRANSFER_RCD_KEY = 'AGOTRNEW'"));
        assertEquals(List.of("-4.0"), query("SELECT NO_OF_UNITS FROM YFS_OWNERSHIP_TRANSFER_SUMMARY WHERE CONSUMED_INVENTORY_ORG = 'SELLA'"));
    }

    @Test
    void ownershipTransfersOfAClassificationConfiguredForAnotherOrganizationAreNotSummed() throws Exception {
        agent(AGENT + "YFSPopulateOwnershipTransferSummaryAgent", "<Criteria/>");
        // The seeded transfers of AGCLSITEM produce no summary row at all.
        assertEquals(List.of(), query("SELECT NO_OF_UNITS FROM YFS_OWNERSHIP_TRANSFER_SUMMARY WHERE ITEM_ID = 'AGCLSITEM'"));
    }

    @Test
    void capacityAvailabilityIsWrittenForEachDayOfThePool() throws Exception {
        // Three days of availability are requested, so three rows are expected, each with an 08:00
        // to 17:00 window and 8 standard and 8 available.
        agent(AGENT + "YFSResourcePoolCapacityAvailabilityAgent", "<Criteria NumberDaysForAvailabilityCalculation=\"3\"/>");
        assertEquals(List.of("08:00:00-17:00:00 8.0 8.0", "08:00:00-17:00:00 8.0 8.0", "08:00:00-17:00:00 8.0 8.0"),
            query("SELECT START_TIME || '-' || END_TIME || ' ' || TOTAL_STANDARD_CAPACITY || ' ' || AVAILABLE_CAPACITY"
                + " FROM YFS_CAPACITY_AVAILABILITY WHERE RESOURCE_POOL_KEY = 'AGPOOL' ORDER BY AVAILABLE_DATE"));
    }

    @Test
    void wmsUploadAdjustsTheNodesInventoryAndMarksTheRecordProcessed() throws Exception {
        double before = onHand("ITEM1");
        agent(AGENT + "YFSWMSInventoryAgent", "<Criteria ShipNode=\"NODE1\"/>");
        // The seeded upload row (warehouse NODE1, SEQ_NO 1) must have PROCESSED_FLAG '2' after the
        // run.
        assertEquals(List.of("2"), query("SELECT PROCESSED_FLAG FROM YFS_INFC_UPLD_TAB_1 WHERE WHSE = 'NODE1' AND SEQ_NO = 1"));
        assertEquals(before + 5, onHand("ITEM1"), 0.0001);
    }

    @Test
    void wmsUploadWithoutAShipNodeIsRejected() throws Exception {
        // Called with 1 instead of 0, run returns an element with an Error child, whose
        // ErrorDescription is checked; the element's text is the failure message.
        YFCElement errors = run(1, "agent", AGENT + "YFSWMSInventoryAgent", input("<Criteria/>"));
        assertTrue(errors.getChildElement("Error").getAttribute("ErrorDescription").contains("Ship node is mandatory"),
            errors.toString());
    }

    // ------------------------------------------------------------------ purges

    @Test
    void inventoryPurgeDeletesSupplyThatRanDownToZero() throws Exception {
        agent(PURGE + "YFSInventoryPurgeAgent", "<Criteria/>");
        // Of the seed's AGSUP rows, only AGSUPFOUR remains, and the item AGIIOLD is gone as well.
        assertEquals(List.of("AGSUPFOUR"), query("SELECT INVENTORY_SUPPLY_KEY FROM YFS_INVENTORY_SUPPLY WHERE INVENTORY_SUPPLY_KEY LIKE 'AGSUP%'"));
        assertEquals(List.of(), query("SELECT INVENTORY_ITEM_KEY FROM YFS_INVENTORY_ITEM WHERE INVENTORY_ITEM_KEY = 'AGIIOLD'"));
    }

    @Test
    void inventoryPurgeDeletesZeroReservationsOfItsEnterpriseOnly() throws Exception {
        String insert = "INSERT INTO YFS_INVENTORY_RESERVATION (INVENTORY_RESERVATION_KEY, INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, OWNER_KEY,"
            + " SHIPNODE_KEY, QUANTITY, RESERVATION_ID, DEMAND_TYPE, SHIP_DATE) VALUES ('%s', '%s', ' ', '%s', 'NODE1', 0, '%s', 'RESERVED',"
            + " DATE '2999-01-01')";
        // A SELLA inventory item for ITEM2 gives the SELLA reservation an item of its own; both
        // reservations hold quantity 0.
        sql("INSERT INTO YFS_INVENTORY_ITEM (INVENTORY_ITEM_KEY, ITEM_ID, ORGANIZATION_CODE, PRODUCT_CLASS, UOM, CREATETS, MODIFYTS)"
            + " VALUES ('AGIISELLA', 'ITEM2', 'SELLA', 'GOOD', 'EACH', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)",
            String.format(insert, "AGZERORES1", "AGII1", "DEFAULT", "Z1"), String.format(insert, "AGZERORES2", "AGIISELLA", "SELLA", "Z2"));
        agent(PURGE + "YFSInventoryPurgeAgent", "<Criteria/>");
        // DEFAULT's zero reservation is deleted and SELLA's is kept.
        assertEquals(List.of("AGZERORES2"), query("SELECT INVENTORY_RESERVATION_KEY FROM YFS_INVENTORY_RESERVATION"
            + " WHERE INVENTORY_RESERVATION_KEY LIKE 'AGZERORES%'"));
    }

    @Test
    void auditPurgeDeletesAuditsOlderThanTheLeadDays() throws Exception {
        // An audit dated 2000 is far older than 30 lead days.
        sql("INSERT INTO YFS_INVENTORY_AUDIT (INVENTORY_AUDIT_KEY, INVENTORY_ITEM_KEY, ITEM, ORGANIZATION_CODE, QUANTITY, CREATETS, MODIFYTS)"
            + " VALUES ('AGAUDOLD2', 'AGII1', 'ITEM2', 'DEFAULT', 1, TIMESTAMP '2000-01-01 00:00:00', TIMESTAMP '2000-01-01 00:00:00')");
        agent(PURGE + "YFSInventoryAuditPurgeAgent", "<Criteria LeadDays=\"30\" NumRecordsToBuffer=\"1\"/>");
        // Every AGAUD audit except AGAUDNEW must be gone, even though NumRecordsToBuffer is 1.
        assertEquals(List.of("AGAUDNEW"), query("SELECT INVENTORY_AUDIT_KEY FROM YFS_INVENTORY_AUDIT WHERE INVENTORY_AUDIT_KEY LIKE 'AGAUD%'"));
    }

    @Test
    void auditPurgeInTestModeDeletesNothing() throws Exception {
        sql("INSERT INTO YFS_INVENTORY_AUDIT (INVENTORY_AUDIT_KEY, INVENTORY_ITEM_KEY, ITEM, ORGANIZATION_CODE, QUANTITY, CREATETS, MODIFYTS)"
            + " VALUES ('AGTESTMODE', 'AGII1', 'ITEM2', 'DEFAULT', 1, TIMESTAMP '2000-01-01 00:00:00', TIMESTAMP '2000-01-01 00:00:00')");
        // Live="N" runs the purge in test mode, and the year-2000 audit must survive.
        agent(PURGE + "YFSInventoryAuditPurgeAgent", "<Criteria Live=\"N\"/>");
        assertEquals(List.of("AGTESTMODE"), query("SELECT INVENTORY_AUDIT_KEY FROM YFS_INVENTORY_AUDIT WHERE INVENTORY_AUDIT_KEY = 'AGTESTMODE'"));
    }

    @Test
    void serialPurgeDeletesOldSerialsNoLongerAtTheNode() throws Exception {
        agent(PURGE + "INVGlobalSerialNumPurgeAgent", "<Criteria/>");
        // The whole table is read, and only AGSERATNODE and AGSERNEW may remain; ORDER BY 1 sorts
        // on the selected key.
        assertEquals(List.of("AGSERATNODE", "AGSERNEW"), query("SELECT GLOBAL_SERIAL_KEY FROM YFS_GLOBAL_SERIAL_NUM ORDER BY 1"));
    }

    @Test
    void reservationPurgeDeletesExpiredReservations() throws Exception {
        String insert = "INSERT INTO YFS_INVENTORY_RESERVATION (INVENTORY_RESERVATION_KEY, INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, OWNER_KEY,"
            + " SHIPNODE_KEY, QUANTITY, RESERVATION_ID, DEMAND_TYPE, EXPIRATION_DATE, SHIP_DATE) VALUES ";
        // AGRESOLD expired in 2000 and AGRESNEW expires in 2999; only the expired one must go.
        sql(insert + "('AGRESOLD', 'AGII1', ' ', 'DEFAULT', 'NODE1', 2, 'R1', 'RESERVED', TIMESTAMP '2000-01-01 00:00:00', DATE '2999-01-01')",
            insert + "('AGRESNEW', 'AGII1', ' ', 'DEFAULT', 'NODE1', 2, 'R2', 'RESERVED', TIMESTAMP '2999-01-01 00:00:00', DATE '2999-01-01')");
        agent(PURGE + "YFSInventoryReservationPurgeAgent", "<Criteria/>");
        assertEquals(List.of("AGRESNEW"), query("SELECT INVENTORY_RESERVATION_KEY FROM YFS_INVENTORY_RESERVATION WHERE INVENTORY_RESERVATION_KEY LIKE 'AGRES%'"));
    }

    @Test
    void supplyTempPurgeDeletesMessageGroupsOlderThanTheLeadDays() throws Exception {
        agent(PURGE + "YFSInventorySupplyTempPurgeAgent", "<Criteria/>");
        // The entire supply temp table must hold only AGTMPNEW after the purge.
        assertEquals(List.of("AGTMPNEW"), query("SELECT INVENTORY_SUPPLY_TEMP_KEY FROM YFS_INVENTORY_SUPPLY_TEMP"));
    }

    @Test
    void ownershipAuditPurgeDeletesOldRecordsWhoseStatisticsAreDone() throws Exception {
        // Restricted to NODE2, the purge removes AGOTRN2 and keeps AGOTROLD.
        agent(PURGE + "YFSInventoryOwnershipAuditRecordPurgeAgent", "<Criteria PurgeLeadDays=\"30\" Node=\"NODE2\"/>");
        assertEquals(List.of("AGOTROLD"), query("SELECT INV_OWN_TRANSFER_RCD_KEY FROM YFS_INV_OWN_TRANSFER_RCD WHERE INV_OWN_TRANSFER_RCD_KEY IN ('AGOTROLD', 'AGOTRN2')"));
        // Without a Node, AGOTROLD goes too, while AGOTRNEW stays.
        agent(PURGE + "YFSInventoryOwnershipAuditRecordPurgeAgent", "<Criteria PurgeLeadDays=\"30\"/>");
        assertEquals(List.of(), query("SELECT INV_OWN_TRANSFER_RCD_KEY FROM YFS_INV_OWN_TRANSFER_RCD WHERE INV_OWN_TRANSFER_RCD_KEY = 'AGOTROLD'"));
        assertEquals(List.of("AGOTRNEW"), query("SELECT INV_OWN_TRANSFER_RCD_KEY FROM YFS_INV_OWN_TRANSFER_RCD WHERE INV_OWN_TRANSFER_RCD_KEY = 'AGOTRNEW'"));
    }

    @Test
    void capacityPurgeDeletesEndedPeriodsWithTheirDayCapacities() throws Exception {
        // Reserves one unit of AGPOOL capacity 60 days before today; LocalDate prints as
        // yyyy-MM-dd, which is the ConsumptionDate format used here.
        run(0, "api", "manageCapacityReservation", input("<CapacityReservations><CapacityReservation ReservationId=\"AGRES60\" Capacity=\"1\">"
            + "<CapacityConsumption ConsumptionDate=\"" + java.time.LocalDate.now().minusDays(60) + "\" StartTime=\"08:00:00\" EndTime=\"17:00:00\">"
            + "<ResourcePool ResourcePoolKey=\"AGPOOL\"/></CapacityConsumption></CapacityReservation></CapacityReservations>"));
        // The agent server's count of pending jobs: the ended period, the old override and the old consumption detail.
        YCPContext ctx = new YCPContext(YFCDBContext.openConnection(), "admin", "INVCapacityPurgeAgent");
        YFCDocument criteria = YFCDocument.getDocumentFor("<Criteria/>");
        INVCapacityPurgeAgent purge = new INVCapacityPurgeAgent();
        // getPendingJobCount and getJobs are called directly on a fresh agent with the context,
        // before the launcher run, and both must report the same 3.
        assertEquals(3, purge.getPendingJobCount(ctx, criteria.getDocumentElement()));
        assertEquals(3, purge.getJobs(ctx, criteria.getDocument()).size());
        ctx.close();
        // The launcher run then deletes all overrides and the AGRES60 consumption, and leaves only
        // the AGPERDNEW period and the AGDOWNEW day-of-week capacity.
        agent(PURGE + "INVCapacityPurgeAgent", "<Criteria/>");
        assertEquals(List.of(), query("SELECT RES_POOL_CAPCTY_OVERRIDE_KEY FROM YFS_RES_POOL_CAPCTY_OVERRIDE"));
        assertEquals(List.of(), query("SELECT RESERVATION_ID FROM YFS_RES_POOL_CONSMPTN_DTLS WHERE RESERVATION_ID = 'AGRES60'"));
        assertEquals(List.of("AGPERDNEW"), query("SELECT RES_POOL_STD_CAPCTY_PERD_KEY FROM YFS_RES_POOL_STD_CAPACITY_PERIOD"));
        assertEquals(List.of("AGDOWNEW"), query("SELECT RES_POOL_DOW_CAPCTY_KEY FROM YFS_RES_POOL_DOW_CAPCTY"));
    }
}
