// Stand-in for the host platform: entity of table YFS_SERVICE_SKILL.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Service_Skill extends YFCEntity<YFS_Service_Skill> {

    public static String getTableCode() {
        return "YFS_SERVICE_SKILL";
    }

    public String getDescription() {
        return getStringValue("DESCRIPTION");
    }

    public void setDescription(String value) {
        setValue("DESCRIPTION", value);
    }

    public String getService_Skill_Id() {
        return getStringValue("SERVICE_SKILL_ID");
    }

    public void setService_Skill_Id(String value) {
        setValue("SERVICE_SKILL_ID", value);
    }

    public String getService_Skill_Key() {
        return getStringValue("SERVICE_SKILL_KEY");
    }

    public void setService_Skill_Key(String value) {
        setValue("SERVICE_SKILL_KEY", value);
    }
}
