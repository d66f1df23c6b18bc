package ru.zenrenix.taxophone.core.config;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.core.cost.models.CostEstimate;
import ru.zenrenix.taxophone.core.preferences.PreferenceStore;

/**
 * The server options of the selected company section (phone mask, map settings, referral texts,
 * registration rules...), read by key. They are loaded from the backend by loadOptions and kept in
 * the preferences, so the last ones are known from the start. The loaded set is also the estimate
 * the main menu waits for before it offers ordering.
 */
public class CostEstimateRepository {
    private static final String OPTIONS_KEY = "ServerOptions";

    private static CostEstimateRepository instance;

    private final BehaviorSubject<CostEstimate> estimateSubject = BehaviorSubject.create();
    private JsonObject options = new JsonObject();
    private CostEstimate estimate;

    private CostEstimateRepository() {
        String cached = PreferenceStore.getString(OPTIONS_KEY);
        if (!cached.isEmpty()) {
            try {
                options = JsonParser.parseString(cached).getAsJsonObject();
            } catch (RuntimeException e) {
                PreferenceStore.remove(OPTIONS_KEY);
            }
        }
    }

    public static synchronized CostEstimateRepository getInstance() {
        if (instance == null) {
            instance = new CostEstimateRepository();
        }
        return instance;
    }

    /**
     * Loads the options of the section from the backend (data.options), stores them and emits the
     * estimate. A failed request keeps the stored options and ends with the error.
     */
    public Completable loadOptions(String sectionName) {
        return Completable.fromAction(() -> {
            Response<JsonObject> response = ZenreNixApi.getInstance().getOptions(sectionName);
            JsonObject body = response != null && response.isSuccessful() ? response.body() : null;
            if (body == null || !body.has("code") || body.get("code").getAsInt() != 0) {
                throw new IOException(body != null && body.has("code") ? body.get("code").getAsString() : "no answer");
            }
            JsonElement data = body.get("data");
            JsonObject loaded = data != null && data.isJsonObject() && data.getAsJsonObject().has("options")
                    ? data.getAsJsonObject().getAsJsonObject("options") : new JsonObject();
            CostEstimate loadedEstimate = new Gson().fromJson(loaded, CostEstimate.class);
            synchronized (this) {
                options = loaded;
                estimate = loadedEstimate;
            }
            PreferenceStore.putString(OPTIONS_KEY, loaded.toString());
            estimateSubject.onNext(loadedEstimate);
        });
    }

    /**
     * Forgets the options, e.g. when another company is chosen.
     */
    public synchronized void clear() {
        options = new JsonObject();
        estimate = null;
        PreferenceStore.remove(OPTIONS_KEY);
    }

    /**
     * The options loaded in this run, null before the load.
     */
    public CostEstimate getEstimate() {
        return estimate;
    }

    public Observable<CostEstimate> observeEstimate() {
        return estimateSubject;
    }

    private synchronized JsonPrimitive get(String key) {
        JsonElement value = options.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsJsonPrimitive() : null;
    }

    public String getString(String key) {
        JsonPrimitive value = get(key);
        return value != null ? value.getAsString() : null;
    }

    /**
     * A boolean, a non-zero number or the text "true"/"1" is true; a missing option is false.
     */
    public boolean getBoolean(String key) {
        JsonPrimitive value = get(key);
        if (value == null) {
            return false;
        }
        if (value.isBoolean()) {
            return value.getAsBoolean();
        }
        if (value.isNumber()) {
            return value.getAsDouble() != 0;
        }
        return "true".equalsIgnoreCase(value.getAsString()) || "1".equals(value.getAsString());
    }

    public int getInt(String key) {
        return (int) getDouble(key);
    }

    public long getLong(String key) {
        return (long) getDouble(key);
    }

    /**
     * A missing or non-numeric option is 0.
     */
    public double getDouble(String key) {
        JsonPrimitive value = get(key);
        if (value == null) {
            return 0;
        }
        try {
            return value.getAsDouble();
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
