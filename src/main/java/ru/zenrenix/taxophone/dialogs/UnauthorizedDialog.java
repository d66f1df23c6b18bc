/*
 * Shows a sign-in-required alert with a single OK that only closes it.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ru.zenrenix.taxophone.R;

/**
 * Tells the user that signing in is required first.
 */
public class UnauthorizedDialog extends DialogBases.BaseAlertDialog {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // alert throws IllegalStateException when there is no activity, so this must run while the
        // fragment is attached.
        return alert(R.string.dialog_alert_title, R.string.auth_required)
                .setPositiveButton(R.string.app_ok, null)
                .create();
    }
}
