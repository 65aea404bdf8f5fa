package com.pelmevel.inv.business.resourcepool;

import com.pelmevel.shared.inv.INVCapacityManager;
import com.pelmevel.shared.inv.INVResourcePoolQueryStruct;
import com.pelmevel.shared.omp.promising.YFSPromiseResourcePoolAvail;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.log.YFCLogCategory;

import java.util.List;

/**
 * This is a class for managing the resource pool capacity
 * 
 */
public class INVCapacityManagerImpl implements INVCapacityManager 
{
	private static YFCLogCategory cat = YFCLogCategory.instance(INVCapacityManagerImpl.class);
	/**
	 * This single shared instance is created eagerly when the class loads. The constructor is
	 * still public, so separate instances can also be created.
	 */
	private static INVCapacityManagerImpl _instance = new INVCapacityManagerImpl();

	public static INVCapacityManagerImpl getInstance() {
		return _instance;
	}

	public INVCapacityManagerImpl() {
		cat.debug("INVCapacityManagerImpl.<begin>");
	}

	/**
	 * This method gets the list of resource pools which can be used to satisfy this demand.
	 * 
	 * @param oEnv
	 * @param queryStruct	Holds the query parameters for this method
	 * 
	 * @return List of resource pools.
	 */
	public List getResourcePoolList(YFSContext oEnv, INVResourcePoolQueryStruct queryStruct)
	{
		cat.beginTimer("getResourcePoolList");
		try
		{
			// A new query object is created on every call, so no state is shared between requests.
			INVGetResourcePoolList oResPoolList = new INVGetResourcePoolList();
			return oResPoolList.getResourcePoolList(oEnv, queryStruct);	
		}
		finally
		{
			cat.endTimer("getResourcePoolList");
		}
	}

	public YFSPromiseResourcePoolAvail getResPoolAvail() {
		cat.beginTimer("getResPoolAvail");
		try
		{
			// A new date-capacity object is returned on every call. The timer wraps only its
			// construction.
			INVResPoolDateCapacity oCapacity = new INVResPoolDateCapacity();
			return oCapacity;			
		}
		finally
		{
			cat.endTimer("getResPoolAvail");
		}
	}
}
