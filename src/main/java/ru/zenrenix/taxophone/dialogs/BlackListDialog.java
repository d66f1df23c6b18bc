package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/**
 * Tells the user that the account is blocked. The dispatcher can be called from here; closing is
 * left to the listener.
 */
public class BlackListDialog extends DialogBases.BaseAlertDialog {
    private Listener listener;

    private void onCallClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onCopy();
        }
    }

    private void onCloseClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onDismiss();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getActivity() == null) {
            throw new IllegalStateException(String.format("Activity is null in %s", getClass().getSimpleName()));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.dialog_black_list_msg)
                .setPositiveButton(R.string.app_ok, this::onCloseClicked)
                .setNegativeButton(R.string.call_and_exit_dialog_call_btn, this::onCallClicked);
        return builder.create();
    }

    public interface Listener {
        void onDismiss();

        /**
         * Calls the dispatcher; listeners that offer no call leave it empty.
         */
        default void onCopy() {
        }
    }
}
