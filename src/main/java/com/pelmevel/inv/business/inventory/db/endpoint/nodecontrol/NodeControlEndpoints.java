/*
 * Routes reads, saves and deletes of YFS_Inventory_Node_Control records to one of three endpoints
 * held by a single static instance. Each static method first asks UnifiedStatements for a DBType:
 * dbTypeForRead for queries and dbTypeForWrite for changes. It then forwards its arguments to the
 * endpoint that getEndpoint returns for that type. Two read methods build an AbstractWhereClause
 * themselves before delegating. The only shared state is INSTANCE, which the static initializer
 * builds before any method can run.
 */
package com.pelmevel.inv.business.inventory.db.endpoint.nodecontrol;

import com.pelmevel.shared.dbi.YFS_Inventory_Node_Control;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.ysc.util.AbstractWhereClause;
import com.pelmevel.ysc.util.AbstractWhereClause.DBType;
import com.pelmevel.ysc.util.Endpoints;
import com.pelmevel.ysc.util.UnifiedStatements;

import java.util.List;

import org.w3c.dom.Document;

public class NodeControlEndpoints extends Endpoints<NodeControlEndpoint> {
  protected final static NodeControlEndpoints INSTANCE;

  static {
    // The Cassandra and relational endpoints are created once and also handed to the combined
    // endpoint, so each routing choice works through the same two objects.
    INSTANCE = new NodeControlEndpoints(new NodeControlCassandraEndpoint(), new NodeControlRelationalEndpoint());
  }

  /**
   * Private, so INSTANCE is the only object of this class and every call goes through the static
   * methods.
   */
  private NodeControlEndpoints(NodeControlCassandraEndpoint cassandraEndpoint, NodeControlRelationalEndpoint relationalEndpoint) {
    super(cassandraEndpoint, relationalEndpoint, new NodeControlCassandraAndRelationalEndpoint(cassandraEndpoint, relationalEndpoint));
  }

  public static YFS_Inventory_Node_Control getInventoryNodeControl(YFSContext ctx
      , YFCElement elem
  ) {
    // Single-record and where-based reads pass true to dbTypeForRead, while the list and node
    // lookups pass false; the same flag is given to forReadFrom when a where clause is built.
    DBType dbType = UnifiedStatements.dbTypeForRead(ctx, YFS_Inventory_Node_Control.class, true);
    return INSTANCE.getEndpoint(dbType).getInventoryNodeControl(ctx, elem);
  }

  public static YFS_Inventory_Node_Control getInventoryNodeControl(YFSContext ctx
      , String sInvOrgCode
      , String sNode
      , String sItemID
      , String sUOM
      , String sPC
      , String sType
  ) {
    // Matches on all six key columns. A UOM or product class for which YFCCommon.isVoid is true is
    // compared as a single space, so a null sUOM looks for rows whose UOM column holds " ".
    AbstractWhereClause<YFS_Inventory_Node_Control> where = UnifiedStatements.forReadFrom(ctx, YFS_Inventory_Node_Control.class, true);
    where.whereEquals("ORGANIZATION_CODE", sInvOrgCode);
    where.andEquals("NODE_CONTROL_TYPE", sType);
    where.andEquals("NODE_KEY", sNode);
    where.andEquals("ITEM_ID", sItemID);
    where.andEquals("UOM", YFCCommon.isVoid(sUOM) ? " " : sUOM);
    where.andEquals("PRODUCT_CLASS", YFCCommon.isVoid(sPC) ? " " : sPC);

    DBType dbType = UnifiedStatements.dbTypeForRead(ctx, YFS_Inventory_Node_Control.class, true);

    return INSTANCE.getEndpoint(dbType).getInventoryNodeControl(ctx, where);
  }

  public static Document getInventoryNodeControlList(YFSContext ctx, YFCDocument inDoc) {
    DBType dbType = UnifiedStatements.dbTypeForRead(ctx, YFS_Inventory_Node_Control.class, false);

    return INSTANCE.getEndpoint(dbType).getInventoryNodeControlList(ctx, inDoc);
  }

  public static List<String> getInventoryNodeControlNodes(YFSContext ctx
      , String sOrganizationCode
      , String sItemID
      , String sUOM
      , String sProductClass
      , String sNodeControlType
  ) {
    DBType dbType = UnifiedStatements.dbTypeForRead(ctx, YFS_Inventory_Node_Control.class, false);

    return INSTANCE.getEndpoint(dbType).getInventoryNodeControlNodes(ctx, sOrganizationCode, sItemID, sUOM, sProductClass, sNodeControlType);
  }

  public static void saveInventoryNodeControl(YFSContext ctx
      , YFS_Inventory_Node_Control entity) {
    DBType dbType = UnifiedStatements.dbTypeForWrite(ctx, YFS_Inventory_Node_Control.class);
    // The entity's own isNewRecord() value is passed as the third argument, so callers never
    // supply it.
    INSTANCE.getEndpoint(dbType).saveInventoryNodeControl(ctx, entity, entity.isNewRecord());
  }

  public static void deleteInventoryNodeControl(YFSContext ctx
      , YFS_Inventory_Node_Control entity) {
    DBType dbType = UnifiedStatements.dbTypeForWrite(ctx, YFS_Inventory_Node_Control.class);
    INSTANCE.getEndpoint(dbType).deleteInventoryNodeControl(ctx, entity);
  }

  public static int deleteInventoryNodeControlWithWhere(YFSContext ctx
      , AbstractWhereClause<YFS_Inventory_Node_Control> where, boolean listFromRelational) {
    DBType dbType = UnifiedStatements.dbTypeForWrite(ctx, YFS_Inventory_Node_Control.class);
    // When listFromRelational is true, the four-argument overload is called with false and null as
    // its last two arguments; otherwise the two-argument overload receives only the where clause.
    if (listFromRelational) {
      return INSTANCE.getEndpoint(dbType).deleteInventoryNodeControlWithWhere(ctx
          , where
          , false
          , null);
    } else {
      return INSTANCE.getEndpoint(dbType).deleteInventoryNodeControlWithWhere(ctx, where);
    }
  }

  public static void deleteInventoryNodeControlsWithWhere(YFSContext ctx
      , List<AbstractWhereClause<YFS_Inventory_Node_Control>> wheres) {
    DBType dbType = UnifiedStatements.dbTypeForWrite(ctx, YFS_Inventory_Node_Control.class);
    INSTANCE.getEndpoint(dbType).deleteInventoryNodeControlsWithWhere(ctx, wheres);
  }

  public static void deleteInventoryNodeControl(YFSContext ctx
      , YFCElement eRootElem
      , boolean bCompleteSyncWithSupplyTypesPassed
      , List supplyTypesList
  ) {
    DBType dbType = UnifiedStatements.dbTypeForWrite(ctx, YFS_Inventory_Node_Control.class);
    // The two trailing arguments are fixed to false and null, so callers of this overload cannot
    // set them.
    INSTANCE.getEndpoint(dbType)
        .deleteInventoryNodeControl(ctx
            , eRootElem
            , bCompleteSyncWithSupplyTypesPassed
            , supplyTypesList
            , false
            , null);
  }

  public static List<YFS_Inventory_Node_Control> getEffectiveNodeLevelInventoryControlList(YFSContext ctx, String node, String controlType) {
    // Selects node-level controls: rows where item, UOM and product class are a single space but
    // the organization code is not. For example, node "N1" with a given control type returns each
    // organization's row for N1 that carries no item.
    AbstractWhereClause<YFS_Inventory_Node_Control> where = UnifiedStatements.forReadFrom(ctx, YFS_Inventory_Node_Control.class, true);
    where.andNotEqualTo("ORGANIZATION_CODE", " ");
    where.andEquals("NODE_CONTROL_TYPE", controlType);
    where.andEquals("NODE_KEY", node);
    where.andEquals("ITEM_ID", " ");
    where.andEquals("UOM", " ");
    where.andEquals("PRODUCT_CLASS", " ");

    DBType dbType = UnifiedStatements.dbTypeForRead(ctx, YFS_Inventory_Node_Control.class, true);

    return INSTANCE.getEndpoint(dbType).getEffectiveNodeLevelInventoryControlList(ctx, where);
  }

}
