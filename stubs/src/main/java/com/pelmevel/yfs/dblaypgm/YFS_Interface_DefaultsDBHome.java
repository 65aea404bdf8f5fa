// Stand-in for the host platform: home of YFS_INTERFACE_DEFAULTS, the field layouts of interface records.
package com.pelmevel.yfs.dblaypgm;

import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class YFS_Interface_DefaultsDBHome extends YFSDBHome<YFS_Interface_DefaultsDBHome.Row, YFS_Interface_DefaultsDBHome.Row> {
    /** A row: the layout of one field of one record type. */
    public static class Row extends YFCEntity<Row> {
    }

    private static final YFS_Interface_DefaultsDBHome instance = new YFS_Interface_DefaultsDBHome();

    public static YFS_Interface_DefaultsDBHome getInstance() {
        return instance;
    }

    protected YFS_Interface_DefaultsDBHome() {
        super("YFS_INTERFACE_DEFAULTS", new String[] { "INTERFACE_DEFAULTS_KEY" }, Row.class);
    }

    static String key(String recordType, String fieldName) {
        return (recordType == null ? "" : recordType.trim()) + "|" + (fieldName == null ? "" : fieldName.trim().toLowerCase());
    }

    /**
     * The field layouts of an interface type for a ship node (rows with a blank node apply to all
     * nodes; a node's own row wins), keyed by record type and field name.
     */
    public Map getInterfaceDefaults(YFCDBContext ctx, String interfaceType, String shipNode, int maxRows) {
        PLTQueryBuilder q = new PLTQueryBuilder(this);
        q.appendString("INTERFACE_TYPE", "=", interfaceType);
        q.appendAND().appendOpenParenthesis().appendString("NODE", "=", shipNode).appendOR().appendVoid("NODE").appendCloseParenthesis();
        q.appendOrderBy("NODE");
        List<Row> rows = listWithWhere(ctx, q, maxRows);
        Map<String, YFCEntity> m = new LinkedHashMap<String, YFCEntity>();
        for (Row r : rows) {
            String k = key((String) r.getValue("RECORD_TYPE"), (String) r.getValue("FIELD_NAME"));
            String node = (String) r.getValue("NODE");
            if (!m.containsKey(k) || (node != null && node.trim().length() > 0)) m.put(k, r);
        }
        return m;
    }
}
