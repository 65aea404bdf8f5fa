/*
 * Adds nothing to its parent, so availability checks still take no lock.
 */
package com.pelmevel.inv.business.inventory.iv;

public class IVAvailabilityManagerPhase23Impl extends
		IVAvailabilityManagerPhase21Impl {
	
	public IVAvailabilityManagerPhase23Impl() {
		super();
	}

}
