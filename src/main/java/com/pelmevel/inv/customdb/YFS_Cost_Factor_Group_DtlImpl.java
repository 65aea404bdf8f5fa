/*
 * Rounds Cost to six decimal places in the XML output when the template asks for Cost, and
 * otherwise returns the superclass output untouched.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Cost_Factor_Group_Dtl;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCDoubleUtils;

public class YFS_Cost_Factor_Group_DtlImpl extends YFS_Cost_Factor_Group_Dtl
{

	@Override
	public YFCElement getXML(YFCDocument oDoc, YFCElement template, String sElementName)
	{
		YFCElement retval = super.getXML(oDoc, template, sElementName);
		if(template != null && template.hasAttribute("Cost"))
		{
			// Cost is read as a String and parsed. For example, 12.3456789 is written as
			// 12.345679.
			retval.setDoubleAttribute("Cost", YFCDoubleUtils.roundOff(new Double((String)this.getAttribute("Cost")).doubleValue(), 6));
		}
		return retval;
	}
}
