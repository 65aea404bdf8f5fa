// Stand-in for the host platform: entity of table YFS_SERVICE_SLOT.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Service_SlotDBHome;
import com.pelmevel.shared.dbclasses.YFS_Service_Slot_GroupDBHome;
import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import java.util.List;

public class YFS_Service_Slot extends YFCEntity<YFS_Service_Slot> {

    private YFS_Service_Slot oParent_Service_Slot;
    private YFS_Service_Slot_Group oServiceSlotGroup;
    private List<YFS_Service_Slot> lChildServiceSlotList;

    public static String getTableCode() {
        return "YFS_SERVICE_SLOT";
    }

    public static YFS_Service_Slot newInstance() {
        return (YFS_Service_Slot) YFS_Service_SlotDBHome.getInstance().newEntity();
    }

    public static YFS_Service_Slot newInstance(YFCDBContext ctx) {
        YFS_Service_Slot e = (YFS_Service_Slot) YFS_Service_SlotDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public String getCan_Use_For_Appt() {
        return getStringValue("CAN_USE_FOR_APPT");
    }

    public void setCan_Use_For_Appt(String value) {
        setValue("CAN_USE_FOR_APPT", value);
    }

    public YTime getEnd_Time() {
        String s = getStringValue("END_TIME");
        return s == null ? null : YTime.getYTime(s);
    }

    public void setEnd_Time(YTime value) {
        setValue("END_TIME", value == null ? null : value.getString());
    }

    public YFS_Service_Slot getParent_Service_Slot() {
        if (oParent_Service_Slot == null && getStringValue("PARENT_SLOT_KEY") != null) {
            oParent_Service_Slot = YFS_Service_SlotDBHome.getInstance().selectWithPK(getDBContext(), getStringValue("PARENT_SLOT_KEY"));
        }
        return oParent_Service_Slot;
    }

    public void setParent_Service_Slot(YFS_Service_Slot value) {
        oParent_Service_Slot = value;
    }

    public boolean isParent_Service_SlotLoaded() {
        return oParent_Service_Slot != null;
    }

    public String getParent_Slot_Key() {
        return getStringValue("PARENT_SLOT_KEY");
    }

    public void setParent_Slot_Key(String value) {
        setValue("PARENT_SLOT_KEY", value);
    }

    public String getService_Slot_Key() {
        return getStringValue("SERVICE_SLOT_KEY");
    }

    public void setService_Slot_Key(String value) {
        setValue("SERVICE_SLOT_KEY", value);
    }

    public YTime getStart_Time() {
        String s = getStringValue("START_TIME");
        return s == null ? null : YTime.getYTime(s);
    }

    public void setStart_Time(YTime value) {
        setValue("START_TIME", value == null ? null : value.getString());
    }

    public YFS_Service_Slot_Group getServiceSlotGroup() {
        if (oServiceSlotGroup == null && getStringValue("SERVICE_SLOT_GROUP_KEY") != null) {
            oServiceSlotGroup = YFS_Service_Slot_GroupDBHome.getInstance().selectWithPK(getDBContext(), getStringValue("SERVICE_SLOT_GROUP_KEY"));
        }
        return oServiceSlotGroup;
    }

    public void setServiceSlotGroup(YFS_Service_Slot_Group value) {
        oServiceSlotGroup = value;
    }

    public boolean isServiceSlotGroupLoaded() {
        return oServiceSlotGroup != null;
    }

    public String getServiceSlotDesc() {
        return getStringValue("SERVICE_SLOT_DESC");
    }

    public void setServiceSlotDesc(String value) {
        setValue("SERVICE_SLOT_DESC", value);
    }

    public List<YFS_Service_Slot> getChildServiceSlotList() {
        if (lChildServiceSlotList == null) {
            PLTQueryBuilder qry = new PLTQueryBuilder(false);
            qry.appendString("PARENT_SLOT_KEY", "=", getStringValue("SERVICE_SLOT_KEY"));
            lChildServiceSlotList = YFS_Service_SlotDBHome.getInstance().listWithWhere(getDBContext(), qry, Integer.MAX_VALUE);
        }
        return lChildServiceSlotList;
    }

    public void setChildServiceSlotList(List<YFS_Service_Slot> value) {
        lChildServiceSlotList = value;
    }

    public boolean isChildServiceSlotListLoaded() {
        return lChildServiceSlotList != null;
    }

    // Implemented by the project's YFS_Service_SlotImpl, which the home creates for every row.
    public List getLeaves() {
        throw new UnsupportedOperationException("YFS_Service_SlotImpl provides getLeaves");
    }

    public boolean isAnyChildSlotInPassedSlotTime(YTime oStartTime,YTime oEndTime) {
        throw new UnsupportedOperationException("YFS_Service_SlotImpl provides isAnyChildSlotInPassedSlotTime");
    }

    public boolean isAnyChildSlotInPassedSlotTime(YFS_Service_Slot oPassedSlotTime) {
        throw new UnsupportedOperationException("YFS_Service_SlotImpl provides isAnyChildSlotInPassedSlotTime");
    }

    public boolean isCrossOver() {
        throw new UnsupportedOperationException("YFS_Service_SlotImpl provides isCrossOver");
    }

    public boolean isLeaf() {
        throw new UnsupportedOperationException("YFS_Service_SlotImpl provides isLeaf");
    }

    public boolean isRoot() {
        throw new UnsupportedOperationException("YFS_Service_SlotImpl provides isRoot");
    }

    public boolean isSlotInPassedSlotTime(YFS_Service_Slot oPassedSlotTime) {
        throw new UnsupportedOperationException("YFS_Service_SlotImpl provides isSlotInPassedSlotTime");
    }
}
