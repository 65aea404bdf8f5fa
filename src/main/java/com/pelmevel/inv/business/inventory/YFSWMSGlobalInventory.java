/*
 * Holds one inventory change for an item at a ship node, either built empty or parsed from an
 * interface upload record. The parsing constructor reads the ship node and the record type from
 * fixed positions of the raw interface data. It then fetches every other field by name through the
 * record, passing the record type and a map of interface defaults. Quantities are kept as doubles,
 * one for the shippable change and one for the combined held change, and five reference fields
 * plus a reason code and text carry the rest. A private lookup finds a ship node row by its id and
 * throws when no row exists.
 */
package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.dbclasses.YFS_Ship_NodeDBHome;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.dblaypgm.YFS_Infc_Upld_Tab_1;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSStatusDefns;
import com.pelmevel.yfs.util.YFSTransactionEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class YFSWMSGlobalInventory implements YFSDatabaseTypes,YFSStatusDefns,YFSConsts, YFSErrors,YFSAPILiterals,YFSTransactionEvents,YFSRulesDefn
{
    //local variables for Class definition
	private String _sClassName      ="";
    private String _Item_Id		    ="";
    private String _UOM		        ="";
    private String _ShipNode		    ="";
    private String _Product_Class       ="";
    /**
     * Package-private, unlike the other fields, so code in this package can read the two quantity
     * changes directly.
     */
    double         _Change_On_Hand_Shippable_Qty;
    double         _Change_On_Hand_Held           ;
    private String _Reference_Field_1   ="";
    private String _Reference_Field_2   ="";
    private String _Reference_Field_3   ="";
    private String _Reference_Field_4   ="";
    private String _Reference_Field_5   ="";
	/**
	 * Reason code and text have getters but no setters; only the constructors assign them.
	 */
	private String _Reason_Code         ="";
	private String _Reason_Text         ="";
	
	public YFSWMSGlobalInventory()
	{
	   _sClassName      ="YFS_WMS_Inventory_Manager";
	   _Item_Id		    ="";
	   _UOM		        ="";
	   _ShipNode		    ="";
	   _Product_Class       ="";
	   _Change_On_Hand_Shippable_Qty=0.0;
	   _Change_On_Hand_Held           =0.0;
	   _Reference_Field_1   ="";
	   _Reference_Field_2   ="";
	   _Reference_Field_3   ="";
	   _Reference_Field_4   ="";
	   _Reference_Field_5   ="";
	   _Reason_Code         ="";
	   _Reason_Text         ="";
	}
	// Extract all the information from the Interface Data record and 
	// Populate the Class instance.
	public YFSWMSGlobalInventory(YFS_Infc_Upld_Tab_1 InfcUpld, Map colInterfaceDefaults)
	{
		// Interface data must be at least 11 characters long or substring throws
		// StringIndexOutOfBoundsException. Characters 5 to 10, trimmed, give the record type used
		// for every lookup below, so data beginning "NODE1ADJUST" gives record type "ADJUST".
		String sRecordType=InfcUpld.getInterface_Data().substring(5,11).trim();

		_sClassName      ="YFS_WMS_Inventory_Manager";
		// The first five characters, trimmed, are the ship node, so "N1   ADJUST" gives "N1".
		_ShipNode		 =InfcUpld.getInterface_Data().substring(0,5).trim();

		_Item_Id		 =InfcUpld.getValueFromInterfaceData(sRecordType,
								"item_id", colInterfaceDefaults);

		_Product_Class   =InfcUpld.getValueFromInterfaceData(sRecordType,
		                        "product_class",colInterfaceDefaults);

		// The lookup names are the interface's names, not this class's: pack_type fills the UOM.
		_UOM		     =InfcUpld.getValueFromInterfaceData(sRecordType,
		                        "pack_type",colInterfaceDefaults);

		// Float.parseFloat throws NumberFormatException on non-numeric text and
		// NullPointerException on null, so every quantity lookup must return parseable text; the
		// float result is then widened to double.
		_Change_On_Hand_Shippable_Qty = Float.parseFloat(
				InfcUpld.getValueFromInterfaceData(sRecordType,
		                        "available_quantity",colInterfaceDefaults));
		                        
		_Change_On_Hand_Held             = Float.parseFloat(
		        InfcUpld.getValueFromInterfaceData(sRecordType,
		                        "unavailable_quantity",colInterfaceDefaults));

		// The held change is the sum of the unavailable and held quantities, so unavailable "2"
		// and held "3" give 5.0.
		_Change_On_Hand_Held       += Float.parseFloat(
		        InfcUpld.getValueFromInterfaceData(sRecordType,
		                        "held_quantity",colInterfaceDefaults));

		_Reference_Field_1   =InfcUpld.getValueFromInterfaceData(sRecordType,
		                        "reference_field_1", colInterfaceDefaults);

		// Reference fields 2 to 5 take the order release number, order line number, transaction
		// code and to-location, in that order.
		_Reference_Field_2   =InfcUpld.getValueFromInterfaceData(sRecordType,
		                        "order_release_no", colInterfaceDefaults);

		_Reference_Field_3   =InfcUpld.getValueFromInterfaceData(sRecordType,
		                        "order_line_no", colInterfaceDefaults);

		_Reference_Field_4   =InfcUpld.getValueFromInterfaceData(sRecordType,
		                        "tran_code", colInterfaceDefaults);
		                        
		_Reference_Field_5   =InfcUpld.getValueFromInterfaceData(sRecordType,
		                        "to_location", colInterfaceDefaults);

		_Reason_Code         =InfcUpld.getValueFromInterfaceData(sRecordType,
		                        "tran_reason_code", colInterfaceDefaults);
		                        
		// Reason text comes from the interface field reference_field_2, while reference field 1
		// comes from reference_field_1.
		_Reason_Text         =InfcUpld.getValueFromInterfaceData(sRecordType,
		                        "reference_field_2", colInterfaceDefaults);
	}
	
		
	//Assignment operator
	public void operator(YFSWMSGlobalInventory o_WMSGlobalInventory)
	{
		// Copying from itself is skipped; a null argument throws NullPointerException when its
		// first field is read.
		if (o_WMSGlobalInventory != this)
		{
		   // Twelve fields are copied; reason code and reason text keep this instance's values.
		   _sClassName      =o_WMSGlobalInventory._sClassName;
		   _Item_Id		    =o_WMSGlobalInventory._Item_Id;
		   _UOM		        =o_WMSGlobalInventory._UOM;
		   _ShipNode		    =o_WMSGlobalInventory._ShipNode;
		   _Product_Class       =o_WMSGlobalInventory._Product_Class;
		   _Change_On_Hand_Shippable_Qty=o_WMSGlobalInventory._Change_On_Hand_Shippable_Qty;
		   _Change_On_Hand_Held           =o_WMSGlobalInventory._Change_On_Hand_Held;
		   _Reference_Field_1   =o_WMSGlobalInventory._Reference_Field_1;
		   _Reference_Field_2   =o_WMSGlobalInventory._Reference_Field_2;
		   _Reference_Field_3   =o_WMSGlobalInventory._Reference_Field_3;
		   _Reference_Field_4   =o_WMSGlobalInventory._Reference_Field_4;
		   _Reference_Field_5   =o_WMSGlobalInventory._Reference_Field_5;
		}
	}
	
	
	public String getItem_Id(){
			return _Item_Id;
	}
	public void setItem_Id(String sInVal){
			_Item_Id=sInVal;
	}
	public String getUOM(){
			return _UOM;
	}
	public void setUOM(String sInVal){
			_UOM=sInVal;
	}
	public String getShipNode(){
			return _ShipNode;
	}
	public void setShipNode(String sInVal){
			_ShipNode=sInVal;
	}
	public String getProduct_Class(){
			return _Product_Class;
	}
	public void setProduct_Class(String sInVal){
			_Product_Class=sInVal;
	}
	public double getChange_On_Hand_Shippable_Qty(){
			return _Change_On_Hand_Shippable_Qty;
	}
	public void setChange_On_Hand_Shippable_Qty(double sInVal){
			_Change_On_Hand_Shippable_Qty=sInVal;
	}
	public double getChange_On_Hand_Held(){
			return _Change_On_Hand_Held;
	}
	public void setChange_On_Hand_Held(double sInVal){
			_Change_On_Hand_Held=sInVal;
	}
	public String getReference_Field_1(){
			return _Reference_Field_1;
	}
	public void setReference_Field_1(String sInVal){
			_Reference_Field_1=sInVal;
	}
	public String getReference_Field_2(){
				return _Reference_Field_2;
	}
	public void setReference_Field_2(String sInVal){
			_Reference_Field_2=sInVal;
	}
	public String getReference_Field_3(){
			return _Reference_Field_3;
	}
	public void setReference_Field_3(String sInVal){
			_Reference_Field_3=sInVal;
	}
	public String getReference_Field_4(){
			return _Reference_Field_4;
	}
	public void setReference_Field_4(String sInVal){
			_Reference_Field_4=sInVal;
	}
	public String getReference_Field_5(){
			return _Reference_Field_5;
	}
	public void setReference_Field_5(String sInVal){
			_Reference_Field_5=sInVal;
	}
	public String getReasonCode(){
			return _Reason_Code;
	}
	public String getReasonText(){
			return _Reason_Text;
	}

	/**
	 * Queries the ship node table for rows whose SHIP_NODE equals the given id. When at least one
	 * row comes back it reads the first row's key into ShipNodeKey and returns 0. With no row it
	 * throws YFCException with code YFS10001, carrying the table name and ship node as attributes.
	 */
	private int getKeyForShipNode(YFSContext oEnv, String ShipNode, String ShipNodeKey) throws YFCException
    {
	   List colShip_Node = new ArrayList();
	   
	   int NumRecs=0;

	   PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Ship_NodeDBHome.getInstance());

	   qBldr.appendString("SHIP_NODE", "=", ShipNode);
	   YFS_Ship_NodeDBHome.getInstance().listWithWhere(oEnv, qBldr,colShip_Node, 1);
	   NumRecs = colShip_Node.size();
	   
	   if (NumRecs > 0)
	   {
		   YFS_Ship_Node otmp = (YFS_Ship_Node)colShip_Node.get(0);
		   ShipNodeKey=otmp.getShipnode_Key();
		   return 0;
	   }
	   else
	   {
		    YFCException ex= new YFCException("YFS10001");
			ex.setAttribute("TABLE_NAME", "YFS_Ship_Node");
			ex.setAttribute("ShipNode", ShipNode);
			throw ex;
	   }
    }
}
