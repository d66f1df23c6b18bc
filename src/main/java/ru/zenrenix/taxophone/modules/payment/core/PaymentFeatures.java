package ru.zenrenix.taxophone.modules.payment.core;

import ru.zenrenix.taxophone.core.config.CostEstimateRepository;

/**
 * Switches of the payment screens, read from the server options ("payment_feature_" + name).
 */
public class PaymentFeatures {

    public static boolean isEnabled(String name) {
        return CostEstimateRepository.getInstance().getBoolean("payment_feature_" + name);
    }

    public static boolean isPaymentSelectionEnabled() {
        return isEnabled("selection");
    }

    public static boolean isPaymentPromptEnabled() {
        return isEnabled("prompt");
    }

    /**
     * Payment starts as soon as the cost is calculated (order state "calc_completed").
     */
    public static boolean isCalcCompletedFeature() {
        return isEnabled("calc_completed");
    }

    public static boolean isPaymentNoticeEnabled() {
        return isEnabled("notice");
    }

    public static boolean isPaymentConfirmationEnabled() {
        return isEnabled("confirmation");
    }
}
