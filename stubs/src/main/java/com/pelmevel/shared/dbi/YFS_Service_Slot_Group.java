// Stand-in for the host platform: entity of table YFS_SERVICE_SLOT_GROUP.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Service_SlotDBHome;
import com.pelmevel.shared.dbclasses.YFS_Service_Slot_GroupDBHome;
import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import java.util.List;

public class YFS_Service_Slot_Group extends YFCEntity<YFS_Service_Slot_Group> {

    private List<YFS_Service_Slot> lServiceSlotList;

    public static String getTableCode() {
        return "YFS_SERVICE_SLOT_GROUP";
    }

    public static YFS_Service_Slot_Group newInstance(YFCDBContext ctx) {
        YFS_Service_Slot_Group e = (YFS_Service_Slot_Group) YFS_Service_Slot_GroupDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public String getService_Slot_Group_Key() {
        return getStringValue("SERVICE_SLOT_GROUP_KEY");
    }

    public void setService_Slot_Group_Key(String value) {
        setValue("SERVICE_SLOT_GROUP_KEY", value);
    }

    public List<YFS_Service_Slot> getServiceSlotList() {
        if (lServiceSlotList == null) {
            PLTQueryBuilder qry = new PLTQueryBuilder(false);
            qry.appendString("SERVICE_SLOT_GROUP_KEY", "=", getStringValue("SERVICE_SLOT_GROUP_KEY"));
            lServiceSlotList = YFS_Service_SlotDBHome.getInstance().listWithWhere(getDBContext(), qry, Integer.MAX_VALUE);
        }
        return lServiceSlotList;
    }

    public void setServiceSlotList(List<YFS_Service_Slot> value) {
        lServiceSlotList = value;
    }

    public boolean isServiceSlotListLoaded() {
        return lServiceSlotList != null;
    }

    // The group's slots as stored.
    public List<YFS_Service_Slot> getServiceSlotListFromDB() {
        return getServiceSlotList();
    }

    // Implemented by the project's YFS_Service_Slot_GroupImpl, which the home creates for every row.
    public YFS_Service_Slot getBestMatchingLeafServiceSlot(YTime oTime) {
        throw new UnsupportedOperationException("YFS_Service_Slot_GroupImpl provides getBestMatchingLeafServiceSlot");
    }

    public List getLeafLevelSlotList() {
        throw new UnsupportedOperationException("YFS_Service_Slot_GroupImpl provides getLeafLevelSlotList");
    }

    public YFS_Service_Slot getServiceSlot(YTime oStartTime, YTime oEndTime) {
        throw new UnsupportedOperationException("YFS_Service_Slot_GroupImpl provides getServiceSlot");
    }

    public List getSlotsAtLevel(int nLevel) {
        throw new UnsupportedOperationException("YFS_Service_Slot_GroupImpl provides getSlotsAtLevel");
    }

    public boolean hasOverlappingSlots(boolean bThrowErrorIfOverlap) {
        throw new UnsupportedOperationException("YFS_Service_Slot_GroupImpl provides hasOverlappingSlots");
    }

    public boolean isHierarchalSlotGroup() {
        throw new UnsupportedOperationException("YFS_Service_Slot_GroupImpl provides isHierarchalSlotGroup");
    }
}
