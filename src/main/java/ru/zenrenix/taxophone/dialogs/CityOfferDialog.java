package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/**
 * Offers to switch to the company a push came from; accepting restarts the app for it. With an
 * error text set, it only tells why the current city cannot take the order.
 */
public class CityOfferDialog extends DialogBases.BaseAlertDialog {
    private CityOfferListener listener;
    private int errorRes = -1;

    public void setListener(CityOfferListener listener) {
        this.listener = listener;
    }

    public void setErrorRes(int errorRes) {
        this.errorRes = errorRes;
    }

    private void onAcceptClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onAccept();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        if (errorRes != -1) {
            builder.setTitle(R.string.dialog_alert_title)
                    .setMessage(errorRes)
                    .setPositiveButton(R.string.app_ok, null);
        } else {
            builder.setTitle(R.string.dialog_confirmation_title)
                    .setMessage(R.string.dialog_city_offer_msg)
                    .setPositiveButton(R.string.app_yes, this::onAcceptClicked)
                    .setNegativeButton(R.string.app_no, null);
        }
        return builder.create();
    }

    public interface CityOfferListener {
        void onAccept();
    }
}
