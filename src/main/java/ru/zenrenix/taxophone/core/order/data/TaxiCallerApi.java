/*
 * Declares the Retrofit endpoints of the company backend and a nested Client that builds one
 * shared service instance and unwraps its answers. Callers such as OrderStateLoader and
 * OrderHistoryRepository get the service from Client.get(), build a Call and pass it to
 * Client.execute, which blocks and returns only the "data" part. POST endpoints take a JsonObject
 * body that Client.body can assemble from key/value pairs.
 */
package ru.zenrenix.taxophone.core.order.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import ru.zenrenix.taxophone.api.zenrenix.endpoint.ServiceAddressInterceptor;

/**
 * Company backend calls for order states, history, chat, cancel reasons, company info and the
 * city/company catalogue. Every answer is {"code": int, "descr": str, "data": {...}}, code 0 being
 * success. Requests go to the base URL the service settings give, through the same host rewriting
 * as the other company calls.
 */
public interface TaxiCallerApi {

    /**
     * tm_key carries the active section name, and orderId is sent as text.
     */
    @GET("get_order_state")
    Call<JsonObject> getOrderState(@Query("phone") String phone, @Query("tm_key") String section,
                                   @Query("order_id") String orderId);

    /**
     * OrderHistoryRepository strips spaces before sending, so "12, 15" goes out as "12,15".
     */
    @GET("get_orders_states")
    Call<JsonObject> getOrdersStates(@Query("phone") String phone, @Query("tm_key") String section,
                                     @Query("order_ids") String orderIds);

    @GET("get_orders_history")
    Call<JsonObject> getOrdersHistory(@Query("phone") String phone, @Query("tm_key") String section);

    @POST("delete_order_from_history")
    Call<JsonObject> deleteOrderFromHistory(@Body JsonObject body);

    @GET("get_chat_messages")
    Call<JsonObject> getChatMessages(@Query("phone") String phone, @Query("group_id") String groupId,
                                     @Query("order_id") long orderId, @Query("wait") long waitSeconds,
                                     @Query("history") boolean history);

    @POST("send_chat_message")
    Call<JsonObject> sendChatMessage(@Body JsonObject body);

    @POST("mark_chat_message_delivered")
    Call<JsonObject> markChatMessageDelivered(@Body JsonObject body);

    @POST("mark_chat_opened")
    Call<JsonObject> markChatOpened(@Body JsonObject body);

    @POST("mark_chat_closed")
    Call<JsonObject> markChatClosed(@Body JsonObject body);

    @POST("mark_chat_messages_read")
    Call<JsonObject> markChatMessagesRead(@Body JsonObject body);

    @POST("push_order_update")
    Call<JsonObject> pushOrderUpdate(@Body JsonObject body);

    @GET("get_last_chat_message_id")
    Call<JsonObject> getLastChatMessageId(@Query("phone") String phone, @Query("group_id") String groupId,
                                          @Query("order_id") long orderId, @Query("timeout") long timeout);

    @GET("get_order_fee")
    Call<JsonObject> getOrderFee(@Query("order_id") long orderId, @Query("group_id") String groupId);

    @GET("get_order_time")
    Call<JsonObject> getOrderTime(@Query("order_id") long orderId, @Query("group_id") String groupId);

    @GET("get_order_flag")
    Call<JsonObject> getOrderFlag(@Query("order_id") long orderId, @Query("group_id") String groupId);

    @POST("set_order_flag")
    Call<JsonObject> setOrderFlag(@Body JsonObject body);

    @GET("get_cancel_reasons")
    Call<JsonObject> getCancelReasons(@Query("phone") String phone, @Query("tm_key") String section);

    @GET("get_taxi_info")
    Call<JsonObject> getTaxiInfo(@Query("tm_key") String section);

    @GET("get_vtm_group_info")
    Call<JsonObject> getVtmGroupInfo();

    /**
     * Builds the client once and unwraps answers.
     */
    final class Client {
        /**
         * Built lazily on the first get() and reused afterwards, never rebuilt.
         */
        private static TaxiCallerApi api;

        private Client() {
        }

        /**
         * Synchronized so that concurrent first calls, such as two pollers starting together,
         * cannot build two clients.
         */
        public static synchronized TaxiCallerApi get() {
            if (api == null) {
                // Read timeout of 70 seconds; the connect timeout in create is always 15 seconds.
                api = create(TaxiCallerApi.class, 70);
            }
            return api;
        }

        /**
         * Builds a service of the type on the app's server address, with the given read timeout.
         */
        public static <T> T create(Class<T> type, long readTimeoutSeconds) {
            // The same interceptor gives the base URL and rewrites each request the built client
            // sends.
            ServiceAddressInterceptor interceptor = new ServiceAddressInterceptor();
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
                    .addInterceptor(interceptor)
                    .build();
            return new Retrofit.Builder()
                    .baseUrl(interceptor.buildBaseUrl())
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(type);
        }

        /**
         * Runs the call and returns its "data" (JsonNull when the answer has none). An HTTP error,
         * an empty body or a non-zero code throws, the code being in the message.
         */
        public static JsonElement execute(Call<JsonObject> call) throws IOException {
            // Blocks the calling thread, so callers run it inside fromCallable rather than on the
            // main thread.
            Response<JsonObject> response = call.execute();
            JsonObject body = response.body();
            // Both an HTTP failure and an empty body end up here, e.g. a 500 reply throws "HTTP
            // 500".
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code());
            }
            // A reply with no "code" field counts as -1 and so throws "-1"; a non-numeric code
            // makes getAsInt throw instead.
            int code = body.has("code") ? body.get("code").getAsInt() : -1;
            if (code != 0) {
                throw new IOException(String.valueOf(code));
            }
            // Callers test isJsonObject, so a JsonNull here gives OrderHistoryRepository an empty
            // list and makes OrderStateLoader throw "104".
            return body.has("data") ? body.get("data") : com.google.gson.JsonNull.INSTANCE;
        }

        /**
         * Builds a JSON body from alternating keys and values, e.g. body("order_id", 12L, "note",
         * null) gives {"order_id":12}, because null values are skipped. Numbers and booleans keep
         * their JSON type, and any other value is sent as its String.valueOf text.
         */
        public static JsonObject body(Object... keysAndValues) {
            JsonObject body = new JsonObject();
            // The i + 1 bound drops a trailing key that has no value, so an odd-length argument
            // list never reads past the end.
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                String key = String.valueOf(keysAndValues[i]);
                Object value = keysAndValues[i + 1];
                if (value instanceof Number) {
                    body.addProperty(key, (Number) value);
                } else if (value instanceof Boolean) {
                    body.addProperty(key, (Boolean) value);
                } else if (value != null) {
                    body.addProperty(key, String.valueOf(value));
                }
            }
            return body;
        }
    }
}
