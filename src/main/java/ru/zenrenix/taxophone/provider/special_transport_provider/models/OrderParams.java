package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * A special-transport service (work type): its attributes, the work duration in hours (0 while
 * not chosen, the default offered first when it may be edited) and the time zone of the place of
 * work, in hours from UTC.
 */
@Keep
public class OrderParams {
    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("requirements")
    private List<Requirement> requirements = new ArrayList<>();

    @SerializedName("duration")
    private int duration;

    @SerializedName("default_duration")
    private int defaultDuration;

    @SerializedName("is_duration_editable")
    private boolean durationEditable;

    @SerializedName("time_zone")
    private int timeZone;

    @SerializedName("is_prepaid")
    private boolean prepaid;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDefaultDuration() {
        return defaultDuration;
    }

    public boolean isDurationEditable() {
        return durationEditable;
    }

    /**
     * The chosen duration, or the default one while none is chosen.
     */
    public int getDurationHours() {
        return duration != 0 ? duration : defaultDuration;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(int timeZone) {
        this.timeZone = timeZone;
    }

    public boolean isPrepaid() {
        return prepaid;
    }
}
