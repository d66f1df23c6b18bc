/*
 * Declares the three HTTP calls used for geocoding and cell-based location as a Retrofit interface
 * whose calls return raw Gson JsonObject bodies. Every method takes its full address through @Url,
 * so the base URL given to the Retrofit builder is replaced on each call. YandexGeocoder creates
 * the proxy and supplies every argument.
 */
package ru.zenrenix.taxophone.api.yandex;

import com.google.gson.JsonObject;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface YandexApiService {

    // reverse geocoding (coord -> address)
    @GET
    Call<JsonObject> reverseGeocodeWithYandex(@Url String url,
                                              @Query("geocode") String coords,
                                              @Query("ll") String ll,
                                              @Query("spn") String spn,
                                              @Query("rspn") String rspn,
                                              @Query("format") String format,
                                              @Query("lang") String lang,
                                              @Query("apikey") String apikey);

    // forward geocoding (address -> coord)
    @GET
    Call<JsonObject> forwardGeocodeWithYandex(@Url String url,
                                              @Query("geocode") String address,
                                              @Query("format") String format,
                                              @Query("lang") String lang,
                                              @Query("apikey") String apikey);

    /**
     * The RequestBody is sent exactly as given, with no converter, so the body's own content type
     * goes on the request.
     */
    @POST
    Call<JsonObject> getLocationWithYandexLocator(@Url String url,
                                                  @Body RequestBody body);

}
