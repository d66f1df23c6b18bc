package ru.zenrenix.taxophone.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Random;

public class NumberUtils {
    private static final Random random = new Random();

    public static String getDecimalSeparator() {
        return String.valueOf(DecimalFormatSymbols.getInstance().getDecimalSeparator());
    }

    /**
     * Number of digits after the point, e.g. 12.5 gives 1 and 12.0 gives 0.
     */
    public static int getDecimalPlaces(float value) {
        return Math.max(0, new BigDecimal(Float.toString(value)).stripTrailingZeros().scale());
    }

    public static int decimalPlaces(float value) {
        return getDecimalPlaces(value);
    }

    public static String getFractionDigits(float value) {
        return String.valueOf(getDecimalPlaces(value));
    }

    /**
     * Rounds half up, e.g. round(2.345, 2) gives 2.35.
     */
    public static double round(double value, int places) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return new BigDecimal(Double.toString(value)).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    public static double roundTo(double value, int places) {
        return round(value, places);
    }

    /**
     * Cuts the fraction after the format's decimal separator to at most maxFractionDigits digits.
     */
    public static String limitFraction(DecimalFormat format, String input, int maxFractionDigits) {
        if (input == null) {
            return null;
        }
        char separator = format.getDecimalFormatSymbols().getDecimalSeparator();
        int index = input.indexOf(separator);
        if (index < 0 || input.length() - index - 1 <= maxFractionDigits) {
            return input;
        }
        return input.substring(0, maxFractionDigits > 0 ? index + 1 + maxFractionDigits : index);
    }

    /**
     * A random number from min to max, both included.
     */
    public static int randomInt(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    /**
     * Accepts a comma as the decimal separator too; text that is not a number gives 0.
     */
    public static double parseDouble(String value) {
        try {
            return Double.parseDouble(value.trim().replace(',', '.'));
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }
}
