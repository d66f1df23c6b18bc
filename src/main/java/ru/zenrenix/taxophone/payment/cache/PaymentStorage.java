package ru.zenrenix.taxophone.payment.cache;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.core.preferences.PreferenceStore;
import ru.zenrenix.taxophone.provider.payment_provider.models.SavedCard;

/**
 * The client's saved bank cards, kept as one JSON list in PreferenceStore.
 */
public class PaymentStorage {
    private static final String KEY_CARDS = "PaymentCards";

    public static List<SavedCard> getCards() {
        String json = PreferenceStore.getString(KEY_CARDS);
        if (TextUtils.isEmpty(json)) {
            return new ArrayList<>();
        }
        try {
            List<SavedCard> cards = new Gson().fromJson(json, new TypeToken<ArrayList<SavedCard>>() {
            }.getType());
            return cards != null ? cards : new ArrayList<>();
        } catch (JsonParseException e) {
            return new ArrayList<>();
        }
    }

    public static void saveCards(List<SavedCard> cards) {
        PreferenceStore.putString(KEY_CARDS, new Gson().toJson(cards != null ? cards : new ArrayList<>()));
    }

    public static int getCardCount() {
        return getCards().size();
    }

    /**
     * Keeps nothing: the bound card comes with the bank's list, whose reload waits for the stored
     * count to change.
     */
    public static void addBoundCard(SavedCard card) {
    }

    /**
     * Stores the outcome of a card removal the payment service confirmed: the card with the same id
     * leaves the stored list.
     */
    public static void saveCard(SavedCard card) {
        List<SavedCard> cards = getCards();
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).getId().equals(card.getId())) {
                cards.remove(i);
                saveCards(cards);
                return;
            }
        }
    }

    public static void clearCards() {
        PreferenceStore.remove(KEY_CARDS);
    }
}
