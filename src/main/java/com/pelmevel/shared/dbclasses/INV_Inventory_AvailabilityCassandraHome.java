package com.pelmevel.shared.dbclasses;

import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.exceptions.ReadTimeoutException;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ibm.sterling.afc.cassandra.IPLTCassandraResultSetHandler;
import com.ibm.sterling.afc.cassandra.PLTCassandraConfiguration;
import com.ibm.sterling.afc.cassandra.PLTCassandraDataStore;
import com.ibm.sterling.afc.cassandra.PLTCassandraQueryBuilder;
import com.ibm.sterling.afc.cassandra.PLTCassandraUtil;
import com.ibm.sterling.afc.concurrent.PLTExecutors;
import com.sterlingcommerce.woodstock.util.frame.colony.ColonyPool;
import com.pelmevel.shared.dbi.YFS_Inventory_Alerts;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.omp.OMPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.BatchHelper;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCAttrType;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCDBException;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.LogStateWrapper;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCConfigurator;
import com.pelmevel.yfc.util.YFCDate;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfc.util.YFCExtensionPointRegistry;
import com.pelmevel.ysc.dblayer.cassandra.YSCCassandraBatchHelper;
import com.pelmevel.ysc.util.gson.YSCYDateJsonSupport;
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
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Subclasses the alerts home, so callers get the same YFS_Inventory_AlertsBase entities back,
 * while the statements built here target the Cassandra table.
 */
public class INV_Inventory_AvailabilityCassandraHome extends YFS_Inventory_AlertsDBHome {
	protected static YFCLogCategory cat = YFCLogCategory.instance(INV_Inventory_AvailabilityCassandraHome.class);
	/**
	 * Pattern for writing YDate and YTimestamp values as quoted text in CQL, both in query
	 * conditions and in insert and update values, so stored and queried dates share one text form
	 * with a numeric zone offset.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
	/**
	 * Marker stored in ORG_CODE for rows keyed by ship node; with it LOC_ID holds the node, and
	 * with any other organization code LOC_ID holds the distribution rule id. Reads, inserts and
	 * updates all branch on this value.
	 */
	private static final String NODE_LEVEL_ORGANIZATION_CODE = "{node-level}";
	/**
	 * Milliseconds each future is waited for in the asynchronous list path, read from
	 * configuration with a default of 60000; the wait applies per future, so with three item
	 * identifiers the total wait can reach three times this value.
	 */
	private static final long timeout = YFCConfigurator.getInstance().getLongProperty("yfs.inv_inventory_availability.multithread.timeout", 60000L);
	/**
	 * Pool taken from the context at the start of each list call and stamped on every entity later
	 * built from rows; it is instance state, so entities carry whatever pool the latest list call
	 * on this home saw.
	 */
	protected ColonyPool  lastpool;

	/**
	 * Table code and table name are the same string; it names the CQL table in every statement and
	 * is the key of this table's pending batch in the context.
	 */
	public String getTableCode() {
		return "INV_INVENTORY_AVAILABILITY";
	}

	public String getTableName() {
		return "INV_INVENTORY_AVAILABILITY";
	}

	/**
	 * Builds a new Gson on every call, with adapters for YTimestamp and YDate so those fields in
	 * AVL_DATA are read and written through the same converters; processResultSet builds one per
	 * result set, and the map-based row reader builds one per row.
	 */
	protected Gson getGsonManager() {
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(YTimestamp.class, new YSCYTimestampJsonSupport());
		builder.registerTypeAdapter(YDate.class, new YSCYDateJsonSupport());
		return builder.create();
	}

	/**
	 * Caches the no-column select from the one-argument overload in the static sSelectStmt on
	 * first use, so all instances share the first text built; list calls begin each per-item
	 * statement with it.
	 */
	private String getSelectStmt() {
		if (sSelectStmt == null) {
			sSelectStmt = getSelectStmt(null);
		}
		return sSelectStmt;
	}

	/**
	 * The Cassandra map is filled by the static block, so its keys are the five attribute names
	 * given there; the initialization check here only prepares the reverse column map.
	 */
	protected Collection<String> getCassandraAttributeNames() {
		if (!areMapsInitialized) {
			initializeStaticMaps();
		}
		return mapXMLNamesToCassandraColumns.keySet();
	}

	/**
	 * Node and DistributionRuleId both map to LOC_ID, so the returned values hold LOC_ID twice.
	 */
	protected Collection<String> getCassandraColumnNames() {
		if (!areMapsInitialized) {
			initializeStaticMaps();
		}
		return mapXMLNamesToCassandraColumns.values();
	}

	/**
	 * Returns null for any attribute outside the five mapped names; callers treat null as meaning
	 * the attribute has no Cassandra column, and skip it or fall back.
	 */
	protected String getCassandraColumnName(String xmlName) {
		if (!areMapsInitialized) {
			initializeStaticMaps();
		}
		return mapXMLNamesToCassandraColumns.get(xmlName);
	}

	public String getColumnName(String xmlName) {
		// Looks up the column in the Cassandra map first and falls back
		// to the base mapping when it is not found there.
		String sRetVal = getCassandraColumnName(xmlName);

		// For example Node gives LOC_ID from the Cassandra map, while an attribute with no
		// Cassandra column gets its relational column name from the base home.
		if (YFCCommon.isVoid(sRetVal)) {
			sRetVal = super.getColumnName(xmlName);
		}
		return sRetVal;
	}

	/**
	 * Initialize the attribute maps only once
	 */
	protected synchronized void initializeStaticMaps() {
		// Fills the per-instance map from relational column name to attribute name, taken from
		// getAttributes(). The flag is set only after the map is complete and callers test it
		// before calling, so the synchronized recheck keeps two threads from building the map
		// twice on one instance.
		if (!areMapsInitialized) {
			mapRDBMSColumnToXMLName = new HashMap<String, String>();
			for (Attribute attr : getAttributes()) {
				mapRDBMSColumnToXMLName.put(attr.getColumnName(), attr.getName());
			}
			areMapsInitialized = true;
		}
	}

	/**
	 * Reverse lookup used by createCassandraSQL to turn a bound column name such as SHIP_NODE into
	 * its attribute name before mapping it to a Cassandra column; an unknown column gives null.
	 */
	protected String getXMLNameForRDBMSColumn(String sColumn) {
		if (!areMapsInitialized) {
			initializeStaticMaps();
		}

		return mapRDBMSColumnToXMLName.get(sColumn);
	}

	/**
	 * Returns the earliest index at or after iStartOfColumn where any listed string occurs, or the
	 * string length when none does. For "ALERT_TYPE DESC" with ASC and DESC only DESC matches, at
	 * 11; for "SHIP_NODE" nothing matches and 9 is returned, which leaves an empty qualifier.
	 */
	private static Integer minIndexOf (String sSelect, int iStartOfColumn, String...listColumns) {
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
		return ((min == null) ? sSelect.length() : min);
	}

	/**
	 * Relational column name to attribute name, built lazily per instance by initializeStaticMaps;
	 * areMapsInitialized tells whether it has been built yet.
	 */
	private HashMap<String, String> mapRDBMSColumnToXMLName = null;
	private boolean areMapsInitialized = false;

	/**
	 * Attribute name to Cassandra column, filled once in the static block below; the two location
	 * attributes share LOC_ID because a row stores either a node or a distribution rule there.
	 */
	private static final HashMap<String, String> mapXMLNamesToCassandraColumns = new HashMap<String, String>();

	static {
		mapXMLNamesToCassandraColumns.put("ItemIdentifier", "ITEM_IDENTIFIER");
		mapXMLNamesToCassandraColumns.put("OrganizationCode", "ORG_CODE");
		mapXMLNamesToCassandraColumns.put("DistributionRuleId", "LOC_ID");
		mapXMLNamesToCassandraColumns.put("Node", "LOC_ID");
		mapXMLNamesToCassandraColumns.put("AvailabilityInformation", "AVL_INFO");
	}

	/**
	 * sSelectStmt is shared by all instances; sBasicSelect caches the select-all text per instance
	 * for getSelectStmt(Set, boolean).
	 */
	private static String sSelectStmt = null;
	private String sBasicSelect = null;

	/**
	 * Builds a select that lists only attributes with a Cassandra column, and rejects distinct.
	 * With no columns, or none that map, the cached select-all text is returned. For {Node,
	 * AlertType} only Node maps, so the result is SELECT, the comment and hint, then LOC_ID FROM
	 * keyspace.INV_INVENTORY_AVAILABILITY. Column order follows the set's iteration order, and
	 * passing both Node and DistributionRuleId lists LOC_ID twice.
	 */
	public String getSelectStmt(Set columns, boolean bGetDistinctRecords) {
		if (bGetDistinctRecords) {
			throw new UnsupportedOperationException("Distinct not supported on Cassandra.");
		}
		if (columns == null || columns.isEmpty()) {
			if (sBasicSelect == null) {
				sBasicSelect = " SELECT " + getSQLComment() + " " + getIndexHint() + "  * FROM " + PLTCassandraUtil.getKeyspaceName() + "." + getTableCode() + "    ";
			}
			return sBasicSelect;
		} else {
			StringBuilder sbColumns = new StringBuilder();
			for (String sAttrName : (Set<String>) columns) {
				String sColumnName = getCassandraColumnName(sAttrName);
				if (!YFCCommon.isVoid(sColumnName)) {
					sbColumns.append(sColumnName).append(",");
				}
			}

			if (sbColumns.length() == 0) {
				// Handles the case where none of the columns have a corresponding column in Cassandra
				if (sBasicSelect == null) {
					sBasicSelect = " SELECT " + getSQLComment() + " " + getIndexHint() + "  * FROM " + PLTCassandraUtil.getKeyspaceName() + "." + getTableCode() + "    ";
				}
				return sBasicSelect;
			}

			StringBuilder sb = new StringBuilder("SELECT ");
			sb.append(getSQLComment()).append(" ").append(getIndexHint()).append(" ");
			// Drops the comma left after the last column name.
			sbColumns.replace(sbColumns.length() - 1, sbColumns.length(), "");

			sb.append(sbColumns).append(" FROM ").append(PLTCassandraUtil.getKeyspaceName()).append(".").append(getTableCode()).append("    ");

			return sb.toString();
		}
	}

	/**
	 * Receives result sets from the asynchronous execution in listEntitiesWithSelectPS. Each
	 * non-null result set becomes a job on the default executor, wrapped with the caller's log
	 * state so the worker thread logs under it, and the job's future is added to the caller's
	 * list, which the caller reads after executeAsync returns. Failures are recorded rather than
	 * thrown, and the caller checks hasExceptionOccured.
	 */
	protected class IPLTCassandraResultSetHandlerImpl implements IPLTCassandraResultSetHandler {

		private YFCDBContext _ctx = null;
		/**
		 * Row cap handed to each job: the page end, or Integer.MAX_VALUE when the query is
		 * ordered, so that sorting sees every row.
		 */
		private int _iMaxRows = 0;
		List<Future<Collection<YFS_Inventory_AlertsBase>>> _listFutureResults = null;

		/**
		 * Set from the driver callback and read by the calling thread; _ex keeps only the most
		 * recent failure.
		 */
		AtomicBoolean _exception = new AtomicBoolean();
		Exception _ex;
		LogStateWrapper.LogState _logState = null;

		public IPLTCassandraResultSetHandlerImpl(YFCDBContext ctx, int iMaxRows, List<Future<Collection<YFS_Inventory_AlertsBase>>> listFutureResults, LogStateWrapper.LogState logState) {
			_ctx = ctx;
			_iMaxRows = iMaxRows;
			_listFutureResults = listFutureResults;
			_logState = logState;
		}

		@Override
		public void handleResultSet(ResultSet rs) throws Exception {
			// A null or void result set adds no job, so it contributes no future and no rows.
			if (YFCCommon.isVoid(rs)) {
				return; // NOP
			}

			INVInventoryAvailabilityMultithreadJob callableObj = new INVInventoryAvailabilityMultithreadJob(_ctx, _iMaxRows, rs);
			_listFutureResults.add(PLTExecutors.getDefaultExecutor().submit(new LogStateWrapper(_logState, callableObj)));
		}

		@Override
		public void handleException(Throwable t) {
			// Wraps the throwable in a checked Exception so getException can return it; a later
			// failure overwrites an earlier one.
			_exception.set(true);
			_ex = new Exception(t);
		}

		@Override
		public boolean hasExceptionOccured() {
			return _exception.get();
		}

		@Override
		public Exception getException() {
			return _ex;
		}
	}

	/**
	 * Reads one result set into its own list on an executor thread, so jobs for different item
	 * identifiers never add to the same list; that list becomes the future's value.
	 */
	protected class INVInventoryAvailabilityMultithreadJob implements Callable<Collection<YFCEntity>> {
		private YFCDBContext _ctx = null;
		private Collection<YFCEntity> _aList = new ArrayList<YFCEntity>();
		private int _iJobMaxRows = 0;
		private ResultSet _resultSet = null;

		/**
		 * Called from the public constructor through this(); the field initializers give each job
		 * a fresh empty list.
		 */
		@SuppressWarnings("unused")
		private INVInventoryAvailabilityMultithreadJob() {
			//nop
		}

		public INVInventoryAvailabilityMultithreadJob(YFCDBContext ctx, int iMaxRows, ResultSet rs) {
			this();
			_ctx = ctx;
			_iJobMaxRows = iMaxRows;
			_resultSet = rs;
		}

		@Override
		public Collection<YFCEntity> call() throws Exception {
			processResultSet(_ctx, _aList, _iJobMaxRows, _resultSet);
			return _aList;
		}
	}

	/**
	 * Main read path. Rows are read up to iMaxRows = startRow + numRecords, and the page is then
	 * cut with subList. For startRow 20 and numRecords 10, up to 30 rows are read per result set
	 * and rows 20 to 29 are kept. With startRow 0 and a page end of 1 or above 50000, rows go
	 * straight into aList without slicing. A sum above Integer.MAX_VALUE wraps to a negative
	 * number, and the row loops then read nothing.
	 */
	protected void listEntitiesWithSelectPS(YFCDBContext ctx, String sOriginalSelect, List aList, int startRow, int numRecords, Object[] arr) {

		int iMaxRows = startRow + numRecords;
		//if maxRows = 1 (or very large) and no rows are skipped then the default serial mode of retrieval will get invoked
		boolean useDefaultList = startRow == 0 && (iMaxRows == 1 || (iMaxRows) > 50000);

		try {
			cat.beginTimer("INV_Inventory_AvailabilityCassandraHome.listWithWhere");

			// Read before any row is mapped, because every addEntitiesFromRS variant stamps this
			// pool on the entities it builds.
			lastpool = ctx.getLastColonyPool();
			List<YFCEntity> listResults = new ArrayList<YFCEntity>();

			// The conditions come from this builder stored on the transaction, not from
			// sOriginalSelect, which is only logged and attached to exceptions.
			// getPartitionIdentifiers is called on the builder without a null check, so a caller
			// must have stored it.
			PLTCassandraQueryBuilder oQrybuilder = (PLTCassandraQueryBuilder) ((YFSContext) ctx).getTxnObject("CASSANDRA_QUERY_BUILDER");
			// An ORDER BY lifts the per-job row cap and triggers the in-memory sort after all
			// futures are read.
			boolean bHasOrderBy = (oQrybuilder != null && !YFCCommon.isVoid(oQrybuilder.getOrderBy()));

			// Groups the bind values by relational column name. HashMultimap keeps one copy of a
			// repeated column and value pair, and get on an absent column returns an empty
			// collection.
			Multimap mapColumnValue = createColumnValueMap(arr);

			if (cat.isSqldebugEnabled()) {
				cat.sqldebug("SQL: " + sOriginalSelect);
			}

			// One statement is built per partition identifier; an empty collection builds none.
			Collection<String> colItemIdentifiers = (Collection) oQrybuilder.getPartitionIdentifiers();

			cat.beginTimer("fetchResults");

			List<PLTQueryBuilder> listCQLs = new ArrayList<PLTQueryBuilder>();
			// The organization, location and other conditions are built once into tempBuilder and
			// appended after each item condition, so every per-item statement carries them, and
			// each appended condition starts with AND. A second organization code makes this throw
			// SQLException, which is reported below as a YFCDBException.
			PLTQueryBuilder tempBuilder = new PLTQueryBuilder(this, false);
			createCassandraSQL(oQrybuilder, tempBuilder, mapColumnValue);
			for (Iterator<String> iter = colItemIdentifiers.iterator(); iter.hasNext();) {
				String itemIdentifier = iter.next();
				// When the builder holds no query, no statements are built.
				if (oQrybuilder != null && oQrybuilder.hasQueryAdded()) {
					PLTQueryBuilder cassandraBuilder = new PLTQueryBuilder(this, false);
					cassandraBuilder.append(getSelectStmt());
					cassandraBuilder.appendWHERE();
					// Each statement fixes ITEM_IDENTIFIER to one value and then adds the shared
					// conditions.
					cassandraBuilder.appendString(mapXMLNamesToCassandraColumns.get("ItemIdentifier"), "=", itemIdentifier);
					cassandraBuilder.appendQueryBuilder(tempBuilder);
					listCQLs.add(cassandraBuilder);

					if (cat.isSqldebugEnabled()) {
						cat.sqldebug("CQL: " + cassandraBuilder.getReadableWhereClause());
					}
				}
			}

			// A static statement runs only the first per-item statement, synchronously on this
			// thread; further statements are not executed here, and no in-memory ordering is
			// applied on this path.
			if (oQrybuilder.isStaticStatement()) {
				ResultSet rs = PLTCassandraDataStore.execute(listCQLs.get(0));
				if(useDefaultList) {
					processResultSet(ctx, aList, iMaxRows, rs);
				} else {
					processResultSet(ctx, listResults, iMaxRows, rs);
					// Slicing happens only when startRow falls inside the rows read; otherwise
					// nothing is added to aList.
					if (startRow < listResults.size()) {
						aList.addAll(listResults.subList(startRow, Math.min(listResults.size(), iMaxRows)));
					}
				}
			} else {
				List<Future<Collection<YFS_Inventory_AlertsBase>>> listFutureResults = new ArrayList<Future<Collection<YFS_Inventory_AlertsBase>>>();

				LogStateWrapper.LogState logState = LogStateWrapper.getLogState();
				// Ordered queries raise the cap to Integer.MAX_VALUE, because capping each job
				// before sorting could drop rows that belong on the page.
				IPLTCassandraResultSetHandlerImpl handler = new IPLTCassandraResultSetHandlerImpl(ctx, bHasOrderBy ? Integer.MAX_VALUE : iMaxRows, listFutureResults, logState);

				cat.beginTimer("INV_Inventory_AvailabilityCassandraHome.executeQuery");
				PLTCassandraDataStore.executeAsync(listCQLs, handler);
				cat.endTimer("INV_Inventory_AvailabilityCassandraHome.executeQuery");

				// A failure recorded by the callback becomes error YFC0006, with the query text
				// attached.
				if (handler.hasExceptionOccured()) {
					YFCException ex = new YFCException(handler.getException(), "YFC0006");
					ex.setAttribute("Query", sOriginalSelect);
					throw ex;
				}

				// Futures are read in submission order, and each one is waited for up to timeout
				// milliseconds; a timeout, a job failure or an interrupt is wrapped below.
				for (Future<Collection<YFS_Inventory_AlertsBase>> future : listFutureResults) {
					// In serial mode each job capped its own list at iMaxRows, so with several
					// item identifiers aList can receive up to that many rows per identifier.
					if(useDefaultList) {
						aList.addAll(future.get(timeout, TimeUnit.MILLISECONDS));
					} else {
						listResults.addAll(future.get(timeout, TimeUnit.MILLISECONDS));
					}
				}

				cat.endTimer("fetchResults");

				// Sorting uses the list that received the rows, so in serial mode the caller's
				// aList is sorted in place, together with any entries it already held.
				if (bHasOrderBy) {
					if(useDefaultList) {
						orderBy(oQrybuilder, aList);
					} else {
						orderBy(oQrybuilder, listResults);
					}
				}

				cat.debug("Size of job results: " + listResults.size());
				// As in the static branch, startRow is checked against the result size before
				// subList, so a start past the end yields an empty page.
				if(!useDefaultList && startRow < listResults.size()) {
					aList.addAll(listResults.subList(startRow, Math.min(listResults.size(), iMaxRows)));
				}
			}

			cat.debug("listWithWhere result count: %s", aList.size());
		} catch (SQLException ex) {
			cat.error(ex);
			YFCDBException dbex = getYFCException(ctx, ex, ctx.getDBType(getTableCode()), getTableCode());
			dbex.setSqlStatement(getFullSQL(sOriginalSelect, arr, true));
			throw dbex;
		} catch (TimeoutException|ExecutionException|InterruptedException e) {
			YFCException ex = new YFCException(e);
			ex.setAttribute("SQL", sOriginalSelect);
			throw ex;
		} finally {
			cat.endTimer("INV_Inventory_AvailabilityCassandraHome.listWithWhere");
		}

	}

	/**
	 * Runs one CQL string synchronously and maps its rows into aList. The cap compares aList's
	 * total size, so entries already in aList count toward iMaxRows: with 5 entries and iMaxRows
	 * 10, at most 5 rows are added.
	 */
	public void fetchResults(YFCDBContext ctx, Collection<YFS_Inventory_AlertsBase> aList, String cql, int iMaxRows) {
		cat.beginTimer("INV_Inventory_AvailabilityCassandraHome.executeQuery");
		ResultSet rs = (ResultSet) PLTCassandraDataStore.getInstance().query(cql);
		cat.endTimer("INV_Inventory_AvailabilityCassandraHome.executeQuery");

		Gson gson = getGsonManager();

		cat.beginTimer("INV_Inventory_AvailabilityCassandraHome.listWithWhereReadingResultSet");

		int iRowsReturnedByCassandra = 0;
		Iterator<Row> i = rs.iterator();
		while (i.hasNext() && (aList.size() < iMaxRows)) {
			// When exactly 999 rows remain buffered and more pages exist, the next page is
			// requested before this row is consumed.
			if (rs.getAvailableWithoutFetching() == 999 && !rs.isFullyFetched()) {
				rs.fetchMoreResults();
			}
			addEntitiesFromRS(ctx, i.next(), aList, gson);
			iRowsReturnedByCassandra++;
		}
		cat.endTimer("INV_Inventory_AvailabilityCassandraHome.listWithWhereReadingResultSet");

		cat.debug("Cassandra Result Count: %s", iRowsReturnedByCassandra);
	}

	/**
	 * Maps a row to an alert entity. If ORG_CODE equals the node-level marker, LOC_ID becomes
	 * ship_Node; otherwise it becomes distribution_Rule_Id. The remaining fields come from the
	 * AVL_DATA JSON, except AVL_INFO, which is read as a column and set to null when that column
	 * is null.
	 */
	private void addEntitiesFromRS(YFCDBContext ctx, Row oRow, Collection<YFS_Inventory_AlertsBase> aList, Gson gson) {
		String sOrganizationCode = oRow.getString("ORG_CODE");
		YFS_Inventory_AlertsBase retVal = YFS_Inventory_AlertsBase.newInstance(ctx);
		retVal.setNewRecord(false);
		retVal.item_Identifier = oRow.getString("ITEM_IDENTIFIER");
		retVal.organization_Code = sOrganizationCode;
		if (YFCCommon.equals(NODE_LEVEL_ORGANIZATION_CODE, sOrganizationCode)) {
			retVal.ship_Node = oRow.getString("LOC_ID");
		} else {
			retVal.distribution_Rule_Id = oRow.getString("LOC_ID");
		}

		INVInventoryAvailabilityData data = gson.fromJson(oRow.getString("AVL_DATA"), INVInventoryAvailabilityData.class);
		data.updateInventoryAlert(retVal);

		retVal.availability_Info = oRow.isNull("AVL_INFO") ? null : oRow.getString("AVL_INFO");
		// The key is computed only after item, organization and location are set, because getKey
		// concatenates them.
		retVal.inventory_Alert_Key = getKey(retVal);
		retVal.setResolvedPool(lastpool);
		
		aList.add(retVal);
		
		// A list that listens for property changes is registered on each entity it receives, and
		// so is the context's auditor when there is one.
		if (aList instanceof PropertyChangeListener) retVal.addPropertyChangeListener((PropertyChangeListener) aList);
		if (ctx.getAuditor() != null) retVal.addPropertyChangeListener(ctx.getAuditor());
	}

	/**
	 * Reads rows from one result set into list until the result set is exhausted or list holds
	 * iMaxRows entries, counting any entries the list already had. A read timeout is rethrown
	 * unchanged, so for that call the end timer and the count log do not run.
	 */
	public void processResultSet(YFCDBContext ctx, Collection<YFCEntity> list, int iMaxRows, ResultSet rs) throws SQLException {
		cat.beginTimer("INV_Inventory_AvailabilityCassandraHome.processResultSet");

		int iRowsReturnedByCassandra = 0;

		try {
			Gson gson = getGsonManager();
			// Both stay null, and Java passes them by value, so the six-argument overload reads
			// organization and item from every row itself; assignments made inside it never come
			// back here.
			String sOrganizationCode = null;
			String sItemIdentifier = null;

			Iterator<Row> i = rs.iterator();
			while (i.hasNext() && (list.size() < iMaxRows)) {
				// Same page prefetch as in fetchResults.
				if (!rs.isFullyFetched() && (rs.getAvailableWithoutFetching() == 999)) {
					rs.fetchMoreResults();
				}
				addEntitiesFromRS(ctx, i.next(), list, gson, sOrganizationCode, sItemIdentifier);
				iRowsReturnedByCassandra++;
			}
		} catch (ReadTimeoutException ex) {
			ex.wasDataRetrieved();
			throw ex;
		}
		cat.endTimer("INV_Inventory_AvailabilityCassandraHome.processResultSet");
		cat.debug("Cassandra Result Count: %s", iRowsReturnedByCassandra);
	}
	
	/**
	 * Uses the passed organization and item identifier when sOrganizationCode is non-null and
	 * skips those columns; when it is null, it reads both from the row. The rest matches the
	 * four-argument overload, but the target is a collection of YFCEntity.
	 */
	private void addEntitiesFromRS(YFCDBContext ctx, Row oRow, Collection<YFCEntity> aList, Gson gson, String sOrganizationCode, String sItemIdentifier) {
		YFS_Inventory_AlertsBase retVal = YFS_Inventory_AlertsBase.newInstance(ctx);
		retVal.setNewRecord(false);

		if (sOrganizationCode == null) {
			sOrganizationCode = oRow.getString("ORG_CODE");
			sItemIdentifier = oRow.getString("ITEM_IDENTIFIER");
		}

		retVal.item_Identifier = sItemIdentifier;
		retVal.organization_Code = sOrganizationCode;
		if (YFCCommon.equals(NODE_LEVEL_ORGANIZATION_CODE, sOrganizationCode)) {
			retVal.ship_Node = oRow.getString("LOC_ID");
		} else {
			retVal.distribution_Rule_Id = oRow.getString("LOC_ID");
		}

		INVInventoryAvailabilityData data = gson.fromJson(oRow.getString("AVL_DATA"), INVInventoryAvailabilityData.class);
		data.updateInventoryAlert(retVal);

		retVal.availability_Info = oRow.isNull("AVL_INFO") ? null : oRow.getString("AVL_INFO");
		retVal.inventory_Alert_Key = getKey(retVal);
		retVal.setResolvedPool(lastpool);
		
		aList.add(retVal);
		if (aList instanceof PropertyChangeListener) retVal.addPropertyChangeListener((PropertyChangeListener) aList);
		if (ctx.getAuditor() != null) retVal.addPropertyChangeListener(ctx.getAuditor());
	}
	
	/**
	 * Collects item identifiers from the builder's conditions on the relational ItemIdentifier
	 * column, found through the base mapping. Only the first operator in the map counts: IN with
	 * values adds them all, = with a non-void value adds one, and any other operator gives an
	 * empty set. The HashSet removes repeats, so IN (A, B, A) yields A and B.
	 */
	public Collection<String> getItemIdentifiersFromSQL(PLTCassandraQueryBuilder oQrybuilder) {
		Collection<String> colItemIdentifiers = new HashSet<String>();
		Map colOpValues = oQrybuilder.getVirtualColOpValueMapForColumn(super.getColumnName("ItemIdentifier"));
		
		if (!colOpValues.isEmpty()) {
			String sOperation = (String) colOpValues.keySet().iterator().next();
			if (YFCCommon.equals(sOperation, "IN") && ((Collection) colOpValues.get(sOperation)).size() > 0) {
				colItemIdentifiers.addAll((Collection) colOpValues.get(sOperation));
			} else if (YFCCommon.equals(sOperation, "=") && !YFCCommon.isVoid(colOpValues.get(sOperation))) {
				colItemIdentifiers.add((String) colOpValues.get(sOperation));
			}
		}
		return colItemIdentifiers;
	}

	/**
	 * Sorts aList in place by the columns after ORDER BY in the builder's clause; the 8 characters
	 * skipped are the length of ORDER BY. Collections.sort is stable, so rows equal on every order
	 * column keep their fetched order, and a void clause leaves the list unchanged.
	 */
	private void orderBy(PLTQueryBuilder oQrybuilder, List aList) {
		cat.beginTimer("orderBy");
		String sOrderByClause = oQrybuilder.getOrderBy();

		if (!YFCCommon.isVoid(sOrderByClause)) {
			Map orderByColumnMap = getOrderByColumns(sOrderByClause.substring(sOrderByClause.indexOf("ORDER BY") + 8));
			AlertsComparator comparator = new AlertsComparator(orderByColumnMap);
			Collections.sort(aList, comparator);
		}
		cat.endTimer("orderBy");
	}

	/**
	 * Splits the clause on commas and maps each column's attribute name to its qualifier, in
	 * clause order, which is also the sort priority. For ALERT_TYPE DESC, SHIP_NODE the map holds
	 * the ALERT_TYPE attribute with DESC, then the SHIP_NODE attribute with an empty qualifier,
	 * which sorts ascending because only DESC reverses.
	 */
	private Map getOrderByColumns(String sOrderByClause) {
		Map<String, String> orderByColumnMap = new LinkedHashMap<String, String>();

		StringTokenizer st = new StringTokenizer(sOrderByClause, ",");
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim();
			int iStartOfQualifier = minIndexOf(token, 0, "ASC", "DESC");
			String sColumnName = token.substring(0, iStartOfQualifier).trim();
			String sOrderByQualifier = token.substring(iStartOfQualifier).trim();
			cat.debug(" sColumnName : " + sColumnName + " sOrderByQualifier : " + sOrderByQualifier);
			// The column name is resolved through the base home's relational attributes, so the
			// clause must use relational column names.
			Attribute attr = super.getAttributeForColumnName(sColumnName);
			orderByColumnMap.put(attr.getName(), sOrderByQualifier);
		}
		return orderByColumnMap;
	}

	/**
	 * Fills cassandraBuilder with the organization and location conditions, then adds one AND
	 * condition for every other bound column, mapped from relational column to attribute to
	 * Cassandra column. Returns the same builder it was given.
	 */
	private PLTQueryBuilder createCassandraSQL(PLTCassandraQueryBuilder oSQLBuilder, PLTQueryBuilder cassandraBuilder, Multimap columnValueMap) throws SQLException {
		cat.beginTimer("createCassandraSQL");

		appendSpecialAttributes(cassandraBuilder, oSQLBuilder, columnValueMap);

		for (String sColumnName : (Set<String>) columnValueMap.keySet()) {
			switch (sColumnName) {
			// The location and organization columns were already used by appendSpecialAttributes;
			// INVENTORY_ITEM_KEY and ALERT_TYPE are stored only inside the AVL_DATA JSON, so they
			// have no column of their own to filter on and their conditions are dropped.
			case "SHIP_NODE":
			case "DISTRIBUTION_RULE_ID":
			case "ORGANIZATION_CODE":
			case "INVENTORY_ITEM_KEY":
			case "ALERT_TYPE":
				// These are either handled separately, else ignored
				continue;
			default:
				break;
			}

			Collection<String> colValues = (Collection<String>) columnValueMap.get(sColumnName);
			cassandraBuilder.appendAND();
			// The operator is the first one the builder recorded for this column; several values
			// turn into IN whatever the operator is.
			appendString(cassandraBuilder, getOperator(oSQLBuilder, sColumnName), getXMLNameForRDBMSColumn(sColumnName), colValues);
		}

		cat.endTimer("createCassandraSQL");
		return cassandraBuilder;
	}

	/**
	 * Appends the organization code and location id conditions to the query.
	 */
	public void appendSpecialAttributes(PLTQueryBuilder cassandraBuilder, PLTCassandraQueryBuilder oQrybuilder, Multimap columnValueMap) throws SQLException {
		// Node-level rows are chosen when SHIP_NODE is compared with = to at least one value, or
		// with <> to a blank or absent value; the organization condition is then the node-level
		// marker, and any ORGANIZATION_CODE value is ignored. Otherwise the bound organization
		// codes are used: none gives no organization condition, and more than one throws
		// SQLException. For SHIP_NODE = N1 and ORGANIZATION_CODE = O1, the query gets ORG_CODE
		// {node-level} and LOC_ID IN (N1).
		Collection<String> colShipNodes = (Collection<String>) columnValueMap.get("SHIP_NODE");

		String sOperation = getOperator(oQrybuilder, "SHIP_NODE");
		boolean bConsiderNodeLevel = false;

		if (YFCCommon.equals("<>", sOperation)) {
			bConsiderNodeLevel = (colShipNodes == null || colShipNodes.isEmpty() || YFCCommon.isVoid(colShipNodes.iterator().next()));
		} else {
			bConsiderNodeLevel = (YFCCommon.equals(sOperation, "=") && colShipNodes != null && !colShipNodes.isEmpty());
		}

		Collection<String> colOrgs = new HashSet<String>();
		if (bConsiderNodeLevel) {
			colOrgs.add("{node-level}");
		} else if (columnValueMap.get("ORGANIZATION_CODE") != null) {
			colOrgs.addAll((Collection<String>) columnValueMap.get("ORGANIZATION_CODE"));
		}

		if (colOrgs.size() == 1) {
			cassandraBuilder.appendAND().appendString(getCassandraColumnName("OrganizationCode"), "=", colOrgs.iterator().next());
		} else if (colOrgs.size() > 1) {
			throw new SQLException("Only one ORGANIZATION_CODE can be queried.");
		}

		Collection<String> colLocationIDs = new HashSet<String>();

		// Ship node values take precedence, and distribution rule values are used only when no
		// ship node is bound. For DISTRIBUTION_RULE_ID = D1 with organization O1, SHIP_NODE has no
		// operator, so the query gets ORG_CODE O1 and LOC_ID IN (D1).
		if (colShipNodes != null && !colShipNodes.isEmpty()) {
			colLocationIDs.addAll(colShipNodes);
		} else if (columnValueMap.get("DISTRIBUTION_RULE_ID") != null) {
			colLocationIDs.addAll((Collection<String>) columnValueMap.get("DISTRIBUTION_RULE_ID"));
		}

		if (colLocationIDs.size() > 0) {
			cassandraBuilder.appendAND().appendStringForIN("LOC_ID", colLocationIDs.toArray(new String[] {}));
		}
	}

	/**
	 * Writes one condition for an attribute. Several values become an IN on its Cassandra column
	 * and the operator is not used; a single void value becomes a void test; a single value is
	 * written by attribute type, with dates as text in DATE_FORMAT. No values writes nothing, and
	 * an attribute type other than String, Double, YDate or YTimestamp throws
	 * UnsupportedOperationException.
	 */
	public void appendString(PLTQueryBuilder qry, String sOperator, String sXMLName, Collection<String> colValues) {
		if (colValues.size() > 1) {
			qry.appendStringForIN(getCassandraColumnName(sXMLName), colValues.toArray(new String[] {}));
		} else if (colValues.size() == 1) {
			Object oValue = colValues.iterator().next();
			if (YFCCommon.isVoid(oValue)) {
				qry.appendVoid(getCassandraColumnName(sXMLName));
			} else {
				switch (YFS_Inventory_AlertsBase.getAttributeType(sXMLName).getName()) {
				case "java.lang.String":
					qry.appendString(getCassandraColumnName(sXMLName), sOperator, (String) oValue);
					break;
				case "java.lang.Double":
					qry.appendDouble(getCassandraColumnName(sXMLName), sOperator, (Double) oValue);
					break;
				case "com.pelmevel.yfc.date.YDate":
				case "com.pelmevel.yfc.date.YTimestamp":
					YFCDate oDate = (YFCDate) oValue;
					qry.appendString(getCassandraColumnName(sXMLName), sOperator, oDate.getString(DATE_FORMAT));
					break;
				default:
					throw new UnsupportedOperationException("Type not supported: " + YFS_Inventory_AlertsBase.getAttributeType(sXMLName));
				}
			}
		}
	}

	/**
	 * Casts each bind value to YFCAttrType and maps its column name to its value. For bindings
	 * SHIP_NODE N1, SHIP_NODE N2 and SHIP_NODE N1, the map holds SHIP_NODE with N1 and N2.
	 */
	private Multimap createColumnValueMap(Object[] arr) {
		cat.beginTimer("createColumnValueMap");
		Multimap multimap = HashMultimap.create();
		for (int i = 0; i < arr.length; i++) {
			YFCAttrType attrType = (YFCAttrType) arr[i];
			multimap.put(attrType.colName, attrType.value);
		}
		cat.endTimer("createColumnValueMap");
		return multimap;
	}

	/**
	 * Returns the first operator recorded for the column, or null when the column has no
	 * condition; with several operators, only the first in the map's order is used.
	 */
	private String getOperator(PLTCassandraQueryBuilder oQrybuilder, String sColumn) {
		Map<String, List<String>> colOpValues = oQrybuilder.getAttrOpValueMapForColumn(sColumn);
		if (!colOpValues.isEmpty()) {
			return colOpValues.keySet().iterator().next();
		}
		return null;
	}

	/**
	 * Same row mapping as the list variants, but the entity goes into map under its alert key, so
	 * a later row with the same key replaces an earlier one; a new Gson is built for every row.
	 */
	protected void addEntitiesFromRS(YFCDBContext ctx, Row oRow, ConcurrentHashMap<String, YFS_Inventory_AlertsBase> map) throws SQLException {
		String sOrganizationCode = oRow.getString("ORG_CODE");
		YFS_Inventory_AlertsBase retVal = YFS_Inventory_AlertsBase.newInstance(ctx);
		retVal.setNewRecord(false);
		retVal.item_Identifier = oRow.getString("ITEM_IDENTIFIER");
		retVal.organization_Code = sOrganizationCode;
		if (YFCCommon.equals(NODE_LEVEL_ORGANIZATION_CODE, sOrganizationCode)) {
			retVal.ship_Node = oRow.getString("LOC_ID");
		} else {
			retVal.distribution_Rule_Id = oRow.getString("LOC_ID");
		}

		INVInventoryAvailabilityData data = getGsonManager().fromJson(oRow.getString("AVL_DATA"), INVInventoryAvailabilityData.class);
		data.updateInventoryAlert(retVal);

		retVal.availability_Info = oRow.isNull("AVL_INFO") ? null : oRow.getString("AVL_INFO");
		retVal.inventory_Alert_Key = getKey(retVal);
		retVal.setResolvedPool(lastpool);
		map.put(retVal.inventory_Alert_Key, retVal);
		if (map instanceof PropertyChangeListener) retVal.addPropertyChangeListener((PropertyChangeListener) map);
		if (ctx.getAuditor() != null) retVal.addPropertyChangeListener(ctx.getAuditor());
	}

	/**
	 * Plain concatenation of item, organization, distribution rule and ship node, where a null
	 * part becomes the text null. For item I1, organization {node-level}, no rule and node N1, the
	 * key is I1{node-level}nullN1.
	 */
	protected String getKey(YFS_Inventory_AlertsBase retVal) {
		return retVal.item_Identifier + retVal.organization_Code + retVal.distribution_Rule_Id + retVal.ship_Node;
	}

	public void insert(YFCDBContext ctx, YFS_Inventory_AlertsBase aDBObject) throws YFCDBException {
		// The alert key is always derived from the key fields here, replacing any key already on
		// the object.
		aDBObject.setInventory_Alert_Key(getKey(aDBObject));
		super.insert(ctx, aDBObject);
	}

	public void insertNoKeyGen(YFCDBContext ctx, YFS_Inventory_AlertsBase aDBObject) throws YFCDBException {
		// The defaults are applied before the statement is built, because getStatementForInsert
		// reads values straight from the object; the statement is then passed to the data store's
		// executeAsync.
		cat.beginTimer("INV_Inventory_AvailabilityCassandraHome.insertNoKeyGen");
		setDefaults(ctx, aDBObject);
		setStringDefaults(aDBObject);
		setNumberDefaults(aDBObject);
		StringBuilder qryInsert = getStatementForInsert(aDBObject);
		callExecute(qryInsert.toString());
		cat.endTimer("INV_Inventory_AvailabilityCassandraHome.insertNoKeyGen");
	}

	/**
	 * Gson uses the field names of INVInventoryAvailabilityData as JSON property names, so
	 * renaming a field changes the stored AVL_DATA, and rows written earlier will no longer fill
	 * that field.
	 */
	private String makeAvailabilityDataMap(YFS_Inventory_AlertsBase aDBObject) {
		INVInventoryAvailabilityData availabilityData = new INVInventoryAvailabilityData(aDBObject);
		return getGsonManager().toJson(availabilityData);
	}

	/**
	 * Holds the alert fields that travel in the AVL_DATA JSON; it is written from an entity by the
	 * constructor and copied back by updateInventoryAlert. Gson leaves null fields out by default,
	 * so missing dates, coordinates and cost are absent from the JSON.
	 */
	protected class INVInventoryAvailabilityData {
		public String InvKey = null;
		public String AlType = null;
		public YTimestamp RaisedOn = null;
		public double AlQty = 0.0D;
		public long AlLvl = 0L;
		public double OHQty = 0.0D;
		public YDate OHDate = null;
		public double FutQty = 0.0D;
		public YDate FFDate = null;
		public YDate LFDate = null;
		public Double Lat = null;
		public Double Lon = null;
		public Double Cost = null;

		public INVInventoryAvailabilityData(YFS_Inventory_AlertsBase aDBObject) {
			InvKey = aDBObject.getInventory_Item_Key();
			AlType = aDBObject.getAlert_Type();
			RaisedOn = aDBObject.getAlert_Raised_On();
			// Alert, on-hand and future quantities are rounded to 4 decimal places before storage.
			AlQty = YFCDoubleUtils.roundOff(aDBObject.getAlert_Quantity(), 4);
			// A void alert level is stored as 1; otherwise the level text must parse as a long, or
			// NumberFormatException is thrown.
			AlLvl = YFCCommon.isVoid(aDBObject.getAlert_Level()) ? 1L : Long.parseLong(aDBObject.getAlert_Level());
			OHQty = YFCDoubleUtils.roundOff(aDBObject.getOnhand_Available_Quantity(), 4);
			if (!YFCCommon.isVoid(aDBObject.getOnhand_Available_Date())) {
				OHDate = aDBObject.getOnhand_Available_Date();
			}
			if (!YFCCommon.isVoid(aDBObject.getFirst_Future_Available_Date())) {
				FFDate = aDBObject.getFirst_Future_Available_Date();
			}
			if (!YFCCommon.isVoid(aDBObject.getFuture_Available_Date())) {
				LFDate = aDBObject.getFuture_Available_Date();
			}
			FutQty = YFCDoubleUtils.roundOff(aDBObject.getFuture_Available_Quantity(), 4);
			if (aDBObject.getLatitude() != null) {
				// Coordinates keep 8 decimal places and cost keeps 6; null values stay null and
				// are left out of the JSON.
				Lat = YFCDoubleUtils.roundOff(aDBObject.getLatitude(), 8);
			}
			if (aDBObject.getLongitude() != null) {
				Lon = YFCDoubleUtils.roundOff(aDBObject.getLongitude(), 8);
			}
			if (aDBObject.getEstimated_Cost() != null) {
				Cost = YFCDoubleUtils.roundOff(aDBObject.getEstimated_Cost(), 6);
			}
		}

		/**
		 * Copies the decoded values straight into the entity's fields; the alert level goes back
		 * as text, so a stored 1 reads as "1".
		 */
		public void updateInventoryAlert(YFS_Inventory_AlertsBase base) {
			base.inventory_Item_Key = InvKey;
			base.alert_Type = AlType;
			base.alert_Quantity = AlQty;
			base.alert_Raised_On = RaisedOn;
			base.alert_Level = String.valueOf(AlLvl);
			base.onhand_Available_Quantity = OHQty;
			base.onhand_Available_Date = OHDate == null ? null : OHDate;
			base.future_Available_Quantity = FutQty;
			base.first_Future_Available_Date = FFDate == null ? null : FFDate;
			base.future_Available_Date = LFDate == null ? null : LFDate;
			base.latitude = Lat;
			base.longitude = Lon;
			base.estimated_Cost = Cost;
		}
	}

	/**
	 * Sets every bit of the loaded-flags set up to BitSet.size(), the allocated bit count, so
	 * every field counts as loaded.
	 */
	public void loadRest(YFCEntity entity) {
		BitSet bs = entity.getLoadedFlags();
		bs.set(0, bs.size(), true);
	}

	/**
	 * Runs the query for the passed in where clause and returns the first
	 * matching entity, or null if there is none.
	 */
	protected YFCEntity selectEntityWithWhereClausePS_Internal(YFCDBContext ctx, String aWhereClause, boolean forUpd, boolean wait, Set columns, Object[] arr) {
		// Locking reads are rejected outright. The where clause text reaches
		// listEntitiesWithSelectPS only for logging and error reports, since the conditions come
		// from the transaction's query builder. A page of startRow 0 and one record selects serial
		// mode, so at most one row per item identifier lands in colResults, and the first is
		// returned.
		if (forUpd) {
			throw new UnsupportedOperationException("Locking not supported on Cassandra.");
		}
		// When suppressHistory holds for this select, nothing is read and null is returned.
		if (suppressHistory(ctx, "selectWithWhere")) {
			return null;
		}
		addFacts(ctx);
		YFCEntity retVal = null;

		List<YFCEntity> colResults = new ArrayList<YFCEntity>();
		listEntitiesWithSelectPS(ctx, aWhereClause, colResults, 0, 1, arr);

		if (!colResults.isEmpty()) {
			retVal = colResults.get(0);
		}

		return retVal;
	}

	/**
	 * Under this table's name, the context's batch map holds a map whose empty-string entry is the
	 * helper; both are created on first use, and inserts and updates share one helper, so they are
	 * flushed together.
	 */
	private YSCCassandraBatchHelper getBatchHelper(YFCDBContext ctx) {
		Map<String, BatchHelper> mapUpdateBatch = (Map) ctx.getMapForBatchUpdate().get(getTableName());
		if (mapUpdateBatch == null) {
			mapUpdateBatch = new LinkedHashMap<>();
			ctx.getMapForBatchUpdate().put(getTableName(), mapUpdateBatch);
		}

		// Let's see if the batch helper is here.
		YSCCassandraBatchHelper helper = (YSCCassandraBatchHelper)mapUpdateBatch.get(""); 
		if (helper == null) {
			helper = new YSCCassandraBatchHelper();
			((Map) mapUpdateBatch).put("", helper);    
		}
		return helper;
	}

	/**
	 * Adds an update statement to the batch
	 */
	public void addToBatch(YFCDBContext ctx, YFS_Inventory_AlertsBase aDBObject) throws YFCDBException {
		// Each call adds one update statement, and once the helper holds getBatchSize statements
		// the whole batch runs. With a batch size of 100, the hundredth call flushes, and
		// executeBatch removes the table's entry so the next call starts a new helper.
		int iMax = getBatchSize(ctx);
		StringBuilder sCQL = getStatementForUpdate(aDBObject);
		if (sCQL != null) {
			YSCCassandraBatchHelper helper = getBatchHelper(ctx); 
			helper.addToBatchUpdate(sCQL);
			if (helper.size() >= iMax) {
				executeBatch(ctx, null);
			}
		}
	}

	public void addToBatchForInsert(YFCDBContext ctx, YFS_Inventory_AlertsBase aDBObject) {
		// Same flushing rule as addToBatch, applied to insert statements.
		int iMax = getBatchSize(ctx);
		YSCCassandraBatchHelper helper = getBatchHelper(ctx); 
		helper.addToBatchInsert(getStatementForInsert(aDBObject));
		if (helper.size() >= iMax) {
			executeBatch(ctx, null);
		}
	}

	/**
	 * Not implemented for Cassandra
	 */
	public void addToBatchForDelete(YFCDBContext ctx, YFS_Inventory_AlertsBase aDBObject) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported for Cassandra
	 */
	public void addToBatchRecursive(YFCDBContext ctx, YFS_Inventory_AlertsBase obj) throws YFCDBException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported for Cassandra
	 */
	public void addToBatchForDeleteRecursive(YFCDBContext ctx, YFS_Inventory_AlertsBase obj) throws YFCDBException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Executes the pending batch for this table, if there is one.
	 */
	public void executeBatch(YFCDBContext ctx, YFCEntity aDBObject) throws YFCDBException {
		// Returns at once when this table has no pending batch entry. After the batch runs, the
		// entry is removed so later adds begin a new batch; if execution throws, the entry stays
		// and its statements remain in the context.
		try {
			if (ctx.getMapForBatchUpdate().get(getTableName())== null) {
				return;
			}

			cat.beginTimer("INV_Inventory_AvailabilityCassandraHome.executeBatch");
			// finish the batch creation
         	YSCCassandraBatchHelper helper = getBatchHelper(ctx);
         	StringBuffer sb = helper.finishBatch();
			callExecute(sb.toString());

			ctx.getMapForBatchUpdate().remove(getTableName());
			cat.endTimer("INV_Inventory_AvailabilityCassandraHome.executeBatch");
		} catch (YFCDBException dbex) {
			throw dbex;
		} catch (YFCException e) {
			throw e;
		}
	}

	/**
	 * Every write in this class, single or batched, goes through this call to the data store's
	 * executeAsync.
	 */
	private void callExecute(String query) throws YFCException {
		PLTCassandraDataStore.getInstance().executeAsync(query);
	}

	/**
	 * Not supported on Cassandra
	 */
	public int countWithWhereRS(YFCDBContext ctx, PLTQueryBuilder pltQueryBuilder) {
		throw new UnsupportedOperationException("countWithWhere not supported on Cassandra");
	}

	/**
	 * Not supported on Cassandra
	 */
	public int countWithWhereRS(YFCDBContext ctx, String whereClause) {
		throw new UnsupportedOperationException("countWithWhere not supported on Cassandra");
	}

	/**
	 * Not supported on Cassandra
	 */
	public void delete(YFCDBContext ctx, YFS_Inventory_AlertsBase aDBObject, boolean bDeleteHangoff) {
		throw new UnsupportedOperationException("delete not supported on Cassandra");
	}

	/**
	 * Not supported on Cassandra
	 */
	public int updateWithWhere(YFCDBContext ctx, YFS_Inventory_AlertsBase aDBObject, PLTQueryBuilder pltQryBuilder, boolean forceLockid) throws YFCDBException {
		throw new UnsupportedOperationException("updateWithWhere not supported on Cassandra");
	}

	/**
	 * Builds an insert from the attributes that have a Cassandra column, plus AVL_DATA. Each
	 * candidate first appends a comma to the values; when appendXMLValue declines, that comma is
	 * removed and the scratch value is discarded, including any null text it holds. Node and
	 * DistributionRuleId both map to LOC_ID, and appendXMLValue lets only one of them through, so
	 * LOC_ID appears once. Column order follows getXMLAttributeNames.
	 */
	private StringBuilder getStatementForInsert(YFS_Inventory_AlertsBase aDBObject) {
		StringBuilder insertclause = new StringBuilder();
		StringBuilder valuesClause = new StringBuilder();
		StringBuilder columnValue = new StringBuilder();

		for (String sXMLName : YFS_Inventory_AlertsBase.getXMLAttributeNames()) {

			String sColumnName = getCassandraColumnName(sXMLName);

			if (sColumnName != null) {
				valuesClause.append(',');

				if (appendXMLValue(aDBObject, columnValue, sXMLName)) {
					insertclause.append(',').append(sColumnName);
					valuesClause.append(columnValue);
				} else {
					valuesClause.deleteCharAt(valuesClause.length() - 1);
				}
				columnValue.setLength(0); // clear the columnValue
			}
		}

		// AVL_DATA is always added, so both clauses are non-empty and removing their leading comma
		// is always valid.
		insertclause.append(",").append("AVL_DATA");
		valuesClause.append(",'").append(makeAvailabilityDataMap(aDBObject)).append("'");

		insertclause.deleteCharAt(0);
		valuesClause.deleteCharAt(0);

		insertclause.insert(0, "insert into  " + getSQLComment() + " " + PLTCassandraConfiguration.getDefaultKeyspaceName() + "." + getTableName() + "  (");
		insertclause.append(") values (").append(valuesClause).append(')');
		return insertclause;
	}

	/**
	 * Always rewrites AVL_DATA from the whole object, and adds AVL_INFO only when
	 * AvailabilityInformation changed; the key columns are matched in the WHERE clause but never
	 * set. A record with a ship node is addressed under the node-level marker, so for item I1 and
	 * node N1 the clause is WHERE ITEM_IDENTIFIER = 'I1' AND ORG_CODE = '{node-level}' AND LOC_ID
	 * = 'N1'; a record without a node is addressed by its organization and distribution rule.
	 */
	private StringBuilder getStatementForUpdate(YFS_Inventory_AlertsBase aDBObject) {
		StringBuilder updclause = new StringBuilder();
		updclause.append("AVL_DATA = '").append(makeAvailabilityDataMap(aDBObject)).append("'");

		for (String sXMLName : aDBObject.getChangedAttributes()) {
			switch (sXMLName) {
			case "AvailabilityInformation":
				String sColumnName = getCassandraColumnName(sXMLName);
				if (sColumnName != null) {
					updclause.append(',').append(sColumnName).append(" = ");
					// A null value appends the text null here, since the return value is ignored,
					// so the update clears AVL_INFO.
					appendXMLValue(aDBObject, updclause, sXMLName);
				}
				break;
			default:} // end switch
		} // end for

		if (updclause.length() > 0) {
			updclause.insert(0, "update " + getSQLComment() + " " + PLTCassandraConfiguration.getDefaultKeyspaceName() + "." + getTableName() + "  set ");
			updclause.append(" WHERE ITEM_IDENTIFIER = '").append(fixDBString(aDBObject.getItem_Identifier())).append("' AND ");
			if (YFCCommon.isVoid(aDBObject.getShip_Node())) {
				updclause.append("ORG_CODE = '").append(fixDBString(aDBObject.getOrganization_Code())).append("' AND LOC_ID = '").append(fixDBString(aDBObject.getDistribution_Rule_Id())).append("'");
			} else {
				updclause.append("ORG_CODE = '").append(NODE_LEVEL_ORGANIZATION_CODE).append("' AND LOC_ID = '").append(fixDBString(aDBObject.getShip_Node())).append("'");
			}
			return updclause;
		} else {
			return null;
		}
	}

	/**
	 * True only for the attribute names behind ITEM_IDENTIFIER, ORG_CODE and LOC_ID, and for
	 * InventoryItemKey.
	 */
	public boolean isUniqueKey(String sXMLName) {
		 return (YFCCommon.equals("ItemIdentifier", sXMLName) || YFCCommon.equals("InventoryItemKey", sXMLName) || YFCCommon.equals("OrganizationCode", sXMLName) || YFCCommon.equals("DistributionRuleId", sXMLName) || YFCCommon.equals("Node", sXMLName));
	}

	/**
	 * Appends the CQL literal for one attribute and returns whether it should be used. A record
	 * with a ship node writes the node-level marker as its organization and skips
	 * DistributionRuleId, while one without a node skips Node, so for organization O1 and node N1
	 * this writes '{node-level}'. A null value appends the text null and returns false; strings
	 * are single-quoted, doubles are rounded with getRoundOffPrecision, and dates are written in
	 * DATE_FORMAT.
	 */
	protected boolean appendXMLValue(YFS_Inventory_AlertsBase aDBObject, StringBuilder updclause, String sXMLName) {
		Object oValue = aDBObject.getAttrForXMLName(sXMLName);
		switch (sXMLName) {
		case "OrganizationCode":
			if (!YFCCommon.isVoid(aDBObject.getShip_Node())) {
				// use the node level organization code when a node is present
				oValue = NODE_LEVEL_ORGANIZATION_CODE;
			}
			break;
		case "DistributionRuleId":
			if (!YFCCommon.isVoid(aDBObject.getShip_Node())) {
				// DDR should not be set if node is present
				return false;
			}
			break;
		case "Node":
			if (YFCCommon.isVoid(aDBObject.getShip_Node())) {
				// Node should not be set if it is blank
				return false;
			}
			break;
		default:
			break;
		}

		if (oValue == null) {
			updclause.append(" null ");
			return false;
		}

		switch (YFS_Inventory_AlertsBase.getAttributeType(sXMLName).getName()) {
		case "java.lang.String":
			updclause.append("'").append(fixDBString((String) oValue)).append("'");
			break;
		case "java.lang.Double":
			updclause.append(YFCDoubleUtils.roundOff((double) (Double) oValue, getRoundOffPrecision(sXMLName)));
			break;
		case "com.pelmevel.yfc.date.YDate":
		case "com.pelmevel.yfc.date.YTimestamp":
			YFCDate oDate = (YFCDate) oValue;
			updclause.append("'").append(oDate.getString(DATE_FORMAT)).append("'");
			break;
		default:
			throw new UnsupportedOperationException("Type not supported: " + YFS_Inventory_AlertsBase.getAttributeType(sXMLName));
		}
		return true;
	}

	/**
	 * Beyond the hang-off update, this does nothing unless the object has changes. The modify
	 * fields are stamped before the before-update extensions run; then the statement is passed to
	 * executeAsync, the flags are reset, and the after-update extensions run last. A suppressed
	 * history update throws YCP0441 instead.
	 */
	protected void update(YFCDBContext ctx, YFS_Inventory_AlertsBase aDBObject, Long newLockid) throws YFCDBException {
		if (suppressHistory(ctx, "update")) {
			throw new YFCException("YCP0441");
		}
		updateHangoffRecursive(ctx, aDBObject);
		if (aDBObject != null && aDBObject.hasChanged()) {
			aDBObject.setModifyprogid(ctx.getProgID());
			aDBObject.setModifyuserid(ctx.getUserID());
			aDBObject.setModifyts(YTimestamp.newTimestamp(ctx.getDBDate().getTime()));

			if (!DISABLE_EXTENSIONS) {
				invokeDataSecurityExtensions(ctx, "beforeUpdate", (YFCEntity) aDBObject);
				YFCExtensionPointRegistry.getInstance().invokeExtensions(ctx, "dbclasses.YFS_Inventory_AlertsDBHome.BEFORE_DB_UPDATE", aDBObject);
			}

			StringBuilder updclause = getStatementForUpdate(aDBObject);

			if (updclause != null) {
				sqlLog(updclause.toString());
				cat.beginTimer("INV_Inventory_AvailabilityCassandraHome.update");
				callExecute(updclause.toString());
				cat.endTimer("INV_Inventory_AvailabilityCassandraHome.update");
				aDBObject.setFlags(false);
			}

			if (!DISABLE_EXTENSIONS) {
				YFCExtensionPointRegistry.getInstance().invokeExtensions(ctx, "dbclasses.YFS_Inventory_AlertsDBHome.AFTER_DB_UPDATE", aDBObject);
			}
		}
	}

	/**
	 * Builds a Cassandra query from the key attributes of the element and
	 * returns the matching alert.
	 */
	public YFS_Inventory_Alerts selectWithKey(YFCDBContext ctx, YFCElement element) {
		// Returns null when InventoryItemKey and all six lookup attributes are void. The builder
		// uses relational column names, which appendSpecialAttributes later turns into ORG_CODE
		// and LOC_ID conditions; a non-empty Node means the distribution rule is not added. A
		// present ItemID, even an empty one, takes precedence over InventoryItemKey for the item
		// identifier, and an InventoryItemKey with no cached item adds no item condition.
		YFSContext oEnv = (YFSContext) ctx;

		if ((isVoid(element.getAttribute("InventoryItemKey")))
				&& (
						(isVoid(element.getAttribute("ItemID")))
						&& (isVoid(element.getAttribute("Node")))
						&& (isVoid(element.getAttribute("AlertType")))
						&& (isVoid(element.getAttribute("AlertLevel")))
						&& (isVoid(element.getAttribute("DistributionRuleId")))
						&& (isVoid(element.getAttribute("OrganizationCode"))))) {
			return null;
		}

		boolean isDistributionRuleIdNull = (!element.hasAttribute("DistributionRuleId")) || (element.getAttribute("DistributionRuleId").length() == 0);
		boolean isOrganizationCodeNull = (!element.hasAttribute("OrganizationCode")) || (element.getAttribute("OrganizationCode").length() == 0);
		boolean isShipNodeNull = (!element.hasAttribute("Node")) || (element.getAttribute("Node").length() == 0);

		PLTCassandraQueryBuilder query = new PLTCassandraQueryBuilder((YFCEntityDBHome)YFS_Inventory_AlertsDBHome.getInstance(), true);

		if (!isShipNodeNull) {
			query.appendString("SHIP_NODE", "=", fixKeyAttribute(element.getAttribute("Node")));
		} else if (!isDistributionRuleIdNull) {
			if (query.hasQueryAdded()) query.appendAND();
			query.appendString("DISTRIBUTION_RULE_ID", "=", fixKeyAttribute(element.getAttribute("DistributionRuleId")));
		}

		if (!isOrganizationCodeNull) {
			if (query.hasQueryAdded()) query.appendAND(); 
			query.appendString("ORGANIZATION_CODE", "=", fixKeyAttribute(element.getAttribute("OrganizationCode")));
		}

		if (element.hasAttribute("ItemID")) {
			String sItemIdentifier = INVFactory.getInstance().getInventoryAlertItemIdentifier(element.getAttribute("InventoryOrganizationCode"), element.getAttribute("ItemID"), element.getAttribute("ProductClass", ""), element.getAttribute("UnitOfMeasure", ""));
			OMPFactory.getInstance().getCassandraManager().appendVirtualItemIdentifier((YFSContext) ctx, query, fixKeyAttribute(sItemIdentifier), "=");
		} else if (element.hasAttribute("InventoryItemKey")) {
			YFS_Inventory_Item oInventoryItem = INVFactory.getCache(oEnv).getInventoryItem(oEnv, element.getAttribute("InventoryItemKey"));
			if (oInventoryItem != null) {
				OMPFactory.getInstance().getCassandraManager().appendVirtualItemIdentifier((YFSContext) ctx, query, oInventoryItem.getItemIdentifier(), "=");
			}
		}

		return selectWithWhere(ctx, query);
	}

	/**
	 * Orders alerts by the attribute values named in the map, in map order, and moves to the next
	 * attribute only on a tie. Nulls sort first in ascending order, and DESC reverses the result
	 * with nulls included, so 5, null, 3 sorts as null, 3, 5 ascending and as 5, 3, null
	 * descending.
	 */
	public class AlertsComparator implements Comparator<Object> {
		private Map<String, String> orderByColumnMap;

		public AlertsComparator (Map<String, String> orderByColumnMap) {
			this.orderByColumnMap = orderByColumnMap;
		}

		public int compare(Object o1, Object o2) {
			YFS_Inventory_Alerts obj1 = (YFS_Inventory_Alerts) o1;
			YFS_Inventory_Alerts obj2 = (YFS_Inventory_Alerts) o2;
			int retVal = compareByColumnValues(obj1, obj2); 
			return retVal;
		}

		private int compareByColumnValues(YFS_Inventory_Alerts obj1, YFS_Inventory_Alerts obj2) {
			int retVal = 0;

			for (String sXMLName : orderByColumnMap.keySet()) {
				//retVal == 0 indicates that the order by columns uptil this loop are equal and hence we need to continue with the sorting. 
				if (retVal != 0) {
					break;
				}

				Comparable o1 = (Comparable) obj1.getAttrForXMLName(sXMLName);
				Comparable o2 = (Comparable) obj2.getAttrForXMLName(sXMLName);

				// a null value sorts before a non-null one
				if (o1 != null && o2 != null) {
					retVal = o1.compareTo(o2);
				} else if (o1 == null) {
					retVal = (o2 == null) ? 0 : -1;
				} else {	//o2 == null
					retVal = 1;
				}

				if (YFCCommon.equals("DESC", orderByColumnMap.get(sXMLName)) && retVal != 0) {
					retVal = retVal * -1;
				}
			}
			return retVal;
		}
	}

	/**
	 * Number of decimal places used when appendXMLValue writes a Double attribute as a literal.
	 */
	private static final HashMap<String, Integer> mapDoublePrecisions = new HashMap<String, Integer>();
	
	static {
		mapDoublePrecisions.put("OnhandAvailableQuantity", 4);
		mapDoublePrecisions.put("FutureAvailableQuantity", 4);
		mapDoublePrecisions.put("Latitude", 8);
		mapDoublePrecisions.put("Longitude", 8);
		mapDoublePrecisions.put("EstimatedCost", 6);
		mapDoublePrecisions.put("AlertQuantity", 6);
	}
	
	/**
	 * This function looks up the HashMap mapDoublePrecisions and returns the appropriate precision of the supplied attribute name.
	 */
	public int getRoundOffPrecision(String sXMLName) {
		// The result is unboxed from the map, so the attribute must have an entry; a name outside
		// the six keys throws NullPointerException.
		if (cat.isDebugEnabled()) cat.debug("Attribute Name (%s) exists in the double: %s", sXMLName, mapDoublePrecisions.containsKey(sXMLName));
		return mapDoublePrecisions.get(sXMLName);
	}
}
