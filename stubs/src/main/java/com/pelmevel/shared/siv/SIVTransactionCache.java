// Stand-in for the host platform: the inventory visibility module's per-transaction cache.
package com.pelmevel.shared.siv;

public class SIVTransactionCache {
    private final SIVReservationTrackingManager reservationTrackingManager = new SIVReservationTrackingManager();

    public SIVReservationTrackingManager getReservationTrackingManager() {
        return reservationTrackingManager;
    }
}
