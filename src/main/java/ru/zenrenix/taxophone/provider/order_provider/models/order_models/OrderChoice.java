package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import androidx.annotation.StringRes;

import com.google.gson.annotations.SerializedName;

/**
 * One of the remarks a client can pick when rating a trip ("good music", "bad driving"...),
 * identified by the string resource of its text. Two choices are equal when their texts are.
 */
public class OrderChoice {
    @SerializedName("text_res")
    private final int textRes;

    @SerializedName("selected")
    private boolean selected;

    public OrderChoice(@StringRes int textRes) {
        this.textRes = textRes;
    }

    @StringRes
    public int getTextRes() {
        return textRes;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OrderChoice && ((OrderChoice) o).textRes == textRes;
    }

    @Override
    public int hashCode() {
        return textRes;
    }
}
