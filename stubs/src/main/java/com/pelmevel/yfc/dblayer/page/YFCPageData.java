// Stand-in for the host platform: one page of a list.
package com.pelmevel.yfc.dblayer.page;

import java.util.List;

public class YFCPageData {
    private final int pageNumber;
    private final int pageSize;
    private final int totalRecords;
    private final List<?> records;

    public YFCPageData(int pageNumber, int pageSize, int totalRecords, List<?> records) {
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
        this.totalRecords = totalRecords;
        this.records = records;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getTotalNumberOfRecords() {
        return totalRecords;
    }

    public int getTotalNumberOfPages() {
        return pageSize <= 0 ? 1 : Math.max(1, (totalRecords + pageSize - 1) / pageSize);
    }

    public boolean isFirstPage() {
        return pageNumber <= 1;
    }

    public boolean isLastPage() {
        return pageNumber >= getTotalNumberOfPages();
    }

    public List<?> getRecords() {
        return records;
    }
}
