// Stand-in for the host platform: home of table YFS_SERVICE_SKILL.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Service_Skill;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Service_SkillDBHome extends YFCEntityDBHome<YFS_Service_Skill, YFS_Service_Skill> {

    private static final YFS_Service_SkillDBHome instance = new YFS_Service_SkillDBHome();

    public static YFS_Service_SkillDBHome getInstance() {
        return instance;
    }

    protected YFS_Service_SkillDBHome() {
        super("YFS_SERVICE_SKILL", new String[] { "SERVICE_SKILL_KEY" }, YFS_Service_Skill.class);
    }
}
