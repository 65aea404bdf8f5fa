/*
 * Builds a ShipNodeInventory XML response for one item from a getShipNodeInventory request
 * element. The entry point stores the request root in a field and checks its name and ShipDate. It
 * then copies the request attributes into an inventory structure, which the availability manager
 * turns into a list of per-node supply and demand holders, and renders that list under an Item
 * element. Output is shaped by the API's output template: most optional attributes are written
 * only when the matching template element carries them, and a missing template document raises an
 * exception. The root element, the inventory structure and the tracked-everywhere flag are
 * instance fields that are filled during a call and read by later steps.
 */
package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.dbclasses.YFS_Inventory_Demand_TypeDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_TypeDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand_Type;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Type;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNodeList;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;

import java.util.List;

public class YFSShipNodeInventory
		implements
		YFSErrors,
			YFSConsts,
			YFSAPILiterals
{
	/**
	 * Request root element, set by getShipNodeInventory and read by every later step, including
	 * the OrganizationCode comparison that marks nodes as external.
	 */
	private YFCElement _rootNode = null;
	/**
	 * Query structure built in fillInventoryStructure; its oItem, sDescription, tDemandEndDate and
	 * flags are read back while rendering.
	 */
	private YFS_INVENTORY_MAIN_STRUCT oInv=null;
	// Cleared as soon as any ship node has untracked (infinite) supply
	private boolean trackedEveryWhere=true;

	
	/**
	 * Returns null without any validation when the input document has no root element; otherwise
	 * validation and template failures surface as a YFCException.
	 */
	public YFCDocument getShipNodeInventory (YFSContext oEnv,YFCDocument inDoc)
	{
		YFCDocument oDoc = null;

		_rootNode = inDoc.getDocumentElement();

		if (_rootNode != null)
		{

			// generate complete inventory, demand and supply
			oDoc = processShipNodeInventory(oEnv);
		}

		return oDoc;

	}

	/**
	 * Order matters: validation runs before the structure is filled, and filling must come before
	 * rendering because getShipNodeInventoryXML reads oInv; the template lookup, and so its
	 * failure, happens only after the availability call.
	 */
	private YFCDocument processShipNodeInventory(YFSContext oEnv)
	{
		YFCDocument oDoc = YFCDocument.createDocument("ShipNodeInventory");
		oDoc.setLocale(oEnv.getYFCLocale());
		validateInputDocument(oEnv);
		List colShipNodeSupplyDemand=fillInventoryStructure(oEnv);
		YFCElement templateElement = getTemplateElement(oEnv);
		getShipNodeInventoryXML(oEnv,oDoc,colShipNodeSupplyDemand,templateElement);

		return oDoc;
	}
	
	/**
	 * Copies the request attributes into a fresh structure and returns the availability manager's
	 * per-node list, whose elements fillShipNodeDetails casts to YFSShipNodeSupplyDemand.
	 */
	private List fillInventoryStructure(YFSContext oEnv)
	{
		oInv = new YFS_INVENTORY_MAIN_STRUCT();

		oInv.sItemId=_rootNode.getAttribute("ItemID");

		oInv.sProductClass = _rootNode.getAttribute("ProductClass");
		oInv.sUOM = _rootNode.getAttribute("UnitOfMeasure");
                oInv.sOrganizationCode = _rootNode.getAttribute("OrganizationCode");
		oInv.sItemOrganizationCode = _rootNode.getAttribute("ItemOrganizationCode");

		oInv.tATPDemandEndDate=_rootNode.getYDateAttribute("ShipDate");
                
		oInv.sDistributionRuleId=_rootNode.getAttribute("DistributionRuleId");

		oInv.bAcrossAllDistributionRule=_rootNode.getBooleanAttribute("ConsiderAllNodes");
		oInv.sShipNode = _rootNode.getAttribute("Node");

                oInv.bConsiderAllSegments=_rootNode.getBooleanAttribute("ConsiderAllSegments");
                oInv.sSegment=_rootNode.getAttribute("Segment");
                oInv.sSegmentType=_rootNode.getAttribute("SegmentType");
		
		// Only overridden when the input carries the attribute
		if ( _rootNode.hasAttribute("ConsiderInventoryNodeControl") )
		{
			
			oInv.bConsiderInventoryNodeControl = _rootNode.getBooleanAttribute("ConsiderInventoryNodeControl");
		} 

		return YFSAvailabilityManagerImpl.getInstance().getShipNodesInventory(oEnv,oInv);
	}

	/**
	 * Writes the Item element either from the item record through the template or, when the
	 * structure holds no item, as a bare element carrying the requested ID, product class and unit
	 * of measure.
	 */
	private void getShipNodeInventoryXML(YFSContext oEnv,YFCDocument oDoc, List colSupplyDemand,
	   YFCElement templateElement)
	{
		YFS_Item oItem = oInv.oItem;

		YFCElement root = oDoc.getDocumentElement();

		YFCElement itemRoot = null;

		if(oItem != null)
		{
			itemRoot = oItem.getXML(oDoc,templateElement);
		}
		else
		{
			itemRoot = oDoc.createElement("Item");
			 
			itemRoot.setAttribute("ItemID",oInv.sItemId);
			itemRoot.setAttribute("ProductClass",oInv.sProductClass);
			itemRoot.setAttribute("UnitOfMeasure",oInv.sUOM);

			YFCElement primaryInfoElem =
				itemRoot.getChildElement("PrimaryInformation");
			if (primaryInfoElem != null){
				if(primaryInfoElem.hasAttribute("Description"))
					primaryInfoElem.setAttribute("Description", oInv.sDescription);
			}

		}
		// A null template here means the attribute is written; a present template filters by
		// attribute name.
		if(templateElement == null || templateElement.hasAttribute("ConsiderAllSegments"))
		   itemRoot.setAttribute("ConsiderAllSegments", oInv.bConsiderAllSegments);
		if(templateElement == null || templateElement.hasAttribute("Segment"))
                {
                   // When all segments are considered the specific segment is blanked, e.g.
                   // ConsiderAllSegments=Y with Segment S1 outputs Segment="".
                   if(oInv.bConsiderAllSegments)
                      itemRoot.setAttribute("Segment", "");
                   else
                      itemRoot.setAttribute("Segment", oInv.sSegment);
                }
                if(templateElement == null || templateElement.hasAttribute("SegmentType"))
                {
                   if(oInv.bConsiderAllSegments)
                      itemRoot.setAttribute("SegmentType", "");
                   else
                      itemRoot.setAttribute("SegmentType", oInv.sSegmentType);
                }
		root.appendChild(itemRoot);
		
		YFCElement shpNodesElm = itemRoot.createChild("ShipNodes");
		// Node details must be filled before setTrackedEveryWhere, since the per-node loop is what
		// clears trackedEveryWhere.
		fillShipNodeDetails(oEnv,oDoc,colSupplyDemand,shpNodesElm, templateElement);

		//to add the input parms
		itemRoot.setAttribute("ShipDate",oInv.tDemandEndDate);

		// These echo the raw request values, replacing any value already on the element.
		itemRoot.setAttribute("OrganizationCode",_rootNode.getAttribute("OrganizationCode"));
		itemRoot.setAttribute("ProductClass",_rootNode.getAttribute("ProductClass"));

		// Adding track everywhere flag
		setTrackedEveryWhere(itemRoot,trackedEveryWhere,templateElement);
		
		// DistributionRuleId is emptied when all nodes are considered, like the segment handling
		// above.
		if(oInv.bAcrossAllDistributionRule)
   		  {
		    itemRoot.setAttribute("ConsiderAllNodes","Y");
		    itemRoot.setAttribute("DistributionRuleId","");
		  }
		else
		  {
		    itemRoot.setAttribute("ConsiderAllNodes","N");
		    itemRoot.setAttribute("DistributionRuleId",oInv.sDistributionRuleId);
		  }

		itemRoot.setAttribute("ConsiderInventoryNodeControl",oInv.bConsiderInventoryNodeControl);
	}

	/**
	 * Looks up the ShipNode template once and reuses it for every node; nodes are emitted in list
	 * order, and ExternalNode is N only when the node's owner key equals the request's
	 * OrganizationCode.
	 */
	private void fillShipNodeDetails(YFSContext oEnv,YFCDocument oDoc, List colShipNodeSupplyDemand, YFCElement parent,
				 YFCElement parentTemplate)
	{
		YFCElement template = getChildTemplate(parentTemplate,"ShipNode");

		for(int i=0;i<colShipNodeSupplyDemand.size();i++)
		{
			YFSShipNodeSupplyDemand oShipNodeSupplyDemand =
			(YFSShipNodeSupplyDemand)colShipNodeSupplyDemand.get(i);

			YFCElement shpNodeElm =
				oShipNodeSupplyDemand.oShipNode.getXML(oDoc,template);

			if( YFCUtils.equals(oShipNodeSupplyDemand.oShipNode.getOwner_Key(),
			    _rootNode.getAttribute("OrganizationCode")))
			  shpNodeElm.setAttribute("ExternalNode","N");
			else
			  shpNodeElm.setAttribute("ExternalNode","Y");

			parent.appendChild(shpNodeElm);

			// addShipNodeAttributes must run for every node even when the template omits Tracked,
			// because it is where trackedEveryWhere gets cleared.
			addSupply(oEnv,oShipNodeSupplyDemand,shpNodeElm,template);
    			addDemand(oEnv,oShipNodeSupplyDemand,shpNodeElm,template);
			addShipNodeAttributes(oShipNodeSupplyDemand,shpNodeElm,template);
		}
	}

	// Attributes like Tracked, Total Supply etc.
	private void addShipNodeAttributes(YFSShipNodeSupplyDemand oShipNodeSupplyDemand,YFCElement shpNodeElm,
	   YFCElement template)
	{
		if( oShipNodeSupplyDemand.bInfiniteSupply ) {
			// At Ship Node level
			trackedEveryWhere = false;
		}
		if(isInTemplate("Tracked",template))
		{
			if(oShipNodeSupplyDemand.bInfiniteSupply)
			  shpNodeElm.setAttribute("Tracked","N");
			else
			  shpNodeElm.setAttribute("Tracked","Y");
		}
		// Totals here come from the holder's running sums over the raw records, not from the
		// breakup lists.
		if(isInTemplate("TotalSupply",template))
			shpNodeElm.setQtyAttribute("TotalSupply",oShipNodeSupplyDemand.dSupply);
		if(isInTemplate("TotalDemand",template))
			shpNodeElm.setQtyAttribute("TotalDemand",oShipNodeSupplyDemand.dDemand);

	}

	/**
	 * Emits one InventoryDemandType element per breakup entry in list order and sums their
	 * quantities, e.g. breakups of 5 and 3 give TotalDemand 8; an empty list still yields an empty
	 * Demands element.
	 */
	public void addDemand(YFSContext oEnv,YFSShipNodeSupplyDemand oShipNodeSupplyDemand, YFCElement parent,
	   YFCElement parentTemplate)
	{
		double totalDemand=0.00;
		YFCDocument oDoc = parent.getOwnerDocument();
		YFCElement demElm = parent.createChild("Demands");
		// Templates are searched among descendants of the given parent; if Demands is absent both
		// templates are null, so no quantity attributes are written.
		YFCElement demandsTemplate = getChildTemplate(parentTemplate,"Demands");
		YFCElement template = getChildTemplate(demandsTemplate,"InventoryDemandType");

		for(int i=0;i<oShipNodeSupplyDemand.colDemandBreakup.size();i++)
		{
			YFS_QUANTITY_BREAKUP_STRUCT oQtyBreakup =
 			(YFS_QUANTITY_BREAKUP_STRUCT)oShipNodeSupplyDemand.colDemandBreakup.get(i);
			totalDemand+=oQtyBreakup.dQuantity;

			YFS_Inventory_Demand_Type oDemandType =
				getDemandType(oEnv,oQtyBreakup.sType);
			
			YFCElement demandElm = oDemandType.getXML(oDoc,template);
			demElm.appendChild(demandElm);

			// template takes care of adding description if required
			if(isInTemplate("Quantity",template))
			  demandElm.setQtyAttribute("Quantity",oQtyBreakup.dQuantity);
		}

		if(isInTemplate("TotalDemand",demandsTemplate))
		  demElm.setQtyAttribute("TotalDemand",totalDemand);

	}

	/**
	 * Same shape as addDemand: a Supplies element is always created, with one InventorySupplyType
	 * child per breakup and TotalSupply summed from those entries when the Supplies template asks
	 * for it.
	 */
	public void addSupply(YFSContext oEnv,YFSShipNodeSupplyDemand oShipNodeSupplyDemand, YFCElement parent,
	   YFCElement parentTemplate)
	{
		double totalSupply=0.00;

		YFCDocument oDoc = parent.getOwnerDocument();
		YFCElement supElm = parent.createChild("Supplies");
		YFCElement suppliesTemplate = getChildTemplate(parentTemplate,"Supplies");
		YFCElement template = getChildTemplate(suppliesTemplate,"InventorySupplyType");

		for(int i=0;i<oShipNodeSupplyDemand.colSupplyBreakup.size();i++)
		{
			YFS_QUANTITY_BREAKUP_STRUCT oQtyBreakup =
 			(YFS_QUANTITY_BREAKUP_STRUCT)oShipNodeSupplyDemand.colSupplyBreakup.get(i);
			totalSupply += oQtyBreakup.dQuantity;

			YFS_Inventory_Supply_Type oSupplyType =
				getSupplyType(oEnv,oQtyBreakup.sType);

			YFCElement supplyElm = oSupplyType.getXML(oDoc,template);
			supElm.appendChild(supplyElm);

			// template takes care of adding description if required
			if(isInTemplate("Quantity",template))
			  supplyElm.setQtyAttribute("Quantity",oQtyBreakup.dQuantity);
		}

		if(isInTemplate("TotalSupply",suppliesTemplate))
		  supElm.setQtyAttribute("TotalSupply",totalSupply);
	}

	//Check to see if the attribute is present in template
	private boolean isInTemplate(String attrName,YFCElement template)
	{
		// Unlike the null checks in getShipNodeInventoryXML, a null template counts as absent
		// here, so optional attributes are skipped.
		if(template == null)
			return false;
		if(!template.hasAttribute(attrName))
			return false;
		return true;
	}


	/**
	 * Reads the supply type record matching the code; when none is found it returns a new instance
	 * with only the code set, so rendering still produces an element.
	 */
	private YFS_Inventory_Supply_Type getSupplyType(YFSContext oEnv,String supplyType)
	{

		PLTQueryBuilder bldr = getInventorySupplyTypeWC(supplyType);
		YFS_Inventory_Supply_Type oSupplyType = YFS_Inventory_Supply_TypeDBHome.getInstance().selectWithWhere(oEnv,bldr);

		if(oSupplyType == null)
		{
			oSupplyType = YFS_Inventory_Supply_Type.newInstance(oEnv);
			oSupplyType.setSupply_Type(supplyType);
		}

		return oSupplyType;

	}

	/**
	 * Builds the condition SUPPLY_TYPE = code against the supply type table.
	 */
	PLTQueryBuilder getInventorySupplyTypeWC(String supplyType) {
		PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Inventory_Supply_TypeDBHome.getInstance());
		bldr.appendString("SUPPLY_TYPE", "=", supplyType);
		return bldr;
	}

	/**
	 * Demand counterpart of getSupplyType, with the same fallback to a new instance holding only
	 * the code.
	 */
	private YFS_Inventory_Demand_Type getDemandType(YFSContext oEnv,String demandType)
	{

		PLTQueryBuilder bldr = getInventoryDemandTypeWC(demandType);
		YFS_Inventory_Demand_Type oDemandType = YFS_Inventory_Demand_TypeDBHome.getInstance().selectWithWhere(oEnv,bldr);

		if(oDemandType == null)
		{
			oDemandType = YFS_Inventory_Demand_Type.newInstance(oEnv);
			oDemandType.setDemand_Type(demandType);
		}

		return oDemandType;

	}

	PLTQueryBuilder getInventoryDemandTypeWC(String demandType) {
		PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Inventory_Demand_TypeDBHome.getInstance());
		bldr.appendString("DEMAND_TYPE", "=", demandType);
		return bldr;
	}

	/**
	 * Fetches the output template for this API using the request document and returns its first
	 * Item element, or null if it has none; a missing template document raises YFS10379.
	 */
	private YFCElement getTemplateElement(YFSContext oEnv)
	{
		
		String apiName = "getShipNodeInventory";
		YFCDocument tplDoc = YCPTemplateManager.getInstance().getTemplateDocument(oEnv,apiName,
		  _rootNode.getOwnerDocument());
		if(tplDoc == null)
		  throw new YFCException("YFS10379",apiName);
		YFCElement tplRoot = tplDoc.getDocumentElement();
		YFCElement templateNode = getChildTemplate(tplRoot,"Item");
		return templateNode;
	}

	/**
	 * Takes the first matching descendant at any depth, not only a direct child; a null parent
	 * yields null.
	 */
	private YFCElement getChildTemplate(YFCElement parent,String templateName)
	{
		YFCNodeList oNd = parent==null?null:parent.getElementsByTagName(templateName);
		YFCElement templateNode = oNd == null?null:(YFCElement)oNd.item(0);
		return templateNode;
	}

        /**
         * Writes Y or N only when the Item template lists TrackedEverywhereFlag, e.g. one node
         * with untracked supply makes it N.
         */
        private void setTrackedEveryWhere(YFCElement root, boolean flag, YFCElement template)
        {
                if(isInTemplate("TrackedEverywhereFlag",template)) {
                        if ( flag ) {
                                root.setAttribute("TrackedEverywhereFlag","Y");
                        } else {
                                root.setAttribute("TrackedEverywhereFlag","N");
                        }
                }
        }

	/**
	 * Throws YFS10013, naming the expected and received element, when the root is not an element
	 * called getShipNodeInventory.
	 */
	private void validateInputDocument(YFSContext oEnv)
	{
		// Root must be a getShipNodeInventory element (node type 1)
		if(_rootNode.getNodeType() == 1 &&
			YFCUtils.equals(_rootNode.getNodeName(),"getShipNodeInventory"))
		{
			// Parsing here makes a malformed ShipDate fail early
			if (!YFCUtils.isVoid(_rootNode.getAttribute("ShipDate")))
			{
				_rootNode.getYDateAttribute("ShipDate");
			}
		}
		else
		{
			YFCException yex = new YFCException("YFS10013");
			yex.setAttribute("Expected Root Node ",
			  "getShipNodeInventory");

			yex.setAttribute(" Actually received Node ",
			  _rootNode.getTagName());

			throw(yex);
		}

	}

}
