/*
 * Offers three answers to a store-rating prompt and reports the chosen one through the listener:
 * positive is rate now, neutral is not now, negative is do not ask. The class stores nothing about
 * the answer; it holds only the listener.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/**
 * Asks the client to rate the app in the store: rate now, not now, or never ask again.
 */
public class RateAppDialog extends DialogBases.BaseAlertDialog {
    private RateAppListener listener;

    public void setListener(RateAppListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.dialog_rate_app_title)
                .setMessage(R.string.dialog_rate_app_msg)
                .setPositiveButton(R.string.dialog_rate_app_rate_now, (dialog, which) -> {
                    // Each lambda reads the field at click time. A listener set after the dialog
                    // is built but before the press is therefore still called, and null means the
                    // press only closes the dialog.
                    if (listener != null) {
                        listener.onRateNow();
                    }
                })
                .setNeutralButton(R.string.dialog_rate_app_not_now, (dialog, which) -> {
                    if (listener != null) {
                        listener.onNotNow();
                    }
                })
                .setNegativeButton(R.string.dialog_rate_app_do_not_ask, (dialog, which) -> {
                    if (listener != null) {
                        listener.onDoNotAsk();
                    }
                });
        return builder.create();
    }

    public interface RateAppListener {
        void onRateNow();

        void onNotNow();

        void onDoNotAsk();
    }
}
