package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ru.zenrenix.taxophone.R;

/**
 * Tells the user that the phone is not registered as a client of the taxi company.
 */
public class ClientNotRegisteredDialog extends DialogBases.BaseAlertDialog {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return alert(R.string.dialog_alert_title, R.string.dialog_client_not_registered_msg)
                .setPositiveButton(R.string.app_ok, null)
                .create();
    }
}
