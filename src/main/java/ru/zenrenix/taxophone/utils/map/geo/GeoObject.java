package ru.zenrenix.taxophone.utils.map.geo;

import com.google.gson.annotations.SerializedName;

/**
 * A city as a named place on the map: its name, centre and radius in metres.
 */
public class GeoObject {

    @SerializedName("name")
    private String name;

    @SerializedName("lat")
    private double latitude;

    @SerializedName("lon")
    private double longitude;

    @SerializedName("radius")
    private double radius;

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getRadius() {
        return radius;
    }
}
