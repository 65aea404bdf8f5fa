/*
 * Map holding one item's per-node quantity data together with the item key and organization code
 * it belongs to.
 */
package com.pelmevel.inv.business.inventory.activity;

import java.util.concurrent.ConcurrentHashMap;

public class INVNetActivityNodeDateQtyMapStruct<K, V> extends ConcurrentHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	private String invItemKey;
	private String orgCode;

	public INVNetActivityNodeDateQtyMapStruct(String invItemKey, String orgCode) {
		this.invItemKey = invItemKey;
		this.orgCode = orgCode;
	}

	public String getInvItemKey() {
		return invItemKey;
	}

	public String getOrgCode() {
		return orgCode;
	}

	@Override
	public String toString() {
		// Prefixes item key and organization code to the map contents, as shown in debug logs.
		return this.invItemKey + "|" + orgCode + "|" + super.toString();
	}
}
