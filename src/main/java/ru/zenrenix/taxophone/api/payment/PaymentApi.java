package ru.zenrenix.taxophone.api.payment;

import androidx.core.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import ru.zenrenix.taxophone.core.order.data.TaxiCallerApi;
import ru.zenrenix.taxophone.core.app.AppRepository;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardBinding;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.SavedCard;

/**
 * The company's payment service, under the same base URL and host rewriting as the other company
 * calls. Order payments use JSON:API bodies and are returned as they come (PaymentApiClient reads
 * them, null when the request itself failed). The card calls answer in the company envelope
 * {"code", "descr", "data"}, code 0 being success; they are static and throw IOException on any
 * failure. Every request carries the session token in the Authorization header.
 */
public class PaymentApi {
    private static final long CARDS_POLL_PERIOD_MS = 2000L;

    private static PaymentApi instance;

    private final Service service;

    public interface Service {
        @GET("get_payment")
        Call<JsonObject> getPayment(@Header("Authorization") String token, @Query("payment_id") String paymentId);

        @POST("confirm_payment")
        Call<JsonObject> confirmPayment(@Header("Authorization") String token, @Query("payment_id") String paymentId,
                                        @Body JsonObject body);

        @GET("get_order_payment")
        Call<JsonObject> getOrderPayment(@Header("Authorization") String token, @Query("order_id") String orderId);

        @POST("create_payment")
        Call<JsonObject> createPayment(@Header("Idempotency-Key") String idempotencyKey,
                                       @Header("Authorization") String token, @Body JsonObject body);

        @POST("create_payment_v2")
        Call<JsonObject> createPaymentV2(@Header("Idempotency-Key") String idempotencyKey,
                                         @Header("Authorization") String token, @Body JsonObject body);

        @POST("confirm_card")
        Call<JsonObject> confirmCard(@Header("Authorization") String token, @Body JsonObject body);

        @POST("bind_card")
        Call<JsonObject> bindCard(@Header("Authorization") String token, @Body JsonObject body);

        @POST("request_card_binding")
        Call<JsonObject> requestBinding(@Header("Authorization") String token, @Body JsonObject body);

        @GET("get_cards")
        Call<JsonObject> getCards(@Header("Authorization") String token, @Query("all") boolean allCards);

        @GET("get_payment_token")
        Call<JsonObject> getPaymentToken(@Header("Authorization") String token);

        @POST("set_order_payment_amounts")
        Call<JsonObject> setOrderPaymentAmounts(@Header("Authorization") String token, @Body JsonObject body);

        @POST("set_order_payment_card")
        Call<JsonObject> setOrderPaymentCard(@Header("Authorization") String token, @Body JsonObject body);

        @POST("set_default_payment_card")
        Call<JsonObject> setDefaultPaymentCard(@Header("Authorization") String token, @Body JsonObject body);

        @POST("create_gpay_transaction")
        Call<JsonObject> createGpayTransaction(@Header("Authorization") String token, @Body JsonObject body);
    }

    private PaymentApi() {
        service = TaxiCallerApi.Client.create(Service.class, 60);
    }

    public static synchronized PaymentApi getInstance() {
        if (instance == null) {
            instance = new PaymentApi();
        }
        return instance;
    }

    private static String token() {
        return AppRepository.getInstance().getToken();
    }

    /**
     * Null when the request could not be made; an HTTP error still comes back as a Response.
     */
    private Response<JsonObject> run(Call<JsonObject> call) {
        try {
            return call.execute();
        } catch (IOException | RuntimeException e) {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    public Response<JsonObject> getPayment(String token, String paymentId) {
        return run(service.getPayment(token, paymentId));
    }

    public Response<JsonObject> confirmPayment(String token, String paymentId, JsonObject body) {
        return run(service.confirmPayment(token, paymentId, body));
    }

    public Response<JsonObject> getOrderPayment(String token, String orderId) {
        return run(service.getOrderPayment(token, orderId));
    }

    public Response<JsonObject> createPayment(String idempotencyKey, String token, JsonObject body) {
        return run(service.createPayment(idempotencyKey, token, body));
    }

    public Response<JsonObject> createPaymentV2(String idempotencyKey, String token, JsonObject body) {
        return run(service.createPaymentV2(idempotencyKey, token, body));
    }

    /**
     * Runs a company-envelope call and returns its "data" (JsonNull when there is none).
     */
    public static JsonElement execute(Call<JsonObject> call) throws IOException {
        return TaxiCallerApi.Client.execute(call);
    }

    /**
     * Executes one of the calls of the service with the session token.
     */
    public static JsonElement call(ServiceCall serviceCall) throws IOException {
        return execute(serviceCall.create(getInstance().service, token()));
    }

    public interface ServiceCall {
        Call<JsonObject> create(Service service, String token);
    }

    /**
     * Removes a saved card; true when the service confirms the removal.
     */
    public static Boolean confirmCard(String cardId) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("card_id", cardId);
        call((service, token) -> service.confirmCard(token, body));
        return true;
    }

    /**
     * Binds the card entered in the app to the client's account.
     */
    public static SavedCard bindCard(CardForGate card, String clientInfoId) throws IOException {
        JsonObject body = new Gson().toJsonTree(card).getAsJsonObject();
        body.addProperty("client_id", clientInfoId);
        JsonElement data = call((service, token) -> service.bindCard(token, body));
        return data.isJsonObject() ? new Gson().fromJson(data, SavedCard.class) : null;
    }

    /**
     * Starts binding a card. The service either binds it at once (a SavedCard) or asks for an
     * authorisation first (the card back with authorization_id, _path and _type).
     */
    public static CardBinding requestBinding(CardForGate card) throws IOException {
        JsonObject body = new Gson().toJsonTree(card).getAsJsonObject();
        JsonElement data = call((service, token) -> service.requestBinding(token, body));
        if (!data.isJsonObject()) {
            return null;
        }
        JsonObject object = data.getAsJsonObject();
        if (object.has("id")) {
            return new Gson().fromJson(object, SavedCard.class);
        }
        card.setAuthorizationId(string(object, "authorization_id"));
        card.setAuthorizationPath(string(object, "authorization_path"));
        card.setAuthorizationType(string(object, "authorization_type"));
        return card;
    }

    public static List<SavedCard> fetchCards(boolean allCards) throws IOException {
        JsonElement data = call((service, token) -> service.getCards(token, allCards));
        JsonElement cards = data.isJsonObject() ? data.getAsJsonObject().get("cards") : data;
        if (cards == null || !cards.isJsonArray()) {
            return new ArrayList<>();
        }
        List<SavedCard> list = new Gson().fromJson(cards, new TypeToken<ArrayList<SavedCard>>() {
        }.getType());
        return list != null ? list : new ArrayList<>();
    }

    /**
     * Asks for the card list until its size differs from currentCount (a card was added on the
     * bank's page) or timeoutMs pass. Returns the last list and whether it changed.
     */
    public static Pair<List<SavedCard>, Boolean> waitForCards(int currentCount, long timeoutMs) throws IOException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        List<SavedCard> cards = fetchCards(false);
        while (cards.size() == currentCount && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(CARDS_POLL_PERIOD_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
            cards = fetchCards(false);
        }
        return new Pair<>(cards, cards.size() != currentCount);
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
