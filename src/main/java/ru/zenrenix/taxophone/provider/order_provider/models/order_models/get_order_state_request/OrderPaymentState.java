/*
 * Maps the payment_state part of an order state reply: the total cost, the shares due in cash,
 * cashless, by card and from a limit, and flags for which non-cash ways the order allows. Gson
 * fills the fields from their JSON keys, and the class only reads them back.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import com.google.gson.annotations.SerializedName;

/**
 * How the cost of an order is split between the ways of paying, and which of them the order
 * allows.
 */
public class OrderPaymentState {
    /**
     * A key missing from the reply leaves its amount at 0.0 and its flag at false, so zero can
     * mean either "not sent" or a real zero share.
     */
    @SerializedName("total_amount")
    private double totalAmount;

    @SerializedName("cash_amount")
    private double cashAmount;

    @SerializedName("cashless_amount")
    private double cashlessAmount;

    @SerializedName("card_amount")
    private double cardAmount;

    @SerializedName("limit_amount")
    private double limitAmount;

    @SerializedName("cashless_enabled")
    private boolean cashlessEnabled;

    @SerializedName("card_enabled")
    private boolean cardEnabled;

    @SerializedName("limit_enabled")
    private boolean limitEnabled;

    public double getTotalAmount() {
        return totalAmount;
    }

    public double getCashAmount() {
        return cashAmount;
    }

    public double getCashlessAmount() {
        return cashlessAmount;
    }

    public double getCardAmount() {
        return cardAmount;
    }

    public double getLimitAmount() {
        return limitAmount;
    }

    public boolean isCashlessEnabled() {
        return cashlessEnabled;
    }

    public boolean isCardEnabled() {
        return cardEnabled;
    }

    public boolean isLimitEnabled() {
        return limitEnabled;
    }
}
