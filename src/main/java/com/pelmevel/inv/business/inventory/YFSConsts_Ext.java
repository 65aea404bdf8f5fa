/*
 * Holds six String constants; each is a code with one shared prefix and consecutive numbers, named
 * for a check such as a zero quantity.
 */
package com.pelmevel.inv.business.inventory;

public interface YFSConsts_Ext
{

    public static final String YFS_NO_SHIP_BY_DATE = "YFSI10000";
    public static final String YFS_ZERO_QUANTITY = "YFSI10001";
    public static final String YFS_NO_SHIP_NODE = "YFSI10002";
    public static final String YFS_NO_SUPPLY_TYPE = "YFSI10003";
    public static final String YFS_NO_LOT_NUMBER = "YFSI10004";
    public static final String YFS_NO_FEFO_OR_EXP_DATE = "YFSI10005";
}
