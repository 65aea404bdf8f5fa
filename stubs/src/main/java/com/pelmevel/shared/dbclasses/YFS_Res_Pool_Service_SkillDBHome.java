// Stand-in for the host platform: home of table YFS_RES_POOL_SERVICE_SKILL.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Res_Pool_Service_Skill;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Res_Pool_Service_SkillDBHome extends YFCEntityDBHome<YFS_Res_Pool_Service_Skill, YFS_Res_Pool_Service_Skill> {

    private static final YFS_Res_Pool_Service_SkillDBHome instance = new YFS_Res_Pool_Service_SkillDBHome();

    public static YFS_Res_Pool_Service_SkillDBHome getInstance() {
        return instance;
    }

    protected YFS_Res_Pool_Service_SkillDBHome() {
        super("YFS_RES_POOL_SERVICE_SKILL", new String[] { "RES_POOL_SERVICE_SKILL_KEY" }, YFS_Res_Pool_Service_Skill.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Res_Pool_Service_SkillImpl"));
        setXMLName("SERVICE_SKILL_ID", "ServiceSkillId");
    }
}
