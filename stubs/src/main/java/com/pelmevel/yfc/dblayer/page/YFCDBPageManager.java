// Stand-in for the host platform: reads one page of rows.
package com.pelmevel.yfc.dblayer.page;

import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;

import java.util.List;

public class YFCDBPageManager {
    public static final int DEFAULT_PAGE_SIZE = 50;

    /**
     * Reads the page that the Paginate element asks for (PageNumber from 1, PageSize) into the list,
     * in the order of the OrderBy element.
     */
    public static YFCPageData getPage(YFCDBContext ctx, YFCEntityDBHome home, List out, PLTQueryBuilder where,
                                      YFCElement paginate, YFCElement orderBy, Object extra) {
        int pageNumber = Math.max(1, intAttr(paginate, "PageNumber", 1));
        int pageSize = intAttr(paginate, "PageSize", DEFAULT_PAGE_SIZE);
        if (pageSize <= 0) pageSize = DEFAULT_PAGE_SIZE;
        int total = home.countWithWhere(ctx, where);
        home.listWithWhere(ctx, where, home.getOrderByClause(orderBy), out, (pageNumber - 1) * pageSize, pageSize);
        return new YFCPageData(pageNumber, pageSize, total, out);
    }

    private static int intAttr(YFCElement e, String name, int dflt) {
        if (e == null) return dflt;
        String v = e.getAttribute(name);
        if (v == null || v.trim().length() == 0) return dflt;
        return Integer.parseInt(v.trim());
    }

    /** Writes the page information as attributes of the root. */
    public static void formPageOutput(YFCDBContext ctx, YFCPageData page, YFCDocument doc, YFCElement root) {
        root.setAttribute("PageNumber", String.valueOf(page.getPageNumber()));
        root.setAttribute("PageSize", String.valueOf(page.getPageSize()));
        root.setAttribute("TotalNumberOfRecords", String.valueOf(page.getTotalNumberOfRecords()));
        root.setAttribute("TotalNumberOfPages", String.valueOf(page.getTotalNumberOfPages()));
        root.setAttribute("IsFirstPage", page.isFirstPage() ? "Y" : "N");
        root.setAttribute("IsLastPage", page.isLastPage() ? "Y" : "N");
    }
}
