/*
 * Maps an item from one organization's terms into another's and returns a struct holding both
 * organization codes. The target organization is looked up only when the two codes differ and
 * neither is void. A supplied organization object saves that lookup.
 */
package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.inv.YFSItemXrefStruct;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;

public class YFSItemXrefManager {
    private static final String YFS_XREF_THROUGH_ALIAS = "ALIAS";

    public static YFSItemXrefStruct getItemXref(YFSContext oEnv, String sFromOrganization,
            String sFromItemId, String sFromUOM, String sFromProductClass, String sToOrganization,
            YFS_Organization oToOrganization) {
        // Cleared only when the cross-reference organization is found with alias type "ALIAS". In
        // that case the six item, UOM and product class fields are left unset on the returned
        // struct.
        boolean bSameAsInput = true;
        YFSItemXrefStruct oItemXref = new YFSItemXrefStruct();
        oItemXref.sOrganizationCode = sToOrganization;
        oItemXref.sXrefOrganizationCode = sFromOrganization;
        if (!YFCUtils.equals(sFromOrganization, sToOrganization)
                && !YFCUtils.isVoid(sFromOrganization) && !YFCUtils.isVoid(sToOrganization)) {
            if (oToOrganization == null) {
                oItemXref.oOrganization = YCPFactory.getInstance().getOrganization(oEnv,
                        sToOrganization);
            } else {
                oItemXref.oOrganization = oToOrganization;
            }
            if (oItemXref.oOrganization != null) {
                // Overwrites the from-organization code set earlier. When it equals the target
                // code, the target record is reused and no second lookup is made.
                oItemXref.sXrefOrganizationCode = oItemXref.oOrganization.getXref_Organization_Code();
                if (YFCUtils.equals(oItemXref.sOrganizationCode, oItemXref.sXrefOrganizationCode)) {
                    oItemXref.oXrefOrganization = oItemXref.oOrganization;
                } else {
                    oItemXref.oXrefOrganization = YCPFactory.getInstance().getOrganization(oEnv,
                            oItemXref.sXrefOrganizationCode);
                }
                // If sOrganization information is not found, or we are not
                // using alias cross-reference then we use given item, uom, ptc
                // from the input set
                if (oItemXref.oXrefOrganization != null
                        && YFCUtils.equals(oItemXref.oXrefOrganization.getXref_Alias_Type(),
                                YFS_XREF_THROUGH_ALIAS)) {
                    bSameAsInput = false;
                }
            }
        }
        if (bSameAsInput) {
            oItemXref.sItemId = sFromItemId;
            oItemXref.sUOM = sFromUOM;
            oItemXref.sProductClass = sFromProductClass;
            oItemXref.sXrefItemId = sFromItemId;
            oItemXref.sXrefUOM = sFromUOM;
            oItemXref.sXrefProductClass = sFromProductClass;
        }
        return oItemXref;
    }
}
