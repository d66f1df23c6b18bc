package ru.zenrenix.taxophone.news.data;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.auth.AuthManager;

/**
 * Asks the server for the news version, and downloads the list only when it differs from the
 * version stored for tmKey.
 */
public class NewsRemoteSource {

    private JsonObject fetchNewsData(int version, String tmKey) throws JsonParseException, IllegalStateException, IOException {
        Response<JsonObject> responseData;
        String phone = AuthManager.getInstance().getPhoneNumber();
        // An empty phone number is sent as null.
        if (phone.isEmpty()) {
            phone = null;
        }
        responseData = ZenreNixApi.getInstance().getNews(phone);
        if (responseData != null && responseData.isSuccessful()) {
            JsonObject response2 = responseData.body();
            if (response2 == null) throw new IOException();
            if (response2.get("code").getAsInt() == 0) {
                // The version is stored only after a successful response with code 0, so a failed
                // download leaves the old version and is tried again on the next fetch.
                NewsPreferences.setNewsVersion(version, tmKey);
                return response2;
            }
        }
        // A failed call, a missing response or a non-zero code all end as IOException.
        throw new IOException();
    }

    private JsonObject fetchIfChanged(String tmKey) throws JsonParseException, IllegalStateException, IOException {
        Response<JsonObject> response;
        response = ZenreNixApi.getInstance().getNewsVersion();
        if (response != null && response.isSuccessful()) {
            JsonObject newsResponse = response.body();
            if (newsResponse == null) throw new IOException();
            if (newsResponse.get("code").getAsInt() == 0) {
                int version = newsResponse.get("data").getAsJsonObject().get("version").getAsInt();
                if (NewsPreferences.getNewsVersion(tmKey) != version) {
                    return fetchNewsData(version, tmKey);
                }
                // Same version: a built success reply with version -100 and no news, which
                // NewsRepository treats as "use the cache".
                return JsonParser.parseString("{\"code\": 0,\"descr\": \"OK\",\"data\": {\"version\": -100,\"news\": []}}").getAsJsonObject();
            }
        }
        throw new IOException();
    }

    public JsonObject fetchNews(String tmKey) throws JsonParseException, IllegalStateException, IOException {
        return fetchIfChanged(tmKey);
    }
}
