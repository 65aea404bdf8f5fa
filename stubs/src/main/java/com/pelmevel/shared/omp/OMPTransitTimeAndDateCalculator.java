// Stand-in for the host platform: distances between locations.
package com.pelmevel.shared.omp;

public class OMPTransitTimeAndDateCalculator {
    private static final double EARTH_RADIUS_MILES = 3958.8;

    /** Great-circle distance in miles between two latitude/longitude points (degrees). */
    public double getDistance(Double lat1, Double lon1, Double lat2, Double lon2) {
        double p1 = Math.toRadians(lat1.doubleValue());
        double p2 = Math.toRadians(lat2.doubleValue());
        double dp = p2 - p1;
        double dl = Math.toRadians(lon2.doubleValue() - lon1.doubleValue());
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * EARTH_RADIUS_MILES * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
