package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * One machine of a special-transport request: its vehicle type (details), the chosen attribute
 * value and option, and the work interval the client sets on the time screen.
 */
@Keep
public class OrderExtra {
    @SerializedName("crew_type")
    public CrewType details;

    @SerializedName("value")
    public String value;

    @SerializedName("option")
    public String option;

    /**
     * Chosen in the app, sent with the order by SpecialTransportApi.
     */
    public transient Date startDate;
    public transient Date finishDate;

    public OrderExtra(CrewType details) {
        this.details = details;
    }
}
