package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_TagDBHome;
import com.pelmevel.shared.dbi.YFS_Inv_Node_Type;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Type;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Item_Node_Defn;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.INVRuleDefn;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.core.YFCIterable;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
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
import java.util.Map;

public class YFSAvailabilityManagerImpl
	implements YFSAvailabilityManager, YFSDatabaseTypes, YFSConsts, YFSAPILiterals, YFSErrors, YFSTransactionEvents, YFSRulesDefn, INVRuleDefn
{
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSAvailabilityManagerImpl.class);
	private static YFCDocument oStaticTagTemplate = YFCDocument.createDocument("Tag");
 
	/* Tag Functions */
	
	/**
	 * Builds the where clause for listing inventory tags from the tag filter criteria and the tag number.
	 */
	static PLTQueryBuilder getInventoryTagListFromFilterWC(YFS_INVENTORY_MAIN_STRUCT oInv) {
   		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_TagDBHome.getInstance(), false);

		if(oInv.oTagFilterCriteria != null) {
			YFCElement tempElem = oInv.oTagFilterCriteria.getXML(YFCDocument.createDocument(), oStaticTagTemplate.getDocumentElement());
			cleanUpInventoryTagXML(tempElem, oInv.oTagFilterCriteria);
			PLTQueryBuilder sClauseBldr = YFS_Inventory_TagDBHome.getInstance().getWhereClausePS(tempElem);
    		if(sClauseBldr.hasQueryAdded()) {
                qBldr.appendQueryBuilder(sClauseBldr);
			}
		}

		if(oInv.colTagFilterCriteria != null) {
			Iterator itr = oInv.colTagFilterCriteria.iterator();
			while(itr.hasNext()) {
				YFS_Inventory_Tag oInvTag = (YFS_Inventory_Tag) itr.next();
				YFCElement tempElem = oInvTag.getXML(YFCDocument.createDocument(), oStaticTagTemplate.getDocumentElement());
				cleanUpInventoryTagXML(tempElem, oInvTag);
	    		PLTQueryBuilder sClauseBldr = YFS_Inventory_TagDBHome.getInstance().getWhereClausePS(tempElem);
	    		if(sClauseBldr.hasQueryAdded()) {
     				// The first tag clause is appended without OR, so the filters form a
     				// disjunction only when more than one produced a condition.
     				if(qBldr.hasQueryAdded()) {
     					qBldr.appendOR(); 
     				}
	                qBldr.appendQueryBuilder(sClauseBldr);
     			}
			}
		}

		// The tag number is OR'd with the filter conditions and wrapped in parentheses. With no
		// filters and no tag number, the builder has no query and the caller reads no supply.
		if(!YFCCommon.isVoid(oInv.sTagNumber)) {
			if(qBldr.hasQueryAdded()) {
				qBldr.appendOR();
			}
			qBldr.setCurrentTable(YFS_Inventory_Tag.getTableCode());
			qBldr.appendOpenParenthesis().appendString("YFS_INVENTORY_TAG.TAG_NUMBER","=",oInv.sTagNumber);
			qBldr.appendCloseParenthesis();
		}
 
		return qBldr;  
	}

	/**
	 * Removes the audit attributes and all numeric attributes from the tag XML so that
	 * they are not part of the generated where clause.
	 */
   static void cleanUpInventoryTagXML(YFCElement tempElem, YFS_Inventory_Tag oInvTag) {
       // Remove attributes from temp XML element
       if(tempElem != null) {
           //Remove extra unwanted attributes
           tempElem.removeAttribute("Lockid");
           tempElem.removeAttribute("Createts");
           tempElem.removeAttribute("Modifyts");
           tempElem.removeAttribute("Createuserid");
           tempElem.removeAttribute("Modifyuserid");
           tempElem.removeAttribute("Createprogid");
           tempElem.removeAttribute("Modifyprogid");
           
           // Removing the numeric attributes from the Inventory_Tag Element
           Iterator iAttr = YFS_Inventory_Tag.getXMLAttributeNames().iterator();
           while(iAttr.hasNext()) {
               String sAttrName = (String) iAttr.next();
               Class atrClass = YFS_Inventory_Tag.getAttributeType(sAttrName);
               // Only attributes typed exactly Double or Number are dropped, since equals does not
               // match subclasses.
               if(Double.class.equals(atrClass) || Number.class.equals(atrClass)) {
                   tempElem.removeAttribute(sAttrName);
               }
           }
           
           // Removing the numeric attributes from all the child elements
           for (YFCIterable children = tempElem.getChildren(); children.hasNext();)
           {
               YFCElement eChild = (YFCElement)children.next();
               String sXMLGroupName = eChild.getTagName();
               
               Iterator iChildAttr = YFS_Inventory_Tag.getXMLAttributeNames(sXMLGroupName).iterator();
               while(iChildAttr.hasNext()) {
                   String sAttrName = (String) iChildAttr.next();
                   Class atrClass = YFS_Inventory_Tag.getAttributeType(sAttrName);
                   if(Double.class.equals(atrClass) || Number.class.equals(atrClass)) {
                       eChild.removeAttribute(sAttrName);
                   }
               }
           }
               
       }
   }
	
	/**
	 * Returns the list of Inventory Supply with their Inventory Tag when the where clause
	 * has a query. Else it returns an empty list. 
	 */
	private List getInvSupplyListWithInvTags(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, Map mInvTagMap, PLTQueryBuilder sWhereClause) {
		cat.beginTimer("getInvSupplyListWithInvTags");
		if(cat.isVerboseEnabled()) {
			cat.verbose(" : " + oInv);
		}
		try {
			List colInvSupplyList = new ArrayList();
            
            PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_SupplyDBHome.getInstance());
			// An empty tag where clause skips the query, so the result stays empty.
			if(sWhereClause.hasQueryAdded()) {
				getInventorySupplyListWC(oInv, mInvTagMap, sWhereClause, qBldr);
				// Integer.MAX_VALUE removes any row limit on the supply read.
				colInvSupplyList = YFS_Inventory_SupplyDBHome.getInstance().listWithWhere(oEnv, qBldr,Integer.MAX_VALUE );
			}
			
			Collection colShipNodes = getReqShipNodeSet(oEnv, oInv, false);
				
			YFS_Inventory_Supply oInvSupply = null;
			Iterator i = colInvSupplyList.iterator();
            while (i.hasNext()) {
                oInvSupply = (YFS_Inventory_Supply) i.next();
            	// && binds tighter than ||. A supply is kept when its node is in the required set,
            	// or when either flag is set, and all others are dropped.
            	if(colShipNodes != null && colShipNodes.contains(oInvSupply.getShipnode_Key()) || oInv.b45VersionATPCalc || //Filtering out shipnodes in memory
            			oInv.bAcrossAllDistributionRule) {
	                // Only supplies whose tag key was fetched get a tag attached. Others keep
	                // none.
	                if(mInvTagMap.containsKey(oInvSupply.getInventory_Tag_Key())) {
	                    oInvSupply.setTag((com.pelmevel.shared.dbi.YFS_Inventory_Tag) mInvTagMap.get(oInvSupply.getInventory_Tag_Key()));   // set the tag to the inv supply object
	                }
            	} else {
            		i.remove();
            	}
            }
			
			return colInvSupplyList;
		}finally {
			cat.endTimer("getInvSupplyListWithInvTags");
		}	
	}

	/**
	 * Appends the where clause, the tag key restriction and the sort order to the supply query.
	 */
	static void getInventorySupplyListWC(YFS_INVENTORY_MAIN_STRUCT oInv,
		Map mInvTagMap, PLTQueryBuilder sWhereClause, PLTQueryBuilder qBldr)
	{
		qBldr.appendQueryBuilder(sWhereClause);							
		// With an empty tag map, no tag-key restriction is added and supplies with any tag key
		// match.
		if(mInvTagMap.size() > 0){
			qBldr.appendAND();
			qBldr.appendStringForIN("INVENTORY_TAG_KEY", (String[])mInvTagMap.keySet().toArray(new String[mInvTagMap.keySet().size()]));
		}
		// FEFO matching orders by ship-by-date before ETA. The flag here must agree with the one
		// sortColSupply reads, or the early break in the expansion loop misses matches.
		if(YFCCommon.equals(oInv.sConsiderFEFOMatching,"Y")){
    		qBldr.appendOrderBy(" ORDER BY SHIP_BY_DATE, ETA, SHIPNODE_KEY");
    	}else{
			qBldr.appendOrderBy(" ORDER BY ETA, SHIP_BY_DATE, SHIPNODE_KEY");
		}
	}
	
	/* End of Tag Functions */

	/* Expand Supply Functions */
	
	private void processExpandSupplyForTag(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List colInvSupplyList) {
		cat.beginTimer("processExpandSupplyForTag");
		if(cat.isVerboseEnabled()) {
			cat.verbose(" : " + oInv);
		}
		try {
			//Expanding Supply qty for those inv supply that are merged across Inv Node; ETA; Supplytype
			int iSupplyListSize = oInv.colSupply.size();
			boolean bChangeOccuredInList = false;
			
			cat.debug("*** Summary Supplies ***");
			printSupplies(oInv.colSupply);
			cat.debug("******************************************");
			cat.debug("*** Real supplies ***");
			printSupplies(colInvSupplyList);
			cat.debug("******************************************");
			
			for(int i=0; i<iSupplyListSize ; i++) {
				YFS_Inventory_Supply oInvSupply = (YFS_Inventory_Supply)oInv.colSupply.get(i);
				
				// Both lists must be in the same ETA, ship-by-date and node order. Matched tagged
				// supplies are removed, so the leading run of colInvSupplyList holds the
				// candidates for the current summary, and the first mismatch ends the search.
				for(int j=0; j<colInvSupplyList.size(); j++) {
					YFS_Inventory_Supply oInvSupplyWithTag = (YFS_Inventory_Supply)colInvSupplyList.get(j);

					// since colSupply and colInvSupplyList are sorted and grouped by ETA and ShipByDate
					// once a change (in ETA or ShipByDate) is detected no use in comparing further
					if(!oInvSupply.getEta().equals(oInvSupplyWithTag.getEta()) ||
						!oInvSupply.getShip_By_Date().equals(oInvSupplyWithTag.getShip_By_Date()) ||
						!YFCCommon.equals(oInvSupply.getShipnode_Key(), oInvSupplyWithTag.getShipnode_Key()) ) {
						break;
					}

					cat.debug("Matched ETA, ShipByDate, ShipnodeKey");
					
					if(compareInvSupplyObjects(oInvSupply, oInvSupplyWithTag)) {
						double dToReplaceQty = oInvSupply.getQuantity() - oInvSupplyWithTag.getQuantity();
						cat.debug("Matched InvSupplyObj and dToReplaceQty="+dToReplaceQty);
						// if the compatible supplies have same qunatities
						// remove the original supply and add this new one
						if(YFCCommon.equals(dToReplaceQty, 0.0) && !YFCCommon.equals(oInvSupply.getAvailability_Type(), "INFINITE")) {
							oInv.colSupply.remove(i);
		                    iSupplyListSize--; //Decrementing collection for both Add and Removed from list
		                    // Collection is shorted since one item was removed from the list, the current iteration
		                    // should process the new object by keeping same index 
		                    i--;
		                    
		                    // Replacements are appended past iSupplyListSize, so the outer loop
		                    // never revisits them.
		                    oInv.colSupply.add(oInvSupplyWithTag);
		                    colInvSupplyList.remove(oInvSupplyWithTag);
							bChangeOccuredInList = true;
		                    break;
		                }
		                else {
		                	// The summary keeps only the untagged remainder. For example, summary
		                	// 10 with tagged 4 leaves 6, and a later tagged 6 then replaces it
		                	// outright.
		                	oInvSupply.setQuantity(dToReplaceQty);
		                	
		                	oInv.colSupply.add(oInvSupplyWithTag);
		                	//When a repalcement is done, the corresponding supply in the Inventory Supply list with tag is removed. Therefore
		                	//in the subsequent replacements, one Inventory Supply could be replaced with more than one Supply.
		                	colInvSupplyList.remove(oInvSupplyWithTag);
		                	//Decrement the current index to ensure that if there are additional replacements to be done
		                	//then the index is retained. This is because the current element is removed. So the next element
		                	//should be positioned in the same index.
		                	j--;
		                	bChangeOccuredInList = true;
	                        
		                }
		                
					}
				}
			}
			// Appended supplies break the ETA/ship-by-date order, so the list is re-sorted with
			// the same FEFO choice used for the query order.
			if(bChangeOccuredInList){
				sortColSupply(oInv);  //Changes for sorting the Supply after addition and removal from the array list
			}
		}
		finally {
			cat.endTimer("processExpandSupplyForTag");
		}
	}
	
	protected void sortColSupply(YFS_INVENTORY_MAIN_STRUCT oInv){
		cat.beginTimer("sortColSupply");
		//Logic to sort the list properly 
		if(YFCCommon.equals(oInv.sConsiderFEFOMatching,"Y")){
    		Collections.sort(oInv.colSupply, new INVSupplyFEFOComparator());
    	}else{
    		Collections.sort(oInv.colSupply);
    	}
		cat.endTimer("sortColSupply");
	} 
	/* End of Expand Supply Functions */
	
	private void removeOnhandSupplyForCtrlNodeAndCalSupplyWithSafetyFactorPercentage(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv)
	{
		cat.beginTimer("removeOnhandSupplyForCtrlNodeAndCalSupplyWithSafetyFactorPercentage");
		try {
			// Removal goes through the iterator so the list can shrink while it is walked.
			for(Iterator i=oInv.colSupply.iterator(); i.hasNext();) {
				YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply)i.next();
				
				YFS_Inventory_Supply_Type oType = oSupply.getSupplyTypeDefn(oEnv, false);
				if(YFCCommon.equals(oType.getOnhand_Supply(), "Y")) // If its Onhand supply
				{
					// Onhand supply from inventory control nodes is dropped only when both flags
					// are set. A dropped supply gets no safety factor.
					if(oInv.bConsiderInventoryNodeControl && oInv.bUseFutureSupplyOfInvControlNode)
					{
						if(oInv.colInvNodeControlNodes.contains(oSupply.getShipnode_Key())) // And supply from inventory control node 
						{
							cat.debug("Removing Supply For Node Control "+i);
							i.remove(); // We do not want to consider Onhand supply from InventoryNodeControl nodes
							continue;
						}
					}
						
					// Onhand and future supplies each use their own flag and node-type setting.
					if(oInv.bApplyOnhandSafetyFactor && nodeTypeReqApplyOnhandSafetyFactor(oEnv, oInv.oInventoryOrganization.getOrganization_Code(), oSupply))
					{
						/* Applying node specific safety factor percentage on this Onhand supply */
						applyOnhandSafetyFactorPercentageToSupply(oEnv, oInv, oSupply);
					}					
				}
				else
				{
					if(oInv.bApplyFutureSafetyFactor && nodeTypeReqApplyFutureSafetyFactor(oEnv, oInv.oInventoryOrganization.getOrganization_Code(),oSupply))
					{
						/* Applying node specific safety factor percentage on this Future supply */
						applyFutureSafetyFactorPercentageToSupply(oEnv, oInv, oSupply);
					}
				}
			}
		}
		finally {
			cat.endTimer("removeOnhandSupplyForCtrlNodeAndCalSupplyWithSafetyFactorPercentage");
		}		
	}

	private boolean nodeTypeReqApplyOnhandSafetyFactor(YFSContext oEnv, String invOrgCode, YFS_Inventory_Supply oSupply)
	{
		YFS_Ship_Node oNode = YCPFactory.getInstance().getShipNode(oEnv, oSupply.getShipnode_Key());
		YFS_Inv_Node_Type oInvNodeType = YFSRuleManager.getInvNodeType(oEnv, oNode.getNode_Type(), invOrgCode);
		
		// A node type with no configuration for this organization never applies the factor.
		if(oInvNodeType != null && YFCCommon.equals("Y",oInvNodeType.getApply_Onhand_Safety_Factor()))
		{
			return true;
		}
		return false;
	}
	
	private boolean nodeTypeReqApplyFutureSafetyFactor(YFSContext oEnv, String invOrgCode, YFS_Inventory_Supply oSupply)
	{
		YFS_Ship_Node oNode = YCPFactory.getInstance().getShipNode(oEnv, oSupply.getShipnode_Key());
		YFS_Inv_Node_Type oInvNodeType = YFSRuleManager.getInvNodeType(oEnv, oNode.getNode_Type(), invOrgCode);
		
		// As with onhand supply, a missing node type means no future factor.
		if(oInvNodeType != null && YFCCommon.equals("Y",oInvNodeType.getApply_Future_Safety_Factor()))
		{
			return true;
		}
		return false;
	}
	
	private YFS_Item_Node_Defn getItemNodeDefn(YFSContext oEnv, YFS_Item oItem, String sNodeKey)
	{
		// A missing item yields no item-node definition, which pushes the callers to the item or
		// supply-type settings.
		if (oItem != null)
		{
			return oItem.getItem_Node_Defn(sNodeKey);
		}
		return null;
	}
	
	private void applyOnhandSafetyFactorPercentageToSupply(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Supply oSupply)
	{	
		/*
		 * 0. Find ItemNodeDefn, if not null
		 * 1. If Onhand_Safety_Factor_Pct(percentage) is not null then apply that %percentage to the supply
		 *    (only when a safety factor percentage is configured for the supply type)
		 * 2. If ItemNodeDefn is null, then
		 * 2.1. Get the item level Onhand_Safety_Factor_Qty and Onhand_Safety_Factor_Pct(percentage)
		 * 2.2. If Onhand_Safety_Factor_Qty is null, but  Onhand_Safety_Factor_Pct(percentage) is not then apply %percentage of supply
		 * 2.3. If both Onhand_Safety_Factor_Qty and Onhand_Safety_Factor_Pct(percentage) is null then get Supply.Safetyfactorpct(percentage) of this supply from mOnhandSupplyTypeSafetyFactorPct and apply on the supply(if not null)
		 */
		
		YFS_Item_Node_Defn itemNodeDefn = getItemNodeDefn(oEnv, oInv.oItem, oSupply.getShipnode_Key());
		
		// With no item there is no item-node definition either, so only the supply-type percentage
		// is applied and both branches below are skipped.
		if (oInv.oItem == null) // Where item details are not provided as input, then load configuration of all items from HashMap
			getAndApplySaftyFactorPctForSupplyType(oInv.mOnhandSupplyTypeSafetyFactorPct, oSupply);
		
		if (!YFCCommon.isVoid(itemNodeDefn))
		{
			Double OnhandSFQty = itemNodeDefn.getOnhand_Safety_Factor_Qty("DeliveryMethod", oInv.colDeliveryMethod);
			Double OnhandSFPct = itemNodeDefn.getOnhand_Safety_Factor_Pct("DeliveryMethod", oInv.colDeliveryMethod);
			// The quantity check never decides anything on its own, so only a configured item-node
			// percentage leads to a change here. That percentage is applied only when the supply
			// type also has an entry in the onhand map. The entry's own value is not used.
			if ((!YFCCommon.isVoid(OnhandSFQty) || !YFCCommon.isVoid(OnhandSFPct)) && !YFCCommon.isVoid(OnhandSFPct))
			{
				if (oInv.mOnhandSupplyTypeSafetyFactorPct != null)
				{
					Double oSafetyFactorPct = (Double) oInv.mOnhandSupplyTypeSafetyFactorPct.get(oSupply.getSupply_Type());
					if (oSafetyFactorPct != null)
					{
						cat.debug("Applying ItemNode's Onhand Safety Factor Percentage: "+OnhandSFPct.toString());
						applySaftyFactorPecentageToSupply(OnhandSFPct, oSupply);
					}
				}
			}
		}
		else if (oInv.oItem != null)
		{
			Double itemOnhandSFQty = oInv.oItem.getOnhand_Safety_Factor_Qty("DeliveryMethod",oInv.colDeliveryMethod);
			Double itemOnhandSFPct = oInv.oItem.getOnhand_Safety_Factor_Pct("DeliveryMethod",oInv.colDeliveryMethod);
			oInv.oItem.getFuture_Safety_Factor_Pct("DeliveryMethod",oInv.colDeliveryMethod);
			
			// When an item-level safety quantity is set, no percentage is applied to this supply.
			if(itemOnhandSFQty == null)
			{
				if(itemOnhandSFPct != null)
				{
					if (oInv.mOnhandSupplyTypeSafetyFactorPct != null)
					{
						Double oSafetyFactorPct = (Double) oInv.mOnhandSupplyTypeSafetyFactorPct.get(oSupply.getSupply_Type());
						if (oSafetyFactorPct != null)
						{
							cat.debug("Applying Item's Onhand Safety Factor Percentage: "+itemOnhandSFPct.toString());
							applySaftyFactorPecentageToSupply(itemOnhandSFPct, oSupply);
						}
					}
				}
				else
				{
					getAndApplySaftyFactorPctForSupplyType(oInv.mOnhandSupplyTypeSafetyFactorPct, oSupply);
				}
			}
			
		}
	}

	private void getAndApplySaftyFactorPctForSupplyType(Map mSupplyTypeSafetyFactorPct, YFS_Inventory_Supply oSupply)
	{
		// A missing map or a missing entry for the supply type leaves the supply unchanged.
		if (mSupplyTypeSafetyFactorPct == null) return;
		Double oSafetyFactorPct = (Double) mSupplyTypeSafetyFactorPct.get(oSupply.getSupply_Type());
		applySaftyFactorPecentageToSupply(oSafetyFactorPct, oSupply);
	}
	
	private void applySaftyFactorPecentageToSupply(Double oSafetyFactorPct, YFS_Inventory_Supply oSupply)
	{
		if (oSafetyFactorPct == null) return;
		
		// Safety quantity is the given percentage of the current quantity. With whole-number
		// quantities, a fractional result is raised to the next whole unit whenever rounding lands
		// below it. For example, 10 × 15/100 = 1.5 becomes 2 and the supply drops to 8.
		double dSafetyFactorQty = oSupply.getQuantity() *(oSafetyFactorPct/100);
		if(!YFCDocument.isDoubleQuantity()){
			double dRoundOffQty = YFCDoubleUtils.roundOff(dSafetyFactorQty, 0);
			if(YFCDoubleUtils.lessThan(dRoundOffQty, dSafetyFactorQty))
				dRoundOffQty++;
			dSafetyFactorQty = dRoundOffQty;
		}
		
		// The safety quantity is stored before the supply is reduced, so the debug line below
		// still logs the unreduced quantity.
		oSupply.setSafetyQty(dSafetyFactorQty);
		cat.debug("Applying safety factor percentage of "+oSafetyFactorPct.doubleValue()+" = "+dSafetyFactorQty+" to supply (SupplyType = "+oSupply.getSupply_Type()+") with quantity "+oSupply.getQuantity());
		oSupply.setQuantity(oSupply.getQuantity()-dSafetyFactorQty);
		
	}
	
	private void applyFutureSafetyFactorPercentageToSupply(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Supply oSupply)
	{
        /*
        * step 1: based on shipnodekey of this inv supply obj, find ItemNodeDefn if not null
        * step 2: if its Future_Safety_Factor_Pct(percentage) is not null then apply that %percentage to the supply
        * step 3: else if the item's Future_Safety_Factor_Pct(percentage) is not null then apply that %percentage to the supply
        * step 4: else apply the safety factor percentage configured for the supply type
        * The percentage of step 2 and 3 is only applied when a percentage is configured for the supply type.
        */
		
		YFS_Item_Node_Defn itemNodeDefn = getItemNodeDefn(oEnv,oInv.oItem, oSupply.getShipnode_Key());
		// A missing item is handled first, so the later branches can dereference oInv.oItem.
		if (oInv.oItem == null) // Where item details are not provided as input, then load configuration of all items from HashMap
			getAndApplySaftyFactorPctForSupplyType(oInv.mFutureSupplyTypeSafetyFactorPct, oSupply);
		
		else if (!YFCCommon.isVoid(itemNodeDefn) && !YFCCommon.isVoid(itemNodeDefn.getFuture_Safety_Factor_Pct("DeliveryMethod", oInv.colDeliveryMethod)))
		{
			if (oInv.mFutureSupplyTypeSafetyFactorPct != null)
			{
				Double oSafetyFactorPct = (Double) oInv.mFutureSupplyTypeSafetyFactorPct.get(oSupply.getSupply_Type());
				if (oSafetyFactorPct != null)
				{
					cat.debug("Applying ItemNode's Future Safety Factor Percentage: "+itemNodeDefn.getFuture_Safety_Factor_Pct("DeliveryMethod", oInv.colDeliveryMethod).toString());
					applySaftyFactorPecentageToSupply(itemNodeDefn.getFuture_Safety_Factor_Pct("DeliveryMethod", oInv.colDeliveryMethod), oSupply);
				}
			}
		}
		else if (oInv.oItem.getFuture_Safety_Factor_Pct("DeliveryMethod", oInv.colDeliveryMethod) != null)
		{
			if (oInv.mFutureSupplyTypeSafetyFactorPct != null)
			{
				Double oSafetyFactorPct = (Double) oInv.mFutureSupplyTypeSafetyFactorPct.get(oSupply.getSupply_Type());
				if (oSafetyFactorPct != null)
				{
					cat.debug("Applying Item's Future Safety Factor Percentage: "+ oInv.oItem.getFuture_Safety_Factor_Pct("DeliveryMethod", oInv.colDeliveryMethod).toString());
					applySaftyFactorPecentageToSupply(oInv.oItem.getFuture_Safety_Factor_Pct("DeliveryMethod", oInv.colDeliveryMethod), oSupply);
				}
			}
		}
		else
		{
			getAndApplySaftyFactorPctForSupplyType(oInv.mFutureSupplyTypeSafetyFactorPct, oSupply);
		}
	}
	
}
