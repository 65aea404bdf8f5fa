/*
 * Node control entity whose readXML captures four flags from the input element, rejects invalid
 * node-wide add/remove combinations, writes defaults back onto the element, and only then hands it
 * to the superclass. update and insertNoKeyGen re-check the entity's fields, including an
 * organization lookup and a ship node lookup, before writing. getMyXML adds a computed
 * InvPictureIncorrectNow flag to the output.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Inventory_Node_Control;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDate;
import com.pelmevel.yfc.util.YFCException;

import java.util.Map;

public class YFS_Inventory_Node_ControlImpl extends YFS_Inventory_Node_Control 
{
	/**
	 * These flags are held only on this object; they steer validation and defaulting and are not
	 * read from the entity's fields.
	 */
	private boolean _bInventoryPictureCorrect = false;
	private boolean _bInventoryPictureCorrectForAllItemsAtNode = false;	
	
	private boolean _bAddControlForNode = false;
	private boolean _bRemoveControlForNode = false;
	
	public YFS_Inventory_Node_Control readXML(YFCElement element)
    {
		// The picture flags are overwritten only when the attribute is present, so values set
		// earlier through the setters survive; the add/remove flags default to false on every
		// read.
		if(element.hasAttribute("InventoryPictureCorrect")){
			_bInventoryPictureCorrect = element.getBooleanAttribute("InventoryPictureCorrect");
		}
		if(element.hasAttribute("InventoryPictureCorrectForAllItemsAtNode")){
			_bInventoryPictureCorrectForAllItemsAtNode = element.getBooleanAttribute("InventoryPictureCorrectForAllItemsAtNode");
		}
		
		_bAddControlForNode = element.getBooleanAttribute("AddControlForNode", false); 
		_bRemoveControlForNode = element.getBooleanAttribute("RemoveControlForNode", false); 
    	// Validation must come before defaulting, and defaulting before super.readXML, so the
    	// defaulted attributes are on the element when the superclass reads it.
    	validateMandatoryAttributes(element);
    	defaultInputAttributes(element);
    	
    	return super.readXML(element);
    }
    
    private void validateMandatoryAttributes(YFCElement element){
    	// Adding and removing node-wide control in the same request is rejected.
    	if(_bAddControlForNode && _bRemoveControlForNode){
    		YFCException oEx = new YFCException("INV95_002");
    		oEx.setAttribute("AddControlForNode", element.getAttribute("AddControlForNode"));
    		oEx.setAttribute("RemoveControlForNode", element.getAttribute("RemoveControlForNode"));
    		throw oEx;
    	}
    	
    	// A node-wide add or remove may not name an item: any non-void ItemID, ProductClass or
    	// UnitOfMeasure throws INV95_003.
    	if((_bAddControlForNode || _bRemoveControlForNode) 
    		&& (!YFCCommon.isVoid(element.getAttribute("ItemID")) || !YFCCommon.isVoid(element.getAttribute("ProductClass")) 
    			|| !YFCCommon.isVoid(element.getAttribute("UnitOfMeasure")))){
    		YFCException oEx = new YFCException("INV95_003");
    		oEx.setAttribute("ItemID", element.getAttribute("ItemID"));
    		oEx.setAttribute("ProductClass", element.getAttribute("ProductClass"));
    		oEx.setAttribute("UnitOfMeasure", element.getAttribute("UnitOfMeasure"));
    		oEx.setAttribute("AddControlForNode", element.getAttribute("AddControlForNode"));
    		oEx.setAttribute("RemoveControlForNode", element.getAttribute("RemoveControlForNode"));
    		throw oEx;
    	}
    	
    	// A node-wide request cannot also mark the inventory picture correct.
    	if((_bAddControlForNode || _bRemoveControlForNode) 
    			&& _bInventoryPictureCorrect){
    		YFCException oEx = new YFCException("INV95_004");
    		oEx.setAttribute("InventoryPictureCorrect", element.getAttribute("InventoryPictureCorrect"));
    		oEx.setAttribute("AddControlForNode", element.getAttribute("AddControlForNode"));
    		oEx.setAttribute("RemoveControlForNode", element.getAttribute("RemoveControlForNode"));
    		throw oEx;
    	}
    	
    	// A missing NodeControlType also fails here, since "ON_HOLD".equals(null) is false.
    	if((_bAddControlForNode || _bRemoveControlForNode) 
	    		&& !"ON_HOLD".equals(element.getAttribute("NodeControlType"))){
    		YFCException oEx = new YFCException("INV95_005");
    		oEx.setAttribute("NodeControlType", element.getAttribute("NodeControlType"));
    		oEx.setAttribute("AddControlForNode", element.getAttribute("AddControlForNode"));
    		oEx.setAttribute("RemoveControlForNode", element.getAttribute("RemoveControlForNode"));
    		throw oEx;
    	}
    	
    }
    
    private void defaultInputAttributes(YFCElement element){
    	// A node-wide add without a till date gets HIGH_DATE, which also satisfies the till-date
    	// check in the no-argument validateMandatoryAttributes.
    	if(_bAddControlForNode && element.getDateAttribute("InvPictureIncorrectTillDate") == null){
       		element.setAttribute("InvPictureIncorrectTillDate", YFCDate.HIGH_DATE);
    	}
    	if(_bAddControlForNode || _bRemoveControlForNode){
    		// Both node-wide add and remove set InsertInventoryActivity to N on the element.
    		element.setAttribute("InsertInventoryActivity", "N");
    	}
    }
    
    public void setInventoryPictureCorrect(boolean bVal)
    {
    	_bInventoryPictureCorrect = bVal;
    }

    public boolean getInventoryPictureCorrect()
    {
        return _bInventoryPictureCorrect;    	
    }

    public void update()
    {
        validateMandatoryAttributes();
        super.update();
    }

    public void insertNoKeyGen()
    {
        validateMandatoryAttributes();
        super.insertNoKeyGen();
    }

    /**
     * The context argument is ignored; the checks use this entity's own DB context.
     */
    public void validateMandatoryAttributes(YFSContext ctx){
    	validateMandatoryAttributes();
    }
    
    /**
     * Checks run in order and the first failure throws. ItemID is required only when neither
     * node-wide flag is set.
     */
    private void validateMandatoryAttributes(){
    	if(YFCCommon.isVoid(getOrganization_Code())){
    		YFCException oEx = new YFCException("INV10008");
    		oEx.setAttribute("OrganizationCode","");
    		throw oEx;
    	}
    	if(YFCCommon.isVoid(getNode_Key())){
    		YFCException oEx = new YFCException("INV10008");
    		oEx.setAttribute("Node","");
    		throw oEx;
    	}
    	if(!_bAddControlForNode && !_bRemoveControlForNode && YFCCommon.isVoid(getItem_Id())){
    		YFCException oEx = new YFCException("INV10008");
    		oEx.setAttribute("ItemID","");
    		throw oEx;
    	}
    	// A till date is required unless the picture is flagged correct.
    	if(!_bInventoryPictureCorrect && getInv_Picture_Incorrect_Till_Date() == null){
    		YFCException oEx = new YFCException("INV10008");
    		oEx.setAttribute("InvPictureIncorrectTillDate","");
    		throw oEx;
    	}
    	// Only ON_HOLD and IDLE_ASSET are accepted; a null type throws INV77_001.
    	if(!YFCCommon.equals(getNode_Control_Type(), "ON_HOLD") 
    			&& !YFCCommon.equals(getNode_Control_Type(),"IDLE_ASSET")){
    		YFCException oEx = new YFCException("INV77_001");
    		oEx.setAttribute("NodeControlType",getNode_Control_Type());
    		throw oEx;
    	}
    	
    	// The organization must be its own inventory organization: an organization whose inventory
    	// organization code is a different value is rejected with YFS10395.
    	YFS_Organization oOrg = YCPFactory.getInstance().getOrganization((YFSContext)getDBContext(), getOrganization_Code());
    	if(!YFCCommon.equals(oOrg.getInventory_Organization_Code(), getOrganization_Code())){
    		YFCException ex = new YFCException("YFS10395");
    		ex.setAttribute("OrganizationCode", getOrganization_Code());
    		throw ex; 
    	}
    	
    	// Looked up to validate that the ship node exists
    	YCPFactory.getInstance().getShipNode((YFSContext)getDBContext(), getNode_Key());
    }


	protected void getMyXML(YFCElement retVal, YFCElement template) {
		super.getMyXML(retVal, template);
		boolean includeAll = false;
		
		Map amap = template == null ? null : template.getAttributes();
		// A null template or one with no attributes means every attribute is emitted, including
		// the computed flag.
		if (amap == null || amap.size() == 0) {
			// there are no attributes in the template
			includeAll = true;
		}

		
		// When template is null, includeAll is true, so the hasAttribute call is never reached.
		if (includeAll || template.hasAttribute("InvPictureIncorrectNow")) {
			retVal.setAttribute("InvPictureIncorrectNow", 
				isInvPictureIncorrectNow());
		}
	}
	
	public boolean isInvPictureIncorrectNow(){
		YFSContext oEnv = (YFSContext)getDBContext();
		// True when the till date is at or after the database's current timestamp. A till date
		// equal to that timestamp still counts as incorrect now.
		if(this.getInv_Picture_Incorrect_Till_Date().after(oEnv.getDBDate().getYTimestamp()) ||
				this.getInv_Picture_Incorrect_Till_Date().equals(oEnv.getDBDate().getYTimestamp())){
			return true;
		}
		return false;
	}
	
    public boolean getInventoryPictureCorrectForAllItemsAtNode(){
        return _bInventoryPictureCorrectForAllItemsAtNode;
    }
    
	/**
	 * Setter method for _bInventoryPictureCorrectForAllItemsAtNode. 
     * @param inventoryPictureCorrectForAllItemsAtNode
     */
    public void setInventoryPictureCorrectForAllItemsAtNode(boolean inventoryPictureCorrectForAllItemsAtNode){
        _bInventoryPictureCorrectForAllItemsAtNode = inventoryPictureCorrectForAllItemsAtNode;
    }
    
}
