/*
 * Asks the payment service for the client's payment token through PaymentApi.call and returns the
 * "token" string from the JSON answer.
 */
package ru.zenrenix.taxophone.modules.payment.core.api;

import com.google.gson.JsonElement;

import java.io.IOException;

import ru.zenrenix.taxophone.api.payment.PaymentApi;

/**
 * Fetches the client's token for the payment service.
 */
public class PaymentTokenApi {

    public static String fetchToken() throws IOException {
        JsonElement data = PaymentApi.call((service, token) -> service.getPaymentToken(token));
        // A non-object answer, a missing key and a JSON null all end in the same IOException, so
        // callers never receive null.
        JsonElement value = data.isJsonObject() ? data.getAsJsonObject().get("token") : null;
        if (value == null || value.isJsonNull()) {
            throw new IOException("no payment token");
        }
        return value.getAsString();
    }
}
