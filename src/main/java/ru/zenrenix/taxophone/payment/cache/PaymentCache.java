/*
 * Keeps per-order payment choices in PreferenceStore: the selected payment type, card id, bonus
 * flags, a cached payment id, a card-payment-in-progress flag and a Google Pay transaction string.
 * Each key is a prefix followed by an order id and the active section name, and some keys also add
 * the selected client's id, so one order keeps separate values per section and per client.
 * hasUser() and loadOrderId() refresh the static accountId and orderId fields as a side effect,
 * and the key builders read those fields, so the matching helper must run before a key is built.
 * Callers either pass an order id or let the class read the current order from OrderManager.
 */
package ru.zenrenix.taxophone.payment.cache;

import android.text.TextUtils;

import ru.zenrenix.taxophone.core.client.ClientInfoProvider;
import ru.zenrenix.taxophone.client.info.ClientInfo;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.preferences.PreferenceStore;
import ru.zenrenix.taxophone.settings.GroupManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;

public class PaymentCache {
    /**
     * Last order id stored by loadOrderId(); methods that take an orderId parameter use the
     * parameter instead, because it shadows this field.
     */
    private static String orderId;
    /**
     * Active section name from the last hasUser() call; it is appended to every key, so it must be
     * refreshed before each key is built.
     */
    private static String accountId;

    public static boolean isOrderWithBonus(long orderId) {
        // hasUser() runs first in the && chain, so it both gates the read and sets accountId for
        // the key; with no active section the result is false and the store is not read.
        return hasUser()
                && PreferenceStore.getBoolean("order_with_bonus" + orderId + accountId, false);
    }

    public static boolean isCardPaymentInProgress(long orderId) {
        // cardPaymentInProgressKey reads accountId, so it relies on hasUser() having just run on
        // the left of &&.
        return hasUser()
                && PreferenceStore.getBoolean(cardPaymentInProgressKey(orderId), false);
    }

    public static boolean isBonusesSelectedForOrder() {
        // Uses the current order as the key's order part, or "0" when there is no current order.
        return loadOrderId() && isBonusesSelected(orderId);
    }

    public static boolean isBonusesSelected(String orderId) {
        return hasUser() && PreferenceStore.readFlag("is_selected_bonuses" + orderId + accountId);
    }

    public static void clearCachedPaymentId(long orderId) {
        if (hasUser()) {
            PreferenceStore.remove("cached_payment_id" + orderId + accountId);
        }
    }

    public static void clearCardPaymentInProgress(long orderId) {
        if (hasUser()) {
            PreferenceStore.remove(cardPaymentInProgressKey(orderId));
        }
    }

    public static void clearBonusesSelection() {
        if (hasUser() && loadOrderId()) {
            // Writes false rather than removing the key, unlike clearOrderPaymentData, which
            // removes it.
            PreferenceStore.putBoolean("is_selected_bonuses" + orderId + accountId, false);
        }
    }

    public static void saveGpayTransaction(String transactionString) {
        // Nothing is saved for a null or empty string, so an earlier transaction for the order
        // stays in place.
        if (!hasUser() || !loadOrderId() || TextUtils.isEmpty(transactionString)) {
            return;
        }
        // The key ends with the selected client's id, so each client of the same order and section
        // keeps its own transaction.
        PreferenceStore.putString(gpayTransactionKey(orderId), transactionString);
    }

    public static void setBonusOptionMax(long orderId, boolean maxUsed) {
        if (hasUser()) {
            PreferenceStore.putBoolean("bonus_option_max" + orderId + accountId, maxUsed);
        }
    }

    public static void markBonusOrderFinished(long orderId) {
        if (hasUser()) {
            PreferenceStore.putBoolean("bonus_order_finished" + orderId + accountId, true);
        }
    }

    public static void markOrderWithBonus(long orderId) {
        if (hasUser()) {
            PreferenceStore.putBoolean("order_with_bonus" + orderId + accountId, true);
        }
    }

    public static void setCardPaymentInProgress(long orderId) {
        if (hasUser()) {
            PreferenceStore.putBoolean(cardPaymentInProgressKey(orderId), true);
        }
    }

    public static void setBonusesSelected(boolean selected) {
        if (hasUser() && loadOrderId()) {
            PreferenceStore.putBoolean("is_selected_bonuses" + orderId + accountId, selected);
        }
    }

    public static void setSelectedCardId(String cardId) {
        if (hasUser() && loadOrderId()) {
            PreferenceStore.putString("selected_card_id" + orderId + accountId, cardId);
        }
    }

    public static void setSelectedPaymentType(String paymentType) {
        // The client index does not depend on accountId, so reading it before hasUser() leaves the
        // key unchanged; for example, order 42, section "A" and client 7 give
        // "selected_payment_type42A7".
        int index = getPaymentIndex();
        if (hasUser() && loadOrderId()) {
            PreferenceStore.putString("selected_payment_type" + orderId + accountId + index, paymentType);
        }
    }

    public static void saveCachedPaymentId(long orderId, String paymentId) {
        if (hasUser()) {
            PreferenceStore.putString("cached_payment_id" + orderId + accountId, paymentId);
        }
    }

    // Without a current order the id "0" is used.
    private static boolean loadOrderId() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        orderId = (order == null) ? "0" : String.valueOf(order.getOrderId());
        // Both branches yield a non-empty string, so this always returns true; its effect is
        // refreshing the shared orderId field.
        return !TextUtils.isEmpty(orderId);
    }

    private static boolean hasUser() {
        // Overwrites the shared accountId on every call; a null or empty section name makes the
        // caller skip its read or write.
        accountId = GroupManager.getInstance().getActiveSectionName();
        return !TextUtils.isEmpty(accountId);
    }

    public static void clearGpayTransaction(String orderId) {
        if (TextUtils.isEmpty(orderId) || !hasUser()) {
            return;
        }
        // The key is built from the orderId argument, not from the current order.
        PreferenceStore.remove(gpayTransactionKey(orderId));
    }

    public static void clearSelectedCardId(String orderId) {
        if (TextUtils.isEmpty(orderId) || !hasUser()) {
            return;
        }
        PreferenceStore.remove("selected_card_id" + orderId + accountId);
    }

    public static void clearPaymentSelection() {
        if (loadOrderId()) {
            clearOrderPaymentData(orderId);
        }
    }

    public static void clearOrderPaymentData(String orderId) {
        if (!hasUser()) {
            return;
        }
        // Removes the type for the currently selected client only; types stored under other client
        // ids remain.
        PreferenceStore.remove("selected_payment_type" + orderId + accountId + getPaymentIndex());
        PreferenceStore.remove("selected_card_id" + orderId + accountId);
        PreferenceStore.remove("is_selected_bonuses" + orderId + accountId);
        PreferenceStore.remove(gpayTransactionKey(orderId) + getPaymentIndex());
        PreferenceStore.remove(gpayTransactionKey(orderId));
    }

    public static void clearBonusOptionMax(long orderId) {
        if (hasUser()) {
            PreferenceStore.remove("bonus_option_max" + orderId + accountId);
        }
    }

    public static void clearBonusOrderFinished(long orderId) {
        if (hasUser()) {
            PreferenceStore.remove("bonus_order_finished" + orderId + accountId);
        }
    }

    public static void clearOrderBonus() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            clearOrderWithBonus(order.getOrderId());
        }
    }

    public static void clearOrderWithBonus(long orderId) {
        if (hasUser()) {
            PreferenceStore.remove("order_with_bonus" + orderId + accountId);
        }
    }

    public static void clearSelectedPaymentType(int index) {
        if (hasUser()) {
            // The order part of the key is fixed at 0, the id loadOrderId() uses when there is no
            // current order, so only that entry is cleared for the given client index.
            PreferenceStore.remove("selected_payment_type" + 0 + accountId + index);
        }
    }

    public static boolean isBonusOptionMax(long orderId) {
        return hasUser()
                && PreferenceStore.getBoolean("bonus_option_max" + orderId + accountId, false);
    }

    public static String getCachedPaymentId(long orderId) {
        if (hasUser()) {
            return PreferenceStore.getString("cached_payment_id" + orderId + accountId);
        }
        return null;
    }

    private static String cardPaymentInProgressKey(long orderId) {
        return "card_payment_in_progress" + orderId + accountId;
    }

    // Id of the selected client, 0 when there is none.
    private static int getPaymentIndex() {
        ClientInfo client = ClientInfoProvider.getInstance().getSelectedClient();
        // Both isClientSelected() and a non-null client are required; if either fails the result
        // is 0, the same index used for values saved without a client.
        return (!ClientInfoProvider.getInstance().isClientSelected() || client == null)
                ? 0 : client.getId();
    }

    public static String getGpayTransaction(String orderId) {
        // loadOrderId() only refreshes the shared field here; the key uses the orderId argument.
        if (!hasUser() || !loadOrderId()) {
            return null;
        }
        return PreferenceStore.getString(gpayTransactionKey(orderId));
    }

    private static String gpayTransactionKey(String orderId) {
        return "gpay_tran" + orderId + accountId + getPaymentIndex();
    }

    public static String getSelectedCardId() {
        return loadOrderId() ? getSelectedCardIdFor(orderId) : null;
    }

    public static String getSelectedCardIdFor(String orderId) {
        if (hasUser()) {
            return PreferenceStore.getString("selected_card_id" + orderId + accountId);
        }
        return null;
    }

    /**
     * Takes the account part as an argument and leaves accountId alone, so it can read another
     * section's value; an empty order id or account returns null.
     */
    public static String findSelectedCardId(String orderId, String account) {
        if (TextUtils.isEmpty(orderId) || TextUtils.isEmpty(account)) {
            return null;
        }
        return PreferenceStore.getString("selected_card_id" + orderId + account);
    }

    private static String getSelectedPaymentType(int index) {
        if (!loadOrderId()) {
            return "cash";
        }
        return resolvePaymentType(orderId, index);
    }

    private static String resolvePaymentType(String oid, int index) {
        if (!hasUser()) {
            return "cash";
        }
        String saved = PreferenceStore.getString("selected_payment_type" + oid + accountId + index);
        if (TextUtils.isEmpty(saved)) {
            // Individual clients fall back to the type saved without a client
            ClientInfo client = ClientInfoProvider.getInstance().getClient(index);
            // For example, an INDIVIDUAL client 7 with nothing saved under index 7 reads the key
            // ending in 0 instead; other client types keep the empty value.
            if (client != null && client.getType().equals(ClientInfo.ClientType.INDIVIDUAL)) {
                saved = PreferenceStore.getString("selected_payment_type" + oid + accountId + 0);
            }
        }
        // Null is mapped to an empty string so the switch cannot throw; the five known names are
        // returned unchanged and anything else goes to the default branch.
        switch (saved == null ? "" : saved) {
            case "card":
                return "card";
            case "cash":
                return "cash";
            case "gPay":
                return "gPay";
            case "cashless":
                return "cashless";
            case "cashless_n_cash":
                return "cashless_n_cash";
            default:
                // Default order is cashless when PaymentFlags prefers it, otherwise gPay when
                // PaymentManager reports Google Pay available, otherwise cash; so a type that was
                // never saved gives "gPay" on a device with Google Pay.
                if (PaymentFlags.isCashlessPreferred()) {
                    return "cashless";
                }
                return PaymentManager.getInstance().isGooglePayAvailable()
                        ? "gPay" : "cash";
        }
    }

    public static String getSelectedPaymentTypeName() {
        return getSelectedPaymentType(getPaymentIndex());
    }

    public static String getPaymentTypeFor(String oid) {
        // Resolves the type for an explicit order id and the current client without changing the
        // shared orderId field.
        return resolvePaymentType(oid, getPaymentIndex());
    }

    public static boolean isBonusOrderFinished(long orderId) {
        return hasUser()
                && PreferenceStore.getBoolean("bonus_order_finished" + orderId + accountId, false);
    }
}
