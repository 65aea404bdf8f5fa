/*
 * Applies inventory changes to supply, demand, tag, audit and activity records. It takes three
 * kinds of input: future-inventory XML keyed by ship node, adjustInventory documents or single
 * update structs, and ownership transfers, along with demand changes from other callers. XML entry
 * points parse each Item into a YFS_INVENTORY_MAIN_STRUCT and a YFS_INVENTORY_UPDATE_STRUCT
 * through getInvStruct and fillUpdateStructFromElement. adjustInventory then resolves item and tag
 * details, locks, and either reduces a "from" supply and increases a "to" supply or sets an
 * absolute quantity, all through updateSupply, before recording cost, audit and events. Working
 * data travels in those structs and in the "INV" transaction cache. When the mass-adjust driver is
 * enabled it receives the writes in place of direct inserts, updates and deletes, and the bLock
 * and hot-SKU flags decide between locked rows, unlocked updates and additional-table inserts.
 */
package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_AddnlDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Type;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.inv.INVRuleDefn;
import com.pelmevel.shared.inv.INVTransactionCache;
import com.pelmevel.shared.inv.YFSInventoryUpdate;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.inv.YFS_INVENTORY_UPDATE_STRUCT;
import com.pelmevel.shared.omp.OMPFactory;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNode;
import com.pelmevel.yfc.dom.YFCNodeList;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.dblaypgm.YFSDBHome;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.sql.SQLException;
import java.sql.Statement;
import com.pelmevel.inv.business.inventory.costing.YFSInventoryCostManager;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVInventoryEventDataManager;
import com.pelmevel.ycp.business.cache.YSCRuleCacheManager;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import java.util.List;
import java.util.Map;
import com.pelmevel.inv.business.inventory.db.endpoint.nodecontrol.NodeControlEndpoints;
import com.pelmevel.shared.dbi.YFS_Inventory_Audit;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Node_Control;
import com.pelmevel.shared.dbi.YFS_Inventory_Org_Relationship;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Item_Tag;
import com.pelmevel.yfs.core.YFSEventManager;
import com.pelmevel.ysc.util.AbstractWhereClause;
import com.pelmevel.ysc.util.UnifiedStatements;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import com.pelmevel.shared.dbclasses.YFS_Inventory_TagDBHome;
import com.pelmevel.shared.dbi.YFS_Order_Line_Schedule;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.util.YCPUtils;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.util.YFCErrorDetails;
import com.pelmevel.yfs.japi.YFSUserExitException;
import com.pelmevel.yfs.japi.ue.YFSGetTagNoUE;
import java.util.HashMap;
import com.pelmevel.yfc.util.YFCDate;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.yfs.core.YFSEntityDBHome;
import java.sql.ResultSet;
import com.google.common.base.Optional;
import com.pelmevel.inv.business.inventory.hotsku.YFSAvailHotSkuManager;
import com.pelmevel.inv.core.INVItemNodeVelocityCacheImpl;
import com.pelmevel.inv.core.INVItemNodeVelocityDumpCacheImpl;
import com.pelmevel.inv.core.jvmcache.entity.inventory.considerations.YFSInventoryConsiderationsAllJVMCache;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Addnl;
import com.pelmevel.yfs.core.YFSSystem;
import java.util.Collections;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.yfc.dblayer.YFCDBException;
import com.pelmevel.inv.business.resourcepool.INVNodeCapacityAdjustmentStructImpl;
import com.pelmevel.shared.dbclasses.YFS_Inventory_DemandDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Demand_DtlsDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand_Addnl;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand_Dtls;
import com.pelmevel.shared.inv.INVNodeCapacityAdjustmentStruct;
import java.util.HashSet;
import com.pelmevel.shared.dbclasses.YFS_Order_HeaderDBHome;
import com.pelmevel.shared.dbclasses.YFS_Order_LineDBHome;
import com.pelmevel.shared.dbclasses.YFS_ShipmentDBHome;
import com.pelmevel.shared.dbi.YFS_Common_Code;
import com.pelmevel.shared.dbi.YFS_Inventory_Activity;
import com.pelmevel.shared.dbi.YFS_Inventory_Alerts;
import com.pelmevel.shared.dbi.YFS_Inventory_Monitor_Rules;
import com.pelmevel.shared.dbi.YFS_Order_Header;
import com.pelmevel.shared.dbi.YFS_Order_Line;
import com.pelmevel.shared.dbi.YFS_Shipment;
import com.pelmevel.shared.ysc.YSCFactory;
import com.pelmevel.yfc.dblayer.SCIndexedEntityList;
import com.pelmevel.yfc.util.YFCDateUtils;
import com.ibm.sterling.afc.cassandra.PLTCassandraQueryBuilder;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ActivityDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_AlertsDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_TypeDBHome;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.inv.YFS_INVENTORY_TRANSFER_STRUCT;
import java.util.Arrays;
import java.util.Collection;
import com.pelmevel.shared.dbi.YFS_Inventory_Ownership_Transfer_Record;
import com.pelmevel.shared.ycp.sim.YCPSIMApiManager;

/**
 * Keeps no per-call instance state: its only fields are static (the logger, the singleton and the
 * activity column set), and all working data is passed in the struct parameters. That lets the one
 * shared instance from getInstance serve every caller.
 */
public class YFSInventoryUpdateImpl 
	 	implements YFSInventoryUpdate,YFSDatabaseTypes, YFSConsts, YFSAPILiterals, YFSErrors, YFSTransactionEvents,YFSRulesDefn, INVRuleDefn
{


	/**
	 * Shared logger; most public methods pair beginTimer with an endTimer in a finally block so
	 * the timer closes even when a YFCException escapes.
	 */
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSInventoryUpdateImpl.class);
	
    /**
     * Created eagerly at class load; the static setToSupplyDefaults reaches the instance method
     * getShelfLifeDate through getInstance.
     */
    private static YFSInventoryUpdateImpl _instance = new YFSInventoryUpdateImpl();
    
    public static YFSInventoryUpdateImpl getInstance()
    {
        return _instance;
    }
	
	/**
	 * Same work as the String overload, but the caller has already parsed the document, so the
	 * root element goes straight to processUpdates.
	 */
	@Override
	public void updateFutureInventory( YFSContext oEnv, YFCDocument inDoc )
	{
		cat.beginTimer("updateFutureInventory");
		try
		{
			YFCNode rootNode = inDoc.getDocumentElement();
			
			processUpdates(oEnv, rootNode);
		}
		finally
		{
			cat.endTimer("updateFutureInventory");
		}
	}
	
	/**
	 * Parse the XML and process the various XML Tags and perform the respective actions.
	 * @param oEnv
	 * @param inXMLBuf
	 * @param eBufType
	 */
	public void updateFutureInventory( YFSContext oEnv, String inXMLBuf, int eBufType)
	{
		// The timer wraps parsing as well as processing, so its measured time includes XML parsing
		// of the buffer.
		cat.beginTimer("updateFutureInventory");
		try
		{
			// eBufType is only written to the verbose log; the buffer is always parsed as XML
			// whatever its value.
			if( cat.isVerboseEnabled() )
				cat.verbose(inXMLBuf + ":" + String.valueOf(eBufType));
		
			// A malformed buffer fails here, inside the try, so the finally still ends the timer
			// before the parse error propagates.
			YFCNode rootNode =
				YFCDocument.getDocumentFor(inXMLBuf).getDocumentElement();
	        processUpdates(oEnv, rootNode);
		}
		finally
		{
			cat.endTimer("updateFutureInventory");
		}        
	}
	
	/**
	 * Process the in DOM after populating the in structure.
	 */
	public void processUpdates(YFSContext oEnv, YFCNode rootNode)
	{
		// Walks one ShipNode element: an optional full wipe of future supply at the node, then,
		// for each Item child, removals followed by augments.
		cat.beginTimer("processUpdates");
		
		try 
		{
			if( cat.isVerboseEnabled() )
				cat.verbose(": " + rootNode);

			// A root that is not an element named ShipNode makes the method return without any
			// change or error, so a wrong document is silently ignored.
			YFCNode nodeItem;
			// node type 1 is an element node
			if(rootNode.getNodeType() != 1 ||
					!YFCUtils.equals(rootNode.getNodeName(), "ShipNode"))	
				return;
			YFCElement tmpElement = (YFCElement) rootNode;
			
			// The ship node is mandatory because every delete and every supply written below is
			// keyed by it; a blank value throws YFS10151.
			String sShipNode = tmpElement.getAttribute("ShipNode");

			if (YFCUtils.isVoid(sShipNode))
				throw new YFCException("YFS10151", "");
			
			// This organization is passed on as the item organization; getInvStruct uses it only
			// when the Item carries no organization of its own and the node owner cannot be used.
			String sItemOrganization = tmpElement.getAttribute("OrganizationCode");
			
			// With RemoveAllPreviousInformation="Y" the node's future supply is wiped once up
			// front, and per-item Remove processing is then skipped because nothing is left to
			// remove.
			boolean bDeleteAll = YFCUtils.equals(tmpElement.getAttribute("RemoveAllPreviousInformation"), "Y");
			if (bDeleteAll)
				deleteFutureInventoryForShipNode(oEnv, sShipNode);

			
			//We now process each of the item records
			for(nodeItem = rootNode.getFirstChild(); nodeItem != null; nodeItem = nodeItem.getNextSibling())
			{
				// Text, comments and any element other than Item are skipped, so unrelated
				// children of ShipNode are tolerated.
				if( nodeItem.getNodeType() != 1 ||
						!YFCUtils.equals(nodeItem.getNodeName(), "Item") )
					continue;

				tmpElement = (YFCElement) nodeItem;

				// Remove runs before Augment for the same Item, so one message can replace an
				// item's future supply: matching rows are deleted first and the new SupplyDetails
				// are added after.
				if (!bDeleteAll)
					RemoveFutureInventory(oEnv, (YFCElement) nodeItem, sShipNode, sItemOrganization);

				AugmentFutureInventory(oEnv, (YFCElement) nodeItem, sShipNode, sItemOrganization);
			}
		}
		finally
		{
			cat.endTimer("processUpdates");
		}
	}

	/**
	 * On request delete all future inventory records for the specified ship node.
	 */
	public void deleteFutureInventoryForShipNode(YFSContext oEnv, String sShipNode)
	{
		String stDeleteTime = YFCEntityDBHome.formatTimestamp(YDate.getLowDate());	

		// Deletes every row at the node whose ETA differs from YDate.getLowDate(); rows carrying
		// exactly that date are kept.
		PLTQueryBuilder pltQueryBuilder = new PLTQueryBuilder();
		pltQueryBuilder.appendString("SHIPNODE_KEY","=",sShipNode);
		pltQueryBuilder.appendAND();
		pltQueryBuilder.appendYDate("ETA","<>",YDate.getLowDate());

		// The same where clause is applied to both the supply table and the supply additional
		// table, so neither keeps future rows for the node.
		YFS_Inventory_SupplyDBHome.getInstance().deleteWithWhere(oEnv,pltQueryBuilder);
		YFS_Inventory_Supply_AddnlDBHome.getInstance().deleteWithWhere(oEnv,pltQueryBuilder);
	}

		
	/**
	 * Remove supplies from Node+Item
	 */
	public void RemoveFutureInventory(YFSContext oEnv, YFCElement eItem, String sShipNode, String sItemOrganization)
	{
		// With no Remove elements under the Item there is nothing to delete, and the method
		// returns before building any inventory struct.
		YFCNodeList lstRemovals = eItem.getElementsByTagName("Remove");
		if(lstRemovals.getLength() <= 0)
			return;


		String sItemID = eItem.getAttribute("ItemID");

		// An Item with an empty ItemID is skipped silently here, while AugmentFutureInventory
		// throws YFS10047 for the same input.
		if (YFCUtils.equals(sItemID,""))
			return;

		// Removal needs the inventory item key for its where clause, so an unknown item throws
		// YFS10345 carrying the organization, item, product class and unit of measure from the
		// input.
		YFS_INVENTORY_MAIN_STRUCT oInv = getInvStruct(oEnv, sShipNode,sItemOrganization, eItem);
		if (oInv.oInventoryItem == null)
		{
			YFCException ex = new YFCException("YFS10345");
			ex.setAttribute( "OrganizationCode",
					eItem.getAttribute("OrganizationCode") );
			ex.setAttribute("ItemID",
					eItem.getAttribute("ItemID") );
			ex.setAttribute("ProductClass",
					eItem.getAttribute("ProductClass") );
			ex.setAttribute("UnitOfMeasure",
					eItem.getAttribute("UnitOfMeasure") );
			throw ex;
		}

		// Item details are read through the organization item cross-reference filled on the
		// struct. They feed the tag capture check in formSqlRemoveFutureInventory and the IBA
		// checks below.
		oInv.oItem = YCMFactory.getInstance().getItemFactory().getItemDetails(
                oEnv, 
                oInv.oInventoryOrgItemXref.sOrganizationCode,
                oInv.oInventoryOrgItemXref.sItemId,
                oInv.oInventoryOrgItemXref.sProductClass,
                oInv.oInventoryOrgItemXref.sUOM);

		String stDeleteTime = YFCEntityDBHome.formatTimestamp(YDate.getLowDate());	

		//prepare a query with all the common constraints from the items array 
		PLTQueryBuilder commonConstQBldr = new PLTQueryBuilder()
							.appendString("SHIPNODE_KEY","=",sShipNode)
							.appendAND()
							.appendString("INVENTORY_ITEM_KEY","=",oInv.oInventoryItem.getInventory_Item_Key())
							.appendAND()
							.appendYDate("ETA","<>",YDate.getLowDate());
	
		// Two raw DELETE statements share the node, inventory item and non-low-ETA conditions. The
		// conditions for each SupplyDetails are appended to them later as readable text.
		PLTQueryBuilder qBldrConstSQL = new PLTQueryBuilder(false)
							.append("DELETE FROM YFS_INVENTORY_SUPPLY")
							.appendQueryBuilder(commonConstQBldr);

		PLTQueryBuilder qBldrConstAddnlSQL = new PLTQueryBuilder(false)
							.append("DELETE FROM YFS_INVENTORY_SUPPLY_ADDNL")
							.appendQueryBuilder(commonConstQBldr);
				
		Statement stmt = null;		

		try
		{				
			// One JDBC statement on the supply entity's connection runs every delete for this Item
			// and is closed in the finally block.
			stmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv, (YFCEntityDBHome) YFS_Inventory_SupplyDBHome.getInstance()).createStatement();	

			// Holds only the result for the last SupplyDetails processed, and it gates the
			// monitor-rule activity update after the loops. formSqlRemoveFutureInventory returns
			// true on every path, so every SupplyDetails produces a delete pair.
			boolean bAttributePassed = false;
			for (int i=0; i<lstRemovals.getLength(); i++)
            {
                YFCElement eRemovalElement = (YFCElement) lstRemovals.item(i);
                YFCNodeList lstSupplies = eRemovalElement.getElementsByTagName("SupplyDetails");
                if(lstSupplies != null)
                {
                    // Reset for each Remove element, so IBA is triggered at most once per Remove
                    // element even when several of its SupplyDetails qualify.
                    boolean IBATriggerUpdated = false;
                    for(int j = 0; j < lstSupplies.getLength(); j++)
                    {
                        // Query Builder for attribute Conditions
                        PLTQueryBuilder qBldr = new PLTQueryBuilder(false);

                        // A fresh builder per SupplyDetails keeps one removal's conditions from
                        // leaking into the next delete.
                        bAttributePassed = formSqlRemoveFutureInventory(oEnv, sShipNode, oInv,(YFCElement)lstSupplies.item(j), qBldr );

					
                        if (bAttributePassed)
                        {
                            // The attribute clause starts with AND because
                            // formSqlRemoveFutureInventory prefixes every condition with
                            // appendAND. Appending it to the constant clause therefore yields one
                            // valid WHERE.
                            String sSupplyDeleteSql = qBldrConstSQL.getReadableWhereClause(true) + qBldr.getReadableWhereClause(true);
                            String sSupplyAddnlDeleteSql = qBldrConstAddnlSQL.getReadableWhereClause(true) + qBldr.getReadableWhereClause(true);

                            cat.debug("**********sSupplyDeleteSql: " + sSupplyDeleteSql);
                            cat.debug("**********sSupplyAddnlDeleteSql: " + sSupplyAddnlDeleteSql);
						
                            // Both tables receive the same conditions, so a removal clears
                            // matching rows from the supply table and from the additional table
                            // alike.
                            stmt.executeUpdate(sSupplyDeleteSql);
                            stmt.executeUpdate(sSupplyAddnlDeleteSql);
						
                            if(!IBATriggerUpdated)
                            {
                                // IBA is considered only when the SupplyDetails names a
                                // SupplyType, because the trigger flag comes from that supply
                                // type's definition.
                                String sSupplyType = ((YFCElement)lstSupplies.item(j)).getAttribute("SupplyType");
                                if(!YFCCommon.isVoid(sSupplyType))
                                {
                                    // readUseIBARules only ever sets bUseIBARule to true, so
                                    // calling it again for later SupplyDetails cannot turn it off.
                                    readUseIBARules(oEnv, oInv);
                                    if(oInv.bUseIBARule && isIBAAllowed( oEnv, oInv.oItem, sShipNode ))
                                    {
                                        YFS_Inventory_Supply_Type supplyType = INVInventoryConfigHolder.getInstance(oEnv).getSupplyDefinition(oEnv, sSupplyType);
                                        if(YFCCommon.equals(supplyType.getTrigger_Item_Based_Allocation(), "Y"))
                                        {
                                            OMPFactory.getInstance().getIBATriggerManager().triggerIBARunRequired(
                                                oEnv, 
                                                oInv.oInventoryItem.getOrganization_Code(), 
                                                oInv.oInventoryItem.getItem_Id(), 
                                                oInv.oInventoryItem.getUom(), 
                                                oInv.oInventoryItem.getProduct_Class(), 
                                                sShipNode);

                                            IBATriggerUpdated = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }  		
			//execute the monitor rules if the monitor rules exist and attribute condition passes
			readMonitorRulesBasedOnRules(oEnv, oInv);
            // True when either the item-level or the node-level monitor rule is loaded and not
            // disabled.
            boolean bMonRuleExists = (oInv.oInvMonitorRule != null && !YFCCommon.equals(oInv.oInvMonitorRule.getDisable_Flag(), "Y")) || (oInv.oNodeLevelInvMonitorRule != null && !YFCCommon.equals(oInv.oNodeLevelInvMonitorRule.getDisable_Flag(), "Y"));
            if((bMonRuleExists) && bAttributePassed)
            {
                INVTransactionCache transactionCache = (INVTransactionCache)oEnv.getTransactionCache("INV");
                // Records monitoring activity for the item at the node with a fixed quantity and
                // the current database date, rather than with the amount deleted.
                transactionCache.updateActivityQuantity(oEnv, oInv.sOrganizationCode,oInv.sInventoryItemKey, oInv.sShipNode,-99.0,YDate.newDate(oEnv.getDBDate().getTime()));
            }
		}
		catch( SQLException ex )
		{
			// SQL failures from either delete are rethrown as YFCException; the statement is still
			// closed by the finally block.
			throw new YFCException( ex );
		}
		finally
		{
			YFSDBHome.closeStatement( stmt );
		}
	}

	/**
	 * Append the where clause for a delete based on one SupplyDetails element of a remove tag.
	 * @param oEnv
	 * @param sShipNode
	 * @param oInv
	 * @param eOneSupply
	 * @param qBldr builder that receives the attribute conditions
	 * @return whether the delete is to be performed
	 */
	private boolean formSqlRemoveFutureInventory(YFSContext oEnv, String sShipNode, YFS_INVENTORY_MAIN_STRUCT oInv, YFCElement eOneSupply, PLTQueryBuilder qBldr)
	{
		// Turns one SupplyDetails element into AND conditions. Each optional attribute adds a
		// condition only when present, so an element with only SupplyType deletes that type at
		// every ETA, reference and ship-by date.
		YDate FromETA = eOneSupply.getYDateAttribute("FromETA");
		YDate ToETA = eOneSupply.getYDateAttribute("ToETA");
		String sSupplyType = eOneSupply.getAttribute("SupplyType");
		String sSupplyReferenceType = eOneSupply.getAttribute("SupplyReferenceType");
		String sSupplyReference = eOneSupply.getAttribute("SupplyReference");
		String sSupplyLineReference = eOneSupply.getAttribute("SupplyLineReference");
		String sSegment = eOneSupply.getAttribute("Segment");
        String sSegmentType = eOneSupply.getAttribute("SegmentType");
		YDate ShipByDate = eOneSupply.getYDateAttribute("ShipByDate");

		if (!YFCCommon.isVoid(FromETA))
		{
			// FromETA and ToETA bound the ETA range inclusively, and either may be given alone for
			// an open-ended range.
			qBldr.appendAND().appendYDate("ETA",">=",FromETA);
		}

		if (!YFCCommon.isVoid(ToETA))
		{
			qBldr.appendAND().appendYDate("ETA","<=",ToETA);
		}

		if (!YFCUtils.isVoid(sSupplyType))
		{
			qBldr.appendAND().appendString("SUPPLY_TYPE","=",sSupplyType);
		}

		if (!YFCUtils.isVoid(sSupplyReferenceType))
		{
			qBldr.appendAND().appendString("SUPPLY_REFERENCE_TYPE", "=", sSupplyReferenceType);
		}

		if (!YFCUtils.isVoid(sSupplyReference))
		{
			qBldr.appendAND().appendString("SUPPLY_REFERENCE", "=", sSupplyReference);
		}

		if (!YFCUtils.isVoid(sSupplyLineReference))
		{
			qBldr.appendAND().appendString("SUPPLY_LINE_REFERENCE", "=", sSupplyLineReference);
		}

		if (!YFCCommon.isVoid(ShipByDate))
		{
			qBldr.appendAND().appendYDate("SHIP_BY_DATE", "=", ShipByDate);
		}

		boolean bAttrubutePassed = false;
		// Segment and segment type are always constrained: a missing value matches a single space.
		// A removal without Segment therefore deletes only unsegmented supply, and every path sets
		// the returned flag to true.
		if (!YFCCommon.isVoid(sSegment)) 
		{
			qBldr.appendAND().appendString("SEGMENT", "=", sSegment);		
            bAttrubutePassed = true;
		} 
        // No segment passed: match a blank segment
        else
        {
            qBldr.appendAND().appendString("SEGMENT", "=", " ");
            bAttrubutePassed = true;
        }

        if (!YFCCommon.isVoid(sSegmentType)) 
        {
            qBldr.appendAND().appendString("SEGMENT_TYPE", "=", sSegmentType);      
            bAttrubutePassed = true;
        }
        else
        {
            qBldr.appendAND().appendString("SEGMENT_TYPE", "=", " ");
            bAttrubutePassed = true;
        }
			
		// Tag criteria start from the LotNumber attribute; Lot and then Tag child elements are
		// applied over it, so a value in Tag overrides the same attribute from Lot.
		YFS_Inventory_Tag oTagInfo = YFS_Inventory_Tag.newInstance(oEnv);
		oTagInfo.setLot_Number(eOneSupply.getAttribute("LotNumber"));
			
		YFCElement lotElement = eOneSupply.getChildElement("Lot");
		if (lotElement != null)
			oTagInfo.setAttributes(lotElement);
			
		YFCElement tagElement = eOneSupply.getChildElement("Tag");
		if (tagElement != null)
			oTagInfo.setAttributes(tagElement);	
			
		// The tag condition is added only when the item requires tag capture for check 7 at this
		// node and a tag record matches the criteria. Otherwise no tag condition is added, and the
		// delete spans all tags.
		if (oInv.oItem != null && oInv.oItem.isTagCaptureRequired(7, sShipNode, ""))
		{
			YFS_Inventory_Tag oTag = getTagRecordFromCriteria( oEnv, oTagInfo, oInv.oItem, oInv.oInventoryItem.getInventory_Item_Key() );
			if( oTag != null )
			{
				qBldr.appendAND().appendString("Inventory_Tag_Key", "=", oTag.getInventory_Tag_Key());
                bAttrubutePassed = true;
			}
		}			

		return bAttrubutePassed;
		
	}

	/**
	 * Process augment entries
	 * @param oEnv
	 * @param eItem
	 * @param sShipNode
	 */
	public void AugmentFutureInventory(YFSContext oEnv, YFCElement eItem, String sShipNode, String sItemOrganizationCode)
	{
		// With no Augment elements the method returns before the ItemID check, so an Item carrying
		// only Remove entries is not rejected here.
		YFCNodeList lstAdditions = eItem.getElementsByTagName("Augment");
		if(lstAdditions.getLength()<=0)
		{
			return;
		}
		if(!YFCUtils.isVoid(eItem.getAttribute("ItemID")))
		{
			// One main struct is shared by every SupplyDetails of this Item, and each adjustment
			// sets bAlwaysLocks to true on that shared struct.
			YFS_INVENTORY_MAIN_STRUCT oInv = getInvStruct(oEnv, sShipNode, sItemOrganizationCode, eItem);			
			YFS_INVENTORY_UPDATE_STRUCT stUpd;

			for(int i =0; i<lstAdditions.getLength();i++)
			{
                YFCElement eAugmentElement = (YFCElement) lstAdditions.item(i);
			    YFCNodeList lstSupplies = eAugmentElement.getElementsByTagName("SupplyDetails");
				if(lstSupplies != null)
				{
					for(int j = 0; j < lstSupplies.getLength(); j++)
					{
						YFCElement eOneSupply = (YFCElement)lstSupplies.item(j);
						// Each SupplyDetails gets its own update struct, so the passed supply, tag
						// and references of one adjustment never carry over to the next.
						stUpd = new YFS_INVENTORY_UPDATE_STRUCT();
						stUpd.oInv = oInv;
						stUpd.oInv.bAlwaysLocks = true;
						cat.debug("oInv.bAlwaysLocks = true");
						stUpd.sShipNode = sShipNode;
						stUpd.dQuantity = eOneSupply.getDoubleAttribute("Quantity");
					
						YFS_Inventory_Supply oSupply;
						YFS_Inventory_Tag oTagInfo;
						// A negative quantity becomes a positive reduction of the passed supply.
						// For example, Quantity=-5 sets dQuantity to 5 and fills
						// oPassedFromSupply, and adjustInventory then removes 5. Zero or positive
						// quantities fill the "to" side.
						if (stUpd.dQuantity<0)
						{
							stUpd.dQuantity = -1*stUpd.dQuantity;
							oSupply = stUpd.oPassedFromSupply = YFS_Inventory_Supply.newInstance(oEnv);
							oTagInfo = stUpd.oPassedFromTagInfo = YFS_Inventory_Tag.newInstance(oEnv);
						}
						else	
						{
							oSupply = stUpd.oPassedToSupply = YFS_Inventory_Supply.newInstance(oEnv);
							oTagInfo = stUpd.oPassedToTagInfo = YFS_Inventory_Tag.newInstance(oEnv);
						}
					
						// The references are also stored on the update struct, where
						// setDefaultsForSupplyRecord uses them to fill blanks on supply types that
						// retain references.
						stUpd.sSupplyReference = eOneSupply.getAttribute("SupplyReference");
						stUpd.sSupplyLineReference = eOneSupply.getAttribute("SupplyLineReference");
						stUpd.sSupplyReferenceType = eOneSupply.getAttribute("SupplyReferenceType");
					
						stUpd.dUnitCost = eOneSupply.getDoubleAttribute("UnitCost");
						stUpd.sCurrency = eOneSupply.getAttribute("Currency");

						//populate the supply record
						oSupply.setShipnode_Key(sShipNode);
					
						// SupplyType is mandatory because supply definitions, defaults and costing
						// are all looked up by it; a blank value throws YFSI10006.
						oSupply.setSupply_Type(eOneSupply.getAttribute("SupplyType"));
						if(YFCUtils.isVoid(oSupply.getSupply_Type()))
							throw new YFCException("YFSI10006", "Supply Type is blanks");
					
						oSupply.setSupply_Reference(eOneSupply.getAttribute("SupplyReference"));
						oSupply.setSupply_Line_Reference(eOneSupply.getAttribute("SupplyLineReference"));
						oSupply.setSupply_Reference_Type(eOneSupply.getAttribute("SupplyReferenceType"));
						// Future supply from this feed is always tracked; availability is never
						// INFINITE here.
						oSupply.setAvailability_Type("TRACK");
					
						oSupply.setShip_By_Date(eOneSupply.getYDateAttribute("ShipByDate"));
						oSupply.setEta(eOneSupply.getYDateAttribute("ETA"));
						oSupply.setSegment(eOneSupply.getAttribute("Segment"));
                        oSupply.setSegment_Type(eOneSupply.getAttribute("SegmentType"));
					
						//	Populate the Tag Information
						oTagInfo.setLot_Number(eOneSupply.getAttribute("LotNumber"));
						oTagInfo.setLot_Attribute1(eOneSupply.getAttribute("LotAttribute1"));
						oTagInfo.setLot_Attribute2(eOneSupply.getAttribute("LotAttribute2"));
						oTagInfo.setLot_Attribute3(eOneSupply.getAttribute("LotAttribute3"));
						oTagInfo.setLot_Key_Reference(eOneSupply.getAttribute("LotKeyReference"));
						oTagInfo.setLot_Manufacture_Date(eOneSupply.getYDateAttribute("ManufacturingDate"));
								
						YFCElement lotElement = eOneSupply.getChildElement("Lot");
						if (lotElement != null)
							oTagInfo.setAttributes(lotElement);
							
						YFCElement tagElement = eOneSupply.getChildElement("Tag");
						if (tagElement != null)
							oTagInfo.setAttributes(tagElement);
					
						// Marking the adjustment FUTURE makes requiresCostUpdate return false, so
						// no average or FIFO cost is recorded for these changes.
						stUpd.sAdjustmentType = "FUTURE";
						// Tag validation defaults to on; only an explicit ValidateTagInformation
						// attribute turns it off.
						stUpd.bValidateTagInfo = true;
						if (!YFCCommon.isVoid(eOneSupply.getAttribute("ValidateTagInformation")))
							stUpd.bValidateTagInfo = eOneSupply.getBooleanAttribute("ValidateTagInformation");

						// A zero quantity is skipped entirely, so no supply record, audit or event
						// is produced for it.
						if( stUpd.dQuantity != 0.0 )
							adjustInventory(oEnv, stUpd);
					}
				}
			}
		}
		else
		{
			YFCException ex = new YFCException("YFS10047");
			ex.setAttribute("Node ", "Augment");
			throw ex;
		}
	}

	/*
	 * The adjustInventory API: each Item element under the Items root becomes one adjustment; the adjustments
	 * are applied sorted by item, so that items are always taken in the same order.
	 */
	public void adjustInventory(YFSContext oEnv, YFCDocument inDoc) {
		cat.beginTimer("adjustInventory");
		try {
			if (cat.isVerboseEnabled()) {
				cat.verbose(inDoc.getString());
			}
			// The root must be an element named Items; getListOfAdjustments throws YFS10013
			// otherwise.
			List lstAdjStructs = getListOfAdjustments(oEnv, inDoc.getDocumentElement(), "Items");
			// Every Item is parsed and validated before the first adjustment is applied, so
			// invalid input anywhere in the document fails before any supply changes.
			Collections.sort(lstAdjStructs, new YFSInvInventoryItemComparator());
			// Adjustments run one after another in sorted order; an exception stops the loop, and
			// the remaining items are not processed.
			for (int i = 0; i < lstAdjStructs.size(); i++) {
				adjustInventory(oEnv, (YFS_INVENTORY_UPDATE_STRUCT) lstAdjStructs.get(i));
			}
		} finally {
			cat.endTimer("adjustInventory");
		}
	}

	/**
	 * Turns each Item child of the named root into a filled update struct, in document order;
	 * other children are ignored.
	 */
	private List getListOfAdjustments(YFSContext oEnv, YFCNode rootNode, String sItemName) {
		// The root must be an element named sItemName; its Item children become the adjustments.
		if ((rootNode.getNodeType() != 1) || (!YFCUtils.equals(rootNode.getNodeName(), sItemName))) {
			YFCException ex = new YFCException("YFS10013");
			ex.setAttribute("Expected Root Node ", sItemName);
			ex.setAttribute(" Actually received Node ", rootNode.getNodeName());
			throw ex;
		}
		List retVal = new ArrayList();
		for (YFCNode nodeItem = rootNode.getFirstChild(); nodeItem != null; nodeItem = nodeItem.getNextSibling()) {
			if ((nodeItem.getNodeType() == 1) && (YFCUtils.equals(nodeItem.getNodeName(), "Item"))) {
				YFCElement tmpElement = (YFCElement) nodeItem;
				// The trimmed ShipNode is written back onto the element, so every later read of
				// the attribute, including in fillUpdateStructFromElement, sees the value without
				// surrounding spaces.
				if (!YFCCommon.isVoid(tmpElement.getAttribute("ShipNode"))) {
					tmpElement.setAttribute("ShipNode", tmpElement.getAttribute("ShipNode").trim());
				}
				YFS_INVENTORY_UPDATE_STRUCT stUpd = new YFS_INVENTORY_UPDATE_STRUCT();
				// Any validation exception thrown while filling aborts building the whole list.
				fillUpdateStructFromElement(oEnv, tmpElement, stUpd);
				retVal.add(stUpd);
			}
		}
		return retVal;
	}

	/*
	 * Fills the inventory update structure from an input Inventory element: item, quantity, adjustment type,
	 * audit references, the supplies and tags to adjust, and the validation flags.
	 */
	@Override
	public void fillUpdateStructFromElement(YFSContext oEnv, YFCElement tmpElement, YFS_INVENTORY_UPDATE_STRUCT stUpd) {
		YFS_INVENTORY_MAIN_STRUCT oInv = null;
		// getInvStruct resolves the organization from the element, the node owner or the item
		// organization, and looks up the inventory item; the struct may carry no inventory item
		// yet.
		oInv = this.getInvStruct(oEnv, tmpElement.getAttribute("ShipNode"), tmpElement.getAttribute("OrganizationCode"), tmpElement);
		stUpd.oInv = oInv;

		// The ValidateItem attribute, when passed, overrides the enterprise rule.
		if (!YFCCommon.isVoid(tmpElement.getAttribute("ValidateItem"))) {
			if (YFCCommon.equals(tmpElement.getAttribute("ValidateItem"), "Y"))
				stUpd.bCheckValidateItemRule = true;
			else
				stUpd.bCheckValidateItemRule = false;
		} else {
			// Without a ValidateItem attribute the enterprise rule
			// VALIDATE_ITEM_DURING_ADJUST_INVENTORY decides; only the value "Y" enables item
			// validation in setItemAndTagConsiderations.
			YFCDataBuf ruleBuf = new YFCDataBuf();
			ruleBuf.append("EnterpriseCode", oInv.oOrganization.getInventory_Organization_Code());
			String sValidateItem = YSCRuleCacheManager.getInstance().getRuleValue(oEnv, ruleBuf, "INVENTORY", "VALIDATE_ITEM_DURING_ADJUST_INVENTORY");
			stUpd.bCheckValidateItemRule = YFCCommon.equals(sValidateItem, "Y");
		}

		// RemoveInventoryNodeControl is read twice: as a boolean for removal on increases, and as
		// the value "A" (in any case) for removal on every change through the always flag.
		stUpd.bRemoveInventoryNodeControl = tmpElement.getBooleanAttribute("RemoveInventoryNodeControl");
		stUpd.bRemoveInventoryNodeControlAlways = !YFCObject.isVoid(tmpElement.getAttribute("RemoveInventoryNodeControl"))
						&& tmpElement.getAttribute("RemoveInventoryNodeControl").equalsIgnoreCase("A");
		stUpd.dQuantity = tmpElement.getDoubleAttribute("Quantity");

		stUpd.sAdjustmentType = tmpElement.getAttribute("AdjustmentType");

		// Only six adjustment types are accepted here; anything else, including FUTURE, which
		// AugmentFutureInventory sets directly, throws YFS10385.
		if (!(YFCUtils.equals(stUpd.sAdjustmentType, "ADJUSTMENT")) && !(YFCUtils.equals(stUpd.sAdjustmentType, "RECEIPT"))
						&& !(YFCUtils.equals(stUpd.sAdjustmentType, "SHIPMENT")) && !(YFCUtils.equals(stUpd.sAdjustmentType, "RETURN"))
						&& !(YFCUtils.equals(stUpd.sAdjustmentType, "TRNSFROWNERSHIP"))
						&& !(YFCUtils.equals(stUpd.sAdjustmentType, "ABSOLUTE"))) {

			YFCException ex = new YFCException("YFS10385", "Adjustment Type is not valid");
			ex.setAttribute("AdjustmentType", stUpd.sAdjustmentType);
			throw (ex);
		}

		stUpd.sShipNode = tmpElement.getAttribute("ShipNode");

		// Availability may be blank, INFINITE or TRACK; any other value throws YFS10190 carrying
		// the value.
		if (!YFCCommon.isVoid(tmpElement.getAttribute("Availability")) && !YFCCommon.equals("INFINITE", tmpElement.getAttribute("Availability"))
						&& !YFCCommon.equals("TRACK", tmpElement.getAttribute("Availability"))) {
			YFCException ex = new YFCException("YFS10190");
			ex.setAttribute("Availability", tmpElement.getAttribute("Availability"));
			throw (ex);
		}
		// For hot-SKU adjustments of non-infinite supply, bAlwaysLocks is turned off; every other
		// case turns it on. The node check further down can turn it back on.
		boolean bUseHotSKUFeature = tmpElement.getBooleanAttribute("UseHotSKUFeature", false);
		if (bUseHotSKUFeature && !YFCCommon.equals(tmpElement.getAttribute("Availability"), "INFINITE")) {
			// if a hot sku is being adjusted, we just update the supply
			// instead of locking and unlocking each and every record
			stUpd.oInv.bAlwaysLocks = false;
			cat.debug("oInv.bAlwaysLocks = false");
		}
		else
		{
			stUpd.oInv.bAlwaysLocks = true;
			cat.debug("oInv.bAlwaysLocks = true");
		}

		stUpd.sOriginalProductClass = tmpElement.getAttribute("OriginalProductClass");

		// Only the value PRMS is kept; any other or missing TranCode is recorded as ADJ.
		if (tmpElement.hasAttribute("TranCode") && YFCCommon.equals(tmpElement.getAttribute("TranCode"), "PRMS"))
			stUpd.sTranCode = "PRMS";
		else
			stUpd.sTranCode = "ADJ";

		stUpd.lSequenceNo = tmpElement.getLongAttribute("SequenceNo");
		stUpd.sAccountNo = tmpElement.getAttribute("AccountNo");
		stUpd.sAuditReference1 = tmpElement.getAttribute("Reference_1");
		stUpd.sAuditReference2 = tmpElement.getAttribute("Reference_2");
		stUpd.sAuditReference3 = tmpElement.getAttribute("Reference_3");
		stUpd.sAuditReference4 = tmpElement.getAttribute("Reference_4");
		stUpd.sAuditReference5 = tmpElement.getAttribute("Reference_5");

		stUpd.sReasonCode = tmpElement.getAttribute("ReasonCode");
		stUpd.sReasonText = tmpElement.getAttribute("ReasonText");

		// The From* reference attributes fill the struct-level references, which
		// setDefaultsForSupplyRecord copies onto either supply when its type retains references.
		stUpd.sSupplyReference = tmpElement.getAttribute("FromSupplyReference");
		stUpd.sSupplyLineReference = tmpElement.getAttribute("FromSupplyLineReference");
		stUpd.sSupplyReferenceType = tmpElement.getAttribute("FromSupplyReferenceType");
		stUpd.sCurrency = tmpElement.getAttribute("Currency");
		stUpd.dUnitCost = tmpElement.getDoubleAttribute("UnitCost");

		stUpd.sCostReference = tmpElement.getAttribute("CostReference");

		stUpd.bValidateTagInfo = true;

		if (!YFCCommon.isVoid(tmpElement.getAttribute("ValidateTagInformation"))) {
			stUpd.bValidateTagInfo = tmpElement.getBooleanAttribute("ValidateTagInformation");
		}

		// All four candidate supply and tag objects are built. The sign of the quantity and the
		// adjustment type decide which of them become the passed from/to records.
		YFS_Inventory_Supply oToSupply = YFS_Inventory_Supply.newInstance(oEnv);
		YFS_Inventory_Supply oFromSupply = YFS_Inventory_Supply.newInstance(oEnv);
		YFS_Inventory_Tag oToTag = YFS_Inventory_Tag.newInstance(oEnv);
		YFS_Inventory_Tag oFromTag = YFS_Inventory_Tag.newInstance(oEnv);

		// SupplyType is required even when only a From supply will be reduced, because the on-hand
		// check and the negative-quantity path both use it.
		oToSupply.setSupply_Type(tmpElement.getAttribute("SupplyType"));
		if (YFCUtils.isVoid(oToSupply.getSupply_Type())) {
			throw new YFCException("YFSI10006", "Supply Type is blanks");
		}
		oToSupply.setAvailability_Type(tmpElement.getAttribute("Availability"));
		oToSupply.setShipnode_Key(tmpElement.getAttribute("ShipNode"));
		oToSupply.setSegment(tmpElement.getAttribute("Segment"));
		oToSupply.setSegment_Type(tmpElement.getAttribute("SegmentType"));
		oToSupply.setShip_By_Date(tmpElement.getYDateAttribute("ShipByDate"));
		oToSupply.setEta(tmpElement.getYDateAttribute("ETA"));				
		
		// UpdateVelocity defaults to false; only supplies marked here feed the velocity dump in
		// insertInventoryActivityAndIBATrigger.
		oToSupply.setIsTrackedAgainstVelocity(tmpElement.getBooleanAttribute("UpdateVelocity",false)); 
		
		oToTag.setLot_Number(tmpElement.getAttribute("LotNumber"));
		oToTag.setLot_Attribute1(tmpElement.getAttribute("LotAttribute1"));
		oToTag.setLot_Attribute2(tmpElement.getAttribute("LotAttribute2"));
		oToTag.setLot_Attribute3(tmpElement.getAttribute("LotAttribute3"));
		oToTag.setLot_Manufacture_Date(tmpElement.getYDateAttribute("ManufacturingDate"));
		oToTag.setLot_Key_Reference(tmpElement.getAttribute("LotKeyReference"));

		YFCElement lotElement = tmpElement.getChildElement("Lot");
		if (lotElement != null)
			oToTag.setAttributes(lotElement);
		YFCElement tagElement = tmpElement.getChildElement("Tag");
		if (tagElement != null)
			oToTag.setAttributes(tagElement);

		// The From tag takes only FromLotNumber and a FromTag child, so lot attributes and
		// manufacture dates apply only to the "to" tag.
		oFromTag.setLot_Number(tmpElement.getAttribute("FromLotNumber"));
		YFCElement fromTagElement = tmpElement.getChildElement("FromTag");
		if (fromTagElement != null)
			oFromTag.setAttributes(fromTagElement);

		oFromSupply.setShipnode_Key(tmpElement.getAttribute("ShipNode"));
		oFromSupply.setSegment(tmpElement.getAttribute("FromSegment"));
		oFromSupply.setSegment_Type(tmpElement.getAttribute("FromSegmentType"));
		oFromSupply.setSupply_Type(tmpElement.getAttribute("FromSupplyType"));
		oFromSupply.setShip_By_Date(tmpElement.getYDateAttribute("FromShipByDate"));
		oFromSupply.setEta(tmpElement.getYDateAttribute("FromETA"));

		// An ABSOLUTE adjustment uses only the "to" supply and tag; the quantity keeps its sign as
		// the target level, and the From* attributes are ignored.
		if (YFCUtils.equals(stUpd.sAdjustmentType, "ABSOLUTE")) {
			if (!YFCUtils.isVoid(oToSupply.getSupply_Type()))
				stUpd.oPassedToSupply = oToSupply;
			if (!oToTag.areAllAttributesEmpty())
				stUpd.oPassedToTagInfo = oToTag;
		} else {
			// if quantity < 0, the passed supply and tag become the ones to reduce
			// and quantity is set to -1 * quantity
			if (stUpd.dQuantity >= 0.0) {
				if (!YFCUtils.isVoid(oToSupply.getSupply_Type()))
					stUpd.oPassedToSupply = oToSupply;
				if (!oToTag.areAllAttributesEmpty())
					stUpd.oPassedToTagInfo = oToTag;
				if (!YFCUtils.isVoid(oFromSupply.getSupply_Type()))
					stUpd.oPassedFromSupply = oFromSupply;
				if (!oFromTag.areAllAttributesEmpty())
					stUpd.oPassedFromTagInfo = oFromTag;
			} else {
				if (!YFCUtils.isVoid(oToSupply.getSupply_Type()))
					stUpd.oPassedFromSupply = oToSupply;
				if (!oToTag.areAllAttributesEmpty())
					stUpd.oPassedFromTagInfo = oToTag;
				stUpd.dQuantity = -1.0 * stUpd.dQuantity;
			}
		}

		// Order, order line and shipment keys are resolved from numbers in the element before the
		// node checks, so a missing order fails before any supply is touched.
		getKeysFromXML(oEnv, stUpd, tmpElement);

		// If the Ship Node is integrated with DCM in real time, onhand supply
		// may not be modified unless the caller is performing a transfer of
		// ownership; otherwise an error is thrown.

		// find if we are updating any onhand supply
		boolean bOnhandSupply = false;
		// The update counts as on-hand if either the SupplyType or the FromSupplyType definition
		// is marked on-hand.
		YFS_Inventory_Supply_Type oType = INVInventoryConfigHolder.getInstance(oEnv).getSupplyDefinition(oEnv, oToSupply.getSupply_Type());
		if (YFCCommon.equals(oType.getOnhand_Supply(), "Y"))
			{
				bOnhandSupply = true;
			}
		else if (!YFCUtils.isVoid(oFromSupply.getSupply_Type())) {
			oType = INVInventoryConfigHolder.getInstance(oEnv).getSupplyDefinition(oEnv, oFromSupply.getSupply_Type());
			if (YFCCommon.equals(oType.getOnhand_Supply(), "Y")) {
				bOnhandSupply = true;
			}
		}
		if (!YFCCommon.isVoid(stUpd.sShipNode)) {
			YFS_Ship_Node oSN = INVInventoryConfigHolder.getInstance(oEnv).getShipNodeDefinition(oEnv, stUpd.sShipNode);
			if (oSN != null) {
				// A node whose inventory type is INFINITE forces locking when the input names no
				// Availability, overriding the hot-SKU choice made above.
				if (YFCCommon.isVoid(tmpElement.getAttribute("Availability")) && YFCCommon.equals(oSN.getInventorytype(), "INFINITE")) {
					stUpd.oInv.bAlwaysLocks = true;
					cat.debug("oInv.bAlwaysLocks = true");
				}
				// At a node integrated with DCM in real time, on-hand supply may change only
				// through an ownership transfer; otherwise INV10034 is thrown with the node and
				// item identity.
				if (YFCCommon.equals(oSN.getDcm_Integration_Real_Time(), "Y") && bOnhandSupply && !stUpd.isTransferOwnership) {
					YFCException ex = new YFCException("INV10034");
					ex.setAttribute("ShipNode", stUpd.sShipNode);
					ex.setAttribute("ItemID", stUpd.oInv.sItemId);
					ex.setAttribute("UnitOfMeasure", stUpd.oInv.sUOM);
					ex.setAttribute("OrganizationCode", stUpd.oInv.sOrganizationCode);
					throw (ex);
				}
				// An ABSOLUTE adjustment without Availability takes the node's inventory type as
				// the availability of the target supply.
				if (YFCUtils.equals(stUpd.sAdjustmentType, "ABSOLUTE") && YFCCommon.isVoid(tmpElement.getAttribute("Availability"))) {
					oToSupply.setAvailability_Type(oSN.getInventorytype());

				}
			}
		}

	}

	/*
	 * Main Method that actually updates the Inventory
	 */
	@Override
	public void adjustInventory(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd) {
		boolean isExceptionRaised = false;
		INVSupplyChangeListEventManager supplyChangeListEvent = null;
		try {
			// An adjustment type is required; callers that build the struct directly rather than
			// through fillUpdateStructFromElement are rejected with YFS10267 if they leave it
			// blank.
			if (YFCUtils.isVoid(stUpd.sAdjustmentType)) {
				throw new YFCException("YFS10267", "");
			}

			// enter() marks the start of this adjustment for the supply change list event. The
			// finally block calls exit(), and the event is raised there when canRaiseEvent allows
			// it, even if the adjustment threw.
			supplyChangeListEvent = INVSupplyChangeListEventManager.getInstance(oEnv).enter();
			// Resolves the item, tag control, expiration control and ship node, locks the
			// inventory item and applies supply defaults; it runs before any supply read or write.
			setItemAndTagConsiderations(oEnv, stUpd);

			List colReducedSupplyList = null;
			List colIncreasedSupplyList = null;
			double dAbsQty = 0.0;
			double dChangeQty = 0.0;			
			YFS_Inventory_Supply oUpdatedSupply = null;
			// For ABSOLUTE, updateSupplyForAbsQty replaces dQuantity with the difference from the
			// existing level. A negative difference is made positive for cost and audit, while
			// dChangeQty keeps the sign: for example, existing 10 and target 7 give dChangeQty -3
			// and dQuantity 3.
			if (YFCUtils.equals(stUpd.sAdjustmentType, "ABSOLUTE")) {
				dAbsQty = stUpd.dQuantity;
				setAdjustmentTypeIntoUpdateStruct(oEnv, stUpd);
				oUpdatedSupply = updateSupplyForAbsQty(oEnv, stUpd);
				dChangeQty = stUpd.dQuantity;
				if (YFCDoubleUtils.lessThan(dChangeQty, 0.0)) {
					stUpd.dQuantity = -1.0 * dChangeQty;
				}
			} else {
				// The reduction runs before the increase, so in a move from one supply type to
				// another the "from" rows are drained before the "to" row is written.
				if (stUpd.oPassedFromSupply != null) {
					colReducedSupplyList = reduceSupply(oEnv, stUpd);
					if (stUpd.bRemoveInventoryNodeControlAlways) {
						deleteNodeControlForSupply(oEnv, stUpd.oPassedFromSupply);
					}
				}
				if (stUpd.oPassedToSupply != null) {
					// By precedence this reads (RemoveInventoryNodeControl and not external) or
					// always-remove; hold and idle-asset controls on the "to" supply are deleted
					// before it is increased.
					if (stUpd.bRemoveInventoryNodeControl && !stUpd.oInv.bExternalAvailability || stUpd.bRemoveInventoryNodeControlAlways) {
						deleteNodeControlForSupply(oEnv, stUpd.oPassedToSupply);
					}
					colIncreasedSupplyList = increaseSupply(oEnv, stUpd, colReducedSupplyList);
				}
			}
			boolean bFromUpdates = false;
			boolean bToUpdates = false;
			if (colReducedSupplyList != null && colReducedSupplyList.size() > 0) {
				bFromUpdates = true;
			}
			if (colIncreasedSupplyList != null && colIncreasedSupplyList.size() > 0) {
				bToUpdates = true;
			}

			// Cost, consuming organizations and audit are processed only when some supply record
			// changed or an absolute adjustment produced a non-zero difference.
			if (bFromUpdates || bToUpdates || !YFCDoubleUtils.equal(dChangeQty, 0.0)) {
				String sEnterpriseKey = stUpd.oInv.oInventoryOrganization.getPrimary_Enterprise_Key();

				if (!stUpd.isTransferOwnership) {
					if (INVInventoryConfigHolder.getInstance(oEnv).hasAverageCostingRule(oEnv, sEnterpriseKey)) {

						boolean bFromRequires = requiresCostUpdate(oEnv, stUpd, stUpd.oPassedFromSupply);
						boolean bToRequires = requiresCostUpdate(oEnv, stUpd, stUpd.oPassedToSupply);
						// Cost is recorded only when exactly one side needs costing. A move
						// between two costed supply types, or between two uncosted ones, records
						// nothing.
						if ((bFromRequires && !bToRequires) || (!bFromRequires && bToRequires)) {
							if (bFromRequires && bFromUpdates) {
								INVInventoryEventDataManager oInvEventDataMrg = INVFactory.getInstance().getINVEventDataManager();
								Map mapKeyData = oInvEventDataMrg.getInventoryChangeKeyData(oEnv, stUpd, stUpd.oPassedFromSupply, stUpd.dQuantity);
								YFCDataBuf bufKeyData = new YFCDataBuf(mapKeyData);
								// The trailing argument is true for the reduced side and for a
								// negative absolute change, and false when costed supply
								// increases.
								YFSInventoryCostManager.processInventoryCost(oEnv, stUpd, sEnterpriseKey, getFromCostUpdateType(oEnv, stUpd),
												bufKeyData, true);
							}
							if (bToRequires && (bToUpdates || YFCDoubleUtils.greaterThan(dChangeQty, 0.0))) {
								INVInventoryEventDataManager oInvEventDataMrg = INVFactory.getInstance().getINVEventDataManager();
								Map mapKeyData = oInvEventDataMrg.getInventoryChangeKeyData(oEnv, stUpd, stUpd.oPassedToSupply, stUpd.dQuantity);
								YFCDataBuf bufKeyData = new YFCDataBuf(mapKeyData);
								YFSInventoryCostManager.processInventoryCost(oEnv, stUpd, sEnterpriseKey, getToCostUpdateType(oEnv, stUpd), bufKeyData,
												false);
							} else if (bToRequires && YFCDoubleUtils.lessThan(dChangeQty, 0.0)) {
								INVInventoryEventDataManager oInvEventDataMrg = INVFactory.getInstance().getINVEventDataManager();
								Map mapKeyData = oInvEventDataMrg.getInventoryChangeKeyData(oEnv, stUpd, stUpd.oPassedToSupply, stUpd.dQuantity);
								YFCDataBuf bufKeyData = new YFCDataBuf(mapKeyData);
								YFSInventoryCostManager.processInventoryCost(oEnv, stUpd, sEnterpriseKey, getToCostUpdateType(oEnv, stUpd), bufKeyData,
												true);
							}
						}
					}
					// FIFO costing follows the same either-or rule, passing -1 for a decrease and
					// 1 for an increase of costed supply.
					if (INVInventoryConfigHolder.getInstance(oEnv).hasFIFOCostingRule(oEnv, sEnterpriseKey)) {
						boolean bFromRequires = requiresCostUpdate(oEnv, stUpd, stUpd.oPassedFromSupply);
						boolean bToRequires = requiresCostUpdate(oEnv, stUpd, stUpd.oPassedToSupply);
						if ((bFromRequires && !bToRequires) || (!bFromRequires && bToRequires)) {
							if (bFromRequires && bFromUpdates) {

								YFSInventoryCost.recordCostAdjustment(oEnv, stUpd, getFromCostUpdateType(oEnv, stUpd), stUpd.oPassedFromSupply, -1);
							}
							if (bToRequires && (bToUpdates || YFCDoubleUtils.greaterThan(dChangeQty, 0.0))) {
								YFSInventoryCost.recordCostAdjustment(oEnv, stUpd, getToCostUpdateType(oEnv, stUpd), stUpd.oPassedToSupply, 1);
							} else if (bToRequires && YFCDoubleUtils.lessThan(dChangeQty, 0.0)) {
								YFSInventoryCost.recordCostAdjustment(oEnv, stUpd, getToCostUpdateType(oEnv, stUpd), stUpd.oPassedToSupply, -1);
							}
						}
					}
				}
				// After completing all kind of inventory updates, update the consuming
				// orgs
				// for the entire supply chain if necessary.
				if (stUpd.oInv != null && stUpd.oInv.oOrganization != null) {
					// Creates missing inventory item rows in organizations that consume this
					// organization's inventory, so they can see the changed item.
					updateInventoryForConsumingOrgs(oEnv, stUpd.oInv.oOrganization.getInventory_Organization_Code(), stUpd.oInv.sItemId,
									stUpd.oInv.sUOM, stUpd.oInv.sProductClass);
				}
				// An ABSOLUTE adjustment audits the single updated record, and only when the level
				// actually moved; other types audit each reduced and each increased record.
				if (YFCCommon.equals(stUpd.sAdjustmentType, "ABSOLUTE")) {
					if (!YFCDoubleUtils.equals(dChangeQty, 0.0) && !YFCCommon.isVoid(oUpdatedSupply)) {
						logAuditForSupply(oEnv, stUpd, oUpdatedSupply, false);
					}
				} else {
					logAudit(oEnv, stUpd, bFromUpdates, bToUpdates, colReducedSupplyList, colIncreasedSupplyList);
				}
			}

		}
		finally {
			if (supplyChangeListEvent != null) {
				if (supplyChangeListEvent.exit().canRaiseEvent(oEnv)) {
					supplyChangeListEvent.raiseEvent(oEnv);
				}

			}
		}
	}

	
	
	
	/**
	 * Builds the list of consuming inventory organizations, resolves the matching item in each
	 * one, and inserts an inventory item row where none exists yet, keeping the source product
	 * class.
	 */
	private void updateInventoryForConsumingOrgs(YFSContext oEnv, String sOrgCode,
			String sItemId, String sUOM, String sProductClass) {
		
	
		List colConsumingOrgs = new ArrayList();
		List colOrgRelationList = INVInventoryConfigHolder.getInstance(oEnv).getConsumableOrgs(oEnv, sOrgCode);
		if (colOrgRelationList != null) {
			for (int i = 0; i < colOrgRelationList.size(); i++) {
				YFS_Inventory_Org_Relationship temp = (YFS_Inventory_Org_Relationship) colOrgRelationList.get(i);
				colConsumingOrgs.add(temp.getInventory_Organization());
			}
		}
	
		// Returns a map from consuming organization to its item; organizations with no matching
		// item are skipped below.
		Map itemMap = YCMFactory.getInstance().getItemFactory().getItemsForInventoryOrganizations(oEnv, sOrgCode, colConsumingOrgs, sItemId, sUOM);
		
		for (Iterator iter = colConsumingOrgs.iterator(); iter.hasNext();) {
			String sConsumingOrg = (String) iter.next();
			
			YFS_Item oItem = (YFS_Item) itemMap.get(sConsumingOrg);
			if (!YFCCommon.isVoid(oItem)) {
				YFS_Inventory_Item oInvItem = INVFactory.getCache(oEnv)
						.getInventoryItem(oEnv, oItem.getItem_Id(),
								oItem.getUom(), sProductClass,
								sConsumingOrg);
				if (YFCCommon.isVoid(oInvItem)) {
					INVFactory.getInstance()
							.getInventoryUpdate(oEnv, sConsumingOrg)
							.insertInventoryItem(oEnv, sConsumingOrg,
									oItem.getItem_Id(), oItem.getUom(),
									sProductClass);
				}
			}
		}
		
		
	}

	// Cost is updated only for non-future adjustments at cost-maintaining nodes,
	// and only for on-hand supply types that require costing.
	private static boolean requiresCostUpdate(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd,
			YFS_Inventory_Supply oSupply) {
		// Externally maintained availability never records cost. A null supply, a FUTURE
		// adjustment or a node that does not maintain cost also returns false.
		if (stUpd.oInv.bExternalAvailability) {
			return false;
		}
		boolean bRequires = false;
		if (!YFCUtils.equals(stUpd.sAdjustmentType, "FUTURE")
				&& "Y".equalsIgnoreCase(stUpd.oShipNode.getMaintain_Inventory_Cost())) {
			if (oSupply != null && !YFCUtils.isVoid(oSupply.getSupply_Type())) {
				YFS_Inventory_Supply_Type oType = INVInventoryConfigHolder.getInstance(oEnv)
						.getSupplyDefinition(oEnv, oSupply.getSupply_Type());
				// Both flags are required: a supply type is costed only when it is on-hand and
				// marked as requiring costing.
				if (YFCUtils.equals(oType.getCosting_Required(), "Y") && YFCUtils.equals(oType.getOnhand_Supply(), "Y")) {
					bRequires = true;
				}
			}
			cat.debug("requiresCostUpdate : " + bRequires);
			return bRequires;
		}
		return false;
	}

	/**
	 * Maps the reduced side to cost update type A for ADJUSTMENT and to S for every other
	 * adjustment type.
	 */
	private static String getFromCostUpdateType(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd) {
		if (YFCUtils.equals(stUpd.sAdjustmentType, "ADJUSTMENT")) {
			return "A";
		}
		return "S";
	}

	/**
	 * Maps the increased side: ADJUSTMENT and ABSOLUTE give A, RETURN gives T, and every other
	 * type gives R.
	 */
	private static String getToCostUpdateType(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd) {
		if (!YFCUtils.equals(stUpd.sAdjustmentType, "ADJUSTMENT") && !YFCUtils.equals(stUpd.sAdjustmentType, "ABSOLUTE")) {
			if (YFCUtils.equals(stUpd.sAdjustmentType, "RETURN")) {
				return "T";
			}
			return "R";
		}
		return "A";
	}


	/**
	 * This method will delete the Hold or Idle Asset Rule.
	 */
	private void deleteNodeControlForSupply(YFSContext oEnv,
			YFS_Inventory_Supply oPassedToSupply) {
		// The inventory item is taken from the supply when already loaded, otherwise from the
		// transaction cache, and stored back on the supply for later use.
		YFS_Inventory_Item oInvItem = null;
		if (oPassedToSupply.isInventory_ItemLoaded()) {
			oInvItem = oPassedToSupply.getInventory_Item();
		}
		if (YFCObject.isVoid(oInvItem)) {
			oInvItem = ((INVTransactionCache) oEnv
					.getTransactionCache("INV"))
					.getInventoryItem(oEnv, oPassedToSupply
							.getInventory_Item_Key());
			oPassedToSupply.setInventory_Item(oInvItem);
		}

		INVMassAdjustInventoryDriver massInvDriver = INVMassAdjustInventoryDriver.getInstance(oEnv);

		// Both ON_HOLD and IDLE_ASSET node controls for the node, organization and item are
		// removed; blank UOM and product class are matched as a single space.
		String []types = new String[]{"ON_HOLD", "IDLE_ASSET"};

		for(String type : types) {
			AbstractWhereClause<YFS_Inventory_Node_Control> where = UnifiedStatements.forWriteTo(oEnv, YFS_Inventory_Node_Control.class, !massInvDriver.isEnabled());
			where.andEquals("NODE_KEY", oPassedToSupply.getShipnode_Key());
			where.andEquals("NODE_CONTROL_TYPE", type);
			where.andEquals("ORGANIZATION_CODE", oInvItem.getOrganization_Code());
			where.andEquals("ITEM_ID", oInvItem.getItem_Id());
			where.andEquals("UOM", YFCCommon.isVoid((oInvItem.getUom())) ? " " : oInvItem.getUom());
			where.andEquals("PRODUCT_CLASS", YFCCommon.isVoid((oInvItem.getProduct_Class())) ? " " : oInvItem.getProduct_Class());
			// With the mass-adjust driver enabled, the delete is handed to the driver instead of
			// going through the node control endpoint.
			if(massInvDriver.isEnabled()) {
				massInvDriver.deleteInventoryNodeControl(oEnv, where);
			} else {
				NodeControlEndpoints.deleteInventoryNodeControlWithWhere(oEnv, where, false);
			}
		}
	}

	/**
	 * Returns the supply records actually reduced, each carrying its adjusted quantity, for cost
	 * and audit; an empty list means nothing was reduced.
	 */
	public List reduceSupply(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd)
	{
		List colReducedSupply = new ArrayList();

		if (stUpd.oPassedFromSupply == null) {
			return colReducedSupply;
		}

		INVInventoryConfigHolder
				.getInstance(oEnv).getSupplyDefinition(oEnv,
				stUpd.oPassedFromSupply.getSupply_Type());

		// The reduction is applied as a negative change; a dQuantity of 5 becomes -5.
		double dToReduceQty = -1 * stUpd.dQuantity;

		// Without a ship-by date the matching rows are drained earliest ship-by first. Each
		// updateSupply call stops at zero, and the loop subtracts the negative amount actually
		// taken from what is still owed.
		if (stUpd.oPassedFromSupply.getShip_By_Date() == null) {
			List colToReduceSupply = selectSupplyForCriteria(oEnv, stUpd.oPassedFromSupply);

			for (int i = 0; i < colToReduceSupply.size()
					&& YFCDoubleUtils.lessThan(dToReduceQty, 0); i++) {
				YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) colToReduceSupply
						.get(i);
				YFS_Inventory_Supply oUpdatedSupply = updateSupply(oEnv,
						oSupply, dToReduceQty, stUpd.oShipNode
								.getInventorytype(), stUpd.oInv.bLock,
						stUpd.oInv, false);

				if (oUpdatedSupply != null) {
					// Example: owing -5, a row of 3 gives quantity -2, clamped to 0 with adjusted
					// qty -3, leaving -2. A row of 4 then drops to 2 with adjusted qty -2, and the
					// loop ends at 0.
					dToReduceQty -= oUpdatedSupply.getAdjustedQty();
					colReducedSupply.add(oUpdatedSupply);
				}
			}
			// A shortfall left after all rows are drained goes to a record copied from the passed
			// supply with the high ship-by date, and that record may go negative.
			if (dToReduceQty < 0){
				YFS_Inventory_Supply oSupply = YFS_Inventory_Supply.newInstance(oEnv);
				oSupply.copyFrom(stUpd.oPassedFromSupply);
				oSupply.setNewRecord(true);
				oSupply.setShip_By_Date(YDate.getHighDate());
				YFS_Inventory_Supply oUpdatedSupply = updateSupply(oEnv,
						oSupply, dToReduceQty, stUpd.oShipNode
								.getInventorytype(), stUpd.oInv.bLock,
						stUpd.oInv, true);
				if (oUpdatedSupply != null) {
					colReducedSupply.add(oUpdatedSupply);
				}
			}
		} else {
			// With an explicit ship-by date exactly one record is adjusted, and it may go
			// negative.
			setAdjustmentTypeIntoUpdateStruct(oEnv, stUpd);
			YFS_Inventory_Supply oUpdatedSupply = updateSupply(oEnv,
					stUpd.oPassedFromSupply, dToReduceQty, stUpd.oShipNode
					.getInventorytype(), stUpd.oInv.bLock, stUpd.oInv, true);

			if (oUpdatedSupply != null) {
				colReducedSupply.add(oUpdatedSupply);
			}
		}

		return colReducedSupply;
	}

	public List increaseSupply(YFSContext oEnv,
			YFS_INVENTORY_UPDATE_STRUCT stUpd, List colReducedSupply) {
		List colIncreasedSupply = new ArrayList();

		if (stUpd.oPassedToSupply == null) {
			return colIncreasedSupply;
		}
		double dToIncreaseQty = stUpd.dQuantity;

		setAdjustmentTypeIntoUpdateStruct(oEnv, stUpd);
		// The whole quantity goes to the single passed "to" supply; updateSupply finds an existing
		// matching row or inserts one.
		YFS_Inventory_Supply oUpdatedSupply = updateSupply(oEnv, stUpd.oPassedToSupply, stUpd.dQuantity,
				stUpd.oShipNode.getInventorytype(), stUpd.oInv.bLock, stUpd.oInv, true);

		if (oUpdatedSupply != null) {
			colIncreasedSupply.add(oUpdatedSupply);
		}
		return colIncreasedSupply;
	}



	/**
	 * Audits every reduced record as a "from" supply and then every increased record as a "to"
	 * supply.
	 */
	public void logAudit(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpdInfo,
			boolean bFromUpdates, boolean bToUpdates,
			List colReducedSupplyList, List colIncreasedSupplyList) {
		Iterator oIter;
		YFS_Inventory_Supply oReducedSupply;
		YFS_Inventory_Supply oIncreasedSupply;

		if (bFromUpdates) {
			for (oIter = colReducedSupplyList.iterator(); oIter.hasNext();) {
				oReducedSupply = (YFS_Inventory_Supply) oIter.next();
				logAuditForSupply(oEnv, stUpdInfo, oReducedSupply, true);
			}
		}
		if (bToUpdates) {
			for (oIter = colIncreasedSupplyList.iterator(); oIter.hasNext();) {
				oIncreasedSupply = (YFS_Inventory_Supply) oIter.next();
				logAuditForSupply(oEnv, stUpdInfo, oIncreasedSupply, false);
			}
		}
	}

	public void logAuditForSupply(YFSContext oEnv,
			YFS_INVENTORY_UPDATE_STRUCT stUpdInfo, YFS_Inventory_Supply oSupply,
			boolean bFromSupply) {
		YFS_Inventory_Supply_Type oSupplyType = INVInventoryConfigHolder
		.getInstance(oEnv).getSupplyDefinition(oEnv,
				oSupply.getSupply_Type());

		// A record is processed when its adjustment is non-zero, or when both its quantity and
		// adjustment are zero; a record with zero adjustment but a remaining quantity is skipped.
		if (oSupply.getAdjustedQty() != 0 || (oSupply.getQuantity()==0 && oSupply.getAdjustedQty()==0)) {
            if ("Y".equalsIgnoreCase(oSupplyType
                    .getIs_Audit_Enabled())) {
                if (bFromSupply == true) {
                    cat
                            .debug("Calling audit data for from supply...");
                } else {
                    cat.debug("Calling audit data for to supply...");
                }
                // With externally maintained availability no audit row is written, even if the
                // supply type has auditing enabled.
                if (!stUpdInfo.oInv.bExternalAvailability) {

                    auditData(oEnv, stUpdInfo, oSupply, oSupply
                            .getAdjustedQty(), bFromSupply);

                }
            }
            else if (stUpdInfo.isTransferOwnership) {
				//auditData is not called when audit is disabled, so the audit record
				//needed for the ownership transfer is created here
				stUpdInfo.oInventoryAudit = YFS_Inventory_Audit.newInstance(oEnv);
				stUpdInfo.oInventoryAudit.setSupply_Type(oSupplyType.getSupply_Type());
			}

            // The supply change events are raised for every qualifying record, whether or not an
            // audit row was written.
            raiseSupplyChangeEventIfRequired(oEnv, stUpdInfo, oSupply, oSupply.getAdjustedQty());
        }

	}

	/**
	 * Builds one audit row from the supply and the update struct, inserts it unless the enterprise
	 * ignores audits for this adjustment type, then raises INVENTORY_CHANGE.
	 */
	static void auditData(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpdInfo, YFS_Inventory_Supply oSupply, double dQty, boolean bFromSupply) {
		YFSEventManager oEventManager = new YFSEventManager();

		Map mapKeyData = null;

		// The key data map is built only when the INVENTORY_CHANGE event is configured; otherwise
		// it stays null when passed to raiseEvent below.
		if (INVInventoryConfigHolder.getInstance(oEnv).isRaiseEventReqd(oEnv, "INVENTORY_CHANGE", "INVENTORY_CHANGE")) {
			INVInventoryEventDataManager oInvEventDataMrg = INVFactory.getInstance().getINVEventDataManager();
			mapKeyData = oInvEventDataMrg.getInventoryChangeKeyData(oEnv, stUpdInfo, oSupply, dQty);
			mapKeyData.put("OnHandQty", String.valueOf(oSupply.getTotalQty()));
		}

		YFS_Inventory_Item oItem = stUpdInfo.oInv.oInventoryItem;
		YFS_Inventory_Tag oTag = oSupply.getTag();

		YFS_Inventory_Audit oInventoryAudit = YFS_Inventory_Audit.newInstance(oEnv);

		oInventoryAudit.setInventory_Item_Key(oSupply.getInventory_Item_Key());
		oInventoryAudit.setOrganization_Code(stUpdInfo.oInv.oOrganization.getInventory_Organization_Code());
		oInventoryAudit.setShip_Node(oSupply.getShipnode_Key());
		oInventoryAudit.setCost_Currency(stUpdInfo.sCurrency);
		// A negative unit cost is stored as zero on the audit.
		oInventoryAudit.setUnit_Cost(YFCDoubleUtils.lessThan(stUpdInfo.dUnitCost, 0) ? 0 : stUpdInfo.dUnitCost);
		oInventoryAudit.setQuantity(dQty);
		if (cat.isVerboseEnabled()) {
			cat.debug("Auditing OnHandQty: " + oSupply.getTotalQty());
		}
		oInventoryAudit.setOn_Hand_Qty(oSupply.getTotalQty());
		oInventoryAudit.setSupply_Type(oSupply.getSupply_Type());

		// Audit Tag Info
		if (YFCObject.isVoid(oTag) && YFCObject.equals(stUpdInfo.sAdjustmentType,"RECEIPT") && stUpdInfo.oInv.oItem!=null && stUpdInfo.oInv.oItem.isTagCaptureRequired(1,stUpdInfo.oShipNode,null)){
			cat.debug("getting tag info for audit ");
			oTag=bFromSupply?stUpdInfo.oPassedFromTagInfo:stUpdInfo.oPassedToTagInfo;
		}
		if (!YFCObject.isVoid(oTag)) {
			populateTagAttributesOnAudit(oInventoryAudit, oTag, stUpdInfo);
		}

		// Audit Supply Info
		oInventoryAudit.setShip_By_Date(oSupply.getShip_By_Date());

		// Audit Item Info
		oInventoryAudit.setItem(oItem.getItem_Id());
		oInventoryAudit.setUom(oItem.getUom());
		oInventoryAudit.setProduct_Class(oItem.getProduct_Class());

		// Audit Data
		oInventoryAudit.setTransaction_Type(stUpdInfo.sAdjustmentType);
		oInventoryAudit.setAccount_No(stUpdInfo.sAccountNo);
		oInventoryAudit.setReference_1(stUpdInfo.sAuditReference1);
		oInventoryAudit.setReference_2(stUpdInfo.sAuditReference2);
		oInventoryAudit.setReference_3(stUpdInfo.sAuditReference3);
		oInventoryAudit.setReference_4(stUpdInfo.sAuditReference4);
		// With no fifth reference passed, the audit's Reference_5 holds the supply's availability
		// type.
		if (YFCUtils.isVoid(stUpdInfo.sAuditReference5)) {
			oInventoryAudit.setReference_5(oSupply.getAvailability_Type());
		} else {
			oInventoryAudit.setReference_5(stUpdInfo.sAuditReference5);
		}
		oInventoryAudit.setReason_Code(stUpdInfo.sReasonCode);
		oInventoryAudit.setReason_Text(stUpdInfo.sReasonText);
		oInventoryAudit.setSegment(oSupply.getSegment());
		oInventoryAudit.setSegment_Type(oSupply.getSegment_Type());
		oInventoryAudit.setSequence_No(stUpdInfo.lSequenceNo);

		//Check if need to ignore audit insert for this adjustment type
		String sIgnoreAuditForAdjustmentType = "N";
		// Five adjustment types can be excluded from auditing by the enterprise rule named
		// IGNORE_AUDIT_FOR_ plus the type, for example IGNORE_AUDIT_FOR_RECEIPT. TRNSFROWNERSHIP
		// and FUTURE are always audited.
		if (YFCCommon.equals("ADJUSTMENT", stUpdInfo.sAdjustmentType)
				|| YFCCommon.equals("RECEIPT", stUpdInfo.sAdjustmentType)
				|| YFCCommon.equals("SHIPMENT", stUpdInfo.sAdjustmentType)
				|| YFCCommon.equals("RETURN", stUpdInfo.sAdjustmentType)
				|| YFCCommon.equals("ABSOLUTE", stUpdInfo.sAdjustmentType)
				) {
			YFCDataBuf oDataBuf = new YFCDataBuf();
			oDataBuf.append("EnterpriseCode", stUpdInfo.oInv.oOrganization.getInventory_Organization_Code());
			String sRulename="IGNORE_AUDIT_FOR_"+stUpdInfo.sAdjustmentType;
			sIgnoreAuditForAdjustmentType =	YSCRuleCacheManager.getInstance().getRuleValue(oEnv, oDataBuf,"INVENTORY",sRulename);

		}


		// A "Y" rule value skips only the insert; the event is still raised, and a transfer still
		// receives the audit object.
		if (!YFCCommon.equals(sIgnoreAuditForAdjustmentType,"Y") ) {
			INVMassAdjustInventoryDriver massInvDriver = INVMassAdjustInventoryDriver.getInstance(oEnv);
			if (!massInvDriver.isEnabled()) {
				oInventoryAudit.insert();
			}
			else {
				massInvDriver.insertInventoryAudit(oEnv, oInventoryAudit);
			}
		}

		cat.debug("##########calling raise event.............");
		// The supply's modify fields are stamped with the current user, database date and program
		// before the event is raised.
		oSupply.setModifyuserid(oEnv.getUserID());
		oSupply.setModifyts(oEnv.getDBDate());
		oSupply.setModifyprogid(oEnv.getProgID());
		oEventManager.raiseEvent(oEnv, mapKeyData, mapKeyData, "INVENTORY_CHANGE", "INVENTORY_CHANGE", oSupply.getShipnode_Key());

		if (stUpdInfo.isTransferOwnership) {
			// The audit is kept on the struct so that fillAuditRecordFromStructs can copy batch,
			// lot, revision, tag and supply fields into the transfer record.
			stUpdInfo.oInventoryAudit = oInventoryAudit;
		}
	}

	static void populateTagAttributesOnAudit(YFS_Inventory_Audit oInventoryAudit, YFS_Inventory_Tag oTag,
			YFS_INVENTORY_UPDATE_STRUCT stUpdInfo) {
		cat.debug("Inside populateTagAttributesOnAudit");
		oInventoryAudit.setTag_Number(oTag.getTag_Number());
		oInventoryAudit.setLot_Number(oTag.getLot_Number());
		oInventoryAudit.setRevision_No(oTag.getRevision_No());
		oInventoryAudit.setBatch_No(oTag.getBatch_No());

		// Extended attributes are copied only when the item tag marks them "01" or "02", the audit
		// has an extension of the same name, and the tag holds a value.
		Set colAuditExtnAttrNames = YFS_Inventory_Audit.getXMLExtendedAttributeNames();

		if(stUpdInfo.oInv.oItem != null) {
			YFS_Item_Tag oItemTag = stUpdInfo.oInv.oItem.getInventoryTagAttributes();

			Set colItemTagExtnAttrNames = YFS_Item_Tag.getXMLExtendedAttributeNames();
			if (colItemTagExtnAttrNames != null && colItemTagExtnAttrNames.size() > 0) {
				for(Iterator i = colItemTagExtnAttrNames.iterator(); i.hasNext(); ) {
					String sName = (String)i.next();
					String sValue = (String)oItemTag.getAttrForXMLName("Extn_" + sName);

					if ((YFCCommon.equals(sValue, "01") || YFCCommon.equals(sValue, "02")) && colAuditExtnAttrNames != null && colAuditExtnAttrNames.contains(sName) && oTag.getAttrForXMLName("Extn_" + sName) != null) {
						oInventoryAudit.setAttrForXMLName("Extn_" + sName, oTag.getAttrForXMLName("Extn_" + sName));
					}
				}
			}
		}
	}

	protected void raiseSupplyChangeEventIfRequired(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, YFS_Inventory_Supply oSupply, double dChangeQty) {
		//Raise the Supply Change events only if at least one of them is enabled.
		boolean supplyChangeEventEnabled = INVInventoryConfigHolder.getInstance(oEnv).isRaiseEventReqd(oEnv, "INVENTORY_CHANGE", "SUPPLY_CHANGE");		
		boolean supplyChangeListEventEnabled = INVSupplyChangeListEventManager.getInstance(oEnv).isEventEnabled(oEnv);
		
		// Returns early when neither SUPPLY_CHANGE nor the supply change list event is enabled,
		// which avoids building event data for nothing.
		if (!supplyChangeEventEnabled && !supplyChangeListEventEnabled) {
			return;
		}
		
		YFSEventManager oEventManager = new YFSEventManager();
		INVInventoryEventDataManager oInvEventDataMrg = INVFactory.getInstance().getINVEventDataManager();
		// Key data is built once and shared. The published document is built separately for each
		// enabled event because each takes its own event name.
		Map mapKeyData =  oInvEventDataMrg.getSupplyChangeKeyData(oEnv, stUpd, oSupply, dChangeQty);
		if (supplyChangeEventEnabled) {
			YFCElement ePublishData  = oInvEventDataMrg.getSupplyChangePublishedData(oEnv, stUpd, oSupply, dChangeQty, "INVENTORY_CHANGE", "SUPPLY_CHANGE");
			oEventManager.raiseEvent(oEnv, mapKeyData, YCPUtils.getNewDocumentFor(ePublishData), "INVENTORY_CHANGE", "SUPPLY_CHANGE", oSupply.getShipnode_Key());
		}
		
		if(supplyChangeListEventEnabled) {
			YFCElement ePublishData  = oInvEventDataMrg.getSupplyChangePublishedData(oEnv, stUpd, oSupply, dChangeQty, "INVENTORY_CHANGE", "SUPPLY_CHANGE_LIST");
			// List elements accumulate in the list event manager, which adjustInventory raises in
			// its finally block once exit() allows it.
			INVSupplyChangeListEventManager.getInstance(oEnv).addSupplyElement(ePublishData);
		}
	}
	
	/**
	 * Gets the details of a particular tag, updating the tag record when locking
	 * or inserting it when it does not exist yet.
	 */
	@Override
	public YFS_Inventory_Tag getAndUpdateTagDetails(YFSContext oEnv, YFS_Inventory_Tag oInTag, YFS_Item oItem, boolean bLock) {
	        cat.debug("getAndUpdateTagDetails:  Locking inventory = " + bLock);
		// A void tag number means the item carries no tag for this input, and the caller receives
		// null.
		String sTagNo = getTagNoFromCriteria(oEnv, (YFCEntity) oInTag, oItem);
		if (YFCUtils.isVoid(sTagNo)) {
			return null;
		}
		oInTag.setTag_Number(sTagNo);

		YFSAvailabilityManagerImpl availMgr  = YFSAvailabilityManagerImpl.getInstance();
		// When the item's inventory organization keeps availability externally, the criteria
		// object is returned as is with its tag number set, and nothing is read or written.
		if(availMgr.isAvailabilityExternallyMaintained(oEnv, YCPFactory.getInstance().getOrganization(oEnv, oItem.getOrganization_Code()).getInventory_Organization_Code())) { 
			return oInTag;
		}
		
		YFS_Inventory_Tag retVal = getTagRecordFromTagNo(oEnv, sTagNo, oInTag.getInventory_Item_Key());
		INVMassAdjustInventoryDriver massInvDriver = INVMassAdjustInventoryDriver.getInstance(oEnv);
		
		// For an existing tag updated under a lock, only the "01" attributes that the input
		// actually provides are copied onto the stored record before it is updated.
		if (retVal != null && bLock) {
			/* Update only if this create is meant to update the inventory tag*/
			List colUsedAndNonUniqueIdentifiers =
				getUsedAndNonUniqueIdentifiersForItemTag(oEnv, oItem.getInventoryTagAttributes());
			for (Iterator i = colUsedAndNonUniqueIdentifiers.iterator(); i.hasNext();) {
				String sName = (String) i.next();
				if (oInTag.getAttrForXMLName(sName) != null) {
					retVal.setAttrForXMLName(sName, oInTag.getAttrForXMLName(sName));
				}
			}

            if(!massInvDriver.isEnabled()) {
			    retVal.update();
            } else {
                massInvDriver.updateInventoryTag(oEnv, retVal);
            }
		}
		
		// When no tag exists yet, the criteria object itself is saved and returned. With the
		// mass-adjust driver, a new record is inserted and an existing one is updated through the
		// driver.
		if (retVal == null) {
		    if(!massInvDriver.isEnabled()) {
			    oInTag.insert();
		    } else if(oInTag.isNewRecord()) {
		        massInvDriver.insertInventoryTag(oEnv, oInTag);
		    } else {
                massInvDriver.updateInventoryTag(oEnv, oInTag);
            }
			retVal = oInTag;
		}
		return retVal;
	}
	
	@Override
	public String getTagNoFromCriteria(YFSContext oEnv,YFCEntity oTagCriteria,YFS_Item oItem) {
		// An explicit TagNumber on the criteria always wins over a number derived from tag
		// attributes.
		String sTagNo = (String) oTagCriteria.getAttrForXMLName("TagNumber");
		
		if (!YFCCommon.isVoid(sTagNo)) {
			return sTagNo;
		}
		
		if(oItem != null) {
			YFS_Item_Tag oItemTag = oItem.getInventoryTagAttributes();
			if(oItemTag != null) {
				// Builds an InventoryTagAttributes document that lists each unique tag attribute
				// of the item as a name/value pair.
				YFCDocument oDoc = YFCDocument.createDocument("InventoryTagAttributes");
				YFCElement rootTagAttr = oDoc.getDocumentElement();
				rootTagAttr.setAttribute("ItemID", oItem.getItem_Id());
				rootTagAttr.setAttribute("OrganizationCode", oItem.getOrganization_Code());
				rootTagAttr.setAttribute("UnitOfMeasure", oItem.getUom());
		
				int iNumUniqueIdentifiers = getUniqueIdentifiersForItemTag(oEnv, oItemTag, oTagCriteria, rootTagAttr, oItem.getTag_Control_Flag());
				// With more than one unique identifier the user exit computes the tag number. With
				// exactly one, its value is used directly, taken from TagAttribute or else from
				// ExtendedTagAttributes. With none, the number stays void.
				if (iNumUniqueIdentifiers > 1) {
					sTagNo = callGetTagNoUserExit(oEnv, oDoc, oItem.getOrganization_Code());
				} else {
					YFCElement oNode = rootTagAttr.getChildElement("TagAttribute");
					if (oNode != null) {
						sTagNo = oNode.getAttribute("Value");
					} else {
						YFCElement oExtnTagAttrs = rootTagAttr.getChildElement("ExtendedTagAttributes");
						if(oExtnTagAttrs != null) {
							YFCElement oExtnTagAttr = oExtnTagAttrs.getChildElement("TagAttribute");
							if(oExtnTagAttr != null) {
								sTagNo = oExtnTagAttr.getAttribute("Value");
							}
						}
					}	
				}
			}
			// Unless the tag control flag is S, an item that yields no tag number throws
			// YFSI10004. A null item returns the number as read, which may be void.
			if (YFCCommon.isVoid(sTagNo) && !YFCCommon.equals(oItem.getTag_Control_Flag(), "S")) {
				throw new YFCException("YFSI10004");
			}
		}
		return sTagNo;
	}
	
	/**
	 * Copies each "02" attribute of the criteria onto the element; names starting with Extn_ go
	 * onto an Extn child without the five-character prefix, so Extn_Color becomes Color there.
	 */
	public void setUniqueIdentifiersOnXML(YFSContext oEnv, YFCEntity oTagCriteria, YFCElement elem, YFS_Item oItem) {
		if(oItem != null) {
			YFS_Item_Tag oItemTag = oItem.getInventoryTagAttributes();
			if(oItemTag != null) {
				Set attrNames = YFS_Item_Tag.getXMLAttributeNames();
				for (Iterator i = attrNames.iterator(); i.hasNext();) {
					String sName = (String) i.next();
					if(YFCCommon.equals(oItemTag.getAttrForXMLName(sName),"02")) {
						String sValue = (String)oTagCriteria.getAttrForXMLName(sName); 
						if(sName.startsWith("Extn_")){
							YFCElement eExtnElem = elem.getChildElement("Extn",true);
							eExtnElem.setAttribute(sName.substring(5), sValue);
						}else {
							elem.setAttribute(sName, sValue);
						}
					}
				}
			}
		}
	}
	/**
	 * Chooses the setter by runtime type. A Long is written through setDoubleAttribute as a
	 * widened number, and any other type is cast to String, so an unexpected type would throw
	 * ClassCastException.
	 */
	private void setAttributeOnElement(Object x, String sName, YFCElement elem) {
		if(x instanceof YTimestamp)
			elem.setDateTimeAttribute(sName, (YTimestamp)x);
		else if(x instanceof YDate)
			elem.setDateAttribute(sName, (YDate)x);
		else if(x instanceof Double)
			elem.setDoubleAttribute(sName, ((Double)x).doubleValue());
		else if(x instanceof Long)
			elem.setDoubleAttribute(sName, ((Long)x).longValue());
		else
			elem.setAttribute(sName, (String)x);		
	}
	/**
	 * Same type dispatch as setAttributeOnElement, but writes the name into Name and the value
	 * into Value for the TagAttribute layout.
	 */
	private void setNameValueOnElement(Object x, String sName, YFCElement elem) {
		elem.setAttribute("Name", sName);
		if(x instanceof YTimestamp)
			elem.setDateTimeAttribute("Value", (YTimestamp)x);
		else if(x instanceof YDate)
			elem.setDateAttribute("Value", (YDate)x);
		else if(x instanceof Double)
			elem.setDoubleAttribute("Value", ((Double)x).doubleValue());
		else if(x instanceof Long)
			elem.setDoubleAttribute("Value", ((Long)x).longValue());
		else
			elem.setAttribute("Value", (String)x);		
	}
	/**
	 * Puts the value under the name without converting it; a null value lands in the map as null,
	 * because null fails every instanceof test and the String cast accepts it.
	 */
	private void putAttributeInMap(Object x, String sName, Map oMap) {
		if(x instanceof YTimestamp)
			oMap.put(sName, (YTimestamp)x);
		else if(x instanceof YDate)
			oMap.put(sName, (YDate)x);
		else if(x instanceof Double)
			oMap.put(sName, (Double)x);
		else if(x instanceof Long)
			oMap.put(sName, (Long)x);
		else
			oMap.put(sName, (String)x);		
	}	
	/*
	 * Method for setting the TAG field values on the XML.
	 * Includes the case when the tag is populated, but unique.
	 */
	public void setTagAttributesOnXML(YFSContext oEnv, YFCEntity oTagCriteria, YFCElement elem, YFS_Item oItem) {
		if(oItem != null) {
			YFS_Item_Tag oItemTag = oItem.getInventoryTagAttributes();
			if(oItemTag != null) {
				Set attrNames = YFS_Item_Tag.getXMLAttributeNames();
				for (Iterator i = attrNames.iterator(); i.hasNext();) {
					String sName = (String) i.next();
					// Both "01" and "02" attributes are written, but only those whose criteria
					// value is not null.
					if(YFCCommon.equals(oItemTag.getAttrForXMLName(sName),"01")
						|| YFCCommon.equals(oItemTag.getAttrForXMLName(sName),"02")) {
						Object x =oTagCriteria.getAttrForXMLName(sName);
						if(x != null) {
							if(sName.startsWith("Extn_")){
								YFCElement eExtnElem = elem.getChildElement("Extn",true);
								sName = sName.substring(5);
								setAttributeOnElement(x, sName, eExtnElem);
							}else {
								setAttributeOnElement(x, sName, elem);
							}
						}
					}
				}
			}
		}
	}

	public void setInvTagAttributesOnXML(YFSContext oEnv, YFCEntity oTagCriteria, YFCElement elem, YFS_Item oItem) {
		// Writes the item's tag attributes first, then fills any inventory tag attribute the
		// element does not yet carry, checking Extn_ names against the Extn child, so values
		// written first are never overwritten.
		setTagAttributesOnXML(oEnv, oTagCriteria, elem, oItem);
		Set attrNames = YFS_Inventory_Tag.getXMLAttributeNames();
		for (Iterator i = attrNames.iterator(); i.hasNext();) {
			String sName = (String) i.next();
			if(!elem.hasAttribute(sName)) {
				Object x =oTagCriteria.getAttrForXMLName(sName);
				if(x != null) {
					if(sName.startsWith("Extn_")){
						YFCElement eExtnElem = elem.getChildElement("Extn",true);
						sName = sName.substring(5);
						if(eExtnElem.hasAttribute(sName))
							continue;
						else
							setAttributeOnElement(x, sName, eExtnElem);
					}else {
						setAttributeOnElement(x, sName, elem);
					}
				}
			}
		}		
	}
		
	/*
	 * Method for setting the TAG field values on the TAG object.
	 */
	
	public void setTagAttributesOnObject(YFSContext oEnv, YFCEntity oTagCriteria, YFCEntity oTagObject, YFS_Item oItem) {
		// Copies non-void "01" and "02" attributes from the criteria onto the target entity,
		// leaving the target's other attributes untouched.
		if(oItem != null) {
			YFS_Item_Tag oItemTag = oItem.getInventoryTagAttributes();
			if(oItemTag != null) {
				Set attrNames = YFS_Item_Tag.getXMLAttributeNames();
				for (Iterator i = attrNames.iterator(); i.hasNext();) {
					String sName = (String) i.next();
					if(YFCCommon.equals(oItemTag.getAttrForXMLName(sName),"01")
						|| YFCCommon.equals(oItemTag.getAttrForXMLName(sName),"02")) {
						if(!YFCObject.isVoid(oTagCriteria.getAttrForXMLName(sName)))
							oTagObject.setAttrForXMLName(sName, oTagCriteria.getAttrForXMLName(sName));
					}
				}
			}
		}
	}
	
	/**
	 * Gets the tag record matching the given tag criteria.
	 */
	@Override
	public YFS_Inventory_Tag getTagRecordFromCriteria(YFSContext oEnv, YFS_Inventory_Tag oTagCriteria, YFS_Item oItem, String sInventoryItemKey) {
		// The tag number may be void when the item has no identifying attributes; the lookup below
		// is still made with it.
		String sTagNo = getTagNoFromCriteria(oEnv, (YFCEntity) oTagCriteria, oItem);
		YFS_Inventory_Tag oInvTag = getTagRecordFromTagNo(oEnv,sTagNo, sInventoryItemKey);
		return oInvTag;
	}
	
	@Override
	public YFS_Inventory_Tag getTagRecordFromTagNo(YFSContext oEnv,String sTagNumber, String sInventoryItemKey) {
			// Without an inventory item key no tag can exist yet, so null is returned without
			// consulting the cache.
			if (YFCCommon.isVoid(sInventoryItemKey)) {
				return null;
			}
			/*
			 * The TAG record is looked up through the transaction cache.
			 */
			YFS_Inventory_Tag retVal = ((INVTransactionCache) (oEnv.getTransactionCache("INV"))).getInventoryTag(
					oEnv,sTagNumber,sInventoryItemKey);
			return retVal;
	}
	
	/**
	 * Exact-match where clause on tag number and inventory item key, bound to the tag table.
	 */
	PLTQueryBuilder getInventoryTagWC(String sTagNumber, String sInventoryItemKey) {
		PLTQueryBuilder bldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Inventory_TagDBHome.getInstance());
		bldr.appendString("TAG_NUMBER", "=", sTagNumber);
		bldr.appendAND().appendString("INVENTORY_ITEM_KEY", "=", sInventoryItemKey);
		return bldr;
	}

	/**
	 * Collects the item tag attributes marked "01"; a null item tag yields an empty list.
	 */
	private List getUsedAndNonUniqueIdentifiersForItemTag(YFSContext oEnv, YFS_Item_Tag oItemTag) {
		List<String> colRetList = new ArrayList<String>();
		if(oItemTag != null) {
			Set attrNames = YFS_Item_Tag.getXMLAttributeNames();
			for (Iterator i = attrNames.iterator(); i.hasNext();) {
				String sName = (String) i.next();
				if(YFCCommon.equals(oItemTag.getAttrForXMLName(sName),"01")) {
					colRetList.add(sName);
				}
			}
		}
		return colRetList;
	}
	
	/**
	 * Counts the item's "02" attributes and writes each one onto the root, including void values.
	 * Void values are also gathered for the error raised below.
	 */
	private int getUniqueIdentifiersForItemTag(YFSContext oEnv, YFS_Item_Tag oItemTag, YFCEntity oTagCriteria, YFCElement root, String sTagControlFlag) {
		int iCount = 0;
		YFCElement elem = null,extnAttrs = null;
		Map colVoidAttributesMap = null;
		
		Set attrNames = YFS_Item_Tag.getXMLAttributeNames();
		for (Iterator i = attrNames.iterator(); i.hasNext();) {
			String sName = (String) i.next();
			if(YFCCommon.equals(oItemTag.getAttrForXMLName(sName),"02")) {
				Object oValue = oTagCriteria.getAttrForXMLName(sName);
				if(YFCCommon.isVoid(oValue)) {
					if(colVoidAttributesMap == null)
						colVoidAttributesMap = new HashMap();
					if(sName.startsWith("Extn_"))
						putAttributeInMap(oValue, sName.substring(5), colVoidAttributesMap);
					else
						putAttributeInMap(oValue, sName, colVoidAttributesMap);
				}
				if(sName.startsWith("Extn_")){
					if(extnAttrs == null)
						extnAttrs = root.createChild("ExtendedTagAttributes");
					YFCElement extnAttr = extnAttrs.createChild("TagAttribute");
					setNameValueOnElement(oValue, sName.substring(5), extnAttr);
				}else {
					elem = root.createChild("TagAttribute");
					setNameValueOnElement(oValue, sName, elem);
				}
				iCount++;
			}
		}
		// A missing unique value throws INV10029 listing the missing names. It is tolerated only
		// when the criteria is a schedule of a chained order, or when the tag control flag is S.
		if(colVoidAttributesMap != null) {
			if((!(oTagCriteria instanceof YFS_Order_Line_Schedule)) || (!((YFS_Order_Line_Schedule)oTagCriteria).isOfChainedOrder())){
				if(!YFCCommon.equals(sTagControlFlag, "S")){
					// Then throw an exception
					YFCException ex = new YFCException("INV10029");
					ex.setAttributes(colVoidAttributesMap);
					throw ex;
				}
			}
		}
		return iCount;
	}
	
	private static String callGetTagNoUserExit(YFSContext oEnv, YFCDocument oDoc,String org) {
		try {

			// The enterprise is set as a parameter before the exit is fetched. Without a
			// configured exit an empty string is returned, which getTagNoFromCriteria then rejects
			// with YFSI10004 unless the flag is S.
			oEnv.setUEParam("EnterpriseCode", org);
			YFSGetTagNoUE ue = (YFSGetTagNoUE) oEnv.getUserExit("yfs.ue.getTagNo.class");
			if(ue == null)
			{
				return "";
			}
			
			return ue.getTagNo(oEnv.getEnvironment(), oDoc.getDocument());
		} catch (YFSUserExitException e) {
			// A user exit failure is wrapped with the added error YFS10310 naming getTagNo.
			YFCException ex = new YFCException(e);
			YFCErrorDetails oError =
				new YFCErrorDetails("YFS10310", "getTagNo");
			throw ex.addError(oError);
		}
	}

	@Override
	public YFS_INVENTORY_MAIN_STRUCT getInvStruct(YFSContext oEnv, String sShipNode,
			String sItemOrganization, YFCElement eElement) {
		// Fills item identity from the element, then resolves the organization in order:
		// OrganizationCode, then InventoryOrganizationCode, then the ship node's owner, then the
		// passed item organization.
		YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();
		oInv.sItemId = eElement.getAttribute("ItemID");
		oInv.sProductClass = eElement.getAttribute("ProductClass");
		oInv.sUOM = eElement.getAttribute("UnitOfMeasure");
		oInv.sOrganizationCode = eElement.getAttribute("OrganizationCode");
		oInv.sShipNode = sShipNode;
		oInv.sItemOrganizationCode = sItemOrganization;
		if (YFCUtils.isVoid(oInv.sOrganizationCode)) {
			oInv.sOrganizationCode = eElement.getAttribute("InventoryOrganizationCode");
		}
		if (YFCUtils.isVoid(oInv.sOrganizationCode)) {
			if (!YFCUtils.isVoid(sShipNode)) {
				YFS_Ship_Node oShipNode = INVInventoryConfigHolder.getInstance(oEnv).getShipNodeDefinition(oEnv, sShipNode);
				oInv.sOrganizationCode = oShipNode.getOwner_Key();
			} else {
				oInv.sOrganizationCode = sItemOrganization;
			}
		}
		// A blank item organization falls back to the resolved inventory organization, so the item
		// lookup always has an organization.
		if (YFCUtils.isVoid(oInv.sItemOrganizationCode)) {
			oInv.sItemOrganizationCode = oInv.sOrganizationCode;
		}
		
		// A missing inventory item leaves the key as an empty string, which getTagRecordFromTagNo
		// treats as "no tag yet".
		oInv.oInventoryItem = YFSAvailabilityManagerImpl.getInstance().getInventoryItem(oEnv, oInv);
		
		if (oInv.oInventoryItem != null) {
			oInv.sInventoryItemKey = oInv.oInventoryItem.getInventory_Item_Key();
		} else {
			oInv.sInventoryItemKey = "";
		}
		oInv.sSegment = eElement.getAttribute("Segment");
		oInv.sSegmentType = eElement.getAttribute("SegmentType");
		return oInv;
	}

    
    /**
     * 
     * This method is used to get and set item details and also tags associated with the supplies. 
     * @param oEnv
     * @param stUpd
     */
    public void setItemAndTagConsiderations(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd)
    {
        cat.beginTimer("setItemAndTagConsiderations");

  
             // Runs before any supply change: refreshes the inventory item, loads item details,
             // optionally validates the item, locks, reads monitor rules, resolves the node, and
             // applies defaults to both supply sides.
             YFS_INVENTORY_MAIN_STRUCT oInv =  stUpd.oInv;
           //get the inventory item for the inventory struct
           oInv.oInventoryItem = YFSAvailabilityManagerImpl.getInstance().getInventoryItem(oEnv, oInv);		
            if ( oInv.oInventoryItem != null)
            {
                oInv.sInventoryItemKey = oInv.oInventoryItem.getInventory_Item_Key();
            }
            else
            {
                oInv.sInventoryItemKey = "";
                  
            }
             
            //Fetch the item details based on the item id and org code
            
                oInv.oItem = YCMFactory
                        .getInstance()
                        .getItemFactory()
                        .getItemDetails(oEnv,
                                          oInv.oInventoryOrgItemXref.sOrganizationCode,
                                          oInv.oInventoryOrgItemXref.sItemId,
                                          oInv.oInventoryOrgItemXref.sProductClass,
                                          oInv.oInventoryOrgItemXref.sUOM);
                
           // If rule is enabled then we validate if the item exists in the item table
                
						if ( stUpd.bCheckValidateItemRule)                 
            		validateItem(oEnv,oInv);

                
   
            // The lock is taken here, after the item is resolved and before reduceSupply,
            // increaseSupply or updateSupplyForAbsQty read any supply row.
            INVFactory.getInstance().getAvailabilityManager(oEnv,oInv.sOrganizationCode).lockInventoryItemForSupplyDemandUpdate(oEnv,oInv, stUpd);  
              
            
             /*
              * Monitor rules are read only when availability is not external
              */
            
              if ( !oInv.bExternalAvailability )
                  readMonitorRulesBasedOnRules(oEnv,oInv);				
            
          
            
            // A ship node is required for every adjustment; its inventory type drives INFINITE
            // handling and its cost flag drives requiresCostUpdate.
            stUpd.oShipNode =  YFSAvailabilityManagerImpl.getInstance().getShipNode(oEnv,stUpd.oInv,stUpd.sShipNode);  
            if ( stUpd.oShipNode == null)
                   throw new YFCException("YFS10048","");  
            
            
            if( oInv.oItem != null )
            {
                // The item's tag control flag applies only when tag capture is required for check
                // 7 at this node; otherwise "N" skips tag resolution in
                // setDefaultsForSupplyRecord.
                if(oInv.oItem.isTagCaptureRequired(7, stUpd.oShipNode,null))
                {
                    stUpd.sTagControlFlag = oInv.oItem.getTag_Control_Flag();
                }
                else
                    stUpd.sTagControlFlag = "N";
            
                
                // Time-sensitive items turn on expiration control, which keeps ship-by dates
                // meaningful in setFromSupplyDefaults and setToSupplyDefaults.
                if ("Y".equalsIgnoreCase(oInv.oItem.getTime_Sensitive()))
                    stUpd.bExpirationControl = true;
                else
                    stUpd.bExpirationControl = false;
            }
           
            
            
            // Defaults are applied per side only when that side has a supply type; the inventory
            // item key is set on its tag first so the tag lookup can find existing records.
            if (stUpd.oPassedFromSupply != null && !YFCUtils.isVoid(stUpd.oPassedFromSupply.getSupply_Type()))
            {
               if(stUpd.oPassedFromTagInfo!=null) {
                     stUpd.oPassedFromTagInfo.setInventory_Item_Key(oInv.sInventoryItemKey);
               }
                setDefaultsForSupplyRecord(oEnv, stUpd,stUpd.oPassedFromSupply, stUpd.oPassedFromTagInfo, oInv.oItem);
                setFromSupplyDefaults(oEnv, stUpd);
            }
            if (stUpd.oPassedToSupply != null && !YFCUtils.isVoid(stUpd.oPassedToSupply.getSupply_Type()))
            {
                if(stUpd.oPassedToTagInfo!=null) {
                    stUpd.oPassedToTagInfo.setInventory_Item_Key(oInv.sInventoryItemKey);
                }
                setDefaultsForSupplyRecord(oEnv, stUpd,stUpd.oPassedToSupply, stUpd.oPassedToTagInfo, oInv.oItem);
                setToSupplyDefaults(oEnv, stUpd);
            }
             
            
            // use IBA rules if they are enabled for the organization
            readUseIBARules (oEnv,oInv);
		
		
        cat.endTimer("setItemAndTagConsiderations");
    }
    /**
     * Only ever sets the flag to true, and only for internally maintained availability; callers
     * start from a struct whose flag is off.
     */
    private void readUseIBARules (YFSContext oEnv,YFS_INVENTORY_MAIN_STRUCT oInv)
    {
        if (INVInventoryConfigHolder.getInstance(oEnv).isIBARuleEnabled(oEnv,oInv.sOrganizationCode) &&
                !oInv.bExternalAvailability)
        {
            oInv.bUseIBARule = true;
        }
    }
    public void validateItem(YFSContext oEnv,YFS_INVENTORY_MAIN_STRUCT oInv)
    {
                
                // A missing item throws INV10007, and kit codes LK and BUNDLE are rejected with
                // INV75_001 and INV79_001 because such items cannot hold inventory.
                if ( oInv.oItem == null )
                {
                    YFCException ex = new YFCException("INV10007");
                    ex.setAttribute("ItemID", oInv.oInventoryOrgItemXref.sItemId);
                    ex.setAttribute("OrganizationCode", oInv.oInventoryOrgItemXref.sOrganizationCode);
                    ex.setAttribute("UnitOfMeasure", oInv.oInventoryOrgItemXref.sUOM);
                    throw ex;
                }
               
                //Kit and bundle items cannot exist in inventory
                if ( YFCCommon.equals(oInv.oItem.getKit_Code(),"LK") )
                {
    								YFCException ex = new YFCException("INV75_001");
    								ex.setAttribute("ItemID", oInv.oItem.getItem_Id());
    								ex.setAttribute("OrganizationCode", oInv.oItem.getOrganization_Code());
    								ex.setAttribute("UnitOfMeasure", oInv.oItem.getUom());
    								ex.setAttribute("KitCode",oInv.oItem.getKit_Code());
    								throw ex;
                }
                if ( YFCCommon.equals(oInv.oItem.getKit_Code(),"BUNDLE") ){
    								YFCException ex = new YFCException("INV79_001");
    								ex.setAttribute("ItemID", oInv.oItem.getItem_Id());
    								ex.setAttribute("OrganizationCode", oInv.oItem.getOrganization_Code());
    								ex.setAttribute("UnitOfMeasure", oInv.oItem.getUom());
    								ex.setAttribute("KitCode", oInv.oItem.getKit_Code());
    								throw ex;
                }
                
    }
    
    /**
     * Returns true only when VALIDATE_ITEM_DURING_ADJUST_INVENTORY is "Y" for the given
     * organization, which getItemForConsumableInventoryOrganization uses to choose between errors
     * and fallbacks.
     */
    public boolean  validateItem(YFSContext oEnv,String sInventoryOrganization)
    {   //true only if VALIDATE_ITEM_DURING_ADJUST_INVENTORY = Y
        YFCDataBuf  ruleBuf = new YFCDataBuf();
        ruleBuf.append("EnterpriseCode", sInventoryOrganization);
        String sValidateItem = YSCRuleCacheManager.getInstance().getRuleValue(oEnv, ruleBuf, "INVENTORY", "VALIDATE_ITEM_DURING_ADJUST_INVENTORY"); 
        if (YFCCommon.equals(sValidateItem,"Y"))
            return true;
        else 
            return false;
    }
     /**
     * 
     * This method is used to set the fromSupply defaults , if not set
     * @param oEnv
     * @param stUpd
     */
     private void setFromSupplyDefaults(YFSContext oEnv,YFS_INVENTORY_UPDATE_STRUCT stUpd)
    {
        // Expiration-controlled reductions without a ship-by date keep it null, so reduceSupply
        // drains rows earliest ship-by first. That needs the FEFO_ALLOWED rule; without it,
        // on-hand supply throws YFSI10008.
        if(stUpd.bExpirationControl){
            if (stUpd.oPassedFromSupply.getShip_By_Date() == null) {
                stUpd.bFEFOUpdateAllowed =FEFOUpdatesAllowed(oEnv,stUpd);
                if (!stUpd.bFEFOUpdateAllowed) {
                    YFS_Inventory_Supply_Type supplyType = INVInventoryConfigHolder
                            .getInstance(oEnv).getSupplyDefinition(oEnv,
                                    stUpd.oPassedFromSupply
                                            .getSupply_Type());
                    if ("Y".equalsIgnoreCase(supplyType
                            .getOnhand_Supply())) {
                        throw new YFCException("YFSI10008",
                                "");
                    }
                }
            }
        }else{
            // Without expiration control the high date is forced, which sends reduceSupply down
            // its single-record branch.
            stUpd.oPassedFromSupply.setShip_By_Date(YDate.getHighDate());
        }
         
    }
  
    /**
     * 
     * This method is used to set the toSupply defaults , if not set
     * @param oEnv
     * @param stUpd
     */
     private static void setToSupplyDefaults(YFSContext oEnv,YFS_INVENTORY_UPDATE_STRUCT stUpd)
    {
        
       // Without expiration control the increased supply gets a fixed ship-by date parsed from the
       // constant; with it, a missing ship-by date is computed from the ETA as a shelf-life date.
       if (!stUpd.bExpirationControl)
            stUpd.oPassedToSupply.setShip_By_Date(
                    (YFCDate) YFCUtils.StringToTimestamp(YFCUtils.APP_FORMAT, "25000101000000"));
        else
        {
            if (stUpd.oPassedToSupply.getShip_By_Date() == null) {
                stUpd.oPassedToSupply.setShip_By_Date(getInstance().getShelfLifeDate(oEnv, stUpd,stUpd.oPassedToSupply.getEta()));
            }
        }
    }
     /**
     * Sets the defaults of a supply record and validates it.
     * @param oEnv
     * @param stUpd
     * @param oSupply
     * @param oTag
     * @param oItem 
     */
    public void  setDefaultsForSupplyRecord(YFSContext oEnv,YFS_INVENTORY_UPDATE_STRUCT stUpd, 
    		                                YFS_Inventory_Supply oSupply, YFS_Inventory_Tag oTag,YFS_Item oItem )
    {
         
          // Sets the inventory item key and the struct's ship node on the supply, overriding any
          // node already set on it.
          if(stUpd.oInv.oInventoryItem!=null)
              oSupply.setInventory_Item_Key(stUpd.oInv.oInventoryItem.getInventory_Item_Key());
            
          oSupply.setShipnode_Key(stUpd.sShipNode);
          /*
           * If the supply record has tag details then we fetch the tag for the given number
           */
          
          cat.debug("stUpd.sTagControlFlag: " + stUpd.sTagControlFlag);
          cat.debug("oTag: " + oTag);
          // For tag control Y or S with tag info given, the tag is read, created or updated, and
          // its key and number are copied onto the supply.
          if( ( YFCCommon.equals(stUpd.sTagControlFlag,"Y") || YFCCommon.equals(stUpd.sTagControlFlag,"S") ) && oTag != null) {
                oSupply.setTag(getAndUpdateTagDetails(oEnv, oTag,oItem, stUpd.oInv.bLock));
            
                if (oSupply.getTag() != null)
                {
                    oSupply.setInventory_Tag_Key(oSupply.getTag().getInventory_Tag_Key());
                    oSupply.setTag_Number(oSupply.getTag().getTag_Number());
                }
                cat.debug("oSupply.getTag(): " + oSupply.getTag());
                
                if(oSupply.getTag() != null) {
                    cat.debug("oSupply.getTag().getTag_Number(): " + oSupply.getTag().getTag_Number());
                }
          }  
          
          cat.debug("stUpd.sTagControlFlag: " + stUpd.sTagControlFlag);
          cat.debug("stUpd.bValidateTagInfo: " + stUpd.bValidateTagInfo);
          
          // Under tag control Y with validation on, a supply left without a tag number throws
          // YFSI10004; flag S does not enforce this.
          if ( YFCCommon.equals(stUpd.sTagControlFlag,"Y") &&  stUpd.bValidateTagInfo && ( oSupply.getTag() == null || YFCUtils.isVoid(oSupply.getTag().getTag_Number()) ) )        
                throw new YFCException("YFSI10004");           
         
        // Set the Default ETA date for onhand supply types
          YFS_Inventory_Supply_Type oSupplyType =INVInventoryConfigHolder.getInstance(oEnv).getSupplyDefinition(oEnv, oSupply.getSupply_Type());
          // On-hand supply always gets the alternate low date as ETA, replacing any ETA passed in.
          if("Y".equalsIgnoreCase(oSupplyType.getOnhand_Supply()))
                oSupply.setEta(YDate.getAlternateLowDate());
          
          // If the supply type retains reference, default the missing reference details
          if("Y".equalsIgnoreCase(oSupplyType.getRetain_Reference()))
            {
                // Supply types that retain references fill only blank references from the struct;
                // other types have all three references cleared to empty strings.
                if ( YFCUtils.isVoid(oSupply.getSupply_Reference_Type()) )
                    oSupply.setSupply_Reference_Type(stUpd.sSupplyReferenceType);
                if ( YFCUtils.isVoid(oSupply.getSupply_Reference()) )
                    oSupply.setSupply_Reference(stUpd.sSupplyReference);
                if ( YFCUtils.isVoid(oSupply.getSupply_Line_Reference()) )
                    oSupply.setSupply_Line_Reference(stUpd.sSupplyLineReference);
            }
          else
          {
              //For those supply types which do not retain reference, clear the reference details
              oSupply.setSupply_Reference_Type("");
              oSupply.setSupply_Reference("");
              oSupply.setSupply_Line_Reference("");
          }
            
            // A ship node, an ETA and, for internal availability, an inventory item key are
            // required before any row is written; the checks throw YFS10151, YFS10407 and
            // YFS10001.
            if( YFCUtils.isVoid( oSupply.getShipnode_Key() )  )
                throw new YFCException("YFS10151","");
                
            if (oSupply.getEta()==null) {
                throw new YFCException("YFS10407", "");
            }
            if ( !stUpd.oInv.bExternalAvailability )
            {   // inv item is mandatory as the supply can happen only for an inv item record
               if (YFCUtils.isVoid(oSupply.getInventory_Item_Key())) {
                    YFCException ex = new YFCException("YFS10001");
                    ex.setAttribute("Inventory_Item_Key", oSupply.getInventory_Item_Key());
                    throw ex;
               }
            }
    }
    
    
     /**
     * 
     * This method is used to find out the shelf life date of a tag
     * @param oEnv
     * @param stUpd
     * @param tDate
     * @return
     */
    public YDate getShelfLifeDate(YFSContext oEnv,YFS_INVENTORY_UPDATE_STRUCT stUpd, YDate tDate)
    {
        // With no item loaded there is no expiration period, so the high date is returned.
        if (stUpd.oInv.oItem == null)
            return  YDate.getHighDate();
        
        YDate tShelfLife;
        // A low-date ETA counts from today's database date. The default expiration days are cast
        // to int, so a fraction of a day is dropped: an ETA plus 30 days gives a ship-by date 30
        // days after it.
        if ( tDate.equals(YDate.getLowDate()))
            tShelfLife  =YDate.newDate(oEnv.getDBDate().getTime());
        else
            tShelfLife = YDate.newDate(tDate,0);

        return YDate.newDate(tShelfLife,(int)stUpd.oInv.oItem.getDefault_Expiration_Days());
        
    }
    
    /**
     * Reads FEFO_ALLOWED for the inventory organization; a rule lookup error is treated as "N", so
     * FEFO stays off.
     */
    public boolean FEFOUpdatesAllowed(YFSContext oEnv,YFS_INVENTORY_UPDATE_STRUCT stUpd) {
        String sValue = null;
        YFCDataBuf  Inbuf = new YFCDataBuf();
        Inbuf.append("EnterpriseCode", stUpd.oInv.oOrganization.getInventory_Organization_Code());
        try {
            sValue = YFSRuleManager.getSystemRules(oEnv, Inbuf, "INVENTORY", "FEFO_ALLOWED");
        } catch (YFCException e) {
            sValue = "N";
        }
        return "Y".equalsIgnoreCase(sValue);
    }
      /**
     * 
     * This method is used to find the existing supply record in the system
     * @param oEnv
     * @param oSupply
     * @return
     */
    public YFS_Inventory_Supply checkExistingSupply(YFSContext oEnv,YFS_Inventory_Supply oSupply)
    {
      
         // The exact-match clause requires a ship-by date and throws YFSI10008 when it is missing.
         // Without the mass driver the row is read directly and its total is set to its quantity;
         // with it, the driver answers from its own state.
         INVMassAdjustInventoryDriver massInvDriver=  INVMassAdjustInventoryDriver.getInstance(oEnv);
         PLTQueryBuilder sWhere = getWhereClauseForSupply(oEnv,oSupply, false);
         if ( !massInvDriver.isEnabled() )
          {
              YFS_Inventory_Supply oNewSupply = YFS_Inventory_SupplyDBHome.getInstance().selectWithWhere(oEnv,sWhere);
              if ( !YFCCommon.isVoid(oNewSupply)) {
                  /*
                   * For compatability with massInvDriver setting TotalQty on supply object
                   */
                  oNewSupply.setTotalQty(oNewSupply.getQuantity());                  
              }
              return oNewSupply;
          }
          else {
              return massInvDriver.checkExistingInventorySupply(oEnv, oSupply, sWhere);
          }
       }
    
    /**
     * This method is used to get the list of supplies that satisfies the 
     * criteria which is passed  from property bag and group by those 
     * @param oEnv
     * @param oSupply
     * @return
     */
    public List selectSupplyForCriteria (
        YFSContext          oEnv,
        YFS_Inventory_Supply oSupply) {

        // Lists matching supply rows together with additional rows summed over the full identity,
        // ordered by SHIP_BY_DATE, so reduceSupply drains the earliest ship-by date first.
        List tempList = new ArrayList();
        // Passing true lets a null ship-by date be left out of the clause, so rows at every
        // ship-by date match.
        PLTQueryBuilder sWhere = getWhereClauseForSupply(oEnv, oSupply, true);
        PLTQueryBuilder sSupplyWhereClause	= sWhere;
        //group by all of them which are group by
        PLTQueryBuilder sSupplyAddnlWhereClause = new PLTQueryBuilder(sWhere)
                .appendGroupBy("INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, TAG_NUMBER, OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");
        	
        String sOrderByClause = "SHIP_BY_DATE";
        tempList = YFSAvailabilityManagerImpl.getInstance().readSupplyListUnionSummarizedSupplyAddnl(oEnv, null, sSupplyWhereClause, sSupplyAddnlWhereClause, sOrderByClause,null);
        return tempList;
    }
    /**
     * This method is used to get the list of addnl supplies that satisfies the 
     * criteria which are passed in property bag.
     * This method does only select * from addnl. It does not do any union
     * with supply if a record does not exists in addnl for the select on feed.
     *  
     * if the bSumAndGroupBy is set to true then we will sum and group by those 
     * columns which are set on PLTQueryBuilder. 
     * @param oEnv
     * @param oSupply
     * @param bSumAndGroupBy
     * @return
     */
    public List getAddnlSupplyForCriteria (YFSContext oEnv,YFS_Inventory_Supply oSupply, boolean bSumAndGroupBy)
    {
         List tempList = new ArrayList();
         // A null supply yields an empty list. When summing is off, the raw additional entities
         // are returned, and updateSupplyForAbsQty casts them to YFS_Inventory_Supply_Addnl.
         if ( oSupply != null )
         {
            
            PLTQueryBuilder sWhere = getWhereClauseForSupply(oEnv, oSupply, true);
            if ( bSumAndGroupBy )
            {	//If sum and groupby clause are passed then return the summed quantities per group
            	// As in selectSupplyForCriteria, appendGroupBy adds the GROUP BY keyword itself, and
            	// the SELECT list below must name the same columns so
            	// each row is one summed group.
            	sWhere.appendGroupBy("INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, TAG_NUMBER, OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");
            	// The summed rows are read into YFS_Inventory_Supply objects by
            	// getSupplyAddnlList, and updateSupplyForAbsQty casts them to that type.
            	PLTQueryBuilder selectBldr = new PLTQueryBuilder(false);
            	selectBldr.append("SELECT " + YFSEntityDBHome.YANTRA_IDENTIFIER +" SUM(QUANTITY) QUANTITY, "+"INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, TAG_NUMBER, OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");
            	selectBldr.append(" FROM " + "YFS_INVENTORY_SUPPLY_ADDNL");
            	selectBldr.appendQueryBuilder(sWhere);
            	return getSupplyAddnlList(oEnv, selectBldr);
            }
            else
            {
              	// Reads every matching additional row, with no row limit, for deletion by the
              	// absolute-quantity path.
              	tempList = YFS_Inventory_Supply_AddnlDBHome.getInstance().listWithWhere(oEnv, sWhere,Integer.MAX_VALUE);
            }
         }
      return tempList;
    }
    
    private List getSupplyAddnlList (YFSContext oEnv, PLTQueryBuilder selectBldr)
    {
        // Runs the built SELECT on the additional table's connection and maps each row through the
        // supply DB home, so the summed QUANTITY lands in each object's quantity.
        cat.beginTimer("getSupplyAddnlList");
        List colRetList = new ArrayList();
        Statement stmt = null;
        try {
            stmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv,YFS_Inventory_Supply_AddnlDBHome.getInstance()
                    ).createStatement();

            cat.sqldebug("Executing SQL: " + selectBldr.getReadableWhereClause());
            ResultSet rs = stmt.executeQuery(selectBldr
                    .getReadableWhereClause(true));
            
            while (rs.next()) {
                YFS_Inventory_Supply oNewSuppply = YFS_Inventory_Supply
                        .newInstance(oEnv);
                YFS_Inventory_SupplyDBHome.getInstance().getObjectFromRS(
                        oEnv, rs, oNewSuppply);
                colRetList.add(oNewSuppply);
                
           }
            rs.close();
        } catch (Exception ex) {
            // Any failure, SQL or mapping, is rethrown as YFCException; the finally block still
            // ends the timer and closes the statement.
            throw new YFCException(ex);
        } finally {
            cat.endTimer("getSupplyAddnlList");
            YFSDBHome.closeStatement(stmt);
        }
        return colRetList;
    }

    public PLTQueryBuilder getWhereClauseForSupply(YFSContext oEnv, YFS_Inventory_Supply oSupply,
                                                   boolean bCanIgnoreShipByDate) {
        // Exact-match clause on the full supply identity; each void column is matched against a
        // single space instead of being left out, so blank and filled values never mix.
        PLTQueryBuilder sSqlStmt = new PLTQueryBuilder((YFCEntityDBHome) YFS_Inventory_SupplyDBHome.getInstance(), true);
        sSqlStmt.appendString("INVENTORY_ITEM_KEY", "=", oSupply.getInventory_Item_Key());
        if (YFCUtils.isVoid(oSupply.getSupply_Type())) {

            sSqlStmt.append(" AND SUPPLY_TYPE = ' '");
        } else {
            sSqlStmt.appendAND().appendString("SUPPLY_TYPE", "=", oSupply.getSupply_Type());
        }
        if (YFCUtils.isVoid(oSupply.getInventory_Tag_Key())) {
            sSqlStmt.append(" AND INVENTORY_TAG_KEY = ' '");
        } else {
            sSqlStmt.appendAND().appendString("INVENTORY_TAG_KEY", "=",
                    oSupply.getInventory_Tag_Key());
        }
        if (YFCUtils.isVoid(oSupply.getShipnode_Key())) {
            sSqlStmt.append(" AND SHIPNODE_KEY = ' '");
        } else {
            sSqlStmt.appendAND().appendString("SHIPNODE_KEY", "=", oSupply.getShipnode_Key());
        }
        if (YFCUtils.isVoid(oSupply.getSegment())) {
            sSqlStmt.append(" AND SEGMENT = ' '");
        } else {
            sSqlStmt.appendAND().appendString("SEGMENT", "=", oSupply.getSegment());
        }
        if (YFCUtils.isVoid(oSupply.getSegment_Type())) {
            sSqlStmt.append(" AND SEGMENT_TYPE = ' '");
        } else {
            sSqlStmt.appendAND().appendString("SEGMENT_TYPE", "=",
                    oSupply.getSegment_Type());
        }
        // ETA is always part of the identity, so supplies that differ only by ETA are separate
        // rows.
        sSqlStmt.appendAND().appendYDate("ETA", "=", oSupply.getEta());

        // An empty ShipByDate is only accepted when the caller allows it to be ignored.
        if (oSupply.getShip_By_Date() != null) {
            sSqlStmt.appendAND().appendYDate("SHIP_BY_DATE", "=", oSupply.getShip_By_Date());
        } else if (!bCanIgnoreShipByDate) {
            throw new YFCException("YFSI10008", "");
        }
        if (YFCUtils.isVoid(oSupply.getSupply_Reference_Type())) {
            sSqlStmt.append(" AND SUPPLY_REFERENCE_TYPE = ' '");
        } else {
            sSqlStmt.appendAND().appendString("SUPPLY_REFERENCE_TYPE", "=",
                    oSupply.getSupply_Reference_Type());
        }
        if (YFCUtils.isVoid(oSupply.getSupply_Reference())) {
            sSqlStmt.append(" AND SUPPLY_REFERENCE = ' '");
        } else {
            sSqlStmt.appendAND().appendString("SUPPLY_REFERENCE", "=",
                    oSupply.getSupply_Reference());
        }
        if (YFCUtils.isVoid(oSupply.getSupply_Line_Reference())) {
            sSqlStmt.append(" AND SUPPLY_LINE_REFERENCE = ' '");
        } else {
            sSqlStmt.appendAND().appendString("SUPPLY_LINE_REFERENCE", "=",
                    oSupply.getSupply_Line_Reference());
        }

        return sSqlStmt;
    }

    @Override
    public YFS_Inventory_Supply updateSupply(YFSContext oEnv, YFS_Inventory_Supply oAdjustSupply,
                                             double dChangeQty, String sShipNodeAvailType, boolean bLock, YFS_INVENTORY_MAIN_STRUCT oInv,
                                             boolean bCanGoNegative) {
        cat.beginTimer("updateSupply");
        cat.debug("Inside update supply");

        // External availability writes nothing, so callers receive null and report no change.
        if (oInv.bExternalAvailability) {
            cat.debug("No supply update required");
            return null;
        }

        // Disable onhand supply updates when SIM is enabled
        if (disableOnhandSupplyUpdateForSIM(oEnv, oAdjustSupply)) {
            cat.debug("No supply update required for onhand supply for SIM");
            return null;
        }

        String sKey = "";
        YFS_Inventory_Supply oUpdateSupply = null;
        boolean oInvUpdated = false;

        INVMassAdjustInventoryDriver massInvDriver = INVMassAdjustInventoryDriver.getInstance(oEnv);

        // Holds the record's total as read (quantity plus any additional amounts the reader
        // includes), so the new total can be rebuilt without a second read.
        double dTotalSupplyQty = 0.0;
        // Unlocked path: the existing row is read only when the hot-SKU locking flag is off. With
        // the flag on, oUpdateSupply stays null and the insert branch writes an additional row
        // through insertSupply.
        if (!bLock && !oInv.bFromConsolidateAddnlInv) {
            if (!YFSAvailHotSkuManager.bLockInventoryItemDuringInventoryAdjustments) {
                // Without a supply key, look up the existing supply to adjust
                if (YFCCommon.isVoid(oAdjustSupply.getInventory_Supply_Key())== true) {
                    // Without a key the matching row is looked up; with a key, the passed object
                    // itself is adjusted and its quantity is used as the total.
                    oUpdateSupply = checkExistingSupply(oEnv, oAdjustSupply);
                    if (!YFCCommon.isVoid(oUpdateSupply)) {
                        dTotalSupplyQty = oUpdateSupply.getTotalQty();
                    }
                } else {
                    oUpdateSupply = oAdjustSupply;
                    if (!YFCCommon.isVoid(oUpdateSupply)) {
                        dTotalSupplyQty = oAdjustSupply.getQuantity();
                    }
                }
            }
        } else {
            // Locked or consolidating path: find the key, then read the row FOR UPDATE.
            // Consolidation reuses the row found here without locking it again.
            YFS_Inventory_Supply oTempSupply = null;
            if (YFCUtils.isVoid(oAdjustSupply.getInventory_Supply_Key())) {
                oTempSupply = checkExistingSupply(oEnv, oAdjustSupply);
                if (oTempSupply != null) {
                    sKey = oTempSupply.getInventory_Supply_Key();
                    dTotalSupplyQty = oTempSupply.getTotalQty();
                }
            } else {
                sKey = oAdjustSupply.getInventory_Supply_Key();
            }

            // fetch the record for update
            // In case of call to consolidate supply additionals, the existing supply found
            // above is used as it is.
            if (oInv.bFromConsolidateAddnlInv) {
                oUpdateSupply = oTempSupply;
            } else {
                if (!YFCUtils.isVoid(sKey)) {
                    oUpdateSupply = YFS_Inventory_SupplyDBHome.getInstance().selectWithPKForUpdWait(oEnv, sKey);
                    if (oUpdateSupply != null && oTempSupply == null) {
                        dTotalSupplyQty = oUpdateSupply.getQuantity();
                    }
                }
            }

            // With the mass driver, the values it returned overwrite the locked row, or stand in
            // for it, so the driver's pending changes are not lost.
            if (massInvDriver.isEnabled() && oTempSupply != null) {
                if (oUpdateSupply != null) {
                    oUpdateSupply.copyFrom(oTempSupply);
                } else {
                    oUpdateSupply = oTempSupply;
                }
            }
        }

        // IF SUPPLY ALREADY EXISTS THEN UPDATE THE QUANTITY ELSE INSERT A NEW RECORD
        if (oUpdateSupply != null) {
            // Adjust the record for update
            oUpdateSupply.setQuantity(oUpdateSupply.getQuantity() + dChangeQty);
            // The total is rebuilt from the total read earlier plus the change; with a key
            // supplied on the locked path that total is the quantity of the locked row.
            oUpdateSupply.setTotalQty(dTotalSupplyQty + dChangeQty);

            // Keep the existing availability type unless one is passed in
            if (!YFCUtils.isVoid(oAdjustSupply.getAvailability_Type())) {
                oUpdateSupply.setAvailability_Type(oAdjustSupply.getAvailability_Type());
            }
            // An INFINITE record at an INFINITE node carries no quantity, so it is deleted and
            // null returned; oInvUpdated stays true so activity is still recorded.
            if (YFCUtils.equals(sShipNodeAvailType, "INFINITE") && YFCUtils.equals(oUpdateSupply.getAvailability_Type(), "INFINITE")) {
                // delete the supply as the shipnode availability type is set as infinite and the
                // supply record has a hard infinite flag set.
                if (!massInvDriver.isEnabled()) {
                    oUpdateSupply.delete();
                } else {
                    massInvDriver.deleteInventorySupply(oEnv, oUpdateSupply);
                }
                oUpdateSupply = null;
                oInvUpdated = true;
            } else {

                // reset adjusted quantity appropriately
                if (YFCUtils.equals(oUpdateSupply.getAvailability_Type(), "INFINITE")) {
                    oUpdateSupply.setAdjustedQty(0);
                    oUpdateSupply.setQuantity(0);
                    oUpdateSupply.setTotalQty(0);
                    dChangeQty = java.lang.Integer.MAX_VALUE;
                    // The realistic quantity for infinite inventory may be configured in the properties
                    String sInfiniteInventoryQty = YFSSystem.getProperty("yfs.RealisticQuantityForInfiniteInventory");
                    if (!YFCCommon.isVoid(sInfiniteInventoryQty)) {
                         dChangeQty = Double.parseDouble(sInfiniteInventoryQty);
                    }
                } else {
                    // Example: quantity 3 with change -5 gives -2. When going negative is not
                    // allowed, the adjustment becomes -3 and quantity and total become 0, so the
                    // caller sees exactly what was taken.
                    oUpdateSupply.setAdjustedQty(dChangeQty);
                    // do not allow quantity to go below zero unless the caller permits it
                    if (oUpdateSupply.getQuantity() < 0) {
                        if (!bCanGoNegative) {
                            oUpdateSupply.setAdjustedQty(oUpdateSupply.getAdjustedQty() - oUpdateSupply.getQuantity());
                            oUpdateSupply.setQuantity(0);
                            oUpdateSupply.setTotalQty(0);
                        }
                    }
                }

                // The row is written when its availability differs from the node's or its quantity
                // is non-zero. A tracking row that reaches zero at a tracking node is removed
                // instead.
                if ((YFCUtils.equals(oUpdateSupply.getAvailability_Type(), "INFINITE") && !(YFCUtils.equals(sShipNodeAvailType, "INFINITE"))) ||
                        (!(YFCUtils.equals(oUpdateSupply.getAvailability_Type(), "INFINITE")) && YFCUtils.equals(sShipNodeAvailType, "INFINITE")) ||
                        oUpdateSupply.getQuantity() != 0) {

                    // Remember the original values of the supply for snapshot processing
                    if (oInv.tSnapshotDateTime != null) {

                        // The original modify timestamp and quantity are remembered only the first
                        // time a supply key changes, so a snapshot keeps the pre-transaction
                        // values.
                        Map<String, Object> mapModifytsAndQuantity = oUpdateSupply.getOriginalValueMap();

                        if (oInv.mapOriginalValuesofSupplies == null) {
                            oInv.mapOriginalValuesofSupplies = new HashMap<>();
                        }
                        if (!(oInv.mapOriginalValuesofSupplies.containsKey(oUpdateSupply.getInventory_Supply_Key()))) {
                            oInv.mapOriginalValuesofSupplies.put(oUpdateSupply.getInventory_Supply_Key(),
                                    mapModifytsAndQuantity);
                        }
                    }
                    if (!massInvDriver.isEnabled()) {
                        oUpdateSupply.update();
                    } else {
                        massInvDriver.updateInventorySupply(oEnv, oUpdateSupply);
                    }
                    oInvUpdated = true;

                    // After an INFINITE record at a tracking node is saved, other rows with the
                    // same identity are deleted so that only the infinite one remains.
                    if (YFCUtils.equals(oUpdateSupply.getAvailability_Type(), "INFINITE") && !(YFCUtils.equals(sShipNodeAvailType, "INFINITE"))) {
                        deleteSuppliesPostAbsAdjustment(oEnv, oUpdateSupply);
                    }
                } else {

                    // With the mass driver, the zero-quantity record is handed to
                    // updateInventorySupply rather than to a delete call.
                    if (!massInvDriver.isEnabled()) {
                        oUpdateSupply.delete();
                    } else {
                        massInvDriver.updateInventorySupply(oEnv, oUpdateSupply);
                    }
                    oInvUpdated = true;
                }
            }
        } else {

            // Without an availability type on the input, the shipnode availability type is used,
            // or the type of an existing infinite supply when the inventory item is not locked.
            boolean bInfiniteExistingSupplyFound = false;
            // Missing availability defaults to the node's type. With no lock and the hot-SKU flag
            // on, an existing INFINITE row is inherited instead, and no new row is inserted.
            if (YFCUtils.isVoid(oAdjustSupply.getAvailability_Type())) {
                oAdjustSupply.setAvailability_Type(sShipNodeAvailType);
                if (!bLock && YFSAvailHotSkuManager.bLockInventoryItemDuringInventoryAdjustments) {
                    // check if there is an existing supply that is infinite and inherit that
                    // supply availtype
                    YFS_Inventory_Supply oTempSupply = checkExistingSupply(oEnv, oAdjustSupply);
                    // if an existing supply is found make sure
                    // that the supply is infinite
                    if (oTempSupply != null && YFCUtils.equals(oTempSupply.getAvailability_Type(), "INFINITE")) {
                        oAdjustSupply.setAvailability_Type(oTempSupply.getAvailability_Type());
                        bInfiniteExistingSupplyFound = true;
                    }
                }
            }
            // Infinite supply carries no quantity, so an infinite insert is made with zero.
            if (YFCUtils.equals(oAdjustSupply.getAvailability_Type(), "INFINITE")) {
                dChangeQty = 0.0;
            }

            // When a row is inserted, its total equals the inserted change, because no earlier
            // amount existed for it.
            if (requireSupplyInsert(oEnv, oAdjustSupply, dChangeQty, sShipNodeAvailType, bInfiniteExistingSupplyFound)) {
                oUpdateSupply = insertSupply(oEnv, oAdjustSupply, oUpdateSupply, bLock || oInv.bFromConsolidateAddnlInv, dChangeQty);
                // Set the total quantity field of the newly created supply
                oUpdateSupply.setTotalQty(dChangeQty);
                oInvUpdated = true;
            }
        }

        // Tag totals move by the amount actually applied; infinite records use dChangeQty, which
        // is zero for an infinite insert.
        if (oUpdateSupply != null && !YFCUtils.isVoid(oUpdateSupply.getInventory_Tag_Key())) {
            updateSupplyTag(oEnv, oAdjustSupply, YFCUtils.equals(oUpdateSupply.getAvailability_Type(), "INFINITE") ? dChangeQty : oUpdateSupply.getAdjustedQty(), oInv);
        }

        if (oInvUpdated) {
            // Activity, velocity and IBA follow only real writes, including the deletion of an
            // infinite record.
            insertInventoryActivityAndIBATrigger(oEnv, oAdjustSupply, oInv, oUpdateSupply, dChangeQty);
        }

        cat.endTimer("updateSupply");
        return (oUpdateSupply);
    }

    public void insertInventoryActivityAndIBATrigger(YFSContext oEnv, YFS_Inventory_Supply oAdjustSupply, YFS_INVENTORY_MAIN_STRUCT oInv,
                                                     YFS_Inventory_Supply oUpdateSupply, double dChangeQty) {
        // True when either the item-level or the node-level monitor rule is present and not
        // disabled.
        boolean bMonRuleExists = (oInv.oInvMonitorRule != null && !YFCCommon.equals(oInv.oInvMonitorRule.getDisable_Flag(), "Y"))
                || (oInv.oNodeLevelInvMonitorRule != null && !YFCCommon.equals(oInv.oNodeLevelInvMonitorRule.getDisable_Flag(),
                "Y"));

        if (bMonRuleExists) {

            // fill in the details of the oDemand structure used for the supply type check.
            YFS_Inventory_Demand oDemand = YFSAvailabilityManagerImpl.getInstance().constructDemandFromInput(oEnv, oInv, "OPEN_ORDER");

            // load the inventory considerations for validating the availability attributes
            if (oInv.colInventoryConsiderations == null) {
                // Inventory considerations are loaded from the JVM cache once per struct, and an
                // empty cache result becomes an empty list.
                oInv.colInventoryConsiderations = (List) ((Optional) YFSInventoryConsiderationsAllJVMCache
                        .accessCache()
                        .get(oEnv, ""))
                        .or(Collections.emptyList());
            }


            boolean supplyMatched = YFSAvailabilityManagerImpl.getInstance().validSupplyType(oEnv, oInv, oUpdateSupply, oDemand);
            if (supplyMatched) {
                INVTransactionCache oCache = INVTransactionCache.class.cast(oEnv.getTransactionCache("INV"));
                // Activity uses the negated change, so a supply increase of 5 records -5, matching
                // the demand side, which records its change as is.
                oCache.updateActivityQuantity(oEnv, oInv.sOrganizationCode,
                        oAdjustSupply.getInventory_Item_Key(), oAdjustSupply.getShipnode_Key(), -dChangeQty, oAdjustSupply.getEta());
            }
        }

        // Velocity is tracked only for supplies flagged UpdateVelocity in organizations that track
        // it, and, when tracking is limited to monitored items, only if a monitor rule exists.
        if (oAdjustSupply.isTrackedAgainstVelocity() &&
                INVItemNodeVelocityCacheImpl.getInstance().isItemVelocityTracked(oEnv, oInv.sOrganizationCode) &&
                (bMonRuleExists || !INVItemNodeVelocityCacheImpl.getInstance().isItemVelocityEnabledForMonitoringItemsOnly(oEnv,
                        oInv.sOrganizationCode))) {
            INVItemNodeVelocityDumpCacheImpl.getInstance().updateVelocityChange(oAdjustSupply.getInventory_Item_Key(),
                    oAdjustSupply.getShipnode_Key(), -dChangeQty);
        }

        triggerIBARunRequiredIfNeeded(oEnv, oInv, oAdjustSupply);
    }

    private boolean requireSupplyInsert(YFSContext oEnv, YFS_Inventory_Supply oAdjustSupply, double dChangeQty, String sShipNodeAvailType, boolean bInfiniteExistingSupplyFound) {
        // No row is inserted for infinite supply at an infinite node (INFO supply excepted), for a
        // zero change to tracked supply, or when an existing infinite row was inherited.
        boolean bInsReqd = true;
        if (YFCUtils.equals(sShipNodeAvailType, "INFINITE")
                && YFCUtils.equals(oAdjustSupply.getAvailability_Type(), "INFINITE")
                && !YFCUtils.equals(oAdjustSupply.getSupply_Type(), "INFO")) {
            // infinite supply at an infinite shipnode need not be inserted
            bInsReqd = false;
        } else if (!YFCUtils.equals(oAdjustSupply.getAvailability_Type(), "INFINITE") && dChangeQty == 0.0) {
            // quantity is zero close the loop
            bInsReqd = false;
        } else if (bInfiniteExistingSupplyFound) {
            // skip insertion if existing supply was found that is infinite
            bInsReqd = false;
        }
        return bInsReqd;
    }

    private YFS_Inventory_Supply insertSupply(YFSContext oEnv, YFS_Inventory_Supply oAdjustSupply, YFS_Inventory_Supply oUpdateSupply, boolean bLock, double dChangeQty) {
        INVMassAdjustInventoryDriver massInvDriver = INVMassAdjustInventoryDriver.getInstance(oEnv);
        // Unlocked hot-SKU inserts go to the additional table. The returned supply object is built
        // from that row and carries the adjusted quantity for audit and events.
        if (!bLock && YFSAvailHotSkuManager.bLockInventoryItemDuringInventoryAdjustments) {
            // Without a lock the supply is added to the additional supply table
            YFS_Inventory_Supply_Addnl oUpdateSupplyAddnl = YFS_Inventory_Supply_Addnl.newInstance(oEnv);
            oUpdateSupplyAddnl.copyFrom(YFSAdditionalSupplyDemandManager.createSupplyAddnl(oAdjustSupply));
            oUpdateSupplyAddnl.setNewRecord(true);
            oUpdateSupplyAddnl.setAvailability_Type(oAdjustSupply.getAvailability_Type());
            oUpdateSupplyAddnl.setQuantity(dChangeQty);
            if (!massInvDriver.isEnabled()) {
                oUpdateSupplyAddnl.insert();
            } else {
                massInvDriver.insertInventorySupplyAdditional(oEnv, oUpdateSupplyAddnl);
            }
            // Create an updatable record
            oUpdateSupply = YFSAdditionalSupplyDemandManager.createSupply(oUpdateSupplyAddnl);
            // capture adjusted quantity
            oUpdateSupply.setAdjustedQty(dChangeQty);
        } else {
            oUpdateSupply = YFS_Inventory_Supply.newInstance(oEnv);
            oUpdateSupply.copyFrom(oAdjustSupply);
            // The tag object is carried onto the new row only when it holds some attribute, so an
            // empty placeholder tag is not saved with it.
            if (!YFCCommon.isVoid(oAdjustSupply.getTag()) && !oAdjustSupply.getTag().areAllAttributesEmpty()) {
                oUpdateSupply.setTag(oAdjustSupply.getTag());
            }
            oUpdateSupply.setNewRecord(true);
            oUpdateSupply.setAvailability_Type(oAdjustSupply.getAvailability_Type());
            oUpdateSupply.setQuantity(dChangeQty);
            oUpdateSupply.setAdjustedQty(dChangeQty);
            if (!massInvDriver.isEnabled()) {
                oUpdateSupply.insert();
            } else {
                massInvDriver.insertInventorySupply(oEnv, oUpdateSupply);
            }
        }
        return oUpdateSupply;
    }

    private void updateSupplyTag(YFSContext oEnv, YFS_Inventory_Supply oAdjustSupply, double dChangeQty,
                                 YFS_INVENTORY_MAIN_STRUCT oInv) {
        // Update supply Tag
        YFS_Inventory_Tag oTag = INVTransactionCache.class.cast(oEnv.getTransactionCache("INV")).getInventoryTag(oEnv, oAdjustSupply.getInventory_Tag_Key());
        if (oTag != null) {
            YFS_Inventory_Supply_Type oSupplyType = INVInventoryConfigHolder.getInstance(oEnv).getSupplyDefinition(oEnv, oAdjustSupply.getSupply_Type());
            boolean bOnhandSupply = "Y".equalsIgnoreCase(oSupplyType.getOnhand_Supply());
            YFS_Inventory_Tag tmpTag = getAndUpdateTagDetails(oEnv, oTag, oInv.oItem, oInv.bLock);
            if (oInv.bLock) {
                if (YFCCommon.isVoid(oInv.sUseTotalFieldsForTag)) {
                    YFSAvailabilityManagerImpl.getInstance().readUseTotalFieldsForTagRule(oEnv, oInv);
                }

                // Total supply fields move only under a lock and when the total-fields rule is
                // "Y". The tag row is still updated under a lock even when the rule is off.
                if (YFCCommon.equals(oInv.sUseTotalFieldsForTag, "Y")) {
                    if (bOnhandSupply) {
                        tmpTag.setTotal_Onhand_Supply(tmpTag.getTotal_Onhand_Supply() + dChangeQty);
                    } else {
                        tmpTag.setTotal_Other_Supply(tmpTag.getTotal_Other_Supply() + dChangeQty);
                    }
                }
                INVMassAdjustInventoryDriver massInvDriver = INVMassAdjustInventoryDriver.getInstance(oEnv);
                if (!massInvDriver.isEnabled()) {
                    tmpTag.update();
                } else {
                    massInvDriver.updateInventoryTag(oEnv, tmpTag);
                }
            } else {
                // Total supply fields of the tag are only maintained when the inventory is locked
                cat.debug("Skip updating total supply fields for inventory tag");
            }
        }
    }


  private void triggerIBARunRequiredIfNeeded(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Supply oAdjustSupply){
    // IBA is triggered only when the organization uses IBA, the item and node allow it, and the
    // supply type is marked to trigger item-based allocation.
    if (oInv.bUseIBARule){
      if (isIBAAllowed(oEnv,oInv.oItem,oAdjustSupply.getShipnode_Key())){
        YFS_Inventory_Supply_Type supplyType = INVInventoryConfigHolder.getInstance(oEnv).getSupplyDefinition(oEnv,oAdjustSupply.getSupply_Type());
        if (YFCCommon.equals(supplyType.getTrigger_Item_Based_Allocation(),"Y"))
        {
        	OMPFactory.getInstance().getIBATriggerManager().triggerIBARunRequired(oEnv,oInv.oInventoryItem.getOrganization_Code(),oInv.oInventoryItem.getItem_Id(),oInv.oInventoryItem.getUom(),oInv.oInventoryItem.getProduct_Class(),oAdjustSupply.getShipnode_Key());
        }
      }
    }
  }
  private boolean isIBAAllowed(YFSContext oEnv, YFS_Item oItem, String sNodeKey) {
    // A null item counts as allowed; the node, however, must be explicitly marked "Y".
    if ((oItem == null) || (YFCCommon.equals(oItem.getIs_IBA_Allowed(),"Y"))){
      // Either the item is null or allowed
    }else{
      cat.debug("Item is not allowed for IBA. ItemID:" + oItem.getItem_Id() + " UOM:" + oItem.getUom());
      return false;
    }
    YFS_Ship_Node oNode = INVInventoryConfigHolder.getInstance(oEnv).getShipNodeDefinition(oEnv,sNodeKey);
    if (YFCCommon.equals(oNode.getIs_IBA_Allowed(),"Y")){
      //Node Allowed
    }else{
      cat.debug("Node " + sNodeKey + " is not allowed for IBA.");
      return false;
    }
    return true;
  }
  public void resetInventoryCalender(YFSContext oEnv, String sItemId, String sUOM, String sProductClass, String sShipNodeKey, YDate tFirstAvailableDate, double dQuantityAvailable, String sAvailableReference) {
    // Resets the INFO supply for an item at a node: deletes INFO rows with ETA up to the first
    // available date from both tables, then passes a new INFO supply at that ETA to updateSupply.
    cat.beginTimer("resetInventoryCalender");
    try{
      if (cat.isVerboseEnabled()) {
        cat.verbose(sItemId + " : " + sProductClass + " : " + sUOM + " : " + sShipNodeKey + " : " + tFirstAvailableDate);
      }
     
    
      YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();
      oInv.sItemId = sItemId;
      oInv.sProductClass = sProductClass;
      oInv.sUOM = sUOM;
      oInv.sShipNode = sShipNodeKey;
      oInv.sItemOrganizationCode = "";
      YFS_Ship_Node oShipNode = INVInventoryConfigHolder.getInstance(oEnv).getShipNodeDefinition(oEnv,sShipNodeKey);
      // The organization is always the ship node's owner; the item organization is left blank.
      oInv.sOrganizationCode = oShipNode.getOwner_Key();
    
      oInv.oInventoryItem = YFSAvailabilityManagerImpl.getInstance().getInventoryItem(oEnv, oInv);
      // Old INFO rows can exist only for a known inventory item; otherwise the item row is created
      // first for internal availability.
      if (oInv.oInventoryItem != null) {
        PLTQueryBuilder sSQLStmt = resetInventoryCalenderWhereClause(YFS_Inventory_SupplyDBHome.getInstance().getTableCode(), sShipNodeKey,
            tFirstAvailableDate, oInv);

        PLTQueryBuilder sSQLStmt2 = resetInventoryCalenderWhereClause(YFS_Inventory_Supply_AddnlDBHome.getInstance().getTableCode(), sShipNodeKey,
            tFirstAvailableDate, oInv);
        Statement stmt = null;
        try {
          stmt = (YSCExecuteSqlUtil.getConnectionForEntity(oEnv, (YFCEntityDBHome) YFS_Inventory_SupplyDBHome.getInstance())).createStatement();
          // Both deletes run on one statement from the supply entity's connection, which is closed
          // in the finally block.
          stmt.executeUpdate(sSQLStmt.getReadableWhereClause(true));
          stmt.executeUpdate(sSQLStmt2.getReadableWhereClause(true));
        } catch (SQLException ex) {
          throw new YFCException(ex);
        } finally {
          YFSDBHome.closeStatement(stmt);
        }
      } else {
        if (!oInv.bExternalAvailability) {
          oInv.oInventoryItem = insertInventoryItem(oEnv, oInv.oInventoryOrgItemXref.sOrganizationCode, oInv.oInventoryOrgItemXref.sItemId, oInv.oInventoryOrgItemXref.sUOM,
              oInv.oInventoryOrgItemXref.sProductClass);
        }
      }

      YFS_Inventory_Supply oSupply = YFS_Inventory_Supply.newInstance(oEnv);
      if (oInv.oInventoryItem != null) {
        oSupply.setInventory_Item_Key(oInv.oInventoryItem.getInventory_Item_Key());
      }

      oSupply.setShipnode_Key(sShipNodeKey);
      oSupply.setEta(tFirstAvailableDate);
      oSupply.setShip_By_Date(com.pelmevel.yfc.date.YDate.getHighDate());
      oSupply.setSupply_Type("INFO");
      oSupply.setSupply_Reference(sAvailableReference);
      oInv.oItem = YCMFactory.getInstance().getItemFactory().getItemDetails(oEnv, oInv.oInventoryOrgItemXref.sOrganizationCode, oInv.oInventoryOrgItemXref.sItemId,
          oInv.oInventoryOrgItemXref.sProductClass, oInv.oInventoryOrgItemXref.sUOM);
      readMonitorRulesBasedOnRules(oEnv, oInv);
      // Passes INFINITE as the node availability type. A supply with no availability of its own
      // therefore takes INFINITE, which sets its change to zero, and requireSupplyInsert still
      // inserts it because INFO is exempted.
      updateSupply(oEnv, oSupply, dQuantityAvailable, "INFINITE", oInv.bLock, oInv,true);
    }finally{
      cat.endTimer("resetInventoryCalender");
    }
  }



  private PLTQueryBuilder resetInventoryCalenderWhereClause(String sTableCode, String sShipNodeKey, YDate tFirstAvailableDate, YFS_INVENTORY_MAIN_STRUCT oInv) {
    // Raw DELETE for the named table, limited to INFO supply of the item at the node with ETA on
    // or before the given date.
    PLTQueryBuilder qBldr = new PLTQueryBuilder(false);

    qBldr.append(" DELETE FROM ").append(sTableCode).appendWHERE();
    qBldr.appendString("INVENTORY_ITEM_KEY", "=", oInv.oInventoryItem.getInventory_Item_Key());
    qBldr.appendAND().appendString("SUPPLY_TYPE", "=", "INFO");
    qBldr.appendAND().appendString("SHIPNODE_KEY", "=", sShipNodeKey);
    qBldr.appendAND().appendYDate("ETA", "<=", tFirstAvailableDate);

    return qBldr;
  }

  @Override
  public YFS_Inventory_Item insertInventoryItem(YFSContext oEnv, String sOrganizationCode, String sItemId, String sUOM, String sProductClass) {
	
    // External availability needs no inventory item row, so null is returned.
    if (YFSAvailabilityManagerImpl.getInstance().isAvailabilityExternallyMaintained(oEnv, sOrganizationCode)) {
      return null;
    }
    YFS_Inventory_Item oInventoryItem = YFS_Inventory_Item.newInstance(oEnv);
    oInventoryItem.setOrganization_Code(sOrganizationCode);
    oInventoryItem.setItem_Id(sItemId);
    oInventoryItem.setProduct_Class(sProductClass);
    oInventoryItem.setUom(sUOM);

  
    try {
      // A failed insert is treated as a row created elsewhere: it is re-read and locked FOR
      // UPDATE, and the original error is rethrown only if it still cannot be found.
      oInventoryItem.insert();
    } catch (YFCDBException e) {
      oInventoryItem = INVFactory.getInstance().getAvailabilityManager(oEnv, sOrganizationCode).readInventoryItem(oEnv, sOrganizationCode, sItemId, sUOM, sProductClass);
      if (oInventoryItem != null) {
        oInventoryItem = YFS_Inventory_ItemDBHome.getInstance().selectWithPKForUpdWait(oEnv, oInventoryItem.getInventory_Item_Key());
      }
      if (oInventoryItem == null) {
        throw e;
      }
    }
    return oInventoryItem;
  }

  /**
   * Same insert as the public variant, but identity comes from the struct's cross-reference, and
   * on conflict the re-read row is stored on the struct and locked through the availability
   * manager.
   */
  private YFS_Inventory_Item insertInventoryItem(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
    String sOrganizationCode = oInv.oInventoryOrgItemXref.sOrganizationCode;

    if (YFSAvailabilityManagerImpl.getInstance().isAvailabilityExternallyMaintained(oEnv, sOrganizationCode)) {
      return null;
    }

    String sItemId = oInv.oInventoryOrgItemXref.sItemId;
    String sUOM = oInv.oInventoryOrgItemXref.sUOM;
    String sProductClass = oInv.oInventoryOrgItemXref.sProductClass;
    YFS_Inventory_Item oInventoryItem = YFS_Inventory_Item.newInstance(oEnv);
    oInventoryItem.setOrganization_Code(sOrganizationCode);
    oInventoryItem.setItem_Id(sItemId);
    oInventoryItem.setProduct_Class(sProductClass);
    oInventoryItem.setUom(sUOM);
   
    try {
      oInventoryItem.insert();
    } catch (YFCDBException e) {
      oInventoryItem = INVFactory.getInstance().getAvailabilityManager(oEnv, sOrganizationCode).readInventoryItem(oEnv, sOrganizationCode, sItemId, sUOM, sProductClass);
      if (oInventoryItem != null) {
        oInv.oInventoryItem = oInventoryItem;
        YFSAvailabilityManagerImpl.getInstance().lockInventoryItemForSupplyDemandUpdate(oEnv, oInv, null);
      }
      if (oInventoryItem == null) {
        throw e;
      }
    }
    return oInventoryItem;
  }
  

  public void adjustDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, String sDemandType, double dChangeQty) {
    // Builds the demand record for the given type from the struct, keeps it on oNewDemand, and
    // applies the change.
    oInv.oNewDemand = YFSAvailabilityManagerImpl.getInstance().constructDemandFromInput(oEnv, oInv, sDemandType);
    adjustDemand(oEnv, oInv, oInv.oNewDemand, dChangeQty);
  }

  @Override
  public void adjustDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oAdjustDemand, double dChangeQty) {
    oInv.oInventoryItem = YFSAvailabilityManagerImpl.getInstance().getInventoryItem(oEnv, oInv);

    oInv.oItem = YCMFactory.getInstance().getItemFactory().getItemDetails(oEnv, oInv.oInventoryOrgItemXref.sOrganizationCode, oInv.oInventoryOrgItemXref.sItemId,
        oInv.oInventoryOrgItemXref.sProductClass, oInv.oInventoryOrgItemXref.sUOM);

    // A missing inventory item is created, with locking on its conflict path; an existing one is
    // locked unless this is an IBA demand update.
    if ((oInv.oInventoryItem == null) && (!oInv.bExternalAvailability)) {
      oInv.oInventoryItem = insertInventoryItem(oEnv, oInv);
    } else if (!oInv.bUpdateDemandForIBA && !oInv.bExternalAvailability) {
      YFSAvailabilityManagerImpl.getInstance().lockInventoryItemForSupplyDemandUpdate(oEnv, oInv, null);
    }
    if (!oInv.bExternalAvailability) {
      oAdjustDemand.setInventory_Item_Key(oInv.oInventoryItem.getInventory_Item_Key());
      readMonitorRulesBasedOnRules(oEnv, oInv);
    }
    // A known tag is reused by key; an unknown tag number causes oInv.oTag to be inserted for
    // internal availability.
    if (!YFCUtils.isVoid(oInv.sTagNumber)) {
      YFS_Inventory_Tag oTempTag = getTagRecordFromTagNo(oEnv, oInv.sTagNumber, oInv.oInventoryItem != null ? oInv.oInventoryItem.getInventory_Item_Key() : "");
      if (oTempTag != null) {
        oInv.oTag = oTempTag;
        oInv.sInventoryTagKey = oInv.oTag.getInventory_Tag_Key();
      } else {
        if (!oInv.bExternalAvailability) {
          oInv.oTag.setInventory_Item_Key(oInv.oInventoryItem.getInventory_Item_Key());
          oInv.oTag.insert();
          oInv.sInventoryTagKey = oInv.oTag.getInventory_Tag_Key();
        }
      }
    }
    oAdjustDemand.setInventory_Tag_Key(oInv.sInventoryTagKey);
    oAdjustDemand.setTag(oInv.oTag);
    // The DEMAND_CHANGE event is raised before the demand row is updated.
    raiseDemandChangeEventIfRequired(oEnv, oInv, oAdjustDemand, dChangeQty);
    updateDemand(oEnv, oInv, oAdjustDemand, dChangeQty);
  }

  protected void raiseDemandChangeEventIfRequired(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oDemand, double dChangeQty){
    YFSEventManager oEventManager = new YFSEventManager();
    if (oEventManager.isRaiseEventReqd(oEnv,"INVENTORY_CHANGE","DEMAND_CHANGE")){
      INVInventoryEventDataManager oInvEventDataMrg = INVFactory.getInstance().getINVEventDataManager();
      Map mapKeyData= oInvEventDataMrg.getDemandChangeKeyData(oEnv,oInv,oDemand,dChangeQty);
      YFCElement ePublishData = oInvEventDataMrg.getDemandChangePublishedData(oEnv, oInv,oDemand,dChangeQty,"INVENTORY_CHANGE","DEMAND_CHANGE");
      oEventManager.raiseEvent(oEnv,mapKeyData,YCPUtils.getNewDocumentFor(ePublishData),"INVENTORY_CHANGE","DEMAND_CHANGE",oDemand.getShipnode_Key());
    }
  }

	
	/*
	 * Updates YFS_INVENTORY_DEMAND
	 * _____________________________
	 * When inventory items are locked during adjustments and no lock is held
	 * here, a new record is inserted into YFS_INVENTORY_DEMAND_ADDNL.
	 * Otherwise an existing demand record is updated, or a new record is
	 * inserted into YFS_INVENTORY_DEMAND.
	 */
	@Override
	public void updateDemand(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv,
			YFS_Inventory_Demand oAdjustDemand, 
			double dChangeQty) {
		try {
			cat.beginTimer("updateDemand");
			// Externally maintained availability returns inside the try block, so the timer still
			// ends in finally.
			if (oInv.bExternalAvailability) {
				//demand is not updated for external availability
				return;
			}					
			String sKey = "";
			String sBackUPAddnlDemandKey = "";
			YFS_Inventory_Demand oUpdateDemand = null;
			boolean oInvUpdated = false;
			INVMassAdjustInventoryDriver oMassDriver = 
					INVMassAdjustInventoryDriver.getInstance(oEnv);
			// Unlocked path: with the hot-SKU locking flag off, the existing demand is read and
			// updated without a lock; with it on, nothing is read and an additional row is
			// inserted below.
			if(!oInv.bLock && !oInv.bFromConsolidateAddnlInv){
				if(!YFSAvailHotSkuManager.bLockInventoryItemDuringInventoryAdjustments){
					if (YFCCommon.isVoid(oAdjustDemand.getInventory_Demand_Key())){
						oUpdateDemand = checkExistingDemand(oEnv, oAdjustDemand);				
					} else{ //the demand key is already known
						oUpdateDemand = oAdjustDemand;
					}
				}
			}
			else {
				// Locked or consolidating path: consolidation reuses the row it found, while a
				// locked call re-reads the row by key FOR UPDATE.
				if(YFCUtils.isVoid(oAdjustDemand.getInventory_Demand_Key()))
				{
					YFS_Inventory_Demand oTempDemand = checkExistingDemand(oEnv, oAdjustDemand);
					if (oTempDemand != null)
						sKey = oTempDemand.getInventory_Demand_Key();
					if (oInv.bFromConsolidateAddnlInv)
						oUpdateDemand = oTempDemand;
				}
				else
					sKey = oAdjustDemand.getInventory_Demand_Key();
				if(oInv.bLock && !YFCUtils.isVoid(sKey)){
					oUpdateDemand = YFS_Inventory_DemandDBHome.getInstance()
									.selectWithPKForUpdWait(oEnv, sKey);
				}					
			}
			// Adds the change to the existing row and always replaces its tag key with the passed
			// one, even when that is null.
			if (oUpdateDemand != null){
				oUpdateDemand.setQuantity(
						oUpdateDemand.getQuantity() + dChangeQty);
			
				//always update the tag key as well, regardless of whether it has changed or not.
				//a null tag key also replaces the demand tag.
			    oUpdateDemand.setInventory_Tag_Key(
			    oAdjustDemand.getInventory_Tag_Key());
			if(oMassDriver.isEnabled())
			    oMassDriver.updateInventoryDemand(oEnv, oUpdateDemand);
			else
				oUpdateDemand.update();
			oInvUpdated = true;
			sKey = oUpdateDemand.getInventory_Demand_Key();
			}
			else {
				// Additional demand rows default their cancel date to the high date, which matches
				// how getInventoryDemandWC treats a missing cancel date.
				if(!oInv.bLock && !oInv.bFromConsolidateAddnlInv &&
						YFSAvailHotSkuManager.bLockInventoryItemDuringInventoryAdjustments){
					//Insert into inventory_demand_addnl
					YFS_Inventory_Demand_Addnl oInsertDemandAddnl = YFS_Inventory_Demand_Addnl.newInstance(oEnv);
					oInsertDemandAddnl.copyFrom(YFSAdditionalSupplyDemandManager.createDemandAddnl(oAdjustDemand));	
					oInsertDemandAddnl.setNewRecord(true);					
					oInsertDemandAddnl.setQuantity(dChangeQty);
					//Just set it to high date if its not set.
					if (oInsertDemandAddnl.getDemand_Cancel_Date() == null){
						YFCDate tTempDate = YDate.getHighDate();
						oInsertDemandAddnl.setDemand_Cancel_Date(tTempDate);
					}
					oInsertDemandAddnl.insert();	
					oInvUpdated = true;
					// The additional row key is kept so demand details can be retried under it if
					// writing them under the main demand key fails.
					sBackUPAddnlDemandKey = oInsertDemandAddnl.getInventory_Demand_Addnl_Key();					
					YFS_Inventory_Demand oExistingDemand = null;
					if (oInv.bInsertDemandDetails)
					{
						// When details are needed, the main demand row is looked up so details
						// attach to its key. For database type 3 this lookup is made only when
						// time-out locking is off.
						if (oEnv.getDBType(YFS_Inventory_DemandDBHome.getInstance()) == 3) {
							if (!YFSAvailHotSkuManager.bUseTimeOutLocking)
								oExistingDemand = checkExistingDemand(oEnv, oAdjustDemand);	
						}
						else
							oExistingDemand = checkExistingDemand(oEnv, oAdjustDemand);
					}
					if (oExistingDemand != null){	
						sKey = oExistingDemand.getInventory_Demand_Key();						
					}else{						
						sKey = oInsertDemandAddnl.getInventory_Demand_Addnl_Key();
					}			
				}else{
					// Inserts a new main demand row holding just the change, with its cancel date
					// defaulted to the high date.
					YFS_Inventory_Demand oInsertDemand = YFS_Inventory_Demand.newInstance(oEnv);
					oInsertDemand.copyFrom(oAdjustDemand);	
					oInsertDemand.setNewRecord(true);					
					oInsertDemand.setQuantity(dChangeQty);
					//Just set it to high date if its not set.
					if (oInsertDemand.getDemand_Cancel_Date() == null){
						YFCDate tTempDate = YDate.getHighDate();
						oInsertDemand.setDemand_Cancel_Date(tTempDate);
					}				
					if(oMassDriver.isEnabled())
						oMassDriver.insertInventoryDemand(oEnv, oInsertDemand);
					else
						oInsertDemand.insert();
					oInvUpdated = true;
					sKey = oInsertDemand.getInventory_Demand_Key();
				}
			}

			if (oInvUpdated) {
				boolean bMonRuleExists = (oInv.oInvMonitorRule != null && !YFCCommon.equals(
						oInv.oInvMonitorRule.getDisable_Flag(), "Y")) ||
					(oInv.oNodeLevelInvMonitorRule != null && !YFCCommon.equals(
									oInv.oNodeLevelInvMonitorRule.getDisable_Flag(), "Y"));

				if (bMonRuleExists) {
					INVTransactionCache oTransCache = 
						(INVTransactionCache )oEnv
						.getTransactionCache("INV");
					// Demand activity uses the change as is, whereas supply activity negates it,
					// so both move monitored availability the same way.
					oTransCache.updateActivityQuantity(oEnv, oInv.sOrganizationCode, 
						oAdjustDemand.getInventory_Item_Key(),	oAdjustDemand.getShipnode_Key(), 
						dChangeQty, oAdjustDemand.getDemand_Ship_Date());
				}
				
				if(cat.isDebugEnabled()){
					boolean bIsVelocityTracked = INVItemNodeVelocityCacheImpl.getInstance().isItemVelocityTracked(oEnv, oInv.sOrganizationCode);
					boolean bIsForMonitoringItemsOnly = INVItemNodeVelocityCacheImpl.getInstance().isItemVelocityEnabledForMonitoringItemsOnly(oEnv, oInv.sOrganizationCode);
					String sConsiderUnassignedDemands = YFSSystem.getProperty("yfs.considerUnassignedDemands");
					
					if(cat.isDebugEnabled()){
						cat.debug("Item Velocity Determination Variables");
						cat.debug("InventoryItem ("+oAdjustDemand.getInventory_Item_Key()+")" + 
								" for node (" + oAdjustDemand.getShipnode_Key()+")");
						cat.debug("Item Velocity Being Tracked=" + bIsVelocityTracked);
						cat.debug("Monitor Rule Exists=" + bMonRuleExists);
						cat.debug("Track Item Velocity For Monitoring Items Only="+bIsForMonitoringItemsOnly);
						cat.debug("Consider Unassigned Demands="+sConsiderUnassignedDemands);
					}
				}
				
				
				// Velocity needs tracking for the organization, a monitor rule unless tracking is
				// limited to monitored items, and either a node, unassigned demands enabled, or no
				// monitor rule.
				if (INVItemNodeVelocityCacheImpl.getInstance().isItemVelocityTracked(oEnv, oInv.sOrganizationCode) &&
						(bMonRuleExists || !INVItemNodeVelocityCacheImpl.getInstance().isItemVelocityEnabledForMonitoringItemsOnly(oEnv, oInv.sOrganizationCode)) &&
						(!YFCCommon.isVoid(oAdjustDemand.getShipnode_Key()) || YFCCommon.equals("Y", YFSSystem.getProperty("yfs.considerUnassignedDemands")) || !bMonRuleExists)){								
					INVItemNodeVelocityDumpCacheImpl.getInstance().updateVelocityChange(
							oAdjustDemand.getInventory_Item_Key(),
							oAdjustDemand.getShipnode_Key(),dChangeQty);
				}
			}
			
			//Total demand on YFS_INVENTORY_TAG is only updated when the record is to be locked.
			//Wherever the instruction in the process is to lock the record, we will go ahead and
			//update the total demand. If the instruction is to not lock, we will not update the demand.
			if(!YFCUtils.isVoid(oAdjustDemand.getInventory_Tag_Key()) &&
					!YFCUtils.equals(oAdjustDemand.getInventory_Tag_Key(),"NO_TAG_FOUND")) {
				// Tag demand totals move only under a lock; NO_TAG_FOUND and blank keys are
				// skipped.
				if (oInv.bLock) {
					YFS_Inventory_Tag oTag = oAdjustDemand.getTag();
					if(YFCCommon.isVoid(oInv.sUseTotalFieldsForTag))
						YFSAvailabilityManagerImpl.getInstance().readUseTotalFieldsForTagRule(oEnv, oInv);
					if(YFCCommon.equals(oInv.sUseTotalFieldsForTag, "Y")){
						oTag.setTotal_Demand(oTag.getTotal_Demand() + dChangeQty);
					}
					try{
						oTag.update();
					}catch (YFCException yex){
						// When the update fails with error code YFC0009, the tag is re-read by
						// primary key and the change applied once more; any other error
						// propagates.
						if (yex.getLastErrorCode().equals("YFC0009")){
							//reread the tag and apply the change again
							oTag = YFS_Inventory_TagDBHome.getInstance().selectWithPK(oEnv, oTag.getPrimaryKey());
							if(YFCCommon.isVoid(oInv.sUseTotalFieldsForTag))
								YFSAvailabilityManagerImpl.getInstance().readUseTotalFieldsForTagRule(oEnv, oInv);
							if(YFCCommon.equals(oInv.sUseTotalFieldsForTag, "Y")){
								oTag.setTotal_Demand(oTag.getTotal_Demand() + dChangeQty);
							}
							oTag.update();
						}
						else throw yex;
					}
				} else {
					cat.debug("Skip updating total demand field for inventory tag.");
				}				
			}
			
			try{
				// A database error writing details is retried once with the additional demand key,
				// when one exists; otherwise it propagates.
				updateDemandDetails(oEnv, oInv, sKey, dChangeQty,oAdjustDemand);
			}catch (YFCDBException e){
				if (YFCUtils.isVoid(sBackUPAddnlDemandKey)){
					throw e;
				}
				else{
					//retry the demand details with the additional demand key
					updateDemandDetails(oEnv, oInv, sBackUPAddnlDemandKey, dChangeQty,oAdjustDemand);										
				}
			}
			
			// Demands that consume a resource pool also adjust node capacity by the same change.
			if(oAdjustDemand.isInvResPoolConsmptnRequired()){				
				INVNodeCapacityAdjustmentStruct struct = new INVNodeCapacityAdjustmentStructImpl(oInv,oAdjustDemand,dChangeQty,null,false);
				INVFactory.getInstance().getCapacityManager().handleCapacityAllocation(oEnv, struct);			
			}
		} finally {
			cat.endTimer("updateDemand");
		}
	}	

	
	
	private void updateDemandDetails(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
			String sDemandKey, double dQty , YFS_Inventory_Demand oAdjustDemand)
	{
		// Nothing is written unless the struct asks for demand details. IBA updates only delete
		// the details of the listed order lines.
		if (!oInv.bInsertDemandDetails)
			return;
		if (oInv.bUpdateDemandForIBA)
		{				
			if (oAdjustDemand.getDemandDtlsOrderLineKeySet() != null
					&& !oAdjustDemand.getDemandDtlsOrderLineKeySet().isEmpty())
				deleteDemandDetailsForIBAUpdate(oEnv, sDemandKey,
						oAdjustDemand.getDemandDtlsOrderLineKeySet());
			return;
		}

		PLTQueryBuilder qryInventoryDemand = 
				getInventoryDemandWC(oAdjustDemand);
		
		// Details may sit under any demand row with the same identity, so all those keys are
		// gathered, together with the given key, before the order line's detail is searched.
		List<YFS_Inventory_Demand> inventoryDemandRecords = 
				YFS_Inventory_DemandDBHome.getInstance()
				    .listWithWhere(oEnv, qryInventoryDemand,Integer.MAX_VALUE);
		
		HashSet<String> demandKeys = new HashSet<String>();
		
		if(inventoryDemandRecords.size()>0)
		{
			for(YFS_Inventory_Demand oInvDemand: inventoryDemandRecords)
				demandKeys.add(oInvDemand.getInventory_Demand_Key());
		}
		
		demandKeys.add(sDemandKey);
		
		PLTQueryBuilder qryInventoryDemandecords = 
				getInventoryDemandDtlWC(oInv,demandKeys);
		YFS_Inventory_Demand_Dtls oNewDemandDetails = 
				YFS_Inventory_Demand_DtlsDBHome.getInstance().selectWithWhere(oEnv,qryInventoryDemandecords);
		// The change is added to the found detail; a detail that reaches zero is deleted, for
		// example 5 with a change of -5.
		if (oNewDemandDetails != null) {
			oNewDemandDetails.setQuantity(oNewDemandDetails.getQuantity()
					+ dQty);
			if(YFCDoubleUtils.equals(oNewDemandDetails.getQuantity(),0.0))
				oNewDemandDetails.delete();
			else
				oNewDemandDetails.update();
		} else if (YFCDoubleUtils.greaterThan(dQty,0.0)){
			oNewDemandDetails = YFS_Inventory_Demand_Dtls.newInstance(oEnv);
			oNewDemandDetails.setInventory_Demand_Key(sDemandKey);
			oNewDemandDetails.setOrder_Line_Key(oInv.orderLineKey);
			oNewDemandDetails.setQuantity(dQty);
			oNewDemandDetails.insert();
		}
	}
	
	static PLTQueryBuilder getInventoryDemandDtlWC(YFS_INVENTORY_MAIN_STRUCT oInv,
			HashSet<String> setDemandKeys)
	{
		// Matches details of any of the collected demand keys for the struct's order line.
		PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Inventory_Demand_DtlsDBHome.getInstance());
		bldr.appendStringForIN("INVENTORY_DEMAND_KEY", setDemandKeys.toArray(new String[setDemandKeys.size()]));
		bldr.appendAND().appendString("ORDER_LINE_KEY", "=", oInv.orderLineKey);
		return bldr;
	}
	

	/**
	 * Removes the details of the given order lines under one demand key with a single raw DELETE;
	 * SQL errors are rethrown as YFCException.
	 */
	private static void deleteDemandDetailsForIBAUpdate(YFSContext oEnv, String sDemandKey,
			Set colDemandDtlsOrderLineKeySet) {
		PLTQueryBuilder sbClause = getWhereClauseDeleteDemandDetails(sDemandKey,
				colDemandDtlsOrderLineKeySet);
		Statement stmt = null;
		try {
			stmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv,
					YFS_Inventory_Demand_DtlsDBHome.getInstance())
					.createStatement();
			cat.sqldebug("Executing sql [ " + sbClause.getReadableWhereClause());
			stmt.executeUpdate(sbClause.getReadableWhereClause(true));
		} catch (SQLException ex) {
			throw new YFCException(ex);
		} finally {
			YFSDBHome.closeStatement(stmt);
		}
	}
	
	private static PLTQueryBuilder getWhereClauseDeleteDemandDetails(
			String sDemandKey,
			Set colDemandDtlsOrderLineKeySet) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder(false);
		qBldr.append("DELETE FROM YFS_INVENTORY_DEMAND_DTLS").appendWHERE();
		qBldr.appendString("INVENTORY_DEMAND_KEY", "=", sDemandKey).appendAND();
		qBldr.appendStringForIN("ORDER_LINE_KEY",
				(String[]) colDemandDtlsOrderLineKeySet.toArray(new String[0]));	
		return qBldr;
	}

	@Override
	public YFS_Inventory_Demand checkExistingDemand(YFSContext oEnv,
			YFS_Inventory_Demand oDemand) {
		// The mass driver answers from its cached state when enabled; otherwise the row is read
		// directly with the identity clause.
		INVMassAdjustInventoryDriver oMassDriver = 
				INVMassAdjustInventoryDriver.getInstance(oEnv);
		PLTQueryBuilder bldr = getInventoryDemandWC(oDemand);
		YFS_Inventory_Demand oInvDemand = null;
		if(oMassDriver.isEnabled())
			oInvDemand = oMassDriver.getExistingInventoryDemandFromCache(oEnv, oDemand, bldr);
		else
		    oInvDemand = YFS_Inventory_DemandDBHome.getInstance().selectWithWhere(oEnv,bldr);
		return oInvDemand;	
	}
	
	
	PLTQueryBuilder getInventoryDemandWC(YFS_Inventory_Demand oDemand){
		// Exact-match clause on the full demand identity, with void columns matched against a
		// single space.
		PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Inventory_DemandDBHome.getInstance());
		bldr.appendString("INVENTORY_ITEM_KEY", "=", oDemand.getInventory_Item_Key());
		bldr.appendAND().appendString("DEMAND_TYPE", "=", oDemand.getDemand_Type());
		if(YFCUtils.isVoid(oDemand.getInventory_Tag_Key()))
		{
			bldr.append(" AND INVENTORY_TAG_KEY = ' '");
		}
		else 
		{
			bldr.appendAND().appendString("INVENTORY_TAG_KEY", "=", oDemand.getInventory_Tag_Key());
		}
		
		if(YFCUtils.isVoid(oDemand.getShipnode_Key()))
		{
		    bldr.append(" AND SHIPNODE_KEY = ' '");
		}
		else
		{
			bldr.appendAND().appendString("SHIPNODE_KEY", "=", oDemand.getShipnode_Key());
		}
		
		if(YFCUtils.isVoid(oDemand.getOwner_Key()))
		{
		    bldr.append(" AND OWNER_KEY = ' '");
		}
		else
		{
			bldr.appendAND().appendString("OWNER_KEY", "=", oDemand.getOwner_Key());
		}
		
		if(YFCUtils.isVoid(oDemand.getSegment()))
		{
			bldr.append(" AND SEGMENT = ' '");
		}
		else
		{
			bldr.appendAND().appendString("SEGMENT", "=", oDemand.getSegment());
		}
		
		if(YFCUtils.isVoid(oDemand.getSegment_Type()))
		{
		    bldr.append(" AND SEGMENT_TYPE = ' '");
		}
		else
		{
			bldr.appendAND().appendString("SEGMENT_TYPE", "=", oDemand.getSegment_Type());
		}
		
		bldr.appendAND().appendYDate("DEMAND_SHIP_DATE", "=", oDemand.getDemand_Ship_Date());
		
		//a missing Demand Cancel_Date is matched as the high date
		if (oDemand.getDemand_Cancel_Date() != null){
			bldr.appendAND().appendYDate("DEMAND_CANCEL_DATE", "=", oDemand.getDemand_Cancel_Date());
		}else{
			YDate dTemp = YDate.getHighDate();
			bldr.appendAND().appendYDate("DEMAND_CANCEL_DATE", "=", 
					dTemp);
		}

		// A missing MIN_SHIP_BY_DATE is matched with IS NULL, unlike the blank-string columns, so
		// null and set values never match each other.
		if(oDemand.getMin_Ship_By_Date() != null) {
			bldr.appendAND().appendYDate("MIN_SHIP_BY_DATE", "=", oDemand.getMin_Ship_By_Date());
		}
		else 
			bldr.append(" AND MIN_SHIP_BY_DATE IS NULL ");
			
			
			if(YFCUtils.isVoid(oDemand.getDemand_Reference_Type())){
				bldr.append(" AND DEMAND_REFERENCE_TYPE = ' '");
			}
			else{	
				bldr.appendAND().appendString("DEMAND_REFERENCE_TYPE", "=", oDemand.getDemand_Reference_Type());
			}

			if(YFCUtils.isVoid(oDemand.getDemand_Reference())){			
				bldr.append(" AND DEMAND_REFERENCE = ' '");
			}
			else{
				bldr.appendAND().appendString("DEMAND_REFERENCE", "=", oDemand.getDemand_Reference());			
			}
		return bldr;
	}

	private static void getKeysFromXML( YFSContext oEnv,
			YFS_INVENTORY_UPDATE_STRUCT stUpd, YFCElement oElement) {
		// Resolves keys that the input gives only as numbers, and records the transaction key for
		// shipments and returns.
		String sOrderNo = oElement.getAttribute("OrderNo");
		String sReturnNo = oElement.getAttribute("ReturnNo");
		String sShipmentNo = oElement.getAttribute("ShipmentNo");

		String sOrderHeaderKey = oElement.getAttribute("OrderHeaderKey");
		String sOrderLineKey = oElement.getAttribute("OrderLineKey");
		String sShipmentKey = oElement.getAttribute("ShipmentKey");
		String sReturnKey = oElement.getAttribute("ReturnKey");
		String sEnterprise = oElement.getAttribute("EnterpriseCode");

		// OrderNo is looked up within the enterprise only when no header key was passed; an
		// unknown order throws YFS10106.
		if ( YFCUtils.isVoid(sOrderHeaderKey) && !YFCUtils.isVoid(sOrderNo)) {
			PLTQueryBuilder bldr = getOrderHeaderWC(sOrderNo, sEnterprise);
			YFS_Order_Header oTmpHdr = YFS_Order_HeaderDBHome.getInstance()
					.selectWithWhere(oEnv, bldr);
			if (oTmpHdr == null) {
				YFCException yex = new YFCException(
						"YFS10106");
				yex.setAttribute("OrderNo", sOrderNo);
				yex.setAttribute("EnterpriseCode", sEnterprise);
				throw yex;
			}
			sOrderHeaderKey = oTmpHdr.getOrder_Header_Key();
		}

		// A line is looked up by PrimeLineNo and SubLineNo only when a header key is known and no
		// line key was passed.
		if ( YFCUtils.isVoid(sOrderLineKey)
				&& !YFCUtils.isVoid(oElement.getAttribute("PrimeLineNo"))
				&& !YFCUtils.isVoid(sOrderHeaderKey)) {
			PLTQueryBuilder bldr = getOrderLineWC(oElement, sOrderHeaderKey);
			YFS_Order_Line oTmpLine = YFS_Order_LineDBHome.getInstance()
					.selectWithWhere(oEnv, bldr);
			if (oTmpLine == null) {
				YFCException yex = new YFCException("YFS10001");
				yex.setAttribute("OrderNo", sOrderNo);
				yex.setAttribute("EnterpriseCode", sEnterprise);
				yex.setAttribute("PrimeLineNo",
						oElement.getAttribute("PrimeLineNo"));
				throw yex;
			}
			sOrderLineKey = oTmpLine.getOrder_Line_Key();
		}

		// For SHIPMENT the transaction key is the shipment key, resolved from ShipmentNo when
		// needed. For RETURN with a ReturnNo but no ReturnKey, it is the order header key.
		if ( YFCUtils.equals(stUpd.sAdjustmentType, "SHIPMENT") ) {
			if ( YFCUtils.isVoid(sShipmentKey) && !YFCUtils.isVoid(sShipmentNo) ) {
				PLTQueryBuilder bldr = getShipmentWC(sShipmentNo);
				YFS_Shipment oShipment = YFS_ShipmentDBHome.getInstance()
						.selectWithWhere(oEnv, bldr);
				if (oShipment == null) {
					YFCException yex = new YFCException("YFS10001");
					yex.setAttribute("OrderNo", sOrderNo);
					yex.setAttribute("EnterpriseCode", sEnterprise);
					yex.setAttribute("ShipmentNo", sShipmentNo);
					throw yex;
				}
				sShipmentKey = oShipment.getShipment_Key();
			}
			stUpd.sTranKey = sShipmentKey;
		} else if ( YFCUtils.equals(stUpd.sAdjustmentType, "RETURN")
					&& YFCUtils.isVoid(sReturnKey) && !YFCUtils.isVoid(sReturnNo)) {
			stUpd.sTranKey = sOrderHeaderKey;
		}


		stUpd.sOrderHeaderKey = sOrderHeaderKey;
		stUpd.sOrderLineKey = sOrderLineKey;
	}

	static PLTQueryBuilder getShipmentWC(String sShipmentNo) {
		PLTQueryBuilder bldr = new PLTQueryBuilder(
				YFS_ShipmentDBHome.getInstance());
		bldr.appendString("SHIPMENT_NO", "=", sShipmentNo);
		return bldr;
	}

	static PLTQueryBuilder getOrderLineWC(YFCElement oElement,
			String sOrderHeaderKey) {
		PLTQueryBuilder bldr = new PLTQueryBuilder(
				YFS_Order_LineDBHome.getInstance());
		bldr.appendString("ORDER_HEADER_KEY", "=", sOrderHeaderKey);
		bldr.appendAND().appendInteger("PRIME_LINE_NO", "=",
				oElement.getIntAttribute("PrimeLineNo"));
		bldr.appendAND().appendInteger("SUB_LINE_NO", "=",
				oElement.getIntAttribute("SubLineNo"));

		return bldr;
	}

	static PLTQueryBuilder getOrderHeaderWC(String sOrderNo,
			String sEnterprise) {
		PLTQueryBuilder bldr = new PLTQueryBuilder(
				YFS_Order_HeaderDBHome.getInstance());
		// A void enterprise is matched against a single space; this is the first condition, so no
		// AND precedes it.
		if(YFCUtils.isVoid(sEnterprise))
		{
			bldr.append(" ENTERPRISE_KEY =' '");
		}
		else
		{
			bldr.appendString("ENTERPRISE_KEY", "=", sEnterprise);
		}
		bldr.appendAND().appendString("ORDER_NO", "=", sOrderNo);
		return bldr;
	}

	
	
	public static void readMonitorRulesBasedOnRules(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv){
		// Requires oInv.oInventoryItem to be set, since its organization decides whether real-time
		// monitoring is on; rules are read only when it is.
		cat.beginTimer("readMonitorRulesBasedOnRules");
		try{
			boolean bRealTimeEnabled = INVInventoryConfigHolder.getInstance(oEnv).isRealTimeMonitorEnabled(oEnv, oInv.oInventoryItem.getOrganization_Code());
			if( bRealTimeEnabled){
				
				YFS_Inventory_Monitor_Rules oInvMonitorRule = null;
				YFS_Inventory_Monitor_Rules oNodeLevelInvMonitorRule = null;
				
				// With item details, rules come from the item or its parents; without them, the
				// organization's default item-level and node-level rules are used.
				if (oInv.oItem != null) {
					oInvMonitorRule = getMonitoringRule(oEnv, oInv.oItem.getOrganization_Code(), getItemInvMonitorRule(oEnv, oInv.oItem, false));
					oNodeLevelInvMonitorRule = getMonitoringRule(oEnv, oInv.oItem.getOrganization_Code(), getItemInvMonitorRule(oEnv, oInv.oItem, true));
				} else {				
					String sRuleID = INVInventoryConfigHolder.getInstance(oEnv).getDefaultItemInventoryMonitoringRule(oEnv, oInv.oInventoryItem.getOrganization_Code());
					String sNodeLevelRuleID = INVInventoryConfigHolder.getInstance(oEnv).getDefaultNodeInventoryMonitoringRule(oEnv, oInv.oInventoryItem.getOrganization_Code());
					if(!YFCCommon.isVoid(sRuleID))
						cat.debug("Found Default Inventory Monitor Rule: " + sRuleID);
					if(!YFCCommon.isVoid(sNodeLevelRuleID))
						cat.debug("Found Default Node Level Inventory Monitor Rule: " + sNodeLevelRuleID);
					oInvMonitorRule = getMonitoringRule(oEnv, oInv.oInventoryItem.getOrganization_Code(), sRuleID);
					oNodeLevelInvMonitorRule = getMonitoringRule(oEnv, oInv.oInventoryItem.getOrganization_Code(), sNodeLevelRuleID);
				}		
				
				// Only EVENT-type rules are stored on the struct; other types leave the existing
				// fields unchanged.
				if(oInvMonitorRule != null && oInvMonitorRule.getInventory_Monitor_Rule_Type().trim().equals("EVENT")){
					oInv.oInvMonitorRule = oInvMonitorRule;
				}
				
				if(oNodeLevelInvMonitorRule != null && oNodeLevelInvMonitorRule.getInventory_Monitor_Rule_Type().trim().equals("EVENT")){
					oInv.oNodeLevelInvMonitorRule = oNodeLevelInvMonitorRule;
				}
			}
		}finally{
			cat.endTimer("readMonitorRulesBasedOnRules");
		}
	}
	
	/**
	 * Returns the item's rule for the requested level, otherwise the first non-void rule found by
	 * recursing through parent items that list this item as a component, otherwise null.
	 */
	private static String getItemInvMonitorRule(YFSContext oEnv, YFS_Item oItem, boolean bNodeLevelRule) {
		
		if(bNodeLevelRule){
			if( ! YFCCommon.isVoid( oItem.getNode_Level_Inv_Monitor_Rule() ) ) {
				cat.debug("Found Node Level Inv Monitor Rule: " + oItem.getNode_Level_Inv_Monitor_Rule() + " From Item: " + oItem.getItem_Id() + "::" + oItem.getUom());
				return oItem.getNode_Level_Inv_Monitor_Rule();
			}
		}
		else if( ! YFCCommon.isVoid( oItem.getInventory_Monitor_Rule() ) ) {
			cat.debug("Found Inv Monitor Rule: " + oItem.getInventory_Monitor_Rule() + " From Item: " + oItem.getItem_Id() + "::" + oItem.getUom());
			return oItem.getInventory_Monitor_Rule();
		}
		
		// Fall back to the rule configured on a parent item that has this item as a component
		List colParentList = getParentItemsList(oEnv, oItem);
		Iterator i = colParentList.iterator();
		while(i.hasNext()){
			YFS_Item oParentItem = (YFS_Item)i.next();
			String sInvMonRule = getItemInvMonitorRule(oEnv, oParentItem, bNodeLevelRule);
			if(! YFCCommon.isVoid(sInvMonRule))
				return sInvMonRule;
		}
	
		return null;
	}
	
	private static List getParentItemsList(YFSContext oEnv, YFS_Item oItem) {
		cat.beginTimer("getParentItemsList");
		try{
				// Queries items whose components include this item, identified by id, UOM,
				// organization and item key.
				YFCElement inElem = YFCDocument.createDocument("Item").getDocumentElement();
				inElem.setAttribute("CallingOrganizationCode", oItem.getOrganization_Code());
				YFCElement eComponentsElem = inElem.createChild("Components");
				YFCElement eCompElem = eComponentsElem.createChild("Component");
				eCompElem.setAttribute("ComponentItemID", oItem.getItem_Id());
				eCompElem.setAttribute("ComponentUnitOfMeasure", oItem.getUom());
				eCompElem.setAttribute("ComponentOrganizationCode", oItem.getOrganization_Code());
				eCompElem.setAttribute("ComponentItemKey", oItem.getItem_Key());
						
				return YCMFactory.getInstance().getItemFactory().getItemListObjects(oEnv, inElem, null);
			
		} finally{
			cat.endTimer("getParentItemsList");
		}
	}
		
	public static YFS_Inventory_Monitor_Rules getMonitoringRule(YFSContext oEnv, 
							String orgcode, String sMonitorRuleID) {
		return INVInventoryConfigHolder.getInstance(oEnv).getInventoryMonitorRuleDefinition(oEnv, orgcode, sMonitorRuleID);
	}

	/**
	 * The only column getExistingActivity reads.
	 */
	private static Set<String> setInventoryActivityColumnsToSelect = new HashSet<String>();
	/**
	 * Fills the column set once at class load, so getExistingActivity reads only the activity key.
	 */
	static
	{
		setInventoryActivityColumnsToSelect.add("INVENTORY_ACTIVITY_KEY");
	}

	@Override
	public void insertInventoryActivity(YFSContext oEnv, String sInvItemkey, String sNodeKey,
			SCIndexedEntityList<YFS_Inventory_Activity> cacheActivities,
			SCIndexedEntityList<YFS_Inventory_Alerts> cacheAlerts){
		cat.beginTimer("insertInventoryActivity");
		
		// A blank node key is stored as a single space. An open activity is looked for first in
		// the passed cache, then in the table, and a new one is inserted only if none is found.
		if(isInventoryActivityToBeCreated(oEnv, sInvItemkey, sNodeKey)){
			sNodeKey = YFCCommon.isVoid(sNodeKey) ? " " : sNodeKey;	
			INVMassAdjustInventoryDriver massInvDriver = INVMassAdjustInventoryDriver.getInstance(oEnv);

			YFS_Inventory_Activity oInvAct = null;
			if(null != cacheActivities){
				Iterator<YFS_Inventory_Activity> iter = 
					cacheActivities.getList("InventoryItemKey", sInvItemkey).iterator();
				while(null == oInvAct && iter.hasNext()){
					YFS_Inventory_Activity temp = iter.next();
					if(YFCCommon.equals(temp.getNode_Key(), sNodeKey)){
						cat.debug("Existing activity found in cache");
						oInvAct = temp;
					}
				}
			}
			if(oInvAct == null){
				oInvAct = getExistingActivity( oEnv, sInvItemkey, sNodeKey);
			}
			cat.debug("Existing activity found=%s", oInvAct != null);
			if ( oInvAct == null) {
			
				oInvAct = YFS_Inventory_Activity.newInstance(oEnv);
				oInvAct.setInventory_Item_Key(sInvItemkey);
				oInvAct.setProcessed_Flag("N");
			
				if ( YFCCommon.isVoid(sNodeKey) ) {
					oInvAct.setNode_Key(null);
				} else {
					oInvAct.setNode_Key(sNodeKey);
				}
				
				// The first processing time is computed with no known peak rate and no start time,
				// so calculateNextProcessingTimeForActivity supplies both.
				YTimestamp tsNextProcessing = 
								calculateNextProcessingTimeForActivity(oEnv,sInvItemkey,sNodeKey,null,null,cacheAlerts);
				
				if ( tsNextProcessing != null ) {
					cat.debug("next time: "+tsNextProcessing.getString());
					oInvAct.setNext_Processing_Ts(tsNextProcessing);
				}
				
				if(!massInvDriver.isEnabled()){
					oInvAct.insert();
				}else{					
					massInvDriver.insertInventoryActivity(oEnv, oInvAct);						
				}
			}
		}
		cat.endTimer("insertInventoryActivity");
	}
	
	/**
	 * Determines if inventory activity should be created.
	 * Based on Input, and configuration, we determine inventory activity to be created.
	 */
	private static boolean isInventoryActivityToBeCreated(
			YFSContext oEnv, String sInvItemKey, String sNodeKey) {
			
		/*
		 * In case we have node added to Inventory_Item table, Create the activity
		 */
		if(!YFCCommon.isVoid(sNodeKey)){
			return true;
		}

		/* 
		 * Create the activity when unassigned demands are to be considered
		 */
		String considerUnassignedDmds = YFSSystem.getProperty("yfs.considerUnassignedDemands");
		cat.debug("Consider Unassigned Demands? - %s", considerUnassignedDmds);
		if(YFCCommon.equals("Y", considerUnassignedDmds)){
			return true;
		}
		
		/*
		 * Check if any item level threshold is configured if item is getting inserted
		 * and sNodeKey is null
		 * Else do not create activity
		 */
		
		YFS_Inventory_Item oInvItem = INVFactory.getCache(oEnv)
												.getInventoryItem(oEnv, sInvItemKey);
		
		List<YFS_Common_Code> lstCommonCode = YFSRuleManager.getCommonCodeList(oEnv,
				"DIST_GRP_LVL_MTR",
				oInvItem.getOrganization_Code());
		for (YFS_Common_Code oCC : lstCommonCode) {
			if (!YFCCommon.isVoid(oCC.getCommonCodeAttribute("Priority")))
				return true;
		}
		return false;
	}
	
	@Override
	public YTimestamp calculateNextProcessingTimeForActivity(YFSContext oEnv, String sInvItemkey, String sNodeKey,Double dPeakRate, 
							YTimestamp tsStartingDate, SCIndexedEntityList<YFS_Inventory_Alerts> cacheAlerts) {
		cat.beginTimer("calculateNextProcessingTimeForActivity");
		
		// Nodes that do not track inventory, and items assumed infinite, get the high timestamp so
		// the activity is effectively never due.
		if( !YFCCommon.isVoid(sNodeKey) && !YFCCommon.equals(YSCFactory.getInstance().getShipNode(oEnv, sNodeKey).getInventory_Tracked(), "Y")){
			cat.debug("Node tracks inventory? false");
			cat.endTimer("calculateNextProcessingTimeForActivity");
			return YTimestamp.getHighTimestamp();
		}

		YFS_Inventory_Item oInvItem = INVFactory.getCache(oEnv).getInventoryItem(oEnv, sInvItemkey);
		YTimestamp tsNextProcessing = null;

		// Only organizations that track velocity compute a time; otherwise null is returned and no
		// processing time is set.
		if( INVItemNodeVelocityCacheImpl.getInstance().isItemVelocityTracked(oEnv, oInvItem.getOrganization_Code()) ){
			YFS_Item oItem = YCMFactory.getInstance().getItemFactory().getItemDetails(oEnv, oInvItem.getOrganization_Code(), oInvItem.getItem_Id(), null, oInvItem.getUom());
			if ( ! YFCObject.isVoid(oItem) && YFCCommon.equals(oItem.getAssume_Infinite_Inventory(), "Y") ) {
				cat.debug("Item tracks inventory? false");
				cat.endTimer("calculateNextProcessingTimeForActivity");
				return YTimestamp.getHighTimestamp();
			}

			List<YFS_Inventory_Alerts> alertsList = null;
			if(null != cacheAlerts){
				alertsList = cacheAlerts.getList("InventoryItemKey", sInvItemkey);
			}

			if(dPeakRate == null){
				dPeakRate = INVItemNodeVelocityCacheImpl.getInstance().getPeakInMaxWindow(oEnv,sInvItemkey,sNodeKey);
			}
			
			if ( cat.isDebugEnabled() ) {
				cat.debug("YFS_Inventory_Alert is null? "+((alertsList == null || alertsList.isEmpty()) ? "true" : "false"));
				cat.debug("dPeakRate is null? "+ (YFCObject.isVoid(dPeakRate) ? "true" : "false"));
			}
			
			// Needs cached alerts for the item and a peak rate; without the cache, alertsList
			// stays null and null is returned.
			if ( alertsList != null && ! alertsList.isEmpty()  && ! YFCObject.isVoid(dPeakRate) ) {
				Double dHoursLeft = null;
				Double dOnHand = null;
				String sLevel = null;
				
				YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();
				oInv.oInventoryItem = oInvItem;
				oInv.sShipNode = sNodeKey;
				oInv.oItem = oItem;
				
				readMonitorRulesBasedOnRules(oEnv, oInv);
				
				// The node-level rule applies whenever a node is given, and the item-level rule
				// applies otherwise.
				YFS_Inventory_Monitor_Rules oRule = oInv.oInvMonitorRule;
				if( !YFCObject.isVoid(sNodeKey)) {
					oRule = oInv.oNodeLevelInvMonitorRule;
		 		}
				
				YFS_Inventory_Alerts oAlert = null;
				oAlert = oRule == null ? null : getInventoryAlertConsideringThresholds(alertsList, oRule, sNodeKey);
				if(oAlert == null) {
					oAlert = getInventoryAlertUncommitted(oEnv,  sInvItemkey, null, sNodeKey);
				}
				
				if ( oAlert == null ) {
					return null;
				}

				dOnHand  = oAlert.getOnhand_Available_Quantity();				
				sLevel = oAlert.getAlert_Level();

				//If Item never has to raise alerts beyond some level, Do not create Inventory Activity for those items
				if( oRule != null && !YFCCommon.isVoid( oRule.getAlways_Raise_Beyond_Level() ) 
					&&( YFCCommon.compareStrings(oRule.getAlways_Raise_Beyond_Level(), oAlert.getAlert_Level()) <= 0 ) )
				{
					return null;
				}
				
				if ( ! YFCObject.isVoid(oRule) ) {
					Double dThresholdQty = 0.0;
					if ( YFCCommon.equals(sLevel, "0") ) {
						dThresholdQty = oRule.getLead_Time_Level1_Qty();
					} else if ( YFCCommon.equals(sLevel, "1") ) {
						dThresholdQty = oRule.getLead_Time_Level2_Qty();
					} else if ( YFCCommon.equals(sLevel, "2") ) {
						dThresholdQty = oRule.getLead_Time_Level3_Qty();
					}

					// Hours left is the distance to the next level's threshold divided by the peak
					// rate. Example: level "1", on hand 120, level 2 threshold 20 and peak rate 25
					// give 4 hours, or 14400 seconds.
					dHoursLeft = (dOnHand - dThresholdQty)/dPeakRate;
					
					if ( cat.isDebugEnabled() ) {
						cat.debug("current alert level: "+sLevel);
						cat.debug("next threshold quantity: "+dThresholdQty);
						cat.debug("on hand quantity: "+dOnHand);
						cat.debug("current peak rate: "+dPeakRate);
						cat.debug("hours left: "+dHoursLeft);
						cat.debug("current time: "+oEnv.getDBDate().getString());
						cat.debug("Starting time: "+tsStartingDate);
						cat.debug("invItem: "+sInvItemkey);
						cat.debug("shipNode: "+sNodeKey);
					}
					
					Double dSeconds = dHoursLeft * 60 * 60;
						
					if(tsStartingDate == null)
						tsStartingDate = oEnv.getDBDate();
					// Counts from the given start or the database date, and is capped at the high
					// timestamp.
					tsNextProcessing = YTimestamp.newTimestamp(tsStartingDate, dSeconds.longValue());	
					
					// Cap the next processing time at the high timestamp
					if(YFCDateUtils.GT(tsNextProcessing, YTimestamp.getHighTimestamp(), true)){
						cat.debug("Calculating time is higher than 2500-01-01");
						tsNextProcessing = YTimestamp.getHighTimestamp();
					}
				}	
			}		
		}
	
		cat.endTimer("calculateNextProcessingTimeForActivity");
		return tsNextProcessing;
	}

    /**
     * Among the alerts for the given node, picks the one with the smallest margin
     * between its available quantity and the threshold of its alert level.
     */
    private YFS_Inventory_Alerts getInventoryAlertConsideringThresholds(java.util.List<YFS_Inventory_Alerts> alertsList, YFS_Inventory_Monitor_Rules oRule, String shipNodeKey)
    {
        // Picks the node's alert whose available quantity is closest above, or furthest below, its
        // next threshold. Ties go to the later alert, and unknown levels count as zero margin.
        YFS_Inventory_Alerts oSelectedAlertToUse = null;
        double minQtyDiff = Double.MAX_VALUE;
        
        for (YFS_Inventory_Alerts nextAlert : alertsList) 
        {
            if (YFCCommon.equals(nextAlert.getShip_Node(), shipNodeKey)) {
                double qtyDiff = 0;
                switch (nextAlert.getAlert_Level())
                {
                case "0":
                    // Example: a level "0" alert with 50 available against a level 1 threshold of
                    // 40 gives margin 10, which loses to a level "1" alert with 30 against 25,
                    // margin 5.
                    qtyDiff = nextAlert.getAvailableQuantity() - oRule.getLead_Time_Level1_Qty();
                    break;
                case "1":
                    qtyDiff = nextAlert.getAvailableQuantity() - oRule.getLead_Time_Level2_Qty();
                    break;
                case "2":
                    qtyDiff = nextAlert.getAvailableQuantity() - oRule.getLead_Time_Level3_Qty();
                    break;
                case "3":
                    qtyDiff = nextAlert.getAvailableQuantity();
                    break;
                default:
                    // no adjustment needed
                }
                
                if (oSelectedAlertToUse == null || qtyDiff <= minQtyDiff) {
                    oSelectedAlertToUse = nextAlert;
                    minQtyDiff = qtyDiff;
                }
            }
        }

        return (oSelectedAlertToUse);
    }
	
	
    public YFS_Inventory_Alerts getInventoryAlertUncommitted(
            YFSContext oEnv, String sInvItemkey, String sDistributionRuleId, String sNodeKey) {
        
        // Builds a query on the item key plus the virtual identifier made from the trimmed item
        // id, UOM, product class and organization.
        PLTCassandraQueryBuilder queryBuilder = new PLTCassandraQueryBuilder(
                (YFCEntityDBHome) (YFS_Inventory_AlertsDBHome.getInstance()),
                true, true);

        YFS_Inventory_Item oInvItem = (YFS_Inventory_Item) ((INVFactory.getCache(oEnv))
                .getInventoryItem(oEnv, sInvItemkey));

        queryBuilder.appendString("INVENTORY_ITEM_KEY",
                "=", sInvItemkey).appendAND();
        
        // Restrict the query to the exact item
        String sItemIdentifier = oInvItem.getItem_Id().trim() + oInvItem.getUom().trim() + 
                                 oInvItem.getProduct_Class().trim() + oInvItem.getOrganization_Code().trim();
        OMPFactory.getInstance().getCassandraManager().appendVirtualItemIdentifier(
                oEnv, queryBuilder, sItemIdentifier, "=");
        
        // A node gives an exact match. Without one, a distribution rule selects the rule's row,
        // and otherwise the unassigned row with the lowest on-hand available quantity comes first.
        if (!YFCCommon.isVoid(sNodeKey)) {
            queryBuilder.appendString("SHIP_NODE", "=", sNodeKey);
        }
        else {
            if (!YFCCommon.isVoid(sDistributionRuleId)) {
                queryBuilder.appendVoid("SHIP_NODE")
                        .appendAND();
                queryBuilder.appendString(
                        "DISTRIBUTION_RULE_ID", "=",
                        sDistributionRuleId);
            }
            else {
                queryBuilder
                        .appendVoid("SHIP_NODE")
                        .appendOrderBy("ONHAND_AVAILABLE_QUANTITY ASC");

            }
        }

        /**
         * Read the latest Alert. Lock none
         */

        YFS_Inventory_Alerts oAlert = null;

        // The read runs under a temporarily changed isolation level, restored in finally even if
        // the select fails.
        Object oIsolationState = oEnv.getIsolationLevelState();
        try {
            oEnv.setIsolationLevel(1, new int[] { -1 });
            oAlert = ((YFS_Inventory_AlertsDBHome) YFS_Inventory_AlertsDBHome
                    .getInstance()).selectWithWhere(oEnv, queryBuilder);
        } finally {
            oEnv.resetIsolationLevelState(oIsolationState);
        }
        return oAlert;
    }
    
    @Override
    public YFS_Inventory_Activity getExistingActivity(YFSContext oEnv,
            String sInvItemkey, String sNodeKey) {
        
        // Finds the unprocessed activity for the item and node, treating a void node as a void
        // column; only the key is read.
        PLTQueryBuilder qry = new PLTQueryBuilder((YFCEntityDBHome) (YFS_Inventory_ActivityDBHome
                .getInstance()), true);
        
        qry.appendString("INVENTORY_ITEM_KEY", "=", sInvItemkey)
                .appendAND().appendString("PROCESSED_FLAG", "=", "N").appendAND();
        
        if (YFCCommon.isVoid(sNodeKey)) {
            qry.appendVoid("NODE_KEY");
        }
        else {
            qry.appendString("NODE_KEY", "=", sNodeKey);
        }
        YFS_Inventory_Activity oInvAct = null;

        Object oIsolationState = oEnv.getIsolationLevelState();
        try {
            oEnv.setIsolationLevel(1, new int[] { -1 });
            oInvAct = ((YFS_Inventory_ActivityDBHome) YFS_Inventory_ActivityDBHome
                    .getInstance()).selectWithWhere(oEnv, qry,
                    setInventoryActivityColumnsToSelect);
        } finally {
            oEnv.resetIsolationLevelState(oIsolationState);
        }
        return oInvAct;

    }
    
    @Override
    public boolean hasTagDescriptorsChanged(YFSContext oEnv,
            YFS_Inventory_Tag oInTag, YFS_Item oItem) {
        // Derives the tag number, writes it onto the incoming tag, and compares the "01"
        // attributes that the input sets with the stored tag; any difference returns true.
        String sTagNo = getTagNoFromCriteria(oEnv, (YFCEntity) oInTag, oItem);

        if (YFCUtils.isVoid(sTagNo)) {
            return false;
        }

        oInTag.setAttrForXMLName("TagNumber", sTagNo);

        YFS_Inventory_Tag oExistingTag = getTagRecordFromTagNo(oEnv, sTagNo,
                oInTag.getInventory_Item_Key());

        if (oExistingTag != null) {
            // Compare the item's used, non-unique tag identifiers of the incoming tag
            // against the existing tag; any difference means the descriptors changed.

            List colUsedAndNonUniqueIdentifiers = getUsedAndNonUniqueIdentifiersForItemTag(
                    oEnv, oItem.getInventoryTagAttributes());

            Iterator i = colUsedAndNonUniqueIdentifiers.iterator();
            while (i.hasNext()) {
                String sName = (String) i.next();
                if ((oInTag.getAttrForXMLName(sName) != null)
                        && (!YFCCommon.equals(oExistingTag.getAttrForXMLName(
                                sName), oInTag.getAttrForXMLName(sName)))) {
                    cat.debug("Tag descriptor changed for " + sName);
                    return true;
                }
            }
        }
        return false;
    }
    @Override
	public void transferInventoryOwnership(YFSContext oEnv, YFCDocument inDoc) {
		cat.beginTimer("transferInventoryOwnership");

		try {
			if (cat.isVerboseEnabled()) {
				cat.verbose(inDoc.getString());
			}
			YFCNode rootNode = inDoc.getDocumentElement();
			List lstTransfers = getListOfTransfers(oEnv, rootNode, "Items");
			transferInventoryOwnership(oEnv, lstTransfers);

		} finally {
			cat.endTimer("transferInventoryOwnership");
		}

	}
    
    /**
     * The "to" side is applied only if the "from" adjustment left an audit on its struct, which
     * logAuditForSupply sets for a reduced record whether or not auditing is enabled. The transfer
     * record and event follow.
     */
    public void transferInventoryOwnership(YFSContext oEnv, List lstAdjStructs) {

        int i = 0;

        for (i = 0; i < lstAdjStructs.size(); i++) {

            YFS_INVENTORY_TRANSFER_STRUCT oTransferStruct = (YFS_INVENTORY_TRANSFER_STRUCT) (lstAdjStructs
                    .get(i));
            adjustInventory(oEnv, oTransferStruct.stUpdFrom);

            if (!YFCCommon.isVoid(oTransferStruct.stUpdFrom.oInventoryAudit)) {
                adjustInventory(oEnv, oTransferStruct.stUpdTo);
                logTransferAuditRecord(oEnv, oTransferStruct);
            }
        }
    }

    private void raiseInvOwnershipChangeEventIfRequired(YFSContext oEnv,
            YFS_INVENTORY_TRANSFER_STRUCT transferStruct)

    {

        /* Check if event need to be raised at all */
        YFSEventManager oEventManager = new YFSEventManager();
        // Returns before building any data when ON_INV_OWNERSHIP_TRNSFR is not configured.
        if (!oEventManager.isRaiseEventReqd(oEnv,
                "INVENTORY_CHANGE",
                "ON_INV_OWNERSHIP_TRNSFR")) {
            return;
        }

        /* Get INVEventDataMgr */
        INVInventoryEventDataManager oInvEventDataMrg = INVFactory.getInstance()
                .getINVEventDataManager();

        /* Raise event */
        Map mapKeyData = oInvEventDataMrg.getInvOwnershipChangeKeyData(oEnv,
                transferStruct);

        YFCDocument docPublishData = oInvEventDataMrg
                .getInvOwnershipChangePublishedData(oEnv, transferStruct,
                        "INVENTORY_CHANGE",
                        "ON_INV_OWNERSHIP_TRNSFR");

        // The event is raised for the "from" side's ship node.
        oEventManager.raiseEvent(oEnv, mapKeyData, docPublishData,
                "INVENTORY_CHANGE",
                "ON_INV_OWNERSHIP_TRNSFR", transferStruct.stUpdFrom.sShipNode);

    }


    private List getListOfTransfers(YFSContext oEnv, YFCNode rootNode, String sItemName) {

		// Each Item becomes a pair of update structs with AdjustmentType TRNSFROWNERSHIP: a
		// negated "from" side in the source organization and an unchanged-quantity "to" side in
		// the target organization.
		cat.beginTimer("getListOfTransfers");

		try {

			if (cat.isVerboseEnabled()) {
				cat.verbose(rootNode + " : " + sItemName);
			}
			List retVal = new ArrayList();

			if ((rootNode.getNodeType() != 1)
					|| (!YFCUtils.equals(rootNode.getNodeName(), sItemName))) {
				YFCException ex = new YFCException("YFS10013");
				ex.setAttribute("Expected Root Node ", sItemName);
				ex.setAttribute(" Actually received Node ", rootNode.getNodeName());
				throw ex;
			}

			for (YFCNode nodeItem = rootNode.getFirstChild(); nodeItem != null; nodeItem = nodeItem
					.getNextSibling()) {
				String sItemElementName = "";

				sItemElementName = "Item";

				YFS_INVENTORY_TRANSFER_STRUCT oTransferStruct = new YFS_INVENTORY_TRANSFER_STRUCT();
				if ((nodeItem.getNodeType() == 1)
						&& (YFCUtils.equals(nodeItem.getNodeName(), sItemElementName))) {
					YFCElement rootElement = (YFCElement) nodeItem;

					rootElement.setAttribute("AdjustmentType", "TRNSFROWNERSHIP");

					double dItemQty = rootElement.getDoubleAttribute("Quantity", 0.0);
					// The copy is taken before negation, so with Quantity 5 the "from" element
					// holds -5 (a reduction of 5) and the "to" element keeps 5.
					YFCElement toElement = (YFCElement) rootElement.cloneNode(true);
					if (dItemQty != 0.0) {
						rootElement.setDoubleAttribute("Quantity", (-1) * dItemQty);
					}

					// Unwanted attributes are rejected before validation, which also rewrites
					// FromOrganizationCode and ToOrganizationCode to their inventory
					// organizations.
					checkForUnwantedAttributes(oEnv, rootElement);
					validateTransferInvOwnership(oEnv, rootElement);
					String itemId = rootElement.getAttribute("ItemID");
					String productClass = rootElement.getAttribute("ProductClass");
					String uom = rootElement.getAttribute("UnitOfMeasure");

					// The codes read here are already the inventory organizations, and removing
					// them leaves OrganizationCode as the only organization on the "from" element.
					String sFromOrganization = rootElement
							.removeAttribute("FromOrganizationCode");
					String sToOrganization = rootElement
							.removeAttribute("ToOrganizationCode");
					rootElement.setAttribute("OrganizationCode",
							sFromOrganization);
					YFS_INVENTORY_UPDATE_STRUCT stFromUpd = new YFS_INVENTORY_UPDATE_STRUCT();
					stFromUpd.isTransferOwnership = true;

					fillUpdateStructFromElement(oEnv, rootElement, stFromUpd);
					oTransferStruct.stUpdFrom = stFromUpd;
					// The "to" item is resolved in the target organization, so its ItemID and UOM
					// may differ from the source item.
					YFS_Item oItem = getItemForConsumableInventoryOrganization(oEnv,
							sToOrganization, sFromOrganization, itemId, productClass,
							uom);

					toElement.setAttribute("OrganizationCode", sToOrganization);
					toElement.setAttribute("ItemID", oItem.getItem_Id());
					toElement.setAttribute("UnitOfMeasure", oItem.getUom());
					YFS_INVENTORY_UPDATE_STRUCT stToUpd = new YFS_INVENTORY_UPDATE_STRUCT();
					stToUpd.isTransferOwnership = true;
					fillUpdateStructFromElement(oEnv, toElement, stToUpd);
					oTransferStruct.stUpdTo = stToUpd;
					retVal.add(oTransferStruct);
				}
			}

			return retVal;
		} finally {
			cat.endTimer("getListOfTransfers");
		}
	}

	private void checkForUnwantedAttributes(YFSContext oEnv, YFCElement rootElement) {
		// Rejects every From*, ETA and FromETA attribute and any FromTag child with YFS10013,
		// because a transfer moves one on-hand supply from one owner to another.
		String[] arrayOfUnwantedAttributes = { "FromShipByDate", "FromSegment",
				"FromSegmentType", "FromTag", "ETA", "FromETA", "FromLotNumber",
				"FromSupplyReference", "FromSupplyReferenceType", "FromSupplyType" };
		Set listOfUnwantedAttributes = new HashSet(Arrays
				.asList(arrayOfUnwantedAttributes));

		Collection colUnwantedAttrs = new ArrayList(listOfUnwantedAttributes);

		Set keyset = rootElement.getAttributes().keySet();
		cat.debug("keyset is" + keyset);

		Collection colKeys = new ArrayList(keyset);

		colKeys.retainAll(colUnwantedAttrs);
		if ((!YFCCommon.isVoid(colKeys)) && (colKeys.size() > 0)) {
			YFCException ex = new YFCException("YFS10013");
			ex.setAttribute("Invalid Attributes", colKeys.toString());
			throw ex;
		}
		if (!YFCCommon.isVoid(rootElement.getChildElement("FromTag"))) {
			YFCException ex = new YFCException("YFS10013");
			ex.setAttribute("Invalid Element", "FromTag");
			throw ex;
		}

	}

	private void validateTransferInvOwnership(YFSContext oEnv, YFCElement inElem) {

		// Checks item, both organizations, distinct inventory organizations, a non-zero quantity,
		// an on-hand costed supply type and a ship node, in that order.
		if (YFCUtils.isVoid(inElem.getAttribute("ItemID"))) {
			YFCException ex = new YFCException("YFS10460");
			ex.setAttribute("ItemID", inElem.getAttribute("ItemID"));
			throw ex;
		}

		String sFromOrganization = inElem.getAttribute("FromOrganizationCode");
		String sFromInventoryOrg = "";
		/* validate fromOrganizationCode */
		if (YFCUtils.isVoid(sFromOrganization)) {
			YFCException ex = new YFCException("YFS10460");
			ex.setAttribute("FromOrganizationCode", sFromOrganization);
			throw ex;
		}

		YFS_Organization oFromOrganization = YCPFactory.getInstance()
				.getOrganization(oEnv, sFromOrganization);
		// The organization must exist, have an inventory organization and keep availability
		// internally; the attribute is then replaced by the inventory organization code.
		if (!YFCCommon.isVoid(oFromOrganization)) {
			sFromInventoryOrg = oFromOrganization.getInventory_Organization_Code();
                        if (!YFCCommon.isVoid(sFromInventoryOrg)) {
                            if ((INVFactory.getInstance().getAvailabilityManager(oEnv,
                                            sFromInventoryOrg))
                                            .isAvailabilityExternallyMaintained(oEnv,
                                                            sFromInventoryOrg)) {
                                    cat.debug("Inventory maintained externally for:"
                                                    + sFromInventoryOrg);
                                    YFCException ex = new YFCException(
                                                    "INV91A_002");
                                    ex.setAttribute("FromOrganizationCode",
                                                    sFromInventoryOrg);
                                    throw ex;
                            }

                            // Set inventory organization into XML
                            inElem.setAttribute("FromOrganizationCode", sFromInventoryOrg);
                        } else {
                            YFCException ex = new YFCException("YCP80_0007");
                            ex.setAttribute("FromOrganizationCode", sFromOrganization);
                            throw ex;
                        }

		} else {
			YFCException ex = new YFCException("YFS10395");
			ex.setAttribute("FromOrganizationCode", sFromOrganization);
			throw ex;
		}

		String sToOrganization = inElem.getAttribute("ToOrganizationCode");
		String sToInventoryOrg = "";
		/* validate toOrganizationCode */
		if (YFCUtils.isVoid(sToOrganization)) {
			YFCException ex = new YFCException("YFS10460");
			ex.setAttribute("ToOrganizationCode", inElem
					.getAttribute("ToOrganizationCode"));
			throw ex;
		}

		YFS_Organization oToOrganization = YCPFactory.getInstance()
				.getOrganization(oEnv, sToOrganization);
		if (!YFCCommon.isVoid(oToOrganization)) {
			sToInventoryOrg = oToOrganization.getInventory_Organization_Code();
                        if (!YFCCommon.isVoid(sToInventoryOrg)) {
                            if ((INVFactory.getInstance().getAvailabilityManager(oEnv,
                                            sToInventoryOrg))
                                            .isAvailabilityExternallyMaintained(oEnv,
                                                            sToInventoryOrg)) {
                                    cat.debug("Inventory maintained externally for:"
                                                    + sToInventoryOrg);
                                    YFCException ex = new YFCException(
                                                    "INV91A_002");
                                    ex.setAttribute("ToOrganizationCode",
                                                    sToInventoryOrg);
                                    throw ex;
                            }

                            // Set inventory organization into XML
                            inElem.setAttribute("ToOrganizationCode", sToInventoryOrg);
                        } else {
                                YFCException ex = new YFCException("YCP80_0007");
                                ex.setAttribute("ToOrganizationCode", sToOrganization);
                                throw ex;
                        }
		} else {
			YFCException ex = new YFCException("YFS10395");
			ex.setAttribute("ToOrganizationCode", sToOrganization);
			throw ex;
		}

		// The transfer must cross inventory organizations; two organizations sharing one inventory
		// organization throw INV80_049.
		if (YFCUtils.equals(sFromInventoryOrg, sToInventoryOrg)) {
			YFCException ex = new YFCException("INV80_049");
			ex.setAttribute("FromOrganizationCode", sFromOrganization);
			ex.setAttribute("ToOrganizationCode", sToOrganization);
			throw ex;
		}

		if ((YFCUtils.isVoid(inElem.getAttribute("Quantity")))
				|| (YFCDoubleUtils.equals(inElem.getDoubleAttribute("Quantity"), 0.0))) {
			YFCException ex = new YFCException("YFS10460");

			ex.setAttribute("Quantity", inElem.getAttribute("Quantity"));
			throw ex;
		}

		String sSupplyType = inElem.getAttribute("SupplyType");
		if (YFCUtils.isVoid(sSupplyType)) {
			YFCException ex = new YFCException("YFS10460");

			ex.setAttribute("SupplyType", inElem.getAttribute("SupplyType"));
			throw ex;
		}

		// The supply type must be among the on-hand costed types; an empty list throws YFS10001
		// instead.
		List supplyTypeList = getOnHandSupplyTypeList(oEnv);
		if ((!YFCCommon.isVoid(supplyTypeList)) && (supplyTypeList.size() > 0)) {
			if (!supplyTypeList.contains(sSupplyType)) {
				YFCException ex = new YFCException("INV80_047");

				ex.setAttribute("SupplyType", inElem.getAttribute("SupplyType"));
				throw ex;
			}
			
		} else {
			YFCException ex = new YFCException("YFS10001");
			ex.setAttribute("SupplyType", inElem.getAttribute("SupplyType"));
			throw ex;
		}
		if (YFCUtils.isVoid(inElem.getAttribute("SupplyType"))) {
			YFCException ex = new YFCException("YFS10460");
			ex.setAttribute("SupplyType", inElem.getAttribute("SupplyType"));
			throw ex;
		}

		if (YFCUtils.isVoid(inElem.getAttribute("ShipNode"))) {
			YFCException ex = new YFCException("YFS10460");
			ex.setAttribute("ShipNode", inElem.getAttribute("ShipNode"));
			throw ex;
		}
	}
	
	/**
	 * Queries every supply type that is both on-hand and costed, with no organization filter, on
	 * each call.
	 */
	public List getOnHandSupplyTypeList(YFSContext oEnv) {

		List supplyTypeList = new ArrayList();
		PLTQueryBuilder qBldr = new PLTQueryBuilder(
				(YFCEntityDBHome) YFS_Inventory_Supply_TypeDBHome
						.getInstance());

		qBldr.append(" ONHAND_SUPPLY='Y' AND COSTING_REQUIRED='Y' ");

		List colSupplyType = YFS_Inventory_Supply_TypeDBHome.getInstance()
				.listWithWhere(oEnv, qBldr, Integer.MAX_VALUE);

		for (int i = 0; i < colSupplyType.size(); i++) {
			supplyTypeList
					.add(((YFS_Inventory_Supply_Type) colSupplyType
							.get(i)).getSupply_Type());
		}

		return supplyTypeList;

	}

	
	/**
	 * This method will return an instance of YFS_Item for the ConsumableInventoryOrganization.
	 * The item is looked up in the inventory organization; if it has a global item id, the
	 * matching item of the consumable inventory organization is used, otherwise the inventory
	 * item itself is used when the catalogs are shared or items are not validated.
	 * 	 
	 * @param oEnv
	 * @param consumableInvOrg
	 * @param inventoryOrg
	 * @param itemId
	 * @param productClass
	 * @param UOM
	 * 
	 */
	private YFS_Item getItemForConsumableInventoryOrganization(YFSContext oEnv,String consumableInvOrg,String inventoryOrg,String itemId,String productClass,String UOM) 
	{
		// Looks up the item in the source organization. With no global item id it is reused when
		// the catalogs are shared; with one, it is located in the target organization by that
		// global id.
		YFS_Item oItem= YCMFactory.getInstance().getItemFactory().getItemDetails(oEnv, inventoryOrg, itemId, productClass, UOM);
		if (!YFCObject.isNull(oItem))
		{
			String globalItemId = oItem.getGlobal_Item_Id();
			cat.debug("globalItemId :" +globalItemId);
			YFS_Item oConsumableItem = null;
			if (YFCObject.isVoid(globalItemId))
			{
				/*Global item Id could be void when the item being queried belongs to the 
				 catalog of this organization*/
				if (doesInventoryOrgsShareCatalog(oEnv,oItem.getOrganization_Code(), consumableInvOrg)) 
				{
					oConsumableItem = oItem;
				}
				else
				{
					// With validation on in the target organization, an unshared item without a
					// global id throws INV80_046. With it off, the source item object is reused
					// with its organization changed to the target's catalog organization.
					if (validateItem(oEnv,consumableInvOrg)) 
					{
						YFCException ex = new YFCException("INV80_046");
						ex.setAttribute("GlobalItemID", globalItemId );
						ex.setAttribute("OrganizationCode", consumableInvOrg );
						throw ex;
					}
					else
					{
						oConsumableItem = oItem;
						oConsumableItem.setOrganization_Code(YCPFactory.getInstance().getOrganization(oEnv, consumableInvOrg).getCatalog_Organization_Code());
					}
				}
			}
			else // Inventory item exists, get Consumable Item reference, if it exists 
			{
				oConsumableItem = YCMFactory.getInstance().getItemFactory().getItemDetails(oEnv, consumableInvOrg, "", "", "", "", globalItemId, "", "");
			}
			if (!YFCObject.isNull(oConsumableItem)) 
			{
				return oConsumableItem;
			}
			else
			{
				// A global id not found in the target organization throws INV80_035 when the
				// target validates items; otherwise the source item is reused with the target's
				// catalog organization.
				if (validateItem(oEnv,consumableInvOrg)) 
				{// Distributed Item is not setup in the catalog of Consumable Inventory org and it doesn't reference this item in the ItemID, UOM combination 
					YFCException ex = new YFCException("INV80_035");
					ex.setAttribute("GlobalItemID", globalItemId );
					ex.setAttribute("OrganizationCode", consumableInvOrg );
					throw ex;
				}
				else
				{
					oConsumableItem = oItem;
					oConsumableItem.setOrganization_Code(YCPFactory.getInstance().getOrganization(oEnv, consumableInvOrg).getCatalog_Organization_Code());
					return oConsumableItem;
				}
			}
		}
		else
		{
			// An unknown source item throws when the source validates items; if only the target
			// validates, it also throws, and otherwise a bare item with just the id and UOM is
			// returned.
			if (validateItem(oEnv, inventoryOrg)) 
			{				
				YFCException ex = new YFCException("INV80_035");
				ex.setAttribute("ItemID", itemId);
				ex.setAttribute("UnitOfMeasure", UOM );
				ex.setAttribute("OrganizationCode", inventoryOrg );
				throw ex;				
			}
			else if (!validateItem(oEnv,consumableInvOrg)){
				YFS_Item oNewItem = YFS_Item.newInstance(oEnv);
				oNewItem.setItem_Id(itemId);
				oNewItem.setUom(UOM);
				return oNewItem;
			} else {
				YFCException ex = new YFCException("INV80_035");
				ex.setAttribute("ItemID", itemId );
				ex.setAttribute("UnitOfMeasure", UOM );
				ex.setAttribute("OrganizationCode", consumableInvOrg );
				throw ex;
			}
		}
	}

	private boolean doesInventoryOrgsShareCatalog(YFSContext oEnv,String catalogOrg, String toInvOrgCode) 
	{
		// Compares the given catalog organization with the target organization's catalog
		// organization code.
		YFS_Organization toOrg= YCPFactory.getInstance().getOrganization(oEnv, toInvOrgCode);
		String toCatOrgCode = toOrg.getCatalog_Organization_Code();
		if (YFCObject.equals(catalogOrg, toCatOrgCode))
		{
			return true;
		}
		return false;
	}

	private void logTransferAuditRecord(YFSContext oEnv, YFS_INVENTORY_TRANSFER_STRUCT oTransferStruct) 
	{
		YFS_INVENTORY_UPDATE_STRUCT stFromUpd = oTransferStruct.stUpdFrom;
		YFS_INVENTORY_UPDATE_STRUCT stToUpd = oTransferStruct.stUpdTo;
		YFS_Inventory_Ownership_Transfer_Record auditRec = YFS_Inventory_Ownership_Transfer_Record.newInstance(oEnv);

		//Fill attributes of the audit record
		fillAuditRecordFromStructs(auditRec, stFromUpd, stToUpd);
		// The transfer record is inserted before the ownership change event, which publishes the
		// same two structs.
		auditRec.insert();
		raiseInvOwnershipChangeEventIfRequired(oEnv, oTransferStruct);
	}

	/**
	 * Method to fill the Audit Transfer Ownership record from the inventory
	 * update structs. This method expects both the FROM and TO structs to be
	 * present and valid.
	 * 
	 * @param auditRec
	 *            Audit Record object to be filled
	 * @param stFromUpd
	 *            FROM Inventory Update Struct with details about the FROM side
	 *            of the transfer
	 * @param stToUpd
	 *            TO Inventory Update Struct with details about the TO side of
	 *            the transfer
	 */
	private void fillAuditRecordFromStructs(
			YFS_Inventory_Ownership_Transfer_Record auditRec,
			YFS_INVENTORY_UPDATE_STRUCT stFromUpd,
			YFS_INVENTORY_UPDATE_STRUCT stToUpd) {
		auditRec.setFrom_Item_ID(stFromUpd.oInv.sItemId);
		auditRec.setFrom_Organization_Code(stFromUpd.oInv.sOrganizationCode);
		auditRec.setProduct_Class(stFromUpd.oInv.sProductClass);
		auditRec.setFrom_Uom(stFromUpd.oInv.sUOM);

		auditRec.setNode_Key(stFromUpd.sShipNode);
		auditRec.setBatch_No(stFromUpd.oInventoryAudit.getBatch_No());
		// dQuantity is positive here, because fillUpdateStructFromElement flipped the negated
		// "from" quantity back.
		auditRec.setQuantity(stFromUpd.dQuantity);
		auditRec.setTransfer_Type("Manual");
		auditRec.setReference_1(stFromUpd.sAuditReference1);
		auditRec.setReference_2(stFromUpd.sAuditReference2);
		auditRec.setReference_3(stFromUpd.sAuditReference3);
		auditRec.setReference_4(stFromUpd.sAuditReference4);
		auditRec.setReference_5(stFromUpd.sAuditReference5);
		auditRec.setReason_Code(stFromUpd.sReasonCode);
		auditRec.setReason_Text(stFromUpd.sReasonText);
		auditRec.setLot_Number(stFromUpd.oInventoryAudit.getLot_Number());
		auditRec.setRevision_No(stFromUpd.oInventoryAudit.getRevision_No());
		auditRec.setTag_Number(stFromUpd.oInventoryAudit.getTag_Number());		
		auditRec.setShip_By_Date(stFromUpd.oInventoryAudit.getShip_By_Date());
		auditRec.setSupply_Type(stFromUpd.oInventoryAudit.getSupply_Type());
		auditRec.setSegment(stFromUpd.oInventoryAudit.getSegment());
		auditRec.setSegment_Type(stFromUpd.oInventoryAudit.getSegment_Type());
		
		auditRec.setSequence_No(stFromUpd.oInventoryAudit.getSequence_No());

		auditRec.setTo_Item_ID(stToUpd.oInv.sItemId);
		auditRec.setTo_Organization_Code(stToUpd.oInv.sOrganizationCode);
		auditRec.setTo_Uom(stToUpd.oInv.sUOM);

    	//If tag attributes passed, populate them onto the audit record
		if(!YFCObject.isVoid(stFromUpd.oPassedFromTagInfo)){
			populateTagAttributesOnAuditTransferOwnership(auditRec, stFromUpd.oPassedFromTagInfo, stFromUpd); 
		}
	}

	private void populateTagAttributesOnAuditTransferOwnership(YFS_Inventory_Ownership_Transfer_Record auditRec, YFS_Inventory_Tag oTag, YFS_INVENTORY_UPDATE_STRUCT stUpd) 
	{
		// Copies tag basics and the extended attributes that the item tag marks "01" or "02" and
		// the transfer record also defines.
		auditRec.setTag_Number(oTag.getTag_Number());
		auditRec.setLot_Number(oTag.getLot_Number());
		auditRec.setRevision_No(oTag.getRevision_No());
		auditRec.setBatch_No(oTag.getBatch_No());
		Set colAuditExtnAttrNames = 
			YFS_Inventory_Ownership_Transfer_Record.getXMLExtendedAttributeNames();
		if(stUpd.oInv.oItem != null){
			YFS_Item_Tag oItemTag = stUpd.oInv.oItem.getInventoryTagAttributes();
			Set colItemTagExtnAttrNames = YFS_Item_Tag.getXMLExtendedAttributeNames();
			if(colItemTagExtnAttrNames != null && colItemTagExtnAttrNames.size() > 0){
				Iterator i = colItemTagExtnAttrNames.iterator();
				while(i.hasNext()){
					String sName = (String)i.next();
					String sValue = (String)oItemTag.getAttrForXMLName("Extn_" + sName);
					if((YFCCommon.equals(sValue, "01") || YFCCommon.equals(sValue, "02"))){
						if(colAuditExtnAttrNames != null && colAuditExtnAttrNames.contains(sName)){
							if(oTag.getAttrForXMLName("Extn_" + sName) != null)
								auditRec.setAttrForXMLName("Extn_" + sName, oTag.getAttrForXMLName("Extn_" + sName));
						}
					}
				}
			}
		}
	}

	public YFS_Inventory_Supply  updateSupplyForAbsQty(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd)
	{
		// Returns the written record and leaves the signed difference in stUpd.dQuantity. External
		// availability or a missing "to" supply sets the difference to 0, so adjustInventory does
		// nothing more.
		if (!stUpd.oInv.bExternalAvailability && stUpd.oPassedToSupply!=null)
		{
			double dAbsQty = stUpd.dQuantity;
			double dTotalExistingQty = 0.0;

			INVMassAdjustInventoryDriver massInvDriver = 
				INVMassAdjustInventoryDriver.getInstance(oEnv);

			YFS_Inventory_Supply oAdjSupply = null;
			YFS_Inventory_Supply oUpdateSupply = null;
			List colAddnlSupplies = new ArrayList();

			YFS_Inventory_Supply oTempSupply = checkExistingSupply(oEnv,stUpd.oPassedToSupply);

			//HOTSKU flow
			if(! stUpd.oInv.bLock && YFSAvailHotSkuManager.bLockInventoryItemDuringInventoryAdjustments) {

				//The existing supply is not updated here; the difference to the summed up quantities is inserted as a new supply
				double dQtyToAdjust = dAbsQty;

				if(oTempSupply != null) {
					oAdjSupply = oTempSupply;
					dQtyToAdjust -= oTempSupply.getQuantity();
					dTotalExistingQty += oTempSupply.getTotalQty();
				} else {
					oAdjSupply = stUpd.oPassedToSupply;
				}

				colAddnlSupplies.addAll(getAddnlSupplyForCriteria(oEnv, oAdjSupply, true));

				if(colAddnlSupplies.size() > 0) {
					// The summed query groups by the same columns that the clause fixes, so its
					// first row carries the whole additional sum.
					YFS_Inventory_Supply oAddnlSupply = (YFS_Inventory_Supply)colAddnlSupplies.get(0);
					dQtyToAdjust -= oAddnlSupply.getQuantity();
					dTotalExistingQty += oAddnlSupply.getQuantity();
				}

				//insert new supply
				if(!YFCDoubleUtils.equal(dQtyToAdjust, 0.0)) {
					oUpdateSupply = insertSupply(oEnv, oAdjSupply,oUpdateSupply, stUpd.oInv.bLock, dQtyToAdjust);
				}
			}
			else { //existing flow
				if(oTempSupply != null)
				{
					// The existing row is locked when the hot-SKU flag is on, then overwritten
					// with the values read earlier and set to the target. INFINITE availability
					// makes the target zero.
					if(YFSAvailHotSkuManager.bLockInventoryItemDuringInventoryAdjustments) {
						String sKey = oTempSupply.getInventory_Supply_Key();
						oUpdateSupply  = YFS_Inventory_SupplyDBHome.getInstance().selectWithPKForUpdWait(oEnv,sKey);
					} else {
						oUpdateSupply = oTempSupply;
					}

					if(oUpdateSupply != null)
					{
						dTotalExistingQty += oTempSupply.getTotalQty();
						oUpdateSupply.copyFrom(oTempSupply);

						// Pick up the availability type out of the structure
						oUpdateSupply.setAvailability_Type (stUpd.oPassedToSupply.getAvailability_Type());
						if (YFCCommon.equals (oUpdateSupply.getAvailability_Type(), "INFINITE")) {
							stUpd.dQuantity = 0;
							dAbsQty = 0.0;
						}			
	
						oUpdateSupply.setQuantity(dAbsQty);
						oUpdateSupply.setTotalQty(dAbsQty);
	
						if(massInvDriver.isEnabled()){
							massInvDriver.updateInventorySupply(oEnv, oUpdateSupply);
						}
						else{
							oUpdateSupply.update();
						}
					}
	
					oAdjSupply = oUpdateSupply;
	
					// Other rows with the same identity are deleted so the single remaining row
					// holds the absolute level.
					deleteSuppliesPostAbsAdjustment(oEnv, oTempSupply);
				}
				else
				{	
					if(!YFCDoubleUtils.equal(dAbsQty, 0.0)){
						oUpdateSupply = insertSupply(oEnv, stUpd.oPassedToSupply,oUpdateSupply, stUpd.oInv.bLock, dAbsQty);
						oUpdateSupply.setTotalQty(dAbsQty);
						oAdjSupply = oUpdateSupply;
					}
					else{
						oAdjSupply = stUpd.oPassedToSupply;
					}
				}
	
				// Every matching additional row is folded in: its quantity adds to the existing
				// total and the row is deleted. Main 6 plus additional rows of 1 and 2 with target
				// 4 gives a change of -5.
				colAddnlSupplies.addAll(getAddnlSupplyForCriteria(oEnv, oAdjSupply, false));
				Iterator i = colAddnlSupplies.iterator();
				while(i.hasNext())
				{
					YFS_Inventory_Supply_Addnl oAddnl = (YFS_Inventory_Supply_Addnl)i.next();
					dTotalExistingQty += oAddnl.getQuantity();
	
					if(massInvDriver.isEnabled()){
						massInvDriver.deleteInventorySupplyAddnl(oEnv, oAddnl);
					}
					else{
						oAddnl.delete();
					}
				}
			}

			double dChangeQty = dAbsQty - dTotalExistingQty;
			stUpd.dQuantity = dChangeQty;

			if(!YFCDoubleUtils.equals(dChangeQty, 0.0))
			{
				//If the tag being passed is valid, fill out change qty also onto
				//the same
				if(!YFCUtils.isVoid(stUpd.oPassedToSupply.getInventory_Tag_Key())){
					// Tag totals, adjusted quantity, node control removal on increases, activity
					// and IBA follow only when the level actually moved.
					updateSupplyTag(oEnv, stUpd.oPassedToSupply, dChangeQty, stUpd.oInv);
				}
				// Not set on the unlocked hot-SKU path, where insertSupply has already stored the
				// inserted difference as the adjusted quantity.
				if(oUpdateSupply != null && (stUpd.oInv.bLock || !YFSAvailHotSkuManager.bLockInventoryItemDuringInventoryAdjustments)) {
					oUpdateSupply.setAdjustedQty(dChangeQty);
				}
				if((YFCDoubleUtils.greaterThan(dChangeQty, 0.0) && stUpd.bRemoveInventoryNodeControl) || stUpd.bRemoveInventoryNodeControlAlways )
				{
					deleteNodeControlForSupply(oEnv, stUpd.oPassedToSupply);
				}
				
				insertInventoryActivityAndIBATrigger(oEnv, stUpd.oPassedToSupply, stUpd.oInv,stUpd.oPassedToSupply, dChangeQty);
			}
			else 
			{
				// When always-remove is set, node controls are deleted even though the level did
				// not change.
				if(stUpd.bRemoveInventoryNodeControlAlways)
				{
					deleteNodeControlForSupply(oEnv, stUpd.oPassedToSupply);
				}
			}
			return oUpdateSupply;
		}
		else {
			stUpd.dQuantity = 0;
			return null;
		}
	}

	public void deleteSuppliesPostAbsAdjustment(YFSContext oEnv, YFS_Inventory_Supply oSupply) 
	{
		INVMassAdjustInventoryDriver massInvDriver =
			INVMassAdjustInventoryDriver.getInstance(oEnv);

		PLTQueryBuilder qry = new PLTQueryBuilder((YFCEntityDBHome) YFS_Inventory_SupplyDBHome.getInstance(), false);
		qry.append("SELECT " + YFSEntityDBHome.YANTRA_IDENTIFIER+ " YFS_INVENTORY_SUPPLY.* ");
		qry.append(" FROM YFS_INVENTORY_SUPPLY");

		PLTQueryBuilder sWhere = getWhereClauseForSupply(oEnv, oSupply, false);
		qry.append(" " + sWhere.getReadableWhereClause(true));

		List<YFS_Inventory_Supply> supplyList = YFS_Inventory_SupplyDBHome.getInstance().listWithWhere(oEnv, sWhere,Integer.MAX_VALUE);

		for(YFS_Inventory_Supply oNewSuppply : supplyList){
			//Skip the supply that was just adjusted
			if(!oSupply.getInventory_Supply_Key().equalsIgnoreCase(oNewSuppply.getInventory_Supply_Key())){
				//Checking for Infinite Supplies
				if(massInvDriver.isEnabled()
						&& !YFCUtils.equals(oSupply.getAvailability_Type(), "INFINITE")){
					massInvDriver.deleteInventorySupply(oEnv, oNewSuppply);
				}
				else{
					//Lock the supply record before deleting it
					YFS_Inventory_Supply removeSuppply = 
						YFS_Inventory_SupplyDBHome.getInstance().selectWithPKForUpdWait(oEnv,oNewSuppply.getInventory_Supply_Key());
					removeSuppply.delete();
				}
			}
		}
	}

	/**
	 * No-op hook for subclasses that set the adjustment type on the update struct.
	 * 
	 * @param oEnv - YFS Environment
	 * @param stUpd - Inventory update struct object
	 */
	protected void setAdjustmentTypeIntoUpdateStruct(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd){
		// Called before supply writes in the ABSOLUTE path, in reduceSupply with a ship-by date,
		// and in increaseSupply, so an override can set the type at those points.
		cat.debug("No-op. YFSInventoryUpdateImpl.setAdjustmentTypeIntoUpdateStruct() called");
	}

	/**
	 * Checks if supply stays on-hand for the combinations of SIM enabled node & Supply type to be considered on-hand
	 *
	 * @param oEnv YFS Environment
	 * @param oAdjustSupply YFS Supply record to check On-hand
	 * @return returns true, if on-hand supply updates need to be disabled, else returns false
	 */
	protected static boolean disableOnhandSupplyUpdateForSIM(YFSContext oEnv, YFS_Inventory_Supply oAdjustSupply){
		cat.beginTimer("disableOnhandSupplyUpdateForSIM");
		try{
			//Check if supply record is on-hand
			YFS_Inventory_Supply_Type oType = INVInventoryConfigHolder.getInstance(oEnv).getSupplyDefinition(oEnv, oAdjustSupply.getSupply_Type());
			boolean bOnhandSupply = YFCCommon.equals(oType.getOnhand_Supply(), "Y");
			cat.debug("supply type is on hand? : " + bOnhandSupply);
			if(!bOnhandSupply){
				return false;
			}

			//Check if the node is SIM enabled
			boolean disableOnhandSupplyUpdate = YCPSIMApiManager.getInstance().isSIMEnabled(oEnv, oAdjustSupply.getShipNode(), oAdjustSupply.getShipnode_Key());
			cat.debug("Onhand supply. disableOnhandSupplyUpdate evalutes to " + disableOnhandSupplyUpdate);
			return disableOnhandSupplyUpdate;
		} finally{
			cat.endTimer("disableOnhandSupplyUpdateForSIM");
		}
	}
}
