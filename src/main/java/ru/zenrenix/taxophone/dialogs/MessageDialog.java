package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

/**
 * A title, a message and one button. The texts must be set before the dialog is shown; the button
 * runs its action, if any, and closes the dialog.
 */
public class MessageDialog extends DialogBases.BaseAlertDialog {
    private String title;
    private String message;
    private String buttonText;
    private Runnable onButtonClick;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public void setOnButtonClick(Runnable onButtonClick) {
        this.onButtonClick = onButtonClick;
    }

    private void onButtonClicked(DialogInterface dialog, int which) {
        if (onButtonClick != null) {
            onButtonClick.run();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText != null ? buttonText : getString(android.R.string.ok), this::onButtonClicked);
        return builder.create();
    }
}
