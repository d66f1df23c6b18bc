/*
 * Sends the company API requests for sign-in, news, crews, photos, promo codes, client info and
 * options through one shared Retrofit service. Each public method builds a Call from Service and
 * hands it to execute, which blocks the calling thread until the response arrives. Sign-in
 * requests get a flat JSON body from the body helper. Other requests pass query values or a
 * caller-built JsonObject straight through. Only an IOException turns into a null result, so
 * callers must check for null before reading the response.
 */
package ru.zenrenix.taxophone.api.zenrenix;

import com.google.gson.JsonObject;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import ru.zenrenix.taxophone.core.order.data.TaxiCallerApi;
import ru.zenrenix.taxophone.logging.Logger;

/**
 * The company API (taxi_caller_api) calls of sign-in, client info, server options, news, crews and
 * promo codes. Each call runs
 * synchronously on the caller's thread and returns the HTTP response, whose body is
 * {"code": int, "descr": str, "data": {...}}; a request that fails to complete returns null.
 */
public class ZenreNixApi {
    /**
     * Created lazily by the synchronized getInstance, so every caller shares one instance and its
     * single Service proxy.
     */
    private static ZenreNixApi instance;

    /**
     * Built once in the constructor by TaxiCallerApi.Client, which supplies the base URL each
     * request path is resolved against.
     */
    private final Service service;

    interface Service {
        @POST("check_auth_code")
        Call<JsonObject> checkAuthCode(@Body JsonObject body);

        @POST("sign_up")
        Call<JsonObject> signUp(@Body JsonObject body);

        @POST("sign_in")
        Call<JsonObject> signIn(@Body JsonObject body);

        @POST("confirm_code")
        Call<JsonObject> confirmCode(@Body JsonObject body);

        @GET("get_news")
        Call<JsonObject> getNews(@Query("phone") String phone);

        @GET("get_news_version")
        Call<JsonObject> getNewsVersion();

        @POST("get_crews_info")
        Call<JsonObject> getCrewsInfo(@Query("phone") String phone, @Body JsonObject body);

        @GET("get_crews_tracks")
        Call<JsonObject> getCrewsTracks(@Query("tm_key") String sectionName, @Query("phone") String phone,
                                        @Query("last_update_token") String lastUpdateToken, @Query("radius") Double radius,
                                        @Query("lon") Double longitude, @Query("lat") Double latitude,
                                        @Query("current_time") String currentTime);

        @GET("get_crew_car_photo")
        Call<JsonObject> getCrewCarPhoto(@Query("phone") String phone, @Query("crew_id") String crewId,
                                         @Query("width") int width, @Query("height") int height);

        @GET("get_car_photo")
        Call<JsonObject> getCarPhoto(@Query("phone") String phone, @Query("car_id") String carId,
                                     @Query("width") int width, @Query("height") int height);

        @GET("get_driver_photo")
        Call<JsonObject> getDriverPhoto(@Query("phone") String phone, @Query("driver_id") String driverId,
                                        @Query("width") int width);

        /**
         * clientId is a primitive int, so client_id is always present in the URL, even when it is
         * 0.
         */
        @GET("get_promo_status")
        Call<JsonObject> getPromoStatus(@Query("phone") String phone, @Query("session_id") String sessionId,
                                        @Query("promo_code") String promoCode, @Query("client_id") int clientId);

        @GET("get_client_info")
        Call<JsonObject> getClientInfo(@Query("phone") String phone, @Query("tm_key") String sectionName);

        @POST("update_client_info")
        Call<JsonObject> updateClientInfo(@Query("phone") String phone, @Body JsonObject body);

        @GET("get_options")
        Call<JsonObject> getOptions(@Query("tm_key") String sectionName);
    }

    private ZenreNixApi() {
        service = TaxiCallerApi.Client.create(Service.class, 30);
    }

    public static synchronized ZenreNixApi getInstance() {
        if (instance == null) {
            instance = new ZenreNixApi();
        }
        return instance;
    }

    /**
     * An HTTP error status still returns a Response with isSuccessful() false; only an IOException
     * gives null, and a RuntimeException thrown by execute() reaches the caller.
     */
    private static Response<JsonObject> execute(Call<JsonObject> call) {
        try {
            return call.execute();
        } catch (IOException e) {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Reads the arguments as key, value pairs; the i + 1 bound drops a trailing key with no value,
     * so ("a", "1", "b") gives {"a":"1"}. A null value is stored as a JSON null member.
     */
    private static JsonObject body(String... keysAndValues) {
        JsonObject body = new JsonObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            body.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return body;
    }

    public Response<JsonObject> checkAuthCode(String phone, String deviceId, String code) {
        // All three values go in the JSON body, not the URL.
        return execute(service.checkAuthCode(body("phone", phone, "device_id", deviceId, "code", code)));
    }

    public Response<JsonObject> signUp(String deviceId, String phone, String name, String workDone, String mail,
                                       String birth, boolean onlyPolicy) {
        JsonObject body = body("device_id", deviceId, "phone", phone, "name", name, "work_done", workDone,
                "mail", mail, "birth", birth);
        // The body helper writes only strings, so only_policy is added afterwards to keep it a
        // JSON boolean, not "true".
        body.addProperty("only_policy", onlyPolicy);
        return execute(service.signUp(body));
    }

    public Response<JsonObject> signIn(String deviceId, String phone, String mail, String birth, boolean onlyPolicy) {
        // Same as sign_up but without name and work_done.
        JsonObject body = body("device_id", deviceId, "phone", phone, "mail", mail, "birth", birth);
        body.addProperty("only_policy", onlyPolicy);
        return execute(service.signIn(body));
    }

    public Response<JsonObject> confirmCode(String deviceId, String code) {
        // Sent with the device id alone; the server has to match the code to this device.
        return execute(service.confirmCode(body("device_id", deviceId, "code", code)));
    }

    public Response<JsonObject> getNews(String phone) {
        return execute(service.getNews(phone));
    }

    public Response<JsonObject> getNewsVersion() {
        return execute(service.getNewsVersion());
    }

    /**
     * The caller's body is sent unchanged; only the phone is added, as a query parameter.
     */
    public Response<JsonObject> getCrewsInfo(String phone, JsonObject body) {
        return execute(service.getCrewsInfo(phone, body));
    }

    public Response<JsonObject> getCrewsTracks(String sectionName, String phone, String lastUpdateToken, Double radius,
                                               Double longitude, Double latitude, String currentTime) {
        return execute(service.getCrewsTracks(sectionName, phone, lastUpdateToken, radius, longitude, latitude, currentTime));
    }

    public Response<JsonObject> getCrewCarPhoto(String phone, String crewId, int width, int height) {
        return execute(service.getCrewCarPhoto(phone, crewId, width, height));
    }

    public Response<JsonObject> getCarPhoto(String phone, String carId, int width, int height) {
        return execute(service.getCarPhoto(phone, carId, width, height));
    }

    public Response<JsonObject> getDriverPhoto(String phone, String driverId, int width) {
        return execute(service.getDriverPhoto(phone, driverId, width));
    }

    public Response<JsonObject> getPromoStatus(String phone, String sessionId, String promoCode, int clientId) {
        return execute(service.getPromoStatus(phone, sessionId, promoCode, clientId));
    }

    /**
     * data.clients[]: the user's own client first, then the others that may pay.
     */
    public Response<JsonObject> getClientInfo(String phone, String sectionName) {
        return execute(service.getClientInfo(phone, sectionName));
    }

    public Response<JsonObject> updateClientInfo(String phone, JsonObject body) {
        // The caller-built JsonObject is sent unchanged as the body, with the phone as a query
        // parameter.
        return execute(service.updateClientInfo(phone, body));
    }

    /**
     * data.options: the server options of the section (key/value).
     */
    public Response<JsonObject> getOptions(String sectionName) {
        return execute(service.getOptions(sectionName));
    }
}
