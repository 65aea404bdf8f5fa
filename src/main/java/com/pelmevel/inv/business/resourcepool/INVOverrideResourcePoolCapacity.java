/*
 * Applies date-specific capacity overrides to resource pools from an OverrideResourcePoolCapacity
 * XML document. change validates the root element, then walks ResourcePools/ResourcePool,
 * ServiceSlots/ServiceSlot and Dates/Date, loading the pool once per ResourcePool element and
 * finding or creating an override record by pool key, date, slot times and UOM. For each Date
 * carrying Capacity or SupplementalCapacity, it compares the override with the pool's standard
 * day-of-week capacity. It inserts or updates the override when the two differ, and deletes it
 * when they match or when it is zero with no matching service slot. Each persisted insert, update
 * or delete raises a capacity-change event carrying the whole input document, and any validation
 * failure throws YFCException.
 */
package com.pelmevel.inv.business.resourcepool;

import com.pelmevel.shared.dbclasses.YFS_Res_PoolDBHome;
import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Capcty_Override;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Dow_Capcty;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Std_Capacity_Period;
import com.pelmevel.shared.dbi.YFS_Service_Slot;
import com.pelmevel.shared.dbi.YFS_Service_Slot_Group;
import com.pelmevel.shared.inv.INVConstants;
import com.pelmevel.shared.inv.INVErrorCodes;
import com.pelmevel.shared.inv.INVLiterals;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.core.YCPContext;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNodeList;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSEventManager;

import java.io.File;
import java.io.FileReader;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the inventory error-code, literal and constant interfaces only to inherit their
 * constants; the class keeps no per-call state, so one instance can serve repeated change calls.
 */
public class INVOverrideResourcePoolCapacity implements INVErrorCodes,INVLiterals,INVConstants{	
	/**
	 * Shared logger for the verbose and debug tracing of pools, dates and raised events.
	 */
	private static YFCLogCategory cat = YFCLogCategory.instance(INVOverrideResourcePoolCapacity.class);
	
	
	/**
	 * Command-line driver: parses an input document from a file, runs change under a fresh
	 * context, prints the result and commits the context, since change itself never commits.
	 */
	public static void main (String[] args) throws Exception{
		YFSContext oEnv = null;
		oEnv = new YCPContext("aa","aa");
		YFCDocument doc = null;
		File x = new File("c:/Customer/Inventory/XMLs/INV_overrideResourcePoolCapacity_input.xml");
		FileReader xml = new FileReader(x);           
		doc = YFCDocument.parse(xml);
		INVOverrideResourcePoolCapacity xx = new INVOverrideResourcePoolCapacity();
		YFCDocument outDoc = xx.change(oEnv,doc);
		System.out.println("OUTPUT-"+outDoc.getDocumentElement());	
		oEnv.commit();
	}		
	/**
	 * Returns a SUCCESS document only when every Date is processed; the first invalid pool, slot,
	 * date, UOM or quantity throws and stops the walk.
	 */
	public YFCDocument change(YFSContext oEnv, YFCDocument inDoc) throws YFCException{
		YFCElement rootNode = inDoc.getDocumentElement();
		validateRootNode(oEnv,rootNode);
		YFCElement eResPoolsElem = rootNode.getChildElement("ResourcePools");
		if (eResPoolsElem != null){
			YFCNodeList nlResPool= eResPoolsElem.getElementsByTagName("ResourcePool");			
			for(int i=0;i<nlResPool.getLength();i++){
				YFCElement eResPoolElem = (YFCElement)nlResPool.item(i);
				YFS_Res_Pool oResPool = getResourcePool(oEnv,eResPoolElem);
				// Sets the pool's work-day flag from the root's TransactInWorkDay attribute before
				// its overrides are saved; it is cleared after the pool's slots so the next pool
				// starts from false.
				oResPool.transactInWorkDay(rootNode.getBooleanAttribute("TransactInWorkDay"));
				cat.verbose("#####Resource Pool ID for which capacity is overridden: "+oResPool.getResource_Pool_Id());
				YFCElement eServiceSlotsElem = eResPoolElem.getChildElement("ServiceSlots");				
				if (eServiceSlotsElem != null){
					YFCNodeList nlServiceSlot= eServiceSlotsElem.getElementsByTagName("ServiceSlot");
					for (int serviceSlotIndex = 0; serviceSlotIndex < nlServiceSlot.getLength(); serviceSlotIndex++) {
						YFCElement eServiceSlot = (YFCElement) nlServiceSlot.item(serviceSlotIndex);	
						YTime oStartTime = eServiceSlot.getTimeAttribute("StartTime");
						YTime oEndTime = eServiceSlot.getTimeAttribute("EndTime");
						// Both slot times are required before any Date is read; the exception
						// marks each missing time with a blank attribute so both can be reported
						// at once.
						if (oStartTime == null || oEndTime == null){
							YFCException e = new YFCException("INV10008");
							if (oStartTime == null){
								e.setAttribute("StartTime"," ");
							}
							if ( oEndTime == null){
								e.setAttribute("EndTime"," ");
							}
							throw e;
						}
						YFCElement eDatesElem = eServiceSlot.getChildElement("Dates");
						if(eDatesElem != null ){
							YFCNodeList nlDate = eDatesElem.getElementsByTagName("Date");
							for(int dateIndex=0;dateIndex<nlDate.getLength();dateIndex++){
								YFCElement eDate = (YFCElement) nlDate.item(dateIndex);
								validateDate(eDate);
								cat.verbose("#####Date for which capacity is overridden is: "+eDate.getAttribute("Date"));
								// A Date with neither Capacity nor SupplementalCapacity is skipped
								// entirely: no record is read, saved or deleted for it.
								if (eDate.hasAttribute("Capacity") || eDate.hasAttribute("SupplementalCapacity")){
									YDate oDate = eDate.getYDateAttribute("Date");

									// The default UOM is written onto the Date element itself, so
									// the UOM check, the override lookup and readXML all see the
									// pool's UOM.
									if(YFCObject.isVoid(eDate.getAttribute("CapacityUnitOfMeasure")))
									{
										cat.verbose("#####CapacityUom is not passed in Date element...defaulting to ResPool's CapacityUOM");
										eDate.setAttribute("CapacityUnitOfMeasure", oResPool.getCapacity_Uom());
									}

									//Validate the UOM
									if(oResPool.isLimitedByDimension(eDate.getAttribute("CapacityUnitOfMeasure")) == false)
									{
										// Reached when the pool's isLimitedByDimension rejects the
										// UOM; the error echoes the pool identifiers from the
										// request element along with the UOM.
										YFCException ye = new YFCException("INV80_013");
										ye.setAttribute("ResourcePoolId", eResPoolElem.getAttribute("ResourcePoolId"));
										ye.setAttribute("ResourcePoolKey", eResPoolElem.getAttribute("ResourcePoolKey"));
										ye.setAttribute("Node",eResPoolElem.getAttribute("Node"));
										ye.setAttribute("CapacityOrganizationCode",eResPoolElem.getAttribute("CapacityOrganizationCode"));

										ye.setAttribute("StartTime", eDate.getAttribute("StartTime"));
										ye.setAttribute("EndTime", eDate.getAttribute("EndTime"));
										ye.setAttribute("CapacityUnitOfMeasure", eDate.getAttribute("CapacityUnitOfMeasure"));

										throw ye;
									}

									String sCapacityUOM = eDate.getAttribute("CapacityUnitOfMeasure");
									// Returns the pool's loaded override for this date, slot and
									// UOM, or an unsaved new one, so isNewRecord decides later
									// between insert and update.
									YFS_Res_Pool_Capcty_Override oResPoolCtyOvr = getExistingCapacityOverride(oEnv,oResPool,oDate,oStartTime,oEndTime,sCapacityUOM);
									// The Date's attributes are applied to the record before
									// validation, so validateQty checks the requested values
									// rather than the stored ones.
									oResPoolCtyOvr.readXML(eDate);
									YFCDataBuf oKeyDataBuf = getResPoolKeyDataBuf(oEnv,oResPool);
									validateQty(oResPool, oResPoolCtyOvr);
							//		Deleting DOW Cap Override in cases where Override Cap =0 and no slots exist 
							//		irrespective of whether std Cap is 0 or non zero
									if(YFCDoubleUtils.equals(oResPoolCtyOvr.getCapacity(),0.00d) && YFCDoubleUtils.equals(oResPoolCtyOvr.getSupplemental_Capacity(),0.00d) ){
										// Zero capacity with no service slot of exactly these
										// start and end times: the override is removed if it
										// exists, and a new one is never saved.
										if(!checkIfSlotExistsForResourcePool(oResPool, oStartTime, oEndTime)){
											deleteCapacityOverride(oEnv,oResPoolCtyOvr,oKeyDataBuf,rootNode);
										}else{
											// With a matching slot, a zero override is kept only
											// when it differs from the standard; for example a
											// standard of 8 for that day makes a 0 override a real
											// change worth storing.
											if(!checkIfOverrideCapEqualsToDOWCap(oResPool,oResPoolCtyOvr,eDate)){
												insertOrUpdateCapacityOverride(oEnv,oResPoolCtyOvr,oKeyDataBuf,rootNode);
											}else{
												deleteCapacityOverride(oEnv,oResPoolCtyOvr,oKeyDataBuf,rootNode);
											}
										}
									}else{
										// Example: Capacity 10 against a standard of 8 for the
										// same date, times and UOM differs, so the override is
										// saved; Capacity 8 matches, so any stored override is
										// deleted because the standard already yields 8.
										if (!checkIfOverrideCapEqualsToDOWCap(oResPool,oResPoolCtyOvr,eDate)){
											insertOrUpdateCapacityOverride(oEnv,oResPoolCtyOvr,oKeyDataBuf,rootNode);
										}else{
											deleteCapacityOverride(oEnv,oResPoolCtyOvr,oKeyDataBuf,rootNode);
										}
									}
								}
							}
						}
					}
				}			
				oResPool.transactInWorkDay(false);
			}
		}
		YFCDocument outDoc = YFCDocument.createDocument("SUCCESS");
		return outDoc;
	}
	
	/**
	 * A pool is identified either by ResourcePoolKey alone or by Node, CapacityOrganizationCode
	 * and ResourcePoolId together; with no key and any of the three missing, INV10008 is thrown
	 * listing all four values.
	 */
	private YFS_Res_Pool getResourcePool(YFSContext oEnv, YFCElement eResPoolElem) {
		if ((YFCUtils.isVoid(eResPoolElem.getAttribute("ResourcePoolKey"))) && 
			(YFCUtils.isVoid(eResPoolElem.getAttribute("Node")) || 
			YFCUtils.isVoid(eResPoolElem.getAttribute("CapacityOrganizationCode")) || 
			YFCUtils.isVoid(eResPoolElem.getAttribute("ResourcePoolId")))){
			YFCException ye = new YFCException("INV10008");
			ye.setAttribute("ResourcePoolId",eResPoolElem.getAttribute("ResourcePoolId"));
			ye.setAttribute("ResourcePoolKey",eResPoolElem.getAttribute("ResourcePoolKey"));
			ye.setAttribute("Node",eResPoolElem.getAttribute("Node"));
			ye.setAttribute("CapacityOrganizationCode",eResPoolElem.getAttribute("CapacityOrganizationCode"));
			throw ye;
		}
		// selectWithKey reads the identifying attributes from the element itself; no row found
		// throws INV10014 with the same four values.
		YFS_Res_Pool oResPool = YFS_Res_PoolDBHome.getInstance().selectWithKey(oEnv,eResPoolElem);
		if (oResPool == null){
			YFCException ex = new YFCException("INV10014");
			ex.setAttribute("ResourcePoolKey",eResPoolElem.getAttribute("ResourcePoolKey"));
			ex.setAttribute("ResourcePoolId",eResPoolElem.getAttribute("ResourcePoolId"));
			ex.setAttribute("CapacityOrganizationCode",eResPoolElem.getAttribute("CapacityOrganizationCode"));
			ex.setAttribute("Node",eResPoolElem.getAttribute("Node"));
			throw ex;
		}
		//Check for the capacityMaintainAtResourceLevel="Y" and throw error.
		if(YFCCommon.equals(oResPool.getCap_Maintain_At_Resource_Level(), "Y"))
		{
			YFCException ex = new YFCException("INV71_5");
			ex.setAttribute("ResourcePoolKey",oResPool.getResource_Pool_Key());
			ex.setAttribute("ResourcePoolId",oResPool.getResource_Pool_Id());
			ex.setAttribute("CapacityOrganizationCode",oResPool.getCapacity_Organization_Code());
			ex.setAttribute("Node",oResPool.getNode_Key());
			ex.setAttribute("CapacityMaintainAtResourceLevel",oResPool.getCap_Maintain_At_Resource_Level());
			throw ex;
			
		}
		return oResPool;		
	}

	/**
	 * Returns true only when the pool has a service slot group and one of its slots has exactly
	 * the given start and end times; a pool with no slot group counts as having no slot.
	 */
	private boolean checkIfSlotExistsForResourcePool(YFS_Res_Pool oResPool,
			YTime oStartTime, YTime oEndTime) {
		YFS_Service_Slot_Group oSlotGroup = oResPool.getServiceSlotGroup();
		if (oSlotGroup == null){
			return false;
		}
		List colServiceSlotList = oSlotGroup.getServiceSlotList();
		Iterator iter = colServiceSlotList.iterator();
		while(iter.hasNext()){
			YFS_Service_Slot oServiceSlot = (YFS_Service_Slot)iter.next();
			if (oServiceSlot.getStart_Time().equals(oStartTime) && oServiceSlot.getEnd_Time().equals(oEndTime)){
				return true;
			}			
		}
		return false;
	}

	/**
	 * Only presence is checked here; a blank Date throws INV10008 before getYDateAttribute is
	 * called on it.
	 */
	private void validateDate(YFCElement eDate) {
		if(YFCCommon.isVoid(eDate.getAttribute("Date"))){
			YFCException ex = new YFCException("INV10008");
			ex.setAttribute("Date",eDate.getAttribute("Date"));
			throw ex;
		}
	}



	/**
	 * Returns true when the override equals the standard capacity for its date, slot times and
	 * UOM, scanning every effective period whose inclusive start and end dates contain the
	 * override date.
	 */
	private boolean checkIfOverrideCapEqualsToDOWCap(
			YFS_Res_Pool oResPool,
			YFS_Res_Pool_Capcty_Override oResPoolCtyOvr,
			YFCElement eDate
			) {
		boolean bHasStdCapDefined = false;
		if (oResPool.getEffectiveDateRangeList() != null){
			Iterator i = oResPool.getEffectiveDateRangeList().iterator();
			while(i.hasNext()){
				YFS_Res_Pool_Std_Capacity_Period  oStdCapPeriod = (YFS_Res_Pool_Std_Capacity_Period) i.next();
				if(oStdCapPeriod.getCapacityPerSlotList() != null && oStdCapPeriod.getEffective_Start_Date().lte(oResPoolCtyOvr.getCapacity_Date()) && oStdCapPeriod.getEffective_End_Date().gte(oResPoolCtyOvr.getCapacity_Date())){
					// A period with a non-empty per-slot list marks standard capacity as defined,
					// even when none of its entries matches this slot.
					if(oStdCapPeriod.getCapacityPerSlotList().size()>0){
						bHasStdCapDefined = true;
					}
					Iterator oIter = oStdCapPeriod.getCapacityPerSlotList().iterator();
					while (oIter.hasNext()){
						YFS_Res_Pool_Dow_Capcty oDowCap = (YFS_Res_Pool_Dow_Capcty) oIter.next();
						if(oDowCap.getStart_Time().equals(oResPoolCtyOvr.getStart_Time()) && oDowCap.getEnd_Time().equals(oResPoolCtyOvr.getEnd_Time()) && oDowCap.getUom().equals(oResPoolCtyOvr.getUom())){
							double dStdCap = oDowCap.getCapacityForDay(oResPoolCtyOvr.getCapacity_Date());
							double dStdSupplCap = oDowCap.getSupplCapacityForDay(oResPoolCtyOvr.getCapacity_Date());		

							// For a record not yet saved, an omitted Capacity or
							// SupplementalCapacity is filled from the standard, so passing only
							// Capacity 5 against a standard of 5 and supplemental 2 yields 5 and
							// 2, a full match.
							if (oResPoolCtyOvr.isNewRecord()){
								if (YFCCommon.isVoid(eDate.getAttribute("Capacity"))){
									oResPoolCtyOvr.setCapacity(dStdCap);
								}
								if (YFCCommon.isVoid(eDate.getAttribute("SupplementalCapacity"))){
									oResPoolCtyOvr.setSupplemental_Capacity(dStdSupplCap);
								}
							}
							// Both values must match within YFCDoubleUtils tolerance; the first
							// matching entry returns true, otherwise scanning continues.
							if (YFCDoubleUtils.equals(dStdCap,oResPoolCtyOvr.getCapacity()) && YFCDoubleUtils.equals(dStdSupplCap,oResPoolCtyOvr.getSupplemental_Capacity())){
								return true;
							}							
						}

					}
				}
			}
		}
		// With no standard capacity defined for the date, an all-zero override counts as equal to
		// the implicit zero standard.
		if (bHasStdCapDefined == false && YFCDoubleUtils.equals(0.00d,oResPoolCtyOvr.getCapacity()) && YFCDoubleUtils.equals(0.00d,oResPoolCtyOvr.getSupplemental_Capacity())){
			return true;
		}		
		return false;
	}
	/**
	 * Zero is allowed; only a negative Capacity or SupplementalCapacity throws INV71_8, reporting
	 * the pool, date, slot times and both quantities.
	 */
	private void validateQty(YFS_Res_Pool oResPool,
			YFS_Res_Pool_Capcty_Override oResPoolCtyOvr)
	{
		if (YFCDoubleUtils.lessThan(oResPoolCtyOvr.getCapacity(),0.00d) == true || YFCDoubleUtils.lessThan(oResPoolCtyOvr.getSupplemental_Capacity(),0.00d) == true){
			YFCException ex = new YFCException("INV71_8");
			ex.setAttribute("ResourcePoolKey",oResPool.getResource_Pool_Key());
			ex.setAttribute("ResourcePoolId",oResPool.getResource_Pool_Id());
			ex.setAttribute("CapacityOrganizationCode",oResPool.getCapacity_Organization_Code());
			ex.setAttribute("Node",oResPool.getNode_Key());
			ex.setAttribute("Date",oResPoolCtyOvr.getCapacity_Date().getString());
			ex.setAttribute("StartTime", oResPoolCtyOvr.getStart_Time().getString());
			ex.setAttribute("EndTime", oResPoolCtyOvr.getEnd_Time().getString());
			ex.setAttribute("Capacity", Double.toString(oResPoolCtyOvr.getCapacity()));
			ex.setAttribute("SupplementalCapacity", Double.toString(oResPoolCtyOvr.getSupplemental_Capacity()));

			throw ex;
		}
	}
	/**
	 * A new record is inserted; an existing one is updated only if hasChanged reports a change; an
	 * unchanged existing record writes nothing and raises no event.
	 */
	private void insertOrUpdateCapacityOverride(YFSContext oEnv, YFS_Res_Pool_Capcty_Override oResPoolCtyOvr, YFCDataBuf oKeyDataBuf,YFCElement rootNode) {
		if (oResPoolCtyOvr.isNewRecord()){
			oResPoolCtyOvr.insert();
			raiseOnOverrideCapacityEvent(oEnv,oKeyDataBuf,rootNode);
		}else if (oResPoolCtyOvr.hasChanged()){
			oResPoolCtyOvr.update();
			raiseOnOverrideCapacityEvent(oEnv,oKeyDataBuf,rootNode);
		}
	}
	/**
	 * Reuses the pool's loaded override matching key, date, start, end and UOM so a repeat Date
	 * updates rather than duplicates. The match converts the UOM with getResPoolUOMForUOM, and a
	 * new record stores that converted UOM.
	 */
	private YFS_Res_Pool_Capcty_Override getExistingCapacityOverride(YFSContext oEnv, YFS_Res_Pool oResPool, YDate oDate,YTime oStartTime, YTime oEndTime,String sCapacityUOM) {
		String sResourcePoolKey = oResPool.getResource_Pool_Key();
		// The requested UOM is mapped to the pool's form before comparing, so records stored under
		// the converted UOM still match.
		String sResPoolCapacityUOM = oResPool.getResPoolUOMForUOM(sCapacityUOM);
		
		Iterator i = oResPool.getCapacityOverrideList().iterator();
		while(i.hasNext()){
			YFS_Res_Pool_Capcty_Override oTempCtyOvr = (YFS_Res_Pool_Capcty_Override)i.next();
			if(	YFCCommon.equals(oTempCtyOvr.getResource_Pool_Key(), sResourcePoolKey) &&
				YFCCommon.equals(oTempCtyOvr.getCapacity_Date(), oDate) &&
				YFCCommon.equals(oTempCtyOvr.getStart_Time(), oStartTime) &&
				YFCCommon.equals(oTempCtyOvr.getEnd_Time(), oEndTime) &&
				YFCCommon.equals(oTempCtyOvr.getUom(), sResPoolCapacityUOM))
			{
				return oTempCtyOvr;
			}			
		}
		// No stored match: build an unsaved record carrying the lookup values and linked to its
		// pool, so the standard-capacity check can treat it as new.
		YFS_Res_Pool_Capcty_Override oNewResPoolCtyOvr = YFS_Res_Pool_Capcty_Override.newInstance(oEnv);
		oNewResPoolCtyOvr.setResource_Pool_Key(sResourcePoolKey);
		oNewResPoolCtyOvr.setCapacity_Date(oDate);
		oNewResPoolCtyOvr.setStart_Time(oStartTime);
		oNewResPoolCtyOvr.setEnd_Time(oEndTime);
		oNewResPoolCtyOvr.setUom(sResPoolCapacityUOM);		
		oNewResPoolCtyOvr.setResourcePool(oResPool);		
		return oNewResPoolCtyOvr;
	}
	/**
	 * A record that was never saved has nothing to remove, so no delete runs and no event is
	 * raised; only deleting a stored record raises the event.
	 */
	private void deleteCapacityOverride(YFSContext oEnv, YFS_Res_Pool_Capcty_Override oResPoolCtyOvr,YFCDataBuf oKeyDataBuf,YFCElement rootNode) {
		if (oResPoolCtyOvr.isNewRecord()){
			return;
		}else{
			oResPoolCtyOvr.delete();
			raiseOnOverrideCapacityEvent(oEnv,oKeyDataBuf,rootNode);
			return;
		}
	}

	/**
	 * Rejects any document whose root is not OverrideResourcePoolCapacity, passing the actual root
	 * name with INV10003.
	 */
	private void validateRootNode(YFSContext oEnv, YFCElement rootNode){
		if (!YFCUtils.equals(rootNode.getNodeName(),"OverrideResourcePoolCapacity")){
			YFCException ye = new YFCException("INV10003",rootNode.getNodeName());
			throw ye;
		}
	}	
	/**
	 * Applies the root element's attributes to the pool, saves it and its children via
	 * updateRecursive, and returns the pool rendered through the named API's output template.
	 */
	public YFCDocument processResourcePool(YFSContext oEnv, YFS_Res_Pool oResPool,String apiName,YFCElement rootNode){
		oResPool.readXML(rootNode);
		oResPool.updateRecursive();
		YFCDocument outDoc = YFCDocument.createDocument();
		YFCElement oTemplate = getAPITemplate(oEnv,apiName);
		YFCElement oRPElement = oResPool.getXML(outDoc,oTemplate);
		outDoc.appendChild(oRPElement);
		return outDoc;
	}	
	/**
	 * A missing template for the API name throws YFS10379 instead of rendering the pool without a
	 * template.
	 */
	private YFCElement getAPITemplate(YFSContext oEnv, String sAPIName) {
		YFCDocument template = null;
		template = YCPTemplateManager.getInstance().getAPITemplate(oEnv,sAPIName,null,null);
		if (template == null){
			throw new YFCException("YFS10379",sAPIName);
		}
		return template.getDocumentElement();		
	}	
	/**
	 * Builds the key data passed with each capacity event; EnterpriseCode is filled with the
	 * pool's capacity organization code.
	 */
	private YFCDataBuf getResPoolKeyDataBuf(YFSContext oEnv, YFS_Res_Pool oResPool) {
		YFCDataBuf oDataBuf = new YFCDataBuf();
		oDataBuf.append("ResourcePoolKey",oResPool.getResource_Pool_Key());
		oDataBuf.append("ResourcePoolId",oResPool.getResource_Pool_Id());
		oDataBuf.append("Node",oResPool.getNode_Key());
		oDataBuf.append("CapacityOrganizationCode",oResPool.getCapacity_Organization_Code());
		oDataBuf.append("ItemGroupCode",oResPool.getItem_Group_Code());
		oDataBuf.append("ProviderOrganizationCode",oResPool.getProvider_Organization_Code());
		oDataBuf.append("EnterpriseCode",oResPool.getCapacity_Organization_Code());
		return oDataBuf;
	}	
	/**
	 * Raises ON_OVERRIDE_CAPACITY under the CAPACITY_CHANGE transaction once per saved change, so
	 * a request with several Dates can raise several events, each with the full input document.
	 */
	private void raiseOnOverrideCapacityEvent(YFSContext oEnv, YFCDataBuf oKeyDataBuf,YFCElement rootNode) {
		YFSEventManager oEventManager = new YFSEventManager();
		cat.debug("########## Raising ON_OVERRIDE_CAPACITY Event.............");
		oEventManager.raiseEvent(oEnv,oKeyDataBuf,rootNode.getOwnerDocument(),"CAPACITY_CHANGE","ON_OVERRIDE_CAPACITY",null);
	}
}
