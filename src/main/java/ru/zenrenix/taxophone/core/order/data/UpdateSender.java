/*
 * Takes the signed-in phone number, the active section name and the current order id, adds the
 * caller's update type and content, and posts them as one JSON body. The Retrofit interface is
 * built on the first send and reused for every later one, so no client exists until an update is
 * actually sent.
 */
package ru.zenrenix.taxophone.core.order.data;

import com.google.gson.JsonObject;

import java.io.IOException;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;
import ru.zenrenix.taxophone.api.zenrenix.endpoint.ServiceAddressInterceptor;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.settings.GroupManager;

/**
 * Sends an update of the current order (its type and text) to the company backend. A failed call
 * or a non-zero answer code throws.
 */
public final class UpdateSender {
    /**
     * Null until the first getApi() call, then reused for every later send.
     */
    private static Api api;

    private UpdateSender() {
    }

    public static void send(int updateType, String content) throws IOException {
        JsonObject body = TaxiCallerApi.Client.body(
                "phone", AuthManager.getInstance().getPhoneNumber(),
                "tm_key", GroupManager.getInstance().getActiveSectionName(),
                "order_id", OrderManager.getInstance().getCurrentOrderId(),
                "update_type", updateType,
                "content", content);
        TaxiCallerApi.Client.execute(getApi().sendOrderUpdate(body));
    }

    /**
     * Synchronized so two threads sending at once cannot both see null and build two clients. The
     * one interceptor instance supplies the base URL and is also added to the OkHttp client.
     */
    private static synchronized Api getApi() {
        if (api == null) {
            ServiceAddressInterceptor interceptor = new ServiceAddressInterceptor();
            api = new Retrofit.Builder()
                    .baseUrl(interceptor.buildBaseUrl())
                    .client(new OkHttpClient.Builder().addInterceptor(interceptor).build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(Api.class);
        }
        return api;
    }

    interface Api {
        @POST("send_order_update")
        Call<JsonObject> sendOrderUpdate(@Body JsonObject body);
    }
}
