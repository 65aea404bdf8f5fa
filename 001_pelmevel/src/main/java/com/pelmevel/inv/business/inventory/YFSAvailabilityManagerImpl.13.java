/*
 * Assembles inventory supply and demand for availability work. The read methods run one SQL UNION
 * over YFS_INVENTORY_SUPPLY and YFS_INVENTORY_SUPPLY_ADDNL, merge rows that share a unique hash
 * code by adding their quantities, filter the merged totals by a quantity condition, and return
 * them as a list, as a map keyed by inventory item key, or both. pushSupplyDataToItems takes such
 * a map and hands each YFS_INVENTORY_MAIN_STRUCT its supply list. pushDemandDataToItems sorts both
 * demand and structs by item key and walks them together, so each struct gets the demand for its
 * item. Both push methods keep only records for ship nodes in each struct's required set, unless
 * the struct's 4.5-version or across-all-distribution flags are set.
 */
package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Addnl;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.core.YFSEntityDBHome;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class YFSAvailabilityManagerImpl
    implements YFSAvailabilityManager,
        YFSDatabaseTypes,
        YFSConsts,
        YFSAPILiterals,
        YFSErrors,
        YFSTransactionEvents,
        YFSRulesDefn
        {

	/**
	 * Shared logger for the class; each public step starts and ends a named timer on it, and
	 * verbose, debug and sqldebug output all go through it.
	 */
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSAvailabilityManagerImpl.class);
    /**
     * Runs over every struct in colInvItems and sets its where clause and supply list; supply
     * comes only from colSupply, and no SQL is run here.
     */
    private static void pushSupplyDataToItems(
        YFSContext oEnv,
        Map<String, List<YFS_Inventory_Supply>> colSupply,
        List colInvItems,
        PLTQueryBuilder sEndWhereClause)
    {
        cat.beginTimer("pushSupplyDataToItemsMap");
        Iterator itrItems = colInvItems.iterator();
        while (itrItems.hasNext()) {
            YFS_INVENTORY_MAIN_STRUCT oInv =
                (YFS_INVENTORY_MAIN_STRUCT) itrItems.next();
            // Each struct gets a fresh builder holding INVENTORY_ITEM_KEY = its key, with
            // sEndWhereClause appended after that condition.
            PLTQueryBuilder qBldr = new PLTQueryBuilder();
            qBldr.appendString(
                "INVENTORY_ITEM_KEY",
                "=",
                oInv.sInventoryItemKey);
            oInv.sWhereClause = qBldr.appendQueryBuilder(sEndWhereClause);
            oInv.colSupply = new ArrayList();
            // Fetched before the supply is attached so the filter below can test each supply's
            // ship node against it; a null result means no supply node is accepted.
            Collection colShipNodes = getReqShipNodeSet(oEnv, oInv, false);
            // An item with no entry in the map gets an empty list, so colSupply is never null
            // after this method.
            if(colSupply.containsKey(oInv.sInventoryItemKey)) {
                oInv.colSupply = colSupply.get(oInv.sInventoryItemKey);
            } else {
                oInv.colSupply = new ArrayList<YFS_Inventory_Supply>();
            }                
            // The list taken from the map is changed in place, so every removal also shows in the
            // list colSupply holds for this item key.
            Iterator<YFS_Inventory_Supply> iter = oInv.colSupply.iterator();
            while (iter.hasNext()) {
                YFS_Inventory_Supply oSupply = iter.next();
                if (colShipNodes == null
                    || !colShipNodes.contains(oSupply.getShipnode_Key())) {
                    // When either flag is set, supply from every ship node is kept; otherwise a
                    // supply whose node is missing from the required set, or any supply when the
                    // set is null, is removed.
                    if (!oInv.b45VersionATPCalc
                        && !oInv.bAcrossAllDistributionRule)
                        iter.remove();
                }
            }
        }
        cat.endTimer("pushSupplyDataToItemsMap");
    }

    /**
     * Sorts colDemand and colInvItems in place by inventory item key, so the caller's lists come
     * back reordered, then hands out demand in a single merge pass.
     */
    private static void pushDemandDataToItems(
        YFSContext oEnv,
        List colDemand,
        List colInvItems)
    {
        cat.beginTimer("pushDemandDataToItems");
        // Item keys are compared with compareTo, so a demand with a null item key makes the sort
        // throw.
        Collections.sort(colDemand, new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((YFS_Inventory_Demand) o1).getInventory_Item_Key().compareTo(((YFS_Inventory_Demand) o2).getInventory_Item_Key());
                      }
        });

        // Both lists need the same order for the merge below, which never moves back in colDemand.
        Collections.sort(colInvItems, new YFSInvStructComparator());

        // iDemandIndex always points one past the demand held in oDemand; oDemand stays null when
        // colDemand is empty.
        int iDemandIndex = 0;
        YFS_Inventory_Demand oDemand = null;

        if (colDemand.size() > 0) {
            oDemand = (YFS_Inventory_Demand) colDemand.get(iDemandIndex++);
        }

        Iterator itrItems = colInvItems.iterator();
        while (itrItems.hasNext()) {
            YFS_INVENTORY_MAIN_STRUCT oInv = (YFS_INVENTORY_MAIN_STRUCT) itrItems.next();
            oInv.colDemand = new ArrayList();
            Collection colShipNodes = getReqShipNodeSet(oEnv, oInv, false);

            // Demand is taken only while its item key equals the current struct's key. If two
            // structs share a key, the first one takes all the matching demand and the second gets
            // none. A demand whose key matches no struct stops the cursor, so later structs get
            // nothing. Example: demand keys A, A, B and structs A, B give struct A two records and
            // struct B one.
            while ((oDemand != null)
                && ((YFCCommon.equals(oDemand.getInventory_Item_Key(), oInv.sInventoryItemKey)))){
                // A demand is kept when its node is the struct's own ship node, when it is in the
                // required node set, or when either flag accepts every node; a demand that fails
                // is skipped but still used up.
                if (YFCCommon.equals(oInv.sShipNode, oDemand.getShipnode_Key())
                    || (colShipNodes != null
                        && colShipNodes.contains(oDemand.getShipnode_Key()))
                    || oInv.b45VersionATPCalc
                    || oInv.bAcrossAllDistributionRule) {
                    oInv.colDemand.add(oDemand);
                }
                
                // Once the last demand has been read the cursor becomes null, which ends the inner
                // loop for this struct and every struct after it.
                if (iDemandIndex == colDemand.size()) {
                    oDemand = null;
                } else {
                    oDemand = (YFS_Inventory_Demand) colDemand.get(iDemandIndex++);
                }
            }
        }
        cat.endTimer("pushDemandDataToItems");
    }

    /**
     * Orders structs by sInventoryItemKey alone, giving the order that pushDemandDataToItems needs
     * for its merge.
     */
    private static class YFSInvStructComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            return (
                ((YFS_INVENTORY_MAIN_STRUCT) o1).sInventoryItemKey.compareTo(
                    ((YFS_INVENTORY_MAIN_STRUCT) o2).sInventoryItemKey));
        }
    }

    /**
     * Orders structs by organization code, item id, UOM and product class, compared as one string.
     */
    private static class INVInventoryMainStructItemComparator
        implements Comparator<YFS_INVENTORY_MAIN_STRUCT>
        {
        public int compare(
            YFS_INVENTORY_MAIN_STRUCT alpha,
            YFS_INVENTORY_MAIN_STRUCT beta)
        {
            // Fields are joined with ":" as the separator, and a null field becomes the text
            // "null". Example: ORG1, ITEM9, EACH, GOOD build ORG1:ITEM9:EACH:GOOD.
            String sAlphaKey =
                alpha.sOrganizationCode
                    + ":"
                    + alpha.sItemId
                    + ":"
                    + alpha.sUOM
                    + ":"
                    + alpha.sProductClass;
            String sBetaKey =
                beta.sOrganizationCode
                    + ":"
                    + beta.sItemId
                    + ":"
                    + beta.sUOM
                    + ":"
                    + beta.sProductClass;

            // The result is a plain string comparison, so fields are not compared one by one. A
            // shorter organization code that is a prefix of a longer one sorts by the character
            // that follows it, such as ":" against a letter.
            return sAlphaKey.compareTo(sBetaKey);
        }
    }
    
    
    /**
     * Reads the supply from YFS_INVENTORY_SUPPLY united with the summarized supply from
     * YFS_INVENTORY_SUPPLY_ADDNL and returns it as one list.
     *
     * @param sQtyConditionInSupplyWhereClause - "QUANTITY >= 0" or "QUANTITY > 0" or "QUANTITY <= 0" or "QUANTITY < 0"
     **/

    public static List<YFS_Inventory_Supply> readSupplyListUnionSummarizedSupplyAddnl(YFSContext oEnv,
    		YFS_INVENTORY_MAIN_STRUCT oInv,
    		PLTQueryBuilder sSupplyWhereClause, PLTQueryBuilder sSupplyAddnlWhereClauseInput,
            String sOrderByClause, String sQtyConditionInSupplyWhereClause  ) {
    
    	// The list is filled in the order each merged supply first appears in the result set. Tag
    	// columns are kept, with no summing across tags and no cap on the rows read.
    	List listReturn  = new ArrayList();
    	
    	 readSupplyUnionSummarizedSupplyAddnlEx(oEnv, oInv,
    			listReturn, sSupplyWhereClause, sSupplyAddnlWhereClauseInput,
                sOrderByClause, sQtyConditionInSupplyWhereClause, false, Integer.MAX_VALUE);
    	 
		return listReturn;
    	
    }
    
    /**
     * Same as the overload below, with tag summarizing turned off.
     */
    public static Map<String, List<YFS_Inventory_Supply>>  readSupplyUnionSummarizedSupplyAddnl(YFSContext oEnv, 
    		YFS_INVENTORY_MAIN_STRUCT oInv, 
    		PLTQueryBuilder sSupplyWhereClause, PLTQueryBuilder sSupplyAddnlWhereClauseInput, 
            String sOrderByClause, String sQtyConditionInSupplyWhereClause)
    {
    	return readSupplyUnionSummarizedSupplyAddnl(oEnv, oInv,
    			sSupplyWhereClause, sSupplyAddnlWhereClauseInput,
                sOrderByClause, sQtyConditionInSupplyWhereClause, false);
    }

    
    /**
     * Returns only the map keyed by inventory item key; no list is built because null is passed
     * for it.
     */
    public static Map<String, List<YFS_Inventory_Supply>>  readSupplyUnionSummarizedSupplyAddnl(YFSContext oEnv, 
    		YFS_INVENTORY_MAIN_STRUCT oInv, 
    		PLTQueryBuilder sSupplyWhereClause, PLTQueryBuilder sSupplyAddnlWhereClauseInput, 
            String sOrderByClause, String sQtyConditionInSupplyWhereClause, boolean bForSummarizingAcrossTag 
            )    
    {
    	return readSupplyUnionSummarizedSupplyAddnlEx(oEnv, oInv,
    			null, sSupplyWhereClause, sSupplyAddnlWhereClauseInput,
                sOrderByClause, sQtyConditionInSupplyWhereClause, bForSummarizingAcrossTag, Integer.MAX_VALUE);
    }
                
    /**
     * List form with a row cap. maxRecs counts result-set rows read, not merged supplies, so rows
     * that merge can leave fewer entries than maxRecs.
     */
    private static List<YFS_Inventory_Supply>  readSupplyListUnionSummarizedSupplyAddnlEx(YFSContext oEnv, 
    		YFS_INVENTORY_MAIN_STRUCT oInv, 
    		PLTQueryBuilder sSupplyWhereClause, PLTQueryBuilder sSupplyAddnlWhereClauseInput, 
            String sOrderByClause, String sQtyConditionInSupplyWhereClause, boolean bForSummarizingAcrossTag,
            long maxRecs  ) {
    
    	List listReturn  = new ArrayList();
    	
    	 readSupplyUnionSummarizedSupplyAddnlEx(oEnv, oInv,
    			listReturn, sSupplyWhereClause, sSupplyAddnlWhereClauseInput,
                sOrderByClause, sQtyConditionInSupplyWhereClause, bForSummarizingAcrossTag, maxRecs);
    	 
		return listReturn;
    	
    }                
    

    /**
     * Fills listReturnSupply when it is not null and always returns the item-key map; both hold
     * the same supply objects.
     */
    private static Map<String, List<YFS_Inventory_Supply>>  readSupplyUnionSummarizedSupplyAddnlEx(YFSContext oEnv, 
    	YFS_INVENTORY_MAIN_STRUCT oInv, List listReturnSupply, 
    	PLTQueryBuilder sSupplyWhereClause, PLTQueryBuilder sSupplyAddnlWhereClauseInput, 
        String sOrderByClause, String sQtyConditionInSupplyWhereClause, boolean bForSummarizingAcrossTag,
        long maxRecs)
    {
			cat.beginTimer("readSupplyUnionSummarizedSupplyAddnlEx");
			if (YFCLogManager.verboseEnabled) {
				cat.verbose("Parameters:" +
						YFCLogUtil.toString(oEnv) + ":" + 
						sSupplyWhereClause + ":" + sSupplyAddnlWhereClauseInput + ":" +
						sOrderByClause + ":" + 
						sQtyConditionInSupplyWhereClause);
			}

			// The SUPPLY_ADDNL branch reuses the caller's clause as text, with the supply table
			// code replaced by the ADDNL table code.
			String sSupplyAddnlWhereClause = YFCUtils.replace(sSupplyAddnlWhereClauseInput.getReadableWhereClause(true), YFS_Inventory_Supply.getTableCode(), YFS_Inventory_Supply_Addnl.getTableCode());
			// Changes any YFS_INVENTORY_SUPPLY_ADDNL_TYPE text back to YFS_INVENTORY_SUPPLY_TYPE,
			// so references to that name stay as they were after the table-code replace.
			sSupplyAddnlWhereClause = YFCUtils.replace(sSupplyAddnlWhereClause, "YFS_INVENTORY_SUPPLY_ADDNL_TYPE", "YFS_INVENTORY_SUPPLY_TYPE");
		
			Map<String, List<YFS_Inventory_Supply>> mapInventoryItemToSupply = new HashMap<String, List<YFS_Inventory_Supply>>();
            
			StringBuffer select = new StringBuffer();
		
			// Without tag summarizing, SUPPLY rows come back one by one with their real key and
			// tag columns. With it, quantity is summed and the tag columns are left out, which
			// needs a matching GROUP BY in the clause.
			if (!bForSummarizingAcrossTag) {
				select.append("SELECT "+YFSEntityDBHome.YANTRA_IDENTIFIER+" 'SUPPLY' AS ENTITY, INVENTORY_SUPPLY_KEY AS INVENTORY_SUPPLY_KEY, QUANTITY, "+
						"INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, TAG_NUMBER, OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");
			} else {
				// The literal 'SUPPLY_KEY' replaces the real key because grouped rows no longer
				// map to a single supply record.
				select.append("SELECT "+YFSEntityDBHome.YANTRA_IDENTIFIER+" 'SUPPLY' AS ENTITY, 'SUPPLY_KEY' AS INVENTORY_SUPPLY_KEY, SUM(QUANTITY) QUANTITY, "+
						"INVENTORY_ITEM_KEY, OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");
			}
			
			select.append(" FROM YFS_INVENTORY_SUPPLY");
			select.append(" "+sSupplyWhereClause.getReadableWhereClause(true));
		
			// UNION drops rows that are exact duplicates; the ENTITY literal differs between the
			// two branches, so a SUPPLY row and an ADDNL row are never merged here.
			select.append(" "+"UNION");
		
			if (!bForSummarizingAcrossTag) {
				// This branch always uses SUM, so SQL needs a GROUP BY over its other selected
				// columns in sSupplyAddnlWhereClauseInput. Its constant key 'SUPPLY_ADDNL_KEY' is
				// what the merge loop looks for.
				select.append(" SELECT "+YFSEntityDBHome.YANTRA_IDENTIFIER+" 'SUPPLY_ADDNL' AS ENTITY, 'SUPPLY_ADDNL_KEY' AS INVENTORY_SUPPLY_KEY, SUM(QUANTITY) QUANTITY, "+
						"INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, TAG_NUMBER, OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");
			} else {
				select.append(" SELECT "+YFSEntityDBHome.YANTRA_IDENTIFIER+" 'SUPPLY_ADDNL' AS ENTITY, 'SUPPLY_ADDNL_KEY' AS INVENTORY_SUPPLY_KEY, SUM(QUANTITY) QUANTITY, "+
						"INVENTORY_ITEM_KEY, OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");
			}
			
			select.append(" FROM YFS_INVENTORY_SUPPLY_ADDNL");
		
			select.append(" "+sSupplyAddnlWhereClause);
		
			// The ORDER BY is added last, so it sorts the whole union and sets which row of a
			// merged group comes first.
			if (!YFCCommon.isVoid(sOrderByClause)) {
				select.append(" "+sOrderByClause);
			}
			
			Statement stmt = null;
			try {
				long selectedRecs = 0;
				// The isolation level set here is reset in the finally block whether the query
				// succeeds or throws.
				YFS_Inventory_SupplyDBHome.getInstance().setIsolationLevelUncommited(oEnv);			
				stmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv, YFS_Inventory_SupplyDBHome.getInstance()).createStatement();
			
				cat.beginTimer("Query to read supplies");
				cat.sqldebug("Executing: " + select.toString());
				Map<String, YFS_Inventory_Supply> mapHashCodeSupply = new HashMap<String, YFS_Inventory_Supply>(256);
		    
				ResultSet rs = stmt.executeQuery(select.toString());
				cat.endTimer("Query to read supplies");

				cat.beginTimer("readUnionSummarizedSupplyAddnl ~ iterate");
				// The row count stops the loop once maxRecs rows have been read; Integer.MAX_VALUE
				// from the public methods means no practical cap.
				while (rs.next() && (selectedRecs < maxRecs)) {
					selectedRecs ++;
					YFS_Inventory_Supply oNewSuppply = YFS_Inventory_Supply.newInstance(oEnv);
			    
					YFS_Inventory_SupplyDBHome.getInstance().getObjectFromRS(oEnv, rs, oNewSuppply);
					
					// Rows with the same unique hash code become one supply. Example: an ADDNL row
					// of 5 with key SUPPLY_ADDNL_KEY, then a SUPPLY row of 3 with key K1, give one
					// supply of 8 with key K1.
					YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply)mapHashCodeSupply.get(oNewSuppply.getUniqueHashCode());
					
					//If this is the first supply for the hash code,
					//It might be from SUPPLY_ADDNL table and for the key "SUPPLY_ADDNL_KEY"
					if (oSupply == null) {
						// The first row for a hash code sets the object's position in both the
						// item list and the return list; later rows only change its key and
						// quantity.
						mapHashCodeSupply.put(oNewSuppply.getUniqueHashCode(), oNewSuppply);
			   
						List<YFS_Inventory_Supply> listSupply = mapInventoryItemToSupply.get(oNewSuppply.getInventory_Item_Key());
						if (listSupply == null) {
							listSupply = new ArrayList<YFS_Inventory_Supply>();
							mapInventoryItemToSupply.put(oNewSuppply.getInventory_Item_Key(), listSupply );
						}
						listSupply.add(oNewSuppply );
						
						if (listReturnSupply != null) {
							listReturnSupply.add( oNewSuppply );
						}
					} else {
						//If the first supply for has key was from SUPPLY_ADDNL table with key "SUPPLY_ADDNL_KEY",
						//But second is from SUPPLY with the real supply key,
						//Use real supply key
						if (YFCCommon.equals(oSupply.getInventory_Supply_Key(), "SUPPLY_ADDNL_KEY") &&
								!YFCCommon.equals(oNewSuppply.getInventory_Supply_Key(), "SUPPLY_ADDNL_KEY")) {
							// A real key replaces the placeholder only once, and an existing real
							// key is never overwritten by a later row.
							oSupply.setInventory_Supply_Key(oNewSuppply.getInventory_Supply_Key());
						}
					
						//Add the quantity
						oSupply.setQuantity( oSupply.getQuantity() + oNewSuppply.getQuantity() );
					} 
				}
				cat.endTimer("readUnionSummarizedSupplyAddnl ~ iterate");
			
				//If there is a WHERE clause for quantity, now that all the quantity from multiple records has been summarized
				//Apply that rule on the supply
				if (!YFCCommon.isVoid(sQtyConditionInSupplyWhereClause)) {
					cat.debug("Quantity Condition: " + sQtyConditionInSupplyWhereClause);
					// Filtering waits until every row is merged, so a supply of 4 and an ADDNL
					// total of -1 pass "QUANTITY > 0" as 3.
					removeSupplyFromListWithQtyCondition(mapInventoryItemToSupply, sQtyConditionInSupplyWhereClause);
					if (listReturnSupply != null) {
						// The return list is a separate list holding the same objects, so it is
						// filtered too; the singleton map only wraps it in the form the helper
						// takes.
						removeSupplyFromListWithQtyCondition(Collections.singletonMap("", listReturnSupply), sQtyConditionInSupplyWhereClause);
					}
				}
			
				rs.close();
			} catch (Exception ex) {
				// Any failure, SQL or mapping, reaches the caller as a YFCException wrapping the
				// cause.
				throw new YFCException(ex);
			} finally {
				cat.endTimer("readSupplyUnionSummarizedSupplyAddnlEx");
				YFSDBHome.closeStatement(stmt);
				YFCEntityDBHome.resetIsolationLevel(oEnv);
			}
	
			return mapInventoryItemToSupply;
		}
    
    /**
     * Removes supplies from every list in the map in place; sQtyCondition must be exactly one of
     * the four strings tested, since any other text matches no branch and every supply is removed.
     */
    private static void removeSupplyFromListWithQtyCondition(Map<String, List<YFS_Inventory_Supply>> mapInventoryItemToSupply, String sQtyCondition) {
    	Iterator iterValues = mapInventoryItemToSupply.values().iterator();
    	while(iterValues.hasNext()) {
    		List colSupplyList = (List) iterValues.next();
    		
	    	Iterator i = colSupplyList.iterator();
	    	while (i.hasNext()) {
	    		YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) i.next();
		
	    		// Tracked supply at zero is removed before the condition is checked, so even
	    		// "QUANTITY >= 0" drops it, while zero supply with another availability type is
	    		// kept.
	    		if (YFCDoubleUtils.equals(oSupply.getQuantity(), 0d) && YFCCommon.equals(oSupply.getAvailability_Type(), "TRACK")) {
	    			//Tracked supply with zero quantity is dropped
	    			i.remove();
	    		} else if (YFCCommon.equals(sQtyCondition, "QUANTITY >= 0") && YFCDoubleUtils.greaterThanEqualTo(oSupply.getQuantity(), 0.0) ||
	    					YFCCommon.equals(sQtyCondition, "QUANTITY > 0") && YFCDoubleUtils.greaterThan(oSupply.getQuantity(), 0.0) ||
	    					YFCCommon.equals(sQtyCondition, "QUANTITY <= 0") && YFCDoubleUtils.lessThanEqualTo(oSupply.getQuantity(), 0.0) ||
	    					YFCCommon.equals(sQtyCondition, "QUANTITY < 0") && YFCDoubleUtils.lessThan(oSupply.getQuantity(), 0.0)) {
	    			//Remove the supply only if it does not satisfy the quantity condition.
	    		} else {
	    			// Because && binds tighter than ||, each condition string is paired only with
	    			// its own comparison. Example: -2 fails "QUANTITY >= 0" and is removed.
	    			i.remove();
	    		}
	    	}
    	}
    }
    
    /**
     * Reads supply totalled across inventory tags by running the union read in tag mode on two
     * grouped clauses built from sWhereClause.
     */
    private static Map<String, List<YFS_Inventory_Supply>>  readSupplySummarizingAcrossTag(YFSContext oEnv, 
    		YFS_INVENTORY_MAIN_STRUCT oInv, PLTQueryBuilder sWhereClause) {
    
    	// The group-by columns are exactly the non-summed columns selected in tag mode, as SQL
    	// requires; a column added to one must be added to the other.
    	PLTQueryBuilder sSupplyWhereClause = new PLTQueryBuilder(sWhereClause).appendGroupBy(
		"INVENTORY_ITEM_KEY, OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");
    
    	PLTQueryBuilder sSupplyAddnlWhereClause = new PLTQueryBuilder(sWhereClause).appendGroupBy(
		"INVENTORY_ITEM_KEY, OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");
    
		// By default the earliest ETA comes first, with ship-by date and node used to break ties.
		String sOrderByClause = "ORDER BY ETA,SHIP_BY_DATE,SHIPNODE_KEY";
		// When FEFO matching is "Y", ship-by date comes before ETA, so supply that has to ship
		// sooner is listed first.
		if (YFCCommon.equals(oInv.sConsiderFEFOMatching, "Y"))
		    sOrderByClause = "ORDER BY SHIP_BY_DATE,ETA,SHIPNODE_KEY";	
	
		// Negative totals are dropped after summing across tags, and so is tracked supply at zero.
		String sQtyConditionInSupplyWhereClause = "QUANTITY >= 0";
	
		// Tag mode is passed as true here, so both branches of the union use the summed column
		// lists with no tag columns.
		return readSupplyUnionSummarizedSupplyAddnl(oEnv, oInv,
			sSupplyWhereClause, sSupplyAddnlWhereClause, sOrderByClause, 
            sQtyConditionInSupplyWhereClause, true);
    
	}


}
