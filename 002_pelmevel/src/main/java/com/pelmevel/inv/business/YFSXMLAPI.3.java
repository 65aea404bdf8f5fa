package com.pelmevel.inv.business;

import com.pelmevel.inv.business.inventory.YFSShipNodeSupplyDemand;
import com.pelmevel.inv.business.inventory.YFS_QUANTITY_BREAKUP_STRUCT;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.omp.YFSAllocateItemShipNode;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCConsts;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSFieldSizes;
import com.pelmevel.yfs.util.YFSStatusDefns;
import com.pelmevel.yfs.util.YFSTransactionEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class YFSXMLAPI implements
			YFSErrors,
			YFSAPILiterals, 
			YFCConsts, 
			YFSConsts, 
			YFSStatusDefns, 
			YFSTransactionEvents,
			YFSFieldSizes,
			Comparator {

	private static YFCLogCategory cat = YFCLogCategory.instance(YFSXMLAPI.class);
		
	
	protected void getShipNodesXML(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
			YFCElement retVal, YFCElement template) {
		// Sorts the node list in place, so the caller's struct keeps the new order and the
		// ShipNode elements are written in that order; the element type must be mutually
		// comparable or this throws.
		Collections.sort(oInv.colAllocatableNodes);
		YFCElement listChild = retVal.getOwnerDocument().createElement("ShipNodes");
		retVal.appendChild(listChild);
		
		YFCElement shipNodeTemplate = 
			template != null ? template.getChildElement("ShipNode", true) : null ;
		boolean includeAll = false;
		// A missing ShipNode template, or one with no attributes, means every attribute is
		// written; any attribute listed switches to writing only the listed ones.
		Map amap = shipNodeTemplate == null ? null : shipNodeTemplate.getAttributes();
		if (amap == null || amap.size() == 0)
			includeAll = true;		
		
		Iterator nodeIterator = oInv.colAllocatableNodes.iterator();
		while (nodeIterator.hasNext()) {
			YFSAllocateItemShipNode oAllocateStruct = (YFSAllocateItemShipNode) nodeIterator.next();
			// When the struct names a single ship node, all other nodes are skipped; a void value
			// writes every allocatable node.
			if (!YFCUtils.isVoid(oInv.sShipNode) && !YFCUtils.equals(oInv.sShipNode, oAllocateStruct.getShipNodeKey()))
				continue;
			
			// createChild already attaches the new element, so appendChild here is applied to a
			// node that is already a child of listChild.
			YFCElement shpNodeElm = listChild.createChild("ShipNode");	
			listChild.appendChild(shpNodeElm);			
			if (includeAll || shipNodeTemplate.hasAttribute("ShipNode")) //template shd have shipNode attr
				shpNodeElm.setAttribute("ShipNode", oAllocateStruct.getShipNodeKey());	
			if (includeAll || shipNodeTemplate.hasAttribute("Tracked")) //template shd have tracked attr
			{
				// Tracked is always written as Y or N, never left blank, whenever it is requested.
				if (!oAllocateStruct.getTracked())
					shpNodeElm.setAttribute("Tracked", "N");
				else
					shpNodeElm.setAttribute("Tracked", "Y");
			}				
			if (includeAll || shipNodeTemplate.hasAttribute("Priority")) //template shd have priority attr
				shpNodeElm.setAttribute("Priority", YFCUtils.stringfromDouble(oAllocateStruct.getPriority()));
			if (includeAll || shipNodeTemplate.hasAttribute("AvailableQty")) //template shd have qty attr
				shpNodeElm.setQtyAttribute("AvailableQty", oAllocateStruct.getAvailableQty(null, ""));
			
			// Without a template both Supplies and UnmatchedDemands are written with no filtering;
			// with a template, only child tags named Supplies or UnmatchedDemands add sections, in
			// the template's order, and a repeated tag writes the section twice.
			if (shipNodeTemplate == null) {
				getSuppliesXML(oEnv, oInv, oAllocateStruct, shpNodeElm, null);
				getUnmatchedDemandsXML(oEnv, oInv, oAllocateStruct, shpNodeElm, null);				
			}
			else 
			{		
				for (Iterator children = (Iterator) shipNodeTemplate.getChildren(); children.hasNext();)
				{
					YFCElement tmpNode = (YFCElement)children.next();
					String tagName = tmpNode.getTagName();
					if ("Supplies".equals(tagName))
						getSuppliesXML(oEnv, oInv, oAllocateStruct, shpNodeElm, tmpNode);
					if ("UnmatchedDemands".equals(tagName))
						getUnmatchedDemandsXML(oEnv, oInv, oAllocateStruct, shpNodeElm, tmpNode);					
				}//template children for loop			
			}
		} //shipNode loop
	}	
	
	/**
	 * Writes one Supply element per breakup entry for a node, followed by details of every supply
	 * row that was grouped into that entry.
	 */
	private void getSuppliesXML (YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, 
		YFSAllocateItemShipNode oAllocateStruct, YFCElement shpNodeElm, 
		YFCElement suppliesTemplate) {

		cat.beginTimer("getSuppliesXML");
		if (cat.isVerboseEnabled())
			cat.verbose("Parameters:" + YFCLogUtil.toString(oInv) + ":" + YFCLogUtil.toString(oAllocateStruct)
				+ ":" + YFCLogUtil.toString(shpNodeElm));
		try {
		
		YFCElement suppliesElm = shpNodeElm.createChild("Supplies");
		YFCElement supplyTemplate = 
			suppliesTemplate != null ? suppliesTemplate.getChildElement("Supply", true) : null ;
		
		boolean includeAll = false;
		Map amap = supplyTemplate == null ? null : supplyTemplate.getAttributes();
		// As for ShipNode, an attribute-less or absent Supply template means every Supply
		// attribute is written.
		if (amap == null || amap.size() == 0)
			includeAll = true;		
		
		YFCElement supplyDetailsTemplate = null;
		if (supplyTemplate != null)
			supplyDetailsTemplate = supplyTemplate.getChildElement("SupplyDetails");
		List colQtyBreakup = new ArrayList();							
		// Each supply row is folded into colQtyBreakup by addBreakup, keyed by supply type, so the
		// Supply elements come out as per-type totals rather than one per row.
		for (int i = 0; i < oAllocateStruct.colSupply.size(); i++) {
			YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) oAllocateStruct.colSupply.get(i);
			addBreakup(oEnv, oSupply.getSupply_Type(), null, oSupply.getQuantity(), 
								oSupply.getAllocatableQty(), oSupply, oSupply.getInventory_Item_Key(), colQtyBreakup);
		}
			
		for (int i = 0; i < colQtyBreakup.size(); i++) {
			YFS_QUANTITY_BREAKUP_STRUCT oQtyBreakup = (YFS_QUANTITY_BREAKUP_STRUCT) colQtyBreakup.get(i);
			YFCElement supplyElm = suppliesElm.createChild("Supply");
			if (includeAll || supplyTemplate.hasAttribute("SupplyType")) //template shd have attr
				supplyElm.setAttribute("SupplyType", oQtyBreakup.sType);
			if (includeAll || supplyTemplate.hasAttribute("TotalQuantity")) //template shd have attr
				supplyElm.setAttribute("TotalQuantity", oQtyBreakup.dQuantity);	
			if (includeAll || supplyTemplate.hasAttribute("AvailableQty")) //template shd have attr
				supplyElm.setQtyAttribute("AvailableQty", oQtyBreakup.dAvailableQty);
						
			
			for (int j = 0; j < oQtyBreakup.colObjects.size(); j++) {
				YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) oQtyBreakup.colObjects.get(j);
				addSupplyDetailsWithAllocatedDemands(oEnv, oSupply, supplyElm, supplyDetailsTemplate);
			}
			
		}
		
		} finally {
			cat.endTimer("getSuppliesXML");
		}
	}
	
	/**
	 * Writes one Demand element per breakup entry of the node's unmatched demands; a node with
	 * none still gets an empty UnmatchedDemands element.
	 */
	private void getUnmatchedDemandsXML (YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, 
		YFSAllocateItemShipNode oAllocateStruct, YFCElement shpNodeElm, 
		YFCElement unmatchedDemandTemplate) {
		
		cat.beginTimer("getUnmatchedDemandsXML");
		if (cat.isVerboseEnabled())
			cat.verbose("Parameters:" + YFCLogUtil.toString(oInv) + ":" + YFCLogUtil.toString(oAllocateStruct)
				+ ":" + YFCLogUtil.toString(shpNodeElm));
		try {

		YFCElement unmatchedDemandsElm = shpNodeElm.createChild("UnmatchedDemands");
		YFCElement eDemandTemplate = 
			unmatchedDemandTemplate != null ? unmatchedDemandTemplate.getChildElement("Demand", true) : null ;
		
		boolean includeAll = false;
		Map amap = eDemandTemplate == null ? null : eDemandTemplate.getAttributes();
		if (amap == null || amap.size() == 0)
			includeAll = true;
				
		List colQtyBreakup = new ArrayList();
				Iterator demandIterator = oAllocateStruct.colUnmatchedDemand.iterator();
		while (demandIterator.hasNext()) {
				YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) demandIterator.next();
			// Communicated demand is skipped only when all three conditions hold: the flag is set,
			// the demand is communicated, and its node is in a non-null external supply node list.
			if (oInv.bIgnoreCommunicatedDemand && oDemand.isCommunicatedDemand(oEnv) &&
				oInv.colExternalSupplyNodeKeys != null && 
				oInv.colExternalSupplyNodeKeys.contains(oDemand.getShipnode_Key()))
				continue;
				
			// The breakup's available slot carries quantity minus allocated here, which is later
			// written as UnavailableQty; for example, 10 demanded and 4 allocated gives 6.
			addBreakup(oEnv, oDemand.getDemand_Type(), null, oDemand.getQuantity(), 
				oDemand.getQuantity() - oDemand.getAllocatedQty(), oDemand, oDemand.getInventory_Item_Key(), colQtyBreakup);
		}

		YFCElement eDemandDtlsTemplate = null;
		if (eDemandTemplate != null)
			eDemandDtlsTemplate = eDemandTemplate.getChildElement("DemandDetails");
		Iterator breakupIterator = colQtyBreakup.iterator();
		while (breakupIterator.hasNext()) {
			YFS_QUANTITY_BREAKUP_STRUCT oQtyBreakup = (YFS_QUANTITY_BREAKUP_STRUCT) breakupIterator.next();
			YFCElement demandElm = unmatchedDemandsElm.createChild("Demand");
			if (includeAll || eDemandTemplate.hasAttribute("DemandType")) //template shd have dem_type
				demandElm.setAttribute("DemandType", oQtyBreakup.sType);
			if (includeAll || eDemandTemplate.hasAttribute("UnavailableQty")) //template shd have unavailable qty
				demandElm.setQtyAttribute("UnavailableQty", oQtyBreakup.dAvailableQty);
			if (includeAll || eDemandTemplate.hasAttribute("TotalQuantity")) //template shd have total qty
				demandElm.setQtyAttribute("TotalQuantity", oQtyBreakup.dQuantity);
						
			for (Iterator colIterator = oQtyBreakup.colObjects.iterator(); colIterator.hasNext();) {
				YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) colIterator.next();
				// Demand details are written with a 0.0 quantity argument for every demand row.
				addDemandDetails(oDemand, 0.0, demandElm, eDemandDtlsTemplate);				
			}
		}
		
		} finally {
			cat.endTimer("getUnmatchedDemandsXML");
		}
	}
	
	/**
	 * @param oEnv Environment
	 * @param oInv Struct which has all the values filled in
	 * @param outDoc Document to be used as output
	 * This constructs the XML for getATPAPI
	 */
	public void createOutGetATPXMLBuf(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFCDocument outDoc) {
		
		cat.beginTimer("createOutGetATPXMLBuf");
		if (cat.isVerboseEnabled())
			cat.verbose(
				"Parameters:" + YFCLogUtil.toString(oInv) + ":"
						+ YFCLogUtil.toString(outDoc));
		try {
			// Output layout: InventoryInformation/Item holds an optional ShipNode, then
			// InventoryTotals and CurrentInventory (each with Supplies and Demands), then ATP and
			// calculator nodes.
			YFCElement root = outDoc.createElement("InventoryInformation");
			outDoc.appendChild(root);
			YFCElement aItem = root.createChild("Item");

			YFCDocument template = 
				YCPTemplateManager.getInstance().getAPITemplate(oEnv, "getATP", outDoc, null);
			if (template != null) {
				YFCElement templateElement = template.getDocumentElement();
				if (templateElement != null) {
					YFCElement itemTemplate = templateElement.getChildElement("Item");
					if (itemTemplate != null) {
						YFCElement shipNodeTemplate = itemTemplate.getChildElement("ShipNode");
						String shipNodeKey = oInv.sShipNode;
						// The ShipNode block is added only when the getATP template asks for
						// Item/ShipNode and a ship node key is set; otherwise it is left out.
						if (shipNodeTemplate != null && shipNodeKey != null && oEnv != null && outDoc != null) {
							YFCElement shipNodeXML = getShipNodeXML(oEnv, outDoc, shipNodeTemplate, shipNodeKey);
							if (shipNodeXML != null ) 
								aItem.appendChild(shipNodeXML);
						}
					}
				}
			}

			// The Item attributes are set after any ShipNode child has been appended, so
			// attributes never depend on that block.
			addItemAttribute(oEnv, aItem, oInv);
			YFCElement aElm = aItem.createChild("InventoryTotals");		
			YFCElement supElm = aElm.createChild("Supplies");
			addSupplyNodes(oEnv, supElm, oInv);
			YFCElement demElm = aElm.createChild("Demands");
			addDemandNodes(oEnv, demElm, oInv);
			aElm = aItem.createChild("CurrentInventory");
			supElm = aElm.createChild("Supplies");
			addCurrentSupplyNodes(oEnv, supElm, oInv);
			demElm = aElm.createChild("Demands");
			addCurrentDemandNodes(oEnv, demElm, oInv);					
			addATPInventoryNodes (oEnv, aItem, oInv);
			addCalculatorNodes(oEnv, aItem, oInv);
			// Add language specific description
			if (oInv != null && oInv.oItem != null) 
				YCMFactory.getInstance().getItemFactory().addLanguageDescNodes(oEnv, aItem, oInv.oItem);			
				
		} finally {
			cat.endTimer("createOutGetATPXMLBuf");
		}
	}
	
	/**
	 * @param oEnv Environment
	 * @param oInv Struct which has the Inventory information
	 * @param colShipNodeSupplyDemand List of Supply/demand for the ship nodes in the same organization
	 * @param outDoc Document to be used as output
	 */
	public void createOutGetCurrentInventoryXML(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List colShipNodeSupplyDemand, YFCDocument outDoc) {
		
		cat.beginTimer("createOutGetCurrentInventoryXML");
		if (cat.isVerboseEnabled())
			cat.verbose(
				"Parameters:" + YFCLogUtil.toString(oInv) + ":"
					+ YFCLogUtil.toString(colShipNodeSupplyDemand) + ":"
						+ YFCLogUtil.toString(outDoc));
		try {
		YFCElement root = outDoc.createElement("Item");
		outDoc.appendChild(root);

		//append item attributes
		root.setAttribute("ItemID", oInv.sItemId);
		// oInv is dereferenced before the null check below, so a null oInv fails here; that later
		// check only protects the oItem lookup.
		root.setAttribute("ProductClass", oInv.sProductClass);
		root.setAttribute("UnitOfMeasure", oInv.sUOM);
		root.setAttribute("Description", oInv.sDescription);
		root.setAttribute("OrganizationCode", oInv.sOrganizationCode);
		if (oInv != null && oInv.oItem != null) {
			root.setAttribute("ShortDescription",
					oInv.oItem.getShort_Description());
			root.setAttribute("ExtendedDescription",
					oInv.oItem.getExtended_Description());
			// Add language specific description 
			YCMFactory.getInstance().getItemFactory().addLanguageDescNodes(
					oEnv, root, oInv.oItem);			
		}
		
		YFCElement shpElm = root.createChild("ShipNodes");
		fillSupplyDemandDetails(oEnv, oInv, colShipNodeSupplyDemand, shpElm);

		} finally {
			cat.endTimer("createOutGetCurrentInventoryXML");
		}
	}
	
	public void fillSupplyDemandDetails(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List colShipNodeSupplyDemand, YFCElement shpElm)
	{
		cat.beginTimer("fillSupplyDemandDetails");
		if (cat.isVerboseEnabled())
			cat.verbose(
				"Parameters:" + YFCLogUtil.toString(oInv) + ":"
					+ YFCLogUtil.toString(colShipNodeSupplyDemand) + ":"
						+ YFCLogUtil.toString(shpElm));
		try {
		// dQuantity is never read in this method.
		double dQuantity = 0.0;

		for (int i = 0; i < colShipNodeSupplyDemand.size(); i++) {
			YFSShipNodeSupplyDemand oShipNodeSupplyDemand = (YFSShipNodeSupplyDemand) colShipNodeSupplyDemand.get(i);
			YFCElement shpNodeElm = shpElm.createChild("ShipNode");
			addShipNode (oShipNodeSupplyDemand.oShipNode, shpNodeElm);
			// The node totals come straight from the precomputed struct; they are not summed from
			// the Supply elements written below.
			shpNodeElm.setQtyAttribute("TotalSupply", oShipNodeSupplyDemand.dSupply);
			shpNodeElm.setQtyAttribute("TotalDemand", oShipNodeSupplyDemand.dDemand);
				
			addSupply(oEnv, oShipNodeSupplyDemand, shpNodeElm);
			addDemand(oShipNodeSupplyDemand, shpNodeElm );
		}
		} finally {
			cat.endTimer("fillSupplyDemandDetails");
		}
	}
	
	
	/**
	 * @param oShipNode
	 * @param aElm
	 */
	public void addShipNode(YFS_Ship_Node oShipNode, YFCElement aElm) {
		aElm.setAttribute("ShipNode", oShipNode.getShipnode_Key());
		aElm.setAttribute("ShipNodeDescription", oShipNode.getDescription());
	}
	

	/**
	 * @param oEnv
	 * @param oShipNodeSupplyDemand
	 * @param parent
	 */
	public void addSupply(YFSContext  oEnv,
		YFSShipNodeSupplyDemand oShipNodeSupplyDemand, YFCElement parent)
	{
		cat.beginTimer("addSupply");
		if (cat.isVerboseEnabled())
			cat.verbose(
				"Parameters:" + YFCLogUtil.toString(oShipNodeSupplyDemand) + ":"
					+ YFCLogUtil.toString(parent));
		try {
		YFCElement supElm = parent.createChild("Supplies");

		// For each supply-type breakup, every supply row is scanned and only rows of the same type
		// are attached, so the cost is breakups times rows.
		for (int i = 0; i < oShipNodeSupplyDemand.colSupplyBreakup.size(); i++) {
			YFS_QUANTITY_BREAKUP_STRUCT oQtyBreakup = (YFS_QUANTITY_BREAKUP_STRUCT) oShipNodeSupplyDemand.colSupplyBreakup.get(i);
			YFCElement supplyElm = supElm.createChild("Supply");
			supplyElm.setAttribute("SupplyType", oQtyBreakup.sType);
			supplyElm.setQtyAttribute("TotalQuantity", oQtyBreakup.dQuantity);
			for (int j = 0; j < oShipNodeSupplyDemand.colSupply.size(); j++) {
				YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) oShipNodeSupplyDemand.colSupply.get(j);
				if (YFCUtils.equals(oSupply.getSupply_Type(), oQtyBreakup.sType))
					addSupplyDetails(oEnv, oSupply, supplyElm);
			}	
			
		}	
		} finally {
			cat.endTimer("addSupply");
		}
	}
	

	/**
	 * @param oEnv
	 * @param oSupply
	 * @param parent
	 */
	public void 
	
	addSupplyDetails(YFSContext oEnv, YFS_Inventory_Supply oSupply, YFCElement parent) {
		
		cat.beginTimer("addSupplyDetails");
		if (cat.isVerboseEnabled())
			cat.verbose(
				"Parameters:" + YFCLogUtil.toString(oSupply) + ":"
					+ YFCLogUtil.toString(parent));
		try {
	
		YFCElement supDetailsElm = parent.createChild("SupplyDetails");		
		// The detail attributes are exactly what the supply row returns for this environment.
		supDetailsElm.setAttributes(oSupply.getAttributeList(oEnv));
			
		// This throwaway document only supplies the Tag template root; the Tag XML itself is built
		// in the parent's owner document so it can be appended there.
		YFCDocument outTemplateDoc = YFCDocument.createDocument();
		YFCElement templateRoot = outTemplateDoc.createElement("Tag");
		outTemplateDoc.appendChild(templateRoot);
		if (oSupply.getTag() != null) {
			YFCElement tagElm = oSupply.getTag().getXML(parent.getOwnerDocument(),templateRoot,"Tag");	
			// Housekeeping fields are stripped from the tag before it is attached, so they never
			// appear in SupplyDetails/Tag.
			removeHouseKeepingFields(tagElm);
			supDetailsElm.appendChild(tagElm);
		}
		} finally {
			cat.endTimer("addSupplyDetails");
		}
	}
}
