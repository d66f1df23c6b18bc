package ru.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * A saved card chosen to pay with, for one order or, without an order id, as the client's default.
 */
@Keep
public class PaymentCard {
    @SerializedName("card_id")
    private final String cardId;

    @SerializedName("order_id")
    private final String orderId;

    public PaymentCard(String cardId, String orderId) {
        this.cardId = cardId;
        this.orderId = orderId;
    }
}
