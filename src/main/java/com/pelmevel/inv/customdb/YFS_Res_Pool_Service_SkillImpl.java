/*
 * Adds the linked service skill's description to a resource pool service skill's XML, but only
 * when the template lists a Description attribute, so the skill is fetched only then.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Res_Pool_Service_Skill;
import com.pelmevel.shared.dbi.YFS_Service_Skill;
import com.pelmevel.shared.inv.INVErrorCodes;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;

public class YFS_Res_Pool_Service_SkillImpl extends YFS_Res_Pool_Service_Skill implements INVErrorCodes {
    @Override
    public YFCElement getXML(YFCDocument doc, YFCElement template, String elementName) {
        YFCElement element = super.getXML(doc, template, elementName);
        if (template.hasAttribute("Description")) {
            // Populate ServiceSkill information
            YFS_Service_Skill oSkill = getService_Skill();
            element.setAttribute("Description", oSkill.getDescription());
        }
        return element;
    }
}
