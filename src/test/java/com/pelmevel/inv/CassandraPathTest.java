/*
 * Runs APIs and agents while chosen tables are stored on a Cassandra server that runs in this JVM,
 * then while they are written to both stores. The setup seeds an in-memory H2 database, starts the
 * server on a free port, and points the yfs.cassandra properties at it. The teardown clears every
 * property the class sets. The single test switches routing by setting TABLES or BOTH between API
 * calls. Each later call reads those properties when it runs, so the order of the steps decides
 * which store each row lands in.
 */
package com.pelmevel.inv;

import static com.pelmevel.inv.LauncherCalls.api;
import static com.pelmevel.inv.LauncherCalls.count;
import static com.pelmevel.inv.LauncherCalls.input;
import static com.pelmevel.inv.LauncherCalls.run;
import static com.pelmevel.inv.LauncherCalls.sql;
import static com.pelmevel.inv.LauncherCalls.useDatabase;
import static com.pelmevel.inv.LauncherCalls.values;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.sterling.afc.cassandra.CassandraSessionManager;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The module's Cassandra endpoints on a Cassandra server started here: each table routed there, then to both stores. */
class CassandraPathTest {
    /**
     * Each property holds a comma-separated list of table names. TABLES routes the listed tables
     * to Cassandra. BOTH writes the listed tables to Cassandra and to the relational database.
     */
    private static final String TABLES = "yfs.datastore.cassandra.tables", BOTH = "yfs.datastore.cassandraAndRelational.tables";
    /**
     * CONTROL is left open: callers append attributes and the closing "/>". Appending only "/>"
     * gives the input for the list query. Replacing ITEM1 gives the same control for another item.
     */
    private static final String CONTROL = "<InventoryNodeControl OrganizationCode=\"DEFAULT\" Node=\"NODE1\" ItemID=\"ITEM1\""
            + " UnitOfMeasure=\"EACH\" ProductClass=\"GOOD\" ";
    /**
     * The %s takes the ItemNodeVelocity attributes. Formatting it with an empty string gives the
     * input that lists every velocity record of DMDITEM at NODE1.
     */
    private static final String VELOCITY = "<ItemNodeVelocity ShipNode=\"NODE1\" %s><InventoryItem ItemID=\"DMDITEM\""
            + " InventoryOrganizationCode=\"DEFAULT\" UnitOfMeasure=\"EACH\" ProductClass=\"GOOD\"/></ItemNodeVelocity>";

    @BeforeAll
    static void server() throws Exception {
        // The database is named "cassandra" and is seeded with both files, after the examples'
        // seed that useDatabase always puts first.
        useDatabase("cassandra", "src/test/resources/availability-seed.sql,src/test/resources/cassandra-seed.sql");
        System.setProperty("yfs.cassandra.contactPoints", "127.0.0.1");
        // With 0, start() asks the operating system for a free port and gives the server the next
        // port up for storage. Two runs at the same time therefore don't collide on fixed ports.
        int port = CassandraServer.start(0);
        System.setProperty("yfs.cassandra.port", String.valueOf(port));
        // The keyspace name comes from the port: port 41234 gives keyspace "run41234".
        System.setProperty("yfs.cassandra.keyspace", "run" + port); // a new keyspace: the storage lasts from run to run
    }

    @AfterAll
    static void stop() {
        // System properties last for the whole JVM. Clearing them here, TABLES and BOTH included,
        // keeps later test classes off this server.
        for (String p : List.of("yfs.cassandra.contactPoints", "yfs.cassandra.port", "yfs.cassandra.keyspace", TABLES, BOTH)) {
            System.clearProperty(p);
        }
        CassandraServer.stop();
    }

    /**
     * ConsiderInventoryNodeControl="Y" makes getATP honour the node controls set below. Without
     * it, the controls would not change the answer.
     */
    private static double availableToSell() throws Exception {
        return api("getATP", "<GetATP ItemID=\"ITEM1\" OrganizationCode=\"DEFAULT\" ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\""
                + " ShipNode=\"NODE1\" ConsiderInventoryNodeControl=\"Y\"/>").getChildElement("Item").getDoubleAttribute("AvailableToSell");
    }

    /**
     * The CQL runs on the session that CassandraSessionManager shares with the APIs, so the count
     * shows what the APIs wrote there.
     */
    private static int rows(String cql) {
        return CassandraSessionManager.getSession().execute(cql).all().size();
    }

    @Test
    void theJobsRunOnCassandraAndOnBothStores() throws Exception {
        // The 10 on hand is added before any routing is set, so the supply goes to the relational
        // store. The ATP checks below rest on it.
        api("adjustInventory", "<Items><Item ItemID=\"ITEM1\" OrganizationCode=\"DEFAULT\" ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\""
                + " ShipNode=\"NODE1\" SupplyType=\"ONHAND\" Quantity=\"10\" AdjustmentType=\"ADJUSTMENT\"/></Items>");
        // From here on, node controls, velocities and capacity availability are read from and
        // written to Cassandra only.
        System.setProperty(TABLES, "YFS_INVENTORY_NODE_CONTROL,YFS_ITEM_NODE_VELOCITY,YFS_CAPACITY_AVAILABILITY");
        assertEquals(10, availableToSell(), 0.0001);
        // The control runs from 2020 until 2030, which covers the current time. getATP then
        // reports 0 of the 10 on hand, and the list call returns the stored till-date unchanged.
        api("manageInventoryNodeControl", CONTROL + "StartDate=\"2020-01-01T00:00:00\" InvPictureIncorrectTillDate=\"2030-01-01T00:00:00\"/>");
        assertEquals(List.of("2030-01-01T00:00:00"), values(api("getInventoryNodeControlList", CONTROL + "/>"), "InventoryNodeControl",
                "InvPictureIncorrectTillDate"));
        assertEquals(0, availableToSell(), 0.0001);
        // Marking the picture correct lifts the control, and all 10 are available again.
        api("manageInventoryNodeControl", CONTROL + "InventoryPictureCorrect=\"Y\"/>");
        assertEquals(10, availableToSell(), 0.0001);
        // A control that starts on a later day, or that ended yesterday, does not hold the node now.
        api("manageInventoryNodeControl", CONTROL + "StartDate=\"2029-01-01T00:00:00\" InvPictureIncorrectTillDate=\"2030-01-01T00:00:00\"/>");
        assertEquals(10, availableToSell(), 0.0001);
        // The till-date is yesterday at 23:59:59, so the control has ended before the call and ATP
        // stays 10.
        api("manageInventoryNodeControl", CONTROL + "StartDate=\"2020-01-01T00:00:00\" InvPictureIncorrectTillDate=\""
                + LocalDate.now().minusDays(1) + "T23:59:59\"/>");
        assertEquals(10, availableToSell(), 0.0001);
        // The picture is made correct again, so no control is left behind for this node and item.
        api("manageInventoryNodeControl", CONTROL + "InventoryPictureCorrect=\"Y\"/>");

        // The velocity record for DMDITEM at NODE1 is stored in Cassandra with 4 in its maximum
        // window.
        api("manageItemNodeVelocity", "<ItemNodeVelocities>" + String.format(VELOCITY, "VelocityDate=\"2026-01-01\" QuantityInMaxWindow=\"4\"")
                + "</ItemNodeVelocities>");
        String hour = "DATE_TRUNC('HOUR', CURRENT_TIMESTAMP)";
        // Two dump rows fall in back-to-back ten-minute windows within the last hour, with changes
        // of 6 and 4. The second velocity record the agent writes matches their sum, 10.
        sql("INSERT INTO YFS_ITEM_NODE_VELOCITY_DUMP (ITEM_NODE_VELOCITY_DUMP_KEY, INVENTORY_ITEM_KEY, SHIP_NODE, QUANTITY_CHANGE, MIN_WINDOW_PEAK,"
            + " WINDOW_START, WINDOW_END) VALUES ('CVD1', '0DMDITEM', 'NODE1', 6, 0, " + hour + " - INTERVAL '60' MINUTE, " + hour
            + " - INTERVAL '50' MINUTE), ('CVD2', '0DMDITEM', 'NODE1', 4, 0, " + hour + " - INTERVAL '50' MINUTE, " + hour + " - INTERVAL '40' MINUTE)");
        // run() fails the test unless the agent exits with code 0.
        run(0, "agent", "com.pelmevel.inv.agent.YFSCalculateInventoryVelocityAgent", input("<Criteria Mode=\"01\"/>"));
        assertEquals(List.of("4.0", "10.0"), values(api("getItemNodeVelocityList", String.format(VELOCITY, "")), "ItemNodeVelocity",
                "QuantityInMaxWindow"));

        // The capacity availability agent covers 3 days. Cassandra must then hold 3 rows for pool
        // CPOOL at NODE1, one per day, while the relational table stays empty.
        run(0, "agent", "com.pelmevel.inv.agent.YFSResourcePoolCapacityAvailabilityAgent",
                input("<Criteria NumberDaysForAvailabilityCalculation=\"3\"/>"));
        assertEquals(3, rows("SELECT * FROM yfs_capacity_availability WHERE node_key = 'NODE1'"
                + " AND capacity_organization_code = 'DEFAULT' AND resource_pool_id = 'CPOOL'"));
        assertEquals(0, count("SELECT COUNT(*) FROM YFS_CAPACITY_AVAILABILITY"));

        // Only node controls and velocities go to both stores; capacity availability is no longer
        // routed anywhere special.
        System.clearProperty(TABLES);
        System.setProperty(BOTH, "YFS_INVENTORY_NODE_CONTROL,YFS_ITEM_NODE_VELOCITY");
        api("manageInventoryNodeControl", CONTROL.replace("ITEM1", "ITEM2") + "StartDate=\"2020-01-01T00:00:00\""
                + " InvPictureIncorrectTillDate=\"2030-01-01T00:00:00\"/>");
        api("manageItemNodeVelocity", "<ItemNodeVelocities>" + String.format(VELOCITY, "VelocityDate=\"2026-01-02\" QuantityInMaxWindow=\"5\"")
                + "</ItemNodeVelocities>");
        // Each new row is checked in both stores: with SQL against H2 and with CQL against
        // Cassandra. ALLOW FILTERING lets CQL filter on a column that is not a key.
        assertEquals(1, count("SELECT COUNT(*) FROM YFS_INVENTORY_NODE_CONTROL WHERE ITEM_ID = 'ITEM2'"));
        assertEquals(1, rows("SELECT * FROM yfs_inventory_node_control WHERE item_id = 'ITEM2' ALLOW FILTERING"));
        assertEquals(1, count("SELECT COUNT(*) FROM YFS_ITEM_NODE_VELOCITY WHERE QUANTITY_IN_MAX_WINDOW = 5"));
        assertEquals(1, rows("SELECT * FROM yfs_item_node_velocity WHERE quantity_in_max_window = 5 ALLOW FILTERING"));
    }
}
