/*
 * Builds the actual-inventory item list for a set of requested items by asking a remote promising
 * service which inventory would be consumed. determineActualInventoryItem turns the incoming Item
 * elements into a Promise request with formFindInventoryInputXML, runs the named service on a
 * remote API, and reshapes the suggested option into an ItemList with
 * formDetermineActualInventoryItemOutputXML. The remote API handle is held in a static field, so
 * it is shared by every instance and call after the first one sets it. Checked failures are
 * reported as YFSUserExitException.
 */
package com.pelmevel.inv.business.ue.impl;

import com.pelmevel.interop.client.ClientPropertiesNotFoundException;
import com.pelmevel.interop.client.YIFClientProperties;
import com.pelmevel.interop.japi.YIFApi;
import com.pelmevel.interop.japi.YIFClientCreationException;
import com.pelmevel.interop.japi.YIFClientFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNodeList;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSSystem;
import com.pelmevel.yfs.japi.YFSEnvironment;
import com.pelmevel.yfs.japi.YFSUserExitException;
import com.pelmevel.yfs.japi.ue.INVDetermineActualInventoryItemUE;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * User exit implementation whose output root must be ItemList, holding OrderingItem elements that
 * each carry zero or more ActualItem children.
 */
public class INVDetermineActualInventoryItemUEDefaultImpl implements INVDetermineActualInventoryItemUE {

	private static YFCLogCategory cat = YFCLogCategory.instance(INVDetermineActualInventoryItemUEDefaultImpl.class);

	/**
	 * Endpoint name handed to getDefaultAPI; because it is non-empty, the not-configured branch
	 * there is not reached with this value.
	 */
	private String sEndpoint = "PROMISINGSERVER";// this is user exit end point configured on target environment.
	/**
	 * Flow name run on the remote API with the built Promise document.
	 */
	private String sServiceName = "GetExternalAvailabilityService";// this is promising service from the target
																	// environment
	private static YIFApi oApi = null;

	/**
	 * Returns an empty ItemList when the input yields no promise lines or the service returns
	 * nothing. Otherwise it returns one OrderingItem per promise line in the service's suggested
	 * option.
	 */
	@Override
	public Document determineActualInventoryItem(YFSEnvironment env, Document inXML) throws YFSUserExitException {

		YFCDocument outDoc = null;

		try {
			cat.debug("Begin determineActualInventoryItem");

			YFCDocument inDoc = YFCDocument.getDocumentFor(inXML);

			// Add QATestCaseDate if applicable
			String sTestCaseDateEnabled = YFSSystem.getProperty("qatestcasedate.enabled");
			// The root gets the context's database date only when the qatestcasedate.enabled
			// system property matches Y.
			if (YFCCommon.equals(sTestCaseDateEnabled, "Y", true))
				inDoc.getDocumentElement().setAttribute("QATestCaseDate", ((YFSContext) env).getDBDate());

			// The isDebugEnabled guard keeps the full input document from being serialized when
			// debug logging is off.
			if (cat.isDebugEnabled())
				cat.debug("INVDetermineActualInventoryItemUE input xml: " + inDoc.toString());

			cat.beginTimer("formFindInventoryInputXML");
			YFCDocument fIInputDoc = formFindInventoryInputXML((YFSContext) env, inDoc);
			cat.endTimer("formFindInventoryInputXML");

			// Stores the handle in the static field. Later calls get the cached instance back from
			// getDefaultAPI without creating a new client.
			oApi = getDefaultAPI((YFSContext) env, sEndpoint);

			// The remote flow runs in a separate environment built for a fixed integration user,
			// not in the caller's environment.
			String envString = "<env userId='PRMSIntegrationUser' progId='PRMSIntegrationUser'/>";
			YFSEnvironment prmsEnv = oApi.createEnvironment(YFCDocument.parse(envString).getDocument());

			// The remote call is skipped when no Promise was built or it has no PromiseLine, so an
			// empty request never reaches the service.
			if (fIInputDoc != null) {
				YFCElement ePromiselines = fIInputDoc.getDocumentElement().getChildElement("PromiseLines");
				if (ePromiselines != null) {
					YFCNodeList colLines = ePromiselines.getElementsByTagName("PromiseLine");
					if ((colLines != null) && (colLines.getLength() > 0)) {
						cat.beginTimer("findInventory call");
						Document fIOutput = oApi.executeFlow(prmsEnv, sServiceName, fIInputDoc.getDocument());
						cat.endTimer("findInventory call");
						cat.beginTimer("formDetermineActualInventoryItemOutputXML");
						outDoc = formDetermineActualInventoryItemOutputXML((YFSContext) env, fIOutput);
						cat.endTimer("formDetermineActualInventoryItemOutputXML");
					}
				}
			}

			// Covers both the skipped call and a null result from the output builder.
			if (outDoc == null) {
				outDoc = YFCDocument.createDocument("ItemList");
			}

			if (cat.isDebugEnabled())
				cat.debug("INVDetermineActualInventoryItemUE output xml: " + outDoc.toString());

			return outDoc.getDocument();
		}

		catch (RemoteException Rex) {
			YFSUserExitException oEx = new YFSUserExitException();
			oEx.setErrorCode("OMP921_PS002");
			oEx.setErrorDescription("Error in INVDetermineActualInventoryItemUE user exit");
			throw oEx;
		} catch (YFCException yfsex) {
			YFSUserExitException oEx = new YFSUserExitException();
			oEx.setErrorCode("OMP921_PS002");
			oEx.setErrorDescription(yfsex.getMessage());
			throw oEx;
		} catch (YIFClientCreationException yifex) {
			YFSUserExitException oEx = new YFSUserExitException();
			oEx.setErrorCode("OMP921_PS002");
			oEx.setErrorDescription("Error in INVDetermineActualInventoryItemUE user exit:YIFClientCreationException");
			throw oEx;
		} catch (IOException yifex) {
			YFSUserExitException oEx = new YFSUserExitException();
			oEx.setErrorCode("OMP921_PS002");
			oEx.setErrorDescription("Error in INVDetermineActualInventoryItemUE user exit:IOException");
			throw oEx;
		}

		catch (Exception e) {
			YFSUserExitException oEx = new YFSUserExitException();
			oEx.setErrorCode("OMP921_PS002");
			oEx.setErrorDescription("Error in INVDetermineActualInventoryItemUE user exit");
			throw oEx;
		} finally {
			// A throw here replaces any exception already thrown by a catch block, as well as the
			// pending return value. Output whose root is not ItemList is rejected with the Invalid
			// output description.
			if ((outDoc != null) && (!YFCCommon.equals(outDoc.getDocumentElement().getNodeName(), "ItemList"))) {
				YFSUserExitException oEx = new YFSUserExitException();
				oEx.setErrorCode("OMP921_PS002");
				oEx.setErrorDescription("Error in INVDetermineActualInventoryItemUE user exit:Invalid output");
				throw oEx;
			}

			cat.debug("End determineActualInventoryItem");
		}
	}

	/**
	 * Returns null only when the service output is null. For example, a PromiseLine with
	 * RequiredQty 3 and two Supply elements, each holding an InventoryItem, becomes one
	 * OrderingItem with Quantity 3 and two ActualItem children carrying those supplies'
	 * ConsumedQuantity values.
	 */
	private YFCDocument formDetermineActualInventoryItemOutputXML(YFSContext env, Document fIOutput) {
		if (fIOutput != null) {
			/*
			<ItemList OrganizationCode="...">
			    <OrderingItem ItemID="9780300072280" Node="..."  Quantity="1.00" UnitOfMeasure="EACH"  ProductClass="SUPPLY">
				<ActualItem ItemID="9780300072280"  Quantity="1.00"  UnitOfMeasure="EACH"    ProductClass="SUPPLY">
			    </OrderingItem>
			</ItemList>
			*/

			YFCDocument fiDoc = YFCDocument.getDocumentFor(fIOutput);
			YFCElement fIElement = fiDoc.getDocumentElement();
			YFCDocument output = YFCDocument.createDocument("ItemList");
			YFCElement retVal = output.getDocumentElement();
			// The organization is copied even when no option follows, so a reply without
			// SuggestedOption still yields an ItemList that carries OrganizationCode.
			retVal.setAttribute("OrganizationCode", fIElement.getAttribute("OrganizationCode"));

			// Only the first SuggestedOption/Option/PromiseLines chain is read. Any other options
			// in the reply are ignored.
			YFCElement suggestedOption = fIElement.getChildElement("SuggestedOption");
			if (suggestedOption != null) {
				YFCElement eOption = suggestedOption.getChildElement("Option");
				if (eOption != null) {
					YFCElement ePromiseLines = eOption.getChildElement("PromiseLines");
					if (ePromiseLines != null) {
						YFCNodeList colPromiseLine = ePromiseLines.getElementsByTagName("PromiseLine");
						if (colPromiseLine != null) {
							for (int jj = 0; jj < colPromiseLine.getLength(); jj++) {
								YFCElement ePromiseLine = (YFCElement) colPromiseLine.item(jj);
								YFCElement eOrderingItem = retVal.createChild("OrderingItem");
								eOrderingItem.setAttribute("ItemID", ePromiseLine.getAttribute("ItemID"));
								eOrderingItem.setAttribute("ProductClass", ePromiseLine.getAttribute("ProductClass"));
								eOrderingItem.setAttribute("UnitOfMeasure", ePromiseLine.getAttribute("UnitOfMeasure"));
								// These renames reverse the input mapping: ReqStartDate goes back
								// to StartDate, ShipNode to Node and RequiredQty to Quantity, so
								// each OrderingItem matches the requested Item.
								eOrderingItem.setAttribute("StartDate", ePromiseLine.getAttribute("ReqStartDate"));
								eOrderingItem.setAttribute("Node", ePromiseLine.getAttribute("ShipNode"));
								eOrderingItem.setAttribute("Quantity", ePromiseLine.getAttribute("RequiredQty"));

								YFCElement eAssignmets = ePromiseLine.getChildElement("Assignments");
								if (eAssignmets != null) {
									YFCNodeList colChoices = eAssignmets.getElementsByTagName("Assignment");
									if (colChoices != null) {
										for (int j = 0; j < colChoices.getLength(); j++) {
											YFCElement eAssignment = (YFCElement) colChoices.item(j);

											YFCElement eSupplies = eAssignment.getChildElement("Supplies");
											if (eSupplies != null) {
												YFCNodeList colSupply = eSupplies.getElementsByTagName("Supply");
												if (colSupply != null) {
													for (int k = 0; k < colSupply.getLength(); k++) {
														YFCElement eSupply = (YFCElement) colSupply.item(k);
														YFCElement sInvItem = eSupply.getChildElement("InventoryItem");
														// Supplies without an InventoryItem add no
														// ActualItem, so an OrderingItem can end up with no
														// children.
														if (sInvItem != null) {
															YFCElement ActualItem = eOrderingItem.createChild("ActualItem");
															ActualItem.setAttribute("ItemID", sInvItem.getAttribute("ItemID"));
															// ProductClass comes from the promise line, not the
															// inventory item, while ItemID and UnitOfMeasure
															// come from the supplied item.
															ActualItem.setAttribute("ProductClass", ePromiseLine.getAttribute("ProductClass"));
															ActualItem.setAttribute("UnitOfMeasure", sInvItem.getAttribute("UnitOfMeasure"));
															ActualItem.setAttribute("Quantity", eSupply.getAttribute("ConsumedQuantity"));
														}

													}
												}

											}
										}
									}


								}
							}
						}

					}
				}
			}

			return output;
		}

		return null;
	}

	/**
	 * Returns null when the input has no root element. Otherwise every Item element becomes one
	 * PromiseLine, in document order.
	 */
	private YFCDocument formFindInventoryInputXML(YFSContext env, YFCDocument inDoc) {

		YFCNodeList colItems = inDoc.getElementsByTagName("Item");

		// An input with a root but no Item elements still returns a Promise with an empty
		// PromiseLines, which the caller then skips.
		if ((inDoc.getDocumentElement() != null) && (colItems != null)) {
			/*
			 * <Promise AggregateSupplyOfNonRequestedTag="N" CheckCapacity="N" CheckInventory="Y" ConsiderCurrentSlot="N"
			 * ConsiderSupplementalCapacity="N" DeliveryDateBased="Y" DemandType="SALES" IgnoreMinNotificationTime="Y"
			 * IgnorePromised="Y" IgnoreUnpromised="Y" IsIntendToUpdate="N" IsSubstitutionAllowed="N" MaximumRecords="1"
			 * OptimizationType="01" OrganizationCode="..." UseUnplannedInventory="N">
			 *   <PromiseLines>
			 *      <PromiseLine ProductClass="SUPPLY" ReqEndDate="2013-04-03T10:05:44-04:00" ItemID="SUPPLY_TEST"
			 *          ReqStartDate=2013-04-03T00:00:00-04:00" RequiredQty="3.000" ShipNode="..." UnitOfMeasure="EACH"
			 *          IsForwardingAllowed="N" IsProcurementAllowed="N"   >
			 *         <Tag Tag1="BOX1" />
			 *      </PromiseLine>
			 *   </PromiseLines>
			 * </Promise>
			 */

			YFCDocument fiInputDoc = YFCDocument.createDocument("Promise");
			YFCElement retVal = fiInputDoc.getDocumentElement();

			// Fixed request flags: check inventory only, ignore capacity, substitution and
			// unplanned inventory, and plan by delivery date. DemandType and OrganizationCode are
			// taken from the input root.
			retVal.setAttribute("AggregateSupplyOfNonRequestedTag", "N");
			retVal.setAttribute("CheckCapacity", "N");
			retVal.setAttribute("CheckInventory", "Y");
			retVal.setAttribute("ConsiderCurrentSlot", "N");
			retVal.setAttribute("ConsiderSupplementalCapacity", "N");
			retVal.setAttribute("DeliveryDateBased", "Y");
			retVal.setAttribute("DemandType", inDoc.getDocumentElement().getAttribute("DemandType"));
			retVal.setAttribute("IgnoreMinNotificationTime", "Y");
			retVal.setAttribute("IgnorePromised", "Y");
			retVal.setAttribute("IgnoreUnpromised", "Y");
			retVal.setAttribute("IsIntendToUpdate", "N");
			retVal.setAttribute("IsSubstitutionAllowed", "N");
			// Asking for one record keeps the reply to a single option, which the output builder
			// reads as SuggestedOption.
			retVal.setAttribute("MaximumRecords", 1L);
			retVal.setAttribute("OptimizationType", "01");
			retVal.setAttribute("UseUnplannedInventory", "N");
			retVal.setAttribute("OrganizationCode", inDoc.getDocumentElement().getAttribute("OrganizationCode"));

			YFCElement ePromiseLines = retVal.createChild("PromiseLines");

			for (int jj = 0; jj < colItems.getLength(); jj++) {
				YFCElement eItem = (YFCElement) colItems.item(jj);

				YFCElement ePromiseLine = ePromiseLines.createChild("PromiseLine");

				// Forwarding and procurement are turned off, so supply is looked for only at the
				// requested node.
				ePromiseLine.setAttribute("IsForwardingAllowed", "N");
				ePromiseLine.setAttribute("IsProcurementAllowed", "N");

				// The line id joins Node, ItemID, ProductClass, UnitOfMeasure and StartDate with
				// no separator. For example, N1, I1, SUPPLY, EACH and 2013-04-03 give
				// N1I1SUPPLYEACH2013-04-03.
				String sLineID = new StringBuffer().append(eItem.getAttribute("Node")).append(eItem.getAttribute("ItemID")).append(eItem.getAttribute("ProductClass")).append(eItem.getAttribute("UnitOfMeasure")).append(eItem.getAttribute("StartDate")).toString();
				ePromiseLine.setAttribute("Lineid", sLineID);

				ePromiseLine.setAttribute("ItemID", eItem.getAttribute("ItemID"));
				ePromiseLine.setAttribute("ProductClass", eItem.getAttribute("ProductClass"));
				ePromiseLine.setAttribute("ProductClass", eItem.getAttribute("ProductClass"));
				// Maps the input's EndDate and StartDate onto the requested date window of the
				// promise line.
				ePromiseLine.setAttribute("ReqEndDate", eItem.getAttribute("EndDate"));
				ePromiseLine.setAttribute("ReqStartDate", eItem.getAttribute("StartDate"));
				ePromiseLine.setAttribute("RequiredQty", eItem.getAttribute("Quantity"));
				ePromiseLine.setAttribute("ShipNode", eItem.getAttribute("Node"));
				ePromiseLine.setAttribute("UnitOfMeasure", eItem.getAttribute("UnitOfMeasure"));

				// Copies the item's Tag child onto the line so the service looks at tagged supply;
				// items without a Tag are sent untagged.
				if (eItem.getChildElement("Tag") != null) {
					ePromiseLine.importNode(eItem.getChildElement("Tag"));
				}
			}

			return fiInputDoc;

		}

		return null;
	}

	/**
	 * Returns the static handle when it is already set. Otherwise it builds a new API but does not
	 * store it; storing happens in the caller.
	 */
	private YIFApi getDefaultAPI(YFSContext env, String endpoint) throws YIFClientCreationException, YFSUserExitException {

		if (oApi != null)
			return oApi;

		// create the API for the endpoint on first use
		if (!YFCCommon.isVoid(endpoint)) {
			cat.debug("YIFClient using endpoint definition");
			Map<String, String> omap = new HashMap<String, String>();
			try {
				// Client credentials are read from the YIF client properties on each creation, not
				// once per class.
				omap.put("yif.httpapi.userid", YIFClientProperties.getInstance().getYIFProperty("prms.integration.app.userid"));
				omap.put("yif.httpapi.password", YIFClientProperties.getInstance().getYIFProperty("prms.integration.app.password"));
			} catch (ClientPropertiesNotFoundException e) {
				// A missing properties file is wrapped in YFCException, so the caller reports it
				// under OMP921_PS002 with that exception's message.
				throw new YFCException(e);
			}
			return YIFClientFactory.getInstance().getApi(endpoint, omap);
		} else {
			// A void endpoint is reported with code OMP921_PSERVER and a localized text looked up
			// under Promising_Server_Endpoint_Not_Configured.
			YFSUserExitException oEx = new YFSUserExitException();
			oEx.setErrorCode("OMP921_PSERVER");
			oEx.setErrorDescription(YFSSystem.getString(env.getYFCLocale(), "Promising_Server_Endpoint_Not_Configured"));
			throw oEx;
		}
	}

}
