// Stand-in for the host platform: constants of the inventory module.
package com.pelmevel.shared.inv;

import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;

public interface INVConstants {
    /** Start and end of the single whole-day slot of a node's capacity. */
    YTime INV_INVENTORY_NODE_CAPACITY_START_TIME = YTime.getYTime("00:00:00");
    YTime INV_INVENTORY_NODE_CAPACITY_END_TIME = YTime.getYTime("23:59:59");

    /** Output template of the inventory item in APIs that take no template: the item's identity. */
    YFCElement INVENTORY_ITEM_TEMPLATE_FOR_NONTEMPLATE_CONTROLLED_INV_APIS = YFCDocument.getDocumentFor(
            "<InventoryItem InventoryItemKey=\"\" ItemID=\"\" OrganizationCode=\"\" ProductClass=\"\" UnitOfMeasure=\"\"/>")
            .getDocumentElement();
}
