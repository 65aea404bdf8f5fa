/*
 * Accumulates per-item, per-ship-node quantity changes in memory and, each time the timer task
 * runs, writes them as velocity dump rows for a fixed time window. Callers feed changes through
 * updateVelocityChange into a shared collection. run swaps that collection for an empty one under
 * the instance lock, then drains the old one outside the lock, so new changes keep arriving while
 * the dump is written. Each row gets its quantity, the server id, a window start and end aligned
 * to the window length, and a minute-window peak taken from INVItemNodeVelocityCacheImpl. The
 * database-to-local clock offset is measured once and reused by later runs.
 */
package com.pelmevel.inv.core;

import com.pelmevel.shared.dbclasses.YFS_Item_Node_Velocity_DumpDBHome;
import com.pelmevel.shared.dbi.YFS_Item_Node_Velocity_Dump;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.core.YCPContext;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.YFCDBException;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.rmi.YFCRemoteManager;
import com.pelmevel.yfc.statistics.YFCStatisticsContextFactory;
import com.pelmevel.yfc.statistics.YFCThreadLocalRegistry;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDateUtils;
import com.pelmevel.yfc.util.YFCDoubleUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class INVItemNodeVelocityDumpCacheImpl extends TimerTask {
    /**
     * Two-level map from inventory item key to ship node to summed quantity; addQuantity and
     * extractFirstDump lock on the collection itself.
     */
    private class INVItemVelocityCacheCollection {
        Map<String, Map<String, Double>> mapItemNodeQty;
        
        public INVItemVelocityCacheCollection() {
            this.mapItemNodeQty = new HashMap<String, Map<String, Double>>();
        }
        
        public synchronized void addQuantity(String sInventoryItemKey, String sShipNode, double dQuantity) {
            if (YFCCommon.isVoid(sShipNode)) {
            	// Blank ship nodes are stored under the "{null}" placeholder, so they share one
            	// entry per item, and extractFirstDump leaves Ship_Node unset for that entry.
            	// Example: adding 3 for node N1 and then -1 for N1 leaves 2.0, while adding 4 with
            	// an empty node goes under "{null}".
            	sShipNode = "{null}";
            }
            Map<String, Double> mapNodeQty = this.mapItemNodeQty.get(sInventoryItemKey);
            if (mapNodeQty == null) {
                mapNodeQty = new HashMap<String, Double>();
                this.mapItemNodeQty.put(sInventoryItemKey, mapNodeQty);
            }

            Double dTotalQty = mapNodeQty.get(sShipNode);
            if (dTotalQty == null) {
                dTotalQty = new Double(dQuantity);
            }
            else {
                dTotalQty = new Double(dQuantity + dTotalQty.doubleValue());
            }
            
            mapNodeQty.put(sShipNode, dTotalQty);
        }
        
        public boolean isEmpty() {
            return this.mapItemNodeQty.isEmpty();
        }
        
        /**
         * Removes one arbitrary item/node pair, in HashMap iteration order, and returns its row,
         * or returns null when the summed quantity is zero, so net-zero changes are dropped but
         * still removed. The collection must not be empty, since iterator().next() throws
         * NoSuchElementException otherwise. Removing the node entry, and then the item entry once
         * it is empty, lets repeated calls drain the map.
         */
        public synchronized YFS_Item_Node_Velocity_Dump extractFirstDump(YFSContext ctx) {
            Map.Entry<String, Map<String, Double>> mainEntry = this.mapItemNodeQty.entrySet().iterator().next();
            Map.Entry<String, Double> subEntry = mainEntry.getValue().entrySet().iterator().next();
            
            YFS_Item_Node_Velocity_Dump oDump = null;
            
            if (!YFCDoubleUtils.equals(subEntry.getValue().doubleValue(), 0.0)) {
                oDump = YFS_Item_Node_Velocity_Dump.newInstance(ctx);
                oDump.setInventory_Item_Key(mainEntry.getKey());
                if (!subEntry.getKey().equals("{null}")) {
                	oDump.setShip_Node(subEntry.getKey());
                }
                oDump.setQuantity_Change(subEntry.getValue());
                oDump.setServer_Id(YFCRemoteManager.getCurrentInstance().getServerId());
                
                // The raw node key is passed to the peak lookup, including the "{null}"
                // placeholder.
                Double dMinPeak = INVItemNodeVelocityCacheImpl.getInstance().getPeakInMinWindow(ctx, mainEntry.getKey(), subEntry.getKey());
                
                // The stored peak is the larger of the cached peak and this quantity; with no
                // cached peak the quantity itself is used. Example: a cached 7.0 and a quantity of
                // 10.0 give 10.0, while a cached 7.0 and a quantity of 3.0 keep 7.0.
                if (dMinPeak == null || YFCDoubleUtils.lessThan(dMinPeak, subEntry.getValue().doubleValue())) {
                    dMinPeak = subEntry.getValue();
                }
                
                oDump.setMin_Window_Peak(dMinPeak);
            }
            
            mainEntry.getValue().remove(subEntry.getKey());
            
            if (mainEntry.getValue().isEmpty()) {
                this.mapItemNodeQty.remove(mainEntry.getKey());
            }
            
            return oDump;
        }
    }
    
    /**
     * Window length in minutes; run floors the window end to a multiple of it and starts the
     * window this many minutes earlier.
     */
    public static int MIN_WINDOW_INTERNVAL_MINUTES = 5;
    private static INVItemNodeVelocityDumpCacheImpl instance = null;
    private static YFCLogCategory cat = YFCLogCategory.instance(INVItemNodeVelocityDumpCacheImpl.class);
    private INVItemVelocityCacheCollection oItemVelocity = new INVItemVelocityCacheCollection();
    /**
     * When set, replaces both the local clock and the database clock, so an offset measured while
     * it is set comes out as 0.
     */
    private YTimestamp tsTestTime = null;
    private Timer _Timer = null;
    
    /**
     * Database time minus local time in milliseconds; null until a context is available to measure
     * it, then reused unchanged.
     */
    private Long _DiffBetweenDBandLocalInMillis = null;

	public static INVItemNodeVelocityDumpCacheImpl getInstance() {
		if (INVItemNodeVelocityDumpCacheImpl.instance == null) {
			INVItemNodeVelocityDumpCacheImpl.instance = new INVItemNodeVelocityDumpCacheImpl();
		}
		return INVItemNodeVelocityDumpCacheImpl.instance;
	}
	
	public Timer getTimer() {
	    if (this._Timer == null) {
	        // The timer is created once, on the first call, and is a daemon thread, so it does not
	        // keep the JVM alive.
	        this._Timer = new Timer("INVItemVelocityCacheThread", true);
	    }
	    
	    return this._Timer;
	}
	
	public void setTestTime(YTimestamp time) {
	    // Logs an error on every call but still stores the override.
	    cat.error("Invalid use of unsupported method: setTestTime");
	    this.tsTestTime = time;
	}
	
	/**
	 * Returns null after logging a warning when the context cannot be built; both callers check
	 * for null before using it.
	 */
	private YFSContext createContext() {
	    YFSContext ctx = null;
	    cat.debug("Making a connection");
	    try {
	        ctx = new YCPContext(YFCThreadLocalRegistry.getInstance().getUserId(),"SC");
	        ctx.setDataSecurityExtensionDisabled(true);
	        ctx.setProgID("INVItemVelocityTimer");
	    }
	    catch (Exception ex) {
	        cat.warn(this.getClass().getName() + " could not establish a connection.");
	        cat.debug(ex);
	    }
	    return ctx;
	}
	
	/**
	 * Synchronized on this so it cannot add to a collection that run is swapping out.
	 */
	public synchronized void updateVelocityChange(String sInventoryItemKey, String sShipNode, double dQtyChanged) {
		if (cat.isDebugEnabled()) {
			cat.debug("Item Velocity Tracked for InventoryItemKey(" + sInventoryItemKey + "), ShipNode(" + sShipNode + "), and Quantity(" + dQtyChanged + ").");
		}
		this.oItemVelocity.addQuantity(sInventoryItemKey, sShipNode, dQtyChanged);
	}
	
    public void run() {
        INVItemVelocityCacheCollection oDump = null;
        
        // Swapping under the same lock as updateVelocityChange hands the old collection to this
        // run alone; changes recorded afterwards go to the new collection and wait for the next
        // run.
        synchronized(this) {
            oDump = this.oItemVelocity;
            this.oItemVelocity = new INVItemVelocityCacheCollection();
        }
        
        YFSContext ctx = null;
        
        if (!oDump.isEmpty()) {
            ctx = this.createContext();
            if (ctx != null) {
                long dbDiff = this.getDiffBetweenDBTimeAndLocalTimeInMillis(ctx);
                // Shifts the database time by the negated offset plus 2 seconds, then zeroes the
                // seconds and floors the minutes to the window length. Example with a 5-minute
                // window: 10:13:59 becomes 10:14:01, then 10:14:00, then 10:10:00, so the window
                // runs from 10:05:00 to 10:10:00.
                YTimestamp tsWindowEnd = YTimestamp.newTimestamp(this.getCurrentDatabaseDateTime(ctx), (0L - dbDiff) / 1000L + 2);
                tsWindowEnd.setSeconds(0);
                tsWindowEnd.setMinutes((tsWindowEnd.getMinutes() / MIN_WINDOW_INTERNVAL_MINUTES) * MIN_WINDOW_INTERNVAL_MINUTES);
                YTimestamp tsWindowStart = YTimestamp.newTimestamp(tsWindowEnd, 0 - (MIN_WINDOW_INTERNVAL_MINUTES * 60));
                
                try {
                    long lRecordsDumped = 0;
                    // Null rows, which come from zero quantities, are skipped and not counted in
                    // the statistic.
                    while (!oDump.isEmpty()) {
                        YFS_Item_Node_Velocity_Dump oInvNodeDump = oDump.extractFirstDump(ctx);
                        if (oInvNodeDump != null) {
                            oInvNodeDump.setWindow_Start(tsWindowStart);
                            oInvNodeDump.setWindow_End(tsWindowEnd);
                            YFS_Item_Node_Velocity_DumpDBHome.getInstance().addToBatchForInsert(ctx, (YFCEntity) oInvNodeDump);
                            lRecordsDumped++;
                        }
                    }
                    
                    // Rows were only queued above; this call writes the whole batch, using a fresh
                    // entity instance as its argument.
                    YFS_Item_Node_Velocity_DumpDBHome.getInstance().executeBatch(ctx, (YFCEntity) YFS_Item_Node_Velocity_Dump.newInstance(ctx));
                    
                    YFCStatisticsContextFactory.getContext().addToStatistic("NumInventoryVelocityRecordsDumped", lRecordsDumped);
                }
                catch (YFCDBException ex) {
                    cat.error("DB Error during dumping of velocity data.");
                    cat.error(ex);
                    // Walks the SQLException chain starting after the first exception and numbers
                    // each logged entry from 1.
                    int i = 1;
                    SQLException exSql = ex.getSqlException().getNextException();
                    while (exSql != null) {
                        cat.error("SQLException #" + i++);
                        cat.error(exSql);
                        
                        exSql = exSql.getNextException();
                    }
                }
                catch (Exception ex) {
                    cat.error("Data lost during dump of velocity data due to exception.");
                    cat.error(ex);
                }
                finally {
                    // Commits even after an exception, and the nested finally closes the context
                    // even if the commit fails.
                    try {
                        ctx.commit();
                    }
                    catch (SQLException e) {
                        cat.error("Error committing velocity dump data.");
                        cat.error(e);
                    }
                    finally {
                        ctx.close();
                    }
                }
            }
        }
        
        // With an empty dump, ctx is still null here, so if the offset is not yet known the lookup
        // creates and closes its own context.
        long lDiffInMillis = this.getDiffBetweenDBTimeAndLocalTimeInMillis(ctx);
        if (this._DiffBetweenDBandLocalInMillis == null) {
            // The offset is still unknown, so the peak cache check waits for a later run.
            return;
        }
        YTimestamp tsNowInDB = YTimestamp.newTimestamp(YTimestamp.newTimestamp(), (0L - lDiffInMillis) / 1000L);
        
        // The peak cache handler runs only when diffInMinutes between tsNowInDB's getYDate value
        // and tsNowInDB is below 5.
        if (YFCDateUtils.diffInMinutes(tsNowInDB.getYDate(), tsNowInDB) < 5) {
            INVItemNodeVelocityCacheImpl.getInstance().handleCache("INVVelocityPeakCache", null, null, null);
        }
    }
	
	private long getDiffBetweenDBTimeAndLocalTimeInMillis(YFSContext ctx) {
	    if (this._DiffBetweenDBandLocalInMillis == null) {
	        boolean bLocalContext = (ctx == null);
	        if (bLocalContext) {
	            ctx = this.createContext();
	        }
	        if (ctx != null) {
	            // Example: a database clock at 12:00:05 and a local clock at 12:00:00 give 5000,
	            // which is stored for all later runs.
	            this._DiffBetweenDBandLocalInMillis = this.getCurrentDatabaseDateTime(ctx).getTime() - this.getCurrentSystemTimeMillis();
	            if (bLocalContext) {
	                ctx.close();
	            }
	        }
	    }
	    
	    // If no context could be created, the field stays null and 0 is returned; callers check
	    // the field to see whether the offset is known.
	    return this._DiffBetweenDBandLocalInMillis == null ? 0L : this._DiffBetweenDBandLocalInMillis.longValue();
	}
	
	private long getCurrentSystemTimeMillis() {
	    if (this.tsTestTime != null) {
	        return this.tsTestTime.getTime();
	    }
	    else {
	        return System.currentTimeMillis();
	    }
	}
	
	protected YTimestamp getCurrentDatabaseDateTime(YFSContext ctx) {
	    if (this.tsTestTime != null) {
	        return this.tsTestTime;
	    }
	    else {
	        return ctx.getDBDate();
	    }
	}
}
