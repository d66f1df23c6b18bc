/*
 * Offers to order at the raised tariff or drop the order, and reports the choice through one of
 * two listener methods. The dialog has only a title and two buttons; the new cost is not shown in
 * it.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/**
 * The preliminary cost came back with an increased tariff. The user orders at that tariff or drops
 * the order.
 */
public class TariffIncreasedDialog extends AddressCheckDialog {
    private TariffIncreasedDialogListener listener;

    public void setListener(TariffIncreasedDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Each handler reads the listener at press time; null means the press only closes the dialog.
     */
    private void onOrderClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onTariffIncreaseAccepted();
        }
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onOrderDismissed();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.tariff_increased_dialog_title)
                .setPositiveButton(R.string.create_order_btn_text, this::onOrderClicked)
                .setNegativeButton(R.string.tariff_increased_dialog_cancel_btn, this::onCancelClicked);
        return builder.create();
    }

    /**
     * Back or outside touch calls neither method, so that way of closing is not reported.
     */
    public interface TariffIncreasedDialogListener {
        void onTariffIncreaseAccepted();

        void onOrderDismissed();
    }
}
