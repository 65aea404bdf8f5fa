/*
 * Converts an ownership-transfer XML document into pairs of inventory update structures, one
 * taking quantity out of the source organization and one adding it to the target, and writes audit
 * rows for such transfers. getListOfTransfers walks the Item children of the root. For each one it
 * rejects forbidden "From" attributes and validates the organizations, quantity, supply type and
 * ship node, rewriting both organization codes to their inventory organizations on the way. It
 * then splits the element into a negated source copy and an unchanged target clone, resolving
 * which item the target organization should receive. logTransferAuditRecord copies fields from one
 * transfer pair into an ownership transfer record, inserts it and then calls the event hook.
 */
package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_TypeDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Ownership_Transfer_Record;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Type;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Item_Tag;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.inv.YFSInventoryUpdate;
import com.pelmevel.shared.inv.YFS_INVENTORY_TRANSFER_STRUCT;
import com.pelmevel.shared.inv.YFS_INVENTORY_UPDATE_STRUCT;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNode;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Holds no instance state; the only field is the static logger, so each method works only on the
 * context and elements passed to it.
 */
public class YFSInventoryUpdateImpl
            implements YFSInventoryUpdate, YFSDatabaseTypes, YFSConsts, YFSAPILiterals, YFSErrors, YFSTransactionEvents, YFSRulesDefn
{

  private static YFCLogCategory cat = YFCLogCategory.instance(YFSInventoryUpdateImpl.class);

  /**
   * Returns one YFS_INVENTORY_TRANSFER_STRUCT per Item child element, in document order; text
   * nodes and elements with other names are skipped silently. The input elements are modified in
   * place, and any validation failure throws, so no partial list is ever returned.
   */
  private List getListOfTransfers(YFSContext oEnv , YFCNode rootNode, String sItemName)
  {
    // The timer is closed in the finally block, so it ends even when validation throws.
    cat.beginTimer("getListOfTransfers");
    try
    {
    if ( YFCLogManager.verboseEnabled)
      cat.verbose(rootNode + " : " + sItemName);
    List retVal = new ArrayList();

    // node type 1 is an element node
    if (rootNode.getNodeType() != 1
      || !YFCUtils.equals(rootNode.getNodeName(), sItemName)
    )
    {
      // Raised when the root is not an element or its name differs from sItemName; the exception
      // carries both the expected and the received names.
      YFCException ex = new YFCException("YFS10013");
      ex.setAttribute("Expected Root Node ", sItemName);
      ex.setAttribute(" Actually received Node ", rootNode.getNodeName());
      throw ex;
    }

    YFCNode nodeItem = null;
    YFS_INVENTORY_TRANSFER_STRUCT oTransferStruct = null;
    for (nodeItem = rootNode.getFirstChild(); nodeItem != null; nodeItem = nodeItem.getNextSibling())
    {
      String sItemElementName = "";
      sItemElementName = "Item";
      // Allocated before the name filter, so a skipped node simply discards it.
      oTransferStruct = new YFS_INVENTORY_TRANSFER_STRUCT();
      if (nodeItem.getNodeType() != 1
        || !YFCUtils.equals(nodeItem.getNodeName(), sItemElementName)
      )
      {
        continue ;
      }

      YFCElement rootElement = (YFCElement)nodeItem;
      // Set before the clone, so the target copy carries the same adjustment type.
      rootElement.setAttribute("AdjustmentType","TRNSFROWNERSHIP");

      // The source side gets the negated quantity, the target keeps the original one
      double dItemQty = rootElement.getDoubleAttribute("Quantity",  0);
      // Cloned before the negation and before validation rewrites anything, so the target keeps
      // the positive quantity: Quantity 5 gives -5 on the source element and 5 on toElement.
      YFCElement toElement = (YFCElement)rootElement.cloneNode(true);
      // A zero or missing quantity is left alone here; validateTransferInvOwnership then rejects
      // it with YFS10460, so no pair is built for it.
      if ( dItemQty != 0 )
        rootElement.setDoubleAttribute("Quantity",dItemQty *-1);

       // A forbidden attribute on any item aborts the whole call, including items already
       // processed.
       checkForUnwantedAttributes(oEnv, rootElement);

       // Must run before the organization codes are read below, because it replaces both codes
       // with the organizations' inventory organization codes.
       validateTransferInvOwnership(oEnv, rootElement);

       	// Captured from the source element because the target item is resolved from the source
       	// organization's item.
       	String itemId = rootElement.getAttribute("ItemID");
           String productClass = rootElement.getAttribute("ProductClass");
           String uom = rootElement.getAttribute("UnitOfMeasure");
           
           // Both codes are removed and replaced by a single OrganizationCode holding the source
           // inventory organization, so the source struct is filled for that organization only.
           String sFromOrganization=rootElement.removeAttribute("FromOrganizationCode");
           String sToOrganization=rootElement.removeAttribute("ToOrganizationCode");
           rootElement.setAttribute("OrganizationCode",sFromOrganization);

       YFS_INVENTORY_UPDATE_STRUCT stFromUpd = new YFS_INVENTORY_UPDATE_STRUCT();
       // The ownership flag is set before the struct is filled.
       stFromUpd.isTransferOwnership=true;
       fillUpdateStructFromElement(oEnv,rootElement,stFromUpd);
       oTransferStruct.stUpdFrom = stFromUpd;

           // Set the To Values. Method call to populate the item details using OrganizationCode
           YFS_Item oItem = 
           	getItemForConsumableInventoryOrganization(oEnv,sToOrganization,sFromOrganization, itemId, productClass,uom);
           
           // The target item is resolved with the target as the consumable organization and the
           // source as the item's organization. The resolved item may change ItemID and
           // UnitOfMeasure, while ProductClass stays as cloned.
           toElement.setAttribute("OrganizationCode", sToOrganization);
           toElement.setAttribute("ItemID",oItem.getItem_Id());
           toElement.setAttribute("UnitOfMeasure",oItem.getUom());
       YFS_INVENTORY_UPDATE_STRUCT stToUpd = new YFS_INVENTORY_UPDATE_STRUCT();
       stToUpd.isTransferOwnership=true;
       fillUpdateStructFromElement(oEnv,toElement,stToUpd);
       oTransferStruct.stUpdTo = stToUpd;
       // The pair is added only after both structs are filled.
       retVal.add(oTransferStruct);
   
    }
    return retVal;
    }
    finally
    {
      cat.endTimer("getListOfTransfers");
    }

  }

  
  // Method to check for unwanted attributes
  
  private void checkForUnwantedAttributes(YFSContext oEnv, YFCElement rootElement)
  {
	// Create a list of unwanted attributes
  	  String[] arrayOfUnwantedAttributes = {"FromShipByDate", "FromSegment", "FromSegmentType", "FromTag", "ETA", 
  		"FromETA", "FromLotNumber", "FromSupplyReference", " FromSupplyReferenceType", "FromSupplyType"};
	
  	// The set-then-list copies keep the same names; they only give retainAll a Collection to work
  	// with.
  	Set listOfUnwantedAttributes =  
  			  new HashSet(Arrays.asList(arrayOfUnwantedAttributes)); 
  	Collection colUnwantedAttrs = new ArrayList(listOfUnwantedAttributes);
	
  	Set keyset = rootElement.getAttributes().keySet();
  	cat.debug("keyset is" + keyset);
  	// retainAll on a copy of the element's attribute names leaves only the forbidden names
  	// present, e.g. keys {ItemID, FromTag, Quantity} become [FromTag], which is reported in the
  	// exception.
  	Collection colKeys = new ArrayList(keyset);
  	// Perform set intersection between unwanted attributes and the actual attributes 
  	// to get the list of elements that need to be thrown out
    colKeys.retainAll(colUnwantedAttrs);
    // Throw the error
    if (!YFCCommon.isVoid(colKeys) && colKeys.size() > 0 )
    {
       YFCException ex = new YFCException("YFS10013");
         ex.setAttribute("Invalid Attributes", colKeys.toString());
            throw ex;
    }
          
    // A FromTag child element is rejected separately from a FromTag attribute.
    if(!YFCCommon.isVoid(rootElement.getChildElement("FromTag")))
    {
      YFCException ex = new YFCException("YFS10013");
        ex.setAttribute("Invalid Element", "FromTag");
           throw ex;
      }

  }

       /**
        * Checks run in a fixed order and each failure throws: ItemID present; the From
        * organization given, existing and having an inventory organization; the same for To; the
        * two inventory organizations differing; a non-zero quantity; a supply type from the
        * on-hand list; and a ShipNode. On success both organization attributes hold inventory
        * organization codes.
        */
       private void validateTransferInvOwnership(YFSContext oEnv, YFCElement inElem)
       {
       	if(YFCUtils.isVoid(inElem.getAttribute("ItemID")))
       	{
       	 // YFS10460 is used throughout this method for a missing required attribute, with the
       	 // empty value attached.
       	 YFCException ex = new YFCException("YFS10460");
       		  ex.setAttribute("ItemID",inElem.getAttribute("ItemID"));
       		  throw ex;
       	}

       	String sFromOrganization = inElem.getAttribute("FromOrganizationCode");
       	String sFromInventoryOrg = "";
       	
       	if(YFCUtils.isVoid(sFromOrganization))
       	{
       	 YFCException ex = new YFCException("YFS10460");
       		  ex.setAttribute("FromOrganizationCode",sFromOrganization);
       		  throw ex;
       	}
       	else
       	{
       		
       		// An unknown organization gives YFS10395; a known one without an inventory
       		// organization code gives YCP80_0007.
       		YFS_Organization oFromOrganization = YCPFactory.getInstance().getOrganization(oEnv, sFromOrganization);
       		
       		if(!YFCCommon.isVoid(oFromOrganization))
       		{
       			sFromInventoryOrg = oFromOrganization.getInventory_Organization_Code();
       			
       			if(!YFCCommon.isVoid(sFromInventoryOrg))
       			// replace the existing from organization with the inventory organization code
       				inElem.setAttribute("FromOrganizationCode",sFromInventoryOrg);
       			else
       			{
       				YFCException ex = new YFCException("YCP80_0007");
       	   		  ex.setAttribute("FromOrganizationCode",sFromOrganization);
       	   		  throw ex;
       			}	
       		}
       		else
       		{
       		 YFCException ex = new YFCException("YFS10395");
       		  ex.setAttribute("FromOrganizationCode",sFromOrganization);
       		  throw ex;
       		}
       	}
       	// The To code is validated independently of the From code, after the From attribute has
       	// already been rewritten.
       	String sToOrganization = inElem.getAttribute("ToOrganizationCode");
       	String sToInventoryOrg = "";
       	
       	if(YFCUtils.isVoid(sToOrganization))
       	{
       	 YFCException ex = new YFCException("YFS10460");
       		  ex.setAttribute("ToOrganizationCode",
       				  inElem.getAttribute("ToOrganizationCode"));
       		  throw ex;
       	}
       	else
       	{
       		YFS_Organization oToOrganization = YCPFactory.getInstance().getOrganization(oEnv, sToOrganization);
       		if(!YFCCommon.isVoid(oToOrganization))
       		{
       			sToInventoryOrg = oToOrganization.getInventory_Organization_Code();
       			
       			if(!YFCCommon.isVoid(sToInventoryOrg))
       			// replace the existing to organization with the inventory organization code
       				inElem.setAttribute("ToOrganizationCode",sToInventoryOrg);
       			else
       			{
       				YFCException ex = new YFCException("YCP80_0007");
       	   		  ex.setAttribute("ToOrganizationCode",sToOrganization);
       	   		  throw ex;
       			}	
       		}
       		else
       		{
       		 YFCException ex = new YFCException("YFS10395");
       		  ex.setAttribute("ToOrganizationCode",sToOrganization);
       		  throw ex;
       		}
       	}
       	
       	// The source and target inventory organizations must differ
       	
       	if(YFCUtils.equals(sFromInventoryOrg,sToInventoryOrg))
       	{
       	// The comparison uses the resolved inventory organizations, so two different organizations
       	// sharing one inventory organization are rejected too; the exception reports the codes as
       	// passed.
       	YFCException ex = new YFCException("INV80_049");
	   		  ex.setAttribute("FromOrganizationCode",sFromOrganization);
	   		ex.setAttribute("ToOrganizationCode",sToOrganization);
         throw ex;
       	}
       	
       	// The quantity here is already negated, so only whether it is zero matters, not its sign.
       	if(YFCUtils.isVoid(inElem.getAttribute("Quantity")) || YFCDoubleUtils.equals(inElem.getDoubleAttribute("Quantity"), 0.00))
       	{
       	 YFCException ex = new YFCException("YFS10460");
       		  ex.setAttribute("Quantity",inElem.getAttribute("Quantity"));
       		  throw ex;
       	}

       	String sSupplyType = inElem.getAttribute("SupplyType");
       	if(YFCUtils.isVoid(sSupplyType))
       	{
       	 YFCException ex = new YFCException("YFS10460");
       		  ex.setAttribute("SupplyType",inElem.getAttribute("SupplyType"));
       		  throw ex;
       	}
       	else
       	{
       			// check whether the supply type is invalid? If yes, throw an exception
       			List supplyTypeList = getOnHandSupplyTypeList(oEnv);
       			// The supply-type list is queried again for every Item element; an empty result
       			// gives YFS10001 even when a supply type is given.
       			if(!YFCCommon.isVoid(supplyTypeList) && supplyTypeList.size() > 0)
       			{
	       			// Membership is an exact string match against the codes returned by the query.
	       			if(!supplyTypeList.contains(sSupplyType))
	       			{
	       				YFCException ex = new YFCException("INV80_047");
	       					 ex.setAttribute("SupplyType",inElem.getAttribute("SupplyType"));
	       					 throw ex;
	       			}
	       			else
	       			{
		       			if(YFCUtils.isVoid(inElem.getAttribute("SupplyType")))
		       			{
		       				YFCException ex = new YFCException("YFS10460");
		       					 ex.setAttribute("SupplyType",inElem.getAttribute("SupplyType"));
		       					 throw ex;
		       			}
		       			
			       		// The ship node is required only once the supply type has passed, so a bad
			       		// supply type is reported first.
			       		if(YFCUtils.isVoid(inElem.getAttribute("ShipNode")))
		       			{
		       			 YFCException ex = new YFCException("YFS10460");
		       				  ex.setAttribute("ShipNode",inElem.getAttribute("ShipNode"));
		       				  throw ex;
		       			}
		       			
	       			}
       			} // end if to check list size > 0
       			else
       			{
	       				// supply type does not exist Error code	
	       				YFCException ex = new YFCException("YFS10001");
					    ex.setAttribute("SupplyType",inElem.getAttribute("SupplyType"));
					    throw ex;
	       			
       			}
       			
       	}
       	
       	

       }
        

       // method to get the list of supply types which has onhand value 'Y' and costing required Y
       public List getOnHandSupplyTypeList(YFSContext oEnv)
       {
           // Collects the supply type codes of all rows where ONHAND_SUPPLY and COSTING_REQUIRED
           // are both 'Y'; the Integer.MAX_VALUE limit puts no cap on the number of rows.
           List supplyTypeList = new ArrayList();
           PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_Supply_TypeDBHome.getInstance());

           // The where clause is a fixed literal with no bound parameters.
           qBldr.append(" ONHAND_SUPPLY='Y' AND COSTING_REQUIRED='Y' ");              
           List colSupplyType = YFS_Inventory_Supply_TypeDBHome.getInstance().listWithWhere(oEnv, qBldr, Integer.MAX_VALUE);
           for(int i=0; i<colSupplyType.size(); i++) {
                 supplyTypeList.add(((YFS_Inventory_Supply_Type) colSupplyType.get(i)).getSupply_Type());
           }
           return supplyTypeList;
      }


       /**
        * Finds the item the target organization (consumableInvOrg) should receive for an item of
        * the source organization (inventoryOrg). It either reuses the source item, finds the
        * target's item by global item id, returns a bare item with only ItemID and UOM, or throws
        * INV80_035 or INV80_046 depending on validateItem.
        */
       private YFS_Item getItemForConsumableInventoryOrganization(YFSContext oEnv, String consumableInvOrg,
        		String inventoryOrg, String itemId, String productClass, String UOM )
        		{
        		
        	        // The first lookup is keyed by the source organization with the caller's item
        	        // id, product class and UOM.
        	        YFS_Item oItem = YCMFactory.getInstance().getItemFactory().
        				getItemDetails(oEnv, inventoryOrg, itemId, productClass, UOM);
        			
        			if(!YFCObject.isNull(oItem))
        			{
        				// The item is defined for one of the inventory organizations.
        				// This means that this organization is defined for an item granularity. For other item based organization,
        				// the item won't be returned by the API getItemDetails
        		
        				// The item defined for the inventory organization code may have its global item id equal to null which
        				// means that item exists for a catalog organization and it is accessible in the inventory organization
        				
        				String globalItemId = oItem.getGlobal_Item_Id();
        					// An empty global item id sends the lookup through catalog sharing; a
        					// non-empty one leads to a lookup in the target organization.
        					cat.debug("globalItemId :" + globalItemId);
        					YFS_Item oConsumableItem = null;
        					if(YFCObject.isVoid(globalItemId))
        					{
        						// The item's own organization code is compared against the target
        						// organization's catalog organization.
        						if(doesInventoryOrgsShareCatalog(oEnv,oItem.getOrganization_Code(),consumableInvOrg))
        						{
        							oConsumableItem = oItem;
        						}
        						else
        						{
        							// The item is not accessible in the inventory organization buyer.. bail out
        							if(validateItem(oEnv,consumableInvOrg))
        							{
        								YFCException ex = new YFCException("INV80_046");
        								ex.setAttribute("GlobalItemID",globalItemId);
        								ex.setAttribute("OrganizationCode",consumableInvOrg);
        								throw ex;
        							}
        							else
        							{
        							// This means the globalId is void, the item belongs to a catalog org.
        								// The item can be moved to item based organization, but consumable org will be set to Catalog org.
        								oConsumableItem = oItem;
        								// The item object returned by getItemDetails is modified
        								// in place, so the caller receives it with its
        								// organization code set to the target's catalog
        								// organization.
        								oConsumableItem.setOrganization_Code(YCPFactory.getInstance().getOrganization(oEnv, consumableInvOrg).getCatalog_Organization_Code());
        							}
        						}
        					}
        					else
        					{
        					
	        					// This lookup uses only the target organization and the global
	        					// item id; all other keys are empty strings.
	        					oConsumableItem = YCMFactory.getInstance().getItemFactory().
	        				 	getItemDetails(oEnv,
	        				 			consumableInvOrg, "", "", "", "", globalItemId, "", "");
        					}
        				if(!YFCObject.isNull(oConsumableItem))
        				{
        					return oConsumableItem;
        				}
        				else
        				{
        					// Reached only on the global item id path when the target has no
        					// matching item; whether to throw depends on validateItem for the
        					// target.
        					if(validateItem(oEnv,consumableInvOrg))
        					{
        					YFCException ex = new YFCException("INV80_035");
        				   		  ex.setAttribute("GlobalItemID",globalItemId);
        				   		  ex.setAttribute("OrganizationCode",consumableInvOrg);
        				   		  throw ex;
        					}
        					else
        					{
        						// The consumable org is item based. The item defined for the catalog will be moved to inventory org
        						oConsumableItem = oItem;
        						oConsumableItem.setOrganization_Code(YCPFactory.getInstance().getOrganization(oEnv, consumableInvOrg).getCatalog_Organization_Code());
        					}
        					return oConsumableItem;
        				}
        			
        			}
        			else
        			{
        				// No item was found for the source organization. A true validateItem for
        				// the source throws first; otherwise the outcome depends on validateItem
        				// for the target.
        				if(validateItem(oEnv,inventoryOrg))
        				{
        					YFCException ex = new YFCException("INV80_035");
        					 ex.setAttribute("ItemID",itemId);
        					 ex.setAttribute("UnitOfMeasure",UOM);
        					 ex.setAttribute("OrganizationCode",inventoryOrg);
        					 throw ex;
        				}
        				//The item doesn't exist for any of the item based org. Which means that the item exists for catlog org which is accessible
            		//in the organisations that are defined with item attribute at business level
            	
            			if(!validateItem(oEnv,consumableInvOrg))
            			{
            				// The bare item carries only the id and UOM, which the caller copies
            				// back, so the target element keeps the same ItemID and UnitOfMeasure.
            				YFS_Item oNewItem = YFS_Item.newInstance();
            				oNewItem.setItem_Id(itemId);
            				oNewItem.setUom(UOM);
            				return oNewItem;
            			}
            			else
            			{
            				YFCException ex = new YFCException("INV80_035");
       					 ex.setAttribute("ItemID",itemId);
       					 ex.setAttribute("UnitOfMeasure",UOM);
       					 ex.setAttribute("OrganizationCode",consumableInvOrg);
       					 throw ex;
            			}
        					
        			}
        		}
        		
        		
        		/**
        		 * Returns true only when catalogOrg equals the catalog organization code
        		 * configured on the target organization.
        		 */
        		private boolean doesInventoryOrgsShareCatalog(YFSContext oEnv, String catalogOrg,
        		String toInvOrgCode)
        		{
        			YFS_Organization toOrg =
        				YCPFactory.getInstance().getOrganization(oEnv,toInvOrgCode);
        			String toCatOrgCode = toOrg.getCatalog_Organization_Code();
        			if(YFCObject.equals(catalogOrg,toCatOrgCode))
        			{
        				return true;
        			}
        		return false;
        		}

       /**
        * The audit row is inserted before the event hook runs, so the hook runs only after the
        * insert has returned.
        */
       private void logTransferAuditRecord(YFSContext oEnv, YFS_INVENTORY_TRANSFER_STRUCT oTransferStruct)
       {
         YFS_INVENTORY_UPDATE_STRUCT stFromUpd = oTransferStruct.stUpdFrom;
         YFS_INVENTORY_UPDATE_STRUCT stToUpd = oTransferStruct.stUpdTo;

         YFS_Inventory_Ownership_Transfer_Record auditRec = YFS_Inventory_Ownership_Transfer_Record.newInstance(oEnv);

         fillAuditRecordFromStructs(auditRec,stFromUpd,stToUpd);

         auditRec.insert();

         raiseInvOwnershipChangeEventIfRequired(oEnv, oTransferStruct);
       }
       
             
       /**
        * Almost every field comes from the source struct; only the To item, organization and UOM
        * come from the target struct, and the transfer type is always "Manual".
        */
       private void fillAuditRecordFromStructs(
         YFS_Inventory_Ownership_Transfer_Record auditRec,
         YFS_INVENTORY_UPDATE_STRUCT stFromUpd,
         YFS_INVENTORY_UPDATE_STRUCT stToUpd)
       {
         auditRec.setFrom_Item_ID(stFromUpd.oInv.sItemId);
         auditRec.setFrom_Organization_Code(stFromUpd.oInv.sOrganizationCode);
         auditRec.setProduct_Class(stFromUpd.oInv.sProductClass);
         auditRec.setFrom_Uom(stFromUpd.oInv.sUOM);
         auditRec.setNode_Key(stFromUpd.sShipNode);
         auditRec.setBatch_No(stFromUpd.oInventoryAudit.getBatch_No());
         auditRec.setQuantity(stFromUpd.dQuantity);
         auditRec.setTransfer_Type("Manual");

         auditRec.setReference_1(stFromUpd.sAuditReference1);
         auditRec.setReference_2(stFromUpd.sAuditReference2);
         auditRec.setReference_3(stFromUpd.sAuditReference3);
         auditRec.setReference_4(stFromUpd.sAuditReference4);
         auditRec.setReference_5(stFromUpd.sAuditReference5);

         auditRec.setReason_Code(stFromUpd.sReasonCode);
         auditRec.setReason_Text(stFromUpd.sReasonText);

         auditRec.setLot_Number(stFromUpd.oInventoryAudit.getLot_Number());
         auditRec.setRevision_No(stFromUpd.oInventoryAudit.getRevision_No());
         auditRec.setTag_Number(stFromUpd.oInventoryAudit.getTag_Number());
         auditRec.setShip_By_Date(stFromUpd.oInventoryAudit.getShip_By_Date());
         auditRec.setSupply_Type(stFromUpd.oInventoryAudit.getSupply_Type());
         auditRec.setSegment(stFromUpd.oInventoryAudit.getSegment());
         auditRec.setSegment_Type(stFromUpd.oInventoryAudit.getSegment_Type());

         auditRec.setSequence_No(stFromUpd.oInventoryAudit.getSequence_No());
         
         auditRec.setTo_Item_ID(stToUpd.oInv.sItemId);
         auditRec.setTo_Organization_Code(stToUpd.oInv.sOrganizationCode);
         auditRec.setTo_Uom(stToUpd.oInv.sUOM);

         // When tag information was passed for the source, the tag, lot, revision and batch values
         // copied from the inventory audit above are overwritten from that tag.
         if ( !YFCObject.isVoid(stFromUpd.oPassedFromTagInfo) )
         {
           populateTagAttributesOnAuditTransferOwnership(auditRec, stFromUpd.oPassedFromTagInfo,stFromUpd);
         }
       }

       /**
        * After copying the four standard tag fields, it copies each extended tag attribute only
        * when the item's tag setting for it is "01" or "02", the audit record also defines it, and
        * the tag holds a non-null value.
        */
       private void populateTagAttributesOnAuditTransferOwnership
       (YFS_Inventory_Ownership_Transfer_Record  auditRec,YFS_Inventory_Tag oTag, YFS_INVENTORY_UPDATE_STRUCT stUpd)
       {
         auditRec.setTag_Number(oTag.getTag_Number());
         auditRec.setLot_Number(oTag.getLot_Number());
         auditRec.setRevision_No(oTag.getRevision_No());
         auditRec.setBatch_No(oTag.getBatch_No());

         Set colAuditExtnAttrNames = YFS_Inventory_Ownership_Transfer_Record.getXMLExtendedAttributeNames();
         String sValue="";

         // Without an item on the source struct only the four standard tag fields are copied.
         if (stUpd.oInv.oItem != null) {
         YFS_Item_Tag oItemTag = stUpd.oInv.oItem.getInventoryTagAttributes();
         Set colItemTagExtnAttrNames = YFS_Item_Tag.getXMLExtendedAttributeNames();

         if ( colItemTagExtnAttrNames != null && colItemTagExtnAttrNames.size() > 0 )
         {
           Iterator i = colItemTagExtnAttrNames.iterator();
           while(i.hasNext())
           {
             String sName = (String)i.next();
             // Extended attributes are addressed by their XML name with the "Extn_" prefix on the
             // item tag, the inventory tag and the audit record alike.
             sValue = (String) oItemTag.getAttrForXMLName("Extn_" + sName);
             if ( YFCCommon.equals(sValue,"01")|| YFCCommon.equals(sValue,"02") )
             {
               if ( colAuditExtnAttrNames != null && colAuditExtnAttrNames.contains(sName) )
               {
                 if (oTag.getAttrForXMLName("Extn_" + sName) != null )
                 auditRec.setAttrForXMLName("Extn_" + sName,oTag.getAttrForXMLName("Extn_" + sName));
               }
             }
           }
         }
         }
       }
       
         
}
