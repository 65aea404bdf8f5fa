// Stand-in for the host platform: one ordering item's request when the actual inventory items to use are determined.
package com.pelmevel.shared.inv;

import com.pelmevel.yfc.date.YDate;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class INVDetermineActualInventoryItemInputStruct {
    public String sInvOrgCode;
    public String sItemId;
    public String sUnitOfMeasure;
    public String sProductClass;
    public String sDemandType;
    public String sShipNode;
    public YDate dateStart;
    public YDate dateEnd;
    public double dRequestedQuantity;
    public YFS_INVENTORY_MAIN_STRUCT oInv;
    /** Quantity this request already took, keyed by item and supply. */
    private final Map<String, Double> mapConsumption = new HashMap<String, Double>();

    public INVDetermineActualInventoryItemInputStruct() {
    }

    public INVDetermineActualInventoryItemInputStruct(String sInvOrgCode, String sItemId, String sUnitOfMeasure,
            String sProductClass, String sDemandType, String sShipNode, YDate dateStart, YDate dateEnd) {
        this.sInvOrgCode = sInvOrgCode;
        this.sItemId = sItemId;
        this.sUnitOfMeasure = sUnitOfMeasure;
        this.sProductClass = sProductClass;
        this.sDemandType = sDemandType;
        this.sShipNode = sShipNode;
        this.dateStart = dateStart;
        this.dateEnd = dateEnd;
    }

    public void addToConsumption(String sKey, double dQty) {
        mapConsumption.put(sKey, Double.valueOf(amountConsumed(sKey) + dQty));
    }

    public double amountConsumed(String sKey) {
        Double d = mapConsumption.get(sKey);
        return d == null ? 0.0 : d.doubleValue();
    }

    /** Two requests are the same when they ask for the same item at the same node from the same start date. */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof INVDetermineActualInventoryItemInputStruct)) {
            return false;
        }
        INVDetermineActualInventoryItemInputStruct s = (INVDetermineActualInventoryItemInputStruct) o;
        return Objects.equals(sInvOrgCode, s.sInvOrgCode) && Objects.equals(sItemId, s.sItemId)
                && Objects.equals(sUnitOfMeasure, s.sUnitOfMeasure) && Objects.equals(sProductClass, s.sProductClass)
                && Objects.equals(sDemandType, s.sDemandType) && Objects.equals(sShipNode, s.sShipNode)
                && sameDate(dateStart, s.dateStart);
    }

    private static boolean sameDate(YDate a, YDate b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.getString().equals(b.getString());
    }

    public int hashCode() {
        return Objects.hash(sInvOrgCode, sItemId, sUnitOfMeasure, sProductClass, sDemandType, sShipNode,
                dateStart == null ? null : dateStart.getString());
    }
}
