package ru.zenrenix.taxophone.provider.crews_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.zenrenix.taxophone.address.model.AddressAfterCreating;

/**
 * Body of the available crews request: who orders, the route, when (yyyyMMddHHmmss), the comment
 * and the crew group. Unset fields are left out of the JSON.
 */
public class AvailableCrewInfoRequest {

    @SerializedName("client_id")
    public Integer clientId;

    @SerializedName("addresses")
    public List<AddressAfterCreating> addresses;

    @SerializedName("source_time")
    public String sourceTime;

    @SerializedName("source_time_is_now")
    public Boolean sourceTimeIsNow;

    @SerializedName("comment")
    public String comment;

    @SerializedName("crew_group_id")
    public Integer crewGroupId;
}
