package ru.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * A Google Pay payment method: the token Google Pay returned, for one order or, without an order
 * id, for the client.
 */
@Keep
public class PaymentMethod {
    @SerializedName("type")
    private final String type = "gpay";

    @SerializedName("token")
    private final String token;

    @SerializedName("order_id")
    private final String orderId;

    public PaymentMethod(String token, String orderId) {
        this.token = token;
        this.orderId = orderId;
    }
}
