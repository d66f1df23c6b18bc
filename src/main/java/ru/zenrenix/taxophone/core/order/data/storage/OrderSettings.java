package ru.zenrenix.taxophone.core.order.data.storage;

import android.text.TextUtils;

import ru.zenrenix.taxophone.core.config.CostEstimateRepository;

/**
 * Order rules of the company, read from the server options that CostEstimateRepository keeps.
 * A missing option counts as off (or 0). Only the stored order ids come from the local storage.
 */
public class OrderSettings {

    private OrderSettings() {
    }

    private static boolean flag(String key) {
        return CostEstimateRepository.getInstance().getBoolean(key);
    }

    private static int number(String key) {
        return CostEstimateRepository.getInstance().getInt(key);
    }

    // An empty departure address (or one without a title) is accepted.
    public static boolean ruleL() {
        return flag("allow_empty_departure_address");
    }

    // An address with a title but without coordinates is accepted.
    public static boolean ruleN() {
        return flag("allow_address_without_coordinates");
    }

    // An arrival address without coordinates is accepted.
    public static boolean ruleLowerA() {
        return flag("allow_arrival_without_coordinates");
    }

    // The arrival address is checked as strictly as the departure.
    public static boolean ruleX() {
        return flag("arrival_address_required");
    }

    // Several orders may be active at once; ruleS() is their limit.
    public static boolean ruleLowerF() {
        return flag("use_multiple_orders");
    }

    public static int ruleS() {
        return number("max_active_orders_count");
    }

    // Order states are grouped (bucket, in progress, before arrival).
    public static boolean ruleLowerJ2() {
        return flag("use_order_state_groups");
    }

    public static boolean isAddressValidationEnabled() {
        return flag("use_address_validation");
    }

    public static boolean isFlightNumberEnabled() {
        return flag("use_flight_number");
    }

    // The order phone is bound to the client's own phone.
    public static boolean isLinked() {
        return flag("order_phone_linked_to_client");
    }

    public static boolean ruleLowerBModule() {
        return flag("use_order_comment");
    }

    public static int ruleQ() {
        return number("order_rule_q");
    }

    public static int ruleR() {
        return number("order_rule_r");
    }

    public static boolean ruleI() {
        return flag("order_rule_i");
    }

    public static boolean ruleU() {
        return flag("order_rule_u");
    }

    public static boolean ruleLowerJ() {
        return flag("order_rule_j");
    }

    public static boolean ruleH() {
        return flag("order_rule_h");
    }

    public static boolean ruleA() {
        return flag("order_rule_a");
    }

    public static boolean ruleC() {
        return flag("order_rule_c");
    }

    public static boolean ruleD() {
        return flag("order_rule_d");
    }

    public static boolean ruleF() {
        return flag("order_rule_f");
    }

    public static boolean ruleLowerH() {
        return flag("order_rule_lower_h");
    }

    public static boolean ruleW() {
        return flag("order_rule_w");
    }

    public static boolean ruleT() {
        return flag("order_rule_t");
    }

    public static boolean ruleLowerC() {
        return flag("order_rule_lower_c");
    }

    public static boolean ruleLowerD() {
        return flag("order_rule_lower_d");
    }

    public static boolean ruleLowerE() {
        return flag("order_rule_lower_e");
    }

    public static boolean ruleLowerG() {
        return flag("order_rule_lower_g");
    }

    public static boolean ruleV() {
        return flag("order_rule_v");
    }

    public static boolean ruleY() {
        return flag("order_rule_y");
    }

    public static boolean ruleLowerB() {
        return flag("order_rule_lower_b");
    }

    /**
     * The stored order ids, comma-separated, for example "12,15".
     */
    public static String getOrderIdsString() {
        return TextUtils.join(",", OrderIdStorage.getOrderIds());
    }
}
