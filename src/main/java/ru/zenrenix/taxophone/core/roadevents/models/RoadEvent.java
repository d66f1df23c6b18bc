/*
 * Holds one road event as Gson reads it from the road_events list. The validity window is kept as
 * the raw server strings, and the start and end getters turn them into Date objects on every call.
 */
package ru.zenrenix.taxophone.core.roadevents.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Something on the road that drivers of special transport report for each other (a closure, an
 * accident...): where, what, and the time it is valid (yyyyMMddHHmmss, server time).
 */
@Keep
public class RoadEvent {
    private static final String TIME_FORMAT = "yyyyMMddHHmmss";

    @SerializedName("id")
    private int id;

    @SerializedName("type")
    private String type;

    @SerializedName("comment")
    private String comment;

    @SerializedName("lat")
    private double latitude;

    @SerializedName("lon")
    private double longitude;

    @SerializedName("start_time")
    private String startTime;

    @SerializedName("end_time")
    private String endTime;

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getComment() {
        return comment;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Date getStartTime() {
        return parse(startTime);
    }

    public Date getEndTime() {
        return parse(endTime);
    }

    /**
     * Gives null for an absent or unparseable time instead of throwing. It uses Locale.US so
     * digits parse the same on every device, reads the result in the device's default time zone,
     * and makes a new formatter per call because SimpleDateFormat has mutable state.
     */
    private static Date parse(String time) {
        if (time == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(time);
        } catch (ParseException e) {
            return null;
        }
    }
}
