/*
 * Shows a fixed warning with one OK button and no callback.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

public class CloseWarningDialog extends DialogBases.BaseAlertDialog {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.special_transport_close_unable_to_cancel_bundle_msg)
                .setPositiveButton(android.R.string.ok, null);

        return builder.create();
    }
}
