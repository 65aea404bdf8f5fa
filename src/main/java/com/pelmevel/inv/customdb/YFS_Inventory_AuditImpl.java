/*
 * Adds to the base XML output of an inventory audit record. Modifyts is rewritten from the record,
 * a high ShipByDate is blanked, and Item and ShipNode child elements are appended on request. The
 * Item element is built from this record's item fields plus an item factory lookup, and ShipNode
 * from the node that YSCFactory finds by key; each is shaped by its child template.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Inventory_Audit;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.YSCFactory;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;

import java.util.Map;

public class YFS_Inventory_AuditImpl extends YFS_Inventory_Audit {
	
	@Override
	public YFCElement getXML(YFCDocument doc, YFCElement template,
			String nodeName) {
		YFCElement root =  super.getXML(doc, template, nodeName);
		
		// Modifyts is overwritten from getModifyts only when the base output already has it, so
		// the template still decides whether it appears.
		if(root.getYTimestampAttribute("Modifyts") != null){
			root.setAttribute("Modifyts", this.getModifyts());
		}
		// A high date means no ship-by date
		YDate tDate = root.getYDateAttribute("ShipByDate");
		if (tDate != null && tDate.equals(YDate.getHighDate())) {
			root.setAttribute("ShipByDate", "");
		}
		
		// The Item child needs the record's AppendItemElement attribute set to Y, plus either no
		// template or a template with an Item child.
		if(YFCObject.equals(getAttribute("AppendItemElement"), "Y")) {
			if ((template == null || (template != null && template
				.getChildElement("Item") != null))) {
			YFCElement itemTemplate = (template == null) ? null
					: template.getChildElement("Item");
			appendItemElement(doc, root, itemTemplate);
		}
		}
		
		if (null != template) {
			YFCElement shipNodeTemplate = template.getChildElement("ShipNode");

			String shipNodeKey = getShip_Node();
			YFSContext oEnv = (YFSContext) getDBContext();

			// ShipNode is appended only when there is a ShipNode template child, a ship node key,
			// a context and a document, and only if the node is found.
			if (shipNodeTemplate != null && shipNodeKey != null
					&& oEnv != null && doc != null) {
				YFCElement shipNodeXML = getShipNodeXML(oEnv, doc,
						shipNodeTemplate, shipNodeKey);
				if (shipNodeXML != null) {
					root.appendChild(shipNodeXML);
				}
			}
		}
		return root;
	}

	private void appendItemElement(YFCDocument doc,
			YFCElement auditSummaryElem, YFCElement itemTemplate) {
		// A null item template, or one without attributes, writes every item attribute.
		Map amap = itemTemplate == null ? null : itemTemplate.getAttributes();
		boolean includeAll = false;

		if (amap == null || amap.size() == 0) {
			includeAll = true;
		}

		YFCElement itemElem = auditSummaryElem.createChild("Item");

		if (includeAll || itemTemplate.hasAttribute("ItemID")) {
			itemElem.setAttribute("ItemID", getItem());
		}

		if (includeAll || itemTemplate.hasAttribute("UnitOfMeasure")) {
			itemElem.setAttribute("UnitOfMeasure", getUom());
		}

		if (includeAll || itemTemplate.hasAttribute("ProductClass")) {
			itemElem.setAttribute("ProductClass", getProduct_Class());
		}

		// If the lookup returns null, a new empty item instance is used, so the description calls
		// below never run on null.
		YFS_Item oItem = YCMFactory.getInstance().getItemFactory().getItemDetails((YFSContext) getDBContext(),
				getOrganization_Code(), getItem(), getProduct_Class(),
				getUom());
		if (oItem == null)
			oItem = YFS_Item.newInstance((YFSContext) getDBContext());

		if (includeAll || itemTemplate.hasAttribute("Description"))
			itemElem.setAttribute("Description", oItem.getDescription());

		if (includeAll || itemTemplate.hasAttribute("ShortDescription"))
			itemElem.setAttribute("ShortDescription", oItem
					.getShort_Description());

		if (includeAll || itemTemplate.hasAttribute("ExtendedDescription"))
			itemElem.setAttribute("ExtendedDescription", oItem
					.getExtended_Description());

		// Language descriptions are added when there is no item template or when it has a
		// LanguageDescriptionList child. With no item template, the list template passed is null.
		if (itemTemplate == null
				|| (itemTemplate != null && itemTemplate
						.getChildElement("LanguageDescriptionList") != null)) {
			YFCElement langDescListTemplate = (itemTemplate == null || itemTemplate
					.getChildElement("LanguageDescriptionList") == null) ? null
					: itemTemplate.getChildElement("LanguageDescriptionList");
			YCMFactory.getInstance().getItemFactory().addLanguageDescNodes(
					(YFSContext) getDBContext(), itemElem, oItem,
					langDescListTemplate);

		}

	}

	private YFCElement getShipNodeXML(YFSContext oEnv, YFCDocument doc,
			YFCElement shipNodeTemplate, String shipNodeKey) {
		// Returns null when no ship node matches the key, and the caller then appends nothing.
		YFS_Ship_Node oShipNode = YSCFactory.getInstance().getShipNode(oEnv,
				shipNodeKey);
		if (oShipNode != null) {
			return oShipNode.getXML(doc, shipNodeTemplate);
		}

		return null;
	}
		
}
