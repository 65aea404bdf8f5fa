/*
 * Serialises inventory item lock inserts, updates and deletes through one process-wide queue. Jobs
 * add themselves with addPendingJob and then call requestToExecute. Only the caller that flips the
 * in-progress flag from false to true runs executePendingJobs. That method drains the queue
 * repeatedly, applies each job on one shared context, clears the flag and commits once. A true
 * from requestToExecute must be followed by executePendingJobs, because only that method releases
 * the flag.
 */
package com.pelmevel.inv.business.inventory.hotsku;

import com.pelmevel.shared.dbi.INV_Inventory_Item_Lock;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.core.YCPContext;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.statistics.YFCThreadLocalRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class is responsible to hold the execution of each operation request to
 * the database.
 * 
 */
public class INVInventoryItemLockManager {

	/**
	 * Action strings matched by the switch in executePendingJobs; any other value makes that job
	 * fail, and it is logged and skipped.
	 */
	public static final String ACTION_INSERT = "Insert";
	public static final String ACTION_UPDATE = "Update";
	public static final String ACTION_DELETE = "Delete";

	private static YFCLogCategory cat = YFCLogCategory.instance(INVInventoryItemLockManager.class);
	private static INVInventoryItemLockManager _instance = null;

	public static INVInventoryItemLockManager getInstance() {
		if (_instance == null) {
			_instance = new INVInventoryItemLockManager();
		}
		return _instance;
	}

	private Collection<INVInventoryItemLockJob> colJobs = new ArrayList<>();

	public void addPendingJob(INVInventoryItemLockJob oJob) {
		synchronized (colJobs) {
			colJobs.add(oJob);
		}
	}

	public void executePendingJobs() {
		cat.info("executePendingJobs - Begin");
		Collection<INVInventoryItemLockJob> colPendingJobs = collectPendingJobs();
		YFSContext ctx = null;
		// Loops until a drain finds nothing, so jobs queued by other threads while a batch runs
		// are applied in this same call. Example: A drains one job, then B queues one and gets
		// false from requestToExecute; A's next drain picks up B's job.
		while (!colPendingJobs.isEmpty()) {

			if (ctx == null) {
				try {
					ctx = new YCPContext(
							YFCThreadLocalRegistry.getInstance().getUserId(), "INVInventoryItemLockManager");
					ctx.setDataSecurityExtensionDisabled(true);
					ctx.setProgID("InventoryItemLock");
				}catch(Exception ex) {
					cat.error("InventoryItemLock could not establish a connection. Jobs lost = "+colPendingJobs.size());
					cat.error(ex);
					// Ends the loop; the jobs already drained are neither run nor requeued.
					break;
				}
			}
			for (INVInventoryItemLockJob trigger : colPendingJobs) {
				try {
					INV_Inventory_Item_Lock oLock = trigger.getInventoryItemLock();
					oLock.setInvenotryLockManagerOverride(true);
					oLock.setDBContext(ctx);
					switch (trigger.getAction()) {
					case ACTION_INSERT:
						oLock.insert();
						break;
					case ACTION_UPDATE:
						oLock.update();
						break;
					case ACTION_DELETE:
						oLock.delete();
						break;
					default:
						throw new UnsupportedOperationException("Invalid Action (" + trigger.getAction()
								+ ") for InventoryItem=" + trigger.getInventoryItemLock().getInventory_Item_Key());
					}
				} catch (Exception e) {
					cat.error("Error during job execution. Skipping this job.");
					cat.error(e);
				}
			}
			colPendingJobs = collectPendingJobs();
		}
		releaseExecution();

		// Jobs queued after the final empty drain stay in the queue until a later caller drains
		// it.
		if (getPendingJobCount() > 0) {
			cat.warn("Pending job count is greater than 0. Waiting until next time a lock is inserted.");
		}
		if (ctx != null) {
			try {
				// One commit covers every job that succeeded; failed jobs were only logged.
				ctx.commit();
			} catch (Exception sqlEx) {
				cat.error(sqlEx);
			}
			ctx.close();
		}
		cat.info("executePendingJobs - End");
	}

	private int getPendingJobCount() {
		return colJobs.size();
	}

	private Collection<INVInventoryItemLockJob> collectPendingJobs() {
		Collection<INVInventoryItemLockJob> colPendingJobs;
		synchronized (colJobs) {
			colPendingJobs = new ArrayList<>(colJobs);
			colJobs.clear();
		}
		return colPendingJobs;
	}

	private AtomicBoolean bExecuteInProgress = new AtomicBoolean(false);

	public boolean requestToExecute() {
		synchronized (bExecuteInProgress) {
			if (bExecuteInProgress.get()) {
				return false;
			} else {
				bExecuteInProgress.set(true);
				return true;
			}
		}
	}

	private void releaseExecution() {
		synchronized (bExecuteInProgress) {
			bExecuteInProgress.set(false);
		}

	}
}
