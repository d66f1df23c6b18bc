/*
 * Builds one JSON body holding the current order id and the client's chosen split of the cost,
 * then posts it through PaymentApi.call. Any IOException from the call reaches the caller
 * unchanged.
 */
package ru.zenrenix.taxophone.payment.network;

import com.google.gson.JsonObject;

import java.io.IOException;

import ru.zenrenix.taxophone.api.payment.PaymentApi;

/**
 * Sends the client's split of the current order's cost to the payment service.
 */
public class PaymentRequests {

    public static void updateAmounts(double limit, double cash, double cashless, double card,
                                     boolean useBonuses) throws IOException {
        JsonObject body = new JsonObject();
        // The order id is read from PaymentApiClient at send time, so the amounts go to whichever
        // order is current at that moment.
        body.addProperty("order_id", PaymentApiClient.getCurrentOrderId());
        body.addProperty("limit_amount", limit);
        body.addProperty("cash_amount", cash);
        body.addProperty("cashless_amount", cashless);
        body.addProperty("card_amount", card);
        body.addProperty("use_bonuses", useBonuses);
        PaymentApi.call((service, token) -> service.setOrderPaymentAmounts(token, body));
    }
}
