/*
 * Converts capacity override attributes between the caller's units and the resource pool's units.
 * On input, readXML first converts positive capacities into the pool's matching unit of measure.
 * Then, if the pool transacts in work days and the unit is time-based, it converts them from work
 * days into that unit before the superclass reads the element. On output, getXML does the reverse,
 * turning stored time-based capacities back into work days. Capacity attributes are found by name,
 * taking every XML attribute ending in "Capacity".
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Capcty_Override;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.uom.UOMHelper;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.ysc.business.resourceplanning.YSCResourcePlanningCommon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class YFS_Res_Pool_Capcty_OverrideImpl extends YFS_Res_Pool_Capcty_Override {

	/**
	 * A blank UOM is never time-based. Otherwise the UOM's type is looked up and must equal
	 * "TIME".
	 */
	private boolean isTimeBasedCapacityUom(String sCapacityUOM){
		if(!YFCCommon.isVoid(sCapacityUOM)){
			UOMHelper oUOMHelper = new UOMHelper();
			if(YFCCommon.equals(oUOMHelper.getUOMTypeForUOM((YFSContext)getDBContext(), sCapacityUOM), "TIME")){
				return true;
			}
		}
		return false;
	}
	
	public YFS_Res_Pool_Capcty_Override readXML(YFCElement element) {
		YFS_Res_Pool oResPool = getResourcePool();
		
		YSCResourcePlanningCommon oResourceCommon = new YSCResourcePlanningCommon();
		String sResPoolCapUOM = oResPool.getResPoolUOMForUOM(element.getAttribute("CapacityUnitOfMeasure"));
		// When the pool has no mapped UOM, or it already matches the input UOM, capacities and the
		// UOM attribute are left as given.
		if(YFCObject.isVoid(sResPoolCapUOM) || YFCObject.equals(sResPoolCapUOM, element.getAttribute("CapacityUnitOfMeasure"))){
		}
		else{
			UOMHelper oUOMHelper = new UOMHelper();
			for(Iterator oIter = getCapacityAttributeNames().iterator(); oIter.hasNext();){
				String sCapacityXMLName = (String)oIter.next();
				// Only capacities present and greater than zero are converted, so zero and
				// negative values pass through unchanged.
				if(element.hasAttribute(sCapacityXMLName) && (!YFCDoubleUtils.lessThanEqualTo(element.getDoubleAttribute(sCapacityXMLName), 0.0))){
					double dCapacity = oUOMHelper.convertUOM(element.getAttribute("CapacityUnitOfMeasure"), sResPoolCapUOM, element.getDoubleAttribute(sCapacityXMLName), (YFSContext)getDBContext());
					element.setAttribute(sCapacityXMLName, dCapacity);
				}
			}
			
			// The UOM is rewritten only after every capacity is converted, because each conversion
			// reads the original UOM from the element.
			element.setAttribute("CapacityUnitOfMeasure", sResPoolCapUOM);
		}
		
		//Capacities given in work days are converted to the capacity unit of measure.
		if(oResPool.transactInWorkDay() && this.isTimeBasedCapacityUom(element.getAttribute("CapacityUnitOfMeasure"))){
			for(Iterator oIter = getCapacityAttributeNames().iterator(); oIter.hasNext();){
				String sCapacityXMLName = (String)oIter.next();
				if(element.hasAttribute(sCapacityXMLName) && (!YFCDoubleUtils.lessThanEqualTo(element.getDoubleAttribute(sCapacityXMLName), 0.0))){
					YFSContext oCtx = (YFSContext)getDBContext();
					double dCapacity = oResourceCommon.convertFromWorkDayToUOM(oCtx, oResPool, element.getDoubleAttribute(sCapacityXMLName), element.getAttribute("CapacityUnitOfMeasure"));
					element.setAttribute(sCapacityXMLName, dCapacity);
				}
			}
		}
		return super.readXML(element);
	}
	
	public YFCElement getXML(YFCDocument doc, YFCElement template, String elementName)
	{
		YFCElement element = super.getXML(doc, template, elementName);
		massageOutputXMLForWorkDayConversion(element);
		return element;
	}
	
	/**
	 * Any XML attribute whose name ends in "Capacity" counts as a capacity, whatever its prefix.
	 */
	private List getCapacityAttributeNames(){
		List oAttrNames = new ArrayList();
		for (Iterator oIter = getXMLAttributeNames().iterator();oIter.hasNext();){
			String sAttrName = (String)oIter.next();
			if(sAttrName.endsWith("Capacity")){
				oAttrNames.add(sAttrName);
			}
		}
		return oAttrNames;
	}

	private void massageOutputXMLForWorkDayConversion(YFCElement element){
		YFS_Res_Pool oResPool = getResourcePool();
		// The stored UOM is used here, not the element's attribute. Blank, zero and negative
		// capacities are left as they are.
		if(oResPool.transactInWorkDay() && this.isTimeBasedCapacityUom(this.getUom())){
			for(Iterator oIter = getCapacityAttributeNames().iterator(); oIter.hasNext();){
				String sCapacityXMLName = (String)oIter.next();
				if(element.hasAttribute(sCapacityXMLName) && (!YFCObject.isVoid(element.getAttribute(sCapacityXMLName))) && (!YFCDoubleUtils.lessThanEqualTo(element.getDoubleAttribute(sCapacityXMLName), 0.0))){
					YFSContext oCtx = (YFSContext)getDBContext();
					YSCResourcePlanningCommon oResourceCommon = new YSCResourcePlanningCommon();
					double dCapacity = oResourceCommon.convertFromUOMToWorkDay(oCtx, oResPool, element.getDoubleAttribute(sCapacityXMLName), this.getUom());
					element.setAttribute(sCapacityXMLName, dCapacity);
				}
			}
		}
	}
}
