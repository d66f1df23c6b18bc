package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import com.google.gson.annotations.SerializedName;

/**
 * The client's rating (1 to 5, 0 when not rated) and comment for a finished order.
 */
public class OrderFeedback {

    @SerializedName("rating")
    private int rating;

    @SerializedName("comment")
    private String comment;

    public int getRating() {
        return rating;
    }

    public String getComment() {
        return comment;
    }
}
