package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbclasses.YFS_Ship_NodeDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.YFSSourcingStruct;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.core.YCPContext;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNodeList;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDate;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * Holds request state between calls: _rootNode, oInv and bShipNodeTracked are overwritten on each
 * request, so one instance must not serve concurrent calls.
 */
public class YFSInventorySupplyManager implements YFSErrors, YFSConsts, YFSAPILiterals {
    private YFCElement _rootNode = null;

    YFS_INVENTORY_MAIN_STRUCT oInv = null;

    /**
     * Starts true and is cleared only by validateShipNode when the requested node has INFINITE
     * inventory type; it is set back to true at the start of each request.
     */
    boolean bShipNodeTracked = true;

    // for testing purposes
    public static void main(String args[]) throws Exception {
        YFSContext oEnv = null;
        oEnv = new YCPContext("sampleuser", "sampleuser");
        YFCDocument doc = null;
        File x = new File("c:/orion/Inventory/XMLs/getInventorySupply.xml");
        FileReader xml = new FileReader(x);
        doc = YFCDocument.parse(xml);
        // make object
        YFSInventorySupplyManager xx = new YFSInventorySupplyManager();
        // call method
        YFCDocument outDoc = xx.getInventorySupply(oEnv, doc);
        System.out.println(outDoc.getString());
        oEnv.commit();
    }

    /**
     * this function is going to return a document for the inventory supply
     * of an item.
     * 
     * @param oEnv
     *                the context from which this api is being called.
     * @param inDoc
     *                the input document that provides parameter to search on
     * @return oDoc - the document containing the supply details, or null if
     *         the input has no root element.
     */
    public YFCDocument getInventorySupply(YFSContext oEnv, YFCDocument inDoc) {
        YFCDocument oDoc = null;
        // get a handle to the root node
        _rootNode = inDoc.getDocumentElement();
        bShipNodeTracked = true;
        // check if the root node is valid
        if (_rootNode != null) {
            // keep the process method as small as possible so that an overview
            // of the
            // processing can be obtained easily
            oDoc = processInventorySupply(oEnv);
        }

        return oDoc;
    }

    /**
     * this method is used to fetch the supply details. It uses a multi step
     * algorithm to do so. The steps are. (a) Validate all the inputs elements
     * that have been provided in the input xml. (b) Prepare a where clause,
     * from which the supply information can be retrieved. (c) Fetch the list of
     * supply information from the database. (d) Build the output document using
     * this list.
     * 
     * @param oEnv -
     *                The environment from which this api has been called. This
     *                is the connection to the database.
     * @return oDoc - The document containing the supply as xml.
     */
    private YFCDocument processInventorySupply(YFSContext oEnv) {
        YFCDocument oDoc = YFCDocument.createDocument();
        oDoc.setLocale(oEnv.getYFCLocale());
        // validate the input document. this throws exception if something is
        // wrong
        validateInputDocument(oEnv);
        // read supply data
        List supplyList = readFromDb(oEnv);
        if (supplyList == null)
            supplyList = new ArrayList();
        // The INFINITE placeholder supply is added only when nothing was read, a ShipNode was
        // given and that node was validated as untracked; without ValidateShipNode=Y the flag
        // stays true and the list stays empty.
        if (supplyList.size() == 0 && !YFCUtils.isVoid(_rootNode.getAttribute("ShipNode"))
                && (!bShipNodeTracked)) {
            // add the default supply by setting the default supply type to
            // infinite
            YFS_Inventory_Supply oSupply = YFS_Inventory_Supply.newInstance(oEnv);
            oSupply.setAvailability_Type("INFINITE");
            oSupply.setShipnode_Key(_rootNode.getAttribute("ShipNode"));
            supplyList.add(oSupply);
        }

        // Called after the supply read, so a missing template still fails the request with
        // YFS10379 even when the supply query succeeded.
        YFCElement templateElement = getTemplateElement(oEnv);

        // the xml will contain a item element which can contain a list of
        // supply entries
        getInventorySupplyXML(oEnv, oDoc, supplyList, templateElement);
        return oDoc;
    }

    /**
     * this function creates a document containing the inventory supply details.
     * The structure of the document is as follows
     * 
     * <Item ItemID="" UnitOfMeasure="" OrganizationCode="" ProductClass="">
     *      <Supplies>
     *          <InventorySupply xml=""../>
     *          <InventorySupply xml=""../>
     *          ...
     *      </Supplies>
     * </Item>
     * 
     * @param oEnv
     *                the environment from which this api has been called.
     * @param oDoc
     *                -- the output document that need to be formed
     * @param suppList
     *                -- the list of supply objects
     * @param templateElement
     *                -- the Item element of the output template, may be null
     */
    private void getInventorySupplyXML(YFSContext oEnv, YFCDocument oDoc, List suppList,
            YFCElement templateElement) {
        YFCElement oItemElm = null;
        // oInv is set by readFromDb, which always runs before this method; if the item was not
        // resolved, an Item element is built from the raw input attributes instead.
        if (oInv.oItem != null) {
            YFS_Item oItem = oInv.oItem;
            oItemElm = oItem.getXML(oDoc, templateElement);
        } else {
            YFS_Item oItem = YFS_Item.newInstance(oEnv);
            oItem.setItem_Id(_rootNode.getAttribute("ItemID"));
            oItem.setUom(_rootNode.getAttribute("UnitOfMeasure"));
            oItem.setOrganization_Code(_rootNode.getAttribute("OrganizationCode"));
            oItemElm = oItem.getXML(oDoc, templateElement);
        }

        // NOTE: oItemElm is the <Item> element in the output.
        // check if it has the value of various attributes that have been passed
        // as an input
        if (templateElement == null || templateElement.hasAttribute("ConsiderAllNodes")) {
            oItemElm.setAttribute("ConsiderAllNodes", oInv.bAcrossAllDistributionRule);
        }
        if (templateElement == null || templateElement.hasAttribute("ConsiderAllSegments")) {
            oItemElm.setAttribute("ConsiderAllSegments", oInv.bConsiderAllSegments);
        }
        if (templateElement == null || templateElement.hasAttribute("DistributionRuleId")) {
            oItemElm.setAttribute("DistributionRuleId", oInv.sDistributionRuleId);
        }
        // ProductClass and OrganizationCode are always copied from the input, overriding whatever
        // the item XML produced; OrganizationCode may have been filled in from the ship node owner
        // during validation.
        oItemElm.setAttribute("ProductClass", _rootNode.getAttribute("ProductClass"));
        oItemElm.setAttribute("OrganizationCode", _rootNode.getAttribute("OrganizationCode"));
        // set the root node to be the first child of doc
        oDoc.appendChild(oItemElm);
        // add a new element 'Supplies', under which all supply elements will
        // appear
        YFCElement suppliesElm = oItemElm.createChild("Supplies");
        if (suppList != null) {
            YFCNodeList templateNodeList = (templateElement == null) ? null
                    : templateElement.getElementsByTagName("InventorySupply");

            // Only the first InventorySupply element of the template is used, and it shapes every
            // supply entry.
            YFCElement supplyTemplateNode = templateNodeList == null ? null : (YFCElement) templateNodeList
                    .item(0);
            for (int i = 0; i < suppList.size(); i++) {
                YFS_Inventory_Supply oInvSupply = (YFS_Inventory_Supply) suppList.get(i);
                YFCElement invSupplyNode = oInvSupply.getXML(oDoc, supplyTemplateNode);
                suppliesElm.appendChild(invSupplyNode);
            }

        }
    }

    /**
     * this function is going to return a list containing supply information
     * 
     * @param oEnv
     *                the context from which this api is being called.
     * @return List the list object containing the information.
     */
    private List readFromDb(YFSContext oEnv) {
        readInventoryStruct(oEnv);
        // An unresolved inventory item yields null, which the caller turns into an empty list, so
        // an unknown item returns an empty Supplies element rather than an error.
        if (YFCUtils.isVoid(oInv.sInventoryItemKey)) {
            return null;
        }
        List colSupplyList;

        // get the complete where clause
        PLTQueryBuilder qBldr = getWhereClause(oEnv);
        // append the node condition
        PLTQueryBuilder sSupplyWhereClause = qBldr;
        String sQtyConditionInSupplyWhereClause = null;
        String flag = _rootNode.getAttribute("ValidateItem");
        // Any value other than Y, including an empty one, adds the non-negative quantity
        // condition; with ValidateItem=Y negative quantities are also returned.
        if (YFCUtils.isVoid(flag) || !("Y".equalsIgnoreCase(flag))) {
            // without item validation only supplies with a non-negative
            // quantity are read
            sQtyConditionInSupplyWhereClause = "QUANTITY >= 0";
        } 

        // append group by and order by
        PLTQueryBuilder sSupplyAddnlWhereClause = new PLTQueryBuilder(qBldr)
                .appendGroupBy("INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, TAG_NUMBER, OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");
        String sOrderByClause = "ORDER BY ETA,SHIP_BY_DATE,SHIPNODE_KEY";
        colSupplyList = YFSAvailabilityManagerImpl.getInstance().readSupplyListUnionSummarizedSupplyAddnl(oEnv, null,
                sSupplyWhereClause, sSupplyAddnlWhereClause, sOrderByClause,
                sQtyConditionInSupplyWhereClause);
        // Filtering by distribution rule applies only when the caller neither asked for all nodes
        // nor named a specific ship node; a named node bypasses the rule.
        if (!oInv.bAcrossAllDistributionRule && YFCUtils.isVoid(oInv.sShipNode)) {

            YFSSourcingStruct oSourcingStruct = YFSAvailabilityManagerImpl.getInstance()
                    .getSourcingStructForOrganization(oEnv, oInv, oInv.sOrganizationCode,
                            oInv.sDistributionRuleId);

            // This flag is never read.
            boolean bValidSupply = false;
            // drop supplies at nodes outside the distribution rule
            for (Iterator j = colSupplyList.iterator(); j.hasNext();) {
                YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) j.next();
                if (!oSourcingStruct.canSourceFromNode(oSupply.getShipnode_Key())) {
                    j.remove();
                }

            }
        }
        return colSupplyList;
    }

    /**
     * sets the inventory item values form the input document into the
     * inventoryitem struct.
     * 
     * @param oEnv
     *                the context from which this api has been called.
     */
    private void readInventoryStruct(YFSContext oEnv) {
        // set attribute values from the input
        String itemId = _rootNode.getAttribute("ItemID");
        String uom = _rootNode.getAttribute("UnitOfMeasure");
        String prodClass = _rootNode.getAttribute("ProductClass");
        String shipNodeKey = _rootNode.getAttribute("ShipNode");
        // The requested ship date is always null here, so the struct is built without one.
        YDate reqShipDate = null;
        String orgCode = _rootNode.getAttribute("OrganizationCode");
        String sSegment = _rootNode.getAttribute("Segment");
        String sSegmentType = _rootNode.getAttribute("SegmentType");
        // done setting attributes from the input
        // now save this to the inv main object using
        // YFSAvailabilityManagerImpl.getInvMainStruct
        oInv = YFSAvailabilityManagerImpl.getInstance().getInvMainStruct(oEnv, itemId, uom, prodClass,
                sSegment, sSegmentType, shipNodeKey, reqShipDate, orgCode, null, orgCode, null);

        // Check for Tag element in Input
        YFCElement tagElement = _rootNode.getChildElement("Tag");
        // Check for LotNumber Attribute in Input
        String sLotNumber = _rootNode.getAttribute("LotNumber");

        // If any one of TagElement or LotNumber attribute is present in Input.
        // Set the Lot Number and attributes in Struct
        if (!YFCUtils.isVoid(sLotNumber) || tagElement != null) {

            YFS_Inventory_Tag oTagInfo = YFS_Inventory_Tag.newInstance(oEnv);
            oTagInfo.setLot_Number(sLotNumber);
            if (tagElement != null) {
                oTagInfo.setAttributes(tagElement);
            }
            oInv.oTagFilterCriteria = oTagInfo;
        }

        oInv.sDistributionRuleId = _rootNode.getAttribute("DistributionRuleId");
        // The struct defaults are kept unless the attribute is present, so an absent flag differs
        // from an explicit N.
        if (_rootNode.hasAttribute("ConsiderAllNodes")) {
            oInv.bAcrossAllDistributionRule = _rootNode.getBooleanAttribute("ConsiderAllNodes");
        }
        if (_rootNode.hasAttribute("ConsiderAllSegments")) {
            oInv.bConsiderAllSegments = _rootNode.getBooleanAttribute("ConsiderAllSegments");
        }
        // Must run after the struct is built and before validateItem, which reads oInv.oItem.
        YFSAvailabilityManagerImpl.getInstance().setItemDetails(oEnv, oInv);

        this.validateItem(oEnv);
        String ownerFlag = _rootNode.getAttribute("ValidateShipNodeOwner");
        // Owner validation replaces plain node validation; on that path bShipNodeTracked is never
        // cleared, so no INFINITE placeholder is added.
        if (!(YFCUtils.isVoid(ownerFlag)) && ("Y".equalsIgnoreCase(ownerFlag))) {
            this.validateShipNodeOwner(oEnv);
        } else {
            this.validateShipNode(oEnv);
        }

    }

    // This method is called to validate that the CallingOrganizationCode passed
    // in the request document is either the owner or the node organization of
    // the ship node.
    private void validateShipNodeOwner(YFSContext oEnv) {
        String flag = _rootNode.getAttribute("ValidateShipNodeOwner");
        if (!(YFCUtils.isVoid(flag)) && ("Y".equalsIgnoreCase(flag))) {
            String sShipNode = _rootNode.getAttribute("ShipNode");
            YFS_Ship_Node oNode = null;
            if (YFCUtils.isVoid(sShipNode)) {
                // ShipNode is a mandatory attribute if you make the flag 'Y'
                YFCException ex = new YFCException("YFSI10005");
                throw ex;
            }
            String orgCode = _rootNode.getAttribute("CallingOrganizationCode");
            // With no calling organization the ownership check is skipped entirely, even though
            // ShipNode is required.
            if (YFCCommon.isVoid(orgCode))
                return;
            else {
                // Checking whether the calling org code is same as ship nodes owner or node org code
                oNode = YFS_Ship_NodeDBHome.getInstance().selectWithPK(oEnv,
                        sShipNode);
                if (oNode == null) {
                    YFCException ex = new YFCException("YFS10048");
                    ex.setAttribute("ShipNode", sShipNode);
                    throw ex;
                } else if (!YFCUtils.equals(oNode.getOwner_Key(), orgCode) && !YFCUtils.equals(oNode.getNode_Org_Code(), orgCode)) {
                    YFCException ex = new YFCException("YFS10311");
                    ex.setAttribute("CallingOrganizationCode", _rootNode
                            .getAttribute("CallingOrganizationCode"));
                    ex.setAttribute("ShipNode", sShipNode);
                    throw ex;
                }
            }
        }
    }

    // This method is called to validate that the ship node passed in the
    // request document exists; a node with infinite inventory is marked as
    // not tracked.
    private void validateShipNode(YFSContext oEnv) {
        String flag = _rootNode.getAttribute("ValidateShipNode");
        if (!(YFCUtils.isVoid(flag)) && ("Y".equalsIgnoreCase(flag))) {
            String sShipNode = _rootNode.getAttribute("ShipNode");
            YFS_Ship_Node oNode = null;
            if (YFCUtils.isVoid(sShipNode)) {
                // ShipNode is a mandatory attribute if you make the flag 'Y'
                YFCException ex = new YFCException("YFSI10005");
                throw ex;
            }
            oNode = YFS_Ship_NodeDBHome.getInstance().selectWithPK(oEnv,sShipNode);
            if (oNode == null) {
                YFCException ex = new YFCException("YFS10048");
                ex.setAttribute("ShipNode", sShipNode);
                throw ex;
            } else if (YFCUtils.equals(oNode.getInventorytype(), "INFINITE")) {
                bShipNodeTracked = false;
            }
        }
    }

    // This method is called to validate whether the input document is valid
    // for the item
    private void validateItem(YFSContext oEnv) {
        // first if the validate item is set to y then do the validations.
        String flag = _rootNode.getAttribute("ValidateItem");
        String tagControlled = "N";
        String timeSensitive = "N";

        if (!(YFCUtils.isVoid(flag)) && ("Y".equalsIgnoreCase(flag))) {

            if (oInv.oItem != null) {
                // Tag control counts only when tag capture is required at the requested node;
                // otherwise tagControlled stays N, and lot or tag input is then rejected.
                if (oInv.oItem.isTagCaptureRequired(7, oInv.sShipNode, "")) {
                    tagControlled = oInv.oItem.getTag_Control_Flag();
                }
                timeSensitive = oInv.oItem.getTime_Sensitive();
            }
            if ("Y".equalsIgnoreCase(tagControlled)
                    && YFCUtils.isVoid(_rootNode.getAttribute("LotNumber"))
                    && _rootNode.getChildElement("Tag") == null) {
                // LotNumber or Tag is mandatory if the item is tag controlled
                YFCException yex = new YFCException("INV10028");
                throw yex;

            } else if ("N".equalsIgnoreCase(tagControlled)
                    && (!YFCUtils.isVoid(_rootNode.getAttribute("LotNumber")) || _rootNode
                            .getChildElement("Tag") != null)) {
                // LotNumber attribute should not be present if TagControlFlag
                // is N
                YFCException yex = new YFCException("YFSI10014");
                throw yex;
            }

            // Time-sensitive items get a default ShipByDate written back into the input: ETA (or
            // today's database date when ETA is absent) plus the item's default expiration days,
            // e.g. ETA plus 30 days for an item with 30. That attribute then feeds the where
            // clause built later.
            if ("Y".equalsIgnoreCase(timeSensitive)
                    && YFCUtils.isVoid(_rootNode.getAttribute("ShipByDate"))) {
                YDate tETA = _rootNode.getYDateAttribute("ETA");
                YDate tDefaultShipDate;
                if (tETA == null) {
                    tDefaultShipDate = YDate.newDate(oEnv.getDBDate().getTime());
                } else {
                    tDefaultShipDate = YDate.newDate(tETA, 0);
                }
                _rootNode.setAttribute("ShipByDate", YDate.newDate(tDefaultShipDate, (int) oInv.oItem
                        .getDefault_Expiration_Days()));
            }

            // A ShipByDate is accepted only for time-sensitive items; this check runs after the
            // default is set, so defaulting never trips it.
            if (!"Y".equalsIgnoreCase(timeSensitive)
                    && (!YFCUtils.isVoid(_rootNode.getAttribute("ShipByDate")))) {
                YFCException yex = new YFCException("YFSI10016");
                throw yex;
            }

        }
    }

    /**
     * Return the where clause for the preparation of the query that is used to
     * fetch the list from the database.
     * 
     * @param oEnv
     *                The context from which this api is being called.
     * @return qBldrWhereClause - The query builder object containing the where
     *         clause for the select statement.
     */
    private PLTQueryBuilder getWhereClause(YFSContext oEnv) {
        PLTQueryBuilder whereInvItem = null;

        // With additional inventory items the keys go into an IN list, including the main key when
        // present; otherwise the single key is written onto the input element so the generic
        // clause picks it up.
        if (!oInv.colAdditionalInvItems.isEmpty()) {
            List<String> listInvItemKeys = new ArrayList<String>();
            for (Iterator i = oInv.colAdditionalInvItems.iterator(); i.hasNext();) {
                YFS_INVENTORY_MAIN_STRUCT struct = (YFS_INVENTORY_MAIN_STRUCT) i.next();
                if (!YFCCommon.isVoid(struct.sInventoryItemKey)) {
                    listInvItemKeys.add(struct.sInventoryItemKey);
                }
            }
            if (!YFCCommon.isVoid(oInv.sInventoryItemKey)) {
                listInvItemKeys.add(oInv.sInventoryItemKey);
            }

            whereInvItem = new PLTQueryBuilder(YFS_Inventory_SupplyDBHome.getInstance(), false);
            whereInvItem.appendStringForIN("INVENTORY_ITEM_KEY", listInvItemKeys
                    .toArray(new String[listInvItemKeys.size()]));
        } else {
            // This mutates the input document, which later steps read as query criteria.
            _rootNode.setAttribute("InventoryItemKey", oInv.sInventoryItemKey);
        }

        PLTQueryBuilder whereInvTagKey = null;
        // now the idea is to check the inv tag key and turn it into a where
        // clause.
        if (!YFCUtils.isVoid(oInv.sInventoryTagKey)) {
            if (!oInv.colAdditionalInvItems.isEmpty()) {
                // A set removes duplicate tag keys shared by the additional items before the IN
                // list is built.
                Set<String> setInvTagKeys = new HashSet<String>();
                for (Iterator i = oInv.colAdditionalInvItems.iterator(); i.hasNext();) {
                    YFS_INVENTORY_MAIN_STRUCT struct = (YFS_INVENTORY_MAIN_STRUCT) i.next();
                    if (!YFCCommon.isVoid(struct.sInventoryTagKey)) {
                        setInvTagKeys.add(struct.sInventoryTagKey);
                    }
                }
                setInvTagKeys.add(oInv.sInventoryTagKey);

                whereInvTagKey = new PLTQueryBuilder(YFS_Inventory_SupplyDBHome.getInstance(), false);
                whereInvTagKey.appendStringForIN("INVENTORY_TAG_KEY", setInvTagKeys
                        .toArray(new String[setInvTagKeys.size()]));
            } else {
                _rootNode.setAttribute("InventoryTagKey", oInv.sInventoryTagKey);
            }
        }

        // Segment and SegmentType are removed from the root node so that the
        // generic where clause does not filter on them; the segment condition
        // is appended separately below.
        _rootNode.removeAttribute("Segment");
        _rootNode.removeAttribute("SegmentType");

        PLTQueryBuilder qBldrWhereClause = new PLTQueryBuilder(YFS_Inventory_SupplyDBHome.getInstance(),
                false);
        PLTQueryBuilder qBldr = YFS_Inventory_SupplyDBHome.getInstance().getWhereClausePS(_rootNode);

        // WHERE is emitted whenever any condition will follow.
        if (qBldr.hasQueryAdded()) {
            qBldrWhereClause.appendWHERE().appendQueryBuilder(qBldr);
        } else if (whereInvItem != null || whereInvTagKey != null) {
            qBldrWhereClause.appendWHERE();
        }
        if (whereInvItem != null) {
            qBldrWhereClause.appendAND().appendQueryBuilder(whereInvItem);
        }
        if (whereInvTagKey != null) {
            qBldrWhereClause.appendAND().appendQueryBuilder(whereInvTagKey);
        }

        // The past-due cutoff is today minus the ATP rule's past-due supply days, e.g. 5 days back
        // from today for a setting of 5.
        YDate tTempDate = YDate.newDate(oInv.tToday, (int) (-1 * oInv.oAtpRule.getPast_Due_Supply_Days()));

        // get only lines that are greater than the past due date
        qBldrWhereClause.appendAND().appendOpenParenthesis();
        // LOW_DATE marks a supply with no ETA, which is kept regardless of the cutoff.
        qBldrWhereClause.appendYDate("ETA", "=", YFCDate.LOW_DATE);
        qBldrWhereClause.appendOR();
        qBldrWhereClause.appendYDate("ETA", ">=", tTempDate);
        qBldrWhereClause.appendCloseParenthesis();

        if (!oInv.bConsiderAllSegments) {
            // restrict the supplies to the requested segment
            PLTQueryBuilder segmentClauseBldr = new PLTQueryBuilder(false);
            segmentClauseBldr.appendAND().appendOpenParenthesis();
            YFSAvailabilityManagerImpl.getInstance().appendSegmentToWhereClause(oEnv, segmentClauseBldr, oInv, false);
            segmentClauseBldr.appendCloseParenthesis();
            qBldrWhereClause.appendQueryBuilder(segmentClauseBldr);
        }
        return qBldrWhereClause;
    }

    /**
     * this function validates the input document and throws an exception if
     * the root element is not 'InventorySupply' or a mandatory value is
     * missing.
     * 
     * @param oEnv -
     *                The context from which this api is being called.
     */
    private void validateInputDocument(YFSContext oEnv) {
        if ((_rootNode.getNodeType() == Node.ELEMENT_NODE)
                && (YFCUtils.equals(_rootNode.getTagName(), "InventorySupply"))) {
            // now do some validations.
            // all the values themselves that have been provided should have a
            // value too.
            if (YFCUtils.isVoid(_rootNode.getAttribute("ItemID"))) {
                // this is a mandatoryattribute
                YFCException yex = new YFCException("YFS10345");
                throw yex;
            }
            if (YFCUtils.isVoid(_rootNode.getAttribute("OrganizationCode"))) {
                // organization didn't come in, check for the ship node
                if (YFCUtils.isVoid(_rootNode.getAttribute("ShipNode"))) {
                    // orgCode and shipnode both are null, cannot infer the
                    // organization. Give out an error
                    YFCException yex = new YFCException("YFS10364");
                    // Both ItemID and OrganizationCode, or a ShipNode, are needed; with no
                    // organization, the ship node owner becomes the organization.
                    yex.setAttribute("ShipNode", "");
                    throw yex;
                } else {
                    YFS_Ship_Node oNode = YFS_Ship_NodeDBHome.getInstance().selectWithPK(oEnv, _rootNode.getAttribute("ShipNode"));
                    if (oNode == null) {
                        YFCException ex = new YFCException("YFS10048");
                        ex.setAttribute("ShipNode", _rootNode.getAttribute("ShipNode"));
                        throw ex;
                    } else {
                        _rootNode.setAttribute("OrganizationCode", oNode.getOwner_Key());
                    }
                }
            }
            if (YFCUtils.isVoid(_rootNode.getAttribute("SupplyType"))) {
                // this is a mandatoryattribute
                YFCException yex = new YFCException("YFSI10006");
                throw yex;
            }
            if (!YFCUtils.isVoid(_rootNode.getAttribute("ShipByDate"))) {
                // The parsed value is discarded; the call only makes a malformed date fail early.
                _rootNode.getYDateAttribute("ShipByDate"); // parsing checks the date format
            }
        } else {
            // the root node is definitely not inventory supply, give
            // an error
            YFCException ex = new YFCException("YFS10013");
            ex.setAttribute("Expected Root Node", "InventorySupply");
            ex.setAttribute("Received Root Node", _rootNode.getTagName());
            throw ex;
        }
    }
    
    private YFCElement getTemplateElement(YFSContext oEnv) {
        YFCDocument tplDoc;
        String apiName = "getInventorySupply";
        tplDoc = YCPTemplateManager.getInstance().getTemplateDocument(oEnv, 
            apiName, _rootNode.getOwnerDocument());
        if (tplDoc == null) {
            throw new YFCException("YFS10379", apiName);
        }

        // Only the first Item element of the template is used.
        YFCNodeList templateNodeList = tplDoc.getElementsByTagName("Item");
        YFCElement templateNode = templateNodeList == null ? null : (YFCElement) templateNodeList.item(0);
        return templateNode;
    }
}
