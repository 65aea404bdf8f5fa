// Stand-in for the host platform: the client of the inventory visibility service. The stand-in keeps the service's
// supplies, demands and reservations in this JVM.
package com.pelmevel.shared.siv;

import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Reservation;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.inv.YFS_INVENTORY_UPDATE_STRUCT;
import com.pelmevel.shared.siv.reservations.ReservationQtyTrackProxy;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.util.YFCException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class SIVIntegrationManager {
    private static final AtomicLong SEQ = new AtomicLong();

    /** item identifier -> ship node -> quantity (supply minus demand minus reservations). */
    private final Map<String, Map<String, Double>> available = new HashMap<String, Map<String, Double>>();
    private final Map<String, ReservationQtyTrackProxy> reservations = new LinkedHashMap<String, ReservationQtyTrackProxy>();
    private final Map<String, String> reservationItem = new HashMap<String, String>();

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o).trim();
    }

    private synchronized void add(String item, String node, double qty) {
        Map<String, Double> nodes = available.get(item);
        if (nodes == null) {
            nodes = new LinkedHashMap<String, Double>();
            available.put(item, nodes);
        }
        Double cur = nodes.get(node);
        nodes.put(node, (cur == null ? 0 : cur.doubleValue()) + qty);
    }

    private synchronized double get(String item, String node) {
        Map<String, Double> nodes = available.get(item);
        Double cur = nodes == null ? null : nodes.get(node);
        return cur == null ? 0 : cur.doubleValue();
    }

    public void updateSupply(YFSContext ctx, YFS_Inventory_Supply supply, double changeQty, String availabilityType,
            boolean lock, YFS_INVENTORY_MAIN_STRUCT inv, boolean canGoNegative) {
        String item = inv.getInvItemIdentifier();
        String node = str(supply.getValue("SHIPNODE_KEY"));
        if (!canGoNegative && get(item, node) + changeQty < 0) {
            YFCException ex = new YFCException("INV10012");
            ex.setAttribute("ShipNode", node);
            ex.setAttribute("Quantity", String.valueOf(changeQty));
            throw ex;
        }
        add(item, node, changeQty);
    }

    public void updateDemand(YFSContext ctx, YFS_INVENTORY_MAIN_STRUCT inv, YFS_Inventory_Demand demand, double changeQty) {
        add(inv.getInvItemIdentifier(), str(demand.getValue("SHIPNODE_KEY")), -changeQty);
    }

    /** An absolute adjustment: the supply of the node becomes the quantity of the update. */
    public void updateSupplyForAbsQty(YFSContext ctx, YFS_INVENTORY_UPDATE_STRUCT upd) {
        YFS_INVENTORY_MAIN_STRUCT inv = upd.oInv;
        String item = inv.getInvItemIdentifier();
        String node = upd.sShipNode;
        add(item, node, upd.dQuantity - get(item, node));
    }

    /** Reserves what the node has, up to the reservation's quantity. */
    public ReservationQtyTrackProxy createReservation(YFSContext ctx, YFS_Inventory_Reservation reservation,
            YFS_INVENTORY_MAIN_STRUCT inv) {
        String item = inv.getInvItemIdentifier();
        String node = str(reservation.getValue("SHIPNODE_KEY"));
        Object q = reservation.getValue("QUANTITY");
        double wanted = q == null ? 0 : Double.parseDouble(String.valueOf(q));
        double qty = Math.max(0, Math.min(wanted, get(item, node)));
        String id = "IVR" + SEQ.incrementAndGet();
        ReservationQtyTrackProxy.ReservationOutput out = new ReservationQtyTrackProxy.ReservationOutput(id,
                str(reservation.getValue("RESERVATION_ID")), str(inv.sItemId), str(inv.sProductClass), str(inv.sUOM), node,
                str(reservation.getValue("SEGMENT")), str(reservation.getValue("SEGMENT_TYPE")));
        ReservationQtyTrackProxy p = new ReservationQtyTrackProxy(out, qty);
        synchronized (this) {
            reservations.put(id, p);
            reservationItem.put(id, item);
        }
        add(item, node, -qty);
        return p;
    }

    public synchronized ReservationQtyTrackProxy getReservationById(YFSContext ctx, String id) {
        return id == null ? null : reservations.get(id);
    }

    public synchronized List<ReservationQtyTrackProxy> getReservationsByReference(YFSContext ctx, String reference) {
        List<ReservationQtyTrackProxy> l = new ArrayList<ReservationQtyTrackProxy>();
        for (ReservationQtyTrackProxy p : reservations.values()) {
            if (p.getReservationOutput().getReference().equals(str(reference))) {
                l.add(p);
            }
        }
        return l;
    }

    public synchronized void patchReservation(YFSContext ctx, String id, double newQty) {
        ReservationQtyTrackProxy p = reservations.get(id);
        if (p == null) {
            return;
        }
        add(reservationItem.get(id), p.getReservationOutput().getShipNode(), p.getTrackedQty().doubleValue() - newQty);
        p.setTrackedQty(newQty);
    }

    public synchronized void deleteReservation(YFSContext ctx, String id) {
        ReservationQtyTrackProxy p = reservations.remove(id);
        if (p != null) {
            add(reservationItem.remove(id), p.getReservationOutput().getShipNode(), p.getTrackedQty().doubleValue());
        }
    }

    /** Reservations made before the move to the service count only when siv.considerGIVDataForBC is Y. */
    public boolean considerGIVDataForBC() {
        return "Y".equals(SIVIntegrationUtil.fetchProp(null, "considerGIVDataForBC", "N"));
    }

    /** The node availability of each item, as one on-hand supply per node (keyed by item identifier). */
    public Map<String, List<YFS_Inventory_Supply>> getNodeAvailabilityAsSupply(YFSContext ctx,
            Collection<YFS_INVENTORY_MAIN_STRUCT> invs) {
        Map<String, List<YFS_Inventory_Supply>> map = new HashMap<String, List<YFS_Inventory_Supply>>();
        for (YFS_INVENTORY_MAIN_STRUCT inv : invs) {
            String item = inv.getInvItemIdentifier();
            List<YFS_Inventory_Supply> l = new ArrayList<YFS_Inventory_Supply>();
            Map<String, Double> nodes;
            synchronized (this) {
                nodes = available.get(item) == null ? new HashMap<String, Double>()
                        : new LinkedHashMap<String, Double>(available.get(item));
            }
            for (Map.Entry<String, Double> n : nodes.entrySet()) {
                YFCEntity s = YFS_Inventory_SupplyDBHome.getInstance().newEntity();
                s.setValue("INVENTORY_ITEM_KEY", item);
                s.setValue("SHIPNODE_KEY", n.getKey());
                s.setValue("SUPPLY_TYPE", "ONHAND");
                s.setValue("QUANTITY", n.getValue());
                l.add((YFS_Inventory_Supply) s);
            }
            map.put(item, l);
        }
        return map;
    }
}
