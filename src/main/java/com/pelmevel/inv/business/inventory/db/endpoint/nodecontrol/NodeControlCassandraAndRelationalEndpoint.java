/*
 * Sends node-control writes and deletes to both a relational endpoint and a Cassandra endpoint,
 * and refuses every read by throwing a YFCException. Each delete reaches the relational store
 * first. A save reaches the relational store first for new records and Cassandra first for
 * updates. For deletes that need the removed rows, the relational endpoint collects them, and that
 * list goes to the Cassandra endpoint, which deletes those entities one at a time. So the
 * relational result sets both the count and the list returned.
 */
package com.pelmevel.inv.business.inventory.db.endpoint.nodecontrol;

import com.pelmevel.shared.dbi.YFS_Inventory_Node_Control;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.ysc.util.AbstractWhereClause;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

public class NodeControlCassandraAndRelationalEndpoint extends NodeControlEndpoint {

    private static YFCLogCategory cat = YFCLogCategory.instance(NodeControlCassandraAndRelationalEndpoint.class);
    private final NodeControlCassandraEndpoint    cassandraEndpoint;
    private final NodeControlRelationalEndpoint relationalEndpoint;

    /**
     * The constructor is package-private, so only code in this package can build the pair. Both
     * endpoints are kept for the object's life and are called by every save and delete.
     */
    NodeControlCassandraAndRelationalEndpoint(NodeControlCassandraEndpoint    cassandraEndpoint,
                                       NodeControlRelationalEndpoint  relationalEndpoint) {
        this.cassandraEndpoint    = cassandraEndpoint;
        this.relationalEndpoint = relationalEndpoint;

    }

    @Override
    protected Document getInventoryNodeControlList(YFSContext ctx, YFCDocument inDoc) {
        throw new YFCException("Cannot read from both DBs.");
    }

    @Override
    protected YFS_Inventory_Node_Control getInventoryNodeControl(YFSContext ctx, YFCElement elem) {
        throw new YFCException("Cannot read from both DBs.");
    }

    @Override
    protected YFS_Inventory_Node_Control getInventoryNodeControl(YFSContext ctx,
                                                                   AbstractWhereClause<YFS_Inventory_Node_Control> where) {
        throw new YFCException("Cannot read from both DBs.");
    }

    @Override
    protected List<String> getInventoryNodeControlNodes(YFSContext ctx, String sOrganizationCode, String sItemID, String sUOM, String sProductClass, String sNodeControlType) {
        throw new YFCException("Cannot read from both DBs.");
    }

    @Override
    protected void saveInventoryNodeControl(YFSContext ctx, YFS_Inventory_Node_Control entity, boolean isNewRecord) {
        // New records reach the relational store before Cassandra, and updates reach Cassandra
        // first. If the first call throws, the second store is not written.
        if (isNewRecord){
            relationalEndpoint.saveInventoryNodeControl(ctx, entity, isNewRecord);
            cassandraEndpoint.saveInventoryNodeControl(ctx, entity, isNewRecord);
        } else {
            cassandraEndpoint.saveInventoryNodeControl(ctx, entity, isNewRecord);
            relationalEndpoint.saveInventoryNodeControl(ctx, entity, isNewRecord);

        }
    }

    @Override
    protected void deleteInventoryNodeControl(YFSContext ctx, YFS_Inventory_Node_Control entity) {
        relationalEndpoint.deleteInventoryNodeControl(ctx, entity);
        cassandraEndpoint.deleteInventoryNodeControl(ctx, entity);
    }

    @Override
    protected int deleteInventoryNodeControlWithWhere(YFSContext ctx, AbstractWhereClause<YFS_Inventory_Node_Control> where) {
        // Only the relational count is returned, because the Cassandra endpoint's version of this
        // call always returns 0.
        int rc = relationalEndpoint.deleteInventoryNodeControlWithWhere(ctx, where);
        cassandraEndpoint.deleteInventoryNodeControlWithWhere(ctx, where);
        return rc;
    }

    @Override
    protected int deleteInventoryNodeControlWithWhere(YFSContext ctx, AbstractWhereClause<YFS_Inventory_Node_Control> where, boolean getDeletedRecs, List<YFS_Inventory_Node_Control> nodes) {
        // The deleted records are gathered here first, and copied to the caller's nodes when
        // getDeletedRecs is set.
        List<YFS_Inventory_Node_Control> deletedNodes = new ArrayList<>();

        // getDeletedRecs is forced to true so the relational endpoint fills deletedNodes.
        // Cassandra then gets false plus that list, and deletes each listed entity by itself, so
        // it removes the rows the relational delete reported.
        relationalEndpoint.deleteInventoryNodeControlWithWhere(ctx, where, true, deletedNodes);
        cassandraEndpoint.deleteInventoryNodeControlWithWhere(ctx, where, false, deletedNodes);
        if (getDeletedRecs && nodes != null) {
            nodes.addAll(deletedNodes);
        }
        // The count is the size of the relational list whether or not the caller asked for the
        // records. For example, three collected rows give 3 even when getDeletedRecs is false.
        return deletedNodes.size();
    }

    @Override
    protected void deleteInventoryNodeControlsWithWhere(YFSContext ctx, List<AbstractWhereClause<YFS_Inventory_Node_Control>> wheres) {
        relationalEndpoint.deleteInventoryNodeControlsWithWhere(ctx, wheres);
        cassandraEndpoint.deleteInventoryNodeControlsWithWhere(ctx, wheres);
    }

    @Override
    protected List<YFS_Inventory_Node_Control> deleteInventoryNodeControl(YFSContext ctx, YFCElement eRootElem,
                                                                            boolean bCompleteSyncWithSupplyTypesPassed, List<String> supplyTypesList,
                                                                            boolean getDeletedRecs, List<YFS_Inventory_Node_Control> nodes) {
        // The relational endpoint is asked for the deleted records without a caller list. Its
        // returned list drives the Cassandra deletes, and the result of the Cassandra call is
        // ignored.
        List<YFS_Inventory_Node_Control> deletedNodes = relationalEndpoint.deleteInventoryNodeControl(ctx, eRootElem,
                bCompleteSyncWithSupplyTypesPassed, supplyTypesList, true, null);
        cassandraEndpoint.deleteInventoryNodeControl(ctx, eRootElem, bCompleteSyncWithSupplyTypesPassed, supplyTypesList, false, deletedNodes);
        return deletedNodes;
    }

    @Override
    protected List<YFS_Inventory_Node_Control> getEffectiveNodeLevelInventoryControlList(YFSContext ctx,
                                                                                           AbstractWhereClause<YFS_Inventory_Node_Control> where) {
        return null;
    }
}
