/*
 * Subclass of the inventory demand detail view entity that adds no behavior.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Invtdmddtl_Vw;

public class YFS_Invtdmddtl_VwImpl
    extends YFS_Invtdmddtl_Vw
{

}
