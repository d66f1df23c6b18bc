/*
 * Asks whether to switch to the nearby city named by setCityName and reports yes or no to the
 * listener. Both the name and the listener must be set before the dialog is built. A missing
 * listener makes the buttons only close it.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/**
 * The user seems to be in another city of the catalogue: accept switches to it, decline opens the
 * city list.
 */
public class NearbyCityDialog extends DialogBases.BaseAlertDialog {
    private NearbyCityListener listener;
    private String cityName;

    public void setListener(NearbyCityListener listener) {
        this.listener = listener;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    private void onAcceptClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onAccept();
        }
    }

    private void onDeclineClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onDecline();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The name is read when the dialog is built, so calling setCityName after showing does not
        // change the text.
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(getString(R.string.dialog_nearby_city_msg, cityName))
                .setPositiveButton(R.string.app_yes, this::onAcceptClicked)
                .setNegativeButton(R.string.app_no, this::onDeclineClicked)
                .create();
    }

    /**
     * Yes calls onAccept and no calls onDecline. Closing by back or outside touch calls neither.
     */
    public interface NearbyCityListener {
        void onAccept();

        void onDecline();
    }
}
