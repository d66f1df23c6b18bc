package ru.zenrenix.taxophone.utils.geo;

import android.location.Location;

import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmCrew;

/**
 * Distances and areas on the globe.
 */
public class GeoUtils {

    /**
     * Two places closer than this are "nearby", in metres.
     */
    private static final float NEARBY_DISTANCE = 50000f;

    /**
     * Outside the coordinate ranges, or not a number.
     */
    public static boolean isInvalidLocation(double latitude, double longitude) {
        return Double.isNaN(latitude) || Double.isNaN(longitude)
                || Math.abs(latitude) > 90 || Math.abs(longitude) > 180;
    }

    /**
     * The company's area is the circle around its position with the accuracy as radius, in metres.
     */
    public static boolean isInArea(Location location, VtmCrew crew) {
        if (location == null || crew == null || crew.getPosition() == null || !crew.getPosition().isValid()) {
            return false;
        }
        VtmCrew.GeoPoint position = crew.getPosition();
        return distance(location, position) <= position.getAccuracy();
    }

    /**
     * Of the two companies, the one whose position is closer to the location.
     */
    public static VtmCrew getNearest(Location location, VtmCrew first, VtmCrew second) {
        if (second == null || second.getPosition() == null) {
            return first;
        }
        if (first == null || first.getPosition() == null) {
            return second;
        }
        return distance(location, first.getPosition()) <= distance(location, second.getPosition()) ? first : second;
    }

    public static boolean isNearby(double latitude, double longitude, double otherLatitude, double otherLongitude) {
        float[] result = new float[1];
        Location.distanceBetween(latitude, longitude, otherLatitude, otherLongitude, result);
        return result[0] <= NEARBY_DISTANCE;
    }

    /**
     * The point halfway along the great circle between the two points.
     */
    public static Location getMidpointLocation(double latitude1, double longitude1, double latitude2, double longitude2) {
        double lat1 = Math.toRadians(latitude1);
        double lat2 = Math.toRadians(latitude2);
        double lon1 = Math.toRadians(longitude1);
        double deltaLon = Math.toRadians(longitude2 - longitude1);
        double bx = Math.cos(lat2) * Math.cos(deltaLon);
        double by = Math.cos(lat2) * Math.sin(deltaLon);
        double lat = Math.atan2(Math.sin(lat1) + Math.sin(lat2),
                Math.sqrt((Math.cos(lat1) + bx) * (Math.cos(lat1) + bx) + by * by));
        double lon = lon1 + Math.atan2(by, Math.cos(lat1) + bx);
        Location midpoint = new Location("midpoint");
        midpoint.setLatitude(Math.toDegrees(lat));
        midpoint.setLongitude(Math.toDegrees(lon));
        return midpoint;
    }

    private static float distance(Location location, VtmCrew.GeoPoint point) {
        float[] result = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                point.getLatitude(), point.getLongitude(), result);
        return result[0];
    }
}
