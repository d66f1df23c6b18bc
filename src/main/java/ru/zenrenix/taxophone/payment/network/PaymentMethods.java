package ru.zenrenix.taxophone.payment.network;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

import ru.zenrenix.taxophone.api.payment.PaymentApi;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.payment.cache.PaymentCache;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentMethod;

/**
 * Builds the card and Google Pay payment methods of the current choice and hands them to the
 * payment service.
 */
public class PaymentMethods {

    private static String currentOrderId() {
        long orderId = PaymentApiClient.getCurrentOrderId();
        return orderId != 0 ? String.valueOf(orderId) : null;
    }

    private static String gpayToken() {
        return PaymentManager.getInstance().getPaymentOptions().getCardToken();
    }

    /**
     * The selected saved card, for the current order.
     */
    public static PaymentCard getFirstPaymentCard() {
        return new PaymentCard(PaymentCache.getSelectedCardId(), currentOrderId());
    }

    /**
     * The selected saved card as the client's default, with no order.
     */
    public static PaymentCard getFourthPaymentCard() {
        return new PaymentCard(PaymentCache.getSelectedCardId(), null);
    }

    /**
     * The Google Pay token, with no order.
     */
    public static PaymentMethod getSecondPaymentMethod() {
        return new PaymentMethod(gpayToken(), null);
    }

    /**
     * The Google Pay token, for the current order.
     */
    public static PaymentMethod getThirdPaymentMethod() {
        return new PaymentMethod(gpayToken(), currentOrderId());
    }

    public static Boolean loadPaymentCard(PaymentCard card) throws IOException {
        JsonObject body = new Gson().toJsonTree(card).getAsJsonObject();
        PaymentApi.call((service, token) -> service.setOrderPaymentCard(token, body));
        return true;
    }

    public static Boolean loadCard(PaymentCard card) throws IOException {
        JsonObject body = new Gson().toJsonTree(card).getAsJsonObject();
        PaymentApi.call((service, token) -> service.setDefaultPaymentCard(token, body));
        return true;
    }

    /**
     * Registers the Google Pay token; the answer names the card the payment is then made with.
     */
    public static GpayTransaction getGpayTransaction(PaymentMethod method) throws IOException {
        JsonObject body = new Gson().toJsonTree(method).getAsJsonObject();
        JsonElement data = PaymentApi.call((service, token) -> service.createGpayTransaction(token, body));
        if (!data.isJsonObject()) {
            throw new IOException("no transaction");
        }
        return new Gson().fromJson(data, GpayTransaction.class);
    }
}
