/*
 * Tells the user the bundle is finished and calls onFinished on the listener when OK is pressed.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

public class FinishedBundleDialog extends DialogBases.BaseAlertDialog {

    private FinishedBundleListener listener;

    public void setListener(FinishedBundleListener listener) {
        this.listener = listener;
    }

    /**
     * With no listener, OK only closes the dialog.
     */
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
                .setMessage(R.string.special_transport_bundle_finished)
                .setPositiveButton(android.R.string.ok, this::onOkClicked);

        return builder.create();
    }

    /**
     * Shared with CanceledBundleDialog, so one implementation of onFinished runs after either the
     * finished or the canceled notice.
     */
    public interface FinishedBundleListener {
        void onFinished();
    }
}
