/*
 * Renders one special transport requirement as a single line of text: the name alone for a true
 * boolean, or name, dash and value for the other types. setRequirement stores the model and
 * formats it at once. The number formats are static and shared by every instance, so the decimal
 * branch works on a clone when it must change a setting.
 */
package ru.zenrenix.taxophone.view.view.special_transport;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.TextView;

import java.text.DecimalFormat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.DecimalTextFormatter;
import ru.zenrenix.taxophone.utils.NumberFormats;
import ru.zenrenix.taxophone.utils.NumberUtils;
import ru.zenrenix.taxophone.utils.StringUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;

public class RequirementView extends BaseViewSwapLayout {

    private static final DecimalFormat integerFormat = NumberFormats.getIntegerFormat();
    private static final DecimalFormat decimalFormat = NumberFormats.getDecimalFormat();
    private Requirement requirement;
    private TextView valueView;

    public RequirementView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        valueView = inflater.inflate(R.layout.layout_menu_special_transport_attr_view, this, true).findViewById(R.id.work_attrs_name);
    }

    @Override
    protected void refreshView() {
        // Without a requirement or a value the text stays as it was.
        if (requirement == null) return;

        Requirement.Value value = requirement.getValue();
        if (value == null) return;

        int intValue;
        double decimalValue;
        // Types not handled below, and a boolean that is false, set no text.
        switch (value.getValueType()) {
            case BOOL:
                if (value.getBooleanValue()) {
                    valueView.setText(requirement.getName());
                }
                break;
            case NUM_LIST:
                decimalValue = value.getDecimalValue();
                intValue = (int) decimalValue;
                // A whole number goes through the integer format: 4.0 gives intValue 4 and
                // difference 0, so the text is name - 4; 2.5 leaves 0.5 and takes the decimal
                // path.
                if (decimalValue - intValue == 0) {
                    valueView.setText(String.format("%1$s - %2$s", requirement.getName(), integerFormat.format(intValue)));
                } else {
                    String decimalString = String.valueOf(decimalValue);
                    if (!TextUtils.isEmpty(decimalString)) {
                        // The decimal place count is taken from the value cast to float, and the
                        // formatter here uses the shared format unchanged.
                        int decimalNumbersCount = NumberUtils.getDecimalPlaces((float) decimalValue);
                        DecimalTextFormatter formatter = new DecimalTextFormatter(decimalFormat, decimalNumbersCount);
                        String numberString = formatter.format(decimalString, decimalValue);
                        valueView.setText(String.format("%1$s - %2$s", requirement.getName(), numberString));
                    }
                }
                break;
            case NUM:
                if (value.isDecimalValue()) {
                    decimalValue = value.getDecimalValue();
                    String decimalString = String.valueOf(decimalValue);
                    if (TextUtils.isEmpty(decimalString)) return;

                    // A count of zero decimal places from the float cast sends the value to the
                    // integer format below, truncated by the int cast.
                    if (NumberUtils.getDecimalPlaces((float) decimalValue) > 0) {
                        int decimalNumbersCount = NumberUtils.getDecimalPlaces((float) decimalValue);
                        // A copy of the shared static format gets the minimum fraction digits,
                        // so other uses in all instances keep the original setting.
                        DecimalFormat localFormat = (DecimalFormat) decimalFormat.clone();
                        localFormat.setMinimumFractionDigits(decimalNumbersCount);
                        DecimalTextFormatter formatter = new DecimalTextFormatter(localFormat, decimalNumbersCount);

                        String numberString = formatter.format(decimalString, decimalValue);
                        // Everything after the first decimal separator of the shared format's
                        // symbols counts as the fraction; if no separator is present, indexOf
                        // gives -1, the substring starts at 0 and the whole string counts as
                        // fraction.
                        String decimalPart = numberString.substring(numberString.indexOf(decimalFormat.getDecimalFormatSymbols().getDecimalSeparator()) + 1);
                        int decimalPartLength = decimalPart.length();

                        // Pad the fraction with zeros up to the required number of digits
                        if (numberString.endsWith(NumberUtils.getDecimalSeparator())) {
                            numberString += StringUtils.repeat("0", decimalNumbersCount);
                            valueView.setText(String.format("%1$s - %2$s", requirement.getName(), numberString));
                        } else if (decimalPartLength < decimalNumbersCount) {
                            numberString += StringUtils.repeat("0", decimalNumbersCount - decimalPartLength);
                            valueView.setText(String.format("%1$s - %2$s", requirement.getName(), numberString));
                        } else {
                            // The fraction already has enough digits, so the formatter output is
                            // used as it is.
                            valueView.setText(String.format("%1$s - %2$s", requirement.getName(), formatter.format(decimalString, decimalValue)));
                        }
                    } else {
                        valueView.setText(String.format("%1$s - %2$s", requirement.getName(), integerFormat.format((int) decimalValue)));
                    }
                } else {
                    // Non-decimal numbers are read as a long and formatted as integers, with no
                    // fraction handling.
                    long longValue = value.getNumberValue();
                    valueView.setText(String.format("%1$s - %2$s", requirement.getName(), integerFormat.format(longValue)));
                }
                break;
            case STR:
            case ENUM:
                // String and enum values both show their string, or a dash when it is empty or
                // null.
                valueView.setText(String.format("%1$s - %2$s", requirement.getName(),
                        TextUtils.isEmpty(value.getStringValue()) ? "-" : value.getStringValue()));
                break;
        }
    }

    /**
     * Passing null keeps the current text, since refreshView returns early.
     */
    public void setRequirement(Requirement requirement) {
        this.requirement = requirement;
        refreshView(); // added to its list before the list's next layout, it is not refreshed on attach
    }
}
