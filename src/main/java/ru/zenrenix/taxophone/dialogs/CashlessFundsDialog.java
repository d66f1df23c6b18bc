/*
 * Tells the client that cashless funds are insufficient, with the client's name placed into the
 * message text. Pressing the single button calls the listener's onOk. Without client info, the
 * message is left empty.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.client.ClientInfoProvider;
import ru.zenrenix.taxophone.client.info.ClientInfo;

public class CashlessFundsDialog extends DialogBases.BaseAlertDialog  {
    private CashlessFundsListener listener;

    /**
     * Returns an empty message when no client info is loaded, so the dialog then shows only its
     * title and button.
     */
    private String buildMessage(){
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        String message = "";
        if (clientInfo != null) {
            String name = clientInfo.getName();
            message = String.format(getResources().getString(R.string.cashless_insufficient_funds_msg), name);
        }
        return message;
    }

    /**
     * Without a listener, the button only closes the dialog.
     */
    private void onOkClicked(DialogInterface dialog, int which){
        if (listener != null) {
            listener.onOk();
        }
    }

    public void setListener(CashlessFundsListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(buildMessage())
                .setPositiveButton(R.string.app_error_dialog_btn, this::onOkClicked);
        return builder.create();
    }

    public interface CashlessFundsListener {
        void onOk();
    }
}
