// Stand-in for the host platform: the client of the inventory visibility service. The stand-in keeps the service's
// supplies (SIV_SUPPLY), demands and reservations (SIV_DEMAND) in its database; below phase 2.3 the service answers
// from the platform's supply, and below phase 2.2 from its demand.
package com.pelmevel.shared.siv;

import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Reservation;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.inv.YFS_INVENTORY_UPDATE_STRUCT;
import com.pelmevel.shared.siv.reservations.ReservationQtyTrackProxy;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dblayer.YFCDBException;
import com.pelmevel.yfc.dblayer.YFCDBValues;
import com.pelmevel.yfc.util.YFCException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SIVIntegrationManager {
    private static final String SUPPLY_OF_TYPE = "SELECT SUM(QUANTITY) FROM SIV_SUPPLY WHERE ITEM_IDENTIFIER = ? AND SHIPNODE_KEY = ? AND SUPPLY_TYPE = ?";

    private interface Rows<T> {
        T read(ResultSet rs) throws SQLException;
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o).trim();
    }

    /** Runs the SQL with the values bound; reads its rows when given a reader. */
    private static <T> T sql(YFSContext ctx, Rows<T> rows, String sql, Object... binds) {
        try (PreparedStatement ps = ctx.getConnection().prepareStatement(sql)) {
            for (int i = 0; i < binds.length; i++) {
                YFCDBValues.bind(ps, i + 1, binds[i]);
            }
            if (rows == null) {
                ps.executeUpdate();
                return null;
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rows.read(rs);
            }
        } catch (SQLException e) {
            throw new YFCDBException(e.getMessage(), e);
        }
    }

    private static double sum(YFSContext ctx, String sql, Object... binds) {
        return sql(ctx, rs -> rs.next() ? rs.getDouble(1) : 0, sql, binds);
    }

    /** The columns of the platform's rows of the table and its additional table, with their item's identifier. */
    private static String platform(String table, String columns) {
        return "(SELECT T.*, TRIM(I.ORGANIZATION_CODE)||':'||TRIM(I.ITEM_ID)||':'||TRIM(I.PRODUCT_CLASS)||':'||TRIM(I.UOM)"
                + " ITEM_IDENTIFIER FROM (SELECT " + columns + " FROM " + table + " UNION ALL SELECT " + columns + " FROM " + table
                + "_ADDNL) T, YFS_INVENTORY_ITEM I WHERE T.INVENTORY_ITEM_KEY = I.INVENTORY_ITEM_KEY)";
    }

    public void updateSupply(YFSContext ctx, YFS_Inventory_Supply supply, double changeQty, String availabilityType,
            boolean lock, YFS_INVENTORY_MAIN_STRUCT inv, boolean canGoNegative) {
        String item = inv.getInvItemIdentifier();
        String node = supply.getShipnode_Key();
        if (!canGoNegative && sum(ctx, SUPPLY_OF_TYPE, item, node, supply.getSupply_Type()) + changeQty < 0) {
            YFCException ex = new YFCException("INV10012");
            ex.setAttribute("ShipNode", node);
            ex.setAttribute("Quantity", String.valueOf(changeQty));
            throw ex;
        }
        sql(ctx, null, "INSERT INTO SIV_SUPPLY (SIV_SUPPLY_KEY, ITEM_IDENTIFIER, SHIPNODE_KEY, SUPPLY_TYPE, AVAILABILITY_TYPE, ETA,"
                + " SHIP_BY_DATE, QUANTITY) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", ctx.getNewKey(), item, node, supply.getSupply_Type(),
                availabilityType, supply.getEta(), supply.getShip_By_Date(), changeQty);
    }

    public void updateDemand(YFSContext ctx, YFS_INVENTORY_MAIN_STRUCT inv, YFS_Inventory_Demand demand, double changeQty) {
        sql(ctx, null, "INSERT INTO SIV_DEMAND (SIV_DEMAND_KEY, ITEM_IDENTIFIER, SHIPNODE_KEY, QUANTITY) VALUES (?, ?, ?, ?)",
                ctx.getNewKey(), inv.getInvItemIdentifier(), demand.getShipnode_Key(), changeQty);
    }

    /** An absolute adjustment: the node's supply of that type becomes the quantity, which turns into the change made. */
    public void updateSupplyForAbsQty(YFSContext ctx, YFS_INVENTORY_UPDATE_STRUCT upd) {
        YFS_Inventory_Supply supply = upd.oPassedToSupply;
        upd.dQuantity -= sum(ctx, SUPPLY_OF_TYPE, upd.oInv.getInvItemIdentifier(), supply.getShipnode_Key(), supply.getSupply_Type());
        updateSupply(ctx, supply, upd.dQuantity, supply.getAvailability_Type(), false, upd.oInv, true);
    }

    /** Reserves what the node has, up to the reservation's quantity. */
    public ReservationQtyTrackProxy createReservation(YFSContext ctx, YFS_Inventory_Reservation reservation,
            YFS_INVENTORY_MAIN_STRUCT inv) {
        String node = reservation.getShipnode_Key();
        double available = 0;
        for (YFS_Inventory_Supply s : supplies(ctx, inv)) {
            available += node.equals(s.getShipnode_Key()) ? s.getQuantity() : 0;
        }
        double qty = Math.max(0, Math.min(reservation.getQuantity(), available));
        String id = ctx.getNewKey();
        sql(ctx, null, "INSERT INTO SIV_DEMAND (SIV_DEMAND_KEY, RESERVATION_ID, ITEM_IDENTIFIER, ITEM_ID, PRODUCT_CLASS, UOM,"
                + " SHIPNODE_KEY, SEGMENT, SEGMENT_TYPE, QUANTITY) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", id,
                reservation.getReservation_Id(), inv.getInvItemIdentifier(), inv.sItemId, inv.sProductClass, inv.sUOM, node,
                reservation.getSegment(), reservation.getSegment_Type(), qty);
        return reservations(ctx, "SIV_DEMAND_KEY", id).get(0);
    }

    /** The service's reservations whose column has the value. */
    private static List<ReservationQtyTrackProxy> reservations(YFSContext ctx, String column, String value) {
        return sql(ctx, rs -> {
            List<ReservationQtyTrackProxy> l = new ArrayList<ReservationQtyTrackProxy>();
            while (rs.next()) {
                l.add(new ReservationQtyTrackProxy(new ReservationQtyTrackProxy.ReservationOutput(rs.getString("SIV_DEMAND_KEY"),
                        str(rs.getString("RESERVATION_ID")), str(rs.getString("ITEM_ID")), str(rs.getString("PRODUCT_CLASS")),
                        str(rs.getString("UOM")), str(rs.getString("SHIPNODE_KEY")), str(rs.getString("SEGMENT")),
                        str(rs.getString("SEGMENT_TYPE"))), rs.getDouble("QUANTITY")));
            }
            return l;
        }, "SELECT * FROM SIV_DEMAND WHERE ITEM_ID IS NOT NULL AND " + column + " = ? ORDER BY SIV_DEMAND_KEY", value);
    }

    public ReservationQtyTrackProxy getReservationById(YFSContext ctx, String id) {
        List<ReservationQtyTrackProxy> l = reservations(ctx, "SIV_DEMAND_KEY", id);
        return l.isEmpty() ? null : l.get(0);
    }

    public List<ReservationQtyTrackProxy> getReservationsByReference(YFSContext ctx, String reference) {
        return reservations(ctx, "RESERVATION_ID", reference);
    }

    public void patchReservation(YFSContext ctx, String id, double newQty) {
        sql(ctx, null, "UPDATE SIV_DEMAND SET QUANTITY = ? WHERE SIV_DEMAND_KEY = ?", newQty, id);
    }

    public void deleteReservation(YFSContext ctx, String id) {
        sql(ctx, null, "DELETE FROM SIV_DEMAND WHERE SIV_DEMAND_KEY = ?", id);
    }

    /** Reservations made before the move to the service count only when siv.considerGIVDataForBC is Y. */
    public boolean considerGIVDataForBC() {
        return "Y".equals(SIVIntegrationUtil.fetchProp(null, "considerGIVDataForBC", "N"));
    }

    /**
     * The item's supplies by node, type and dates, earliest first, each less the node's demand and reservations that
     * the earlier ones did not cover.
     */
    private static List<YFS_Inventory_Supply> supplies(YFSContext ctx, YFS_INVENTORY_MAIN_STRUCT inv) {
        double phase = INVFactory.getInstance().getInventoryVisibilityIntegrationPhase(ctx, inv.getInvItemOrg());
        String item = inv.getInvItemIdentifier();
        Map<String, Double> demand = sql(ctx, rs -> {
            Map<String, Double> m = new HashMap<String, Double>();
            while (rs.next()) {
                m.put(rs.getString(1), rs.getDouble(2));
            }
            return m;
        }, "SELECT SHIPNODE_KEY, SUM(QUANTITY) FROM " + (phase >= 2.2 ? "SIV_DEMAND" : platform("YFS_INVENTORY_DEMAND", "INVENTORY_ITEM_KEY, SHIPNODE_KEY, QUANTITY"))
                + " WHERE ITEM_IDENTIFIER = ? GROUP BY SHIPNODE_KEY", item);
        return sql(ctx, rs -> {
            List<YFS_Inventory_Supply> l = new ArrayList<YFS_Inventory_Supply>();
            while (rs.next()) {
                YFS_Inventory_Supply s = (YFS_Inventory_Supply) YFS_Inventory_SupplyDBHome.getInstance().getObjectFromRS(ctx, rs);
                double used = Math.max(0, Math.min(s.getQuantity(), demand.getOrDefault(s.getShipnode_Key(), 0.0)));
                demand.put(s.getShipnode_Key(), demand.getOrDefault(s.getShipnode_Key(), 0.0) - used);
                s.setQuantity(s.getQuantity() - used);
                s.setValue("INVENTORY_ITEM_KEY", item);
                l.add(s);
            }
            return l;
        }, "SELECT SHIPNODE_KEY, SUPPLY_TYPE, AVAILABILITY_TYPE, ETA, SHIP_BY_DATE, SUM(QUANTITY) QUANTITY FROM "
                + (phase >= 2.3 ? "SIV_SUPPLY" : platform("YFS_INVENTORY_SUPPLY",
                        "INVENTORY_ITEM_KEY, SHIPNODE_KEY, SUPPLY_TYPE, AVAILABILITY_TYPE, ETA, SHIP_BY_DATE, QUANTITY")) + " WHERE ITEM_IDENTIFIER = ?"
                + " GROUP BY SHIPNODE_KEY, SUPPLY_TYPE, AVAILABILITY_TYPE, ETA, SHIP_BY_DATE ORDER BY SHIPNODE_KEY, ETA", item);
    }

    /** The node availability of each item (keyed by item identifier), as its supplies less demand and reservations. */
    public Map<String, List<YFS_Inventory_Supply>> getNodeAvailabilityAsSupply(YFSContext ctx,
            Collection<YFS_INVENTORY_MAIN_STRUCT> invs) {
        Map<String, List<YFS_Inventory_Supply>> map = new HashMap<String, List<YFS_Inventory_Supply>>();
        for (YFS_INVENTORY_MAIN_STRUCT inv : invs) {
            map.put(inv.getInvItemIdentifier(), supplies(ctx, inv));
        }
        return map;
    }
}
