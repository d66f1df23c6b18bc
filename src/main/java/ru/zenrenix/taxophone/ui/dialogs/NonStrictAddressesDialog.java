/*
 * Builds a one-button alert dialog whose button reports to the listener through onRetryClicked.
 */
package ru.zenrenix.taxophone.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/**
 * Shown by the chat when a message could not be sent for lack of a connection. Confirming retries
 * the pending message.
 */
public class NonStrictAddressesDialog extends BaseDialog {
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The dialog and which-button arguments only fit the click listener signature and are not
     * read. With no listener set, the click just closes the dialog.
     */
    private void onRetryClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onConfirm();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.no_internet_connection)
                .setPositiveButton(R.string.app_error_dialog_btn, this::onRetryClicked);
        return builder.create();
    }

    public interface Listener {
        void onConfirm();
    }
}
