/*
 * Reports a failed payment due to a lost connection and offers a retry button. A call button is
 * added only when the taxi company has a phone number. Both buttons notify the listener and clear
 * the inherited shown flag. The show, dismiss and cancel listeners also keep that flag in step
 * with the dialog's visibility.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.company.TaxiCompanyProvider;

public class PaymentFailureDialog extends AddressCheckDialog {
    private PaymentFailureListener listener;

    private void onCallClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onCall();
        }
        shown = false;
    }

    private void onRetryClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onRetry();
        }
        shown = false;
    }

    private void onShown(DialogInterface dialog) {
        shown = true;
    }

    private void onDismissed(DialogInterface dialog) {
        shown = false;
    }

    private void onCancelled(DialogInterface dialog) {
        shown = false;
    }

    /**
     * TextUtils.isEmpty treats a null or empty number as none, so in that case the call button is
     * left out.
     */
    private boolean hasCallNumber() {
        String number = TaxiCompanyProvider.getInstance().getPhoneNumber();
        return !TextUtils.isEmpty(number);
    }

    public void setListener(PaymentFailureListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Fails fast, naming the class, when no activity is attached.
        if (getActivity() == null) {
            throw new IllegalStateException(String.format("Activity is null in %s", getClass().getSimpleName()));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setTitle(R.string.finish_order_activity_payment_failure_title)
                .setMessage(R.string.no_internet_connection);

        if (hasCallNumber()) {
            builder.setPositiveButton(R.string.call_and_exit_dialog_call_btn, this::onCallClicked);
        }
        // Retry is added in every case, so the dialog always has at least one button.
        builder.setNegativeButton(R.string.app_error_dialog_btn, this::onRetryClicked);

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(this::onShown);
        dialog.setOnDismissListener(this::onDismissed);
        dialog.setOnCancelListener(this::onCancelled);
        return dialog;
    }


    public interface PaymentFailureListener{
        void onCall();
        void onRetry();
    }
}
