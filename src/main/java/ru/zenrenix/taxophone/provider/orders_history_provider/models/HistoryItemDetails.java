package ru.zenrenix.taxophone.provider.orders_history_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * Details of a past order that the list does not show: the tariff (crew group) id and the car.
 */
public class HistoryItemDetails {

    @SerializedName("tariff_id")
    private int tariffId;

    @SerializedName("car_info")
    private String carInfo;

    public HistoryItemDetails() {
    }

    public HistoryItemDetails(int tariffId, String carInfo) {
        this.tariffId = tariffId;
        this.carInfo = carInfo;
    }

    public int getTariffId() {
        return tariffId;
    }

    public String getCarInfo() {
        return carInfo;
    }
}
