// Stand-in for the host platform: converts resource pool capacity between its unit of measure and work days.
package com.pelmevel.ysc.business.resourceplanning;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfs.core.YFSSystem;

public class YSCResourcePlanningCommon {

    /** Hours in one work day (property yfs.resourcePlanning.hoursPerWorkDay, default 8). */
    static double hoursPerWorkDay() {
        String v = YFSSystem.getProperty("yfs.resourcePlanning.hoursPerWorkDay");
        return v == null ? 8.0 : Double.parseDouble(v.trim());
    }

    /** How many units of measure make one work day: HR/HOUR hours, MIN/MINUTE minutes, DAY 1; other units are not time. */
    static double unitsPerWorkDay(String uom) {
        if (uom == null) {
            return 1;
        }
        String u = uom.trim().toUpperCase();
        if (u.equals("HR") || u.equals("HRS") || u.equals("HOUR") || u.equals("HOURS")) {
            return hoursPerWorkDay();
        }
        if (u.equals("MIN") || u.equals("MINS") || u.equals("MINUTE") || u.equals("MINUTES")) {
            return hoursPerWorkDay() * 60;
        }
        return 1;
    }

    public double convertFromUOMToWorkDay(YFSContext ctx, Object resourcePool, double qty, String uom) {
        return qty / unitsPerWorkDay(uom);
    }

    public double convertFromWorkDayToUOM(YFSContext ctx, Object resourcePool, double workDays, String uom) {
        return workDays * unitsPerWorkDay(uom);
    }
}
