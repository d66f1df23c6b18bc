/*
 * Tells the user that starting the mobile app is not allowed and calls the listener's onOk when
 * the single button is pressed.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

public class StartMobileAppDialog extends DialogBases.BaseAlertDialog  {
    private StartMobileAppListener listener;

    /**
     * Without a listener, the button only closes the dialog.
     */
    private void onOkClicked(DialogInterface dialog, int which){
        if (listener != null) {
            listener.onOk();
        }
    }

    public void setListener(StartMobileAppListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Throws IllegalStateException naming the class when no activity is attached, instead of
        // building a dialog without a context.
        if (getActivity() == null) {
            throw new IllegalStateException(String.format("Activity is null in %s", getClass().getSimpleName()));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.activity_start_mobile_app_not_allowed)
                .setPositiveButton(R.string.app_error_dialog_btn, this::onOkClicked);
        return builder.create();
    }


    public interface StartMobileAppListener {
        void onOk();
    }
}
