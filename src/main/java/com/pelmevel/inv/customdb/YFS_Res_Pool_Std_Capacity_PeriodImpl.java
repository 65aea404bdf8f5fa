/*
 * Guards a resource pool's standard capacity periods against overlapping effective date ranges,
 * and builds their XML with day validity and per-slot capacities. update and insertNoKeyGen both
 * run the overlap check first, so a failing check throws before anything is written. getXML adds a
 * DayValidity element and one CapacityPerSlot element for each service slot and capacity unit that
 * has no stored day-of-week capacity. The slot list is first expanded into one cloned slot per
 * unit, then matched against the stored capacities. The unmatched pairs become new capacity
 * objects.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Calendar;
import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Dow_Capcty;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Std_Capacity_Period;
import com.pelmevel.shared.dbi.YFS_Service_Slot;
import com.pelmevel.shared.dbi.YFS_Service_Slot_Group;
import com.pelmevel.shared.inv.INVConstants;
import com.pelmevel.shared.inv.INVErrorCodes;
import com.pelmevel.shared.inv.INVLiterals;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.util.YFCException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class YFS_Res_Pool_Std_Capacity_PeriodImpl extends YFS_Res_Pool_Std_Capacity_Period implements INVConstants,
        INVErrorCodes, INVLiterals {
    @Override
    public void update() {
        cat.debug("YFS_Res_Pool_Std_Capacity_PeriodImpl: update");
        // validate the effective date range before updating
        isOverlapping();
        // Only reached when isOverlapping returned without throwing.
        super.update();
    }

    @Override
    public void insertNoKeyGen() {
        cat.debug("YFS_Res_Pool_Std_Capacity_PeriodImpl: insertNoKeyGen");
        isOverlapping();
        // Same check as update; an overlap throws before the insert.
        super.insertNoKeyGen();
    }

    /**
     * Throws INV10010 when this period's effective range meets that of any other period of the
     * same pool, and returns normally otherwise. Both ends are inclusive, so periods that only
     * share a boundary date count as overlapping.
     */
    private void isOverlapping() {
        YDate oDateFrom = getEffective_Start_Date();
        YDate oDateTo = getEffective_End_Date();

        if (YFCLogManager.verboseEnabled)
            cat.verbose("oDateFrom.toString()::" + oDateFrom.toString());
        if (YFCLogManager.verboseEnabled)
            cat.verbose("oDateTo.toString()::" + oDateTo.toString());

        YFS_Res_Pool oResPool = getResourcePool();
        // Every period of the pool, which may include this record itself.
        List oStdCpctyList = oResPool.getEffectiveDateRangeList();

        Iterator j = oStdCpctyList.iterator();
        while (j.hasNext()) {
            YFS_Res_Pool_Std_Capacity_Period resPoolStdCapctyPerd = (YFS_Res_Pool_Std_Capacity_Period) j.next();
            YDate oDateFrom2 = resPoolStdCapctyPerd.getEffective_Start_Date();
            YDate oDateTo2 = resPoolStdCapctyPerd.getEffective_End_Date();

            // skip the comparison if either period key is not set
            if (getRes_Pool_Std_Capacity_Period_Key() == null
                    || resPoolStdCapctyPerd.getRes_Pool_Std_Capacity_Period_Key() == null) {
                // When either key is null the pair is skipped, so a record whose key is still
                // unset passes this check against every period.
                continue;
            }

            // Continue if its the same record
            // Repeat check for all records but do not throw exception
            // if is the record being compared with itself
            if (equals(resPoolStdCapctyPerd)) {
                if (YFCLogManager.verboseEnabled)
                    cat.verbose("EQUALS_------------continue------------------------------");
                if (YFCLogManager.verboseEnabled)
                    cat.verbose("Key1 is::" + getRes_Pool_Std_Capacity_Period_Key());
                if (YFCLogManager.verboseEnabled)
                    cat.verbose("Key2 is::" + resPoolStdCapctyPerd.getRes_Pool_Std_Capacity_Period_Key());
                if (YFCLogManager.verboseEnabled)
                    cat.verbose("rpKey1 is::" + getResource_Pool_Key());
                if (YFCLogManager.verboseEnabled)
                    cat.verbose("rpKey2 is::" + resPoolStdCapctyPerd.getResource_Pool_Key());
                // If the list holds this record, skipping it keeps the record from clashing with
                // its own range.
                continue;
            }

            if (YFCLogManager.verboseEnabled)
                cat.verbose("oDateFrom2.toString()::" + oDateFrom2.toString());
            if (YFCLogManager.verboseEnabled)
                cat.verbose("oDateTo2.toString()::" + oDateTo2.toString());

            // check for overlapping times
            if ((oDateFrom.gte(oDateFrom2) && oDateFrom.lte(oDateTo2))
                    || (oDateTo.gte(oDateFrom2) && oDateTo.lte(oDateTo2))
                    || (oDateFrom.lte(oDateFrom2) && oDateTo.gte(oDateTo2))) {
                // The three tests catch this start inside the other range, this end inside it, or
                // this range enclosing it. For example, days 10 to 20 against 15 to 25 match the
                // second test, and days 1 to 30 against 15 to 25 match the third. Days 1 to 10
                // against 10 to 20 match the second test because the shared day 10 is inclusive.
                YFCException ye = new YFCException("INV10010");
                ye.setAttribute("EffectiveStartDate", oDateFrom.getString());
                ye.setAttribute("EffectiveEndDate", oDateTo.getString());

                // StartTime2 and EndTime2 report the conflicting period's range next to this
                // period's.
                ye.setAttribute("StartTime2", oDateFrom2.getString());
                ye.setAttribute("EndTime2", oDateTo2.getString());
                throw ye;
            }
        }
    }

    /**
     * Returns the element which contains the DayValidity and Standard Capacity for this Standard Capacity period.
     */
    @Override
    public YFCElement getXML(YFCDocument doc, YFCElement template, String elementName) {
        cat.debug("YFS_Res_Pool_Std_Capacity_PeriodImpl: getXML");
        YFCElement eNewDoc = super.getXML(doc, template, elementName);
        // A null template yields just the parent's element, with no DayValidity and no slot
        // capacities.
        if (template == null) {
            return eNewDoc;
        }

        // Checking if we need to include the CapacityPerSlot element, if NO then we don't access the DB.
        YFCElement eCapBySlots = template.getChildElement("CapacitiesPerSlot");
        // DayValidity is only added further down, so a template without CapacitiesPerSlot gets no
        // DayValidity either.
        if (eCapBySlots == null) {
            cat.debug("YFS_Res_Pool_Std_Capacity_PeriodImpl: eCapBySlots is null" + template.toString());
            return eNewDoc;
        }

        // The first CapacityPerSlot under CapacitiesPerSlot serves as the template for every
        // generated slot element.
        YFCElement eCapPerSlotTemplate = (YFCElement) eCapBySlots.getElementsByTagName("CapacityPerSlot").item(
                0);
        if (eCapPerSlotTemplate == null) {
            cat.debug("YFS_Res_Pool_Std_Capacity_PeriodImpl: eCapPerSlotTemplate is null" + template.toString());
            return eNewDoc;
        }

        YFCElement eDayValidityTemplate = template.getChildElement("DayValidity");
        if (eDayValidityTemplate != null) {
            // 1 get the DOW element from calendar for this std capacity period
            YFS_Calendar oCalendar = getResourcePool().getResourceCalendar();
            Map mDayValidityMap = null;
            if (oCalendar != null) {
                // getDayValidity over this period's effective start and end dates supplies the day
                // attributes.
                mDayValidityMap = oCalendar.getDayValidity(getEffective_Start_Date(), getEffective_End_Date());
            } else {
                // Without a resource calendar, every day of the week is marked valid.
                mDayValidityMap = new HashMap();
                mDayValidityMap.put("Monday", "Y");
                mDayValidityMap.put("Tuesday", "Y");
                mDayValidityMap.put("Wednesday", "Y");
                mDayValidityMap.put("Thursday", "Y");
                mDayValidityMap.put("Friday", "Y");
                mDayValidityMap.put("Saturday", "Y");
                mDayValidityMap.put("Sunday", "Y");
            }
            // create the new DayValidity element in the output
            YFCElement eDayValidity = doc.createElement("DayValidity");
            // Each map entry becomes an attribute, such as Monday="Y".
            eDayValidity.setAttributes(mDayValidityMap);
            eNewDoc.appendChild(eDayValidity);
        }

        // Generated CapacityPerSlot elements are appended to the CapacitiesPerSlot child of the
        // parent's output.
        YFCElement eCapacitiesBySlot = eNewDoc.getChildElement("CapacitiesPerSlot");

        // get the list of DOWCapacity objects from RPStDSlot relation and then
        // adjust the duplicate values of RPStD slot relation objects from service slot
        List lCapSlot = getCapacityPerSlotList();

        // get the service slot group for this pool and add it to the list
        YFS_Service_Slot_Group oServSlotGrp = getResourcePool().getServiceSlotGroup();

        List lServSlot = null;
        if (oServSlotGrp != null) {
            List lInServSlot = oServSlotGrp.getServiceSlotList();
            // Later steps work on a new list rather than the group's own list. With no slot group
            // the list is empty and no CapacityPerSlot elements are generated.
            lServSlot =  new ArrayList(lInServSlot);
        } else {
            lServSlot = new ArrayList();
        }

        // Only slot and unit pairs without a matching stored capacity come back; the stored
        // capacities in lCapSlot are not in this list.
        List lDowCapacity = removeDuplicates(doc, lCapSlot, lServSlot);

        // append a CapacityPerSlot element for each YFS_Res_Pool_Dow_Capcty object in the list
        createNewCapacityPerSlotElement(doc, eCapacitiesBySlot, lDowCapacity, eCapPerSlotTemplate);

        if (YFCLogManager.verboseEnabled)
            cat.verbose("OutDoc from YFS_Res_Pool_Std_Capacity_PeriodImpl:getXML::" + eNewDoc.toString());

        return eNewDoc;
    }

    /**
     * Expands each slot into one clone per capacity unit, tagged with a CapacityUnitOfMeasure
     * attribute. For example, two slots and two units give four entries in slot order, while an
     * empty unit list gives an empty result.
     */
    private List populateUOMOnSlots(List lServSlot, List lUOMList) {
        List oNewSlotList = new ArrayList();

        Iterator oSlotIter = lServSlot.iterator();
        while (oSlotIter.hasNext()) {
            YFS_Service_Slot oSlot = (YFS_Service_Slot) oSlotIter.next();
            Iterator oIter = lUOMList.iterator();
            while (oIter.hasNext()) {
                String sCapacityUOM = (String) oIter.next();
                // Each unit gets its own clone, so setting the attribute on one entry does not
                // change the others.
                YFS_Service_Slot oTempSlot = (YFS_Service_Slot) oSlot.clone();
                oTempSlot.setAttribute("CapacityUnitOfMeasure", sCapacityUOM);
                oNewSlotList.add(oTempSlot);
            }

        }
        return oNewSlotList;
    }

    /**
     * Returns new day-of-week capacity objects for every slot and unit pair that no stored
     * capacity covers. A pair is covered when a capacity's start time, end time and unit all equal
     * the pair's. Example: slots 8 to 12 and 12 to 16 with units A and B give four pairs. Stored
     * capacities for 8 to 12 A and 12 to 16 B leave 8 to 12 B and 12 to 16 A, which come back as
     * two new objects carrying this period's key.
     */
    private List removeDuplicates(YFCDocument doc, List lCapSlot, List lServSlot) {
        YFSContext oEnv = (YFSContext) getDBContext();

        // Reassigning the parameter swaps in the expanded list here; the caller's list itself is
        // not modified.
        lServSlot = populateUOMOnSlots(lServSlot, getResourcePool().getCapacityUOMList());

        List lDowCapacity = new ArrayList();
        for (Iterator i = lCapSlot.iterator(); i.hasNext();) {
            YFS_Res_Pool_Dow_Capcty oDowCapacity = (YFS_Res_Pool_Dow_Capcty) i.next();
            YTime tDowCapFromTime = oDowCapacity.getStart_Time();
            YTime tDowCapEndTime = oDowCapacity.getEnd_Time();
            // verify which start and end period and UOM attributes match between this slot and an
            // objects
            // from the second list
            // which refers to the slots related to this pool
            // if yes remove the object and break from the loop
            for (int j = 0; j < lServSlot.size(); j++) {
                YFS_Service_Slot oServSlot = (YFS_Service_Slot) lServSlot.get(j);
                String sCapacityUOM = (String) oServSlot.getAttribute("CapacityUnitOfMeasure");
                YTime tServSlotFromTime = oServSlot.getStart_Time();
                YTime tServSlotEndTime = oServSlot.getEnd_Time();

                if (tDowCapFromTime.equals(tServSlotFromTime) && tDowCapEndTime.equals(tServSlotEndTime)
                        && YFCObject.equals(oDowCapacity.getUom(), sCapacityUOM)) {
                    // Removing only the first match and then breaking means each stored capacity
                    // consumes one pair. Leaving the index loop right after the removal means no
                    // element is skipped.
                    lServSlot.remove(j);
                    break;
                }
            }

        }

        for (Iterator k = lServSlot.iterator(); k.hasNext();) {
            YFS_Service_Slot oServSlot = (YFS_Service_Slot) k.next();
            // Each new object takes this period's key plus the slot's start time, end time and
            // unit.
            YFS_Res_Pool_Dow_Capcty oResPoolDowCap = YFS_Res_Pool_Dow_Capcty.newInstance(oEnv);
            oResPoolDowCap.setStart_Time(oServSlot.getStart_Time());
            oResPoolDowCap.setEnd_Time(oServSlot.getEnd_Time());
            oResPoolDowCap.setRes_Pool_Std_Capacity_Period_Key(getRes_Pool_Std_Capacity_Period_Key());
            oResPoolDowCap.setUom((String) oServSlot.getAttribute("CapacityUnitOfMeasure"));
            lDowCapacity.add(oResPoolDowCap);
        }
        return lDowCapacity;
    }

    private void createNewCapacityPerSlotElement(YFCDocument doc, YFCElement eCapacitiesBySlot, List lServSlot,
            YFCElement template) {
        for (Iterator j = lServSlot.iterator(); j.hasNext();) {
            YFS_Res_Pool_Dow_Capcty oResPoolDowCap = (YFS_Res_Pool_Dow_Capcty) j.next();
            // Each capacity renders itself against the CapacityPerSlot template and is appended in
            // list order.
            YFCElement eCapacityPerSlot = oResPoolDowCap.getXML(doc, template);
            eCapacitiesBySlot.appendChild(eCapacityPerSlot);
        }
    }

    /**
     * Shared logger for this class; the verbose messages are built only when
     * YFCLogManager.verboseEnabled is set.
     */
    private static YFCLogCategory cat = YFCLogCategory.instance(YFS_Res_Pool_Std_Capacity_PeriodImpl.class);
}
