/*
 * Keeps the cancel reasons for the active section: load() asks the backend with the signed-in
 * phone number and the active section name, reads the answer's "reasons" array with Gson and
 * replaces the kept list, which getReasons() returns.
 */
package ru.zenrenix.taxophone.core.cancel;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Completable;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.cancel.models.CancelReason;
import ru.zenrenix.taxophone.core.config.CostEstimateRepository;
import ru.zenrenix.taxophone.core.order.data.TaxiCallerApi;
import ru.zenrenix.taxophone.settings.GroupManager;

/**
 * The company's list of reasons a client can give when cancelling an order (get_cancel_reasons).
 */
public class CancelReasonsRepository {
    private static CancelReasonsRepository instance;

    private List<CancelReason> reasons = new ArrayList<>();

    public static CancelReasonsRepository getInstance() {
        if (instance == null) {
            instance = new CancelReasonsRepository();
        }
        return instance;
    }

    /**
     * Server option: whether a reason is asked for on cancel.
     */
    public boolean isEnabled() {
        return CostEstimateRepository.getInstance().getBoolean("use_cancel_reasons");
    }

    /**
     * The last loaded list; empty before the first load.
     */
    public List<CancelReason> getReasons() {
        return reasons;
    }

    /**
     * The request runs only when the Completable is subscribed, on the subscribing thread, since
     * fromAction adds no scheduler.
     */
    public Completable load() {
        return Completable.fromAction(() -> {
            JsonElement data = TaxiCallerApi.Client.execute(TaxiCallerApi.Client.get().getCancelReasons(
                    AuthManager.getInstance().getPhoneNumber(), GroupManager.getInstance().getActiveSectionName()));
            List<CancelReason> loaded = null;
            // An answer that is not an object or lacks "reasons", such as {}, leaves loaded null,
            // so the list becomes empty rather than keeping the old one.
            if (data.isJsonObject() && data.getAsJsonObject().has("reasons")) {
                loaded = new Gson().fromJson(data.getAsJsonObject().get("reasons"),
                        new TypeToken<ArrayList<CancelReason>>() {}.getType());
            }
            // An exception from the request or from Gson ends the action before this line, so the
            // previous list stays and the subscriber gets the error.
            reasons = loaded != null ? loaded : new ArrayList<>();
        });
    }
}
