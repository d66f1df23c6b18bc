/*
 * Model of a crew with its id, name, position, owning group, map object and selected and enabled
 * flags, plus a nested GeoPoint for coordinates. Two notions of sameness exist: equals and
 * hashCode compare names, while isSameCrew compares crew ids. GeoPoint checks its coordinates and
 * turns them into an Android Location.
 */
package ru.zenrenix.taxophone.provider.vtm_group_provider.models;

import android.location.Location;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.utils.map.geo.GeoObject;

public class VtmCrew {

    /**
     * Gson reads this from the JSON key id; the other fields have no SerializedName and map by
     * their own names.
     */
    @SerializedName("id")
    private int crewId;
    private String name;
    private GeoPoint position;
    private TmKeyInfo group;
    private GeoObject geoObject;
    private boolean selected;
    private boolean enabled;

    public GeoPoint getPosition() {
        return position;
    }

    public int getCrewId() {
        return crewId;
    }

    public String getName() {
        return name;
    }

    public GeoObject getGeoObject() {
        return geoObject;
    }

    public TmKeyInfo getGroup() {
        return group;
    }

    /**
     * TextUtils.equals treats two null names as equal, so two unnamed crews compare equal even
     * when their ids differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof VtmCrew)) {
            return false;
        } else {
            return TextUtils.equals(name, ((VtmCrew) obj).getName());
        }
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Matches by crewId only, so crew 7 named A and crew 7 named B are the same crew here yet not
     * equal; a null argument gives false.
     */
    public boolean isSameCrew(VtmCrew crew) {
        if (crew == null) {
            return false;
        } else {
            return crewId == crew.crewId;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setPosition(GeoPoint position) {
        this.position = position;
    }

    public void setCrewId(int crewId) {
        this.crewId = crewId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGeoObject(GeoObject geoObject) {
        this.geoObject = geoObject;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class GeoPoint {
        private double latitude;
        private double longitude;
        private int accuracy;

        public GeoPoint(double latitude, double longitude, int accuracy) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.accuracy = accuracy;
        }

        /**
         * A point counts as valid only when neither coordinate is exactly zero: (55.7, 37.6)
         * passes, (55.7, 0.0) does not.
         */
        public boolean isValid() {
            return latitude != 0 && longitude != 0;
        }

        public double getLatitude() {
            return latitude;
        }

        /**
         * Copies only latitude and longitude into the new Location; accuracy stays in the
         * GeoPoint.
         */
        public Location toLocation(){
            Location location = new Location("dumb provider");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            return location;
        }

        public double getLongitude() {
            return longitude;
        }

        public int getAccuracy() {
            return accuracy;
        }
    }
}
