/*
 * Extends the generated inventory alert record with custom XML reading and writing, derived
 * availability values, capped quantities and a distance to a ship-to point. Alert detail rows are
 * not held on the object. getInventory_Alert_DetailList, setInventory_Alert_DetailList,
 * readAvailabilityInformationXML and updateRecursive all go through the inventory alert
 * transaction cache, which OMPFactory returns for the current YFSContext. On output, getXML takes
 * availability from the base serializer, or, when the alert has no detail rows, parses the stored
 * AvailabilityInformation string and trims its AvailableInventory children to the template. It can
 * then append the related procure-from alerts.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbclasses.YFS_Inventory_AlertsBase;
import com.pelmevel.shared.dbclasses.YFS_Inventory_AlertsDBHome;
import com.pelmevel.shared.dbi.YFSRealTimeMonitorJob;
import com.pelmevel.shared.dbi.YFS_Inventory_Alert_Detail;
import com.pelmevel.shared.dbi.YFS_Inventory_Alerts;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.omp.OMPFactory;
import com.pelmevel.shared.omp.OMPInventoryAlertTransactionCache;
import com.pelmevel.shared.omp.promising.YFSPromiseSrcNodeDistance;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDateUtils;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

public class YFS_Inventory_AlertsImpl extends YFS_Inventory_Alerts implements
        YFSRealTimeMonitorJob,YFSPromiseSrcNodeDistance {


    /**
     * Element names of the procure-from list and of each alert inside it; they are matched in the
     * output template and written to the output.
     */
    private static final String PROCURE_FROM_AVAILABILITY_LIST = "ProcureFromAvailabilityInformation";
    private static final String PROCURE_FROM_AVAILABILITY = "ProcureFromAvailability";
    @Override
    public YFS_Inventory_Alerts readXML(YFCElement element) {
        // A new alert gets its key from the DB home before the base class reads the element, so
        // the key is already set while reading. An existing key is kept.
        if (YFCCommon.isVoid(this.getInventory_Alert_Key())) {
            this.setInventory_Alert_Key(YFS_Inventory_AlertsDBHome.getInstance().getKey(
                    this.getDBContext(), this.getTableName()));
        }

        YFS_Inventory_Alerts oOldInvAlerts = super.readXML(element);	
    	// The item identifier is rebuilt only when ItemID is given. Any of organization code,
    	// product class or unit of measure that is missing is passed as an empty string.
    	if (element.hasAttribute("ItemID")) {		
			String sItemIdentifier = INVFactory.getInstance().getInventoryAlertItemIdentifier(
			element.getAttribute("InventoryOrganizationCode", ""),
			element.getAttribute("ItemID", ""),
			element.getAttribute("ProductClass", ""),
			element.getAttribute("UnitOfMeasure", ""));
			setItem_Identifier(sItemIdentifier);
    	}
		return oOldInvAlerts;		
    }
    /**
     * Function to validate all the attributes in AvailableInventory elements and
     * replace each of them with a new AvailableInventory element on the same parent.
     * 
     * @param avlInfoElem - the AvailabilityInformation element
     */
    private void validateAvailabliltyInformationElem(YFCElement avlInfoElem) {
        if (!YFCObject.isVoid(avlInfoElem)) {
                // The children are listed first, since new AvailableInventory children are
                // created on the same parent and each original is removed once it has been copied.
                List<YFCElement> origChildren = new ArrayList<YFCElement>();
                for (YFCElement child : avlInfoElem.getChildren())
                    origChildren.add(child);
                for(YFCElement avlInvElem:origChildren) {
                YFCElement tempElem = avlInfoElem
                        .createChild("AvailableInventory");
                // Values are re-read through typed getters before being written, so IsOnhand
                // becomes exactly Y or N and the quantity and dates are written back in typed
                // form. Attributes other than these four are not copied.
                if (avlInvElem.hasAttribute("AvailableQuantity")) {
                    tempElem.setAttribute("AvailableQuantity", avlInvElem
                            .getDoubleAttribute("AvailableQuantity"));
                }

                if (avlInvElem.hasAttribute("IsOnhand")) {
                    String sValue = avlInvElem.getBooleanAttribute("IsOnhand") ? "Y"
                            : "N";
                    tempElem.setAttribute("IsOnhand", sValue);
                }

                if (avlInvElem.hasAttribute("MaxShipDate")) {
                    tempElem.setAttribute("MaxShipDate", avlInvElem
                            .getYTimestampAttribute("MaxShipDate"));
                }

                if (avlInvElem.hasAttribute("EffectiveUntilDate")) {
                    tempElem.setAttribute("EffectiveUntilDate", avlInvElem
                            .getYTimestampAttribute("EffectiveUntilDate"));
                }
                // New children are appended at the end, so once every original is removed only the
                // replacements remain, in the originals' order.
                avlInfoElem.removeChild(avlInvElem);
            }
        }
    }

    @Override
    public YFCElement getXML(YFCDocument doc, YFCElement template,
            String nodeName) {
        YFCElement avlInfoTemplateElem = null;
        // If the template lists attributes explicitly, AvailabilityInformation is added to that
        // list so the stored string is among the written attributes that
        // getAvailabilityInfoElement reads below. A template without attributes is left as it is.
        if (!YFCObject.isVoid(template)) {
            avlInfoTemplateElem = template
                    .getChildElement("AvailabilityInformation");
            if (!YFCObject.isVoid(avlInfoTemplateElem)
                    && template.getAttributes().size() > 0) {
                template.setAttribute("AvailabilityInformation", "");
            }
        }

        YFCElement alertElem = super.getXML(doc, template, nodeName);

        if (!YFCObject.isVoid(template)) {
            // AvailableQuantity and AvailableDate are derived values (see getAvailableQuantity and
            // getAvailableDate), so they are added only when the template names them.
            if (template.hasAttribute("AvailableQuantity") == true) {
                alertElem.setAttribute("AvailableQuantity", this
                        .getAvailableQuantity());
            }

            if (template.hasAttribute("AvailableDate") == true) {
                alertElem.setAttribute("AvailableDate", this
                        .getAvailableDate());
            }
        }

        if (!YFCObject.isVoid(avlInfoTemplateElem)) {
            YFCElement avlInvTemplateElem = avlInfoTemplateElem
                    .getChildElement("AvailableInventory");

            // When the alert has detail rows this block does nothing, and the base serializer's
            // output stands.
            List<YFS_Inventory_Alert_Detail> alertDetails = this.getInventory_Alert_DetailList();           
            // Without alert details, build the availability information from the stored XML string
            if (alertDetails == null || alertDetails.size() <= 0) {
             // Any AvailabilityInformation child from the base serializer is dropped so that it is
             // not output next to the one parsed from the string.
             YFCElement availInfoElem = alertElem.getChildElement("AvailabilityInformation");
             if (availInfoElem != null) {
            	 alertElem.removeChild(availInfoElem);
             }
                
    		    // getAvailabilityInfoElement also removes the raw string attribute from alertElem.
    		    // Each parsed AvailableInventory child is trimmed to the template before the
    		    // element is imported.
    		    YFCElement avlInfoElem = getAvailabilityInfoElement(alertElem);
    		    if (!YFCObject.isVoid(avlInfoElem)) {
					for (YFCElement avlInvElem : avlInfoElem.getChildren()) {
    		            writeAvailabileInventoryXML(avlInvElem, avlInvTemplateElem);
    		        }
    		        alertElem.importNode(avlInfoElem);
    		    }
            }
        }
        
        
        // The procure-from list is written only when the template asks for it. A null template
        // never adds it.
        YFCElement tmpProcureFromList = null == template?null:template.getChildElement(PROCURE_FROM_AVAILABILITY_LIST);
        if (null != tmpProcureFromList) {
        	getProcureFromAvailabilityListXML(alertElem, tmpProcureFromList);
        }
       
        
        
        return alertElem;
    }

    
    /**
     * This function retrieves sub procure from alert list.
     * 
     * @param retVal
     * @param tmpProcureFromList
     */
	private void getProcureFromAvailabilityListXML(YFCElement retVal,
			YFCElement tmpProcureFromList) {
		// The list element is always created, even when the template asks for neither a count nor
		// children.
		YFCElement listChild = retVal.createChild(PROCURE_FROM_AVAILABILITY_LIST);
        
        Collection<YFS_Inventory_Alerts> colProcureFromAlerts = null;
        if (tmpProcureFromList.hasAttribute("TotalNumberOfRecords")) {
        	//retrieve the total number of procure from alerts for this alert.
        	colProcureFromAlerts = getProcureFromAlerts();
        	listChild.setAttribute("TotalNumberOfRecords", colProcureFromAlerts.size());
        }
        
        // The collection is fetched from the cache at most once per call and shared between the
        // count and the children. An empty collection gives TotalNumberOfRecords=0 and no
        // children.
        YFCElement tmpProcureFrom = tmpProcureFromList.getChildElement(PROCURE_FROM_AVAILABILITY);

        if (null != tmpProcureFrom) {
        	//Retrieve all procure from alerts for this alert object.
        	if (null == colProcureFromAlerts) {
        		colProcureFromAlerts = getProcureFromAlerts();
        	}
        	for (YFS_Inventory_Alerts anObj:colProcureFromAlerts) {
        		// Each procure-from alert is serialized with the ProcureFromAvailability template
        		// into the list's own owner document and appended to the list.
        		YFCElement child = anObj.getXML(listChild.getOwnerDocument(), tmpProcureFrom, PROCURE_FROM_AVAILABILITY);
        		listChild.appendChild(child);	
        	}
        }
	}

	/**
	 * This function retrieves a collection of procure from YFS_Inventory_Alerts
	 * for this alert object.
	 * 
	 * @return returns a collection of procure from alerts for this alert.
	 */
	private Collection<YFS_Inventory_Alerts> getProcureFromAlerts() {
		// The transaction cache is looked up on each call, through the alert's own DB context cast
		// to YFSContext.
		return OMPFactory.getCache((YFSContext) getDBContext()).getInventoryAlertTransactionCache((YFSContext) getDBContext()).getProcureFromInventoryAlerts(this);
	}

    /**
     * Function to remove all non-template attributes from the AvailableInventory
     * element.
     * 
     * @param aElement - the AvailableInventory element
     * @param template - the AvailableInventory template element
     */
    private void writeAvailabileInventoryXML(YFCElement aElement, YFCElement template) {
    	YFCElement element = aElement;
    	boolean includeAll = false;
    	// A null template, or one without attributes, keeps all four attributes. Otherwise each of
    	// the four that the template doesn't name is removed; for example, a template with only
    	// AvailableQuantity drops IsOnhand, MaxShipDate and EffectiveUntilDate. Other attributes
    	// are never touched.
    	Map amap = template == null ? null : template.getAttributes();
    	if(amap == null || amap.size() == 0)
    	{
    		includeAll = true;
    	}

    	if(!includeAll && !template.hasAttribute("AvailableQuantity"))
    	{
    		element.removeAttribute("AvailableQuantity");
    	}
    	if(!includeAll && !template.hasAttribute("IsOnhand"))
    	{
    		element.removeAttribute("IsOnhand");
    	}
    	if(!includeAll && !template.hasAttribute("MaxShipDate"))
    	{
    		element.removeAttribute("MaxShipDate");
    	}
    	if(!includeAll && !template.hasAttribute("EffectiveUntilDate"))
    	{
    		element.removeAttribute("EffectiveUntilDate");
    	}
    }

    /**
     * Function to convert the AvailabilityInformation XML contained as a
     * String into a YFCElement.
     * 
     * 
     * @param eRoot -
     * @return YFCElement (containing AvailableInventrory elements or null)
     */
    private static YFCElement getAvailabilityInfoElement(YFCElement eRoot) {
        // Returns null when the attribute is void. Otherwise it returns the parsed root element
        // and removes the string attribute from eRoot, so the raw XML isn't written as well.
        if (!YFCObject.isVoid(eRoot.getAttribute("AvailabilityInformation"))) {
            try {
                String sAvlXml = eRoot.getAttribute("AvailabilityInformation");
                YFCElement avlElem = YFCDocument.parse(sAvlXml)
                        .getDocumentElement();
                eRoot.removeAttribute("AvailabilityInformation");
                return avlElem;
            } catch (SAXException e) {
                throw new YFCException(e);
            } catch (IOException e) {
                throw new YFCException(e);
            }
        }
        return null;
    }
    
    @Override
    public String toString() {
        // Produces one line such as
        // InventoryAlerts[InventoryAlertKey=...,AlertType=...,DeliveryMethod=...]. StringBuilder
        // prints null values as null.
        StringBuilder sb = new StringBuilder("InventoryAlerts");
        sb.append('[').append("InventoryAlertKey").append('=').append(
                getInventory_Alert_Key()).append(',').append(
                "InventoryItemKey").append('=').append(getInventory_Item_Key())
                .append(',').append("OrganizationCode").append('=').append(
                        getOrganization_Code()).append(',').append(
                        "DistributionRuleId").append('=').append(
                        getDistribution_Rule_Id()).append(',').append("Node")
                .append('=').append(getShip_Node()).append(',').append(
                        "AlertType").append('=').append(getAlert_Type())
                .append(',').append("OnhandAvailableQuantity").append('=')
                .append(getOnhand_Available_Quantity()).append(',').append(
                        "OnhandAvailableDate").append('=').append(
                        getOnhand_Available_Date()).append(',').append(
                        "FutureAvailableQuantity").append('=').append(
                        getFuture_Available_Quantity()).append(',').append(
                        "FirstFutureAvailableDate").append('=').append(
                        getFirst_Future_Available_Date()).append(',').append(
                        "DeliveryMethod").append('=').append(
                        getDelivery_Method()).append(']');
        return sb.toString();
    }

    public String getProcessed_Flag() {
    	throw new UnsupportedOperationException();
    }
    public String getPurpose() {
    	throw new UnsupportedOperationException();
    }
    @Override
    public double getAvailableQuantity() {
        // On-hand wins when it is above zero: on-hand 12 and future 40 give 12, while on-hand 0
        // and future 40 give 40. A negative on-hand also falls back to future.
        if (YFCDoubleUtils.greaterThan(getOnhand_Available_Quantity(), 0.0)) {
            return getOnhand_Available_Quantity();
        } else {
            return getFuture_Available_Quantity();
        }
    }

    public YDate getAvailableDate() {
        // An on-hand date earlier than the high date is returned. An on-hand date equal to the
        // high date falls back to the first future date.
        if (YFCDateUtils.LT(getOnhand_Available_Date(), YDate
                .getHighDate(), false)) {
            return getOnhand_Available_Date();
        } else {
            return getFirst_Future_Available_Date();
        }
    }
    
    // Quantities are capped at the largest value the column can hold
    @Override
	 public void setOnhand_Available_Quantity(double aValue) {
		 // For example, 2.5E10 is stored as 9.9999999999999E09 and 5000 is stored unchanged.
		 // Negative values are not limited.
		 if(aValue >= 9.9999999999999E09)
		 {
			 aValue = 9.9999999999999E09;
		 }
		 super.setOnhand_Available_Quantity(aValue);
	}

    @Override
	 public void setFuture_Available_Quantity(double aValue) {
		 // Same cap as the on-hand quantity: values at or above 9.9999999999999E09 are stored as
		 // that value.
		 if(aValue >= 9.9999999999999E09)
		 {
			 aValue = 9.9999999999999E09;
		 }
		 super.setFuture_Available_Quantity(aValue);
	}
    
    @Override
	public void setProcured_Qty(Double aValue) {
		// A null procured quantity is passed through as null; only non-null values are capped.
		if (null != aValue && aValue >= 9.9999999999999E09) {
			aValue = 9.9999999999999E09;
		}
		super.setProcured_Qty(aValue);
	}

    @Override
    protected void readAvailabilityInformationXML(YFCElement element,YFS_Inventory_AlertsBase retVal, boolean recursiveBasic) {

    	YFCElement elemAvailInfo =     	element.getChildElement("AvailabilityInformation");
        if (null != elemAvailInfo) {
        	elemAvailInfo.setAttribute("Reset", "Y");

        	//keep a copy of the current list of
        	//YFS_Inventory_Alert_Detail objects of this
        	//alert while the base class reads the XML;
        	//getInventory_Alert_DetailList() returns it meanwhile.
        	this.setAttribute("readAvailabilityInformationXML", new ArrayList<YFS_Inventory_Alert_Detail>(getInventory_Alert_DetailList()));            
            super.readAvailabilityInformationXML(element, retVal, recursiveBasic);
            //clear the copy again.
            this.setAttribute("readAvailabilityInformationXML", null);
            
            // Details that the base read placed on the deleted list are removed from the
            // transaction cache. The list is then replaced with an empty one, so the next read
            // starts without them.
            OMPFactory.getCache((YFSContext) getDBContext()).getInventoryAlertTransactionCache((YFSContext) getDBContext()).deleteInventoryAlertDetails(this.getDeletedInventory_Alert_DetailList());
            this.setDeletedInventory_Alert_DetailList(new ArrayList<YFS_Inventory_Alert_Detail>());
        }
        else if (null != elemAvailInfo){
        	validateAvailabliltyInformationElem(elemAvailInfo);
        	setAvailability_Info(elemAvailInfo.toString());
        }
    }
    
    @SuppressWarnings("unchecked")
    public void setInventory_Alert_DetailList( List aList) {
    	// The list itself is not kept. Only entries that are new records are added to the
    	// transaction cache, existing ones are ignored, and later reads go back to the cache
    	// through getInventory_Alert_DetailList.
    	YFSContext ctx = (YFSContext) getDBContext();
    	OMPInventoryAlertTransactionCache cache = OMPFactory.getCache(ctx).getInventoryAlertTransactionCache(ctx);
    	for (YFS_Inventory_Alert_Detail dtl : (List<YFS_Inventory_Alert_Detail>)aList)  {
    		if (dtl.isNewRecord()) {	
				cache.addInventoryAlertDetail(dtl);
    		}
    	}    	
    }
    @SuppressWarnings("unchecked")
    public List getInventory_Alert_DetailList() {
        // While readAvailabilityInformationXML runs, the snapshot stored under its name is
        // returned. Otherwise the list comes from the transaction cache for this alert.
        List<YFS_Inventory_Alert_Detail> listResult = (List<YFS_Inventory_Alert_Detail>) getAttribute("readAvailabilityInformationXML");
        if (null == listResult) {
        	  YFSContext ctx = ((YFSContext) getDBContext());
           listResult = OMPFactory.getCache(ctx).getInventoryAlertTransactionCache(ctx).getInventoryAlertDetailList(this);
        }
        return listResult;
    }
    
    

    public double getDistance(Double dShipToLatitude, Double dShipToLongitude) {
        if (this.getLatitude() != null &&
            this.getLongitude() != null &&
            dShipToLatitude != null &&
            dShipToLongitude != null) {
            // Both points go to the transit time and date calculator, ship-to coordinates first
            // and this alert's coordinates second.
            return OMPFactory.getInstance().
                getTransitTimeAndDateCalculator().getDistance(dShipToLatitude, 
                                                              dShipToLongitude, 
                                                              this.getLatitude(), 
                                                              this.getLongitude());
        }
        //no distance calculation unless ship to lat/lon and source loc lat/lon is given.
        return Integer.MAX_VALUE;
    }
    
	@Override
	public Double getUnassigned_Future_Quantity() {
		Double UnassignedFutureQty = super.getUnassigned_Future_Quantity();
		// A null unassigned future quantity reads as 0.0, so callers can unbox the result without
		// a null check.
		return UnassignedFutureQty == null ? 0.0:UnassignedFutureQty;
	}

	@Override
	public Double getUnassigned_Onhand_Quantity() {
		Double UnassignedOHQty = super.getUnassigned_Onhand_Quantity();
		// Same null-to-zero rule, applied to the unassigned on-hand quantity.
		return UnassignedOHQty == null ? 0.0:UnassignedOHQty;
	}
	
    public String getShipNode() {
        return getShip_Node();
    }	
	
    @SuppressWarnings("unchecked")
    @Override
    public void updateRecursive() {
        // The base update runs first. Then every detail row from getInventory_Alert_DetailList,
        // which is normally the cached list, is upserted into the transaction cache, so new and
        // changed details are both written.
        super.updateRecursive();

        YFSContext ctx = (YFSContext) getDBContext();
        for (YFS_Inventory_Alert_Detail oAlertDetail : 
                (List<YFS_Inventory_Alert_Detail>) this.getInventory_Alert_DetailList()) {
            OMPFactory.getCache(ctx).
                getInventoryAlertTransactionCache(ctx).upsertInventoryAlertDetail(oAlertDetail);
        }
    }
    
}
