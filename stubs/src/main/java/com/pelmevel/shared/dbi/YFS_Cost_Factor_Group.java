// Stand-in for the host platform: entity of table YFS_COST_FACTOR_GROUP.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Cost_Factor_Group_DtlDBHome;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntity;
import java.util.List;

public class YFS_Cost_Factor_Group extends YFCEntity<YFS_Cost_Factor_Group> {

    private List<YFS_Cost_Factor_Group_Dtl> lCost_Factor_Group_DtlList;

    public static String getTableCode() {
        return "YFS_COST_FACTOR_GROUP";
    }

    public String getCost_Factor_Group_Key() {
        return getStringValue("COST_FACTOR_GROUP_KEY");
    }

    public void setCost_Factor_Group_Key(String value) {
        setValue("COST_FACTOR_GROUP_KEY", value);
    }

    public List<YFS_Cost_Factor_Group_Dtl> getCost_Factor_Group_DtlList() {
        if (lCost_Factor_Group_DtlList == null) {
            PLTQueryBuilder qry = new PLTQueryBuilder(false);
            qry.appendString("COST_FACTOR_GROUP_KEY", "=", getStringValue("COST_FACTOR_GROUP_KEY"));
            lCost_Factor_Group_DtlList = YFS_Cost_Factor_Group_DtlDBHome.getInstance().listWithWhere(getDBContext(), qry, Integer.MAX_VALUE);
        }
        return lCost_Factor_Group_DtlList;
    }

    public void setCost_Factor_Group_DtlList(List<YFS_Cost_Factor_Group_Dtl> value) {
        lCost_Factor_Group_DtlList = value;
    }

    /** Deletes the group with its detail rows. */
    public void deleteRecursive() {
        for (YFS_Cost_Factor_Group_Dtl d : getCost_Factor_Group_DtlList()) {
            d.delete();
        }
        super.deleteRecursive();
    }

    public boolean isCost_Factor_Group_DtlListLoaded() {
        return lCost_Factor_Group_DtlList != null;
    }
}
