/*
 * Adds a ServiceSlotDesc attribute to a resource pool region's XML when the template asks for it
 * or asks for everything. The value comes from the pool's service slot for this region's start and
 * end times. It is empty when the pool does not assign regions by slot.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Res_Pool_Region;
import com.pelmevel.shared.dbi.YFS_Service_Slot;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCCommon;

import java.util.Map;

public class YFS_Res_Pool_RegionImpl extends YFS_Res_Pool_Region {

    @Override
    public YFCElement getXML(YFCDocument doc, YFCElement template, String elementName) {
        YFCElement eRetElem = super.getXML(doc, template, elementName);
        
        boolean includeAll = false;
        java.util.Map amap = (template == null ? null : template.getAttributes());
        // A missing template, or one with no attributes, means every attribute is wanted, so the
        // description is added too.
        if (amap == null || amap.size() == 0) {
            includeAll = true;
        }

        if (includeAll || template.hasAttribute("ServiceSlotDesc")) {
            if (YFCCommon.equals(getResourcePool().getAssoc_Region_By_Slot(), "Y")) {
                // Regions are assigned to the resource pool by slot, so the
                // description of the matching service slot is returned
                YFS_Service_Slot oServiceSlot = getResourcePool().getServiceSlot((YFSContext) getDBContext(),
                        getStart_Time(), getEnd_Time());
                eRetElem.setAttribute("ServiceSlotDesc", oServiceSlot.getServiceSlotDesc());
            } else {
                // regions are not assigned by slot
                eRetElem.setAttribute("ServiceSlotDesc", "");
            }
        }

        return eRetElem;
    }

}
