/*
 * Backs the inventory considerations, demand type, ATP rule and IBA sequence screens by shaping
 * documents before and after named API calls. The considerations model lists supply types, demand
 * types and existing considerations into one document. From these it derives every supply|demand
 * pairing and the existing pairings with descriptions. modifyInventoryConsiderations uses that
 * same encoded shape, deleting marked rows before creating unkeyed ones. Demand type methods
 * translate between the AllocatedDemand/PromisedDemand flags and a single CommittedLevel value in
 * both directions. IBA sequence updates group details by SequenceNo into one manage call per
 * sequence.
 */
package com.pelmevel.ycp.pm.ui.backend;

import com.pelmevel.ycp.ui.backend.YCPGenericMasterData;
import com.pelmevel.yfc.core.YFCIterable;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Class to override the methods of Inventory Consideration
 */

public class YCPInventoryConsiderationsAPI extends YCPGenericMasterData {

	/**
	 * Method to get Inventory Considerations fomr Inventory Demand type and
	 * Inventory Supply type The output will be put in the Exsist
	 * sup. Demand list and new combination in the All type.
	 * 
	 * @param inDoc
	 * @return
	 * @throws YFCException
	 */
	public YFCDocument getInventoryConsiderationsModelDocument(
			YFCDocument inDoc) throws YFCException {


		// This one document is both the input to each list call and the container for its output,
		// so a later list call receives the lists imported before it.
		YFCDocument invConsDoc = YFCDocument
				.createDocument("InventoryConsiderations");
		YFCElement invConsRoot = invConsDoc.getDocumentElement();
		getDocumentDetails("InventoryDemandType", invConsDoc);
		getDocumentDetails("InventorySupplyType", invConsDoc);
		getDocumentDetails("InventoryConsiderations", invConsDoc);

		YFCElement invSupElement = invConsRoot
				.getChildElement("InventorySupplyTypeList");
		YFCElement invDemElement = invConsRoot
				.getChildElement("InventoryDemandTypeList");
		YFCElement invSupDemElement = invConsRoot
				.getChildElement("InventoryConsiderationsList");
		YFCElement allinvNewSupDemElement = invConsRoot
				.createChild("AllInvSupDemList");
		// Builds the full cross product: 2 supply types and 3 demand types give 6 AllInvSupDem
		// rows, each valued "SupplyType|DemandType", such as "S1|D1", with descriptions joined the
		// same way.
		for (YFCIterable i = invSupElement.getChildren(); i.hasNext();) {
			YFCElement supElement = (YFCElement) i.next();
			for (YFCIterable j = invDemElement.getChildren(); j.hasNext();) {
				YFCElement demElement = (YFCElement) j.next();
				YFCElement childElement = allinvNewSupDemElement
						.createChild("AllInvSupDem");
				childElement.setAttribute(
						"SupplyDemandValue", supElement
								.getAttribute("SupplyType")
								+ "|"
								+ demElement
										.getAttribute("DemandType"));
				childElement
						.setAttribute(
								"SupplyDemandDesc",
								supElement
										.getAttribute("Description")
										+ "|"
										+ demElement
												.getAttribute("Description"));
			}
		}

		YFCElement existinvsupdemElement = invConsRoot
				.createChild("ExistInvSupDemList");

		// Existing records hold only codes, so descriptions are looked up in the type lists; a
		// code with no match yields an empty side, for example "|Demand desc".
		for (YFCIterable i = invSupDemElement.getChildren(); i.hasNext();) {
			YFCElement supdemElement = (YFCElement) i.next();
			YFCElement childElement = existinvsupdemElement
					.createChild("ExistInvSupDem");
			String supplyType=supdemElement.getAttribute("SupplyType");
			String demandType=supdemElement.getAttribute("DemandType");
			childElement.setAttribute("SupplyDemandValue",
					supplyType + "|"+ demandType);
			childElement
					.setAttribute(
							"SupplyDemandDesc",
							getInventoryTypeDescription(invSupElement,
									"SupplyType",supplyType)
									+ "|"
									+ getInventoryTypeDescription(invDemElement,
											"DemandType",demandType));
			childElement
					.setAttribute(
							"InventoryConsiderationsKey",
							supdemElement
									.getAttribute("InventoryConsiderationsKey"));
		}
	

		// The raw lists are dropped only after both loops have read them, leaving just the derived
		// AllInvSupDemList and ExistInvSupDemList in the result.
		invConsRoot.removeChild(invDemElement);
		invConsRoot.removeChild(invSupElement);
		invConsRoot.removeChild(invSupDemElement);

		return invConsDoc;
	}

	/**
	 * The method gets the description value of the key passed to it from the
	 * given element.
	 * 
	 * @param elem
	 * @param keyAttrib
	 * @param keyVal
	 * @return
	 */
	private String getInventoryTypeDescription(YFCElement elem,
			String keyAttrib, String keyVal) {
		// Returns the description of the first child whose keyAttrib equals keyVal, or "" when
		// none matches.
		String retVal = "";
		YFCElement childElem = null;
		for (YFCIterable i = elem.getChildren(); i.hasNext();) {
			childElem = (YFCElement) i.next();
			if (YFCCommon.equals(keyVal, childElem.getAttribute(keyAttrib))) {
				retVal = childElem.getAttribute("Description");
				break;
			}
		}

		return retVal;
	}

	/**
	 * The method gets the details of the document passed in, and appends it to
	 * the document passed in.
	 * 
	 * @param entityName
	 * @param inDoc
	 * @throws YFCException
	 */
	private void getDocumentDetails(String entityName, YFCDocument inDoc)
			throws YFCException {
		YFCDocument outDoc;

		try {
			// The API name is "list" plus the entity name; any failure is rethrown as a
			// YFCException whose description names the entity.
			outDoc = invokeAPI("list" + entityName, inDoc);
		} catch (Exception e) {
			YFCException yex = new YFCException(e);
			yex.setAttribute("Error Description", "Failed to get list for "
					+ entityName);
			throw yex;
		}
		// The list output root becomes a child of the shared root, which is where the model method
		// later finds it by its list element name.
		inDoc.getDocumentElement().importNode(outDoc.getDocumentElement());
	}

	/**
	 * Function to create/delete new Inventory Considerations which the user has
	 * modified in UI
	 * 
	 * @param inDoc
	 */
	public YFCDocument modifyInventoryConsiderations(YFCDocument inDoc)
			throws YFCException {
		YFCElement inRoot = inDoc.getDocumentElement();
		YFCElement inExistElement = inRoot
				.getChildElement("ExistInvSupDemList");

		YFCDocument outDoc = null;

		YFCDocument updateDoc = YFCDocument
				.createDocument("InventoryConsiderations");
		YFCElement updateRoot = updateDoc.getDocumentElement();

		// Deletions run first and remove marked rows from ExistInvSupDemList, so the creation loop
		// below never sees them.
		removeInvConsiderations(inDoc);
		for (YFCIterable i = inExistElement.getChildren(); i.hasNext();) {
			YFCElement childElement = (YFCElement) i.next();
			String inputKey = childElement
					.getAttribute("InventoryConsiderationsKey");
			// A row without a key is new; its value is split at the first "|", so "S1|D1" gives
			// divider 2, supply "S1" and demand "D1". A value with no "|" makes indexOf return -1
			// and substring throw.
			if (YFCObject.isVoid(inputKey)) {
				int divider = childElement.getAttribute(
						"SupplyDemandValue").indexOf("|");
				String supType = childElement.getAttribute(
						"SupplyDemandValue").substring(0,
						divider);
				String demType = childElement.getAttribute(
						"SupplyDemandValue").substring(
						divider + 1);
				// The same document is reused for each new row, so every attribute it sends is set
				// again here, with the key and operation blanked.
				updateRoot.setAttribute("InventoryConsiderationsKey", "");
				updateRoot.setAttribute("SupplyType",
						supType);
				updateRoot.setAttribute("DemandType",
						demType);
				updateRoot.setAttribute(
						"InventoryOperation", "");
				try {
					
					outDoc = invokeAPI("createInventoryConsiderations", updateDoc);
				} catch (Exception e) {
					YFCException yex = new YFCException(e);
					yex.setAttribute("Error Description: ", " Inventory_Considerations_Record_Creation_Failed ");
					yex.setAttribute("Error Context: ", updateDoc.getString());
					throw yex;
				}
				// Writes the generated key back onto the row, so the returned input document shows
				// it as existing.
				childElement.setAttribute(
						"InventoryConsiderationsKey", outDoc
								.getDocumentElement().getAttribute(
										"InventoryConsiderationsKey"));

			}
		}

		return inDoc;
	}

	/**
	 * Function when the user deletes a particular record in the Inventory
	 * Considerations table
	 * 
	 * @param inDoc
	 */
	public void removeInvConsiderations(YFCDocument inDoc) {
		YFCElement inRoot = inDoc.getDocumentElement();
		YFCElement inExistElement = inRoot
				.getChildElement("ExistInvSupDemList");
		
		YFCDocument outDoc = null;
		YFCDocument updateDoc = YFCDocument
				.createDocument("InventoryConsiderations");
		YFCElement updateRoot = updateDoc.getDocumentElement();
		for (YFCIterable i = inExistElement.getChildren(); i.hasNext();) {
			YFCElement childElement = (YFCElement) i.next();
			// Only the presence of MarkedForDelete counts, not its value; all of the row's
			// attributes become the delete input.
			if (childElement.hasAttribute("MarkedForDelete")) {
				updateRoot.setAttributes(childElement.getAttributes());
				try {
					outDoc = invokeAPI("deleteInventoryConsiderations", updateDoc);
				} catch (Exception e) {
					YFCException yex = new YFCException(e);
					yex.setAttribute("Error Description: ", " Inventory_Considerations_Record_Deletion_Failed ");
					yex.setAttribute( "Error Context: ", updateDoc.getString());
					throw yex;
				}
				// The removal keeps the deleted row out of both the later creation loop and the
				// document that modifyInventoryConsiderations returns.
				inExistElement.removeChild(childElement);
			}
		}

	}

	
	
	/************************* DEMAND TYPES *******************************/

	public YFCDocument getDemandTypeList(YFCDocument inDoc) {
		YFCDocument outDoc = invokeAPI("listInventoryDemandType", inDoc);
		if (outDoc != null) {
			// Adds CommittedLevel and CommittedLevelDesc to every listed demand type.
			processDemandTypeOutput(outDoc.getDocumentElement());
		}
		return outDoc;
	}

	public YFCDocument getDemandTypeDetails(YFCDocument inDoc) {
		YFCDocument outDoc = getModelDocument(inDoc);
		if (outDoc != null) {
			processSingleDemandTypeOutput(outDoc.getDocumentElement());
		} else {
			// With no model document, the input's attributes are echoed under an
			// InventoryDemandType root, so the screen still gets a document of that shape.
			outDoc = YFCDocument.createDocument("InventoryDemandType");
			outDoc.getDocumentElement().setAttributes(
					inDoc.getDocumentElement().getAttributes());
		}
		return outDoc;
	}

	/**
	 * Flags are derived from CommittedLevel before the modify call and turned back into a level
	 * afterwards; the returned document is the adjusted input, not the API output.
	 */
	public YFCDocument modifyDemandTypeDetails(YFCDocument inDoc) {
		processDemandTypeInput(inDoc.getDocumentElement());
		invokeAPI("modifyInventoryDemandType", inDoc);
		processSingleDemandTypeOutput(inDoc.getDocumentElement());
		return inDoc;
	}

	public YFCDocument createDemandTypeDetails(YFCDocument inDoc) {
		processDemandTypeInput(inDoc.getDocumentElement());
		YFCDocument outDoc = invokeAPI("createInventoryDemandType", inDoc);
		processSingleDemandTypeOutput(outDoc.getDocumentElement());
		return outDoc;
	}

	private void processDemandTypeOutput(YFCElement elem) {
		YFCElement childElem = null;
		for (YFCIterable i = elem.getChildren(); i.hasNext();) {
			childElem = (YFCElement) i.next();
			processSingleDemandTypeOutput(childElem);
		}
	}

	/**
	 * AllocatedDemand and PromisedDemand both true give Released; promised only gives Promised;
	 * neither gives Non_Committed. Allocated without promised falls to the blank level.
	 */
	private void processSingleDemandTypeOutput(YFCElement elem) {
		boolean allocatedDemand = elem
				.getBooleanAttribute("AllocatedDemand");
		boolean promisedDemand = elem.getBooleanAttribute("PromisedDemand");

		if (allocatedDemand && promisedDemand) {
			setCommittedLevelAttributes(elem, "Released");
		} else if (!allocatedDemand && promisedDemand) {
			setCommittedLevelAttributes(elem, "Promised");
		} else if (!allocatedDemand && !promisedDemand) {
			setCommittedLevelAttributes(elem, "Non_Committed");
		} else {
			setCommittedLevelAttributes(elem, "");
		}
	}

	/**
	 * A non-blank level is also looked up through YFSSystem.getString with the level as key to
	 * fill the description; a blank level clears both attributes.
	 */
	private void setCommittedLevelAttributes(YFCElement element, String level) {
		if (!YFCCommon.isVoid(level)) {
			element.setAttribute("CommittedLevel", level);
			element.setAttribute("CommittedLevelDesc", YFSSystem
					.getString(this.getContext(), level));
		} else {
			element.setAttribute("CommittedLevel", "");
			element.setAttribute("CommittedLevelDesc", "");
		}
	}

	/**
	 * This is the inverse of the output mapping. Released gives PromisedDemand Y, AllocatedDemand
	 * Y and Priority 1; Promised gives Y, N, 2; Non_Committed gives N, N, 3. Any other level
	 * leaves the flags and priority as sent.
	 */
	private void processDemandTypeInput(YFCElement elem) {
		String committedLevel = elem.getAttribute("CommittedLevel");
		elem.getAttribute("CommittedLevelDesc");
		if (YFCCommon.equals(committedLevel, "Released")) {
			setDemandTypeAttributes(elem, "Y", "Y", "1");
		} else if (YFCCommon.equals(committedLevel, "Promised")) {
			setDemandTypeAttributes(elem, "Y", "N", "2");
		} else if (YFCCommon.equals(committedLevel, "Non_Committed")) {
			setDemandTypeAttributes(elem, "N", "N", "3");
		}
	}

	private void setDemandTypeAttributes(YFCElement element,
			String promisedDemand, String allocatedDemand, String priority) {
		element.setAttribute("PromisedDemand", promisedDemand);
		element.setAttribute("AllocatedDemand", allocatedDemand);
		element.setAttribute("Priority", priority);
	}
	
	public YFCDocument deleteATPRule(YFCDocument inDoc) throws YFCException {

		// The criteria select rules in rule set INVENTORY, field ATP_RULE, for the input
		// organization, whose value equals the AtpRule being deleted; YCP0081 and the AtpRule
		// value are passed along with them to the shared deleteRule.
		YFCDocument listInDoc = createRulesInput(inDoc);
		
		return super.deleteRule("AtpRules",
				"YCP0081", inDoc.getDocumentElement()
						.getAttribute("AtpRule"), listInDoc, inDoc);
	}

	
	private YFCDocument createRulesInput(YFCDocument inDoc) {
		
		// Initialize
		YFCDocument outDoc = YFCDocument.createDocument("Organization");
		YFCElement elem = inDoc.getDocumentElement();
		
		// Copy attributes from input document 
		outDoc.getDocumentElement().setAttribute("RuleSetName","INVENTORY");
		outDoc.getDocumentElement().setAttribute("RuleSetFieldName","ATP_RULE");
		outDoc.getDocumentElement().setAttribute("OrganizationCode",elem.getAttribute("OrganizationCode"));
		outDoc.getDocumentElement().setAttribute("RuleSetValue",elem.getAttribute("AtpRule"));
		
		// Return output document
		return outDoc;
	}
	
	/**
	 * Delete Sequence. If this is the last entry for this sequence, then delete the full sequence.
	 * @param inDoc
	 * @throws YFCException
	 */
	public YFCDocument deleteIBASequenceDetail(YFCDocument inDoc) throws YFCException {
		YFCElement inElem = inDoc.getDocumentElement();
		
		YFCDocument outDoc = invokeAPI("listIBASequenceDetail", createListInput(inDoc));
		// More than one detail under the header means only this detail is deleted; with one
		// detail, none, or no output, the whole header is deleted instead. For example, 3 details
		// lead to deleteIBASequenceDetail, and 1 leads to deleteIBASequenceHeader.
		if (!YFCObject.isVoid(outDoc) && outDoc.getDocumentElement()
				.getChildNodes().getLength() > 1) {
			massageInputForDelete(inElem);
			outDoc = invokeAPI("deleteIBASequenceDetail", inDoc);
		} else {
			YFCDocument newInputDoc = createInputForDelete(inElem);
			outDoc = invokeAPI("deleteIBASequenceHeader", newInputDoc);
		}

		return inDoc;
	}
	
	/**
	 * Generate list api input with IBASequenceHeaderKey
	 * @param inDoc
	 * @return
	 */
	private YFCDocument createListInput(YFCDocument inDoc) {
		YFCDocument outDoc = YFCDocument.createDocument("IBASequenceDetail");
		YFCElement outElem = outDoc.getDocumentElement();
		YFCElement elem = inDoc.getDocumentElement();
		// The criteria nest a copy of the input's IBASequenceHeader; without one, the list call
		// gets an empty IBASequenceDetail.
		if (!YFCCommon.isVoid(elem.getChildElement("IBASequenceHeader")))
				outElem.appendChild(outElem.importNode(elem.getChildElement("IBASequenceHeader")));
		return outDoc;
	}
	
	/** 
	 * Copies the IBASequenceHeader attributes into the header delete input
	 * */
	private YFCDocument createInputForDelete(YFCElement inElem) {
		YFCDocument outDoc = YFCDocument.createDocument("IBASequenceHeader");
		YFCElement outElem = outDoc.getDocumentElement();
		// Requires an IBASequenceHeader child on the input; its attributes alone form the header
		// delete input.
		outElem.setAttributes(inElem.getChildElement("IBASequenceHeader").getAttributes());
		return outDoc;
	}
	
	/** 
	 * Copies the detail attributes into a new IBASequenceDetail document
	 * */
	private YFCDocument massageInputForDelete(YFCElement inElem) {
		YFCDocument outDoc = YFCDocument.createDocument("IBASequenceDetail");
		outDoc.getDocumentElement().setAttributes(inElem.getAttributes());
		return outDoc;
	}
	
	/**
	 * This method calls manageIBASequenceHeader separately for each unique SEQUENCENO
	 * provided through the IBASequenceDetailList in the input
	 * @param inDoc
	 * @return
	 */
	public YFCDocument updateIBASequenceDetailList(YFCDocument inDoc) {
		
		YFCElement inElem = inDoc.getDocumentElement();
		// Details are grouped by SequenceNo and managed per sequence before the list call, so the
		// returned list reflects the saved changes.
		HashMap map = getSequenceMap(inElem.getChildren("IBASequenceDetail"));
		callIBASequenceManage(map, inElem.getAttribute("CallingOrganizationCode"));
		
		YFCDocument newInDoc = YFCDocument.createDocument("IBASequenceDetail");
		newInDoc.getDocumentElement().setAttributes(inElem.getAttributes());
		newInDoc.getDocumentElement().setAttribute("ResourceIDForMasterData", "YCPPM551");
		newInDoc.getDocumentElement().setAttribute("ModifyFlag", inElem.getAttribute("ModifyFlag"));
		YFCDocument finalOutDoc = invokeAPI("listIBASequenceDetail", newInDoc); 		
		
		return finalOutDoc;
	}
	
	/**
	 * Collect the details in terms on unique SEQUECENO to make a list of
	 *  YFCElements and create a Map of NEW single SEQUENCENO to list of its details */
	private HashMap getSequenceMap(YFCIterable elemIter) {
		YFCDocument newInputDoc = YFCDocument.createDocument("IBASequenceHeaderList");
		newInputDoc.getDocumentElement();
		HashMap sequenceMap = new HashMap();
		
		// For each detail, the header key is copied onto it, and ConditionID becomes ConditionKey
		// only for new details without an IBASequenceDetailKey. The Condition and
		// IBASequenceHeader children are then removed before grouping, so details with SequenceNo
		// 10, 10 and 20 give {10: [d1, d2], 20: [d3]}.
		while (elemIter.hasNext()) {
			YFCElement detailElem = (YFCElement) elemIter.next();
			YFCElement sequenceElem = detailElem.getChildElement("IBASequenceHeader");
			if (!YFCCommon.isVoid(sequenceElem.getAttribute("IBASequenceHeaderKey")))
				detailElem.setAttribute("IBASequenceHeaderKey", sequenceElem.getAttribute("IBASequenceHeaderKey"));
			YFCElement conditionElem = detailElem.getChildElement("Condition");
			if (YFCCommon.isVoid(detailElem.getAttribute("IBASequenceDetailKey"))) {
				if (!YFCCommon.isVoid(conditionElem.getAttribute("ConditionID")))
					detailElem.setAttribute("ConditionKey", conditionElem.getAttribute("ConditionID"));
			}
			detailElem.removeChild(conditionElem);
			String seqNo = sequenceElem.getAttribute("SequenceNo");
			ArrayList detailList = (ArrayList) sequenceMap.get(seqNo);
			if (detailList == null)
				detailList = new ArrayList();
			detailElem.removeChild(sequenceElem);
			detailList.add(detailElem);
			sequenceMap.put(seqNo, detailList);
		}
		
		return sequenceMap;
	}
	
	/**
	 * Iterate through the sequenceDetailMap to prepare the manage API input for each unique sequence number
	 */
	private void callIBASequenceManage(HashMap sequenceMap, String orgCode) {
		
		// HashMap key order is unspecified, so the per-sequence manage calls run in no fixed
		// SequenceNo order; each call carries Operation Manage, the calling organization and that
		// sequence's details.
		Iterator seqIter = sequenceMap.keySet().iterator();
		while (seqIter.hasNext()) {
			String seqNoStr = (String) seqIter.next(); 
			ArrayList detailList = (ArrayList) sequenceMap.get(seqNoStr);
			YFCDocument eachSeqDoc = YFCDocument.createDocument("IBASequenceHeader");
			YFCElement eachSeqElem = eachSeqDoc.getDocumentElement();
			eachSeqElem.setAttribute("Operation", "Manage");
			eachSeqElem.setAttribute("SequenceNo", seqNoStr);
			eachSeqElem.setAttribute("OrganizationCode", orgCode);
			YFCElement listElem = eachSeqElem.createChild("IBASequenceDetailList");
			for (Iterator it = detailList.iterator(); it.hasNext(); ) {
				YFCElement elem = (YFCElement) it.next(); 
				listElem.appendChild(listElem.importNode(elem));	
			}
			invokeAPI("manageIBASequenceHeader", eachSeqDoc);
		}
	}
	
	public YFCDocument getListWithMasterData(YFCDocument inXML) {
		// After the master data refresh, TotalNumberOfRecords is overwritten with
		// InitialTotalNumberOfRecords on the same document that is returned.
		refreshMasterData (inXML);
		inXML
			.getDocumentElement()
			.setAttribute("TotalNumberOfRecords",
				inXML
					.getDocumentElement()
					.getAttribute("InitialTotalNumberOfRecords")
			);
		return inXML;
	}
}
