// Stand-in for the host platform: the catalog's item manager, reading YFS_ITEM.
package com.pelmevel.shared.ycm;

import com.pelmevel.shared.dbclasses.YFS_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Kit_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.ycp.YCPLookup;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dom.YFCElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class YCMItemFactory {

    /** The catalog organization of an organization (its own code when it names none). */
    String getCatalogOrg(YFSContext ctx, String orgCode) {
        YFS_Organization org = (YFS_Organization) YCPLookup.first(ctx, YFS_OrganizationDBHome.getInstance(),
                "ORGANIZATION_CODE", orgCode);
        if (org != null) {
            Object cat = org.getValue("CATALOG_ORGANIZATION_CODE");
            if (cat != null && String.valueOf(cat).trim().length() > 0) {
                return String.valueOf(cat).trim();
            }
        }
        return orgCode;
    }

    /** The item of the organization's catalog with the id and unit of measure; null when there is none. */
    public YFS_Item getItemDetails(YFSContext ctx, String orgCode, String itemId, String productClass, String uom) {
        if (isVoid(itemId)) {
            return null;
        }
        YCMTransactionCache cache = YCMFactory.getInstance().getCache(ctx);
        YFS_Item item = cache.getItem(orgCode, itemId, uom);
        if (item != null) {
            return item;
        }
        item = (YFS_Item) YCPLookup.first(ctx, YFS_ItemDBHome.getInstance(), "ORGANIZATION_CODE", orgCode, "ITEM_ID",
                itemId, "UOM", voidToNull(uom));
        if (item == null) {
            String catOrg = getCatalogOrg(ctx, orgCode);
            if (catOrg != null && !catOrg.equals(orgCode)) {
                item = (YFS_Item) YCPLookup.first(ctx, YFS_ItemDBHome.getInstance(), "ORGANIZATION_CODE", catOrg,
                        "ITEM_ID", itemId, "UOM", voidToNull(uom));
            }
        }
        if (item != null) {
            cache.addItemToMaps(item);
        }
        return item;
    }

    /**
     * The item by id (as the 5-argument form) or, when no id is given, by its global item id in the
     * organization's catalog.
     */
    public YFS_Item getItemDetails(YFSContext ctx, String orgCode, String itemId, String productClass, String uom,
            String itemKey, String globalItemId, String arg8, String arg9) {
        if (!isVoid(itemId)) {
            return getItemDetails(ctx, orgCode, itemId, productClass, uom);
        }
        if (!isVoid(itemKey)) {
            return (YFS_Item) YCPLookup.first(ctx, YFS_ItemDBHome.getInstance(), "ITEM_KEY", itemKey.trim());
        }
        if (isVoid(globalItemId)) {
            return null;
        }
        YFS_Item item = (YFS_Item) YCPLookup.first(ctx, YFS_ItemDBHome.getInstance(), "ORGANIZATION_CODE", orgCode,
                "GLOBAL_ITEM_ID", globalItemId.trim());
        if (item == null) {
            item = (YFS_Item) YCPLookup.first(ctx, YFS_ItemDBHome.getInstance(), "ORGANIZATION_CODE",
                    getCatalogOrg(ctx, orgCode), "GLOBAL_ITEM_ID", globalItemId.trim());
        }
        return item;
    }

    /** Input attributes that steer the list rather than filter it. */
    private static final java.util.Set<String> CONTROL_ATTRS = new java.util.HashSet<String>(java.util.Arrays.asList(
            "GetUnpublishedItems", "ExcludeItemsInPriceList", "ExcludeChildItemsOfModelItems", "IgnoreInvalidItems",
            "MaximumRecords", "CallingOrganizationCode"));

    /**
     * Items that match the filter: each attribute of the filter element (and of its child groups) that
     * names a YFS_ITEM column (UnitOfMeasure is UOM), in the catalog of OrganizationCode or of the
     * CallingOrganizationCode; with Components/Component, the kit items holding that component.
     */
    public List getItemListObjects(YFSContext ctx, YFCElement filter, Object template) {
        List<String> args = new ArrayList<String>();
        if (filter == null) {
            return new ArrayList();
        }
        YFS_ItemDBHome home = YFS_ItemDBHome.getInstance();
        addFilter(ctx, home, filter, args);
        for (Iterator it = filter.getChildren().iterator(); it.hasNext();) {
            YFCElement group = (YFCElement) it.next();
            if (!"Components".equals(group.getTagName())) {
                addFilter(ctx, home, group, args);
            }
        }
        String calling = filter.getAttribute("CallingOrganizationCode");
        if (!args.contains("ORGANIZATION_CODE") && !isVoid(calling)) {
            args.add("ORGANIZATION_CODE");
            args.add(getCatalogOrg(ctx, calling.trim()));
        }
        List items = YCPLookup.list(ctx, home, args.toArray(new String[0]));
        YFCElement comps = filter.getChildElement("Components");
        YFCElement comp = comps == null ? null : comps.getChildElement("Component");
        if (comp == null || isVoid(comp.getAttribute("ComponentItemKey"))) {
            return items;
        }
        List kits = new ArrayList();
        java.util.Set<String> parentKeys = new java.util.HashSet<String>();
        for (Object k : YCPLookup.list(ctx, YFS_Kit_ItemDBHome.getInstance(), "COMPONENT_ITEM_KEY",
                comp.getAttribute("ComponentItemKey").trim())) {
            Object parent = ((YFCEntity) k).getValue("ITEM_KEY");
            if (parent != null) {
                parentKeys.add(String.valueOf(parent).trim());
            }
        }
        for (Object i : items) {
            Object key = ((YFCEntity) i).getValue("ITEM_KEY");
            if (key != null && parentKeys.contains(String.valueOf(key).trim())) {
                kits.add(i);
            }
        }
        return kits;
    }

    private static void addFilter(YFSContext ctx, YFS_ItemDBHome home, YFCElement e, List<String> args) {
        for (Map.Entry<String, String> a : e.getAttributes().entrySet()) {
            String attr = a.getKey();
            String val = a.getValue();
            if (CONTROL_ATTRS.contains(attr) || isVoid(val)) {
                continue;
            }
            String col = "UnitOfMeasure".equals(attr) ? "UOM" : YFCEntity.toColumnName(attr);
            if (!args.contains(col) && home.hasColumn(ctx, col)) {
                args.add(col);
                args.add(val.trim());
            }
        }
    }

    /** For every organization whose inventory organization is the one given: that organization's item. */
    public Map getItemsForInventoryOrganizations(YFSContext ctx, String invOrgCode, String itemId, String uom) {
        List orgs = YCPLookup.list(ctx, YFS_OrganizationDBHome.getInstance(), "INVENTORY_ORGANIZATION_CODE", invOrgCode);
        List<String> codes = new ArrayList<String>();
        for (Object o : orgs) {
            codes.add(String.valueOf(((YFS_Organization) o).getValue("ORGANIZATION_CODE")).trim());
        }
        if (!codes.contains(invOrgCode)) {
            codes.add(invOrgCode);
        }
        return getItemsForInventoryOrganizations(ctx, invOrgCode, codes, itemId, uom);
    }

    /** For each organization of the collection: its item with the id and unit of measure (absent when none). */
    public Map getItemsForInventoryOrganizations(YFSContext ctx, String invOrgCode, Collection orgCodes, String itemId,
            String uom) {
        Map<String, YFS_Item> map = new HashMap<String, YFS_Item>();
        if (orgCodes == null) {
            return map;
        }
        for (Object o : orgCodes) {
            String org = (String) o;
            YFS_Item item = getItemDetails(ctx, org, itemId, null, uom);
            if (item != null) {
                map.put(org, item);
            }
        }
        return map;
    }

    /** Adds the item's descriptions under LanguageDescriptionList (the stand-in holds one language). */
    public void addLanguageDescNodes(YFSContext ctx, YFCElement elem, YFS_Item item) {
        addLanguageDescNodes(ctx, elem, item, null);
    }

    public void addLanguageDescNodes(YFSContext ctx, YFCElement elem, YFS_Item item, YFCElement template) {
        if (elem == null || item == null) {
            return;
        }
        YFCElement list = elem.createChild("LanguageDescriptionList");
        YFCElement desc = list.createChild("LanguageDescription");
        desc.setAttribute("Language", "en");
        setIfPresent(desc, "ShortDescription", item.getValue("SHORT_DESCRIPTION"));
        setIfPresent(desc, "Description", item.getValue("DESCRIPTION"));
        setIfPresent(desc, "ExtendedDescription", item.getValue("EXTENDED_DESCRIPTION"));
    }

    private static void setIfPresent(YFCElement e, String attr, Object v) {
        if (v != null) {
            e.setAttribute(attr, String.valueOf(v));
        }
    }

    private static boolean isVoid(String s) {
        return s == null || s.trim().length() == 0;
    }

    private static String voidToNull(String s) {
        return isVoid(s) ? null : s;
    }
}
