/*
 * Finds, creates and updates global serial number records for inventory items, and returns the tag
 * details of a single serial. getSerialList builds a list query that matches a serial number
 * against the primary column and nine secondary serial columns, and getTagDetailsForSerial reuses
 * it and requires exactly one match. getSerialNum resolves a serial record by first filling in the
 * inventory item key, then trying the per-context cache, the primary key, the entity where clause
 * and an item/UOM/organization subquery, in that order, and can build an unsaved new record. The
 * recordSerialInventory overloads set the at-node flag to Y or N and persist the record through
 * updateRecursive.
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
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNodeList;
import com.pelmevel.yfc.entityapi.YFCEntityApiImpl;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;

import java.util.List;

/**
 * Has no instance fields, only the static logger, so all state lives in the context, the database
 * homes and the factory's per-context cache.
 */
public class YFSGlobalSerialManager implements
		YFSGlobalSerialManagerIntrfc {

	
  	private static YFCLogCategory _cat = YFCLogCategory.instance(YFSGlobalSerialManager.class.getName());

	/**
	 * Validates the input, defaults the inventory organization, runs the before-extension, then
	 * lists serial records using the template and the where clause built here. Throws YCP0042 when
	 * the document or its root element is null.
	 */
	public YFCDocument getSerialList(YFSContext oEnv, YFCDocument inDoc){
		if (inDoc == null) {
			throw new YFCException ("YCP0042");
		}
		YFCElement inElem = inDoc.getDocumentElement();
		if (inElem == null) {
			throw new YFCException ("YCP0042");
		}
		YFCElement invItemElem = inElem.getChildElement("InventoryItem");
		// The inventory organization is derived only when an InventoryItem child exists without an
		// InventoryOrganizationCode. A non-blank OrganizationCode overwrites any
		// CallingOrganizationCode before the lookup.
		if (!YFCObject.isNull(invItemElem) && YFCObject.isVoid(invItemElem.getAttribute("InventoryOrganizationCode")))
		{
			if (!YFCObject.isVoid(invItemElem.getAttribute("OrganizationCode")))
				invItemElem.setAttribute("CallingOrganizationCode", invItemElem.getAttribute("OrganizationCode"));
			if (!YFCObject.isVoid(invItemElem.getAttribute("CallingOrganizationCode"))) {
				String sInvOrg = getInventoryOrganizationCode(oEnv, invItemElem.getAttribute("CallingOrganizationCode"));
				// getInventoryOrganizationCode returns an empty string for an unknown
				// organization, and in that case the attribute stays unset.
				if (!YFCObject.isVoid(sInvOrg))
					invItemElem.setAttribute("InventoryOrganizationCode", sInvOrg);
			}
		}
		// SerialNo is taken off the input element so the entity list does not filter on it as a
		// plain column; it is matched below against every serial column instead. The removal
		// changes the caller's document as well.
		String sSerialNo = inElem.removeAttribute("SerialNo");
		YCPExtensionPointRegistry  epr = YCPExtensionPointRegistry.getInstance();
		YCPGenericInputStruct inputStruct =  new YCPGenericInputStruct();
		inputStruct.setInputElement(inElem);
		inputStruct.setError(false);
	    // Extensions see the input element without SerialNo and may change it before the query
	    // runs.
	    epr.invokeExtensions(oEnv, "com.pelmevel.yim.ep.beforegetSerialList" ,inputStruct);
		

		YFS_Global_Serial_NumDBHome dbHomeInstance = YFS_Global_Serial_NumDBHome.getInstance();
		PLTQueryBuilder serialNumQryBuilder = PLTQueryBuilderHelper.createPLTQueryBuilderWithoutWhere();
		if(!YFCCommon.isVoid(sSerialNo))  
		{
			// match the serial number against the primary or any secondary serial column
		    serialNumQryBuilder.appendAND().appendOpenParenthesis();
		    
			// Produces 1=CASE WHEN SERIAL_NO = s THEN 1 WHEN SECONDARY_SERIAL_1 = s THEN 1 ...
			// WHEN SECONDARY_SERIAL_9 = s THEN 1 ELSE 0 END, so a row matches when any one of the
			// ten columns equals the serial.
			serialNumQryBuilder.append(" 1=CASE ");
			serialNumQryBuilder.append(" WHEN ");
			serialNumQryBuilder.appendString( dbHomeInstance.getTableCode() + ".SERIAL_NO" , "=", sSerialNo);
			serialNumQryBuilder.append(" THEN 1 ");
			
			
			// i runs from 1 through 9, giving the nine secondary columns SECONDARY_SERIAL_1 to
			// SECONDARY_SERIAL_9.
			for ( int i=1; i<10; i++) {
				appendSqlCondWhenThenForSecondarySerial(i, sSerialNo, serialNumQryBuilder);
			}
			serialNumQryBuilder.append(" ELSE 0 END ").appendCloseParenthesis();
		}
		YFCDocument templateDoc = YCPTemplateManager.getInstance().getTemplateDocument(oEnv,"getSerialList",inDoc);
		YFCEntityApiImpl oYFCEntityApiImpl = null;
		try {
			oYFCEntityApiImpl = new YFCEntityApiImpl((YFCEntityDBHome)dbHomeInstance, YFS_Global_Serial_NumImpl.class);
		} catch (NoSuchMethodException e) {
			throw new YFCException(e);
		}
		YCPTemplateManager.getInstance().setEntityTemplate(oEnv,"getSerialList",inDoc,"listSerial");
	    YFCDocument outDoc = YFCDocument.createDocument();
	    //Update locale
		outDoc.setLocale(oEnv.getYFCLocale());
	    // When no SerialNo was given the builder holds no extra condition, and only the input
	    // element's attributes filter the list.
	    oYFCEntityApiImpl.list(oEnv, inElem, (YFCElement)templateDoc.getDocumentElement(), outDoc, serialNumQryBuilder.getReadableWhereClause(true));
		return outDoc;
	}

	/**
	 * Appends one WHEN branch that compares SECONDARY_SERIAL_i with the serial number. It must be
	 * called inside the CASE that getSerialList opens and closes.
	 */
	private void appendSqlCondWhenThenForSecondarySerial(int i, String serialNo , PLTQueryBuilder serialNumQryBuilder) 
	{

		serialNumQryBuilder.append(" WHEN ");
		serialNumQryBuilder.appendString( YFS_Global_Serial_NumDBHome.getInstance().getTableCode()+".SECONDARY_SERIAL_"+i , "=", serialNo);
		serialNumQryBuilder.append(" THEN 1 ");
	}

	/**
	 * Reads the organization by key and returns its inventory organization code, or an empty
	 * string when no such organization exists.
	 */
	private String getInventoryOrganizationCode (YFSContext sEnv, String sOrgCode) {
		YFCDocument orgDoc = YFCDocument.createDocument("Organization");
		YFCElement orgElem = orgDoc.getDocumentElement();
		orgElem.setAttribute ("OrganizationCode", sOrgCode);
		YFS_Organization oOrg = (YFS_Organization)YFS_OrganizationDBHome.getInstance().selectWithKey (sEnv, orgElem);
		if (oOrg != null) 
		{
			return oOrg.getInventory_Organization_Code();
		}
		return "";
	}

	/**
	 * Same as the three-argument element form with bIsAtNode true, so the serial is marked at node
	 * with Y.
	 */
	public YFS_Global_Serial_Num recordSerialInventory(YFSContext oEnv, YFCElement serialElement) {
		return recordSerialInventory(oEnv, serialElement, true);
	}

	/**
	 * Looks up the inventory item by item ID, organization, product class and unit of measure.
	 * When none exists it inserts one only if createIfRequired is set and availability for the
	 * item's inventory organization is not maintained externally. Otherwise it can return null.
	 */
	private YFS_Inventory_Item getInventoryItem ( YFSContext ctx, YFCElement eItemInv, boolean createIfRequired) {
		YFS_INVENTORY_MAIN_STRUCT oInvMain = new YFS_INVENTORY_MAIN_STRUCT();
		oInvMain.sItemId = eItemInv.getAttribute("ItemID");
		oInvMain.sOrganizationCode = eItemInv.getAttribute("OrganizationCode");
		oInvMain.sProductClass = eItemInv.getAttribute("ProductClass");
		oInvMain.sUOM = eItemInv.getAttribute("UnitOfMeasure");

		YFSAvailabilityManager oAvail = INVFactory.getInstance().getAvailabilityManager(ctx , oInvMain.sOrganizationCode);
		YFS_Inventory_Item oInvItem = oAvail.getInventoryItem(ctx,  oInvMain);
		if ( ( oInvItem == null ) && createIfRequired && ( !oAvail.isAvailabilityExternallyMaintained(ctx, oInvMain.getInvItemOrg())))
		{
			 oInvItem = INVFactory.getInstance().getInventoryUpdate(ctx, oInvMain.sOrganizationCode).insertInventoryItem(ctx,  oInvMain.sOrganizationCode,  oInvMain.sItemId,  oInvMain.sUOM,  oInvMain.sProductClass);
		}
		return oInvItem;
	}

	/**
	 * Same as getSerialNum with bCreate true.
	 */
	public YFS_Global_Serial_Num getSerialNum(YFSContext oEnv, YFCElement serialElement) {
		return getSerialNum(oEnv, serialElement, true);
	}

	/**
	 * Changes serialElement in place by filling InventoryItemKey, ItemID and UnitOfMeasure and
	 * overwriting OrganizationCode. Any record it finds or builds is added to the context cache.
	 * With bCreate true a new record is built only in memory and is not saved here;
	 * recordSerialInventory persists it.
	 */
	@Override
	public YFS_Global_Serial_Num getSerialNum(YFSContext oEnv, YFCElement serialElement, boolean bCreate) {
		YCPExtensionPointRegistry  epr = YCPExtensionPointRegistry.getInstance();
		YCPGenericInputStruct inputStruct =  new YCPGenericInputStruct();
		inputStruct.setInputElement(serialElement);
		inputStruct.setError(false);
	    epr.invokeExtensions(oEnv, "com.pelmevel.yim.ep.beforegetGlobalSerialNum" ,inputStruct);
		_cat.verbose("serialElement : "+serialElement);
		// getInventoryItem is called with createIfRequired true, so resolving a serial can insert
		// a new inventory item row.
		if (YFCObject.isVoid(serialElement.getAttribute("InventoryItemKey")))
		{
			//look up (or create) the inventory item to get its key
			YFS_Inventory_Item oInvItem = getInventoryItem(oEnv, serialElement, true);
			if (!YFCCommon.isVoid(oInvItem)) serialElement.setAttribute("InventoryItemKey", oInvItem.getInventory_Item_Key());
		}
		// Whenever the key resolves to an item, OrganizationCode is replaced with the item's
		// organization, while ItemID and UnitOfMeasure are filled only when blank.
		if (!YFCObject.isVoid(serialElement.getAttribute("InventoryItemKey")))
		{
			//set the organization of the serial to be on items organization
			YFS_Inventory_Item oInvItem = INVFactory.getInstance().getAvailabilityManager( oEnv, serialElement.getAttribute("OrganizationCode")).getInventoryItem(oEnv, serialElement.getAttribute("InventoryItemKey"));
			if (!YFCObject.isVoid(oInvItem))
			{
				if (YFCObject.isVoid(serialElement.getAttribute("ItemID")))
					serialElement.setAttribute("ItemID",oInvItem.getItem_Id());
				if (YFCObject.isVoid(serialElement.getAttribute("UnitOfMeasure")))
					serialElement.setAttribute("UnitOfMeasure",oInvItem.getUom());
				serialElement.setAttribute("OrganizationCode", oInvItem.getOrganization_Code());
			}
		}
		YFS_Global_Serial_Num oSerial = null;
		// The cache is checked only after the element has been filled in, so the lookup uses the
		// resolved inventory item key.
		oSerial = INVFactory.getCache(oEnv).getGlobalSerialNumFromCache(oEnv, serialElement.getAttribute("InventoryItemKey"), serialElement.getAttribute("InventoryItemKey"), serialElement.getAttribute("SerialNo"));
		if (oSerial != null) return oSerial;

		oSerial = (YFS_Global_Serial_Num)YFS_Global_Serial_NumDBHome.getInstance().selectWithKey (oEnv, serialElement);

		if(oSerial == null)
		{
			PLTQueryBuilder qBldr = new PLTQueryBuilder( (YFCEntityDBHome)YFS_Global_Serial_NumDBHome.getInstance() ) ;

			qBldr.appendQueryBuilder( YFS_Global_Serial_NumDBHome.getInstance().getWhereClausePS(serialElement) );
			// Fetching at most two rows is enough to tell a unique match from an ambiguous one.
			List l = (List)YFS_Global_Serial_NumDBHome.getInstance().listWithWhere(oEnv, qBldr, 2);

			if( l.size()==0 )
				{
					// The fallback search runs only when no GlobalSerialKey was given and
					// SerialNo, ItemID, UnitOfMeasure and OrganizationCode are all present. It
					// reads at most one row.
					if(YFCObject.isVoid(serialElement.getAttribute("GlobalSerialKey")))
					{
						//search by serial number, item, unit of measure and organization
						if(!(YFCObject.isVoid(serialElement.getAttribute("SerialNo"))) && (!YFCObject.isVoid(serialElement.getAttribute("ItemID")) )  && ( !YFCObject.isVoid(serialElement.getAttribute("UnitOfMeasure")) ) && (!YFCObject.isVoid(serialElement.getAttribute("OrganizationCode"))))
						{
							PLTQueryBuilder bldr = getGlobalSerialNumListWC(serialElement);
							l = (List)YFS_Global_Serial_NumDBHome.getInstance().listWithWhere(oEnv, bldr, 1);
						}
					}

			}
			// A new record is built only when SerialNo and InventoryItemKey are present and
			// GlobalSerialKey is blank. With no rows and bCreate false, the else branch matches
			// neither size test, so oSerial stays null.
			if( l.size()==0 && bCreate) {
				if(!YFCObject.isVoid(serialElement.getAttribute("SerialNo")) &&
					 !YFCObject.isVoid(serialElement.getAttribute("InventoryItemKey")) && YFCObject.isVoid(serialElement.getAttribute("GlobalSerialKey")))
				{
					oSerial = YFS_Global_Serial_Num.newInstance(oEnv);
					oSerial.readXML(serialElement);// put all attr that we have in serialElement to this object
				}
			}else {
				// Throws INV80_031 when the where clause matches more than one record.
				if( l.size()>1 ) {
					throw new YFCException ("INV80_031");
				}else if(l.size()==1){
					oSerial = (YFS_Global_Serial_Num) l.get(0);
				}
			}

		}//end of if(oSerial == null)

		if (oSerial != null)
		{
			INVFactory.getCache(oEnv).addGlobalSerialNumToCache(oEnv, oSerial);
		}

		return oSerial;
	}

	/**
	 * Builds SERIAL_NO = serial AND INVENTORY_ITEM_KEY IN (SELECT INVENTORY_ITEM_KEY FROM
	 * YFS_INVENTORY_ITEM WHERE ITEM_ID, UOM and ORGANIZATION_CODE equal the element's values).
	 * Callers should supply all four values, as getSerialNum checks before calling.
	 */
	PLTQueryBuilder getGlobalSerialNumListWC(YFCElement serialElement)
	{
	
		PLTQueryBuilder qBldr = new PLTQueryBuilder( (YFCEntityDBHome)YFS_Global_Serial_NumDBHome.getInstance() ) ;

		//extend where clause								
		qBldr.appendString("YFS_GLOBAL_SERIAL_NUM.SERIAL_NO", "=", serialElement.getAttribute("SerialNo")) ;
		qBldr.appendAND().append(" YFS_GLOBAL_SERIAL_NUM.INVENTORY_ITEM_KEY IN ( ");
		qBldr.append (" SELECT YFS_INVENTORY_ITEM.INVENTORY_ITEM_KEY FROM YFS_INVENTORY_ITEM ");
		
		qBldr.appendWHERE();
		// The current table is switched to the inventory item table for the subquery and set back
		// to the serial table after it closes.
		qBldr.setCurrentTable( YFS_Inventory_ItemDBHome.getInstance().getTableCode());
		qBldr.appendString("YFS_INVENTORY_ITEM.ITEM_ID", "=",  serialElement.getAttribute("ItemID")) ;
		qBldr.appendAND().appendString("YFS_INVENTORY_ITEM.UOM", "=",  serialElement.getAttribute("UnitOfMeasure")) ;
		qBldr.appendAND().appendString("YFS_INVENTORY_ITEM.ORGANIZATION_CODE", "=",  serialElement.getAttribute("OrganizationCode")) ;
		// Closes the IN list opened by the literal parenthesis above.
		qBldr.appendCloseParenthesis( );	
		
		qBldr.setCurrentTable(YFS_Global_Serial_Num.getTableCode());
		return qBldr;
	}
	

	/**
	 * Checks the cache, then the primary key. Unlike getSerialNum, a miss with bCreate true builds
	 * the record from the element and saves it right away with updateRecursive, with no item
	 * lookup or fallback search.
	 */
	public YFS_Global_Serial_Num getSerialNumFromKey(YFSContext oEnv, YFCElement serialElement, boolean bCreate) {
		YFS_Global_Serial_Num oSerial = null;
		oSerial = INVFactory.getCache(oEnv).getGlobalSerialNumFromCache(oEnv, serialElement.getAttribute("InventoryItemKey"), serialElement.getAttribute("InventoryItemKey"), serialElement.getAttribute("SerialNo"));
		if (oSerial != null) return oSerial;

		oSerial = (YFS_Global_Serial_Num)YFS_Global_Serial_NumDBHome.getInstance().selectWithKey(oEnv, serialElement);
		if (bCreate && (oSerial == null))
		{
			oSerial = YFS_Global_Serial_Num.newInstance(oEnv);
			oSerial.readXML(serialElement);
			oSerial.updateRecursive();
		}

		if (oSerial != null) { 
			INVFactory.getCache(oEnv).addGlobalSerialNumToCache(oEnv, oSerial);
		}
		return oSerial;
	}

	/**
	 * Sets At_Node to Y or N and saves the record. A null serial is returned unchanged and nothing
	 * is written.
	 */
	public YFS_Global_Serial_Num recordSerialInventory(YFSContext oEnv, YFS_Global_Serial_Num oSerial, boolean bIsAtNode) {
		if (oSerial != null)
		{
			String sIsAtNode = (bIsAtNode ? "Y" : "N");
			oSerial.setAt_Node(sIsAtNode);		
			oSerial.updateRecursive();
		}
		return oSerial;
	}

  
	/**
	 * Resolves or builds the record through getSerialNum with creation enabled, copies every
	 * element attribute onto it, sets At_Node and saves it. Returns null when the serial can
	 * neither be found nor built.
	 */
	public YFS_Global_Serial_Num recordSerialInventory(YFSContext oEnv, YFCElement serialElement, boolean bIsAtNode) {
		YFS_Global_Serial_Num oSerial = getSerialNum(oEnv, serialElement);
		if (oSerial != null)
		{
			oSerial.readXML(serialElement);
			String sIsAtNode = (bIsAtNode ? "Y" : "N");
			oSerial.setAt_Node(sIsAtNode);		
			oSerial.updateRecursive();
		}
		return oSerial;
	}

	public YFCElement getTagDetailsForSerial(YFSContext oEnv, YFCElement inpElem) {
		return getTagDetailsForSerial(oEnv, inpElem, true);
	}

	/**
	 * Builds a Serial query from SerialNo, ShipNode and either InventoryItemKey or an
	 * InventoryItem child, lists it through getSerialList, and returns the TagDetail child of the
	 * single match with audit and total attributes removed.
	 */
	public YFCElement getTagDetailsForSerial(YFSContext oEnv, YFCElement inpElem, boolean bThrowIfSerialNotFound) {
		YFCDocument inpDoc = YFCDocument.createDocument("Serial");
		YFCElement inElem = inpDoc.getDocumentElement();
		if (!YFCObject.isVoid(inpElem.getAttribute("SerialNo")))
			inElem.setAttribute("SerialNo",inpElem.getAttribute("SerialNo"));
		if (!YFCObject.isVoid(inpElem.getAttribute("ShipNode")))
			inElem.setAttribute("ShipNode",inpElem.getAttribute("ShipNode"));
		// InventoryItemKey takes precedence. The InventoryItem child is added only without a key
		// and only if at least one of the four item attributes is set, and then all four are
		// copied even when some are blank.
		if (!YFCObject.isVoid(inpElem.getAttribute("InventoryItemKey"))) {
			inElem.setAttribute("InventoryItemKey",inpElem.getAttribute("InventoryItemKey"));
		} else if (!YFCObject.isVoid(inpElem.getAttribute("ItemID")) || !YFCObject.isVoid(inpElem.getAttribute("UnitOfMeasure")) || !YFCObject.isVoid(inpElem.getAttribute("ProductClass")) || !YFCObject.isVoid(inpElem.getAttribute("OrganizationCode"))) {
			YFCElement invItemElem = inElem.createChild("InventoryItem");
			invItemElem.setAttribute("ItemID", inpElem.getAttribute("ItemID"));
			invItemElem.setAttribute("UnitOfMeasure", inpElem.getAttribute("UnitOfMeasure"));
			invItemElem.setAttribute("ProductClass", inpElem.getAttribute("ProductClass"));
			invItemElem.setAttribute("OrganizationCode", inpElem.getAttribute("OrganizationCode"));
		}
		YFCDocument serialDoc = getSerialList(oEnv, inpDoc);
		YFCElement serialListElem = serialDoc.getDocumentElement();
		YFCNodeList serialList = serialListElem.getElementsByTagName("Serial");
		// No match throws INV80_030 when bThrowIfSerialNotFound is set and otherwise returns null;
		// more than one match always throws INV80_029.
		if (serialList == null || serialList.getLength() == 0) {
			if (bThrowIfSerialNotFound) {
				YFCException ex = new YFCException("INV80_030");
				ex.setAttribute("SerialNo", inElem.getAttribute("SerialNo"));
				throw ex;
			}
		} else if (serialList.getLength() > 1) {
		    YFCException ex = new YFCException("INV80_029");
			ex.setAttribute("SerialNo", inElem.getAttribute("SerialNo"));
			throw ex;
		} else if (serialList.getLength() == 1) {
		    YFCElement serialElem = (YFCElement)serialList.item(0);
		    if (serialElem != null) {
		    	YFCElement serialTagElem = serialElem.getChildElement("TagDetail");
		    	if (serialTagElem != null) {
		    		// remove the attributes that are not supposed to be given out 
		    		
		    		removeUnwantedAttributes(serialTagElem);

		    		// remove the calculated attributes just to be sure they do not show up
		    		serialTagElem.removeAttribute("TotalDemand");
		    		serialTagElem.removeAttribute("TotalOnhandSupply");
		    		serialTagElem.removeAttribute("TotalOtherSupply");

		    	}
		    	// Returns null when the single serial has no TagDetail child.
		    	return serialTagElem;
		    }
		}
		return null;
	}

	/**
	 * Strips the create and modify audit attributes and the lock ID from the element in place.
	 */
	private static void removeUnwantedAttributes(YFCElement element) {
		element.removeAttribute("Createprogid");
		element.removeAttribute("Createts");
		element.removeAttribute("Createuserid");
		element.removeAttribute("Lockid");
		element.removeAttribute("Modifyprogid");
		element.removeAttribute("Modifyts");
		element.removeAttribute("Modifyuserid");
		element.removeAttribute(Integer.toString(-1));
	}
}
