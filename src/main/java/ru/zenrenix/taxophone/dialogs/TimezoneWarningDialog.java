/*
 * Shows the time-zone warning and calls onTimezoneWarningSkipped when the order-labelled button is
 * pressed.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/**
 * Warns that the pre-order time is in the city's time zone, not the phone's. Continue skips this
 * check; cancel leaves the order unsent.
 */
public class TimezoneWarningDialog extends AddressCheckDialog {
    private TimezoneWarningDialogListener listener;

    public void setListener(TimezoneWarningDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Only the positive button reaches the listener, and only when one was set.
     */
    private void onContinueClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onTimezoneWarningSkipped();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // Cancel has no handler. It only closes the dialog and the listener hears nothing, the
        // same as with back or outside touch.
        builder.setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.dialog_timezone_warning_msg)
                .setPositiveButton(R.string.create_order_btn_text, this::onContinueClicked)
                .setNegativeButton(R.string.app_cancel, null);
        return builder.create();
    }

    /**
     * There is one method, since the cancel path is not reported.
     */
    public interface TimezoneWarningDialogListener {
        void onTimezoneWarningSkipped();
    }
}
