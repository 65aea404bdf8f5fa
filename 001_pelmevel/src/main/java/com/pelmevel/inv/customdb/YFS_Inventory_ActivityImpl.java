/*
 * Creates inventory activity records for one inventory item and returns them as an
 * InventoryActivityList document shaped by the createInventoryActivity API template.
 * createInventoryActivity first checks the input through validateInput and resolves the item from
 * the inventory cache. It then inserts one record for the given Node, or one record per ship node
 * of a distribution rule when a rule is given without a Node. getOutputXML builds the list and
 * calls getInvActXML for each record to add the item keys that the template asks for.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Inventory_Activity;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.YFSSourcingStruct;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.core.YCPContext;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class YFS_Inventory_ActivityImpl extends YFS_Inventory_Activity {

	private static YFCLogCategory cat = YFCLogCategory.instance(YFS_Inventory_ActivityImpl.class.getName());

	/**
	 * Runs createInventoryActivity on an input document parsed from a local file, prints the
	 * result, then commits the context's database connection so the inserted rows persist.
	 */
	public static void main(String[] args) throws Exception {
	//test create Inventory Activity.
	YFSContext oEnv = null;
	oEnv = new YCPContext("sampleuser","sampleuser");
	YFCDocument doc = null;
	File x = new File("c:/Sample/Inventory/XMLs/INV_createInventoryActivity_input.xml");
	FileReader xml = new FileReader(x);
	doc = YFCDocument.parse(xml);
	YFCDocument outDoc = YFS_Inventory_ActivityImpl.createInventoryActivity(oEnv, doc);
	System.out.println("outDoc is "+ outDoc.getString());
	oEnv.getDBConnection().commit();
	}


	/**
	 * Fails with YFS10363 or YFS10364 from validateInput before any lookup; the returned document
	 * holds every record inserted by this call.
	 */
	public static YFCDocument createInventoryActivity(YFSContext oEnv, YFCDocument oInDoc)
	{
		validateInput(oEnv, oInDoc);
		YFCElement root = oInDoc.getDocumentElement();

		String sOrganizationCode = root.getAttribute("OrganizationCode");
		String sItemId = root.getAttribute("ItemID");
		String sUOM = root.getAttribute("UnitOfMeasure");
		String sProductClass = root.getAttribute("ProductClass");
		String sProcessedFlag = root.getAttribute("ProcessedFlag");
		String sNode = root.getAttribute("Node");
		String sDistributionRuleID =  root.getAttribute("DistributionRuleId");

		YFS_Inventory_Item oInvItem =
			INVFactory.getCache(oEnv).getInventoryItem(
				oEnv,
				sItemId,
				sUOM,
				sProductClass,
				sOrganizationCode
			);

		// No inventory item matches the four keys, so the call fails with YFS10437 carrying them,
		// before any record is inserted.
		if (oInvItem == null) {
			YFCException ex = new YFCException("YFS10437");
			ex.setAttribute("OrganizationCode", sOrganizationCode);
			ex.setAttribute("ItemID", sItemId);
			ex.setAttribute("UnitOfMeasure", sUOM);
			ex.setAttribute("ProductClass", sProductClass);
			throw ex;
		}

		YFCDocument outDoc = null;

		// if distribution rule id is passed and node is not passed, for each of the node in the distribution rule, create InventoryActivity Obj
		if( (!YFCCommon.isVoid(sDistributionRuleID)) && YFCCommon.isVoid(sNode) ) {
			// The sourcing structure for the rule lists the ship node keys it reaches, split into
			// internally and externally sourced ones.
			YFSSourcingStruct oSourcingStruct =
			INVFactory.getCache(oEnv).getSourcingStructForDistributionRuleForMonitoring(
					oEnv,
					oInvItem.getOrganization_Code(),
					sDistributionRuleID,
					oInvItem.getItem_Id(),
					oInvItem.getUom(),
					oInvItem.getProduct_Class(),
					oInvItem.getOrganization_Code()
			);

			// Merging both lists into a set gives one record per node even when a node key appears
			// in both lists; the set has no defined order, so records follow no particular node
			// order.
			Set colNodesInNodeLevelDistr = new HashSet();
			colNodesInNodeLevelDistr.addAll(oSourcingStruct.getInternalSourcedShipNodeKeys());
			colNodesInNodeLevelDistr.addAll(oSourcingStruct.getExternalSourcedShipNodeKeys());

			List colInvActList = new ArrayList();

			for (Iterator i = colNodesInNodeLevelDistr.iterator(); i.hasNext();) {
				String sTmpNode = (String) i.next();
				YFS_Inventory_Activity  oInvAct =
						YFS_Inventory_Activity.newInstance(oEnv);
				oInvAct.setInventory_Item_Key(oInvItem.getInventory_Item_Key());
				oInvAct.setNode_Key(sTmpNode);
				// Only "F" is kept as given; any other value, including a void one, is stored as
				// "N".
				if(YFCCommon.equals(sProcessedFlag, "F"))
					oInvAct.setProcessed_Flag(sProcessedFlag);
				else oInvAct.setProcessed_Flag("N");
				oInvAct.insert();
				colInvActList.add(oInvAct);

			}
			// A null single record tells getOutputXML to read the list instead.
			outDoc = getOutputXML(oEnv, null, colInvActList, sItemId, sUOM, sProductClass, sOrganizationCode, sDistributionRuleID);
		} else {
			// Taken when Node is given, even together with a rule, or when no rule is given; the
			// record gets the Node value as its node key.
			YFS_Inventory_Activity  oInvAct = YFS_Inventory_Activity.newInstance(oEnv);
			oInvAct.setInventory_Item_Key(oInvItem.getInventory_Item_Key());
			oInvAct.setNode_Key(sNode);
			if(YFCCommon.equals(sProcessedFlag, "F"))
				oInvAct.setProcessed_Flag(sProcessedFlag);
			else oInvAct.setProcessed_Flag("N");
			oInvAct.insert();

			outDoc = getOutputXML(oEnv, oInvAct, null, sItemId, sUOM, sProductClass, sOrganizationCode, sDistributionRuleID);
		}

		return outDoc;
	}

	/**
	 * A missing document or root fails with YFS10363, and a void OrganizationCode or ItemID fails
	 * with YFS10364 listing both values; a void UnitOfMeasure or ProductClass is not checked here.
	 */
	private static void validateInput(YFSContext oEnv, YFCDocument oInDoc) {
		YFCElement root = (oInDoc == null) ? null : oInDoc.getDocumentElement();

		if ( (oInDoc==null) || (root == null) ) {
			throw new YFCException("YFS10363");
		}

		if ( (YFCCommon.isVoid(root.getAttribute("OrganizationCode")))
		|| (YFCCommon.isVoid(root.getAttribute("ItemID")))
		)
		{
			YFCException ex = new YFCException("YFS10364");
			ex.setAttribute("OrganizationCode", root.getAttribute("OrganizationCode"));
			ex.setAttribute("ItemID", root.getAttribute("ItemID"));
			throw ex;
		}

		// looking up the node validates that it exists
		if( ! YFCCommon.isVoid(root.getAttribute("Node")) ) {
			YCPFactory.getCache(oEnv).getShipNode(oEnv, root.getAttribute("Node"));
		}

	}


	/**
	 * Builds an InventoryActivityList with one element per record; oInvAct is used when non-null,
	 * otherwise colInvActList must be non-null.
	 */
	private static YFCDocument getOutputXML(YFSContext oEnv,
											YFS_Inventory_Activity oInvAct,
											List colInvActList,
											String sItemId,
											String sUOM,
											String sProductClass,
											String sOrganizationCode,
											String sDistributionRuleID) {

		YFCDocument outDoc = YFCDocument.createDocument();

		// The template is fetched on every call, and a missing template fails with YCP0048.
		YFCDocument templateDoc = YCPTemplateManager.getInstance().getAPITemplate(oEnv, "createInventoryActivity", outDoc, null);
		if (templateDoc == null) {
			throw new YFCException("YCP0048");
		}
		YFCElement templateElem = templateDoc.getDocumentElement();
		// A template root without an InventoryActivity child yields null, which makes getInvActXML
		// include all four item attributes.
		YFCElement templateInvActElem = ((templateElem != null) ? templateElem.getChildElement("InventoryActivity") : null);

		YFCElement retVal = outDoc.createElement("InventoryActivityList");
		if(oInvAct != null){
			retVal.appendChild(
				getInvActXML(
						oEnv,
						outDoc,
						templateInvActElem,
						oInvAct,
						sItemId,
						sUOM,
						sProductClass,
						sOrganizationCode
				)
			);
		}
		else{
			for (Iterator i = colInvActList.iterator(); i.hasNext();) {
				YFS_Inventory_Activity  oTmpInvAct = (YFS_Inventory_Activity) i.next();

				retVal.appendChild(
					getInvActXML(
							oEnv,
							outDoc,
							templateInvActElem,
							oTmpInvAct,
							sItemId,
							sUOM,
							sProductClass,
							sOrganizationCode
					)
				);

			}
		}
		outDoc.appendChild(retVal);

		return outDoc;

	}


	/**
	 * Renders one record through its template, then adds OrganizationCode, ItemID, UnitOfMeasure
	 * and ProductClass from the request, since the record was given only the inventory item key.
	 */
	private static YFCElement getInvActXML(YFSContext oEnv,
			YFCDocument outDoc,
			YFCElement templateElem,
			YFS_Inventory_Activity oInvAct,
			String sItemId,
			String sUOM,
			String sProductClass,
			String sOrganizationCode) {

		YFCElement outElem = oInvAct.getXML(outDoc, templateElem);

		// A null template or one with no attributes means include everything; for example, a
		// template listing only ItemID adds ItemID alone among these four.
		boolean includeAll = false;
		Map amap = (templateElem == null ? null : templateElem.getAttributes());
		if ((amap == null) || (amap.size() == 0)){
			includeAll=true;
		}

		if (includeAll ||  templateElem.hasAttribute("OrganizationCode")) {
			outElem.setAttribute("OrganizationCode",sOrganizationCode);
		}
		if (includeAll ||  templateElem.hasAttribute("ItemID")) {
			outElem.setAttribute("ItemID", sItemId);
		}
		if (includeAll ||  templateElem.hasAttribute("UnitOfMeasure")) {
			outElem.setAttribute("UnitOfMeasure", sUOM);
		}
		if (includeAll ||  templateElem.hasAttribute("ProductClass")) {
			outElem.setAttribute("ProductClass", sProductClass);
		}

		return outElem;
	}

}
