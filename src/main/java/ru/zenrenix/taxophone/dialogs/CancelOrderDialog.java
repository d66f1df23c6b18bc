/*
 * Confirms cancellation of an order with Yes and No buttons. Yes calls the listener's onConfirmed,
 * and No has no handler, so it only closes the dialog.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

public class CancelOrderDialog extends  DialogBases.BaseAlertDialog{
    private CancelOrderListener listener;
    /**
     * setListener must have been called before Yes is pressed, because the listener is used
     * directly here.
     */
    private void onYesClicked(DialogInterface dialogInterface, int i) {
        listener.onConfirmed();
    }
    public void setListener(CancelOrderListener listener) {
        this.listener = listener;
    }
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.available_crews_status_cancel_order_dialog_title)
                .setMessage(R.string.available_crews_status_cancel_order_dialog_message)
                .setPositiveButton(R.string.app_yes, this::onYesClicked)
                .setNegativeButton(R.string.app_no, null);
        return builder.create();
    }
    public interface CancelOrderListener{
       public  void onConfirmed();
    }
}
