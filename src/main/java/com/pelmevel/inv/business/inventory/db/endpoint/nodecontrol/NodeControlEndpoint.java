/*
 * Declares the node-control operations that each data store endpoint supplies: single and list
 * lookups, node-key lookup, save, and several delete forms. The Cassandra endpoint and the
 * combined Cassandra and relational endpoint in this package both implement them.
 */
package com.pelmevel.inv.business.inventory.db.endpoint.nodecontrol;

import com.pelmevel.shared.dbi.YFS_Inventory_Node_Control;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.ysc.util.AbstractWhereClause;
import com.pelmevel.ysc.util.Endpoint;

import java.util.List;

import org.w3c.dom.Document;

public abstract class NodeControlEndpoint extends Endpoint {

    /**
     * The package-private constructor keeps subclasses inside this package.
     */
    NodeControlEndpoint() { }

    protected abstract YFS_Inventory_Node_Control getInventoryNodeControl(YFSContext ctx, YFCElement elem);
    protected abstract YFS_Inventory_Node_Control getInventoryNodeControl(YFSContext ctx, AbstractWhereClause<YFS_Inventory_Node_Control> where);
    protected abstract Document getInventoryNodeControlList(YFSContext ctx, YFCDocument inDoc);
    protected abstract List<String> getInventoryNodeControlNodes(YFSContext ctx, String sOrganizationCode,
                                                                   String sItemID, String sUOM, String sProductClass, String sNodeControlType);
    /**
     * isNewRecord tells an implementation whether to treat the entity as new. The Cassandra
     * version uses it to pick new-save or updated-save options, and the combined version uses it
     * to order its two stores.
     */
    protected abstract void saveInventoryNodeControl(YFSContext ctx, YFS_Inventory_Node_Control entity, boolean isNewRecord);
    protected abstract void deleteInventoryNodeControl(YFSContext ctx, YFS_Inventory_Node_Control entity);
    protected abstract int deleteInventoryNodeControlWithWhere(YFSContext ctx, AbstractWhereClause<YFS_Inventory_Node_Control> where);
    /**
     * In the combined endpoint, nodes carries the relational deletions, which the Cassandra
     * version then removes entity by entity. Implementations may therefore work from either the
     * where clause or this list.
     */
    protected abstract int deleteInventoryNodeControlWithWhere(YFSContext ctx, AbstractWhereClause<YFS_Inventory_Node_Control> where,
                                                               boolean getDeletedRecs, List<YFS_Inventory_Node_Control> nodes);
    protected abstract void deleteInventoryNodeControlsWithWhere(YFSContext ctx, List<AbstractWhereClause<YFS_Inventory_Node_Control>> wheres);
    protected abstract List<YFS_Inventory_Node_Control> deleteInventoryNodeControl(YFSContext ctx, YFCElement eRootElem,
            boolean bCompleteSyncWithSupplyTypesPassed, List<String> supplyTypesList, boolean getDeletedRecs, List<YFS_Inventory_Node_Control> nodes);
    protected abstract List<YFS_Inventory_Node_Control> getEffectiveNodeLevelInventoryControlList(YFSContext ctx,
                                                                                                    AbstractWhereClause<YFS_Inventory_Node_Control> where);



}
