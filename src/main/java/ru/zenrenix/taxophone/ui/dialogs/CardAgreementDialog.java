/*
 * Builds an alert dialog with agree and cancel buttons that report the client's choice to the
 * listener set through setListener.
 */
package ru.zenrenix.taxophone.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/**
 * Asks the client to agree that the bank keeps the card data before a card is added.
 */
public class CardAgreementDialog extends BaseDialog {
    /**
     * A plain field, not saved in the instance state. After the fragment is recreated it is null
     * until set again, and the buttons then only close the dialog.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.dialog_card_agreement_title)
                .setMessage(R.string.dialog_card_agreement_msg)
                .setPositiveButton(R.string.dialog_card_agreement_agree, (dialog, which) -> {
                    if (listener != null) {
                        listener.onAgreed();
                    }
                })
                .setNegativeButton(R.string.app_cancel, (dialog, which) -> {
                    if (listener != null) {
                        listener.onDeclined();
                    }
                });
        return builder.create();
    }

    /**
     * Agree calls onAgreed and cancel calls onDeclined; closing the dialog any other way calls
     * neither.
     */
    public interface Listener {
        void onAgreed();

        void onDeclined();
    }
}
