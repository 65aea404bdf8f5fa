/*
 * Inherits all behaviour from its superclass and adds none.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Classification_Consumption_Pattern_Header;

public class YFS_Classification_Consumption_Pattern_HeaderImpl extends YFS_Classification_Consumption_Pattern_Header
{
	
}
