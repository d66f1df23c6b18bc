package ru.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * A Google Pay token registered with the payment service. The service answers with the id of the
 * card the token stands for, and the payment is then created for that card. PaymentManager caches
 * it as JSON per order.
 */
@Keep
public class GpayTransaction {
    @SerializedName("card_id")
    private String cardId;

    public String getCardId() {
        return cardId;
    }
}
