/*
 * Takes snapshots of inventory supply or demand rows in two phases. getJobs pages through the
 * primary keys of the table named by the criteria's Object attribute in ascending key order. It
 * fetches up to NumRecordsToBuffer keys after the last key of the previous batch and cuts them
 * into Objects documents of NumberOfObjectsPerJob keys. executeJob reads one such document back,
 * loads the full rows, and folds in the summed quantity and latest modify time from the matching
 * additional table. It then renders each row through the INV_SNAPSHOT event template and raises
 * one event for the job. Calls share only the static logger and element names, no instance state.
 */
package com.pelmevel.inv.agent;

import com.pelmevel.shared.dbclasses.YFS_Inventory_DemandDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Demand_AddnlDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_AddnlDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.ycp.agent.server.YCPAbstractAgent;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDateUtils;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSEntityDBHome;
import com.pelmevel.yfs.core.YFSEventManager;
import com.pelmevel.yfs.dblaypgm.YFSDBHome;
import com.pelmevel.yfs.japi.YFSEnvironment;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;

/**
 * Every call builds its own query builders and documents, so any number of jobs can run on one
 * instance without sharing data.
 */
public class YFSInventorySnapshotAgent extends YCPAbstractAgent
{
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSInventorySnapshotAgent.class.getName());
	/**
	 * Criteria attribute for the job size; the default of 100 applies both when it is absent and
	 * when it is zero.
	 */
	private static final String NUMBER_OF_OBJ_PER_JOB = "NumberOfObjectsPerJob";
	private static final int DEFAULT_NUMBER_OF_OBJ_PER_JOB = 100;
	/**
	 * Set on the Objects root by createDocument and read back by executeJob to choose between the
	 * Supply and Demand paths.
	 */
	private static final String OBJECT_TYPE = "ObjectType";

	/**
	 * Job message layout: an Objects root holding one Object child per row, each carrying its key
	 * in PrimaryKey.
	 */
	private static final String OBJECTS = "Objects";
	private static final String OBJECT = "Object";
	private static final String PRIMARY_KEY = "PrimaryKey";

	/**
	 * Roots and child names of the event documents; the child names also select the matching
	 * sub-element of the event template.
	 */
	private static final String SUPPLIES = "Supplies";
	private static final String SUPPLY = "Supply";
	private static final String DEMANDS = "Demands";
	private static final String DEMAND = "Demand";

	/**
	 * Calls the paged getJobs with no last message, so it always starts from the lowest key, and
	 * wraps every job document under an InventorySnapShotJobs root. If no jobs come back, the root
	 * is returned empty.
	 */
	@Override
	public org.w3c.dom.Document getJobs(YFSEnvironment env, org.w3c.dom.Document criteria){
		List colMessageDoc = getJobs(env, criteria,null);
		YFCDocument oGetJobsDoc = YFCDocument.createDocument("InventorySnapShotJobs");
		YFCElement eGetJobsElement = oGetJobsDoc.getDocumentElement();
		// The list is null when the table has no rows past the last key or when the Object
		// attribute is neither Supply nor Demand.
		if (colMessageDoc != null) {
            Iterator oIter = colMessageDoc.iterator();
			while (oIter.hasNext()) {
				Document message = (Document)oIter.next();
				YFCElement messageElem = YFCDocument.getDocumentFor(message).getDocumentElement();
				eGetJobsElement.importNode(messageElem);
			}
		}
		return oGetJobsDoc.getDocument();
	}

	/**
	 * Returns one Objects document per job, or null when nothing is left, which ends paging. For
	 * example, with 12,345 rows and the defaults, the first call fetches 5000 keys and returns 50
	 * jobs of 100 keys. The next call resumes after the 5000th key.
	 */
	public List getJobs(YFSEnvironment env, org.w3c.dom.Document criteria, org.w3c.dom.Document lastMessage)
	{
        cat.beginTimer("getJobs");
        if(cat.isDebugEnabled()) {
            cat.debug("Parameters:"+ YFCLogUtil.toString(env) + ":" +YFCLogUtil.toString(criteria) + ":" +YFCLogUtil.toString(lastMessage));
        }
        YFSContext oEnv = (YFSContext) env;
        YFCElement oCritElem = YFCDocument.getDocumentFor(criteria).getDocumentElement();
        // A zero buffer size is treated like an absent one; other values, negative ones included,
        // pass through unchanged.
        int iNumTasksToBuffer = oCritElem.getIntAttribute("NumRecordsToBuffer", 5000);
        if (iNumTasksToBuffer == 0) {
            iNumTasksToBuffer = 5000;
        }
        int iNumOfObjectsPerJob = oCritElem.getIntAttribute(NUMBER_OF_OBJ_PER_JOB,DEFAULT_NUMBER_OF_OBJ_PER_JOB);
        if (iNumOfObjectsPerJob == 0) {
			iNumOfObjectsPerJob = DEFAULT_NUMBER_OF_OBJ_PER_JOB;
		}
        YFCElement lastMessageElem = null;
        String sLastKey = null;
        // Continue after the last primary key of the previous batch
        if (lastMessage != null) {
            // The last Object of the last job holds the highest key of the previous batch, because
            // keys are fetched in ascending order and appended in that order.
            lastMessageElem = YFCDocument.getDocumentFor(lastMessage).getDocumentElement().getLastChildElement();
            sLastKey = lastMessageElem.getAttribute(PRIMARY_KEY);
        }
		// The Object attribute picks the table; any value other than Supply or Demand, or none,
		// yields null.
		List<Document> oDocList = getPrimaryKeysDocList(oEnv, iNumTasksToBuffer, iNumOfObjectsPerJob, sLastKey, oCritElem.getAttribute(OBJECT));
        cat.endTimer("getJobs");
        return oDocList;
    }

	/**
	 * Each execution message is one Objects document produced by getJobs; the work and the event
	 * raising happen in getEntitiesFromDbAndRaiseEvent.
	 */
	public void executeJob(YFSEnvironment env, org.w3c.dom.Document executionMessage) {
        cat.beginTimer("executeJob");
        if(cat.isDebugEnabled()) {
            cat.debug("Parameters:"+ YFCLogUtil.toString(env) + ":" +YFCLogUtil.toString(executionMessage));
        }
        getEntitiesFromDbAndRaiseEvent((YFSContext)env, YFCDocument.getDocumentFor(executionMessage).getDocumentElement());
        cat.endTimer("executeJob");
    }

	/**
	 * Dispatches on the table name; an unknown or null name leaves the result null, so no jobs are
	 * produced.
	 */
	private List<Document> getPrimaryKeysDocList(YFSContext oEnv, int iNumOfRecordsToBuffer, int iNumOfObjectsPerJob, String sLastKey, String sTableToSync) {
        cat.beginTimer("getPrimaryKeysDocList");
		List<Document> oDocList = null;
		if (sTableToSync != null) {
			switch(sTableToSync) {
				case "Supply":
					oDocList = getPrimaryKeysDocList(oEnv, getSupplies(oEnv, iNumOfRecordsToBuffer, sLastKey), iNumOfObjectsPerJob, "Supply");
					break;
				case "Demand":
					oDocList = getPrimaryKeysDocList(oEnv, getDemands(oEnv, iNumOfRecordsToBuffer, sLastKey), iNumOfObjectsPerJob, "Demand");
					break;
			}
		}
        cat.endTimer("getPrimaryKeysDocList");
		return oDocList;
	}

	// Splits the entity keys into job documents of at most iNumOfObjectsPerJob objects each
	private List getPrimaryKeysDocList(YFSContext oEnv, List<YFCEntity> colEntity, int iNumOfObjectsPerJob, String sTableToSync) {
		// Example with 100 keys per job and 250 keys: at i=100 and i=200 a full document is added
		// and a new one started. After the loop i is 251, and 250%100=50, so the third document
		// with 50 keys is added. With exactly 200 keys no new document is started at i=200 (it
		// equals the size), and 200%100=0 skips the final add, so no empty or duplicate document
		// appears.
		List oDocList = null;
		if (!colEntity.isEmpty()) {
			oDocList = new ArrayList();
			YFCDocument oDoc = createDocument(sTableToSync);
			int i = 1;
			for (YFCEntity oEntity : colEntity) {
				addPrimaryKey(oDoc, oEntity.getPrimaryKey());
				if (i%iNumOfObjectsPerJob == 0) {
					oDocList.add(oDoc.getDocument());
					if (i != colEntity.size()) {
						oDoc = createDocument(sTableToSync);
					}
				}
				i++;
			}
			if ((i-1)%iNumOfObjectsPerJob != 0) {
				oDocList.add(oDoc.getDocument());
			}
		}
		return oDocList;
	}

	/**
	 * Keyset paging: keeps keys strictly greater than the last one, ordered by the same column,
	 * and caps the count at the buffer size. Only InventoryDemandKey is named in the column set,
	 * since jobs need nothing but the key.
	 */
	private List getDemands(YFSContext oEnv, int iNumOfRecordsToBuffer, String sLastKey) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Inventory_DemandDBHome.getInstance(), false);
		if (sLastKey != null) {
			qBldr.appendWHERE().appendString("INVENTORY_DEMAND_KEY", ">", sLastKey);
		}
		qBldr.appendOrderBy("INVENTORY_DEMAND_KEY");
		Set colSet = new HashSet();
        colSet.add("InventoryDemandKey");
        return YFS_Inventory_DemandDBHome.getInstance().listWithWhere(oEnv, qBldr, iNumOfRecordsToBuffer, colSet);
    }

	/**
	 * Mirrors getDemands for the supply table and its InventorySupplyKey column.
	 */
	private List getSupplies(YFSContext oEnv, int iNumOfRecordsToBuffer, String sLastKey) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Inventory_SupplyDBHome.getInstance(), false);
		if (sLastKey != null) {
			qBldr.appendWHERE().appendString("INVENTORY_SUPPLY_KEY", ">", sLastKey);
		}
		qBldr.appendOrderBy("INVENTORY_SUPPLY_KEY");
		Set colSet = new HashSet();
        colSet.add("InventorySupplyKey");
        return YFS_Inventory_SupplyDBHome.getInstance().listWithWhere(oEnv, qBldr, iNumOfRecordsToBuffer, colSet);
    }

	/**
	 * Maps ObjectType to an event id and loads the template before querying, so a missing template
	 * throws even when no rows are found. An unknown ObjectType does nothing, and no event is
	 * raised when none of the keys still match a row.
	 */
	private void getEntitiesFromDbAndRaiseEvent(YFSContext oEnv, YFCElement oExecElement) {
        cat.beginTimer("getEntitiesFromDbAndRaiseEvent");
        List<String> colPrimarykeys = getPrimaryKeysFromMessage(oExecElement);
        YFCDocument oDoc = null;
        String sEventId = null;
        String sObjectType = oExecElement.getAttribute(OBJECT_TYPE);
        if (sObjectType != null) {
			switch(sObjectType) {
				case "Supply":
					sEventId = "SUPPLY_SYNC";
					oDoc = querySuppliesAndGetSuppliesDoc(oEnv, colPrimarykeys, getTemplate(oEnv, sEventId));
					break;
				case "Demand":
					sEventId = "DEMAND_SYNC";
					oDoc = queryDemandsAndGetDemandsDoc(oEnv, colPrimarykeys, getTemplate(oEnv, sEventId));
					break;
			}
			if (oDoc != null) {
                Map keyMap = new HashMap();
                // The key map passed is empty; the event carries the built document under
                // transaction INV_SNAPSHOT with the chosen event id.
                new YFSEventManager().raiseEvent(oEnv, keyMap, oDoc, "INV_SNAPSHOT", sEventId, null);
			}
        }
        cat.endTimer("getEntitiesFromDbAndRaiseEvent");
    }

    /**
     * Loads the rows for the job's keys with an IN list, ordered by key and capped at the key
     * count. It returns null when none remain, which stops the event in the caller.
     */
    private YFCDocument querySuppliesAndGetSuppliesDoc(YFSContext oEnv, List<String> colPrimarykeys, YFCDocument oTemplateDoc) {
        cat.beginTimer("querySuppliesAndGetSuppliesDoc");
        YFCDocument oDoc = null;
        PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Inventory_SupplyDBHome.getInstance());
        qBldr.appendStringForIN("YFS_INVENTORY_SUPPLY.INVENTORY_SUPPLY_KEY", colPrimarykeys.toArray(new String[colPrimarykeys.size()]));
        qBldr.appendOrderBy("YFS_INVENTORY_SUPPLY.INVENTORY_SUPPLY_KEY");
        List<YFS_Inventory_Supply> colSupply = YFS_Inventory_SupplyDBHome.getInstance().listWithWhere(oEnv, qBldr, colPrimarykeys.size());
        if (!colSupply.isEmpty()) {
            oDoc = YFCDocument.createDocument(SUPPLIES);
            YFCElement suppliesElement = oDoc.getDocumentElement();
            for (YFS_Inventory_Supply oSupply : colSupply) {
				// Must run before getXML so the rendered element shows the adjusted quantity and
				// modify time instead of the stored ones.
				addQtyFromSupplyAddnl(oEnv, oSupply);
                YFCElement supplyElem = oSupply.getXML(suppliesElement.getOwnerDocument(), oTemplateDoc.getDocumentElement().getChildElement(SUPPLY),SUPPLY,true); 
                suppliesElement.appendChild(supplyElem);
            }
        }
        cat.endTimer("querySuppliesAndGetSuppliesDoc");
        return oDoc;
    }

	// Adds the summed additional supply quantity and the latest additional modify time to the supply
	private void addQtyFromSupplyAddnl(YFSContext oEnv, YFS_Inventory_Supply oSupply) {
		cat.beginTimer("addQtyFromSupplyAddnl");
		// Builds raw SQL rather than an entity query so it can aggregate. Void optional values are
		// compared as a single space, so the match looks for rows that hold a space in those
		// columns.
		PLTQueryBuilder qBldr = new PLTQueryBuilder(false);
		qBldr.append("SELECT " + YFSEntityDBHome.YANTRA_IDENTIFIER
				+ " SUM(QUANTITY) QUANTITY, MAX(MODIFYTS) MODIFYTS FROM YFS_INVENTORY_SUPPLY_ADDNL ");
		qBldr.appendWHERE().appendString("INVENTORY_ITEM_KEY", "=", oSupply.getInventory_Item_Key());
		qBldr.appendAND().appendString("INVENTORY_TAG_KEY", "=", YFCCommon.isVoid(oSupply.getInventory_Tag_Key()) ? " " : oSupply.getInventory_Tag_Key());
		qBldr.appendAND().appendString("TAG_NUMBER", "=", YFCCommon.isVoid(oSupply.getTag_Number()) ? " " : oSupply.getTag_Number());
		qBldr.appendAND().appendString("OWNER_KEY", "=", YFCCommon.isVoid(oSupply.getOwner_Key()) ? " " : oSupply.getOwner_Key());
		qBldr.appendAND().appendString("SHIPNODE_KEY", "=", oSupply.getShipnode_Key());
		qBldr.appendAND().appendString("SUPPLY_TYPE", "=", oSupply.getSupply_Type());
		qBldr.appendAND().appendString("SEGMENT", "=",YFCCommon.isVoid(oSupply.getSegment()) ? " " : oSupply.getSegment());
		qBldr.appendAND().appendString("SEGMENT_TYPE", "=", YFCCommon.isVoid(oSupply.getSegment_Type()) ? " " : oSupply.getSegment_Type());
		qBldr.appendAND().appendYDate("ETA", "=", oSupply.getEta());
		qBldr.appendAND().appendYDate("SHIP_BY_DATE", "=", oSupply.getShip_By_Date());
		qBldr.appendAND().appendString("SUPPLY_REFERENCE_TYPE", "=", YFCCommon.isVoid(oSupply.getSupply_Reference_Type()) ? " " : oSupply.getSupply_Reference_Type());
		qBldr.appendAND().appendString("SUPPLY_REFERENCE", "=", YFCCommon.isVoid(oSupply.getSupply_Reference()) ? " " : oSupply.getSupply_Reference());
		qBldr.appendAND().appendString("SUPPLY_LINE_REFERENCE", "=", YFCCommon.isVoid(oSupply.getSupply_Line_Reference()) ? " " : oSupply.getSupply_Line_Reference());
		qBldr.appendAND().appendString("AVAILABILITY_TYPE", "=", oSupply.getAvailability_Type());
		// Every grouped column is fixed by an equality in the WHERE clause, so the query yields at
		// most one row.
		qBldr.appendGroupBy("GROUP BY INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, TAG_NUMBER, OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, "
				+ "SEGMENT, SEGMENT_TYPE, ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");
		Statement stmt = null;
		try {
			// The statement is closed in finally on every path, and any failure, SQL or otherwise,
			// is rethrown wrapped in YFCException.
			stmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv, (YFCEntityDBHome) YFS_Inventory_Supply_AddnlDBHome.getInstance()).createStatement();
			cat.sqldebug("Executing SQL: " + qBldr.getReadableWhereClause());
			ResultSet rs = stmt.executeQuery(qBldr.getReadableWhereClause(true));
			if (rs.next()) {
				double dQty = rs.getDouble("QUANTITY");
				// A zero sum leaves the supply quantity untouched. Otherwise the totals are added
				// and negatives are floored at zero, so a supply of 10 with an additional sum of
				// -15 becomes 0, and with 4 it becomes 14.
				if (!YFCDoubleUtils.equal(dQty, 0.0)) {
					double dTotalSupplyQty = dQty + oSupply.getQuantity();
					oSupply.setQuantity(YFCDoubleUtils.lessThan(dTotalSupplyQty, 0.0) ? 0.0 : dTotalSupplyQty);
					if (cat.isDebugEnabled()) {
						cat.debug("qty from supply addnl=" + dQty + " for supply " + oSupply.getPrimaryKey());
						cat.debug("sum qty of supply and addnl " + dTotalSupplyQty);
						cat.debug("supply qty considering addnl" + oSupply.getQuantity());
					}
				}

				// The latest additional modify time replaces the supply's own only when
				// YFCDateUtils.GT reports it as later.
				YTimestamp modifyTsOfAddnl = YTimestamp.newTimestamp(rs.getTimestamp("MODIFYTS"));
				if (YFCDateUtils.GT(modifyTsOfAddnl, oSupply.getModifyts(), true)) {
					if (cat.isDebugEnabled()) {
						cat.debug("modifyTs from supply addnl=" + modifyTsOfAddnl + " for supply " + oSupply.getPrimaryKey());
					}
					oSupply.setModifyts(modifyTsOfAddnl);
				}
			}
			rs.close();
		} catch (Exception ex) {
			throw new YFCException(ex);
		} finally {
			cat.endTimer("addQtyFromSupplyAddnl");
			YFSDBHome.closeStatement(stmt);
		}
	}

    /**
     * Mirrors querySuppliesAndGetSuppliesDoc for demand rows, rendering each through the
     * template's Demand child.
     */
    private YFCDocument queryDemandsAndGetDemandsDoc(YFSContext oEnv, List<String> colPrimarykeys, YFCDocument oTemplateDoc) {
        cat.beginTimer("queryDemandsAndGetDemandsDoc");
        YFCDocument oDoc = null;
        PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Inventory_DemandDBHome.getInstance());
        qBldr.appendStringForIN("YFS_INVENTORY_DEMAND.INVENTORY_DEMAND_KEY", colPrimarykeys.toArray(new String[colPrimarykeys.size()]));
        qBldr.appendOrderBy("YFS_INVENTORY_DEMAND.INVENTORY_DEMAND_KEY");
        List<YFS_Inventory_Demand> colDemand = YFS_Inventory_DemandDBHome.getInstance().listWithWhere(oEnv, qBldr, colPrimarykeys.size());
        if (!colDemand.isEmpty()) {
            oDoc = YFCDocument.createDocument(DEMANDS);
            YFCElement demandsElement = oDoc.getDocumentElement();
            for (YFS_Inventory_Demand oDemand : colDemand) {
				// Runs before getXML so the event carries the quantity and modify time adjusted by
				// the additional demand rows.
				addQtyFromDemandAddnl(oEnv, oDemand);
                YFCElement demandElem = oDemand.getXML(demandsElement.getOwnerDocument(), oTemplateDoc.getDocumentElement().getChildElement(DEMAND),DEMAND,true); 
                demandsElement.appendChild(demandElem);
            }
        }
        cat.endTimer("queryDemandsAndGetDemandsDoc");
        return oDoc;
    }

	// Adds the summed additional demand quantity and the latest additional modify time to the demand
	private void addQtyFromDemandAddnl(YFSContext oEnv, YFS_Inventory_Demand oDemand) {
		cat.beginTimer("addQtyFromDemandAddnl");
		// Same aggregation as the supply case, matched on the demand columns. Here the ship node
		// is also compared as a single space when void, which the supply query does not do.
		PLTQueryBuilder qBldr = new PLTQueryBuilder(false);
		qBldr.append("SELECT " + YFSEntityDBHome.YANTRA_IDENTIFIER
				+ " SUM(QUANTITY) QUANTITY, MAX(MODIFYTS) MODIFYTS FROM YFS_INVENTORY_DEMAND_ADDNL ");
		qBldr.appendWHERE().appendString("INVENTORY_ITEM_KEY", "=", oDemand.getInventory_Item_Key());
		qBldr.appendAND().appendString("INVENTORY_TAG_KEY", "=", YFCCommon.isVoid(oDemand.getInventory_Tag_Key()) ? " " : oDemand.getInventory_Tag_Key());
		qBldr.appendAND().appendString("DEMAND_TYPE", "=", oDemand.getDemand_Type());
		qBldr.appendAND().appendString("OWNER_KEY", "=", YFCCommon.isVoid(oDemand.getOwner_Key()) ? " " : oDemand.getOwner_Key());
		qBldr.appendAND().appendString("SHIPNODE_KEY", "=", YFCCommon.isVoid(oDemand.getShipnode_Key()) ? " " : oDemand.getShipnode_Key());
		qBldr.appendAND().appendString("SEGMENT", "=",YFCCommon.isVoid(oDemand.getSegment()) ? " " : oDemand.getSegment());
		qBldr.appendAND().appendString("SEGMENT_TYPE", "=", YFCCommon.isVoid(oDemand.getSegment_Type()) ? " " : oDemand.getSegment_Type());
		qBldr.appendAND().appendYDate("DEMAND_SHIP_DATE", "=", oDemand.getDemand_Ship_Date());
		qBldr.appendAND().appendYDate("DEMAND_CANCEL_DATE", "=", oDemand.getDemand_Cancel_Date());
		qBldr.appendAND().appendString("DEMAND_REFERENCE_TYPE", "=", YFCCommon.isVoid(oDemand.getDemand_Reference_Type()) ? " " : oDemand.getDemand_Reference_Type());
		qBldr.appendAND().appendString("DEMAND_REFERENCE", "=", YFCCommon.isVoid(oDemand.getDemand_Reference()) ? " " : oDemand.getDemand_Reference());
		// A SQL equality against null never matches, so a missing minimum ship-by date must be
		// matched with IS NULL instead.
		if (oDemand.getMin_Ship_By_Date() == null) {
			qBldr.appendAND().append("MIN_SHIP_BY_DATE IS NULL ");
		} else {
			qBldr.appendAND().appendYDate("MIN_SHIP_BY_DATE", "=", oDemand.getMin_Ship_By_Date());
		}
		qBldr.appendGroupBy("GROUP BY INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, DEMAND_TYPE, OWNER_KEY, SHIPNODE_KEY, "
				+ "SEGMENT, SEGMENT_TYPE, DEMAND_SHIP_DATE, DEMAND_CANCEL_DATE, DEMAND_REFERENCE_TYPE, DEMAND_REFERENCE, MIN_SHIP_BY_DATE");
		Statement stmt = null;
		try {
			stmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv, (YFCEntityDBHome) YFS_Inventory_Demand_AddnlDBHome.getInstance()).createStatement();
			cat.sqldebug("Executing SQL: " + qBldr.getReadableWhereClause());
			ResultSet rs = stmt.executeQuery(qBldr.getReadableWhereClause(true));
			if (rs.next()) {
				double dQty = rs.getDouble("QUANTITY");
				// Same rule as for supply: a zero additional sum changes nothing, and a negative
				// total is stored as 0.
				if (!YFCDoubleUtils.equal(dQty, 0.0)) {
					double dTotalDemandQty = dQty + oDemand.getQuantity();
					oDemand.setQuantity(YFCDoubleUtils.lessThan(dTotalDemandQty, 0.0) ? 0.0 : dTotalDemandQty);
					if (cat.isDebugEnabled()) {
						cat.debug("qty from demand addnl=" + dQty + " for demand " + oDemand.getPrimaryKey());
						cat.debug("sum qty of demand and addnl " + dTotalDemandQty);
						cat.debug("demand qty considering addnl" + oDemand.getQuantity());
					}
				}

				YTimestamp modifyTsOfAddnl = YTimestamp.newTimestamp(rs.getTimestamp("MODIFYTS"));
				// Moves the demand's modify time forward only when the additional rows were
				// changed later, as judged by YFCDateUtils.GT.
				if (YFCDateUtils.GT(modifyTsOfAddnl, oDemand.getModifyts(), true)) {
					if (cat.isDebugEnabled()) {
						cat.debug("modifyTs from demand addnl=" + modifyTsOfAddnl + " for demand " + oDemand.getPrimaryKey());
					}
					oDemand.setModifyts(modifyTsOfAddnl);
				}
			}
			rs.close();
		} catch (Exception ex) {
			throw new YFCException(ex);
		} finally {
			cat.endTimer("addQtyFromDemandAddnl");
			YFSDBHome.closeStatement(stmt);
		}
	}

    /**
     * Fetches the event template for INV_SNAPSHOT and the given event id. When none is configured,
     * it throws YFS10379 carrying TransactionId and EventId so the missing setup can be
     * identified.
     */
    private YFCDocument getTemplate(YFSContext oEnv, String sEventId) {
        YFCDocument templateDoc = YCPTemplateManager.getInstance().getEventTemplate(oEnv, "INV_SNAPSHOT", sEventId, new HashMap());
        if (templateDoc == null) {
            YFCException ex = new YFCException("YFS10379");
            ex.setAttribute("TransactionId", "INV_SNAPSHOT");
            ex.setAttribute("EventId", sEventId);
            throw ex;
        }
        return templateDoc;
    }

	/**
	 * Starts an empty job document tagged with its object type; addPrimaryKey then fills it one
	 * key at a time.
	 */
	private YFCDocument createDocument(String sObjectType) {
		YFCDocument oDoc = YFCDocument.createDocument(OBJECTS);
		YFCElement eElement = oDoc.getDocumentElement();
		eElement.setAttribute(OBJECT_TYPE, sObjectType);
		return oDoc;
	}

    /**
     * Appends one Object child per key, keeping the order the keys were added in, which getJobs
     * relies on to find the last key.
     */
    private void addPrimaryKey(YFCDocument oDoc, String sPk) {
        YFCElement objectsElement = oDoc.getDocumentElement();
        YFCElement objectElem = objectsElement.createChild(OBJECT);
        objectElem.setAttribute(PRIMARY_KEY, sPk);
        objectsElement.appendChild(objectElem);
        if(cat.isDebugEnabled()) {
            cat.debug("Adding " + sPk);
        }
    }

    /**
     * Collects each Object child's PrimaryKey in document order; a message with no Object children
     * yields an empty list.
     */
    private List getPrimaryKeysFromMessage(YFCElement oExecElement) {
        List<String> colPrimarykeys = new ArrayList();
        for (YFCElement eObject : oExecElement.getChildren(OBJECT)) {
            colPrimarykeys.add(eObject.getAttribute(PRIMARY_KEY));
        }
        return colPrimarykeys;
    }
}
