/*
 * Shows the strict-address warning and tells the listener when it is acknowledged with OK.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/**
 * Shown when the order form fails the strict address check. It only informs: the order stays
 * unsent until the addresses are fixed.
 */
public class StrictAddressesDialog extends AddressCheckDialog {
    /**
     * Null leaves OK as a plain close.
     */
    private StrictAddressesDialogListener listener;

    public void setListener(StrictAddressesDialogListener listener) {
        this.listener = listener;
    }

    /**
     * OK is reported as onDialogCancelled. Closing by back or outside touch does not call it,
     * since only the button handler reaches the listener.
     */
    private void onOkClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onDialogCancelled();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // There is one button, so no path from here sends the order.
        builder.setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.dialog_strict_addresses_msg)
                .setPositiveButton(R.string.app_ok, this::onOkClicked);
        return builder.create();
    }

    public interface StrictAddressesDialogListener {
        void onDialogCancelled();
    }
}
