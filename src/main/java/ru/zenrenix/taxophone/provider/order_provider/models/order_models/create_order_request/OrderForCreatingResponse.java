package ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request;

import com.google.gson.annotations.SerializedName;

/**
 * The answer to an order creation: the server code (0 is success), its text and the id of the
 * new order.
 */
public class OrderForCreatingResponse {

    @SerializedName("code")
    private int code = -1;

    @SerializedName("descr")
    private String description;

    @SerializedName("order_id")
    private Long orderId;

    public OrderForCreatingResponse() {
    }

    public OrderForCreatingResponse(int code, String description, Long orderId) {
        this.code = code;
        this.description = description;
        this.orderId = orderId;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public Long getOrderId() {
        return orderId;
    }

    public String getDescription() {
        return description;
    }
}
