/*
 * Builds a YFSSourcingStruct that says where an item can be sourced for an organization or a
 * distribution rule. Both public entry points first resolve the item cross-reference. They then
 * read item/ship-node rows from the database, or build rows from the organization's own ship
 * nodes, and hand those rows to appendShipNodes. appendShipNodes drops rows that are not effective
 * today or are inactive, and sorts the rest into organization, external, external-priority and
 * internal maps. It uses addToMap so that an item-specific row replaces an "ALL" row for the same
 * key. inventoryIsTracked reuses the item query to look for infinite-inventory rows.
 */
package com.pelmevel.inv.business;

import com.pelmevel.inv.business.inventory.YFSItemXrefManager;
import com.pelmevel.shared.dbclasses.YFS_Item_Ship_NodeDBHome;
import com.pelmevel.shared.dbclasses.YFS_Ship_NodeDBHome;
import com.pelmevel.shared.dbi.YFS_Item_Ship_Node;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.YFSSourcingStruct;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.common.YCPConfigurationManager;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class YFSItemShipNodeManager implements YFSConsts, YFSErrors
{
	
	/**
	 * Static logger shared by every method for timers and debug or verbose output.
	 */
	private static YFCLogCategory cat = YFCLogCategory
			.instance(YFSItemShipNodeManager.class);
	/**
	 * Wildcard item id: the item query fetches these rows alongside item-specific rows, and
	 * addToMap ranks them below item-specific rows.
	 */
	private static final String ALL_ITEM_ID = "ALL";

	/**
	 * The constructor only logs; inventoryIsTracked is the only instance method, and everything
	 * else is static.
	 */
	public YFSItemShipNodeManager()  
	{
		cat.debug( "YFSItemShipNodeManager" );
	}
	public static final String getALLItemId()
	{
		return ALL_ITEM_ID;
	}

	/*
	 * Private method to organize the YFS_ITEM_YFS_SHIP_NODE rows into a YFSSourcingStruct object
	 */

	static private void appendShipNodes( YFSContext oEnv, YFSSourcingStruct oSourcingStruct, List colItemShipNodeTmp )
	{
		// Maps already on the struct are cleared first so rows from an earlier call do not linger;
		// only mapShipNodeInternal is created up front, and the other maps are created lazily when
		// a row first lands in them.
		cat.beginTimer("appendShipNodes");
		try
		{
			YFS_Organization oOrganization = null;
			
			if ( oSourcingStruct.mapShipNodeInternal != null )
				oSourcingStruct.mapShipNodeInternal.clear();
			else
				oSourcingStruct.mapShipNodeInternal = new HashMap();
	
			if ( oSourcingStruct.mapShipNodeExternal != null )
				oSourcingStruct.mapShipNodeExternal.clear();
			
			
			if ( oSourcingStruct.mapShipNodeExternalForPriority != null )
				oSourcingStruct.mapShipNodeExternalForPriority.clear();
	
			if ( oSourcingStruct.mapOrganization != null )
				oSourcingStruct.mapOrganization.clear();
	
			YFS_Ship_Node oNode = null;
			
			Iterator i=colItemShipNodeTmp.iterator();
			while(i.hasNext()) {
				YFS_Item_Ship_Node IterItemShipNodeTmp = (YFS_Item_Ship_Node)i.next();
				// Skip rows that are not effective today or are inactive
				YDate oToday = YDate.newDate(oEnv.getDBDate().getTime());
				// Rows that start after today, end before today or are flagged N are skipped;
				// today comes from the database date, not the JVM clock.
				if ( ( IterItemShipNodeTmp.getEffective_Start_Date().after ( oToday ) )
				|| ( IterItemShipNodeTmp.getEffective_End_Date().before ( oToday ) )
				|| ( "N".equals( IterItemShipNodeTmp.getActive_Flag() )))
				{
					continue;
				}
	
				// A row with no ship node key stands for a whole organization and is keyed by its
				// source organization, not by a node.
				if ( YFCUtils.isVoid( IterItemShipNodeTmp.getShipnode_Key() ) )	// Organization row
				{
					oOrganization = (YFS_Organization) YCPFactory.getInstance().getOrganization( oEnv, IterItemShipNodeTmp.getSource_From_Organization() );
					if ( oSourcingStruct.mapOrganization == null )
					{
						oSourcingStruct.mapOrganization = new HashMap();
					}				
					addToMap( oSourcingStruct.mapOrganization, IterItemShipNodeTmp.getSource_From_Organization(), IterItemShipNodeTmp );
					continue;
				}
				else
				{
					// Without a source organization, the ship node's owner decides whether
					// inventory is external; otherwise the source organization decides.
					if ( YFCUtils.isVoid( IterItemShipNodeTmp.getSource_From_Organization() ) )
					{											
						oNode = YCPFactory.getInstance().getShipNode(oEnv, IterItemShipNodeTmp.getShipnode_Key());
						oOrganization = (YFS_Organization)YCPFactory.getInstance().getOrganization(oEnv, oNode.getOwner_Key());
					}
					else
					{
						oOrganization = (YFS_Organization) YCPFactory.getInstance().getOrganization( oEnv, IterItemShipNodeTmp.getSource_From_Organization() );
					}
					// Nodes of organizations that keep inventory externally go into one of the two
					// external maps; all other nodes go into mapShipNodeInternal.
					if ( YFCUtils.equals( "Y", oOrganization.getInventory_Kept_Externally() ))
					{
						// Created here so the containsKey check below never runs against a null
						// map.
						if ( oSourcingStruct.mapOrganization == null )
						{
							oSourcingStruct.mapOrganization = new HashMap();
						}				
	
	
						//Check if the coresponding organization is a part of the mapOrganization instance variable
						//If yes, then add the ship node to mapShipNodeExternalForPriority, else add to mapShipNodeExternal
						if(!oSourcingStruct.mapOrganization.containsKey(IterItemShipNodeTmp.getSource_From_Organization())){
							// The containsKey check only sees organization rows already met in
							// this loop, so which external map a node lands in depends on row
							// order, which the query sets by SHIPNODE_KEY.
							if ( oSourcingStruct.mapShipNodeExternal == null )
							{
								oSourcingStruct.mapShipNodeExternal = new HashMap();
							}
							addToMap( oSourcingStruct.mapShipNodeExternal, IterItemShipNodeTmp.getShipnode_Key(), IterItemShipNodeTmp );
						}else{
							
							if ( oSourcingStruct.mapShipNodeExternalForPriority == null )
							{
								oSourcingStruct.mapShipNodeExternalForPriority = new HashMap();
							}
							addToMap( oSourcingStruct.mapShipNodeExternalForPriority, IterItemShipNodeTmp.getShipnode_Key(), IterItemShipNodeTmp );
						}
					}
					else
					{
						if ( oSourcingStruct.mapShipNodeInternal == null )
						{
							oSourcingStruct.mapShipNodeInternal = new HashMap();
						}
						addToMap(oSourcingStruct.mapShipNodeInternal, IterItemShipNodeTmp.getShipnode_Key(), IterItemShipNodeTmp );
					}
				}
			}
	
			// Now add InternalSourcedShipNodes to the Sourcing Struct
			oSourcingStruct.colItemShipNode = new ArrayList();
			// colItemShipNode is replaced with a fresh list on each call and filled from the
			// struct's internal-sourced collection.
			oSourcingStruct.colItemShipNode.addAll(oSourcingStruct.getInternalSourcedShipNodeCollection());
		}
		finally{
			// The timer is ended in finally so it stops even when an organization or ship node
			// lookup throws.
			cat.endTimer("appendShipNodes");
		}
	}
	

	/*
	 * Private method to insure we keep the highest ranking override of the sourcing info
	 */

	static private void addToMap( Map mapInput, String Key, YFS_Item_Ship_Node oNew )
	{
		// The first row for a key stays, except that an item-specific row replaces an existing ALL
		// row; a later ALL row never replaces anything, and between two specific rows the first is
		// kept. Example: rows ALL then ITEM1 for node N1 leave ITEM1, and ITEM1 then ALL also
		// leave ITEM1.
		if ( mapInput.containsKey( Key ) )
		{
			if (! YFCUtils.equals( oNew.getItem_Id(), getALLItemId() ) )
			{
				YFS_Item_Ship_Node oOriginal = (YFS_Item_Ship_Node) mapInput.get( Key );
				if (YFCUtils.equals( oOriginal.getItem_Id() , getALLItemId() ) )
				{
					mapInput.put( Key, oNew );
				}
			}
		}
		else
		{
			mapInput.put( Key, oNew );
		}
	}
		public boolean inventoryIsTracked(YFSContext oEnv, String sItem,String sShipNode)
		{

		// Rows for the item are read for the ship node's owner; any infinite-inventory row means
		// inventory is not tracked.
		List lstItemShipNodes = new ArrayList();	 
		
		// Passing null as the rule makes getShipNodesForItem match DISTRIBUTION_RULE_ID against a
		// single space; unlike in appendShipNodes, rows here are not filtered by effective date or
		// active flag.
		lstItemShipNodes = getShipNodesForItem(oEnv,sItem,YCPFactory.getInstance().getShipNode(oEnv, sShipNode).getOwner_Key(),null);
		for (int i = 0; i < lstItemShipNodes.size(); i++)	 
		{		 
			YFS_Item_Ship_Node oItemShipNode = (YFS_Item_Ship_Node) lstItemShipNodes.get(i);		 
			if (YFCUtils.equals("INFINITE",oItemShipNode.getInventorytype()))		 
			{		  
				return false;		 
			}		 
		}		 
		// Also reached when no rows are found, so an item with no rows counts as tracked.
		return true; 
		}

		private static List getShipNodesForItem(YFSContext oEnv, String ItemId,String sOrganization, String sDistributionRuleId) {

			List oResultLst = null;

			cat.beginTimer("getShipNodesForItem");
			if (YFCLogManager.verboseEnabled) {
				cat.verbose("Parameters :" + ItemId + " : " + sOrganization
						+ sDistributionRuleId);
			}
			try {
				// A void rule becomes a single space, so the query always compares against a
				// non-empty value.
				if (YFCUtils.isVoid(sDistributionRuleId))
				{
					sDistributionRuleId = " ";
				}

				PLTQueryBuilder sConfigMrgWhereClause = null;
				PLTQueryBuilder sWhereClause = null;
				// The configuration manager supplies the organization condition, which
				// getItemShipNodeListWC ANDs into the item query.
				sConfigMrgWhereClause = YCPConfigurationManager.getInstance()
							.getWhereClauseForConfigTablesPS(oEnv,
									sOrganization, null, null, null,
									YFS_Item_Ship_NodeDBHome.getInstance());

					sWhereClause = getItemShipNodeListWC(ItemId, sDistributionRuleId,
							sConfigMrgWhereClause);


				// At most 9999 rows are read.
				List colItemShipNodeTmp = (List) YFS_Item_Ship_NodeDBHome
						.getInstance().listWithWhere(oEnv, sWhereClause, 9999);
				oResultLst = colItemShipNodeTmp;
			}
			finally {
				cat.endTimer("getShipNodesForItem");
			}
			return oResultLst;
		}

	static PLTQueryBuilder getItemShipNodeListWC(String ItemId,
			String sDistributionRuleId, PLTQueryBuilder sConfigMrgWhereClause) {

		// Builds (ITEM_ID = item OR ITEM_ID = 'ALL') AND config clause AND DISTRIBUTION_RULE_ID =
		// rule, ordered by SHIPNODE_KEY, so both specific and wildcard rows arrive for addToMap to
		// rank.
		PLTQueryBuilder qBldr = new PLTQueryBuilder(
				YFS_Item_Ship_NodeDBHome.getInstance());
		qBldr.appendOpenParenthesis().appendString("ITEM_ID", "=", ItemId);
		qBldr.appendOR().appendString("ITEM_ID", "=", ALL_ITEM_ID);
		qBldr.appendCloseParenthesis().appendAND();
		qBldr.appendQueryBuilder(sConfigMrgWhereClause);
		qBldr.appendAND().appendString("DISTRIBUTION_RULE_ID", "=",
				sDistributionRuleId);
		qBldr.appendOrderBy("SHIPNODE_KEY");
		return qBldr;

	}

	/*
	 * Add organization/ship node / item records to the ItemShipNode collection for inventory kept at organization level
	*/

   private static List getShipNodesForOrg( YFSContext oEnv, String sOrganization )
   {
       	cat.beginTimer("getShipNodesForOrg");
       	if ( YFCLogManager.verboseEnabled )
	   {
		   cat.verbose( "Parameters : " + sOrganization );
	   }
       	try
       	{
        	// Reads up to 9999 ship nodes whose OWNER_KEY is the organization.
        	PLTQueryBuilder sWhereClause = getShipNodeListWC( sOrganization );
            List colShipNode = (List)YFS_Ship_NodeDBHome.getInstance().listWithWhere(oEnv, sWhereClause, 9999);

            YFS_Item_Ship_Node oItemShipNode;
            YFS_Ship_Node oShipNode;
            List colItemShipNode = new ArrayList();
            // Each ship node becomes an ALL-item row with priority 0, an effective range from the
            // low date to the high date and active flag Y, so appendShipNodes never skips it by
            // date or flag.
            for ( int i = 0; i < colShipNode.size(); i++ )
            {
            	oShipNode = (YFS_Ship_Node) colShipNode.get( i );
            	oItemShipNode = YFS_Item_Ship_Node.newInstance( oEnv);
            	oItemShipNode.setItem_Id( getALLItemId() );
            	oItemShipNode.setItem_Type( getALLItemId() );
            	// Source_From_Organization is left unset, so appendShipNodes takes the
            	// organization from this node's owner.
            	oItemShipNode.setShipnode_Key( oShipNode.getShipnode_Key() );
            	oItemShipNode.setPriority(0.0);
            	oItemShipNode.setOwner_Key(sOrganization);
            	oItemShipNode.setEffective_Start_Date( YDate.getLowDate() );
            	oItemShipNode.setEffective_End_Date( YDate.getHighDate() );
            	oItemShipNode.setActive_Flag( "Y" );
            	colItemShipNode.add( oItemShipNode );
            }
            return colItemShipNode;
       	}
       	finally
       	{
       		cat.endTimer("getShipNodesForOrg");
       	}
   }
    
    
	static PLTQueryBuilder getShipNodeListWC( String sOrganization  )
	{
		
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Ship_NodeDBHome.getInstance());
		// Only the owner is filtered on; rows come back ordered by SHIPNODE_KEY like the item
		// query.
		qBldr.appendString("OWNER_KEY", "=", sOrganization);
		qBldr.appendOrderBy("SHIPNODE_KEY");
		return qBldr;		
	}
    
	public static YFSSourcingStruct getSourcingStructForOrganization( YFSContext oEnv, String sOrganization, String sDistributionRuleId, String sItemId, String sUOM, String sProductClass, String sItemOrganization )
	{		
		cat.beginTimer("getSourcingStructForOrganization");
		
		cat.debug("sOrganization: " + sOrganization);
		cat.debug("sDistributionRuleId: " + sDistributionRuleId);
		cat.debug("sItemId: " + sItemId);
		cat.debug("sUOM: " + sUOM);
		cat.debug("sProductClass: " + sProductClass);
		cat.debug("sItemOrganization: " + sItemOrganization);
		
		YFS_Organization oOrganization = (YFS_Organization) YCPFactory.getInstance().getOrganization( oEnv, sOrganization);
		YFSSourcingStruct oSourcingStruct = new YFSSourcingStruct();
		
		oSourcingStruct.sOrganizationCode = sOrganization;
		// The cross-reference supplies the item id and organization code used for every later
		// lookup, which can differ from sItemId and sOrganization.
		oSourcingStruct.oItemXref = YFSItemXrefManager.getItemXref( oEnv, sItemOrganization, sItemId, sUOM, sProductClass, sOrganization,oOrganization );
		
		cat.debug("SourcingStruct.oItemXref.sItemId: " + oSourcingStruct.oItemXref.sItemId);
		cat.debug("oSourcingStruct.oItemXref.sOrganizationCode: " + oSourcingStruct.oItemXref.sOrganizationCode);
		
		// When the organization does not keep sourcing and no rule is given, sourcing comes from
		// the organization itself; otherwise item/ship-node rows for the rule are read.
		if ( !YFCUtils.equals( oOrganization.getIs_Sourcing_Kept(), "Y" ) && YFCCommon.isVoid(sDistributionRuleId) )
		{
			// For external inventory, one organization row with only Source_From_Organization set
			// goes into mapOrganization; appendShipNodes is not called, so colItemShipNode and the
			// ship-node maps stay as the new struct has them.
			if (YFCUtils.equals(oOrganization.getInventory_Kept_Externally(), "Y" ) )
			{
				YFS_Item_Ship_Node o = YFS_Item_Ship_Node.newInstance( oEnv);
				o.setSource_From_Organization(oOrganization.getOrganization_Code() );
				if ( oSourcingStruct.mapOrganization == null )
				{
					oSourcingStruct.mapOrganization = new HashMap();
				}				
				addToMap( oSourcingStruct.mapOrganization, o.getSource_From_Organization(), o );
			}
			else
			{
				// Otherwise every ship node owned by the cross-reference organization becomes an
				// ALL row.
				List colItemShipNodeTmp = getShipNodesForOrg(oEnv, oSourcingStruct.oItemXref.sOrganizationCode);
				appendShipNodes( oEnv, oSourcingStruct, colItemShipNodeTmp );
			}
		}
		else
		{
			List colItemShipNodeTmp =getShipNodesForItem(oEnv, oSourcingStruct.oItemXref.sItemId, oSourcingStruct.oItemXref.sOrganizationCode, sDistributionRuleId);
			appendShipNodes( oEnv, oSourcingStruct, colItemShipNodeTmp );
		}
		cat.endTimer("getSourcingStructForOrganization");
		return oSourcingStruct;
	}
    
	public static YFSSourcingStruct getSourcingStructForDistributionRule( YFSContext oEnv, String sOrganization, String sDistributionRuleId, String sItemId, String sUOM, String sProductClass, String sItemOrganization )
	{
		cat.beginTimer("getSourcingStructForDistributionRule");
		
		cat.debug("sOrganization: " + sOrganization);
		cat.debug("sDistributionRuleId: " + sDistributionRuleId);
		cat.debug("sItemId: " + sItemId);
		cat.debug("sUOM: " + sUOM);
		cat.debug("sProductClass: " + sProductClass);
		cat.debug("sItemOrganization: " + sItemOrganization);
		
		YFS_Organization oOrganization = (YFS_Organization) YCPFactory.getInstance().getOrganization( oEnv, sOrganization);
		YFSSourcingStruct oSourcingStruct = new YFSSourcingStruct();

		oSourcingStruct.sOrganizationCode = sOrganization;
		oSourcingStruct.oItemXref = YFSItemXrefManager.getItemXref( oEnv, sItemOrganization, sItemId, sUOM, sProductClass, sOrganization,oOrganization );
		
		cat.debug("SourcingStruct.oItemXref.sItemId: " + oSourcingStruct.oItemXref.sItemId);
		cat.debug("oSourcingStruct.oItemXref.sOrganizationCode: " + oSourcingStruct.oItemXref.sOrganizationCode);
		
		// Unlike getSourcingStructForOrganization, item rows are always read here, whatever the
		// organization's sourcing and inventory flags.
		List colItemShipNodeTmp = getShipNodesForItem( oEnv,oSourcingStruct.oItemXref.sItemId,oSourcingStruct.oItemXref.sOrganizationCode, sDistributionRuleId );
		appendShipNodes( oEnv, oSourcingStruct, colItemShipNodeTmp );
		cat.endTimer("getSourcingStructForDistributionRule");
		return oSourcingStruct;
	}

}
