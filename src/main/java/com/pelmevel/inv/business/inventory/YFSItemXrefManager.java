/*
 * Builds the item cross-reference that says how an item of one organization is known in another.
 * The target code goes in sOrganizationCode and the source code in sXrefOrganizationCode. When the
 * two codes differ and neither is void, the target organization is loaded and its
 * Xref_Organization_Code replaces the source code. The organization that code names is then
 * resolved. If its alias type is "ALIAS", the item fields stay unset; in every other case the
 * input item id, UOM and product class are copied into both the item and the xref fields.
 */
package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.inv.YFSItemXrefStruct;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;

public class YFSItemXrefManager {

	/**
	 * Matched against the xref organization's alias type; a match stops the input item values from
	 * being copied.
	 */
	private static final String YFS_XREF_THROUGH_ALIAS = "ALIAS";

	public static YFSItemXrefStruct getItemXref(
		YFSContext oEnv,
		String sFromOrganization, 
		String sFromItemId, 
		String sFromUOM, 
		String sFromProductClass, 
		String sToOrganization,
		YFS_Organization oToOrganization) {

		// Stays true unless an alias-type xref organization is found.
		boolean bSameAsInput = true;
		
		YFSItemXrefStruct oItemXref = new YFSItemXrefStruct();

		oItemXref.sOrganizationCode = sToOrganization;
		oItemXref.sXrefOrganizationCode = sFromOrganization;

		if(YFCUtils.equals(sFromOrganization, sToOrganization) == false) { 
		
			if((YFCUtils.isVoid(sFromOrganization) == false) && (YFCUtils.isVoid(sToOrganization) == false)) {

				// A caller that already holds the target organization passes it in; otherwise it
				// is read by code through the inventory config holder.
				if(oToOrganization == null) { 
					
					oItemXref.oOrganization = INVInventoryConfigHolder.getInstance(oEnv).getOrganizationDefinition(oEnv, sToOrganization);
					
				} else {

					oItemXref.oOrganization = oToOrganization;

				}
				
				if(oItemXref.oOrganization != null) {
				
					oItemXref.sXrefOrganizationCode = oItemXref.oOrganization.getXref_Organization_Code();

					// An organization that names itself as its xref reuses the loaded object
					// instead of a second lookup.
					if(YFCUtils.equals(oItemXref.sOrganizationCode, oItemXref.sXrefOrganizationCode) == true) {
					
						oItemXref.oXrefOrganization = oItemXref.oOrganization;
					
					} else {
					
						oItemXref.oXrefOrganization = YCPFactory.getInstance().getOrganization(oEnv, oItemXref.sXrefOrganizationCode);
					
					}
					
					if (oItemXref.oXrefOrganization != null) {
					
						if(YFCUtils.equals(oItemXref.oXrefOrganization.getXref_Alias_Type(), YFS_XREF_THROUGH_ALIAS) == true) {

							// Xref through alias: the item values are not copied from the input
						
							bSameAsInput = false;
												
						} 
						
					}
				
				}
				
			}

		}
		
		// Example: from "A" to "B", where B's xref organization has alias type "ALIAS", leaves all
		// six item fields at the struct's defaults.
		if(bSameAsInput == true) {
			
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
