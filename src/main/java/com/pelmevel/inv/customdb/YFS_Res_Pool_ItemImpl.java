/*
 * Fills in an item record's short description and description from the catalog whenever the record
 * is rendered as XML. getXML calls setItemDesc before delegating to the parent, so the copied
 * values are part of the element the parent builds. The lookup goes from the resource pool's
 * capacity organization to that organization's catalog organization, then fetches the item under
 * that catalog using the pool's capacity unit of measure.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Item;
import com.pelmevel.shared.inv.INVConstants;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycm.YCMItemFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCException;

public class YFS_Res_Pool_ItemImpl extends YFS_Res_Pool_Item implements INVConstants {
	@Override
    public YFCElement getXML(YFCDocument doc, YFCElement template, String elementName) {
		// Runs first so the descriptions are already set on this record when the parent serializes
		// it.
		setItemDesc();

		return super.getXML(doc, template, elementName);
	}

	/**
	 * Copies the short description and description of the catalog item onto this record.
	 */
	private void setItemDesc() {
		YFSContext oEnv = (YFSContext) getDBContext();
		// get catalog organization code, using YFS_Organization DB class
		String sCapOrgCode = getResourcePool().getCapacity_Organization_Code();
		YFS_Organization oOrg = YFS_OrganizationDBHome.getInstance().selectWithPK(oEnv, sCapOrgCode);
		String sCatOrgCode = oOrg.getCatalog_Organization_Code();
		String sUOM = getResourcePool().getCapacity_Uom();
		// use YCMItemFactory to get item details from YFS_Item interface
		YCMItemFactory oItemMgr = YCMFactory.getInstance().getItemFactory();
		YFS_Item oItem = oItemMgr.getItemDetails(oEnv, sCatOrgCode, getItem_Id(), "",
				sUOM);
		// A missing item stops rendering with INV10007, which carries all four lookup keys.
		if (oItem == null) {
			// throw exception
			YFCException ye = new YFCException("INV10007");
			ye.setAttribute("CatalogOrganizationCode", sCatOrgCode);
			ye.setAttribute("CapacityOrganizationCode", sCapOrgCode);
			ye.setAttribute("ItemID", getItem_Id());
			ye.setAttribute("CapacityUnitOfMeasure", sUOM);
			throw ye;
		}
		setShort_Description(oItem.getShort_Description());
		setDescription(oItem.getDescription());
	}
}
