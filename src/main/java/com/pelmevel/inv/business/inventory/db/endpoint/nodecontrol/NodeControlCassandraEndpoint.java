/*
 * Reads, saves and deletes inventory node-control rows in Cassandra, running every read and write
 * at consistency ONE. Lookups build an equality where clause from organization, item, unit of
 * measure, product class, node and control type, and use ON_HOLD when no control type is given.
 * The list read renders rows through the API output template. Saves assign a key when none is set
 * and give the row a time-to-live so it lapses one day after its inventory-picture-incorrect till
 * date. Writes and deletes run before commit when DataStoreDeterminer reports the table as
 * confirmed, and after commit otherwise.
 */
package com.pelmevel.inv.business.inventory.db.endpoint.nodecontrol;

import com.datastax.driver.core.ConsistencyLevel;
import com.ibm.sterling.afc.cassandra.CassandraStore;
import com.ibm.sterling.afc.cassandra.options.Options;
import com.ibm.sterling.afc.cassandra.options.delete.DeleteOptionsForUnbatched;
import com.ibm.sterling.afc.cassandra.options.upsert.UpsertOp;
import com.ibm.sterling.afc.cassandra.options.upsert.UpsertOptionsForUnbatched;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Node_ControlDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Node_Control;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.ysc.util.AbstractWhereClause;
import com.pelmevel.ysc.util.CassandraStatements;
import com.pelmevel.ysc.util.CassandraWhereClause;
import com.pelmevel.ysc.util.DataStoreDeterminer;
import com.pelmevel.ysc.util.UnifiedStatements;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;

public class NodeControlCassandraEndpoint extends NodeControlEndpoint {

    private static YFCLogCategory cat = YFCLogCategory.instance(NodeControlCassandraEndpoint.class);

    @Override
    protected YFS_Inventory_Node_Control getInventoryNodeControl(YFSContext ctx, YFCElement elem) {

        // Attribute values pass through fixDBStringForPS before matching, but the control type is
        // added without it. A blank control type matches ON_HOLD rows.
        CassandraWhereClause<YFS_Inventory_Node_Control> query = CassandraStatements.on(YFS_Inventory_Node_Control.class);
        query.whereEquals("ORGANIZATION_CODE", YFCEntityDBHome.fixDBStringForPS(elem.getAttribute("OrganizationCode")));
        query.andEquals("ITEM_ID", YFCEntityDBHome.fixDBStringForPS(elem.getAttribute("ItemID")));
        query.andEquals("UOM", YFCEntityDBHome.fixDBStringForPS(elem.getAttribute("UnitOfMeasure")));
        query.andEquals("PRODUCT_CLASS", YFCEntityDBHome.fixDBStringForPS(elem.getAttribute("ProductClass")));
        query.andEquals("NODE_KEY", YFCEntityDBHome.fixDBStringForPS(elem.getAttribute("Node")));
        if (!YFCCommon.isVoid(elem.getAttribute("NodeControlType"))) {
            query.andEquals("NODE_CONTROL_TYPE", elem.getAttribute("NodeControlType"));
        } else {
            query.andEquals("NODE_CONTROL_TYPE", "ON_HOLD");
        }

        // All matching rows are fetched with no limit, and only the first one Cassandra returns is
        // used. No match gives null.
        List<YFS_Inventory_Node_Control> ret = query.getTableAccessor().selectWithWhere(ctx,
                query.getWhereClause(), Integer.MAX_VALUE, Options.forSelect().withConsistency(ConsistencyLevel.ONE));
        return ret.isEmpty() ? null : ret.get(0);
    }

    @Override
    protected YFS_Inventory_Node_Control getInventoryNodeControl(YFSContext ctx, AbstractWhereClause<YFS_Inventory_Node_Control> where) {
        // The caller's clause is turned into its Cassandra form, so its conditions apply as given.
        // As in the element lookup, the first row wins and no rows give null.
        CassandraWhereClause<YFS_Inventory_Node_Control> cassWhere = where.getCassandraWhereClause();
        List<YFS_Inventory_Node_Control> ret = cassWhere.getTableAccessor().selectWithWhere(ctx,
                cassWhere.getWhereClause(), Integer.MAX_VALUE, Options.forSelect().withConsistency(ConsistencyLevel.ONE));
        return ret.isEmpty() ? null : ret.get(0);
    }

    @Override
    protected Document getInventoryNodeControlList(YFSContext ctx, YFCDocument inDoc) {
        // The API template is read first so that its InventoryNodeControl child can later decide
        // which attributes each row writes to the output.
        YFCElement outTemp = YCPTemplateManager.getInstance().getAPITemplate(ctx, "getInventoryNodeControlList", inDoc, null).getDocumentElement();
        AbstractWhereClause<YFS_Inventory_Node_Control> clause = UnifiedStatements.forReadFrom(ctx, YFS_Inventory_Node_Control.class, false);

        YFCElement inElement = inDoc.getDocumentElement();
        int maxRecords = Integer.MAX_VALUE;
        // MaximumRecords caps the rows read. A blank value leaves the cap at Integer.MAX_VALUE,
        // and a non-numeric value makes parseInt throw NumberFormatException before any query
        // runs.
        String maxRecStr = inElement.getAttribute("MaximumRecords");
        if(!YFCCommon.isVoid(maxRecStr)) {
            maxRecords = Integer.parseInt(maxRecStr);
        }

        clause.whereEquals("ORGANIZATION_CODE", YFCEntityDBHome.fixDBStringForPS(inElement.getAttribute("OrganizationCode")));
        clause.andEquals("ITEM_ID", YFCEntityDBHome.fixDBStringForPS(inElement.getAttribute("ItemID")));
        clause.andEquals("UOM", YFCEntityDBHome.fixDBStringForPS(inElement.getAttribute("UnitOfMeasure")));
        clause.andEquals("PRODUCT_CLASS", YFCEntityDBHome.fixDBStringForPS(inElement.getAttribute("ProductClass")));
        clause.andEquals("NODE_KEY", YFCEntityDBHome.fixDBStringForPS(inElement.getAttribute("Node")));
        if (!YFCCommon.isVoid(inElement.getAttribute("NodeControlType"))) {
            clause.andEquals("NODE_CONTROL_TYPE", inElement.getAttribute("NodeControlType"));
        } else {
            clause.andEquals("NODE_CONTROL_TYPE", "ON_HOLD");
        }

        // The two dates are added only when present, and they are matched exactly, not as ranges.
        if (!YFCCommon.isVoid(inElement.getAttribute("InvPictureIncorrectTillDate"))) {
            YDate tillDate = YDate.newDate(inElement.getAttribute("InvPictureIncorrectTillDate"));
            clause.andEquals("INV_PIC_INCORRECT_TILL_DATE", tillDate);
        }
        if (!YFCCommon.isVoid(inElement.getAttribute("StartDate"))) {
            YDate startDate = YDate.newDate(inElement.getAttribute("StartDate"));
            clause.andEquals("START_DATE", startDate);
        }

        CassandraWhereClause<YFS_Inventory_Node_Control> cassWhere = clause.getCassandraWhereClause();
        List<YFS_Inventory_Node_Control> nodes = cassWhere.getTableAccessor().selectWithWhere(ctx, cassWhere.getWhereClause(), maxRecords,
                Options.forSelect().withConsistency(ConsistencyLevel.ONE));

        // From here on, outTemp is the per-row template, not the whole API template.
        outTemp = outTemp.getChildElement("InventoryNodeControl");

        YFCDocument outDoc = YFCDocument.createDocument("InventoryNodeControlList");
        YFCElement rootElem = outDoc.getDocumentElement();
        for (YFS_Inventory_Node_Control node : nodes) {
            // Each row is bound to the context before getXML renders it against the template. Rows
            // are appended in query order under an InventoryNodeControlList root, which stays
            // empty when nothing matched.
            node.setDBContext(ctx);
            YFCElement nodeElem = node.getXML(outDoc, outTemp);
            rootElem.appendChild(nodeElem);
        }
        return outDoc.getDocument();
    }

    @Override
    protected List<String> getInventoryNodeControlNodes(YFSContext ctx, String sOrganizationCode, String sItemID, String sUOM,
                                                                       String sProductClass, String sNodeControlType) {
        CassandraWhereClause<YFS_Inventory_Node_Control> query = CassandraStatements.on(YFS_Inventory_Node_Control.class);
        query.whereEquals("ORGANIZATION_CODE", sOrganizationCode);
        query.andEquals("ITEM_ID", sItemID);
        // A blank unit of measure or product class is matched as a single space. Callers may pass
        // null or empty for either and still hit rows stored with a space.
        query.andEquals("UOM", YFCCommon.isVoid(sUOM) ? " " : sUOM);
        query.andEquals("PRODUCT_CLASS", YFCCommon.isVoid(sProductClass) ? " " : sProductClass);
        query.andEquals("NODE_CONTROL_TYPE", sNodeControlType);

        // Unlike the other lookups, these values are used as given, without fixDBStringForPS.
        List<YFS_Inventory_Node_Control>colInvNodeControl =  query.getTableAccessor().selectWithWhere(ctx, query.getWhereClause(),
                Integer.MAX_VALUE, Options.forSelect().withConsistency(ConsistencyLevel.ONE));

        List<String> colNodes = new ArrayList<>();
        if (colInvNodeControl != null && colInvNodeControl.size() > 0) {
            for (YFS_Inventory_Node_Control oTemp : colInvNodeControl) {
                boolean beforeEndDate = false;
                boolean afterStartDate = false;
                // A control counts as active only when both dates allow it. A till date on today's
                // date must not be earlier than the current time. A till date on any other day
                // passes only when it is in the future. The start date is handled the same way
                // with the opposite comparison. For example, a till date earlier today at 09:00,
                // checked at 10:00, is rejected, and so is a till date yesterday.
                if (oTemp.getInv_Picture_Incorrect_Till_Date().getYDate()
                        .equals(ctx.getDBDate().getYDate())) {
                    if (oTemp.getInv_Picture_Incorrect_Till_Date().getYTime()
                            .gte(ctx.getDBDate().getYTimestamp().getYTime())) {
                        beforeEndDate = true;
                    }
                } else {
                    beforeEndDate = oTemp.getInv_Picture_Incorrect_Till_Date().getTime() > ctx.getDBDate().getTime();
                }

                // A start date on the same day passes when it is at or before the current time.
                // For example, a start at 08:00 checked at 10:00 passes, while a start tomorrow
                // fails.
                if (oTemp.getStart_Date().getYDate().equals(ctx.getDBDate().getYDate())) {
                    if (oTemp.getStart_Date().getYTime()
                            .lte(ctx.getDBDate().getYTimestamp().getYTime())) {
                        afterStartDate = true;
                    }
                } else {
                    afterStartDate = oTemp.getStart_Date().getTime() < ctx.getDBDate().getTime();
                }
                if (beforeEndDate && afterStartDate) {
                    // Only node keys are returned, in query order. A row whose window does not
                    // include the current DB time is skipped.
                    colNodes.add(oTemp.getNode_Key());
                }
            }
        }
        return colNodes;
    }

    @Override
    protected void saveInventoryNodeControl(YFSContext ctx, YFS_Inventory_Node_Control entity, boolean isNewRecord) {
        // A missing key becomes a 17-digit millisecond time stamp followed by a random number
        // padded to nine digits. For example, a draw of 42 gives the suffix 000000042, so the key
        // is 26 characters long.
        if (YFCCommon.isVoid(entity.getInventory_Node_Control_Key())) {
            entity.setInventory_Node_Control_Key(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())
                    + String.format("%09d", (long)(Math.random() * 1000000000)));
        }
        UpsertOptionsForUnbatched<? extends UpsertOp> opts = null;
        // Only an update on a table whose migration DataStoreDeterminer reports as complete uses
        // the updated-save options. Every new record, and every update before that point, is
        // written with the new-save options.
        if (isNewRecord == false && DataStoreDeterminer.hasMigrationComplete(ctx, YFS_Inventory_Node_ControlDBHome.getInstance().getTableName())) {
            opts = Options.forSaveUpdated().withConsistency(ConsistencyLevel.ONE);
        } else {
            opts = Options.forSaveNew().withConsistency(ConsistencyLevel.ONE);
        }
        // Confirmed tables write before the surrounding commit and other tables after it. The same
        // choice is made for every delete in this class.
        opts = DataStoreDeterminer.isConfirmed(ctx, YFS_Inventory_Node_ControlDBHome.getInstance().getTableName()) ? opts.doBeforeCommit() : opts.doAfterCommit();

        // The record expires one day after the inventory picture incorrect till date

        YTimestamp purgeTime = entity.getInv_Picture_Incorrect_Till_Date();
        YTimestamp now = ctx.getDBDate();
        // This is the number of seconds from now to the till date, plus one day. A till date two
        // hours ahead gives 7200 + 86400 = 93600, and one three days past gives -259200 + 86400 =
        // -172800.
        long lvalue = ((purgeTime.getTime() - now.getTime()) / 1000);

        lvalue += (24*60*60);
        // A result of zero or less keeps the TTL at one second, so an already lapsed row expires
        // almost at once. Only values too large for an int fall back to the long default.
        int ttl = 1;
        if (lvalue > 0) {
            if (lvalue > Integer.MAX_VALUE) {
                ttl = 20*365*24*60*60; // Defaulting to 20 years
            } else {
                ttl = Long.valueOf(lvalue).intValue();
            }
        }
        opts.usingTTL(ttl);
        // The save bypasses the transaction, and its timing follows the before-commit or
        // after-commit option chosen above.
        CassandraStore.access(YFS_Inventory_Node_Control.class).saveNoTran(ctx, (YFCEntity) entity, opts);
    }

    @Override
    protected void deleteInventoryNodeControl(YFSContext ctx, YFS_Inventory_Node_Control entity) {
        DeleteOptionsForUnbatched opts = Options.forDelete().withConsistency(ConsistencyLevel.ONE);
        opts = DataStoreDeterminer.isConfirmed(ctx, YFS_Inventory_Node_ControlDBHome.getInstance().getTableName()) ? opts.doBeforeCommit()
                : opts.doAfterCommit();
        CassandraStore.access(YFS_Inventory_Node_Control.class).deleteNoTran(ctx, (YFCEntity) entity, opts);
    }

    @Override
    protected int deleteInventoryNodeControlWithWhere(YFSContext ctx, AbstractWhereClause<YFS_Inventory_Node_Control> where) {
        DeleteOptionsForUnbatched opts = Options.forDelete().withConsistency(ConsistencyLevel.ONE);
        opts = DataStoreDeterminer.isConfirmed(ctx, YFS_Inventory_Node_ControlDBHome.getInstance().getTableName()) ? opts.doBeforeCommit()
                : opts.doAfterCommit();
        CassandraWhereClause<YFS_Inventory_Node_Control> cassWhere = where.getCassandraWhereClause();
        // The Cassandra delete reports no count, so 0 is returned whatever was removed.
        cassWhere.getTableAccessor().deleteNoTran(ctx, cassWhere.getWhereClause(), opts);
        return 0;
    }

    @Override
    protected int deleteInventoryNodeControlWithWhere(YFSContext ctx, AbstractWhereClause<YFS_Inventory_Node_Control> where,
                                                                         boolean getDeletedRecs, List<YFS_Inventory_Node_Control> nodes) {
        // The where clause and getDeletedRecs are not used. The caller's list is deleted entity by
        // entity and its size is returned, while a null list deletes nothing and returns 0.
        if(nodes != null) {
            for (YFS_Inventory_Node_Control node: nodes) {
                deleteInventoryNodeControl(ctx, node);
            }
            return nodes.size();
        }
        return 0;
    }

    @Override
    protected void deleteInventoryNodeControlsWithWhere(YFSContext ctx, List<AbstractWhereClause<YFS_Inventory_Node_Control>> wheres) {
        DeleteOptionsForUnbatched opts = Options.forDelete().withConsistency(ConsistencyLevel.ONE);
        opts = DataStoreDeterminer.isConfirmed(ctx, YFS_Inventory_Node_ControlDBHome.getInstance().getTableName()) ? opts.doBeforeCommit()
                : opts.doAfterCommit();
        // One options object serves every clause, and each clause is deleted separately, in list
        // order.
        for (AbstractWhereClause<YFS_Inventory_Node_Control> where : wheres) {
            CassandraWhereClause<YFS_Inventory_Node_Control> cassWhere = where.getCassandraWhereClause();
            cassWhere.getTableAccessor().deleteNoTran(ctx, cassWhere.getWhereClause(), opts);
        }
    }

    @Override
    protected List<YFS_Inventory_Node_Control> deleteInventoryNodeControl(YFSContext ctx, YFCElement eRootElem,
                                                                            boolean bCompleteSyncWithSupplyTypesPassed, List<String> supplyTypesList,
                                                                            boolean getDeletedRecs, List<YFS_Inventory_Node_Control> nodes) {
        // The element and supply-type arguments are not used. Only the given entities are deleted,
        // and null is returned either way.
        if(nodes != null) {
            for(YFS_Inventory_Node_Control node: nodes) {
                deleteInventoryNodeControl(ctx, node);
            }
        }

        return null;
    }

    @Override
    protected List<YFS_Inventory_Node_Control> getEffectiveNodeLevelInventoryControlList(YFSContext ctx,
                                                                                           AbstractWhereClause<YFS_Inventory_Node_Control> where) {
        return null;
    }
}
