// Stand-in for the host platform: one inventory adjustment (supply change) and its audit details.
package com.pelmevel.shared.inv;

import com.pelmevel.shared.dbi.YFS_Inventory_Audit;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.yfc.date.YDate;

public class YFS_INVENTORY_UPDATE_STRUCT {
    public YFS_INVENTORY_MAIN_STRUCT oInv;
    public YFS_INVENTORY_COST_STRUCT oInvCost;
    public YFS_Inventory_Audit oInventoryAudit;
    public YFS_Inventory_Supply oPassedFromSupply;
    public YFS_Inventory_Supply oPassedToSupply;
    public YFS_Inventory_Tag oPassedFromTagInfo;
    public YFS_Inventory_Tag oPassedToTagInfo;
    public YFS_Ship_Node oShipNode;

    public String sShipNode;
    public double dQuantity;
    public double dUnitCost;
    public double dAverageCost;
    public long lSequenceNo;
    public YDate tTranDate;

    public String sAdjustmentType;
    public String sAdjustmentKey;
    public String sAccountNo;
    public String sAuditReference1;
    public String sAuditReference2;
    public String sAuditReference3;
    public String sAuditReference4;
    public String sAuditReference5;
    public String sCostReference;
    public String sCurrency;
    public String sOrderHeaderKey;
    public String sOrderLineKey;
    public String sOriginalProductClass;
    public String sPostKey;
    public String sPostTable;
    public String sReasonCode;
    public String sReasonText;
    public String sSupplyLineReference;
    public String sSupplyReference;
    public String sSupplyReferenceType;
    public String sTagControlFlag;
    public String sTranCode;
    public String sTranKey;

    public boolean bCheckValidateItemRule;
    public boolean bExpirationControl;
    public boolean bFEFOUpdateAllowed;
    public boolean bRemoveInventoryNodeControl;
    public boolean bRemoveInventoryNodeControlAlways;
    public boolean bValidateTagInfo;
    public boolean isTransferOwnership;

    public String toString() {
        return "InventoryUpdate[ShipNode=" + sShipNode + ", Quantity=" + dQuantity + ", AdjustmentType=" + sAdjustmentType
                + ", Inventory=" + oInv + "]";
    }
}
