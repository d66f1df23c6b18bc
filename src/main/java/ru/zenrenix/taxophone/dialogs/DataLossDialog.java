package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ru.zenrenix.taxophone.R;

/**
 * Warns that the entered data will be lost. "Yes" leaves the screen without it; "no" stays.
 */
public class DataLossDialog extends DialogBases.BaseAlertDialog {
    private Listener listener;

    private void onYesClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onPause();
        }
    }

    private void onNoClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onDataLossDialogClosed(false);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return alert(R.string.dialog_alert_title, R.string.dialog_data_loss_msg)
                .setPositiveButton(R.string.app_yes, this::onYesClicked)
                .setNegativeButton(R.string.app_no, this::onNoClicked)
                .create();
    }

    public interface Listener {
        /**
         * The user leaves the screen and drops the entered data.
         */
        void onPause();

        void onDataLossDialogClosed(boolean saved);
    }
}
