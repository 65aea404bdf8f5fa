/*
 * Extends the item-node velocity entity with loading of its inventory item, checks before writes,
 * and clearing of a velocity peak cache keyed by inventory item key. insertNoKeyGen and update
 * both run performPreInsertOrUpdateRoutine before the base write. delete clears the cache first.
 * The routine requires a loaded inventory item on new or re-keyed records, fills missing item
 * fields from it, and clears the cache when quantities change. readInventoryItemXML resolves the
 * item from an InventoryItem child element.
 */
package com.pelmevel.inv.customdb;

import com.sterlingcommerce.woodstock.util.frame.cache.CacheUtil;
import com.pelmevel.shared.dbclasses.YFS_Item_Node_VelocityBase;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Item_Node_Velocity;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.YSCFactory;
import com.pelmevel.ycp.core.YCPContext;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;

public class YFS_Item_Node_VelocityImpl extends YFS_Item_Node_Velocity {

	public String toString()
	  {
	    StringBuilder sb = new StringBuilder(
	      "ItemNodeVelocity");
	    sb.append('[').append("ItemNodeVelocityKey")
	      .append('=').append(super.getItem_Node_Velocity_Key())
	      .append(',').append("InventoryItemKey")
	      .append('=').append(super.getInventory_Item_Key())
	      .append(',').append("ShipNode")
	      .append('=').append(super.getShip_Node())
	      .append(',').append("VelocityDate")
	      .append('=').append(super.getVelocity_Date())
	      .append(',').append("QuantityInMaxWindow")
	      .append('=').append(super.getQuantity_In_Max_Window())
	      .append(',').append("QuantityInMinWindow")
	      .append('=').append(super.getQuantity_In_Min_Window())
	      .append(']');
	    return sb.toString();
	  }	

	/**
	 * Loads the inventory item
	 */
	protected void loadinventoryItem() 
	{
		YFS_Inventory_Item item = null; 

		// Item id and organization must be non-void, but unit of measure and product class need
		// only be non-null, so empty strings still count.
		boolean hasUK = (!YFCCommon.isVoid(this.getItem_Id())
					  && getUom() != null
					  && getProduct_Class() != null 
					  && !YFCCommon.isVoid(this.getOrganization_Code()));
			
		boolean hasPK = !YFCCommon.isVoid(getInventory_Item_Key());

		// With both key and unique fields present, the item is built in memory and marked not new,
		// so no lookup is made.
		if (hasPK && hasUK)
		{
			item = YFS_Inventory_Item.newInstance();
			item.setInventory_Item_Key(this.getInventory_Item_Key());
			item.setItem_Id(this.getItem_Id());			
			item.setUom(this.getUom());
			item.setProduct_Class(this.getProduct_Class());
			item.setOrganization_Code(this.getOrganization_Code());
			item.setNewRecord(false);
		}
		else if (hasPK)
		{
			// With only the key, the item comes from the context cache by key.
			item = INVFactory.getCache((YFSContext) getDBContext()).getInventoryItem(
					(YFSContext)getDBContext(), getInventory_Item_Key());				
		}
		else if (hasUK)
		{
			// With only the unique fields, the cache is searched by item id, unit, product class
			// and organization.
			item = INVFactory.getCache((YFSContext)getDBContext()).getInventoryItem(
					(YFSContext)getDBContext(),
					this.getItem_Id(), this.getUom(), this.getProduct_Class(), 
					this.getOrganization_Code() );				
		}
		// When neither key nor unique fields are present, the inventory item is set to null.
		setInventoryItem(item);		
	}
	
	public void insertNoKeyGen() {
		// Checks run first; if one throws, the base insert is never reached.
		performPreInsertOrUpdateRoutine();
		super.insertNoKeyGen();
	}
	
	public void update() {
		this.performPreInsertOrUpdateRoutine();
		super.update();
	}
	
	public void delete() {
		// The cache entry is cleared before the row is removed.
		this.clearCache();
		super.delete();
	}

	/**
	 * clear the cache
	 */
	public void clearCache() {
		CacheUtil
		.getInstance().handleCache((YCPContext)getDBContext(),
		                "INVVelocityPeakCache", "InventoryItemKey",
		                getInventory_Item_Key(), null);
	}
		
	/**
	 * Do validations before insert or update
	 */
	public void performPreInsertOrUpdateRoutine() 
	{
		// A new record, or one whose item key changed, needs an inventory item that exists and is
		// not new; otherwise INV10007 is thrown with the record's details.
		if ((isNewRecord() || hasAttributeChanged("", "InventoryItemKey"))
			&& (getInventoryItem() == null || getInventoryItem().isNewRecord()))
		{
		    YFCException ex = new YFCException("INV10007");
			setAttributesOnException(ex);
			throw ex;		    
		}	

		// Check if ShipNode is valid
		if ((isNewRecord() || hasAttributeChanged("", "ShipNode"))
			&& !YFCCommon.isVoid(getShip_Node())
			&& YSCFactory.getInstance().getShipNode((YFSContext) getDBContext(), getShip_Node()) == null){
					// Reached only when the ship node is new or changed, non-void, and unknown; a
					// void node passes this check.
					YFCException ex = new YFCException("YFS10048");
					setAttributesOnException(ex);
					throw ex;
		}

        // The inventory item is non-null here for new records, since the first check throws
        // otherwise; blank fields are copied from it.
        if (isNewRecord())
        {
            if (YFCCommon.isVoid(getItem_Id()))
            {
                setItem_Id(getInventoryItem().getItem_Id());
            }
            if (null == getUom())
            {
                setUom(getInventoryItem().getUom());
            }
            if (null == getProduct_Class())
            {
                setProduct_Class(getInventoryItem().getProduct_Class());
            }
            if (YFCCommon.isVoid(getOrganization_Code()))
            {
                setOrganization_Code(getInventoryItem().getOrganization_Code());
            }
        }
		
		// New records and changes to either window quantity clear the cached peak for this item
		// key.
		if (isNewRecord()
			|| hasAttributeChanged("", "QuantityInMaxWindow")
			|| hasAttributeChanged("", "QuantityInMinWindow"))
		{
			clearCache();
		}
	}
    
    private void setAttributesOnException(YFCException ex) {
		ex.setAttribute("ItemNodeVelocityKey", getItem_Node_Velocity_Key());
		ex.setAttribute("InventoryItemKey", getInventory_Item_Key());		
		ex.setAttribute("ShipNode", getShip_Node());		
		// A missing velocity date is passed as null instead of being formatted.
		ex.setAttribute("VelocityDate", 
            ( getVelocity_Date() == null ? null : getVelocity_Date().getString() ));
		// Item attributes are added only when an inventory item is loaded.
		if(getInventoryItem() != null)
		{
			ex.setAttribute("InventoryOrganizationCode", getInventoryItem().getOrganization_Code());
			ex.setAttribute("ItemID", getInventoryItem().getItem_Id());
			ex.setAttribute("UnitOfMeasure", getInventoryItem().getUom());
			ex.setAttribute(
			"ProductClass", getInventoryItem().getProduct_Class());
		}
	}
      
    /**
     * Reads the InventoryItem child element and sets the matching inventory item
     * @param element
     * @param retVal
     *
     */
    
    protected void readInventoryItemXML(YFCElement element,YFS_Item_Node_VelocityBase retVal)
    {
        // A null element, or one without an InventoryItem child, leaves the record unchanged.
        YFCElement elemInvItem = (element == null) ? null : (YFCElement) element.getChildElement("InventoryItem");
        if (elemInvItem != null)
        {
        	YFS_Inventory_Item oInvItem = INVFactory.getCache((YFSContext) getDBContext())
				.getInventoryItem((YFSContext) getDBContext(),
        		elemInvItem.getAttribute("ItemID"), 
                elemInvItem.getAttribute("UnitOfMeasure"),
                elemInvItem.getAttribute("ProductClass"),
                elemInvItem.getAttribute("InventoryOrganizationCode"));
        	// The key is copied only when the lookup finds an item, but the inventory item is set
        	// even when it is null.
        	if (oInvItem != null) {
				setInventory_Item_Key(oInvItem.getInventory_Item_Key());
			}
        	setInventoryItem(oInvItem);
        }
    	
    }
}
