package ru.zenrenix.taxophone.utils;

import android.animation.TypeEvaluator;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import ru.zenrenix.taxophone.core.location.LocationProvider;
import ru.zenrenix.taxophone.map.MapSettings;
import ru.zenrenix.taxophone.view.view.order_edit_state.MapPoint;

/**
 * Geometry helpers for map points and device locations.
 */
public class LocationUtils {

    /**
     * Two positions closer than this (in degrees, about 10 cm) are the same.
     */
    private static final double SAME_POSITION_DELTA = 1e-6;

    /**
     * destinationPoint turns by this many degrees on each call, so 20 calls go round the circle.
     */
    private static final double BEARING_STEP = 18;

    private static int destinationCalls;

    public enum Direction {
        NORTH,
        SOUTH,
        EAST,
        WEST
    }

    /**
     * Moves a marker along the straight line between two positions.
     */
    public static class LatLngEvaluator implements TypeEvaluator<LatLng> {

        @Override
        public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
            double lat = startValue.latitude + (endValue.latitude - startValue.latitude) * fraction;
            double lng = startValue.longitude + (endValue.longitude - startValue.longitude) * fraction;
            return new LatLng(lat, lng);
        }
    }

    /**
     * Centre of the box around the valid points, or null when there are none.
     */
    public static LatLng center(MapPoint[] points) {
        if (points == null) {
            return null;
        }
        double minLat = Double.MAX_VALUE;
        double maxLat = -Double.MAX_VALUE;
        double minLng = Double.MAX_VALUE;
        double maxLng = -Double.MAX_VALUE;
        boolean found = false;
        for (MapPoint point : points) {
            if (point == null || !point.isValid()) {
                continue;
            }
            found = true;
            minLat = Math.min(minLat, point.getLatitude());
            maxLat = Math.max(maxLat, point.getLatitude());
            minLng = Math.min(minLng, point.getLongitude());
            maxLng = Math.max(maxLng, point.getLongitude());
        }
        if (!found) {
            return null;
        }
        return new LatLng((minLat + maxLat) / 2, (minLng + maxLng) / 2);
    }

    /**
     * The point the given distance in metres away. Each call turns the bearing by 18 degrees, so
     * repeated calls lay points on a circle around the start.
     */
    public static Location destinationPoint(Location start, double distance) {
        if (start == null) {
            return null;
        }
        double bearing = Math.toRadians((destinationCalls++ % 20) * BEARING_STEP);
        double angular = distance / 6371000d;
        double lat1 = Math.toRadians(start.getLatitude());
        double lon1 = Math.toRadians(start.getLongitude());
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(angular)
                + Math.cos(lat1) * Math.sin(angular) * Math.cos(bearing));
        double lon2 = lon1 + Math.atan2(Math.sin(bearing) * Math.sin(angular) * Math.cos(lat1),
                Math.cos(angular) - Math.sin(lat1) * Math.sin(lat2));
        Location result = new Location(start.getProvider());
        result.setLatitude(Math.toDegrees(lat2));
        result.setLongitude(Math.toDegrees(lon2));
        return result;
    }

    public static boolean isSameLocation(LatLng first, LatLng second) {
        if (first == null || second == null) {
            return false;
        }
        return Math.abs(first.latitude - second.latitude) < SAME_POSITION_DELTA
                && Math.abs(first.longitude - second.longitude) < SAME_POSITION_DELTA;
    }

    public static boolean isSamePosition(LatLng first, LatLng second) {
        return isSameLocation(first, second);
    }

    /**
     * The device location, or with useDefault the map's default position when there is none.
     */
    public static Location getLastLocation(boolean useDefault) {
        Location location = LocationProvider.getInstance().getLastLocation();
        if (location == null && useDefault) {
            location = new Location("default");
            location.setLatitude(MapSettings.getInstance().getLatitude());
            location.setLongitude(MapSettings.getInstance().getLongitude());
        }
        return location;
    }

    public static MapPoint getCurrentMapPoint() {
        Location location = getLastLocation(false);
        if (location != null) {
            return new MapPoint(location);
        }
        return MapSettings.getInstance().createDefaultCamera();
    }

    /**
     * The point lying furthest in the direction, or null without points.
     */
    public static LatLng findExtreme(MapPoint[] points, Direction direction) {
        MapPoint extreme = null;
        if (points != null) {
            for (MapPoint point : points) {
                if (point == null || !point.isValid()) {
                    continue;
                }
                if (extreme == null || isFurther(point, extreme, direction)) {
                    extreme = point;
                }
            }
        }
        return extreme != null ? extreme.toLatLng() : null;
    }

    private static boolean isFurther(MapPoint point, MapPoint than, Direction direction) {
        switch (direction) {
            case NORTH:
                return point.getLatitude() > than.getLatitude();
            case SOUTH:
                return point.getLatitude() < than.getLatitude();
            case EAST:
                return point.getLongitude() > than.getLongitude();
            default:
                return point.getLongitude() < than.getLongitude();
        }
    }

    /**
     * Bearing from one position to another, 0..360 degrees clockwise from north.
     */
    public float getBearing(LatLng from, LatLng to) {
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double deltaLng = Math.toRadians(to.longitude - from.longitude);
        double y = Math.sin(deltaLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(deltaLng);
        return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }

    public float angleBetween(LatLng from, LatLng to) {
        return getBearing(from, to);
    }
}
