package ru.zenrenix.taxophone.core.order.data.storage;

import com.google.gson.Gson;

import ru.zenrenix.taxophone.core.order.data.HoldInfo;
import ru.zenrenix.taxophone.core.preferences.PreferenceStore;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;

/**
 * Saves the order draft and the payment hold info as JSON in the preferences. A null value
 * removes the saved one.
 */
public class DraftStorage {

    private static final String DRAFT = "OrderDraft";
    private static final String HOLD_INFO = "OrderHoldInfo";

    private DraftStorage() {
    }

    public static void save(OrderDraft draft, HoldInfo holdInfo) {
        Gson gson = new Gson();
        if (draft != null) {
            PreferenceStore.putString(DRAFT, gson.toJson(draft));
        } else {
            PreferenceStore.remove(DRAFT);
        }
        if (holdInfo != null) {
            PreferenceStore.putString(HOLD_INFO, gson.toJson(holdInfo));
        } else {
            PreferenceStore.remove(HOLD_INFO);
        }
    }
}
