/*
 * Finds which XML attribute of this record holds a given capacity UOM type value and returns that
 * attribute's name with its "UOMType" part removed, or null when none matches.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Capacity_Uom_Type;
import com.pelmevel.yfc.core.YFCObject;

import java.util.Iterator;

public class YFS_Capacity_Uom_TypeImpl extends YFS_Capacity_Uom_Type {
	
	@Override
	public String getResPoolConsmptnDtlXMLName(String sCapacityUomType){
		String sXmlName = null;
		Iterator iter = this.getXMLAttributeNames().iterator();	
		while(iter.hasNext()){
			String sCurrentAttrName = (String)iter.next();
			// The loop does not break, so the last matching attribute wins.
			if (YFCObject.equals((Object)this.getAttrForXMLName(sCurrentAttrName),(Object)sCapacityUomType)){
				sXmlName = sCurrentAttrName;
			}
		}
		return massageXMLName(sXmlName);
	}
	private String massageXMLName(String sXMLName) {
		if (!YFCObject.isVoid(sXMLName)) {
			// The first "U" is taken as the start of "UOMType". For example, "DockUOMType" gives
			// "Dock" plus an empty tail, so "Dock".
			int iIndex = sXMLName.indexOf("U");
			String sBegin = sXMLName.substring(0, iIndex);
			String sEnd =
				sXMLName.substring(
					iIndex + "UOMType".length(),
					sXMLName.length());
			return sBegin.concat(sEnd);
		}

		return null;
	}
}
