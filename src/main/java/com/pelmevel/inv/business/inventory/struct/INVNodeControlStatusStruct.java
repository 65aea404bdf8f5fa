/*
 * Holds one ship node with its enterprise and inventory organization codes, plus an
 * excludeNodeFromSourcing flag, as a plain bean of get/set pairs with no checks.
 */
package com.pelmevel.inv.business.inventory.struct;

public class INVNodeControlStatusStruct {
	
	private String shipNode;
	private String enterpriseCode;
	private String invOrganizationCode;
	/**
	 * Defaults to false, so the node counts as not excluded until the setter is called with true.
	 */
	private boolean excludeNodeFromSourcing = false;
	
	public String getShipNode() {
		return shipNode;
	}
	public void setShipNode(String shipNode) {
		this.shipNode = shipNode;
	}
	public String getEnterpriseCode() {
		return enterpriseCode;
	}
	public void setEnterpriseCode(String enterprise) {
		this.enterpriseCode = enterprise;
	}
	public String getInvOrgnaizationCode() {
		return invOrganizationCode;
	}
	public void setInvOrgnaizationCode(String orgnaizationCode) {
		this.invOrganizationCode = orgnaizationCode;
	}
	public boolean isExcludeNodeFromSourcing() {
		return excludeNodeFromSourcing;
	}
	public void setExcludeNodeFromSourcing(boolean excludeNodeFromSourcing) {
		this.excludeNodeFromSourcing = excludeNodeFromSourcing;
	}
	
	

}
