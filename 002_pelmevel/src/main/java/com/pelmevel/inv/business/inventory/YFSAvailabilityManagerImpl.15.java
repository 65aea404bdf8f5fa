package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_AddnlDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Addnl;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVRuleDefn;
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
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.core.YFSSystem;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class YFSAvailabilityManagerImpl implements YFSAvailabilityManager,
		YFSDatabaseTypes, YFSConsts, YFSAPILiterals, YFSErrors,
		YFSTransactionEvents, YFSRulesDefn, INVRuleDefn {

	private static YFCLogCategory cat = YFCLogCategory
			.instance(YFSAvailabilityManagerImpl.class);

	private PLTQueryBuilder getShipNodeWhereClauseForCol(YFSContext oEnv,
			Collection colShipNodes, YFS_INVENTORY_MAIN_STRUCT oInv) {

		String inClauseThreshold = YFSSystem.getProperty(oInv.sEnterpriseCode
				+ "." + "yfs.shipnodeinclause.threshold");
		if (YFCCommon.isVoid(inClauseThreshold))
			inClauseThreshold = "999";

		int intInClauseThreshold = Integer.parseInt(inClauseThreshold);

		PLTQueryBuilder qBldr = new PLTQueryBuilder(false);

		Collection nodeKeys = getShipNodesForCol(oEnv, colShipNodes, oInv);
		// An empty builder is returned when there are no nodes or more nodes than the threshold,
		// so the caller's query then has no ship node restriction at all. For example, with the
		// default of 999 and 1200 nodes, no IN clause is written. The property name is the
		// enterprise code, a dot and the key, and a non-numeric value makes parseInt throw
		// NumberFormatException.
		if ((nodeKeys != null) && (nodeKeys.size() > 0)
				&& (nodeKeys.size() <= intInClauseThreshold)) {
			boolean bFirst = true;
			qBldr.appendOpenParenthesis();
			qBldr
					.appendStringForIN("SHIPNODE_KEY", (String[]) nodeKeys
							.toArray(new String[nodeKeys.size()]));
			qBldr.appendCloseParenthesis();
		}

		return qBldr;
	}

	/**
	 * Gets the ship nodes for col.
	 * 
	 * @param oEnv
	 *            the environment
	 * @param colShipNodes
	 *            the col ship nodes
	 * @param oInv
	 *            the inv
	 * 
	 * @return the ship nodes for col. If colShipNodes is empty, the ship
	 *         nodes of the distribution rule are used instead.
	 */
	protected Collection getShipNodesForCol(YFSContext oEnv,
			Collection colShipNodes, YFS_INVENTORY_MAIN_STRUCT oInv) {
		// A new list is built so the removeAll and add below never change the caller's
		// colShipNodes.
		Collection nodeKeys = new ArrayList();
		// Passed nodes are used as given. The distribution rule's nodes are read only when neither
		// b45VersionATPCalc nor bAcrossAllDistributionRule is set. Otherwise the list stays empty
		// apart from a possible blank node.
		if ((colShipNodes != null) && (colShipNodes.size() > 0)) {
			nodeKeys.addAll(colShipNodes);
		} else if ((!oInv.b45VersionATPCalc)
				&& (!oInv.bAcrossAllDistributionRule)) {
			cat
					.debug("colShipNodes was null or 0 size :getShipNodeWhereClauseForCol ");
			YFSSourcingStruct oSourcingStruct = getInstance()
					.getSourcingStructForOrganization(oEnv, oInv,
							oInv.sOrganizationCode, oInv.sDistributionRuleId);
			if (oSourcingStruct.mapShipNodeInternal != null) {
				nodeKeys.addAll(oSourcingStruct.mapShipNodeInternal.keySet());
			}
		}

		// if consider inventory node control is set then exclude all the
		// ship nodes that are under inven. control.
		if ((oInv.bConsiderInventoryNodeControl)
				&& (!oInv.bUseFutureSupplyOfInvControlNode)
				&& (!oInv.colInvNodeControlNodes.isEmpty())) {

			nodeKeys.removeAll(oInv.colInvNodeControlNodes);
		}

		if (oInv.bConsiderUnassignedDmds) {
			// The blank node is added after the node control removal, so that removal never drops
			// it. If nothing else was collected, the caller gets SHIPNODE_KEY IN (' '), which
			// matches only rows without a ship node.
			nodeKeys.add(" ");
		}

		return nodeKeys;
	}

	@SuppressWarnings("unchecked")
	private PLTQueryBuilder getShipNodeNotInClause(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, boolean bIncludeBlankNode,
			boolean bIncludeExternalNodes) {

		// The clause starts with AND, so it can only follow an existing condition.
		PLTQueryBuilder qBldr = new PLTQueryBuilder(false);

		List colNodes = new ArrayList();

		// This is the same node control condition used in getShipNodesForCol.
		if ((oInv.bConsiderInventoryNodeControl)
				&& (!oInv.bUseFutureSupplyOfInvControlNode)
				&& (oInv.colInvNodeControlNodes.size() > 0))
			colNodes.addAll(oInv.colInvNodeControlNodes);

		if (bIncludeExternalNodes) {
			colNodes.addAll(oInv.colExternalSupplyNodeKeys);
		}

		if (bIncludeBlankNode && !oInv.bConsiderUnassignedDmds) {
			colNodes.add(" ");
			qBldr.appendAND().appendStringForNotIN("SHIPNODE_KEY",
					(String[]) colNodes.toArray(new String[colNodes.size()]));
		}

		qBldr.appendAND().appendStringForNotIN("SHIPNODE_KEY",
				(String[]) colNodes.toArray(new String[colNodes.size()]));

		return qBldr;
	}

	/**
	 * Groups for several segment types are joined with OR, and the unsegmented and relevant type
	 * terms are ORed on as well. No outer parenthesis is opened here, so a caller that ANDs this
	 * with other criteria has to enclose it.
	 */
	public void appendSegmentToWhereClause(YFSContext oEnv,
			PLTQueryBuilder qBldr, YFS_INVENTORY_MAIN_STRUCT oInv,
			boolean considerUnsegmented) {
		cat.beginTimer("appendSegmentToWhereClause");

		boolean addUnsegmented = considerUnsegmented;

		try {

			// If map is valid for the calling service and the qualified rule
			// then look into map

			if ((oInv.mSegmentMap != null) && (!oInv.mSegmentMap.isEmpty())) {

				Set segmentTypeSet = oInv.mSegmentMap.keySet();
				int count = 0;
				// Append OR in case of multiple types
				for (Iterator i = segmentTypeSet.iterator(); i.hasNext();) {
					String sSegmentType = (String) i.next();
					Collection colSegments = (Collection) oInv.mSegmentMap
							.get(sSegmentType);
					// A type with an empty segment collection writes nothing and does not raise
					// count, so the next group written gets no leading OR.
					if (colSegments.size() > 0) {
						if (count > 0) {
							qBldr.appendOR();
						}
						// A blank segment type gets its own group, so the separate blank type and
						// blank segment term further down is not appended.
						if (YFCCommon.isVoid(sSegmentType)) {
							qBldr.appendOpenParenthesis().appendString(
									"SEGMENT_TYPE", "=", " ");
							addUnsegmented = false;
						} else {
							qBldr.appendOpenParenthesis().appendString(
									"SEGMENT_TYPE", "=", sSegmentType);
						}
						qBldr.appendAND().appendStringForIN("SEGMENT",
								(String[]) colSegments
										.toArray(new String[colSegments.size()]));
						count++;
						qBldr.appendCloseParenthesis();
					}
				}
			} else {

				// Blank values are written as a single space literal. For example, type X with no
				// segment gives (SEGMENT_TYPE = 'X' AND SEGMENT = ' ').
				if (YFCCommon.isVoid(oInv.sSegmentType))
					qBldr.append(" (SEGMENT_TYPE = ' '");
				else
					qBldr.appendOpenParenthesis().appendString("SEGMENT_TYPE",
							"=", oInv.sSegmentType);
				if (YFCCommon.isVoid(oInv.sSegment))
					qBldr.append(" AND SEGMENT = ' ')");
				else {
					qBldr.appendAND().appendString("SEGMENT", "=", oInv.sSegment);
					qBldr.appendCloseParenthesis();
				}
			}

			// Check if service needs to consider un-segmented

			if (considerUnsegmented) {
				if (addUnsegmented) {
					qBldr.appendOR().appendOpenParenthesis().appendString(
							"SEGMENT_TYPE", "=", " ").appendAND().appendString(
							"SEGMENT", "=", " ").appendCloseParenthesis();
				}
				// These types match with any segment value.
				List<String> lRelevantSegmentTypes = getRelevantSegmentTypes(oEnv, oInv);

				if (lRelevantSegmentTypes.size() > 0) {
					qBldr.appendOR().appendOpenParenthesis();
					qBldr.appendStringForIN("SEGMENT_TYPE",
							lRelevantSegmentTypes
									.toArray(new String[lRelevantSegmentTypes
											.size()]));
					qBldr.appendCloseParenthesis();
				}
			}

		} finally {
			cat.endTimer("appendSegmentToWhereClause");
		}
	}

	/**
	 * The order matters: sourcing structs give the candidate nodes, and those nodes decide where
	 * infinite supply is added.
	 */
	private void massageSupplyForInfiniteData(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv) {

		// check if any inventory node is infinite. If so append 'infinite date'
		// to the supply
		// Process for infinite node, constructs supply structure and adds it
		// to the supply collection.
		List colSourcingStruct = readDistribution(oEnv, oInv);

		HashSet colShipNode = getShipNodeCollection(oEnv, oInv,
				colSourcingStruct);

		addInfiniteNodeToSupply(oEnv, oInv, colShipNode);
	}

	/**
	 * readDistribution method builds the list of sourcing structures for the
	 * supply organizations
	 */
	@SuppressWarnings("unchecked")
	private List readDistribution(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv) {
		cat.beginTimer("readDistribution");

		try {
			HashSet colOrganization = null;
			List sourcingStructList = new ArrayList();
			// Under b45VersionATPCalc, each owner's sourcing struct is read with no distribution
			// rule id.
			if (oInv.b45VersionATPCalc) {
				colOrganization = getOrgListForDistribution(oEnv, oInv);

				for (Iterator i = colOrganization.iterator(); i.hasNext();) {
					String sOwner = (String) i.next();

					YFSSourcingStruct oSourcingStruct = getInstance()
							.getSourcingStructForOrganization(
									oEnv, oInv, sOwner, null);

					sourcingStructList.add(oSourcingStruct);
				} // end for()
			} // end if (oInv.b45VersionATPCalc)

			// The organization's own rule is added only when neither a single ship node nor a node
			// key list was given. Both branches may add a struct for the same organization, and
			// the node set built from them removes the duplicates.
			if (YFCUtils.isVoid(oInv.sShipNode)
					&& ((oInv.colShipNodeKeys == null) || (oInv.colShipNodeKeys
							.size() == 0))) {
				YFSSourcingStruct oSourcingStruct = getInstance()
						.getSourcingStructForOrganization(oEnv,
								oInv, oInv.sOrganizationCode,
								oInv.sDistributionRuleId);

				sourcingStructList.add(oSourcingStruct);
			}

			return sourcingStructList;
		} // end try()
		finally {
			cat.endTimer("readDistribution");
		} // end finally
	} // end method

	@SuppressWarnings("unchecked")
	private HashSet getShipNodeCollection(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, List colSourcingStruct) {
		cat.beginTimer("getShipNodeCollection");

		try {
			HashSet colShipNode = new HashSet();
			for (int i = 0; i < colSourcingStruct.size(); i++) {
				YFSSourcingStruct oSourcingStruct = (YFSSourcingStruct) colSourcingStruct
						.get(i);
				if (oSourcingStruct.mapShipNodeInternal != null)
					colShipNode.addAll(oSourcingStruct.mapShipNodeInternal
							.keySet());
			}
			if (!YFCUtils.isVoid(oInv.sShipNode)) {
				colShipNode.add(oInv.sShipNode);
			}
			if (oInv.colShipNodeKeys != null)
				colShipNode.addAll(oInv.colShipNodeKeys);

			for (int i = 0; i < oInv.colDemand.size(); i++) {
				YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) oInv.colDemand
						.get(i);
				if (!YFCUtils.isVoid(oDemand.getShipnode_Key()))
					colShipNode.add(oDemand.getShipnode_Key());
			}
			// A node that already has supply dated at the low date
			// does not get infinite supply added again.

			HashSet hsTmpInfiniteNodes = new HashSet();
			cat.debug("Supply Size : " + oInv.colSupply.size());
			// A node that already has supply with an ETA equal to the low date gets no infinite
			// supply. Any supply with a ship node must have a non-null ETA here, or equals throws.
			for (int j = 0; j < oInv.colSupply.size(); j++) {

				YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) oInv.colSupply
						.get(j);
				if ((!YFCUtils.isVoid(oSupply.getShipnode_Key()))
						&& (oSupply.getEta().equals(YDate.getLowDate()))
						&& (colShipNode.contains(oSupply.getShipnode_Key()))) {
					colShipNode.remove(oSupply.getShipnode_Key());
				}
			}
			return colShipNode;
		} finally {
			cat.endTimer("getShipNodeCollection");
		}

	}

	private void addInfiniteNodeToSupply(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, HashSet colShipNode) {

		cat.beginTimer("addInfiniteNodeToSupply");
		boolean bAddedRows = false;
		cat.debug("No of node for which attempting inifnite node check is "
				+ colShipNode.size());
		HashMap<String, String> shipNodes = new HashMap<String, String>();

		YFS_Ship_Node oTmpShipNode = null;
		// Cache oInv.colShipNode info
		for (int i = 0; i < oInv.colShipNode.size(); i++) {
			oTmpShipNode = (YFS_Ship_Node) oInv.colShipNode.get(i);
			if (!YFCUtils.equals(oTmpShipNode.getInventorytype(), "INFINITE")
					&& colShipNode.contains(oTmpShipNode.getShip_Node())) {
				colShipNode.remove(oTmpShipNode.getShip_Node());
			} else {
				shipNodes.put(oTmpShipNode.getShip_Node(), oTmpShipNode
						.getInventorytype());
			}
		}

		for (Iterator i = colShipNode.iterator(); i.hasNext();) {
			String sShipNode = (String) i.next();

			String sInventoryType = null;

			if (shipNodes.containsKey(sShipNode)) {
				sInventoryType = shipNodes.get(sShipNode);
			} else {
				sInventoryType = getInstance()
						.getShipNode(oEnv, oInv, sShipNode).getInventorytype();
			}
			if (YFCUtils.equals(sInventoryType, "INFINITE")) {
				// Under node control, controlled nodes get no infinite supply.
				if (oInv.bConsiderInventoryNodeControl) {
					if (!oInv.colInvNodeControlNodes.contains(sShipNode)) {
						YDate tFirstAvailableDate = checkFirstAvailableDate(
								oEnv, oInv, sShipNode);
						List colSupply = constructSupplyListFromShipNode(oEnv,
								oInv, sShipNode, tFirstAvailableDate);
						bAddedRows = true;
						oInv.colSupply.addAll(colSupply);

					}
				} else {
					YDate tFirstAvailableDate = checkFirstAvailableDate(oEnv,
							oInv, sShipNode);
					List colSupply = constructSupplyListFromShipNode(oEnv, oInv,
							sShipNode, tFirstAvailableDate);
					bAddedRows = true;
					oInv.colSupply.addAll(colSupply);

				}
			}
		}
		// Rows are appended at the end, so colSupply is sorted again, but only when something was
		// added.
		if (bAddedRows)
			sortColSupply(oInv);

		cat.endTimer("addInfiniteNodeToSupply");

	}

	/**
	 * Gets the org list for distribution.
	 * 
	 * @param oEnv
	 *            the environment
	 * @param oInv
	 *            the inv
	 * 
	 * @return the owners of the demands without a ship node, plus the
	 *         organization of oInv when no ship node is passed in
	 */
	@SuppressWarnings("unchecked")
	private HashSet getOrgListForDistribution(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv) {

		HashSet colOrganization = new HashSet();
		for (int i = 0; i < oInv.colDemand.size(); i++) {
			YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) oInv.colDemand
					.get(i);
			if (YFCUtils.isVoid(oDemand.getShipnode_Key())) {
				colOrganization.add(oDemand.getOwner_Key());
			}
		}
		if (YFCUtils.isVoid(oInv.sShipNode)) {
			colOrganization.add(oInv.sOrganizationCode);
		}

		return colOrganization;
	}

	/**
	 * Gets the sourcing structure from the config organization of the
	 * organization's primary enterprise
	 */
	@Override
	public YFSSourcingStruct getSourcingStructForOrganization(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, String sOrganization,
			String sDistributionRuleId) {
		cat.beginTimer("getSourcingStructForOrganization");

		YFS_Organization organization = YCPFactory.getCache(oEnv)
				.getOrganization(oEnv, sOrganization);
		YFS_Organization enterprise = YCPFactory.getCache(oEnv)
				.getOrganization(oEnv, organization.getPrimary_Enterprise_Key());
		// Get the config organization for supply. If set up reads from there
		// other wise it gets supply from current organization itself.
		YFS_Organization configEnterprise = getConfigOrganizationForSourcing(
				oEnv, enterprise);

		YFSSourcingStruct oSourcingStruct = null;

		if (oInv.bForGetSupplyDetails || oInv.bForGetATP) {
			oSourcingStruct = INVFactory.getInstance().getSourcingStructCache()
					.getSourcingStructForOrganization(oEnv,
							configEnterprise.getOrganization_Code(),
							sDistributionRuleId, oInv.sItemId, oInv.sUOM,
							oInv.sProductClass, oInv.sItemOrganizationCode);

		} else {
			oSourcingStruct = INVFactory.getInstance().getSourcingStructCache()
					.getSourcingStructForOrganization(oEnv,
							configEnterprise.getOrganization_Code(),
							sDistributionRuleId, oInv.sItemId, oInv.sUOM,
							oInv.sProductClass, oInv.sItemOrganizationCode);
		}

		cat.endTimer("getSourcingStructForOrganization");

		return oSourcingStruct;
	}

	/**
	 * Gets the config organization for sourcing if no rule exists on the
	 * organization
	 */
	protected YFS_Organization getConfigOrganizationForSourcing(
			YFSContext oEnv, YFS_Organization oOrganization) {

		YCPOrgConfiguration orgConfig = YCPConfigurationManager.getInstance()
				.getOrganizationListWithEntity(oEnv,
						oOrganization.getOrganization_Code(), "", "", "",
						"YFS_SOURCING_RULE_HDR", "", "");

		YFS_Organization configOrg = oOrganization;
		// The first configured organization is used. With none, the given organization supplies
		// its own sourcing rules.
		if (orgConfig.getOrgList().size() > 0) {
			configOrg = (YFS_Organization) orgConfig.getOrgList().get(0);
		}
		return configOrg;
	}

	private YDate checkFirstAvailableDate(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, String sShipNode) {

		cat.beginTimer("checkFirstAvailableDate");

		if (cat.isVerboseEnabled())
			cat.verbose(" : " + oInv);

		try {
			int iNumRecs = 0;
			// This must come before getInventorySupplyWC, which dereferences oInventoryItem.
			if (oInv.oInventoryItem == null)
				return YDate.getLowDate();

			// Supply that was already read is checked first, which avoids a database read.
			YDate firstAvail = checkFirstAvailbleInAlreadyReadSupply(oInv,
					sShipNode);
			if (firstAvail != null) {
				return firstAvail;
			}

			// Otherwise read the first INFO supply after today from the database
			PLTQueryBuilder bldr = getInventorySupplyWC(oInv, sShipNode);
			YFS_Inventory_Supply oSupply = YFS_Inventory_SupplyDBHome
					.getInstance().selectWithWhere(oEnv, bldr);

			// The additional supply table is read only when the main table has no match, and the
			// same where clause is used for both. The low date is returned when neither has a
			// match.
			if (oSupply == null) {
				YFS_Inventory_Supply_Addnl oSupplyAddnl = YFS_Inventory_Supply_AddnlDBHome
						.getInstance().selectWithWhere(oEnv, bldr);
				if (oSupplyAddnl != null)
					return oSupplyAddnl.getEta();
			}

			if (oSupply != null) {
				return oSupply.getEta();
			} else {
				return YDate.getLowDate();

			}

		} finally {
			cat.endTimer("checkFirstAvailableDate");
		}
	}

	static PLTQueryBuilder getInventorySupplyWC(YFS_INVENTORY_MAIN_STRUCT oInv,
			String sShipNode) {
		PLTQueryBuilder bldr = new PLTQueryBuilder(
				(YFCEntityDBHome) YFS_Inventory_SupplyDBHome.getInstance());

		bldr.appendString("INVENTORY_ITEM_KEY", "=",
				oInv.oInventoryItem.getInventory_Item_Key());

		bldr.appendAND().appendString("SHIPNODE_KEY", "=", sShipNode);

		// The comparison is strict, so INFO supply dated today is not picked up.
		bldr.appendAND().appendYDate("ETA", ">", oInv.tToday);

		bldr.append(" AND SUPPLY_TYPE = 'INFO'");
		return bldr;
	}

	/**
	 * Constructs record for infinite suppply node path
	 */
	private List constructSupplyListFromShipNode(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, String sShipNode,
			YDate tFirstAvailableDate) {
		List colReturnedSupply = new ArrayList();
		// If segmentMap is null meaning that multiple segment collection was
		// not passed
		if (oInv.mSegmentMap == null) {

			YFS_Inventory_Supply oSupply = constructSupplyFromShipNode(oEnv,
					oInv, sShipNode, tFirstAvailableDate);
			if (!YFCCommon.isVoid(oInv.sSegmentType))
				oSupply.setSegment_Type(oInv.sSegmentType);
			if (!YFCCommon.isVoid(oInv.sSegment))
				oSupply.setSegment(oInv.sSegment);
			colReturnedSupply.add(oSupply);
			cat.debug("Constructed supply for node : " + sShipNode + " Org : "
					+ oSupply.getOwner_Key() + " date : " + tFirstAvailableDate
					+ " SegmentType: " + oInv.sSegmentType + " Segment: "
					+ oInv.sSegment);
		} else {
			Set segmentTypeSet = oInv.mSegmentMap.keySet();
			if (segmentTypeSet.size() > 0) {
				for (Iterator i = segmentTypeSet.iterator(); i.hasNext();) {
					String sSegmentType = (String) i.next();
					Collection colSegments = (Collection) oInv.mSegmentMap
							.get(sSegmentType);
					if (colSegments.size() > 0) {
						for (Iterator iter = colSegments.iterator(); iter
								.hasNext();) {
							String sSegment = (String) iter.next();
							YFS_Inventory_Supply oSupply = constructSupplyFromShipNode(
									oEnv, oInv, sShipNode, tFirstAvailableDate);
							oSupply.setSegment_Type(sSegmentType);
							oSupply.setSegment(sSegment);
							colReturnedSupply.add(oSupply);
							cat
									.debug("Constructed supply for node : "
											+ sShipNode + " Org : "
											+ oSupply.getOwner_Key()
											+ " date : " + tFirstAvailableDate
											+ " SegmentType: " + sSegmentType
											+ " Segment: " + sSegment);
						}
					} else {
						YFS_Inventory_Supply oSupply = constructSupplyFromShipNode(
								oEnv, oInv, sShipNode, tFirstAvailableDate);
						oSupply.setSegment_Type(sSegmentType);
						colReturnedSupply.add(oSupply);
						cat.debug("Constructed supply for node : " + sShipNode
								+ " Org : " + oSupply.getOwner_Key()
								+ " date : " + tFirstAvailableDate
								+ " SegmentType: " + sSegmentType);
					}
				}
			} else {
				YFS_Inventory_Supply oSupply = constructSupplyFromShipNode(
						oEnv, oInv, sShipNode, tFirstAvailableDate);
				colReturnedSupply.add(oSupply);
				cat.debug("Constructed supply for node : " + sShipNode
						+ " Org : " + oSupply.getOwner_Key() + " date : "
						+ tFirstAvailableDate);
			}
		}
		return colReturnedSupply;
	}

}
