package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ru.zenrenix.taxophone.R;

/**
 * Tells the user that the code could not be sent or checked.
 */
public class SmsSendErrorDialog extends DialogBases.BaseAlertDialog {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return alert(R.string.dialog_alert_title, R.string.activity_end_auth_error)
                .setPositiveButton(R.string.app_ok, null)
                .create();
    }
}
