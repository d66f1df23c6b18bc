/*
 * Tells the user that the bundle was canceled and, on OK, calls onFinished on a listener of the
 * type declared in FinishedBundleDialog, so one listener can handle both the finished and the
 * canceled outcome.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

public class CanceledBundleDialog extends DialogBases.BaseAlertDialog {

    /**
     * May stay null; OK then just closes the dialog.
     */
    private FinishedBundleDialog.FinishedBundleListener listener;

    public void setListener(FinishedBundleDialog.FinishedBundleListener listener) {
        this.listener = listener;
    }

    private void onOkClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onFinished();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.special_transport_bundle_canceled)
                .setPositiveButton(android.R.string.ok, this::onOkClicked);

        return builder.create();
    }
}
