/*
 * Creates a distribution rule and deletes one only when no organization still uses it as its
 * default. createDistributionRule strips FromDistributionRuleId from the input and copies the
 * root. When that id is given, it loads the stored rule under that id, renders it through the
 * createDistributionRule API template, and lays the input's attributes over it. It then persists
 * the rule and returns the getDistributionRule result for the stripped input. delete calls
 * listOrganization first and calls deleteDistributionRule only if that list is empty.
 */
package com.pelmevel.ycp.pm.ui.backend;

import com.pelmevel.shared.dbclasses.YFS_Distribution_RuleDBHome;
import com.pelmevel.shared.dbi.YFS_Distribution_Rule;
import com.pelmevel.ycp.core.YCPEntityApi;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.ycp.ui.backend.YCPGenericMasterData;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCException;

/**
 * Class to override the methods of Distribution Rule
 */

public class YCPDistributionRuleAPI extends YCPGenericMasterData {

	public YFCDocument createDistributionRule(YFCDocument inDoc) {
		YFCElement inRoot = inDoc.getDocumentElement();
		String sFromDistRuleID = inRoot.getAttribute(
				"FromDistributionRuleId", "");
		// The attribute is removed from the caller's document itself, so neither the copy nor the
		// input later passed to getDistributionRule carries it.
		inRoot.removeAttribute("FromDistributionRuleId");
		YFCDocument inDocCopy = YFCDocument.createDocument();
		inDocCopy.appendChild(inDocCopy.importNode(inRoot, true));
		if (!YFCObject.isVoid(sFromDistRuleID)) {

			// A separate document with DistributionRuleId set to the source id serves only as the
			// lookup key, so inDocCopy keeps the new id.
			YFCDocument tmp = YFCDocument.createDocument();
			tmp.appendChild(tmp.importNode(inRoot, true));
			tmp.getDocumentElement().setAttribute(
					"DistributionRuleId", sFromDistRuleID);

			// get the old Distribution Rule;
			YFS_Distribution_Rule oldRule = YFS_Distribution_RuleDBHome
					.getInstance().selectWithKey(getContext(),
							tmp.getDocumentElement());
			YFCDocument oTemplate = YCPTemplateManager.getInstance()
					.getAPITemplate(getContext(), "createDistributionRule",
							inDoc, null);
			YFCElement oldRuleElement = oldRule.getXML(inDocCopy, oTemplate
					.getDocumentElement());
			inDocCopy.removeChild(inDocCopy.getDocumentElement());
			inDocCopy.appendChild(oldRuleElement);
			// Input attributes override those copied from the source rule, while its children are
			// kept; for example FromDistributionRuleId R1 with DistributionRuleId R2 loads R1's
			// content and saves it under R2.
			inDocCopy.getDocumentElement().setAttributes(
					inRoot.getAttributes());
		}
		YFS_Distribution_Rule oRule = YFS_Distribution_Rule
				.newInstance(getContext());
		oRule.readXML(inDocCopy.getDocumentElement());

		oRule.updateRecursive();
		YCPEntityApi api = YCPEntityApi.getInstance();
		return api.invoke(getContext(), "getDistributionRule", inDoc);
	}
	
	/**
	 * Deletes the Distribution rule unless an Organization still uses it as
	 * its default Distribution rule
	 * 
	 * @param inDoc
	 * @throws YFCException
	 */
	public YFCDocument delete(YFCDocument inDoc) throws YFCException {
		
		//Check the Organization
		YFCDocument outDoc = invokeAPI("listOrganization", createOrganizationInput(inDoc));
		// Any child in the output means some organization under OwnerKey has this rule as its
		// default, so the delete is refused with YCP0082.
		if (!YFCObject.isVoid(outDoc) && outDoc.getDocumentElement()
				.getChildNodes().getLength() > 0) {
			throw new YFCException("YCP0082", inDoc
					.getDocumentElement().getAttribute(
							"DistributionRuleId"));

		} 
		
		else {
			outDoc = invokeAPI("deleteDistributionRule", inDoc);
		}
		return inDoc;
	}
	
	/**
	 * Maps OwnerKey to OrganizationCode and DistributionRuleId to DefaultDistributionRuleId, so
	 * the list only returns organizations defaulting to this rule.
	 */
	private YFCDocument createOrganizationInput(YFCDocument inDoc) {
		
		// Initialize
		YFCDocument outDoc = YFCDocument.createDocument("Organization");
		YFCElement elem = inDoc.getDocumentElement();
		
		// Copy attributes from input document 
		outDoc.getDocumentElement().setAttribute("OrganizationCode",elem.getAttribute("OwnerKey"));
		outDoc.getDocumentElement().setAttribute("DefaultDistributionRuleId",elem.getAttribute("DistributionRuleId"));
		
		// Return output document
		return outDoc;
	}

}
