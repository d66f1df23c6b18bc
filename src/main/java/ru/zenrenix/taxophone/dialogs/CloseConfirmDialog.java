/*
 * Asks the user to confirm closing. Yes reports to the listener, and No only closes the dialog.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

public class CloseConfirmDialog extends DialogBases.BaseAlertDialog {
    private CloseConfirmListener listener;

    /**
     * Does nothing beyond closing the dialog when no listener is set.
     */
    private void onYesClicked(DialogInterface dialog, int which) {
            if (listener != null) {
                listener.onConfirmed();
            }
    }

    public void setListener(CloseConfirmListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.special_transport_close_unable_to_cancel_bundle_warning_title)
                .setMessage(R.string.special_transport_close_unable_to_cancel_bundle_warning_msg)
                .setPositiveButton(R.string.app_yes, this::onYesClicked)
                .setNegativeButton(R.string.app_no, null);
        return builder.create();
    }

    public interface CloseConfirmListener {
        void onConfirmed();
    }
}
