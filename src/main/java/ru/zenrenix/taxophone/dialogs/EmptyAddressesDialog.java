package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/**
 * Tells the user that the order has no start address. OK only closes the dialog.
 */
public class EmptyAddressesDialog extends AddressCheckDialog {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.orders_activity_empty_address)
                .setPositiveButton(R.string.app_ok, null);
        return builder.create();
    }
}
