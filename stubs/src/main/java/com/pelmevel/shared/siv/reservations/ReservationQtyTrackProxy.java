// Stand-in for the host platform: a reservation held by the inventory visibility service, with its tracked quantity.
package com.pelmevel.shared.siv.reservations;

public class ReservationQtyTrackProxy {
    /** The reservation as the service returns it. */
    public static class ReservationOutput {
        private final String reservationId;
        private final String reference;
        private final String itemId;
        private final String productClass;
        private final String unitOfMeasure;
        private final String shipNode;
        private final String segment;
        private final String segmentType;

        public ReservationOutput(String reservationId, String reference, String itemId, String productClass,
                String unitOfMeasure, String shipNode, String segment, String segmentType) {
            this.reservationId = reservationId;
            this.reference = reference;
            this.itemId = itemId;
            this.productClass = productClass;
            this.unitOfMeasure = unitOfMeasure;
            this.shipNode = shipNode;
            this.segment = segment;
            this.segmentType = segmentType;
        }

        public String getReservationId() {
            return reservationId;
        }

        public String getReference() {
            return reference;
        }

        public String getItemId() {
            return itemId;
        }

        public String getProductClass() {
            return productClass;
        }

        public String getUnitOfMeasure() {
            return unitOfMeasure;
        }

        public String getShipNode() {
            return shipNode;
        }

        public String getSegment() {
            return segment;
        }

        public String getSegmentType() {
            return segmentType;
        }
    }

    private final ReservationOutput output;
    private double trackedQty;

    public ReservationQtyTrackProxy(ReservationOutput output, double trackedQty) {
        this.output = output;
        this.trackedQty = trackedQty;
    }

    public ReservationOutput getReservationOutput() {
        return output;
    }

    public Double getTrackedQty() {
        return Double.valueOf(trackedQty);
    }

    public void setTrackedQty(double qty) {
        this.trackedQty = qty;
    }
}
