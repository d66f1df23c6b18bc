/*
 * Answers payment questions by reading, on every call, the company's server options through
 * CostEstimateRepository and the current client through ClientInfoProvider; nothing is cached
 * here. Option reads go straight to the repository's typed getters. The client-based answers treat
 * a missing client as a non-entity with no cashless preference and a zero balance, so none of them
 * throws when no client is known.
 */
package ru.zenrenix.taxophone.payment.cache;

import android.text.TextUtils;

import java.util.Currency;

import ru.zenrenix.taxophone.client.info.ClientInfo;
import ru.zenrenix.taxophone.core.client.ClientInfoProvider;
import ru.zenrenix.taxophone.core.config.CostEstimateRepository;

/**
 * Payment limits and switches: the company's from the server options, the client's (entity,
 * cashless, balance) from the current client info.
 */
public class PaymentFlags {

    private static CostEstimateRepository options() {
        return CostEstimateRepository.getInstance();
    }

    private static ClientInfo client() {
        return ClientInfoProvider.getInstance().getCurrentClient();
    }

    /**
     * Google Pay is offered by the company.
     */
    public static boolean isPaymentSupported() {
        return options().getBoolean("use_google_pay");
    }

    public static boolean isCardAllowed() {
        return options().getBoolean("use_bank_cards");
    }

    public static boolean isCommissionEnabled() {
        return options().getBoolean("use_card_commission");
    }

    public static double getCommissionRate() {
        return options().getDouble("card_commission");
    }

    public static double getAmountLimit() {
        return options().getDouble("payment_amount_limit");
    }

    public static double getMinimalAmount() {
        return options().getDouble("payment_min_amount");
    }

    /**
     * Fallback chain: a non-empty currency_symbol option wins. Otherwise the JDK's symbol for
     * PaymentConfig's currency code in the default locale is used. If the code is unknown,
     * Currency.getInstance throws and the bare code itself is returned.
     */
    public static String getCurrencySymbol() {
        String symbol = options().getString("currency_symbol");
        if (!TextUtils.isEmpty(symbol)) {
            return symbol;
        }
        try {
            return Currency.getInstance(PaymentConfig.getCurrency()).getSymbol();
        } catch (IllegalArgumentException e) {
            return PaymentConfig.getCurrency();
        }
    }

    /**
     * The current client is a company (legal entity) account.
     */
    public static boolean isEntityMode() {
        // A null current client reads as false rather than throwing.
        ClientInfo info = client();
        return info != null && info.isEntity();
    }

    public static boolean isCashlessPreferred() {
        ClientInfo info = client();
        return info != null && info.isUseCashless();
    }

    public static double getCashlessBalance() {
        ClientInfo info = client();
        // Zero when no client is known, so callers can compare the balance with amounts without a
        // null check.
        return info != null ? info.getBalance() : 0;
    }
}
