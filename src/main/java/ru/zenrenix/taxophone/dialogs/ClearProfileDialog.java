package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/**
 * Asks before the profile is cleared. Only "yes" runs the confirm listener.
 */
public class ClearProfileDialog extends DialogBases.BaseAlertDialog {
    private Runnable onConfirmListener;

    private void onYesClicked(DialogInterface dialog, int which) {
        if (onConfirmListener != null) {
            onConfirmListener.run();
        }
    }

    public void setOnConfirmListener(Runnable onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getActivity() == null) {
            throw new IllegalStateException(String.format("Activity is null in %s", getClass().getSimpleName()));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(R.string.dialog_clear_profile_msg)
                .setPositiveButton(R.string.app_yes, this::onYesClicked)
                .setNegativeButton(R.string.app_no, null);
        return builder.create();
    }
}
