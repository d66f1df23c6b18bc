package ru.zenrenix.taxophone.payment.network;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Currency;
import java.util.Locale;

import ru.zenrenix.taxophone.payment.cache.PaymentConfig;

/**
 * Rounds and writes money amounts to the precision of the payment currency.
 */
public class AmountFormatter {

    /**
     * Digits after the decimal point of the given currency code; 2 when the code is unknown.
     */
    public static int getScale(String currencyCode) {
        try {
            return Math.max(Currency.getInstance(currencyCode).getDefaultFractionDigits(), 0);
        } catch (IllegalArgumentException | NullPointerException e) {
            return 2;
        }
    }

    /**
     * The amount without trailing zeros: 250.0 gives "250", 250.5 gives "250.5".
     */
    public static String format(double amount) {
        DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
        format.setMaximumFractionDigits(PaymentConfig.getMinorScale());
        return format.format(amount);
    }

    /**
     * The amount rounded down to the currency precision and capped at limit: 150.257 with limit
     * 200 gives 150.25, 250 with limit 200 gives 200.
     */
    public static double format(double amount, double limit) {
        double rounded = BigDecimal.valueOf(amount)
                .setScale(PaymentConfig.getMinorScale(), RoundingMode.DOWN)
                .doubleValue();
        return Math.min(rounded, limit);
    }
}
