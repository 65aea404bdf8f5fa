/*
 * Takes a document of CapacityReservation elements, checks each one against its resource pool or
 * service resource, and turns each into a consumption-details record. It then applies the records'
 * capacity changes to the matching per-slot aggregate consumption rows and returns the kept
 * records as XML shaped by the API template. All elements are parsed, defaulted, validated and
 * availability-checked in getListOfCapReservationsFromInput before processConsumptionDetailsList
 * inserts, updates or deletes any row. The shared state is the input element itself. It is edited
 * in place, with attributes added, renamed and removed, before readXML copies it onto the record,
 * so those edits decide what the record receives.
 */
package com.pelmevel.inv.business.resourcepool;

import com.pelmevel.inv.business.inventory.INVConsumptionDetailsComparator;
import com.pelmevel.shared.dbclasses.YFS_Res_PoolDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Capcty_ConsmptnDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Consmptn_DtlsDBHome;
import com.pelmevel.shared.dbclasses.YFS_Service_ResourceDBHome;
import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Capcty_Consmptn;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Consmptn_Dtls;
import com.pelmevel.shared.dbi.YFS_Service_Resource;
import com.pelmevel.shared.dbi.YFS_Service_Slot;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVManageCapacityReservationImpl;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUOMUtils;
import com.pelmevel.ycp.core.YCPContext;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.ycp.uom.UOMHelper;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBException;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.yfs.core.YFSObject;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps no per-call state in fields; each call passes everything through method arguments and the
 * input element. The one instance field is the UOM helper.
 */
@SuppressWarnings("unchecked")
public class INVManageCapacityReservation implements INVManageCapacityReservationImpl {
	
	/**
	 * Used both for verbose and debug logging and for the begin and end timers that wrap most
	 * methods.
	 */
	private static YFCLogCategory cat = YFCLogCategory.instance(INVManageCapacityReservation.class);
	
	/**
	 * Converts additional-capacity values between UOMs and maps the pool's base capacity UOM to
	 * its UOM type for the WMS and DOCK checks.
	 */
	private UOMHelper oUomHelper = new UOMHelper();

	/**
	 * Stand-alone harness: builds a context for a fixed test user, parses a reservation document
	 * from a local file, runs the API once and prints the result.
	 */
	public static void main (String args[]) throws Exception {

		YFSContext oEnv =null;


		oEnv =new YCPContext("testuser", "testuser");


		YFCDocument doc =null;




		File x = new File("c:/DanubeSP2/XMLs/manageCapacityReservation.xml");


		FileReader xml = new FileReader(x);




		doc = YFCDocument.parse(xml);


		INVManageCapacityReservation xx = new INVManageCapacityReservation();
		YFCDocument outDoc= xx.manageCapacityReservation(oEnv,doc);
		System.out.println("outDoc is "+outDoc.getString());
		

    }


	/**
	 * Runs three phases in a fixed order: build and validate the records, apply them to the
	 * database, and render the survivors. If any input element fails validation, the exception
	 * leaves the first phase before any consumption row is written.
	 */
	public YFCDocument manageCapacityReservation(YFSContext oEnv, YFCDocument inDoc) {
		cat.beginTimer("manageCapacityReservation");
		try {
			YFCElement eRootElem = inDoc.getDocumentElement();
			
			// Validate input XML and convert to a list of YFS_Res_Pool_Consmptn_Dtls objects
			List colCapResList = getListOfCapReservationsFromInput(oEnv, eRootElem);
		
			// Process the list of consumption objects and update resources and resource pool consumption
			processConsumptionDetailsList(oEnv, colCapResList);
			
			// Create the output xml and return
			return(getOutputXML(oEnv, colCapResList));
		} finally {
			cat.endTimer("manageCapacityReservation");
		}
	}

	/**
	 * Only children tagged CapacityReservation are handled, so other children are ignored and an
	 * empty root yields an empty list. Each element goes through these steps in order: resolve the
	 * pool (which rewrites the element), fold in the additional limits, find any existing record,
	 * overlay the element with readXML, then check key changes, apply defaults, validate and check
	 * capacity.
	 */
	private List getListOfCapReservationsFromInput(YFSContext oEnv, YFCElement eRootElem) {
		cat.beginTimer("getListOfCapReservationsFromInput");
		try {
			// A missing root element is rejected with YFS10363 before any lookup.
			if(eRootElem == null) {
				throw new YFCException("YFS10363");
			}
			
			List colRetList = new ArrayList();
			
			for(Iterator i = (Iterator)eRootElem.getChildren(); i.hasNext();) {
				YFCElement eCapResElem = (YFCElement)i.next();
				
				if(!(YFCCommon.equals(eCapResElem.getTagName(),"CapacityReservation"))){
					continue;
				}
				cat.verbose("The CapacityReservation element passed to validateAndSetResourcePoolAndServiceResourceKeyOnConsmptn: "+eCapResElem.toString());
				// Returns null for Delete operations. populateAddnlCapacity is then called with a
				// null pool and survives only because the Delete branch has already removed
				// AdditionalCapacityLimits.
				YFS_Res_Pool oResPool = validateAndSetResourcePoolAndServiceResourceKeyOnConsmptn(oEnv, eCapResElem);
				cat.verbose("The CapacityReservation element passed to populateAddnlCapacity method: "+eCapResElem.toString());
				populateAddnlCapacity(oEnv, oResPool, eCapResElem);
				// Matches by ResPoolConsmptnDtlsKey, or else by the four-column business key; see
				// getResPoolConsmptnDtlWC.
				YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls = getExistingConsmptnDtls(oEnv, eCapResElem);
				if(oConsmptnDtls == null) {
					cat.verbose("Creating new consumption details");
					
					// A Delete needs an existing record. Since oConsmptnDtls is null here, the
					// exception carries only the code and the ReservationId set below.
					if (YFCCommon.equals(eCapResElem.getAttribute("Operation"), "Delete")){
						YFCException oEx = getExceptionForConsmptnDtls(oEnv,"YFS10001", oConsmptnDtls);
						oEx.setAttribute("ReservationId", eCapResElem.getAttribute("ReservationId"));
						throw oEx;
					}
					
					oConsmptnDtls = YFS_Res_Pool_Consmptn_Dtls.newInstance(oEnv);
				}
				else{
					// Runs only for records already stored; it reads the pool from the stored
					// aggregate, not from the element.
					validateServiceResourceAttributesInInput(oConsmptnDtls,eCapResElem);					
				}
				// Must come after every edit to the element above. For a loaded record, this
				// overlay is what marks attributes as changed, and the later key-change,
				// defaulting and capacity checks rely on those marks.
				oConsmptnDtls.readXML(eCapResElem);
				validateKeyAttributeChanges(oEnv, oConsmptnDtls, oResPool);
				defaultCapacityReservation(oEnv, oConsmptnDtls, oResPool, eCapResElem);
				validateCapacityReservation(oEnv, oConsmptnDtls, oResPool);
				
				checkCapacityForReservationIfNeeded(oEnv, oConsmptnDtls, oResPool);
				
				colRetList.add(oConsmptnDtls);
				
			}
			
			return colRetList;
		} finally {
			cat.endTimer("getListOfCapReservationsFromInput");
		}
	}
	
	/**
	 * For pools that track capacity at pool level, strips service-resource id and key from both
	 * the reservation and its CapacityConsumption child, so that readXML cannot attach a resource
	 * to the stored record.
	 */
	private void validateServiceResourceAttributesInInput(
			YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls, YFCElement eCapResElem) {

		YFS_Res_Pool oResPool = oConsmptnDtls.getResPoolCapctyConsmptn().getResourcePool();
		
		if(YFCObject.equals(oResPool.getCap_Maintain_At_Resource_Level(),"N")){
			removeServiceResourceAttributes(eCapResElem);
			if (!YFCElement.isVoid(eCapResElem.getChildElement("CapacityConsumption")))
				removeServiceResourceAttributes(eCapResElem.getChildElement("CapacityConsumption"));
		}
		
	}

	/**
	 * Absent attributes are left alone, so calling this on an element without them changes
	 * nothing.
	 */
	private void removeServiceResourceAttributes(YFCElement element) {
		if(element.hasAttribute("ServiceResourceId")){
			element.removeAttribute("ServiceResourceId");
		}
		if(element.hasAttribute("ServiceResourceKey")){
			element.removeAttribute("ServiceResourceKey");
		}
	}

	/**
	 * An existing, non-deleted record may not move to another pool or service resource. The pool
	 * check runs first, so when both keys change the error is INV80_027.
	 */
	private void validateKeyAttributeChanges(YFSContext oEnv, YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls, YFS_Res_Pool oResPool) {
		if(oConsmptnDtls.isNewRecord() == false && YFCCommon.equals(oConsmptnDtls.getDBAction(), "Delete") == false) {
			YFS_Res_Pool_Capcty_Consmptn oCapConsmptn = oConsmptnDtls.getResPoolCapctyConsmptn();
			if(oCapConsmptn.hasAttributeChanged("", "ResourcePoolKey") == true) {
				YFCException oEx = new YFCException("INV80_027");
				oEx.setAttribute("ResourcePoolKey", oResPool.getResource_Pool_Key());
				oEx.setAttribute("ServiceResourceKey", oCapConsmptn.getService_Resource_Key());
				oEx.setAttribute("ServiceResourceId", oCapConsmptn.getService_Resource_ID());
				oEx.setAttribute("ResourcePoolId", oResPool.getResource_Pool_Id());
				oEx.setAttribute("Node", oResPool.getNode_Key());
				throw oEx;
			}
			else if(oCapConsmptn.hasAttributeChanged("", "ServiceResourceKey") == true) {
				YFCException oEx = new YFCException("INV80_028");
				oEx.setAttribute("ResourcePoolKey", oResPool.getResource_Pool_Key());
				oEx.setAttribute("ServiceResourceKey", oCapConsmptn.getService_Resource_Key());
				oEx.setAttribute("ServiceResourceId", oCapConsmptn.getService_Resource_ID());
				oEx.setAttribute("ResourcePoolId", oResPool.getResource_Pool_Id());
				oEx.setAttribute("Node", oResPool.getNode_Key());
				throw oEx;
			}
		}
	}

	/**
	 * Operation may be blank, Create, Modify or Delete; anything else raises YFS10411. Apart from
	 * Delete, the element must carry a CapacityConsumption child with date, start and end, and
	 * exactly one of ResourcePool or ServiceResource. That child is swapped for key attributes,
	 * and the resolved pool is returned.
	 */
	private YFS_Res_Pool validateAndSetResourcePoolAndServiceResourceKeyOnConsmptn(YFSContext oEnv, YFCElement eCapResElem) {

		YFS_Res_Pool oResPool = null;
		
		String sOperation = eCapResElem.getAttribute("Operation");
		
		if ( !YFCCommon.isVoid(sOperation)
			  && !YFCCommon.equals(sOperation, "Create")
			  && !YFCCommon.equals(sOperation, "Modify")
			  && !YFCCommon.equals(sOperation, "Delete")
		){
			YFCException oEx = new YFCException("YFS10411");
			oEx.setAttribute("Operation", sOperation);
			oEx.setAttribute("CapacityReservation",eCapResElem.toString());
			throw oEx;
	 	}
  		
		// Dropping Capacity and the limits stops readXML from overwriting the stored capacities,
		// which the delete path later negates in processConsumptionDetailsList.
		if(YFCCommon.equals(sOperation, "Delete")){
			if (eCapResElem.hasAttribute("Capacity"))
				eCapResElem.removeAttribute("Capacity");
			if (eCapResElem.getChildElement("AdditionalCapacityLimits") != null)
				eCapResElem.removeChild(eCapResElem.getChildElement("AdditionalCapacityLimits"));
			return null;
		}
		
		// INV10009 names the missing element. INV10008 reports which of the three date and time
		// values came in blank.
		YFCElement eCapConsmptnElem = eCapResElem.getChildElement("CapacityConsumption");
		if(eCapConsmptnElem == null) {
			YFCException oEx = new YFCException("INV10009");
			oEx.setAttribute("Element", "CapacityConsumption");
			oEx.setAttribute("CapacityReservation", eCapResElem.toString());
			throw oEx;
		}
		else if( YFCCommon.isVoid(eCapConsmptnElem.getAttribute("ConsumptionDate"))
				|| YFCCommon.isVoid(eCapConsmptnElem.getAttribute("StartTime"))
				|| YFCCommon.isVoid(eCapConsmptnElem.getAttribute("EndTime"))){
			YFCException oEx = new YFCException("INV10008");
			oEx.setAttribute("ConsumptionDate", eCapConsmptnElem.getAttribute("ConsumptionDate"));
			oEx.setAttribute("StartTime", eCapConsmptnElem.getAttribute("StartTime"));
			oEx.setAttribute("EndTime", eCapConsmptnElem.getAttribute("EndTime"));
			throw oEx;
		 }
		else {
			YFCElement eResPoolElem = eCapConsmptnElem.getChildElement("ResourcePool");
			YFCElement eServResElem = eCapConsmptnElem.getChildElement("ServiceResource");
			// Neither child gives INV71_9 and both children give INV73_007, so exactly one source
			// of the pool is allowed.
			if(eResPoolElem==null&&eServResElem==null){
				throw new YFCException("INV71_9");
			}
			if(eResPoolElem!=null&&eServResElem!=null){
				throw new YFCException("INV73_007");
			}
			
			// Process the Resource Pool or Service Resource element
			if(eResPoolElem != null) {
				// Returns null only when the ResourcePool element has no attributes at all. In
				// that case no key is set, but the child is still removed.
				oResPool = getAndValidateResourcePool(oEnv, eResPoolElem);
				if(oResPool != null) {
					eCapConsmptnElem.setAttribute("ResourcePoolKey", oResPool.getResource_Pool_Key());
				}
				eCapConsmptnElem.removeChild(eResPoolElem);
			}
			if(eServResElem != null) {
				// Without a ServiceResourceKey, the pool is found from ResourcePoolKey,
				// ResourcePoolId and Node on the same element. Its key is then copied back so the
				// service resource can be selected by pool key plus ServiceResourceId.
				if(YFCCommon.isVoid(eServResElem.getAttribute("ServiceResourceKey")))
					oResPool = getAndValidateResourcePool(oEnv, eServResElem);
				if(oResPool != null) {
					eServResElem.setAttribute("ResourcePoolKey", oResPool.getResource_Pool_Key());
				}
				YFS_Service_Resource oServRes = getAndValidateServiceResource(oEnv, eServResElem);
				if(oServRes != null) {
					// Using ServiceResource.getAssignedToResourcePool(), decide the resource pool to which the reservation is being added
					YDate oConsumptionStartDate = eCapConsmptnElem.getDateAttribute("ConsumptionDate").getYDate();
					YTime oStartTime = eCapConsmptnElem.getTimeAttribute("StartTime");
					YTime oEndTime =  eCapConsmptnElem.getTimeAttribute("EndTime");
					YDate oConsumptionEndDate = oConsumptionStartDate;
					if(oStartTime.gt(oEndTime)){
						oConsumptionEndDate = YDate.newDate(oConsumptionStartDate, 1);
					}
					// The pool the resource is assigned to for those dates replaces any pool found
					// from the element's own attributes.
					oResPool = oServRes.getAssignedToResourcePool(oConsumptionStartDate,oConsumptionEndDate);
					
					eCapConsmptnElem.setAttribute("ResourcePoolKey", oResPool.getResource_Pool_Key());
					
					
					
					// The resolved id and key go onto CapacityConsumption so readXML stores them
					// on the aggregate consumption.
					eCapConsmptnElem.setAttribute("ServiceResourceId", oServRes.getService_Resource_ID());
					eCapConsmptnElem.setAttribute("ServiceResourceKey", oServRes.getService_Resource_Key());
				}
				
				eCapConsmptnElem.removeChild(eServResElem);
			}
				//Check and throw exception if additional capacity is specified when maintained at resource level
			 	YFCElement eAddnlCapLimitsElem = eCapResElem.getChildElement("AdditionalCapacityLimits");		 			
			 	cat.verbose("#####IsCapMaintainedAtResourceLevel?>>"+oResPool.getCap_Maintain_At_Resource_Level());
			 	if(eAddnlCapLimitsElem!=null)
			 		cat.verbose("#####AddnlCapLimitsElem" +eAddnlCapLimitsElem.toString());
				// Pools that keep capacity per resource reject AdditionalCapacityLimits with
				// INV80_009.
				if(YFCCommon.equals(oResPool.getCap_Maintain_At_Resource_Level(), "Y")&&!YFCElement.isVoid(eAddnlCapLimitsElem)){
					YFCException ex = new YFCException("INV80_009");
					ex.setAttribute("ConsumptionDate", eCapConsmptnElem
							.getAttribute("ConsumptionDate"));
					ex.setAttribute("StartTime", eCapConsmptnElem
							.getAttribute("StartTime"));
					ex.setAttribute("EndTime", eCapConsmptnElem
							.getAttribute("EndTime"));
					ex.setAttribute("ResourcePoolKey",
							oResPool.getResource_Pool_Key());
					throw ex;
				}
				//Check and throw exception if additional capacity limit does not have a UOM specified
				if (!YFCObject.isVoid(eAddnlCapLimitsElem)) {
					for (Iterator iterAddnlCapLimit = (Iterator) eAddnlCapLimitsElem
							.getChildren(); iterAddnlCapLimit.hasNext();){
						YFCElement eAddnlCapLimit = (YFCElement) iterAddnlCapLimit
								.next();
						if (!YFCElement.isVoid(eAddnlCapLimit)&&YFCObject.isVoid(eAddnlCapLimit
								.getAttribute("CapacityUnitOfMeasure"))) {
							YFCException ex = new YFCException("INV80_010");
							ex.setAttribute("ConsumptionDate", eCapConsmptnElem
									.getAttribute("ConsumptionDate"));
							ex.setAttribute("StartTime", eCapConsmptnElem
									.getAttribute("StartTime"));
							ex.setAttribute("EndTime", eCapConsmptnElem
									.getAttribute("EndTime"));
							ex.setAttribute("ResourcePoolKey",
									oResPool.getResource_Pool_Key());
							throw ex;
						}
						String sCapacityUom = eAddnlCapLimit.getAttribute("CapacityUnitOfMeasure");
						if (!(new YFCUOMUtils().isValidUOM(oEnv, sCapacityUom))){
							YFCException oEx = new YFCException("YFS10397");
							oEx.setAttribute("CapacityUnitOfMeasure", sCapacityUom);
							oEx.setAttribute("ResourcePoolId", oResPool.getResource_Pool_Id());
							oEx.setAttribute("ResourcePoolDescription", oResPool.getResource_Pool_Description());
							oEx.setAttribute("CapacityOrganizationCode", oResPool.getCapacity_Organization_Code());
							throw oEx;
						}

						
					}
				}
				return oResPool;
			}
		}
	

/**
 * Turns each AdditionalCapacityLimits child into a capacity attribute on the reservation element,
 * named by the pool for that UOM, and then removes the child so readXML never sees it. If the pool
 * has no secondary UOMs, the limits are discarded.
 */
private void populateAddnlCapacity(YFSContext oCtx,
		YFS_Res_Pool oResourcePool, YFCElement eCapResElem) {
		cat.beginTimer("populateAddnlCapacity");
		try{
			YFCElement eAddnlLimits = eCapResElem.getChildElement("AdditionalCapacityLimits");
			if (YFCObject.isVoid(eAddnlLimits))
			{
				cat.verbose("#####Additional Capacity Limits do not exist. Returning...");				
				return;
			}
			//If resource pool does not have secondary capacity UOMs then do not store the additional capacity limits details
			if(oResourcePool.getSecondaryUomList().size()==0) {
				eCapResElem.removeChild(eAddnlLimits);
				cat.verbose("Removed the AdditionalCapacityLimits element since resource pool does not have additional capacity limits.");							
				return;				
			}
			
			for(Iterator i = (Iterator)eAddnlLimits.getChildren();i.hasNext();){
				YFCElement eAddnlLimitElem = (YFCElement)i.next();
				// A Delete limit is treated as capacity 0, so it passes the negative check and
				// writes 0 to its attribute.
				if( YFCObject.equals(eAddnlLimitElem.getAttribute("Operation"),"Delete")){
					eAddnlLimitElem.setDoubleAttribute("Capacity", 0.0);
				}
				// Negative limits fail with INV71_8, carrying the limit's value and UOM.
				if (YFCDoubleUtils.lessThan(eAddnlLimitElem.getDoubleAttribute("Capacity"), 0.0)){
					YFCException ex = new YFCException("INV71_8");
					ex.setAttribute("Capacity", eAddnlLimitElem.getAttribute("Capacity"));
					ex.setAttribute("ConsumptionDate",eCapResElem.getAttribute("ConsumptionDate")); 
					ex.setAttribute("StartTime",eCapResElem.getAttribute("StartTime")); 
					ex.setAttribute("EndTime",eCapResElem.getAttribute("EndTime")); 
					ex.setAttribute("ResourcePoolKey",eCapResElem.getAttribute("ResourcePoolKey"));
					ex.setAttribute("CapacityUnitOfMeasure",eAddnlLimitElem.getAttribute("CapacityUnitOfMeasure"));
					throw ex;			 		
				}
				// A limit whose UOM is not one of the pool's capacity UOMs is converted, if its
				// capacity is positive, into each non-base pool UOM of the same type. For example,
				// a limit in UOM A on a pool with base B and secondary C of A's type is rewritten
				// into C. If several UOMs match, each conversion starts from the value left by the
				// previous one.
				boolean isDiffCap=true;
				cat.verbose("#####eAddnlLimitElem is:"+eAddnlLimitElem.toString());
				List colCapacityUomList = oResourcePool.getCapacityUOMList();
				cat.verbose("######Number of CapacityUoms for the resource pool is: "+colCapacityUomList.size());
				if(colCapacityUomList.contains(eAddnlLimitElem.getAttribute("CapacityUnitOfMeasure")))
					isDiffCap = false;
				if(isDiffCap&&YFCDoubleUtils.greaterThan(eAddnlLimitElem.getDoubleAttribute("Capacity"), 0.0)){
					String sCurrentUom;
					for (Iterator j = oResourcePool.getCapacityUOMList().iterator(); j.hasNext();){
						sCurrentUom = (String)j.next();
						if(YFCObject.equals(sCurrentUom,oResourcePool.getCapacity_Uom()))
							continue;
						//Convert only between UOMs of the same type
						if(YFCObject.equals(oResourcePool.getCapacityUOMType(sCurrentUom),
								oResourcePool.getCapacityUOMType(eAddnlLimitElem.getAttribute("CapacityUnitOfMeasure")))){
							cat.verbose("#####Converting UOM. FromUOM is: "+eAddnlLimitElem.getAttribute("CapacityUnitOfMeasure")+", and ToUOM is: "+ sCurrentUom);
							double dConvertedCapacity = oUomHelper.convertUOM(eAddnlLimitElem.getAttribute("CapacityUnitOfMeasure"), sCurrentUom, eAddnlLimitElem.getDoubleAttribute("Capacity"), oCtx);
							cat.verbose("dConvertedCapacity is:"+dConvertedCapacity);
							eAddnlLimitElem.setAttribute("CapacityUnitOfMeasure", sCurrentUom);
							eAddnlLimitElem.setAttribute("Capacity", dConvertedCapacity);
						}
					}
				}
				//Add the specified additional capacity to the input XML's documentElement
				String sCapctyConsmptnXMLName = oResourcePool.getCapConsmptnXMLNameForUOM((String)eAddnlLimitElem.getAttribute("CapacityUnitOfMeasure"));
				if(!YFCObject.isVoid(sCapctyConsmptnXMLName))
					eCapResElem.setAttribute(sCapctyConsmptnXMLName,eAddnlLimitElem.getDoubleAttribute("Capacity"));}
			// Removed only after the loop, because the iterator walks this child's children.
			eCapResElem.removeChild(eAddnlLimits);
			cat.verbose("eCapResElem is:"+eCapResElem.toString());

		}finally{
			cat.endTimer("populateAddnlCapacity");}
	}
		
	
	/**
	 * Returns null when no stored record matches, which the caller treats as a new reservation.
	 */
	private YFS_Res_Pool_Consmptn_Dtls getExistingConsmptnDtls(YFSContext oEnv, YFCElement eConsmptnElem) {
		cat.beginTimer("getExistingConsmptnDtls");
		try {
			String sResConsmptnDtlsKey = eConsmptnElem.getAttribute("ResPoolConsmptnDtlsKey");
			PLTQueryBuilder bldr = getResPoolConsmptnDtlWC(eConsmptnElem, sResConsmptnDtlsKey);
			return(YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance().selectWithWhere(oEnv, bldr));
		} finally {
			cat.endTimer("getExistingConsmptnDtls");
		}
	}

	/**
	 * A non-blank ResPoolConsmptnDtlsKey takes precedence. Otherwise all four business columns are
	 * matched, and each blank input is compared with a single space, or with 0 for the sequence.
	 * For example, ReservationId R1 alone gives RESERVATION_ID='R1' AND ORDER_LINE_KEY=' ' AND
	 * WORK_ORDER_KEY=' ' AND APPT_SEQ=0.
	 */
	PLTQueryBuilder getResPoolConsmptnDtlWC(YFCElement eConsmptnElem,
			String sResConsmptnDtlsKey) {
		PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance());
		
		// Use ResPoolConsmptnDtlsKey if this attribute is provided; otherwise use key based on ReservationId, OrderLineKey, WorkOrderKey and AppointmentSequence
		if(!YFCCommon.isVoid(sResConsmptnDtlsKey)) {
			bldr.appendString("RES_POOL_CONSMPTN_DTLS_KEY", "=", sResConsmptnDtlsKey);
		}
		else {
			
			
			String sReservationId = eConsmptnElem.getAttribute("ReservationId");
			String sOrderLineKey = eConsmptnElem.getAttribute("OrderLineKey");
			String sWorkOrderKey = eConsmptnElem.getAttribute("WorkOrderKey");
			String sApptSeq = eConsmptnElem.getAttribute("AppointmentSequence");
			
			if(!YFCCommon.isVoid(sReservationId)) {
				bldr.appendString("RESERVATION_ID", "=", sReservationId);
			}
			else {
				bldr.append(" RESERVATION_ID = ' '");
			}

			if(!YFCCommon.isVoid(sOrderLineKey)) {
				bldr.appendAND().appendString("ORDER_LINE_KEY", "=", sOrderLineKey);
			}
			else {
				bldr.appendAND().append(" ORDER_LINE_KEY = ' '");
			}

			if(!YFCCommon.isVoid(sWorkOrderKey)) {
				bldr.appendAND().appendString("WORK_ORDER_KEY", "=", sWorkOrderKey);
			}
			else {
				bldr.append(" AND WORK_ORDER_KEY = ' '");
			}

			if(!YFCCommon.isVoid(sApptSeq)) {
				bldr.appendAND().appendString("APPT_SEQ", "=", sApptSeq);
			}
			else {
				bldr.append(" AND APPT_SEQ = 0");
			}

		}
		return bldr;
	}

	/**
	 * An element with no attributes returns null without error. Otherwise a ResourcePoolKey goes
	 * through the cache, and anything else builds a where clause from the element's attributes.
	 * Both a failed lookup and a where clause with no conditions end in INV10014.
	 */
	private YFS_Res_Pool getAndValidateResourcePool(YFSContext oEnv, YFCElement eElem) {
		YFS_Res_Pool oResPool = null;
		String sResPoolKey = eElem.getAttribute("ResourcePoolKey");
		String sResPoolID = eElem.getAttribute("ResourcePoolId");
		String sNode = eElem.getAttribute("Node");
		// Get resource pool key from sResPoolKey if supplied, else from sResPoolID and sNode
		if(eElem.getAttributes().size()>0) {
			if(!YFCCommon.isVoid(sResPoolKey)) {
				oResPool = INVFactory.getCache(oEnv).getResourcePool(oEnv, sResPoolKey);
			}
			else {
				PLTQueryBuilder bldrWhereClause = YFS_Res_PoolDBHome.getInstance().getWhereClausePS(eElem);
				if(bldrWhereClause.hasQueryAdded()) {
					PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Res_PoolDBHome.getInstance());
					bldr.appendQueryBuilder(bldrWhereClause);
					oResPool = YFS_Res_PoolDBHome.getInstance().selectWithWhere(oEnv, bldr);
				}
			}
			if(oResPool == null) {
				YFCException oEx = new YFCException("INV10014");
				oEx.setAttribute("ResourcePoolKey", sResPoolKey);
				oEx.setAttribute("ResourcePoolId", sResPoolID);
				oEx.setAttribute("Node", sNode);
				throw oEx;
			}
		}
		return oResPool;
	}
		
	/**
	 * Looks up only when a ServiceResourceKey is given (through the cache), or when both
	 * ResourcePoolKey and ServiceResourceId are given (by selectWithKey on the element). In every
	 * other case it returns null with no error. A failed lookup raises INV71_6.
	 */
	private YFS_Service_Resource getAndValidateServiceResource(YFSContext oEnv, YFCElement eServResElem) {
		YFS_Service_Resource oServRes = null;
		String sServResKey = eServResElem.getAttribute("ServiceResourceKey");
		String sResPooKey = eServResElem.getAttribute("ResourcePoolKey");
		String sServResID = eServResElem.getAttribute("ServiceResourceId");
		if(!YFCCommon.isVoid(sServResKey) || (!YFCCommon.isVoid(sResPooKey) && !YFCCommon.isVoid(sServResID))) {
			if(!YFCCommon.isVoid(sServResKey)) {
				oServRes = INVFactory.getCache(oEnv).getServiceResource(oEnv, sServResKey);
			}
			else {
				oServRes = YFS_Service_ResourceDBHome.getInstance().selectWithKey(oEnv, eServResElem);
			}
			if(oServRes == null) {
				YFCException oEx = new YFCException("INV71_6");
				oEx.setAttribute("ServiceResourceKey", sServResKey);
				oEx.setAttribute("ServiceResourceId", sServResID);
				oEx.setAttribute("ResourcePoolKey", sResPooKey);
				throw oEx;
			}
		}
		return oServRes;
	}

	/**
	 * Rules run in order, and the first failure throws; a Delete skips all of them. Manual
	 * reservations need start before end, so they cannot cross midnight. Slot-based reservations
	 * need positive capacity. Non-slot reservations need a resource-level pool. Resource-level
	 * pools need a service resource id. Finally, slot-based reservations must fall in a slot
	 * usable for appointments.
	 */
	private void validateCapacityReservation(YFSContext oEnv, YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls, YFS_Res_Pool oResPool) {
		cat.beginTimer("validateCapacityReservation");
		try {
			if(YFCCommon.equals(oConsmptnDtls.getDBAction(), "Delete")) {
				return;
			}
			
			if(YFCCommon.equals(oConsmptnDtls.getManually_Created_Reservation(), "Y")) {
				if(oConsmptnDtls.getResPoolCapctyConsmptn().getStart_Time().gte(oConsmptnDtls.getResPoolCapctyConsmptn().getEnd_Time())) {
					YFCException oEx = getExceptionForConsmptnDtls(oEnv,"INV71_16", oConsmptnDtls);
					oEx.setAttribute("StartTime", oConsmptnDtls.getResPoolCapctyConsmptn().getStart_Time().getString());
					oEx.setAttribute("EndTime", oConsmptnDtls.getResPoolCapctyConsmptn().getEnd_Time().getString());
					throw oEx;
				}
			}
			
			// Non-slot reservations are exempt because defaultCapacityReservation has already
			// replaced their capacity with the window length in hours.
			if(YFCDoubleUtils.lessThanEqualTo(oConsmptnDtls.getCapacity(), 0.0)) {
				if(!YFCCommon.equals( oConsmptnDtls.getIs_Slot_Based(), "N")){
					YFCException oEx = getExceptionForConsmptnDtls(oEnv,"INV71_8", oConsmptnDtls);
					oEx.setAttribute("Capacity", Double.toString(oConsmptnDtls.getCapacity()));
					throw oEx;
				}
			}
			
			if( YFCCommon.equals(oConsmptnDtls.getIs_Slot_Based(), "N") && YFCCommon.equals(oResPool.getCap_Maintain_At_Resource_Level(), "N")) {
				YFCException oEx = getExceptionForConsmptnDtls(oEnv,"INV71_10", oConsmptnDtls);
				oEx.setAttribute("IsSlotBased", oConsmptnDtls.getIs_Slot_Based());
				oEx.setAttribute("CapacityMaintainAtResourceLevel", oResPool.getCap_Maintain_At_Resource_Level());
				throw oEx;
			}
			
			if(YFCCommon.isVoid(oConsmptnDtls.getResPoolCapctyConsmptn().getService_Resource_ID())
					&& YFCCommon.equals(oResPool.getCap_Maintain_At_Resource_Level(), "Y")) {
				YFCException oEx = getExceptionForConsmptnDtls(oEnv,"INV71_11", oConsmptnDtls);
				oEx.setAttribute("CapacityMaintainAtResourceLevel", oResPool.getCap_Maintain_At_Resource_Level());
				throw oEx;
			}
			
			// On pool-level pools, any service resource on the aggregate is cleared instead of
			// rejected: the id becomes empty and the key null.
			if( ( !YFCCommon.isVoid(oConsmptnDtls.getResPoolCapctyConsmptn().getService_Resource_ID())
					|| !YFCCommon.isVoid( oConsmptnDtls.getResPoolCapctyConsmptn().getService_Resource_Key()))
					&& YFCCommon.equals(oResPool.getCap_Maintain_At_Resource_Level(), "N")) {
				oConsmptnDtls.getResPoolCapctyConsmptn().setService_Resource_ID("");
				oConsmptnDtls.getResPoolCapctyConsmptn().setService_Resource_Key(null);
			}
			
			//IS_SLOT_BASED - validation
			YTime oStartTime = oConsmptnDtls.getStartTimestamp().getYTime();
			YTime oEndTime =  oConsmptnDtls.getEndTimestamp().getYTime();
			
			YFS_Service_Slot oServiceSlot = oResPool.getServiceSlot(oEnv, oStartTime, oEndTime);
			if( YFCCommon.equals(oConsmptnDtls.getIs_Slot_Based(),"Y")
					&&  YFCCommon.equals(oServiceSlot.getCan_Use_For_Appt(),"N")){
				
					YFCException ex = new YFCException ("INV80_002");
					ex.setAttribute("IsSlotBased", oConsmptnDtls.getIs_Slot_Based());
					ex.setAttribute("ReservationId", oConsmptnDtls.getReservation_ID());
					ex.setAttribute("CapacityMaintainAtResourceLevel",oResPool.getCap_Maintain_At_Resource_Level());
					ex.setAttribute("StartTime", oServiceSlot.getStart_Time().toString());
					ex.setAttribute("EndTime", oServiceSlot.getEnd_Time().toString());
					ex.setAttribute("ResourcePoolKey",oResPool.getResource_Pool_Key());
					ex.setAttribute("Node",oResPool.getNode_Key());
					ex.setAttribute("ResourcePoolId",oResPool.getResource_Pool_Id());
					throw ex;					
			}
		} finally {
			cat.endTimer("validateCapacityReservation");
		}
	}

	/**
	 * Fills in values for anything but a Delete: a generated ReservationId when blank, a high
	 * expiration for manual reservations, and a rule-based expiration when none is set or an
	 * existing record's expiration was neither changed nor supplied. It also links the pool and
	 * sets the capacity of non-slot reservations to their duration.
	 */
	private void defaultCapacityReservation(YFSContext oEnv, YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls, YFS_Res_Pool oResPool, YFCElement eCapResElem) {
		cat.beginTimer("defaultCapacityReservation");
		try {
			if(YFCCommon.equals(oConsmptnDtls.getDBAction(), "Delete")) {
				return;
			}
			
			if(YFCCommon.isVoid(oConsmptnDtls.getReservation_ID())) {
				oConsmptnDtls.setReservation_ID(YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance().getUniqueKey(oEnv, YFS_Res_Pool_Consmptn_Dtls.getTableCode()));
			}

			if(YFCCommon.equals(oConsmptnDtls.getManually_Created_Reservation(), "Y")) {
				oConsmptnDtls.setReservation_Expiration_Date(YTimestamp.getHighTimestamp());
			}
			
			// An existing record modified without a new expiration gets its expiration recomputed
			// from now, not kept.
			if(YFCCommon.isVoid(oConsmptnDtls.getReservation_Expiration_Date()) 
					|| (!oConsmptnDtls.isNewRecord() && !oConsmptnDtls.hasAttributeChanged("", "ReservationExpirationDate") && !eCapResElem.hasAttribute("ReservationExpirationDate"))) {
				oEnv.getDBDate();
				YFCDataBuf ruleBuf = new YFCDataBuf();
				ruleBuf.append("EnterpriseCode", oResPool.getCapacity_Organization_Code());
				// The rule value is read as hours and must parse as a double. For example, 2.5
				// gives an expiration 9000 seconds after the database date, while zero or a
				// negative value gives the high timestamp.
				String sDefaultResExpTime = YFSRuleManager.getSystemRules(oEnv, ruleBuf, "INVENTORY", "DEFAULT_CAPACITY_RESERVATION_EXPIRATION_TIME");
				double dDefResExpTimeInHours = Double.parseDouble(sDefaultResExpTime);
				if(YFCDoubleUtils.greaterThan(dDefResExpTimeInHours, 0.0)) {
					oConsmptnDtls.setReservation_Expiration_Date(YTimestamp.newTimestamp(oEnv.getDBDate(),(int) (dDefResExpTimeInHours*60*60)));
				}
				else {
					oConsmptnDtls.setReservation_Expiration_Date(YTimestamp.getHighTimestamp());
				}
			}

			// New records read from XML have no pool object yet; later steps, including
			// processConsumptionDetailsList, read the pool from here.
			if(oConsmptnDtls.getResPoolCapctyConsmptn().getResourcePool() == null) {
				oConsmptnDtls.getResPoolCapctyConsmptn().setResourcePool(oResPool);				
			}
			
			// For non slot based reservations the capacity is the duration in hours
			if(YFCCommon.equals( oConsmptnDtls.getIs_Slot_Based(),"N")) {
				YTime startTime = oConsmptnDtls.getResPoolCapctyConsmptn().getStart_Time();
				YTime endTime =oConsmptnDtls.getResPoolCapctyConsmptn().getEnd_Time();

				long lSeconds=0;
				// Start after or equal to end is taken as crossing midnight. For example, 09:00 to
				// 11:30 gives 9000 s, or 2.5 hours; 22:00 to 02:00 gives 86400 - 79200 + 7200 =
				// 14400 s, or 4.0 hours; equal times give 24.0 hours.
				if (startTime.before(endTime)) {
					lSeconds = endTime.getSecondsPastMidNight()
							- startTime.getSecondsPastMidNight();
				} else {
					lSeconds = 24*60*60 - startTime.getSecondsPastMidNight()
							+ endTime.getSecondsPastMidNight();
				}

				double capacity = lSeconds / (60.0 * 60.0);
				capacity = YFCDoubleUtils.roundOff(capacity);
				oConsmptnDtls.setCapacity(capacity);
			}
				
		} finally {
			cat.endTimer("defaultCapacityReservation");
		}
	}

	// This method checks the capacity changes made to a capacity reservation; if the total capacity has gone up, then checks whether enough availability is present.
	private void checkCapacityForReservationIfNeeded(YFSContext oEnv, YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls, YFS_Res_Pool oResPool) {
		// The map records, for each capacity XML name with a value, how much must be checked. A
		// new record checks its full value, and a changed value checks new minus old. Moving date
		// or time, or any increase on a slot-spanning pool, checks the full value: old 3 and new 5
		// checks 2, or 5 with spanning. Decreases alone never reach a check.
		cat.beginTimer("checkCapacityForReservationIfNeeded");
		try {
			if(YFCCommon.equals(oConsmptnDtls.getDBAction(), "Delete")) {
				return;
			}

			// DOCK pools skip only when capacity is overridden. Other pools also skip non-slot and
			// manual reservations.
			if(YFCCommon.equals(oResPool.getPurpose(),"DOCK")){
				//if capacity is manually overridden there is no need for capacity check
				if(oConsmptnDtls.getBooleanIsCapacityOverridden())
					return;
			}
			else{
				if(YFCCommon.equals(oConsmptnDtls.getIs_Slot_Based(),"N")){
					return;
				}
				if(YFCCommon.equals(oConsmptnDtls.getManually_Created_Reservation(), "Y")){
					return;
				}
				//if capacity is manually overridden there is no need for capacity check
				if(oConsmptnDtls.getBooleanIsCapacityOverridden())
				return;
			}
			
			double dChangedCapacity = 0.0;
			boolean hasCapacityChanged = false;
			Map mChangedCapacityMap = new HashMap();
			for(Iterator iter = oResPool.getConsmptnDtlCapacityXMLNames().iterator(); iter.hasNext();) {
				String sXMLName = (String)iter.next();
				Double dCapacity = (Double)oConsmptnDtls.getAttrForXMLName(sXMLName);
				dChangedCapacity = 0.0;
				// Capacities absent on the record get no map entry, so later lookups by name
				// return null for them.
				if(YFCObject.isVoid(dCapacity)) {
					continue;
				}
				if(oConsmptnDtls.isNewRecord()) {
					dChangedCapacity = dCapacity.doubleValue();
				}
				else if(oConsmptnDtls.hasAttributeChanged("", sXMLName)) {
					Double dOldCapacity = (Double)oConsmptnDtls.getOldValue("", sXMLName);
					if(dOldCapacity != null) {
						dChangedCapacity = dCapacity.doubleValue() - dOldCapacity.doubleValue();
					}
					else {
						dChangedCapacity = dCapacity.doubleValue();
					}
				}
				
				// If the Consumption Date or Start Time or End Time have changed,
				// the full amount of the capacity has to be checked
				if( oConsmptnDtls.getResPoolCapctyConsmptn().hasAttributeChanged("", "ConsumptionDate")
						|| oConsmptnDtls.getResPoolCapctyConsmptn().hasAttributeChanged("", "StartTime")
						|| oConsmptnDtls.getResPoolCapctyConsmptn().hasAttributeChanged("", "EndTime")) {
							dChangedCapacity = dCapacity.doubleValue();
				} else {
					if(oResPool.isSlotSpanningAllowed() &&  YFCDoubleUtils.greaterThan(dChangedCapacity, 0.0))
						dChangedCapacity = dCapacity.doubleValue();
				}									
				
				mChangedCapacityMap.put(sXMLName, new Double(dChangedCapacity));
				if(YFCDoubleUtils.greaterThan(dChangedCapacity, 0.0) && !hasCapacityChanged) {
					hasCapacityChanged = true;
				}
			}
			
			// No positive change means availability cannot be exceeded, so no check is needed.
			if(hasCapacityChanged == false) {
				return;
			}
			
			if(YFCCommon.equals(oResPool.getPurpose(),"SERVICE")){
				checkCapacityForSERVICEResPool(oEnv, oConsmptnDtls, oResPool, mChangedCapacityMap);
			}
			else{	
				checkCapacityForWMSResPool(oEnv, oConsmptnDtls, oResPool, mChangedCapacityMap);
			}
			
			
		} 
		finally {
			cat.endTimer("checkCapacityForReservationIfNeeded");
		}
	}
	


	/**
	 * The start and end must match a defined service slot of the pool; otherwise INV71_12 is
	 * raised with every requested amount and available capacity 0. Then each requested amount is
	 * compared with that slot's availability for its UOM on the consumption date, and the first
	 * shortfall raises INV71_12.
	 */
	private void checkCapacityForSERVICEResPool(YFSContext oEnv, YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls, YFS_Res_Pool oResPool, Map mChangedCapMap) {
		cat.beginTimer("checkCapacityForSERVICEResPool");
		cat.verbose("#####ChangedCapacityMap is: "+mChangedCapMap.toString());	
		//First check if the Time Range passed is valid
		if(oResPool.getServiceSlot(oEnv, oConsmptnDtls.getResPoolCapctyConsmptn().getStart_Time(), oConsmptnDtls.getResPoolCapctyConsmptn().getEnd_Time()) == null) {
			YFCException oEx = new YFCException("INV71_12");
			oEx.setAttribute("ReservationId", oConsmptnDtls.getReservation_ID());
			oEx.setAttribute("ResourcePoolKey", oResPool.getResource_Pool_Key());
			for (Iterator iter =mChangedCapMap.keySet().iterator(); iter.hasNext();){
				String sCurrentXMLName = (String)iter.next();
				oEx.setAttribute(sCurrentXMLName, (mChangedCapMap.get(sCurrentXMLName)).toString());
			}
			oEx.setAttribute("AvailableCapacity", Double.toString(0.0));
			throw oEx;
		}

		//Step 1: Get YFS_Res_Pool_Capcty_Consmptn object and match
		YFS_Service_Resource oResource = oConsmptnDtls.getResPoolCapctyConsmptn().getServiceResource();
		// The slot entry key is start time, end time and the resource reference joined by '|'. The
		// reference is the trimmed resource id and key joined by '|', or empty for pool-level
		// consumption, so it matches the entries built for the day-slot map.
		String sCapacityRef = (oResource == null)?"": (oResource.getService_Resource_ID().trim()+"|"+oResource.getService_Resource_Key().trim());
		String sKey = oConsmptnDtls.getResPoolCapctyConsmptn().getStart_Time().toString()+"|"+oConsmptnDtls.getResPoolCapctyConsmptn().getEnd_Time().toString()+"|"+sCapacityRef;
		//Day-Slot and date capacity
		YDate oDate = oConsmptnDtls.getResPoolCapctyConsmptn().getConsumption_Date();
		cat.verbose("#####Consumption Date is:"+oDate.toString());
		cat.verbose("#####Is SupplementalCapacity considered?>>"+oConsmptnDtls.isConsideredSupplementalCapacity());
		
		// Built for the consumption date only, including supplemental capacity when the record
		// says it is considered.
		Map mDaySlotMap = oResPool.getDaySlotMap(oDate, oDate, oConsmptnDtls.isConsideredSupplementalCapacity(), true, true);

		//If slot spanning is allowed on this resource pool, capacity would have to be compensated for the old capacity reservations for this appt
		if(oResPool.isSlotSpanningAllowed() && !oConsmptnDtls.isNewRecord()) {
			YFS_Res_Pool_Consmptn_Dtls oOld = INVFactory.getCache(oEnv).getResPoolConsmptnDtlsForReservationID(oEnv, oConsmptnDtls.getReservation_ID());
			oResPool.compensateForConsumptionDetailsInMap(oOld, mDaySlotMap, sCapacityRef);
		}

		// Any entry not under this date or this exact slot key falls to the else branch and fails
		// with available capacity 0.
		Map mSlotDateCap = (Map)mDaySlotMap.get(oDate.toString());
		if(mSlotDateCap.containsKey(sKey)) {

			INVResPoolDateCapacity oDateCap = (INVResPoolDateCapacity)mSlotDateCap.get(sKey);
			
			cat.verbose("StartTime||EndTime of the slot: "+oDateCap.getStartTime()+"||"+oDateCap.getEndTime());
			for (Iterator iter =mChangedCapMap.keySet().iterator(); iter.hasNext();){
				String sCurrentXMLName = (String)iter.next();
				double dChangedCapacity = ((Double)mChangedCapMap.get(sCurrentXMLName)).doubleValue();
				cat.verbose("#####XMLName||Capacity are:"+sCurrentXMLName+"||"+dChangedCapacity);
				String sCurrentUom = oResPool.getUOMForConsmptnDtlXMLName(sCurrentXMLName);
				cat.verbose("ReqdCapacity||Availability||UOM are: "+ dChangedCapacity+"||"+oDateCap.getAvailability(sCurrentUom)+"||"+sCurrentUom);

				if(YFCDoubleUtils.lessThan(oDateCap.getAvailability(sCurrentUom), dChangedCapacity)) {
					YFCException oEx = new YFCException("INV71_12");
					oEx.setAttribute("ReservationId", oConsmptnDtls.getReservation_ID());
					oEx.setAttribute("ResourcePoolKey", oResPool.getResource_Pool_Key());
					oEx.setAttribute("Capacity", Double.toString(dChangedCapacity));
					oEx.setAttribute("CapacityUnitOfMeasure", sCurrentUom);
					oEx.setAttribute("AvailableCapacity", Double.toString(oDateCap.getAvailability(sCurrentUom)));
					throw oEx;
				}
			}
			cat.endTimer("checkCapacityForSERVICEResPool");
			return;
		}
		else
		{
			YFCException oEx = new YFCException("INV71_12");
			oEx.setAttribute("ReservationId", oConsmptnDtls.getReservation_ID());
			oEx.setAttribute("ResourcePoolKey", oResPool.getResource_Pool_Key());
			for (Iterator iter =mChangedCapMap.keySet().iterator(); iter.hasNext();){
				String sCurrentXMLName = (String)iter.next();
				oEx.setAttribute(sCurrentXMLName, (mChangedCapMap.get(sCurrentXMLName)).toString());
			}
			oEx.setAttribute("AvailableCapacity", Double.toString(0.0));
			throw oEx;
		}
	}
	
	/**
	 * Chooses the check: non-DOCK resource-level pools and all DOCK pools use the per-resource
	 * whole-day check on the base-UOM amount, and non-DOCK pool-level pools use the slot check.
	 * The base amount is found by mapping the capacity UOM to its type and the type to a
	 * consumption-detail XML name.
	 */
	private void checkCapacityForWMSResPool(YFSContext oEnv, YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls, YFS_Res_Pool oResPool, Map mChangedCapacityMap) {
		
		if(!YFCObject.equals(oResPool.getPurpose(),"DOCK")) {
			if (oResPool.isCapacityMaintainAtResourceLevel()){
				checkCapacityForDOCKResPool(oEnv, oConsmptnDtls, oResPool,((Double)mChangedCapacityMap.get(oResPool.getConsmptnDtlXMLNameForUOMType(oUomHelper.getUOMTypeForUOM(oEnv, oResPool.getCapacity_Uom())))).doubleValue());
				return;
			}
			else
				checkCapacityForSERVICEResPool(oEnv, oConsmptnDtls, oResPool, mChangedCapacityMap);
		}
		else{
			double dChangedCapacity = ((Double)mChangedCapacityMap.get(oResPool.getConsmptnDtlXMLNameForUOMType(oUomHelper.getUOMTypeForUOM(oEnv,oResPool.getCapacity_Uom())))).doubleValue();

			checkCapacityForDOCKResPool(oEnv, oConsmptnDtls, oResPool, dChangedCapacity);
			return;
		}
		
	}

	// checkCapacityForDOCKResPool() ensures that the resource is available during the time requested for reservation
	private void checkCapacityForDOCKResPool(YFSContext oEnv, YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls, YFS_Res_Pool oResPool, double dChangedCapacity) {
		YFS_Res_Pool_Capcty_Consmptn oConsmptn = oConsmptnDtls.getResPoolCapctyConsmptn();
		boolean bUnavailableTimeFound = true;
		INVResPoolDateCapacity oDateCap = getCapacityForResource(oResPool, oConsmptn); 
		cat.debug("(oDateCap = null) ? %s", String.valueOf(oDateCap == null));
		if(oDateCap != null && YFCDoubleUtils.greaterThan(oDateCap.getAvailability(oResPool.getCapacity_Uom()), 0.0)) {
			List colTimeBreakUpList = oDateCap.getColTimeBreakUpList();
			if(colTimeBreakUpList.size() == 0 && YFCDoubleUtils.greaterThanEqualTo(oDateCap.getAvailability(oResPool.getCapacity_Uom()), dChangedCapacity)) {
				bUnavailableTimeFound = false;
			}
			for(Iterator i = colTimeBreakUpList.iterator(); i.hasNext();) {
				INVTimeBreakup oTimeBreakup = (INVTimeBreakup)i.next();
				// Touching edges do not overlap. For example, a reservation 10:00 to 11:00 and a
				// breakup 11:00 to 12:00 are treated as disjoint.
				if(!(oConsmptn.getStart_Time().gte(oTimeBreakup.getEndTime()) || oConsmptn.getEnd_Time().lte(oTimeBreakup.getStartTime()))) {
					// A breakup blocked by the concurrent-appointment limit fails with INV75_002,
					// unless this service resource already has consumption in that peak period.
					if(oTimeBreakup.isUnavailableDueToConcurrentAppt() && !oTimeBreakup.getResourcesWithConsmptnInMaxConcurrentTime().contains(oConsmptn.getService_Resource_Key())){
						YFCException oEx = new YFCException("INV75_002");
						setExceptionDetails(oEx, oConsmptn, oConsmptnDtls, oResPool, dChangedCapacity);
						oEx.setAttribute("MaximumNumberOfConcurrentAppointments", Integer.toString(oTimeBreakup.getMaxNumOfConcurrentAppt()));
						throw oEx;
					}
					else if(oTimeBreakup.isUnavailable() && !oTimeBreakup.isUnavailableDueToConcurrentAppt()) {
						if(oTimeBreakup.getColConsumptionDtlsKeyList().size() <= 0) {
							bUnavailableTimeFound = true;
							break;
						}
						else if(!oTimeBreakup.getColConsumptionDtlsKeyList().contains(oConsmptnDtls.getRes_Pool_Consmptn_Dtls_Key())) {
							bUnavailableTimeFound = true;
							break;
						}
					}
					// An overlapping breakup that does not block clears the flag. A later
					// overlapping breakup can still set it again.
					bUnavailableTimeFound = false;
				}
				else if(!i.hasNext() && bUnavailableTimeFound) {
					bUnavailableTimeFound = false;
					break;
				}
			}
		}
		if(bUnavailableTimeFound == true) {
			YFCException oEx = new YFCException("INV71_12");
			setExceptionDetails(oEx, oConsmptn, oConsmptnDtls, oResPool, dChangedCapacity);
			oEx.setAttribute("AvailableCapacity", (oDateCap != null) ? Double.toString(oDateCap.getAvailability(oResPool.getCapacity_Uom())) : Double.toString(0.0));
			throw oEx;
		}
	}

	/**
	 * Fetches the whole-day entry for the consumption's resource on its date. The key uses
	 * begin-of-day and end-of-day times followed by the resource id and key. Returns null when the
	 * date or the key is absent from the map.
	 */
	private INVResPoolDateCapacity getCapacityForResource(YFS_Res_Pool oResPool, YFS_Res_Pool_Capcty_Consmptn oConsmptn) {
		YTimestamp tsBeginTime = YTimestamp.newTimestamp();
		tsBeginTime.setBeginOfDay();
		YTimestamp tsEndTime = YTimestamp.newTimestamp();
		tsEndTime.setEndOfDay();
		String sKey = tsBeginTime.getYTime().toString()+"|"+tsEndTime.getYTime().toString()+"|"+ oConsmptn.getService_Resource_ID()+"|"+oConsmptn.getService_Resource_Key();
		
		YDate oDate = oConsmptn.getConsumption_Date();
		
		cat.debug("oConsmptn is at resource level is %s", oConsmptn.getService_Resource_ID() + " and resource key is : "+ oConsmptn.getService_Resource_Key());
		Map mDaySlotMap = new HashMap();

		// DOCK pools kept at resource level build the map from that resource's own calendar. All
		// other pools use the pool's map, without supplemental capacity.
		if(YFCObject.equals(oResPool.getPurpose(),"DOCK")
				&& oResPool.isCapacityMaintainAtResourceLevel()){
			YFS_Service_Resource oServiceResource = oConsmptn.getServiceResource();

			mDaySlotMap = oResPool.getDaySlotMap(oServiceResource,oDate, oDate, false,true, true);
			
		}
		else{
			mDaySlotMap = oResPool.getDaySlotMap(oDate, oDate, false,true, true);	
		}

		Map mSlotDateCap = (Map)mDaySlotMap.get(oDate.toString());
		INVResPoolDateCapacity oRetVal = null;
		if(mSlotDateCap != null) {
			oRetVal = (INVResPoolDateCapacity)mSlotDateCap.get(sKey);
		}
		
		return(oRetVal);
	}
		
	/**
	 * Fills the attributes shared by the DOCK-check exceptions; callers add the availability or
	 * concurrency detail.
	 */
	private void setExceptionDetails(YFCException oEx,
			YFS_Res_Pool_Capcty_Consmptn oConsmptn,
			YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls, YFS_Res_Pool oResPool,
			double dChangedCapacity) {
		oEx.setAttribute("ReservationId", oConsmptnDtls.getReservation_ID());
		oEx.setAttribute("ResourcePoolKey", oResPool.getResource_Pool_Key());
		oEx.setAttribute("ServiceResourceId", oConsmptn.getService_Resource_ID());
		oEx.setAttribute("ServiceResourceKey", oConsmptn.getService_Resource_Key());				
		oEx.setAttribute("Capacity", Double.toString(dChangedCapacity));
		oEx.setAttribute("StartTime", oConsmptn.getStart_Time().getString());
		oEx.setAttribute("EndTime", oConsmptn.getEnd_Time().getString());
	}

	/**
	 * Sorts with INVConsumptionDetailsComparator, then applies each record's change to its
	 * aggregate row. A Delete negates the stored capacities and a new record adds them in full. A
	 * moved record removes its old capacities from the old aggregate and adds them in full to the
	 * new one, while an in-place edit adds only new minus old. For example, 3 changed to 5 in the
	 * same slot gives a delta of 2.
	 */
	private void processConsumptionDetailsList(YFSContext oEnv, List colCapResList) {
		cat.beginTimer("processConsumptionDetailsList");
		
		INVConsumptionDetailsComparator oComparator = new INVConsumptionDetailsComparator();
		Collections.sort(colCapResList, oComparator);

		for(Iterator i = colCapResList.iterator(); i.hasNext();) {
			YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls = (YFS_Res_Pool_Consmptn_Dtls)i.next();

			YFS_Res_Pool_Capcty_Consmptn oCapConsmptn = oConsmptnDtls.getResPoolCapctyConsmptn();
			YFS_Res_Pool oResPool = oCapConsmptn.getResourcePool();
			
			Map mCapacityConsMap = new HashMap();
			boolean bOldCapConsmptnDeleted = false;
			
			if(YFCCommon.equals(oConsmptnDtls.getDBAction(), "Delete")) {
				cat.verbose("#####Consumption needs to be DELETED...");
				mCapacityConsMap = populateCapacityConsumptionMap(oResPool, oConsmptnDtls, -1);				
			}			
			else if(oConsmptnDtls.isNewRecord()) {
				cat.verbose("#####New Consumption record...");
				mCapacityConsMap = populateCapacityConsumptionMap(oResPool, oConsmptnDtls, 1);
			}			
			else if(oCapConsmptn.hasAttributeChanged("", "ConsumptionDate")
					|| oCapConsmptn.hasAttributeChanged("", "StartTime")
					|| oCapConsmptn.hasAttributeChanged("", "EndTime")){
				cat.verbose("#####Adjusting the existing consumption record...");
				//Remove the consumption to be adjusted from old record, and add it to the new record
				YFS_Res_Pool_Capcty_Consmptn oOldCapConsmptn = adjustOldConsumption(oEnv, oConsmptnDtls, oCapConsmptn);
				// A null return means the old aggregate fell to zero and was deleted together with
				// its detail rows, which can include this record. That is why the record is
				// reinserted below.
				if(oOldCapConsmptn == null) {
					bOldCapConsmptnDeleted = true;
				}
				mCapacityConsMap = populateCapacityConsumptionMap(oResPool, oConsmptnDtls, 1);
			}						
			else{
				Iterator iter = oResPool.getConsmptnDtlCapacityXMLNames().iterator();
				while(iter.hasNext()) {
					String sConsDtlCapacityXMLName = (String)iter.next();
					if(oConsmptnDtls.hasAttributeChanged("", sConsDtlCapacityXMLName)) {
						// The delta uses the old value when one exists, else the full current
						// value.
						Double dOldCapacity = (Double)oConsmptnDtls.getOldValue(sConsDtlCapacityXMLName);
						double dAdjustCapacity = ((Double)oConsmptnDtls.getAttrForXMLName(sConsDtlCapacityXMLName)).doubleValue();
						if(dOldCapacity != null) {
							dAdjustCapacity = dAdjustCapacity - dOldCapacity.doubleValue();
						}
						cat.verbose("######Putting the following values in the CapacityConsMap:"	+ oResPool.getCapConsXMLNameForConsDtlXMLName(sConsDtlCapacityXMLName)+","+dAdjustCapacity);
						mCapacityConsMap.put(oResPool.getCapConsXMLNameForConsDtlXMLName(sConsDtlCapacityXMLName), new Double(dAdjustCapacity));
					}
				}
			}				
			
			//Consume the capacity from the resource pool; if we are able to consume <i>all</i> the capacity, then update the consumption details object
			cat.verbose("#####Calling adjustResPoolCapConsumption with Map: "+mCapacityConsMap.toString());
			// Returns null when the resulting allocated total is zero or below; the aggregate and
			// all its details are then already deleted.
			YFS_Res_Pool_Capcty_Consmptn oUpdatedCapConsmptn = adjustResPoolCapConsumption(oEnv, oCapConsmptn, mCapacityConsMap);
			
			if(oUpdatedCapConsmptn != null) {
				// Set the updated YFS_Res_Pool_Capcty_Consmptn object on the current YFS_Res_Pool_Consmptn_Dtls object, update and add to Output XML
				oConsmptnDtls.setResPoolCapctyConsmptn(oUpdatedCapConsmptn);
				// Links the record to whichever aggregate row was found or inserted before it is
				// written.
				oConsmptnDtls.setRes_Pool_Capcty_Consmptn_Key(oUpdatedCapConsmptn.getRes_Pool_Capcty_Consmptn_Key());
				if(bOldCapConsmptnDeleted) {
					oConsmptnDtls.setNewRecord(true);
				}
				if(YFCCommon.equals(oConsmptnDtls.getDBAction(), "Delete")) {
					oConsmptnDtls.delete();
					// Deleted records leave the list, so the output shows only records that still
					// exist.
					i.remove();
				}				
				else if(oConsmptnDtls.isNewRecord()) {
					oConsmptnDtls.insert();
				}
				else {
					oConsmptnDtls.update();
				}
			}
			else {
				// Remove the current oCapConsmptnDtls object from the list
				i.remove();
			}
			
			cat.endTimer("processConsumptionDetailsList");
		}
	}

	
	/**
	 * Keys the map by the aggregate's XML names and scales each stored capacity by iAdjFactor;
	 * blank capacities count as 0. For example, stored 4 with factor -1 gives -4.
	 */
	private static Map populateCapacityConsumptionMap(YFS_Res_Pool oResPool,YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls, int iAdjFactor) {
		cat.beginTimer("populateCapacityConsumptionMap");
		try{
			Map mCapacityConsMap = new HashMap();
			for(Iterator iter = oResPool.getConsmptnDtlCapacityXMLNames().iterator(); iter.hasNext();){
				String sXMLName = (String)iter.next();
				double dCapacity=0;
				if(!YFSObject.isVoid((Double)oConsmptnDtls.getAttrForXMLName(sXMLName)))
					 dCapacity =  ((Double)oConsmptnDtls.getAttrForXMLName(sXMLName)).doubleValue()*iAdjFactor;

				cat.verbose("######Putting the following values in the CapacityConsMap:"+ oResPool.getCapConsXMLNameForConsDtlXMLName(sXMLName)+"||"+ dCapacity);

				mCapacityConsMap.put(oResPool.getCapConsXMLNameForConsDtlXMLName(sXMLName), new Double( dCapacity ));
			}
			return mCapacityConsMap;
		}finally{
			cat.endTimer("populateCapacityConsumptionMap");}
	}


	/**
	 * The clone, carrying the previous date and times, locates the aggregate row the record was
	 * booked under. Negated old capacities are then applied to that row, and the result is null if
	 * the row is deleted.
	 */
	private YFS_Res_Pool_Capcty_Consmptn adjustOldConsumption(YFSContext oEnv, YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls, YFS_Res_Pool_Capcty_Consmptn oCapConsmptn) {
		YFS_Res_Pool_Capcty_Consmptn oOldCapConsmptn = (YFS_Res_Pool_Capcty_Consmptn)oCapConsmptn.clone();
		//Set the old date/time values on the cloned object
		if(oCapConsmptn.hasAttributeChanged("", "ConsumptionDate")){
			oOldCapConsmptn.setConsumption_Date((YDate)oCapConsmptn.getOldValue("ConsumptionDate"));
		}			
		if(oCapConsmptn.hasAttributeChanged("", "StartTime")){
			oOldCapConsmptn.setStart_Time((YTime)oCapConsmptn.getOldValue("StartTime"));	
		}
		if(oCapConsmptn.hasAttributeChanged("", "EndTime")){
			oOldCapConsmptn.setEnd_Time((YTime)oCapConsmptn.getOldValue("EndTime"));
		}

		//Adjust the capacity
		Map mAdjCapctyConsmptnMap = getCapacityConsmptAdjustedMap(oCapConsmptn.getResourcePool(), oConsmptnDtls);

		return adjustResPoolCapConsumption(oEnv, oOldCapConsmptn, mAdjCapctyConsmptnMap);
}

	// Returns a java.util.Map holding, for each capacity, the negated old capacity
	// (or the negated current capacity if there is no old value) of the Consumption Details object.
	// The keys to the map are the same as they are held on the resource pool consumption
	// object i.e. AllocatedCapacityConsumed etc.	
	private static Map getCapacityConsmptAdjustedMap(YFS_Res_Pool oResPool, YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls) {
		Map mCapctyConsmptnMap = new HashMap();
		for(Iterator iter = oResPool.getConsmptnDtlCapacityXMLNames().iterator(); iter.hasNext();) {
			String sConsDtlCapacityXMLName = (String)iter.next();
			Double dOldCapacity = (Double)oConsmptnDtls.getOldValue(sConsDtlCapacityXMLName);
			double dAdjustCapacity = 0.0;
			if(dOldCapacity == null) {
				Double dCapacity = (Double)oConsmptnDtls.getAttrForXMLName(sConsDtlCapacityXMLName);
				if(dCapacity != null) {
					dAdjustCapacity = -1.0 * dCapacity.doubleValue();
				}
			}
			else {
				dAdjustCapacity = -1.0 * dOldCapacity.doubleValue();
			}
			mCapctyConsmptnMap.put(oResPool.getCapConsXMLNameForConsDtlXMLName(sConsDtlCapacityXMLName), new Double(dAdjustCapacity));
		}
		
		return mCapctyConsmptnMap;
	}
	
	/**
	 * Finds the aggregate row for the same pool, resource, date, start and end. If none exists,
	 * the map values become the new row's totals, and the key is cleared so a new one is issued on
	 * insert. If the insert fails with a database error and the row can now be found, the delta is
	 * applied to it as an update; otherwise the error is rethrown.
	 */
	public static YFS_Res_Pool_Capcty_Consmptn adjustResPoolCapConsumption(YFSContext oEnv, YFS_Res_Pool_Capcty_Consmptn oResCapacityCons, Map mCapacityConsmptnMap){
		
		YFS_Res_Pool_Capcty_Consmptn oExistingResCapacityCons = getExistingResPoolCapConsumption(oEnv, oResCapacityCons);

		if(oExistingResCapacityCons == null) {
			try {
				if(!YFCCommon.isVoid(oResCapacityCons.getRes_Pool_Capcty_Consmptn_Key())) {
					oResCapacityCons.setRes_Pool_Capcty_Consmptn_Key("");
				}
				for (Iterator iter = mCapacityConsmptnMap.keySet().iterator(); iter.hasNext();){
					String sConsmptnXMLName = (String)iter.next();
					oResCapacityCons.setAttrForXMLName(sConsmptnXMLName, ((Double)mCapacityConsmptnMap.get(sConsmptnXMLName)));
				}
				// Flags are set only when the context reports this one database type.
				if(YFCObject.equals(oEnv.getDBType(),2L)){
					oResCapacityCons.setFlags(true);
				}
				oResCapacityCons.insert();
			} catch (YFCDBException e) {
				oExistingResCapacityCons = getExistingResPoolCapConsumption(oEnv, oResCapacityCons);
				if(oExistingResCapacityCons == null) {
					throw e;
				}
				oResCapacityCons = updateRPCapacityConsumption(oEnv, oExistingResCapacityCons, mCapacityConsmptnMap);
			}
		}
		else {
			cat.verbose("Inside else block. ExistingResCapacityConsmptn is NOT null...");
			oResCapacityCons = updateRPCapacityConsumption(oEnv, oExistingResCapacityCons, mCapacityConsmptnMap);
		}
		
		return oResCapacityCons;
	}



	public static YFS_Res_Pool_Capcty_Consmptn getExistingResPoolCapConsumption(YFSContext oEnv, YFS_Res_Pool_Capcty_Consmptn oResCapacityCons) {

		PLTQueryBuilder bldr = getExistingResPoolConsmptnWC(oResCapacityCons);

		cat.verbose("WHERE clause to get the existing ResPoolCapConsmptn is: "+bldr.getReadableWhereClause());
		return (YFS_Res_Pool_Capcty_ConsmptnDBHome.getInstance().selectWithWhere(oEnv, bldr));
	}



	/**
	 * A blank service resource key matches only rows where SERVICE_RESOURCE_KEY is NULL, keeping
	 * pool-level and resource-level aggregates apart.
	 */
	static PLTQueryBuilder getExistingResPoolConsmptnWC(YFS_Res_Pool_Capcty_Consmptn oResCapacityCons) {
		PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Res_Pool_Capcty_ConsmptnDBHome.getInstance());
		bldr.appendString("RESOURCE_POOL_KEY", "=", oResCapacityCons.getResource_Pool_Key());
		if(!YFCCommon.isVoid(oResCapacityCons.getService_Resource_Key())) {
			bldr.appendAND().appendString("SERVICE_RESOURCE_KEY", "=", oResCapacityCons.getService_Resource_Key());
		}
		else {
			bldr.append(" AND SERVICE_RESOURCE_KEY IS NULL");
		}
		bldr.appendAND().appendYDate("CONSUMPTION_DATE", "=", oResCapacityCons.getConsumption_Date());
		bldr.appendAND().appendYTimestamp("START_TIME", "=", oResCapacityCons.getStart_Time().getYTimestamp());
		bldr.appendAND().appendYTimestamp("END_TIME", "=", oResCapacityCons.getEnd_Time().getYTimestamp());
		return bldr;
	}
	
	/**
	 * Re-reads the row with an update lock, waiting if another transaction holds it. Only the
	 * AllocatedCapacityConsumed delta decides whether the row survives. For example, stored 5 with
	 * a delta of -5 gives 0, so every detail row and the aggregate are deleted and null is
	 * returned.
	 */
	private static YFS_Res_Pool_Capcty_Consmptn updateRPCapacityConsumption(YFSContext oEnv, YFS_Res_Pool_Capcty_Consmptn oAdjustingCapacityCons, Map mCapacityMap)
	{
		YFS_Res_Pool_Capcty_Consmptn oUpdateResCapacityCons =
			YFS_Res_Pool_Capcty_ConsmptnDBHome.getInstance().selectWithPKForUpdWait(oEnv, oAdjustingCapacityCons.getRes_Pool_Capcty_Consmptn_Key());
		
		double dAdjustingCapacity = 0.0;
		if(mCapacityMap.containsKey("AllocatedCapacityConsumed")){
			dAdjustingCapacity = ((Double)mCapacityMap.get("AllocatedCapacityConsumed")).doubleValue();
		}

		double dAdjustedCapacity = oUpdateResCapacityCons.getAllocated_Capacity_Consumed() + dAdjustingCapacity;
		
		if(YFCDoubleUtils.lessThanEqualTo(dAdjustedCapacity, 0.0)) {
			deleteAllConsumptionDtls(oUpdateResCapacityCons);
			oUpdateResCapacityCons.delete();
			return null;
		}
		
		for ( Iterator iter = mCapacityMap.keySet().iterator(); iter.hasNext();){
			String sCapConsXmlName = (String)iter.next();
			Double oAdjustingCapacity = (Double)mCapacityMap.get(sCapConsXmlName);			
			// Zero deltas are skipped, so those attributes are not rewritten. A blank stored value
			// is replaced by the delta itself.
			if(!YFCObject.equals(oAdjustingCapacity.doubleValue(),0.0)){
				Double oAttrVal = (Double)oUpdateResCapacityCons.getAttrForXMLName(sCapConsXmlName);
				if(!YFCCommon.isVoid(oAttrVal)){
					dAdjustedCapacity = oAdjustingCapacity.doubleValue() + oAttrVal.doubleValue();
				}
				else{
					dAdjustedCapacity = oAdjustingCapacity.doubleValue();
				}
				oUpdateResCapacityCons.setAttrForXMLName(sCapConsXmlName,new Double  (dAdjustedCapacity));
			}
		}
		
		oUpdateResCapacityCons.update();
		
		return oUpdateResCapacityCons;
	}
		
	private static void deleteAllConsumptionDtls(
			YFS_Res_Pool_Capcty_Consmptn oUpdateResCapacityCons
			) {
		// Removes every detail row attached to the aggregate before the aggregate itself is
		// deleted.
		for (Iterator i = oUpdateResCapacityCons.getConsumptionDetailList().iterator(); i.hasNext();){
			YFS_Res_Pool_Consmptn_Dtls oDtls = (YFS_Res_Pool_Consmptn_Dtls)i.next();
			oDtls.delete();
		}
	}

	/**
	 * With null details, only the error code is set; the pool and resource attributes need the
	 * aggregate too.
	 */
	private YFCException getExceptionForConsmptnDtls(YFSContext oEnv, String sErrorCodes, YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls) {
		YFCException oEx = new YFCException(sErrorCodes);
		if(oConsmptnDtls != null) {
			oEx.setAttribute("ReservationId", oConsmptnDtls.getReservation_ID());
			if(oConsmptnDtls.getResPoolCapctyConsmptn() != null) {
				oEx.setAttribute("ResourcePoolKey", oConsmptnDtls.getResPoolCapctyConsmptn().getResource_Pool_Key());
				oEx.setAttribute("ServiceResourceId", oConsmptnDtls.getResPoolCapctyConsmptn().getService_Resource_ID());
				oEx.setAttribute("ServiceResourceKey", oConsmptnDtls.getResPoolCapctyConsmptn().getService_Resource_Key());
			}		
		}
		
		return oEx;
	}

	
	/**
	 * Emits one CapacityReservation per record left in the list, in the sorted order, under a
	 * CapacityReservationList root. Each is shaped by the template's CapacityReservation child,
	 * which is null when the template root lacks one.
	 */
	private YFCDocument getOutputXML(YFSContext oEnv, List colCapResList) {
		cat.verbose("#####Entered getOutputXML of INVManageCapacityReservation");
		YFCDocument outDoc = YFCDocument.createDocument("CapacityReservationList");
	    YFCElement eOutElem = outDoc.getDocumentElement();
	    YFCDocument oTemplate = getAPITemplate(oEnv, "manageCapacityReservation");
	    YFCElement templateRootNode = oTemplate.getDocumentElement();
	    YFCElement templateCapRes =  (templateRootNode!=null)?templateRootNode.getChildElement("CapacityReservation"):null;
		for(Iterator i = colCapResList.iterator(); i.hasNext();) {
			YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls = (YFS_Res_Pool_Consmptn_Dtls)i.next();
			YFCElement eConsmptnDtls = oConsmptnDtls.getXML(outDoc, templateCapRes, "CapacityReservation");
			cat.verbose("#####Element returned by ConsmptnDtls.getXML is: "+eConsmptnDtls.toString());
	        eOutElem.appendChild(eConsmptnDtls);	
		}
		
		return outDoc;
	}
	
	/**
	 * A missing template raises YFS10379 with the API name rather than returning null.
	 */
	private YFCDocument getAPITemplate(YFSContext oEnv, String sAPIName){
		   
		YFCDocument template = null;
		
		//Let us Get the TEMPLATE
		template = YCPTemplateManager.getInstance().getAPITemplate(oEnv, sAPIName, null, null);
		if (template == null) throw new YFCException("YFS10379", sAPIName);
	    return template;
	}

}
