package ru.zenrenix.taxophone.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class NumberFormats {
    /**
     * Whole numbers with thousands grouped, e.g. 1 234.
     */
    public static DecimalFormat getIntegerFormat() {
        DecimalFormat format = new DecimalFormat("#,###");
        format.setGroupingSize(3);
        return format;
    }

    /**
     * Numbers with up to two fraction digits and thousands grouped, e.g. 1 234,5.
     */
    public static DecimalFormat getDecimalFormat() {
        DecimalFormat format = new DecimalFormat("#,##0.##");
        format.setGroupingSize(3);
        return format;
    }

    /**
     * Prices are kept to two fraction digits.
     */
    public static double roundPrice(double price) {
        return NumberUtils.round(price, 2);
    }

    /**
     * A whole price has no fraction, e.g. 150; any other keeps two digits, e.g. 150.50.
     */
    public static String formatPrice(double price) {
        return price == Math.floor(price) ? String.format("%.0f", price) : String.format("%.2f", price);
    }

    /**
     * Takes the first character of each separator string; an empty string keeps the default.
     */
    public static void applySeparators(DecimalFormatSymbols symbols, String groupingSeparator, String decimalSeparator) {
        if (groupingSeparator != null && !groupingSeparator.isEmpty()) {
            symbols.setGroupingSeparator(groupingSeparator.charAt(0));
        }
        if (decimalSeparator != null && !decimalSeparator.isEmpty()) {
            symbols.setDecimalSeparator(decimalSeparator.charAt(0));
        }
    }
}
