/*
 * Builds a yes/no confirmation AlertDialog. The listener is given through setListener, and the
 * index is read from the fragment arguments only when yes is clicked. The no button has no handler
 * and only closes the dialog.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/**
 * Asks before an arrival address is removed from the order. The index of the address comes in
 * the argument ARRIVAL_ADDRESS_DELETE_INDEX; only "yes" reaches the listener.
 */
public class ArrivalDeleteDialog extends DialogBases.BaseAlertDialog {

    private static final String INDEX_ARGUMENT = "ARRIVAL_ADDRESS_DELETE_INDEX";

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void onYesClicked(DialogInterface dialog, int which) {
        // Without a listener or arguments the click is dropped. When the index key is absent
        // getInt returns -1, so the listener then receives -1.
        if (listener != null && getArguments() != null) {
            listener.onArrivalRemove(getArguments().getInt(INDEX_ARGUMENT, -1));
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_confirmation_title)
                .setPositiveButton(R.string.app_yes, this::onYesClicked)
                .setNegativeButton(R.string.app_no, null);
        return builder.create();
    }

    public interface Listener {
        void onArrivalRemove(int listIndex);
    }
}
