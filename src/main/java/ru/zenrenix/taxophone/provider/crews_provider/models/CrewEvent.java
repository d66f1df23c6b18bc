package ru.zenrenix.taxophone.provider.crews_provider.models;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One point of a crew's track ("events" of crews_tracks). The map moves the crew's marker from
 * one event to the next; the animation state of a step is kept on its start event.
 */
public class CrewEvent {

    /**
     * Step length when the server gives none.
     */
    private static final long DEFAULT_DURATION = 3000L;

    private static final String TIME_FORMAT = "yyyyMMddHHmmss";

    @SerializedName("lat")
    private double latitude;

    @SerializedName("lon")
    private double longitude;

    /**
     * Time the crew was at this point, yyyyMMddHHmmss.
     */
    @SerializedName("time")
    private String time;

    /**
     * Time the server stored the point, yyyyMMddHHmmss; the event time when absent.
     */
    @SerializedName("update_time")
    private String updateTime;

    /**
     * Course in degrees, -1 when unknown.
     */
    @SerializedName("direction")
    private float direction = -1;

    /**
     * Step length in milliseconds.
     */
    @SerializedName("duration")
    private long duration;

    private transient long animationStartTime;

    private transient long remainingDuration;

    public CrewEvent() {
    }

    public LatLng getPosition() {
        return new LatLng(latitude, longitude);
    }

    public LatLng getLatLng() {
        return getPosition();
    }

    public void setPosition(LatLng position) {
        latitude = position.latitude;
        longitude = position.longitude;
    }

    public void setLatLng(LatLng latLng) {
        setPosition(latLng);
    }

    /**
     * An event can be animated to once it has a position.
     */
    public boolean isReady() {
        return latitude != 0 || longitude != 0;
    }

    public boolean isPlaced() {
        return isReady();
    }

    public long getDuration() {
        return duration > 0 ? duration : DEFAULT_DURATION;
    }

    public long getDefaultDuration() {
        return getDuration();
    }

    /**
     * Unplayed part of a cancelled step, 0 when the step has not been cut short.
     */
    public long getRemainingDuration() {
        return remainingDuration;
    }

    public long getAnimDuration() {
        return remainingDuration;
    }

    public void setRemainingDuration(long remainingDuration) {
        this.remainingDuration = remainingDuration;
    }

    public void setRemainingTime(long remainingTime) {
        setRemainingDuration(remainingTime);
    }

    public long getAnimationStartTime() {
        return animationStartTime;
    }

    public void setAnimationStartTime(long animationStartTime) {
        this.animationStartTime = animationStartTime;
    }

    public long getStartTime() {
        return animationStartTime;
    }

    public void setStartTime(long startTime) {
        setAnimationStartTime(startTime);
    }

    public Calendar getTime() {
        Calendar calendar = Calendar.getInstance();
        Date date = parse(time);
        if (date != null) {
            calendar.setTime(date);
        }
        return calendar;
    }

    public Calendar getCalendar() {
        return getTime();
    }

    public Date getUpdateTime() {
        Date date = parse(updateTime);
        return date != null ? date : getTime().getTime();
    }

    /**
     * Course reported for the next point, or -1 when the server sent none.
     */
    public float getBearingTo(CrewEvent next) {
        if (next == null || next.direction < 0) {
            return -1;
        }
        return next.direction;
    }

    public float bearingTo(CrewEvent next) {
        return getBearingTo(next);
    }

    public boolean hasSamePosition(CrewEvent other) {
        if (other == null) {
            return false;
        }
        float[] distance = new float[1];
        Location.distanceBetween(latitude, longitude, other.latitude, other.longitude, distance);
        // Closer than a metre counts as standing still.
        return distance[0] < 1f;
    }

    public boolean isSameLocation(CrewEvent other) {
        return hasSamePosition(other);
    }

    private static Date parse(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }
}
