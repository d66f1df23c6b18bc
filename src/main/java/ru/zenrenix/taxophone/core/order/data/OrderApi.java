/*
 * Builds the JSON bodies for the order endpoints from OrderManager, CrewManager, PaymentManager
 * and the other singletons, and sends them through the Retrofit Service that service() creates
 * once. Most calls go through execute, which unwraps the data part. createOrder reads the envelope
 * itself, so a refusal is returned rather than thrown. requestPending is raised around createOrder
 * and every send, and isRequestAllowed and isOrderAllowed read it. lastRequestKey remembers the
 * details last sent by updateOrder. saveOrderState and loadPreliminaryInfo refresh lastSyncTime,
 * which the sync checks compare with the clock, and orderStates holds the kept state JSON by order
 * id.
 */
package ru.zenrenix.taxophone.core.order.data;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import ru.zenrenix.taxophone.address.model.AddressAfterCreating;
import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.client.ClientInfoProvider;
import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.core.orders.json.OrderJsonUtils;
import ru.zenrenix.taxophone.core.preferences.PreferenceStore;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.AllCrewsType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDetails;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderStateData;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.referral.ReferralManager;
import ru.zenrenix.taxophone.settings.GroupManager;
import ru.zenrenix.taxophone.view.view.order_edit_state.MapPoint;

/**
 * The company backend calls for creating, editing and cancelling orders, their cost and route,
 * and the order catalogues (crew types, options). Every answer is {"code", "descr", "data"},
 * code 0 being success. The object also keeps what it learned about the orders: their last
 * states, the options saved per order, and whether a request is under way.
 */
public class OrderApi {

    /**
     * The backend endpoints under the company base URL.
     */
    public interface Service {

        /**
         * Each call carries the client's phone and the section key, either as query parameters or
         * inside the JSON body. The answer is the raw envelope, which execute or createOrder
         * unpacks.
         */
        @GET("get_crew_types")
        Call<JsonObject> getCrewTypes(@Query("phone") String phone, @Query("tm_key") String section);

        @GET("get_requirements")
        Call<JsonObject> getRequirements(@Query("phone") String phone, @Query("tm_key") String section);

        @POST("calc_order_cost")
        Call<JsonObject> calcOrderCost(@Query("phone") String phone, @Query("tm_key") String section,
                                       @Body JsonObject request);

        @GET("get_order_cost")
        Call<JsonObject> getOrderCost(@Query("phone") String phone, @Query("tm_key") String section,
                                      @Query("order_id") long orderId);

        @POST("create_order")
        Call<JsonObject> createOrder(@Body JsonObject order);

        @POST("update_order")
        Call<JsonObject> updateOrder(@Body JsonObject order);

        @POST("save_order")
        Call<JsonObject> saveOrder(@Body JsonObject order);

        @POST("cancel_order")
        Call<JsonObject> cancelOrder(@Body JsonObject body);

        @GET("get_order_route")
        Call<JsonObject> getOrderRoute(@Query("phone") String phone, @Query("tm_key") String section,
                                       @Query("order_id") long orderId);

        @POST("set_order_requirements")
        Call<JsonObject> setOrderRequirements(@Body JsonObject body);
    }

    /**
     * Built lazily by service() and then shared by every OrderApi instance, because the field is
     * static.
     */
    private static Service service;

    // Answers older than this count as stale, so the order state has to be synced again.
    private static final long SYNC_INTERVAL_MS = 30000L;

    /**
     * A ConcurrentHashMap, so saveOrderState and loadOrderJson can run on different threads. Keys
     * are order ids, and a newer state replaces the older one.
     */
    private final Map<Long, JsonObject> orderStates = new ConcurrentHashMap<>();
    /**
     * These fields are volatile, so a value written on one thread is seen on the others without
     * locking.
     */
    private volatile boolean requestPending;
    private volatile String lastRequestKey;
    private volatile long lastSyncTime;

    public static synchronized Service service() {
        // synchronized keeps two threads from building two services on first use.
        if (service == null) {
            service = TaxiCallerApi.Client.create(Service.class, 30);
        }
        return service;
    }

    /**
     * Runs the call and returns the answer's "data". A failed call, an empty body or a non-zero
     * code throws IOException with the server text.
     */
    public static JsonElement execute(Call<JsonObject> call) throws IOException {
        Response<JsonObject> response = call.execute();
        JsonObject body = response.body();
        // An HTTP error or an empty body throws with the status, for example "HTTP 500".
        if (!response.isSuccessful() || body == null) {
            throw new IOException("HTTP " + response.code());
        }
        // A missing code counts as -1, so an envelope without a code is treated as a failure.
        // Example: {"code": 5, "descr": null} throws IOException("5"), and {"code": 5, "descr":
        // "busy"} throws IOException("busy").
        int code = body.has("code") ? body.get("code").getAsInt() : -1;
        if (code != 0) {
            throw new IOException(body.has("descr") && !body.get("descr").isJsonNull()
                    ? body.get("descr").getAsString() : String.valueOf(code));
        }
        // A success without data returns JsonNull rather than null, so callers can call
        // isJsonObject without checking for null.
        return body.has("data") ? body.get("data") : JsonNull.INSTANCE;
    }

    static Gson gson() {
        // Same exclusions as the other order requests: final, transient and static fields stay out.
        return new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
    }

    /**
     * The tm_key sent with most requests is GroupManager's active section, read at the moment each
     * body is built.
     */
    private static String section() {
        return GroupManager.getInstance().getActiveSectionName();
    }

    /**
     * Sends the draft as a new order. A server refusal comes back as an unsuccessful response
     * with its code and text; only a failed connection throws.
     */
    public OrderForCreatingResponse createOrder(String phone, OrderDraft draft) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("phone", phone);
        body.addProperty("tm_key", section());
        if (draft.getRequestId() != null) {
            // request_id is sent only when the draft has one, in the form its toString gives.
            body.addProperty("request_id", draft.getRequestId().toString());
        }
        body.add("addresses", toAddresses(draft.getAddresses()));
        body.addProperty("source_time_is_now", draft.isSourceTimeNow());
        // The time is written as digits only, from year to second with no separators, in the
        // device's time zone. Locale.ENGLISH keeps the digits Latin whatever language the app runs
        // in.
        body.addProperty("source_time", new java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.ENGLISH)
                .format(draft.getSourceTime()));
        body.addProperty("comment", draft.getComment());
        body.addProperty("flight_number", draft.getFlightNumber());
        // A null or empty draft phone leaves phone_to_dial out rather than sending it empty.
        if (!TextUtils.isEmpty(draft.getPhone())) {
            body.addProperty("phone_to_dial", draft.getPhone());
        }
        if (draft.getCrew() != null) {
            body.addProperty("crew_id", draft.getCrew().getId());
        }
        if (ClientInfoProvider.getInstance().getClientInfo() != null) {
            body.addProperty("client_id", ClientInfoProvider.getInstance().getClientInfo().getId());
        }
        CrewType crewType = CrewManager.getInstance().getSelectedCrewType();
        // The group and options are sent only for a concrete crew type. With no type, or with the
        // all-crews choice, the body has neither crew_group_id nor attribute_values.
        if (crewType != null && !(crewType instanceof AllCrewsType)) {
            body.addProperty("crew_group_id", crewType.getGroupId());
            OrderJsonUtils.putRequirements(body,
                    RequirementsManager.getInstance().getSelectedRequirements(crewType, true, true),
                    "attribute_values", null, true);
        }
        body.addProperty("payment_type", PaymentManager.getInstance().getPaymentOptions().getPaymentType());
        body.addProperty("card_id", PaymentManager.getInstance().getPaymentOptions().getPaymentCardId());
        body.addProperty("use_bonus", PaymentManager.getInstance().getPaymentOptions().isAutoPaymentEnabled());
        body.addProperty("bonus_sum", PaymentManager.getInstance().getBonusValue()); // 0: as much as possible
        body.addProperty("promo_code", ReferralManager.getInstance().getPromoCode());

        // requestPending is raised only around the network call and cleared in finally even when
        // the call throws, so isRequestAllowed turns true again after a failure.
        requestPending = true;
        try {
            Response<JsonObject> response = service().createOrder(body).execute();
            JsonObject answer = response.body();
            if (!response.isSuccessful() || answer == null) {
                throw new IOException("HTTP " + response.code());
            }
            // The envelope is read here instead of through execute. A non-zero code comes back
            // with descr and a null order id, and order_id is read only for code 0 with an object
            // in data.
            int code = answer.has("code") ? answer.get("code").getAsInt() : -1;
            String descr = answer.has("descr") && !answer.get("descr").isJsonNull() ? answer.get("descr").getAsString() : null;
            Long orderId = null;
            if (code == 0 && answer.has("data") && answer.get("data").isJsonObject()
                    && answer.getAsJsonObject("data").has("order_id")) {
                orderId = answer.getAsJsonObject("data").get("order_id").getAsLong();
            }
            return new OrderForCreatingResponse(code, descr, orderId);
        } finally {
            requestPending = false;
        }
    }

    /**
     * Sends the edits made to the order (the details OrderManager holds for it).
     */
    public void updateOrder(Order order) throws IOException {
        if (order == null) {
            throw new IOException("no order");
        }
        JsonObject body = orderBody(order);
        // The edited fields come from OrderManager's order state; from the Order argument only the
        // id is used. Without details, only phone, section and order id are sent.
        OrderDetails details = OrderManager.getInstance().getOrderState();
        if (details != null) {
            body.add("addresses", toAddresses(details.getAddresses()));
            body.addProperty("phone_to_dial", details.getPhone());
            body.addProperty("comment", details.getComment());
            body.addProperty("crew_group_id", details.getCrewGroupId());
        }
        send(service().updateOrder(body));
        // lastRequestKey is updated only after send returns, so after a failed update
        // isOrderAllowed still lets the same details be sent again.
        if (details != null) {
            lastRequestKey = details.getRequestKey();
        }
    }

    /**
     * Stores the order as the client sees it now (its phone, comment and route).
     */
    public void saveOrder(Order order) throws IOException {
        if (order == null) {
            throw new IOException("no order");
        }
        JsonObject body = orderBody(order);
        // Unlike updateOrder, the route and comment come from the Order itself, and only the phone
        // comes from the order details.
        body.add("addresses", toAddresses(order.getStops()));
        body.addProperty("comment", order.getComment());
        OrderDetails details = OrderManager.getInstance().getOrderState();
        if (details != null) {
            body.addProperty("phone_to_dial", details.getPhone());
        }
        Crew crew = OrderManager.getInstance().getSelectedCrew(); // the crew chosen, none for auto search
        // Without a selected crew the id is sent as 0.
        body.addProperty("crew_id", crew != null ? crew.getId() : 0);
        send(service().saveOrder(body));
    }

    public void deleteOrder(Order order) throws IOException {
        if (order == null) {
            throw new IOException("no order");
        }
        // Cancelling sends only phone, section and order id, to cancel_order.
        send(service().cancelOrder(orderBody(order)));
    }

    /**
     * The cost and route of the current order as the server counts them now.
     */
    public OrderPreliminaryInfo loadPreliminaryInfo(String phone, String groupId) throws IOException {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            throw new IOException("no order");
        }
        // Here groupId is sent as tm_key, not the active section.
        JsonElement data = execute(service().getOrderCost(phone, groupId, order.getOrderId()));
        // The sync time is refreshed only after a successful call, because execute throws first on
        // failure.
        markSynced();
        return gson().fromJson(data, OrderPreliminaryInfo.class);
    }

    public ArrayList<MapPoint> loadRoutePoints(long orderId) throws IOException {
        JsonElement data = execute(service().getOrderRoute(AuthManager.getInstance().getLogin(), section(), orderId));
        ArrayList<MapPoint> points = new ArrayList<>();
        // An answer without route gives an empty list. Each route point needs lat and lon, or
        // reading it throws.
        if (data.isJsonObject() && data.getAsJsonObject().has("route")) {
            for (JsonElement item : data.getAsJsonObject().getAsJsonArray("route")) {
                JsonObject point = item.getAsJsonObject();
                points.add(new MapPoint(point.get("lat").getAsDouble(), point.get("lon").getAsDouble()));
            }
        }
        return points;
    }

    /**
     * Keeps the last state of an order, so the order details can be read without a request.
     */
    public void saveOrderState(OrderStateData state) {
        if (state == null) {
            return;
        }
        JsonObject json = gson().toJsonTree(state).getAsJsonObject();
        // The order details read the options under "requirements".
        if (json.has("attribute_values")) {
            // attribute_values is copied, not moved, so the kept JSON holds the options under both
            // names.
            json.add("requirements", json.get("attribute_values"));
        }
        // Keyed by the state's order id, so a later state of the same order replaces the earlier
        // one.
        orderStates.put(state.getOrderId(), json);
        markSynced();
    }

    /**
     * The last state kept for the order, or null.
     */
    public JsonObject loadOrderJson(long orderId) {
        return orderStates.get(orderId);
    }

    public OrderDetails.Data parseOrderDetails(JsonObject json) throws IOException {
        if (json == null) {
            throw new IOException("no order state");
        }
        // Field names in the JSON must match OrderDetails.Data as the gson() settings see it.
        return gson().fromJson(json, OrderDetails.Data.class);
    }

    private static String requirementsKey(String orderId, String groupId) {
        // Example: order "42" in group "g1" is kept under OrderRequirementsg1_42, so the same
        // order id in two groups gets two keys.
        return "OrderRequirements" + groupId + "_" + orderId;
    }

    /**
     * Keeps the option values of an order until they are sent with sendOrderInfo.
     */
    public void saveRequirements(String raw, String orderId, String groupId) {
        // The raw string is stored as given; sendOrderInfo parses it as JSON later.
        PreferenceStore.putString(requirementsKey(orderId, groupId), raw);
    }

    public String loadOrderData(String orderId, String groupId) {
        return PreferenceStore.getString(requirementsKey(orderId, groupId));
    }

    /**
     * Sends the kept option values of the order. Failures are only logged.
     */
    public void sendOrderInfo(String orderId, String groupId) {
        String raw = loadOrderData(orderId, groupId);
        // Nothing stored, or an empty string, means there is nothing to send.
        if (TextUtils.isEmpty(raw)) {
            return;
        }
        try {
            JsonObject body = new JsonObject();
            body.addProperty("phone", AuthManager.getInstance().getLogin());
            body.addProperty("tm_key", groupId);
            // A non-numeric order id throws NumberFormatException, and malformed stored JSON
            // throws a parse error. Both are runtime exceptions and are caught below, so nothing
            // is sent in either case.
            body.addProperty("order_id", Long.parseLong(orderId));
            body.add("requirements", JsonParser.parseString(raw));
            send(service().setOrderRequirements(body));
        } catch (IOException | RuntimeException e) {
            Logger.getInstance().logException(e);
        }
    }

    public boolean isRequestPending() {
        return requestPending;
    }

    public boolean isRequestAllowed() {
        return !requestPending;
    }

    /**
     * Details may be sent when nothing is under way and they were not sent already.
     */
    public boolean isOrderAllowed(String requestKey) {
        // Example: with nothing pending and lastRequestKey "a", key "b" is allowed and key "a" is
        // not. A null key is allowed whenever nothing is pending.
        return !requestPending && (requestKey == null || !requestKey.equals(lastRequestKey));
    }

    /**
     * An order with a departure only (no arrival with coordinates).
     */
    public boolean isMinimalOrder() {
        OrderDraft draft = OrderManager.getInstance().getOrderDraft();
        // No draft, no arrival, or an arrival without coordinates each count as minimal.
        return draft == null || draft.getArrivalAddress() == null || !draft.getArrivalAddress().hasCoordinates();
    }

    /**
     * A route can be laid once two addresses have coordinates.
     */
    public boolean isRouteNeeded() {
        OrderDraft draft = OrderManager.getInstance().getOrderDraft();
        int located = 0;
        if (draft != null) {
            for (AddressBeforeCreating address : draft.getAddresses()) {
                // Example: three addresses of which two have coordinates give 2, so the method
                // returns true; a single located address gives false. Null entries are skipped.
                if (address != null && address.hasCoordinates()) {
                    located++;
                }
            }
        }
        return located >= 2;
    }

    public boolean isCardValid(String cardId) {
        List<ru.zenrenix.taxophone.provider.payment_provider.models.SavedCard> cards = PaymentManager.getInstance().getCardList();
        // A null card list or a null id is never valid. Ids are compared with equals, so the match
        // must be exact.
        if (cards != null && cardId != null) {
            for (ru.zenrenix.taxophone.provider.payment_provider.models.SavedCard card : cards) {
                if (card != null && cardId.equals(card.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Order states are synced only for a signed-in client.
     */
    public boolean isSyncEnabled() {
        return AuthManager.getInstance().isAuthorized();
    }

    public boolean isSyncNeeded() {
        // True only while no order state has been kept since this object was made; the first
        // saveOrderState ends it.
        return isSyncEnabled() && orderStates.isEmpty();
    }

    public boolean isSyncRequired() {
        // lastSyncTime starts at 0, so for a signed-in client the first check is true. After that,
        // the check turns true again 30 s after the last markSynced.
        return isSyncEnabled() && System.currentTimeMillis() - lastSyncTime > SYNC_INTERVAL_MS;
    }

    private void markSynced() {
        lastSyncTime = System.currentTimeMillis();
    }

    private JsonObject orderBody(Order order) {
        JsonObject body = new JsonObject();
        body.addProperty("phone", AuthManager.getInstance().getLogin());
        body.addProperty("tm_key", section());
        body.addProperty("order_id", order.getOrderId());
        return body;
    }

    private void send(Call<JsonObject> call) throws IOException {
        // The same pending guard as in createOrder: set before the call and cleared in finally.
        requestPending = true;
        try {
            execute(call);
        } finally {
            requestPending = false;
        }
    }

    /**
     * Addresses in the after-creating form, from a list of either form.
     */
    private static JsonArray toAddresses(List<?> addresses) {
        // Draft addresses are converted to the after-creating form, and null entries and other
        // types are dropped. A null list gives an empty JSON array.
        List<AddressAfterCreating> list = new ArrayList<>();
        if (addresses != null) {
            for (Object address : addresses) {
                if (address instanceof AddressAfterCreating) {
                    list.add((AddressAfterCreating) address);
                } else if (address instanceof AddressBeforeCreating) {
                    list.add(new AddressAfterCreating((AddressBeforeCreating) address));
                }
            }
        }
        // Serialized with the same gson() settings as the rest of the order JSON.
        return gson().toJsonTree(list).getAsJsonArray();
    }
}
