// Stand-in for the host platform: entity of table YFS_RES_POOL_SERVICE_SKILL.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Service_SkillDBHome;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Res_Pool_Service_Skill extends YFCEntity<YFS_Res_Pool_Service_Skill> {

    private YFS_Service_Skill oService_Skill;

    public static String getTableCode() {
        return "YFS_RES_POOL_SERVICE_SKILL";
    }

    public String getOrganization_Code() {
        return getStringValue("ORGANIZATION_CODE");
    }

    public void setOrganization_Code(String value) {
        setValue("ORGANIZATION_CODE", value);
    }

    /** The skill of the row's SERVICE_SKILL_ID (the row keeps the skill's id, not its key). */
    public YFS_Service_Skill getService_Skill() {
        if (oService_Skill == null && getStringValue("SERVICE_SKILL_ID") != null) {
            com.pelmevel.yfc.dblayer.PLTQueryBuilder qry = new com.pelmevel.yfc.dblayer.PLTQueryBuilder(false);
            qry.appendString("SERVICE_SKILL_ID", "=", getStringValue("SERVICE_SKILL_ID"));
            java.util.List<YFS_Service_Skill> l = YFS_Service_SkillDBHome.getInstance().listWithWhere(getDBContext(), qry, 1);
            oService_Skill = l.isEmpty() ? null : l.get(0);
        }
        return oService_Skill;
    }

    public void setService_Skill(YFS_Service_Skill value) {
        oService_Skill = value;
    }

    public boolean isService_SkillLoaded() {
        return oService_Skill != null;
    }

    public String getService_Skill_Id() {
        return getStringValue("SERVICE_SKILL_ID");
    }

    public void setService_Skill_Id(String value) {
        setValue("SERVICE_SKILL_ID", value);
    }
}
