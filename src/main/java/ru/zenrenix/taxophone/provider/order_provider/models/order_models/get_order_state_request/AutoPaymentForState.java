package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import com.google.gson.annotations.SerializedName;

/**
 * The automatic card payment of an order (auto_payment of get_order_state): the payment status and
 * the status of the amount held on the card ("success", "failed", "waiting_confirm"...).
 */
public class AutoPaymentForState {
    @SerializedName("status")
    private String status;

    @SerializedName("hold_status")
    private String holdStatus;

    public String getStatus() {
        return status;
    }

    public String getHoldStatus() {
        return holdStatus;
    }
}
