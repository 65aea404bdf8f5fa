/*
 * Turns UI requests about resource pools into inherited backend calls (getExposedAPI, invokeAPI,
 * callExternalAPI, getModelDocument), marking each request with an ExternalAPIName attribute. Most
 * readers first fetch the full pool through callExposedGetResourcePoolDetails. They then copy one
 * child list (ServicedItems, ServiceSkills or RegionsServiced) into a new document named after
 * that list. getResourcePoolDetails adds MasterData to the details, and the regions-and-slots
 * reader adds the slot list to the regions result. Create and delete build a ServiceResource
 * document and send it to manageServiceResource. The class holds no fields, so each call works
 * only on the documents it is given and builds.
 */
package com.pelmevel.inv.uibackend;

import com.pelmevel.inv.api.INVApiImpl;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;

import java.util.Iterator;

public class INVResPoolAPI extends INVMasterData {

	/**
	 * Marks the caller's document for changeResourcePool and sends it. It then returns freshly
	 * read details for the same ResourcePoolKey, without the ServicedItems list, rather than the
	 * change call's response.
	 */
	public YFCDocument modifyResourcePool(YFCDocument inDoc) {
		YFCElement resourcePoolElem = inDoc.getDocumentElement();
		resourcePoolElem.setAttribute(
				"ExternalAPIName", "changeResourcePool");
		YFCDocument outDoc = getExposedAPI(inDoc);
		outDoc = callExposedGetResourcePoolDetails(inDoc);
		removeUnwantedElements(outDoc.getDocumentElement());
		return outDoc;
	}

	public YFCDocument getResourcePoolList(YFCDocument inDoc) {
		
		// A PersonInfo child whose Country is absent or empty is removed before the list call.
		// With Country="" the element is dropped, so only a non-empty Country keeps the element in
		// the request.
		if ( inDoc.getDocumentElement()
				.getChildElement("PersonInfo") != null) {
			YFCElement personInfoElem = inDoc.getDocumentElement()
					.getChildElement("PersonInfo");
			if (!personInfoElem.hasAttribute("Country")) {
				inDoc.getDocumentElement().removeChild(personInfoElem);
			} else if (personInfoElem.getAttribute("Country").equals("")) {
				inDoc.getDocumentElement().removeChild(personInfoElem);
			}
		}
		YFCElement inElem = inDoc.getDocumentElement();
		inElem.setAttribute(
				"ExternalAPIName", "getResourcePoolList");
		YFCDocument outDoc = getExposedAPI(inDoc);
		return outDoc;
	}

	/**
	 * Removes the ServicedItems child if present, so detail responses leave out that list;
	 * getResourcePoolServicedItems serves it separately.
	 */
	private void removeUnwantedElements(YFCElement outElem) {
		YFCElement servicedItemsElem = outElem.getChildElement("ServicedItems");
		if (servicedItemsElem != null) {
			outElem.removeChild(servicedItemsElem);
		}
	}

	/**
	 * Builds a new ResourcePool request that carries only the caller's ResourcePoolKey, so other
	 * attributes of the caller's document are not sent with the details call.
	 */
	private YFCDocument callExposedGetResourcePoolDetails(YFCDocument inDoc) {
		YFCElement inElem = inDoc.getDocumentElement();
		String resourcePoolKey = inElem.getAttribute("ResourcePoolKey");
		YFCDocument newInDoc = YFCDocument.createDocument("ResourcePool");
		YFCElement newInElem = newInDoc.getDocumentElement();
		newInElem.setAttribute(
				"ExternalAPIName", "getResourcePoolDetails");
		newInElem.setAttribute("ResourcePoolKey", resourcePoolKey);
		YFCDocument outDoc = getExposedAPI(newInDoc);
		return outDoc;
	}

	public YFCDocument getResourcePoolDetails(YFCDocument inDoc) {
		YFCDocument outDoc = callExposedGetResourcePoolDetails(inDoc);
		YFCElement outElem = outDoc.getDocumentElement();
		
		// getMasterData from inv
		String node = outElem.getAttribute("Node");
		YFCDocument shipNodeDetailInDoc = YFCDocument
				.createDocument("ShipNode");
		YFCElement shipNodeDetailInElem = shipNodeDetailInDoc
				.getDocumentElement();
		// The pool's Node value is sent as ShipnodeKey to getShipNode.
		shipNodeDetailInElem.setAttribute("ShipnodeKey", node);
		YFCDocument shipNodeDetailOutDoc = invokeAPI(
				"getShipNode", shipNodeDetailInDoc);
		YFCElement shipNodeDetailOutElem = shipNodeDetailOutDoc
				.getDocumentElement();
		shipNodeDetailOutElem
				.getAttribute("NodeOrgCode");
		// ServicedItems is removed before MasterData is imported, so the returned details carry
		// only the pool attributes, its other children and MasterData.
		removeUnwantedElements(outElem);
		String capacityOrganizationCode = outElem
				.getAttribute("CapacityOrganizationCode");
		// The model request is scoped by the pool's CapacityOrganizationCode, ItemGroupCode,
		// CapacityUnitOfMeasure and Node, all read from the details response.
		YFCDocument inMasterDataDoc = YFCDocument.createDocument("ResourcePool");
		YFCElement inMasterDataElem = inMasterDataDoc.getDocumentElement();
		inMasterDataElem.setAttribute("ResourceIDForMasterData", "YIN003");
		inMasterDataElem.setAttribute("CallingOrganizationCode",
				capacityOrganizationCode);
		inMasterDataElem.setAttribute("ItemGroupCode", outElem.getAttribute("ItemGroupCode"));
		inMasterDataElem.setAttribute("CapacityUnitOfMeasure", outElem.getAttribute("CapacityUnitOfMeasure"));
		inMasterDataElem.setAttribute("Node", node);
		YFCDocument outMasterDataDoc = getModelDocument(inMasterDataDoc);
		YFCElement outMasterDataElem = outMasterDataDoc.getDocumentElement();
		YFCElement masterDataElem = outMasterDataElem
				.getChildElement("MasterData");
		// Only the MasterData child of the model response is copied under the details root.
		outElem.importNode(masterDataElem);
		return outDoc;
	}

	public YFCDocument getResourcePoolServicedItems(YFCDocument inDoc) {
		YFCDocument outDoc = callExposedGetResourcePoolDetails(inDoc);
		YFCElement outElem = outDoc.getDocumentElement();
		YFCDocument newOutDoc = YFCDocument.createDocument("ServicedItems");
		YFCElement newOutElem = newOutDoc.getDocumentElement();
		YFCElement servicedItemsElem = outElem.getChildElement("ServicedItems");
		// When the pool has no ServicedItems, the result is an empty ServicedItems element with no
		// TotalNumberOfRecords attribute.
		if (servicedItemsElem != null) {
			String totalNumberOfRecords = servicedItemsElem
					.getAttribute("TotalNumberOfRecords");
			newOutElem.setAttribute("TotalNumberOfRecords",
					totalNumberOfRecords);
			for (Iterator<YFCElement> i = servicedItemsElem.getChildren(); i
					.hasNext();) {
				YFCElement servicedItemElem = i.next();
				newOutElem.importNode(servicedItemElem);
			}
		}
		return newOutDoc;
	}

	public YFCDocument getResourcePoolServiceSkills(YFCDocument inDoc) {
		YFCDocument outDoc = callExposedGetResourcePoolDetails(inDoc);
		YFCElement outElem = outDoc.getDocumentElement();
		YFCDocument newOutDoc = YFCDocument.createDocument("ServiceSkills");
		YFCElement newOutElem = newOutDoc.getDocumentElement();
		YFCElement serviceSkillsElem = outElem
				.getChildElement("ServiceSkills");
		// As with serviced items, a pool without ServiceSkills yields an empty element with no
		// TotalNumberOfRecords attribute.
		if (serviceSkillsElem != null) {
			String totalNumberOfRecords = serviceSkillsElem
					.getAttribute("TotalNumberOfRecords");
			newOutElem.setAttribute("TotalNumberOfRecords",
					totalNumberOfRecords);
			for (Iterator<YFCElement> i = serviceSkillsElem.getChildren(); i
					.hasNext();) {
				YFCElement serviceSkillElem = i.next();
				newOutElem.importNode(serviceSkillElem);
			}
		}
		return newOutDoc;
	}

	public YFCDocument getResourcePoolRegionsServiced(YFCDocument inDoc) {
		YFCElement inElem = inDoc.getDocumentElement();
		String slotGrp = inElem.getAttribute("ServiceSlotGroupId");
		String prevSlotGrp = inElem.getAttribute("PrevServiceSlotGroupId");
		// ByRegionAndSlot is what the caller asks for, and AssociateRegionBySlot below is how the
		// stored pool is set up. The two must agree before any regions are returned.
		boolean byRegionsAndSlots = inElem.getBooleanAttribute("ByRegionAndSlot");
		YFCDocument outDoc = callExposedGetResourcePoolDetails(inDoc);
		YFCElement outElem = outDoc.getDocumentElement();
		YFCDocument newOutDoc = YFCDocument.createDocument("RegionsServiced");
		YFCElement newOutElem = newOutDoc.getDocumentElement();
		boolean byRegionsAndSlotsOutput = outElem.getBooleanAttribute("AssociateRegionBySlot");
		// When the rule rejects the request, the result is a bare RegionsServiced element without
		// even a TotalNumberOfRecords attribute.
		if(allowImportNodeForRegionServiced(byRegionsAndSlots, byRegionsAndSlotsOutput, slotGrp, prevSlotGrp)) {
		YFCElement regionsServicedElem = outElem.getChildElement("RegionsServiced");			
		// Defaults the count to "0", so a pool that allows the import but has no RegionsServiced
		// child still reports zero records.
		String totalNumberOfRecords = "0";			
		if (regionsServicedElem != null) {
			totalNumberOfRecords = regionsServicedElem
					.getAttribute("TotalNumberOfRecords");
			for (Iterator<YFCElement> i = regionsServicedElem.getChildren(); i
					.hasNext();) {
				YFCElement regionServicedElem = i.next();
				setIsPrimary(regionServicedElem);
				newOutElem.importNode(regionServicedElem);
			}
		}
		newOutElem.setAttribute("TotalNumberOfRecords",
				totalNumberOfRecords);
		}
		return newOutDoc;
	}
	
	/**
	 * Rules, traced: request Y and pool N gives false; request N and pool N gives true whatever
	 * the slot groups are. Request Y and pool Y with ServiceSlotGroupId "G1" and
	 * PrevServiceSlotGroupId "G1" gives true, while "G1" against "G2" gives false. The slot-group
	 * test is reached only when both flags are true.
	 */
	private boolean allowImportNodeForRegionServiced(boolean byRegionsAndSlots, boolean byRegionsAndSlotsOutput, String slotGrp, String prevSlotGrp) {
		boolean allowImportNode = true;
		if(byRegionsAndSlots != byRegionsAndSlotsOutput) {
			allowImportNode = false;
		} else if(byRegionsAndSlots == false) {
			allowImportNode = true;			
		} else if(YFCCommon.equals(slotGrp, prevSlotGrp)) {			
			allowImportNode = true;
		} else {
			allowImportNode = false;
		}
		return allowImportNode;
	}
	
	public YFCDocument getResourcePoolRegionsAndSlotsServiced(YFCDocument inDoc) throws YFCException {
		YFCElement inElem = inDoc.getDocumentElement();
		// Reuses the regions reader, so the slot-group rule there also governs this result.
		// MasterData is added even when that rule left the regions list empty.
		YFCDocument outDoc = this.getResourcePoolRegionsServiced(inDoc);
		if(outDoc != null) {
		String slotGroupKey = "";
		YFCDocument inServiceSlotGroupDoc = YFCDocument.createDocument("ServiceSlotGroup");		
		inServiceSlotGroupDoc.getDocumentElement().setAttribute("CallingOrganizationCode", inElem.getAttribute("CallingOrganizationCode"));
		inServiceSlotGroupDoc.getDocumentElement().setAttribute("ServiceSlotGroupId", inElem.getAttribute("ServiceSlotGroupId"));
		YFCDocument outServiceSlotGroupDoc = this.invokeAPI("listServiceSlotGroup", inServiceSlotGroupDoc);
		if(outServiceSlotGroupDoc != null) {
			// Takes the key from the ServiceSlotGroup child of the list response. If the list call
			// returns null, slotGroupKey stays "", and listServiceSlot is then called with an
			// empty ServiceSlotGroupKey.
			slotGroupKey = outServiceSlotGroupDoc.getDocumentElement().getChildElement("ServiceSlotGroup", true).getAttribute("ServiceSlotGroupKey");			
		}
		YFCDocument inServiceSlotDoc = YFCDocument.createDocument("ServiceSlot");
		inServiceSlotDoc.getDocumentElement().setAttribute("ServiceSlotGroupKey",slotGroupKey);
		YFCDocument outServiceSlotListDoc = this.invokeAPI("listServiceSlot", inServiceSlotDoc);			
		YFCElement masterData = outDoc.createElement("MasterData");
		outDoc.getDocumentElement().appendChild(masterData);	
		// The whole listServiceSlot response root is placed under a new MasterData element at the
		// end of the RegionsServiced root.
		masterData.appendChild(masterData.importNode(outServiceSlotListDoc.getDocumentElement()));
	}	
		return outDoc;
}

	/**
	 * Only a Priority exactly equal to "1" marks a region as primary. A Priority of "2", or a
	 * missing one, gives IsPrimary="N".
	 */
	private void setIsPrimary (YFCElement elem) {
		String priority = elem.getAttribute("Priority");
		if (YFCCommon.equals(priority, "1")) {
			elem.setAttribute("IsPrimary", "Y");
		} else {
			elem.setAttribute("IsPrimary", "N");
		}
	}

	/**
	 * Sends the request built by manageCreateServiceResource to manageServiceResource and returns
	 * that call's response unchanged.
	 */
	public YFCDocument createServiceResource(YFCDocument inDoc) {
		YFCElement inElem = inDoc.getDocumentElement(); 
    YFCDocument outputDoc = manageCreateServiceResource(inElem);    
    YFCDocument createOutputDoc = callExternalAPI("manageServiceResource", outputDoc);
    return createOutputDoc;
	}

	/**
	 * Builds a Delete request for manageServiceResource and returns nothing, so the caller gets no
	 * response document from the delete.
	 */
	public void deleteServiceResource(YFCDocument inDoc) {
	YFCElement inElem = inDoc.getDocumentElement();
    YFCDocument outputDoc = manageDeleteServiceResource(inElem);
    new INVApiImpl();
    callExternalAPI("manageServiceResource", outputDoc);
	}

	private YFCDocument manageCreateServiceResource(YFCElement inElem) {
		YFCDocument inputDoc = YFCDocument.createDocument("ServiceResource");
		YFCElement inputElem = inputDoc.getDocumentElement();
		inputElem.setAttribute("ServiceResourceId",inElem.getAttribute("ServiceResourceId"));
		inputElem.setAttribute("Notes",inElem.getAttribute("Notes"));
		inputElem.setAttribute("Node",inElem.getAttribute("Node"));
		inputElem.createChild("ResourcePool");
		inputElem.getChildElement("ResourcePool").setAttribute("ResourcePoolKey",inElem.getAttribute("ResourcePoolKey"));
		inputElem.createChild("ServiceResourceUsers");
		inputElem.getChildElement("ServiceResourceUsers").createChild("ServiceResourceUser");
		// The single ServiceResourceUser is given the resource's own ServiceResourceId as its
		// UserId.
		inputElem.getChildElement("ServiceResourceUsers").getChildElement("ServiceResourceUser").setAttribute("UserId",inElem.getAttribute("ServiceResourceId"));
		return inputDoc;
	}
	
	/**
	 * Identifies the resource by ServiceResourceKey, while UserId still comes from
	 * ServiceResourceId. A delete request therefore needs both attributes, plus ResourcePoolKey.
	 */
	private YFCDocument manageDeleteServiceResource(YFCElement inElem) {
		YFCDocument inputDoc = YFCDocument.createDocument("ServiceResource");
		YFCElement inputElem = inputDoc.getDocumentElement();
		inputElem.setAttribute("ServiceResourceKey",inElem.getAttribute("ServiceResourceKey"));
		inputElem.setAttribute("Operation", "Delete");
		inputElem.createChild("ResourcePool");
		inputElem.getChildElement("ResourcePool").setAttribute("ResourcePoolKey",inElem.getAttribute("ResourcePoolKey"));
		inputElem.createChild("ServiceResourceUsers");
		inputElem.getChildElement("ServiceResourceUsers").createChild("ServiceResourceUser");
		inputElem.getChildElement("ServiceResourceUsers").getChildElement("ServiceResourceUser").setAttribute("UserId",inElem.getAttribute("ServiceResourceId"));
		return inputDoc;
	}
	
}
