/*
 * Adds nothing to the ownership transfer summary record beyond calling the superclass constructor.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Ownership_Transfer_Summary;

/**
 * @see com.pelmevel.shared.dbi.YFS_Ownership_Transfer_Summary
 */
public class YFS_Ownership_Transfer_SummaryImpl extends YFS_Ownership_Transfer_Summary
{
  public YFS_Ownership_Transfer_SummaryImpl()
  {
    super();
  }

}
