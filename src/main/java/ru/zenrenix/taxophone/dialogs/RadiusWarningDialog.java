/*
 * Warns that the location is outside the taxi's radius, with no title and one OK button. OK
 * notifies the listener, clears the inherited shown flag and dismisses the dialog. The show,
 * dismiss and cancel listeners keep that flag matching the dialog's visibility.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

public class RadiusWarningDialog extends AddressCheckDialog{
    private RadiusWarningListener listener;
    /**
     * The flag is cleared and the dialog dismissed whether or not a listener is set.
     */
    private void onOkClicked(DialogInterface dialog, int which){
        if (listener != null) {
            listener.onAnswered();
        }
        shown = false;
        dialog.dismiss();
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

    public void setListener(RadiusWarningListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.not_in_radius_of_taxi)
                .setPositiveButton(R.string.app_ok, this::onOkClicked);

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(this::onShown);
        dialog.setOnDismissListener(this::onDismissed);
        dialog.setOnCancelListener(this::onCancelled);
        return dialog;
    }
    /**
     * Single callback telling the caller that the warning was acknowledged.
     */
    public interface RadiusWarningListener {
        void onAnswered();
    }
}
