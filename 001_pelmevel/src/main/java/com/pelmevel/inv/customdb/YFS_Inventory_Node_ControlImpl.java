/*
 * Node control record that is checked before every insert or update and that exposes two extra
 * inventory-picture flags. readXML picks the flags up from input attributes before the base
 * parsing runs. The write methods run the mandatory checks and only then call the base write.
 * getMyXML adds a computed InvPictureIncorrectNow attribute that compares the incorrect-till date
 * with the database clock.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Inventory_Node_Control;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;

import java.util.Map;

@SuppressWarnings("serial")
public class YFS_Inventory_Node_ControlImpl extends YFS_Inventory_Node_Control
{
    /**
     * Held in fields of this object, set only through readXML or the setters shown, and false by
     * default.
     */
    private boolean _bInventoryPictureCorrect = false;
    private boolean _bInventoryPictureCorrectForAllItemsAtNode = false;

	public YFS_Inventory_Node_Control readXML(YFCElement element)
	{
		if(element.hasAttribute("InventoryPictureCorrect"))
	    {
	      _bInventoryPictureCorrect = element.getBooleanAttribute("InventoryPictureCorrect");
	    }
		if(element.hasAttribute("InventoryPictureCorrectForAllItemsAtNode"))
	    {
	      _bInventoryPictureCorrectForAllItemsAtNode = element.getBooleanAttribute("InventoryPictureCorrectForAllItemsAtNode");
	    }
	    
		return super.readXML(element);
	}
		
	public void setInventoryPictureCorrect(boolean bVal) {
	    _bInventoryPictureCorrect = bVal;
	}
	public boolean getInventoryPictureCorrect() {
	    return _bInventoryPictureCorrect;
	}
	
	public void update() {
		validateMandatoryAttributes();
		super.update();
	}
	
	public void insertNoKeyGen() {
		validateMandatoryAttributes();
		super.insertNoKeyGen();
	}
	
	/**
	 * Checks run in order and stop at the first failure. Organization code, node key, item ID and
	 * incorrect-till date must be present, and a missing one is reported as INV10008 naming that
	 * attribute. The control type must be ON_HOLD or IDLE_ASSET, else INV77_001 is thrown.
	 */
	private void validateMandatoryAttributes() {
		if(YFCCommon.isVoid(this.getOrganization_Code())) {
			YFCException oEx = new YFCException("INV10008");
			oEx.setAttribute("OrganizationCode", "");
			throw oEx;	
		}
		
		if(YFCCommon.isVoid(this.getNode_Key())) {
			YFCException oEx = new YFCException("INV10008");
			oEx.setAttribute("Node", "");
			throw oEx;	
		}		
		if(YFCCommon.isVoid(this.getItem_Id())) {
			YFCException oEx = new YFCException("INV10008");
			oEx.setAttribute("ItemID", "");
			throw oEx;	
		}		
		if(this.getInv_Picture_Incorrect_Till_Date()==null) {
			YFCException oEx = new YFCException("INV10008");
			oEx.setAttribute("InvPictureIncorrectTillDate", "");
			throw oEx;	
		}		

		if (!YFCCommon.equals(this.getNode_Control_Type(), "ON_HOLD") 
				&& !YFCCommon.equals(this.getNode_Control_Type(), "IDLE_ASSET")) {
			YFCException oEx = new YFCException("INV77_001");
			oEx.setAttribute("NodeControlType", this.getNode_Control_Type());
			throw oEx;	
		}
		//OrganizationCode should always be actual inventory organization,not view.
		YFS_Organization oOrg = YCPFactory.getInstance().getOrganization((YFSContext)this.getDBContext(),this.getOrganization_Code());
		// An organization code that is not its own inventory organization fails with YFS10395.
		if (!YFCCommon.equals(oOrg.getInventory_Organization_Code(),this.getOrganization_Code()))
		{	YFCException ex = new YFCException("YFS10395");
			ex.setAttribute("OrganizationCode",this.getOrganization_Code());
			throw ex;
		}
		//Node is looked up as a ship node
		YCPFactory.getInstance().getShipNode((YFSContext)this.getDBContext(),this.getNode_Key());
		
		
	}
	
	protected void getMyXML(YFCElement retVal, YFCElement template)
	{
		super.getMyXML(retVal, template);
		boolean includeAll = false;
		// A null template, or one with no attributes, means every attribute is wanted, so the
		// computed flag is added in that case too.
		Map amap = template == null ? null : template.getAttributes();
		if(amap == null || amap.size() == 0)
			includeAll = true;
		
		if(includeAll || template.hasAttribute("InvPictureIncorrectNow"))
			retVal.setAttribute("InvPictureIncorrectNow", isInvPictureIncorrectNow());
			
	}
	
	/**
	 * True while the incorrect-till date is at or after the current database timestamp. A date an
	 * hour ahead, or one equal to now, gives true, and one an hour ago gives false.
	 */
	public boolean isInvPictureIncorrectNow() {
		YFSContext oEnv =  (YFSContext)getDBContext();
		if(this.getInv_Picture_Incorrect_Till_Date().after(oEnv.getDBDate().getYTimestamp()) 
				|| this.getInv_Picture_Incorrect_Till_Date().equals(oEnv.getDBDate().getYTimestamp()))
			return true;
		return false;
	}

	public boolean getInventoryPictureCorrectForAllItemsAtNode() {
		return _bInventoryPictureCorrectForAllItemsAtNode;
	}

	public void setInventoryPictureCorrectForAllItemsAtNode(
			boolean inventoryPictureCorrectForAllItemsAtNode) {
		_bInventoryPictureCorrectForAllItemsAtNode = inventoryPictureCorrectForAllItemsAtNode;
	}

}
