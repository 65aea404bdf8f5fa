/*
 * Returns a summary of inventory audit rows with quantities summed by a SQL GROUP BY. The public
 * entry point checks that the input has a root element, validates its tag name and organization
 * code, and then builds the output document. The query is written into a PLTQueryBuilder from the
 * input attributes. Each result row is loaded into an audit object and turned into an XML element
 * shaped by the API template. Total and flag attributes are then set on the root element.
 */
package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.dbclasses.YFS_Inventory_AuditDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Audit;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSEntityDBHome;
import com.pelmevel.yfs.dblaypgm.YFSDBHome;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

public class INVInventoryAuditSummary {

    private static YFCLogCategory _cat = YFCLogCategory.instance(INVInventoryAuditSummary.class);

    public INVInventoryAuditSummary() {
    }

    /**
     * Method getInventoryAuditSummary
     *
     * @param oEnv   an object of YFSContext
     * @param inDoc  an object of YFCDocument
     * @return com.pelmevel.yfc.dom.YFCDocument
     */
    public static YFCDocument getInventoryAuditSummary(YFSContext oEnv, YFCDocument inDoc) {

        YFCDocument outDoc = null;
        YFCElement rootNode = inDoc.getDocumentElement();
        // An input document without a root element yields null without any validation.
        if (rootNode != null) {
            outDoc = processInventoryAuditSummary(oEnv, rootNode);
        }
        return outDoc;
    }

    /**
     * Method processInventoryAuditSummary
     *
     * @param oEnv       an object of YFSContext
     * @param rootNode   an object of YFCElement
     * @return com.pelmevel.yfc.dom.YFCDocument
     */
    private static YFCDocument processInventoryAuditSummary(YFSContext oEnv, YFCElement rootNode) {

        // Validation runs first, so no SQL is built for a wrong root tag or a missing organization
        // code.
        validateInput(oEnv, rootNode);
        YFCDocument oDoc = getInventoryAuditSummaryDocument(oEnv, rootNode);
        return oDoc;
    }

    /**
     * Method getInventoryAuditSummaryDocument
     *
     * @param oEnv          an object of YFSContext
     * @param inDocElem     an object of YFCElement
     * @return com.pelmevel.yfc.dom.YFCDocument
     */
    private static YFCDocument getInventoryAuditSummaryDocument(YFSContext oEnv, YFCElement inDocElem) {

        PLTQueryBuilder qBldr = new PLTQueryBuilder(false);
        formAuditSummarySQL(oEnv, inDocElem, qBldr);

        YFCDocument templateDoc = YCPTemplateManager.getInstance().getAPITemplate(oEnv, "getInventoryAuditSummary", inDocElem.getOwnerDocument(), null);
        YFCElement auditListTemplate = templateDoc == null ? null : templateDoc.getDocumentElement();
        // When a template exists but has no InventoryAuditSummary child, this is null, and no row
        // elements are appended.
        YFCElement auditTemplate =  auditListTemplate == null ? null : (YFCElement)auditListTemplate.getChildElement("InventoryAuditSummary");

        YFCDocument oDoc = YFCDocument.createDocument("InventoryAuditSummaries", oEnv.getYFCLocale());
        YFCElement outRoot = oDoc.getDocumentElement();

        int nTotalNumberOfRecords = 0;
        Statement stmt = null;

        try {
            stmt =  YSCExecuteSqlUtil.getConnectionForEntity(oEnv, YFS_Inventory_AuditDBHome.getInstance()).createStatement();

            // MaximumRecords caps the rows the driver returns, so the total counts at most that
            // many. For example, a limit of 50 against 120 groups gives 50 elements and a total of
            // 50.
            if (inDocElem.hasAttribute("MaximumRecords") && !YFCObject.isVoid(inDocElem.getAttribute("MaximumRecords"))) {
                int nMaxRecords = inDocElem.getIntAttribute("MaximumRecords");
                stmt.setMaxRows(nMaxRecords);
            }

            // The log shows the readable clause, and the execution uses the same builder's
            // getReadableWhereClause(true).
            _cat.debug("Executing: " + qBldr.getReadableWhereClause());
            ResultSet rs = stmt.executeQuery(qBldr.getReadableWhereClause(true));

            while (rs.next()) {
                YFS_Inventory_Audit oNewTempAudit = YFS_Inventory_Audit.newInstance(oEnv);
                YFS_Inventory_AuditDBHome.getInstance().getObjectFromRS(oEnv, rs, oNewTempAudit);
                nTotalNumberOfRecords++;
                oNewTempAudit.setAttribute("AppendItemElement", "Y");
                // Rows are still counted when they are not appended, so the total can exceed the
                // number of child elements.
                if ((templateDoc == null) || (auditTemplate != null)) {
                    YFCElement auditSummaryElem = oNewTempAudit.getXML(oDoc, auditTemplate, "InventoryAuditSummary");
                    outRoot.appendChild(auditSummaryElem);
                }
            }
            rs.close();

        } catch (Exception ex) {
            // Any failure, SQL or otherwise, is wrapped in a YFCException. The finally block
            // closes the statement either way.
            throw new YFCException(ex);
        } finally {
            YFSDBHome.closeStatement(stmt);
        }

        boolean includeAll = false;
        Map amap = auditListTemplate == null ? null : auditListTemplate.getAttributes();
        // With no template, or a template root that has no attributes, all three root attributes
        // are written.
        if (amap == null || amap.size() == 0) {
            includeAll = true;
        }

        // When includeAll is false, the attribute map was non-null, so auditListTemplate is
        // non-null here.
        if ((includeAll)|| (auditListTemplate.hasAttribute("TotalNumberOfRecords"))) {
            outRoot.setAttribute("TotalNumberOfRecords", nTotalNumberOfRecords);
        }
        if ((includeAll) || (auditListTemplate.hasAttribute("SummarizeAcrossTagAndSegment"))) {
            // The echoed flag follows the same rule formAuditSummarySQL used: true unless the
            // input value is exactly "N".
            outRoot.setAttribute("SummarizeAcrossTagAndSegment", !YFCObject.equals(inDocElem.getAttribute("SummarizeAcrossTagAndSegment"), "N"));
        }
        if ((includeAll) || (auditListTemplate.hasAttribute("SummarizeAcrossShipByDate"))) {
            outRoot.setAttribute("SummarizeAcrossShipByDate", !YFCObject.equals(inDocElem.getAttribute("SummarizeAcrossShipByDate"), "N"));
        }

        return oDoc;
    }

    /**
     * Method formAuditSummarySQL
     *
     * @param oEnv        an object of YFSContext
     * @param inDocElem   an object of YFCElement
     * @param qBldr       an object of PLTQueryBuilder
     */
    private static void formAuditSummarySQL(YFSContext oEnv, YFCElement inDocElem, PLTQueryBuilder qBldr) {
        // Convert EnterpriseCode/OrgCode to InventoryOrganizationCode
        String sInventoryOrgCode = YCPFactory.getInstance().getOrganization(oEnv, inDocElem.getAttribute("OrganizationCode")).getInventory_Organization_Code();
        // The value is stored on the input element before that element is passed to
        // getWhereClausePS below.
        inDocElem.setAttribute("InventoryOrganizationCode", sInventoryOrgCode);

        // form the where clause string for PLTQueryBuilder
        StringBuffer groupBy = new StringBuffer();

        // Both summarize flags default to summarizing: an absent value, or any value other than
        // "N", drops the detail columns. Ordering is skipped only for "Y".
        boolean bSummarizeAcrossTagAndSegment = !YFCObject.equals(inDocElem.getAttribute("SummarizeAcrossTagAndSegment"), "N");
        boolean bSummarizeAcrossShipByDate = !YFCObject.equals(inDocElem.getAttribute("SummarizeAcrossShipByDate"), "N");
        boolean bIgnoreOrderBy = YFCObject.equals(inDocElem.getAttribute("IgnoreOrdering"), "Y");
        PLTQueryBuilder innerWhereClause = YFS_Inventory_AuditDBHome.getInstance().getWhereClausePS(inDocElem);

        // QUANTITY is the only aggregated column, and every other selected column must also appear
        // in the GROUP BY below.
        qBldr.append("SELECT ").append(YFSEntityDBHome.YANTRA_IDENTIFIER)
             .append(" INVENTORY_ITEM_KEY, " +
                     "ORGANIZATION_CODE, " +
                     "ITEM, " +
                     "UOM, ");
        qBldr.append(" PRODUCT_CLASS, " +
                     "SHIP_NODE, " +
                     "SUM(QUANTITY) AS QUANTITY, " +
                     "TRANSACTION_TYPE, " +
                     "SUPPLY_TYPE ");

        // This branch and the ship-by-date branch mirror the GROUP BY branches below, and each
        // pair must change together. For example, with SummarizeAcrossTagAndSegment="N" and no
        // ship-by-date flag, the lot, tag and segment columns are both selected and grouped.
        // SHIP_BY_DATE is left out, so rows with different ship dates are summed together.
        if (!bSummarizeAcrossTagAndSegment) {
            qBldr.append(", LOT_NUMBER, " +
                    "REVISION_NO, " +
                    "BATCH_NO, " +
                    "TAG_NUMBER, " +
                    "SEGMENT, " +
                    "SEGMENT_TYPE ");
        }
        if (!bSummarizeAcrossShipByDate) {
            qBldr.append(", SHIP_BY_DATE ");
        }

        qBldr.append(" FROM YFS_INVENTORY_AUDIT YFS_INVENTORY_AUDIT WHERE ")
             .appendQueryBuilder(innerWhereClause);

        groupBy.append("INVENTORY_ITEM_KEY, " +
                "ORGANIZATION_CODE, " +
                "ITEM, " +
                "UOM, " +
                "PRODUCT_CLASS, " +
                "SHIP_NODE, " +
                "TRANSACTION_TYPE, " +
                "SUPPLY_TYPE");

        if (!bSummarizeAcrossTagAndSegment) {
            groupBy.append(", LOT_NUMBER, " +
                    "REVISION_NO, " +
                    "BATCH_NO, " +
                    "TAG_NUMBER, " +
                    "SEGMENT, " +
                    "SEGMENT_TYPE ");
        }
        if (!bSummarizeAcrossShipByDate) {
            groupBy.append(", SHIP_BY_DATE ");
        }

        qBldr.appendGroupBy(groupBy.toString());
        // Without IgnoreOrdering="Y", rows come back sorted by INVENTORY_ITEM_KEY.
        if (!bIgnoreOrderBy) {
            qBldr.appendOrderBy(" ORDER BY INVENTORY_ITEM_KEY ASC ");
        }
    }

    /**
     * Method validateInput
     *
     * @param oEnv    an object of YFSContext
     * @param root    an object of YFCElement
     */
    private static void validateInput(YFSContext oEnv, YFCElement root) {

        // A wrong root tag raises YFS10013, with the expected and received tag names attached.
        if (!YFCCommon.equals(root.getTagName(), "InventoryAuditSummary")) {
            YFCException ex = new YFCException("YFS10013");
            ex.setAttribute("Expected Root Node", "InventoryAuditSummary");
            ex.setAttribute("Received Root Node", root.getTagName());
            throw ex;
        }
        else if (YFCCommon.isVoid(root.getAttribute("OrganizationCode"))) {
            YFCException ex = new YFCException("YFS10435");
            throw ex;
        }
        // The returned organization is not used here, and formAuditSummarySQL fetches the same
        // organization again to read its inventory organization code.
        YCPFactory.getInstance().getOrganization(oEnv, root.getAttribute("OrganizationCode"));
    }

}
