/*
 * Reads the inventory costing configuration for an enterprise from system rules in the "INVENTORY"
 * group and exposes it as simple yes/no checks. getCostingMethod reads the COSTING_METHOD rule and
 * getBaseCostSetup reads the STANDARD_COST_CALC rule. Each boolean check calls one of them afresh
 * and compares the returned code, so every check performs its own rule lookup.
 */
package com.pelmevel.inv.business.inventory.costing;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSRulesDefn;

import org.omg.CORBA.StringHolder;

public class YFSCostingRules implements YFSAPILiterals, YFSRulesDefn, YFSConsts
{
	/**
	 * Created eagerly at class load, so getInstance always returns this same object.
	 */
	private static YFSCostingRules _instance = new YFSCostingRules();
	public static void main(String[] args)
	{
	}
	
	public static YFSCostingRules getInstance() 
	{
		return _instance;
	}
	
	/**
	 * Passes the enterprise code as the rule context and returns whatever YFSRuleManager places in
	 * the StringHolder, which may be null if nothing is set.
	 */
	public String getCostingMethod(YFSContext oEnv, String sEnterpriseCode) 
	{
		YFCDataBuf ruleBuf = new YFCDataBuf();
		
		ruleBuf.append("EnterpriseCode",sEnterpriseCode);
		
		StringHolder sValue = new StringHolder();
		YFSRuleManager.getSystemRules(oEnv, ruleBuf, 
										"INVENTORY", "COSTING_METHOD", sValue);
		
		return sValue.value;
	}
	
	/**
	 * Same lookup pattern as getCostingMethod, for the STANDARD_COST_CALC rule.
	 */
	public String getBaseCostSetup(YFSContext oEnv, String sEnterpriseCode) 
	{
		YFCDataBuf ruleBuf = new YFCDataBuf();
		
		ruleBuf.append("EnterpriseCode",sEnterpriseCode);
		
		StringHolder sValue = new StringHolder();
		YFSRuleManager.getSystemRules(oEnv, ruleBuf, 
										"INVENTORY", "STANDARD_COST_CALC", sValue);
		
		return sValue.value;
	}
	
	public boolean isBaseCostIsReplacement(YFSContext oEnv, String sEnterpriseCode)
	{
		// The literal is placed first, so a null rule value simply yields false.
		if (YFCCommon.equals("01", getBaseCostSetup(oEnv, sEnterpriseCode)))
				return true;

		return false;
	}
	
	public boolean isBaseCostIsAverage(YFSContext oEnv, String sEnterpriseCode)
	{
		if (YFCCommon.equals("02", getBaseCostSetup(oEnv, sEnterpriseCode)))
				return true;

		return false;
	}	
	
	public boolean hasFIFOCostingRule(YFSContext oEnv, String sEnterpriseCode)
	{
		if (YFCCommon.equals("01", getCostingMethod(oEnv, sEnterpriseCode)))
				return true;

		return false;
	}

	public boolean hasAverageCostingRule(YFSContext oEnv, String sEnterpriseCode)
	{
		if (YFCCommon.equals("02", getCostingMethod(oEnv, sEnterpriseCode)))
				return true;

		return false;
	}

	/**
	 * Only an explicit "00" counts; an unset rule returns false from all three costing-method
	 * checks.
	 */
	public boolean hasNoCostingRule(YFSContext oEnv, String sEnterpriseCode)
	{
		if (YFCCommon.equals("00", getCostingMethod(oEnv, sEnterpriseCode)))
				return true;

		return false;
	}
	
}
