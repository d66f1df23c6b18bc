/*
 * Holds the server's reply to creating an order bundle, read by Gson through the SerializedName
 * keys. isResultSuccess tells whether creation worked, and getOrderBundleId gives the new bundle's
 * id.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * The answer to create_order_bundle: whether the bundle was created and its id.
 */
@Keep
public class CreateOrderBundleResponse {
    @SerializedName("result")
    private boolean resultSuccess;

    /**
     * Stays 0 when the reply carries no order_bundle_id.
     */
    @SerializedName("order_bundle_id")
    private long orderBundleId;

    public CreateOrderBundleResponse(boolean resultSuccess, long orderBundleId) {
        this.resultSuccess = resultSuccess;
        this.orderBundleId = orderBundleId;
    }

    public boolean isResultSuccess() {
        return resultSuccess;
    }

    public long getOrderBundleId() {
        return orderBundleId;
    }
}
