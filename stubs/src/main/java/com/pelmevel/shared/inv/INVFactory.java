// Stand-in for the host platform: the inventory factory handing out the module's implementations.
package com.pelmevel.shared.inv;

import com.pelmevel.shared.ycp.YFSContext;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the inventory module's own implementations, created by class name as the
 * platform's configuration names them. Managers that keep no per-call state are shared
 * (one instance per class); the node control manager is created per call.
 */
public class INVFactory {
    private static final String PKG = "com.pelmevel.inv.";
    /** System property giving the inventory visibility integration phase (e.g. 2.4); per organization: property + "." + org. */
    public static final String IV_PHASE_PROPERTY = "yfs.inventory.visibility.integration.phase";

    private static final INVFactory instance = new INVFactory();
    private final Map<String, Object> instances = new HashMap<String, Object>();

    protected INVFactory() {
    }

    public static INVFactory getInstance() {
        return instance;
    }

    /** The inventory transaction cache of the context (kept by the context under "INV"). */
    public static INVTransactionCache getCache(YFSContext oEnv) {
        return (INVTransactionCache) oEnv.getTransactionCache("INV");
    }

    /**
     * One instance per class name, created on first use: the class's own getInstance() where it
     * declares one (so the factory and the class share it), else its no-argument constructor.
     */
    protected synchronized Object getImpl(String className) {
        Object o = instances.get(className);
        if (o == null) {
            o = create(className, true);
            instances.put(className, o);
        }
        return o;
    }

    /** A new instance of the class (or, when asked, the one its own getInstance() hands out). */
    protected Object create(String className, boolean useGetInstance) {
        try {
            Class<?> cls = Class.forName(className);
            if (useGetInstance) {
                for (Method m : cls.getDeclaredMethods()) {
                    if (m.getName().equals("getInstance") && m.getParameterCount() == 0
                            && Modifier.isStatic(m.getModifiers()) && Modifier.isPublic(m.getModifiers())
                            && cls.isAssignableFrom(m.getReturnType())) {
                        Object o = m.invoke(null);
                        if (o != null) {
                            return o;
                        }
                    }
                }
            }
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    /**
     * The inventory visibility integration phase for the organization: the system property
     * for the organization, else the global one, else 0 (no integration).
     */
    public double getInventoryVisibilityIntegrationPhase(YFSContext oEnv, String sOrganizationCode) {
        String s = null;
        if (sOrganizationCode != null && sOrganizationCode.length() > 0) {
            s = System.getProperty(IV_PHASE_PROPERTY + "." + sOrganizationCode);
        }
        if (s == null || s.trim().length() == 0) {
            s = System.getProperty(IV_PHASE_PROPERTY);
        }
        if (s == null || s.trim().length() == 0) {
            return 0;
        }
        return Double.parseDouble(s.trim());
    }

    /** The availability manager for the organization's inventory visibility integration phase. */
    public YFSAvailabilityManager getAvailabilityManager(YFSContext oEnv, String sOrganizationCode) {
        double phase = getInventoryVisibilityIntegrationPhase(oEnv, sOrganizationCode);
        String cls;
        if (phase >= 2.3) {
            cls = "business.inventory.iv.IVAvailabilityManagerPhase23Impl";
        } else if (phase >= 2.1) {
            cls = "business.inventory.iv.IVAvailabilityManagerPhase21Impl";
        } else if (phase >= 2.0) {
            cls = "business.inventory.iv.IVAvailabilityManagerPhase20Impl";
        } else {
            cls = "business.inventory.YFSAvailabilityManagerImpl";
        }
        return (YFSAvailabilityManager) getImpl(PKG + cls);
    }

    /** The inventory update implementation for the organization's inventory visibility integration phase. */
    public YFSInventoryUpdate getInventoryUpdate(YFSContext oEnv, String sOrganizationCode) {
        double phase = getInventoryVisibilityIntegrationPhase(oEnv, sOrganizationCode);
        String cls;
        if (phase >= 2.3) {
            cls = "business.inventory.iv.YFSInventoryUpdatePhase23Impl";
        } else if (phase >= 2.2) {
            cls = "business.inventory.iv.YFSInventoryUpdatePhase22Impl";
        } else {
            cls = "business.inventory.YFSInventoryUpdateImpl";
        }
        return (YFSInventoryUpdate) getImpl(PKG + cls);
    }

    /** The manager of the adjustInventory API: the inventory update implementation of the installation's phase. */
    public YFSInventoryUpdate getAdjustInventoryManager() {
        return getInventoryUpdate(null, null);
    }

    /** The sourcing of an item for an organization and distribution rule (see {@link INVSourcingStructCache}). */
    public YFSSourcingStruct getSourcingStructForOrganization(YFSContext oEnv, String sOrganization, String sDistributionRuleId,
            String sItemId, String sUOM, String sProductClass, String sItemOrganization) {
        return getSourcingStructCache().getSourcingStructForOrganization(oEnv, sOrganization, sDistributionRuleId, sItemId, sUOM,
                sProductClass, sItemOrganization);
    }

    public YFSReservationManager getReservationManager(YFSContext oEnv, String sOrganizationCode) {
        String cls = getInventoryVisibilityIntegrationPhase(oEnv, sOrganizationCode) >= 2.4
                ? "business.inventory.iv.reservation.IVReservationManagerPhase24Impl"
                : "business.inventory.reservation.YFSReservationManagerImpl";
        return (YFSReservationManager) getImpl(PKG + cls);
    }

    public INVInventoryEventDataManager getINVEventDataManager() {
        return (INVInventoryEventDataManager) getImpl(PKG + "business.inventory.INVInventoryEventDataManagerImpl");
    }

    /** A new node control manager per call: it keeps the call's options while it runs. */
    public INVInventoryNodeControlManager getInventoryNodeControlManager() {
        return (INVInventoryNodeControlManager) create(PKG + "business.inventory.INVInventoryNodeControlManagerImpl", false);
    }

    public INVCapacityManager getCapacityManager() {
        return (INVCapacityManager) getImpl(PKG + "business.resourcepool.INVCapacityManagerImpl");
    }

    public INVCostManager getCostManager() {
        return (INVCostManager) getImpl(PKG + "business.inventory.costing.INVCostManagerImpl");
    }

    public YFSGlobalSerialManagerIntrfc getGlobalSerialManager() {
        return (YFSGlobalSerialManagerIntrfc) getImpl(PKG + "business.serial.YFSGlobalSerialManager");
    }

    public INVSourcingStructCache getSourcingStructCache() {
        return (INVSourcingStructCache) getImpl(PKG + "core.INVSourcingStructCacheImpl");
    }

    /** Item identifier of an inventory alert: the item's organization, id, product class and unit of measure. */
    public String getInventoryAlertItemIdentifier(String sOrganizationCode, String sItemId, String sProductClass, String sUom) {
        return nvl(sOrganizationCode) + ":" + nvl(sItemId) + ":" + nvl(sProductClass) + ":" + nvl(sUom);
    }

    private static String nvl(String s) {
        return s == null ? "" : s.trim();
    }
}
