/*
 * Holds one crew as Gson reads it from the server's crew JSON, each field filled from the key in
 * its SerializedName. The fields are protected so a subclass can overwrite them: Crew copies all
 * of them in setInfo and changes a few through its own setters. Only getters are public here, and
 * getEvents hands out the stored event list, not a copy.
 */
package ru.zenrenix.taxophone.provider.crews_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A crew (driver and car) as the server describes it in crews_info, crews_tracks and order
 * states: ids, state, position, car and driver details and the latest track events.
 */
public class CrewInfo {

    /**
     * Crew's equals and hashCode compare only this id, so two crews with the same id count as one
     * in sets and maps.
     */
    @SerializedName("crew_id")
    protected int id;

    @SerializedName("car_id")
    protected int carId;

    @SerializedName("driver_id")
    protected int driverId;

    @SerializedName("crew_group_id")
    protected int crewGroupId;

    @SerializedName("crew_type_id")
    protected int crewTypeId;

    @SerializedName("state")
    protected String state;

    /**
     * Latitude and longitude stay 0 when the JSON omits them, which hasCoordinates reads as no
     * position.
     */
    @SerializedName("lat")
    protected double latitude;

    @SerializedName("lon")
    protected double longitude;

    @SerializedName("name")
    protected String name;

    @SerializedName("first_name")
    protected String firstName;

    @SerializedName("last_name")
    protected String lastName;

    @SerializedName("phone")
    protected String phone;

    @SerializedName("phones")
    protected String[] phones;

    @SerializedName("car_info")
    protected String carInfo;

    @SerializedName("car_number")
    protected String number;

    @SerializedName("description")
    protected String description;

    @SerializedName("driver_photo_url")
    protected String photoUrl;

    @SerializedName("rating")
    protected double rating;

    /**
     * Starts as an empty list, so a crew whose JSON has no events key still returns a usable queue
     * from getEvents.
     */
    @SerializedName("events")
    protected LinkedList<CrewEvent> events = new LinkedList<>();

    public int getId() {
        return id;
    }

    public int getCarId() {
        return carId;
    }

    public int getDriverId() {
        return driverId;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public int getCrewTypeId() {
        return crewTypeId;
    }

    /**
     * The crew's state: a work state such as "free" or "on_break", or the client's mark
     * "favourite", "black" or "usual".
     */
    public String getState() {
        return state;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * A position with either coordinate exactly 0 counts as unknown.
     */
    public boolean hasCoordinates() {
        // Both must be nonzero: a crew at (0, 37.6) has no coordinates here, while
        // CrewEvent.isReady accepts a point with only one nonzero coordinate.
        return latitude != 0 && longitude != 0;
    }

    public String getName() {
        return name;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhone() {
        return phone;
    }

    public String[] getPhones() {
        return phones;
    }

    public String getCarInfo() {
        return carInfo;
    }

    public String getNumber() {
        return number;
    }

    public String getDescription() {
        return description;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public double getRating() {
        return rating;
    }

    /**
     * Returns the stored list itself, typed as a Queue, so polling it removes events from this
     * crew.
     */
    public Queue<CrewEvent> getEvents() {
        return events;
    }
}
