/*
 * Drives the capacity, service resource, slot group, cost factor group and inventory cost APIs end
 * to end. It sends XML strings through api and checks three things: the elements that come back,
 * the codes that errorCode reports for refused input, and raw table rows read with query. The
 * database is chosen once for the whole class, so every test reads and writes the same rows. A
 * later test therefore sees whatever earlier ones left behind. The private helpers build the XML
 * that repeats and return just the one element a test checks.
 */
package com.pelmevel.inv.api;

import static com.pelmevel.inv.LauncherCalls.api;
import static com.pelmevel.inv.LauncherCalls.errorCode;
import static com.pelmevel.inv.LauncherCalls.query;
import static com.pelmevel.inv.LauncherCalls.useDatabase;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.pelmevel.inv.LauncherCalls;
import com.pelmevel.yfc.dom.YFCElement;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Resource pool capacity, service resources, slot groups and inventory cost through the start, on the examples' seed
 * and src/test/resources/capacity-seed.sql. Each test works on its own dates, pools, resources or items.
 */
class CapacityCostTest {
    /**
     * Runs once before any test. Every test relies on the seed rows loaded here, such as POOL1's
     * day-of-week capacities and ITEM1's on-hand quantity of 10.
     */
    @BeforeAll
    static void database() {
        useDatabase("capacity", "src/test/resources/capacity-seed.sql");
    }

    /** The Date element of POOL1's 08:00-12:00 slot on the day. */
    private static YFCElement poolDay(String date) throws Exception {
        // Uses POOL1 so that most pool checks stay one-liners.
        return poolDay("POOL1", date);
    }

    /** The Date element of the pool's 08:00-12:00 slot on the day. */
    private static YFCElement poolDay(String poolKey, String date) throws Exception {
        // StartDate equals EndDate, so each slot in the response carries a single Date child. The
        // node, both organization codes and the item group are fixed here, so only the pool and
        // the day vary.
        YFCElement node = api(0, "getResourcePoolCapacity", "<ResourcePool Node=\"NODE1\" ResourcePoolKey=\"" + poolKey + "\""
                + " CapacityOrganizationCode=\"DEFAULT\" ProviderOrganizationCode=\"DEFAULT\" ItemGroupCode=\"PROD\""
                + " StartDate=\"" + date + "\" EndDate=\"" + date + "\"/>");
        // The response can list several pools, so the asked one is matched by its key.
        for (YFCElement pool : node.getChildElement("ResourcePools").getChildren("ResourcePool")) {
            if (poolKey.equals(pool.getAttribute("ResourcePoolKey"))) {
                for (YFCElement slot : pool.getChildElement("ServiceSlots").getChildren("ServiceSlot")) {
                    // A slot is picked by its start time alone, and the first one starting at
                    // 08:00 wins.
                    if ("08:00:00".equals(slot.getAttribute("StartTime"))) {
                        return slot.getChildElement("Dates").getChildElement("Date");
                    }
                }
            }
        }
        // Reached when the pool or slot is absent; callers dereference the result at once, so that
        // case ends the test with a NullPointerException rather than an assertion message.
        return null;
    }

    /**
     * Builds one CapacityReservation against POOL1's 08:00-12:00 slot, and callers wrap it in
     * CapacityReservations. A null operation or capacity drops that attribute, so
     * reservation("RA", "Delete", null, d) yields Operation="Delete" and no Capacity. Values are
     * joined in unescaped, so they must not hold quotes or angle brackets.
     */
    private static String reservation(String id, String operation, String capacity, String date) {
        return "<CapacityReservation ReservationId=\"" + id + "\"" + (operation == null ? "" : " Operation=\"" + operation + "\"")
                + (capacity == null ? "" : " Capacity=\"" + capacity + "\"") + "><CapacityConsumption ConsumptionDate=\""
                + date + "\" StartTime=\"08:00:00\" EndTime=\"12:00:00\"><ResourcePool ResourcePoolKey=\"POOL1\"/>"
                + "</CapacityConsumption></CapacityReservation>";
    }

    /** The service resource's Date element of the day from getServiceResourceCapacity. */
    private static YFCElement resourceDay(String resource, String date) throws Exception {
        // Asks for a single day, so the resource's Dates holds that one day.
        YFCElement out = api(0, "getServiceResourceCapacity", "<ServiceResource ServiceResourceID=\"" + resource
                + "\" StartDate=\"" + date + "\" EndDate=\"" + date + "\"/>");
        YFCElement res = out.getChildElement("ServiceResource");
        // These two asserts prove the response holds exactly the resource that was asked for, with
        // nothing after it.
        assertEquals(resource, res.getAttribute("ServiceResourceID"));
        assertNull(res.getNextSibling(), "only the resource asked for");
        return res.getChildElement("Dates").getChildElement("Date");
    }

    /**
     * Product class, unit, node and organization are fixed, so only the item varies between calls.
     */
    private static YFCElement cost(String item) throws Exception {
        return api(0, "getInventoryCost", "<Cost ItemID=\"" + item + "\" ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\""
                + " ShipNode=\"NODE1\" OrganizationCode=\"DEFAULT\"/>");
    }

    // ---- resource pool capacity and reservations

    @Test
    void poolCapacityFollowsTheDayOfTheWeek() throws Exception {
        // 2030-01-07 is a Monday with no reservations, so availability equals the Monday capacity
        // of 10. 2030-01-12 is a Saturday and has 5.
        YFCElement monday = poolDay("2030-01-07");
        assertEquals(10, monday.getDoubleAttribute("Capacity"), 0.0001);
        assertEquals(10, monday.getDoubleAttribute("Availability"), 0.0001);
        assertEquals(5, poolDay("2030-01-12").getDoubleAttribute("Capacity"), 0.0001);
    }

    @Test
    void capacityChangeSetsTheSlotCapacityOfTodaysRange() throws Exception {
        // The range carries no dates, and only Thursday's capacity is sent.
        YFCElement pool = api(0, "changeResourcePoolCapacity", "<ResourcePool ResourcePoolKey=\"POOL1\"><EffectiveDateRanges>"
                + "<EffectiveDateRange><CapacitiesPerSlot><CapacityPerSlot StartTime=\"08:00:00\" EndTime=\"12:00:00\""
                + " ThursdayCapacity=\"12\"/></CapacitiesPerSlot></EffectiveDateRange></EffectiveDateRanges></ResourcePool>");
        YFCElement slot = pool.getChildElement("EffectiveDateRanges").getChildElement("EffectiveDateRange")
                .getChildElement("CapacitiesPerSlot").getChildElement("CapacityPerSlot");
        assertEquals(12, slot.getDoubleAttribute("ThursdayCapacity"), 0.0001);
        // Wednesday still reads 10, so days not named in the input keep their values.
        assertEquals(10, slot.getDoubleAttribute("WednesdayCapacity"), 0.0001);
        // 2030-01-17 is a Thursday, so the pool query reflects the new 12.
        assertEquals(12, poolDay("2030-01-17").getDoubleAttribute("Capacity"), 0.0001);
    }

    @Test
    void capacityInAUnitThePoolIsNotLimitedByIsRefused() throws Exception {
        // This calls changeResourcePool, not changeResourcePoolCapacity. A capacity in LBS for
        // POOL2 is refused with INV80_013.
        assertEquals("INV80_013", errorCode("changeResourcePool", "<ResourcePool ResourcePoolKey=\"POOL2\"><EffectiveDateRanges>"
                + "<EffectiveDateRange EffectiveStartDate=\"2031-01-01\" EffectiveEndDate=\"2031-12-31\"><CapacitiesPerSlot>"
                + "<CapacityPerSlot StartTime=\"08:00:00\" EndTime=\"12:00:00\" CapacityUnitOfMeasure=\"LBS\" MondayCapacity=\"4\"/>"
                + "</CapacitiesPerSlot></EffectiveDateRange></EffectiveDateRanges></ResourcePool>"));
        // The empty result shows that the refusal wrote no capacity period row for POOL2.
        assertEquals(List.of(), query("SELECT RES_POOL_STD_CAPCTY_PERD_KEY FROM YFS_RES_POOL_STD_CAPACITY_PERIOD WHERE RESOURCE_POOL_KEY = 'POOL2'"));
    }

    @Test
    void capacityChangeNeedsAPoolWithRanges() throws Exception {
        // No pool key gives INV10008; a pool key with no EffectiveDateRanges gives INV10036.
        assertEquals("INV10008", errorCode("changeResourcePoolCapacity", "<ResourcePool/>"));
        assertEquals("INV10036", errorCode("changeResourcePoolCapacity", "<ResourcePool ResourcePoolKey=\"POOL2\"/>"));
    }

    @Test
    void overrideInAnotherUnitIsKeptOnceInThePoolsUnit() throws Exception {
        // %s is the capacity in minutes: 300 minutes is 5 hours, and 360 minutes is 6 hours.
        String override = "<OverrideResourcePoolCapacity><ResourcePools><ResourcePool ResourcePoolKey=\"POOL3\"><ServiceSlots>"
                + "<ServiceSlot StartTime=\"08:00:00\" EndTime=\"12:00:00\"><Dates><Date Date=\"2030-06-03\" Capacity=\"%s\""
                + " CapacityUnitOfMeasure=\"MIN\"/></Dates></ServiceSlot></ServiceSlots></ResourcePool></ResourcePools>"
                + "</OverrideResourcePoolCapacity>";
        // The same slot and day are overridden twice, and the second call must update the first
        // rather than add a row.
        api(0, "overrideResourcePoolCapacity", String.format(override, "300"));
        api(0, "overrideResourcePoolCapacity", String.format(override, "360"));
        // One override row remains, and its unit is HOURS, not the MIN that was sent.
        assertEquals(List.of("HOURS"), query("SELECT UOM FROM YFS_RES_POOL_CAPCTY_OVERRIDE WHERE RESOURCE_POOL_KEY = 'POOL3'"),
                "the second override changes the first, kept in the pool's unit");
        // The slot's day-of-week capacity is in minutes: the override's 6 hours are 360 of them.
        YFCElement day = poolDay("POOL3", "2030-06-03");
        assertEquals("MIN", day.getAttribute("CapacityUnitOfMeasure"));
        // 2030-06-03 is a Monday, and the slot reports the second override's value in minutes.
        assertEquals(360, day.getDoubleAttribute("Capacity"), 0.0001);
    }

    @Test
    void reservationsConsumeTheSlotAndDeletingOneGivesItBack() throws Exception {
        // Both reservations fall on Monday 2030-01-14, where capacity is 10. RA takes 3 and RB
        // takes 2, for 5 allocated and 5 left.
        api(0, "manageCapacityReservation", "<CapacityReservations>" + reservation("RA", null, "3", "2030-01-14")
                + reservation("RB", null, "2", "2030-01-14") + "</CapacityReservations>");
        assertEquals(5, poolDay("2030-01-14").getDoubleAttribute("Availability"), 0.0001);
        assertEquals(5, poolDay("2030-01-14").getDoubleAttribute("AllocatedConsumption"), 0.0001);

        // Filtering by ReservationId returns only RB's detail row, which still holds its 2.
        YFCElement details = api(0, "getResourcePoolConsumptionDetailsList", "<ConsumptionDetail ReservationId=\"RB\"/>");
        List<YFCElement> rows = new ArrayList<YFCElement>();
        details.getChildren("ConsumptionDetail").forEach(rows::add);
        assertEquals(1, rows.size());
        assertEquals(2, rows.get(0).getDoubleAttribute("Capacity"), 0.0001);
        // Changing a reservation's capacity takes or gives back the difference.
        api(0, "manageCapacityReservation", "<CapacityReservations>" + reservation("RB", null, "4", "2030-01-14")
                + "</CapacityReservations>");
        // RB goes from 2 to 4: 10 - 3 - 4 = 3 left.
        assertEquals(3, poolDay("2030-01-14").getDoubleAttribute("Availability"), 0.0001);
        api(0, "manageCapacityReservation", "<CapacityReservations>" + reservation("RB", null, "1", "2030-01-14")
                + "</CapacityReservations>");
        // RB goes from 4 to 1: 10 - 3 - 1 = 6 left.
        assertEquals(6, poolDay("2030-01-14").getDoubleAttribute("Availability"), 0.0001);

        api(0, "manageCapacityReservation", "<CapacityReservations>" + reservation("RA", "Delete", null, "2030-01-14")
                + "</CapacityReservations>");
        // Deleting RA frees its 3, so only RB's 1 is held: 10 - 1 = 9.
        assertEquals(9, poolDay("2030-01-14").getDoubleAttribute("Availability"), 0.0001);
    }

    @Test
    void consumptionDetailsAreSelectedByTheirConsumptionsPool() throws Exception {
        // 2030-02-04 is a Monday; this reservation takes 1 from POOL1's slot.
        api(0, "manageCapacityReservation", "<CapacityReservations>" + reservation("RC", null, "1", "2030-02-04")
                + "</CapacityReservations>");
        String byPool = "<ConsumptionDetail ReservationId=\"RC\"><CapacityConsumption ResourcePoolKey=\"%s\"/></ConsumptionDetail>";
        // The filter sits on the nested CapacityConsumption, not on the detail itself. POOL1 gives
        // the one row, with Capacity read back as the text "1.0".
        YFCElement pool1 = api(0, "getResourcePoolConsumptionDetailsList", String.format(byPool, "POOL1"));
        assertEquals(List.of("1.0"), LauncherCalls.values(pool1, "ConsumptionDetail", "Capacity"));
        // No detail of RC consumes POOL2, so the list comes back with no children.
        assertNull(api(0, "getResourcePoolConsumptionDetailsList", String.format(byPool, "POOL2")).getFirstChildElement());
    }

    @Test
    void reservationErrors() throws Exception {
        // Deleting a reservation id that is not there gives YFS10001.
        assertEquals("YFS10001", errorCode("manageCapacityReservation", "<CapacityReservations>"
                + reservation("NONE", "Delete", null, "2030-01-15") + "</CapacityReservations>"));
        // A reservation with no CapacityConsumption is refused with INV10009.
        assertEquals("INV10009", errorCode("manageCapacityReservation",
                "<CapacityReservations><CapacityReservation ReservationId=\"RC\" Capacity=\"1\"/></CapacityReservations>"));
        // Tuesday 2030-01-15 still has its full 10, so neither refused call consumed capacity.
        assertEquals(10, poolDay("2030-01-15").getDoubleAttribute("Availability"), 0.0001);
    }

    @Test
    void reservationSpansIntoTheNextSlotUntilTheResourceStopsWorking() throws Exception {
        // RES8 works till 11:30: the 08:00-10:00 slot takes its own 2 hours and 1.5 of the next slot's.
        api(0, "manageCapacityReservation", "<CapacityReservations><CapacityReservation ReservationId=\"RS8\" Capacity=\"3.5\">"
                + "<CapacityConsumption ConsumptionDate=\"2030-05-06\" StartTime=\"08:00:00\" EndTime=\"10:00:00\">"
                + "<ServiceResource ServiceResourceKey=\"RES8\"/></CapacityConsumption></CapacityReservation></CapacityReservations>");
        // The whole 3.5 (2 hours in the first slot plus 1.5 in the next) is stored as a single
        // detail row for RS8.
        assertEquals(List.of("3.5"), query("SELECT CAPACITY FROM YFS_RES_POOL_CONSMPTN_DTLS WHERE RESERVATION_ID = 'RS8'"));
    }

    // ---- service resources

    @Test
    void serviceResourceCapacityFollowsItsCalendar() throws Exception {
        // 2030-01-08 is a Tuesday, and the calendar gives 8 working hours from 08:00.
        YFCElement day = resourceDay("RES1", "2030-01-08");
        assertEquals(8, day.getDoubleAttribute("TotalWorkingHours"), 0.0001);
        assertEquals("08:00:00", day.getAttribute("EarliestShiftStartTime"));
    }

    @Test
    void serviceResourceAssignedWithinTheRangeHasItsAssignedDays() throws Exception {
        // The week's range is asked for, but only the days inside RES5's assignment come back.
        YFCElement out = api(0, "getServiceResourceCapacity", "<ServiceResource ServiceResourceID=\"RES5\""
                + " StartDate=\"2030-04-08\" EndDate=\"2030-04-14\"/>");
        YFCElement res = out.getChildElement("ServiceResource");
        assertEquals("RES5", res.getAttribute("ServiceResourceID"));
        // Dates are compared in order, so the response must list them ascending.
        assertEquals(List.of("2030-04-10", "2030-04-11"), LauncherCalls.values(res.getChildElement("Dates"), "Date", "Date"));
    }

    @Test
    void concurrentPoolCountsAnotherResourcesConsumptionOnce() throws Exception {
        // POOL4 restricts concurrent appointments, so RES6 also sees RES7's 2 hours on 2030-05-07.
        YFCElement out = api(0, "getServiceResourceCapacity", "<ServiceResource ServiceResourceID=\"RES6\""
                + " StartDate=\"2030-05-06\" EndDate=\"2030-05-07\"/>");
        // One value for each day of the two-day range; both days must read 6.0.
        assertEquals(List.of("6.0", "6.0"), LauncherCalls.values(out.getChildElement("ServiceResource").getChildElement("Dates"),
                "Date", "TotalAvailableHours"));
    }

    @Test
    void newServiceResourceIsAssignedToItsPool() throws Exception {
        // A new resource is created with its pool given as a nested ResourcePool, and the response
        // echoes that pool's key.
        YFCElement res = api(0, "manageServiceResource", "<ServiceResource ServiceResourceId=\"RES2\" Node=\"NODE1\""
                + " CalendarKey=\"CAL1\"><ResourcePool ResourcePoolKey=\"POOL2\"/></ServiceResource>");
        assertEquals("POOL2", res.getAttribute("ResourcePoolKey"));
        YFCElement day = resourceDay("RES2", "2030-03-04");
        // The day query confirms the assignment on a Monday, 2030-03-04.
        assertEquals("POOL2", day.getChildElement("AssignedToResourcePool").getAttribute("ResourcePoolKey"));
    }

    @Test
    void newServiceResourceNeedsAPool() throws Exception {
        // The same create without a ResourcePool child is refused with INV80_016.
        assertEquals("INV80_016", errorCode("manageServiceResource",
                "<ServiceResource ServiceResourceId=\"RES4\" Node=\"NODE1\" CalendarKey=\"CAL1\"/>"));
    }

    @Test
    void assignmentMovesTheResourceToAnotherPoolForItsDates() throws Exception {
        // Assigns RES3 to POOL2 for February only; the seed has it in POOL1.
        api(0, "manageServiceResourceAssignments", "<ServiceResourceAssignments><ServiceResourceAssignment"
                + " AssignmentStartDate=\"2030-02-01\" AssignmentEndDate=\"2030-02-28\"><ServiceResource"
                + " ServiceResourceId=\"RES3\" Node=\"NODE1\"/><AssignedToResourcePool ResourcePoolKey=\"POOL2\"/>"
                + "</ServiceResourceAssignment></ServiceResourceAssignments>");
        // Checks the day before, a day inside and the day after the February range; only the
        // middle one is in POOL2.
        assertEquals("POOL1", resourceDay("RES3", "2030-01-31").getChildElement("AssignedToResourcePool").getAttribute("ResourcePoolKey"));
        assertEquals("POOL2", resourceDay("RES3", "2030-02-10").getChildElement("AssignedToResourcePool").getAttribute("ResourcePoolKey"));
        assertEquals("POOL1", resourceDay("RES3", "2030-03-01").getChildElement("AssignedToResourcePool").getAttribute("ResourcePoolKey"));
        // The row count has no API result to check it against, so it is read straight from the
        // table.
        assertEquals(3, query("SELECT SERVICE_RESOURCE_ASSIGNMENT_KEY FROM YFS_SRVC_RESOURCE_ASSIGNMENT WHERE SERVICE_RESOURCE_KEY = 'RES3'").size());
    }

    // ---- service slot groups

    @Test
    void slotGroupListIsTheOrganizationsGroups() throws Exception {
        // The seed's group SSG1 is found by organization and id, and its key reads back as SSG1.
        YFCElement list = api(0, "getServiceSlotGroupList", "<ServiceSlotGroup OrganizationKey=\"DEFAULT\" ServiceSlotGroupId=\"SSG1\"/>");
        assertEquals("SSG1", list.getChildElement("ServiceSlotGroup").getAttribute("ServiceSlotGroupKey"));
        // Without OrganizationKey the same list call is refused with INV10008.
        assertEquals("INV10008", errorCode("getServiceSlotGroupList", "<ServiceSlotGroup ServiceSlotGroupId=\"SSG1\"/>"));
    }

    @Test
    void managedSlotGroupKeepsItsSlots() throws Exception {
        YFCElement group = api(0, "manageServiceSlotGroup", "<ServiceSlotGroup OrganizationKey=\"DEFAULT\""
                + " ServiceSlotGroupId=\"SSG2\"><ServiceSlotList><ServiceSlot StartTime=\"13:00:00\" EndTime=\"17:00:00\"/>"
                + "</ServiceSlotList></ServiceSlotGroup>");
        // The new group's generated key is needed to find its slot rows.
        String key = group.getAttribute("ServiceSlotGroupKey");
        // Exactly the one 13:00 slot was stored for the group.
        assertEquals(List.of("13:00:00"), query("SELECT START_TIME FROM YFS_SERVICE_SLOT WHERE SERVICE_SLOT_GROUP_KEY = '" + key + "'"));
        // A slot with no EndTime gives YFS10364.
        assertEquals("YFS10364", errorCode("manageServiceSlotGroup", "<ServiceSlotGroup OrganizationKey=\"DEFAULT\""
                + " ServiceSlotGroupId=\"SSG3\"><ServiceSlotList><ServiceSlot StartTime=\"13:00:00\"/></ServiceSlotList></ServiceSlotGroup>"));
        // A group sent with no slot list gives YFS10363.
        assertEquals("YFS10363", errorCode("manageServiceSlotGroup", "<ServiceSlotGroup OrganizationKey=\"DEFAULT\" ServiceSlotGroupId=\"SSG3\"/>"));
    }

    // ---- cost factor groups

    @Test
    void costFactorGroupIsCreatedModifiedAndDeleted() throws Exception {
        // Creates a group with one detail: method 01 applied by QUANTITY with value 2.
        YFCElement group = api(0, "createCostFactorGroup", "<CostFactorGroup CostFactorGroupName=\"CFG1\" EnterpriseCode=\"DEFAULT\">"
                + "<CostFactorGroupDetailList><CostFactorGroupDetail CostFactorName=\"FREIGHT\" CostCalculationMethod=\"01\""
                + " CostApplicationMethod=\"QUANTITY\" CostFactorValue=\"2\"/></CostFactorGroupDetailList></CostFactorGroup>");
        String key = group.getAttribute("CostFactorGroupKey");
        String details = "SELECT COST_FACTOR_NAME FROM YFS_COST_FACTOR_GROUP_DTL WHERE COST_FACTOR_GROUP_KEY = '" + key + "'";
        assertEquals(List.of("FREIGHT"), query(details));
        // Listing by name finds the same key the create returned.
        YFCElement list = api(0, "getCostFactorGroupList", "<CostFactorGroup CostFactorGroupName=\"CFG1\"/>");
        assertEquals(key, list.getChildElement("CostFactorGroup").getAttribute("CostFactorGroupKey"));

        // Replace="Y" on the detail list replaces the details rather than adding to them, so
        // FREIGHT is gone afterwards.
        api(0, "modifyCostFactorGroup", "<CostFactorGroup CostFactorGroupKey=\"" + key + "\" CostFactorGroupName=\"CFG1\""
                + " EnterpriseCode=\"DEFAULT\"><CostFactorGroupDetailList Replace=\"Y\"><CostFactorGroupDetail"
                + " CostFactorName=\"HANDLING\" CostCalculationMethod=\"00\" CostFactorValue=\"5\"/></CostFactorGroupDetailList>"
                + "</CostFactorGroup>");
        assertEquals(List.of("HANDLING"), query(details));

        // Deleting by key must remove the group from the list and remove its detail rows as well.
        api(0, "deleteCostFactorGroup", "<CostFactorGroup CostFactorGroupKey=\"" + key + "\" CostFactorGroupName=\"CFG1\" EnterpriseCode=\"DEFAULT\"/>");
        assertNull(api(0, "getCostFactorGroupList", "<CostFactorGroup CostFactorGroupName=\"CFG1\"/>").getChildElement("CostFactorGroup"));
        assertEquals(List.of(), query(details), "the group's details go with it");
    }

    @Test
    void costFactorGroupErrors() throws Exception {
        // Method 02 with no CostFactorValue gives YFS10529_50SP3.
        assertEquals("YFS10529_50SP3", errorCode("createCostFactorGroup", "<CostFactorGroup CostFactorGroupName=\"CFG2\""
                + " EnterpriseCode=\"DEFAULT\"><CostFactorGroupDetailList><CostFactorGroupDetail CostFactorName=\"X\""
                + " CostCalculationMethod=\"02\"/></CostFactorGroupDetailList></CostFactorGroup>"));
        // Method 01 applied by DISTANCE gives YFS10530_50SP3.
        assertEquals("YFS10530_50SP3", errorCode("createCostFactorGroup", "<CostFactorGroup CostFactorGroupName=\"CFG2\""
                + " EnterpriseCode=\"DEFAULT\"><CostFactorGroupDetailList><CostFactorGroupDetail CostFactorName=\"X\""
                + " CostCalculationMethod=\"01\" CostApplicationMethod=\"DISTANCE\"/></CostFactorGroupDetailList></CostFactorGroup>"));
        // An enterprise code the seed does not hold gives YFS10113.
        assertEquals("YFS10113", errorCode("createCostFactorGroup", "<CostFactorGroup CostFactorGroupName=\"CFG2\" EnterpriseCode=\"NOORG\"/>"));
        // Deleting CFGUSED is refused with YFS10528_50SP3, and the next line shows its row is
        // still there.
        assertEquals("YFS10528_50SP3", errorCode("deleteCostFactorGroup",
                "<CostFactorGroup CostFactorGroupKey=\"CFGUSED\" CostFactorGroupName=\"CFGUSED\" EnterpriseCode=\"DEFAULT\"/>"));
        assertEquals(List.of("CFGUSED"), query("SELECT COST_FACTOR_GROUP_KEY FROM YFS_COST_FACTOR_GROUP WHERE COST_FACTOR_GROUP_KEY = 'CFGUSED'"));
    }

    // ---- inventory cost

    @Test
    void costUpdateRaisesTheValueAndAverageOfTheOnHand() throws Exception {
        // ITEM1 starts with 10 on hand at NODE1. Its value is read here, not hard-coded, so the
        // checks below hold for any seeded value.
        YFCElement before = cost("ITEM1");
        assertEquals(10, before.getDoubleAttribute("Quantity"), 0.0001);
        double value = before.getDoubleAttribute("InventoryValue");
        YFCElement out = api(0, "updateInventoryCost", "<Cost ItemID=\"ITEM1\" ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\""
                + " ShipNode=\"NODE1\" OrganizationCode=\"DEFAULT\" Quantity=\"5\" InventoryValue=\"20\"/>");
        // The 5 units updated are within the 10 on hand, so the full 20 is added.
        assertEquals(value + 20, out.getDoubleAttribute("InventoryValue"), 0.0001);
        // Unit cost is the new value over the 10 on hand, times 1.1. With a starting value of 30,
        // for example: 50 / 10 = 5, and 5 × 1.1 = 5.5.
        assertEquals((value + 20) / 10 * 1.1, out.getDoubleAttribute("UnitCost"), 0.0001, "average plus the STANDARD factor");
        // More quantity than is on hand: only the on-hand share (10 of 20) of the value applies.
        api(0, "updateInventoryCost", "<Cost ItemID=\"ITEM1\" ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\""
                + " ShipNode=\"NODE1\" OrganizationCode=\"DEFAULT\" Quantity=\"20\" InventoryValue=\"40\" EnterpriseCode=\"DEFAULT\" OrderNo=\"SO1\"/>");
        // The rest is kept on a receipt that names the order, as the event's template asks.
        assertEquals(List.of("DEFAULT SO1"), query("SELECT SUPPLY_REFERENCE_TYPE || ' ' || SUPPLY_REFERENCE FROM YFS_INVENTORY_RECEIPT"
                + " WHERE TRAN_TYPE = 'APPLYINVVALUEFAILURE'"));
        // The second update sent 40 for 20 units. Only 10 are on hand, so half of it (20) was
        // applied: value + 20 + 20.
        YFCElement after = cost("ITEM1");
        assertEquals(value + 40, after.getDoubleAttribute("InventoryValue"), 0.0001);
        // The average cost has no factor applied: the value over the 10 on hand.
        assertEquals((value + 40) / 10, after.getDoubleAttribute("AverageCost"), 0.0001);
        // A quantity of 0 is refused with YFS10532_50SP3.
        assertEquals("YFS10532_50SP3", errorCode("updateInventoryCost", "<Cost ItemID=\"ITEM1\" ProductClass=\"GOOD\""
                + " UnitOfMeasure=\"EACH\" ShipNode=\"NODE1\" OrganizationCode=\"DEFAULT\" Quantity=\"0\" InventoryValue=\"5\"/>"));
    }

    @Test
    void receiptsAtACostedNodeAverageTheirUnitCosts() throws Exception {
        String receipt = "<Items><Item ItemID=\"ITEM2\" OrganizationCode=\"DEFAULT\" ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\""
                + " ShipNode=\"COSTNODE\" SupplyType=\"COSTED\" AdjustmentType=\"RECEIPT\" TranCode=\"PRMS\" Quantity=\"%s\" UnitCost=\"%s\"/></Items>";
        // The first receipt is 10 units at 4 (value 40), and the second is 5 units at 10 (value
        // 50).
        api(0, "adjustInventory", String.format(receipt, "10", "4"));
        api(0, "adjustInventory", String.format(receipt, "5", "10"));
        // 15 units with a value of 90 average 90 / 15 = 6.0, and all three numbers come back as
        // one joined string.
        assertEquals(List.of("15.0 90.0 6.0"), query("SELECT QUANTITY || ' ' || INVENTORY_VALUE || ' ' || AVERAGE_COST"
                + " FROM YFS_INVENTORY_ITEM_NOD_COST WHERE SHIPNODE_KEY = 'COSTNODE'"));
        // The first adjustment receipt at a node stores the item's cost row there.
        api(0, "adjustInventory", "<Items><Item ItemID=\"ITEM1\" OrganizationCode=\"DEFAULT\" ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\""
                + " ShipNode=\"ADJNODE\" SupplyType=\"COSTED\" AdjustmentType=\"RECEIPT\" Quantity=\"3\"/></Items>");
        // No UnitCost was sent, yet the node's cost row exists with the 3 received.
        assertEquals(List.of("3.0"), query("SELECT QUANTITY FROM YFS_INVENTORY_ITEM_NOD_COST WHERE SHIPNODE_KEY = 'ADJNODE'"));
    }

    @Test
    void nodeCostLoadsOnceForTheOnHandQuantity() throws Exception {
        // Puts 25 units of ITEM2 on hand at NODE1 before the load.
        api(0, "adjustInventory", "<Items><Item ItemID=\"ITEM2\" OrganizationCode=\"DEFAULT\" ProductClass=\"GOOD\""
                + " UnitOfMeasure=\"EACH\" ShipNode=\"NODE1\" SupplyType=\"COSTED\" Quantity=\"25\" AdjustmentType=\"ADJUSTMENT\"/></Items>");
        String load = "<Items><Item ItemID=\"ITEM2\" ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\" OrganizationCode=\"DEFAULT\">"
                + "<Nodes><Node ShipNode=\"NODE1\" AverageCost=\"4\" Quantity=\"%s\"/></Nodes></Item></Items>";
        // A load quantity of 24 does not match the 25 on hand and is refused with YFS10533_50SP3.
        assertEquals("YFS10533_50SP3", errorCode("loadInventoryNodeCost", String.format(load, "24")));
        // The matching load values the node at 25 × 4 = 100.
        YFCElement out = api(0, "loadInventoryNodeCost", String.format(load, "25"));
        assertEquals(100, out.getChildElement("Item").getChildElement("Nodes").getChildElement("Node")
                .getDoubleAttribute("InventoryValue"), 0.0001);
        YFCElement cost = cost("ITEM2");
        assertEquals(25, cost.getDoubleAttribute("Quantity"), 0.0001);
        assertEquals(4, cost.getDoubleAttribute("AverageCost"), 0.0001);
        // Loading the same node again is refused with YFS10534_50SP3, so a node's cost loads only
        // once.
        assertEquals("YFS10534_50SP3", errorCode("loadInventoryNodeCost", String.format(load, "25")));
    }

    @Test
    void nodeCostLoadedWithoutQuantityTakesTheOnHand() throws Exception {
        // Puts 6 units on hand at LOADNODE for the load below.
        api(0, "adjustInventory", "<Items><Item ItemID=\"ITEM2\" OrganizationCode=\"DEFAULT\" ProductClass=\"GOOD\""
                + " UnitOfMeasure=\"EACH\" ShipNode=\"LOADNODE\" SupplyType=\"COSTED\" Quantity=\"6\" AdjustmentType=\"ADJUSTMENT\"/></Items>");
        // No Quantity is given, so the load takes the 6 on hand: 6 × 3 = 18.
        api(0, "loadInventoryNodeCost", "<Items><Item ItemID=\"ITEM2\" ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\" OrganizationCode=\"DEFAULT\">"
                + "<Nodes><Node ShipNode=\"LOADNODE\" AverageCost=\"3\"/></Nodes></Item></Items>");
        assertEquals(List.of("6.0 18.0"), query("SELECT QUANTITY || ' ' || INVENTORY_VALUE FROM YFS_INVENTORY_ITEM_NOD_COST"
                + " WHERE SHIPNODE_KEY = 'LOADNODE'"));
    }

    @Test
    void inventoryCostErrors() throws Exception {
        // Without ShipNode, product class and unit, the call is refused with YFS10364.
        assertEquals("YFS10364", errorCode("getInventoryCost", "<Cost ItemID=\"ITEM1\" OrganizationCode=\"DEFAULT\"/>"));
        // An organization code the seed does not hold gives YFS10395.
        assertEquals("YFS10395", errorCode("getInventoryCost", "<Cost ItemID=\"ITEM1\" ShipNode=\"NODE1\" OrganizationCode=\"NOORG\"/>"));
    }

    @Test
    void receiptCostChangesTheMatchingReceipts() throws Exception {
        // Receipts are matched by item, node and supply reference PO/PO1. The seed's receipt RCPT1
        // is one such match, and its unit cost becomes 12.
        api(0, "modifyReceiptCost", "<Receipt ItemID=\"ITEM1\" ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\""
                + " OrganizationCode=\"DEFAULT\" ShipNode=\"NODE1\" SupplyReferenceType=\"PO\" SupplyReference=\"PO1\""
                + " UnitCost=\"12\" Currency=\"USD\"/>");
        // query returns text, so the unit cost is parsed before it is compared.
        assertEquals(12, Double.parseDouble(query("SELECT UNIT_COST FROM YFS_INVENTORY_RECEIPT WHERE INVENTORY_RECEIPT_KEY = 'RCPT1'").get(0)), 0.0001);
        // A supply reference that matches no receipt gives YFS10001.
        assertEquals("YFS10001", errorCode("modifyReceiptCost", "<Receipt ItemID=\"ITEM1\" ProductClass=\"GOOD\""
                + " UnitOfMeasure=\"EACH\" OrganizationCode=\"DEFAULT\" ShipNode=\"NODE1\" SupplyReference=\"PO9\" UnitCost=\"12\"/>"));
    }

    @Test
    void nodeCostIsKeptPerNodeAndListed() throws Exception {
        // A create returns the generated NodeCostKey, which the next call uses.
        YFCElement created = api(0, "manageNodeCost", "<NodeCost OrganizationCode=\"DEFAULT\" Node=\"NODE1\""
                + " CalculatedCost=\"12.5\" CostCurrency=\"USD\"/>");
        String key = created.getAttribute("NodeCostKey");
        // Passing that key makes the call update the existing row rather than create a second one.
        api(0, "manageNodeCost", "<NodeCost NodeCostKey=\"" + key + "\" OrganizationCode=\"DEFAULT\" Node=\"NODE1\" CalculatedCost=\"15\"/>");
        YFCElement list = api(0, "getNodeCostList", "<NodeCost Node=\"NODE1\"/>");
        List<YFCElement> rows = new ArrayList<YFCElement>();
        list.getChildren("NodeCost").forEach(rows::add);
        // Exactly one NodeCost row, now at 15, shows the second call changed the first.
        assertEquals(1, rows.size());
        assertEquals(15, rows.get(0).getDoubleAttribute("CalculatedCost"), 0.0001);
        // A node cost with no Node is refused with YFS10364.
        assertEquals("YFS10364", errorCode("manageNodeCost", "<NodeCost OrganizationCode=\"DEFAULT\" CalculatedCost=\"1\"/>"));
    }
}
