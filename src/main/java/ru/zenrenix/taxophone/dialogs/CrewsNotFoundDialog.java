/*
 * A pre-order check dialog whose two buttons report separate outcomes to the listener. The order
 * button calls onCrewsCheckSkipped, and cancel calls onCrewsDialogIgnored.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/**
 * No crews are near the start address. The user can order anyway, which skips this check, or
 * leave the order as it is.
 */
public class CrewsNotFoundDialog extends AddressCheckDialog {
    private CrewsNotFoundDialogListener listener;

    public void setListener(CrewsNotFoundDialogListener listener) {
        this.listener = listener;
    }

    private void onOrderClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onCrewsCheckSkipped();
        }
    }

    /**
     * Cancel has its own callback, so the caller can tell it apart from a dismissal by back, which
     * calls neither method.
     */
    private void onCancelClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onCrewsDialogIgnored();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.available_crews_no_available_crews)
                .setPositiveButton(R.string.create_order_btn_text, this::onOrderClicked)
                .setNegativeButton(R.string.app_cancel, this::onCancelClicked);
        return builder.create();
    }

    public interface CrewsNotFoundDialogListener {
        void onCrewsCheckSkipped();

        void onCrewsDialogIgnored();
    }
}
