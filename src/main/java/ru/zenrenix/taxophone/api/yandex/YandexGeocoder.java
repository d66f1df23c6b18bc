/*
 * Sends geocoding and cell-based location requests through one Retrofit client and hands back the
 * raw JSON response. getInstance creates the object and runs initApi, which joins OkHttp and Gson
 * into a YandexApiService proxy stored in api; the three request methods then read that field.
 * Each request method builds a call, logs the request, executes it on the caller's thread, logs
 * the response and returns it, or logs the exception and returns null. The language and API key
 * are read again from LocaleProvider, LanguageMapper and AddressStore on every geocoding call.
 */
package ru.zenrenix.taxophone.api.yandex;

import com.google.gson.JsonObject;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.address.AddressStore;
import ru.zenrenix.taxophone.core.address.data.language.LanguageMapper;
import ru.zenrenix.taxophone.core.locale.LocaleProvider;
import ru.zenrenix.taxophone.logging.Logger;

public class YandexGeocoder {

    private static final String geocodeUrl = TaxophoneApplication.instance().getString(R.string.geocode_maps_yandex_url);
    /**
     * Set only by initApi; the class keeps the default public constructor, so an object made with
     * new instead of getInstance has no api and every request method returns null.
     */
    private YandexApiService api;

    private static YandexGeocoder instance;

    /**
     * The object is fully set up before it is published to the field, so no caller sees it without
     * api. If initApi throws, instance stays null and the next call tries again.
     */
    public static synchronized YandexGeocoder getInstance() {
        if (instance == null) {
            YandexGeocoder created = new YandexGeocoder();
            created.initApi();
            instance = created;
        }
        return instance;
    }

    /**
     * A null config still yields a body. It is an empty body, without setType(MultipartBody.FORM) and without
     * the "json" entry.
     */
    private RequestBody buildLocatorBody(JsonObject config) {
        if (config != null) {
            // The whole config is serialized with JsonObject.toString and sent as the text of a
            // single form field.
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            builder.addFormDataPart("json", config.toString());
            return builder.build();
        } else {
            return RequestBody.create((MediaType) null, new byte[0]);
        }
    }

    /**
     * Connection attempts time out after 5000 ms, which is 5 seconds; retryOnConnectionFailure
     * lets OkHttp try again after some connection failures before the call reports an error.
     */
    private void initApi() {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder.connectTimeout(5000L, TimeUnit.MILLISECONDS);
        httpClientBuilder.retryOnConnectionFailure(true);
        OkHttpClient httpClient = httpClientBuilder.build();

        // Retrofit rejects a base URL whose path does not end in a slash, so the
        // geocode_maps_yandex_url resource must keep that form or initApi throws.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(geocodeUrl)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        api = retrofit.create(YandexApiService.class);
    }

    /**
     * Sends coords as the geocode query together with the caller's ll and spn, a fixed "1" for
     * rspn and json as the format. An HTTP error status still yields a Response whose body() is
     * null, so callers must check isSuccessful as well as null.
     */
    public Response<JsonObject> reverseGeocode(String coords, String ll, String spn) {
        if (api == null) {
            return null;
        }

        Call<JsonObject> call = api.reverseGeocodeWithYandex(
                geocodeUrl,
                coords,
                ll, spn,
                "1",
                "json",
                LanguageMapper.mapLanguage(LocaleProvider.getInstance().getLanguageCode()),
                AddressStore.getInstance().getApiKey()
        );

        // Only reverse geocoding registers its call with AddressStore; forward geocoding and the
        // locator request are not tracked.
        AddressStore.getInstance().trackCall(call);

        Logger.getInstance().logRequest(call.request(), "yandex api");

        try {
            // execute blocks the current thread until the reply arrives or the call fails; any
            // exception lands in the catch below and the method returns null.
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "yandex api");
            return response;
        } catch (Exception e) {
            Logger.getInstance().logException(e);
        }

        return null;
    }

    /**
     * Sends the address text as the geocode query with json format and the current language and
     * key; errors follow the same null and Response rules as reverseGeocode.
     */
    public Response<JsonObject> forwardGeocode(String addr) {
        if (api == null) {
            return null;
        }

        Call<JsonObject> call = api.forwardGeocodeWithYandex(
                geocodeUrl,
                addr,
                "json",
                LanguageMapper.mapLanguage(LocaleProvider.getInstance().getLanguageCode()),
                AddressStore.getInstance().getApiKey()
        );

        Logger.getInstance().logRequest(call.request(), "yandex api");

        try {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "yandex api");
            return response;
        } catch (Exception e) {
            Logger.getInstance().logException(e);
        }

        return null;
    }

    /**
     * Posts the scan result to the locator address as a multipart form, or as an empty body when
     * cellScanResult is null, and returns the raw response or null on failure.
     */
    public Response<JsonObject> getLocation(JsonObject cellScanResult) {
        if (api == null) {
            return null;
        }

        Call<JsonObject> call = api.getLocationWithYandexLocator(
                "https://api.lbs.yandex.net/geolocation",
                buildLocatorBody(cellScanResult)
        );

        Logger.getInstance().logRequest(call.request(), "yandex api");

        try {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "yandex api");
            return response;
        } catch (Exception e) {
            Logger.getInstance().logException(e);
        }

        return null;
    }

}
