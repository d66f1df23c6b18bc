/*
 * Warns that the order was cancelled, using a caller-supplied message or a default text. Pressing
 * OK calls the listener's onOk and then dismisses the dialog.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

public class CancelledWarningDialog extends DialogBases.BaseAlertDialog {

    private CancelledWarningListener listener;

    /**
     * Empty by default. It is read only in onCreateDialog, so setMessage must be called before the
     * dialog is created to take effect.
     */
    private String message = "";

    /**
     * setListener must have been called before OK is pressed, because the listener is used
     * directly here.
     */
    private void onOkClicked(DialogInterface dialog, int which){
        listener.onOk();

        dialog.dismiss();
    }

    public void setListener(CancelledWarningListener listener) {
        this.listener = listener;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.finish_order_cancelled_warning_title);

        builder.setMessage(TextUtils.isEmpty(message) ? getString(R.string.finish_order_cancelled_warning_msg) : message);
        builder.setPositiveButton(R.string.app_ok, this::onOkClicked);

        Dialog dialog = builder.create();
        return dialog;
    }

    public interface CancelledWarningListener {
        void onOk();
    }
}
