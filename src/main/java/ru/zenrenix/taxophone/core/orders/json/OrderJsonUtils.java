package ru.zenrenix.taxophone.core.orders.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * Puts order options into request bodies.
 */
public class OrderJsonUtils {

    private OrderJsonUtils() {
    }

    /**
     * Adds the options under key as [{"id": .., "bool_value" | "num_value" | "str_value": ..}]
     * and returns the same object. With a crew group id only the options of that group are put,
     * and acceleration options only when asked for. Options without a value are skipped.
     */
    public static JsonObject putRequirements(JsonObject target, List<Requirement> requirements, String key,
                                             Integer crewGroupId, boolean withAcceleration) {
        if (target == null) {
            target = new JsonObject();
        }

        JsonArray array = new JsonArray();
        if (requirements != null) {
            for (Requirement requirement : requirements) {
                if (requirement == null || requirement.getValue() == null
                        || requirement.getValue().getValueType() == null
                        || (!withAcceleration && requirement.isAcceleration())
                        || (crewGroupId != null && !requirement.appliesTo(crewGroupId))) {
                    continue;
                }

                Requirement.Value value = requirement.getValue();
                JsonObject item = new JsonObject();
                item.addProperty("id", requirement.getRequirementId());
                switch (value.getValueType()) {
                    case BOOL:
                        item.addProperty("bool_value", value.getBooleanValue());
                        break;
                    case NUM:
                    case NUM_LIST:
                        item.addProperty("num_value", value.getDecimalValue());
                        break;
                    case ENUM:
                        item.addProperty("num_value", value.getTypeStrListValues().indexOf(value.getStringValue()));
                        break;
                    case STR:
                        item.addProperty("str_value", value.getStringValue());
                        break;
                }
                array.add(item);
            }
        }

        target.add(key, array);
        return target;
    }
}
