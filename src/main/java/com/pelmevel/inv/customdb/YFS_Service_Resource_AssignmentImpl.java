/*
 * Resolves a service resource assignment's pool and resource through the shared INV cache on first
 * access. It also filters dates down to those inside the assignment's start and end dates. Both
 * getters load only when the parent reports the relation as not yet loaded. They then store the
 * result through the parent's setter and return the parent's member.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.dbi.YFS_Service_Resource;
import com.pelmevel.shared.dbi.YFS_Service_Resource_Assignment;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.date.YDate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class YFS_Service_Resource_AssignmentImpl extends YFS_Service_Resource_Assignment {
    /*
     * (non-Javadoc)
     * 
     * @see com.pelmevel.shared.dbi.YFS_Service_Resource_Assignment#getAssignedToResourcePool()
     */
    @Override
    public YFS_Res_Pool getAssignedToResourcePool() {
        if (!isAssignedToResourcePoolLoaded()) {
            // not loaded - get it from the shared cache
            YFSContext oEnv = (YFSContext) getDBContext();
            // The cache is obtained per context and looked up by the assigned pool's key.
            YFS_Res_Pool oAssignedToPool = INVFactory.getCache(oEnv).getResourcePool(oEnv,
                    getAssigned_To_Resource_Pool_Key());
            super.setAssignedToResourcePool(oAssignedToPool);
        }
        // return super's member
        return super.getAssignedToResourcePool();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelmevel.shared.dbi.YFS_Service_Resource_Assignment#getServiceResource()
     */
    @Override
    public YFS_Service_Resource getServiceResource() {
        if (!isServiceResourceLoaded()) {
            // not loaded - get it from the shared cache
            YFSContext oEnv = (YFSContext) getDBContext();
            YFS_Service_Resource oResource = INVFactory.getCache(oEnv).getServiceResource(oEnv,
                    getService_Resource_Key());
            super.setServiceResource(oResource);
        }
        // return super's member
        return super.getServiceResource();
    }

    /**
     * Both bounds are inclusive: for an assignment from day 5 to day 9, days 5 and 9 are in and
     * day 10 is out.
     */
    public boolean isDateInAssignmentPeriod(YDate oADate) {
        if (oADate.gte(getAssignment_Start_Date()) && oADate.lte(getAssignment_End_Date())) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public List getDatesInRangeOfAssignment(List oDateList) {
        // Keeps the input order and any repeated dates; an empty input list gives an empty result.
        List oDatesInRangeList = new ArrayList();
        Iterator oIter = oDateList.iterator();
        while (oIter.hasNext()) {
            YDate oADate = (YDate) oIter.next();
            // check if above date is valid based on start and end date of this assignment
            if (this.isDateInAssignmentPeriod(oADate)) {
                oDatesInRangeList.add(oADate);
            }
        }

        return oDatesInRangeList;
    }
}
