/*
 * Renders an inventory audit record to XML with changes to the base output. Modifyts is written
 * from the record's own value, a high ShipByDate is blanked, and when the record's
 * AppendItemElement attribute is "Y" an Item child is added. appendItemElement fills that child
 * from the record's item keys and from descriptions looked up through the item factory, each
 * limited by the Item template.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Inventory_Audit;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;

import java.util.Map;

public class YFS_Inventory_AuditImpl extends YFS_Inventory_Audit {
	@Override
	public YFCElement getXML(
			YFCDocument docOutput,
			YFCElement eTemplate,
			String sFromNode) {

		YFCElement oRoot = super.getXML(docOutput, eTemplate, sFromNode);

		// Modifyts is rewritten only when the base output already includes it, so a template that
		// omits it stays without it.
		if (oRoot.getYTimestampAttribute("Modifyts") != null)
		{

			oRoot.setAttribute("Modifyts", getModifyts());
		}

//		replace high date with ""
		YDate tDate = oRoot.getYDateAttribute("ShipByDate");
		if (tDate != null) {
			if (tDate.equals(YDate.getHighDate())) {
				oRoot.setAttribute("ShipByDate", "");
			}
		}

		// The Item child is added when there is no template or when the template has an Item
		// child.
		if( YFCObject.equals((Object) getAttribute("AppendItemElement"), "Y") ) {
			if( (eTemplate == null) || (eTemplate.getChildElement("Item") != null) ) {
				YFCElement eItemTemplate = (eTemplate==null)?null:eTemplate.getChildElement("Item");
				appendItemElement(docOutput, oRoot, eItemTemplate);
			}
		}

		return oRoot;

	}


	private void appendItemElement(YFCDocument docOutput,YFCElement oAuditSummaryElem, YFCElement eItemTemplate) {
		Map amap = ((eItemTemplate==null)?null:eItemTemplate.getAttributes());
		boolean includeAll = false;

		if ((amap == null) || (amap.size() == 0)){
			includeAll=true;
		}

		YFCElement oItemElem = oAuditSummaryElem.createChild("Item");
		if(includeAll || eItemTemplate.hasAttribute("ItemID")) {
			oItemElem.setAttribute("ItemID", getItem());
		}
		if(includeAll || eItemTemplate.hasAttribute("UnitOfMeasure")) {
			oItemElem.setAttribute("UnitOfMeasure", getUom());
		}
		if(includeAll || eItemTemplate.hasAttribute("ProductClass")) {
			oItemElem.setAttribute("ProductClass", getProduct_Class());
		}
		// Item details are looked up by organization, item, product class and unit; a missing item
		// is replaced by a new empty instance so that the description attributes are still
		// written.
		YFS_Item oItem = YCMFactory.getInstance().getItemFactory().getItemDetails(
				(YFSContext)getDBContext(), getOrganization_Code(), getItem(), getProduct_Class(), getUom());

		if (oItem == null) {
			oItem = YFS_Item.newInstance();
		}


		if(includeAll || eItemTemplate.hasAttribute("Description")) {
			oItemElem.setAttribute("Description", oItem.getDescription());
		}
		if(includeAll || eItemTemplate.hasAttribute("ShortDescription")) {
			oItemElem.setAttribute("ShortDescription", oItem.getShort_Description());
		}
		if(includeAll || eItemTemplate.hasAttribute("ExtendedDescription")) {
			oItemElem.setAttribute("ExtendedDescription", oItem.getExtended_Description());
		}

		// Language descriptions follow the same rule: they are added with no template or when
		// LanguageDescriptionList is present.
		if( (eItemTemplate == null) || (eItemTemplate.getChildElement("LanguageDescriptionList") != null) )  {
			YFCElement eLangDescListTemplate = ((eItemTemplate == null)?null:eItemTemplate.getChildElement("LanguageDescriptionList"));
			YCMFactory.getInstance().getItemFactory().addLanguageDescNodes((YFSContext)getDBContext(), oItemElem, oItem, eLangDescListTemplate);
		}
	}

}
