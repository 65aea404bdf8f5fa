package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Addnl;
import com.pelmevel.shared.inv.INVRuleDefn;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFSSourcingStruct;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.core.YFSEntityDBHome;
import com.pelmevel.yfs.core.YFSSystem;
import com.pelmevel.yfs.dblaypgm.YFSDBHome;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class YFSAvailabilityManagerImpl
    implements YFSAvailabilityManager,YFSDatabaseTypes,
               YFSConsts,YFSAPILiterals,YFSErrors, YFSTransactionEvents,
	       YFSRulesDefn,INVRuleDefn {

	private static YFCLogCategory cat = YFCLogCategory.instance(YFSAvailabilityManagerImpl.class);
	
	/**
	 * Reads all Supply for Availability as a single list.
	 */
    public List<YFS_Inventory_Supply> readSupplyListUnionSummarizedSupplyAddnl(YFSContext oEnv,
            YFS_INVENTORY_MAIN_STRUCT oInv, PLTQueryBuilder sSupplyWhereClause,
            PLTQueryBuilder sSupplyAddnlWhereClauseInput, String sOrderByClause,
            String sQtyConditionInSupplyWhereClause) {

    	// In list form, the merged supplies come back in result-set order, each once. The per-item
    	// map is discarded.
    	List listReturn = new ArrayList();
    	readSupplyUnionSummarizedSupplyAddnlEx(oEnv, oInv, listReturn, 
    			sSupplyWhereClause, sSupplyAddnlWhereClauseInput, sOrderByClause, sQtyConditionInSupplyWhereClause, false, Integer.MAX_VALUE);
    	
    	return listReturn;
    }
    
    
    /**
     * @see #readSupplyUnionSummarizedSupplyAddnl(YFSContext, YFS_INVENTORY_MAIN_STRUCT, PLTQueryBuilder, PLTQueryBuilder, String, String, boolean)
     */
    public Map<String, List<YFS_Inventory_Supply>> readSupplyUnionSummarizedSupplyAddnl(YFSContext oEnv,
            YFS_INVENTORY_MAIN_STRUCT oInv, PLTQueryBuilder sSupplyWhereClause,
            PLTQueryBuilder sSupplyAddnlWhereClauseInput, String sOrderByClause,
            String sQtyConditionInSupplyWhereClause) {
        
        return readSupplyUnionSummarizedSupplyAddnl(oEnv, oInv, sSupplyWhereClause,
                sSupplyAddnlWhereClauseInput, sOrderByClause, sQtyConditionInSupplyWhereClause, false);
    }


    /**
     * Reads supply from inventory table and read supply from additional table.
     * If parameters are same, it summarizes it.
     */
    public Map<String, List<YFS_Inventory_Supply>> readSupplyUnionSummarizedSupplyAddnl(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
        			PLTQueryBuilder sSupplyWhereClause,
        			PLTQueryBuilder sSupplyAddnlWhereClauseInput,
        			String sOrderByClause,
        			String sQtyConditionInSupplyWhereClause,
        			boolean bForSummarizingAcrossTag)

    {
    	// No list is collected here. Only the per-item map comes back, keyed by inventory item
    	// key.
    	return readSupplyUnionSummarizedSupplyAddnlEx(oEnv, oInv, null, 
    			sSupplyWhereClause, sSupplyAddnlWhereClauseInput, sOrderByClause, sQtyConditionInSupplyWhereClause, bForSummarizingAcrossTag, Integer.MAX_VALUE);
    }
    
    
    private List<YFS_Inventory_Supply> readSupplyListUnionSummarizedSupplyAddnlEx(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
			PLTQueryBuilder sSupplyWhereClause,
			PLTQueryBuilder sSupplyAddnlWhereClauseInput,
			String sOrderByClause,
			String sQtyConditionInSupplyWhereClause,
			boolean bForSummarizingAcrossTag,
			long maxRecs)
    {

    	List listReturn = new ArrayList();
    	readSupplyUnionSummarizedSupplyAddnlEx(oEnv, oInv, listReturn, 
    			sSupplyWhereClause, sSupplyAddnlWhereClauseInput, sOrderByClause, sQtyConditionInSupplyWhereClause, bForSummarizingAcrossTag, maxRecs);
    	
    	return listReturn;
	}

    private Map<String, List<YFS_Inventory_Supply>> readSupplyUnionSummarizedSupplyAddnlEx(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
			List listReturnSupply, PLTQueryBuilder sSupplyWhereClause,
			PLTQueryBuilder sSupplyAddnlWhereClauseInput, String sOrderByClause,
			String sQtyConditionInSupplyWhereClause,
			boolean bForSummarizingAcrossTag, 
			long maxRecs) 
    {
    	cat.beginTimer("readSupplyUnionSummarizedSupplyAddnlEx");
    	if(cat.isVerboseEnabled()){
    		cat.verbose("Parameters:"+ YFCLogUtil.toString(oEnv)+":"+sSupplyWhereClause+":"+ sSupplyAddnlWhereClauseInput+":"+sOrderByClause+":"+sQtyConditionInSupplyWhereClause);
    	}
        String sSupplyAddnlWhereClause = YFCUtils.replace(
                sSupplyAddnlWhereClauseInput.getReadableWhereClause(true),
                YFS_Inventory_Supply.getTableCode(), YFS_Inventory_Supply_Addnl.getTableCode());
        sSupplyAddnlWhereClause = YFCUtils.replace(sSupplyAddnlWhereClause,
        		"YFS_INVENTORY_SUPPLY_ADDNL_TYPE", 
        		"YFS_INVENTORY_SUPPLY_TYPE");
        List<YFS_Inventory_Supply> supplyListFromRS = new ArrayList<YFS_Inventory_Supply>();
        Map<String, List<YFS_Inventory_Supply>> mapInventoryItemToSupply = new HashMap<String,List<YFS_Inventory_Supply>>();
        
        PLTQueryBuilder bldr = new PLTQueryBuilder(false);
        
        if (!bForSummarizingAcrossTag) {
            bldr.append("SELECT " + YFSEntityDBHome.YANTRA_IDENTIFIER + " 'SUPPLY' AS ENTITY, INVENTORY_SUPPLY_KEY AS INVENTORY_SUPPLY_KEY, QUANTITY, "
                + "INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, TAG_NUMBER, OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, "
                + "ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");
        } else {
            
            // Thru this the supplies get summarized across tag, 
            bldr.append("SELECT " + YFSEntityDBHome.YANTRA_IDENTIFIER + " 'SUPPLY' AS ENTITY, 'SUPPLY_KEY' AS INVENTORY_SUPPLY_KEY, SUM(QUANTITY) QUANTITY, "
                + "INVENTORY_ITEM_KEY, OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, "
                + "ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");
        }
        bldr.append(" FROM YFS_INVENTORY_SUPPLY");
        bldr.appendQueryBuilder(sSupplyWhereClause);

        if (bForSummarizingAcrossTag) {
            bldr.append(" GROUP BY INVENTORY_ITEM_KEY, " +
                        "OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, " +
                        "ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");
        }

        // UNION drops duplicate rows. The literal ENTITY column keeps a supply row and an
        // additional row with equal values from collapsing into one.
        bldr.append(" UNION");

        if (!bForSummarizingAcrossTag) {
            // The additional select always sums QUANTITY under a placeholder key. So
            // sSupplyAddnlWhereClauseInput must end with a GROUP BY over every other selected
            // column, as readSupplySummarizingAcrossTag builds. In this branch that column list
            // also includes INVENTORY_TAG_KEY and TAG_NUMBER.
            bldr.append(" SELECT " + YFSEntityDBHome.YANTRA_IDENTIFIER + " 'SUPPLY_ADDNL' AS ENTITY, 'SUPPLY_ADDNL_KEY' AS INVENTORY_SUPPLY_KEY, " +
                    "SUM(QUANTITY) QUANTITY, "
                    + "INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, TAG_NUMBER, OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, "
                    + "ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");
        } else {
            bldr.append(" SELECT " + YFSEntityDBHome.YANTRA_IDENTIFIER + " 'SUPPLY_ADDNL' AS ENTITY, 'SUPPLY_ADDNL_KEY' AS INVENTORY_SUPPLY_KEY, " +
                    "SUM(QUANTITY) QUANTITY, "
                    + "INVENTORY_ITEM_KEY, OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, "
                    + "ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");
        }
        bldr.append(" FROM YFS_INVENTORY_SUPPLY_ADDNL");
        bldr.appendQueryBuilder(sSupplyAddnlWhereClauseInput);

        /*
         * order by applies to the whole union
         */
        if (!YFCCommon.isVoid(sOrderByClause)){
        	// ORDER BY applies to the whole union, so its columns must carry the same names in
        	// both selects.
        	bldr.appendOrderBy(sOrderByClause);
        }
        
        Statement stmt=null;
        Object level = oEnv.getIsolationLevelState();
        try
        {
        	long selectedRecs =0;
            YFS_Inventory_SupplyDBHome.getInstance();
			// Uncommitted rows are read. The isolation state saved before the try is restored in
			// the finally block, even when the query fails.
			YFS_Inventory_SupplyDBHome.setIsolationLevelUncommited(oEnv);  // fetch uncommited records
            stmt=YSCExecuteSqlUtil.getConnectionForEntity(oEnv, YFS_Inventory_SupplyDBHome.getInstance()).createStatement();

            
            cat.beginTimer("Query to read supplies");
            cat.sqldebug("Executing: "+ bldr.getReadableWhereClause());
            Map<String, YFS_Inventory_Supply> mapHashCodeSupply = new HashMap<String, YFS_Inventory_Supply>(256);
            ResultSet rs = stmt.executeQuery(bldr.getReadableWhereClause());
            cat.endTimer("Query to read supplies");
            
            YFS_Inventory_Supply oSupply;
            cat.beginTimer("readUnionSummarizedSupplyAddnl ~ iterate");
            // rs.next() runs before the count check, so the cursor moves one row past the limit.
            // maxRecs counts raw rows before merging, so fewer entries than maxRecs can come back.
            // Integer.MAX_VALUE means no limit in practice.
            while (rs.next() && selectedRecs < maxRecs) {
            	selectedRecs++;
                YFS_Inventory_Supply oNewSuppply = YFS_Inventory_Supply.newInstance(oEnv);
                YFS_Inventory_SupplyDBHome.getInstance().getObjectFromRS(oEnv,rs,oNewSuppply);

                // Check if there is a supply with same key attribute, if not this is new one.
                oSupply = mapHashCodeSupply.get(oNewSuppply.getUniqueHashCode());
                if (oSupply == null) {
                    mapHashCodeSupply.put(oNewSuppply.getUniqueHashCode(), oNewSuppply);
                    List<YFS_Inventory_Supply> listSupply = mapInventoryItemToSupply.get(oNewSuppply.getInventory_Item_Key());
                    if (listSupply == null) {
                        listSupply = new ArrayList<YFS_Inventory_Supply>();
                        mapInventoryItemToSupply.put(oNewSuppply.getInventory_Item_Key(), listSupply);
                    }
                    listSupply.add(oNewSuppply);
                    // This list holds the same objects as the map, so later quantity merges show
                    // in both. The quantity filter below prunes only the map's lists, not this
                    // list.
                    if (listReturnSupply != null){
                    	listReturnSupply.add(oNewSuppply);
                    }
                } else {
                    // Non supply addnl record gets preference.
                    if (YFCCommon.equals(oSupply.getInventory_Supply_Key(), "SUPPLY_ADDNL_KEY")
                            && !YFCCommon.equals(oNewSuppply.getInventory_Supply_Key(), "SUPPLY_ADDNL_KEY")) {
                        // When a real supply row and an additional-table row share a unique hash
                        // code, the merged entry keeps the real INVENTORY_SUPPLY_KEY whichever row
                        // arrives first, and their quantities are added. For example, supply row
                        // K1 with 5 and an additional row with 3 give one entry K1 with 8. When
                        // two real rows merge, the first key is kept.
                        oSupply.setInventory_Supply_Key(oNewSuppply
                                .getInventory_Supply_Key());
                    }
                    oSupply.setQuantity(oSupply.getQuantity()
                            + oNewSuppply.getQuantity());
                }

            }
            cat.endTimer("readUnionSummarizedSupplyAddnl ~ iterate");
            cat.debug("Number of supplies record read before quantity condition: "+selectedRecs);
            if (!YFCCommon.isVoid(sQtyConditionInSupplyWhereClause)) {
            	cat.debug("Quantity Condition: "+sQtyConditionInSupplyWhereClause);
              /**
             * Quantity condition in database is applied for summarized data and
             * not for individual value, so supplies whose individual quantity is
             * 0 are coming in. Remove those supplies
             */
            removeSupplyFromListWithQtyCondition(mapInventoryItemToSupply, sQtyConditionInSupplyWhereClause);
            }

            // The ResultSet is closed only on success. On failure, closing the statement in the
            // finally block releases it, as JDBC closes a statement's result sets with it.
            rs.close();
        }
        catch(Exception ex)
        {
            // Any failure, whether SQL or object mapping, is rethrown wrapped in YFCException.
            throw new YFCException(ex);
        } finally {
        	cat.endTimer("readSupplyUnionSummarizedSupplyAddnlEx");
        	YFSDBHome.closeStatement(stmt);
        	oEnv.resetIsolationLevelState(level);
        }
        return mapInventoryItemToSupply;
    }

    /**
     * Any condition string other than the four exact forms below matches nothing, so every supply
     * is removed. Zero-quantity TRACK supplies are dropped first, even under "QUANTITY >= 0". A
     * list emptied here stays in the map under its item key.
     */
    protected void removeSupplyFromListWithQtyCondition(Map<String, List<YFS_Inventory_Supply>> mapInventoryItemToSupply, String sQtyCondition) {

    	//REMOVE ALL SUPPLY ITEM WITH AVAILABILITY type as TRACK AND if quantity is 0, this is zero supply for tracking purpose
        Iterator iterValues = mapInventoryItemToSupply.values().iterator();
        while (iterValues.hasNext()) {
        	 List colSupplyList = (List) iterValues.next();
            Iterator i = colSupplyList.iterator();
            while (i.hasNext()) {
            	YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) i.next();

                // No need to add to main structure
                if (YFCDoubleUtils.equals(oSupply.getQuantity(), 0.0)
                        && YFCCommon.equals(oSupply.getAvailability_Type(), "TRACK")) {
                    i.remove();
                    continue;
                }

                // Consider only supplies with required quantity condition
                if ((YFCCommon.equals(sQtyCondition, "QUANTITY >= 0") && YFCDoubleUtils
                                .greaterThanEqualTo(oSupply.getQuantity(), 0.0))
                        || (YFCCommon.equals(sQtyCondition, "QUANTITY > 0") && YFCDoubleUtils
                                .greaterThan(oSupply.getQuantity(), 0.0))
                        || (YFCCommon.equals(sQtyCondition, "QUANTITY <= 0") && YFCDoubleUtils
                                .lessThanEqualTo(oSupply.getQuantity(), 0.0))
                        || (YFCCommon.equals(sQtyCondition, "QUANTITY < 0") && YFCDoubleUtils
                                .lessThan(oSupply.getQuantity(), 0.0))) {
                    continue;
                }

                i.remove();
            }
        }
    }


    // Calls generic routine after setting order by and Group By where clause
    private Map<String, List<YFS_Inventory_Supply>> readSupplySummarizingAcrossTag(
            YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
            PLTQueryBuilder sWhereClause) {

        PLTQueryBuilder sSupplyWhereClause = new PLTQueryBuilder(
                sWhereClause);
        // Only the additional side gets a GROUP BY here. The supply side is grouped inside the
        // shared routine because bForSummarizingAcrossTag is passed as true. The grouped columns
        // match the non-aggregated columns of the across-tag selects.
        PLTQueryBuilder sSupplyAddnlWhereClause = new PLTQueryBuilder(
                sWhereClause)
                .appendGroupBy("INVENTORY_ITEM_KEY, OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");
        // Earliest ETA comes first by default. With FEFO matching set to "Y", ship-by date leads
        // instead.
        String sOrderByClause= "ETA,SHIP_BY_DATE,SHIPNODE_KEY";
        if(YFCCommon.equals(oInv.sConsiderFEFOMatching,"Y")){
        	sOrderByClause="SHIP_BY_DATE,ETA,SHIPNODE_KEY";
        }
        // Zero-quantity supplies pass this condition, except TRACK ones, which the filter drops.
        String sQtyConditionInSupplyWhereClause = "QUANTITY >= 0";
    	return readSupplyUnionSummarizedSupplyAddnl(oEnv, oInv,
                sSupplyWhereClause, sSupplyAddnlWhereClause, 
                sOrderByClause, sQtyConditionInSupplyWhereClause,
                true); 

    }

    
	/**
	 * Nodes come from sShipNode first, then colShipNodeKeys, then the organization's sourcing
	 * nodes. With no input nodes and 45-style or across-all-distribution-rule calculation, the
	 * result stays empty. The returned collection is never null.
	 */
	protected Collection getShipNodeKeysForWhereClause(YFSContext oEnv,
	        YFS_INVENTORY_MAIN_STRUCT oInv,
	        boolean bExcludeNodeWithSupplyKeptExternally) {
	    
	    PLTQueryBuilder qBldr = new PLTQueryBuilder(false);
	    
	    Collection nodeKeys = new ArrayList();
	    if(!YFCUtils.isVoid(oInv.sShipNode)){
	    	//Check for external supply node separately, this is important when shipnode has supply kept
	    	//externally and has other supply as well
	        if(bExcludeNodeWithSupplyKeptExternally && oInv.colExternalSupplyNodeKeys!=null && oInv.colExternalSupplyNodeKeys.contains(oInv.sShipNode)){
	        	//don't add this to the list since external supply node is handled separately
	        }else
	        if(oInv.bConsiderInventoryNodeControl&&!oInv.bUseFutureSupplyOfInvControlNode){
	            // add if not in inventorynodecontrol list
	            if(!oInv.colInvNodeControlNodes.contains(oInv.sShipNode)){
	            	nodeKeys.add(oInv.sShipNode);
	            }
	        }else{
            	nodeKeys.add(oInv.sShipNode);
	        }
	    }else{
	        // ShipNodeKeys coming in. Use them
	        if(oInv.colShipNodeKeys!=null && oInv.colShipNodeKeys.size() >0){
	        	nodeKeys.addAll(oInv.colShipNodeKeys);
	        } else {
	            // when input nodes are not provided, use the sourcing nodes of the organization,
	        	// except for 45 style calculation or across all distribution rules.
	            if (!oInv.b45VersionATPCalc && !oInv.bAcrossAllDistributionRule){
	            	YFSSourcingStruct oSourcingStruct = YFSAvailabilityManagerImpl.getInstance()
	                    .getSourcingStructForOrganization(oEnv, oInv, oInv.sOrganizationCode,oInv.sDistributionRuleId);
                if(oSourcingStruct.mapShipNodeInternal!=null){	            
                    nodeKeys.addAll(oSourcingStruct.mapShipNodeInternal.keySet());
	            }
	            }
	        }
	    }
	    // If unassigned demands to be considered checking if any shipnode is set
	    if (oInv.bConsiderUnassignedDmds && (oInv.colShipNodeKeys!=null && oInv.colShipNodeKeys.size() >0)) {
	        // The single-space key is added only when colShipNodeKeys is non-empty, even if
	        // sShipNode was used above. It is still subject to the removals below.
	        nodeKeys.add(" ");
	    }

	    if(nodeKeys!=null && nodeKeys.size() >0){
	    	// removeAll on the ArrayList drops every occurrence, including nodes that came from
	    	// colShipNodeKeys or from sourcing.
	    	if(bExcludeNodeWithSupplyKeptExternally && oInv.colExternalSupplyNodeKeys != null && !oInv.colExternalSupplyNodeKeys.isEmpty()){
	    		//  If still node exists,remove all nodes which has supply kept externally
	    		nodeKeys.removeAll(oInv.colExternalSupplyNodeKeys);
	    	}
	    if(oInv.bConsiderInventoryNodeControl && !oInv.bUseFutureSupplyOfInvControlNode && !oInv.colInvNodeControlNodes.isEmpty()){
	        //  If still node exists,remove all inventorynode control ones. 
	        	nodeKeys.removeAll(oInv.colInvNodeControlNodes);
	    }
	    }
	    return nodeKeys;
	}
    
    private PLTQueryBuilder getShipNodeWhereClause(YFSContext oEnv,
            YFS_INVENTORY_MAIN_STRUCT oInv, boolean bExcludeNodeWithSupplyKeptExternally) {
    	Collection nodeKeys = getShipNodeKeysForWhereClause(oEnv, oInv, bExcludeNodeWithSupplyKeptExternally);
        
        return getShipNodeWhereClause(oEnv, oInv,bExcludeNodeWithSupplyKeptExternally, nodeKeys);
    }

    private PLTQueryBuilder getShipNodeWhereClause(YFSContext oEnv,
            YFS_INVENTORY_MAIN_STRUCT oInv, boolean bExcludeNodeWithSupplyKeptExternally, Collection nodeKeys) {

    	// The threshold is read per enterprise and defaults to 999. A non-numeric property value
    	// makes parseInt throw NumberFormatException.
    	String inClauseThreshold = YFSSystem.getProperty(oInv.sEnterpriseCode+".yfs.shipnodeinclause.threshold");
    	if(YFCCommon.isVoid(inClauseThreshold)){
    		inClauseThreshold ="999";
    	}
    	int intInClauseThreshold = Integer.parseInt(inClauseThreshold);
    	PLTQueryBuilder qBldr = new PLTQueryBuilder(false);
	    // An empty collection, or one above the threshold, returns an empty builder, so the
	    // caller's query gets no node filter and reads every node. For example, with a threshold
	    // of 999, 1000 keys produce no SHIPNODE_KEY condition.
	    if(nodeKeys!=null && nodeKeys.size() >0 && nodeKeys.size() <=intInClauseThreshold){
        	boolean bFirst = true;
            qBldr.appendOpenParenthesis();
	        qBldr.appendStringForIN("SHIPNODE_KEY", (String [])nodeKeys.toArray(new String[nodeKeys.size()]));
	        qBldr.appendCloseParenthesis();
	    }else{
	    	if(nodeKeys!=null && nodeKeys.size() >0 && nodeKeys.size() >intInClauseThreshold){
	    		// more nodes than the threshold: no node condition is added
	    	}
	    }
	    return qBldr;
	}
    
   

	private static class INVInventoryMainStructItemComparator implements Comparator<YFS_INVENTORY_MAIN_STRUCT> {
	    @Override
	    public int compare(YFS_INVENTORY_MAIN_STRUCT alpha, YFS_INVENTORY_MAIN_STRUCT beta) {
	        // A null field becomes "null" in the concatenated key. A ':' inside a value can make
	        // this ordering differ from a field-by-field comparison.
	        String sAlphaKey = alpha.sOrganizationCode + ":" + alpha.sItemId + ":" + alpha.sUOM + ":" + alpha.sProductClass;
	        String sBetaKey = beta.sOrganizationCode + ":" + beta.sItemId + ":" + beta.sUOM + ":" + beta.sProductClass; 
	        return sAlphaKey.compareTo(sBetaKey);
	    }
	}

}
