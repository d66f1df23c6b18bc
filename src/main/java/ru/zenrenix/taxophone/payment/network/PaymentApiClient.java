/*
 * Wraps PaymentApi calls for order payments: creating a payment through two endpoint variants,
 * fetching one by id or by order, confirming with a code, and polling until a payment leaves the
 * pending state. Each call reads the auth token from AppRepository, sends the request
 * synchronously, and turns a successful JSON body into a PaymentStatus through parsePayment, which
 * hands the work to PaymentDeserializer. A null or unsuccessful response, or a logged parse error,
 * ends in a bare IOException. pollPaymentStatus chains PaymentCacheUpdater so the cached payment
 * id follows each status.
 */
package ru.zenrenix.taxophone.payment.network;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.reactivex.Single;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.payment.PaymentApi;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.payment.cache.PaymentConfig;
import ru.zenrenix.taxophone.core.app.AppRepository;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentStatus;

public class PaymentApiClient {
    public static PaymentStatus getPaymentStatus(String paymentId) throws IOException {
        String token = AppRepository.getInstance().getToken();
        Response<JsonObject> response = PaymentApi.getInstance().getPayment(token, paymentId);
        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();
            try {
                PaymentStatus status = parsePayment(body);
                // While the server reports pending, the method sleeps 10 s on the calling thread
                // and calls itself again with the returned id, so it blocks until the payment
                // settles; for example, three pending answers mean about 30 s of waiting and three
                // nested calls.
                if (status.isPending()) {
                    Thread.sleep(10000L);
                    return getPaymentStatus(status.getId());
                }
                if (status.isFailed()) {
                    // This IOException is not one of the caught types, so a failed payment goes
                    // straight to the caller.
                    throw new IOException();
                }
                return status;
            } catch (JsonParseException | IllegalStateException | InterruptedException e) {
                // Parse errors and an interrupted sleep are only logged; control then falls
                // through to the final IOException.
                Logger.getInstance().logException(e);
            }
        }
        throw new IOException();
    }

    public static Single<PaymentStatus> pollPaymentStatus(PaymentStatus initial) {
        // The first map caches or clears the payment id for the current order. The 3 s delay then
        // runs on RxJava's default computation scheduler, and the blocking getPaymentStatus call
        // in the next map runs there too.
        return Single.just(initial)
                .map(s -> (PaymentStatus) PaymentCacheUpdater.INSTANCE.apply(s))
                .delay(3000L, TimeUnit.MILLISECONDS)
                .map(s -> {
                    // A completed status is passed through without another request; any other
                    // state, failed included, is fetched again.
                    if (!s.isCompleted()) {
                        return getPaymentStatus(s.getId());
                    }
                    return s;
                });
    }

    public static PaymentStatus confirmPayment(String paymentId, String code) throws IOException {
        String token = AppRepository.getInstance().getToken();
        Response<JsonObject> response = PaymentApi.getInstance().confirmPayment(token, paymentId, buildConfirmBody(code));
        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();
            try {
                return parsePayment(body);
            } catch (JsonParseException | IllegalStateException e) {
                Logger.getInstance().logException(e);
            }
        }
        throw new IOException();
    }

    static long getCurrentOrderId() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        // Returns 0 when there is no current order, so the cache then writes under order id 0.
        return order != null ? order.getOrderId() : 0L;
    }

    public static PaymentStatus fetchPaymentForOrder(Order order, boolean strict) throws IOException {
        String token = AppRepository.getInstance().getToken();
        // order must not be null, since its id is read to build the request.
        Response<JsonObject> response = PaymentApi.getInstance().getOrderPayment(token, String.valueOf(order.getOrderId()));
        if (response != null) {
            if (response.isSuccessful()) {
                JsonObject body = response.body();
                try {
                    return parsePayment(body);
                } catch (JsonParseException | IllegalStateException e) {
                    Logger.getInstance().logException(e);
                }
            } else if (!strict) {
                int code = response.code();
                String msg = response.message();
                if (code == 404 && msg.equalsIgnoreCase("Not Found")) {
                    return PaymentStatus.notFound();
                }
            }
        }
        throw new IOException();
    }

    private static JsonObject buildConfirmBody(String code) {
        JsonObject body = new JsonObject();
        JsonObject meta = new JsonObject();
        // Produces {"meta":{"confirm_code":code}}.
        meta.addProperty("confirm_code", code);
        body.add("meta", meta);
        return body;
    }

    private static JsonObject buildPaymentBody(double amount) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        JsonObject body = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject attrs = new JsonObject();
        String orderId = order != null ? String.valueOf(order.getOrderId()) : null;
        String accountId = OrderManager.getInstance().getAccountId();
        // The amount is sent as a string, so 150.5 becomes "150.5" and 150 becomes "150.0";
        // order_id is a JSON null when there is no current order.
        attrs.addProperty("amount", Double.toString(amount));
        attrs.addProperty("currency", PaymentConfig.getCurrency());
        attrs.addProperty("description", "");
        attrs.addProperty("order_id", orderId);
        attrs.addProperty("account_id", accountId);
        data.addProperty("type", "order_payments");
        data.add("attributes", attrs);
        body.add("data", data);
        return body;
    }

    public static PaymentStatus createPayment(String idempotencyKey, double amount) throws IOException {
        String token = AppRepository.getInstance().getToken();
        Response<JsonObject> response = PaymentApi.getInstance().createPayment(idempotencyKey, token, buildPaymentBody(amount));
        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();
            try {
                return parsePayment(body);
            } catch (JsonParseException | IllegalStateException e) {
                Logger.getInstance().logException(e);
            }
        }
        throw new IOException();
    }

    private static PaymentStatus parsePayment(JsonObject json) throws JsonParseException, IllegalStateException {
        // A new Gson is built on each call; the registered adapter means PaymentDeserializer alone
        // decides how the body maps to PaymentStatus.
        return new GsonBuilder()
                .registerTypeAdapter(PaymentStatus.class, new PaymentDeserializer())
                .excludeFieldsWithModifiers(16, 128, 8)
                .create()
                .fromJson(json, PaymentStatus.class);
    }

    public static PaymentStatus createPaymentV2(String idempotencyKey, double amount) throws IOException {
        String token = AppRepository.getInstance().getToken();
        // Same body and error handling as createPayment; only the PaymentApi endpoint differs.
        Response<JsonObject> response = PaymentApi.getInstance().createPaymentV2(idempotencyKey, token, buildPaymentBody(amount));
        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();
            try {
                return parsePayment(body);
            } catch (JsonParseException | IllegalStateException e) {
                Logger.getInstance().logException(e);
            }
        }
        throw new IOException();
    }
}
