package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/**
 * The phone number entered for the driver to call is not valid. OK returns to the number; clear
 * drops it so the user's own phone is used.
 */
public class PhoneToDialErrorDialog extends AddressCheckDialog {
    private PhoneToDialErrorDialogListener listener;

    public void setListener(PhoneToDialErrorDialogListener listener) {
        this.listener = listener;
    }

    private void onOkClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onPhoneErrorDismissed();
        }
    }

    private void onClearClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onPhoneCleared();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.dialog_phone_to_dial_error_msg)
                .setPositiveButton(R.string.app_ok, this::onOkClicked)
                .setNegativeButton(R.string.dialog_phone_to_dial_error_clear_btn, this::onClearClicked);
        return builder.create();
    }

    /**
     * Both answers are optional for a listener: the order checks only need the dialog closed.
     */
    public interface PhoneToDialErrorDialogListener {
        default void onPhoneErrorDismissed() {
        }

        default void onPhoneCleared() {
        }
    }
}
