/*
 * Checks on read that a service resource's user belongs to the node of the resource's pool, and
 * adds the user's name to the XML output. Both methods look the user up by login ID through
 * YFS_UserDBHome.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbclasses.YFS_UserDBHome;
import com.pelmevel.shared.dbi.YFS_Service_Resource_User;
import com.pelmevel.shared.dbi.YFS_User;
import com.pelmevel.shared.inv.INVErrorCodes;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;

import java.util.Map;

public class YFS_Service_Resource_UserImpl extends YFS_Service_Resource_User implements INVErrorCodes {

    @Override
    public YFS_Service_Resource_User readXML(YFCElement element) {
        // The parent read runs first, so the user ID and service resource checked below come from
        // the element.
        YFS_Service_Resource_User obj = super.readXML(element);

        // check that the user belongs to the node of the resource pool
        String sUserId = getUser_ID();
        YFS_User oUser = YFS_UserDBHome.getInstance().selectWithLoginID((YFSContext) getDBContext(), sUserId);
        // An unknown login ID and a user from another organization both fail with YCP0084, which
        // names the user and the service resource.
        if (oUser == null
                || !YFCCommon.equals(oUser.getOrganization_Key(), getServiceResource().getResourcePool().getNode_Key())) {
            YFCException ye = new YFCException("YCP0084");
            ye.setAttribute("UserId", sUserId);
            ye.setAttribute("ServiceResourceId", getServiceResource().getService_Resource_ID());
            throw ye;
        }
        return obj;
    }

    @Override
    public YFCElement getXML(YFCDocument doc, YFCElement template, String elementName) {
        YFCElement eRetElem = super.getXML(doc, template, elementName);

        boolean includeAll = false;
        java.util.Map amap = (template == null ? null : template.getAttributes());
        // A null template, or one with no attributes, asks for everything, Username included.
        if (amap == null || amap.size() == 0) {
            includeAll = true;
        }

        if (includeAll || template.hasAttribute("Username")) {
            String sUserId = getUser_ID();
            YFS_User oUser = YFS_UserDBHome.getInstance().selectWithLoginID((YFSContext) getDBContext(), sUserId);
            // A user that cannot be found leaves Username off rather than failing.
            if (oUser != null) {
                eRetElem.setAttribute("Username", oUser.getUsername());
            }
        }

        return eRetElem;
    }
}
