package com.pelmevel.inv.business.inventory;
import com.pelmevel.inv.business.inventory.hotsku.YFSAvailHotSkuManager;
import com.pelmevel.shared.dbi.YFS_Allocation_Rule;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.inv.INVRuleDefn;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.omp.YFSAllocateItemShipNode;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.YSCInventoryOrgRelationshipStruct;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class YFSAvailabilityManagerImpl
implements YFSAvailabilityManager, YFSDatabaseTypes, YFSConsts, YFSAPILiterals, YFSErrors, YFSTransactionEvents, YFSRulesDefn, INVRuleDefn
{
	// For tracing purpose
	private static YFCLogCategory	cat	= YFCLogCategory.instance( YFSAvailabilityManagerImpl.class );
	/**
	 * Orders by organization, item, UOM and product class joined with ':'. A null field takes part
	 * as the text "null".
	 */
	private static class INVInventoryMainStructItemComparator implements Comparator<YFS_INVENTORY_MAIN_STRUCT>
	{
		public int compare( YFS_INVENTORY_MAIN_STRUCT alpha, YFS_INVENTORY_MAIN_STRUCT beta )
		{
			String sAlphaKey = alpha.sOrganizationCode + ":" + alpha.sItemId + ":" + alpha.sUOM + ":" + alpha.sProductClass;
			String sBetaKey = beta.sOrganizationCode + ":" + beta.sItemId + ":" + beta.sUOM + ":" + beta.sProductClass;
			return sAlphaKey.compareTo( sBetaKey );
		}
	}
	/**
	 * Builds one supply record for a kit at a single ship node from its components'
	 * allocatable-node data. Both passes assume each component has at most one matching entry for
	 * the node, since they stop at the first match.
	 */
	private YFS_Inventory_Supply getQtyForShipNode( YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oParentInv, String sShipNode )
	{
		cat.beginTimer( "getQtyForShipNode" );
		if( cat.isVerboseEnabled() )
		{
			cat.verbose( " : " + oParentInv );
		}
		YFS_Inventory_Supply oSupply;
		try
		{
			oSupply = YFS_Inventory_Supply.newInstance( oEnv );
			// Start from the largest int value so that the minimum over the components can be taken
			double dKitOnhand = Integer.MAX_VALUE;
			double dKitAllocated = Integer.MAX_VALUE;
			double dKitHardReserved = Integer.MAX_VALUE;
			double dKitPriority = 9999999.0;
			double dOnhand = 0.0;
			double dAllocated = 0.0;
			double dHardReserved = 0.0;
			double dPriority = 9999999.0;
			boolean bKitTracked = false;
			boolean bTracked = true;
			double dKitQty = 0.0;
			oSupply.setShipnode_Key( sShipNode );
			//
			// Minimum of individual items is kit availability, get minimum for onhand, allocated and hard reserved
			//
			for( int i = 0; i < oParentInv.colChildInv.size(); i++ )
			{
				YFS_INVENTORY_MAIN_STRUCT oChildInv = (YFS_INVENTORY_MAIN_STRUCT) oParentInv.colChildInv.get( i );
				dKitQty = oChildInv.oKitLine.getKit_Qty();
				// These reset for each component. A component with no entry for this node still
				// counts as tracked with zero quantities, which forces the kit on-hand to 0.
				dOnhand = 0.0;
				dAllocated = 0.0;
				dHardReserved = 0.0;
				bTracked = true;
				dPriority = 9999999.0;
				for( int j = 0; j < oChildInv.colAllocatableNodes.size(); j++ )
				{
					YFSAllocateItemShipNode oAllocateStruct = ( YFSAllocateItemShipNode ) oChildInv.colAllocatableNodes.get( j );
					if( !YFCUtils.equals( oAllocateStruct.getShipNodeKey(), sShipNode ) )
					{
						continue;
					}
					// Each component is turned into whole kits by truncating toward zero: an
					// on-hand of 7 with a kit quantity of 2 gives 3 kits.
					dOnhand = ( int ) ( oAllocateStruct.getQuantity() / dKitQty );
					dAllocated = ( int ) ( oAllocateStruct.getHardAllocatedQty() / dKitQty );
					dHardReserved = ( int ) ( oAllocateStruct.getHardReservedQty() / dKitQty );
					bTracked = oAllocateStruct.getTracked();
					dPriority = oAllocateStruct.getPriority();
					break;
				}
				// Untracked components never limit the kit. If no component is tracked, the
				// quantities stay at Integer.MAX_VALUE and the supply is marked untracked.
				if( bTracked )
				{
					if( YFCDoubleUtils.greaterThan( dKitOnhand, dOnhand ) )
					{
						dKitOnhand = dOnhand;
					}
					if( YFCDoubleUtils.greaterThan( dKitAllocated, dAllocated ) )
					{
						dKitAllocated = dAllocated;
					}
					if( YFCDoubleUtils.greaterThan( dKitHardReserved, dHardReserved ) )
					{
						dKitHardReserved = dHardReserved;
					}
					bKitTracked = true;
				}
				// Priority takes the minimum over all components, tracked or not. A component
				// without this node keeps the 9999999.0 default.
				if( YFCDoubleUtils.greaterThan( dKitPriority, dPriority ) )
				{
					dKitPriority = dPriority;
				}
			}
			//
			// If allocated and hard reserved quantities is more than the onhand, this is taken as extra order qty
			//
			double dKitExtraOrder = 0.0;
			double dExtraOrder = 0.0;
			double dExtraOnhand = 0.0;
			double dExtraAllocated = 0.0;
			double dExtraHardReserved = 0.0;
			for( int i = 0; i < oParentInv.colChildInv.size(); i++ )
			{
				YFS_INVENTORY_MAIN_STRUCT oChildInv = ( YFS_INVENTORY_MAIN_STRUCT ) oParentInv.colChildInv.get( i );
				dKitQty = oChildInv.oKitLine.getKit_Qty();
				dExtraOrder = 0.0;
				dExtraOnhand = 0.0;
				dExtraAllocated = 0.0;
				dExtraHardReserved = 0.0;
				for( int j = 0; j < oChildInv.colAllocatableNodes.size(); j++ )
				{
					YFSAllocateItemShipNode oAllocateStruct = ( YFSAllocateItemShipNode ) oChildInv.colAllocatableNodes.get( j );
					// Untracked entries contribute no extra order.
					if( !YFCUtils.equals( oAllocateStruct.getShipNodeKey(), sShipNode ) || !oAllocateStruct.getTracked() )
					{
						continue;
					}
					// Worked example with kit quantity 1: component on-hand 5, allocated 8,
					// reserved 0 and kit minimums 3, 2, 0 leave 2 on hand and 6 allocated, so (6 +
					// 0 - 2) / 1 = 4 extra kits are on order.
					dExtraOnhand = ( int ) ( oAllocateStruct.getQuantity() - ( dKitOnhand * dKitQty ) );
					dExtraAllocated = ( int ) ( oAllocateStruct.getHardAllocatedQty() - ( dKitAllocated * dKitQty ) );
					dExtraHardReserved = ( int ) ( oAllocateStruct.getHardReservedQty() - ( dKitHardReserved * dKitQty ) );
					dExtraOrder = ( int ) ( ( ( dExtraAllocated + dExtraHardReserved ) - dExtraOnhand ) / dKitQty );
					break;
				}
				// Takes the largest extra order of any component. It never drops below zero
				// because it starts at 0.
				if( YFCDoubleUtils.greaterThan( dExtraOrder, dKitExtraOrder ) )
				{
					dKitExtraOrder = dExtraOrder;
				}
			}
			oSupply.setQuantity( dKitOnhand );
			// The extra order is reported as hard-allocated kits. On-hand and hard-reserved keep
			// the component minimums.
			oSupply.setHardAllocatedQty( dKitAllocated + dKitExtraOrder );
			oSupply.setHardReservedQty( dKitHardReserved );
			oSupply.setTracked( bKitTracked );
			oSupply.setPriority( dKitPriority );
		}
		finally
		{
			cat.endTimer( "getQtyForShipNode" );
		}
		return oSupply;
	}
	/**
	 * Adds the supply to the node entry with the same ship node key. Otherwise it appends a new
	 * entry with the default priority, so each key gets one entry when only this path adds nodes.
	 */
	private void addSupplyForAllocate( YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List colAllocatableNodes, YFS_Inventory_Supply oSupply )
	{
		YFSAllocateItemShipNode oAllocateNode = null;
		int iFoundIndex = -1;
		for( int i = 0; i < colAllocatableNodes.size(); i++ )
		{
			oAllocateNode = ( YFSAllocateItemShipNode ) colAllocatableNodes.get( i );
			if( YFCUtils.equals( oAllocateNode.getShipNodeKey(), oSupply.getShipnode_Key() ) )
			{
				iFoundIndex = i;
				break;
			}
		}
		if( iFoundIndex >= 0 )
		{
			oAllocateNode = ( YFSAllocateItemShipNode ) colAllocatableNodes.get( iFoundIndex );
			oAllocateNode.addSupply( oEnv, oSupply );
		}
		else
		{
			oAllocateNode = new YFSAllocateItemShipNode();
			oAllocateNode.setInventoryItemKey( oSupply.getInventory_Item_Key() );
			oAllocateNode.setShipNode( getInstance().getShipNode( oEnv, oInv, oSupply.getShipnode_Key() ) );
			oAllocateNode.setShipNodeKey( oEnv, oSupply.getShipnode_Key() );
			oAllocateNode.setPriority( 9999999.0 );
			oAllocateNode.addSupply( oEnv, oSupply );
			colAllocatableNodes.add( oAllocateNode );
		}
	}
	/**
	 * Same lookup as for supply. A demand with a void ship node key gets an entry with no ship
	 * node set.
	 */
	private void addUnmatchedDemand( YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List colAllocatableNodes,
			YFS_Inventory_Demand oDemand )
	{
		YFSAllocateItemShipNode oAllocateNode = null;
		int iFoundIndex = -1;
		for( int i = 0; i < colAllocatableNodes.size(); i++ )
		{
			oAllocateNode = ( YFSAllocateItemShipNode ) colAllocatableNodes.get( i );
			if( YFCUtils.equals( oAllocateNode.getShipNodeKey(), oDemand.getShipnode_Key() ) )
			{
				iFoundIndex = i;
				break;
			}
		}
		if( iFoundIndex >= 0 )
		{
			oAllocateNode = ( YFSAllocateItemShipNode ) colAllocatableNodes.get( iFoundIndex );
			oAllocateNode.addUnmatchedDemand( oEnv, oDemand );
		}
		else
		{
			oAllocateNode = new YFSAllocateItemShipNode();
			oAllocateNode.setInventoryItemKey( oDemand.getInventory_Item_Key() );
			if( !YFCCommon.isVoid( oDemand.getShipnode_Key() ) )
			{
				oAllocateNode.setShipNode( getInstance().getShipNode( oEnv, oInv, oDemand.getShipnode_Key() ) );
				oAllocateNode.setShipNodeKey( oEnv, oDemand.getShipnode_Key() );
			}
			oAllocateNode.setPriority( 9999999.0 );
			oAllocateNode.addUnmatchedDemand( oEnv, oDemand );
			colAllocatableNodes.add( oAllocateNode );
		}
	}
	public void checkAvailabilityForADemand( YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oNewDemand )
	{
		cat.beginTimer( "checkAvailabilityForADemand" );
		if( cat.isVerboseEnabled() )
		{
			cat.verbose( " : " + oInv );
		}
		try
		{
			//Exception Case for demands which are past the lead time window
			YFS_Allocation_Rule oScheduleRule = getDefaultScheduleRule( oEnv, oInv );
			// Past the demand end date, with the rule assuming infinite inventory, the demand is
			// fully allocated and no supply or demand is read.
			if( oScheduleRule != null && YFCCommon.equals( oScheduleRule.getAssume_Inf_Inv_After_Lead_Time(), "Y" ) &&
					oNewDemand.getDemand_Ship_Date().after( oInv.tDemandEndDate ) )
			{
				oNewDemand.setAllocatedQty( oNewDemand.getQuantity() );
				return;
			}
			// Existing supply and demand must be loaded and matched first, so that the new demand
			// is checked against what is left.
			processExistingDemands( oEnv, oInv, true );
			this.fillDemandData( oEnv, oInv, oNewDemand );
			// Must be set before the new demand is processed.
			oInv.bMatchUnsegmentedSupply = oInv.bUseEnhancedSegmentBasedAllocation;
			this.processSpecificDemand( oEnv, oInv, oNewDemand, 1 );
			
			// Other organizations' demands are added only when this struct is itself in its
			// consumable list.
			addDemandsOfOtherOrgs(oInv);
		}
		finally
		{
			cat.endTimer( "checkAvailabilityForADemand" );
		}
	}
	protected void addDemandsOfOtherOrgs(YFS_INVENTORY_MAIN_STRUCT oInv) {
		if(oInv.consumableInventoryStructList.size() > 0 && oInv.consumableInventoryStructList.contains(oInv))
		{
			getInstance().addDemandsFromOtherOrganizations( oInv);
		}
		
	}
	/**
	 * Looks up the enterprise's allocation rule for the fixed document type shown.
	 */
	private YFS_Allocation_Rule getDefaultScheduleRule( YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv )
	{
		YFCDataBuf InBuf = new YFCDataBuf();
		InBuf.append( "EnterpriseCode", oInv.sOrganizationCode );
		InBuf.append( "DocumentType", "0001" );
		return YFSRuleManager.getAllocationRule( oEnv, InBuf, "SYSTEM" );
	}
	public void processExistingDemands( YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, boolean bRegisterHotSkuAvailability )
	{
		cat.beginTimer( "processExistingDemands" );
		if( cat.isVerboseEnabled() )
		{
			cat.verbose( " : " + oInv );
		}
		try
		{
			List listOfConsumingInventoryStructList = new ArrayList();
			List<YFS_INVENTORY_MAIN_STRUCT> listAdditionalInv = null;
			// The load phase and the match phase use the same branch order: consumable list, then
			// additional items, then a single item. Changing one chain without the other would
			// match data that was never loaded.
			if( oInv.consumableInventoryStructList.size() > 0 )
			{
				// A set, so that a struct shared by several relationships is loaded once. The
				// resulting list has no defined order.
				Set consumableAndConsumingInvStructList = new HashSet();
				if( !YFCCommon.isVoid(oInv.relationMappingListOfStructs) && oInv.relationMappingListOfStructs.size() > 0 )
				{					
					cat.debug( "No of vmi Structs" + oInv.relationMappingListOfStructs.size());
					List relationMappingList = oInv.relationMappingListOfStructs;					
					 Iterator iterator = relationMappingList.iterator();					 					 
					 while ( iterator.hasNext() ) 
					 {				           		
						 YSCInventoryOrgRelationshipStruct oStruct = (YSCInventoryOrgRelationshipStruct)  iterator.next();						 
						 if( oStruct.oInv != null)
						 {
							 consumableAndConsumingInvStructList.addAll(oStruct.oInv.consumableInventoryStructList );
							 listOfConsumingInventoryStructList.add( oStruct.oInv);
						 }
				     }					 
				}
				List cumulativeListOfCosumables = new ArrayList(consumableAndConsumingInvStructList);
				
				cat.debug( "No. of consuming structs only in all VMI structs combined " + listOfConsumingInventoryStructList.size());
				cat.debug( "Combined Toatal No. of participating structs " + cumulativeListOfCosumables.size());
				
				getInstance().loadSupplyAndDemandAcrossMultipleItems( oEnv, cumulativeListOfCosumables, null );
			}
			else if( !oInv.colAdditionalInvItems.isEmpty() )
			{
				cat.debug( oInv.colAdditionalInvItems.size() + " additional inventory items exist" );
				listAdditionalInv = new ArrayList();
				addAllInvStructsForAdditionalItemsRecursively( listAdditionalInv, oInv );
				// Sort by organization, item, UOM and product class
				Collections.sort( listAdditionalInv, new INVInventoryMainStructItemComparator() );
				getInstance().loadSupplyAndDemandAcrossMultipleItems( oEnv, listAdditionalInv, oInv );
			}
			else
			{
				readSupplyAndDemand( oEnv, oInv );
			}
			if( oInv.consumableInventoryStructList.size() > 0 )
			{
				processExistingDemandForVMIStruct( oEnv, oInv, listOfConsumingInventoryStructList );
			}
			else if( !oInv.colAdditionalInvItems.isEmpty() )
			{
				processExistingDemandForAcrrossItemStruct( oEnv, oInv, listAdditionalInv );
			}
			else
			{
				matchSupplyDemandAfterDateCollectionCreation( oEnv, oInv, true );
			}
			//
			//Register the availability output for the registered quantity multiplier
			//
			if( bRegisterHotSkuAvailability && YFSAvailHotSkuManager.bUseHotSKUFeature )
			{
				if( oInv.oInventoryItem != null )
				{
					// A copy, so that the FEFO sort does not reorder the struct's own supply list.
					List colReturnedSupply = new ArrayList( oInv.colSupply );
					if( YFCCommon.equals( oInv.sConsiderFEFOMatching, "Y" ) )
					{
						Collections.sort( colReturnedSupply );
					}
					//
					//Collect the inquired nodes as a separate list
					//
					List colInquiredNodes = getInquiredNodesList( oEnv, oInv );
					// Registration is skipped while the multiplier is negative.
					if( !YFCDoubleUtils.lessThan( YFSAvailHotSkuManager.qtyMultiplier, 0.0 ) )
					{
						YFSAvailHotSkuManager.logExtraMessage( null, null, "Registering Availability - processExistingDemands" );
						YFSAvailHotSkuManager.getInstance().registerAvailability( oInv, colReturnedSupply, oInv.sDemandType, colInquiredNodes, oEnv.getDBDate().getYDate() );
					}
				}
			}
		}
		finally
		{
			cat.endTimer( "processExistingDemands" );
		}
	}
	/**
	 * Depth-first and parent first, so the struct passed in is always the first element.
	 */
	private void addAllInvStructsForAdditionalItemsRecursively(List listInvStructs, YFS_INVENTORY_MAIN_STRUCT oInv) {
		listInvStructs.add( oInv );
		Iterator i = oInv.colAdditionalInvItems.iterator();
		while( i.hasNext() )
		{
			YFS_INVENTORY_MAIN_STRUCT oChildInv = ( YFS_INVENTORY_MAIN_STRUCT ) i.next();
			addAllInvStructsForAdditionalItemsRecursively( listInvStructs, oChildInv );
		}
	}

	/**
	 * Supplies use their natural order, then the inventory item key. Demands use ship date
	 * ascending, then tag key descending, then the item key.
	 */
	private static class INVAcrossItemComparator implements Comparator<Comparable>
	{
		private String sInvItemKey = null;
		private int iFactor = 1;
		private INVAcrossItemComparator() 
		{
			// default constructor is not used
		}
		public INVAcrossItemComparator(YFS_INVENTORY_MAIN_STRUCT oInv, boolean bPutFirst)
		{
			sInvItemKey = oInv.sInventoryItemKey;
			iFactor = bPutFirst ? 1 : -1;
		}
		public int compare(Comparable o1, Comparable o2)
		{
			// The type of the first argument decides the rule, and the second is cast to the same
			// type. Other types compare as equal.
			if( o1 instanceof YFS_Inventory_Supply )
			{
				return compareSupplies((YFS_Inventory_Supply) o1, (YFS_Inventory_Supply) o2);
			}
			if( o1 instanceof YFS_Inventory_Demand )
			{
				return compareDemands ((YFS_Inventory_Demand) o1, (YFS_Inventory_Demand)o2);
			}
			
			return 0;
		}
		private int compareSupplies( YFS_Inventory_Supply alpha, YFS_Inventory_Supply beta )
		{
			int i = alpha.compareTo(beta);
			if( i == 0 )
			{
				return compareInventoryItemKeys(alpha.getInventory_Item_Key(), beta.getInventory_Item_Key());
			}
			return i;
		}
		private int compareDemands( YFS_Inventory_Demand alpha, YFS_Inventory_Demand beta )
		{
			int i = alpha.getDemand_Ship_Date().compareTo(beta.getDemand_Ship_Date());
			if( i != 0 )
			{
				return i;
			}
			// inventory tag keys are compared in reverse order
			i = YFCCommon.compareStrings( beta.getInventory_Tag_Key(), alpha.getInventory_Tag_Key() );
			if( i != 0 )
			{
				return i;
			}
			return compareInventoryItemKeys(alpha.getInventory_Item_Key(), beta.getInventory_Item_Key());
		}
		private int compareInventoryItemKeys(String sAlphaKey, String sBetaKey)
		{
			// The struct's own item key sorts first when iFactor is 1 and last when it is -1.
			// Other keys sort lexically.
			if( !YFCCommon.equals( sAlphaKey, sBetaKey ))
			{
				if( YFCCommon.equals( sAlphaKey, sInvItemKey ))
				{
					return -1 * iFactor;
				}
				if( YFCCommon.equals( sBetaKey, sInvItemKey ))
				{
					return 1 * iFactor;
				}
				
			}
			// With a null key that is not the struct's own, the pair compares as equal.
			if( sAlphaKey != null && sBetaKey != null )
			{
				return sAlphaKey.compareTo(sBetaKey); 
			}
			return 0;
		}
	}
	private void processExistingDemandForAcrrossItemStruct( YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List listAllInvItems )
	{
		cat.beginTimer( "processExistingDemandForAcrrossItemStruct" );
		YFS_INVENTORY_MAIN_STRUCT structInv;
		// Firstly match the data of each inventory item on its own
		List listSupplyFromOthers = new ArrayList();
		List listDemandFromOthers = new ArrayList();
		
		Iterator iter = listAllInvItems.iterator();
		while( iter.hasNext() )
		{
			structInv = (YFS_INVENTORY_MAIN_STRUCT)iter.next();
			matchSupplyDemandAfterDateCollectionCreation( oEnv, structInv, true );
			// Identity check. The struct itself is in the list and must not have its own data
			// appended twice.
			if (oInv != structInv ) 
			{
				listSupplyFromOthers.addAll( structInv.colSupply );
				listDemandFromOthers.addAll( structInv.colDemand );
			}
		}
		// Collect all the supply and demands together
		oInv.colSupply.addAll( listSupplyFromOthers );
		oInv.colDemand.addAll( listDemandFromOthers );
		// For a kit, leftovers are only sorted and are not matched again across items.
		if( oInv.elemChildModelFilter == null ) // check for KIT. If kit then don't re-match unmatched supply/demand.
		{
			// Match the remaining data across the additional items
			cat.debug( "Matching supplies and demands across additional items" );
			sortSuppliesAndDemandsForMultipleInventoryItems( oInv, true );
			matchSupplyDemandAfterDateCollectionCreation( oEnv, oInv, false );
		}
		else
		{
			sortSuppliesAndDemandsForMultipleInventoryItems( oInv, false );	
		}
		debugSupplyAndDemandData( oInv );		
		cat.endTimer( "processExistingDemandForAcrrossItemStruct" );
	}
	private void sortSuppliesAndDemandsForMultipleInventoryItems(YFS_INVENTORY_MAIN_STRUCT oInv, boolean bOptimizeByInvItem) {
		cat.beginTimer( "sortSuppliesAndDemandsForMultipleInventoryItems" );
		if( bOptimizeByInvItem )
		{
			// among otherwise equal supplies, put those of this inventory item last
			Collections.sort( oInv.colSupply, new INVAcrossItemComparator(oInv, false) );
			// among otherwise equal demands, put those of this inventory item first
			Collections.sort( oInv.colDemand, new INVAcrossItemComparator(oInv, true) );
		}
		else
		{
			sortColSupply( oInv );
			Collections.sort( oInv.colDemand );
		}
		cat.endTimer( "sortSuppliesAndDemandsForMultipleInventoryItems" );
	}
}
