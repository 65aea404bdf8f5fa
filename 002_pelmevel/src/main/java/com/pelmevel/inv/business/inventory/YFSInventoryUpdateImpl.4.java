package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbclasses.YFS_Inventory_TagDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Item_Tag;
import com.pelmevel.shared.dbi.YFS_Order_Line_Schedule;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVInventoryEventDataManager;
import com.pelmevel.shared.inv.INVRuleDefn;
import com.pelmevel.shared.inv.INVTransactionCache;
import com.pelmevel.shared.inv.YFSInventoryUpdate;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.inv.YFS_INVENTORY_UPDATE_STRUCT;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ycp.util.YCPUtils;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCErrorDetails;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.core.YFSEventManager;
import com.pelmevel.yfs.japi.YFSUserExitException;
import com.pelmevel.yfs.japi.ue.YFSGetTagNoUE;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class YFSInventoryUpdateImpl implements YFSInventoryUpdate, YFSDatabaseTypes, YFSConsts, YFSAPILiterals, YFSErrors, YFSTransactionEvents, YFSRulesDefn, INVRuleDefn {
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSInventoryUpdateImpl.class);
	
	protected void raiseSupplyChangeEventIfRequired(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, YFS_Inventory_Supply oSupply, double dChangeQty) {
		//Raise the Supply Change events only if at least one of them is enabled.
		boolean supplyChangeEventEnabled = INVInventoryConfigHolder.getInstance(oEnv).isRaiseEventReqd(oEnv, "INVENTORY_CHANGE", "SUPPLY_CHANGE");		
		boolean supplyChangeListEventEnabled = INVSupplyChangeListEventManager.getInstance(oEnv).isEventEnabled(oEnv);
		
		// Building event data costs lookups, so nothing is built unless at least one of the two
		// events is enabled; the key data is computed once and used only by the SUPPLY_CHANGE
		// event.
		if (!supplyChangeEventEnabled && !supplyChangeListEventEnabled) {
			return;
		}
		
		YFSEventManager oEventManager = new YFSEventManager();
		INVInventoryEventDataManager oInvEventDataMrg = INVFactory.getInstance().getINVEventDataManager();
		Map mapKeyData =  oInvEventDataMrg.getSupplyChangeKeyData(oEnv, stUpd, oSupply, dChangeQty);
		if (supplyChangeEventEnabled) {
			YFCElement ePublishData  = oInvEventDataMrg.getSupplyChangePublishedData(oEnv, stUpd, oSupply, dChangeQty, "INVENTORY_CHANGE", "SUPPLY_CHANGE");
			oEventManager.raiseEvent(oEnv, mapKeyData, YCPUtils.getNewDocumentFor(ePublishData), "INVENTORY_CHANGE", "SUPPLY_CHANGE", oSupply.getShipnode_Key());
		}
		
		// The list event is not raised here; its data is added to the list manager to be published
		// together later.
		if(supplyChangeListEventEnabled) {
			YFCElement ePublishData  = oInvEventDataMrg.getSupplyChangePublishedData(oEnv, stUpd, oSupply, dChangeQty, "INVENTORY_CHANGE", "SUPPLY_CHANGE_LIST");
			INVSupplyChangeListEventManager.getInstance(oEnv).addSupplyElement(ePublishData);
		}
	}
	
	/**
	 * Gets the details of a particular tag, updating the tag record when locking
	 * or inserting it when it does not exist yet.
	 */
	@Override
	public YFS_Inventory_Tag getAndUpdateTagDetails(YFSContext oEnv, YFS_Inventory_Tag oInTag, YFS_Item oItem, boolean bLock) {
	        cat.debug("getAndUpdateTagDetails:  Locking inventory = " + bLock);
		String sTagNo = getTagNoFromCriteria(oEnv, (YFCEntity) oInTag, oItem);
		// A void tag number yields null, so callers must treat a null return as "no tag" rather
		// than as a lookup failure.
		if (YFCUtils.isVoid(sTagNo)) {
			return null;
		}
		oInTag.setTag_Number(sTagNo);

		// When availability is maintained externally the tag gets its number but is neither read
		// nor written here.
		YFSAvailabilityManagerImpl availMgr  = YFSAvailabilityManagerImpl.getInstance();
		if(availMgr.isAvailabilityExternallyMaintained(oEnv, YCPFactory.getInstance().getOrganization(oEnv, oItem.getOrganization_Code()).getInventory_Organization_Code())) { 
			return oInTag;
		}
		
		YFS_Inventory_Tag retVal = getTagRecordFromTagNo(oEnv, sTagNo, oInTag.getInventory_Item_Key());
		INVMassAdjustInventoryDriver massInvDriver = INVMassAdjustInventoryDriver.getInstance(oEnv);
		
		// An existing tag is rewritten only when locking; its "01" attributes are copied from the
		// incoming criteria, and null values are skipped so they never blank out stored values.
		if (retVal != null && bLock) {
			/* Update only if this create is meant to update the inventory tag*/
			List colUsedAndNonUniqueIdentifiers =
				getUsedAndNonUniqueIdentifiersForItemTag(oEnv, oItem.getInventoryTagAttributes());
			for (Iterator i = colUsedAndNonUniqueIdentifiers.iterator(); i.hasNext();) {
				String sName = (String) i.next();
				if (oInTag.getAttrForXMLName(sName) != null) {
					retVal.setAttrForXMLName(sName, oInTag.getAttrForXMLName(sName));
				}
			}

            if(!massInvDriver.isEnabled()) {
			    retVal.update();
            } else {
                massInvDriver.updateInventoryTag(oEnv, retVal);
            }
		}
		
		if (retVal == null) {
		    if(!massInvDriver.isEnabled()) {
			    oInTag.insert();
		    } else if(oInTag.isNewRecord()) {
		        massInvDriver.insertInventoryTag(oEnv, oInTag);
		    } else {
                massInvDriver.updateInventoryTag(oEnv, oInTag);
            }
			retVal = oInTag;
		}
		return retVal;
	}
	
	@Override
	public String getTagNoFromCriteria(YFSContext oEnv,YFCEntity oTagCriteria,YFS_Item oItem) {
		String sTagNo = (String) oTagCriteria.getAttrForXMLName("TagNumber");
		
		if (!YFCCommon.isVoid(sTagNo)) {
			return sTagNo;
		}
		
		if(oItem != null) {
			YFS_Item_Tag oItemTag = oItem.getInventoryTagAttributes();
			if(oItemTag != null) {
				YFCDocument oDoc = YFCDocument.createDocument("InventoryTagAttributes");
				YFCElement rootTagAttr = oDoc.getDocumentElement();
				rootTagAttr.setAttribute("ItemID", oItem.getItem_Id());
				rootTagAttr.setAttribute("OrganizationCode", oItem.getOrganization_Code());
				rootTagAttr.setAttribute("UnitOfMeasure", oItem.getUom());
		
				int iNumUniqueIdentifiers = getUniqueIdentifiersForItemTag(oEnv, oItemTag, oTagCriteria, rootTagAttr, oItem.getTag_Control_Flag());
				if (iNumUniqueIdentifiers > 1) {
					sTagNo = callGetTagNoUserExit(oEnv, oDoc, oItem.getOrganization_Code());
				} else {
					YFCElement oNode = rootTagAttr.getChildElement("TagAttribute");
					if (oNode != null) {
						sTagNo = oNode.getAttribute("Value");
					} else {
						YFCElement oExtnTagAttrs = rootTagAttr.getChildElement("ExtendedTagAttributes");
						if(oExtnTagAttrs != null) {
							YFCElement oExtnTagAttr = oExtnTagAttrs.getChildElement("TagAttribute");
							if(oExtnTagAttr != null) {
								sTagNo = oExtnTagAttr.getAttribute("Value");
							}
						}
					}	
				}
			}
			// A tag number that is still void is an error unless the item's tag control flag is
			// "S"; with no item at all the void value is returned unchecked.
			if (YFCCommon.isVoid(sTagNo) && !YFCCommon.equals(oItem.getTag_Control_Flag(), "S")) {
				throw new YFCException("YFSI10004");
			}
		}
		return sTagNo;
	}
	
	public void setUniqueIdentifiersOnXML(YFSContext oEnv, YFCEntity oTagCriteria, YFCElement elem, YFS_Item oItem) {
		if(oItem != null) {
			YFS_Item_Tag oItemTag = oItem.getInventoryTagAttributes();
			if(oItemTag != null) {
				Set attrNames = YFS_Item_Tag.getXMLAttributeNames();
				for (Iterator i = attrNames.iterator(); i.hasNext();) {
					String sName = (String) i.next();
					// Only "02" identifiers are written here, and a null value is still set on the
					// element.
					if(YFCCommon.equals(oItemTag.getAttrForXMLName(sName),"02")) {
						String sValue = (String)oTagCriteria.getAttrForXMLName(sName); 
						if(sName.startsWith("Extn_")){
							YFCElement eExtnElem = elem.getChildElement("Extn",true);
							eExtnElem.setAttribute(sName.substring(5), sValue);
						}else {
							elem.setAttribute(sName, sValue);
						}
					}
				}
			}
		}
	}
	private void setAttributeOnElement(Object x, String sName, YFCElement elem) {
		if(x instanceof YTimestamp)
			elem.setDateTimeAttribute(sName, (YTimestamp)x);
		else if(x instanceof YDate)
			elem.setDateAttribute(sName, (YDate)x);
		else if(x instanceof Double)
			elem.setDoubleAttribute(sName, ((Double)x).doubleValue());
		else if(x instanceof Long)
			elem.setDoubleAttribute(sName, ((Long)x).longValue());
		else
			elem.setAttribute(sName, (String)x);		
	}
	private void setNameValueOnElement(Object x, String sName, YFCElement elem) {
		elem.setAttribute("Name", sName);
		if(x instanceof YTimestamp)
			elem.setDateTimeAttribute("Value", (YTimestamp)x);
		else if(x instanceof YDate)
			elem.setDateAttribute("Value", (YDate)x);
		else if(x instanceof Double)
			elem.setDoubleAttribute("Value", ((Double)x).doubleValue());
		else if(x instanceof Long)
			elem.setDoubleAttribute("Value", ((Long)x).longValue());
		else
			elem.setAttribute("Value", (String)x);		
	}
	private void putAttributeInMap(Object x, String sName, Map oMap) {
		if(x instanceof YTimestamp)
			oMap.put(sName, (YTimestamp)x);
		else if(x instanceof YDate)
			oMap.put(sName, (YDate)x);
		else if(x instanceof Double)
			oMap.put(sName, (Double)x);
		else if(x instanceof Long)
			oMap.put(sName, (Long)x);
		else
			oMap.put(sName, (String)x);		
	}	
	/*
	 * Method for setting the TAG field values on the XML.
	 * Includes the case when the tag is populated, but unique.
	 */
	public void setTagAttributesOnXML(YFSContext oEnv, YFCEntity oTagCriteria, YFCElement elem, YFS_Item oItem) {
		if(oItem != null) {
			YFS_Item_Tag oItemTag = oItem.getInventoryTagAttributes();
			if(oItemTag != null) {
				Set attrNames = YFS_Item_Tag.getXMLAttributeNames();
				for (Iterator i = attrNames.iterator(); i.hasNext();) {
					String sName = (String) i.next();
					// Both "01" and "02" attributes are copied, and null values are skipped.
					if(YFCCommon.equals(oItemTag.getAttrForXMLName(sName),"01")
						|| YFCCommon.equals(oItemTag.getAttrForXMLName(sName),"02")) {
						Object x =oTagCriteria.getAttrForXMLName(sName);
						if(x != null) {
							if(sName.startsWith("Extn_")){
								YFCElement eExtnElem = elem.getChildElement("Extn",true);
								sName = sName.substring(5);
								setAttributeOnElement(x, sName, eExtnElem);
							}else {
								setAttributeOnElement(x, sName, elem);
							}
						}
					}
				}
			}
		}
	}

	public void setInvTagAttributesOnXML(YFSContext oEnv, YFCEntity oTagCriteria, YFCElement elem, YFS_Item oItem) {
		setTagAttributesOnXML(oEnv, oTagCriteria, elem, oItem);
		Set attrNames = YFS_Inventory_Tag.getXMLAttributeNames();
		for (Iterator i = attrNames.iterator(); i.hasNext();) {
			String sName = (String) i.next();
			// Inventory tag fields already written from the item tag attributes are not
			// overwritten; for extended fields the check is repeated on the Extn child, since the
			// outer check looks at the prefixed name.
			if(!elem.hasAttribute(sName)) {
				Object x =oTagCriteria.getAttrForXMLName(sName);
				if(x != null) {
					if(sName.startsWith("Extn_")){
						YFCElement eExtnElem = elem.getChildElement("Extn",true);
						sName = sName.substring(5);
						if(eExtnElem.hasAttribute(sName))
							continue;
						else
							setAttributeOnElement(x, sName, eExtnElem);
					}else {
						setAttributeOnElement(x, sName, elem);
					}
				}
			}
		}		
	}
		
	/*
	 * Method for setting the TAG field values on the TAG object.
	 */
	
	public void setTagAttributesOnObject(YFSContext oEnv, YFCEntity oTagCriteria, YFCEntity oTagObject, YFS_Item oItem) {
		if(oItem != null) {
			YFS_Item_Tag oItemTag = oItem.getInventoryTagAttributes();
			if(oItemTag != null) {
				Set attrNames = YFS_Item_Tag.getXMLAttributeNames();
				for (Iterator i = attrNames.iterator(); i.hasNext();) {
					String sName = (String) i.next();
					if(YFCCommon.equals(oItemTag.getAttrForXMLName(sName),"01")
						|| YFCCommon.equals(oItemTag.getAttrForXMLName(sName),"02")) {
						// Void criteria values are skipped so they never clear existing fields on
						// the tag object.
						if(!YFCObject.isVoid(oTagCriteria.getAttrForXMLName(sName)))
							oTagObject.setAttrForXMLName(sName, oTagCriteria.getAttrForXMLName(sName));
					}
				}
			}
		}
	}
	
	/**
	 * Gets the tag record matching the given tag criteria.
	 */
	@Override
	public YFS_Inventory_Tag getTagRecordFromCriteria(YFSContext oEnv, YFS_Inventory_Tag oTagCriteria, YFS_Item oItem, String sInventoryItemKey) {
		String sTagNo = getTagNoFromCriteria(oEnv, (YFCEntity) oTagCriteria, oItem);
		YFS_Inventory_Tag oInvTag = getTagRecordFromTagNo(oEnv,sTagNo, sInventoryItemKey);
		return oInvTag;
	}
	
	@Override
	public YFS_Inventory_Tag getTagRecordFromTagNo(YFSContext oEnv,String sTagNumber, String sInventoryItemKey) {
			// A void inventory item key returns null without touching the cache, since a tag
			// lookup needs both the number and the item key.
			if (YFCCommon.isVoid(sInventoryItemKey)) {
				return null;
			}
			/*
			 * The TAG record is looked up through the transaction cache.
			 */
			YFS_Inventory_Tag retVal = ((INVTransactionCache) (oEnv.getTransactionCache("INV"))).getInventoryTag(
					oEnv,sTagNumber,sInventoryItemKey);
			return retVal;
	}
	
	PLTQueryBuilder getInventoryTagWC(String sTagNumber, String sInventoryItemKey) {
		PLTQueryBuilder bldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Inventory_TagDBHome.getInstance());
		bldr.appendString("TAG_NUMBER", "=", sTagNumber);
		bldr.appendAND().appendString("INVENTORY_ITEM_KEY", "=", sInventoryItemKey);
		return bldr;
	}

	/**
	 * Collects the item tag attributes marked "01", which are the ones an existing tag record may
	 * have updated.
	 */
	private List getUsedAndNonUniqueIdentifiersForItemTag(YFSContext oEnv, YFS_Item_Tag oItemTag) {
		List<String> colRetList = new ArrayList<String>();
		if(oItemTag != null) {
			Set attrNames = YFS_Item_Tag.getXMLAttributeNames();
			for (Iterator i = attrNames.iterator(); i.hasNext();) {
				String sName = (String) i.next();
				if(YFCCommon.equals(oItemTag.getAttrForXMLName(sName),"01")) {
					colRetList.add(sName);
				}
			}
		}
		return colRetList;
	}
	
	private int getUniqueIdentifiersForItemTag(YFSContext oEnv, YFS_Item_Tag oItemTag, YFCEntity oTagCriteria, YFCElement root, String sTagControlFlag) {
		int iCount = 0;
		YFCElement elem = null,extnAttrs = null;
		Map colVoidAttributesMap = null;
		
		Set attrNames = YFS_Item_Tag.getXMLAttributeNames();
		for (Iterator i = attrNames.iterator(); i.hasNext();) {
			String sName = (String) i.next();
			if(YFCCommon.equals(oItemTag.getAttrForXMLName(sName),"02")) {
				Object oValue = oTagCriteria.getAttrForXMLName(sName);
				if(YFCCommon.isVoid(oValue)) {
					if(colVoidAttributesMap == null)
						colVoidAttributesMap = new HashMap();
					// The "Extn_" prefix is five characters, so substring(5) leaves the bare
					// extended attribute name; "Extn_Lot" becomes "Lot".
					if(sName.startsWith("Extn_"))
						putAttributeInMap(oValue, sName.substring(5), colVoidAttributesMap);
					else
						putAttributeInMap(oValue, sName, colVoidAttributesMap);
				}
				if(sName.startsWith("Extn_")){
					if(extnAttrs == null)
						extnAttrs = root.createChild("ExtendedTagAttributes");
					YFCElement extnAttr = extnAttrs.createChild("TagAttribute");
					setNameValueOnElement(oValue, sName.substring(5), extnAttr);
				}else {
					elem = root.createChild("TagAttribute");
					setNameValueOnElement(oValue, sName, elem);
				}
				// The count covers every "02" identifier, void or not, so the choice between the
				// user exit and a single value depends on the item's tag setup rather than on
				// which values were supplied.
				iCount++;
			}
		}
		// Every "02" identifier is written to the document even when void, so the user exit sees
		// the full set; but any void one fails with INV10029, listing the void names, unless the
		// criteria is a schedule of a chained order or the tag control flag is "S".
		if(colVoidAttributesMap != null) {
			if((!(oTagCriteria instanceof YFS_Order_Line_Schedule)) || (!((YFS_Order_Line_Schedule)oTagCriteria).isOfChainedOrder())){
				if(!YFCCommon.equals(sTagControlFlag, "S")){
					// Then throw an exception
					YFCException ex = new YFCException("INV10029");
					ex.setAttributes(colVoidAttributesMap);
					throw ex;
				}
			}
		}
		return iCount;
	}
	
	/**
	 * With no user exit configured the tag number is the empty string, which the caller then
	 * treats as void.
	 */
	private static String callGetTagNoUserExit(YFSContext oEnv, YFCDocument oDoc,String org) {
		try {

			oEnv.setUEParam("EnterpriseCode", org);
			YFSGetTagNoUE ue = (YFSGetTagNoUE) oEnv.getUserExit("yfs.ue.getTagNo.class");
			if(ue == null)
			{
				return "";
			}
			
			return ue.getTagNo(oEnv.getEnvironment(), oDoc.getDocument());
		} catch (YFSUserExitException e) {
			YFCException ex = new YFCException(e);
			YFCErrorDetails oError =
				new YFCErrorDetails("YFS10310", "getTagNo");
			throw ex.addError(oError);
		}
	}

	@Override
	public YFS_INVENTORY_MAIN_STRUCT getInvStruct(YFSContext oEnv, String sShipNode,
			String sItemOrganization, YFCElement eElement) {
		YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();
		oInv.sItemId = eElement.getAttribute("ItemID");
		oInv.sProductClass = eElement.getAttribute("ProductClass");
		oInv.sUOM = eElement.getAttribute("UnitOfMeasure");
		oInv.sOrganizationCode = eElement.getAttribute("OrganizationCode");
		oInv.sShipNode = sShipNode;
		oInv.sItemOrganizationCode = sItemOrganization;
		// The organization falls back in order: OrganizationCode, InventoryOrganizationCode, the
		// ship node's owner key, then the item organization; the item organization in turn falls
		// back to the resolved organization.
		if (YFCUtils.isVoid(oInv.sOrganizationCode)) {
			oInv.sOrganizationCode = eElement.getAttribute("InventoryOrganizationCode");
		}
		if (YFCUtils.isVoid(oInv.sOrganizationCode)) {
			if (!YFCUtils.isVoid(sShipNode)) {
				YFS_Ship_Node oShipNode = INVInventoryConfigHolder.getInstance(oEnv).getShipNodeDefinition(oEnv, sShipNode);
				oInv.sOrganizationCode = oShipNode.getOwner_Key();
			} else {
				oInv.sOrganizationCode = sItemOrganization;
			}
		}
		if (YFCUtils.isVoid(oInv.sItemOrganizationCode)) {
			oInv.sItemOrganizationCode = oInv.sOrganizationCode;
		}
		
		oInv.oInventoryItem = YFSAvailabilityManagerImpl.getInstance().getInventoryItem(oEnv, oInv);
		
		// When no inventory item is found the key is set to empty rather than null, and
		// getTagRecordFromTagNo then returns null for that key.
		if (oInv.oInventoryItem != null) {
			oInv.sInventoryItemKey = oInv.oInventoryItem.getInventory_Item_Key();
		} else {
			oInv.sInventoryItemKey = "";
		}
		oInv.sSegment = eElement.getAttribute("Segment");
		oInv.sSegmentType = eElement.getAttribute("SegmentType");
		return oInv;
	}
}
