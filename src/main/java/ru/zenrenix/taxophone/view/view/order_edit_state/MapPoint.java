package ru.zenrenix.taxophone.view.view.order_edit_state;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.address.model.AbstractAddress;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;

/**
 * A point on the map. Route points come from the server as {"lat": .., "lon": ..}. The timestamp
 * marks the camera move a point was taken from; it is not serialized.
 */
public class MapPoint {

    @SerializedName("lat")
    private double latitude;

    @SerializedName("lon")
    private double longitude;

    private transient long timestamp;

    public MapPoint() {
    }

    public MapPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public MapPoint(Location location) {
        this(location.getLatitude(), location.getLongitude());
    }

    public MapPoint(Crew crew) {
        this(crew.getLatitude(), crew.getLongitude());
    }

    public MapPoint(AbstractAddress address) {
        this(address.getLatitude(), address.getLongitude());
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTime(long time) {
        setTimestamp(time);
    }

    /**
     * A point is valid inside the coordinate ranges and away from 0,0, which stands for "no
     * position".
     */
    public boolean isValid() {
        if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
            return false;
        }
        if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
            return false;
        }
        return latitude != 0 || longitude != 0;
    }

    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }

    public com.yandex.mapkit.geometry.Point getYandexPoint() {
        return new com.yandex.mapkit.geometry.Point(latitude, longitude);
    }

    /**
     * Points are equal at the same coordinates; the timestamp is not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MapPoint)) {
            return false;
        }
        MapPoint other = (MapPoint) o;
        return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(latitude) * 31 + Double.doubleToLongBits(longitude);
        return (int) (bits ^ (bits >>> 32));
    }
}
