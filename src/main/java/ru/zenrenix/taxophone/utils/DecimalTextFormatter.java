/*
 * Builds the display text from the typed text and the parsed value. It counts the fraction digits
 * in the text and uses that count, capped at the maximum, as the format's minimum fraction digits.
 */
package ru.zenrenix.taxophone.utils;

import java.text.DecimalFormat;

/**
 * Formats a number as it is being typed: the fraction digits already typed are kept, so "12,50"
 * stays "12,50" rather than becoming "12,5", up to maxFractionDigits.
 */
public class DecimalTextFormatter {
    private final DecimalFormat decimalFormat;
    private final int maxFractionDigits;

    public DecimalTextFormatter(DecimalFormat decimalFormat, int maxFractionDigits) {
        this.decimalFormat = decimalFormat;
        this.maxFractionDigits = maxFractionDigits;
    }

    public String format(String text, double value) {
        // The format is cloned so these per-call settings never change the format passed to the
        // constructor.
        DecimalFormat format = (DecimalFormat) decimalFormat.clone();
        format.setMaximumFractionDigits(maxFractionDigits);
        // For example, with text "12,505" and a maximum of 2, the minimum becomes min(3, 2) = 2,
        // so the value is shown with two fraction digits.
        format.setMinimumFractionDigits(Math.min(typedFractionDigits(text), maxFractionDigits));
        return format.format(value);
    }

    public String formatValue(String text, double value) {
        return format(text, value);
    }

    private int typedFractionDigits(String text) {
        // Null text gives a minimum of 0, so trailing zeros are dropped.
        if (text == null) {
            return 0;
        }
        // Either the format's separator or '.' counts, whichever comes last. For "12,50" with ','
        // the index is 2, giving 5 - 2 - 1 = 2 digits.
        int index = Math.max(text.lastIndexOf(decimalFormat.getDecimalFormatSymbols().getDecimalSeparator()),
                text.lastIndexOf('.'));
        return index < 0 ? 0 : text.length() - index - 1;
    }
}
