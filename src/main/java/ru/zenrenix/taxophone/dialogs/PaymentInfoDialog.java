/*
 * Builds a one-button notice from the resource ids stored by the setters and runs the stored
 * action when the button is pressed. Title and message are optional, and the button label falls
 * back to the platform OK text.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

/**
 * A payment notice: a title, a message and one button, given as string resources before the
 * dialog is shown. The button runs its action, if any, and closes the dialog.
 */
public class PaymentInfoDialog extends DialogBases.BaseAlertDialog {
    /**
     * 0 means unset: no resource has id 0, so onCreateDialog skips the title while this is still
     * 0.
     */
    @StringRes
    private int title;
    @StringRes
    private int message;
    @StringRes
    private int buttonText = android.R.string.ok;
    private Runnable onPrimaryClick;

    public void setTitle(@StringRes int title) {
        this.title = title;
    }

    public void setMessage(@StringRes int message) {
        this.message = message;
    }

    public void setButtonText(@StringRes int buttonText) {
        this.buttonText = buttonText;
    }

    public void setOnPrimaryClick(Runnable onPrimaryClick) {
        this.onPrimaryClick = onPrimaryClick;
    }

    private void onPrimaryClicked(DialogInterface dialog, int which) {
        if (onPrimaryClick != null) {
            onPrimaryClick.run();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        if (title != 0) {
            builder.setTitle(title);
        }
        if (message != 0) {
            builder.setMessage(message);
        }
        // The button is always added, so the notice can always be closed by a press. With no
        // action set, the press only closes it.
        builder.setPositiveButton(buttonText, this::onPrimaryClicked);
        return builder.create();
    }
}
