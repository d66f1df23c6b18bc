/*
 * Models one catalogue option as Gson reads it, with a nested Value that holds a field for each
 * kind of value. Copies made through the copy constructors get their own Value, so a choice made
 * on the copy stays out of the catalogue entry. Equality and hashing use only the requirement id,
 * so copies with different chosen values still count as equal. appliesTo filters options by crew
 * group.
 */
package ru.zenrenix.taxophone.provider.requirements_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * An order option (requirement / attribute) from the server catalogue, such as a child seat or a
 * number of passengers. The value holds its type, the allowed values and the value chosen now.
 */
public class Requirement {

    /**
     * A "type" string outside these names leaves valueType null.
     */
    public enum ValueType {
        @SerializedName("bool")
        BOOL,
        @SerializedName("num")
        NUM,
        @SerializedName("num_list")
        NUM_LIST,
        @SerializedName("enum")
        ENUM,
        @SerializedName("str")
        STR
    }

    public static class Value {

        @SerializedName("type")
        private ValueType valueType;

        @SerializedName("bool_value")
        private boolean booleanValue;

        @SerializedName("num_value")
        private double decimalValue;

        @SerializedName("str_value")
        private String stringValue;

        @SerializedName("is_decimal")
        private boolean decimal;

        @SerializedName("num_list_values")
        private List<Double> numListValues;

        @SerializedName("str_list_values")
        private List<String> strListValues;

        /**
         * Defaults to true when the answer has no "show_in_order" key, because the field
         * initialiser runs before Gson fills the fields.
         */
        @SerializedName("show_in_order")
        private boolean showAttr = true;

        public Value() {
        }

        /**
         * The scalar fields are copied. The two list fields point to the same lists as in the
         * source, so changes made to a list are seen by both values.
         */
        public Value(Value other) {
            valueType = other.valueType;
            booleanValue = other.booleanValue;
            decimalValue = other.decimalValue;
            stringValue = other.stringValue;
            decimal = other.decimal;
            numListValues = other.numListValues;
            strListValues = other.strListValues;
            showAttr = other.showAttr;
        }

        public ValueType getValueType() {
            return valueType;
        }

        public boolean getBooleanValue() {
            return booleanValue;
        }

        public double getDecimalValue() {
            return decimalValue;
        }

        /**
         * The cast truncates toward zero: 2.9 gives 2 and -1.5 gives -1.
         */
        public long getNumberValue() {
            return (long) decimalValue;
        }

        public boolean isDecimalValue() {
            return decimal;
        }

        public String getStringValue() {
            return stringValue;
        }

        public List<Double> getTypeNumListValues() {
            // A missing list gives a new empty list on each call, so anything added to it is not
            // kept.
            return numListValues != null ? numListValues : new ArrayList<>();
        }

        public List<String> getTypeStrListValues() {
            return strListValues != null ? strListValues : new ArrayList<>();
        }

        public boolean isNeedToShowAttr() {
            return showAttr;
        }

        /**
         * Takes the chosen value: a number for NUM and NUM_LIST, the text for STR and the item text
         * for ENUM.
         */
        public void setCurrentValue(Object value) {
            // The branch is chosen by the value's runtime type: an Integer 3 sets decimalValue to
            // 3.0, and a Boolean sets booleanValue. Anything else is stored as text through
            // toString. A null clears stringValue and leaves the number and the flag as they were.
            if (value instanceof Number) {
                decimalValue = ((Number) value).doubleValue();
            } else if (value instanceof Boolean) {
                booleanValue = (Boolean) value;
            } else {
                stringValue = value != null ? value.toString() : null;
            }
        }
    }

    @SerializedName("id")
    private int requirementId;

    @SerializedName("name")
    private String name;

    @SerializedName("is_acceleration")
    private boolean acceleration;

    @SerializedName("order")
    private int sortOrder;

    // The crew groups the option applies to; empty means every crew group.
    @SerializedName("crew_group_ids")
    private List<Integer> crewGroupIds;

    @SerializedName("value")
    private Value value;

    public Requirement() {
    }

    /**
     * A copy with its own value, so changing the copy leaves the catalogue entry as it was.
     */
    public Requirement(Requirement other) {
        requirementId = other.requirementId;
        name = other.name;
        acceleration = other.acceleration;
        sortOrder = other.sortOrder;
        // The crew group list is shared with the source rather than copied; only the value gets
        // its own instance.
        crewGroupIds = other.crewGroupIds;
        value = other.value != null ? new Value(other.value) : null;
    }

    public int getRequirementId() {
        return requirementId;
    }

    public String getName() {
        // Never returns null, so callers can display or compare the name without a check.
        return name != null ? name : "";
    }

    public boolean isAcceleration() {
        return acceleration;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public Value getValue() {
        return value;
    }

    public boolean appliesTo(Integer crewGroupId) {
        // A null group id matches only when the list itself holds null; with a null or empty list
        // every group matches.
        return crewGroupIds == null || crewGroupIds.isEmpty() || crewGroupIds.contains(crewGroupId);
    }

    /**
     * This overload and the Object override both compare only the id. That keeps them consistent
     * with hashCode, so hash sets and lookups treat any two entries with the same id as one.
     */
    public boolean equals(Requirement other) {
        return other != null && requirementId == other.requirementId;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Requirement && equals((Requirement) obj);
    }

    @Override
    public int hashCode() {
        return Objects.hash(requirementId);
    }
}
