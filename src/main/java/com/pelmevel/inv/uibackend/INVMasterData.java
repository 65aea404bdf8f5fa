package com.pelmevel.inv.uibackend;

import com.pelmevel.inv.ui.common.INVUIConsts;
import com.pelmevel.ycp.ui.backend.YCPGenericMasterData;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCCommon;

/**
 * Maps distribution rules to common codes and back: DistributionRuleKey is stored as CodeValue,
 * DistributionRuleId as CodeShortDescription, and Description as CodeLongDescription.
 */
public class INVMasterData extends YCPGenericMasterData {

    /**
     *
     * This method is to Manage and Delete common codes.
     * @param inDoc sample input -
     * <MonitorDistributionGroup CallingOrganizationCode="..." LocalizedLabel="Monitor Distribution Group" NodeKey="" FormId="YIN100" TransactionId="Y_MGT_DIS_GROUP_100">
     *     <GroupDistributionRuleList>
     *         <CommonCode Action="Create" CodeLongDescription="Group Level Distribution Rule 1 Updated" CodeShortDescription="GRPRULE1" CodeType="MonitorDistributionGroup" CodeValue="GRPRULEKEY1" DocumentType="0001" OrganizationCode="..." />
     *     </GroupDistributionRuleList>
     *     <NodeDistributionRuleList>
     *         <CommonCode Action="Manage" CodeLongDescription="Node Level Distribution Rule 1 Updated" CodeShortDescription="NODERULE1" CodeType="MonitorDistributionGroup" CodeValue="NODERULEKEY1" DocumentType="0001" OrganizationCode="..." />
     *     </NodeDistributionRuleList>
     *     <MasterData>
     *         <GroupDistributionRules DefaultNamespace="Liberal">
     *             <ModelList>
     *                 <DistributionRule DistributionRuleKey="GRPRULEKEY4" DistributionRuleId="GRPRULE4" Description="Group Level Distribution Rule 4" />
     *             </ModelList>
     *             <PalletteFullList>
     *                 <DistributionRule DistributionRuleKey="GRPRULEKEY1" DistributionRuleId="GRPRULE1" Description=" Group Level Distribution Rule 1 Updated " OwnerKey="..." CaOwnerKey="UID" />
     *             </PalletteFullList>
     *             <SubscriptionFullList>
     *                 <DistributionRule DistributionRuleKey="GRPRULEKEY1" DistributionRuleId="GRPRULE1" Description="Group Level Distribution Rule 1" OwnerKey="..." CaOwnerKey="UID" />
     *                 <DistributionRule DistributionRuleKey="GRPRULEKEY3" DistributionRuleId="GRPRULE3" Description="Group Level Distribution Rule 3" OwnerKey="..." CaOwnerKey="UID" />
     *                 <DistributionRule DistributionRuleKey="GRPRULEKEY2DELETED" DistributionRuleId="GRPRULE2DELETED" Description="Group Level Distribution Rule 2" OwnerKey="..." CaOwnerKey="UID" DeletedCommonCode="Y"/>
     *             </SubscriptionFullList>
     *         </GroupDistributionRules>
     *         <NodeDistributionRules DefaultNamespace="Liberal">
     *             <ModelList>
     *                 <DistributionRule DistributionRuleKey="NODERULEKEY4" DistributionRuleId="NODERULE4" Description="Node Level Distribution Rule 4" />
     *             </ModelList>
     *             <PalletteFullList>
     *                 <DistributionRule DistributionRuleKey="NODERULEKEY1" DistributionRuleId="NODERULE1" Description="Node Level Distribution Rule 1 Updated" OwnerKey="..." CaOwnerKey="UID" />
     *             </PalletteFullList>
     *             <SubscriptionFullList>
     *                 <DistributionRule DistributionRuleKey="NODERULEKEY1" DistributionRuleId="NODERULE1" Description="Node Level Distribution Rule 1" OwnerKey="..." CaOwnerKey="UID" />
     *                 <DistributionRule DistributionRuleKey="NODERULEKEY3" DistributionRuleId="NODERULE3" Description="Node Level Distribution Rule 3" OwnerKey="..." CaOwnerKey="UID" />
     *                 <DistributionRule DistributionRuleKey="NODERULEKEY2DELETED" DistributionRuleId="NODERULE2DELETED" Description="Node Level Distribution Rule 2" OwnerKey="..." CaOwnerKey="UID" DeletedCommonCode="Y"/>
     *             </SubscriptionFullList>
     *         </NodeDistributionRules>
     *     </MasterData>
     *     <EventData />
     * </MonitorDistributionGroup>
     *
     * @return YFCDocument containing the refreshed group and node distribution rule lists
     * @see API - multiApi (manageCommonCode), getCommonCodeList.
     */

    public YFCDocument manageMonitorRuleDistributionGroups(YFCDocument inDoc) {
        YFCDocument inputDoc;
        String sInvOrgCode;

        inputDoc = YFCDocument.createDocument("MultiApi");
        // The caller's organization becomes OrganizationCode on every manageCommonCode entry,
        // whatever OrganizationCode the incoming CommonCode elements carry.
        sInvOrgCode = inDoc.getDocumentElement().getAttribute("CallingOrganizationCode");   // Owner Key which will be used for OrganizationCode in manageCommonCode
        YFCElement groupRulesElem = inDoc.getDocumentElement().getChildElement("GroupDistributionRuleList");
        if (groupRulesElem != null) {
            // Every CommonCode in the list is sent with Action "Manage", even when the input says
            // "Create"; children with any other name are skipped.
            for (YFCElement commonCodeElem : groupRulesElem.getChildren()) {
                if (YFCCommon.equals(commonCodeElem.getNodeName(), "CommonCode")) {
                    makeInputXML(inputDoc, commonCodeElem, sInvOrgCode,
                            INVUIConsts.INV_GROUP_DISTRIBUTION_RULE_CODE_TYPE,
                            "Manage");
                }
            }
        }

        YFCElement nodeRulesElem = inDoc.getDocumentElement().getChildElement("NodeDistributionRuleList");
        if (nodeRulesElem != null) {
            for (YFCElement commonCodeElem : nodeRulesElem.getChildren()) {
                if (YFCCommon.equals(commonCodeElem.getNodeName(), "CommonCode")) {
                    makeInputXML(inputDoc, commonCodeElem, sInvOrgCode,
                            INVUIConsts.INV_NODE_DISTRIBUTION_RULE_CODE_TYPE,
                            "Manage");
                }
            }
        }

        // Deletes are collected only from the subscription lists, and only for rules flagged
        // DeletedCommonCode; model and palette entries never cause a delete.
        YFCElement masterDataElement = inDoc.getDocumentElement().getChildElement("MasterData");
        if (masterDataElement != null) {
            // The true argument creates an empty GroupDistributionRules or SubscriptionFullList
            // when one is absent, so a missing section yields no deletes instead of a null
            // pointer.
            for (YFCElement deletedRulesElem : masterDataElement.getChildElement("GroupDistributionRules", true).
                    getChildElement("SubscriptionFullList", true).getChildren("DistributionRule")) {
                if (deletedRulesElem.getBooleanAttribute(INVUIConsts.INV_DELETED_COMMON_CODE)) {
                    makeInputXML(inputDoc, deletedRulesElem, sInvOrgCode,
                            INVUIConsts.INV_GROUP_DISTRIBUTION_RULE_CODE_TYPE,
                            "Delete");
                }
            }

            for (YFCElement deletedRulesElem : masterDataElement.getChildElement("NodeDistributionRules", true).
                    getChildElement("SubscriptionFullList", true).getChildren("DistributionRule")) {
                if (deletedRulesElem.getBooleanAttribute(INVUIConsts.INV_DELETED_COMMON_CODE)) {
                    makeInputXML(inputDoc, deletedRulesElem, sInvOrgCode,
                            INVUIConsts.INV_NODE_DISTRIBUTION_RULE_CODE_TYPE,
                            "Delete");
                }
            }
        }

        // All manage and delete calls go in one multiApi request; a list with no API children is
        // still sent.
        callExternalAPI("multiApi", inputDoc);
        // The lists are re-read after the update, so the response reflects the stored state rather
        // than the edited input.
        YFCDocument outDoc = getMonitorRuleDistributionGroupList(inDoc);
        return outDoc;
    }

    /**
     * Overwrites attributes on the passed element in place, so the caller's input document is
     * changed as well as copied into the request.
     */
    private void makeInputXML(YFCDocument inputDoc, YFCElement commonCodeElem, String sInvOrgCode, String codeType, String action) {
        commonCodeElem.setAttribute("Action", action);
        commonCodeElem.setAttribute("CodeType", codeType);
        // CodeValue and the descriptions are taken from the DistributionRule attributes; a
        // CommonCode element without them keeps the values it already carries.
        if (YFCCommon.equals(commonCodeElem.getNodeName(), "DistributionRule") || commonCodeElem.hasAttribute("DistributionRuleKey")) {
            commonCodeElem.setAttribute("CodeValue", commonCodeElem.getAttribute("DistributionRuleKey"));
            commonCodeElem.setAttribute("CodeShortDescription", commonCodeElem.getAttribute("DistributionRuleId"));
            commonCodeElem.setAttribute("CodeLongDescription", commonCodeElem.getAttribute("Description"));
        }
        commonCodeElem.setAttribute("OrganizationCode", sInvOrgCode);
        commonCodeElem.setAttribute("MeantForEnterprise", "Y");
        commonCodeElem.setAttribute("MeantForInternal", "Y");
        commonCodeElem.setAttribute("MeantForSupplier", "N");
        commonCodeElem.setAttribute("DocumentTypeSpecific", "N");
        commonCodeElem.setAttribute("SystemDefinedCode", "N");

        YFCElement apiElem = inputDoc.getDocumentElement().createChild("API");
        apiElem.setAttribute("Name", "manageCommonCode");

        YFCElement inputElem = apiElem.createChild("Input");
        // The element is imported into the request document because it belongs to a different
        // document.
        inputElem.appendChild(inputElem.importNode(commonCodeElem));
    }

    /**
     *
     * This method is to get common codes.
     * @param inDoc sample input -
     * <MonitorDistributionGroup CallingOrganizationCode="..." LocalizedLabel="Monitor Distribution Group" NodeKey="" FormId="YIN100" TransactionId="Y_MGT_DIS_GROUP_100">
     *     <AdvancedPanel CodeType="MonitorDistributionGroup"/>
     *     <Organization DisplayLocalizedOrganizationName="..." DisplayOrganizationCode="..." OrganizationName="..." NodeKey="" InventoryOrganizationCode="..." Localecode="en_US" />
     * </MonitorDistributionGroup>
     *
     * @return YFCDocument containing the group and node distribution rule lists
     * @see API - getCommonCodeList.
     */

    public YFCDocument getMonitorRuleDistributionGroupList(YFCDocument inDoc) {
        YFCDocument inputDoc;
        YFCDocument groupOutDoc;
        YFCDocument nodeOutDoc;

        // Master data is refreshed first, before inDoc is rewritten below.
        refreshMasterData(inDoc);
        inputDoc = YFCDocument.createDocument(inDoc.getDocumentElement().getNodeName());
        // Copies every root attribute, including CallingOrganizationCode, which is moved onto the
        // Organization child as InventoryOrganizationCode and then dropped from the root.
        inputDoc.getDocumentElement().setAttributes(inDoc.getDocumentElement().getAttributes());
        inputDoc.getDocumentElement().setAttribute("CodeType", INVUIConsts.INV_GROUP_DISTRIBUTION_RULE_CODE_TYPE);

        YFCElement orgElem = inputDoc.getDocumentElement().createChild("Organization");
        orgElem.setAttribute("InventoryOrganizationCode", inputDoc.getDocumentElement().getAttribute("CallingOrganizationCode"));
        if (inputDoc.getDocumentElement().hasAttribute("CallingOrganizationCode")) {
            inputDoc.getDocumentElement().removeAttribute("CallingOrganizationCode");
        }
        groupOutDoc = callExternalAPI("getCommonCodeList", inputDoc);
        updateSubscriptionModelXML(groupOutDoc);

        // The same request is reused for the node call, so only CodeType changes between the two
        // lookups.
        inputDoc.getDocumentElement().setAttribute("CodeType", INVUIConsts.INV_NODE_DISTRIBUTION_RULE_CODE_TYPE);
        nodeOutDoc = callExternalAPI("getCommonCodeList", inputDoc);
        updateSubscriptionModelXML(nodeOutDoc);

        // Old lists are removed first so that each rename below finds exactly one CommonCodeList
        // and the response never holds stale or duplicate lists.
        YFCElement groupRulesElem = inDoc.getDocumentElement().getChildElement(INVUIConsts.INV_GROUP_DISTRIBUTION_RULE_LIST);
        if (groupRulesElem != null) {
            inDoc.getDocumentElement().removeChild(groupRulesElem);
        }

        YFCElement nodeRulesElem = inDoc.getDocumentElement().getChildElement(INVUIConsts.INV_NODE_DISTRIBUTION_RULE_LIST);
        if (nodeRulesElem != null) {
            inDoc.getDocumentElement().removeChild(nodeRulesElem);
        }

        inDoc.getDocumentElement().appendChild(inDoc.getDocumentElement().importNode(groupOutDoc.getDocumentElement()));
        // Order matters: the group list must be appended and renamed before the node list is
        // appended, otherwise getChildElement("CommonCodeList") would pick the wrong element.
        inDoc.getDocumentElement().renameChildElement(inDoc.getDocumentElement().getChildElement("CommonCodeList"), INVUIConsts.INV_GROUP_DISTRIBUTION_RULE_LIST);
        inDoc.getDocumentElement().appendChild(inDoc.getDocumentElement().importNode(nodeOutDoc.getDocumentElement()));
        inDoc.getDocumentElement().renameChildElement(inDoc.getDocumentElement().getChildElement("CommonCodeList"), INVUIConsts.INV_NODE_DISTRIBUTION_RULE_LIST);

        return inDoc;
    }

    /**
     * Copies common-code fields back to distribution-rule names, the reverse of makeInputXML, and
     * sets OwnerKey from OrganizationCode.
     */
    private void updateSubscriptionModelXML(YFCDocument inputDoc) {
        for (YFCElement commonCodeElem : inputDoc.getDocumentElement().getChildren("CommonCode")) {
            commonCodeElem.setAttribute("DistributionRuleKey", commonCodeElem.getAttribute("CodeValue"));
            commonCodeElem.setAttribute("DistributionRuleId", commonCodeElem.getAttribute("CodeShortDescription"));
            commonCodeElem.setAttribute("Description", commonCodeElem.getAttribute("CodeLongDescription"));
            commonCodeElem.setAttribute("OwnerKey", commonCodeElem.getAttribute("OrganizationCode"));

        }
    }

}
