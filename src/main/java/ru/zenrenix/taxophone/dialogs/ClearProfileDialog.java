/*
 * Builds a yes/no alert through the base class's alert helper. The yes handler runs the Runnable
 * given to setOnConfirmListener, and no has no handler.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ru.zenrenix.taxophone.R;

/**
 * Asks before the profile is cleared. Only "yes" runs the confirm listener.
 */
public class ClearProfileDialog extends DialogBases.BaseAlertDialog {
    private Runnable onConfirmListener;

    private void onYesClicked(DialogInterface dialog, int which) {
        // With no Runnable set, yes only closes the dialog and the profile is left alone.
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
        return alert(R.string.dialog_confirmation_title, R.string.dialog_clear_profile_msg)
                .setPositiveButton(R.string.app_yes, this::onYesClicked)
                .setNegativeButton(R.string.app_no, null)
                .create();
    }
}
