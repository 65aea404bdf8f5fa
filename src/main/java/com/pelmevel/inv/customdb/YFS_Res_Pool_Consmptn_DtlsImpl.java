/*
 * Extends the stored resource-pool consumption record with values computed at run time. readXML
 * captures a ConsiderSupplementalCapacity flag held only on this object. getXML adds looked-up
 * values to the base element: slot description, order number and document type, work order number,
 * pool and resource ids, and per-secondary-UOM capacity limits. setAdjustCapacity and
 * getAdjustCapacity share oCapacityMap, and getCurrentCapacity adds that adjustment to the stored
 * capacity. Writes fill in a void reservation expiration date before the base insert or update
 * runs.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Order_Header;
import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Consmptn_Dtls;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Secondary_Uom;
import com.pelmevel.shared.dbi.YFS_Service_Slot;
import com.pelmevel.shared.dbi.YFS_Work_Order;
import com.pelmevel.shared.omp.OMPFactory;
import com.pelmevel.shared.vas.VASFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.uom.UOMHelper;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class YFS_Res_Pool_Consmptn_DtlsImpl extends
		YFS_Res_Pool_Consmptn_Dtls
	{
    
	/**
	 * Changed only by readXML when the attribute is present, and echoed back by getXML; it starts
	 * false.
	 */
	private boolean	bConsiderSupplementalCapacity	= false;

	/**
	 * Keys are UOM type strings; values are Double adjustments already converted to the pool's UOM
	 * for that type, so setAdjustCapacity converts in and getAdjustCapacity converts back out.
	 */
	private Map		oCapacityMap					= new HashMap();
	
	private UOMHelper oUomHelper = new UOMHelper();

	private static YFCLogCategory cat = 
		YFCLogCategory.instance(YFS_Res_Pool_Consmptn_DtlsImpl.class);

	public YFS_Res_Pool_Consmptn_Dtls readXML(YFCElement element) 
	{
		// An element without the attribute leaves the earlier value in place instead of resetting
		// it to false.
		if(element.hasAttribute("ConsiderSupplementalCapacity"))
		{
			bConsiderSupplementalCapacity =  element.getBooleanAttribute("ConsiderSupplementalCapacity");
		}
		return super.readXML(element);
	}
	
	/**
	 * A null template, or one with no attributes, sets includeAll, so every computed attribute is
	 * written; a template with only child elements therefore also gets all of them.
	 */
	public YFCElement getXML(YFCDocument doc, YFCElement template, String elementName)
	{
        YFSContext oEnv = (YFSContext)getDBContext();
        YFCElement eRetElem = super.getXML(doc, template, elementName) ;
        boolean includeAll = false;
        Map amap = (template == null) ? null : template.getAttributes(); 
		if (amap == null || amap.size() == 0) {
			includeAll = true;
		}

		if(includeAll || template.hasAttribute("ConsiderSupplementalCapacity")) {
			eRetElem.setAttribute("ConsiderSupplementalCapacity", bConsiderSupplementalCapacity);
		}
        
        if(includeAll || template.hasAttribute("ServiceSlotDesc")) {
        	String sSlotDesc = "";
        	// A description is looked up only when Is_Slot_Based is exactly "Y"; any other value
        	// writes an empty string.
        	if (YFCCommon.equals(getIs_Slot_Based(), "Y")){
        		YFS_Service_Slot oSlot = getResPoolCapctyConsmptn().getResourcePool().
        			getServiceSlot(oEnv, getResPoolCapctyConsmptn().getStart_Time(), getResPoolCapctyConsmptn().getEnd_Time());
        		sSlotDesc = oSlot.getServiceSlotDesc();
        	}        	
        	eRetElem.setAttribute("ServiceSlotDesc", sSlotDesc);
        }
        
 
        if (includeAll || template.hasAttribute("OrderNo")){
        	String sOrderNo = "" ;
        	
            	// The order is read through the order cache; a void key or a missing order leaves
            	// OrderNo empty.
            	if (!YFCCommon.isVoid(getOrder_Header_Key())){
            		YFS_Order_Header oOrder = OMPFactory.getCache(oEnv).
            			getOrderHeader(oEnv, getOrder_Header_Key(), "", "", "", "");
            		
            		if (oOrder != null)
            			sOrderNo = oOrder.getOrder_No();
            	}
            	
        	eRetElem.setAttribute("OrderNo", sOrderNo);
        }

        if (includeAll || template.hasAttribute("DocumentType")){
        	String sDocumentType = "" ;
        	
        	
        	// Repeats the same cached order lookup, so DocumentType is empty in the same cases as
        	// OrderNo.
        	if (!YFCCommon.isVoid(getOrder_Header_Key())){
        		YFS_Order_Header oOrder = OMPFactory.getCache(oEnv).
        			getOrderHeader(oEnv, getOrder_Header_Key(), "", "", "", "");
        		
        		if (oOrder != null)
        			sDocumentType = oOrder.getDocument_Type();
        	}
        	
        		        	
        	eRetElem.setAttribute("DocumentType", sDocumentType);
        }	
        
        if (includeAll || template.hasAttribute("WorkOrderNo")){
        	String sWorkOrderNo = "" ;
        	
        	// The work order is read through the cache with "NO_WAIT" and false; a void key leaves
        	// WorkOrderNo empty.
        	if (!YFCCommon.isVoid(getWork_Order_Key())){
        		YFS_Work_Order oWorkOrder = VASFactory.getInstance().getCache(oEnv).
        			getWorkOrder(oEnv, getWork_Order_Key(), "NO_WAIT", false);
        		sWorkOrderNo = oWorkOrder.getWork_Order_No();
        	}
        	
        	eRetElem.setAttribute("WorkOrderNo", sWorkOrderNo);
        }	
        
        if (includeAll || template.hasAttribute("ResourcePoolId")){
        	String sResPoolID = "" ;
        	
        	if(getResPoolCapctyConsmptn().getResourcePool() != null)
        	{
        		sResPoolID = getResPoolCapctyConsmptn().getResourcePool().getResource_Pool_Id();
        	}
        		        	
        	eRetElem.setAttribute("ResourcePoolId", sResPoolID);
        }
        
        if (includeAll || template.hasAttribute("ServiceResourceId")){
        	eRetElem.setAttribute("ServiceResourceId", getResPoolCapctyConsmptn().getService_Resource_ID());
        }
        
        // Unlike the attributes above, this block is gated on the template child itself: an
        // attribute-less template that lacks AdditionalCapacityLimits gets none, even though
        // includeAll is true.
        if(template == null || !YFCElement.isVoid(template.getChildElement("AdditionalCapacityLimits")))
        {
        	YFCElement eAddnlCapLimitListElem =  eRetElem.createChild("AdditionalCapacityLimits");
        	YFS_Res_Pool oResPool = getResPoolCapctyConsmptn().getResourcePool();
        	if(oResPool.getSecondaryUomList() != null && 
                        oResPool.getSecondaryUomList().size() > 0)
        	{
        		YFCElement eAddnlCapLimitListTemplate = 
                        (template == null) ? null : template.getChildElement("AdditionalCapacityLimits");
        		YFCElement eAddnlCapLimitTemplate = 
                        (eAddnlCapLimitListTemplate == null) ? null : eAddnlCapLimitListTemplate.getChildElement("AdditionalCapacityLimit");
        		// When a template lists AdditionalCapacityLimits without an
        		// AdditionalCapacityLimit child, only the empty list element is output.
        		if(template == null || !YFCElement.isVoid(eAddnlCapLimitTemplate)) 
        		{
	        		Iterator iter = oResPool.getSecondaryUomList().iterator();
	        		while(iter.hasNext())
	        		{
	        			// Each secondary UOM goes UOM to UOM type to this record's XML attribute
	        			// name for that type, and a limit is emitted only when that attribute has
	        			// a value.
	        			String sCapacityUom = ((YFS_Res_Pool_Secondary_Uom)iter.next()).getUom();
	        			String sConsmptnDtlXMLName = 
	        				oResPool.getConsmptnDtlXMLNameForUOMType
	        					(oUomHelper.getUOMTypeForUOM(oEnv, sCapacityUom));
	        			if(!YFCObject.isVoid(getAttrForXMLName(sConsmptnDtlXMLName)))
	        			{
	        				YFCElement eAddnlCapLimitElem = 
	        					eAddnlCapLimitListElem.createChild("AdditionalCapacityLimit");
	        				if(eAddnlCapLimitTemplate == null || eAddnlCapLimitTemplate.hasAttribute("CapacityUnitOfMeasure")) 
	        				{
	        					eAddnlCapLimitElem.setAttribute
	        						("CapacityUnitOfMeasure", sCapacityUom);
	                        }
	        				if(eAddnlCapLimitTemplate == null || eAddnlCapLimitTemplate.hasAttribute("Capacity")) 
	        				{
	        					eAddnlCapLimitElem.setAttribute
	        						("Capacity", 
	        								getAttrForXMLName(sConsmptnDtlXMLName).toString());
	                        }
	        			}
	        		}//eof while
        		}
        	}//eif 
        }
        return eRetElem ;
	}
	
	
	/**
	 * Each of the four timestamp getters delegates to the parent capacity consumption and returns
	 * the null timestamp when there is no parent.
	 */
	public YTimestamp getStartTimestamp() {
		if(getResPoolCapctyConsmptn() !=  null)
		{
			return getResPoolCapctyConsmptn().getStartTimestamp();	
		}
		return YTimestamp.getNullTimestamp();
	}
	
	public YTimestamp getEndTimestamp() {
		if(getResPoolCapctyConsmptn() !=  null)
		{
			return getResPoolCapctyConsmptn().getEndTimestamp();	
		}
		return YTimestamp.getNullTimestamp();
	}
	
	public YTimestamp getStartTimestampInRPTimeZone() {
		if(getResPoolCapctyConsmptn() !=  null)
		{
			return getResPoolCapctyConsmptn().getStartTimestampInRPTimeZone();	
		}
		return YTimestamp.getNullTimestamp();
	}
	
	public YTimestamp getEndTimestampInRPTimeZone() {
		if(getResPoolCapctyConsmptn() !=  null)
		{
			return getResPoolCapctyConsmptn().getEndTimestampInRPTimeZone();	
		}
		return YTimestamp.getNullTimestamp();
	}

	/**
	 * Returns 0.0 when no adjustment was stored for sUom's type. Otherwise the stored value is
	 * converted from the pool's UOM back to sUom. Example: with a factor of 60 between the units,
	 * 120 stored in the pool UOM comes back as 2.
	 */
	public double getAdjustCapacity(String sUom) {
		YFSContext oCtx = (YFSContext) getDBContext();
		String sUOMType = oUomHelper.getUOMTypeForUOM(oCtx, sUom);
		if ( ! oCapacityMap.containsKey(sUOMType)){
			return 0.0;
		}
		
		YFS_Res_Pool oResPool = getResPoolCapctyConsmptn().getResourcePool();		
		return oUomHelper.convertUOM(oResPool.getResPoolUOMForUOM(sUom), sUom, 
			((Double)oCapacityMap.get(sUOMType)).doubleValue(), oCtx);

	}

	public void setAdjustCapacity(double adjustCapacity, String sUom) {
		YFS_Res_Pool oResPool = getResPoolCapctyConsmptn().getResourcePool();
		// Dimensions the pool is not limited by are ignored, so getAdjustCapacity later returns
		// 0.0 for them.
		if(!oResPool.isLimitedByDimension(sUom))
		{
			return;
		}
		YFSContext oCtx = (YFSContext) getDBContext();
		String sUomType = oUomHelper.getUOMTypeForUOM(oCtx, sUom);
		// Another call for the same UOM type replaces the earlier adjustment instead of adding to
		// it.
		oCapacityMap.put(sUomType, new Double(oUomHelper.convertUOM(sUom,
			oResPool.getResPoolUOMForUOM(sUom), adjustCapacity, oCtx)));
		cat.verbose("#####Map now contains:" + oCapacityMap.toString());
	}

	public double getCurrentCapacity() {
		if(cat.isDebugEnabled()){
			cat.debug("#####In getCurrentCapacity(). CapacityUOM of the ResourcePool is:" +
				getResPoolCapctyConsmptn().getResourcePool().getCapacity_Uom());
		}
		// Uses the pool's main capacity UOM, so the overload's conversion step is skipped when
		// that UOM is its own pool UOM.
		return getCurrentCapacity(getResPoolCapctyConsmptn().getResourcePool().getCapacity_Uom());
	}
	
	/**
	 * Returns 0.0 for a dimension the pool is not limited by. Otherwise it reads the stored
	 * capacity for sUOM, treating null as 0, and converts it from the pool UOM when sUOM differs.
	 * It then adds the adjustment. Example: 90 stored in minutes and read in hours gives 1.5, and
	 * a 2-hour adjustment makes 3.5.
	 */
	public double getCurrentCapacity(String sUOM) {
		YFS_Res_Pool oResPool = getResPoolCapctyConsmptn().getResourcePool();
		if(!oResPool.isLimitedByDimension(sUOM))
		{
			return 0.0;
		}
		
		Double oCapacity = 
			(Double)getAttrForXMLName(oResPool.getConsmptnDtlXMLNameForUOM(sUOM)); 
		double dCapacity = (oCapacity == null) ? 0.0 : oCapacity.doubleValue(); 
		if (!YFCObject.equals(oResPool.getResPoolUOMForUOM(sUOM), sUOM))
		{
			dCapacity = oUomHelper.convertUOM(oResPool.getResPoolUOMForUOM(sUOM), 
				sUOM, dCapacity, (YFSContext)getDBContext());
		}

		return dCapacity + getAdjustCapacity(sUOM);
		
	}

	public Object clone() {
		YFS_Res_Pool_Consmptn_Dtls oObj = 
			(YFS_Res_Pool_Consmptn_Dtls)super.clone();
		// The clone shares the same parent consumption object.
		oObj.setResPoolCapctyConsmptn(getResPoolCapctyConsmptn());
		// The adjustment map is copied, so a put on the clone's map does not change this object's
		// map.
		Map oNewMap = new HashMap(oCapacityMap);
		oObj.setAdjustCapacityMap(oNewMap);
		return oObj;
	}

	public void setAdjustCapacityMap(Map oMap) {
		oCapacityMap = oMap;
	}
	

	public void update(){
		// Same defaulting as in insertNoKeyGen, so a row is never written through either path with
		// a void expiration date.
		defaultExpirationDateIfVoid();
		super.update();
	}
	
	
	public void insertNoKeyGen(){
		defaultExpirationDateIfVoid();
		super.insertNoKeyGen();
	}
	
	
	private void defaultExpirationDateIfVoid(){
		// A void date is replaced by the high timestamp, so the reservation has no practical
		// expiry.
		if (YFCCommon.isVoid(getReservation_Expiration_Date())){
			setReservation_Expiration_Date(YTimestamp.getHighTimestamp());
		}
	}
	
	public boolean getBooleanIsSlotBased(){
		// Only "N" counts as not slot based; null, empty or any other value returns true, unlike
		// getXML, which tests for "Y".
		if(YFCCommon.equals(getIs_Slot_Based(), "N")){
			return false;
		} else {
			return true;
		}
	}
	
	public boolean getBooleanIsCapacityOverridden(){
		// Only "Y" counts as overridden; null or any other value returns false.
		if(YFCCommon.equals(getCapacity_Overridden(), "Y")){
			return true;
		} else {
			return false;
		}
	}

	public boolean isConsideredSupplementalCapacity() {
		return bConsiderSupplementalCapacity;
	}
}
