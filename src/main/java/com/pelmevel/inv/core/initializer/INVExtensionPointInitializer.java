/*
 * Registers two inventory extension points and starts the inventory caches. initialize registers
 * the item-delete and API-input extensions, then sets up the velocity caches, then schedules the
 * capacity cache refresh. Both cache steps skip their timer in a tools JVM.
 */
package com.pelmevel.inv.core.initializer;

import com.sterlingcommerce.woodstock.util.frame.cache.CacheUtil;
import com.pelmevel.inv.business.extensions.impl.ycm.INVCatalogBeforeDeleteItemEP;
import com.pelmevel.inv.business.extensions.impl.ycp.INVHandleApiInputEP;
import com.pelmevel.inv.core.INVCapacityAvailabilityCacheManagerImpl;
import com.pelmevel.inv.core.INVItemNodeVelocityCacheImpl;
import com.pelmevel.inv.core.INVItemNodeVelocityDumpCacheImpl;
import com.pelmevel.shared.dbclasses.YFS_RulesDBCacheHome;
import com.pelmevel.shared.ycp.util.YCPUtils;
import com.pelmevel.ycp.core.YCPExtensionPointRegistry;
import com.pelmevel.ycp.core.YCPToolsSingleton;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.mdm.YFCModuleInitializer;
import com.pelmevel.yfc.util.YFCConfigurator;

import java.util.Timer;

public class INVExtensionPointInitializer implements YFCModuleInitializer {

	@Override
	public void initialize() {
		YCPExtensionPointRegistry epr = YCPExtensionPointRegistry.getInstance();
		epr.registerExtension("com.pelmevel.ycm.ep.beforeDeleteItem", new INVCatalogBeforeDeleteItemEP());
		epr.registerExtension("YCP_HANDLE_API_INPUT_EP", new INVHandleApiInputEP());
		//Velocity logic
		initializeInventoryVelocityCache();
		initializeCapacityCache();

	}

	private void initializeCapacityCache() {
		// The refresh runs only outside test mode and the tools JVM, and only when
		// yfs.capacityAvailablity.jvmcache.enable is not false. That property defaults to true.
		if(!YCPUtils.isTestMode() && !YCPToolsSingleton.getIsToolsJVM() && YFCConfigurator.getInstance().getBooleanProperty("yfs.capacityAvailablity.jvmcache.enable", true)){ 
			// The period is in seconds and defaults to 30. The daemon timer first runs 10000 ms
			// after scheduling, then repeats every lIntervalSeconds*1000 ms, so a value of 30
			// gives 30000 ms.
			long lIntervalSeconds = YFCConfigurator.getInstance().getLongProperty("yfs.capacityAvailablity.jvmcache.refreshInternval", 30);
			Timer tmr = new Timer("INVCapacityAvailabilityCacheManager", true);
			tmr.scheduleAtFixedRate(INVCapacityAvailabilityCacheManagerImpl.getInstance(), 10000, lIntervalSeconds*1000);
		}

	}

	private void initializeInventoryVelocityCache()
	{
		CacheUtil.getInstance().registerCache("INVVelocityPeakCache", INVItemNodeVelocityCacheImpl.getInstance());
		// Change notifications and caching are switched on only while the rules DB cache is
		// active. Otherwise the velocity cache stays registered but not enabled.
		if(YFS_RulesDBCacheHome.getInstance().isBeingCached()) {
			YFS_RulesDBCacheHome.getInstance().registerCacheChangeListener(INVItemNodeVelocityCacheImpl.getInstance());
			INVItemNodeVelocityCacheImpl.getInstance().setCachingIsEnabled(true);
		}
		//Intialize the dump cache
		if(!YCPToolsSingleton.getIsToolsJVM()){
			long lIntervalMin = INVItemNodeVelocityDumpCacheImpl.MIN_WINDOW_INTERNVAL_MINUTES;
			YTimestamp tsNextRun = YTimestamp.newTimestamp();
			// first run starts at the next interval boundary
			long nextMin = (tsNextRun.getMinutes()/lIntervalMin)*lIntervalMin +lIntervalMin;
			// With an interval of 15 and minute 37, integer division gives 37/15=2, so nextMin is
			// 2*15+15=45. Seconds are then zeroed, and the initial delay is that time minus now.
			tsNextRun.setMinutes((int)nextMin);
			tsNextRun.setSeconds(0);
			INVItemNodeVelocityDumpCacheImpl.getInstance().getTimer().scheduleAtFixedRate(INVItemNodeVelocityDumpCacheImpl.getInstance(), tsNextRun.getTime() -YTimestamp.newTimestamp().getTime(), lIntervalMin*1000*60);
		}

	}

}
