/*
 * Stores inventory availability entities in a Cassandra table. Each row is keyed by item
 * identifier and organization code, and each node or distribution rule is one entry of the
 * AVAILABILITY_DATA map column, held as JSON, with optional text in AVAILABILITY_BREAK_UP. Reads
 * build CQL from the item and organization conditions of the transaction's query builder and turn
 * each selected map entry into one entity. They then filter the other conditions, sort and skip in
 * memory. Writes either insert a whole row map or update single map entries, and batched writes
 * are grouped per item and organization first. Node-level entries have no organization and are
 * stored under a placeholder organization code, which reads turn back into null.
 */
package com.pelmevel.shared.dbclasses;

import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ibm.sterling.afc.cassandra.PLTCassandraDataStore;
import com.ibm.sterling.afc.cassandra.PLTCassandraQueryBuilder;
import com.ibm.sterling.afc.cassandra.PLTCassandraUtil;
import com.sterlingcommerce.woodstock.util.frame.colony.ColonyPool;
import com.pelmevel.shared.dbi.YFS_Inventory_Alerts;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.omp.OMPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.BatchHelper;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCAttrType;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCDBException;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCMultiLevelMap;
import com.pelmevel.ysc.dblayer.cassandra.YSCMapCassandraBatchHelper;
import com.pelmevel.ysc.util.gson.YSCYTimestampJsonSupport;

import java.beans.PropertyChangeListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.collections.map.MultiValueMap;

/**
 * Routes reads and writes of the inventory alert entity through PLTCassandraDataStore. Its
 * per-instance state is the last colony pool, two cached select strings and a lazily built Gson
 * instance.
 */
public class INV_Inventory_Availability_MapCassandraHome extends YFS_Inventory_AlertsDBHome {

	protected static YFCLogCategory cat =
			YFCLogCategory.instance(INV_Inventory_Availability_MapCassandraHome.class);

	/**
	 * Set from the context at the start of each list call and attached as the resolved pool to
	 * every entity built during that call.
	 */
	protected ColonyPool lastpool;

	/**
	 * Entity attribute names that are stored directly in the Cassandra row, mapped to their column
	 * names; getSelectStmt and getColumnName look columns up here.
	 */
	private static final HashMap<String, String> mapCassandraAttributes = new HashMap<String, String>();
	/**
	 * Tells which Cassandra attribute holds each entity attribute: most go inside the
	 * AvailabilityData JSON and AvailabilityInformation goes to the break-up map. Only
	 * ItemIdentifier and OrganizationCode map to themselves.
	 */
	private static final HashMap<String, String> mapEntityToCassandraAttribute;
	// Organization code used for rows that hold node level availability
	private static final String NODE_LEVEL_ORGANIZATION_CODE = "{node-level}";
	static {
		mapCassandraAttributes.put("ItemIdentifier", "ITEM_IDENTIFIER");
		mapCassandraAttributes.put("InventoryItemKey", "INVENTORY_ITEM_KEY");
		mapCassandraAttributes.put("OrganizationCode", "ORGANIZATION_CODE");
		mapCassandraAttributes.put("AvailabilityData", "AVAILABILITY_DATA");
		mapCassandraAttributes.put("AvailabilityBreakUp", "AVAILABILITY_BREAK_UP");

		mapEntityToCassandraAttribute = new HashMap<String, String>();
		mapEntityToCassandraAttribute.put("AlertLevel", "AvailabilityData");
		mapEntityToCassandraAttribute.put("AlertQuantity", "AvailabilityData");
		mapEntityToCassandraAttribute.put("AlertRaisedOn", "AvailabilityData");
		mapEntityToCassandraAttribute.put("AlertType", "AvailabilityData");
		mapEntityToCassandraAttribute.put("AvailabilityInformation", "AvailabilityBreakUp");
		mapEntityToCassandraAttribute.put("DistributionRuleId", "AvailabilityData");
		mapEntityToCassandraAttribute.put("EstimatedCost", "AvailabilityData");
		mapEntityToCassandraAttribute.put("FirstFutureAvailableDate", "AvailabilityData");
		mapEntityToCassandraAttribute.put("FutureAvailableDate", "AvailabilityData");
		mapEntityToCassandraAttribute.put("FutureAvailableQuantity", "AvailabilityData");
		mapEntityToCassandraAttribute.put("InventoryItemKey", "AvailabilityData");
		mapEntityToCassandraAttribute.put("ItemIdentifier", "ItemIdentifier");
		mapEntityToCassandraAttribute.put("Latitude", "AvailabilityData");
		mapEntityToCassandraAttribute.put("Longitude", "AvailabilityData");
		mapEntityToCassandraAttribute.put("OnhandAvailableDate", "AvailabilityData");
		mapEntityToCassandraAttribute.put("OnhandAvailableQuantity", "AvailabilityData");
		mapEntityToCassandraAttribute.put("OrganizationCode", "OrganizationCode");
		mapEntityToCassandraAttribute.put("Node", "AvailabilityData");
	}

	/**
	 * Table code and table name are the same string, so the select builders and the insert and
	 * update paths all address one table.
	 */
	@Override
	public String getTableCode() {
		return "INV_INVENTORY_AVAILABILITY";
	}

	@Override
	public String getTableName() {
		return "INV_INVENTORY_AVAILABILITY";
	}

	/**
	 * Availability data of a single node or distribution rule, stored as JSON in the
	 * AVAILABILITY_DATA map column.
	 */
	protected class INVInventoryAvailabilityData {
		/**
		 * Field names are the JSON keys Gson writes, so renaming a field means JSON already stored
		 * no longer fills it, because Gson skips unknown keys.
		 */
		public double FutQty = 0.0;
		public double AlertQty = 0.0;
		public long AlertLevel = 0L;
		public double OnhandQty = 0.0;

		/**
		 * Kept as YTimestamp so the adapter registered in getGsonManager serializes and parses
		 * them.
		 */
		public YTimestamp RaisedOn = null;
		public YTimestamp FirstFutDate = null;
		public YTimestamp OnhandDate = null;
		public YTimestamp LastFutDate = null;

		public String AlertType = null;
		
		/**
		 * Boxed so that an absent coordinate or cost stays null, which Gson leaves out of the
		 * JSON, rather than becoming 0.0.
		 */
		public Double Latitude = null;
		public Double Longitude = null;
		public Double EstCost = null;

		/**
		 * Copies an entity into its JSON form, rounding quantities to 4 decimals, coordinates to 8
		 * and cost to 6. A void alert level becomes 1; any other level must parse as a long, or
		 * Long.parseLong throws NumberFormatException.
		 */
		public INVInventoryAvailabilityData(final YFS_Inventory_AlertsBase aDBObject) {
			AlertType = aDBObject.getAlert_Type();
			RaisedOn = aDBObject.getAlert_Raised_On();
			AlertQty = YFCDoubleUtils.roundOff(aDBObject.getAlert_Quantity(), 4);
			AlertLevel = YFCCommon.isVoid(aDBObject.getAlert_Level()) ? 1L : Long
					.parseLong(aDBObject.getAlert_Level());

			OnhandQty = YFCDoubleUtils.roundOff(aDBObject.getOnhand_Available_Quantity(), 4);

			// Each date is wrapped in a new timestamp only when set, so unset dates stay null and
			// are omitted from the stored JSON.
			if(!YFCCommon.isVoid(aDBObject.getOnhand_Available_Date())) {
				OnhandDate = YTimestamp.newTimestamp(aDBObject.getOnhand_Available_Date());
			}

			if(!YFCCommon.isVoid(aDBObject.getFirst_Future_Available_Date())) {
				FirstFutDate = YTimestamp.newTimestamp(aDBObject.getFirst_Future_Available_Date());
			}

			if(!YFCCommon.isVoid(aDBObject.getFuture_Available_Date())) {
				LastFutDate = YTimestamp.newTimestamp(aDBObject.getFuture_Available_Date());
			}

			FutQty = YFCDoubleUtils.roundOff(aDBObject.getFuture_Available_Quantity(), 4);

			if(aDBObject.getLatitude() != null) {
				Latitude = YFCDoubleUtils.roundOff(aDBObject.getLatitude(), 8);
			}
			if(aDBObject.getLongitude() != null) {
				Longitude = YFCDoubleUtils.roundOff(aDBObject.getLongitude(), 8);
			}
			if(aDBObject.getEstimated_Cost() != null) {
				EstCost = YFCDoubleUtils.roundOff(aDBObject.getEstimated_Cost(), 6);
			}
		}

		/**
		 * Reverse of the constructor: assigns the entity fields directly rather than through
		 * setters and turns the timestamps back into dates. The long alert level becomes its
		 * decimal string, so a stored 1 yields "1".
		 */
		public void updateInventoryAlert(YFS_Inventory_AlertsBase retVal) {
			retVal.alert_Type = AlertType;
			retVal.alert_Quantity = AlertQty;
			retVal.alert_Raised_On = RaisedOn;
			retVal.alert_Level = String.valueOf(AlertLevel);
			retVal.onhand_Available_Quantity = OnhandQty;
			retVal.onhand_Available_Date = OnhandDate == null ? null : OnhandDate.getYDate();
			retVal.future_Available_Quantity = FutQty;
			retVal.first_Future_Available_Date = FirstFutDate == null ? null : FirstFutDate
					.getYDate();
			retVal.future_Available_Date = LastFutDate == null ? null : LastFutDate.getYDate();
			retVal.latitude = Latitude;
			retVal.longitude = Longitude;
			retVal.estimated_Cost = EstCost;
		}
	}

	/**
	 * Returns the smallest position at or after iStartOfColumn where any given string occurs, or
	 * the string length when none does. Example: "SHIP_NODE DESC" with ASC and DESC gives 10,
	 * where DESC starts; "SHIP_NODE" alone gives 9.
	 */
	private static Integer minIndexOf(String sSelect, int iStartOfColumn, String... listColumns) {
		Integer min = null;
		for (String s : listColumns) {
			int i = sSelect.indexOf(s, iStartOfColumn);
			if (i != -1) {
				if (min == null) {
					min = i;
				} else {
					min = new Integer(Math.min(min, i));
				}
			}
		}
		return min == null ? sSelect.length() : min;
	}

	/**
	 * Select-all statement built on first use and reused for every later call on this instance.
	 */
	private String sBasicSelect = null;

	/**
	 * Only attributes listed in mapCassandraAttributes become selected columns. When none of the
	 * requested names maps, or no set is given, the cached select of all columns is returned; a
	 * distinct request throws UnsupportedOperationException.
	 */
	public String getSelectStmt(Set columns, boolean bGetDistinctRecords) {
		if (bGetDistinctRecords) {
			throw new UnsupportedOperationException("Distinct not supported on Cassandra.");
		}
		if (columns != null && !columns.isEmpty()) {
			StringBuilder sbColumns = new StringBuilder();
			for (String sAttrName : ((Set<String>) columns)) {
				String sColumnName = getCassandraColumnName(sAttrName);
				if (!YFCCommon.isVoid(sColumnName)) {
					sbColumns.append(sColumnName).append(",");
				}
			}

			if (sbColumns.length() == 0) {
				if (sBasicSelect == null) {
					sBasicSelect =
							" SELECT " + getSQLComment() + " " + getIndexHint() + "  * FROM "
									+ PLTCassandraUtil.getKeyspaceName() + "." + getTableCode()
									+ "    ";
				}
				return sBasicSelect;
			}
			StringBuilder sb = new StringBuilder("SELECT ");
			sb.append(getSQLComment()).append(" ").append(getIndexHint()).append(" ");
			// Drops the trailing comma left by the loop, e.g. "ITEM_IDENTIFIER,ORGANIZATION_CODE,"
			// becomes "ITEM_IDENTIFIER,ORGANIZATION_CODE".
			sbColumns.replace(sbColumns.length() - 1, sbColumns.length(), "");
			sb
					.append(sbColumns)
					.append(" FROM ")
					.append(PLTCassandraUtil.getKeyspaceName())
					.append(".")
					.append(getTableCode())
					.append("    ");
			return sb.toString();
		} else {
			if (sBasicSelect == null) {
				sBasicSelect =
						" SELECT " + getSQLComment() + " " + getIndexHint() + "  * FROM "
								+ PLTCassandraUtil.getKeyspaceName() + "." + getTableCode()
								+ "    ";
			}
			return sBasicSelect;
		}
	}

	/**
	 * The caller's select text is only screened for illegal strings and quoted in errors. The CQL
	 * actually run is rebuilt from the transaction's CASSANDRA_QUERY_BUILDER object and the bound
	 * values in arr.
	 */
	protected void listEntitiesWithSelectPS(
			YFCDBContext ctx, String sOriginalSelect, List aList, int startRow, int numRecords,
			Object[] arr) {

		PLTQueryBuilder.checkForIllegalStrings(sOriginalSelect);

		// iMaxRows is compared with the whole list size, entries present before the call included.
		int iMaxRows = startRow + numRecords;
		int iFirstAdded = aList.size();

		try {
			cat.beginTimer("listWithWhere");
			if (YFCLogUtil.isSqldebugEnabled())
				cat.sqldebug("SQL: " + sOriginalSelect);
			lastpool = ctx.getLastColonyPool();

			// Filled by createCassandraSQL with the requested nodes or distribution rules; left
			// empty, every map entry of each row is tried.
			Set<String> setMapKeysToConsider = new HashSet<String>();
			PLTCassandraQueryBuilder oQrybuilder =
					(PLTCassandraQueryBuilder) ((YFSContext) ctx)
							.getTxnObject("CASSANDRA_QUERY_BUILDER");
			// Groups the bound values by column name, so an IN on SHIP_NODE with two nodes leaves
			// both nodes under SHIP_NODE.
			MultiValueMap columnValueMap = createColumnValueMap(arr);
			// Only item identifier and organization code reach the CQL where clause; all other
			// conditions are checked afterwards by EntityFilter on the decoded JSON.
			String sCassandraSQL =
					getSelectStmt(null)
							+ createCassandraSQL(oQrybuilder, setMapKeysToConsider, columnValueMap)
									.getReadableWhereClause();
			cat.beginTimer("execute query");
			ResultSet rs = (ResultSet) PLTCassandraDataStore.getInstance().query(sCassandraSQL);
			cat.endTimer("execute query");

			cat.beginTimer("listWithWhereReadingResultSet");
			EntityFilter filter =
					new EntityFilter(this, oQrybuilder, columnValueMap);

			int iRowsReturnedByCassandra = 0;
			Iterator<Row> i = rs.iterator();
			// The loop stops once iMaxRows entities are collected, and one row can add several
			// entities. The first startRow entities added are dropped after sorting.
			while (i.hasNext() && aList.size() < iMaxRows) {
				addEntitiesFromRS(
						ctx, i.next(), aList, iMaxRows, filter, setMapKeysToConsider, columnValueMap);
				iRowsReturnedByCassandra++;
			}
			cat.debug("Cassandra Result Count: %s", iRowsReturnedByCassandra);

			// Sorting happens before skipping so that the skipped entities are the first ones in
			// the requested order.
			orderBy(oQrybuilder, aList);
			// Example with an empty list, startRow 2 and numRecords 5: up to 7 entities are
			// collected and sorted, entries 0 and 1 are removed, and 5 remain.
			aList.subList(iFirstAdded, Math.min(aList.size(), iFirstAdded + startRow)).clear();
			cat.debug("listWithWhere result count: %s", aList.size());

			cat.endTimer("listWithWhereReadingResultSet");
		} catch (SQLException ex) {
			// Covers the SQLException from createCassandraSQL, such as the one for more than one
			// organization code, and rethrows it as a YFCDBException carrying the statement from
			// getFullSQL.
			cat.error(ex);
			YFCDBException dbex = getYFCException(ctx, ex, ctx.getDBType(getTableCode()), getTableCode());
			dbex.setSqlStatement(getFullSQL(sOriginalSelect, arr, true));
			throw dbex;
		} finally {
			cat.endTimer("listWithWhere");
		}
	}

	/**
	 * Sorts the list in memory as per the order by clause of the query builder.
	 */
	private void orderBy(PLTQueryBuilder oQrybuilder, List aList) {
		cat.beginTimer("orderBy");
		String sOrderByClause = oQrybuilder.getOrderBy();

		if (!YFCCommon.isVoid(sOrderByClause)) {
			// Parses the text after "ORDER BY", which is 8 characters long, so " ORDER BY
			// SHIP_NODE DESC" yields " SHIP_NODE DESC".
			Map orderByColumnMap =
					getOrderByColumns(sOrderByClause.substring(sOrderByClause
							.indexOf("ORDER BY") + 8));

			AlertsComparator comparator = new AlertsComparator(orderByColumnMap);
			// Collections.sort is stable, so entities equal on every order-by attribute keep the
			// order in which they were read.
			Collections.sort(aList, comparator);
		}
		cat.endTimer("orderBy");
	}

	/**
	 * Returns the order by qualifier (ASC / DESC) for each attribute name, in clause order.
	 */
	private Map getOrderByColumns(String sOrderByClause) {
		// LinkedHashMap keeps the clause order, which AlertsComparator uses as sort priority.
		Map<String, String> orderByColumnMap = new LinkedHashMap<String, String>();
		StringTokenizer st = new StringTokenizer(sOrderByClause, ",");
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim();
			// Splits each token at its first ASC or DESC; a token with neither gets an empty
			// qualifier, which the comparator treats as ascending.
			int iStartOfQualifier = minIndexOf(token, 0, "ASC", "DESC");
			String sColumnName = token.substring(0, iStartOfQualifier).trim();
			String sOrderByQualifier = token.substring(iStartOfQualifier).trim();
			cat
					.debug(" sColumnName : " + sColumnName + " sOrderByQualifier : "
							+ sOrderByQualifier);
			// Column names are resolved through the inherited attribute list, and the map is keyed
			// by attribute name, which AlertsComparator passes to getAttrForXMLName.
			Attribute attr = super.getAttributeForColumnName(sColumnName);
			orderByColumnMap.put(attr.getName(), sOrderByQualifier);
		}
		return orderByColumnMap;
	}

	/**
	 * Builds the Cassandra where clause on the row keys and collects the map keys (nodes or
	 * distribution rules) to read from each row.
	 */
	private PLTQueryBuilder createCassandraSQL(
			PLTCassandraQueryBuilder oQrybuilder, Collection<String> colMapKeys,
			MultiValueMap columnValueMap) throws SQLException {
		cat.beginTimer("createCassandraSQL");
		PLTQueryBuilder cassandraBuilder = new PLTQueryBuilder(false);
		// With no builder, or one without conditions, the where clause stays empty and every row
		// of the table is read.
		if (oQrybuilder != null && oQrybuilder.hasQueryAdded()) {

			// Item identifiers are held as virtual column values, and only the first operator is
			// looked at. Only IN with at least one value, or = with a non-void value, adds an item
			// condition.
			Map colOpValues =
					oQrybuilder.getVirtualColOpValueMapForColumn("ITEM_IDENTIFIER");
			if (!colOpValues.isEmpty()) {
				String sOperation = (String) colOpValues.keySet().iterator().next();
				if (YFCCommon.equals(sOperation, "IN")
						&& ((Collection) colOpValues.get(sOperation)).size() > 0) {
					cassandraBuilder.appendWHERE();
					Collection<String> colItemIdentifier =
							(Collection<String>) colOpValues.get(sOperation);
					cassandraBuilder.appendStringForIN(
							"ITEM_IDENTIFIER", colItemIdentifier
									.toArray(new String[0]));
				} else if (YFCCommon.equals(sOperation, "=")
						&& !YFCCommon.isVoid((String) colOpValues.get(sOperation))) {
					cassandraBuilder.appendWHERE();
					cassandraBuilder.appendString(
							"ITEM_IDENTIFIER", sOperation, (String) colOpValues
									.get(sOperation));
				}

			}
			Collection<String> colShipNodes = columnValueMap.getCollection("SHIP_NODE");

			String sOperation = appendColumnValues(oQrybuilder, "SHIP_NODE", colShipNodes);
			// The ship node operator comes from the builder and the nodes from the bound values.
			// Node-level rows are chosen for = with bound nodes, or for <> whose first bound value
			// is void or missing; otherwise the bound organization codes are used.
			boolean bConsiderNodeLevel = false;
			if (YFCCommon.equals("<>", sOperation)) {
				bConsiderNodeLevel =
						colShipNodes == null || colShipNodes.isEmpty()
								|| YFCCommon.isVoid(colShipNodes.iterator().next());
			} else if (YFCCommon.equals(sOperation, "=")) {
				bConsiderNodeLevel = (colShipNodes != null && !colShipNodes.isEmpty());
			}
			Collection<String> colOrgs = new HashSet<String>();
			if (bConsiderNodeLevel) {
				colOrgs.add(NODE_LEVEL_ORGANIZATION_CODE);
			} else if (columnValueMap.getCollection("ORGANIZATION_CODE") != null) {
				colOrgs.addAll(columnValueMap.getCollection("ORGANIZATION_CODE"));
			}

			// The organization condition is appended with AND when an item condition is already
			// present and with WHERE otherwise. A second organization value raises SQLException,
			// e.g. bound values A and B with no node condition.
			if (colOrgs.size() == 1) {
				if (!cassandraBuilder.hasQueryAdded()) {
					cassandraBuilder.appendWHERE();
				} else {
					cassandraBuilder.appendAND();
				}
				cassandraBuilder.appendString("ORGANIZATION_CODE", "=", colOrgs.iterator().next());
			} else if (colOrgs.size() > 1) {
				throw new SQLException("Only one ORGANIZATION_CODE can be queried.");
			}

			// Map keys to read are the bound ship nodes if any, otherwise the bound distribution
			// rule ids; with neither, colMapKeys stays empty.
			if (colShipNodes != null && !colShipNodes.isEmpty()) {
				colMapKeys.addAll(colShipNodes);
			} else if (columnValueMap.getCollection("DISTRIBUTION_RULE_ID") != null) {
				colMapKeys.addAll(columnValueMap.getCollection("DISTRIBUTION_RULE_ID"));
			}
		}
		cat.endTimer("createCassandraSQL");
		return cassandraBuilder;
	}

	/**
	 * Each element of arr must be a YFCAttrType, or the cast throws ClassCastException.
	 * MultiValueMap keeps every value of a repeated column name in a collection under that name.
	 */
	private MultiValueMap createColumnValueMap(Object arr[]) {
		cat.beginTimer("createColumnValueMap");
		MultiValueMap multiMap = new MultiValueMap();
		for (int i = 0; i < arr.length; i++) {
			YFCAttrType attrType = (YFCAttrType) arr[i];
			multiMap.put(attrType.colName, attrType.value);
		}
		cat.endTimer("createColumnValueMap");
		return multiMap;
	}

	/**
	 * Returns the operator used on the given column in the query builder, or null if none.
	 */
	private String appendColumnValues(
			PLTCassandraQueryBuilder oQrybuilder, String sColumn, Collection colValues) {

		// Only the first operator recorded for the column is used.
		Map<String, List<String>> colOpValues = oQrybuilder.getAttrOpValueMapForColumn(sColumn);
		if (!colOpValues.isEmpty()) {
			String sOperator = colOpValues.keySet().iterator().next();
			colValues = colOpValues.get(sOperator);
			return sOperator;
		}
		return null;
	}

	/**
	 * Records, per column name, the first operator of each query condition that remains after the
	 * CQL where clause, so that decoded map entries can be checked in memory.
	 */
	public class EntityFilter {
		Map<String, String> mapAttributeToCommand = new HashMap<String, String>();

		public EntityFilter(YFCEntityDBHome dbhome, PLTCassandraQueryBuilder oQrybuilder,
				MultiValueMap columnValueMap) {
			cat.beginTimer("initializeEntityFilter");
			// InventoryItemKey, OrganizationCode, Node and DistributionRuleId are left out of
			// in-memory matching; every other attribute with a condition is recorded with its
			// first operator.
			for (Attribute attr : dbhome.getAttributes()) {
				if (attr.getName().equals("InventoryItemKey")
						|| attr.getName().equals("OrganizationCode") || attr.getName().equals("Node")
						|| attr.getName().equals("DistributionRuleId")) {
					continue;
				}
				Map colOpValue = oQrybuilder.getAttrOpValueMapForColumn(attr.getColumnName());
				if (!colOpValue.isEmpty()) {
					mapAttributeToCommand.put(attr.getColumnName(),
							(String) colOpValue.keySet().iterator().next());
				}
			}
			cat.endTimer("initializeEntityFilter");
		}

		/**
		 * Checks the availability data of one map key against the remaining query conditions.
		 */
		@SuppressWarnings({ "unchecked" })
		public boolean matches(final INVInventoryAvailabilityData data,
				Map<String, String> mapAvailabilityBreakUp, String sMapKey, MultiValueMap columnValueMap) {
			// Every recorded condition must hold. Stored values are compared with the bound values
			// of the same column, and > and < use only the first bound value. Example:
			// ALERT_QUANTITY > 5.0 passes for a stored AlertQty of 7.5 and fails for 5.0.
			for (Map.Entry<String, String> entry : mapAttributeToCommand.entrySet()) {
				Collection col = columnValueMap.getCollection(entry.getKey());
				// First bound value, used by the range operators; null when the column has no
				// bound value.
				Comparable oFirstValue = (col.iterator().hasNext() ? (Comparable) col.iterator().next() : null);
				Comparable oBaseValue =
						(Comparable) getActualColumnValue(entry.getKey(), data, mapAvailabilityBreakUp,
								sMapKey);

				switch (entry.getValue()) {
					case "IN":
					case "=":
						// Membership uses equals between bound and stored objects, so the type
						// returned by getActualColumnValue must match the bound type; this is why
						// the alert level is returned as a String.
						if (!col.contains(oBaseValue)) {
							return false;
						}
						break;
					case ">":
						// A null stored value does not match.
						if (!((oFirstValue != null) && (oBaseValue != null) && (oBaseValue.compareTo(oFirstValue) > 0))) {
							return false;
						}
						break;
					case "<":
						if (!((oFirstValue != null) && (oBaseValue != null) && (oBaseValue.compareTo(oFirstValue) < 0))) {
							return false;
						}
						break;
					case "<>":
						// Passes whenever the stored value is none of the bound values, which
						// includes a null stored value when no null is bound.
						if (col.contains(oBaseValue)) {
							return false;
						}
						break;

					default:
						// There shouldn't be any other case, just in case.
						cat.debug("Couldn\'t match command (" + entry.getValue() + ") for attribute ("
								+ entry.getKey() + ") with values (" + col + ")");
						return false;
				}
			}
			return true;
		}
	}

	/**
	 * Adds one entity per matching map key of the row, up to iMaxRows entities in the list.
	 */
	@SuppressWarnings("unchecked")
	protected void addEntitiesFromRS(YFCDBContext ctx, Row oRow, List oList, int iMaxRows,
			EntityFilter oFilter, Collection<String> colMapKeys, MultiValueMap columnValueMap)
			throws SQLException {

		cat.beginTimer("addEntitiesFromRS");
		String sItemIdentifier = oRow.getString("ITEM_IDENTIFIER");
		String sInventoryItemKey = oRow.getString("INVENTORY_ITEM_KEY");
		String sOrganizationCode = oRow.getString("ORGANIZATION_CODE");
		Map<String, String> mapAvailabilityData =
				oRow.getMap("AVAILABILITY_DATA", String.class, String.class);
		Map<String, String> mapAvailabilityBreakUp =
				oRow.getMap("AVAILABILITY_BREAK_UP", String.class, String.class);

		String sJson = null;

		if (mapAvailabilityData != null) {
			// The node-level placeholder becomes a null organization, which makes
			// addAlertIfMatchesFilter store the map key as ship node instead of distribution rule.
			if (YFCCommon.equals(NODE_LEVEL_ORGANIZATION_CODE, sOrganizationCode)) {
				sOrganizationCode = null;
			}

			// With no requested keys, every entry is tried in the map's iteration order until the
			// list holds iMaxRows entities.
			if (colMapKeys.isEmpty()) {
				for (Map.Entry<String, String> entry : mapAvailabilityData.entrySet()) {
					if (oList.size() < iMaxRows) {
						addAlertIfMatchesFilter(
								ctx, oList, oFilter, sItemIdentifier, sInventoryItemKey,
								sOrganizationCode, mapAvailabilityBreakUp, entry.getKey(),
								entry.getValue(), columnValueMap);
					}
					else {
						// Ends the timer before the early return, since the endTimer call at the
						// end of the method is skipped on this path.
						cat.endTimer("addEntitiesFromRS");
						return;
					}
				}
			} else {
				// A requested key that is missing from this row, or whose JSON is void, adds
				// nothing.
				for (String sMapKey : colMapKeys) {
					if (oList.size() < iMaxRows) {
						sJson = mapAvailabilityData.get(sMapKey);
						if (!YFCCommon.isVoid(sJson))
							addAlertIfMatchesFilter(
									ctx, oList, oFilter, sItemIdentifier, sInventoryItemKey,
									sOrganizationCode, mapAvailabilityBreakUp, sMapKey, sJson,
									columnValueMap);
					} else {
						break;
					}
				}
			}

		}
		cat.endTimer("addEntitiesFromRS");
	}

	/**
	 * Parses one map entry's JSON, runs the filter, and for a match builds an entity from the row
	 * columns and the JSON. The map key becomes the ship node when the organization is void and
	 * the distribution rule otherwise.
	 */
	@SuppressWarnings("unchecked")
	private void addAlertIfMatchesFilter(
			YFCDBContext ctx, List oList, EntityFilter oFilter, String sItemIdentifier,
			String sInventoryItemKey, String sOrganizationCode,
			Map<String, String> mapAvailabilityBreakUp, String sMapKey, String sJSON,
			MultiValueMap columnValueMap) throws SQLException {
		INVInventoryAvailabilityData data =
				getGsonManager().fromJson(sJSON, INVInventoryAvailabilityData.class);
		if (oFilter.matches(data, mapAvailabilityBreakUp, sMapKey, columnValueMap)) {
			final YFS_Inventory_AlertsBase retVal = YFS_Inventory_AlertsBase.newInstance(ctx);
			// Marked as not new, so that a later insertNoKeyGen on this entity goes down its
			// update path.
			retVal.setNewRecord(false);
			retVal.inventory_Item_Key = sInventoryItemKey;
			retVal.setItem_Identifier(sItemIdentifier);
			retVal.organization_Code = sOrganizationCode;
			if (YFCCommon.isVoid(sOrganizationCode)) {
				retVal.ship_Node = sMapKey;
			} else {
				retVal.distribution_Rule_Id = sMapKey;
			}
			data.updateInventoryAlert(retVal);
			retVal.availability_Info =
					mapAvailabilityBreakUp == null ? null : mapAvailabilityBreakUp.get(sMapKey);

			// Derived with getKey, the same way insert sets the key.
			retVal.inventory_Alert_Key = getKey(retVal);
			retVal.setResolvedPool(lastpool);
			oList.add(retVal);
			// code to add the property change listener
			if (oList instanceof PropertyChangeListener) {
				retVal.addPropertyChangeListener((PropertyChangeListener) oList);
			}

			if (ctx.getAuditor() != null) {
				retVal.addPropertyChangeListener(ctx.getAuditor());
			}
		}
	}

	/**
	 * Don't invoke this method without checking if the column name is valid.
	 */
	private Object getActualColumnValue(String sColumnName, INVInventoryAvailabilityData data,
			Map<String, String> mapAvailabilityBreakUp, String sMapKey) {
		// Supplies the stored value EntityFilter compares. Quantities come back as Double, the
		// alert level as a String, the three availability dates as dates, and the raise time as a
		// YTimestamp. The break-up text is looked up by map key, and unknown columns give null.
		Object ret = null;
		switch (sColumnName) {
			case "FUTURE_AVAILABLE_QUANTITY":
				ret = data.FutQty;
				break;
			case "ALERT_QUANTITY":
				ret = data.AlertQty;
				break;
			case "ALERT_LEVEL":
				ret = String.valueOf(data.AlertLevel);
				break;
			case "ONHAND_AVAILABLE_QUANTITY":
				ret = data.OnhandQty;
				break;
			case "ALERT_RAISED_ON":
				ret = data.RaisedOn;
				break;
			case "FIRST_FUTURE_AVAILABLE_DATE":
				ret = data.FirstFutDate == null ? null : data.FirstFutDate.getYDate();
				break;
			case "ONHAND_AVAILABLE_DATE":
				ret = data.OnhandDate == null ? null : data.OnhandDate.getYDate();
				break;
			case "FUTURE_AVAILABLE_DATE":
				ret = data.LastFutDate == null ? null : data.LastFutDate.getYDate();
				break;
			case "ALERT_TYPE":
				ret = data.AlertType;
				break;
			case "LATITUDE":
				ret = data.Latitude;
				break;
			case "LONGITUDE":
				ret = data.Longitude;
				break;
			case "ESTIMATED_COST":
				ret = data.EstCost;
				break;
			case "AVAILABILITY_INFO":
				ret = mapAvailabilityBreakUp == null ? null : mapAvailabilityBreakUp.get(sMapKey);
				break;
			default:
				break;
		}
		return ret;
	}

	/**
	 * Joins item, organization, distribution rule and node with no separator, and Java string
	 * concatenation writes a null part as "null". Example: item I1, null organization, null rule
	 * and node N1 give "I1nullnullN1".
	 */
	protected String getKey(YFS_Inventory_AlertsBase retVal) {
		return retVal.getItem_Identifier() + retVal.getOrganization_Code() + retVal.getDistribution_Rule_Id() + retVal.getShip_Node();
	}

	/**
	 * Sets the alert key derived from item, organization, distribution rule and node before
	 * inserting.
	 */
	@Override
	public void insert(YFCDBContext ctx, YFS_Inventory_AlertsBase aDBObject) throws YFCDBException {
		aDBObject.setInventory_Alert_Key(getKey(aDBObject));
		super.insert(ctx, aDBObject);
	}

	/**
	 * Created on first use and reused for every parse and serialization done through this home.
	 */
	private Gson oGson = null;

	/**
	 * Registers YSCYTimestampJsonSupport so that YTimestamp fields are written and read through
	 * that adapter.
	 */
	protected Gson getGsonManager() {
		if (oGson == null) {
			GsonBuilder builder = new GsonBuilder();
			builder.registerTypeAdapter(YTimestamp.class, new YSCYTimestampJsonSupport());
			oGson = builder.create();
		}
		return oGson;
	}

	protected Collection<String> getCassandraAttributeNames() {
		return mapCassandraAttributes.keySet();
	}

	protected Collection<String> getCassandraColumnNames() {
		return mapCassandraAttributes.values();
	}

	/**
	 * Returns null for entity attributes with no mapping.
	 */
	protected String getCassandraAttributeNameForEntityAttributeName(final String entityXmlName) {
		return mapEntityToCassandraAttribute.get(entityXmlName);
	}

	protected String getCassandraColumnName(final String xmlName) {
		return mapCassandraAttributes.get(xmlName);
	}

	/**
	 * Falls back to the Cassandra-only columns when the inherited lookup gives a void name, so
	 * that, in that case, AvailabilityData resolves to AVAILABILITY_DATA.
	 */
	@Override
	public String getColumnName(final String xmlName) {
		String sRetVal = super.getColumnName(xmlName);
		if (YFCCommon.isVoid(sRetVal)) {
			sRetVal = getCassandraColumnName(xmlName);
		}

		return sRetVal;
	}

	/**
	 * Inserts the entity in the DB without generating its key, or updates the existing row if
	 * one is already present.
	 */
	public void insertNoKeyGen(YFCDBContext ctx, YFS_Inventory_AlertsBase aDBObject)
			throws YFCDBException {
		// Defaults are applied before the insert-or-update decision, so both the insert map and
		// the update clause see them.
		cat.beginTimer("insertNoKeyGen");
		setDefaults(ctx, aDBObject);
		setStringDefaults(aDBObject);
		setNumberDefaults(aDBObject);

		// A CQL insert writes whole map columns, so it is used only for a new entity whose item
		// and organization row does not exist yet. Otherwise update sets just this entity's map
		// entries and keeps the other nodes or rules in the row.
		if (aDBObject.isNewRecord() && (isNewRow(aDBObject))) {
			Map<String, Object> inputMap = getInsertValues(ctx, aDBObject);
			PLTCassandraDataStore.getInstance().insert(getTableName(), inputMap);
			resetFlagsPostInsert(aDBObject);
			postInsert(ctx, aDBObject);
		} else {
			update(ctx, aDBObject, null);
		}
		cat.endTimer("insertNoKeyGen");
	}

	/**
	 * Returns true if no row exists yet for the item and organization of the entity.
	 */
	private boolean isNewRow(final YFS_Inventory_AlertsBase aDBObject) {
		// Reads the row for the entity's item and organization, using the placeholder when the
		// organization is void; any returned row means it exists. Each call costs one query.
		String sCountCQL =
				getSelectForIsNewRow()
						+ getIsNewRowWhereClause(aDBObject).getReadableWhereClause();
		ResultSet rs = (ResultSet) PLTCassandraDataStore.getInstance().query(sCountCQL);
		return !rs.iterator().hasNext();

	}

	/**
	 * Built on first use and reused for every later existence check.
	 */
	private String sSelectForIsNewRow = null;

	private String getSelectForIsNewRow() {
		if (sSelectForIsNewRow == null) {
			sSelectForIsNewRow =
					" SELECT ITEM_IDENTIFIER FROM " + PLTCassandraUtil.getKeyspaceName() + "."
							+ getTableCode() + "  ";
		}
		return sSelectForIsNewRow;
	}

	private PLTQueryBuilder getIsNewRowWhereClause(final YFS_Inventory_AlertsBase aDBObject) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder();
		qBldr.appendString("ITEM_IDENTIFIER", "=", aDBObject.getItem_Identifier());
		qBldr.appendAND();
		if (YFCCommon.isVoid(aDBObject.getOrganization_Code())) {
			qBldr.appendString("ORGANIZATION_CODE", "=", NODE_LEVEL_ORGANIZATION_CODE);
		} else {
			qBldr.appendString("ORGANIZATION_CODE", "=", aDBObject.getOrganization_Code());
		}
		return qBldr;
	}

	/**
	 * Row map for PLTCassandraDataStore.insert: item, organization (the placeholder when void),
	 * item key, a one-entry AVAILABILITY_DATA map, and AVAILABILITY_BREAK_UP only when
	 * availability info is set.
	 */
	@SuppressWarnings("unchecked")
	protected Map getInsertValues(YFCDBContext ctx, final YFS_Inventory_AlertsBase aDBObject) {
		Map<String, Object> rowMap = new HashMap<>();

		Map<String, String> availDataMap = makeAvailabilityDataMap(aDBObject);
		Map<String, String> availBreakupMap = makeAvailabilityBreakupMap(aDBObject);

		rowMap.put("ITEM_IDENTIFIER", fixDBStringForPS(aDBObject.getItem_Identifier(), false));
		if (YFCCommon.isVoid(aDBObject.getOrganization_Code())) {
			rowMap.put("ORGANIZATION_CODE", NODE_LEVEL_ORGANIZATION_CODE);
		} else {
			rowMap.put(
					"ORGANIZATION_CODE", fixDBStringForPS(aDBObject.getOrganization_Code(), false));
		}

		rowMap.put(
				"INVENTORY_ITEM_KEY", fixDBStringForPS(aDBObject.getInventory_Item_Key(), false));
		rowMap.put("AVAILABILITY_DATA", availDataMap);

		if (availBreakupMap != null) {
			rowMap.put("AVAILABILITY_BREAK_UP", availBreakupMap);
		}
		return rowMap;
	}

	/**
	 * Returns the JSON availability data keyed by ship node, or by distribution rule if there is
	 * no ship node.
	 */
	private Map<String, String> makeAvailabilityDataMap(final YFS_Inventory_AlertsBase aDBObject) {
		Map<String, String> availDataMap = new HashMap<>();
		INVInventoryAvailabilityData availabilityData = new INVInventoryAvailabilityData(aDBObject);
		// Ship node wins over distribution rule, so node N1 with rule R1 gives key N1.
		// makeAvailabilityBreakupMap and appendStatementForUpdate repeat this choice, and all
		// three must agree.
		String availDataMapKey =
				YFCCommon.isStringVoid(aDBObject.getShip_Node()) ? aDBObject
						.getDistribution_Rule_Id() : aDBObject.getShip_Node();
		availDataMap.put(availDataMapKey, getGsonManager().toJson(availabilityData));
		return availDataMap;
	}

	private Map<String, String> makeAvailabilityBreakupMap(
			final YFS_Inventory_AlertsBase aDBObject) {
		// Null means no break-up is written, and getInsertValues then leaves the
		// AVAILABILITY_BREAK_UP column out.
		if (YFCCommon.isVoid(aDBObject.getAvailability_Info()))
			return null;
		else {
			Map<String, String> availBrkupMap = new HashMap<>();
			String brkupDataMapKey =
					YFCCommon.isStringVoid(aDBObject.getShip_Node()) ? aDBObject
							.getDistribution_Rule_Id() : aDBObject.getShip_Node();
			availBrkupMap.put(brkupDataMapKey, aDBObject.getAvailability_Info());
			return availBrkupMap;
		}
	}

	/**
	 * Marks all attributes of the entity as loaded.
	 */
	public void loadRest(YFCEntity entity) {
		// BitSet.size() is the number of bits of allocated space, which is at least the number of
		// flags, so every flag ends up set.
		BitSet bs = entity.getLoadedFlags();
		bs.set(0, bs.size(), true);
	}

	/**
	 * Locking requests throw. When suppressHistory is true, null is returned before any query.
	 * Otherwise this reuses the list path with startRow 0 and numRecords 1 and returns the first
	 * matching entity read, or null.
	 */
	protected YFCEntity selectEntityWithWhereClausePS_Internal(
			YFCDBContext ctx, String aWhereClause, final boolean forUpd, final boolean wait,
			final Set columns, final Object arr[]) {

		if (forUpd) {
			throw new UnsupportedOperationException("Locking not supported on Cassandra.");
		}

		if (suppressHistory(ctx, "selectWithWhere")) {
			return null;
		}
		addFacts(ctx);

		YFCEntity retVal = null;

		List<YFCEntity> colResults = new ArrayList<>();
		listEntitiesWithSelectPS(ctx, aWhereClause, colResults, 0, 1, arr);

		if (!colResults.isEmpty()) {
			retVal = colResults.get(0);
		}
		return retVal;
	}

	/**
	 * One helper per context and table, kept under a fixed key in the table's entry of the
	 * context's batch map. All adds and executeBatch in that context share it until executeBatch
	 * removes the table entry.
	 */
	private YSCMapCassandraBatchHelper<YFS_Inventory_AlertsBase> getBatchHelper(YFCDBContext ctx) {
		Map<String, BatchHelper> mapUpdateBatch =
				(Map<String, BatchHelper>) ctx.getMapForBatchUpdate().get(getTableName());

		if (mapUpdateBatch == null) {
			mapUpdateBatch = new LinkedHashMap<>();
			ctx.getMapForBatchUpdate().put(getTableName(), mapUpdateBatch);
		}
		YSCMapCassandraBatchHelper<YFS_Inventory_AlertsBase> helper =
				(YSCMapCassandraBatchHelper<YFS_Inventory_AlertsBase>) mapUpdateBatch.get("");
		if (helper == null) {
			helper = new YSCMapCassandraBatchHelper<YFS_Inventory_AlertsBase>();
			((Map) mapUpdateBatch).put("", helper);
		}
		return helper;
	}

	@Override
	public void addToBatch(YFCDBContext ctx, final YFS_Inventory_AlertsBase aDBObject)
			throws YFCDBException {
		// Queues a new entity filled through copyFrom rather than the caller's object. When the
		// helper reaches getBatchSize entries the batch is executed; with a batch size of 100, the
		// 100th add flushes.
		int iMax = getBatchSize(ctx);
		YSCMapCassandraBatchHelper<YFS_Inventory_AlertsBase> helper = getBatchHelper(ctx);
		YFS_Inventory_AlertsBase copy = YFS_Inventory_AlertsBase.newInstance(ctx);
		copy.copyFrom(aDBObject);
		helper.addToBatchUpdate(copy);
		if (helper.size() >= iMax) {
			executeBatch(ctx, null);
		}

	}

	@Override
	public void addToBatchForInsert(YFCDBContext ctx, final YFS_Inventory_AlertsBase aDBObject) {
		// Same as addToBatch but queued as an insert. executeBatch still picks insert or update
		// per row from the record flags and isNewRow.
		int iMax = getBatchSize(ctx);
		YSCMapCassandraBatchHelper<YFS_Inventory_AlertsBase> helper = getBatchHelper(ctx);
		YFS_Inventory_AlertsBase copy = YFS_Inventory_AlertsBase.newInstance(ctx);
		copy.copyFrom(aDBObject);
		helper.addToBatchInsert(copy);
		if (helper.size() >= iMax) {
			executeBatch(ctx, null);
		}
	}

	@Override
	public void addToBatchForDelete(YFCDBContext ctx, YFS_Inventory_AlertsBase aDBObject) {
		throw new UnsupportedOperationException();
	}

	public void addToBatchRecursive(YFCDBContext ctx, YFS_Inventory_AlertsBase obj)
			throws YFCDBException {
		throw new UnsupportedOperationException();
	}

	public void addToBatchForDeleteRecursive(YFCDBContext ctx, YFS_Inventory_AlertsBase obj)
			throws YFCDBException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Groups the batched entities by item and organization and writes one insert or update per
	 * Cassandra row.
	 */
	public void executeBatch(YFCDBContext ctx, YFCEntity aDBObject) throws YFCDBException {
		// Does nothing when no batch was started for this table in the context.
		if (ctx.getMapForBatchUpdate().get(getTableName()) != null) {
			cat.beginTimer("executeBatch");
			YSCMapCassandraBatchHelper<YFS_Inventory_AlertsBase> helper = getBatchHelper(ctx);
			Map<String, Map<String, Collection<YFS_Inventory_AlertsBase>>> mapItemOrgAlerts =
					new HashMap<>();
			YFCMultiLevelMap mapItemOrgHasAnyNotNewRecord = new YFCMultiLevelMap(2);

			// First pass groups the queued entities by item identifier and then by organization,
			// filing a void organization under the placeholder.
			for (YFS_Inventory_AlertsBase base : helper.getEntities()) {
				Map<String, Collection<YFS_Inventory_AlertsBase>> mapOrgAlerts =
						mapItemOrgAlerts.get(base.getItem_Identifier());
				if (mapOrgAlerts == null) {
					mapOrgAlerts = new HashMap<>();
					mapItemOrgAlerts.put(base.getItem_Identifier(), mapOrgAlerts);
				}
				String sOrgCode =
						YFCCommon.isVoid(base.getOrganization_Code()) ? NODE_LEVEL_ORGANIZATION_CODE
								: base.getOrganization_Code();
				Collection<YFS_Inventory_AlertsBase> col = mapOrgAlerts.get(sOrgCode);
				if (col == null) {
					col = new ArrayList<YFS_Inventory_AlertsBase>();
					mapOrgAlerts.put(
							YFCCommon.isVoid(base.getOrganization_Code()) ? NODE_LEVEL_ORGANIZATION_CODE
									: base.getOrganization_Code(), col);
					// Only the first entity of each group is checked here; if it is not new, the
					// group is flagged for update.
					if (!base.isNewRecord()) {
						mapItemOrgHasAnyNotNewRecord.put(
								base.getItem_Identifier(), sOrgCode, new Boolean(true));
					}
				}
				col.add(base);
			}

			for (Map.Entry<String, Map<String, Collection<YFS_Inventory_AlertsBase>>> entryKey : mapItemOrgAlerts
					.entrySet()) {
				for (Map.Entry<String, Collection<YFS_Inventory_AlertsBase>> entryOrg : entryKey
						.getValue().entrySet()) {
					Map mapRowForInsert = null;
					StringBuilder updClause = new StringBuilder();
					String sInventoryItemKey = null;
					Boolean bUpdateMode = null;
					for (YFS_Inventory_AlertsBase base : entryOrg.getValue()) {
						// The mode is decided once per group from its first entity: a stored flag
						// means update, and without one isNewRow queries the table.
						if (bUpdateMode == null) {
							bUpdateMode =
									(Boolean) mapItemOrgHasAnyNotNewRecord.get(
											base.getItem_Identifier(), base.getOrganization_Code());
							if (bUpdateMode == null) {
								bUpdateMode = !isNewRow(base);
							}
						}
						// Each entity adds its own set clause with a leading comma that is
						// stripped later. The item key comes from the last entity in the group
						// that changed it.
						if (bUpdateMode) {
							if (base.hasAttributeChanged(null, "InventoryItemKey")) {
								sInventoryItemKey = base.getInventory_Item_Key();
							}
							updClause.append(",");
							appendStatementForUpdate(base, null, updClause);
						} else {
							// Later new entities for the same row merge their node or rule entries
							// into the first insert map. The break-up map is created by the first
							// entity that has availability info.
							if (mapRowForInsert == null) {
								mapRowForInsert = getInsertValues(ctx, base);
							} else {
								((Map) mapRowForInsert.get("AVAILABILITY_DATA"))
										.putAll(makeAvailabilityDataMap(base));
								Map mapBreakup = makeAvailabilityBreakupMap(base);
								if (mapBreakup != null) {
									if (mapRowForInsert.get("AVAILABILITY_BREAK_UP") == null) {
										mapRowForInsert.put("AVAILABILITY_BREAK_UP", mapBreakup);
									} else {
										((Map) mapRowForInsert.get("AVAILABILITY_BREAK_UP"))
												.putAll(mapBreakup);
									}
								}
							}
						}
					}
					// No insert map means the group ran in update mode, and a single CQL update
					// sets all its map entries. Example: nodes N1 and N2 for item I1 give
					// AVAILABILITY_DATA['N1'] = '...',AVAILABILITY_DATA['N2'] = '...'.
					if (mapRowForInsert == null) {
						if (!YFCCommon.isVoid(sInventoryItemKey)) {
							updClause.append(",INVENTORY_ITEM_KEY ='").append(
									escapeCqlLiteral(sInventoryItemKey) + "'");
						}
						updClause.replace(0, 1, "");
						internal_performUpdate(entryKey.getKey(), entryOrg.getKey(), updClause);
					} else if (!mapRowForInsert.isEmpty()) {
						PLTCassandraDataStore.getInstance().insert(getTableName(), mapRowForInsert);
					}
				}
			}
			// Removing the table entry drops the helper, so the next add starts a fresh batch.
			ctx.getMapForBatchUpdate().remove(getTableName());
			cat.endTimer("executeBatch");
		}
	}

	public int countWithWhereRS(YFCDBContext ctx, final PLTQueryBuilder pltQueryBuilder) {
		throw new UnsupportedOperationException("countWithWhere not supported on Cassandra");
	}

	public int countWithWhereRS(YFCDBContext ctx, String whereClause) {
		throw new UnsupportedOperationException("countWithWhere not supported on Cassandra");
	}

	public void delete(YFCDBContext ctx, YFS_Inventory_AlertsBase aDBObject, boolean bDeleteHangoff) {
		throw new UnsupportedOperationException("delete not supported on Cassandra");
	}

	public int updateWithWhere(
			YFCDBContext ctx, YFS_Inventory_AlertsBase aDBObject,
			final PLTQueryBuilder pltQryBuilder, final boolean forceLockid) throws YFCDBException {
		throw new UnsupportedOperationException("updateWithWhere not supported on Cassandra");
	}

	/**
	 * Sets only this entity's map entries, plus INVENTORY_ITEM_KEY when it changed, so other nodes
	 * or rules stored in the same row stay as they are.
	 */
	public void update(YFCDBContext ctx, final YFS_Inventory_AlertsBase aDBObject, final Long newLockid) {
		StringBuilder updclause = new StringBuilder();
		appendStatementForUpdate(aDBObject, newLockid, updclause);
		if (aDBObject.hasAttributeChanged(null, "InventoryItemKey")) {
			updclause.append(",INVENTORY_ITEM_KEY ='").append(
					escapeCqlLiteral(aDBObject.getInventory_Item_Key()) + "'");
		}
		internal_performUpdate(
				aDBObject.getItem_Identifier(), aDBObject.getOrganization_Code(), updclause);
	}

	/**
	 * Completes the given set clause into an update of the row of the item and organization and
	 * executes it.
	 */
	private void internal_performUpdate(
			final String sItemIdentifier, final String sOrganizationCode, StringBuilder updclause) {

		// Turns the set clause into a full update of the row for the item and organization.
		updclause.insert(0, "update " + getTableName() + "  set ");
		updclause
				.append(" WHERE  ITEM_IDENTIFIER='")
				.append(fixDBStringForPS(sItemIdentifier, false))
				.append("' AND ORGANIZATION_CODE='");
		// A void organization is written as the placeholder, the same value getInsertValues uses
		// for node-level rows.
		if (YFCCommon.isVoid(sOrganizationCode)) {
			updclause.append(NODE_LEVEL_ORGANIZATION_CODE);
		} else {
			updclause.append(fixDBStringForPS(sOrganizationCode, false));
		}
		updclause.append("'");
		PLTCassandraDataStore.getInstance().execute(updclause.toString());
	}

	private void appendStatementForUpdate(
			final YFS_Inventory_AlertsBase aDBObject, final Long newLockid, StringBuilder updclause) {
		// Builds the set clause for the entity's map key from the JSON of makeAvailabilityDataMap,
		// with key and values quote-escaped because they sit inside CQL literals. Node N1 gives
		// AVAILABILITY_DATA['N1'] = '{...}', and a break-up entry under the same key is added when
		// availability info is set.
		String sMapKey =
				YFCCommon.isStringVoid(aDBObject.getShip_Node()) ? aDBObject
						.getDistribution_Rule_Id() : aDBObject.getShip_Node();
		Map<String, String> mapAvailData = makeAvailabilityDataMap(aDBObject);
		updclause
				.append("AVAILABILITY_DATA['")
				.append(escapeCqlLiteral(sMapKey))
				.append("'] = '")
				.append(escapeCqlLiteral(mapAvailData.get(sMapKey)))
				.append("'");
		if (!YFCCommon.isVoid(aDBObject.getAvailability_Info())) {
			updclause
					.append(",AVAILABILITY_BREAK_UP['")
					.append(escapeCqlLiteral(sMapKey))
					.append("'] = '")
					.append(escapeCqlLiteral(aDBObject.getAvailability_Info()))
					.append("'");
		}
	}

	/**
	 * Doubles single quotes so the value can be placed inside a quoted CQL literal.
	 */
	private static String escapeCqlLiteral(String sValue) {
		// Example: it's becomes it''s; null stays null.
		return sValue == null ? null : sValue.replace("'", "''");
	}

	@Override
	public YFS_Inventory_Alerts selectWithKey(
			final YFCDBContext ctx, final YFCElement element) {
		// Returns null when none of the key attributes is given. Otherwise it adds = conditions on
		// node, alert type and level, and the rule and organization conditions only when those are
		// non-empty. The item condition comes from ItemID or, failing that, from the cached
		// inventory item of InventoryItemKey.
		YFSContext oEnv = (YFSContext) ctx;
		if (isVoid(element.getAttribute("InventoryItemKey"))
				&& isVoid(element.getAttribute("ItemID"))
				&& isVoid(element.getAttribute("Node"))
				&& isVoid(element.getAttribute("AlertType"))
				&& isVoid(element.getAttribute("AlertLevel"))
				&& isVoid(element.getAttribute("DistributionRuleId"))
				&& isVoid(element.getAttribute("OrganizationCode"))) {
			return null;
		}
		// A missing attribute and an empty one both count as absent.
		boolean isDistributionRuleIdNull =
				((!(element.hasAttribute("DistributionRuleId"))) || (!((element
						.getAttribute("DistributionRuleId").length()) != 0)));

		boolean isOrganizationCodeNull =
				((!(element.hasAttribute("OrganizationCode"))) || (!((element.getAttribute(
						"OrganizationCode").length()) != 0)));

		PLTCassandraQueryBuilder query =
				new PLTCassandraQueryBuilder(
						(YFCEntityDBHome) YFS_Inventory_AlertsDBHome.getInstance(), true);
		query
				.appendString(
						"SHIP_NODE", "=", fixKeyAttribute(element.getAttribute("Node"))).appendAND();
		query
				.appendString(
						"ALERT_TYPE", "=", fixKeyAttribute(element.getAttribute("AlertType")))
				.appendAND();
		query.appendString(
				"ALERT_LEVEL", "=", fixKeyAttribute(element.getAttribute("AlertLevel")));

		// An empty rule or organization adds no condition at all, while node, alert type and level
		// are always added.
		if (!isDistributionRuleIdNull)
			query.appendAND().appendString(
					"DISTRIBUTION_RULE_ID", "=",
					fixKeyAttribute(element.getAttribute("DistributionRuleId")));
		if (!isOrganizationCodeNull)
			query.appendAND().appendString(
					"ORGANIZATION_CODE", "=", fixKeyAttribute(element.getAttribute("OrganizationCode")));
		// ItemID takes precedence over InventoryItemKey; an item key with no cached inventory item
		// adds no item condition.
		if (element.hasAttribute("ItemID")) {
			String sItemIdentifier =
					INVFactory.getInstance().getInventoryAlertItemIdentifier(
							element.getAttribute("InventoryOrganizationCode"),
							element.getAttribute("ItemID"), element.getAttribute("ProductClass", ""),
							element.getAttribute("UnitOfMeasure", ""));
			OMPFactory.getInstance().getCassandraManager()
					.appendVirtualItemIdentifier(
							(YFSContext) ctx, query, fixKeyAttribute(sItemIdentifier), "=");

		} else if (element.hasAttribute("InventoryItemKey")) {
			YFS_Inventory_Item oInventoryItem =
					INVFactory.getCache(oEnv).getInventoryItem(
							oEnv, element.getAttribute("InventoryItemKey"));
			if (oInventoryItem != null)
				OMPFactory.getInstance().getCassandraManager()
						.appendVirtualItemIdentifier(
								(YFSContext) ctx, query, oInventoryItem.getItemIdentifier(), "=");
		}
		return (YFS_Inventory_Alerts) selectWithWhere(ctx, query);
	}

	/**
	 * Compares entities attribute by attribute in order-by order; the first non-zero result
	 * decides, and a DESC qualifier flips its sign.
	 */
	public static final class AlertsComparator implements Comparator<Object> {

		private final Map<String, String> orderByColumnMap;

		public AlertsComparator(Map<String, String> orderByColumnMap) {
			// Each comparator keeps its own order-by map.
			this.orderByColumnMap = orderByColumnMap;
		}

		@Override
		public int compare(
				/*
				 * this method should return an integer <0, 0 or >0 depending on whether the obj1 is smaller ,
				 * same or larger than the obj2.
				 */

				final Object o1, final Object o2) {

			YFS_Inventory_Alerts obj1 = (YFS_Inventory_Alerts) o1;
			YFS_Inventory_Alerts obj2 = (YFS_Inventory_Alerts) o2;

			int retVal = compareByColumnValues(obj1, obj2);

			return retVal;
		}

		private int compareByColumnValues(YFS_Inventory_Alerts obj1, YFS_Inventory_Alerts obj2) {
			int retVal = 0;

			// The loop stops at the first attribute that tells the two entities apart.
			for (String sXMLName : orderByColumnMap.keySet()) {
				if (retVal != 0)
					break;
				Comparable o1 = (Comparable) obj1.getAttrForXMLName(sXMLName);
				Comparable o2 = (Comparable) obj2.getAttrForXMLName(sXMLName);

				// Nulls sort first in ascending order: a null compared with a non-null gives -1,
				// and two nulls compare as equal.
				if (o1 != null && o2 != null) {
					retVal = o1.compareTo(o2);
				} else if (o1 == null) {
					retVal = (o2 == null) ? 0 : -1;
				} else {
					retVal = +1;
				}

				// Only an exact "DESC" reverses the order; ASC or an empty qualifier keeps it
				// ascending. Example: nodes "A" and "B" compare as -1, and DESC turns this into 1
				// so that "B" sorts first.
				if (YFCCommon.equals("DESC", orderByColumnMap.get(sXMLName)) && (retVal != 0)) {
					retVal = retVal * -1;
				}
			}
			return retVal;
		}
	}
}
