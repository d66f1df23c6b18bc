package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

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
        if (getActivity() == null) {
            throw new IllegalStateException(String.format("Activity is null in %s", getClass().getSimpleName()));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.activity_end_auth_error_103)
                .setPositiveButton(R.string.app_ok, null);
        return builder.create();
    }
}
