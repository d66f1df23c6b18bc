package ru.zenrenix.taxophone.payment.cache;

import android.text.TextUtils;

import java.util.Currency;

import ru.zenrenix.taxophone.core.config.CostEstimateRepository;

/**
 * Payment settings of the current company, read from the server options on every call, so a
 * reload of the options takes effect at once. Missing flags read as false.
 */
public class PaymentConfig {
    private static final String DEFAULT_CURRENCY = "RUB";
    private static final String DEFAULT_AMOUNT_FORMAT = "%.2f";

    private static CostEstimateRepository options() {
        return CostEstimateRepository.getInstance();
    }

    private static String text(String key, String defaultValue) {
        String value = options().getString(key);
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    public static boolean isPaymentEnabled() {
        return options().getBoolean("use_card_payment");
    }

    public static boolean isCardEnabledInConfig() {
        return options().getBoolean("use_bank_cards");
    }

    /**
     * Cards can be paid with only while card payment as a whole is on.
     */
    public static boolean isCardEnabled() {
        return isPaymentEnabled() && isCardEnabledInConfig();
    }

    public static boolean isCardBindingEnabled() {
        return options().getBoolean("use_card_binding");
    }

    /**
     * 0 means no limit on the number of saved cards.
     */
    public static int getMaxCardCount() {
        return options().getInt("max_cards_count");
    }

    /**
     * Whether the client's saved cards are offered at all.
     */
    public static boolean isOrderFilterEnabled() {
        return options().getBoolean("use_saved_cards");
    }

    public static boolean isPaymentSettingEnabled() {
        return options().getBoolean("use_payment_settings");
    }

    public static boolean isPaymentOptionEnabled() {
        return options().getBoolean("use_payment_options");
    }

    public static boolean isTestMode() {
        return options().getBoolean("payment_test_mode");
    }

    public static boolean isSandbox() {
        return options().getBoolean("payment_sandbox");
    }

    /**
     * Google Pay test environment.
     */
    public static boolean isSandboxFlag() {
        return options().getBoolean("gpay_sandbox");
    }

    /**
     * "application" (the card is authorised inside the app) or "webform"; null when not set.
     */
    public static String getPaymentModeValue() {
        return options().getString("payment_mode");
    }

    public static String getPaymentMode() {
        return text("payment_mode", "application");
    }

    public static String getMerchantId() {
        return options().getString("gpay_merchant_id");
    }

    public static String getGatewayId() {
        return options().getString("gpay_gateway_id");
    }

    public static String getPaymentLabelText() {
        return text("payment_label", "");
    }

    public static String getPaymentTokenKey() {
        return options().getString("payment_token_key");
    }

    /**
     * ISO 4217 code of the currency payments are made in.
     */
    public static String getCurrency() {
        return text("currency", DEFAULT_CURRENCY);
    }

    /**
     * The format of a bare amount in the currency's digits, e.g. "%.2f", as the bonus lines format it.
     */
    public static String getPaymentTag() {
        return "%." + getMinorScale() + "f";
    }

    /**
     * Digits after the decimal point of the currency: 2 for roubles, 0 for yen.
     */
    public static int getMinorScale() {
        try {
            int digits = Currency.getInstance(getCurrency()).getDefaultFractionDigits();
            return Math.max(digits, 0);
        } catch (IllegalArgumentException e) {
            return 2;
        }
    }

    /**
     * Format pattern with the amount as its only argument, e.g. "%.2f".
     */
    public static String getPaymentSuffixValue() {
        return text("payment_amount_format", DEFAULT_AMOUNT_FORMAT);
    }

    /**
     * Format pattern of a price with its currency, e.g. "%.0f ₽".
     */
    public static String getCurrencyFormatValue() {
        return text("currency_format", DEFAULT_AMOUNT_FORMAT);
    }
}
