/*
 * Builds a yes/no alert dialog; yes reports the confirmation to the listener, and no only closes
 * the dialog.
 */
package ru.zenrenix.taxophone.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/**
 * Confirms the removal of a saved card.
 */
public class CardDeleteDialog extends BaseDialog {
    /**
     * Null until setListener is called and not kept through recreation; without it, yes only
     * closes the dialog.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.dialog_confirmation_title)
                .setMessage(R.string.dialog_card_delete_msg)
                .setPositiveButton(R.string.app_yes, (dialog, which) -> {
                    if (listener != null) {
                        listener.onCardDeleteConfirmed();
                    }
                })
                .setNegativeButton(R.string.app_no, null);
        return builder.create();
    }

    public interface Listener {
        void onCardDeleteConfirmed();
    }
}
