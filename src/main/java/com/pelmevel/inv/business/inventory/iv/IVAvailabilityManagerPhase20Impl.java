package com.pelmevel.inv.business.inventory.iv;

import com.pelmevel.inv.business.inventory.INVSupplyFEFOComparator;
import com.pelmevel.inv.business.inventory.YFSAvailabilityManagerImpl;
import com.pelmevel.shared.dbclasses.YFS_Ship_NodeDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.siv.SIVFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDate;
import com.pelmevel.yfc.util.YFCDateUtils;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.common.YFSRuleManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IVAvailabilityManagerPhase20Impl extends YFSAvailabilityManagerImpl  {
    
    private static YFCLogCategory cat = YFCLogCategory.instance(IVAvailabilityManagerPhase20Impl.class);

    public boolean isItemVelocityTracked(YFSContext oEnv, String EnterpriseCode) {
        return false;
    }

    public Double getItemNodeVelocity(YFSContext oEnv, String sInvItemkey,
            String sNodeKey) {
        return null;
    }

    public Double getOpenQuantityForInventoryStruct(YFSContext oEnv,
            YFS_INVENTORY_MAIN_STRUCT oInvMainStruct) {
        return 0.0;
    }
    
    protected void validateATPRuleID(String sATPRuleID, YFS_INVENTORY_MAIN_STRUCT oInv) { }
    
    protected void setForGetAtp( YFS_INVENTORY_MAIN_STRUCT oInv ){
        // These flags are set before the base setForGetAtp runs, so the base call can still
        // override or build on them.
        oInv.bDontAggregateSupply = true;
        oInv.sCalculateProjectedOnhandQty = "N";
        oInv.bConsiderUnassignedDmds = false;
        super.setForGetAtp(oInv);
    }
    
    protected void readAvailability(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT  oInv){
        // When the structs were already pre-processed by the multi-item load, their supply and
        // demand are left untouched.
        if(!oInv.bIsSupplyDemandPreProcessed){
            setNodeWithSupplyKeptExternally(oEnv, oInv);
            // read supply and demand
            readSupply(oEnv, oInv, null, null);
            readDemand(oEnv, oInv, null, null);
        } 

        // Consolidate known demands
        if( oInv.colKnownDemand != null && !oInv.colKnownDemand.isEmpty() ){
            consolidateKnownDemands(oEnv, oInv);
        }
    }

    /**
     * This method loads supply and puts it in the structure.
     *
     * @param oEnv An instance of YFS Env
     * @param oInv the instance of YFS_INVENTORY_MAIN_STRUCT
     */
    protected PLTQueryBuilder readSupply( YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List colInvItems, Collection colShipNodes ) {
        cat.beginTimer("IVAvailManager:readSupply");

        boolean hasInvItems = (colInvItems != null)?true:false;//Check if the call is for multiple items
        
        try {
            boolean bIsMultiItemMode = hasInvItems;
            if (!bIsMultiItemMode) {
                // In single-item mode the supply list is reset first. If availability is external
                // or nothing comes back, the item still ends up with an empty list rather than
                // stale supply.
                oInv.colSupply = new ArrayList();// Initializing for holding single item supplies
            }
            
            // Multi-item calls pass oInv as null, so either the item list or oInv must be present.
            if (bIsMultiItemMode || oInv != null) {
                
                Map<String, List<YFS_Inventory_Supply>> invItemIdSupplyList = null;

                // Inventory structs whose availability is not kept externally
                Set<YFS_INVENTORY_MAIN_STRUCT> colInvStructForAvailability = getInvStructCollection(oInv, colInvItems);
                if (!colInvStructForAvailability.isEmpty()) {
                    invItemIdSupplyList = SIVFactory.getInstance().getIntegrationManager().getNodeAvailabilityAsSupply(oEnv, colInvStructForAvailability);

                    // In multi-item mode the first item in colInvItems supplies the ATP rule,
                    // today, demand end date and FEFO flag for every item's supplies. The items
                    // must share those settings, and colInvItems must not be empty here.
                    filterValidSuppliesAndSort(oEnv, bIsMultiItemMode?(YFS_INVENTORY_MAIN_STRUCT)colInvItems.get(0):oInv, invItemIdSupplyList);
                }

                // set supply values to inventory structs
                if (invItemIdSupplyList != null) {
                    if (!bIsMultiItemMode) {

                        if (invItemIdSupplyList.values().size() > 0) {
                            oInv.colSupply = pushSupplyToItem(oEnv, oInv, invItemIdSupplyList);
                        } else {
                            oInv.colSupply = new ArrayList();
                        }
                    } else {
                        pushSupplyDataToItems(oEnv, invItemIdSupplyList, colInvItems, null, false);
                    }
                }
            }
            // This implementation always returns null and builds no query.
            return null;
        } catch (Exception ex) {
            throw new YFCException(ex);
        } finally {
            cat.endTimer("IVAvailManager:readSupply");
        }
    }

    /**
     * Filters and sorts the supplies of each item in the map.
     * 
     * @param oEnv
     * @param oInv
     * @param invItemIdSupplyList
     */
    protected void filterValidSuppliesAndSort(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, Map<String, List<YFS_Inventory_Supply>> invItemIdSupplyList) {

        if (invItemIdSupplyList == null || invItemIdSupplyList.isEmpty() || invItemIdSupplyList.values() == null) {

            return;
        }

        // Supplies are pruned by quantity before the per-item date filtering and sorting. This way
        // the date filter and the sort only see the quantities that remain.
        removeSupplyFromListWithQtyCondition(invItemIdSupplyList, "QUANTITY >= 0");

        // Loop the each item and its supplies
        List colSupplyOfItem;
        for (Iterator itrSupplyLists = invItemIdSupplyList.values().iterator(); itrSupplyLists.hasNext();) {

            colSupplyOfItem = (List) itrSupplyLists.next();

            filterValidSupplies(oEnv, oInv, colSupplyOfItem);

            // With FEFO matching the supplies are ordered by INVSupplyFEFOComparator. Otherwise
            // they use the natural ordering of YFS_Inventory_Supply.
            if (YFCCommon.equals(oInv.sConsiderFEFOMatching, "Y")) {
                Collections.sort(colSupplyOfItem, new INVSupplyFEFOComparator());
            } else {
                Collections.sort(colSupplyOfItem);
            }
        }
    }

    private void filterValidSupplies(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List colSupply) {

        // Past due supplies - remove supply which has past due eta beyond acceptable days, or eta after the demand end date
        YDate tTempDate = YDate.newDate(oInv.tToday, (int) (-1L * oInv.oAtpRule.getPast_Due_Supply_Days()));
        for (Iterator itrSupplies = colSupply.iterator(); itrSupplies.hasNext();) {

            YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) itrSupplies.next();
            // Supplies with an ETA after the demand end date are also removed. The comparisons
            // pass false as their last argument, in the same way for both bounds.
            if ((YFCDateUtils.LT(oSupply.getEta(), tTempDate, false) && !YFCDateUtils.EQ(oSupply.getEta(), YFCDate.LOW_DATE, false))
                    || (YFCDateUtils.GT(oSupply.getEta(), oInv.tDemandEndDate, false)) ) {

                itrSupplies.remove();
            }
        }

    }

    /**
     * Returns only the inventory structs whose availability is not kept externally.
     * 
     * @param oInv
     * @param colInvStruct
     * @return
     */
    private Set<YFS_INVENTORY_MAIN_STRUCT> getInvStructCollection(YFS_INVENTORY_MAIN_STRUCT oInv, List colInvStruct) {

        Set<YFS_INVENTORY_MAIN_STRUCT> colInvStructForAvailability = new HashSet<YFS_INVENTORY_MAIN_STRUCT>();

        if (colInvStruct != null) {
            // for multiple items
            for (Iterator itrItems = colInvStruct.iterator(); itrItems.hasNext();) {

                YFS_INVENTORY_MAIN_STRUCT oInvStruct = (YFS_INVENTORY_MAIN_STRUCT) itrItems.next();
                if(!oInvStruct.bExternalAvailability){
                    colInvStructForAvailability.add(oInvStruct);
                }
            }
        } else if (oInv != null && !oInv.bExternalAvailability) {
            // for single item
            colInvStructForAvailability.add(oInv);
        }

        return colInvStructForAvailability;
    }

    /**
     * This method returns collection of nodes for which supply needs to be read.
     * The IN list of nodes is used if found, otherwise all nodes minus the NOT IN list.
     * Returns null if no nodes are to be considered.
     * 
     * @param oEnv
     * @param oInv
     * @return collection of ship node strings.
     */
    public Collection getShipNodesForAvailabilityCheck(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv ){
        
        Collection colNodesForAvailability = null;
        Collection colNodesToInclude = null;
        
        Collection nodeKeys = getShipNodeKeysForWhereClause(oEnv, oInv, true);
        if (nodeKeys != null && ! nodeKeys.isEmpty()) {
            colNodesToInclude = nodeKeys;
        }

        boolean bNodesAddedForIN = false;
        boolean bNodesAddedForNotIN = false;
        
        Collection colNodesToExclude = null;
        Collection colNodesFromDb = getAllNodesFromDB(oEnv);
        // Use IN list if found else consider NOT IN list
        if( colNodesToInclude != null && !colNodesToInclude.isEmpty()) {
            colNodesForAvailability = colNodesToInclude;            
            bNodesAddedForIN = true;            
        }
        // Otherwise exclude the NOT IN list from all nodes
        else if( (oInv.b45VersionATPCalc  || oInv.bAcrossAllDistributionRule) &&
        		((oInv.bConsiderInventoryNodeControl && !oInv.bUseFutureSupplyOfInvControlNode && oInv.colInvNodeControlNodes.size() > 0) || oInv.colExternalSupplyNodeKeys != null )) {
             // External nodes are not passed (false), so only inventory node control nodes are
             // removed from the full node list. The blank node " " is never added on this path.
             colNodesToExclude = getShipNodesForNotIN(oInv, false, false);
            if(colNodesToExclude != null && colNodesToExclude.size() > 0) {
                bNodesAddedForNotIN = true;
                Collection colNodesAfterExclusion = new ArrayList();
                colNodesAfterExclusion.addAll(colNodesFromDb);
                // When colNodesFromDb is empty the result is an empty list, not null. So callers
                // will get an empty node collection instead of falling back to all nodes.
                if( !colNodesAfterExclusion.isEmpty()){ 
                    colNodesAfterExclusion.removeAll(colNodesToExclude);
                }
                colNodesForAvailability = colNodesAfterExclusion;
            }
        } 
        // Nodes are set to null only when neither an IN nor a NOT IN list was applied, the struct
        // uses neither the 4.5 calculation nor the across-all-distribution rule, and nodeKeys is
        // null or empty. Every other case with no list picked falls back to every node read from
        // the database.
        if(!bNodesAddedForIN && !bNodesAddedForNotIN && (bNodesAddedForIN || bNodesAddedForNotIN || (!oInv.b45VersionATPCalc && !oInv.bAcrossAllDistributionRule )) && !bNodesAddedForIN && (nodeKeys == null || nodeKeys.size() <= 0))
        {
            //If no information from the item then nodes not to be considered.
            colNodesForAvailability = null;
        } else if(colNodesForAvailability == null) {
            colNodesForAvailability = colNodesFromDb;   
        }
        
        return colNodesForAvailability;
    }
    
    private List getShipNodesForNotIN(YFS_INVENTORY_MAIN_STRUCT oInv, boolean bIncludeBlankNode, boolean bIncludeExternalNodes) {
        List colNodes = new ArrayList();
    	if(oInv.bConsiderInventoryNodeControl && !oInv.bUseFutureSupplyOfInvControlNode && oInv.colInvNodeControlNodes.size() > 0) {
    	    colNodes.addAll(oInv.colInvNodeControlNodes);
        }
    	if(bIncludeExternalNodes) {
            colNodes.addAll(oInv.colExternalSupplyNodeKeys);
        }
        if (bIncludeBlankNode && !oInv.bConsiderUnassignedDmds) {
            colNodes.add(" ");
        }
        return colNodes;
    }
    
    private List getAllNodesFromDB(YFSContext oEnv) {
        List colAllNodes = new ArrayList();
        List lShipNode = YFS_Ship_NodeDBHome.getInstance().listWithWhere (oEnv, new PLTQueryBuilder(false), Integer.MAX_VALUE);

        for (Iterator<YFS_Ship_Node> i = lShipNode.iterator(); i.hasNext();) {
            YFS_Ship_Node oShipNode = i.next();
            colAllNodes.add(oShipNode.getShipnode_Key());
        }
        
        return colAllNodes;
    }

    @Override
    protected void readDemand( YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List colInvItems, Collection colShipNodes ){
        // Demand is never read from storage here. Post-processing runs against an empty demand
        // list.
        postProcessReadDemand(oEnv, oInv, colInvItems, new ArrayList());
    }
    
    /**
     * Loads supply and demand for a collection of inventory structures.
     * Items without any ship nodes to query get empty supply and demand.
     * All items are marked as pre-processed.
     *     
     * @param oEnv An instance of YFSContext.
     * @param colInv A list of YFS_INVENTORY_MAIN_STRUCT
     * @param bReadOnlyMode Read only mode flag set on each structure
     * @param bLoadAcrossMultipleVendors Whether to load across multiple vendors
     * @param oModelInv Model inventory structure
     */
    public void loadSupplyAndDemandAcrossMultipleItems(YFSContext oEnv, List colInv, boolean bReadOnlyMode,
    		                                     boolean bLoadAcrossMultipleVendors, 
    		                                     YFS_INVENTORY_MAIN_STRUCT oModelInv){
        cat.beginTimer("loadSupplyAndDemandAcrossMultipleItems");
         
        try {
	        if( colInv == null || colInv.size() == 0 )
	            return;
	        
	        List<YFS_INVENTORY_MAIN_STRUCT> colNoInv = new ArrayList<YFS_INVENTORY_MAIN_STRUCT>();
	        
	        List colExcluded = new ArrayList();  // items taken out of this load
	        Set uniqueShipNodes = new HashSet(), externalShipNodes = new HashSet(); // internal and external nodes across all items
	        
	        cat.beginTimer("loadSupplyAndDemandAcrossMultipleItems : setItemDetails loop");
	        try {
		        //get set of nodes to consider for availability
	            YFS_INVENTORY_MAIN_STRUCT oInv;
		        for(Iterator i = colInv.iterator();i.hasNext();) {
		            oInv = (YFS_INVENTORY_MAIN_STRUCT) i.next();
	                oInv.bAvailabilityReadOnlyMode = bReadOnlyMode;
		            
		            if( oInv.colSupply == null )
		                oInv.colSupply = new ArrayList();
		            if( oInv.colDemand == null )
		                oInv.colDemand = new ArrayList();
		
		            setItemDetails(oEnv, oInv);
		            setInvItemIdentifier(oEnv, oInv);
		            
		            Collection colNodesToProcess = new ArrayList();
		            // Items assumed unavailable keep an empty node set, so no node lookups are
		            // made for them.
		            if(! oInv.bAssumeUnavailableInventory) {
		                //consider node set only when the items is available.
		        	        colNodesToProcess = getReqShipNodeSet(oEnv, oInv, false);		            
		            }
		            
		            boolean hasAnyExternal = false;
		            for(Iterator j=colNodesToProcess.iterator();j.hasNext();){
		                String sShipNode = (String) j.next();
		                // Each node is checked for external supply only once across all items. Its
		                // result is cached in one of the two sets.
		                if( !uniqueShipNodes.contains(sShipNode) && !externalShipNodes.contains(sShipNode) ){
		                    boolean bExternal = doesNodeHaveExternalSupply(oEnv, sShipNode);
		                    if( bExternal)
		                        externalShipNodes.add(sShipNode);
		                    else    	
		                        uniqueShipNodes.add( sShipNode );
		                }
		                if( externalShipNodes.contains(sShipNode) )
		                    hasAnyExternal = true;
		                
		            }
		            if( hasAnyExternal )
		                setNodeWithSupplyKeptExternally(oEnv, oInv);

		            // These items are taken out of colInv and get empty supply and demand and an
		            // empty where clause. They are re-added after the read so they are still
		            // marked pre-processed.
		            if( oInv.bExternalAvailability || oInv.bAssumeUnavailableInventory || 
		            		(YFCCommon.isVoid(oInv.sShipNode) && 
		            		 (colNodesToProcess == null || colNodesToProcess.size() == 0) && 
		            		 !oInv.b45VersionATPCalc && 
		            		 !oInv.bAcrossAllDistributionRule )){
		                cat.debug("Item (%s:%s:%s:%s) doesn't have  any ship nodes to query.", oInv.sOrganizationCode,
		                        oInv.sItemId, oInv.sUOM, oInv.sProductClass);
		                oInv.colSupply = new ArrayList();
		                oInv.colDemand = new ArrayList();
		                oInv.sWhereClause = new PLTQueryBuilder(false);
		                colNoInv.add(oInv);
		                i.remove();
		            }else if( !bLoadAcrossMultipleVendors && oInv.bConsiderInventoryNodeControl && oInv.colInvNodeControlNodes.size() > 0 ){
		                colExcluded.add(oInv);
		                oInv.bIsSupplyDemandPreProcessed = false;
		                i.remove(); 
		            }
		        }
	        } finally {
	            cat.endTimer("loadSupplyAndDemandAcrossMultipleItems : setItemDetails loop");
	        }
	
	        if( cat.isDebugEnabled() ){
	            cat.debug("inventory items ("+colInv.size()+"): " + colInv);
	            cat.debug("internal nodes: " + uniqueShipNodes);
	            cat.debug("external nodes: " + externalShipNodes);
	        }
	        if( colInv.size() > 0 ){
	        	// Supply is read only when at least one internal node was found. Demand is read
	        	// regardless.
	        	if( uniqueShipNodes.isEmpty() == false ){// Do not read supply if the list of internal nodes is empty.
		        	cat.debug("When internal nodes found call readSupply");
		            readSupply(oEnv, null, colInv, uniqueShipNodes);
	            }else{
	            	cat.debug("Not reading supply as no internal nodes being queried.");
	            }
	            readDemand(oEnv, null, colInv, uniqueShipNodes);
	            
	        } else
	            cat.debug("No inventory items to read supply or demand for.");
            
	        
	        // colExcluded items are re-added after the marking loop, so they stay not
	        // pre-processed.
	        colInv.addAll(colNoInv);	        
	        for(Iterator i = colInv.iterator();i.hasNext();) {
	            YFS_INVENTORY_MAIN_STRUCT itemInvStruct = (YFS_INVENTORY_MAIN_STRUCT) i.next();
	
	            // mark as pre-processed
	            itemInvStruct.bIsSupplyDemandPreProcessed = true;
	            if( itemInvStruct.colSupply == null )
	                itemInvStruct.colSupply = new ArrayList();
	            if( itemInvStruct.colDemand == null )
	                itemInvStruct.colDemand = new ArrayList();
	        }
	        colInv.addAll(colExcluded);
	        
	        for( YFS_INVENTORY_MAIN_STRUCT noInv:colNoInv ){
	            noInv.bIsSupplyDemandPreProcessed = true;
	        }
        } finally {
            cat.endTimer("loadSupplyAndDemandAcrossMultipleItems");
        }
    }
    
    /**
     * For the inventory structure, returns a collection 
     * of supplies on the hand.  Subtracts demand which 
     * overlap with the supply.
     *     
     * @param oEnv An instance of YFS Environment
     * @param oInv An instance of YFS_INVENTORY_MAIN_STRUCT
     * 
     * @return A collection of YFS_Inventory_Supply
     */
    @SuppressWarnings("deprecation")
    public List getPromisableSupplyList(YFSContext oEnv,
    		                            YFS_INVENTORY_MAIN_STRUCT oInv,
    		                            boolean bReadOnlyMode) {

    	cat.beginTimer("getPromisableSupplyList");	
    	List colReturnedSupply = null;
        if( cat.isVerboseEnabled() ){
        	cat.verbose(" : "+oInv);
        }

        try {
        	// Preprocess the supply and demand lists 
        	if(!oInv.bIsSupplyDemandPreProcessed){
        		setItemDetails(oEnv, oInv);
        		setInvItemIdentifier(oEnv, oInv);
        	}

        	// See if it is okay to try and promise at all
        	if(!oInv.tRequiredShipDate.after(oInv.tMinDemandEndDate)){
                if(bReadOnlyMode){
                    oInv.oInventoryItem = getInventoryItem(oEnv, oInv);
                }

                // The required quantity is zeroed, so the full promisable supply list is prepared
                // rather than a quantity-limited one.
                oInv.dRequiredQty = 0.00D;
                colReturnedSupply = readAvailabilityForPromisableSupply( oEnv, oInv, colReturnedSupply, bReadOnlyMode );
        	}

        	if( colReturnedSupply!=null && cat.isDebugEnabled() ){
        		cat.debug("\n** Collection of Available Supplies **");
        		printSupplies(colReturnedSupply);
        		cat.debug("*****************************\n");
        	}
        	
		} finally {		
	        cat.endTimer("getPromisableSupplyList");
		}
        return colReturnedSupply;
    }
    
    protected List readAvailabilityForPromisableSupply( YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List colReturnedSupply, boolean bReadOnlyMode ){
        
        // Read supply and demand and match demands against supply
        processExistingDemands(oEnv, oInv, false);
        
        // Let's prepare the collection of promisable supply here
        // with as many details as possible
        cat.beginTimer("afterProcessing");	
        try {
	        colReturnedSupply = prepareSupplyListForPromising(oEnv, oInv);
	
	        // Let's sort the supply list 
	        // when FEFO matching is considered
	        if(!bReadOnlyMode && YFCCommon.equals(oInv.sConsiderFEFOMatching, "Y")){
	            Collections.sort( colReturnedSupply );
	        }
        } finally {
            cat.endTimer("afterProcessing");
        }

        return colReturnedSupply;
    }
    
    /**
     * Simply processes supply and demand by setting
     * all necessary parameters and registering the
     * demand to the appropriate supply.
     *     
     * @param oEnv An instance of YFS Env
     * @param oInv An instance of YFS_INVENTORY_MAIN_STRUCT
     */
    public void processExistingDemands(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, boolean bRegisterHotSkuAvailability){
        // Only when the inv struct has no consumables and no additional items

        if(oInv.consumableInventoryStructList.isEmpty() && oInv.colAdditionalInvItems.isEmpty()){

            cat.beginTimer("processExistingDemands");

            setInvItemIdentifier(oEnv, oInv);
            
            // Read supply and demand
            readSupplyAndDemand(oEnv, oInv);

            // Match demands against supply
            matchSupplyDemandAfterDateCollectionCreation(oEnv, oInv, false);
            cat.endTimer("processExistingDemands");
        }
    }
    
    protected void addDemandsOfOtherOrgs(YFS_INVENTORY_MAIN_STRUCT oInv) {
    }
    
    protected void setInventoryOrgRelationshipItemDetails(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, boolean bForDemandUpdates) {
    }
    
    protected void setAdditionalInventoryItems(YFSContext env, YFS_INVENTORY_MAIN_STRUCT oInv, boolean bForDemandUpdates){
        // To hold additional items for which supply and demand are read and ATP tables built.
        oInv.colAdditionalInvItems = new ArrayList();
    }

    protected void reallocateForAddnlItemsVMI(YFSContext oEnv,
                                              YFS_INVENTORY_MAIN_STRUCT oInv,
                                              YFS_Inventory_Demand oDemand) {
    }
    
    protected void fillSupplyData( YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv ){
        cat.beginTimer("fillSupplyData");
        try {
            YFCDataBuf ruleBuf = new YFCDataBuf();
            ruleBuf.append("OrganizationCode",  oInv.sOrganizationCode);
            String sUseCalenderForProcessingTimeRule = YFSRuleManager.getSystemRules( oEnv, ruleBuf, null, "USE_CALENDAR_FOR_PROCESSING_TIME");
            YFS_Inventory_Supply oSupply;
            for ( int i = 0; i < oInv.colSupply.size(); i++ ) {
                oSupply = (YFS_Inventory_Supply) oInv.colSupply.get(i);
                // every supply is treated as tracked
                oSupply.setTracked(true);
                
                // For example, with today as 10 June, an ETA of 7 June becomes 10 June. A LOW_DATE
                // ETA is kept as LOW_DATE, meaning on hand.
                if (oSupply.getEta().equals(YDate.getLowDate())) {
                    oSupply.setAdjustedETADate(YDate.getLowDate());
                } else if (oSupply.getEta().before(oInv.tToday)) {
                    oSupply.setAdjustedETADate(oInv.tToday);
                } else {
                    oSupply.setAdjustedETADate(oSupply.getEta());
                }
                
                // Only LOW_DATE ETAs can be before today here. They ship from today, while all
                // other supplies get their first ship date from the ATP rule's date.
                if (oSupply.getAdjustedETADate().before(oInv.tToday)) {
                    oSupply.setFirstShipDate(oInv.tToday);                  
                } else {
                    oSupply.setFirstShipDate( oInv.oAtpRule.getATPDate( oSupply.getShipnode_Key(),
                                                                        oSupply.getAdjustedETADate(), 
                                                                        sUseCalenderForProcessingTimeRule) );
                }
                // The last accumulate date is the first ship date plus the rule's accumulation
                // days. For example, 10 June plus 2 gives 12 June.
                oSupply.setLastAccumulateDate( YDate.newDate( oSupply.getFirstShipDate(), 
                                                              (int) oInv.oAtpRule.getAccumulation_Days() )); 
    
                oInv.dTotalSupply += (double) oSupply.getQuantity();
    
                // Quantity whose ship-by date is already past is also counted as expired supply.
                // It stays in the total supply as well.
                if (oSupply.getShip_By_Date().before(oInv.tToday)) {
                    oInv.dTotalExpiredSupply += (double) oSupply.getQuantity();
                }
            }
        } finally {
            cat.endTimer("fillSupplyData");
        }     
    }
    
    /**
     * This method decides priority of one demand over the rest.
     * 
     * @param oEnv An instance of YFS Env
     * @param oDemand Demand in question
     * @param oOtherDemand The other demand to compare.
     * @param oInv An instance of YFS_INVENTORY_MAIN_STRUCT
     * 
     * @return true if oDemand is a "harder" demand than oOtherDemand else false.
     */
    protected boolean harderDemand(YFSContext oEnv,YFS_Inventory_Demand oDemand,YFS_Inventory_Demand oOtherDemand, YFS_INVENTORY_MAIN_STRUCT oInv) {
    	
        // The score is 10 for a ship node, 5 for a tag, and 1 for a segment, so the ranking is
        // node over tag over segment. For example, node plus segment gives 11, which beats tag
        // plus segment at 6. Ties return false.
        int demandPriority = 0;
        int otherDemandPriority = 0;
        
        if( !YFCUtils.isVoid(oOtherDemand.getShipnode_Key()) ){
            otherDemandPriority+=10;
        }
        // The tag-criteria branch inspects each demand's own first tag filter criterion.
        if( !YFCUtils.isVoid(oOtherDemand.getInventory_Tag_Key()) || (oOtherDemand.getTagFilterCriteria() != null && oOtherDemand.getTagFilterCriteria().size() > 0 && !((YFS_Inventory_Tag)oOtherDemand.getTagFilterCriteria().get(0)).areAllAttributesEmpty())  ){
            otherDemandPriority+=5;
        }
        if( !YFCUtils.isVoid(oOtherDemand.getSegment()) ){
            otherDemandPriority+=1;
        }
        if( !YFCUtils.isVoid(oDemand.getShipnode_Key()) ){
            demandPriority+=10;
        }
        if( !YFCUtils.isVoid(oDemand.getInventory_Tag_Key()) || (oDemand.getTagFilterCriteria() != null && oDemand.getTagFilterCriteria().size() > 0 && !((YFS_Inventory_Tag)oDemand.getTagFilterCriteria().get(0)).areAllAttributesEmpty())  ){
            demandPriority+=5;
        }
        if( !YFCUtils.isVoid(oDemand.getSegment()) ){
            demandPriority+=1;
        }
        
        if( YFCDoubleUtils.greaterThan(demandPriority, otherDemandPriority) )
            return true;
        
        return false;
    }
    
    

    @Override
    protected void pushSupplyDataToItems(YFSContext oEnv, Map<String, List<YFS_Inventory_Supply>> colSupply, List colInvItems, PLTQueryBuilder sEndWhereClause, boolean appendToQry){
        
        cat.beginTimer("pushSupplyDataToItemsMap");
        
        for( Iterator itrItems = colInvItems.iterator(); itrItems.hasNext(); ){
            
            YFS_INVENTORY_MAIN_STRUCT oInv = (YFS_INVENTORY_MAIN_STRUCT) itrItems.next();
            
            // Get the set of Shipnodes to be considered for an item.
            Collection colShipNodeCol = getReqShipNodeSet(oEnv, oInv, false ); 
            
            String sInvItemKey = oInv.getInvItemIdentifier();
            if ( colSupply.containsKey( sInvItemKey ) )
                oInv.colSupply = (List) colSupply.get( sInvItemKey );
            else
                oInv.colSupply = new ArrayList();
 
            for ( Iterator<YFS_Inventory_Supply> iter = oInv.colSupply.iterator(); iter.hasNext();) {
                YFS_Inventory_Supply oSupply = iter.next();
                // Remove supply which doesnt belong to selected shipnodes
                if ( (colShipNodeCol == null || !colShipNodeCol.contains(oSupply.getShipnode_Key()))
                        && !oInv.b45VersionATPCalc && !oInv.bAcrossAllDistributionRule ) {
                    iter.remove();
                }
            }
        }
        cat.endTimer("pushSupplyDataToItemsMap");
        
    }

    protected void setInvItemDtlsForDemand(YFS_INVENTORY_MAIN_STRUCT invStruct, YFS_Inventory_Demand oDemand){
        
        String sInventoryItem_Key = invStruct.getInvItemIdentifier();
        oDemand.setInventory_Item_Key(sInventoryItem_Key);
        oDemand.setInvItem(invStruct.getInvItemInstanceFromStructValues( (YFSContext)oDemand.getDBContext()));
    }

    private void setInvItemIdentifier(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv){
        // The item key is set only when availability is not externally maintained for the
        // organization.
        if(!isAvailabilityExternallyMaintained(oEnv, oInv.sOrganizationCode)){
            setXrefAttributes(oEnv, oInv);
            oInv.sInventoryItemKey = oInv.getInvItemIdentifier();
        }
    }
    
    /**
     * Calculates ATP values and fills in all the values of oInv inv structure.
     *     
     * @param oEnv An instance of YFSContext
     * @param oInv An instance of YFS_INVENTORY_MAIN_STRUCT.
     */
    public void getATP(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
        cat.beginTimer("getATP");
        if( cat.isVerboseEnabled() )
            cat.verbose(": "+oInv);

        try {
            // The ATP flags must be set before the item details are loaded and demands are
            // processed.
            setForGetAtp(oInv);
            
            setItemDetails(oEnv, oInv);
            
            processExistingDemands(oEnv, oInv, true);
            
            cat.beginTimer("buildATPTable");
            buildATPTable(oEnv, oInv);
            cat.endTimer("buildATPTable");
            
            // The required-quantity list is built only for a positive required quantity.
            if(YFCDoubleUtils.greaterThan(oInv.dRequiredQty, 0.0))
                getRequiredQtyList(oEnv, oInv);
        } finally {
            cat.endTimer("getATP");
        }
    }
}
