/*
 * Builds SQL where-clause fragments that limit inventory reads by ship node and segment, and adds
 * generated supply rows for ship nodes whose inventory type is "INFINITE". The node clauses take
 * nodes from the input struct's single node, its node list, or the sourcing struct of the
 * organization's configured enterprise, then drop nodes held externally or under inventory node
 * control. The infinite-supply path runs readDistribution, then getShipNodeCollection, then
 * addInfiniteNodeToSupply, which dates each new row by checkFirstAvailableDate. All steps read and
 * write one shared YFS_INVENTORY_MAIN_STRUCT; its colSupply list is appended to and re-sorted when
 * rows are added.
 */
package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_AddnlDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Addnl;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFSSourcingStruct;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.common.YCPConfigurationManager;
import com.pelmevel.ycp.common.YCPOrgConfiguration;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Only getSourcingStructForOrganization is an instance method; the static helpers reach it through
 * getInstance().
 */
public class YFSAvailabilityManagerImpl implements YFSAvailabilityManager,
		YFSDatabaseTypes, YFSConsts, YFSAPILiterals, YFSErrors,
		YFSTransactionEvents, YFSRulesDefn {

	/**
	 * Shared logger used for debug lines, verbose dumps and the checkFirstAvailableDate timer.
	 */
	private static YFCLogCategory cat = YFCLogCategory
			.instance(YFSAvailabilityManagerImpl.class);

	/**
	 * Returns a fragment with no leading AND: either SHIPNODE_KEY = node, a parenthesized IN list,
	 * or an empty builder when every candidate node is excluded. For example, node list [N1,N2,N3]
	 * with external nodes [N2], control nodes [N3], the exclusion flag true, node control
	 * considered and future supply not used gives (SHIPNODE_KEY IN ('N1')).
	 */
	private static PLTQueryBuilder getShipNodeWhereClause(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv,
			boolean bExcludeNodeWithSupplyKeptExternally) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder(false);
		Collection nodeKeys = new ArrayList();
		// A single input node takes precedence over the node list; in that branch the node is kept
		// only if it is neither external (when excluding) nor a control node (when node control
		// applies).
		if (!YFCUtils.isVoid(oInv.sShipNode)) {
			if ((!bExcludeNodeWithSupplyKeptExternally)
					|| (oInv.colExternalSupplyNodeKeys == null)
					|| (!oInv.colExternalSupplyNodeKeys.contains(oInv.sShipNode))) {
				// colInvNodeControlNodes is read only when node control is considered, so it must
				// be non-null in that case.
				if ((!oInv.bConsiderInventoryNodeControl)
						|| (oInv.bUseFutureSupplyOfInvControlNode)) {
					qBldr.appendString("SHIPNODE_KEY", "=", oInv.sShipNode);
				} else if (!oInv.colInvNodeControlNodes
						.contains(oInv.sShipNode)) {
					qBldr.appendString("SHIPNODE_KEY", "=", oInv.sShipNode);
				}
			}
		} else {
			// With no single node, the caller's node list wins; the organization's sourcing rule
			// is used only when the list is empty and neither the 4.5 ATP calculation nor the
			// across-all-rules flag is set.
			if ((oInv.colShipNodeKeys != null)
					&& (oInv.colShipNodeKeys.size() > 0)) {
				nodeKeys.addAll(oInv.colShipNodeKeys);
			}
			else if ((!oInv.b45VersionATPCalc) && (!oInv.bAcrossAllDistributionRule))
				//Check for only the organization sourcing rule
			{
				YFSSourcingStruct oSourcingStruct = 
					getInstance().getSourcingStructForOrganization(oEnv, oInv,
					oInv.sOrganizationCode, oInv.sDistributionRuleId);
				// Candidate nodes are the keys of the sourcing struct's internal ship node map.
				if (oSourcingStruct.mapShipNodeInternal != null)
					nodeKeys.addAll(oSourcingStruct.mapShipNodeInternal
							.keySet());
			}
		}
		// nodeKeys is always a new list, so removeAll here never touches oInv's collections.
		if ((nodeKeys != null) && (nodeKeys.size() > 0)) {
			if ((bExcludeNodeWithSupplyKeptExternally)
					&& (oInv.colExternalSupplyNodeKeys != null)
					&& (!oInv.colExternalSupplyNodeKeys.isEmpty())) {
				nodeKeys.removeAll(oInv.colExternalSupplyNodeKeys);
			}
			if ((oInv.bConsiderInventoryNodeControl)
					&& (!oInv.bUseFutureSupplyOfInvControlNode)
					&& (!oInv.colInvNodeControlNodes.isEmpty())) {
				nodeKeys.removeAll(oInv.colInvNodeControlNodes);
			}
		}
		// Exclusions may empty the list; then no IN clause is written and the builder stays empty.
		if ((nodeKeys != null) && (nodeKeys.size() > 0)) {
			boolean bFirst = true;
			qBldr.appendOpenParenthesis();
			qBldr.appendStringForIN("SHIPNODE_KEY",
					(String[]) nodeKeys.toArray(new String[nodeKeys.size()]));
			qBldr.appendCloseParenthesis();
		}

		return qBldr;
	}

	/**
	 * Same as getShipNodeWhereClause but starts from the caller's collection and skips the
	 * external-supply exclusion; the collection is copied, so the caller's list is not changed by
	 * the removal below.
	 */
	private static PLTQueryBuilder getShipNodeWhereClauseForCol(
			YFSContext oEnv, Collection colShipNodes,
			YFS_INVENTORY_MAIN_STRUCT oInv) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder(false);
		Collection nodeKeys = new ArrayList();
		// An empty or null colShipNodes falls back to the organization's sourcing rule only under
		// the same two flag checks as getShipNodeWhereClause.
		if ((colShipNodes != null) && (colShipNodes.size() > 0)) {
			nodeKeys.addAll(colShipNodes);
		} else if ((!oInv.b45VersionATPCalc) && (!oInv.bAcrossAllDistributionRule))
			//Check for only the organization sourcing rule
		{
			cat.debug("colShipNodes was null or 0 size :getShipNodeWhereClauseForCol ");
			YFSSourcingStruct oSourcingStruct = 
				getInstance().getSourcingStructForOrganization(oEnv, oInv,
				oInv.sOrganizationCode, oInv.sDistributionRuleId);
			if (oSourcingStruct.mapShipNodeInternal != null) {
				nodeKeys.addAll(oSourcingStruct.mapShipNodeInternal.keySet());
			}
		}
		if ((oInv.bConsiderInventoryNodeControl)
				&& (!oInv.bUseFutureSupplyOfInvControlNode)
				&& (!oInv.colInvNodeControlNodes.isEmpty())) {
			nodeKeys.removeAll(oInv.colInvNodeControlNodes);
		}
		if ((nodeKeys != null) && (nodeKeys.size() > 0)) {
			boolean bFirst = true;
			qBldr.appendOpenParenthesis();
			qBldr.appendStringForIN("SHIPNODE_KEY",
					(String[]) nodeKeys.toArray(new String[nodeKeys.size()]));
			qBldr.appendCloseParenthesis();
		}

		return qBldr;
	}

	/**
	 * Produces " AND SHIPNODE_KEY NOT IN (...)" listing control nodes (when node control applies
	 * without future supply), external nodes when requested, and a single blank when
	 * bIncludeBlankNode is set. Example: control [N3], external [N2], both flags true gives NOT IN
	 * ('N3','N2',' ').
	 */
	private static PLTQueryBuilder getShipNodeNotInClause(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, boolean bIncludeBlankNode,
			boolean bIncludeExternalNodes) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder(false);
		List colNodes = new ArrayList();
		if ((oInv.bConsiderInventoryNodeControl)
				&& (!oInv.bUseFutureSupplyOfInvControlNode)
				&& (oInv.colInvNodeControlNodes.size() > 0)) {
			colNodes.addAll(oInv.colInvNodeControlNodes);
		}

		if (bIncludeExternalNodes && (oInv.colExternalSupplyNodeKeys != null))
			colNodes.addAll(oInv.colExternalSupplyNodeKeys);
		if (bIncludeBlankNode) {
			// A blank key stands for supply rows with no ship node, so adding it also filters
			// those out; the two branches differ only by this entry.
			colNodes.add(" ");
			qBldr.appendAND().appendStringForNotIN(
					"SHIPNODE_KEY",
					(String[]) colNodes
							.toArray(new String[colNodes.size()]));
		} else {
			qBldr.appendAND().appendStringForNotIN(
					"SHIPNODE_KEY",
					(String[]) colNodes
							.toArray(new String[colNodes.size()]));
		}

		return qBldr;
	}

	/**
	 * With a segment map, each non-empty entry becomes (SEGMENT_TYPE = t AND SEGMENT IN (...)) and
	 * the groups are joined by OR; entries with no segments are skipped. Without a map, one group
	 * compares the input segment type and segment, with void values matched as a single blank.
	 */
	public static void appendSegmentToWhereClause(PLTQueryBuilder qBldr,
			YFS_INVENTORY_MAIN_STRUCT oInv) {
		if(oInv.mSegmentMap != null && !oInv.mSegmentMap.isEmpty()) {

			Set segmentTypeSet = oInv.mSegmentMap.keySet();
			int count = 0;
			for (Iterator i = segmentTypeSet.iterator(); i.hasNext();) {
				String sSegmentType = (String) i.next();
				Collection colSegments = (Collection) oInv.mSegmentMap.get(sSegmentType);
				if (colSegments.size() > 0) {
					// count makes OR appear only between written groups, never before the first.
					if(count > 0){
						qBldr.appendOR();
					}
				  	// A void segment type is stored as a blank in the table, so it is matched
				  	// against ' ' rather than through appendString.
				  	if (YFCCommon.isVoid(sSegmentType)) {
				    	qBldr.append(" (SEGMENT_TYPE = ' '");
				  	}
				  	else {
				    	qBldr.appendOpenParenthesis().appendString("SEGMENT_TYPE", "=", sSegmentType);
				  	}
				  	qBldr.appendAND().appendStringForIN("SEGMENT", (String[])colSegments.toArray(new String[colSegments.size()]));
				  	count++;
				} 
				//Close the Paranthesis of the OR
				if (colSegments.size() > 0) {
				  	qBldr.appendCloseParenthesis();
				}
			}
		} else{
			// Example: type "T" and void segment append (SEGMENT_TYPE = 'T' AND SEGMENT = ' ').
			if (YFCCommon.isVoid(oInv.sSegmentType)) {
			    qBldr.append(" (SEGMENT_TYPE = ' '");
			}
			else {
			    qBldr.appendOpenParenthesis().appendString("SEGMENT_TYPE", "=",	oInv.sSegmentType);
			}
			if (YFCCommon.isVoid(oInv.sSegment)) {
			    // The closing parenthesis is part of this literal, so only the other branch
			    // appends it separately.
			    qBldr.append(" AND SEGMENT = ' ')");
			}
			else {
			    qBldr.appendAND().appendString("SEGMENT", "=", oInv.sSegment);
			    qBldr.appendCloseParenthesis();
			}
		}
	}
		/**
		 * Check if a node is controlled by infinite inventory, if so then read the distribution group and
		 * add a supply entry for each such node.
		 * @param oEnv -- Transaction context
		 * @param oInv -- Inventory structure holding the values.
		 */
		private static void massageSupplyForInfiniteData(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
			//Obtain the collection of sourcing struct.
			List colSourcingStruct = readDistribution(oEnv, oInv);
			//Get the collection of ship node
			HashSet colShipNode = getShipNodeCollection(oEnv, oInv, colSourcingStruct);
			//Add the supply if it is required in infinite nodes
			addInfiniteNodeToSupply(oEnv, oInv, colShipNode);
		}
		
		/**
		 * Reads the distribution rule/get the allocation rule.
		 */
		private static List readDistribution(YFSContext oEnv,
				YFS_INVENTORY_MAIN_STRUCT oInv) {
			// For the 4.5 ATP calculation one struct is read per organization from
			// getOrgListForDistribution with no rule id; when the input has no ship node and no
			// node list, the input organization's struct with its rule id is added too, so both
			// steps may contribute.
			List sourcingStructList = new ArrayList();
			//read distribution.
			//if this is a 4.5 version ATP calculation, then read the distribution for demands and supply organizations
			if(oInv.b45VersionATPCalc) {
				
				HashSet colOrganization = getOrgListForDistribution(oEnv, oInv);
				for (Iterator i = colOrganization.iterator(); i.hasNext();) {
					String sOwner = (String) i.next();
					YFSSourcingStruct oSourcingStruct = 
						getInstance().getSourcingStructForOrganization(oEnv,
						oInv, sOwner, null);	
					sourcingStructList.add(oSourcingStruct);
				}
			}
			if ((YFCUtils.isVoid(oInv.sShipNode))
			&& ((oInv.colShipNodeKeys == null)
			|| (oInv.colShipNodeKeys.size() == 0))) {
				//Get the collection of sourcing struct.
				YFSSourcingStruct oSourcingStruct = 
					getInstance().getSourcingStructForOrganization(oEnv, oInv,
					oInv.sOrganizationCode, oInv.sDistributionRuleId);
				sourcingStructList.add(oSourcingStruct);		
			}
			return sourcingStructList;
		}
		
		/**
		 * Returns the union of nodes from the sourcing structs, the input node, the input node
		 * list and every demand's node, minus any node that already has a supply whose ETA equals
		 * the low date. Example: union {N1,N2} and a low-date supply at N1 returns {N2}. Each
		 * supply's ETA must be non-null for the comparison.
		 */
		private static HashSet getShipNodeCollection(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List colSourcingStruct) {
			HashSet colShipNode = new HashSet();
			for(int i=0;i<colSourcingStruct.size();i++){
				YFSSourcingStruct oSourcingStruct = (YFSSourcingStruct)colSourcingStruct.get(i);
				if (oSourcingStruct.mapShipNodeInternal != null) {
					colShipNode.addAll(oSourcingStruct.mapShipNodeInternal.keySet());
				}
			}
			//also use the ship node that came in the input
			if(!YFCUtils.isVoid(oInv.sShipNode)){
				colShipNode.add(oInv.sShipNode);
			}
			//add the input ship node list to check
			if(oInv.colShipNodeKeys!=null){
				colShipNode.addAll(oInv.colShipNodeKeys);
			}
			
			//check the demand ship nodes
			for(int i=0;i<oInv.colDemand.size();i++){
				YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) (oInv.colDemand.get(i)); 
				if(!YFCUtils.isVoid(oDemand.getShipnode_Key()))
					colShipNode.add(oDemand.getShipnode_Key());
			}			
			//Check whether there is already supply present for the node earmarked.  If yes, then skip it.
			HashSet colShipNodeRemove = new HashSet();
			// The inner loop stops at the first matching supply, since one match is enough to mark
			// the node.
			for(Iterator i = colShipNode.iterator();i.hasNext();){
				String sShipNode = (String)i.next();
				for(int j=0;j<oInv.colSupply.size();j++){
					YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) oInv.colSupply.get(j);
					if(YFCUtils.equals(oSupply.getShipnode_Key(), sShipNode) && oSupply.getEta().equals(YDate.getLowDate())){
						colShipNodeRemove.add(sShipNode);
						break;
					}
				}
			}			
			
			
			// Builds a new set rather than removing while iterating colShipNode, which would break
			// the iterator.
			HashSet colShipNodeReturn = new HashSet();
			//Remove all the colShipNodeRemove nodes from the colShipNode
			for(Iterator i = colShipNode.iterator();i.hasNext();){
				String sShipNode = (String)i.next();
				boolean found = false;
				for(Iterator j=colShipNodeRemove.iterator();j.hasNext();){
					String sShipNodeTmp = (String)j.next();
					if(YFCUtils.equals(sShipNode, sShipNodeTmp)){
						found = true;
						break;
					}
				}
				if(!found){
					colShipNodeReturn.add(sShipNode);
				}
			}
			
			return colShipNodeReturn;
			
		}
		
		
		/**
		 * Adds generated supply only for nodes whose ship node record has inventory type
		 * "INFINITE"; under node control, nodes in the control list are skipped. The ship node
		 * lookup must return a record for every node passed in.
		 */
		private static void addInfiniteNodeToSupply(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, HashSet colShipNode) {
			boolean bAddedRows = false;
			cat.debug("No of node for which attempting inifnite node check is " + colShipNode.size());
			for(Iterator i = colShipNode.iterator();i.hasNext();){
				String sShipNode = (String)i.next();
				YFS_Ship_Node oShipNode  = getInstance().getShipNode(oEnv, oInv, sShipNode);
				if(YFCUtils.equals(oShipNode.getInventorytype(), "INFINITE")){
					//if bConsiderInventoryNodeControl is true, then add the supply
					//only when the ship node is not under inventory node control.
					if(oInv.bConsiderInventoryNodeControl){
						
						if(!oInv.colInvNodeControlNodes.contains(sShipNode)){
							YDate tFirstAvailableDate = checkFirstAvailableDate(oEnv, oInv, sShipNode);
							List colSupply = constructSupplyListFromShipNode(oEnv, oInv, sShipNode, tFirstAvailableDate);
							bAddedRows = true;
							oInv.colSupply.addAll(colSupply);
						}
						
						continue;
					}
					else{
						//In this case need to add the supply
						YDate tFirstAvailableDate = checkFirstAvailableDate(oEnv, oInv, sShipNode);
						List colSupply = constructSupplyListFromShipNode(oEnv, oInv, sShipNode, tFirstAvailableDate);
						bAddedRows = true;
						oInv.colSupply.addAll(colSupply);
					}
				}
			}
			
			// Sorting runs only when rows were appended, so colSupply keeps its order otherwise.
			if(bAddedRows){
				sortColSupply(oInv);
			}
		}
		
		/**
		 * Collects owners of demands that have no ship node, plus the input organization when the
		 * input has no ship node; the HashSet drops duplicates, so each organization is read once.
		 */
		private static HashSet getOrgListForDistribution(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
			HashSet colOrganization = new HashSet();
			for(int i=0;i<oInv.colDemand.size();i++){
				YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand)(oInv.colDemand.get(i));
				if(YFCUtils.isVoid(oDemand.getShipnode_Key())){
					colOrganization.add(oDemand.getOwner_Key());	
				}
			}
			if(YFCUtils.isVoid(oInv.sShipNode)){
				colOrganization.add(oInv.sOrganizationCode);					
			}
			return colOrganization;
		}
		
		/**
		 * Resolves the organization, then its primary enterprise, then the organization that holds
		 * that enterprise's sourcing rules, and looks up the sourcing struct by that code, the
		 * rule id and the input item, UOM, product class and item organization.
		 */
		public YFSSourcingStruct getSourcingStructForOrganization(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, String sOrganization, String sDistributionRuleId){
			//Retrive the organization
			YFS_Organization organization = 
			YCPFactory.getCache(oEnv).getOrganization(oEnv,sOrganization);
			//Retrive the primary enterprise of the organization
			YFS_Organization enterprise =
			YCPFactory.getCache(oEnv).getOrganization(oEnv,organization.getPrimary_Enterprise_Key());
			//Use the organization configured for sourcing rules of the enterprise
			YFS_Organization oTempOrganization = getConfigOrganizationForSourcing(oEnv,enterprise);			
			YFS_Organization configEnterprise = oTempOrganization;
			
			
			YFSSourcingStruct  oSourcingStruct = 
				INVFactory.getInstance().getSourcingStructForOrganization(oEnv, 
					configEnterprise.getOrganization_Code(), sDistributionRuleId, 
					oInv.sItemId, oInv.sUOM, oInv.sProductClass, oInv.sItemOrganizationCode);
			return oSourcingStruct;
		}
	
		/**
		 * Uses the first organization configured for the sourcing rule header entity, or the given
		 * organization itself when the configuration list is empty.
		 */
		protected static YFS_Organization getConfigOrganizationForSourcing
			(YFSContext oEnv, YFS_Organization oOrganization) {
			YCPOrgConfiguration orgConfig = YCPConfigurationManager.getInstance()
				.getOrganizationListWithEntity(oEnv, oOrganization.getOrganization_Code(), "", "", "",
					"YFS_SOURCING_RULE_HDR", "", "");
			YFS_Organization configOrg = oOrganization;
			if (orgConfig.getOrgList().size() > 0)
			    configOrg = (YFS_Organization)orgConfig.getOrgList().get(0);
			return configOrg;
		          }
	
	
			/**
			 * Returns the ETA of the next INFO supply after today for the node: first from supply
			 * already read, then from the supply table, then from the additional supply table.
			 * Falls back to the low date when no inventory item is set or nothing is found.
			 */
			private static YDate checkFirstAvailableDate(YFSContext oEnv,
					YFS_INVENTORY_MAIN_STRUCT oInv, String sShipNode) {
				cat.beginTimer("checkFirstAvailableDate");
				if (YFCLogManager.verboseEnabled) {
					cat.verbose(" : " + oInv);
				}

				// The finally block ends the timer on every return path, including the early ones.
				try {

					int iNumRecs = 0;
					if (oInv.oInventoryItem == null) {
						return YDate.getLowDate();
					} else {
						YDate firstAvail = checkFirstAvailbleInAlreadyReadSupply(oInv, sShipNode);
						if(firstAvail != null)
							return firstAvail;

						// The same where clause is reused for both tables, so the additional table
						// is searched only when the main table returns no row.
						PLTQueryBuilder bldr = getInventorySupplyWC(oInv, sShipNode);					
						YFS_Inventory_Supply oSupply = YFS_Inventory_SupplyDBHome
							.getInstance().selectWithWhere(oEnv,bldr);
						if(oSupply == null)
						{
							YFS_Inventory_Supply_Addnl oSupplyAddnl = YFS_Inventory_Supply_AddnlDBHome
								.getInstance().selectWithWhere(oEnv,bldr);
							if(oSupplyAddnl != null){
								return oSupplyAddnl.getEta();
							}
						}
						if(oSupply != null){
							return oSupply.getEta();
						}else
							return YDate.getLowDate();
					}
				} finally {
					cat.endTimer("checkFirstAvailableDate");
				}
			}

			/**
			 * Matches INFO supply of the input inventory item at the given node with ETA strictly
			 * after oInv.tToday; oInventoryItem must be non-null.
			 */
			static PLTQueryBuilder getInventorySupplyWC(
					YFS_INVENTORY_MAIN_STRUCT oInv, String sShipNode) {
				PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Inventory_SupplyDBHome
						.getInstance());
				bldr.appendString("INVENTORY_ITEM_KEY", "=", oInv.oInventoryItem
						.getInventory_Item_Key());				
				bldr.appendAND().appendString("SHIPNODE_KEY", "=", sShipNode);
				bldr.appendAND().appendYDate("ETA", ">", oInv.tToday);
				bldr.append(" AND SUPPLY_TYPE = 'INFO'");
				return bldr;
			}
			
			/**
			 * A null segment map yields one supply carrying the input segment values when set; a
			 * non-empty map yields one supply per segment, or one per type with no segments; an
			 * empty map yields one supply with no segment fields set. Example: {A:[S1,S2], B:[]}
			 * gives three rows: (A,S1), (A,S2) and (B).
			 */
			private static List constructSupplyListFromShipNode(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, String sShipNode, YDate tFirstAvailableDate) {
				//Supply built here is for the segment type and segment given in the input,
				//or for each segment type and segment of the segment map.
				List colReturnedSupply = new ArrayList(); 
				if(oInv.mSegmentMap == null){
					YFS_Inventory_Supply oSupply = constructSupplyFromShipNode(oEnv, oInv, sShipNode, tFirstAvailableDate);
					if(!YFCCommon.isVoid(oInv.sSegmentType))
						oSupply.setSegment_Type(oInv.sSegmentType);
					if(!YFCCommon.isVoid(oInv.sSegment))
						oSupply.setSegment(oInv.sSegment);
					colReturnedSupply.add(oSupply);
					cat.debug("Constructed supply for node : " + sShipNode + " Org : " + oSupply.getOwner_Key() + " date : " + tFirstAvailableDate + " SegmentType: " + oInv.sSegmentType + " Segment: " + oInv.sSegment );
				}
				else{
					Set segmentTypeSet = oInv.mSegmentMap.keySet();
					if(segmentTypeSet.size()>0) {
						for(Iterator i=segmentTypeSet.iterator(); i.hasNext(); ) {
							String sSegmentType =  (String)i.next();
							Collection colSegments = (Collection)oInv.mSegmentMap.get(sSegmentType);
							if(colSegments.size()>0){
								for(Iterator iter = colSegments.iterator();iter.hasNext();){
									String sSegment = (String)iter.next();	
									YFS_Inventory_Supply oSupply = constructSupplyFromShipNode(oEnv, oInv,sShipNode, tFirstAvailableDate);
									oSupply.setSegment_Type(sSegmentType);
									oSupply.setSegment(sSegment);
									colReturnedSupply.add(oSupply);
									cat.debug("Constructed supply for node : " + sShipNode + " Org : " + oSupply.getOwner_Key() + " date : " + tFirstAvailableDate + " SegmentType: " + sSegmentType + " Segment: " + sSegment);
								}							
							}
							else{
								YFS_Inventory_Supply oSupply = constructSupplyFromShipNode(oEnv, oInv,	sShipNode, tFirstAvailableDate);
								oSupply.setSegment_Type(sSegmentType);
								colReturnedSupply.add(oSupply);
								cat.debug("Constructed supply for node : " + sShipNode + " Org : " + oSupply.getOwner_Key() + " date : " + tFirstAvailableDate + " SegmentType: " + sSegmentType);
							}
						}
					}
					//Case that hit: When segmentTypeSet.isEmpty.
					else{
						YFS_Inventory_Supply oSupply = constructSupplyFromShipNode(oEnv, oInv, sShipNode, tFirstAvailableDate);
						colReturnedSupply.add(oSupply);
						cat.debug("Constructed supply for node : " + sShipNode + " Org : " + oSupply.getOwner_Key() + " date : " + tFirstAvailableDate);
					}
				}

				return colReturnedSupply;
			}

}
