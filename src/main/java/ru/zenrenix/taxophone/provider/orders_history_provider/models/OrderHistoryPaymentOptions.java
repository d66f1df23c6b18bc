/*
 * Holds the "payment_options" object of a past order as Gson fills it; nothing here sets the
 * fields after that, and the getters only read them. A field the answer leaves out stays 0 for the
 * amounts and null for the two texts.
 */
package ru.zenrenix.taxophone.provider.orders_history_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * How a past order was paid: the fare, its parts by payment kind, and the trip time and distance
 * as display texts.
 */
public class OrderHistoryPaymentOptions {

    @SerializedName("cost")
    private double cost;

    @SerializedName("bonus_amount")
    private double bonusAmount;

    @SerializedName("cash_amount")
    private double cashAmount;

    @SerializedName("cashless_amount")
    private double cashlessAmount;

    @SerializedName("card_amount")
    private double cardAmount;

    /**
     * The trip time and distance arrive as ready texts and are handed on as they are, with no
     * parsing.
     */
    @SerializedName("trip_time")
    private String tripTime;

    @SerializedName("trip_distance")
    private String tripDistance;

    public double getCost() {
        return cost;
    }

    public double getBonusAmount() {
        return bonusAmount;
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

    public String getTripTime() {
        return tripTime;
    }

    public String getTripDistance() {
        return tripDistance;
    }
}
