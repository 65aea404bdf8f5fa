// Stand-in for the host platform: the cost figures of one inventory adjustment.
package com.pelmevel.shared.inv;

import com.pelmevel.shared.dbi.YFS_Cost_Factor_Group;

public class YFS_INVENTORY_COST_STRUCT {
    public String tranType;
    public double quantity;
    public double unitCost;
    public double averageCost;
    public double inventoryValue;
    public double changeInInvValue;
    public double purchasePriceVariance;
    public String costCurrency;
    public String sStandardCostFactorGroupKey;
    public String sLandedCostFactorGroupKey;
    public YFS_Cost_Factor_Group oCFG;
}
