/*
 * Collects supply and demand for one inventory item structure and prepares them for availability
 * matching. readSupplyAndDemand either reads supply and demand fresh or reuses data already read.
 * It then merges known demands into matching records, expands tagged supply, adds supply from
 * nodes whose organization keeps supply externally, and lets a supply-corrections user exit
 * rebuild the supply lists. Last come the safety-factor adjustments and filling of supply data.
 * YFS_INVENTORY_MAIN_STRUCT is the shared mutable state: each step changes its collections in
 * place, so the order of calls matters.
 */
package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFSSourcingStruct;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNodeList;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.japi.YFSUserExitException;
import com.pelmevel.yfs.japi.ue.INVGetExternalSupplyUE;
import com.pelmevel.yfs.japi.ue.INVGetSupplyCorrectionsUE;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class YFSAvailabilityManagerImpl
implements 	YFSAvailabilityManager,
YFSDatabaseTypes,
YFSConsts,
YFSAPILiterals,
YFSErrors,
YFSTransactionEvents,
YFSRulesDefn
{
	/**
	 * Shared class logger; heavier debug output is built only when debug is enabled.
	 */
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSAvailabilityManagerImpl.class);


	/**
	 * The date collection must be built before matchSupplyDemand runs; the optional infinite-data
	 * adjustment comes first so the collection reflects it.
	 */
	private static void matchSupplyDemandAfterDateCollectionCreation(YFSContext oEnv, 
			YFS_INVENTORY_MAIN_STRUCT invStructParticipatingInMatchSupplyDemand,
			boolean isMassageSupplyForInfiniteDataNeeded)
	{
		if(isMassageSupplyForInfiniteDataNeeded)
			massageSupplyForInfiniteData(oEnv, invStructParticipatingInMatchSupplyDemand);

		// Only the exact value "Y" selects the ship-by-date (FEFO) collection; null or any other
		// value falls back to the supply date collection.
		if(YFCCommon.equals(invStructParticipatingInMatchSupplyDemand.sConsiderFEFOMatching,"Y"))
			makeShipByDateCollection(oEnv, invStructParticipatingInMatchSupplyDemand);
		else
			makeSupplyDateCollection(oEnv, invStructParticipatingInMatchSupplyDemand);

		matchSupplyDemand(oEnv, invStructParticipatingInMatchSupplyDemand);
	}


	private static void readSupplyAndDemand(YFSContext oEnv, 
			YFS_INVENTORY_MAIN_STRUCT oInv)
			{
		PLTQueryBuilder sWhere = null;
		// External node keys must be set before readExternalSupply, which only runs when that
		// collection is non-empty; the where clause returned by readSupply is kept for tag
		// expansion.
		if(!oInv.bIsSupplyDemandPreProcessed)
		{
			setNodeWithSupplyKeptExternally(oEnv, oInv);
			if(oInv.colExternalSupplyNodeKeys != null
					&& oInv.colExternalSupplyNodeKeys.size() > 0) 
			{
				readExternalSupply(oEnv, oInv, null);
			}

			sWhere = readSupply(oEnv, oInv, null, null);
			readDemand(oEnv, oInv, null, null);
		}
		else
		{
			// Pre-processed data still needs query criteria for expandSupplyForTag, so the stored
			// where clause is reused instead of reading again.
			sWhere = oInv.sWhereClause;
		}

		if(oInv.colKnownDemand != null && !oInv.colKnownDemand.isEmpty())	
		{
			consolidateKnownDemands(oEnv, oInv);
		}

		// Supply is expanded per tag only when an item is present, aggregation is allowed, and the
		// tag control flag is "Y" or "S".
		if(oInv.oItem != null && !oInv.bDontAggregateSupply )
		{
			if(YFCCommon.equals(oInv.oItem.getTag_Control_Flag(), "Y") || YFCCommon.equals(oInv.oItem.getTag_Control_Flag(), "S"))
				expandSupplyForTag(oEnv, oInv, sWhere);
		}

		// External supply is appended only after tag expansion has run, at the end of the list.
		if(oInv.colExternalSupply != null && oInv.colExternalSupply.size() > 0)
			oInv.colSupply.addAll(oInv.colExternalSupply);

		// getSupplyCorrections works on a list and reads its first element for the enterprise
		// code, so the single structure is wrapped in a one-element list.
		List oInvList = new ArrayList();
		oInvList.add(oInv);
		boolean isGetSupplyCorrectionsImpl = getSupplyCorrections(oEnv, oInvList);		
		// Sorting is needed only when the list may be out of natural order: external supply was
		// appended at the end, or the correction exit rebuilt the lists.
		if((oInv.colExternalSupply != null  && oInv.colExternalSupply.size() > 0 )
				|| isGetSupplyCorrectionsImpl)
		{
			Collections.sort(oInv.colSupply);
		}

		// The safety-factor adjustments run after corrections and sorting, and fillSupplyData
		// comes after both, so it sees the final supply list.
		removeOnhandSupplyForCtrlNodeAndCalSupplyWithSafetyFactorPercentage(oEnv, oInv);	

		handleItemOnhandSafetyFactorQty(oEnv, oInv);

		fillSupplyData(oEnv, oInv);

		debugSupplyAndDemandData(oInv);
			}

	private static void debugSupplyAndDemandData(YFS_INVENTORY_MAIN_STRUCT oInv) 
	{
		// The guard avoids building the concatenated strings and walking both lists when debug
		// output is off.
		if(cat.isDebugEnabled())
		{
			cat.debug("** Item: OrganizationCode = " + oInv.oInventoryOrganization.getOrganization_Code() +
					" ItemID = " + oInv.sItemId + " UOM = " + oInv.sUOM + " PC = " +
					oInv.sProductClass + " **");
			cat.debug("** Collection of Supplies **");
			printSupplies(oInv.colSupply);
			cat.debug("*****************************");
			cat.debug("** Collection of Demands ***");
			printDemands(oInv.colDemand);
			cat.debug("*****************************");
		}
	}

	private static void printSupplies(List colSupplies) 
	{
		YFS_Inventory_Supply oSupply = null;
		for(Iterator i = colSupplies.iterator(); i.hasNext();)
		{
			oSupply = (YFS_Inventory_Supply) i.next();
			cat.debug(oSupply);
		}
	}

	private static void printDemands(List colDemands) 
	{
		YFS_Inventory_Demand oDemand = null;
		for(Iterator i = colDemands.iterator(); i.hasNext();)
		{
			oDemand = (YFS_Inventory_Demand) i.next();
			cat.debug(oDemand);
		}
	}

	/**
	 * Each known demand is first given the structure's item, tag and owner keys, so that compareTo
	 * can match it against the demands already read. Its quantity is added to the first matching
	 * demand. An unmatched known demand is only logged, and colDemand stays unchanged.
	 */
	private static void consolidateKnownDemands(YFSContext oEnv, 
			YFS_INVENTORY_MAIN_STRUCT oInv) 
	{
		// For each of the known demands, find existing demand and consolidate at that level.
		// If there is no existing demand, let this demand stay separate
		for(Iterator i = oInv.colKnownDemand.iterator(); i.hasNext();) 
		{
			int index = -1;
			YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) i.next();	
			fillDemandData(oEnv, oInv, oDemand);	
			oDemand.setInventory_Item_Key(oInv.sInventoryItemKey);
			oDemand.setInvItem(oInv.oInventoryItem);
			oDemand.setInventory_Tag_Key(oInv.sInventoryTagKey);
			oDemand.setOwner_Key(oInv.sOrganizationCode);			
			cat.debug("** Trying to find demand to consolidate with known demand: " + oDemand);
			index = getExistingDemand(oInv.colDemand, oDemand);
			if(index >= 0)
			{
				YFS_Inventory_Demand oFoundDemand = (YFS_Inventory_Demand) oInv.colDemand.get(index);
				cat.debug("** Found demand to consolidate with. **");
				// Example: a found demand of 5 and a known demand of 3 leave the found demand at
				// 8.
				oFoundDemand.setQuantity(oFoundDemand.getQuantity() + oDemand.getQuantity());
				if(cat.isDebugEnabled())
				{
					cat.debug("** Demand after consolidation : " + oFoundDemand);
				}
			}
			else
				cat.debug("***** Couldn't find demand to consolidate with *****");
		}
	}	

	/**
	 * Find if the demand given matches in properties with one of the demands that are already
	 * present in the list.
	 * 
	 * @param l - Demands
	 * @param oDemand - Demand for which previous record is to be fetched
	 * @return - index >= 0, index to the location where match was found and 
	 * index = -1 indicates no match was found   
	 */
	private static int getExistingDemand(List l, YFS_Inventory_Demand oDemand) 
	{
		// An empty list returns -1 at once, so the known demand is treated as unmatched.
		if(l.isEmpty())
			return -1;		

		// This is a linear scan that returns the first index where compareTo gives 0, so later
		// equal entries are never chosen.
		for(int i = 0; i < l.size(); i++) 
		{
			YFS_Inventory_Demand oTempDemand = (YFS_Inventory_Demand) l.get(i);
			if (oDemand.compareTo(oTempDemand) == 0)
				return i;
		}

		return -1;
	}


	/**
	 * Returns false when no supply-corrections exit is configured, leaving supply untouched. A
	 * YFSUserExitException is rethrown as a YFCException tagged with the exit name.
	 */
	private static boolean getSupplyCorrections(YFSContext oEnv, 
			List oInvList) 
	{
		boolean isGetSupplyCorrectionsImpl = false;
		YFCDocument inDoc = YFCDocument.createDocument();
		YFS_INVENTORY_MAIN_STRUCT oInv = (YFS_INVENTORY_MAIN_STRUCT) oInvList.get(0);
		// The enterprise code of the first structure is set as an exit parameter before the exit
		// is looked up.
		oEnv.setUEParam("EnterpriseCode", oInv.sEnterpriseCode);
		cat.debug("Environment in getSupplyCorrectionsUE : " + oEnv);

		INVGetSupplyCorrectionsUE ue = (INVGetSupplyCorrectionsUE) 
				oEnv.getUserExit("yfs.ue.getSupplyCorrections.class");
		if(ue != null)
		{
			getSupplyCorrectionsInputXML(oEnv, oInvList, inDoc);
			YFCDocument outDoc = null;
			try
			{
				outDoc = YFCDocument.getDocumentFor(
						ue.getSupplyCorrections(oEnv.getEnvironment(), inDoc.getDocument()));

			}
			catch(YFSUserExitException e)
			{
				YFCException ex = new YFCException(e, e.getMessage());
				ex.setAttribute("UserExit", "yfs.ue.getSupplyCorrections.class"); 
				throw ex;
			}

			addSupplyCorrections(oEnv, oInvList, outDoc);
			// Returns true whenever the exit ran, even if none of its output matched a structure,
			// so the caller re-sorts.
			isGetSupplyCorrectionsImpl = true;
		}	
		return isGetSupplyCorrectionsImpl;
	}


	/**
	 * Each output Item is matched to structures by a key of
	 * ItemID::UOM::ProductClass::OrganizationCode. For example, item I1 in EACH, class GOOD and
	 * organization O1 gives "I1::EACH::GOOD::O1".
	 */
	private static void addSupplyCorrections(YFSContext oEnv, 
			List oInvList, YFCDocument outDoc) {
		YFCElement eRootNode = outDoc.getDocumentElement();
		YFCNodeList nlItemList = eRootNode.getElementsByTagName("Item"); 
		for(int j = 0; j < nlItemList.getLength(); ++j)
		{
			YFCElement eItemElem = (YFCElement)nlItemList.item(j);
			// A null item ends processing of all remaining items, because the method returns
			// rather than skipping.
			if(eItemElem == null)
				return;

			String sOrgCode = eItemElem.getAttribute("OrganizationCode");
			YCPFactory.getInstance().getOrganization(oEnv, sOrgCode);

			String sItemComparator = eItemElem.getAttribute("ItemID") + "::" + 
			eItemElem.getAttribute("UnitOfMeasure") + "::" + 
			eItemElem.getAttribute("ProductClass") + "::" + 
			eItemElem.getAttribute("OrganizationCode");	

			Iterator iter = oInvList.iterator();
			while(iter.hasNext())
			{
				YFS_INVENTORY_MAIN_STRUCT oInv = (YFS_INVENTORY_MAIN_STRUCT) iter.next();
				String sStructComparator = "";
				// The key comes from the inventory item when there is one, otherwise from the
				// structure's own fields and the inventory organization code.
				if(oInv.oInventoryItem != null)				
				{
					sStructComparator = oInv.oInventoryItem.getItem_Id() + "::" + 
					oInv.oInventoryItem.getUom() + "::" + 
					oInv.oInventoryItem.getProduct_Class() + "::" + 
					oInv.oInventoryItem.getOrganization_Code();							
				}
				else
				{
					sStructComparator = oInv.sItemId + "::" + 
					oInv.sUOM + "::" +
					oInv.sProductClass + "::" + 					
					oInv.oOrganization.getInventory_Organization_Code();				
				}

				if(YFCCommon.equals(sItemComparator, sStructComparator))
				{
					// Existing supply is cleared before the exit's supplies are added, so the
					// output replaces supply rather than adding to it. If two Items match the same
					// structure, the later one wins.
					if(oInv.colSupply != null)
						oInv.colSupply.clear();

					YFCElement eSuppliesElem = 
						eItemElem.getChildElement("Supplies");
					YFCNodeList nlSupplyList = eSuppliesElem.getElementsByTagName("Supply");

					for(int i = 0; i < nlSupplyList.getLength(); i++)
					{
						YFCElement eSupplyElement = (YFCElement) nlSupplyList.item(i);
						YFS_Inventory_Supply oSupply = YFS_Inventory_Supply.newInstance(oEnv);
						oSupply.readXML(eSupplyElement);
						if(oInv.oInventoryItem != null)
							oSupply.setInventory_Item_Key(oInv.oInventoryItem.getInventory_Item_Key());

						// Missing ETA, ship-by date and availability type get defaults (low date,
						// high date, TRACK), so sorting and matching always have values.
						if(YFCCommon.isVoid(oSupply.getEta()))
							oSupply.setEta(YDate.getLowDate());

						if(YFCCommon.isVoid(oSupply.getShip_By_Date()))
							oSupply.setShip_By_Date(YDate.getHighDate());

						if(YFCCommon.isVoid(oSupply.getAvailability_Type()))
							oSupply.setAvailability_Type("TRACK");

						// Resolve the tag number from the supply's tag and populate it in the
						// supply correction
						if(oSupply.getTag()!=null)
						{
							// The tag number is resolved from the supply's tag criteria. The tag
							// key is set only when an inventory item exists and a tag record is
							// found for that number.
							String sTagNumber=YFSInventoryUpdateImpl.getInstance().getTagNoFromCriteria(oEnv,
									oSupply.getTag(),
									oInv.oItem);
							oSupply.setTag_Number(sTagNumber);
							if(oInv.oInventoryItem!=null)
							{
								YFS_Inventory_Tag oInvTag=YFSInventoryUpdateImpl.getInstance().getTagRecordFromTagNo(oEnv, sTagNumber, oInv.oInventoryItem.getInventory_Item_Key());
								if(oInvTag != null)
									oSupply.setInventory_Tag_Key(oInvTag.getInventory_Tag_Key());							
							}
						}					

						// The list is created when it does not exist yet, so a structure without
						// supply can still receive corrections.
						if(oInv.colSupply == null)
							oInv.colSupply = new ArrayList();
						oInv.colSupply.add(oSupply);
					}
				}
			}
		}
	}

	private static void getSupplyCorrectionsInputXML(YFSContext oEnv,
			List oInvList, YFCDocument inDoc) {

		// Builds an Items root with the first structure's OrderReference, then one Item per
		// structure, each holding its supplies serialized through the exit's template.
		YFCElement eItemsElement = inDoc.createElement("Items");		
		YFS_INVENTORY_MAIN_STRUCT oInvOrder = (YFS_INVENTORY_MAIN_STRUCT) oInvList.get(0);
		eItemsElement.setAttribute("OrderReference", oInvOrder.sOrderReference);

		Iterator iter = oInvList.iterator();	
		while(iter.hasNext())
		{	
			YFS_INVENTORY_MAIN_STRUCT oInv = 
				(YFS_INVENTORY_MAIN_STRUCT) iter.next();
			YFCElement eItemElement = eItemsElement.createChild("Item");

			if(oInv.oInventoryItem != null)
			{
				eItemElement.setAttribute("OrganizationCode", oInv.oInventoryItem.getOrganization_Code());
				eItemElement.setAttribute("ItemID", oInv.oInventoryItem.getItem_Id());
				eItemElement.setAttribute("ProductClass", oInv.oInventoryItem.getProduct_Class());
				eItemElement.setAttribute("UnitOfMeasure", oInv.oInventoryItem.getUom());			
			}
			else
			{
				eItemElement.setAttribute("OrganizationCode", oInv.oOrganization.getInventory_Organization_Code());
				eItemElement.setAttribute("ItemID", oInv.sItemId);
				eItemElement.setAttribute("ProductClass", oInv.sProductClass);
				eItemElement.setAttribute("UnitOfMeasure", oInv.sUOM);							
			}

			YFCElement eSuppliesElement = eItemElement.createChild("Supplies");
			Iterator i = oInv.colSupply.iterator();
			while(i.hasNext())
			{
				YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) i.next();
				YFCElement eTemplateElem = 
					getTemplateForSupplyCorrections(oEnv);
				YFCElement eSupplyTemplateElement = 
					eTemplateElem.getChildElement("Item").getChildElement("Supplies")
					.getChildElement("Supply");

				YFCElement eSupplyElement = oSupply.getXML(inDoc, eSupplyTemplateElement, "Supply");
				eSuppliesElement.appendChild(eSupplyElement);
			}
			inDoc.appendChild(eItemsElement);
		}	
	}

	private static YFCElement getTemplateForSupplyCorrections(
			YFSContext oEnv) {
		YFCDocument oTemplateDoc = YCPTemplateManager.getInstance().
		getUserExitTemplate(oEnv, "yfs.ue.getSupplyCorrections.class");	
		// A configured exit without a template fails here instead of producing an empty input.
		if(oTemplateDoc == null)
			throw new YFCException ("YFS10430","yfs.ue.getSupplyCorrections.class");
		return oTemplateDoc.getDocumentElement();
	}

	/*
	 * Collects the nodes whose organization keeps supply externally, so that their
	 * supply is read through the external supply user exit
	 */
	private static void setNodeWithSupplyKeptExternally(YFSContext oEnv, 
			YFS_INVENTORY_MAIN_STRUCT oInv)
	{
		// Candidate nodes come from the first case that applies: a single ship node, the given
		// node list, or the organization's sourcing structure.
		Collection colNodeKeys = new ArrayList();


		// CASE 1 : ShipNode has been given

		if(!YFCUtils.isVoid(oInv.sShipNode))
			colNodeKeys.add(oInv.sShipNode);

		// CASE 2 : List of ship nodes given in search criteria
		else if(oInv.colShipNodeKeys != null && oInv.colShipNodeKeys.size() > 0)
		{
			// The structure's own collection is used as is and is only read below.
			colNodeKeys = oInv.colShipNodeKeys;
		}
		// CASE 3 : Ship node list not given in search criteria; the nodes are
		// taken from the sourcing structure of the organization
		else if ((!oInv.b45VersionATPCalc && !oInv.bAcrossAllDistributionRule) 
				|| oInv.bAcrossAllDistributionRule)
		{
			YFSSourcingStruct oSourcingStruct = getInstance().getSourcingStructForOrganization(
					oEnv, 
					oInv, 
					oInv.sOrganizationCode,
					oInv.sDistributionRuleId);	
			// A null node map leaves the candidate list empty.
			if(oSourcingStruct.mapShipNodeInternal != null)
			  colNodeKeys = oSourcingStruct.mapShipNodeInternal.keySet();
		}

		for(Iterator i = colNodeKeys.iterator(); i.hasNext();)
		{
			String sNodeKey = (String) i.next();
			YFS_Ship_Node oNode = 
				YCPFactory.getInstance().getShipNode(oEnv, sNodeKey);
			// Only organizations flagged exactly "Y" have their nodes read through the external
			// supply exit.
			if(YFCCommon.equals(oNode.getOrganization().getSupply_Kept_Externally(), "Y"))
			{
				// When inventory node control is considered without future supply of
				// control nodes, inventory control nodes are skipped

				if(oInv.bConsiderInventoryNodeControl && !oInv.bUseFutureSupplyOfInvControlNode)
				{
					if(!oInv.colInvNodeControlNodes.contains(sNodeKey))
					{
						// The key list is created on first use, so it stays null when no node
						// qualifies; readSupplyAndDemand checks for that.
						if(oInv.colExternalSupplyNodeKeys == null)
							oInv.colExternalSupplyNodeKeys = new ArrayList();
						oInv.colExternalSupplyNodeKeys.add(sNodeKey);
					}
				}
				else
				{
					if(oInv.colExternalSupplyNodeKeys == null)
						oInv.colExternalSupplyNodeKeys = new ArrayList();
					oInv.colExternalSupplyNodeKeys.add(sNodeKey);
				}
			}


		}
	}

	/**
	 * determine if the node has supply_kept_externally = 'Y'.  If so return true.
	 * 
	 * @param oEnv
	 * @param sNodeKey
	 */
	private static boolean doesNodeHaveExternalSupply( YFSContext oEnv, String sNodeKey ) {
		YFS_Ship_Node oNode = YCPFactory.getInstance().getShipNode(oEnv, sNodeKey);
		// "Y".equals tolerates a null flag and returns false in that case.
		return "Y".equals( oNode.getOrganization().getSupply_Kept_Externally());  
	}

	/**
	 * Gets external supply by calling user exit
	 * 
	 * @param oEnv
	 * @param oInv
	 * @param colInv
	 */
	private static void readExternalSupply(YFSContext oEnv, 
			YFS_INVENTORY_MAIN_STRUCT oInv, List colInv) 
	{
		// A null colInv means only oInv is queried. The exit is called only when it is configured
		// and the built input has at least one child.
		YFCDocument inDoc = YFCDocument.createDocument();
		oEnv.setUEParam("EnterpriseCode", oInv.sEnterpriseCode);
		INVGetExternalSupplyUE ue = (INVGetExternalSupplyUE) oEnv.getUserExit
		("yfs.ue.getExternalSupply.class");

		if(ue != null)
		{
			getExternalSupplyInputXML(oEnv, oInv, inDoc, colInv);
			// Without any Item children there is nothing to ask for, so the exit is not called and
			// no external supply is added.
			if(inDoc.getDocumentElement().getChildNodes() != null
					&& inDoc.getDocumentElement().getChildNodes().getLength() > 0)
			{
				YFCDocument outDoc = null;
				try
				{
					outDoc = YFCDocument.getDocumentFor(
							ue.getExternalSupply(oEnv.getEnvironment(), inDoc.getDocument()));

				}
				catch(YFSUserExitException e)
				{
					YFCException ex = new YFCException(e, e.getMessage());
					ex.setAttribute("UserExit", "yfs.ue.getExternalSupply.class"); 
					throw ex;
				}

				addExternalSupply(oEnv, oInv, outDoc, colInv);
			}
		}
	}

	private static void getExternalSupplyInputXML(YFSContext oEnv, 
			YFS_INVENTORY_MAIN_STRUCT oInv, YFCDocument inDoc, List colInv) 
	{
		YFCElement eItemsElement = inDoc.createElement("Items");
		// FromETA is today minus the ATP rule's past-due supply days; with 3 days and today the
		// 10th, FromETA is the 7th. ToETA is the demand end date.
		eItemsElement.setAttribute("FromETA",
				YDate.newDate(oInv.tToday, (int) (-1L * oInv.oAtpRule.getPast_Due_Supply_Days())));
		eItemsElement.setAttribute("ToETA", oInv.tDemandEndDate);		


		// With a list, only structures that have external node keys are added, while oInv still
		// supplies the date window for all of them.
		if(colInv == null)
		{
			getExternalSupplyInputXMLForItem(oEnv, oInv, eItemsElement);
		}
		else
		{
			for(Iterator i = colInv.iterator(); i.hasNext();)
			{
				YFS_INVENTORY_MAIN_STRUCT oThisInv = (YFS_INVENTORY_MAIN_STRUCT) i.next();
				if(oThisInv.colExternalSupplyNodeKeys != null
						&& oThisInv.colExternalSupplyNodeKeys.size() > 0)
				{
					getExternalSupplyInputXMLForItem(oEnv, oThisInv, eItemsElement);
				}
			}
		}


		// The root is attached only after all Item children are added, so the caller's child-count
		// check sees the complete input.
		inDoc.appendChild(eItemsElement);
	}
}
