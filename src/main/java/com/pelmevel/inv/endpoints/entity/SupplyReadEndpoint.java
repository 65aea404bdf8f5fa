package com.pelmevel.inv.endpoints.entity;

import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.ysc.util.endpoints.entity.EntityReadEndpoint;

/**
 * An {@link EntityReadEndpoint} for {@link YFS_Inventory_Supply} entities.
 */
public interface SupplyReadEndpoint extends EntityReadEndpoint<YFS_Inventory_Supply> {
}
