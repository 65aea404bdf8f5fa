/*
 * Lists, looks up, creates and flags global serial-number records for inventory items.
 * getSerialList fills in the inventory organization of an InventoryItem child and runs a before
 * extension point. When SerialNo is given, it builds a CASE clause that matches the serial against
 * the primary and nine secondary serial columns. getSerialNum fills item details from the
 * inventory item, then tries the per-context cache, the primary key, a where-clause query and a
 * subquery by item, unit and organization, creating an instance when allowed.
 * recordSerialInventory builds on getSerialNum to persist the At_Node flag, and
 * getTagDetailsForSerial runs getSerialList and returns the single match's trimmed TagDetail
 * element.
 */
package com.pelmevel.inv.business.serial;

import com.pelmevel.inv.customdb.YFS_Global_Serial_NumImpl;
import com.pelmevel.shared.dbclasses.YFS_Global_Serial_NumDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbi.YFS_Global_Serial_Num;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFSGlobalSerialManagerIntrfc;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ycp.struct.YCPGenericInputStruct;
import com.pelmevel.ycp.core.YCPExtensionPointRegistry;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.PLTQueryBuilderHelper;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNodeList;
import com.pelmevel.yfc.entityapi.YFCEntityApiImpl;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;

import java.util.List;

/**
 * This class manages the Serial Inventory records.
 */
@SuppressWarnings("unchecked")
public class YFSGlobalSerialManager implements YFSGlobalSerialManagerIntrfc {

	/**
	 * Logger shared by all instances; getSerialNum uses it to write the incoming element at
	 * verbose level.
	 */
	private static YFCLogCategory _cat = YFCLogCategory.instance(YFSGlobalSerialManager.class.getName());


    /**
     * This API returns all the serial numbers based on the input criteria.
     *
     */
    public YFCDocument getSerialList(YFSContext oEnv, YFCDocument inDoc) {
        // A null document and a document without a root element both raise YCP0042 before any
        // lookup or extension runs.
        if (inDoc == null) {
    		throw new YFCException("YCP0042");
        }
        YFCElement inElem = inDoc.getDocumentElement();
        if (inElem == null) {
    		throw new YFCException("YCP0042");			
        }
        YFCElement invItemElem = inElem.getChildElement("InventoryItem");
        // The organization is resolved only when an InventoryItem child exists and its
        // InventoryOrganizationCode is empty. For example, OrganizationCode "X" becomes
        // CallingOrganizationCode "X"; if the organization record for "X" has an inventory
        // organization, it is written to InventoryOrganizationCode, otherwise the attribute stays
        // unset.
        if(!YFCObject.isNull(invItemElem)) {
	        //If InventoryItem.InventoryOrgnaizationCode is null and InventoryItem.OrganizationCode is not null, 
	        if(YFCObject.isVoid(invItemElem.getAttribute("InventoryOrganizationCode"))) {
	            //first, copy InventoryItem.OrgnaziationCode to InventoryItem.CallingOrganizationCode.
	            if (!YFCObject.isVoid(invItemElem.getAttribute("OrganizationCode"))) {
	                invItemElem.setAttribute("CallingOrganizationCode", invItemElem.getAttribute("OrganizationCode"));
	            }
	            //second, call service getInventoryOrganizationCode() to shunt into InventoryItem.InventoryOrganizationCode.
	            if (!YFCObject.isVoid(invItemElem.getAttribute("CallingOrganizationCode"))) {
	                String sInvOrg = getInventoryOrganizationCode(oEnv, invItemElem.getAttribute("CallingOrganizationCode"));
	                if (!YFCObject.isVoid(sInvOrg)) {
	                    invItemElem.setAttribute("InventoryOrganizationCode", sInvOrg);
	                }
	            }
	        }
        }
		// SerialNo is taken off the element before the extension and the list call see it, and is
		// matched instead by the CASE clause built below.
		String sSerialNo = inElem.removeAttribute("SerialNo");
		
		YCPExtensionPointRegistry epr = YCPExtensionPointRegistry.getInstance();
		YCPGenericInputStruct inputStruct = new YCPGenericInputStruct();
		inputStruct.setInputElement(inElem);
		inputStruct.setError(false);
		// The extension receives the same element object that is later passed to list, so
		// attributes it changes on that element reach the query.
		epr.invokeExtensions(oEnv, "com.pelmevel.yim.ep.beforegetSerialList", inputStruct);
		YFS_Global_Serial_NumDBHome dbHomeInstance = YFS_Global_Serial_NumDBHome.getInstance();

		PLTQueryBuilder serialNumQryBuilder = PLTQueryBuilderHelper
				.createPLTQueryBuilderWithoutWhere();

		if (!YFCCommon.isVoid(sSerialNo)) {
			serialNumQryBuilder.disablePreparedStatement();

			// The appended clause reads "AND ( 1=CASE WHEN <table>.SERIAL_NO = s THEN 1 WHEN
			// <table>.SECONDARY_SERIAL_1 = s THEN 1 ... ELSE 0 END )". A row qualifies when any
			// one of the ten columns equals the serial.
			serialNumQryBuilder.appendAND().appendOpenParenthesis();
			serialNumQryBuilder.append(" 1=CASE ");
			serialNumQryBuilder.append(" WHEN ");
			serialNumQryBuilder.appendString(dbHomeInstance.getTableCode()
					+ ".SERIAL_NO", "=", sSerialNo);
			serialNumQryBuilder.append(" THEN 1 ");

			// i runs from 1 to 9, so nine WHEN branches are added, for SECONDARY_SERIAL_1 through
			// SECONDARY_SERIAL_9.
			for (int i = 1; i < 10; i++) {
				appendSqlCondWhenThenForSecondarySerial(i, sSerialNo, serialNumQryBuilder);
			}
			serialNumQryBuilder.append(" ELSE 0 END ").appendCloseParenthesis();
		}

		// The output template is resolved for the "getSerialList" API using the caller's document,
		// before SerialNo is consulted again.
		YFCDocument templateDoc = YCPTemplateManager.getInstance().getTemplateDocument(oEnv, "getSerialList", inDoc);

		YFCEntityApiImpl oYFCEntityApiImpl = null;
		try {
			// NoSuchMethodException from building the entity API is rethrown wrapped in a
			// YFCException.
			oYFCEntityApiImpl = new YFCEntityApiImpl(dbHomeInstance, YFS_Global_Serial_NumImpl.class);
		} catch (NoSuchMethodException e) {
			throw new YFCException(e);
		}
		YCPTemplateManager.getInstance().setEntityTemplate(oEnv, "getSerialList", inDoc, "listSerial");
		YFCDocument outDoc = YFCDocument.createDocument();
		outDoc.setLocale(oEnv.getYFCLocale());
		// Without a SerialNo, the builder has had no condition appended, so only the attributes of
		// the element restrict the list.
		oYFCEntityApiImpl.list(oEnv, inElem, templateDoc.getDocumentElement(), outDoc, serialNumQryBuilder.getWhereClause());
		return outDoc;
    }

	/**
	 * Adds one "WHEN <table>.SECONDARY_SERIAL_<i> = serialNo THEN 1" branch. The caller must
	 * already have opened the CASE and must close it with ELSE and END.
	 */
	private void appendSqlCondWhenThenForSecondarySerial(int i, String serialNo, PLTQueryBuilder serialNumQryBuilder){

		serialNumQryBuilder.append(" WHEN ");
		serialNumQryBuilder.appendString(
				YFS_Global_Serial_NumDBHome.getInstance().getTableCode() + ".SECONDARY_SERIAL_" + i, "=",
				serialNo);
		serialNumQryBuilder.append(" THEN 1 ");
	}

    /**
     * Returns an empty string when no organization has the given code, or the record's inventory
     * organization code otherwise. The caller skips empty results.
     */
    private String getInventoryOrganizationCode(YFSContext sEnv, String sOrgCode) {
        String sInvOrg = "";
        YFCDocument orgDoc = YFCDocument.createDocument("Organization");
        YFCElement orgElem = orgDoc.getDocumentElement();
        orgElem.setAttribute("OrganizationCode", sOrgCode);
        YFS_Organization oOrg = YFS_OrganizationDBHome.getInstance().selectWithKey(sEnv, orgElem);
        if(oOrg != null) {
            sInvOrg =  oOrg.getInventory_Organization_Code();
        }
        return sInvOrg;
    }

     

    /**
     *Mark Serialized Inventory At Node
     * 
     */
    public YFS_Global_Serial_Num recordSerialInventory(YFSContext oEnv, YFCElement serialElement) {
        // Delegates with the at-node flag set to true.
        return recordSerialInventory(oEnv, serialElement, true);
    }
     /**
     * Looks up the inventory item for the item attributes of the element.
     */
    private YFS_Inventory_Item getInventoryItem(YFSContext ctx, YFCElement eItemInv) {

        // The key is built from ItemID, OrganizationCode, ProductClass and UnitOfMeasure. Unlike
        // the three-argument overload, this one never calls lockInventoryItem, so a missing item
        // is not created here.
        YFS_INVENTORY_MAIN_STRUCT oInvMain = new YFS_INVENTORY_MAIN_STRUCT();
        oInvMain.sItemId = eItemInv.getAttribute("ItemID");
        oInvMain.sOrganizationCode = eItemInv.getAttribute("OrganizationCode");
        oInvMain.sProductClass = eItemInv.getAttribute("ProductClass");
        oInvMain.sUOM = eItemInv.getAttribute("UnitOfMeasure");

        /* we do not do a lockinventoryitem here*/
        YFS_Inventory_Item oInvItem = INVFactory.getInstance().getAvailabilityManager().getInventoryItem(ctx,
                oInvMain);

        return oInvItem;
    }
    
     /**
     * Looks up the inventory item for the item attributes of the element,
     * creating it if required.
     */
    private YFS_Inventory_Item getInventoryItem(YFSContext ctx, YFCElement eItemInv, boolean createIfRequired) {
        YFSAvailabilityManager oAvail = INVFactory.getInstance().getAvailabilityManager();
        YFS_INVENTORY_MAIN_STRUCT oInvMain = new YFS_INVENTORY_MAIN_STRUCT();
        oInvMain.sItemId = eItemInv.getAttribute("ItemID");
        oInvMain.sOrganizationCode = eItemInv.getAttribute("OrganizationCode");
        oInvMain.sProductClass = eItemInv.getAttribute("ProductClass");
        oInvMain.sUOM = eItemInv.getAttribute("UnitOfMeasure");

        YFS_Inventory_Item oInvItem = oAvail.getInventoryItem(ctx, oInvMain);
        // When the first lookup fails and creation is allowed, lockInventoryItem is called with
        // the same key and the lookup is repeated. If the second lookup also finds nothing, null
        // is returned.
        if (oInvItem == null && createIfRequired) {
            // if the inventory item is not possible to find then we have to create a new one
            oAvail.lockInventoryItem(ctx, oInvMain);
            oInvItem = oAvail.getInventoryItem(ctx, oInvMain);
        }

        return oInvItem;
    }

    /**
     *Get The correct Serial Num.
     * 
     */
    public YFS_Global_Serial_Num getSerialNum(YFSContext oEnv, YFCElement serialElement) {
        // Delegates with creation enabled.
        return getSerialNum(oEnv,serialElement,true);
    }
    
    @Override
    public YFS_Global_Serial_Num getSerialNum(YFSContext oEnv, YFCElement serialElement, boolean bCreate) {
		YCPExtensionPointRegistry epr = YCPExtensionPointRegistry.getInstance();
		YCPGenericInputStruct inputStruct = new YCPGenericInputStruct();
		inputStruct.setInputElement(serialElement);
		inputStruct.setError(false);
		// The extension runs first, so it can adjust the element before any attribute is read.
		epr.invokeExtensions(oEnv, "com.pelmevel.yim.ep.beforegetGlobalSerialNum", inputStruct);
		_cat.verbose("serialElement : "+serialElement);
        
	    // Without an InventoryItemKey, the item is found or created from the element's item
	    // attributes and its key is written back onto the element. The cache, key and where-clause
	    // lookups below rely on that key.
	    if (YFCObject.isVoid(serialElement.getAttribute("InventoryItemKey"))) {
		    YFS_Inventory_Item oInvItem = getInventoryItem(oEnv, serialElement, true);
		    serialElement.setAttribute("InventoryItemKey",oInvItem.getInventory_Item_Key());
	    }
        if (!YFCObject.isVoid(serialElement.getAttribute("InventoryItemKey"))) {
            YFSAvailabilityManager availMgr = INVFactory.getInstance().getAvailabilityManager();
            // ItemID and UnitOfMeasure are filled only when empty, but OrganizationCode is always
            // replaced with the item's organization.
            YFS_Inventory_Item oInvItem = availMgr.getInventoryItem(oEnv, serialElement.getAttribute("InventoryItemKey"));
            if (!YFCObject.isVoid(oInvItem)) {
                if (YFCObject.isVoid(serialElement.getAttribute("ItemID"))) {
                    serialElement.setAttribute("ItemID",oInvItem.getItem_Id());
                }
                if (YFCObject.isVoid(serialElement.getAttribute("UnitOfMeasure"))) {
                    serialElement.setAttribute("UnitOfMeasure",oInvItem.getUom());
                }
                serialElement.setAttribute("OrganizationCode",oInvItem.getOrganization_Code());
            }
        }
        YFS_Global_Serial_Num oSerial = null;
        // A cache hit is returned at once, without a database call and without adding it to the
        // cache again.
        oSerial = INVFactory.getCache(oEnv).getGlobalSerialNumFromCache(oEnv, serialElement.getAttribute("InventoryItemKey"), serialElement.getAttribute("InventoryItemKey"), serialElement.getAttribute("SerialNo"));
        if(oSerial != null) {
            return oSerial;
        }
        // The lookup order is primary key first, then a where clause built from the element's
        // attributes.
        oSerial = YFS_Global_Serial_NumDBHome.getInstance().selectWithKey(oEnv, serialElement);
        if(oSerial ==  null) {
                PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Global_Serial_NumDBHome.getInstance());
                qBldr.appendQueryBuilder(YFS_Global_Serial_NumDBHome.getInstance().getWhereClausePS(serialElement));
                List serials = YFS_Global_Serial_NumDBHome.getInstance().listWithWhere(oEnv, qBldr,2);
                // The fallback query, serial plus an item, unit and organization subquery, runs
                // only when the where-clause query found nothing, no GlobalSerialKey is given, and
                // SerialNo, ItemID, UnitOfMeasure and OrganizationCode are all set.
                if(serials.size() == 0 && YFCObject.isVoid(serialElement.getAttribute("GlobalSerialKey"))&& !YFCObject.isVoid(serialElement.getAttribute("SerialNo")) 
                		&& !YFCObject.isVoid(serialElement.getAttribute("ItemID")) && !YFCObject.isVoid(serialElement.getAttribute("UnitOfMeasure"))
                		&& !YFCObject.isVoid(serialElement.getAttribute("OrganizationCode"))) {
                	PLTQueryBuilder bldr = getGlobalSerialNumListWC(serialElement);
                	serials = YFS_Global_Serial_NumDBHome.getInstance().listWithWhere(oEnv, bldr,1); 
                }
                // The outcome depends on the row count. Zero rows with bCreate gives a new
                // instance read from the element, which is not saved here, and only when SerialNo
                // and InventoryItemKey are set and GlobalSerialKey is empty. Two or more rows
                // throw INV80_031, and exactly one row is used. Zero rows without bCreate return
                // null.
                if(serials.size() == 0 && bCreate) {	
                	if(!YFCObject.isVoid(serialElement.getAttribute("SerialNo")) && !YFCObject.isVoid(serialElement.getAttribute("InventoryItemKey")) && YFCObject.isVoid(serialElement.getAttribute("GlobalSerialKey"))) {
                    oSerial = YFS_Global_Serial_Num.newInstance(oEnv);
                    oSerial.readXML(serialElement);
                	}    
                }
                else if(serials.size() > 1) {
                    throw new YFCException("INV80_031");
                }
                else if(serials.size() == 1) {
                    oSerial = (YFS_Global_Serial_Num)serials.get(0);
                }
            
        }
        // Any record found or built is cached, including a new unsaved instance, so later calls in
        // the same context return that object.
        if(oSerial != null) {
            INVFactory.getCache(oEnv).addGlobalSerialNumToCache(oEnv, oSerial);                
        }
        return oSerial;
    }
    
    /**
     * Builds "SERIAL_NO = s AND INVENTORY_ITEM_KEY IN (SELECT INVENTORY_ITEM_KEY FROM
     * YFS_INVENTORY_ITEM WHERE ITEM_ID = i AND UOM = u AND ORGANIZATION_CODE = o)".
     */
    PLTQueryBuilder getGlobalSerialNumListWC(YFCElement serialElement) {
    	PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Global_Serial_NumDBHome.getInstance());
        qBldr.appendString("YFS_GLOBAL_SERIAL_NUM.SERIAL_NO", "=",serialElement.getAttribute("SerialNo"));
        qBldr.appendAND().append(" YFS_GLOBAL_SERIAL_NUM.INVENTORY_ITEM_KEY IN ( ");
        qBldr.append(" SELECT YFS_INVENTORY_ITEM.INVENTORY_ITEM_KEY FROM YFS_INVENTORY_ITEM ");
        qBldr.appendWHERE();
        // The current table is switched to the inventory item table while the subquery conditions
        // are appended.
        qBldr.setCurrentTable(YFS_Inventory_ItemDBHome.getInstance().getTableCode());
        qBldr.appendString("YFS_INVENTORY_ITEM.ITEM_ID","=",serialElement.getAttribute("ItemID"));
        qBldr.appendAND().appendString("YFS_INVENTORY_ITEM.UOM","=",serialElement.getAttribute("UnitOfMeasure"));
        qBldr.appendAND().appendString("YFS_INVENTORY_ITEM.ORGANIZATION_CODE","=",serialElement.getAttribute("OrganizationCode"));
        // Closes the IN list opened above, then switches the current table back to the serial
        // table for any conditions the caller appends.
        qBldr.appendCloseParenthesis();
        qBldr.setCurrentTable(YFS_Global_Serial_Num.getTableCode());
        return qBldr;
    }
    
    /**
     * Unlike getSerialNum, this runs no extension and fills no item details, and uses only the
     * cache and the primary key. When it creates a record, it saves it at once with
     * updateRecursive before caching it.
     */
    public YFS_Global_Serial_Num getSerialNumFromKey(YFSContext oEnv, YFCElement serialElement, boolean bCreate) {
        
        YFS_Global_Serial_Num oSerial = null;
        oSerial = INVFactory.getCache(oEnv).getGlobalSerialNumFromCache(oEnv, serialElement.getAttribute("InventoryItemKey"), serialElement.getAttribute("InventoryItemKey"), serialElement.getAttribute("SerialNo"));
        if (oSerial != null)
            return oSerial;
        oSerial = YFS_Global_Serial_NumDBHome.getInstance().selectWithKey(oEnv, serialElement);
        if(bCreate && oSerial ==  null) {
            oSerial = YFS_Global_Serial_Num.newInstance(oEnv);
            oSerial.readXML(serialElement);
            oSerial.updateRecursive();
        }
        if(oSerial != null) {
            INVFactory.getCache(oEnv).addGlobalSerialNumToCache(oEnv, oSerial);                
        }
        return oSerial;
    }

    /**
     *Mark Serialized Inventory At Node
     * 
     */
    public YFS_Global_Serial_Num recordSerialInventory(YFSContext oEnv, YFS_Global_Serial_Num oSerial,boolean bIsAtNode){
        // A null record is returned unchanged. Otherwise At_Node is stored as "Y" or "N" and
        // saved.
        if (oSerial != null) {
            String sIsAtNode = bIsAtNode?"Y":"N";
            oSerial.setAt_Node(sIsAtNode);
            oSerial.updateRecursive();
        }
        return oSerial;
    }
    /**
     *Mark Serialized Inventory At Node
     * 
     */
    public YFS_Global_Serial_Num recordSerialInventory(YFSContext oEnv, YFCElement serialElement,boolean bIsAtNode) {
        // The record is looked up with creation enabled and then read from the element again.
        // At_Node is set after readXML, so the flag argument overrides whatever the element
        // carries.
        YFS_Global_Serial_Num oSerial = getSerialNum(oEnv, serialElement);
        if (oSerial != null) {
            oSerial.readXML(serialElement);
            String sIsAtNode = bIsAtNode ? "Y" : "N";
            oSerial.setAt_Node(sIsAtNode);
            oSerial.updateRecursive();
        }
        return oSerial;
    }
    
    public YFCElement getTagDetailsForSerial(YFSContext oEnv, YFCElement inpElem)
    {
        // Delegates so that a serial with no match raises an error.
        return getTagDetailsForSerial(oEnv,inpElem,true);
    }
    
    public YFCElement getTagDetailsForSerial(YFSContext oEnv, YFCElement inpElem, boolean bThrowIfSerialNotFound) {
        // A new Serial query document is built, so the caller's element is not modified by
        // getSerialList. Only SerialNo, ShipNode and either InventoryItemKey or an InventoryItem
        // child are carried over.
        YFCDocument inpDoc = YFCDocument.createDocument("Serial");

        YFCElement inElem = inpDoc.getDocumentElement();
        if(!YFCObject.isVoid(inpElem.getAttribute("SerialNo")))
            inElem.setAttribute("SerialNo", inpElem.getAttribute("SerialNo"));
        if(!YFCObject.isVoid(inpElem.getAttribute("ShipNode")))
            inElem.setAttribute("ShipNode", inpElem.getAttribute("ShipNode"));
        if(!YFCObject.isVoid(inpElem.getAttribute("InventoryItemKey"))) 
            inElem.setAttribute("InventoryItemKey", inpElem.getAttribute("InventoryItemKey"));
        else if (!YFCObject.isVoid(inpElem.getAttribute("ItemID")) || !YFCObject.isVoid(inpElem.getAttribute("UnitOfMeasure")) 
                || !YFCObject.isVoid(inpElem.getAttribute("ProductClass")) || !YFCObject.isVoid(inpElem.getAttribute("OrganizationCode"))) {
            // When at least one of the four item attributes is present, all four are copied,
            // including empty ones.
            YFCElement invItemElem = inElem.createChild("InventoryItem");
            invItemElem.setAttribute("ItemID", inpElem.getAttribute("ItemID"));
            invItemElem.setAttribute("UnitOfMeasure",inpElem.getAttribute("UnitOfMeasure"));
            invItemElem.setAttribute("ProductClass",inpElem.getAttribute("ProductClass"));
            invItemElem.setAttribute("OrganizationCode",inpElem.getAttribute("OrganizationCode"));
        }
        YFCDocument serialDoc = getSerialList(oEnv, inpDoc);
        YFCElement serialListElem = serialDoc.getDocumentElement();
        YFCNodeList serialList = serialListElem.getElementsByTagName("Serial");

        if (serialList != null && serialList.getLength() !=0) {            
            // More than one match throws INV80_029. No match throws INV80_030 when
            // bThrowIfSerialNotFound is set and returns null otherwise.
            if (serialList.getLength() > 1) {
                YFCException ex = new YFCException("INV80_029");
                ex.setAttribute("SerialNo",inElem.getAttribute("SerialNo"));
                throw ex;
            }
            YFCElement serialElem = (YFCElement)serialList.item(0);
			if(serialElem!=null){
				// The result is the TagDetail child of the single match, or null when it has none.
				// Its audit and total attributes are removed from the element inside the list
				// output before it is returned.
				YFCElement serialTagElem = serialElem.getChildElement("TagDetail");
					if(serialTagElem!=null){
						removeUnwantedAttributes(serialTagElem);
	                    serialTagElem.removeAttribute("TotalDemand");
	               	    serialTagElem.removeAttribute("TotalOnhandSupply");
	                    serialTagElem.removeAttribute("TotalOtherSupply");
            	    }
				return serialTagElem;
			 }
        } else if(bThrowIfSerialNotFound) {
            YFCException ex = new YFCException("INV80_030");
            ex.setAttribute("SerialNo",inElem.getAttribute("SerialNo"));
            throw ex;
        }
        
        return null;
    }

	/**
	 * Strips the create and modify timestamp, user and program attributes and Lockid from the
	 * given element in place.
	 */
	private static void removeUnwantedAttributes(YFCElement element){
		element.removeAttribute("Createprogid");
		element.removeAttribute("Createts");
		element.removeAttribute("Createuserid");
		element.removeAttribute("Lockid");
		element.removeAttribute("Modifyprogid");
		element.removeAttribute("Modifyts");
		element.removeAttribute("Modifyuserid");
		element.removeAttribute(Integer.toString(-1));
		return;
	}
}
