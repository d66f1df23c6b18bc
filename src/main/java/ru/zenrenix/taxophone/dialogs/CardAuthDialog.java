/*
 * Builds an AlertDialog around a numeric EditText created in code. OK passes the trimmed text to
 * onPromoApplied, and Cancel calls onCardAuthCancelled. Each callback fires only when a listener
 * has been set.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/**
 * The bank's check of a card payment: the client enters the amount held on the card, which goes
 * to the payment service as the confirmation code.
 */
public class CardAuthDialog extends DialogBases.BaseAlertDialog {
    private CardAuthListener listener;

    public void setListener(CardAuthListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EditText codeInput = new EditText(requireActivity());
        // The decimal flag lets the keyboard offer a separator, so an amount such as 12.50 can be
        // typed.
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        codeInput.setHint(R.string.dialog_card_auth_hint);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.dialog_card_auth_title)
                .setMessage(R.string.dialog_card_auth_msg)
                .setView(codeInput)
                .setPositiveButton(R.string.app_ok, (dialog, which) -> {
                    if (listener != null) {
                        // The text is trimmed but not otherwise checked, so an empty field reaches
                        // the listener as an empty string.
                        listener.onPromoApplied(codeInput.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.app_cancel, (dialog, which) -> {
                    if (listener != null) {
                        // Closing by back or outside touch calls neither method; only this button
                        // reports cancellation.
                        listener.onCardAuthCancelled();
                    }
                });
        return builder.create();
    }

    public interface CardAuthListener {
        /**
         * The confirmation code the client entered.
         */
        void onPromoApplied(String code);

        void onCardAuthCancelled();
    }
}
