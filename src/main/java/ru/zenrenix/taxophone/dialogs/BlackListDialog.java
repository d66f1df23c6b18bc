package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;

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
        return alert(R.string.dialog_alert_title, R.string.dialog_black_list_msg)
                .setPositiveButton(R.string.app_ok, this::onCloseClicked)
                .setNegativeButton(R.string.call_and_exit_dialog_call_btn, this::onCallClicked)
                .create();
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
