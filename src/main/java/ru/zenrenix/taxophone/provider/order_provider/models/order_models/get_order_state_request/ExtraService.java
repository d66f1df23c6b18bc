package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * One requirement (extra service) of an order as the server reports it: the requirement id and
 * the value of the kind the requirement takes.
 */
public class ExtraService {

    @SerializedName("id")
    private int id;

    @SerializedName("bool_value")
    private Boolean boolValue;

    @SerializedName("num_value")
    private Double numValue;

    @SerializedName("str_value")
    private String strValue;

    public int getId() {
        return id;
    }

    public Boolean getBoolValue() {
        return boolValue;
    }

    public Double getNumValue() {
        return numValue;
    }

    public String getStrValue() {
        return strValue;
    }

    /**
     * The catalog requirement with this service's id, or null when the catalog has none.
     */
    public Requirement findRequirement(List<Requirement> requirements) {
        if (requirements == null) {
            return null;
        }
        for (Requirement requirement : requirements) {
            if (requirement != null && requirement.getRequirementId() == id) {
                return requirement;
            }
        }
        return null;
    }
}
