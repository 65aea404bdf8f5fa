/*
 * Loads counted inventory into the YFS_INVENTORY_SUPPLY_TEMP staging table and reconciles it
 * against live YFS_INVENTORY_SUPPLY rows for one ship node and message group.
 * loadInventoryMismatch validates each Item element, resolves or creates its inventory item row,
 * and inserts one staged row per Supply element. syncLoadedInventory may first create missing
 * inventory items. It then locks the staging group, consolidates pending supply and may remove
 * ON_HOLD node controls while recording activity rows. Finally it runs up to three comparison
 * queries, whose rows are grouped by inventory item and then adjusted in side transactions,
 * reported through events, or returned as unprocessed. The supply type filter and a
 * per-organization date cache live on the instance, so their state carries across calls on one
 * object, and raw SQL is built for the three database type codes 1, 2 and 3.
 */
package com.pelmevel.inv.business.inventory;

import com.pelmevel.inv.agent.YFSConsolidateAdditionalInventoryAgent;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Node_ControlDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_TempDBHome;
import com.pelmevel.shared.dbclasses.YFS_RulesDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Node_Control;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Temp;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Rules;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVInventoryNodeControlManager;
import com.pelmevel.shared.inv.INVTransactionCache;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.inv.YFS_INVENTORY_UPDATE_STRUCT;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ycp.util.YCPUtils;
import com.pelmevel.shared.ysc.YSCFactory;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.shared.ysc.util.YSCMultiSchemaHelper;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.core.YCPContext;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.ycp.customdb.YFS_Object_LockImpl;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBException;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNodeList;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSEntityDBHome;
import com.pelmevel.yfs.core.YFSEventManager;
import com.pelmevel.yfs.core.YFSSystem;
import com.pelmevel.yfs.dblaypgm.YFSDBHome;

import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Instance state is shared by every method of one request. supplyTypesList is only ever added to,
 * so an instance reused for a second syncLoadedInventory call still carries the supply types of
 * the first call. The till-date cache keeps the first value computed for each organization for the
 * whole life of the object.
 */
public class INVManageInventoryMismatch
{
    private static YFCLogCategory cat = YFCLogCategory.instance(INVManageInventoryMismatch.class);
    /**
     * Number of comparison rows collected before they are handed to processMismatchSupplies. The
     * field is static, so a property read by any constructor changes the value for all instances
     * in the JVM. Example: with 500000 and 1,200,000 result rows, processing runs after row
     * 500000, after row 1000000, and once more after the loop for the last 200000 rows.
     */
    private static int            _iMaxRecordsPerBatch    = 500000;
    /**
     * Maps an organization code to its computed InvPictureIncorrectTillDate YTimestamp.
     * getInvPicIncorrectTillDate fills it lazily, and nothing shown removes entries, so later
     * controls of the same organization get the instant computed at the first lookup.
     */
    private HashMap     mOrgInvPicIncorrectTillDate = new HashMap();
    /**
     * SupplyType values read from the SupplyTypes element of the sync input. When the list is
     * non-empty, every comparison, activity and node control query gains an IN filter on
     * SUPPLY_TYPE. It also moves CompleteInventoryFlag handling from whole-node mode to the scoped
     * mode handled in additionalDeleteControlAndInsertActivity.
     */
    private List        supplyTypesList = new ArrayList();
    /**
     * Equality conditions that pair a live supply row with a staged row on every identifying
     * column. Callers splice it into queries whose tables carry exactly the names
     * YFS_INVENTORY_SUPPLY and YFS_INVENTORY_SUPPLY_TEMP, so any new query using it must alias its
     * tables the same way.
     */
    private static PLTQueryBuilder sbWhereJoin = new PLTQueryBuilder();

    // Join condition matching a supply record with its staged supply temp record
    static
    {
        // QUANTITY is not part of the join, so rows that differ only in quantity still pair up.
        // getSuppliesWithDiffQtySql compares quantities on top of this join, while the NOT EXISTS
        // queries use it to find rows that exist on only one side.
        sbWhereJoin.append(" YFS_INVENTORY_SUPPLY.INVENTORY_ITEM_KEY = YFS_INVENTORY_SUPPLY_TEMP.INVENTORY_ITEM_KEY");
        sbWhereJoin.append(" AND YFS_INVENTORY_SUPPLY.INVENTORY_TAG_KEY = YFS_INVENTORY_SUPPLY_TEMP.INVENTORY_TAG_KEY");
        sbWhereJoin.append(" AND YFS_INVENTORY_SUPPLY.TAG_NUMBER = YFS_INVENTORY_SUPPLY_TEMP.TAG_NUMBER");
        sbWhereJoin.append(" AND YFS_INVENTORY_SUPPLY.SHIPNODE_KEY = YFS_INVENTORY_SUPPLY_TEMP.SHIPNODE_KEY");
        sbWhereJoin.append(" AND YFS_INVENTORY_SUPPLY.SUPPLY_TYPE = YFS_INVENTORY_SUPPLY_TEMP.SUPPLY_TYPE");
        sbWhereJoin.append(" AND YFS_INVENTORY_SUPPLY.SEGMENT = YFS_INVENTORY_SUPPLY_TEMP.SEGMENT");
        sbWhereJoin.append(" AND YFS_INVENTORY_SUPPLY.SEGMENT_TYPE = YFS_INVENTORY_SUPPLY_TEMP.SEGMENT_TYPE");
        // ETA and SHIP_BY_DATE take part in the match, and SQL equality never holds for NULL.
        // processloadInventoryMismatch therefore fills empty values with the low and high dates
        // before a staged row is inserted.
        sbWhereJoin.append(" AND YFS_INVENTORY_SUPPLY.ETA = YFS_INVENTORY_SUPPLY_TEMP.ETA");
        sbWhereJoin.append(" AND YFS_INVENTORY_SUPPLY.SHIP_BY_DATE = YFS_INVENTORY_SUPPLY_TEMP.SHIP_BY_DATE");
        sbWhereJoin.append(" AND YFS_INVENTORY_SUPPLY.SUPPLY_REFERENCE_TYPE = YFS_INVENTORY_SUPPLY_TEMP.SUPPLY_REFERENCE_TYPE");
        sbWhereJoin.append(" AND YFS_INVENTORY_SUPPLY.SUPPLY_REFERENCE = YFS_INVENTORY_SUPPLY_TEMP.SUPPLY_REFERENCE");
        sbWhereJoin.append(" AND YFS_INVENTORY_SUPPLY.SUPPLY_LINE_REFERENCE = YFS_INVENTORY_SUPPLY_TEMP.SUPPLY_LINE_REFERENCE");
        sbWhereJoin.append(" AND YFS_INVENTORY_SUPPLY.AVAILABILITY_TYPE = YFS_INVENTORY_SUPPLY_TEMP.AVAILABILITY_TYPE");
    }

    /**
     * Reads an optional batch size from the system property. A non-numeric value makes
     * Integer.parseInt throw NumberFormatException out of the constructor. Because the target
     * field is static, the value also applies to instances created earlier.
     */
    public INVManageInventoryMismatch()
    {
        String sProp;

        sProp = YFSSystem.getProperty("yfs.synchLoadedInventory.maxNumRecordsPerBatch");
        if (!YFCCommon.isVoid(sProp))
        {
            // No range check is made. A value of 0 would make the rnum % batch_size test in
            // executeQueryAddMismatchedSuppliesToList divide by zero, so only positive values
            // work.
            _iMaxRecordsPerBatch = Integer.parseInt(sProp);
        }

        cat.debug("MaxNumRecordsPerBatch is " + _iMaxRecordsPerBatch);
    }

    /**
     * The Loader supports loading the YFS_Inventory_Supply_Temp table given the ItemID, ShipNode and
     * supply table columns as attributes in the Input Xml.
     * Example:
     * <Inventory ShipNode="SUN1">
     *    <Item ItemID="ABC123" UnitOfMeasure="EACH" InventoryOrganizationCode="DEFAULT"
              ProductClass="">
     *       <Supplies>
     *          <Supply Quantity="10" SupplyType="ONHAND" Segment=""/>
     *       </Supplies>
     *    </Item>
     * </Inventory>
     *
     *
     * @param oEnv
     * @param inDoc
     */
    public YFCDocument loadInventoryMismatch(YFSContext oEnv, YFCDocument inDoc) {

        YFCException ex;
        // The timer is ended in the finally block, so it closes on both a normal return and an
        // exception.
        cat.beginTimer("loadInventoryMismatch");

        try
        {
            YFCElement eRootElem = inDoc.getDocumentElement();

            // An input with no document element is rejected before any template lookup or database
            // work.
            if (eRootElem == null) {
                throw new YFCException("YFS10363");
            }
            //API Template
            YFCDocument templateDoc = YCPTemplateManager.getInstance().getAPITemplate( oEnv, "loadInventoryMismatch", eRootElem.getOwnerDocument(), null);
            // The API template shapes the whole output. Without one the call fails rather than
            // returning an unformatted document.
            if (templateDoc == null) {
                ex = new YFCException("YFS10379");
                ex.setAttribute("APIName", "loadInventoryMismatch");
                throw ex;
            }
            YFCElement eTemplateItemsElem = templateDoc.getDocumentElement();
            // The Item child of the template serves as the per-item output template. Its
            // Supplies/Supply children are read again in processloadInventoryMismatch to render
            // each staged row.
            YFCElement eTemplateItemElem = (eTemplateItemsElem != null)?eTemplateItemsElem.getChildElement("Item", true):null;

            // The output root is named Items and receives only the input root attributes that the
            // template lists. No inventory item is passed, so item identity attributes are left
            // off the root.
            YFCElement eOutRootElem= getPublishRootElem(oEnv, eRootElem, null, eTemplateItemsElem, "Items");

            // ValidateItems defaults to false. When true, an item missing from the catalog is
            // echoed back with Unprocessed=Y and gets neither an inventory item row nor staged
            // rows.
            boolean bValidateItems = eRootElem.getBooleanAttribute("ValidateItems", false);

            // getElementsByTagName collects Item elements at any depth under the root, not only
            // direct children.
            YFCNodeList nlItem = eRootElem.getElementsByTagName("Item");
            for (int j = 0; j < nlItem.getLength(); j++) {
                YFCElement eItemElem = (YFCElement)nlItem.item(j);
                // Root attributes such as ShipNode, YantraMessageGroupID and
                // InventoryOrganizationCode are copied onto each Item element. The validation and
                // staging code reads them from the item element, not from the root.
                eItemElem.setAttributes(eRootElem.getAttributes());

                // Resolves the inventory item and catalog item for this Item. It may insert a
                // YFS_INVENTORY_ITEM row unless the catalog item is missing and ValidateItems is
                // on.
                YFS_INVENTORY_MAIN_STRUCT oInv =
                    validateLoadMismatchInputAndGetInvStruct(oEnv, eItemElem, bValidateItems);

                //Output Doc
                YFCElement eOutItemElem = getPublishRootElem(oEnv, eItemElem, oInv.oInventoryItem, eTemplateItemElem, "Item");

                // Catalog item unknown and validation on: the identifying attributes and the input
                // Supplies are copied back unchanged, and nothing is written to the staging table.
                if (YFCCommon.isVoid(oInv.oItem) && bValidateItems) {
                    eOutItemElem.setAttribute("Unprocessed", "Y");
                    eOutItemElem.setAttribute("InventoryOrganizationCode", eItemElem.getAttribute("InventoryOrganizationCode"));
                    eOutItemElem.setAttribute("ItemID", eItemElem.getAttribute("ItemID"));
                    eOutItemElem.setAttribute("UnitOfMeasure", eItemElem.getAttribute("UnitOfMeasure"));
                    eOutItemElem.setAttribute("ProductClass", eItemElem.getAttribute("ProductClass"));

                    YFCElement eSuppliesElem = eItemElem.getChildElement("Supplies");
                    YFCElement eOutSuppliesElem = eOutRootElem.createChild("Supplies");
                    if (!YFCCommon.isVoid(eSuppliesElem)){
                        // The Supplies subtree is copied verbatim from the input, so the caller
                        // sees exactly which supplies were skipped.
                        eOutItemElem.addXMLToNode(eSuppliesElem.toString());
                    }
                }
                else {
                    // Unprocessed=N is written only when the item template asks for the attribute.
                    if (eTemplateItemElem.hasAttribute("Unprocessed"))
                        eOutItemElem.setAttribute("Unprocessed", "N");

                    // Stages every Supply of this item and appends the rendered staged rows under
                    // eOutItemElem.
                    processloadInventoryMismatch(oEnv , oInv, eItemElem, eOutItemElem, eTemplateItemElem);
                }
                // eOutItemElem was created in its own document by getPublishRootElem, so it is
                // imported under the Items root rather than appended directly.
                eOutRootElem.importNode(eOutItemElem);
             }

            return eOutRootElem.getOwnerDocument();
        }
        finally
        {
            cat.endTimer("loadInventoryMismatch");
        }
    }

    /**
     * Requires ShipNode, ItemID and InventoryOrganizationCode on the item element, which already
     * holds the copied root attributes. If any of them is void, YFS10364 is raised with all three
     * values attached. getInvStruct then resolves the inventory item. The catalog item is read
     * with the inventory item's own keys, or with the cross-reference keys when no inventory item
     * row exists yet. The struct is returned early, with no item row and no ship node details,
     * when the catalog item is missing and ValidateItems is on.
     */
    private YFS_INVENTORY_MAIN_STRUCT validateLoadMismatchInputAndGetInvStruct(YFSContext oEnv, YFCElement eRootElem, boolean bValidateItems)
    {
        String sShipNode  = eRootElem.getAttribute("ShipNode");
        String sItemID    = eRootElem.getAttribute("ItemID");
        String sInvOrgCode= eRootElem.getAttribute("InventoryOrganizationCode");

        if (YFCCommon.isVoid(sShipNode) || YFCCommon.isVoid(sItemID) || YFCCommon.isVoid(sInvOrgCode))
        {
            YFCException oEx = new YFCException("YFS10364");
            oEx.setAttribute("ShipNode", sShipNode);
            oEx.setAttribute("ItemID", sItemID);
            oEx.setAttribute("InventoryOrganizationCode", sInvOrgCode);

            throw oEx;
        }

        // The struct can come back with oInventoryItem null when no inventory item row matches. In
        // that case oInventoryOrgItemXref supplies the organization, item, product class and UOM
        // used for both the catalog lookup and the insert below.
        YFS_INVENTORY_MAIN_STRUCT oInv = YFSInventoryUpdateImpl.getInstance().getInvStruct(oEnv, sShipNode, null, eRootElem);
        if (YFCCommon.isVoid(oInv.oInventoryItem))
            oInv.oItem = YCMFactory.getInstance().getItemFactory().getItemDetails(oEnv, oInv.oInventoryOrgItemXref.sOrganizationCode, oInv.oInventoryOrgItemXref.sItemId, oInv.oInventoryOrgItemXref.sProductClass, oInv.oInventoryOrgItemXref.sUOM);
        else
            oInv.oItem = YCMFactory.getInstance().getItemFactory().getItemDetails(oEnv, oInv.oInventoryItem.getOrganization_Code(), oInv.oInventoryItem.getItem_Id(), oInv.oInventoryItem.getProduct_Class(), oInv.oInventoryItem.getUom());

        // This return happens before any inventory item is inserted. The caller's Unprocessed
        // branch therefore works on a struct that may have no item row.
        if (YFCCommon.isVoid(oInv.oItem) && bValidateItems){
            return oInv;
        }

        // The inventory item row is created on demand, including when the catalog item is missing
        // but ValidateItems is false. The new key is copied into sInventoryItemKey because
        // processloadInventoryMismatch stamps it on every staged row.
        if(oInv.oInventoryItem==null)
        {
        oInv.oInventoryItem = YFSInventoryUpdateImpl.getInstance().insertInventoryItem(oEnv, oInv.oInventoryOrgItemXref.sOrganizationCode, oInv.oInventoryOrgItemXref.sItemId, oInv.oInventoryOrgItemXref.sUOM, oInv.oInventoryOrgItemXref.sProductClass);
        oInv.sInventoryItemKey = oInv.oInventoryItem.getInventory_Item_Key();

        }
        // Runs only for items that will be staged, after the inventory item row is guaranteed to
        // exist.
        YFSAvailabilityManagerImpl.getInstance().getShipNode(oEnv, oInv, sShipNode);

        return oInv;

    }

    /**
     * Builds one YFS_INVENTORY_SUPPLY_TEMP row per Supply element. Attributes come from the XML,
     * and item and node identity are then forced from oInv. Tag handling, default dates and
     * availability type, and a supply type check follow before the insert. Each inserted row is
     * rendered through the Supply template into the output. A YFCDBException whose ErrorCode is
     * YFC0001 skips only that supply. Any other exception, including the validation errors raised
     * here, ends the whole call.
     */
    private void processloadInventoryMismatch(
        YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFCElement eRootElem, YFCElement eOutRootElem, YFCElement templateElem)
    {
        YFCElement e;
        YFCNodeList nl;
        int iLength;

        YFCElement eSuppliesTemplateElem = (templateElem != null)?templateElem.getChildElement("Supplies"):null;
        YFCElement eSupplyTemplateElem = (eSuppliesTemplateElem != null)?eSuppliesTemplateElem.getChildElement("Supply"):null;

        YFCElement eSuppliesElem = eRootElem.getChildElement("Supplies");

        // The message group ID groups staged rows for a later syncLoadedInventory call. It is
        // stamped on each row just before the insert.
        String sYantraMsgGrpID   = eRootElem.getAttribute("YantraMessageGroupID");

        boolean bTagCaptureReq=false;
        // The tag capture requirement is checked once per item for its ship node, not once per
        // supply.
        if(oInv.oItem!=null && oInv.oItem.isTagCaptureRequired(7, oInv.sShipNode, ""))
            bTagCaptureReq=true;

        if (eSuppliesElem != null) {
            // The output Supplies element is created only when the input has one, so an item
            // without supplies gets no Supplies element in the output.
            YFCElement eOutSuppliesElem = eOutRootElem.createChild("Supplies");

            nl = eSuppliesElem.getElementsByTagName("Supply");
            if (nl != null)
            {
                iLength = nl.getLength();
                for (int i = 0; i < iLength; i++)
                {
                   e = (YFCElement)nl.item(i);
                   try
                   {
                       // Each supply gets a fresh staging object. readXML loads the Supply
                       // attributes, and the setters below then overwrite item, organization and
                       // node columns with the resolved values, so input values for those columns
                       // are not kept.
                       YFS_Inventory_Supply_Temp oSupplyTemp = YFS_Inventory_Supply_Temp.newInstance(oEnv);
                       oSupplyTemp.readXML(e);

                       oSupplyTemp.setInventory_Item_Key(oInv.sInventoryItemKey);
                       oSupplyTemp.setOrganization_Code(oInv.sOrganizationCode); //may be use from item instead?
                       oSupplyTemp.setItem_Id(oInv.sItemId);
                       oSupplyTemp.setUom(oInv.sUOM);
                       oSupplyTemp.setProduct_Class(oInv.sProductClass);
                       oSupplyTemp.setShipnode_Key(oInv.sShipNode);

                       // There are three tag outcomes when tag capture is required. Non-empty tag
                       // details are resolved against the database and their key and number are
                       // copied onto the row. An empty tag on a tag-controlled item raises
                       // YFSI10004. A missing tag on a tag-controlled item also raises YFSI10004,
                       // with the item identity and the supply XML attached.
                       if (oSupplyTemp.getTag() != null)
                       {
                           //If tag capture is required and tag details are given, update the tag in the db.
                           YFS_Inventory_Tag oDBInvTag=null;

                           if(bTagCaptureReq && !oSupplyTemp.getTag().areAllAttributesEmpty())
                           {
                               oSupplyTemp.getTag().setInventory_Item_Key(oSupplyTemp.getInventory_Item_Key());

                               // When getAndUpdateTagDetails returns null, the staged row keeps
                               // the tag read from the XML together with whatever tag key and
                               // number the XML carried.
                               oDBInvTag = YFSInventoryUpdateImpl.getInstance().getAndUpdateTagDetails(oEnv, oSupplyTemp.getTag(), oInv.oItem, true);
                               if(oDBInvTag!=null)
                               {
                                   oSupplyTemp.setTag(oDBInvTag);
                                   oSupplyTemp.setInventory_Tag_Key(oDBInvTag.getInventory_Tag_Key());
                                   oSupplyTemp.setTag_Number(oDBInvTag.getTag_Number());
                               }

                           }
                           else if(bTagCaptureReq && oSupplyTemp.getTag().areAllAttributesEmpty() && YFCCommon.equals(oInv.oItem.getTag_Control_Flag(),"Y"))
                           {
                               YFCException ex = new YFCException ( "YFSI10004" );
                               if (oInv.oItem != null){
                                   ex.setAttribute("ItemID", oInv.oItem.getItem_Id());
                                   ex.setAttribute("OrganizationCode", oInv.oItem.getOrganization_Code());
                                   ex.setAttribute("UnitOfMeasure", oInv.oItem.getUom());
                               }
                               else{
                                   ex.setAttribute("Item", eRootElem.getString());
                               }
                               ex.setAttribute("Supply", e.getString());
                               throw ex;
                           }
                       }
                       else if(bTagCaptureReq && YFCCommon.equals(oInv.oItem.getTag_Control_Flag(),"Y"))
                       {
                           YFCException ex = new YFCException ( "YFSI10004" );
                           if (oInv.oItem != null){
                               ex.setAttribute("ItemID", oInv.oItem.getItem_Id());
                               ex.setAttribute("OrganizationCode", oInv.oItem.getOrganization_Code());
                               ex.setAttribute("UnitOfMeasure", oInv.oItem.getUom());
                           }
                           else{
                               ex.setAttribute("Item", eRootElem.getString());
                           }
                           ex.setAttribute("Supply", e.getString());
                           throw ex;

                       }

                       // Empty ship-by date becomes the high date and empty ETA the low date, so
                       // the equality join compares concrete values. Unless
                       // SynchNonOnHandInventory is Y, the sync queries keep only rows whose ETA
                       // equals the low date.
                       if(YFCCommon.isVoid (oSupplyTemp.getShip_By_Date () ))
                           oSupplyTemp.setShip_By_Date (YDate.getHighDate ());

                       if(YFCCommon.isVoid (oSupplyTemp.getEta () ))
                           oSupplyTemp.setEta (YDate.getLowDate ());


                       // AVAILABILITY_TYPE is one of the join columns, so it is given a value
                       // before the insert.
                       if(YFCCommon.isVoid (oSupplyTemp.getAvailability_Type () ))
                           oSupplyTemp.setAvailability_Type ("TRACK");

                       // Unlike the dates, supply type gets no default here. A supply without one
                       // fails the whole call, even though earlier supplies of the item are
                       // already inserted.
                       if(YFCCommon.isVoid(oSupplyTemp.getSupply_Type()))
                       {
                            YFCException ex = new YFCException ( "YFSI10006" );
                           if (oInv.oItem != null){
                               ex.setAttribute("ItemID", oInv.oItem.getItem_Id());
                               ex.setAttribute("OrganizationCode", oInv.oItem.getOrganization_Code());
                               ex.setAttribute("UnitOfMeasure", oInv.oItem.getUom());
                           }
                           else{
                               ex.setAttribute("Item", eRootElem.getString());
                           }
                           ex.setAttribute("Supply", e.getString());
                           throw ex;
                       }
                       //Stamp the Yantra Message Group ID
                       oSupplyTemp.setYantra_Message_Group_ID(sYantraMsgGrpID);

                       // Inserted on the caller's context, so the staged rows become permanent
                       // only when the caller commits.
                       oSupplyTemp.insert();

                       // The output shows the values actually staged, including the defaulted
                       // dates and any resolved tag, shaped by the Supply template.
                       YFCElement eOutSupplyElem = oSupplyTemp.getXML(eOutRootElem.getOwnerDocument(), eSupplyTemplateElem, "Supply");
                       eOutSuppliesElem.appendChild(eOutSupplyElem);
                    }
                    catch(YFCDBException ex) {
                        // Only ErrorCode YFC0001 is tolerated. The supply is then skipped without
                        // an output entry and the loop continues with the next one. Every other
                        // database error propagates.
                        if(!YFCCommon.equals(ex.getAttribute("ErrorCode"), "YFC0001")) {
                            throw ex;
                        }
                    }
                }
            }
        }
    }

    /**
     * Compares the supplies staged in YFS_Inventory_Supply_Temp for the message group and ship node
     * with the actual supplies, processes the mismatches as requested by the input attributes and
     * returns the items whose mismatches could not be processed.
     *
     * @param oEnv
     * @param inDoc
     */
   public YFCDocument syncLoadedInventory(YFSContext oEnv, YFCDocument inDoc) {
        boolean bInsertInventoryItem;

        cat.beginTimer("syncLoadedInventory");

        try {
            YFCElement eRootElem = inDoc.getDocumentElement();

            String sYantraMsgGrpID = eRootElem.getAttribute("YantraMessageGroupID");
           	// InsertInventoryItem work runs before validation and locking. Missing inventory items
           	// are created from the staged rows and their keys written back, each step committed in
           	// its own side context, so these changes persist even if a later step fails.
           	bInsertInventoryItem =  eRootElem.getBooleanAttribute("InsertInventoryItem");
            if(bInsertInventoryItem){
            	insertNewInventoryItem(oEnv, sYantraMsgGrpID);
            	// The order matters: the key update looks items up in YFS_INVENTORY_ITEM by
            	// identity, so it must follow the insert that creates them. Only staged rows whose
            	// key is a single blank are touched.
            	updateInventoryItemKeyInSupplyTemp(oEnv, sYantraMsgGrpID);
            }

            // ShipNode is validated only here. The InsertInventoryItem steps above filter by
            // message group alone and do not need it.
            validateSyncLoadedInventoryInput(oEnv, eRootElem);
            // Locks the staging data for this message group and node on the caller's context,
            // ahead of consolidation and the comparison queries.
            lockObjectForYantraMsgGrpIDAndNode(oEnv, eRootElem);

            // Must run before any query builder below, since they all read supplyTypesList.
            populateSupplyTypesListFromInput(eRootElem);
            // Consolidation commits in its own side context before the comparison queries, so
            // those queries read supply after consolidation.
            consolidateSupplyAddnlIfNeeded(oEnv, eRootElem);

            Map mItemUnProcessMismatchSupplies = null;

            YFSEventManager oEventManager = new YFSEventManager();
            // This event check only gates node control removal below. processMismatchSupplies
            // repeats the check for its own use.
            boolean bRaiseMismatchEvent = oEventManager.isRaiseEventReqd(oEnv, "INVENTORY_CHANGE", "ON_INV_MISMATCH");
            boolean bApplyDiff = eRootElem.getBooleanAttribute("ApplyDifferences");
            boolean bRemoveInventoryNodeControl = eRootElem.getBooleanAttribute("RemoveInventoryNodeControl");

            // Delete the control only if either bRaiseMismatchEvent=true or bApplyDiff=true
            if (bRemoveInventoryNodeControl && (bRaiseMismatchEvent || bApplyDiff)) {
                cat.debug("Delete Inventory Node Controls : true");

                // Controls are removed before the mismatch scan. When ApplyDifferences is off,
                // raiseOnInvMismatchEvents can then mark ON_HOLD controls again for the mismatched
                // supplies.
                deleteControlAndInsertActivity(oEnv, eRootElem);
            }
            else {
                cat.debug("Delete Inventory Node Controls : false");
            }

            // Process Out of Sync Supplies
            Map mInnerItemUnProcessMismatchSupplies = new HashMap();
            // Collects the supplies handed back as unprocessed: those of items whose adjustment
            // failed, or every mismatch when DoNotProcessMismatches is Y.
            getItemMismatchedSupplyMap(oEnv, mInnerItemUnProcessMismatchSupplies, eRootElem);
            if (mInnerItemUnProcessMismatchSupplies != null) {
                if (mItemUnProcessMismatchSupplies == null)
                    mItemUnProcessMismatchSupplies = new HashMap();

                mItemUnProcessMismatchSupplies.putAll(mInnerItemUnProcessMismatchSupplies);
            }

            // The success event carries the same unprocessed item list as the API output, rendered
            // with the event's own template instead.
            if (oEventManager.isRaiseEventReqd(oEnv, "INVENTORY_CHANGE", "ON_INV_SYNC_SUCCESS")) {
                YFCElement eOnSuccessTemplate = getEventTemplate(oEnv, "INVENTORY_CHANGE", "ON_INV_SYNC_SUCCESS");
                YFCElement eOnSuccessElem = getSyncLoadedInventoryXML(oEnv, eRootElem, mItemUnProcessMismatchSupplies, eOnSuccessTemplate);
                oEventManager.raiseEvent(oEnv, new HashMap(), YCPUtils.getNewDocumentFor(eOnSuccessElem), "INVENTORY_CHANGE", "ON_INV_SYNC_SUCCESS", null);
            }

            // The API template is fetched only after processing. By then, adjustments have already
            // been committed in side contexts, so a missing template fails the call after those
            // changes are permanent.
            YFCDocument templateDoc = YCPTemplateManager.getInstance().getAPITemplate( oEnv, "syncLoadedInventory", eRootElem.getOwnerDocument(), null);
            if (templateDoc == null) {
                YFCException ex = new YFCException("YFS10379");
                ex.setAttribute("APIName", "syncLoadedInventory");
                throw ex;
            }
            YFCElement eTemplateElem = templateDoc.getDocumentElement();

            // The output uses the same builder as the success event, shaped by the API template.
            YFCElement eOutRootElem = getSyncLoadedInventoryXML(oEnv, eRootElem, mItemUnProcessMismatchSupplies, eTemplateElem);

            return eOutRootElem.getOwnerDocument();

        }
        finally {
            cat.endTimer("syncLoadedInventory");
        }
   }

   /**
     * Records inventory activity for the affected items and removes their on-hold inventory node controls
     *
     * @param oEnv
     * @param eRootElem
     */
    private void deleteControlAndInsertActivity(YFSContext oEnv, YFCElement eRootElem)
    {
        // Activity rows must be inserted first, because their SELECT joins
        // YFS_INVENTORY_NODE_CONTROL. Deleting the ON_HOLD controls first would leave nothing for
        // the insert to select.
        insertInventoryActivity(oEnv, eRootElem,false);
        deleteInventoryNodeControl(oEnv, eRootElem,false);
        // Runs a second, supply-type-scoped pass when CompleteInventoryFlag is set together with a
        // SupplyTypes list.
        additionalDeleteControlAndInsertActivity(oEnv,eRootElem);

    }

    /**
     * The scoped pass targets ON_HOLD controls of items whose live supply of the listed types has
     * no staged row in this group. The first pass cannot see these items, because with a non-empty
     * supply type list it falls back to the mode driven by staged rows. Both the activity insert
     * and the delete use the scoped query builders.
     */
    private void additionalDeleteControlAndInsertActivity(YFSContext oEnv,
    	    YFCElement eRootElem) {

    	boolean bCompleteSyncWithSupplyTypesPassed = false;
    	bCompleteSyncWithSupplyTypesPassed = eRootElem

    	.getBooleanAttribute("CompleteInventoryFlag")
    	&& !supplyTypesList.isEmpty();

    	if (bCompleteSyncWithSupplyTypesPassed) {
    	insertInventoryActivity(oEnv, eRootElem, true);
    	deleteInventoryNodeControl(oEnv, eRootElem, true);
    	}
    	}

    	/**
    	 * Adds the SupplyType value of each SupplyTypes child that has the attribute. Children
    	 * without the attribute are skipped, and duplicate values are kept as listed.
    	 */
    	private void populateSupplyTypesListFromInput(YFCElement eRootElem) {

    	    YFCElement elemSupplyTypes = eRootElem
    	        .getChildElement("SupplyTypes");

    	    if (!YFCObject.isVoid(elemSupplyTypes)) {

    	        for (YFCElement elemSuppyType : elemSupplyTypes
    	            .getChildren()) {

    	            if (elemSuppyType.hasAttribute("SupplyType")) {
    	                supplyTypesList.add(elemSuppyType
    	                    .getAttribute("SupplyType"));
    	            }

    	        }

    	    }
    	}

   /**
    * Computes, once per organization, the instant until which the inventory picture is marked
    * incorrect. The base is the DB time plus MARK_INV_INCORRECT_FOR_HOURS. When
    * MARK_INV_INCORRECT_ROUND_OFF_TIME is set, the result moves to that time of day. Example: DB
    * time 10:00, 5 hours and round-off 12:00 give 15:00, which is later than 12:00, so the result
    * is 12:00 the next day. With round-off 18:00 it is 18:00 the same day.
    */
   private YTimestamp getInvPicIncorrectTillDate(YFSContext oEnv, String sInvOrgCode)
    {
        //Check if the date has already been computed for this organization.
        if(mOrgInvPicIncorrectTillDate.containsKey(sInvOrgCode))
            return (YTimestamp)mOrgInvPicIncorrectTillDate.get(sInvOrgCode);

        YTimestamp tsInvPicIncorrectTillDate=null;

        YFCDataBuf oInbuf = new YFCDataBuf();
        oInbuf.append("EnterpriseCode", sInvOrgCode);

        String sMarkInvIncorrectForHours = YSCFactory.getCache(oEnv).getSystemRules(oEnv, oInbuf , "INVENTORY", "MARK_INV_INCORRECT_FOR_HOURS");
        String sMarkInvIncorrectRoundOffTime = YSCFactory.getCache(oEnv).getSystemRules(oEnv, oInbuf , "INVENTORY", "MARK_INV_INCORRECT_ROUND_OFF_TIME");

        cat.debug("Rule value for: MARK_INV_INCORRECT_FOR_HOURS : " + sMarkInvIncorrectForHours + " for Enterprise: " + sInvOrgCode);
        cat.debug("Rule value for: MARK_INV_INCORRECT_ROUND_OFF_TIME : " + sMarkInvIncorrectRoundOffTime + " for Enterprise: " + sInvOrgCode);

        // A missing hours rule leaves 0, so the base is the current DB time.
        double dMarkInvIncorrectForHours = 0.0;

        if (!YFCCommon.isVoid(sMarkInvIncorrectForHours))
            dMarkInvIncorrectForHours = YFCUtils.doublefromString(sMarkInvIncorrectForHours);

        // Hours become whole seconds by truncation: 1.5 hours gives 5400 seconds, and 0.0001 hours
        // gives 0.
        YTimestamp tsTillTimestamp = YTimestamp.newMutableTimestamp(oEnv.getDBDate().getYTimestamp(), (int)(dMarkInvIncorrectForHours * 60* 60));

        if(YFCCommon.isVoid(sMarkInvIncorrectRoundOffTime))
            tsInvPicIncorrectTillDate = YTimestamp.newMutableTimestamp(tsTillTimestamp);
        else
        {
            YTime tMarkInvIncorrectRoundOffTime = YTime.getYTime(sMarkInvIncorrectRoundOffTime);
            // The result starts at the round-off time on the date of the till timestamp. Only a
            // till time strictly later than the round-off rolls it to the next day; an equal time
            // stays on the same day.
            tsInvPicIncorrectTillDate = YTimestamp.newMutableTimestamp(tsTillTimestamp.getYDate(), tMarkInvIncorrectRoundOffTime);

            //If the till time is less than or equal to the round off time, no additional processing required.
            if(tsTillTimestamp.getYTime().gt(tMarkInvIncorrectRoundOffTime ))
                tsInvPicIncorrectTillDate.changeDate(1);
        }

        cat.debug("Adding InvPictureIncorrectTillDate : " + tsInvPicIncorrectTillDate + " for  : " + sInvOrgCode);

        // Cached even when both rules are empty, so every later call for the organization returns
        // this same instant.
        mOrgInvPicIncorrectTillDate.put(sInvOrgCode, tsInvPicIncorrectTillDate);
        return tsInvPicIncorrectTillDate;
    }

    /**
     * Executes the INSERT ... SELECT from getInventoryActivityQrybuilder as plain SQL text on the
     * caller's connection and does not commit it here. A null builder, returned when no
     * organization has the real-time monitor rule, skips the insert. Any failure is wrapped in
     * YFCException.
     */
    private void insertInventoryActivity(YFSContext oEnv, YFCElement eRootElem, boolean bCompleteSyncWithSupplyTypesPassed)
    {
        Statement stmt = null;
        try
        {
            PLTQueryBuilder sbSQL = getInventoryActivityQrybuilder(oEnv, eRootElem,bCompleteSyncWithSupplyTypesPassed);

            if (!YFCObject.isVoid(sbSQL))
            {
                Connection oConn = YSCExecuteSqlUtil.getConnectionForEntity(oEnv, YFS_Inventory_Node_ControlDBHome.getInstance());
                stmt = oConn.createStatement();

                cat.sqldebug("Executing: " + sbSQL.getReadableWhereClause());
                cat.beginTimer("executeQuery");

                stmt.executeUpdate(sbSQL.getReadableWhereClause(true));
                cat.endTimer("executeQuery");
            }
        }
        catch (Exception ex)
        {
            throw new YFCException(ex);
        }
    }
    /**
     * Delete Inventory Node Control
     *
     * @param oEnv
     * @param eRootElem
     * @param bCompleteSyncWithSupplyTypesPassed
     */
    private void deleteInventoryNodeControl(YFSContext oEnv, YFCElement eRootElem,boolean bCompleteSyncWithSupplyTypesPassed)
    {
        try
        {
            PLTQueryBuilder sbWhereClause = getInventoryNodeControlQrybuilder(eRootElem,bCompleteSyncWithSupplyTypesPassed);

            cat.sqldebug("Executing: " + sbWhereClause.getReadableWhereClause());
            cat.beginTimer("executeQuery");
            YFS_Inventory_Node_ControlDBHome.getInstance().deleteWithWhere(oEnv, sbWhereClause);
            cat.endTimer("executeQuery");
        }
        catch (Exception ex)
        {
            throw new YFCException(ex);
        }
    }

    /**
     * Returns INVENTORY_NODE_CONTROL_KEY IN (subquery), where the subquery selects ON_HOLD
     * controls, optionally limited to one node, in one of three modes. Scoped mode selects
     * controls for live supply of the listed types that is missing from staging. Full mode,
     * meaning CompleteInventoryFlag with no SupplyTypes, selects every ON_HOLD control. Any other
     * input selects controls for items that have staged rows in the group.
     */
    private PLTQueryBuilder getInventoryNodeControlQrybuilder(YFCElement eRootElem,boolean bCompleteSyncWithSupplyTypesPassed)
    {
        PLTQueryBuilder sbSQL = new PLTQueryBuilder (true);

        sbSQL.append("INVENTORY_NODE_CONTROL_KEY IN").appendOpenParenthesis();

        String sYantraMsgGrpID = eRootElem.getAttribute("YantraMessageGroupID");
        String sShipNode    = null;
        boolean bIsFullSyncMode = false;
        boolean bSynchNonOnHandInventory = false;

        if(eRootElem.hasAttribute("CompleteInventoryFlag"))
            bIsFullSyncMode = eRootElem.getBooleanAttribute("CompleteInventoryFlag");

		// A SupplyTypes list turns full mode off. A complete sync limited to some supply types
		// therefore never takes the branch that selects every control of the node.
		bIsFullSyncMode = (bIsFullSyncMode && supplyTypesList.isEmpty());

        if(eRootElem.hasAttribute("SynchNonOnHandInventory"))
            bSynchNonOnHandInventory = eRootElem.getBooleanAttribute("SynchNonOnHandInventory");

        if(eRootElem.hasAttribute("ShipNode"))
            sShipNode    = eRootElem.getAttribute("ShipNode");


        PLTQueryBuilder sbSubSQL = new PLTQueryBuilder (false);
        if(bCompleteSyncWithSupplyTypesPassed){
        	 sbSubSQL.append("SELECT  " + YFSEntityDBHome.YANTRA_IDENTIFIER + " YFS_INVENTORY_NODE_CONTROL.INVENTORY_NODE_CONTROL_KEY");
             sbSubSQL.append(" FROM YFS_INVENTORY_NODE_CONTROL,YFS_INVENTORY_SUPPLY,YFS_INVENTORY_ITEM ");
             sbSubSQL.appendWHERE();
             if (!YFCObject.isVoid (sShipNode)){
             	sbSubSQL.append("YFS_INVENTORY_NODE_CONTROL.").appendString("NODE_KEY","=", sShipNode);
             	sbSubSQL.appendAND();
             }
             sbSubSQL.append(" YFS_INVENTORY_NODE_CONTROL.NODE_CONTROL_TYPE='ON_HOLD'")
             .appendAND().append(" YFS_INVENTORY_NODE_CONTROL.NODE_KEY=YFS_INVENTORY_SUPPLY.SHIPNODE_KEY")
             .appendAND().append(" YFS_INVENTORY_NODE_CONTROL.ORGANIZATION_CODE=YFS_INVENTORY_ITEM.ORGANIZATION_CODE")
             .appendAND().append(" YFS_INVENTORY_NODE_CONTROL.ITEM_ID=YFS_INVENTORY_ITEM.ITEM_ID")
             .appendAND().append(" YFS_INVENTORY_NODE_CONTROL.UOM=YFS_INVENTORY_ITEM.UOM")
             .appendAND().append(" YFS_INVENTORY_NODE_CONTROL.PRODUCT_CLASS=YFS_INVENTORY_ITEM.PRODUCT_CLASS")
             .appendAND().append(" YFS_INVENTORY_SUPPLY.INVENTORY_ITEM_KEY=YFS_INVENTORY_ITEM.INVENTORY_ITEM_KEY");
             // Unless SynchNonOnHandInventory is true, only live supply whose ETA is the low date
             // is considered.
             if (!bSynchNonOnHandInventory){
             sbSubSQL.appendAND().append("YFS_INVENTORY_SUPPLY.").appendYDate("ETA","=", YDate.getLowDate());
             }
             if (!supplyTypesList.isEmpty()) {
  				sbSubSQL.appendAND().appendStringForIN("YFS_INVENTORY_SUPPLY.SUPPLY_TYPE", (String[])((String[])supplyTypesList.toArray(new String[supplyTypesList.size()])));
  			}
             // NOT EXISTS keeps only controls whose live supply has no staged row with equal join
             // columns in this group and node.
             sbSubSQL.appendAND().append("NOT EXISTS");
         sbSubSQL.appendOpenParenthesis().append(" SELECT 1 FROM YFS_INVENTORY_SUPPLY_TEMP YFS_INVENTORY_SUPPLY_TEMP");
         sbSubSQL.appendQueryBuilder(sbWhereJoin);
         sbSubSQL.appendAND().append("YFS_INVENTORY_SUPPLY_TEMP.").appendString("SHIPNODE_KEY","=",  sShipNode);
         sbSubSQL.appendAND().append("YFS_INVENTORY_SUPPLY_TEMP.").appendString("YANTRA_MESSAGE_GROUP_ID", "=", sYantraMsgGrpID).appendCloseParenthesis();
        }
        else if (bIsFullSyncMode)
        {
            // Full mode has no join. Every ON_HOLD control of the node is selected, or of all
            // nodes when no ShipNode attribute is present.
            sbSubSQL.append("SELECT YFS_INVENTORY_NODE_CONTROL.INVENTORY_NODE_CONTROL_KEY");
            sbSubSQL.append(" FROM YFS_INVENTORY_NODE_CONTROL ");
            sbSubSQL.appendWHERE();
            if (!YFCObject.isVoid (sShipNode)){
            	sbSubSQL.append("YFS_INVENTORY_NODE_CONTROL.").appendString("NODE_KEY","=", sShipNode);
            	sbSubSQL.appendAND();
            }
            sbSubSQL.append(" YFS_INVENTORY_NODE_CONTROL.NODE_CONTROL_TYPE='ON_HOLD'");
        }
        else{
        	// The default mode joins controls to staged rows by node and item identity, so any
        	// control with at least one staged row in the group is picked. A control matched by
        	// several rows still counts once inside the IN list.
        	sbSubSQL.append("SELECT  " + YFSEntityDBHome.YANTRA_IDENTIFIER + " YFS_INVENTORY_NODE_CONTROL.INVENTORY_NODE_CONTROL_KEY");
        sbSubSQL.append(" FROM YFS_INVENTORY_NODE_CONTROL , YFS_INVENTORY_SUPPLY_TEMP ");
        sbSubSQL.appendWHERE();

        if (!YFCObject.isVoid (sShipNode)){
        	sbSubSQL.append("YFS_INVENTORY_NODE_CONTROL.").appendString("NODE_KEY","=", sShipNode);
        	sbSubSQL.appendAND();
        }
        sbSubSQL.append(" YFS_INVENTORY_NODE_CONTROL.NODE_CONTROL_TYPE='ON_HOLD'")
        .appendAND().append(" YFS_INVENTORY_NODE_CONTROL.NODE_KEY=YFS_INVENTORY_SUPPLY_TEMP.SHIPNODE_KEY")
                .appendAND().append(" YFS_INVENTORY_NODE_CONTROL.ORGANIZATION_CODE=YFS_INVENTORY_SUPPLY_TEMP.ORGANIZATION_CODE")
                .appendAND().append(" YFS_INVENTORY_NODE_CONTROL.ITEM_ID=YFS_INVENTORY_SUPPLY_TEMP.ITEM_ID")
                .appendAND().append(" YFS_INVENTORY_NODE_CONTROL.UOM=YFS_INVENTORY_SUPPLY_TEMP.UOM")
                .appendAND().append(" YFS_INVENTORY_NODE_CONTROL.PRODUCT_CLASS=YFS_INVENTORY_SUPPLY_TEMP.PRODUCT_CLASS")
                .appendAND().appendString("YFS_INVENTORY_SUPPLY_TEMP.YANTRA_MESSAGE_GROUP_ID", "=", sYantraMsgGrpID);
                if (!bSynchNonOnHandInventory){
                	sbSubSQL.appendAND().append("YFS_INVENTORY_SUPPLY_TEMP.").appendYDate("ETA","=", YDate.getLowDate());
                }
                if (!supplyTypesList.isEmpty()) {
			sbSubSQL.appendAND().appendStringForIN("YFS_INVENTORY_SUPPLY_TEMP.SUPPLY_TYPE", (String[])((String[])supplyTypesList.toArray(new String[supplyTypesList.size()])));
		}
		}
        // The subquery is placed inside the parenthesis opened after IN, and the closing
        // parenthesis follows.
        sbSQL.appendQueryBuilder(sbSubSQL);
        sbSQL.appendCloseParenthesis();
        return sbSQL;

    }

    /**
     * Builds INSERT INTO YFS_INVENTORY_ACTIVITY ... SELECT, producing one activity row with
     * PROCESSED_FLAG N for each joined combination of ON_HOLD control and supply, inventory item
     * or staged row. It returns null when no organization has USE_REALTIME_ATP_MONITOR set to Y.
     * Otherwise it restricts the controls to those organizations.
     */
    private PLTQueryBuilder getInventoryActivityQrybuilder(YFSContext oEnv, YFCElement eRootElem, boolean bCompleteSyncWithSupplyTypesPassed)
    {
    	List invOrgWithUseRTAMEnabledList =getListOfInvOrgWithUseRTAMEnabled(oEnv);
    	// An empty list means no organization qualifies. No statement is built, and
    	// insertInventoryActivity skips the insert.
    	if(invOrgWithUseRTAMEnabledList.isEmpty()) {
    		return null;
    	}
        String sYantraMsgGrpID = eRootElem.getAttribute("YantraMessageGroupID");
        String sShipNode    = null;
        boolean bIsFullSyncMode = false;

        if(eRootElem.hasAttribute("CompleteInventoryFlag"))
            bIsFullSyncMode = eRootElem.getBooleanAttribute("CompleteInventoryFlag");

		bIsFullSyncMode = (bIsFullSyncMode && supplyTypesList.isEmpty());

        boolean bSynchNonOnHandInventory = false;
        if(eRootElem.hasAttribute("SynchNonOnHandInventory"))
             bSynchNonOnHandInventory = eRootElem.getBooleanAttribute("SynchNonOnHandInventory");


        if(eRootElem.hasAttribute("ShipNode"))
            sShipNode    = eRootElem.getAttribute("ShipNode");

        PLTQueryBuilder sSQL = new PLTQueryBuilder (false);

        // The key prefix is wrapped in quotes so it works as an SQL string literal inside the
        // generated key expressions.
        String sPKPrefix = "'" + YSCMultiSchemaHelper.getPrimaryKeyPrefix(oEnv) + "'";

        // DB types: 2 = SQL Server, 3 = DB2, 1 = Oracle
        PLTQueryBuilder sbSubSQL = new PLTQueryBuilder (false);
        // Keys are generated in SQL from the prefix and the current time. Types 3 and 1 append the
        // next SEQ_YFS_TABLE_KEY value. Type 2 appends ten characters of the control key, starting
        // at position 3.
        if(bCompleteSyncWithSupplyTypesPassed){
        	 sSQL.append("INSERT INTO YFS_INVENTORY_ACTIVITY (INVENTORY_ACTIVITY_KEY,INVENTORY_ITEM_KEY,PROCESSED_FLAG,NODE_KEY)");
             if(oEnv.getDBType() == 2)
                 sSQL.append("SELECT (" + sPKPrefix + " + REPLACE(REPLACE(REPLACE(CONVERT(VARCHAR, GETDATE(), 120 ),'-',''),' ',''),':','') + SUBSTRING(YFS_INVENTORY_NODE_CONTROL.INVENTORY_NODE_CONTROL_KEY, 3, 10)), YFS_INVENTORY_SUPPLY.INVENTORY_ITEM_KEY,'N',YFS_INVENTORY_NODE_CONTROL.NODE_KEY");
             else if(oEnv.getDBType() == 3)
                 sSQL.append("SELECT CONCAT(" + sPKPrefix + ",CONCAT(REPLACE(REPLACE(SUBSTR(CHAR(CURRENT TIMESTAMP),3,18),'-',''),'.',''),CHAR(NEXTVAL FOR SEQ_YFS_TABLE_KEY))), YFS_INVENTORY_SUPPLY.INVENTORY_ITEM_KEY,'N', YFS_INVENTORY_NODE_CONTROL.NODE_KEY");
             else if(oEnv.getDBType() == 1)
                 sSQL.append("SELECT " + sPKPrefix + "||TO_CHAR(sysdate,'YYMMDDHH24MISS')||TO_CHAR(SEQ_YFS_TABLE_KEY.NEXTVAL),YFS_INVENTORY_SUPPLY.INVENTORY_ITEM_KEY,'N', YFS_INVENTORY_NODE_CONTROL.NODE_KEY");
              // Scoped mode mirrors the node control subquery: controls joined to live supply of
              // the listed types that has no staged counterpart. The item key is taken from the
              // supply row.
              sbSubSQL.append(" FROM YFS_INVENTORY_NODE_CONTROL , YFS_INVENTORY_SUPPLY ,YFS_INVENTORY_ITEM");
              sbSubSQL.appendWHERE();
              if (!YFCObject.isVoid (sShipNode)){
              	sbSubSQL.append("YFS_INVENTORY_NODE_CONTROL.").appendString("NODE_KEY","=", sShipNode);
              	sbSubSQL.appendAND();
              }
              sbSubSQL .append(" YFS_INVENTORY_NODE_CONTROL.NODE_KEY=YFS_INVENTORY_SUPPLY.SHIPNODE_KEY")
              .appendAND().append(" YFS_INVENTORY_NODE_CONTROL.ORGANIZATION_CODE=YFS_INVENTORY_ITEM.ORGANIZATION_CODE")
              .appendAND().append(" YFS_INVENTORY_NODE_CONTROL.ITEM_ID=YFS_INVENTORY_ITEM.ITEM_ID")
              .appendAND().append(" YFS_INVENTORY_NODE_CONTROL.UOM=YFS_INVENTORY_ITEM.UOM")
              .appendAND().append(" YFS_INVENTORY_NODE_CONTROL.PRODUCT_CLASS=YFS_INVENTORY_ITEM.PRODUCT_CLASS")
              .appendAND().append(" YFS_INVENTORY_SUPPLY.INVENTORY_ITEM_KEY=YFS_INVENTORY_ITEM.INVENTORY_ITEM_KEY");
              if (!bSynchNonOnHandInventory){
              sbSubSQL.appendAND().append("YFS_INVENTORY_SUPPLY.").appendYDate("ETA","=", YDate.getLowDate());
              }
             if (!supplyTypesList.isEmpty()) {
  				sbSubSQL.appendAND().appendStringForIN("YFS_INVENTORY_SUPPLY.SUPPLY_TYPE", (String[])((String[])supplyTypesList.toArray(new String[supplyTypesList.size()])));
  			}

              sbSubSQL.appendAND().append("NOT EXISTS");
              sbSubSQL.appendOpenParenthesis().append(" SELECT 1 FROM YFS_INVENTORY_SUPPLY_TEMP YFS_INVENTORY_SUPPLY_TEMP");
              sbSubSQL.appendQueryBuilder(sbWhereJoin);
              sbSubSQL.appendAND().append("YFS_INVENTORY_SUPPLY_TEMP.").appendString("SHIPNODE_KEY","=",  sShipNode);
              sbSubSQL.appendAND().append("YFS_INVENTORY_SUPPLY_TEMP.").appendString("YANTRA_MESSAGE_GROUP_ID", "=", sYantraMsgGrpID).appendCloseParenthesis();

        }
        else if(bIsFullSyncMode)
        {
            sSQL.append("INSERT INTO YFS_INVENTORY_ACTIVITY (INVENTORY_ACTIVITY_KEY,INVENTORY_ITEM_KEY,PROCESSED_FLAG,NODE_KEY)");
            if(oEnv.getDBType() == 2)
                sSQL.append("SELECT (" + sPKPrefix + " + REPLACE(REPLACE(REPLACE(CONVERT(VARCHAR, GETDATE(), 120 ),'-',''),' ',''),':','') + SUBSTRING(YFS_INVENTORY_NODE_CONTROL.INVENTORY_NODE_CONTROL_KEY, 3, 10)), YFS_INVENTORY_ITEM.INVENTORY_ITEM_KEY,'N',YFS_INVENTORY_NODE_CONTROL.NODE_KEY");
            else if(oEnv.getDBType() == 3)
                sSQL.append("SELECT CONCAT(" + sPKPrefix + ",CONCAT(REPLACE(REPLACE(SUBSTR(CHAR(CURRENT TIMESTAMP),3,18),'-',''),'.',''),CHAR(NEXTVAL FOR SEQ_YFS_TABLE_KEY))), YFS_INVENTORY_ITEM.INVENTORY_ITEM_KEY,'N', YFS_INVENTORY_NODE_CONTROL.NODE_KEY");
            else if(oEnv.getDBType() == 1)
                sSQL.append("SELECT " + sPKPrefix + "||TO_CHAR(sysdate,'YYMMDDHH24MISS')||TO_CHAR(SEQ_YFS_TABLE_KEY.NEXTVAL),YFS_INVENTORY_ITEM.INVENTORY_ITEM_KEY,'N', YFS_INVENTORY_NODE_CONTROL.NODE_KEY");
             // Full mode needs no supply table. Each ON_HOLD control matched to its inventory item
             // by organization, item, UOM and product class yields an activity row.
             sbSubSQL.append(" FROM YFS_INVENTORY_NODE_CONTROL , YFS_INVENTORY_ITEM ");
             sbSubSQL.appendWHERE();
             if (!YFCObject.isVoid (sShipNode)){
             	sbSubSQL.append("YFS_INVENTORY_NODE_CONTROL.").appendString("NODE_KEY","=", sShipNode);
             	sbSubSQL.appendAND();
             }
             sbSubSQL.append(" YFS_INVENTORY_NODE_CONTROL.ORGANIZATION_CODE=YFS_INVENTORY_ITEM.ORGANIZATION_CODE")
             .appendAND().append(" YFS_INVENTORY_NODE_CONTROL.ITEM_ID=YFS_INVENTORY_ITEM.ITEM_ID")
             .appendAND().append(" YFS_INVENTORY_NODE_CONTROL.UOM=YFS_INVENTORY_ITEM.UOM")
             .appendAND().append(" YFS_INVENTORY_NODE_CONTROL.PRODUCT_CLASS=YFS_INVENTORY_ITEM.PRODUCT_CLASS");
        }
        else{
        sSQL.append("INSERT INTO YFS_INVENTORY_ACTIVITY (INVENTORY_ACTIVITY_KEY,INVENTORY_ITEM_KEY,PROCESSED_FLAG,NODE_KEY)");
        if (oEnv.getDBType() == 2)
            sSQL.append("SELECT (" + sPKPrefix + " + REPLACE(REPLACE(REPLACE(CONVERT(VARCHAR, GETDATE(), 120 ),'-',''),' ',''),':','') + SUBSTRING(YFS_INVENTORY_NODE_CONTROL.INVENTORY_NODE_CONTROL_KEY, 3, 10)), YFS_INVENTORY_SUPPLY_TEMP.INVENTORY_ITEM_KEY,'N',YFS_INVENTORY_NODE_CONTROL.NODE_KEY");
        else if (oEnv.getDBType() == 3)
            sSQL.append("SELECT CONCAT(" + sPKPrefix + ",CONCAT(REPLACE(REPLACE(SUBSTR(CHAR(CURRENT TIMESTAMP),3,18),'-',''),'.',''),CHAR(NEXTVAL FOR SEQ_YFS_TABLE_KEY))), YFS_INVENTORY_SUPPLY_TEMP.INVENTORY_ITEM_KEY,'N', YFS_INVENTORY_NODE_CONTROL.NODE_KEY");
        else if (oEnv.getDBType() == 1)
            sSQL.append("SELECT " + sPKPrefix + "||TO_CHAR(sysdate,'YYMMDDHH24MISS')||TO_CHAR(SEQ_YFS_TABLE_KEY.NEXTVAL),YFS_INVENTORY_SUPPLY_TEMP.INVENTORY_ITEM_KEY,'N', YFS_INVENTORY_NODE_CONTROL.NODE_KEY");

             // The default mode takes the item key from the staged row, so staged rows need a
             // filled INVENTORY_ITEM_KEY to produce usable activity rows.
             sbSubSQL.append(" FROM YFS_INVENTORY_NODE_CONTROL , YFS_INVENTORY_SUPPLY_TEMP ");
             sbSubSQL.appendWHERE();

             if (!YFCObject.isVoid (sShipNode)){
             	sbSubSQL.append("YFS_INVENTORY_NODE_CONTROL.").appendString("NODE_KEY","=", sShipNode);
             	sbSubSQL.appendAND();
             }
             sbSubSQL.append(" YFS_INVENTORY_NODE_CONTROL.NODE_KEY=YFS_INVENTORY_SUPPLY_TEMP.SHIPNODE_KEY")
             .appendAND().append(" YFS_INVENTORY_NODE_CONTROL.ORGANIZATION_CODE=YFS_INVENTORY_SUPPLY_TEMP.ORGANIZATION_CODE")
             .appendAND().append(" YFS_INVENTORY_NODE_CONTROL.ITEM_ID=YFS_INVENTORY_SUPPLY_TEMP.ITEM_ID")
             .appendAND().append(" YFS_INVENTORY_NODE_CONTROL.UOM=YFS_INVENTORY_SUPPLY_TEMP.UOM")
             .appendAND().append(" YFS_INVENTORY_NODE_CONTROL.PRODUCT_CLASS=YFS_INVENTORY_SUPPLY_TEMP.PRODUCT_CLASS")
             .appendAND().appendString("YFS_INVENTORY_SUPPLY_TEMP.YANTRA_MESSAGE_GROUP_ID", "=", sYantraMsgGrpID);
             if (!bSynchNonOnHandInventory){
            	 sbSubSQL.appendAND().append("YFS_INVENTORY_SUPPLY_TEMP.").appendYDate("ETA","=", YDate.getLowDate());
             }
             if (!supplyTypesList.isEmpty()) {
  				sbSubSQL.appendAND().appendStringForIN("YFS_INVENTORY_SUPPLY_TEMP.SUPPLY_TYPE", (String[])((String[])supplyTypesList.toArray(new String[supplyTypesList.size()])));
  			}
        }
        // The ON_HOLD test and the organization IN list are added after the branch, so all three
        // modes share them.
        sbSubSQL.appendAND().append(" YFS_INVENTORY_NODE_CONTROL.NODE_CONTROL_TYPE='ON_HOLD'");
        if(!invOrgWithUseRTAMEnabledList.isEmpty())
        {
        	sbSubSQL.appendAND().appendStringForIN("YFS_INVENTORY_NODE_CONTROL.ORGANIZATION_CODE", (String[])((String[])invOrgWithUseRTAMEnabledList.toArray(new String[invOrgWithUseRTAMEnabledList.size()])));
        }
        // Every branch starts sbSubSQL with FROM, so appending it after the INSERT and SELECT text
        // completes the statement.
        sSQL.appendQueryBuilder(sbSubSQL);
        return sSQL;

    }
    /**
     * Reads organization codes from YFS_RULES rows where USE_REALTIME_ATP_MONITOR is Y, the rule
     * is not tag-qualified, the document type is a single blank and the organization is present.
     * Only the OrganizationCode column is fetched, with no row limit, and duplicates are kept if
     * several rules match one organization.
     */
    private List getListOfInvOrgWithUseRTAMEnabled(YFSContext oEnv){
    	List invOrgWithUseRTAMEnabledList = new ArrayList();
		Set colSet = new HashSet();
		colSet.add("OrganizationCode");
		PLTQueryBuilder sbRulesWhere = new PLTQueryBuilder();
		sbRulesWhere.appendString("RULE_SET_FIELD_NAME", "=", "USE_REALTIME_ATP_MONITOR");
		sbRulesWhere.appendAND().appendString("RULE_SET_VALUE", "=", "Y");
		sbRulesWhere.appendAND().append("QUALIFIED_TAG_ID IS NULL");
		sbRulesWhere.appendAND().append("DOCUMENT_TYPE =' '");
		sbRulesWhere.appendAND().append("ORGANIZATION_CODE IS NOT NULL");
		List<YFS_Rules> oRuleList = YFS_RulesDBHome.getInstance().listWithWhere(oEnv, sbRulesWhere, Integer.MAX_VALUE, colSet);
		for (YFS_Rules yfsRules : oRuleList) {
			invOrgWithUseRTAMEnabledList.add(yfsRules.getOrganization_Code());
		}
		return invOrgWithUseRTAMEnabledList;
    }
  /**
    * Insert records if the Supply_temp table has inventory item records missing from
    * Inventory_Item table
    */
   private void insertNewInventoryItem(YFSContext oEnv, String sYantraMsgGrpID)
   {
       // Runs in a side context through executeSQLAndCommit, so the created items stay committed
       // regardless of what happens later in the sync.
       cat.beginTimer("insertNewInventoryItem");

       PLTQueryBuilder sSQL = insertNewInventoryItemSql(oEnv, sYantraMsgGrpID);
       executeSQLAndCommit(oEnv, sSQL, YFS_Inventory_Supply_TempDBHome.getInstance());

       cat.endTimer("insertNewInventoryItem");
   }
   /**
    * @param oEnv
    * @param sYantraMsgGrpID
    * @return
    */
   private PLTQueryBuilder insertNewInventoryItemSql(YFSContext oEnv, String sYantraMsgGrpID)
   {
       // The prefix is quoted as an SQL literal, as in the activity key expressions.
       String sPKPrefix = "'" + YSCMultiSchemaHelper.getPrimaryKeyPrefix(oEnv) + "'";

       PLTQueryBuilder sSQL = new PLTQueryBuilder(false);
       // Inserts one inventory item row for each distinct item among the staged rows of the message
       // group that has no match. The anti-join is a LEFT JOIN that keeps rows where the joined side is all null.
       sSQL.append("insert into yfs_inventory_item (inventory_item_key, organization_code, item_id, uom, product_class)");
           // Key generation follows the same per-database pattern as the activity keys. On
           // database type 2, the tail is taken from the item ID. Staged rows for the same new
           // item in one group produce a single inserted row.
           if(oEnv.getDBType() == 2)
               sSQL.append("select (" + sPKPrefix + " + replace(replace(replace(CONVERT(varchar, getdate(), 120 ),'-',''),' ',''),':','') + substring(st.item_id, 3, 10)), st.organization_code, st.item_id, st.uom, st.product_class");
           else if(oEnv.getDBType() == 3)
               sSQL.append("select concat(" + sPKPrefix + ",concat(replace(replace(substr(char(CURRENT TIMESTAMP),3,18),'-',''),'.',''),char(NEXTVAL FOR SEQ_YFS_TABLE_KEY))), st.organization_code, st.item_id, st.uom, st.product_class");
           else if(oEnv.getDBType() == 1)
               sSQL.append("select " + sPKPrefix + "||TO_CHAR(sysdate,'YYMMDDHH24MISS')||TO_CHAR(SEQ_YFS_TABLE_KEY.NEXTVAL),st.organization_code, st.item_id, st.uom, st.product_class");
       sSQL.append(" FROM (SELECT DISTINCT ST.ORGANIZATION_CODE, ST.ITEM_ID, ST.UOM, ST.PRODUCT_CLASS FROM YFS_INVENTORY_SUPPLY_TEMP ST");
       sSQL.append(" LEFT JOIN YFS_INVENTORY_ITEM I ");
       sSQL.append(" ON ST.ITEM_ID = I.ITEM_ID");
       sSQL.append(" AND ST.ORGANIZATION_CODE = I.ORGANIZATION_CODE ");
       sSQL.append(" AND ST.UOM = I.UOM ");
       sSQL.append(" AND ST.PRODUCT_CLASS = I.PRODUCT_CLASS");
       sSQL.append(" WHERE I.ITEM_ID IS NULL");
       sSQL.append(" AND I.ORGANIZATION_CODE IS NULL");
       sSQL.append(" AND I.UOM IS NULL");
       sSQL.append(" AND I.PRODUCT_CLASS IS NULL");
       // Only staged rows of this message group are considered, whatever their ship node.
       sSQL.appendAND().append("ST.").appendString("YANTRA_MESSAGE_GROUP_ID", "=", sYantraMsgGrpID);
       // The derived table is aliased ST, which the outer select list reads through the lower-case
       // st references.
       sSQL.append(") ST");
       return sSQL;
   }
   /**
    * Update Supply_Temp table with Inventory Item key from Inventory_Item table
    *
    */
   private void updateInventoryItemKeyInSupplyTemp(YFSContext oEnv, String sYantraMsgGrpID){
   	// Also committed in its own side context. It must follow insertNewInventoryItem so that every
   	// staged item identity has a YFS_INVENTORY_ITEM row to copy its key from.
   	cat.beginTimer("updateInventoryItemKeyInSupplyTemp");
   	PLTQueryBuilder sSQL = updateInventoryItemKeyInSupplyTempSql(oEnv,sYantraMsgGrpID);
   	executeSQLAndCommit(oEnv, sSQL, YFS_Inventory_Supply_TempDBHome.getInstance());
   	cat.endTimer("updateInventoryItemKeyInSupplyTemp");
   }

   /**
    * Sets each blank staged INVENTORY_ITEM_KEY of the group from the item row that matches
    * organization, item, UOM and product class, using a correlated subquery. When no item row
    * matches, the scalar subquery yields NULL for that staged row.
    */
   private PLTQueryBuilder updateInventoryItemKeyInSupplyTempSql(YFSContext oEnv, String sYantraMsgGrpID){
   	String inv_supply_tmp_alias = "st";

   	PLTQueryBuilder sSQL = new PLTQueryBuilder(false);
       sSQL.append("update yfs_inventory_supply_temp ");

       // SQL Server (DB type 2) does not take a table alias in the update clause
       if(oEnv.getDBType() != 2)
       	sSQL.append(inv_supply_tmp_alias);
       else
       	inv_supply_tmp_alias = "yfs_inventory_supply_temp";

       // Every column reference uses the alias chosen above, either st or the full table name, so
       // the subquery stays correlated with the row being updated on every database type.
       sSQL.append(" set "+inv_supply_tmp_alias+".inventory_item_key = ");
           sSQL.append(" (select i.inventory_item_key ");
           sSQL.append(" from yfs_inventory_item i");
           sSQL.append(" where "+inv_supply_tmp_alias+".item_id = i.item_id");
           sSQL.append(" and "+inv_supply_tmp_alias+".organization_code = i.organization_code");
           sSQL.append(" and "+inv_supply_tmp_alias+".uom = i.uom ");
           sSQL.append(" and "+inv_supply_tmp_alias+".product_class = i.product_class)");
       // Rows that already hold a key are left as loaded.
       sSQL.append(" where "+inv_supply_tmp_alias+".inventory_item_key = ' '");
       sSQL.appendAND().append(inv_supply_tmp_alias+".")
       .appendString("YANTRA_MESSAGE_GROUP_ID", "=", sYantraMsgGrpID);

       return sSQL;
   }

   /**
     * Execute the SQL Statement and Commit
     *
     * @param oEnv
     * @param qBldr
     * @param entityDBHome
     */
    private void executeSQLAndCommit(YFSContext oEnv, PLTQueryBuilder qBldr, YFCEntityDBHome entityDBHome)
    {
        // Executes one update through a context from getNewContext and commits that context. When
        // the context differs from oEnv, the change is independent of the caller's transaction.
        // Failures are rethrown wrapped in YFCException.
        cat.beginTimer("executeSQL");

        YFSContext newCtx=null;
        Statement stmt=null;
        Object[] pair=null;
		String classMethodName="INVManageInventoryMismatch.executeSQLAndCommit";

        try
        {
			// Index 0 of pair holds the context. The whole array is handed back to
			// removePartitionFromContext in the finally block.
			pair=YSCMultiSchemaHelper.ConnectionHelper.getNewContext(oEnv,classMethodName);
            newCtx = (YFSContext)pair[0];
            Connection oConn = YSCExecuteSqlUtil.getConnectionForEntity(newCtx, entityDBHome);
            stmt = oConn.createStatement();

            cat.sqldebug("Executing: " + qBldr.getReadableWhereClause());
            cat.beginTimer("executeUpdate");
            stmt.executeUpdate(qBldr.getReadableWhereClause(true));
            cat.endTimer("executeUpdate");

            newCtx.commit();
        }
        catch (Exception ex)
        {
            throw new YFCException(ex);
        }
        finally
        {
			// Partition cleanup runs on both success and failure, before the statement and the
			// side context are closed.
			YSCMultiSchemaHelper.ConnectionHelper.removePartitionFromContext(pair,classMethodName);
            try
            {
                YFSDBHome.closeStatement(stmt);
                // The side context is closed only when it is not the caller's own, so a helper
                // that hands back oEnv leaves the caller's context open.
                if (newCtx != oEnv)
                {
                    newCtx.close();
                    if( cat.isDebugEnabled() ) {
                        cat.debug("Closed the new Environment");
                    }
                }
            }
            catch (Exception e)
            {
                throw new YFCException(e);
            }

            cat.endTimer("executeSQL");
        }

    }

    // Method to Lock The Staging records for an ShipNode and YantraMsgGrpID
    private void lockObjectForYantraMsgGrpIDAndNode(YFSContext oEnv, YFCElement eRootElem)
    {
        String sShipNode = eRootElem.getAttribute("ShipNode");
        String sYantraMsgGrpID = eRootElem.getAttribute("YantraMessageGroupID");

        // Taken on oEnv, so the lock belongs to the caller's transaction rather than to the side
        // contexts used for consolidation and adjustments.
        YFS_Object_LockImpl.lockRecord(oEnv, YFS_Inventory_Supply_Temp.getTableCode(), sYantraMsgGrpID, sShipNode, true);
    }

    /**
     * Validates input and raises exception if required value(ShipNode) is not specified in the input
     *
     * @param oEnv
     * @param eRootElem
     */
    private void validateSyncLoadedInventoryInput(YFSContext oEnv, YFCElement eRootElem)
    {
        // The null root is reported before ShipNode. ShipNode is the only attribute this check
        // requires; YantraMessageGroupID is not checked here.
        if (eRootElem == null) {
            throw new YFCException("YFS10363");
        }

        String sShipNode = eRootElem.getAttribute("ShipNode");
        if (YFCCommon.isVoid(sShipNode))
        {
            YFCException oEx = new YFCException("YFS10364");
            oEx.setAttribute("ShipNode", sShipNode);

            throw oEx;
        }
    }

    /**
     * Consolidates Inventory
     *
     * @param oEnv
     * @param eRootElem
     */
    private void consolidateSupplyAddnlIfNeeded(YFSContext oEnv, YFCElement eRootElem)
    {
        // Consolidates pending additional supply for each distinct item key the agent reports for
        // the node. Each item row is locked with selectWithPKForUpdWait before the agent runs, and
        // all items are committed together in one side context. No side context is opened when the
        // agent returns no keys.
        cat.beginTimer("consolidateSupplyAddnlIfNeeded");

		String classMethodName="INVManageInventoryMismatch.consolidateSupplyAddnlIfNeeded";
		YFSContext newCtx=null;
		Object[] pair=null;

        try
        {
            String sShipNode = eRootElem.getAttribute("ShipNode");

            List colInvItemKeys =
                YFSConsolidateAdditionalInventoryAgent.getListOfDistinctItemKey(oEnv, Integer.MAX_VALUE, sShipNode);

            if ((colInvItemKeys != null) && (colInvItemKeys.size() != 0))
            {
                pair=YSCMultiSchemaHelper.ConnectionHelper.getNewContext(oEnv,	classMethodName);
                newCtx = (YFSContext)pair[0];

                Iterator i = colInvItemKeys.iterator();
                while (i.hasNext()) {
                    String sInvItemKey = (String)i.next();

                    // Lock the inventory item before consolidating its supplies
                    YFS_Inventory_ItemDBHome.getInstance().selectWithPKForUpdWait(newCtx, sInvItemKey);

                    YFSConsolidateAdditionalInventoryAgent.processConsolidateSupplyAddnl(newCtx, sInvItemKey, oEnv.getDBDate().getYTimestamp(), sShipNode);
                }

                newCtx.commit();
            }
        }
        catch (Exception ex)
        {
            // An exception during consolidation leads to a rollback of the side context, after
            // which the method returns normally and the sync continues. Only a failing rollback is
            // rethrown.
            try {
                newCtx.rollback();
            }
            catch (Exception e){
                throw new YFCException(e);
            }
        }
        finally
        {
            cat.endTimer("consolidateSupplyAddnlIfNeeded");
            YSCMultiSchemaHelper.ConnectionHelper.removePartitionFromContext(pair,classMethodName);
            try
            {
                // newCtx stays null when there were no item keys, so the void check keeps close
                // from running on a context that was never opened.
                if (((! YFCCommon.isVoid(newCtx))) && (newCtx != oEnv)) {
                    newCtx.close();
                    if( cat.isDebugEnabled() ) {
                        cat.debug("Closed the new Environment");
                    }
                }
            }
            catch (Exception e) {
                throw new YFCException(e);
            }
        }
    }

    /**
     * Collects and processes the mismatched supplies, adding the unprocessed ones to the given map
     *
     * @param oEnv
     * @param mInnerItemUnProcessMismatchSupplies
     * @param eRootElem
     */
    private  void getItemMismatchedSupplyMap(YFSContext oEnv, Map mInnerItemUnProcessMismatchSupplies,  YFCElement eRootElem)
    {
        Map mItemMismatchedSupplyMap = new HashMap();

        // Each pass below runs its query and processes its rows before the next pass starts.
        // Adjustments committed by one pass are therefore in place before the next query is
        // issued.
        String sShipNode = eRootElem.getAttribute("ShipNode");
        String sYantraMsgGrpID = eRootElem.getAttribute("YantraMessageGroupID");
        // CompleteInventoryFlag adds the third pass, which treats live supply absent from staging
        // as counted to zero.
        boolean bCompleteInv = eRootElem.getBooleanAttribute("CompleteInventoryFlag");

        //Get all the Supplies that exist on both Supply and Supply Temp but are not equal
        getSuppliesWithDiffQty(oEnv, sShipNode, sYantraMsgGrpID, mInnerItemUnProcessMismatchSupplies, eRootElem);

        //Get all the Supplies in SupplyTemp but not in Supply
        getSuppliesInSupplyTempButNotInSupply(oEnv, sShipNode, sYantraMsgGrpID, mInnerItemUnProcessMismatchSupplies, eRootElem);


        if(bCompleteInv)
            //Get all the Supplies in Supply but not in SupplyTemp
            getSuppliesInSupplyButNotInSupplyTemp(oEnv, sShipNode, sYantraMsgGrpID, mInnerItemUnProcessMismatchSupplies, eRootElem);
    }

    /**
     * Get all the Supplies that exist on both Supply and Supply Temp but do not have the same Qty
     *
     * @param oEnv
     * @param sShipNode
     * @param sYantraMsgGrpID
     * @param mInnerItemUnProcessMismatchSupplies
     * @param eRootElem
     */
    private void getSuppliesWithDiffQty(YFSContext oEnv, String sShipNode, String sYantraMsgGrpID, Map mInnerItemUnProcessMismatchSupplies, YFCElement eRootElem)
    {
        // getting all the supplies that exist in both supply and supply temp but do not have the same Qty
        PLTQueryBuilder sbSQL = getSuppliesWithDiffQtySql(sShipNode, sYantraMsgGrpID, eRootElem);

        // The query runs on the staging table's connection. Each row holds YFS_INVENTORY_SUPPLY
        // columns plus the three quantity aliases.
        executeQueryAddMismatchedSuppliesToList(oEnv, sbSQL, YFS_Inventory_Supply_TempDBHome.getInstance(), mInnerItemUnProcessMismatchSupplies, eRootElem);
    }
    /**
     * DIFF_QUANTITY is staged minus live, which is the amount needed to reach the count. Example:
     * live 10 and staged 7 give DIFF_QUANTITY -3, ACTUAL_QUANTITY 10 and EXPECTED_QUANTITY 7. Rows
     * with equal quantities are excluded.
     */
    private PLTQueryBuilder getSuppliesWithDiffQtySql(String sShipNode, String sYantraMsgGrpID, YFCElement eRootElem)
    {
        PLTQueryBuilder sbSQL = new PLTQueryBuilder (false);

        sbSQL.append("SELECT  " + YFSEntityDBHome.YANTRA_IDENTIFIER +
                     " YFS_INVENTORY_SUPPLY_TEMP.QUANTITY - YFS_INVENTORY_SUPPLY.QUANTITY AS DIFF_QUANTITY, YFS_INVENTORY_SUPPLY.QUANTITY AS ACTUAL_QUANTITY, YFS_INVENTORY_SUPPLY_TEMP.QUANTITY AS EXPECTED_QUANTITY, YFS_INVENTORY_SUPPLY.*");
        sbSQL.append(" FROM YFS_INVENTORY_SUPPLY YFS_INVENTORY_SUPPLY, YFS_INVENTORY_SUPPLY_TEMP YFS_INVENTORY_SUPPLY_TEMP");
        sbSQL.appendQueryBuilder(sbWhereJoin);
        sbSQL.append(" AND YFS_INVENTORY_SUPPLY.QUANTITY <> YFS_INVENTORY_SUPPLY_TEMP.QUANTITY");
        sbSQL.appendAND().append("YFS_INVENTORY_SUPPLY.").appendString("SHIPNODE_KEY", "=", sShipNode);

		// Unless SynchNonOnHandInventory is exactly Y, only live rows at the low ETA are compared.
		if(!YFCCommon.equals(eRootElem.getAttribute("SynchNonOnHandInventory"),"Y")) {
			sbSQL.appendAND().append("YFS_INVENTORY_SUPPLY.").appendYDate("ETA","=", YDate.getLowDate());	
		}

        // Staged rows are filtered by group and live rows by node. The join adds node equality
        // between the two sides.
        sbSQL.appendAND().append("YFS_INVENTORY_SUPPLY_TEMP.").appendString("YANTRA_MESSAGE_GROUP_ID", "=", sYantraMsgGrpID);
        if (!supplyTypesList.isEmpty()) {
       		sbSQL.appendAND().appendStringForIN("YFS_INVENTORY_SUPPLY_TEMP.SUPPLY_TYPE", (String[])((String[])supplyTypesList.toArray(new String[supplyTypesList.size()])));
       	}
        return sbSQL;
    }

    /**
     * Execute the Query and add the Mismatched Supplies to a List
     *
     * @param oEnv
     * @param qBldr
     * @param entityDBHome
     * @param mInnerItemUnProcessMismatchSupplies
     * @param eRootElem
     */
    private void executeQueryAddMismatchedSuppliesToList(YFSContext oEnv, PLTQueryBuilder qBldr, YFCEntityDBHome entityDBHome,
                                                         Map mInnerItemUnProcessMismatchSupplies, YFCElement eRootElem)
    {
        // Reads the result set row by row, turns each row into a YFS_Inventory_Supply carrying
        // diff, actual and expected quantities, and groups the objects by inventory item key.
        // Every batch_size rows the groups collected so far are processed and discarded; the
        // remainder is processed after the loop. An item whose rows straddle a batch boundary is
        // processed in two separate calls.
        cat.beginTimer("executeQueryAddMismatchToList");

        Map mItemMismatchSupplyMap = new HashMap();
        ResultSet rs = null;
        Statement stmt = null;
        String sSQL = qBldr.getReadableWhereClause(true);

        int batch_size = _iMaxRecordsPerBatch;

        try
        {
            Connection oConn = YSCExecuteSqlUtil.getConnectionForEntity(oEnv, entityDBHome);
            stmt = oConn.createStatement();

            cat.sqldebug("Executing: " + sSQL);
            cat.beginTimer("executeQuery");
            rs = stmt.executeQuery(sSQL);
            cat.endTimer("executeQuery");

            int rnum = 0;
            while (rs.next())
            {
                YFS_Inventory_Supply oMismatchedSuppply =  YFS_Inventory_Supply.newInstance(oEnv);

                YFS_Inventory_SupplyDBHome.getInstance().getObjectFromRS(oEnv, rs, oMismatchedSuppply);
                // The aliased quantity columns are read by name. All three comparison queries
                // produce these same aliases.
                oMismatchedSuppply.setDiffQty(rs.getDouble("DIFF_QUANTITY"));
                oMismatchedSuppply.setActualQty(rs.getDouble("ACTUAL_QUANTITY"));
                oMismatchedSuppply.setExpectedQty(rs.getDouble("EXPECTED_QUANTITY"));
                List colMismatchedSupplyList = (List)mItemMismatchSupplyMap.get(oMismatchedSuppply.getInventory_Item_Key());
                if (colMismatchedSupplyList == null)
                {
                    colMismatchedSupplyList = new ArrayList();
                    colMismatchedSupplyList.add(oMismatchedSuppply);

                    mItemMismatchSupplyMap.put(oMismatchedSuppply.getInventory_Item_Key(), colMismatchedSupplyList);
                }
                else {
                    colMismatchedSupplyList.add(oMismatchedSuppply);
                }

                rnum++;
                //process the supplies in batches of batch_size records
                if (rnum > 0 && (rnum % batch_size) == 0){
                	Map mTempInnerItemUnProcessMismatchSupplies = processMismatchSupplies(oEnv, mItemMismatchSupplyMap, eRootElem);
                    if (mTempInnerItemUnProcessMismatchSupplies != null){
                        // The unprocessed results of each batch are merged into the caller's map
                        // as they arrive.
                        mInnerItemUnProcessMismatchSupplies.putAll(mTempInnerItemUnProcessMismatchSupplies);
                    }

                    colMismatchedSupplyList = null;
                    mItemMismatchSupplyMap = null;
                    mItemMismatchSupplyMap = new HashMap();
                }
            }

            if (mItemMismatchSupplyMap.size() > 0){
                //process the remainder of the supplies
            	Map mTempInnerItemUnProcessMismatchSupplies = processMismatchSupplies(oEnv, mItemMismatchSupplyMap, eRootElem);
                if (mTempInnerItemUnProcessMismatchSupplies != null){
                    mInnerItemUnProcessMismatchSupplies.putAll(mTempInnerItemUnProcessMismatchSupplies);
                }
                mItemMismatchSupplyMap = null;
                mItemMismatchSupplyMap = new HashMap();
            }
            // The result set is closed on success. The statement is closed in the finally block
            // either way.
            rs.close();
        }
        catch (Exception ex)
        {
            throw new YFCException(ex);
        }
        finally
        {
            cat.endTimer("executeQueryAddMismatchToList");
            YFSDBHome.closeStatement(stmt);
        }
    }

    /**
     * Get all the Supplies in Supply Temp but not in Supply
     *
     * @param oEnv
     * @param sShipNode
     * @param sYantraMsgGrpID
     * @param mInnerItemUnProcessMismatchSupplies
     * @param eRootElem
     */
    private void getSuppliesInSupplyTempButNotInSupply(YFSContext oEnv, String sShipNode, String sYantraMsgGrpID, Map mInnerItemUnProcessMismatchSupplies, YFCElement eRootElem)
    {
        // Rows here come from the staging table, so each item key and column value is taken from
        // the staged row.
        PLTQueryBuilder sbSQL = getSuppliesInSupplyTempButNotInSupplySql(sShipNode, sYantraMsgGrpID, eRootElem);

        // executing the query to add supplies in Supply Temp  but not in Supply to the List
        executeQueryAddMismatchedSuppliesToList(oEnv, sbSQL, YFS_Inventory_Supply_TempDBHome.getInstance(), mInnerItemUnProcessMismatchSupplies, eRootElem);
    }
    /**
     * DIFF_QUANTITY equals the staged quantity, since the live quantity counts as 0. Example:
     * staged 4 with no live row gives DIFF_QUANTITY 4, ACTUAL_QUANTITY 0 and EXPECTED_QUANTITY 4.
     * NOT EXISTS looks for a live row at the same node with every join column equal.
     */
    private PLTQueryBuilder getSuppliesInSupplyTempButNotInSupplySql(String sShipNode, String sYantraMsgGrpID, YFCElement eRootElem)
    {
        // Query to get the list of all supplies which are in Supply Temp but not in Supply
        PLTQueryBuilder sbSQL = new PLTQueryBuilder(false);
        sbSQL.append("SELECT  " + YFSEntityDBHome.YANTRA_IDENTIFIER +
                     " YFS_INVENTORY_SUPPLY_TEMP.QUANTITY AS DIFF_QUANTITY, 0 AS ACTUAL_QUANTITY, YFS_INVENTORY_SUPPLY_TEMP.QUANTITY AS EXPECTED_QUANTITY, YFS_INVENTORY_SUPPLY_TEMP.*");
        sbSQL.append(" FROM YFS_INVENTORY_SUPPLY_TEMP YFS_INVENTORY_SUPPLY_TEMP");
        sbSQL.append(" WHERE NOT EXISTS");
        sbSQL.appendOpenParenthesis().append(" SELECT 1 FROM YFS_INVENTORY_SUPPLY YFS_INVENTORY_SUPPLY");
        sbSQL.appendQueryBuilder(sbWhereJoin);
        sbSQL.appendAND().append("YFS_INVENTORY_SUPPLY.").
              appendString("SHIPNODE_KEY", "=", sShipNode).appendCloseParenthesis();
        sbSQL.appendAND().append("YFS_INVENTORY_SUPPLY_TEMP.").appendString("SHIPNODE_KEY", "=", sShipNode);

		if(!YFCCommon.equals(eRootElem.getAttribute("SynchNonOnHandInventory"),"Y")) {
			sbSQL.appendAND().append("YFS_INVENTORY_SUPPLY_TEMP.").appendYDate("ETA","=", YDate.getLowDate());	
		}

        sbSQL.appendAND().append("YFS_INVENTORY_SUPPLY_TEMP.").appendString("YANTRA_MESSAGE_GROUP_ID", "=", sYantraMsgGrpID);
        if (!supplyTypesList.isEmpty()) {
       		sbSQL.appendAND().appendStringForIN("YFS_INVENTORY_SUPPLY_TEMP.SUPPLY_TYPE", (String[])((String[])supplyTypesList.toArray(new String[supplyTypesList.size()])));
       	}
        return sbSQL;
    }

    /**
     * Get all the Supplies in Supply but not in Supply Temp
     *
     * @param oEnv
     * @param sShipNode
     * @param sYantraMsgGrpID
     * @param mInnerItemUnProcessMismatchSupplies
     * @param eRootElem
     */
    private void getSuppliesInSupplyButNotInSupplyTemp(YFSContext oEnv, String sShipNode, String sYantraMsgGrpID, Map mInnerItemUnProcessMismatchSupplies, YFCElement eRootElem)
    {
        // Live-only supply is read on the supply table's connection.
        PLTQueryBuilder sbSQL = getSuppliesInSupplyButNotInSupplyTempSql(sShipNode, sYantraMsgGrpID, eRootElem);

        // executing the query to add Supplies in Supply but not in Supply Temp to the List
        executeQueryAddMismatchedSuppliesToList(oEnv, sbSQL, YFS_Inventory_SupplyDBHome.getInstance(), mInnerItemUnProcessMismatchSupplies, eRootElem);
    }
    /**
     * Reverse of the staging-only query: live supply of the node with no staged row in this group.
     * DIFF_QUANTITY is the negated live quantity, so live 6 gives DIFF_QUANTITY -6,
     * ACTUAL_QUANTITY 6 and EXPECTED_QUANTITY 0, which brings the supply to zero when applied.
     */
    private PLTQueryBuilder getSuppliesInSupplyButNotInSupplyTempSql(String sShipNode, String sYantraMsgGrpID, YFCElement eRootElem)
    {
        // Query to get the list of all supplies which are in Supply but not in Supply Temp
        PLTQueryBuilder sbSQL = new PLTQueryBuilder(false);
        sbSQL.append("SELECT  " + YFSEntityDBHome.YANTRA_IDENTIFIER +
                     " -1 * YFS_INVENTORY_SUPPLY.QUANTITY AS DIFF_QUANTITY, YFS_INVENTORY_SUPPLY.QUANTITY AS ACTUAL_QUANTITY, 0 AS EXPECTED_QUANTITY, YFS_INVENTORY_SUPPLY.*");
        sbSQL.append(" FROM YFS_INVENTORY_SUPPLY YFS_INVENTORY_SUPPLY");
        sbSQL.append(" WHERE NOT EXISTS");
        sbSQL.appendOpenParenthesis().append(" SELECT 1 FROM YFS_INVENTORY_SUPPLY_TEMP YFS_INVENTORY_SUPPLY_TEMP");
        sbSQL.appendQueryBuilder(sbWhereJoin);
        sbSQL.appendAND().append("YFS_INVENTORY_SUPPLY_TEMP.").appendString("SHIPNODE_KEY", "=", sShipNode);
        sbSQL.appendAND().append("YFS_INVENTORY_SUPPLY_TEMP.").
              appendString("YANTRA_MESSAGE_GROUP_ID", "=", sYantraMsgGrpID).appendCloseParenthesis();
        sbSQL.appendAND().append("YFS_INVENTORY_SUPPLY.").appendString("SHIPNODE_KEY", "=", sShipNode);


		if(!YFCCommon.equals(eRootElem.getAttribute("SynchNonOnHandInventory"),"Y")) {
			sbSQL.appendAND().append("YFS_INVENTORY_SUPPLY.").appendYDate("ETA","=", YDate.getLowDate());	
		}

		if (!supplyTypesList.isEmpty()) {
       		sbSQL.appendAND().appendStringForIN("YFS_INVENTORY_SUPPLY.SUPPLY_TYPE", (String[])((String[])supplyTypesList.toArray(new String[supplyTypesList.size()])));
       	}
        return sbSQL;
    }


    /**
     * Applies the differences and/or raises the mismatch events for the mismatched supplies of each item
     * and returns the supplies that could not be processed, keyed by inventory item
     *
     * @param oEnv
     * @param mItemMismatchSupplyMap
     * @param eRootElem
     * @return
     */
    private Map processMismatchSupplies(YFSContext oEnv, Map mItemMismatchSupplyMap, YFCElement eRootElem)
    {
        // Stays null when nothing is handed back, which the callers test for before merging.
        Map mItemUnProcessMismatchSupplies = null;

        //If Attribute DoNotProcessMismatches=true then return mapped itemInvMismatch records, keyed by inventory item
        if (YFCCommon.equals(eRootElem.getAttribute("DoNotProcessMismatches"), "Y"))
        {
            // In this mode nothing is adjusted and no events are raised. Every mismatch is
            // returned as unprocessed, re-keyed from the item key string to the cached
            // YFS_Inventory_Item.
            Map mItemMismatchSupplies = new HashMap();
            Iterator iKeys = mItemMismatchSupplyMap.keySet().iterator();
            while (iKeys.hasNext())
            {
                String sKey = (String)iKeys.next();
                mItemMismatchSupplies.put(((INVTransactionCache)oEnv.getTransactionCache("INV")).getInventoryItem(oEnv, sKey), mItemMismatchSupplyMap.get(sKey));
            }
            return mItemMismatchSupplies;
        }

        //Get the following flags required for processing mismatches
        boolean bApplyDiff          = eRootElem.getBooleanAttribute("ApplyDifferences");


        // The reason defaults apply separately, so a code given without text still gets the
        // default text.
        String sReasonCode = eRootElem.getAttribute("ReasonCode");
        String sReasonText = eRootElem.getAttribute("ReasonText");

        if(YFCCommon.isVoid(sReasonCode))
            sReasonCode = "Inventory_Mismatch";
        if(YFCCommon.isVoid(sReasonText))
            sReasonText = "Inventory_Mismatch";

        YFSEventManager oEventManager = new YFSEventManager();
        // The event check and the template fetch happen once per batch. A configured event without
        // a template fails the batch here, before any item is processed.
        boolean bRaiseMismatchEvent = oEventManager.isRaiseEventReqd(oEnv, "INVENTORY_CHANGE", "ON_INV_MISMATCH");
        YFCElement eMismatchTemplate=null;
        if(bRaiseMismatchEvent)
            eMismatchTemplate = getEventTemplate(oEnv, "INVENTORY_CHANGE", "ON_INV_MISMATCH");

        Set colInvItemKey = mItemMismatchSupplyMap.keySet();
        Iterator i = colInvItemKey.iterator();

        while (i.hasNext())
        {
            String sInvItemKey = (String)i.next();

            List colMismatchSupplyList = (List)mItemMismatchSupplyMap.get(sInvItemKey);
            // The item comes from the INV transaction cache of the caller's context.
            YFS_Inventory_Item oInvItem = ((INVTransactionCache)oEnv.getTransactionCache("INV")).getInventoryItem(oEnv, sInvItemKey);
            //Process each record with appropriate Availability Manager inventory transaction handler.
            List colUnprocessedSupplyList = null;


            if(bApplyDiff){
                // Process the supplies and raise event for the successful ones. Return the list of unprocessed supplies
                colUnprocessedSupplyList = processMismatchSuppliesForItem(oEnv, oInvItem, colMismatchSupplyList, sReasonCode, sReasonText, bRaiseMismatchEvent, eRootElem, oEventManager, eMismatchTemplate);
            }
            else
            {
                //Differences are not applied, only raise the mismatch event
                if(bRaiseMismatchEvent && colMismatchSupplyList.size()>0)
                    raiseOnInvMismatchEvents(oEnv, eRootElem, oInvItem, colMismatchSupplyList, oEventManager, eMismatchTemplate);
            }

            if(colUnprocessedSupplyList!=null){
                if(mItemUnProcessMismatchSupplies==null)
                    mItemUnProcessMismatchSupplies = new HashMap();

                // Keys change from item key strings to item objects, which is what
                // getSyncLoadedInventoryXML iterates over.
                mItemUnProcessMismatchSupplies.put(oInvItem, colUnprocessedSupplyList);
            }
        }

        return mItemUnProcessMismatchSupplies;
    }

    /**
     * Adjusts the inventory by the differences of the item's mismatched supplies in a new transaction.
     * Returns all the supplies of the item if the transaction failed, otherwise null.
     *
     * @param oEnv
     * @param oInvItem
     * @param colMismatchSupplyList
     * @param sReasonCode
     * @param sReasonText
     * @param bRaiseMismatchEvent
     * @param eRootElem
     * @param oEventManager
     * @param eMismatchTemplate
     * @return
     */
    private List processMismatchSuppliesForItem(YFSContext oEnv, YFS_Inventory_Item oInvItem, List colMismatchSupplyList,
        String sReasonCode, String sReasonText, boolean bRaiseMismatchEvent,
        YFCElement eRootElem, YFSEventManager oEventManager, YFCElement eMismatchTemplate)
    {
        // All adjustments of an item and its mismatch event share one side transaction. Either
        // everything is committed, or on any exception everything is rolled back and the whole
        // list is returned. Example: with three supplies where the second adjustment fails, all
        // three come back as unprocessed and none is applied.
        List colUnprocessedSupplyList = null;
        YFSContext newCtx=null;
		Object[] pair = null;
		String classMethodName="INVManageInventoryMismatch.processMismatchSuppliesForItem";
		try
        {
            try
            {
                pair = YSCMultiSchemaHelper.ConnectionHelper.getNewContext(oEnv, classMethodName);
                newCtx = (YFSContext)pair[0];


                Iterator i = colMismatchSupplyList.iterator();
                while (i.hasNext())
                {

                    cat.beginTimer("processMismatchSupplie");

                    YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply)i.next();
                    // The supply object is rebound to the side context, so the work done through
                    // it joins that transaction.
                    oSupply.setDBContext(newCtx);
                    YFS_INVENTORY_UPDATE_STRUCT stUpd = new YFS_INVENTORY_UPDATE_STRUCT();

                    stUpd.sShipNode = oSupply.getShipnode_Key();

                    // The main struct is built from the item plus this supply's segment, node and
                    // ship-by date. The item's organization code is passed in both organization
                    // positions.
                    stUpd.oInv = INVFactory.getInstance().getAvailabilityManager().getInvMainStruct(newCtx, oInvItem.getItem_Id(), oInvItem.getUom(), oInvItem.getProduct_Class(),
                                                                                                    oSupply.getSegment(), oSupply.getSegment_Type(), oSupply.getShipnode_Key(),
                                                                                                    oSupply.getShip_By_Date(), oInvItem.getOrganization_Code(), null, oInvItem.getOrganization_Code(), null);

                    stUpd.oInv.sInventoryItemKey = oInvItem.getInventory_Item_Key();
                    stUpd.oInv.bAlwaysLocks = true;
                    cat.debug("oInv.bAlwaysLocks = true");
                    // The adjustment moves supply by the diff: a negative diff lowers it and a
                    // positive diff raises it.
                    stUpd.sAdjustmentType = "ADJUSTMENT";
                    stUpd.dQuantity = oSupply.getDiffQty();
                    if (YFCUtils.isVoid(oSupply.getSupply_Type()))
                            oSupply.setSupply_Type("ONHAND");
                    stUpd.oPassedToSupply = oSupply;
                    // The supply's own quantity is overwritten with the diff before the object is
                    // passed on. The actual and expected values stay on their separate fields and
                    // remain available to the output.
                    stUpd.oPassedToSupply.setQuantity(stUpd.dQuantity);
                    stUpd.oPassedToTagInfo=oSupply.getTag();
                    stUpd.sReasonCode=sReasonCode;
                    stUpd.sReasonText=sReasonText;
                    YFSInventoryUpdateImpl.getInstance().adjustInventory(newCtx, stUpd);

                    // Only tagged supplies have their tag reloaded after the adjustment, ahead of
                    // building the event and output XML.
                    if(!YFCCommon.isVoid(oSupply.getInventory_Tag_Key()))
                        oSupply.reloadTag();
                    cat.endTimer("processMismatchSupplie");

                }

                // The event is raised inside the side transaction before the commit, using newCtx.
                // A failure while raising it rolls back this item's adjustments as well.
                if(bRaiseMismatchEvent && colMismatchSupplyList.size()>0)
                    raiseOnInvMismatchEvents(newCtx, eRootElem, oInvItem, colMismatchSupplyList, oEventManager, eMismatchTemplate);

                //Commit
                newCtx.commit();
            }
            catch (Exception ex)
            {
                //On error mark all the supplies of the item as unprocessed and roll back the transaction
                if (colUnprocessedSupplyList == null)
                    colUnprocessedSupplyList = new ArrayList();

                colUnprocessedSupplyList.addAll(colMismatchSupplyList);

                try {
                    newCtx.rollback();
                }
                catch (Exception e){
                    throw new YFCException(e);
                }
            }
        }
        finally
        {
            YSCMultiSchemaHelper.ConnectionHelper.removePartitionFromContext(pair,classMethodName);
            try {
                // The side context is closed only when it is not the caller's own, as in
                // executeSQLAndCommit.
                if (newCtx != oEnv) {
                    newCtx.close();
                    if( cat.isDebugEnabled() ) {
                        cat.debug("Closed the new Environment");
                    }
                }
            }
            catch (Exception e){
                throw new YFCException(e);
            }
        }

        return colUnprocessedSupplyList;
    }

    /**
     * Marks the item's ON_HOLD control at the supply's node as having an incorrect picture until
     * the organization's till date, then saves it through manageInventoryNodeControl. The item
     * comes from the supply itself, or from the INV transaction cache when none is attached.
     */
    private void insertInventoryNodeControl(YFSContext oEnv, YFS_Inventory_Supply oSupply)
    {
        YFS_Inventory_Item oInvItem = oSupply.getInventory_Item();

        if(YFCObject.isVoid(oInvItem))
            oInvItem = ((INVTransactionCache)oEnv.getTransactionCache("INV")).getInventoryItem(oEnv, oSupply.getInventory_Item_Key());

        INVInventoryNodeControlManager oInvNodeCtrlMrg = INVFactory.getInstance().getInventoryNodeControlManager();
        YFS_Inventory_Node_Control oInvNodeCtrl = oInvNodeCtrlMrg.getInventoryNodeControl(oEnv, oInvItem.getOrganization_Code(), oSupply.getShipnode_Key(), oInvItem.getItem_Id(), oInvItem.getUom(), oInvItem.getProduct_Class(), "ON_HOLD");

        oInvNodeCtrl.setInventoryPictureCorrect(false);

        oInvNodeCtrl.setInv_Picture_Incorrect_Till_Date(getInvPicIncorrectTillDate(oEnv, oInvItem.getOrganization_Code()));

        oInvNodeCtrlMrg.manageInventoryNodeControl(oEnv, oInvNodeCtrl);
    }

    /**
     * Returns the event template for the given transaction and event
     *
     * @param oEnv
     * @param sTranID
     * @param sEventID
     * @return
     */
    private static YFCElement getEventTemplate(YFSContext oEnv, String sTranID, String sEventID)
    {
        // An empty map is passed for the event data. A missing template raises YFS10379 with the
        // transaction and event IDs attached.
        YFCDocument templateDoc = YCPTemplateManager.getInstance().getEventTemplate(oEnv, sTranID, sEventID, new HashMap());
        if (templateDoc == null) {
            YFCException ex = new YFCException ("YFS10379");
            ex.setAttribute ("TransactionId", sTranID);
            ex.setAttribute ("EventId", sEventID);
            throw ex;
        }
        YFCElement eTemplate = templateDoc.getDocumentElement();

        return eTemplate;
    }

    /**
     * Builds one Item document per inventory item, with one Supply child per mismatched supply,
     * and raises ON_INV_MISMATCH once for it. When RemoveInventoryNodeControl is set without
     * ApplyDifferences, the ON_HOLD control is marked again for each supply before that supply is
     * written. Several supplies at one node therefore update the same control more than once.
     */
    private void raiseOnInvMismatchEvents(YFSContext oEnv, YFCElement eRootElem, YFS_Inventory_Item oInvItem,
                                          List colMismatchSupplyList, YFSEventManager oEventManager, YFCElement eTemplateElem) {

        cat.beginTimer("raiseOnInvMismatchEvents");


        YFCElement eOutRootElem = getPublishRootElem(oEnv, eRootElem, oInvItem, eTemplateElem, "Item");
        YFCElement eSuppliesTemplateElem = (eTemplateElem != null)?eTemplateElem.getChildElement("Supplies"):null;
        YFCElement eSupplyTemplateElem = (eSuppliesTemplateElem != null)?eSuppliesTemplateElem.getChildElement("Supply"):null;

        YFCElement eOutSuppliesElem = eOutRootElem.createChild("Supplies");

        // RemoveInventoryNodeControl is copied onto the event only when it is true, whatever the
        // template says.
        if (eRootElem.getBooleanAttribute("RemoveInventoryNodeControl")) {
            eOutRootElem.setAttribute("RemoveInventoryNodeControl", eRootElem.getAttribute("RemoveInventoryNodeControl"));
        }

        Iterator i = colMismatchSupplyList.iterator();
        while (i.hasNext()) {
            YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply)i.next();

            if(eRootElem.getBooleanAttribute("RemoveInventoryNodeControl") && !eRootElem.getBooleanAttribute("ApplyDifferences"))
                insertInventoryNodeControl(oEnv, oSupply);

            // The supply XML carries the actual, expected and changed quantities from the
            // comparison.
            YFCElement eOutSupplyElem = getSupplyXML(oEnv, oSupply, eOutRootElem.getOwnerDocument(),eSupplyTemplateElem, "Supply");
            eOutSuppliesElem.appendChild(eOutSupplyElem);
        }

        oEventManager.raiseEvent(oEnv, new HashMap(), YCPUtils.getNewDocumentFor(eOutRootElem), "INVENTORY_CHANGE", "ON_INV_MISMATCH", null);

        cat.endTimer("raiseOnInvMismatchEvents");
    }

   /**
    * Creates a new document with the given root name and copies root-level attributes from the
    * input, plus item identity when oInvItem is given. A null template, or one without attributes,
    * includes every attribute; otherwise only the ones the template names are included. Values are
    * copied as received, so the Inventory_Mismatch reason defaults used during processing do not
    * appear here.
    */
   private YFCElement getPublishRootElem( YFSContext oEnv, YFCElement eRootElem, YFS_Inventory_Item oInvItem, YFCElement eTemplateElem, String sRootElemName)
   {
        //Output Doc
        YFCDocument oPublishDoc = YFCDocument.createDocument(sRootElemName);
        YFCElement eOutRootElem= oPublishDoc.getDocumentElement();

        boolean includeAll = false;
        Map amap = (eTemplateElem == null ? null : eTemplateElem.getAttributes());
        if (amap == null || amap.size() == 0) {
            includeAll = true;
        }

        if (includeAll || eTemplateElem.hasAttribute("YantraMessageGroupID")) {
            eOutRootElem.setAttribute("YantraMessageGroupID", eRootElem.getAttribute("YantraMessageGroupID"));
        }
        if (includeAll || eTemplateElem.hasAttribute("ShipNode")) {
            eOutRootElem.setAttribute("ShipNode", eRootElem.getAttribute("ShipNode"));
        }
        if (includeAll || eTemplateElem.hasAttribute("ApplyDifferences")) {
            eOutRootElem.setAttribute("ApplyDifferences", eRootElem.getAttribute("ApplyDifferences"));
        }
        if (includeAll || eTemplateElem.hasAttribute("CompleteInventoryFlag")) {
            eOutRootElem.setAttribute("CompleteInventoryFlag", eRootElem.getAttribute("CompleteInventoryFlag"));
        }
        if (includeAll || eTemplateElem.hasAttribute("ReasonCode")) {
            eOutRootElem.setAttribute("ReasonCode", eRootElem.getAttribute("ReasonCode"));
        }
        if (includeAll || eTemplateElem.hasAttribute("ReasonText")) {
            eOutRootElem.setAttribute("ReasonText", eRootElem.getAttribute("ReasonText"));
        }

        if (oInvItem != null) {

            if (includeAll || eTemplateElem.hasAttribute("InventoryOrganizationCode")) {
                eOutRootElem.setAttribute("InventoryOrganizationCode", oInvItem.getOrganization_Code());
            }
            if (includeAll || eTemplateElem.hasAttribute("ItemID")) {
                eOutRootElem.setAttribute("ItemID", oInvItem.getItem_Id());
            }
            if (includeAll || eTemplateElem.hasAttribute("UnitOfMeasure")) {
                eOutRootElem.setAttribute("UnitOfMeasure", oInvItem.getUom());
            }
            if (includeAll || eTemplateElem.hasAttribute("ProductClass")) {
                eOutRootElem.setAttribute("ProductClass", oInvItem.getProduct_Class());
            }
        }

        return eOutRootElem;
   }

   /**
    * The Inventory root gets an UnprocessedItems element when there is no template or the template
    * includes one. Each item becomes an element shaped by the InventoryItem template, holding a
    * Supplies list. With a template that lacks UnprocessedItems, unprocessed supplies are left out
    * even when some exist.
    */
   private YFCElement getSyncLoadedInventoryXML(YFSContext oEnv, YFCElement eRootElem, Map mItemUnProcessMismatchSupplies, YFCElement eTemplateElem)
   {
       YFCElement eOutRootElem= getPublishRootElem(oEnv, eRootElem, null, eTemplateElem, "Inventory");

       YFCElement eUnprocessedItemsTemplateElem = (eTemplateElem != null)?eTemplateElem.getChildElement("UnprocessedItems"):null;
       YFCElement eOutUnprocessedItemsElem = null;

       if(eTemplateElem==null || eUnprocessedItemsTemplateElem!=null)
           eOutUnprocessedItemsElem = eOutRootElem.createChild("UnprocessedItems");

       if (mItemUnProcessMismatchSupplies != null && eOutUnprocessedItemsElem!=null) {

           YFCElement eItemTemplateElem = (eUnprocessedItemsTemplateElem != null)?eUnprocessedItemsTemplateElem.getChildElement("InventoryItem"):null;
           YFCElement eSuppliesTemplateElem = (eItemTemplateElem != null)?eItemTemplateElem.getChildElement("Supplies"):null;
           YFCElement eSupplyTemplateElem = (eSuppliesTemplateElem != null)?eSuppliesTemplateElem.getChildElement("Supply"):null;


           Set colInvItems = mItemUnProcessMismatchSupplies.keySet();
           Iterator i = colInvItems.iterator();
           while (i.hasNext()) {
               YFS_Inventory_Item oInvItem = (YFS_Inventory_Item)i.next();

               // oInvItem.getXML renders the item with the InventoryItem template found under
               // UnprocessedItems.
               YFCElement eItemElem = oInvItem.getXML(eOutRootElem.getOwnerDocument(), eItemTemplateElem);
               eOutUnprocessedItemsElem.appendChild(eItemElem);

               YFCElement eOutSuppliesElem = eItemElem.createChild("Supplies");

               List colUnprocessedSuppliesList = (List)mItemUnProcessMismatchSupplies.get(oInvItem);

               Iterator j = colUnprocessedSuppliesList.iterator();
               while(j.hasNext()){
                   YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply)j.next();

                   YFCElement eSupplyElem = getSupplyXML(oEnv, oSupply, eOutRootElem.getOwnerDocument(), eSupplyTemplateElem, "Supply");
                   eOutSuppliesElem.appendChild(eSupplyElem);
               }
           }
       }

       return eOutRootElem;
   }

   /**
    * Adds ActualQuantity, ExpectedQuantity and ChangedQuantity from the comparison to the
    * templated supply XML. ChangedQuantity is the diff, so live 10 against staged 7 shows -3. The
    * empty-template rule matches getPublishRootElem.
    */
   private YFCElement getSupplyXML(YFSContext oEnv, YFS_Inventory_Supply oSupply, YFCDocument doc, YFCElement template, String elementName) {

       YFCElement root = oSupply.getXML(doc, template, elementName);

       boolean includeAll = false;
       Map amap = (template == null ? null : template.getAttributes());
       if (amap == null || amap.size() == 0) {
           includeAll = true;
       }

       if (includeAll || template.hasAttribute("ActualQuantity")) {
           root.setAttribute("ActualQuantity", oSupply.getActualQty());
       }
       if (includeAll || template.hasAttribute("ExpectedQuantity")) {
           root.setAttribute("ExpectedQuantity", oSupply.getExpectedQty());
       }
       if (includeAll || template.hasAttribute("ChangedQuantity")) {
           root.setAttribute("ChangedQuantity", oSupply.getDiffQty());
       }

       return root;
   }


    /**
     * Standalone runner: builds a context, parses a sync input file from a fixed local path, runs
     * syncLoadedInventory, prints the output root and commits.
     */
    public static void main(String[] args)
	throws Exception
	{
		YFSContext oEnv = null;
		oEnv = new YCPContext ( "sampleuser", "sampleuser" );

		YFCDocument doc = null;

		File x = new File("c:/DanubeSP2/XMLs/YFS_syncLoadedInventory_input.xml");

		FileReader xml = new FileReader(x);
		doc = YFCDocument.parse(xml);

		com.pelmevel.inv.business.inventory.INVManageInventoryMismatch oObj = new INVManageInventoryMismatch();
		YFCDocument outDoc = oObj.syncLoadedInventory(oEnv,doc);
		System.out.println("OUTPUT: "+ outDoc.getDocumentElement());
		// The commit is needed because the lock, activity insert and control deletion run on the
		// caller's context, and syncLoadedInventory never commits that context itself.
		oEnv.commit();
	}
}
