package ru.zenrenix.taxophone.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/**
 * The backend changed the request (its time or time zone) while the client was making it. OK
 * takes the new values.
 */
public class ParamsChangedDialog extends BaseDialog {
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.dialog_params_changed_title)
                .setMessage(R.string.dialog_params_changed_msg)
                .setPositiveButton(R.string.app_ok, (dialog, which) -> {
                    if (listener != null) {
                        listener.onOrderDataUpdated();
                    }
                });
        return builder.create();
    }

    public interface Listener {
        void onOrderDataUpdated();
    }
}
