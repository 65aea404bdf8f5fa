/*
 * Runs the same sequence of inventory calls once per phase, each on a database named after the
 * phase and loaded from the visibility seed, then checks the availability the service reports. The
 * sequence is: add on-hand stock, add future supply, read ATP, reserve, cancel part of the
 * reservation, and check availability. jobs drives it and returns the platform's reservation
 * quantities, so each phase test differs only in the phase string and the list it expects. The
 * phase is passed in a JVM-wide system property that jobs sets and clearPhase removes after each
 * test.
 */
package com.pelmevel.inv.api;

import static com.pelmevel.inv.LauncherCalls.api;
import static com.pelmevel.inv.LauncherCalls.useDatabase;
import static com.pelmevel.inv.LauncherCalls.values;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelmevel.yfc.dom.YFCElement;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The inventory visibility phases through the start, each on a database of its own (seed: visibility-seed.sql): the
 * availability the service answers is the supply less demand and reservations, future supply on its date.
 */
class InventoryVisibilityTest {
    /**
     * Name of the system property that carries the phase. jobs sets it before its first API call.
     */
    private static final String PHASE = "yfs.inventory.visibility.integration.phase";
    /**
     * Computed once when the class loads, 30 days ahead. That keeps the future supply inside the
     * 60-day EndDate window that jobs queries.
     */
    private static final String ETA = LocalDate.now().plusDays(30).toString();

    /**
     * System properties are global to the JVM, so without this a later test would inherit the
     * phase of the one before it.
     */
    @AfterEach
    void clearPhase() {
        System.clearProperty(PHASE);
    }

    /**
     * The result starts with a space so it can be appended straight after an element name, as in
     * "<GetATP" + item(...) + "/>".
     */
    private static String item(String item, String node) {
        return " ItemID=\"" + item + "\" OrganizationCode=\"DEFAULT\" ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\" ShipNode=\"" + node + "\"";
    }

    private static String adjust(String item, String node, int qty) {
        return "<Item" + item(item, node) + " SupplyType=\"ONHAND\" Quantity=\"" + qty + "\" AdjustmentType=\"ADJUSTMENT\"/>";
    }

    private static double atp(String item, String node) throws Exception {
        return api("getATP", "<GetATP" + item(item, node) + "/>").getChildElement("Item").getDoubleAttribute("AvailableToSell");
    }

    /** Runs the jobs in the phase and returns the quantities getReservation lists for ITEM1 afterwards. */
    private static List<String> jobs(String phase) throws Exception {
        // Each phase gets a database of its own name, so every phase starts from the seed rather
        // than from rows another phase left behind.
        useDatabase("visibility" + phase, "src/test/resources/visibility-seed.sql");
        System.setProperty(PHASE, phase);
        api("adjustInventory", "<Items>" + adjust("ITEM1", "NODE1", 30) + adjust("ITEM1", "NODE2", 12) + adjust("ITEM2", "NODE1", 50)
                + adjust("ITEM2", "NODE2", 7) + "</Items>");
        api("updateFutureInventory", "<ShipNode ShipNode=\"NODE1\" OrganizationCode=\"DEFAULT\"><Item ItemID=\"ITEM1\" ProductClass=\"GOOD\""
                + " UnitOfMeasure=\"EACH\"><Augment><SupplyDetails SupplyType=\"PO_PLACED\" Quantity=\"20\" ETA=\"" + ETA
                + "\" ShipByDate=\"2500-01-01\"/></Augment></Item></ShipNode>");
        // ITEM1 at NODE1 has 30 on hand. The assertion expects exactly that, with none of the 20
        // future units.
        assertEquals(30, atp("ITEM1", "NODE1"));
        assertEquals(7, atp("ITEM2", "NODE2"));
        double onEta = 0;
        // Only the periods whose FromDate equals ETA are summed. The 20 units placed on that date
        // are the only ones expected there.
        for (YFCElement p : api("getATP", "<GetATP" + item("ITEM1", "NODE1") + " EndDate=\"" + LocalDate.now().plusDays(60) + "\"/>")
                .getChildElement("Item").getChildren("AvailableToPromiseInventory")) {
            onEta += ETA.equals(p.getAttribute("FromDate")) ? p.getDoubleAttribute("Available") : 0;
        }
        assertEquals(20, onEta);
        // The placeholders are the element name, the quantity attribute and its value, so one
        // template serves reserve, cancel and check calls.
        String reservation = "<%s" + item("ITEM1", "NODE1") + " ReservationID=\"R1\" %s=\"%s\"/>";
        assertEquals(10, api("reserveItemInventory", String.format(reservation, "ReserveItemInventory", "QtyToBeReserved", 10))
                .getDoubleAttribute("ReservedQty"));
        // Reserving 10 of the 30 on hand leaves 20.
        assertEquals(20, atp("ITEM1", "NODE1"));
        api("cancelReservation", String.format(reservation, "CancelReservation", "QtyToBeCancelled", 4));
        // Cancelling 4 of the 10 reserved leaves 6 reserved, so 30 − 6 = 24 are available.
        assertEquals(24, atp("ITEM1", "NODE1"));
        // Exactly the 24 available answers Y; one more, 25, answers N.
        assertEquals("Y", api("checkAvailability", String.format(reservation, "CheckAvailability", "RequiredQty", 24)).getAttribute("Available"));
        assertEquals("N", api("checkAvailability", String.format(reservation, "CheckAvailability", "RequiredQty", 25)).getAttribute("Available"));
        // These are the reservation quantities the platform itself stores. In phases 2.0 and 2.3
        // that is the 10 reserved less the 4 cancelled, "6.0".
        return values(api("getReservation", "<getReservation" + item("ITEM1", "NODE1") + "/>").getChildElement("ItemReservations"),
                "ItemReservation", "ReservationQuantity");
    }

    @Test
    void phase20AnswersFromThePlatformsSupplyAndDemand() throws Exception {
        assertEquals(List.of("6.0"), jobs("2.0"));
    }

    @Test
    void phase23KeepsSupplyAndDemandInTheService() throws Exception {
        assertEquals(List.of("6.0"), jobs("2.3"));
    }

    @Test
    void phase24KeepsReservationsInTheServiceOnly() throws Exception {
        // getReservation lists the platform's own reservations, which phase 2.4 does not write
        assertEquals(List.of(), jobs("2.4"));
    }
}
