/*
 * Inherits all behaviour from its superclass and adds none.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Inv_Avail_Safety_Factor;

public class YFS_Inv_Avail_Safety_FactorImpl extends YFS_Inv_Avail_Safety_Factor	{
	
}
