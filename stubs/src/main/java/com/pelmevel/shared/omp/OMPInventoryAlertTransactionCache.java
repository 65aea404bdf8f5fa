// Stand-in for the host platform: the inventory alert details of a transaction (kept here and written to the database).
package com.pelmevel.shared.omp;

import com.pelmevel.shared.dbclasses.INV_Inventory_Alert_Detail_RelationshipDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Alert_DetailDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_AlertsDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Alert_Detail;
import com.pelmevel.shared.dbi.YFS_Inventory_Alerts;
import com.pelmevel.shared.ycp.YCPLookup;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OMPInventoryAlertTransactionCache {
    private final YFSContext ctx;
    /** alert key -> detail key -> detail. */
    private final Map<String, Map<String, YFS_Inventory_Alert_Detail>> details = new LinkedHashMap<String, Map<String, YFS_Inventory_Alert_Detail>>();

    public OMPInventoryAlertTransactionCache(YFSContext ctx) {
        this.ctx = ctx;
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o).trim();
    }

    private Map<String, YFS_Inventory_Alert_Detail> of(String alertKey) {
        Map<String, YFS_Inventory_Alert_Detail> m = details.get(alertKey);
        if (m == null) {
            m = new LinkedHashMap<String, YFS_Inventory_Alert_Detail>();
            details.put(alertKey, m);
        }
        return m;
    }

    private static String detailKey(YFCEntity d) {
        String k = str(d.getValue("INVENTORY_ALERT_DETAIL_KEY"));
        return k.length() > 0 ? k : "new@" + System.identityHashCode(d);
    }

    public void addInventoryAlertDetail(YFS_Inventory_Alert_Detail detail) {
        of(str(detail.getValue("INVENTORY_ALERT_KEY"))).put(detailKey(detail), detail);
    }

    /** Writes the detail (insert when it is not yet in the database, else update) and keeps it. */
    public void upsertInventoryAlertDetail(YFS_Inventory_Alert_Detail detail) {
        YFCEntityDBHome home = YFS_Inventory_Alert_DetailDBHome.getInstance();
        if (detail.isFromDB()) {
            home.update(ctx, detail);
        } else {
            home.insert(ctx, detail);
        }
        addInventoryAlertDetail(detail);
    }

    public void deleteInventoryAlertDetails(List list) {
        if (list == null) {
            return;
        }
        YFCEntityDBHome home = YFS_Inventory_Alert_DetailDBHome.getInstance();
        for (Object o : list) {
            YFS_Inventory_Alert_Detail d = (YFS_Inventory_Alert_Detail) o;
            of(str(d.getValue("INVENTORY_ALERT_KEY"))).remove(detailKey(d));
            if (d.isFromDB()) {
                home.delete(ctx, d);
            }
        }
    }

    /** The details of the alert: those of the database and those added in this transaction. */
    public List<YFS_Inventory_Alert_Detail> getInventoryAlertDetailList(YFS_Inventory_Alerts alert) {
        String alertKey = str(alert.getValue("INVENTORY_ALERT_KEY"));
        Map<String, YFS_Inventory_Alert_Detail> m = of(alertKey);
        for (Object o : YCPLookup.list(ctx, YFS_Inventory_Alert_DetailDBHome.getInstance(), "INVENTORY_ALERT_KEY",
                alertKey)) {
            YFS_Inventory_Alert_Detail d = (YFS_Inventory_Alert_Detail) o;
            if (!m.containsKey(detailKey(d))) {
                m.put(detailKey(d), d);
            }
        }
        return new ArrayList<YFS_Inventory_Alert_Detail>(m.values());
    }

    /** The alerts this alert procures from (through the detail relationships). */
    public Collection<YFS_Inventory_Alerts> getProcureFromInventoryAlerts(YFS_Inventory_Alerts alert) {
        List<YFS_Inventory_Alerts> l = new ArrayList<YFS_Inventory_Alerts>();
        for (Object o : YCPLookup.list(ctx, INV_Inventory_Alert_Detail_RelationshipDBHome.getInstance(),
                "INVENTORY_ALERT_KEY", str(alert.getValue("INVENTORY_ALERT_KEY")))) {
            String other = str(((YFCEntity) o).getValue("PROCURE_FROM_ALERT_KEY"));
            Object a = YCPLookup.first(ctx, YFS_Inventory_AlertsDBHome.getInstance(), "INVENTORY_ALERT_KEY", other);
            if (a != null && !l.contains(a)) {
                l.add((YFS_Inventory_Alerts) a);
            }
        }
        return l;
    }

    /** The alert details this detail procures from (through the detail relationships). */
    public List<YFS_Inventory_Alert_Detail> getProcuredFromAlertDetails(YFS_Inventory_Alert_Detail detail) {
        List<YFS_Inventory_Alert_Detail> l = new ArrayList<YFS_Inventory_Alert_Detail>();
        for (Object o : YCPLookup.list(ctx, INV_Inventory_Alert_Detail_RelationshipDBHome.getInstance(),
                "INVENTORY_ALERT_DETAIL_KEY", str(detail.getValue("INVENTORY_ALERT_DETAIL_KEY")))) {
            String other = str(((YFCEntity) o).getValue("PROCURE_FROM_ALERT_DETAIL_KEY"));
            Object d = YCPLookup.first(ctx, YFS_Inventory_Alert_DetailDBHome.getInstance(),
                    "INVENTORY_ALERT_DETAIL_KEY", other);
            if (d != null) {
                l.add((YFS_Inventory_Alert_Detail) d);
            }
        }
        return l;
    }
}
