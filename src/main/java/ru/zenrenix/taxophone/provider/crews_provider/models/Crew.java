package ru.zenrenix.taxophone.provider.crews_provider.models;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.util.LinkedList;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewSwipeStackView;

/**
 * A crew as the app keeps it: the server description plus the car and driver photos loaded for
 * it (Base64 text, or "No photo" when the server has none). Crews are equal when their ids are.
 */
public class Crew extends CrewInfo implements SelectCrewSwipeStackView.Identifiable {

    private String carPhoto;
    private String photo;

    public Crew() {
    }

    public Crew(int id) {
        this.id = id;
    }

    public Crew(CrewInfo info) {
        setInfo(info);
    }

    public static Drawable getDefaultPhoto() {
        return ContextCompat.getDrawable(TaxophoneApplication.instance(), R.drawable.ic_driver);
    }

    /**
     * Copies every server field of info onto this crew; the loaded photos stay. A null info
     * changes nothing.
     */
    public void setInfo(CrewInfo info) {
        if (info == null) {
            return;
        }
        id = info.id;
        carId = info.carId;
        driverId = info.driverId;
        crewGroupId = info.crewGroupId;
        crewTypeId = info.crewTypeId;
        state = info.state;
        latitude = info.latitude;
        longitude = info.longitude;
        name = info.name;
        firstName = info.firstName;
        lastName = info.lastName;
        phone = info.phone;
        phones = info.phones;
        carInfo = info.carInfo;
        number = info.number;
        description = info.description;
        photoUrl = info.photoUrl;
        rating = info.rating;
        events = info.events;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void updateLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void updateLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setCarInfo(String carInfo) {
        this.carInfo = carInfo;
    }

    public void setTracks(LinkedList<CrewEvent> events) {
        this.events = events;
    }

    public String getCarPhoto() {
        return carPhoto;
    }

    public void setCarPhoto(String carPhoto) {
        this.carPhoto = carPhoto;
    }

    /**
     * The driver photo.
     */
    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setDriverPhoto(String photo) {
        this.photo = photo;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Crew && ((Crew) obj).getId() == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
