/*
 * Shows an alert whose message embeds the current arrival error from OrderManager, with a single
 * OK button. The inherited shown flag is set when the dialog appears and cleared on OK, dismissal
 * or cancellation. OK tells the listener first that the question was answered and then that the
 * order changed.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.di3.OrderManager;

public class AddressCheckDialog2 extends AddressCheckDialog{
    /**
     * Optional; when it is null, OK only clears the shown flag.
     */
    private AddressCheckListener listener;



/**
 * Calls onAnswered before onOrderChanged, so a listener sees the answer before it acts on the
 * changed order.
 */
private void onOkClicked(DialogInterface dialog, int which){
    if (listener!=null){
        listener.onAnswered();
        listener.onOrderChanged();
    }
    shown = false;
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


   public void setListener(AddressCheckListener listener){
       this.listener = listener;
   }
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();


        AlertDialog.Builder builder = new AlertDialog.Builder(activity);


        builder
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(getString(R.string.dialog_non_strict_addresses_check_alert, OrderManager.getInstance().getArrivalError()))
                .setNeutralButton(R.string.app_ok, this::onOkClicked);


        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(this::onShown);
        dialog.setOnDismissListener(this::onDismissed);
        dialog.setOnCancelListener(this::onCancelled);
        return dialog;
    }

 public interface AddressCheckListener{
     void onOrderChanged();
     void onAnswered();
 }
}
