// Stand-in for the host platform: tracks the service reservations a transaction made.
package com.pelmevel.shared.siv;

import com.pelmevel.shared.siv.reservations.ReservationQtyTrackProxy;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.date.YDate;

import java.util.ArrayList;
import java.util.List;

public class SIVReservationTrackingManager {
    /** One tracked reservation: organization, reservation, ship date. */
    public static class TrackedReservation {
        public final String organizationCode;
        public final ReservationQtyTrackProxy reservation;
        public final YDate shipDate;

        TrackedReservation(String organizationCode, ReservationQtyTrackProxy reservation, YDate shipDate) {
            this.organizationCode = organizationCode;
            this.reservation = reservation;
            this.shipDate = shipDate;
        }
    }

    private final List<TrackedReservation> tracked = new ArrayList<TrackedReservation>();

    public void addIVReservation(YFSContext ctx, String organizationCode, ReservationQtyTrackProxy reservation,
            YDate shipDate) {
        tracked.add(new TrackedReservation(organizationCode, reservation, shipDate));
    }

    public List<TrackedReservation> getIVReservations() {
        return new ArrayList<TrackedReservation>(tracked);
    }
}
