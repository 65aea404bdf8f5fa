package com.pelmevel.inv.business.resourcepool;

import com.sterlingcommerce.woodstock.util.frame.Manager;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Capacity_LockDBHome;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Capacity_Lock;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBException;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;

public class INVResourcePoolLockManager {
	
	private static final YFCLogCategory LOG = YFCLogCategory.instance(INVResourcePoolLockManager.class);
	private static final String ERROR_INSERT_FAILED = "YFC0001";
	private static final String ERROR_LOCK_FAILED = "LockFailed";
	private static final String LOCKED_OBJECT_TYPE = "Y.ResPool";
	private static final String YFS_PROPERTIES_FILE = "yfs";
	private static final String YFS_NODECAPACITY_LOCK = "nodecapacity.lock";
	private static final String YFS_NODECAPACITY_THRESHOLD = "nodecapacity.threshold";
	private static final String YFS_NODECAPACITY_TIMEOUT = "nodecapacity.timeout";
	private static INVResourcePoolLockManager _instance = null;
	
	private INVResourcePoolLockManager() {
	}
	
	public static INVResourcePoolLockManager getInstance() {
		// Not synchronized, so concurrent first calls can each create an instance.
		if (_instance == null) {
			_instance = new INVResourcePoolLockManager();
		}
		return _instance;
	}
	
	/**
	 * Decides whether the lock row for a particular resource pool and start time should be added or removed.
	 * @param ctx
	 * @param sResourcePoolKey
	 * @param tsStart
	 * @param dCapacity (Total Capacity configured for particular pool)
	 * @param dConsumed (Total Utilized Capacity for particular pool)
	 */
	public void setRequiresLockingIntelligently(final YFSContext ctx, final String sResourcePoolKey, final YTimestamp tsStart, final double dCapacity, final double dConsumed) {
		if (isLockingEnabled()) {
			// The threshold determines whether or not locking is required without
			// having to lock THEN check....
			final double dThreshold = Manager.getDoubleProperty(YFS_PROPERTIES_FILE, YFS_NODECAPACITY_THRESHOLD, 0);
			
			if (LOG.isDebugEnabled()) {
				LOG.debug("Capacity locking determination in progress...");
				LOG.debug("Threshold: "+dThreshold);
				LOG.debug("Consumed: "+dConsumed);
				LOG.debug("Capacity: "+dCapacity);
			}
			
			// A fully consumed pool drops its lock row, so later acquireLock calls report that no
			// lock is needed.
			if (YFCDoubleUtils.greaterThanEqualTo(dConsumed, dCapacity)) {
				removeLock(ctx, sResourcePoolKey, tsStart);
				
				LOG.debug("Capacity locking no longer required for "+sResourcePoolKey+" on "+tsStart.getString());
			} else {
				// Rounded to a whole percent before comparing with the threshold. Capacity 200 and
				// consumed 150 gives 25; with a threshold of 30 a lock row is added. dCapacity is
				// above dConsumed here, so it is never zero.
				double dPercentAvailable = YFCDoubleUtils.roundOff(100.0 * (dCapacity-dConsumed)/dCapacity, 0);
				if (YFCDoubleUtils.lessThan(dPercentAvailable, dThreshold)) {
					addLock(ctx, sResourcePoolKey, tsStart);
					
					LOG.debug("Capacity available for resource pool (" + sResourcePoolKey
							+ ") on date (" + tsStart.getString()
							+ ") requires locking: " + dPercentAvailable);
				}
			}
		}
	}
	
	private boolean isLockingEnabled() {
		// Locking is off unless nodecapacity.lock is set to true.
		return Manager.getBooleanProperty(YFS_PROPERTIES_FILE, YFS_NODECAPACITY_LOCK, false);
	}
	
	private void addLock(final YFSContext ctx, final String sResourcePoolKey, final YTimestamp tsStart) {
		// The returned key is not used.
		getResourcePoolDateLockKey(sResourcePoolKey, tsStart);
		
		PLTQueryBuilder qry = new PLTQueryBuilder(YFS_Res_Pool_Capacity_LockDBHome.getInstance(),
				true);
		qry.appendString("RESOURCE_POOL_KEY", "=", sResourcePoolKey);
		qry.appendAND().appendYDate("AVAILABLE_DATE", "=", tsStart.getYDate());
		// Rebuilds the start time from its time part so the query matches the START_TIME column
		// value.
		YTimestamp startTime = YTimestamp.newTimestamp(tsStart.getYTime().getTime());
		qry.appendAND().appendYTimestamp("START_TIME", "=", startTime);	
		
		YFS_Res_Pool_Capacity_Lock lock = YFS_Res_Pool_Capacity_LockDBHome.getInstance().selectWithWhere(ctx, qry);
		if(lock == null){
			lock =  YFS_Res_Pool_Capacity_Lock.newInstance(ctx);
			lock.setResource_Pool_Key(sResourcePoolKey);
			lock.setAvailable_Date(tsStart.getYDate());
			lock.setStart_Time(tsStart.getYTime());
			
			try {
				lock.insert();
			} catch (YFCDBException e) {
				// If you are getting the insert failed error it could be because
				// someone else beat you to it :-)
				if (!YFCCommon.equals(e.getLastErrorCode(), ERROR_INSERT_FAILED)) {
					throw e;
				}
				LOG.warn("Lock already placed for "
						+ lock.getRes_Pool_Capacity_Lock_Key());
			}
		}
		
	}
	
	private void removeLock(final YFSContext ctx, final String sResourcePoolKey, final YTimestamp tsStart) {
		
		final YFS_Res_Pool_Capacity_Lock lock = getObjectLock(ctx, sResourcePoolKey, tsStart);
		if( lock != null){
			try {
				// The row is re-read with a row lock before deletion so it is not removed while
				// another process holds it.
				final YFS_Res_Pool_Capacity_Lock oLockedObject = YFS_Res_Pool_Capacity_LockDBHome.getInstance().selectWithPKForUpd(ctx,
						lock.getRes_Pool_Capacity_Lock_Key());
				if (oLockedObject != null) {
					oLockedObject.delete();
				}
			} catch (YFCDBException ex) {
				// Only LockFailed is tolerated, which leaves the row in place; any other database
				// error is rethrown.
				if (!YFCCommon.equals(ex.getLastErrorCode(), ERROR_LOCK_FAILED)) {
					// Lock failed means we could not remove the lock. This
					// really shouldnt happen because we do not allow it to
					// wait!
					//
					// Either someone else removed this lock or inserted a lock.
					// If it was the former there is nothing more to be done
					// except print a warning
					throw ex;
				}
				LOG.warn("Lock already held by another process. Not removing.");
			}
		}
		
	}
	
	private static String getResourcePoolDateLockKey(final String sResourcePoolKey,
			final YTimestamp tsStart) {
		StringBuffer sb = new StringBuffer(sResourcePoolKey).append("::").append(tsStart.getString());
		return sb.toString();
	}
	
	public Boolean []  acquireLock(final YFSContext ctx, final String sResourcePoolKey, final YTimestamp tsStart) {
		
		boolean lockNotRequired = true;
		boolean lockObtained = false;
		
		if (isLockingEnabled()) {
			// Serialises lock checks within this instance; the database row lock still decides
			// between processes.
			synchronized (this) {
				// Check to see whether a lock row exists or not
				// Returns null if no lock row exists for this pool and time
				
				final YFS_Res_Pool_Capacity_Lock lock = getObjectLock(ctx, sResourcePoolKey, tsStart);
				
				if (lock != null) {
					lockNotRequired = false;
					int iOldQueryTimeout = ctx.getLockTimeoutForUpdate();
					YFS_Res_Pool_Capacity_Lock oLockedObject = null;
					try {
						ctx.setLockTimeoutForUpdate(Manager.getIntProperty(
								YFS_PROPERTIES_FILE, YFS_NODECAPACITY_TIMEOUT, 0));
						// Waits at most nodecapacity.timeout for the row lock. YFC0100 and YFC0101
						// are swallowed, leaving oLockedObject null so lockObtained reports false;
						// any other error code is rethrown.
						oLockedObject = YFS_Res_Pool_Capacity_LockDBHome.getInstance().selectWithPKForUpdWait(ctx,
								lock.getRes_Pool_Capacity_Lock_Key());
					} catch (YFCException ex) {
						if (!YFCCommon.equals(ex.getLastErrorCode(), "YFC0100")) {
							if (!YFCCommon.equals(ex.getLastErrorCode(), "YFC0101")) {
								throw ex;
							}
						}
					} finally {
						// Restores the caller's timeout even when the select throws, so the short
						// lock wait does not leak into later updates on the same context.
						ctx.setLockTimeoutForUpdate(iOldQueryTimeout);
					}
					
					lockObtained = oLockedObject != null;
				}
				
			}
		}
		
		LOG.debug("INVResourcePoolLockManager::lockNotRequired: "+lockNotRequired+" ,lockObtained: "+lockObtained);
		// Element 0 is true when locking is off or no lock row exists for this pool and time;
		// element 1 is true only when the row lock was actually taken.
		return (new Boolean [] {lockNotRequired, lockObtained});
		
	}
	
	public boolean isRPLockAcquired(final YFSContext ctx, final String sResourcePoolKey, final YTimestamp tsStart) {
		
		boolean bLockingRequired = false;
		final Boolean ar [] = acquireLock(ctx, sResourcePoolKey, tsStart);
		// True when no lock is needed or the lock was obtained; false only when a lock row exists
		// and could not be locked in time.
		if(ar[0] == true || ar[1] == true){
			bLockingRequired = true;
		}
		
		return bLockingRequired;
		
	}
	
	/**
	 * Returns null when no lock row exists for this pool, date and start time.
	 */
	private YFS_Res_Pool_Capacity_Lock getObjectLock(final YFSContext ctx, final String sResourcePoolKey,
			final YTimestamp tsStart) {
		
		/*
		 * The lock row is identified by resource pool, date and start time.
		 */
		PLTQueryBuilder query = new PLTQueryBuilder(YFS_Res_Pool_Capacity_LockDBHome.getInstance(),
				true);
		query.appendString("RESOURCE_POOL_KEY", "=", sResourcePoolKey);
		query.appendAND().appendYDate("AVAILABLE_DATE", "=", tsStart.getYDate());
		YTimestamp startTime = YTimestamp.newTimestamp(tsStart.getYTime().getTime());
		query.appendAND().appendYTimestamp("START_TIME", "=", startTime);	
		
		YFS_Res_Pool_Capacity_Lock lock = YFS_Res_Pool_Capacity_LockDBHome.getInstance().selectWithWhere(ctx, query);
		return lock;
	}
	
}
