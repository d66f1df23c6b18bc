/*
 * Tells the user the chosen time is incorrect and offers one button that closes the dialog.
 * Nothing outside is notified. Only the inherited shown flag changes: it is set on show and
 * cleared on OK, dismissal or cancellation.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

public class IncorrectTimeDialog extends AddressCheckDialog {
    /**
     * Clears the flag here as well as in the dismiss listener, so it is false as soon as this
     * handler returns.
     */
    private void onOkClicked(DialogInterface dialog, int which){
        dialog.dismiss();
        shown=false;
    }

    private void onShown(DialogInterface dialog){
        shown = true;
    }
    private void onDismissed(DialogInterface dialog) {
        shown = false;
    }

    private void onCancelled(DialogInterface dialog) {
        shown = false;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(R.string.sp_trans_incorrect_time_hint)
                .setPositiveButton(R.string.sp_trans_incorrect_time_hint_btn_msg, this::onOkClicked);

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(this::onShown);
        dialog.setOnDismissListener(this::onDismissed);
        dialog.setOnCancelListener(this::onCancelled);
        return dialog;
    }
}
