// Stand-in for the host platform: entity of table YFS_RES_POOL.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_CalendarDBHome;
import com.pelmevel.shared.dbclasses.YFS_Person_InfoDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_PoolDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_AttrDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Capcty_OverrideDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_RegionDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Secondary_UomDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Service_SkillDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Std_Capacity_PeriodDBHome;
import com.pelmevel.shared.dbclasses.YFS_Service_ResourceDBHome;
import com.pelmevel.shared.dbclasses.YFS_Service_Resource_AssignmentDBHome;
import com.pelmevel.shared.dbclasses.YFS_Ship_NodeDBHome;
import com.pelmevel.shared.inv.INVCapacityAvailability;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class YFS_Res_Pool extends YFCEntity<YFS_Res_Pool> {

    private YFS_Person_Info oProviderContactAddress;
    private YFS_Calendar oResourceCalendar;
    private YFS_Ship_Node oShipNode;
    private List<YFS_Res_Pool_Capcty_Override> lCapacityOverrideList;
    private List<YFS_Res_Pool_Std_Capacity_Period> lEffectiveDateRangeList;
    private List<YFS_Res_Pool_Region> lRegionServicedList;
    private List<YFS_Service_Resource_Assignment> lResourcePoolAssignmentList;
    private List<YFS_Res_Pool_Attr> lResourcePoolAttributeList;
    private List<YFS_Res_Pool_Secondary_Uom> lSecondaryUomList;
    private List<YFS_Service_Resource> lServiceResourceList;
    private List<YFS_Res_Pool_Service_Skill> lServiceSkillList;
    private List<YFS_Res_Pool_Item> lServicedItemList;

    public static String getTableCode() {
        return "YFS_RES_POOL";
    }

    public static YFS_Res_Pool newInstance(YFCDBContext ctx) {
        YFS_Res_Pool e = (YFS_Res_Pool) YFS_Res_PoolDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public String getAll_Regions_Serviced() {
        return getStringValue("ALL_REGIONS_SERVICED");
    }

    public void setAll_Regions_Serviced(String value) {
        setValue("ALL_REGIONS_SERVICED", value);
    }

    public String getAssoc_Region_By_Slot() {
        return getStringValue("ASSOC_REGION_BY_SLOT");
    }

    public void setAssoc_Region_By_Slot(String value) {
        setValue("ASSOC_REGION_BY_SLOT", value);
    }

    public String getCalendar_Key() {
        return getStringValue("CALENDAR_KEY");
    }

    public void setCalendar_Key(String value) {
        setValue("CALENDAR_KEY", value);
    }

    public String getCap_Maintain_At_Resource_Level() {
        return getStringValue("CAP_MAINTAIN_AT_RESOURCE_LEVEL");
    }

    public void setCap_Maintain_At_Resource_Level(String value) {
        setValue("CAP_MAINTAIN_AT_RESOURCE_LEVEL", value);
    }

    public String getCapacity_Info_Available() {
        return getStringValue("CAPACITY_INFO_AVAILABLE");
    }

    public void setCapacity_Info_Available(String value) {
        setValue("CAPACITY_INFO_AVAILABLE", value);
    }

    public String getCapacity_Organization_Code() {
        return getStringValue("CAPACITY_ORGANIZATION_CODE");
    }

    public void setCapacity_Organization_Code(String value) {
        setValue("CAPACITY_ORGANIZATION_CODE", value);
    }

    public String getCapacity_Uom() {
        return getStringValue("CAPACITY_UOM");
    }

    public void setCapacity_Uom(String value) {
        setValue("CAPACITY_UOM", value);
    }

    public String getItem_Group_Code() {
        return getStringValue("ITEM_GROUP_CODE");
    }

    public void setItem_Group_Code(String value) {
        setValue("ITEM_GROUP_CODE", value);
    }

    public String getNode_Key() {
        return getStringValue("NODE_KEY");
    }

    public void setNode_Key(String value) {
        setValue("NODE_KEY", value);
    }

    public String getProvider_Contact_Address_Key() {
        return getStringValue("PROVIDER_CONTACT_ADDRESS_KEY");
    }

    public void setProvider_Contact_Address_Key(String value) {
        setValue("PROVIDER_CONTACT_ADDRESS_KEY", value);
    }

    public String getProvider_Organization_Code() {
        return getStringValue("PROVIDER_ORGANIZATION_CODE");
    }

    public void setProvider_Organization_Code(String value) {
        setValue("PROVIDER_ORGANIZATION_CODE", value);
    }

    public String getProvides_All_Services() {
        return getStringValue("PROVIDES_ALL_SERVICES");
    }

    public void setProvides_All_Services(String value) {
        setValue("PROVIDES_ALL_SERVICES", value);
    }

    public String getPurpose() {
        return getStringValue("PURPOSE");
    }

    public void setPurpose(String value) {
        setValue("PURPOSE", value);
    }

    public String getRegion_Schema_Key() {
        return getStringValue("REGION_SCHEMA_KEY");
    }

    public void setRegion_Schema_Key(String value) {
        setValue("REGION_SCHEMA_KEY", value);
    }

    public String getResource_Pool_Description() {
        return getStringValue("RESOURCE_POOL_DESCRIPTION");
    }

    public void setResource_Pool_Description(String value) {
        setValue("RESOURCE_POOL_DESCRIPTION", value);
    }

    public String getResource_Pool_Id() {
        return getStringValue("RESOURCE_POOL_ID");
    }

    public void setResource_Pool_Id(String value) {
        setValue("RESOURCE_POOL_ID", value);
    }

    public String getResource_Pool_Key() {
        return getStringValue("RESOURCE_POOL_KEY");
    }

    public void setResource_Pool_Key(String value) {
        setValue("RESOURCE_POOL_KEY", value);
    }

    public String getRestrict_Max_Concurrent_Appt() {
        return getStringValue("RESTRICT_MAX_CONCURRENT_APPT");
    }

    public void setRestrict_Max_Concurrent_Appt(String value) {
        setValue("RESTRICT_MAX_CONCURRENT_APPT", value);
    }

    public String getService_Slot_Group_Id() {
        return getStringValue("SERVICE_SLOT_GROUP_ID");
    }

    public void setService_Slot_Group_Id(String value) {
        setValue("SERVICE_SLOT_GROUP_ID", value);
    }

    public String getService_Supervisor_Id() {
        return getStringValue("SERVICE_SUPERVISOR_ID");
    }

    public void setService_Supervisor_Id(String value) {
        setValue("SERVICE_SUPERVISOR_ID", value);
    }

    public String getTimezone() {
        return getStringValue("TIMEZONE");
    }

    public void setTimezone(String value) {
        setValue("TIMEZONE", value);
    }

    public YFS_Person_Info getProviderContactAddress() {
        if (oProviderContactAddress == null && getStringValue("PROVIDER_CONTACT_ADDRESS_KEY") != null) {
            oProviderContactAddress = YFS_Person_InfoDBHome.getInstance().selectWithPK(getDBContext(), getStringValue("PROVIDER_CONTACT_ADDRESS_KEY"));
        }
        return oProviderContactAddress;
    }

    public void setProviderContactAddress(YFS_Person_Info value) {
        oProviderContactAddress = value;
    }

    public boolean isProviderContactAddressLoaded() {
        return oProviderContactAddress != null;
    }

    public YFS_Calendar getResourceCalendar() {
        if (oResourceCalendar == null && getStringValue("CALENDAR_KEY") != null) {
            oResourceCalendar = YFS_CalendarDBHome.getInstance().selectWithPK(getDBContext(), getStringValue("CALENDAR_KEY"));
        }
        return oResourceCalendar;
    }

    public void setResourceCalendar(YFS_Calendar value) {
        oResourceCalendar = value;
    }

    public boolean isResourceCalendarLoaded() {
        return oResourceCalendar != null;
    }

    public YFS_Ship_Node getShipNode() {
        if (oShipNode == null && getStringValue("NODE_KEY") != null) {
            oShipNode = YFS_Ship_NodeDBHome.getInstance().selectWithPK(getDBContext(), getStringValue("NODE_KEY"));
        }
        return oShipNode;
    }

    public void setShipNode(YFS_Ship_Node value) {
        oShipNode = value;
    }

    public boolean isShipNodeLoaded() {
        return oShipNode != null;
    }

    public List<YFS_Res_Pool_Capcty_Override> getCapacityOverrideList() {
        if (lCapacityOverrideList == null) {
            PLTQueryBuilder qry = new PLTQueryBuilder(false);
            qry.appendString("RESOURCE_POOL_KEY", "=", getStringValue("RESOURCE_POOL_KEY"));
            lCapacityOverrideList = YFS_Res_Pool_Capcty_OverrideDBHome.getInstance().listWithWhere(getDBContext(), qry, Integer.MAX_VALUE);
        }
        return lCapacityOverrideList;
    }

    public void setCapacityOverrideList(List<YFS_Res_Pool_Capcty_Override> value) {
        lCapacityOverrideList = value;
    }

    public boolean isCapacityOverrideListLoaded() {
        return lCapacityOverrideList != null;
    }

    public List<YFS_Res_Pool_Std_Capacity_Period> getEffectiveDateRangeList() {
        if (lEffectiveDateRangeList == null) {
            PLTQueryBuilder qry = new PLTQueryBuilder(false);
            qry.appendString("RESOURCE_POOL_KEY", "=", getStringValue("RESOURCE_POOL_KEY"));
            lEffectiveDateRangeList = YFS_Res_Pool_Std_Capacity_PeriodDBHome.getInstance().listWithWhere(getDBContext(), qry, Integer.MAX_VALUE);
        }
        return lEffectiveDateRangeList;
    }

    public void setEffectiveDateRangeList(List<YFS_Res_Pool_Std_Capacity_Period> value) {
        lEffectiveDateRangeList = value;
    }

    public boolean isEffectiveDateRangeListLoaded() {
        return lEffectiveDateRangeList != null;
    }

    /**
     * The pool's element, with its serviced items, service skills and regions serviced (see appendList) and its effective
     * date ranges (EffectiveDateRanges/EffectiveDateRange, each with its
     * CapacitiesPerSlot/CapacityPerSlot; an empty list has no element) when there is no template, it names no
     * children, or it names them.
     */
    public com.pelmevel.yfc.dom.YFCElement getXML(com.pelmevel.yfc.dom.YFCDocument doc, com.pelmevel.yfc.dom.YFCElement template, String elementName) {
        com.pelmevel.yfc.dom.YFCElement e = super.getXML(doc, template, elementName);
        appendList(doc, template, e, "ServicedItems", "ServicedItem", getServicedItemList());
        appendList(doc, template, e, "ServiceSkills", "ServiceSkill", getServiceSkillList());
        appendList(doc, template, e, "RegionsServiced", "RegionServiced", getRegionServicedList());
        com.pelmevel.yfc.dom.YFCElement tRanges = template == null ? null : template.getChildElement("EffectiveDateRanges");
        if (template != null && tRanges == null && template.getFirstChildElement() != null) {
            return e;
        }
        com.pelmevel.yfc.dom.YFCElement tRange = tRanges == null ? null : tRanges.getChildElement("EffectiveDateRange");
        com.pelmevel.yfc.dom.YFCElement tSlots = tRange == null ? null : tRange.getChildElement("CapacitiesPerSlot");
        com.pelmevel.yfc.dom.YFCElement tSlot = tSlots == null ? null : tSlots.getChildElement("CapacityPerSlot");
        if (getEffectiveDateRangeList().isEmpty()) {
            return e;
        }
        com.pelmevel.yfc.dom.YFCElement eRanges = e.createChild("EffectiveDateRanges");
        for (YFS_Res_Pool_Std_Capacity_Period p : getEffectiveDateRangeList()) {
            com.pelmevel.yfc.dom.YFCElement eRange = p.getXML(doc, tRange, "EffectiveDateRange");
            eRanges.appendChild(eRange);
            if (p.getCapacityPerSlotList().isEmpty()) {
                continue;
            }
            com.pelmevel.yfc.dom.YFCElement eSlots = eRange.createChild("CapacitiesPerSlot");
            for (YFS_Res_Pool_Dow_Capcty c : p.getCapacityPerSlotList()) {
                eSlots.appendChild(c.getXML(doc, tSlot, "CapacityPerSlot"));
            }
        }
        return e;
    }

    /**
     * Reads the element's attributes, its ServicedItems, ServiceSkills and RegionsServiced (see readList), and its
     * EffectiveDateRanges into the pool's ranges: a range is the stored one
     * with the same key or the same start and end dates, else a new one; its CapacitiesPerSlot likewise, by key or
     * start and end times.
     */
    public YFS_Res_Pool readXML(com.pelmevel.yfc.dom.YFCElement element) {
        YFS_Res_Pool before = super.readXML(element);
        readList(element, "ServicedItems", "ServicedItem", getServicedItemList(), YFS_Res_Pool_ItemDBHome.getInstance(), "ItemID");
        readList(element, "ServiceSkills", "ServiceSkill", getServiceSkillList(), YFS_Res_Pool_Service_SkillDBHome.getInstance(),
                "ServiceSkillId", "OrganizationCode");
        readList(element, "RegionsServiced", "RegionServiced", getRegionServicedList(), YFS_Res_Pool_RegionDBHome.getInstance(),
                "RegionKey", "StartTime", "EndTime");
        com.pelmevel.yfc.dom.YFCElement eRanges = element == null ? null : element.getChildElement("EffectiveDateRanges");
        if (eRanges == null) {
            return before;
        }
        for (com.pelmevel.yfc.dom.YFCElement eRange : eRanges.getChildren("EffectiveDateRange")) {
            YFS_Res_Pool_Std_Capacity_Period range = null;
            for (YFS_Res_Pool_Std_Capacity_Period p : getEffectiveDateRangeList()) {
                if (sameRow(p, eRange, "ResPoolStdCapacityPeriodKey", "EffectiveStartDate", "EffectiveEndDate")) {
                    range = p;
                }
            }
            if (range == null) {
                range = (YFS_Res_Pool_Std_Capacity_Period) YFS_Res_Pool_Std_Capacity_PeriodDBHome.getInstance().newEntity();
                range.setDBContext(getDBContext());
                range.setCapacityPerSlotList(new ArrayList<YFS_Res_Pool_Dow_Capcty>());
                getEffectiveDateRangeList().add(range);
            }
            range.setResourcePool(this);
            range.readXML(eRange);
            com.pelmevel.yfc.dom.YFCElement eSlots = eRange.getChildElement("CapacitiesPerSlot");
            if (eSlots == null) {
                continue;
            }
            for (com.pelmevel.yfc.dom.YFCElement eSlot : eSlots.getChildren("CapacityPerSlot")) {
                YFS_Res_Pool_Dow_Capcty slot = null;
                for (YFS_Res_Pool_Dow_Capcty c : range.getCapacityPerSlotList()) {
                    if (sameRow(c, eSlot, "ResPoolDowCapctyKey", "StartTime", "EndTime")) {
                        slot = c;
                    }
                }
                if (slot == null) {
                    slot = YFS_Res_Pool_Dow_Capcty.newInstance(getDBContext());
                    range.getCapacityPerSlotList().add(slot);
                }
                slot.setCapacityPerSlot(range);
                slot.readXML(eSlot);
            }
        }
        return before;
    }

    /**
     * A related list as its element (listName, with TotalNumberOfRecords) of rows (rowName), when the list has rows and
     * there is no template, it names no children, or it names the list; a row without a template of its own gets an
     * empty one (all its attributes).
     */
    private void appendList(com.pelmevel.yfc.dom.YFCDocument doc, com.pelmevel.yfc.dom.YFCElement template, com.pelmevel.yfc.dom.YFCElement e,
            String listName, String rowName, List<? extends YFCEntity<?>> rows) {
        com.pelmevel.yfc.dom.YFCElement tList = template == null ? null : template.getChildElement(listName);
        if ((template != null && tList == null && template.getFirstChildElement() != null) || rows.isEmpty()) {
            return;
        }
        com.pelmevel.yfc.dom.YFCElement tRow = tList == null ? null : tList.getChildElement(rowName);
        com.pelmevel.yfc.dom.YFCElement eList = e.createChild(listName);
        eList.setAttribute("TotalNumberOfRecords", rows.size());
        for (YFCEntity<?> row : rows) {
            if (row instanceof YFS_Res_Pool_Item) {
                ((YFS_Res_Pool_Item) row).setResourcePool(this);
            } else if (row instanceof YFS_Res_Pool_Region) {
                ((YFS_Res_Pool_Region) row).setResourcePool(this);
            }
            eList.appendChild(row.getXML(doc, tRow != null ? tRow : doc.createElement(rowName), rowName));
        }
    }

    /**
     * Reads the element's list (listName/rowName) into the pool's rows: a row is the stored one with the same key, or
     * with the same values of the naming attributes, else a new one; a row marked Operation="Delete" leaves the list
     * and, when stored, is deleted with the pool's update.
     */
    private <R extends YFCEntity<?>> void readList(com.pelmevel.yfc.dom.YFCElement element, String listName, String rowName, List<R> rows,
            com.pelmevel.yfc.dblayer.YFCEntityDBHome home, String... naming) {
        com.pelmevel.yfc.dom.YFCElement eList = element == null ? null : element.getChildElement(listName);
        if (eList == null) {
            return;
        }
        String pk = home.getPrimaryKeyColumns()[0];
        for (com.pelmevel.yfc.dom.YFCElement eRow : eList.getChildren(rowName)) {
            R row = null;
            for (R r : rows) {
                String key = eRow.getAttribute(home.getXMLName(pk));
                boolean same = !isVoid(key) ? key.equals(r.getValue(pk)) : true;
                for (int i = 0; isVoid(key) && i < naming.length; i++) {
                    Object mine = r.getValue(home.getColumnName(naming[i]));
                    String stored = mine == null ? "" : String.valueOf(mine).trim();
                    same = same && stored.equals(eRow.getAttribute(naming[i]) == null ? "" : eRow.getAttribute(naming[i]).trim());
                }
                if (same) {
                    row = r;
                }
            }
            if (row == null) {
                row = (R) home.newEntity();
                row.setDBContext(getDBContext());
                rows.add(row);
            }
            row.readXML(eRow);
            if ("Delete".equals(row.getDBAction())) {
                rows.remove(row);
                if (!row.isNewRecord()) {
                    lDeletedRows.add(row);
                }
                if (row instanceof YFS_Res_Pool_Region) {
                    lDeletedRegionServicedList.add((YFS_Res_Pool_Region) row);
                }
            }
        }
    }

    private List<YFCEntity<?>> lDeletedRows = new ArrayList<YFCEntity<?>>();

    /** Deletes the rows taken off the pool's lists, then writes the pool and its new and changed rows. */
    public void updateRecursive() {
        for (YFCEntity<?> row : lDeletedRows) {
            row.delete();
        }
        lDeletedRows.clear();
        super.updateRecursive();
    }

    /**
     * Deletes the pool with its children: its serviced items, service skills, regions serviced, effective date ranges
     * (each with its capacities per slot), secondary UOMs, attributes and capacity overrides. Its service resources
     * and their assignments are entities of their own and stay.
     */
    public void deleteRecursive() {
        List<YFCEntity<?>> rows = new ArrayList<YFCEntity<?>>(lDeletedRows);
        rows.addAll(getServicedItemList());
        rows.addAll(getServiceSkillList());
        rows.addAll(getRegionServicedList());
        for (YFS_Res_Pool_Std_Capacity_Period p : getEffectiveDateRangeList()) {
            rows.addAll(p.getCapacityPerSlotList());
            rows.add(p);
        }
        rows.addAll(getSecondaryUomList());
        rows.addAll(getResourcePoolAttributeList());
        rows.addAll(getCapacityOverrideList());
        for (YFCEntity<?> row : rows) {
            if (!row.isNewRecord()) {
                row.delete();
            }
        }
        lDeletedRows.clear();
        super.deleteRecursive();
    }

    /** True when the element names the row: by its key, else by the two attributes (compared as the row writes them). */
    private static boolean sameRow(YFCEntity<?> row, com.pelmevel.yfc.dom.YFCElement e, String key, String a1, String a2) {
        if (!isVoid(e.getAttribute(key))) {
            return e.getAttribute(key).equals(row.getAttrForXMLName(key));
        }
        com.pelmevel.yfc.dom.YFCElement mine = row.getXML(e.getOwnerDocument(), null, "Row");
        return sameValue(e.getAttribute(a1), mine.getAttribute(a1)) && sameValue(e.getAttribute(a2), mine.getAttribute(a2));
    }

    /** Equal texts, or the same date in two date formats. */
    private static boolean sameValue(String x, String y) {
        if (isVoid(x) || isVoid(y)) {
            return false;
        }
        if (x.equals(y)) {
            return true;
        }
        try {
            return YDate.newDate(x).getTime() == YDate.newDate(y).getTime();
        } catch (RuntimeException ex) {
            return false;
        }
    }

    public List<YFS_Res_Pool_Region> getRegionServicedList() {
        if (lRegionServicedList == null) {
            PLTQueryBuilder qry = new PLTQueryBuilder(false);
            qry.appendString("RESOURCE_POOL_KEY", "=", getStringValue("RESOURCE_POOL_KEY"));
            lRegionServicedList = YFS_Res_Pool_RegionDBHome.getInstance().listWithWhere(getDBContext(), qry, Integer.MAX_VALUE);
        }
        return lRegionServicedList;
    }

    public void setRegionServicedList(List<YFS_Res_Pool_Region> value) {
        lRegionServicedList = value;
    }

    public boolean isRegionServicedListLoaded() {
        return lRegionServicedList != null;
    }

    public List<YFS_Service_Resource_Assignment> getResourcePoolAssignmentList() {
        if (lResourcePoolAssignmentList == null) {
            PLTQueryBuilder qry = new PLTQueryBuilder(false);
            qry.appendString("ASSIGNED_TO_RESOURCE_POOL_KEY", "=", getStringValue("RESOURCE_POOL_KEY"));
            lResourcePoolAssignmentList = YFS_Service_Resource_AssignmentDBHome.getInstance().listWithWhere(getDBContext(), qry, Integer.MAX_VALUE);
        }
        return lResourcePoolAssignmentList;
    }

    public void setResourcePoolAssignmentList(List<YFS_Service_Resource_Assignment> value) {
        lResourcePoolAssignmentList = value;
    }

    public boolean isResourcePoolAssignmentListLoaded() {
        return lResourcePoolAssignmentList != null;
    }

    public List<YFS_Res_Pool_Attr> getResourcePoolAttributeList() {
        if (lResourcePoolAttributeList == null) {
            PLTQueryBuilder qry = new PLTQueryBuilder(false);
            qry.appendString("RESOURCE_POOL_KEY", "=", getStringValue("RESOURCE_POOL_KEY"));
            lResourcePoolAttributeList = YFS_Res_Pool_AttrDBHome.getInstance().listWithWhere(getDBContext(), qry, Integer.MAX_VALUE);
        }
        return lResourcePoolAttributeList;
    }

    public void setResourcePoolAttributeList(List<YFS_Res_Pool_Attr> value) {
        lResourcePoolAttributeList = value;
    }

    public boolean isResourcePoolAttributeListLoaded() {
        return lResourcePoolAttributeList != null;
    }

    public List<YFS_Res_Pool_Secondary_Uom> getSecondaryUomList() {
        if (lSecondaryUomList == null) {
            PLTQueryBuilder qry = new PLTQueryBuilder(false);
            qry.appendString("RESOURCE_POOL_KEY", "=", getStringValue("RESOURCE_POOL_KEY"));
            lSecondaryUomList = YFS_Res_Pool_Secondary_UomDBHome.getInstance().listWithWhere(getDBContext(), qry, Integer.MAX_VALUE);
        }
        return lSecondaryUomList;
    }

    public void setSecondaryUomList(List<YFS_Res_Pool_Secondary_Uom> value) {
        lSecondaryUomList = value;
    }

    public boolean isSecondaryUomListLoaded() {
        return lSecondaryUomList != null;
    }

    public List<YFS_Service_Resource> getServiceResourceList() {
        if (lServiceResourceList == null) {
            PLTQueryBuilder qry = new PLTQueryBuilder(false);
            qry.appendString("RESOURCE_POOL_KEY", "=", getStringValue("RESOURCE_POOL_KEY"));
            lServiceResourceList = YFS_Service_ResourceDBHome.getInstance().listWithWhere(getDBContext(), qry, Integer.MAX_VALUE);
        }
        return lServiceResourceList;
    }

    public void setServiceResourceList(List<YFS_Service_Resource> value) {
        lServiceResourceList = value;
    }

    public boolean isServiceResourceListLoaded() {
        return lServiceResourceList != null;
    }

    public List<YFS_Res_Pool_Service_Skill> getServiceSkillList() {
        if (lServiceSkillList == null) {
            PLTQueryBuilder qry = new PLTQueryBuilder(false);
            qry.appendString("RESOURCE_POOL_KEY", "=", getStringValue("RESOURCE_POOL_KEY"));
            lServiceSkillList = YFS_Res_Pool_Service_SkillDBHome.getInstance().listWithWhere(getDBContext(), qry, Integer.MAX_VALUE);
        }
        return lServiceSkillList;
    }

    public void setServiceSkillList(List<YFS_Res_Pool_Service_Skill> value) {
        lServiceSkillList = value;
    }

    public boolean isServiceSkillListLoaded() {
        return lServiceSkillList != null;
    }

    public List<YFS_Res_Pool_Item> getServicedItemList() {
        if (lServicedItemList == null) {
            PLTQueryBuilder qry = new PLTQueryBuilder(false);
            qry.appendString("RESOURCE_POOL_KEY", "=", getStringValue("RESOURCE_POOL_KEY"));
            lServicedItemList = YFS_Res_Pool_ItemDBHome.getInstance().listWithWhere(getDBContext(), qry, Integer.MAX_VALUE);
        }
        return lServicedItemList;
    }

    public void setServicedItemList(List<YFS_Res_Pool_Item> value) {
        lServicedItemList = value;
    }

    public boolean isServicedItemListLoaded() {
        return lServicedItemList != null;
    }

    private List<YFS_Res_Pool_Region> lDeletedRegionServicedList = new ArrayList<YFS_Res_Pool_Region>();

    // Regions taken off the pool during this change, to be deleted with it.
    public List<YFS_Res_Pool_Region> getDeletedRegionServicedList() {
        return lDeletedRegionServicedList;
    }

    // A resource newly assigned to this pool is kept with the pool's loaded resources.
    public void addServiceResource(YFS_Service_Resource oResource) {
        getServiceResourceList().add(oResource);
    }

    // Implemented by the project's YFS_Res_PoolImpl, which the home creates for every row.
    public void compensateForConsumptionDetailsInMap(YFS_Res_Pool_Consmptn_Dtls oConsDtls, Map mapCapacity, String sCapRef) {
        throw new UnsupportedOperationException("YFS_Res_PoolImpl provides compensateForConsumptionDetailsInMap");
    }

    public List getAssignedServiceResourceList(YDate oFromDate, YDate oToDate) {
        throw new UnsupportedOperationException("YFS_Res_PoolImpl provides getAssignedServiceResourceList");
    }

    public String getCapConsXMLNameForConsDtlXMLName(String sConsDtlXMLName) {
        throw new UnsupportedOperationException("YFS_Res_PoolImpl provides getCapConsXMLNameForConsDtlXMLName");
    }

    public String getCapConsmptnXMLNameForUOM(String sCapacityUOM) {
        throw new UnsupportedOperationException("YFS_Res_PoolImpl provides getCapConsmptnXMLNameForUOM");
    }

    public YFS_Capacity_Uom_Type getCapacityAndUOMTypeMappingRecord() {
        throw new UnsupportedOperationException("YFS_Res_PoolImpl provides getCapacityAndUOMTypeMappingRecord");
    }

    public List getCapacityUOMList() {
        throw new UnsupportedOperationException("YFS_Res_PoolImpl provides getCapacityUOMList");
    }

    public String getCapacityUOMType(String sCapacityUOM) {
        throw new UnsupportedOperationException("YFS_Res_PoolImpl provides getCapacityUOMType");
    }

    public List getConsmptnDtlCapacityXMLNames() {
        throw new UnsupportedOperationException("YFS_Res_PoolImpl provides getConsmptnDtlCapacityXMLNames");
    }

    public String getConsmptnDtlXMLNameForUOM(String sCapacityUOM) {
        throw new UnsupportedOperationException("YFS_Res_PoolImpl provides getConsmptnDtlXMLNameForUOM");
    }

    public String getConsmptnDtlXMLNameForUOMType(String sCapUomType) {
        throw new UnsupportedOperationException("YFS_Res_PoolImpl provides getConsmptnDtlXMLNameForUOMType");
    }

    public Map getDayAppointableSlotMap(YDate oFromDate, YDate oToDate, boolean bConsiderSupplCap, boolean bCheckCapacity, boolean bReadOnlyMode) {
        throw new UnsupportedOperationException("YFS_Res_PoolImpl provides getDayAppointableSlotMap");
    }

    public Map getDayAppointableSlotMap(YDate oFromDate, YDate oToDate, boolean bConsiderSupplCap, boolean bCheckCapacity, boolean bReadOnlyMode, boolean bPrecomputeCapacity) {
        throw new UnsupportedOperationException("YFS_Res_PoolImpl provides getDayAppointableSlotMap");
    }

    public Map getDaySlotMap(YFS_Service_Resource serviceResource, YDate oFromDate, YDate oToDate, boolean bConsiderSupplCap, boolean bCheckCapacity, boolean bReadOnlyMode) {
        throw new UnsupportedOperationException("YFS_Res_PoolImpl provides getDaySlotMap");
    }

    public Map getDaySlotMap(YDate oFromDate, YDate oToDate, boolean bConsiderSupplCap, boolean bCheckCapacity, boolean bReadOnlyMode) {
        throw new UnsupportedOperationException("YFS_Res_PoolImpl provides getDaySlotMap");
    }

    public Map getDaySlotMap(YDate oFromDate, YDate oToDate, boolean bConsiderSupplCap, boolean bCheckCapacity, boolean bReadOnlyMode, boolean bPrecomputeCapacity) {
        throw new UnsupportedOperationException("YFS_Res_PoolImpl provides getDaySlotMap");
    }

    public int getMaxNumOfConcurrentAppt(YDate oDate, YTime oStartTime, YTime oEndTime, Map oMaxNumOfConcurrentApptDates) {
        throw new UnsupportedOperationException("YFS_Res_PoolImpl provides getMaxNumOfConcurrentAppt");
    }

    public String getResPoolUOMForUOM(String sUOM) {
        throw new UnsupportedOperationException("YFS_Res_PoolImpl provides getResPoolUOMForUOM");
    }

    public List getResourceAssignmentList(YFS_Service_Resource oResource, YDate oFromDate, YDate oToDate) {
        throw new UnsupportedOperationException("YFS_Res_PoolImpl provides getResourceAssignmentList");
    }

    public Map getResourceLevelDaySlotMap(YDate oFromDate, YDate oToDate, boolean bCheckCapacity) {
        throw new UnsupportedOperationException("YFS_Res_PoolImpl provides getResourceLevelDaySlotMap");
    }

    public List<String> getResourcePoolAttributeValuesList(String attribute) {
        throw new UnsupportedOperationException("YFS_Res_PoolImpl provides getResourcePoolAttributeValuesList");
    }

    public YFS_Service_Slot getServiceSlot(YFSContext oEnv, YTime oStartTime, YTime oEndTime) {
        throw new UnsupportedOperationException("YFS_Res_PoolImpl provides getServiceSlot");
    }

    public YFS_Service_Slot_Group getServiceSlotGroup() {
        throw new UnsupportedOperationException("YFS_Res_PoolImpl provides getServiceSlotGroup");
    }

    public String getUOMForConsmptnDtlXMLName(String sConsumptionXMLName) {
        throw new UnsupportedOperationException("YFS_Res_PoolImpl provides getUOMForConsmptnDtlXMLName");
    }

    public void getUniqueDOWCapTimes(Set colDOWCapTimeSet, Set colCrossOverDOWCapEndTimeSet) {
        throw new UnsupportedOperationException("YFS_Res_PoolImpl provides getUniqueDOWCapTimes");
    }

    public boolean hasTimeBasedCapacityUom() {
        throw new UnsupportedOperationException("YFS_Res_PoolImpl provides hasTimeBasedCapacityUom");
    }

    public boolean isCapacityMaintainAtResourceLevel() {
        throw new UnsupportedOperationException("YFS_Res_PoolImpl provides isCapacityMaintainAtResourceLevel");
    }

    public boolean isEqual(YFS_Res_Pool oPool) {
        throw new UnsupportedOperationException("YFS_Res_PoolImpl provides isEqual");
    }

    public boolean isLimitedByDimension(String sCapacityUOM) {
        throw new UnsupportedOperationException("YFS_Res_PoolImpl provides isLimitedByDimension");
    }

    public boolean isPurposeForInventory() {
        throw new UnsupportedOperationException("YFS_Res_PoolImpl provides isPurposeForInventory");
    }

    public boolean isSlotSpanningAllowed() {
        throw new UnsupportedOperationException("YFS_Res_PoolImpl provides isSlotSpanningAllowed");
    }

    public void propagateConsumptionAndAvailability(YDate oFromDate, YDate oToDate, Map mDaySlotMap, YFS_Service_Resource oResource) {
        throw new UnsupportedOperationException("YFS_Res_PoolImpl provides propagateConsumptionAndAvailability");
    }

    public boolean restrictMaxConcurrentAppt() {
        throw new UnsupportedOperationException("YFS_Res_PoolImpl provides restrictMaxConcurrentAppt");
    }

    public void setCapacityAvailability(Collection<INVCapacityAvailability> col) {
        throw new UnsupportedOperationException("YFS_Res_PoolImpl provides setCapacityAvailability");
    }

    public void transactInWorkDay(boolean bTransactionInWorkDay) {
        throw new UnsupportedOperationException("YFS_Res_PoolImpl provides transactInWorkDay");
    }

    public boolean transactInWorkDay() {
        throw new UnsupportedOperationException("YFS_Res_PoolImpl provides transactInWorkDay");
    }
}
