/*
 * Reformats the number in an EditText after every edit: it groups digits, limits fraction digits
 * and clamps the value to a minimum and maximum. onTextChanged records whether the decimal
 * separator is present, and afterTextChanged, which runs after it, uses that flag to choose the
 * output format. afterTextChanged detaches the watcher before writing text, strips grouping
 * separators, trims the fraction, parses, clamps, rewrites the field and moves the caret by the
 * change in length, then attaches the watcher again.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import ru.zenrenix.taxophone.utils.DecimalTextFormatter;
import ru.zenrenix.taxophone.utils.NumberFormats;
import ru.zenrenix.taxophone.utils.NumberUtils;

public final class DecimalFormatWatcher implements TextWatcher {

    private final EditText editText;
    /**
     * Written in onTextChanged and read in afterTextChanged of the same edit.
     */
    private boolean decimalPresent;
    private final double maxValue;
    private final double minValue;
    private final int maxFractionDigits;
    private final DecimalFormat decimalFormat;
    private final DecimalFormat integerFormat;

    public DecimalFormatWatcher(EditText editText,
                                String decimalSeparator,
                                String groupingSeparator,
                                int maxFractionDigits,
                                double maxValue,
                                double minValue) {
        this.editText = editText;
        this.decimalPresent = false;

        this.maxFractionDigits = maxFractionDigits;

        // Symbols start from the default locale before the given separators are applied to them.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();

        NumberFormats.applySeparators(symbols, groupingSeparator, decimalSeparator);

        // The maximum fraction digits set below overrides the two-place limit in the pattern; the
        // always-shown separator keeps a trailing separator visible while a fraction is being
        // typed.
        this.decimalFormat = new DecimalFormat("#,###.##", symbols);
        this.decimalFormat.setDecimalSeparatorAlwaysShown(true);
        this.decimalFormat.setGroupingUsed(true);
        this.decimalFormat.setGroupingSize(3);
        this.decimalFormat.setMaximumFractionDigits(maxFractionDigits);
        // Whole numbers go through this format, which shows no decimal separator.
        this.integerFormat = new DecimalFormat("#,###", symbols);
        this.integerFormat.setGroupingUsed(true);
        this.integerFormat.setGroupingSize(3);

        this.maxValue = maxValue;
        this.minValue = minValue;
    }

    private String formatInput(String input, int maxFractionDigits) {
        return NumberUtils.limitFraction(decimalFormat, input, maxFractionDigits);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        final char decimalSeparator = decimalFormat.getDecimalFormatSymbols()
                .getDecimalSeparator();
        decimalPresent = s.toString().contains(String.valueOf(decimalSeparator));
    }

    @Override
    public void afterTextChanged(Editable s) {
        editText.removeTextChangedListener(this);

        String cleanString = null;
        try {
            // Length before reformatting, used later to shift the caret by however many characters
            // formatting added or removed.
            int inputLength = editText.getText()
                    .length();
            char delimiter = decimalFormat.getDecimalFormatSymbols()
                    .getGroupingSeparator();
            String cleanStringDelimiter = String.valueOf(delimiter);
            String source = s.toString();
            // With a space as grouping separator, "1 234,5" becomes "1234,5" before parsing.
            cleanString = source.replace(cleanStringDelimiter, "");

            cleanString = formatInput(cleanString, maxFractionDigits);

            // parse throws ParseException when no number starts the string, as for "" or a lone
            // "-", and the catch block handles it.
            Number number = decimalFormat.parse(cleanString);
            // Clamped values come from String.valueOf(double), so a maximum of 1000 gives "1000.0"
            // with a dot as separator.
            if (number != null && number.doubleValue() > maxValue) {
                number = maxValue;
                cleanString = String.valueOf(maxValue);
            } else if (number != null && number.doubleValue() < minValue) {
                number = minValue;
                cleanString = String.valueOf(minValue);
            }

            String stringSeparator = String.valueOf(decimalFormat.getDecimalFormatSymbols()
                    .getDecimalSeparator());
            // Converts the dot from String.valueOf to the configured separator: with ",", "1000.0"
            // becomes "1000,0".
            if (!TextUtils.isEmpty(cleanString) && !cleanString.contains(stringSeparator) &&
                    !stringSeparator.equalsIgnoreCase(".")) {
                cleanString = cleanString.replaceAll("[.]", stringSeparator);
            }

            // The caret position is read before setText replaces the content.
            int selectionStart = editText.getSelectionStart();

            DecimalTextFormatter formatter = new DecimalTextFormatter(decimalFormat, maxFractionDigits);
            if (decimalPresent) {
                if (number != null) {
                    editText.setText(formatter.formatValue(cleanString, number.doubleValue()));
                }
            } else {
                // Reached when no separator was typed but clamping added one: a whole value such
                // as 1000.0 is shown as an integer, a fractional one through the formatter.
                if (cleanString.contains(stringSeparator)) {
                    if (number != null) {
                        if ((number.doubleValue() - number.intValue() == 0)) {
                            editText.setText(integerFormat.format(number));
                        } else {
                            editText.setText(formatter.formatValue(cleanString, number.doubleValue()));
                        }
                    }
                } else {
                    // Groups plain integers, so "1234567" shows as "1,234,567" when the grouping
                    // separator is a comma.
                    editText.setText(integerFormat.format(number));
                }
            }

            // Example: typing "1234" with the caret at 4 yields "1 234", length 5, so the caret
            // moves to 4 + (5 - 4) = 5.
            int pos = selectionStart + (editText.getText()
                    .length() - inputLength);
            if (pos >= 0 && pos <= editText.getText()
                    .length()) {
                editText.setSelection(pos);
            } else {
                editText.setSelection(editText.getText()
                        .length() - 1);
            }
        } catch (Exception ignore) {
            // A lone minus sign is kept so the user can go on typing a negative number; any other
            // failure clears the field.
            if (cleanString != null && cleanString.equals("-")) {
                editText.setText("-");
                editText.setSelection(1);
            } else {
                editText.setText("");
            }
        }

        // Reattached on both the normal and the failure path.
        editText.addTextChangedListener(this);
    }
}
