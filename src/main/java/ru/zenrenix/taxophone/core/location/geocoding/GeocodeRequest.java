package ru.zenrenix.taxophone.core.location.geocoding;

import ru.zenrenix.taxophone.view.view.order_edit_state.MapPoint;

/**
 * A reverse-geocoding request for a map point. The timestamp of the camera move that gave the
 * point travels with it, so stale answers can be told apart.
 */
public class GeocodeRequest {

    private final double latitude;

    private final double longitude;

    private final long timestamp;

    public GeocodeRequest(MapPoint point) {
        this.latitude = point.getLatitude();
        this.longitude = point.getLongitude();
        this.timestamp = point.getTimestamp();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
