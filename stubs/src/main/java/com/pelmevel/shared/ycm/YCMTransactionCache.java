// Stand-in for the host platform: the catalog's per-transaction cache of items.
package com.pelmevel.shared.ycm;

import com.pelmevel.shared.dbi.YFS_Item;

import java.util.HashMap;
import java.util.Map;

public class YCMTransactionCache {
    private final Map<String, YFS_Item> itemsByKey = new HashMap<String, YFS_Item>();
    private final Map<String, YFS_Item> itemsById = new HashMap<String, YFS_Item>();

    static String idKey(String orgCode, String itemId, String uom) {
        return orgCode + "|" + itemId + "|" + uom;
    }

    public void addItemToMaps(YFS_Item item) {
        if (item == null) {
            return;
        }
        Object key = item.getValue("ITEM_KEY");
        if (key != null) {
            itemsByKey.put(String.valueOf(key).trim(), item);
        }
        itemsById.put(idKey(str(item.getValue("ORGANIZATION_CODE")), str(item.getValue("ITEM_ID")),
                str(item.getValue("UOM"))), item);
    }

    public YFS_Item getItemByKey(String itemKey) {
        return itemKey == null ? null : itemsByKey.get(itemKey.trim());
    }

    public YFS_Item getItem(String orgCode, String itemId, String uom) {
        return itemsById.get(idKey(trim(orgCode), trim(itemId), trim(uom)));
    }

    public void clear() {
        itemsByKey.clear();
        itemsById.clear();
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o).trim();
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }
}
