/*
 * Inherits all behaviour from its superclass and adds none.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Classification_Consumption_Pattern_Detail;

public class YFS_Classification_Consumption_Pattern_DetailImpl extends YFS_Classification_Consumption_Pattern_Detail
{
	
}
