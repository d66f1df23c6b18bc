/*
 * A pre-order check dialog with two buttons. The positive button reports that card payment was
 * accepted and the negative button that cash is kept. Each goes to its own listener method and is
 * skipped when no listener is set.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/**
 * Offers to pay the order by card instead of cash.
 */
public class CashlessOfferDialog extends AddressCheckDialog {
    private CashlessOfferDialogListener listener;

    public void setListener(CashlessOfferDialogListener listener) {
        this.listener = listener;
    }

    private void onCashlessClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onCashlessOfferAccepted();
        }
    }

    private void onCashClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onCashPaymentChosen();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.dialog_confirmation_title)
                .setMessage(R.string.dialog_cashless_offer_msg)
                .setPositiveButton(getString(R.string.select_payment_options_cashless, ""), this::onCashlessClicked)
                .setNegativeButton(R.string.select_payment_options_cash, this::onCashClicked);
        // Dismissing without a button, such as by back, calls neither listener method.
        return builder.create();
    }

    public interface CashlessOfferDialogListener {
        void onCashlessOfferAccepted();

        void onCashPaymentChosen();
    }
}
