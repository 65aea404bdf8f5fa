/*
 * Implements the inventory endpoint operations on Cassandra: reading item-node velocity rows,
 * saving and deleting velocity and supply rows, and adding quantity deltas to inventory partition
 * rows. Every query, write and prepared update here uses consistency ONE. Velocity writes and
 * deletes run before commit when DataStoreDeterminer.isConfirmed reports the velocity table,
 * otherwise after commit. Supply writes and deletes always run after commit. Partition deltas
 * become prepared increment UPDATEs, cached per call by changed-attribute set and handed to the
 * commit listener to run asynchronously after commit.
 */
package com.pelmevel.inv.business.inventory.db.endpoint;

import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.TableMetadata;
import com.datastax.driver.core.querybuilder.QueryBuilder;
import com.datastax.driver.core.querybuilder.Update;
import com.ibm.sterling.afc.cassandra.CassandraSessionManager;
import com.ibm.sterling.afc.cassandra.CassandraStore;
import com.ibm.sterling.afc.cassandra.TableAccessor;
import com.ibm.sterling.afc.cassandra.WhereClause;
import com.ibm.sterling.afc.cassandra.meta.Schema;
import com.ibm.sterling.afc.cassandra.meta.TableDef;
import com.ibm.sterling.afc.cassandra.options.Options;
import com.ibm.sterling.afc.cassandra.options.delete.DeleteOptionsForUnbatched;
import com.ibm.sterling.afc.cassandra.options.upsert.UpsertOp;
import com.ibm.sterling.afc.cassandra.options.upsert.UpsertOptionsForUnbatched;
import com.pelmevel.shared.dbclasses.YFS_Item_Node_VelocityDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Item_Node_Velocity;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.ysc.util.CassandraStatements;
import com.pelmevel.ysc.util.CassandraWhereClause;
import com.pelmevel.ysc.util.DataStoreDeterminer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CassandraInventoryEndpoint extends InventoryEndpoint {
    private static YFCLogCategory cat = YFCLogCategory.instance(CassandraInventoryEndpoint.class);

    /**
     * Builds an equality filter on item, UOM, product class, organization, ship node and the exact
     * velocity date, then reads the matching rows.
     */
    @Override
    public YFS_Item_Node_Velocity selectCurrentPeak(YFSContext ctx, String inventoryItemKey, String sItemID, String sUOM,
            String sProductClass, String sOrgCode, String shipNode, YDate date) {
        CassandraWhereClause<YFS_Item_Node_Velocity> peakWhereClause = CassandraStatements.on(YFS_Item_Node_Velocity.class);
        peakWhereClause.whereEquals("ITEM_ID", sItemID).andEquals("UOM", sUOM).andEquals("PRODUCT_CLASS", sProductClass).andEquals(
                "ORGANIZATION_CODE", sOrgCode).andEquals("SHIP_NODE", shipNode).andEquals("VELOCITY_DATE", date);
        // Returns null when no row matches every key column and date.
        List<YFS_Item_Node_Velocity> peaks = peakWhereClause.getTableAccessor().selectWithWhere(ctx, peakWhereClause.getWhereClause(),
                Options.forSelect().withConsistency(ConsistencyLevel.ONE));
        // When several rows match, only the first in the returned order is used.
        return peaks.isEmpty() ? null : peaks.get(0);
    }

    /**
     * Runs up to two queries on the same item/UOM/class/org/node key and concatenates them: first
     * the rows whose velocity date is null, then, for a positive winDays, the rows dated within
     * the window. Both reads pass Integer.MAX_VALUE as the row limit.
     */
    @Override
    protected List<YFS_Item_Node_Velocity> getVelocitiesToFindPeaksInWindowFromDB(YFSContext ctx, String inventoryItemKey, String sItemID,
            String sUOM, String sProductClass, String sOrgCode, String nodeKey, int winDays) {
        CassandraWhereClause<YFS_Item_Node_Velocity> cassVelQueryNullDate = CassandraStatements.on(YFS_Item_Node_Velocity.class);
        cassVelQueryNullDate.whereEquals("ITEM_ID", sItemID).andEquals("UOM", sUOM).andEquals("PRODUCT_CLASS", sProductClass).andEquals(
                "ORGANIZATION_CODE", sOrgCode);
        // A null or empty node key is passed as null rather than as an empty string.
        cassVelQueryNullDate.andEquals("SHIP_NODE", (YFCCommon.isVoid(nodeKey) ? null : nodeKey));
        // This first query selects only the undated rows.
        cassVelQueryNullDate.andEquals("VELOCITY_DATE", (YDate) null);
        List<YFS_Item_Node_Velocity> ret = cassVelQueryNullDate.getTableAccessor().selectWithWhere(ctx, cassVelQueryNullDate.getWhereClause(),
                Integer.MAX_VALUE, Options.forSelect().withConsistency(ConsistencyLevel.ONE));

        // With winDays zero or negative, only the undated rows from the first query are returned.
        if (winDays > 0) {
            // Get velocity records from the past winDays days.
            CassandraWhereClause<YFS_Item_Node_Velocity> cassVelQueryGTDate = CassandraStatements.on(YFS_Item_Node_Velocity.class);
            cassVelQueryGTDate.whereEquals("ITEM_ID", sItemID).andEquals("UOM", sUOM).andEquals("PRODUCT_CLASS", sProductClass).andEquals(
                    "ORGANIZATION_CODE", sOrgCode);
            cassVelQueryGTDate.andEquals("SHIP_NODE", (YFCCommon.isVoid(nodeKey) ? null : nodeKey));
            // The lower bound is inclusive and counted back from the database date, not the JVM
            // clock; with a database date of day 20 and winDays 7, rows dated day 13 onward are
            // returned.
            cassVelQueryGTDate.andGreaterThanEqual("VELOCITY_DATE", YDate.newDate(ctx.getDBDate().getYDate(), -winDays));

            // Dated rows are appended after the undated ones, so callers see undated rows first.
            ret.addAll(cassVelQueryGTDate.getTableAccessor().selectWithWhere(ctx, cassVelQueryGTDate.getWhereClause(), Integer.MAX_VALUE,
                    Options.forSelect().withConsistency(ConsistencyLevel.ONE)));
        }

        return ret;
    }

    /**
     * Turns the VelocityXML element and its InventoryItem child into a where clause on the table's
     * column names and returns the matching rows.
     */
    @Override
    protected Iterable<YFS_Item_Node_Velocity> getItemNodeVelocityList(YFSContext ctx, YFCElement velocityXML) {
        TableAccessor<YFS_Item_Node_Velocity> accessor = CassandraStore.access(YFS_Item_Node_Velocity.class);
        WhereClause<YFS_Item_Node_Velocity> whereClause = new WhereClause<YFS_Item_Node_Velocity>(accessor);

        /**
         *Fetch inputs from input XML.
         */
        boolean hasVelDate = velocityXML.hasAttribute("VelocityDate");
        YDate velDate = hasVelDate ? velocityXML.getYDateAttributeBlindly("VelocityDate") : null;
        Double qtyInMinWin = (velocityXML.hasAttribute("QuantityInMinWindow") ? velocityXML.getDoubleAttributeBlindly(
                "QuantityInMinWindow") : null);
        Double qtyInMaxWin = (velocityXML.hasAttribute("QuantityInMaxWindow") ? velocityXML.getDoubleAttributeBlindly(
                "QuantityInMaxWindow") : null);
        String shipNode = velocityXML.getAttribute("ShipNode");

        /**
         * Construct base query object supporting the criteria based on inventory item.
         */
        YFCElement itemXML = velocityXML.getChildElement("InventoryItem");
        // ItemID and InventoryOrganizationCode on InventoryItem are required; without them, or
        // without the child element, YFS10364 is thrown with both attributes set to empty strings.
        if ((null != itemXML) && itemXML.hasAttribute("ItemID")
                && itemXML.hasAttribute("InventoryOrganizationCode")) {
            String itemID = itemXML.getAttributeBlindly("ItemID");
            String uom = itemXML.getAttribute("UnitOfMeasure");
            String prodClass = itemXML.getAttribute("ProductClass");
            String orgCode = itemXML.getAttributeBlindly("InventoryOrganizationCode");
            // An empty or missing UOM or product class is queried as a single space;
            // UnitOfMeasure="" filters on uom = " ".
            whereClause.andEquals("item_id", itemID).andEquals("uom", YFCCommon.isVoid(uom) ? " " : uom).andEquals(
                    "pc", YFCCommon.isVoid(prodClass) ? " " : prodClass).andEquals("org_code", orgCode);
        } else {
            YFCException oEx = new YFCException("YFS10364");
            oEx.setAttribute("ItemID", "");
            oEx.setAttribute("InventoryOrganizationCode", "");
            throw oEx;
        }

        // No ShipNode attribute means no node filter; ShipNode="" filters on a null node; any
        // other value filters on that node.
        if (shipNode != null)
            whereClause.andEquals("node", "".equals(shipNode) ? null : shipNode);

        // The date filter is added only when the VelocityDate attribute is present.
        if (hasVelDate)
            whereClause.andEquals("vel_dt", velDate);

        boolean allowFiltering = false;
        if (qtyInMinWin != null)
            allowFiltering = true;

        if (qtyInMaxWin != null)
            allowFiltering = true;

        return accessor.selectWithWhere(ctx, whereClause, Options.forSelect().withConsistency(ConsistencyLevel.ONE));
    }

    /**
     * Assigns a key if none is set, picks save-new or save-updated options from isNewRecord,
     * chooses the commit timing, applies a time-to-live and writes the row.
     */
    @Override
    public void saveNewPeakNoTran(YFSContext ctx, YFS_Item_Node_Velocity velocity) {
        // The key is a 17-digit yyyyMMddHHmmssSSS timestamp plus nine zero-padded random digits; a
        // random value of 0.000123456 gives the suffix 000123456, for a 26-character key.
        if (YFCCommon.isVoid(velocity.getItem_Node_Velocity_Key()))
            velocity.setItem_Node_Velocity_Key(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + 
                    String.format("%09d", (long)(Math.random()*1E9)));
        UpsertOptionsForUnbatched<? extends UpsertOp> opts = (velocity.isNewRecord() ? Options.forSaveNew() : Options.forSaveUpdated()).withConsistency(ConsistencyLevel.ONE);
        // For a confirmed table the write runs before commit; otherwise it is deferred until after
        // commit.
        opts = (DataStoreDeterminer.isConfirmed(ctx, YFS_Item_Node_VelocityDBHome.getInstance().getTableName())) ? opts.doBeforeCommit() : opts.doAfterCommit();
        // 30 days, in seconds
        opts = opts.usingTTL(2592000);
        CassandraStore.access(YFS_Item_Node_Velocity.class).saveNoTran(ctx, velocity, opts);
    }

    /**
     * Its body is identical to saveNewPeakNoTran; a change to the key format, commit timing or
     * time-to-live in one is not reflected in the other.
     */
    @Override
    protected void manageVelocityNoTran(YFSContext ctx, YFS_Item_Node_Velocity velocity) {
        if (YFCCommon.isVoid(velocity.getItem_Node_Velocity_Key()))
            velocity.setItem_Node_Velocity_Key(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + 
                    String.format("%09d", (long)(Math.random()*1E9)));
        UpsertOptionsForUnbatched<? extends UpsertOp> opts = (velocity.isNewRecord() ? Options.forSaveNew() : Options.forSaveUpdated()).withConsistency(ConsistencyLevel.ONE);
        opts = (DataStoreDeterminer.isConfirmed(ctx, YFS_Item_Node_VelocityDBHome.getInstance().getTableName())) ? opts.doBeforeCommit() : opts.doAfterCommit();
        // 30 days, in seconds
        opts = opts.usingTTL(2592000);
        CassandraStore.access(YFS_Item_Node_Velocity.class).saveNoTran(ctx, velocity, opts);
    }

    /**
     * Options are built once and reused for every row; each row is deleted separately, and an
     * empty collection issues no deletes.
     */
    @Override
    protected void deleteVelocitiesNoTran(YFSContext ctx, Collection<YFS_Item_Node_Velocity> velocitiesToDelete) {
        DeleteOptionsForUnbatched opts = Options.forDelete().withConsistency(ConsistencyLevel.ONE);
        opts = (DataStoreDeterminer.isConfirmed(ctx, YFS_Item_Node_VelocityDBHome.getInstance().getTableName())) ? opts.doBeforeCommit() : opts.doAfterCommit();

        for (YFS_Item_Node_Velocity velocity : velocitiesToDelete)
            CassandraStore.access(YFS_Item_Node_Velocity.class).deleteNoTran(ctx, velocity, opts);
    }

    /**
     * For each entity whose Quantity changed since the CheckpointInsert snapshot, binds the change
     * into a prepared increment statement and queues it to run after commit.
     */
    @Override
    protected void savePartitionQuantityDeltas(YFSContext ctx, Collection<? extends YFCEntity<?>> partitions) {
        // Uses both the schema definition and the live cluster metadata for
        // INV_INVENTORY_PARTITION; QueryBuilder needs the metadata to build the UPDATE.
        TableDef td = Schema.getInstance().getTableDefForName("INV_INVENTORY_PARTITION");
        TableMetadata tmd = CassandraSessionManager.getSession().getCluster().getMetadata().getKeyspace(td.getKeyspace()).getTable(
                td.getTableName());
        // The cache and list exist only for non-empty input; with empty input the loop never runs,
        // and the null check before queuing skips the rest.
        Map<Set<String>, PreparedStatement> uniquePreparedStatements = (partitions.isEmpty() ? null : new HashMap<Set<String>, PreparedStatement>());
        List<BoundStatement> boundStatements = (partitions.isEmpty() ? null : new ArrayList<BoundStatement>(partitions.size()));
        for (YFCEntity<?> oEntity : partitions) {
            // Entities with no old Quantity under CheckpointInsert are skipped.
            Double dOldQuantity = (Double) oEntity.getOldValue("CheckpointInsert", "Quantity");
            if (dOldQuantity != null) {
                // The delta is new minus old, passed with 4 to getCounterDouble; a new quantity of
                // 12.5 against an old 10 gives 2.5.
                double dChangeInQuantity = getCounterDouble((Double) oEntity.getAttrForXMLName("Quantity") - dOldQuantity, 4);
                // A zero delta produces no statement.
                if (!YFCDoubleUtils.equal(dChangeInQuantity, 0.0)) {
                    PreparedStatement ps;
                    // The statement text depends on whether AvailabilityType changed, so prepared
                    // statements are cached by the changed-attribute set and reused by entities
                    // with the same set.
                    Set<String> changedAttrs = oEntity.getChangedAttributes("CheckpointInsert");
                    ps = uniquePreparedStatements.get(changedAttrs);
                    if (null == ps) {
                        ps = getPartitionPreparedStatement(ctx, oEntity, td, tmd, changedAttrs);
                        uniquePreparedStatements.put(changedAttrs, ps);
                    }
                    // Bind order must match the marker order in getPartitionPreparedStatement:
                    // delta, optional AvailabilityType, partition key columns, then clustering
                    // columns in schema order.
                    List<Object> bindValues = new ArrayList<Object>();
                    bindValues.add(dChangeInQuantity);
                    if (changedAttrs.contains("AvailabilityType")) {
                        bindValues.add(oEntity.getAttrForXMLName("AvailabilityType"));
                    }
                    for (String partitionKeyColumn : td.getAttrs().getPartitionKeyColumns()) {
                        bindValues.add(oEntity.getAttrForXMLName(td.getAttrs().getXMLNameForCol(partitionKeyColumn)));
                    }
                    for (String clusteringColumn : td.getAttrs().getClusteringColumns()) {
                        bindValues.add(oEntity.getAttrForXMLName(td.getAttrs().getXMLNameForCol(clusteringColumn)));
                    }
                    BoundStatement bs = ps.bind(bindValues.toArray());
                    boundStatements.add(bs);
                }
            }
        }
        // Nothing runs here directly; each bound statement goes to the context's commit listener
        // with the shared session to execute asynchronously after commit.
        if (boundStatements != null)
            for (BoundStatement stmt : boundStatements)
                CassandraStore.getCommitListener(ctx).doAfterCommitAsync(CassandraSessionManager.getSession(), stmt, null);
    }

    /**
     * Builds UPDATE SET quantity = quantity + ?, plus SET availability = ? when AvailabilityType
     * changed, keyed by every partition and clustering column, and prepares it on the shared
     * session.
     */
    private PreparedStatement getPartitionPreparedStatement(YFSContext ctx, YFCEntity<?> oEntity, TableDef td, TableMetadata tmd,
            Set<String> changedAttrs) {
        Update update = QueryBuilder.update(tmd);
        update.with(QueryBuilder.incr(td.getAttrs().getColForXMLName("Quantity"), QueryBuilder.bindMarker()));
        if (changedAttrs.contains("AvailabilityType")) {
            update.with(QueryBuilder.set(td.getAttrs().getColForXMLName("AvailabilityType"), QueryBuilder.bindMarker()));
        }
        for (String partitionKeyColumn : td.getAttrs().getPartitionKeyColumns()) {
            update.where(QueryBuilder.eq(partitionKeyColumn, QueryBuilder.bindMarker()));
        }
        for (String clusteringKeyColumn : td.getAttrs().getClusteringColumns()) {
            update.where(QueryBuilder.eq(clusteringKeyColumn, QueryBuilder.bindMarker()));
        }
        update.setConsistencyLevel(ConsistencyLevel.ONE);
        return CassandraSessionManager.getSession().prepare(update);
    }

    /**
     * Assigns a key in the same timestamp-plus-random format when none is set, then writes the row
     * as new after commit, with no time-to-live.
     */
    @Override
    protected void saveNewSupplyNoTran(YFSContext ctx, YFS_Inventory_Supply supply) {
        if (YFCCommon.isVoid(supply.getInventory_Supply_Key()))
            supply.setInventory_Supply_Key(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + 
                    String.format("%09d", (long)(Math.random()*1E9)));
        CassandraStore.access(YFS_Inventory_Supply.class).saveNoTran(ctx, supply,
                Options.forSaveNew().withConsistency(ConsistencyLevel.ONE).doAfterCommit());
    }

    @Override
    protected void deleteSupplies(YFSContext ctx, Collection<YFS_Inventory_Supply> supplies) {
        // A null or empty collection is ignored; otherwise each supply is deleted separately after
        // commit with shared options.
        if (supplies != null && !supplies.isEmpty()) {
            TableAccessor<YFS_Inventory_Supply> accessor = CassandraStore.access(YFS_Inventory_Supply.class);
            DeleteOptionsForUnbatched opts = Options.forDelete().withConsistency(ConsistencyLevel.ONE).doAfterCommit();
            for (YFS_Inventory_Supply supply : supplies)
                accessor.deleteNoTran(ctx, supply, opts);
        }
    }
}
