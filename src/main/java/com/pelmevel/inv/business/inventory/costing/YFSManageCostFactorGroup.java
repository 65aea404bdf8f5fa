/*
 * Validates and applies create, modify and delete requests for cost factor groups given as XML
 * documents, passing each to an entity API call named after the action. manageCostFactorGroup
 * dispatches on the action string. For create and modify it runs the header and detail checks,
 * then fetches an output template and invokes the API with it. Before a modify, processReplace may
 * delete the group's stored detail rows by direct SQL so the submitted list replaces them. Delete
 * first checks that no cost factor purpose still refers to the group, and all helpers share only
 * the static logger.
 */
package com.pelmevel.inv.business.inventory.costing;

import com.pelmevel.shared.dbclasses.YFS_Cost_Factor_GroupDBHome;
import com.pelmevel.shared.dbclasses.YFS_Cost_Factor_Group_DtlDBHome;
import com.pelmevel.shared.dbclasses.YFS_Cost_Factor_PurposeDBHome;
import com.pelmevel.shared.dbi.YFS_Cost_Factor_Group;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.inv.INVErrorCodes;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.ycp.core.YCPContext;
import com.pelmevel.ycp.core.YCPEntityApi;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNodeList;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSEntityDBHome;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;

import java.io.FileReader;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * Creates, modifies and deletes cost factor groups and their details.
 */

public class YFSManageCostFactorGroup implements YFSErrors, YFSConsts, YFSAPILiterals, INVErrorCodes {

	/**
	 * Logger that debug-prints input and output documents and the generated detail delete
	 * statement.
	 */
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSManageCostFactorGroup.class);

	/**
	 * Command-line test entry point.
	 */
	public static void main(String args[]) throws Exception {

		YFCDocument doc = null;

		// args[0] must name a readable XML file; a read or parse failure propagates as the
		// declared Exception.
		doc = YFCDocument.parse(new FileReader(args[0]));

		YFSManageCostFactorGroup obj = new YFSManageCostFactorGroup();
		YFSContext ctx = null;

		try {

			ctx = new YCPContext("admin", "password");
			ctx.commit();

		} finally {
			if (ctx != null)
				ctx.close();
		}
	}

	/**
	 * Returns null when the document has no root element or sAction is not exactly "create",
	 * "modify" or "delete" in lowercase, because outDoc is then never assigned.
	 */
	public YFCDocument manageCostFactorGroup(YFSContext oEnv, YFCDocument inXMLDoc, String sAction) throws YFCException {

		YFCDocument outDoc = null;
		YFCElement rootNode = inXMLDoc.getDocumentElement(); 

		if (rootNode != null) {
			if (YFCCommon.equals(sAction, "create")) {
				// Header checks run before detail checks, and both throw YFCException before any
				// template lookup or entity call, so invalid input writes nothing.
				validateInput(oEnv, inXMLDoc);
				processInput(oEnv, inXMLDoc);
				cat.debug(inXMLDoc.getString());
				YFCDocument template = null;
				
				template = YCPTemplateManager.getInstance().getAPITemplate(oEnv, "createCostFactorGroup", null, null);

				// A missing API template raises YFS10379 with the API name before the entity call
				// is made.
				if (template == null) {
					throw new YFCException("YFS10379", "createCostFactorGroup");
				}
				outDoc = YCPEntityApi.getInstance().invoke(oEnv, "createCostFactorGroup",
						inXMLDoc, template.getDocumentElement());
			} else if (YFCCommon.equals(sAction, "modify")) {
				validateInput(oEnv, inXMLDoc);
				processInput(oEnv, inXMLDoc);
				// Stored details are removed only after both validations pass, and the removal
				// goes through the same oEnv that the following modify call uses.
				processReplace(oEnv, inXMLDoc);
				cat.debug(inXMLDoc.getString());
				YFCDocument template = null;
				
				template = YCPTemplateManager.getInstance().getAPITemplate(oEnv, "modifyCostFactorGroup", null, null);

				if (template == null) {
					throw new YFCException("YFS10379", "modifyCostFactorGroup");
				}
				outDoc = YCPEntityApi.getInstance().invoke(oEnv, "modifyCostFactorGroup",
						inXMLDoc, template.getDocumentElement());
			} else if (YFCCommon.equals(sAction, "delete")) {
				// Delete runs the reference check and the header checks but not processInput, so
				// any detail list in the input is not checked, and the call is made without a
				// template.
				validateCFG(oEnv, inXMLDoc);
				validateInput(oEnv, inXMLDoc);
				cat.debug(inXMLDoc.getString());
				outDoc = YCPEntityApi.getInstance().invoke(oEnv, "deleteCostFactorGroup", inXMLDoc);
			}
		}

		if (outDoc != null) {
			cat.debug(outDoc.getString());
		}
		
		return outDoc;
	}

	/**
	 * Removes all existing details of the group when the detail list is marked Replace="Y".
	 */
	public static void processReplace(YFSContext oEnv, YFCDocument inXMLDoc) {
		YFCElement root = inXMLDoc.getDocumentElement();
		YFCElement eDtlList = root.getChildElement("CostFactorGroupDetailList");

		if ((eDtlList != null)
				&& YFCCommon.equals(eDtlList.getAttribute("Replace"), "Y")) {
			// The stored group is looked up from the key attributes on the root so that the delete
			// statement uses its persisted Cost_Factor_Group_Key.
			YFS_Cost_Factor_Group oCFG = YFS_Cost_Factor_GroupDBHome.getInstance().selectWithKey(oEnv,
					root);
			String sCFGKey = oCFG.getCost_Factor_Group_Key();
			
			PLTQueryBuilder qBldr = getDeleteStatement(sCFGKey);
			
			try {
				PreparedStatement pstmt = null;
				// The whole statement text is prepared and executed on the connection serving the
				// detail entity; any SQLException is printed and replaced by YFC0009.
				pstmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv, YFS_Cost_Factor_Group_DtlDBHome.getInstance()).prepareCall(qBldr.getReadableWhereClause(true));
				
				pstmt.executeUpdate();
				pstmt.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
				YFCException yex = new YFCException("YFC0009");
				throw yex;
			}
		}
	}

	/**
	 * Builds the text "DELETE", then the entity identifier, then "FROM YFS_COST_FACTOR_GROUP_DTL
	 * WHERE COST_FACTOR_GROUP_KEY = key", so it removes every detail row of one group.
	 */
	private static PLTQueryBuilder getDeleteStatement(String sCFGKey) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder(false);
		qBldr.append("DELETE");
		qBldr.appendSpace().append(YFSEntityDBHome.YANTRA_IDENTIFIER);
		qBldr.appendSpace().append(" FROM YFS_COST_FACTOR_GROUP_DTL ");
		qBldr.appendWHERE().appendString("COST_FACTOR_GROUP_KEY", "=", sCFGKey);
		cat.debug(qBldr.getReadableWhereClause());
		return qBldr;
	}

	/**
	 * Rejects deletion of a group that is still referenced by a cost factor purpose.
	 */
	public static void validateCFG(YFSContext oEnv, YFCDocument inXMLDoc) {
		YFCElement root = inXMLDoc.getDocumentElement();
		YFS_Cost_Factor_Group oCFG = YFS_Cost_Factor_GroupDBHome.getInstance().selectWithKey(oEnv,
				root);

		// When no stored group matches the input, no reference check is made and deletion goes on
		// to the entity API.
		if (oCFG != null) {
			
			String sCFGKey = oCFG.getCost_Factor_Group_Key();
			
			PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Cost_Factor_PurposeDBHome.getInstance());
			bldr.appendString("COST_FACTOR_GROUP_KEY", "=", sCFGKey);
			
			// A single purpose row carrying this group key is enough to reject the delete with
			// YFS10528_50SP3.
			List lstPurposes = YFS_Cost_Factor_PurposeDBHome.getInstance().listWithWhere(
					oEnv, bldr, 1);
			
			if (lstPurposes != null && (lstPurposes.size() > 0)) {
				YFCException e = new YFCException("YFS10528_50SP3");
				throw e;
			}
		}
	}

	/**
	 * CostFactorGroupName and EnterpriseCode must both be non-void, or else YFS10364 is raised
	 * carrying both values; the enterprise code must then resolve to an organization through the
	 * cache, or else YFS10113 is raised.
	 */
	public static void validateInput(YFSContext oEnv, YFCDocument inXMLDoc) {
		YFCElement root = inXMLDoc.getDocumentElement();

		if (YFCCommon.isVoid(root.getAttribute("CostFactorGroupName"))
				|| YFCCommon.isVoid(root.getAttribute("EnterpriseCode"))) {
			
			YFCException ex = new YFCException("YFS10364");
			ex.setAttribute("CostFactorGroupName", root.getAttribute("CostFactorGroupName"));
			ex.setAttribute("EnterpriseCode", root.getAttribute("EnterpriseCode"));
			
			throw ex;
		} else {
			String sEntCode = root.getAttribute("EnterpriseCode");
			YFS_Organization o = YCPFactory.getCache(oEnv).getOrganization(oEnv,sEntCode);
			if ( o == null) {
				YFCException ex = new YFCException("YFS10113");
				ex.setAttribute("EnterpriseCode", root.getAttribute("EnterpriseCode"));
				throw ex;
			} 
		}
	}

	/**
	 * Accepts a document with no CostFactorGroupDetailList; otherwise each CostFactorGroupDetail
	 * needs a CostFactorName and a calculation method of exactly "00" or "01".
	 */
	public static void processInput(YFSContext oEnv, YFCDocument inXMLDoc) {
		YFCElement root = inXMLDoc.getDocumentElement();
		YFCElement eDtlList = root.getChildElement("CostFactorGroupDetailList");
		if (eDtlList != null) {
			YFCNodeList lstDtlList = eDtlList.getElementsByTagName("CostFactorGroupDetail");
			for (int i = 0; i < lstDtlList.getLength(); i++) {
				YFCElement eDtl = (YFCElement) lstDtlList.item(i);
				if (YFCCommon.isVoid(eDtl.getAttribute("CostFactorName"))) {
					YFCException e = new YFCException("YFS10527_50SP3");
					throw e;
				}
				String sCalcMethod = eDtl.getAttribute("CostCalculationMethod");
				if (YFCCommon.equals(sCalcMethod, "00")
						|| YFCCommon.equals(sCalcMethod, "01")) {
					// OK - no action
				} else {
					YFCException e = new YFCException("YFS10529_50SP3");
					throw e;
				}
				String sAppMethod = eDtl.getAttribute("CostApplicationMethod");
				// Method "01" also needs CostApplicationMethod QUANTITY, VOLUME or WEIGHT: "01"
				// with "PRICE" raises YFS10530_50SP3, while "00" with "PRICE" passes.
				if (YFCCommon.equals(sCalcMethod, "01")
						&& ((!YFCCommon.equals(sAppMethod, "QUANTITY") && !YFCCommon.equals(sAppMethod, "VOLUME")) && (!YFCCommon.equals(sAppMethod, "WEIGHT")))) {
					YFCException e = new YFCException("YFS10530_50SP3");
					throw e;
				}
			}
		}
	}

}	// end of class
