/*
 * Shows a message with no title and an OK button that only closes the dialog.
 */
package ru.zenrenix.taxophone.dialogs.orders;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.dialogs.BaseDialog;

/**
 * The bundle chosen in the history has no orders to show.
 */
public class EmptyOrdersBundleDialog extends BaseDialog {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // OK passes a null listener, so pressing it just dismisses the dialog and nothing is
        // reported back to the caller.
        builder.setMessage(R.string.dialog_empty_orders_bundle_msg)
                .setPositiveButton(R.string.app_ok, null);
        return builder.create();
    }
}
