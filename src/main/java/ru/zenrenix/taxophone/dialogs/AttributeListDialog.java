/*
 * Turns the requirement's value into a list of labels and shows it as an item list titled with the
 * requirement's name. A tap hands the same requirement and the tapped position to the listener.
 * Both setters need to run before onCreateDialog, because getItems and the title read the fields
 * only there. With no requirement the title is null and the list is empty.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.ui.dialogs.BaseDialog;

/**
 * The values of a list attribute (a number list or an enum); the chosen position goes to the
 * listener, which stores the value.
 */
public class AttributeListDialog extends BaseDialog {
    private Requirement requirement;
    private DialogListener listener;

    public void setRequirement(Requirement requirement) {
        this.requirement = requirement;
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    private String[] getItems() {
        List<String> items = new ArrayList<>();
        Requirement.Value value = requirement != null ? requirement.getValue() : null;
        if (value != null && value.getValueType() == Requirement.ValueType.NUM_LIST && value.getTypeNumListValues() != null) {
            for (Double number : value.getTypeNumListValues()) {
                // Whole numbers lose their fraction, so 3.0 shows as "3" while 2.5 stays "2.5"; a
                // null entry becomes "null".
                items.add(number != null && number == Math.rint(number) ? String.valueOf(number.longValue()) : String.valueOf(number));
            }
        } else if (value != null && value.getValueType() == Requirement.ValueType.ENUM && value.getTypeStrListValues() != null) {
            items.addAll(value.getTypeStrListValues());
        }
        // Any other value type, or a missing value list, yields an empty array.
        return items.toArray(new String[0]);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(requirement != null ? requirement.getName() : null)
                .setItems(getItems(), (dialog, which) -> {
                    if (listener != null) {
                        // The items keep the order of the requirement's value list, so the
                        // position indexes that list directly.
                        listener.onValueChanged(requirement, which);
                    }
                });
        return builder.create();
    }

    public interface DialogListener {
        void onValueChanged(Requirement attribute, int position);
    }
}
