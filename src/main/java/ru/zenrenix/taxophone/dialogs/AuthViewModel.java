/*
 * Shows an alert whose single OK button has no handler. Closing is reported only from onDismiss,
 * which runs the Runnable set by setOnCloseListener after the superclass handling.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ru.zenrenix.taxophone.R;

/**
 * Tells the user that codes were requested too often. The close listener runs however the dialog
 * is closed.
 */
public class AuthViewModel extends DialogBases.BaseAlertDialog {
    private Runnable onCloseListener;

    public Runnable getOnCloseListener() {
        return onCloseListener;
    }

    public void setOnCloseListener(Runnable onCloseListener) {
        this.onCloseListener = onCloseListener;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onCloseListener != null) {
            onCloseListener.run();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // OK needs no handler of its own, since any close, including this button, reaches
        // onDismiss.
        return alert(R.string.dialog_alert_title, R.string.activity_end_auth_error_103)
                .setPositiveButton(R.string.app_ok, null)
                .create();
    }
}
