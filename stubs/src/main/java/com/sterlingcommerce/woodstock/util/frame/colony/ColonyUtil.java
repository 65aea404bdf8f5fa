// Stand-in for the host platform: whether tables are split over several database colonies.
package com.sterlingcommerce.woodstock.util.frame.colony;

import com.sterlingcommerce.woodstock.util.frame.Manager;

public final class ColonyUtil {

    private ColonyUtil() {
    }

    /** Multi-colony mode is on only when yfs.colony.enabled is set true; the stand-in has one database. */
    public static boolean isEnabled() {
        return Manager.getBooleanProperty("yfs", "yfs.colony.enabled", false);
    }
}
