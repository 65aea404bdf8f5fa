/*
 * Checks a monitor rule's delivery method before it is written. Both key-free insertion and update
 * first require the value to be one of the DELIVERY_METHOD common codes for the owning rule's
 * organization, so the parent write never runs for an invalid value.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.INV_Monitor_Rule_Delivery_Method;
import com.pelmevel.shared.dbi.YFS_Common_Code;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.common.YFSRuleManager;

import java.util.List;

public class INV_Monitor_Rule_Delivery_MethodImpl extends
		INV_Monitor_Rule_Delivery_Method {


	@Override
	public void insertNoKeyGen() {
		// Validation must come first, because a thrown exception is what stops the parent insert.
		validateDeliveryMethod();
		super.insertNoKeyGen();
	}

	@Override
	public void update() {
		validateDeliveryMethod();
		super.update();
	}

	public void validateDeliveryMethod() {
		
		// The delivery method must be one of the DELIVERY_METHOD common codes of the rule's organization
		List<YFS_Common_Code> colCommonEX = (List<YFS_Common_Code>) (List) YFSRuleManager.getCommonCodeList((YFSContext)this.getDBContext(), "DELIVERY_METHOD", this.getInventoryMonitorRules().getOrganization_Code());
        for (YFS_Common_Code cc : colCommonEX) {
            if(YFCCommon.equals(this.getDelivery_Method(), cc.getCode_Value())) {
            	// A match ends validation here and skips the exception below.
            	return;
            }
        }
		
		// This is reached when no code matches, including when the organization has no
		// DELIVERY_METHOD codes at all; the error carries both keys and the rejected value.
		YFCException ex = new YFCException("YFS10190");
		ex.setAttribute("MonitorRuleDeliveryMethodKey", this.getMonitor_Rule_Delivery_Method_Key());
		ex.setAttribute("InventoryMonitorRulesKey", this.getInventory_Monitor_Rules_Key());
		ex.setAttribute("DeliveryMethod",this.getDelivery_Method());
		throw ex;
	}	
}
