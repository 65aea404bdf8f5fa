// Stand-in for the host platform: one date of the availability calendar and the range of entries it covers.
package com.pelmevel.shared.inv;

import com.pelmevel.yfc.date.YDate;

import java.util.ArrayList;
import java.util.List;

public class YFS_INVENTORY_DATE_STRUCT {
    public YDate tDate;
    public int iStart;
    public int iEnd;
    public List colSupplyDates = new ArrayList();
}
