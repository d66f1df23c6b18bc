/*
 * Wraps the special-transport endpoints: the Retrofit Service interface declares the paths,
 * service() builds it once, and the instance methods build request bodies and turn the answer's
 * data into model objects. Every call hands its Call to TaxiCallerApi.Client.execute and reads the
 * JsonElement that comes back. List answers go through list(), so a missing array becomes an empty
 * list. The static helpers have package access, so OrderRequests and OrderBundleHelper share the
 * same Service, time format and list parsing.
 */
package ru.zenrenix.taxophone.core.specialtransport.data;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import ru.zenrenix.taxophone.address.model.AddressAfterCreating;
import ru.zenrenix.taxophone.core.order.data.TaxiCallerApi;
import ru.zenrenix.taxophone.core.roadevents.models.RoadEvent;
import ru.zenrenix.taxophone.core.time.models.Address;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDetails;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleDetails;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderExtra;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderParams;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.order.OrderInfo;
import ru.zenrenix.taxophone.settings.GroupManager;
import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;

/**
 * Special-transport calls of the company backend, under the company base URL (paths
 * special_transport/...). Answers are the company envelope {"code", "descr", "data"}; every call
 * blocks and throws IOException on failure. The client is identified by phone and the section
 * (tm_key). Times are yyyyMMddHHmmss.
 */
public class SpecialTransportApi {
    /**
     * Shared by formatTime. A time becomes fourteen digits: four for the year, then two each for
     * month, day, hour, minute and second.
     */
    private static final String TIME_FORMAT = "yyyyMMddHHmmss";

    /**
     * Created lazily by service() and then reused by every instance and by OrderRequests.
     */
    private static Service service;

    /**
     * One Gson per instance, used to build request trees and parse answers; the static helpers
     * take a Gson argument instead.
     */
    private final Gson gson = new Gson();

    /**
     * Each method maps one backend path. GET calls pass phone and tm_key as query parameters, and
     * POST calls send a JsonObject body; every answer is declared as a raw JsonObject.
     */
    public interface Service {
        @GET("special_transport/check_order_available")
        Call<JsonObject> checkOrderAvailable(@Query("phone") String phone, @Query("tm_key") String section);

        @POST("special_transport/create_order_bundle")
        Call<JsonObject> createOrderBundle(@Body JsonObject body);

        @GET("special_transport/get_order_bundles")
        Call<JsonObject> getOrderBundles(@Query("phone") String phone, @Query("tm_key") String section);

        @GET("special_transport/get_bundle_orders")
        Call<JsonObject> getBundleOrders(@Query("order_bundle_id") long bundleId, @Query("phone") String phone,
                                         @Query("tm_key") String section);

        @GET("special_transport/get_order_statuses")
        Call<JsonObject> getOrderStatuses(@Query("phone") String phone, @Query("tm_key") String section);

        @POST("special_transport/cancel_order")
        Call<JsonObject> cancelOrder(@Body JsonObject body);

        @POST("special_transport/request_callback")
        Call<JsonObject> requestCallback(@Body JsonObject body);

        @GET("special_transport/get_road_events")
        Call<JsonObject> getRoadEvents(@Query("phone") String phone, @Query("tm_key") String section);

        @POST("special_transport/create_road_event")
        Call<JsonObject> createRoadEvent(@Body JsonObject body);

        @POST("special_transport/get_order")
        Call<JsonObject> getOrder(@Body JsonObject body);

        @GET("special_transport/get_services")
        Call<JsonObject> getServices(@Query("phone") String phone, @Query("tm_key") String section);
    }

    /**
     * synchronized so that two threads using it for the first time cannot build two clients; later
     * calls return the same instance.
     */
    static synchronized Service service() {
        if (service == null) {
            service = TaxiCallerApi.Client.create(Service.class, 30);
        }
        return service;
    }

    /**
     * Null passes through as null, so callers can send a missing date without a check.
     * SimpleDateFormat has mutable state, so each call makes its own formatter, with Locale.US for
     * plain digits.
     */
    static String formatTime(Date date) {
        return date != null ? new SimpleDateFormat(TIME_FORMAT, Locale.US).format(date) : null;
    }

    /**
     * The list under key in data, parsed as type; an absent list is empty.
     */
    static <T> List<T> list(Gson gson, JsonElement data, String key, Type type) {
        // A non-object data element counts as a missing key. For example, {"orders": {}} also
        // gives an empty list because the value is not an array.
        JsonElement items = data.isJsonObject() ? data.getAsJsonObject().get(key) : null;
        if (items == null || !items.isJsonArray()) {
            return new ArrayList<>();
        }
        // Elements are parsed as the caller's TypeToken type; the null guard means callers never
        // receive null.
        List<T> result = gson.fromJson(items, type);
        return result != null ? result : new ArrayList<>();
    }

    /**
     * True only when data is an object whose available field is true; an absent field or a
     * non-object answer gives false.
     */
    public Boolean checkOrderAvailable(String phone, String section) throws IOException {
        JsonElement data = TaxiCallerApi.Client.execute(service().checkOrderAvailable(phone, section));
        return data.isJsonObject() && data.getAsJsonObject().has("available")
                && data.getAsJsonObject().get("available").getAsBoolean();
    }

    /**
     * Sends the request: the chosen service and its attributes, the work addresses, start time and
     * duration from the draft, and each machine with its work interval. stationId is the phone the
     * bundle is made for.
     */
    public CreateOrderBundleResponse createOrderBundle(String stationId, OrderDraft draft, OrderDetails order) throws IOException {
        // The service comes from the order manager singleton, not from the arguments. Without one,
        // service_id and duration go as null and no requirements are added.
        OrderParams service = SpecialTransportOrderManager.getInstance().getSelectedService();
        // draft and order are read without null checks, so both must be non-null.
        JsonObject body = TaxiCallerApi.Client.body(
                "phone", stationId,
                "tm_key", GroupManager.getInstance().getActiveSectionName(),
                "service_id", service != null ? service.getId() : null,
                "duration", service != null ? service.getDurationHours() : null,
                "start_time", formatTime(draft.getDate()),
                "comment", draft.getComment());
        body.add("addresses", gson.toJsonTree(draft.getAddresses()));
        if (service != null) {
            body.add("requirements", gson.toJsonTree(service.getRequirements()));
        }
        JsonArray machines = new JsonArray();
        // Each extra becomes one machine. A missing details object sends a null crew_type_id, and
        // null start or finish dates pass through formatTime as null.
        for (OrderExtra extra : order.getExtras()) {
            JsonObject machine = TaxiCallerApi.Client.body(
                    "crew_type_id", extra.details != null ? extra.details.getId() : null,
                    "value", extra.value,
                    "option", extra.option,
                    "start_time", formatTime(extra.startDate),
                    "finish_time", formatTime(extra.finishDate));
            machines.add(machine);
        }
        body.add("machines", machines);
        JsonElement data = TaxiCallerApi.Client.execute(service().createOrderBundle(body));
        // The answer's order_bundle_id, or 0 when data lacks it. A failed request surfaces as the
        // IOException from execute, not through this response.
        long bundleId = data.isJsonObject() && data.getAsJsonObject().has("order_bundle_id")
                ? data.getAsJsonObject().get("order_bundle_id").getAsLong() : 0;
        return new CreateOrderBundleResponse(true, bundleId);
    }

    /**
     * Bundles under order_bundles; an answer without that array gives an empty list.
     */
    public List<OrderBundle> getOrderBundles(String phone, String section) throws IOException {
        JsonElement data = TaxiCallerApi.Client.execute(service().getOrderBundles(phone, section));
        return list(gson, data, "order_bundles", new TypeToken<ArrayList<OrderBundle>>() {
        }.getType());
    }

    /**
     * bundleId goes as the order_bundle_id query parameter, and the orders array is parsed into
     * BundleDetails.
     */
    public List<BundleDetails> getBundleOrders(long bundleId, String phone, String section) throws IOException {
        JsonElement data = TaxiCallerApi.Client.execute(service().getBundleOrders(bundleId, phone, section));
        return list(gson, data, "orders", new TypeToken<ArrayList<BundleDetails>>() {
        }.getType());
    }

    /**
     * The client's past bundle orders. A failed request is sent again up to retryCount times.
     */
    public List<OrderInfo> getOrderStatuses(int retryCount, String phone, String section) throws IOException {
        JsonElement data;
        int attempt = 0;
        // attempt counts failures. With retryCount 2, the third failure makes attempt 3 > 2 and is
        // rethrown, so at most three requests go out. A retryCount of 0 or less allows a single
        // request.
        while (true) {
            try {
                // service() builds a new Call on each try, because a Retrofit Call can be executed
                // only once.
                data = TaxiCallerApi.Client.execute(service().getOrderStatuses(phone, section));
                break;
            } catch (IOException e) {
                if (++attempt > retryCount) {
                    throw e;
                }
            }
        }
        List<OrderInfo> result = new ArrayList<>();
        // Orders are read as raw JsonObjects and copied field by field. A missing numeric field
        // becomes 0, and a missing or null time text becomes null.
        List<JsonObject> orders = list(gson, data, "orders", new TypeToken<ArrayList<JsonObject>>() {
        }.getType());
        for (JsonObject item : orders) {
            OrderInfo info = new OrderInfo();
            info.setOrderId(item.has("order_id") ? item.get("order_id").getAsLong() : 0);
            info.setStartTimeText(string(item, "start_time"));
            info.setEndTimeText(string(item, "end_time"));
            info.setPassengerCount(item.has("passengers") ? item.get("passengers").getAsInt() : 0);
            info.setDuration(item.has("duration") ? item.get("duration").getAsInt() : 0);
            // The service object is parsed as OrderParams and set through setState.
            // time_zone_offset, or 0 when absent, is wrapped in an Address and set through
            // setTariff.
            info.setState(item.has("service") ? gson.fromJson(item.get("service"), OrderParams.class) : null);
            info.setTariff(new Address(item.has("time_zone_offset") ? item.get("time_zone_offset").getAsInt() : 0));
            // addresses and requirements go through list() on the item itself, so each is empty,
            // not null, when missing.
            info.setStops(list(gson, item, "addresses", new TypeToken<ArrayList<AddressAfterCreating>>() {
            }.getType()));
            info.setRequirements(list(gson, item, "requirements", new TypeToken<ArrayList<Requirement>>() {
            }.getType()));
            result.add(info);
        }
        return result;
    }

    public void cancelOrder(BundleDetails order) throws IOException {
        // A null order fails as an IOException, the same way a failed request does, and no request
        // is sent.
        if (order == null) {
            throw new IOException("no order to cancel");
        }
        TaxiCallerApi.Client.execute(service().cancelOrder(TaxiCallerApi.Client.body("order_id", order.getId())));
    }

    /**
     * Sends phone, tm_key and order_bundle_id in the body; the answer's data is not read.
     */
    public void requestCallback(String phone, String section, long bundleId) throws IOException {
        TaxiCallerApi.Client.execute(service().requestCallback(
                TaxiCallerApi.Client.body("phone", phone, "tm_key", section, "order_bundle_id", bundleId)));
    }

    /**
     * Used by SpecialTransportSettings.loadRoadEvents; road_events items are parsed into RoadEvent
     * through its SerializedName fields.
     */
    public List<RoadEvent> getRoadEvents(String phone, String section) throws IOException {
        JsonElement data = TaxiCallerApi.Client.execute(service().getRoadEvents(phone, section));
        return list(gson, data, "road_events", new TypeToken<ArrayList<RoadEvent>>() {
        }.getType());
    }

    /**
     * Coordinates are sent as lat and lon, the same names RoadEvent reads back; the answer's data
     * is not read.
     */
    public void createRoadEvent(String phone, String section, double latitude, double longitude, String comment) throws IOException {
        TaxiCallerApi.Client.execute(service().createRoadEvent(TaxiCallerApi.Client.body(
                "phone", phone, "tm_key", section, "lat", latitude, "lon", longitude, "comment", comment)));
    }

    /**
     * Returns null for an absent key or a JSON null; other values go through getAsString, so a
     * number becomes its text.
     */
    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
