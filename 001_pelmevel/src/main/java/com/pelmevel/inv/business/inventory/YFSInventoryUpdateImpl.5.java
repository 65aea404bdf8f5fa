/*
 * Keeps inventory supply rows in step with inventory updates: it fills defaults and checks a
 * supply record before it is saved, derives shelf-life dates, reads the FEFO rule, and builds an
 * exact-match where clause that identifies a supply row. updateSupply is the main path. Under lock
 * it finds the existing row, either by key or through checkExistingSupply, locks it, applies the
 * quantity change, and then updates or deletes the row. With no locked row it may insert a new
 * record instead. Without lock, that new record goes to the additional-supply table rather than
 * the main supply table. After any change it updates tag totals, records inventory activity and
 * triggers an IBA run.
 */
package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Addnl;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Type;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.inv.YFSInventoryUpdate;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.inv.YFS_INVENTORY_UPDATE_STRUCT;
import com.pelmevel.shared.omp.OMPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.List;

import org.omg.CORBA.StringHolder;

/**
 * Internal Class to maintain DB operation business logic for Inventory
 * 
 */
public class YFSInventoryUpdateImpl implements YFSInventoryUpdate,
		YFSDatabaseTypes, YFSConsts, YFSAPILiterals, YFSErrors,
		YFSTransactionEvents, YFSRulesDefn {
	/**
	 * Shared logger used only for debug tracing by the methods below.
	 */
	private static YFCLogCategory cat = YFCLogCategory
			.instance(YFSInventoryUpdateImpl.class);

	/**
	 * Default implementation of YFSInventoryUpdate.setDefaultsForSupplyRecord
	 * 
	 * @param oEnv
	 *            YFSContext instance
	 * @param stUpd
	 *            Struct Representing an inventory update
	 * @param oSupply
	 *            Inventory Supply object
	 */
	public void setDefaultsForSupplyRecord(YFSContext oEnv,
			YFS_INVENTORY_UPDATE_STRUCT stUpd, YFS_Inventory_Supply oSupply,
			YFS_Inventory_Tag oTag, YFS_Item oItem) {
		// Item key and ship node are always overwritten from the update struct, so any values
		// already on the supply are replaced.
		oSupply.setInventory_Item_Key(stUpd.oInv.oInventoryItem
				.getInventory_Item_Key());
		oSupply.setShipnode_Key(stUpd.sShipNode);

		

		cat.debug("stUpd.sTagControlFlag: " + stUpd.sTagControlFlag);
		cat.debug("oTag: " + oTag);
		
		
		// Tag details are resolved only for tag control flag "Y" or "S" and only when a tag object
		// is supplied; otherwise the supply's tag fields are left as they are.
		if (YFCCommon.equals(stUpd.sTagControlFlag, "Y") || 
			YFCCommon.equals(stUpd.sTagControlFlag, "S")) {
			if (oTag != null) {
				oSupply.setTag(getAndUpdateTagDetails(oEnv, oTag, oItem, stUpd.oInv.bLock));
				// The resolved tag may be null; in that case the supply's tag key and tag number
				// are not touched.
				if (oSupply.getTag() != null) {
					oSupply.setInventory_Tag_Key(oSupply.getTag()
							.getInventory_Tag_Key());
					oSupply
							.setTag_Number(oSupply.getTag().getTag_Number());
				}

				cat.debug("oSupply.getTag(): " + oSupply.getTag());						
				if (oSupply.getTag() != null) {
					cat.debug("oSupply.getTag().getTag_Number(): " + oSupply.getTag().getTag_Number());
				}
			}
		} 

		cat.debug("stUpd.sTagControlFlag: " + stUpd.sTagControlFlag);
		cat.debug("stUpd.bValidateTagInfo: " + stUpd.bValidateTagInfo);		
		// Only flag "Y" makes the tag mandatory, and only when validation is requested. For
		// example, flag "Y" with a tag whose number is blank fails with YFSI10004, while flag "S"
		// with no tag passes.
		if (YFCCommon.equals(stUpd.sTagControlFlag, "Y")
				&& stUpd.bValidateTagInfo
				&& ((oSupply.getTag() == null) || (YFCUtils.isVoid(oSupply.getTag().getTag_Number())))) {
			throw new YFCException("YFSI10004");
		}

		// The supply type definition decides both ETA handling and whether reference fields are
		// kept.
		YFS_Inventory_Supply_Type oSupplyType = oSupply.getSupplyTypeDefn(
				oEnv, false);
		// On-hand supply always gets the low date as ETA, replacing any ETA passed in, so on-hand
		// records never fail the null-ETA check below.
		if ("Y".equalsIgnoreCase(oSupplyType.getOnhand_Supply())) {
			oSupply.setEta(YDate.getLowDate());
		}

		// Reference fields are taken from the struct only where the supply has them blank, so
		// values already on the supply win.
		if ("Y".equalsIgnoreCase(oSupplyType.getRetain_Reference())) {
			if (YFCUtils.isVoid(oSupply.getSupply_Reference_Type()))
				oSupply.setSupply_Reference_Type(stUpd.sSupplyReferenceType);
			if (YFCUtils.isVoid(oSupply.getSupply_Reference()))
				oSupply.setSupply_Reference(stUpd.sSupplyReference);
			if (YFCUtils.isVoid(oSupply.getSupply_Line_Reference()))
				oSupply.setSupply_Line_Reference(stUpd.sSupplyLineReference);
		} else {
			/*
			 * For supply types which do not allow reference, explicitly set the
			 * reference fields to default since a typical reference is set to '
			 * ' in DB.
			 */
			oSupply.setSupply_Reference_Type("");
			oSupply.setSupply_Reference("");
			oSupply.setSupply_Line_Reference("");
		}

		// The ship node was copied from the struct above, so this effectively rejects an update
		// struct with no ship node.
		if (YFCUtils.isVoid(oSupply.getShipnode_Key()))
			throw new YFCException("YFS10151", "");

		// Only non-on-hand supply can reach this error, since on-hand supply had its ETA set
		// above.
		if (oSupply.getEta() == null)
			throw new YFCException("YFS10407", "");

		// --Checking for Attributes Not Null
		if (YFCUtils.isVoid(oSupply.getInventory_Item_Key())) {
			// The missing key is attached to the exception as an attribute before it is thrown.
			YFCException ex = new YFCException("YFS10001");
			ex.setAttribute("Inventory_Item_Key", oSupply
					.getInventory_Item_Key());
			throw ex;
		}

	}

	/**
	 * Default implementation of
	 * YFSInventoryUpdate.getShelfLifeDate(oEnv,stUpd,tDate)
	 * 
	 * @param oEnv
	 *            YFSContext instance
	 * @param stUpd
	 *            Struct Representing Input Item
	 * @param tDate
	 *            Expiration Date
	 * @return Shelf life date represented as Inventory Limit Date
	 */
	public YDate getShelfLifeDate(YFSContext oEnv,
			YFS_INVENTORY_UPDATE_STRUCT stUpd, YDate tDate) {
		// With no item there is no expiration rule, so the high date is returned, which never
		// limits the supply.
		if (stUpd.oInv.oItem == null) {
			return YDate.getHighDate();
		}

		YDate tShelfLife;
		// A low date means no real expiration date was given, so the database's current time is
		// used as the base instead.
		if (tDate.equals(YDate.getLowDate()))
			tShelfLife = YDate.newDate(oEnv.getDBDate().getTime());
		else
			tShelfLife = YDate.newDate(tDate, 0);

		// The base date is offset by the item's default expiration days; the int cast drops any
		// fractional part of that day count.
		return YDate.newDate(tShelfLife, (int) stUpd.oInv.oItem
				.getDefault_Expiration_Days());
	}

	/**
	 * Default implementation of
	 * YFSInventoryUpdate.FEFOUpdatesAllowed(oEnv,stUpd)
	 * 
	 * @param oEnv
	 *            YFSContext instance
	 * @param stUpd
	 *            Struct Representing Input Item
	 * @return true if FEFO updates are allowed
	 */
	public boolean FEFOUpdatesAllowed(YFSContext oEnv,
			YFS_INVENTORY_UPDATE_STRUCT stUpd) {
		// The FEFO_ALLOWED rule in the INVENTORY group is read for the item's inventory
		// organization, and the value comes back through the holder.
		StringHolder sValue = new StringHolder();
		YFCDataBuf Inbuf = new YFCDataBuf();
		Inbuf.append("EnterpriseCode",
				stUpd.oInv.oOrganization.getInventory_Organization_Code());
		try {
			YFSRuleManager.getSystemRules(oEnv, Inbuf, "INVENTORY",
					"FEFO_ALLOWED", sValue);
		}// end try
		catch (YFCException yfcexception) {
			// Any failure while reading the rule is treated as "N", so FEFO updates are then
			// refused.
			sValue.value = "N";
		}
		// A null or missing rule value also yields false, because equalsIgnoreCase on null returns
		// false.
		return "Y".equalsIgnoreCase(sValue.value);
	}

	/**
	 * Default implementation of checkExistingSupply
	 * 
	 * @param oEnv
	 *            YFSContext instance
	 * @param oSupply
	 *            Inventory Supply object reference
	 */
	public YFS_Inventory_Supply checkExistingSupply(YFSContext oEnv,
			YFS_Inventory_Supply oSupply) {
		// --Builds a where clause from the inventory item key, supply type,
		// --node, segment, dates and references of the supply
		PLTQueryBuilder sWhere = getWhereClauseForSupply(oEnv, oSupply, false);
		// The where clause was built with bCanIgnoreShipByDate false, so a supply without a
		// ship-by date throws YFSI10008 instead of matching. The result may be null when no row
		// matches, and updateSupply relies on that.
		YFS_Inventory_Supply oNewSupply = YFS_Inventory_SupplyDBHome
				.getInstance().selectWithWhere(oEnv, sWhere);
			return oNewSupply;
	}

	/**
	 * Default implementation of selectSupplyForCriteria
	 * 
	 * @param oEnv
	 *            YFSContext instance
	 * @param oSupply
	 *            Inventory Supply object reference specifying search criteria
	 * @return List of inventory Supply object
	 */
	public List selectSupplyForCriteria(YFSContext oEnv,
			YFS_Inventory_Supply oSupply) {
		// Passing true lets a supply with no ship-by date act as a broader search that ignores
		// that column.
		PLTQueryBuilder sWhere = getWhereClauseForSupply(oEnv, oSupply, true);

		PLTQueryBuilder sSupplyWhereClause = sWhere;
		// A copy of the same conditions is grouped by every identifying column and passed as the
		// where clause for the additional-supply side; the combined list is ordered by ship-by
		// date.
		PLTQueryBuilder sSupplyAddnlWhereClause = new PLTQueryBuilder(sWhere).appendGroupBy("INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, TAG_NUMBER, "+
				"OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");
		String sOrderByClause = "ORDER BY SHIP_BY_DATE";

		List tempList = YFSAvailabilityManagerImpl.
		readSupplyListUnionSummarizedSupplyAddnl(oEnv, null, sSupplyWhereClause, sSupplyAddnlWhereClause,
				sOrderByClause, null);

		return tempList;
	}

	/**
	 * Default implementation of getWhereClauseForSupply
	 * 
	 * @param oEnv
	 *            YFSContext instance
	 * @param oSupply
	 *            Inventory Supply struct reference
	 * 
	 * @return Where Clause for the derived sql query
	 */
	public PLTQueryBuilder getWhereClauseForSupply(YFSContext oEnv,
			YFS_Inventory_Supply oSupply, boolean bCanIgnoreShipByDate) {
		// Each identifying column gets an equality condition. A blank value is matched against a
		// single space, because that is how empty keys are stored, as noted in
		// setDefaultsForSupplyRecord.
		PLTQueryBuilder sSqlStmt = new PLTQueryBuilder(
				YFS_Inventory_SupplyDBHome.getInstance(), true);

		sSqlStmt.appendString("INVENTORY_ITEM_KEY", "=", oSupply
				.getInventory_Item_Key());

		// Example: a supply with no supply type adds " AND SUPPLY_TYPE = ' '", and one with type X
		// adds an equality against X.
		if (YFCUtils.isVoid(oSupply.getSupply_Type()))
			sSqlStmt.append(" AND SUPPLY_TYPE = ' '");
		else
			sSqlStmt.appendAND().appendString("SUPPLY_TYPE", "=",
					oSupply.getSupply_Type());

		if (YFCUtils.isVoid(oSupply.getInventory_Tag_Key()))
			sSqlStmt.append(" AND INVENTORY_TAG_KEY = ' '");
		else
			sSqlStmt.appendAND().appendString("INVENTORY_TAG_KEY", "=",
					oSupply.getInventory_Tag_Key());

		if (YFCUtils.isVoid(oSupply.getShipnode_Key()))
			sSqlStmt.append(" AND SHIPNODE_KEY = ' '");
		else
			sSqlStmt.appendAND().appendString("SHIPNODE_KEY", "=",
					oSupply.getShipnode_Key());

		if (YFCUtils.isVoid(oSupply.getSegment()))
			sSqlStmt.append(" AND SEGMENT = ' '");
		else
			sSqlStmt.appendAND().appendString("SEGMENT", "=",
					oSupply.getSegment());

		if (YFCUtils.isVoid(oSupply.getSegment_Type()))
			sSqlStmt.append(" AND SEGMENT_TYPE = ' '");
		else
			sSqlStmt.appendAND().appendString("SEGMENT_TYPE", "=",
					oSupply.getSegment_Type());

		// ETA is always part of the match, with no blank check like the string columns have.
		sSqlStmt.appendAND().appendYDate("ETA", "=", oSupply.getEta());

		// Ship-by date is compared only when set; when it is missing, the caller's flag decides
		// between ignoring it and throwing YFSI10008.
		if ( oSupply.getShip_By_Date() != null ) {
			sSqlStmt.appendAND().appendYDate("SHIP_BY_DATE", "=", oSupply.getShip_By_Date());
		} else if (!bCanIgnoreShipByDate) {
			throw new YFCException("YFSI10008", "");
		}

		if (YFCUtils.isVoid(oSupply.getSupply_Reference_Type()))
			sSqlStmt.append(" AND SUPPLY_REFERENCE_TYPE = ' '");
		else
			sSqlStmt.appendAND().appendString("SUPPLY_REFERENCE_TYPE", "=",
					oSupply.getSupply_Reference_Type());

		if (YFCUtils.isVoid(oSupply.getSupply_Reference()))
			sSqlStmt.append(" AND SUPPLY_REFERENCE = ' '");
		else
			sSqlStmt.appendAND().appendString("SUPPLY_REFERENCE", "=",
					oSupply.getSupply_Reference());

		if (YFCUtils.isVoid(oSupply.getSupply_Line_Reference()))
			sSqlStmt.append(" AND SUPPLY_LINE_REFERENCE = ' '");
		else
			sSqlStmt.appendAND().appendString("SUPPLY_LINE_REFERENCE", "=",
					oSupply.getSupply_Line_Reference());

		return sSqlStmt;

	}

    /**
     * Without bLock no existing row is read or locked, so oUpdateSupply stays null and the change
     * always takes the insert branch.
     */
    @Override
    public YFS_Inventory_Supply updateSupply(YFSContext oEnv,
            YFS_Inventory_Supply oAdjustSupply, 
            double dChangeQty,
            String sShipNodeAvailType,
            boolean bLock,
            YFS_INVENTORY_MAIN_STRUCT oInv,
            boolean bCanGoNegative)
    {
    	cat.debug("Inside update supply");
        String sKey = "";
        YFS_Inventory_Supply oUpdateSupply = null;
        boolean oInvUpdated = false;
        if(bLock)
        {
            // A supply without a key is looked up by exact match first; the row is then locked
            // with a waiting select-for-update on its key.
            if(YFCUtils.isVoid(oAdjustSupply.getInventory_Supply_Key()))
            {
                YFS_Inventory_Supply oTempSupply = checkExistingSupply(oEnv, oAdjustSupply);
                if(oTempSupply != null)
                    sKey = oTempSupply.getInventory_Supply_Key();
            } else
            {
                sKey = oAdjustSupply.getInventory_Supply_Key();
            }
            if(!YFCUtils.isVoid(sKey))
                oUpdateSupply = YFS_Inventory_SupplyDBHome.getInstance().selectWithPKForUpdWait(oEnv, sKey);
        }
        if(oUpdateSupply != null)
        {
            // The change is added to the stored quantity; it may be negative.
            oUpdateSupply.setQuantity(oUpdateSupply.getQuantity() + dChangeQty);
            // The adjustment's availability type overrides the row's, except while consolidating
            // additional inventory.
            if(!YFCUtils.isVoid(oAdjustSupply.getAvailability_Type()) && !oInv.bFromConsolidateAddnlInv)
                oUpdateSupply.setAvailability_Type(oAdjustSupply.getAvailability_Type());
            // When both the node and the row are infinite, the row is deleted and null is
            // returned, so no tag update follows.
            if(YFCUtils.equals(sShipNodeAvailType, "INFINITE") && YFCUtils.equals(oUpdateSupply.getAvailability_Type(), "INFINITE"))
            {
                oUpdateSupply.delete();
                oUpdateSupply = null;
                oInvUpdated = true;
            } else
            {
                // An infinite row carries no quantity, so both quantity and adjusted quantity are
                // forced to zero.
                if(YFCUtils.equals(oUpdateSupply.getAvailability_Type(), "INFINITE"))
                {
                    oUpdateSupply.setAdjustedQty(0.0D);
                    oUpdateSupply.setQuantity(0.0D);
                } else
                {
                    oUpdateSupply.setAdjustedQty(dChangeQty);
                    // Clamp example: stored quantity 5 with a change of -8 gives -3, so the
                    // adjusted quantity becomes -8 - (-3) = -5 and the quantity becomes 0. The
                    // adjusted quantity therefore records only the change actually applied.
                    if(oUpdateSupply.getQuantity() < 0.0D && !bCanGoNegative)
                    {
                        oUpdateSupply.setAdjustedQty(oUpdateSupply.getAdjustedQty() - oUpdateSupply.getQuantity());
                        oUpdateSupply.setQuantity(0.0D);
                    }
                }
                // The row is kept if its availability type differs from the node's in either
                // direction, or if its quantity is not zero. A zero-quantity row whose type
                // matches the node is deleted, and unlike the branch above, the deleted object is
                // still returned.
                if(YFCUtils.equals(oUpdateSupply.getAvailability_Type(), "INFINITE") && !YFCUtils.equals(sShipNodeAvailType, "INFINITE") || !YFCUtils.equals(oUpdateSupply.getAvailability_Type(), "INFINITE") && YFCUtils.equals(sShipNodeAvailType, "INFINITE") || oUpdateSupply.getQuantity() != 0.0D)
                {
                    oUpdateSupply.update();
                    oInvUpdated = true;
                } else
                {
                    oUpdateSupply.delete();
                    oInvUpdated = true;
                }
            }
        } else
        {
            boolean bInfiniteExistingSupplyFound = false;
            // A missing availability type defaults to the node's. Without lock, an existing
            // infinite row found by exact match takes precedence and blocks a new insert.
            if(YFCUtils.isVoid(oAdjustSupply.getAvailability_Type()))
            {
                oAdjustSupply.setAvailability_Type(sShipNodeAvailType);
                if(!bLock)
                {
                    YFS_Inventory_Supply oTempSupply = checkExistingSupply(oEnv, oAdjustSupply);
                    if(oTempSupply != null && YFCUtils.equals(oTempSupply.getAvailability_Type(), "INFINITE"))
                    {
                        oAdjustSupply.setAvailability_Type(oTempSupply.getAvailability_Type());
                        bInfiniteExistingSupplyFound = true;
                    }
                }
            }
            // Infinite supply is inserted with zero quantity, whatever change was requested.
            if(YFCUtils.equals(oAdjustSupply.getAvailability_Type(), "INFINITE"))
                dChangeQty = 0.0D;
            if(requireSupplyInsert(oEnv, oAdjustSupply, dChangeQty, sShipNodeAvailType, bInfiniteExistingSupplyFound))
            {
                oUpdateSupply = insertSupply(oEnv, oAdjustSupply, oUpdateSupply, bLock, dChangeQty);
                oInvUpdated = true;
            }
        }
        // Tag totals move by the quantity actually applied, and only when a supply with a tag key
        // remains; the tag itself is read from the adjustment supply.
        if(oUpdateSupply != null && !YFCUtils.isVoid(oUpdateSupply.getInventory_Tag_Key()))
            updateSupplyTag(oEnv, oAdjustSupply, oUpdateSupply.getAdjustedQty(), oInv);
        if(oInvUpdated)
        {
            // Activity is recorded when either the item-level or the node-level monitor rule
            // exists and is not disabled.
            if(oInv.oInvMonitorRule != null && !YFCCommon.equals(oInv.oInvMonitorRule.getDisable_Flag(), "Y") || oInv.oNodeLevelInvMonitorRule != null && !YFCCommon.equals(oInv.oNodeLevelInvMonitorRule.getDisable_Flag(), "Y"))
                insertInventoryActivity(oEnv, oAdjustSupply.getInventory_Item_Key(), oAdjustSupply.getShipnode_Key());
            triggerIBARunRequiredIfNeeded(oEnv, oInv, oAdjustSupply);
        }
        return oUpdateSupply;
    }

    /**
     * Returns false in three cases: node and supply are both infinite and the supply type is not
     * INFO; a non-infinite supply has a zero change; or an existing infinite row was found.
     * Example: a non-infinite supply with a change of 0 inserts nothing.
     */
    private boolean requireSupplyInsert(YFSContext oEnv,YFS_Inventory_Supply oAdjustSupply,
                                        double dChangeQty, String sShipNodeAvailType,boolean bInfiniteExistingSupplyFound) {
        boolean bInsReqd = true;
        if(YFCUtils.equals(sShipNodeAvailType, "INFINITE") && YFCUtils.equals(oAdjustSupply.getAvailability_Type(), "INFINITE") && !YFCUtils.equals(oAdjustSupply.getSupply_Type(), "INFO"))
            bInsReqd = false;
        else
        if(!YFCUtils.equals(oAdjustSupply.getAvailability_Type(), "INFINITE") && dChangeQty == 0.0D)
            bInsReqd = false;
        else
        if(bInfiniteExistingSupplyFound)
            bInsReqd = false;
        return bInsReqd;
    }

    private YFS_Inventory_Supply insertSupply(YFSContext oEnv,  YFS_Inventory_Supply oAdjustSupply,
                                              YFS_Inventory_Supply oUpdateSupply, boolean bLock,
                                              double dChangeQty) {
        // Under lock, a main supply row is inserted whose quantity and adjusted quantity both
        // equal the change.
        if(bLock) {
            oUpdateSupply = YFS_Inventory_Supply.newInstance(oEnv);
            oUpdateSupply.copyFrom(oAdjustSupply);
            oUpdateSupply.setNewRecord(true);
            oUpdateSupply.setAvailability_Type(oAdjustSupply.getAvailability_Type());
            oUpdateSupply.setQuantity(dChangeQty);
            oUpdateSupply.setAdjustedQty(dChangeQty);
            oUpdateSupply.insert();
        }
        else
        {
            // Without lock, the change is written as an additional-supply record and converted
            // back into a supply object. The caller gets the same type either way, and the
            // adjusted quantity is set on the converted object.
            YFS_Inventory_Supply_Addnl oUpdateSupplyAddnl = YFS_Inventory_Supply_Addnl.newInstance(oEnv);
            oUpdateSupplyAddnl.copyFrom(YFSAdditionalSupplyDemandManager.createSupplyAddnl(oAdjustSupply));
            oUpdateSupplyAddnl.setNewRecord(true);
            oUpdateSupplyAddnl.setAvailability_Type(oAdjustSupply.getAvailability_Type());
            oUpdateSupplyAddnl.setQuantity(dChangeQty);
            oUpdateSupplyAddnl.insert();
            oUpdateSupply = YFSAdditionalSupplyDemandManager.createSupply(oUpdateSupplyAddnl);
            oUpdateSupply.setAdjustedQty(dChangeQty);
        }
        return oUpdateSupply;
    }

    private void updateSupplyTag (YFSContext oEnv, YFS_Inventory_Supply oAdjustSupply, 
    								double dChangeQty, YFS_INVENTORY_MAIN_STRUCT oInv) {
        YFS_Inventory_Tag oTag = oAdjustSupply.getTag();
        if(oTag != null)
        {
            YFS_Inventory_Supply_Type oSupplyType = oAdjustSupply.getSupplyTypeDefn(oEnv, false);
            // On-hand status decides which tag total the change goes to.
            boolean bOnhandSupply = "Y".equalsIgnoreCase(oSupplyType.getOnhand_Supply());
            YFS_Inventory_Tag tmpTag = getAndUpdateTagDetails(oEnv, oTag, oInv.oItem, oInv.bLock);
            // Totals change only under lock. The rule controlling them is read once when blank and
            // cached on oInv, and the tag is updated under lock even when the rule is not "Y".
            if(oInv.bLock)
            {
                if(YFCCommon.isVoid(oInv.sUseTotalFieldsForTag))
                    YFSAvailabilityManagerImpl.getInstance().readUseTotalFieldsForTagRule(oEnv, oInv);
                if(YFCCommon.equals(oInv.sUseTotalFieldsForTag, "Y"))
                    if(bOnhandSupply)
                        tmpTag.setTotal_Onhand_Supply(tmpTag.getTotal_Onhand_Supply() + dChangeQty);
                    else
                        tmpTag.setTotal_Other_Supply(tmpTag.getTotal_Other_Supply() + dChangeQty);
                tmpTag.update();
            } else
            {
                cat.debug("Skip updating total supply fields for inventory tag");
            }
        }
    }

    private void triggerIBARunRequiredIfNeeded(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv
                                               ,YFS_Inventory_Supply oAdjustSupply) {
        // An IBA run is triggered only when the IBA rule is in use, IBA is allowed for the item at
        // this node, and the supply type is flagged to trigger item-based allocation.
        if(oInv.bUseIBARule && isIBAAllowed(oEnv, oInv.oItem, oAdjustSupply.getShipnode_Key()) && YFCCommon.equals(oAdjustSupply.getSupplyTypeDefn(oEnv, false).getTrigger_Item_Based_Allocation(), "Y"))
            OMPFactory.getInstance().getIBATriggerManager().triggerIBARunRequired(oEnv, oInv.oInventoryItem.getOrganization_Code(), oInv.oInventoryItem.getItem_Id(), oInv.oInventoryItem.getUom(), oInv.oInventoryItem.getProduct_Class(), oAdjustSupply.getShipnode_Key());
    }
}
