// Stand-in for the host platform: one ship node an item can be allocated from, with its supplies and open demands.
package com.pelmevel.shared.omp;

import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Order_Line_Schedule;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dblayer.YFCEntity;

import java.util.ArrayList;
import java.util.List;

public class YFSAllocateItemShipNode implements Comparable<YFSAllocateItemShipNode> {
    public List colSupply = new ArrayList();
    public List colUnmatchedDemand = new ArrayList();

    private String itemId;
    private String inventoryItemKey;
    private String shipNodeKey;
    private YFS_Ship_Node shipNode;
    private double priority;
    private boolean tracked = true;

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setInventoryItemKey(String key) {
        this.inventoryItemKey = key;
    }

    public String getInventoryItemKey() {
        return inventoryItemKey;
    }

    public void setShipNodeKey(YFSContext ctx, String shipNodeKey) {
        this.shipNodeKey = shipNodeKey;
    }

    public String getShipNodeKey() {
        return shipNodeKey;
    }

    public void setShipNode(YFS_Ship_Node shipNode) {
        this.shipNode = shipNode;
    }

    public YFS_Ship_Node getShipNode() {
        return shipNode;
    }

    public void setPriority(double priority) {
        this.priority = priority;
    }

    public double getPriority() {
        return priority;
    }

    public void setTracked(boolean tracked) {
        this.tracked = tracked;
    }

    public boolean getTracked() {
        return tracked;
    }

    /** Nodes sort by priority, the better (lower) first. */
    public int compareTo(YFSAllocateItemShipNode other) {
        return Double.compare(priority, other.priority);
    }

    /** Adds the supply; a priority set on the supply that is better (lower) than the node's becomes the node's. */
    public void addSupply(YFSContext ctx, YFS_Inventory_Supply supply) {
        colSupply.add(supply);
        if (supply.getPriority() < priority) {
            priority = supply.getPriority();
        }
    }

    public void addUnmatchedDemand(YFSContext ctx, YFS_Inventory_Demand demand) {
        colUnmatchedDemand.add(demand);
    }

    private static double qty(Object entity) {
        Object q = ((YFCEntity) entity).getValue("QUANTITY");
        return q == null ? 0 : Double.parseDouble(String.valueOf(q));
    }

    private double demandQty(String demandType) {
        double d = 0;
        for (Object o : colUnmatchedDemand) {
            Object t = ((YFCEntity) o).getValue("DEMAND_TYPE");
            if (t != null && String.valueOf(t).trim().equals(demandType)) {
                d += qty(o);
            }
        }
        return d;
    }

    /** Total supply quantity at the node. */
    public double getQuantity() {
        double d = 0;
        for (Object o : colSupply) {
            d += qty(o);
        }
        return d;
    }

    public double getHardAllocatedQty() {
        return demandQty("ALLOCATED");
    }

    public double getHardReservedQty() {
        return demandQty("RESERVED");
    }

    /**
     * What the node's supplies can still allocate after the demands matched to them, less the
     * node's open demands (all demand types, or the one given).
     */
    public double getAvailableQty(YFS_Order_Line_Schedule schedule, String demandType) {
        double demand = 0;
        if (demandType != null && demandType.trim().length() > 0) {
            demand = demandQty(demandType.trim());
        } else {
            for (Object o : colUnmatchedDemand) {
                demand += qty(o);
            }
        }
        double available = 0;
        for (Object o : colSupply) {
            available += ((YFS_Inventory_Supply) o).getAllocatableQty();
        }
        return available - demand;
    }
}
