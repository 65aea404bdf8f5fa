/*
 * Works out cost-factor amounts for an item's unit price, either adding them up or stripping them
 * back out of a price. Every public entry point first calls fetchCostFactorGroup, which lists
 * purpose rows matching the enterprise, supplier, item, posting classification and purpose. It
 * then takes the best match by YCP priority rules and loads the cost factor group that match
 * points to. Each detail line of that group is then priced by applyCostFactor. The two overloads
 * that take a YFS_INVENTORY_COST_STRUCT also write a per-line "Cost" attribute onto the detail and
 * keep the group in that struct for later use.
 */
package com.pelmevel.inv.business.inventory.costing;

import com.pelmevel.shared.dbclasses.YFS_Cost_Factor_GroupDBHome;
import com.pelmevel.shared.dbclasses.YFS_Cost_Factor_PurposeDBHome;
import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbi.YFS_Cost_Factor_Group;
import com.pelmevel.shared.dbi.YFS_Cost_Factor_Group_Dtl;
import com.pelmevel.shared.dbi.YFS_Cost_Factor_Purpose;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.inv.YFS_INVENTORY_COST_STRUCT;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycm.YCMItemFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUOMUtils;
import com.pelmevel.ycp.util.YCPBestMatch;
import com.pelmevel.ycp.util.YCPBestMatchCriteria;
import com.pelmevel.ycp.util.YCPPriorityMatchEvaluatorImpl;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSSystem;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class YFSCostFactorManager
{

    private static YFCLogCategory cat = YFCLogCategory.instance(YFSCostFactorManager.class);
    /**
     * Returns the sum of all detail amounts, not the price plus them, and stamps each detail with
     * its own amount. Leaves oInvCost.oCFG null when no group matches. Example: price 50 with a 10
     * percent "00" line (5) and a QUANTITY line of 0.2 at quantity 3 (0.6) returns 5.6.
     */
    public double applyCostFactorsOnPrice(YFSContext oEnv, YFS_Item oItem,String sEnterpriseCode, double dUnitPrice, String sPurpose, String sSupplier,double dQuantity, YFS_INVENTORY_COST_STRUCT oInvCost)
    {
        double dNewUnitPrice=0;
        YFS_Cost_Factor_Group oCFG1 = fetchCostFactorGroup(oEnv, oItem, sEnterpriseCode, sSupplier, sPurpose);

		if (oCFG1 != null && oCFG1.getCost_Factor_Group_DtlList() != null)
		{
			for(int i=0; i<oCFG1.getCost_Factor_Group_DtlList().size(); i++)
			{
				YFS_Cost_Factor_Group_Dtl oDtl = (YFS_Cost_Factor_Group_Dtl) oCFG1.getCost_Factor_Group_DtlList().get(i);
				double dPrice = applyCostFactor(oEnv, dUnitPrice, oDtl.getCost_Factor_Value(), oDtl.getCost_Factor_Uom(),oDtl,oItem,dQuantity);
				// String.valueOf gives the raw double form, unlike the grouped format used by the
				// overload that also takes dActualQty.
				oDtl.setAttribute("Cost",String.valueOf(dPrice));
				dNewUnitPrice += dPrice;
			}
		}
		// Set even when no group was found, so callers reading oCFG afterwards see null rather
		// than a group from an earlier call.
		oInvCost.oCFG=oCFG1;
		return dNewUnitPrice;
    }
    /**
     * Same as the overload above, except that the "Cost" attribute records the line amount scaled
     * by dActualQty. The returned total stays per unit as given by dQuantity.
     */
    public double applyCostFactorsOnPrice(YFSContext oEnv, YFS_Item oItem,String sEnterpriseCode, double dUnitPrice, String sPurpose, String sSupplier,double dQuantity, YFS_INVENTORY_COST_STRUCT oInvCost,double dActualQty)
    {
        double dNewUnitPrice=0;
        YFS_Cost_Factor_Group oCFG1 = fetchCostFactorGroup(oEnv, oItem, sEnterpriseCode, sSupplier, sPurpose);

		if (oCFG1 != null && oCFG1.getCost_Factor_Group_DtlList() != null)
		{
			for(int i=0; i<oCFG1.getCost_Factor_Group_DtlList().size(); i++)
			{
				YFS_Cost_Factor_Group_Dtl oDtl = (YFS_Cost_Factor_Group_Dtl) oCFG1.getCost_Factor_Group_DtlList().get(i);
				double dPrice = applyCostFactor(oEnv, dUnitPrice, oDtl.getCost_Factor_Value(), oDtl.getCost_Factor_Uom(),oDtl,oItem,dQuantity);
				// Example: a line amount of 2.5 with dActualQty 4 is stored as "10". An amount of
				// 1234.5678 would be stored as "1,234.5678".
				oDtl.setAttribute("Cost",getStringFromDouble(dPrice*dActualQty));
				dNewUnitPrice += dPrice;
			}
		}
		oInvCost.oCFG=oCFG1;
		return dNewUnitPrice;
    }

	/**
	 * Formats with thousands grouping and up to six decimals, with trailing zeros dropped.
	 * DecimalFormat uses the default locale's separators, so output can differ between JVM
	 * locales.
	 */
	private String getStringFromDouble(double d)
	{
		DecimalFormat myFormatter = new DecimalFormat("#,##0.######");
		String sCurrentQty = myFormatter.format(d);
		return sCurrentQty;
	}
	
    /**
     * Looks up the item through the item factory before matching, so callers can pass identifiers
     * instead of a loaded YFS_Item. It returns the summed factor amounts without changing any
     * detail record.
     */
    public double applyCostFactorsOnPrice(YFSContext oEnv, String sEnterpriseCode, String sItemId,
            String sProductClass, String sUom, double dUnitPrice, String sPurpose, String sSupplier,
            double dQuantity)
        {
    	double dNewUnitPrice=0;
    	YFS_Item oItem = getItem(oEnv, sEnterpriseCode, sItemId, sProductClass, sUom);
        YFS_Cost_Factor_Group oCFG = fetchCostFactorGroup(oEnv, oItem, sEnterpriseCode, sSupplier, sPurpose);

		if (oCFG != null && oCFG.getCost_Factor_Group_DtlList() != null)
		{
			for(int i=0; i<oCFG.getCost_Factor_Group_DtlList().size(); i++)
			{
				YFS_Cost_Factor_Group_Dtl oDtl = (YFS_Cost_Factor_Group_Dtl) oCFG.getCost_Factor_Group_DtlList().get(i);
				double dPrice = applyCostFactor(oEnv, dUnitPrice, oDtl.getCost_Factor_Value(), oDtl.getCost_Factor_Uom(),oDtl,oItem,dQuantity);
				dNewUnitPrice += dPrice;
			}
		}
		return dNewUnitPrice;
	}

    /**
     * Side-effect-free variant: sums the factor amounts but neither sets detail attributes nor
     * records the group anywhere.
     */
    public double applyCostFactorsOnPrice(YFSContext oEnv, YFS_Item oItem,String sEnterpriseCode, double dUnitPrice, String sPurpose, String sSupplier,double dQuantity)
    {
		double dNewUnitPrice=0;
        YFS_Cost_Factor_Group oCFG = fetchCostFactorGroup(oEnv, oItem, sEnterpriseCode, sSupplier, sPurpose);

		if (oCFG != null && oCFG.getCost_Factor_Group_DtlList() != null)
		{
			for(int i=0; i<oCFG.getCost_Factor_Group_DtlList().size(); i++)
			{
				YFS_Cost_Factor_Group_Dtl oDtl = (YFS_Cost_Factor_Group_Dtl) oCFG.getCost_Factor_Group_DtlList().get(i);
				double dPrice = applyCostFactor(oEnv, dUnitPrice, oDtl.getCost_Factor_Value(), oDtl.getCost_Factor_Uom(),oDtl,oItem,dQuantity);
				dNewUnitPrice += dPrice;
			}
		}
		return dNewUnitPrice;
    }


    /**
     * Reverses the add-on: returns the base price that dUnitPrice would have been before the
     * group's factors were applied. It returns 0 when no group or detail list is found, not
     * dUnitPrice.
     */
    public double removeCostFactorsFromPrice(YFSContext oEnv, YFS_Item oItem,String sEnterpriseCode, double dUnitPrice, String sPurpose, String sSupplier,double dQuantity)
    {
		double dNewUnitPrice=0;
        YFS_Cost_Factor_Group oCFG = fetchCostFactorGroup(oEnv, oItem, sEnterpriseCode, sSupplier, sPurpose);

		if (oCFG != null && oCFG.getCost_Factor_Group_DtlList() != null)
		{
			double dTotalPercentage=0;
			for(int i=0; i<oCFG.getCost_Factor_Group_DtlList().size(); i++)
			{
				YFS_Cost_Factor_Group_Dtl oDtl = (YFS_Cost_Factor_Group_Dtl) oCFG.getCost_Factor_Group_DtlList().get(i);
				double dPrice=0;
				// Only "01" lines are priced here, as amounts to subtract. Percentage values from
				// "00" lines are only totalled, because a percentage cannot be subtracted from the
				// final price directly.
				if (YFCCommon.equals(oDtl.getCost_Calculation_Method(), "01"))
					dPrice = applyCostFactor(oEnv, dUnitPrice, oDtl.getCost_Factor_Value(), oDtl.getCost_Factor_Uom(),oDtl,oItem,dQuantity);
				else if (YFCCommon.equals(oDtl.getCost_Calculation_Method(), "00"))
					dTotalPercentage += oDtl.getCost_Factor_Value();
				dNewUnitPrice += dPrice;
			}
			// Example: price 112, a 10 percent line and a fixed line of 2 give total 110, then 100
			// * (112 - 2) / 110 = 100. Applying the factors to 100 gives 10 + 2, which adds back
			// to 112.
			if (YFCDoubleUtils.greaterThan(dTotalPercentage, 0.0))
			{
				dTotalPercentage += 100.0;
				dNewUnitPrice = (100.0 * (dUnitPrice - dNewUnitPrice))/dTotalPercentage;
			}
			else
				dNewUnitPrice = dUnitPrice - dNewUnitPrice;
		}
		return dNewUnitPrice;
	}

    private YFS_Item getItem(YFSContext oEnv, String sEnterpriseCode, String sItemId, String sProductClass, String sUom)
	{
		YFS_Item oItem = null;
		YCMItemFactory oItemMgr = YCMFactory.getInstance().getItemFactory();
		oItem = oItemMgr.getItemDetails(oEnv, sEnterpriseCode, sItemId,
				sProductClass, sUom);
		return oItem;
	}


	/**
	 * Returns null when the item or its id is missing, or when no purpose row matches. Otherwise
	 * it returns the group whose key the best-matching purpose row holds. The same query builder
	 * is reused for both queries.
	 */
	public YFS_Cost_Factor_Group fetchCostFactorGroup( YFSContext oEnv,
            YFS_Item oItem, String sEnterpriseCode, String sSupplier,
            String sPurpose) {

        YFS_Cost_Factor_Group oCFG = null;
        if (oItem == null || YFCCommon.isVoid(oItem.getItem_Id())) {
            return oCFG;
        }
        /*
         * Where clause to get the Cost factor group -
         *
         * where ent_code = '{}' and (soc = '{}' or soc = ' ') and (item =
         * '{}' or item = ' ') and (pc = '{}' or pc = ' ') and purpose =
         * '{}'
         */

        //Get the best match using the rules using YCP.
        PLTQueryBuilder bldr = getCostFactorGroupClause(oItem, sEnterpriseCode,
                sSupplier, sPurpose);

        // Integer.MAX_VALUE lifts any row limit, so every candidate is available to the best-match
        // ranking.
        List lstCFGList = YFS_Cost_Factor_PurposeDBHome.getInstance()
                .listWithWhere(oEnv, bldr, Integer.MAX_VALUE );

        if (lstCFGList != null && lstCFGList.size() > 0) {

            List colCriteriaList = getCriteriaList(sEnterpriseCode,
                    sSupplier, oItem.getItem_Id(), oItem
                            .getPosting_Classification());
            // Never null here because the list is non-empty, since getMatchedCFGPurpose falls back
            // to the first row.
            YFS_Cost_Factor_Purpose oPurpose = getMatchedCFGPurpose(oEnv, lstCFGList,
                    colCriteriaList);

            String sCFGWhereClause = " WHERE COST_FACTOR_GROUP_KEY='"+oPurpose.getCost_Factor_Group_Key()+"'";
            // Clearing drops the purpose conditions so the builder can be reused for the group
            // lookup by key alone.
            bldr.clear();
            bldr.appendWHERE().appendString("COST_FACTOR_GROUP_KEY", "=", oPurpose.getCost_Factor_Group_Key());
            oCFG = YFS_Cost_Factor_GroupDBHome.getInstance()
                    .selectWithWhere(oEnv,bldr );
        }
        return oCFG;
    }

    /**
     * Builds the purpose query. Supplier, item and posting classification each match either the
     * given value or a single blank, so generic rows are returned alongside specific ones.
     * Enterprise code and purpose must match exactly.
     */
    PLTQueryBuilder getCostFactorGroupClause(YFS_Item oItem,
            String sEnterpriseCode, String sSupplier, String sPurpose)
        {

            StringBuffer sCFGPWhereClause = new StringBuffer();
            sCFGPWhereClause.append(" WHERE ENTERPRISE_CODE='" + sEnterpriseCode
                    + "'");
            sCFGPWhereClause.append(" AND (SUPPLIER_ORGANIZATION_CODE=' ' OR "
                    + "SUPPLIER_ORGANIZATION_CODE='" + sSupplier + "')");
            sCFGPWhereClause.append(" AND (ITEM_ID=' ' OR " + "ITEM_ID='"
                    + oItem.getItem_Id() + "')");
            sCFGPWhereClause.append(" AND (POSTING_CLASSIFICATION=' ' OR "
                    + "POSTING_CLASSIFICATION='"
                    + oItem.getPosting_Classification() + "')");
            sCFGPWhereClause.append(" AND COST_FACTOR_PURPOSE='" + sPurpose + "'");

            PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Cost_Factor_PurposeDBHome.getInstance());
            bldr.appendString("ENTERPRISE_CODE", "=", sEnterpriseCode);

            // Each opening parenthesis here is closed by appendCloseParenthesis after the OR term,
            // keeping the blank-or-value pair grouped under the AND.
            bldr.append(" AND (SUPPLIER_ORGANIZATION_CODE=' '");
            bldr.appendOR().appendString("SUPPLIER_ORGANIZATION_CODE", "=", sSupplier).appendCloseParenthesis();

            bldr.append(" AND (ITEM_ID=' '");
            bldr.appendOR().appendString("ITEM_ID", "=", oItem.getItem_Id()).appendCloseParenthesis();

            bldr.append(" AND (POSTING_CLASSIFICATION=' '");
            bldr.appendOR().appendString("POSTING_CLASSIFICATION", "=", oItem.getPosting_Classification()).appendCloseParenthesis();

            bldr.appendAND().appendString("COST_FACTOR_PURPOSE", "=", sPurpose);

            return bldr;
        }

    /**
     * Builds one criterion per attribute in a fixed order. Enterprise and supplier get priority 1,
     * item 2 and posting classification 3. These numbers are what YCPPriorityMatchEvaluatorImpl
     * ranks candidate rows by.
     */
    private static List getCriteriaList(String sEnterpriseCode,
            String sSellerOrgCode, String sItemId, String sPostingClassification)
    {
		List colCriteriaList = new ArrayList();

		//Check for Enterprise Code
		YCPBestMatchCriteria oEnterpriseCodeCriteria = new YCPBestMatchCriteria();
		oEnterpriseCodeCriteria.setAttributePriority(1);
		oEnterpriseCodeCriteria.setAttributeName("EnterpriseCode");



		// A void input adds no possible values, but the criterion is still added to the list.
		if (!YFCCommon.isVoid(sEnterpriseCode))
			oEnterpriseCodeCriteria.appendPossibleValues(sEnterpriseCode);

		colCriteriaList.add(oEnterpriseCodeCriteria);

		//Check for Sell Organization Code
		YCPBestMatchCriteria oSellOrgCriteria = new YCPBestMatchCriteria();
		oSellOrgCriteria.setAttributePriority(1);
		oSellOrgCriteria.setAttributeName("SupplierOrganizationCode");

		if (!YFCCommon.isVoid(sSellerOrgCode))
			oSellOrgCriteria.appendPossibleValues(sSellerOrgCode);

		colCriteriaList.add(oSellOrgCriteria);

		//Check for ITEM_ID
		YCPBestMatchCriteria oItemIdCriteria = new YCPBestMatchCriteria();
		oItemIdCriteria.setAttributePriority(2);
		oItemIdCriteria.setAttributeName("ItemID");

		if (!YFCCommon.isVoid(sItemId))
			oItemIdCriteria.appendPossibleValues(sItemId);

		colCriteriaList.add(oItemIdCriteria);

		//Check for Posting Classification
		YCPBestMatchCriteria oPCCriteria = new YCPBestMatchCriteria();
		oPCCriteria.setAttributePriority(3);
		oPCCriteria.setAttributeName("PostingClassification");

		if (!YFCCommon.isVoid(sPostingClassification))
			oPCCriteria.appendPossibleValues(sPostingClassification);

		colCriteriaList.add(oPCCriteria);

		return colCriteriaList;
	}


	/**
	 * Ranks the candidate purpose rows with the priority evaluator and takes the top one.
	 */
	private YFS_Cost_Factor_Purpose getMatchedCFGPurpose(
			YFSContext oEnv, List colCFGPurposeList, List colCriteriaList)
	{
	    YCPBestMatch oBestMatch = new YCPBestMatch();
	    oBestMatch.setMatchEvaluator(new YCPPriorityMatchEvaluatorImpl());

		List sortedList = oBestMatch.getSortedListForBestMatchCriteria(colCFGPurposeList, colCriteriaList);

		// If the ranking yields nothing, the first row as returned by the database query is used,
		// so a purpose is always returned for a non-empty list.
		if (sortedList.size() > 0)
				return (YFS_Cost_Factor_Purpose) sortedList.get(0);
		else
				return (YFS_Cost_Factor_Purpose) colCFGPurposeList.get(0);
	}



	/**
	 * Computes one detail line's amount. A "00" calculation method takes a percentage of the unit
	 * price. A "01" method prices by quantity, weight or volume against the item's attributes. Any
	 * other method or application method contributes 0.
	 */
	private double applyCostFactor(YFSContext oEnv, double dUnitPrice,
			double dFactorValue, String sFactorUom,
			YFS_Cost_Factor_Group_Dtl oDtl,YFS_Item oItem,double dQuantity) {
		double dCurrentUnitPrice=0;

		cat.debug("oDtl.getCost_Calculation_Method() ["
				+ oDtl.getCost_Calculation_Method());
		cat.debug("oDtl.getCost_Application_Method() ["
				+ oDtl.getCost_Application_Method());
		cat.debug("dFactorValue [" + dFactorValue);
		cat.debug("sFactorUom [" + sFactorUom);
		cat.debug("dQuantity [" + dQuantity);
		if (YFCCommon.equals(oDtl.getCost_Calculation_Method(), "00")) {
			// Example: unit price 80 with factor value 12.5 gives 80 * 0.125 = 10.
			double dFactorFinalValue = dUnitPrice * (dFactorValue / 100.00);
			dCurrentUnitPrice += dFactorFinalValue;
		}
		else if (YFCCommon.equals(oDtl.getCost_Calculation_Method(), "01")){

			// Looked up by the item's organization code; only the VOLUME branch reads it, for the
			// conversion key.
			YFS_Organization oCatalogOrg = YFS_OrganizationDBHome
					.getInstance().selectWithPK(oEnv, oItem.getOrganization_Code());

			if (YFCCommon.equals(oDtl.getCost_Application_Method(), "QUANTITY"))
			{
				// A UOM mismatch yields 0 for this line rather than converting. Example: value
				// 0.2, quantity 3, matching UOM gives 0.6.
				if (YFCCommon.equals(oItem.getUom(),sFactorUom))
				dCurrentUnitPrice += (dFactorValue * dQuantity);
			}
			else if (YFCCommon.equals(oDtl.getCost_Application_Method(),"WEIGHT"))
			{
				double dItemWeight = oItem.getUnit_Weight();
				String sItemWeightUom = oItem.getUnit_Weight_Uom();

				cat.debug("dItemWeight [" + dItemWeight);
				cat.debug("sItemWeightUom [" + sItemWeightUom);

				// Converts only when the item has a weight UOM that differs from the factor's UOM.
				// With no weight UOM the raw weight is used as if already in the factor UOM.
				if (!YFCCommon.isVoid(sItemWeightUom) && !YFCCommon.equals(
						sItemWeightUom, sFactorUom)) {
					try
					{
						YFCUOMUtils oConv = new YFCUOMUtils();
						dItemWeight = oConv.convertUOM(oEnv,
								sItemWeightUom, sFactorUom, dItemWeight, oItem.getPrimary_Enterprise_Code());
					} catch (Exception ex)
					{
						// Wraps any conversion failure in a YFCException with a localized message
						// and the two UOMs attached, so the whole pricing call fails rather than
						// using an unconverted weight.
						YFCException yex = new YFCException(ex, YFSSystem
								.getString(oEnv.getYFCLocale(),
										"getConvertedUOM_Failed"));
						yex.setAttribute("FROM_UOM", sItemWeightUom);
						yex.setAttribute("TO_UOM", sFactorUom);
						throw yex;
					}
				}

				cat.debug("dItemWeight [" + dItemWeight);
				// Example: factor 0.5 per kg, unit weight 2 kg, quantity 10 gives 0.5 * 2 * 10 =
				// 10.
				dCurrentUnitPrice += (dFactorValue * dItemWeight * dQuantity);
			}
			else if (YFCCommon.equals(oDtl.getCost_Application_Method(),"VOLUME"))
			{
				double dItemVolume = oItem.getUnit_Volume();
				String sItemVolumeUom = oItem.getUnit_Volume_Uom();

				cat.debug("dItemVolume [" + dItemVolume);
				cat.debug("sItemVolumeUom [" + sItemVolumeUom);

				if (!YFCCommon.isVoid(sItemVolumeUom) && !YFCCommon.equals(
						sItemVolumeUom, sFactorUom)) {
					try
					{
						YFCUOMUtils oConv = new YFCUOMUtils();
						// The enterprise argument here is the catalog organization's primary
						// enterprise key, whereas the weight branch passes the item's primary
						// enterprise code.
						dItemVolume = oConv.convertUOM(oEnv,
								sItemVolumeUom, sFactorUom, dItemVolume, oCatalogOrg.getPrimary_Enterprise_Key());
					} catch (Exception ex)
					{
						YFCException yex = new YFCException(ex, YFSSystem
								.getString(oEnv.getYFCLocale(),
										"getConvertedUOM_Failed"));
						yex.setAttribute("FROM_UOM", sItemVolumeUom);
						yex.setAttribute("TO_UOM", sFactorUom);
						throw yex;
					}

					cat.debug("dItemVolume [" + dItemVolume);
				}

				// Same formula as weight: factor times unit volume (converted when needed) times
				// quantity.
				dCurrentUnitPrice += (dFactorValue * dItemVolume * dQuantity);
			}
		}
		cat.debug("dCurrentUnitPrice [" + dCurrentUnitPrice);

		return (dCurrentUnitPrice);
	}

}
