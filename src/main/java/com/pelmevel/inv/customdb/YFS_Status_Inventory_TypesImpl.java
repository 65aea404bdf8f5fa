/*
 * Checks and rewrites the input XML before the base class reads it into a status inventory types
 * record, and refuses to delete system-defined records. Validation runs only for API calls. A new
 * record gets its process type, status and inventory ID checked; every record gets its demand and
 * supply types checked; setDefaults then fixes up the element. The element is changed in place:
 * resolved keys and type attributes are added, and fields that cannot change on update are
 * removed. All of this must happen before super.readXML reads it.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbclasses.YFS_Inventory_Demand_TypeDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_TypeDBHome;
import com.pelmevel.shared.dbclasses.YFS_Process_TypeDBHome;
import com.pelmevel.shared.dbclasses.YFS_StatusDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand_Type;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Type;
import com.pelmevel.shared.dbi.YFS_Process_Type;
import com.pelmevel.shared.dbi.YFS_Status;
import com.pelmevel.shared.dbi.YFS_Status_Inventory_Types;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;

public class YFS_Status_Inventory_TypesImpl extends YFS_Status_Inventory_Types {
	public YFS_Status_Inventory_Types readXML(YFCElement element) {
		// Other callers go straight to the base read with the element unchanged.
		if (YFCCommon.equals("Y", element.getAttribute("isInvokedByAPI"))) {
			validateInput(element);
		}

		YFS_Status_Inventory_Types oStsInvTypes = super.readXML(element);

		return oStsInvTypes;
	}

	public void delete() {

		// Only the value Y blocks the delete with YFS711_001; any other value, void included,
		// deletes.
		if (YFCCommon.equals(getSystem_Defined(), "Y")) {
			throw new YFCException("YFS711_001");
		} else {
			super.delete();
		}
	}

	private void validateInput(YFCElement eRootElem) {

		// Full checks run only when the record is being created. setDefaults comes last, so the
		// checks see the attributes as the caller sent them.
		if (isNewRecord()) {
			validateProcessType(eRootElem);
			validateStatus(eRootElem.getAttribute("Status"),
					eRootElem.getAttribute("ProcessTypeKey"));
			validateStatusInventoryAttr(eRootElem
					.getAttribute("StatusInventoryID"), eRootElem
					.getAttribute("HasChainedChild"));
		}

		validateDemandSupplyType(eRootElem);

		setDefaults(eRootElem);
	}

	/**
	 * Looks up the process type from the element. If none is found it throws YCP0062, and a given
	 * DocumentType that differs from the process type's document type throws YCP0029.
	 */
	private void validateProcessType(YFCElement eRootElem) {

		YFS_Process_Type processType = YFS_Process_TypeDBHome.getInstance()
				.selectWithKey((YFSContext) getDBContext(), eRootElem);

		if (YFCObject.isVoid(processType)) {
			YFCException ex = new YFCException("YCP0062");

			ex.setAttribute("ProcessTypeKey", eRootElem
					.getAttribute("ProcessTypeKey"));
			ex.setAttribute("ProcessType", eRootElem.getAttribute("ProcessType"));
			ex.setAttribute("BaseProcessType", eRootElem.getAttribute("BaseProcessType"));
			throw ex;
		}

		String sDocumentType = eRootElem.getAttribute("DocumentType");
		if ((!YFCObject.isVoid(sDocumentType))
				&& (!YFCObject.equals(sDocumentType, processType.getDocument_Type()))) {
			
			YFCException ex = new YFCException("YCP0029");

			ex.setAttribute("DocumentType", sDocumentType);
			ex.setAttribute("ProcessType", processType.getProcess_Type());

			throw ex;
		}

		// validateStatus reads ProcessTypeKey from the element after this, so it uses the key
		// written here.
		eRootElem.setAttribute("DocumentType", processType.getDocument_Type());
		eRootElem.setAttribute("ProcessTypeKey", processType
				.getProcess_Type_Key());
	}

	/**
	 * A void status throws YFS10364. Otherwise the status must exist for the process type; when
	 * the query finds nothing it throws YFS10235.
	 */
	private void validateStatus(String sStatus, String sProcessTypeKey) {
		if (YFCObject.isVoid(sStatus)) {
			YFCException ex = new YFCException("YFS10364");

			ex.setAttribute("Status", sStatus);
			throw ex;
		}

		PLTQueryBuilder bldr = getStatusWC(sStatus, sProcessTypeKey);

		YFS_Status oStatus = YFS_StatusDBHome.getInstance().selectWithWhere(
				(YFSContext) getDBContext(), bldr);

		if (YFCObject.isVoid(oStatus)) {
			YFCException ex = new YFCException("YFS10235");

			ex.setAttribute("Status", sStatus);
			throw ex;
		}
	}

	/**
	 * Builds the condition STATUS = status AND PROCESS_TYPE_KEY = key.
	 */
	PLTQueryBuilder getStatusWC(String sStatus, String sProcessTypeKey) {
		PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_StatusDBHome
				.getInstance());

		bldr.appendString("STATUS", "=", sStatus);
		bldr.appendAND().appendString("PROCESS_TYPE_KEY", "=", sProcessTypeKey);
		return bldr;
	}

	/**
	 * Copies each given type into the attribute the key lookup reads, DemandType or SupplyType. A
	 * type that does not exist throws YFS10190 naming the attribute the caller sent.
	 */
	private void validateDemandSupplyType(YFCElement eRootElem) {
		String sSellerDemandType = eRootElem.getAttribute("SellerDemandType");
		if (!YFCObject.isVoid(sSellerDemandType)) {
			eRootElem.setAttribute("DemandType", sSellerDemandType);
			
			YFS_Inventory_Demand_Type oDemandType = YFS_Inventory_Demand_TypeDBHome
					.getInstance().selectWithKey(
							(YFSContext) getDBContext(), eRootElem);

			if (YFCObject.isVoid(oDemandType)) {
				YFCException ex = new YFCException("YFS10190");

				ex.setAttribute("SellerDemandType", sSellerDemandType);
				throw ex;
			}
		}

		String sBuyerSupplyType = eRootElem.getAttribute("BuyerSupplyType");
		if (!YFCObject.isVoid(sBuyerSupplyType)) {
			eRootElem.setAttribute("SupplyType", sBuyerSupplyType);

			YFS_Inventory_Supply_Type oSupplyType = YFS_Inventory_Supply_TypeDBHome
					.getInstance().selectWithKey(
							(YFSContext) getDBContext(), eRootElem);

			if (YFCObject.isVoid(oSupplyType)) {
				YFCException ex = new YFCException("YFS10190");

				ex.setAttribute("BuyerSupplyType", sBuyerSupplyType);

				throw ex;
			}
		}

		String sSellerSupplyType = eRootElem.getAttribute("SellerSupplyType");
		if (!YFCObject.isVoid(sSellerSupplyType)) {
			// Overwrites the SupplyType set from BuyerSupplyType after that value was checked, so
			// when both are given the seller value stays on the element.
			eRootElem.setAttribute("SupplyType", sSellerSupplyType);

			YFS_Inventory_Supply_Type oSupplyType = YFS_Inventory_Supply_TypeDBHome
					.getInstance().selectWithKey(
							(YFSContext) getDBContext(), eRootElem);

			if (YFCObject.isVoid(oSupplyType)) {
				YFCException ex = new YFCException("YFS10190");

				ex.setAttribute("SellerSupplyType", sSellerSupplyType);

				throw ex;
			}
		}
	}

	/**
	 * HasChainedChild must not be void, and StatusInventoryID must be DEFAULT or PROCURE, so a
	 * void ID also fails. PROCURE with HasChainedChild N passes; PROCURE with Y throws.
	 */
	private void validateStatusInventoryAttr(String sInputStatusInventoryId,
			String sHasChainedChild) {
		if (YFCObject.isVoid(sHasChainedChild)) {
			YFCException ex = new YFCException("YFS10364");
			ex.setAttribute("HasChainedChild", sHasChainedChild);
			throw ex;
		}

		if ((!YFCObject.equals(sInputStatusInventoryId, "DEFAULT"))
				&& (!YFCObject.equals(sInputStatusInventoryId, "PROCURE"))) {
			YFCException ex = new YFCException("YFS10190",
					"Status Inventory ID not valid.");

			ex.setAttribute("StatusInventoryID", sInputStatusInventoryId);

			throw ex;
		}

		if ((YFCObject.equals(sInputStatusInventoryId, "PROCURE"))
				&& (YFCObject.equals(sHasChainedChild, "Y"))) {
			YFCException ex = new YFCException("YFS10190",
					"Status Inventory ID data not valid.");

			ex.setAttribute("StatusInventoryID", sInputStatusInventoryId);
			ex.setAttribute("HasChainedChild", sHasChainedChild);

			throw ex;
		}
	}

	/**
	 * For a new record this always sets SystemDefined and HasChainedParent to N, overwriting
	 * whatever was sent. PROCURE forces IncrementBuyerSupply to N, any IncrementSellerSupply value
	 * other than Y becomes N, and a void HasChainedChild becomes N.
	 */
	private void setDefaults(YFCElement eRootElem) {
		if (isNewRecord()) {
			eRootElem.setAttribute("SystemDefined", "N");
			eRootElem.setAttribute("HasChainedParent", "N");

			if (YFCObject
					.equals(eRootElem.getAttribute("StatusInventoryID"),
							"PROCURE"))
				eRootElem.setAttribute("IncrementBuyerSupply", "N");

			if (!YFCObject.equals(eRootElem.getAttribute("IncrementSellerSupply"), "Y")) {
				eRootElem.setAttribute("IncrementSellerSupply", "N");
			}

			if (YFCObject.isVoid(eRootElem.getAttribute("HasChainedChild")))
				eRootElem.setAttribute("HasChainedChild", "N");
		} else {
			// Updates take the key from this record, overwriting any key in the input, and drop
			// the attributes fixed at creation.
			eRootElem.setAttribute("StatusInventoryTypesKey",
					getStatus_Inventory_Types_Key());

			if (eRootElem.hasAttribute("SystemDefined")) {
				eRootElem.removeAttribute("SystemDefined");
			}

			if (eRootElem.hasAttribute("IncrementBuyerSupply")) {
				eRootElem.removeAttribute("IncrementBuyerSupply");
			}

			if (eRootElem.hasAttribute("IncrementSellerSupply")) {
				// IncrementSellerSupply is normalised only when the caller sent it; any value
				// other than Y becomes N.
				if (!YFCObject.equals(eRootElem.getAttribute("IncrementSellerSupply"), "Y")) {
					eRootElem.setAttribute("IncrementSellerSupply", "N");
				}
			}

			if (eRootElem.hasAttribute("HasChainedParent")) {
				eRootElem.removeAttribute("HasChainedParent");
			}

			if (eRootElem.hasAttribute("ProcessTypeKey")) {
				eRootElem.removeAttribute("ProcessTypeKey");
			}

			if (eRootElem.hasAttribute("DocumentType")) {
				eRootElem.removeAttribute("DocumentType");
			}

			if (eRootElem.hasAttribute("Status")) {
				eRootElem.removeAttribute("Status");
			}

			if (eRootElem.hasAttribute("StatusInventoryID")) {
				eRootElem.removeAttribute("StatusInventoryID");
			}

			if (eRootElem.hasAttribute("HasChainedChild")) {
				eRootElem.removeAttribute("HasChainedChild");
			}
			
			if (eRootElem.hasAttribute("Fob")) {
				eRootElem.removeAttribute("Fob");
			}
		}
	}
}
