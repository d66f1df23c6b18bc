/*
 * Shows the no-access notice and, on OK, asks the listener to refresh. The dialog is made
 * non-cancelable before showing, so OK is the only way to close it. Back or outside touch
 * therefore cannot skip the refresh request.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.dialogs.BaseDialog;
import ru.zenrenix.taxophone.view.activities.base.DialogActivity;

/**
 * The client has no access to special transport. OK asks the host to reload the bundles, which
 * leads away from the bundle screen.
 */
public class TransportUnavailableDialog extends BaseDialog {
    private TransportUnavailableListener listener;

    public void setListener(TransportUnavailableListener listener) {
        this.listener = listener;
    }

    public void showDialog(FragmentManager manager, String tag, DialogActivity activity) {
        // Set before showSafely, so the flag is already in force when the dialog appears.
        setCancelable(false);
        showSafely(manager, tag, activity);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.dialog_transport_unavailable_msg)
                .setPositiveButton(R.string.app_ok, (dialog, which) -> {
                    // With no listener, OK closes the dialog and nothing is refreshed.
                    if (listener != null) {
                        listener.onRefreshRequested();
                    }
                });
        return builder.create();
    }

    public interface TransportUnavailableListener {
        void onRefreshRequested();
    }
}
